/*
 * Turns a JSON diagram spec into a complete, standalone SVG string. It returns an empty string
 * when the spec is null, has an unknown type, or lacks the data a diagram needs. render reads the
 * "type" key and hands off to one renderer per diagram family. Each renderer opens a canvas with
 * startSvg and appends shapes and text to one StringBuilder in paint order, so later elements
 * cover earlier ones, then closes it with "</svg>". All text goes through appendText or
 * appendWrapped, which centre, escape and mark right-to-left text, and through truncate for length
 * limits; the class keeps no mutable state between calls.
 */
package ir.jalderex.cornellnotes;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only utility; the private constructor blocks instantiation. Every renderer lays out on a
 * fixed 680-unit-wide viewBox with hard-coded coordinates, so resizing one box usually means
 * moving its arrows and labels too.
 */
final class UniversalDiagramEngine {
    /**
     * Palette shared by all renderers. TEAL, SAGE, AMBER and CRIMSON each have a _LIGHT partner:
     * the base colour is used for strokes, header fills and text, and the partner is the pale fill
     * behind those strokes.
     */
    private static final String AMBER = "#C58A2C";
    private static final String AMBER_LIGHT = "#FDF6EA";
    private static final String BORDER = "#CBD9E2";
    private static final String CRIMSON = "#B83B28";
    private static final String CRIMSON_LIGHT = "#FBECE9";
    private static final String INK = "#1D2433";
    private static final String MUTED = "#556170";
    private static final String SAGE = "#2F6B54";
    private static final String SAGE_LIGHT = "#EEF6F2";
    private static final String TEAL = "#174E5E";
    private static final String TEAL_LIGHT = "#EBF3F5";

    private UniversalDiagramEngine() {}

    /**
     * Entry point. Several aliases map to one renderer, so adding a diagram family means adding
     * its case labels here as well as the renderer. A null spec or an unrecognised type gives ""
     * rather than an exception. Renderers also return "" when their data is missing or out of
     * range, so "" is the single "nothing to draw" signal for callers.
     */
    static String render(JSONObject spec) {
        if (spec == null) return "";
        // Surrounding spaces are trimmed first. Locale.ROOT keeps lowercasing independent of the
        // device locale, so "FSM" matches "fsm" everywhere. A missing "type" becomes "" and falls
        // to the default case.
        String type = spec.optString("type", "").trim().toLowerCase(Locale.ROOT);
        switch (type) {
            case "clinical_cascade":
            case "pathophysiology": return renderClinicalCascade(spec);
            case "drug_mechanism":
            case "pharmacology": return renderDrugMechanism(spec);
            case "algo_tree":
            case "data_structure":
            case "binary_tree": return renderAlgoTree(spec);
            case "state_machine":
            case "automaton":
            case "fsm": return renderStateMachine(spec);
            case "complexity_compare":
            case "big_o": return renderComplexityCompare(spec);
            case "control_block":
            case "feedback_loop": return renderControlBlock(spec);
            case "free_body":
            case "fbd": return renderFreeBody(spec);
            case "econ_shift":
            case "supply_demand":
            case "is_lm": return renderEconShift(spec);
            case "matrix_2x2":
            case "swot":
            case "quadrant": return renderMatrix2x2(spec);
            case "legal_irac":
            case "irac": return renderLegalIrac(spec);
            case "prob_tree":
            case "decision_tree": return renderProbTree(spec);
            case "quantum_well":
            case "wave_well": return renderQuantumWell(spec);
            case "t_account":
            case "accounting_t":
            case "journal_ledger": return renderTAccount(spec);
            case "circuit_diagram":
            case "circuit":
            case "rlc_circuit": return renderCircuitDiagram(spec);
            case "beam_diagram":
            case "shear_moment":
            case "sfd_bmd": return renderBeamDiagram(spec);
            case "normal_dist":
            case "gaussian":
            case "function_plot":
            case "integral_area": return renderMathStatPlot(spec);
            case "diff_diagnosis":
            case "differential_dx":
            case "clinical_tree": return renderDiffDiagnosis(spec);
            case "bode_plot":
            case "frequency_response": return renderBodePlot(spec);
            case "concept_timeline":
            case "historical_timeline":
            case "schools_timeline": return renderConceptTimeline(spec);
            default: return "";
        }
    }

    /**
     * Draws 2–5 stage cards left to right, joined by arrows, with an optional red-flag banner
     * below. A stage may be an object (label or title, detail or body) or a bare string, which
     * becomes the heading with an empty body. renderDrugMechanism builds a spec in this shape and
     * calls this method.
     */
    static String renderClinicalCascade(JSONObject spec) {
        JSONArray stages = spec.optJSONArray("stages");
        // Outside 2–5 stages the card-width formula below would not give a usable row, so nothing
        // is drawn.
        if (stages == null || stages.length() < 2 || stages.length() > 5) return "";
        int count = stages.length();
        String redFlag = spec.optString("redFlag", "").trim();
        // The extra 42 units of height make room for the banner at y 176–210. Without a red flag
        // the canvas ends shortly below the cards, which end at y 156.
        int svgHeight = redFlag.isEmpty() ? 186 : 228;
        // Cards share the 680 width after 16-unit side margins and 20-unit gaps; integer division
        // drops the remainder. Example: 4 stages give (680 − 32 − 60) / 4 = 147, so cards start at
        // x 16, 183, 350 and 517. 5 stages give 568 / 5 = 113.
        int boxWidth = (680 - 32 - 20 * (count - 1)) / count;
        // Parallel arrays: index i picks a stroke colour and its matching pale fill. With at most
        // five stages, each card gets a distinct pair.
        String[] strongColors = {TEAL, "#2A6075", AMBER, SAGE, CRIMSON};
        String[] lightColors = {TEAL_LIGHT, "#F3F8FA", AMBER_LIGHT, SAGE_LIGHT, CRIMSON_LIGHT};
        StringBuilder svg = startSvg(680, svgHeight);
        String title = spec.optString("title", "").trim();
        if (!title.isEmpty()) appendText(svg, 340, 21, truncate(title, 56), 11.5, TEAL, true);
        for (int i = 0; i < count; i++) {
            JSONObject stage = stages.optJSONObject(i);
            // The nested optString default tries "label" first, then "title". A non-object element
            // is read as plain text for the heading.
            String stageTitle = stage != null ? stage.optString("label", stage.optString("title", "")) : stages.optString(i, "");
            String body = stage != null ? stage.optString("detail", stage.optString("body", "")) : "";
            int x = 16 + i * (boxWidth + 20);
            int color = i % strongColors.length;
            svg.append("<rect x='").append(x).append("' y='").append(34).append("' width='").append(boxWidth).append("' height='").append(122).append("' rx='9' fill='").append(lightColors[color]).append("' stroke='").append(strongColors[color]).append("' stroke-width='1.4'/>");
            // A rounded header strip 28 units tall is drawn over the top of the card; its rx
            // rounds all four corners.
            svg.append("<rect x='").append(x).append("' y='").append(34).append("' width='").append(boxWidth).append("' height='28' rx='9' fill='").append(strongColors[color]).append("'/>");
            // A square patch over the lower 10 units of the header (y 52–62) hides the header's
            // bottom rounding, so the header meets the card body with a straight edge. Without it,
            // notches show under the header.
            svg.append("<rect x='").append(x).append("' y='").append(52).append("' width='").append(boxWidth).append("' height='10' fill='").append(strongColors[color]).append("'/>");
            int centerX = x + boxWidth / 2;
            // Heading and body character limits scale with card width but never fall below 12 and
            // 14. At width 147 the heading gets 18 characters and the body wraps at 21 characters
            // over up to 4 lines.
            appendText(svg, centerX, 52, truncate(stageTitle, Math.max(12, boxWidth / 8)), 9.8, "#FFFFFF", true);
            appendWrapped(svg, centerX, 82, body, Math.max(14, boxWidth / 7), 4, 9.2, INK);
            if (i < count - 1) {
                // arrow tip sits 3px before the next box
                int arrowX = x + boxWidth + 20 - 3;
                // The shaft starts 2 units right of the card and stops 6 short of the tip, so the
                // 7-unit arrowhead covers its end. For the first of 4 cards the shaft runs from x
                // 165 to 174 and the tip is at 180.
                svg.append("<line x1='").append(x + boxWidth + 2).append("' y1='").append(95).append("' x2='").append(arrowX - 6).append("' y2='").append(95).append("' stroke='").append(INK).append("' stroke-width='2'/>");
                svg.append("<polygon points='").append(arrowX).append(',').append(95).append(' ').append(arrowX - 7).append(',').append(90).append(' ').append(arrowX - 7).append(',').append(100).append("' fill='").append(INK).append("'/>");
            }
        }
        // Banner text is limited to 72 characters and centred across the full 640-wide strip.
        if (!redFlag.isEmpty()) {
            svg.append("<rect x='20' y='176' width='640' height='34' rx='8' fill='").append(CRIMSON_LIGHT).append("' stroke='").append(CRIMSON).append("' stroke-width='1.3'/>");
            appendText(svg, 340, 197, truncate(redFlag, 72), 10.0, CRIMSON, true);
        }
        return svg.append("</svg>").toString();
    }

    /**
     * Adapts a drug spec into a cascade. Drug and target always become the first two stages, and
     * effect and indication add up to two more, so the cascade gets 2–4 stages and never hits its
     * own size guard. Toxicity becomes the red-flag banner behind a fixed Persian prefix.
     */
    static String renderDrugMechanism(JSONObject spec) {
        String drug = spec.optString("drug", "").trim();
        String target = spec.optString("target", "").trim();
        // The action text appears in brackets after the target and defaults to "Inhibition /
        // Blockade" when the key is absent.
        String action = spec.optString("action", "Inhibition / Blockade").trim();
        String effect = spec.optString("effect", "").trim();
        String toxicity = spec.optString("toxicity", "").trim();
        // Without both drug and target there is nothing to anchor the chain, so "" is returned
        // before any JSON is built.
        if (drug.isEmpty() || target.isEmpty()) return "";
        JSONArray stages = new JSONArray();
        // Any exception while building the intermediate JSON becomes "", keeping the same
        // empty-result contract as the other renderers.
        try {
            stages.put(new JSONObject().put("label", "دارو / رده").put("detail", drug));
            stages.put(new JSONObject().put("label", "هدف مولکولی").put("detail", target + " (" + action + ")"));
            if (!effect.isEmpty()) stages.put(new JSONObject().put("label", "اثر فیزیولوژیک").put("detail", effect));
            String indication = spec.optString("indication", "").trim();
            if (!indication.isEmpty()) stages.put(new JSONObject().put("label", "کاربرد بالینی").put("detail", indication));
            // An absent "title" key falls back to a fixed Persian heading rather than leaving the
            // cascade untitled.
            JSONObject cascade = new JSONObject().put("title", spec.optString("title", "مکانیسم اثر دارویی")).put("stages", stages);
            if (!toxicity.isEmpty()) cascade.put("redFlag", "هشدار عارضه / منع مصرف: " + toxicity);
            return renderClinicalCascade(cascade);
        } catch (Exception e) { return ""; }
    }

    /**
     * Draws a binary tree stored in heap order: element 0 is the root, and element i has children
     * 2i+1 and 2i+2. Entries may be objects (value or label, highlight, color) or bare values. An
     * empty entry or the text "null" leaves a gap in the tree. An optional complexity note sits in
     * a banner under the tree.
     */
    static String renderAlgoTree(JSONObject spec) {
        JSONArray nodes = spec.optJSONArray("nodes");
        // Fifteen nodes fill levels 0–3 exactly; a sixteenth would need a fifth row below the
        // canvas.
        if (nodes == null || nodes.length() < 2 || nodes.length() > 15) return "";
        String complexity = spec.optString("complexity", "").trim();
        StringBuilder svg = startSvg(680, complexity.isEmpty() ? 222 : 248);
        String title = spec.optString("title", "").trim();
        if (!title.isEmpty()) appendText(svg, 340, 22, truncate(title, 54), 11.5, TEAL, true);
        int count = Math.min(15, nodes.length());
        int[] x = new int[count], y = new int[count];
        for (int i = 0; i < count; i++) {
            // The level of heap index i is floor(log2(i + 1)), and that level holds 2^level slots.
            // Example: i = 4 gives log2(5) ≈ 2.32, so level 2 with 4 slots.
            int level = (int) (Math.log(i + 1) / Math.log(2));
            int levelCount = 1 << level;
            // Each level splits the 608-unit drawing width into equal slots and puts the node at
            // the centre of its slot. For i = 4 the slot is 4 − 3 = 1, so x = 36 + round(608 × 1.5
            // / 4) = 264 and y = 54 + 2 × 52 = 158. The root lands at x 340.
            x[i] = 36 + roundToInt((680 - 72.0) * ((i - (levelCount - 1) + 0.5) / levelCount));
            y[i] = 54 + level * 52;
        }
        // Edges are drawn first so the circles painted afterwards cover the line ends. The loop
        // starts at 1 because the root has no parent.
        for (int i = 1; i < count; i++) {
            JSONObject child = nodes.optJSONObject(i);
            String value = (child != null ? child.optString("value", child.optString("label", "")) : nodes.optString(i, "")).trim();
            if (value.isEmpty() || "null".equalsIgnoreCase(value)) continue;
            // Heap parent index: children 2k+1 and 2k+2 both map back to k under integer division,
            // e.g. 3 and 4 → 1.
            int parent = (i - 1) / 2;
            svg.append("<line x1='").append(x[parent]).append("' y1='").append(y[parent]).append("' x2='").append(x[i]).append("' y2='").append(y[i]).append("' stroke='").append(MUTED).append("' stroke-width='1.8'/>");
        }
        for (int i = 0; i < count; i++) {
            JSONObject child = nodes.optJSONObject(i);
            String value = (child != null ? child.optString("value", child.optString("label", "")) : nodes.optString(i, "")).trim();
            if (value.isEmpty() || "null".equalsIgnoreCase(value)) continue;
            // A node is highlighted by "highlight": true or by "color": "red" in any letter case.
            // Bare values can never be highlighted.
            boolean highlight = child != null && (child.optBoolean("highlight", false) || "red".equalsIgnoreCase(child.optString("color")));
            // The root always keeps the solid teal fill, even when highlighted; a highlighted root
            // only gets the crimson outline. Filled nodes use white text and pale ones use ink.
            String fill = i == 0 ? TEAL : highlight ? CRIMSON : TEAL_LIGHT;
            String stroke = highlight ? CRIMSON : TEAL;
            String textColor = i == 0 || highlight ? "#FFFFFF" : INK;
            svg.append("<circle cx='").append(x[i]).append("' cy='").append(y[i]).append("' r='18' fill='").append(fill).append("' stroke='").append(stroke).append("' stroke-width='1.8'/>");
            // Only 6 characters fit inside the radius-18 circle. The y + 4 offset lowers the
            // baseline so the text looks vertically centred.
            appendText(svg, x[i], y[i] + 4, truncate(value, 6), 10.5, textColor, true);
        }
        if (!complexity.isEmpty()) {
            svg.append("<rect x='40' y='212' width='600' height='26' rx='7' fill='").append(AMBER_LIGHT).append("' stroke='").append(AMBER).append("' stroke-width='1.1'/>");
            appendText(svg, 340, 229, truncate(complexity, 74), 10.2, "#8C5810", true);
        }
        return svg.append("</svg>").toString();
    }

    /**
     * Draws 2–5 states on one horizontal row and routes each transition by its shape. Self-loops
     * go above the state, a step to the next state is a straight arrow, longer forward jumps are
     * dashed arcs above, and any backward step is a dashed arc below. Transitions use integer
     * "from" and "to" indexes into the states array. They are painted before the states so the
     * circles cover arc ends.
     */
    static String renderStateMachine(JSONObject spec) {
        JSONArray states = spec.optJSONArray("states");
        if (states == null || states.length() < 2 || states.length() > 5) return "";
        int count = states.length();
        StringBuilder svg = startSvg(680, 196);
        String title = spec.optString("title", "").trim();
        if (!title.isEmpty()) appendText(svg, 340, 22, truncate(title, 54), 11.5, TEAL, true);
        int[] x = new int[count];
        // States are spread evenly over 570 units starting at x 55: 3 states give gap 285 (x 55,
        // 340, 625), and 5 give 142 (x 55 to 623). Math.max guards the division, though the length
        // check already makes count − 1 at least 1.
        int gap = 570 / Math.max(1, count - 1);
        for (int i = 0; i < count; i++) x[i] = 55 + i * gap;
        JSONArray transitions = spec.optJSONArray("transitions");
        if (transitions != null) {
            for (int i = 0; i < transitions.length(); i++) {
                JSONObject transition = transitions.optJSONObject(i);
                if (transition == null) continue;
                // optInt with a default of −1 makes a missing or non-numeric index fail the range
                // check below, so that transition is skipped instead of throwing.
                int from = transition.optInt("from", -1);
                int to = transition.optInt("to", -1);
                String label = transition.optString("label", "").trim();
                if (from < 0 || from >= count || to < 0 || to >= count) continue;
                // Self-loop: a cubic curve leaves the top of the circle (which reaches y 78) at cx
                // − 10 and returns at cx + 10, with control points pulled up to y 40.
                if (from == to) {
                    int cx = x[from];
                    svg.append("<path d='M ").append(cx - 10).append(' ').append(80).append(" C ").append(cx - 26).append(' ').append(40).append(", ").append(cx + 26).append(' ').append(40).append(", ").append(cx + 10).append(' ').append(80).append("' fill='none' stroke='").append(AMBER).append("' stroke-width='1.7'/>");
                    if (!label.isEmpty()) appendText(svg, cx, 46, truncate(label, 14), 9.2, "#8C5810", true);
                } else if (to == from + 1) {
                    // Adjacent forward step: a straight arrow at circle-centre height that starts
                    // and ends 32 units from each centre, clearing the radius-30 circles. The
                    // shaft stops 6 short so the arrowhead covers its end.
                    int x1 = x[from] + 32;
                    int x2 = x[to] - 32;
                    svg.append("<line x1='").append(x1).append("' y1='").append(108).append("' x2='").append(x2 - 6).append("' y2='").append(108).append("' stroke='").append(TEAL).append("' stroke-width='2'/>");
                    svg.append("<polygon points='").append(x2).append(',').append(108).append(' ').append(x2 - 8).append(',').append(103).append(' ').append(x2 - 8).append(',').append(113).append("' fill='").append(TEAL).append("'/>");
                    if (!label.isEmpty()) appendText(svg, (x1 + x2) / 2, 97, truncate(label, 14), 9.2, TEAL, true);
                } else {
                    // Forward jumps of two or more land here, and so does every backward step,
                    // including from + 1 → from. The direction picks the arc side, colour and
                    // label offset: forward arcs bend toward y 54 above the row, backward ones
                    // toward 166 below it.
                    boolean forward = to > from;
                    int yy = forward ? 54 : 166;
                    int baseY = forward ? 82 : 134;
                    svg.append("<path d='M ").append(x[from]).append(' ').append(baseY).append(" Q ").append((x[from] + x[to]) / 2).append(' ').append(yy).append(' ').append(x[to]).append(' ').append(baseY).append("' fill='none' stroke='").append(forward ? SAGE : CRIMSON).append("' stroke-width='1.6' stroke-dasharray='4,3'/>");
                    if (!label.isEmpty()) appendText(svg, (x[from] + x[to]) / 2, forward ? yy + 6 : yy + 12, truncate(label, 18), 9.0, forward ? SAGE : CRIMSON, true);
                }
            }
        }
        for (int i = 0; i < count; i++) {
            JSONObject state = states.optJSONObject(i);
            // An object tries "label", then "name". A state with neither shows "q" plus its index,
            // e.g. "q2".
            String label = state != null ? state.optString("label", state.optString("name", "q" + i)) : states.optString(i, "q" + i);
            boolean accepting = state != null && state.optBoolean("accepting", false);
            // The start state (index 0) is always tinted teal. Accepting states get the sage
            // outline and an inner ring at radius 25, the usual double-circle mark.
            String fill = i == 0 ? TEAL_LIGHT : accepting ? SAGE_LIGHT : "#FFFFFF";
            String stroke = accepting ? SAGE : TEAL;
            svg.append("<circle cx='").append(x[i]).append("' cy='").append(108).append("' r='30' fill='").append(fill).append("' stroke='").append(stroke).append("' stroke-width='2'/>");
            if (accepting) svg.append("<circle cx='").append(x[i]).append("' cy='").append(108).append("' r='25' fill='none' stroke='").append(SAGE).append("' stroke-width='1.3'/>");
            appendText(svg, x[i], 112, truncate(label, 10), 10.0, INK, true);
        }
        return svg.append("</svg>").toString();
    }

    /**
     * Draws a fixed illustrative chart of five growth curves, then an optional legend of up to
     * four named algorithms. It never returns "", even when "algorithms" is missing.
     */
    static String renderComplexityCompare(JSONObject spec) {
        JSONArray algorithms = spec.optJSONArray("algorithms");
        StringBuilder svg = startSvg(680, 236);
        svg.append("<line x1='").append(58).append("' y1='").append(186).append("' x2='").append(58).append("' y2='").append(28).append("' stroke='").append(INK).append("' stroke-width='1.5'/>");
        svg.append("<line x1='").append(58).append("' y1='").append(186).append("' x2='").append(480).append("' y2='").append(186).append("' stroke='").append(INK).append("' stroke-width='1.5'/>");
        appendText(svg, 26, 107, "Ops", 10.5, INK, true);
        appendText(svg, 269, 220, "Input Size (n)", 10.5, INK, true);
        // Each row holds label, colour, SVG path data, label x and label y. The curves are
        // hand-placed shapes, not plotted from the functions. The label x and y are stored as
        // strings so the row fits one String array, and they are parsed just below.
        String[][] curves = {{"O(1)", SAGE, "M 58 176 L 472 176", "496", "179"}, {"O(log n)", TEAL, "M 58 182 Q 160 156 472 146", "506", "149"}, {"O(n)", "#2A6075", "M 58 186 L 472 96", "498", "99"}, {"O(n log n)", AMBER, "M 58 186 Q 270 132 456 54", "494", "56"}, {"O(n²)", CRIMSON, "M 58 186 Q 190 164 295 34", "324", "38"}};
        for (String[] curve : curves) {
            svg.append("<path d='").append(curve[2]).append("' fill='none' stroke='").append(curve[1]).append("' stroke-width='2.2'/>");
            appendText(svg, Integer.parseInt(curve[3]), Integer.parseInt(curve[4]), curve[0], 9.8, curve[1], true);
        }
        if (algorithms != null && algorithms.length() > 0) {
            svg.append("<rect x='542' y='28' width='124' height='162' rx='8' fill='").append(TEAL_LIGHT).append("' stroke='").append(BORDER).append("' stroke-width='1.2'/>");
            appendText(svg, 604, 46, "Algorithms", 10.0, TEAL, true);
            // Legend rows are 32 units apart, with the optional bigO text 13 units under the name;
            // at most four fit in the 162-tall panel. Bare string entries show the name only.
            for (int i = 0; i < Math.min(4, algorithms.length()); i++) {
                JSONObject algorithm = algorithms.optJSONObject(i);
                String name = algorithm != null ? algorithm.optString("name", "") : algorithms.optString(i, "");
                String complexity = algorithm != null ? algorithm.optString("bigO", "") : "";
                appendText(svg, 604, 70 + i * 32, truncate(name, 15), 9.2, INK, true);
                if (!complexity.isEmpty()) appendText(svg, 604, 83 + i * 32, truncate(complexity, 15), 8.8, CRIMSON, true);
            }
        }
        return svg.append("</svg>").toString();
    }

    /**
     * Draws a fixed-layout feedback loop: input arrow, summing junction, optional controller,
     * plant, output, and a feedback block returning along the bottom to the junction. Every label
     * has a default, so this renderer always produces a diagram. A "transferFunction" adds a
     * banner and 32 units of height.
     */
    static String renderControlBlock(JSONObject spec) {
        String input = spec.optString("input", "R(s)").trim();
        // "plant" wins over "forward", and both fall back to "G(s)".
        String forward = spec.optString("plant", spec.optString("forward", "G(s)")).trim();
        String controller = spec.optString("controller", "").trim();
        String feedback = spec.optString("feedback", "H(s)").trim();
        String output = spec.optString("output", "Y(s)").trim();
        // Only an exact "-" after trimming keeps negative feedback. Any other value, including
        // "negative", shows "+".
        String sign = "-".equals(spec.optString("feedbackSign", "-").trim()) ? "-" : "+";
        String tf = spec.optString("transferFunction", "").trim();
        StringBuilder svg = startSvg(680, tf.isEmpty() ? 204 : 236);
        appendText(svg, 56, 68, truncate(input, 14), 10.5, TEAL, true);
        svg.append("<line x1='30' y1='").append(78).append("' x2='124' y2='").append(78).append("' stroke='").append(INK).append("' stroke-width='2'/>");
        svg.append("<polygon points='131,").append(78).append(" 121,").append(73).append(" 121,").append(83).append("' fill='").append(INK).append("'/>");
        svg.append("<circle cx='148' cy='").append(78).append("' r='16' fill='").append(AMBER_LIGHT).append("' stroke='").append(AMBER).append("' stroke-width='1.8'/>");
        appendText(svg, 140, 82, "+", 11.0, INK, true);
        appendText(svg, 148, 92, sign, 11.0, CRIMSON, true);
        // A controller block pushes the plant right from x 276 to 362. Everything after the plant
        // starts at plantX + 148, so the output line adapts to both layouts.
        int plantX = controller.isEmpty() ? 276 : 362;
        if (!controller.isEmpty()) {
            svg.append("<line x1='164' y1='").append(78).append("' x2='206' y2='").append(78).append("' stroke='").append(INK).append("' stroke-width='2'/>");
            svg.append("<polygon points='213,").append(78).append(" 204,").append(73).append(" 204,").append(83).append("' fill='").append(INK).append("'/>");
            svg.append("<rect x='214' y='").append(52).append("' width='112' height='52' rx='8' fill='").append(TEAL_LIGHT).append("' stroke='").append(TEAL).append("' stroke-width='1.6'/>");
            appendText(svg, 270, 82, truncate(controller, 16), 10.5, TEAL, true);
            svg.append("<line x1='326' y1='").append(78).append("' x2='354' y2='").append(78).append("' stroke='").append(INK).append("' stroke-width='2'/>");
            svg.append("<polygon points='361,").append(78).append(" 352,").append(73).append(" 352,").append(83).append("' fill='").append(INK).append("'/>");
        } else {
            svg.append("<line x1='164' y1='").append(78).append("' x2='268' y2='").append(78).append("' stroke='").append(INK).append("' stroke-width='2'/>");
            svg.append("<polygon points='275,").append(78).append(" 266,").append(73).append(" 266,").append(83).append("' fill='").append(INK).append("'/>");
            // The error-signal label E(s) is shown only when no controller occupies that segment.
            appendText(svg, 218, 68, "E(s)", 9.8, MUTED, true);
        }
        svg.append("<rect x='").append(plantX).append("' y='").append(52).append("' width='").append(148).append("' height='52' rx='8' fill='").append(SAGE_LIGHT).append("' stroke='").append(SAGE).append("' stroke-width='1.7'/>");
        appendText(svg, plantX + 74, 82, truncate(forward, 20), 11.0, SAGE, true);
        svg.append("<line x1='").append(plantX + 148).append("' y1='").append(78).append("' x2='634' y2='").append(78).append("' stroke='").append(INK).append("' stroke-width='2'/>");
        svg.append("<polygon points='642,").append(78).append(" 632,").append(73).append(" 632,").append(83).append("' fill='").append(INK).append("'/>");
        appendText(svg, 608, 66, truncate(output, 14), 10.5, SAGE, true);
        // Take-off point on the output line at x 562. The feedback path drops from here to y 160
        // and enters the feedback block's right edge at 290 + 126 = 416.
        svg.append("<circle cx='562' cy='").append(78).append("' r='4' fill='").append(INK).append("'/>");
        svg.append("<polyline points='562,").append(78).append(" 562,").append(160).append(" 416,").append(160).append("' fill='none' stroke='").append(TEAL).append("' stroke-width='1.8'/>");
        svg.append("<rect x='290' y='").append(138).append("' width='126' height='44' rx='8' fill='#FFFFFF' stroke='").append(TEAL).append("' stroke-width='1.6'/>");
        appendText(svg, 353, 164, truncate(feedback, 18), 10.5, TEAL, true);
        // The return path runs from the feedback block's left edge back to x 148 and up to the
        // junction. The arrowhead tip at y 94 sits exactly on the bottom of the radius-16 junction
        // circle centred at 78.
        svg.append("<polyline points='290,").append(160).append(" 148,").append(160).append(" 148,").append(100).append("' fill='none' stroke='").append(TEAL).append("' stroke-width='1.8'/>");
        svg.append("<polygon points='148,").append(94).append(" 143,").append(104).append(" 153,").append(104).append("' fill='").append(TEAL).append("'/>");
        if (!tf.isEmpty()) {
            svg.append("<rect x='110' y='198' width='460' height='26' rx='7' fill='").append(TEAL_LIGHT).append("' stroke='").append(BORDER).append("' stroke-width='1'/>");
            appendText(svg, 340, 215, truncate(tf, 62), 10.2, TEAL, true);
        }
        return svg.append("</svg>").toString();
    }

    /**
     * Draws a central body box with one arrow per force pointing outward from the box edge, plus a
     * small y/x axis legend. Each force object supplies a "label" (default F1, F2, …) and a "dir"
     * text that is read by keywords. Null entries are skipped but still use up a colour slot.
     */
    static String renderFreeBody(JSONObject spec) {
        String body = spec.optString("body", "Mass m").trim();
        JSONArray forces = spec.optJSONArray("forces");
        // Between 1 and 8 forces are accepted; with none there is nothing to show.
        if (forces == null || forces.length() == 0 || forces.length() > 8) return "";
        StringBuilder svg = startSvg(680, 236);
        svg.append("<line x1='38' y1='64' x2='38' y2='28' stroke='").append(MUTED).append("' stroke-width='1.4'/>");
        svg.append("<line x1='38' y1='64' x2='74' y2='64' stroke='").append(MUTED).append("' stroke-width='1.4'/>");
        appendText(svg, 38, 22, "y", 9.5, MUTED, true);
        appendText(svg, 82, 67, "x", 9.5, MUTED, true);
        svg.append("<rect x='").append(288).append("' y='").append(86).append("' width='104' height='64' rx='8' fill='").append(TEAL_LIGHT).append("' stroke='").append(TEAL).append("' stroke-width='2'/>");
        appendText(svg, 340, 122, truncate(body, 14), 11.0, TEAL, true);
        String[] colors = {CRIMSON, SAGE, AMBER, TEAL, "#5B4B8A"};
        for (int i = 0; i < forces.length(); i++) {
            JSONObject force = forces.optJSONObject(i);
            if (force == null) continue;
            String label = force.optString("label", "F" + (i + 1)).trim();
            String direction = force.optString("dir", "right").trim().toLowerCase(Locale.ROOT);
            // Direction words are matched by substring and compass letters exactly. So "up-right"
            // sets dx = 1 and dy = −1, while "ne" matches neither letter rule. SVG y grows
            // downward, hence "up" gives dy = −1. A text containing both "left" and "right" ends
            // up pointing left, because the later check wins.
            double dx = direction.contains("right") || direction.equals("e") ? 1 : 0;
            if (direction.contains("left") || direction.equals("w")) dx = -1;
            double dy = direction.contains("up") || direction.equals("n") ? -1 : 0;
            if (direction.contains("down") || direction.equals("s")) dy = 1;
            double magnitude = Math.hypot(dx, dy);
            // An unrecognised direction leaves a zero vector. It is replaced by "right" so the
            // division below never divides by zero.
            if (magnitude < .1) { dx = 1; dy = 0; magnitude = 1; }
            // Normalising keeps diagonal arrows on the same length scale: "up-right" becomes
            // (0.707, −0.707).
            dx /= magnitude; dy /= magnitude;
            // Arrows start on an ellipse just outside the 104×64 box (half sizes 54 and 34 against
            // the box's 52 and 32) and reach 68 across or 54 down. Example "up": from (340, 84) to
            // (340, 30). Example "right": from (394, 118) to (462, 118).
            int x1 = 340 + roundToInt(dx * 54), y1 = 118 + roundToInt(dy * 34);
            int x2 = x1 + roundToInt(dx * 68), y2 = y1 + roundToInt(dy * 54);
            String color = colors[i % colors.length];
            svg.append("<line x1='").append(x1).append("' y1='").append(y1).append("' x2='").append(x2).append("' y2='").append(y2).append("' stroke='").append(color).append("' stroke-width='2.6' stroke-linecap='round'/>");
            // The arrowhead tip is 7 beyond the shaft end along (dx, dy). The two base corners are
            // 4 back and 5 to each side along the perpendicular (−dy, dx), so the head turns with
            // the force.
            svg.append("<polygon points='").append(x2 + roundToInt(dx * 7)).append(',').append(y2 + roundToInt(dy * 7)).append(' ').append(x2 - roundToInt(dx * 4) + roundToInt(-dy * 5)).append(',').append(y2 - roundToInt(dy * 4) + roundToInt(dx * 5)).append(' ').append(x2 - roundToInt(dx * 4) - roundToInt(-dy * 5)).append(',').append(y2 - roundToInt(dy * 4) - roundToInt(dx * 5)).append("' fill='").append(color).append("'/>");
            int labelX = x2 + roundToInt(dx * 48), labelY = y2 + roundToInt(dy * 18);
            // The label sits beyond the tip and is then clamped into x 60–620 and y 18–222 to stay
            // on the 680×236 canvas. Horizontal forces get 4 extra units so the text centres on
            // the arrow line.
            appendText(svg, Math.max(60, Math.min(620, labelX)), Math.max(18, Math.min(222, labelY + (dy == 0 ? 4 : 0))), truncate(label, 16), 10.2, color, true);
        }
        return svg.append("</svg>").toString();
    }

    /**
     * Draws a supply–demand cross, one curve shifted by 54 units, both equilibria with dashed
     * guide lines, and an outcome box. All inputs have defaults, so a diagram is always returned.
     */
    static String renderEconShift(JSONObject spec) {
        String xLabel = spec.optString("xLabel", "Quantity (Q)").trim();
        String yLabel = spec.optString("yLabel", "Price (P)").trim();
        String d1Label = spec.optString("demandLabel", "D").trim();
        String s1Label = spec.optString("supplyLabel", "S").trim();
        String shift = spec.optString("shift", "demand_right").trim().toLowerCase(Locale.ROOT);
        String result = spec.optString("outcome", "").trim();
        StringBuilder svg = startSvg(680, 240);
        svg.append("<line x1='").append(64).append("' y1='").append(186).append("' x2='").append(64).append("' y2='").append(26).append("' stroke='").append(INK).append("' stroke-width='1.6'/>");
        svg.append("<line x1='").append(64).append("' y1='").append(186).append("' x2='").append(472).append("' y2='").append(186).append("' stroke='").append(INK).append("' stroke-width='1.6'/>");
        appendText(svg, 30, 106, truncate(yLabel, 12), 10.0, INK, true);
        appendText(svg, 268, 224, truncate(xLabel, 24), 10.5, INK, true);
        // Demand runs down from (132, 42) to (404, 170), and supply runs up from (132, 170) to
        // (404, 42). The two symmetric lines cross at their midpoint (268, 106), where E₁ is drawn
        // below.
        svg.append("<line x1='").append(132).append("' y1='").append(42).append("' x2='").append(404).append("' y2='").append(170).append("' stroke='").append(TEAL).append("' stroke-width='2.4'/>");
        appendText(svg, 418, 174, d1Label + "₁", 10.5, TEAL, true);
        svg.append("<line x1='").append(132).append("' y1='").append(170).append("' x2='").append(404).append("' y2='").append(42).append("' stroke='").append(SAGE).append("' stroke-width='2.4'/>");
        appendText(svg, 418, 44, s1Label + "₁", 10.5, SAGE, true);
        // The shifted curve is demand when "shift" starts with "demand", "is" or "ad"; every other
        // value moves supply.
        boolean demand = shift.startsWith("demand") || shift.startsWith("is") || shift.startsWith("ad");
        // The shift goes right only for values ending "_right" or "_increase", or exactly "right".
        // Anything else, such as "supply_left" or "up", shifts left.
        boolean forward = shift.endsWith("_right") || shift.endsWith("_increase") || shift.equals("right");
        int delta = forward ? 54 : -54;
        if (demand) {
            svg.append("<line x1='").append(132 + delta).append("' y1='").append(42).append("' x2='").append(404 + delta).append("' y2='").append(170).append("' stroke='").append(CRIMSON).append("' stroke-width='2.3' stroke-dasharray='6,4'/>");
            appendText(svg, Math.min(460, 418 + delta), 160, d1Label + "₂", 10.5, CRIMSON, true);
        } else {
            svg.append("<line x1='").append(132 + delta).append("' y1='").append(170).append("' x2='").append(404 + delta).append("' y2='").append(42).append("' stroke='").append(CRIMSON).append("' stroke-width='2.3' stroke-dasharray='6,4'/>");
            appendText(svg, Math.min(460, 418 + delta), 56, s1Label + "₂", 10.5, CRIMSON, true);
        }
        svg.append("<line x1='").append(64).append("' y1='").append(106).append("' x2='").append(268).append("' y2='").append(106).append("' stroke='").append(BORDER).append("' stroke-width='1.1' stroke-dasharray='3,3'/>");
        svg.append("<line x1='").append(268).append("' y1='").append(106).append("' x2='").append(268).append("' y2='").append(186).append("' stroke='").append(BORDER).append("' stroke-width='1.1' stroke-dasharray='3,3'/>");
        svg.append("<circle cx='").append(268).append("' cy='").append(106).append("' r='4.5' fill='").append(INK).append("'/>");
        appendText(svg, 252, 98, "E₁", 10.0, INK, true);
        // Moving one line sideways by 54 moves the crossing half as far across and, with slopes of
        // 128/272, about 12.7 up or down, rounded to 13. Example demand right: the new lines meet
        // near (295, 93.3), drawn at (295, 93). A demand increase raises price (smaller y); a
        // supply increase lowers it.
        int p2Y = 106 + (demand ? (forward ? -13 : 13) : (forward ? 13 : -13));
        int p2X = 268 + delta / 2;
        svg.append("<line x1='").append(64).append("' y1='").append(p2Y).append("' x2='").append(p2X).append("' y2='").append(p2Y).append("' stroke='").append(CRIMSON).append("' stroke-width='1.1' stroke-dasharray='3,3'/>");
        svg.append("<line x1='").append(p2X).append("' y1='").append(p2Y).append("' x2='").append(p2X).append("' y2='").append(186).append("' stroke='").append(CRIMSON).append("' stroke-width='1.1' stroke-dasharray='3,3'/>");
        svg.append("<circle cx='").append(p2X).append("' cy='").append(p2Y).append("' r='5' fill='").append(CRIMSON).append("'/>");
        appendText(svg, p2X + 16, p2Y - 8, "E₂", 10.0, CRIMSON, true);
        // Without an explicit "outcome", the text follows from the same two flags. Demand right
        // gives "P ↑ , Q ↑", supply right gives "P ↓ , Q ↑", and the left cases reverse both
        // arrows.
        if (result.isEmpty()) result = demand ? (forward ? "P ↑ , Q ↑" : "P ↓ , Q ↓") : (forward ? "P ↓ , Q ↑" : "P ↑ , Q ↓");
        svg.append("<rect x='496' y='52' width='168' height='108' rx='10' fill='").append(AMBER_LIGHT).append("' stroke='").append(AMBER).append("' stroke-width='1.3'/>");
        appendText(svg, 580, 78, "نتیجه تعادل جدید", 10.5, "#8C5810", true);
        appendWrapped(svg, 580, 106, result, 22, 3, 10.0, INK);
        return svg.append("</svg>").toString();
    }

    /**
     * Draws four cards in a 2×2 grid with an optional title above. A quadrant may be an object
     * (title or label, body or detail) or a bare string, which is used as body text with no
     * heading.
     */
    static String renderMatrix2x2(JSONObject spec) {
        JSONArray quadrants = spec.optJSONArray("quadrants");
        // Fewer than four quadrants draws nothing; entries beyond the fourth are ignored.
        if (quadrants == null || quadrants.length() < 4) return "";
        StringBuilder svg = startSvg(680, 236);
        String title = spec.optString("title", "").trim();
        if (!title.isEmpty()) appendText(svg, 340, 20, truncate(title, 54), 11.5, TEAL, true);
        // A title pushes the grid 14 units down. The lower row then ends at 30 + 106 + 92 = 228,
        // inside the 236-tall canvas.
        int y0 = title.isEmpty() ? 16 : 30;
        String[] colors = {TEAL, SAGE, AMBER, CRIMSON};
        String[] backs = {TEAL_LIGHT, SAGE_LIGHT, AMBER_LIGHT, CRIMSON_LIGHT};
        for (int i = 0; i < 4; i++) {
            JSONObject quadrant = quadrants.optJSONObject(i);
            String qTitle = quadrant != null ? quadrant.optString("title", quadrant.optString("label", "")) : "";
            String body = quadrant != null ? quadrant.optString("body", quadrant.optString("detail", "")) : quadrants.optString(i, "");
            // Row-major order: index 0 is top-left, 1 top-right, 2 bottom-left and 3 bottom-right.
            // That gives x 19 or 347, and each quadrant has its own colour pair.
            int col = i % 2, row = i / 2;
            int x = 19 + col * 328, y = y0 + row * 106;
            svg.append("<rect x='").append(x).append("' y='").append(y).append("' width='").append(314).append("' height='").append(92).append("' rx='9' fill='").append(backs[i]).append("' stroke='").append(colors[i]).append("' stroke-width='1.4'/>");
            appendText(svg, x + 157, y + 22, truncate(qTitle, 34), 10.5, colors[i], true);
            appendWrapped(svg, x + 157, y + 44, body, 42, 3, 9.3, INK);
        }
        return svg.append("</svg>").toString();
    }

    /**
     * Draws a rule band on top, an exceptions card on the left, an elements card on the right and
     * a conclusion band at the bottom. The conclusion comes from "effect", else "conclusion". An
     * empty issue or exceptions field falls back to fixed Persian wording.
     */
    static String renderLegalIrac(JSONObject spec) {
        String issue = spec.optString("issue", "").trim();
        String rule = spec.optString("rule", "").trim();
        String elements = spec.optString("elements", "").trim();
        String exceptions = spec.optString("exceptions", "").trim();
        String conclusion = spec.optString("effect", spec.optString("conclusion", "")).trim();
        // At least a rule or an elements list is needed; an issue alone is not enough.
        if (rule.isEmpty() && elements.isEmpty()) return "";
        StringBuilder svg = startSvg(680, 240);
        svg.append("<rect x='24' y='14' width='632' height='48' rx='9' fill='").append(TEAL).append("'/>");
        appendText(svg, 340, 34, truncate(issue.isEmpty() ? "قاعده و ماده قانونی" : issue, 64), 10.8, "#FFFFFF", true);
        // The rule line is the only non-bold text in the band and is capped at 72 characters.
        appendText(svg, 340, 52, truncate(rule, 72), 9.8, "#FFFFFF", false);
        // Short vertical stubs link the top band to the two cards below it.
        svg.append("<line x1='").append(186).append("' y1='").append(60).append("' x2='").append(186).append("' y2='").append(78).append("' stroke='").append(TEAL).append("' stroke-width='1.8'/>");
        svg.append("<line x1='").append(494).append("' y1='").append(60).append("' x2='").append(494).append("' y2='").append(78).append("' stroke='").append(CRIMSON).append("' stroke-width='1.8'/>");
        svg.append("<rect x='24' y='80' width='304' height='92' rx='9' fill='").append(CRIMSON_LIGHT).append("' stroke='").append(CRIMSON).append("' stroke-width='1.4'/>");
        appendText(svg, 176, 100, "استثنائات و دفاعیات", 10.5, CRIMSON, true);
        appendWrapped(svg, 176, 122, exceptions.isEmpty() ? "بدون استثنای خاص در منبع" : exceptions, 38, 3, 9.4, INK);
        svg.append("<rect x='352' y='80' width='304' height='92' rx='9' fill='").append(SAGE_LIGHT).append("' stroke='").append(SAGE).append("' stroke-width='1.4'/>");
        appendText(svg, 504, 100, "ارکان و شرایط تحقق", 10.5, SAGE, true);
        appendWrapped(svg, 504, 122, elements, 38, 3, 9.4, INK);
        svg.append("<line x1='").append(340).append("' y1='").append(172).append("' x2='").append(340).append("' y2='").append(188).append("' stroke='").append(AMBER).append("' stroke-width='2'/>");
        svg.append("<rect x='24' y='190' width='632' height='36' rx='8' fill='").append(AMBER_LIGHT).append("' stroke='").append(AMBER).append("' stroke-width='1.4'/>");
        appendText(svg, 340, 212, "اثر حقوقی و ضمانت اجرا: " + truncate(conclusion, 62), 10.2, "#8C5810", true);
        return svg.append("</svg>").toString();
    }

    /**
     * Draws a root box on the left with 2–4 branch boxes fanning to the right. Each branch can add
     * a probability on its edge and an outcome box further right. Branches must be objects; a null
     * entry leaves its row empty.
     */
    static String renderProbTree(JSONObject spec) {
        String root = spec.optString("root", "Start").trim();
        JSONArray branches = spec.optJSONArray("branches");
        if (branches == null || branches.length() < 2 || branches.length() > 4) return "";
        int count = branches.length();
        StringBuilder svg = startSvg(680, 226);
        svg.append("<rect x='22' y='").append(91).append("' width='128' height='44' rx='9' fill='").append(TEAL).append("'/>");
        appendText(svg, 86, 117, truncate(root, 16), 10.5, "#FFFFFF", true);
        // The 182-unit column is split into equal rows, and each branch is centred in its row.
        // Example: 3 branches give yStep 60 and centres at y 52, 112 and 172; 4 give 45 and
        // centres 44, 89, 134 and 179.
        int yStep = 182 / count;
        for (int i = 0; i < count; i++) {
            JSONObject branch = branches.optJSONObject(i);
            if (branch == null) continue;
            int y = 22 + i * yStep + yStep / 2;
            String label = branch.optString("label", "").trim();
            String probability = branch.optString("prob", "").trim();
            String outcome = branch.optString("outcome", "").trim();
            // Every edge starts at the root box's right edge (x 150) at y 113, the box's vertical
            // centre (91 + 22).
            svg.append("<line x1='").append(150).append("' y1='").append(113).append("' x2='").append(264).append("' y2='").append(y).append("' stroke='").append(TEAL).append("' stroke-width='1.8'/>");
            // The probability label sits at the edge's vertical midpoint, raised 5 units so it
            // clears the line.
            if (!probability.isEmpty()) appendText(svg, 204, (113 + y) / 2 - 5, truncate(probability, 12), 9.2, CRIMSON, true);
            svg.append("<rect x='266' y='").append(y - 18).append("' width='134' height='36' rx='8' fill='").append(TEAL_LIGHT).append("' stroke='").append(TEAL).append("' stroke-width='1.4'/>");
            appendText(svg, 330, y + 4, truncate(label, 18), 9.8, INK, true);
            if (!outcome.isEmpty()) {
                svg.append("<line x1='").append(400).append("' y1='").append(y).append("' x2='").append(486).append("' y2='").append(y).append("' stroke='").append(SAGE).append("' stroke-width='1.6'/>");
                svg.append("<rect x='488' y='").append(y - 18).append("' width='168' height='36' rx='8' fill='").append(SAGE_LIGHT).append("' stroke='").append(SAGE).append("' stroke-width='1.4'/>");
                appendText(svg, 572, y + 4, truncate(outcome, 22), 9.6, SAGE, true);
            }
        }
        return svg.append("</svg>").toString();
    }

    /**
     * Draws an infinite square well between x 156 and 524 with 2–4 standing-wave levels. Each
     * level's dashed line sits at a height proportional to n². Its wave is sin(nπx/L) sampled
     * along the well, giving n half-waves that reach zero at both walls.
     */
    static String renderQuantumWell(JSONObject spec) {
        // "levels" defaults to 3 and is clamped to 2–4, which also keeps the colour index within
        // its four entries.
        int levels = Math.max(2, Math.min(4, spec.optInt("levels", 3)));
        String title = spec.optString("title", "Infinite Potential Well · ψₙ(x) & Eₙ").trim();
        StringBuilder svg = startSvg(680, 238);
        appendText(svg, 340, 20, truncate(title, 54), 11.0, TEAL, true);
        svg.append("<rect x='54' y='").append(34).append("' width='").append(102).append("' height='").append(164).append("' fill='#F1F5F8'/>");
        svg.append("<rect x='").append(524).append("' y='").append(34).append("' width='").append(102).append("' height='").append(164).append("' fill='#F1F5F8'/>");
        svg.append("<polyline points='").append(156).append(',').append(34).append(' ').append(156).append(',').append(198).append(' ').append(524).append(',').append(198).append(' ').append(524).append(',').append(34).append("' fill='none' stroke='").append(INK).append("' stroke-width='2.4'/>");
        appendText(svg, 102, 54, "V = ∞", 10.5, MUTED, true); appendText(svg, 616, 54, "V = ∞", 10.5, MUTED, true);
        appendText(svg, 156, 216, "x = 0", 10.0, INK, true); appendText(svg, 524, 216, "x = L", 10.0, INK, true);
        String[] levelColors = {TEAL, SAGE, AMBER, CRIMSON};
        for (int n = 1; n <= levels; n++) {
            int energy = n * n;
            // Energies are scaled by levels² + 1 so the top level stays below the title. Example
            // with 3 levels: n = 1, 2, 3 give 1/10, 4/10 and 9/10 of 130, so y = 167, 128 and 63.
            int y = 180 - roundToInt(energy / (levels * levels + 1.0) * 130);
            String color = levelColors[(n - 1) % levelColors.length];
            svg.append("<line x1='").append(160).append("' y1='").append(y).append("' x2='").append(520).append("' y2='").append(y).append("' stroke='").append(BORDER).append("' stroke-width='1.2' stroke-dasharray='4,3'/>");
            StringBuilder path = new StringBuilder();
            // 49 points (i = 0 to 48) step across the 368-unit well with an amplitude of 14 units.
            // Subtracting from y draws positive lobes upward.
            for (int i = 0; i <= 48; i++) {
                double t = i / 48.0;
                int x = 156 + roundToInt(368 * t);
                int waveY = y - roundToInt(14 * Math.sin(n * Math.PI * t));
                path.append(i == 0 ? "M " : " L ").append(x).append(' ').append(waveY);
            }
            svg.append("<path d='").append(path).append("' fill='none' stroke='").append(color).append("' stroke-width='2.2'/>");
            // Labels give the energy as a multiple of the ground level, e.g. "n=3 (9E₁)".
            appendText(svg, 566, y + 4, "n=" + n + " (" + energy + "E₁)", 9.5, color, true);
        }
        return svg.append("</svg>").toString();
    }

    /**
     * Draws a T-account with up to five debit and five credit rows, column totals and a balance
     * banner. Text and column order switch to the Persian set when the account name or any entry
     * contains Arabic-script characters. Rows may be objects (label or item, amount) or bare
     * strings. The canvas height grows with the longer column.
     */
    static String renderTAccount(JSONObject spec) {
        // The heading prefers "title", then "account", then a fixed default.
        String accountName = spec.optString("title", spec.optString("account", "حساب کل (T-Account)")).trim();
        JSONArray debits = spec.optJSONArray("debits");
        JSONArray credits = spec.optJSONArray("credits");
        // Returns "" only when both sides are missing or empty. A one-sided account is drawn with
        // a zero total on the other side.
        if ((debits == null || debits.length() == 0) && (credits == null || credits.length() == 0)) return "";
        int debitRows = debits == null ? 0 : Math.min(5, debits.length());
        int creditRows = credits == null ? 0 : Math.min(5, credits.length());
        // At least one row is reserved, so an account with only one side still gets a body.
        int rows = Math.max(1, Math.max(debitRows, creditRows));
        boolean persian = accountName.matches("(?s).*[\\u0600-\\u06FF].*") || hasPersianInArray(debits) || hasPersianInArray(credits);
        int bodyTop = 58;
        // Height grows by 26 per row. Example: 3 rows give bodyHeight 106, bottom 164 and canvas
        // height 212. That leaves room for the totals at bottom + 6 and the banner from bottom +
        // 18 to bottom + 44.
        int bodyHeight = 28 + rows * 26;
        int bottom = bodyTop + bodyHeight;
        int svgHeight = bottom + 48;
        StringBuilder svg = startSvg(680, svgHeight);
        svg.append("<rect x='110' y='").append(12).append("' width='460' height='32' rx='8' fill='").append(TEAL).append("'/>");
        appendText(svg, 340, 32, truncate(accountName, 44), 11.2, "#FFFFFF", true);
        svg.append("<line x1='").append(40).append("' y1='").append(bodyTop).append("' x2='").append(640).append("' y2='").append(bodyTop).append("' stroke='").append(INK).append("' stroke-width='2.6'/>");
        svg.append("<line x1='").append(340).append("' y1='").append(bodyTop).append("' x2='").append(340).append("' y2='").append(bottom).append("' stroke='").append(INK).append("' stroke-width='2.6'/>");
        // In Persian mode the debit column moves to the right half (x 490) and credit to the left
        // (x 190), matching right-to-left reading. The teal tint and debit heading follow leftCx
        // and the amber ones follow rightCx, so each column keeps its colour wherever it sits.
        int leftCx = persian ? 490 : 190; int rightCx = persian ? 190 : 490;
        svg.append("<rect x='").append(leftCx - 134).append("' y='").append(bodyTop + 4).append("' width='268' height='22' rx='5' fill='").append(TEAL_LIGHT).append("'/>");
        svg.append("<rect x='").append(rightCx - 134).append("' y='").append(bodyTop + 4).append("' width='268' height='22' rx='5' fill='").append(AMBER_LIGHT).append("'/>");
        appendText(svg, leftCx, bodyTop + 19, persian ? "بدهکار (Debit)" : "Debit (Dr)", 10.0, TEAL, true);
        appendText(svg, rightCx, bodyTop + 19, persian ? "بستانکار (Credit)" : "Credit (Cr)", 10.0, "#8C5810", true);
        double totalDr = 0, totalCr = 0;
        for (int i = 0; i < debitRows; i++) {
            JSONObject row = debits.optJSONObject(i);
            String itemLabel = row != null ? row.optString("label", row.optString("item", "")) : debits.optString(i, "");
            // Only object rows add to the totals; bare-string rows show their text and add 0.
            double val = row != null ? parseAmount(row.opt("amount")) : 0; totalDr += val;
            // The amount text is shown only when an "amount" key exists. A row without one shows
            // just its label and still adds 0.
            String valStr = row != null && row.has("amount") ? formatMoney(val) : "";
            appendText(svg, leftCx, bodyTop + 46 + i * 26, truncate(itemLabel + (valStr.isEmpty() ? "" : "  :  " + valStr), 34), 9.6, INK, false);
        }
        for (int i = 0; i < creditRows; i++) {
            JSONObject row = credits.optJSONObject(i);
            String itemLabel = row != null ? row.optString("label", row.optString("item", "")) : credits.optString(i, "");
            double val = row != null ? parseAmount(row.opt("amount")) : 0; totalCr += val;
            String valStr = row != null && row.has("amount") ? formatMoney(val) : "";
            appendText(svg, rightCx, bodyTop + 46 + i * 26, truncate(itemLabel + (valStr.isEmpty() ? "" : "  :  " + valStr), 34), 9.6, INK, false);
        }
        int totalY = bottom - 12;
        svg.append("<line x1='").append(52).append("' y1='").append(totalY).append("' x2='").append(328).append("' y2='").append(totalY).append("' stroke='").append(BORDER).append("' stroke-width='1.5'/>"); svg.append("<line x1='").append(352).append("' y1='").append(totalY).append("' x2='").append(628).append("' y2='").append(totalY).append("' stroke='").append(BORDER).append("' stroke-width='1.5'/>");
        appendText(svg, leftCx, bottom + 6, (persian ? "جمع بدهکار: " : "Total Dr: ") + formatMoney(totalDr), 10.0, TEAL, true); appendText(svg, rightCx, bottom + 6, (persian ? "جمع بستانکار: " : "Total Cr: ") + formatMoney(totalCr), 10.0, "#8C5810", true);
        double diff = totalDr - totalCr; String message; String color; String bg;
        // A difference under half a cent counts as balanced, absorbing floating-point error from
        // summing decimals. Example: debits 1,200 and 300.50 against a credit of 1,500 give diff
        // 0.5, so the banner reads "Debit Balance: 0.50".
        if (Math.abs(diff) < 0.005) { message = persian ? "تراز کامل (بدهکار = بستانکار) ✓" : "Balanced (Dr = Cr) ✓"; color = SAGE; bg = SAGE_LIGHT; } else if (diff > 0) { message = (persian ? "مانده بدهکار: " : "Debit Balance: ") + formatMoney(diff); color = TEAL; bg = TEAL_LIGHT; } else { message = (persian ? "مانده بستانکار: " : "Credit Balance: ") + formatMoney(-diff); color = CRIMSON; bg = CRIMSON_LIGHT; }
        svg.append("<rect x='170' y='").append(bottom + 18).append("' width='340' height='26' rx='8' fill='").append(bg).append("' stroke='").append(color).append("' stroke-width='1.2'/>");
        appendText(svg, 340, bottom + 35, truncate(message, 42), 9.8, color, true);
        return svg.append("</svg>").toString();
    }

    /**
     * Draws a single loop: the source on the left side, series components along the top wire and a
     * ground symbol under the bottom wire. With three or more components, the last one sits on the
     * right side. Up to four components are read, and with none the loop defaults to R, L and C.
     * An optional equation banner goes under the circuit.
     */
    static String renderCircuitDiagram(JSONObject spec) {
        String source = spec.optString("source", "V_s").trim();
        // An explicit boolean "ac" wins. Otherwise the source counts as AC when its name contains
        // "ac" in any case, or a "~". AC draws the sine symbol instead of + and −.
        boolean ac = spec.optBoolean("ac", source.toLowerCase(Locale.ROOT).contains("ac") || source.contains("~"));
        JSONArray components = spec.optJSONArray("components");
        List<String[]> comps = new ArrayList<>();
        if (components != null && components.length() > 0) {
            for (int i = 0; i < Math.min(4, components.length()); i++) {
                JSONObject component = components.optJSONObject(i);
                // Kinds are uppercased so the prefix matching in drawHorizontalCircuitElement
                // ignores case. A missing kind defaults to "R", and a missing label repeats the
                // kind.
                String kind = component != null ? component.optString("kind", "R").trim().toUpperCase(Locale.ROOT) : "R";
                String label = component != null ? component.optString("label", kind).trim() : kind;
                comps.add(new String[]{kind, label});
            }
        } else { comps.add(new String[]{"R", "R"}); comps.add(new String[]{"L", "L"}); comps.add(new String[]{"C", "C"}); }
        int n = comps.size();
        String equation = spec.optString("equation", spec.optString("formula", "")).trim();
        String title = spec.optString("title", "").trim();
        StringBuilder svg = startSvg(680, equation.isEmpty() ? 222 : 254);
        if (!title.isEmpty()) appendText(svg, 340, 24, truncate(title, 56), 11.0, TEAL, true);
        // Loop bounds: top wire at y 66, bottom at 178, sides at x 96 and 584. The source circle
        // is centred at y 122 (top + 56) with radius 22, so the left side wire is broken from 100
        // to 144.
        int left = 96, right = 584, top = 66, bottom = 178;
        svg.append("<line x1='").append(left).append("' y1='").append(top).append("' x2='").append(left).append("' y2='").append(top + 34).append("' stroke='").append(INK).append("' stroke-width='2.2'/>");
        svg.append("<circle cx='").append(left).append("' cy='").append(top + 56).append("' r='22' fill='").append(AMBER_LIGHT).append("' stroke='").append(AMBER).append("' stroke-width='2'/>");
        if (ac) svg.append("<path d='M ").append(left - 10).append(' ').append(top + 56).append(" Q ").append(left - 5).append(' ').append(top + 46).append(' ').append(left).append(' ').append(top + 56).append(" T ").append(left + 10).append(' ').append(top + 56).append("' fill='none' stroke='#8C5810' stroke-width='2'/>");
        else { appendText(svg, left, top + 48, "+", 12.0, "#8C5810", true); appendText(svg, left, top + 70, "−", 12.0, "#8C5810", true); }
        appendText(svg, left - 46, top + 60, truncate(source, 10), 10.0, "#8C5810", true);
        svg.append("<line x1='").append(left).append("' y1='").append(top + 78).append("' x2='").append(left).append("' y2='").append(bottom).append("' stroke='").append(INK).append("' stroke-width='2.2'/>");
        svg.append("<line x1='").append(left).append("' y1='").append(bottom).append("' x2='").append(right).append("' y2='").append(bottom).append("' stroke='").append(INK).append("' stroke-width='2.2'/>");
        // Ground symbol at the bottom wire's midpoint (x 340): a short drop and three bars
        // narrowing from 28 to 18 to 8 units.
        svg.append("<line x1='").append((left + right) / 2).append("' y1='").append(bottom).append("' x2='").append((left + right) / 2).append("' y2='").append(bottom + 12).append("' stroke='").append(INK).append("' stroke-width='2'/>");
        svg.append("<line x1='").append((left + right) / 2 - 14).append("' y1='").append(bottom + 12).append("' x2='").append((left + right) / 2 + 14).append("' y2='").append(bottom + 12).append("' stroke='").append(INK).append("' stroke-width='2'/>");
        svg.append("<line x1='").append((left + right) / 2 - 9).append("' y1='").append(bottom + 17).append("' x2='").append((left + right) / 2 + 9).append("' y2='").append(bottom + 17).append("' stroke='").append(INK).append("' stroke-width='1.8'/>");
        svg.append("<line x1='").append((left + right) / 2 - 4).append("' y1='").append(bottom + 22).append("' x2='").append((left + right) / 2 + 4).append("' y2='").append(bottom + 22).append("' stroke='").append(INK).append("' stroke-width='1.6'/>");
        // With three or more components the last one goes on the right side, so one fewer is
        // spaced along the top. Example default R, L, C: two top segments of 244 each, centred at
        // 218 and 462, with C on the right.
        int branchCount = n >= 3 ? n - 1 : n; int gap = (right - left) / branchCount; int x1 = left;
        for (int i = 0; i < branchCount; i++) {
            // The final segment always ends exactly at right, absorbing the remainder of the
            // integer division. Example with four components: 488/3 = 162, giving segment ends
            // 258, 420 and 584.
            String kind = comps.get(i)[0], label = comps.get(i)[1]; int x2 = i == branchCount - 1 ? right : left + (i + 1) * gap;
            drawHorizontalCircuitElement(svg, x1, x2, (x1 + x2) / 2, top, kind, label); x1 = x2;
        }
        // Current-direction arrow above the left end of the top wire. Its label comes from
        // "current" (default "I") and is not truncated.
        svg.append("<line x1='").append(left + 20).append("' y1='").append(top - 14).append("' x2='").append(left + 60).append("' y2='").append(top - 14).append("' stroke='").append(CRIMSON).append("' stroke-width='1.8'/>");
        svg.append("<polygon points='").append(left + 67).append(',').append(top - 14).append(' ').append(left + 58).append(',').append(top - 18).append(' ').append(left + 58).append(',').append(top - 10).append("' fill='").append(CRIMSON).append("'/>");
        appendText(svg, left + 42, top - 21, spec.optString("current", "I"), 9.8, CRIMSON, true);
        if (n >= 3) {
            String kind = comps.get(n - 1)[0], label = comps.get(n - 1)[1];
            // The right side wire is split around the vertical element, which occupies roughly y
            // 110–134.
            svg.append("<line x1='").append(right).append("' y1='").append(top).append("' x2='").append(right).append("' y2='").append(top + 44).append("' stroke='").append(INK).append("' stroke-width='2.2'/>");
            svg.append("<line x1='").append(right).append("' y1='").append(top + 68).append("' x2='").append(right).append("' y2='").append(bottom).append("' stroke='").append(INK).append("' stroke-width='2.2'/>");
            // On the right side only the capacitor has its own symbol: plates at y 116 and 128,
            // with leads filling the gaps to 110 and 134. Every other kind, including L and D, is
            // drawn as a plain box.
            if (kind.startsWith("C")) { svg.append("<line x1='").append(right - 18).append("' y1='").append(bottom - 62).append("' x2='").append(right + 18).append("' y2='").append(bottom - 62).append("' stroke='").append(TEAL).append("' stroke-width='2.6'/>"); svg.append("<line x1='").append(right - 18).append("' y1='").append(bottom - 50).append("' x2='").append(right + 18).append("' y2='").append(bottom - 50).append("' stroke='").append(TEAL).append("' stroke-width='2.6'/>"); svg.append("<line x1='").append(right).append("' y1='").append(bottom - 68).append("' x2='").append(right).append("' y2='").append(bottom - 62).append("' stroke='").append(INK).append("' stroke-width='2.2'/>"); svg.append("<line x1='").append(right).append("' y1='").append(bottom - 50).append("' x2='").append(right).append("' y2='").append(bottom - 44).append("' stroke='").append(INK).append("' stroke-width='2.2'/>"); } else svg.append("<rect x='").append(right - 12).append("' y='").append(bottom - 78).append("' width='24' height='44' rx='4' fill='").append(TEAL_LIGHT).append("' stroke='").append(TEAL).append("' stroke-width='2'/>");
            appendText(svg, right + 46, bottom - 52, truncate(label, 10), 10.0, TEAL, true);
        } else svg.append("<line x1='").append(right).append("' y1='").append(top).append("' x2='").append(right).append("' y2='").append(bottom).append("' stroke='").append(INK).append("' stroke-width='2.2'/>");
        if (!equation.isEmpty()) {
            svg.append("<rect x='120' y='").append(bottom + 36).append("' width='440' height='28' rx='8' fill='").append(TEAL_LIGHT).append("' stroke='").append(TEAL).append("' stroke-width='1.2'/>");
            // The equation text passes through ChemDiagramEngine.formatChemUnicode before
            // truncation.
            appendText(svg, 340, bottom + 54, truncate(ChemDiagramEngine.formatChemUnicode(equation), 54), 10.0, TEAL, true);
        }
        return svg.append("</svg>").toString();
    }

    /**
     * Draws one series element centred at cx on the horizontal wire from x1 to x2. The element
     * body always spans cx − 28 to cx + 28, and the leads fill the rest. The kind is matched by
     * its first letter: L inductor, C capacitor, D diode, anything else a resistor zigzag.
     */
    private static void drawHorizontalCircuitElement(StringBuilder svg, int x1, int x2, int cx, int y, String kind, String label) {
        svg.append("<line x1='").append(x1).append("' y1='").append(y).append("' x2='").append(cx - 28).append("' y2='").append(y).append("' stroke='").append(INK).append("' stroke-width='2.2'/>");
        svg.append("<line x1='").append(cx + 28).append("' y1='").append(y).append("' x2='").append(x2).append("' y2='").append(y).append("' stroke='").append(INK).append("' stroke-width='2.2'/>");
        if (kind.startsWith("L")) {
            StringBuilder path = new StringBuilder();
            int sx = cx - 28;
            path.append("M ").append(sx).append(' ').append(y);
            // Four quadratic humps, each 14 wide and bulging 18 above the wire, cover the 56-unit
            // body exactly.
            for (int j = 0; j < 4; j++) path.append(" Q ").append(sx + j * 14 + 7).append(' ').append(y - 18).append(' ').append(sx + j * 14 + 14).append(' ').append(y);
            svg.append("<path d='").append(path).append("' fill='none' stroke='").append(SAGE).append("' stroke-width='2.4'/>");
            appendText(svg, cx, y + 26, truncate(label, 14), 10.0, SAGE, true);
        } else if (kind.startsWith("C")) {
            // The capacitor extends the leads inward to cx ± 6, leaving a 12-unit gap between the
            // two plates.
            svg.append("<line x1='").append(cx - 28).append("' y1='").append(y).append("' x2='").append(cx - 6).append("' y2='").append(y).append("' stroke='").append(INK).append("' stroke-width='2.2'/>");
            svg.append("<line x1='").append(cx + 6).append("' y1='").append(y).append("' x2='").append(cx + 28).append("' y2='").append(y).append("' stroke='").append(INK).append("' stroke-width='2.2'/>");
            svg.append("<line x1='").append(cx - 6).append("' y1='").append(y - 16).append("' x2='").append(cx - 6).append("' y2='").append(y + 16).append("' stroke='").append(TEAL).append("' stroke-width='2.6'/>");
            svg.append("<line x1='").append(cx + 6).append("' y1='").append(y - 16).append("' x2='").append(cx + 6).append("' y2='").append(y + 16).append("' stroke='").append(TEAL).append("' stroke-width='2.6'/>");
            appendText(svg, cx, y + 32, truncate(label, 14), 10.0, TEAL, true);
        } else if (kind.startsWith("D")) {
            // A triangle points toward +x with a bar at cx + 12, so the forward direction reads
            // left to right. The extra lines extend the leads to the triangle and the bar.
            svg.append("<polygon points='").append(cx - 14).append(',').append(y - 12).append(' ').append(cx - 14).append(',').append(y + 12).append(' ').append(cx + 10).append(',').append(y).append("' fill='").append(CRIMSON_LIGHT).append("' stroke='").append(CRIMSON).append("' stroke-width='2'/>");
            svg.append("<line x1='").append(cx + 12).append("' y1='").append(y - 13).append("' x2='").append(cx + 12).append("' y2='").append(y + 13).append("' stroke='").append(CRIMSON).append("' stroke-width='2.4'/>");
            svg.append("<line x1='").append(x1).append("' y1='").append(y).append("' x2='").append(cx - 14).append("' y2='").append(y).append("' stroke='").append(INK).append("' stroke-width='2.2'/>");
            svg.append("<line x1='").append(cx + 12).append("' y1='").append(y).append("' x2='").append(cx + 28).append("' y2='").append(y).append("' stroke='").append(INK).append("' stroke-width='2.2'/>");
            appendText(svg, cx, y + 28, truncate(label, 14), 10.0, CRIMSON, true);
        } else {
            StringBuilder path = new StringBuilder();
            int sx = cx - 28;
            path.append("M ").append(sx).append(' ').append(y);
            // Six equal steps of 56/6 ≈ 9.33 cross the body. The five inner vertices alternate 10
            // above and 10 below the wire: j = 1 at sx + 9, y − 10, and j = 2 at sx + 19, y + 10.
            double width = 28 * 2.0 / 6;
            for (int j = 1; j < 6; j++) path.append(" L ").append(sx + roundToInt(j * width)).append(' ').append(y + (j % 2 == 1 ? -10 : 10));
            path.append(" L ").append(cx + 28).append(' ').append(y);
            svg.append("<path d='").append(path).append("' fill='none' stroke='").append(TEAL).append("' stroke-width='2.3' stroke-linejoin='round'/>");
            appendText(svg, cx, y + 26, truncate(label, 14), 10.0, TEAL, true);
        }
    }

    /**
     * Draws a simply supported beam (pin at left, roller at right) with either a central point
     * load or a uniformly distributed load, then the matching shear and bending-moment diagrams
     * beneath it. The diagrams are shape templates. vMax and mMax are only text, defaulting to the
     * standard values for each load case.
     */
    static String renderBeamDiagram(JSONObject spec) {
        String loadType = spec.optString("loadType", "point").trim().toLowerCase(Locale.ROOT);
        // A distributed load is chosen when "loadType" contains "dist", "udl" or "uniform".
        // Everything else, including the default "point", gives the midspan point load.
        boolean udl = loadType.contains("dist") || loadType.contains("udl") || loadType.contains("uniform");
        String loadLabel = spec.optString("loadLabel", udl ? "w (kN/m)" : "P").trim();
        String span = spec.optString("lengthLabel", "L").trim();
        String vMax = spec.optString("vMax", udl ? "wL/2" : "P/2").trim();
        String mMax = spec.optString("mMax", udl ? "wL²/8" : "PL/4").trim();
        StringBuilder svg = startSvg(680, 290);
        appendText(svg, 340, 22, truncate(spec.optString("title", "نمودار تیر، نیروی برشی (V) و لنگر خمشی (M)"), 58), 10.8, TEAL, true);
        int left = 110, right = 570, bar = 78;
        svg.append("<rect x='").append(left).append("' y='").append(bar - 5).append("' width='").append(right - left).append("' height='10' rx='3' fill='").append(TEAL).append("'/>");
        svg.append("<polygon points='").append(left).append(',').append(bar + 5).append(' ').append(left - 12).append(',').append(bar + 20).append(' ').append(left + 12).append(',').append(bar + 20).append("' fill='").append(TEAL_LIGHT).append("' stroke='").append(TEAL).append("' stroke-width='1.5'/>");
        svg.append("<circle cx='").append(right).append("' cy='").append(bar + 13).append("' r='7' fill='").append(TEAL_LIGHT).append("' stroke='").append(TEAL).append("' stroke-width='1.5'/>");
        appendText(svg, left - 32, bar + 16, "Rₐ", 10.0, TEAL, true); appendText(svg, right + 32, bar + 16, "Rᵦ", 10.0, TEAL, true); appendText(svg, (left + right) / 2, bar + 20, span, 9.5, MUTED, false);
        // Load arrows are placed every 46 units from x 130 up to 550, giving ten arrows (130 to
        // 544) under a line at bar − 36.
        if (udl) { svg.append("<line x1='").append(left).append("' y1='").append(bar - 36).append("' x2='").append(right).append("' y2='").append(bar - 36).append("' stroke='").append(CRIMSON).append("' stroke-width='1.8'/>"); for (int x = left + 20; x <= right - 20; x += 46) { svg.append("<line x1='").append(x).append("' y1='").append(bar - 36).append("' x2='").append(x).append("' y2='").append(bar - 10).append("' stroke='").append(CRIMSON).append("' stroke-width='1.5'/>"); svg.append("<polygon points='").append(x).append(',').append(bar - 5).append(' ').append(x - 3).append(',').append(bar - 12).append(' ').append(x + 3).append(',').append(bar - 12).append("' fill='").append(CRIMSON).append("'/>"); } appendText(svg, (left + right) / 2, bar - 41, truncate(loadLabel, 18), 9.6, CRIMSON, true); }
        else { int mid = (left + right) / 2; svg.append("<line x1='").append(mid).append("' y1='").append(bar - 40).append("' x2='").append(mid).append("' y2='").append(bar - 11).append("' stroke='").append(CRIMSON).append("' stroke-width='2.4'/>"); svg.append("<polygon points='").append(mid).append(',').append(bar - 5).append(' ').append(mid - 5).append(',').append(bar - 14).append(' ').append(mid + 5).append(',').append(bar - 14).append("' fill='").append(CRIMSON).append("'/>"); appendText(svg, mid + 28, bar - 26, truncate(loadLabel, 16), 10.0, CRIMSON, true); }
        int vY = 156, vHeight = 28, mY = 266, mHeight = 48;
        svg.append("<line x1='").append(left - 14).append("' y1='").append(vY).append("' x2='").append(right + 14).append("' y2='").append(vY).append("' stroke='").append(BORDER).append("' stroke-width='1.4'/>");
        appendText(svg, left - 54, vY + 4, "V(x)", 10.5, TEAL, true);
        // Under a distributed load, shear falls linearly from +V at the left support through zero
        // at midspan to −V at the right, drawn as two triangles. A point load gives two constant
        // blocks that switch sign at midspan.
        if (udl) { svg.append("<polygon points='").append(left).append(',').append(vY).append(' ').append(left).append(',').append(vY - vHeight).append(' ').append((left + right) / 2).append(',').append(vY).append("' fill='").append(TEAL_LIGHT).append("' stroke='").append(TEAL).append("' stroke-width='2'/>"); svg.append("<polygon points='").append((left + right) / 2).append(',').append(vY).append(' ').append(right).append(',').append(vY + vHeight).append(' ').append(right).append(',').append(vY).append("' fill='").append(CRIMSON_LIGHT).append("' stroke='").append(CRIMSON).append("' stroke-width='2'/>"); }
        else { svg.append("<rect x='").append(left).append("' y='").append(vY - vHeight).append("' width='").append((right - left) / 2).append("' height='").append(vHeight).append("' fill='").append(TEAL_LIGHT).append("' stroke='").append(TEAL).append("' stroke-width='2'/>"); svg.append("<rect x='").append((left + right) / 2).append("' y='").append(vY).append("' width='").append((right - left) / 2).append("' height='").append(vHeight).append("' fill='").append(CRIMSON_LIGHT).append("' stroke='").append(CRIMSON).append("' stroke-width='2'/>"); }
        appendText(svg, left + 30, vY - 34, "+" + truncate(vMax, 12), 9.2, TEAL, true); appendText(svg, right - 30, vY + 42, "−" + truncate(vMax, 12), 9.2, CRIMSON, true);
        svg.append("<line x1='").append(left - 14).append("' y1='").append(mY).append("' x2='").append(right + 14).append("' y2='").append(mY).append("' stroke='").append(BORDER).append("' stroke-width='1.4'/>");
        appendText(svg, left - 54, mY - 18, "M(x)", 10.5, SAGE, true);
        // For the distributed load the control point sits at twice the peak height, because a
        // quadratic Bézier reaches only halfway to its control point. The midpoint is 0.25 × 266 +
        // 0.5 × 170 + 0.25 × 266 = 218 = mY − mHeight. That is the same peak the point-load
        // triangle uses, so the Mmax dot fits both.
        if (udl) { svg.append("<path d='M ").append(left).append(' ').append(mY).append(" Q ").append((left + right) / 2).append(' ').append(mY - 2 * mHeight).append(' ').append(right).append(' ').append(mY).append(" Z' fill='").append(SAGE_LIGHT).append("' stroke='").append(SAGE).append("' stroke-width='2.2'/>"); }
        else { svg.append("<polygon points='").append(left).append(',').append(mY).append(' ').append((left + right) / 2).append(',').append(mY - mHeight).append(' ').append(right).append(',').append(mY).append("' fill='").append(SAGE_LIGHT).append("' stroke='").append(SAGE).append("' stroke-width='2.2'/>"); }
        svg.append("<circle cx='").append((left + right) / 2).append("' cy='").append(mY - mHeight).append("' r='4' fill='").append(SAGE).append("'/>"); appendText(svg, (left + right) / 2, mY - mHeight - 8, "Mmax = " + truncate(mMax, 14), 9.8, SAGE, true);
        return svg.append("</svg>").toString();
    }

    /**
     * Draws either a shaded area under an illustrative curve or a standard normal curve with
     * shaded critical or central regions. The mode comes from "mode" if present, else from the
     * type key. So "function_plot" and "integral_area" give the integral view, and "normal_dist"
     * and "gaussian" give the normal view.
     */
    static String renderMathStatPlot(JSONObject spec) {
        String type = spec.optString("type", "normal_dist").trim().toLowerCase(Locale.ROOT);
        String mode = spec.optString("mode", type.contains("func") || type.contains("integral") ? "integral" : "normal").trim().toLowerCase(Locale.ROOT);
        StringBuilder svg = startSvg(680, 240);
        appendText(svg, 340, 22, truncate(spec.optString("title", mode.equals("integral") ? "مساحت زیر نمودار و انتگرال معین" : "توزیع نرمال استاندارد و ناحیه بحرانی").trim(), 58), 11.0, TEAL, true);
        int left = 64, right = 626, baseline = 186, top = 36;
        svg.append("<line x1='").append(left).append("' y1='").append(baseline).append("' x2='").append(right).append("' y2='").append(baseline).append("' stroke='").append(INK).append("' stroke-width='1.5'/>");
        if (mode.equals("integral")) {
            svg.append("<line x1='").append(left).append("' y1='").append(top).append("' x2='").append(left).append("' y2='").append(baseline).append("' stroke='").append(INK).append("' stroke-width='1.5'/>");
            String expression = spec.optString("fn", "x^2").trim().toLowerCase(Locale.ROOT);
            // a and b are fractions of the plot width. a is kept within 0.08–0.85, and b is at
            // least 0.12 beyond a and otherwise at most 0.95. Samples are 1/60 apart, so at least
            // one always falls between a and b.
            double a = Math.max(.08, Math.min(.85, spec.optDouble("aFrac", .25)));
            double b = Math.max(a + .12, Math.min(.95, spec.optDouble("bFrac", .78)));
            String aLabel = spec.optString("a", "a").trim(), bLabel = spec.optString("b", "b").trim(), fnLabel = spec.optString("fnLabel", "f(x)").trim();
            StringBuilder curve = new StringBuilder(), area = new StringBuilder();
            int width = 562, ax = left + roundToInt(a * width), bx = left + roundToInt(b * width); boolean inside = false;
            for (int i = 0; i <= 60; i++) {
                double u = i / 60.0, y;
                // The curve shape is chosen by keywords in "fn", not by evaluating it: sine,
                // decaying exponential, square root (also used for "ln"), or the quadratic
                // default. Each gives a height of roughly 0–1, scaled by 140 units.
                if (expression.contains("sin")) y = .45 + .38 * Math.sin(Math.PI * u * 1.35);
                else if (expression.contains("exp") || expression.contains("e^-")) y = .08 + .85 * Math.exp(-2.1 * u);
                else if (expression.contains("sqrt") || expression.contains("ln")) y = .15 + .72 * Math.sqrt(u);
                else y = .12 + .78 * u * u;
                int px = left + roundToInt(u * width), py = baseline - roundToInt(y * 140); curve.append(i == 0 ? "M " : " L ").append(px).append(' ').append(py);
                // The area path starts at the first sample inside [a, b] by dropping to the
                // baseline, then follows the curve. Samples outside [a, b] appear only in the full
                // curve.
                if (u >= a && u <= b) { if (!inside) { area.append("M ").append(px).append(' ').append(baseline).append(" L ").append(px).append(' ').append(py); inside = true; } else area.append(" L ").append(px).append(' ').append(py); }
            }
            // The area closes at bx, which can sit a few units past the last sample. Example a =
            // 0.25, b = 0.78: the area runs from x 205 along samples up to 495 and closes at 502.
            // It is painted before the curve so the curve stays on top.
            if (inside) { area.append(" L ").append(bx).append(' ').append(baseline).append(" Z"); svg.append("<path d='").append(area).append("' fill='").append(TEAL_LIGHT).append("' stroke='").append(TEAL).append("' stroke-width='1.2' stroke-dasharray='4,3'/>"); }
            svg.append("<path d='").append(curve).append("' fill='none' stroke='").append(TEAL).append("' stroke-width='2.6'/>");
            appendText(svg, ax, baseline + 18, truncate(aLabel, 10), 10.0, TEAL, true); appendText(svg, bx, baseline + 18, truncate(bLabel, 10), 10.0, TEAL, true); appendText(svg, (ax + bx) / 2, baseline - 26, "∫ f(x) dx", 10.5, TEAL, true); appendText(svg, 582, top + 18, truncate(fnLabel, 18), 10.2, INK, true);
        } else {
            // z defaults to 1.96 and is clamped to 0.5–2.8, keeping both markers inside the
            // plotted ±3.4 range. The shade label defaults to the α text when "shade" mentions
            // "tail", and to "95% (1 − α)" otherwise.
            double zraw = spec.optDouble("z", 1.96), z = Math.max(.5, Math.min(2.8, zraw)); String shade = spec.optString("shade", "center").trim().toLowerCase(Locale.ROOT); String leftLabel = spec.optString("mean", "μ").trim(); String shadeLabel = spec.optString("shadeLabel", shade.contains("tail") ? "α (ناحیه بحرانی)" : "95% (1 − α)").trim();
            double from = -3.4, to = 3.4; StringBuilder curve = new StringBuilder(), leftArea = new StringBuilder(), rightArea = new StringBuilder(), centerArea = new StringBuilder();
            // 91 samples over −3.4 to 3.4 use the unnormalised density exp(−x²/2), whose peak of 1
            // maps to 134 units. x is mapped onto 562 units, so the mean lands at x 345. The same
            // pass collects samples within ±z, at or above z, and at or below −z into three open
            // area paths, each starting at the baseline.
            for (int i = 0; i <= 90; i++) { double x = from + (to - from) * (i / 90.0), y = Math.exp(-.5 * x * x); int px = left + roundToInt((x - from) / (to - from) * 562), py = baseline - roundToInt(y * 134); curve.append(i == 0 ? "M " : " L ").append(px).append(' ').append(py); if (x >= -z && x <= z) { if (centerArea.length() == 0) centerArea.append("M ").append(px).append(' ').append(baseline); centerArea.append(" L ").append(px).append(' ').append(py); } if (x >= z) { if (rightArea.length() == 0) rightArea.append("M ").append(px).append(' ').append(baseline); rightArea.append(" L ").append(px).append(' ').append(py); } if (x <= -z) { if (leftArea.length() == 0) leftArea.append("M ").append(px).append(' ').append(baseline); leftArea.append(" L ").append(px).append(' ').append(py); } }
            // "two" or "both" fills both tails; otherwise "right" or "left" fills one tail, and
            // anything else fills the centre. Each region is closed where it ends: at −z for the
            // left tail, the right edge for the right tail, and +z for the centre.
            if (shade.contains("two") || shade.contains("both")) { appendClosedShade(svg, leftArea, left + roundToInt(((-z) - from) / (to - from) * 562), baseline, CRIMSON_LIGHT); appendClosedShade(svg, rightArea, right, baseline, CRIMSON_LIGHT); }
            else if (shade.contains("right")) appendClosedShade(svg, rightArea, right, baseline, CRIMSON_LIGHT);
            else if (shade.contains("left")) appendClosedShade(svg, leftArea, left + roundToInt(((-z) - from) / (to - from) * 562), baseline, CRIMSON_LIGHT);
            else appendClosedShade(svg, centerArea, left + roundToInt((z - from) / (to - from) * 562), baseline, TEAL_LIGHT);
            svg.append("<path d='").append(curve).append("' fill='none' stroke='").append(TEAL).append("' stroke-width='2.6'/>");
            svg.append("<line x1='").append(345).append("' y1='").append(top + 14).append("' x2='").append(345).append("' y2='").append(baseline).append("' stroke='").append(BORDER).append("' stroke-width='1.4' stroke-dasharray='4,3'/>"); appendText(svg, 345, baseline + 18, truncate(leftLabel, 10), 10.0, INK, true);
            // Example z = 1.96: zx = 64 + round(5.36/6.8 × 562) = 507 and negx = 64 +
            // round(1.44/6.8 × 562) = 183.
            int zx = left + roundToInt((z - from) / (to - from) * 562), negx = left + roundToInt((-z - from) / (to - from) * 562);
            svg.append("<line x1='").append(zx).append("' y1='").append(baseline - 48).append("' x2='").append(zx).append("' y2='").append(baseline).append("' stroke='").append(CRIMSON).append("' stroke-width='1.4' stroke-dasharray='3,3'/>"); appendText(svg, zx, baseline + 18, String.format(Locale.US, "+%.2fσ", z), 9.2, CRIMSON, true);
            // A right-tailed test hides the −z marker; every other mode shows both markers.
            if (!shade.contains("right")) { svg.append("<line x1='").append(negx).append("' y1='").append(baseline - 48).append("' x2='").append(negx).append("' y2='").append(baseline).append("' stroke='").append(CRIMSON).append("' stroke-width='1.4' stroke-dasharray='3,3'/>"); appendText(svg, negx, baseline + 18, String.format(Locale.US, "−%.2fσ", z), 9.2, CRIMSON, true); }
            // A right-tail label moves beside +z, capped at x 586. Otherwise the label is centred
            // over the mean.
            appendText(svg, shade.contains("right") ? Math.min(586, zx + 46) : 345, baseline - 52, truncate(shadeLabel, 24), 9.8, shade.contains("tail") || shade.contains("right") ? CRIMSON : TEAL, true);
        }
        return svg.append("</svg>").toString();
    }

    /**
     * Closes an open area path by dropping to the baseline at closeX and returning to the start.
     * An empty path draws nothing.
     */
    private static void appendClosedShade(StringBuilder svg, StringBuilder path, int closeX, int baseline, String fill) { if (path.length() == 0) return; svg.append("<path d='").append(path).append(" L ").append(closeX).append(' ').append(baseline).append(" Z' fill='").append(fill).append("' stroke='none'/>"); }

    /**
     * Draws the presenting complaint at the top with 2–4 diagnosis cards hanging from a connector
     * bus. The first card is at the right edge and later ones move left. Each card shows a name, a
     * wrapped clue and an optional boxed work-up. Diagnoses are read from "diagnoses", else
     * "branches", and null entries leave a blank slot.
     */
    static String renderDiffDiagnosis(JSONObject spec) {
        String presenting = spec.optString("complaint", spec.optString("presenting", "شکایت اصلی بیمار")).trim();
        JSONArray branches = spec.optJSONArray("diagnoses"); if (branches == null) branches = spec.optJSONArray("branches");
        if (branches == null || branches.length() < 2 || branches.length() > 4) return ""; int count = branches.length(); StringBuilder svg = startSvg(680, 236);
        svg.append("<rect x='160' y='14' width='360' height='36' rx='10' fill='").append(TEAL).append("'/>"); appendText(svg, 340, 36, truncate(presenting, 42), 11.0, "#FFFFFF", true);
        // Cards share 648 units with 14-unit gaps: 3 cards give (648 − 28)/3 = 206, and 4 give
        // 151.
        int cardWidth = (680 - 32 - 14 * (count - 1)) / count; String[] colors = {CRIMSON, TEAL, AMBER, SAGE}, back = {CRIMSON_LIGHT, TEAL_LIGHT, AMBER_LIGHT, SAGE_LIGHT};
        // The bus runs between the centres of the outermost cards, which sit 16 units inside each
        // edge.
        svg.append("<line x1='340' y1='50' x2='340' y2='66' stroke='").append(TEAL).append("' stroke-width='2'/>"); svg.append("<line x1='").append(16 + cardWidth / 2).append("' y1='66' x2='").append(664 - cardWidth / 2).append("' y2='66' stroke='").append(TEAL).append("' stroke-width='1.8'/>");
        // Cards are placed from the right edge leftward, so for 3 cards x = 458, 238 and 18. This
        // puts the first diagnosis first in right-to-left reading.
        for (int i = 0; i < count; i++) { JSONObject branch = branches.optJSONObject(i); if (branch == null) continue; int x = 664 - cardWidth - i * (cardWidth + 14); int cx = x + cardWidth / 2, color = i % colors.length;
            svg.append("<line x1='").append(cx).append("' y1='66' x2='").append(cx).append("' y2='82' stroke='").append(colors[color]).append("' stroke-width='1.8'/>"); svg.append("<rect x='").append(x).append("' y='82' width='").append(cardWidth).append("' height='138' rx='9' fill='").append(back[color]).append("' stroke='").append(colors[color]).append("' stroke-width='1.4'/>"); svg.append("<rect x='").append(x).append("' y='82' width='").append(cardWidth).append("' height='28' rx='9' fill='").append(colors[color]).append("'/>"); appendText(svg, cx, 100, truncate(branch.optString("name", branch.optString("title", "")), Math.max(14, cardWidth / 8)), 10.0, "#FFFFFF", true); String finding = branch.optString("clue", branch.optString("finding", "")).trim(), workup = branch.optString("test", branch.optString("workup", "")).trim();
            // Clue and work-up wrap at no fewer than 16 characters per line but get only two lines
            // each. The work-up box at y 178–210 holds exactly those two lines, 16 units apart.
            if (!finding.isEmpty()) appendWrapped(svg, cx, 130, finding, Math.max(16, cardWidth / 7), 2, 9.2, INK); if (!workup.isEmpty()) { svg.append("<rect x='").append(x + 8).append("' y='").append(178).append("' width='").append(cardWidth - 16).append("' height='32' rx='6' fill='#FFFFFF' stroke='").append(BORDER).append("' stroke-width='1'/>"); appendWrapped(svg, cx, 192, workup, Math.max(16, cardWidth / 7), 2, 8.8, colors[color]); } }
        return svg.append("</svg>").toString();
    }

    /**
     * Draws a magnitude Bode plot for a first- or second-order low-pass or high-pass filter. It
     * shows dashed straight-line asymptotes, the computed curve, a cutoff marker with a −3 dB dot,
     * and a roll-off label. The axes are not numbered, and the cutoff is fixed at 48% of the
     * width.
     */
    static String renderBodePlot(JSONObject spec) {
        // The order is clamped to 1–2, so the roll-off text is 20 or 40 dB/dec. It gets "+" for
        // any filter name containing "high" and "−" otherwise.
        String filterType = spec.optString("filter", "lowpass").trim().toLowerCase(Locale.ROOT); int order = Math.max(1, Math.min(2, spec.optInt("order", 1))); String cutoff = spec.optString("wc", "ω_c").trim(); String rolloff = (filterType.contains("high") ? "+" : "−") + (20 * order) + " dB/dec"; String title = spec.optString("title", "نمودار بود (پاسخ فرکانسی و فرکانس قطع)").trim();
        // cutoffX = 72 + round(554 × 0.48) = 338.
        StringBuilder svg = startSvg(680, 238); appendText(svg, 340, 22, truncate(title, 56), 11.0, TEAL, true); int left = 72, right = 626, top = 38, bottom = 174; int cutoffX = left + roundToInt((right - left) * 0.48);
        svg.append("<line x1='").append(left).append("' y1='").append(top).append("' x2='").append(left).append("' y2='").append(bottom).append("' stroke='").append(INK).append("' stroke-width='1.5'/>"); svg.append("<line x1='").append(left).append("' y1='").append(bottom).append("' x2='").append(right).append("' y2='").append(bottom).append("' stroke='").append(INK).append("' stroke-width='1.5'/>"); appendText(svg, 30, (top + bottom) / 2, "|H| (dB)", 9.8, INK, true); appendText(svg, 349, bottom + 50, "log₁₀(ω)", 10.0, INK, true);
        svg.append("<line x1='").append(left).append("' y1='").append(top + 24).append("' x2='").append(right).append("' y2='").append(top + 24).append("' stroke='").append(BORDER).append("' stroke-width='1' stroke-dasharray='4,4'/>"); appendText(svg, left - 22, top + 28, "0 dB", 9.0, MUTED, false);
        // The cutoff label turns "_c" into "c" and "_0" into "₀" before
        // ChemDiagramEngine.formatChemUnicode.
        svg.append("<line x1='").append(cutoffX).append("' y1='").append(top).append("' x2='").append(cutoffX).append("' y2='").append(bottom).append("' stroke='").append(AMBER).append("' stroke-width='1.4' stroke-dasharray='4,3'/>"); appendText(svg, cutoffX, bottom + 17, truncate(ChemDiagramEngine.formatChemUnicode(cutoff.replace("_c", "c").replace("_0", "₀")), 14), 10.0, "#8C5810", true);
        // The asymptote falls 74 units for first order and 106 for second, but never lower than 10
        // units above the axis. Order 2 gives min(164, 168) = 164.
        int plateau = top + 24, stopband = Math.min(bottom - 10, top + 24 + (order == 2 ? 106 : 74));
        if (filterType.contains("high")) { svg.append("<polyline points='").append(left).append(',').append(stopband).append(' ').append(cutoffX).append(',').append(plateau).append(' ').append(right).append(',').append(plateau).append("' fill='none' stroke='").append(BORDER).append("' stroke-width='1.8' stroke-dasharray='5,4'/>"); }
        else { svg.append("<polyline points='").append(left).append(',').append(plateau).append(' ').append(cutoffX).append(',').append(plateau).append(' ').append(right).append(',').append(stopband).append("' fill='none' stroke='").append(BORDER).append("' stroke-width='1.8' stroke-dasharray='5,4'/>"); }
        StringBuilder curve = new StringBuilder(); double cutFrac = .48, scale = 3.0; int samples = 64;
        // Computes the Butterworth-type magnitude −10·log10(1 + (ω/ωc)^(2·order)), with the width
        // spanning three decades centred on the cutoff; high-pass mirrors the offset. The result
        // is drawn at 2.1 units per dB, clamped between the 0 dB line and just above the axis.
        // Example, first order at the right edge: an offset of 1.56 decades gives about −31.2 dB
        // and y ≈ 128. At the cutoff the value is about −3 dB.
        for (int i = 0; i <= samples; i++) { double f = i / (double) samples, logOffset = (f - cutFrac) * scale; if (filterType.contains("high")) logOffset = -logOffset; double db = Math.log10(Math.pow(Math.pow(10, logOffset), order * 2.0) + 1) * -10.0; int x = left + roundToInt(f * (right - left)), y = Math.max(top + 24, Math.min(bottom - 6, (top + 24) - roundToInt(db * 2.1))); curve.append(i == 0 ? "M " : " L ").append(x).append(' ').append(y); }
        svg.append("<path d='").append(curve).append("' fill='none' stroke='").append(TEAL).append("' stroke-width='2.6'/>"); svg.append("<circle cx='").append(cutoffX).append("' cy='").append(plateau + 8).append("' r='4.8' fill='").append(CRIMSON).append("'/>"); appendText(svg, cutoffX + (filterType.contains("high") ? -46 : 48), plateau, "−3 dB", 9.6, CRIMSON, true);
        // The roll-off label sits 110 units in from the side where the response falls, halfway
        // down the asymptote.
        appendText(svg, filterType.contains("high") ? left + 110 : right - 110, (plateau + stopband) / 2 - 6, rolloff, 10.0, TEAL, true);
        return svg.append("</svg>").toString();
    }

    /**
     * Draws 3–5 events as dots on a horizontal line with a card under each, ordered from the right
     * edge leftward. Events come from "events", else "eras", and null entries leave a blank slot.
     * Each event shows a date or era above its dot, a heading from title or school, and a wrapped
     * body from detail, else thinker.
     */
    static String renderConceptTimeline(JSONObject spec) {
        JSONArray events = spec.optJSONArray("events"); if (events == null) events = spec.optJSONArray("eras");
        if (events == null || events.length() < 3 || events.length() > 5) return ""; int count = events.length(); StringBuilder svg = startSvg(680, 216);
        // Cards share 636 units with 12-unit gaps (4 events give 150 each). The line runs between
        // the centres of the outermost cards.
        appendText(svg, 340, 24, truncate(spec.optString("title", "سیر تحول مکاتب و دوره های تاریخی").trim(), 56), 11.0, TEAL, true); int cardWidth = (680 - 44 - 12 * (count - 1)) / count, lineY = 78, left = 22, right = 658; svg.append("<line x1='").append(left + cardWidth / 2).append("' y1='").append(lineY).append("' x2='").append(right - cardWidth / 2).append("' y2='").append(lineY).append("' stroke='").append(TEAL).append("' stroke-width='2.4'/>"); String[] colors = {TEAL, SAGE, AMBER, "#4A5D8F", CRIMSON};
        // The first event is on the right: for 4 events, x = 508, 346, 184 and 22.
        for (int i = 0; i < count; i++) { JSONObject event = events.optJSONObject(i); if (event == null) continue; int x = right - cardWidth - i * (cardWidth + 12), cx = x + cardWidth / 2; String color = colors[i % colors.length]; String era = event.optString("date", event.optString("era", "")).trim(), thinker = event.optString("title", event.optString("school", "")).trim(), body = event.optString("detail", event.optString("thinker", "")).trim();
            if (!era.isEmpty()) appendText(svg, cx, lineY - 18, truncate(era, 16), 9.4, color, true); svg.append("<circle cx='").append(cx).append("' cy='").append(lineY).append("' r='7.5' fill='").append(color).append("' stroke='#FFFFFF' stroke-width='2'/>"); svg.append("<rect x='").append(x).append("' y='").append(100).append("' width='").append(cardWidth).append("' height='100' rx='8' fill='#F8FBFC' stroke='").append(BORDER).append("' stroke-width='1.2'/>"); appendText(svg, cx, 122, truncate(thinker, Math.max(14, cardWidth / 7)), 9.8, color, true); appendWrapped(svg, cx, 144, body, Math.max(16, cardWidth / 7), 3, 8.8, INK); }
        return svg.append("</svg>").toString();
    }

    /**
     * Returns true when any element's text form contains a character in the Arabic-script block
     * U+0600–U+06FF. Objects are tested through their JSON text, so a matching character in any
     * value counts. A null array gives false.
     */
    private static boolean hasPersianInArray(JSONArray array) {
        if (array == null) return false;
        for (int i = 0; i < array.length(); i++) if (array.opt(i) != null && array.opt(i).toString().matches("(?s).*[\\u0600-\\u06FF].*")) return true;
        return false;
    }

    /**
     * Reads an amount leniently. Numbers pass through unchanged. Other values keep only digits,
     * dots and minus signs, so "1,250.75 USD" becomes 1250.75. Null, text without digits, and text
     * that still fails to parse, such as "1.2.3" or "5-3", all give 0.
     */
    private static double parseAmount(Object value) {
        if (value == null) return 0; if (value instanceof Number) return ((Number) value).doubleValue(); String cleaned = value.toString().replaceAll("[^0-9.-]", "");
        try { return cleaned.isEmpty() ? 0 : Double.parseDouble(cleaned); } catch (Exception ignored) { return 0; }
    }

    /**
     * Values within half a cent of a whole number print with grouping and no decimals, e.g.
     * 1500.001 → "1,500". Others get two decimals, e.g. 0.5 → "0.50". Locale.US fixes the comma
     * and dot separators.
     */
    private static String formatMoney(double value) {
        if (Math.abs(value - Math.rint(value)) < .005) return String.format(Locale.US, "%,.0f", value); return String.format(Locale.US, "%,.2f", value);
    }

    /**
     * Opens the root element and draws the white rounded background, inset by 1 unit so its stroke
     * is not clipped at the viewBox edge. width='100%' lets the drawing scale to its container.
     * Callers must append "</svg>" themselves.
     */
    private static StringBuilder startSvg(int width, int height) {
        return new StringBuilder().append("<svg xmlns='http://www.w3.org/2000/svg' viewBox='0 0 ").append(width).append(' ').append(height).append("' width='100%' role='img'>").append("<rect x='1' y='1' width='").append(width - 2).append("' height='").append(height - 2).append("' rx='12' fill='#FFFFFF' stroke='#E2EBF0' stroke-width='1'/>");
    }

    private static void appendText(StringBuilder svg, int centerX, int y, String text, double fontSize, String fill, boolean bold) {
        // Null or empty text adds nothing, which lets renderers pass optional fields straight in.
        // Any Arabic-script character adds direction='rtl' so mixed text orders correctly.
        // text-anchor middle makes x the centre, and y is the baseline.
        if (text == null || text.isEmpty()) return; boolean rtl = text.matches("(?s).*[\\u0600-\\u06FF].*");
        // Only the text content is escaped. Attribute values come from the renderers' own numbers
        // and colour constants.
        svg.append("<text x='").append(centerX).append("' y='").append(y).append("' text-anchor='middle' font-family='Vazirmatn,sans-serif' font-size='").append(fontSize).append(bold ? "' font-weight='700'" : "'").append(rtl ? " direction='rtl'" : "").append(" fill='").append(fill).append("'>").append(esc(text)).append("</text>");
    }

    private static void appendWrapped(StringBuilder svg, int centerX, int firstY, String text, int width, int maxLines, double fontSize, String fill) {
        // Zero-width non-joiners become spaces and runs of whitespace collapse, so wrapping only
        // sees single spaces.
        String content = text == null ? "" : text.replace("\u200c", " ").replaceAll("\\s+", " ").trim();
        for (int line = 0; line < maxLines && !content.isEmpty(); line++) {
            String current;
            if (content.length() > width && line != maxLines - 1) {
                // lastIndexOf returns −1 when there is no space. A break below index 4 would leave
                // a tiny line, so the text is cut at width characters instead.
                int cut = content.lastIndexOf(' ', width); if (cut < 4) cut = Math.min(content.length(), width);
                current = content.substring(0, cut).trim(); content = content.substring(cut).trim();
            } else { current = truncate(content, width); content = ""; }
            appendText(svg, centerX, firstY + line * 16, current, fontSize, fill, false);
        }
    }

    /**
     * Math.round rounds halves toward positive infinity, so −0.5 → 0 and 0.5 → 1. The result is
     * cast from long to int.
     */
    private static int roundToInt(double value) { return (int) Math.round(value); }
    /**
     * Every single-line length limit in this class goes through LessonText.cleanPhrase.
     */
    private static String truncate(String text, int maxChars) { return LessonText.cleanPhrase(text, maxChars); }
    /**
     * "&" is replaced first so the ampersands of entities added afterwards are not escaped again.
     * Both quote kinds are escaped as well.
     */
    private static String esc(String text) { return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;"); }
}
