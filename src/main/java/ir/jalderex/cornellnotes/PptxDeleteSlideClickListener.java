/*
 * Click listener that stores eight constructor values and forwards them, in the same order and
 * followed by the clicked view, to PptxPlayerDialog.confirmDeleteSlide.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.view.View;

import java.io.File;
import java.util.concurrent.ExecutorService;

public final class PptxDeleteSlideClickListener implements View.OnClickListener {
    public final Context host;
    public final JazveTheme theme;
    /**
     * idx is a plain int fixed when the listener is built, while the int[] in currentSlide is
     * shared with its creator, so later changes to its elements are still visible at click time.
     */
    public final int idx;
    public final int[] currentSlide;
    public final OfficeSuiteChrome.WindowHost windowHost;
    public final ExecutorService ioPool;
    public final File[] fileHolder;
    public final Runnable[] renderRefresh;

    public PptxDeleteSlideClickListener(Context host, JazveTheme theme, int idx, int[] currentSlide, OfficeSuiteChrome.WindowHost windowHost, ExecutorService ioPool, File[] fileHolder, Runnable[] renderRefresh) {
        this.host = host;
        this.theme = theme;
        this.idx = idx;
        this.currentSlide = currentSlide;
        this.windowHost = windowHost;
        this.ioPool = ioPool;
        this.fileHolder = fileHolder;
        this.renderRefresh = renderRefresh;
    }

    @Override
    public final void onClick(View view) {
        PptxPlayerDialog.confirmDeleteSlide(this.host, this.theme, this.idx, this.currentSlide, this.windowHost, this.ioPool, this.fileHolder, this.renderRefresh, view);
    }
}
