/*
 * Builds a bottom-anchored dialog. show assembles a column with rounded top corners, an optional
 * heading and the content inside a height-capped ScrollView, then makes the window transparent,
 * bottom-aligned and resized for the keyboard. Width, right-to-left direction and the reveal
 * animation are applied only after the dialog is shown. The showChoices overloads fill in defaults
 * and end in one method that turns the options into tappable rows and hands them to show.
 */
package ir.jalderex.cornellnotes;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.IntConsumer;

final class JazveBottomSheet {
    private JazveBottomSheet() {}

    static Dialog show(Context context, JazveTheme theme, String title, View content) {
        JazveViews ui = new JazveViews(context, theme);
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout host = ui.column();
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(theme.surface);
        float r = ui.dp(26);
        // Radii come in pairs for top-left, top-right, bottom-right and bottom-left, so only the
        // top corners are rounded.
        bg.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        // At least 1 px, so the border never vanishes when the dp value rounds to zero.
        bg.setStroke(Math.max(1, ui.dp(1)), theme.line);
        host.setBackground(bg);
        int padding = ui.dp(16), bottomPadding = ui.dp(20);
        host.setPadding(padding, padding, padding, bottomPadding);
        JazveDialogs.applySafeInsets(host, padding, padding, padding, bottomPadding, false, true);
        if (title != null && !title.trim().isEmpty()) {
            TextView heading = ui.text(title, 20, true);
            heading.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            heading.setPaddingRelative(ui.dp(4), 0, ui.dp(4), ui.dp(12));
            // setAccessibilityHeading exists only from API 28.
            if (Build.VERSION.SDK_INT >= 28) heading.setAccessibilityHeading(true);
            host.addView(heading);
        }
        if (content != null) {
            ScrollView scroll = new ScrollView(context) {
                @Override protected void onMeasure(int widthSpec, int heightSpec) {
                    // Recomputed on every measure pass, so the cap follows rotation and window
                    // size changes.
                    int screenHeight = Build.VERSION.SDK_INT >= 30
                            ? ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                            .getCurrentWindowMetrics().getBounds().height()
                            : context.getResources().getDisplayMetrics().heightPixels;
                    int keepVisible = ui.dp(110);
                    if (Build.VERSION.SDK_INT >= 30 && context instanceof Activity) {
                        WindowInsets insets = ((Activity) context).getWindow().getDecorView().getRootWindowInsets();
                        if (insets != null) {
                            Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                                    | WindowInsets.Type.displayCutout());
                            // When insets are available, the strip kept visible grows to cover the
                            // system bars and display cutout plus dp(88).
                            keepVisible = Math.max(keepVisible, bars.top + bars.bottom + ui.dp(88));
                        }
                    }
                    // Example: a 2000 px screen with keepVisible at 300 px gives min(1360, 1700) =
                    // 1360. The cap is never below dp(160), and a tighter limit from the parent's
                    // measure spec wins.
                    int max = Math.max(ui.dp(160), Math.min((int)(screenHeight * 0.68f), screenHeight - keepVisible));
                    if (MeasureSpec.getMode(heightSpec) != MeasureSpec.UNSPECIFIED)
                        max = Math.min(max, MeasureSpec.getSize(heightSpec));
                    // AT_MOST lets short content keep its natural height while longer content
                    // scrolls.
                    super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST));
                }
            };
            scroll.setVerticalScrollBarEnabled(false);
            // -1 is MATCH_PARENT and -2 is WRAP_CONTENT, in width-then-height order.
            scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
            host.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
        }
        dialog.setContentView(host);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background leaves only the rounded drawable visible.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            // From API 30 the window no longer fits itself inside the system bars, which are then
            // reported to the views as insets.
            if (Build.VERSION.SDK_INT >= 30) window.setDecorFitsSystemWindows(false);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        dialog.show();
        // Width and direction are set after show(), once the window and its decor view are in
        // place.
        if (window != null) {
            int screen = Build.VERSION.SDK_INT >= 30
                    ? ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                    .getCurrentWindowMetrics().getBounds().width()
                    : context.getResources().getDisplayMetrics().widthPixels;
            // Full screen width up to dp(560), with the height wrapping the content.
            window.setLayout(Math.min(screen, ui.dp(560)), -2);
            JazveBidi.rtl(window.getDecorView());
            JazveBidi.dialogTree(host);
        }
        host.requestApplyInsets();
        JazveMotion.revealSheet(host);
        return dialog;
    }

    static Dialog showChoices(Context context, JazveTheme theme, String title, String[] options, IntConsumer done) {
        return showChoices(context, theme, title, null, options, done);
    }

    static Dialog showChoices(Context context, JazveTheme theme, String title, String message, String[] options, IntConsumer done) {
        return showChoices(context, theme, title, message, options, -1, done);
    }

    static Dialog showChoices(Context context, JazveTheme theme, String title, String message,
                              String[] options, int selected, IntConsumer done) {
        return showChoices(context, theme, title, message, options, null, selected, done);
    }

    static Dialog showChoices(Context context, JazveTheme theme, String title, String message,
                              String[] options, JazveIcon.Kind[] icons, int selected, IntConsumer done) {
        JazveViews ui = new JazveViews(context, theme);
        LinearLayout list = ui.column();
        if (message != null && !message.trim().isEmpty()) {
            TextView body = ui.text(message, 14, false);
            body.setTextColor(theme.muted);
            body.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            body.setPaddingRelative(ui.dp(4), 0, ui.dp(4), ui.dp(8));
            list.addView(body);
        }
        // The row lambdas need the dialog, which exists only after show; holder[0] is filled at
        // the end, before any row can be tapped.
        Dialog[] holder = new Dialog[1];
        for (int i = 0; i < options.length; i++) {
            if (i > 0) {
                View divider = new View(context);
                divider.setBackgroundColor(theme.line);
                list.addView(divider, new LinearLayout.LayoutParams(-1, 1));
            }
            int value = i;
            // A missing or short icons array leaves the remaining rows without an icon.
            JazveIcon.Kind icon = icons != null && value < icons.length ? icons[value] : null;
            // Dismisses first, then reports the zero-based option index to done.
            LinearLayout row = ui.listAction(icon, options[value], () -> {
                holder[0].dismiss();
                done.accept(value);
            });
            // The shorter overloads pass -1 for selected, which matches no row.
            if (value == selected) {
                row.setSelected(true);
                row.setBackground(ui.ripple(theme.tint, 8));
                JazveIcon check = new JazveIcon(context, JazveIcon.Kind.CHECK, theme.accentText);
                // The check mark is hidden from accessibility because the row's selected state
                // already conveys it.
                check.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                row.addView(check, new LinearLayout.LayoutParams(ui.dp(20), ui.dp(20)));
            }
            list.addView(row);
        }
        holder[0] = show(context, theme, title, list);
        return holder[0];
    }
}
