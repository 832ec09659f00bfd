/*
 * Builds a provisional notes object from incomplete notes plus the transcript, so they can be
 * studied before processing finishes. Sections with a non-blank summary become summary sections.
 * Up to twelve cards from StudyCards.from become both review cards and question sections, and the
 * result is marked partial with auditedSectionCount 0.
 */
package ir.jalderex.cornellnotes;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class QuickStudyPreview {
    static JSONObject build(JSONObject locked, JSONObject partialNotes, JSONArray transcript) throws JSONException {
        // Only the value en, in any case, selects English; anything else, including a missing
        // language, gives fa.
        boolean english = "en".equalsIgnoreCase(partialNotes.optString("language"));
        // StudyCards reads a copy of locked with notes and transcript replaced and
        // processingPreview removed, so locked itself stays unchanged.
        JSONObject merged = new JSONObject(locked.toString())
                .put("notes", partialNotes)
                .put("transcript", transcript);
        merged.remove("processingPreview");
        JSONArray sections = new JSONArray();
        JSONArray partialSections = partialNotes.optJSONArray("sections");
        for (int i = 0; partialSections != null && i < partialSections.length(); i++) {
            JSONObject source = partialSections.optJSONObject(i);
            if (source == null || source.optString("summary").trim().isEmpty()) {
                continue;
            }
            sections.put(new JSONObject()
                    .put("title", source.optString("title"))
                    .put("summary", source.optString("summary"))
                    .put("questions", new JSONArray())
                    .put("notes", new JSONArray().put(new JSONObject()
                            .put("kind", "normal")
                            .put("text", source.optString("summary")))));
        }
        List<StudyCards.Card> cards = StudyCards.from(merged, english);
        JSONArray reviewCards = new JSONArray();
        // Example: two sections with summaries and twenty cards give twelve review cards and
        // fourteen sections, so totalSectionCount is 14.
        for (int i = 0; i < Math.min(12, cards.size()); i++) {
            StudyCards.Card card = cards.get(i);
            reviewCards.put(new JSONObject()
                    .put("question", card.question)
                    .put("answer", card.answer)
                    .put("evidence", card.evidence)
                    .put("evidenceIds", card.evidenceIds)
                    .put("sourceRevision", card.sourceRevision));
            sections.put(new JSONObject()
                    .put("title", card.question)
                    .put("questions", new JSONArray().put(card.question))
                    .put("notes", new JSONArray().put(new JSONObject()
                            .put("kind", "normal")
                            .put("text", card.answer)))
                    .put("summary", ""));
        }
        return new JSONObject()
                .put("language", english ? "en" : "fa")
                .put("sections", sections)
                .put("reviewCards", reviewCards)
                .put("auditStatus", "partial")
                .put("auditedSectionCount", 0)
                .put("totalSectionCount", sections.length())
                .put("partialSession", true);
    }
}
