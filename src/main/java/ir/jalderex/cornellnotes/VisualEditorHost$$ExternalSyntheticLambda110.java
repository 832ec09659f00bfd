/*
 * A click listener that passes its seven captured values, plus the clicked view, to
 * VisualEditorHost._lambda$buildScienceStampsPanel$79 in the order they were captured.
 */
package ir.jalderex.cornellnotes;

import android.view.View;
import android.widget.ScrollView;

public final /* synthetic */ class VisualEditorHost$$ExternalSyntheticLambda110 implements View.OnClickListener {
    public final /* synthetic */ ScienceStampPack.Category[] f$0;
    public final /* synthetic */ ScienceStampPack.Category[] f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ int[] f$3;
    public final /* synthetic */ ScrollView f$4;
    public final /* synthetic */ Runnable f$5;
    public final /* synthetic */ Runnable[] f$6;

    /**
     * The arrays are stored by reference, so writes made to their elements later are seen when the
     * click fires.
     */
    public /* synthetic */ VisualEditorHost$$ExternalSyntheticLambda110(ScienceStampPack.Category[] categoryArr, ScienceStampPack.Category[] categoryArr2, int i, int[] iArr, ScrollView scrollView, Runnable runnable, Runnable[] runnableArr) {
        this.f$0 = categoryArr;
        this.f$1 = categoryArr2;
        this.f$2 = i;
        this.f$3 = iArr;
        this.f$4 = scrollView;
        this.f$5 = runnable;
        this.f$6 = runnableArr;
    }

    @Override
    public final void onClick(View view) {
        VisualEditorHost._lambda$buildScienceStampsPanel$79(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, view);
    }
}
