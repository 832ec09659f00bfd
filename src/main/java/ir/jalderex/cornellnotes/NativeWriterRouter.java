/*
 * Chooses the accelerated or baseline note-writing library once, when the class is initialized,
 * and forwards open, generateNotes, cancel and close to that choice. Because the choice never
 * changes, handles stay with the library that created them.
 */
package ir.jalderex.cornellnotes;

import java.io.IOException;

final class NativeWriterRouter {
    private static final boolean FAST = available();

    private NativeWriterRouter() {}

    /**
     * Falls back to the baseline when NativeCpu rejects the device or when loading the accelerated
     * library throws any LinkageError.
     */
    private static boolean available() {
        if (!NativeCpu.supportsFast()) return false;
        try {
            return NativeWriterAccelerated.available();
        } catch (LinkageError e) {
            return false;
        }
    }

    static String name() {
        return FAST ? "armv8.2-fp16-dotprod" : "armv8-baseline";
    }

    static long open(byte[] model) throws IOException {
        return FAST ? NativeWriterAccelerated.open(model) : NativeWriter.open(model);
    }

    static void close(long handle) {
        if (FAST) NativeWriterAccelerated.close(handle);
        else NativeWriter.close(handle);
    }

    static void cancel() {
        if (FAST) NativeWriterAccelerated.cancel();
        else NativeWriter.cancel();
    }

    /**
     * Passes every argument through unchanged. The same int goes to maximumTokens on the
     * accelerated side and to sentenceLimit on the baseline side.
     */
    static byte[] generateNotes(
            long handle,
            byte[] utf8Document,
            byte[] utf8SystemPrompt,
            int[] sourceRanges,
            int maximumTokens,
            boolean resolvePdf) throws IOException {
        return FAST
                ? NativeWriterAccelerated.generateNotes(
                handle, utf8Document, utf8SystemPrompt,
                sourceRanges, maximumTokens, resolvePdf)
                : NativeWriter.generateNotes(
                handle, utf8Document, utf8SystemPrompt,
                sourceRanges, maximumTokens, resolvePdf);
    }
}
