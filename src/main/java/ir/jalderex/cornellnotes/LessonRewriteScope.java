/*
 * Splits a lesson's notes into sections to keep and transcript entries to rewrite. from returns a
 * full scope (whole transcript, nothing retained) unless every condition for a partial rewrite
 * holds. These conditions are: the notes are stale and exportable, there is a non-empty list of
 * changed sources, every row cites sources, every changed id is cited, at least one section is
 * untouched, and every affected id exists in the transcript. merge joins the retained sections
 * with the generated ones in transcript order and combines the glossaries. remapEdits carries
 * per-section edit records from old section indices to the indices of the merged sections.
 */
package ir.jalderex.cornellnotes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Confines a rewrite to note sections that cite a changed passage.
 * Every changed passage must fall in an affected section; unaffected sections
 * are retained and merged back with the rewritten ones.
 */
final class LessonRewriteScope {
    /**
     * Transcript entries sent for rewriting: the whole transcript, or only those cited by touched
     * sections.
     */
    final JSONArray transcript;
    /**
     * Copies of untouched sections; retainedIndices holds each one's position in the old notes, in
     * the same order.
     */
    final JSONArray retained;
    final List<Integer> retainedIndices;
    /**
     * Every source id cited by a touched section, used to drop glossary terms linked to rewritten
     * passages.
     */
    final Set<Integer> affectedSources;
    final boolean partial;

    private LessonRewriteScope(JSONArray transcript, JSONArray retained,
                               List<Integer> retainedIndices, Set<Integer> affectedSources,
                               boolean partial) {
        this.transcript = transcript;
        this.retained = retained;
        this.retainedIndices = retainedIndices;
        this.affectedSources = affectedSources;
        this.partial = partial;
    }

    static LessonRewriteScope from(JSONObject lesson) throws JSONException {
        JSONArray all = lesson.getJSONArray("transcript");
        LessonRewriteScope full = new LessonRewriteScope(all, new JSONArray(),
                new ArrayList<>(), new HashSet<>(), false);
        if (!lesson.optBoolean("notesStale") || lesson.optBoolean("fullSpeechRewrite")) return full;
        JSONObject notes = lesson.optJSONObject("notes");
        if (!OnDevicePipeline.canExportNotes(notes)) return full;
        JSONArray selectedArray = lesson.optJSONArray("changedSpeechSources");
        if (selectedArray == null || selectedArray.length() == 0) return full;

        Set<Integer> selected = new HashSet<>();
        Set<Integer> affected = new HashSet<>();
        Set<Integer> selectedInNotes = new HashSet<>();
        for (int i = 0; i < selectedArray.length(); i++) selected.add(selectedArray.getInt(i));

        JSONArray retainedSections = new JSONArray();
        JSONArray sections = notes.getJSONArray("sections");
        List<Integer> retainedOldIndices = new ArrayList<>();
        for (int sectionIndex = 0; sectionIndex < sections.length(); sectionIndex++) {
            JSONObject sectionValue = sections.getJSONObject(sectionIndex);
            Set<Integer> sources = new HashSet<>();
            JSONArray rows = sectionValue.getJSONArray("notes");
            for (int row = 0; row < rows.length(); row++) {
                JSONArray rowSources = rows.getJSONObject(row).optJSONArray("sources");
                // A row with no sources cannot be placed, so the whole lesson is rewritten.
                if (rowSources == null || rowSources.length() == 0) return full;
                for (int source = 0; source < rowSources.length(); source++) {
                    sources.add(rowSources.getInt(source));
                }
            }
            boolean touched = false;
            // For example, a section citing {3,4,5} with changed ids {4,9} is touched, so affected
            // gains 3, 4, and 5, and selectedInNotes gains 4. If 9 is cited nowhere, the check
            // below returns the full scope.
            for (int source : selected) if (sources.contains(source)) { touched = true; selectedInNotes.add(source); }
            if (touched) {
                affected.addAll(sources);
            } else {
                // Round-tripping through toString gives an independent copy of the section.
                retainedSections.put(new JSONObject(sectionValue.toString()));
                retainedOldIndices.add(sectionIndex);
            }
        }
        // The full scope is also returned when every section is touched, since nothing would be
        // kept.
        if (!selectedInNotes.containsAll(selected) || retainedSections.length() == 0) return full;

        JSONArray scoped = new JSONArray();
        Set<Integer> present = new HashSet<>();
        // Walking the transcript keeps the scoped entries in transcript order.
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = all.getJSONObject(i);
            int id = item.getInt("id");
            if (affected.contains(id)) {
                scoped.put(new JSONObject(item.toString()));
                present.add(id);
            }
        }
        if (!present.containsAll(affected)) return full;
        return new LessonRewriteScope(scoped, retainedSections, retainedOldIndices,
                affected, true);
    }

    /**
     * A full scope returns generated unchanged. A partial scope requires the same notes language
     * as before and throws otherwise.
     */
    JSONObject merge(JSONObject original, JSONObject generated) throws JSONException {
        if (!partial) return generated;
        JSONObject result = new JSONObject(generated.toString());
        JSONObject baseNotes = original.getJSONObject("notes");
        if (!baseNotes.optString("language").equals(generated.optString("language"))) {
            throw new JSONException("Rewrite language changed");
        }
        JSONArray sections = new JSONArray(retained.toString());
        JSONArray rewritten = generated.getJSONArray("sections");
        for (int i = 0; i < rewritten.length(); i++) {
            sections.put(new JSONObject(rewritten.getJSONObject(i).toString()));
        }
        // Ordering is delegated to chronologicalSections using the whole original transcript.
        result.put("sections", OnDevicePipeline.chronologicalSections(
                sections, original.getJSONArray("transcript")));

        JSONArray glossary = new JSONArray();
        Set<String> terms = new HashSet<>();
        // Generated terms are read first, so when two terms share an English form ignoring case,
        // the generated one wins. Old terms linked to any affected source are dropped; for
        // example, an old term citing source 4 is dropped when 4 was rewritten.
        JSONArray[] glossarySources = {
                generated.optJSONArray("glossary"), baseNotes.optJSONArray("glossary")
        };
        for (int sourceIndex = 0; sourceIndex < glossarySources.length; sourceIndex++) {
            JSONArray source = glossarySources[sourceIndex];
            for (int i = 0; source != null && i < source.length(); i++) {
                JSONObject term = source.getJSONObject(i);
                // Compares by reference against the array held by generated to tell old-note terms
                // apart.
                boolean oldNoteDerived = source != generated.optJSONArray("glossary");
                boolean touched = false;
                if (oldNoteDerived) {
                    JSONArray links = term.optJSONArray("sources");
                    for (int j = 0; links != null && j < links.length(); j++) {
                        touched |= affectedSources.contains(links.optInt(j));
                    }
                }
                if (!touched && terms.add(term.optString("en").toLowerCase(Locale.ROOT))) {
                    glossary.put(new JSONObject(term.toString()));
                }
            }
        }
        // omittedPassages adds the old and new counts.
        return result.put("glossary", glossary)
                .put("omittedPassages", baseNotes.optInt("omittedPassages")
                        + generated.optInt("omittedPassages"));
    }

    /**
     * A full scope drops all section edit records. Otherwise, a section whose JSON text equals a
     * retained section's exactly inherits that section's records. For example, retained old index
     * 2 appearing at new index 4 moves entry "2" to "4". Sections with no match lose their
     * records.
     */
    void remapEdits(JSONObject lesson, JSONObject generated) throws JSONException {
        if (!partial) {
            lesson.remove("sectionOriginals");
            lesson.remove("sectionHistory");
            return;
        }
        JSONObject originalEdits = lesson.optJSONObject("sectionOriginals");
        JSONObject historyEdits = lesson.optJSONObject("sectionHistory");
        if (originalEdits == null && historyEdits == null) return;
        JSONArray sections = generated.getJSONArray("sections");
        boolean[] matched = new boolean[retained.length()];
        JSONObject originals = new JSONObject();
        JSONObject history = new JSONObject();
        for (int newIndex = 0; newIndex < sections.length(); newIndex++) {
            String content = sections.getJSONObject(newIndex).toString();
            for (int oldIndex = 0; oldIndex < retained.length(); oldIndex++) {
                // matched stops two identical new sections from claiming the same retained
                // section.
                if (matched[oldIndex] || !content.equals(retained.getJSONObject(oldIndex).toString())) continue;
                matched[oldIndex] = true;
                String old = Integer.toString(retainedIndices.get(oldIndex));
                String next = Integer.toString(newIndex);
                if (originalEdits != null && originalEdits.has(old)) originals.put(next, originalEdits.get(old));
                if (historyEdits != null && historyEdits.has(old)) history.put(next, historyEdits.get(old));
                break;
            }
        }
        // An empty mapping removes the key instead of storing an empty object.
        if (originals.length() > 0) lesson.put("sectionOriginals", originals); else lesson.remove("sectionOriginals");
        if (history.length() > 0) lesson.put("sectionHistory", history); else lesson.remove("sectionHistory");
    }
}
