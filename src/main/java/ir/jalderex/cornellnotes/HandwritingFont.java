/*
 * Supplies the notebook handwriting font as CSS, embedding the font file as a base64 data URL. The
 * face and size percent come from the app's shared preferences. saved and savedSize read those
 * settings, bytes loads the font asset and css declares the face. embeddedCss joins these with a
 * fixed second font for diagram text and the size rules for the saved percent.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

final class HandwritingFont {
    /**
     * key is the stored preference value, asset the file name under assets/handwriting without
     * extension, and lineHeight the face's default CSS line height.
     */
    enum Face {
        PEN("pen", "خودکاری نازک", "Aref Ruqaa", "ArefRuqaa-Regular", "28pt"),
        NASTALIQ("nastaliq", "نستعلیق فارسی", "IranNastaliq", "IranNastaliq", "34pt"),
        READABLE("readable", "دست نویس خوانا", "Gandom", "Gandom", "24pt");
        final String key, label, family, asset, lineHeight;
        Face(String key, String label, String family, String asset, String lineHeight) {
            this.key = key; this.label = label; this.family = family;
            this.asset = asset; this.lineHeight = lineHeight;
        }
    }

    /**
     * Unknown or null keys fall back to PEN, so a stale stored value still yields a valid face.
     */
    static Face fromKey(String key) {
        for (Face face : Face.values()) if (face.key.equals(key)) return face;
        return Face.PEN;
    }

    static Face saved(Context context) {
        if (context == null) return Face.PEN;
        return fromKey(context.getSharedPreferences("jozvesho-preferences", Context.MODE_PRIVATE)
                .getString("handwriting_font", Face.PEN.key));
    }

    static void save(Context context, Face face) {
        context.getSharedPreferences("jozvesho-preferences", Context.MODE_PRIVATE)
                .edit().putString("handwriting_font", face.key).apply();
    }

    /**
     * Limits size to 80–120 percent; both saving and reading clamp, so out-of-range values are
     * never used.
     */
    static int clampSize(int percent) {
        return Math.max(80, Math.min(120, percent));
    }

    static int savedSize(Context context) {
        return context == null ? 100 : clampSize(context.getSharedPreferences(
                "jozvesho-preferences", Context.MODE_PRIVATE).getInt("handwriting_size", 100));
    }

    static void saveSize(Context context, int percent) {
        context.getSharedPreferences("jozvesho-preferences", Context.MODE_PRIVATE)
                .edit().putInt("handwriting_size", clampSize(percent)).apply();
    }

    /** CSS that scales the notebook text sizes of the given face by a size percentage. */
    static String sizeCss(Face face, int percent) {
        // Example: PEN at 110 percent gives s = 1.1, a 15.40pt body and a 21.45pt h1. Locale.ROOT
        // keeps a decimal point regardless of device locale.
        double s = clampSize(percent) / 100.0;
        double base, sm, h3, h2, h1, line;
        if (face == Face.NASTALIQ) { base = 19.0*s; sm = 16.0*s; h3 = 20.0*s; h2 = 21.0*s; h1 = 23.5*s; line = 34.0*s; }
        else if (face == Face.READABLE) { base = 12.0*s; sm = 10.6*s; h3 = 13.0*s; h2 = 14.5*s; h1 = 17.5*s; line = 24.0*s; }
        else { base = 14.0*s; sm = 12.2*s; h3 = 15.0*s; h2 = 16.5*s; h1 = 19.5*s; line = 28.0*s; }
        return String.format(Locale.ROOT,
                "body.hand-notebook{font-size:%.2fpt;--hand-body:%.2fpt;--hand-sm:%.2fpt;" +
                "--hand-h3:%.2fpt;--hand-h2:%.2fpt;--hand-h1:%.2fpt;--hand-line:%.2fpt;}" +
                " .hand-notebook .cover h1{font-size:%.2fpt;} .hand-notebook .topic h2{font-size:%.2fpt;}",
                base, base, sm, h3, h2, h1, line, h1, h2);
    }

    /**
     * Reads the whole asset in 16 KiB chunks. A missing file throws IOException, and
     * try-with-resources closes both streams.
     */
    static byte[] bytes(Context context, Face face, String extension) throws IOException {
        try (InputStream input = context.getAssets().open("handwriting/" + face.asset + extension);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16 * 1024]; int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            return output.toByteArray();
        }
    }

    static String embeddedCss(Context context) throws IOException {
        Face face = saved(context);
        // NO_WRAP keeps the base64 text on one line, as a data URL needs.
        String data = Base64.encodeToString(bytes(context, face, ".woff2"), Base64.NO_WRAP);
        String diagram = Base64.encodeToString(bytes(context, Face.READABLE, ".woff2"), Base64.NO_WRAP);
        // css already appends 100 percent size rules. The sizeCss appended last repeats the same
        // selectors with the saved size, and coming later in the stylesheet it wins. Diagram text
        // always uses the READABLE font.
        return css(face, data) + "@font-face{font-family:JozveshoDiagramHand;"
                + "src:url(data:font/woff2;base64," + diagram + ") format('woff2');}"
                + ".lesson-visual svg text{font-family:JozveshoDiagramHand,"
                + "Vazirmatn,sans-serif;}" + sizeCss(face, savedSize(context));
    }

    /**
     * This body rule sets --hand-line to the face default. The body.hand-notebook rule from
     * sizeCss is more specific and overrides it on notebook pages.
     */
    static String css(Face face, String base64WoffData) {
        return "@font-face{font-family:JozveshoHandwriting;font-style:normal;font-weight:400;"
                + "src:url(data:font/woff2;base64," + base64WoffData + ") format('woff2');}"
                + "body{--hand-line:" + face.lineHeight + ";font-family:"
                + "JozveshoHandwriting,Vazirmatn,sans-serif;font-synthesis:none;}"
                + sizeCss(face, 100);
    }

}
