/*
 * Reads and drives what the app shows under Robolectric: every window (the activity and any
 * dialogs), the visible texts in them (without the invisible direction marks the app adds around
 * Latin runs), and taps on a view found by its visible text, once it is shown. Used by the
 * launcher and by the tests.
 */
package ir.jalderex.cornellnotes.launcher;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

public final class Screen {
    private Screen() {}

    /** The root views of all windows, the newest (topmost) last. */
    public static List<View> windows() {
        ShadowLooper.idleMainLooper();
        return new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
    }

    /** The visible texts of every window, in view order, one per line. */
    public static List<String> texts() {
        List<String> out = new ArrayList<>();
        for (View root : windows()) collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            String text = visible(((TextView) view).getText());
            if (!text.isEmpty()) out.add(text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** A text as it reads: trimmed, without the direction marks U+200E, U+200F and U+2066 to U+2069. */
    public static String visible(CharSequence text) {
        return text == null ? "" : text.toString().replaceAll("[\u200e\u200f\u2066-\u2069]", "").trim();
    }

    /** The visible view whose text or description equals label, searching the topmost window first. */
    public static View find(String label) {
        return find(label, false);
    }

    private static View find(String label, boolean tappable) {
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = find(roots.get(i), label, tappable);
            if (found != null) return found;
        }
        return null;
    }

    /** The same within one view (a card, a strip), or null. */
    public static View find(View view, String label) {
        return find(view, label, false);
    }

    /** With tappable, the first match that is clickable or sits in a clickable parent, and that parent. */
    private static View find(View view, String label, boolean tappable) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && label.equals(visible(((TextView) view).getText()))
                || label.equals(String.valueOf(view.getContentDescription()))) {
            View target = view;
            while (tappable && !target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
            if (!tappable || target.isClickable()) return target;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), label, tappable);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Runs the main looper until done holds (work on other threads posts its results there);
     * fails after a minute with what was awaited and the texts on screen.
     */
    public static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60_000;
        for (ShadowLooper.idleMainLooper(); !done.getAsBoolean(); ShadowLooper.idleMainLooper()) {
            if (System.currentTimeMillis() > end) throw new AssertionError(what + "\n" + texts());
            LockSupport.parkNanos(20_000_000);
        }
    }

    /** Taps the first view showing label that is, or sits in, something clickable, once it is shown. */
    public static void tap(String label) {
        waitFor("Nothing on screen to tap reads: " + label, () -> find(label, true) != null);
        tap(find(label, true));
    }

    /** Taps the view, or its nearest clickable parent. */
    public static void tap(View view) {
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Draws the topmost window into a PNG file. */
    public static void screenshot(String path) throws IOException {
        List<View> roots = windows();
        View root = roots.get(roots.size() - 1);
        int w = Math.max(1, root.getWidth()), h = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
