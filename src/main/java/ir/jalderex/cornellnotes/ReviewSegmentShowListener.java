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
    private final EditText segmentText;
    private final JSONObject row;
    private final String[] speakers;
    private final Spinner spinner;
    private final CheckBox everywhere;
    private final String speaker;

    ReviewSegmentShowListener(MainActivity activity, AlertDialog dialog, EditText segmentText, JSONObject row, String[] speakers, Spinner spinner, CheckBox everywhere, String speaker) {
        this.activity = activity;
        this.dialog = dialog;
        this.segmentText = segmentText;
        this.row = row;
        this.speakers = speakers;
        this.spinner = spinner;
        this.everywhere = everywhere;
        this.speaker = speaker;
    }

    @Override
    public final void onShow(DialogInterface arg) {
        // onShow fires when the dialog is shown, so this call runs after show rather than when the
        // listener is built.
        activity.wireReviewSaveButton(this.dialog, this.segmentText, this.row, this.speakers, this.spinner, this.everywhere, this.speaker, arg);
    }
}
