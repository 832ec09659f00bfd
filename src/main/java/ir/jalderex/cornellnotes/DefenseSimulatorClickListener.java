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
    private final EditText text;
    private final JSONArray array;
    private final int[] indexes;
    private final Button button;
    private final TextView view;
    private final TextView view1;
    private final LinearLayout layout;
    private final String label;
    private final int[] indexes1;
    private final int[] indexes2;
    private final TextView view2;
    /**
     * Copied by value, so unlike the arrays it cannot reflect later changes.
     */
    private final int index;

    DefenseSimulatorClickListener(MainActivity activity, EditText text, JSONArray array, int[] indexes, Button button, TextView view, TextView view1, LinearLayout layout, String label, int[] indexes1, int[] indexes2, TextView view2, int index) {
        this.activity = activity;
        this.text = text;
        this.array = array;
        this.indexes = indexes;
        this.button = button;
        this.view = view;
        this.view1 = view1;
        this.layout = layout;
        this.label = label;
        this.indexes1 = indexes1;
        this.indexes2 = indexes2;
        this.view2 = view2;
        this.index = index;
    }

    @Override
    public final void onClick(View arg) {
        // Arguments go in constructor order with the tapped View last. view and view1 come before
        // layout, and view2 comes after indexes2, so keep the positions aligned with the activity
        // method's parameters.
        activity._lambda$openDefenseSimulator$571$ir_jalderex_cornellnotes_MainActivity(this.text, this.array, this.indexes, this.button, this.view, this.view1, this.layout, this.label, this.indexes1, this.indexes2, this.view2, this.index, arg);
    }
}
