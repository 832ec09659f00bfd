/*
 * Holds the arguments for DisciplineCalculatorSheet.customFormulaDialogAction and makes that call
 * when run, so the action can be handed off as a Runnable. The arrays are held by reference, so
 * any change the caller makes to them before run is what the action receives.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.widget.TextView;

// Runs the custom formula dialog action with the captured dialog state.
public final class CustomFormulaRunnable implements Runnable {
    public final JazveTheme theme;
    public final int iteration;
    public final Context context;
    public final TextView[] votes;
    public final int count;
    public final String[] formulas;

    public CustomFormulaRunnable(String[] formulas, TextView[] votes, int count, int iteration, Context context, JazveTheme theme) {
        this.formulas = formulas;
        this.votes = votes;
        this.count = count;
        this.iteration = iteration;
        this.context = context;
        this.theme = theme;
    }

    @Override
    public final void run() {
        // Passes every captured field through unchanged; the object keeps no state of its own
        // beyond them.
        DisciplineCalculatorSheet.customFormulaDialogAction(this.formulas, this.votes, this.count, this.iteration, this.context, this.theme);
    }
}
