/*
 * Stand-in for sherpa-onnx's SpeakerEmbeddingExtractorConfig (the native library is not served by
 * Maven Central). Holds the settings the app passes; only the model path is checked.
 */
package com.k2fsa.sherpa.onnx;

public final class SpeakerEmbeddingExtractorConfig {
    final String model;
    final int numThreads;
    final boolean debug;
    final String provider;

    public SpeakerEmbeddingExtractorConfig(String model, int numThreads, boolean debug, String provider) {
        this.model = model;
        this.numThreads = numThreads;
        this.debug = debug;
        this.provider = provider;
    }
}
