/*
 * Caches model responses for lecture chapters on disk, keyed by a SHA-256 of the prompt and the
 * audio, and keeps a small journal for each request. key yields the 64-hex-digit name that entry
 * requires. save writes a checksummed envelope through a synced temp file and a rename. load
 * returns the payload only when the checksum and the stored key match. beginRequest and endRequest
 * bracket one call, and every file write runs under the shared class lock.
 */
package ir.jalderex.cornellnotes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

final class ChapterCheckpoint {
    /**
     * The 8 MiB (8,388,608-byte) cap applies to an envelope before it is written and to a file
     * while it is read.
     */
    private static final int MAX_RESPONSE_BYTES = 8 * 1024 * 1024;
    private ChapterCheckpoint() {}

    static File directory(File root, String sourceHash) {
        return new File(new File(root, "lecture-chapter-checkpoints"), KnowledgeSnapshot.hash(sourceHash));
    }

    /**
     * The partials subfolder is emptied first because File.delete fails on a non-empty directory;
     * delete results are not checked.
     */
    static synchronized void removeSource(File root, String sourceHash) {
        File dir = directory(root, sourceHash);
        File[] children = dir.listFiles();
        if (children != null) for (File child : children) {
            if ("partials".equals(child.getName()) && child.isDirectory()) {
                File[] partials = child.listFiles(); if (partials != null) for (File partial : partials) partial.delete();
            }
            child.delete();
        }
        dir.delete();
    }

    /**
     * Hashes the prompt's UTF-8 byte count as ASCII digits, then a zero byte, the prompt and the
     * whole audio file. For example, prompt "ab" feeds "2", 0, "ab" before the audio, so the
     * prompt/audio boundary is unambiguous.
     */
    static String key(File audio, String prompt) throws IOException {
        MessageDigest digest = digest(); byte[] promptBytes = prompt.getBytes(StandardCharsets.UTF_8);
        digest.update(Integer.toString(promptBytes.length).getBytes(StandardCharsets.US_ASCII));
        digest.update((byte) 0); digest.update(promptBytes);
        try (FileInputStream input = new FileInputStream(audio)) {
            byte[] buffer = new byte[32 * 1024]; int read;
            while ((read = input.read(buffer)) != -1) {
                // Checked once per 32 KiB chunk, so a cancelled thread stops hashing a long
                // recording with InterruptedIOException.
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                digest.update(buffer, 0, read);
            }
        }
        return hex(digest.digest());
    }

    static void savePartial(File directory, String key, LectureJsonRecovery.Result result)
            throws IOException, JSONException {
        if (result == null || !result.success || !result.partial) return;
        JSONObject envelope = new JSONObject().put("partial", true).put("recovered", result.recovered)
                .put("finishReason", result.finishReason).put("json", result.json);
        // Partials go to their own subfolder under the label partial-response, so they never take
        // the main entry for the same key.
        save(new File(directory, "partials"), key, envelope.toString(), "partial-response");
    }

    /**
     * Any missing, oversized, unparsable, altered or mismatched entry yields null, so damage reads
     * as a cache miss. A malformed key is not caught here; entry throws IllegalArgumentException.
     */
    static synchronized JSONObject load(File directory, String key) {
        File file = entry(directory, key);
        if (!file.isFile() || file.length() > MAX_RESPONSE_BYTES) return null;
        try (FileInputStream input = new FileInputStream(file)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024]; int read;
            while ((read = input.read(buffer)) != -1) {
                // The cap is checked again while reading, because the file may have grown since
                // length() was read.
                if (bytes.size() + read > MAX_RESPONSE_BYTES) return null;
                bytes.write(buffer, 0, read);
            }
            JSONObject envelope = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            String payload = envelope.getString("payload");
            // The checksum covers the exact payload string, so an edit or a truncated write gives
            // null.
            if (!hex(digest().digest(payload.getBytes(StandardCharsets.UTF_8))).equals(envelope.getString("sha256")))
                return null;
            JSONObject cached = new JSONObject(payload);
            return key.equals(cached.getString("key")) ? cached : null;
        } catch (IOException | JSONException error) { return null; }
    }

    static synchronized void save(File directory, String key, String json, String model)
            throws IOException, JSONException {
        // The first valid write wins. An entry that load rejects falls through and is replaced
        // below.
        if (load(directory, key) != null) return;
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot create checkpoint directory");
        String payload = new JSONObject().put("key", key).put("text", json).put("model", model).toString();
        byte[] envelope = new JSONObject().put("payload", payload)
                .put("sha256", hex(digest().digest(payload.getBytes(StandardCharsets.UTF_8)))).toString()
                .getBytes(StandardCharsets.UTF_8);
        if (envelope.length > MAX_RESPONSE_BYTES) throw new IOException("Checkpoint exceeds size limit");
        // The temp file is created in the target folder, and its data is synced before the rename,
        // so the entry is swapped for a complete file in one step.
        File temp = File.createTempFile("chapter-", ".pending", directory);
        // After a successful rename the temp name no longer exists, so the finally delete only
        // matters on failure.
        try {
            try (FileOutputStream output = new FileOutputStream(temp)) {
                output.write(envelope); output.flush(); output.getFD().sync();
            }
            File target = entry(directory, key);
            if (target.exists() && !target.delete()) throw new IOException("Cannot replace corrupt checkpoint");
            if (!temp.renameTo(target)) throw new IOException("Cannot commit checkpoint");
        } finally { temp.delete(); }
    }

    /**
     * The journal is capped at 64 KiB. A stored inFlight state is returned as unknown, because a
     * reader sees it only while the call is still running or when the call never reached
     * endRequest.
     */
    static synchronized JSONObject requestState(File directory, String key) {
        File file = new File(directory, key + ".request");
        if (!file.isFile() || file.length() > 64 * 1024) return null;
        try (FileInputStream input = new FileInputStream(file)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096]; int read;
            while ((read = input.read(buffer)) != -1) {
                if (bytes.size() + read > 64 * 1024) return null;
                bytes.write(buffer, 0, read);
            }
            JSONObject state = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            if (!key.equals(state.optString("key"))) return null;
            if ("inFlight".equals(state.optString("state"))) state.put("state", "unknown");
            return state;
        } catch (IOException | JSONException error) { return null; }
    }

    static synchronized void beginRequest(File directory, String key) throws IOException, JSONException {
        // Example: a journal left at {inFlight, attempts 2} reads back as unknown. The new record
        // is inFlight with attempts 3 and unknownPrevious true, and that flag is carried on every
        // later write.
        JSONObject previous = requestState(directory, key);
        writeRequestState(directory, key, new JSONObject().put("key", key).put("state", "inFlight")
                .put("attempts", previous == null ? 1 : previous.optInt("attempts") + 1)
                .put("unknownPrevious", previous != null && ("unknown".equals(previous.optString("state"))
                || previous.optBoolean("unknownPrevious"))).put("startedAt", System.currentTimeMillis()));
    }

    static synchronized void endRequest(File directory, String key, String state, String model,
                                        JSONObject usage) throws IOException, JSONException {
        JSONObject current = requestState(directory, key);
        if (current == null) current = new JSONObject().put("key", key).put("attempts", 1);
        current.put("state", state).put("endedAt", System.currentTimeMillis()).put("model", model);
        JSONObject compactUsage = new JSONObject();
        // Only these five counters are copied, and absent ones are skipped, so a null usage stores
        // an empty object.
        if (usage != null) for (String name : new String[]{"promptTokenCount", "candidatesTokenCount",
                "thoughtsTokenCount", "totalTokenCount", "successfulResponses"}) {
            if (usage.has(name)) compactUsage.put(name, usage.get(name));
        }
        current.put("usage", compactUsage);
        writeRequestState(directory, key, current);
    }

    private static void writeRequestState(File directory, String key, JSONObject state) throws IOException {
        // Called only for its key check.
        entry(directory, key);
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot create request journal");
        File temp = File.createTempFile("request-", ".pending", directory);
        try {
            try (FileOutputStream output = new FileOutputStream(temp)) {
                output.write(state.toString().getBytes(StandardCharsets.UTF_8));
                output.getFD().sync();
            }
            if (!temp.renameTo(new File(directory, key + ".request"))) throw new IOException("Cannot commit request journal");
        } finally { temp.delete(); }
    }

    private static File entry(File directory, String key) {
        // Exactly 64 lowercase hex digits, as key produces, so no path separator or dot can enter
        // the file name.
        if (!key.matches("[0-9a-f]{64}")) throw new IllegalArgumentException("Invalid checkpoint key");
        return new File(directory, key + ".json");
    }
    private static MessageDigest digest() {
        try { return MessageDigest.getInstance("SHA-256"); } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }
    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // The mask is needed because a negative byte is sign-extended. For 0xAB, the int is
            // 0xFFFFFFAB; >>> 4 gives 0x0FFFFFFA, and & 0x0f leaves a. The low digit is b, so the
            // output is "ab".
            out.append(Character.forDigit((value >>> 4) & 0x0f, 16));
            out.append(Character.forDigit(value & 0x0f, 16));
        }
        return out.toString();
    }
}
