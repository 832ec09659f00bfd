/*
 * Mirrors a JazveTheme's colors into global static fields, several of them aliases of one theme
 * color; the color fields read 0 until apply() runs.
 */
package ir.jalderex.cornellnotes;

final class JazvePalette {
    static final int GUTTER = 20;

    static int PAPER;
    static int SPINE;
    static int COVER;
    static int FOOTER;

    static int NAVY;
    static int INK;
    static int CREAM;
    static int MUTED;
    static int RED;
    static int LINE;
    static int RULE;
    static int GOLD;

    /**
     * Each call overwrites every color field, so the last theme applied wins for all readers.
     */
    static void apply(JazveTheme theme) {
        PAPER = theme.background;
        SPINE = theme.background;
        COVER = theme.background;
        FOOTER = theme.surface;
        INK = theme.ink;
        NAVY = theme.ink;
        CREAM = theme.ink;
        MUTED = theme.muted;
        RED = theme.danger;
        LINE = theme.line;
        RULE = theme.line;
        GOLD = theme.accent;
    }
}
