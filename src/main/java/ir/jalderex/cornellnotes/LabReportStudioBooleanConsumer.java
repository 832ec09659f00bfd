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
     * modeIndexes follows modes, and unusedIndexes follows fontChoiceIndexes, in both the constructor
     * and the call. All four int arrays share one type, so a swap would compile but read the wrong
     * selection.
     */
    private final int[] modeIndexes;
    private final int[] unusedIndexes;
    private final EditText labNumber;
    private final EditText university;
    private final EditText faculty;
    private final EditText student;
    private final EditText professor;
    private final EditText performDate;
    private final EditText submitDate;
    private final EditText series;
    private final EditText title;
    private final EditText objective;
    private final String reportKind;
    private final int[] templateIndexes;
    private final int[] fontChoiceIndexes;

    LabReportStudioBooleanConsumer(MainActivity activity, LabReportBuilder.Mode[] modes, int[] modeIndexes, LabReportBuilder.Template[] templates, int[] templateIndexes, LabReportBuilder.FontChoice[] fontChoices, int[] fontChoiceIndexes, int[] unusedIndexes, EditText labNumber, EditText university, EditText faculty, EditText student, EditText professor, EditText performDate, EditText submitDate, EditText series, EditText title, EditText objective, String reportKind) {
        this.activity = activity;
        this.modes = modes;
        this.modeIndexes = modeIndexes;
        this.templates = templates;
        this.templateIndexes = templateIndexes;
        this.fontChoices = fontChoices;
        this.fontChoiceIndexes = fontChoiceIndexes;
        this.unusedIndexes = unusedIndexes;
        this.labNumber = labNumber;
        this.university = university;
        this.faculty = faculty;
        this.student = student;
        this.professor = professor;
        this.performDate = performDate;
        this.submitDate = submitDate;
        this.series = series;
        this.title = title;
        this.objective = objective;
        this.reportKind = reportKind;
    }

    @Override
    public final void accept(Boolean arg) {
        // The Boolean goes last and may be null; it is not unboxed here.
        activity.previewOrExportLabReport(this.modes, this.modeIndexes, this.templates, this.templateIndexes, this.fontChoices, this.fontChoiceIndexes, this.unusedIndexes, this.labNumber, this.university, this.faculty, this.student, this.professor, this.performDate, this.submitDate, this.series, this.title, this.objective, this.reportKind, arg);
    }
}
