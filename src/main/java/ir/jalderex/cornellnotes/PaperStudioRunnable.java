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
    private final int[] indexes;
    private final TextView[] views;
    private final JazveViews jazveViews;
    private final TextView view;

    PaperStudioRunnable(MainActivity activity, PaperStudioBuilder.Mode[] modes, int[] indexes, TextView[] views, JazveViews jazveViews, TextView view) {
        this.activity = activity;
        this.modes = modes;
        this.indexes = indexes;
        this.views = views;
        this.jazveViews = jazveViews;
        this.view = view;
    }

    @Override
    public final void run() {
        // Any exception thrown by the activity propagates to the caller of run.
        activity._lambda$renderPaperStudioPage$788$ir_jalderex_cornellnotes_MainActivity(this.modes, this.indexes, this.views, this.jazveViews, this.view);
    }
}
