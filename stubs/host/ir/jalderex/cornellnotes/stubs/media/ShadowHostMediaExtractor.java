/*
 * Stand-in for the platform media extractor (android.media.MediaExtractor, native demuxers that
 * the JVM host lacks): a Robolectric shadow with only the members LessonMedia and AudioDecoder
 * call. setDataSource lists the tracks that ffprobe finds; selecting an audio track has ffmpeg
 * decode it, and the track is then offered as "audio/raw" 16-bit PCM at the file's own rate and
 * channel count, which Robolectric's MediaCodec passes through as a raw decoder does. Video
 * tracks are listed but carry no samples here. Registered in
 * src/test/resources/robolectric.properties.
 */
package ir.jalderex.cornellnotes.stubs.media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaExtractor.class)
public class ShadowHostMediaExtractor {
    private final List<MediaFormat> tracks = new ArrayList<>();
    private final List<Integer> streams = new ArrayList<>();
    private Uri uri;
    private File file;
    private byte[] pcm;
    private int frameBytes;
    private int rate;
    private int position;
    private int lastRead;

    @Implementation
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        this.uri = uri;
        file = HostFfmpeg.local(context, uri);
        JSONArray found = HostFfmpeg.probe(file).optJSONArray("streams");
        for (int i = 0; found != null && i < found.length(); i++) {
            JSONObject stream = found.optJSONObject(i);
            String type = stream.optString("codec_type"), codec = stream.optString("codec_name");
            MediaFormat format;
            if (type.equals("audio")) {
                format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW,
                        stream.optInt("sample_rate"), stream.optInt("channels"));
                format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
            } else if (type.equals("video")) {
                format = MediaFormat.createVideoFormat(codec.equals("h264") ? MediaFormat.MIMETYPE_VIDEO_AVC
                        : "video/" + codec, stream.optInt("width"), stream.optInt("height"));
            } else continue;
            tracks.add(format);
            streams.add(stream.optInt("index"));
        }
    }

    @Implementation
    protected int getTrackCount() {
        return tracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return tracks.get(index);
    }

    /** Decodes the audio track with ffmpeg to 16-bit little-endian PCM. */
    @Implementation
    protected void selectTrack(int index) {
        MediaFormat format = tracks.get(index);
        if (!MediaFormat.MIMETYPE_AUDIO_RAW.equals(format.getString(MediaFormat.KEY_MIME))) return;
        try {
            pcm = HostFfmpeg.run("ffmpeg", "-v", "error", "-i", file.getAbsolutePath(),
                    "-map", "0:" + streams.get(index), "-f", "s16le", "-acodec", "pcm_s16le", "-");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        frameBytes = 2 * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        position = 0;
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        if (pcm == null) return;
        position = (int) Math.min(pcm.length / frameBytes, Math.max(0, timeUs) * rate / 1_000_000L) * frameBytes;
        lastRead = 0;
    }

    /** One sample is as many whole frames as fit the buffer, at most 4096 bytes. */
    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (pcm == null || position >= pcm.length) return -1;
        int room = Math.min(4096, buffer.capacity() - offset) / frameBytes * frameBytes;
        lastRead = Math.min(room, pcm.length - position);
        buffer.limit(buffer.capacity());
        buffer.position(offset);
        buffer.put(pcm, position, lastRead);
        buffer.limit(offset + lastRead);
        buffer.position(offset);
        return lastRead;
    }

    @Implementation
    protected long getSampleTime() {
        if (pcm == null || position >= pcm.length) return -1;
        return position / frameBytes * 1_000_000L / rate;
    }

    @Implementation
    protected boolean advance() {
        if (pcm == null) return false;
        position += lastRead;
        lastRead = 0;
        return position < pcm.length;
    }

    @Implementation
    protected void release() {
        pcm = null;
        HostFfmpeg.close(uri, file);
        file = null;
    }
}
