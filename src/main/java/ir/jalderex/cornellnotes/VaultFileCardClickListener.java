/*
 * Click listener with the same five captured values as
 * VaultListRowClickListener, but each click forwards them and the clicked view
 * to AcademicVaultSheet.openFileCardSource instead; the references are fixed at construction
 * and reused for every click.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.view.View;

import java.util.function.BiConsumer;

public final class VaultFileCardClickListener implements View.OnClickListener {
    public final Context context;
    public final JazveTheme jazveTheme;
    public final AcademicVault.SourceEntry entry;
    public final BiConsumer onOpen;
    public final Runnable onPhotoChanged;

    public VaultFileCardClickListener(Context context, JazveTheme jazveTheme, AcademicVault.SourceEntry entry, BiConsumer onOpen, Runnable onPhotoChanged) {
        this.context = context;
        this.jazveTheme = jazveTheme;
        this.entry = entry;
        this.onOpen = onOpen;
        this.onPhotoChanged = onPhotoChanged;
    }

    @Override
    public final void onClick(View view) {
        AcademicVaultSheet.openFileCardSource(this.context, this.jazveTheme, this.entry, this.onOpen, this.onPhotoChanged, view);
    }
}
