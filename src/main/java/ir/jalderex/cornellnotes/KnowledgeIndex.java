/*
 * Keeps one derived row per lesson in the knowledge table, keyed by lesson id and grouped by a
 * folded course key, plus an optional FTS4 token index over the row's retrieval part. replace
 * writes one lesson's row, refreshes dependent artifact states and re-indexes its tokens. rebuild
 * replays every stored lesson through replace. complete reports whether the derived rows cover all
 * lessons, and search returns retrieval JSON for lessons in the same course, newest first,
 * narrowed by a full-text match when a query exists. The virtual table may be absent, so every
 * path checks for it first.
 */
package ir.jalderex.cornellnotes;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Evidence-preserving structured knowledge projection owned by lesson commits. */
final class KnowledgeIndex {
    private KnowledgeIndex() {}

    /**
     * The course index matches both the course filter and the ordering used by search. Knowledge
     * rows go with their lesson through the cascading foreign key when SQLite enforces foreign
     * keys.
     */
    static void create(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS knowledge ("
                + "lesson TEXT PRIMARY KEY REFERENCES lessons(id) ON DELETE CASCADE, "
                + "course TEXT NOT NULL, created INTEGER NOT NULL, revision TEXT NOT NULL, "
                + "snapshot TEXT NOT NULL, retrieval TEXT NOT NULL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS knowledge_course "
                + "ON knowledge(course, created DESC, lesson DESC)");
        try {
            // notindexed=lesson keeps lesson ids out of the token index, so MATCH only hits
            // tokens. On SQLite builds without FTS4 or unicode61 the statement fails and the
            // failure is ignored.
            db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS knowledge_fts USING fts4("
                    + "lesson, tokens, notindexed=lesson, tokenize=unicode61)");
        } catch (SQLiteException ignored) {
            // Without FTS, search filters by course only.
        }
    }

    /**
     * The course key is the folded title with all spaces removed and must be computed exactly as
     * in search. CONFLICT_REPLACE overwrites any earlier row for the lesson, and a negative row id
     * becomes an exception.
     */
    static void replace(SQLiteDatabase db, JSONObject lesson) throws JSONException {
        JSONObject snapshot = KnowledgeSnapshot.build(lesson);
        ContentValues row = new ContentValues();
        row.put("lesson", lesson.getString("archiveId"));
        row.put("course", LessonArchive.fold(LessonDetails.from(lesson).title()).replace(" ", ""));
        row.put("created", lesson.getLong("createdAt"));
        row.put("revision", snapshot.getString("revision"));
        row.put("snapshot", snapshot.toString());
        row.put("retrieval", snapshot.getJSONObject("retrieval").toString());
        if (db.insertWithOnConflict("knowledge", null, row, SQLiteDatabase.CONFLICT_REPLACE) < 0) {
            throw new IllegalStateException("Cannot commit evidence projection");
        }
        // The artifacts table may not exist, so it is looked up first. Invalidation must come
        // after the knowledge write, because its query reads the new revision from knowledge.
        try (Cursor artifactTable = db.rawQuery(
                "SELECT name FROM sqlite_master WHERE name='artifacts'", null)) {
            if (artifactTable.moveToFirst()) {
                KnowledgeArtifacts.invalidate(db, lesson.getString("archiveId"),
                        snapshot.getString("revision"));
            }
        }
        if (hasFts(db)) {
            // FTS4 has no key on lesson, so the old row is deleted first. Without this, repeated
            // replaces would add duplicates and complete would see mismatched counts.
            db.delete("knowledge_fts", "lesson=?",
                    new String[]{lesson.getString("archiveId")});
            ContentValues index = new ContentValues();
            index.put("lesson", lesson.getString("archiveId"));
            StringBuilder tokens = new StringBuilder();
            appendTokens(snapshot.getJSONObject("retrieval"), tokens);
            index.put("tokens", tokens.toString());
            if (db.insert("knowledge_fts", null, index) < 0) {
                throw new IllegalStateException("Cannot index evidence");
            }
        }
    }

    /**
     * Clears both tables first, so rows for lessons that no longer exist disappear, then replays
     * each stored lesson document. A document that fails to parse throws JSONException and stops
     * the replay.
     */
    static void rebuild(SQLiteDatabase db) throws JSONException {
        db.delete("knowledge", null, null);
        if (hasFts(db)) db.delete("knowledge_fts", null, null);
        try (Cursor rows = db.query("lessons", new String[]{"document"}, null, null, null, null, null)) {
            while (rows.moveToNext()) replace(db, new JSONObject(rows.getString(0)));
        }
    }

    private static boolean hasFts(SQLiteDatabase db) {
        try (Cursor table = db.rawQuery(
                "SELECT name FROM sqlite_master WHERE name='knowledge_fts'", null)) {
            return table.moveToFirst();
        }
    }

    /**
     * Walks objects and arrays depth-first and tokenizes only string values; keys, numbers,
     * booleans and nulls add nothing. Each string is folded, split on single spaces and each piece
     * stemmed, with a space written after every token.
     */
    private static void appendTokens(Object value, StringBuilder out) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) appendTokens(object.get(keys.next()), out);
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int index = 0; index < array.length(); index++) {
                appendTokens(array.get(index), out);
            }
        } else if (value instanceof String) {
            for (String token : LessonArchive.fold((String) value).split(" ")) {
                out.append(LessonAnswers.stem(token)).append(' ');
            }
        }
    }

    /**
     * True when every lesson has a knowledge row and, if full-text search is
     * available, the full-text index holds as many rows as the knowledge table.
     */
    static boolean complete(SQLiteDatabase db) {
        try (Cursor missing = db.rawQuery(
                "SELECT l.id FROM lessons l LEFT JOIN knowledge k ON k.lesson=l.id "
                        + "WHERE k.lesson IS NULL LIMIT 1", null)) {
            // Any lesson without a knowledge row makes the result false.
            if (missing.moveToFirst()) return false;
        }
        if (hasFts(db)) {
            try (Cursor counts = db.rawQuery(
                    "SELECT (SELECT count(*) FROM knowledge), "
                            + "(SELECT count(*) FROM knowledge_fts)", null)) {
                // Two scalar subqueries always yield exactly one row, so the moveToFirst result
                // needs no check.
                counts.moveToFirst();
                return counts.getLong(0) == counts.getLong(1);
            }
        }
        return true;
    }

    /**
     * Adds to answers in result order. Both the knowledge row's course and the lesson's course_key
     * must equal the folded title. With an empty query or no FTS table, every knowledge row of the
     * course is added.
     */
    static void search(SQLiteDatabase db, JSONObject lesson, LessonAnswers answers)
            throws JSONException {
        String course = LessonArchive.fold(LessonDetails.from(lesson).title()).replace(" ", "");
        String query = answers.indexQuery();
        boolean useFts = !query.isEmpty() && hasFts(db);
        String from = "FROM knowledge k JOIN lessons l ON l.id=k.lesson "
                + "WHERE k.course=? AND l.course_key=?";
        String selection = from;
        // Arguments follow placeholder order: the course twice for the base filter, then the MATCH
        // query when the full-text clause is appended.
        String[] args = useFts ? new String[]{course, course, query}
                : new String[]{course, course};
        if (useFts) {
            selection += " AND k.lesson IN (SELECT lesson FROM knowledge_fts "
                    + "WHERE tokens MATCH ?)";
        }
        // Course equality, narrowed by the full-text match when a query is present.
        try (Cursor cursor = db.rawQuery("SELECT k.retrieval " + selection
                + " ORDER BY k.created DESC,k.lesson DESC", args)) {
            while (cursor.moveToNext()) answers.add(new JSONObject(cursor.getString(0)));
        }
    }

}
