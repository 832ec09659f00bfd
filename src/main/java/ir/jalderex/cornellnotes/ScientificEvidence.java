/*
 * Flags meaning drift between scientific statements. checks compares two texts through LessonFacts
 * and returns the kind names of the tests that fail. conflicts reduces each claim sentence to a
 * subject key by neutralizing quantities, conditions, relations and negation, so that sentences
 * differing only in those respects share a key. It then runs checks between the first sentence
 * stored for a key and each later one from a different claim. label maps a kind name to a fixed
 * display string.
 */
package ir.jalderex.cornellnotes;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Deterministic checks that quantities, negations and relations are kept
// between related scientific statements.
final class ScientificEvidence {
    /**
     * Matches an optionally signed digit run with an optional decimal part, optionally followed by
     * a unit from the list. The negative lookahead stops a unit from matching the start of a
     * longer word.
     */
    private static final Pattern QUANTITY = Pattern.compile(
            "[+\u2212-]?\\p{Nd}+(?:[.\u066b]\\p{Nd}+)?(?:\\s*" +
                    "(?:\u0646\u0627\u0646\u0648\u0645\u062a\u0631|\u0645\u06cc\u06a9\u0631\u0648\u0645\u062a\u0631|\u0645\u06cc\u0644\u06cc \u0645\u062a\u0631|\u0633\u0627\u0646\u062a\u06cc \u0645\u062a\u0631|\u0645\u062a\u0631|\u062b\u0627\u0646\u06cc\u0647|\u062f\u0642\u06cc\u0642\u0647|\u06a9\u06cc\u0644\u0648\u06af\u0631\u0645|" +
                    "\u0645\u06cc\u0644\u06cc \u06af\u0631\u0645|\u06af\u0631\u0645|\u0648\u0644\u062a|\u0622\u0645\u067e\u0631|\u062f\u0631\u0635\u062f|nanometers?|micrometers?|" +
                    "millimeters?|centimeters?|meters?|seconds?|minutes?|mmol/L|mol/L|" +
                    "m/s|km/h|nm|\u00b5m|\u03bcm|mm|cm|km|kg|mg|mL|\u00b5L|\u03bcL|mA|\u00b5A|\u03bcA|" +
                    "mV|kPa|MPa|Pa|kJ|J|kW|W|Hz|MHz|GHz|\u00b0C|\u00b0F|K|m|s|g|L|V|A|%|\u066a" +
                    ")(?![\\p{L}]))?"
    );
    /**
     * subject uses only the first match, cutting the sentence there.
     */
    private static final Pattern CONDITION = Pattern.compile(
            "\\b(?:only if|provided that|unless|if)\\b|" +
            "(?:\u0641\u0642\u0637 \u0627\u06af\u0631|\u0628\u0647 \u0634\u0631\u0637 \u0627\u06cc\u0646\u06a9\u0647|\u0645\u0634\u0631\u0648\u0637 \u0628\u0647|\u0645\u06af\u0631 \u0627\u06cc\u0646\u06a9\u0647|\u0627\u06af\u0631)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern RELATION = Pattern.compile(
            "\\b(?:greater than|less than|at least|at most|higher than|" +
            "lower than|before|after)\\b|" +
            "(?:\u0628\u0632\u0631\u06af[ \u200c]?\u062a\u0631 \u0627\u0632|\u06a9\u0648\u0686\u06a9[ \u200c]?\u062a\u0631 \u0627\u0632|\u0628\u06cc\u0634\u062a\u0631 \u0627\u0632|\u06a9\u0645\u062a\u0631 \u0627\u0632|" +
            "\u062d\u062f\u0627\u0642\u0644|\u062d\u062f\u0627\u06a9\u062b\u0631|\u0642\u0628\u0644 \u0627\u0632|\u067e\u0633 \u0627\u0632|\u0628\u0639\u062f \u0627\u0632)",
            Pattern.CASE_INSENSITIVE);

    private ScientificEvidence() {
    }

    /**
     * The result holds failed check names in a fixed order, and is empty when all four tests pass.
     * checkComparison is passed through to the quantity test.
     */
    static JSONArray checks(String source, String target, boolean checkComparison) {
        final JSONArray checks = new JSONArray();
        if (!LessonFacts.keepsQuantities(source, target, checkComparison)) {
            checks.put("quantityOrUnit");
        }
        if (!LessonFacts.keepsNegation(source, target)) {
            checks.put("negation");
        }
        if (!LessonFacts.keepsRelations(source, target)) {
            checks.put("relationOrCondition");
        }
        if (LessonFacts.addsComparison(source, target)) {
            checks.put("addedComparison");
        }
        return checks;
    }

    /**
     * Each result entry names the shared subject key and the ids of the two claims.
     */
    static JSONArray conflicts(JSONArray claims) throws JSONException {
        final JSONArray conflicts = new JSONArray();
        final Map<String, JSONObject> assertions = new HashMap<>();
        for (int i = 0; i < claims.length(); i++) {
            final JSONObject claim = claims.getJSONObject(i);
            // Periods are not delimiters, so a claim without these characters is treated as one
            // sentence.
            final String[] sentences = claim.getString("text").split("[\n\u061b;!?\u061f]");
            for (String sentence : sentences) {
                final String key = subject(sentence);
                // Keys shorter than 18 characters are skipped as too generic to compare.
                if (key.length() < 18) continue;
                final JSONObject existing = assertions.get(key);
                if (existing == null) {
                    assertions.put(key, new JSONObject()
                            .put("span", claim.getString("id"))
                            .put("text", sentence));
                    continue;
                }
                // Only the first sentence for a key is stored and it is never replaced, so later
                // sentences are all compared with it, and those from the same claim are ignored.
                if (existing.getString("span").equals(claim.getString("id"))) {
                    continue;
                }
                // Example: "Water boils at 100 °C" and "Water boils at 90 °C" both reduce to the
                // key "Water boils at quantity" before folding, so this pair reaches checks, and
                // the quantity test can report the difference.
                final JSONArray checks = checks(existing.getString("text"), sentence, true);
                if (checks.length() > 0) {
                    conflicts.put(new JSONObject()
                            .put("kind", "possibleScientificConflict")
                            .put("checks", checks)
                            .put("subject", key)
                            .put("first", existing.getString("span"))
                            .put("second", claim.getString("id")));
                }
            }
        }
        return conflicts;
    }

    private static String subject(String sentence) {
        // Replacing quantities first means differing numbers or units still give the same key.
        String value = QUANTITY.matcher(sentence).replaceAll(" quantity ");
        final Matcher condition = CONDITION.matcher(value);
        if (condition.find()) value = value.substring(0, condition.start());
        value = RELATION.matcher(value).replaceAll(" relation ");
        // "is not" and "are not" keep their verb, while other negating words are dropped, so a
        // statement and its negation collapse to one key.
        value = value.replaceAll("(?i)\\b(is|are) not\\b", "$1")
                .replaceAll("(?i)\\b(?:does not|do not|not|never)\\b", " ")
                .replace("\u0646\u06cc\u0633\u062a", "\u0627\u0633\u062a")
                .replace("\u0646\u062f\u0627\u0631\u062f", "\u062f\u0627\u0631\u062f")
                .replace("\u0646\u0628\u0627\u06cc\u062f", "\u0628\u0627\u06cc\u062f")
                .replaceAll("\u0646\u0645\u06cc[ \u200c]?", "\u0645\u06cc");
        return LessonArchive.fold(value).trim();
    }

    /**
     * Any kind not listed here, including unknown ones, gets the last fallback string.
     */
    static String label(String kind) {
        if ("quantityOrUnit".equals(kind)) return "\u0639\u062f\u062f\u060c \u0639\u0644\u0627\u0645\u062a \u06cc\u0627 \u0648\u0627\u062d\u062f";
        if ("negation".equals(kind)) return "\u0646\u0641\u06cc \u0648 \u0627\u062b\u0628\u0627\u062a";
        if ("relationOrCondition".equals(kind)) return "\u0631\u0627\u0628\u0637\u0647 \u06cc\u0627 \u0634\u0631\u0637 \u06a9\u0627\u0631\u0628\u0631\u062f";
        if ("addedComparison".equals(kind)) return "\u0645\u0642\u0627\u06cc\u0633\u0647 \u0627\u0641\u0632\u0648\u062f\u0647 \u0634\u062f\u0647";
        return "\u067e\u06cc\u0648\u0646\u062f \u0628\u0647 \u0645\u0646\u0628\u0639";
    }
}
