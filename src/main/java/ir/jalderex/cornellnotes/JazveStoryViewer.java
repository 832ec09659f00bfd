/*
 * Builds and shows a full-screen dialog that plays slides one at a time, each with its own
 * 7.5-second timer bar, and returns it. It returns null when there are no slides. The view tree is
 * built once. One render routine then fills the shared sheet from the slide at a shared index,
 * resets the bars and starts a fresh animator whose natural end bumps the index and renders again.
 * Taps on the scroll area move the index forward or back and re-render. An index that leaves the
 * list dismisses the dialog, and dismissal cancels the animator so no further slide is rendered.
 */
package ir.jalderex.cornellnotes;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/** Story-style slide viewer with timed progress, tap navigation and an
 * optional full-lesson action. */
final class JazveStoryViewer {
    private JazveStoryViewer() {}

    /**
     * Texts for one slide, stored as given; each field passes through LessonText.display only when
     * the slide is rendered.
     */
    static final class Slide {
        final String badge, heading, body;
        Slide(String badge, String heading, String body) {
            this.badge = badge; this.heading = heading; this.body = body;
        }
    }

    static Dialog show(Context context, JazveTheme theme, String title, String subject,
            List<Slide> slides, Runnable onFullLesson, Runnable onSave) {
        // Returns before any view or dialog is created, so callers get null for a missing or empty
        // list and must handle it.
        if (slides == null || slides.isEmpty()) return null;
        JazveViews v = new JazveViews(context, theme);
        Dialog dialog = new Dialog(context, android.R.style.Theme_Material_NoActionBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        FrameLayout root = new FrameLayout(context);
        // The accent is blended 72% and 45% toward two fixed colors, so it only tints the
        // gradient.
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] { JazveTheme.mix(theme.accent, 0xFF0A1617, .72), JazveTheme.mix(theme.accent, 0xFF102A2E, .45) }));
        // Right-to-left root, so rows lay out from the right unless a child overrides it, as the
        // progress row does.
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        LinearLayout main = v.column();
        main.setPadding(v.dp(16), v.dp(14), v.dp(16), v.dp(18));
        JazveDialogs.applySafeInsets(main, v.dp(16), v.dp(14), v.dp(16), v.dp(18), true, true);

        LinearLayout progress = v.row();
        // Forced left-to-right so bar 0 sits at the left edge whatever the root direction is.
        progress.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        ProgressBar[] bars = new ProgressBar[slides.size()];
        for (int i = 0; i < slides.size(); i++) {
            ProgressBar bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            // The 1000 scale matches the animator's 0..1000 range in render, so animated values
            // map straight onto progress.
            bar.setMax(1000);
            bar.setProgress(0);
            bar.setProgressTintList(ColorStateList.valueOf(0xFFFFFFFF));
            bar.setProgressBackgroundTintList(ColorStateList.valueOf(0x4DFFFFFF));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, v.dp(4), 1f);
            // A gap follows every bar except the last; equal weights split the remaining width
            // evenly.
            if (i < slides.size() - 1) lp.rightMargin = v.dp(4);
            progress.addView(bar, lp);
            bars[i] = bar;
        }
        main.addView(progress, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout header = v.row();
        header.setPadding(0, v.dp(12), 0, v.dp(10));
        LinearLayout titles = v.column();
        TextView heading = v.text(title == null || title.isEmpty() ? "مرور سریع" : title, 16, true);
        heading.setTextColor(Color.WHITE);
        heading.setMaxLines(2);
        titles.addView(heading);
        // The subtitle is added only when the subject has non-whitespace text.
        if (subject != null && !subject.trim().isEmpty()) {
            TextView sub = v.text(subject, 12, false);
            sub.setTextColor(0xCCFFFFFF);
            titles.addView(sub, v.margin(2));
        }
        header.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));
        TextView close = v.text("✕", 20, true);
        close.setTextColor(Color.WHITE);
        close.setMinWidth(v.dp(44));
        close.setMinHeight(v.dp(44));
        close.setGravity(Gravity.CENTER);
        close.setOnClickListener(view -> dialog.dismiss());
        header.addView(close);
        main.addView(header);

        ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        // The vertical padding is part of the scroll content, not fixed chrome.
        FrameLayout slideStage = new FrameLayout(context);
        slideStage.setPadding(0, v.dp(8), 0, v.dp(8));
        LinearLayout sheet = v.column();
        sheet.setBackground(v.bordered(theme.surface, theme.line, 1, 24));
        sheet.setPadding(v.dp(20), v.dp(22), v.dp(20), v.dp(22));
        sheet.setElevation(v.dp(6));
        // These views start empty; render refills them for every slide, so the sheet is reused
        // rather than rebuilt.
        TextView badge = v.text("", 12, true);
        badge.setTextColor(theme.accentText);
        badge.setBackground(v.shape(theme.tint, 10));
        badge.setPadding(v.dp(12), v.dp(5), v.dp(12), v.dp(5));
        sheet.addView(badge, new LinearLayout.LayoutParams(-2, -2));
        TextView title2 = v.text("", 18.5f, true);
        sheet.addView(title2, v.margin(14));
        TextView body = v.text("", 15, false);
        body.setLineSpacing(v.dp(6), 1.05f);
        sheet.addView(body, v.margin(10));
        TextView counter = v.text("", 11.5f, false);
        counter.setTextColor(theme.muted);
        counter.setGravity(Gravity.END);
        sheet.addView(counter, v.margin(16));
        slideStage.addView(sheet, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
        scroll.addView(slideStage, new FrameLayout.LayoutParams(-1, -2));
        main.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout actions = v.row();
        if (onFullLesson != null) {
            TextView full = v.text("خواندن کامل جزوه", 14, true);
            full.setGravity(Gravity.CENTER);
            full.setTextColor(0xFF111417);
            full.setBackground(v.shape(0xFFFFFFFF, 14));
            full.setPadding(v.dp(14), v.dp(13), v.dp(14), v.dp(13));
            full.setMinHeight(v.dp(48));
            // Dismisses before running the callback; the dismiss listener cancels the timer, so
            // the story cannot advance behind the lesson.
            full.setOnClickListener(view -> { JazveMotion.hapticTap(view);
                dialog.dismiss(); onFullLesson.run(); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
            // The end margin is kept only when a save button follows in the same row.
            lp.setMarginEnd(onSave == null ? 0 : v.dp(8));
            actions.addView(full, lp);
        }
        if (onSave != null) {
            TextView save = v.text("اشتراک استوری", 14, true);
            save.setGravity(Gravity.CENTER);
            save.setTextColor(Color.WHITE);
            save.setBackground(v.bordered(0x28FFFFFF, 0x66FFFFFF, 1, 14));
            save.setPadding(v.dp(14), v.dp(13), v.dp(14), v.dp(13));
            save.setMinHeight(v.dp(48));
            // Unlike the full-lesson action, save leaves the dialog open and the timer running.
            save.setOnClickListener(view -> { JazveMotion.hapticTap(view); onSave.run(); });
            actions.addView(save, new LinearLayout.LayoutParams(0, -2, 1));
        }
        main.addView(actions, v.margin(12));

        root.addView(main, new FrameLayout.LayoutParams(-1, -1));
        // Single-element arrays let the lambdas, which can only capture effectively final locals,
        // share and change the index and the current animator. They also let render refer to
        // itself for auto-advance.
        int[] index = { 0 };
        ValueAnimator[] animator = { null };
        Runnable[] render = { null };
        render[0] = () -> {
            // The old animator is cancelled first, so its end listener sees the cancel and cannot
            // advance a second time.
            if (animator[0] != null) animator[0].cancel();
            // Moving past the last slide, by timer or tap, closes the story, as does a negative
            // index.
            if (index[0] < 0 || index[0] >= slides.size()) {
                dialog.dismiss();
                return;
            }
            // With 4 slides and index 2, bars 0 and 1 are full and bars 2 and 3 are empty. Going
            // back also empties a bar that was only partly filled.
            for (int i = 0; i < bars.length; i++) bars[i].setProgress(i < index[0] ? 1000 : 0);
            Slide slide = slides.get(index[0]);
            badge.setText(LessonText.display(slide.badge));
            title2.setText(LessonText.display(slide.heading));
            body.setText(LessonText.display(slide.body));
            counter.setText(JozveshoEngine.persianDigits(index[0] + 1) + " از "
                    + JozveshoEngine.persianDigits(slides.size()) + "  ·  برای صفحه بعد لمس کن");
            scroll.scrollTo(0, 0);
            JazveMotion.revealSheet(sheet);
            // Captured per render, so each animator fills its own bar even after the shared index
            // moves on.
            int current = index[0];
            animator[0] = ValueAnimator.ofInt(0, 1000);
            animator[0].setDuration(7500);
            animator[0].setInterpolator(new LinearInterpolator());
            animator[0].addUpdateListener(value -> {
                if (current < bars.length) bars[current].setProgress((int) value.getAnimatedValue());
            });
            animator[0].addListener(new AnimatorListenerAdapter() {
                // Animator calls onAnimationEnd after onAnimationCancel too, so this per-animator
                // flag is what separates a natural finish from a cancel.
                private boolean cancelled;
                @Override public void onAnimationCancel(Animator animation) { cancelled = true; }
                @Override public void onAnimationEnd(Animator animation) {
                    // The isShowing check stops auto-advance once the dialog is gone.
                    if (!cancelled && dialog.isShowing()) { index[0]++; render[0].run(); }
                }
            });
            animator[0].start();
        };

        float[] down = { 0, 0 };
        // Tap slop: a release within 14dp of the touch-down counts as a tap.
        int touch = v.dp(14);
        scroll.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                down[0] = event.getX(); down[1] = event.getY();
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                    && Math.hypot(event.getX() - down[0], event.getY() - down[1]) < touch) {
                // Reaching here means the finger lifted near where it went down, so a drag that
                // scrolls the sheet is never taken as a tap.
                JazveMotion.hapticTap(view);
                // With a 1000px-wide view, x=600 is below 650 and goes to the next slide, while
                // x=800 goes back. On the first slide the index stays 0 and render restarts that
                // slide's timer.
                if (event.getX() < view.getWidth() * .65f) index[0]++;
                else if (index[0] > 0) index[0]--;
                render[0].run();
                // Only taps are consumed; every other event returns false so the ScrollView still
                // scrolls.
                return true;
            }
            return false;
        });

        // Covers every way of closing, including the close button, the back key and index
        // overflow, so no timer outlives the dialog.
        dialog.setOnDismissListener(value -> {
            if (animator[0] != null) { animator[0].cancel(); animator[0] = null; }
        });
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Draws behind the system bars; main keeps its content clear through
                // applySafeInsets.
                window.setDecorFitsSystemWindows(false);
            }
            if (Build.VERSION.SDK_INT < 35) {
                window.setStatusBarColor(Color.TRANSPARENT);
                window.setNavigationBarColor(Color.TRANSPARENT);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsController insets = window.getInsetsController();
                // Clears both light-bar flags, so system bar icons draw light over the gradient.
                if (insets != null) insets.setSystemBarsAppearance(0,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            }
        }
        dialog.show();
        // Insets are requested again after show, once main is attached to the window.
        main.requestApplyInsets();
        // The first render runs after show, so dialog.isShowing() is true when the first timer
        // ends.
        render[0].run();
        return dialog;
    }
}
