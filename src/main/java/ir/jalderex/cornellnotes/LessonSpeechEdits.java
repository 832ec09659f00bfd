/*
 * Applies a user's review of one transcript segment to a lesson JSON object and returns a modified
 * deep copy, leaving the source untouched. It checks the input, finds the one segment with the
 * given id, keeps the first original text, then replaces the text and the language data computed
 * by OnDevicePipeline. The new speaker label is applied to every segment that shared the old one.
 * When the text counts as changed, the segment id is merged into the lesson's list of changed
 * sources and the lesson is flagged for reprocessing.
 */
package ir.jalderex.cornellnotes;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Applies a user's review of one transcript segment to a copy of the lesson. */
final class LessonSpeechEdits {
    private LessonSpeechEdits() {}

    /**
     * Replaces the segment's text and speaker and, only if the reviewed text
     * changed, records the segment id as a changed speech source.
     */
    static JSONObject apply(JSONObject source, int speechId, String text,
                            String speakerId,
                            String sourceSpeakerId) throws JSONException {
        // An empty speakerId is accepted and assigns an empty speaker; otherwise only "teacher",
        // "student" or "speaker_1" to "speaker_4" pass. An empty sourceSpeakerId means only the
        // chosen segment is relabelled.
        if (source == null || speechId <= 0 || text == null || text.trim().isEmpty()
                || speakerId == null
                || (!speakerId.isEmpty() && !speakerId.matches(
                "teacher|student|speaker_[1-4]")) || sourceSpeakerId == null) {
            throw new JSONException("Invalid speech review");
        }
        // Round-tripping through toString gives a deep copy, so every later put and remove leaves
        // the caller's object unchanged.
        JSONObject lesson = new JSONObject(source.toString());
        JSONArray transcript = lesson.getJSONArray("transcript");
        JSONObject sentence = null;
        for (int i = 0; i < transcript.length(); i++) {
            JSONObject row = transcript.getJSONObject(i);
            // Rows without an id read as -1 and never match, because speechId is above zero. A
            // second match throws rather than editing one of two segments.
            if (row.optInt("id", -1) == speechId) {
                if (sentence != null) throw new JSONException("Duplicate speech identity");
                sentence = row;
            }
        }
        if (sentence == null) throw new JSONException("Speech segment not found");
        String cleanText = text.trim();
        // A segment still flagged for review counts as changed even if its text is the same, so
        // confirming a flagged segment still schedules reprocessing.
        boolean textChanged = sentence.optBoolean("review")
                || !cleanText.equals(sentence.optString("text"));
        // originalText is written only on the first edit, so later reviews keep the very first
        // transcript text.
        if (!sentence.has("originalText")) {
            sentence.put("originalText", sentence.optString("text"));
        }
        sentence.put("text", cleanText).put("review", false).put("userReviewed", true)
                .put("sentences", OnDevicePipeline.sentenceLanguages(cleanText))
                .put("language", OnDevicePipeline.segmentLanguage(cleanText));
        // Reassign every segment that shared the selected diarization label.
        for (int i = 0; i < transcript.length(); i++) {
            JSONObject row = transcript.getJSONObject(i);
            // The chosen segment is always updated; any other row is updated only when
            // sourceSpeakerId is non-empty and equals its speaker. The model's confidence, review
            // and model fields are removed because the label now comes from the user.
            if (row != sentence
                    && (sourceSpeakerId.isEmpty()
                    || !sourceSpeakerId.equals(row.optString("speaker")))) continue;
            row.put("speaker", speakerId).put("speakerSource", "user");
            row.remove("speakerConfidence");
            row.remove("speakerReview");
            row.remove("speakerModel");
        }
        if (textChanged) {
            JSONArray existing = lesson.optJSONArray("changedSpeechSources");
            // Notes already marked stale with no recorded segment ids mark the lesson for a full
            // rewrite instead of a per-segment one.
            if (lesson.optBoolean("notesStale")
                    && (existing == null || existing.length() == 0)) {
                lesson.put("fullSpeechRewrite", true);
            }
            // The LinkedHashSet drops duplicates and keeps first-seen order, and ids of zero or
            // less are discarded: existing [3, 5, 3] plus speechId 5 gives [3, 5].
            Set<Integer> changed = new LinkedHashSet<>();
            for (int i = 0; existing != null && i < existing.length(); i++) {
                int id = existing.optInt(i, -1);
                if (id > 0) changed.add(id);
            }
            changed.add(speechId);
            JSONArray merged = new JSONArray();
            for (int id : changed) merged.put(id);
            // notesStale becomes true only when the lesson has notes, and the writer checkpoint is
            // dropped so the next run does not resume from it.
            lesson.put("changedSpeechSources", merged).put("processingPending", true)
                    .put("notesStale", lesson.has("notes"));
            lesson.remove("writerCheckpoint");
        }
        return lesson;
    }
}
