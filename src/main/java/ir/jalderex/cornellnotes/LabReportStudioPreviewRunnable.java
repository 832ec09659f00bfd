/*
 * Defers a lab report studio update with JSON data, eight edit texts, and the template and font
 * arrays with their index arrays. It matches LabReportStudioExportRunnable field for field but
 * calls a different activity method, so choosing between the two selects the behaviour, not the
 * data.
 */
package ir.jalderex.cornellnotes;

import android.widget.EditText;

import org.json.JSONObject;

// Runs a lab report studio page callback with report data
final class LabReportStudioPreviewRunnable implements Runnable {
    private final MainActivity activity;
    private final JSONObject data;
    private final EditText text;
    private final EditText text1;
    private final EditText text2;
    private final EditText text3;
    private final EditText text4;
    private final EditText text5;
    private final EditText text6;
    private final EditText text7;
    /**
     * Each option array pairs with an index array: templates with indexes, and fontChoices with
     * indexes1. The constructor and the call both take them interleaved in that order.
     */
    private final LabReportBuilder.Template[] templates;
    private final LabReportBuilder.FontChoice[] fontChoices;
    private final int[] indexes;
    private final int[] indexes1;

    LabReportStudioPreviewRunnable(MainActivity activity, JSONObject data, EditText text, EditText text1, EditText text2, EditText text3, EditText text4, EditText text5, EditText text6, EditText text7, LabReportBuilder.Template[] templates, int[] indexes, LabReportBuilder.FontChoice[] fontChoices, int[] indexes1) {
        this.activity = activity;
        this.data = data;
        this.text = text;
        this.text1 = text1;
        this.text2 = text2;
        this.text3 = text3;
        this.text4 = text4;
        this.text5 = text5;
        this.text6 = text6;
        this.text7 = text7;
        this.templates = templates;
        this.indexes = indexes;
        this.fontChoices = fontChoices;
        this.indexes1 = indexes1;
    }

    @Override
    public final void run() {
        // Everything passed here is a reference, so edits to the boxes, arrays or JSON made after
        // construction are seen by the activity.
        activity._lambda$renderLabReportStudioPage$466$ir_jalderex_cornellnotes_MainActivity(this.data, this.text, this.text1, this.text2, this.text3, this.text4, this.text5, this.text6, this.text7, this.templates, this.indexes, this.fontChoices, this.indexes1);
    }
}
