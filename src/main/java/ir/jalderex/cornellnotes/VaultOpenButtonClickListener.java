/*
 * Click listener matching VaultFileCardClickListener in its captured context,
 * theme, source entry, BiConsumer and Runnable. It differs only in the target: clicks go to
 * AcademicVaultSheet.openFileCardButtonSource, with the clicked view appended.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.view.View;

import java.util.function.BiConsumer;

public final class VaultOpenButtonClickListener implements View.OnClickListener {
    public final Context context;
    public final JazveTheme jazveTheme;
    public final AcademicVault.SourceEntry entry;
    public final BiConsumer onOpen;
    public final Runnable onPhotoChanged;

    public VaultOpenButtonClickListener(Context context, JazveTheme jazveTheme, AcademicVault.SourceEntry entry, BiConsumer onOpen, Runnable onPhotoChanged) {
        this.context = context;
        this.jazveTheme = jazveTheme;
        this.entry = entry;
        this.onOpen = onOpen;
        this.onPhotoChanged = onPhotoChanged;
    }

    @Override
    public final void onClick(View view) {
        AcademicVaultSheet.openFileCardButtonSource(this.context, this.jazveTheme, this.entry, this.onOpen, this.onPhotoChanged, view);
    }
}
