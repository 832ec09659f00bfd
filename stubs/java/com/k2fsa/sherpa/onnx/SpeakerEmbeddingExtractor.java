/*
 * Stand-in for sherpa-onnx's SpeakerEmbeddingExtractor (CAM++ through onnxruntime, not available
 * here). It computes a voice embedding from the waveform itself: the mean log power of 48
 * log-spaced frequency bands (Goertzel filters over 25 ms frames, 80 Hz to 7 kHz) minus its mean,
 * so recordings of different voices give different directions. The model file must exist.
 */
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

import java.io.File;

public final class SpeakerEmbeddingExtractor {
    private static final int BANDS = 48;
    private boolean released;

    public SpeakerEmbeddingExtractor(AssetManager assetManager, SpeakerEmbeddingExtractorConfig config) {
        if (assetManager == null && !new File(config.model).isFile()) {
            throw new IllegalArgumentException("Speaker model not found: " + config.model);
        }
    }

    public OnlineStream createStream() { return new OnlineStream(); }

    /** Ready once the input is finished and holds at least one frame. */
    public boolean isReady(OnlineStream stream) {
        return !released && stream.finished && stream.samples.length >= stream.sampleRate / 40;
    }

    public float[] compute(OnlineStream stream) {
        int rate = stream.sampleRate, frame = rate / 40, hop = frame / 2;
        double[] sums = new double[BANDS];
        int frames = 0;
        for (int start = 0; start + frame <= stream.samples.length; start += hop) {
            for (int b = 0; b < BANDS; b++) {
                double hz = 80.0 * Math.pow(7000.0 / 80.0, b / (double) (BANDS - 1));
                double coefficient = 2 * Math.cos(2 * Math.PI * hz / rate), s1 = 0, s2 = 0;
                for (int i = 0; i < frame; i++) {
                    double s0 = stream.samples[start + i] + coefficient * s1 - s2;
                    s2 = s1;
                    s1 = s0;
                }
                sums[b] += Math.log(1e-9 + s1 * s1 + s2 * s2 - coefficient * s1 * s2);
            }
            frames++;
        }
        float[] embedding = new float[BANDS];
        if (frames == 0) return embedding;
        double mean = 0;
        for (double v : sums) mean += v / frames / BANDS;
        for (int b = 0; b < BANDS; b++) embedding[b] = (float) (sums[b] / frames - mean);
        return embedding;
    }

    public void release() { released = true; }
}
