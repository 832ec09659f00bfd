/*
 * Screens SVG markup and reads its declared proportions. sanitize applies size and shape checks,
 * removes XML comments and rejects any text matching script, link or external-resource patterns.
 * It then walks every tag against the tag and attribute allowlists and returns either the
 * comment-stripped input unchanged or an empty string. aspectRatio reads only the root tag's
 * viewBox and falls back to 2.5.
 */
package ir.jalderex.cornellnotes;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SvgSanitizer {
    private static final int MAX_SVG_CHARS = 36_000;
    private static final Set<String> ALLOWED_TAGS = new HashSet<>(Arrays.asList(
            "svg", "g", "line", "rect", "circle", "ellipse", "polygon", "polyline",
            "path", "text", "tspan", "defs", "marker", "lineargradient", "radialgradient",
            "stop", "clippath", "title", "desc"));
    private static final Set<String> ALLOWED_ATTRS = new HashSet<>(Arrays.asList(
            "xmlns", "viewbox", "width", "height", "preserveaspectratio", "version", "baseprofile",
            "x", "y", "x1", "y1", "x2", "y2", "cx", "cy", "r", "rx", "ry", "dx", "dy",
            "d", "points", "transform", "fill", "fill-opacity", "fill-rule", "stroke",
            "stroke-width", "stroke-opacity", "stroke-dasharray", "stroke-dashoffset",
            "stroke-linecap", "stroke-linejoin", "stroke-miterlimit", "opacity",
            "font-family", "font-size", "font-weight", "font-style", "text-anchor",
            "dominant-baseline", "alignment-baseline", "letter-spacing", "direction",
            "unicode-bidi", "xml:space", "textlength", "lengthadjust", "id", "offset",
            "stop-color", "stop-opacity", "gradientunits", "gradienttransform", "spreadmethod",
            "fx", "fy", "markerwidth", "markerheight", "markerunits", "refx", "refy", "orient",
            "marker-start", "marker-mid", "marker-end", "clip-path", "clippathunits",
            "clip-rule", "role", "aria-label", "aria-hidden"));
    /**
     * The groups are an optional closing slash, the tag name, and the raw attribute text up to the
     * next '>'.
     */
    private static final Pattern TAG = Pattern.compile("<(/?)([A-Za-z][A-Za-z0-9:-]*)([^>]*)>");
    private static final Pattern ATTR = Pattern.compile(
            "\\s+([A-Za-z][A-Za-z0-9:-]*)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'=<>`]+))");
    private static final Pattern SAFE_ID = Pattern.compile("[A-Za-z0-9_-]{1,64}");
    private static final Pattern VIEW_BOX = Pattern.compile(
            "(?i)\\bviewBox\\s*=\\s*(['\"])(.*?)\\1");
    private static final Pattern DANGEROUS = Pattern.compile(
            "(?is)javascript:|vbscript:|data:|\\bon[a-z]+\\s*=|<script|<foreignobject|"
                    + "<iframe|<image|<use\\b|(?:xlink:)?href\\s*=");
    private static final Pattern XML_COMMENT = Pattern.compile("<!--[\\s\\S]*?-->");
    private static final Pattern EXTERNAL_RESOURCE = Pattern.compile(
            "(?is)<!|<\\?|@import|url\\s*\\(\\s*(?!['\"]?#[a-zA-Z0-9_-]+['\"]?\\s*\\))");

    private SvgSanitizer() {}

    /**
     * Return the width/height ratio declared by the root element's {@code viewBox}, or 2.5 when
     * it is missing or malformed.
     */
    static double aspectRatio(String svg) {
        int opening = svg.indexOf('>');
        if (opening < 0) return 2.5;
        // Only the text before the first '>' is searched, so a viewBox on a nested element is
        // ignored; '0 0 400 100' gives 4.0, and non-positive or non-numeric sizes give 2.5.
        Matcher viewBox = VIEW_BOX.matcher(svg.substring(0, opening));
        if (!viewBox.find()) return 2.5;
        String[] values = viewBox.group(2).trim().split("[\\s,]+");
        if (values.length != 4) return 2.5;
        try {
            double width = Double.parseDouble(values[2]);
            double height = Double.parseDouble(values[3]);
            double ratio = width / height;
            return width > 0 && height > 0 && Double.isFinite(ratio) ? ratio : 2.5;
        } catch (NumberFormatException invalid) {
            return 2.5;
        }
    }

    /** Return a complete safe SVG root, or "" when the payload is not a bounded local vector. */
    static String sanitize(String value) {
        if (value == null) return "";
        String svg = value.trim();
        if (svg.isEmpty() || svg.length() > MAX_SVG_CHARS || !svg.startsWith("<svg") || !svg.endsWith("</svg>")) {
            return "";
        }
        // Comments are stripped before the content checks below.
        svg = XML_COMMENT.matcher(svg).replaceAll("").trim();
        // Shape is checked again because a comment could have held the only opening or closing
        // root tag.
        if (svg.isEmpty() || !svg.startsWith("<svg") || !svg.endsWith("</svg>")) return "";
        // These patterns run over the whole string, text content included, because the tag walk
        // below inspects only tag names and attributes.
        if (DANGEROUS.matcher(svg).find() || EXTERNAL_RESOURCE.matcher(svg).find()) return "";

        Matcher tag = TAG.matcher(svg);
        boolean sawRoot = false;
        while (tag.find()) {
            boolean closing = "/".equals(tag.group(1));
            String name = tag.group(2).toLowerCase(Locale.ROOT);
            // Names are compared lowercased, and a single disallowed tag rejects the whole
            // document.
            if (!ALLOWED_TAGS.contains(name)) return "";
            String attrs = tag.group(3);
            if (closing) {
                if (!attrs.trim().isEmpty()) return "";
            } else if (!validAttributes(attrs)) {
                return "";
            }
            if (name.equals("svg")) sawRoot = true;
        }
        // The input markup itself is returned rather than a rebuilt copy, so it is returned only
        // after every tag has passed.
        return sawRoot ? svg : "";
    }

    private static boolean validAttributes(String source) {
        if (source == null || source.isEmpty()) return true;
        String attrs = source;
        // A trailing slash from a self-closing tag is not an attribute and is dropped before
        // matching.
        if (attrs.endsWith("/")) attrs = attrs.substring(0, attrs.length() - 1);
        Matcher attr = ATTR.matcher(attrs);
        int cursor = 0;
        while (attr.find()) {
            // Reject malformed gaps between attributes rather than silently forwarding them.
            if (!attrs.substring(cursor, attr.start()).trim().isEmpty()) return false;
            cursor = attr.end();
            String name = attr.group(1).toLowerCase(Locale.ROOT);
            if (!ALLOWED_ATTRS.contains(name)) return false;
            String value = attr.group(2) != null ? attr.group(2)
                    : attr.group(3) != null ? attr.group(3) : attr.group(4);
            if (value == null) return false;
            if (name.equals("id")) {
                String id = value.trim();
                // An id must be 1–64 letters, digits, underscores or hyphens and may not start
                // with the jazve- prefix in any case.
                if (!SAFE_ID.matcher(id).matches() || id.toLowerCase(Locale.ROOT).startsWith("jazve-")) {
                    return false;
                }
            }
        }
        // Anything left after the last attribute, such as a bare attribute name, also rejects the
        // tag.
        return attrs.substring(cursor).trim().isEmpty();
    }
}
