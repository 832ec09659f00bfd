/*
 * Forwards a Boolean result to the activity together with the lab report mode, template and font
 * arrays, their four index arrays, ten edit texts and a label. The call uses the constructor's
 * parameter order, not the field order, so new arguments should follow the constructor. The arrays
 * are shared references, so the activity reads the selections that are current when accept is
 * invoked.
 */
package ir.jalderex.cornellnotes;

import android.widget.EditText;

import java.util.function.Consumer;

// Forwards a boolean result to the lab report studio page callback
final class LabReportStudioBooleanConsumer implements Consumer<Boolean> {
    private final MainActivity activity;
    private final LabReportBuilder.Mode[] modes;
    private final LabReportBuilder.Template[] templates;
    private final LabReportBuilder.FontChoice[] fontChoices;
    /**
     * indexes follows modes, and indexes1 follows fontChoiceIndexes, in both the constructor and
     * the call. All four int arrays share one type, so a swap would compile but read the wrong
     * selection.
     */
    private final int[] indexes;
    private final int[] indexes1;
    private final EditText text;
    private final EditText text1;
    private final EditText text2;
    private final EditText text3;
    private final EditText text4;
    private final EditText text5;
    private final EditText text6;
    private final EditText text7;
    private final EditText text8;
    private final EditText text9;
    private final String label;
    private final int[] templateIndexes;
    private final int[] fontChoiceIndexes;

    LabReportStudioBooleanConsumer(MainActivity activity, LabReportBuilder.Mode[] modes, int[] indexes, LabReportBuilder.Template[] templates, int[] templateIndexes, LabReportBuilder.FontChoice[] fontChoices, int[] fontChoiceIndexes, int[] indexes1, EditText text, EditText text1, EditText text2, EditText text3, EditText text4, EditText text5, EditText text6, EditText text7, EditText text8, EditText text9, String label) {
        this.activity = activity;
        this.modes = modes;
        this.indexes = indexes;
        this.templates = templates;
        this.templateIndexes = templateIndexes;
        this.fontChoices = fontChoices;
        this.fontChoiceIndexes = fontChoiceIndexes;
        this.indexes1 = indexes1;
        this.text = text;
        this.text1 = text1;
        this.text2 = text2;
        this.text3 = text3;
        this.text4 = text4;
        this.text5 = text5;
        this.text6 = text6;
        this.text7 = text7;
        this.text8 = text8;
        this.text9 = text9;
        this.label = label;
    }

    @Override
    public final void accept(Boolean arg) {
        // The Boolean goes last and may be null; it is not unboxed here.
        activity._lambda$renderLabReportStudioPage$500$ir_jalderex_cornellnotes_MainActivity(this.modes, this.indexes, this.templates, this.templateIndexes, this.fontChoices, this.fontChoiceIndexes, this.indexes1, this.text, this.text1, this.text2, this.text3, this.text4, this.text5, this.text6, this.text7, this.text8, this.text9, this.label, arg);
    }
}
