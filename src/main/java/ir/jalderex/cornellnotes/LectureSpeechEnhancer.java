/*
 * Cleans up 16 kHz mono PCM16 speech and estimates how hard a recording is to hear. An instance
 * keeps filter and gain state, so one instance should serve one continuous stream. processInPlace
 * splits the samples into 20 ms frames, and processFrame high-passes each frame before
 * soft-limiting it and writing it back. In aggressive mode, processFrame also adds a presence
 * boost, a noise gate and automatic gain. The static analyzePcm16 is independent: it ranks frame
 * levels by percentile to flag distant or noisy recordings.
 */
package ir.jalderex.cornellnotes;

import java.util.Arrays;

final class LectureSpeechEnhancer {
    static final int SAMPLE_RATE = 16_000;
    static final int FRAME_SAMPLES = 320; // 20 ms

    /**
     * Thresholds for AcousticProfile: a speech-to-noise gap under 14 dB counts as noisy, and a
     * speech level under -25 dBFS counts as distant.
     */
    static final double NOISY_SNR_DB = 14.0;
    static final double DISTANT_SPEECH_DBFS = -25.0;

    private final boolean aggressiveSpeechMode;

    // 105 Hz high-pass biquad (RBJ, Q = 1/sqrt(2)).
    private final double hpB0, hpB1, hpB2, hpA1, hpA2;
    // Mild presence peak, applied only in aggressive speech mode.
    private final double eqB0, eqB1, eqB2, eqA1, eqA2;

    private double hpZ1;
    private double hpZ2;
    private double eqZ1;
    private double eqZ2;

    /**
     * Running noise estimate, as the linear RMS of normalized samples, kept between 0.0003 and
     * 0.080; agcGain and gateGain are multipliers smoothed across frames.
     */
    private double noiseFloorRms = 0.004;
    private double agcGain = 1.0;
    private double gateGain = 1.0;

    LectureSpeechEnhancer(boolean aggressiveSpeechMode) {
        this.aggressiveSpeechMode = aggressiveSpeechMode;

        double omega = 2.0 * Math.PI * 105.0 / SAMPLE_RATE;
        double cosOmega = Math.cos(omega);
        double alpha = Math.sin(omega) / Math.sqrt(2.0);
        double a0 = 1.0 + alpha;
        // Coefficients are divided by a0, so the recurrence in processFrame needs no leading
        // denominator.
        hpB0 = ((1.0 + cosOmega) / 2.0) / a0;
        hpB1 = (-(1.0 + cosOmega)) / a0;
        hpB2 = hpB0;
        hpA1 = (-2.0 * cosOmega) / a0;
        hpA2 = (1.0 - alpha) / a0;

        double centre = 2_600.0;
        // Gives a 2.5 dB peak at 2600 Hz: amplitude is the square root of the linear gain, and
        // eqAlpha corresponds to Q = 1.
        double amplitude = Math.pow(10.0, 2.5 / 40.0);
        double w0 = 2.0 * Math.PI * centre / SAMPLE_RATE;
        double eqAlpha = Math.sin(w0) / 2.0;
        double eqA0 = 1.0 + eqAlpha / amplitude;
        eqB0 = (1.0 + eqAlpha * amplitude) / eqA0;
        eqB1 = (-2.0 * Math.cos(w0)) / eqA0;
        eqB2 = (1.0 - eqAlpha * amplitude) / eqA0;
        // A peaking filter uses the same cosine term in its numerator and denominator, so a1
        // equals b1.
        eqA1 = eqB1;
        eqA2 = (1.0 - eqAlpha / amplitude) / eqA0;
    }

    // Processes the samples in 20 ms frames; filter and gain state carry over
    // between frames and between calls.
    void processInPlace(short[] samples, int offset, int length) {
        if (samples == null || length <= 0) {
            return;
        }
        // The range is clamped to the array end, so the last frame may be shorter than 320
        // samples.
        int end = Math.min(samples.length, offset + length);
        for (int index = offset; index < end; index += FRAME_SAMPLES) {
            int frameLength = Math.min(FRAME_SAMPLES, end - index);
            processFrame(samples, index, frameLength);
        }
    }

    private void processFrame(short[] samples, int offset, int length) {
        double[] filtered = new double[length];
        double energy = 0.0;
        for (int i = 0; i < length; i++) {
            // Samples map to [-1, 1). Both filters use transposed direct form II with two state
            // values each, carried between frames.
            double x = samples[offset + i] / 32768.0;
            double y = hpB0 * x + hpZ1;
            hpZ1 = hpB1 * x - hpA1 * y + hpZ2;
            hpZ2 = hpB2 * x - hpA2 * y;

            if (aggressiveSpeechMode) {
                double eq = eqB0 * y + eqZ1;
                eqZ1 = eqB1 * y - eqA1 * eq + eqZ2;
                eqZ2 = eqB2 * y - eqA2 * eq;
                y = eq;
            }
            filtered[i] = y;
            energy += y * y;
        }

        double rms = Math.sqrt(energy / Math.max(1, length));
        double adaptiveGain = 1.0;
        if (aggressiveSpeechMode) {
            // The noise floor falls quickly and rises slowly. The gate opens
            // quickly and closes slowly; the AGC lowers its gain quickly and
            // raises it slowly.
            if (rms < noiseFloorRms) {
                // Below the floor, the estimate moves 15% toward rms per frame; within 2.2 times
                // the floor it moves 0.8%; above that, it moves only 0.08%.
                noiseFloorRms = noiseFloorRms * 0.85 + rms * 0.15;
            } else if (rms < noiseFloorRms * 2.2) {
                noiseFloorRms = noiseFloorRms * 0.992 + rms * 0.008;
            } else {
                noiseFloorRms = noiseFloorRms * 0.9992 + rms * 0.0008;
            }
            noiseFloorRms = Math.max(0.0003, Math.min(0.080, noiseFloorRms));

            double snr = rms / Math.max(1.0e-6, noiseFloorRms);
            // The gate target is 0.78 at an SNR of 1.15 or less and 1.0 at 1.55 or more, linear
            // between; an SNR of 1.35 gives 0.78 + 0.5 * 0.22 = 0.89.
            double targetGate = snr <= 1.15 ? 0.78 : (snr >= 1.55
                ? 1.0 : 0.78 + ((snr - 1.15) / (1.55 - 1.15)) * 0.22);
            double gateCoefficient = targetGate > gateGain ? 0.65 : 0.10;
            gateGain = gateGain * (1.0 - gateCoefficient) + targetGate * gateCoefficient;

            double rawTarget = agcGain;
            // The target aims frame RMS at 0.16, with gain limited to 0.35 to 7.0; e.g. rms 0.04
            // gives 4.0. A quiet or noise-level frame keeps the current gain as its target, so the
            // AGC holds.
            if (snr > 1.25 && rms > 0.0015) {
                rawTarget = Math.max(0.35, Math.min(7.0, 0.16 / rms));
            } else if (rms > 0.35) {
                rawTarget = Math.max(0.35, 0.16 / rms); // limits gain on loud frames
            }
            double agcCoefficient = rawTarget < agcGain ? 0.65 : 0.05;
            agcGain = agcGain * (1.0 - agcCoefficient) + rawTarget * agcCoefficient;
            adaptiveGain = gateGain * agcGain;
        }

        for (int i = 0; i < length; i++) {
            double y = filtered[i] * adaptiveGain;
            // Above 0.85, a tanh knee compresses the excess into at most 0.14 more. For example, y
            // = 1.0 has an excess of 0.15 and becomes about 0.85 + 0.79 * 0.14 ≈ 0.96.
            double limit = 0.85;
            if (Math.abs(y) > limit) {
                double sign = Math.signum(y);
                double over = Math.abs(y) - limit;
                y = sign * limit + sign * Math.tanh(over / 0.14) * 0.14;
            }
            // The final clamp keeps the product with 32767 inside the short range.
            y = Math.max(-1.0, Math.min(1.0, y));
            samples[offset + i] = (short) Math.round(y * 32767.0);
        }
    }

    static AcousticProfile analyzePcm16(short[] samples, int length) {
        // Clips shorter than one frame, or with fewer than 10 non-silent frames, get a fixed
        // neutral profile that sets neither flag.
        if (samples == null || length < FRAME_SAMPLES) {
            return new AcousticProfile(-18.0, -50.0, 32.0, false, false, 0);
        }
        // Trailing samples past the last whole frame are ignored.
        int frames = length / FRAME_SAMPLES;
        double[] levels = new double[frames];
        int usable = 0;
        // A light 100 Hz high-pass is applied for analysis only; the samples
        // are not modified. One filter state runs across the whole clip.
        double filterOmega = 2.0 * Math.PI * 100.0 / SAMPLE_RATE;
        double filterCosine = Math.cos(filterOmega);
        double filterAlpha = Math.sin(filterOmega) / Math.sqrt(2.0);
        double filterA0 = 1.0 + filterAlpha;
        double filterB0 = ((1.0 + filterCosine) / 2.0) / filterA0;
        double filterB1 = (-(1.0 + filterCosine)) / filterA0;
        double filterB2 = filterB0;
        double filterA1 = (-2.0 * filterCosine) / filterA0;
        double filterA2 = (1.0 - filterAlpha) / filterA0;
        double filterZ1 = 0.0;
        double filterZ2 = 0.0;
        for (int frame = 0; frame < frames; frame++) {
            double energy = 0.0;
            int offset = frame * FRAME_SAMPLES;
            for (int i = 0; i < FRAME_SAMPLES; i++) {
                double x = samples[offset + i] / 32768.0;
                double y = filterB0 * x + filterZ1;
                filterZ1 = filterB1 * x - filterA1 * y + filterZ2;
                filterZ2 = filterB2 * x - filterA2 * y;
                energy += y * y;
            }
            double rms = Math.sqrt(energy / FRAME_SAMPLES);
            // Frames at or below 1e-5 RMS, about -100 dBFS, are left out of the statistics.
            if (rms > 1.0e-5) {
                levels[usable++] = 20.0 * Math.log10(rms);
            }
        }
        if (usable < 10) {
            return new AcousticProfile(-18.0, -50.0, 32.0, false, false, usable);
        }
        Arrays.sort(levels, 0, usable);
        // Noise is the 15th-percentile frame level and speech the 85th; with 40 usable frames they
        // are indices 6 and 34.
        double noise = levels[Math.max(0, (int) Math.floor(usable * 0.15))];
        double speech = levels[Math.min(usable - 1, (int) Math.floor(usable * 0.85))];
        double snr = Math.max(0.0, speech - noise);
        return new AcousticProfile(
            speech, noise, snr, speech < DISTANT_SPEECH_DBFS,
            snr < NOISY_SNR_DB, usable);
    }

    static final class AcousticProfile {
        final double speechLevelDbfs;
        final double noiseFloorDbfs;
        final double snrDb;
        final boolean distantVoice;
        final boolean noisyRoom;
        final int analyzedFrames;

        AcousticProfile(double speechLevelDbfs, double noiseFloorDbfs, double snrDb,
            boolean distantVoice, boolean noisyRoom, int analyzedFrames) {
            this.speechLevelDbfs = speechLevelDbfs;
            this.noiseFloorDbfs = noiseFloorDbfs;
            this.snrDb = snrDb;
            this.distantVoice = distantVoice;
            this.noisyRoom = noisyRoom;
            this.analyzedFrames = analyzedFrames;
        }

        boolean isChallenging() {
            // Needs at least 20 analyzed frames, 400 ms of non-silent audio, before either flag
            // counts.
            return analyzedFrames >= 20 && (distantVoice || noisyRoom);
        }
    }
}
