/*
 * Shared dialog helpers. builder gives an AlertDialog.Builder in the Material light or dark
 * style that matches the theme. applySafeInsets keeps a view's own padding and adds the system
 * bar and keyboard insets on the sides the caller asks for, for windows that draw behind the bars.
 */
package ir.jalderex.cornellnotes;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

final class JazveDialogs {
    private JazveDialogs() {}

    static AlertDialog.Builder builder(Context context, JazveTheme theme) {
        return new AlertDialog.Builder(context, theme.dark
                ? android.R.style.Theme_Material_Dialog_Alert
                : android.R.style.Theme_Material_Light_Dialog_Alert);
    }

    static void applySafeInsets(View root, int left, int top, int right, int bottom,
                                boolean applyTop, boolean applyBottom) {
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            int l = 0, t = 0, r = 0, b = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                l = bars.left;
                t = bars.top;
                r = bars.right;
                b = bars.bottom;
            } else {
                l = insets.getSystemWindowInsetLeft();
                t = insets.getSystemWindowInsetTop();
                r = insets.getSystemWindowInsetRight();
                b = insets.getSystemWindowInsetBottom();
            }
            view.setPadding(left + l, top + (applyTop ? t : 0), right + r,
                    bottom + (applyBottom ? b : 0));
            return insets;
        });
        root.requestApplyInsets();
    }
}
