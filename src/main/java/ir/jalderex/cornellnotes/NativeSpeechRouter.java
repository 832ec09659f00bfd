/*
 * Picks once, at class initialization, between the accelerated and baseline speech libraries and
 * forwards every call to the one it picked. Callers open a model to get a handle, pass it to the
 * recognize calls, and release it with close. All of these go through the same fixed choice.
 */
package ir.jalderex.cornellnotes;

import java.io.IOException;

final class NativeSpeechRouter {
    /**
     * Final and set once, so a handle from open always goes back to the same library's recognize
     * and close calls.
     */
    private static final boolean FAST = available();

    private NativeSpeechRouter() {}

    /**
     * The accelerated library is loaded only when the CPU check passes. A failed load throws
     * UnsatisfiedLinkError or ExceptionInInitializerError, and later access throws
     * NoClassDefFoundError. All three are LinkageErrors, so each one falls back to the baseline.
     */
    private static boolean available() {
        if (!NativeCpu.supportsFast()) return false;
        try {
            return NativeSpeechAccelerated.available();
        } catch (LinkageError e) {
            return false;
        }
    }

    /**
     * Reports which path FAST selected, for display or logging.
     */
    static String name() {
        return FAST ? "armv8.2-fp16-dotprod" : "armv8-baseline";
    }

    static long open(byte[] model) throws IOException {
        return FAST ? NativeSpeechAccelerated.open(model) : NativeSpeech.open(model);
    }

    static void close(long handle) {
        if (FAST) NativeSpeechAccelerated.close(handle);
        else NativeSpeech.close(handle);
    }

    static void cancel() {
        if (FAST) NativeSpeechAccelerated.cancel();
        else NativeSpeech.cancel();
    }

    static byte[] recognizeWithLanguage(long handle, float[] audio, int rate, boolean knownLanguage)
            throws IOException {
        return FAST
                ? NativeSpeechAccelerated.recognizeWithLanguage(handle, audio, rate, knownLanguage)
                : NativeSpeech.recognizeWithLanguage(handle, audio, rate, knownLanguage);
    }

    static byte[] recognizeWithGlossary(long handle, float[] audio, int rate, boolean knownLanguage,
                                        byte[] utf8Glossary) throws IOException {
        return FAST
                ? NativeSpeechAccelerated.recognizeWithGlossary(
                handle, audio, rate, knownLanguage, utf8Glossary)
                : NativeSpeech.recognizeWithGlossary(
                handle, audio, rate, knownLanguage, utf8Glossary);
    }
}
