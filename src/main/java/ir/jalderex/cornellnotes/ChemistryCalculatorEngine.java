/*
 * Holds the fixed reference data a chemistry calculator works from: physical constants, one
 * ElementInfo record per element for Z 1 to 118, and a table of charged polyatomic ions written
 * without a caret. Everything is static and is filled once during class initialization. Static
 * initializers run in textual order, so the element block runs before the ion block. Element
 * records have only final fields, so once built they never change.
 */
package ir.jalderex.cornellnotes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Collections;

/**
 * Package-private and final, so only code in this package reads these tables, and no subclass can
 * replace the data.
 */
final class ChemistryCalculatorEngine {

    /**
     * Exact value in particles per mole; multiplying it by E_CHARGE gives 6.02214076E23 ×
     * 1.602176634E-19 ≈ 96485.33212, which matches F_CONST.
     */
    static final double N_AVOGADRO = 6.02214076E23;
    /**
     * Gas constant in J/(mol·K); R_J / R_ATM = 8.314462618 / 0.082057366 ≈ 101.325, the joules in
     * one litre-atmosphere, so both fields are the same constant in different units.
     */
    static final double R_J = 8.314462618;
    /**
     * Gas constant in L·atm/(mol·K), so PV = nRT with litres and atmospheres needs no conversion:
     * 1 mol at 273.15 K in 22.414 L gives P ≈ 0.082057 × 273.15 / 22.414 ≈ 1.000 atm.
     */
    static final double R_ATM = 0.082057366;
    /**
     * Speed of light in m/s; with H_PLANCK a photon of wavelength λ has energy hc/λ, so 500 nm
     * gives 1.9864E-25 / 5E-7 ≈ 3.97E-19 J.
     */
    static final double C_LIGHT = 2.99792458E8;
    static final double H_PLANCK = 6.62607015E-34;
    /**
     * Elementary charge in coulombs; dividing an energy in joules by it gives electronvolts, so
     * 3.97E-19 J ≈ 2.48 eV.
     */
    static final double E_CHARGE = 1.602176634E-19;
    /**
     * Faraday constant in C/mol, the charge carried by one mole of electrons.
     */
    static final double F_CONST = 96485.33212;
    /**
     * Ion product of water valid only at 25 °C; −log10(1e-14) = 14 is the pH + pOH sum at that
     * temperature, and other temperatures need a different value.
     */
    static final double KW_25C = 1e-14;
    static final class ElementInfo {
        /**
         * Receives the first constructor argument; the table passes 1 to 118 in order.
         */
        final int z;
        final String symbol, en, fa;
        /**
         * mass is the standard atomic weight in g/mol; elements without a stable isotope get a
         * whole number such as 98.000 for Tc. eneg is on the Pauling scale, and 0.00 is stored
         * where no value is given (He, Ne, Ar and Z 104 to 118), so a zero is not a measured
         * value.
         */
        final double mass, eneg;
        /**
         * Free text rather than a parsed list: entries are either comma-separated signed values
         * like "+1, -1" or a range like "-4..+4", so code reading it must handle both forms.
         */
        final String oxStates;
        /**
         * Arguments are stored as given with no checks; a null symbol or a duplicate Z is accepted
         * here.
         */
        ElementInfo(int z, String sym, String en, String fa, double m, double x, String ox) {
            this.z = z; this.symbol = sym; this.en = en; this.fa = fa;
            this.mass = m; this.eneg = x; this.oxStates = ox;
        }
    }
    /**
     * LinkedHashMap iterates in insertion order rather than hash order. Keys are case-sensitive
     * strings, so "Co" and "CO" are different keys.
     */
    private static final Map<String, ElementInfo> BY_SYMBOL = new LinkedHashMap<>();
    /**
     * Index order follows insertion order, which is not the same as mass order.
     */
    private static final List<ElementInfo> ALL_ELEMENTS = new ArrayList<>();
    private static final Map<String, String[]> POLYATOMIC_NO_CARET = new LinkedHashMap<>();
    /**
     * Writes to both collections; a repeated symbol replaces the map entry but appends a second
     * list entry, so the two sizes can differ.
     */
    private static void addEl(int z, String sym, String en, String fa, double mass, double eneg, String ox) {
        ElementInfo e = new ElementInfo(z, sym, en, fa, mass, eneg, ox);
        BY_SYMBOL.put(sym, e);
        ALL_ELEMENTS.add(e);
    }
    /** نتیجه یک محاسبه: وضعیت، عنوان، جزئیات و مبنای نظری. */
    static final class CalcResult {
        final boolean ok;
        final String headline;      // خلاصه یک‌خطی، مثلاً «جرم مولی = ...»
        final String details;       // جزئیات چندخطی
        final String formulaNote;   // مبانی نظری/فرمول
        CalcResult(boolean ok, String headline, String details, String formulaNote) {
            this.ok = ok;
            this.headline = headline;
            this.details = details;
            this.formulaNote = formulaNote;
        }
        /**
         * The message goes into the headline, so callers show errors the same way as successes,
         * with empty details and note.
         */
        static CalcResult error(String msg) { return new CalcResult(false, msg, "", ""); }
        /**
         * Joins only the non-empty parts with newlines, so an error result copies as just its
         * message.
         */
        String fullCopyText() {
            StringBuilder sb = new StringBuilder(headline);
            if (!details.isEmpty()) sb.append("\n").append(details);
            if (!formulaNote.isEmpty()) sb.append("\n").append(formulaNote);
            return sb.toString();
        }
    }
    private ChemistryCalculatorEngine() { }
    /** ارقام فارسی/عربی را به ارقام انگلیسی و نمادهای منهای یونیکد را به خط تیره ساده تبدیل می‌کند. */
    static String normalizeDigits(String input) {
        // Null becomes an empty string, so callers can test isEmpty without a null check.
        if (input == null) return "";
        StringBuilder sb = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // Extended Arabic-Indic digits map by offset: '۷' minus '۰' is 7, giving '7'; the next
            // line does the same for Arabic-Indic digits.
            if (c >= '۰' && c <= '۹') { sb.append((char) ('0' + (c - '۰'))); continue; }
            if (c >= '٠' && c <= '٩') { sb.append((char) ('0' + (c - '٠'))); continue; }
            if (c == '٫') { sb.append('.'); continue; }
            // Minus and en dash become '-' so the charge, exponent and sign patterns downstream
            // can match them.
            if (c == '−' || c == '–') { sb.append('-'); continue; }
            sb.append(c);
        }
        return sb.toString().trim();
    }
    /** پارسر عدد انعطاف‌پذیر برای ورودی کاربر (با پشتیبانی از 6.02×10^23 یا 1.6e-19). */
    static Double parseNum(String raw) {
        // Spaces are removed so that "6.02 × 10^23" still fits the scientific-notation pattern.
        String s = normalizeDigits(raw).replace(" ", "");
        if (s.isEmpty()) return null;
        // ویرگول با یک یا دو رقم بعدش اعشار است؛ در غیر این صورت جداکننده هزارگان حذف می‌شود
        if (s.indexOf('.') < 0 && s.matches("^[+-]?[0-9]+[,،][0-9]{1,2}$")) {
            // A comma with one or two digits after it and no dot is a decimal mark: "3,5" becomes
            // "3.5", while "1,250" falls to the else branch and becomes "1250".
            s = s.replace('،', '.').replace(',', '.');
        } else {
            s = s.replace(",", "").replace("،", "");
        }
        // 6.02×10^23 ، 6.02*10^23 ، 6.02x10^23
        Matcher sci = Pattern.compile("^([+-]?[0-9]+(?:\\.[0-9]+)?)\\s*[*×xX]\\s*10\\^?\\(?([+-]?[0-9]{1,3})\\)?$").matcher(s);
        // "6.02×10^23" is rewritten to "6.02e23"; the exponent is limited to three digits by the
        // pattern.
        if (sci.matches()) s = sci.group(1) + "e" + sci.group(2);
        else {
            Matcher pow = Pattern.compile("^10\\^\\(?([+-]?[0-9]{1,3})\\)?$").matcher(s);
            // A bare power such as "10^-3" becomes "1e-3".
            if (pow.matches()) s = "1e" + pow.group(1);
        }
        try {
            double v = Double.parseDouble(s);
            // NaN and infinities are rejected: "1e999" parses to Infinity and yields null.
            return Double.isFinite(v) ? v : null;
        } catch (Exception ignored) { return null; }
    }
    /**
     * دروازه مرکزی: کاربر هر عبارتی بنویسد (فرمول، معادلهٔ واکنش، عدد طیفی،...) و
     * اولین نتیجه معتبر به ترتیب بررسی‌ها برگردانده می‌شود.
     */
    static CalcResult omniSolve(String input) {
        // Blank input returns a prompt listing the accepted kinds of input.
        if (input == null || input.trim().isEmpty()) {
            return CalcResult.error("هر واکنش، فرمول، عنصر، پیک IR/NMR، انرژی طیف سنجی یا آرایش d را وارد کنید.");
        }
        String s = normalizeDigits(input).trim();
        // Prefix tests use the lowercase copy, while s keeps its case because element symbols are
        // case-sensitive.
        String sl = s.toLowerCase(Locale.ROOT);

        // معادلهٔ واکنش: فلش یا «=» همراه با «+» یا فلش
        boolean looksReaction = (s.contains("->") || s.contains("→") || s.contains("⇌")
                || (s.contains("=") && !sl.startsWith("ph") && !sl.contains("c=")));
        // '=' alone is not enough; a '+' or an arrow is also needed. If balancing fails, control
        // falls through to the other detectors instead of returning the error.
        if (looksReaction && (s.contains("+") || s.contains("->") || s.contains("→") || s.contains("⇌"))) {
            CalcResult res = balanceEquation(s);
            if (res.ok) return res;
        }

        // عدد + یکای طیفی: مثلاً 500 nm ، 15800 cm-1 ، 3.2 eV ، 43 kJ/mol ، 20 THz
        Matcher spec = Pattern.compile("^([0-9.eE+-]+)\\s*(nm|cm-1|cm\\^-1|ev|kj/mol|kj|thz)$", Pattern.CASE_INSENSITIVE).matcher(s);
        // The number group accepts any run of digits, dots, e and signs and is passed on as raw
        // text.
        if (spec.matches()) return convertSpectroscopyEnergy(spec.group(1), spec.group(2));

        // جابه‌جایی شیمیایی NMR: 7.3 ppm ، nmr 3.5
        Matcher nmr = Pattern.compile("^(?:nmr\\s+)?([0-9.]+)\\s*(?:ppm)?$", Pattern.CASE_INSENSITIVE).matcher(s);
        // Requires "ppm" or an "nmr" prefix, so a bare "7.3" is never taken as a shift; a bare
        // "26" reaches the element lookup instead.
        if ((sl.contains("ppm") || sl.startsWith("nmr")) && nmr.matches()) return identifySpectralPeak("nmr", nmr.group(1));

        // IR: پیک با پیشوند ir
        if (sl.startsWith("ir ")) return identifySpectralPeak("ir", s.substring(3).trim());

        // میدان بلورین: d6 oh low ، d4 td ، d8 d4h
        Matcher cf = Pattern.compile("^d\\^?([0-9]{1,2})(?:\\s+(oh|td|d4h|octahedral|tetrahedral|square))?(?:\\s+(low|high|ls|hs))?$", Pattern.CASE_INSENSITIVE).matcher(s);
        if (cf.matches()) {
            // For "d6 oh low", d is 6, g is "oh" and low is true; without a geometry "octahedral"
            // is used, and without a spin word low is false.
            int d = Integer.parseInt(cf.group(1));
            String g = cf.group(2) == null ? "octahedral" : cf.group(2);
            boolean low = cf.group(3) != null && (cf.group(3).equalsIgnoreCase("low") || cf.group(3).equalsIgnoreCase("ls"));
            return solveCrystalField(g, d, low);
        }

        // pH: «ph فرمول pka=4.75»
        if (sl.startsWith("ph ")) {
            // For "ph CH3COOH pka=4.75", pka_s is "4.75" and formula is "CH3COOH"; an m or M at a
            // word boundary, as in "0.1M", is also stripped.
            String rest = s.substring(3).trim();
            Matcher pka = Pattern.compile("pka\\s*=?\\s*([0-9.+-]+)", Pattern.CASE_INSENSITIVE).matcher(rest);
            String pka_s = pka.find() ? pka.group(1) : "";
            String formula = rest.replaceAll("(?i)pka\\s*=?\\s*[0-9.+-]+", "").replaceAll("(?i)m\\b", "").trim();
            String conc_s = formula.replaceAll("(?<!\\S)(?:\\p{L}\\S+|[(\\[]\\S*)", "");
            return solveWeakAcidOrBase(true, conc_s, pka_s);
        }

        // عدد اکسایش با پیشوند ox
        if (sl.startsWith("ox ")) return solveOxidationState(s.substring(3).trim());

        // XRD با پیشوند xrd و طول موج پیش‌فرض 1.5406
        if (sl.startsWith("xrd ")) {
            // Text after "xrd " goes in as the first argument, with the wavelength passed as the
            // string "1.5406".
            return solveXrdBraggScherrer(s.substring(4).trim(), "", "1.5406");
        }

        // درصد تجربی بدون فرمول صریح: تشخیص خود به خود
        if (s.contains("=") && s.contains(",")) {
            // Input containing both '=' and ',' is tried as percent composition, and only an ok
            // result stops the search.
            CalcResult r = solveEmpiricalFromPercent(s, "");
            if (r.ok) return r;
        }

        // عدد اتمی، نماد یا نام فارسی عنصر
        if (BY_SYMBOL.containsKey(s) || s.matches("^[0-9]{1,3}$") || s.matches(".*[\\u0600-\\u06FF].*")) {
            // An exact symbol, a number of up to three digits or any Arabic-script character
            // triggers the lookup; a failed lookup falls through to formula analysis.
            CalcResult el = lookupElement(s);
            if (el.ok) return el;
        }

        // فرمول شیمیایی عمومی: Fe2(SO4)3 ، CuSO4·5H2O ، MnO4^-
        CalcResult f = analyzeFormula(s);
        if (f.ok) return f;

        // آخرین تلاش: جست‌وجوی عنصر
        CalcResult last = lookupElement(s);
        // Element lookup is tried once more, without the earlier conditions, after formula parsing
        // fails.
        if (last.ok) return last;

        return CalcResult.error("ورودی قابل تشخیص نبود. نمونه ها: Fe2(SO4)3 | "
                + "KMnO4+HCl->KCl+MnCl2+H2O+Cl2 | 500 nm | d6 oh low | 7.3 ppm | طلا");
    }
    /** گونه تجزیه‌شده: نمایش، شمار اتم‌ها، بار یونی و جرم مولی. */
    static final class ParsedSpecies {
        final String display;
        final Map<String, Integer> atoms; // به ترتیب ظهور در فرمول
        final int charge;
        final double molarMass;
        ParsedSpecies(String d, Map<String, Integer> a, int c, double mm) {
            display = d; atoms = a; charge = c; molarMass = mm;
        }
    }
    /**
     * تجزیه فرمول با پرانتز/براکت تودرتو، ضریب و بار یونی.
     * ورودی می‌تواند ضرب نقطه ای داشته باشد مانند CuSO4·5H2O یا CuSO4.5H2O
     */
    static ParsedSpecies parseFormula(String raw) {
        if (raw == null) return null;
        // Digits are normalized first; a trailing phase is then stripped before whitespace
        // removal, so "NaCl (aq)" becomes "NaCl".
        String f = normalizeDigits(raw.trim())
                .replaceAll("\\((?:s|l|g|aq)\\)$", "")
                .replaceAll("\\s+", "");
        if (f.isEmpty()) return null;
        int charge = 0;

        // ═════ نکته: پشتیبانی از پولیاتمی‌های یونی بدون ^ مثل MnO4- یا NH4+ ═════
        if (POLYATOMIC_NO_CARET.containsKey(f)) {
            // An exact table match wins over suffix parsing; element [1] of the entry is read as
            // the integer charge.
            String[] pm = POLYATOMIC_NO_CARET.get(f);
            f = pm[0];
            charge = Integer.parseInt(pm[1]);
        } else {
        // بار یونی با ^ مانند SO4^2-
        Matcher cm = Pattern.compile("\\^([0-9]*)([+-])$").matcher(f);
        // "SO4^2-" gives n=2, charge -2 and f "SO4"; "NH4^+" gives charge +1.
        if (cm.find()) {
            int n = cm.group(1).isEmpty() ? 1 : Integer.parseInt(cm.group(1));
            charge = "-".equals(cm.group(2)) ? -n : n;
            f = f.substring(0, cm.start());
        } else if (f.endsWith("+") || f.endsWith("-")) {
            char sign = f.charAt(f.length() - 1);
            String body = f.substring(0, f.length() - 1);
            // A bare monatomic ion such as "Fe3+" yields body "Fe3", symbol Fe and charge +3; only
            // one digit from 2 to 8 is read.
            Matcher cm2 = Pattern.compile("^([A-Z][a-z]?)([2-8]?)$").matcher(body);
            if (cm2.matches() && BY_SYMBOL.containsKey(cm2.group(1))) {
                f = cm2.group(1);
                int n = cm2.group(2).isEmpty() ? 1 : Integer.parseInt(cm2.group(2));
                charge = sign == '-' ? -n : n;
            } else {
                // فرض احتمالی پولیاتمی بدون ^ : مثلاً NH4+ به معنی NH4^+
                f = body;
                // Any other trailing sign counts as a single charge: "NO3-" leaves f "NO3" with
                // charge -1.
                charge = sign == '-' ? -1 : 1;
            }
        }
        }
        if (f.isEmpty()) return null;

        // فرمول ترکیبی با نقطه: CuSO4·5H2O
        String[] parts = f.split("[·•*\\.]");
        Map<String, Integer> atoms = new LinkedHashMap<>();
        for (String part : parts) {
            // An empty part from a leading, trailing or doubled separator rejects the whole
            // formula.
            if (part.isEmpty()) return null;
            int mul = 1;
            int i = 0;
            while (i < part.length() && Character.isDigit(part.charAt(i))) i++;
            // A leading multiplier must be 1 to 999; for "5H2O" mul is 5, contributing H10 and O5.
            if (i > 0) { try { mul = Integer.parseInt(part.substring(0, i)); } catch (NumberFormatException e) { return null; } if(mul<=0||mul>999) return null; part = part.substring(i); }
            if (part.isEmpty()) return null;
            int[] pos = {0};
            Map<String, Integer> g = parseGroup(part, pos, '\0');
            if (g == null || g.isEmpty()) return null;
            // Counts from each part are summed into one map that keeps first-appearance order.
            for (Map.Entry<String, Integer> e : g.entrySet()) atoms.put(e.getKey(), atoms.getOrDefault(e.getKey(), 0) + e.getValue() * mul);
        }
        double mass = 0;
        for (Map.Entry<String, Integer> e : atoms.entrySet()) {
            ElementInfo el = BY_SYMBOL.get(e.getKey());
            if (el == null) return null;
            mass += el.mass * e.getValue();
        }
        // f still holds the unsplit text, so a hydrate shows as typed; charge -2 displays as
        // "^2-", and charge +1 as "^+".
        String disp = charge == 0 ? f : (f + "^" + (Math.abs(charge) > 1 ? Integer.toString(Math.abs(charge)) : "") + (charge > 0 ? "+" : "-"));
        return new ParsedSpecies(disp, atoms, charge, mass);
    }
    /** تجزیه گروه‌های تودرتوی پرانتز/براکت تا رسیدن به پایان رشته یا نویسه بسته‌کننده. */
    private static Map<String, Integer> parseGroup(String s, int[] pos, char closeWant) {
        Map<String, Integer> out = new LinkedHashMap<>();
        // pos is a shared array, so nested calls advance the caller's cursor directly.
        while (pos[0] < s.length()) {
            char c = s.charAt(pos[0]);
            // At top level closeWant is '\0', so only a nested call returns here.
            if (c == closeWant) { pos[0]++; return out; }
            if (c == '(' || c == '[') {
                // The closer must match the opener: in "(SO4]", the ']' is neither ')' nor a
                // letter, so parsing returns null.
                char match = (c == '(') ? ')' : ']';
                pos[0]++;
                Map<String, Integer> inner = parseGroup(s, pos, match);
                if (inner == null) return null;
                // The count after a group multiplies everything inside it: "(SO4)3" adds S3 and
                // O12.
                int n = readCount(s, pos);
                if (n <= 0) return null;
                for (Map.Entry<String, Integer> e : inner.entrySet()) out.put(e.getKey(), out.getOrDefault(e.getKey(), 0) + e.getValue() * n);
            } else if (c >= 'A' && c <= 'Z') {
                int start = pos[0]++;
                // A symbol is one uppercase letter plus at most one lowercase letter, so "Co" and
                // "CO" parse differently.
                if (pos[0] < s.length() && s.charAt(pos[0]) >= 'a' && s.charAt(pos[0]) <= 'z') pos[0]++;
                String sym = s.substring(start, pos[0]);
                if (!BY_SYMBOL.containsKey(sym)) return null;
                int n = readCount(s, pos);
                if (n <= 0) return null;
                out.put(sym, out.getOrDefault(sym, 0) + n);
            } else return null; // نویسه خارج از الگو
        }
        // Reaching the end inside an open group, as in "Fe2(SO4", returns null.
        return closeWant == '\0' ? out : null; // اگر گروهی بسته نشد، null
    }
    /** خواندن ضریب عددی بعد از یک نماد یا گروه پرانتزی، در محدوده مجاز ۱ تا ۹۹۹۹. */
    private static int readCount(String s, int[] pos) {
        int j = pos[0];
        while (pos[0] < s.length() && Character.isDigit(s.charAt(pos[0]))) pos[0]++;
        // No digits means an implicit count of 1.
        if (pos[0] == j) return 1;
        // ضریب بیش از پنج رقم نامعتبر است
        if(pos[0]-j>5) return -1;
        // Only 1 to 9999 is accepted; "H0" yields -1, and every caller turns that into null.
        try { int n=Integer.parseInt(s.substring(j,pos[0])); return n>0&&n<=9999?n:-1; } catch(NumberFormatException ignore){return -1;}
    }
    static CalcResult analyzeFormula(String raw) {
        ParsedSpecies sp = parseFormula(raw);
        if (sp == null) return CalcResult.error("فرمول شیمیایی نامعتبر است. نمونه: Fe2(SO4)3 یا CuSO4·5H2O یا NO3-");
        StringBuilder lines = new StringBuilder();
        // Folds all counts through gcdInt, and each count is divided by the result to form the
        // empirical formula.
        int gcd = 0; for (int v : sp.atoms.values()) { gcd = gcd == 0 ? v : gcdInt(gcd, v); }
        StringBuilder empirical = new StringBuilder();
        for (Map.Entry<String, Integer> e : sp.atoms.entrySet()) {
            ElementInfo el = BY_SYMBOL.get(e.getKey());
            // Mass percent is element mass times count over molar mass, times 100.
            double pct = el.mass * e.getValue() / sp.molarMass * 100.0;
            lines.append(String.format(Locale.US, "• %s (%s · %d اتم): %.3f g/mol  (%.2f%%)\n",
                    el.fa, el.symbol, e.getValue(), el.mass * e.getValue(), pct));
            // Dividing by at least 1 avoids a zero divisor.
            int stoich = e.getValue() / Math.max(1, gcd);
            empirical.append(el.symbol);
            if (stoich > 1) empirical.append(stoich);
        }
        lines.append("• فرمول تجربی: ").append(ChemDiagramEngine.formatChemUnicode(empirical.toString()));
        if (sp.charge != 0) lines.append("\n• بار یونی: ").append(sp.charge > 0 ? "+" + sp.charge : Integer.toString(sp.charge));
        // درجه غیرسیرشدگی برای ترکیب خنثی کربن‌دار
        if (sp.atoms.containsKey("C") && sp.charge == 0) {
            int C = sp.atoms.getOrDefault("C", 0), H = sp.atoms.getOrDefault("H", 0),
                    N = sp.atoms.getOrDefault("N", 0), XU = sp.atoms.getOrDefault("F", 0) + sp.atoms.getOrDefault("Cl", 0)
                    + sp.atoms.getOrDefault("Br", 0) + sp.atoms.getOrDefault("I", 0);
            double ihd = (2.0 * C + 2.0 + N - H - XU) / 2.0;
            // Only non-negative whole values are shown; C2H5 gives (4+2−5)/2 = 0.5 and is omitted.
            if (ihd >= 0 && Math.abs(ihd - Math.rint(ihd)) < 1e-6)
                lines.append(String.format(Locale.US, "\n• درجه غیرسیرشدگی (IHD / DBE): %.0f (جمع حلقه ها + پیوندهای π)", ihd));
        }
        // Locale.US keeps a '.' decimal point whatever the device locale is.
        String head = String.format(Locale.US, "جرم مولی %s = %.3f g/mol",
                ChemDiagramEngine.formatChemUnicode(sp.display), sp.molarMass);
        return new CalcResult(true, head, lines.toString().trim(),
                "مبنا: اوزان اتمی استاندارد IUPAC (۱۱۸ عنصر)");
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
            double kw = KW_25C;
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
            oh = KW_25C / cmLocal;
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
    /**
     * Positive root x of x³ + K·x² - (K·C + Kw)·x - K·Kw = 0 (ion concentration of a weak
     * acid or base of constant K at concentration C), starting from the quadratic approximation.
     */
    private static double solveCubicAcidIon(double ka, double c0) {
        double kw = KW_25C;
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
        double kw = KW_25C;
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
            double kw = KW_25C;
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
            double kw = KW_25C;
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
        double ea = Math.log(k2 / k1) * -GAS_CONSTANT_J / ((1.0 / t2) - (1.0 / t1));
        // ln(A) = ln(k1) + Ea/(R*T1)
        double lnA = Math.log(k1) + ea / (GAS_CONSTANT_J * t1);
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
                energyJ = value * E_CHARGE;
                break;
            case "kj/mol":
            case "kj":
                energyJ = value * 1000.0 / N_AVOGADRO;
                break;
            case "thz":
                energyJ = value * 1.0e12 * H_PLANCK;
                break;
            default:
                return CalcResult.error("واحد نامعتبر است.");
        }
        // Continuing the 500 nm example gives 500 nm, 20000 cm⁻¹, ≈2.480 eV, ≈239.3 kJ/mol and
        // ≈599.6 THz.
        double lambdaNm = 1.9864458571489286e-25 / energyJ * 1.0e9;
        double cm1 = energyJ / 1.9864458571489286e-25 / 100.0;
        double eEv = energyJ / E_CHARGE;
        double eKjMol = N_AVOGADRO * energyJ / 1000.0;
        double nuThz = energyJ / H_PLANCK / 1.0e12;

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
     * Seventeen atomic numbers whose ground state breaks the filling order are hard-coded. Every other Z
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
            case 57: return "[Xe] 5d¹ 6s²";
            case 58: return "[Xe] 4f¹ 5d¹ 6s²";
            case 64: return "[Xe] 4f⁷ 5d¹ 6s²";
            case 78: return "[Xe] 4f¹⁴ 5d⁹ 6s¹";
            case 79: return "[Xe] 4f¹⁴ 5d¹⁰ 6s¹";
            case 89: return "[Rn] 6d¹ 7s²";
            case 90: return "[Rn] 6d² 7s²";
            case 92: return "[Rn] 5f³ 6d¹ 7s²";
            case 96: return "[Rn] 5f⁷ 6d¹ 7s²";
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
    static {
        // Calls run in increasing Z, so a collection that appends in call order ends up ordered by
        // atomic number.
        addEl(1,"H","Hydrogen","هیدروژن",1.008,2.20,"+1, -1");
        addEl(2,"He","Helium","هلیم",4.0026,0.00,"0");
        addEl(3,"Li","Lithium","لیتیوم",6.94,0.98,"+1");
        addEl(4,"Be","Beryllium","بریلیم",9.0122,1.57,"+2");
        addEl(5,"B","Boron","بور",10.81,2.04,"+3");
        addEl(6,"C","Carbon","کربن",12.011,2.55,"-4..+4");
        addEl(7,"N","Nitrogen","نیتروژن",14.007,3.04,"-3..+5");
        addEl(8,"O","Oxygen","اکسیژن",15.999,3.44,"-2, -1");
        addEl(9,"F","Fluorine","فلوئور",18.998,3.98,"-1");
        addEl(10,"Ne","Neon","نئون",20.18,0.00,"0");
        addEl(11,"Na","Sodium","سدیم",22.99,0.93,"+1");
        addEl(12,"Mg","Magnesium","منیزیم",24.305,1.31,"+2");
        addEl(13,"Al","Aluminum","آلومینیوم",26.982,1.61,"+3");
        addEl(14,"Si","Silicon","سیلیسیم",28.085,1.90,"+4, -4");
        addEl(15,"P","Phosphorus","فسفر",30.974,2.19,"-3, +3, +5");
        addEl(16,"S","Sulfur","گوگرد",32.06,2.58,"-2, +4, +6");
        addEl(17,"Cl","Chlorine","کلر",35.45,3.16,"-1, +1, +3, +5, +7");
        addEl(18,"Ar","Argon","آرگون",39.948,0.00,"0");
        addEl(19,"K","Potassium","پتاسیم",39.098,0.82,"+1");
        addEl(20,"Ca","Calcium","کلسیم",40.078,1.00,"+2");
        addEl(21,"Sc","Scandium","اسکاندیم",44.956,1.36,"+3");
        addEl(22,"Ti","Titanium","تیتانیوم",47.867,1.54,"+2, +3, +4");
        addEl(23,"V","Vanadium","وانادیم",50.942,1.63,"+2, +3, +4, +5");
        addEl(24,"Cr","Chromium","کروم",51.996,1.66,"+2, +3, +6");
        addEl(25,"Mn","Manganese","منگنز",54.938,1.55,"+2, +4, +7");
        addEl(26,"Fe","Iron","آهن",55.845,1.83,"+2, +3");
        addEl(27,"Co","Cobalt","کبالت",58.933,1.88,"+2, +3");
        addEl(28,"Ni","Nickel","نیکل",58.693,1.91,"+2, +3");
        addEl(29,"Cu","Copper","مس",63.546,1.90,"+1, +2");
        addEl(30,"Zn","Zinc","روی",65.38,1.65,"+2");
        addEl(31,"Ga","Gallium","گالیم",69.723,1.81,"+3");
        addEl(32,"Ge","Germanium","ژرمانیم",72.630,2.01,"+2, +4");
        addEl(33,"As","Arsenic","آرسنیک",74.922,2.18,"-3, +3, +5");
        addEl(34,"Se","Selenium","سلنیم",78.971,2.55,"-2, +4, +6");
        addEl(35,"Br","Bromine","برم",79.904,2.96,"-1, +1, +5");
        addEl(36,"Kr","Krypton","کریپتون",83.798,3.00,"0, +2");
        addEl(37,"Rb","Rubidium","روبیدیم",85.468,0.82,"+1");
        addEl(38,"Sr","Strontium","استرانسیم",87.620,0.95,"+2");
        addEl(39,"Y","Yttrium","ایتریم",88.906,1.22,"+3");
        addEl(40,"Zr","Zirconium","زیرکونیوم",91.224,1.33,"+4");
        addEl(41,"Nb","Niobium","نیوبیم",92.906,1.60,"+5");
        addEl(42,"Mo","Molybdenum","مولیبدن",95.950,2.16,"+4, +6");
        addEl(43,"Tc","Technetium","تکنسیم",98.000,1.90,"+4, +7");
        addEl(44,"Ru","Ruthenium","روتنیم",101.070,2.20,"+3, +4, +8");
        addEl(45,"Rh","Rhodium","رودیم",102.910,2.28,"+1, +3");
        addEl(46,"Pd","Palladium","پالادیم",106.420,2.20,"0, +2, +4");
        addEl(47,"Ag","Silver","نقره",107.87,1.93,"+1");
        addEl(48,"Cd","Cadmium","کادمیم",112.410,1.69,"+2");
        addEl(49,"In","Indium","ایندیم",114.82,1.78,"+3");
        addEl(50,"Sn","Tin","قلع",118.710,1.96,"+2, +4");
        addEl(51,"Sb","Antimony","آنتیموان",121.760,2.05,"-3, +3, +5");
        addEl(52,"Te","Tellurium","تلوریم",127.600,2.10,"-2, +4, +6");
        // Iodine (Z 53) is lighter than tellurium (Z 52), 126.9 against 127.6, so sorting by mass
        // would not reproduce Z order; the same happens for Th/Pa and U/Np.
        addEl(53,"I","Iodine","ید",126.9,2.66,"-1, +1, +5, +7");
        addEl(54,"Xe","Xenon","زنون",131.29,2.60,"0, +2, +4, +6");
        addEl(55,"Cs","Cesium","سزیم",132.91,0.79,"+1");
        addEl(56,"Ba","Barium","باریم",137.33,0.89,"+2");
        addEl(57,"La","Lanthanum","لانتان",138.91,1.10,"+3");
        addEl(58,"Ce","Cerium","سریم",140.12,1.12,"+3, +4");
        addEl(59,"Pr","Praseodymium","پرازئودیمیم",140.91,1.13,"+3");
        addEl(60,"Nd","Neodymium","نئودیمیم",144.24,1.14,"+3");
        addEl(61,"Pm","Promethium","پرومتیم",145.000,1.13,"+3");
        addEl(62,"Sm","Samarium","ساماریم",150.360,1.17,"+2, +3");
        addEl(63,"Eu","Europium","یوروپیم",151.96,1.20,"+2, +3");
        addEl(64,"Gd","Gadolinium","گادولینیم",157.250,1.20,"+3");
        addEl(65,"Tb","Terbium","تربیم",158.93,1.20,"+3");
        addEl(66,"Dy","Dysprosium","دیسپروزیم",162.500,1.22,"+3");
        addEl(67,"Ho","Holmium","هولمیم",164.930,1.23,"+3");
        addEl(68,"Er","Erbium","اربیم",167.26,1.24,"+3");
        addEl(69,"Tm","Thulium","تولیم",168.93,1.25,"+3");
        addEl(70,"Yb","Ytterbium","ایتربیم",173.05,1.10,"+2, +3");
        addEl(71,"Lu","Lutetium","لوتسیم",174.97,1.27,"+3");
        addEl(72,"Hf","Hafnium","هافنیم",178.490,1.30,"+4");
        addEl(73,"Ta","Tantalum","تانتال",180.95,1.50,"+5");
        addEl(74,"W","Tungsten","تنگستن",183.840,2.36,"+4, +6");
        addEl(75,"Re","Rhenium","رنیم",186.210,1.90,"+4, +7");
        addEl(76,"Os","Osmium","اسمیم",190.230,2.20,"+4, +8");
        addEl(77,"Ir","Iridium","ایریدیم",192.22,2.20,"+3, +4");
        addEl(78,"Pt","Platinum","پلاتین",195.08,2.28,"+2, +4");
        addEl(79,"Au","Gold","طلا",196.97,2.54,"+1, +3");
        addEl(80,"Hg","Mercury","جیوه",200.59,2.00,"+1, +2");
        addEl(81,"Tl","Thallium","تالیم",204.38,1.62,"+1, +3");
        addEl(82,"Pb","Lead","سرب",207.200,2.33,"+2, +4");
        addEl(83,"Bi","Bismuth","بیسموت",208.980,2.02,"+3, +5");
        addEl(84,"Po","Polonium","پولونیم",209.000,2.00,"+2, +4");
        addEl(85,"At","Astatine","استاتین",210.000,2.20,"-1, +1");
        addEl(86,"Rn","Radon","رادون",222.000,2.20,"0");
        addEl(87,"Fr","Francium","فرانسیم",223.000,0.70,"+1");
        addEl(88,"Ra","Radium","رادیم",226.000,0.90,"+2");
        addEl(89,"Ac","Actinium","اکتینیم",227.000,1.10,"+3");
        addEl(90,"Th","Thorium","توریم",232.04,1.30,"+4");
        addEl(91,"Pa","Protactinium","پروتاکتینیم",231.040,1.50,"+5");
        addEl(92,"U","Uranium","اورانیوم",238.03,1.38,"+4, +6");
        addEl(93,"Np","Neptunium","نپتونیوم",237.000,1.36,"+3..+7");
        addEl(94,"Pu","Plutonium","پلوتونیوم",244.000,1.28,"+3..+6");
        addEl(95,"Am","Americium","امریسیم",243.000,1.30,"+3");
        addEl(96,"Cm","Curium","کوریم",247.000,1.30,"+3");
        addEl(97,"Bk","Berkelium","برکلیم",247.000,1.30,"+3, +4");
        addEl(98,"Cf","Californium","کالیفرنیم",251.000,1.30,"+3");
        addEl(99,"Es","Einsteinium","اینشتینیم",252.000,1.30,"+3");
        addEl(100,"Fm","Fermium","فرمیم",257.000,1.30,"+3");
        addEl(101,"Md","Mendelevium","مندلویم",258.000,1.30,"+2, +3");
        addEl(102,"No","Nobelium","نوبلیم",259.000,1.30,"+2, +3");
        addEl(103,"Lr","Lawrencium","لارنسیم",266.000,1.30,"+3");
        addEl(104,"Rf","Rutherfordium","رادرفوردیم",267.000,0.00,"+4");
        addEl(105,"Db","Dubnium","دوبنیم",268.000,0.00,"+5");
        addEl(106,"Sg","Seaborgium","سیبورگیم",269.000,0.00,"+6");
        addEl(107,"Bh","Bohrium","بوریم",270.000,0.00,"+7");
        addEl(108,"Hs","Hassium","هاسیم",277.000,0.00,"+8");
        addEl(109,"Mt","Meitnerium","مایتنریم",278.000,0.00,"+3");
        addEl(110,"Ds","Darmstadtium","دارمشتاتیم",281.000,0.00,"+2");
        addEl(111,"Rg","Roentgenium","رونتگنیم",282.000,0.00,"+3");
        addEl(112,"Cn","Copernicium","کوپرنیسیم",285.000,0.00,"+2");
        addEl(113,"Nh","Nihonium","نیهونیم",286.000,0.00,"+1");
        addEl(114,"Fl","Flerovium","فلروویم",289.000,0.00,"+2");
        addEl(115,"Mc","Moscovium","مسکوویم",290.000,0.00,"+1");
        addEl(116,"Lv","Livermorium","لیورموریم",293.000,0.00,"+2");
        addEl(117,"Ts","Tennessine","تنسین",294.000,0.00,"-1");
        addEl(118,"Og","Oganesson","اوگانسون",294.000,0.00,"0");
    }
    static {
        // Each key is the formula followed directly by the charge magnitude and sign. Such a
        // string is ambiguous to parse because a trailing digit could be a subscript, so each ion
        // is listed outright: "SO42-" maps to formula "SO4" with charge "-2". The value puts the
        // sign first, unlike the key.
        POLYATOMIC_NO_CARET.put("SO42-", new String[]{"SO4","-2"});
        POLYATOMIC_NO_CARET.put("SO32-", new String[]{"SO3","-2"});
        POLYATOMIC_NO_CARET.put("S2O32-", new String[]{"S2O3","-2"});
        POLYATOMIC_NO_CARET.put("S4O62-", new String[]{"S4O6","-2"});
        POLYATOMIC_NO_CARET.put("CO32-", new String[]{"CO3","-2"});
        POLYATOMIC_NO_CARET.put("C2O42-", new String[]{"C2O4","-2"});
        POLYATOMIC_NO_CARET.put("CrO42-", new String[]{"CrO4","-2"});
        POLYATOMIC_NO_CARET.put("Cr2O72-", new String[]{"Cr2O7","-2"});
        POLYATOMIC_NO_CARET.put("PO43-", new String[]{"PO4","-3"});
        POLYATOMIC_NO_CARET.put("HPO42-", new String[]{"HPO4","-2"});
        POLYATOMIC_NO_CARET.put("SiO32-", new String[]{"SiO3","-2"});
        // Everything after the formula is the charge, so "O22-" means O2 with charge −2, not O
        // with subscript 22.
        POLYATOMIC_NO_CARET.put("O22-", new String[]{"O2","-2"});
        // The only cation in the table, and the only entry whose stored charge is positive.
        POLYATOMIC_NO_CARET.put("Hg22+", new String[]{"Hg2","+2"});
        POLYATOMIC_NO_CARET.put("BO33-", new String[]{"BO3","-3"});
        // An ion written without a caret that is not listed here has no entry in this map.
        POLYATOMIC_NO_CARET.put("AsO43-", new String[]{"AsO4","-3"});
    }
}
