/*
 * Turns an appearance mode and an accent color into a fixed set of opaque colors. These come
 * either from shared preferences plus the system night setting, or from values passed in directly.
 * The constructor picks surface colors by whether the result is dark, then derives accent-based
 * roles with the static helpers. mix blends colors, luminance and contrast measure contrast ratio,
 * and legible moves a color toward black or white until it reaches a target ratio. save validates
 * and writes the two values the Context constructor reads back.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;

import java.util.Arrays;

/** App palette derived from the saved appearance mode and accent color. */
final class JazveTheme {
    /**
     * Preference file shared by the Context constructor and save.
     */
    static final String PREFS = "jazve-appearance";
    static final String[] ACCENT_NAMES = {
        "جوهر آجری", "سوئیسی نارنجی", "مینیمال مشکی", "آبی",
        "سبز", "بنفش", "قرمز", "گرافیت" };
    static final int[] ACCENTS = {
        0xFFC3491B, 0xFFC84B00, 0xFF14181B, 0xFF2563EB,
        0xFF16834A, 0xFF7C3AED, 0xFFD54343, 0xFF4B5563 };

    final String mode;
    final boolean dark;
    final int background;
    final int surface;
    final int raised;
    final int ink;
    final int muted;
    final int line;
    final int accent;
    final int accentText;
    final int onAccent;
    final int tint;
    final int danger;

    JazveTheme(Context context) {
        // Missing keys fall back to system mode and ACCENTS[0]. The configuration's night flag
        // matters only in system mode.
        this(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        .getString("mode", "system"),
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        .getInt("accent", ACCENTS[0]),
                (context.getResources().getConfiguration().uiMode
                        & Configuration.UI_MODE_NIGHT_MASK)
                        == Configuration.UI_MODE_NIGHT_YES);
    }

    JazveTheme(String mode, int accent, boolean systemDark) {
        this.mode = mode;
        // Any unrecognised mode counts as light; amoled is dark with its own deeper surfaces and
        // line.
        this.dark = "dark".equals(mode) || "amoled".equals(mode)
                || ("system".equals(mode) && systemDark);
        background = dark ? ("amoled".equals(mode) ? 0xFF000000 : 0xFF0F1312)
                : 0xFFFCF5E6;
        surface = dark ? ("amoled".equals(mode) ? 0xFF0C0F0E : 0xFF181E1C)
                : 0xFFFFF4E4;
        raised = dark ? ("amoled".equals(mode) ? 0xFF161C1A : 0xFF222B28)
                : 0xFFF0EBE1;
        ink = dark ? 0xFFF3F7F5 : 0xFF19294A;
        muted = dark ? 0xFFA9B6B0 : 0xFF51546A;
        line = dark ? ("amoled".equals(mode) ? 0xFF222A27 : 0xFF2B3532) : 0xFFA79C8D;
        // Forces alpha to 255, so a color given with zero alpha is still opaque.
        this.accent = 0xFF000000 | accent;
        // Reaches at least 4.5:1 against the background whenever some blend toward black or white
        // can.
        accentText = legible(this.accent, background, 4.5);
        // Picks whichever of white or black contrasts more with the accent; a tie goes to white.
        onAccent = contrast(Color.WHITE, this.accent) >= contrast(Color.BLACK, this.accent)
                ? Color.WHITE : Color.BLACK;
        tint = mix(background, this.accent, dark ? .20 : .10);
        danger = dark ? 0xFFFF8E8B : 0xFFB83227;
    }

    static void save(Context context, String mode, int accent) {
        // Null or any other string throws before anything is written.
        if (!Arrays.asList("system", "light", "dark", "amoled").contains(mode))
            throw new IllegalArgumentException("Appearance mode");
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("mode", mode).putInt("accent", 0xFF000000 | accent)
                .apply();
    }

    static int parseHex(String value) {
        // Accepts exactly '#' plus six hex digits: "#2563EB" gives 0xFF2563EB, while short forms,
        // alpha digits or a missing '#' throw.
        if (value == null || !value.matches("#[0-9a-fA-F]{6}"))
            throw new IllegalArgumentException("HEX color");
        return 0xFF000000 | Integer.parseInt(value.substring(1), 16);
    }

    /** Blends two colors channel by channel; the result is fully opaque. */
    static int mix(int first, int second, double secondWeight) {
        int[] shifts = {16, 8, 0};
        int result = 0xFF000000;
        for (int shift : shifts) {
            int left = (first >> shift) & 0xFF;
            int right = (second >> shift) & 0xFF;
            // Each channel is rounded separately: mix(0xFF000000, 0xFFFFFFFF, .5) gives
            // round(127.5)=128 per channel, so 0xFF808080. Input alpha is ignored.
            result |= (int) Math.round(left * (1 - secondWeight) + right * secondWeight) << shift;
        }
        return result;
    }

    static double luminance(int color) {
        double[] channels = {16, 8, 0};
        double[] weights = {.2126, .7152, .0722};
        double result = 0;
        for (int i = 0; i < channels.length; i++) {
            double value = ((color >> (int) channels[i]) & 255) / 255.0;
            // Channels are linearized before weighting, so the result runs from 0 for black to 1
            // for white.
            value = value <= .04045 ? value / 12.92
                    : Math.pow((value + .055) / 1.055, 2.4);
            result += weights[i] * value;
        }
        return result;
    }

    static double contrast(int first, int second) {
        double firstLuma = luminance(first);
        double secondLuma = luminance(second);
        // Order-independent and ranges from 1 to 21: white against black gives 1.05 / 0.05 = 21.
        return (Math.max(firstLuma, secondLuma) + .05)
                / (Math.min(firstLuma, secondLuma) + .05);
    }

    static int legible(int color, int background, double ratioTarget) {
        // Blends toward black over light backgrounds (luminance above .5) and toward white
        // otherwise.
        int fallback = luminance(background) > .5 ? 0xFF000000 : Color.WHITE;
        // Step 0 tests the color itself and each step moves 1% toward the fallback. The first
        // passing candidate is returned, so the color changes as little as needed. Step 100 is the
        // fallback itself, so the final return happens only when even that misses the target.
        for (int step = 0; step <= 100; step++) {
            int candidate = mix(color, fallback, step / 100.0);
            if (contrast(candidate, background) >= ratioTarget) return candidate;
        }
        return fallback;
    }
}
