/*
 * Cuts a lecture recording into upload-sized chapters of about seven minutes, split at the
 * quietest point near each boundary. Audio is brought to 16 kHz mono, read directly from PCM WAV
 * files or decoded with AudioDecoder, and each chapter is sent as a 16-bit WAV clip. When the
 * phone cannot decode the file, the original bytes go up as one chapter of unknown length.
 * compactUpload shortens long digital silences of an upload (LectureAudioCompaction) and encodes
 * the result back to AAC in an MP4 container.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

final class AudioChunker {
    /**
     * Shared with AudioDecoder, so parsed WAV samples and codec-decoded samples have the same
     * rate, and every sample index becomes seconds by dividing by RATE.
     */
    static final int RATE = AudioDecoder.RATE;
    /** Target chapter length; a recording up to CHUNK_SEC + SLACK_SEC stays one chapter. */
    static final double CHUNK_SEC = 420.0;
    /**
     * split only cuts while more than CHUNK_SEC + SLACK_SEC (510 s) remains, so the last chapter
     * can run up to 510 s instead of leaving a short tail.
     */
    private static final double SLACK_SEC = 90.0;
    /** Largest recording read into memory at once (about 3 hours of 16 kHz floats). */
    private static final long MAX_SAMPLES = 3L * 3600L * RATE;

    /** One upload clip with its lecture-absolute time span; endSec 0 means unknown length. */
    static final class Chapter {
        final int index;
        /**
         * startSec and endSec are seconds from the start of the whole recording, not of the clip.
         */
        final double startSec;
        final double endSec;
        /**
         * A 16-bit WAV clip for decoded audio, or the untouched file bytes when split could not
         * decode it.
         */
        final byte[] audio;
        /**
         * Either "wav" or "mp4", matching the two ways split builds a chapter.
         */
        final String format;

        Chapter(int index, double startSec, double endSec, byte[] audio, String format) {
            this.index = index;
            this.startSec = startSec;
            this.endSec = endSec;
            this.audio = audio;
            this.format = format;
        }

        /**
         * Gives 0 when endSec is not after startSec, which covers the undecodable chapter whose
         * metadata length came back as 0.
         */
        double durationSec() { return endSec > startSec ? endSec - startSec : 0.0; }
    }

    /** A shortened upload and the map from its times back to the original clip. */
    static final class CompactedAudio {
        final byte[] aac;
        /**
         * Maps times in the shortened audio back to times in the clip that was compacted.
         */
        final LectureAudioCompaction.TimeMap timeMap;

        CompactedAudio(byte[] aac, LectureAudioCompaction.TimeMap timeMap) {
            this.aac = aac;
            this.timeMap = timeMap;
        }
    }

    private AudioChunker() { }

    /**
     * Reads the recording and returns its chapters in order. An empty or missing file is an
     * IOException with a Persian message.
     */
    static List<Chapter> split(Context context, Uri audio) throws IOException, InterruptedException {
        // The whole file is held in memory because it serves both the WAV parse and the
        // undecodable fallback upload.
        byte[] original = read(context, audio);
        if (original.length == 0) throw new IOException("فایل صوتی این جلسه خالی است.");
        // The codecs are only tried when the bytes are not a PCM WAV that pcmWav can read.
        float[] samples = pcmWav(original);
        if (samples == null) samples = decode(context, audio);
        List<Chapter> chapters = new ArrayList<>();
        if (samples == null) {
            // Not decodable here: one clip with the original bytes, length from the metadata.
            chapters.add(new Chapter(0, 0, metadataSeconds(context, audio), original, "mp4"));
            return chapters;
        }
        // Decoding worked but produced no samples, unlike the null case above.
        if (samples.length == 0) throw new IOException("فایل صوتی این جلسه صدایی ندارد.");
        // Converted to 16-bit once; the same array feeds the analysis below and every chapter's
        // WAV.
        short[] pcm = toShorts(samples);
        // The verdict is taken once over the whole recording, before any chapter is cut.
        LectureCostBudget.setChallengingAudio(
                LectureSpeechEnhancer.analyzePcm16(pcm, pcm.length).isChallenging());
        // Used to cap each chapter's end time at the recording length.
        double total = samples.length / (double) RATE;
        int start = 0;
        // Each pass emits the span from start to end, then moves start to end, so chapters follow
        // one another with no gap or overlap.
        while (start < samples.length) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            int end = samples.length;
            // Worked case, 1000 s: 1000 > 510, so cut near 420 s, say at 425 s; 575 s remain, so
            // cut near 845 s; the last 155 s become the third chapter.
            if ((samples.length - start) / (double) RATE > CHUNK_SEC + SLACK_SEC) {
                end = AudioCleaner.findQuietSplitSample(samples, start + (int) (CHUNK_SEC * RATE), 20_000);
                // If the quiet point comes back within the first minute of this chapter or before
                // it, the cut falls exactly at 420 s, which keeps start moving forward.
                if (end <= start + RATE * 60) end = start + (int) (CHUNK_SEC * RATE);
            }
            // The index is the list size, so indices run 0, 1, 2 in order.
            chapters.add(new Chapter(chapters.size(), start / (double) RATE,
                    Math.min(total, end / (double) RATE), wav(pcm, start, end), "wav"));
            start = end;
        }
        return chapters;
    }

    /**
     * Shortens long exact-zero silences of an MP4 upload. Returns null when the audio is not 16 kHz
     * mono or compaction saves too little; the caller then sends the original.
     */
    static CompactedAudio compactUpload(Context context, byte[] mp4Audio, boolean experimentalSpeechTempo)
            throws InterruptedException, IOException {
        // Random names let concurrent calls share the directory, and finally deletes all three
        // files, including when compaction returns null or throws.
        File dir = new File(context.getCacheDir(), "compaction");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cache unavailable");
        File source = new File(dir, UUID.randomUUID() + ".m4a");
        File floats = new File(dir, UUID.randomUUID() + ".pcm");
        File encoded = new File(dir, UUID.randomUUID() + ".m4a");
        try {
            Files.write(source.toPath(), mp4Audio);
            AudioDecoder.decode(context, Uri.fromFile(source), floats, 0, Long.MAX_VALUE, false, true);
            short[] samples = toShorts(readFloats(floats));
            LectureAudioCompaction.Result result = LectureAudioCompaction.compact(samples, experimentalSpeechTempo);
            // null means compaction is not used; the finally block still removes the temporary
            // files.
            if (result == null) return null;
            encodeAac(result.samples, encoded);
            return new CompactedAudio(Files.readAllBytes(encoded.toPath()), result.timeMap);
        } finally {
            source.delete();
            floats.delete();
            encoded.delete();
        }
    }

    private static byte[] read(Context context, Uri uri) throws IOException {
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            // openInputStream can return null for a Uri it cannot open; that becomes an
            // IOException here.
            if (input == null) throw new IOException("فایل صوتی این جلسه باز نشد.");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = input.read(buffer)) != -1; ) {
                // InterruptedIOException is an IOException, so an interrupt during reading reaches
                // split's callers through the IOException path.
                if (Thread.currentThread().isInterrupted()) throw new java.io.InterruptedIOException();
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** Mono 16 kHz floats of a PCM WAV file (8/16/24/32-bit integer), or null for other data. */
    static float[] pcmWav(byte[] data) {
        // 44 bytes is the smallest header that can hold the RIFF and WAVE tags at offsets 0 and 8
        // plus the fmt and data chunk headers.
        if (data.length < 44 || !new String(data, 0, 4, java.nio.charset.StandardCharsets.US_ASCII).equals("RIFF")
                || !new String(data, 8, 4, java.nio.charset.StandardCharsets.US_ASCII).equals("WAVE")) return null;
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // Chunks start at offset 12, right after the RIFF size and the WAVE tag.
        int pos = 12, channels = 0, rate = 0, bits = 0, format = 0;
        while (pos + 8 <= data.length) {
            String id = new String(data, pos, 4, java.nio.charset.StandardCharsets.US_ASCII);
            int size = buffer.getInt(pos + 4);
            int body = pos + 8;
            // A size read as negative, meaning above 2^31 - 1 as unsigned, rejects the file.
            if (size < 0) return null;
            if (id.equals("fmt ") && size >= 16) {
                format = buffer.getShort(body) & 0xffff;
                // For the extensible format (0xFFFE) with a full extension, the sub-format code at
                // body+24 replaces the format code.
                if (format == 0xFFFE && size >= 40) format = buffer.getShort(body + 24) & 0xffff;
                channels = buffer.getShort(body + 2);
                rate = buffer.getInt(body + 4);
                bits = buffer.getShort(body + 14);
            } else if (id.equals("data")) {
                // A data chunk seen before any fmt chunk leaves format at 0 and is rejected, as
                // are non-PCM codes and bit depths that are not whole bytes.
                if (format != 1 && format != 0xFFFE || channels <= 0 || rate <= 0 || bits % 8 != 0 || bits == 0) return null;
                int bytes = bits / 8, frame = bytes * channels;
                // Uses the declared size or the bytes actually present, whichever is smaller, so a
                // cut-off file still yields its complete frames; for example, 1000 bytes of 16-bit
                // stereo give 250 frames.
                int frames = Math.min(size, data.length - body) / frame;
                float[] mono = new float[frames];
                for (int f = 0; f < frames; f++) {
                    double sum = 0;
                    for (int c = 0; c < channels; c++) {
                        int at = body + f * frame + c * bytes;
                        double v;
                        // 8-bit samples are unsigned around 128, while the 24-bit case leaves the
                        // top byte unmasked so its sign carries into the int.
                        if (bytes == 1) v = ((data[at] & 0xff) - 128) / 128.0;
                        else if (bytes == 2) v = buffer.getShort(at) / 32768.0;
                        else if (bytes == 3) v = ((data[at] & 0xff) | (data[at + 1] & 0xff) << 8 | data[at + 2] << 16) / 8388608.0;
                        else v = buffer.getInt(at) / 2147483648.0;
                        sum += v;
                    }
                    // Channels are averaged into one mono sample.
                    mono[f] = (float) (sum / channels);
                }
                return resample(mono, rate);
            }
            // Chunk bodies are padded to an even length, so an odd size skips one extra byte.
            pos = body + size + (size & 1);
        }
        return null;
    }

    private static float[] resample(float[] input, int rate) {
        // Already at RATE, or empty, returns the same array without copying.
        if (rate == RATE || input.length == 0) return input;
        // Example: 441,000 samples at 44.1 kHz (10 s) become 160,000, capped at MAX_SAMPLES.
        int length = (int) Math.min(MAX_SAMPLES, (long) input.length * RATE / rate);
        float[] out = new float[length];
        // Each output sample reads at i * step in the input and interpolates linearly; at 44.1
        // kHz, i = 1 reads at 2.756, mixing samples 2 and 3 at 24% and 76%.
        double step = rate / (double) RATE;
        for (int i = 0; i < length; i++) {
            double at = i * step;
            int left = (int) at;
            // Clamping to the last sample keeps the final output positions inside the input.
            int right = Math.min(input.length - 1, left + 1);
            double fraction = at - left;
            out[i] = (float) (input[Math.min(left, input.length - 1)] * (1 - fraction) + input[right] * fraction);
        }
        return out;
    }

    /** Decodes with the phone codecs; null when this file cannot be decoded here. */
    private static float[] decode(Context context, Uri uri) throws InterruptedException {
        File floats = new File(context.getCacheDir(), UUID.randomUUID() + ".pcm");
        try {
            AudioDecoder.decode(context, uri, floats, 0, Long.MAX_VALUE, true, false);
            return readFloats(floats);
        } catch (IOException | RuntimeException undecodable) {
            return null;
        } finally {
            floats.delete();
        }
    }

    /** AudioDecoder writes big-endian floats. */
    private static float[] readFloats(File file) throws IOException {
        // Four bytes per float; longer files are cut at MAX_SAMPLES, which also keeps the int cast
        // below in range.
        long count = Math.min(MAX_SAMPLES, file.length() / 4);
        float[] out = new float[(int) count];
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(new FileInputStream(file), 64 * 1024))) {
            for (int i = 0; i < out.length; i++) out[i] = input.readFloat();
        }
        return out;
    }

    private static short[] toShorts(float[] samples) {
        short[] out = new short[samples.length];
        for (int i = 0; i < samples.length; i++) {
            // Clamping first keeps out-of-range floats from wrapping; with the 32767 scale, -1
            // maps to -32767 and 0.5 rounds to 16384.
            out[i] = (short) Math.round(Math.max(-1f, Math.min(1f, samples[i])) * 32767f);
        }
        return out;
    }

    /** A 16-bit mono 16 kHz WAV of samples [from, to). */
    static byte[] wav(short[] pcm, int from, int to) {
        // A range with to before from yields a header-only WAV with no frames.
        int frames = Math.max(0, to - from);
        // 44 header bytes plus 2 per frame; the RIFF size field excludes its first 8 bytes, giving
        // 36 + data bytes.
        ByteBuffer out = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN);
        out.put("RIFF".getBytes(java.nio.charset.StandardCharsets.US_ASCII)).putInt(36 + frames * 2)
                .put("WAVEfmt ".getBytes(java.nio.charset.StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(java.nio.charset.StandardCharsets.US_ASCII)).putInt(frames * 2);
        // The buffer is little-endian, as WAV requires for the samples too.
        for (int i = from; i < to; i++) out.putShort(pcm[i]);
        return out.array();
    }

    private static double metadataSeconds(Context context, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The metadata is milliseconds, so "5400000" gives 5400 s; a non-numeric value throws
            // NumberFormatException and falls to 0 below.
            return ms == null ? 0 : Long.parseLong(ms) / 1000.0;
        } catch (RuntimeException unknown) {
            return 0;
        } finally {
            // A failing release is ignored so it cannot replace the duration already computed.
            try { retriever.release(); } catch (Exception ignored) { }
        }
    }

    /** AAC-LC 32 kbps mono in an MP4 container. */
    private static void encodeAac(short[] samples, File target) throws IOException, InterruptedException {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 32_000);
        MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        MediaMuxer muxer = new MediaMuxer(target.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        int track = -1;
        boolean muxing = false;
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int offset = 0;
            boolean inputDone = false;
            // Stops on the end-of-stream output or after 2000 polls in a row with no output
            // buffer, each waiting up to 10 ms; any output buffer resets the count.
            for (int idle = 0; idle < 2000; ) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                if (!inputDone) {
                    int in = codec.dequeueInputBuffer(10_000);
                    if (in >= 0) {
                        ByteBuffer buffer = codec.getInputBuffer(in);
                        // count is in samples, two bytes each; with no samples, the first buffer
                        // goes in empty with the end-of-stream flag.
                        int count = Math.min(samples.length - offset, buffer.remaining() / 2);
                        buffer.order(ByteOrder.LITTLE_ENDIAN);
                        for (int i = 0; i < count; i++) buffer.putShort(samples[offset + i]);
                        // Presentation time in microseconds from the sample offset: offset 16,000
                        // gives 1,000,000 µs.
                        long time = offset * 1_000_000L / RATE;
                        offset += count;
                        inputDone = offset >= samples.length;
                        codec.queueInputBuffer(in, 0, count * 2, time,
                                inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    }
                }
                int out = codec.dequeueOutputBuffer(info, 10_000);
                // The muxer can only get its track and start once the encoder reports its output
                // format, so earlier buffers are not written.
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    track = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                    muxing = true;
                } else if (out >= 0) {
                    ByteBuffer data = codec.getOutputBuffer(out);
                    // Codec-config buffers and empty buffers are not written as samples.
                    if (muxing && info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        muxer.writeSampleData(track, data, info);
                    }
                    // Every dequeued buffer goes back to the codec, written or not.
                    codec.releaseOutputBuffer(out, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
                    idle = 0;
                } else idle++;
            }
            if (!muxing) throw new IOException("AAC encoder produced no output");
        } finally {
            try { codec.release(); } catch (RuntimeException ignored) { }
            // stop runs only on a started muxer; release runs either way, and errors from both are
            // ignored.
            try { if (muxing) muxer.stop(); muxer.release(); } catch (RuntimeException ignored) { }
        }
    }
}
