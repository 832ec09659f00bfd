/*
 * Defers a defense simulator step on the activity with four labels, three int arrays, one int,
 * three text views and a button. The labels and the int are fixed at construction, while the
 * arrays and views are shared, so the activity reads their state at run time.
 */
package ir.jalderex.cornellnotes;

import android.widget.Button;
import android.widget.TextView;

// Runs a defense simulator callback
final class DefenseSimulatorFeedbackRunnable implements Runnable {
    private final MainActivity activity;
    private final String label;
    private final String label1;
    private final String label2;
    private final String label3;
    /**
     * The three int arrays keep their relative order in both the constructor and the call, with
     * view placed between indexes1 and indexes2. Because they share one type, a misplaced argument
     * would compile unnoticed.
     */
    private final int[] indexes;
    private final int[] indexes1;
    private final TextView view;
    private final int[] indexes2;
    private final int index;
    private final TextView view1;
    private final TextView view2;
    private final Button button;

    DefenseSimulatorFeedbackRunnable(MainActivity activity, String label, String label1, String label2, String label3, int[] indexes, int[] indexes1, TextView view, int[] indexes2, int index, TextView view1, TextView view2, Button button) {
        this.activity = activity;
        this.label = label;
        this.label1 = label1;
        this.label2 = label2;
        this.label3 = label3;
        this.indexes = indexes;
        this.indexes1 = indexes1;
        this.view = view;
        this.indexes2 = indexes2;
        this.index = index;
        this.view1 = view1;
        this.view2 = view2;
        this.button = button;
    }

    @Override
    public final void run() {
        // Any exception thrown by the activity propagates to the caller of run.
        activity._lambda$openDefenseSimulator$570$ir_jalderex_cornellnotes_MainActivity(this.label, this.label1, this.label2, this.label3, this.indexes, this.indexes1, this.view, this.indexes2, this.index, this.view1, this.view2, this.button);
    }
}
