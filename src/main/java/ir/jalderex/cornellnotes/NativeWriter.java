/*
 * Binds the baseline note-writing library, which is loaded when the class is first used; open
 * yields a handle that generateNotes uses and close releases.
 */
package ir.jalderex.cornellnotes;

import java.io.IOException;

final class NativeWriter {

    static {
        System.loadLibrary("lecture_writer");
    }

    private NativeWriter() {}

    static native long open(byte[] modelBytes) throws IOException;

    static native byte[] generateNotes(long handle, byte[] utf8Document, byte[] utf8SystemPrompt, int[] ranges, int sentenceLimit, boolean resolvePdf) throws IOException;

    static native void cancel();

    static native void close(long handle);
}
