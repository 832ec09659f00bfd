/*
 * Fingerprints a source document by streaming it through SHA-256, then combines that digest with a
 * hash of the extracted text into a version record. Unreadable or unsupported sources get the
 * status unavailable, and `version` then gives an unverified record keyed on the text hash alone.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

final class SourceFingerprint {
    private SourceFingerprint() {
    }

    /**
     * Only file and content URIs are opened. `InterruptedIOException`, itself an `IOException`, is
     * caught first and rethrown so that cancellation still reaches the caller.
     */
    static JSONObject read(Context context, Uri uri) throws JSONException, java.io.InterruptedIOException {
        try {
            if (uri == null || (!"file".equals(uri.getScheme()) && !"content".equals(uri.getScheme())))
                return new JSONObject().put("status", "unavailable");
            try (InputStream input = context.getContentResolver().openInputStream(uri)) {
                if (input == null) throw new IOException("Source unavailable");
                return read(input);
            }
        } catch (java.io.InterruptedIOException interrupted) {
            throw interrupted;
        } catch (IOException | SecurityException ignored) {
            return new JSONObject().put("status", "unavailable");
        }
    }

    /**
     * Reads in 64 KiB chunks and checks for interrupts between them. Returns the 64-character
     * lowercase hex digest together with the total byte count.
     */
    static JSONObject read(InputStream input) throws IOException, JSONException {
        try {
            java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            long bytes = 0;
            for (int read; (read = input.read(buffer)) != -1; ) {
                if (Thread.currentThread().isInterrupted()) throw new java.io.InterruptedIOException();
                digest.update(buffer, 0, read);
                bytes += read;
            }
            StringBuilder hex = new StringBuilder(64);
            for (byte part : digest.digest()) {
                hex.append(Character.forDigit((part >>> 4) & 0xF, 16))
                        .append(Character.forDigit(part & 0xF, 16));
            }
            return new JSONObject().put("status", "available")
                    .put("sha256", hex.toString()).put("bytes", bytes);
        } catch (java.security.NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * The combined version changes when either the file bytes or the extracted text change.
     * Without an available fingerprint whose sha256 is 64 lowercase hex characters, `version`
     * equals `extractionHash`.
     */
    static JSONObject version(JSONObject file, String normalizedText) throws JSONException {
        String textHash = KnowledgeSnapshot.hash(normalizedText);
        JSONObject value = new JSONObject().put("extractionHash", textHash);
        if (file != null && "available".equals(file.optString("status"))
                && file.optString("sha256").matches("[0-9a-f]{64}")) {
            value.put("contentHash", file.getString("sha256"))
                    .put("bytes", file.optLong("bytes")).put("status", "available")
                    .put("version", KnowledgeSnapshot.hash(file.getString("sha256") + "|" + textHash));
        } else value.put("status", "unverified").put("version", textHash);
        return value;
    }
}
