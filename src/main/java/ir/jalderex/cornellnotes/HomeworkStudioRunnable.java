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
    private final int[] modeIndexes;
    private final TextView[] chips;
    private final JazveViews jazveViews;
    private final TextView description;

    HomeworkStudioRunnable(MainActivity activity, HomeworkSolverBuilder.Mode[] modes, int[] modeIndexes, TextView[] chips, JazveViews jazveViews, TextView description) {
        this.activity = activity;
        this.modes = modes;
        this.modeIndexes = modeIndexes;
        this.chips = chips;
        this.jazveViews = jazveViews;
        this.description = description;
    }

    @Override
    public final void run() {
        // Nothing is checked here, and any exception thrown by the activity method propagates to
        // whoever calls run.
        activity.showHomeworkStudioMode(this.modes, this.modeIndexes, this.chips, this.jazveViews, this.description);
    }
}
