/*
 * Keeps canonical lesson content intact when merging it with a generated JSON version. merge walks
 * the canonical keys and recurses into nested objects. It replaces any generated value that
 * retains rejects with a copy of the canonical one, while keys found only on the generated side
 * stay. answerIndex separately validates a four-option question.
 */
package ir.jalderex.cornellnotes;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AcademicOutputGuard {
    private AcademicOutputGuard() {}

    /**
     * A null canonical returns generated itself; otherwise the work is done on reparsed copies, so
     * neither argument changes. Example: canonical {"equation":"E=mc^2"} with generated
     * {"equation":"E = mc^2","x":1} gives {"equation":"E=mc^2","x":1}.
     */
    static JSONObject merge(JSONObject canonical, JSONObject generated) throws JSONException {
        if (canonical == null) return generated;
        if (generated == null) return new JSONObject(canonical.toString());
        JSONObject result = new JSONObject(generated.toString());
        Iterator<String> keys = canonical.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object expected = canonical.opt(key);
            Object actual = generated.opt(key);
            if (expected instanceof JSONObject && actual instanceof JSONObject) {
                result.put(key, merge((JSONObject) expected, (JSONObject) actual));
            } else if (!retains(expected, actual, key)) { // If it fails the retains check, we ONLY overwrite the actual value for this specific key
                Object replacement = expected instanceof JSONObject ? new JSONObject(expected.toString())
                        : expected instanceof JSONArray ? new JSONArray(expected.toString()) : expected;
                result.put(key, replacement);
            }
        }
        return result;
    }

    /**
     * parentKey is the nearest object key and array elements inherit it, so strings in an
     * "equations" array are matched exactly; generated arrays may be longer than canonical ones
     * but not shorter.
     */
    private static boolean retains(Object expected, Object actual, String parentKey) {
        if (expected == null || expected == JSONObject.NULL) return true;
        if (actual == null || actual == JSONObject.NULL) return false;
        if (expected instanceof JSONObject) {
            if (!(actual instanceof JSONObject)) return false;
            JSONObject source = (JSONObject) expected;
            JSONObject output = (JSONObject) actual;
            Iterator<String> keys = source.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!retains(source.opt(key), output.opt(key), key)) return false;
            }
            return true;
        }
        if (expected instanceof JSONArray) {
            if (!(actual instanceof JSONArray)) return false;
            JSONArray source = (JSONArray) expected;
            JSONArray output = (JSONArray) actual;
            if (output.length() < source.length()) return false;
            for (int index = 0; index < source.length(); index++) {
                if (!retains(source.opt(index), output.opt(index), parentKey)) return false;
            }
            return true;
        }
        if (expected instanceof String) {
            if (!(actual instanceof String)) return false;
            String sourceText = ((String) expected).trim();
            String actualText = ((String) actual).trim();
            if (sourceText.isEmpty()) return true;
            if (actualText.isEmpty()) return false;
            String key = parentKey.toLowerCase(Locale.ROOT);
            // Keys naming equations, formulas, sources, citations or references, the keys url,
            // headers, rows and doi, and canonical http or https links demand an exact match after
            // trimming.
            if (key.contains("equation") || key.contains("formula") || key.contains("source") || key.contains("citation")
                    || key.contains("reference") || key.equals("url") || key.equals("headers") || key.equals("rows")
                    || key.equals("doi") || sourceText.startsWith("https://") || sourceText.startsWith("http://")) {
                return sourceText.equals(actualText);
            }
            // Other prose may be reworded but must pass the three LessonFacts keeps checks and
            // must not trip addsComparison.
            return LessonFacts.keepsQuantities(sourceText, actualText, true) && LessonFacts.keepsNegation(sourceText, actualText)
                        && LessonFacts.keepsRelations(sourceText, actualText) && !LessonFacts.addsComparison(sourceText, actualText);
        }
        // Any answerIndex value is accepted; other scalars need equals, which is type-sensitive,
        // so Integer 3 and Double 3.0 differ.
        return "answerIndex".equals(parentKey) || expected.equals(actual);
    }

    /**
     * Gives the index only for exactly four distinct, non-empty string options, compared after
     * mapping zero-width non-joiners to spaces and collapsing whitespace, and a whole-number
     * answerIndex from 0 to 3: 2.0 gives 2, while 2.5, 4 or a repeated option give -1.
     */
    static int answerIndex(JSONObject question) {
        if (question == null) return -1;
        JSONArray options = question.optJSONArray("options");
        Object index = question.opt("answerIndex");
        if (options == null || options.length() != 4 || !(index instanceof Number)) return -1;
        double value = ((Number) index).doubleValue();
        if (!Double.isFinite(value) || value != Math.rint(value) || value < 0 || value >= options.length()) return -1;
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < options.length(); i++) {
            Object option = options.opt(i);
            if (!(option instanceof String)) return -1;
            String normalized = ((String) option).replace('\u200c', ' ').replaceAll("\\s+", " ").trim();
            if (normalized.isEmpty() || !seen.add(normalized)) return -1;
        }
        return (int) value;
    }
}
