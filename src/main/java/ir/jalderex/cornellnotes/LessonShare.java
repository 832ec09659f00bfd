/*
 * Serves files the app has written into two cache subdirectories through a content provider whose
 * authority is the package name plus ".exports", and builds the content URIs that point at them.
 * The static helpers create files named with a random UUID plus an extension and turn them into
 * URIs; the provider methods map those URIs back to files after checking the name pattern and that
 * the file stays inside its directory. Share URIs have two path segments, the stored file name
 * then a display name, while camera URIs are "camera" followed by a JPEG name. Files older than 24
 * hours are deleted whenever a new file is made and when the provider starts. Share files open
 * read-only, but camera files open in the requested mode so a capture app can write into them.
 */
package ir.jalderex.cornellnotes;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

public final class LessonShare extends ContentProvider {
    /**
     * getType returns WORD_TYPE for ".docx" names and ANKI_TYPE for both ".apkg" and ".bin" names.
     */
    static final String WORD_TYPE =
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    static final String ANKI_TYPE = "application/octet-stream";
    static final String MARKDOWN_TYPE = "text/markdown";

    static File createWord(Context context) throws IOException {
        return createSharedFile(context, ".docx");
    }

    /**
     * Returns a path but does not create the file, so the caller must write it before file() will
     * resolve its URI, since file() requires an existing regular file. A null extension or one
     * without a leading dot falls back to ".docx", and the extension is lowercased: ".PDF" becomes
     * ".pdf", but "pdf" becomes ".docx".
     */
    static File createSharedFile(Context context, String extension) throws IOException {
        File directory = new File(context.getCacheDir(), "shared-lessons");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Share storage unavailable");
        }
        // Each new share file triggers a sweep, so the directory holds only files younger than 24
        // hours plus the new one.
        purgeOld(directory);
        String suffix = extension != null && extension.startsWith(".")
                ? extension.toLowerCase(Locale.ROOT) : ".docx";
        // A UUID string is lowercase hex with dashes, which is the exact form the name check in
        // file() and cameraFile() requires.
        return new File(directory, UUID.randomUUID() + suffix);
    }

    /**
     * Deletes every entry whose last-modified time is more than 86,400,000 ms (24 hours) old. A
     * missing or unreadable directory makes listFiles return null and nothing happens, and a
     * failed delete is ignored.
     */
    private static void purgeOld(File directory) {
        File[] files = directory.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (System.currentTimeMillis() - file.lastModified() > 24L * 60L * 60L * 1000L) {
                file.delete();
            }
        }
    }

    /**
     * Replaces path separators, the characters : * ? " < > | and control characters with spaces,
     * then collapses whitespace and trims. For example "Ch 1: a/b" becomes "Ch 1 a b". A null or
     * all-stripped name becomes "jozve".
     */
    static String safeDisplayName(String requested) {
        String safe = requested == null ? "" : requested
                .replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", " ")
                .replaceAll("\\s+", " ")
                .trim();
        return safe.isEmpty() ? "jozve" : safe;
    }

    /**
     * The ".docx" suffix is added before sanitizing, so the display segment that query() reports
     * always ends in ".docx".
     */
    static Uri uri(Context context, File file, String displayName) {
        return uriFor(context, file, displayName + ".docx");
    }

    /**
     * Unlike createSharedFile, this creates the empty file at once, because file(), which getType
     * and query use, rejects a camera URI whose file does not exist yet.
     */
    static File createCameraCaptureFile(Context context) throws IOException {
        File directory = new File(context.getCacheDir(), "camera-captures");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Camera storage unavailable");
        }
        purgeOld(directory);
        File file = new File(directory, UUID.randomUUID() + ".jpg");
        if (!file.exists() && !file.createNewFile()) {
            throw new IOException("Camera capture file unavailable");
        }
        return file;
    }

    /**
     * Produces the two-segment "camera"/name path that isCameraUri recognizes; no display name is
     * attached.
     */
    static Uri cameraUri(Context context, File file) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.getPackageName() + ".exports")
                .appendPath("camera")
                .appendPath(file.getName())
                .build();
    }

    /**
     * The first segment locates the stored file and the second is only a label. query() returns
     * the last segment as DISPLAY_NAME, so a receiving app sees the sanitized display name and not
     * the UUID.
     */
    static Uri uriFor(Context context, File file, String displayName) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.getPackageName() + ".exports")
                .appendPath(file.getName())
                .appendPath(safeDisplayName(displayName))
                .build();
    }

    /**
     * Sweeps the share, camera and "jozvesho_cropped" cache directories at startup. A
     * RuntimeException during cleanup is swallowed so the provider still reports a successful
     * start.
     */
    @Override public boolean onCreate() {
        try {
            Context context = getContext();
            if (context != null) {
                purgeOld(new File(context.getCacheDir(), "shared-lessons"));
                purgeOld(new File(context.getCacheDir(), "camera-captures"));
                purgeOld(new File(context.getCacheDir(), "jozvesho_cropped"));
            }
        } catch (RuntimeException ignored) {}
        return true;
    }

    /**
     * The explicit extension checks run before the MimeTypeMap lookup, and an unknown extension
     * falls back to "application/octet-stream". A URI that file() rejects yields null.
     */
    @Override public String getType(Uri uri) {
        try {
            String name = file(uri).getName();
            if (name.endsWith(".apkg")) return ANKI_TYPE;
            if (name.endsWith(".md")) return MARKDOWN_TYPE;
            if (name.endsWith(".html")) return "text/html";
            if (name.endsWith(".pptx")) {
                return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
            }
            if (name.endsWith(".ppsx")) {
                return "application/vnd.openxmlformats-officedocument.presentationml.slideshow";
            }
            if (name.endsWith(".xlsx")) {
                return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            }
            if (name.endsWith(".pdf")) return "application/pdf";
            if (name.endsWith(".png")) return "image/png";
            if (name.endsWith(".mp3")) return "audio/mpeg";
            if (name.endsWith(".bin")) return ANKI_TYPE;
            if (name.endsWith(".wav")) return "audio/wav";
            if (name.endsWith(".docx")) return WORD_TYPE;
            String extension = MimeTypeMap.getFileExtensionFromUrl(name);
            String guessed = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            return guessed == null ? "application/octet-stream" : guessed;
        } catch (FileNotFoundException ignored) { return null; }
    }

    /**
     * The first segment must be exactly "camera" and there must be exactly two segments. Share
     * URIs never take this path because their first segment is a UUID file name.
     */
    private boolean isCameraUri(Uri uri) {
        return uri != null && uri.getPathSegments().size() == 2
                && "camera".equals(uri.getPathSegments().get(0));
    }

    /**
     * Unlike file(), this does not require the file to exist, so openFile can open a camera file
     * by its validated name alone.
     */
    private File cameraFile(Uri uri) throws FileNotFoundException {
        if (!isCameraUri(uri)) throw new FileNotFoundException();
        String filename = uri.getPathSegments().get(1);
        if (!filename.matches(
                "[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}\\.jpg")) {
            throw new FileNotFoundException();
        }
        try {
            File directory = new File(getContext().getCacheDir(), "camera-captures")
                    .getCanonicalFile();
            File file = new File(directory, filename);
            // The resolved canonical path must lie strictly under the canonical camera directory,
            // so a name that resolves elsewhere through a link is refused. I/O errors during
            // resolution are also reported as FileNotFoundException.
            if (!file.getCanonicalPath().startsWith(directory.getPath() + File.separator)) {
                throw new FileNotFoundException();
            }
            return file;
        } catch (IOException error) {
            throw new FileNotFoundException();
        }
    }

    /**
     * Camera URIs must also point at an existing regular file. For share URIs only the first
     * segment is validated, as a lowercase UUID plus one of the listed lowercase extensions; the
     * display segment is never checked.
     */
    private File file(Uri uri) throws FileNotFoundException {
        if (isCameraUri(uri)) {
            File file = cameraFile(uri);
            if (!file.isFile()) throw new FileNotFoundException();
            return file;
        }
        if (uri == null || uri.getPathSegments().size() != 2) throw new FileNotFoundException();
        String filename = uri.getPathSegments().get(0);
        if (!filename.matches(
                "[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}"
                        + "\\.(docx|apkg|md|pptx|ppsx|xlsx|wav|html|pdf|png|jpg|jpeg|"
                        + "webp|mp3|m4a|m4b|aac|ogg|flac|mp4|txt|csv|bin|qta|qt|wave|adts|"
                        + "oga|opus|aif|aiff|aifc|amr|awb|caf|mka|wma|m4v|mov|webm|mkv|"
                        + "3gp|3gpp|3g2|avi|wmv|mpg|mpeg|ts|mts|m2ts|flv|ppt|doc|xls)")) throw new FileNotFoundException();
        try {
            File directory = new File(getContext().getCacheDir(), "shared-lessons")
                    .getCanonicalFile();
            File file = new File(directory, filename);
            // Comparing the file with its canonical form refuses a name that resolves to a
            // different location, such as a symbolic link; a missing or non-regular file is
            // refused too.
            if (!file.equals(file.getCanonicalFile()) || !file.isFile()) {
                throw new FileNotFoundException();
            }
            return file;
        } catch (IOException error) { throw new FileNotFoundException(); }
    }

    /**
     * Camera files open in whatever mode the caller asks for, and a null mode means "r". Share
     * files need mode exactly "r", so "rw" or null gets FileNotFoundException.
     */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        if (isCameraUri(uri)) {
            int rawMode = ParcelFileDescriptor.parseMode(mode == null ? "r" : mode);
            return ParcelFileDescriptor.open(cameraFile(uri), rawMode);
        }
        if (!"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(
                file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Builds a one-row cursor. A null projection means display name plus size, and any other
     * requested column gets null. For a share URI the display name is the sanitized label; for a
     * camera URI it is the JPEG file name. An unresolvable URI returns null rather than throwing.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection,
                                 String[] selectionArgs, String sortOrder) {
        try {
            File file = file(uri);
            String[] columns = projection != null ? projection
                    : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            MatrixCursor cursor = new MatrixCursor(columns, 1);
            MatrixCursor.RowBuilder row = cursor.newRow();
            for (String column : columns) {
                if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                    row.add(uri.getLastPathSegment());
                } else if (OpenableColumns.SIZE.equals(column)) {
                    row.add(file.length());
                } else {
                    row.add(null);
                }
            }
            return cursor;
        } catch (FileNotFoundException error) { return null; }
    }

    /**
     * The provider exposes no write operations; files come only from the static helpers and, for
     * camera files, through openFile.
     */
    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override public int update(Uri uri, ContentValues values, String selection,
                                String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
