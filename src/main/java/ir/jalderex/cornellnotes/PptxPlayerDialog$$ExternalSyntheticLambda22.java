/*
 * Runnable that holds thirty-three values handed in by its creator and, when run, passes all of
 * them unchanged to PptxPlayerDialog._lambda$show$46, adding no logic of its own. The fields mix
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
    public final /* synthetic */ String f$0;
    public final /* synthetic */ OfficeSuiteChrome.WindowHost f$1;
    public final /* synthetic */ PptxPlayerDialog.PptxSlideCanvasView[] f$2;
    /**
     * LruCache is stored as a raw type, so nothing at compile time checks its key and value types;
     * only the target method decides what goes in and comes out.
     */
    public final /* synthetic */ LruCache f$3;
    public final /* synthetic */ FrameLayout f$4;
    public final /* synthetic */ JazveViews f$5;
    public final /* synthetic */ Runnable f$6;
    public final /* synthetic */ Context f$7;
    public final /* synthetic */ JazveTheme f$8;
    public final /* synthetic */ ExecutorService f$9;
    /**
     * The boolean[] fields are told apart only by their position in the constructor, so which flag
     * is which is defined entirely by the order used at the call site.
     */
    public final /* synthetic */ boolean[] f$10;
    public final /* synthetic */ boolean[] f$11;
    public final /* synthetic */ boolean[] f$12;
    public final /* synthetic */ boolean[] f$13;
    public final /* synthetic */ Runnable[] f$14;
    public final /* synthetic */ LinearLayout f$15;
    public final /* synthetic */ LinearLayout f$16;
    public final /* synthetic */ View f$17;
    public final /* synthetic */ HorizontalScrollView f$18;
    public final /* synthetic */ View f$19;
    public final /* synthetic */ View f$20;
    public final /* synthetic */ LinearLayout f$21;
    public final /* synthetic */ boolean[] f$22;
    public final /* synthetic */ boolean[] f$23;
    public final /* synthetic */ LinearLayout f$24;
    public final /* synthetic */ View f$25;
    public final /* synthetic */ boolean[] f$26;
    public final /* synthetic */ int[] f$27;
    public final /* synthetic */ int[] f$28;
    public final /* synthetic */ LinearLayout f$29;
    public final /* synthetic */ File[] f$30;
    public final /* synthetic */ Runnable[] f$31;
    public final /* synthetic */ LinearLayout f$32;

    /**
     * Parameters are stored in exactly the order they arrive. Several share a type (seven
     * boolean[], six LinearLayout, four View, two int[] and two Runnable[]), so swapping two of
     * the same type would still compile but would hand the wrong object to the target.
     */
    public /* synthetic */ PptxPlayerDialog$$ExternalSyntheticLambda22(String str, OfficeSuiteChrome.WindowHost windowHost, PptxPlayerDialog.PptxSlideCanvasView[] canvasViews, LruCache lruCache, FrameLayout frameLayout, JazveViews jazveViews, Runnable runnable, Context context, JazveTheme jazveTheme, ExecutorService executorService, boolean[] flags1, boolean[] flags2, boolean[] flags3, boolean[] flags4, Runnable[] runnables1, LinearLayout linearLayout, LinearLayout linearLayout2, View view, HorizontalScrollView horizontalScrollView, View view2, View view3, LinearLayout linearLayout3, boolean[] flags5, boolean[] flags6, LinearLayout linearLayout4, View view4, boolean[] flags7, int[] values1, int[] values2, LinearLayout linearLayout5, File[] files, Runnable[] runnables2, LinearLayout linearLayout6) {
        this.f$0 = str;
        this.f$1 = windowHost;
        this.f$2 = canvasViews;
        this.f$3 = lruCache;
        this.f$4 = frameLayout;
        this.f$5 = jazveViews;
        this.f$6 = runnable;
        this.f$7 = context;
        this.f$8 = jazveTheme;
        this.f$9 = executorService;
        this.f$10 = flags1;
        this.f$11 = flags2;
        this.f$12 = flags3;
        this.f$13 = flags4;
        this.f$14 = runnables1;
        this.f$15 = linearLayout;
        this.f$16 = linearLayout2;
        this.f$17 = view;
        this.f$18 = horizontalScrollView;
        this.f$19 = view2;
        this.f$20 = view3;
        this.f$21 = linearLayout3;
        this.f$22 = flags5;
        this.f$23 = flags6;
        this.f$24 = linearLayout4;
        this.f$25 = view4;
        this.f$26 = flags7;
        this.f$27 = values1;
        this.f$28 = values2;
        this.f$29 = linearLayout5;
        this.f$30 = files;
        this.f$31 = runnables2;
        this.f$32 = linearLayout6;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Arguments go out in field order f$0 to f$32 and must match the parameter order of
        // _lambda$show$46 position by position; the many same-typed arrays and views make a
        // mismatch easy to miss.
        PptxPlayerDialog._lambda$show$46(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13, this.f$14, this.f$15, this.f$16, this.f$17, this.f$18, this.f$19, this.f$20, this.f$21, this.f$22, this.f$23, this.f$24, this.f$25, this.f$26, this.f$27, this.f$28, this.f$29, this.f$30, this.f$31, this.f$32);
    }
}
