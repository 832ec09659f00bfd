/*
 * Builds the shared window chrome for the office-style editors: a title-less dialog whose vertical
 * right-to-left root holds a title bar, toolbar rows, a status bar and separators, plus helpers
 * that copy a picked gallery image into the cache and save a file to the device's Downloads
 * folder. A caller gets a WindowHost from createWindow, adds rows to its frameRoot, then calls
 * showWindow, which shows the dialog and sizes it through applyWindowBounds. The fullscreen button
 * in the title bar flips the host's fullscreen flag and re-sizes the window. Every sketch-style
 * background takes a fresh value from the shared SEED counter. File work runs on background
 * threads, and results come back through the main-thread handler.
 */
package ir.jalderex.cornellnotes;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;

/**
 * ابزارهای مشترک پنجره‌های آفیس: پنجرهٔ دیالوگی، نوارها، دکمه‌ها و ذخیره در دانلودها.
 */
final class OfficeSuiteChrome {
    /**
     * Background threads post their toasts and callbacks through this handler so they run on the
     * UI thread, where views and Toast must be used.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Each sketch background takes the next value from this counter, so the first drawable gets
     * 901 and every later one a new, distinct seed; the atomic increment keeps values unique even
     * if callers run on several threads.
     */
    private static final java.util.concurrent.atomic.AtomicInteger SEED =
            new java.util.concurrent.atomic.AtomicInteger(900);

    /**
     * Only static helpers live here, so the class is never instantiated.
     */
    private OfficeSuiteChrome() {
    }

    /** نگه‌دارندهٔ Dialog، ریشهٔ محتوا و وضعیت تمام صفحه. */
    static final class WindowHost {
        final Context context;
        final Dialog dialog;
        final LinearLayout frameRoot;
        /**
         * Null until bindFullscreenButton runs; updateFsVisual skips all work while it is null.
         */
        private View fullscreenButton;
        final JazveTheme theme;
        /**
         * Starts false, so the first applyWindowBounds call from showWindow gives the windowed
         * card layout.
         */
        boolean fullscreen = false;

        /**
         * Only stores the references; no window setup happens until showWindow and
         * applyWindowBounds.
         */
        WindowHost(Context context, Dialog dialog, LinearLayout frameRoot, JazveTheme theme) {
            this.context = context;
            this.dialog = dialog;
            this.frameRoot = frameRoot;
            this.theme = theme;
        }

        /**
         * The visual is refreshed right away so the icon and its description match the current
         * flag, even if the flag was toggled before binding.
         */
        void bindFullscreenButton(View button) {
            fullscreenButton = button;
            updateFsVisual();
        }

        /**
         * The window is resized before the icon is redrawn, so both reflect the new flag value.
         */
        void toggleFullscreen() {
            fullscreen = !fullscreen;
            applyWindowBounds();
            updateFsVisual();
        }

        /**
         * Only a FullscreenIconView can show the expanded or collapsed shape; any other non-null
         * view still gets the matching content description.
         */
        private void updateFsVisual() {
            if (fullscreenButton instanceof FullscreenIconView) {
                ((FullscreenIconView) fullscreenButton).setExpanded(fullscreen);
            }
            if (fullscreenButton != null) {
                fullscreenButton.setContentDescription(fullscreen
                        ? "خروج از تمام صفحه"
                        : "تمام صفحه");
            }
        }

        /** اندازه، پس‌زمینه و تیرگی پنجره را بر پایهٔ حالت تمام صفحه و جهت صفحه تنظیم می‌کند. */
        void applyWindowBounds() {
            // The dialog may have no window yet, and then no sizing is possible, so the method
            // returns without change.
            Window window = dialog.getWindow();
            if (window == null) {
                return;
            }
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            float density = metrics.density;

            if (fullscreen) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // On API 30 and above the dialog content is laid out behind the system bars;
                    // the insets are then handled through JazveDialogs.applySafeInsets below.
                    window.setDecorFitsSystemWindows(false);
                }
                frameRoot.setBackgroundColor(theme.background);
                frameRoot.setElevation(0f);
                JazveDialogs.applySafeInsets(frameRoot, 0, 0, 0, 0, true, true);
                window.setLayout(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT);
                window.setDimAmount(0f);
                // Asks for a new insets pass so frameRoot receives the current insets right after
                // the switch instead of waiting for the next system change.
                frameRoot.requestApplyInsets();
            } else {
                // Removing the insets listener stops inset passes from changing frameRoot's
                // padding, so the fixed border padding set below stays in place in windowed mode.
                frameRoot.setOnApplyWindowInsetsListener(null);
                frameRoot.setBackground(SketchSurface.card(context, theme, 16f, SEED.incrementAndGet()));
                // The border is 3dp in pixels; at density 2.75 that is round(8.25) = 8 px on every
                // side.
                int border = Math.round(3f * density);
                frameRoot.setPadding(border, border, border, border);
                frameRoot.setElevation(14f * density);

                // A square screen counts as portrait, because only a width strictly greater than
                // the height gives landscape.
                boolean landscape = metrics.widthPixels > metrics.heightPixels;
                // The vertical reserve is at least 48dp; when the host activity's insets are
                // readable it grows to the top and bottom bar heights plus 16dp, whichever is
                // larger.
                int safeVertical = Math.round(48f * density);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        && context instanceof Activity) {
                    // Insets are read from the host activity's decor view, not from the dialog;
                    // getRootWindowInsets returns null while that view is not attached, and the
                    // 48dp floor is then kept.
                    android.view.WindowInsets insets = ((Activity) context).getWindow()
                            .getDecorView().getRootWindowInsets();
                    if (insets != null) {
                        android.graphics.Insets bars = insets.getInsets(
                                android.view.WindowInsets.Type.systemBars()
                                        | android.view.WindowInsets.Type.displayCutout());
                        safeVertical = Math.max(
                                safeVertical,
                                bars.top + bars.bottom + Math.round(16f * density));
                    }
                }
                // Width is 90% of the screen in landscape and 95% in portrait; for example, 1080
                // px in portrait gives round(1026.0) = 1026 px.
                int width = Math.round(metrics.widthPixels * (landscape ? 0.90f : 0.95f));
                int viewportHeight = metrics.heightPixels - safeVertical;
                int wanted = Math.round(metrics.heightPixels
                        * (landscape ? 0.87f : 0.88f));
                // Height is never more than wanted, and is otherwise the larger of 280dp and the
                // space left after the reserve. Example: portrait 1080x2400 at density 2.75 with
                // bars 100+66: reserve = max(132, 166+44) = 210, viewport = 2190, wanted = 2112,
                // so height = min(2112, max(770, 2190)) = 2112.
                int height = Math.min(
                        wanted,
                        Math.max(Math.round(280f * density), viewportHeight));
                window.setLayout(width, height);
                // The dim behind the dialog is used only in windowed mode; fullscreen sets it to
                // zero because nothing shows behind the window.
                window.setDimAmount(0.36f);
            }
            // Centering is applied in both modes, so a windowed dialog sits in the middle of the
            // screen.
            window.setGravity(android.view.Gravity.CENTER);
        }
    }

    /**
     * Draws the fullscreen toggle as four corner brackets: pointing outward while collapsed and
     * folded inward once expanded.
     */
    private static final class FullscreenIconView extends View {
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean expanded = false;

        FullscreenIconView(Context context, JazveTheme theme) {
            super(context);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            strokePaint.setStrokeJoin(Paint.Join.ROUND);
            // The stroke is 1.8dp wide, scaled by screen density, so the line weight looks the
            // same on every screen.
            strokePaint.setStrokeWidth(context.getResources().getDisplayMetrics().density * 1.8f);
            strokePaint.setColor(theme.ink);
        }

        /**
         * invalidate schedules a new onDraw, so the shape changes on the next frame.
         */
        void setExpanded(boolean expanded) {
            this.expanded = expanded;
            invalidate();
        }

        @Override
        protected void onDraw(android.graphics.Canvas canvas) {
            // Padding and arm length both come from the width and are used on both axes, so the
            // icon keeps its shape only in the square 16dp slot it is given; at 32 px, pad = 5.12
            // and arm = 8.96.
            float w = getWidth();
            float h = getHeight();
            float pad = w * 0.16f;
            float arm = w * 0.28f;

            // Collapsed state: each corner gets an L whose elbow sits at the view's padded corner
            // and whose arms point inward along the edges.
            if (!expanded) {
                canvas.drawLine(pad, pad, pad + arm, pad, strokePaint);
                canvas.drawLine(pad, pad, pad, pad + arm, strokePaint);
                canvas.drawLine(w - pad, pad, w - pad - arm, pad, strokePaint);
                canvas.drawLine(w - pad, pad, w - pad, pad + arm, strokePaint);
                canvas.drawLine(pad, h - pad, pad + arm, h - pad, strokePaint);
                canvas.drawLine(pad, h - pad, pad, h - pad - arm, strokePaint);
                canvas.drawLine(w - pad, h - pad, w - pad - arm, h - pad, strokePaint);
                canvas.drawLine(w - pad, h - pad, w - pad, h - pad - arm, strokePaint);
            } else {
                // Expanded state: each elbow moves inward to pad + arm, and its arms reach back
                // toward the edges, giving the inverted "exit fullscreen" brackets.
                float corner = pad + arm;
                canvas.drawLine(pad, corner, corner, corner, strokePaint);
                canvas.drawLine(corner, pad, corner, corner, strokePaint);
                canvas.drawLine(w - pad, corner, w - corner, corner, strokePaint);
                canvas.drawLine(w - corner, pad, w - corner, corner, strokePaint);
                canvas.drawLine(pad, h - corner, corner, h - corner, strokePaint);
                canvas.drawLine(corner, h - pad, corner, h - corner, strokePaint);
                canvas.drawLine(w - pad, h - corner, w - corner, h - corner, strokePaint);
                canvas.drawLine(w - corner, h - pad, w - corner, h - corner, strokePaint);
            }
        }
    }

    /** Dialog بدون عنوان با ریشهٔ عمودی راست‌به‌چپ می‌سازد. */
    static WindowHost createWindow(Context context, JazveTheme theme) {
        // The no-title feature must be requested before any content is set on the dialog, which
        // showWindow does later.
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout frameRoot = new LinearLayout(context);
        frameRoot.setOrientation(LinearLayout.VERTICAL);
        // RTL direction makes every row added to frameRoot lay out from the right edge.
        frameRoot.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        return new WindowHost(context, dialog, frameRoot, theme);
    }

    static void showWindow(WindowHost host) {
        // The caller must have filled frameRoot before this call; the content view is set here,
        // not in createWindow.
        host.dialog.setContentView(host.frameRoot);
        Window window = host.dialog.getWindow();
        if (window != null) {
            // A transparent window background lets only frameRoot's own card or fill show, so the
            // sketch card edges are not drawn over a default dialog frame.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // With adjust-resize the dialog shrinks when the soft keyboard opens, instead of
            // having its lower part hidden.
            window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        host.dialog.show();
        // Bounds are applied after show, as the last step, so the size and dim chosen for the
        // current mode are what the showing window uses.
        host.applyWindowBounds();
    }

    /** نوار بالا: آیکن کاشی + عنوان + کپسول نوع + دکمه‌های اختیاری + تمام صفحه + ضربدر. */
    static LinearLayout buildTitleBar(
            WindowHost host,
            JazveViews ui,
            JazveIcon.Kind kind,
            String badge,
            String title,
            View extraLeading,
            File downloadableFile,
            String downloadExtension,
            Runnable onShare
    ) {
        // A fixed file is wrapped in a supplier so both overloads share one builder; a null file
        // stays null, which leaves out the download button.
        return buildTitleBar(
                host, ui, kind, badge, title, extraLeading,
                downloadableFile == null ? null : () -> downloadableFile,
                downloadExtension, onShare);
    }

    static LinearLayout buildTitleBar(
            WindowHost host,
            JazveViews ui,
            JazveIcon.Kind kind,
            String badge,
            String title,
            View extraLeading,
            java.util.function.Supplier<File> downloadableFile,
            String downloadExtension,
            Runnable onShare
    ) {
        Context context = host.context;
        JazveTheme theme = host.theme;

        // Children are added in order (tile, title, badge, optional leading view, download, share,
        // fullscreen, close) and, under RTL, lay out from the right.
        LinearLayout bar = ui.row();
        bar.setBackgroundColor(theme.surface);
        bar.setPadding(ui.dp(10f), ui.dp(7f), ui.dp(10f), ui.dp(7f));
        bar.setGravity(Gravity.CENTER_VERTICAL);

        FrameLayout tile = new FrameLayout(context);
        // The file-kind tile always uses the active amber background, so it looks the same as a
        // selected tool button.
        tile.setBackground(SketchSurface.amberActive(context, theme, 9f, SEED.incrementAndGet()));
        JazveIcon icon = new JazveIcon(context, kind, theme.dark ? 0xFFFFAE6B : 0xFF8C2E0E);
        tile.addView(icon, new FrameLayout.LayoutParams(ui.dp(16f), ui.dp(16f), Gravity.CENTER));
        bar.addView(tile, new LinearLayout.LayoutParams(ui.dp(32f), ui.dp(32f)));

        // When title is null the badge text is shown as the title.
        TextView name = ui.text(title == null ? badge : title, 13.5f, true);
        name.setTextColor(theme.ink);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 gives the title all space the fixed 32dp buttons leave, so a
        // long title is ellipsized instead of pushing buttons off the bar.
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        nameParams.setMarginStart(ui.dp(9f));
        nameParams.setMarginEnd(ui.dp(6f));
        bar.addView(name, nameParams);

        TextView kindChip = ui.text(badge, 10f, true);
        kindChip.setTextColor(theme.accentText);
        kindChip.setPadding(ui.dp(7f), ui.dp(3f), ui.dp(7f), ui.dp(3f));
        kindChip.setBackground(SketchSurface.card(context, theme, 8f, SEED.incrementAndGet()));
        bar.addView(kindChip, mEnd(ui, 6));

        // The extra view is forced to the same 32dp square as the other buttons, whatever layout
        // params it had before.
        if (extraLeading != null) {
            LinearLayout.LayoutParams leadingParams = new LinearLayout.LayoutParams(ui.dp(32f), ui.dp(32f));
            leadingParams.setMarginEnd(ui.dp(5f));
            bar.addView(extraLeading, leadingParams);
        }

        if (downloadableFile != null) {
            FrameLayout download = makeIconBtn(context, ui, theme, JazveIcon.Kind.DOWNLOAD, false, "دانلود فایل");
            // The supplier is only read on click, so a file written after the bar was built is
            // still the one saved; the title becomes the saved file's name.
            download.setOnClickListener(v -> {
                JazveMotion.hapticTap(v);
                saveToDeviceDownloads(context, downloadableFile.get(), title, downloadExtension);
            });
            LinearLayout.LayoutParams downloadParams = new LinearLayout.LayoutParams(ui.dp(32f), ui.dp(32f));
            downloadParams.setMarginEnd(ui.dp(5f));
            bar.addView(download, downloadParams);
        }
        if (onShare != null) {
            FrameLayout share = makeIconBtn(context, ui, theme, JazveIcon.Kind.SHARE, false, "اشتراک گذاری یا اپ بیرونی");
            share.setOnClickListener(v -> {
                JazveMotion.hapticTap(v);
                onShare.run();
            });
            LinearLayout.LayoutParams shareParams = new LinearLayout.LayoutParams(ui.dp(32f), ui.dp(32f));
            shareParams.setMarginEnd(ui.dp(5f));
            bar.addView(share, shareParams);
        }
        // The host is bound to the inner icon view, not the frame, so setExpanded can redraw it;
        // the frame only receives the clicks.
        FullscreenIconView fullscreenIcon = new FullscreenIconView(context, theme);
        FrameLayout fullscreen = new FrameLayout(context);
        fullscreen.setBackground(sketchBtnBg(context, theme, false));
        fullscreen.addView(fullscreenIcon, new FrameLayout.LayoutParams(ui.dp(16f), ui.dp(16f), Gravity.CENTER));
        fullscreen.setOnClickListener(v -> {
            JazveMotion.hapticTap(v);
            host.toggleFullscreen();
        });
        host.bindFullscreenButton(fullscreenIcon);
        LinearLayout.LayoutParams fsParams = new LinearLayout.LayoutParams(ui.dp(32f), ui.dp(32f));
        fsParams.setMarginEnd(ui.dp(5f));
        bar.addView(fullscreen, fsParams);
        TextView closeButton = ui.text("×", 17f, true);
        closeButton.setTextColor(theme.ink);
        closeButton.setGravity(Gravity.CENTER);
        closeButton.setContentDescription("بستن");
        closeButton.setBackground(sketchBtnBg(context, theme, false));
        // Closing dismisses the dialog directly; no other cleanup is done here.
        closeButton.setOnClickListener(v -> {
            JazveMotion.hapticTap(v);
            host.dialog.dismiss();
        });
        bar.addView(closeButton, new LinearLayout.LayoutParams(ui.dp(32f), ui.dp(32f)));
        return bar;
    }

    /** ردیف نوار ابزار. */
    static LinearLayout buildToolbarRow(Context context, JazveViews ui, JazveTheme theme) {
        LinearLayout row = ui.row();
        // In dark themes the toolbar uses the raised color, and in light themes the page
        // background, so it stands apart from the surface-colored title and status bars.
        row.setBackgroundColor(theme.dark ? theme.raised : theme.background);
        row.setPadding(ui.dp(10f), ui.dp(5f), ui.dp(10f), ui.dp(5f));
        row.setGravity(Gravity.CENTER_VERTICAL);
        return row;
    }

    /** ردیف نوار وضعیت پایین. */
    static LinearLayout buildStatusBar(Context context, JazveViews ui, JazveTheme theme) {
        LinearLayout row = ui.row();
        row.setBackgroundColor(theme.surface);
        row.setPadding(ui.dp(10f), ui.dp(5f), ui.dp(10f), ui.dp(5f));
        row.setGravity(Gravity.CENTER_VERTICAL);
        return row;
    }

    static View hairlineH(Context context, JazveTheme theme) {
        View line = new View(context);
        line.setBackgroundColor(theme.dark ? theme.line : 0x55192A4C);
        // The separator is exactly 1 px tall at every density, not 1dp.
        line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        return line;
    }

    /** خط عمودی جداکنندهٔ گروه‌های دکمه. */
    static View groupSep(Context context, JazveViews ui, JazveTheme theme) {
        View line = new View(context);
        line.setBackgroundColor(theme.dark ? theme.line : 0x44192A4C);
        // One pixel wide and 20dp tall; the 7dp margins on both sides leave space between button
        // groups.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(1, ui.dp(20f));
        params.setMarginStart(ui.dp(7f));
        params.setMarginEnd(ui.dp(7f));
        line.setLayoutParams(params);
        return line;
    }

    /** دکمهٔ ۳۲dp با آیکن؛ فعال: پس‌زمینهٔ کهربایی و آیکن رنگی. */
    static FrameLayout makeIconBtn(Context context, JazveViews ui, JazveTheme theme,
                                   JazveIcon.Kind kind, boolean active, String label) {
        FrameLayout btn = new FrameLayout(context);
        btn.setContentDescription(label);
        btn.setBackground(sketchBtnBg(context, theme, active));
        // Active buttons take the accent icon color and the amber background; inactive ones use
        // the theme ink and the plain card.
        int color = active ? (theme.dark ? 0xFFFFAE6B : 0xFF8C2E0E) : theme.ink;
        btn.addView(new JazveIcon(context, kind, color),
                new FrameLayout.LayoutParams(ui.dp(16f), ui.dp(16f), Gravity.CENTER));
        btn.setLayoutParams(new LinearLayout.LayoutParams(ui.dp(32f), ui.dp(32f)));
        // Spring press feedback is attached here, so callers only need to add a click listener.
        JazveMotion.attachSpringPress(btn);
        return btn;
    }

    /** دکمهٔ ابزار حرفی با وزن و حالت کج دلخواه. */
    static TextView makeToolGlyph(Context context, JazveViews ui, JazveTheme theme, String glyph,
                                   boolean active, boolean bold, boolean italic, String label) {
        TextView btn = new TextView(context);
        btn.setText(glyph);
        btn.setContentDescription(label);
        btn.setTextSize(13f);
        btn.setGravity(Gravity.CENTER);
        btn.setTextColor(active ? (theme.dark ? 0xFFFFAE6B : 0xFF8C2E0E) : theme.ink);
        // Weight comes from the ui's bold or regular typeface, and italic is added as a style on
        // top of it.
        btn.setTypeface(bold ? ui.bold : ui.regular, italic ? Typeface.ITALIC : Typeface.NORMAL);
        btn.setBackground(sketchBtnBg(context, theme, active));
        btn.setPadding(ui.dp(7f), 0, ui.dp(7f), 0);
        // Minimum width keeps one-letter glyphs near the width of the 32dp icon buttons, while
        // longer text can widen the button.
        btn.setMinWidth(ui.dp(31f));
        btn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ui.dp(30f)));
        JazveMotion.attachSpringPress(btn);
        return btn;
    }

    /** چیپ متنی نوار ابزار. */
    static TextView makeComboChip(Context context, JazveViews ui, JazveTheme theme, String text, boolean active) {
        TextView chip = ui.text(text, 11.5f, true);
        chip.setTextColor(active ? (theme.dark ? 0xFFFFAE6B : 0xFF8C2E0E) : theme.ink);
        chip.setGravity(Gravity.CENTER_VERTICAL);
        chip.setPadding(ui.dp(10f), ui.dp(4f), ui.dp(10f), ui.dp(4f));
        chip.setBackground(sketchBtnBg(context, theme, active));
        chip.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ui.dp(30f)));
        JazveMotion.attachSpringPress(chip);
        return chip;
    }

    /** گروه − درصد + در نوار وضعیت. */
    static LinearLayout buildZoomGroup(Context context, JazveViews ui, JazveTheme theme, int percent,
                                       Runnable onOut, Runnable onReset, Runnable onIn) {
        LinearLayout group = ui.row();
        group.setGravity(Gravity.CENTER_VERTICAL);
        // The minus sign is the Unicode minus character, not a hyphen.
        TextView zoomOut = makeMiniStatusBtn(context, ui, theme, "\u2212");
        zoomOut.setContentDescription("کوچک نمایی");
        zoomOut.setOnClickListener(v -> {
            JazveMotion.hapticTap(v);
            onOut.run();
        });
        // The percent label must stay the second child (index 1), because updateZoomGroupPercent
        // finds it only by that position.
        TextView percentLabel = makeMiniStatusBtn(context, ui, theme, percent + "%");
        percentLabel.setContentDescription("بازنشانی زوم");
        percentLabel.setOnClickListener(v -> {
            JazveMotion.hapticTap(v);
            onReset.run();
        });
        TextView zoomIn = makeMiniStatusBtn(context, ui, theme, "+");
        zoomIn.setContentDescription("بزرگ نمایی");
        zoomIn.setOnClickListener(v -> {
            JazveMotion.hapticTap(v);
            onIn.run();
        });
        group.addView(zoomOut);
        group.addView(percentLabel, mStart(ui, 4));
        group.addView(zoomIn, mStart(ui, 4));
        return group;
    }

    /** همگام‌سازی برچسب درصد گروه زوم بدون ساخت دوبارهٔ نوار وضعیت. */
    static void updateZoomGroupPercent(LinearLayout group, int percent) {
        // A null group, too few children or a non-text second child is skipped without error, so a
        // caller can pass a group that was never built.
        if (group == null || group.getChildCount() < 2
                || !(group.getChildAt(1) instanceof TextView)) {
            return;
        }
        TextView label = (TextView) group.getChildAt(1);
        label.setText(percent + "%");
    }

    /**
     * Status buttons get a smaller card and no spring press, unlike the toolbar buttons.
     */
    private static TextView makeMiniStatusBtn(Context context, JazveViews ui, JazveTheme theme, String text) {
        TextView btn = ui.text(text, 11f, true);
        btn.setTextColor(theme.ink);
        btn.setGravity(Gravity.CENTER);
        btn.setPadding(ui.dp(7f), ui.dp(2f), ui.dp(7f), ui.dp(2f));
        btn.setMinWidth(ui.dp(26f));
        btn.setBackground(SketchSurface.card(context, theme, 7f, SEED.incrementAndGet()));
        return btn;
    }

    /** بخش متنی تک‌خطی نوار وضعیت. */
    static TextView makeStatusSegment(Context context, JazveViews ui, JazveTheme theme, String text) {
        TextView segment = ui.text(text, 11f, false);
        segment.setTextColor(theme.muted);
        segment.setSingleLine(true);
        return segment;
    }

    /** پس‌زمینهٔ اسکچی دکمهٔ ابزار: کارت عادی یا کهربایی فعال. */
    static Drawable sketchBtnBg(Context context, JazveTheme theme, boolean active) {
        // One seed is drawn per call, so every button background gets a distinct sketch.
        int seed = SEED.incrementAndGet();
        return active
                ? SketchSurface.amberActive(context, theme, 9f, seed)
                : SketchSurface.card(context, theme, 9f, seed);
    }

    /** همان پس‌زمینهٔ اسکچی دکمه با کانتکست JazveViews. */
    static Drawable flatBtnBg(JazveViews ui, JazveTheme theme, boolean active) {
        // Same result as sketchBtnBg, but the context is taken from the JazveViews instance.
        return active
                ? SketchSurface.amberActive(ui.context, theme, 9f, SEED.incrementAndGet())
                : SketchSurface.card(ui.context, theme, 9f, SEED.incrementAndGet());
    }

    /**
     * Wrap-content params with an end margin given in dp and converted through ui.dp.
     */
    static LinearLayout.LayoutParams mEnd(JazveViews ui, int dpValue) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMarginEnd(ui.dp(dpValue));
        return params;
    }

    static LinearLayout.LayoutParams mStart(JazveViews ui, int dpValue) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMarginStart(ui.dp(dpValue));
        return params;
    }

    /** اندازهٔ ۳۲dp دکمهٔ آیکنی با حاشیهٔ آغاز. */
    static LinearLayout.LayoutParams iconStart(JazveViews ui, int startDp) {
        // Fixed 32dp square with a start margin, matching the size makeIconBtn gives its buttons.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ui.dp(32f), ui.dp(32f));
        params.setMarginStart(ui.dp(startDp));
        return params;
    }

    /** انتخاب تصویر گالری و کپی آن در کش. */
    static void pickGalleryImage(Context context, java.util.function.Consumer<File> onPicked) {
        // With no context there is nothing to show a message on, so the call does nothing.
        if (context == null) {
            return;
        }
        // Only MainActivity offers the picker; any other context, or a missing callback, gets a
        // toast and no picker.
        if (!(context instanceof MainActivity) || onPicked == null) {
            Toast.makeText(context, "انتخاب عکس در این صفحه ممکن نیست", Toast.LENGTH_SHORT).show();
            return;
        }
        ((MainActivity) context).communityPickFile("image/*", uri -> {
            // A null uri means nothing was chosen, so nothing is shown or called.
            if (uri == null) {
                return;
            }
            // The copy runs on its own thread so reading a large image does not block the UI.
            new Thread(() -> {
                File copied = null;
                try {
                    String type = context.getContentResolver().getType(uri);
                    // Only a MIME type that contains "jpeg" gives ".jpg"; any other type, or none,
                    // is saved with ".png", e.g. image/webp becomes ".png".
                    String extension = type != null && type.contains("jpeg") ? "jpg" : "png";
                    File dir = new File(context.getCacheDir(), "office_picked");
                    if (!dir.isDirectory()) {
                        dir.mkdirs();
                    }
                    // The millisecond timestamp makes each copy's name different from earlier
                    // picks in the same folder.
                    copied = new File(dir, "img_" + System.currentTimeMillis() + "." + extension);
                    try (InputStream input = context.getContentResolver().openInputStream(uri);
                         java.io.OutputStream output = new java.io.FileOutputStream(copied)) {
                        // A null stream is turned into an exception so the catch below handles it
                        // like any other read failure.
                        if (input == null) {
                            throw new IllegalStateException("Cannot open selected image");
                        }
                        byte[] buffer = new byte[32 * 1024];
                        int read;
                        while ((read = input.read(buffer)) >= 0) {
                            output.write(buffer, 0, read);
                        }
                    }
                    // A copy under 32 bytes counts as failed, so an empty or cut-off read reports
                    // an error instead of handing back a useless file.
                    if (copied.length() < 32) {
                        copied = null;
                    }
                } catch (Throwable ignored) {
                    // Any failure, including errors, clears the result; the user then sees the
                    // toast and the callback is not called.
                    copied = null;
                }
                final File result = copied;
                // Both the callback and the toast run on the main thread.
                MAIN.post(() -> {
                    if (result != null) {
                        onPicked.accept(result);
                    } else {
                        Toast.makeText(context, "خواندن عکس انتخاب شده ممکن نشد",
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }, "pick-img-copy").start();
        });
    }

    /**
     * Checks and name building run on the calling thread; only the copy runs on the background
     * thread, and its result comes back as a toast.
     */
    static void saveToDeviceDownloads(Context context, File sourceFile, String title, String extension) {
        if (context == null) {
            return;
        }
        // A missing file or a directory path is reported to the user at once, and no thread is
        // started.
        if (sourceFile == null || !sourceFile.isFile()) {
            Toast.makeText(context, "فایل آماده دانلود نیست", Toast.LENGTH_SHORT).show();
            return;
        }
        // Blank or null extensions default to pdf; otherwise e.g. " .PPTX " becomes "pptx" after
        // trim, lower-casing and dot removal.
        String clean = extension == null || extension.trim().isEmpty()
                ? "pdf" : extension.trim().toLowerCase().replace(".", "");
        String baseName = title == null ? "jozvesho_file" : title;
        // Characters not allowed in file names become spaces, then runs of whitespace collapse;
        // e.g. "Notes: ch1/2" becomes "Notes ch1 2".
        baseName = baseName.replaceAll("[\\\\/:*?\"<>|]", " ").replaceAll("\\s+", " ").trim();
        if (baseName.isEmpty()) {
            baseName = "jozvesho_file";
        }
        // Names are cut to 70 characters and trimmed again, so a cut that ends in a space leaves
        // no trailing blank.
        if (baseName.length() > 70) {
            baseName = baseName.substring(0, 70).trim();
        }
        // A title that already ends with the extension is not given it a second time: "report.pdf"
        // with pdf stays "report.pdf".
        String fileName = baseName.endsWith("." + clean) ? baseName : baseName + "." + clean;
        String mime = mimeForExt(clean);
        File source = sourceFile;
        Context appContext = context;
        new Thread(() -> {
            String error = null;
            try {
                // On API 29 and above the file is inserted through MediaStore into a subfolder of
                // Downloads, so no direct path to shared storage is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    android.content.ContentValues values = new android.content.ContentValues();
                    values.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                    values.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, mime);
                    values.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH,
                            android.os.Environment.DIRECTORY_DOWNLOADS + "/Jozvesho");
                    android.net.Uri insert = appContext.getContentResolver().insert(
                            android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                    // A null uri from insert means no entry was made, so it is raised as an error
                    // to reach the failure toast.
                    if (insert == null) {
                        throw new IllegalStateException("MediaStore insert failed");
                    }
                    try (InputStream in = new java.io.FileInputStream(source);
                         java.io.OutputStream out = appContext.getContentResolver().openOutputStream(insert)) {
                        if (out == null) {
                            throw new IllegalStateException("OutputStream null");
                        }
                        byte[] buf = new byte[32 * 1024];
                        int n;
                        while ((n = in.read(buf)) >= 0) {
                            out.write(buf, 0, n);
                        }
                    }
                } else {
                    // Before API 29 the file is written straight into a subfolder of the public
                    // Downloads directory; the mkdirs result is not checked, and a missing folder
                    // shows up as an exception from FileOutputStream.
                    File dir = new File(android.os.Environment.getExternalStoragePublicDirectory(
                            android.os.Environment.DIRECTORY_DOWNLOADS), "Jozvesho");
                    if (!dir.isDirectory()) {
                        dir.mkdirs();
                    }
                    File target = new File(dir, fileName);
                    try (InputStream in = new java.io.FileInputStream(source);
                         java.io.OutputStream out = new java.io.FileOutputStream(target)) {
                        byte[] buf = new byte[32 * 1024];
                        int n;
                        while ((n = in.read(buf)) >= 0) {
                            out.write(buf, 0, n);
                        }
                    }
                }
            } catch (Throwable t) {
                error = t.getMessage();
            }
            final String message = error;
            // The result toast is posted to the main thread with the final file name or the caught
            // message.
            MAIN.post(() -> {
                if (message == null) {
                    Toast.makeText(appContext,
                            "در پوشه Downloads/Jozvesho ذخیره شد: " + fileName,
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(appContext, "خطا در دانلود فایل: " + message,
                            Toast.LENGTH_LONG).show();
                }
            });
        }, "office-download").start();
    }

    /**
     * Only exact lowercase extensions match, which saveToDeviceDownloads guarantees by cleaning
     * first; any other extension gets the generic binary type.
     */
    private static String mimeForExt(String extension) {
        if ("pdf".equals(extension)) {
            return "application/pdf";
        }
        if ("pptx".equals(extension)) {
            return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
        }
        if ("ppsx".equals(extension)) {
            return "application/vnd.openxmlformats-officedocument.presentationml.slideshow";
        }
        if ("xlsx".equals(extension)) {
            return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        }
        if ("docx".equals(extension)) {
            return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        }
        return "application/octet-stream";
    }

    /** خط‌کش افقی سند با درجه‌ها، شماره‌ها و نشانگرهای حاشیه. */
    static final class DocumentRulerView extends View {
        private final Paint bgPaint = new Paint();
        private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint triPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Screen density, used to turn every dp size in onDraw into pixels.
         */
        private final float dp;

        DocumentRulerView(Context context, JazveTheme theme) {
            super(context);
            dp = context.getResources().getDisplayMetrics().density;
            // The ruler strip uses its own fixed background pair, one for dark and one for light
            // themes, while ticks, labels and markers follow the theme colors.
            bgPaint.setColor(theme.dark ? 0xFF1E2422 : 0xFFF2ECE2);
            tickPaint.setColor(theme.muted);
            tickPaint.setStrokeWidth(1f * dp);
            textPaint.setColor(theme.muted);
            textPaint.setTextSize(9f * dp);
            textPaint.setTextAlign(Paint.Align.CENTER);
            triPaint.setColor(theme.accent);
        }

        @Override
        protected void onDraw(android.graphics.Canvas canvas) {
            super.onDraw(canvas);
            float width = getWidth();
            float height = getHeight();
            // Before layout the view has no size, so nothing is drawn.
            if (width <= 0 || height <= 0) {
                return;
            }
            canvas.drawRect(0, 0, width, height, bgPaint);

            // Margin is 8% of the width, capped at 48dp; at 1080 px and density 2.75, min(86.4,
            // 132) = 86.4 px.
            float margin = Math.min(width * 0.08f, 48f * dp);
            float left = margin;
            float right = width - margin;
            float usable = width - margin * 2f;

            // ناحیهٔ روشن میان دو حاشیه
            Paint pageArea = new Paint();
            pageArea.setColor(Color.argb(44, 255, 255, 255));
            canvas.drawRect(left, 2f * dp, right, height - 2f * dp, pageArea);

            // Major divisions aim for about 46dp each, clamped to 6..18; the example above gives
            // usable 907.2 / 126.5 ≈ 7.17, so 7 divisions of 129.6 px.
            int majorTicks = Math.max(6, Math.min(18, Math.round(usable / (46f * dp))));
            float step = usable / majorTicks;
            // Each division is split into quarters, and the loop runs through majorTicks * 4
            // inclusive, so the last tick lands exactly on the right margin.
            for (int i = 0; i <= majorTicks * 4; i++) {
                float x = left + i * step / 4f;
                if (i % 4 == 0) {
                    int index = i / 4;
                    // Numbers are drawn only inside the page (1 .. majorTicks - 1), so nothing is
                    // printed on either margin mark.
                    if (index > 0 && index < majorTicks) {
                        canvas.drawText(String.valueOf(index), x, height - 7f * dp, textPaint);
                    }
                    // Major ticks are 4dp tall and stay below the label baseline at 7dp; half
                    // ticks are 6dp and quarter ticks 3dp.
                    canvas.drawLine(x, height - 5f * dp, x, height - 1f * dp, tickPaint);
                } else if (i % 2 == 0) {
                    canvas.drawLine(x, height - 7f * dp, x, height - 1f * dp, tickPaint);
                } else {
                    canvas.drawLine(x, height - 4f * dp, x, height - 1f * dp, tickPaint);
                }
            }

            // The two accent triangles mark the left and right page margins on the bottom edge.
            drawTri(canvas, left, height - 2f * dp, 4.5f * dp);
            drawTri(canvas, right, height - 2f * dp, 4.5f * dp);
        }

        /**
         * Builds a filled triangle pointing up: base 2 × half wide on baseY and apex 1.4 × half
         * above it; a new Path is made on every call.
         */
        private void drawTri(android.graphics.Canvas canvas, float cx, float baseY, float half) {
            Path tri = new Path();
            tri.moveTo(cx, baseY - half * 1.4f);
            tri.lineTo(cx - half, baseY);
            tri.lineTo(cx + half, baseY);
            tri.close();
            canvas.drawPath(tri, triPaint);
        }
    }
}
