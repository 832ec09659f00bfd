/*
 * Decides which shared or picked files count as audio or video lessons, copies them into an
 * app-private "lesson-media" directory, and records microphone audio into the same place.
 * acceptsShared and mediaExtension filter by MIME type and extension, cloudMediaMime narrows that
 * set to the containers it maps for upload, and hasAudioTrack probes a source with MediaExtractor.
 * importMedia and Recording both create UUID-named files under directory(), and owned confirms
 * that a file URI points straight into it. Failed copies and recordings delete their partial
 * files.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.UUID;

final class LessonMedia {
    /**
     * Free-space margin of 96 MiB that importMedia leaves untouched.
     */
    private static final long RESERVE = 96L * 1024 * 1024;

    private LessonMedia() {
    }

    /**
     * "application/octet-stream" with "talk.MP3" is accepted; "text/plain" with the same name is
     * not.
     */
    static boolean acceptsShared(String mime, String name) {
        // Missing or generic MIME types are accepted only with a known media extension.
        return isMediaMime(mime) || ((mime == null || mime.trim().isEmpty()
                || "*/*".equals(mime.trim())
                || "application/octet-stream".equalsIgnoreCase(mime.trim())
                || "application/ogg".equalsIgnoreCase(mime.trim()))
                && !mediaExtension(name).isEmpty());
    }

    /**
     * Prefix check is case-sensitive, so "AUDIO/mpeg" does not count here.
     */
    private static boolean isMediaMime(String mime) {
        return mime != null && (mime.startsWith("audio/") || mime.startsWith("video/"));
    }

    /** Maps a display name and declared MIME to the MIME used for cloud upload, or "" when
     *  the container is not accepted. The extension takes precedence over the MIME. */
    static String cloudMediaMime(Context context, Uri uri) {
        return cloudMediaMime(displayName(context, uri), declaredMime(context, uri));
    }

    /**
     * Known single-purpose extensions map directly; .mp4, .m4v and .webm consult the declared MIME
     * only to pick audio or video; the long run of other recognised extensions is rejected with
     * "". Names with no recognised extension fall through to the MIME switch.
     */
    static String cloudMediaMime(String displayName, String declaredMime) {
        String mime = declaredMime == null ? "" : declaredMime.trim().toLowerCase(Locale.ROOT);
        switch (mediaExtension(displayName)) {
            case ".m4a":
            case ".m4b":
                return "audio/mp4";
            case ".mp3":
                return "audio/mpeg";
            case ".wav":
            case ".wave":
                return "audio/wav";
            case ".aac":
            case ".adts":
                return "audio/aac";
            case ".ogg":
            case ".oga":
            case ".opus":
                return "audio/ogg";
            case ".flac":
                return "audio/flac";
            case ".aif":
            case ".aiff":
                return "audio/aiff";
            case ".mp4":
            case ".m4v":
                return mime.startsWith("audio/") ? "audio/mp4" : "video/mp4";
            case ".webm":
                return mime.startsWith("audio/") ? "audio/webm" : "video/webm";
            case ".3gp":
            case ".3gpp":
            case ".3g2":
            case ".mpg":
            case ".mpeg":
            case ".ts":
            case ".mts":
            case ".m2ts":
            case ".avi":
            case ".wmv":
            case ".flv":
            case ".mka":
            case ".wma":
            case ".amr":
            case ".awb":
            case ".aifc":
            case ".qta":
            case ".qt":
            case ".mov":
            case ".caf":
            case ".mkv":
                return "";
            default:
                break;
        }
        int parameter = mime.indexOf(';');
        // Drops parameters, so "audio/ogg; codecs=opus" becomes "audio/ogg".
        if (parameter >= 0) mime = mime.substring(0, parameter).trim();
        switch (mime) {
            case "audio/mpeg":
            case "audio/mp3":
                return "audio/mpeg";
            case "audio/wav":
            case "audio/x-wav":
                return "audio/wav";
            case "audio/aac":
                return "audio/aac";
            case "audio/m4a":
            case "audio/x-m4a":
                return "audio/mp4";
            case "audio/mp4":
            case "video/mp4":
                return mime;
            case "audio/ogg":
            case "application/ogg":
                return "audio/ogg";
            case "audio/opus":
                return mime;
            case "audio/flac":
                return "audio/flac";
            case "audio/aiff":
                return "audio/aiff";
            case "audio/webm":
            case "video/webm":
                return mime;
            default:
                return "";
        }
    }

    /** Returns the provider's display name, falling back to the last path segment. */
    static String displayName(Context context, Uri uri) {
        // File URIs skip the provider query; the result can be null when the URI has no path
        // segments.
        if ("file".equals(uri.getScheme())) return uri.getLastPathSegment();
        try (Cursor cursor = context.getContentResolver().query(
                uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // A failed query, null cursor or empty result falls back to the last path segment.
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        } catch (RuntimeException ignored) {
        }
        return uri.getLastPathSegment();
    }

    /** Returns a provider-declared MIME type. It has not been validated or sniffed. */
    static String declaredMime(Context context, Uri uri) {
        try {
            String mime = context.getContentResolver().getType(uri);
            // Lower-cased but not trimmed; callers such as cloudMediaMime trim it themselves.
            return mime == null ? "" : mime.toLowerCase(Locale.ROOT);
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /** Returns the lower-case extension when it is a supported media extension, else "". */
    static String mediaExtension(String name) {
        if (name == null) return "";
        int index = name.lastIndexOf('.');
        if (index < 0) return "";
        // The extension includes the dot and is taken after the last one, so "a.tar.mp3" yields
        // ".mp3" and a name ending in "." fails the pattern.
        String extension = name.substring(index).toLowerCase(Locale.ROOT);
        return extension.matches("\\.(?:qta|qt|m4a|m4b|mp3|wav|wave|aac|adts|ogg|oga|opus|flac|aif|aiff|aifc|amr|awb|caf|mka|wma|mp4|m4v|mov|webm|mkv|3gp|3gpp|3g2|avi|wmv|mpg|mpeg|ts|mts|m2ts|flv)")
                ? extension : "";
    }

    /** True when the media at {@code uri} exposes at least one audio track. */
    static boolean hasAudioTrack(Context context, Uri uri) {
        // Any failure to open or read the tracks counts as no audio track; the extractor is
        // released on every path.
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(context, uri, null);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (isAudioMime(mime)) return true;
            }
            return false;
        } catch (IOException | RuntimeException ignored) {
            return false;
        } finally {
            extractor.release();
        }
    }

    private static boolean isAudioMime(String mime) {
        return mime != null && mime.startsWith("audio/");
    }

    static File directory(Context context) throws IOException {
        // Created on demand under the internal files directory; an IOException means it could not
        // be created.
        File directory = new File(context.getFilesDir(), "lesson-media");
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Storage directory unavailable");
        return directory;
    }

    /** Returns the file only when it lies directly inside the app-internal media directory. */
    static File owned(Context context, String uri) throws IOException {
        Uri parsed = Uri.parse(uri);
        if (!"file".equals(parsed.getScheme()) || parsed.getPath() == null) return null;
        // Canonical paths resolve ".." and symlinks, and the parent must equal the media directory
        // itself, so files in subdirectories or outside it yield null.
        File candidate = new File(parsed.getPath()).getCanonicalFile();
        File directory = directory(context).getCanonicalFile();
        return directory.equals(candidate.getParentFile()) ? candidate : null;
    }

    static File importMedia(Context context, Uri source, boolean hasVisualTrack) throws IOException {
        // Only document-provider URIs are copied; file URIs are refused.
        if (!"content".equals(source.getScheme())) throw new IOException("A document provider is required");
        // Keep the provider's extension when it is a known media type.
        String suffix = mediaExtension(LessonMedia.displayName(context, source));
        // Files get a random name; an unrecognised extension becomes ".mp4" when the caller
        // reports a visual track and ".audio" otherwise.
        File output = new File(directory(context), UUID.randomUUID()
                + (suffix.isEmpty() ? (hasVisualTrack ? ".mp4" : ".audio") : suffix));
        // Leave RESERVE bytes of free space on the device.
        long budget = output.getParentFile().getUsableSpace() - RESERVE;
        boolean complete = false;
        try (InputStream input = context.getContentResolver().openInputStream(source);
             FileOutputStream target = new FileOutputStream(output)) {
            // FileOutputStream has already created the file, so this failure still reaches the
            // delete in finally.
            if (input == null || budget <= 0) throw new IOException("File or free space unavailable");
            byte[] buffer = new byte[64 * 1024];
            long total = 0;
            for (int read; (read = input.read(buffer)) != -1; ) {
                total += read;
                // The total is checked before writing, so the file never exceeds the budget, and
                // an interrupt cancels the copy between reads.
                if (total > budget || Thread.currentThread().isInterrupted())
                    throw new IOException("Import incomplete");
                target.write(buffer, 0, read);
            }
            target.flush();
            if (total == 0) throw new IOException("Empty file");
            complete = true;
        } finally {
            if (!complete) output.delete();
        }
        return output;
    }

    /**
     * Recording starts in the constructor; finish must be called to stop it and release the
     * recorder.
     */
    static final class Recording {
        final File file;
        private final MediaRecorder recorder;
        private boolean closed;

        Recording(Context context) throws IOException {
            file = new File(directory(context), UUID.randomUUID() + ".m4a");
            // The Context constructor is used from API 31 on.
            recorder = Build.VERSION.SDK_INT >= 31 ? new MediaRecorder(context) : new MediaRecorder();
            try {
                // MediaRecorder requires this order: source, output format, encoder and its
                // settings, output file, prepare, then start; here that yields mono AAC at 24 kHz
                // and 32 kbps in an MPEG-4 file.
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                recorder.setAudioSamplingRate(24_000);
                recorder.setAudioChannels(1);
                recorder.setAudioEncodingBitRate(32_000);
                recorder.setOutputFile(file.getAbsolutePath());
                recorder.prepare();
                recorder.start();
            } catch (IOException | RuntimeException failure) {
                // Any setup failure releases the recorder and deletes the file before rethrowing.
                recorder.release();
                file.delete();
                throw failure;
            }
        }

        /**
         * Returns true only when the file is kept; a second call returns false without touching
         * the released recorder, and valid false discards the recording.
         */
        boolean finish(boolean valid) {
            if (closed) return false;
            closed = true;
            boolean stopped = false;
            try {
                recorder.stop();
                stopped = true;
            } catch (RuntimeException ignored) {
            } finally {
                recorder.release();
            }
            // stop throws when no usable data was captured, which also deletes the file.
            if (!valid || !stopped || file.length() <= 0) {
                file.delete();
                return false;
            }
            return true;
        }
    }
}
