/*
 * Derives CSS class names for an SVG lesson visual and can add a hand-drawn ink look to it.
 * classes counts the distinct non-white stroke and fill colors, so that a drawing with at most one
 * of them is tagged as monochrome. decorate first passes the SVG through PenSketch.render and then
 * inserts a noise-displacement filter definition into the result.
 */
package ir.jalderex.cornellnotes;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class HandwritingInk {
    /**
     * Group 1 captures the paint value in attribute form (stroke='#123') and in style form (fill:
     * red): a hex value of 3 to 8 digits or a run of letters.
     */
    private static final Pattern PAINT = Pattern.compile("(?i)(?:stroke|fill)\\s*(?:=\\s*['\"]|:\\s*)(#[0-9a-f]{3,8}|[a-z]+)");

    static String classes(String svg, boolean labelledQualitative) {
        Set<String> colors = new HashSet<>(); Matcher matcher = PAINT.matcher(svg);
        while (matcher.find()) { String color = matcher.group(1).toLowerCase(Locale.ROOT); if (!Arrays.asList("none","transparent","white","#fff","#ffffff","#ffffffff").contains(color)) colors.add(color); }
        // A drawing with zero or one color counts as monochrome, e.g. stroke='#000' with
        // fill='none' leaves only {#000}.
        return "lesson-visual" + (colors.size() <= 1 ? " pen-monochrome" : "") + (labelledQualitative ? " qualitative-visual" : "");
    }

    static String decorate(String svg, boolean enabled) {
        if (!enabled) return svg;
        svg = PenSketch.render(svg);
        // Defs go right after the first '>' in the rendered text; with no '>', the rendered SVG is
        // returned without them.
        int start = svg.indexOf('>'); if (start < 0) return svg;
        String defs = "<defs><filter id='joz-hand-ink' filterUnits='userSpaceOnUse' x='-20' y='-20' width='1200' height='800'><feTurbulence type='fractalNoise' baseFrequency='.025' numOctaves='1' seed='7' result='pen'/><feDisplacementMap in='SourceGraphic' in2='pen' scale='1.4' xChannelSelector='R' yChannelSelector='G'/></filter></defs>";
        return svg.substring(0, start + 1) + defs + svg.substring(start + 1);
    }
}
