/*
 * Second spec-driven renderer for atlas rows, asked by ScienceStampPackAtlas.drawAtlas after
 * ScienceStampPackAtlasArt. It knows two colon-separated families: "BAR:a|b|c:3|5|2" (a labelled
 * bar chart) and "FLOW:a|b|c" (a left-to-right chain of labelled boxes). Like the Art twin it
 * draws on a 100-unit grid multiplied by s, overwrites the shared paints, and returns false for
 * any other family so the atlas can fall back to its engine switch.
 */
package ir.jalderex.cornellnotes;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

final class ScienceStampPackAtlasPro {

    private ScienceStampPackAtlasPro() {
    }

    static boolean draw(Canvas c, String spec, String label, int[] palette, float s,
                        Paint stroke, Paint fill, Paint text, int outline) {
        if (spec == null) return false;
        String[] a = spec.split(":");
        if ("BAR".equals(a[0])) {
            drawBars(c, a.length > 1 ? a[1].split("\\|") : new String[0],
                    a.length > 2 ? a[2].split("\\|") : new String[0], label, palette, s, stroke, fill, text, outline);
            return true;
        }
        if ("FLOW".equals(a[0])) {
            drawFlow(c, a.length > 1 ? a[1].split("\\|") : new String[0], palette, s, stroke, fill, text, outline);
            return true;
        }
        return false;
    }

    /** Bars share the width between x 14 and 90 and grow from the axis at y 80 up to y 20. */
    private static void drawBars(Canvas c, String[] names, String[] values, String label, int[] p, float s,
                                 Paint o, Paint f, Paint t, int outline) {
        int n = Math.max(1, Math.min(6, Math.max(names.length, values.length)));
        double max = 0;
        double[] v = new double[n];
        for (int i = 0; i < n; i++) {
            try {
                v[i] = i < values.length ? Math.max(0, Double.parseDouble(values[i].trim())) : 1;
            } catch (NumberFormatException e) {
                v[i] = 1;
            }
            max = Math.max(max, v[i]);
        }
        if (max <= 0) max = 1;
        o.setStyle(Paint.Style.STROKE);
        o.setColor(outline);
        o.setStrokeWidth(1.6f * s);
        c.drawLine(12 * s, 80 * s, 92 * s, 80 * s, o);
        c.drawLine(12 * s, 16 * s, 12 * s, 80 * s, o);
        float slot = 76f / n;
        f.setStyle(Paint.Style.FILL);
        t.setColor(outline);
        t.setTextAlign(Paint.Align.CENTER);
        t.setTextSize(7.5f * s);
        for (int i = 0; i < n; i++) {
            float left = 14 + i * slot + slot * 0.18f;
            float right = 14 + (i + 1) * slot - slot * 0.18f;
            float top = 80 - (float) (60 * v[i] / max);
            f.setColor(p[1 + i % Math.max(1, p.length - 1)]);
            RectF bar = new RectF(left * s, top * s, right * s, 80 * s);
            c.drawRect(bar, f);
            c.drawRect(bar, o);
            if (i < names.length) c.drawText(names[i], (left + right) / 2f * s, 90 * s, t);
        }
        if (label != null && !label.isEmpty()) {
            t.setTextSize(8f * s);
            c.drawText(label, 52 * s, 11 * s, t);
        }
    }

    /** Up to four boxes in a row joined by arrows. */
    private static void drawFlow(Canvas c, String[] steps, int[] p, float s,
                                 Paint o, Paint f, Paint t, int outline) {
        int n = Math.max(1, Math.min(4, steps.length));
        float slot = 92f / n;
        o.setStyle(Paint.Style.STROKE);
        o.setColor(outline);
        o.setStrokeWidth(1.4f * s);
        f.setStyle(Paint.Style.FILL);
        f.setColor(p[0]);
        t.setColor(outline);
        t.setTextAlign(Paint.Align.CENTER);
        t.setTextSize((n > 3 ? 6.5f : 8f) * s);
        for (int i = 0; i < n; i++) {
            float left = 4 + i * slot;
            float right = left + slot * 0.72f;
            RectF box = new RectF(left * s, 38 * s, right * s, 62 * s);
            c.drawRoundRect(box, 4 * s, 4 * s, f);
            c.drawRoundRect(box, 4 * s, 4 * s, o);
            if (i < steps.length) c.drawText(steps[i], box.centerX(), 52.5f * s, t);
            if (i < n - 1) {
                float x1 = right + 1;
                float x2 = left + slot - 1;
                c.drawLine(x1 * s, 50 * s, x2 * s, 50 * s, o);
                c.drawLine(x2 * s, 50 * s, (x2 - 3) * s, 47 * s, o);
                c.drawLine(x2 * s, 50 * s, (x2 - 3) * s, 53 * s, o);
            }
        }
    }
}
