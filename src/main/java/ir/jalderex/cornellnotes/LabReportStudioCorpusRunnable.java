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
    private final LinearLayout corpus;
    private final String[] modeKey;
    private final JazveViews jazveViews;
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
    private final EditText title;
    /**
     * title and objective are captured apart from labNumber through series and are passed after
     * fontChoiceIndexes rather than beside the other edit texts. Keep those positions when editing
     * either list.
     */
    private final EditText objective;

    LabReportStudioCorpusRunnable(MainActivity activity, LinearLayout corpus, String[] modeKey, JazveViews jazveViews, EditText labNumber, EditText university, EditText faculty, EditText student, EditText professor, EditText performDate, EditText submitDate, EditText series, LabReportBuilder.Template[] templates, int[] templateIndexes, LabReportBuilder.FontChoice[] fontChoices, int[] fontChoiceIndexes, EditText title, EditText objective) {
        this.activity = activity;
        this.corpus = corpus;
        this.modeKey = modeKey;
        this.jazveViews = jazveViews;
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
        this.title = title;
        this.objective = objective;
    }

    @Override
    public final void run() {
        // No argument is checked, so nulls reach the activity unchanged.
        activity.fillLabReportCorpus(this.corpus, this.modeKey, this.jazveViews, this.labNumber, this.university, this.faculty, this.student, this.professor, this.performDate, this.submitDate, this.series, this.templates, this.templateIndexes, this.fontChoices, this.fontChoiceIndexes, this.title, this.objective);
    }
}
