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
    private final String verdict;
    private final String strengths;
    private final String corrections;
    private final String expected;
    /**
     * The three int arrays keep their relative order in both the constructor and the call, with
     * feedbackText placed between answered and current. Because they share one type, a misplaced
     * argument would compile unnoticed.
     */
    private final int[] scoreSum;
    private final int[] answered;
    private final TextView feedbackText;
    private final int[] current;
    private final int score;
    private final TextView average;
    private final TextView question;
    private final Button next;

    DefenseSimulatorFeedbackRunnable(MainActivity activity, String verdict, String strengths, String corrections, String expected, int[] scoreSum, int[] answered, TextView feedbackText, int[] current, int score, TextView average, TextView question, Button next) {
        this.activity = activity;
        this.verdict = verdict;
        this.strengths = strengths;
        this.corrections = corrections;
        this.expected = expected;
        this.scoreSum = scoreSum;
        this.answered = answered;
        this.feedbackText = feedbackText;
        this.current = current;
        this.score = score;
        this.average = average;
        this.question = question;
        this.next = next;
    }

    @Override
    public final void run() {
        // Any exception thrown by the activity propagates to the caller of run.
        activity.showDefenseFeedback(this.verdict, this.strengths, this.corrections, this.expected, this.scoreSum, this.answered, this.feedbackText, this.current, this.score, this.average, this.question, this.next);
    }
}
