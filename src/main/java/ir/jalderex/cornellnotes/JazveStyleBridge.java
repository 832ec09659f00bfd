/*
 * Copies one theme's colors into the static color fields of JozveUi, after first passing the theme
 * to JazvePalette.apply. Many fields map to the same theme role, so several names end up with
 * equal values, and three fields get blends computed here. These are plain assignments, so code
 * reading JozveUi sees the new colors only after apply runs, and they last until the next call.
 */
package ir.jalderex.cornellnotes;

/** Copies the runtime palette into the legacy static JozveUi color fields. */
final class JazveStyleBridge {
    static void apply(JazveTheme theme) {
        JazvePalette.apply(theme);
        JozveUi.NAVY = theme.ink;
        JozveUi.NOTEBOOK = theme.surface;
        JozveUi.ON_NAVY = theme.onAccent;
        JozveUi.NAV_MUTED = theme.muted;
        JozveUi.HONEY = theme.accentText;
        JozveUi.TILE_BLUE = theme.tint;
        JozveUi.TILE_SAND = theme.raised;
        JozveUi.TILE_MINT = theme.tint;
        JozveUi.TILE_PLUM = theme.raised;
        JozveUi.PAPER = theme.background;
        JozveUi.SURFACE_WHITE = theme.surface;
        JozveUi.SURFACE_IVORY = theme.raised;
        JozveUi.SURFACE_SOFT = theme.raised;
        JozveUi.BORDER_SOFT = theme.line;
        JozveUi.INK_DEEP = theme.ink;
        JozveUi.INK_MUTED = theme.muted;
        JozveUi.PETROL = theme.accent;
        JozveUi.PETROL_DARK = theme.accentText;
        JozveUi.PETROL_TINT = theme.tint;
        JozveUi.TERRACOTTA = theme.danger;
        // 8% of the danger color over the background.
        JozveUi.TERRACOTTA_BG = JazveTheme.mix(theme.background, theme.danger, .08);
        JozveUi.SAGE = theme.accentText;
        JozveUi.SAGE_BG = theme.tint;
        JozveUi.OCHRE = theme.muted;
        JozveUi.OCHRE_BG = theme.raised;
        JozveUi.MIDNIGHT_DARK = theme.ink;
        JozveUi.MIDNIGHT_MID = theme.surface;
        JozveUi.MIDNIGHT_LITE = theme.muted;
        JozveUi.ROYAL_NAVY = theme.ink;
        JozveUi.TEAL = theme.accent;
        JozveUi.TEAL_DARK = theme.accentText;
        JozveUi.TEAL_TINT = theme.tint;
        JozveUi.INDIGO = theme.accent;
        JozveUi.INDIGO_TINT = theme.tint;
        JozveUi.EMERALD = theme.accentText;
        JozveUi.EMERALD_TINT = theme.tint;
        JozveUi.AMBER = theme.muted;
        JozveUi.AMBER_TINT = theme.raised;
        JozveUi.CRIMSON = theme.danger;
        JozveUi.CRIMSON_DARK = theme.danger;
        // Copies the value just computed for TERRACOTTA_BG, so it must stay after that assignment.
        JozveUi.CRIMSON_TINT = JozveUi.TERRACOTTA_BG;
        JozveUi.GOLD = theme.accentText;
        JozveUi.GOLD_BRIGHT = theme.accent;
        JozveUi.GLASS_FILL = theme.surface;
        JozveUi.GLASS_BORDER = theme.line;
        // 12% accent over the background.
        JozveUi.RIPPLE = JazveTheme.mix(theme.background, theme.accent, .12);
        // 18% onAccent over the accent.
        JozveUi.RIPPLE_ON_DARK = JazveTheme.mix(theme.accent, theme.onAccent, .18);
        JozveUi.NAVY_BORDER = theme.line;
    }
}
