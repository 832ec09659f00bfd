/*
 * Defers a defense simulator step to a static MainActivity method, so unlike the other callbacks
 * here it holds no activity reference. It captures a JSONArray, three int arrays, two text views,
 * an edit text, a layout, three buttons and one int, and passes them all on when run fires.
 */
package ir.jalderex.cornellnotes;

import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;

// Runs a static defense simulator callback
final class DefenseSimulatorRunnable implements Runnable {
    private final JSONArray questions;
    private final int[] current;
    private final int[] scoreSum;
    private final int[] answered;
    private final TextView progress;
    private final TextView question;
    private final EditText answer;
    private final LinearLayout feedback;
    private final Button submit;
    private final Button next;
    private final Button finish;

    /**
     * The int total is copied by value at construction and stays fixed. The three int arrays are
     * shared and may change before run.
     */
    DefenseSimulatorRunnable(JSONArray questions, int[] current, int[] scoreSum, int[] answered, TextView progress, int total, TextView question, EditText answer, LinearLayout feedback, Button submit, Button next, Button finish) {
        this.questions = questions;
        this.current = current;
        this.scoreSum = scoreSum;
        this.answered = answered;
        this.progress = progress;
        this.total = total;
        this.question = question;
        this.answer = answer;
        this.feedback = feedback;
        this.submit = submit;
        this.next = next;
        this.finish = finish;
    }

    @Override
    public final void run() {
        // The call places total between progress and question, following the constructor rather
        // than the field order. The total field is declared at the end of the class, which Java
        // permits.
        MainActivity.showDefenseQuestion(this.questions, this.current, this.scoreSum, this.answered, this.progress, this.total, this.question, this.answer, this.feedback, this.submit, this.next, this.finish);
    }

    private final int total;
}
