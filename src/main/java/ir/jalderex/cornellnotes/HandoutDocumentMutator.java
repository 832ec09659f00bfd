/*
 * Applies editing operations to a lesson held as a JSON object, resolves table addresses inside
 * it, and derives draft checks, an outline and statistics from it. Each mutator first deep-copies
 * the input through cloneLesson, edits only the copy and returns it, usually wrapped in a
 * Mutation. The Mutation also carries a focus path written in the same colon-separated grammar
 * that applyTextEdit accepts as an edit key. Before a section is first changed,
 * snapshotSectionOriginal stores a copy of it under the lesson's "sectionOriginals" object. Most
 * out-of-range indices return the unchanged copy with an empty focus path rather than throwing.
 */
package ir.jalderex.cornellnotes;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Pure JSON mutations, table resolution, and stats for handout lessons. */
final class HandoutDocumentMutator {
    /**
     * The class holds only static methods, so construction is blocked.
     */
    private HandoutDocumentMutator() {
    }

    /**
     * Result of a structural edit: the edited deep copy of the lesson plus the path to focus next.
     * Paths follow the applyTextEdit key grammar, such as "sec:1:n:2" or
     * "tbl:sec:0:tbl:1:r:0:c:0", and an empty string means there is no focus target.
     */
    static final class Mutation {
        final JSONObject lesson;
        final String focusPath;

        Mutation(JSONObject lesson, String focusPath) {
            this.lesson = lesson;
            // A null focus path is stored as "", so callers can test emptiness without a null
            // check.
            this.focusPath = focusPath == null ? "" : focusPath;
        }
    }

    /**
     * Serializing and reparsing gives a deep copy, so edits to nested objects and arrays of the
     * result never reach the caller's lesson. Every mutator below starts from such a copy.
     */
    private static JSONObject cloneLesson(JSONObject lesson) throws JSONException {
        return new JSONObject(lesson.toString());
    }

    /**
     * Normalizes user text before it is stored. Null becomes "", then the text passes through
     * LessonText.display. After that, CRLF and lone CR become LF, non-breaking spaces become plain
     * spaces, and outer whitespace is trimmed.
     */
    private static String cleanText(String value) {
        if (value == null) {
            return "";
        }
        return LessonText.display(value)
                .replace("\r\n", "\n")
                .replace('\r', '\n')
                .replace('\u00a0', ' ')
                .trim();
    }

    /**
     * Records the first-seen state of a section, once per section index. The bag lives at
     * lesson.sectionOriginals and is keyed by the index as a string, for example "3". An existing
     * key is never overwritten, so the stored copy is the section as it was before the first
     * recorded edit, not before the latest one. Callers invoke this before changing the section;
     * called afterwards, the snapshot would already contain the change.
     */
    private static void snapshotSectionOriginal(JSONObject lesson, int si, JSONObject sec)
            throws JSONException {
        // A null section or a negative index records nothing.
        if (sec == null || si < 0) {
            return;
        }
        String key = Integer.toString(si);
        JSONObject bag = lesson.optJSONObject("sectionOriginals");
        if (bag == null) {
            bag = new JSONObject();
            lesson.put("sectionOriginals", bag);
        }
        if (!bag.has(key)) {
            // The copy is a fresh parse of the section text, so later edits to sec in the same
            // call do not alter the snapshot.
            bag.put(key, new JSONObject(sec.toString()));
        }
    }

    /**
     * Maps a table path to the live table object inside notes, or returns null when the path does
     * not resolve. Accepted forms are "overview", "summary" and "sec:<section>:tbl:<table>"; for
     * example, "sec:2:tbl:0" gives notes.sections[2].tables[0]. The returned object is shared with
     * notes, so editing it edits the lesson passed in. For that reason, mutators resolve tables
     * against their cloned copy.
     */
    static JSONObject resolveTable(JSONObject notes, String tablePath) {
        if (notes == null || tablePath == null) {
            return null;
        }
        if ("overview".equals(tablePath)) {
            return notes.optJSONObject("overviewTable");
        }
        if ("summary".equals(tablePath)) {
            return notes.optJSONObject("summaryTable");
        }
        if (tablePath.startsWith("sec:")) {
            // Exactly four parts are required. A path that still carries a field suffix, such as
            // "sec:2:tbl:0:r:1:c:3", does not resolve here, so applyTextEdit strips the field
            // before calling.
            String[] parts = tablePath.split(":");
            if (parts.length == 4 && "tbl".equals(parts[2])) {
                int si = parseInt(parts[1], -1);
                int ti = parseInt(parts[3], -1);
                JSONArray sections = notes.optJSONArray("sections");
                if (sections != null && si >= 0 && si < sections.length()) {
                    JSONObject section = sections.optJSONObject(si);
                    JSONArray tables = section.optJSONArray("tables");
                    if (tables != null && ti >= 0 && ti < tables.length()) {
                        return tables.optJSONObject(ti);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Parses text as an int and returns the fallback on any failure, including null or non-numeric
     * text. Callers pass -1, so the range checks that follow reject the value.
     */
    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Writes one text value into the copied lesson at the location named by key. The key's prefix
     * selects the target: details, notes, admin, ref, selfQuiz, gloss, tbl or sec. An unknown
     * prefix, bad index or unresolvable path leaves the copy unchanged and still returns it. Only
     * a null source or a null or empty key returns the caller's own object instead of a copy. The
     * value is normalized by cleanText first.
     */
    static JSONObject applyTextEdit(JSONObject source, String key, String value) throws JSONException {
        if (source == null || key == null || key.isEmpty()) {
            return source;
        }
        JSONObject lesson = cloneLesson(source);
        JSONObject notes = lesson.optJSONObject("notes");
        // Without a notes object no key is handled, not even details keys, so the copy is returned
        // as is.
        if (notes == null) {
            return lesson;
        }
        String clean = cleanText(value);
        // A "details:<field>" key writes any field name into lesson.details, creating that object
        // if it is absent. The lesson title is then recomputed from the details through
        // LessonDetails.
        if (key.startsWith("details:")) {
            String field = key.substring("details:".length());
            JSONObject details = lesson.optJSONObject("details");
            if (details == null) {
                details = new JSONObject();
                lesson.put("details", details);
            }
            // An empty course is ignored, so this path cannot blank the course name. The details
            // object may still have been created just above.
            if ("course".equals(field) && clean.isEmpty()) {
                return lesson;
            }
            details.put(field, clean);
            lesson.put("title", LessonDetails.from(lesson).title());
        } else if (key.startsWith("notes:")) {
            String field = key.substring("notes:".length());
            if ("handoutTitle".equals(field) || "sessionHook".equals(field)
                    || "prevLink".equals(field) || "nextLink".equals(field)) {
                notes.put(field, clean);
            }
        } else if (key.startsWith("admin:")) {
            int idx = parseInt(key.substring("admin:".length()), -1);
            JSONArray notices = notes.optJSONArray("adminNotices");
            if (notices != null && idx >= 0 && idx < notices.length()) {
                notices.put(idx, clean);
            }
        } else if (key.startsWith("ref:")) {
            int idx = parseInt(key.substring("ref:".length()), -1);
            JSONArray refs = notes.optJSONArray("references");
            if (refs != null && idx >= 0 && idx < refs.length()) {
                refs.put(idx, clean);
            }
        } else if (key.startsWith("selfQuiz:")) {
            String[] parts = key.split(":");
            if (parts.length == 3) {
                int id = parseInt(parts[1], -1);
                String field = parts[2];
                JSONArray arr = notes.optJSONArray("selfQuiz");
                if (arr != null && id >= 0 && id < arr.length() && ("q".equals(field) || "a".equals(field))) {
                    JSONObject quiz = arr.optJSONObject(id);
                    if (quiz != null) {
                        quiz.put(field, clean);
                    }
                }
            }
        } else if (key.startsWith("gloss:")) {
            String[] parts = key.split(":");
            if (parts.length == 3) {
                int id = parseInt(parts[1], -1);
                String field = parts[2];
                JSONArray arr = notes.optJSONArray("glossary");
                if (arr != null && id >= 0 && id < arr.length() && ("fa".equals(field) || "en".equals(field) || "usage".equals(field))) {
                    JSONObject item = arr.optJSONObject(id);
                    if (item != null) {
                        item.put(field, clean);
                    }
                }
            }
        } else if (key.startsWith("tbl:")) {
            String tkey = key.substring(4);
            String tablePath;
            String field;
            if (tkey.startsWith("overview:")) {
                tablePath = "overview";
                field = tkey.substring("overview:".length());
            } else if (tkey.startsWith("summary:")) {
                tablePath = "summary";
                field = tkey.substring("summary:".length());
            } else if (tkey.startsWith("sec:")) {
                // The limit of 5 keeps the whole field in parts[4]. For example,
                // "sec:2:tbl:0:r:1:c:3" splits into "sec", "2", "tbl", "0" and "r:1:c:3", and the
                // first four rebuild the table path "sec:2:tbl:0".
                String[] parts = tkey.split(":", 5);
                if (parts.length < 5 || !"tbl".equals(parts[2])) {
                    return lesson;
                }
                String candidatePath = parts[0] + ":" + parts[1] + ":" + parts[2] + ":" + parts[3];
                // The owning section is snapshotted before any table edit, even when the table
                // index later fails to resolve. Overview and summary tables belong to no section
                // and get no snapshot.
                int siPre = parseInt(parts[1], -1);
                JSONArray secsPre = notes.optJSONArray("sections");
                if (secsPre != null && siPre >= 0 && siPre < secsPre.length()) {
                    snapshotSectionOriginal(lesson, siPre, secsPre.optJSONObject(siPre));
                }
                tablePath = candidatePath;
                field = parts[4];
            } else {
                return lesson;
            }
            JSONObject table = resolveTable(notes, tablePath);
            if (table == null) {
                return lesson;
            }
            if ("title".equals(field)) {
                table.put("title", clean);
            } else if ("caption".equals(field)) {
                table.put("caption", clean);
            } else if (field.startsWith("h:")) {
                // A header edit only replaces an existing header; it cannot widen the table.
                int c = parseInt(field.substring(2), -1);
                JSONArray arr = table.optJSONArray("headers");
                if (arr != null && c >= 0 && c < arr.length()) {
                    arr.put(c, clean);
                }
            } else if (field.startsWith("r:")) {
                String[] parts = field.split(":");
                if (parts.length == 4 && "r".equals(parts[0]) && "c".equals(parts[2])) {
                    int row = parseInt(parts[1], -1);
                    int col = parseInt(parts[3], -1);
                    JSONArray rows = table.optJSONArray("rows");
                    // The row must already exist, but the column may lie beyond the row's end.
                    if (rows != null && row >= 0 && row < rows.length() && col >= 0) {
                        JSONArray r = rows.optJSONArray(row);
                        if (r != null) {
                            // Short rows are padded with empty strings up to the target column.
                            // For a row of length 2 and col 4, "" cells are added at 2, 3 and 4,
                            // then cell 4 is overwritten, leaving length 5.
                            while (r.length() <= col) {
                                r.put("");
                            }
                            r.put(col, clean);
                        }
                    }
                }
            }
        } else if (key.startsWith("sec:")) {
            String[] parts = key.split(":");
            if (parts.length < 3) {
                return lesson;
            }
            int si = parseInt(parts[1], -1);
            JSONArray sections = notes.optJSONArray("sections");
            if (sections == null || si < 0 || si >= sections.length()) {
                return lesson;
            }
            JSONObject sec = sections.optJSONObject(si);
            if (sec == null) {
                return lesson;
            }
            // The snapshot is taken once the section is known to exist and before any field
            // changes, even if the field later turns out to be unknown.
            snapshotSectionOriginal(lesson, si, sec);
            String field = parts[2];
            if ("title".equals(field)) {
                // An empty title is ignored, so the section keeps its previous title. An empty
                // summary, by contrast, is stored.
                if (!clean.isEmpty()) {
                    sec.put("title", clean);
                }
            } else if ("summary".equals(field)) {
                sec.put("summary", clean);
            } else if ("n".equals(field) && parts.length >= 4) {
                int ni = parseInt(parts[3], -1);
                JSONArray notesArr = sec.optJSONArray("notes");
                if (notesArr != null && ni >= 0 && ni < notesArr.length()) {
                    JSONObject note = notesArr.optJSONObject(ni);
                    if (note != null) {
                        String originalText = cleanText(note.optString("text", ""));
                        // A head or tail edit rewrites one side of "head: tail" text around the
                        // first colon. With "Newton: F = ma", editing the head to "Law" gives
                        // "Law: F = ma", and editing the tail to "ma" gives "Newton: ma". Without
                        // a colon the whole text counts as head: a head edit replaces it, and a
                        // tail edit yields "<text>: <value>".
                        if (parts.length >= 5 && ("head".equals(parts[4]) || "tail".equals(parts[4]))) {
                            int colon = originalText.indexOf(':');
                            String oldHead = colon >= 0 ? originalText.substring(0, colon).trim() : originalText;
                            String oldTail = colon >= 0 ? originalText.substring(colon + 1).trim() : "";
                            if ("head".equals(parts[4])) {
                                clean = oldTail.isEmpty() ? clean : clean + ": " + oldTail;
                            } else {
                                clean = oldHead.isEmpty() ? clean : oldHead + ": " + clean;
                            }
                        }
                        // The note is marked userEdited only when the result differs from the
                        // normalized stored text, so resubmitting unchanged text leaves the flag
                        // untouched.
                        if (!clean.equals(originalText)) {
                            note.put("text", clean);
                            note.put("userEdited", true);
                        }
                    }
                }
            } else if ("q".equals(field) && parts.length >= 4) {
                int qi = parseInt(parts[3], -1);
                JSONArray qs = sec.optJSONArray("questions");
                // Like the other indexed lists, questions and errata are only replaced in place,
                // never extended.
                if (qs != null && qi >= 0 && qi < qs.length()) {
                    qs.put(qi, clean);
                }
            } else if ("err".equals(field) && parts.length >= 4) {
                int ei = parseInt(parts[3], -1);
                JSONArray errata = sec.optJSONArray("errata");
                if (errata != null && ei >= 0 && ei < errata.length()) {
                    errata.put(ei, clean);
                }
            } else if ("rev".equals(field) && parts.length >= 4) {
                String sub = parts[3];
                JSONObject rev = sec.optJSONObject("review");
                // The review object must already exist; it is not created here.
                if (rev != null && ("q".equals(sub) || "a".equals(sub))) {
                    rev.put(sub, clean);
                }
            }
        }
        return lesson;
    }

    /**
     * Inserts a note of the given kind into a section. Empty text is filled with a placeholder
     * chosen by kind, with a fixed formula for "formula". The English placeholders are used only
     * when notes.language is exactly "en"; anything else, including a missing value, selects the
     * Persian ones. Focus moves to the new note. Unlike applyTextEdit, this throws JSONException
     * when notes or sections are missing.
     */
    static Mutation insertNote(JSONObject source, int secIndex, int afterIndex, String type, String initialText)
            throws JSONException {
        JSONObject lesson = cloneLesson(source);
        JSONObject notes = lesson.getJSONObject("notes");
        JSONArray sections = notes.getJSONArray("sections");
        if (secIndex < 0 || secIndex >= sections.length()) {
            return new Mutation(lesson, "");
        }
        JSONObject section = sections.getJSONObject(secIndex);
        snapshotSectionOriginal(lesson, secIndex, section);
        boolean en = "en".equals(notes.optString("language"));
        // A null or blank type becomes "normal"; any other value is stored trimmed but otherwise
        // unchecked.
        String kind = type == null || type.trim().isEmpty() ? "normal" : type.trim();
        String text = cleanText(initialText);
        if (text.isEmpty()) {
            if ("formula".equals(kind)) {
                text = "E = m c^2";
            } else if ("subheading".equals(kind)) {
                text = en ? "New Subheading" : "تیتر فرعی جدید";
            } else if ("definition".equals(kind)) {
                text = en ? "New definition..." : "تعریف جدید...";
            } else if ("example".equals(kind)) {
                text = en ? "Example: ..." : "مثال: ...";
            } else if ("exam".equals(kind)) {
                text = en ? "Exam point..." : "نکته مهم امتحانی...";
            } else {
                text = en ? "New note..." : "نکته جدید را اینجا بنویس...";
            }
        }
        JSONObject note = new JSONObject()
                .put("kind", kind)
                .put("text", text)
                .put("userEdited", true);
        JSONArray currentNotes = section.optJSONArray("notes");
        if (currentNotes == null) {
            currentNotes = new JSONArray();
        }
        // The note goes directly after afterIndex when that index exists, otherwise at the end, so
        // afterIndex -1 appends rather than prepends. With three notes, afterIndex 1 gives
        // insertIdx 2 and the order n0, n1, new, n2. afterIndex 2 gives insertIdx 3, which the
        // loop never reaches, so the tail check below appends the note.
        int insertIdx = afterIndex >= 0 && afterIndex < currentNotes.length()
                ? afterIndex + 1 : currentNotes.length();
        JSONArray updated = new JSONArray();
        for (int i = 0; i < currentNotes.length(); i++) {
            if (i == insertIdx) {
                updated.put(note);
            }
            updated.put(currentNotes.get(i));
        }
        // This handles insertion at or past the end, which the copy loop cannot reach because it
        // stops before length.
        if (insertIdx >= currentNotes.length()) {
            updated.put(note);
        }
        // The rebuilt array replaces the section's notes, and also creates the key when the
        // section had none.
        section.put("notes", updated);
        return new Mutation(lesson, "sec:" + secIndex + ":n:" + insertIdx);
    }

    /**
     * Sets a note's kind and marks it userEdited; a null or empty kind becomes "normal". The
     * snapshot is taken only after both indices pass, so a rejected call adds no snapshot.
     */
    static Mutation changeNoteKind(JSONObject source, int secIndex, int noteIndex, String kind)
            throws JSONException {
        JSONObject lesson = cloneLesson(source);
        JSONArray sections = lesson.getJSONObject("notes").getJSONArray("sections");
        if (secIndex < 0 || secIndex >= sections.length()) {
            return new Mutation(lesson, "");
        }
        JSONObject section = sections.getJSONObject(secIndex);
        JSONArray notes = section.optJSONArray("notes");
        if (notes == null || noteIndex < 0 || noteIndex >= notes.length()) {
            return new Mutation(lesson, "");
        }
        snapshotSectionOriginal(lesson, secIndex, section);
        JSONObject note = notes.getJSONObject(noteIndex);
        note.put("kind", kind == null || kind.isEmpty() ? "normal" : kind);
        note.put("userEdited", true);
        return new Mutation(lesson, "sec:" + secIndex + ":n:" + noteIndex);
    }

    /**
     * Swaps the note at noteIndex with the one at noteIndex + delta. Any delta swaps just those
     * two positions, so delta 2 from index 1 exchanges notes 1 and 3 and leaves note 2 in place.
     * When either index is out of range, the focus stays on the original note's path instead of
     * becoming empty.
     */
    static Mutation moveNote(JSONObject source, int secIndex, int noteIndex, int delta) throws JSONException {
        JSONObject lesson = cloneLesson(source);
        JSONArray sections = lesson.getJSONObject("notes").getJSONArray("sections");
        if (secIndex < 0 || secIndex >= sections.length()) {
            return new Mutation(lesson, "");
        }
        JSONObject section = sections.getJSONObject(secIndex);
        JSONArray notes = section.optJSONArray("notes");
        if (notes == null || noteIndex < 0 || noteIndex >= notes.length()) {
            return new Mutation(lesson, "sec:" + secIndex + ":n:" + noteIndex);
        }
        int dest = noteIndex + delta;
        if (dest < 0 || dest >= notes.length()) {
            return new Mutation(lesson, "sec:" + secIndex + ":n:" + noteIndex);
        }
        snapshotSectionOriginal(lesson, secIndex, section);
        Object a = notes.get(noteIndex);
        notes.put(noteIndex, notes.get(dest));
        notes.put(dest, a);
        return new Mutation(lesson, "sec:" + secIndex + ":n:" + dest);
    }

    /**
     * Removes one note and focuses the note before it. A section is never left without notes:
     * removing the last one puts an empty normal note in its place.
     */
    static Mutation deleteNote(JSONObject source, int secIndex, int noteIndex) throws JSONException {
        JSONObject lesson = cloneLesson(source);
        JSONArray sections = lesson.getJSONObject("notes").getJSONArray("sections");
        if (secIndex < 0 || secIndex >= sections.length()) {
            return new Mutation(lesson, "");
        }
        JSONObject section = sections.getJSONObject(secIndex);
        JSONArray notes = section.optJSONArray("notes");
        if (notes == null || noteIndex < 0 || noteIndex >= notes.length()) {
            return new Mutation(lesson, "");
        }
        snapshotSectionOriginal(lesson, secIndex, section);
        JSONArray updated = new JSONArray();
        for (int i = 0; i < notes.length(); i++) {
            if (i != noteIndex) {
                updated.put(notes.get(i));
            }
        }
        if (updated.length() == 0) {
            updated.put(new JSONObject()
                    .put("kind", "normal")
                    .put("text", "")
                    .put("userEdited", true));
        }
        section.put("notes", updated);
        // Focus is the previous note, clamped into range. Deleting index 0 of three gives min(-1,
        // 1) = -1, which is raised to 0; deleting index 2 of three gives min(1, 1) = 1.
        int focus = Math.max(0, Math.min(noteIndex - 1, updated.length() - 1));
        return new Mutation(lesson, "sec:" + secIndex + ":n:" + focus);
    }

    /**
     * Inserts a question string after afterIndex or at the end, using a language-specific
     * placeholder for empty text. The placement rule matches insertNote, and focus goes to the new
     * question with a "sec:<i>:q:<j>" path.
     */
    static Mutation insertQuestion(JSONObject source, int secIndex, int afterIndex, String initialText)
            throws JSONException {
        JSONObject lesson = cloneLesson(source);
        JSONArray sections = lesson.getJSONObject("notes").getJSONArray("sections");
        if (secIndex < 0 || secIndex >= sections.length()) {
            return new Mutation(lesson, "");
        }
        JSONObject section = sections.getJSONObject(secIndex);
        snapshotSectionOriginal(lesson, secIndex, section);
        boolean en = "en".equals(lesson.getJSONObject("notes").optString("language"));
        String text = cleanText(initialText);
        if (text.isEmpty()) {
            text = en ? "New review question?" : "سوال کلیدی جدید؟";
        }
        JSONArray questions = section.optJSONArray("questions");
        if (questions == null) {
            questions = new JSONArray();
        }
        int insertIdx = afterIndex >= 0 && afterIndex < questions.length()
                ? afterIndex + 1 : questions.length();
        JSONArray updated = new JSONArray();
        for (int i = 0; i < questions.length(); i++) {
            if (i == insertIdx) {
                updated.put(text);
            }
            updated.put(questions.get(i));
        }
        if (insertIdx >= questions.length()) {
            updated.put(text);
        }
        section.put("questions", updated);
        return new Mutation(lesson, "sec:" + secIndex + ":q:" + insertIdx);
    }

    /**
     * Removes one question and returns no focus. An emptied question list stays as an empty array
     * rather than being removed.
     */
    static Mutation deleteQuestion(JSONObject source, int secIndex, int qIndex) throws JSONException {
        JSONObject lesson = cloneLesson(source);
        JSONArray sections = lesson.getJSONObject("notes").getJSONArray("sections");
        if (secIndex < 0 || secIndex >= sections.length()) {
            return new Mutation(lesson, "");
        }
        JSONObject section = sections.getJSONObject(secIndex);
        JSONArray questions = section.optJSONArray("questions");
        if (questions == null || qIndex < 0 || qIndex >= questions.length()) {
            return new Mutation(lesson, "");
        }
        snapshotSectionOriginal(lesson, secIndex, section);
        JSONArray updated = new JSONArray();
        for (int i = 0; i < questions.length(); i++) {
            if (i != qIndex) {
                updated.put(questions.get(i));
            }
        }
        section.put("questions", updated);
        return new Mutation(lesson, "");
    }

    /**
     * Appends a new table to a section, with the column count clamped to 2..8 and the row count to
     * 1..20; for example, columns 10 becomes 8 and rows 0 becomes 1. The upper bound of 8 also
     * keeps header indexing inside the two eight-entry default arrays. Each row's first cell is a
     * numbered item label such as "Item 3", and the other cells are "-". Focus goes to the first
     * cell of the new table.
     */
    static Mutation insertTable(JSONObject source, int secIndex, String title, int columns, int rows)
            throws JSONException {
        JSONObject lesson = cloneLesson(source);
        JSONObject notes = lesson.getJSONObject("notes");
        JSONArray sections = notes.getJSONArray("sections");
        // An out-of-range section index falls back to the first section instead of rejecting the
        // call. The emptiness check right after stops the case where there are no sections at all.
        if (secIndex < 0 || secIndex >= sections.length()) {
            secIndex = 0;
        }
        if (sections.length() == 0) {
            return new Mutation(lesson, "");
        }
        JSONObject section = sections.getJSONObject(secIndex);
        snapshotSectionOriginal(lesson, secIndex, section);
        boolean en = "en".equals(notes.optString("language"));
        int c = Math.max(2, Math.min(8, columns));
        int r = Math.max(1, Math.min(20, rows));
        String tableTitle = cleanText(title);
        if (tableTitle.isEmpty()) {
            tableTitle = en ? "Comparison Table" : "جدول مقایسه‌ای";
        }
        JSONArray headers = new JSONArray();
        String[] faDefault = {"ویژگی / محور", "شرح و مقدار", "مثال / نکته", "کاربرد", "ستون ۵", "ستون ۶", "ستون ۷", "ستون ۸"};
        String[] enDefault = {"Property", "Description", "Example", "Application", "Col 5", "Col 6", "Col 7", "Col 8"};
        for (int i = 0; i < c; i++) {
            headers.put(en ? enDefault[i] : faDefault[i]);
        }
        JSONArray dataRows = new JSONArray();
        for (int i = 0; i < r; i++) {
            JSONArray row = new JSONArray();
            for (int j = 0; j < c; j++) {
                row.put(j == 0 ? (en ? "Item " : "مورد ") + (i + 1) : "-");
            }
            dataRows.put(row);
        }
        JSONObject table = new JSONObject()
                .put("title", tableTitle)
                .put("headers", headers)
                .put("rows", dataRows);
        JSONArray tables = section.optJSONArray("tables");
        if (tables == null) {
            tables = new JSONArray();
            section.put("tables", tables);
        }
        // The new table's index equals the old table count, because the table is appended last.
        int newIndex = tables.length();
        tables.put(table);
        return new Mutation(lesson, "tbl:sec:" + secIndex + ":tbl:" + newIndex + ":r:0:c:0");
    }

    /**
     * Adds a row after afterRow or at the end. The row is sized to the header count but never has
     * fewer than two cells. Its first cell gets a fixed Persian label and the rest get "-",
     * whatever the notes language. Focus goes to the first cell of the new row.
     */
    static Mutation addTableRow(JSONObject source, String tablePath, int afterRow) throws JSONException {
        JSONObject lesson = cloneLesson(source);
        JSONObject table = resolveTable(lesson.getJSONObject("notes"), tablePath);
        if (table == null) {
            return new Mutation(lesson, "");
        }
        JSONArray headers = table.optJSONArray("headers");
        JSONArray rows = table.optJSONArray("rows");
        // Without headers the row gets two cells.
        int c = headers != null ? Math.max(2, headers.length()) : 2;
        if (rows == null) {
            rows = new JSONArray();
        }
        JSONArray row = new JSONArray();
        for (int i = 0; i < c; i++) {
            row.put(i == 0 ? "مورد جدید" : "-");
        }
        int insertIdx = afterRow >= 0 && afterRow < rows.length() ? afterRow + 1 : rows.length();
        JSONArray updated = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            if (i == insertIdx) {
                updated.put(row);
            }
            updated.put(rows.get(i));
        }
        if (insertIdx >= rows.length()) {
            updated.put(row);
        }
        table.put("rows", updated);
        return new Mutation(lesson, "tbl:" + tablePath + ":r:" + insertIdx + ":c:0");
    }

    /**
     * Deletes one row and focuses the same index, or the new last row when the deleted row was
     * last. A table is never reduced below one row: on a single-row table the call returns the
     * copy unchanged.
     */
    static Mutation deleteTableRow(JSONObject source, String tablePath, int rowIndex) throws JSONException {
        JSONObject lesson = cloneLesson(source);
        JSONObject table = resolveTable(lesson.getJSONObject("notes"), tablePath);
        if (table == null) {
            return new Mutation(lesson, "");
        }
        JSONArray rows = table.optJSONArray("rows");
        if (rows == null || rows.length() <= 1 || rowIndex < 0 || rowIndex >= rows.length()) {
            return new Mutation(lesson, "");
        }
        JSONArray updated = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            if (i != rowIndex) {
                updated.put(rows.get(i));
            }
        }
        table.put("rows", updated);
        // For rows [a, b, c], deleting index 2 focuses min(2, 1) = 1, and deleting index 0 focuses
        // 0.
        int focus = Math.min(rowIndex, updated.length() - 1);
        return new Mutation(lesson, "tbl:" + tablePath + ":r:" + focus + ":c:0");
    }

    /**
     * Inserts a column after afterCol or at the end, labelled "New Column" or its Persian
     * counterpart, and adds a "-" cell at the same position in every row. A table that already has
     * eight headers is left unchanged, matching the cap used by insertTable. Focus moves to the
     * new header.
     */
    static Mutation addTableColumn(JSONObject source, String tablePath, int afterCol) throws JSONException {
        JSONObject lesson = cloneLesson(source);
        JSONObject notes = lesson.getJSONObject("notes");
        JSONObject table = resolveTable(notes, tablePath);
        if (table == null) {
            return new Mutation(lesson, "");
        }
        boolean en = "en".equals(notes.optString("language"));
        JSONArray headers = table.optJSONArray("headers");
        JSONArray rows = table.optJSONArray("rows");
        if (headers == null || headers.length() >= 8) {
            return new Mutation(lesson, "");
        }
        int insertIdx = afterCol >= 0 && afterCol < headers.length() ? afterCol + 1 : headers.length();
        JSONArray updatedHeaders = new JSONArray();
        for (int i = 0; i < headers.length(); i++) {
            if (i == insertIdx) {
                updatedHeaders.put(en ? "New Column" : "ستون جدید");
            }
            updatedHeaders.put(headers.get(i));
        }
        if (insertIdx >= headers.length()) {
            updatedHeaders.put(en ? "New Column" : "ستون جدید");
        }
        table.put("headers", updatedHeaders);
        if (rows != null) {
            for (int ri = 0; ri < rows.length(); ri++) {
                JSONArray row = rows.optJSONArray(ri);
                if (row == null) {
                    continue;
                }
                JSONArray updatedRow = new JSONArray();
                // Each row is first brought to at least the old header width with "" cells, and
                // then the "-" is inserted. With three headers, afterCol 0 and row [a, b],
                // insertIdx is 1 and the row becomes [a, -, b, ""]. Cells are read with optString,
                // so non-string cells are written back as strings.
                int total = Math.max(row.length(), headers.length());
                for (int ci = 0; ci < total; ci++) {
                    if (ci == insertIdx) {
                        updatedRow.put("-");
                    }
                    updatedRow.put(ci < row.length() ? row.optString(ci, "") : "");
                }
                // When the insert position is at or past the row width, the "-" is appended
                // instead.
                if (insertIdx >= total) {
                    updatedRow.put("-");
                }
                rows.put(ri, updatedRow);
            }
        }
        return new Mutation(lesson, "tbl:" + tablePath + ":h:" + insertIdx);
    }

    /**
     * Removes one column from the headers and from every row. The call is refused when the table
     * has two or fewer headers or the index is out of range. Rows shorter than colIndex + 1 keep
     * all their cells. Focus stays on the same header index, or moves to the new last header when
     * the removed column was last.
     */
    static Mutation deleteTableColumn(JSONObject source, String tablePath, int colIndex) throws JSONException {
        JSONObject lesson = cloneLesson(source);
        JSONObject table = resolveTable(lesson.getJSONObject("notes"), tablePath);
        if (table == null) {
            return new Mutation(lesson, "");
        }
        JSONArray headers = table.optJSONArray("headers");
        JSONArray rows = table.optJSONArray("rows");
        if (headers == null || headers.length() <= 2 || colIndex < 0 || colIndex >= headers.length()) {
            return new Mutation(lesson, "");
        }
        JSONArray updatedHeaders = new JSONArray();
        for (int i = 0; i < headers.length(); i++) {
            if (i != colIndex) {
                updatedHeaders.put(headers.get(i));
            }
        }
        table.put("headers", updatedHeaders);
        if (rows != null) {
            for (int ri = 0; ri < rows.length(); ri++) {
                JSONArray row = rows.optJSONArray(ri);
                if (row == null) {
                    continue;
                }
                JSONArray updatedRow = new JSONArray();
                for (int ci = 0; ci < row.length(); ci++) {
                    if (ci != colIndex) {
                        updatedRow.put(row.get(ci));
                    }
                }
                rows.put(ri, updatedRow);
            }
        }
        int focus = Math.min(colIndex, updatedHeaders.length() - 1);
        return new Mutation(lesson, "tbl:" + tablePath + ":h:" + focus);
    }

    /**
     * Removes a table by path, always returning an empty focus path. Overview and summary tables
     * are removed unconditionally and without a snapshot. A section table triggers a snapshot of
     * its section, and the "tables" key is dropped when the list becomes empty. An invalid path
     * returns the unchanged copy.
     */
    static Mutation deleteTable(JSONObject source, String tablePath) throws JSONException {
        JSONObject lesson = cloneLesson(source);
        JSONObject notes = lesson.getJSONObject("notes");
        if ("overview".equals(tablePath)) {
            notes.remove("overviewTable");
            return new Mutation(lesson, "");
        }
        if ("summary".equals(tablePath)) {
            notes.remove("summaryTable");
            return new Mutation(lesson, "");
        }
        if (tablePath != null && tablePath.startsWith("sec:")) {
            String[] parts = tablePath.split(":");
            if (parts.length == 4 && "tbl".equals(parts[2])) {
                int si = parseInt(parts[1], -1);
                int ti = parseInt(parts[3], -1);
                JSONArray sections = notes.optJSONArray("sections");
                if (sections != null && si >= 0 && si < sections.length()) {
                    JSONObject section = sections.getJSONObject(si);
                    JSONArray tables = section.optJSONArray("tables");
                    if (tables != null && ti >= 0 && ti < tables.length()) {
                        snapshotSectionOriginal(lesson, si, section);
                        JSONArray updated = new JSONArray();
                        for (int i = 0; i < tables.length(); i++) {
                            if (i != ti) {
                                updated.put(tables.get(i));
                            }
                        }
                        if (updated.length() > 0) {
                            section.put("tables", updated);
                        } else {
                            section.remove("tables");
                        }
                    }
                }
            }
        }
        return new Mutation(lesson, "");
    }

    /**
     * Inserts a section after afterIndex or at the end, with one placeholder note, an empty
     * questions list and an empty summary. A blank title becomes a numbered default built from
     * insertIdx + 1, so a section inserted after section 0 is numbered 2. Focus moves to the new
     * section's title, and no snapshot is taken.
     */
    static Mutation insertSection(JSONObject source, int afterIndex, String title) throws JSONException {
        JSONObject lesson = cloneLesson(source);
        JSONObject notes = lesson.getJSONObject("notes");
        boolean en = "en".equals(notes.optString("language"));
        JSONArray sections = notes.getJSONArray("sections");
        int insertIdx = afterIndex >= 0 && afterIndex < sections.length()
                ? afterIndex + 1 : sections.length();
        String secTitle = cleanText(title);
        if (secTitle.isEmpty()) {
            secTitle = en ? "Section " + (insertIdx + 1) : "فصل " + (insertIdx + 1);
        }
        JSONObject newSection = new JSONObject()
                .put("title", secTitle)
                .put("questions", new JSONArray())
                .put("notes", new JSONArray().put(new JSONObject()
                        .put("kind", "normal")
                        .put("text", en ? "Write section notes here..." : "نکات این فصل را اینجا بنویس...")
                        .put("userEdited", true)))
                .put("summary", "");
        JSONArray updated = new JSONArray();
        for (int i = 0; i < sections.length(); i++) {
            if (i == insertIdx) {
                updated.put(newSection);
            }
            updated.put(sections.get(i));
        }
        if (insertIdx >= sections.length()) {
            updated.put(newSection);
        }
        notes.put("sections", updated);
        return new Mutation(lesson, "sec:" + insertIdx + ":title");
    }

    /**
     * Removes a section unless it is the only one, so this call always leaves at least one
     * section. Focus is cleared.
     */
    static Mutation deleteSection(JSONObject source, int secIndex) throws JSONException {
        JSONObject lesson = cloneLesson(source);
        JSONArray sections = lesson.getJSONObject("notes").getJSONArray("sections");
        if (sections.length() <= 1 || secIndex < 0 || secIndex >= sections.length()) {
            return new Mutation(lesson, "");
        }
        JSONArray updated = new JSONArray();
        for (int i = 0; i < sections.length(); i++) {
            if (i != secIndex) {
                updated.put(sections.get(i));
            }
        }
        lesson.getJSONObject("notes").put("sections", updated);
        LessonEditor.remapPositions(lesson, secIndex, -1, -1);
        return new Mutation(lesson, "");
    }

    /** Appends a stamp sketch to a section, laid out beside the user's existing sketches. */
    static Mutation addStampToSection(JSONObject source, int sectionIndex, String stamp, String caption)
            throws JSONException {
        JSONObject lesson = cloneLesson(source);
        JSONArray sections = lesson.getJSONObject("notes").getJSONArray("sections");
        if (sections.length() == 0) {
            return new Mutation(lesson, "");
        }
        // Unlike the other section mutators, this one clamps the index rather than rejecting it.
        // An index of -3 uses section 0, and an index past the end uses the last section.
        int si = Math.max(0, Math.min(sections.length() - 1, sectionIndex));
        JSONObject section = sections.getJSONObject(si);
        snapshotSectionOriginal(lesson, si, section);
        // Only the sketches returned by ScienceStampPack.filterUserSketches are kept. The rebuilt
        // list written back below replaces the section's whole sketches array, so any entries the
        // filter drops are removed from the section. The list is reparsed, so changing its first
        // element does not touch the filter's result.
        JSONArray userOnly = ScienceStampPack.filterUserSketches(section.optJSONArray("sketches"));
        JSONArray sketches = userOnly == null ? new JSONArray() : new JSONArray(userOnly.toString());
        int n = sketches.length();
        double x1;
        double y1;
        double x2;
        double y2;
        // Placement depends on how many sketches remain. None gives a middle box spanning 0.24 to
        // 0.76 across, and one gives the right half from 0.53 to 0.95. With more, sketches
        // alternate between columns and step downward.
        if (n == 0) {
            x1 = 0.24;
            y1 = 0.08;
            x2 = 0.76;
            y2 = 0.92;
        } else if (n == 1) {
            x1 = 0.53;
            y1 = 0.08;
            x2 = 0.95;
            y2 = 0.92;
            // A single centered sketch is moved to the left half to make room.
            JSONObject first = sketches.optJSONObject(0);
            // The existing sketch is shifted only when its x1 lies within 0.05 of 0.24, the value
            // the n == 0 branch assigns. A sketch placed anywhere else stays where it is.
            if (first != null && Math.abs(first.optDouble("x1", 0) - 0.24) < 0.05) {
                first.put("x1", 0.05).put("y1", 0.08).put("x2", 0.47).put("y2", 0.92);
            }
        } else {
            // Even counts go to the left column and odd counts to the right. Because n / 2 is
            // integer division, the offset grows by 0.08 per pair and is capped at 0.18. So n = 2
            // or 3 gives offset 0.08 and y from 0.18 to 0.86, and n = 4 or 5 gives 0.16 and y from
            // 0.26 to 0.94. From n = 6 on, the offset is 0.18 and y runs from 0.28 to 0.95.
            int col = n % 2;
            double offset = Math.min(0.18, n / 2 * 0.08);
            x1 = col == 0 ? 0.06 : 0.53;
            x2 = col == 0 ? 0.47 : 0.94;
            y1 = 0.1 + offset;
            y2 = Math.min(0.95, offset + 0.78);
        }
        String cleanCaption = cleanText(caption);
        // The node stores "u" as true, "k" as "STAMP", the stamp text under "s" (null becomes ""),
        // fixed "c" and "w" values, the four box corners, and the cleaned caption under "t".
        JSONObject node = new JSONObject()
                .put("u", true)
                .put("k", "STAMP")
                .put("s", stamp == null ? "" : stamp)
                .put("c", 0xFF192A4C)
                .put("w", 2.0)
                .put("x1", x1)
                .put("y1", y1)
                .put("x2", x2)
                .put("y2", y2)
                .put("t", cleanCaption);
        sketches.put(node);
        section.put("sketches", sketches);
        return new Mutation(lesson, "sec:" + si + ":title");
    }

    /**
     * Removes every sketch from the section after snapshotting it, including any that
     * filterUserSketches would keep.
     */
    static Mutation clearSectionSketches(JSONObject source, int sectionIndex) throws JSONException {
        JSONObject lesson = cloneLesson(source);
        JSONArray sections = lesson.getJSONObject("notes").getJSONArray("sections");
        if (sectionIndex < 0 || sectionIndex >= sections.length()) {
            return new Mutation(lesson, "");
        }
        JSONObject section = sections.getJSONObject(sectionIndex);
        snapshotSectionOriginal(lesson, sectionIndex, section);
        section.remove("sketches");
        return new Mutation(lesson, "sec:" + sectionIndex + ":title");
    }

    /**
     * Replaces the caption of an existing diagram with cleaned text, so an empty caption is stored
     * as "". A null diagram entry or a bad index returns the copy unchanged and without a
     * snapshot.
     */
    static Mutation updateSectionDiagramCaption(JSONObject source, int sectionIndex, int diagramIndex,
            String caption) throws JSONException {
        JSONObject lesson = cloneLesson(source);
        JSONArray sections = lesson.getJSONObject("notes").getJSONArray("sections");
        if (sectionIndex < 0 || sectionIndex >= sections.length()) {
            return new Mutation(lesson, "");
        }
        JSONObject section = sections.getJSONObject(sectionIndex);
        JSONArray diagrams = section.optJSONArray("diagrams");
        if (diagrams == null || diagramIndex < 0 || diagramIndex >= diagrams.length()) {
            return new Mutation(lesson, "");
        }
        JSONObject diagram = diagrams.optJSONObject(diagramIndex);
        if (diagram == null) {
            return new Mutation(lesson, "");
        }
        snapshotSectionOriginal(lesson, sectionIndex, section);
        diagram.put("caption", cleanText(caption));
        return new Mutation(lesson, "sec:" + sectionIndex + ":title");
    }

    /** Updates {@code parts} and optional SVG on an existing section diagram. */
    static Mutation updateSectionDiagramPartsAndSvg(JSONObject source, int sectionIndex, int diagramIndex,
            JSONArray parts, String svg) throws JSONException {
        JSONObject lesson = cloneLesson(source);
        JSONArray sections = lesson.getJSONObject("notes").getJSONArray("sections");
        if (sectionIndex < 0 || sectionIndex >= sections.length()) {
            return new Mutation(lesson, "");
        }
        JSONObject section = sections.getJSONObject(sectionIndex);
        JSONArray diagrams = section.optJSONArray("diagrams");
        if (diagrams == null || diagramIndex < 0 || diagramIndex >= diagrams.length()) {
            return new Mutation(lesson, "");
        }
        JSONObject diagram = diagrams.optJSONObject(diagramIndex);
        if (diagram == null) {
            return new Mutation(lesson, "");
        }
        snapshotSectionOriginal(lesson, sectionIndex, section);
        // A non-empty parts array is stored as a reparsed copy, so later changes to the caller's
        // array do not reach the lesson. A null or empty array removes the key.
        if (parts != null && parts.length() > 0) {
            diagram.put("parts", new JSONArray(parts.toString()));
        } else {
            diagram.remove("parts");
        }
        // A blank or null svg leaves any existing svg in place. This call can set or replace the
        // svg, but never removes it.
        if (svg != null && !svg.trim().isEmpty()) {
            diagram.put("svg", svg.trim());
        }
        return new Mutation(lesson, "sec:" + sectionIndex + ":title");
    }

    /**
     * Deletes a diagram and removes the "diagrams" key when none remain. Unlike
     * updateSectionDiagramCaption, it still removes a null entry at the index.
     */
    static Mutation deleteSectionDiagram(JSONObject source, int sectionIndex, int diagramIndex) throws JSONException {
        JSONObject lesson = cloneLesson(source);
        JSONArray sections = lesson.getJSONObject("notes").getJSONArray("sections");
        if (sectionIndex < 0 || sectionIndex >= sections.length()) {
            return new Mutation(lesson, "");
        }
        JSONObject section = sections.getJSONObject(sectionIndex);
        JSONArray diagrams = section.optJSONArray("diagrams");
        if (diagrams == null || diagramIndex < 0 || diagramIndex >= diagrams.length()) {
            return new Mutation(lesson, "");
        }
        snapshotSectionOriginal(lesson, sectionIndex, section);
        JSONArray updated = new JSONArray();
        for (int i = 0; i < diagrams.length(); i++) {
            if (i != diagramIndex) {
                updated.put(diagrams.get(i));
            }
        }
        if (updated.length() > 0) {
            section.put("diagrams", updated);
        } else {
            section.remove("diagrams");
        }
        return new Mutation(lesson, "sec:" + sectionIndex + ":title");
    }

    /**
     * Replaces a section's sketches with a reparsed copy of the given array, or removes the key
     * when the array is null or empty. No ScienceStampPack filtering happens here, so every entry
     * passed in is stored.
     */
    static Mutation setSectionSketches(JSONObject source, int sectionIndex, JSONArray sketches)
            throws JSONException {
        JSONObject lesson = cloneLesson(source);
        JSONArray sections = lesson.getJSONObject("notes").getJSONArray("sections");
        if (sectionIndex < 0 || sectionIndex >= sections.length()) {
            return new Mutation(lesson, "");
        }
        JSONObject section = sections.getJSONObject(sectionIndex);
        snapshotSectionOriginal(lesson, sectionIndex, section);
        if (sketches == null || sketches.length() == 0) {
            section.remove("sketches");
        } else {
            section.put("sketches", new JSONArray(sketches.toString()));
        }
        return new Mutation(lesson, "sec:" + sectionIndex + ":title");
    }

    /**
     * Swaps the section with the one delta positions away, following the same two-position swap
     * rule as moveNote, and focuses its title at the new index. No snapshot is taken, and existing
     * sectionOriginals entries follow their sections.
     */
    static Mutation moveSection(JSONObject source, int sectionIndex, int delta) throws JSONException {
        JSONObject lesson = cloneLesson(source);
        JSONArray sections = lesson.getJSONObject("notes").getJSONArray("sections");
        if (sectionIndex < 0 || sectionIndex >= sections.length()) {
            return new Mutation(lesson, "");
        }
        int dest = sectionIndex + delta;
        if (dest < 0 || dest >= sections.length()) {
            return new Mutation(lesson, "");
        }
        JSONObject a = sections.getJSONObject(sectionIndex);
        sections.put(sectionIndex, sections.getJSONObject(dest));
        sections.put(dest, a);
        LessonEditor.remapPositions(lesson, -1, sectionIndex, dest);
        return new Mutation(lesson, "sec:" + dest + ":title");
    }

    /**
     * Works like insertNote, except the new note always starts with empty text and the notes
     * language is not consulted.
     */
    static Mutation insertBlankNote(JSONObject source, int secIndex, int afterIndex, String kind)
            throws JSONException {
        JSONObject lesson = cloneLesson(source);
        JSONArray sections = lesson.getJSONObject("notes").getJSONArray("sections");
        if (secIndex < 0 || secIndex >= sections.length()) {
            return new Mutation(lesson, "");
        }
        JSONObject section = sections.getJSONObject(secIndex);
        snapshotSectionOriginal(lesson, secIndex, section);
        String k = kind == null || kind.trim().isEmpty() ? "normal" : kind.trim();
        JSONObject note = new JSONObject()
                .put("kind", k)
                .put("text", "")
                .put("userEdited", true);
        JSONArray notes = section.optJSONArray("notes");
        if (notes == null) {
            notes = new JSONArray();
        }
        int insertIdx = afterIndex >= 0 && afterIndex < notes.length()
                ? afterIndex + 1 : notes.length();
        JSONArray updated = new JSONArray();
        for (int i = 0; i < notes.length(); i++) {
            if (i == insertIdx) {
                updated.put(note);
            }
            updated.put(notes.get(i));
        }
        if (insertIdx >= notes.length()) {
            updated.put(note);
        }
        section.put("notes", updated);
        return new Mutation(lesson, "sec:" + secIndex + ":n:" + insertIdx);
    }

    /**
     * Appends an empty question at the end of the section, with no choice of position. A new array
     * is attached to the section before the put, so the append lands in the stored list.
     */
    static Mutation insertBlankQuestion(JSONObject source, int secIndex) throws JSONException {
        JSONObject lesson = cloneLesson(source);
        JSONArray sections = lesson.getJSONObject("notes").getJSONArray("sections");
        if (secIndex < 0 || secIndex >= sections.length()) {
            return new Mutation(lesson, "");
        }
        JSONObject section = sections.getJSONObject(secIndex);
        snapshotSectionOriginal(lesson, secIndex, section);
        JSONArray questions = section.optJSONArray("questions");
        if (questions == null) {
            questions = new JSONArray();
            section.put("questions", questions);
        }
        int newIndex = questions.length();
        questions.put("");
        return new Mutation(lesson, "sec:" + secIndex + ":q:" + newIndex);
    }

    /**
     * Inserts a section with an empty title and one empty note, placed like insertSection. Unlike
     * the other mutators, it tolerates a missing sections array and stores the rebuilt array as
     * the new list.
     */
    static Mutation insertBlankSection(JSONObject source, int afterIndex) throws JSONException {
        JSONObject lesson = cloneLesson(source);
        JSONObject notes = lesson.getJSONObject("notes");
        JSONArray sections = notes.optJSONArray("sections");
        if (sections == null) {
            sections = new JSONArray();
        }
        int insertIdx = afterIndex >= 0 && afterIndex < sections.length()
                ? afterIndex + 1 : sections.length();
        JSONObject newSection = new JSONObject()
                .put("title", "")
                .put("questions", new JSONArray())
                .put("notes", new JSONArray().put(new JSONObject()
                        .put("kind", "normal")
                        .put("text", "")
                        .put("userEdited", true)))
                .put("summary", "");
        JSONArray updated = new JSONArray();
        for (int i = 0; i < sections.length(); i++) {
            if (i == insertIdx) {
                updated.put(newSection);
            }
            updated.put(sections.get(i));
        }
        if (insertIdx >= sections.length()) {
            updated.put(newSection);
        }
        notes.put("sections", updated);
        return new Mutation(lesson, "sec:" + insertIdx + ":title");
    }

    /**
     * Removes one entry from the attachments list, which sits on the lesson beside notes rather
     * than inside it. The key is dropped when the list becomes empty.
     */
    static Mutation deleteAttachment(JSONObject source, int index) throws JSONException {
        JSONObject lesson = cloneLesson(source);
        JSONArray attachments = lesson.optJSONArray("attachments");
        if (attachments == null || index < 0 || index >= attachments.length()) {
            return new Mutation(lesson, "");
        }
        JSONArray updated = new JSONArray();
        for (int i = 0; i < attachments.length(); i++) {
            if (i != index) {
                updated.put(attachments.get(i));
            }
        }
        if (updated.length() > 0) {
            lesson.put("attachments", updated);
        } else {
            lesson.remove("attachments");
        }
        return new Mutation(lesson, "");
    }

    /**
     * Builds a new lesson with language "fa" and one blank section holding one empty note. The
     * archive id is "note-" plus createdAt, so two drafts created with the same createdAt get the
     * same id. The details come from a LessonDetails built from empty strings with AUTO style.
     */
    static JSONObject createBlankCornellDraft(long createdAt) throws JSONException {
        JSONObject section = new JSONObject()
                .put("title", "")
                .put("questions", new JSONArray())
                .put("notes", new JSONArray().put(new JSONObject()
                        .put("kind", "normal")
                        .put("text", "")
                        .put("userEdited", true)))
                .put("summary", "");
        JSONObject notes = new JSONObject()
                .put("language", "fa")
                .put("title", "")
                .put("summary", "")
                .put("sections", new JSONArray().put(section));
        return new JSONObject()
                .put("archiveId", "note-" + createdAt)
                .put("createdAt", createdAt)
                .put("title", "")
                .put("details", new LessonDetails("", "", "", "", "", "", "",
                        LessonDetails.Style.AUTO).toJson())
                .put("notes", notes);
    }

    /**
     * Reports whether a draft holds any entered content. The checks run in order: details course
     * or session, the lesson title, attachments, the session hook, overview or summary tables,
     * self-quiz, references, glossary, and finally the sections. Whitespace-only text counts as
     * empty throughout, and the first match returns true.
     */
    static boolean hasMeaningfulDraftContent(JSONObject lesson) {
        if (lesson == null) {
            return false;
        }
        JSONObject details = lesson.optJSONObject("details");
        if (details != null && !details.optString("course", "").trim().isEmpty()) {
            return true;
        }
        if (details != null && !details.optString("session", "").trim().isEmpty()) {
            return true;
        }
        if (!lesson.optString("title", "").trim().isEmpty()) {
            return true;
        }
        JSONArray attachments = lesson.optJSONArray("attachments");
        if (attachments != null && attachments.length() > 0) {
            return true;
        }
        JSONObject notes = lesson.optJSONObject("notes");
        if (notes == null) {
            return false;
        }
        if (!notes.optString("sessionHook", "").trim().isEmpty()) {
            return true;
        }
        if (notes.optJSONObject("overviewTable") != null
                || notes.optJSONObject("summaryTable") != null) {
            return true;
        }
        JSONArray selfQuiz = notes.optJSONArray("selfQuiz");
        if (selfQuiz != null && selfQuiz.length() > 0) {
            return true;
        }
        JSONArray refs = notes.optJSONArray("references");
        if (refs != null && refs.length() > 0) {
            return true;
        }
        JSONArray gloss = notes.optJSONArray("glossary");
        if (gloss != null && gloss.length() > 0) {
            return true;
        }
        JSONArray sections = notes.optJSONArray("sections");
        if (sections == null) {
            return false;
        }
        // Having more than one section counts as content even if every section is empty;
        // createBlankCornellDraft produces exactly one.
        if (sections.length() > 1) {
            return true;
        }
        for (int i = 0; i < sections.length(); i++) {
            JSONObject section = sections.optJSONObject(i);
            if (section == null) {
                continue;
            }
            if (!section.optString("title", "").trim().isEmpty()) {
                return true;
            }
            if (!section.optString("summary", "").trim().isEmpty()) {
                return true;
            }
            JSONArray questions = section.optJSONArray("questions");
            for (int q = 0; questions != null && q < questions.length(); q++) {
                if (!questions.optString(q, "").trim().isEmpty()) {
                    return true;
                }
            }
            JSONArray secNotes = section.optJSONArray("notes");
            for (int n = 0; secNotes != null && n < secNotes.length(); n++) {
                JSONObject note = secNotes.optJSONObject(n);
                if (note != null && !note.optString("text", "").trim().isEmpty()) {
                    return true;
                }
            }
            // Any table or diagram counts, even with empty cells. Sketches count only when
            // filterUserSketches keeps at least one.
            if (section.optJSONArray("tables") != null
                    && section.optJSONArray("tables").length() > 0) {
                return true;
            }
            if (section.optJSONArray("diagrams") != null
                    && section.optJSONArray("diagrams").length() > 0) {
                return true;
            }
            JSONArray sketches = section.optJSONArray("sketches");
            JSONArray userSketches = ScienceStampPack.filterUserSketches(sketches);
            if (userSketches != null && userSketches.length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prepares a draft for saving. It fills a missing course name and recomputes the lesson title.
     * It also copies the course into notes.title, gives untitled sections a numbered Persian
     * title, and makes sure every section has at least one note. A missing course is taken from
     * the first section, in order, that has a title or a non-empty note; when none does, a fixed
     * Persian placeholder is used.
     */
    static JSONObject finalizeDraftForSave(JSONObject source) throws JSONException {
        JSONObject lesson = cloneLesson(source);
        JSONObject details = lesson.optJSONObject("details");
        if (details == null) {
            details = new JSONObject();
            lesson.put("details", details);
        }
        JSONObject notes = lesson.optJSONObject("notes");
        JSONArray sections = notes == null ? null : notes.optJSONArray("sections");
        // An existing course is kept and goes to notes.title in trimmed form; in that case
        // details.course itself is not rewritten.
        String course = details.optString("course", "").trim();
        if (course.isEmpty()) {
            course = "";
            // The loop condition stops at the first section that sets course. A title match breaks
            // out of the section loop at once. The inner break only leaves the notes loop, and the
            // outer condition then ends the scan.
            for (int i = 0; sections != null && i < sections.length() && course.isEmpty(); i++) {
                JSONObject section = sections.optJSONObject(i);
                if (section == null) {
                    continue;
                }
                String secTitle = section.optString("title", "").trim();
                if (!secTitle.isEmpty()) {
                    course = secTitle;
                    break;
                }
                JSONArray secNotes = section.optJSONArray("notes");
                for (int n = 0; secNotes != null && n < secNotes.length(); n++) {
                    JSONObject note = secNotes.optJSONObject(n);
                    // Note text has "**" markers stripped and is trimmed, then cut to its first
                    // line before LessonText.cleanPhrase with 52. For example, "**Ohm law**\nV =
                    // IR" becomes "Ohm law" before that call.
                    String text = note == null ? "" : note.optString("text", "").replace("**", "").trim();
                    if (!text.isEmpty()) {
                        int nl = text.indexOf('\n');
                        if (nl > 0) {
                            text = text.substring(0, nl).trim();
                        }
                        course = LessonText.cleanPhrase(text, 52);
                        break;
                    }
                }
            }
            if (course.isEmpty()) {
                course = "جزوه بدون عنوان";
            }
            details.put("course", course);
        }
        // The title is recomputed after details.course is written, so LessonDetails sees the
        // derived course.
        lesson.put("title", LessonDetails.from(lesson).title());
        if (notes != null) {
            notes.put("title", course);
            for (int i = 0; sections != null && i < sections.length(); i++) {
                JSONObject section = sections.optJSONObject(i);
                if (section == null) {
                    continue;
                }
                if (section.optString("title", "").trim().isEmpty()) {
                    // Numbering is the position plus one, so the third section gets the label
                    // followed by 3.
                    section.put("title", "فصل " + (i + 1));
                }
                JSONArray secNotes = section.optJSONArray("notes");
                if (secNotes == null || secNotes.length() == 0) {
                    section.put("notes", new JSONArray().put(new JSONObject()
                            .put("kind", "normal")
                            .put("text", "")
                            .put("userEdited", true)));
                }
            }
        }
        return lesson;
    }

    /**
     * Inserts a placeholder question-and-answer pair into notes.selfQuiz, after afterIndex or at
     * the end, creating the list if it is absent. Focus goes to the new question with
     * "selfQuiz:<i>:q".
     */
    static Mutation addSelfQuiz(JSONObject source, int afterIndex) throws JSONException {
        JSONObject lesson = cloneLesson(source);
        JSONObject notes = lesson.getJSONObject("notes");
        boolean en = "en".equals(notes.optString("language"));
        JSONArray quiz = notes.optJSONArray("selfQuiz");
        if (quiz == null) {
            quiz = new JSONArray();
        }
        int idx = afterIndex >= 0 && afterIndex < quiz.length() ? afterIndex + 1 : quiz.length();
        JSONObject newObj = new JSONObject()
                .put("q", en ? "New self-test question?" : "سوال جدید خودآزمایی؟")
                .put("a", en ? "Model answer..." : "پاسخ تشریحی...");
        JSONArray updated = new JSONArray();
        for (int i = 0; i < quiz.length(); i++) {
            if (i == idx) {
                updated.put(newObj);
            }
            updated.put(quiz.get(i));
        }
        if (idx >= quiz.length()) {
            updated.put(newObj);
        }
        notes.put("selfQuiz", updated);
        return new Mutation(lesson, "selfQuiz:" + idx + ":q");
    }

    /**
     * Removes one self-quiz entry. An emptied list stays as an empty array, which
     * hasMeaningfulDraftContent and outlineItems both treat as absent.
     */
    static Mutation deleteSelfQuiz(JSONObject source, int index) throws JSONException {
        JSONObject lesson = cloneLesson(source);
        JSONObject notes = lesson.getJSONObject("notes");
        JSONArray quiz = notes.optJSONArray("selfQuiz");
        if (quiz == null || index < 0 || index >= quiz.length()) {
            return new Mutation(lesson, "");
        }
        JSONArray updated = new JSONArray();
        for (int i = 0; i < quiz.length(); i++) {
            if (i != index) {
                updated.put(quiz.get(i));
            }
        }
        notes.put("selfQuiz", updated);
        return new Mutation(lesson, "");
    }

    /**
     * Inserts a placeholder glossary entry and focuses its "fa" field. The "en" field is always
     * "Term", whatever the notes language.
     */
    static Mutation addGlossaryRow(JSONObject source, int afterIndex) throws JSONException {
        JSONObject lesson = cloneLesson(source);
        JSONObject notes = lesson.getJSONObject("notes");
        boolean en = "en".equals(notes.optString("language"));
        JSONArray gloss = notes.optJSONArray("glossary");
        if (gloss == null) {
            gloss = new JSONArray();
        }
        int idx = afterIndex >= 0 && afterIndex < gloss.length() ? afterIndex + 1 : gloss.length();
        JSONObject newObj = new JSONObject()
                .put("fa", en ? "Term" : "اصطلاح جدید")
                .put("en", "Term")
                .put("usage", en ? "Role in this lecture..." : "توضیح و کاربرد در این درس...");
        JSONArray updated = new JSONArray();
        for (int i = 0; i < gloss.length(); i++) {
            if (i == idx) {
                updated.put(newObj);
            }
            updated.put(gloss.get(i));
        }
        if (idx >= gloss.length()) {
            updated.put(newObj);
        }
        notes.put("glossary", updated);
        return new Mutation(lesson, "gloss:" + idx + ":fa");
    }

    /**
     * Removes one glossary entry, keeping an empty array when none remain.
     */
    static Mutation deleteGlossaryRow(JSONObject source, int index) throws JSONException {
        JSONObject lesson = cloneLesson(source);
        JSONObject notes = lesson.getJSONObject("notes");
        JSONArray gloss = notes.optJSONArray("glossary");
        if (gloss == null || index < 0 || index >= gloss.length()) {
            return new Mutation(lesson, "");
        }
        JSONArray updated = new JSONArray();
        for (int i = 0; i < gloss.length(); i++) {
            if (i != index) {
                updated.put(gloss.get(i));
            }
        }
        notes.put("glossary", updated);
        return new Mutation(lesson, "");
    }

    /**
     * Inserts a placeholder reference string and focuses it with "ref:<i>", the same key that
     * applyTextEdit edits.
     */
    static Mutation addReference(JSONObject source, int afterIndex) throws JSONException {
        JSONObject lesson = cloneLesson(source);
        JSONObject notes = lesson.getJSONObject("notes");
        boolean en = "en".equals(notes.optString("language"));
        JSONArray refs = notes.optJSONArray("references");
        if (refs == null) {
            refs = new JSONArray();
        }
        int idx = afterIndex >= 0 && afterIndex < refs.length() ? afterIndex + 1 : refs.length();
        String newObj = en ? "New reference..." : "منبع یا کتاب مرجع جدید...";
        JSONArray updated = new JSONArray();
        for (int i = 0; i < refs.length(); i++) {
            if (i == idx) {
                updated.put(newObj);
            }
            updated.put(refs.get(i));
        }
        if (idx >= refs.length()) {
            updated.put(newObj);
        }
        notes.put("references", updated);
        return new Mutation(lesson, "ref:" + idx);
    }

    /**
     * Removes one reference string; an emptied list stays as an empty array.
     */
    static Mutation deleteReference(JSONObject source, int index) throws JSONException {
        JSONObject lesson = cloneLesson(source);
        JSONObject notes = lesson.getJSONObject("notes");
        JSONArray refs = notes.optJSONArray("references");
        if (refs == null || index < 0 || index >= refs.length()) {
            return new Mutation(lesson, "");
        }
        JSONArray updated = new JSONArray();
        for (int i = 0; i < refs.length(); i++) {
            if (i != index) {
                updated.put(refs.get(i));
            }
        }
        notes.put("references", updated);
        return new Mutation(lesson, "");
    }

    /**
     * Writes the cover fields into lesson.details and recomputes the lesson title. The course is
     * written only when it is non-empty after cleaning, so an empty course keeps the old one. The
     * other six fields are always overwritten, so passing "" or null clears them. The subject
     * argument is stored under the key "field".
     */
    static JSONObject updateCoverMetadata(JSONObject source, String course, String session, String lecturer,
            String author, String institution, String subject, String level) throws JSONException {
        JSONObject lesson = cloneLesson(source);
        JSONObject details = lesson.optJSONObject("details");
        if (details == null) {
            details = new JSONObject();
            lesson.put("details", details);
        }
        String clean = cleanText(course);
        if (!clean.isEmpty()) {
            details.put("course", clean);
        }
        details.put("session", cleanText(session));
        details.put("lecturer", cleanText(lecturer));
        details.put("author", cleanText(author));
        details.put("institution", cleanText(institution));
        details.put("field", cleanText(subject));
        details.put("level", cleanText(level));
        lesson.put("title", LessonDetails.from(lesson).title());
        return lesson;
    }

    /**
     * Renders the text as HTML for the field at path. For a note path "sec:<i>:n:<j>", the note's
     * stored kind in source picks the renderer: formula notes use
     * CornellDocument.renderFormulaInnerHtml and code notes use CornellDocument.escape. Everything
     * else, including table and other paths, goes through CornellDocument.formatInline. The source
     * is only read, never cloned.
     */
    static String renderInlineHtmlForPath(JSONObject source, String path, String text) {
        // Null text renders as "" without the path being consulted.
        if (text == null) {
            return "";
        }
        String clean = cleanText(text);
        if (path != null && path.startsWith("sec:")) {
            String[] parts = path.split(":");
            if (parts.length >= 4 && "n".equals(parts[2])) {
                int si = parseInt(parts[1], -1);
                int ni = parseInt(parts[3], -1);
                JSONObject notes = source == null ? null : source.optJSONObject("notes");
                JSONArray sections = notes == null ? null : notes.optJSONArray("sections");
                if (sections != null && si >= 0 && si < sections.length()) {
                    JSONArray secNotes = sections.optJSONObject(si).optJSONArray("notes");
                    if (secNotes != null && ni >= 0 && ni < secNotes.length()) {
                        JSONObject note = secNotes.optJSONObject(ni);
                        String kind = note == null ? "normal" : note.optString("kind", "normal");
                        if ("formula".equals(kind)) {
                            return CornellDocument.renderFormulaInnerHtml(clean);
                        }
                        if ("code".equals(kind)) {
                            return CornellDocument.escape(clean);
                        }
                    }
                }
            }
        }
        return CornellDocument.formatInline(clean);
    }

    /**
     * Toggles a note's checklist state and turns it into a checklist note. A leading "☑ " counts
     * as checked, so the new state is the negation of "flag or ☑ prefix". For example, "☐ buy"
     * with no flag becomes checked with body "buy", and "☑ buy" becomes unchecked with body "buy".
     * Either box prefix is stripped, so the state lives only in the flag afterwards.
     */
    static Mutation toggleChecklistNote(JSONObject source, int secIndex, int noteIndex) throws JSONException {
        JSONObject lesson = cloneLesson(source);
        JSONArray sections = lesson.getJSONObject("notes").getJSONArray("sections");
        if (secIndex < 0 || secIndex >= sections.length()) {
            return new Mutation(lesson, "");
        }
        JSONObject section = sections.getJSONObject(secIndex);
        JSONArray notes = section.optJSONArray("notes");
        if (notes == null || noteIndex < 0 || noteIndex >= notes.length()) {
            return new Mutation(lesson, "");
        }
        JSONObject note = notes.optJSONObject(noteIndex);
        if (note == null) {
            return new Mutation(lesson, "");
        }
        snapshotSectionOriginal(lesson, secIndex, section);
        String text = note.optString("text", "");
        boolean checked = !note.optBoolean("checked", false) && !text.startsWith("☑ ");
        String body = text.startsWith("☑ ") || text.startsWith("☐ ") ? text.substring(2) : text;
        note.put("kind", "checklist");
        note.put("checked", checked);
        note.put("text", body);
        note.put("userEdited", true);
        return new Mutation(lesson, "sec:" + secIndex + ":n:" + noteIndex);
    }

    /**
     * Returns sections, non-empty notes, formulas, tables, checked and total checklist items,
     * and reading minutes.
     */
    static int[] computeNotebookStats(JSONObject source) {
        // Only section titles, summaries and non-empty note texts add to the word count;
        // questions, tables and other fields do not.
        int sections = 0;
        int notesCount = 0;
        int formulas = 0;
        int tables = 0;
        int checkedDone = 0;
        int checkedTotal = 0;
        int words = 0;
        JSONObject notes = source == null ? null : source.optJSONObject("notes");
        if (notes != null) {
            // Overview and summary tables count once each when present, whatever their contents.
            // Section tables are counted by list length.
            if (notes.optJSONObject("overviewTable") != null) {
                tables++;
            }
            if (notes.optJSONObject("summaryTable") != null) {
                tables++;
            }
            JSONArray sectionList = notes.optJSONArray("sections");
            if (sectionList != null) {
                sections = sectionList.length();
                for (int i = 0; i < sectionList.length(); i++) {
                    JSONObject section = sectionList.optJSONObject(i);
                    if (section == null) {
                        continue;
                    }
                    words += wordCount(section.optString("title", ""));
                    words += wordCount(section.optString("summary", ""));
                    JSONArray secTables = section.optJSONArray("tables");
                    if (secTables != null) {
                        tables += secTables.length();
                    }
                    JSONArray cornellNotes = section.optJSONArray("notes");
                    for (int n = 0; cornellNotes != null && n < cornellNotes.length(); n++) {
                        JSONObject note = cornellNotes.optJSONObject(n);
                        if (note == null) {
                            continue;
                        }
                        String kind = note.optString("kind", "normal");
                        String text = note.optString("text", "").trim();
                        if (!text.isEmpty()) {
                            notesCount++;
                            words += wordCount(text);
                        }
                        // Formula and checklist notes are counted even when their text is empty,
                        // whereas notesCount includes only non-empty texts.
                        if ("formula".equals(kind)) {
                            formulas++;
                        }
                        if ("checklist".equals(kind)) {
                            checkedTotal++;
                            if (note.optBoolean("checked", false)
                                    || text.startsWith("☑ ")) {
                                checkedDone++;
                            }
                        }
                    }
                }
            }
        }
        // Reading time is words divided by 140, rounded up, with a floor of one minute. For
        // example, 300 words give ceil(2.14) = 3, and 0 words still give 1.
        int readMinutes = Math.max(1, (int) Math.ceil(words / 140.0));
        return new int[]{sections, notesCount, formulas, tables, checkedDone, checkedTotal, readMinutes};
    }

    /**
     * Counts whitespace-separated tokens after trimming. Blank or null input returns 0, instead of
     * the 1 that splitting an empty string would give.
     */
    private static int wordCount(String value) {
        if (value == null || value.trim().isEmpty()) {
            return 0;
        }
        return value.trim().split("\\s+").length;
    }

    /** Replaces the lesson body with a Persian-study template skeleton. */
    static Mutation applyNotebookTemplate(JSONObject source, String templateId) throws JSONException {
        // Replaces all sections with a template chosen by id: "exam", "problem", "lab", "book", or
        // any other value for a two-section class template. It also sets the course and session in
        // details, copies the course into both titles and forces the language to "fa". Other notes
        // fields, such as overview tables or the glossary, are kept. selfQuiz is replaced only by
        // "exam" and references only by "book". Focus moves to the course field.
        JSONObject lesson = cloneLesson(source);
        JSONObject details = lesson.optJSONObject("details");
        if (details == null) {
            details = new JSONObject();
            lesson.put("details", details);
        }
        JSONObject notes = lesson.optJSONObject("notes");
        if (notes == null) {
            notes = new JSONObject().put("language", "fa");
            lesson.put("notes", notes);
        }
        // The language is forced even when notes already existed, so an "en" lesson switches to
        // the Persian placeholders used by the other mutators.
        notes.put("language", "fa");
        JSONArray sections = new JSONArray();
        String course;
        String session;
        if ("exam".equals(templateId)) {
            course = "جمع بندی شب امتحان";
            session = "نکات طلایی، مقایسه ها و سوالات پرتکرار";
            sections.put(new JSONObject()
                    .put("title", "مفاهیم کلیدی و دام های امتحانی")
                    .put("questions", new JSONArray()
                            .put("مهم ترین تعریف این فصل چیست؟")
                            .put("تفاوت دو حالت اصلی کدام است؟"))
                    .put("notes", new JSONArray()
                            .put(new JSONObject().put("kind", "definition")
                                    .put("text", "تعریف اصلی و کلیدواژه های مهم: ")
                                    .put("userEdited", true))
                            .put(new JSONObject().put("kind", "exam")
                                    .put("text", "دام پرتکرار امتحانی: ")
                                    .put("userEdited", true))
                            .put(new JSONObject().put("kind", "formula")
                                    .put("text", "E = h * nu")
                                    .put("userEdited", true))
                            .put(new JSONObject().put("kind", "checklist")
                                    .put("checked", false)
                                    .put("text", "مرور تعاریف و فرمول های اصلی")
                                    .put("userEdited", true))
                            .put(new JSONObject().put("kind", "checklist")
                                    .put("checked", false)
                                    .put("text", "حل دو نمونه سوال سال گذشته")
                                    .put("userEdited", true)))
                    .put("tables", new JSONArray()
                            .put(new JSONObject()
                                    .put("title", "مقایسه سریع مفاهیم")
                                    .put("headers", new JSONArray()
                                            .put("مفهوم")
                                            .put("ویژگی اصلی")
                                            .put("نکته امتحانی"))
                                    .put("rows", new JSONArray()
                                            .put(new JSONArray().put("مورد اول").put("-").put("-"))
                                            .put(new JSONArray().put("مورد دوم").put("-").put("-")))))
                    .put("summary", ""));
            notes.put("selfQuiz", new JSONArray().put(new JSONObject()
                    .put("q", "پرسش کلیدی اول را اینجا بنویس؟")
                    .put("a", "پاسخ کوتاه و دقیق امتحانی...")));
        } else if ("problem".equals(templateId)) {
            course = "حل تمرین و مسئله";
            session = "صورت مسئله، روابط و حل گام به گام";
            sections.put(new JSONObject()
                    .put("title", "صورت مسئله و داده ها")
                    .put("questions", new JSONArray()
                            .put("مجهول مسئله چیست؟")
                            .put("کدام قانون یا فرمول به کار می رود؟"))
                    .put("notes", new JSONArray()
                            .put(new JSONObject().put("kind", "prose")
                                    .put("text", "داده های مسئله و شرط های اولیه را اینجا بنویس...")
                                    .put("userEdited", true))
                            .put(new JSONObject().put("kind", "formula")
                                    .put("text", "F = m * a")
                                    .put("userEdited", true))
                            .put(new JSONObject().put("kind", "step")
                                    .put("text", "گام ۱: تبدیل واحدها و نوشتن فرض ها")
                                    .put("userEdited", true))
                            .put(new JSONObject().put("kind", "step")
                                    .put("text", "گام ۲: جایگذاری در رابطه و محاسبه")
                                    .put("userEdited", true))
                            .put(new JSONObject().put("kind", "example")
                                    .put("text", "پاسخ نهایی و بررسی ابعاد: ")
                                    .put("userEdited", true)))
                    .put("summary", ""));
        } else if ("lab".equals(templateId)) {
            course = "یادداشت آزمایشگاه";
            session = "مشاهدات، جدول اندازه گیری و محاسبات";
            sections.put(new JSONObject()
                    .put("title", "هدف و مبانی آزمایش")
                    .put("questions", new JSONArray()
                            .put("هدف اصلی این آزمایش چیست؟")
                            .put("منابع خطای احتمالی کدام اند؟"))
                    .put("notes", new JSONArray()
                            .put(new JSONObject().put("kind", "definition")
                                    .put("text", "هدف آزمایش: ")
                                    .put("userEdited", true))
                            .put(new JSONObject().put("kind", "formula")
                                    .put("text", "g = 4 * pi^2 * L / T^2")
                                    .put("userEdited", true))
                            .put(new JSONObject().put("kind", "normal")
                                    .put("text", "مشاهدات حین انجام کار: ")
                                    .put("userEdited", true)))
                    .put("tables", new JSONArray()
                            .put(new JSONObject()
                                    .put("title", "جدول داده های اندازه گیری")
                                    .put("headers", new JSONArray()
                                            .put("شماره")
                                            .put("کمیت ورودی")
                                            .put("مقدار اندازه گیری")
                                            .put("خطا"))
                                    .put("rows", new JSONArray()
                                            .put(new JSONArray().put("۱").put("-").put("-").put("-"))
                                            .put(new JSONArray().put("۲").put("-").put("-").put("-"))
                                            .put(new JSONArray().put("۳").put("-").put("-").put("-")))))
                    .put("summary", ""));
        } else if ("book".equals(templateId)) {
            course = "خلاصه کتاب و مقاله";
            session = "ایده محوری، نکات برگزیده و برداشت شخصی";
            sections.put(new JSONObject()
                    .put("title", "ایده محوری و نکات کلیدی")
                    .put("questions", new JSONArray()
                            .put("پیام اصلی نویسنده چیست؟")
                            .put("کدام شواهد مهم ترند؟"))
                    .put("notes", new JSONArray()
                            .put(new JSONObject().put("kind", "prose")
                                    .put("text", "خلاصه ایده اصلی در دو یا سه جمله...")
                                    .put("userEdited", true))
                            .put(new JSONObject().put("kind", "emphasis")
                                    .put("text", "نقل قول یا نکته برجسته: ")
                                    .put("userEdited", true))
                            .put(new JSONObject().put("kind", "normal")
                                    .put("text", "ارتباط با درس یا برداشت شخصی: ")
                                    .put("userEdited", true))
                            .put(new JSONObject().put("kind", "checklist")
                                    .put("checked", false)
                                    .put("text", "ثبت منبع و شماره صفحه")
                                    .put("userEdited", true)))
                    .put("summary", ""));
            notes.put("references", new JSONArray().put("نام نویسنده، عنوان کتاب یا مقاله، سال انتشار"));
        } else {
            course = "جزوه کلاس درس";
            session = "جلسه اول — مفاهیم پایه";
            JSONObject first = new JSONObject()
                    .put("title", "مقدمه و تعاریف پایه")
                    .put("questions", new JSONArray()
                            .put("مفهوم اصلی این جلسه چیست؟")
                            .put("چرا این موضوع مهم است؟"))
                    .put("notes", new JSONArray()
                            .put(new JSONObject().put("kind", "definition")
                                    .put("text", "تعریف کلیدی: ")
                                    .put("userEdited", true))
                            .put(new JSONObject().put("kind", "normal")
                                    .put("text", "نکته اول کلاس: ")
                                    .put("userEdited", true))
                            .put(new JSONObject().put("kind", "exam")
                                    .put("text", "نکته مورد تاکید استاد: ")
                                    .put("userEdited", true)))
                    .put("summary", "");
            JSONObject second = new JSONObject()
                    .put("title", "کاربردها و مثال های کلاس")
                    .put("questions", new JSONArray()
                            .put("در عمل چگونه به کار می رود؟"))
                    .put("notes", new JSONArray()
                            .put(new JSONObject().put("kind", "example")
                                    .put("text", "مثال کلاس: ")
                                    .put("userEdited", true))
                            .put(new JSONObject().put("kind", "normal")
                                    .put("text", "")
                                    .put("userEdited", true)))
                    .put("summary", "");
            sections.put(first).put(second);
        }
        details.put("course", course);
        details.put("session", session);
        lesson.put("title", course);
        notes.put("title", course);
        notes.put("sections", sections);
        return new Mutation(lesson, "details:course");
    }

    /** Outline entries as {path, label} pairs. */
    static List<String[]> outlineItems(JSONObject source) {
        // Items come in this order: cover, overview table, each section followed by its tables,
        // summary table, then self-quiz, references and glossary. The paths are "cover",
        // "tbl:overview", "sec:<i>", "tbl:sec:<i>:tbl:<j>", "tbl:summary", "selfQuiz", "refs" and
        // "glossary".
        List<String[]> items = new ArrayList<>();
        if (source == null) {
            return items;
        }
        JSONObject notes = source.optJSONObject("notes");
        if (notes == null) {
            return items;
        }
        boolean en = "en".equals(notes.optString("language"));
        items.add(new String[]{"cover", en ? "Cover & Title" : "جلد و شناسنامه جزوه"});
        // Overview and summary tables are listed only when they have at least two headers and one
        // row. Section tables, by contrast, are listed whenever the entry is an object.
        JSONObject overview = notes.optJSONObject("overviewTable");
        if (overview != null && overview.optJSONArray("headers") != null
                && overview.optJSONArray("headers").length() >= 2
                && overview.optJSONArray("rows") != null
                && overview.optJSONArray("rows").length() > 0) {
            String t = overview.optString("title", "").trim();
            items.add(new String[]{"tbl:overview",
                    t.isEmpty() ? (en ? "Overview Table" : "جدول مرور جلسه") : "جدول: " + t});
        }
        JSONArray sections = notes.optJSONArray("sections");
        for (int si = 0; sections != null && si < sections.length(); si++) {
            JSONObject section = sections.optJSONObject(si);
            if (section == null) {
                continue;
            }
            String title = LessonText.display(section.optString("title", "")).trim();
            // Section labels are numbered from 1, and a section with an empty title is labelled
            // just "1. ".
            items.add(new String[]{"sec:" + si, (si + 1) + ". " + title});
            JSONArray tables = section.optJSONArray("tables");
            for (int ti = 0; tables != null && ti < tables.length(); ti++) {
                JSONObject table = tables.optJSONObject(ti);
                if (table == null) {
                    continue;
                }
                String tt = LessonText.display(table.optString("title", "")).trim();
                String path = "tbl:sec:" + si + ":tbl:" + ti;
                // Section table labels use a Persian prefix in both languages. An untitled table
                // is named by its position plus one.
                items.add(new String[]{path, "   ↳ جدول: " + (tt.isEmpty() ? "جدول " + (ti + 1) : tt)});
            }
        }
        JSONObject summaryTable = notes.optJSONObject("summaryTable");
        if (summaryTable != null && summaryTable.optJSONArray("headers") != null
                && summaryTable.optJSONArray("headers").length() >= 2
                && summaryTable.optJSONArray("rows") != null
                && summaryTable.optJSONArray("rows").length() > 0) {
            String t = summaryTable.optString("title", "").trim();
            items.add(new String[]{"tbl:summary",
                    t.isEmpty() ? (en ? "Master Summary Table" : "جدول جمع‌بندی جامع") : "جدول: " + t});
        }
        JSONArray selfQuiz = notes.optJSONArray("selfQuiz");
        if (selfQuiz != null && selfQuiz.length() > 0) {
            items.add(new String[]{"selfQuiz", en ? "Self-Assessment" : "خودآزمایی پایان جلسه"});
        }
        JSONArray refs = notes.optJSONArray("references");
        if (refs != null && refs.length() > 0) {
            items.add(new String[]{"refs", en ? "References" : "منابع تکمیلی"});
        }
        JSONArray gloss = notes.optJSONArray("glossary");
        if (gloss != null && gloss.length() > 0) {
            items.add(new String[]{"glossary", en ? "Glossary" : "واژه‌نامه"});
        }
        return items;
    }
}
