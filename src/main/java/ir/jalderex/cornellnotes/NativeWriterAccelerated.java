/*
 * Binds the accelerated note-writing library, with the same call sequence as the baseline binding:
 * open, generateNotes, then close on the handle.
 */
package ir.jalderex.cornellnotes;

import java.io.IOException;

final class NativeWriterAccelerated {
    static {
        System.loadLibrary("lecture_writer_accelerated");
    }

    /**
     * Reaching this forces the load above; if the library is missing, the caller gets a
     * LinkageError instead of a return value.
     */
    static boolean available() { return true; }
    private NativeWriterAccelerated() {}
    static native long open(byte[] signedModel) throws IOException;
    static native byte[] generateNotes(long handle,byte[] document,byte[] prompt,
            int[] sourceRanges,int maximumTokens,boolean resolvePdf) throws IOException;
    static native void cancel();
    static native void close(long handle);
}
