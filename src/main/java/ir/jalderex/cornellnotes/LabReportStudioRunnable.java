/*
 * Applies a lab report preset later. When run fires, it passes the activity the captured preset,
 * six edit texts, a label, the shared index array, and the template and font arrays with their
 * index arrays. The edit texts and arrays are live references, so the activity works with their
 * state at the moment run fires.
 */
package ir.jalderex.cornellnotes;

import android.widget.EditText;

// Runs a lab report studio page callback with a preset
final class LabReportStudioRunnable implements Runnable {
    private final MainActivity activity;
    private final LabReportBuilder.Preset preset;
    private final EditText text;
    /**
     * text through text5 share one type. The activity receives them in the order text, text1,
     * text2, text3, label, text4, text5, with the label between text3 and text4. Reordering either
     * list would compile but mix the fields up.
     */
    private final EditText text1;
    private final EditText text2;
    private final EditText text3;
    private final String label;
    private final EditText text4;
    private final EditText text5;
    private final int[] indexes;
    private final LabReportBuilder.Template[] templates;
    private final LabReportBuilder.FontChoice[] fontChoices;
    private final int[] fontChoiceIndexes;
    private final int[] templateIndexes;

    /**
     * The constructor stores templateIndexes before fontChoices, which matches the argument order
     * used in run.
     */
    LabReportStudioRunnable(MainActivity activity, LabReportBuilder.Preset preset, EditText text, EditText text1, EditText text2, EditText text3, String label, EditText text4, EditText text5, int[] indexes, LabReportBuilder.Template[] templates, int[] templateIndexes, LabReportBuilder.FontChoice[] fontChoices, int[] fontChoiceIndexes) {
        this.activity = activity;
        this.preset = preset;
        this.text = text;
        this.text1 = text1;
        this.text2 = text2;
        this.text3 = text3;
        this.label = label;
        this.text4 = text4;
        this.text5 = text5;
        this.indexes = indexes;
        this.templates = templates;
        this.templateIndexes = templateIndexes;
        this.fontChoices = fontChoices;
        this.fontChoiceIndexes = fontChoiceIndexes;
    }

    @Override
    public final void run() {
        activity._lambda$renderLabReportStudioPage$476$ir_jalderex_cornellnotes_MainActivity(this.preset, this.text, this.text1, this.text2, this.text3, this.label, this.text4, this.text5, this.indexes, this.templates, this.templateIndexes, this.fontChoices, this.fontChoiceIndexes);
    }
}
