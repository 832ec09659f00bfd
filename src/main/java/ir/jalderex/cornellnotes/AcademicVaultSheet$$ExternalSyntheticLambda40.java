/*
 * Click listener with the same five captured values as
 * AcademicVaultSheet$$ExternalSyntheticLambda2, but each click forwards them and the clicked view
 * to AcademicVaultSheet._lambda$buildFileCard$53 instead; the references are fixed at construction
 * and reused for every click.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.view.View;

import java.util.function.BiConsumer;

public final class AcademicVaultSheet$$ExternalSyntheticLambda40 implements View.OnClickListener {
    public final Context f$0;
    public final JazveTheme f$1;
    public final AcademicVault.SourceEntry f$2;
    public final BiConsumer f$3;
    public final Runnable f$4;

    public AcademicVaultSheet$$ExternalSyntheticLambda40(Context context, JazveTheme jazveTheme, AcademicVault.SourceEntry sourceEntry, BiConsumer biConsumer, Runnable runnable) {
        this.f$0 = context;
        this.f$1 = jazveTheme;
        this.f$2 = sourceEntry;
        this.f$3 = biConsumer;
        this.f$4 = runnable;
    }

    @Override
    public final void onClick(View view) {
        AcademicVaultSheet._lambda$buildFileCard$53(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, view);
    }
}
