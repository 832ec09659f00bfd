/*
 * A click listener that passes its seven captured values, plus the clicked view, to
 * VisualEditorHost.selectStampCategory in the order they were captured.
 */
package ir.jalderex.cornellnotes;

import android.view.View;
import android.widget.ScrollView;

public final class StampCategoryClickListener implements View.OnClickListener {
    public final ScienceStampPack.Category[] cats;
    public final ScienceStampPack.Category[] selectedRef;
    public final int index;
    public final int[] shown;
    public final ScrollView gridScroll;
    public final Runnable paintCats;
    public final Runnable[] rebuildRef;

    /**
     * The arrays are stored by reference, so writes made to their elements later are seen when the
     * click fires.
     */
    public StampCategoryClickListener(ScienceStampPack.Category[] cats, ScienceStampPack.Category[] selectedRef, int index, int[] shown, ScrollView gridScroll, Runnable paintCats, Runnable[] rebuildRef) {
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
