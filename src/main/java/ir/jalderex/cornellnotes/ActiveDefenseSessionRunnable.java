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
    private final EditText answerInput;
    private final LinearLayout feedback;
    private final LinearLayout actions;
    private final TextView questionView;
    private final OralTutorEngine.Session session;
    private final TextView average;
    private final TextView readiness;

    ActiveDefenseSessionRunnable(MainActivity activity, EditText answerInput, LinearLayout feedback, LinearLayout actions, TextView questionView, OralTutorEngine.Session session, TextView average, TextView readiness) {
        this.activity = activity;
        this.answerInput = answerInput;
        this.feedback = feedback;
        this.actions = actions;
        this.questionView = questionView;
        this.session = session;
        this.average = average;
        this.readiness = readiness;
    }

    @Override
    public final void run() {
        // The session sits between questionView and average in the call, matching the constructor
        // order.
        activity.submitDefenseTurn(this.answerInput, this.feedback, this.actions, this.questionView, this.session, this.average, this.readiness);
    }
}
