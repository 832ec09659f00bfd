/*
 * Runs activity work for the review segment dialog once that dialog is shown. It passes the
 * captured dialog, edit text, JSON data, label array, spinner, checkbox and label, plus the
 * DialogInterface the framework gives to onShow.
 */
package ir.jalderex.cornellnotes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;

// Show listener for the review segment dialog
final class ReviewSegmentShowListener implements android.content.DialogInterface.OnShowListener {
    private final MainActivity activity;
    /**
     * Both this AlertDialog and the DialogInterface argument are passed on, so the activity gets
     * the AlertDialog type without having to cast the argument.
     */
    private final AlertDialog dialog;
    private final EditText text;
    private final JSONObject data;
    private final String[] labels;
    private final Spinner spinner;
    private final CheckBox checkBox;
    private final String label;

    ReviewSegmentShowListener(MainActivity activity, AlertDialog dialog, EditText text, JSONObject data, String[] labels, Spinner spinner, CheckBox checkBox, String label) {
        this.activity = activity;
        this.dialog = dialog;
        this.text = text;
        this.data = data;
        this.labels = labels;
        this.spinner = spinner;
        this.checkBox = checkBox;
        this.label = label;
    }

    @Override
    public final void onShow(DialogInterface arg) {
        // onShow fires when the dialog is shown, so this call runs after show rather than when the
        // listener is built.
        activity._lambda$reviewSegment$770$ir_jalderex_cornellnotes_MainActivity(this.dialog, this.text, this.data, this.labels, this.spinner, this.checkBox, this.label, arg);
    }
}
