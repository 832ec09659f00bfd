/*
 * Defers a lab report studio update that needs a JSON object, eight edit texts, and the template
 * and font arrays with their index arrays; run passes them all to the activity in one call. It has
 * the same shape as LabReportStudioPreviewRunnable but calls a different activity method, so the
 * two are not interchangeable.
 */
package ir.jalderex.cornellnotes;

import android.widget.EditText;

import org.json.JSONObject;

// Runs a lab report studio page callback with report data
final class LabReportStudioExportRunnable implements Runnable {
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
     * The template array pairs with templateIndexes and the font array with fontChoiceIndexes. The
     * call interleaves them as templates, templateIndexes, fontChoices, fontChoiceIndexes, which
     * differs from the field order.
     */
    private final LabReportBuilder.Template[] templates;
    private final LabReportBuilder.FontChoice[] fontChoices;
    private final int[] templateIndexes;
    private final int[] fontChoiceIndexes;

    LabReportStudioExportRunnable(MainActivity activity, JSONObject report, EditText labNumber, EditText university, EditText faculty, EditText student, EditText professor, EditText performDate, EditText submitDate, EditText series, LabReportBuilder.Template[] templates, int[] templateIndexes, LabReportBuilder.FontChoice[] fontChoices, int[] fontChoiceIndexes) {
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
        // The JSONObject is shared, not copied, so changes made to it before run are visible to
        // the activity.
        activity.exportStudioLabReport(this.report, this.labNumber, this.university, this.faculty, this.student, this.professor, this.performDate, this.submitDate, this.series, this.templates, this.templateIndexes, this.fontChoices, this.fontChoiceIndexes);
    }
}
