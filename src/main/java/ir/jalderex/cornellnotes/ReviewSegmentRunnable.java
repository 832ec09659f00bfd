/*
 * Defers a review segment action by passing two doubles, captured at construction, to the activity
 * when run fires. Because they are primitives, they are fixed copies, and later changes by the
 * creator are not seen.
 */
package ir.jalderex.cornellnotes;

// Runs the review segment callback with two values
final class ReviewSegmentRunnable implements Runnable {
    private final MainActivity activity;
    private final double value;
    private final double value1;

    ReviewSegmentRunnable(MainActivity activity, double value, double value1) {
        this.activity = activity;
        this.value = value;
        this.value1 = value1;
    }

    @Override
    public final void run() {
        activity._lambda$reviewSegment$767$ir_jalderex_cornellnotes_MainActivity(this.value, this.value1);
    }
}
