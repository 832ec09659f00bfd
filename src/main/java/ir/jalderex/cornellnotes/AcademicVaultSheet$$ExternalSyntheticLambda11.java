/*
 * Click listener that captures fourteen values at construction and passes them unchanged on every
 * click, together with the clicked view, to
 * AcademicVaultSheet._lambda$buildCollapsibleWorkCard$49. The boolean arrays are stored by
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

public final class AcademicVaultSheet$$ExternalSyntheticLambda11 implements View.OnClickListener {
    public final boolean[] f$0;
    public final boolean[] f$1;
    public final List f$2;
    public final Context f$3;
    public final JazveViews f$4;
    public final JazveTheme f$5;
    public final LinearLayout f$6;
    public final boolean f$7;
    public final boolean f$8;
    public final AcademicVault.CourseShelf f$9;
    public final int f$10;
    public final BiConsumer f$11;
    public final Runnable f$12;
    public final TextView f$13;

    /**
     * Stores each argument in the field of the same position, f$0 through f$13, which onClick
     * passes on in that same order.
     */
    public AcademicVaultSheet$$ExternalSyntheticLambda11(boolean[] firstFlags, boolean[] secondFlags, List list, Context context, JazveViews jazveViews, JazveTheme jazveTheme, LinearLayout linearLayout, boolean firstFlag, boolean secondFlag, AcademicVault.CourseShelf courseShelf, int i, BiConsumer biConsumer, Runnable runnable, TextView textView) {
        this.f$0 = firstFlags;
        this.f$1 = secondFlags;
        this.f$2 = list;
        this.f$3 = context;
        this.f$4 = jazveViews;
        this.f$5 = jazveTheme;
        this.f$6 = linearLayout;
        this.f$7 = firstFlag;
        this.f$8 = secondFlag;
        this.f$9 = courseShelf;
        this.f$10 = i;
        this.f$11 = biConsumer;
        this.f$12 = runnable;
        this.f$13 = textView;
    }

    @Override
    public final void onClick(View view) {
        AcademicVaultSheet._lambda$buildCollapsibleWorkCard$49(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13, view);
    }
}
