/*
 * A Runnable that calls
 * addPickedLessonNote on the
 * captured VisualEditorHost, passing the other four captured values in order.
 */
package ir.jalderex.cornellnotes;

import android.app.AlertDialog;

public final class PickedLessonNoteRunnable implements Runnable {
    public final VisualEditorHost host;
    public final boolean formula;
    public final String text;
    /**
     * Held by reference, so an element set after construction is what run passes on.
     */
    public final AlertDialog[] holder;
    public final String title;

    public PickedLessonNoteRunnable(VisualEditorHost host, boolean formula, String text, AlertDialog[] holder, String title) {
        this.host = host;
        this.formula = formula;
        this.text = text;
        this.holder = holder;
        this.title = title;
    }

    @Override
    public final void run() {
        this.host.addPickedLessonNote(this.formula, this.text, this.holder, this.title);
    }
}
