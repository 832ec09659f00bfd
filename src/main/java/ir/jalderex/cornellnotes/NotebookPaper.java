/*
 * Draws a ruled, hole-punched notebook page as an A4 SVG and wraps it in CSS as a base64 data URL.
 * Elements with the hand-notebook class get it as a fixed background. On screen the page repeats
 * vertically; in print it is stretched to a single page.
 */
package ir.jalderex.cornellnotes;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

final class NotebookPaper {
    // Portrait A4 in point units.
    static final double WIDTH = 595.28;
    static final double HEIGHT = 841.89;
    /**
     * Y of the first horizontal rule; later rules follow every RULE_GAP points.
     */
    static final double FIRST_RULE = 60.8;
    static final double RULE_GAP = 25;

    static String svg() {
        StringBuilder b = new StringBuilder()
            .append("<svg xmlns='http://www.w3.org/2000/svg' viewBox='0 0 595.28 841.89'>")
            .append("<defs><radialGradient id='hole' cx='62%' cy='65%' r='75%'>")
            .append("<stop offset='0' stop-color='#fff'/><stop offset='.6' stop-color='#fbfbfb'/>")
            .append("<stop offset='.84' stop-color='#d4d4d4'/><stop offset='1' stop-color='#f7f7f7'/></radialGradient></defs>")
            .append("<rect x='5' y='5' width='585.28' height='831.89' fill='#fff' stroke='#e7e7e7' stroke-width='.6'/>")
            .append("<g stroke='#d0d2d4' stroke-width='.62'>");
        // Rules stop before HEIGHT - 5. The last one, row 31, is at 60.8 + 31 × 25 = 835.8, so
        // there are 32 rules.
        for (int row = 0; FIRST_RULE + row * RULE_GAP < HEIGHT - 5; row++) {
            String y = decimal(FIRST_RULE + row * RULE_GAP);
            b.append("<path d='M5 ").append(y).append(" H590.28'/>");
        }
        // Two vertical margin lines, drawn with the same stroke as the rules.
        b.append("<path d='M38 5 V836.89 M557 5 V836.89'/></g>");
        // Four punched holes, shaded with the hole gradient defined above.
        for (double y : new double[]{83.50, 306.80, 530.10, 753.40}) {
            b.append("<circle cx='20' cy='").append(decimal(y)).append("' r='5' fill='url(#hole)'/>");
        }
        return b.append("</svg>").toString();
    }

    static String css() {
        return "body.hand-notebook:before{"
            + "content:'';position:fixed;inset:0;z-index:-1;pointer-events:none;border:0;"
            + "background:#fff url(data:image/svg+xml;base64," + encode(svg().getBytes(StandardCharsets.UTF_8))
            + ") top center/100% auto repeat-y;}"
            + "@media print{body.hand-notebook:before{inset:0;background-size:100% 100%;background-repeat:no-repeat;}}";
    }

    /**
     * Standard base64 with '=' padding, turning each 3 bytes into 4 characters. One trailing byte
     * gives two characters plus "=="; the builder capacity is exactly the output length.
     */
    private static String encode(byte[] value) {
        char[] table = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
        StringBuilder b = new StringBuilder(((value.length + 2) / 3) * 4);
        for (int i = 0; i < value.length; i += 3) {
            int n = (value[i] & 0xff) << 16;
            if (i + 1 < value.length) n |= (value[i + 1] & 0xff) << 8;
            if (i + 2 < value.length) n |= value[i + 2] & 0xff;
            b.append(table[n >>> 18]).append(table[(n >>> 12) & 63])
                .append(i + 1 < value.length ? table[(n >>> 6) & 63] : '=')
                .append(i + 2 < value.length ? table[n & 63] : '=');
        }
        return b.toString();
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator on any device locale, so 85.8 always
     * becomes "85.80" in the SVG path data.
     */
    private static String decimal(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }
}
