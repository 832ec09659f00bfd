/*
 * JNI bindings to the lecture_speech library, loaded when the class initializes: open builds a
 * handle from model bytes, which the recognize calls and close then take; cancel takes no handle.
 */
package ir.jalderex.cornellnotes;

import java.io.IOException;

final class NativeSpeech {
    static {
        System.loadLibrary("lecture_speech");
    }

    private NativeSpeech() {
    }

    static native long open(byte[] modelBytes) throws IOException;

    static native byte[] recognizeWithLanguage(long handle, float[] pcm, int sampleCount,
                                               boolean fastVariant) throws IOException;

    static native byte[] recognizeWithGlossary(long handle, float[] pcm, int sampleCount,
                                               boolean fastVariant, byte[] glossary)
            throws IOException;

    static native void cancel();

    static native void close(long handle);
}
