/*
 * Rewrites Persian lecture transcript segments by sending them in small batches to a native note
 * generator and taking back corrected text. denoise deep-copies the segments, indexes the copies
 * by id, opens one native handle, and builds a JSON request for each batch of six that shares one
 * course context. Each returned note is mapped onto the segment named by its first source.
 * Accepted rewrites replace "text" and keep the earlier text under "rawAsrText". The handle is
 * closed in finally; a setup failure returns the input unchanged, while a failing batch only
 * leaves that batch's segments as they were.
 */
package ir.jalderex.cornellnotes;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TranscriptDenoiser {
    /**
     * Instruction prompt passed, as UTF-8 bytes, to every generateNotes call.
     */
    private static final String DENOISE_PROMPT = "\u062a\u0648 \u0648\u06cc\u0631\u0627\u0633\u062a\u0627\u0631 \u062a\u062e\u0635\u0635\u06cc \u062a\u0631\u0645\u06cc\u0645 \u062e\u0637\u0627\u0647\u0627\u06cc \u062a\u0634\u062e\u06cc\u0635 \u06af\u0641\u062a\u0627\u0631 (ASR) \u06a9\u0644\u0627\u0633 \u0647\u0627\u06cc \u062f\u0627\u0646\u0634\u06af\u0627\u0647\u06cc \u0641\u0627\u0631\u0633\u06cc \u0647\u0633\u062a\u06cc. \u0645\u062a\u0646 segments \u062e\u0631\u0648\u062c\u06cc \u062a\u0628\u062f\u06cc\u0644 \u0648\u06cc\u0633 \u06a9\u0644\u0627\u0633 \u0628\u0627 \u067e\u0698\u0648\u0627\u06a9 \u0627\u0633\u062a \u0648 \u063a\u0644\u0637 \u0647\u0627\u06cc \u0634\u0646\u06cc\u062f\u0627\u0631\u06cc \u0622\u0648\u0627\u06cc\u06cc \u062f\u0627\u0631\u062f (\u0645\u0627\u0646\u0646\u062f \u00ab\u0628\u0627\u062a\u0627\u0634\u0648\u0646\u00bb \u0628\u0647 \u062c\u0627\u06cc \u00ab\u0627\u0628\u0639\u0627\u062f\u0634\u0627\u0646\u00bb\u060c \u00ab\u0645\u0644\u06a9\u0648\u0646\u00bb \u0628\u0647 \u062c\u0627\u06cc \u00ab\u0645\u0648\u0644\u06a9\u0648\u0644\u00bb\u060c \u00ab\u0627\u0637\u0648\u0645\u00bb \u0628\u0647 \u062c\u0627\u06cc \u00ab\u0627\u062a\u0645\u00bb\u060c \u00ab\u0634\u06af\u0627\u0647\u00bb \u0628\u0647 \u062c\u0627\u06cc \u00ab\u0634\u06a9\u0627\u0641\u00bb\u060c \u00ab\u062a\u0648\u0627\u0633\u0627\u06cc\u06cc\u00bb \u0628\u0647 \u062c\u0627\u06cc \u00ab\u062a\u0631\u0627\u0632\u0647\u0627\u06cc\u00bb\u060c \u00ab\u0627\u062d\u0633\u0627\u06cc\u0634\u00bb \u0628\u0647 \u062c\u0627\u06cc \u00ab\u0627\u0641\u0632\u0627\u06cc\u0634\u00bb). \u0648\u0638\u06cc\u0641\u0647\u0654 \u062a\u0648: \u0628\u0631\u0627\u06cc \u0647\u0631 \u0642\u0637\u0639\u0647 \u062f\u0631 segments\u060c \u06cc\u06a9 \u0646\u06a9\u062a\u0647 \u062f\u0631 notes \u0628\u0627 \u0647\u0645\u0627\u0646 sources \u0628\u0633\u0627\u0632 \u0648 \u0645\u062a\u0646 \u0631\u0627 \u0628\u0647 \u0641\u0627\u0631\u0633\u06cc \u0639\u0644\u0645\u06cc\u060c \u06a9\u0627\u0645\u0644\u0627\u064b \u062e\u0648\u0627\u0646\u0627\u060c \u0628\u06cc \u063a\u0644\u0637 \u0648 \u0627\u0633\u062a\u0627\u0646\u062f\u0627\u0631\u062f \u0628\u0627\u0632\u0646\u0648\u06cc\u0633\u06cc \u06a9\u0646. \u0647\u06cc\u0686 \u06a9\u0644\u0645\u0647\u0654 \u0646\u0627\u0645\u0641\u0647\u0648\u0645 \u06cc\u0627 \u0634\u06a9\u0633\u062a\u0647 \u0627\u0632 ASR \u0631\u0627 \u06a9\u067e\u06cc \u0646\u06a9\u0646\u060c \u0627\u0645\u0627 \u0645\u0641\u0647\u0648\u0645 \u0639\u0644\u0645\u06cc \u062c\u062f\u06cc\u062f\u06cc \u0647\u0645 \u0627\u0632 \u062e\u0648\u062f\u062a \u0627\u0636\u0627\u0641\u0647 \u0646\u06a9\u0646. title \u0631\u0627 \u06cc\u06a9 \u0639\u0646\u0648\u0627\u0646 \u06a9\u0648\u062a\u0627\u0647 \u0648 \u0639\u0644\u0645\u06cc \u0628\u0631\u0627\u06cc \u06a9\u0644 \u0645\u0628\u062d\u062b \u0628\u06af\u0630\u0627\u0631 \u0648 \u062f\u0631 questions \u06cc\u06a9 \u0633\u0624\u0627\u0644 \u0639\u0644\u0645\u06cc \u06a9\u0648\u062a\u0627\u0647 \u0648 \u062f\u0642\u06cc\u0642 \u0628\u0627 \u061f \u0628\u0646\u0648\u06cc\u0633.";

    private TranscriptDenoiser() {}

    /**
     * Returns the input array itself when there is nothing to rewrite, when dataDir is not an
     * existing regular file, or when OnDevicePipeline judges the lecture English; otherwise
     * returns the rewritten copy.
     */
    static JSONArray denoise(
        JSONArray segments,
        File dataDir,
        LessonDetails details,
        String specialty
    ) throws JSONException {
        if (
            segments == null ||
            segments.length() == 0 ||
            dataDir == null ||
            !dataDir.isFile()
        ) {
            return segments;
        }
        if (OnDevicePipeline.isEnglishLecture(segments)) {
            return segments;
        }
        // Copying each segment through its string form means later puts change only the copies, so
        // the caller's array stays intact and can still be returned as the fallback.
        JSONArray repaired = new JSONArray();
        Map<Integer, JSONObject> segmentById = new HashMap<>();
        for (int i = 0; i < segments.length(); i++) {
            JSONObject segment = new JSONObject(
                segments.getJSONObject(i).toString()
            );
            repaired.put(segment);
            // A segment without "id" gets its position plus one, the same default used when
            // batches are built; a duplicate id leaves the map pointing at the last segment with
            // that id.
            segmentById.put(segment.optInt("id", i + 1), segment);
        }
        // Only non-empty values are added, so with no details and a blank specialty the context is
        // an empty object.
        JSONObject courseContext = new JSONObject();
        if (details != null && !details.title().isEmpty()) {
            courseContext.put("نام درس", details.title());
        }
        if (details != null && !details.field.isEmpty()) {
            courseContext.put("رشته", details.field);
        }
        if (specialty != null && !specialty.trim().isEmpty()) {
            courseContext.put("واژه های تخصصی", specialty.trim());
        }
        long handle = 0L;
        try {
            handle = NativeWriterRouter.open(
                dataDir.getAbsolutePath().getBytes(StandardCharsets.UTF_8)
            );
            byte[] prompt = DENOISE_PROMPT.getBytes(StandardCharsets.UTF_8);
            // Each batch covers six positions, so 14 segments give the ranges 0–6, 6–12 and 12–14.
            // An interrupt stops further batches, but the partly rewritten copy is still returned.
            for (
                int start = 0;
                start < repaired.length();
                start += 6
            ) {
                if (Thread.currentThread().isInterrupted()) break;
                int end = Math.min(
                    repaired.length(),
                    start + 6
                );
                JSONArray batch = new JSONArray();
                int[] wanted = new int[end - start];
                int wantedLength = 0;
                for (int i = start; i < end; i++) {
                    JSONObject segment = repaired.getJSONObject(i);
                    // Segments flagged for review, or with fewer than 12 trimmed characters, are
                    // left out, and a batch with none left is skipped without a native call.
                    if (segment.optBoolean("review")) continue;
                    String text = segment.optString("text", "").trim();
                    if (text.length() < 12) continue;
                    int id = segment.optInt("id", i + 1);
                    batch.put(
                        new JSONObject().put("id", id).put("text", text)
                    );
                    wanted[wantedLength++] = id;
                }
                if (wantedLength == 0) continue;
                // Trims wanted to the ids that were actually put in the batch.
                wanted = Arrays.copyOf(wanted, wantedLength);
                // The correction field is sent empty, and replacing "<|" with a full-width
                // less-than sign keeps that character pair out of the request text.
                String json = new JSONObject()
                    .put("course_context", courseContext)
                    .put("segments", batch)
                    .put("correction", "")
                    .toString()
                    .replace("<|", "\uff1c|");
                // A failure inside this try, including output that does not parse as JSON,
                // abandons only the current batch; segments rewritten by earlier batches keep
                // their changes.
                try {
                    // The values 4 and false are passed as they are; the reply is read as a JSON
                    // object whose first section's notes carry the rewrites.
                    byte[] out = NativeWriterRouter.generateNotes(
                        handle,
                        prompt,
                        json.getBytes(StandardCharsets.UTF_8),
                        wanted,
                        4,
                        false
                    );
                    JSONObject lesson = new JSONObject(
                        new String(out, StandardCharsets.UTF_8)
                    );
                    JSONArray sections = lesson.optJSONArray("sections");
                    if (sections == null || sections.length() == 0) continue;
                    JSONArray notes = sections
                        .getJSONObject(0)
                        .optJSONArray("notes");
                    if (notes == null) continue;
                    Map<Integer, StringBuilder> chosenNotes = new HashMap<>();
                    // Each note is polished and dropped if shorter than 10 characters. It is
                    // credited only to its first source id, which must name a known segment, and
                    // several notes for one id are joined with single spaces.
                    for (int i = 0; i < notes.length(); i++) {
                        JSONObject note = notes.optJSONObject(i);
                        if (note == null) continue;
                        String candidate = NoteGapFiller.polishPersianAcademic(
                            note.optString("text", "")
                        );
                        if (candidate.length() < 10) continue;
                        JSONArray sources = note.optJSONArray("sources");
                        if (sources == null || sources.length() == 0) continue;
                        int id = sources.optInt(0, -1);
                        if (!segmentById.containsKey(id)) continue;
                        StringBuilder text = chosenNotes.computeIfAbsent(
                            id,
                            key -> new StringBuilder()
                        );
                        if (text.length() > 0) text.append(' ');
                        text.append(candidate);
                    }
                    for (Map.Entry<
                        Integer,
                        StringBuilder
                    > chosen : chosenNotes.entrySet()) {
                        // A rewrite longer than 220 characters or twice the raw length, whichever
                        // is larger, is rejected: raw text of 80 characters allows 220, and raw
                        // text of 150 allows 300.
                        JSONObject segment = segmentById.get(chosen.getKey());
                        String raw = segment.optString("text", "");
                        String text = chosen.getValue().toString().trim();
                        if (
                            text.isEmpty() ||
                            text.length() > Math.max(220, raw.length() * 2)
                        ) continue;
                        // Saving rawAsrText only when it is absent keeps the earliest text if a
                        // segment already carries one.
                        if (!segment.has("rawAsrText")) {
                            segment.put("rawAsrText", raw);
                        }
                        segment.put("text", text);
                    }
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {
            // A failure outside a batch, such as opening the handle, discards every rewrite and
            // returns the caller's untouched array.
            return segments;
        } finally {
            // Closes only a handle that open returned as non-zero.
            if (handle != 0L) NativeWriterRouter.close(handle);
        }
        return repaired;
    }
}
