/*
 * Takes free-form chemistry text and turns it into a CalcResult holding a one-line headline,
 * multi-line details and a theory note. Input first passes through normalizeDigits. omniSolve then
 * tries a fixed sequence of detectors and returns the first result that is ok. Formulas go through
 * parseFormula, which strips a phase suffix and an ionic charge and splits hydrate parts on dots.
 * It hands each part to the recursive parseGroup/readCount pair, which share a one-element
 * position array as their cursor. Element data lives in the static BY_SYMBOL and ALL_ELEMENTS,
 * filled through addEl, and any symbol missing from BY_SYMBOL makes a formula fail.
 */
package ir.jalderex.cornellnotes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * موتور محاسبات شیمی: تشخیص نوع ورودی کاربر و ارجاع آن به ماشین‌حساب مناسب.
 */
final class ChemistryCalculatorEngine {

    // ═════════════════ جدول تناوبی ═════════════════

    static final class ElementInfo {
        final int z;          // عدد اتمی
        final String symbol;  // نماد لاتین
        final String en;       // انگلیسی
        final String fa;       // فارسی
        final double mass;     // جرم اتمی استاندارد
        final double eneg;     // الکترونگاتیوی پاولینگ
        final String oxStates; // عددهای اکسایش رایج

        ElementInfo(int z, String sym, String en, String fa, double mass, double eneg, String ox) {
            this.z = z; this.symbol = sym; this.en = en; this.fa = fa; this.mass = mass; this.eneg = eneg; this.oxStates = ox;
        }
    }

    /**
     * Keys are case-sensitive symbols kept in insertion order; parseGroup and parseFormula accept
     * a symbol only if it is a key here.
     */
    private static final Map<String, ElementInfo> BY_SYMBOL = new LinkedHashMap<>();
    /**
     * Holds the same ElementInfo objects as BY_SYMBOL, in registration order.
     */
    private static final List<ElementInfo> ALL_ELEMENTS = new ArrayList<>();

    /** یون‌های چنداتمی نوشته‌شده بدون ^ : [0] فرمول، [1] بار. */
    private static final Map<String,String[]> POLYATOMIC_NO_CARET = new LinkedHashMap<>();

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

    // ═════════════════ ۱) دروازهٔ اصلی: حل همه‌کاره‌ی یک ورودی ═════════════════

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
            return solveWeakAcidOrBase(true, formula, pka_s);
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

    // ═════════════════ ۲) پارسر فرمول شیمیایی (پرانتز/براکت/تودرتو/ضریب) ═════════════════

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

        // ═════════════════ ۳) شرح فرمول (جرم مولی و درصد جرمی) ═════════════════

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

}
