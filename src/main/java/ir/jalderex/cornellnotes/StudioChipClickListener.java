/*
 * Handles a tap on a studio chip by passing the activity the chip view array, a fixed int index,
 * the view helper, an IntConsumer and the tapped View. The chosen index is copied at construction,
 * while the view array and consumer are shared references.
 */
package ir.jalderex.cornellnotes;

import android.view.View;
import android.widget.TextView;

import java.util.function.IntConsumer;

// Lambda click listener for studio chip tap
final class StudioChipClickListener implements View.OnClickListener {
    private final MainActivity activity;
    private final TextView[] chips;
    private final JazveViews jazveViews;
    private final int chosen;

    StudioChipClickListener(MainActivity activity, TextView[] chips, int chosen, JazveViews jazveViews, IntConsumer onChoice) {
        this.activity = activity;
        this.chips = chips;
        this.chosen = chosen;
        this.jazveViews = jazveViews;
        this.onChoice = onChoice;
    }

    @Override
    public final void onClick(View arg) {
        activity.chooseStudioChip(this.chips, this.chosen, this.jazveViews, this.onChoice, arg);
    }

    /**
     * Declared after onClick, which Java allows. It is still assigned in the constructor before
     * any click can happen.
     */
    private final IntConsumer onChoice;
}
