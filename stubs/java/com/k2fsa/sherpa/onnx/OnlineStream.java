/*
 * Stand-in for sherpa-onnx's OnlineStream: collects the waveform handed to the speaker extractor.
 */
package com.k2fsa.sherpa.onnx;

import java.util.Arrays;

public final class OnlineStream {
    float[] samples = new float[0];
    int sampleRate = 16_000;
    boolean finished;

    /**
     * Chunks are only appended and the last call's rate kept, unlike sherpa-onnx, whose native
     * stream resamples.
     */
    public void acceptWaveform(float[] audio, int sampleRate) {
        int start = samples.length;
        samples = Arrays.copyOf(samples, start + audio.length);
        System.arraycopy(audio, 0, samples, start, audio.length);
        this.sampleRate = sampleRate;
    }

    public void inputFinished() { finished = true; }

    public void release() { samples = new float[0]; }
}
