/*
 * Turns a MIME type, or failing that a file name, into a file extension, then copies a file into a
 * new shareable file with that extension and returns a content URI for it. expose calls extension
 * first and looks at the name only when the MIME type gives the fallback "bin". The copy is
 * streamed in 64 KiB chunks. The returned URI carries a display name made of a fixed prefix and
 * the chosen extension.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

final class JazveSharedFiles {
    /**
     * Matching is exact after lowercasing with Locale.ROOT, so "Audio/MPEG" gives "mp3". Null and
     * any type not listed give "bin", which expose treats as the cue to try the file name.
     */
    static String extension(String mime) {
        if (mime == null) return "bin";
        String lower = mime.toLowerCase(Locale.ROOT);
        switch (lower) {
            case "application/pdf": return "pdf";
            case "audio/mpeg": return "mp3";
            case "audio/mp4":
            case "audio/x-m4a": return "m4a";
            case "audio/wav":
            case "audio/x-wav": return "wav";
            case "audio/aac": return "aac";
            case "audio/ogg": return "ogg";
            case "audio/flac":
            case "audio/x-flac": return "flac";
            case "video/mp4": return "mp4";
            case "text/plain": return "txt";
            case "text/markdown": return "md";
            case "image/jpeg": return "jpg";
            case "image/png": return "png";
            case "image/webp": return "webp";
            case "application/vnd.openxmlformats-officedocument.wordprocessingml.document": return "docx";
            case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet": return "xlsx";
            case "application/vnd.openxmlformats-officedocument.presentationml.presentation": return "pptx";
            case "application/vnd.openxmlformats-officedocument.presentationml.slideshow": return "ppsx";
            default: return "bin";
        }
    }

    static Uri expose(Context c, File file, String mime) throws IOException {
        // With no real name given, only the MIME type decides the extension.
        return expose(c, file, mime, "");
    }

    static Uri expose(Context c, File file, String mime, String originalName) throws IOException {
        String ext = extension(mime);
        // For example, mime "application/octet-stream" with name "Week3.MP3" gives "bin" here. The
        // text after the last dot lowercases to "mp3", which is in the list, so the copy gets
        // ".mp3". A name without a dot, or with an unlisted suffix, keeps "bin".
        if ("bin".equals(ext) && originalName != null) {
            int dot = originalName.lastIndexOf('.');
            String fromName = dot < 0 ? "" : originalName.substring(dot + 1).toLowerCase(Locale.ROOT);
            if (fromName.matches("qta|qt|m4a|m4b|mp3|wav|wave|aac|adts|ogg|oga|opus|flac|aif|aiff|aifc|amr|awb|caf|mka|wma|mp4|m4v|mov|webm|mkv|3gp|3gpp|3g2|avi|wmv|mpg|mpeg|ts|mts|m2ts|flv|pdf|pptx|ppsx|docx|xlsx|ppt|doc|xls|txt|csv|jpg|jpeg|png|webp")) {
                ext = fromName;
            }
        }
        File out = LessonShare.createSharedFile(c, "." + ext);
        boolean copied = false;
        // Both streams are closed by try-with-resources before the catch runs, so the delete below
        // acts on a closed file.
        try (InputStream in = new FileInputStream(file); OutputStream os = new FileOutputStream(out)) {
            byte[] b = new byte[65_536]; int n;
            while ((n = in.read(b)) != -1) os.write(b, 0, n);
            // Set only after the whole loop ends, so a read or write failure part-way still leaves
            // it false.
            copied = true;
        } catch (Throwable e) {
            // The copy is only discarded when opening or copying failed, not when closing did.
            if (!copied) out.delete();
            throw e;
        }
        return LessonShare.uriFor(c, out, "فایل کلاس." + ext);
    }
}
