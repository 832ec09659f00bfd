/*
 * Defers a review segment action by passing two doubles, captured at construction, to the activity
 * when run fires. Because they are primitives, they are fixed copies, and later changes by the
 * creator are not seen.
 */
package ir.jalderex.cornellnotes;

// Runs the review segment callback with two values
final class ReviewSegmentRunnable implements Runnable {
    private final MainActivity activity;
    private final double start;
    private final double end;

    ReviewSegmentRunnable(MainActivity activity, double start, double end) {
        this.activity = activity;
        this.start = start;
        this.end = end;
    }

    @Override
    public final void run() {
        activity.playReviewSegment(this.start, this.end);
    }
}
