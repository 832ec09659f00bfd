/*
 * Shortens lecture audio sampled at 16 kHz by cutting each run of exact-zero samples that lasts at
 * least two seconds down to 0.3 s of padding on each side. When speech is set, each kept part of a
 * second or more is also time-compressed by overlap-adding windows that are aligned by
 * correlation. Each kept part is recorded as a Span that pairs its source sample range with its
 * output sample range. Result exposes the shortened samples, and TimeMap converts times in the
 * shortened audio back to times in the original.
 */
package ir.jalderex.cornellnotes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Local shortening of long runs of silence in lecture audio, with optional speed-up of speech. */
final class LectureAudioCompaction {
    static final int RATE = 16_000;
    static final double EXPERIMENTAL_TEMPO = 1.35;

    /**
     * In samples: SILENCE is 32,000 (2 s) and PAD is 4,800 (0.3 s). Every silence that gets cut
     * therefore leaves 0.6 s in place.
     */
    private static final int SILENCE = RATE * 2;
    private static final int PAD = RATE * 3 / 10;
    private static final int HOP = 200;   // 12.5 ms
    private static final int SEARCH = 96; // ±6 ms

    private LectureAudioCompaction() {}

    /**
     * sourceTime maps an output time to a source time by linear interpolation inside the span that
     * holds it. For example, with a span of source 0..100,000 and output 0..74,074, output time 1
     * s is sample 16,000, fraction 0.216, source sample 21,600, which is 1.35 s.
     */
    static final class TimeMap {
        private final int samples;
        private final List<Span> spans;
        TimeMap(int samples, List<Span> spans) { this.samples = samples; this.spans = spans; }
        double duration() { return samples / (double) RATE; }
        double sourceTime(double seconds, boolean end) {
            double out = Math.max(0, Math.min(samples, seconds * RATE));
            for (Span s : spans) {
                // At a boundary shared by two spans, a start time maps to the beginning of the
                // later span. With end set, the time maps to the end of the earlier span, so an
                // interval never picks up the cut silence.
                if (out < s.outputEnd || (end && out == s.outputEnd)) {
                    double fraction = (out - s.outputStart) / (s.outputEnd - s.outputStart);
                    return (s.sourceStart + fraction * (s.sourceEnd - s.sourceStart)) / RATE;
                }
            }
            // Reached only for a time past every span, which then maps to the last source sample.
            // A Result always has at least one span, because compact rejects output shorter than 5
            // s.
            return spans.get(spans.size() - 1).sourceEnd / (double) RATE;
        }
    }

    static final class Result {
        final short[] samples;
        final TimeMap timeMap;
        Result(short[] samples, List<Span> spans) {
            this.samples = samples; timeMap = new TimeMap(samples.length, spans);
        }
    }

    /** Returns null when the input is all silence or compaction gives no useful reduction. */
    static Result compact(short[] input, boolean speech) throws InterruptedException {
        List<int[]> shared = new ArrayList<>(); boolean unique = false; int start = 0, cursor = 0;
        while (cursor < input.length) {
            if ((cursor & 0x3fff) == 0 && Thread.currentThread().isInterrupted())
                throw new InterruptedException();
            if (input[cursor] != 0) { unique = true; cursor++; continue; }
            int end = cursor + 1;
            while (end < input.length && input[end] == 0) {
                if ((end & 0x3fff) == 0 && Thread.currentThread().isInterrupted())
                    throw new InterruptedException();
                end++;
            }
            // For example, zeros over samples 160,000 to 240,000 (5 s) end the current part at
            // 164,800 and start the next at 235,200. Shorter runs stay inside the current part.
            if (end - cursor >= SILENCE) {
                shared.add(new int[]{start, cursor + PAD}); start = end - PAD; cursor = end;
            } else cursor = end;
        }
        if (!unique) return null;
        shared.add(new int[]{start, input.length});
        short[] out = new short[input.length]; List<Span> spans = new ArrayList<>();
        int write = 0;
        for (int[] part : shared) {
            int length = part[1] - part[0]; if (length <= 0) continue;
            // Parts shorter than one second (RATE samples) are copied as they are, because the
            // first 2·HOP samples of speed would not leave room for time-scaling.
            if (speech && length >= RATE) length = speed(input, part[0], length, out, write);
            else System.arraycopy(input, part[0], out, write, length);
            spans.add(new Span(part[0], part[1], write, write + length)); write += length;
        }
        // The result is rejected if it is under 5 s (80,000 samples) or if it saves less than 5%
        // of the input.
        if (write < RATE * 5 || write > input.length * 0.95) return null;
        return new Result(Arrays.copyOf(out, write), spans);
    }

    /**
     * Writes round(length / 1.35) samples from 2·HOP-sample windows placed every HOP output
     * samples. Each window's input offset sits near the proportional position, is moved by aligned
     * to best match what is already written, and is crossfaded in. The loop update clamps position
     * to outputEnd so that the last window ends exactly at the output length.
     */
    private static int speed(short[] input, int start, int length, short[] out, int outputStart)
            throws InterruptedException {
        int output = (int) Math.round(length / EXPERIMENTAL_TEMPO);
        int outputEnd = output - HOP * 2;
        System.arraycopy(input, start, out, outputStart, HOP * 2);
        for (int position = HOP; position <= outputEnd;
                position += HOP, position = Math.min(outputEnd, position)) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            int maximum = length - HOP * 2;
            // The proportional target: at position = outputEnd it reaches maximum, so the final
            // window uses the last 2·HOP input samples.
            int expected = (int) Math.round((double) position * maximum / outputEnd);
            int offset = position == outputEnd ? maximum : aligned(input, start, maximum, expected,
                    out, outputStart + position);
            // The overlap with samples already written: normally HOP, but for the clamped final
            // window it is 2·HOP minus outputEnd % HOP. For example, with outputEnd % HOP = 50,
            // the window overlaps 350 samples. Any overlap is capped below 2·HOP.
            int tail = position == outputEnd && outputEnd % HOP != 0
                    ? HOP * 2 - outputEnd % HOP : HOP;
            int overlap = Math.min(HOP * 2 - 1, tail);
            for (int i = 0; i < overlap; i++) {
                // Linear crossfade in steps of 1/1024. With an overlap of 200, the weight of the
                // new samples rises from 5 to 1018.
                int weight = (i + 1) * 1024 / (overlap + 1);
                int destination = outputStart + position + i;
                out[destination] = (short) ((out[destination] * (1024 - weight)
                        + input[start + offset + i] * weight) / 1024);
            }
            System.arraycopy(input, start + offset + overlap, out, outputStart + position + overlap,
                    HOP * 2 - overlap);
            if (position == outputEnd) break;
        }
        return output;
    }

    /**
     * Tests every fourth offset within ±SEARCH (96 samples, 6 ms) of expected, and within
     * 0..maximum. Each offset is scored as the correlation with the written output over every
     * fourth sample of one HOP, divided by the candidate's own energy. If no offset scores above
     * 0, expected is kept.
     */
    private static int aligned(short[] input, int start, int maximum, int expected,
            short[] reference, int referenceOffset) {
        int best = expected; double bestValue = 0;
        for (int offset = Math.max(0, expected - SEARCH);
                offset <= Math.min(maximum, expected + SEARCH); offset += 4) {
            long dot = 0, energy = 0;
            for (int i = 0; i < HOP; i += 4) {
                long sample = input[start + offset + i]; dot += reference[referenceOffset + i] * sample;
                energy += sample * sample;
            }
            double value = energy == 0 ? 0 : dot / Math.sqrt(energy);
            if (value > bestValue) { bestValue = value; best = offset; }
        }
        return best;
    }

    private static final class Span {
        final int sourceStart, sourceEnd, outputStart, outputEnd;
        Span(int sourceStart, int sourceEnd, int outputStart, int outputEnd) {
            this.sourceStart = sourceStart; this.sourceEnd = sourceEnd;
            this.outputStart = outputStart; this.outputEnd = outputEnd;
        }
    }
}
