/*
 * Click listener that captures fourteen values at construction and passes them unchanged on every
 * click, together with the clicked view, to
 * AcademicVaultSheet.toggleWorkCard. The boolean arrays are stored by
 * reference, not copied, so element changes made through them are seen by every holder of the same
 * arrays.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.function.BiConsumer;

public final class VaultWorkCardClickListener implements View.OnClickListener {
    public final boolean[] isExpanded;
    public final boolean[] hasLoadedInner;
    public final List subparts;
    public final Context context;
    public final JazveViews jazveViews;
    public final JazveTheme jazveTheme;
    public final LinearLayout inner;
    public final boolean wide;
    public final boolean gridMode;
    public final AcademicVault.CourseShelf shelf;
    public final int seed;
    public final BiConsumer onOpen;
    public final Runnable onPhotoChanged;
    public final TextView toggleBtn;

    /**
     * Stores each argument in the field of the same position, isExpanded through toggleBtn, which
     * onClick passes on in that same order.
     */
    public VaultWorkCardClickListener(boolean[] isExpanded, boolean[] hasLoadedInner, List subparts, Context context, JazveViews jazveViews, JazveTheme jazveTheme, LinearLayout inner, boolean wide, boolean gridMode, AcademicVault.CourseShelf shelf, int seed, BiConsumer onOpen, Runnable onPhotoChanged, TextView toggleBtn) {
        this.isExpanded = isExpanded;
        this.hasLoadedInner = hasLoadedInner;
        this.subparts = subparts;
        this.context = context;
        this.jazveViews = jazveViews;
        this.jazveTheme = jazveTheme;
        this.inner = inner;
        this.wide = wide;
        this.gridMode = gridMode;
        this.shelf = shelf;
        this.seed = seed;
        this.onOpen = onOpen;
        this.onPhotoChanged = onPhotoChanged;
        this.toggleBtn = toggleBtn;
    }

    @Override
    public final void onClick(View view) {
        AcademicVaultSheet.toggleWorkCard(this.isExpanded, this.hasLoadedInner, this.subparts, this.context, this.jazveViews, this.jazveTheme, this.inner, this.wide, this.gridMode, this.shelf, this.seed, this.onOpen, this.onPhotoChanged, this.toggleBtn, view);
    }
}
