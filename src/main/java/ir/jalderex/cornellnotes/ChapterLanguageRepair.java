/*
 * Gathers prose from the chapters that fail matchesHandoutLanguage, sends it as numbered fields,
 * and writes validated translations back. The constructor copies each chapter into a JSON source
 * and walks only the failing chapters. It records each string's parent and key or index under an
 * id equal to its position in entries. apply needs the response to entries and the same chapter
 * list in the same order. It checks every item before writing any, then rebuilds the chapters and
 * checks their language again.
 */
package ir.jalderex.cornellnotes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ChapterLanguageRepair {
    /**
     * Indexed by chapter position, in step with the originals later passed to apply.
     */
    private final List<JSONObject> sources = new ArrayList<>();
    /**
     * parents and names grow together with entries, so id n names the container and the key or
     * index of entries[n].
     */
    private final List<Object> parents = new ArrayList<>();
    private final List<Object> names = new ArrayList<>();
    final JSONArray entries = new JSONArray();
    private final boolean english;
    ChapterLanguageRepair(List<LectureBrainEngine.ChapterResult> chapters, boolean english)
            throws JSONException {
        this.english = english;
        for (LectureBrainEngine.ChapterResult chapter : chapters) {
            // sections and selfQuiz are re-parsed from text, so apply edits these copies rather
            // than the chapter's own arrays.
            JSONObject source = new JSONObject().put("sections", new JSONArray(chapter.sections.toString()))
                    .put("sessionHook", chapter.sessionHook).put("prevLink", chapter.prevLink)
                    .put("nextLink", chapter.nextLink).put("selfQuiz", new JSONArray(chapter.selfQuiz.toString()));
            sources.add(source);
            if (!LectureBrainEngine.matchesHandoutLanguage(chapter, english)) collect(source, "");
        }
        // 24,000 characters of serialized entries is the ceiling for one text request.
        if (entries.toString().length() > 24_000) {
            throw new JSONException("Language repair exceeds one text request");
        }
    }

    private void collect(Object node, String name) throws JSONException {
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node; Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next(); Object child = object.get(key);
                // These keys are skipped together with their subtrees, so quotes, markup, formulas
                // and image numbers keep their exact content.
                if (Arrays.asList("quote", "sources", "svg", "latex", "formula", "kind", "origin", "imageNumbers")
                        .contains(key)) continue;
                String kind = object.optString("kind");
                if ("text".equals(key) && ("formula".equals(kind) || "code".equals(kind))) continue;
                if (child instanceof String) add(object, key, (String) child); else collect(child, key);
            }
        } else if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int index = 0; index < array.length(); index++) {
                Object child = array.get(index);
                // Array strings are registered with their integer index, which apply later passes
                // to JSONArray.put(int, …).
                if (child instanceof String) add(array, index, (String) child); else collect(child, name);
            }
        }
    }
    private void add(Object parent, Object name, String value) throws JSONException {
        if (!OnDevicePipeline.isProse(value, !english)) return;
        boolean title = "title".equals(name);
        // For a non-English target, a title is kept even when short, but other strings need four
        // words. "Newton second law" has three and is skipped.
        if (!english && !title && value.trim().split("\\s+").length < 4) return;
        int id = parents.size(); parents.add(parent); names.add(name);
        entries.put(new JSONObject().put("id", id).put("text", value));
    }

    List<LectureBrainEngine.ChapterResult> apply(JSONObject response,
                                                 List<LectureBrainEngine.ChapterResult> originals)
            throws JSONException {
        JSONArray translations = response.getJSONArray("translations");
        // The length match, the range check and the uniqueness check together mean every id
        // appears exactly once.
        if (translations.length() != entries.length()) throw new JSONException("Missing translated fields");
        Set<Integer> seen = new HashSet<>();
        for (int index = 0; index < translations.length(); index++) {
            JSONObject item = translations.getJSONObject(index); Object identifier = item.get("id");
            int id = item.getInt("id");
            // getInt would truncate 2.5 to 2, so the raw value must be a Number equal to its int
            // form.
            if (!(identifier instanceof Number) || ((Number) identifier).doubleValue() != id
                    || id < 0 || id >= entries.length() || !seen.add(id)) {
                throw new JSONException("Invalid translation index");
            }
            String before = entries.getJSONObject(id).getString("text");
            String after = item.getString("text").trim();
            if (after.isEmpty() || !LessonFacts.keepsQuantities(before, after, true)) {
                throw new JSONException("Translation changed scientific quantities");
            }
        }
        // Writes begin only after every item has passed, so a rejected response leaves the sources
        // untouched.
        for (int index = 0; index < translations.length(); index++) {
            JSONObject item = translations.getJSONObject(index); int id = item.getInt("id");
            if (parents.get(id) instanceof JSONObject) ((JSONObject) parents.get(id))
                    .put((String) names.get(id), item.getString("text"));
            else ((JSONArray) parents.get(id)).put((Integer) names.get(id), item.getString("text"));
        }
        List<LectureBrainEngine.ChapterResult> repaired = new ArrayList<>();
        // originals is read by position. Transcript, glossary and the other untranslated fields
        // come straight from it.
        for (int index = 0; index < originals.size(); index++) {
            LectureBrainEngine.ChapterResult original = originals.get(index);
            JSONObject source = sources.get(index);
            LectureBrainEngine.ChapterResult chapter = new LectureBrainEngine.ChapterResult(
                    source.getJSONArray("sections"), original.transcript, original.dialogue,
                    original.glossary, original.adminNotices, original.references,
                    source.getJSONArray("selfQuiz"), source.getString("sessionHook"),
                    source.getString("prevLink"), source.getString("nextLink"), original.overviewTable,
                    original.rollingSummary, english, original.handoutTitle);
            if (!LectureBrainEngine.matchesHandoutLanguage(chapter, english)) {
                throw new JSONException("Incomplete output language repair");
            }
            repaired.add(chapter);
        }
        return repaired;
    }
}
