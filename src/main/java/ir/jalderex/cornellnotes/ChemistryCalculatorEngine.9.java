/*
 * Static chemistry calculators that each take raw text fields, check them, and return a CalcResult
 * holding a headline, step-by-step detail lines and a formula note. Bad input never throws; it
 * comes back as a CalcResult with ok set to false. The shown solvers cover copolymer Tg by the Fox
 * equation, oxidation state from a parsed formula, and Ksp solubility with an optional common ion.
 * The file also holds an exact BigInteger fraction type, lcm and gcd helpers, and data holders for
 * parsed species, balanced equations and elements. All numbers are formatted with Locale.US, so
 * the decimal separator is a period on every device locale.
 */
package ir.jalderex.cornellnotes;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * موتور محاسبات شیمی.
 */
final class ChemistryCalculatorEngine {

    // ──────────────────────────────────────────────────────────────────────
    // نوع‌های داده
    // ──────────────────────────────────────────────────────────────────────

    /** نتیجهٔ یک محاسبه: سرخط، جزئیات گام‌به‌گام، و فرمول مرتبط. */
    static final class CalcResult {
        /**
         * In the shown code this is false only for results built by error().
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

        static CalcResult error(String message) {
            // Details and formula note are empty strings, so fullCopyText returns just the
            // message.
            return new CalcResult(false, message, "", "");
        }

        /** متن کامل برای «کپی». */
        String fullCopyText() {
            // Joins headline, details and formula note with newlines and skips the empty parts, so
            // an error copies as a single line.
            StringBuilder sb = new StringBuilder(headline);
            if (!details.isEmpty()) sb.append("\n").append(details);
            if (!formulaNote.isEmpty()) sb.append("\n").append(formulaNote);
            return sb.toString();
        }
    }

    /** داده‌های یک گونهٔ شیمیایی تجزیه‌شده. */
    static final class ParsedSpecies {
        final String display;
        /**
         * Maps each element symbol to its atom count; the oxidation solver reads both the key set
         * and these counts, and charge is the signed total charge.
         */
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

    /** نتیجهٔ موازنهٔ یک معادلهٔ واکنش. */
    static final class BalancedEquation {
        final List<ParsedSpecies> reactants;
        final List<ParsedSpecies> products;
        /** ضرایب (عدد صحیح). */
        final long[] coeffs;
        final String formatted;
        final boolean underdetermined;

        BalancedEquation(List<ParsedSpecies> reactants, List<ParsedSpecies> products, long[] coeffs,
                         String formatted, boolean underdetermined) {
            this.reactants = reactants;
            this.products = products;
            this.coeffs = coeffs;
            this.formatted = formatted;
            this.underdetermined = underdetermined;
        }
    }

    // ──────────────────────────────────────────────────────────────────────
    // معادلهٔ فاکس برای Tg کوپلیمر
    // ──────────────────────────────────────────────────────────────────────

    static CalcResult solvePolymerFoxTg(String weightFractionText, String tg1Text, String tg2Text) {
        Double w1 = parseNum(weightFractionText);
        Double tg1C = parseNum(tg1Text);
        Double tg2C = parseNum(tg2Text);
        // A null from parseNum counts as invalid input, and w₁ must lie strictly between 0 and 1
        // so that both monomers are present.
        if (w1 == null || tg1C == null || tg2C == null || w1 <= 0 || w1 >= 1) {
            return CalcResult.error("کسر وزنی مونومر اول w₁ (بین 0 و 1) و دماهای Tg₁ و Tg₂ (°C) را وارد کنید.");
        }
        double w2 = 1.0 - w1;
        // The Fox equation needs absolute temperatures, so both inputs are moved from °C to K
        // before inverting; for example, 100 °C becomes 373.15 K.
        double t1K = tg1C + 273.15;
        double t2K = tg2C + 273.15;
        if (t1K <= 0 || t2K <= 0) return CalcResult.error("دماها باید بالاتر از صفر مطلق باشند.");

        // Example: w₁ = 0.5, Tg₁ = 100 °C and Tg₂ = 0 °C give 0.5/373.15 + 0.5/273.15 ≈ 0.0031704,
        // so Tg ≈ 315.41 K, or 42.26 °C.
        double invTgK = w1 / t1K + w2 / t2K;
        double tgCopolymerK = 1.0 / invTgK;
        String headline = String.format(Locale.US,
                "Tg کوپلیمر = %.2f °C  (%.2f K)",
                tgCopolymerK - 273.15, tgCopolymerK);
        String details = String.format(Locale.US,
                "• w₁ = %.2f (Tg₁ = %.1f °C)  |  w₂ = %.2f (Tg₂ = %.1f °C)",
                w1, tg1C, w2, tg2C);
        return new CalcResult(true, headline, details,
                "معادله فاکس (بر حسب کلوین): 1/Tg = w₁/Tg₁ + w₂/Tg₂");
    }


    // ──────────────────────────────────────────────────────────────────────
    // عدد اکسایش با قواعد IUPAC
    // ──────────────────────────────────────────────────────────────────────

    static CalcResult solveOxidationState(String formula) {
        ParsedSpecies species = parseFormula(formula);
        if (species == null) {
            return CalcResult.error("فرمول معتبر وارد کنید (مثلاً KMnO4، Cr2O7^2-، H2SO4، Fe2O3، NaClO4).");
        }

        // گونهٔ تک‌عنصری: مجموع اعداد اکسایش = بار کل
        if (species.atoms.size() == 1) {
            // With only one element present, its oxidation state is the total charge divided by
            // its atom count; O2 with charge 0 gives +0.00.
            Map.Entry<String, Integer> only = species.atoms.entrySet().iterator().next();
            double ox = (double) species.charge / only.getValue();
            String headline = String.format(Locale.US,
                    "عدد اکسایش %s در %s = %+.2f",
                    only.getKey(), ChemDiagramEngine.formatChemUnicode(species.display), ox);
            return new CalcResult(true, headline,
                    "• گونه تک عنصری: مجموع اعداد اکسایش برابر بار کل گونه است.",
                    "قواعد عدد اکسایش IUPAC");
        }

        Set<String> alkali = new LinkedHashSet<>(Arrays.asList("Li", "Na", "K", "Rb", "Cs", "Fr"));
        Set<String> alkaline = new LinkedHashSet<>(Arrays.asList("Be", "Mg", "Ca", "Sr", "Ba", "Ra"));
        Map<String, Double> fixed = new LinkedHashMap<>();
        List<String> unknown = new ArrayList<>();

        // Elements with fixed rules are put in map insertion order, which sets the order of the
        // step lines below.
        for (String element : species.atoms.keySet()) {
            if ("F".equals(element)) fixed.put(element, -1.0);
            else if (alkali.contains(element)) fixed.put(element, 1.0);
            else if (alkaline.contains(element)) fixed.put(element, 2.0);
            else if ("Al".equals(element)) fixed.put(element, 3.0);
            else unknown.add(element);
        }
        // H, then O, then the halogens are fixed only while more than one unknown remains, so the
        // last unknown always stays the target. In NaClO4, O is fixed first, which leaves Cl as
        // the only unknown, so Cl is solved rather than forced to -1. In H2O2, H is fixed at +1,
        // which leaves O to solve as -1.
        if (unknown.size() > 1 && unknown.contains("H")) { fixed.put("H", 1.0); unknown.remove("H"); }
        if (unknown.size() > 1 && unknown.contains("O")) { fixed.put("O", -2.0); unknown.remove("O"); }
        if (unknown.size() > 1 && (unknown.contains("Cl") || unknown.contains("Br") || unknown.contains("I"))) {
            for (String halogen : new String[]{"Cl", "Br", "I"}) {
                if (unknown.size() > 1 && unknown.contains(halogen)) { fixed.put(halogen, -1.0); unknown.remove(halogen); }
            }
        }
        // Fails both when several unknowns remain and when none remain; in CaF2, Ca and F are both
        // fixed, so the list is empty.
        if (unknown.size() != 1) {
            return CalcResult.error("بیش از یک عنصر با عدد اکسایش متغیر در «" + formula
                    + "» وجود دارد؛ گونه مشخص تری وارد کنید.");
        }

        String target = unknown.get(0);
        StringBuilder steps = new StringBuilder();
        double sumOthers = 0.0;
        // Adds up each fixed element's state times its count; for KMnO4 this gives +1 + 4·(-2) =
        // -7.
        for (Map.Entry<String, Double> entry : fixed.entrySet()) {
            int count = species.atoms.get(entry.getKey());
            sumOthers += entry.getValue() * count;
            steps.append(String.format(Locale.US, "• %s (×%d): %+.0f  →  مجموع %+.0f\n",
                    entry.getKey(), count, entry.getValue(), entry.getValue() * count));
        }
        int targetCount = species.atoms.get(target);
        // Solves count·x + sumOthers = charge. For KMnO4 with charge 0, x = (0 + 7)/1 = +7. For
        // Fe2O3, x = (0 + 6)/2 = +3.
        double x = (species.charge - sumOthers) / targetCount;
        // Whole results print without decimals. Fractional ones, such as Fe in Fe3O4 at 8/3, print
        // as +2.67.
        String xText = Math.abs(x - Math.rint(x)) < 1e-6
                ? String.format(Locale.US, "%+.0f", x)
                : String.format(Locale.US, "%+.2f", x);
        steps.append(String.format(Locale.US, "• معادله بار: (%d × x) + (%.0f) = %d  →  x(%s) = %s",
                targetCount, sumOthers, species.charge, target, xText));

        String headline = String.format(Locale.US, "عدد اکسایش %s در %s = %s",
                target, ChemDiagramEngine.formatChemUnicode(species.display), xText);
        return new CalcResult(true, headline, steps.toString(),
                "ترتیب اولویت قواعد IUPAC: F(-1) > فلز قلیایی(+1) > قلیایی خاکی(+2) > H(+1) > O(-2)");
    }

    // ──────────────────────────────────────────────────────────────────────
    // حاصل‌ضرب انحلال‌پذیری (Ksp)
    // ──────────────────────────────────────────────────────────────────────

    static CalcResult solveKsp(int cationStoich, int anionStoich, String kspText, String commonIonText) {
        Double ksp = parseNum(kspText);
        Double common = parseNum(commonIonText);
        // The stoichiometric factors are limited to 1–3, which also keeps toSubSimple within its
        // subscript cases.
        if (ksp == null || ksp <= 0 || cationStoich < 1 || anionStoich < 1
                || cationStoich > 3 || anionStoich > 3) {
            return CalcResult.error("Ksp مثبت (مثلاً 1.8e-10) و ضرایب استوکیومتری نمک A_m B_n را وارد کنید.");
        }
        int m = cationStoich, n = anionStoich;
        // From Ksp = (m·s)^m·(n·s)^n = m^m·n^n·s^(m+n), solving for s gives s = (Ksp /
        // (m^m·n^n))^(1/(m+n)). For AgCl with Ksp 1.8e-10, s = √(1.8e-10) ≈ 1.342e-5 M.
        double denominator = Math.pow(m, m) * Math.pow(n, n);
        double s = Math.pow(ksp / denominator, 1.0 / (m + n));

        StringBuilder details = new StringBuilder();
        details.append(String.format(Locale.US, "• نوع نمک: A%sB%s  |  Ksp = %.3e\n",
                m > 1 ? toSubSimple(m) : "", n > 1 ? toSubSimple(n) : "", ksp));
        details.append(String.format(Locale.US, "• حلالیت مولی در آب خالص: s = %.4e M\n", s));
        details.append(String.format(Locale.US, "• غلظت یون ها در آب خالص: [A] = %.3e M  |  [B] = %.3e M", m * s, n * s));

        String headline = String.format(Locale.US, "حلالیت مولی s = %.4e M", s);

        // اثر یون مشترک با حل دقیق دوقسمتی
        if (common != null && common > 0) {
            // Bisection on [0, s]. At 0 the product is 0, which is below Ksp, and at s the added
            // anion pushes the product above Ksp, so the root lies inside. The product rises with
            // mid, and 80 halvings shrink the interval by a factor of 2⁸⁰. For AgCl with 0.1 M of
            // common ion, s′ ≈ 1.8e-9 M, a reduction of about 7.5e3 times.
            double lo = 0, hi = s;
            for (int iteration = 0; iteration < 80; iteration++) {
                double mid = 0.5 * (lo + hi);
                // This is the ion product with the common ion's concentration added to the anion
                // term.
                double product = Math.pow(m * mid, m) * Math.pow(common + n * mid, n);
                if (product < ksp) lo = mid; else hi = mid;
            }
            double sPrime = 0.5 * (lo + hi);
            String reduction;
            // If s′ underflows to 0, s/s′ is not finite, so fixed text replaces the ratio.
            if (sPrime > 0 && Double.isFinite(s / sPrime)) {
                reduction = String.format(Locale.US, "کاهش %.1f برابری!", s / sPrime);
            } else {
                reduction = "کاهش بسیار شدید (> 10³⁰⁰ برابر)";
            }
            headline += String.format(Locale.US, "  |  با یون مشترک: %.3e M", sPrime);
            details.append(String.format(Locale.US,
                    "\n• با حضور یون مشترک [B] = %.3e M: حلالیت جدید s' = %.4e M (%s)",
                    common, sPrime, reduction));
        }
        return new CalcResult(true, headline, details.toString(),
                "تعادل انحلال: Ksp = [A]^m [B]^n (حل دقیق دوقسمتی با اثر یون مشترک)");
    }

    // ──────────────────────────────────────────────────────────────────────
    // کمکی‌ها
    // ──────────────────────────────────────────────────────────────────────

    private static String toSubSimple(int n) {
        // Only 2 and 3 have subscript glyphs here; any other value prints as plain digits.
        switch (n) { case 2: return "₂"; case 3: return "₃"; default: return Integer.toString(n); }
    }

    private static BigInteger lcm(BigInteger a, BigInteger b) {
        // Returns 1 when either input is zero; otherwise it returns a/gcd·b made non-negative, so
        // lcm(4, 6) = 4/2·6 = 12.
        if (a.signum() == 0 || b.signum() == 0) return BigInteger.ONE;
        return a.divide(a.gcd(b)).multiply(b).abs();
    }

    private static int gcdInt(int a, int b) {
        int x = Math.abs(a), y = Math.abs(b);
        // Euclid's algorithm on absolute values: gcdInt(12, -18) goes 12,18 → 18,12 → 12,6 → 6,0
        // and returns 6. The Math.max makes gcdInt(0, 0) return 1, so the result can always be
        // used as a divisor.
        while (y != 0) { int tmp = x % y; x = y; y = tmp; }
        return Math.max(1, x);
    }

    // ──────────────────────────────────────────────────────────────────────
    // کسر گویا با BigInteger (همیشه ساده‌شده و با مخرج نامنفی)
    // ──────────────────────────────────────────────────────────────────────

    private static final class Frac {
        static final Frac ZERO = new Frac(BigInteger.ZERO, BigInteger.ONE);
        static final Frac ONE = new Frac(BigInteger.ONE, BigInteger.ONE);
        final BigInteger num;
        final BigInteger den;

        Frac(BigInteger numerator, BigInteger denominator) {
            // Every constructor call normalises its fraction: the sign moves to the numerator,
            // zero becomes 0/1, and both parts are divided by their gcd. So (4, -6) becomes -2/3.
            if (denominator.signum() < 0) {
                numerator = numerator.negate();
                denominator = denominator.negate();
            }
            if (numerator.signum() == 0) {
                num = BigInteger.ZERO;
                den = BigInteger.ONE;
            } else {
                BigInteger g = numerator.abs().gcd(denominator);
                num = numerator.divide(g);
                den = denominator.divide(g);
            }
        }

        static Frac of(long value) {
            return new Frac(BigInteger.valueOf(value), BigInteger.ONE);
        }

        boolean isZero() {
            return num.signum() == 0;
        }

        Frac neg() {
            return new Frac(num.negate(), den);
        }

        Frac add(Frac other) {
            // Uses a/b + c/d = (ad + cb)/bd and lets the constructor reduce it, so 1/2 + 1/3 =
            // 5/6.
            return new Frac(num.multiply(other.den).add(other.num.multiply(den)), den.multiply(other.den));
        }

        Frac sub(Frac other) {
            return new Frac(num.multiply(other.den).subtract(other.num.multiply(den)), den.multiply(other.den));
        }

        Frac mul(Frac other) {
            return new Frac(num.multiply(other.num), den.multiply(other.den));
        }

        Frac div(Frac other) {
            // Multiplies by the reciprocal; other's sign reaches the constructor through the
            // denominator, which the constructor moves back to the numerator.
            return new Frac(num.multiply(other.den), den.multiply(other.num));
        }
    }

    /** داده‌های ثابت یک عنصر. */
    static final class ElementInfo {
        final int z; final String symbol, en, fa, oxStates;
        final double mass, eneg;
        ElementInfo(int z, String symbol, String en, String fa, double mass, double eneg, String oxStates) {
            this.z = z; this.symbol = symbol; this.en = en; this.fa = fa;
            this.mass = mass; this.eneg = eneg; this.oxStates = oxStates;
        }
    }

}
