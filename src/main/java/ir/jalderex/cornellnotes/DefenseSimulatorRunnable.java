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
    private final JSONArray array;
    private final int[] indexes;
    private final int[] indexes1;
    private final int[] indexes2;
    private final TextView view;
    private final TextView view1;
    private final EditText text;
    private final LinearLayout layout;
    private final Button button;
    private final Button button1;
    private final Button button2;

    /**
     * The int index is copied by value at construction and stays fixed. The three int arrays are
     * shared and may change before run.
     */
    DefenseSimulatorRunnable(JSONArray array, int[] indexes, int[] indexes1, int[] indexes2, TextView view, int index, TextView view1, EditText text, LinearLayout layout, Button button, Button button1, Button button2) {
        this.array = array;
        this.indexes = indexes;
        this.indexes1 = indexes1;
        this.indexes2 = indexes2;
        this.view = view;
        this.index = index;
        this.view1 = view1;
        this.text = text;
        this.layout = layout;
        this.button = button;
        this.button1 = button1;
        this.button2 = button2;
    }

    @Override
    public final void run() {
        // The call places index between view and view1, following the constructor rather than the
        // field order. The index field is declared at the end of the class, which Java permits.
        MainActivity._lambda$openDefenseSimulator$566(this.array, this.indexes, this.indexes1, this.indexes2, this.view, this.index, this.view1, this.text, this.layout, this.button, this.button1, this.button2);
    }

    private final int index;
}
