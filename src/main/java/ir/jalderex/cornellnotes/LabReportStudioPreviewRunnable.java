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
    private final JSONObject report;
    private final EditText labNumber;
    private final EditText university;
    private final EditText faculty;
    private final EditText student;
    private final EditText professor;
    private final EditText performDate;
    private final EditText submitDate;
    private final EditText series;
    /**
     * Each option array pairs with an index array: templates with templateIndexes, and fontChoices
     * with fontChoiceIndexes. The constructor and the call both take them interleaved in that
     * order.
     */
    private final LabReportBuilder.Template[] templates;
    private final LabReportBuilder.FontChoice[] fontChoices;
    private final int[] templateIndexes;
    private final int[] fontChoiceIndexes;

    LabReportStudioPreviewRunnable(MainActivity activity, JSONObject report, EditText labNumber, EditText university, EditText faculty, EditText student, EditText professor, EditText performDate, EditText submitDate, EditText series, LabReportBuilder.Template[] templates, int[] templateIndexes, LabReportBuilder.FontChoice[] fontChoices, int[] fontChoiceIndexes) {
        this.activity = activity;
        this.report = report;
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
    public final void run() {
        // Everything passed here is a reference, so edits to the boxes, arrays or JSON made after
        // construction are seen by the activity.
        activity.previewStudioLabReport(this.report, this.labNumber, this.university, this.faculty, this.student, this.professor, this.performDate, this.submitDate, this.series, this.templates, this.templateIndexes, this.fontChoices, this.fontChoiceIndexes);
    }
}
