/*
 * Robolectric shadow for the legacy-graphics ImageDecoder, filling one gap of the host: Android 12
 * and later decode a content or file Uri through the native nCreate(FileDescriptor, long, boolean,
 * Source), which Robolectric's ShadowImageDecoder does not implement (and its older file
 * descriptor entry throws), so ImageDecoder.decodeBitmap on a Uri fails with a null decoder.
 * This shadow keeps every method of ShadowImageDecoder and reads the descriptor as a stream
 * through the stream entry that ShadowImageDecoder does implement. Tests that decode images by Uri (LessonAttachment.add) name it in
 * their @Config(shadows = ...).
 */
package ir.jalderex.cornellnotes.stubs.graphics;

import android.graphics.ImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

@Implements(value = ImageDecoder.class, minSdk = 28, isInAndroidSdk = false)
public class ShadowImageDecoderFd extends ShadowImageDecoder {
    @Implementation(minSdk = 31)
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
                                          ImageDecoder.Source source) throws IOException {
        // The descriptor belongs to the caller's AssetFileDescriptor, so the stream is not closed here.
        return nCreate(new FileInputStream(fd), new byte[16 * 1024], preferAnimation, source);
    }
}
