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
    private final EditText title;
    /**
     * title through submitDate share one type. The activity receives them in the order title,
     * objective, labNumber, series, presetLabel, performDate, submitDate, with the label between
     * series and performDate. Reordering either list would compile but mix the fields up.
     */
    private final EditText objective;
    private final EditText labNumber;
    private final EditText series;
    private final String presetLabel;
    private final EditText performDate;
    private final EditText submitDate;
    private final int[] modeIndexes;
    private final LabReportBuilder.Template[] templates;
    private final LabReportBuilder.FontChoice[] fontChoices;
    private final int[] fontChoiceIndexes;
    private final int[] templateIndexes;

    /**
     * The constructor stores templateIndexes before fontChoices, which matches the argument order
     * used in run.
     */
    LabReportStudioRunnable(MainActivity activity, LabReportBuilder.Preset preset, EditText title, EditText objective, EditText labNumber, EditText series, String presetLabel, EditText performDate, EditText submitDate, int[] modeIndexes, LabReportBuilder.Template[] templates, int[] templateIndexes, LabReportBuilder.FontChoice[] fontChoices, int[] fontChoiceIndexes) {
        this.activity = activity;
        this.preset = preset;
        this.title = title;
        this.objective = objective;
        this.labNumber = labNumber;
        this.series = series;
        this.presetLabel = presetLabel;
        this.performDate = performDate;
        this.submitDate = submitDate;
        this.modeIndexes = modeIndexes;
        this.templates = templates;
        this.templateIndexes = templateIndexes;
        this.fontChoices = fontChoices;
        this.fontChoiceIndexes = fontChoiceIndexes;
    }

    @Override
    public final void run() {
        activity.applyLabReportPreset(this.preset, this.title, this.objective, this.labNumber, this.series, this.presetLabel, this.performDate, this.submitDate, this.modeIndexes, this.templates, this.templateIndexes, this.fontChoices, this.fontChoiceIndexes);
    }
}
