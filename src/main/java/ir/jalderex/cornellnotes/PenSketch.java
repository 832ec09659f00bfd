/*
 * Rewrites SVG markup so that straight-edged shapes and simple paths look hand-drawn. render makes
 * two regex passes over the text. The first turns each self-closing line, rect, circle, ellipse,
 * polyline or polygon into a path built by shape. The second roughens each path whose d holds only
 * absolute M, L, C, Q and Z commands, using curve. One seeded Random is shared by both passes,
 * segment and jitter, so the order of elements and calls decides which random values each stroke
 * gets. Generated paths carry data-pen-stroke so the second pass skips them.
 */
package ir.jalderex.cornellnotes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Turns SVG shapes and simple paths into slightly wobbly, hand-drawn looking paths. */
final class PenSketch {
    /**
     * Matches only elements closed with "/>", so a shape written with a separate closing tag stays
     * as it is; group 1 is the element name and group 2 the raw attribute text.
     */
    private static final Pattern SHAPE = Pattern.compile("<(line|rect|circle|ellipse|polyline|polygon)\\b([^>]*?)/>");
    /**
     * Group 1 is the attribute text, and both "<path .../>" and "<path ...>" forms match.
     */
    private static final Pattern PATH = Pattern.compile("<path\\b([^>]*?)(/?)>");
    /**
     * The backreference makes a value end at the same quote that opened it, so a single-quoted
     * value may contain double quotes and the reverse.
     */
    private static final Pattern ATTR = Pattern.compile("([a-zA-Z][a-zA-Z0-9:_-]*)\\s*=\\s*(['\"])(.*?)\\2");
    /**
     * Accepts forms such as "5", "5.", ".5" and "-1.2e3"; find skips the commas and spaces between
     * points.
     */
    private static final Pattern NUMBER = Pattern.compile("[-+]?(?:\\d*\\.\\d+|\\d+\\.?\\d*)(?:[eE][-+]?\\d+)?");
    // Attributes consumed by the shape conversion and not copied onto the generated path
    private static final Set<String> GEOMETRY = new HashSet<>(Arrays.asList("x", "y", "x1", "y1", "x2", "y2", "width", "height", "cx", "cy", "r", "rx", "ry", "points"));

    /**
     * Returns the input with only the matched elements replaced; appendReplacement and appendTail
     * copy all other text through unchanged.
     */
    static String render(String svg) {
        // Seeded from the input so the same SVG always gets the same strokes
        Random random = new Random(svg.hashCode());
        Matcher matcher = SHAPE.matcher(svg);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            // Starts from the element's own text, so if shape returns null or throws, the element
            // is written back untouched.
            String replacement = matcher.group();
            try {
                Map<String, String> attrs = attributes(matcher.group(2));
                String path = shape(matcher.group(1), attrs, random);
                if (path != null) {
                    StringBuilder extra = new StringBuilder();
                    for (Map.Entry<String, String> entry : attrs.entrySet()) {
                        // Non-geometry attributes such as stroke or class keep their order and are
                        // re-quoted with double quotes, with embedded double quotes escaped as
                        // &quot; so they cannot end the value early.
                        if (!GEOMETRY.contains(entry.getKey())) extra.append(' ').append(entry.getKey()).append("=\"").append(entry.getValue().replace("\"", "&quot;")).append('"');
                    }
                    replacement = "<path" + extra + " data-pen-stroke='true' d='" + path + "'/>";
                }
            } catch (RuntimeException ignored) {
            }
            // quoteReplacement is required because SVG text may contain $ or a backslash, which
            // appendReplacement would otherwise read as a group reference or an escape.
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(out);

        // Runs over the first pass's output, so paths made from shapes are seen here but are
        // skipped by the marker check below.
        Matcher pathMatcher = PATH.matcher(out.toString());
        StringBuffer pathOut = new StringBuffer();
        while (pathMatcher.find()) {
            String replacement = pathMatcher.group();
            Map<String, String> attrs = attributes(pathMatcher.group(1));
            // The marker check also lets render run on its own output without roughening a path
            // twice.
            if (attrs.containsKey("d") && !attrs.containsKey("data-pen-stroke")) {
                String jagged = curve(attrs.get("d"), random);
                if (jagged != null) {
                    // Replaces only the first d attribute and puts the marker right after it; the
                    // \b keeps a name ending in d, such as id, from matching.
                    replacement = Pattern.compile("\\bd\\s*=\\s*(['\"])(.*?)\\1").matcher(replacement).replaceFirst(Matcher.quoteReplacement("d='" + jagged + "' data-pen-stroke='true'"));
                }
            }
            pathMatcher.appendReplacement(pathOut, Matcher.quoteReplacement(replacement));
        }
        pathMatcher.appendTail(pathOut);
        return pathOut.toString();
    }

    /**
     * A repeated attribute name keeps the last value; LinkedHashMap keeps first-insertion order
     * for the attributes copied onto the new path.
     */
    private static Map<String, String> attributes(String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        Matcher matcher = ATTR.matcher(raw);
        while (matcher.find()) values.put(matcher.group(1), matcher.group(3));
        return values;
    }

    private static double attributeNumber(Map<String, String> attrs, String name) {
        // A missing attribute counts as 0. A value with units such as "10px" makes parseDouble
        // throw, which render catches so that it leaves the element unchanged.
        return Double.parseDouble(attrs.getOrDefault(name, "0"));
    }

    private static String shape(String name, Map<String, String> attrs, Random random) {
        switch (name) {
            case "line": {
                double x1 = attributeNumber(attrs, "x1");
                double y1 = attributeNumber(attrs, "y1");
                return "M" + coordinate(x1) + " " + coordinate(y1) + segment(x1, y1, attributeNumber(attrs, "x2"), attributeNumber(attrs, "y2"), random);
            }
            case "rect": {
                // Rounded rectangles are left untouched
                if (attrs.containsKey("rx") || attrs.containsKey("ry")) return null;
                double x = attributeNumber(attrs, "x"), y = attributeNumber(attrs, "y");
                double width = attributeNumber(attrs, "width"), height = attributeNumber(attrs, "height");
                // A rect with zero or negative size yields null and is left as written.
                if (width <= 0 || height <= 0) return null;
                // Draws the four edges clockwise from the top-left corner, and each edge gets its
                // own jittered cubic from segment.
                return "M" + coordinate(x) + " " + coordinate(y) + segment(x, y, x + width, y, random)
                        + segment(x + width, y, x + width, y + height, random)
                        + segment(x + width, y + height, x, y + height, random)
                        + segment(x, y + height, x, y, random) + " Z";
            }
            case "circle":
            case "ellipse": {
                double cx = attributeNumber(attrs, "cx"), cy = attributeNumber(attrs, "cy");
                double rx = name.equals("circle") ? attributeNumber(attrs, "r") : attributeNumber(attrs, "rx");
                double ry = name.equals("circle") ? attributeNumber(attrs, "r") : attributeNumber(attrs, "ry");
                if (rx <= 0 || ry <= 0) return null;
                // Starts at angle 0, the rightmost point; for example, cx=50, cy=50 and r=10 give
                // M60.000 50.000.
                StringBuilder path = new StringBuilder("M" + coordinate(cx + rx) + " " + coordinate(cy));
                int segments = 12;
                for (int i = 1; i <= segments; i++) {
                    double angle = i * Math.PI * 2 / segments;
                    // Scales each vertex's radius by a random factor in [0.975, 1.025).
                    double radiusNoise = 1 + jitter(random, 0.025);
                    double x = cx + Math.cos(angle) * rx * radiusNoise;
                    double y = cy + Math.sin(angle) * ry * radiusNoise;
                    // Close exactly on the starting point
                    if (i == segments) {
                        x = cx + rx;
                        y = cy;
                    }
                    // Places the control point at the half-step angle and 3.5% outside the radius,
                    // so each quadratic bulges outward. With 12 segments the step is 30°, so for
                    // i=1 the control sits at 15° and the end at 30°. Control points get no
                    // jitter.
                    double control = (i - 0.5) * Math.PI * 2 / segments;
                    path.append(" Q").append(coordinate(cx + Math.cos(control) * rx * 1.035))
                            .append(' ').append(coordinate(cy + Math.sin(control) * ry * 1.035))
                            .append(' ').append(coordinate(x)).append(' ').append(coordinate(y));
                }
                return path.append(" Z").toString();
            }
            case "polyline":
            case "polygon": {
                Matcher matcher = NUMBER.matcher(attrs.getOrDefault("points", ""));
                List<Double> values = new ArrayList<>();
                while (matcher.find()) values.add(Double.parseDouble(matcher.group()));
                // At least two points are required, and the count must be even so every x has a y.
                if (values.size() < 4 || values.size() % 2 != 0) return null;
                double currentX = values.get(0), currentY = values.get(1);
                StringBuilder path = new StringBuilder("M" + coordinate(currentX) + " " + coordinate(currentY));
                for (int i = 2; i < values.size(); i += 2) {
                    double x = values.get(i), y = values.get(i + 1);
                    path.append(segment(currentX, currentY, x, y, random));
                    currentX = x; currentY = y;
                }
                // Only a polygon gets a closing edge back to its first point before Z.
                if (name.equals("polygon")) path.append(segment(currentX, currentY, values.get(0), values.get(1), random)).append(" Z");
                return path.toString();
            }
            default:
                return null;
        }
    }

    /** Roughens path data made only of absolute M, L, C, Q and Z commands; returns null for anything else. */
    private static String curve(String data, Random random) {
        // Any lowercase letter other than an exponent e, which covers relative commands, or an A,
        // H, V, S or T command makes the data unsupported.
        if (Pattern.compile("[a-df-z]|[AHVST]").matcher(data).find()) return null;
        // Keeps only command letters and numbers, so commas and whitespace are dropped.
        Matcher tokenizer = Pattern.compile("[MLCQZ]|[-+]?(?:\\d*\\.\\d+|\\d+\\.?\\d*)(?:[eE][-+]?\\d+)?").matcher(data);
        List<String> tokens = new ArrayList<>();
        while (tokenizer.find()) tokens.add(tokenizer.group());
        StringBuilder output = new StringBuilder();
        int index = 0; char command = 0; double currentX = 0, currentY = 0, startX = 0, startY = 0;
        try {
            while (index < tokens.size()) {
                // A number with no letter before it repeats the previous command, as SVG allows.
                if (tokens.get(index).matches("[MLCQZ]")) {
                    command = tokens.get(index++).charAt(0);
                    if (command == 'Z') { output.append(" Z"); currentX = startX; currentY = startY; continue; }
                }
                // values is 0 only when the data begins with a number before any command, and then
                // the path is left alone.
                int values = command == 'C' ? 6 : command == 'Q' ? 4 : command == 'M' || command == 'L' ? 2 : 0;
                if (values == 0) return null;
                double[] numbers = new double[values];
                // If the tokens run out mid-command, get throws and the catch below returns null.
                for (int i = 0; i < values; i++) numbers[i] = Double.parseDouble(tokens.get(index++));
                if (command == 'M') {
                    currentX = numbers[0];
                    currentY = numbers[1];
                    startX = currentX;
                    startY = currentY;
                    output.append(" M").append(coordinate(currentX)).append(' ').append(coordinate(currentY));
                    // Extra coordinate pairs after a move are implicit line-tos
                    command = 'L';
                } else if (command == 'L') {
                    output.append(segment(currentX, currentY, numbers[0], numbers[1], random));
                    currentX = numbers[0];
                    currentY = numbers[1];
                } else {
                    output.append(' ').append(command);
                    // Only control points are jittered; the end point stays exact
                    for (int i = 0; i < values; i++) output.append(' ').append(coordinate(numbers[i] + (i < values - 2 ? jitter(random, 1.6) : 0)));
                    // Tracking the end point lets a following L start its segment where this curve
                    // ended.
                    currentX = numbers[values - 2];
                    currentY = numbers[values - 1];
                }
            }
            return output.toString();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /** A cubic curve from one point to another whose control points are pushed sideways by a random amount. */
    private static String segment(double x1, double y1, double x2, double y2, Random random) {
        double dx = x2 - x1, dy = y2 - y1, length = Math.hypot(dx, dy);
        // Near-zero lengths become a plain line, which avoids dividing by the length below.
        if (length < 0.001) return " L" + coordinate(x2) + " " + coordinate(y2);
        // Caps the sideways push at 2.5% of the length, up to 2.6. A 40-unit edge bows by at most
        // 1.0, while a 200-unit edge is capped at 2.6.
        double offset = jitter(random, Math.min(2.6, length * 0.025));
        // (nx, ny) is the unit normal to the segment scaled by offset.
        double nx = -dy / length * offset, ny = dx / length * offset;
        // Pushes the first control point, at one third, by the full offset and the second, at two
        // thirds, by 0.45 of it the other way, giving a slight S-shaped bow. The end point stays
        // exact.
        return " C" + coordinate(x1 + dx * 0.33 + nx) + " " + coordinate(y1 + dy * 0.33 + ny)
                + " " + coordinate(x1 + dx * 0.67 - nx * 0.45) + " " + coordinate(y1 + dy * 0.67 - ny * 0.45)
                + " " + coordinate(x2) + " " + coordinate(y2);
    }

    /**
     * Returns a value uniform in [-amount, amount).
     */
    private static double jitter(Random random, double amount) { return (random.nextDouble() * 2 - 1) * amount; }
    /**
     * Locale.ROOT keeps '.' as the decimal separator whatever the default locale, and every
     * coordinate has three decimals.
     */
    private static String coordinate(double value) { return String.format(Locale.ROOT, "%.3f", value); }
}
