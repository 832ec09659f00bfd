/*
 * Binds the accelerated speech library, which is loaded when the class is initialized; open
 * returns a handle that the recognize calls and close then take.
 */
package ir.jalderex.cornellnotes;

import java.io.IOException;

final class NativeSpeechAccelerated {
    static {
        System.loadLibrary("lecture_speech_accelerated");
    }

    /**
     * Reaching this method forces the library load above, so a failed load shows up to callers as
     * a LinkageError rather than false.
     */
    static boolean available() { return true; }
    private NativeSpeechAccelerated() {}
    static native long open(byte[] signedModel) throws IOException;
    static native byte[] recognizeWithLanguage(long handle,float[] audio,int sampleRate,boolean knownLanguage) throws IOException;
    static native byte[] recognizeWithGlossary(long handle,float[] audio,int sampleRate,boolean knownLanguage,byte[] utf8Glossary) throws IOException;
    static native void cancel();
    static native void close(long handle);
}
