/*
 * A Runnable that calls
 * _lambda$openPickItemsFromLoadedLesson$64$ir_jalderex_cornellnotes_VisualEditorHost on the
 * captured VisualEditorHost, passing the other four captured values in order.
 */
package ir.jalderex.cornellnotes;

import android.app.AlertDialog;

public final /* synthetic */ class VisualEditorHost$$ExternalSyntheticLambda60 implements Runnable {
    public final /* synthetic */ VisualEditorHost f$0;
    public final /* synthetic */ boolean f$1;
    public final /* synthetic */ String f$2;
    /**
     * Held by reference, so an element set after construction is what run passes on.
     */
    public final /* synthetic */ AlertDialog[] f$3;
    public final /* synthetic */ String f$4;

    public /* synthetic */ VisualEditorHost$$ExternalSyntheticLambda60(VisualEditorHost visualEditorHost, boolean z, String str, AlertDialog[] alertDialogArr, String str2) {
        this.f$0 = visualEditorHost;
        this.f$1 = z;
        this.f$2 = str;
        this.f$3 = alertDialogArr;
        this.f$4 = str2;
    }

    @Override
    public final void run() {
        this.f$0._lambda$openPickItemsFromLoadedLesson$64$ir_jalderex_cornellnotes_VisualEditorHost(this.f$1, this.f$2, this.f$3, this.f$4);
    }
}
