/*
 * Static calculators turn text fields from a chemistry form into a formatted CalcResult for five
 * models: ideal gas, van der Waals gas, colligative properties, Gibbs free energy and the Nernst
 * equation. Each solver parses its strings with parseNum and returns CalcResult.error for missing
 * or out-of-range input. Otherwise it computes with the shared constants and builds a headline, a
 * details block and a formula note. All formatting uses Locale.US, so decimals always print with a
 * dot. Temperatures arrive in °C and are shifted by 273.15 to kelvin before any formula uses them,
 * and no state is kept between calls.
 */
package ir.jalderex.cornellnotes;
import java.util.Locale;

final class ChemistryCalculatorEngine {

    /**
     * The ideal-gas, van der Waals and osmotic formulas use this L·atm value, so pressure is in
     * atm and volume in litres.
     */
    private static final double R = 0.082057366; // L·atm / (mol·K)
    private static final double FARADAY = 96485.33212;
    /**
     * This joule-based R pairs with FARADAY in the Gibbs and Nernst solvers, where energies are
     * computed in J and then divided by 1000 to give kJ.
     */
    private static final double GAS_CONSTANT_J = 8.314462618;

    /**
     * Holds a display label and the van der Waals a (L²·atm/mol²) and b (L/mol) for one gas.
     */
    private static final class VdwGasConstants {
        final String label;
        final double a;
        final double b;

        VdwGasConstants(String label, double a, double b) {
            this.label = label;
            this.a = a;
            this.b = b;
        }
    }

    /**
     * Every solver returns this immutable result; when ok is false, only headline carries the
     * message and the other two fields are empty strings.
     */
    static final class CalcResult {
        final boolean ok;
        final String headline;
        final String details;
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
         * Joins the non-empty parts with newlines, so an error result copies as its message alone.
         */
        String fullCopyText() {
            StringBuilder b = new StringBuilder(headline);
            if (!details.isEmpty()) b.append("\n").append(details);
            if (!formulaNote.isEmpty()) b.append("\n").append(formulaNote);
            return b.toString();
        }
    }

    // ── قانون گاز ایده آل: PV = nRT ────────────────────────────────────────

    static CalcResult solveIdealGas(String pStr, String vStr, String nStr, String tStr) {
        Double p = parseNum(pStr);
        Double v = parseNum(vStr);
        Double n = parseNum(nStr);
        Double t = parseNum(tStr);

        // Counting nulls decides which variable to solve for, and exactly one must be blank; for
        // example, with P, V and n filled and T empty, the last branch solves for T.
        int unknowns = 0;
        if (p == null) unknowns++;
        if (v == null) unknowns++;
        if (n == null) unknowns++;
        if (t == null) unknowns++;
        if (unknowns != 1) {
            return CalcResult.error("دقیقاً ۳ متغیر را پر کنید و ۱ مجهول را خالی بگذارید (دما °C).");
        }

        // Temperature is left out here because it is in °C and may be negative; it is checked
        // after conversion to kelvin.
        for (Double value : new Double[]{p, v, n}) {
            if (value != null && value <= 0) {
                return CalcResult.error("فشار، حجم و مول باید بزرگ تر از صفر باشند.");
            }
        }

        // tK stays null when T is the unknown, and the final else branch relies on that.
        Double tK = t == null ? null : t + 273.15;
        if (tK != null && tK <= 0) {
            return CalcResult.error("دما باید بالاتر از 273.15- درجه سانتی گراد باشد.");
        }

        String headline;
        if (p == null) {
            // With n = 1, T = 0 °C (273.15 K) and V = 22.414 L, this gives P ≈ 1.0000 atm; the
            // factor 101.325 converts atm to kPa.
            p = (n * R * tK) / v;
            headline = String.format(Locale.US, "P = %.4f atm  (%.2f kPa)", p, p * 101.325);
        } else if (v == null) {
            v = (n * R * tK) / p;
            headline = String.format(Locale.US, "V = %.4f L  (%.1f mL)", v, v * 1000.0);
        } else if (n == null) {
            n = (p * v) / (R * tK);
            headline = String.format(Locale.US, "n = %.5f mol", n);
        } else {
            // t is reassigned so the details line prints the solved Celsius value; in every branch
            // all four values are non-null by the time details are formatted.
            tK = (p * v) / (n * R);
            t = tK - 273.15;
            headline = String.format(Locale.US, "T = %.2f K  (%.2f °C)", tK, t);
        }

        String details = String.format(Locale.US,
                "P = %.4f atm  |  V = %.4f L  |  n = %.5f mol  |  T = %.2f K (%.2f °C)",
                p, v, n, tK, t);
        String formula = "قانون گاز ایده آل: PV = nRT  (R = 0.082057 L·atm/mol·K)";
        return new CalcResult(true, headline, details, formula);
    }

    // ── گاز واقعی (van der Waals) ──────────────────────────────────────────

    static CalcResult solveRealGasVanDerWaals(String gasKey, String nStr, String vStr, String tStr) {
        Double n = parseNum(nStr);
        Double v = parseNum(vStr);
        Double t = parseNum(tStr);
        // All three inputs are required here, and the temperature must be above absolute zero.
        if (n == null || v == null || t == null || n <= 0 || v <= 0 || t + 273.15 <= 0) {
            return CalcResult.error("مول n (>0)، حجم V بر حسب L (>0) و دما °C را وارد کنید.");
        }

        // A null key falls back to CO2, and unknown keys also keep the CO2 constants because the
        // default case leaves the initial value unchanged.
        String key = gasKey == null ? "CO2" : gasKey.trim().toUpperCase(Locale.ROOT);
        VdwGasConstants gas = new VdwGasConstants("دی اکسید کربن (CO₂)", 3.658, 0.04286);
        switch (key) {
            case "H2O": gas = new VdwGasConstants("بخار آب (H₂O)", 5.536, 0.03049); break;
            case "NH3": gas = new VdwGasConstants("آمونیاک (NH₃)", 4.225, 0.03713); break;
            case "CH4": gas = new VdwGasConstants("متان (CH₄)", 2.283, 0.04278); break;
            case "N2": gas = new VdwGasConstants("نیتروژن (N₂)", 1.370, 0.03870); break;
            case "O2": gas = new VdwGasConstants("اکسیژن (O₂)", 1.382, 0.03186); break;
            case "H2": gas = new VdwGasConstants("هیدروژن (H₂)", 0.2453, 0.02651); break;
            case "CL2": gas = new VdwGasConstants("کلر (Cl₂)", 6.343, 0.05422); break;
            default: break;
        }

        double tK = t + 273.15;
        // V - nb is a denominator below, and requiring V > nb keeps it positive; for example, 2
        // mol of CO2 needs V above 0.08572 L.
        if (v <= n * gas.b) {
            return CalcResult.error(String.format(Locale.US,
                    "حجم V باید بزرگ تر از حجم محروم مولکولی (nb = %.4f L) باشد.", n * gas.b));
        }

        double pIdeal = (n * R * tK) / v;
        // The first term corrects the volume for molecular size, and the second subtracts the
        // attraction term a(n/V)².
        double pReal = (n * R * tK) / (v - n * gas.b) - (n * n * gas.a) / (v * v);
        // Z = PV/nRT equals pReal/pIdeal, so Z below 1 always goes with a negative deviation; Z of
        // exactly 1 gets the repulsion label.
        double z = (pReal * v) / (n * R * tK);
        double deviation = ((pReal - pIdeal) / pIdeal) * 100.0;

        String headline = String.format(Locale.US,
                "P واقعی (%s) = %.4f atm  (ایده آل: %.4f atm)", gas.label, pReal, pIdeal);
        String details = String.format(Locale.US,
                "• ضریب تراکم پذیری Z = %.4f  |  انحراف از ایده آل: %+.2f%%\n"
                        + "• ثابت های واندروالس: a = %.4f L²·atm/mol²  |  b = %.5f L/mol\n"
                        + "• اثر غالب: %s",
                z, deviation, gas.a, gas.b, z < 1.0
                        ? "جاذبه بین مولکولی (Z < 1)" : "حجم مولکولی و دافعه (Z > 1)");
        String formula = "معادله واندروالس: P = nRT/(V - nb) - a(n/V)²";
        return new CalcResult(true, headline, details, formula);
    }

    // ── خواص کولیگاتیو ─────────────────────────────────────────────────────

    static CalcResult solveColligative(String solventKey, String mStr, String iStr, String tStr) {
        Double m = parseNum(mStr);
        Double i = parseNum(iStr);
        Double t = parseNum(tStr);
        // Molality is the only required input here, because i and T have defaults below.
        if (m == null || m <= 0) {
            return CalcResult.error("مولالیته (m، مول بر کیلوگرم حلال) را عدد مثبت وارد کنید.");
        }
        // A missing or non-positive van 't Hoff factor is treated as 1.
        double vant = (i == null || i <= 0) ? 1.0 : i;
        double tempC = (t == null) ? 25.0 : t;
        double tK = tempC + 273.15;

        String key = solventKey == null ? "water" : solventKey.trim().toLowerCase(Locale.ROOT);
        double kb, kf, tbBase, tfBase;
        String solventLabel;
        // Keys are matched by substring in this order, so a key containing both "benz" and "eth"
        // picks benzene; anything unmatched, including null, becomes water.
        if (key.contains("benz")) {
            kb = 2.53; kf = 5.12; tbBase = 80.1; tfBase = 5.5; solventLabel = "بنزن";
        } else if (key.contains("eth")) {
            kb = 1.22; kf = 1.99; tbBase = 78.4; tfBase = -114.1; solventLabel = "اتانول";
        } else if (key.contains("acet")) {
            kb = 3.07; kf = 3.90; tbBase = 117.9; tfBase = 16.6; solventLabel = "اسید استیک";
        } else {
            kb = 0.512; kf = 1.86; tbBase = 100.0; tfBase = 0.0; solventLabel = "آب خالص";
        }

        // For water with i = 2 and m = 0.5, ΔTb = 2·0.512·0.5 = 0.512, so T_b = 100.512 °C, and
        // ΔTf = 1.86, so T_f = −1.860 °C.
        double dTb = vant * kb * m;
        double dTf = vant * kf * m;
        double tb = tbBase + dTb;
        double tfNew = tfBase - dTf;
        // With R in L·atm/(mol·K), π comes out in atm, evaluated at tempC, which is 25 °C when T
        // is blank.
        double pi = m * vant * R * tK; // فشار اسمزی تقریبی (atm)

        String headline = String.format(Locale.US,
                "T_b = %.3f °C (+%.3f)  |  T_f = %.3f °C (\u2212%.3f)", tb, dTb, tfNew, dTf);
        String details = String.format(Locale.US,
                "• حلال: %s (K_b = %.3f, K_f = %.2f °C/m)  |  ضریب وانت هوف i = %.2f\n"
                        + "• فشار اسمزی تقریبی در %.1f °C: π ≈ %.3f atm",
                solventLabel, kb, kf, vant, tK - 273.15, pi);
        String formula = "ΔTb = i·Kb·m  |  ΔTf = i·Kf·m  |  π = i·M·R·T";
        return new CalcResult(true, headline, details, formula);
    }

    // ── ترمودینامیک گیبس ────────────────────────────────────────────────────

    static CalcResult solveGibbsThermo(String dhStr, String dsStr, String tStr) {
        Double dhKj = parseNum(dhStr);
        Double dsJ = parseNum(dsStr);
        Double t = parseNum(tStr);
        if (dhKj == null || dsJ == null || t == null) {
            return CalcResult.error("ΔH° (kJ/mol)، ΔS° (J/mol·K) و دما (°C) را وارد کنید.");
        }
        double tK = t + 273.15;
        if (tK <= 0) return CalcResult.error("دما باید بالاتر از صفر مطلق باشد.");

        // ΔS is given in J/mol·K, so dividing by 1000 matches the kJ of ΔH; for example, ΔH = −92,
        // ΔS = −199 and 25 °C give ΔG ≈ −32.67 kJ/mol.
        double dgKj = dhKj - (dsJ / 1000.0) * tK;
        if (!Double.isFinite(dgKj)) {
            return CalcResult.error("مقادیر ورودی بیش از حد بزرگ هستند و باعث سرریز محاسباتی می شوند.");
        }
        // Rearranges ΔG = −RT ln K to ln K = −ΔG/RT, with ΔG converted back to joules to match R
        // in J.
        double exponent = -(dgKj * 1000.0) / (GAS_CONSTANT_J * tK);
        // Keeping |ln K| below 650 holds Math.exp inside the double range; beyond that, a text
        // bound is shown instead.
        String kStr = Math.abs(exponent) < 650
                ? String.format(Locale.US, "%.3e", Math.exp(exponent))
                : (exponent > 0 ? "بسیار بزرگ (> 10²⁸⁰)" : "تقریباً صفر (< 10⁻²⁸⁰)");

        String spontaneity;
        // The 1e-6 kJ/mol tolerance stops rounding noise from flipping the spontaneity label.
        if (dgKj < -1e-6) spontaneity = "خودبه خودی (ΔG° < 0) ✓";
        else if (dgKj > 1e-6) spontaneity = "غیرخودبه خودی (ΔG° > 0)";
        else spontaneity = "در تعادل (ΔG° = 0)";

        String tInversionNote = "";
        // Only when ΔH and ΔS share a sign does ΔG change sign with temperature, at T = ΔH/ΔS;
        // with ΔH = −92 and ΔS = −199, that is about 462.31 K.
        if ((dhKj > 0 && dsJ > 0) || (dhKj < 0 && dsJ < 0)) {
            double tInv = (dhKj * 1000.0) / dsJ;
            if (Double.isFinite(tInv)) {
                tInversionNote = String.format(Locale.US,
                        "\n• دمای تغییر خودبه خودی (T = ΔH°/ΔS°): %.2f K (%.2f °C)", tInv, tInv - 273.15);
            }
        }

        String headline = String.format(Locale.US, "ΔG° = %.3f kJ/mol", dgKj);
        String details = String.format(Locale.US,
                "• وضعیت: %s\n• ثابت تعادل K = %s  (در T = %.2f K)%s",
                spontaneity, kStr, tK, tInversionNote);
        String formula = "ΔG° = ΔH° - TΔS°  |  ΔG° = -RT ln K";
        return new CalcResult(true, headline, details, formula);
    }

    // ── معادله نرنست ────────────────────────────────────────────────────────

    static CalcResult solveNernst(String e0Str, String nStr, String qStr, String tStr) {
        Double e0 = parseNum(e0Str);
        Double n = parseNum(nStr);
        Double q = parseNum(qStr);
        Double t = parseNum(tStr);
        // Q must be positive for the logarithm and n positive as a divisor, while temperature is
        // optional.
        if (e0 == null || n == null || q == null || n <= 0 || q <= 0) {
            return CalcResult.error("E° (V)، تعداد الکترون n (>0) و خارج قسمت واکنش Q (>0) را وارد کنید.");
        }
        double tC = (t == null) ? 25.0 : t;
        double tK = tC + 273.15;
        if (tK <= 0) return CalcResult.error("دما باید بالاتر از صفر مطلق باشد.");

        // With E° = 1.10, n = 2, Q = 10 and 25 °C, RT/nF ≈ 0.012846, which gives E ≈ 1.0704 V.
        double eCell = e0 - (GAS_CONSTANT_J * tK / (n * FARADAY)) * Math.log(q);
        // ΔG = −nFE divided by 1000 gives kJ; this line uses the corrected E, while the next line
        // uses E°.
        double dgKj = -n * FARADAY * eCell / 1000.0;
        double dgZeroKj = -n * FARADAY * e0 / 1000.0;
        // Computes log10 K = nFE°/(RT ln 10) in log form so a large n·E° never needs K itself.
        double logK = (n * FARADAY * e0) / (GAS_CONSTANT_J * tK * Math.log(10));

        String headline = String.format(Locale.US, "E_cell = %.4f V", eCell);
        // Math.pow is called only when |log K| is below 300, which stays inside the double range.
        String details = String.format(Locale.US,
                "• ΔG = %.2f kJ/mol  |  ΔG° = %.2f kJ/mol\n"
                        + "• log₁₀(K) = %.2f  (%s)\n"
                        + "• نوع فرآیند: %s",
                dgKj, dgZeroKj, logK,
                Math.abs(logK) < 300 ? String.format(Locale.US, "K = %.2e", Math.pow(10.0, logK)) : "K بسیار بزرگ/کوچک",
                eCell > 0 ? "گالوانی / خودبه خودی (E > 0) ✓" : "الکترولیتی / غیرخودبه خودی (E ≤ 0)");
        String formula = "معادله نرنست: E = E° - (RT/nF) ln Q  (در 25°C ضریب 0.05916/n)";
        return new CalcResult(true, headline, details, formula);
    }
}
