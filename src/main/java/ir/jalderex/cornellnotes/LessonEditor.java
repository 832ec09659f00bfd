/*
 * Edits, adds, removes, reorders, undoes and restores sections of a lesson stored as JSON, where
 * sections sit in lesson.notes.sections. Every public operation works on a deep copy made by
 * serialising and reparsing the lesson, so the caller's object is never mutated and the returned
 * copy must be kept for the change to take effect. Edits first push the current section onto a
 * per-index snapshot list in "sectionHistory" through remember, which undo pops. The first edit of
 * an index also stores the untouched section under "sectionOriginals", which restore writes back.
 * Both maps are keyed by the section's position as a decimal string.
 */
package ir.jalderex.cornellnotes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LessonEditor {
    private LessonEditor() {}

    /**
     * Throws JSONException when "notes", "sections" or the index is missing, so callers fail
     * before changing anything.
     */
    static JSONObject section(JSONObject lesson, int index) throws JSONException {
        return lesson.getJSONObject("notes").getJSONArray("sections").getJSONObject(index);
    }

    /**
     * Flattens a section into the form-field order used by edit: title, one entry per note text,
     * the questions joined with newlines, then the summary. The result always has notes.length() +
     * 3 entries, which is the size edit checks for.
     */
    static List<String> fields(JSONObject section) throws JSONException {
        List<String> values = new ArrayList<>();
        values.add(LessonText.display(section.getString("title")));
        JSONArray notes = section.getJSONArray("notes");
        for (int index = 0; index < notes.length(); index++) {
            values.add(LessonText.display(notes.getJSONObject(index).getString("text")));
        }
        JSONArray questions = section.getJSONArray("questions");
        StringBuilder text = new StringBuilder();
        for (int index = 0; index < questions.length(); index++) {
            if (index > 0) text.append('\n');
            text.append(LessonText.display(questions.getString(index)));
        }
        values.add(text.toString());
        // optString gives an empty string when the summary key is absent, so sections without a
        // summary still produce four or more fields.
        values.add(LessonText.display(section.optString("summary")));
        return values;
    }

    /**
     * Returns null both when no originals map exists and when this index has never been edited.
     */
    static JSONObject original(JSONObject lesson, int index) {
        JSONObject originals = lesson.optJSONObject("sectionOriginals");
        return originals == null ? null : originals.optJSONObject(Integer.toString(index));
    }

    static JSONObject edit(JSONObject lesson, int index, List<String> edited) throws JSONException {
        return edit(lesson, index, edited, null);
    }

    /**
     * Applies form values in the fields order, marks changed notes, and drops the saved original
     * when the section matches it again. A null sketches argument leaves sketches as they are,
     * while an empty array removes them.
     */
    static JSONObject edit(JSONObject lesson, int index, List<String> edited, JSONArray sketches) throws JSONException {
        JSONObject copyLesson = new JSONObject(lesson.toString());
        JSONObject section = section(copyLesson, index);
        // The pre-edit state is snapshotted before any field is overwritten, so undo returns
        // exactly what was shown before this call.
        remember(copyLesson, index, section);
        String key = Integer.toString(index);
        JSONObject originals = copyLesson.optJSONObject("sectionOriginals");
        if (originals == null) {
            originals = new JSONObject();
            copyLesson.put("sectionOriginals", originals);
        }
        // The original is captured only on the first edit of this index, so later edits still
        // compare against the untouched section.
        if (!originals.has(key)) originals.put(key, new JSONObject(section.toString()));
        JSONObject original = originals.getJSONObject(key);
        JSONArray notes = section.getJSONArray("notes");
        JSONArray originalNotes = original.getJSONArray("notes");
        // For a section with 2 notes, exactly 5 values are required, so notes cannot be added or
        // removed through this path.
        if (edited.size() != notes.length() + 3) throw new JSONException("Unexpected edit fields");
        section.put("title", LessonText.display(edited.get(0)).trim());
        for (int noteIndex = 0; noteIndex < notes.length(); noteIndex++) {
            JSONObject note = notes.getJSONObject(noteIndex);
            String value = LessonText.display(edited.get(noteIndex + 1)).trim();
            note.put("text", value);
            JSONObject originalNote = originalNotes.optJSONObject(noteIndex);
            // A note whose trimmed text matches its original's display form loses its userEdited
            // mark, so typing back the old text clears the flag.
            if (originalNote != null && value.equals(LessonText.display(originalNote.optString("text")))) {
                note.remove("userEdited");
            } else {
                note.put("userEdited", true);
            }
        }
        JSONArray questions = new JSONArray();
        // Splitting on \R accepts any line-break style, and blank lines are dropped, so
        // "a\r\n\r\nb" yields two questions.
        for (String line : edited.get(notes.length() + 1).split("\\R")) {
            String question = LessonText.display(line).trim();
            if (!question.isEmpty()) questions.put(question);
        }
        section.put("questions", questions)
                .put("summary", LessonText.display(edited.get(notes.length() + 2)).trim());
        if (sketches != null) {
            if (sketches.length() > 0) section.put("sketches", new JSONArray(sketches.toString()));
            else section.remove("sketches");
        }
        // The whole notes model is validated after the edit; throwing here discards the copy, so
        // the caller's lesson keeps its previous state.
        if (!OnDevicePipeline.canExportNotes(copyLesson.getJSONObject("notes"))) throw new JSONException("Invalid text");
        // String.valueOf turns a missing array into "null" on both sides, so two sections without
        // sketches compare equal.
        boolean sketchesEqual = String.valueOf(section.optJSONArray("sketches"))
                .equals(String.valueOf(original.optJSONArray("sketches")));
        // When content and sketches both match the original again, the original entry is removed,
        // and original then returns null for this index.
        if (fields(section).equals(fields(original)) && sketchesEqual) originals.remove(key);
        return copyLesson;
    }

    /**
     * Checks for any character in the U+0600–U+06FF range; it is used to decide whether
     * non-English text needs a fixed prefix.
     */
    private static boolean hasPersianLetter(String value) {
        return value != null && value.matches(".*[\\u0600-\\u06FF].*");
    }

    /** Rich editor replacement: any number of note blocks plus optional section sketches. */
    static JSONObject editRich(JSONObject lesson, int index, String title, List<String> noteTexts,
                               List<String> noteKinds, String questionsText, String summary,
                               JSONArray sketches) throws JSONException {
        // Unlike edit, this path replaces the note list wholesale, accepts per-note kinds, never
        // removes the saved original and does not run the export validation.
        JSONObject copyLesson = new JSONObject(lesson.toString());
        JSONObject notesModel = copyLesson.getJSONObject("notes");
        boolean english = "en".equals(notesModel.optString("language"));
        JSONObject section = section(copyLesson, index);
        remember(copyLesson, index, section);
        String key = Integer.toString(index);
        JSONObject originals = copyLesson.optJSONObject("sectionOriginals");
        if (originals == null) { originals = new JSONObject(); copyLesson.put("sectionOriginals", originals); }
        if (!originals.has(key)) originals.put(key, new JSONObject(section.toString()));
        String displayTitle = LessonText.display(title == null ? "" : title).trim();
        // An empty title becomes a 1-based default, so index 2 gives "Section 3" in English.
        if (displayTitle.isEmpty()) displayTitle = english ? "Section " + (index + 1) : "صفحه " + (index + 1);
        // In non-English lessons a title without a character in that range gets a fixed prefix;
        // English titles are kept as entered.
        section.put("title", english || hasPersianLetter(displayTitle)
                ? displayTitle : "بخش " + displayTitle);

        JSONArray oldNotes = section.optJSONArray("notes");
        JSONArray notes = new JSONArray();
        int count = noteTexts == null ? 0 : noteTexts.size();
        for (int i = 0; i < count; i++) {
            String text = LessonText.display(noteTexts.get(i) == null ? "" : noteTexts.get(i)).trim();
            if (text.isEmpty()) continue;
            // Missing, short or null kind lists fall back to "note" for that position.
            String kind = noteKinds == null || i >= noteKinds.size() || noteKinds.get(i) == null
                    ? "note" : noteKinds.get(i);
            // In non-English lessons, text without a character in that range is reclassified as a
            // formula when it contains a relation or operator sign, a LaTeX command or a
            // chemical-symbol pattern such as "H2". Otherwise it gets a note prefix.
            if (!english && !"formula".equals(kind) && !hasPersianLetter(text)) {
                boolean looksFormula = text.matches("(?s).*(?:[=<>≤≥≈≠→⇌∑∫√_^²³]|\\\\[A-Za-z]{2,}|[A-Z][a-z]?[₀-₉0-9]).*");
                if (looksFormula) kind = "formula";
                else text = "نکته: " + text;
            }
            // Old notes are matched by input position, not output position, so extra fields of the
            // note at the same input index are carried over. Skipped empty entries do not shift
            // this matching.
            JSONObject old = oldNotes != null && i < oldNotes.length() ? oldNotes.optJSONObject(i) : null;
            JSONObject note = old != null ? new JSONObject(old.toString()) : new JSONObject();
            note.put("text", text); note.put("kind", kind); note.put("userEdited", true);
            notes.put(note);
        }
        // A placeholder note is added only when there are neither notes nor sketches, so a section
        // is never left completely empty.
        JSONArray keptSketches = sketches != null ? sketches : section.optJSONArray("sketches");
        if (notes.length() == 0 && (keptSketches == null || keptSketches.length() == 0)) {
            notes.put(new JSONObject().put("text", english ? "Section notes" : "یادداشت و نکات این صفحه")
                    .put("kind", "note").put("userEdited", true));
        }
        section.put("notes", notes);
        JSONArray questions = new JSONArray();
        if (questionsText != null) for (String line : questionsText.split("\\R")) {
            String question = LessonText.display(line).trim();
            if (!question.isEmpty()) {
                if (!english && !hasPersianLetter(question)) question = "پرسش: " + question;
                questions.put(question);
            }
        }
        section.put("questions", questions);
        summary = LessonText.display(summary == null ? "" : summary).trim();
        if (!summary.isEmpty() && !english && !hasPersianLetter(summary)) summary = "خلاصه: " + summary;
        section.put("summary", summary);
        if (sketches != null) {
            if (sketches.length() > 0) section.put("sketches", new JSONArray(sketches.toString()));
            else section.remove("sketches");
        }
        JSONArray sections = notesModel.optJSONArray("sections");
        if (sections == null || sections.length() == 0) throw new JSONException("Invalid sections");
        return copyLesson;
    }

    /** Adds a diagram/page section wholly on device. */
    static JSONObject appendSection(JSONObject lesson, String title, String note, JSONArray sketches) throws JSONException {
        JSONObject copyLesson = new JSONObject(lesson.toString());
        JSONObject notesModel = copyLesson.getJSONObject("notes");
        boolean english = "en".equals(notesModel.optString("language"));
        JSONArray sections = notesModel.getJSONArray("sections");
        String pageTitle = LessonText.display(title == null ? "" : title).trim();
        // The default title numbers the new page one past the current count, so with 3 sections it
        // becomes page 4.
        if (pageTitle.isEmpty()) pageTitle = (english ? "Page " : "صفحه ") + (sections.length() + 1);
        pageTitle = english || hasPersianLetter(pageTitle) ? pageTitle : "صفحه " + pageTitle;
        String noteText = LessonText.display(note == null ? "" : note).trim();
        if (!noteText.isEmpty() && !english && !hasPersianLetter(noteText)) noteText = "نکته: " + noteText;
        JSONArray notes = new JSONArray();
        // A note is created when text was given or there are no sketches. A sketch-only page
        // therefore gets no note block, while a page with neither gets a placeholder text.
        if (!noteText.isEmpty() || sketches == null || sketches.length() == 0) {
            JSONObject noteObject = new JSONObject();
            notes.put(noteObject.put("text", noteText.isEmpty()
                    ? (english ? "Notes and diagrams" : "یادداشت و اشکال این صفحه") : noteText)
                    .put("kind", "note").put("userEdited", true));
        }
        JSONObject section = new JSONObject().put("title", pageTitle).put("notes", notes)
                .put("questions", new JSONArray()).put("summary", "");
        if (sketches != null && sketches.length() > 0) section.put("sketches", new JSONArray(sketches.toString()));
        sections.put(section);
        return copyLesson;
    }

    /**
     * Returns the caller's own object, not a copy, when this is the only section or the index is
     * out of range. This keeps at least one section.
     */
    static JSONObject deleteSection(JSONObject lesson, int index) throws JSONException {
        JSONObject copyLesson = new JSONObject(lesson.toString());
        JSONArray sections = copyLesson.getJSONObject("notes").getJSONArray("sections");
        if (sections.length() <= 1 || index < 0 || index >= sections.length()) return lesson;
        JSONArray kept = new JSONArray();
        for (int i = 0; i < sections.length(); i++) if (i != index) kept.put(sections.get(i));
        copyLesson.getJSONObject("notes").put("sections", kept);
        remapPositions(copyLesson, index, -1, -1);
        return copyLesson;
    }

    /**
     * Rekeys "sectionHistory" and "sectionOriginals" after a removal (removed >= 0) or a swap of
     * from and to, so each entry follows its section.
     */
    static void remapPositions(JSONObject lesson, int removed, int from, int to) throws JSONException {
        for (String name : new String[] {"sectionHistory", "sectionOriginals"}) {
            JSONObject map = lesson.optJSONObject(name);
            if (map == null) continue;
            JSONObject remapped = new JSONObject();
            for (Iterator<String> keys = map.keys(); keys.hasNext(); ) {
                String key = keys.next();
                int position = Integer.parseInt(key);
                if (removed >= 0 && position == removed) continue;
                if (removed >= 0 && position > removed) position--;
                else if (position == from) position = to;
                else if (position == to) position = from;
                remapped.put(Integer.toString(position), map.get(key));
            }
            lesson.put(name, remapped);
        }
    }

    /**
     * Swaps the two positions rather than shifting the ones between them: from 0 to 2 in [A, B, C]
     * gives [C, B, A]. Invalid or equal indices return the caller's object unchanged.
     */
    static JSONObject moveSection(JSONObject lesson, int from, int to) throws JSONException {
        JSONObject copyLesson = new JSONObject(lesson.toString());
        JSONArray sections = copyLesson.getJSONObject("notes").getJSONArray("sections");
        if (from < 0 || to < 0 || from >= sections.length() || to >= sections.length() || from == to) return lesson;
        Object moved = sections.get(from);
        sections.put(from, sections.get(to));
        sections.put(to, moved);
        remapPositions(copyLesson, -1, from, to);
        return copyLesson;
    }

    /**
     * Snapshots the current section so the restore itself can be undone, then writes back the
     * saved original. The original entry is kept, so restore can be repeated.
     */
    static JSONObject restore(JSONObject lesson, int index) throws JSONException {
        if (original(lesson, index) == null) return lesson;
        JSONObject copyLesson = new JSONObject(lesson.toString());
        remember(copyLesson, index, section(copyLesson, index));
        copyLesson.getJSONObject("notes").getJSONArray("sections").put(index, original(copyLesson, index));
        return copyLesson;
    }

    /**
     * The replacement is validated alone, inside a copy of the notes model whose sections array
     * holds only the replacement. An invalid replacement throws before history or originals are
     * touched.
     */
    static JSONObject replace(JSONObject lesson, int index, JSONObject replacement) throws JSONException {
        JSONObject copyLesson = new JSONObject(lesson.toString());
        JSONObject candidate = new JSONObject(copyLesson.getJSONObject("notes").toString())
                .put("sections", new JSONArray().put(replacement));
        if (!OnDevicePipeline.canExportNotes(candidate)) throw new JSONException("Invalid replacement");
        remember(copyLesson, index, section(copyLesson, index));
        JSONObject originals = copyLesson.optJSONObject("sectionOriginals");
        if (originals == null) { originals = new JSONObject(); copyLesson.put("sectionOriginals", originals); }
        String key = Integer.toString(index);
        // The section being replaced becomes the original only if none was saved yet. Because it
        // is then detached from the array, it keeps its pre-replacement content.
        if (!originals.has(key)) originals.put(key, section(copyLesson, index));
        copyLesson.getJSONObject("notes").getJSONArray("sections").put(index, replacement);
        return copyLesson;
    }

    /**
     * Keeps a per-index stack of at most 12 deep-copied snapshots. When the stack exceeds that,
     * the oldest entries are dropped from the front.
     */
    private static void remember(JSONObject lesson, int index, JSONObject current) throws JSONException {
        JSONObject history = lesson.optJSONObject("sectionHistory");
        if (history == null) {
            history = new JSONObject();
            lesson.put("sectionHistory", history);
        }
        String key = Integer.toString(index);
        JSONArray snapshots = history.optJSONArray(key);
        if (snapshots == null) {
            snapshots = new JSONArray();
            history.put(key, snapshots);
        }
        snapshots.put(new JSONObject(current.toString()));
        while (snapshots.length() > 12) {
            snapshots.remove(0);
        }
    }

    /**
     * Pops the latest snapshot into the section slot and does not push the replaced state, so
     * there is no redo. With no history it still returns a fresh copy.
     */
    static JSONObject undo(JSONObject lesson, int index) throws JSONException {
        JSONObject copyLesson = new JSONObject(lesson.toString());
        JSONObject history = copyLesson.optJSONObject("sectionHistory");
        JSONArray snapshots = history == null ? null : history.optJSONArray(Integer.toString(index));
        if (snapshots == null || snapshots.length() == 0) return copyLesson;
        JSONObject previous = snapshots.getJSONObject(snapshots.length() - 1);
        copyLesson.getJSONObject("notes").getJSONArray("sections").put(index, previous);
        snapshots.remove(snapshots.length() - 1);
        return copyLesson;
    }

    static String editedLabel(boolean english) {
        return english ? "Edited by user" : "ویرایش کاربر";
    }
}
