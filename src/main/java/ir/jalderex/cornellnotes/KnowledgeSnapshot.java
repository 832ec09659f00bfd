/*
 * Turns a lesson JSON object into a versioned knowledge graph with one source per audio track,
 * attachment or document, one span per usable transcript row or source text, and one block per
 * note. Every id is a lowercase SHA-256 hex digest of a pipe-joined key, so the same input fields
 * always give the same ids. evidenceIds and passageRows rebuild span ids for a quote without
 * building a snapshot, copying the key formulas of build and span, so any change to one formula
 * has to be made in both places. Version metadata comes from SourceFingerprint, and note checks
 * and span conflicts come from ScientificEvidence.
 */
package ir.jalderex.cornellnotes;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Versioned graph of a lesson's sources, spans and note blocks. */
final class KnowledgeSnapshot {
    /**
     * Written into every snapshot as its "schema" field.
     */
    static final int VERSION = 2;
    private KnowledgeSnapshot() {}
    /**
     * Three passes: copy raw retrieval fields, then emit the audio source and its segment spans,
     * then the attachment and document sources with their text spans. The span array is passed to
     * blocks and ScientificEvidence.conflicts, so both see every span built here.
     */
    static JSONObject build(JSONObject lesson) throws JSONException {
        JSONObject retrieval = new JSONObject();
        // Only keys present on the lesson are copied, and the values are copied unchanged; missing
        // keys are left out rather than written as null.
        for (String k : new String[]{"archiveId", "details", "audioUri", "courseVocabulary",
                "transcript", "attachments", "documentSources"}) {
            if (lesson.has(k)) retrieval.put(k, lesson.get(k));
        }
        JSONArray sources = new JSONArray();
        JSONArray spans = new JSONArray();
        JSONArray transcript = lesson.optJSONArray("transcript");
        String audioUri = lesson.optString("audioUri");
        String archiveId = lesson.optString("archiveId");
        if (transcript != null) {
            // The audio id depends only on archiveId and audioUri. An empty transcript array still
            // adds the audio source, but with no spans.
            String audioId = hash(archiveId + "|audio|" + audioUri);
            JSONObject audioSource = ir.jalderex.cornellnotes.SourceFingerprint.version(
                    lesson.optJSONObject("audioFingerprint"), transcript.toString());
            String audioVersion = audioSource.getString("version");
            // id, type and uri are added to the object that SourceFingerprint.version returned,
            // and its "version" value is stamped on every segment span.
            sources.put(audioSource.put("id", audioId).put("type", "audio").put("uri", audioUri));
            for (int i = 0; i < transcript.length(); i++) {
                JSONObject seg = transcript.optJSONObject(i);
                // Rows that are not objects, are flagged for review, or have blank text get no
                // span. passageRows applies the same three tests.
                if (seg == null || seg.optBoolean("review") || seg.optString("text").trim().isEmpty()) continue;
                double start = seg.optDouble("start", -1), end = seg.optDouble("end", -1);
                // The key keeps the raw start and end, including the -1.0 default. For example,
                // row id 4 from 12.5 to 15.0 gives "segment:4|12.5|15.0". When a row has no id,
                // its array index is used in place of it.
                JSONObject encoded = span(audioId, audioVersion,
                        "segment:" + seg.optInt("id", i) + "|" + start + "|" + end, seg.optString("text"));
                // Times go into the span only when LessonEvidence accepts them, and an end is kept
                // only when it comes after the start. The id key above is built before this
                // filtering.
                if (LessonEvidence.validTime(start)) encoded.put("start", start);
                if (LessonEvidence.validTime(end) && end > start) encoded.put("end", end);
                spans.put(encoded);
            }
        }
        for (String kind : new String[]{"attachments", "documentSources"}) {
            JSONArray arr = lesson.optJSONArray(kind);
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject s = arr.optJSONObject(i);
                if (s == null) continue;
                // The key uses file, falling back to name, plus page and slide, which default to
                // 0. Two entries that agree on all of these share one source id.
                String sourceId = hash(archiveId + "|" + kind + "|" + s.optString("file",
                        s.optString("name")) + "|" + s.optInt("page") + "|" + s.optInt("slide"));
                JSONObject sourceVersion = ir.jalderex.cornellnotes.SourceFingerprint.version(
                        s.optJSONObject("sourceFingerprint"), s.toString());
                sourceVersion.put("contentRole", "originalInput");
                if (s.optJSONObject("previewFingerprint") != null)
                    sourceVersion.put("representation", s.getJSONObject("previewFingerprint"));
                String version = sourceVersion.getString("version");
                sources.put(sourceVersion.put("id", sourceId).put("type", kind)
                        .put("name", s.optString("name")).put("file", s.optString("file"))
                        .put("page", s.optInt("page")).put("slide", s.optInt("slide")));
                // Unreviewed OCR text still records its source, but it yields no span. Notes can
                // then never link to that text.
                if ("ocr".equals(s.optString("textSource")) && !s.optBoolean("textReviewed")) continue;
                String text = s.optString("text");
                if (!text.trim().isEmpty()) spans.put(span(sourceId, version,
                        "text", text).put("page", s.optInt("page")).put("slide", s.optInt("slide")));
            }
        }
        // revision hashes the whole serialized lesson, so any change to any field, including
        // notes, gives a new revision.
        return new JSONObject().put("schema", VERSION)
                .put("lessonId", archiveId)
                .put("revision", hash(lesson.toString()))
                .put("sources", sources).put("spans", spans)
                .put("blocks", blocks(lesson, spans))
                .put("retrieval", retrieval).put("conflicts",
                        ir.jalderex.cornellnotes.ScientificEvidence.conflicts(spans));
    }
    /**
     * The span id is hash(sourceId|key|hash(text)), so editing the text, moving a segment's times
     * or changing its source gives a new id. evidenceIds repeats this formula inline.
     */
    private static JSONObject span(String sourceId, String version, String key, String text)
            throws JSONException {
        return new JSONObject().put("id", hash(sourceId + "|" + key + "|" + hash(text)))
                .put("sourceId", sourceId).put("sourceVersion", version).put("text", text)
                .put("normalized", ir.jalderex.cornellnotes.LessonArchive.fold(text));
    }
    /** Recomputes span ids for a quote from its transcript rows or its exact source entry. */
    static JSONArray evidenceIds(JSONObject lesson, String quote, double start, JSONObject source) {
        JSONArray result = new JSONArray();
        String archiveId = lesson.optString("archiveId");
        // With no source entry, the quote is treated as spoken. If the transcript is missing,
        // passageRows returns an empty list, so the loop never reads the null array.
        if (source == null) {
            JSONArray transcript = lesson.optJSONArray("transcript");
            String audioId = hash(archiveId + "|audio|" + lesson.optString("audioUri"));
            for (int i : passageRows(lesson, quote, start)) {
                JSONObject seg = transcript.optJSONObject(i);
                // Same key as build: the same default of -1 and the same fallback to the index, so
                // the ids match spans that build made from these rows.
                String key = "segment:" + seg.optInt("id", i) + "|" + seg.optDouble("start", -1) + "|"
                        + seg.optDouble("end", -1);
                result.put(hash(audioId + "|" + key + "|" + hash(seg.optString("text"))));
            }
            return result;
        }
        for (String kind : new String[]{"attachments", "documentSources"}) {
            JSONArray arr = lesson.optJSONArray(kind);
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject s = arr.optJSONObject(i);
                // An entry matches only when its JSON serialization is identical to the given
                // source. The first match across attachments and then documentSources is returned.
                if (s != null && s.toString().equals(source.toString())) {
                    if (("ocr".equals(s.optString("textSource")) && !s.optBoolean("textReviewed"))
                            || s.optString("text").trim().isEmpty()) return result;
                    String id = hash(archiveId + "|" + kind + "|" + s.optString("file",
                            s.optString("name")) + "|" + s.optInt("page") + "|" + s.optInt("slide"));
                    result.put(hash(id + "|text|" + hash(s.optString("text"))));
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * Finds a run of one to three consecutive transcript rows that starts exactly at start and
     * whose trimmed texts, joined with single spaces, equal the trimmed quote, and returns their
     * indices. For example, with quote "a b c" and rows "a" and "b c": after the first row, "a" is
     * a prefix followed by a space; after the second, the joined text "a b c" matches, so both
     * indices are returned. If nothing matches, the list is empty.
     */
    static List<Integer> passageRows(JSONObject lesson, String quote, double start) {
        final int NATIVE_RECORDING_CHUNK_SEGMENTS = 3;
        JSONArray transcript = lesson.optJSONArray("transcript");
        for (int first = 0; transcript != null && first < transcript.length(); first++) {
            JSONObject head = transcript.optJSONObject(first);
            // Start times must be exactly equal; no tolerance is applied. Every row with that
            // start is tried as a head in turn.
            if (head == null || Double.compare(head.optDouble("start", -1), start) != 0) continue;
            List<Integer> rows = new ArrayList<>();
            StringBuilder spoken = new StringBuilder();
            for (int i = first; i < Math.min(first + NATIVE_RECORDING_CHUNK_SEGMENTS, transcript.length()); i++) {
                JSONObject row = transcript.optJSONObject(i);
                // A skipped or blank row ends the run, because build made no span for it and the
                // run could not be contiguous.
                if (row == null || row.optBoolean("review") || row.optString("text").trim().isEmpty()) break;
                if (spoken.length() > 0) spoken.append(' ');
                spoken.append(row.optString("text").trim());
                rows.add(i);
                if (quote.trim().equals(spoken.toString())) return rows;
                // The space in the test makes a row match only whole words of the quote. For
                // example, "ab" does not extend a run for the quote "abc d".
                if (!quote.trim().startsWith(spoken + " ")) break;
            }
        }
        return Collections.emptyList();
    }

    /**
     * Makes one block per note object under notes.sections[*].notes, keyed by its section and note
     * indices. A missing notes object or missing sections gives an empty array.
     */
    private static JSONArray blocks(JSONObject lesson, JSONArray spans) throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray sections = lesson.optJSONObject("notes") == null ? null
                : lesson.optJSONObject("notes").optJSONArray("sections");
        for (int s = 0; sections != null && s < sections.length(); s++) {
            JSONObject sec = sections.optJSONObject(s);
            JSONArray notes = sec == null ? null : sec.optJSONArray("notes");
            for (int n = 0; notes != null && n < notes.length(); n++) {
                JSONObject note = notes.optJSONObject(n);
                if (note == null) continue;
                String text = note.optString("text"), quote = note.optString("quote").trim();
                JSONArray ids = new JSONArray();
                // An empty quote is recorded as the single check "missingQuote" and never reaches
                // ScientificEvidence.
                JSONArray checks = quote.isEmpty() ? new JSONArray().put("missingQuote")
                        : ir.jalderex.cornellnotes.ScientificEvidence.checks(quote, text, false);
                // Quotes shorter than 12 characters are not linked to spans.
                if (quote.length() >= 12) for (int i = 0; i < spans.length(); i++) {
                    // Linking is a case-sensitive substring test of the trimmed quote against the
                    // raw span text, not the normalized text. So a quote that differs only in
                    // spacing or case from the transcript stays unlinked.
                    JSONObject span = spans.getJSONObject(i);
                    if (span.getString("text").contains(quote)) ids.put(span.getString("id"));
                }
                // The block id covers the section index, the note index and the text, so
                // reordering or editing notes changes it. needsReview is true when there is any
                // check or no evidence; state only reports whether evidence was found.
                result.put(new JSONObject().put("id", hash(lesson.optString("archiveId") + "|" + s
                                + "|" + n + "|" + text)).put("section", s).put("note", n)
                        .put("kind", note.optString("kind", "normal")).put("text", text)
                        .put("evidence", ids).put("checks", checks)
                        .put("needsReview", checks.length() > 0 || ids.length() == 0)
                        .put("state", ids.length() == 0 ? "unlinked" : "quoted"));
            }
        }
        return result;
    }
    /**
     * Gives 64 lowercase hex characters, high nibble first for each byte. Every Java platform must
     * support SHA-256, so the catch branch is not expected to run.
     */
    static String hash(String text) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(
                    text.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(64);
            for (byte b : bytes) out.append(Character.forDigit((b >>> 4) & 15, 16))
                    .append(Character.forDigit(b & 15, 16));
            return out.toString();
        } catch (NoSuchAlgorithmException error) { throw new IllegalStateException(error); }
    }
}
