/*
 * Part of the media stand-ins (ShadowHostMediaExtractor, ShadowHostMetadataRetriever): the
 * platform's native demuxers and decoders are absent on the JVM host, so the work goes to the
 * host's ffmpeg and ffprobe commands (Debian's ffmpeg package). A content Uri is first copied to
 * a temporary file; a file Uri is read in place.
 */
package ir.jalderex.cornellnotes.stubs.media;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

final class HostFfmpeg {
    private HostFfmpeg() {
    }

    /** The file behind the Uri; for any scheme other than "file", a temporary copy. */
    static File local(Context context, Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) return new File(uri.getPath());
        File copy = File.createTempFile("host-media", ".bin");
        copy.deleteOnExit();
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            if (in == null) throw new FileNotFoundException(uri.toString());
            in.transferTo(out);
        } catch (IOException | RuntimeException failure) {
            copy.delete();
            throw failure;
        }
        return copy;
    }

    /** Deletes the file when local made it a copy of the Uri. */
    static void close(Uri uri, File file) {
        if (file != null && uri != null && !"file".equals(uri.getScheme())) file.delete();
    }

    /** ffprobe's streams (index, type, codec, rate, channels, size) and the container duration. */
    static JSONObject probe(File file) throws IOException {
        byte[] out = run("ffprobe", "-v", "error", "-show_entries",
                "stream=index,codec_type,codec_name,sample_rate,channels,width,height:format=duration",
                "-of", "json", file.getAbsolutePath());
        try {
            return new JSONObject(new String(out, StandardCharsets.UTF_8));
        } catch (JSONException bad) {
            throw new IOException("ffprobe gave no readable answer", bad);
        }
    }

    /** Runs the command and returns its standard output; a failing exit is an IOException. */
    static byte[] run(String... command) throws IOException {
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        byte[] out;
        try (InputStream in = process.getInputStream()) {
            out = in.readAllBytes();
        }
        try {
            if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
                process.destroy();
                throw new IOException(command[0] + " could not read the media");
            }
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        }
        return out;
    }
}
