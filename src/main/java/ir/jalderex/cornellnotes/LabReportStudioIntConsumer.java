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
    private final List entries;
    private final EditText labNumber;
    private final EditText university;
    private final EditText faculty;
    private final EditText student;
    private final EditText professor;
    private final EditText performDate;
    private final EditText submitDate;
    private final EditText series;
    private final LabReportBuilder.Template[] templates;
    private final LabReportBuilder.FontChoice[] fontChoices;
    private final int[] templateIndexes;
    private final int[] fontChoiceIndexes;

    LabReportStudioIntConsumer(MainActivity activity, List entries, EditText labNumber, EditText university, EditText faculty, EditText student, EditText professor, EditText performDate, EditText submitDate, EditText series, LabReportBuilder.Template[] templates, int[] templateIndexes, LabReportBuilder.FontChoice[] fontChoices, int[] fontChoiceIndexes) {
        this.activity = activity;
        this.entries = entries;
        this.labNumber = labNumber;
        this.university = university;
        this.faculty = faculty;
        this.student = student;
        this.professor = professor;
        this.performDate = performDate;
        this.submitDate = submitDate;
        this.series = series;
        this.templates = templates;
        this.templateIndexes = templateIndexes;
        this.fontChoices = fontChoices;
        this.fontChoiceIndexes = fontChoiceIndexes;
    }

    @Override
    public final void accept(int arg) {
        // Uses the same captured order as LabReportStudioClickListener, but with the list added
        // first and the int last in place of a View.
        activity.previewLabReportCorpusEntry(this.entries, this.labNumber, this.university, this.faculty, this.student, this.professor, this.performDate, this.submitDate, this.series, this.templates, this.templateIndexes, this.fontChoices, this.fontChoiceIndexes, arg);
    }
}
