/*
 * Typesets scientific text without a math engine. toUnicodeScientific turns LaTeX-style markup
 * (\alpha, \times, x^2, v_0, \frac{a}{b}, \sqrt{x}, \ce{H2SO4}, ->) into plain Unicode text;
 * toHtmlInline and toHtmlDisplayMath produce escaped HTML with <sup>/<sub> and fraction spans.
 * normalizeScientific brings "E° = 0.34 V" style standard potentials into the one form that
 * STANDARD_POTENTIAL matches (E^\circ, " = ", no-break space before the unit).
 */
package ir.jalderex.cornellnotes;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MathTypesetter {
    /** A standard electrode potential such as "E°(Cu2+/Cu) = +0.34 V", raw or normalized. */
    static final Pattern STANDARD_POTENTIAL = Pattern.compile(
            "E(?:\u00b0|\\^\\\\circ|\\^\\{\\\\circ\\}|\\^\u00b0|\\^0)"
                    + "(?:_\\{[^{}=\\n]{1,40}\\}|_?\\([^()=\\n]{1,40}\\))?"
                    + "[ \u00a0]*=[ \u00a0]*[+\\-\u2212]?[ \u00a0]*\\d+(?:[.,]\\d+)?[ \u00a0]?m?V(?![A-Za-z])");

    /**
     * These private-use characters mark script and fraction boundaries through structure; toHtml
     * turns them into tags at the very end. Any of them already present in the input gets
     * rewritten the same way.
     */
    private static final String SUP_OPEN = "\uE101", SUP_CLOSE = "\uE102";
    private static final String SUB_OPEN = "\uE103", SUB_CLOSE = "\uE104";
    private static final String FRAC_OPEN = "\uE105", FRAC_MID = "\uE106", FRAC_CLOSE = "\uE107";

    /**
     * SUP_FROM and SUP_TO are parallel: the character at index i of FROM becomes the character at
     * index i of TO. Both hold 21 characters, and the SUB pair holds 29. mapAll reads TO at FROM's
     * index, so adding to one string without the other throws.
     */
    private static final String SUP_FROM = "0123456789+-=()niaeox";
    private static final String SUP_TO = "\u2070\u00b9\u00b2\u00b3\u2074\u2075\u2076\u2077\u2078\u2079"
            + "\u207a\u207b\u207c\u207d\u207e\u207f\u2071\u1d43\u1d49\u1d52\u02e3";
    private static final String SUB_FROM = "0123456789+-=()aeoxhklmnpstir";
    private static final String SUB_TO = "\u2080\u2081\u2082\u2083\u2084\u2085\u2086\u2087\u2088\u2089"
            + "\u208a\u208b\u208c\u208d\u208e\u2090\u2091\u2092\u2093\u2095\u2096\u2097\u2098\u2099"
            + "\u209a\u209b\u209c\u1d62\u1d63";

    /**
     * Keys are command names without the backslash. Some names map to themselves (log, sin, max)
     * so that only the backslash is dropped; a name missing here keeps its bare letters.
     */
    private static final Map<String, String> SYMBOLS = new HashMap<>();
    static {
        String[] pairs = {
                "alpha", "\u03b1", "beta", "\u03b2", "gamma", "\u03b3", "delta", "\u03b4",
                "epsilon", "\u03b5", "varepsilon", "\u03b5", "zeta", "\u03b6", "eta", "\u03b7",
                "theta", "\u03b8", "vartheta", "\u03d1", "iota", "\u03b9", "kappa", "\u03ba",
                "lambda", "\u03bb", "mu", "\u03bc", "nu", "\u03bd", "xi", "\u03be", "pi", "\u03c0",
                "rho", "\u03c1", "sigma", "\u03c3", "tau", "\u03c4", "upsilon", "\u03c5",
                "phi", "\u03c6", "varphi", "\u03c6", "chi", "\u03c7", "psi", "\u03c8", "omega", "\u03c9",
                "Gamma", "\u0393", "Delta", "\u0394", "Theta", "\u0398", "Lambda", "\u039b",
                "Xi", "\u039e", "Pi", "\u03a0", "Sigma", "\u03a3", "Phi", "\u03a6", "Psi", "\u03a8",
                "Omega", "\u03a9", "times", "\u00d7", "cdot", "\u00b7", "div", "\u00f7",
                "pm", "\u00b1", "mp", "\u2213", "leq", "\u2264", "le", "\u2264", "geq", "\u2265",
                "ge", "\u2265", "neq", "\u2260", "ne", "\u2260", "approx", "\u2248", "sim", "\u223c",
                "simeq", "\u2243", "equiv", "\u2261", "propto", "\u221d", "infty", "\u221e",
                "partial", "\u2202", "nabla", "\u2207", "sum", "\u2211", "prod", "\u220f",
                "int", "\u222b", "oint", "\u222e", "to", "\u2192", "rightarrow", "\u2192",
                "longrightarrow", "\u27f6", "leftarrow", "\u2190", "Rightarrow", "\u21d2",
                "Leftarrow", "\u21d0", "Leftrightarrow", "\u21d4", "leftrightarrow", "\u2194",
                "rightleftharpoons", "\u21cc", "uparrow", "\u2191", "downarrow", "\u2193",
                "degree", "\u00b0", "circ", "\u2218", "angle", "\u2220", "perp", "\u22a5",
                "parallel", "\u2225", "in", "\u2208", "notin", "\u2209", "cdots", "\u22ef",
                "ldots", "\u2026", "dots", "\u2026", "hbar", "\u0127", "ell", "\u2113",
                "prime", "\u2032", "langle", "\u27e8", "rangle", "\u27e9", "AA", "\u00c5",
                "therefore", "\u2234", "forall", "\u2200", "exists", "\u2203", "cup", "\u222a",
                "cap", "\u2229", "subset", "\u2282", "subseteq", "\u2286", "emptyset", "\u2205",
                "neg", "\u00ac", "land", "\u2227", "lor", "\u2228", "sqrt", "\u221a",
                "percent", "%", "quad", " ", "qquad", "  ", "log", "log", "ln", "ln",
                "sin", "sin", "cos", "cos", "tan", "tan", "exp", "exp", "lim", "lim", "max", "max",
                "min", "min"};
        // Stepping by two with i + 1 < length drops a trailing unpaired key. A repeated key keeps
        // its last value.
        for (int i = 0; i + 1 < pairs.length; i += 2) SYMBOLS.put(pairs[i], pairs[i + 1]);
    }

    /**
     * The letter run is greedy, so "\leq" looks up "leq" rather than "le".
     */
    private static final Pattern COMMAND = Pattern.compile("\\\\([A-Za-z]+)");
    /**
     * Only a group with no inner braces matches; "^{a{b}}" is left for the later brace stripping.
     */
    private static final Pattern SUP_GROUP = Pattern.compile("\\^\\{([^{}]*)\\}");
    private static final Pattern SUB_GROUP = Pattern.compile("_\\{([^{}]*)\\}");
    /**
     * Takes an optional minus, digits and an optional trailing sign ("^-12", "^2+"), a lone sign,
     * or one letter not followed by another letter. So "x^ab" is not touched.
     */
    private static final Pattern SUP_SHORT = Pattern.compile("\\^(-?[0-9]+[+\\-]?|[+\\-]|[A-Za-z])(?![A-Za-z])");
    /**
     * The lookbehind needs a letter, digit, closing bracket or Greek letter before the underscore,
     * so "v_0" becomes v₀. The lookahead skips words such as "snake_case", where the single letter
     * is followed by more letters.
     */
    private static final Pattern SUB_SHORT = Pattern.compile("(?<=[A-Za-z0-9)\\]}\u0370-\u03ff])_([0-9]+|[A-Za-z])(?![A-Za-z0-9])");
    /**
     * A token is 1 to 12 units, each an element-like symbol with an optional count or a
     * parenthesised group with a count. It must not touch letters, digits, '_', '^' or a backslash
     * on either side; "H2SO4" reads as H2, S, O4.
     */
    private static final Pattern CHEM_TOKEN = Pattern.compile(
            "(?<![A-Za-z0-9_^\\\\])((?:[A-Z][a-z]?[0-9]*|\\((?:[A-Z][a-z]?[0-9]*)+\\)[0-9]*){1,12})(?![A-Za-z0-9])");
    private static final Pattern ELEMENT_DIGITS = Pattern.compile("([A-Za-z)\\]])([0-9]+)");
    /**
     * The charge must end the token: it is followed by the end of the text, whitespace or closing
     * punctuation. In "Cu2+", group 1 is 'u' and group 2 is "2+".
     */
    private static final Pattern CHARGE_END = Pattern.compile("([A-Za-z)\\]])([0-9]*[+\\-])(?=$|\\s|[)\\],;])");

    private MathTypesetter() {}

    /** Plain Unicode text; callers escape it themselves. */
    static String toUnicodeScientific(String value) {
        // Null and empty input both give "".
        if (value == null || value.isEmpty()) return "";
        String s = structure(value, false);
        s = s.replace(SUP_OPEN, "^(").replace(SUP_CLOSE, ")")
                .replace(SUB_OPEN, "_(").replace(SUB_CLOSE, ")");
        // Braces are stripped only after structure has consumed every group it could parse. Runs
        // of two or more spaces collapse here, so \qquad ends up as a single space.
        return s.replace("{", "").replace("}", "").replaceAll("[ \\t]{2,}", " ").trim();
    }

    /** Same text as toUnicodeScientific, with the E° prefix, " = " and a no-break space before V. */
    static String normalizeScientific(String value) {
        if (value == null) return "";
        // Java's \s does not match U+00A0, so a no-break space that is already present survives
        // this and the next steps.
        String t = value.trim().replace('\u2212', '-').replaceAll("\\s+", " ");
        // Only a leading E is rewritten: E°, E^0, E^o and E^{\circ} all become E^\circ. The
        // doubled backslash in the replacement yields one literal backslash.
        t = t.replaceFirst("^E(?:\u00b0|\\^\\{?(?:\\\\circ|\u00b0|0|o)\\}?)", "E^\\\\circ");
        t = t.replaceAll("\\s*=\\s*", " = ");
        // "0.34V" and "0.34 V" both become "0.34" plus a no-break space plus "V". An existing
        // no-break space blocks the match, so a second call changes nothing.
        t = t.replaceAll("(\\d)\\s*(m?V)(?![A-Za-z])", "$1\u00a0$2");
        return t;
    }

    /** Removes zero-width marks and turns \( \) \[ \] delimiters into $ so inline math is found. */
    static String cleanInlineInput(String value) {
        if (value == null) return "";
        // Opening and closing delimiters both become "$", so "\[x\]" becomes "$x$". The "$$"
        // collapse runs after that mapping, so display delimiters end up as single dollars too.
        return value.replace("\u200b", "").replace("\ufeff", "")
                .replace("\\(", "$").replace("\\)", "$")
                .replace("\\[", "$").replace("\\]", "$")
                .replace("$$", "$")
                .replaceAll("[ \\t]{2,}", " ")
                .trim();
    }

    /** Escaped HTML for running text: scripts become <sup>/<sub>, commands become symbols. */
    static String toHtmlInline(String value) {
        if (value == null || value.isEmpty()) return "";
        return toHtml(structure(value, true));
    }

    /** Escaped HTML for a math expression, with \frac as fraction spans. */
    static String toHtmlDisplayMath(String value) {
        if (value == null || value.isEmpty()) return "";
        String html = toHtml(structure(value, true)).trim();
        // A result that is empty after trimming gets no wrapper span.
        return html.isEmpty() ? "" : "<span class='math'>" + html + "</span>";
    }

    private static String toHtml(String s) {
        // Braces go before escaping, and '&' is escaped first so the entities added after it are
        // not escaped twice. Sentinels are swapped for tags only after escaping, so the generated
        // markup stays unescaped.
        String e = s.replace("{", "").replace("}", "")
                .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
        return e.replace(SUP_OPEN, "<sup>").replace(SUP_CLOSE, "</sup>")
                .replace(SUB_OPEN, "<sub>").replace(SUB_CLOSE, "</sub>")
                .replace(FRAC_OPEN, "<span class='frac'><span class='num'>")
                .replace(FRAC_MID, "</span><span class='den'>")
                .replace(FRAC_CLOSE, "</span></span>");
    }

    /*
     * Shared pass: delimiters, structural commands, symbols and operators. Scripts that map to
     * Unicode characters are mapped in plain mode; the rest are marked with private-use
     * sentinels that toHtml or toUnicodeScientific turn into their final form.
     */
    private static String structure(String value, boolean html) {
        // Every '$' is dropped, including literal dollars. \left and \right are removed only when
        // no letter follows, which keeps \leftarrow. Escaped braces become parentheses so they
        // never act as groups.
        String s = value.replace("$", "")
                .replaceAll("\\\\left(?![A-Za-z])", "").replaceAll("\\\\right(?![A-Za-z])", "").replace("\\displaystyle", "")
                .replace("\\,", " ").replace("\\;", " ").replace("\\:", " ").replace("\\!", "")
                .replace("\\ ", " ").replace("\\%", "%").replace("\\{", "(").replace("\\}", ")");
        // A degree written as ^\circ becomes ° here, before the symbol pass would turn a bare
        // \circ into ∘.
        s = s.replaceAll("\\^\\{?\\\\circ\\}?", "\u00b0");
        // \ce runs first so its content gets chemistry handling before the general passes change
        // it. The text-style commands that follow simply unwrap their argument.
        s = replaceCommand(s, "ce", 1, html);
        for (String text : new String[] {"text", "mathrm", "mathbf", "mathit", "operatorname", "textbf", "mathcal"}) {
            s = replaceCommand(s, text, 1, html);
        }
        s = replaceCommand(s, "sqrt", 1, html);
        s = replaceCommand(s, "vec", 1, html);
        s = replaceCommand(s, "hat", 1, html);
        s = replaceCommand(s, "bar", 1, html);
        // Fractions come after \sqrt, so a root inside a numerator is already typeset.
        // replaceCommand rescans from each replacement, so nested \frac calls are resolved too.
        s = replaceCommand(s, "frac", 2, html);
        s = replaceCommand(s, "dfrac", 2, html);
        s = replaceCommand(s, "tfrac", 2, html);
        Matcher m = COMMAND.matcher(s);
        StringBuffer sb = new StringBuffer();
        // Any command left over, including one whose braces failed to parse, becomes its symbol or
        // its bare name, so an unparsed "\sqrt" still shows √.
        while (m.find()) {
            String sym = SYMBOLS.get(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(sym != null ? sym : m.group(1)));
        }
        m.appendTail(sb);
        // Operators run before HTML escaping, so "->" becomes an arrow rather than "-&gt;".
        s = operators(sb.toString());
        // Braced scripts go first so "^{10}" is not split by SUP_SHORT. In plain mode "x^2" gives
        // x², while "x^{ab}" gives "x^(ab)" because 'b' has no superscript form.
        s = scripts(s, SUP_GROUP, SUP_FROM, SUP_TO, SUP_OPEN, SUP_CLOSE, html);
        s = scripts(s, SUB_GROUP, SUB_FROM, SUB_TO, SUB_OPEN, SUB_CLOSE, html);
        s = scripts(s, SUP_SHORT, SUP_FROM, SUP_TO, SUP_OPEN, SUP_CLOSE, html);
        s = scripts(s, SUB_SHORT, SUB_FROM, SUB_TO, SUB_OPEN, SUB_CLOSE, html);
        // Automatic formula detection is done only for plain text; HTML output gets chemistry only
        // through \ce.
        if (!html) s = chemistry(s);
        return s;
    }

    private static String operators(String s) {
        return s.replace("<=>", "\u21cc").replace("<->", "\u2194").replace("->", "\u2192")
                .replace("=>", "\u21d2").replace(">=", "\u2265").replace("<=", "\u2264")
                .replace("!=", "\u2260").replace("+-", "\u00b1");
    }

    private static String scripts(String s, Pattern p, String from, String to,
                                  String open, String close, boolean html) {
        Matcher m = p.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String body = m.group(1);
            String mapped = html ? null : mapAll(body, from, to);
            // Plain text keeps a script it cannot map as "^b" / "_(ab)".
            String plain = (open.equals(SUP_OPEN) ? "^" : "_") + (body.length() == 1 ? body : "(" + body + ")");
            // HTML mode never maps characters: a script always becomes a sentinel pair, so "x^2"
            // gives x<sup>2</sup>.
            String out = mapped != null ? mapped : html ? open + body + close : plain;
            m.appendReplacement(sb, Matcher.quoteReplacement(out));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String mapAll(String body, String from, String to) {
        // An empty body maps to "", so plain "x^{}" becomes "x".
        if (body.isEmpty()) return "";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (c == '\u2212') c = '-';
            int idx = from.indexOf(c);
            // Mapping is all or nothing: one unmappable character returns null, and the caller
            // keeps the whole script unmapped.
            if (idx < 0) return null;
            out.append(to.charAt(idx));
        }
        return out.toString();
    }

    /** Subscripts element counts and superscripts trailing charges in formula-like tokens. */
    private static String chemistry(String s) {
        Matcher m = CHEM_TOKEN.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String token = m.group(1);
            // A token counts as a formula only if a letter or ')' is followed by a digit, it is
            // not one capital followed by three or more digits, and every symbol in it is an
            // element. So "H2O" becomes H₂O and "B12" becomes B₁₂, while "C200", "CO" and "A4"
            // stay as they are.
            boolean formula = token.matches(".*[A-Za-z)][0-9].*") && !token.matches("[A-Z][0-9]{3,}")
                    && onlyElements(token);
            String out = formula ? chemToken(token) : token;
            m.appendReplacement(sb, Matcher.quoteReplacement(out));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static final java.util.Set<String> ELEMENTS = new java.util.HashSet<>(java.util.Arrays.asList((
            "H He Li Be B C N O F Ne Na Mg Al Si P S Cl Ar K Ca Sc Ti V Cr Mn Fe Co Ni Cu Zn Ga Ge As Se Br Kr "
            + "Rb Sr Y Zr Nb Mo Tc Ru Rh Pd Ag Cd In Sn Sb Te I Xe Cs Ba La Ce Pr Nd Pm Sm Eu Gd Tb Dy Ho Er Tm "
            + "Yb Lu Hf Ta W Re Os Ir Pt Au Hg Tl Pb Bi Po At Rn Fr Ra Ac Th Pa U Np Pu Am Cm Bk Cf Es Fm Md No "
            + "Lr Rf Db Sg Bh Hs Mt Ds Rg Cn Nh Fl Mc Lv Ts Og").split(" ")));
    private static final Pattern SYMBOL = Pattern.compile("[A-Z][a-z]?");

    /** True when every element-like symbol in the token is a real element (so "A4" stays). */
    private static boolean onlyElements(String token) {
        // The optional lowercase letter makes "Co" read as cobalt, while "CO" reads as C and O.
        Matcher m = SYMBOL.matcher(token);
        while (m.find()) if (!ELEMENTS.contains(m.group())) return false;
        return true;
    }

    private static String chemToken(String token) {
        Matcher m = ELEMENT_DIGITS.matcher(token);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // The captured digits always map, so mapAll never returns null here.
            m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + mapAll(m.group(2), SUB_FROM, SUB_TO)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * In plain mode, \ce{SO4^2-} first becomes "SO4²⁻" through SUP_SHORT, then O4 becomes O₄.
     * CHARGE_END runs before the count pass, so in "Cu2+" the 2 belongs to the charge (Cu²⁺)
     * rather than being a subscript.
     */
    private static String chemContent(String body, boolean html) {
        String c = operators(body.trim());
        c = scripts(c, SUP_GROUP, SUP_FROM, SUP_TO, SUP_OPEN, SUP_CLOSE, html);
        c = scripts(c, SUP_SHORT, SUP_FROM, SUP_TO, SUP_OPEN, SUP_CLOSE, html);
        Matcher charge = CHARGE_END.matcher(c);
        StringBuffer sb = new StringBuffer();
        while (charge.find()) {
            String sign = charge.group(2);
            String sup = html ? SUP_OPEN + sign + SUP_CLOSE : mapAll(sign, SUP_FROM, SUP_TO);
            charge.appendReplacement(sb, Matcher.quoteReplacement(charge.group(1) + sup));
        }
        charge.appendTail(sb);
        Matcher m = ELEMENT_DIGITS.matcher(sb.toString());
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String sub = html ? SUB_OPEN + m.group(2) + SUB_CLOSE : mapAll(m.group(2), SUB_FROM, SUB_TO);
            m.appendReplacement(out, Matcher.quoteReplacement(m.group(1) + sub));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** Replaces every \name{a}[{b}] with its typeset form; unbalanced groups are left as they are. */
    private static String replaceCommand(String s, String name, int groups, boolean html) {
        String head = "\\" + name;
        int from = 0;
        while (true) {
            int at = s.indexOf(head, from);
            if (at < 0) return s;
            int pos = at + head.length();
            // A letter right after the name means a longer command: "\textbf" is skipped while
            // "\text" is being handled and is replaced on its own pass.
            if (pos < s.length() && Character.isLetter(s.charAt(pos))) { from = pos; continue; }
            while (pos < s.length() && s.charAt(pos) == ' ') pos++;
            String[] args = new String[groups];
            boolean ok = true;
            for (int g = 0; g < groups && ok; g++) {
                if (pos >= s.length() || s.charAt(pos) != '{') { ok = false; break; }
                int end = closing(s, pos);
                if (end < 0) { ok = false; break; }
                args[g] = s.substring(pos + 1, end);
                pos = end + 1;
            }
            // A missing or unbalanced group leaves this occurrence untouched and moves the search
            // past its name.
            if (!ok) { from = at + head.length(); continue; }
            String out;
            switch (name) {
                case "ce": out = chemContent(args[0], html); break;
                // A radicand of more than one character is bracketed: \sqrt{2} gives √2,
                // \sqrt{x+1} gives √(x+1).
                case "sqrt": out = "\u221a" + (args[0].length() > 1 ? "(" + args[0] + ")" : args[0]); break;
                // Combining marks are appended after the argument and attach to its last
                // character.
                case "vec": out = args[0] + "\u20d7"; break;
                case "hat": out = args[0] + "\u0302"; break;
                case "bar": out = args[0] + "\u0304"; break;
                case "frac": case "dfrac": case "tfrac":
                    // In plain mode \frac{a+b}{2} becomes "(a+b)/2" through wrap.
                    out = html ? FRAC_OPEN + args[0] + FRAC_MID + args[1] + FRAC_CLOSE
                            : wrap(args[0]) + "/" + wrap(args[1]);
                    break;
                default: out = args[0]; break;
            }
            s = s.substring(0, at) + out + s.substring(pos);
            from = at;
        }
    }

    private static String wrap(String part) {
        String p = part.trim();
        // The part is trimmed and left bare only if it holds just letters, digits, dots, Greek
        // letters or backslashes; anything else is bracketed.
        return p.matches("[A-Za-z0-9.\u0370-\u03ff\\\\]+") ? p : "(" + p + ")";
    }

    /**
     * Expects s.charAt(open) to be '{' and counts depth from there. It returns the index of the
     * matching '}', or -1 if the text ends before the group closes.
     */
    private static int closing(String s, int open) {
        int depth = 0;
        for (int i = open; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '{') depth++;
            else if (c == '}' && --depth == 0) return i;
        }
        return -1;
    }
}
