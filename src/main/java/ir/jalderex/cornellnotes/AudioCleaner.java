/*
 * Cleans 16 kHz mono float speech. enhanceInPlace runs a high-pass, a smoothed per-frame gain and
 * a peak normalization in that order. cleanAndTrimSilence runs the same chain on a copy, measures
 * 20 ms frame loudness and cuts long quiet runs. It returns a Cleaned whose Span list records
 * where each kept run sat in the source, so toOriginalMs can map cleaned times back.
 * findQuietSplitSample works on its own, picking a low-energy point near a requested sample.
 */
package ir.jalderex.cornellnotes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Deterministic repairs for speech recordings: an 80 Hz high-pass, smoothed
 * level control, peak normalization and removal of long quiet regions.
 */
final class AudioCleaner {
    static final int RATE = AudioDecoder.RATE;
    private static final int FRAME_MS = 20;
    /**
     * At 16 kHz a frame is 320 samples; frame loops below measure only whole frames, so a shorter
     * tail is never measured.
     */
    private static final int FRAME_SAMPLES = RATE * FRAME_MS / 1000;

    private AudioCleaner() {
    }

    /**
     * Returns the centre of the quietest 200 ms window found within searchMs
     * (at least 200 ms) on either side of aroundSample.
     */
    static int findQuietSplitSample(float[] samples, int aroundSample, int searchMs) {
        // 3200 samples is the 200 ms window and 1600 its half; arrays shorter than one window
        // return the requested position, raised to 0 if negative.
        if (samples == null || samples.length < 3200) return Math.max(0, aroundSample);
        // Example: searchMs 1000 gives reach 16000, so around sample 100000 the range is
        // 84000..116000, clamped to stay 1600 samples clear of both array ends.
        int reach = Math.max(3200, searchMs * RATE / 1000);
        int start = Math.max(1600, aroundSample - reach);
        int end = Math.min(samples.length - 1600, reach + aroundSample);
        if (start >= end) return Math.max(0, Math.min(samples.length, aroundSample));
        // If no full window fits between start and end, the loop never runs and the requested
        // position itself is returned.
        int best = aroundSample;
        double bestEnergy = Double.MAX_VALUE;
        // Windows step one 320-sample frame; in the example 91 windows start at 84000 through
        // 112800, and the strict comparison keeps the earliest of equally quiet ones.
        for (; start + 3200 <= end; start += FRAME_SAMPLES) {
            double energy = 0;
            for (int i = 0; i < 3200; i++) {
                float value = samples[start + i];
                energy += value * value;
            }
            if (energy < bestEnergy) {
                best = start + 1600;
                bestEnergy = energy;
            }
        }
        return best;
    }

    /**
     * High-pass first so rumble does not inflate the loudness the level control measures;
     * normalization last so it sets the peak after those gains.
     */
    static void enhanceInPlace(float[] samples) {
        if (samples == null || samples.length == 0) return;
        highPass80Hz(samples);
        compressDynamicRange(samples);
        normalize(samples, 0.89f);
    }

    /** Evens out frame loudness with a smoothed per-frame gain. */
    private static void compressDynamicRange(float[] samples) {
        int frames = samples.length / FRAME_SAMPLES;
        if (frames < 3) return;
        float smoothedGain = 1f;
        for (int frame = 0; frame < frames; frame++) {
            int start = frame * FRAME_SAMPLES;
            double energy = 0;
            for (int i = 0; i < FRAME_SAMPLES; i++) {
                float value = samples[start + i];
                energy += value * value;
            }
            double rms = Math.sqrt(energy / FRAME_SAMPLES);
            float target = 1f;
            // Frames at or below 0.004 RMS aim for unity so near-silence is not boosted; others
            // aim at (0.080/rms)^0.55 clamped to 0.35..4, e.g. rms 0.02 gives about 2.14, rms 0.32
            // about 0.47.
            if (rms > 0.004) {
                target = (float) Math.max(0.35,
                        Math.min(4.0, Math.pow(0.080 / rms, 0.55)));
            }
            // The gain moves 40% toward a lower target but 18% toward a higher one, so it drops
            // fast on loud onsets and recovers slowly; from 1 toward 2.14 the next frame uses
            // about 1.21.
            smoothedGain += (target < smoothedGain ? 0.40f : 0.18f)
                    * (target - smoothedGain);
            for (int i = 0; i < FRAME_SAMPLES; i++) {
                int index = start + i;
                samples[index] = Math.max(-0.98f, Math.min(0.98f,
                        samples[index] * smoothedGain));
            }
        }
    }

    /** Returns cleaned audio and spans that map cleaned time back to source time. */
    static Cleaned cleanAndTrimSilence(float[] samples) {
        if (samples == null || samples.length == 0) {
            return new Cleaned(new float[0], new ArrayList<>(), 0, 0);
        }
        float[] clean = samples.clone();
        enhanceInPlace(clean);
        int frames = clean.length / FRAME_SAMPLES;
        // Under 10 frames (200 ms) nothing is trimmed; one identity span covers the clip.
        if (frames < 10) {
            long ms = clean.length * 1000L / RATE;
            List<Span> spans = new ArrayList<>();
            spans.add(new Span(0, ms, 0, ms));
            return new Cleaned(clean, spans, ms, ms);
        }
        double[] rms = new double[frames];
        double low = Double.MAX_VALUE, high = 0;
        for (int f = 0; f < frames; f++) {
            double e = 0;
            int start = f * FRAME_SAMPLES;
            for (int i = 0; i < FRAME_SAMPLES; i++) e += clean[start + i] * clean[start + i];
            rms[f] = Math.sqrt(e / FRAME_SAMPLES);
            if (rms[f] < low) low = rms[f];
            if (rms[f] > high) high = rms[f];
        }
        // Threshold relative to the recording's quietest and loudest frames.
        double threshold = Math.max(0.012, low * 2.4 + (high - low) * 0.04);
        boolean[] keep = new boolean[frames];
        for (int f = 0; f < frames; f++) {
            if (rms[f] >= threshold) {
                // Keep 15 frames (300 ms) on each side of every loud frame.
                for (int j = Math.max(0, f - 15); j <= Math.min(frames - 1, f + 15); j++) keep[j] = true;
            }
        }
        // Remove only runs of at least 1.6 seconds; pauses remain natural.
        int run = -1;
        // Running to frames inclusive treats the position past the end as non-silent, which closes
        // a quiet run reaching the end so it is judged too.
        for (int f = 0; f <= frames; f++) {
            boolean silent = f < frames && !keep[f];
            if (silent && run < 0) run = f;
            else if (!silent && run >= 0) {
                // Runs under 80 frames are restored; with the 15-frame padding, a gap between two
                // loud frames is cut only if it stays below threshold for at least 110 frames.
                if (f - run < 80) for (int j = run; j < f; j++) keep[j] = true;
                run = -1;
            }
        }
        int keptCount = 0;
        for (boolean b : keep) if (b) keptCount++;
        // If no frame or every frame is kept, the enhanced clip returns untrimmed, sub-frame tail
        // included, with one identity span.
        if (keptCount == 0 || keptCount == frames) {
            long ms = clean.length * 1000L / RATE;
            List<Span> spans = new ArrayList<>();
            spans.add(new Span(0, ms, 0, ms));
            return new Cleaned(clean, spans, ms, ms);
        }
        // Only whole kept frames are copied, so the sub-frame tail is dropped once trimming
        // happens.
        float[] out = new float[keptCount * FRAME_SAMPLES];
        List<Span> spans = new ArrayList<>();
        int dst = 0, runStart = -1;
        // The same past-the-end sentinel flushes the last kept run; keeping frames 0-99 and
        // 200-299 gives spans 0-2000→0-2000 and 4000-6000→2000-4000 ms.
        for (int f = 0; f <= frames; f++) {
            boolean isKept = f < frames && keep[f];
            if (isKept && runStart < 0) runStart = f;
            else if (!isKept && runStart >= 0) {
                int n = f - runStart;
                System.arraycopy(clean, runStart * FRAME_SAMPLES, out,
                        dst * FRAME_SAMPLES, n * FRAME_SAMPLES);
                spans.add(new Span(runStart * (long) FRAME_MS, f * (long) FRAME_MS,
                        dst * (long) FRAME_MS, (dst + n) * (long) FRAME_MS));
                dst += n;
                runStart = -1;
            }
        }
        return new Cleaned(out, spans, clean.length * 1000L / RATE,
                out.length * 1000L / RATE);
    }

    /** One-pole 80 Hz high-pass filter, receiving 16 kHz mono samples. */
    private static void highPass80Hz(float[] samples) {
        // Computes y[n] = a·(y[n−1] + x[n] − x[n−1]) from zero state, so the first output is
        // a·x[0] and a steady offset decays toward zero.
        float a = (float) 0.9695409720485787;
        float y = 0, lastX = 0;
        for (int i = 0; i < samples.length; i++) {
            float x = samples[i];
            y = a * (y + x - lastX);
            lastX = x;
            samples[i] = y;
        }
    }

    /**
     * Attenuate only non-speech-like passages.  The gate is soft and recording-
     * relative: words remain untouched, while room noise between them is quieter.
     */
    private static void softNoiseGate(float[] samples) {
        int frames = samples.length / FRAME_SAMPLES;
        if (frames < 5) return;
        double[] rms = new double[frames];
        for (int f = 0; f < frames; f++) {
            double e = 0;
            int start = f * FRAME_SAMPLES;
            for (int i = 0; i < FRAME_SAMPLES; i++) e += samples[start + i] * samples[start + i];
            rms[f] = Math.sqrt(e / FRAME_SAMPLES);
        }
        double[] sorted = rms.clone();
        Arrays.sort(sorted);
        double noise = sorted[Math.max(0, frames / 10)];
        double floor = Math.max(0.004, noise * 1.8);
        for (int f = 0; f < frames; f++) {
            if (rms[f] >= floor) continue;
            float gain = (float) Math.max(0.15, rms[f] / floor);
            int start = f * FRAME_SAMPLES;
            for (int i = 0; i < FRAME_SAMPLES; i++) samples[start + i] *= gain;
        }
    }

    private static void normalize(float[] samples, float target) {
        float peak = 0;
        for (float sample : samples) {
            float abs = Math.abs(sample);
            if (abs > peak) peak = abs;
        }
        // Near-silence under 1e-4 and peaks already within 95% of target are left alone, so the
        // applied gain is always above 1 and this never lowers the level.
        if (peak < 1e-4f || peak >= target * 0.95f) return;
        // Gain is capped at 8: a peak of 0.05 would need 17.8 but reaches only 0.4.
        float gain = Math.min(8f, target / peak);
        for (int i = 0; i < samples.length; i++) {
            samples[i] = Math.max(-1f, Math.min(1f, samples[i] * gain));
        }
    }

    static final class Cleaned {
        final float[] samples;
        final List<Span> keptSpans;
        final long originalDurationMs;
        final long cleanedDurationMs;

        Cleaned(float[] samples, List<Span> keptSpans, long originalDurationMs,
                long cleanedDurationMs) {
            this.samples = samples;
            this.keptSpans = keptSpans;
            this.originalDurationMs = originalDurationMs;
            this.cleanedDurationMs = cleanedDurationMs;
        }

        /**
         * Spans are scanned in order with inclusive ends, so a boundary maps to the earlier span's
         * end: with the spans above, 2000 gives 2000 and 2001 gives 4001; times past every span
         * give the last original end, capped at the original duration.
         */
        long toOriginalMs(long cleanedMs) {
            if (keptSpans.isEmpty()) return Math.max(0, cleanedMs);
            for (Span span : keptSpans) {
                if (cleanedMs >= span.cleanedStartMs && cleanedMs <= span.cleanedEndMs) {
                    return span.originalStartMs + (cleanedMs - span.cleanedStartMs);
                }
            }
            Span last = keptSpans.get(keptSpans.size() - 1);
            return Math.min(originalDurationMs, last.originalEndMs);
        }
    }

    /**
     * Original and cleaned lengths of a span are always equal, since frames are copied whole.
     */
    static final class Span {
        final long originalStartMs, originalEndMs, cleanedStartMs, cleanedEndMs;
        Span(long originalStartMs, long originalEndMs, long cleanedStartMs, long cleanedEndMs) {
            this.originalStartMs = originalStartMs;
            this.originalEndMs = originalEndMs;
            this.cleanedStartMs = cleanedStartMs;
            this.cleanedEndMs = cleanedEndMs;
        }
    }
}
