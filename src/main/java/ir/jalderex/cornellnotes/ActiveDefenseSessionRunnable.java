/*
 * Defers an update of an active defense session: run hands the captured edit text, two layouts,
 * three text views and the OralTutorEngine.Session to the activity. The session is held by
 * reference, so the activity sees its state at run time.
 */
package ir.jalderex.cornellnotes;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

// Runs the active defense session callback
final class ActiveDefenseSessionRunnable implements Runnable {
    private final MainActivity activity;
    private final EditText text;
    private final LinearLayout layout;
    private final LinearLayout layout1;
    private final TextView view;
    private final OralTutorEngine.Session session;
    private final TextView view1;
    private final TextView view2;

    ActiveDefenseSessionRunnable(MainActivity activity, EditText text, LinearLayout layout, LinearLayout layout1, TextView view, OralTutorEngine.Session session, TextView view1, TextView view2) {
        this.activity = activity;
        this.text = text;
        this.layout = layout;
        this.layout1 = layout1;
        this.view = view;
        this.session = session;
        this.view1 = view1;
        this.view2 = view2;
    }

    @Override
    public final void run() {
        // The session sits between view and view1 in the call, matching the constructor order.
        activity._lambda$renderActiveDefenseSession$844$ir_jalderex_cornellnotes_MainActivity(this.text, this.layout, this.layout1, this.view, this.session, this.view1, this.view2);
    }
}
