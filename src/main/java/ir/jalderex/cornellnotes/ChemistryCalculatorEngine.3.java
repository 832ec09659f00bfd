/*
 * Balances chemical equations and runs a limiting-reagent analysis on the result, producing
 * display text. solveBalancedEquation splits the input at its arrow and parses each side into
 * species. It then builds one conservation row per element, plus a charge row, and reduces that
 * matrix with exact fractions. The null-space vector is scaled to the smallest positive integers.
 * balanceEquation and solveLimitingReagent both call it first and turn the BalancedEquation into a
 * CalcResult; both rely on the coefficient array holding reactants first, then products. No state
 * is kept between calls.
 */
package ir.jalderex.cornellnotes;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Pure-logic calculator engine for chemistry tools. Deterministic:
 *   - Equation balancing via exact rational Gauss-Jordan elimination (charge-aware for ions).
 *   - Mole-ratio based limiting-reagent / yield analysis driven by the balanced coefficients.
 */
final class ChemistryCalculatorEngine {

    /**
     * On an error, ok is false, the message is the headline, and details and note are empty.
     */
    static final class CalcResult {
        final boolean ok;
        final String headline;   // prominent one-line answer
        final String details;    // multi-line step/explanation block
        final String formulaNote;

        CalcResult(boolean ok, String headline, String details, String formulaNote) {
            this.ok = ok;
            this.headline = headline;
            this.details = details;
            this.formulaNote = formulaNote;
        }

        static CalcResult error(String message) {
            return new CalcResult(false, message, "", "");
        }

        /**
         * Empty details or note are skipped, so the copied text has no blank lines and an error
         * copies as its headline alone.
         */
        String fullCopyText() {
            StringBuilder b = new StringBuilder(headline);
            if (!details.isEmpty()) b.append("\n").append(details);
            if (!formulaNote.isEmpty()) b.append("\n").append(formulaNote);
            return b.toString();
        }
    }

    /**
     * The signed charge feeds the optional charge-conservation row, and molarMass in g/mol drives
     * the mass-to-mole conversions in the limiting-reagent report.
     */
    static final class ParsedSpecies {
        final String display;
        final Map<String, Integer> atoms;   // element symbol -> atom count
        final int charge;
        final double molarMass;

        ParsedSpecies(String display, Map<String, Integer> atoms, int charge, double molarMass) {
            this.display = display;
            this.atoms = atoms;
            this.charge = charge;
            this.molarMass = molarMass;
        }
    }

    /**
     * When built by solveBalancedEquation, coeffs has one entry per species and every entry is a
     * positive integer, because non-positive results are rejected before construction.
     */
    static final class BalancedEquation {
        final List<ParsedSpecies> reactants;
        final List<ParsedSpecies> products;
        final long[] coeffs;        // reactants first, then products, in input order
        final String formatted;     // e.g. "2 KMnO₄ + 16 HCl → 2 KCl + 2 MnCl₂ + 8 H₂O + 5 Cl₂"
        final boolean underdetermined; // true when several independent coefficient sets balance it

        BalancedEquation(List<ParsedSpecies> reactants,
                         List<ParsedSpecies> products, long[] coeffs,
                         String formatted, boolean underdetermined) {
            this.reactants = reactants;
            this.products = products;
            this.coeffs = coeffs;
            this.formatted = formatted;
            this.underdetermined = underdetermined;
        }
    }

    /** Balances a chemical equation. Returns null when it can't be balanced. */
    static BalancedEquation solveBalancedEquation(String raw) {
        if (raw == null) return null;
        // Collapsing whitespace runs to single spaces lets parseSide rely on exactly one space
        // around a spaced plus sign.
        String text = normalizeDigits(raw).replaceAll("\\s+", " ").trim();
        // Regex alternation tries options in order at each position, so "<=>" and "==>" must
        // precede "=". Otherwise "<=>" would split at its "=" and leave stray fragments. More than
        // one arrow yields more than two parts and is rejected.
        String[] sides = text.split("\\s*(?:<=>|<->|-->|==>|->|⇌|→|⟶|=)\\s*");
        if (sides.length != 2) return null;

        List<ParsedSpecies> left = parseSide(sides[0]);
        List<ParsedSpecies> right = parseSide(sides[1]);
        if (left == null || right == null || left.isEmpty() || right.isEmpty()) return null;

        int n = left.size() + right.size();
        if (n > 16) return null;  // safety guard against pathological input

        // LinkedHashSet keeps first-seen element order so the row layout is deterministic, and an
        // element shared by several species gets a single row.
        Set<String> elements = new LinkedHashSet<>();
        boolean hasCharges = false;
        for (ParsedSpecies s : left) {
            elements.addAll(s.atoms.keySet());
            if (s.charge != 0) hasCharges = true;
        }
        for (ParsedSpecies s : right) {
            elements.addAll(s.atoms.keySet());
            if (s.charge != 0) hasCharges = true;
        }

        // Homogeneous system A·x = 0; columns = species (reactants +, then products −).
        int rows = elements.size() + (hasCharges ? 1 : 0);
        // Each row states that atoms of one element balance, with reactant counts positive and
        // product counts negative. For H2 + O2 -> H2O the H row is [2, 0, -2] and the O row is [0,
        // 2, -1].
        Frac[][] a = new Frac[rows][n];
        int row = 0;
        for (String el : elements) {
            for (int i = 0; i < left.size(); i++)
                a[row][i] = Frac.of(left.get(i).atoms.getOrDefault(el, 0).intValue());
            for (int j = 0; j < right.size(); j++)
                a[row][left.size() + j] = Frac.of(-right.get(j).atoms.getOrDefault(el, 0).intValue());
            row++;
        }
        // The charge row is added only when some species is charged; it forces total charge on the
        // left to equal total charge on the right.
        if (hasCharges) {
            for (int i = 0; i < left.size(); i++) a[row][i] = Frac.of(left.get(i).charge);
            for (int j = 0; j < right.size(); j++) a[row][left.size() + j] = Frac.of(-right.get(j).charge);
        }

        // Reduced row echelon form (RREF).
        int[] pivotColOfRow = new int[rows];
        // pivotColOfRow records which column each reduced row pivots on, and it stays -1 for rows
        // that end up all zero.
        Arrays.fill(pivotColOfRow, -1);
        boolean[] isPivotCol = new boolean[n];
        int pivotRow = 0;
        // Gauss-Jordan elimination takes the first nonzero entry at or below pivotRow, because
        // exact fractions need no largest-pivot choice. It swaps that row up, scales the pivot to
        // 1 and clears the column in every other row. Starting the inner loops at col is enough
        // because earlier entries of these rows are already zero.
        for (int col = 0; col < n && pivotRow < rows; col++) {
            int sel = -1;
            for (int r = pivotRow; r < rows; r++) {
                if (!a[r][col].isZero()) { sel = r; break; }
            }
            // A column with no usable pivot becomes a free variable.
            if (sel < 0) continue;
            Frac[] tmp = a[pivotRow]; a[pivotRow] = a[sel]; a[sel] = tmp;
            Frac pivot = a[pivotRow][col];
            for (int c = col; c < n; c++) a[pivotRow][c] = a[pivotRow][c].div(pivot);
            for (int r = 0; r < rows; r++) {
                if (r == pivotRow || a[r][col].isZero()) continue;
                Frac factor = a[r][col];
                for (int c = col; c < n; c++)
                    a[r][c] = a[r][c].sub(factor.mul(a[pivotRow][c]));
            }
            pivotColOfRow[pivotRow] = col;
            isPivotCol[col] = true;
            pivotRow++;
        }

        List<Integer> freeCols = new ArrayList<>();
        for (int c = 0; c < n; c++) if (!isPivotCol[c]) freeCols.add(c);
        // Without a free column the only solution is all zeros, so no balance exists.
        if (freeCols.isEmpty()) return null;  // only the trivial solution -> not balanceable

        // Build solution: free variables = 1, pivot variables solved from RREF rows.
        Frac[] sol = new Frac[n];
        // Each RREF row reads x_pc + Σ a[r][f]·x_f = 0, so setting every free variable to 1 gives
        // x_pc = −Σ. For H2 + O2 -> H2O the rows are [1, 0, -1] and [0, 1, -1/2], which gives x =
        // (1, 1/2, 1).
        Arrays.fill(sol, Frac.ZERO);
        for (int f : freeCols) sol[f] = Frac.ONE;
        // Each pivot value depends only on free variables, so the loop direction does not change
        // the result.
        for (int r = pivotRow - 1; r >= 0; r--) {
            int pc = pivotColOfRow[r];
            Frac sum = Frac.ZERO;
            for (int f : freeCols) sum = sum.add(a[r][f].mul(sol[f]));
            sol[pc] = sum.neg();
        }

        // Scale to smallest positive integers.
        BigInteger lcm = BigInteger.ONE;
        // Multiplying by the LCM of the denominators clears them. For (1, 1/2, 1) the LCM is 2,
        // giving 2, 1, 2, that is 2 H2 + O2 → 2 H2O.
        for (int i = 0; i < n; i++) lcm = lcm(lcm, sol[i].den);
        BigInteger[] nums = new BigInteger[n];
        BigInteger g = BigInteger.ZERO;
        for (int i = 0; i < n; i++) {
            BigInteger scaled = sol[i].num.multiply(lcm.divide(sol[i].den));
            // All free variables are fixed at 1 together, and the result is rejected if that
            // combination leaves any species with a zero or negative coefficient.
            if (scaled.signum() <= 0) return null; // a non-positive coefficient -> no valid solution
            nums[i] = scaled;
            // The first scaled value seeds the running GCD, since the GCD with zero would
            // otherwise stand in for it.
            g = g.equals(BigInteger.ZERO) ? scaled : g.gcd(scaled);
        }
        long[] coeffs = new long[n];
        for (int i = 0; i < n; i++) {
            BigInteger v = g.compareTo(BigInteger.ONE) > 0 ? nums[i].divide(g) : nums[i];
            // Capping at 60 bits keeps every coefficient inside a long.
            if (v.bitLength() > 60) return null; // coefficients too large
            coeffs[i] = v.longValue();
        }

        StringBuilder f = new StringBuilder();
        for (int i = 0; i < left.size(); i++) {
            if (i > 0) f.append(" + ");
            // A coefficient of 1 is left implicit, as in written equations.
            if (coeffs[i] > 1) f.append(coeffs[i]).append(' ');
            f.append(ChemDiagramEngine.formatChemUnicode(left.get(i).display));
        }
        f.append(" → ");
        for (int i = 0; i < right.size(); i++) {
            if (i > 0) f.append(" + ");
            long cf = coeffs[left.size() + i];
            if (cf > 1) f.append(cf).append(' ');
            f.append(ChemDiagramEngine.formatChemUnicode(right.get(i).display));
        }
        // More than one free column means the shown coefficients are only one of several
        // independent balancing sets.
        return new BalancedEquation(left, right, coeffs, f.toString(), freeCols.size() > 1);
    }

    /**
     * Splitting on a plus sign with spaces around it keeps "Fe^2+ + H+" as two ions. The bare-plus
     * fallback runs only when that split finds a single term. A side ending in '+', such as "H+",
     * skips the fallback so a lone cation stays whole. In the fallback, a plus sign directly after
     * '^' or after '^' and a digit is kept as a charge.
     */
    private static List<ParsedSpecies> parseSide(String side) {
        // Prefer spaced " + " separators so charge carets like SO4^2- are not split apart.
        String[] terms = side.split("\\s+\\+\\s+");
        if (terms.length == 1 && side.contains("+") && !side.endsWith("+")) {
            // Fall back to a bare '+' that is not part of an ion charge caret (SO4^2+ style input).
            terms = side.split("(?<!\\^)(?<!\\^[0-9])\\+");
        }
        List<ParsedSpecies> out = new ArrayList<>();
        for (String term : terms) {
            String t = term.trim();
            // Allow a leading stoichiometric coefficient on input terms (2H2O, 3 O2 -> O2).
            t = t.replaceFirst("^[0-9]+\\s*", "");
            // Empty terms, for example from a stray separator, are skipped rather than failing the
            // parse.
            if (t.isEmpty()) continue;
            ParsedSpecies p = parseFormula(t);
            // One unparsable term rejects the whole side.
            if (p == null) return null;
            out.add(p);
        }
        return out;
    }

    /**
     * Full balancing report with step notes. Works for neutral and ionic equations.
     */
    static CalcResult balanceEquation(String equationText) {
        BalancedEquation eq = solveBalancedEquation(equationText);
        if (eq == null) {
            // The error text gives a neutral and an ionic example of accepted input.
            return CalcResult.error("واکنش قابل موازنه نیست یا فرمول ها نامعتبرند. نمونه:\n"
                    + "KMnO4 + HCl -> KCl + MnCl2 + H2O + Cl2\n"
                    + "یا یونی: Cr2O7^2- + Fe^2+ + H+ -> Cr^3+ + Fe^3+ + H2O");
        }
        StringBuilder d = new StringBuilder();
        for (int i = 0; i < eq.reactants.size(); i++) {
            ParsedSpecies s = eq.reactants.get(i);
            // Locale.US fixes '.' as the decimal mark and ASCII digits whatever the device locale
            // is.
            d.append(String.format(Locale.US, "• واکنش دهنده %d (ضریب %d): %s  ·  %.2f g/mol\n",
                    i + 1, eq.coeffs[i], ChemDiagramEngine.formatChemUnicode(s.display), s.molarMass));
        }
        for (int i = 0; i < eq.products.size(); i++) {
            ParsedSpecies s = eq.products.get(i);
            d.append(String.format(Locale.US, "• محصول %d (ضریب %d): %s  ·  %.2f g/mol\n",
                    i + 1, eq.coeffs[eq.reactants.size() + i], ChemDiagramEngine.formatChemUnicode(s.display), s.molarMass));
        }
        String note = eq.underdetermined
                ? "نکته: این واکنش چند ترکیب ضریب متوازن مستقل دارد؛ ساده ترین ترکیب نمایش داده شد."
                : "روش حل: حذفی گاوس دقیق (جبر خطی کسری + پایستگی بار یونی و اتم)";
        return new CalcResult(true, eq.formatted, d.toString().trim(), note);
    }

    /**
     * Limiting-reagent analysis. Reagent A/B masses (g) drive the mole ratios declared by the
     * balanced coefficients; yields are reported for every product plus % actual yield.
     */
    static CalcResult solveLimitingReagent(String equationText,
                                           String massAText,
                                           String massBText,
                                           String actualYieldText) {
        // Only the first two reactants take part in the analysis; any further reactants are
        // ignored.
        BalancedEquation eq = solveBalancedEquation(equationText);
        if (eq == null || eq.reactants.size() < 2) {
            return CalcResult.error("یک واکنش معتبر با حداقل ۲ واکنش دهنده وارد کنید (مثال: Fe2O3 + CO -> Fe + CO2).");
        }
        Double massA = parseNum(massAText);
        Double massB = parseNum(massBText);
        if (massA == null || massB == null || massA <= 0 || massB <= 0) {
            return CalcResult.error("جرم هر دو واکنش دهنده را به گرم (عدد مثبت) وارد کنید.");
        }

        ParsedSpecies a = eq.reactants.get(0);
        ParsedSpecies b = eq.reactants.get(1);
        double molesA = massA / a.molarMass;
        double molesB = massB / b.molarMass;

        // Extent of reaction each reagent permits.
        double extA = molesA / eq.coeffs[0];
        double extB = molesB / eq.coeffs[1];
        // Each reagent's allowed extent is its moles divided by its coefficient, and the smaller
        // extent limits the reaction, with a tie going to A. In Fe2O3 + 3 CO → 2 Fe + 3 CO2, 160 g
        // Fe2O3 at 159.69 g/mol allows about 1.002. Meanwhile 56 g CO at 28.01 g/mol is about 2.0
        // mol over 3, which allows 0.666, so CO limits.
        boolean aLimiting = extA <= extB;
        double extent = Math.min(extA, extB);

        ParsedSpecies limiting = aLimiting ? a : b;
        ParsedSpecies excess = aLimiting ? b : a;
        long excessCoeff = aLimiting ? eq.coeffs[1] : eq.coeffs[0];
        double excessInitialGrams = aLimiting ? massB : massA;
        // In the example the excess Fe2O3 consumed is 1 × 0.666 × 159.69 ≈ 106.4 g, which leaves
        // about 53.6 g.
        double excessReactedGrams = excessCoeff * extent * excess.molarMass;
        // The excess reagent's allowed extent is never below the chosen extent, so this difference
        // can fall below zero only through floating-point rounding, which the clamp absorbs.
        double excessLeftGrams = Math.max(0, excessInitialGrams - excessReactedGrams);

        StringBuilder d = new StringBuilder();
        d.append("• واکنش موازنه شده: ").append(eq.formatted).append('\n');
        d.append(String.format(Locale.US, "• مول %s: %.4f mol  |  مول %s: %.4f mol\n",
                ChemDiagramEngine.formatChemUnicode(a.display), molesA,
                ChemDiagramEngine.formatChemUnicode(b.display), molesB));
        d.append(String.format(Locale.US,
                "• اضافی (%s): %.3f g مصرف شده و %.3f g باقی مانده\n",
                ChemDiagramEngine.formatChemUnicode(excess.display), excessReactedGrams, excessLeftGrams));

        double firstProductGrams = 0;
        for (int p = 0; p < eq.products.size(); p++) {
            ParsedSpecies prod = eq.products.get(p);
            // Product moles are its coefficient times the extent; in the example Fe gives 2 ×
            // 0.666 ≈ 1.333 mol.
            double moles = eq.coeffs[eq.reactants.size() + p] * extent;
            double grams = moles * prod.molarMass;
            // Only the first product's theoretical mass is kept, as the basis for the
            // percent-yield line.
            if (p == 0) firstProductGrams = grams;
            d.append(String.format(Locale.US,
                    "• بازده نظری %s: %.4f mol = %.3f g\n",
                    ChemDiagramEngine.formatChemUnicode(prod.display), moles, grams));
        }

        Double actualYield = parseNum(actualYieldText);
        // The percentage is written only when a non-negative actual yield parsed and the
        // theoretical mass is positive, which avoids dividing by zero.
        if (actualYield != null && actualYield >= 0 && firstProductGrams > 0) {
            d.append(String.format(Locale.US,
                    "• درصد بازده عملی (محصول اول): %.2f%%",
                    (actualYield / firstProductGrams) * 100.0));
        }

        // The headline names the limiting reagent, and the extent goes into the formula note.
        String title = "واکنش دهنده محدودکننده: " + ChemDiagramEngine.formatChemUnicode(limiting.display);
        return new CalcResult(true, title, d.toString().trim(),
                "پیشرفت واکنش ξ = " + String.format(Locale.US, "%.4f mol", extent));
    }

}
