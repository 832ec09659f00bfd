/*
 * Prepares model or engine SVG diagrams for the handout. sanitizeAndFixOverlaps screens the markup
 * through SvgSanitizer and moves <text> labels that would sit on top of an earlier label further
 * down. upgradeAndSanitizeSvg also gives the root an xmlns, a viewBox (from width/height when it
 * has none) and an accessible label from the caption. An empty result means the SVG is rejected.
 */
package ir.jalderex.cornellnotes;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Both entry points run SvgSanitizer first and return empty when it rejects the markup.
 * upgradeAndSanitizeSvg edits only the attribute text of the root tag and then passes its result
 * to sanitizeAndFixOverlaps, so label shifting comes last. Attributes are read and written by
 * regex on name='value' pairs through attrString, attr and setAttr, not by parsing XML. Overlap
 * fixing walks the labels in document order against a growing list of {left, y, width, size}
 * boxes, so later labels move and earlier ones stay put.
 */
final class SvgDiagramParts {
    /**
     * Anchored at the start of the input, so markup that does not begin with <svg (leading
     * whitespace, a prolog) makes the upgrade return empty.
     */
    private static final Pattern ROOT = Pattern.compile("^<svg\\b([^>]*)>");
    private static final Pattern VIEW_BOX = Pattern.compile("(?i)\\bviewBox\\s*=\\s*(['\"])(.*?)\\1");
    /**
     * The captured text stops at the next '<', so a label with child elements is measured by its
     * leading text only.
     */
    private static final Pattern TEXT_TAG = Pattern.compile("<text\\b([^>]*)>([^<]*)");
    private static final double FALLBACK_WIDTH = 400, FALLBACK_HEIGHT = 160;

    private SvgDiagramParts() {}

    static String upgradeAndSanitizeSvg(String svg, String caption) {
        String safe = SvgSanitizer.sanitize(svg);
        if (safe.isEmpty()) return "";
        Matcher root = ROOT.matcher(safe);
        if (!root.find()) return "";
        String attrs = root.group(1);
        StringBuilder extra = new StringBuilder();
        // A plain substring test, so an xmlns:xlink attribute alone also counts as present.
        if (!attrs.contains("xmlns")) extra.append(" xmlns='http://www.w3.org/2000/svg'");
        if (!VIEW_BOX.matcher(attrs).find()) {
            // The root has no viewBox here, so only width and height come back, and the origin is
            // written as 0 0; width='300' height='120' gives viewBox='0 0 300 120'.
            double[] box = parseViewBox(safe);
            extra.append(" viewBox='0 0 ").append(number(box[2])).append(' ')
                    .append(number(box[3])).append('\'');
        }
        String label = caption == null ? "" : caption.trim();
        if (!label.isEmpty() && !attrs.contains("aria-label")) {
            extra.append(" role='img' aria-label='").append(xml(label)).append('\'');
        }
        // A self-closing root keeps its '/' after the added attributes, so the tag stays well
        // formed.
        String selfClose = attrs.endsWith("/") ? "/" : "";
        String upgraded = "<svg" + (selfClose.isEmpty() ? attrs : attrs.substring(0, attrs.length() - 1))
                + extra + selfClose + ">" + safe.substring(root.end());
        // The label text is escaped, but the whole document is screened again so an escaped
        // caption can never bring a rejected pattern along.
        String checked = SvgSanitizer.sanitize(upgraded);
        // When the upgraded text is rejected, the first screened markup is used without the
        // additions.
        return checked.isEmpty() ? sanitizeAndFixOverlaps(safe) : sanitizeAndFixOverlaps(checked);
    }

    static String sanitizeAndFixOverlaps(String svg) {
        String safe = SvgSanitizer.sanitize(svg);
        if (safe.isEmpty()) return "";
        Matcher m = TEXT_TAG.matcher(safe);
        List<double[]> placed = new ArrayList<>();
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String attrs = m.group(1);
            String text = m.group(2);
            double x = attr(attrs, "x", Double.NaN);
            double y = attr(attrs, "y", Double.NaN);
            // Such labels are copied unchanged and never enter placed, so they neither move nor
            // push later labels.
            if (Double.isNaN(x) || Double.isNaN(y) || attrs.contains("transform")) {
                m.appendReplacement(out, Matcher.quoteReplacement(m.group()));
                continue;
            }
            double size = attr(attrs, "font-size", 12);
            // Width is estimated from the character count; "Force" at size 12 gives 5 * 12 * 0.55
            // = 33.
            double width = Math.max(1, text.trim().length()) * size * 0.55;
            String anchor = attrString(attrs, "text-anchor");
            // With text-anchor middle, x = 100 and width 33, the left edge is 83.5.
            double left = "middle".equals(anchor) ? x - width / 2 : "end".equals(anchor) ? x - width : x;
            double newY = y;
            // Moving below one box can land on a box already checked, so the scan repeats until a
            // pass moves nothing, for at most 8 passes.
            for (int guard = 0; guard < 8; guard++) {
                boolean moved = false;
                for (double[] box : placed) {
                    boolean overlapX = left < box[0] + box[2] && box[0] < left + width;
                    // Boxes at y 50 and 55, both size 12: 5 < 10.8 overlaps, and the label moves
                    // to 50 + 13.2 = 63.2.
                    boolean overlapY = Math.abs(newY - box[1]) < Math.min(size, box[3]) * 0.9;
                    if (overlapX && overlapY) {
                        newY = box[1] + Math.max(size, box[3]) * 1.1;
                        moved = true;
                    }
                }
                if (!moved) break;
            }
            placed.add(new double[] {left, newY, width, size});
            // Only the first y attribute is replaced, and only when the label moved.
            String newAttrs = newY == y ? attrs : setAttr(attrs, "y", number(newY));
            m.appendReplacement(out, Matcher.quoteReplacement("<text" + newAttrs + ">" + text));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** {minX, minY, width, height} from the root viewBox, else width/height, else 400 x 160. */
    static double[] parseViewBox(String svg) {
        double[] box = {0, 0, FALLBACK_WIDTH, FALLBACK_HEIGHT};
        if (svg == null) return box;
        int close = svg.indexOf('>');
        // Only the text before the first '>', the opening root tag, is searched.
        String head = close < 0 ? svg : svg.substring(0, close);
        Matcher vb = VIEW_BOX.matcher(head);
        if (vb.find()) {
            String[] values = vb.group(2).trim().split("[\\s,]+");
            if (values.length == 4) {
                try {
                    double[] parsed = new double[4];
                    for (int i = 0; i < 4; i++) parsed[i] = Double.parseDouble(values[i]);
                    // A viewBox with zero or negative size falls through to width/height.
                    if (parsed[2] > 0 && parsed[3] > 0) return parsed;
                } catch (NumberFormatException ignored) {
                    // falls through to width/height
                }
            }
        }
        double w = attr(head, "width", Double.NaN);
        double h = attr(head, "height", Double.NaN);
        // Values such as "100%" or "10em" are rejected here even though attr would read their
        // leading digits.
        if (w > 0 && h > 0 && plainLength(attrString(head, "width")) && plainLength(attrString(head, "height"))) {
            box[2] = w;
            box[3] = h;
        }
        return box;
    }

    private static boolean plainLength(String value) {
        return value != null && value.trim().matches("(?i)\\d+(?:\\.\\d+)?(?:px)?");
    }

    private static double attr(String attrs, String name, double fallback) {
        String value = attrString(attrs, name);
        if (value == null) return fallback;
        // Only a leading number is read, so "14px" gives 14.
        Matcher num = Pattern.compile("^-?\\d+(?:\\.\\d+)?").matcher(value.trim());
        return num.find() ? Double.parseDouble(num.group()) : fallback;
    }

    private static String attrString(String attrs, String name) {
        Matcher m = Pattern.compile("(?:^|\\s)" + Pattern.quote(name) + "\\s*=\\s*(['\"])(.*?)\\1").matcher(attrs);
        return m.find() ? m.group(2) : null;
    }

    private static String setAttr(String attrs, String name, String value) {
        return attrs.replaceFirst("(^|\\s)" + Pattern.quote(name) + "\\s*=\\s*(['\"]).*?\\2",
                "$1" + name + "='" + Matcher.quoteReplacement(value) + "'");
    }

    private static String number(double v) {
        // Whole values print with no decimals; others get one decimal under Locale.ROOT, so 63.2
        // never becomes "63,2".
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format(Locale.ROOT, "%.1f", v);
    }

    private static String xml(String s) {
        // '&' is replaced first so the entities added afterwards are not escaped a second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&#39;").replace("\"", "&quot;");
    }
}
