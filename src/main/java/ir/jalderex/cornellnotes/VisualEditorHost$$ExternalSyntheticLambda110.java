/*
 * A click listener that passes its seven captured values, plus the clicked view, to
 * VisualEditorHost.selectStampCategory in the order they were captured.
 */
package ir.jalderex.cornellnotes;

import android.view.View;
import android.widget.ScrollView;

public final /* synthetic */ class VisualEditorHost$$ExternalSyntheticLambda110 implements View.OnClickListener {
    public final /* synthetic */ ScienceStampPack.Category[] cats;
    public final /* synthetic */ ScienceStampPack.Category[] selectedRef;
    public final /* synthetic */ int index;
    public final /* synthetic */ int[] shown;
    public final /* synthetic */ ScrollView gridScroll;
    public final /* synthetic */ Runnable paintCats;
    public final /* synthetic */ Runnable[] rebuildRef;

    /**
     * The arrays are stored by reference, so writes made to their elements later are seen when the
     * click fires.
     */
    public /* synthetic */ VisualEditorHost$$ExternalSyntheticLambda110(ScienceStampPack.Category[] cats, ScienceStampPack.Category[] selectedRef, int index, int[] shown, ScrollView gridScroll, Runnable paintCats, Runnable[] rebuildRef) {
        this.cats = cats;
        this.selectedRef = selectedRef;
        this.index = index;
        this.shown = shown;
        this.gridScroll = gridScroll;
        this.paintCats = paintCats;
        this.rebuildRef = rebuildRef;
    }

    @Override
    public final void onClick(View view) {
        VisualEditorHost.selectStampCategory(this.cats, this.selectedRef, this.index, this.shown, this.gridScroll, this.paintCats, this.rebuildRef, view);
    }
}
