/*
 * Binds a quick chip's label to a tap, so that onClick calls the activity with that label, the
 * target edit text, the full chip view and label arrays, the view helper and a follow-up runnable.
 * Only the tapped View is new on each click.
 */
package ir.jalderex.cornellnotes;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

// Lambda click listener for quick chip tap
final class QuickChipClickListener implements View.OnClickListener {
    private final MainActivity activity;
    private final EditText text;
    private final String label;
    private final TextView[] views;
    private final String[] labels;
    private final JazveViews jazveViews;
    private final Runnable runnable;

    QuickChipClickListener(MainActivity activity, EditText text, String label, TextView[] views, String[] labels, JazveViews jazveViews, Runnable runnable) {
        this.activity = activity;
        this.text = text;
        this.label = label;
        this.views = views;
        this.labels = labels;
        this.jazveViews = jazveViews;
        this.runnable = runnable;
    }

    @Override
    public final void onClick(View arg) {
        // The tapped View is appended after the captured values, and the runnable is passed on
        // rather than run here.
        activity._lambda$populateQuickChips$42$ir_jalderex_cornellnotes_MainActivity(this.text, this.label, this.views, this.labels, this.jazveViews, this.runnable, arg);
    }
}
