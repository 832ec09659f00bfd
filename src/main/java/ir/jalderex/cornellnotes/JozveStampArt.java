/*
 * Static Canvas helpers that draw watercolor-style stamp pictures: shaded shapes, spheres, bonds
 * between two points, a chart plate with arrows, a glowing node and a text badge. Callers pass in
 * their own Paints. Each helper changes objectPaint's colour and stroke width only for its own
 * drawing and then restores them. fillPaint is returned with a null shader but with whatever
 * colour was set last. drawMiniBadge also leaves its alignment, size and colour on textPaint.
 * Every length is multiplied by reduce. drawChartPlate lays its content out on a 100-unit square
 * and builds its axes with drawFilledArrow. Each palette holds four colours, ordered light, mid,
 * dark and line, and the helpers read up to pal[3].
 */
package ir.jalderex.cornellnotes;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * ابزارهای رسم مهرهای آبرنگی: شکل، کره، پیوند، نمودار، فلش، گره و نشان کوچک.
 */
final class JozveStampArt {

    private JozveStampArt() { }

    static final int NAVY = 0xFF162642;
    static final int NAVY_SOFT = 0x55162642;
    static final int SHADOW = 0x1A162642;
    static final int PAPER = 0xFFFFFDF7;

    // ── پالت‌های چهاررنگ: روشن، میانه، تیره، خط ───────────────────────────────
    static final int[] PAL_COBALT  = {0xFFE8F0FD, 0xFF8AAAE8, 0xFF3E65C2, 0xFF2B4DA3};
    static final int[] PAL_TERRA   = {0xFFFDEDE6, 0xFFE89A78, 0xFFC5542E, 0xFF9F3818};
    static final int[] PAL_EMERALD = {0xFFE5F4EE, 0xFF7BC0A5, 0xFF2D765C, 0xFF1E5743};
    static final int[] PAL_AMBER   = {0xFFFFF5DC, 0xFFF3C66A, 0xFFD48D25, 0xFFA66914};
    static final int[] PAL_LILAC   = {0xFFF2ECFA, 0xFFB8A0DE, 0xFF7759AC, 0xFF563B85};
    static final int[] PAL_TEAL    = {0xFFE3F2F5, 0xFF6FB1C2, 0xFF1D6274, 0xFF134756};
    static final int[] PAL_SKY     = {0xFFE8F6FC, 0xFF7CC6E6, 0xFF2D89B5, 0xFF1D658A};
    static final int[] PAL_SLATE   = {0xFFEEF2F8, 0xFFA8B7CF, 0xFF53698B, 0xFF2E405C};

    /**
     * Only the RGB bits are compared, so the alpha in tintRgb has no effect. Any colour not listed
     * gets PAL_COBALT.
     */
    static int[] paletteForTint(int tintRgb) {
        switch (tintRgb & 0xFFFFFF) {
            case 0xB83B28: case 0xC3491B: return PAL_TERRA;
            case 0x2F6B54: case 0x3E8E6E: return PAL_EMERALD;
            case 0xF3B84A: case 0xD9822B: return PAL_AMBER;
            case 0x7D5BA6: return PAL_LILAC;
            case 0x174E5E: case 0x1D7A8A: return PAL_TEAL;
            case 0x3FA7C6: return PAL_SKY;
            default: return PAL_COBALT;
        }
    }

    /**
     * شکل آبرنگی: سایه، گرادیان سه‌رنگ، دو لکه روشن و تیره، هاشور اختیاری و خط دور.
     */
    static void paintWatercolorShape(Canvas canvas, Path path, RectF b, int[] pal, boolean hatch,
                                     float reduce, Paint objectPaint, Paint fillPaint, int navy) {
        canvas.save();
        // The shadow is the same path shifted down and right by amounts scaled by reduce. It is
        // drawn first, so the fill covers all of it except the offset edge.
        canvas.translate(1.1f * reduce, 1.4f * reduce);
        fillPaint.setShader(null);
        fillPaint.setColor(SHADOW);
        canvas.drawPath(path, fillPaint);
        canvas.restore();

        // The gradient and the blotch positions come from b, not from the path. The gradient runs
        // corner to corner with the middle colour at 56%.
        fillPaint.setShader(new LinearGradient(
                b.left, b.top, b.right, b.bottom,
                new int[]{pal[0], pal[1], pal[2]}, new float[]{0f, 0.56f, 1f}, Shader.TileMode.CLAMP));
        // Setting alpha after the shader makes the gradient partly transparent. Shader and alpha
        // are reset right after, so later plain fills are opaque.
        fillPaint.setAlpha(215);
        canvas.drawPath(path, fillPaint);
        fillPaint.setShader(null);
        fillPaint.setAlpha(255);

        canvas.save();
        // The clip keeps the blotches and hatching inside the path. Restoring before the outline
        // stops the outline stroke from being clipped to its inner half.
        canvas.clipPath(path);
        // OR-ing a fixed alpha byte onto the palette RGB gives a translucent dark blotch toward
        // the lower right. The next circle is a light blotch toward the upper left.
        fillPaint.setColor(0x3A000000 | (pal[2] & 0xFFFFFF));
        canvas.drawCircle(b.right - b.width() * 0.24f, b.bottom - b.height() * 0.22f,
                Math.max(b.width(), b.height()) * 0.42f, fillPaint);
        fillPaint.setColor(0x70000000 | (pal[0] & 0xFFFFFF));
        canvas.drawCircle(b.left + b.width() * 0.26f, b.top + b.height() * 0.24f,
                Math.max(b.width(), b.height()) * 0.32f, fillPaint);
        if (hatch) {
            float oldStroke = objectPaint.getStrokeWidth();
            int oldColor = objectPaint.getColor();
            objectPaint.setColor(0x50000000 | (pal[3] & 0xFFFFFF));
            objectPaint.setStrokeWidth(Math.max(0.6f, 0.72f * reduce));
            // The spacing is at least 3.6 × reduce. Example: a 40×20 box at reduce 1 gives
            // max(3.6, 2.8) = 3.6, so the lines start at x = 12 and repeat while x < 60.
            float step = Math.max(3.6f * reduce, Math.min(b.width(), b.height()) * 0.14f);
            // x runs past the width by the height because each line slants left by 0.75 of the
            // height, starting just below the bottom edge. That way the far lines still cross the
            // box.
            for (float x = b.width() * 0.30f; x < b.width() + b.height(); x += step) {
                canvas.drawLine(b.left + x, b.bottom + 2f * reduce, b.left + x - b.height() * 0.75f,
                        b.bottom - b.height() * 0.75f, objectPaint);
            }
            objectPaint.setStrokeWidth(oldStroke);
            objectPaint.setColor(oldColor);
        }
        canvas.restore();

        float oldStroke = objectPaint.getStrokeWidth();
        int oldColor = objectPaint.getColor();
        objectPaint.setColor(navy);
        // The outline is never thinner than the caller's stroke width.
        objectPaint.setStrokeWidth(Math.max(oldStroke, 1.85f * reduce));
        canvas.drawPath(path, objectPaint);
        objectPaint.setStrokeWidth(oldStroke);
        objectPaint.setColor(oldColor);
    }

    /** کره آبرنگی با سایه، گرادیان شعاعی، کمان تیره، برق روشن و خط دور. */
    static void drawWatercolorSphere(Canvas canvas, float x, float y, float r, int[] pal, float reduce,
                                     Paint objectPaint, Paint fillPaint, int navy) {
        // A radius of 0.5 or less draws nothing, not even the shadow.
        if (r <= 0.5f) return;
        fillPaint.setShader(null);
        fillPaint.setColor(SHADOW);
        canvas.drawCircle(x + 0.9f * reduce, y + 1.2f * reduce, r, fillPaint);

        // The gradient centre sits up and left of the sphere and reaches 1.42 r. Paper white shows
        // at the upper left, and the dark colour only reaches the lower-right rim.
        fillPaint.setShader(new RadialGradient(
                x - r * 0.34f, y - r * 0.34f, r * 1.42f,
                new int[]{PAPER, pal[0], pal[1], pal[2]}, new float[]{0f, 0.22f, 0.64f, 1f},
                Shader.TileMode.CLAMP));
        canvas.drawCircle(x, y, r, fillPaint);
        fillPaint.setShader(null);

        int oldColor = objectPaint.getColor();
        float oldStroke = objectPaint.getStrokeWidth();
        objectPaint.setColor(0x44000000 | (pal[3] & 0xFFFFFF));
        objectPaint.setStrokeWidth(Math.max(0.8f, r * 0.16f));
        // Android measures arc angles clockwise from the positive x axis. Starting at 12° and
        // sweeping 106° therefore shades the lower-right inside of the sphere.
        canvas.drawArc(new RectF(x - r * 0.8f, y - r * 0.8f, x + r * 0.8f, y + r * 0.8f), 12f, 106f, false, objectPaint);
        fillPaint.setColor(0xEEFFFFFF);
        canvas.drawOval(new RectF(x - r * 0.52f, y - r * 0.56f, x - r * 0.14f, y - r * 0.24f), fillPaint);
        // The small second highlight appears only when the radius is at least 4.5 × reduce.
        if (r >= 4.5f * reduce) {
            fillPaint.setColor(0xAAFFFFFF);
            canvas.drawCircle(x - r * 0.16f, y - r * 0.56f, r * 0.11f, fillPaint);
        }

        objectPaint.setColor(navy);
        // Example: r = 5, reduce = 1 and a caller stroke of 2 give max(1.84, min(2.1, 1.4)) =
        // 1.84.
        objectPaint.setStrokeWidth(Math.max(oldStroke * 0.92f, Math.min(2.1f * reduce, r * 0.28f)));
        canvas.drawCircle(x, y, r, objectPaint);
        objectPaint.setColor(oldColor);
        objectPaint.setStrokeWidth(oldStroke);
    }

    /** پیوند بین دو نقطه: ۱ لوله‌ای، ۲ دوگانه، بقیه سه‌گانه. */
    static void drawTubularBond(Canvas canvas, float x1, float y1, float x2, float y2, int bond, float reduce,
                                Paint objectPaint, int navy) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        float len = (float) Math.hypot(dx, dy);
        // Points closer together than 0.5 draw nothing, which also keeps the division by len away
        // from zero.
        if (len < 0.5f) return;
        // (nx, ny) is the unit normal, used to offset the parallel lines of double and triple
        // bonds.
        float nx = -dy / len;
        float ny = dx / len;
        int oldColor = objectPaint.getColor();
        float stroke = objectPaint.getStrokeWidth();

        // Bond 1 draws a thick navy line and then a thinner light line over it, so the bond looks
        // hollow. The order matters, because the light line must land on top.
        if (bond == 1) {
            objectPaint.setColor(navy);
            objectPaint.setStrokeWidth(Math.max(1.65f * stroke, 3.2f * reduce));
            canvas.drawLine(x1, y1, x2, y2, objectPaint);
            objectPaint.setColor(0xFFEEF3FA);
            objectPaint.setStrokeWidth(Math.max(0.72f * stroke, 1.35f * reduce));
            canvas.drawLine(x1, y1, x2, y2, objectPaint);
        } else if (bond == 2) {
            float offset = 2f * reduce;
            objectPaint.setColor(navy);
            objectPaint.setStrokeWidth(Math.max(0.95f * stroke, 1.65f * reduce));
            canvas.drawLine(x1 + nx * offset, y1 + ny * offset, x2 + nx * offset, y2 + ny * offset, objectPaint);
            objectPaint.setColor(PAL_TERRA[2]);
            canvas.drawLine(x1 - nx * offset, y1 - ny * offset, x2 - nx * offset, y2 - ny * offset, objectPaint);
        } else {
            float offset = reduce * 2.6f;
            objectPaint.setColor(navy);
            objectPaint.setStrokeWidth(Math.max(0.85f * stroke, 1.45f * reduce));
            canvas.drawLine(x1, y1, x2, y2, objectPaint);
            objectPaint.setColor(PAL_TERRA[2]);
            canvas.drawLine(x1 + nx * offset, y1 + ny * offset, x2 + nx * offset, y2 + ny * offset, objectPaint);
            canvas.drawLine(x1 - nx * offset, y1 - ny * offset, x2 - nx * offset, y2 - ny * offset, objectPaint);
        }
        objectPaint.setColor(oldColor);
        objectPaint.setStrokeWidth(stroke);
    }

    /**
     * صفحه نمودار با شبکه و دو محور؛ با hasThirdMark محورها از مرکز می‌گذرند،
     * وگرنه از گوشه و با درجه‌بندی.
     */
    static void drawChartPlate(Canvas canvas, boolean hasThirdMark, float reduce, Paint objectPaint,
                               Paint fillPaint, int navy) {
        // Coordinates are in a 100-unit square scaled by reduce. The plate covers 8 to 92 across
        // and 10 to 90 down.
        RectF plate = new RectF(8f * reduce, 10f * reduce, 92f * reduce, 90f * reduce);
        fillPaint.setShader(null);
        fillPaint.setColor(0xEEFFFDF7);
        canvas.drawRoundRect(plate, 8f * reduce, 8f * reduce, fillPaint);
        int oldColor = objectPaint.getColor();
        float stroke = objectPaint.getStrokeWidth();
        objectPaint.setColor(0x1E162642);
        objectPaint.setStrokeWidth(Math.max(0.55f, 0.65f * reduce));
        // Each pass draws one vertical and one horizontal grid line at the same unit value: 22,
        // 36, 50, 64 and 78.
        for (int xUnit = 22; xUnit <= 78; xUnit += 14) {
            canvas.drawLine(xUnit * reduce, 14f * reduce, xUnit * reduce, 84f * reduce, objectPaint);
            canvas.drawLine(14f * reduce, xUnit * reduce, 86f * reduce, xUnit * reduce, objectPaint);
        }
        objectPaint.setColor(0x36162642);
        objectPaint.setStrokeWidth(Math.max(0.7f, 0.85f * reduce));
        canvas.drawRoundRect(plate, 8f * reduce, 8f * reduce, objectPaint);
        objectPaint.setColor(navy);
        objectPaint.setStrokeWidth(Math.max(0.95f * stroke, 1.55f * reduce));
        // With hasThirdMark the axes cross at the centre (50, 50). The up arrow ends at the
        // smaller y because Canvas y grows downward.
        if (hasThirdMark) {
            drawFilledArrow(canvas, 12f * reduce, 50f * reduce, 89f * reduce, 50f * reduce,
                    4.2f * reduce, objectPaint, fillPaint, navy);
            drawFilledArrow(canvas, 50f * reduce, 88f * reduce, 50f * reduce, 12f * reduce,
                    4.2f * reduce, objectPaint, fillPaint, navy);
        } else {
            // Otherwise both axes start from the corner origin (15, 82).
            drawFilledArrow(canvas, 15f * reduce, 82f * reduce, 88f * reduce, 82f * reduce,
                    4.2f * reduce, objectPaint, fillPaint, navy);
            drawFilledArrow(canvas, 15f * reduce, 82f * reduce, 15f * reduce, 14f * reduce,
                    4.2f * reduce, objectPaint, fillPaint, navy);
            objectPaint.setStrokeWidth(Math.max(0.75f, 1.0f * reduce));
            // The x ticks sit at 28, 40, 52, 64 and 76. The y ticks use 96 − tick, which gives 68,
            // 56, 44, 32 and 20, all above the origin.
            for (int tick = 28; tick <= 76; tick += 12) {
                canvas.drawLine(tick * reduce, 80f * reduce, tick * reduce, 84f * reduce, objectPaint);
                canvas.drawLine(13f * reduce, (96 - tick) * reduce, 17f * reduce, (96 - tick) * reduce,
                        objectPaint);
            }
        }
        objectPaint.setColor(oldColor);
        objectPaint.setStrokeWidth(stroke);
    }

    /** خط با سر فلش پرشده در انتهای (x2, y2). */
    static void drawFilledArrow(Canvas canvas, float x1, float y1, float x2, float y2, float head,
                                Paint objectPaint, Paint fillPaint, int navy) {
        // The shaft uses objectPaint's current stroke width. Only its colour is set here and
        // restored afterwards.
        int oldColor = objectPaint.getColor();
        objectPaint.setColor(navy);
        canvas.drawLine(x1, y1, x2, y2, objectPaint);
        double angle = Math.atan2(y2 - y1, x2 - x1);
        Path arrow = new Path();
        arrow.moveTo(x2, y2);
        // Each back corner of the head lies head units from the tip, 0.44 radians either side of
        // the reversed shaft direction. The head's size therefore scales with head alone.
        arrow.lineTo(x2 - (float) (head * Math.cos(angle - 0.44)), y2 - (float) (head * Math.sin(angle - 0.44)));
        arrow.lineTo(x2 - (float) (head * Math.cos(angle + 0.44)), y2 - (float) (head * Math.sin(angle + 0.44)));
        arrow.close();
        // fillPaint is left navy with no shader.
        fillPaint.setShader(null);
        fillPaint.setColor(navy);
        canvas.drawPath(arrow, fillPaint);
        objectPaint.setColor(oldColor);
    }

    /** گره کهربایی با هاله شعاعی و خط دور. */
    static void drawSparkNode(Canvas canvas, float x, float y, float r, float reduce,
                              Paint objectPaint, Paint fillPaint) {
        // The halo, of radius 2.2 r, fades from translucent amber to a fully transparent version
        // of the same colour. Null positions spread the two colours evenly.
        fillPaint.setShader(new RadialGradient(
                x, y, r * 2.2f, new int[]{0x99F3B84A, 0x00F3B84A}, null, Shader.TileMode.CLAMP));
        canvas.drawCircle(x, y, r * 2.2f, fillPaint);
        fillPaint.setShader(null);
        fillPaint.setColor(PAL_AMBER[1]);
        canvas.drawCircle(x, y, r, fillPaint);
        int oldColor = objectPaint.getColor();
        float stroke = objectPaint.getStrokeWidth();
        // Uses the NAVY constant, because this helper takes no navy parameter.
        objectPaint.setColor(NAVY);
        objectPaint.setStrokeWidth(Math.max(0.75f, reduce * 1f));
        canvas.drawCircle(x, y, r, objectPaint);
        objectPaint.setColor(oldColor);
        objectPaint.setStrokeWidth(stroke);
    }

    /** نشان متنی کوچک با قاب گرد؛ متن خالی چیزی نمی‌کشد. */
    static void drawMiniBadge(Canvas canvas, float cx, float cy, String glyph, int[] pal, float reduce,
                              Paint objectPaint, Paint fillPaint, Paint textPaint) {
        // A null or empty glyph returns before any paint is changed.
        if (glyph == null || glyph.isEmpty()) return;
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Glyphs longer than seven characters get a smaller text size.
        textPaint.setTextSize((glyph.length() > 7 ? 7.2f : 8.2f) * reduce);
        float half = textPaint.measureText(glyph) * 0.5f;
        // The badge pads the text by 4 × reduce on each side and spans from 6 × reduce above cy to
        // 4.5 × reduce below it.
        RectF badge = new RectF(cx - half - 4f * reduce, cy - 6f * reduce,
                cx + half + 4f * reduce, cy + 4.5f * reduce);
        fillPaint.setShader(null);
        fillPaint.setColor(0xEEFFFDF7);
        canvas.drawRoundRect(badge, 4f * reduce, 4f * reduce, fillPaint);
        int oldColor = objectPaint.getColor();
        float stroke = objectPaint.getStrokeWidth();
        objectPaint.setColor(0xAA000000 | (pal[3] & 0xFFFFFF));
        objectPaint.setStrokeWidth(Math.max(0.7f, reduce * 0.85f));
        canvas.drawRoundRect(badge, 4f * reduce, 4f * reduce, objectPaint);
        // textPaint keeps this alignment, size and colour after the method returns.
        textPaint.setColor(pal[3]);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // ascent is negative, so subtracting half of ascent + descent moves the baseline down and
        // centres the glyph on the badge. Example: ascent −8 and descent 2 put the baseline 3
        // below the badge centre.
        canvas.drawText(glyph, cx, badge.centerY() - (fm.ascent + fm.descent) * 0.5f, textPaint);
        objectPaint.setColor(oldColor);
        objectPaint.setStrokeWidth(stroke);
    }
}
