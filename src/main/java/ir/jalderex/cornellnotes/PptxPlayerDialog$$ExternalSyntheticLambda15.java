/*
 * Click listener that keeps seven values handed to its constructor and, on every click, passes
 * them with the clicked view to PptxPlayerDialog.addTextBox, where all of the work happens.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.view.View;

import java.io.File;
import java.util.concurrent.ExecutorService;

public final /* synthetic */ class PptxPlayerDialog$$ExternalSyntheticLambda15 implements View.OnClickListener {
    public final /* synthetic */ Context host;
    public final /* synthetic */ JazveTheme theme;
    public final /* synthetic */ PptxPlayerDialog.PptxSlideCanvasView canvas;
    public final /* synthetic */ OfficeSuiteChrome.WindowHost windowHost;
    public final /* synthetic */ ExecutorService ioPool;
    /**
     * The File[] and Runnable[] fields hold the creator's arrays by reference, so the click
     * handler sees whatever elements are stored into them after construction, not their contents
     * at creation time.
     */
    public final /* synthetic */ File[] fileHolder;
    public final /* synthetic */ Runnable[] renderRefresh;

    public /* synthetic */ PptxPlayerDialog$$ExternalSyntheticLambda15(Context host, JazveTheme theme, PptxPlayerDialog.PptxSlideCanvasView canvas, OfficeSuiteChrome.WindowHost windowHost, ExecutorService ioPool, File[] fileHolder, Runnable[] renderRefresh) {
        this.host = host;
        this.theme = theme;
        this.canvas = canvas;
        this.windowHost = windowHost;
        this.ioPool = ioPool;
        this.fileHolder = fileHolder;
        this.renderRefresh = renderRefresh;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        PptxPlayerDialog.addTextBox(this.host, this.theme, this.canvas, this.windowHost, this.ioPool, this.fileHolder, this.renderRefresh, view);
    }
}
