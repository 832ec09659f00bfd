/*
 * Gates decorative motion on the system animator setting and wraps haptic feedback so it never
 * throws, offering one-shot effects (pill pop, sheet reveal, staggered entry, tap pop) and a
 * reusable press-scale touch listener. Every animated effect calls enabled() first, so with
 * animations off the view either stays as it is or is snapped to its final state. Animations run
 * through the view's own ViewPropertyAnimator, and most cancel it before starting so a new effect
 * replaces the running one instead of stacking on top of it.
 */
package ir.jalderex.cornellnotes;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import ir.jalderex.cornellnotes.thirdparty.telegram.CubicBezierInterpolator;

final class JazveMotion {
    private JazveMotion() { }

    /**
     * A null context counts as disabled, so every animation helper that asks about a null context
     * skips its animation.
     */
    static boolean enabled(Context context) {
        if (context == null) return false;
        // On API 26+ the platform answers directly; older releases read the global animator
        // duration scale, where 0 means off and a missing value defaults to 1.
        if (Build.VERSION.SDK_INT >= 26) return ValueAnimator.areAnimatorsEnabled();
        try {
            return Settings.Global.getFloat(context.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f;
        } catch (Exception ignored) {
            // If the setting can't be read, animations stay on rather than being silently
            // suppressed.
            return true;
        }
    }

    /**
     * Every haptic helper passes FLAG_IGNORE_GLOBAL_SETTING and swallows any Throwable, so callers
     * can fire feedback without guarding for null views or device quirks.
     */
    static void hapticTap(View view) {
        if (view == null) return;
        try {
            view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        } catch (Throwable ignored) {
        }
    }

    static void hapticConfirm(View view) {
        if (view == null) return;
        try {
            // CONFIRM exists only from API 30; older devices fall back to VIRTUAL_KEY.
            int code = Build.VERSION.SDK_INT >= 30 ? HapticFeedbackConstants.CONFIRM : HapticFeedbackConstants.VIRTUAL_KEY;
            view.performHapticFeedback(code, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        } catch (Throwable ignored) {
        }
    }

    static void hapticReject(View view) {
        if (view == null) return;
        try {
            // REJECT exists only from API 30; older devices fall back to the stronger LONG_PRESS
            // pattern.
            int code = Build.VERSION.SDK_INT >= 30 ? HapticFeedbackConstants.REJECT : HapticFeedbackConstants.LONG_PRESS;
            view.performHapticFeedback(code, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        } catch (Throwable ignored) {
        }
    }

    static void hapticTick(View view) {
        if (view == null) return;
        try {
            view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK,
                    HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        } catch (Throwable ignored) {
        }
    }

    static void selectPillPop(View view) {
        if (view == null || !enabled(view.getContext())) return;
        // Cancelling before the jump to 0.84 keeps a half-finished pop from fighting the new one;
        // withLayer renders the scale on a hardware layer for its 195 ms.
        view.animate().cancel();
        view.setScaleX(0.84f);
        view.setScaleY(0.84f);
        view.animate()
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(195)
                .setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT)
                .withLayer()
                .start();
    }

    static void revealSheet(View view) {
        if (view == null) return;
        view.animate().cancel();
        // Cancel runs before this check so that, with animations off, a sheet left at alpha 0 or
        // offset by an earlier reveal is still forced fully visible and in place.
        if (!enabled(view.getContext())) {
            view.setAlpha(1f);
            view.setTranslationY(0f);
            return;
        }
        float dp = view.getResources().getDisplayMetrics().density;
        view.setAlpha(0f);
        view.setTranslationY(24f * dp);
        view.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(220)
                .setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT)
                .start();
    }

    static void staggerIn(View view, int index) {
        if (view == null || !enabled(view.getContext())) return;
        float dp = view.getResources().getDisplayMetrics().density;
        view.setAlpha(0f);
        view.setTranslationY(14f * dp);
        // Each index adds 42 ms, clamped to 0..210 ms: index 3 waits 126 ms, index 5 and every
        // later index wait 210 ms, and a negative index starts at once.
        long delay = Math.min(210L, Math.max(0, index) * 42L);
        view.animate()
                .alpha(1f)
                .translationY(0f)
                .setStartDelay(delay)
                .setDuration(240)
                .setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT)
                .start();
        view.animate().setStartDelay(0);
    }

    static void pop(View view) {
        // The tap haptic fires even when animations are disabled; only the scale-up to 1.22 (110
        // ms) and the settle back (140 ms, chained as an end action) depend on the setting.
        if (view == null) return;
        hapticTap(view);
        if (!enabled(view.getContext())) return;
        view.animate().cancel();
        view.animate()
                .scaleX(1.22f)
                .scaleY(1.22f)
                .setDuration(110)
                .setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT)
                .withEndAction(() -> view.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(140)
                        .setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT)
                        .start())
                .start();
    }

    /**
     * A gentle 0.968 press without tick haptics; because 0.968 is not below 0.94, release
     * overshoots only to 1.012.
     */
    static void attachSpringPress(View view) {
        attachTactilePress(view, 0.968f, false);
    }

    static void attachTactilePress(View view, float pressedScale, boolean tickHaptic) {
        if (view == null) return;
        // This replaces any touch listener already on the view; returning false leaves the view's
        // own touch handling, and so its click listener, in charge.
        view.setOnTouchListener((target, event) -> {
            // Disabled views get neither haptic nor animation.
            if (!target.isEnabled()) return false;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (tickHaptic) hapticTick(target);
                    if (enabled(target.getContext())) {
                        target.animate().cancel();
                        target.animate()
                                .scaleX(pressedScale)
                                .scaleY(pressedScale)
                                .setDuration(72)
                                .setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT)
                                .withLayer()
                                .start();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (enabled(target.getContext())) {
                        target.animate().cancel();
                        // Deeper presses bounce further: 0.92 or 0.90 overshoots to 1.035 before
                        // settling to 1 in 115 ms, while 0.968 overshoots only to 1.012.
                        float overshoot = pressedScale < 0.94f ? 1.035f : 1.012f;
                        target.animate()
                                .scaleX(overshoot)
                                .scaleY(overshoot)
                                .setDuration(85)
                                .setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT)
                                .withLayer()
                                .withEndAction(() -> target.animate()
                                        .scaleX(1f)
                                        .scaleY(1f)
                                        .setDuration(115)
                                        .setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT)
                                        .withLayer()
                                        .start())
                                .start();
                    }
                    break;
                // A cancelled gesture, for example when a parent takes over the scroll, returns
                // straight to full size with no overshoot; move events fall through unchanged.
                case MotionEvent.ACTION_CANCEL:
                    if (enabled(target.getContext())) {
                        target.animate().cancel();
                        target.animate()
                                .scaleX(1f)
                                .scaleY(1f)
                                .setDuration(130)
                                .setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT)
                                .withLayer()
                                .start();
                    }
                    break;
            }
            return false;
        });
    }
}
