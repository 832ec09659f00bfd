/*
 * Maps the session's snapshot of uploaded board images back to the session's image attachments.
 * Under one key, the session JSON stores an ordered array of uploaded file names. The constructor
 * indexes image attachments by their file field, so attachment(n) can look up the n-th uploaded
 * name. save, clear and remapForBackupRestore edit that array directly on the session object.
 */
package ir.jalderex.cornellnotes;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BoardSources {
    private static final String KEY = "boardSourceFiles";
    private final JSONArray uploaded;
    private final Map<String, JSONObject> images = new LinkedHashMap<>();

    BoardSources(JSONObject session) {
        uploaded = session.optJSONArray(KEY);
        JSONArray attachments = session.optJSONArray("attachments");
        for (int index = 0; attachments != null && index < attachments.length(); index++) {
            JSONObject attachment = attachments.optJSONObject(index);
            if (attachment != null && "image".equals(attachment.optString("source"))) {
                // A later attachment with the same file name replaces the earlier one.
                images.put(attachment.optString("file"), attachment);
            }
        }
    }

    static void save(JSONObject session, JSONArray uploadedFiles) throws JSONException {
        session.put(KEY, uploadedFiles);
    }

    static void clear(JSONObject session) {
        session.remove(KEY);
    }

    static void remapForBackupRestore(JSONObject session, Map<String, File> copiesByName) throws JSONException {
        JSONArray uploaded = session.optJSONArray(KEY);
        if (uploaded == null) return;
        JSONArray remapped = new JSONArray();
        for (int index = 0; index < uploaded.length(); index++) {
            File target = copiesByName.get(uploaded.optString(index, ""));
            // Names with no copy become JSON null, so positions and the 1-based numbers read by
            // attachment stay aligned.
            remapped.put(target == null ? JSONObject.NULL : target.getName());
        }
        save(session, remapped);
    }

    boolean hasSnapshot() {
        return uploaded != null;
    }

    JSONObject attachment(int uploadedNumber) {
        // uploadedNumber is 1-based, so 1 reads array slot 0; null when there is no snapshot or
        // the number is out of range.
        if (uploaded == null || uploadedNumber < 1 || uploadedNumber > uploaded.length()) return null;
        return images.get(uploaded.optString(uploadedNumber - 1, ""));
    }
}
