/*
 * Sends a tap on the lab report preview page to the activity with a label array, a view helper,
 * JSON data, a label and a runnable, adding the tapped View last. The runnable is passed on rather
 * than run here, so whether and when it runs is decided by the activity method.
 */
package ir.jalderex.cornellnotes;

import android.view.View;

import org.json.JSONObject;

// Click listener for the lab report preview page
final class LabReportPreviewClickListener implements View.OnClickListener {
    private final MainActivity activity;
    private final String[] labels;
    private final JazveViews jazveViews;
    private final JSONObject data;
    private final String label;
    private final Runnable runnable;

    LabReportPreviewClickListener(MainActivity activity, String[] labels, JazveViews jazveViews, JSONObject data, String label, Runnable runnable) {
        this.activity = activity;
        this.labels = labels;
        this.jazveViews = jazveViews;
        this.data = data;
        this.label = label;
        this.runnable = runnable;
    }

    @Override
    public final void onClick(View arg) {
        activity._lambda$renderLabReportPreviewPage$515$ir_jalderex_cornellnotes_MainActivity(this.labels, this.jazveViews, this.data, this.label, this.runnable, arg);
    }
}
