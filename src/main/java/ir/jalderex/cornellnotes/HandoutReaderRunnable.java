/*
 * Defers a handout reader step: run passes a boolean, JSON data, a Dialog, the reader tools and a
 * label to the activity. The boolean and label are fixed at construction, while the data, dialog
 * and tools are shared objects read at run time.
 */
package ir.jalderex.cornellnotes;

import android.app.Dialog;

import org.json.JSONObject;

// Runs the handout reader callback
final class HandoutReaderRunnable implements Runnable {
    private final MainActivity activity;
    private final boolean flag;
    private final JSONObject data;
    private final Dialog dialog;
    private final JazveReaderTools tools;
    private final String label;

    HandoutReaderRunnable(MainActivity activity, boolean flag, JSONObject data, Dialog dialog, JazveReaderTools tools, String label) {
        this.activity = activity;
        this.flag = flag;
        this.data = data;
        this.dialog = dialog;
        this.tools = tools;
        this.label = label;
    }

    @Override
    public final void run() {
        activity._lambda$openHandoutReader$627$ir_jalderex_cornellnotes_MainActivity(this.flag, this.data, this.dialog, this.tools, this.label);
    }
}
