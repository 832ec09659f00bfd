/*
 * Click listener that keeps seven values handed to its constructor and, on every click, passes
 * them with the clicked view to PptxPlayerDialog._lambda$show$17, where all of the work happens.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.view.View;

import java.io.File;
import java.util.concurrent.ExecutorService;

public final /* synthetic */ class PptxPlayerDialog$$ExternalSyntheticLambda15 implements View.OnClickListener {
    public final /* synthetic */ Context f$0;
    public final /* synthetic */ JazveTheme f$1;
    public final /* synthetic */ PptxPlayerDialog.PptxSlideCanvasView f$2;
    public final /* synthetic */ OfficeSuiteChrome.WindowHost f$3;
    public final /* synthetic */ ExecutorService f$4;
    /**
     * The File[] and Runnable[] fields hold the creator's arrays by reference, so the click
     * handler sees whatever elements are stored into them after construction, not their contents
     * at creation time.
     */
    public final /* synthetic */ File[] f$5;
    public final /* synthetic */ Runnable[] f$6;

    public /* synthetic */ PptxPlayerDialog$$ExternalSyntheticLambda15(Context context, JazveTheme jazveTheme, PptxPlayerDialog.PptxSlideCanvasView pptxSlideCanvasView, OfficeSuiteChrome.WindowHost windowHost, ExecutorService executorService, File[] files, Runnable[] runnables) {
        this.f$0 = context;
        this.f$1 = jazveTheme;
        this.f$2 = pptxSlideCanvasView;
        this.f$3 = windowHost;
        this.f$4 = executorService;
        this.f$5 = files;
        this.f$6 = runnables;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        PptxPlayerDialog._lambda$show$17(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, view);
    }
}
