/*
 * Chemistry calculators that parse text inputs and return a CalcResult with a headline, detail
 * lines and a formula note, or an error result when inputs are missing or out of range. There are
 * four public solvers: buffer pH, acid–strong-base titration, integrated rate laws, and Arrhenius
 * activation energy. Each solver first validates its inputs through parseNum, where null means
 * unusable input. The titration solver relies on two private Newton-iteration root finders for the
 * ion concentration. All numbers are formatted with Locale.US so the decimal separator is always a
 * dot.
 */
package ir.jalderex.cornellnotes;
import java.util.Locale;

/**
 * Chemistry formula solvers that return formatted calculation results.
 */
final class ChemistryCalculatorEngine {

    /** Immutable calculation result: success flag, headline, details and formula note. */
    static final class CalcResult {
        /**
         * False only for results built by error(); callers can use it to tell a validation failure
         * from a computed answer.
         */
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

        /**
         * Error results carry the message as the headline and empty details and note, so
         * fullCopyText outputs only the message.
         */
        static CalcResult error(String message) {
            return new CalcResult(false, message, "", "");
        }

        /**
         * Joins the headline with the details and the note, one per line, skipping whichever is
         * empty so no blank lines appear.
         */
        String fullCopyText() {
            StringBuilder b = new StringBuilder(headline);
            if (!details.isEmpty()) b.append("\n").append(details);
            if (!formulaNote.isEmpty()) b.append("\n").append(formulaNote);
            return b.toString();
        }
    }

    // ------------------------------------------------------------------------
    // Buffer / pH — Henderson-Hasselbalch
    // ------------------------------------------------------------------------

    static CalcResult solveBuffer(String pKaStr, String baseStr, String acidStr) {
        Double pKa = parseNum(pKaStr);
        Double base = parseNum(baseStr);
        Double acid = parseNum(acidStr);
        // Zero or negative concentrations are rejected because the ratio feeds log10, which would
        // give -Infinity or NaN.
        if (pKa == null || base == null || acid == null || base <= 0.0 || acid <= 0.0) {
            return CalcResult.error("pKa و غلظت های مثبت باز مزدوج [A⁻] و اسید [HA] را وارد کنید.");
        }
        // Example: pKa 4.76, [A⁻] 0.2, [HA] 0.1 gives a ratio of 2 and pH = 4.76 + 0.301 ≈ 5.061,
        // which lies within pKa ± 1.
        double ratio = base / acid;
        // Henderson-Hasselbalch: pH = pKa + log([A⁻]/[HA])
        double pH = pKa + Math.log10(ratio);
        boolean inBufferRange = Math.abs(pH - pKa) <= 1.0;

        // pOH is reported as 14 − pH, which assumes Kw = 1e-14.
        String headline = String.format(Locale.US, "pH بافر = %.3f  (pOH = %.3f)", pH, 14.0 - pH);
        String details = String.format(Locale.US,
                "• نسبت [A⁻]/[HA] = %.3f\n"
                        + "• محدوده موثر بافر: %.2f تا %.2f\n"
                        + "• وضعیت ظرفیت بافری: %s",
                ratio,
                pKa - 1.0,
                pKa + 1.0,
                inBufferRange ? "مناسب (در بازه pKa ± 1) ✓" : "خارج از بازه بهینه pKa ± 1");
        return new CalcResult(true, headline, details, "معادله هندرسون-هاسلباخ: pH = pKa + log([A⁻]/[HA])");
    }

    // ------------------------------------------------------------------------
    // Titration — full curve logic with exact equivalence handling
    // ------------------------------------------------------------------------

    /**
     * Positive root x of x³ + K·x² - (K·C + Kw)·x - K·Kw = 0 (ion concentration of a weak
     * acid or base of constant K at concentration C), starting from the quadratic approximation.
     */
    private static double solveCubicAcidIon(double ka, double c0) {
        double kw = 1e-14;
        // Starts from the positive root of x² + K·x − K·C = 0, the usual weak-acid approximation
        // that ignores water, floored at 1e-7 so Newton starts from a positive point.
        double h = Math.max(1e-7, (-ka + Math.sqrt(ka * ka + 4.0 * ka * c0)) * 0.5);
        // Newton-Raphson refinement on the full cubic.
        for (int i = 0; i < 60; i++) {
            // f and its derivative fp are the cubic and its slope, written in nested (Horner)
            // form.
            double f = ((h + ka) * h - (ka * c0 + kw)) * h - ka * kw;
            double fp = (3.0 * h + 2.0 * ka) * h - (ka * c0 + kw);
            // A near-zero slope would make the Newton step blow up, so iteration stops with the
            // current estimate.
            if (Math.abs(fp) < 1e-30) break;
            double hNew = h - f / fp;
            // A step that lands at or below zero is replaced by halving h, which keeps the root
            // positive.
            if (hNew <= 0.0) hNew = h * 0.5;
            // Convergence is relative to h; the 1e-14 floor keeps the test meaningful when h is
            // tiny.
            if (Math.abs(hNew - h) <= 1e-15 * Math.max(1e-14, h)) {
                h = hNew;
                break;
            }
            h = hNew;
        }
        return h;
    }

    /** Positive H⁺ root of the cubic for an acid / conjugate-base mixture, by Newton iteration. */
    private static double solveCubicBufferIon(double ka, double a, double b) {
        double kw = 1e-14;
        double s = ka + b;
        // The floors on h and b keep the starting guess positive and avoid division by zero when
        // the base concentration is 0.
        double h = Math.max(1e-12, ka * (a / Math.max(1e-12, b))); // starting guess Ka·[HA]/[A⁻]
        for (int i = 0; i < 60; i++) {
            double f = ((h + s) * h - (ka * a + kw)) * h - ka * kw;
            double fp = (3.0 * h + 2.0 * s) * h - (ka * a + kw);
            if (Math.abs(fp) < 1e-30) break;
            double hNew = h - f / fp;
            if (hNew <= 0.0) hNew = h * 0.5;
            if (Math.abs(hNew - h) <= 1e-15 * Math.max(1e-14, h)) { h = hNew; break; }
            h = hNew;
        }
        return h;
    }

    static CalcResult solveTitration(String caStr, String vaStr, String kaStr, String cbStr, String vbStr) {
        Double ca = parseNum(caStr);
        Double Va = parseNum(vaStr);
        Double Cb = parseNum(cbStr);
        Double Vb = parseNum(vbStr);
        Double pKa = parseNum(kaStr); // blank / unparseable means strong acid, otherwise weak acid
        if (ca == null || Va == null || Cb == null || ca <= 0 || Va <= 0 || Cb <= 0) {
            return CalcResult.error("غلظت و حجم اسید (Ca, Va) و غلظت باز تیترانت (Cb) را مثبت وارد کنید.");
        }
        // Example: Ca 0.1 M, Va 25 mL, Cb 0.1 M gives V_eq = 25 mL. Volumes only need a consistent
        // unit.
        double vEq = (ca * Va) / Cb;
        // A blank or negative titrant volume defaults to the equivalence volume, so the result
        // shows the equivalence point.
        double voltB = (Vb == null || Vb < 0) ? vEq : Vb;
        double totalV = Va + voltB;
        double molesAcid = ca * Va;
        double molesBase = Cb * voltB;
        double v50 = vEq * 0.5;
        double pH;
        String region;

        if (pKa == null) {
            // Strong acid + strong base
            double deltaMoles = molesAcid - molesBase;
            // Relative tolerance 1e-9 decides exact equivalence. Only in that case is pH set to
            // exactly 7.
            if (Math.abs(deltaMoles) < 1e-9 * molesAcid) {
                region = "نقطه هم ارزی اسید قوی + باز قوی (خنثی)";
                pH = 7.0;
            } else if (molesAcid > molesBase) {
                // Example: Vb 10 mL gives 2.5 − 1.0 = 1.5 mmol of excess acid in 35 mL, so [H⁺] ≈
                // 0.04286 and pH ≈ 1.368.
                double hPlus = deltaMoles / totalV;
                // This is the positive root of h² − c·h − Kw = 0 (4e-14 is 4·Kw). It adds water's
                // contribution, so very dilute excess acid still gives a pH just below 7.
                pH = -Math.log10((hPlus + Math.sqrt(hPlus * hPlus + 4e-14)) * 0.5);
                region = "پیش از نقطه هم ارزی (اسید اضافی)";
            } else {
                double ohMinus = (molesBase - molesAcid) / totalV;
                // This is the same quadratic applied to excess OH⁻; pH = 14 + log10[OH⁻].
                pH = 14.0 + Math.log10((ohMinus + Math.sqrt(ohMinus * ohMinus + 4e-14)) * 0.5);
                region = "پس از نقطه هم ارزی (باز اضافی)";
            }
        } else {
            // Weak acid + strong base
            double ka = Math.pow(10, -pKa);
            double kw = 1e-14;
            double kb = kw / ka; // conjugate base strength

            // With no titrant added, only the weak acid is present, so its cubic is solved at the
            // initial concentration ca.
            if (voltB <= 1e-9) {
                double h = solveCubicAcidIon(ka, ca);
                pH = -Math.log10(h);
                region = "نقطه آغاز (اسید ضعیف خالص)";
            } else {
                double deltaMoles = molesAcid - molesBase;
                // Equivalence uses a looser 1e-6 relative tolerance than the strong-acid branch.
                // Within it, all acid is treated as converted to A⁻.
                if (Math.abs(deltaMoles) < 1e-6 * molesAcid) {
                    // At/near equivalence point: pure conjugate base solution
                    double cb = molesAcid / totalV;
                    // The acid-ion solver is reused with Kb in place of Ka, so the root it returns
                    // is [OH⁻], not [H⁺].
                    double oh = solveCubicAcidIon(kb, cb);
                    pH = 14.0 + Math.log10(oh);
                    region = "نقطه هم ارزی (هیدرولیز باز مزدوج A⁻، بازی)";
                } else if (molesBase < molesAcid) {
                    // Before equivalence: exact acid-conjugate-base buffer
                    double acidConc = deltaMoles / totalV;
                    double baseConc = molesBase / totalV;
                    double h = solveCubicBufferIon(ka, acidConc, baseConc);
                    pH = -Math.log10(h);
                    // A volume within 2% of V_eq from the half-equivalence volume is labelled as
                    // the half-equivalence point.
                    region = Math.abs(voltB - v50) < 0.02 * vEq
                            ? "نقطه نیم هم ارزی (pH ≈ pKa، حداکثر ظرفیت بافری)"
                            : "ناحیه بافری (پیش از هم ارزی)";
                } else {
                    // After equivalence: excess strong base controls pH
                    double ohMinus = (molesBase - molesAcid) / totalV;
                    pH = 14.0 + Math.log10((ohMinus + Math.sqrt(ohMinus * ohMinus + 4e-14)) * 0.5);
                    region = "پس از نقطه هم ارزی (باز قوی اضافی)";
                }
            }
        }

        // Determine equivalence pH for indicator suggestion
        double pHEq;
        if (pKa == null) {
            pHEq = 7.0;
        } else {
            // The equivalence pH is computed independently of the chosen volume, at total volume
            // Va + V_eq, so the indicator suggestion does not change with Vb.
            double ka = Math.pow(10, -pKa);
            double kw = 1e-14;
            double kb = kw / ka;
            double cbEq = molesAcid / (Va + vEq);
            double oh = solveCubicAcidIon(kb, cbEq);
            pHEq = 14.0 + Math.log10(oh);
        }
        String indicator;
        // The indicator is chosen from the equivalence pH alone. Strong-acid titrations always
        // fall into the last branch because pHEq is 7.
        if (pHEq > 8.0) indicator = "فنل فتالئین (بازه 8.2-10.0)";
        else if (pHEq < 6.0) indicator = "متیل اورانژ / متیل رد (بازه 3.1-6.2)";
        else indicator = "برموتیمول بلو یا فنل فتالئین (بازه 6.0-7.6)";

        String headline = String.format(Locale.US,
                "pH در V = %.2f mL برابر %.3f  |  V_eq = %.2f mL", voltB, pH, vEq);
        String details = String.format(Locale.US,
                "• ناحیه تیتراسیون: %s\n"
                        + "• pH نقطه هم ارزی: %.3f  |  حجم نیم هم ارزی: %.2f mL\n"
                        + "• شناسگر پیشنهادی: %s",
                region, pHEq, vEq * 0.5, indicator);
        return new CalcResult(true, headline, details,
                "محاسبه دقیق تمام نواحی تیتراسیون (آغاز، بافر، نیم هم ارزی، هم ارزی و پس از آن)");
    }

    // ------------------------------------------------------------------------
    // Kinetics — zero/first/second order integrated rate laws + half-life
    // ------------------------------------------------------------------------

    static CalcResult solveKineticsOrder(int order, String a0Str, String kStr, String tStr) {
        Double a0 = parseNum(a0Str);
        Double k = parseNum(kStr);
        Double t = parseNum(tStr);
        // t may be zero, giving [A]_t = [A]₀. A zero k is rejected because every half-life formula
        // divides by k.
        if (a0 == null || k == null || t == null || a0 <= 0.0 || k <= 0.0 || t < 0.0) {
            return CalcResult.error("غلظت اولیه [A]₀ (>0)، ثابت سرعت k (>0) و زمان t (≥0) را وارد کنید.");
        }
        double at;
        double halfLife;
        String formulaNote;
        switch (order) {
            case 0:
                // The zero-order concentration is clamped at 0 once k·t exceeds [A]₀, so the
                // remaining percentage never goes negative.
                at = Math.max(0.0, a0 - k * t);
                halfLife = a0 / (2.0 * k);
                formulaNote = "مرتبه صفر: [A]_t = [A]₀ - kt  |  t₁/₂ = [A]₀ / 2k";
                break;
            case 1:
                // Example: [A]₀ 1, k 0.1, t 10 gives [A]_t = e^-1 ≈ 0.3679 (36.79% remaining) and
                // t₁/₂ ≈ 6.931.
                at = a0 * Math.exp(-k * t);
                halfLife = Math.log(2.0) / k;
                formulaNote = "مرتبه اول: [A]_t = [A]₀·e^(-kt)  |  t₁/₂ = ln(2) / k (مستقل از [A]₀)";
                break;
            case 2:
            // Any order other than 0 or 1 falls through to the second-order law.
            default:
                at = 1.0 / (1.0 / a0 + k * t);
                halfLife = 1.0 / (k * a0);
                formulaNote = "مرتبه دوم: 1/[A]_t = 1/[A]₀ + kt  |  t₁/₂ = 1 / (k[A]₀)";
                break;
        }
        double remainingPct = at / a0 * 100.0;
        double consumedPct = 100.0 - remainingPct;
        String headline = String.format(Locale.US, "[A]_t = %.5f M  (%.2f%% باقی مانده)", at, remainingPct);
        String details = String.format(Locale.US,
                "• نیمه عمر (t₁/₂): %.4f (هم واحد با t)\n"
                        + "• درصد مصرف شده: %.2f%%",
                halfLife, consumedPct);
        return new CalcResult(true, headline, details, formulaNote);
    }

    // ------------------------------------------------------------------------
    // Arrhenius — Ea + frequency factor from two (T, k) pairs
    // ------------------------------------------------------------------------

    static CalcResult solveArrhenius(String t1Str, String k1Str, String t2Str, String k2Str) {
        Double t1c = parseNum(t1Str);
        Double k1 = parseNum(k1Str);
        Double t2c = parseNum(t2Str);
        Double k2 = parseNum(k2Str);
        if (t1c == null || k1 == null || t2c == null || k2 == null || k1 <= 0.0 || k2 <= 0.0) {
            return CalcResult.error("هر دو دما (°C) و هر دو ثابت سرعت مثبت (k₁, k₂) را وارد کنید.");
        }
        // Temperatures are entered in °C and converted to kelvin. Below absolute zero, or two
        // equal temperatures, would make the reciprocal difference invalid or zero.
        double t1 = t1c + 273.15;
        double t2 = t2c + 273.15;
        if (t1 <= 0.0 || t2 <= 0.0 || Math.abs(t1 - t2) < 1e-6) {
            return CalcResult.error("دو دمای متفاوت و بالاتر از صفر مطلق وارد کنید.");
        }
        // ln(k2/k1) = -(Ea/R) * (1/T2 - 1/T1)  =>  Ea = -R * ln(k2/k1) / (1/T2 - 1/T1), R = 8.314462618 J/(mol·K)
        double ea = Math.log(k2 / k1) * -8.314462618 / ((1.0 / t2) - (1.0 / t1));
        // ln(A) = ln(k1) + Ea/(R*T1)
        double lnA = Math.log(k1) + ea / (8.314462618 * t1);
        double aFactor = Math.exp(lnA);
        String headline = String.format(Locale.US,
                "انرژی فعال سازی E_a = %.3f kJ/mol", ea / 1000.0);
        // A is printed only when |ln A| < 650, keeping exp well inside double range; otherwise a
        // text message replaces the number.
        String aText = (Math.abs(lnA) < 650) ? String.format(Locale.US, "A ≈ %.3e", aFactor)
                : "A بسیار بزرگ";
        String details = String.format(Locale.US,
                "• نسبت سرعت k₂/k₁ = %.3f در تغییر دما از %.1f K به %.1f K\n"
                        + "• ضریب فرکانس آرنیوس ln(A) = %.3f  (%s)",
                k2 / k1, t1, t2, lnA, aText);
        return new CalcResult(true, headline, details, "معادله آرنیوس: ln(k₂/k₁) = -(Ea/R)(1/T₂ - 1/T₁)");
    }
}
