/*
 * A Runnable that calls
 * addPickedLessonNote on the
 * captured VisualEditorHost, passing the other four captured values in order.
 */
package ir.jalderex.cornellnotes;

import android.app.AlertDialog;

public final /* synthetic */ class VisualEditorHost$$ExternalSyntheticLambda60 implements Runnable {
    public final /* synthetic */ VisualEditorHost host;
    public final /* synthetic */ boolean formula;
    public final /* synthetic */ String text;
    /**
     * Held by reference, so an element set after construction is what run passes on.
     */
    public final /* synthetic */ AlertDialog[] holder;
    public final /* synthetic */ String title;

    public /* synthetic */ VisualEditorHost$$ExternalSyntheticLambda60(VisualEditorHost host, boolean formula, String text, AlertDialog[] holder, String title) {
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
