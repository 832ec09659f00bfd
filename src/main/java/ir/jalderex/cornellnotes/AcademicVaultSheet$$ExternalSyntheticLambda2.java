/*
 * Click listener holding a context, theme, source entry, BiConsumer and Runnable; each click
 * forwards them with the clicked view to AcademicVaultSheet._lambda$buildCompactListRow$50, and
 * the same captured values are reused on every click.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.view.View;

import java.util.function.BiConsumer;

public final class AcademicVaultSheet$$ExternalSyntheticLambda2 implements View.OnClickListener {
    public final Context f$0;
    public final JazveTheme f$1;
    public final AcademicVault.SourceEntry f$2;
    public final BiConsumer f$3;
    public final Runnable f$4;

    public AcademicVaultSheet$$ExternalSyntheticLambda2(Context context, JazveTheme jazveTheme, AcademicVault.SourceEntry sourceEntry, BiConsumer biConsumer, Runnable runnable) {
        this.f$0 = context;
        this.f$1 = jazveTheme;
        this.f$2 = sourceEntry;
        this.f$3 = biConsumer;
        this.f$4 = runnable;
    }

    @Override
    public final void onClick(View view) {
        AcademicVaultSheet._lambda$buildCompactListRow$50(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, view);
    }
}
