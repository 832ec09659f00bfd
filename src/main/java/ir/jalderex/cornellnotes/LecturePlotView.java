/*
 * Draws a small scatter or column chart of a LessonVisuals.Plot and gives it a spoken description.
 * The view measures itself to a fixed 520 by 236 aspect, and onDraw hands its size to the static
 * draw. draw scales that logical space onto the canvas and asks PlotFrame for tick values and for
 * coordinate mapping. In column mode, vertical grid lines and x ticks are left out, and each bar
 * carries its own x label instead.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

import java.math.BigDecimal;

final class LecturePlotView extends View {
    private final LessonVisuals.Plot plot;

    LecturePlotView(Context context, LessonVisuals.Plot plot, boolean english) {
        super(context);
        this.plot = plot;
        // The accessibility text names the y axis against the x axis, then lists each point as ".
        // x, y" using PlotFrame.exact.
        StringBuilder description = new StringBuilder(plot.yLabel(english))
            .append(english ? " versus " : " بر حسب ").append(plot.xLabel(english));
        for (LessonVisuals.Point point : plot.points) {
            description.append(". ").append(PlotFrame.exact(point.x))
                .append(", ").append(PlotFrame.exact(point.y));
        }
        setContentDescription(description);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Height follows width at 236/520 unless the parent fixes it; a width of 1040 px asks for
        // 472 px.
        setMeasuredDimension(width, resolveSize(width * 236 / 520, heightMeasureSpec));
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        draw(canvas, getWidth(), getHeight(), plot);
    }

    static void draw(Canvas canvas, int width, int height, LessonVisuals.Plot plot) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        PlotFrame frame = new PlotFrame(plot);
        canvas.save();
        // The scale is non-uniform, so all coordinates below are in the 520 by 236 logical space.
        // The plot area spans x 78 to 475 and y 15 to 201.
        canvas.scale(width / 520f, height / 236f);
        paint.setStrokeWidth(1.2f);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(15f);
        // Draws three grid lines per axis at the ticks PlotFrame supplies; y tick labels are
        // right-aligned just left of the axis, at x 72.
        for (int i = 0; i < 3; i++) {
            float x = (float) frame.x(frame.xTick(i));
            float y = (float) frame.y(frame.yTick(i));
            paint.setColor(0xffdce77f);
            if (!plot.columns()) {
                canvas.drawLine(x, 15f, x, 201f, paint);
            }
            canvas.drawLine(78f, y, 475f, y, paint);
            paint.setColor(0xff62758a);
            paint.setTextAlign(Paint.Align.CENTER);
            if (!plot.columns()) {
                canvas.drawText(PlotFrame.tick(frame.xTick(i)), x, 222f, paint);
            }
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(PlotFrame.tick(frame.yTick(i)), 72f, y + 5f, paint);
        }
        paint.setColor(0xff62758a);
        canvas.drawLine(78f, 15f, 78f, 201f, paint);
        canvas.drawLine(78f, 201f, 475f, 201f, paint);
        paint.setColor(0xff155d88);
        for (LessonVisuals.Point point : plot.points) {
            float x = (float) frame.x(point.x);
            float y = (float) frame.y(point.y);
            if (plot.columns()) {
                // Bars grow from the y position of zero, so negative values extend downward; min
                // and max order the rectangle's edges either way.
                float zero = (float) frame.y(BigDecimal.ZERO);
                float half = (float) frame.barWidth / 2f;
                canvas.drawRect(x - half, Math.min(y, zero), x + half, Math.max(y, zero), paint);
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(PlotFrame.tick(point.x), x, 222f, paint);
            } else {
                canvas.drawCircle(x, y, 5f, paint);
            }
        }
        // Restores the unscaled canvas so later drawing by the caller is unaffected.
        canvas.restore();
    }
}
