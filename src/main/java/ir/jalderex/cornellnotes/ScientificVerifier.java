/*
 * Repairs LaTeX and mhchem markup in a notes JSON tree, audits its chemistry, code and numeric
 * tables, changes the tree in place and counts what it did. verifyAndHealNotes is the entry point.
 * It walks sessionHook, each section's summary, review, notes and tables, then the root overview
 * and summary tables and the self-quiz. Formula items go through healFormula, prose through
 * healInlineMath, and code only through auditCodeBlock. Chemical-looking formulas are checked by
 * auditChemicalEquation and, when imbalanced, rebuilt by tryAutoBalanceReaction. Slash fractions
 * are rewritten by upgradeSlashedFractionsToFrac, which finds a slash, scans its operands left and
 * right, and either wraps them in a frac or masks the slash until the end.
 */
package ir.jalderex.cornellnotes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Heals model-produced note JSON in place (inline math, formulas,
 * mhchem spans) and audits chemical equations, code blocks and
 * accounting / probability tables.</p>
 *
 * <p>Every {@link JSONObject} and {@link JSONArray} passed in is
 * mutated in place; {@link VerificationStats} is a plain mutable
 * counter aggregate with no synchronisation.</p>
 */
final class ScientificVerifier {

    /**
     * <p>Bare Greek and mathematical identifiers that get a leading
     * backslash. The lookbehind {@code (?<![\\A-Za-z])} skips names
     * that are already escaped or part of a longer word.</p>
     */
    private static final Pattern GREEK_ASCII = Pattern.compile(
            "(?<![\\\\A-Za-z])(hbar|nabla|"
                    + "partial|alpha|beta|gamma|delta|epsilon|varepsilon|"
                    + "zeta|eta|theta|kappa|lambda|"
                    + "mu|nu|pi|rho|sigma|tau|"
                    + "phi|varphi|chi|psi|omega|"
                    + "Gamma|Delta|Theta|Lambda|Pi|"
                    + "Sigma|Phi|Psi|Omega|infty)(?![A-Za-z])");


    /**
     * <p>Bare {@code sqrt(x)} with non-parenthesis inner content
     * ({@code [^()]{1,64}}), rewritten to {@code \sqrt{x}}.</p>
     */
    private static final Pattern SQRT_PAREN = Pattern.compile(
            "(?<![\\\\A-Za-z])sqrt\\(([^()]{1,64})\\)");


    /**
     * <p>Unescaped inline {@code $...$} span with 2 to 220
     * characters of content.</p>
     */
    private static final Pattern INLINE_MATH_SPAN_P = Pattern.compile(
            "(?<!\\\\)\\$([^$\\n]{2,220})(?<!\\\\)\\$");


    /**
     * <p>Lowercase {@code /}-separated unit and ratio tokens that
     * must never be rewritten into a frac. Compared as
     * {@code num/den} pairs after removing whitespace, digits,
     * braces, carets and minus signs.</p>
     */
    private static final Set<String> UNIT_SLASH_PAIRS = new HashSet<>(Arrays.asList(
            "m/s","km/h","cm/s","nm/s","mm/s","rad/s","deg/s",
            "bit/s","kb/s","mb/s","gb/s","g/l","mg/l","ug/l",
            "mg/ml","ug/ml","mol/l","mmol/l","umol/l","eq/l",
            "meq/l","g/mol","kg/mol","kj/mol","j/mol","kcal/mol",
            "cal/mol","ev/nm","ev/a","j/k","j/g","j/kg",
            "w/m","n/m","n/mm","pa/s","v/m","a/m","c/m",
            "l/min","ml/min","l/h","mg/kg","ug/kg","mg/dl",
            "g/dl","g/cm","kg/m","mg/day","u/l","iu/l","hz/s",
            "o/w","w/o","g/o","si/ge","cu/ni","zn/cu","sn/ni",
            "au/ag","pla/pcl","fe/ni","c/n","n/p","s/n","i/o",
            "ac/dc","tcp/ip","dna/rna","atp/adp","nad/nadh","a/b"));


    /**
     * <p>Arabic / Persian block detector.</p>
     */
    private static final Pattern PERSIAN_CHAR = Pattern.compile("[\\u0600-\\u06FF]");


    /**
     * <p>Mixed prose + formula: {@code prefix} up to a colon
     * (4 to 110 characters, no {@code $}, backslash or {@code =})
     * followed by the rest of the text.</p>
     */
    private static final Pattern MIXED_PREFIX = Pattern.compile(
            "^([^$\\\\=]{4,110}?[:\uFF1A])\\s*(.+)$");


    /**
     * <p>Display-math {@code $$...$$} span with 1 to 180
     * characters of body.</p>
     */
    private static final Pattern INLINE_DOUBLE_DOLLAR = Pattern.compile(
            "\\$\\$([^$\\n]{1,180})\\$\\$");


    /**
     * <p>Leading numeric coefficient of a reaction term: an
     * integer, an integer fraction or a decimal. The second
     * capture group is the remainder of the term.</p>
     */
    private static final Pattern LEADING_COEFF = Pattern.compile(
            "^([0-9]+(?:/[0-9]+|\\.[0-9]+)?)\\s*(.+)$");


    /**
     * Reaction arrow in LaTeX, ASCII or Unicode form, or a bare equals sign, together with the
     * whitespace around it, so split yields trimmed sides: "2H2 + O2 -> 2H2O" splits into "2H2 +
     * O2" and "2H2O". Because a bare = matches, any equation-like text also counts as having an
     * arrow.
     */
    private static final Pattern CHEM_ARROW = Pattern.compile(
            "\\s*(?:\\\\rightleftharpoons|\\\\leftrightarrow|\\\\rightarrow|"
                    + "\\\\longrightarrow|\\\\to|<=>|<->|->|\u21CC|\u2192|\u27F6|=)\\s*");


    /**
     * <p>Signed number followed by a percent sign.</p>
     */
    private static final Pattern PCT_NUM = Pattern.compile(
            "([-+]?[0-9]+(?:\\.[0-9]+)?)\\s*%");


    /**
     * <p>Probability-style assignment: catches {@code P(A) = value},
     * {@code R² = value}, {@code cos(angle) = value} shapes.
     * The optional parentheses in the
     * {@code cos\s*\(?[^)=]{0,8}\)?} branch make both
     * parenthesised and bare forms fire.</p>
     */
    private static final Pattern PROB_ASSIGN = Pattern.compile(
            "(?i)\\b(?:P\\s*\\([^)]{1,14}\\)|(?-i:R)\\^2|(?-i:R)\u00B2|cos(?:ine)?(?![A-Za-z])\\s*\\(?[^)=]{0,8}\\)?)\\s*"
                    + "[=\u2248:]\\s*([-+]?[0-9]+(?:\\.[0-9]+)?)");


    /**
     * <p>Static utility class; not instantiable.</p>
     */
    private ScientificVerifier() {}


    /**
     * <p>Walk every scientifically relevant string field in
     * {@code notes} and repair it in place. Returns aggregated
     * {@link VerificationStats} counts.</p>
     *
     * <p>A {@code null} {@code notes} input returns an empty stats
     * aggregate. Notes marked {@code userEdited} are kept untouched.
     * {@link JSONException}s are not swallowed.</p>
     */
    static VerificationStats verifyAndHealNotes(JSONObject notes) throws JSONException {
        // The counters are created before the null check, so a null tree still gets an all-zero
        // aggregate back.
        VerificationStats stats = new VerificationStats();
        if (notes == null) {
            return stats;
        }
        // The root hook line is treated as prose and gets only inline-math healing.
        healField(notes, "sessionHook", stats);
        JSONArray sections = notes.optJSONArray("sections");
        // The sections != null test sits in the loop condition, so a missing or non-array sections
        // value simply skips the loop.
        for (int i = 0; sections != null && i < sections.length(); i++) {
            JSONObject section = sections.optJSONObject(i);
            if (section == null) continue;
            healField(section, "summary", stats);
            JSONObject review = section.optJSONObject("review");
            if (review != null) {
                healField(review, "q", stats);
                healField(review, "a", stats);
            }
            JSONArray noteItems = section.optJSONArray("notes");
            if (noteItems != null) {
                // The notes array is rebuilt rather than edited so that a split formula can insert
                // its prose item in front of it; entries that are not JSON objects are not copied
                // and so vanish when notes is replaced below.
                JSONArray healed = new JSONArray();
                for (int j = 0; j < noteItems.length(); j++) {
                    JSONObject item = noteItems.optJSONObject(j);
                    if (item == null) continue;
                    // Items the user has edited are copied through as they are, with no healing,
                    // audit or counting.
                    if (item.optBoolean("userEdited")) {
                        healed.put(item);
                        continue;
                    }
                    // A missing kind is treated as normal, which sends the item down the prose
                    // branch.
                    String kind = item.optString("kind", "normal");
                    String text = item.optString("text", "");
                    if ("formula".equals(kind)) {
                        // Mixed prose and formula text is split here, before healFormula, so that
                        // Persian prose never reaches the formula rewrites.
                        String[] split = splitPersianFromFormula(text);
                        if (split != null) {
                            // The prose part becomes its own normal item placed ahead of the
                            // formula, and it carries over sources and origin when the original
                            // item has them.
                            JSONObject prose = new JSONObject()
                                    .put("kind", "normal")
                                    .put("text", healInlineMath(split[0]));
                            if (item.has("sources")) prose.put("sources", item.optJSONArray("sources"));
                            if (item.has("origin")) prose.put("origin", item.optString("origin"));
                            healed.put(prose);
                            // From here on text holds only the math part, so healFormula and the
                            // chemistry checks see only the formula.
                            text = split[1];
                            item.put("text", text);
                            stats.splitMixedFormulas++;
                        }
                        String normalized = healFormula(text);
                        // The item is written and counted only when healing changed the text
                        // compared with what was passed in.
                        if (!normalized.equals(text)) {
                            item.put("text", normalized);
                            stats.healedFormulas++;
                        }
                        // A \ce group or any arrow, even a bare =, triggers the audit; for "E =
                        // mc^2" the right side does not start with a capital letter, so the report
                        // is unparseable and nothing is counted.
                        if (normalized.contains("\\ce{")
                                || CHEM_ARROW.matcher(normalized).find()) {
                            BalanceReport report = auditChemicalEquation(normalized);
                            // Only equations that parse are counted; unparseable ones leave every
                            // chemistry counter untouched.
                            if (report.parseable) {
                                stats.chemEquationsChecked++;
                                if (report.balanced) {
                                    stats.chemEquationsBalanced++;
                                } else {
                                    // The balancer receives the healed text. On success the item
                                    // is overwritten, and the event counts as balanced,
                                    // auto-balanced and healed all at once.
                                    String balanced = tryAutoBalanceReaction(normalized);
                                    if (balanced != null) {
                                        item.put("text", balanced);
                                        stats.chemEquationsBalanced++;
                                        stats.chemEquationsAutoBalanced++;
                                        stats.healedFormulas++;
                                    } else {
                                        stats.chemEquationsImbalanced++;
                                    }
                                }
                            }
                        }
                        // The formula item is appended after any prose item split off above, which
                        // keeps prose then formula order.
                        healed.put(item);
                    } else if (!"code".equals(kind)) {
                        // Every kind except formula and code, including unknown kinds, is healed
                        // as prose.
                        String normalized = healInlineMath(text);
                        if (!normalized.equals(text)) {
                            item.put("text", normalized); stats.healedInlineStrings++;
                        }
                        healed.put(item);
                    } else {
                        // Code items are only audited and are never rewritten.
                        stats.codeBlocksChecked++;
                        if (auditCodeBlock(text)) stats.codeBlocksBalanced++;
                        healed.put(item);
                    }
                }
                // The rebuilt array replaces the original, so split prose items and dropped
                // non-object entries take effect here.
                section.put("notes", healed);
            }
            // Section tables are healed cell by cell and then audited as accounting and
            // probability tables.
            healTables(section.optJSONArray("tables"), stats);
        }
        // The root-level overview and summary tables go through the same single-table path as
        // section tables.
        healSingleTable(notes.optJSONObject("overviewTable"), stats);
        healSingleTable(notes.optJSONObject("summaryTable"), stats);
        JSONArray quiz = notes.optJSONArray("selfQuiz");
        // Self-quiz entries that are not objects are skipped; only their q and a fields are
        // healed.
        for (int i = 0; quiz != null && i < quiz.length(); i++) {
            JSONObject q = quiz.optJSONObject(i);
            if (q == null) continue;
            healField(q, "q", stats);
            healField(q, "a", stats);
        }
        return stats;
    }


    /**
     * <p>Normalise a single model-emitted formula into a
     * KaTeX-clean equivalent:</p>
     *
     * <ol>
     * <li>Outer delimiter stripping: drop a single surrounding
     *     {@code $$ ... $$} or {@code \[...\]}; if the whole
     *     string is one {@code $...$} span, strip that too.</li>
     * <li>Bare {@code vdash}: becomes {@code ->} inside a
     *     {@code \ce{...}} formula, {@code \vdash} otherwise.</li>
     * <li>Outside mhchem: Persian division words, ASCII arrows and
     *     operators, {@code sqrt(...)}, Greek names (skipped when
     *     the string contains {@code \text{} or {@code \mathrm{})
     *     and slash fractions are rewritten.</li>
     * <li>Brace balance: drop orphan close braces and append a
     *     trailing close for any unclosed open.</li>
     * <li>Fixed forms: {@code mhbar}, {@code L_z = -i\hbar \partial},
     *     the moment-of-inertia ordering, and missing
     *     {@code \right.} for unmatched {@code \left}.</li>
     * </ol>
     *
     * @param formula raw formula text (may be {@code null})
     * @return normalised formula, never {@code null}; the empty
     *         string is returned for input {@code null}
     */
    static String healFormula(String formula) {
        // A null input is mapped to the empty string so callers can always compare the result with
        // equals.
        if (formula == null) return "";
        String f = formula.trim();
        if (f.isEmpty()) return "";
        // The length check needs at least one body character, so a bare "$$" or "$$$$" is left
        // alone.
        if (f.startsWith("$$") && f.endsWith("$$") && f.length() > 4) {
            f = f.substring(2, f.length() - 2).trim();
        } else if (f.startsWith("\\[") && f.endsWith("\\]") && f.length() > 4) {
            f = f.substring(2, f.length() - 2).trim();
        } else if (f.startsWith("$") && f.endsWith("$") && f.indexOf('$', 1) == f.length() - 1 && f.length() > 2) {
            f = f.substring(1, f.length() - 1).trim();
        }
        // Inside \ce groups, arrows and operators are mhchem syntax, so this flag turns off every
        // rewrite in the next block.
        boolean mhchem = f.contains("\\ce{");
        // In mhchem a bare vdash becomes an ASCII arrow, while outside it becomes the \vdash
        // command; the lookbehind leaves \vdash and words that end in vdash alone.
        if (mhchem) f = f.replaceAll("(?<![\\\\A-Za-z])vdash(?![A-Za-z])", "->");
        else f = f.replaceAll("(?<![\\\\A-Za-z])vdash(?![A-Za-z])", "\\\\vdash");
        if (!mhchem) {
            // Three Persian division phrases surrounded by whitespace become " / " so the fraction
            // pass below can pick them up. The arrows are replaced longest first, <=> before <->
            // before ->, so the longer forms are not broken into < plus \rightarrow.
            f = f
                    .replaceAll("\\s+(?:\u0628\u0647\\s+\u0631\u0648\u06cc|\u0628\u0631\\s+\u0631\u0648\u06cc|\u062a\u0642\u0633\u06cc\u0645\\s+\u0628\u0631)\\s+", " / ")
                    .replaceAll("(?<![\\\\A-Za-z])integral(?![A-Za-z])", "\\\\int ")
                    .replaceAll("(?<![\\\\A-Za-z])infinity(?![A-Za-z])", "\\\\infty ")
                    .replaceAll("(?<![\\\\A-Za-z])(hat|vec|bar|tilde)\\{([A-Za-z0-9\\\\]+)\\}", "\\\\$1{$2}")
                    .replace("<=>", " \\rightleftharpoons ")
                    .replace("<->", " \\leftrightarrow ")
                    .replace("->", " \\rightarrow ")
                    .replace(">=", " \\ge ")
                    .replace("<=", " \\le ")
                    .replace("!=", " \\neq ")
                    .replace("+-", " \\pm ")
                    .replace("\u00F7", " / ");
            // Only parenthesis-free bodies up to 64 characters match, so sqrt(x+1) becomes
            // \sqrt{x+1} while sqrt((a)) stays as written.
            f = SQRT_PAREN.matcher(f).replaceAll("\\\\sqrt{$1}");
            // A single \text{ or \mathrm{ anywhere in the string turns off the Greek pass for the
            // whole formula, so words inside those groups are not turned into commands.
            if (!f.contains("\\text{") && !f.contains("\\mathrm{")) {
                f = GREEK_ASCII.matcher(f).replaceAll("\\\\$1");
            }
            // Fractions are upgraded after the operator rewrites, so operands end at the \le,
            // \rightarrow and similar commands already inserted.
            f = upgradeSlashedFractionsToFrac(f);
        }
        // Brace balance: remove orphan `}` and append missing `}`.
        StringBuilder balanced = new StringBuilder(f.length() + 4);
        // Depth counts unescaped open braces. A close brace at depth zero is dropped, and any
        // braces still open at the end are closed, so "a}{b" becomes "a{b}".
        int depth = 0;
        for (int i = 0; i < f.length(); i++) {
            char c = f.charAt(i);
            // Escape detection looks at the previous character only, so \{ and \} pass through
            // without changing the depth.
            boolean esc = i > 0 && f.charAt(i - 1) == '\\';
            if (!esc && c == '{') { depth++; balanced.append(c); }
            else if (!esc && c == '}') {
                if (depth > 0) { depth--; balanced.append(c); }
            } else balanced.append(c);
        }
        while (depth > 0) { balanced.append('}'); depth--; }
        // Whitespace runs are collapsed because the replacements above pad their output with
        // spaces.
        f = balanced.toString()
                .replaceAll("\\s{2,}", " ")
                .trim();
        // This runs after the Greek pass, so a bare mhbar (whose hbar was not preceded by a letter
        // test match) is fixed here as a literal.
        f = f.replace("mhbar", "m\\hbar");
        // Force the exact form of the L_z operator.
        f = f.replaceAll(
                "L_z\\s*=\\s*-\\\\hbar\\s*\\\\partial",
                "L_z = -i\\\\hbar \\\\partial");
        // Rewrite the I_C >= I_P >= I_R ordering to I_c >= I_b >= I_a.
        f = f.replaceAll(
                "I_C\\s*(?:\\\\ge|>=|\u2265)\\s*I_P\\s*(?:\\\\ge|>=|\u2265)\\s*I_R",
                "I_c \\\\ge I_b \\\\ge I_a");
        // Append `\right.` for every unmatched `\left`.
        int leftN = countCommand(f, "\\left");
        int rightN = countCommand(f, "\\right");
        // One " \right." is appended per surplus \left: "\left( x" becomes "\left( x \right.".
        while (leftN > rightN) { f = f + " \\right."; rightN++; }
        return f;
    }


    /**
     * <p>Split a formula that starts with Persian prose up to a colon
     * into {@code {prose, formula}}. Returns {@code null} when the
     * text is not such a mix, or contains {@code \text{} or
     * {@code \begin{}.</p>
     */
    static String[] splitPersianFromFormula(String formula) {
        // A formula with no character in the Arabic block is rejected at once without running the
        // prefix regex.
        if (formula == null || !PERSIAN_CHAR.matcher(formula).find()) return null;
        String f = formula.trim();
        if (f.contains("\\text{") || f.contains("\\begin{")) return null;
        // MIXED_PREFIX is reluctant, so the first ASCII or full-width colon within 4 to 110
        // characters ends the prose; a $, backslash or = before it makes the match fail.
        Matcher m = MIXED_PREFIX.matcher(f);
        if (!m.matches()) return null;
        String prose = m.group(1).trim();
        String math = m.group(2).trim();
        // The split is accepted only when the prose holds Persian, the math holds none, and the
        // math shows a math marker (=, backslash, ^ or _).
        if (PERSIAN_CHAR.matcher(prose).find() && !PERSIAN_CHAR.matcher(math).find()
                && (math.contains("=") || math.contains("\\") || math.contains("^") || math.contains("_"))) {
            return new String[]{prose, math};
        }
        return null;
    }


    /**
     * <p>Rewrite safe {@code a/b} slash fractions into
     * {@code \frac{a}{b}}. Text with URLs or dates is returned
     * unchanged; unit pairs in {@link #UNIT_SLASH_PAIRS}, chained
     * slashes and Persian word ratios are protected.</p>
     *
     * @param text text that may carry slash fractions
     * @return input with safe slash fractions wrapped in
     *         {@code \frac{num}{den}}, identical otherwise
     */
    static String upgradeSlashedFractionsToFrac(String text) {
        if (text == null) return "";
        // Text without a slash returns at once, before any regex work.
        if (text.indexOf('/') < 0) return text;
        if (text.contains("http://") || text.contains("https://")) return text;
        // A four-digit/one-or-two-digit/one-or-two-digit group anywhere leaves the whole text
        // unchanged.
        if (text.matches(".*\\b\\d{4}/\\d{1,2}/\\d{1,2}\\b.*")) return text;
        // Partial derivatives: `\partial f / \partial x`.
        String out = text.replaceAll(
                "(\\\\partial(?:\\^\\{?[0-9n]\\}?)?(?:\\s*[\\\\A-Za-z][A-Za-z0-9_{}]*)?)\\s*/\\s*(\\\\partial\\s*[A-Za-z](?:\\^\\{?[0-9n]\\}?)?)",
                "\\\\frac{$1}{$2}");
        // Ordinary derivatives: `d\psi / dx`.
        out = out.replaceAll(
                "(?<![A-Za-z\\\\])(d(?:\\^\\{?[0-9n]\\}?)?(?:\\s*(?:\\\\[A-Za-z]+|[A-Za-z](?:_[A-Za-z0-9{}]+)?))?)\\s*/\\s*(d\\s*[A-Za-z](?:\\^\\{?[0-9n]\\}?)?)",
                "\\\\frac{$1}{$2}");
        // Each pass rewrites one slash, masks one, or stops, so at most ten slashes are handled
        // per call.
        for (int pass = 0; pass < 10; pass++) {
            int slash = findUpgradeableSlash(out);
            if (slash < 0) break;
            int[] numSpan = scanNumeratorLeft(out, slash);
            int[] denSpan = scanDenominatorRight(out, slash);
            // When an operand cannot be found, the loop stops and any remaining slashes stay as
            // they are.
            if (numSpan == null || denSpan == null) break;
            String num = out.substring(numSpan[0], numSpan[1]).trim();
            String den = out.substring(denSpan[0], denSpan[1]).trim();
            // Empty operands and protected units or ratios are not rewritten; for example "10 m/s"
            // gives numerator "10 m" and denominator "s", which reduce to the listed pair "m/s".
            if (num.isEmpty() || den.isEmpty() || isProtectedUnitOrRatio(num, den, out, numSpan[0], denSpan[1])) {
                // Mask the slash so the next pass skips it.
                out = out.substring(0, slash) + '\uE000' + out.substring(slash + 1);
                continue;
            }
            // Wrapping parentheses are dropped because the frac braces already group the operand:
            // "(a+b)/(c)" gives \frac{a+b}{c}.
            num = stripOuterParens(num);
            den = stripOuterParens(den);
            // For "x = 1/2" the numerator scan stops at "=" and the denominator at the end of the
            // string, giving "x = \frac{1}{2}".
            out = out.substring(0, numSpan[0])
                    + "\\frac{" + num + "}{" + den + "}"
                    + out.substring(denSpan[1]);
        }
        // Every masked slash is restored, so protected units come out exactly as they went in.
        return out.replace('\uE000', '/');
    }


    /**
     * <p>Scan forward to the next {@code /} that is not inside a
     * {@code \ce}, {@code \text}, {@code \mathrm} or
     * {@code \operatorname} group nor a braced sub / superscript.
     * Returns {@code -1} when no eligible slash is found.</p>
     */
    private static int findUpgradeableSlash(String s) {
        // braceDepth tracks all brace nesting, innermostSkip counts open \ce, \text, \mathrm or
        // \operatorname groups, and skipUntilBrace is the depth whose closing brace ends a sub- or
        // superscript skip.
        int braceDepth = 0;
        int innermostSkip = 0;
        int skipBase = 0;
        int skipUntilBrace = 0;
        boolean skipping = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A backslash is read together with its command letters so that command names are
            // never scanned as text; a backslash followed by a non-letter gives an empty name and
            // the next character is scanned normally.
            if (c == '\\' && i + 1 < s.length()) {
                int j = i + 1;
                while (j < s.length() && Character.isLetter(s.charAt(j))) j++;
                String cmd = s.substring(i + 1, j);
                if ("ce".equals(cmd) || "text".equals(cmd)
                        || "mathrm".equals(cmd) || "operatorname".equals(cmd)) {
                    int k = j;
                    while (k < s.length() && s.charAt(k) == ' ') k++;
                    // For a skip command followed by optional spaces and a brace, the brace is
                    // consumed here and counted at once, so the main brace branch never sees it.
                    if (k < s.length() && s.charAt(k) == '{') {
                        if (innermostSkip++ == 0) skipBase = braceDepth + 1;
                        ++braceDepth;
                        i = k;
                        continue;
                    }
                }
                // Any other command is jumped over by setting i to its last letter; the loop
                // increment then moves past it.
                i = j - 1;
                continue;
            }
            // A braced _ or ^ group starts skip mode, and only the outermost such group sets
            // skipUntilBrace, so nested scripts stay skipped until the outer one closes.
            if ((c == '_' || c == '^') && i + 1 < s.length() && s.charAt(i + 1) == '{') {
                if (!skipping) { skipping = true; skipUntilBrace = braceDepth + 1; }
                braceDepth++;
                i++;
                continue;
            }
            if (c == '{') {
                braceDepth++;
            } else if (c == '}') {
                if (innermostSkip > 0 && braceDepth == skipBase) innermostSkip = 0;
                // Skip mode ends on the close brace that returns to the depth recorded when the
                // script began.
                if (skipping && braceDepth == skipUntilBrace) skipping = false;
                if (braceDepth > 0) braceDepth--;
            } else if (c == '/' && innermostSkip == 0 && !skipping) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Walks left from the slash over balanced (), {} and [] groups to find where the numerator
     * starts. It stops at an unmatched opener, a top-level operator, a stop command or certain
     * commands before whitespace, and returns the span {start, end} with whitespace trimmed at
     * both ends, or null when it is empty.
     */
    private static int[] scanNumeratorLeft(String s, int slash) {
        int end = slash;
        while (end > 0 && Character.isWhitespace(s.charAt(end - 1))) end--;
        if (end <= 0) return null;
        int i = end - 1;
        int depth = 0, brace = 0, bracket = 0;
        while (i >= 0) {
            char c = s.charAt(i);
            // Because the scan runs backwards, closers open a group and openers close it; an
            // opener with no pending closer ends the scan, so in "f(a/b)" the numerator is "a".
            if (c == ')') depth++;
            else if (c == '(') {
                if (depth == 0) break;
                depth--;
            } else if (c == '}') brace++;
            else if (c == '{') {
                if (brace == 0) break;
                brace--;
            } else if (c == ']') bracket++;
            else if (c == '[') {
                if (bracket == 0) break;
                bracket--;
            } else if (depth == 0 && brace == 0 && bracket == 0) {
                // Top-level operators, relations, arrows and multiplication signs end the
                // numerator, so in "x + 3/4" it is just "3".
                if (c == '=' || c == '+' || c == '-' || c == '\u2212' || c == ','
                        || c == ';' || c == '<' || c == '>' || c == '\u2264' || c == '\u2265'
                        || c == '\u2248' || c == '\u00B1' || c == '\u2192' || c == '\u21CC'
                        || c == '|' || c == '*' || c == '\u00B7' || c == '\u00D7') {
                    break;
                }
                // Reaching a backslash means the letters after it were already walked; if they
                // spell a stop command, the numerator starts after it. In "x \cdot 3/4" the scan
                // passes the space, hits \cdot and returns "3".
                if (c == '\\') {
                    int j = i + 1;
                    while (j < end && Character.isLetter(s.charAt(j))) j++;
                    String cmd = s.substring(i + 1, j);
                    if (isNumeratorStopCmd(cmd)) {
                        while (j < end && Character.isWhitespace(s.charAt(j))) j++;
                        return j < end ? new int[]{j, end} : null;
                    }
                }
                // Whitespace ends the numerator only when the text before it ends in one of these
                // commands. Otherwise spaces are kept, so "a b/c" takes "a b" as its numerator.
                if (Character.isWhitespace(c)) {
                    String tail = s.substring(0, i).trim();
                    if (tail.endsWith("\\int") || tail.endsWith("\\sum")
                            || tail.endsWith("\\lim") || tail.endsWith("\\ln")
                            || tail.endsWith("\\log") || tail.endsWith("\\exp")
                            || tail.endsWith("\\sin") || tail.endsWith("\\cos")
                            || tail.endsWith("\\tan") || tail.endsWith("\\pm")
                            || tail.endsWith("\\approx") || tail.endsWith("\\le")
                            || tail.endsWith("\\ge") || tail.endsWith("\\neq")
                            || tail.endsWith("\\to") || tail.endsWith("\\rightarrow")
                            || tail.endsWith("\\quad") || tail.endsWith("\\displaystyle")) {
                        break;
                    }
                }
            }
            i--;
        }
        // The numerator begins just after the character that stopped the scan, or at index 0 when
        // the scan ran off the start.
        int start = i + 1;
        while (start < end && Character.isWhitespace(s.charAt(start))) start++;
        return start < end ? new int[]{start, end} : null;
    }


    /**
     * Walks right from the slash to find the denominator. It stops at whitespace, top-level
     * operators, another slash, an unmatched closer or a stop command, and returns {start, end} or
     * null when it is empty.
     */
    private static int[] scanDenominatorRight(String s, int slash) {
        int i = slash + 1;
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        if (i >= s.length()) return null;
        // When the denominator opens with a bracket of any kind, the group ends it early only
        // through a matching ')' on the path below.
        boolean paren = s.charAt(i) == '(' || s.charAt(i) == '[' || s.charAt(i) == '{';
        int start = i, depth = 0, brace = 0, bracket = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                // An unmatched ')' belongs to an enclosing group, so the denominator ends before
                // it.
                if (depth == 0) break;
                depth--;
                // A leading parenthesised group ends with its closing paren plus any trailing
                // scripts: "1/(x+1)^2 + y" takes "(x+1)^2" as the denominator.
                if (paren && depth == 0 && brace == 0 && bracket == 0) {
                    // Include any sub / superscripts after the closing paren.
                    i++;
                    // Each ^ or _ takes either a whole braced group, matched by depth, or a single
                    // following character.
                    while (i < s.length() && (s.charAt(i) == '^' || s.charAt(i) == '_')) {
                        i++;
                        if (i < s.length() && s.charAt(i) == '{') {
                            i++;
                            int d = 1;
                            while (i < s.length() && d > 0) {
                                if (s.charAt(i) == '{') d++;
                                else if (s.charAt(i) == '}') d--;
                                i++;
                            }
                        } else if (i < s.length()) i++;
                    }
                    break;
                }
            } else if (c == '{') brace++;
            else if (c == '}') {
                if (brace == 0) break;
                brace--;
            } else if (c == '[') bracket++;
            else if (c == ']') {
                if (bracket == 0) break;
                bracket--;
            } else if (depth == 0 && brace == 0 && bracket == 0) {
                // Unlike the numerator, any top-level whitespace ends the denominator, and so does
                // a second slash, which leaves chains to the protection check.
                if (c == '=' || c == '+' || c == '-' || c == '\u2212' || c == ','
                        || c == ';' || c == '<' || c == '>' || c == '\u2264' || c == '\u2265'
                        || c == '\u2248' || c == '\u00B1' || c == '\u2192' || c == '\u21CC'
                        || c == '/' || c == '|' || c == '*'
                        || Character.isWhitespace(c)) {
                    break;
                }
                // Commands such as \cdot, \left and \right end the denominator at their backslash.
                if (c == '\\') {
                    int j = i + 1;
                    while (j < s.length() && Character.isLetter(s.charAt(j))) j++;
                    if (isDenominatorStopCmd(s.substring(i + 1, j))) {
                        break;
                    }
                }
            }
            i++;
        }
        // Trailing whitespace is trimmed off the span; an empty span gives null.
        int end = i;
        while (end > start && Character.isWhitespace(s.charAt(end - 1))) end--;
        return start < end ? new int[]{start, end} : null;
    }


    /**
     * Term-separating commands; the numerator scan starts the numerator just after one of these.
     */
    private static boolean isNumeratorStopCmd(String cmd) {
        return "pm".equals(cmd) || "mp".equals(cmd) || "approx".equals(cmd)
                || "neq".equals(cmd) || "ne".equals(cmd) || "le".equals(cmd)
                || "leq".equals(cmd) || "ge".equals(cmd) || "geq".equals(cmd)
                || "to".equals(cmd) || "rightarrow".equals(cmd) || "quad".equals(cmd)
                || "qquad".equals(cmd) || "int".equals(cmd) || "sum".equals(cmd)
                || "prod".equals(cmd) || "lim".equals(cmd) || "displaystyle".equals(cmd)
                || "times".equals(cmd) || "cdot".equals(cmd);
    }


    /**
     * Commands that end the denominator; \left and \right are included so a delimiter pair is
     * never pulled inside the frac.
     */
    private static boolean isDenominatorStopCmd(String cmd) {
        return "cdot".equals(cmd) || "times".equals(cmd) || "pm".equals(cmd)
                || "mp".equals(cmd) || "approx".equals(cmd) || "neq".equals(cmd)
                || "le".equals(cmd) || "ge".equals(cmd) || "to".equals(cmd)
                || "rightarrow".equals(cmd) || "quad".equals(cmd)
                || "qquad".equals(cmd) || "right".equals(cmd) || "left".equals(cmd);
    }


    private static boolean isProtectedUnitOrRatio(String num, String den,
                                                  String s, int numStart, int denEnd) {
        // An operand that contains a masked slash belongs to a chain that was already protected,
        // so it stays protected.
        if (num.indexOf('\uE000') >= 0 || den.indexOf('\uE000') >= 0) return true;
        // Whitespace, digits, braces, carets and minus signs are stripped before the lookup, so
        // "kJ/mol^{-1}" reduces to "kj/mol".
        String numId = num.replaceAll("[\\s^0-9{}-]+", "");
        String denId = den.replaceAll("[\\s^0-9{}-]+", "");
        String pair = (numId + "/" + denId).toLowerCase(Locale.ROOT);
        if (UNIT_SLASH_PAIRS.contains(pair)) return true;
        // A slash just after the denominator or just before the numerator means a chain such as
        // "a/b/c", which is never turned into a frac.
        if (denEnd < s.length() && s.charAt(denEnd) == '/') return true;
        if (numStart > 0 && s.charAt(numStart - 1) == '/') return true;
        // Persian words on both sides, with no = anywhere and no commands in either operand, are
        // read as a prose ratio and left alone.
        return PERSIAN_CHAR.matcher(num).find() && PERSIAN_CHAR.matcher(den).find()
                && !s.contains("=") && !num.contains("\\") && !den.contains("\\");
    }


    /**
     * Removes wrapping parentheses again and again, but only while the first '(' closes at the
     * very last character: "((a))" becomes "a", while "(a)(b)" stays as it is because its depth
     * returns to zero before the end.
     */
    private static String stripOuterParens(String t) {
        String x = t.trim();
        while (x.length() >= 2 && x.charAt(0) == '(' && x.charAt(x.length() - 1) == ')') {
            int depth = 0;
            boolean paired = true;
            for (int i = 0; i < x.length(); i++) {
                char c = x.charAt(i);
                if (c == '(') depth++;
                else if (c == ')' && --depth == 0 && i < x.length() - 1) {
                    paired = false;
                    break;
                }
            }
            if (!paired) return x;
            x = x.substring(1, x.length() - 1).trim();
        }
        return x;
    }


    /**
     * <p>Walk {@code text} and wrap every {@code \ce{...}}
     * substring that lies outside a {@code $} delimited span
     * into a new {@code $\ce{...}$} span. Inner braces are
     * matched so nested groups stay inside the wrapper.</p>
     */
    static String wrapBareMhchem(String text) {
        // A null input gives the empty string, and text without a \ce group is returned as it is.
        if (text == null) return "";
        if (!text.contains("\\ce{")) return text;
        StringBuilder out = new StringBuilder(text.length() + 16);
        int n = text.length();
        int i = 0;
        boolean inMath = false;
        while (i < n) {
            char c = text.charAt(i);
            // Each unescaped $ flips the math state, so $$ flips it twice and leaves it outside
            // math.
            if (c == '$' && (i == 0 || text.charAt(i - 1) != '\\')) {
                inMath = !inMath;
                out.append(c);
                i++;
                continue;
            }
            if (!inMath && text.startsWith("\\ce{", i)) {
                // Index i+3 is the opening brace of "\ce{", so depth reaches one at once and the
                // loop stops at its matching close.
                int j = i + 3;
                int depth = 0;
                while (j < n) {
                    char d = text.charAt(j);
                    // Escaped braces are ignored when counting depth, the same rule healFormula
                    // uses.
                    boolean esc = j > 0 && text.charAt(j - 1) == '\\';
                    if (!esc && d == '{') depth++;
                    else if (!esc && d == '}') {
                        depth--;
                        if (depth == 0) {
                            j++;
                            break;
                        }
                    }
                    j++;
                }
                // When no matching close exists, j ends at the text length and the rest of the
                // text is wrapped; "see \ce{H2O} here" becomes "see $\ce{H2O}$ here".
                out.append('$').append(text, i, j).append('$');
                i = j;
                continue;
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }


    /**
     * <p>Balance a reaction with
     * {@link ChemistryCalculatorEngine#solveBalancedEquation}.
     * Bodies that still carry LaTeX commands or Persian
     * characters are rejected before the solver is reached.
     * Returns {@code null} when no determined balance is found.</p>
     */
    static String tryAutoBalanceReaction(String formula) {
        if (formula == null || formula.trim().isEmpty()) return null;
        String f = formula.trim();
        // An outer $$ pair is remembered and put back around the result.
        boolean looseDisplay = f.startsWith("$$") && f.endsWith("$$") && f.length() > 4;
        if (looseDisplay) f = f.substring(2, f.length() - 2).trim();
        // A \ce wrapper is recognised only when it spans the whole trimmed formula; its body is
        // then balanced and the result is rebuilt as mhchem.
        boolean ce = f.startsWith("\\ce{") && f.endsWith("}") && f.length() > 5;
        String body = ce ? f.substring(4, f.length() - 1).trim() : f;
        // All LaTeX arrows, the reversible one included, become "->" before the body is handed to
        // the solver.
        body = body.replace("\\longrightarrow", "->")
                .replace("\\rightarrow", "->")
                .replace("\\rightleftharpoons", "->")
                .replace("\\to", "->");
        // Any backslash or Arabic-block character left after arrow mapping means the body is not
        // plain chemistry, so no balance is tried.
        if (body.contains("\\") || body.matches(".*[\\u0600-\\u06FF].*")) return null;
        ChemistryCalculatorEngine.BalancedEquation be = ChemistryCalculatorEngine.solveBalancedEquation(body);
        // A missing, underdetermined or empty solution gives null, and the caller then counts the
        // equation as imbalanced.
        if (be == null || be.underdetermined || be.formatted == null || be.formatted.isEmpty()) {
            return null;
        }
        // The mhchem form is rebuilt from the solver's species. Coefficients are indexed reactants
        // first, then products, and a coefficient of 1 is left out, so 2, 1, 2 print as "2 A + B
        // -> 2 C" with each species' display text.
        if (ce) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < be.reactants.size(); i++) {
                if (i > 0) sb.append(" + ");
                if (be.coeffs[i] > 1) sb.append(be.coeffs[i]).append(' ');
                sb.append(be.reactants.get(i).display);
            }
            sb.append(" -> ");
            for (int i = 0; i < be.products.size(); i++) {
                if (i > 0) sb.append(" + ");
                long k = be.coeffs[be.reactants.size() + i];
                if (k > 1) sb.append(k).append(' ');
                sb.append(be.products.get(i).display);
            }
            String out = "\\ce{" + sb + "}";
            return looseDisplay ? "$$" + out + "$$" : out;
        }
        // Outside mhchem, the solver's own formatted string is used unchanged.
        return looseDisplay ? "$$" + be.formatted + "$$" : be.formatted;
    }


    /**
     * <p>Parse a chemical equation string, tally every atom on each
     * side, and decide balance. Leading numeric coefficients scale
     * the matching Hill formula. Electrons ({@code e^-}),
     * {@code h\nu}, {@code heat}, {@code Δ}, {@code energy},
     * {@code ATP} and {@code ADP} terms make the equation
     * unparseable.</p>
     */
    static BalanceReport auditChemicalEquation(String raw) {
        // All failure reports have parseable false, so callers can test that flag alone.
        if (raw == null) return new BalanceReport(false, false, null, null, "");
        // \ce wrappers without nested braces are unwrapped, phase labels (s), (l), (g) and (aq)
        // are removed, and whitespace is collapsed before splitting.
        String formula = raw.trim()
                .replaceAll("\\\\ce\\{([^}]+)\\}", "$1")
                .replaceAll("\\((?:s|l|g|aq)\\)", "")
                .replaceAll("\\s+", " ")
                .trim();
        // Exactly two sides are required, so text with no arrow or with two arrows is reported as
        // unparseable.
        String[] parts = CHEM_ARROW.split(formula);
        if (parts.length != 2) {
            return new BalanceReport(false, false, null, null, "");
        }
        Map<String, Double> left = sumSideAtoms(parts[0]);
        Map<String, Double> right = sumSideAtoms(parts[1]);
        // A side that cannot be read, such as one with electrons, energy terms or lowercase-led
        // tokens, makes the whole equation unparseable.
        if (left == null || right == null || left.isEmpty() || right.isEmpty()) {
            return new BalanceReport(false, false, left, right, "");
        }
        boolean ok = true;
        StringBuilder diff = new StringBuilder();
        // Each element on the left is compared with the right within 0.0001, which lets fractional
        // coefficients such as 1/2 O2 balance.
        for (String atom : left.keySet()) {
            double lc = left.getOrDefault(atom, 0.0);
            double rc = right.getOrDefault(atom, 0.0);
            if (Math.abs(lc - rc) > 0.0001) {
                ok = false;
                if (diff.length() > 0) diff.append(", ");
                diff.append(atom).append(": ").append(fmtNum(lc)).append(" vs ").append(fmtNum(rc));
            }
        }
        // Elements that appear only on the right are reported with a left count of 0.
        for (String atom : right.keySet()) {
            if (!left.containsKey(atom)) {
                ok = false;
                if (diff.length() > 0) diff.append(", ");
                diff.append(atom).append(": 0 vs ").append(fmtNum(right.get(atom)));
            }
        }
        // The detail lists each mismatch, for example "Imbalanced: H: 2 vs 4, O: 1 vs 2".
        return new BalanceReport(true, ok, left, right, ok ? "Balanced" : "Imbalanced: " + diff);
    }


    /**
     * @return atoms summed across the side; {@code null}
     *         when any term is invalid or is an electron / energy
     *         marker
     */
    private static Map<String, Double> sumSideAtoms(String side) {
        if (side == null || side.trim().isEmpty()) return null;
        // Terms are split only on a plus with whitespace on both sides, so charge signs stay
        // attached: "Na+ + Cl-" gives "Na+" and "Cl-".
        String[] terms = side.trim().split("\\s+\\+\\s+");
        Map<String, Double> total = new LinkedHashMap<>();
        int n = 0;
        for (String term : terms) {
            String t = term.trim();
            if (t.isEmpty()) continue;
            // Any electron, photon, heat, energy, ATP or ADP term makes the whole side unreadable.
            if (t.matches("(?i)(?:[0-9]*e\\^?-|h\\\\nu|heat|\u0394|energy|ATP|ADP)")) {
                return null; // electrons, h\nu, heat, energy
            }
            double coeff = 1.0;
            // "2H2O" gives coefficient 2 and "H2O", and "1/2 O2" gives 0.5; a term that is only a
            // number does not match and then fails the formula check below.
            Matcher m = LEADING_COEFF.matcher(t);
            if (m.matches()) {
                coeff = parseCoeff(m.group(1));
                t = m.group(2).trim();
            }
            // A trailing charge is removed before counting atoms: "SO4^2-" becomes "SO4" and "Na+"
            // becomes "Na". Without a caret a digit is read as charge only after a lone element
            // symbol, a digit or a bracket ("Fe3+", "SO42-"), so "NH4+" keeps its subscript.
            String formula = t.replaceAll("(?:\\^[2-8]?|(?<=^[A-Z][a-z]?|[0-9\\]])[2-8])?[+-]$", "").trim();
            // A formula must start with a capital letter and may hold parentheses, brackets,
            // middle dots and periods.
            if (formula.isEmpty() || !formula.matches("[A-Z][A-Za-z0-9()\\[\\]\u00B7.]*")) {
                return null;
            }
            // Atom counts come from the Hill formula returned by ChemDiagramEngine, parsed back
            // into element counts; a failure anywhere rejects the side.
            ChemDiagramEngine.MolecularStats stats = ChemDiagramEngine.computeMolecularStats(formula);
            if (stats == null) return null;
            Map<String, Integer> hill = parseSimpleHill(stats.hillFormula);
            if (hill == null || hill.isEmpty()) return null;
            for (Map.Entry<String, Integer> e : hill.entrySet()) {
                // Counts are scaled by the coefficient and added per element, so "2H2O" adds H 4
                // and O 2.
                total.put(e.getKey(), total.getOrDefault(e.getKey(), 0.0) + coeff * e.getValue());
            }
            n++;
        }
        // A side whose terms were all empty gives null rather than an empty map.
        return n > 0 ? total : null;
    }


    /**
     * Parses symbol and count pairs: "C2H6O" gives C 2, H 6, O 1. A symbol with no digits counts
     * as 1, repeated symbols are added together, and other characters are skipped.
     */
    private static Map<String, Integer> parseSimpleHill(String hill) {
        Map<String, Integer> map = new LinkedHashMap<>();
        Matcher m = Pattern.compile("([A-Z][a-z]?)([0-9]*)").matcher(hill);
        while (m.find()) {
            String sym = m.group(1);
            int cnt = m.group(2).isEmpty() ? 1 : Integer.parseInt(m.group(2));
            map.put(sym, map.getOrDefault(sym, 0) + cnt);
        }
        return map;
    }


    /**
     * "3/2" gives 1.5, while a zero denominator falls back to 1.0 instead of dividing.
     */
    private static double parseCoeff(String raw) {
        if (raw.contains("/")) {
            String[] pr = raw.split("/");
            double den = Double.parseDouble(pr[1]);
            return den > 0 ? Double.parseDouble(pr[0]) / den : 1.0;
        }
        return Double.parseDouble(raw);
    }


    /**
     * Near-integers print without decimals and everything else with two: 3.99999 prints "4" and
     * 2.5 prints "2.50".
     */
    private static String fmtNum(double d) {
        return Math.abs(d - Math.rint(d)) < 0.0001
                ? Long.toString(Math.round(d))
                : String.format(Locale.US, "%.2f", d);
    }


    /**
     * Absent keys are left absent; a field is written back and counted only when healing actually
     * changed its text.
     */
    private static void healField(JSONObject obj, String key, VerificationStats stats) throws JSONException {
        if (obj == null || !obj.has(key)) return;
        String raw = obj.optString(key, "");
        String healed = healInlineMath(raw);
        if (!healed.equals(raw)) {
            obj.put(key, healed);
            stats.healedInlineStrings++;
        }
    }


    /**
     * <p>Normalise inline math in model text (summary, note
     * prose, review and quiz fields, table cells), parallel to
     * {@link #healFormula} for {@code kind:formula} items.
     * Targeted fixes only; returns {@code ""} for {@code null}
     * or empty input.</p>
     */
    static String healInlineMath(String s) {
        // Null and empty input both map to "", so callers can compare with equals safely.
        if (s == null || s.isEmpty()) return "";
        String out = s;

        // $$...$$ inside prose becomes a single inline $...$ span.
        if (out.contains("$$")) {
            // Each $$ body of 1 to 180 characters without $ or a newline becomes a single-dollar
            // span: "$$x^2$$" becomes "$x^2$".
            out = INLINE_DOUBLE_DOLLAR.matcher(out).replaceAll("\\$$1\\$");
        }

        // Wrap bare \ce{...} in $...$.
        if (out.contains("\\ce{")) {
            // This runs after the $$ collapse, so a \ce group inside a former display span is
            // already within single dollars and is not wrapped again.
            out = wrapBareMhchem(out);
        }

        // Spelling fixes for Persian physics terms.
        if (out.contains("\u0647\u0627\u0645\u06cc\u0646\u062a\u0648\u0646\u06cc")) {
            out = out.replace("\u0647\u0627\u0645\u06cc\u0646\u062a\u0648\u0646\u06cc",
                    "\u0647\u0627\u0645\u06cc\u0644\u062a\u0648\u0646\u06cc");
        }
        if (out.contains("\u0645\u0645\u0627\u0646 \u0627\u0646\u0631\u0633\u06cc")) {
            out = out.replace("\u0645\u0645\u0627\u0646 \u0627\u0646\u0631\u0633\u06cc",
                    "\u0645\u0645\u0627\u0646 \u0627\u06cc\u0646\u0631\u0633\u06cc");
        }
        if (out.contains("\u06a9\u0627\u0645\u0648\u062a\u0627\u062a\u0648\u0631")) {
            out = out.replace("\u06a9\u0627\u0645\u0648\u062a\u0627\u062a\u0648\u0631",
                    "\u06a9\u0645\u0648\u062a\u0627\u062a\u0648\u0631");
        }
        if (out.contains("mhbar")) {
            // In prose, mhbar is wrapped in dollars so it renders as math, unlike healFormula,
            // which emits a bare m\hbar; inside an existing $...$ span it becomes a bare m\hbar.
            Matcher hm = INLINE_MATH_SPAN_P.matcher(out);
            StringBuffer hb = new StringBuffer(out.length() + 8);
            while (hm.find()) {
                hm.appendReplacement(hb, Matcher.quoteReplacement(hm.group().replace("mhbar", "m\\hbar")));
            }
            hm.appendTail(hb);
            out = hb.toString().replace("mhbar", "$m\\hbar$");
        }

        // Replace the mistaken Persian term for angular momentum when
        // the text talks about vectors, R, momentum or rotation.
        boolean omegaAngle = out.contains("\u06a9\u0634\u0634 \u0632\u0627\u0648\u06cc\u0647 \u0627\u06cc")
                && (out.contains("\u0628\u0631\u062f\u0627\u0631") || out.contains("R")
                || out.contains("\u062a\u06a9\u0627\u0646\u0647") || out.contains("\u0686\u0631\u062e\u0634"));
        // The trigger includes any uppercase R anywhere in the text, together with three Persian
        // context words.
        if (omegaAngle) {
            out = out.replace("\u06a9\u0634\u0634 \u0632\u0627\u0648\u06cc\u0647 \u0627\u06cc",
                    "\u06af\u0634\u062a\u0627\u0648\u0631 \u0632\u0627\u0648\u06cc\u0647 \u0627\u06cc");
        }

        // Same fixed forms as in healFormula.
        out = out.replaceAll(
                "L_z\\s*=\\s*-\\\\hbar\\s*\\\\partial",
                "L_z = -i\\\\hbar \\\\partial");
        // These literal repairs match healFormula's, so prose and formula items end up with the
        // same text.
        out = out.replaceAll(
                "I_C\\s*(?:\\\\ge|>=|\u2265)\\s*I_P\\s*(?:\\\\ge|>=|\u2265)\\s*I_R",
                "I_c \\\\ge I_b \\\\ge I_a");

        // Upgrade slash fractions inside inline $...$ spans.
        if (out.contains("$") && out.indexOf('/') >= 0) {
            Matcher m = INLINE_MATH_SPAN_P.matcher(out);
            StringBuffer sb = new StringBuffer(out.length() + 32);
            while (m.find()) {
                String inner = m.group(1);
                if (!inner.contains("\\ce{") && inner.contains("/")) {
                    inner = upgradeSlashedFractionsToFrac(inner);
                }
                // quoteReplacement is needed because the rebuilt span contains $ and backslashes,
                // which appendReplacement would otherwise read as group references.
                m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement("$" + inner + "$"));
            }
            m.appendTail(sb);
            out = sb.toString();
        }
        return out;
    }


    /**
     * Heal inline math in every cell of each table and run the
     * accounting (Dr=Cr) and probability (ΣP≈1) audits.
     */
    private static void healTables(JSONArray tables, VerificationStats stats) throws JSONException {
        // A null tables array or non-object entries are skipped, since healSingleTable returns
        // early on null.
        for (int i = 0; tables != null && i < tables.length(); i++) {
            healSingleTable(tables.optJSONObject(i), stats);
        }
    }


    private static void healSingleTable(JSONObject table, VerificationStats stats) throws JSONException {
        if (table == null) return;
        JSONArray tableRows = table.optJSONArray("rows");
        // Every cell is read as a string and healed; a cell is written back, as a string, only
        // when healing changed it.
        for (int r = 0; tableRows != null && r < tableRows.length(); r++) {
            JSONArray row = tableRows.optJSONArray(r);
            for (int c = 0; row != null && c < row.length(); c++) {
                String cell = row.optString(c, "");
                String healedCell = healInlineMath(cell);
                if (!healedCell.equals(cell)) {
                    row.put(c, healedCell);
                    stats.healedInlineStrings++;
                }
            }
        }
        // The audits run after healing, so they read the healed cell text.
        NumericAuditReport accounting = auditAccountingTable(table);
        if (accounting.applicable) {
            stats.accountingTablesChecked++;
            if (accounting.valid) stats.accountingTablesBalanced++;
            else stats.accountingTablesImbalanced++;
        }
        NumericAuditReport probability = auditProbabilityDistribution(table);
        // Probability audits have no failure counter; an invalid table shows up only as checked
        // minus valid.
        if (probability.applicable) {
            stats.probTablesChecked++;
            if (probability.valid) stats.probTablesValid++;
        }
    }


    /**
     * <p>Validate a two sided accounting table whose header
     * carries both a debit and a credit column. Any other table
     * returns a "not applicable" report.</p>
     */
    static NumericAuditReport auditAccountingTable(JSONObject table) {
        if (table == null) return new NumericAuditReport(false, false, 0, 0, "");
        JSONArray headers = table.optJSONArray("headers");
        JSONArray rows = table.optJSONArray("rows");
        // A table needs headers and at least two rows before any column is looked for.
        if (headers == null || rows == null || rows.length() < 2) {
            return new NumericAuditReport(false, false, 0, 0, "");
        }
        int dr = -1, cr = -1;
        for (int i = 0; i < headers.length(); i++) {
            String h = headers.optString(i, "").toLowerCase(Locale.ROOT);
            // Each header is tested for debit before credit, and for each side the last matching
            // column wins; a plain "dr" or "cr" header matches only when it is exactly that text.
            if (h.contains("\u0628\u062f\u0647\u06a9\u0627\u0631") || h.contains("debit") || h.equals("dr")) dr = i;
            else if (h.contains("\u0628\u0633\u062a\u0627\u0646\u06a9\u0627\u0631") || h.contains("credit") || h.equals("cr")) cr = i;
        }
        if (dr < 0 || cr < 0 || dr == cr) return new NumericAuditReport(false, false, 0, 0, "");
        double drSum = 0, crSum = 0;
        int used = 0;
        for (int r = 0; r < rows.length(); r++) {
            JSONArray row = rows.optJSONArray(r);
            if (row == null) continue;
            String label = row.optString(0, "").toLowerCase(Locale.ROOT);
            // Rows whose first cell names a total are skipped so that totals are not added a
            // second time.
            if (label.contains("\u062c\u0645\u0639") || label.contains("\u062a\u0631\u0627\u0632") || label.contains("total")) continue;
            Double d = parseFlexibleNumber(row.optString(dr, ""));
            Double c = parseFlexibleNumber(row.optString(cr, ""));
            // used counts numeric cells, not rows, so one row with both a debit and a credit is
            // enough.
            if (d != null) {
                drSum += d; used++;
            }
            if (c != null) {
                crSum += c; used++;
            }
        }
        if (used < 2) return new NumericAuditReport(false, false, 0, 0, "");
        // Sums must agree within 0.01: debits 100 and 50 against a credit of 150 give "Balanced
        // Dr=Cr=150".
        boolean ok = Math.abs(drSum - crSum) < 0.01;
        return new NumericAuditReport(true, ok, drSum, crSum,
                ok ? "Balanced Dr=Cr=" + fmtNum(drSum) : "Imbalanced Dr=" + fmtNum(drSum) + " vs Cr=" + fmtNum(crSum));
    }


    /**
     * <p>Validate a probability style table: locate a column whose
     * header matches {@code P(X)}, {@code probability}, or a
     * Persian synonym, then check every value lies in [0,1] and
     * {@code Σ P ≈ 1}. Missing column returns a "not applicable"
     * report.</p>
     */
    static NumericAuditReport auditProbabilityDistribution(JSONObject table) {
        if (table == null) return new NumericAuditReport(false, false, 0, 0, "");
        JSONArray headers = table.optJSONArray("headers");
        JSONArray rows = table.optJSONArray("rows");
        if (headers == null || rows == null || rows.length() < 2) {
            return new NumericAuditReport(false, false, 0, 0, "");
        }
        int pc = -1;
        for (int i = 0; i < headers.length(); i++) {
            String h = headers.optString(i, "").toLowerCase(Locale.ROOT);
            // The first header containing a standalone "p(", "probability" or the Persian word is
            // used; later matching columns are ignored.
            if (h.contains("p(x)") || Pattern.compile("(?<![a-z])p\\(").matcher(h).find() || h.contains("probability")
                    || h.contains("\u0627\u062d\u062a\u0645\u0627\u0644")) {
                pc = i;
                break;
            }
        }
        if (pc < 0) return new NumericAuditReport(false, false, 0, 0, "");
        double sum = 0;
        boolean allPct = true;
        int used = 0;
        for (int r = 0; r < rows.length(); r++) {
            JSONArray row = rows.optJSONArray(r);
            if (row == null) continue;
            String label = row.optString(0, "").toLowerCase(Locale.ROOT);
            // Total or sum rows are left out so the check covers only the individual outcomes.
            if (label.contains("\u062c\u0645\u0639") || label.contains("total") || label.contains("sum")) continue;
            String cell = row.optString(pc, "").trim();
            // Either percent sign form marks a cell as a percentage.
            boolean cellPct = cell.contains("%") || cell.contains("\u066a");
            Double v = parseFlexibleNumber(cell);
            if (v == null) continue;
            // Percentage cells are scaled down, so "25%" counts as 0.25.
            double p = cellPct ? v / 100.0 : v;
            // allPct becomes false as soon as any value falls outside [0, 1] after scaling,
            // whatever the cell format.
            if (p < -1e-6 || p > 1.000001) allPct = false;
            sum += p;
            used++;
        }
        if (used < 2) return new NumericAuditReport(false, false, 0, 0, "");
        // The sum must lie within 0.02 of 1, so 0.2, 0.3 and 0.49 (sum 0.99) pass while 0.5 and
        // 0.6 fail.
        boolean ok = allPct && Math.abs(sum - 1.0) <= 0.02;
        return new NumericAuditReport(true, ok, sum, 1.0,
                ok ? "\u03a3P=" + fmtNum(sum) + " OK" : "Invalid \u03a3P=" + fmtNum(sum));
    }


    /** Paren / brace / bracket balance guard for {@code kind:code} strings. */
    static boolean auditCodeBlock(String code) {
        // Empty or blank code counts as balanced.
        if (code == null || code.trim().isEmpty()) return true;
        int round = 0, brace = 0, square = 0;
        boolean inSingle = false, inDouble = false;
        for (int i = 0; i < code.length(); i++) {
            char c = code.charAt(i);
            boolean esc = i > 0 && code.charAt(i - 1) == '\\';
            // Quotes switch string mode on and off, and delimiters inside either kind of string
            // are ignored; a quote right after a backslash does not switch.
            if (!esc && c == '\'' && !inDouble) {
                inSingle = !inSingle;
                continue;
            }
            if (!esc && c == '"' && !inSingle) {
                inDouble = !inDouble;
                continue;
            }
            if (inSingle || inDouble) continue;
            if (c == '(') round++;
            else if (c == ')') {
                round--;
                // A closer that has no opener fails at once, so ")(" is rejected even though the
                // counts end at zero.
                if (round < 0) return false;
            } else if (c == '{') brace++;
            else if (c == '}') {
                brace--;
                if (brace < 0) return false;
            } else if (c == '[') square++;
            else if (c == ']') {
                square--;
                if (square < 0) return false;
            }
        }
        return round == 0 && brace == 0 && square == 0;
    }


    private static Double parseFlexibleNumber(String raw) {
        if (raw == null) return null;
        StringBuilder buf = new StringBuilder();
        // Persian and Arabic-Indic digits become ASCII, and every character other than digits,
        // '.', '/' and '-' is dropped, so "1,250" reads as 1250.
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            // Persian and Arabic-Indic digits map to ASCII digits.
            if (c >= '\u06F0' && c <= '\u06F9') buf.append((char) (c - '\u06F0' + '0'));
            else if (c >= '\u0660' && c <= '\u0669') buf.append((char) (c - '\u0660' + '0'));
            else if (c == '\u066B') buf.append('.');
            else if ((c >= '0' && c <= '9') || c == '.' || c == '/' || c == '-') buf.append(c);
        }
        String s = buf.toString().trim();
        // A cell that is empty or only a dash after filtering means no number.
        if (s.isEmpty() || "-".equals(s)) return null;
        try {
            // "1/4" gives 0.25 and a zero denominator gives null; more than one slash falls
            // through to parseDouble, which fails and gives null.
            if (s.contains("/")) {
                String[] pr = s.split("/");
                if (pr.length == 2) {
                    double den = Double.parseDouble(pr[1]);
                    return den == 0 ? null : Double.parseDouble(pr[0]) / den;
                }
            }
            return Double.parseDouble(s);
        } catch (Exception ignored) {
            return null;
        }
    }


    /**
     * <p>Collect up to 8 warnings over the notes of
     * {@code sections[]}: Carnot / efficiency percentages outside
     * [0,100], probability / R² / cos values outside [0,1], and
     * imbalanced chemical equations in formula notes.</p>
     */
    static List<String> auditNumericAndSignDrift(JSONObject root, JSONArray vision) {
        List<String> issues = new ArrayList<>();
        if (root == null) return issues;
        JSONArray sections = root.optJSONArray("sections");
        if (sections == null) return issues;
        // The limit of eight is checked before each section and each note, and scanning stops once
        // it is reached.
        for (int si = 0; si < sections.length() && issues.size() < 8; si++) {
            JSONObject sec = sections.optJSONObject(si);
            if (sec == null) continue;
            // Each warning is labelled with a Persian word and the section's 1-based index.
            String topic = "\u0628\u062e\u0634 " + (si + 1);
            JSONArray notes = sec.optJSONArray("notes");
            for (int ni = 0; notes != null && ni < notes.length() && issues.size() < 8; ni++) {
                JSONObject n = notes.optJSONObject(ni);
                if (n == null) continue;
                String kind = n.optString("kind", "");
                String text = n.optString("text", "").trim();
                String low = text.toLowerCase(Locale.ROOT);

                // Only the first percentage in a note that names efficiency or Carnot is checked:
                // "eta = 120%" produces a warning.
                if ((low.contains("\u06a9\u0627\u0631\u0646\u0648") || low.contains("carnot") || low.contains("\u0628\u0627\u0632\u062f\u0647"))) {
                    java.util.regex.Matcher m = PCT_NUM.matcher(text);
                    if (m.find()) {
                        Double p = parseFlexibleNumber(m.group(1));
                        if (p != null && (p < 0 || p > 100)) {
                            issues.add(topic + ": \u0628\u0627\u0632\u062f\u0647 \u062e\u0627\u0631\u062c \u0627\u0632 [0,100]% (" + p
                                    + "%) \u0628\u0631\u0631\u0633\u06cc \u0634\u0648\u062f");
                        }
                    }
                }
                // Notes containing a percent sign are left out of the [0,1] check; "P(A) = 1.3"
                // produces a warning, while "R^2 = 0.95" does not.
                if (!text.contains("%")) {
                    java.util.regex.Matcher pm = PROB_ASSIGN.matcher(text);
                    if (pm.find()) {
                        Double v = parseFlexibleNumber(pm.group(1));
                        if (v != null && (v < -1e-4 || v > 1.0001)) {
                            issues.add(topic + ": \u0645\u0642\u062f\u0627\u0631 \u0627\u062d\u062a\u0645\u0627\u0644/R\u00b2/\u0636\u0631\u06cc\u0628 \u062a\u0648\u0627\u0646 \u062e\u0627\u0631\u062c \u0627\u0632 [0,1] ("
                                    + v + ") \u0628\u0631\u0631\u0633\u06cc \u0634\u0648\u062f");
                        }
                    }
                }

                // Formula notes with an arrow are audited with the same routine as healing, and
                // only parseable imbalanced equations are reported, with their detail text.
                if ("formula".equals(kind) && CHEM_ARROW.matcher(text).find()) {
                    BalanceReport eq = auditChemicalEquation(text);
                    if (eq.parseable && !eq.balanced) {
                        issues.add(topic + ": \u0645\u0639\u0627\u062f\u0644\u0647 \u0634\u06cc\u0645\u06cc\u0627\u06cc\u06cc \u0646\u0627\u0645\u0648\u0627\u0632\u0646\u0647 ("
                                + eq.detail + ")");
                    }
                }
            }
        }
        return issues;
    }


    /**
     * Counts occurrences of a command name that are not followed by further letters.
     */
    private static int countCommand(String s, String cmd) {
        Matcher m = Pattern.compile(Pattern.quote(cmd) + "(?![A-Za-z])").matcher(s);
        int c = 0;
        while (m.find()) c++;
        return c;
    }


    /**
     * Mutation and audit tally returned by
     * {@link #verifyAndHealNotes}. Every counter is incremented
     * by one per event.
     *
     * <p><b>Fields:</b></p>
     * <ul>
     * <li>{@link #healedFormulas}: formula notes rewritten in
     *     place, including auto-balanced reactions.</li>
     * <li>{@link #splitMixedFormulas}: mixed Persian prose +
     *     formula texts split into a prose item and a formula
     *     item in that order.</li>
     * <li>{@link #healedInlineStrings}: text fields and table
     *     cells whose inline math was rewritten.</li>
     * <li>{@link #codeBlocksChecked} /
     *     {@link #codeBlocksBalanced}: delimiter sanity
     *     results for {@code kind:code} only.</li>
     * <li>{@link #probTablesChecked} /
     *     {@link #probTablesValid}: probability column audits.</li>
     * <li>{@link #accountingTablesChecked} /
     *     {@link #accountingTablesBalanced} /
     *     {@link #accountingTablesImbalanced}: Dr=Cr audits.</li>
     * <li>{@link #chemEquationsChecked} /
     *     {@link #chemEquationsBalanced} /
     *     {@link #chemEquationsImbalanced}: chemical equation
     *     balance audits.</li>
     * <li>{@link #chemEquationsAutoBalanced}: subset of
     *     {@link #chemEquationsBalanced} repaired by
     *     {@link ChemistryCalculatorEngine#solveBalancedEquation}.</li>
     * </ul>
     */
    static final class VerificationStats {
        int healedFormulas;
        int healedInlineStrings;
        int codeBlocksChecked;
        int codeBlocksBalanced;
        int chemEquationsChecked;
        int chemEquationsBalanced;
        int chemEquationsAutoBalanced;
        int chemEquationsImbalanced;
        int probTablesChecked;
        int probTablesValid;
        int accountingTablesChecked;
        int accountingTablesBalanced;
        int accountingTablesImbalanced;
        int splitMixedFormulas;
    }

    /**
     * Result of auditChemicalEquation: parseable is false when the sides could not be read, in
     * which case balanced is also false and the atom maps may be null; detail is empty, "Balanced"
     * or an "Imbalanced:" list.
     */
    static final class BalanceReport {
        final boolean parseable;
        final boolean balanced;
        final Map<String, Double> leftAtoms;
        final Map<String, Double> rightAtoms;
        final String detail;
        BalanceReport(boolean parseable, boolean balanced,
                      Map<String, Double> l, Map<String, Double> r, String detail) {
            this.parseable = parseable;
            this.balanced = balanced;
            this.leftAtoms = l;
            this.rightAtoms = r;
            this.detail = detail;
        }
    }

    /**
     * Result of the table audits: for accounting tables metricA and metricB are the debit and
     * credit sums, for probability tables they are the sum and 1.0, and both are 0 when applicable
     * is false.
     */
    static final class NumericAuditReport {
        final boolean applicable;
        final boolean valid;
        final double metricA;
        final double metricB;
        final String detail;
        NumericAuditReport(boolean applicable, boolean valid,
                           double metricA, double metricB, String detail) {
            this.applicable = applicable;
            this.valid = valid;
            this.metricA = metricA;
            this.metricB = metricB;
            this.detail = detail;
        }
    }
}
