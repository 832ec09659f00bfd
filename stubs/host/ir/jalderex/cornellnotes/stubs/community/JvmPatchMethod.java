/*
 * Host adjustment for the JVM that runs the app (not app code): Android's HTTP stack accepts the
 * PATCH method that the app's JazveSocialClient uses (profile, message edits, member roles), but
 * the JDK's HttpURLConnection refuses any method outside its fixed list. This adds PATCH to that
 * list once, so the app's requests reach the local stand-in as they would on a device.
 */
package ir.jalderex.cornellnotes.stubs.community;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.Arrays;

final class JvmPatchMethod {
    private static boolean done;

    private JvmPatchMethod() { }

    static synchronized void allow() throws Exception {
        if (done) return;
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
        Class.forName(HttpURLConnection.class.getName(), true, HttpURLConnection.class.getClassLoader());
        Field methods = HttpURLConnection.class.getDeclaredField("methods");
        Object base = unsafe.staticFieldBase(methods);
        long offset = unsafe.staticFieldOffset(methods);
        String[] known = (String[]) unsafe.getObject(base, offset);
        if (!Arrays.asList(known).contains("PATCH")) {
            String[] more = Arrays.copyOf(known, known.length + 1);
            more[known.length] = "PATCH";
            unsafe.putObject(base, offset, more);
        }
        done = true;
    }
}
