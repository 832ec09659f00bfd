/*
 * Chemistry lab calculators that turn raw text fields into a CalcResult, which is either an error
 * message or a headline, step-by-step details and a formula note. Each solver reads numbers with
 * parseNum and treats a null as missing. It reads formulas with parseFormula and element data from
 * BY_SYMBOL. It validates before computing, formats numbers with Locale.US so decimal points stay
 * ASCII, and passes formula text through ChemDiagramEngine.formatChemUnicode for display.
 */
package ir.jalderex.cornellnotes;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class ChemistryCalculatorEngine {
    /**
     * Element lookup keyed by the exact symbol string. The solvers trim the key before lookup but
     * never change its case, so the symbol must match exactly.
     */
    private static final Map<String, ElementInfo> BY_SYMBOL = new LinkedHashMap<>();

    /**
     * Per-element record; the solvers shown read only symbol and mass, with mass used as grams per
     * mole.
     */
    static final class ElementInfo {
        final int z;
        final String symbol;
        final String en;
        final String fa;
        final double mass;
        final double eneg;
        final String oxStates;

        ElementInfo(int z, String symbol, String en, String fa, double mass, double eneg, String oxStates) {
            this.z = z;
            this.symbol = symbol;
            this.en = en;
            this.fa = fa;
            this.mass = mass;
            this.eneg = eneg;
            this.oxStates = oxStates;
        }
    }

    /**
     * The result of a chemistry calculation: a one-line headline, the step-by-step details
     * and a note on the formula used.
     */
    static final class CalcResult {
        final boolean ok;
        final String headline;
        final String details;
        final String formulaNote;

        /**
         * Callers pass non-null details and formulaNote, because fullCopyText calls isEmpty on
         * both.
         */
        CalcResult(boolean ok, String headline, String details, String formulaNote) {
            this.ok = ok;
            this.headline = headline;
            this.details = details;
            this.formulaNote = formulaNote;
        }

        /**
         * An error result carries the message as its headline with empty details and note, so
         * fullCopyText returns just the message.
         */
        static CalcResult error(String msg) {
            return new CalcResult(false, msg, "", "");
        }

        /**
         * Joins the headline, the details and the formula note, each non-empty one on its own line,
         * into one text for copying.
         */
        String fullCopyText() {
            StringBuilder sb = new StringBuilder(headline);
            if (!details.isEmpty()) sb.append("\n").append(details);
            if (!formulaNote.isEmpty()) sb.append("\n").append(formulaNote);
            return sb.toString();
        }
    }

    /**
     * A parsed chemical formula or ion, as returned by parseFormula(String).
     */
    static final class ParsedSpecies {
        final String display;
        final Map<String, Integer> atoms;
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
     * Determines the empirical formula from mass percentages.
     * percentText example «C=40.0, H=6.7, O=53.3»; massText is the optional molar mass from which
     * the molecular formula is also derived.
     */
    static CalcResult solveEmpiricalFromPercent(String percentText, String massText) {
        if (percentText == null || percentText.trim().isEmpty()) {
            return CalcResult.error("درصد جرمی عناصر را وارد کنید. مثال: C=40.0, H=6.7, O=53.3");
        }
        // Digits are normalized before splitting so that the parseNum calls below see the same
        // text. Pairs may be separated by commas, semicolons, the Arabic comma or newlines.
        String norm = normalizeDigits(percentText);
        String[] pairs = norm.split("[,;،\\n]+");
        Map<String, Double> molesPer100 = new LinkedHashMap<>();
        double sumPct = 0;
        for (String p : pairs) {
            // Each pair must split into exactly a symbol and a value around ':' or '='; an empty
            // piece from a leading separator fails here.
            String[] kv = p.trim().split("\\s*[:=]\\s*");
            if (kv.length != 2) {
                return CalcResult.error("قالب نامعتبر: از صورت C=40.0, H=6.7, O=53.3 استفاده کنید.");
            }
            ElementInfo el = BY_SYMBOL.get(kv[0].trim());
            Double pct = parseNum(kv[1]);
            if (el == null || pct == null || pct <= 0) {
                return CalcResult.error("عنصر یا درصد نامعتبر در «" + p.trim() + "»");
            }
            sumPct += pct;
            // A repeated symbol replaces its earlier mole value, while its percent is still added
            // to sumPct.
            molesPer100.put(el.symbol, pct / el.mass);
        }
        // Reached when the text holds only separators, for example ",", because split then returns
        // no pieces.
        if (molesPer100.isEmpty()) return CalcResult.error("حداقل یک عنصر وارد کنید.");

        // Dividing by the smallest mole amount makes every ratio at least 1.0; an input with a
        // single element gets the formula with count 1.
        double minMol = Collections.min(molesPer100.values());
        Map<String, Double> ratios = new LinkedHashMap<>();
        for (Map.Entry<String, Double> e : molesPer100.entrySet()) {
            ratios.put(e.getKey(), e.getValue() / minMol);
        }
        // Smallest multiplier up to 12 that makes all ratios near-integers, else the closest one
        double bestErr = Double.MAX_VALUE;
        int bestMult = 1;
        int mult = 1;
        for (; mult <= 12; mult++) {
            double worst = 0;
            for (double r : ratios.values()) {
                double scaled = r * mult;
                worst = Math.max(worst, Math.abs(scaled - Math.rint(scaled)));
            }
            // A multiplier is accepted as soon as every scaled ratio is within 0.085 of an
            // integer. Otherwise bestMult keeps the multiplier with the smallest worst deviation,
            // and ties go to the earlier one. Example: ratios 1 and 1.5 give a worst deviation of
            // 0.5 at mult 1 and 0 at mult 2, so bestMult is 2.
            if (worst < 0.085) {
                bestMult = mult;
                break;
            }
            if (worst < bestErr) {
                bestErr = worst;
                bestMult = mult;
            }
        }
        StringBuilder empirical = new StringBuilder();
        StringBuilder steps = new StringBuilder();
        double empiricalMass = 0;
        for (Map.Entry<String, Double> e : ratios.entrySet()) {
            // Worked case: C=40.0, H=6.7, O=53.3 with masses near 12.01, 1.008 and 16.00 gives
            // moles 3.33, 6.65 and 3.33. The ratios are 1, 2.00 and 1.00, which is accepted at
            // mult 1 and yields CH2O with a mass of about 30.03.
            int n = Math.max(1, (int) Math.round(e.getValue() * bestMult));
            empirical.append(e.getKey());
            if (n > 1) empirical.append(n);
            empiricalMass += BY_SYMBOL.get(e.getKey()).mass * n;
            steps.append(String.format(Locale.US, "• %s: %.4f mol  →  نسبت مولی %.2f  →  %d اتم\n",
                    e.getKey(), molesPer100.get(e.getKey()), e.getValue(), n));
        }
        steps.append(String.format(Locale.US, "• جرم فرمول تجربی: %.3f g/mol  |  جمع درصدها: %.2f%%", empiricalMass, sumPct));

        String headline = "فرمول تجربی: " + ChemDiagramEngine.formatChemUnicode(empirical.toString());
        Double givenMass = parseNum(massText);
        if (givenMass != null && givenMass > 0) {
            // The molecular factor rounds given mass over empirical mass, with a floor of 1. For
            // 180 over 30.03 that is 5.99, which rounds to 6 and gives C6H12O6.
            int k = Math.max(1, (int) Math.round(givenMass / empiricalMass));
            StringBuilder mol = new StringBuilder();
            for (Map.Entry<String, Double> e : ratios.entrySet()) {
                // Counts are recomputed with the same rounding as the empirical loop, then scaled
                // by k, so the molecular formula is always a whole multiple of the empirical one.
                int n = Math.max(1, (int) Math.round(e.getValue() * bestMult)) * k;
                mol.append(e.getKey());
                if (n > 1) mol.append(n);
            }
            headline += "  |  مولکولی: " + ChemDiagramEngine.formatChemUnicode(mol.toString());
            steps.append(String.format(Locale.US, "\n• ضریب مولکولی n = %.2f ≈ %d  →  فرمول مولکولی: %s",
                    givenMass / empiricalMass, k, ChemDiagramEngine.formatChemUnicode(mol.toString())));
        }
        return new CalcResult(true, headline, steps.toString().trim(),
                "روش استاندارد تبدیل درصد جرمی به مول و کوچک ترین نسبت صحیح");
    }

    /** Mass of solid to weigh for a solution of given molarity and volume, corrected for purity.  m = (M × V_L × MW) / (purity/100) */
    static CalcResult solveSolutionPrep(String formulaText, String mText, String vmLText, String purityText) {
        ParsedSpecies sp = parseFormula(formulaText);
        Double m = parseNum(mText);
        Double vmL = parseNum(vmLText);
        Double purityPct = parseNum(purityText);
        if (sp == null) return CalcResult.error("فرمول ماده حل شونده معتبر نیست (مثلاً NaOH یا CuSO4·5H2O).");
        if (m == null || vmL == null || m <= 0 || vmL <= 0) {
            return CalcResult.error("مولاریته (M) و حجم (mL) را به صورت عدد مثبت وارد کنید.");
        }
        // A missing purity, or one outside the range from just above 0 to 100, falls back to 100%
        // rather than being rejected.
        double purity = (purityPct == null || purityPct <= 0 || purityPct > 100) ? 100.0 : purityPct;
        double vL = vmL / 1000.0;
        double mol = m * vL;
        double massPure = mol * sp.molarMass;
        double massSolid = massPure / (purity / 100.0);
        // This value is solute grams per litre, reused for the ppm (×1000, mg/L) and % w/v (÷10)
        // figures. Example: 0.1 M NaOH in 250 mL gives 0.025 mol and 1.000 g, which is 4.0 g/L,
        // 4000 ppm and 0.4% w/v. At 98% purity 1.0204 g must be weighed.
        double densityProxy = massPure / vL;
        String headline = String.format(Locale.US, "جرم لازم برای توزین: %.4f g (از %s با خلوص %.1f%%)",
                massSolid, ChemDiagramEngine.formatChemUnicode(sp.display), purity);
        String details = String.format(Locale.US,
                "• جرم مولی: %.3f g/mol  |  مول لازم: %.5f mol\n"
                        + "• جرم خالص: %.4f g در %.1f mL\n"
                        + "• معادل غلظت: %.3f g/L  |  %.1f ppm (mg/L)  |  %.3f%% w/v",
                sp.molarMass, mol, massPure, vmL, densityProxy, densityProxy * 1000.0, densityProxy / 10.0);
        return new CalcResult(true, headline, details, "فرمول: m = (M × V_L × MW) / (خلوص / 100)");
    }

    /** Solve dilution M1·V1 = M2·V2 for the single missing unknown. */
    static CalcResult solveDilution(String m1Text, String v1Text, String m2Text, String v2Text) {
        Double m1 = parseNum(m1Text), v1 = parseNum(v1Text);
        Double m2 = parseNum(m2Text), v2 = parseNum(v2Text);
        // Exactly three of the four fields must parse; the one left null is the unknown solved for
        // below.
        int given = 0;
        if (m1 != null) given++;
        if (v1 != null) given++;
        if (m2 != null) given++;
        if (v2 != null) given++;
        if (given != 3) {
            return CalcResult.error("دقیقاً ۳ مقدار مثبت را پر کنید و ۱ مجهول را خالی بگذارید.");
        }
        // Non-positive values are rejected so that none of the divisions below can divide by zero
        // or produce a negative volume.
        for (Double x : new Double[]{m1, v1, m2, v2}) {
            if (x != null && x <= 0) return CalcResult.error("تمام مقادیر مولاریته و حجم باید بزرگ تر از صفر باشند.");
        }
        String headline;
        if (m1 == null) {
            // Each branch rearranges M1·V1 = M2·V2 for its unknown. Example: M1=12, M2=1 and
            // V2=100 mL give V1 = 8.333 mL, a solvent volume of 91.667 mL and a 12× factor.
            m1 = m2 * v2 / v1;
            headline = String.format(Locale.US, "M₁ = %.4f M", m1);
        } else if (v1 == null) {
            v1 = m2 * v2 / m1;
            headline = String.format(Locale.US, "V₁ (حجم محلول مادر) = %.3f mL", v1);
        } else if (m2 == null) {
            m2 = m1 * v1 / v2;
            headline = String.format(Locale.US, "M₂ = %.4f M", m2);
        } else {
            v2 = m1 * v1 / m2;
            headline = String.format(Locale.US, "V₂ (حجم نهایی) = %.3f mL", v2);
        }
        String details = String.format(Locale.US,
                "• M₁ = %.4f M  |  V₁ = %.3f mL\n"
                        + "• M₂ = %.4f M  |  V₂ = %.3f mL\n"
                        + "• حجم حلال (آب مقطر) برای به حجم رساندن: %.3f mL  |  ضریب رقت: %.2f×",
                m1, v1, m2, v2, Math.max(0.0, v2 - v1), m1 / m2);
        return new CalcResult(true, headline, details, "قانون رقیق سازی: M₁·V₁ = M₂·V₂");
    }

    /** Molarity of a concentrated solution from weight %, e.g. HCl 37% w/w, d=1.19. */
    static CalcResult solveConcentratedAcidMolarity(String formulaText, String pctWwText, String densityText) {
        ParsedSpecies sp = parseFormula(formulaText);
        Double pct = parseNum(pctWwText);
        Double d = parseNum(densityText);
        if (sp == null || pct == null || d == null || pct <= 0 || pct > 100 || d <= 0) {
            return CalcResult.error("فرمول (مثل HCl)، درصد وزنی (مثلاً 37) و چگالی g/mL (مثلاً 1.19) را وارد کنید.");
        }
        // Ten times the weight percent times the density in g/mL is grams of solute per litre.
        // Example: HCl 37% at d=1.19 with MW 36.46 gives 12.08 M, and 100 mL of 1.0 M then needs
        // 8.28 mL.
        double molarity = (10.0 * pct * d) / sp.molarMass;
        String headline = String.format(Locale.US, "مولاریته محلول غلیظ %s = %.3f M",
                ChemDiagramEngine.formatChemUnicode(sp.display), molarity);
        String details = String.format(Locale.US,
                "• جرم مولی: %.3f g/mol  |  درصد وزنی: %.2f%%  |  چگالی: %.3f g/mL\n"
                        + "• برای تهیه 100 mL محلول 1.0 M به %.2f mL از این محلول غلیظ نیاز است.",
                sp.molarMass, pct, d, 100.0 / molarity);
        return new CalcResult(true, headline, details, "فرمول آزمایشگاهی: M = (10 × %w/w × d) / MW");
    }

    /**
     * pH/pOH of an acid or base of molar concentration {@code mText}. With {@code pkText}, the cubic
     * charge balance is solved for K = 10^-pK; if {@code pkText} is blank the solute is treated as strong,
     * including water autoionization (exact root of the quadratic).
     */
    static CalcResult solveWeakAcidOrBase(boolean acid, String mText, String pkText) {
        Double c = parseNum(mText);
        Double pk = parseNum(pkText);
        if (c == null || c <= 0) return CalcResult.error("غلظت مولی (M) را عدد مثبت وارد کنید.");

        double cmLocal;
        double oh;
        double alphaPct = 100.0;
        String note;
        if (pk == null) {
            // Strong acid or base with water autoionization: exact root of the quadratic.
            double kw = 1e-14;
            // The positive root of x² − Cx − Kw = 0. Example: C = 1e-8 gives x ≈ 1.05e-7 and pH ≈
            // 6.98, rather than the 8.0 a plain −log C would report.
            cmLocal = (c + Math.sqrt(c * c + 4 * kw)) / 2.0;
            oh = kw / cmLocal;
            note = acid
                    ? "اسید قوی + خودیونش آب (Kw = 10⁻¹⁴): [H⁺] = (C + √(C² + 4Kw))/2"
                    : "باز قوی + خودیونش آب (Kw = 10⁻¹⁴): [OH⁻] = (C + √(C² + 4Kw))/2";
        } else {
            double ka = Math.pow(10.0, -pk);
            // The same cubic solver serves both acids and bases. For a base, K is treated as Kb
            // and cmLocal is the hydroxide concentration.
            cmLocal = solveCubicAcidIon(ka, c);
            oh = 1e-14 / cmLocal;
            // Reduces to K/(x + K), the dissociated fraction, capped at 100%. Example: pK 4.76 and
            // C 0.1 give x ≈ 1.31e-3 and α ≈ 1.3%.
            alphaPct = Math.min(100.0, (c * ka / (cmLocal + ka)) / c * 100.0);
            note = String.format(Locale.US,
                    "حل دقیق درجه سوم موازنه بار (با خودیونش آب Kw = 10⁻¹⁴، K = %.3e)", ka);
        }
        double ph;
        double poh;
        // cmLocal is the concentration of the ion the solute releases, so its negative log is pH
        // for an acid and pOH for a base, and the other value is 14 minus it.
        if (acid) {
            ph = -Math.log10(cmLocal);
            poh = 14.0 - ph;
        } else {
            poh = -Math.log10(cmLocal);
            ph = 14.0 - poh;
        }
        // For a base, oh actually holds Kw/[OH⁻], which is [H⁺], so the two values swap roles here
        // before display.
        double hConc = acid ? cmLocal : oh;
        double ohConc = acid ? oh : cmLocal;
        String headline = String.format(Locale.US, "pH = %.3f  |  pOH = %.3f", ph, poh);
        String details = String.format(Locale.US,
                "• [H⁺] = %.3e M  |  [OH⁻] = %.3e M\n• درصد یونش (α): %.2f%%", hConc, ohConc, alphaPct);
        return new CalcResult(true, headline, details, note);
    }
}
