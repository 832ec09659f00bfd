/*
 * Decodes the audio track of a content Uri into a file holding only 4-byte big-endian floats at 16
 * kHz mono. MediaExtractor picks the preferred audio track and feeds its compressed samples to a
 * MediaCodec decoder. Each decoded PCM buffer is trimmed to the requested time range by sliceAt,
 * downmixed by readPcm, and passed to one Resampler that converts the rate, optionally high-passes
 * and writes through the shared DataOutputStream. The Resampler's frame count then tells decode
 * whether anything was written.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.SystemClock;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

/**
 * Streams recordings of any length into a file of 16-kHz mono float samples.
 */
final class AudioDecoder {
    /**
     * Output rate, also read by AudioCleaner as its working rate.
     */
    static final int RATE = 16000;

    private AudioDecoder() {}

    /**
     * Decodes the whole recording with the high-pass on and no format restriction.
     */
    static void decode(Context context, Uri uri, File wav)
            throws IOException, InterruptedException {
        decode(context, uri, wav, 0, Long.MAX_VALUE);
    }

    static void decode(Context context, Uri uri, File wav,
                       long startUs, long endUs)
            throws IOException, InterruptedException {
        decode(context, uri, wav, startUs, endUs, true, false);
    }

    /**
     * Decodes the audio between startUs and endUs into big-endian 16-kHz mono
     * floats, clamped to [-1, 1].
     *
     * <p>An optional 80 Hz high-pass is applied while resampling. When
     * requirePreservingMono16k is set, sources that would need downmixing or
     * resampling are refused.</p>
     */
    static void decode(Context context, Uri uri, File wav,
                       long startUs, long endUs,
                       boolean highPassToneEnabled,
                       boolean requirePreservingMono16k)
            throws IOException, InterruptedException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(
                new FileOutputStream(wav), 64 * 1024))) {
            extractor.setDataSource(context, uri, null);
            // audioTrack also selects the track, so readSampleData returns only that track's
            // samples.
            MediaFormat format = audioTrack(extractor);
            // The container's declared format is checked before a decoder exists; the decoder's
            // actual output format is checked again on format change.
            if (requirePreservingMono16k
                    && (!format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)
                    || format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) != 1
                    || !format.containsKey(MediaFormat.KEY_SAMPLE_RATE)
                    || format.getInteger(MediaFormat.KEY_SAMPLE_RATE) != RATE)) {
                throw new IOException(
                        "Silence-only compaction requires mono audio at 16 kHz");
            }
            // Lands on the sync sample at or before startUs; frames decoded before startUs are cut
            // later by sliceAt.
            if (startUs > 0) extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();
            Resampler resampler = new Resampler(output, highPassToneEnabled);
            // Used until the decoder reports its output format: 48 kHz and one channel when the
            // container omits them.
            int sampleRate = format.containsKey(MediaFormat.KEY_SAMPLE_RATE)
                    ? format.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 48_000;
            int channels = format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)
                    ? format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 1;
            int pcmEncoding = AudioFormat.ENCODING_PCM_16BIT;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false, outputDone = false;
            long lastProgress = SystemClock.elapsedRealtime();
            while (!outputDone) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                if (!inputDone) {
                    int inputIndex = codec.dequeueInputBuffer(7_000);
                    if (inputIndex >= 0) {
                        ByteBuffer input = codec.getInputBuffer(inputIndex);
                        if (input == null) throw new IOException(
                                "The phone audio decoder returned no input buffer");
                        input.clear();
                        // Once the next sample's time reaches endUs, end of stream is signalled
                        // instead of reading further; a negative size at the track's end does the
                        // same.
                        int size = extractor.getSampleTime() >= endUs
                                ? -1 : extractor.readSampleData(input, 0);
                        if (size < 0) {
                            codec.queueInputBuffer(inputIndex, 0, 0, 0,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            codec.queueInputBuffer(inputIndex, 0, size,
                                    Math.max(0, extractor.getSampleTime()), 0);
                            extractor.advance();
                        }
                        lastProgress = SystemClock.elapsedRealtime();
                    }
                }
                int outputIndex = codec.dequeueOutputBuffer(info, 7_000);
                if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outputFormat = codec.getOutputFormat();
                    sampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    channels = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    if (requirePreservingMono16k
                            && (channels != 1 || sampleRate != RATE)) {
                        throw new IOException(
                                "Decoded audio would require mixing or resampling");
                    }
                    // Encoding is taken as 16-bit when the decoder does not report it.
                    pcmEncoding = outputFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)
                            ? outputFormat.getInteger(MediaFormat.KEY_PCM_ENCODING)
                            : AudioFormat.ENCODING_PCM_16BIT;
                    lastProgress = SystemClock.elapsedRealtime();
                } else if (outputIndex >= 0) {
                    try {
                        ByteBuffer pcm = codec.getOutputBuffer(outputIndex);
                        // Codec-config buffers carry no audio and are skipped.
                        if (info.size > 0 && pcm != null
                                && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                            pcm.limit(info.offset + info.size);
                            pcm.position(info.offset);
                            int frameBytes = channels * (pcmEncoding == AudioFormat.ENCODING_PCM_FLOAT ? 4 : 2);
                            int frames = info.size / frameBytes;
                            long base = info.presentationTimeUs;
                            // skip counts frames before startUs, keep frames before endUs; for a
                            // 1024-frame buffer at 990000 µs, 48 kHz and startUs 1000000, skip is
                            // ceil(10000·48000/1e6) = 480.
                            int skip = sliceAt(startUs, base, frames, sampleRate);
                            int keep = sliceAt(endUs, base, frames, sampleRate);
                            pcm.position(info.offset + skip * frameBytes);
                            // max(skip, keep) keeps the limit at or past the position, giving an
                            // empty slice when the buffer lies past endUs.
                            pcm.limit(info.offset + Math.max(skip, keep) * frameBytes);
                            readPcm(pcm, resampler, sampleRate, channels, pcmEncoding);
                        }
                        outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    } finally {
                        // Returned in finally so the codec gets the buffer back even if readPcm or
                        // the file write throws.
                        codec.releaseOutputBuffer(outputIndex, false);
                    }
                    lastProgress = SystemClock.elapsedRealtime();
                }
                // Input and output use 7 ms waits; 15 s without moving any buffer aborts instead
                // of looping forever.
                if (SystemClock.elapsedRealtime() - lastProgress > 15_000)
                    throw new IOException("Audio decoding timed out");
            }
            // Zero written samples means nothing decodable fell in the range.
            if (resampler.frames == 0) throw new IOException("The recording contains no decodable audio");
        } finally {
            // Release errors are swallowed so they cannot replace an exception already
            // propagating.
            if (codec != null) try { codec.release(); } catch (RuntimeException ignored) {}
            try { extractor.release(); } catch (RuntimeException ignored) {}
        }
    }

    static int sliceAt(long bound, long base, int frames, int sampleRate) {
        // Long.MAX_VALUE means unbounded and keeps every frame; otherwise the bound's offset in
        // frames is rounded up and clamped, so a bound before the buffer gives 0 and one after it
        // gives frames.
        return bound == Long.MAX_VALUE ? frames
                : (int) Math.max(0, Math.min(frames,
                Math.ceil(((double) bound - base) * sampleRate / 1e6)));
    }

    private static MediaFormat audioTrack(MediaExtractor extractor) throws IOException {
        int best = -1, quality = -1;
        for (int index = 0; index < extractor.getTrackCount(); index++) {
            MediaFormat format = extractor.getTrackFormat(index);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime == null || !mime.startsWith("audio/")) continue;
            // Highest score wins, the first track on ties: AAC or MPEG 100; raw, FLAC, Opus or
            // Vorbis 80; other audio 50; a mime containing "apac" 5.
            int score = "audio/mp4a-latm".equalsIgnoreCase(mime)
                    || "audio/mpeg".equalsIgnoreCase(mime) ? 100
                    : "audio/raw".equalsIgnoreCase(mime)
                    || "audio/flac".equalsIgnoreCase(mime)
                    || "audio/opus".equalsIgnoreCase(mime)
                    || "audio/vorbis".equalsIgnoreCase(mime) ? 80
                    : mime.toLowerCase(Locale.ROOT).contains("apac") ? 5 : 50;
            if (score > quality) { best = index; quality = score; }
        }
        if (best < 0) throw new IOException("The selected file has no audio track");
        extractor.selectTrack(best);
        return extractor.getTrackFormat(best);
    }

    private static void readPcm(ByteBuffer pcm, Resampler resampler, int sampleRate, int channels, int encoding)
            throws IOException {
        boolean floatPcm = encoding == AudioFormat.ENCODING_PCM_FLOAT;
        if (sampleRate <= 0 || channels <= 0 || (!floatPcm && encoding != AudioFormat.ENCODING_PCM_16BIT))
            throw new IOException("The phone returned an unsupported PCM audio format");
        // Floats are used as-is; 16-bit values are scaled by 1/32768 into [-1, 1).
        pcm.order(ByteOrder.nativeOrder());
        int frameBytes = channels * (floatPcm ? 4 : 2);
        // Each frame's channels are averaged into one mono value; leftover bytes short of a frame
        // are ignored.
        while (pcm.remaining() >= frameBytes) {
            float sum = 0;
            for (int channel = 0; channel < channels; channel++)
                sum += floatPcm ? pcm.getFloat() : pcm.getShort() / 32768f;
            resampler.write(sum / channels, sampleRate);
        }
    }

    /** Resamples to 16 kHz by averaging input samples, with an optional 80 Hz high-pass. */
    static final class Resampler {
        // 80 Hz high-pass coefficient at 16 kHz.
        private static final float HP_ALPHA = 0.96954095f;
        private final DataOutputStream output;
        private final boolean highPass;
        /**
         * sum accumulates weighted input for the output sample being built; filled is how much of
         * its unit width is covered.
         */
        private double sum;
        private double filled;
        private float hpPrevX;
        private float hpPrevY;
        /**
         * Count of samples written, read by decode to detect empty output.
         */
        long frames;
        Resampler(DataOutputStream output) { this(output, true); }
        Resampler(DataOutputStream output, boolean highPass) {
            this.output = output; this.highPass = highPass;
        }
        void write(float sample, int inputRate) throws IOException {
            // Each input covers RATE/inputRate of an output: 48 kHz gives 1/3, so three inputs
            // average into one output; 8 kHz gives 2, so each input is written twice; at 44.1 kHz
            // one input can split across two outputs.
            double remainingOut = RATE / (double) inputRate;
            while (remainingOut > 1e-9) {
                double take = Math.min(remainingOut, 1 - filled);
                sum += take * sample; filled += take; remainingOut -= take;
                // The near-1 threshold absorbs rounding in fractional sums; a partly filled output
                // left when input stops is never written.
                if (filled >= 0.999999999) {
                    float filtered = (float) sum;
                    // Filter state advances on every output even with highPass off; only the
                    // written value differs, clamped to [-1, 1].
                    filtered = HP_ALPHA * (hpPrevY + filtered - hpPrevX);
                    hpPrevX = (float) sum; hpPrevY = filtered;
                    output.writeFloat(Math.max(-1f, Math.min(1f, highPass ? filtered : (float) sum)));
                    frames++; sum = 0; filled = 0;
                }
            }
        }
    }
}
