/*
 * Sends a tap on the lab report studio page back to the activity with eight captured edit texts
 * and the template and font arrays with their index arrays, adding the tapped View last. Its
 * captured set matches LabReportStudioExportRunnable and LabReportStudioPreviewRunnable, minus
 * the JSON data.
 */
package ir.jalderex.cornellnotes;

import android.view.View;
import android.widget.EditText;

// Click listener for the lab report studio page
final class LabReportStudioClickListener implements View.OnClickListener {
    private final MainActivity activity;
    private final EditText text;
    private final EditText text1;
    private final EditText text2;
    private final EditText text3;
    private final EditText text4;
    private final EditText text5;
    private final EditText text6;
    private final EditText text7;
    private final LabReportBuilder.Template[] templates;
    private final LabReportBuilder.FontChoice[] fontChoices;
    private final int[] indexes;
    private final int[] indexes1;

    LabReportStudioClickListener(MainActivity activity, EditText text, EditText text1, EditText text2, EditText text3, EditText text4, EditText text5, EditText text6, EditText text7, LabReportBuilder.Template[] templates, int[] indexes, LabReportBuilder.FontChoice[] fontChoices, int[] indexes1) {
        this.activity = activity;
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
    public final void onClick(View arg) {
        // The argument order interleaves each option array with its index array: templates,
        // indexes, fontChoices, indexes1. The View comes after them.
        activity._lambda$renderLabReportStudioPage$474$ir_jalderex_cornellnotes_MainActivity(this.text, this.text1, this.text2, this.text3, this.text4, this.text5, this.text6, this.text7, this.templates, this.indexes, this.fontChoices, this.indexes1, arg);
    }
}
