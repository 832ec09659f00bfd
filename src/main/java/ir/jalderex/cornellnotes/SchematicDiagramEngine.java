/*
 * Rebuilds a lesson's "diagrams" array as SVG entries drawn from three sources, in priority order:
 * bar charts made from declared table columns, diagrams drawn from "diagramSpecs", and diagrams
 * already present on the lesson. synthesizeFromSpecs drives the process and calls renderTableChart
 * for tables and renderSpec for specs. renderSpec sends each spec type to one of the private
 * render methods here or to the chemistry or universal engines. The private renderers share a
 * small toolkit: startSvg opens the canvas, appendText and appendWrappedText place escaped text,
 * cleanScientific and trimText prepare labels, and a fixed palette supplies colours. Every method
 * is static, and apart from these constants and the element set the class keeps no state, so calls
 * need no particular order.
 */
package ir.jalderex.cornellnotes;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Auto-generates safe SVG diagrams from the compact diagramSpec model emitted by lessons.
 */
final class SchematicDiagramEngine {
    /**
     * Palette shared by every renderer. Each accent colour has a matching light tint that is used
     * as a panel or callout fill behind text in the darker colour.
     */
    private static final String AMBER = "#D49B4B";
    private static final String AMBER_LIGHT = "#FDF6EA";
    private static final String TEAL = "#174E5E";
    private static final String TEAL_LIGHT = "#EBF3F5";
    private static final String CRIMSON = "#B83B28";
    private static final String CRIMSON_LIGHT = "#FBECE9";
    private static final String SAGE = "#2F6B54";
    private static final String SAGE_LIGHT = "#EEF6F2";
    private static final String BG_CARD = "#F7FAFC";
    private static final String BORDER = "#CBD9E2";
    private static final String INK = "#1D2433";
    private static final String MUTED = "#556170";
    /**
     * Element symbols accepted by renderMolecule. The lookup is case-sensitive, so "Cl" matches
     * but "CL" or "cl" does not, and an unknown symbol rejects the whole molecule.
     */
    private static final Set<String> ELEMENTS = new HashSet<>(Arrays.asList(
            ("H He Li Be B C N O F Ne Na Mg Al Si P S Cl Ar K Ca Sc Ti V Cr Mn Fe Co Ni Cu Zn Ga "
                    + "Ge As Se Br Kr Rb Sr Y Zr Nb Mo Tc Ru Rh Pd Ag Cd In Sn Sb Te I Xe Cs Ba La Ce "
                    + "Pr Nd Pm Sm Eu Gd Tb Dy Ho Er Tm Yb Lu Hf Ta W Re Os Ir Pt Au Hg Tl Pb Bi Po At "
                    + "Rn Fr Ra Ac Th Pa U Np Pu Am Cm Bk Cf Es Fm Md No Lr Rf Db Sg Bh Hs Mt Ds Rg Cn "
                    + "Nh Fl Mc Lv Ts Og").split(" ")));

    /**
     * Has no instances; every entry point is a static method.
     */
    private SchematicDiagramEngine() {
    }

    /**
     * Modifies the lesson in place. On success "diagrams" is replaced with a new array that holds
     * at most five entries, and at most two of those come from tables. A null lesson, and a lesson
     * with no diagrams, no specs and no "tables" key, are left completely untouched.
     */
    static void synthesizeFromSpecs(JSONObject lesson) throws JSONException {
        if (lesson == null) {
            return;
        }
        // Both arrays are optional; optJSONArray yields null when the key is missing or does not
        // hold an array.
        JSONArray diagrams = lesson.optJSONArray("diagrams");
        JSONArray specs = lesson.optJSONArray("diagramSpecs");
        // A "tables" array is checked only for presence, not for length. An empty or unusable
        // tables array therefore still leads to "diagrams" being overwritten, possibly with an
        // empty array.
        if ((diagrams == null || diagrams.length() == 0) && (specs == null || specs.length() == 0)
                && lesson.optJSONArray("tables") == null) {
            return;
        }
        // Entries are appended in their final display order: table charts first, then spec
        // renders, then carried-over diagrams.
        JSONArray output = new JSONArray();
        // Normalised caption keys already used. An empty key is stored but never blocks a later
        // entry, because both checks below skip empty keys.
        Set<String> captionKeys = new LinkedHashSet<>();
        // Holds both full SVG strings and image keys ("img:" or "uri:" prefixes), so identical
        // markup or the same image source is never output twice across all three sources.
        Set<String> svgKeys = new LinkedHashSet<>();

        // Table diagrams (numeric column declared by the model) are rendered first as bar
        // charts.
        JSONArray tables = lesson.optJSONArray("tables");
        // The cap of 2 applies to output, which at this point holds only table charts, so at most
        // two tables become charts.
        for (int t = 0; tables != null && t < tables.length() && output.length() < 2; t++) {
            JSONObject table = tables.optJSONObject(t);
            if (table == null) continue;
            // renderTableChart returns "" when a table does not qualify; that empty result, or one
            // emptied by the sanitizer, is skipped.
            String tableSvg = SvgSanitizer.sanitize(renderTableChart(table));
            // The SVG text serves as its own dedupe key. Two tables with identical headers and
            // rows produce identical markup, and only the first is kept.
            if (tableSvg.isEmpty() || !svgKeys.add(tableSvg)) continue;
            String caption = cleanScientific(table.optString("title"));
            // The result of add is ignored here, so two table charts may share a caption. The key
            // is still recorded so that later specs or diagrams with the same caption are dropped.
            captionKeys.add(normalizeCaptionKey(caption));
            // The chartFromTable flag lets a later run over the same lesson recognise this entry
            // and skip it at the diagrams stage, so the chart is regenerated from its table
            // instead of appearing twice.
            output.put(new JSONObject()
                    .put("caption", caption)
                    .put("svg", tableSvg)
                    .put("chartFromTable", true));
        }

        // Counts only spec-rendered entries. A non-zero value switches on the two suppression
        // rules for existing diagrams further down.
        int generatedCount = 0;
        // The total cap of 5 includes any table charts, so with two charts present at most three
        // specs can be added.
        for (int i = 0; specs != null && i < specs.length() && output.length() < 5; i++) {
            JSONObject spec = specs.optJSONObject(i);
            if (spec == null) {
                continue;
            }
            // A null check is kept alongside the empty check because this result can come from the
            // chemistry or universal engines as well as from the local renderers.
            String rendered = renderSpec(spec);
            if (rendered == null || rendered.isEmpty()) {
                continue;
            }
            // Sanitising happens before deduplication, so two specs that differ only in content
            // the sanitizer removes count as duplicates.
            rendered = SvgDiagramParts.sanitizeAndFixOverlaps(rendered);
            if (rendered.isEmpty()) {
                continue;
            }
            // The caption falls back to the spec's title when "caption" is missing, and to "" when
            // neither key is present.
            String caption = cleanScientific(spec.optString("caption", spec.optString("title", "")));
            String captionKey = normalizeCaptionKey(caption);
            // The SVG key is recorded before the caption check. A spec rejected for a duplicate
            // caption still reserves its markup, so an identical later SVG is also rejected.
            if (!svgKeys.add(rendered)) {
                continue;
            }
            // For example, "Figure 2: Band gap" and "شکل ۳ · band  gap" both normalise to "band
            // gap"; only the first spec with that key is kept.
            if (!captionKey.isEmpty() && !captionKeys.add(captionKey)) {
                continue;
            }
            JSONObject entry = new JSONObject().put("caption", caption).put("svg", rendered);
            // Curve plots draw fixed illustrative shapes, not data points, so their entries are
            // flagged as qualitative.
            String specType = spec.optString("type").trim().toLowerCase(Locale.ROOT);
            if (Arrays.asList("curve_plot", "curve", "spectrum").contains(specType)) {
                entry.put("qualitative", true);
            }
            output.put(entry);
            generatedCount++;
        }

        // Existing diagrams are processed last, so they fill only the slots left after tables and
        // specs, again up to five in total.
        if (diagrams != null) {
            for (int i = 0; i < diagrams.length() && output.length() < 5; i++) {
                JSONObject diagram = diagrams.optJSONObject(i);
                // Earlier table charts and anything marked as coming from Wikimedia, by provider
                // (case-insensitive) or by caption text, are dropped rather than carried over.
                if (diagram == null || diagram.optBoolean("chartFromTable")
                        || "wikimedia".equalsIgnoreCase(diagram.optString("provider"))
                        || diagram.optString("caption", "").contains("Wikimedia Commons")) {
                    continue;
                }
                // Raster images are detected by a non-blank "imagePath" or "imageDataUri". They
                // bypass the SVG pipeline, the caption dedupe and both generatedCount rules.
                String imagePath = diagram.optString("imagePath", "").trim();
                String imageDataUri = diagram.optString("imageDataUri", "").trim();
                if (!imagePath.isEmpty() || !imageDataUri.isEmpty()) {
                    String caption = cleanScientific(diagram.optString("caption", diagram.optString("title", "")));
                    // When both fields are set, the path wins. Data URIs are keyed by their String
                    // hash, which keeps the dedupe set small for large inline images.
                    String imageKey = !imagePath.isEmpty() ? "img:" + imagePath : "uri:" + imageDataUri.hashCode();
                    if (svgKeys.add(imageKey)) {
                        // The entry is copied by round-tripping through its JSON text, so setting
                        // the cleaned caption does not change the input diagram object.
                        output.put(new JSONObject(diagram.toString()).put("caption", caption));
                    }
                    continue;
                }
                // Once spec-rendered diagrams exist, auto-generated SVG diagrams are skipped.
                boolean autoGenerated = diagram.optBoolean("autoGenerated", false);
                if (generatedCount > 0 && autoGenerated) {
                    continue;
                }
                String caption = cleanScientific(diagram.optString("caption", diagram.optString("title", "")));
                // The caption is passed to the SVG upgrade as well as stored. An empty result
                // means the SVG was rejected.
                String svg = SvgDiagramParts.upgradeAndSanitizeSvg(diagram.optString("svg", ""), caption);
                if (svg.isEmpty() || !svgKeys.add(svg)) {
                    continue;
                }
                String captionKey = normalizeCaptionKey(caption);
                // As with specs, only a non-empty caption key can cause a duplicate rejection.
                if (!captionKey.isEmpty() && !captionKeys.add(captionKey)) {
                    continue;
                }
                // With spec-rendered diagrams present, model-supplied SVGs are only added while
                // fewer than two diagrams exist.
                if (generatedCount > 0 && output.length() >= 2) {
                    continue;
                }
                output.put(new JSONObject(diagram.toString()).put("caption", caption).put("svg", svg));
            }
        }
        // Replaces whatever "diagrams" held before, including entries that were filtered out
        // above.
        lesson.put("diagrams", output);
    }

    /**
     * Renders a table's declared category/value columns as an SVG bar chart, or returns an empty
     * string when the table does not qualify.
     */
    static String renderTableChart(JSONObject table) {
        // The "chart" object names the category and value columns. Without it the table is never
        // charted, even if it looks numeric.
        JSONObject chart = table.optJSONObject("chart");
        JSONArray headers = table.optJSONArray("headers");
        JSONArray rows = table.optJSONArray("rows");
        // Only tables with 2 to 8 rows qualify. One row gives no comparison, and more rows would
        // make the bars too narrow.
        if (chart == null || headers == null || rows == null || rows.length() < 2 || rows.length() > 8) {
            return "";
        }
        // Column numbers in "chart" are 1-based, so categoryColumn 1 means headers[0]. A missing
        // key defaults to 0, becomes -1 and rejects the table, so both columns must be declared
        // explicitly.
        int category = chart.optInt("categoryColumn", 0) - 1;
        int value = chart.optInt("valueColumn", 0) - 1;
        // The two columns must differ and must both exist in the headers. Row lengths are not
        // checked here; a short row yields "" from optString and fails the label or number check
        // below.
        if (category < 0 || value < 0 || category == value || Math.max(category, value) >= headers.length()) {
            return "";
        }
        // The value column's header becomes the chart's title line, so a blank header rejects the
        // chart.
        String valueTitle = cleanScientific(headers.optString(value));
        if (valueTitle.isEmpty()) {
            return "";
        }
        List<String> labels = new ArrayList<>();
        List<String> valueLabels = new ArrayList<>();
        // Sized to the row count. Every row must parse, because any bad row returns "" immediately
        // instead of skipping that row.
        double[] values = new double[rows.length()];
        // Both bounds start at 0.0, so the axis always includes zero. Values 3 and 7 give minimum
        // 0 and maximum 7, not 3 and 7.
        double minimum = 0.0;
        double maximum = 0.0;
        for (int r = 0; r < rows.length(); r++) {
            JSONArray row = rows.optJSONArray(r);
            if (row == null) return "";
            String label = cleanScientific(row.optString(category));
            // The raw cell text is also kept for display, so the bar label shows the value as
            // written, including Persian digits.
            String rawValue = row.optString(value).trim();
            // Repeated category labels reject the table because each bar needs a distinct label.
            // The 24-character limit keeps the value label inside its slot.
            if (label.isEmpty() || labels.contains(label) || rawValue.length() > 24) return "";
            // Normalize Persian/Arabic digits and separators before the strict number check.
            String parsedText = chartNumber(rawValue);
            // After digit mapping, only plain decimal or scientific notation with a 1 to 3 digit
            // exponent passes. "12.5", ".5", "-3e2" and "۱۲٫۵" are accepted; "1,200", "12%" and "5
            // kg" reject the whole table.
            if (!parsedText.matches("[+-]?(?:[0-9]+(?:\\.[0-9]+)?|\\.[0-9]+)(?:[eE][+-]?[0-9]{1,3})?")) {
                return "";
            }
            // The regex guarantees parseDouble cannot throw here.
            double parsed = Double.parseDouble(parsedText);
            // Catches overflow such as "1e999", which parses to infinity.
            if (!Double.isFinite(parsed)) return "";
            // Reject magnitudes that underflow to zero (e.g. 1e-400 -> 0.0); a literal zero
            // is still valid.
            if (parsed == 0.0 && new BigDecimal(parsedText).signum() != 0) return "";
            // Each value widens the range only outward from zero. For values 5, -2 and 3 the
            // bounds become -2 and 5.
            values[r] = parsed;
            minimum = Math.min(minimum, parsed);
            maximum = Math.max(maximum, parsed);
            labels.add(label);
            valueLabels.add(rawValue);
        }
        // Because both bounds include zero, the range is zero only when every value is zero, and
        // such a chart is rejected.
        double range = maximum - minimum;
        // isFinite also rejects an overflowing difference, such as 1e308 minus -1e308.
        if (!Double.isFinite(range) || range <= 0.0) return "";
        int left = 30;
        int width = 600;
        int top = 45;
        int height = 118;
        // The 600-pixel plot width is split evenly into slots, for example 150 pixels for 4 rows
        // or 75 for 8.
        int slot = width / values.length;
        // Bars fill the slot minus 14 pixels of spacing, capped at 72: 4 rows give 72 and 8 rows
        // give 61.
        int barWidth = Math.min(72, slot - 14);
        // Baseline y for value zero. For values -2 and 6 (range 8) it is 45 + round(6/8 × 118) =
        // 45 + round(88.5) = 134.
        int zero = top + (int) Math.round(maximum / range * height);
        StringBuilder out = startSvg(660, 220);
        appendWrappedText(out, 330, 17, valueTitle, 49, 14, INK, true);
        out.append("<line x1='").append(left).append("' y1='").append(zero)
                .append("' x2='").append(left + width).append("' y2='").append(zero)
                .append("' stroke='").append(BORDER).append("'/>");
        for (int i = 0; i < values.length; i++) {
            int center = left + slot * i + slot / 2;
            // Same value as zero above, recomputed per bar.
            int zeroY = top + (int) Math.round((maximum - 0.0) / range * height);
            int pointY = top + (int) Math.round((maximum - values[i]) / range * height);
            // Bars always run between the value and the zero line. Continuing the example, 6 maps
            // to y 45 and a 89-pixel bar; -2 maps to y 163, so its bar starts at 134 and is 29
            // pixels tall.
            int barHeight = Math.abs(pointY - zeroY);
            out.append("<rect x='").append(center - barWidth / 2)
                    .append("' y='").append(Math.min(pointY, zeroY))
                    .append("' width='").append(barWidth)
                    .append("' height='").append(barHeight)
                    .append("' fill='").append(values[i] < 0 ? CRIMSON : TEAL).append("'/>");
            // Positive values are labelled just above the bar top, and negative ones just below
            // the bar's lower end, so the text never sits inside the bar.
            int valueY = values[i] < 0 ? pointY + 13 : pointY - 6;
            // Shows the cell text as written rather than the parsed double, so "۱۲٫۵" stays in
            // Persian digits and "1e3" is not reformatted.
            appendText(out, center, valueY, valueLabels.get(i), 12, INK, true);
            // The category label sits below the plot at y 194. Its wrap width follows the slot:
            // 150-pixel slots allow 21 characters and 75-pixel slots allow 10.
            appendWrappedText(out, center, top + height + 31, labels.get(i),
                    Math.min(24, slot / 7), 11, MUTED, false);
        }
        return out.append("</svg>").toString();
    }

    /**
     * Maps Persian and Arabic-Indic digits to ASCII digits, the Arabic decimal separator to '.',
     * and the Unicode minus sign to '-'. Every other character passes through unchanged for the
     * regex to judge.
     */
    private static String chartNumber(String value) {
        StringBuilder output = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch >= '۰' && ch <= '۹') ch = (char) ('0' + (ch - '۰'));
            else if (ch >= '٠' && ch <= '٩') ch = (char) ('0' + (ch - '٠'));
            else if (ch == '٫') ch = '.';
            else if (ch == '−') ch = '-';
            output.append(ch);
        }
        return output.toString();
    }

    /**
     * Builds the caption dedupe key. A null caption gives "", and an empty key never causes a
     * rejection.
     */
    private static String normalizeCaptionKey(String caption) {
        if (caption == null) return "";
        // Removes a leading figure or chart prefix with its number (ASCII or Persian digits) and
        // an optional separator, then collapses spaces and lowercases. "Fig.12 – Energy  Gap"
        // becomes "energy gap".
        return caption.replaceAll("^(?:شکل|نمودار|Figure|Fig\\.?)\\s*[۰-۹0-9]+\\s*[·.:\\-–]?\\s*", "")
                .replaceAll("\\s+", " ").trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Dispatches on the spec's "type", trimmed and lowercased. A missing or unknown type falls to
     * the universal engine rather than to an empty result, and only a null spec returns ""
     * directly.
     */
    static String renderSpec(JSONObject spec) {
        if (spec == null) {
            return "";
        }
        // Several aliases map to each renderer. "spectrum" is drawn here as a curve plot, while
        // "chem_spectrum" and the specific spectrum types go to the chemistry engine, and "cycle"
        // goes to the chemistry engine, not to renderCycleLoop.
        switch (spec.optString("type", "").trim().toLowerCase(Locale.ROOT)) {
            case "pipeline":
            case "steps":
            case "process":
                return renderPipeline(spec);
            case "compare_panels":
            case "comparison":
            case "before_after":
            case "emulsions":
                return renderComparePanels(spec);
            case "scale_bar":
            case "scale":
                return renderScaleBar(spec);
            case "curve_plot":
            case "spectrum":
            case "curve":
                return renderCurvePlot(spec);
            case "energy_band":
            case "bands":
            case "photocatalysis":
                return renderEnergyBand(spec);
            case "layer_stack":
            case "layers":
                return renderLayerStack(spec);
            case "cycle_loop":
            case "circular_cycle":
            case "loop":
                return renderCycleLoop(spec);
            case "hierarchy_tree":
            case "taxonomy":
            case "classification_tree":
                return renderHierarchyTree(spec);
            case "timeline":
                return renderTimeline(spec);
            // Chemistry-specific types are rendered by ChemDiagramEngine.
            case "molecule":
            case "reaction_scheme":
            case "reaction":
            case "mechanism":
            case "synthesis_scheme":
            case "orbital_diagram":
            case "mo_diagram":
            case "orbitals":
            case "tlc_plate":
            case "tlc":
            case "chem_spectrum":
            case "ir_spectrum":
            case "nmr_spectrum":
            case "uv_spectrum":
            case "xrd_spectrum":
            case "reaction_coordinate":
            case "energy_profile":
            case "crystal_field":
            case "cft":
            case "d_splitting":
            case "titration_curve":
            case "titration":
            case "galvanic_cell":
            case "electrochemical_cell":
            case "electrochem_cell":
            case "catalytic_cycle":
            case "cycle":
            case "energy_ladder":
            case "rotational_levels":
            case "rigid_rotor":
            case "nano_evolution":
            case "hollow_evolution":
            case "kirkendall":
            case "ostwald":
            case "mechanism_grid":
            case "four_mechanisms":
                return ChemDiagramEngine.render(spec);
            default:
                // Any other type goes to the universal diagram engine.
                return UniversalDiagramEngine.render(spec);
        }
    }

    /**
     * Draws a flat structural formula from atoms placed on a 0 to 100 grid and bonds given as atom
     * indices. Any invalid atom, bond, crowding or isolated atom rejects the whole drawing with
     * "", never a partial one.
     */
    private static String renderMolecule(JSONObject spec) {
        JSONArray atoms = spec.optJSONArray("atoms");
        JSONArray bonds = spec.optJSONArray("bonds");
        // Accepts 2 to 24 atoms and 1 to 30 bonds.
        if (atoms == null || bonds == null || atoms.length() < 2 || atoms.length() > 24
                || bonds.length() == 0 || bonds.length() > 30) {
            return "";
        }
        final int width = 560;
        final int height = 205;
        double[] x = new double[atoms.length()];
        double[] y = new double[atoms.length()];
        String[] labels = new String[atoms.length()];
        for (int i = 0; i < atoms.length(); i++) {
            JSONObject atom = atoms.optJSONObject(i);
            if (atom == null) {
                return "";
            }
            String element = atom.optString("element");
            // Charge must be empty or a sign with an optional single digit from 1 to 8, such as
            // "+", "2-" or "8+". "10+" or "+2" reject the molecule.
            String charge = atom.optString("charge", "");
            double ax = atom.optDouble("x");
            double ay = atom.optDouble("y");
            // Negated comparisons also reject missing (NaN) coordinates.
            if (!ELEMENTS.contains(element) || !charge.matches("(?:[1-8]?[+-])?") || !(ax >= 0)
                    || !(ax <= 100) || !(ay >= 0) || !(ay <= 100)) {
                return "";
            }
            // The 0 to 100 grid maps to x 25 to 535 and y 20 to 185 on the 560 × 205 canvas.
            // Vertical space is tighter, so ay = 50 lands at y 102.5.
            x[i] = 25 + ax * 5.1;
            y[i] = 20 + ay * 1.65;
            // Each new atom is compared with all earlier ones (quadratic, but at most 276 pairs).
            // Centres closer than 24 pixels would overlap their 11-pixel label circles, so the
            // molecule is rejected.
            for (int previous = 0; previous < i; previous++) {
                if (Math.hypot(x[i] - x[previous], y[i] - y[previous]) < 24) {
                    return "";
                }
            }
            labels[i] = element + charge;
        }
        StringBuilder out = startSvg(width, height);
        Set<Integer> linked = new HashSet<>();
        boolean[] seen = new boolean[atoms.length()];
        for (int i = 0; i < bonds.length(); i++) {
            JSONObject bond = bonds.optJSONObject(i);
            if (bond == null) {
                return "";
            }
            int from = bond.optInt("from", -1);
            int to = bond.optInt("to", -1);
            int order = bond.optInt("order", -1);
            // Encodes the unordered pair, so 2–5 and 5–2 share one key. It is consumed only by
            // linked.add, which runs last in the condition below, after the index checks have
            // passed.
            int key = Math.min(from, to) * atoms.length() + Math.max(from, to);
            // Rejects out-of-range or self bonds, orders outside 1 to 3, and a second bond between
            // the same two atoms.
            if (from < 0 || from >= atoms.length() || to < 0 || to >= atoms.length() || from == to
                    || order < 1 || order > 3 || !linked.add(key)) {
                return "";
            }
            // Marks both ends so that atoms left without any bond can be rejected after all bonds
            // are drawn.
            seen[from] = true;
            seen[to] = true;
            double dx = x[to] - x[from];
            double dy = y[to] - y[from];
            double distance = Math.hypot(dx, dy);
            for (int line = 0; line < order; line++) {
                // Parallel strokes are spaced 4 pixels apart around the bond axis: order 2 uses
                // offsets -2 and +2, and order 3 uses -4, 0 and +4.
                double offset = (line - (order - 1) / 2.0) * 4.0;
                // (-dy, dx) / distance is the unit perpendicular to the bond. distance cannot be
                // zero because atoms are at least 24 pixels apart.
                int ox = (int) Math.round(-dy / distance * offset);
                int oy = (int) Math.round(dx / distance * offset);
                out.append("<line x1='").append(Math.round(x[from]) + ox)
                        .append("' y1='").append(Math.round(y[from]) + oy)
                        .append("' x2='").append(Math.round(x[to]) + ox)
                        .append("' y2='").append(Math.round(y[to]) + oy)
                        .append("' stroke='").append(TEAL).append("' stroke-width='2'/>");
            }
        }
        // Atoms are drawn after all bonds, so the white circles cover the bond ends and the
        // element labels stay readable.
        for (int i = 0; i < atoms.length(); i++) {
            if (!seen[i]) {
                return "";
            }
            int px = (int) Math.round(x[i]);
            int py = (int) Math.round(y[i]);
            // The white disc has no stroke and serves only as a mask under the label.
            out.append("<circle cx='").append(px).append("' cy='").append(py)
                    .append("' r='11' fill='#FFFFFF'/>");
            appendText(out, px, py + 5, labels[i], 13, INK, true);
        }
        return out.append("</svg>").toString();
    }

    /**
     * Draws up to five steps as boxes in a single row. Steps read right to left, with arrows
     * pointing left from each step to the next.
     */
    private static String renderPipeline(JSONObject spec) {
        JSONArray nodes = spec.optJSONArray("nodes");
        if (nodes == null) {
            nodes = spec.optJSONArray("steps");
        }
        if (nodes == null) {
            nodes = spec.optJSONArray("items");
        }
        // The node list is taken from "nodes", then "steps", then "items", whichever is present
        // first. At least two entries are required.
        if (nodes == null || nodes.length() < 2) {
            return "";
        }
        final int width = 680;
        final int gap = 22;
        final int sidePad = 16;
        final int nodeHeight = 122;
        final int top = 16;
        final int titleHeight = 30;
        final int bottomPad = 18;
        // Extra nodes beyond five are ignored. badgeLabels has exactly five entries and is indexed
        // without wrapping, so this cap must not exceed it.
        int count = Math.min(5, nodes.length());
        String title = cleanScientific(spec.optString("title", "").trim());
        int contentTop = title.isEmpty() ? top : top + titleHeight;
        // The canvas is 156 pixels tall without a title and 186 with one.
        int height = contentTop + nodeHeight + bottomPad;
        // Nodes share the width left after padding and gaps: 2 nodes give 313 pixels each, 3 give
        // 201 and 5 give 112.
        int nodeWidth = (width - 2 * sidePad - (count - 1) * gap) / count;
        String[] fills = {"#F4F9FA", "#FDF8EE", "#EFF7F3", "#F6F3FA", "#FDF2F0"};
        String[] accents = {TEAL, AMBER, SAGE, "#5A4E8C", CRIMSON};
        // Badge numerals in Persian digits, one per node position.
        String[] badgeLabels = {"۱", "۲", "۳", "۴", "۵"};
        StringBuilder out = startSvg(width, height);
        out.append("<rect x='2' y='2' width='").append(width - 4)
                .append("' height='").append(height - 4)
                .append("' rx='12' fill='#FCFDFE' stroke='").append(BORDER).append("' stroke-width='1.3'/>");
        // The title band is a rounded teal rectangle. A second, square-cornered rectangle drawn
        // over its lower part hides the bottom rounding, so the band appears to sit flush on the
        // frame.
        if (!title.isEmpty()) {
            out.append("<rect x='2' y='2' width='").append(width - 4)
                    .append("' height='32' rx='12' fill='").append(TEAL).append("'/>");
            out.append("<rect x='2' y='").append(titleHeight - 10).append("' width='").append(width - 4)
                    .append("' height='14' fill='").append(TEAL).append("'/>");
            appendText(out, width / 2, titleHeight - 8, trimText(title, 58), 11, "#FFFFFF", true);
        }
        // With three nodes (width 201) the boxes start at x 463, 240 and 17, so the first node is
        // flush right and the last is flush left.
        for (int i = 0; i < count; i++) {
            // A node may be an object with title/label and detail/sub keys, or a plain string,
            // which gets a title only.
            JSONObject node = nodes.optJSONObject(i);
            String nodeTitle = cleanScientific(node != null
                    ? node.optString("title", node.optString("label", ""))
                    : nodes.optString(i, ""));
            String subtitle = node != null
                    ? cleanScientific(node.optString("detail", node.optString("sub", "")))
                    : "";
            // RTL order: first node flush-right, each subsequent node shifts left by
            // (nodeWidth + gap).
            int x = width - sidePad - nodeWidth - i * (nodeWidth + gap);
            String fill = fills[i % fills.length];
            String accent = accents[i % accents.length];
            out.append("<rect x='").append(x).append("' y='").append(contentTop)
                    .append("' width='").append(nodeWidth)
                    .append("' height='").append(nodeHeight)
                    .append("' rx='10' fill='").append(fill)
                    .append("' stroke='").append(accent).append("' stroke-opacity='0.48' stroke-width='1.3'/>");
            out.append("<rect x='").append(x + 8).append("' y='").append(contentTop + 5)
                    .append("' width='").append(nodeWidth - 16)
                    .append("' height='4' rx='2' fill='").append(accent).append("'/>");
            // The numbered badge sits in the node's top-right corner, which is the leading corner
            // for right-to-left reading.
            int badgeCenterX = x + nodeWidth - 15;
            out.append("<circle cx='").append(badgeCenterX).append("' cy='").append(contentTop + 22)
                    .append("' r='9.5' fill='").append(accent).append("'/>");
            appendText(out, badgeCenterX, contentTop + 26, badgeLabels[i], 9.2, "#FFFFFF", true);
            int centerX = x + nodeWidth / 2;
            // The title wraps one character earlier when a subtitle follows, leaving room for the
            // second block of text.
            int labelWidth = subtitle.isEmpty() ? 16 : 15;
            appendWrappedText(out, centerX, contentTop + 54, nodeTitle, labelWidth, 10.6, INK, true);
            if (!subtitle.isEmpty()) {
                appendWrappedText(out, centerX, contentTop + 86, subtitle, 18, 9, MUTED, false);
            }
            // Arrow from this node's left edge towards the next node on its left
            if (i < count - 1) {
                // The arrow spans the gap with 3 pixels of clearance at each end. The line stops
                // at ax2 + 5, under the arrowhead.
                int ax1 = x - 3;
                int ax2 = x - gap + 3;
                int ay = contentTop + nodeHeight / 2;
                out.append("<line x1='").append(ax1).append("' y1='").append(ay)
                        .append("' x2='").append(ax2 + 5).append("' y2='").append(ay)
                        .append("' stroke='").append(TEAL).append("' stroke-width='2.0' stroke-linecap='round'/>");
                // The triangle's tip is at ax2 and its base is 7 pixels to the right, so it points
                // left toward the next node.
                out.append("<polygon points='")
                        .append(ax2).append(',').append(ay).append(' ')
                        .append(ax2 + 7).append(',').append(ay - 4.5).append(' ')
                        .append(ax2 + 7).append(',').append(ay + 4.5)
                        .append("' fill='").append(TEAL).append("'/>");
            }
        }
        return out.append("</svg>").toString();
    }

    /**
     * Draws two or three side-by-side panels, each with a title, a boxed central badge and a
     * caption. Optional left-pointing crimson arrows join consecutive panels.
     */
    private static String renderComparePanels(JSONObject spec) {
        JSONArray panels = spec.optJSONArray("panels");
        if (panels == null) {
            panels = spec.optJSONArray("nodes");
        }
        // Panels come from "panels", or "nodes" if "panels" is missing. At least two are needed
        // and at most three are drawn.
        if (panels == null || panels.length() < 2) {
            return "";
        }
        final int width = 660;
        final int height = 152;
        int count = Math.min(3, panels.length());
        boolean showArrow = spec.optBoolean("showArrow", false);
        String arrowLabel = cleanScientific(spec.optString("arrowLabel", ""));
        // Arrows need room, so the gap widens from 16 to 48 pixels when they are shown.
        final int gap = showArrow ? 48 : 16;
        // Panel width with no arrows: 306 pixels for two panels and 198 for three. With arrows and
        // three panels it drops to 177.
        int panelWidth = (width - 2 * 16 - (count - 1) * gap) / count;
        String[] fills = {"#FDF6EA", "#EEF6F2", "#EBF3F5"};
        String[] strokes = {AMBER, SAGE, TEAL};
        // Despite the name, these are the title text colours for each panel position.
        String[] badgeLabels = {"#8C5A12", "#2F6B54", "#174E5E"};
        StringBuilder out = startSvg(width, height);
        for (int i = 0; i < count; i++) {
            JSONObject panel = panels.optJSONObject(i);
            // A null (non-object) panel is skipped, but its slot stays empty because x is computed
            // from i, not from the number of panels actually drawn.
            if (panel == null) {
                continue;
            }
            String title = cleanScientific(panel.optString("title", ""));
            String badge = cleanScientific(panel.optString("badge", panel.optString("center", "")));
            String caption = cleanScientific(panel.optString("note", panel.optString("detail", "")));
            JSONArray items = panel.optJSONArray("items");
            if (items != null && items.length() > 0) {
                // A panel declared with "items" instead of badge/note: items[0] is promoted to
                // the central badge and items[1..2] become the caption.
                if (badge.isEmpty()) badge = cleanScientific(items.optString(0, ""));
                if (caption.isEmpty() && items.length() > 1) {
                    StringBuilder joined = new StringBuilder();
                    // Joins items[1] and items[2] with a middle dot; any further items are
                    // ignored.
                    for (int ii = 1; ii < Math.min(3, items.length()); ii++) {
                        if (joined.length() > 0) joined.append(" · ");
                        joined.append(cleanScientific(items.optString(ii, "")));
                    }
                    caption = joined.toString();
                }
            }
            // RTL panel order: first panel flush-right; each next panel shifts left by
            // (panelWidth + gap).
            int x = width - 16 - panelWidth - i * (panelWidth + gap);
            // In a two-panel comparison the first (right-hand) panel uses neutral colours, so the
            // second panel reads as the highlighted state.
            String fill = count == 2 && i == 0 ? BG_CARD : fills[i % fills.length];
            String stroke = count == 2 && i == 0 ? BORDER : strokes[i % strokes.length];
            String badgeColor = count == 2 && i == 0 ? TEAL : badgeLabels[i % badgeLabels.length];
            out.append("<rect x='").append(x).append("' y='").append(14)
                    .append("' width='").append(panelWidth)
                    .append("' height='").append(122)
                    .append("' rx='9' fill='").append(fill)
                    .append("' stroke='").append(stroke).append("' stroke-width='1.3'/>");
            int centerX = x + panelWidth / 2;
            appendText(out, centerX, 37, trimText(title, 28), 10.8, badgeColor, true);
            if (!badge.isEmpty()) {
                // The badge box spans the panel minus 36 pixels of margin, capped at 150.
                int bw = Math.min(panelWidth - 36, 150);
                int bx = centerX - bw / 2;
                out.append("<rect x='").append(bx).append("' y='").append(48)
                        .append("' width='").append(bw).append("' height='44' rx='6' fill='#FFFFFF' stroke='")
                        .append(stroke).append("' stroke-width='1'/>");
                appendWrappedText(out, centerX, 68, badge, 20, 10.2, INK, true);
            }
            if (!caption.isEmpty()) {
                appendWrappedText(out, centerX, 111, caption, 30, 9.2, MUTED, false);
            }
            // Arrow from this panel's left edge to the next panel's right edge, pointing left.
            if (showArrow && i + 1 < count) {
                // The arrow sits inside the gap between this panel and the next at the panels'
                // vertical middle (y 75).
                int nextX = x - gap;  // next panel's right edge = this panel's left - gap
                int centerY = 75;
                int tailX = x - 5;
                // The tip stops 7 pixels short of the next panel, and the 7-pixel head extends
                // back toward the tail. With the 48-pixel gap the shaft runs about 29 pixels.
                int headTipX = nextX + 7;
                out.append("<line x1='").append(tailX).append("' y1='").append(centerY)
                        .append("' x2='").append(headTipX).append("' y2='").append(centerY)
                        .append("' stroke='").append(CRIMSON).append("' stroke-width='2'/>");
                out.append("<polygon points='")
                        .append(headTipX).append(',').append(centerY).append(' ')
                        .append(headTipX + 7).append(',').append(centerY - 4).append(' ')
                        .append(headTipX + 7).append(',').append(centerY + 4)
                        .append("' fill='").append(CRIMSON).append("'/>");
                if (!arrowLabel.isEmpty()) {
                    int arrowMidX = (tailX + headTipX) / 2;
                    appendText(out, arrowMidX, centerY - 9, trimText(arrowLabel, 14), 8.8,
                            CRIMSON, true);
                }
            }
        }
        return out.append("</svg>").toString();
    }

    /**
     * Draws a horizontal gradient track with up to seven evenly spaced ticks. Each tick can carry
     * a value, a label above and a description below, and an optional crimson callout can mark a
     * span of ticks.
     */
    private static String renderScaleBar(JSONObject spec) {
        JSONArray ticks = spec.optJSONArray("ticks");
        if (ticks == null) {
            ticks = spec.optJSONArray("ranges");
        }
        if (ticks == null) {
            ticks = spec.optJSONArray("items");
        }
        if (ticks == null || ticks.length() < 2) {
            return "";
        }
        final int width = 660;
        final int height = 148;
        // The tick list comes from "ticks", "ranges" or "items". At least two are needed, and only
        // the first seven are drawn.
        int count = Math.min(7, ticks.length());
        String highlightLabel = cleanScientific(spec.optString("highlightLabel", ""));
        int maxHighlightIndex = count - 1;
        // The start index is clamped to 0 through count - 1 and defaults to 1.
        int highlightStart = Math.max(0, Math.min(maxHighlightIndex, spec.optInt("highlightStart", 1)));
        // The end index defaults to 3, is clamped to the last tick, and never falls below the
        // start. With four ticks, start 5 and end 0 become 3 and 3.
        int highlightEnd = Math.max(highlightStart, Math.min(maxHighlightIndex, spec.optInt("highlightEnd", Math.min(maxHighlightIndex, 3))));
        final int trackY = 68;
        final int labelY = 59;
        final int valueY = 30;
        final int rangeY = 95;
        final int calloutY = 120;
        // Two-tick scales use a wider track inset than longer scales.
        int trackInset = count == 2 ? 145 : 48;
        // Track span is 370 pixels for two ticks and 564 for longer scales.
        int trackSpan = width - 2 * trackInset;
        // Ticks are spaced across the full span from left to right. Five ticks give a step of 141,
        // placing them at x 48, 189, 330, 471 and 612.
        int tickStep = trackSpan / Math.max(1, maxHighlightIndex);
        StringBuilder out = startSvg(width, height);
        // The gradient runs sage to teal to amber from left to right along the track.
        out.append("<defs><linearGradient id='scaleGrad' x1='0%' y1='0%' x2='100%' y2='0%'>")
                .append("<stop offset='0%' stop-color='").append(SAGE).append("'/>")
                .append("<stop offset='50%' stop-color='").append(TEAL).append("'/>")
                .append("<stop offset='100%' stop-color='").append(AMBER).append("'/>")
                .append("</linearGradient></defs>");
        out.append("<rect x='").append(trackInset).append("' y='").append(trackY)
                .append("' width='").append(trackSpan)
                .append("' height='8' rx='4' fill='url(#scaleGrad)'/>");
        for (int i = 0; i < count; i++) {
            JSONObject tick = ticks.optJSONObject(i);
            String value = cleanScientific(tick != null
                    ? tick.optString("value", tick.optString("range", ""))
                    : ticks.optString(i, ""));
            String rangeLabel = tick != null
                    ? cleanScientific(tick.optString("top", tick.optString("label", "")))
                    : "";
            String description = tick != null
                    ? cleanScientific(tick.optString("bottom", tick.optString("sub", tick.optString("detail", ""))))
                    : "";
            // Each tick marker is centred on the 8-pixel track at y 72.
            int x = trackInset + i * tickStep;
            out.append("<circle cx='").append(x).append("' cy='").append(trackY + 4)
                    .append("' r='5' fill='#FFFFFF' stroke='").append(TEAL).append("' stroke-width='2'/>");
            appendText(out, x, labelY, trimText(value, 22), 9.6, INK, true);
            if (!rangeLabel.isEmpty()) {
                appendWrappedText(out, x, valueY, rangeLabel, 14, 8.6, MUTED, false);
            }
            if (!description.isEmpty()) {
                appendWrappedText(out, x, rangeY, description, 15, 8.6, MUTED, false);
            }
        }
        if (!highlightLabel.isEmpty()) {
            // Callout ends follow the same tick positions as the markers.
            int hx1 = trackInset + highlightStart * tickStep;
            int hx2 = trackInset + highlightEnd * tickStep;
            // A callout is at least 80 pixels wide, so one that covers a single tick (start equals
            // end) still shows its label centred on that tick.
            int calloutWidth = Math.max(80, hx2 - hx1);
            int calloutCenterX = (hx1 + hx2) / 2;
            out.append("<rect x='").append(calloutCenterX - calloutWidth / 2).append("' y='").append(calloutY)
                    .append("' width='").append(calloutWidth)
                    .append("' height='20' rx='10' fill='").append(CRIMSON_LIGHT)
                    .append("' stroke='").append(CRIMSON).append("' stroke-width='1.1'/>");
            appendText(out, calloutCenterX, calloutY + 14, trimText(highlightLabel, 26), 9.2, CRIMSON, true);
        }
        return out.append("</svg>").toString();
    }

    /**
     * Draws a fixed illustrative curve inside an axis frame, chosen by "curveShape". The spec
     * supplies only labels and up to three annotation boxes, never data points.
     */
    private static String renderCurvePlot(JSONObject spec) {
        String xLabel = cleanScientific(spec.optString("xLabel", ""));
        String yLabel = cleanScientific(spec.optString("yLabel", ""));
        String curveShape = spec.optString("curveShape").trim().toLowerCase(Locale.ROOT);
        // Any unlisted shape returns "", and the caller then skips the spec.
        if (!curveShape.matches("peak|bell|ftir|spectrum|decay|falling|inverse|rising|growth|linear|sigmoid|s_curve|parabola|well|potential_well|harmonic|wave|standing_wave|box_wave")) {
            return "";
        }
        JSONArray annotations = spec.optJSONArray("annotations");
        // A single "peakLabel" stands in when no annotations are given, and becomes the only
        // annotation box.
        if (annotations == null || annotations.length() == 0) {
            String peakLabel = spec.optString("peakLabel", "").trim();
            if (!peakLabel.isEmpty()) {
                annotations = new JSONArray().put(spec.optString("peakLabel", ""));
            }
        }
        final int width = 640;
        final int height = 178;
        final int startX = 62;
        final int startY = 22;
        final int innerWidth = 544;
        final int innerHeight = 118;
        final String stroke = TEAL;
        StringBuilder out = startSvg(width, height);
        // The plot area is a 544 × 118 card starting at (62, 22). Every shape below is positioned
        // by fixed offsets from this corner.
        out.append("<rect x='").append(startX).append("' y='").append(startY)
                .append("' width='").append(innerWidth)
                .append("' height='").append(innerHeight)
                .append("' rx='6' fill='").append(BG_CARD).append("' stroke='").append(BORDER).append("'/>");
        // The x-axis runs along the card's bottom edge, and the y-axis (next) along its left edge.
        out.append("<line x1='").append(startX).append("' y1='").append(startY + innerHeight)
                .append("' x2='").append(startX + innerWidth)
                .append("' y2='").append(startY + innerHeight)
                .append("' stroke='").append(INK).append("' stroke-width='1.5'/>");
        out.append("<line x1='").append(startX).append("' y1='").append(startY)
                .append("' x2='").append(startX).append("' y2='")
                .append(startY + innerHeight).append("' stroke='").append(INK).append("' stroke-width='1.5'/>");
        if ("ftir".equals(curveShape) || "spectrum".equals(curveShape)) {
            return "";
        } else if ("linear".equals(curveShape)) {
            // A straight line rising from lower left to upper right.
            out.append("<line x1='").append(startX + 22).append("' y1='").append(startY + 102)
                    .append("' x2='").append(startX + innerWidth - 24).append("' y2='").append(startY + 18)
                    .append("' stroke='").append(SAGE).append("' stroke-width='2.6'/>");
        } else if ("decay".equals(curveShape) || "falling".equals(curveShape) || "inverse".equals(curveShape)) {
            // A quadratic curve that starts high at the left and flattens toward the right. A
            // crimson dot marks the starting value.
            out.append("<path d='M ").append(startX + 22).append(' ').append(startY + 18)
                    .append(" Q ").append(startX + 170).append(' ').append(startY + 96)
                    .append(' ').append(startX + innerWidth - 22).append(' ').append(startY + 104)
                    .append("' fill='none' stroke='").append(stroke).append("' stroke-width='2.6'/>");
            out.append("<circle cx='").append(startX + 22).append("' cy='").append(startY + 18)
                    .append("' r='4.5' fill='").append(CRIMSON).append("'/>");
        } else if ("rising".equals(curveShape) || "growth".equals(curveShape)) {
            out.append("<path d='M ").append(startX + 22).append(' ').append(startY + 102)
                    .append(" Q ").append(startX + 220).append(' ').append(startY + 90)
                    .append(' ').append(startX + innerWidth - 24).append(' ').append(startY + 18)
                    .append("' fill='none' stroke='").append(SAGE).append("' stroke-width='2.6'/>");
            out.append("<circle cx='").append(startX + innerWidth - 24).append("' cy='").append(startY + 18)
                    .append("' r='4.5' fill='").append(SAGE).append("'/>");
        } else if ("sigmoid".equals(curveShape) || "s_curve".equals(curveShape)) {
            // A cubic Bezier with flat ends and a steep middle. The amber dot marks the turn near
            // the horizontal centre, at y 81.
            out.append("<path d='M ").append(startX + 20).append(' ').append(startY + 102)
                    .append(" C ").append(startX + 252).append(' ').append(startY + 102)
                    .append(' ').append(startX + 262).append(' ').append(startY + 20)
                    .append(' ').append(startX + innerWidth - 20).append(' ').append(startY + 20)
                    .append("' fill='none' stroke='").append(TEAL).append("' stroke-width='2.6'/>");
            out.append("<circle cx='").append(startX + 272).append("' cy='").append(startY + 59)
                    .append("' r='4.5' fill='").append(AMBER).append("'/>");
        } else if ("parabola".equals(curveShape)) {
            // The control point lies below the card (y 230), which pulls the curve down to about y
            // 121 before it rises again at the right edge.
            out.append("<path d='M ").append(startX + 28).append(' ').append(startY + 12)
                    .append(" Q ").append(startX + 272).append(' ').append(startY + 208)
                    .append(' ').append(startX + innerWidth - 28).append(' ').append(startY + 12)
                    .append("' fill='none' stroke='").append(TEAL).append("' stroke-width='2.6'/>");
        } else if ("well".equals(curveShape) || "potential_well".equals(curveShape)) {
            return "";
        } else if ("harmonic".equals(curveShape)) {
            // The dashed vertical line marks the well's centre at x 334.
            int axisX = startX + innerWidth / 2;
            out.append("<line x1='").append(axisX).append("' y1='").append(startY + 6)
                    .append("' x2='").append(axisX).append("' y2='").append(startY + innerHeight)
                    .append("' stroke='").append(BORDER).append("' stroke-dasharray='3,3'/>");
            // The parabolic well is drawn 155 pixels either side of the centre line.
            out.append("<path d='M ").append(axisX - 155).append(' ').append(startY + 10)
                    .append(" Q ").append(axisX).append(' ').append(startY + 210)
                    .append(' ').append(axisX + 155).append(' ').append(startY + 10)
                    .append("' fill='none' stroke='").append(TEAL).append("' stroke-width='2.6'/>");
            // Energy levels v=0..2 inside the well, labelled with their energies
            int[] levelY = {120, 92, 64};
            // Level half-widths grow with energy (54, 88, 114), so higher levels meet the widening
            // walls further out.
            int[] halfWidths = {54, 88, 114};
            String[] levelLabels = {"v=0", "v=1", "v=2"};
            String[] energyLabels = {"1/2 hν", "3/2 hν", "5/2 hν"};
            for (int i = 0; i < 3; i++) {
                int y = levelY[i];
                int x1 = axisX - halfWidths[i];
                int x2 = axisX + halfWidths[i];
                out.append("<line x1='").append(x1).append("' y1='").append(y)
                        .append("' x2='").append(x2).append("' y2='").append(y)
                        .append("' stroke='").append(SAGE).append("' stroke-width='1.9'/>");
                appendText(out, x1 - 18, y + 3, levelLabels[i], 8.6, INK, true);
                appendText(out, x2 + 28, y + 3, energyLabels[i], 8.6, SAGE, true);
            }
            // The crimson line marks the transition between the two lowest levels, labelled as one
            // quantum.
            out.append("<line x1='").append(axisX).append("' y1='").append(levelY[0] - 2)
                    .append("' x2='").append(axisX).append("' y2='").append(levelY[1] + 2)
                    .append("' stroke='").append(CRIMSON).append("' stroke-width='1.5'/>");
            appendText(out, axisX + 22, (levelY[0] + levelY[1]) / 2 + 3, "hν", 8.6, CRIMSON, true);
            // Fixed level labels take the annotation space, so any spec annotations are dropped
            // for this shape.
            annotations = null;
        } else if ("wave".equals(curveShape) || "standing_wave".equals(curveShape) || "box_wave".equals(curveShape)) {
            // The dashed baseline and the two walls at 28 pixels inside each card edge frame a
            // particle-in-a-box picture.
            int baseline = startY + innerHeight / 2;
            out.append("<line x1='").append(startX + 28).append("' y1='").append(baseline)
                    .append("' x2='").append(startX + innerWidth - 28).append("' y2='").append(baseline)
                    .append("' stroke='").append(BORDER).append("' stroke-dasharray='4,3'/>");
            out.append("<line x1='").append(startX + 28).append("' y1='").append(startY + 10)
                    .append("' x2='").append(startX + 28).append("' y2='").append(startY + 112)
                    .append("' stroke='").append(INK).append("' stroke-width='1.8'/>");
            out.append("<line x1='").append(startX + innerWidth - 28).append("' y1='").append(startY + 10)
                    .append("' x2='").append(startX + innerWidth - 28).append("' y2='").append(startY + 112)
                    .append("' stroke='").append(INK).append("' stroke-width='1.8'/>");
            // The teal arc is the single-hump mode, peaking at the box centre (x 334).
            out.append("<path d='M ").append(startX + 28).append(' ').append(baseline)
                    .append(" Q ").append(startX + 272).append(' ').append(startY - 12)
                    .append(' ').append(startX + innerWidth - 28).append(' ').append(baseline)
                    .append("' fill='none' stroke='").append(TEAL).append("' stroke-width='2.4'/>");
            // The dashed sage curve is two opposite half-waves that cross the baseline at the
            // centre. The crimson dot marks that node.
            out.append("<path d='M ").append(startX + 28).append(' ').append(baseline)
                    .append(" Q ").append(startX + 150).append(' ').append(startY + 2)
                    .append(' ').append(startX + 272).append(' ').append(baseline)
                    .append(" Q ").append(startX + 394).append(' ').append(startY + 116)
                    .append(' ').append(startX + innerWidth - 28).append(' ').append(baseline)
                    .append("' fill='none' stroke='").append(SAGE).append("' stroke-width='2.1' stroke-dasharray='5,3'/>");
            out.append("<circle cx='").append(startX + 272).append("' cy='").append(baseline)
                    .append("' r='4.2' fill='").append(CRIMSON).append("'/>");
            appendText(out, startX + 272, baseline - 41, "n=1 (peak at L/2)", 8.6, TEAL, true);
            appendText(out, startX + 406, baseline + 49, "n=2 (node at L/2)", 8.6, SAGE, true);
            // As with the harmonic shape, the fixed mode labels replace any spec annotations.
            annotations = null;
        } else {
            // The default peak sits 34 % across the plot: (int)(544 × 0.34) + 62 = 246.
            int defaultPeak = (int) (innerWidth * 0.34) + startX;
            out.append("<line x1='").append(defaultPeak).append("' y1='").append(startY + 8)
                    .append("' x2='").append(defaultPeak).append("' y2='")
                    .append(startY + innerHeight).append("' stroke='").append(AMBER).append("' stroke-width='1.5' stroke-dasharray='4,4'/>");
            // Two joined quadratic segments rise to the peak at y 46 and fall toward the right,
            // with the dashed amber guide marking the peak position.
            out.append("<path d='M ").append(startX + 24).append(' ').append(startY + 104)
                    .append(" Q ").append(startX + 75).append(' ').append(startY + 36)
                    .append(' ').append(defaultPeak).append(' ').append(startY + 24);
            out.append(" Q ").append(defaultPeak + 120).append(' ').append(startY + 34)
                    .append(' ').append(startX + innerWidth - 24).append(' ').append(startY + 94)
                    .append("' fill='none' stroke='").append(stroke).append("' stroke-width='2.5'/>");
            out.append("<circle cx='").append(defaultPeak).append("' cy='").append(startY + 24)
                    .append("' r='5' fill='").append(CRIMSON).append("'/>");
        }
        if (annotations != null && annotations.length() > 0) {
            // At most three annotations are drawn, each in its own evenly spaced column.
            int count = Math.min(3, annotations.length());
            // Three annotations give 168-pixel columns centred at x 166, 334 and 502.
            int step = (innerWidth - 40) / count;
            for (int i = 0; i < count; i++) {
                String annotation = cleanScientific(annotations.optString(i, ""));
                int centerX = startX + 20 + i * step + step / 2;
                // The middle box is raised (y 38 rather than 84), so neighbouring 144-pixel boxes
                // do not overlap when columns are narrower than the boxes.
                int boxY = startY + (i == 1 ? 16 : 62);
                out.append("<rect x='").append(centerX - 72).append("' y='").append(boxY)
                        .append("' width='144' height='26' rx='6' fill='#FFFFFF' stroke='").append(BORDER).append("'/>");
                appendText(out, centerX, boxY + 16, trimText(annotation, 24), 8.8, i == 1 ? CRIMSON : TEAL, true);
            }
        }
        if (!xLabel.isEmpty()) {
            appendText(out, startX + innerWidth / 2, startY + innerHeight + 26, trimText(xLabel, 38), 10, INK, true);
        }
        if (!yLabel.isEmpty()) {
            // appendText cannot rotate, so the y-axis label is written directly and turned -90°
            // about (20, 81). It still passes through escapeXml.
            out.append("<text x='20' y='").append(startY + innerHeight / 2)
                    .append("' text-anchor='middle' transform='rotate(-90 20 ")
                    .append(startY + innerHeight / 2)
                    .append(")' font-family='Vazirmatn,sans-serif' font-size='9.4' font-weight='700' fill='")
                    .append(MUTED).append("'>")
                    .append(escapeXml(trimText(yLabel, 24))).append("</text>");
        }
        return out.append("</svg>").toString();
    }

    /**
     * Draws a two-band energy diagram: an amber upper band, a teal lower band, and an upward
     * crimson arrow with a boxed gap label between them. An optional circled side note and two
     * optional reaction boxes appear on the right. It never returns "", because every band label
     * has a default.
     */
    private static String renderEnergyBand(JSONObject spec) {
        // Labels come from the new key, then the legacy key, then a built-in Persian default with
        // carrier symbols.
        String cb = cleanScientific(spec.optString("topBand", spec.optString("cbLabel", "نوار هدایت (CB) · e⁻")));
        String vb = cleanScientific(spec.optString("bottomBand", spec.optString("vbLabel", "نوار ظرفیت (VB) · h⁺")));
        String gap = cleanScientific(spec.optString("gapLabel", "شکاف انرژی (Eg)"));
        String side = cleanScientific(spec.optString("sideBox", ""));
        String above = cleanScientific(spec.optString("topReaction", ""));
        String below = cleanScientific(spec.optString("bottomReaction", ""));
        final int width = 640;
        final int height = 158;
        StringBuilder out = startSvg(width, height);
        // The outer card is inset by 14 pixels on each side.
        out.append("<rect x='14' y='10' width='").append(width - 28)
                .append("' height='").append(height - 20)
                .append("' rx='10' fill='").append(BG_CARD).append("' stroke='").append(BORDER).append("'/>");
        // Both bands are 225 pixels wide, starting at x 215, so their centre is 327 and the arrow
        // runs down that centre.
        int cbX = 215;
        out.append("<rect x='").append(cbX).append("' y='24' width='225'")
                .append(" height='32' rx='6' fill='").append(AMBER).append("' stroke='#A67023'/>");
        appendText(out, cbX + 112, 44, trimText(cb, 28), 10.5, "#FFFFFF", true);
        out.append("<rect x='").append(cbX).append("' y='96' width='225'")
                .append(" height='32' rx='6' fill='").append(TEAL).append("'/>");
        appendText(out, cbX + 112, 116, trimText(vb, 28), 10.5, "#FFFFFF", true);
        int arrowCenterX = cbX + 112;
        // The shaft runs from just above the lower band (y 94) to y 60, and the head tip at y 57
        // touches the upper band's bottom edge (y 56).
        out.append("<line x1='").append(arrowCenterX).append("' y1='94' x2='").append(arrowCenterX)
                .append("' y2='60' stroke='").append(CRIMSON).append("' stroke-width='2'/>");
        out.append("<polygon points='").append(arrowCenterX).append(",57 ")
                .append(arrowCenterX - 4).append(",64 ")
                .append(arrowCenterX + 4).append(",64' fill='").append(CRIMSON).append("'/>");
        // The gap label box starts 11 pixels right of the arrow so the arrow stays visible.
        out.append("<rect x='").append(arrowCenterX + 11).append("' y='66'")
                .append(" width='152' height='20' rx='5' fill='#FFFFFF' stroke='").append(AMBER).append("'/>");
        appendText(out, arrowCenterX + 87, 79, trimText(gap, 24), 8.6, "#8C5A12", true);
        // Optional side note circled on the left, linked to the conduction band.
        if (!side.isEmpty()) {
            // The side note circle sits left of the bands, with a connector to the upper band's
            // left edge.
            int sideCenterX = 120;
            out.append("<circle cx='").append(sideCenterX).append("' cy='50' r='26' fill='").append(SAGE_LIGHT)
                    .append("' stroke='").append(SAGE).append("' stroke-width='1.5'/>");
            appendWrappedText(out, sideCenterX, 48, side, 12, 9.2, SAGE, true);
            out.append("<line x1='").append(cbX - 3).append("' y1='42' x2='").append(sideCenterX + 30)
                    .append("' y2='48' stroke='").append(SAGE).append("' stroke-width='1.6'/>");
        }
        // The two reaction boxes line up with the upper and lower bands respectively.
        if (!above.isEmpty()) {
            out.append("<rect x='455' y='24' width='158' height='34' rx='6' fill='#FFFFFF' stroke='").append(BORDER).append("'/>");
            appendWrappedText(out, 534, 39, above, 22, 9.2, INK, true);
        }
        if (!below.isEmpty()) {
            out.append("<rect x='455' y='94' width='158' height='34' rx='6' fill='#FFFFFF' stroke='").append(BORDER).append("'/>");
            appendWrappedText(out, 534, 109, below, 22, 9.2, INK, true);
        }
        return out.append("</svg>").toString();
    }

    /**
     * Draws up to four full-width horizontal layers stacked top to bottom, with an optional
     * crimson side note to the right.
     */
    private static String renderLayerStack(JSONObject spec) {
        JSONArray layers = spec.optJSONArray("layers");
        if (layers == null || layers.length() < 2) {
            return "";
        }
        final int top = 14;
        final int layerHeight = 32;
        final int layerStep = 40;
        final int width = 640;
        int count = Math.min(4, layers.length());
        // Height fits the stack exactly: 14 + 32 per layer + 8 between layers + 14. Four layers
        // give 180 pixels.
        int height = top * 2 + count * layerHeight + (count - 1) * 8;
        String sideNote = cleanScientific(spec.optString("sideNote", ""));
        String[] fills = {TEAL, "#EEF3F7", SAGE, AMBER_LIGHT};
        String[] textColors = {"#FFFFFF", INK, "#FFFFFF", "#8C5A12"};
        StringBuilder out = startSvg(width, height);
        for (int i = 0; i < count; i++) {
            int y = top + i * layerStep;
            JSONObject layer = layers.optJSONObject(i);
            String title = cleanScientific(layer != null
                    ? layer.optString("name", layer.optString("title", ""))
                    : layers.optString(i, ""));
            String detail = layer != null
                    ? cleanScientific(layer.optString("detail", layer.optString("sub", "")))
                    : "";
            if (!detail.isEmpty()) {
                // Detail is joined onto the same line, and the combined text is limited to 52
                // characters below.
                title = title + " · " + detail;
            }
            String fill = fills[i % fills.length];
            String color = textColors[i % textColors.length];
            out.append("<rect x='").append(50).append("' y='").append(y)
                    .append("' width='").append(450)
                    .append("' height='").append(layerHeight)
                    .append("' rx='6' fill='").append(fill).append("' stroke='").append(BORDER).append("'/>");
            // x 275 is the centre of the 450-pixel layer that starts at x 50.
            appendText(out, 275, y + 20, trimText(title, 52), 10.2, color, true);
        }
        if (!sideNote.isEmpty()) {
            // The crimson bracket line spans the stack height minus 26 pixels at each end; the
            // note is centred to its right.
            out.append("<line x1='").append(514).append("' y1='26' x2='").append(514)
                    .append("' y2='").append(height - 26).append("' stroke='").append(CRIMSON).append("' stroke-width='1.5'/>");
            appendWrappedText(out, 574, height / 2 - 4, sideNote, 14, 9.2, CRIMSON, true);
        }
        return out.append("</svg>").toString();
    }

    /**
     * Draws up to five events along a horizontal axis, ordered right to left from the first event.
     * Each event shows a date above and a title and optional detail below.
     */
    private static String renderTimeline(JSONObject spec) {
        JSONArray events = spec.optJSONArray("events");
        if (events == null) {
            events = spec.optJSONArray("items");
        }
        if (events == null || events.length() < 2) {
            return "";
        }
        final int width = 660;
        final int height = 128;
        final int left = 58;
        final int right = 602;
        final int axisY = 46;
        int count = Math.min(5, events.length());
        // Events are spread evenly over 544 pixels: 2 events sit at the ends, and 5 are 136 pixels
        // apart.
        int step = (right - left) / Math.max(1, count - 1);
        String[] colors = {MUTED, CRIMSON, SAGE, AMBER, TEAL};
        StringBuilder out = startSvg(width, height);
        out.append("<line x1='").append(left).append("' y1='").append(axisY)
                .append("' x2='").append(right).append("' y2='").append(axisY)
                .append("' stroke='").append(TEAL).append("' stroke-width='2.2'/>");
        for (int i = 0; i < count; i++) {
            JSONObject event = events.optJSONObject(i);
            if (event == null) {
                continue;
            }
            String date = cleanScientific(event.optString("year", event.optString("date", "")));
            String title = cleanScientific(event.optString("title", event.optString("label", "")));
            // When neither year nor date is given, the label serves as the date. The title is
            // blanked if it fell back to that same label, so the text is not shown twice.
            if (date.isEmpty()) {
                date = cleanScientific(event.optString("label", ""));
                title = date.equals(title) ? "" : title;
            }
            String detail = cleanScientific(event.optString("text", event.optString("detail", "")));
            // The first event is placed at the right end (x 602), which matches right-to-left
            // reading order.
            int x = right - i * step;
            String color = colors[i % colors.length];
            appendText(out, x, 24, trimText(date, 16), 10.6, INK, true);
            out.append("<circle cx='").append(x).append("' cy='").append(axisY)
                    .append("' r='7.5' fill='").append(color).append("' stroke='#FFFFFF' stroke-width='2'/>");
            appendWrappedText(out, x, 70, title, 16, 9.8, color, true);
            if (!detail.isEmpty()) {
                appendWrappedText(out, x, 98, detail, 18, 8.6, MUTED, false);
            }
        }
        return out.append("</svg>").toString();
    }

    /**
     * Places 3 to 6 nodes on an ellipse around a dashed central hub and links each node to the
     * next with curved arrows, the last wrapping back to the first.
     */
    private static String renderCycleLoop(JSONObject spec) {
        JSONArray nodes = spec.optJSONArray("nodes");
        if (nodes == null) {
            nodes = spec.optJSONArray("steps");
        }
        if (nodes == null || nodes.length() < 3) {
            return "";
        }
        final int width = 680;
        final int height = 270;
        final int cx = width / 2;
        final int cy = 148;
        final int rx = 210;
        final int ry = 82;
        final int boxW = 136;
        final int boxH = 46;
        final int centerRadius = 46;
        final int titleLimit = 62;
        final int nodeTitleWrap = 18;
        final int nodeSubTitleWrap = 20;
        // Only the first six nodes are drawn, and the arrows close the loop among those six.
        int count = Math.min(6, nodes.length());
        StringBuilder out = startSvg(width, height);
        // A single arrowhead marker is defined once and attached to every arc through marker-end.
        out.append("<defs><marker id='cyc-arr' viewBox='0 0 10 10' refX='8' refY='5' markerWidth='6' markerHeight='6' orient='auto'>")
                .append("<path d='M 0 1 L 10 5 L 0 9 z' fill='").append(TEAL).append("'/></marker></defs>");
        String caption = cleanScientific(spec.optString("title", spec.optString("caption", "")));
        if (!caption.isEmpty()) {
            appendText(out, cx, 22, trimText(caption, titleLimit), 11.5, TEAL, true);
        }
        // Node fill and stroke colors, cycled by index.
        String[] fills = {"#EBF3F5", "#EEF6F2", "#FDF6EA", "#FBECE9", "#EBF3F5", "#EEF6F2"};
        String[] colors = {TEAL, SAGE, AMBER, CRIMSON, TEAL, SAGE};
        String hub = cleanScientific(spec.optString("center", spec.optString("hub", "")));
        // Dashed circle behind the central hub
        out.append("<circle cx='").append(cx).append("' cy='").append(cy)
                .append("' r='").append(centerRadius).append("' fill='#FAFDFE' stroke='").append(BORDER)
                .append("' stroke-width='1.5' stroke-dasharray='4,3'/>");
        if (!hub.isEmpty()) {
            appendWrappedText(out, cx, cy - 3, hub, 14, 9.5, TEAL, true);
        }
        // The first node sits at the top of the ellipse. Because SVG y grows downward, increasing
        // angles run clockwise.
        double startAngle = -Math.PI / 2.0;
        double[] px = new double[count];
        double[] py = new double[count];
        for (int i = 0; i < count; i++) {
            // With four nodes the centres are (340, 66), (550, 148), (340, 230) and (130, 148).
            double angle = startAngle + 2.0 * Math.PI * i / count;
            px[i] = cx + rx * Math.cos(angle);
            py[i] = cy + ry * Math.sin(angle);
        }
        // Arrows between consecutive nodes, bowing slightly away from the hub.
        for (int i = 0; i < count; i++) {
            // The modulo links the last node back to the first, closing the cycle.
            int j = (i + 1) % count;
            double fromX = px[i];
            double fromY = py[i];
            double toX = px[j];
            double toY = py[j];
            // Pull the endpoints in from both nodes.
            double inset = 0.28;
            double ddx = toX - fromX;
            double ddy = toY - fromY;
            // Clamped to at least 1, so the division below cannot blow up if two centres coincide.
            double len = Math.max(1.0, Math.hypot(ddx, ddy));
            // Each end is pulled in by 28 % of the chord, but by no more than 54 pixels. For the
            // top-to-right chord of about 225 pixels, 28 % is 63, so the cap of 54 applies.
            double beforeScale = Math.min(54.0, len * inset) / len;
            double sx = fromX + ddx * beforeScale;
            double sy = fromY + ddy * beforeScale;
            double ex = toX - ddx * beforeScale;
            double ey = toY - ddy * beforeScale;
            // Control point pushed away from the hub
            double mx = (sx + ex) / 2.0;
            double my = (sy + ey) / 2.0;
            // A negative factor moves the control point away from the hub by 14 % of the
            // midpoint-to-hub distance, so arrows bulge outward around the ring.
            double bowlStrength = -0.14;
            double cpX = mx + (cx - mx) * bowlStrength;
            double cpY = my + (cy - my) * bowlStrength;
            // Locale.US keeps '.' as the decimal mark in path data whatever the default locale is.
            out.append("<path d='M ").append(String.format(Locale.US, "%.1f %.1f Q %.1f %.1f %.1f %.1f",
                            sx, sy, cpX, cpY, ex, ey))
                    .append("' fill='none' stroke='").append(TEAL)
                    .append("' stroke-width='1.8' marker-end='url(#cyc-arr)'/>");
        }
        // Node boxes (with optional sub-caption), wrapping long titles to stay within the color box
        for (int i = 0; i < count; i++) {
            JSONObject node = nodes.optJSONObject(i);
            String title = cleanScientific(node != null
                    ? node.optString("label", node.optString("title", ""))
                    : nodes.optString(i, ""));
            String sub = node != null
                    ? cleanScientific(node.optString("sub", node.optString("note", "")))
                    : "";
            // Boxes are centred on the ellipse points and drawn after the arrows, so they cover
            // the arrow ends.
            int x = (int) Math.round(px[i] - boxW / 2.0);
            int y = (int) Math.round(py[i] - boxH / 2.0);
            out.append("<rect x='").append(x).append("' y='").append(y)
                    .append("' width='").append(boxW)
                    .append("' height='").append(boxH)
                    .append("' rx='12' fill='").append(fills[i % fills.length])
                    .append("' stroke='").append(colors[i % colors.length]).append("' stroke-width='1.5'/>");
            // A node without a subtitle may wrap its title over two lines. With a subtitle, title
            // and subtitle each get a single line.
            if (sub.isEmpty()) {
                appendWrappedText(out, (int) Math.round(px[i]), y + 20, title, nodeTitleWrap, 9.6, INK, true);
            } else {
                appendText(out, (int) Math.round(px[i]), y + 18, trimText(title, nodeTitleWrap), 9.6, colors[i % colors.length], true);
                appendText(out, (int) Math.round(px[i]), y + 35, trimText(sub, nodeSubTitleWrap), 8.4, MUTED, false);
            }
        }
        return out.append("</svg>").toString();
    }

    /**
     * Draws a root box, a horizontal bus line, up to four branch boxes from left to right, and up
     * to three stacked leaf boxes under each branch.
     */
    private static String renderHierarchyTree(JSONObject spec) {
        String root = cleanScientific(spec.optString("root", spec.optString("title", "")));
        JSONArray branches = spec.optJSONArray("branches");
        if (branches == null) {
            branches = spec.optJSONArray("children");
        }
        // A root label and at least two branches are required.
        if (root.isEmpty() || branches == null || branches.length() < 2) {
            return "";
        }
        final int width = 680;
        final int height = 250;
        final int rootTop = 16;
        final int rootHeight = 38;
        final int rootWidth = 240;
        final int rootBottom = rootTop + rootHeight;
        final int branchTop = 82;
        final int leafTop = 134;
        final int leafGap = 6;
        final int leafHeight = 28;
        final int leafStep = leafHeight + leafGap;
        final int edgeGap = 14;
        final double branchTitleWrap = 8.0;
        int count = Math.min(4, branches.length());
        // Branches are laid out left to right across the width.
        int leftEdge = 20;
        StringBuilder out = startSvg(width, height);
        String[] fills = {"#EBF3F5", "#EEF6F2", "#FDF6EA", "#FBECE9"};
        String[] colors = {TEAL, SAGE, AMBER, CRIMSON};
        // The root box is centred horizontally (x 220 to 460).
        int rootX = width / 2 - rootWidth / 2;
        out.append("<rect x='").append(rootX).append("' y='").append(rootTop)
                .append("' width='").append(rootWidth).append("' height='").append(rootHeight)
                .append("' rx='12' fill='").append(TEAL).append("'/>");
        appendText(out, width / 2, rootTop + 24, trimText(root, 32), 11.2, "#FFFFFF", true);
        int rightEdge = width - leftEdge;
        int available = rightEdge - leftEdge;
        // Branch width for 4 branches is 149 pixels; for 2 branches it is 313.
        int boxWidth = (available - (count - 1) * edgeGap) / count;
        int rootCenterY = rootBottom;
        int branchCenterY = branchTop - 14;
        // A trunk runs from the root's bottom (y 54) down to the bus line at y 68, and each branch
        // then drops to its box at y 82.
        out.append("<line x1='").append(width / 2).append("' y1='").append(rootCenterY)
                .append("' x2='").append(width / 2).append("' y2='").append(branchCenterY)
                .append("' stroke='").append(TEAL).append("' stroke-width='1.8'/>");
        int firstLeft = leftEdge;
        // The bus spans from the first branch centre to the last branch centre, so no line
        // overhangs the outer branches.
        int lastLeft = leftEdge + (count - 1) * (boxWidth + edgeGap);
        out.append("<line x1='").append(firstLeft + boxWidth / 2).append("' y1='").append(branchCenterY)
                .append("' x2='").append(lastLeft + boxWidth / 2).append("' y2='").append(branchCenterY)
                .append("' stroke='").append(TEAL).append("' stroke-width='1.8'/>");
        // A branch may be an object with label/title and items/leaves, or a plain string, which
        // gets no leaves.
        for (int i = 0; i < count; i++) {
            JSONObject branch = branches.optJSONObject(i);
            String label = cleanScientific(branch != null
                    ? branch.optString("label", branch.optString("title", ""))
                    : branches.optString(i, ""));
            JSONArray children = branch != null ? branch.optJSONArray("items") : null;
            if (children == null && branch != null) {
                children = branch.optJSONArray("leaves");
            }
            int boxLeft = leftEdge + i * (boxWidth + edgeGap);
            int centerX = boxLeft + boxWidth / 2;
            int rowColor = i % colors.length;
            String fill = fills[rowColor];
            String stroke = colors[rowColor];
            out.append("<line x1='").append(centerX).append("' y1='").append(branchCenterY)
                    .append("' x2='").append(centerX).append("' y2='").append(branchTop)
                    .append("' stroke='").append(stroke).append("' stroke-width='1.8'/>");
            int branchHeight = 38;
            out.append("<rect x='").append(boxLeft).append("' y='").append(branchTop)
                    .append("' width='").append(boxWidth).append("' height='").append(branchHeight)
                    .append("' rx='10' fill='").append(fill).append("' stroke='").append(stroke)
                    .append("' stroke-width='1.5'/>");
            // Roughly one character per 8 pixels of box width, with at least 12 characters;
            // 149-pixel boxes wrap at 18.
            int wrap = (int) Math.max(12, boxWidth / branchTitleWrap);
            appendWrappedText(out, centerX, branchTop + 17, label, wrap, 9.6, stroke, true);
            if (children != null && children.length() > 0) {
                int leafCount = Math.min(3, children.length());
                int leafLeft = boxLeft + 4;
                out.append("<line x1='").append(centerX).append("' y1='").append(branchTop + branchHeight)
                        .append("' x2='").append(centerX).append("' y2='").append(leafTop)
                        .append("' stroke='").append(BORDER).append("' stroke-width='1.4'/>");
                for (int j = 0; j < leafCount; j++) {
                    String leaf = cleanScientific(children.optString(j, ""));
                    // Leaves stack at y 134, 168 and 202. The third ends at 230, inside the
                    // 250-pixel canvas.
                    int leafY = leafTop + j * leafStep;
                    out.append("<rect x='").append(leafLeft).append("' y='").append(leafY)
                            .append("' width='").append(boxWidth - 8)
                            .append("' height='").append(leafHeight)
                            .append("' rx='8' fill='#FAFDFE' stroke='").append(BORDER).append("' stroke-width='1.1'/>");
                    // Leaves are limited to one line of about one character per 7 pixels, with at
                    // least 12 characters; 149-pixel boxes allow 21.
                    int leafWrap = Math.max(12, boxWidth / 7);
                    appendText(out, centerX, leafY + 18, trimText(leaf, leafWrap), 8.6, INK, false);
                }
            }
        }
        return out.append("</svg>").toString();
    }

    /**
     * Opens every diagram the same way: a viewBox in drawing units, a width of 100 % so the image
     * scales to its container, and a white rounded background. Callers append shapes and then
     * close the string with "</svg>".
     */
    private static StringBuilder startSvg(int width, int height) {
        return new StringBuilder()
                .append("<svg viewBox='0 0 ").append(width).append(' ').append(height)
                .append("' xmlns='http://www.w3.org/2000/svg' width='100%'>")
                .append("<rect x='0' y='0' width='").append(width).append("' height='").append(height)
                .append("' rx='8' fill='#FFFFFF'/>");
    }

    /**
     * Places one centred text line at (x, y) and does nothing for null or empty text. Colour and
     * size are inserted as given, so callers pass palette constants and numeric sizes.
     */
    private static void appendText(StringBuilder out, int x, int y, String text, double size,
                                   String color, boolean bold) {
        if (text == null || text.isEmpty()) {
            return;
        }
        // Text without any Arabic-script characters is embedded left-to-right.
        boolean latinOnly = text.replaceAll("[^\\u0600-\\u06FF]", "").isEmpty();
        // The size is formatted with Locale.US and one decimal, so 9.6 never becomes "9,6" under a
        // comma-decimal default locale.
        out.append("<text x='").append(x).append("' y='").append(y)
                .append("' text-anchor='middle' font-family='Vazirmatn,sans-serif' font-size='")
                .append(String.format(Locale.US, "%.1f", size)).append("'")
                .append(latinOnly ? " direction='ltr' unicode-bidi='embed'" : "")
                .append(bold ? " font-weight='700'" : "")
                .append(" fill='").append(color).append("'>")
                .append(escapeXml(text)).append("</text>");
    }

    // Wrap long texts to two lines (at a whitespace) so node descriptions and captions fit
    // inside their tile.
    private static void appendWrappedText(StringBuilder out, int x, int y, String text,
                                          int maxChars, double size, String color, boolean bold) {
        // Blank or null text draws nothing, so optional fields can be passed without their own
        // checks.
        if (text == null || text.trim().isEmpty()) {
            return;
        }
        String trimmed = text.trim();
        if (trimmed.length() <= maxChars) {
            appendText(out, x, y, trimmed, size, color, bold);
            return;
        }
        // Splits at the last space at or before maxChars. "abc defgh ijk" with maxChars 10 splits
        // at index 9, giving "abc defgh" and "ijk".
        int split = trimmed.lastIndexOf(' ', maxChars);
        // A missing space (-1) or one within the first three characters would leave a uselessly
        // short first line, so the text is cut hard at maxChars instead.
        if (split < 3) {
            split = Math.min(trimmed.length(), maxChars);
        }
        String first = trimmed.substring(0, split).trim();
        String second = trimmed.substring(split).trim();
        // Everything after the split goes on a second line, passed through trimText with the same
        // limit. No third line is ever drawn.
        second = trimText(second, maxChars);
        appendText(out, x, y, first, size, color, bold);
        if (!second.isEmpty()) {
            // The second line sits 1.45 font sizes lower, for example round(10.6 × 1.45) = 15
            // pixels.
            appendText(out, x, y + (int) Math.round(size * 1.45), second, size, color, bold);
        }
    }

    /**
     * Every label in this class passes through here. It returns "" for null, replaces zero-width
     * non-joiners with spaces, collapses runs of whitespace and trims, then applies
     * MathTypesetter's scientific formatting.
     */
    private static String cleanScientific(String value) {
        if (value == null) {
            return "";
        }
        String cleaned = value.replace("\u200C", " ").replaceAll("\\s+", " ").trim();
        return MathTypesetter.toUnicodeScientific(cleaned);
    }

    /**
     * Limits a label to maxCharacters through LessonText.cleanPhrase. All single-line labels in
     * the renderers pass through here.
     */
    private static String trimText(String value, int maxCharacters) {
        return LessonText.cleanPhrase(value, maxCharacters);
    }

    /**
     * The ampersand is replaced first, so the '&' in entities produced by the later replacements
     * is not escaped a second time.
     */
    private static String escapeXml(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
