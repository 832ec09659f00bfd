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
    private final boolean rendered;
    private final JSONObject lesson;
    private final Dialog dialog;
    private final JazveReaderTools tools;
    private final String html;

    HandoutReaderRunnable(MainActivity activity, boolean rendered, JSONObject lesson, Dialog dialog, JazveReaderTools tools, String html) {
        this.activity = activity;
        this.rendered = rendered;
        this.lesson = lesson;
        this.dialog = dialog;
        this.tools = tools;
        this.html = html;
    }

    @Override
    public final void run() {
        activity.showRenderedHandout(this.rendered, this.lesson, this.dialog, this.tools, this.html);
    }
}
