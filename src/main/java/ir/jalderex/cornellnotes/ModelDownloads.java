/*
 * Fetches large model files through the system DownloadManager into a subfolder of app-specific
 * external storage, checks each finished file with the model's own verification, and renames it
 * into place. Shared preferences hold the session state: the download id stored under each model's
 * file name, plus an "active" flag and the last error message. advance walks ModelFiles.ALL in
 * order and returns after at most one download step. Each later call reads the stored state and
 * picks up where the earlier one stopped. startOrVerifyPro4B handles one extra model in the same
 * folder but ignores the active and error flags. installed looks for a model in internal storage
 * first, then in the external folder.
 */
package ir.jalderex.cornellnotes;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.StatFs;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.function.Consumer;

/**
 * Downloads the model files through the system DownloadManager into app-specific
 * external storage and verifies each file before installing it.
 */
final class ModelDownloads {
    /**
     * Subfolder of getExternalFilesDir(null) that holds both the partial and the installed model
     * files.
     */
    private static final String FOLDER = "model-weights";
    /**
     * Preference keys. Download ids are stored in the same preferences under each model's file
     * name, so a file name must not equal either key.
     */
    private static final String ACTIVE = "active";
    private static final String LAST_ERROR = "last-error";

    /**
     * Snapshot returned to callers. bytes counts toward ModelFiles.TOTAL_BYTES, ready means every
     * required model is installed, active means a session is still running, and message is the
     * user-facing text.
     */
    static final class Progress {
        final long bytes;
        final boolean ready;
        final boolean active;
        final String message;

        Progress(long bytes, boolean ready, boolean active, String message) {
            this.bytes = bytes;
            this.ready = ready;
            this.active = active;
            this.message = message;
        }
    }

    /**
     * One DownloadManager row as read by query: id, status, failure reason and bytes downloaded so
     * far.
     */
    private static final class Download {
        final long id;
        final int status;
        final int reason;
        final long bytes;

        Download(long id, int status, int reason, long bytes) {
            this.id = id;
            this.status = status;
            this.reason = reason;
            this.bytes = bytes;
        }
    }

    private final Context context;
    private final DownloadManager manager;
    private final SharedPreferences state;

    /**
     * manager may be null where the download service is absent, and both public flows check for
     * that before using it.
     */
    ModelDownloads(Context context) {
        this.context = context.getApplicationContext();
        this.manager = (DownloadManager) this.context.getSystemService(Context.DOWNLOAD_SERVICE);
        this.state = this.context.getSharedPreferences("model-downloads", Context.MODE_PRIVATE);
    }

    /** Returns the installed file of the model, internal storage first, or null if it is missing or incomplete. */
    File installed(ModelFiles.Model model) {
        // A file counts as installed only when its length equals model.size exactly, so a
        // truncated copy is treated as missing.
        File internal = new File(context.getFilesDir(), model.fileName);
        if (internal.isFile() && internal.length() == model.size) return internal;
        File external = context.getExternalFilesDir(null);
        if (external == null) return null;
        File candidate = new File(new File(external, FOLDER), model.fileName);
        return candidate.isFile() && candidate.length() == model.size ? candidate : null;
    }

    /**
     * Only SPEECH and WRITER are needed here; the 4B model has no effect on readiness.
     */
    boolean ready() {
        return installed(ModelFiles.SPEECH) != null && installed(ModelFiles.WRITER) != null;
    }

    /**
     * Each call moves the 4B download one step and returns a message: report installed, verify and
     * install a finished download, report progress, or enqueue a fresh request. Callers repeat the
     * call to move it forward.
     */
    synchronized String startOrVerifyPro4B() {
        ModelFiles.Model model = ModelFiles.WRITER_PRO_4B;
        if (installed(model) != null) {
            return "مدل حرفه ای Qwen3.5-4B روی گوشی نصب و آماده است.";
        }
        if (manager == null) {
            return "سرویس دانلود اندروید روی این گوشی در دسترس نیست.";
        }

        File folder = context.getExternalFilesDir(null);
        if (folder == null) {
            return "حافظهٔ گوشی در دسترس نیست.";
        }
        File directory = new File(folder, FOLDER);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            return "ساخت پوشهٔ مدل ها ممکن نشد.";
        }

        File partial = new File(directory, model.pendingName());
        File destination = new File(directory, model.fileName);
        // The stored id may be 0 or stale. lookup then falls back to any row with this model's URL
        // that targets the same partial file.
        Download current = lookup(state.getLong(model.fileName, 0L), model, partial);
        if (current != null) {
            if (current.status == DownloadManager.STATUS_SUCCESSFUL) {
                try {
                    // Verification runs on the partial file before any rename, so a bad download
                    // is never installed. It is removed together with its DownloadManager row and
                    // stored id.
                    if (!model.isVerified(partial)) {
                        forget(model, current.id, partial);
                        return "فایل دریافت شدهٔ 4B خراب بود و پاک شد؛ دوباره دانلود را بزن.";
                    }
                    // If the rename fails, the id stays stored and the row stays successful, so
                    // the next call verifies and renames again.
                    if (partial.renameTo(destination)) {
                        try {
                            manager.remove(current.id);
                        } catch (RuntimeException ignored) {
                            // Ignored; the model file is already in place.
                        }
                        state.edit().remove(model.fileName).commit();
                        return "مدل حرفه ای Qwen3.5-4B با موفقیت تأیید و نصب شد!";
                    }
                    return "فایل 4B تأیید شد اما جابجایی نهایی انجام نشد؛ حافظه را بررسی کن و دوباره امتحان کن.";
                } catch (IOException | RuntimeException exception) {
                    return "بررسی فایل دریافت شدهٔ 4B با خطا روبرو شد؛ دوباره امتحان کن.";
                }
            }
            // Pending, running and paused all count as in progress here.
            if (current.status != DownloadManager.STATUS_FAILED) {
                // Percent is capped at 99 until the status is successful. Math.max guards against
                // a zero size. Example: 1,275,000,000 of 2,550,000,000 bytes gives 50.
                long percent = Math.min(99L, current.bytes * 100L / Math.max(1L, model.size));
                return "دانلود مدل حرفه ای Qwen3.5-4B در حال انجام است (" + percent + "٪)…";
            }
            // A failed download is discarded so a new one can start.
            try {
                forget(model, current.id, partial);
            } catch (IOException | RuntimeException ignored) {
                // Starting a fresh request below is still the correct recovery action.
            }
        }

        try {
            // Remove any leftover partial file before starting over.
            if (partial.exists() && !partial.delete()) {
                return "پاک سازی فایل ناقص قبلی مدل 4B ممکن نشد.";
            }
            // Needs the model size plus 400,000,000 bytes free in the target volume before
            // enqueueing.
            long needed = model.size + 400L * 1000L * 1000L; // model size plus headroom
            if (new StatFs(directory.getAbsolutePath()).getAvailableBytes() < needed) {
                return "برای نصب مدل 4B حداقل ۳ گیگابایت فضای خالی لازم است.";
            }
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(model.url))
                    .setTitle(model.label)
                    .setDescription("دانلود یک بارهٔ مدل آفلاین Qwen3.5-4B (حدود ۲.۵۵ گیگابایت)")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationUri(Uri.fromFile(partial))
                    .setAllowedOverMetered(true)
                    .setAllowedOverRoaming(false);
            long id = manager.enqueue(request);
            // commit writes synchronously, so the id is persisted before the message is returned.
            state.edit().putLong(model.fileName, id).commit();
            return "دانلود مدل حرفه ای Qwen3.5-4B در پس زمینه شروع شد (در نوار اعلان قابل پیگیری است).";
        } catch (RuntimeException exception) {
            return "شروع دانلود مدل حرفه ای 4B انجام نشد. حافظه و دسترسی دانلود را بررسی کن.";
        }
    }

    /**
     * Sums the declared sizes of installed models rather than their measured lengths.
     */
    long installedBytes() {
        long total = 0L;
        for (ModelFiles.Model model : ModelFiles.ALL) {
            if (installed(model) != null) total += model.size;
        }
        return total;
    }

    /**
     * starting=true opens a session. Without it, an inactive session only reports the stored
     * state. onVerifying is called before the slow verification of a finished file, so the caller
     * can show that stage.
     */
    synchronized Progress advance(boolean starting,
                                  Consumer<Progress> onVerifying) throws InterruptedIOException {
        if (starting) {
            state.edit().putBoolean(ACTIVE, true).remove(LAST_ERROR).commit();
        }
        // Readiness is checked before the active flag, so ready models report completion even when
        // no session was started.
        if (ready()) {
            return completed();
        }
        if (!state.getBoolean(ACTIVE, false)) {
            // Inactive: report installed bytes and the last error, or an empty message if none was
            // stored.
            return new Progress(installedBytes(), false, false, state.getString(LAST_ERROR, ""));
        }
        if (manager == null) {
            return failed("سرویس دانلود اندروید روی این گوشی در دسترس نیست.");
        }

        File folder = context.getExternalFilesDir(null);
        if (folder == null) {
            return failed("حافظهٔ گوشی برای ذخیرهٔ مدل ها در دسترس نیست.");
        }
        File directory = new File(folder, FOLDER);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            return failed("حافظهٔ گوشی برای ذخیرهٔ مدل ها در دسترس نیست.");
        }

        for (ModelFiles.Model model : ModelFiles.ALL) {
            // Installed models are skipped, so each call works on the first model still missing in
            // ALL order.
            if (installed(model) != null) continue;
            File partial = new File(directory, model.pendingName());
            File destination = new File(directory, model.fileName);
            try {
                long id = state.getLong(model.fileName, 0L);
                Download current = lookup(id, model, partial);
                if (current != null) {
                    // Keeps the stored id in step with a row found by the URL fallback in lookup.
                    if (id != current.id) state.edit().putLong(model.fileName, current.id).commit();
                    id = current.id;
                    if (current.status == DownloadManager.STATUS_FAILED) {
                        forget(model, id, partial);
                        return failed(failure(current.reason));
                    }
                    if (current.status != DownloadManager.STATUS_SUCCESSFUL) {
                        // Progress is installed bytes plus this download's bytes, clamped to
                        // between 0 and the model size.
                        long completedDownloads = installedBytes() + Math.min(model.size, Math.max(0L, current.bytes));
                        String message = current.status == DownloadManager.STATUS_PAUSED
                                ? "دانلود فعلاً متوقف شده و با برگشت اتصال خودش ادامه پیدا می کنه."
                                : model.label + " در حال دانلود است…";
                        return new Progress(completedDownloads, false, true, message);
                    }
                }

                // Here current is either null or successful. A complete-length partial file with
                // no row is verified too, so a finished file survives losing its download record.
                if (current != null || partial.isFile() && partial.length() == model.size) {
                    long completedDownloads = installedBytes() + model.size;
                    onVerifying.accept(new Progress(
                            completedDownloads, false, true,
                            "در حال بررسی و آماده سازی " + model.label + "…"));

                    // A file that fails verification is deleted together with its row, and the
                    // session ends with an error. The next start downloads it again.
                    if (!model.isVerified(partial)) {
                        forget(model, id, partial);
                        return failed("فایل دانلودشده ناقص یا خراب بود. دوباره دانلود کن.");
                    }
                    if (!partial.renameTo(destination)) {
                        return failed("ذخیرهٔ مدل روی گوشی انجام نشد. حافظهٔ گوشی رو بررسی کن.");
                    }
                    // After the rename the partial path no longer exists, so this only drops the
                    // DownloadManager row and the stored id. The loop then moves on to the next
                    // missing model.
                    forget(model, id, partial);
                    continue;
                }

                // No usable download or complete file; start a fresh download.
                forget(model, id, partial);
                // Free space is compared with everything still missing, not just this model.
                // Example: with 5 GB total and 1 GB installed, 4 GB must be free.
                if (new StatFs(directory.getAbsolutePath()).getAvailableBytes()
                        < ModelFiles.TOTAL_BYTES - installedBytes()) {
                    return failed("برای دریافت مدل ها فضای آزاد کافی روی گوشی وجود نداره.");
                }
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(model.url))
                        .setTitle("جزوه شو · " + model.label)
                        .setAllowedOverMetered(true)
                        .setAllowedOverRoaming(false)
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                        .setDestinationInExternalFilesDir(context, null, FOLDER + "/" + model.pendingName());
                id = manager.enqueue(request);
                state.edit().putLong(model.fileName, id).commit();
                // Returns right after enqueueing, so only one download is started per call.
                return new Progress(installedBytes(), false, true,
                        "در حال شروع دانلود " + model.label + "…");
            } catch (InterruptedIOException exception) {
                // InterruptedIOException is a subclass of IOException and must be rethrown before
                // the broader catch below turns it into a stored failure.
                throw exception;
            } catch (IOException | RuntimeException exception) {
                return failed("دانلود یا آماده سازی مدل انجام نشد. اتصال و حافظهٔ گوشی رو بررسی کن.");
            }
        }
        return completed();
    }

    private Progress completed() {
        // Writes only when a flag is present, and uses apply so nothing waits on the disk.
        if (state.getBoolean(ACTIVE, false) || state.contains(LAST_ERROR)) {
            state.edit().remove(ACTIVE).remove(LAST_ERROR).apply();
        }
        return new Progress(ModelFiles.TOTAL_BYTES, true, false, "مدل ها آماده اند.");
    }

    private Progress failed(String message) {
        // Clearing ACTIVE stops the session. Later advance(false) calls return this message until
        // a caller passes starting=true.
        state.edit().putBoolean(ACTIVE, false).putString(LAST_ERROR, message).commit();
        return new Progress(installedBytes(), false, false, message);
    }

    private void forget(ModelFiles.Model model, long id, File partial) throws IOException {
        // An id of 0 means nothing is stored, so there is no row to remove.
        if (id > 0L) manager.remove(id);
        // The stored id is cleared only after the partial file is gone. If deletion fails, the
        // IOException leaves the id in place.
        if (partial.exists() && !partial.delete()) {
            throw new IOException("Unable to remove partial model file");
        }
        state.edit().remove(model.fileName).commit();
    }

    private Download lookup(long id, ModelFiles.Model expected, File partial) {
        // Looks up the stored id first. If that finds nothing, it scans every row for this model's
        // URL and the same partial path.
        Download byId = id == 0L ? null
                : query(new DownloadManager.Query().setFilterById(id), null, partial);
        return byId != null ? byId : query(new DownloadManager.Query(), expected, partial);
    }

    private Download query(DownloadManager.Query query, ModelFiles.Model expected, File partial) {
        // Returns the first row matching the expected URL (if given) whose local
        // file, when it is a file URI, is the expected partial file.
        try (Cursor cursor = manager.query(query)) {
            if (cursor == null) return null;
            while (cursor.moveToNext()) {
                String uri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI));
                String localUri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
                // expected is null for the by-id query, so that query matches on the id and the
                // path check alone.
                if (expected != null && !expected.url.equals(uri)) continue;
                // Only file-scheme local URIs are compared with the partial path. A null or
                // other-scheme local URI is accepted.
                if (localUri != null && "file".equals(Uri.parse(localUri).getScheme())
                        && !partial.getAbsolutePath().equals(Uri.parse(localUri).getPath())) continue;
                return new Download(
                        cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)),
                        cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)),
                        cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON)),
                        cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)));
            }
            return null;
        }
    }

    private static String failure(int reason) {
        if (reason == DownloadManager.ERROR_INSUFFICIENT_SPACE) {
            return "فضای آزاد گوشی برای دریافت مدل کافی نیست.";
        }
        // For failed downloads DownloadManager reports HTTP status codes as the reason. Forbidden,
        // not found and server errors map to a "try later" message, and every other reason gets
        // the connection hint.
        if (reason == 403 || reason == 404 || reason >= 500 && reason < 600) {
            return "دریافت فایل از مخزن رسمی فعلاً ممکن نیست. کمی بعد دوباره امتحان کن.";
        }
        return "دانلود کامل نشد. اتصال اینترنت رو بررسی کن و دوباره امتحان کن.";
    }
}
