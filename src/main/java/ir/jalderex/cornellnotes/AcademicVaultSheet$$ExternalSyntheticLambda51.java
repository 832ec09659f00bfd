/*
 * Runnable that captures twenty-three values, among them an input field, several layouts, a scroll
 * view, a dialog and arrays of shelves, texts, counts, runnables and flags. On each run it passes
 * all of them in order to AcademicVaultSheet._lambda$show$15. The arrays are held by reference, so
 * each run sees their current elements, and writes the called method makes to them reach every
 * other holder of those arrays.
 */
package ir.jalderex.cornellnotes;

import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.BiConsumer;

public final class AcademicVaultSheet$$ExternalSyntheticLambda51 implements Runnable {
    public final EditText f$0;
    public final TextView f$1;
    public final LinearLayout f$2;
    public final LinearLayout f$3;
    public final LinearLayout f$4;
    public final AcademicVault.CourseShelf[] f$5;
    public final Context f$6;
    public final JazveViews f$7;
    public final JazveTheme f$8;
    public final int f$9;
    public final Dialog f$10;
    public final boolean f$11;
    public final String[] f$12;
    public final Runnable[] f$13;
    public final String[] f$14;
    public final String[] f$15;
    public final String[] f$16;
    public final String[] f$17;
    public final int[] f$18;
    public final ScrollView f$19;
    public final Runnable f$20;
    public final boolean[] f$21;
    public final BiConsumer f$22;

    /**
     * Assigns the arguments in order to f$0 through f$22; run passes them on in exactly this
     * order, so adding or reordering a captured value means changing both together.
     */
    public AcademicVaultSheet$$ExternalSyntheticLambda51(EditText editText, TextView textView, LinearLayout firstLayout, LinearLayout secondLayout, LinearLayout thirdLayout, AcademicVault.CourseShelf[] shelves, Context context, JazveViews jazveViews, JazveTheme jazveTheme, int i, Dialog dialog, boolean flag, String[] firstTexts, Runnable[] runnables, String[] secondTexts, String[] thirdTexts, String[] fourthTexts, String[] fifthTexts, int[] counts, ScrollView scrollView, Runnable runnable, boolean[] flags, BiConsumer biConsumer) {
        this.f$0 = editText;
        this.f$1 = textView;
        this.f$2 = firstLayout;
        this.f$3 = secondLayout;
        this.f$4 = thirdLayout;
        this.f$5 = shelves;
        this.f$6 = context;
        this.f$7 = jazveViews;
        this.f$8 = jazveTheme;
        this.f$9 = i;
        this.f$10 = dialog;
        this.f$11 = flag;
        this.f$12 = firstTexts;
        this.f$13 = runnables;
        this.f$14 = secondTexts;
        this.f$15 = thirdTexts;
        this.f$16 = fourthTexts;
        this.f$17 = fifthTexts;
        this.f$18 = counts;
        this.f$19 = scrollView;
        this.f$20 = runnable;
        this.f$21 = flags;
        this.f$22 = biConsumer;
    }

    @Override
    public final void run() {
        // Nothing is cached between runs; each call passes the same field references again,
        // including the one dialog and the one set of layouts.
        AcademicVaultSheet._lambda$show$15(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13, this.f$14, this.f$15, this.f$16, this.f$17, this.f$18, this.f$19, this.f$20, this.f$21, this.f$22);
    }
}
