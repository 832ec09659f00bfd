/*
 * Stores derived artifacts with their manifests and records which lesson revision each was built
 * from. An artifact is stale when any of its lessons' knowledge revision differs from the one
 * recorded. store sets the first state from the knowledge table. invalidate recomputes it for
 * every artifact tied to a lesson after that lesson's knowledge row changes.
 */
package ir.jalderex.cornellnotes;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Versioned derivative artifacts.  Their manifests make provenance explicit. */
final class KnowledgeArtifacts {
    private KnowledgeArtifacts() {}

    /**
     * artifact_inputs holds one row per artifact and lesson, and the index on (lesson, revision)
     * serves the lookup by lesson in invalidate.
     */
    static void create(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS artifacts(id TEXT PRIMARY KEY,kind TEXT NOT NULL,"
                + "manifest TEXT NOT NULL,payload TEXT NOT NULL,created INTEGER NOT NULL,"
                + "state TEXT NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS artifact_inputs(artifact TEXT NOT NULL,"
                + "lesson TEXT NOT NULL,revision TEXT NOT NULL,PRIMARY KEY(artifact,lesson))");
        db.execSQL("CREATE INDEX IF NOT EXISTS artifact_lesson ON artifact_inputs(lesson,revision)");
    }

    static String store(SQLiteDatabase db, JSONObject manifest, String payload)
            throws JSONException {
        // The id covers manifest and payload together, so the same manifest with a different
        // payload gets a new row. Storing an identical pair twice makes insertOrThrow fail on the
        // primary key.
        String id = KnowledgeSnapshot.hash(manifest.toString() + "|" + payload);
        JSONArray inputs = manifest.getJSONArray("inputs");
        boolean current = true;
        for (int index = 0; index < inputs.length(); index++) {
            JSONObject input = inputs.getJSONObject(index);
            try (Cursor cursor = db.query("knowledge", new String[]{"revision"},
                    "lesson=?", new String[]{input.getString("lesson")},
                    null, null, null)) {
                // The &= keeps the flag false once any input fails: a lesson with no knowledge
                // row, or with a different revision, makes the artifact stale. A manifest with no
                // inputs stays current.
                current &= cursor.moveToFirst()
                        && input.getString("revision").equals(cursor.getString(0));
            }
        }
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("kind", manifest.getString("kind"));
        values.put("manifest", manifest.toString());
        values.put("payload", payload);
        values.put("created", System.currentTimeMillis());
        values.put("state", current ? "current" : "stale");
        db.insertOrThrow("artifacts", null, values);
        for (int index = 0; index < inputs.length(); index++) {
            JSONObject input = inputs.getJSONObject(index);
            // Rows are keyed by (artifact, lesson), so a lesson listed twice in one manifest keeps
            // its last revision.
            db.execSQL("INSERT OR REPLACE INTO artifact_inputs(artifact,lesson,revision) "
                    + "VALUES(?,?,?)", new Object[]{
                    id, input.getString("lesson"), input.getString("revision")});
        }
        return id;
    }

    /**
     * Recomputes the state rather than only marking stale, so an artifact can return to current
     * when its lessons' revisions match again. Only artifacts that reference this lesson are
     * touched, and their state reflects all of their inputs, not just this one.
     */
    static void invalidate(SQLiteDatabase db, String lesson, String revision) {
        db.execSQL("UPDATE artifacts SET state=CASE WHEN EXISTS (SELECT 1 FROM artifact_inputs i "
                        + "LEFT JOIN knowledge k ON k.lesson=i.lesson "
                        + "WHERE i.artifact=artifacts.id "
                        + "AND (k.lesson IS NULL OR k.revision<>i.revision)) THEN 'stale' ELSE 'current' END "
                        + "WHERE id IN (SELECT artifact FROM artifact_inputs WHERE lesson=?)",
                new Object[]{lesson});
    }
}
