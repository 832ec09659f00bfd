/*
 * Prepares Persian lesson text for display and export. It detects Persian script, wraps inline
 * Latin runs in Unicode directional isolates, normalizes letter forms, dashes and spacing, and
 * shortens text at punctuation, word or sentence boundaries while keeping $...$ math groups whole.
 * It can also deep-copy a lesson JSON tree with every string normalized. display is the first step
 * for singleLine, cleanPhrase, cleanSentence and forHandout, and both trimmers finish through
 * stripDanglingTail.
 */
package ir.jalderex.cornellnotes;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Persian text normalization, bidi and trimming helpers. */
final class LessonText {
    /**
     * Covers the Arabic block and the Arabic presentation-form blocks; it is used only as a
     * presence test.
     */
    private static final Pattern PERSIAN_CHAR = Pattern.compile(
            "[\\u0600-\\u06FF\\uFB50-\\uFDFF\\uFE70-\\uFEFF]");
    // Runs of Latin text inside a Persian line. The E° notation is matched
    // first so its brackets, signs and digits stay in one run; other Latin
    // words, units and numbers go through the generic word alternative.
    private static final Pattern INLINE_LATIN_RUN = Pattern.compile(
            "((?<![\\p{L}\\p{Nd}_])E°[ \\t]*\\([A-Za-z0-9()^_"
            + "{}+⁺⁻⁰¹²³⁴⁵⁶⁷⁸⁹₀₁₂₃₄₅₆₇₈₉−/ -]+\\)"
            + "[ \\t]*=[ \\t]*[+−-]?[ \\t]*\\p{Nd}+"
            + "(?:[.,٫]\\p{Nd}+)?"
            + "[ \\t\\u00a0]*(?:mV|V)(?![A-Za-z])"
            + "|(?<![A-Za-z0-9_])(?:[A-Za-z][A-Za-z0-9]*"
            + "(?:[\\s/\\-+.,:&'°%]*[A-Za-z0-9]+[A-Za-z0-9%°']*)*)"
            + "(?![A-Za-z0-9_]))");

    private LessonText() {}

    static boolean hasPersian(String text) {
        return text != null && PERSIAN_CHAR.matcher(text).find();
    }

    /** Keep mixed Latin notation in logical order inside RTL Persian lessons. */
    static String bidiSafe(String text) {
        if (text == null || text.isEmpty() || !hasPersian(text)) {
            return text == null ? "" : text;
        }
        if (!INLINE_LATIN_RUN.matcher(text).find()) return text;

        // The -1 limit keeps trailing empty strings, so the rejoined text keeps the same number of
        // lines, trailing newlines included.
        String[] lines = text.split("\n", -1);
        StringBuilder out = new StringBuilder(text.length() + 16);
        for (int lineIndex = 0; lineIndex < lines.length; lineIndex++) {
            if (lineIndex > 0) out.append('\n');
            String line = lines[lineIndex];
            if (line.isEmpty() || !hasPersian(line)) {
                out.append(line);
                continue;
            }
            Matcher matcher = INLINE_LATIN_RUN.matcher(line);
            StringBuffer mapped = new StringBuffer();
            // Each run is wrapped in U+2066 and U+2069, the left-to-right isolate and pop-isolate
            // marks. A match left unreplaced is still copied, because the next appendReplacement
            // or appendTail copies all text since the last replacement.
            while (matcher.find()) {
                String run = matcher.group(1);
                int markEnd = run.length();
                while (markEnd > 0) {
                    char last = run.charAt(markEnd - 1);
                    if (last != ' ' && last != ',' && last != '.'
                            && last != ':' && last != ';') break;
                    markEnd--;
                }
                // Trailing spaces and punctuation stay outside the isolate.
                if (markEnd > 0) {
                    matcher.appendReplacement(mapped,
                            Matcher.quoteReplacement("\u2066"
                                    + run.substring(0, markEnd) + "\u2069"
                                    + run.substring(markEnd)));
                }
            }
            matcher.appendTail(mapped);
            String mappedLine = mapped.toString();
            // A line whose first strong character (after spacing and bullets)
            // is Latin or a digit would lay out left-to-right; the RLM keeps
            // it right-to-left.
            if (startsWithNonPersianStrongOrDigit(line)) out.append('\u200f');
            out.append(mappedLine);
        }
        return out.toString();
    }

    /**
     * Skips whitespace, bullets, '-', '*', '(', '[' and '«'. The first remaining character
     * decides: Persian-range characters, Persian digits included, return false, while ASCII
     * letters and digits return true. Any other character, or a line made only of skipped
     * characters, returns false.
     */
    private static boolean startsWithNonPersianStrongOrDigit(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c) || c == '•' || c == '-' || c == '*'
                    || c == '(' || c == '[' || c == '«') continue;
            if ((c >= 0x0600 && c <= 0x06FF)
                    || (c >= 0xFB50 && c <= 0xFEFF)) return false;
            return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
                    || (c >= '0' && c <= '9');
        }
        return false;
    }

    /** Display polish for Persian text: letter forms, dashes and spacing. */
    static String display(String value) {
        // Spaced dash forms are replaced before bare ones; the other order would leave stray
        // spaces, since " — " would become " ، " with a space before the comma. With this order "a
        // — b" becomes "a، b". The final collapse removes the doubled spaces that the ZWNJ and
        // dash replacements can create.
        if (value == null) return "";
        return value
                .replace('\u200c', ' ')
                .replace("\u06c0", "\u0647")
                .replace("\u0647\u0654", "\u0647")
                .replace(" \u2014 ", "\u060c ")
                .replace("\u2014", "\u060c ")
                .replace(" \u2013 ", " \u062a\u0627 ")
                .replace("\u2013", "-")
                .replaceAll(" {2,}", " ");
    }

    /** Collapses the text to one line and caps it at the given code point count. */
    static String singleLine(String value, int maxCodePoints) {
        // The cap counts code points and cuts with offsetByCodePoints, so a surrogate pair is
        // never split: 120 code points with a cap of 100 keep the first 100, then trim.
        String clean = display(value).replaceAll("[\\r\\n\\t]+", " ").trim();
        if (clean.codePointCount(0, clean.length()) > maxCodePoints) {
            int end = clean.offsetByCodePoints(0, maxCodePoints);
            return clean.substring(0, end).trim();
        }
        return clean;
    }

    static boolean hasEllipsis(String value) {
        return value != null && (value.contains("…") || value.contains("..."));
    }

    /** Trims a phrase to whole words or punctuation near the limit. */
    static String cleanPhrase(String value, int maxCodePoints) {
        if (value == null) return "";
        // A trailing ellipsis, either "…" or two or more dots, is removed first, so
        // hasEllipsis-style endings never survive into the trimmed phrase.
        String clean = display(value).replaceAll("[\\r\\n\\t]+", " ")
                .replaceAll("\\s*(?:…|\\.{2,})\\s*$", "")
                .replaceAll(" {2,}", " ")
                .trim();
        if (clean.isEmpty() || maxCodePoints <= 0 || clean.length() <= maxCodePoints) {
            return clean;
        }
        // The cut point must be at index floor or later: with a limit of 40, floor is max(4, 14) =
        // 14, so punctuation is searched from index 40 back to 14 and the text is cut just before
        // it.
        int floor = Math.max(4, (int) Math.floor(maxCodePoints * 0.35));
        int punctuation = -1;
        for (int i = Math.min(clean.length() - 1, maxCodePoints); i >= floor; i--) {
            char c = clean.charAt(i);
            if (c == '.' || c == '\u061b' || c == '\u060c' || c == '\u061f'
                    || c == '!' || c == '(' || c == '\u2013') {
                punctuation = i;
                break;
            }
        }
        String out;
        if (punctuation >= floor) {
            out = clean.substring(0, punctuation).trim();
        } else {
            // Without punctuation, the cut goes at the last space at or before the limit. Failing
            // that, it goes at the first space after it, but only within 14 extra characters;
            // otherwise the whole text is kept.
            int space = clean.lastIndexOf(' ', maxCodePoints);
            if (space >= 4) {
                out = clean.substring(0, space).trim();
            } else {
                int discovered = clean.indexOf(' ', maxCodePoints);
                out = (discovered > 0 && discovered <= maxCodePoints + 14)
                        ? clean.substring(0, discovered).trim() : clean;
            }
        }
        out = stripDanglingTail(out);
        // If trimming leaves fewer than 3 characters, the first word of the cleaned text is
        // returned instead, or the whole text if it has no space.
        if (out.length() < 3) {
            int space = clean.indexOf(' ');
            out = space > 0 ? clean.substring(0, space).trim() : clean;
        }
        return out;
    }

    /**
     * Cuts prose at a sentence end near the limit. Unlike {@link #cleanPhrase}
     * this never cuts inside a $...$ group; a break may land just after the
     * closing dollar.
     */
    static String cleanSentence(String value, int maxCodePoints) {
        if (value == null) return "";
        String clean = display(value).replaceAll("[\\r\\n\\t]+", " ")
                .replaceAll("\\s*(?:…|\\.{2,})\\s*$", "")
                .replaceAll(" {2,}", " ")
                .trim();
        if (clean.isEmpty() || maxCodePoints <= 0 || clean.length() <= maxCodePoints) {
            return clean;
        }
        // An odd count of '$' before the limit means the cut would land inside a math group.
        int limit = Math.min(clean.length(), maxCodePoints);
        int opened = 0;
        for (int i = 0; i < limit; i++) {
            if (clean.charAt(i) == '$') opened++;
        }
        if (opened % 2 == 1) {
            // Widen to the closing dollar, but at most 40 characters past
            // the limit.
            int close = clean.indexOf('$', limit);
            // With a limit of 100, an open '$' at 90 and its close at 120, the limit becomes 121
            // and a doubled "$$" is absorbed too. A close past 140 instead moves the cut back to
            // the opening '$', but only if that is past index 16.
            if (close >= limit && close <= maxCodePoints + 40) {
                limit = close + 1;
                if (limit < clean.length() && clean.charAt(limit) == '$') limit++;
            } else {
                // No close in reach: cut BEFORE the open dollar group.
                int open = clean.lastIndexOf('$', limit - 1);
                if (open > 16) limit = open;
            }
        }
        // Prefer a real sentence end in the second half of the budget.
        for (int i = Math.min(clean.length() - 1, limit); i >= maxCodePoints / 2; i--) {
            char c = clean.charAt(i);
            // Decimals are not sentence ends: '.' between digits must not
            // cut the clause.
            if (c == '.' && i > 0 && i + 1 < clean.length()
                    && Character.isDigit(clean.charAt(i - 1))
                    && Character.isDigit(clean.charAt(i + 1))) continue;
            if (c == '.' || c == '\u061f' || c == '!' || c == '\u061b') {
                int dollars = 0;
                for (int j = 0; j <= i; j++) if (clean.charAt(j) == '$') dollars++;
                if (dollars % 2 == 0) {
                    return balanceTrailingDollar(clean.substring(0, i + 1).trim());
                }
            }
        }
        // The fallback cut is the last space, used only past index 16 and outside math; otherwise
        // the cut stays at the possibly widened limit.
        int space = clean.lastIndexOf(' ', Math.min(clean.length() - 1, limit));
        if (space > 16) {
            int dollars = 0;
            for (int i = 0; i < space; i++) if (clean.charAt(i) == '$') dollars++;
            if (dollars % 2 == 0) limit = space;
        }
        String out = clean.substring(0, Math.min(clean.length(), limit)).trim();
        out = balanceTrailingDollar(out);
        out = stripDanglingTail(out);
        return out;
    }

    /** With an odd number of '$', cuts off the unclosed math group from the last one. */
    private static String balanceTrailingDollar(String value) {
        int dollars = 0;
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) == '$') dollars++;
        }
        if (dollars % 2 == 1) {
            int lastDollar = value.lastIndexOf('$');
            if (lastDollar >= 0) return value.substring(0, lastDollar).trim();
        }
        return value;
    }

    /**
     * Trims up to three trailing connector words, plus trailing colons,
     * dashes and separators, so a phrase does not end on a connector.
     */
    private static String stripDanglingTail(String value) {
        if (value == null) return "";
        String cleaned = value.trim();
        String[] tails = {"\u0648", "\u062f\u0631", "\u0627\u0632", "\u0628\u0647", "\u0628\u0627",
                "\u0628\u0631\u0627\u06cc", "\u06a9\u0647", "\u062a\u0627",
                "\u06cc\u0627", "\u0628\u0631", "\u0631\u0648\u06cc", "\u0627\u06cc\u0646",
                "\u0622\u0646", "\u06cc\u06a9", "\u0647\u0627\u06cc",
                "and", "or", "of", "in", "to", "for", "with", "the", "a", "an"};
        for (int guard = 0; guard < 3; guard++) {
            cleaned = cleaned.replaceAll("[:\uff1a\u060c\u061b\\-\u2013/,(]+$", "").trim();
            int space = cleaned.lastIndexOf(' ');
            if (space < 2) break;
            String last = cleaned.substring(space + 1).trim();
            boolean dangling = false;
            for (String tail : tails) {
                if (last.equalsIgnoreCase(tail)) {
                    dangling = true;
                    break;
                }
            }
            if (!dangling) break;
            cleaned = cleaned.substring(0, space).trim();
        }
        return cleaned.replaceAll("[:\uff1a\u060c\u061b\\-\u2013/,(]+$", "").trim();
    }

    /**
     * Deep copy of the lesson with every string passed through {@link #display}.
     * Non-string leaves are shared with the source.
     */
    static JSONObject forHandout(JSONObject source) throws JSONException {
        // Keys are copied in the order the source iterates them, and a null source gives null.
        return source == null ? null : (JSONObject) normalized(source);
    }

    /**
     * Strings are normalized, objects and arrays are rebuilt recursively, and numbers, booleans
     * and JSONObject.NULL are returned as the same instances.
     */
    private static Object normalized(Object value) throws JSONException {
        if (value instanceof String) return display((String) value);
        if (value instanceof JSONObject) {
            JSONObject source = (JSONObject) value;
            JSONObject copy = new JSONObject();
            Iterator<String> keys = source.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                copy.put(key, normalized(source.get(key)));
            }
            return copy;
        }
        if (value instanceof JSONArray) {
            JSONArray source = (JSONArray) value;
            JSONArray copy = new JSONArray();
            for (int i = 0; i < source.length(); i++) {
                copy.put(normalized(source.get(i)));
            }
            return copy;
        }
        return value;
    }
}
