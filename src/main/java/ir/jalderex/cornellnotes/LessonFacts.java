/*
 * Checks whether a translated text keeps the surface features of its source: its numeric
 * quantities with their units, whether it has any negation, and the order of its relation and
 * hedge words. It also flags contrast phrases that appear only in the translation. Each check runs
 * the same extractor over both texts and compares the results, so both sides are always normalized
 * the same way. Quantities become canonical strings made from a BigDecimal plus a unit symbol from
 * unit. Relations become lists of integer ids, where each id is an index into RELATIONS. The only
 * shared state is a set of immutable compiled patterns, so the checks can be called in any order.
 */
package ir.jalderex.cornellnotes;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Deterministic guards that compare the form of two texts. They cannot decide truth, accuracy, or
 * scientific relevance.
 */
final class LessonFacts {
    /**
     * Group 1 is an optionally signed number written in the decimal digits of any script, with
     * optional three-digit groups and an optional fraction. Group 2 is an optional unit.
     * Alternatives are tried in order, and the closing lookahead rejects a unit that runs into a
     * further letter or digit. Because "/" passes that lookahead, "km/h" and "m/s" must stay
     * before "km" and "m". In "5 miles" no alternative passes, the optional group is skipped, and
     * only "5" is captured. The pattern is case sensitive, so "MG" is not read as a unit.
     */
    private static final Pattern QUANTITY = Pattern.compile(
            "([+\\u2212-]?\\p{Nd}+(?:[,\\u066c]\\p{Nd}{3})*(?:[.\\u066b]\\p{Nd}+)?)"
                    + "(?:\\s*("
                    + "%|\\u066a|percent|\\u062f\\u0631\\u0635\\u062f"
                    + "|mmol/L|millimol/L|mol/L|molar|\\u0645\\u06cc\\u0644\\u06cc[ \\u200c]\\u0645\\u0648\\u0644\\u0627\\u0631|\\u0645\\u0648\\u0644\\u0627\\u0631"
                    + "|km/h|m/s|cm/s|mm/s|millimeters?|centimeters?|kilometers?|meters?|\\u0645\\u06cc\\u0644\\u06cc[ \\u200c]\\u0645\\u062a\\u0631|\\u0633\\u0627\\u0646\\u062a\\u06cc[ \\u200c]\\u0645\\u062a\\u0631|\\u06a9\\u06cc\\u0644\\u0648\\u0645\\u062a\\u0631|\\u0645\\u062a\\u0631"
                    + "|micrometers?|nanometers?|\\u0646\\u0627\\u0646\\u0648\\u0645\\u062a\\u0631|\\u0645\\u06cc\\u06a9\\u0631\\u0648\\u0645\\u062a\\u0631|\\u00b5m|\\u03bcm|nm|mm|cm|km|m"
                    + "|kilograms?|grams?|milligrams?|micrograms?|\\u06a9\\u06cc\\u0644\\u0648\\u06af\\u0631\\u0645|\\u0645\\u06cc\\u0644\\u06cc[ \\u200c]?\\u06af\\u0631\\u0645|\\u0645\\u06cc\\u06a9\\u0631\\u0648\\u06af\\u0631\\u0645|\\u06af\\u0631\\u0645|kg|mg|g"
                    + "|milliliters?|microliters?|liters?|\\u0645\\u06cc\\u0644\\u06cc[ \\u200c]?\\u0644\\u06cc\\u062a\\u0631|\\u0645\\u06cc\\u06a9\\u0631\\u0648\\u0644\\u06cc\\u062a\\u0631|\\u0644\\u06cc\\u062a\\u0631|\\u00b5L|\\u03bcL|mL|L"
                    + "|milliamperes?|microamperes?|amperes?|amps?|\\u0645\\u06cc\\u0644\\u06cc[ \\u200c]?\\u0622\\u0645\\u067e\\u0631|\\u0645\\u06cc\\u06a9\\u0631\\u0648\\u0622\\u0645\\u067e\\u0631|\\u0622\\u0645\\u067e\\u0631|mA|\\u00b5A|\\u03bcA|A"
                    + "|millivolts?|volts?|\\u0648\\u0644\\u062a|mV|V"
                    + "|kPa|MPa|hPa|Pa|bar|atm"
                    + "|kilojoules?|joules?|kilocalories?|calories?|\\u06a9\\u06cc\\u0644\\u0648\\u0698\\u0648\\u0644|\\u0698\\u0648\\u0644|kJ|J|kcal|cal"
                    + "|kilowatts?|watts?|\\u06a9\\u06cc\\u0644\\u0648\\u0648\\u0627\\u062a|\\u0648\\u0627\\u062a|kW|W"
                    + "|gigahertz|megahertz|kilohertz|hertz|\\u06af\\u06cc\\u06af\\u0627\\u0647\\u0631\\u062a\\u0632|\\u0645\\u06af\\u0627\\u0647\\u0631\\u062a\\u0632|\\u06a9\\u06cc\\u0644\\u0648\\u0647\\u0631\\u062a\\u0632|\\u0647\\u0631\\u062a\\u0632|GHz|MHz|kHz|Hz"
                    + "|hours?|minutes?|seconds?|milliseconds?|h|"
                    + "\\u062b\\u0627\\u0646\\u06cc\\u0647|\\u062f\\u0642\\u06cc\\u0642\\u0647|\\u0633\\u0627\\u0639\\u062a|\\u0645\\u06cc\\u0644\\u06cc[ \\u200c]?\\u062b\\u0627\\u0646\\u06cc\\u0647|ms|s"
                    + "|degrees?\\s*[CF]|celsius|fahrenheit|\\u062f\\u0631\\u062c\\u0647[ \\u200c]?\\u0633\\u0644\\u0633\\u06cc\\u0648\\u0633|\\u062f\\u0631\\u062c\\u0647[ \\u200c]?\\u0633\\u0627\\u0646\\u062a\\u06cc\\u06af\\u0631\\u0627\\u062f|\\u062f\\u0631\\u062c\\u0647|\\u00b0C|\\u00b0F|\\u2103|\\u2109|K"
                    + ")(?![\\p{L}\\p{Nd}]))?");

    /**
     * Matches one negator. English words and n't contractions (with a straight or curly
     * apostrophe) are bounded by \b, and the non-Latin forms are bounded by lookarounds that
     * forbid a neighbouring letter. CASE_INSENSITIVE without UNICODE_CASE folds only ASCII
     * letters.
     */
    private static final Pattern NEGATION = Pattern.compile(
            "\\b(?:no|not|never|without|cannot|[a-z]+n['\\u2019]t)\\b|"
                    + "(?<![\\p{L}])(?:\\u0646\\u0647|\\u0647\\u0631\\u06af\\u0632|\\u0628\\u062f\\u0648\\u0646"
                    + "|\\u0641\\u0627\\u0642\\u062f|\\u0646\\u06cc\\u0633\\u062a[\\u0646\\u0645\\u062f]?|\\u0646\\u0628\\u0627\\u06cc\\u062f"
                    + "|\\u0646\\u0634\\u0648\\u062f|\\u0646\\u0634\\u0648\\u0646\\u062f|\\u0646\\u0628\\u0627\\u0634\\u062f|\\u0646\\u0628\\u0627\\u0634\\u0646\\u062f"
                    + "|\\u0646\\u062f\\u0627\\u0631(?:\\u062f|\\u0646\\u062f|\\u0645|\\u06cc|\\u06cc\\u0645|\\u06cc\\u062f)|\\u0646\\u0628\\u0648\\u062f(?:\\u0645|\\u06cc|\\u06cc\\u0645|\\u06cc\\u062f|\\u0646\\u062f)?"
                    + "|\\u0646\\u0634\\u062f(?:\\u0645|\\u06cc|\\u06cc\\u0645|\\u06cc\\u062f|\\u0646\\u062f)?|\\u0646\\u0645\\u06cc[ \\u200c]?[\\p{L}]+)"
                    + "(?![\\p{L}])",
            Pattern.CASE_INSENSITIVE);
    /**
     * Used both by addsComparison and as relation id RELATIONS.length in relationSequence, so
     * adding or dropping a contrast phrase also changes the relation sequence.
     */
    private static final Pattern ENGLISH_CONTRAST = Pattern.compile(
            "\\b(?:unlike|versus|whereas|rather than|compared (?:with|to)|in contrast)\\b|"
                    + "(?<![\\p{L}])(?:\\u0628\\u0631\\u062e\\u0644\\u0627\\u0641|\\u062f\\u0631 \\u0645\\u0642\\u0627\\u06cc\\u0633\\u0647 \\u0628\\u0627"
                    + "|\\u062f\\u0631 \\u0645\\u0642\\u0627\\u0628\\u0644|\\u062f\\u0631 \\u062d\\u0627\\u0644\\u06cc \\u06a9\\u0647)(?![\\p{L}])",
            Pattern.CASE_INSENSITIVE);
    /**
     * The index of each entry is its relation id. relationSequence lets earlier entries claim
     * overlapping text, so "only if" is read as id 6 rather than 14, and "no more than" as id 1
     * rather than 2. Ids 0 to 3 are also the targets of the comparison symbols, so reordering the
     * entries, or inserting one ahead of them, changes what the symbols mean. The "(?<!not )"
     * guards stop "not only" and a negated comparative from also counting as the plain word.
     */
    private static final Pattern[] RELATIONS = new Pattern[] {
            relation("at least|no less than|not less than",
                    "\\u062d\\u062f\\u0627\\u0642\\u0644|\\u062f\\u0633\\u062a \\u06a9\\u0645|\\u0646\\u0647 \\u06a9\\u0645\\u062a\\u0631 \\u0627\\u0632"),
            relation("at most|no more than|not more than|no greater than|not greater than",
                    "\\u062d\\u062f\\u0627\\u06a9\\u062b\\u0631|\\u062f\\u0633\\u062a \\u0628\\u0627\\u0644\\u0627|\\u0646\\u0647 \\u0628\\u06cc\\u0634\\u062a\\u0631 \\u0627\\u0632"),
            relation("(?<!not )(?<!no )greater than|(?<!not )larger than|(?<!not )higher than|"
                            + "(?<!not )(?<!no )more than|exceeds",
                    "\\u0628\\u0632\\u0631\\u06af[ \\u200c]?\\u062a\\u0631 \\u0627\\u0632|(?<!\\u0646\\u0647 )\\u0628\\u06cc\\u0634\\u062a\\u0631 \\u0627\\u0632"
                            + "|\\u0628\\u0627\\u0644\\u0627\\u062a\\u0631 \\u0627\\u0632"),
            relation("(?<!not )(?<!no )less than|smaller than|lower than",
                    "(?<!\\u0646\\u0647 )\\u06a9\\u0648\\u0686\\u06a9[ \\u200c]?\\u062a\\u0631 \\u0627\\u0632|"
                            + "(?<!\\u0646\\u0647 )\\u06a9\\u0645\\u062a\\u0631 \\u0627\\u0632|\\u067e\\u0627\\u06cc\\u06cc\\u0646[ \\u200c]?\\u062a\\u0631 \\u0627\\u0632"),
            relation("before|earlier", "\\u067e\\u06cc\\u0634 \\u0627\\u0632|\\u0642\\u0628\\u0644 \\u0627\\u0632|\\u0632\\u0648\\u062f\\u062a\\u0631"),
            relation("after|later", "\\u067e\\u0633 \\u0627\\u0632|\\u0628\\u0639\\u062f \\u0627\\u0632|\\u062f\\u06cc\\u0631\\u062a\\u0631"),
            relation("only if|provided that", "\\u062a\\u0646\\u0647\\u0627 \\u0627\\u06af\\u0631|\\u0641\\u0642\\u0637 \\u0627\\u06af\\u0631|\\u0628\\u0647 \\u0634\\u0631\\u0637 \\u0627\\u06cc\\u0646\\u06a9\\u0647|\\u0645\\u0634\\u0631\\u0648\\u0637 \\u0628\\u0647"),
            relation("unless", "\\u0645\\u06af\\u0631 \\u0627\\u06cc\\u0646\\u06a9\\u0647|\\u0645\\u06af\\u0631 \\u0622\\u0646\\u06a9\\u0647"),
            relation("may|might|possibly|potentially", "\\u0645\\u0645\\u06a9\\u0646 \\u0627\\u0633\\u062a|\\u0645\\u0645\\u06a9\\u0646\\u0647|\\u0634\\u0627\\u06cc\\u062f"),
            relation("can|cannot|can't|could|couldn't|able to",
                    "\\u0646?\\u0645\\u06cc[ \\u200c]?\\u062a\\u0648\\u0627\\u0646(?:\\u062f|\\u0646\\u062f|\\u06cc\\u0645|\\u06cc\\u062f|\\u0645|\\u06cc|\\u0633\\u062a(?:\\u0645|\\u06cc|\\u06cc\\u0645|\\u06cc\\u062f|\\u0646\\u062f)?)?"
                            + "|\\u0642\\u0627\\u062f\\u0631 \\u0627\\u0633\\u062a"),
            relation("probably|likely", "\\u0627\\u062d\\u062a\\u0645\\u0627\\u0644\\u0627\\u064b|\\u0627\\u062d\\u062a\\u0645\\u0627\\u0644\\u0627|\\u0628\\u0647 \\u0627\\u062d\\u062a\\u0645\\u0627\\u0644 \\u0632\\u06cc\\u0627\\u062f"),
            relation("must|required to|needs? to", "\\u0646\\u0628\\u0627\\u06cc\\u062f|\\u0628\\u0627\\u06cc\\u062f|\\u0644\\u0627\\u0632\\u0645 \\u0627\\u0633\\u062a|\\u0636\\u0631\\u0648\\u0631\\u06cc \\u0627\\u0633\\u062a"),
            relation("all|every|each", "\\u0647\\u0645\\u0647|\\u062a\\u0645\\u0627\\u0645|\\u0647\\u0631"),
            relation("some|several", "\\u0628\\u0631\\u062e\\u06cc|\\u0628\\u0639\\u0636\\u06cc"),
            relation("(?<!not )only|solely", "\\u0641\\u0642\\u0637|(?<!\\u0646\\u0647 )\\u062a\\u0646\\u0647\\u0627"),
            relation("usually|generally|often", "\\u0645\\u0639\\u0645\\u0648\\u0644\\u0627\\u064b|\\u0645\\u0639\\u0645\\u0648\\u0644\\u0627|\\u0627\\u063a\\u0644\\u0628"),
            relation("always", "\\u0647\\u0645\\u06cc\\u0634\\u0647|\\u0647\\u0645\\u0648\\u0627\\u0631\\u0647"),
            relation("partially|partly", "\\u062a\\u0627 \\u062d\\u062f\\u06cc|\\u062c\\u0632\\u0626\\u0627\\u064b|\\u062a\\u0627 \\u0627\\u0646\\u062f\\u0627\\u0632\\u0647[ \\u200c]?\\u0627\\u06cc")
    };
    /**
     * A '>' that follows '-' (as in "->") or '<' is skipped, and a lone '>' or '<' followed by '='
     * is left to the two-character forms. Matches of this pattern bypass the overlap claiming that
     * word relations go through.
     */
    private static final Pattern SYMBOL_RELATION =
            Pattern.compile("(?<![-<])(?:>=|<=|\\u2265|\\u2264|>(?![=>])|<(?![=]))");

    /**
     * Holds only static helpers, so no instances are made.
     */
    private LessonFacts() {
    }

    /**
     * When exact is set, both texts must give the same quantities in the same order and number.
     * Otherwise the translation's list must be a subsequence of the source's: each translated
     * quantity is searched for from just past the previous hit, so order and repeats matter but
     * omissions are allowed. For example, the source [5 mg, 10 mg, 2 h] accepts [5 mg, 2 h], but
     * [2 h, 5 mg] fails because the search for 5 mg starts after 2 h. A translation with no
     * quantities always passes.
     */
    static boolean keepsQuantities(String source, String translation, boolean exact) {
        List<String> need = quantities(source);
        List<String> got = quantities(translation);
        if (exact) {
            return need.equals(got);
        }
        int at = 0;
        for (String amount : got) {
            while (at < need.size() && !need.get(at).equals(amount)) {
                at++;
            }
            if (at == need.size()) {
                return false;
            }
            // Consumes the matched source entry, so a repeated translated quantity needs its own
            // occurrence in the source.
            at++;
        }
        return true;
    }

    /**
     * Only presence is compared, not counts. Two negations in the source against one in the
     * translation still pass, while one against none fails.
     */
    static boolean keepsNegation(String source, String translation) {
        int sourceNegations = negationCount(source);
        int translationNegations = negationCount(translation);
        return (sourceNegations == 0 && translationNegations == 0)
                || (sourceNegations > 0 && translationNegations > 0);
    }

    /**
     * Searches the raw texts, unlike relationSequence, which first turns U+200C into spaces.
     */
    static boolean addsComparison(String source, String translation) {
        return ENGLISH_CONTRAST.matcher(translation).find() && !ENGLISH_CONTRAST.matcher(source).find();
    }

    /**
     * Both the ids and their order must match, so an extra, missing or reordered hedge fails. "x >
     * 5" and "x greater than 5" agree because the symbol maps to the same id as the words.
     */
    static boolean keepsRelations(String source, String translation) {
        return relationSequence(source).equals(relationSequence(translation));
    }

    /**
     * Joins the alternatives as raw regex, so an alternative may carry its own lookbehind. The
     * second list gets letter lookarounds in place of \b, and case folding here applies only to
     * ASCII.
     */
    private static Pattern relation(String english, String persian) {
        return Pattern.compile("\\b(?:" + english + ")\\b|(?<![\\p{L}])(?:" + persian + ")(?![\\p{L}])",
                Pattern.CASE_INSENSITIVE);
    }

    private static List<String> quantities(String text) {
        List<String> values = new ArrayList<>();
        Matcher matcher = QUANTITY.matcher(text);
        while (matcher.find()) {
            StringBuilder number = new StringBuilder();
            boolean[] explicitPlus = {false};
            // Digits of any script become ASCII; thousands separators are dropped.
            matcher.group(1).codePoints().forEach(codePoint -> {
                if (Character.isDigit(codePoint)) {
                    number.append(Character.digit(codePoint, 10));
                } else if (codePoint == '.' || codePoint == '\u066b') {
                    number.append('.');
                } else if (codePoint == '-' || codePoint == '\u2212') {
                    number.append('-');
                } else if (codePoint == '+') {
                    number.append('+');
                }
            });
            // Records a leading '+', because BigDecimal drops it; adding it back keeps "+5"
            // distinct from "5".
            explicitPlus[0] = number.length() > 0 && number.charAt(0) == '+';
            // Stripping trailing zeros makes "2.50" and "2.500" both give "2.5", and toPlainString
            // keeps "100" from becoming "1E+2". "-0.0" comes out as "0". Parsing cannot fail,
            // because the pattern guarantees at least one digit and at most one sign.
            String normalized = new BigDecimal(number.toString()).stripTrailingZeros().toPlainString();
            if (explicitPlus[0] && !normalized.startsWith("-")) {
                normalized = "+" + normalized;
            }
            // "3 kilograms" and "3kg" both give "3 kg", and a number with no unit gives only its
            // digits, such as "3".
            values.add(normalized + unit(matcher.group(2)));
        }
        return values;
    }

    private static int negationCount(String text) {
        Matcher matcher = NEGATION.matcher(text);
        int count = 0;
        while (matcher.find()) {
            String negator = matcher.group().toLowerCase(java.util.Locale.ROOT);
            // The text after the negator, with U+200C read as a space and leading blanks removed,
            // decides whether this match is only emphasis or a comparative.
            String following = text.substring(matcher.end())
                    .replace('\u200c', ' ')
                    .replaceFirst("^\\s+", "")
                    .toLowerCase(java.util.Locale.ROOT);
            // "not only", "not just" and comparatives such as "no more than" or "not less than"
            // are not counted, because keepsRelations checks those comparatives as ids 0 or 1.
            // "only " and "just " need a trailing space, so a "not only" at the very end of the
            // text still counts. The last clause applies the same exemption to the non-Latin
            // negator.
            boolean emphasisOnly = (negator.equals("not")
                    && (following.startsWith("only ") || following.startsWith("just ")))
                    || (negator.equals("no")
                    && (following.startsWith("less than") || following.startsWith("more than")
                    || following.startsWith("greater than")))
                    || (negator.equals("not")
                    && (following.startsWith("less than") || following.startsWith("more than")
                    || following.startsWith("greater than")))
                    || (negator.equals("نه")
                    && (following.startsWith("تنها") || following.startsWith("فقط")
                    || following.startsWith("کمتر از") || following.startsWith("بیشتر از")));
            if (!emphasisOnly) {
                count++;
            }
        }
        return count;
    }

    // Relation ids in order of appearance; earlier RELATIONS entries claim overlapping text first.
    private static List<String> relationSequence(String text) {
        // Replacing one char with another keeps the length, so match offsets and the claimed array
        // stay aligned.
        String normalized = text.replace('\u200c', ' ');
        List<RelationAt> matches = new ArrayList<>();
        // Marks characters already taken by a word relation. A later match that touches any
        // claimed character is dropped whole.
        boolean[] claimed = new boolean[normalized.length()];
        // Scanning in array order is what gives earlier entries priority.
        for (int relation = 0; relation < RELATIONS.length; relation++) {
            Matcher matcher = RELATIONS[relation].matcher(normalized);
            while (matcher.find()) {
                boolean overlaps = false;
                for (int index = matcher.start(); index < matcher.end(); index++) {
                    overlaps |= claimed[index];
                }
                if (!overlaps) {
                    for (int index = matcher.start(); index < matcher.end(); index++) {
                        claimed[index] = true;
                    }
                    matches.add(new RelationAt(matcher.start(), relation));
                }
            }
        }
        Matcher symbolMatcher = SYMBOL_RELATION.matcher(normalized);
        while (symbolMatcher.find()) {
            String symbol = symbolMatcher.group();
            // '>' maps to 2 (greater than) and '<' to 3 (less than). '>=' or '≥' maps to 0 (at
            // least), and the remaining '<=' or '≤' maps to 1 (at most), so symbols and words
            // compare as equal.
            int relation = symbol.equals(">")
                    ? 2
                    : symbol.equals("<")
                    ? 3
                    : symbol.equals(">=") || symbol.equals("\u2265") ? 0 : 1;
            matches.add(new RelationAt(symbolMatcher.start(), relation));
        }
        Matcher contrastMatcher = ENGLISH_CONTRAST.matcher(normalized);
        while (contrastMatcher.find()) {
            // Contrast phrases get id RELATIONS.length, one past the last entry, so their id never
            // collides with a word relation.
            matches.add(new RelationAt(contrastMatcher.start(), RELATIONS.length));
        }
        // List.sort is stable, so matches at the same offset keep their insertion order: word
        // relations by id, then symbols, then contrast.
        matches.sort(Comparator.comparingInt(relationAt -> relationAt.start));
        List<String> relations = new ArrayList<>(matches.size());
        // Turns the ids into strings so the results compare with List.equals. For "at least 5 but
        // < 10" the result is ["0", "3"].
        for (RelationAt relationAt : matches) {
            relations.add(Integer.toString(relationAt.relation));
        }
        return relations;
    }

    // Maps a unit spelling to its canonical symbol; unknown units are kept in lower case.
    private static String unit(String value) {
        // With no unit captured the suffix is empty, so the number stands alone.
        if (value == null) {
            return "";
        }
        String lower = value.toLowerCase(java.util.Locale.ROOT);
        // Lower-case keys are enough because QUANTITY is case sensitive and admits only one casing
        // per unit, so "MPa" and "mPa" can never both arrive here. U+200C becomes a space, so
        // joined and spaced spellings share a case.
        String key = lower.replace('\u200c', ' ').trim();
        switch (key) {
            // Percent is the only unit returned without a leading space, so "50 %" and "50%" both
            // give "50%".
            case "%":
            case "\u066a":
            case "percent":
            case "\u062f\u0631\u0635\u062f":
                return "%";
            case "km/h":
                return " km/h";
            case "m/s":
                return " m/s";
            case "cm/s":
                return " cm/s";
            case "mm/s":
                return " mm/s";
            case "mmol/l":
            case "millimol/l":
            case "\u0645\u06cc\u0644\u06cc \u0645\u0648\u0644\u0627\u0631":
                return " mmol/L";
            case "mol/l":
            case "molar":
            case "\u0645\u0648\u0644\u0627\u0631":
                return " mol/L";
            case "millimeter":
            case "millimeters":
            case "\u0645\u06cc\u0644\u06cc \u0645\u062a\u0631":
                return " mm";
            case "centimeter":
            case "centimeters":
            case "\u0633\u0627\u0646\u062a\u06cc \u0645\u062a\u0631":
                return " cm";
            case "kilometer":
            case "kilometers":
            case "\u06a9\u06cc\u0644\u0648\u0645\u062a\u0631":
                return " km";
            case "meter":
            case "meters":
            case "\u0645\u062a\u0631":
                return " m";
            case "micrometer":
            case "micrometers":
            case "\u00b5m":
            case "\u03bcm":
            case "\u0645\u06cc\u06a9\u0631\u0648\u0645\u062a\u0631":
                return " \u00b5m";
            case "nanometer":
            case "nanometers":
            case "nm":
            case "\u0646\u0627\u0646\u0648\u0645\u062a\u0631":
                return " nm";
            case "kg":
            case "kilogram":
            case "kilograms":
            case "\u06a9\u06cc\u0644\u0648\u06af\u0631\u0645":
                return " kg";
            case "mg":
            case "milligram":
            case "milligrams":
            case "\u0645\u06cc\u0644\u06cc \u06af\u0631\u0645":
            case "\u0645\u06cc\u0644\u06cc\u06af\u0631\u0645":
                return " mg";
            case "microgram":
            case "micrograms":
            case "\u0645\u06cc\u06a9\u0631\u0648\u06af\u0631\u0645":
                return " \u00b5g";
            case "g":
            case "gram":
            case "grams":
            case "\u06af\u0631\u0645":
                return " g";
            case "ml":
            case "milliliter":
            case "milliliters":
            case "\u0645\u06cc\u0644\u06cc \u0644\u06cc\u062a\u0631":
            case "\u0645\u06cc\u0644\u06cc\u0644\u06cc\u062a\u0631":
                return " mL";
            case "microliter":
            case "microliters":
            case "\u00b5l":
            case "\u03bcl":
            case "\u0645\u06cc\u06a9\u0631\u0648\u0644\u06cc\u062a\u0631":
                return " \u00b5L";
            case "l":
            case "liter":
            case "liters":
            case "\u0644\u06cc\u062a\u0631":
                return " L";
            case "ma":
            case "milliampere":
            case "milliamperes":
            case "\u0645\u06cc\u0644\u06cc \u0622\u0645\u067e\u0631":
            case "\u0645\u06cc\u0644\u06cc\u0622\u0645\u067e\u0631":
                return " mA";
            case "\u00b5a":
            case "\u03bca":
            case "microampere":
            case "microamperes":
            case "\u0645\u06cc\u06a9\u0631\u0648\u0622\u0645\u067e\u0631":
                return " \u00b5A";
            case "amp":
            case "amps":
            case "ampere":
            case "amperes":
            case "a":
            case "\u0622\u0645\u067e\u0631":
                return " A";
            case "mv":
            case "millivolt":
            case "millivolts":
                return " mV";
            case "v":
            case "volt":
            case "volts":
            case "\u0648\u0644\u062a":
                return " V";
            case "kpa":
                return " kPa";
            case "mpa":
                return " MPa";
            case "hpa":
                return " hPa";
            case "pa":
                return " Pa";
            case "bar":
                return " bar";
            case "atm":
                return " atm";
            case "kj":
            case "kilojoule":
            case "kilojoules":
            case "\u06a9\u06cc\u0644\u0648\u0698\u0648\u0644":
                return " kJ";
            case "j":
            case "joule":
            case "joules":
            case "\u0698\u0648\u0644":
                return " J";
            case "kcal":
            case "kilocalorie":
            case "kilocalories":
                return " kcal";
            case "cal":
            case "calorie":
            case "calories":
                return " cal";
            case "kw":
            case "kilowatt":
            case "kilowatts":
            case "\u06a9\u06cc\u0644\u0648\u0648\u0627\u062a":
                return " kW";
            case "w":
            case "watt":
            case "watts":
            case "\u0648\u0627\u062a":
                return " W";
            case "ghz":
            case "gigahertz":
            case "\u06af\u06cc\u06af\u0627\u0647\u0631\u062a\u0632":
                return " GHz";
            case "mhz":
            case "megahertz":
            case "\u0645\u06af\u0627\u0647\u0631\u062a\u0632":
                return " MHz";
            case "khz":
            case "kilohertz":
            case "\u06a9\u06cc\u0644\u0648\u0647\u0631\u062a\u0632":
                return " kHz";
            case "hz":
            case "hertz":
            case "\u0647\u0631\u062a\u0632":
                return " Hz";
            case "h":
            case "hour":
            case "hours":
            case "\u0633\u0627\u0639\u062a":
                return " h";
            case "minute":
            case "minutes":
            case "\u062f\u0642\u06cc\u0642\u0647":
                return " min";
            case "ms":
            case "millisecond":
            case "milliseconds":
            case "\u0645\u06cc\u0644\u06cc \u062b\u0627\u0646\u06cc\u0647":
                return " ms";
            case "s":
            case "second":
            case "seconds":
            case "\u062b\u0627\u0646\u06cc\u0647":
                return " s";
            case "degree c":
            case "degrees c":
            case "celsius":
            case "\u062f\u0631\u062c\u0647 \u0633\u0644\u0633\u06cc\u0648\u0633":
            case "\u062f\u0631\u062c\u0647 \u0633\u0627\u0646\u062a\u06cc\u06af\u0631\u0627\u062f":
            case "\u00b0c":
            case "\u2103":
                return " \u00b0C";
            case "degree f":
            case "degrees f":
            case "fahrenheit":
            case "\u00b0f":
            case "\u2109":
                return " \u00b0F";
            // Only an upper-case K can reach this key, because QUANTITY lists K and no lower-case
            // k.
            case "k":
                return " K";
            // Maps to a plain " degree" label, which never equals " °C" or " °F".
            case "\u062f\u0631\u062c\u0647":
                return " degree";
            default:
                // Unlisted spellings keep the captured text in lower case, including any U+200C
                // and inner spacing, so two such spellings match only when written identically.
                return " " + value.toLowerCase(java.util.Locale.ROOT);
        }
    }

    /**
     * Pairs the start offset of a match in the normalized text with its relation id, so that word,
     * symbol and contrast matches can be sorted together.
     */
    private static final class RelationAt {
        final int start;
        final int relation;

        RelationAt(int start, int relation) {
            this.start = start;
            this.relation = relation;
        }
    }
}
