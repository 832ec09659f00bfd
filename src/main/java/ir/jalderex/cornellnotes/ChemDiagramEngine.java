/*
 * Turns structured chemistry blocks, each a JSONObject with a "type" key, into self-contained
 * inline SVG strings, and also works out formula statistics (Hill formula, molar mass, mass
 * composition, IHD) from a formula string. render is the single entry point: it normalises the
 * type and hands the block to one renderer per diagram family. Each renderer checks its own input
 * and returns an empty string when the block is unusable, so a caller can treat "" as nothing to
 * draw. Every renderer builds its markup in one StringBuilder, usually opened by startSvg and
 * closed with "</svg>", and places all text through appendText, which escapes it and marks
 * Arabic-script text right-to-left. Chemical labels pass through formatChemUnicode, which turns
 * digit and charge notation into Unicode subscripts and superscripts; the only shared state is the
 * static lookup tables filled once in the static initializer.
 */
package ir.jalderex.cornellnotes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Structured chemistry diagram blocks → inline SVG.
 * <p>
 * JSON blocks use symbolic coordinates 0–100; this engine converts them
 * to SVG markup without any bundled images.
 */
final class ChemDiagramEngine {

    // ── Palette ──────────────────────────────────────────────────────────
    private static final String CARD_BG = "#FAFDFE";
    /**
     * Palette constants are reused by every renderer, so changing one recolours that role in all
     * diagram types at once.
     */
    private static final String BORDER = "#CBD9E2";
    private static final String INK = "#1D2433";
    private static final String MUTED = "#556170";
    private static final String TEAL = "#174E5E";
    private static final String TEAL_LIGHT = "#EBF3F5";
    private static final String AMBER = "#C58A2C";
    private static final String AMBER_LIGHT = "#FDF6EA";
    private static final String CRIMSON = "#B83B28";
    private static final String SAGE = "#2F6B54";
    private static final String SAGE_LIGHT = "#EEF6F2";

    // ── Atomic masses ────────────────────────────────────────────────────
    private static final Map<String, Double> ATOMIC_WEIGHTS = new HashMap<>();
    /**
     * Label colours per element symbol for molecule atoms; renderMolecule falls back to TEAL for
     * any symbol not in this map.
     */
    private static final Map<String, String> CPK_COLORS = new HashMap<>();
    /**
     * Full set of accepted element symbols, used by both the formula parser and renderMolecule to
     * reject unknown symbols. It is wider than ATOMIC_WEIGHTS, so a symbol can pass parsing yet
     * have no mass.
     */
    private static final Set<String> ELEMENTS = new HashSet<>(Arrays.asList(
            "H He Li Be B C N O F Ne Na Mg Al Si P S Cl Ar K Ca Sc Ti V Cr Mn Fe Co Ni Cu Zn Ga Ge As Se Br Kr Rb Sr Y Zr Nb Mo Tc Ru Rh Pd Ag Cd In Sn Sb Te I Xe Cs Ba La Ce Pr Nd Pm Sm Eu Gd Tb Dy Ho Er Tm Yb Lu Hf Ta W Re Os Ir Pt Au Hg Tl Pb Bi Po At Rn Fr Ra Ac Th Pa U Np Pu Am Cm Bk Cf Es Fm Md No Lr Rf Db Sg Bh Hs Mt Ds Rg Cn Nh Fl Mc Lv Ts Og".split(" ")));

    static {
        // Mass table covers only a subset of ELEMENTS; computeMolecularStats returns null for any
        // formula using a symbol missing here, so "ScCl3" parses but gets no stats because "Sc"
        // has no entry.
        Object[][] w = {{"H",1.008},{"He",4.0026},{"Li",6.94},{"Be",9.0122},{"B",10.81},{"C",12.011},{"N",14.007},{"O",15.999},{"F",18.998},{"Ne",20.180},{"Na",22.990},{"Mg",24.305},{"Al",26.982},{"Si",28.085},{"P",30.974},{"S",32.06},{"Cl",35.45},{"Ar",39.948},{"K",39.098},{"Ca",40.078},{"Ti",47.867},{"V",50.942},{"Cr",51.996},{"Mn",54.938},{"Fe",55.845},{"Co",58.933},{"Ni",58.693},{"Cu",63.546},{"Zn",65.38},{"Ga",69.723},{"Ge",72.630},{"As",74.922},{"Se",78.971},{"Br",79.904},{"Zr",91.224},{"Mo",95.95},{"Ru",101.07},{"Rh",102.91},{"Pd",106.42},{"Ag",107.87},{"Cd",112.41},{"In",114.82},{"Sn",118.71},{"Sb",121.76},{"Te",127.60},{"I",126.90},{"Cs",132.91},{"Ba",137.33},{"La",138.91},{"Ce",140.12},{"W",183.84},{"Os",190.23},{"Ir",192.22},{"Pt",195.08},{"Au",196.97},{"Hg",200.59},{"Pb",207.2},{"Bi",208.98},{"U",238.03}};
        // Each row is {symbol, Double}; the casts rely on the literals above being written as
        // decimals, which autobox to Double.
        for (Object[] e : w) ATOMIC_WEIGHTS.put((String) e[0], (Double) e[1]);
        CPK_COLORS.put("O", "#C62828");
        CPK_COLORS.put("N", "#1565C0");
        CPK_COLORS.put("S", "#B7791F");
        CPK_COLORS.put("P", "#D84315");
        CPK_COLORS.put("F", "#2E7D32");
        CPK_COLORS.put("Cl", "#2E7D32");
        CPK_COLORS.put("Br", "#8D3B1E");
        CPK_COLORS.put("I", "#6A1B9A");
        CPK_COLORS.put("B", "#AD5E3D");
        CPK_COLORS.put("C", "#1D2433");
        CPK_COLORS.put("H", "#455A64");
    }

    /**
     * Only static members; the private constructor keeps the class from being instantiated.
     */
    private ChemDiagramEngine() {}

    /**
     * A null block and any unknown or missing "type" both give "", the same result as a block that
     * fails its renderer's own checks, so callers cannot tell these cases apart.
     */
    static String render(JSONObject block) {
        if (block == null) return "";
        // The type is trimmed and lowercased with Locale.ROOT, so " TLC " and "tlc" reach the same
        // renderer regardless of the device locale.
        switch (block.optString("type", "").trim().toLowerCase(Locale.ROOT)) {
            case "molecule": return renderMolecule(block);
            case "reaction_scheme":
            case "reaction":
            case "mechanism":
            case "synthesis_scheme": return renderReactionScheme(block);
            case "orbital_diagram":
            case "mo_diagram":
            case "orbitals": return renderOrbitalDiagram(block);
            case "tlc_plate":
            case "tlc": return renderTlcPlate(block);
            case "chem_spectrum":
            case "ir_spectrum":
            case "nmr_spectrum":
            case "uv_spectrum":
            case "xrd_spectrum": return renderSpectrum(block);
            case "reaction_coordinate":
            case "energy_profile": return renderReactionCoordinate(block);
            case "crystal_field":
            case "cft":
            case "d_splitting": return renderCrystalField(block);
            case "titration_curve":
            case "titration": return renderTitrationCurve(block);
            case "galvanic_cell":
            case "electrochemical_cell":
            case "electrochem_cell": return renderGalvanicCell(block);
            case "catalytic_cycle":
            case "cycle": return renderCatalyticCycle(block);
            case "energy_ladder":
            case "rotational_levels":
            case "rigid_rotor": return renderEnergyLadder(block);
            case "nano_evolution":
            case "hollow_evolution":
            case "kirkendall":
            case "ostwald": return renderNanoEvolution(block);
            case "mechanism_grid":
            case "four_mechanisms": return renderMechanismGrid(block);
            // Unrecognised types render nothing rather than raising, matching the fail-closed
            // style of the individual renderers.
            default:
                return "";
        }
    }

    // ======================================================================
    // Molecular analytics
    // ======================================================================

    /** Deterministic formula analytics: Hill formula, molar mass, IHD, composition. */
    static final class MolecularStats {
        /**
         * Formula in Hill order with plain ASCII digits; formatChemUnicode turns the digits into
         * subscripts only when the badge or caption is built.
         */
        final String hillFormula;
        final double molarMass;
        final String elementalSummary;
        /**
         * Unsaturation index from ChemIntelligence; a negative value means none is shown, since
         * badgeText and captionTextFa both drop the IHD part when ihd is below zero.
         */
        final int ihd;

        MolecularStats(String hillFormula, double molarMass, String elementalSummary, int ihd) {
            this.hillFormula = hillFormula;
            this.molarMass = molarMass;
            this.elementalSummary = elementalSummary;
            this.ihd = ihd;
        }

        /**
         * Joins formula, mass to two decimals, optional IHD and optional composition with "  |  "
         * separators; Locale.US keeps the decimal point a dot on every device.
         */
        String badgeText() {
            return formatChemUnicode(hillFormula)
                    + "  |  M = " + String.format(Locale.US, "%.2f g/mol", molarMass)
                    + (ihd >= 0 ? "  |  IHD = " + ihd : "")
                    + (elementalSummary.isEmpty() ? "" : "  |  " + elementalSummary);
        }

        /**
         * Builds a shorter caption from the same formula, mass and IHD but without the elemental
         * composition; the IHD part again appears only when ihd is non-negative.
         */
        String captionTextFa() {
            return "فرمول ⁦" + formatChemUnicode(hillFormula) + "⁩ · جرم مولی ⁦"
                    + String.format(Locale.US, "%.2f", molarMass) + " g/mol⁩"
                    + (ihd >= 0 ? " · درجه غیراشباع ⁦IHD = " + ihd + "⁩" : "");
        }
    }

    /**
     * Parses a small organic/inorganic formula (fails closed on bad grammar or
     * unknown element). Supports strings of up to 80 chars with () and [] groups
     * and dot-separated hydrates (e.g. "·H2O", ".3H2O").
     *
     * @return null when the formula cannot be analyzed deterministically
     */
    static MolecularStats computeMolecularStats(String formulaRaw) {
        // Null, empty after cleanup, longer than 80 characters, unparseable or unweighable input
        // all end in null rather than an exception.
        if (formulaRaw == null) return null;
        // Removes a \ce{...} wrapper only when it encloses the whole trimmed string, so
        // "\ce{CuSO4}" becomes "CuSO4" while text with content outside the braces is left as is.
        String formula = formulaRaw.trim().replaceAll("^\\\\ce\\{(.+)\\}$", "$1");
        // All whitespace is dropped before parsing, so "C6 H12 O6" is read as "C6H12O6"; the
        // 80-character limit is applied after this.
        formula = formula.replaceAll("\\s+", "");
        if (formula.isEmpty() || formula.length() > 80) return null;

        // A null or empty map means a grammar error or unknown symbol; an empty map cannot be
        // weighed, so both end the analysis.
        Map<String, Integer> counts = parseFormulaCounts(formula);
        if (counts == null || counts.isEmpty()) return null;
        double mass = 0.0;
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            Double w = ATOMIC_WEIGHTS.get(e.getKey());
            // Any symbol without a mass makes the whole result null rather than giving a partial
            // mass.
            if (w == null || e.getValue() <= 0) return null;
            // Mass is the count-weighted sum, e.g. H2O: 2 × 1.008 + 15.999 = 18.015 g/mol.
            mass += w * e.getValue();
        }
        if (mass <= 0) return null;

        // Hill notation: C, H first (when carbon present), remaining alphabetically.
        List<String> order = new ArrayList<>();
        // Hill rule: only when carbon is present do C and then H come first; with no carbon, H is
        // sorted alphabetically with the rest, so H2SO4 becomes "H2O4S".
        if (counts.containsKey("C")) {
            order.add("C");
            if (counts.containsKey("H")) order.add("H");
        }
        List<String> rest = new ArrayList<>();
        // Keys come from a LinkedHashMap in parse order; sorting the remainder makes the output
        // independent of how the formula was written.
        for (String sym : counts.keySet()) if (!order.contains(sym)) rest.add(sym);
        // Collections.sort uses String order, which is case-sensitive, so "Br" sorts before "C"
        // and "Cl".
        Collections.sort(rest);
        order.addAll(rest);

        StringBuilder hill = new StringBuilder();
        StringBuilder composition = new StringBuilder();
        for (String sym : order) {
            // Count 1 is written as the bare symbol, as in Hill notation: C2H6O rather than
            // C2H6O1.
            int c = counts.get(sym);
            hill.append(sym);
            if (c > 1) hill.append(c);
            // Mass share of each element, e.g. H2O gives H: 2.016 / 18.015 × 100 = 11.2% and O:
            // 88.8%.
            double pct = ATOMIC_WEIGHTS.get(sym) * c / mass * 100.0;
            if (composition.length() > 0) composition.append(", ");
            composition.append(sym).append(": ").append(String.format(Locale.US, "%.1f%%", pct));
        }

        // IHD is delegated and may be negative; MolecularStats hides it in that case.
        int ihd = ChemIntelligence.computeOrganicIhd(counts);
        return new MolecularStats(hill.toString(), mass, composition.toString(), ihd);
    }

    /**
     * The whole string must be consumed; parseGroup at top level can stop early only at a hydrate
     * tail, and leftover characters make the formula invalid.
     */
    private static Map<String, Integer> parseFormulaCounts(String formula) {
        // One-element array serves as a mutable cursor shared by every recursive parseGroup and
        // readCount call.
        int[] pos = {0};
        Map<String, Integer> top = parseGroup(formula, pos, false);
        if (top == null || pos[0] != formula.length()) return null;
        return top;
    }

    /**
     * Recursive descent over the formula: element symbols add counts, brackets recurse and
     * multiply, and a dot starts a hydrate tail. nested marks parsing inside a bracket, where only
     * a closing bracket may end the group. Example "Ca(OH)2": Ca adds 1, the group gives
     * {O:1,H:1}, which readCount multiplies by 2.
     */
    private static Map<String, Integer> parseGroup(String f, int[] pos, boolean nested) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        int len = f.length();
        while (pos[0] < len) {
            char ch = f.charAt(pos[0]);
            // A closing bracket ends the current group and is consumed; at top level it has no
            // opener, so the formula is rejected.
            if (ch == ')' || ch == ']') {
                if (!nested) return null;
                pos[0]++;
                return counts;
            }
            // Opening bracket: parse the inner group, then read the multiplier that follows the
            // closing bracket (1 if absent) and merge the scaled counts into this level.
            if (ch == '(' || ch == '[') {
                pos[0]++;
                Map<String, Integer> inner = parseGroup(f, pos, true);
                if (inner == null) return null;
                int mult = readCount(f, pos);
                for (Map.Entry<String, Integer> e : inner.entrySet()) {
                    counts.put(e.getKey(), counts.getOrDefault(e.getKey(), 0) + e.getValue() * mult);
                }
                continue;
            }
            // An element symbol is one uppercase letter plus at most one lowercase letter, so
            // three-letter placeholder symbols are never read and lowercase-only input is
            // rejected.
            if (ch >= 'A' && ch <= 'Z') {
                int start = pos[0];
                pos[0]++;
                if (pos[0] < len && f.charAt(pos[0]) >= 'a' && f.charAt(pos[0]) <= 'z') pos[0]++;
                String sym = f.substring(start, pos[0]);
                // A symbol outside ELEMENTS fails the whole parse, e.g. "Xx2".
                if (!ELEMENTS.contains(sym)) return null;
                int c = readCount(f, pos);
                // Repeated symbols accumulate, so "CH3CH2OH" yields C 2, H 6, O 1.
                counts.put(sym, counts.getOrDefault(sym, 0) + c);
                continue;
            }
            // Middle dot or full stop separates a hydrate part. Example "CuSO4·5H2O": the count 5
            // is read, the remainder "H2O" is parsed and each of its counts is multiplied by 5,
            // adding H 10 and O 5.
            if (ch == '\u00B7' || ch == '.') {
                // Hydrate separator: the following count multiplies the rest of the formula.
                pos[0]++;
                int mult = readCount(f, pos);
                // The tail is parsed with the same nested flag, so at top level it must run to the
                // end of the string; returning right after merging means the hydrate consumes
                // everything after the dot.
                Map<String, Integer> rest = parseGroup(f, pos, nested);
                if (rest == null) return null;
                for (Map.Entry<String, Integer> e : rest.entrySet()) {
                    counts.put(e.getKey(), counts.getOrDefault(e.getKey(), 0) + e.getValue() * mult);
                }
                return counts;
            }
            // Any other character (lowercase start, digit with no symbol before it, punctuation)
            // rejects the formula.
            return null;
        }
        // Running out of input while inside a bracket means it was never closed, so only top-level
        // parsing may end this way.
        return nested ? null : counts;
    }

    /**
     * Reads an optional run of ASCII digits at the cursor and advances past it; it returns the
     * count, never less than 1.
     */
    private static int readCount(String f, int[] pos) {
        int start = pos[0];
        while (pos[0] < f.length()) {
            char c = f.charAt(pos[0]);
            if (c < '0' || c > '9') break;
            pos[0]++;
        }
        // No digits means an implicit count of 1.
        if (pos[0] == start) return 1;
        try {
            // An explicit 0 is raised to 1, so "H0" counts as one hydrogen.
            return Math.max(1, Integer.parseInt(f.substring(start, pos[0])));
        } catch (NumberFormatException e) {
            // A digit run too long for int makes parseInt throw; it is read as 1 instead of
            // failing.
            return 1;
        }
    }

    // ======================================================================
    // Molecule
    // ======================================================================

    static String renderMolecule(JSONObject block) {
        // atoms and bonds are both required; their size limits (2–32 atoms, 1–40 bonds) bound both
        // the drawing and the O(n²) spacing check below.
        JSONArray atoms = block.optJSONArray("atoms");
        JSONArray bonds = block.optJSONArray("bonds");
        if (atoms == null || bonds == null || atoms.length() < 2 || atoms.length() > 32 || bonds.length() == 0 || bonds.length() > 40) return "";

        // Parallel per-atom arrays indexed by atom position: pixel coordinates, element, display
        // label and bond count.
        int n = atoms.length();
        double[] px = new double[n];
        double[] py = new double[n];
        String[] el = new String[n];
        String[] lbl = new String[n];
        int[] degree = new int[n];
        // In skeletal mode, plain carbons with two or more bonds are drawn as bare vertices
        // without a label.
        boolean skeletal = block.optBoolean("skeletal", false);

        // Map 0–100 coordinates onto the drawing area.
        for (int i = 0; i < n; i++) {
            JSONObject a = atoms.optJSONObject(i);
            if (a == null) return "";
            String e = a.optString("element", "").trim();
            String charge = a.optString("charge", "").trim();
            String h = a.optString("h", "").trim();
            // optDouble returns NaN for a missing or non-numeric coordinate, which the check below
            // rejects.
            double x = a.optDouble("x"), y = a.optDouble("y");
            // Every atom must have a known element, a charge of the form "", "+", "-", or one
            // digit 1–8 plus a sign (e.g. "2-"), and both coordinates inside 0–100; any failure
            // drops the whole molecule.
            if (!ELEMENTS.contains(e) || !charge.matches("(?:[1-8]?[+-])?") || Double.isNaN(x) || x < 0 || x > 100 || Double.isNaN(y) || y < 0 || y > 100) return "";
            // x 0–100 is scaled by 5.7 into 45–615 and y by 1.58 into 24–182, e.g. (50, 50) lands
            // at (330, 103) on the 660-wide canvas.
            px[i] = 45 + x * 5.7;   // 45..615
            py[i] = 24 + y * 1.58;  // 24..182
            // Each new atom is compared with all earlier ones; any pair closer than 22 px would
            // make their label discs overlap, so the molecule is rejected.
            for (int j = 0; j < i; j++) {
                if (Math.hypot(px[i] - px[j], py[i] - py[j]) < 22) return "";
            }
            el[i] = e;
            String text = e;
            // Only "H" through "H4" is appended to the label; any other h value is ignored rather
            // than rejected.
            if (!h.isEmpty() && h.matches("H[2-4]?")) text += h;
            if (!charge.isEmpty()) text += charge;
            // The label is typeset once here, so "C" + "H3" + "+" becomes "CH₃⁺"; the skeletal
            // check and circle size below use this formatted string.
            lbl[i] = formatChemUnicode(text);
        }

        // Molecular analytics badge when the formula is parseable.
        MolecularStats stats = computeMolecularStats(block.optString("formula", ""));
        // The badge needs 26 px more height, so the canvas is 236 tall with stats and 210 without.
        int h = stats != null ? 236 : 210;
        StringBuilder s = startSvg(660, h);

        // Holds one key per unordered atom pair so duplicate bonds can be rejected.
        Set<Integer> bondPairs = new HashSet<>();
        boolean[] used = new boolean[n];
        for (int b = 0; b < bonds.length(); b++) {
            JSONObject bo = bonds.optJSONObject(b);
            if (bo == null) return "";
            int from = bo.optInt("from", -1), to = bo.optInt("to", -1);
            int order = bo.optInt("order", 1);
            boolean aromatic = bo.optBoolean("aromatic", false);
            String stereo = bo.optString("stereo", "").trim().toLowerCase(Locale.ROOT);
            if (from < 0 || from >= n || to < 0 || to >= n || from == to || order < 1 || order > 3) return "";
            // Unordered pair key min × n + max is unique for indices below n, e.g. with n = 5 both
            // 1→3 and 3→1 give 1 × 5 + 3 = 8.
            int key = Math.min(from, to) * n + Math.max(from, to);
            // A second bond between the same two atoms rejects the whole molecule, even when its
            // order or stereo differs.
            if (!bondPairs.add(key)) return "";
            used[from] = used[to] = true;
            degree[from]++;
            degree[to]++;

            // Bond direction vector from the from-atom to the to-atom; wedge, dash and aromatic
            // drawings all depend on this direction.
            double dx = px[to] - px[from], dy = py[to] - py[from];
            double len = Math.hypot(dx, dy);
            // The 22 px spacing check already keeps len at 22 or more, so this is a second guard
            // before dividing by len.
            if (len < 0.001) return "";
            // Perpendicular unit vector for multi-strand offsets.
            double nxU = -dy / len, nyU = dx / len;

            // Wedge is a filled triangle from a point at the from-atom to a base 10.4 px wide
            // (±5.2 along the normal) at the to-atom; stereo takes precedence over order and
            // aromatic.
            if ("wedge".equals(stereo)) {
                // Filled triangle wedge pointing toward the terminal atom.
                s.append("<polygon points='").append(rInt(px[from])).append(',').append(rInt(py[from])).append(' ')
                        .append(rInt(px[to] + nxU * 5.2)).append(',').append(rInt(py[to] + nyU * 5.2)).append(' ')
                        .append(rInt(px[to] - nxU * 5.2)).append(',').append(rInt(py[to] - nyU * 5.2))
                        .append("' fill='").append(INK).append("'/>");
            } else if ("dash".equals(stereo)) {
                // Dashed (hashed) bond: six cross-strokes between 14% and 86% of the bond length
                // that widen toward the to-atom.
                for (int i = 1; i <= 6; i++) {
                    // t runs from 0.14 + (1/7) × 0.72 ≈ 0.243 to 0.14 + (6/7) × 0.72 ≈ 0.757,
                    // keeping strokes clear of both atom labels.
                    double t = 0.14 + (i / 7.0) * 0.72;
                    double cx0 = px[from] + dx * t, cy0 = py[from] + dy * t;
                    // Half-width grows linearly with t, from about 2.9 px near the from-atom to
                    // about 4.9 px near the to-atom.
                    double w = 2.0 + t * 3.8;
                    s.append("<line x1='").append(rInt(cx0 + nxU * w)).append("' y1='").append(rInt(cy0 + nyU * w))
                            .append("' x2='").append(rInt(cx0 - nxU * w)).append("' y2='").append(rInt(cy0 - nyU * w))
                            .append("' stroke='").append(INK).append("' stroke-width='2.1' stroke-linecap='round'/>");
                }
            } else if (aromatic) {
                // Aromatic bonds draw one full solid stroke plus a dashed inner strand offset 4.2
                // px along the normal and shortened 14% at each end; order is ignored here.
                s.append("<line x1='").append(rInt(px[from])).append("' y1='").append(rInt(py[from]))
                        .append("' x2='").append(rInt(px[to])).append("' y2='").append(rInt(py[to]))
                        .append("' stroke='").append(INK).append("' stroke-width='2.1'/>");
                // Inner aromatic strand (dashed).
                s.append("<line x1='").append(rInt(px[from] + dx * 0.14 + nxU * 4.2)).append("' y1='").append(rInt(py[from] + dy * 0.14 + nyU * 4.2))
                        .append("' x2='").append(rInt(px[to] - dx * 0.14 + nxU * 4.2)).append("' y2='").append(rInt(py[to] - dy * 0.14 + nyU * 4.2))
                        .append("' stroke='").append(TEAL).append("' stroke-width='1.6' stroke-dasharray='4,3'/>");
            } else {
                // Multi-strand (single / double / triple) parallel offset.
                for (int k = 0; k < order; k++) {
                    // Strands are centred on the bond axis: order 2 gives offsets −2.1 and +2.1
                    // px, order 3 gives −4.2, 0 and +4.2 px.
                    double off = (k - (order - 1) / 2.0) * 4.2;
                    // Offsets are rounded to whole pixels before being added to the rounded
                    // endpoints, so parallel strands stay exactly parallel.
                    int ox = (int) Math.round(nxU * off), oy = (int) Math.round(nyU * off);
                    s.append("<line x1='").append(rInt(px[from]) + ox).append("' y1='").append(rInt(py[from]) + oy)
                            .append("' x2='").append(rInt(px[to]) + ox).append("' y2='").append(rInt(py[to]) + oy)
                            .append("' stroke='").append(INK).append("' stroke-width='2.1' stroke-linecap='round'/>");
                }
            }
        }
        // Atoms are drawn after all bonds so each white disc hides the bond ends under the label.
        for (int i = 0; i < n; i++) {
            // The unbonded-atom check comes after the bonds have been appended; returning ""
            // simply discards the partial markup.
            if (!used[i]) return ""; // dangling atom → fail closed
            // Only a carbon whose formatted label is exactly "C" (no H or charge) and that has at
            // least two bonds is hidden; terminal carbons stay labelled.
            if (skeletal && "C".equals(el[i]) && lbl[i].equals("C") && degree[i] >= 2) continue;
            // Labels longer than two characters, such as "CH₃", get a 14 px disc instead of 11.
            s.append("<circle cx='").append(rInt(px[i])).append("' cy='").append(rInt(py[i])).append("' r='").append(lbl[i].length() > 2 ? 14 : 11).append("' fill='#FFFFFF'/>");
            // y + 5 shifts the text baseline so a 13 px glyph sits roughly centred on the atom.
            appendText(s, rInt(px[i]), rInt(py[i]) + 5, lbl[i], lbl[i].length() > 2 ? 11 : 13, CPK_COLORS.getOrDefault(el[i], TEAL), true);
        }
        // Badge rectangle spans x 30–630 at y 198, inside the extra height reserved when stats
        // exist.
        if (stats != null) {
            s.append("<rect x='30' y='198' width='600' height='26' rx='7' fill='").append(TEAL_LIGHT).append("' stroke='").append(BORDER).append("' stroke-width='1'/>");
            appendText(s, 330, 215, stats.badgeText(), 10.5, TEAL, true);
        }
        return s.append("</svg>").toString();
    }

    // ======================================================================
    // Reaction scheme
    // ======================================================================

    static String renderReactionScheme(JSONObject block) {
        // Both sides must contain at least one entry; entries are joined by joinSpecies, which
        // skips blanks.
        JSONArray reactants = block.optJSONArray("reactants");
        JSONArray products = block.optJSONArray("products");
        if (reactants == null || products == null || reactants.length() == 0 || products.length() == 0) return "";
        String left = joinSpecies(reactants);
        String right = joinSpecies(products);
        // Arrays made only of blank entries give empty sides, and the scheme is rejected.
        if (left.isEmpty() || right.isEmpty()) return "";
        // "above" falls back to "reagents" and "below" to "conditions" when those keys are absent.
        String above = formatChemUnicode(block.optString("above", block.optString("reagents", "")).trim());
        String below = formatChemUnicode(block.optString("below", block.optString("conditions", "")).trim());
        String yieldTxt = block.optString("yield", "").trim();
        String arrow = block.optString("arrow", "forward").trim().toLowerCase(Locale.ROOT);
        String title = block.optString("title", "").trim();
        // A title needs a 24 px header, so the canvas grows from 156 to 180 and the vertical
        // midline moves from 82 to 104.
        int h = title.isEmpty() ? 156 : 180;
        int mid = title.isEmpty() ? 82 : 104;
        StringBuilder s = startSvg(680, h);
        if (!title.isEmpty()) appendText(s, 340, 24, truncate(title, 58), 12, TEAL, true);

        // Left molecule box (centered around x=125)
        s.append("<rect x='18' y='").append(mid - 38).append("' width='214' height='76' rx='10' fill='").append(CARD_BG).append("' stroke='").append(TEAL).append("' stroke-width='1.4'/>");
        // Reactant text wraps to two lines once it exceeds 25 characters, centred in the left box.
        appendTwoLineChem(s, 125, mid + 2, left, 25, 12, INK, true);

        // Arrow geometry
        if ("equilibrium".equals(arrow) || "reversible".equals(arrow)) {
            s.append("<line x1='246' y1='").append(mid - 5).append("' x2='434' y2='").append(mid - 5).append("' stroke='").append(TEAL).append("' stroke-width='2'/>");
            s.append("<polygon points='434,").append(mid - 5).append(" 423,").append(mid - 11).append(" 423,").append(mid - 5).append("' fill='").append(TEAL).append("'/>");
            s.append("<line x1='246' y1='").append(mid + 5).append("' x2='434' y2='").append(mid + 5).append("' stroke='").append(TEAL).append("' stroke-width='2'/>");
            s.append("<polygon points='246,").append(mid + 5).append(" 257,").append(mid + 11).append(" 257,").append(mid + 5).append("' fill='").append(TEAL).append("'/>");
        } else if ("resonance".equals(arrow)) {
            // Double-headed resonance arrow
            s.append("<line x1='254' y1='").append(mid).append("' x2='426' y2='").append(mid).append("' stroke='").append(AMBER).append("' stroke-width='2.2'/>");
            // Resonance uses a single amber line with full heads at both ends.
            s.append("<polygon points='434,").append(mid).append(" 423,").append(mid - 6).append(" 423,").append(mid + 6).append("' fill='").append(AMBER).append("'/>");
            s.append("<polygon points='246,").append(mid).append(" 257,").append(mid - 6).append(" 257,").append(mid + 6).append("' fill='").append(AMBER).append("'/>");
        } else if ("retrosynthesis".equals(arrow)) {
            // Retrosynthesis: an open double line ending in a chevron polyline, with no filled
            // head.
            s.append("<line x1='246' y1='").append(mid - 4).append("' x2='424' y2='").append(mid - 4).append("' stroke='").append(TEAL).append("' stroke-width='2'/>");
            s.append("<line x1='246' y1='").append(mid + 4).append("' x2='424' y2='").append(mid + 4).append("' stroke='").append(TEAL).append("' stroke-width='2'/>");
            s.append("<polyline points='421,").append(mid - 10).append(" 434,").append(mid).append(" 421,").append(mid + 10).append("' fill='none' stroke='").append(TEAL).append("' stroke-width='2.2'/>");
        } else {
            // Any other arrow value, including a missing one, draws the default forward arrow with
            // its head tip at x 434.
            s.append("<line x1='246' y1='").append(mid).append("' x2='425' y2='").append(mid).append("' stroke='").append(TEAL).append("' stroke-width='2.3'/>");
            s.append("<polygon points='434,").append(mid).append(" 422,").append(mid - 6).append(" 422,").append(mid + 6).append("' fill='").append(TEAL).append("'/>");
        }
        // Reagents sit 16 px above the arrow and conditions 24 px below it, both truncated to 30
        // characters.
        if (!above.isEmpty()) appendText(s, 340, mid - 16, truncate(above, 30), 10.5, TEAL, true);
        if (!below.isEmpty()) appendText(s, 340, mid + 24, truncate(below, 30), 10, MUTED, false);
        // Yield pill beneath the arrow.
        if (!yieldTxt.isEmpty()) {
            // Yield pill is centred at x 340 below the conditions line.
            s.append("<rect x='304' y='").append(mid + 34).append("' width='72' height='20' rx='10' fill='").append(SAGE_LIGHT).append("' stroke='").append(SAGE).append("' stroke-width='1'/>");
            appendText(s, 340, mid + 48, truncate(yieldTxt, 12), 9.5, SAGE, true);
        }

        // Right molecule box
        s.append("<rect x='448' y='").append(mid - 38).append("' width='214' height='76' rx='10' fill='").append(SAGE_LIGHT).append("' stroke='").append(SAGE).append("' stroke-width='1.5'/>");
        // Product box mirrors the reactant box on the right, with the same 25-character two-line
        // wrap.
        appendTwoLineChem(s, 555, mid + 2, right, 25, 12, INK, true);
        return s.append("</svg>").toString();
    }

    // ======================================================================
    // MO / orbital energy diagram (fills, degeneracy, links)
    // ======================================================================

    static String renderOrbitalDiagram(JSONObject block) {
        JSONArray levels = block.optJSONArray("levels");
        // Between 2 and 14 levels are accepted; outside that range nothing is drawn.
        if (levels == null || levels.length() < 2 || levels.length() > 14) return "";
        StringBuilder s = startSvg(680, 236);
        // Vertical energy axis at x 48 with an arrowhead at the top, labelled "E".
        s.append("<line x1='48' y1='210' x2='48' y2='24' stroke='").append(INK).append("' stroke-width='1.8'/>");
        s.append("<polygon points='48,18 43,29 53,29' fill='").append(INK).append("'/>");
        appendText(s, 30, 118, "E", 13, INK, true);

        double[] cx = new double[levels.length()];
        double[] cy = new double[levels.length()];
        for (int i = 0; i < levels.length(); i++) {
            JSONObject lv = levels.optJSONObject(i);
            if (lv == null) return "";
            // Energy is clamped to 0–100 and defaults to 50 when missing.
            double e = Math.max(0.0, Math.min(100.0, lv.optDouble("energy", 50.0)));
            String side = lv.optString("side", "center").trim().toLowerCase(Locale.ROOT);
            // Level columns: "left" at x 182, "right" at x 518, anything else centred at x 350.
            cx[i] = "left".equals(side) ? 182.0 : "right".equals(side) ? 518.0 : 350.0;
            // Higher energy means smaller y: energy 0 maps to y 200, energy 100 to y 35.
            cy[i] = 200 - e * 1.65; // 200..35
        }

        // Optional dashed correlation links between levels.
        JSONArray links = block.optJSONArray("links");
        // Links are optional and drawn before the levels so the orbitals paint over the dashed
        // lines; bad or self-referencing indices are skipped rather than failing the diagram.
        for (int k = 0; links != null && k < links.length(); k++) {
            JSONObject lk = links.optJSONObject(k);
            if (lk == null) continue;
            int a = lk.optInt("from", -1), b = lk.optInt("to", -1);
            if (a < 0 || a >= levels.length() || b < 0 || b >= levels.length() || a == b) continue;
            s.append("<line x1='").append(rInt(cx[a])).append("' y1='").append(rInt(cy[a])).append("' x2='").append(rInt(cx[b])).append("' y2='").append(rInt(cy[b]))
                    .append("' stroke='").append(BORDER).append("' stroke-width='1.3' stroke-dasharray='4,4'/>");
        }

        // The first loop already returned on a null level, so lv is non-null here.
        for (int i = 0; i < levels.length(); i++) {
            JSONObject lv = levels.optJSONObject(i);
            // Degeneracy is clamped to 1–3 orbitals and electrons to 0 through 2 × degeneracy.
            int degen = Math.max(1, Math.min(3, lv.optInt("degenerate", 1)));
            int electrons = Math.max(0, Math.min(degen * 2, lv.optInt("electrons", 0)));
            String lab = formatChemUnicode(lv.optString("label", "").trim());
            // Labels containing "*" are drawn in crimson, others in teal.
            String color = lab.contains("*") ? CRIMSON : TEAL;
            // Each orbital bar is 34 px wide with a 12 px gap, so three orbitals take 3 × 34 + 2 ×
            // 12 = 126 px, centred on the column.
            int boxW = degen * 34 + (degen - 1) * 12;
            int x0 = rInt(cx[i]) - boxW / 2;
            int y = rInt(cy[i]);
            for (int orb = 0; orb < degen; orb++) {
                int bx = x0 + orb * 46;
                s.append("<line x1='").append(bx).append("' y1='").append(y).append("' x2='").append(bx + 34).append("' y2='").append(y)
                        .append("' stroke='").append(color).append("' stroke-width='2.6' stroke-linecap='round'/>");
                // Hund's rule: every orbital gets an up-spin before any pairing.
                boolean up = electrons > orb, down = electrons > degen + orb;
                // Filling follows the rule above: 4 electrons in 3 orbitals puts up-spins in all
                // three and a down-spin only in the first. A paired up arrow moves left from x +
                // 17 to x + 12 to make room for the down arrow at x + 22.
                if (up) drawSpinArrow(s, bx + (down ? 12 : 17), y, true, color);
                if (down) drawSpinArrow(s, bx + 22, y, false, AMBER);
            }
            // Left-column labels go to the left of the bars, clamped to x ≥ 82; all others go to
            // the right, clamped to x ≤ 650.
            if (!lab.isEmpty()) {
                String side = lv.optString("side", "center").trim().toLowerCase(Locale.ROOT);
                if ("left".equals(side)) appendText(s, Math.max(82, x0 - 34), y + 4, truncate(lab, 12), 10.5, INK, true);
                else appendText(s, Math.min(650, x0 + boxW + 34), y + 4, truncate(lab, 12), 10.5, INK, true);
            }
        }
        // Optional bond-order badge in the top-right corner, value truncated to 10 characters.
        String bo = block.optString("bondOrder", "").trim();
        if (!bo.isEmpty()) {
            s.append("<rect x='504' y='14' width='156' height='26' rx='8' fill='").append(AMBER_LIGHT).append("' stroke='").append(AMBER).append("' stroke-width='1.2'/>");
            appendText(s, 582, 31, "Bond Order = " + truncate(bo, 10), 10.5, "#8C5810", true);
        }
        return s.append("</svg>").toString();
    }

    /**
     * Draws one vertical spin arrow 26 px tall centred near y (14 above, 12 below), with a chevron
     * head at the top for up or at the bottom for down.
     */
    private static void drawSpinArrow(StringBuilder s, int x, int y, boolean up, String color) {
        int top = y - 14, bot = y + 12;
        s.append("<line x1='").append(x).append("' y1='").append(top).append("' x2='").append(x).append("' y2='").append(bot).append("' stroke='").append(color).append("' stroke-width='1.6'/>");
        if (up) s.append("<polyline points='").append(x - 3).append(',').append(top + 5).append(' ').append(x).append(',').append(top).append(' ').append(x + 3).append(',').append(top + 5)
                .append("' fill='none' stroke='").append(color).append("' stroke-width='1.5'/>");
        else s.append("<polyline points='").append(x - 3).append(',').append(bot - 5).append(' ').append(x).append(',').append(bot).append(' ').append(x + 3).append(',').append(bot - 5)
                .append("' fill='none' stroke='").append(color).append("' stroke-width='1.5'/>");
    }

    // ======================================================================
    // TLC plate
    // ======================================================================

    static String renderTlcPlate(JSONObject block) {
        JSONArray lanes = block.optJSONArray("lanes");
        // One to six lanes are accepted.
        if (lanes == null || lanes.length() == 0 || lanes.length() > 6) return "";
        int lc = lanes.length();
        // Plate width grows 88 px per lane plus 44, clamped to 200–420: 3 lanes give 308 px.
        int plateW = Math.min(420, Math.max(200, lc * 88 + 44));
        // The plate is centred on the 660 canvas, e.g. a 308 px plate starts at x 176.
        int x0 = (660 - plateW) / 2, y0 = 26, plateH = 176;
        // The origin line is 26 px above the plate bottom (y 176) and the solvent front 24 px
        // below its top (y 50), giving 126 px of travel for Rf 0–1.
        int originY = y0 + plateH - 26, frontY = y0 + 24;
        StringBuilder s = startSvg(660, 232);
        String eluent = block.optString("eluent", "").trim();
        if (!eluent.isEmpty()) appendText(s, 330, 17, "TLC \u00b7 Eluent: " + truncate(eluent, 42), 11, TEAL, true);
        s.append("<rect x='").append(x0).append("' y='").append(y0).append("' width='").append(plateW).append("' height='").append(plateH)
                .append("' rx='6' fill='#FCFDFB' stroke='").append(INK).append("' stroke-width='1.6'/>");
        s.append("<line x1='").append(x0 + 8).append("' y1='").append(frontY).append("' x2='").append(x0 + plateW - 8).append("' y2='").append(frontY)
                .append("' stroke='").append(TEAL).append("' stroke-width='1.3' stroke-dasharray='5,4'/>");
        appendText(s, x0 - 44, frontY + 4, "Front (1.0)", 9.5, TEAL, false);
        s.append("<line x1='").append(x0 + 8).append("' y1='").append(originY).append("' x2='").append(x0 + plateW - 8).append("' y2='").append(originY)
                .append("' stroke='").append(MUTED).append("' stroke-width='1.3'/>");
        appendText(s, x0 - 44, originY + 4, "Origin (0.0)", 9.5, MUTED, false);
        String[] colors = {TEAL, SAGE, AMBER, CRIMSON, "#5B4B8A", "#2E7D32"};
        // Usable width excludes 18 px of margin per side and is split equally between lanes.
        int cellW = (plateW - 36) / lc;
        for (int i = 0; i < lc; i++) {
            JSONObject lane = lanes.optJSONObject(i);
            if (lane == null) continue;
            // Lane centre: for 3 lanes on a 308 px plate, cellW = 90 and lane 0 sits at 176 + 18 +
            // 45 = 239.
            int cx = x0 + 18 + i * cellW + cellW / 2;
            s.append("<line x1='").append(cx).append("' y1='").append(originY - 4).append("' x2='").append(cx).append("' y2='").append(originY + 4)
                    .append("' stroke='").append(INK).append("' stroke-width='1.5'/>");
            appendText(s, cx, originY + 43, truncate(lane.optString("label", "L" + (i + 1)), 12), 10.5, INK, true);
            JSONArray spots = lane.optJSONArray("spots");
            for (int j = 0; spots != null && j < spots.length(); j++) {
                JSONObject sp = spots.optJSONObject(j);
                // A spot may be an object with "rf" or a bare number in the array; anything
                // unreadable becomes −1.
                double rf = sp != null ? sp.optDouble("rf", -1) : spots.optDouble(j, -1);
                // Rf outside 0–1 is skipped, so bad spots vanish without failing the plate.
                if (rf < 0 || rf > 1) continue;
                // Rf maps linearly from origin to front, e.g. Rf 0.5 gives 176 − 0.5 × 126 = 113.
                int spY = (int) Math.round(originY - rf * (originY - frontY));
                // Colours rotate by lane plus spot index, so neighbouring lanes start on different
                // colours.
                String c = colors[(i + j) % colors.length];
                s.append("<ellipse cx='").append(cx).append("' cy='").append(spY).append("' rx='11' ry='7' fill='").append(c)
                        .append("' fill-opacity='0.28' stroke='").append(c).append("' stroke-width='1.6'/>");
                appendText(s, cx + 26, spY + 3, String.format(Locale.US, "%.2f", rf), 9, c, true);
            }
        }
        return s.append("</svg>").toString();
    }

    // ======================================================================
    // Spectroscopy sketches
    // ======================================================================

    static String renderSpectrum(JSONObject block) {
        JSONArray peaks = block.optJSONArray("peaks");
        // One to fourteen peaks are accepted.
        if (peaks == null || peaks.length() == 0 || peaks.length() > 14) return "";
        // Mode falls back to the block type, so an "ir_spectrum" block without "mode" draws as IR;
        // the flags below are substring tests on this value.
        String mode = block.optString("mode", block.optString("type", "ir")).trim().toLowerCase(Locale.ROOT);
        boolean ir = mode.contains("ir"), nmr = mode.contains("nmr"), uv = mode.contains("uv");
        boolean reverseX = ir || nmr; // IR: 4000→400;  NMR: high→low (upfield right)

        double xMinUser = block.optDouble("xMin", Double.NaN), xMaxUser = block.optDouble("xMax", Double.NaN);
        List<double[]> pts = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        double minSeen = Double.POSITIVE_INFINITY, maxSeen = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < peaks.length(); i++) {
            JSONObject p = peaks.optJSONObject(i);
            if (p == null) continue;
            // Position is taken from "x", else "shift", else "wavenumber"; non-finite values skip
            // the peak.
            double x = p.optDouble("x", p.optDouble("shift", p.optDouble("wavenumber", Double.NaN)));
            if (!Double.isFinite(x)) continue;
            // Intensity defaults to 0.75 and is clamped to 0.15–1.0, so every peak stays visible.
            double intensity = Math.max(0.15, Math.min(1.0, p.optDouble("intensity", 0.75)));
            pts.add(new double[]{x, intensity});
            String lab = p.optString("label", "").trim();
            String mult = p.optString("multiplicity", "").trim();
            // Multiplicity is appended in parentheses, e.g. "CH3" with "t" becomes "CH3 (t)"; on
            // its own it becomes the label.
            if (!mult.isEmpty()) lab = lab.isEmpty() ? mult : lab + " (" + mult + ")";
            labels.add(lab);
            minSeen = Math.min(minSeen, x);
            maxSeen = Math.max(maxSeen, x);
        }
        if (pts.isEmpty()) return "";

        double xMin, xMax;
        // A user range is used only when both ends are finite and xMax > xMin; otherwise a
        // per-mode default applies.
        if (Double.isFinite(xMinUser) && Double.isFinite(xMaxUser) && xMaxUser > xMinUser) {
            xMin = xMinUser;
            xMax = xMaxUser;
        } else if (ir) {
            xMin = 400;
            xMax = 4000;
        } else if (nmr) {
            // NMR picks 0–220 when any peak lies above 15, otherwise 0–12.
            xMin = 0;
            xMax = maxSeen > 15 ? 220 : 12;
        } else if (uv) {
            // UV starts at 200 and extends to at least 700, or 50 past the largest peak.
            xMin = 200;
            xMax = Math.max(700, 50 + maxSeen);
        } else {
            // Other modes pad the observed peaks by 10 on each side, with the lower end floored at
            // 0.
            xMin = Math.max(0, minSeen - 10);
            xMax = maxSeen + 10;
        }
        // The range is floored at 1e-6 so the divisions below cannot divide by zero.
        double xRange = Math.max(1e-6, xMax - xMin);

        // IR draws its trace hanging from a top baseline; the axes always sit at y=180.
        int padL = 54, padR = 28, padT = 28, axisY = 180, baseY = ir ? 40 : axisY, chartW = 680 - padL - padR;
        // Full-intensity peaks are 122 px tall; chartW works out to 680 − 54 − 28 = 598 px.
        int peakH = 122;
        StringBuilder s = startSvg(680, 240);
        s.append("<line x1='").append(padL).append("' y1='").append(padT).append("' x2='").append(padL).append("' y2='").append(axisY)
                .append("' stroke='").append(INK).append("' stroke-width='1.5'/>");
        s.append("<line x1='").append(padL).append("' y1='").append(axisY).append("' x2='").append(padL + chartW).append("' y2='").append(axisY)
                .append("' stroke='").append(INK).append("' stroke-width='1.5'/>");

        // Axis labels have per-mode defaults and can be overridden with xLabel and yLabel.
        String xLabel = block.optString("xLabel", ir ? "Wavenumber (cm\u207B\u00B9)" : nmr ? "Chemical Shift \u03B4 (ppm)" : uv ? "Wavelength \u03BB (nm)" : "2\u03B8 (degree)");
        String yLabel = block.optString("yLabel", ir ? "%T" : "Intensity");
        appendText(s, padL + chartW / 2, 226, formatChemUnicode(xLabel), 10.5, INK, true);
        appendText(s, 24, 104, yLabel, 10, MUTED, true);

        // Axis ticks (5 ticks)
        for (int i = 0; i <= 4; i++) {
            // Five evenly spaced ticks; with reverseX the leftmost shows xMax, so the IR default
            // reads 4000, 3100, 2200, 1300, 400.
            double frac = i / 4.0;
            double val = reverseX ? xMax - frac * xRange : xMin + frac * xRange;
            int tx = padL + rInt(frac * chartW);
            s.append("<line x1='").append(tx).append("' y1='").append(axisY).append("' x2='").append(tx).append("' y2='").append(axisY + 5)
                    .append("' stroke='").append(INK).append("' stroke-width='1.2'/>");
            // Values of 100 or more print without decimals, smaller ones with one decimal.
            appendText(s, tx, axisY + 17, String.format(Locale.US, val >= 100 ? "%.0f" : "%.1f", val), 9.5, MUTED, false);
        }

        // IR draws one continuous path hanging from the top baseline y 40; other modes draw upward
        // from the axis.
        if (ir) {
            // Smooth %T dip curve across sorted wavenumbers.
            List<Integer> idx = new ArrayList<>();
            for (int k = 0; k < pts.size(); k++) idx.add(k);
            idx.sort((a, b) -> Double.compare(pts.get(b)[0], pts.get(a)[0])); // high → low wavenumber
            List<double[]> sortedPts = new ArrayList<>();
            List<String> sortedLabels = new ArrayList<>();
            for (int k : idx) {
                sortedPts.add(pts.get(k));
                sortedLabels.add(labels.get(k));
            }
            pts.clear();
            pts.addAll(sortedPts);
            labels.clear();
            labels.addAll(sortedLabels);
            StringBuilder curve = new StringBuilder();
            curve.append("M ").append(padL).append(' ').append(baseY);
            for (int i = 0; i < pts.size(); i++) {
                // Distance from the left edge in data units; reversed axes measure from xMax. For
                // IR 1700: (4000 − 1700) / 3600 ≈ 0.639 of 598 → x = 54 + 382 = 436.
                double samp = reverseX ? xMax - pts.get(i)[0] : pts.get(i)[0] - xMin;
                // Positions are clamped to 2–98% of the width so peaks never sit on the axis
                // lines.
                int x = padL + rInt(Math.max(0.02, Math.min(0.98, samp / xRange)) * chartW);
                int depth = rInt(pts.get(i)[1] * peakH);
                // Each dip is a quadratic curve from x − 12 to x + 12 with its control point depth
                // + 12 below the baseline; a quadratic only reaches halfway to its control, so the
                // visible dip is about (depth + 12) / 2.
                curve.append(" L ").append(Math.max(padL, x - 12)).append(' ').append(baseY)
                        .append(" Q ").append(x).append(' ').append(baseY + depth + 12)
                        .append(' ').append(Math.min(padL + chartW, x + 12)).append(' ').append(baseY);
            }
            // The path is closed off along the baseline to the right edge of the chart.
            curve.append(" L ").append(padL + chartW).append(' ').append(baseY);
            s.append("<path d='").append(curve).append("' fill='none' stroke='").append(TEAL).append("' stroke-width='2.1'/>");
        } else {
            // Non-IR modes first draw a teal baseline along the axis.
            s.append("<line x1='").append(padL).append("' y1='").append(baseY).append("' x2='").append(padL + chartW).append("' y2='").append(baseY)
                    .append("' stroke='").append(TEAL).append("' stroke-width='1.2'/>");
            for (int i = 0; i < pts.size(); i++) {
                double samp = reverseX ? xMax - pts.get(i)[0] : pts.get(i)[0] - xMin;
                int x = padL + rInt(Math.max(0.02, Math.min(0.98, samp / xRange)) * chartW);
                int hgt = rInt(pts.get(i)[1] * peakH);
                // UV peaks are broad filled bands 68 px wide; NMR and other modes get vertical
                // stick lines.
                if (uv) {
                    s.append("<path d='M ").append(Math.max(padL, x - 34)).append(' ').append(baseY)
                            .append(" Q ").append(x).append(' ').append(baseY - hgt - 20).append(' ')
                            .append(Math.min(padL + chartW, x + 34)).append(' ').append(baseY)
                            .append("' fill='").append(TEAL_LIGHT).append("' fill-opacity='0.65' stroke='").append(TEAL).append("' stroke-width='2'/>");
                } else {
                    s.append("<line x1='").append(x).append("' y1='").append(baseY).append("' x2='").append(x).append("' y2='").append(baseY - hgt)
                            .append("' stroke='").append(TEAL).append("' stroke-width='2.2'/>");
                }
            }
        }
        // Label positions use a narrower 4–96% clamp than the peaks, keeping centred text inside
        // the chart.
        for (int i = 0; i < pts.size(); i++) {
            double samp = reverseX ? xMax - pts.get(i)[0] : pts.get(i)[0] - xMin;
            int x = padL + rInt(Math.max(0.04, Math.min(0.96, samp / xRange)) * chartW);
            int hgt = rInt(pts.get(i)[1] * peakH);
            // IR labels go below the dip and others above the peak; the result is clamped to y
            // 16–176.
            int labelY = ir ? (baseY + hgt + 14) : (baseY - hgt - 8);
            String lab = labels.get(i);
            if (!lab.isEmpty()) appendText(s, x, Math.max(16, Math.min(176, labelY)), truncate(formatChemUnicode(lab), 16), 9.5, CRIMSON, true);
        }
        return s.append("</svg>").toString();
    }

    // ======================================================================
    // Reaction coordinate / energy profile
    // ======================================================================

    static String renderReactionCoordinate(JSONObject block) {
        // Level and barrier labels all have defaults, so an empty block still draws a generic
        // single-step exothermic profile.
        String reactants = formatChemUnicode(block.optString("reactants", "Reactants").trim());
        String products = formatChemUnicode(block.optString("products", "Products").trim());
        String intermediate = formatChemUnicode(block.optString("intermediate", "").trim());
        String ea = formatChemUnicode(block.optString("ea", "\u0394G\u2021").trim());
        String dg = formatChemUnicode(block.optString("deltaG", "\u0394G\u00B0").trim());
        // Two-step mode is chosen by an intermediate label or by steps ≥ 2.
        boolean multiStep = !intermediate.isEmpty() || block.optInt("steps", 1) >= 2;
        // Exothermic is the default; only "endothermic" or "endergonic" (case-insensitive) flips
        // the product level above the reactants.
        boolean exothermic = !"endothermic".equalsIgnoreCase(block.optString("thermo", "exothermic").trim())
                && !"endergonic".equalsIgnoreCase(block.optString("thermo", "").trim());
        boolean catalyzed = block.optBoolean("catalyzed", false);

        // Plot box spans x 64–646 and y 26–198; eaApexY is the top of the energy axis.
        int left = 64, right = 646, baseY = 198, eaApexY = 26;
        StringBuilder s = startSvg(680, 244);
        // Axes
        s.append("<line x1='").append(left).append("' y1='").append(baseY).append("' x2='").append(left).append("' y2='").append(eaApexY)
                .append("' stroke='").append(INK).append("' stroke-width='1.6'/>");
        s.append("<polygon points='").append(left).append(',').append(eaApexY - 6).append(' ').append(left - 4).append(',').append(eaApexY + 4)
                .append(' ').append(left + 4).append(',').append(eaApexY + 4).append("' fill='").append(INK).append("'/>");
        s.append("<line x1='").append(left).append("' y1='").append(baseY).append("' x2='").append(right).append("' y2='").append(baseY)
                .append("' stroke='").append(INK).append("' stroke-width='1.6'/>");
        s.append("<polygon points='").append(right + 6).append(',').append(baseY).append(' ').append(right - 4).append(',').append(baseY - 4)
                .append(' ').append(right - 4).append(',').append(baseY + 4).append("' fill='").append(INK).append("'/>");
        appendText(s, 32, 112, "G / E", 11, INK, true);
        appendText(s, (left + right) / 2, baseY + 30, "Reaction Coordinate", 10.5, INK, true);

        // Exothermic puts reactants at y 116 and products lower at y 164; endothermic uses 158 and
        // 108.
        int yR = exothermic ? 116 : 158;
        int yP = exothermic ? 164 : 108;
        s.append("<line x1='").append(left + 28).append("' y1='").append(yR).append("' x2='").append(left + 102).append("' y2='").append(yR)
                .append("' stroke='").append(TEAL).append("' stroke-width='2.6' stroke-linecap='round'/>");
        appendText(s, left + 65, yR + 18, truncate(reactants, 18), 10, TEAL, true);
        s.append("<line x1='").append(right - 118).append("' y1='").append(yP).append("' x2='").append(right - 34).append("' y2='").append(yP)
                .append("' stroke='").append(SAGE).append("' stroke-width='2.6' stroke-linecap='round'/>");
        appendText(s, right - 76, yP + 18, truncate(products, 18), 10, SAGE, true);

        // The two-step path chains four cubic curves: reactant level → TS₁ at y 46 → intermediate
        // valley at y 124 → TS₂ at y 68 → product level, so TS₂ is drawn lower than TS₁.
        if (multiStep) {
            // Two-step profile with intermediate valley.
            int ts1X = 264, inX = 354, inY = 124, ts2X = 442;
            s.append("<path d='M ").append(left + 102).append(' ').append(yR).append(" C ").append(ts1X - 52).append(' ').append(yR)
                    .append(", ").append(ts1X - 44).append(' ').append(eaApexY + 20).append(", ").append(ts1X).append(' ').append(eaApexY + 20)
                    .append(" C ").append(ts1X + 40).append(' ').append(eaApexY + 20)
                    .append(", ").append(ts1X + 50).append(' ').append(inY).append(", ").append(inX).append(' ').append(inY)
                    .append(" C ").append(ts2X - 50).append(' ').append(inY)
                    .append(", ").append(ts2X - 40).append(' ').append(eaApexY + 42).append(", ").append(ts2X).append(' ').append(eaApexY + 42)
                    .append(" C ").append(ts2X + 42).append(' ').append(eaApexY + 42)
                    .append(", ").append(ts2X + 48).append(' ').append(yP).append(", ").append(right - 118).append(' ').append(yP)
                    .append("' fill='none' stroke='").append(TEAL).append("' stroke-width='2.6'/>");
            // TS captions sit 12 px above each apex.
            appendText(s, ts1X, eaApexY + 8, "TS\u2081 (\u2021)", 10, CRIMSON, true);
            appendText(s, inX, inY + 18, truncate(intermediate.isEmpty() ? "Intermediate" : intermediate, 18), 10, AMBER, true);
            appendText(s, ts2X, eaApexY + 30, "TS\u2082 (\u2021)", 10, CRIMSON, true);
            // Ea₁ marker (dashed) — E_R → TS1
            s.append("<line x1='").append(left + 102).append("' y1='").append(yR).append("' x2='").append(ts1X + 18).append("' y2='").append(yR)
                    .append("' stroke='").append(BORDER).append("' stroke-width='1.2' stroke-dasharray='4,3'/>");
            s.append("<line x1='").append(ts1X).append("' y1='").append(yR - 2).append("' x2='").append(ts1X).append("' y2='").append(eaApexY + 26)
                    .append("' stroke='").append(CRIMSON).append("' stroke-width='1.5' stroke-dasharray='3,3'/>");
            // The Ea label sits midway between the reactant level and the TS₁ apex, to the right
            // of the dashed drop line.
            appendText(s, ts1X + 26, (yR + eaApexY + 20) / 2, truncate(ea, 12), 10, CRIMSON, true);
        } else {
            // Single-step sigmoid with TS apex + optional catalyzed dashed profile.
            int ts = 346, apex = eaApexY + 22;
            // Single-step profile: two cubic curves meeting at the apex (x 346, y 48) with
            // horizontal tangents there.
            s.append("<path d='M ").append(left + 102).append(' ').append(yR).append(" C ").append(ts - 104).append(' ').append(yR)
                    .append(", ").append(ts - 72).append(' ').append(apex).append(", ").append(ts).append(' ').append(apex)
                    .append(" C ").append(ts + 72).append(' ').append(apex)
                    .append(", ").append(ts + 108).append(' ').append(yP).append(", ").append(right - 118).append(' ').append(yP)
                    .append("' fill='none' stroke='").append(TEAL).append("' stroke-width='2.6'/>");
            appendText(s, ts, apex - 12, "Transition State (\u2021)", 10, CRIMSON, true);
            // The catalysed curve reuses the same endpoints with its apex at y 86, lower than the
            // uncatalysed one.
            if (catalyzed) {
                int ca = 86; // lower apex
                s.append("<path d='M ").append(left + 102).append(' ').append(yR).append(" C ").append(ts - 98).append(' ').append(yR)
                        .append(", ").append(ts - 66).append(' ').append(ca).append(", ").append(ts).append(' ').append(ca)
                        .append(" C ").append(ts + 66).append(' ').append(ca)
                        .append(", ").append(ts + 104).append(' ').append(yP).append(", ").append(right - 118).append(' ').append(yP)
                        .append("' fill='none' stroke='").append(SAGE).append("' stroke-width='2' stroke-dasharray='6,4'/>");
                appendText(s, ts + 76, ca - 6, "Catalyzed (lower E\u2090)", 9.5, SAGE, true);
            }
            // Ea marker
            s.append("<line x1='").append(left + 102).append("' y1='").append(yR).append("' x2='").append(ts + 20).append("' y2='").append(yR)
                    .append("' stroke='").append(BORDER).append("' stroke-width='1.2' stroke-dasharray='4,3'/>");
            s.append("<line x1='").append(ts).append("' y1='").append(yR - 2).append("' x2='").append(ts).append("' y2='").append(apex + 6)
                    .append("' stroke='").append(CRIMSON).append("' stroke-width='1.5' stroke-dasharray='3,3'/>");
            appendText(s, ts - 24, (yR + apex) / 2 + 4, truncate(ea, 12), 10, CRIMSON, true);
        }
        // ΔG arrow between R and P
        s.append("<line x1='").append(left + 102).append("' y1='").append(yR).append("' x2='").append(right - 124).append("' y2='").append(yR)
                .append("' stroke='").append(BORDER).append("' stroke-width='1' stroke-dasharray='3,4'/>");
        // The ΔG bar is a vertical line at x 512 between the two levels, labelled on its left at
        // the midpoint.
        int dgx = right - 134;
        s.append("<line x1='").append(dgx).append("' y1='").append(yR).append("' x2='").append(dgx).append("' y2='").append(yP)
                .append("' stroke='").append(SAGE).append("' stroke-width='1.8'/>");
        appendText(s, dgx - 30, (yR + yP) / 2 + 4, truncate(dg, 14), 10, SAGE, true);
        return s.append("</svg>").toString();
    }

    // ======================================================================
    // Crystal-field d-orbital splitting (tetra / octa / square planar)
    // ======================================================================

    static String renderCrystalField(JSONObject block) {
        String geom = block.optString("geometry", "octahedral").trim();
        // The d-electron count comes from "dCount", falling back to "electrons"; anything outside
        // 0–10 draws nothing.
        int d = block.optInt("dCount", block.optInt("electrons", -1));
        if (d < 0 || d > 10) return "";
        // Low spin is selected by spin = "low" or by lowSpin = true; either is enough.
        boolean low = "low".equalsIgnoreCase(block.optString("spin", "high").trim()) || block.optBoolean("lowSpin", false);
        // Occupancies and the summary text come from ChemIntelligence; a null result (e.g.
        // unsupported geometry) draws nothing.
        ChemIntelligence.CrystalFieldResult cf = ChemIntelligence.computeCrystalField(geom, d, low);
        if (cf == null) return "";

        // The free-ion level sits at baseY − 90 = y 112; split groups above or below it show
        // raised or lowered orbitals.
        int baseY = 202, freeX = 76, fx0 = 202, fx1 = 590;
        StringBuilder s = startSvg(680, 248);
        s.append("<line x1='46' y1='").append(baseY).append("' x2='46' y2='24' stroke='").append(INK).append("' stroke-width='1.6'/>");
        s.append("<polygon points='46,18 41,29 51,29' fill='").append(INK).append("'/>");
        appendText(s, 26, 114, "E", 12, INK, true);

        // Free-ion d level: 5 degenerate slots.
        for (int i = 0; i < 5; i++) {
            // Five short bars 24 px apart stand for the degenerate free-ion d set.
            int bx = freeX + i * 24;
            s.append("<line x1='").append(bx).append("' y1='").append(baseY - 90).append("' x2='").append(bx + 18).append("' y2='").append(baseY - 90)
                    .append("' stroke='").append(MUTED).append("' stroke-width='2.4' stroke-linecap='round'/>");
        }
        appendText(s, freeX + 58, baseY - 70, "Free / Spherical d", 9.5, MUTED, true);

        // Dashed reference line at the free-ion level
        s.append("<line x1='").append(fx0 + 2).append("' y1='").append(baseY - 90).append("' x2='").append(fx1).append("' y2='").append(baseY - 90)
                .append("' stroke='").append(BORDER).append("' stroke-width='1.2' stroke-dasharray='5,4'/>");

        // The branch uses cf.geometry rather than the raw input. For octahedral, occupancies[1]
        // fills the 2 upper (eg) orbitals and occupancies[0] the 3 lower (t2g).
        if ("octahedral".equals(cf.geometry)) {
            drawSplitGroup(s, 392, baseY - 144, 2, cf.occupancies[1], CRIMSON, "eg (+0.6 \u0394\u2092)", fx0, baseY - 90);
            drawSplitGroup(s, 392, baseY - 50, 3, cf.occupancies[0], TEAL, "t\u2082g (-0.4 \u0394\u2092)", fx0, baseY - 90);
            // Amber bar at the right spans the gap between the two groups to mark the splitting.
            s.append("<line x1='").append(fx1 + 6).append("' y1='").append(baseY - 144).append("' x2='").append(fx1 + 6).append("' y2='").append(baseY - 50)
                    .append("' stroke='").append(AMBER).append("' stroke-width='1.8'/>");
            appendText(s, fx1 + 32, baseY - 93, "\u0394\u2092", 12, AMBER, true);
        } else if ("tetrahedral".equals(cf.geometry)) {
            // e below t2 — inverted, smaller splitting
            drawSplitGroup(s, 392, baseY - 136, 3, cf.occupancies[1], CRIMSON, "t\u2082 (+0.4 \u0394\u209C)", fx0, baseY - 90);
            // Tetrahedral is inverted: occupancies[0] goes to the 2 lower (e) orbitals and
            // occupancies[1] to the 3 upper (t2).
            drawSplitGroup(s, 392, baseY - 48, 2, cf.occupancies[0], TEAL, "e (-0.6 \u0394\u209C)", fx0, baseY - 90);
            s.append("<line x1='").append(fx1 + 6).append("' y1='").append(baseY - 136).append("' x2='").append(fx1 + 6).append("' y2='").append(baseY - 48)
                    .append("' stroke='").append(AMBER).append("' stroke-width='1.8'/>");
            appendText(s, fx1 + 32, baseY - 88, "\u0394\u209C", 12, AMBER, true);
        } else {
            // Square planar: four levels
            drawSplitGroup(s, 392, baseY - 160, 1, cf.occupancies[3], CRIMSON, "dx\u00B2-y\u00B2", fx0, baseY - 90);
            // Square planar uses occupancies[0..3] from bottom to top: the pair, dz², dxy, then
            // dx²−y² highest.
            drawSplitGroup(s, 392, baseY - 116, 1, cf.occupancies[2], AMBER, "dxy", fx0, baseY - 90);
            drawSplitGroup(s, 392, baseY - 68, 1, cf.occupancies[1], TEAL, "dz\u00B2", fx0, baseY - 90);
            drawSplitGroup(s, 392, baseY - 28, 2, cf.occupancies[0], SAGE, "dxz, dyz", fx0, baseY - 90);
        }

        s.append("<rect x='26' y='210' width='628' height='26' rx='7' fill='").append(TEAL_LIGHT).append("' stroke='").append(BORDER).append("' stroke-width='1'/>");
        // The summary badge text comes from ChemIntelligence unchanged, centred in the bottom
        // strip.
        appendText(s, 340, 227, cf.summaryBadge, 10.2, TEAL, true);
        return s.append("</svg>").toString();
    }

    /**
     * Draws one row of degenerate orbitals centred on centerX, a dashed line from the free-ion
     * level to the row's left end, and a label to the right.
     */
    private static void drawSplitGroup(StringBuilder s, int centerX, int y, int orbitals, int electrons, String color, String label, int connectFromX, int connectFromY) {
        // Same 34 px bar plus 12 px gap spacing as renderOrbitalDiagram: 2 orbitals take 80 px.
        int boxW = orbitals * 34 + (orbitals - 1) * 12;
        int x0 = centerX - boxW / 2;
        // The connector ends 8 px left of the first bar at the group's own y.
        s.append("<line x1='").append(connectFromX).append("' y1='").append(connectFromY).append("' x2='").append(x0 - 8).append("' y2='").append(y)
                .append("' stroke='").append(BORDER).append("' stroke-width='1.2' stroke-dasharray='4,3'/>");
        for (int i = 0; i < orbitals; i++) {
            int bx = x0 + i * 46;
            s.append("<line x1='").append(bx).append("' y1='").append(y).append("' x2='").append(bx + 34).append("' y2='").append(y)
                    .append("' stroke='").append(color).append("' stroke-width='2.6' stroke-linecap='round'/>");
            // Hund's rule: every orbital gets an up-spin before any pairing.
            boolean up = electrons > i, down = electrons > orbitals + i;
            // Same filling as the orbital diagram: an up-spin in each of the orbitals before any
            // pairing, e.g. 4 electrons in 3 orbitals pair only the first.
            if (up) drawSpinArrow(s, bx + (down ? 12 : 17), y, true, color);
            if (down) drawSpinArrow(s, bx + 22, y, false, AMBER);
        }
        // Label x is clamped to 570 so long labels stay inside the canvas.
        appendText(s, Math.min(570, x0 + boxW + 52), y + 4, label, 10, INK, true);
    }

    // ======================================================================
    // Acid–base titration curve (sigmoid + buffer region + equivalence point)
    // ======================================================================

    static String renderTitrationCurve(JSONObject block) {
        // Defaults describe a 25 mL equivalence at pH 7 with no pKa, i.e. a strong-acid style
        // curve.
        double vEq = block.optDouble("vEq", 25), phEq = block.optDouble("phEq", 7);
        double pka = block.optDouble("pKa", Double.NaN);
        boolean acidAnalyte = !"base".equalsIgnoreCase(block.optString("analyte", "acid").trim());
        // vMax is at least twice vEq, so the equivalence point never sits past the middle of the
        // axis.
        double vMax = Math.max(vEq * 2, block.optDouble("vMax", vEq * 2));
        // Rejects non-positive equivalence volumes and equivalence pH outside 1–13.
        if (vEq <= 0 || phEq < 1 || phEq > 13 || vMax <= vEq) return "";

        // The plot area is 580 × 156 px; pH maps as y = 182 − pH / 14 × 156, so pH 7 lands at y
        // 104.
        int padL = 60, padR = 40, padT = 26, baseY = 182, plotW = 680 - padL - padR, plotH = baseY - padT;
        StringBuilder s = startSvg(680, 242);
        s.append("<line x1='").append(padL).append("' y1='").append(padT).append("' x2='").append(padL).append("' y2='").append(baseY)
                .append("' stroke='").append(INK).append("' stroke-width='1.5'/>");
        s.append("<line x1='").append(padL).append("' y1='").append(baseY).append("' x2='").append(padL + plotW).append("' y2='").append(baseY)
                .append("' stroke='").append(INK).append("' stroke-width='1.5'/>");
        appendText(s, 24, (padT + baseY) / 2, "pH", 11, INK, true);
        appendText(s, padL + plotW / 2, baseY + 44, block.optString("xLabel", "Titrant Volume (mL)"), 10.5, INK, true);

        for (int ph : new int[]{0, 7, 14}) {
            // Only pH 0, 7 and 14 get ticks; pH 7 also gets a dashed neutral line across the plot.
            int py = baseY - rInt(ph / 14.0 * plotH);
            s.append("<line x1='").append(padL - 5).append("' y1='").append(py).append("' x2='").append(padL).append("' y2='").append(py)
                    .append("' stroke='").append(INK).append("' stroke-width='1.2'/>");
            appendText(s, padL - 18, py + 4, Integer.toString(ph), 9.5, MUTED, false);
            if (ph == 7) s.append("<line x1='").append(padL).append("' y1='").append(py).append("' x2='").append(padL + plotW).append("' y2='").append(py)
                    .append("' stroke='").append(BORDER).append("' stroke-width='1' stroke-dasharray='4,4'/>");
        }
        for (double vt : new double[]{0, vEq / 2, vEq, vMax}) {
            // Volume ticks at 0, vEq/2, vEq and vMax, e.g. vEq 25 and vMax 50 put them at x 60,
            // 205, 350 and 640.
            int tx = padL + rInt(vt / vMax * plotW);
            s.append("<line x1='").append(tx).append("' y1='").append(baseY).append("' x2='").append(tx).append("' y2='").append(baseY + 5)
                    .append("' stroke='").append(INK).append("' stroke-width='1.2'/>");
            appendText(s, tx, baseY + 17, String.format(Locale.US, "%.1f", vt), 9.5, MUTED, false);
        }

        // Buffer region band (pKa ± 1 over roughly 0.18–0.82 of the equivalence volume).
        if (Double.isFinite(pka) && pka > 1 && pka < 13) {
            // The band spans 18–82% of vEq horizontally and pKa ± 1 vertically, clamped to pH
            // 0.5–13.5.
            int bandX0 = padL + rInt(vEq * 0.18 / vMax * plotW);
            int bandX1 = padL + rInt(vEq * 0.82 / vMax * plotW);
            // For pKa 4.76 the band runs from y 118 (pH 5.76) to y 140 (pH 3.76); height is at
            // least 16 px.
            int bandY0 = baseY - rInt(Math.min(13.5, pka + 1) / 14.0 * plotH);
            int bandY1 = baseY - rInt(Math.max(0.5, pka - 1) / 14.0 * plotH);
            s.append("<rect x='").append(bandX0).append("' y='").append(bandY0).append("' width='").append(bandX1 - bandX0)
                    .append("' height='").append(Math.max(16, bandY1 - bandY0)).append("' rx='6' fill='").append(AMBER_LIGHT)
                    .append("' stroke='").append(AMBER).append("' stroke-width='1' stroke-dasharray='3,3'/>");
            appendText(s, (bandX0 + bandX1) / 2, Math.max(40, bandY0 - 6), "Buffer Region", 9.2, "#8C5810", true);
        }

        // Curve: Henderson–Hasselbalch inside the buffer zone, logistic blend between plateaux elsewhere.
        double phPlateau0 = Double.isFinite(pka) ? (acidAnalyte ? Math.max(2.0, pka - 1.6) : Math.min(12.0, pka + 1.6)) : (acidAnalyte ? 1.2 : 12.8);
        // The curve ends near pH 12.6 after an acid analyte and near 1.4 after a base analyte;
        // phPlateau0 sets the starting level, 1.6 pH from the pKa when given.
        double phPlateauEq = acidAnalyte ? 12.6 : 1.4;
        StringBuilder curve = new StringBuilder();
        // 65 sample points (0 through 64) join with straight segments.
        int steps = 64;
        for (int i = 0; i <= steps; i++) {
            double v = (vMax * i) / steps;
            double ph;
            if (Double.isFinite(pka) && acidAnalyte && v > vEq * 0.03 && v < vEq * 0.96) {
                // Inside 3–96% of vEq the acid curve follows pH = pKa + log10(v / (vEq − v)), e.g.
                // pKa 4.76 at v = 12.5 of 25 gives 4.76; it is kept between the start plateau and
                // phEq − 0.8.
                ph = Math.max(phPlateau0, Math.min(phEq - 0.8, pka + Math.log10(v / (vEq - v))));
            } else if (Double.isFinite(pka) && !acidAnalyte && v > vEq * 0.03 && v < vEq * 0.96) {
                // The base analyte mirrors the acid case: the log term is subtracted and the
                // clamps reverse.
                ph = Math.min(phPlateau0, Math.max(phEq + 0.8, pka - Math.log10(v / (vEq - v))));
            } else {
                // Smooth logistic blend centered on the equivalence volume.
                double t = 1.0 / (Math.exp(-(12.0 / vEq) * (v - vEq)) + 1.0);
                // Outside the buffer window a logistic of steepness 12 / vEq blends the two
                // plateaux; at v = vEq it gives the midpoint, and at v = 1.25 vEq the weight is 1
                // / (e⁻³ + 1) ≈ 0.95.
                ph = phPlateau0 + (phPlateauEq - phPlateau0) * t;
            }
            // Final clamp to pH 0.4–13.6 keeps the curve inside the plot even at extreme inputs.
            ph = Math.max(0.4, Math.min(13.6, ph));
            int px = padL + rInt(v / vMax * plotW);
            int py = baseY - rInt(ph / 14.0 * plotH);
            curve.append(i == 0 ? "M " : " L ").append(px).append(' ').append(py);
        }
        s.append("<path d='").append(curve).append("' fill='none' stroke='").append(TEAL).append("' stroke-width='2.6'/>");

        // Equivalence point + half-equivalence marker
        int eqX = padL + rInt(vEq / vMax * plotW), eqY = baseY - rInt(phEq / 14.0 * plotH);
        // A dashed drop line and dot mark the equivalence point at (vEq, phEq); this uses phEq
        // directly, independent of the sampled curve.
        s.append("<line x1='").append(eqX).append("' y1='").append(eqY).append("' x2='").append(eqX).append("' y2='").append(baseY)
                .append("' stroke='").append(CRIMSON).append("' stroke-width='1.3' stroke-dasharray='4,3'/>");
        s.append("<circle cx='").append(eqX).append("' cy='").append(eqY).append("' r='5' fill='").append(CRIMSON).append("'/>");
        appendText(s, eqX + 74, Math.max(42, eqY - 6), String.format(Locale.US, "Eq. Point (pH=%.1f)", phEq), 9.8, CRIMSON, true);
        // The half-equivalence dot sits at (vEq / 2, pKa), drawn only when a pKa between 1 and 13
        // was given.
        if (Double.isFinite(pka) && pka > 1 && pka < 13) {
            int hX = padL + rInt((vEq * 0.5) / vMax * plotW), hY = baseY - rInt(pka / 14.0 * plotH);
            s.append("<circle cx='").append(hX).append("' cy='").append(hY).append("' r='4.5' fill='").append(AMBER).append("'/>");
            appendText(s, hX + 44, hY + 16, String.format(Locale.US, "pH = pK\u2090 = %.2f", pka), 9.5, "#8C5810", true);
        }
        return s.append("</svg>").toString();
    }

    /**
     * Draws a fixed-layout two-beaker cell: wire with voltmeter, electron-flow arrow, anode and
     * cathode half-cells, salt bridge and an optional E°cell badge. Every text field has a
     * default, so an empty block renders a generic cell.
     */
    static String renderGalvanicCell(JSONObject block) {
        String anodeLabel = formatChemUnicode(block.optString("anode", "Zn (Anode)").trim());
        String cathodeLabel = formatChemUnicode(block.optString("cathode", "Cu (Cathode)").trim());
        String anodeHalf = formatChemUnicode(block.optString("anodeReaction", "Oxidation").trim());
        String cathodeHalf = formatChemUnicode(block.optString("cathodeReaction", "Reduction").trim());
        String salt = formatChemUnicode(block.optString("saltBridge", "KCl Salt Bridge").trim());
        String ecell = block.optString("eCell", "").trim();
        int h = 242;
        StringBuilder s = startSvg(680, h);
        // The anode box occupies x 74–264 and the cathode box x 416–606; midX 340 is the canvas
        // centre.
        int leftX = 74, rightX = 606, top = 96, rectH = 104, midX = 340;
        // External wire + voltmeter
        int wireTop = 34;
        // The wire rises from each electrode centre (x 140 and 540) to y 34 and crosses between
        // them.
        s.append("<polyline points='").append(leftX + 66).append(",").append(top - 10).append(" ").append(leftX + 66).append(",").append(wireTop)
                .append(" ").append(rightX - 66).append(",").append(wireTop).append(" ").append(rightX - 66).append(",").append(top - 10)
                .append("' fill='none' stroke='").append(INK).append("' stroke-width='2.2'/>");
        s.append("<circle cx='").append(midX).append("' cy='").append(wireTop).append("' r='16' fill='").append(AMBER_LIGHT).append("' stroke='").append(AMBER).append("' stroke-width='1.8'/>");
        appendText(s, midX, wireTop + 4, "V", 12, "#8C5810", true);
        // Electron flow arrow on wire
        s.append("<line x1='").append(midX - 125).append("' y1='").append(wireTop - 12).append("' x2='").append(midX - 65).append("' y2='").append(wireTop - 12)
                .append("' stroke='").append(CRIMSON).append("' stroke-width='1.8'/>");
        // The arrowhead points right, toward the cathode side.
        s.append("<polygon points='").append(midX - 58).append(',').append(wireTop - 12).append(' ').append(midX - 68).append(',').append(wireTop - 17)
                .append(' ').append(midX - 68).append(',').append(wireTop - 7).append("' fill='").append(CRIMSON).append("'/>");
        appendText(s, midX - 95, wireTop - 18, "e\u207B flow", 9.5, CRIMSON, true);

        // Left (anode) half-cell
        s.append("<rect x='").append(leftX).append("' y='").append(top).append("' width='190' height='").append(rectH)
                .append("' rx='8' fill='").append(TEAL_LIGHT).append("' stroke='").append(TEAL).append("' stroke-width='1.6'/>");
        // Electrodes are 24 px bars that start 18 px above each beaker so they poke out of the
        // solution.
        s.append("<rect x='").append(leftX + 54).append("' y='").append(top - 18).append("' width='24' height='84' rx='3' fill='").append(TEAL).append("'/>");
        appendText(s, leftX + 95, top + rectH - 22, truncate(anodeHalf, 24), 9.5, INK, true);
        appendText(s, leftX + 95, top + rectH + 17, "Anode (-): " + truncate(anodeLabel, 18), 10, TEAL, true);

        // Right (cathode) half-cell
        s.append("<rect x='").append(rightX - 190).append("' y='").append(top).append("' width='190' height='").append(rectH)
                .append("' rx='8' fill='").append(SAGE_LIGHT).append("' stroke='").append(SAGE).append("' stroke-width='1.6'/>");
        // The cathode electrode spans x 528–552, centred on the wire end at 540.
        s.append("<rect x='").append(rightX - 78).append("' y='").append(top - 18).append("' width='24' height='84' rx='3' fill='").append(SAGE).append("'/>");
        appendText(s, rightX - 95, top + rectH - 22, truncate(cathodeHalf, 24), 9.5, INK, true);
        appendText(s, rightX - 95, top + rectH + 17, "Cathode (+): " + truncate(cathodeLabel, 18), 10, SAGE, true);

        // Salt bridge (U-tube) between beakers
        int tubeLeft = leftX + 160, tubeRight = rightX - 160;
        // The bridge U-tube is drawn twice along the same path: a 14 px grey stroke and then a 10
        // px pale stroke on top, which leaves a 2 px outline on each side.
        s.append("<path d='M ").append(tubeLeft).append(' ').append(top + 54).append(" L ").append(tubeLeft).append(' ').append(top - 12)
                .append(" Q ").append(tubeLeft).append(' ').append(top - 28).append(' ').append(tubeLeft + 16).append(' ').append(top - 28)
                .append(" L ").append(tubeRight - 16).append(' ').append(top - 28)
                .append(" Q ").append(tubeRight).append(' ').append(top - 28).append(' ').append(tubeRight).append(' ').append(top - 12)
                .append(" L ").append(tubeRight).append(' ').append(top + 54)
                .append("' fill='none' stroke='#8BA0AC' stroke-width='14' stroke-linecap='round'/>");
        s.append("<path d='M ").append(tubeLeft).append(' ').append(top + 54).append(" L ").append(tubeLeft).append(' ').append(top - 12)
                .append(" Q ").append(tubeLeft).append(' ').append(top - 28).append(' ').append(tubeLeft + 16).append(' ').append(top - 28)
                .append(" L ").append(tubeRight - 16).append(' ').append(top - 28)
                .append(" Q ").append(tubeRight).append(' ').append(top - 28).append(' ').append(tubeRight).append(' ').append(top - 12)
                .append(" L ").append(tubeRight).append(' ').append(top + 54)
                .append("' fill='none' stroke='#F7FAFC' stroke-width='10' stroke-linecap='round'/>");
        appendText(s, midX, top - 8, truncate(salt, 22), 9.5, MUTED, true);
        // The cell potential text is truncated to 12 characters.
        if (!ecell.isEmpty()) {
            s.append("<rect x='").append(midX - 62).append("' y='").append(top + 32).append("' width='124' height='26' rx='8' fill='").append(AMBER_LIGHT).append("' stroke='").append(AMBER).append("' stroke-width='1.2'/>");
            appendText(s, midX, top + 49, "E\u00B0cell = " + truncate(ecell, 12), 10, "#8C5810", true);
        }
        return s.append("</svg>").toString();
    }

    static String renderCatalyticCycle(JSONObject block) {
        JSONArray steps = block.optJSONArray("steps");
        // Three to six steps are accepted.
        if (steps == null || steps.length() < 3 || steps.length() > 6) return "";
        int n = steps.length();
        String catalyst = formatChemUnicode(block.optString("catalyst", "Catalyst").trim());
        // Steps sit on an ellipse centred at (340, 126) with radii 215 × 76.
        int w = 680, h = 248, cx = 340, cy = 126, rx = 215, ry = 76;
        StringBuilder s = startSvg(w, h);
        s.append("<ellipse cx='").append(cx).append("' cy='").append(cy).append("' rx='").append(rInt(rx)).append("' ry='").append(rInt(ry))
                .append("' fill='none' stroke='").append(BORDER).append("' stroke-width='2' stroke-dasharray='5,4'/>");
        // Center catalyst circle
        s.append("<circle cx='").append(cx).append("' cy='").append(cy).append("' r='34' fill='").append(AMBER_LIGHT).append("' stroke='").append(AMBER).append("' stroke-width='1.6'/>");
        appendText(s, cx, cy + 4, truncate(catalyst, 12), 10.5, "#8C5810", true);
        String[] stepColors = {TEAL, SAGE, AMBER, CRIMSON, "#4A5D8F", SAGE};
        for (int i = 0; i < n; i++) {
            // Steps start at the top (−π/2) and advance with increasing angle, which runs
            // clockwise on screen since SVG y points down; 4 steps sit at top, right, bottom and
            // left.
            double ang = -Math.PI / 2 + 2 * Math.PI * i / n;
            // Direction arrowhead halfway to the next step, at a whole-pixel anchor.
            double mid = ang + Math.PI / n;
            // Each arrowhead sits halfway between step i and step i + 1 and is rounded to a whole
            // pixel.
            double ax = rInt(cx + Math.cos(mid) * rx), ay = rInt(cy + Math.sin(mid) * ry);
            // The tangent is the derivative of (rx·cos, ry·sin), i.e. (−rx·sin, ry·cos), so the
            // head points along the direction of travel.
            double tx = -rx * Math.sin(mid), ty = ry * Math.cos(mid), tl = Math.hypot(tx, ty);
            // The tangent has non-zero length whenever both radii are positive; the check guards
            // the normalising division.
            if (tl > 0.001) {
                tx /= tl;
                ty /= tl;
                // Triangle with its tip 6 px ahead along the tangent and a 9 px wide base 5 px
                // behind.
                s.append("<polygon points='").append(rInt(ax + tx * 6)).append(',').append(rInt(ay + ty * 6)).append(' ')
                        .append(rInt(ax - tx * 5 + (-ty) * 4.5)).append(',').append(rInt(ay - ty * 5 + tx * 4.5)).append(' ')
                        .append(rInt(ax - tx * 5 - (-ty) * 4.5)).append(',').append(rInt(ay - ty * 5 - tx * 4.5))
                        .append("' fill='").append(TEAL).append("'/>");
            }
            // Step boxes are drawn after the arrowheads and paint over any that fall under a box.
            double nx = cx + Math.cos(ang) * rx, ny = cy + Math.sin(ang) * ry;
            JSONObject step = steps.optJSONObject(i);
            // A step may be an object (title or label, subtitle or species) or a plain string,
            // which becomes the title with no subtitle.
            String title = formatChemUnicode(step != null ? step.optString("title", step.optString("label", "")) : steps.optString(i, ""));
            String sub = formatChemUnicode(step != null ? step.optString("subtitle", step.optString("species", "")) : "");
            String col = stepColors[i % stepColors.length];
            // Boxes are 162 px wide and grow from 32 to 44 px tall when a subtitle is present.
            int boxW = 162, boxH = sub.isEmpty() ? 32 : 44;
            s.append("<rect x='").append(rInt(nx) - boxW / 2).append("' y='").append(rInt(ny) - boxH / 2)
                    .append("' width='").append(boxW).append("' height='").append(boxH).append("' rx='8' fill='#FFFFFF' stroke='").append(col).append("' stroke-width='1.6'/>");
            if (sub.isEmpty()) {
                appendText(s, rInt(nx), rInt(ny) + 4, truncate(title, 24), 9.6, col, true);
            } else {
                appendText(s, rInt(nx), rInt(ny) - 4, truncate(title, 24), 9.4, col, true);
                appendText(s, rInt(nx), rInt(ny) + 12, truncate(sub, 26), 8.6, MUTED, false);
            }
        }
        return s.append("</svg>").toString();
    }

    /**
     * Draws up to six horizontal energy levels scaled between their own minimum and maximum
     * energy, with arrows and gap labels between neighbouring levels, plus an optional side panel
     * listing each level.
     */
    static String renderEnergyLadder(JSONObject block) {
        // Energy-level ladder (shell levels or rigid-rotor rotational levels).
        JSONArray levels = block.optJSONArray("levels");
        // Two to six levels are accepted; a null entry rejects the whole ladder.
        if (levels == null || levels.length() < 2 || levels.length() > 6) return "";
        int count = levels.length();
        double[] energies = new double[count];
        String[] values = new String[count];
        String[] quantum = new String[count];
        String[] degeneracy = new String[count];
        String[] deltaBelow = new String[count];
        double minEnergy = Double.POSITIVE_INFINITY, maxEnergy = Double.NEGATIVE_INFINITY;
        boolean hasDegeneracy = false;
        for (int i = 0; i < count; i++) {
            JSONObject lvl = levels.optJSONObject(i);
            if (lvl == null) return "";
            Object valueObj = lvl.opt("value");
            Object energyObj = lvl.opt("energy");
            // Numeric "energy" wins, then numeric "value", then the level's index, so levels
            // without numbers are spaced evenly in array order.
            double energy = (energyObj instanceof Number) ? ((Number) energyObj).doubleValue()
                    : (valueObj instanceof Number) ? ((Number) valueObj).doubleValue() : i;
            energies[i] = energy;
            // The displayed value prefers a non-blank "value" string, then a non-blank "energy"
            // string, then the numeric energy with no decimals.
            String rawValue = valueObj instanceof String && !((String) valueObj).trim().isEmpty()
                    ? ((String) valueObj).trim()
                    : energyObj instanceof String && !((String) energyObj).trim().isEmpty()
                    ? ((String) energyObj).trim()
                    : String.format(Locale.US, "%.0f", energies[i]);
            values[i] = formatChemUnicode(rawValue);
            // The quantum label falls back to "label", then to "n = " plus the index.
            quantum[i] = formatChemUnicode(lvl.optString("quantum", lvl.optString("label", "n = " + i)));
            degeneracy[i] = formatChemUnicode(lvl.optString("degeneracy", ""));
            deltaBelow[i] = formatChemUnicode(lvl.optString("deltaFromPrev", ""));
            if (!degeneracy[i].isEmpty()) hasDegeneracy = true;
            minEnergy = Math.min(minEnergy, energies[i]);
            maxEnergy = Math.max(maxEnergy, energies[i]);
        }
        // A transition label fills the gap text for its "to" level only when that level has no
        // deltaFromPrev of its own; "to" must be 1 or more because level 0 has no gap below it.
        JSONArray transitions = block.optJSONArray("transitions");
        if (transitions != null) {
            for (int i = 0; i < transitions.length(); i++) {
                JSONObject t = transitions.optJSONObject(i);
                if (t == null) continue;
                int to = t.optInt("to", -1);
                String label = formatChemUnicode(t.optString("label", "").trim());
                if (to > 0 && to < count && !label.isEmpty() && deltaBelow[to].isEmpty()) deltaBelow[to] = label;
            }
        }
        // Equal energies give a span of 1e-6, which puts every level at the bottom line.
        double span = Math.max(1e-6, maxEnergy - minEnergy);
        int w = 680;
        int h = 232;
        StringBuilder s = startSvg(w, h);
        // Any non-empty degeneracy turns on the 228 px side panel and shifts the ladder to start
        // at x 260.
        int leftPad = hasDegeneracy ? 260 : 40;
        int rightPad = 82;
        int labelW = hasDegeneracy ? 228 : 0;
        if (hasDegeneracy) {
            s.append("<rect x='16' y='16' width='").append(labelW).append("' height='200' rx='10' fill='").append(TEAL_LIGHT)
                    .append("' stroke='").append(BORDER).append("' stroke-width='1.3'/>");
            // The side title has an escaped default; a non-blank sideTitle replaces it.
            String sideTitle = block.optString("sideTitle", "\u062a\u0631\u0627\u0632\u0647\u0627 \u0648 \u062f\u0631\u062c\u0647 \u062a\u0628\u0647\u06af\u0646\u06cc").trim();
            appendText(s, 16 + labelW / 2, 38, truncate(sideTitle, 28), 10.5, TEAL, true);
            // Row spacing is at most 30 px and shrinks to fit 126 px, e.g. 6 levels get 21 px.
            int lh = Math.min(30, 126 / Math.max(1, count));
            for (int i = 0; i < count; i++) {
                int ly = 66 + i * lh;
                String line = quantum[i] + "  \u2192  " + values[i]
                        + (degeneracy[i].isEmpty() ? "" : " (" + degeneracy[i] + ")");
                appendText(s, 16 + labelW / 2, ly, truncate(line, 34), 9.6, INK, false);
            }
            String sideNote = block.optString("sideNote", "").trim();
            if (!sideNote.isEmpty()) appendText(s, 16 + labelW / 2, 202, truncate(sideNote, 34), 9.2, TEAL, true);
        }

        // Levels are drawn between y 196 (lowest energy) and y 40 (highest); values sit left of
        // centerX and quantum labels at x 630.
        int ladderX0 = leftPad, ladderX1 = w - rightPad, top = 40, bottom = 196, centerX = ladderX0 + 62;
        s.append("<rect x='").append(ladderX0).append("' y='16' width='").append(w - 16 - ladderX0).append("' height='200' rx='10' fill='").append(CARD_BG)
                .append("' stroke='").append(BORDER).append("' stroke-width='1.2'/>");

        int[] levelY = new int[count];
        for (int i = 0; i < count; i++) {
            // Linear scaling, e.g. energies 0, 2, 6 give y 196, 144 and 40.
            levelY[i] = bottom - rInt(((energies[i] - minEnergy) / span) * (bottom - top));
            s.append("<line x1='").append(centerX).append("' y1='").append(levelY[i]).append("' x2='").append(ladderX1).append("' y2='").append(levelY[i])
                    .append("' stroke='").append(TEAL).append("' stroke-width='2.6' stroke-linecap='round'/>");
            appendText(s, centerX - 28, levelY[i] + 4, truncate(values[i], 10), 10, TEAL, true);
            appendText(s, w - 50, levelY[i] + 4, truncate(quantum[i], 10), 10, INK, true);
        }
        for (int i = 1; i < count; i++) {
            // Arrow x positions step evenly from centerX + 48 toward ladderX1 − 48 so successive
            // arrows do not overlap.
            int ax = centerX + 48 + (ladderX1 - centerX - 96) * (i - 1) / Math.max(1, count - 1);
            int y0 = levelY[i - 1], y1 = levelY[i];
            // Gaps under 14 px get no arrow or label, and neither does a level drawn below the
            // previous one, since the arrow always points up to level i.
            if (y0 - y1 < 14) continue;
            s.append("<line x1='").append(ax).append("' y1='").append(y0 - 2).append("' x2='").append(ax).append("' y2='").append(y1 + 7)
                    .append("' stroke='").append(AMBER).append("' stroke-width='1.8'/>");
            s.append("<polygon points='").append(ax).append(',').append(y1 + 1).append(' ').append(ax - 4).append(',').append(y1 + 8)
                    .append(' ').append(ax + 4).append(',').append(y1 + 8).append("' fill='").append(AMBER).append("'/>");
            // The gap label sits 34 px right of the arrow at the midpoint between the two levels.
            if (!deltaBelow[i].isEmpty()) appendText(s, ax + 34, (y0 + y1) / 2 + 4, truncate(deltaBelow[i], 12), 9.5, "#8C5810", true);
        }
        return s.append("</svg>").toString();
    }

    // ======================================================================
    // Nanostructure evolution (Kirkendall / Ostwald / core–shell)
    // 3–4 panel schematic laid out right to left; each morphology comes from
    // the stage's explicit morphology or is inferred from its labels.
    // ======================================================================

    static String renderNanoEvolution(JSONObject block) {
        JSONArray stages = block.optJSONArray("stages");
        // Exactly three or four stages are accepted.
        if (stages == null || stages.length() < 3 || stages.length() > 4) return "";
        final int n = stages.length();
        final int w = 680, h = 286;

        // This method writes its own SVG header instead of calling startSvg so it can add
        // preserveAspectRatio and the gradient defs below.
        StringBuilder s = new StringBuilder();
        s.append("<svg xmlns='http://www.w3.org/2000/svg' viewBox='0 0 ").append(w).append(' ').append(h)
                .append("' width='100%' preserveAspectRatio='xMidYMid meet' role='img'>");
        // Shared gradient defs.
        s.append("<defs>")
                .append("<radialGradient id='ng_core' cx='36%' cy='32%' r='68%'><stop offset='0%' stop-color='#F7E3BE'/><stop offset='65%' stop-color='#DFB062'/><stop offset='100%' stop-color='#B87E2A'/></radialGradient>")
                .append("<radialGradient id='ng_bubble' cx='34%' cy='30%' r='68%'><stop offset='0%' stop-color='#FFFFFF'/><stop offset='55%' stop-color='#D5EEF5'/><stop offset='100%' stop-color='#7CB6C7'/></radialGradient>")
                .append("<radialGradient id='ng_shell' cx='34%' cy='30%' r='70%'><stop offset='0%' stop-color='#4B8E74'/><stop offset='72%' stop-color='#2F6B54'/><stop offset='100%' stop-color='#1B4635'/></radialGradient>")
                .append("<radialGradient id='ng_crimson' cx='35%' cy='30%' r='70%'><stop offset='0%' stop-color='#DC634F'/><stop offset='70%' stop-color='#B83B28'/><stop offset='100%' stop-color='#7E2214'/></radialGradient>")
                .append("</defs>");
        // Outer card + teal header rail.
        s.append("<rect x='2' y='2' width='").append(w - 4).append("' height='").append(h - 4)
                .append("' rx='12' fill='#FCFDFE' stroke='").append(BORDER).append("' stroke-width='1.4'/>");
        // The header rail is a rounded rectangle whose rounded lower corners are covered by a
        // square 14 px strip at y 22, so only the top corners look rounded.
        s.append("<rect x='2' y='2' width='").append(w - 4).append("' height='34' rx='12' fill='").append(TEAL).append("'/>");
        s.append("<rect x='2' y='22' width='").append(w - 4).append("' height='14' fill='").append(TEAL).append("'/>");
        // A fixed Persian title is used both when the key is missing and when it is blank.
        String title = block.optString("title", "مکانیسم تشکیل نانوساختار توخالی").trim();
        appendText(s, w / 2, 24, truncate(title.isEmpty() ? "مکانیسم تشکیل نانوساختار توخالی" : title, 62), 11.4, "#FFFFFF", true);

        final int contentW = w - 32, gap = n == 4 ? 22 : 28;
        // Card width for 3 stages is (648 − 2 × 28) / 3 = 197 px; for 4 stages it is (648 − 3 ×
        // 22) / 4 = 145 px.
        final int cardW = (contentW - gap * (n - 1)) / n;
        final int cordY = 122;
        // Particles are drawn around y 122 with a base radius of 36 px, reduced to 32 when four
        // cards share the width.
        final int coreR = n == 4 ? 32 : 36;
        String[] cardFill = {"#FDF8EE", "#F4F9FA", "#EFF7F3", "#FDF2F0"};
        String[] cardStroke = {"#E2C58E", "#B6D2DC", "#A6CEBE", "#E4B2A9"};
        String[] stageTone = {AMBER, TEAL, SAGE, CRIMSON};
        // Badge characters are picked by stage index, one per card position.
        String[] digits = {"۱", "۲", "۳", "۴"};

        for (int i = 0; i < n; i++) {
            JSONObject st = stages.optJSONObject(i);
            // A stage may be an object or a plain string, which is used as the label with no
            // detail, morphology or arrows.
            String label = st != null ? st.optString("label", st.optString("title", "")) : stages.optString(i, "");
            String detail = st != null ? st.optString("subtitle", st.optString("detail", "")) : "";
            // Morphology comes from "morphology", then "shape", then "style", lowercased.
            String morph = st != null ? st.optString("morphology", st.optString("shape", st.optString("style", ""))).trim().toLowerCase(Locale.ROOT) : "";
            String arrows = st != null ? st.optString("arrows", "").trim().toLowerCase(Locale.ROOT) : "";
            String lab = label.toLowerCase(Locale.ROOT);
            String hay = (label + " " + detail).toLowerCase(Locale.ROOT);

            // "core" is treated like a missing morphology and goes through inference. Label-only
            // keywords are checked before label-plus-detail keywords, so a label naming a bubble
            // wins over a detail mentioning a shell.
            if (morph.isEmpty() || "core".equals(morph)) {
                // Infer from Persian/English labels, then from label + detail.
                if (lab.contains("امولسیون") || lab.contains("مایسل") || lab.contains("قطره") || lab.contains("سورفکتانت") || lab.contains("micelle") || lab.contains("emulsion")) morph = "micelle";
                else if (lab.contains("حباب") || lab.contains("bubble") || lab.contains("گاز")) morph = "bubble";
                else if (lab.contains("توخالی") || lab.contains("حفره") || lab.contains("متخلخل") || lab.contains("hollow") || lab.contains("void") || lab.contains("porous")) morph = "hollow";
                else if (lab.contains("هسته") || lab.contains("تجمع") || lab.contains("جذب") || lab.contains("nucleat") || lab.contains("adsorb")) morph = "nucleation";
                else if (lab.contains("پوسته") || lab.contains("لایه") || lab.contains("وسیکول") || lab.contains("shell") || lab.contains("vesicle") || lab.contains("کرکندال")) morph = "core_shell";
                else if (hay.contains("حباب") || hay.contains("bubble")) morph = "bubble";
                else if (hay.contains("توخالی") || hay.contains("hollow") || hay.contains("void")) morph = "hollow";
                else if (hay.contains("هسته") || hay.contains("nucleat")) morph = "nucleation";
                else if (hay.contains("پوسته") || hay.contains("shell")) morph = "core_shell";
                else if (hay.contains("امولسیون") || hay.contains("مایسل") || hay.contains("micelle")) morph = "micelle";
                else {
                    // positional fallback
                    morph = (i == 0) ? "micelle" : (i == n - 1) ? "hollow" : (n == 4 && i == 1) ? "nucleation" : "core_shell";
                }
            }

            // Cards are laid out right to left, so stage 0 is rightmost: with 3 stages the cards
            // start at x 467, 242 and 17.
            int cardX = w - 16 - (i + 1) * cardW - i * gap;
            int midX = cardX + cardW / 2, midY = cordY;
            String fill = cardFill[i % cardFill.length], stroke = cardStroke[i % cardStroke.length], tone = stageTone[i % stageTone.length];

            // Card shell
            s.append("<rect x='").append(cardX).append("' y='").append(46).append("' width='").append(cardW).append("' height='").append(198)
                    .append("' rx='10' fill='").append(fill).append("' stroke='").append(stroke).append("' stroke-width='1.3'/>");
            // Number badge
            s.append("<circle cx='").append(cardX + cardW - 14).append("' cy='").append(60).append("' r='10' fill='").append(tone).append("'/>");
            // The badge text sits 4 px below the circle centre so it appears vertically centred.
            appendText(s, cardX + cardW - 14, 64, digits[i % digits.length], 9.5, "#FFFFFF", true);
            // Inner plot frame
            s.append("<rect x='").append(cardX + 10).append("' y='72' width='").append(cardW - 20).append("' height='100' rx='8' fill='#FFFFFF' stroke='#E4ECEF' stroke-width='1'/>");

            // ── Morphology drawing ──────────────────────────────────────
            if ("micelle".equals(morph) || "emulsion".equals(morph)) {
                // Surfactant tails with heads around a droplet core.
                int outerR = coreR - 10;
                for (int k = 0; k < 14; k++) {
                    double ang = k * (2 * Math.PI / 14);
                    // Surfactant tails run outward from just inside the droplet (outerR − 3) to
                    // just outside the base radius (coreR + 2), with a teal head at the outer end,
                    // 14 of them at 2π/14 spacing.
                    double hx = midX + Math.cos(ang) * (outerR - 3);
                    double hy = midY + (outerR - 3) * Math.sin(ang);
                    double tx = midX + Math.cos(ang) * (coreR + 2);
                    double ty = midY + (coreR + 2) * Math.sin(ang);
                    s.append(String.format(Locale.US,
                            "<line x1='%.1f' y1='%.1f' x2='%.1f' y2='%.1f' stroke='#607D8B' stroke-width='1.3'/>",
                            hx, hy, tx, ty));
                    s.append(String.format(Locale.US,
                            "<circle cx='%.1f' cy='%.1f' r='3.6' fill='%s' stroke='#FFFFFF' stroke-width='0.7'/>",
                            tx, ty, TEAL));
                }
                // The droplet disc is painted after the tails and covers their inner ends.
                s.append("<circle cx='").append(midX).append("' cy='").append(midY).append("' r='").append(outerR).append("' fill='url(#ng_core)' stroke='#B87E2A' stroke-width='1.4'/>");
                s.append("<circle cx='").append(midX).append("' cy='").append(midY).append("' r='").append(outerR - 7).append("' fill='none' stroke='#FFF6E2' stroke-width='1' stroke-dasharray='3,3'/>");
            } else if ("bubble".equals(morph) || "gas".equals(morph)) {
                // Gas bubble with a highlight, ringed by small particles.
                int outerR = coreR - 5;
                // Bubble radius is coreR − 5, with a white highlight arc at its upper left.
                s.append("<circle cx='").append(midX).append("' cy='").append(midY).append("' r='").append(outerR)
                        .append("' fill='url(#ng_bubble)' stroke='").append(TEAL).append("' stroke-width='1.5'/>");
                s.append("<path d='M").append(midX - 12).append(',').append(midY - 12).append(" Q").append(midX - 4).append(',').append(midY - 20)
                        .append(' ').append(midX + 6).append(',').append(midY - 14).append("' fill='none' stroke='#FFFFFF' stroke-width='2.6' stroke-linecap='round'/>");
                // Ten particles sit on a ring of radius coreR − 2, straddling the bubble edge.
                for (int k = 0; k < 10; k++) {
                    double ang = k * (2 * Math.PI / 10);
                    double px2 = midX + Math.cos(ang) * (coreR - 2);
                    double py2 = midY + (coreR - 2) * Math.sin(ang);
                    s.append(String.format(Locale.US,
                            "<circle cx='%.1f' cy='%.1f' r='3.8' fill='url(#ng_crimson)' stroke='#FFFFFF' stroke-width='0.6'/>",
                            px2, py2));
                }
            } else if ("nucleation".equals(morph) || "adsorption".equals(morph)) {
                // Dashed nucleus with surface clusters.
                int pr = coreR - 9;
                // The nucleus is half-transparent and dashed; twelve clusters ring it 5 px outside
                // its edge, each with a small offset highlight dot.
                s.append("<circle cx='").append(midX).append("' cy='").append(midY).append("' r='").append(pr).append("' fill='url(#ng_core)' fill-opacity='0.62' stroke='").append(AMBER).append("' stroke-width='1.3' stroke-dasharray='4,3'/>");
                for (int k = 0; k < 12; k++) {
                    double ang = k * (2 * Math.PI / 12);
                    double qx = midX + Math.cos(ang) * (pr + 5);
                    double qy = midY + (pr + 5) * Math.sin(ang);
                    s.append(String.format(Locale.US,
                            "<circle cx='%.1f' cy='%.1f' r='4.6' fill='url(#ng_crimson)' stroke='#FFFFFF' stroke-width='0.8'/>",
                            qx, qy));
                    s.append(String.format(Locale.US,
                            "<circle cx='%.1f' cy='%.1f' r='1.3' fill='#FFD5CC'/>", qx - 1.3, qy - 1.3));
                }
                // Inward arrows
                for (int k = 0; k < 4; k++) {
                    // Four short teal lines at the diagonals run from outside the clusters (coreR
                    // + 10) to pr + 10; no arrowheads are drawn.
                    double ang = k * Math.PI / 2.0 + Math.PI / 4;
                    double ax = midX + Math.cos(ang) * (coreR + 10), ay = midY + (coreR + 10) * Math.sin(ang);
                    double ax2 = midX + Math.cos(ang) * (pr + 10), ay2 = midY + (pr + 10) * Math.sin(ang);
                    s.append(String.format(Locale.US,
                            "<line x1='%.1f' y1='%.1f' x2='%.1f' y2='%.1f' stroke='%s' stroke-width='1.3' stroke-linecap='round'/>",
                            ax, ay, ax2, ay2, TEAL));
                }
            } else if ("hollow".equals(morph) || "void".equals(morph) || "porous".equals(morph)) {
                // Hollow particle: shell with surface pores around a central void.
                s.append("<circle cx='").append(midX).append("' cy='").append(midY).append("' r='").append(coreR).append("' fill='url(#ng_crimson)' stroke='#8C2515' stroke-width='1.4'/>");
                // Twelve pore dots sit 5.5 px inside the crimson shell edge at 30° steps.
                for (int k = 0; k < 12; k++) {
                    double ang = k * (Math.PI / 6);
                    double p = (coreR - 5.5);
                    s.append(String.format(Locale.US,
                            "<circle cx='%.1f' cy='%.1f' r='2.1' fill='#FCEAE6' stroke='#8C2515' stroke-width='0.5'/>",
                            midX + Math.cos(ang) * p, midY + p * Math.sin(ang)));
                }
                // The white disc of radius coreR − 11 forms the void, leaving an 11 px shell ring
                // around it.
                s.append("<circle cx='").append(midX).append("' cy='").append(midY).append("' r='").append(coreR - 11).append("' fill='#FFFFFF' stroke='#E2B8B0' stroke-width='1.3'/>");
                s.append("<circle cx='").append(midX).append("' cy='").append(midY).append("' r='").append(coreR - 15).append("' fill='none' stroke='#E9EFF3' stroke-width='1' stroke-dasharray='3,2'/>");
                appendText(s, midX, 125, "حفره", 8.8, CRIMSON, true);
            } else if ("solid".equals(morph) || "amorphous".equals(morph)) {
                // Solid particle with faint inclusions.
                s.append("<circle cx='").append(midX).append("' cy='").append(midY).append("' r='").append(coreR - 2).append("' fill='url(#ng_shell)' stroke='").append(TEAL).append("' stroke-width='1.5'/>");
                // Six faint inclusion dots on a fixed 14 px ring at 60° steps.
                for (int k = 0; k < 6; k++) {
                    double ang = k * Math.PI / 3.0;
                    s.append(String.format(Locale.US,
                            "<circle cx='%.1f' cy='%.1f' r='3.0' fill='#DCEEE6' fill-opacity='0.65'/>",
                            midX + Math.cos(ang) * 14.0, midY + Math.sin(ang) * 14.0));
                }
            } else {
                // core_shell (default): outer shell, gap layer and dashed core.
                int shellDark = coreR - 9;
                int shellLight = coreR - 2;
                int core = coreR - 15;
                s.append("<circle cx='").append(midX).append("' cy='").append(midY).append("' r='").append(shellLight)
                        .append("' fill='url(#ng_shell)' stroke='#1F4E3C' stroke-width='1.4'/>");
                s.append("<circle cx='").append(midX).append("' cy='").append(midY).append("' r='").append(shellDark)
                        .append("' fill='#EEF7F3' stroke='#7AB09A' stroke-width='1'/>");
                s.append("<circle cx='").append(midX).append("' cy='").append(midY).append("' r='").append(core)
                        .append("' fill='url(#ng_core)' stroke='#B87E2A' stroke-width='1.2' stroke-dasharray='3,2'/>");
                // Outward diagonal lines from radius 10 to 23 are added only when arrows is
                // "outward" or "both".
                if ("outward".equals(arrows) || "both".equals(arrows)) {
                    for (int k = 0; k < 4; k++) {
                        double ang = k * Math.PI / 2.0 + Math.PI / 4;
                        s.append(String.format(Locale.US,
                                "<line x1='%.1f' y1='%.1f' x2='%.1f' y2='%.1f' stroke='%s' stroke-width='1.8' stroke-linecap='round'/>",
                                midX + 10 * Math.cos(ang), midY + 10 * Math.sin(ang),
                                midX + 23 * Math.cos(ang), midY + 23 * Math.sin(ang), CRIMSON));
                    }
                }
            }

            // ── Labels ────────────────────────────────────────────────────
            int texW = n == 4 ? 17 : 22;
            String shortLabel = formatChemUnicode(label).trim();
            int labelBase;
            // The wrap width is 17 characters with four cards and 22 with three.
            if (shortLabel.length() > texW) {
                // The label breaks at the last space at or before the limit; with no space past
                // index 3 it is cut hard at the limit.
                int cut = shortLabel.lastIndexOf(' ', texW);
                if (cut < 4) cut = Math.min(shortLabel.length(), texW);
                String line1 = shortLabel.substring(0, cut).trim();
                // The second line may run two characters longer than the first before truncate
                // shortens it.
                String line2 = truncate(shortLabel.substring(cut).trim(), texW + 2);
                appendText(s, midX, 192, line1, 9.8, INK, true);
                appendText(s, midX, 208, line2, 9.8, INK, true);
                labelBase = 227;
            } else {
                appendText(s, midX, 196, shortLabel, 10.0, INK, true);
                labelBase = 218;
            }
            // Detail text sits under the label and moves down 9 px when the label took two lines.
            if (!detail.isEmpty()) {
                String short2 = formatChemUnicode(detail);
                appendText(s, midX, labelBase, truncate(short2, texW + 5), 8.8, MUTED, false);
            }

            // ── Arrow to next stage (next card sits to the left) ──────────
            if (i < n - 1) {
                // The arrow runs from this card's left edge leftward across the gap and ends at
                // the next card's right edge, matching the right-to-left order.
                int x1 = cardX - 3, x2 = cardX - gap + 3;
                s.append("<line x1='").append(x1).append("' y1='").append(midY).append("' x2='").append(x2 + 6).append("' y2='").append(midY)
                        .append("' stroke='").append(TEAL).append("' stroke-width='2.1' stroke-linecap='round'/>");
                // The arrowhead tip at x2 points left.
                s.append("<polygon points='").append(x2).append(',').append(midY).append(' ').append(x2 + 8).append(',').append(midY - 4.5)
                        .append(' ').append(x2 + 8).append(',').append(midY + 4.5).append("' fill='").append(TEAL).append("'/>");
            }
        }

        // Legend bar at the bottom
        s.append("<rect x='16' y='252' width='").append(648).append("' height='24' rx='6' fill='#F1F6F8' stroke='#DCE7EC' stroke-width='1'/>");
        // Legend swatches reuse the colours of the core gradient, crimson particles, sage shell
        // and white void, laid out right to left.
        s.append("<circle cx='596' cy='264' r='4.5' fill='#DFB062' stroke='#B87E2A' stroke-width='1'/>");
        appendText(s, 536, 268, "قالب نرم / قطره", 8.8, MUTED, false);
        s.append("<circle cx='446' cy='264' r='4.5' fill='").append(CRIMSON).append("'/>");
        appendText(s, 376, 268, "هسته پیش ماده", 8.8, MUTED, false);
        s.append("<circle cx='286' cy='264' r='4.5' fill='").append(SAGE).append("'/>");
        appendText(s, 224, 268, "پوسته تشکیل شده", 8.8, MUTED, false);
        s.append("<circle cx='144' cy='264' r='4.5' fill='#FFFFFF' stroke='").append(CRIMSON).append("' stroke-width='2'/>");
        appendText(s, 80, 268, "ساختار توخالی", 8.8, MUTED, false);

        return s.append("</svg>").toString();
    }

    // ======================================================================
    // Mechanism comparison grid
    // ======================================================================

    static String renderMechanismGrid(JSONObject block) {
        JSONArray cards = block.optJSONArray("cards");
        // Three or four cards are accepted; null entries leave an empty slot rather than failing.
        if (cards == null || cards.length() < 3 || cards.length() > 4) return "";
        int n = cards.length();
        int w = 680, h = 216;
        // Card width for 4 cards is (680 − 32 − 42) / 4 = 151 px; for 3 it is 204 px.
        int gap = 14, cardW = (w - 32 - gap * (n - 1)) / n;
        StringBuilder s = startSvg(w, h);
        String[] accents = {TEAL, AMBER, "#2A6075", SAGE};
        for (int i = 0; i < n; i++) {
            JSONObject card = cards.optJSONObject(i);
            if (card == null) continue;
            // As in renderNanoEvolution, card 0 is rightmost.
            int x0 = w - 16 - (i + 1) * cardW - i * gap;
            String accent = accents[i % accents.length];
            s.append("<rect x='").append(x0).append("' y='16' width='").append(cardW).append("' height='184' rx='10' fill='").append(CARD_BG)
                    .append("' stroke='").append(BORDER).append("' stroke-width='1.3'/>");
            int cxm = x0 + cardW / 2;
            // The title limit scales with card width (one character per 8 px) but never drops
            // below 14.
            appendText(s, cxm, 38, truncate(card.optString("title", ""), Math.max(14, cardW / 8)), 10.2, accent, true);
            // Two-node schematic: "from" (right) → "to" (left)
            String small = formatChemUnicode(card.optString("from", "A"));
            String large = formatChemUnicode(card.optString("to", "B"));
            // The "from" node sits 36 px inside the card's right edge and the "to" node 36 px
            // inside its left edge, both at y 82; node texts are truncated to 5 characters.
            int sx = x0 + cardW - 36, lx = x0 + 36, ny = 82;
            s.append("<circle cx='").append(sx).append("' cy='").append(ny).append("' r='19' fill='").append(accent).append("'/>");
            appendText(s, sx, ny + 4, truncate(small, 5), 9.5, "#FFFFFF", true);
            s.append("<circle cx='").append(lx).append("' cy='").append(ny).append("' r='19' fill='#FFFFFF' stroke='").append(accent).append("' stroke-width='4.5'/>");
            appendText(s, lx, ny + 4, truncate(large, 5), 9.2, accent, true);
            // The connecting line runs from the filled node's left edge to just past the outlined
            // node, with its head pointing left.
            s.append("<line x1='").append(sx - 23).append("' y1='").append(ny).append("' x2='").append(lx + 27).append("' y2='").append(ny)
                    .append("' stroke='").append(INK).append("' stroke-width='1.8'/>");
            s.append("<polygon points='").append(lx + 21).append(',').append(ny).append(' ').append(lx + 29).append(',').append(ny - 4)
                    .append(' ').append(lx + 29).append(',').append(ny + 4).append("' fill='").append(INK).append("'/>");
            // Description + equation line
            String desc = formatChemUnicode(card.optString("detail", card.optString("description", card.optString("subtitle", ""))));
            String potential = formatChemUnicode(card.optString("equation", card.optString("formula", "")));
            // The description wraps into two lines at about one character per 7 px of card width,
            // minimum 18.
            appendTwoLineChem(s, cxm, 134, desc, Math.max(18, cardW / 7), 9.0, MUTED, false);
            if (!potential.isEmpty()) {
                // The equation line is optional and drawn in the card's accent colour at the card
                // bottom.
                appendText(s, cxm, 182, truncate(potential, Math.max(20, cardW / 6)), 9.0, accent, true);
            }
        }
        return s.append("</svg>").toString();
    }

    // ======================================================================
    // LaTeX → Unicode chemistry typesetting (model math + chem markup)
    // ======================================================================

    static String formatChemUnicode(String raw) {
        // Null and empty both give ""; callers use this as "nothing to draw".
        if (raw == null || raw.isEmpty()) return "";
        // Strips \ce{...} and $...$ wrappers wherever they occur and turns U+200C into a plain
        // space before the three regex passes.
        String t = raw
                .replaceAll("\\\\ce\\{([^}]+)\\}", "$1")
                .replaceAll("\\$([^$]+)\\$", "$1")
                .replace("\u200C", " ")
                .trim();
        // Superscript charges after a letter or digit: Fe^3+, SO4^2-, H3O^+
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?<=[A-Za-z0-9)])\\^([2-8]?[+-])(?![A-Za-z0-9])").matcher(t);
        // Pass 1 (caret charges) must run before pass 2 so "^2-" is consumed whole; e.g. "SO4^2-"
        // becomes "SO4²⁻".
        StringBuffer sb = new StringBuffer();
        while (m.find()) m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(toSuper(m.group(1))));
        m.appendTail(sb);
        t = sb.toString();
        // Standalone charges after letters: Na+, Cl-, Ca2+
        m = java.util.regex.Pattern.compile("(?<=[A-Za-z)])([2-8]?[+-])(?![A-Za-z0-9])").matcher(t);
        // Pass 2 superscripts a sign, with an optional digit 2–8, that follows a letter or ")" and
        // is not followed by a letter or digit: "Ca2+" → "Ca²⁺", "Cl-" → "Cl⁻", while "C-C" is
        // left unchanged.
        sb = new StringBuffer();
        while (m.find()) m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(toSuper(m.group(1))));
        m.appendTail(sb);
        t = sb.toString();
        // Subscripts: H2O, CaSO4, C6H12O6 — digits right after letters (not after '-' or '^')
        m = java.util.regex.Pattern.compile("(?<=[A-Za-z)])([0-9]+)(?=[A-Za-z()\\[\\]\\s+·,.;:/⁰¹²³⁴⁵⁶⁷⁸⁹⁺⁻]|$)").matcher(t);
        // Pass 3 subscripts digit runs after a letter or ")" when followed by a letter, bracket,
        // whitespace, punctuation, a superscript or the end, so "SO4²⁻" becomes "SO₄²⁻" and
        // "C6H12O6" becomes "C₆H₁₂O₆".
        sb = new StringBuffer();
        while (m.find()) {
            // Keep digit runs that follow '-' or '^' unchanged
            String before = t.substring(Math.max(0, m.start() - 2), m.start());
            if (before.endsWith("-") || before.endsWith("^")) {
                m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(m.group(1)));
                continue;
            }
            // Only ASCII digits change; the run is mapped character by character through toSub.
            m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(toSub(m.group(1))));
        }
        m.appendTail(sb);
        // Final LaTeX → Unicode symbol pass
        t = MathTypesetter.toUnicodeScientific(sb.toString());
        // The result has already passed through MathTypesetter.toUnicodeScientific as the last
        // step.
        return t;
    }

    /**
     * Subscript digits U+2080–U+2089 are contiguous, so each digit maps by offset from '₀'; other
     * characters pass through unchanged.
     */
    private static String toSub(String digits) {
        StringBuilder o = new StringBuilder(digits.length());
        for (int i = 0; i < digits.length(); i++) {
            char c = digits.charAt(i);
            if (c >= '0' && c <= '9') c = (char) ('₀' + (c - '0'));
            o.append(c);
        }
        return o.toString();
    }

    /**
     * A switch is needed because Unicode superscript digits are not contiguous (¹²³ sit in
     * Latin-1, the rest near U+2070); unmapped characters pass through.
     */
    private static String toSuper(String s) {
        StringBuilder o = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '0': o.append('⁰'); break;
                case '1': o.append('¹'); break;
                case '2': o.append('²'); break;
                case '3': o.append('³'); break;
                case '4': o.append('⁴'); break;
                case '5': o.append('⁵'); break;
                case '6': o.append('⁶'); break;
                case '7': o.append('⁷'); break;
                case '8': o.append('⁸'); break;
                case '9': o.append('⁹'); break;
                case '+': o.append('⁺'); break;
                case '-': o.append('⁻'); break;
                default: o.append(c);
            }
        }
        return o.toString();
    }

    // ======================================================================
    // Helpers
    // ======================================================================

    private static String joinSpecies(JSONArray arr) {
        // Joins a species array into "A + B + C", each part typeset by formatChemUnicode.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            String part;
            // Object entries use "formula", then "name", then "label"; plain string entries are
            // used directly.
            if (o != null) part = o.optString("formula", o.optString("name", o.optString("label", ""))).trim();
            else part = arr.optString(i, "").trim();
            // Blank entries are skipped, so a separator is never doubled and an all-blank array
            // yields "".
            if (part.isEmpty()) continue;
            if (sb.length() > 0) sb.append(" + ");
            sb.append(formatChemUnicode(part));
        }
        return sb.toString();
    }

    /**
     * Opens an SVG with a w × h viewBox that scales to its container's width, followed by a white
     * rounded background card inset by 1 px; callers must append "</svg>" themselves.
     */
    private static StringBuilder startSvg(int w, int h) {
        return new StringBuilder().append("<svg xmlns='http://www.w3.org/2000/svg' viewBox='0 0 ").append(w)
                .append(' ').append(h).append("' width='100%' role='img'>")
                .append("<rect x='1' y='1' width='").append(w - 2).append("' height='").append(h - 2)
                .append("' rx='12' fill='#FFFFFF' stroke='#E2EBF0' stroke-width='1'/>");
    }

    /**
     * Every label goes through here: text is always centre-anchored at (x, y) with y as the
     * baseline, and null or empty text adds nothing.
     */
    private static void appendText(StringBuilder s, int x, int y, String text, double fontSize,
                                   String fill, boolean bold) {
        if (text == null || text.isEmpty()) return;
        // Any character in the Arabic block U+0600–U+06FF marks the text right-to-left.
        boolean rtl = text.matches("(?s).*[\\u0600-\\u06FF].*");
        // Only the text body is escaped; the colour and font values are written unescaped as
        // passed in.
        s.append("<text x='").append(x).append("' y='").append(y).append("' text-anchor='middle' ")
                .append("font-family='Vazirmatn,sans-serif' font-size='").append(fontSize)
                .append(bold ? "' font-weight='700'" : "'")
                .append(rtl ? " direction='rtl'" : "")
                .append(" fill='").append(fill).append("'>")
                .append(esc(text)).append("</text>");
    }

    private static void appendTwoLineChem(StringBuilder s, int x, int y, String text, int maxLen,
                                          double fontSize, String fill, boolean bold) {
        // Text must be non-null here, unlike appendText.
        if (text.length() <= maxLen) {
            appendText(s, x, y, text, fontSize, fill, bold);
            return;
        }
        // The break is the last space at or before maxLen; lastIndexOf gives −1 when there is
        // none, and that or a break before index 4 falls back to a hard cut at maxLen.
        int cut = text.lastIndexOf(' ', maxLen);
        // A hard cut can split a word, e.g. a 30-character formula with maxLen 25 breaks after its
        // 25th character.
        if (cut < 4) cut = Math.min(text.length(), maxLen);
        String a = text.substring(0, cut).trim();
        // Only the second line is truncated; the first is at most maxLen characters by
        // construction.
        String b = truncate(text.substring(cut).trim(), maxLen);
        // The two lines sit 8 px above and 12 px below the given y, keeping the pair roughly
        // centred where one line would be.
        appendText(s, x, y - 8, a, fontSize, fill, bold);
        appendText(s, x, y + 12, b, fontSize, fill, bold);
    }

    /**
     * Rounds half up to the nearest integer pixel; used throughout so coordinates print without
     * decimals.
     */
    private static int rInt(double v) { return (int) Math.round(v); }

    /**
     * Delegates to LessonText.cleanPhrase with the given limit.
     */
    private static String truncate(String s, int max) {
        return LessonText.cleanPhrase(s, max);
    }

    /**
     * "&" is replaced first so the entities added by later replacements are not escaped a second
     * time; single and double quotes are escaped because the markup uses both.
     */
    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
}
