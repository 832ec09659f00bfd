/*
 * Captures five values when it is built and, when run, passes them unchanged and in the same order
 * to a static method of JazveLegal.
 */
package ir.jalderex.cornellnotes;

import android.app.Dialog;
import android.content.Context;

// Deferred consent-request step; forwards its captured arguments to JazveLegal.
public final class ConsentRunnable implements Runnable {
    public final Context context;
    public final boolean enabled;
    public final String text;
    /**
     * The array reference itself is kept, so the callee reads and writes the same slots the
     * creator holds.
     */
    public final Dialog[] dialogs;
    public final Runnable runnable;

    public ConsentRunnable(Context context, boolean enabled, String text,
                           Dialog[] dialogs, Runnable runnable) {
        this.context = context;
        this.enabled = enabled;
        this.text = text;
        this.dialogs = dialogs;
        this.runnable = runnable;
    }

    @Override
    public final void run() {
        JazveLegal.confirmConsent(context, enabled, text, dialogs, runnable);
    }
}
