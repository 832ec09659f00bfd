/*
 * Receives an int from whoever calls accept and forwards it to the activity. It goes after a raw
 * List, eight edit texts, and the template and font arrays with their index arrays. The int is
 * appended last with no range check, so a value outside the List's bounds is passed on unchanged.
 */
package ir.jalderex.cornellnotes;

import android.widget.EditText;

import java.util.List;
import java.util.function.IntConsumer;

// Forwards a selected index to the lab report studio page callback
final class LabReportStudioIntConsumer implements IntConsumer {
    private final MainActivity activity;
    /**
     * A raw List, so element types are unchecked; it is shared, not copied.
     */
    private final List list;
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

    LabReportStudioIntConsumer(MainActivity activity, List list, EditText text, EditText text1, EditText text2, EditText text3, EditText text4, EditText text5, EditText text6, EditText text7, LabReportBuilder.Template[] templates, int[] indexes, LabReportBuilder.FontChoice[] fontChoices, int[] indexes1) {
        this.activity = activity;
        this.list = list;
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
    public final void accept(int arg) {
        // Uses the same captured order as LabReportStudioClickListener, but with the list added
        // first and the int last in place of a View.
        activity._lambda$renderLabReportStudioPage$473$ir_jalderex_cornellnotes_MainActivity(this.list, this.text, this.text1, this.text2, this.text3, this.text4, this.text5, this.text6, this.text7, this.templates, this.indexes, this.fontChoices, this.indexes1, arg);
    }
}
