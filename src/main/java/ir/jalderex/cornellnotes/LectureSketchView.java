/*
 * Draws a ReferenceSketch, made of line segments and text labels in a 300 by 112 logical space,
 * and exposes its accessibility description. Measurement caps the sketch width at 330 dp, and draw
 * scales uniformly to fit, then centres the sketch horizontally.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

final class LectureSketchView extends View {
    private final ReferenceSketch sketch;

    LectureSketchView(Context context, ReferenceSketch sketch, boolean fa) {
        super(context);
        this.sketch = sketch;
        setContentDescription(sketch.accessibilityDescription(fa));
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // With a width of 1200 px at density 3, the cap is 990 px, so the requested height is 990
        // * 112 / 300 = 369 px.
        int maximumSketchWidth = Math.round(330 * getResources().getDisplayMetrics().density);
        int sketchWidth = Math.min(width, maximumSketchWidth);
        setMeasuredDimension(width, resolveSize(sketchWidth * 112 / 300, heightMeasureSpec));
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        draw(canvas, getWidth(), getHeight(), sketch);
    }

    static void draw(Canvas canvas, int width, int height, ReferenceSketch sketch) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Using the smaller ratio keeps the aspect, so the sketch never stretches. Leftover width
        // is split evenly on both sides, while leftover height stays below the sketch.
        float scale = Math.min(width / 300f, height / 112f);
        canvas.save();
        canvas.translate((width - 300 * scale) / 2f, 0f);
        canvas.scale(scale, scale);
        paint.setStrokeWidth(2.2f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(0xff155d88);
        // Each entry is x1, y1, x2, y2 in logical units.
        for (int[] line : sketch.lines) {
            canvas.drawLine(line[0], line[1], line[2], line[3], paint);
        }
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(13f);
        // labels and labelsAt pair by index; each label is centred horizontally on its x and drawn
        // with its y as the baseline.
        for (int i = 0; i < sketch.labels.length; i++) {
            canvas.drawText(
                sketch.labels[i],
                sketch.labelsAt[i][0],
                sketch.labelsAt[i][1],
                paint
            );
        }
        canvas.restore();
    }
}
