/*
 * Stand-in for the platform metadata retriever (android.media.MediaMetadataRetriever, native
 * code that the JVM host lacks): a Robolectric shadow with only the members VideoLectureExtractor
 * and AudioChunker call. The duration comes from ffprobe, and a frame from ffmpeg, decoded at the
 * asked time (from the sync frame before it for the sync options) to RGBA and returned as a
 * Bitmap. Registered in src/test/resources/robolectric.properties.
 */
package ir.jalderex.cornellnotes.stubs.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaMetadataRetriever.class)
public class ShadowHostMetadataRetriever {
    private Uri uri;
    private File file;
    private JSONObject probe;

    @Implementation
    protected void setDataSource(Context context, Uri uri) {
        this.uri = uri;
        try {
            file = HostFfmpeg.local(context, uri);
            probe = HostFfmpeg.probe(file);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Implementation
    protected String extractMetadata(int key) {
        JSONObject format = probe == null ? null : probe.optJSONObject("format");
        if (key != MediaMetadataRetriever.METADATA_KEY_DURATION || format == null || !format.has("duration")) return null;
        return String.valueOf(Math.round(format.optDouble("duration") * 1000));
    }

    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        JSONArray streams = probe == null ? null : probe.optJSONArray("streams");
        JSONObject video = null;
        for (int i = 0; streams != null && i < streams.length() && video == null; i++) {
            if ("video".equals(streams.optJSONObject(i).optString("codec_type"))) video = streams.optJSONObject(i);
        }
        if (video == null) return null;
        int width = video.optInt("width"), height = video.optInt("height");
        byte[] rgba;
        try {
            rgba = HostFfmpeg.run("ffmpeg", "-v", "error",
                    option == MediaMetadataRetriever.OPTION_CLOSEST ? "-accurate_seek" : "-noaccurate_seek",
                    "-ss", String.format(Locale.ROOT, "%.6f", timeUs / 1e6), "-i", file.getAbsolutePath(),
                    "-map", "0:" + video.optInt("index"), "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "rgba", "-");
        } catch (IOException e) {
            return null;
        }
        if (width <= 0 || height <= 0 || rgba.length < width * height * 4) return null;
        int[] colors = new int[width * height];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = (rgba[4 * i + 3] & 0xff) << 24 | (rgba[4 * i] & 0xff) << 16
                    | (rgba[4 * i + 1] & 0xff) << 8 | (rgba[4 * i + 2] & 0xff);
        }
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
    }

    @Implementation
    protected void release() {
        HostFfmpeg.close(uri, file);
        file = null;
        probe = null;
    }
}
