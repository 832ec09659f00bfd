/*
 * Defers a homework studio page update until run is called, then hands the captured modes, index
 * array, text views, view helper and single text view back to the activity. The index array is
 * shared by reference, so the activity sees its contents at run time, not at construction.
 */
package ir.jalderex.cornellnotes;

import android.widget.TextView;

// Runs the homework studio page callback
final class HomeworkStudioRunnable implements Runnable {
    private final MainActivity activity;
    private final HomeworkSolverBuilder.Mode[] modes;
    private final int[] indexes;
    private final TextView[] views;
    private final JazveViews jazveViews;
    private final TextView view;

    HomeworkStudioRunnable(MainActivity activity, HomeworkSolverBuilder.Mode[] modes, int[] indexes, TextView[] views, JazveViews jazveViews, TextView view) {
        this.activity = activity;
        this.modes = modes;
        this.indexes = indexes;
        this.views = views;
        this.jazveViews = jazveViews;
        this.view = view;
    }

    @Override
    public final void run() {
        // Nothing is checked here, and any exception thrown by the activity method propagates to
        // whoever calls run.
        activity._lambda$renderHomeworkStudioPage$811$ir_jalderex_cornellnotes_MainActivity(this.modes, this.indexes, this.views, this.jazveViews, this.view);
    }
}
