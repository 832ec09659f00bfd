/*
 * Routes a tap in the defense simulator back to the activity with a fixed set of captured values:
 * an edit text, a JSONArray, three int arrays, a button, three text views, a layout, a label and
 * one int. Only the tapped View is new on each click. Everything else is fixed at construction,
 * except the contents of the shared arrays.
 */
package ir.jalderex.cornellnotes;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;

// Click listener for the defense simulator
final class DefenseSimulatorClickListener implements View.OnClickListener {
    private final MainActivity activity;
    private final EditText answerInput;
    private final JSONArray questions;
    private final int[] current;
    private final Button next;
    private final TextView question;
    private final TextView feedbackText;
    private final LinearLayout feedback;
    private final String title;
    private final int[] scoreSum;
    private final int[] answered;
    private final TextView average;
    /**
     * Copied by value, so unlike the arrays it cannot reflect later changes.
     */
    private final int total;

    DefenseSimulatorClickListener(MainActivity activity, EditText answerInput, JSONArray questions, int[] current, Button next, TextView question, TextView feedbackText, LinearLayout feedback, String title, int[] scoreSum, int[] answered, TextView average, int total) {
        this.activity = activity;
        this.answerInput = answerInput;
        this.questions = questions;
        this.current = current;
        this.next = next;
        this.question = question;
        this.feedbackText = feedbackText;
        this.feedback = feedback;
        this.title = title;
        this.scoreSum = scoreSum;
        this.answered = answered;
        this.average = average;
        this.total = total;
    }

    @Override
    public final void onClick(View arg) {
        // Arguments go in constructor order with the tapped View last. question and feedbackText
        // come before feedback, and average comes after answered, so keep the positions aligned with
        // the activity method's parameters.
        activity.gradeDefenseAnswer(this.answerInput, this.questions, this.current, this.next, this.question, this.feedbackText, this.feedback, this.title, this.scoreSum, this.answered, this.average, this.total, arg);
    }
}
