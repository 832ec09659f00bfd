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
    private final String[] action;
    private final JazveViews jazveViews;
    private final JSONObject report;
    private final String title;
    private final Runnable back;

    LabReportPreviewClickListener(MainActivity activity, String[] action, JazveViews jazveViews, JSONObject report, String title, Runnable back) {
        this.activity = activity;
        this.action = action;
        this.jazveViews = jazveViews;
        this.report = report;
        this.title = title;
        this.back = back;
    }

    @Override
    public final void onClick(View arg) {
        activity.runLabReportPreviewAction(this.action, this.jazveViews, this.report, this.title, this.back, arg);
    }
}
