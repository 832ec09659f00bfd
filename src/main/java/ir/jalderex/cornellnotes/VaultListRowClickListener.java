/*
 * Click listener holding a context, theme, source entry, BiConsumer and Runnable; each click
 * forwards them with the clicked view to AcademicVaultSheet.openListRowSource, and
 * the same captured values are reused on every click.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.view.View;

import java.util.function.BiConsumer;

public final class VaultListRowClickListener implements View.OnClickListener {
    public final Context context;
    public final JazveTheme jazveTheme;
    public final AcademicVault.SourceEntry entry;
    public final BiConsumer onOpen;
    public final Runnable onPhotoChanged;

    public VaultListRowClickListener(Context context, JazveTheme jazveTheme, AcademicVault.SourceEntry entry, BiConsumer onOpen, Runnable onPhotoChanged) {
        this.context = context;
        this.jazveTheme = jazveTheme;
        this.entry = entry;
        this.onOpen = onOpen;
        this.onPhotoChanged = onPhotoChanged;
    }

    @Override
    public final void onClick(View view) {
        AcademicVaultSheet.openListRowSource(this.context, this.jazveTheme, this.entry, this.onOpen, this.onPhotoChanged, view);
    }
}
