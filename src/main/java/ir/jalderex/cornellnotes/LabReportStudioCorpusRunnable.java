/*
 * Defers a lab report studio step that works on a layout, a label array and a view helper, plus
 * ten edit texts and the template and font arrays with their index arrays. run passes them all in
 * one call. All of these are live references, so the views and arrays are read as they stand when
 * run fires.
 */
package ir.jalderex.cornellnotes;

import android.widget.EditText;
import android.widget.LinearLayout;

// Runs a lab report studio page callback with a layout and labels
final class LabReportStudioCorpusRunnable implements Runnable {
    private final MainActivity activity;
    private final LinearLayout layout;
    private final String[] labels;
    private final JazveViews jazveViews;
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
    private final EditText text8;
    /**
     * text8 and text9 are captured apart from text through text7 and are passed after indexes1
     * rather than beside the other edit texts. Keep those positions when editing either list.
     */
    private final EditText text9;

    LabReportStudioCorpusRunnable(MainActivity activity, LinearLayout layout, String[] labels, JazveViews jazveViews, EditText text, EditText text1, EditText text2, EditText text3, EditText text4, EditText text5, EditText text6, EditText text7, LabReportBuilder.Template[] templates, int[] indexes, LabReportBuilder.FontChoice[] fontChoices, int[] indexes1, EditText text8, EditText text9) {
        this.activity = activity;
        this.layout = layout;
        this.labels = labels;
        this.jazveViews = jazveViews;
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
        this.text8 = text8;
        this.text9 = text9;
    }

    @Override
    public final void run() {
        // No argument is checked, so nulls reach the activity unchanged.
        activity._lambda$renderLabReportStudioPage$469$ir_jalderex_cornellnotes_MainActivity(this.layout, this.labels, this.jazveViews, this.text, this.text1, this.text2, this.text3, this.text4, this.text5, this.text6, this.text7, this.templates, this.indexes, this.fontChoices, this.indexes1, this.text8, this.text9);
    }
}
