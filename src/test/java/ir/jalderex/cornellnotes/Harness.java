/*
 * What several test classes share: the model gateway stand-in started with the app's settings, a
 * lecture WAV offered under a content Uri, a sample lesson, the open dialog and views found within
 * one window or view. Taps by visible text and waiting go through the launcher's Screen.
 */
package ir.jalderex.cornellnotes;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import ir.jalderex.cornellnotes.launcher.Screen;
import ir.jalderex.cornellnotes.stubs.gateway.ModelGateway;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

final class Harness {
    private Harness() {}

    /** Starts the model gateway stand-in and points the app's processing setting at it. */
    static ModelGateway gateway() throws Exception {
        ModelGateway gateway = ModelGateway.start("test-key");
        RuntimeEnvironment.getApplication().getSharedPreferences(JozveshoEngine.PREFS, Context.MODE_PRIVATE).edit()
                .putString(JozveshoEngine.KEY_BASE_URL, gateway.baseUrl())
                .putString(JozveshoEngine.KEY_API_KEYS, "test-key").commit();
        return gateway;
    }

    /** A 16 kHz mono WAV of tone bursts (pitch in Hz, seconds on, seconds off). */
    static byte[] wav(double pitch, double... onOff) {
        int rate = 16_000, total = 0;
        for (double part : onOff) total += (int) (part * rate);
        ByteBuffer out = ByteBuffer.allocate(44 + total * 2).order(ByteOrder.LITTLE_ENDIAN);
        out.put("RIFF".getBytes()).putInt(36 + total * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(total * 2);
        for (int p = 0, n = 0; p < onOff.length; p++) {
            for (int i = 0; i < (int) (onOff[p] * rate); i++, n++) {
                out.putShort(p % 2 == 0 ? (short) (9000 * Math.sin(2 * Math.PI * pitch * n / rate)) : 0);
            }
        }
        return out.array();
    }

    /** Offers bytes under a content Uri, as a document picker hands a file back. */
    static Uri provide(String name, byte[] bytes) {
        Uri uri = Uri.parse("content://lecture.files/" + name);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        return uri;
    }

    /** A lesson of one section, as the archive stores it. */
    static JSONObject lesson(String id, String course, String session) throws Exception {
        JSONObject section = new JSONObject().put("title", "Second law of motion")
                .put("summary", "Force and acceleration are linked by mass.")
                .put("notes", new JSONArray().put(new JSONObject().put("text", "Force equals mass times acceleration.")))
                .put("questions", new JSONArray().put("What does the second law state?"));
        return new JSONObject().put("archiveId", id).put("createdAt", System.currentTimeMillis())
                .put("details", new JSONObject().put("course", course).put("session", session).put("lecturer", "دکتر رضایی"))
                .put("notes", new JSONObject().put("language", "en").put("sections", new JSONArray().put(section)));
    }

    /** The window of the newest dialog. */
    static View dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog is open", dialog);
        return dialog.getWindow().getDecorView();
    }

    /** The visible views within root that match, in view order. */
    static List<View> views(View root, Predicate<View> match) {
        List<View> out = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) return out;
        if (match.test(root)) out.add(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) out.addAll(views(group.getChildAt(i), match));
        }
        return out;
    }

    /** The first visible view of the type within root, or null. */
    static <T extends View> T first(View root, Class<T> type) {
        List<View> found = views(root, type::isInstance);
        return found.isEmpty() ? null : type.cast(found.get(0));
    }

    /** The visible texts within root that read label exactly. */
    static List<View> showing(View root, String label) {
        return views(root, v -> v instanceof TextView && Screen.visible(((TextView) v).getText()).equals(label));
    }

    /** The first visible text within root that contains part, as it reads, or null. */
    static TextView find(View root, String part) {
        List<View> found = views(root, v -> v instanceof TextView && Screen.visible(((TextView) v).getText()).contains(part));
        return found.isEmpty() ? null : (TextView) found.get(0);
    }

    /** The first visible text field within root whose hint contains hint, or null. */
    static EditText field(View root, String hint) {
        List<View> found = views(root, v -> v instanceof EditText && Screen.visible(((EditText) v).getHint()).contains(hint));
        return found.isEmpty() ? null : (EditText) found.get(0);
    }
}
