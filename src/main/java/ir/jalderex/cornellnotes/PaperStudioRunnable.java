/*
 * Defers a paper studio page update: run hands the captured paper modes, shared index array, chip
 * views, view helper and one text view back to the activity. The activity reads the index array's
 * contents at run time rather than at construction.
 */
package ir.jalderex.cornellnotes;

import android.widget.TextView;

// Runs the paper studio page callback
final class PaperStudioRunnable implements Runnable {
    private final MainActivity activity;
    private final PaperStudioBuilder.Mode[] modes;
    private final int[] modeIndexes;
    private final TextView[] chips;
    private final JazveViews jazveViews;
    private final TextView description;

    PaperStudioRunnable(MainActivity activity, PaperStudioBuilder.Mode[] modes, int[] modeIndexes, TextView[] chips, JazveViews jazveViews, TextView description) {
        this.activity = activity;
        this.modes = modes;
        this.modeIndexes = modeIndexes;
        this.chips = chips;
        this.jazveViews = jazveViews;
        this.description = description;
    }

    @Override
    public final void run() {
        // Any exception thrown by the activity propagates to the caller of run.
        activity.showPaperStudioMode(this.modes, this.modeIndexes, this.chips, this.jazveViews, this.description);
    }
}
