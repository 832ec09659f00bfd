/*
 * Turns raw text-field input into formatted chemistry results: a Beer-Lambert solver, a
 * photon-energy unit converter, and a lookup that maps an NMR or IR peak position to likely
 * functional groups. Each static entry point parses its strings with parseNum, validates them, and
 * returns a CalcResult instead of throwing, so bad input comes back as a result with ok false and
 * the message as headline. Every result carries a headline, a multi-line details string and a
 * formula note, which fullCopyText joins for copying. The class keeps no state, so the methods can
 * be called in any order.
 */
package ir.jalderex.cornellnotes;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class ChemistryCalculatorEngine {

    /**
     * Immutable result value; when ok is false, only headline carries text, and details and
     * formulaNote are empty strings.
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

        static CalcResult error(String msg) {
            // Empty strings rather than nulls let fullCopyText test isEmpty safely, so copying an
            // error yields just its message.
            return new CalcResult(false, msg, "", "");
        }

        /**
         * Joins the non-empty parts with newlines, so there is no blank line or trailing separator
         * when details or formulaNote is empty.
         */
        String fullCopyText() {
            StringBuilder sb = new StringBuilder(headline);
            if (!details.isEmpty()) sb.append("\n").append(details);
            if (!formulaNote.isEmpty()) sb.append("\n").append(formulaNote);
            return sb.toString();
        }
    }

    /**
     * A field whose parse result is null counts as the unknown, and the method solves A = ε·b·c
     * for that one value.
     */
    static CalcResult solveBeerLambert(String absText, String epsText, String bText, String cText) {
        Double a = parseNum(absText);
        Double eps = parseNum(epsText);
        Double b = parseNum(bText);
        Double c = parseNum(cText);

        // Exactly one null is allowed; filling all four fields or leaving two or more blank both
        // give the same error.
        int unknownCount = 0;
        if (a == null) unknownCount++;
        if (eps == null) unknownCount++;
        if (b == null) unknownCount++;
        if (c == null) unknownCount++;

        if (unknownCount != 1) {
            return CalcResult.error(
                    "دقیقاً ۳ مقدار مثبت از A، ε، b و c را پر کنید و ۱ مجهول را خالی بگذارید.");
        }
        // A may be zero, which gives %T = 100, while ε, b and c must be strictly positive, which
        // also keeps every division below away from zero.
        if ((a != null && a < 0) || (eps != null && eps <= 0)
                || (b != null && b <= 0) || (c != null && c <= 0)) {
            return CalcResult.error("مقادیر ε، b و c باید بزرگ تر از صفر باشند.");
        }

        String headline;
        // Only the A and c branches write back into their variables, because details needs both;
        // in the ε and b branches, a and c were already given. Example: ε = 100, b = 1, c = 0.005
        // gives A = 0.5.
        if (a == null) {
            a = eps * b * c;
            headline = String.format(Locale.US, "جذب A = %.4f", a);
        } else if (eps == null) {
            headline = String.format(Locale.US, "ε = %.2f M⁻¹cm⁻¹", a / (b * c));
        } else if (b == null) {
            headline = String.format(Locale.US, "طول مسیر b = %.3f cm", a / (eps * c));
        } else {
            c = a / (eps * b);
            headline = String.format(Locale.US, "غلظت c = %.4e M", c);
        }

        // %T = 10^(2 - A)
        double transmittance = Math.pow(10.0, 2.0 - a);
        // With A = 0.5, %T = 10^(1.5) ≈ 31.62; the doubled %% prints a literal percent sign in the
        // format string.
        String details = String.format(Locale.US,
                "A = %.4f  |  عبور نوری %%T = %.2f%%  |  c = %.4e M",
                a, transmittance, c);
        return new CalcResult(true, headline, details,
                "قانون بیر-لامبرت: A = ε·b·c  |  A = 2 - log₁₀(%T)");
    }

    /**
     * Every supported unit is first turned into a photon energy in joules, and all five outputs
     * are derived from that one value, so the input unit reappears among them.
     */
    static CalcResult convertSpectroscopyEnergy(String valueText, String unit) {
        Double value = parseNum(valueText);
        if (value == null || value <= 0) {
            return CalcResult.error("یک مقدار مثبت برای تبدیل واحد طیف سنجی وارد کنید.");
        }
        // A null unit defaults to nm; trimming and lower-casing let inputs such as "CM-1" or " eV
        // " match the cases.
        String u = unit == null ? "nm" : unit.trim().toLowerCase(Locale.ROOT);
        // Literals: h·c (J·m), elementary charge (J/eV), Avogadro (1/mol), Planck h (J·s)
        double energyJ;
        switch (u) {
            case "nm":
                // Example: 500 nm gives E = hc/λ ≈ 1.9864e-25 / 5e-7 ≈ 3.973e-19 J.
                energyJ = 1.9864458571489286e-25 / (value * 1.0e-9);
                break;
            case "cm-1":
            case "cm^-1":
            case "wavenumber":
                energyJ = value * 100.0 * 1.9864458571489286e-25;
                break;
            case "ev":
                energyJ = value * 1.602176634e-19;
                break;
            case "kj/mol":
            case "kj":
                energyJ = value * 1000.0 / 6.02214076E23;
                break;
            case "thz":
                energyJ = value * 1.0e12 * 6.62607015e-34;
                break;
            default:
                return CalcResult.error("واحد نامعتبر است.");
        }
        // Continuing the 500 nm example gives 500 nm, 20000 cm⁻¹, ≈2.480 eV, ≈239.3 kJ/mol and
        // ≈599.6 THz.
        double lambdaNm = 1.9864458571489286e-25 / energyJ * 1.0e9;
        double cm1 = energyJ / 1.9864458571489286e-25 / 100.0;
        double eEv = energyJ / 1.602176634e-19;
        double eKjMol = 6.02214076E23 * energyJ / 1000.0;
        double nuThz = energyJ / 6.62607015e-34 / 1.0e12;

        // The bands are tested in ascending wavelength order, and the first true test wins; 380 nm
        // is the exclusive UV limit and 750 nm is inclusive in the visible band, so 500 nm is
        // labelled visible.
        String waveNote = lambdaNm < 10 ? "پرتو ایکس / گاما"
                : lambdaNm < 380 ? "فرابنفش (UV)"
                : lambdaNm <= 750 ? "مرئی (Visible)"
                : lambdaNm <= 1e6 ? "مادون قرمز (IR)" : "مایکروویو / رادیویی";

        String headline = String.format(Locale.US,
                "λ = %.2f nm  |  E = %.4f eV  (%s)", lambdaNm, eEv, waveNote);
        String details = String.format(Locale.US,
                "• طول موج: %.3f nm\n"
                        + "• عدد موجی: %.2f cm⁻¹\n"
                        + "• انرژی فوتون: %.5f eV\n"
                        + "• انرژی مولی: %.3f kJ/mol\n"
                        + "• فرکانس: %.4f THz",
                lambdaNm, cm1, eEv, eKjMol, nuThz);
        return new CalcResult(true, headline, details,
                "مبنا: ثابت های دقیق NIST CODATA 2022 (E = hc/λ = hν)");
    }

    /**
     * The technique matches "nmr" case-insensitively; any other value, including null, falls
     * through to the IR table. Each window is tested on its own, so overlapping windows can
     * produce several match lines.
     */
    static CalcResult identifySpectralPeak(String technique, String peakText) {
        Double peak = parseNum(peakText);
        // Negative positions are rejected, while zero passes and is looked up like any other
        // value.
        if (peak == null || peak < 0) {
            return CalcResult.error(
                    "عدد پیک را وارد کنید (مثلاً IR: 1715 یا NMR: 7.3).");
        }

        List<String> matches = new ArrayList<>();
        if ("nmr".equalsIgnoreCase(technique)) {
            // طیف‌سنجی NMR پروتون (1H)
            if (peak >= 0.7 && peak <= 1.8) {
                matches.add("• آلکان اشباع R-CH₃ (0.9) / R₂CH₂ (1.3) / R₃CH (1.5 ppm)");
            }
            // The windows overlap at their edges, so 1.75 ppm yields both the saturated alkane
            // line and this allylic, benzylic or α-carbonyl line.
            if (peak >= 1.7 && peak <= 2.6) {
                matches.add("• آلیلیک C=C-CH (1.7-2.2)، بنزیلیک Ar-CH (2.2-2.6) یا پروتون α کربونیل O=C-CH (2.0-2.5 ppm)");
            }
            if (peak >= 2.1 && peak <= 3.1) {
                matches.add("• آلکین انتهایی C≡C-H (2.2-3.0) یا مجاور نیتروژن R₂N-CH (2.2-3.0 ppm)");
            }
            if (peak >= 3.1 && peak <= 4.5) {
                matches.add("• مجاور اکسیژن یا هالوژن: الکل/اتر/استر O-CH (3.3-4.2) یا هالید X-CH (3.1-4.3 ppm)");
            }
            if (peak >= 4.5 && peak <= 6.5) {
                matches.add("• پروتون آلکنی / وینیلی C=C-H (4.5-6.5 ppm؛ جفت شدگی trans ≈ 12-18 Hz، cis ≈ 6-12 Hz)");
            }
            if (peak >= 6.5 && peak <= 8.6) {
                matches.add("• حلقه آروماتیک Ar-H (6.5-8.5 ppm؛ گروه الکترون کشنده به میدان پایین تر می برد)");
            }
            if (peak >= 9.0 && peak <= 10.3) {
                matches.add("• پروتون آلدهیدی R-CHO (9.0-10.0 ppm، بسیار نامحافظت شده و شاخص)");
            }
            if (peak >= 10.0 && peak <= 13.5) {
                matches.add("• پروتون اسید کربوکسیلیک R-COOH (10.0-13.0 ppm، پهن و قابل تبادل با D₂O)");
            }
            // The fallback covers gaps as well as the extremes; for example, 8.8 ppm sits between
            // the aromatic and aldehyde windows and matches nothing.
            if (matches.isEmpty()) {
                matches.add("• خارج از بازه متداول پروتون های آلی (0-13.5 ppm) یا پروتون های خاص/فلزآلی");
            }
            // The newline goes before every entry except the first, so details has no trailing
            // newline.
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < matches.size(); i++) {
                if (i > 0) text.append('\n');
                text.append(matches.get(i));
            }
            return new CalcResult(true,
                    String.format(Locale.US, "تحلیل پیک ¹H NMR در δ = %.2f ppm", peak),
                    text.toString(),
                    "مرجع: طیف سنجی پاویا / اسکوگ (نسبت به TMS = 0 ppm)");
        }

        // طیف‌سنجی IR (پیش‌فرض)
        if (peak >= 3200 && peak <= 3650) {
            // Example: 3300 cm⁻¹ matches this O-H line, N-H, the broad acid O-H (its upper bound
            // is inclusive) and the terminal alkyne C-H, giving four lines in this order.
            matches.add("• کشش O-H الکل/فنول (پهن و قوی به دلیل پیوند هیدروژنی، 3200-3600 cm⁻¹)");
        }
        if (peak >= 3250 && peak <= 3550) {
            matches.add("• کشش N-H آمین/آمید (آمین نوع اول ۲ پیک تیز، نوع دوم ۱ پیک، 3300-3500 cm⁻¹)");
        }
        if (peak >= 2500 && peak <= 3300) {
            matches.add("• کشش بسیار پهن O-H کربوکسیلیک اسید (2500-3300 cm⁻¹، همپوشانی با C-H)");
        }
        if (peak >= 3260 && peak <= 3330) {
            matches.add("• کشش تیز C-H آلکین انتهایی (sp، حدود 3300 cm⁻¹)");
        }
        if (peak >= 3000 && peak <= 3120) {
            matches.add("• کشش C-H آلکنی یا آروماتیک (sp²، بالای 3000 cm⁻¹)");
        }
        if (peak >= 2840 && peak <= 2980) {
            matches.add("• کشش C-H آلیفاتیک اشباع (sp³، زیر 3000 cm⁻¹)");
        }
        if (peak >= 2700 && peak <= 2850) {
            matches.add("• دوپیک فرمی C-H آلدهیدی (حدود 2720 و 2820 cm⁻¹)");
        }
        if (peak >= 2100 && peak <= 2270) {
            matches.add("• پیوند سه گانه C≡N نیتریل (قوی 2220-2260) یا C≡C آلکین (2100-2260 cm⁻¹)");
        }
        if (peak >= 1650 && peak <= 1820) {
            matches.add("• کشش قوی C=O کربونیل: اسیدکلرید/انیدرید (1780-1820)، استر (1735-1750)، آلدهید (1720-1740)، کتون/اسید (1700-1725)، آمید (1650-1690)؛ مزدوج شدن ~25 cm⁻¹ کاهش می دهد");
        }
        if (peak >= 1580 && peak <= 1680) {
            matches.add("• کشش C=C آلکن (1620-1680) یا حلقه آروماتیک (1600 و 1475 cm⁻¹)");
        }
        if (peak >= 1000 && peak <= 1320) {
            matches.add("• کشش قوی C-O (الکل، اتر، استر، اسید: 1050-1300 cm⁻¹) در ناحیه اثر انگشت");
        }
        // A peak such as 1450 cm⁻¹ lies outside every window and gets only this fallback line.
        if (matches.isEmpty()) {
            matches.add("• ناحیه اثر انگشت (زیر 1500 cm⁻¹) یا خارج از بازه میانه IR (400-4000 cm⁻¹)");
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < matches.size(); i++) {
            if (i > 0) text.append('\n');
            text.append(matches.get(i));
        }
        // %.0f rounds the wavenumber to a whole number, while the NMR headline keeps two decimals.
        return new CalcResult(true,
                String.format(Locale.US, "تحلیل پیک IR در ν = %.0f cm⁻¹", peak),
                text.toString(),
                "مرجع: طیف سنجی پاویا / اسکوگ");
    }
}
