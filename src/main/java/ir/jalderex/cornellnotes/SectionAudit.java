/*
 * Packs a lesson's sections into size-limited JSON batches for auditing and writes the audited
 * replacements back. `groups` packs sections in order into arrays of {index, section} items whose
 * serialized size stays within `MAX_GROUP_CHARS`, optionally leaving out sections that are already
 * complete. `apply` takes one such group and its response, and patches only those indexes in a
 * copy of the source. Each replacement passes through
 * `LectureBrainEngine.mergeAuditWithoutContentLoss` first, and any malformed, foreign, duplicate
 * or missing index throws.
 */
package ir.jalderex.cornellnotes;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SectionAudit {
    static final int MAX_GROUP_CHARS = 20_000;

    static java.util.List<JSONArray> groups(JSONObject source) throws JSONException {
        return groups(source, false);
    }

    static java.util.List<JSONArray> groups(JSONObject source, boolean trustedCompletion) throws JSONException {
        return groups(source, trustedCompletion, null);
    }

    static java.util.List<JSONArray> groups(JSONObject source, boolean trustedCompletion,
                                            LessonDetails details) throws JSONException {
        java.util.List<JSONArray> result = new java.util.ArrayList<>();
        JSONArray sections = source.optJSONArray("sections");
        JSONArray group = new JSONArray();
        // `size` starts at 2 for the array brackets, and each item adds its JSON length plus 1 for
        // a comma. With 9000-character items the sizes run 9003, then 18004. A third item would
        // reach 27005, so it starts a new group at 9003.
        int size = 2;
        boolean expectsVisuals = expectsVisuals(details);
        for (int index = 0; sections != null && index < sections.length(); index++) {
            JSONObject section = sections.optJSONObject(index);
            // Null entries, and complete sections when `trustedCompletion` is set, are left out.
            // Each kept item carries its original index so that `apply` writes back to the right
            // slot.
            if (section == null || (trustedCompletion && isCompleteTextbookSection(section, expectsVisuals))) continue;
            JSONObject item = new JSONObject().put("index", index).put("section", section);
            int itemSize = item.toString().length() + 1;
            // Sections too large for any group are skipped whole.
            if (itemSize > MAX_GROUP_CHARS) continue;
            if (size + itemSize <= MAX_GROUP_CHARS) {
                group.put(item);
                size += itemSize;
            } else {
                if (group.length() > 0) result.add(group);
                group = new JSONArray().put(item);
                size = 2 + itemSize;
            }
        }
        if (group.length() > 0) result.add(group);
        return result;
    }

    /**
     * Null details assume a visual subject. Field and course are joined and lowercased, and Arabic
     * yeh and kaf are mapped to their Persian forms so either spelling matches. Any listed
     * humanities keyword, such as law or history, means no visuals are expected.
     */
    static boolean expectsVisuals(LessonDetails details) {
        if (details == null) return true;
        String subject = ((details.field == null ? "" : details.field) + " "
                + (details.course == null ? "" : details.course)).toLowerCase(Locale.ROOT)
                .replace('ي', 'ی').replace('ك', 'ک');
        return !(subject.contains("حقوق") || subject.contains("فقه")
                || subject.contains("ادبیات") || subject.contains("فلسفه")
                || subject.contains("تاریخ") || subject.contains("روانشناسی")
                || subject.contains("جامعه") || subject.contains("معارف")
                || subject.contains("الهیات") || subject.contains("law")
                || subject.contains("literature") || subject.contains("history")
                || subject.contains("philosophy"));
    }

    /**
     * A section counts as complete only when it has at least 4 notes, a summary of 30 or more
     * trimmed characters, a prose note of 40 or more characters, and 240 characters of note text
     * in total. No note may be flagged or contain the marker word. For visual subjects without a
     * formula note, it also needs a non-empty diagrams, diagramSpecs or tables array.
     */
    private static boolean isCompleteTextbookSection(JSONObject section, boolean expectsVisuals) {
        JSONArray notes = section.optJSONArray("notes");
        if (notes == null || notes.length() < 4) return false;
        if (section.optString("summary", "").trim().length() < 30) return false;
        boolean prose = false, bad = false;
        int textLength = 0;
        boolean hasFormula = false;
        for (int noteIndex = 0; noteIndex < notes.length(); noteIndex++) {
            JSONObject note = notes.optJSONObject(noteIndex);
            if (note == null) continue;
            String kind = note.optString("kind", ""), text = note.optString("text", "").trim();
            textLength += text.length();
            prose |= "prose".equals(kind) && text.length() >= 40;
            hasFormula |= "formula".equals(kind);
            bad |= note.optBoolean("chemImbalanced", false)
                    || text.contains("ناموازنه");
        }
        if (!prose || textLength < 240 || bad) return false;
        if (expectsVisuals && !hasFormula) {
        return section.optJSONArray("diagrams") != null && section.optJSONArray("diagrams").length() > 0
                || section.optJSONArray("diagramSpecs") != null
                && section.optJSONArray("diagramSpecs").length() > 0
                || section.optJSONArray("tables") != null
                && section.optJSONArray("tables").length() > 0;
        }
        return true;
    }

    static JSONObject apply(JSONObject source, JSONArray group, JSONObject response) throws JSONException {
        JSONObject patched = new JSONObject(source.toString());
        JSONArray sections = response.optJSONArray("sections");
        if (sections == null) throw new JSONException("Missing audit sections");
        java.util.Set<Integer> submitted = new java.util.HashSet<>();
        for (int index = 0; index < group.length(); index++) submitted.add(group.getJSONObject(index).getInt("index"));
        java.util.Set<Integer> changed = new java.util.HashSet<>();
        for (int index = 0; index < sections.length(); index++) {
            JSONObject item = sections.getJSONObject(index);
            Object rawIndex = item.opt("index");
            // Rejects indexes that are non-numeric or fractional: 2.5 reads as 2 through `getInt`,
            // which differs from 2.5.
            if (!(rawIndex instanceof Number) || ((Number) rawIndex).doubleValue() != item.getInt("index"))
                throw new JSONException("Invalid audit index");
            int sectionIndex = item.getInt("index");
            if (!submitted.contains(sectionIndex) || !changed.add(sectionIndex))
                throw new JSONException("Unexpected audit index");
            JSONObject replaced = item.getJSONObject("replace");
            JSONObject exactSection = source.getJSONArray("sections").getJSONObject(sectionIndex);
            JSONObject originalGroup = new JSONObject()
                    .put("language", source.optString("language", "fa"))
                    .put("sections", new JSONArray().put(exactSection));
            JSONObject replacementGroup = new JSONObject()
                    .put("language", source.optString("language", "fa"))
                    .put("sections", new JSONArray().put(replaced));
            JSONObject merged = LectureBrainEngine.mergeAuditWithoutContentLoss(
                    originalGroup, replacementGroup, false);
            JSONObject retained = merged.getJSONArray("sections").getJSONObject(0);
            // A merge that fell back to the untouched original instead of the replacement counts
            // as a failed patch.
            if (!retained.toString().equals(replaced.toString()) &&
                    retained.toString().equals(originalGroup.getJSONArray("sections")
                            .getJSONObject(0).toString())) {
                throw new JSONException("Audit patch failed content retention");
            }
            patched.getJSONArray("sections").put(sectionIndex, retained);
        }
        // A response that covers only part of the group throws instead of returning a partial
        // patch.
        if (!changed.equals(submitted)) throw new JSONException("Incomplete audit patch");
        return patched;
    }
}
