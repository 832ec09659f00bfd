/*
 * Finds equations in Persian or English free text, whether spoken or typed, and rewrites them in
 * compact math notation. extract folds every Unicode digit to ASCII, then EQUATION picks out a
 * left side (a symbol with an optional subscript and power), an equals phrase and a right side
 * that runs up to punctuation. Each side passes through normalize, which turns operator words,
 * aliases and subscript digits into plain tokens. TOKEN then splits the result and Parser rebuilds
 * it with ·, √, superscripts and subscript digits. If either side fails to tokenize or parse, the
 * whole match is dropped.
 */
package ir.jalderex.cornellnotes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SpokenMath {
    private static final String INDEX = "(?:[0-9]{1,3}|[\u2080-\u2089]{1,3}|صفر|یک|دو|سه|چهار|پنج|شش|هفت|هشت|نه|ده|zero|one|two|three|four|five|six|seven|eight|nine|ten)";
    private static final String SYMBOL = "(?:[A-Za-z\u03b1-\u03c9\u0391-\u03a9]|ایکس|وای|زد|وی|آی|آر|پی|تی|اف|ام|سی|آلفا|بتا|دلتا)";
    /**
     * Insertion-ordered, so normalize applies the aliases in the order the static block adds them.
     * A later key never sees text that an earlier key has already replaced.
     */
    private static final Map<String, String> ALIASES = new LinkedHashMap<>();
    /**
     * Group 1 is the left side and group 2 the right side. Group 2 is lazy and at most 256
     * characters, ending at the first comma, semicolon, question or exclamation mark, newline, or
     * a period not followed by a digit, so "x = 3.5." keeps 3.5. The lookbehind stops a symbol
     * from starting inside a longer word or number.
     */
    private static final Pattern EQUATION = Pattern.compile("(?<![\\p{L}\\p{N}])((?:" + SYMBOL + ")(?:(?:\\s+(?:اندیس|زیروند|subscript)\\s+|_)" + INDEX + "|[\u2080-\u2089]{1,3})?(?:\\s+(?:به توان|to the power of)\\s+" + INDEX + "|\\s+(?:squared|cubed)|[\u00b2\u00b3])?)\\s*(?:=|برابر(?: است)? با|مساوی(?: است)? با|equals|is equal to)\\s*(.{1,256}?)(?=[,،؛;!?؟\\n]|\\.(?!\\p{Nd})|$)", Pattern.CASE_INSENSITIVE);
    /**
     * Identifiers start with a Latin or Greek letter and are at most 8 characters long; numbers
     * may have a fraction. Both the ASCII hyphen and U+2212 are minus tokens.
     */
    private static final Pattern TOKEN = Pattern.compile("[A-Za-z\u03b1-\u03c9\u0391-\u03a9][A-Za-z\u03b1-\u03c9\u0391-\u03a90-9_]{0,7}|[0-9]+(?:\\.[0-9]+)?|[()+*/^\u2212-]|√|[\u210f\u2207\u2202\u221e]");

    static {
        // Number words map to digit strings, so a spoken index or operand tokenizes as a number.
        alias("ایکس", "x");
        alias("وای", "y");
        alias("زد", "z");
        alias("وی", "V");
        alias("آی", "I");
        alias("آر", "R");
        alias("پی", "P");
        alias("تی", "T");
        alias("اف", "F");
        alias("ام", "m");
        alias("سی", "c");
        alias("آلفا", "\u03b1");
        alias("بتا", "\u03b2");
        alias("گاما", "\u03b3");
        alias("دلتا", "\u0394");
        alias("اپسیلون", "\u03b5");
        alias("تتا", "\u03b8");
        alias("\u0644\u0627\u0646\u062f\u0627", "\u03bb");
        alias("لامبدا", "\u03bb");
        alias("مو", "\u03bc");
        alias("\u0645\u06cc\u0648", "\u03bc");
        alias("نو", "\u03bd");
        alias("\u067e\u0627\u06cc", "\u03c0");
        alias("رو", "\u03c1");
        alias("سیگما", "σ");
        alias("\u062a\u0627\u0648", "τ");
        alias("فی", "\u03c6");
        alias("پسی", "ψ");
        alias("\u0633\u0627\u06cc", "\u03c8");
        alias("امگا", "\u03c9");
        alias("\u0627\u0686 \u0628\u0627\u0631", "\u210f");
        alias("اچ خط", "\u210f");
        alias("نابلا", "∇");
        alias("رند", "\u2202");
        alias("بی نهایت", "\u221e");
        alias("صفر", "0");
        alias("یک", "1");
        alias("دو", "2");
        alias("سه", "3");
        alias("چهار", "4");
        alias("پنج", "5");
        alias("شش", "6");
        alias("هفت", "7");
        alias("هشت", "8");
        alias("نه", "9");
        alias("ده", "10");
        // The array position is the value, so "three" at index 3 maps to "3".
        String[] words = {"zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten"};
        for (int i = 0; i < words.length; i++) {
            alias(words[i], Integer.toString(i));
        }
    }

    private SpokenMath() {
    }

    /**
     * Returns the equations in the order found, each as "left = right". The list is empty when
     * nothing matches, and a null text throws NullPointerException from codePoints.
     */
    static List<String> extract(String text) {
        StringBuilder source = new StringBuilder();
        // Any Unicode digit becomes ASCII; the Arabic decimal separator becomes '.'.
        text.codePoints().forEach(code -> {
            if (Character.isDigit(code)) {
                // append(int) writes the numeric value in decimal, so any script's digit five
                // becomes "5".
                source.append(Character.digit(code, 10));
            } else {
                source.appendCodePoint(code == 0x066b ? '.' : code == 0x0020 ? 0x0020 : code);
            }
        });
        Matcher matcher = EQUATION.matcher(source);
        List<String> found = new ArrayList<>();
        while (matcher.find()) {
            // Skip matches that continue an expression already in progress.
            if (source.substring(0, matcher.start()).matches("(?s).*[+\u2212*/^·×=()0-9]\\s*$")) {
                continue;
            }
            String left = parse(matcher.group(1));
            if (left == null) {
                continue;
            }
            // A trailing standalone است is dropped before parsing, because it would otherwise be
            // an untokenizable leftover.
            String right = parse(matcher.group(2).trim().replaceFirst("\\s+است$", ""));
            if (right != null) {
                found.add(left + " = " + right);
            }
        }
        return found;
    }

    /**
     * Returns null if non-whitespace text lies between or after tokens, if there are no tokens or
     * more than 70, if the parser throws, or if it stops before the last token.
     */
    private static String parse(String raw) {
        String normalized = normalize(raw);
        List<String> tokens = new ArrayList<>();
        Matcher token = TOKEN.matcher(normalized);
        int position = 0;
        while (token.find()) {
            if (!normalized.substring(position, token.start()).trim().isEmpty()) {
                return null;
            }
            tokens.add(token.group());
            position = token.end();
        }
        if (!normalized.substring(position).trim().isEmpty() || tokens.isEmpty() || tokens.size() > 70) {
            return null;
        }
        try {
            Parser parser = new Parser(tokens);
            String output = parser.sum(0);
            // For example, "2 3" parses as "2" with at = 1, which leaves a token unread, so it is
            // rejected.
            return parser.at == tokens.size() ? output : null;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Operator words are replaced before aliases and subscript joining run. For example, "ایکس
     * اندیس دو" becomes "x اندیس 2" after the aliases and then "x_2".
     */
    private static String normalize(String text) {
        String output = text
            .replaceAll("(?i)\\b(?:multiplied by|times)\\b|ضرب\\s*در", " * ")
            .replaceAll("(?i)\\b(?:divided by|over)\\b|تقسیم\\s*بر|به\\s*روی|بر\\s*روی", " / ")
            .replaceAll("(?i)\\bplus\\b|به\\s*(?:علاوه|اضافه)|جمع\\s*با", " + ")
            .replaceAll("(?i)\\bminus\\b|منهای|منفی", " \u2212 ")
            .replaceAll("(?i)به\\s*توان|\\bto the power of\\b", " ^ ")
            .replaceAll("(?i)\\bsquared\\b", " ^ 2 ")
            .replaceAll("(?i)\\bcubed\\b", " ^ 3 ")
            .replaceAll("(?i)\\b(?:open parenthesis|open bracket)\\b|پرانتز\\s*باز", "(")
            .replaceAll("(?i)\\b(?:close parenthesis|close bracket)\\b|پرانتز\\s*بسته", ")")
            .replaceAll("(?i)\\bsquare root of\\b|ریشه\\s*دوم|جذر|رادیکال", "√")
            .replace('\u00d7', '*')
            .replace('\u00b7', '*')
            .replace("\u00b2", "^2 ")
            .replace("\u00b3", "^3 ");
        for (Map.Entry<String, String> replacement : ALIASES.entrySet()) {
            output = output.replaceAll("(?i)(?<![\\p{L}\\p{N}])" + replacement.getKey() + "(?![\\p{L}\\p{N}])", replacement.getValue());
        }
        // Drops a subscript word that is followed by Unicode subscript digits.
        output = output.replaceAll("([A-Za-z\u03b1-\u03c9\u0391-\u03a9])\\s+(?:اندیس|زیروند|(?i:subscript))\\s+(?=[\u2080-\u2089])", "$1");
        // Joins a letter, a subscript word and a digit run of 1 to 3 digits into the underscore
        // form that TOKEN keeps as one identifier.
        output = output.replaceAll("([A-Za-z\u03b1-\u03c9\u0391-\u03a9])\\s+(?:اندیس|زیروند|(?i:subscript))\\s+([0-9]{1,3})", "$1_$2");
        // Unicode subscript digits become "_" followed by ASCII digits.
        Matcher subscript = Pattern.compile("[\u2080-\u2089]+").matcher(output);
        StringBuffer buffer = new StringBuffer();
        while (subscript.find()) {
            StringBuilder value = new StringBuilder("_");
            for (char digit : subscript.group().toCharArray()) {
                // The offset from U+2080 is the digit value, so "x₁₂" becomes "x_12".
                value.append((char) ('0' + (digit - '\u2080')));
            }
            subscript.appendReplacement(buffer, value.toString());
        }
        subscript.appendTail(buffer);
        return buffer.toString();
    }

    private static void alias(String key, String value) {
        ALIASES.put(key, value);
    }

    /**
     * A recursive-descent parser over the token list. The shared cursor at is advanced only by
     * take and by power. Precedence rises from sum through product to power, and each level
     * returns the rendered text of what it consumed.
     */
    private static final class Parser {
        final List<String> tokens;
        int at;

        Parser(List<String> tokens) {
            this.tokens = tokens;
        }

        boolean take(String expected) {
            if (at < tokens.size() && tokens.get(at).equals(expected)) {
                at++;
                return true;
            }
            return false;
        }

        /**
         * depth counts nesting through parentheses, unary minus, roots and exponents. power throws
         * once depth exceeds 12, which bounds the recursion.
         */
        String sum(int depth) {
            String value = product(depth);
            while (at < tokens.size() && (tokens.get(at).equals("+") || tokens.get(at).equals("\u2212") || tokens.get(at).equals("-"))) {
                value = value + " " + tokens.get(at++) + " " + product(depth);
            }
            return value;
        }

        String product(int depth) {
            String value = power(depth);
            while (at < tokens.size() && (tokens.get(at).equals("*") || tokens.get(at).equals("/"))) {
                String operator = tokens.get(at++);
                // Multiplication is rendered as a middle dot, e.g. "a * b" becomes "a · b".
                value += " " + (operator.equals("*") ? "\u00b7" : "/") + " " + power(depth);
            }
            return value;
        }

        String power(int depth) {
            // Also throws when the tokens run out, so a dangling operator such as "x +" fails the
            // whole side.
            if (depth > 12 || at >= tokens.size()) {
                throw new IllegalArgumentException();
            }
            String value;
            // The operand of unary minus is itself a power, so "− x ^ 2" renders as "−x²", with
            // the square applied before the negation.
            if (take("\u2212") || take("-")) {
                value = "\u2212" + power(depth + 1);
            } else if (take("√")) {
                value = "√(" + power(depth + 1) + ")";
            } else if (take("(")) {
                value = "(" + sum(depth + 1) + ")";
                if (!take(")")) {
                    throw new IllegalArgumentException();
                }
            } else {
                // A stray ")", "*" or "/" reaching this point fails the pattern below and is
                // rejected.
                String next = tokens.get(at++);
                if (!next.matches("[A-Za-z\u03b1-\u03c9\u0391-\u03a9][A-Za-z\u03b1-\u03c9\u0391-\u03a90-9_]{0,7}|[0-9]+(?:\\.[0-9]+)?|[\u210f\u2207\u2202\u221e]")) {
                    throw new IllegalArgumentException();
                }
                // "_12" becomes Unicode subscript digits.
                Matcher subscript = Pattern.compile("_([0-9]{1,3})").matcher(next);
                StringBuffer buffer = new StringBuffer();
                while (subscript.find()) {
                    StringBuilder digits = new StringBuilder();
                    for (char digit : subscript.group(1).toCharArray()) {
                        digits.append((char) ('\u2080' + (digit - '0')));
                    }
                    subscript.appendReplacement(buffer, digits.toString());
                }
                subscript.appendTail(buffer);
                value = buffer.toString();
            }
            if (take("^")) {
                // The exponent is parsed by power, so it is right-associative. "2 ^ 3 ^ 2" renders
                // as "2^(3²)".
                String exponent = power(depth + 1);
                // Exponents 2 and 3 become superscripts; any other exponent is wrapped, e.g. "x ^
                // n" becomes "x^(n)".
                value += exponent.equals("2") ? "\u00b2" : exponent.equals("3") ? "\u00b3" : "^(" + exponent + ")";
            }
            return value;
        }
    }
}
