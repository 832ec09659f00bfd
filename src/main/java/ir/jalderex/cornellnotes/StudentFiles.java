/*
 * Keeps a most-recent-first list of exported documents in private SharedPreferences, stored as a
 * JSON array string under "exports". remember takes persistable read permission on a URI, looks up
 * its display name and MIME type, and stores the entry first. list reads the array back, or
 * returns an empty one if the stored text is not valid JSON.
 */
package ir.jalderex.cornellnotes;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StudentFiles {
    private StudentFiles() {
    }

    static JSONArray list(Context context) {
        try {
            return new JSONArray(prefs(context).getString("exports", "[]"));
        } catch (JSONException ignored) {
            return new JSONArray();
        }
    }

    /**
     * synchronized so that two callers cannot both read the old list and overwrite each other's
     * new entry. Any runtime or JSON failure, such as the permission call throwing, happens before
     * apply, so the stored list stays unchanged.
     */
    static synchronized void remember(Context context, Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        try {
            resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String name = "فایل خروجی";
            try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                // The fixed label remains when the cursor is null, has no row, or holds a null
                // name.
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    name = cursor.getString(0);
                }
            }
            String mime = resolver.getType(uri);
            JSONArray updated = new JSONArray().put(new JSONObject()
                .put("uri", uri.toString())
                .put("name", LessonText.display(name))
                .put("mime", mime == null ? "application/octet-stream" : mime));
            JSONArray old = list(context);
            // Keep older entries after the new one, dropping any earlier entry for the same uri.
            for (int index = 0; index < old.length(); index++) {
                // Entries that are not JSON objects are dropped on rewrite, as is an older entry
                // with the same uri string.
                JSONObject item = old.optJSONObject(index);
                if (item != null && !uri.toString().equals(item.optString("uri"))) {
                    updated.put(item);
                }
            }
            prefs(context).edit().putString("exports", updated.toString()).apply();
        } catch (RuntimeException | JSONException ignored) {
            // Remembering an export is best effort.
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("student-exports", Context.MODE_PRIVATE);
    }
}
