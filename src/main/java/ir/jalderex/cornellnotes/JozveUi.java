/*
 * Legacy colour slots and metric helpers. The colours start at the light palette and are
 * overwritten by JazveStyleBridge.apply whenever the activity builds its theme, so they are plain
 * non-final statics. dp and font delegate to JazveViews' rounding and bundled typefaces.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.graphics.Typeface;

final class JozveUi {
    private JozveUi() {}

    static int NAVY = 0xFF19294A, NOTEBOOK = 0xFFFFF4E4, ON_NAVY = 0xFFFFFFFF, NAV_MUTED = 0xFF51546A;
    static int HONEY = 0xFFC3491B, TILE_BLUE = 0xFFF9E9DA, TILE_SAND = 0xFFF0EBE1, TILE_MINT = 0xFFF9E9DA;
    static int TILE_PLUM = 0xFFF0EBE1, PAPER = 0xFFFCF5E6, SURFACE_WHITE = 0xFFFFF4E4;
    static int SURFACE_IVORY = 0xFFF0EBE1, SURFACE_SOFT = 0xFFF0EBE1, BORDER_SOFT = 0xFFA79C8D;
    static int INK_DEEP = 0xFF19294A, INK_MUTED = 0xFF51546A, PETROL = 0xFFC3491B, PETROL_DARK = 0xFFC3491B;
    static int PETROL_TINT = 0xFFF9E9DA, TERRACOTTA = 0xFFB83227, TERRACOTTA_BG = 0xFFF8E6D8;
    static int SAGE = 0xFFC3491B, SAGE_BG = 0xFFF9E9DA, OCHRE = 0xFF51546A, OCHRE_BG = 0xFFF0EBE1;
    static int MIDNIGHT_DARK = 0xFF19294A, MIDNIGHT_MID = 0xFFFFF4E4, MIDNIGHT_LITE = 0xFF51546A;
    static int ROYAL_NAVY = 0xFF19294A, TEAL = 0xFFC3491B, TEAL_DARK = 0xFFC3491B, TEAL_TINT = 0xFFF9E9DA;
    static int INDIGO = 0xFFC3491B, INDIGO_TINT = 0xFFF9E9DA, EMERALD = 0xFFC3491B, EMERALD_TINT = 0xFFF9E9DA;
    static int AMBER = 0xFF51546A, AMBER_TINT = 0xFFF0EBE1, CRIMSON = 0xFFB83227, CRIMSON_DARK = 0xFFB83227;
    static int CRIMSON_TINT = 0xFFF8E6D8, GOLD = 0xFFC3491B, GOLD_BRIGHT = 0xFFC3491B;
    static int GLASS_FILL = 0xFFFFF4E4, GLASS_BORDER = 0xFFA79C8D, RIPPLE = 0xFFF4E2D0;
    static int RIPPLE_ON_DARK = 0xFFCF6D48, NAVY_BORDER = 0xFFA79C8D;

    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static Typeface font(Context context, boolean bold) {
        return JazveViews.typeface(context, bold);
    }
}
