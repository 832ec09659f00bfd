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

public final /* synthetic */ class PptxPlayerDialog$$ExternalSyntheticLambda22 implements Runnable {
    public final /* synthetic */ String sourcePath;
    public final /* synthetic */ OfficeSuiteChrome.WindowHost windowHost;
    public final /* synthetic */ PptxPlayerDialog.PptxSlideCanvasView[] canvasHolderRef;
    /**
     * LruCache is stored as a raw type, so nothing at compile time checks its key and value types;
     * only the target method decides what goes in and comes out.
     */
    public final /* synthetic */ LruCache mediaCache;
    public final /* synthetic */ FrameLayout canvasHolder;
    public final /* synthetic */ JazveViews jazveViews;
    public final /* synthetic */ Runnable fallbackOpenExternally;
    public final /* synthetic */ Context host;
    public final /* synthetic */ JazveTheme theme;
    public final /* synthetic */ ExecutorService ioPool;
    /**
     * The boolean[] fields are told apart only by their position in the constructor, so which flag
     * is which is defined entirely by the order used at the call site.
     */
    public final /* synthetic */ boolean[] animEnabled;
    public final /* synthetic */ boolean[] editMode;
    public final /* synthetic */ boolean[] playing;
    public final /* synthetic */ boolean[] paused;
    public final /* synthetic */ Runnable[] autoTick;
    public final /* synthetic */ LinearLayout playHud;
    public final /* synthetic */ LinearLayout titleBar;
    public final /* synthetic */ View titleHairline;
    public final /* synthetic */ HorizontalScrollView toolbarScroll;
    public final /* synthetic */ View toolbarHairline;
    public final /* synthetic */ View statusHairline;
    public final /* synthetic */ LinearLayout statusBar;
    public final /* synthetic */ boolean[] sidebarOn;
    public final /* synthetic */ boolean[] sidebarBefore;
    public final /* synthetic */ LinearLayout sidePanel;
    public final /* synthetic */ View sideSeparator;
    public final /* synthetic */ boolean[] fsBefore;
    public final /* synthetic */ int[] delaySeconds;
    public final /* synthetic */ int[] currentSlide;
    public final /* synthetic */ LinearLayout toolbarRow;
    public final /* synthetic */ File[] fileHolder;
    public final /* synthetic */ Runnable[] renderRefresh;
    public final /* synthetic */ LinearLayout captureColumn;

    /**
     * Parameters are stored in exactly the order they arrive. Several share a type (seven
     * boolean[], six LinearLayout, four View, two int[] and two Runnable[]), so swapping two of
     * the same type would still compile but would hand the wrong object to the target.
     */
    public /* synthetic */ PptxPlayerDialog$$ExternalSyntheticLambda22(String sourcePath, OfficeSuiteChrome.WindowHost windowHost, PptxPlayerDialog.PptxSlideCanvasView[] canvasHolderRef, LruCache mediaCache, FrameLayout canvasHolder, JazveViews jazveViews, Runnable fallbackOpenExternally, Context host, JazveTheme theme, ExecutorService ioPool, boolean[] animEnabled, boolean[] editMode, boolean[] playing, boolean[] paused, Runnable[] autoTick, LinearLayout playHud, LinearLayout titleBar, View titleHairline, HorizontalScrollView toolbarScroll, View toolbarHairline, View statusHairline, LinearLayout statusBar, boolean[] sidebarOn, boolean[] sidebarBefore, LinearLayout sidePanel, View sideSeparator, boolean[] fsBefore, int[] delaySeconds, int[] currentSlide, LinearLayout toolbarRow, File[] fileHolder, Runnable[] renderRefresh, LinearLayout captureColumn) {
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

    @Override // java.lang.Runnable
    public final void run() {
        // Arguments go out in field order, sourcePath to captureColumn, and must match the
        // parameter order of renderDeck position by position; the many same-typed arrays and
        // views make a mismatch easy to miss.
        PptxPlayerDialog.renderDeck(this.sourcePath, this.windowHost, this.canvasHolderRef, this.mediaCache, this.canvasHolder, this.jazveViews, this.fallbackOpenExternally, this.host, this.theme, this.ioPool, this.animEnabled, this.editMode, this.playing, this.paused, this.autoTick, this.playHud, this.titleBar, this.titleHairline, this.toolbarScroll, this.toolbarHairline, this.statusHairline, this.statusBar, this.sidebarOn, this.sidebarBefore, this.sidePanel, this.sideSeparator, this.fsBefore, this.delaySeconds, this.currentSlide, this.toolbarRow, this.fileHolder, this.renderRefresh, this.captureColumn);
    }
}
