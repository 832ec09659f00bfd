/*
 * Click listener that keeps seven values handed to its constructor and, on every click, passes
 * them with the clicked view to PptxPlayerDialog.addTextBox, where all of the work happens.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.view.View;

import java.io.File;
import java.util.concurrent.ExecutorService;

public final class PptxAddTextClickListener implements View.OnClickListener {
    public final Context host;
    public final JazveTheme theme;
    public final PptxPlayerDialog.PptxSlideCanvasView canvas;
    public final OfficeSuiteChrome.WindowHost windowHost;
    public final ExecutorService ioPool;
    /**
     * The File[] and Runnable[] fields hold the creator's arrays by reference, so the click
     * handler sees whatever elements are stored into them after construction, not their contents
     * at creation time.
     */
    public final File[] fileHolder;
    public final Runnable[] renderRefresh;

    public PptxAddTextClickListener(Context host, JazveTheme theme, PptxPlayerDialog.PptxSlideCanvasView canvas, OfficeSuiteChrome.WindowHost windowHost, ExecutorService ioPool, File[] fileHolder, Runnable[] renderRefresh) {
        this.host = host;
        this.theme = theme;
        this.canvas = canvas;
        this.windowHost = windowHost;
        this.ioPool = ioPool;
        this.fileHolder = fileHolder;
        this.renderRefresh = renderRefresh;
    }

    @Override
    public final void onClick(View view) {
        PptxPlayerDialog.addTextBox(this.host, this.theme, this.canvas, this.windowHost, this.ioPool, this.fileHolder, this.renderRefresh, view);
    }
}
