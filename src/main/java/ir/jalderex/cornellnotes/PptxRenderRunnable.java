/*
 * Runnable that holds thirty-three values handed in by its creator and, when run, passes all of
 * them unchanged to PptxPlayerDialog.renderDeck, adding no logic of its own. The fields mix
 * views, layouts, a cache, an executor and several boolean[], int[], File[] and Runnable[] arrays.
 * Arrays are held by reference, so the target method and every other holder of those arrays read
 * and write the same elements.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.util.LruCache;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.io.File;
import java.util.concurrent.ExecutorService;

public final class PptxRenderRunnable implements Runnable {
    public final String sourcePath;
    public final OfficeSuiteChrome.WindowHost windowHost;
    public final PptxPlayerDialog.PptxSlideCanvasView[] canvasHolderRef;
    /**
     * LruCache is stored as a raw type, so nothing at compile time checks its key and value types;
     * only the target method decides what goes in and comes out.
     */
    public final LruCache mediaCache;
    public final FrameLayout canvasHolder;
    public final JazveViews jazveViews;
    public final Runnable fallbackOpenExternally;
    public final Context host;
    public final JazveTheme theme;
    public final ExecutorService ioPool;
    /**
     * The boolean[] fields are told apart only by their position in the constructor, so which flag
     * is which is defined entirely by the order used at the call site.
     */
    public final boolean[] animEnabled;
    public final boolean[] editMode;
    public final boolean[] playing;
    public final boolean[] paused;
    public final Runnable[] autoTick;
    public final LinearLayout playHud;
    public final LinearLayout titleBar;
    public final View titleHairline;
    public final HorizontalScrollView toolbarScroll;
    public final View toolbarHairline;
    public final View statusHairline;
    public final LinearLayout statusBar;
    public final boolean[] sidebarOn;
    public final boolean[] sidebarBefore;
    public final LinearLayout sidePanel;
    public final View sideSeparator;
    public final boolean[] fsBefore;
    public final int[] delaySeconds;
    public final int[] currentSlide;
    public final LinearLayout toolbarRow;
    public final File[] fileHolder;
    public final Runnable[] renderRefresh;
    public final LinearLayout captureColumn;

    /**
     * Parameters are stored in exactly the order they arrive. Several share a type (seven
     * boolean[], six LinearLayout, four View, two int[] and two Runnable[]), so swapping two of
     * the same type would still compile but would hand the wrong object to the target.
     */
    public PptxRenderRunnable(String sourcePath, OfficeSuiteChrome.WindowHost windowHost, PptxPlayerDialog.PptxSlideCanvasView[] canvasHolderRef, LruCache mediaCache, FrameLayout canvasHolder, JazveViews jazveViews, Runnable fallbackOpenExternally, Context host, JazveTheme theme, ExecutorService ioPool, boolean[] animEnabled, boolean[] editMode, boolean[] playing, boolean[] paused, Runnable[] autoTick, LinearLayout playHud, LinearLayout titleBar, View titleHairline, HorizontalScrollView toolbarScroll, View toolbarHairline, View statusHairline, LinearLayout statusBar, boolean[] sidebarOn, boolean[] sidebarBefore, LinearLayout sidePanel, View sideSeparator, boolean[] fsBefore, int[] delaySeconds, int[] currentSlide, LinearLayout toolbarRow, File[] fileHolder, Runnable[] renderRefresh, LinearLayout captureColumn) {
        this.sourcePath = sourcePath;
        this.windowHost = windowHost;
        this.canvasHolderRef = canvasHolderRef;
        this.mediaCache = mediaCache;
        this.canvasHolder = canvasHolder;
        this.jazveViews = jazveViews;
        this.fallbackOpenExternally = fallbackOpenExternally;
        this.host = host;
        this.theme = theme;
        this.ioPool = ioPool;
        this.animEnabled = animEnabled;
        this.editMode = editMode;
        this.playing = playing;
        this.paused = paused;
        this.autoTick = autoTick;
        this.playHud = playHud;
        this.titleBar = titleBar;
        this.titleHairline = titleHairline;
        this.toolbarScroll = toolbarScroll;
        this.toolbarHairline = toolbarHairline;
        this.statusHairline = statusHairline;
        this.statusBar = statusBar;
        this.sidebarOn = sidebarOn;
        this.sidebarBefore = sidebarBefore;
        this.sidePanel = sidePanel;
        this.sideSeparator = sideSeparator;
        this.fsBefore = fsBefore;
        this.delaySeconds = delaySeconds;
        this.currentSlide = currentSlide;
        this.toolbarRow = toolbarRow;
        this.fileHolder = fileHolder;
        this.renderRefresh = renderRefresh;
        this.captureColumn = captureColumn;
    }

    @Override
    public final void run() {
        // Arguments go out in field order, sourcePath to captureColumn, and must match the
        // parameter order of renderDeck position by position; the many same-typed arrays and
        // views make a mismatch easy to miss.
        PptxPlayerDialog.renderDeck(this.sourcePath, this.windowHost, this.canvasHolderRef, this.mediaCache, this.canvasHolder, this.jazveViews, this.fallbackOpenExternally, this.host, this.theme, this.ioPool, this.animEnabled, this.editMode, this.playing, this.paused, this.autoTick, this.playHud, this.titleBar, this.titleHairline, this.toolbarScroll, this.toolbarHairline, this.statusHairline, this.statusBar, this.sidebarOn, this.sidebarBefore, this.sidePanel, this.sideSeparator, this.fsBefore, this.delaySeconds, this.currentSlide, this.toolbarRow, this.fileHolder, this.renderRefresh, this.captureColumn);
    }
}
