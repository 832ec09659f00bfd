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
    private final EditText target;
    private final String label;
    private final TextView[] chips;
    private final String[] labels;
    private final JazveViews jazveViews;
    private final Runnable after;

    QuickChipClickListener(MainActivity activity, EditText target, String label, TextView[] chips, String[] labels, JazveViews jazveViews, Runnable after) {
        this.activity = activity;
        this.target = target;
        this.label = label;
        this.chips = chips;
        this.labels = labels;
        this.jazveViews = jazveViews;
        this.after = after;
    }

    @Override
    public final void onClick(View arg) {
        // The tapped View is appended after the captured values, and the runnable is passed on
        // rather than run here.
        activity.pickQuickChip(this.target, this.label, this.chips, this.labels, this.jazveViews, this.after, arg);
    }
}
