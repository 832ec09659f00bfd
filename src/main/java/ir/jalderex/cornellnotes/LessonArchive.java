/*
 * Stores each lesson as a JSON document in one SQLite table, next to derived columns used for
 * listing, course grouping and folded text search. It also drives the knowledge index and the
 * artifact tables kept in the same database. Writers such as save, saveEdit and restoreMissing
 * build the row with values and refresh KnowledgeIndex inside the same transaction. Deletions
 * remove dependent knowledge rows and artifact links before the lesson, then sweep artifacts that
 * no longer have any input. The fold normalisation is shared by stored course keys, searchable
 * text and incoming search terms, so all three must stay in step.
 */
package ir.jalderex.cornellnotes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.AtomicFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LessonArchive extends SQLiteOpenHelper {
    /**
     * Fixed id given to the imported single-file lesson, so importLegacy can tell from the table
     * whether the import already happened.
     */
    private static final String LEGACY_ID = "v08-latest";

    /**
     * Visitor for backup streaming; accept may throw any checked exception, which then propagates
     * out of visitDocuments or visitArtifacts.
     */
    interface BackupDocument {
        void accept(JSONObject document) throws Exception;
    }

    /**
     * RECENT is used both as the index column list and as every ORDER BY, so newest-first queries
     * can read straight from the indexes; id breaks ties between equal timestamps.
     */
    private static final String TABLE = "lessons",
            RECENT = "created DESC, id DESC";
    /**
     * Single helper shared by every caller, created lazily under the class lock in open.
     */
    private static LessonArchive shared;

    static synchronized LessonArchive open(Context context) {
        // The application context is kept so the shared helper never holds on to a shorter-lived
        // context passed in by a caller.
        if (shared == null)
            shared = new LessonArchive(context.getApplicationContext());
        return shared;
    }

    private final Context appContext;

    private LessonArchive(Context context) {
        // Schema version 5; onUpgrade walks older databases forward step by step to this number.
        super(context, "jozvesho-library.db", null, 5);
        appContext = context;
        // Write-ahead logging lets readers such as list and visitCourse run while a save
        // transaction is open.
        setWriteAheadLoggingEnabled(true);
    }

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (" +
                "id TEXT PRIMARY KEY, created INTEGER NOT NULL, course TEXT NOT NULL," +
                " course_key TEXT NOT NULL, session TEXT NOT NULL, lecturer TEXT NOT NULL," +
                " ready INTEGER NOT NULL, searchable TEXT NOT NULL, document TEXT NOT NULL)");
        // The second index leads with course_key, so course-filtered newest-first queries in
        // latestInCourse, visitCourse and list can use it.
        db.execSQL("CREATE INDEX lesson_recent ON " + TABLE + "(" + RECENT + ")");
        db.execSQL("CREATE INDEX lesson_course_recent ON " + TABLE +
                "(course_key, " + RECENT + ")");
        // The knowledge and artifact tables are created here as well, so a fresh install starts
        // directly at the current version.
        KnowledgeIndex.create(db);
        KnowledgeArtifacts.create(db);
    }

    @Override public void onUpgrade(SQLiteDatabase db, int from, int to) {
        // Versions 1 and 2 both need the ready column recomputed; version 1 rows get every derived
        // column rebuilt, while version 2 rows only get ready refreshed.
        if ((from == 1 || from == 2) && to >= 3) {
            List<JSONObject> documents = new ArrayList<>();
            // All documents are parsed into memory before any update, so the cursor is closed
            // before rows are rewritten.
            try (Cursor cursor = db.query(TABLE, new String[]{"document"}, null, null, null, null,
                    null))
            { while (cursor.moveToNext()) try {
                documents.add(new JSONObject(cursor.getString(0)));
            } catch (JSONException exception) {
                // Any unparsable row aborts the upgrade with an exception instead of leaving a
                // partly migrated table.
                throw new IllegalStateException("Invalid archived document", exception);
            } }
            for (JSONObject document : documents) try {
                ContentValues values = from == 1 ? values(document) : new ContentValues();
                values.put("ready", ready(document) ? 1 : 0);
                db.update(TABLE, values, "id=?", new String[]{document.getString("archiveId")});
            } catch (JSONException exception) {
                throw new IllegalStateException("Cannot rebuild lesson index", exception);
            }
            // Each step advances from, so a version 1 database runs every later step in order
            // within one call.
            from = 3;
        }
        if (from == 3 && to >= 4) {
            KnowledgeIndex.create(db);
            from = 4;
        }
        // After the earlier steps, the only path accepted is 4 to 5; any other from/to pair
        // reaching here is rejected with an exception.
        if (from != 4 || to != 5)
            throw new IllegalStateException("Missing archive migration " + from + "–" + to);
        KnowledgeArtifacts.create(db);
        try {
            // Rebuilding the index fills knowledge rows for lessons that existed before the index
            // tables did.
            KnowledgeIndex.rebuild(db);
        } catch (JSONException exception) {
            throw new IllegalStateException("Cannot upgrade source evidence", exception);
        }
    }

    void importLegacy(File directory) throws IOException, JSONException {
        AtomicFile legacyFile = new AtomicFile(new File(directory, "latest-lecture.json"));
        File backup = new File(directory, "latest-lecture.json.bak");
        // Nothing to import when neither the file nor its backup exists; the backup alone is
        // enough, because AtomicFile reads fall back to it.
        if (!legacyFile.getBaseFile().exists() && !backup.exists())
            return;
        SQLiteDatabase db = getWritableDatabase();
        // Returning when the fixed id is already stored makes repeated calls import the file at
        // most once.
        if (exists(db, LEGACY_ID))
            return;
        JSONObject document = new JSONObject(new String(legacyFile.readFully(),
                StandardCharsets.UTF_8));
        // lastModified gives 0 when the base file is missing, for example when only the backup was
        // present; the current time is then used as createdAt.
        long modified = legacyFile.getBaseFile().lastModified();
        document.put("archiveId", LEGACY_ID)
                .put("createdAt", modified <= 0L ? System.currentTimeMillis() : modified);
        save(document);
    }

    /**
     * Upsert by archiveId: the update runs first and an insert happens only when no row matched.
     * The index refresh is in the same transaction, so the lesson row and its knowledge entry
     * commit or roll back together.
     */
    void save(JSONObject document) throws JSONException {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = values(document);
        db.beginTransaction();
        try {
            if (db.update(TABLE, values, "id=?", new String[]{document.getString("archiveId")})
                    == 0) db.insertOrThrow(TABLE, null, values);
            KnowledgeIndex.replace(db, document);
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /**
     * Optimistic write that returns false when another save changed the row since original was
     * read, letting the caller reload instead of overwriting.
     */
    boolean saveEdit(JSONObject original, JSONObject document) throws JSONException {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Writes only while the stored document still equals the original.
            int changed = db.update(TABLE, values(document), "id=? AND document=?",
                    new String[]{original.getString("archiveId"), original.toString()});
            if (changed == 1)
                KnowledgeIndex.replace(db, document);
            // The transaction is committed even when nothing matched; the index is touched only
            // after a one-row update.
            db.setTransactionSuccessful();
            return changed == 1;
        } finally { db.endTransaction(); }
    }

    /**
     * Returns the stored knowledge snapshot for one lesson, or null when the index has no row for
     * it.
     */
    JSONObject knowledge(String archiveId) throws JSONException {
        try (Cursor cursor = getReadableDatabase().query("knowledge",
                new String[]{"snapshot"}, "lesson=?", new String[]{archiveId}, null,
                null, null)) {
            if (!cursor.moveToFirst())
                return null;
            return new JSONObject(cursor.getString(0));
        }
    }

    /**
     * Content-addressed store: the id is a hash of the descriptor plus payload, so recording
     * identical evidence, kind and payload twice returns the existing id without a second row.
     */
    String recordArtifact(List<JSONObject> evidence, String kind, String payload)
            throws JSONException {
        JSONObject reference = KnowledgeArtifact.describe(evidence, kind);
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            String id = KnowledgeSnapshot.hash(reference + "|" + payload);
            try (Cursor existing = db.query("artifacts",
                    new String[]{"id"}, "id=?", new String[]{id}, null, null, null)) {
                if (!existing.moveToFirst())
                    id = KnowledgeArtifacts.store(db, reference, payload);
            }
            db.setTransactionSuccessful();
            return id;
        } finally { db.endTransaction(); }
    }

    /**
     * Lists artifacts linked to the lesson through artifact_inputs, newest first, as small JSON
     * summaries without payloads.
     */
    List<JSONObject> artifacts(String lessonId) throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT a.id,a.kind,a.state,a.created FROM artifacts" +
                        " a JOIN artifact_inputs i ON i.artifact=a.id" +
                        " WHERE i.lesson=? ORDER BY a.created DESC",
                new String[]{lessonId})) {
            while (cursor.moveToNext())
                result.add(new JSONObject().put("id", cursor.getString(0))
                        .put("kind", cursor.getString(1)).put("state", cursor.getString(2))
                        .put("created", cursor.getLong(3)));
        }
        return result;
    }

    String artifactPayload(String id) {
        try (Cursor cursor = getReadableDatabase().query("artifacts",
                new String[]{"payload"}, "id=?", new String[]{id}, null, null, null)) {
            // Null when no artifact has that id.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * Streams every artifact with its parsed manifest, oldest first, for backup; the cursor is
     * closed even if the visitor throws.
     */
    void visitArtifacts(BackupDocument visitor) throws Exception {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT manifest,payload,created FROM artifacts" +
                        " ORDER BY created", null)) {
            while (cursor.moveToNext())
                visitor.accept(new JSONObject().put("manifest", new JSONObject(cursor.getString(0)))
                        .put("payload", cursor.getString(1)).put("created", cursor.getLong(2)));
        }
    }

    /**
     * Restores backed-up artifacts in one transaction, skipping any whose manifest and payload
     * hash to an id already present, which is the same formula recordArtifact uses.
     */
    void restoreArtifacts(List<JSONObject> manifests) throws JSONException {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (JSONObject item : manifests) {
                JSONObject manifest = item.getJSONObject("manifest");
                String payload = item.getString("payload"), id = KnowledgeSnapshot
                        .hash(manifest.toString() + "|" + payload);
                try (Cursor exists = db.query("artifacts",
                        new String[]{"id"}, "id=?", new String[]{id}, null, null, null)) {
                    if (exists.moveToFirst())
                        continue;
                }
                KnowledgeArtifacts.store(db, manifest, payload);
                // Puts back the backed-up creation time, or the current time when the item has
                // none, on the row addressed by the hash id computed above.
                db.execSQL("UPDATE artifacts SET created=? WHERE id=?",
                        new Object[]{item.optLong("created", System.currentTimeMillis()), id});
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /**
     * Repopulates the whole knowledge index in one transaction, so a failure leaves the previous
     * index in place.
     */
    void rebuildKnowledge() throws JSONException {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            KnowledgeIndex.rebuild(db);
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /**
     * Link rows are deleted before artifacts and lessons so no link ever points at a removed row
     * inside the transaction.
     */
    void wipeAll() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("artifact_inputs", null, null);
            db.delete("artifacts", null, null);
            db.delete("knowledge", null, null);
            db.delete(TABLE, null, null);
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        // Media files are removed after the commit and outside it; a failed delete or an
        // IOException from the directory lookup is ignored, so the database wipe still stands.
        try {
            File[] media = LessonMedia.directory(appContext).listFiles();
            if (media != null) for (File file : media)
                //noinspection ResultOfMethodCallIgnored
                file.delete();
        } catch (IOException ignored) {}
    }

    boolean deleteLesson(String archiveId) {
        // Blank or null ids delete nothing and report false.
        if (archiveId == null || archiveId.trim().isEmpty())
            return false;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("artifact_inputs", "lesson=?", new String[]{archiveId});
            db.delete("knowledge", "lesson=?", new String[]{archiveId});
            int changed = db.delete(TABLE, "id=?", new String[]{archiveId});
            // Artifacts with no remaining input link are swept, so an artifact shared with another
            // lesson survives while one used only by this lesson goes.
            db.execSQL("DELETE FROM artifacts" +
                    " WHERE id NOT IN (SELECT DISTINCT artifact FROM " +
                    "artifact_inputs)");
            db.setTransactionSuccessful();
            // True only when a lesson row with that id existed.
            return changed > 0;
        } finally { db.endTransaction(); }
    }

    int deleteCourse(String courseKey) {
        if (courseKey == null || courseKey.trim().isEmpty())
            return 0;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Ids are collected before the lesson rows are deleted, because dependent rows are
            // keyed by lesson id, not by course_key.
            List<String> ids = new ArrayList<>();
            try (Cursor cursor = db.query(TABLE, new String[]{"id"},
                    "course_key=?", new String[]{courseKey}, null, null, null))
            { while (cursor.moveToNext()) ids.add(cursor.getString(0)); }
            for (String id : ids) {
                db.delete("artifact_inputs", "lesson=?", new String[]{id});
                db.delete("knowledge", "lesson=?", new String[]{id});
            }
            int changed = db.delete(TABLE, "course_key=?", new String[]{courseKey});
            db.execSQL("DELETE FROM artifacts" +
                    " WHERE id NOT IN (SELECT DISTINCT artifact FROM " +
                    "artifact_inputs)");
            db.setTransactionSuccessful();
            // Returns how many lesson rows the course had; 0 for a blank key.
            return changed;
        } finally { db.endTransaction(); }
    }

    int countLessons() {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM " + TABLE, null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    interface ArchivedDocument { void accept(JSONObject document) throws JSONException; }

    /**
     * Newest lesson overall, or null when the table is empty.
     */
    JSONObject latest() throws JSONException {
        return document(null, null);
    }

    JSONObject load(String archiveId) throws JSONException {
        return document("id=?", new String[]{archiveId});
    }

    /**
     * The key must already be in folded, space-free form as stored in course_key.
     */
    JSONObject latestInCourse(String courseKey) throws JSONException {
        return document("course_key=?", new String[]{courseKey});
    }

    void searchCourseEvidence(JSONObject lesson, LessonAnswers answers)
            throws JSONException {
        // Indexed search is on by default; setting the preference to false forces a scan of every
        // lesson in the course.
        boolean indexed = appContext.getSharedPreferences("knowledge-engine", Context.MODE_PRIVATE)
                .getBoolean("indexedRetrieval", true);
        if (!indexed) {
            visitCourse(lesson, answers::add);
            return;
        }
        try {
            SQLiteDatabase db = getWritableDatabase();
            // An incomplete index is rebuilt before searching; any runtime or JSON failure during
            // rebuild or search falls back to the plain course scan.
            if (!KnowledgeIndex.complete(db))
                rebuildKnowledge();
            KnowledgeIndex.search(db, lesson, answers);
        } catch (RuntimeException | JSONException unavailable) {
            visitCourse(lesson, answers::add);
        }
    }

    void visitCourse(JSONObject document, ArchivedDocument visitor) throws JSONException {
        // Builds the course key the same way values does for course_key, so a lesson finds its
        // siblings, newest first.
        String key = fold(LessonDetails.from(document).title()).replace(" ", "");
        try (Cursor cursor = getReadableDatabase().query(TABLE,
                new String[]{"document"}, "course_key=?", new String[]{key},
                null, null, RECENT)) {
            while (cursor.moveToNext()) visitor.accept(new JSONObject(cursor.getString(0)));
        }
    }

    void visitDocuments(BackupDocument visitor) throws Exception {
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"document"},
                null, null, null, null, RECENT)) {
            while (cursor.moveToNext()) visitor.accept(new JSONObject(cursor.getString(0)));
        }
    }

    /**
     * Plain substring test on the raw JSON text: true if any stored lesson document contains
     * resourceId anywhere.
     */
    boolean referencesResource(String resourceId) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT id FROM " + TABLE + " WHERE instr(document, ?) > 0 LIMIT 1",
                new String[]{resourceId})) {
            return cursor.moveToFirst();
        }
    }

    /**
     * Inserts only documents whose archiveId is absent; existing lessons are left untouched and
     * the count of new rows is returned, all in one transaction.
     */
    int restoreMissing(List<JSONObject> documents) throws JSONException {
        SQLiteDatabase db = getWritableDatabase();
        int restored = 0;
        db.beginTransaction();
        try {
            for (JSONObject document : documents) {
                String id = document.getString("archiveId");
                if (exists(db, id)) continue;
                db.insertOrThrow(TABLE, null, values(document));
                KnowledgeIndex.replace(db, document);
                ++restored;
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        return restored;
    }

    private JSONObject document(String selection, String[] arguments) throws JSONException {
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"document"},
                selection, arguments, null, null, RECENT, "1")) {
            return cursor.moveToFirst() ? new JSONObject(cursor.getString(0)) : null;
        }
    }

    /**
     * Lightweight row for lists, built from the derived columns only, so the JSON document is not
     * parsed.
     */
    static final class Entry {
        final String id, course, session, lecturer;
        final long createdAt;
        final boolean ready;

        Entry(String id, String course, String session, String lecturer,
              long createdAt, boolean ready) {
            this.id = id;
            this.course = course;
            this.session = session;
            this.lecturer = lecturer;
            this.createdAt = createdAt;
            this.ready = ready;
        }
    }

    static final class Course {
        final String key, name;

        Course(String key, String name) {
            this.key = key;
            this.name = name;
        }
    }

    /**
     * SQLite fills the bare course column from the row holding MAX(created), so each course key
     * shows the name from its most recent lesson, and courses are ordered by latest activity.
     */
    List<Course> courses() {
        List<Course> result = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT course_key, course, MAX(created) FROM " + TABLE +
                        " GROUP BY course_key ORDER BY MAX(created) DESC", null)) {
            while (cursor.moveToNext())
                result.add(new Course(cursor.getString(0), cursor.getString(1)));
        }
        return result;
    }

    List<Entry> list(String needle, String courseKey,
                     int offset, int limit) {
        // Long.MIN_VALUE as from is the marker that disables the date filter.
        return list(needle, courseKey, offset, limit, Long.MIN_VALUE, Long.MAX_VALUE);
    }

    /**
     * courseKey empty means all courses; from and to form a half-open range, for example from=1000
     * and to=2000 keep created 1000 through 1999.
     */
    List<Entry> list(String needle, String courseKey, int offset, int limit,
                     long from, long to) {
        List<Entry> result = new ArrayList<>();
        StringBuilder selection = new StringBuilder("1=1");
        List<String> arguments = new ArrayList<>();
        if (!courseKey.isEmpty()) {
            selection.append(" AND course_key=?");
            arguments.add(courseKey);
        }
        if (from != Long.MIN_VALUE) {
            selection.append(" AND created >= ? AND created < ?");
            arguments.add(Long.toString(from));
            arguments.add(Long.toString(to));
        }
        String folded = fold(needle);
        // Each folded token must appear, either in searchable or in searchable with spaces
        // removed; for example the needle "Bio-Chem" becomes tokens "bio" and "chem", and a token
        // "biochem" still matches stored text "bio chem".
        if (!folded.isEmpty()) for (String token : folded.split(" ")) {
            selection.append(" AND (searchable LIKE ? OR replace(searchable,' ','') LIKE ?)");
            arguments.add("%" + token + "%");
            arguments.add("%" + token + "%");
        }
        try (Cursor cursor = getReadableDatabase().query(TABLE,
                new String[]{"id", "course", "session", "lecturer", "created", "ready"},
                selection.toString(), arguments.toArray(new String[0]),
                null, null, RECENT, offset + "," + limit)) {
            while (cursor.moveToNext()) result.add(new Entry(cursor.getString(0),
                    cursor.getString(1), cursor.getString(2), cursor.getString(3),
                    cursor.getLong(4), cursor.getInt(5) != 0));
        }
        return result;
    }

    private static boolean exists(SQLiteDatabase db, String id) {
        try (Cursor cursor = db.query(TABLE, new String[]{"id"}, "id=?",
                new String[]{id}, null, null, null)) { return cursor.moveToFirst(); }
    }

    /**
     * Derives every indexed column from the document; course_key is the folded title with all
     * spaces removed, so "Linear  Algebra" and "linear-algebra" share the key "linearalgebra".
     */
    private static ContentValues values(JSONObject document) throws JSONException {
        LessonDetails details = LessonDetails.from(document);
        ContentValues values = new ContentValues();
        values.put("id", document.getString("archiveId"));
        values.put("created", document.getLong("createdAt"));
        values.put("course", details.title());
        values.put("course_key", fold(details.title()).replace(" ", ""));
        values.put("session", details.session);
        values.put("lecturer", details.lecturer);
        values.put("ready", ready(document) ? 1 : 0);
        values.put("searchable", searchable(document, details));
        values.put("document", document.toString());
        return values;
    }

    private static boolean ready(JSONObject document) {
        // A lesson counts as ready only when its notes are not flagged stale and OnDevicePipeline
        // accepts them for export.
        return !document.optBoolean("notesStale") &&
                OnDevicePipeline.canExportNotes(document.optJSONObject("notes"));
    }

    /**
     * Concatenates lesson details and the document's text into one folded string for LIKE
     * searches.
     */
    static String searchable(JSONObject document, LessonDetails details) {
        StringBuilder searchable = new StringBuilder(details.title()).append(' ')
                .append(details.session).append(' ').append(details.lecturer)
                .append(' ').append(details.field).append(' ').append(details.level)
                .append(' ').append(details.institution).append(' ')
                .append(details.author);
        JSONArray transcript = document.optJSONArray("transcript");
        if (transcript != null) for (int i = 0; i < transcript.length(); ++i) {
            JSONObject row = transcript.optJSONObject(i);
            // Transcript rows flagged review are left out of search text.
            if (row != null && !row.optBoolean("review"))
                searchable.append(' ').append(row.optString("text"));
        }
        JSONArray attachments = document.optJSONArray("attachments");
        for (int i = 0; attachments != null && i < attachments.length(); ++i) {
            JSONObject file = attachments.optJSONObject(i);
            if (file == null) continue;
            searchable.append(' ').append(file.optString("name"));
            // OCR text is included only after it is marked reviewed; text from any other source is
            // always included, and the file name always is.
            if (!"ocr".equals(file.optString("textSource")) ||
                    file.optBoolean("textReviewed"))
                searchable.append(' ').append(file.optString("text"));
        }
        JSONArray sources = document.optJSONArray("documentSources");
        for (int i = 0; sources != null && i < sources.length(); ++i) {
            JSONObject source = sources.optJSONObject(i);
            if (source != null) searchable.append(' ').append(source.optString("name"))
                    .append(' ').append(source.optString("text"));
        }
        JSONObject notes = document.optJSONObject("notes");
        JSONArray sections = notes == null ? null : notes.optJSONArray("sections");
        for (int i = 0; sections != null && i < sections.length(); ++i) {
            JSONObject section = sections.optJSONObject(i);
            if (section == null) continue;
            searchable.append(' ').append(section.optString("title"))
                    .append(' ').append(section.optString("summary"));
            JSONArray questions = section.optJSONArray("questions");
            for (int j = 0; questions != null && j < questions.length(); ++j)
                searchable.append(' ').append(questions.optString(j));
            JSONArray cues = section.optJSONArray("notes");
            for (int j = 0; cues != null && j < cues.length(); ++j) {
                JSONObject cue = cues.optJSONObject(j);
                if (cue != null) searchable.append(' ').append(cue.optString("text"));
            }
        }
        // Both title variants of each formula are indexed; which formulas LessonVisuals returns
        // depends on whether the notes language is "en".
        for (LessonVisuals.Formula formula : LessonVisuals.from(document,
                notes != null && "en".equals(notes.optString("language"))).formulas)
            searchable.append(' ').append(formula.title(false))
                    .append(' ').append(formula.title(true))
                    .append(' ').append(formula.equation());
        for (LessonMath.Line line : LessonMath.from(document).lines)
            searchable.append(' ').append(line.expression).append(' ')
                    .append(line.input).append(' ').append(line.relation)
                    .append(' ').append(line.answer);
        return fold(searchable.toString());
    }

    // Lower-cases, unifies digits and Arabic letter variants, drops marks and joiners,
    // and collapses every other non-alphanumeric run into a single space.
    static String fold(String text) {
        // NFKC turns compatibility forms such as full-width letters into their plain forms before
        // lower-casing, so visually equal input folds alike.
        String normalized = Normalizer.normalize(text, Normalizer.Form.NFKC)
                .toLowerCase(Locale.ROOT);
        StringBuilder folded = new StringBuilder(normalized.length());
        boolean space = false;
        for (int index = 0; index < normalized.length();) {
            int cp = normalized.codePointAt(index);
            index += Character.charCount(cp);
            int type = Character.getType(cp);
            // Skipped characters do not set the space flag, so a mark between two letters leaves
            // the word joined.
            if (cp == 0x200c || cp == 0x200d || type == Character.NON_SPACING_MARK ||
                    type == Character.COMBINING_SPACING_MARK || cp == '\u0640')
                continue;
            if (!Character.isLetterOrDigit(cp)) {
                // A non-alphanumeric run only records that a space is pending; leading separators
                // are dropped because nothing is in the builder yet, and trailing ones because no
                // letter follows.
                space = folded.length() > 0;
                continue;
            }
            // Example: "Café-12!" becomes "café", then "-" sets the pending space, then the digits
            // give "café 12", and the final "!" adds nothing.
            if (space) folded.append(' ');
            space = false;
            if (cp == '\u0643')
                folded.append('\u06a9');
            else if (cp == '\u064a' || cp == '\u0649')
                folded.append('\u06cc');
            else if (cp == '\u0623' || cp == '\u0625' || cp == '\u0671')
                folded.append('\u0627');
            else if (Character.isDigit(cp))
                folded.append(Character.digit(cp, 10));
            else
                folded.appendCodePoint(cp);
        }
        return folded.toString();
    }
}
