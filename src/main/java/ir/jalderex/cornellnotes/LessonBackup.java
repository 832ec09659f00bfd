/*
 * Packs the app's lessons, their media, generated artifacts and three SharedPreferences files into
 * a zip, and unpacks such a zip back into the archive. The zip's first entry is an empty entry
 * whose name marks the format. Saving walks the archive's documents and then its artifacts. It
 * writes each media file at most once under media/ and rewrites lesson JSON to refer to entry
 * names instead of device URIs. Restoring reads every entry first and stages media into new
 * randomly named files against a free-space budget. It then maps entry names to those files in
 * each lesson, hands lessons and artifacts to the archive, and finally merges the settings.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Writes and restores versioned lesson backups. */
final class LessonBackup {
    /**
     * Name of the empty marker entry that must come first in a backup; restore also accepts the
     * two earlier marker names.
     */
    private static final String VERSION = "jozvesho-backup-v3";
    /**
     * Entry names accepted as media: a 36-character lowercase hex-and-dash name with one of the
     * listed extensions. On restore jpg marks an image and every other extension is treated as
     * audio. Both writeMedia and restore use it, so an extension absent here is neither saved nor
     * imported.
     */
    private static final String MEDIA =
            "[0-9a-f-]{36}\\.(?:jpg|audio|qta|qt|m4a|m4b|mp3|wav|wave|aac|adts|" +
            "ogg|oga|opus|flac|aif|aiff|aifc|amr|awb|caf|mka|wma|mp4|m4v|" +
            "mov|webm|mkv|3gp|3gpp|3g2|avi|wmv|mpg|mpeg|ts|mts|m2ts|flv)";
    private LessonBackup() {}

    /**
     * Returns how many lessons had an audio URI whose bytes could not be written. Lesson and
     * artifact entries are numbered from 1 in visit order. The written set keeps media shared by
     * several lessons from being stored twice.
     */
    static int save(Context ctx, LessonArchive archive, OutputStream out) throws Exception {
        Set<String> written = new HashSet<>();
        // Single-element arrays let the lambdas update the counters.
        final int[] lesson = {0}, skipped = {0};
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // The marker must be the first entry and carry no bytes, because restore checks
            // exactly that before reading anything else.
            zip.putNextEntry(new ZipEntry(VERSION));
            zip.closeEntry();
            JSONObject settings = new JSONObject();
            for (String pref : new String[]{"course-glossary", "study-review",
                    "student-profile"}) {
                SharedPreferences preferences = ctx.getSharedPreferences(pref, 0);
                JSONObject values = new JSONObject();
                for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
                    // Only the three explicit settings' scalar values are portable.
                    Object v = entry.getValue();
                    // Booleans, floats and string sets are left out; each kept value is wrapped
                    // with its type so restoreLearning can call the matching put method.
                    if (v instanceof String || v instanceof Integer || v instanceof Long) {
                        values.put(entry.getKey(), new JSONObject()
                                .put("type", v instanceof String ? "string" :
                                        (v instanceof Integer ? "int" : "long"))
                                .put("value", v));
                    }
                }
                // A preferences file with no portable values still gets an empty object, which
                // validateLearning accepts.
                settings.put(pref, values);
            }
            zip.putNextEntry(new ZipEntry("learning-state.json"));
            zip.write(settings.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            archive.visitDocuments(lessonJson -> {
                String sourceAudio = lessonJson.optString("audioUri");
                // Audio the app owns is copied from its file; otherwise the URI is read through
                // the content resolver, and an empty entry name means neither worked.
                File audio = LessonMedia.owned(ctx, sourceAudio);
                String entryName = writeMedia(zip, audio, written) ? audio.getName() :
                        writeSourceMedia(ctx, zip, sourceAudio, written);
                lessonJson.remove("audioUri");   // device/provider-specific
                // A backupAudioMissing flag left from an earlier save is cleared once audio is
                // stored. The flag and the skipped count rise only when a URI was set but nothing
                // was written.
                if (!entryName.isEmpty()) {
                    lessonJson.put("backupAudio", entryName);
                    lessonJson.remove("backupAudioMissing");
                } else if (!sourceAudio.isEmpty()) {
                    lessonJson.put("backupAudioMissing", true);
                    skipped[0]++;
                }
                JSONArray attachments = lessonJson.optJSONArray("attachments");
                if (attachments != null) {
                    // Attachments whose file is absent or whose name fails MEDIA are dropped from
                    // the saved lesson, so every kept attachment has a media entry.
                    JSONArray kept = new JSONArray();
                    for (int index = 0; index < attachments.length(); index++) {
                        JSONObject attachment = attachments.optJSONObject(index);
                        // An object without a readable image is not restorable evidence.
                        if (attachment != null && writeMedia(zip,
                                LessonAttachment.file(ctx, attachment), written)) {
                            kept.put(attachment);
                        }
                    }
                    lessonJson.put("attachments", kept);
                }
                // The increment runs before the name is built, so the first lesson is
                // lessons/1.json; restore checks only the name pattern, not the sequence.
                zip.putNextEntry(new ZipEntry("lessons/" + (++lesson[0]) + ".json"));
                zip.write(lessonJson.toString().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            });
            int[] output = {0};
            // Artifacts are written after all lessons, each as its own numbered JSON entry.
            archive.visitArtifacts(artifact -> {
                zip.putNextEntry(new ZipEntry("artifacts/" + (++output[0]) + ".json"));
                zip.write(artifact.toString().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            });
        }
        // Leaving the try block finishes the zip and also closes out.
        return skipped[0];
    }

    // Copies audio the app does not own from its content or file URI; the entry
    // name is a UUID derived from the URI plus the source's media extension.
    private static String writeSourceMedia(Context context, ZipOutputStream zip,
            String audioUri, Set<String> written) throws IOException {
        // For a content or file URI, the entry name is the name-based UUID of the URI's UTF-8
        // bytes plus the extension derived from its display name, or .audio when none is found.
        // The same URI therefore always maps to the same entry, and later lessons with it reuse
        // that entry. The UUID string form is 36 lowercase hex-and-dash characters, which fits
        // MEDIA.
        if (audioUri.isEmpty()) return "";
        Uri source = Uri.parse(audioUri);
        // Only content and file schemes are opened here; anything else, such as http, yields no
        // entry.
        if (!"content".equals(source.getScheme()) && !"file".equals(source.getScheme())) {
            return "";
        }
        String extension = LessonMedia.mediaExtension(
                LessonMedia.displayName(context, source));
        UUID name = UUID.nameUUIDFromBytes(audioUri.getBytes(StandardCharsets.UTF_8));
        String entryName = name + (extension.isEmpty() ? ".audio" : extension);
        // Already written in this backup: reuse it without reading the source again.
        if (written.contains(entryName)) return entryName;
        // A deleted or revoked provider leaves the note restorable without audio.
        InputStream input;
        try {
            input = context.getContentResolver().openInputStream(source);
        } catch (IOException | SecurityException unavailable) {
            return "";
        }
        // openInputStream can return null instead of throwing; that is treated like an unavailable
        // source.
        if (input == null) return "";
        try (InputStream audio = input) {
            zip.putNextEntry(new ZipEntry("media/" + entryName));
            copy(audio, zip, Long.MAX_VALUE);
            zip.closeEntry();
            // The name is recorded only after the whole copy; a failure mid-copy propagates out of
            // save.
            written.add(entryName);
            return entryName;
        }
    }

    /**
     * Returns true when the file is, or already was, stored as media/ plus its name. It returns
     * false for null, for non-regular files and for names failing MEDIA, so callers can fall back
     * or drop the reference.
     */
    private static boolean writeMedia(ZipOutputStream zip, File file,
            Set<String> written) throws IOException {
        if (file == null || !file.isFile() || !file.getName().matches(MEDIA)) return false;
        // Set.add returns false for a name already stored, so a shared file is written once and
        // still reported as present.
        if (!written.add(file.getName())) return true;
        zip.putNextEntry(new ZipEntry("media/" + file.getName()));
        try (FileInputStream in = new FileInputStream(file)) {
            copy(in, zip, Long.MAX_VALUE);
        }
        zip.closeEntry();
        return true;
    }

    /**
     * Returns the count from archive.restoreMissing. All entries are read and checked before the
     * archive is touched, so a malformed backup throws before any lesson is restored.
     */
    static int restore(Context context, LessonArchive archive, InputStream input) throws Exception {
        Map<String, File> imported = new HashMap<>();
        List<JSONObject> lessons = new ArrayList<>();
        List<JSONObject> artifacts = new ArrayList<>();
        File output = LessonMedia.directory(context);
        // Media and artifacts share one byte budget: usable space minus 96 MiB. With 500 MiB free,
        // 404 MiB may be written. With less than 96 MiB free the budget is negative, and the first
        // non-empty media or artifact entry throws.
        long budget = output.getUsableSpace() - (96L << 20);   // keep 96 MiB free
        // Set only once the archive has accepted the lessons; the finally block uses it to decide
        // which staged files to keep.
        boolean committed = false;
        try {
            JSONObject learning = null;
            try (ZipInputStream zip = new ZipInputStream(input)) {
                ZipEntry first = zip.getNextEntry();
                // After the marker, zip.read() must report end of entry, so a marker carrying data
                // is rejected.
                if (first == null || (!VERSION.equals(first.getName()) &&
                        !"jozvesho-backup-v1".equals(first.getName()) &&
                        !"jozvesho-backup-v2".equals(first.getName())) ||
                        zip.read() != -1) {
                    throw new IOException("Unknown backup format");
                }
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    String name = entry.getName();
                    // Only the first learning-state entry is read; a second one matches no branch
                    // and aborts with Unexpected backup entry.
                    if (name.equals("learning-state.json") && learning == null) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        // Settings are capped at 2,000,000 bytes and each lesson at 1,800,000
                        // bytes; these caps do not draw on the media budget.
                        copy(zip, bytes, 2_000_000L);
                        learning = new JSONObject(new String(bytes.toByteArray(),
                                StandardCharsets.UTF_8));
                        validateLearning(learning);
                    } else if (name.matches("lessons/[0-9]+\\.json") && lessons.size() < 1000) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        copy(zip, bytes, 1_800_000L);
                        lessons.add(new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)));
                    } else if (name.matches("artifacts/[0-9]+\\.json") && artifacts.size() < 1000) {
                        // Each artifact is capped at 16 MB and counts against the budget.
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        // copy returns the bytes it read, which are subtracted so later entries
                        // get less room.
                        budget -= copy(zip, bytes, Math.min(budget, 16_000_000L));
                        JSONObject artifact = new JSONObject(new String(
                                bytes.toByteArray(), StandardCharsets.UTF_8));
                        // getJSONObject and getJSONArray throw when the manifest or its inputs are
                        // absent, which also aborts the restore.
                        JSONArray sources = artifact.getJSONObject("manifest").getJSONArray("inputs");
                        if (sources.length() == 0 || sources.length() > 1000 ||
                                !(artifact.get("payload") instanceof String)) {
                            throw new IOException("Invalid output manifest");
                        }
                        artifacts.add(artifact);
                    } else if (name.startsWith("media/") &&
                            name.substring(6).matches(MEDIA) &&
                            !imported.containsKey(name.substring(6))) {
                        String entryName = name.substring(6);
                        // The staged file gets a fresh random UUID but keeps the entry's
                        // extension, so prepare can still tell .jpg images from audio.
                        File file = new File(output, UUID.randomUUID() +
                                entryName.substring(entryName.lastIndexOf('.')));
                        // Recorded before writing, so a partial file from a failed copy is still
                        // deleted in finally.
                        imported.put(entryName, file);
                        try (FileOutputStream stream = new FileOutputStream(file)) {
                            budget -= copy(zip, stream, budget);
                        }
                    } else throw new IOException("Unexpected backup entry");
                    zip.closeEntry();
                }
                // Lesson JSON is rewritten only after every entry is read, because a lesson entry
                // may come before the media entries it names.
                for (JSONObject rebuilt : lessons) prepare(rebuilt, imported);
                int skipped = archive.restoreMissing(lessons);
                // From here on the lessons are in the archive. Artifact or settings failures are
                // wrapped in their own IOException, and referenced media are kept.
                committed = true;
                try {
                    archive.restoreArtifacts(artifacts);
                } catch (Exception error) {
                    throw new IOException("جزوه ها بازیابی شدند؛ بازیابی برخی خروجی های" +
                            " جانبی کامل نشد.", error);
                }
                // Settings are applied last and only when the backup had a learning-state entry.
                if (learning != null) restoreLearning(context, learning);
                return skipped;
            }
        } finally {
            // Once lessons are restored, keep the media files they reference.
            for (File file : imported.values()) {
                // Before commit every staged file is removed; after it, only files the archive
                // does not reference are removed.
                if (!committed || !archive.referencesResource(file.getName())) file.delete();
            }
        }
    }

    /**
     * Rejects a learning-state object unless each top-level key is one of the three preference
     * files that save writes. Each value must also be a type/value wrapper that restoreLearning
     * can apply. The get-style calls throw on missing or mistyped fields, so malformed wrappers
     * fail too.
     */
    static void validateLearning(JSONObject learning) throws Exception {
        Iterator<String> files = learning.keys();
        while (files.hasNext()) {
            String pref = files.next();
            boolean profile = pref.equals("student-profile");
            if (!pref.equals("course-glossary") && !pref.equals("study-review") &&
                    !profile) {
                throw new IOException("Unknown learning settings");
            }
            JSONObject values = learning.getJSONObject(pref);
            Iterator<String> keys = values.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.length() > 512) throw new IOException("Invalid learning key");
                JSONObject wrapper = values.getJSONObject(key);
                String type = wrapper.getString("type");
                Object value = wrapper.get("value");
                // Profile values must use allowed keys and be strings of at most 160 code points,
                // so a supplementary character counts once.
                if (profile) {
                    if (!StudentProfile.isAllowedBackupKey(key) ||
                            !type.equals("string") || !(value instanceof String) ||
                            ((String) value).codePointCount(0, ((String) value).length())
                                    > 160) {
                        throw new IOException("Invalid student profile");
                    }
                } else if (pref.equals("course-glossary")) {
                    if (!type.equals("string") || !(value instanceof String)) {
                        throw new IOException("Invalid glossary settings");
                    }
                    // The glossary value is a string holding a JSON array whose objects each have
                    // string en and fa fields.
                    JSONArray terms = new JSONArray((String) value);
                    for (int i = 0; i < terms.length(); i++) {
                        JSONObject term = terms.getJSONObject(i);
                        if (!(term.get("en") instanceof String) ||
                                !(term.get("fa") instanceof String)) {
                            throw new IOException("Invalid glossary term");
                        }
                    }
                } else if (!((type.equals("int") || type.equals("long")) &&
                        value instanceof Number &&
                        ((Number) value).longValue() >= 0 &&
                        (!type.equals("int") ||
                        ((Number) value).longValue() <= Integer.MAX_VALUE))) {
                    throw new IOException("Invalid review settings");
                }
                // A value like 2.5 passes the range check above, so the exact conversion is what
                // rejects fractions: longValueExact throws ArithmeticException for it.
                if (pref.equals("study-review")) {
                    try {
                        new BigDecimal(value.toString()).longValueExact();
                    } catch (ArithmeticException e) {
                        throw new IOException("Noninteger review settings", e);
                    }
                }
            }
        }
    }

    /**
     * Only keys absent on this device are written, so existing settings win over the backup. Each
     * file is committed synchronously, and a failed commit throws.
     */
    private static void restoreLearning(Context context, JSONObject learning)
            throws Exception {
        Iterator<String> files = learning.keys();
        while (files.hasNext()) {
            String pref = files.next();
            SharedPreferences preferences = context.getSharedPreferences(pref, 0);
            SharedPreferences.Editor editor = preferences.edit();
            JSONObject values = learning.getJSONObject(pref);
            Iterator<String> keys = values.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (preferences.contains(key)) continue;
                JSONObject wrapper = values.getJSONObject(key);
                if (wrapper.getString("type").equals("string")) {
                    String stored = wrapper.getString("value");
                    if (pref.equals("student-profile")) {
                        // Profile strings go through LessonText.singleLine with the same 160 limit
                        // that validateLearning checks.
                        stored = LessonText.singleLine(stored, 160);
                    }
                    editor.putString(key, stored);
                } else if (wrapper.getString("type").equals("int")) {
                    editor.putInt(key, wrapper.getInt("value"));
                } else {
                    // Any type other than string or int is stored as a long; validateLearning has
                    // already limited study-review to int or long and the other two files to
                    // string.
                    editor.putLong(key, wrapper.getLong("value"));
                }
            }
            if (!editor.commit()) {
                throw new IOException("جزوه ها بازیابی شدند؛ ذخیره\u0654 وضعیت مرور و واژه نامه کامل نشد.");
            }
        }
    }

    /**
     * Rewrites one restored lesson in place. It checks the identity and createdAt and replaces
     * backupAudio with a file URI for the staged audio. It then remaps board sources and keeps
     * only attachments backed by a staged .jpg.
     */
    private static void prepare(JSONObject lesson, Map<String, File> imported) throws Exception {
        if (!lesson.getString("archiveId").matches("[0-9a-f-]{36}|v08-latest")) {
            throw new IOException("Invalid archived lesson identity");
        }
        // Called only as a check: getLong throws when createdAt is absent or not a number,
        // aborting the restore.
        lesson.getLong("createdAt");
        // Never trust a backup-provided URI: only a file restored from this
        // archive is assigned.
        lesson.remove("audioUri");
        File audio = imported.get(lesson.optString("backupAudio"));
        // A .jpg entry named as audio is ignored, leaving the lesson without audio.
        if (audio != null && !audio.getName().endsWith(".jpg")) {
            lesson.put("audioUri", Uri.fromFile(audio).toString());
        }
        lesson.remove("backupAudio");
        BoardSources.remapForBackupRestore(lesson, imported);
        JSONArray attachments = lesson.optJSONArray("attachments");
        if (attachments == null) return;
        JSONArray restored = new JSONArray();
        for (int index = 0; index < attachments.length(); index++) {
            JSONObject attachment = attachments.optJSONObject(index);
            if (attachment == null) continue;
            File file = imported.get(attachment.optString("file"));
            // Only restored JPEG images are kept as attachments.
            if (file != null && file.getName().endsWith(".jpg")) {
                // The attachment keeps its other fields, but file now holds the random staged name
                // instead of the backup's entry name.
                restored.put(attachment.put("file", file.getName()));
            }
        }
        lesson.put("attachments", restored);
    }

    /**
     * Copies until end of stream and returns the byte count. It throws as soon as the running
     * total passes limit, after that chunk is read but before it is written. With limit 100000 and
     * a 150000-byte entry, the first 65536 bytes are written and a full second chunk brings the
     * total to 131072, which throws. An interrupted thread also stops the copy.
     */
    private static long copy(InputStream in, OutputStream out, long limit) throws IOException {
        byte[] buffer = new byte[65_536];
        long total = 0;
        for (int count; (count = in.read(buffer)) != -1; ) {
            total += count;
            if (total > limit || Thread.currentThread().isInterrupted()) {
                throw new IOException("Backup exceeds its storage limit");
            }
            out.write(buffer, 0, count);
        }
        return total;
    }
}
