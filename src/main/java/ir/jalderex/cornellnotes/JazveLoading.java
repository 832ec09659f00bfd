/*
 * Draws a rounded card filled with placeholder bars for a loading list item, and sweeps a gradient
 * highlight across the bars while the view is attached and JazveMotion allows motion. The animator
 * is created on attach and discarded on detach. Each frame only stores a phase and invalidates,
 * and onDraw turns that phase into a shader translation. The view announces itself politely to
 * accessibility services and asks for a minimum height.
 */
package ir.jalderex.cornellnotes;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.LinearInterpolator;

/** Collection-shaped placeholder with one soft shimmer for normal list loading. */
final class JazveLoading extends View {
    private final JazveTheme theme;
    private final float density;
    private final Paint cardPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix shaderMatrix = new Matrix();
    /**
     * Null whenever the view is detached or motion is disabled; with motion off, phase stays 0 and
     * the highlight stays still.
     */
    private ValueAnimator animator;
    private LinearGradient shimmer;
    private int lastWidth;
    private float phase;

    JazveLoading(Context context, JazveTheme theme) {
        super(context);
        this.theme = theme;
        density = getResources().getDisplayMetrics().density;
        cardPaint.setColor(theme.surface);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(Math.max(1f, density));
        borderPaint.setColor(theme.line);
        setContentDescription("در حال بارگذاری");
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // The 108 dp minimum leaves room under the lowest bar, whose bottom edge sits at 93 dp.
        setMinimumHeight((int) (108 * density));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (JazveMotion.enabled(getContext()) && animator == null) {
            // Phase runs from -1 to 2 widths, so the gradient, which is 60% of the width, starts
            // fully off the left edge and ends past the right, repeating every 1.25 s; CLAMP keeps
            // the base colour outside it.
            animator = ValueAnimator.ofFloat(-1f, 2f);
            animator.setDuration(1250);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(value -> {
                phase = (float) value.getAnimatedValue();
                invalidate();
            });
            animator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling before super stops frames from invalidating a detached view, and clearing the
        // field lets the next attach build a fresh animator.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        if (width <= 0 || height <= 0) return;
        float inset = 4 * density;
        canvas.drawRoundRect(inset, inset, width - inset, height - inset,
                18 * density, 18 * density, cardPaint);
        canvas.drawRoundRect(inset, inset, width - inset, height - inset,
                18 * density, 18 * density, borderPaint);
        // The gradient is rebuilt only on the first draw or after a width change, because its
        // length is 60% of the width.
        if (shimmer == null || lastWidth != getWidth()) {
            lastWidth = getWidth();
            int base = theme.raised;
            int highlight = theme.dark
                    ? JazveTheme.mix(theme.raised, Color.WHITE, .14)
                    : JazveTheme.mix(theme.raised, Color.WHITE, .65);
            shimmer = new LinearGradient(0, 0, Math.max(1f, width * .60f), 0,
                    new int[]{base, highlight, base},
                    new float[]{0, .5f, 1}, Shader.TileMode.CLAMP);
            barPaint.setShader(shimmer);
        }
        // At a width of 400 px and a phase of 0.5, the gradient shifts 200 px, which puts its
        // brightest point at 320 px.
        shaderMatrix.setTranslate(phase * width, 0);
        shimmer.setLocalMatrix(shaderMatrix);
        // The layout is anchored on the right: an avatar square at the right edge, two title bars
        // to its left, and two wider body bars below, each capped so that wide views still show
        // short bars.
        float x = width - 18 * density;
        float y = 18 * density;
        float avatar = 34 * density;
        canvas.drawRoundRect(x - avatar, y, x, y + avatar,
                10 * density, 10 * density, barPaint);
        float titleRight = x - avatar - 12 * density;
        // On narrow views the title bars keep at least 40 dp, even if that runs past the left
        // inset.
        float titleWidth = Math.max(40 * density, titleRight - 20 * density);
        canvas.drawRoundRect(titleRight - Math.min(titleWidth, 175 * density),
                20 * density, titleRight, 32 * density,
                6 * density, 6 * density, barPaint);
        canvas.drawRoundRect(titleRight - Math.min(titleWidth, 115 * density),
                39 * density, titleRight, 48 * density,
                6 * density, 6 * density, barPaint);
        canvas.drawRoundRect(x - Math.min(width - 36 * density, 260 * density),
                66 * density, x, 76 * density,
                6 * density, 6 * density, barPaint);
        canvas.drawRoundRect(x - Math.min(width - 36 * density, 180 * density),
                84 * density, x, 93 * density,
                6 * density, 6 * density, barPaint);
    }
}
