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

    LabReportStudioClickListener(MainActivity activity, EditText labNumber, EditText university, EditText faculty, EditText student, EditText professor, EditText performDate, EditText submitDate, EditText series, LabReportBuilder.Template[] templates, int[] templateIndexes, LabReportBuilder.FontChoice[] fontChoices, int[] fontChoiceIndexes) {
        this.activity = activity;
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
    public final void onClick(View arg) {
        // The argument order interleaves each option array with its index array: templates,
        // templateIndexes, fontChoices, fontChoiceIndexes. The View comes after them.
        activity.saveLabReportDefaults(this.labNumber, this.university, this.faculty, this.student, this.professor, this.performDate, this.submitDate, this.series, this.templates, this.templateIndexes, this.fontChoices, this.fontChoiceIndexes, arg);
    }
}
