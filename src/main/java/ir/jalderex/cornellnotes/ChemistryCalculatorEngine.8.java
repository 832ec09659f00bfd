/*
 * Runs chemistry calculations and returns each answer as a CalcResult: a success flag, a headline,
 * detail lines and a note showing the formula used. There are four calculations: crystal-field
 * splitting, which comes from ChemIntelligence; element lookup by atomic number, symbol or name
 * against ALL_ELEMENTS; Bragg spacing with optional Scherrer crystallite size; and Carothers
 * step-growth polymer statistics. Numeric inputs arrive as strings through parseNum, and bad or
 * missing required values give an error result rather than an exception. Every number is formatted
 * with Locale.US, so decimals always use a dot.
 */
package ir.jalderex.cornellnotes;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class ChemistryCalculatorEngine {
    /**
     * Holds the element table; lookupElement treats the entry at position n-1 as the element with
     * atomic number n.
     */
    private static final List<ElementInfo> ALL_ELEMENTS = new ArrayList<>();

    static final class ElementInfo {
        final int z;
        final String symbol;
        final String en;
        final String fa;
        final double mass;
        final double eneg;
        final String oxStates;
        ElementInfo(int z, String symbol, String en, String fa, double mass, double eneg, String oxStates) {
            this.z = z; this.symbol = symbol; this.en = en; this.fa = fa; this.mass = mass; this.eneg = eneg; this.oxStates = oxStates;
        }
    }

    /**
     * Immutable result shared by all solvers; when ok is false the message is in headline and the
     * other two fields are empty.
     */
    static final class CalcResult {
        final boolean ok;
        final String headline;
        final String details;
        final String formulaNote;
        CalcResult(boolean ok, String headline, String details, String formulaNote) {
            this.ok = ok; this.headline = headline; this.details = details; this.formulaNote = formulaNote;
        }
        static CalcResult error(String msg) { return new CalcResult(false, msg, "", ""); }
        /**
         * Joins the non-empty parts with newlines, so an error result copies as its headline
         * alone.
         */
        String fullCopyText() {
            StringBuilder sb = new StringBuilder(headline);
            if (!details.isEmpty()) sb.append("\n").append(details);
            if (!formulaNote.isEmpty()) sb.append("\n").append(formulaNote);
            return sb.toString();
        }
    }

    /**
     * A null result from computeCrystalField is reported as a d-electron count outside 0 to 10.
     */
    static CalcResult solveCrystalField(String ligand, int dElectrons, boolean strongField) {
        ChemIntelligence.CrystalFieldResult r = ChemIntelligence.computeCrystalField(ligand, dElectrons, strongField);
        if (r == null) return CalcResult.error("تعداد الکترون d باید بین 0 تا 10 باشد.");
        String geom;
        if ("tetrahedral".equals(r.geometry)) {
            geom = "چهاروجهی (Td)";
        } else if ("square_planar".equals(r.geometry)) {
            geom = "مربعی مسطح (D4h)";
        } else {
            geom = "هشت وجهی (Oh)";
        }
        String arrangement;
        if ("tetrahedral".equals(r.geometry) && r.occupancies.length >= 2) {
            arrangement = "e^" + r.occupancies[0] + " t2^" + r.occupancies[1];
        } else if ("square_planar".equals(r.geometry) && r.occupancies.length >= 4) {
            arrangement = "(dxz,dyz)^" + r.occupancies[0] + " dz2^" + r.occupancies[1] + " dxy^" + r.occupancies[2] + " dx2-y2^" + r.occupancies[3];
        } else {
            arrangement = "t2g^" + r.occupancies[0] + " eg^" + r.occupancies[1];
        }
        String jahnTeller = "";
        // Strong Jahn-Teller distortion is flagged only for octahedral d9, high-spin d4 and
        // low-spin d7, the cases where e_g is filled unevenly.
        if ("octahedral".equals(r.geometry)
                && (dElectrons == 9 || (dElectrons == 4 && !strongField) || (dElectrons == 7 && strongField))) {
            jahnTeller = "\n• اعوجاج یان-تلر (Jahn-Teller): قوی (پرشدن نامتقارن e_g)";
        }
        String deltaSymbol = "tetrahedral".equals(r.geometry) ? "Δt" : "Δo";
        // The CFSE is shown in units of Δ and also as Dq, where 1 Δ equals 10 Dq; for example,
        // -0.4 Δo is printed as -4.0 Dq.
        String mainLine = String.format(Locale.US,
                "d^%d (%s، %s): CFSE = %s", dElectrons, geom,
                r.lowSpin ? "اسپین پایین" : "اسپین بالا",
                String.format(Locale.US, "%.2f %s (%.1f Dq)", r.cfseDelta, deltaSymbol, r.cfseDelta * 10.0));
        String details = String.format(Locale.US,
                "• آرایش الکترونی: %s\n"
                        + "• الکترون های جفت نشده (n): %d  (%s)\n"
                        + "• ممان مغناطیسی فقط-اسپین: μ = %.2f BM%s",
                arrangement,
                r.unpaired, r.unpaired == 0 ? "دیامغناطیس" : "پارامغناطیس",
                r.magneticMomentBm, jahnTeller);
        return new CalcResult(true, mainLine, details,
                "μ = √(n(n+2)) BM  |  Δt ≈ 4/9 Δo");
    }

    static CalcResult lookupElement(String query) {
        if (query == null || query.trim().isEmpty()) {
            return CalcResult.error("نماد (Fe)، عدد اتمی (26) یا نام فارسی/انگلیسی (آهن / Iron) را وارد کنید.");
        }
        // The zero-width non-joiner is turned into a space so that Persian names typed with either
        // separator compare the same.
        String q = normalizeDigits(query).replace("\u200c", " ").trim();
        String qLower = q.toLowerCase(Locale.ROOT);
        ElementInfo hit = null;
        // Matching goes in three stages and the first hit wins: atomic number, then an exact
        // case-insensitive match on symbol, English or Persian name, then a substring match.
        try {
            int n = Integer.parseInt(q);
            if (n >= 1 && n <= ALL_ELEMENTS.size()) {
                hit = ALL_ELEMENTS.get(n - 1);
            }
        } catch (NumberFormatException ignored) {
            // not a number
        }
        if (hit == null) {
            for (ElementInfo el : ALL_ELEMENTS) {
                if (el.symbol.equalsIgnoreCase(q) || el.en.equalsIgnoreCase(q) || el.fa.equalsIgnoreCase(q)) {
                    hit = el;
                    break;
                }
            }
        }
        if (hit == null) {
            for (ElementInfo el : ALL_ELEMENTS) {
                // In the substring stage the English name is compared in lower case, while the
                // Persian name is compared against the trimmed query as it stands.
                if (el.en.toLowerCase(Locale.ROOT).contains(qLower) || el.fa.contains(q)) {
                    hit = el;
                    break;
                }
            }
        }
        if (hit == null) {
            // The message echoes the caller's original query, not the normalized one.
            return CalcResult.error("عنصری با عنوان «" + query + "» یافت نشد.");
        }
        String line = String.format(Locale.US, "%s (%s / %s)  |  Z = %d",
                hit.symbol, hit.fa, hit.en, hit.z);
        String details = String.format(Locale.US,
                "• جرم اتمی استاندارد IUPAC: %.4f g/mol\n"
                        + "• آرایش الکترونی: %s\n"
                        + "• الکترونگاتیوی پاولینگ: %s\n"
                        + "• حالت های اکسایش رایج: %s",
                hit.mass, electronConfiguration(hit.z),
                hit.eneg > 0.0 ? String.format(Locale.US, "%.2f", hit.eneg) : "ندارد (گاز نجیب/سنتزی)",
                hit.oxStates);
        return new CalcResult(true, line, details,
                "جدول تناوبی کامل ۱۱۸ عنصر IUPAC + آرایش الکترونی دقیق");
    }

    /**
     * Ten atomic numbers whose ground state breaks the filling order are hard-coded. Every other Z
     * is built by filling subshells in Madelung order and skipping those already inside the
     * largest noble-gas core below Z. For example, Z = 26 takes the [Ar] core, covering 18
     * electrons; 1s through 3p fill exactly 18 and are skipped; then 4s² and 3d⁶ follow, giving
     * "[Ar] 4s² 3d⁶".
     */
    static String electronConfiguration(int z) {
        switch (z) {
            case 24: return "[Ar] 3d⁵ 4s¹";
            case 29: return "[Ar] 3d¹⁰ 4s¹";
            case 41: return "[Kr] 4d⁴ 5s¹";
            case 42: return "[Kr] 4d⁵ 5s¹";
            case 44: return "[Kr] 4d⁷ 5s¹";
            case 45: return "[Kr] 4d⁸ 5s¹";
            case 46: return "[Kr] 4d¹⁰";
            case 47: return "[Kr] 4d¹⁰ 5s¹";
            case 78: return "[Xe] 4f¹⁴ 5d⁹ 6s¹";
            case 79: return "[Xe] 4f¹⁴ 5d¹⁰ 6s¹";
            default: break;
        }
        String[] sub = {"1s", "2s", "2p", "3s", "3p", "4s", "3d", "4p", "5s", "4d", "5p", "6s", "4f",
                "5d", "6p", "7s", "5f", "6d", "7p"};
        int[] caps = {2, 2, 6, 2, 6, 2, 10, 6, 2, 10, 6, 2, 14, 10, 6, 2, 14, 10, 6};
        int[] noblePrev = {86, 54, 36, 18, 10, 2};
        String[] nobleSym = {"[Rn]", "[Xe]", "[Kr]", "[Ar]", "[Ne]", "[He]"};
        int remaining = z;
        int filled = 0;
        String core = "";
        int coreZ = 0;
        // The strict comparison means a noble gas itself uses the previous core; Z = 2 finds no
        // core and gives plain "1s²".
        for (int i = 0; i < noblePrev.length; i++) {
            if (z > noblePrev[i]) { core = nobleSym[i]; coreZ = noblePrev[i]; break; }
        }
        StringBuilder sb = new StringBuilder(core);
        for (int i = 0; i < sub.length && remaining > 0; i++) {
            int here = Math.min(remaining, caps[i]);
            remaining -= here;
            filled += here;
            // Core boundaries fall at the end of a p subshell or at 1s, so a subshell is never
            // split between the core and the printed part.
            if (filled <= coreZ) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(sub[i]).append(toSuperDigits(here));
        }
        return sb.toString();
    }

    /**
     * Maps each decimal digit of n to its Unicode superscript character, so 10 becomes "¹⁰".
     */
    private static String toSuperDigits(int n) {
        String s = Integer.toString(n);
        StringBuilder out = new StringBuilder();
        char[] sup = {'\u2070', '\u00B9', '\u00B2', '\u00B3', '\u2074', '\u2075', '\u2076', '\u2077', '\u2078', '\u2079'};
        for (int i = 0; i < s.length(); i++) {
            out.append(sup[s.charAt(i) - '0']);
        }
        return out.toString();
    }

    static CalcResult solveXrdBraggScherrer(String pos2ThetaStr, String fwhmStr, String lambdaStr) {
        Double pos = parseNum(pos2ThetaStr);
        Double broadening = parseNum(fwhmStr);
        Double lambdaIn = parseNum(lambdaStr);
        if (pos == null || pos <= 0 || pos >= 180) {
            return CalcResult.error("زاویه پیک 2θ را بین 0 تا 180 درجه وارد کنید (مثلاً 25.3 برای TiO2 آناتاز).");
        }
        // A missing or non-positive wavelength falls back to 1.5406 Å.
        double lambda = (lambdaIn != null && !(lambdaIn <= 0)) ? lambdaIn : 1.5406;
        // The input is 2θ, so it is halved before Bragg's law is applied; for 2θ = 25.3° and λ =
        // 1.5406 Å, θ = 12.65° and d ≈ 3.52 Å.
        double theta = Math.toRadians(pos / 2.0);
        double dSpacing = lambda / (2.0 * Math.sin(theta));
        StringBuilder details = new StringBuilder();
        details.append(String.format(Locale.US, "• فاصله صفحات بلوری d = %.4f Å (%.4f nm)\n", dSpacing, dSpacing / 10.0));
        details.append(String.format(Locale.US, "• طول موج پرتو X: λ = %.4f Å  |  θ = %.2f°", lambda, pos / 2.0));
        String headline = String.format(Locale.US, "d = %.4f Å", dSpacing);
        // Size is added only when FWHM is positive. FWHM is given in degrees and converted to
        // radians; for FWHM = 0.5° at the angle above, D ≈ 162.8 Å, about 16.3 nm.
        if (broadening != null && broadening > 0) {
            double beta = Math.toRadians(broadening);
            double sizeAngstrom = (0.9 * lambda) / (beta * Math.cos(theta));
            double sizeNm = sizeAngstrom / 10.0;
            headline += String.format(Locale.US, "  |  اندازه بلورک D = %.2f nm", sizeNm);
            details.append(String.format(Locale.US,
                    "\n• پهنای نیم بیشینه FWHM = %.3f° (%.5f rad)\n"
                            + "• اندازه میانگین بلورک (شرر، K=0.9): D = %.2f nm (%.1f Å)",
                    broadening, beta, sizeNm, sizeAngstrom));
        }
        return new CalcResult(true, headline, details.toString(),
                "براگ: nλ = 2d sinθ  |  شرر: D = 0.9λ / (β cosθ)");
    }

    static CalcResult solvePolymerCarothers(String pStr, String rStr, String m0Str) {
        Double pDeg = parseNum(pStr);
        Double rRatio = parseNum(rStr);
        Double m0 = parseNum(m0Str);
        if (pDeg == null || pDeg <= 0 || pDeg >= 1) {
            return CalcResult.error("درجه تبدیل p را بین 0 و 1 وارد کنید (مثلاً 0.99 برای 99%).");
        }
        // r falls back to 1 (exact stoichiometry) when it is missing or outside (0, 1].
        double r = (rRatio != null && !(rRatio <= 0) && !(rRatio > 1)) ? rRatio : 1.0;
        // With 0 < p < 1 and 0 < r ≤ 1, the denominator equals (1 - r) + 2r(1 - p), which is
        // positive, so there is no division by zero. For p = 0.99 and r = 1 it gives DP_n = 2 /
        // 0.02 = 100.
        double dpn = (1.0 + r) / (1.0 + r - 2.0 * r * pDeg);
        // DP_w and PDI use the Flory relation 1 + p without r, so for p = 0.99 they give PDI =
        // 1.99 and DP_w = 199.
        double dpw = (1.0 + pDeg) * dpn;
        double pdi = 1.0 + pDeg;
        String headline = String.format(Locale.US, "درجه پلیمریزاسیون DP_n = %.2f", dpn);
        StringBuilder details = new StringBuilder();
        details.append(String.format(Locale.US, "• نسبت استوکیومتری r = %.4f  |  درجه تبدیل p = %.4f (%.2f%%)\n", r, pDeg, pDeg * 100.0));
        details.append(String.format(Locale.US, "• در توزیع فلوری: PDI = 1 + p = %.3f  |  DP_w ≈ %.1f", pdi, dpw));
        // M_n is reported only when a positive repeat-unit mass is given; M_w is then taken as M_n
        // multiplied by PDI.
        if (m0 != null && m0 > 0) {
            double mn = dpn * m0;
            headline += String.format(Locale.US, "  |  M_n = %.0f g/mol", mn);
            details.append(String.format(Locale.US,
                    "\n• جرم مولکولی عددی M_n = %.1f g/mol  |  وزنی M_w ≈ %.1f g/mol", mn, mn * pdi));
        }
        return new CalcResult(true, headline, details.toString(),
                "معادله کاروترز: DP_n = (1 + r) / (1 + r - 2rp)");
    }

}
