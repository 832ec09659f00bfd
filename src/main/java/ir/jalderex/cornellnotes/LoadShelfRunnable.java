/*
 * Defers a shelf-loading step: run passes an int, a boolean, a raw List, six more ints, two labels
 * and a second boolean to the activity. The primitives and strings are fixed when the runnable is
 * built, while the List is shared and may change before run.
 */
package ir.jalderex.cornellnotes;

import java.util.List;

// Runs the load shelf callback
final class LoadShelfRunnable implements Runnable {
    private final MainActivity activity;
    private final int generation;
    private final boolean more;
    private final List entries;
    /**
     * total to offset share the int type and reach the activity by position. Their order must
     * match the activity's parameters exactly, because a swap would compile silently.
     */
    private final int total;
    private final int ready;
    private final int drafts;
    private final int readyFilter;
    private final int courseCount;
    private final int offset;
    private final String courseName;
    private final String termLabel;
    private final boolean hasMore;

    LoadShelfRunnable(MainActivity activity, int generation, boolean more, List entries, int total, int ready, int drafts, int readyFilter, int courseCount, int offset, String courseName, String termLabel, boolean hasMore) {
        this.activity = activity;
        this.generation = generation;
        this.more = more;
        this.entries = entries;
        this.total = total;
        this.ready = ready;
        this.drafts = drafts;
        this.readyFilter = readyFilter;
        this.courseCount = courseCount;
        this.offset = offset;
        this.courseName = courseName;
        this.termLabel = termLabel;
        this.hasMore = hasMore;
    }

    @Override
    public final void run() {
        activity.showLoadedShelf(this.generation, this.more, this.entries, this.total, this.ready, this.drafts, this.readyFilter, this.courseCount, this.offset, this.courseName, this.termLabel, this.hasMore);
    }
}
