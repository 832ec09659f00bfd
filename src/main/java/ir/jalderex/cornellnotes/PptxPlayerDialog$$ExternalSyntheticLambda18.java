/*
 * Click listener that stores eight constructor values and forwards them, in the same order and
 * followed by the clicked view, to PptxPlayerDialog._lambda$show$26.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.view.View;

import java.io.File;
import java.util.concurrent.ExecutorService;

public final /* synthetic */ class PptxPlayerDialog$$ExternalSyntheticLambda18 implements View.OnClickListener {
    public final /* synthetic */ Context f$0;
    public final /* synthetic */ JazveTheme f$1;
    /**
     * f$2 is a plain int fixed when the listener is built, while the int[] in f$3 is shared with
     * its creator, so later changes to its elements are still visible at click time.
     */
    public final /* synthetic */ int f$2;
    public final /* synthetic */ int[] f$3;
    public final /* synthetic */ OfficeSuiteChrome.WindowHost f$4;
    public final /* synthetic */ ExecutorService f$5;
    public final /* synthetic */ File[] f$6;
    public final /* synthetic */ Runnable[] f$7;

    public /* synthetic */ PptxPlayerDialog$$ExternalSyntheticLambda18(Context context, JazveTheme jazveTheme, int i, int[] values, OfficeSuiteChrome.WindowHost windowHost, ExecutorService executorService, File[] files, Runnable[] runnables) {
        this.f$0 = context;
        this.f$1 = jazveTheme;
        this.f$2 = i;
        this.f$3 = values;
        this.f$4 = windowHost;
        this.f$5 = executorService;
        this.f$6 = files;
        this.f$7 = runnables;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        PptxPlayerDialog._lambda$show$26(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, view);
    }
}
