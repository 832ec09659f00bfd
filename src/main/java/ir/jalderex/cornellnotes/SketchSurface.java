/*
 * Paints hand-drawn paper backgrounds for cards, buttons, badges and notes, and builds two small
 * decorative Views (a marker underline and a dashed divider). Static factories fix the colors,
 * stroke widths, radii and texture flag for each Style, and the constructor converts dp values to
 * pixels once using the display density. At draw time one branch per Style composes the same
 * building blocks: sketchyRoundRect produces a wobbly rounded outline, drawPaperGrain tiles a
 * shared grain bitmap inside that outline, and the two reusable Paints draw hatching, fills and
 * strokes. Because those Paints keep their settings between branches and frames, every branch sets
 * style, color and alpha before drawing and resets alpha, shader and path effect afterwards.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/** A GradientDrawable-compatible background that makes cards and buttons read like paper sketches. */
final class SketchSurface extends GradientDrawable {
    /**
     * Selects which branch of draw paints the surface; DASHED falls through to the shared card
     * path and differs only in its outline.
     */
    enum Style {
        CARD,
        HERO_SKETCH,
        DASHED,
        CTA_PILL,
        AMBER_ACTIVE,
        WATERCOLOR_BLOB,
        HIGHLIGHTER_BRUSH,
        SPIRAL_PAGE,
        TAPED_NOTE,
        TAPED_CARD
    }

    /**
     * Grain texture shared by every instance and loaded by the first constructor that finds it
     * null; if opening or decoding fails it stays null, later constructors retry, and
     * drawPaperGrain simply draws nothing.
     */
    private static Bitmap paper;
    /**
     * Stroke paint for outlines and hatching; draw sets it up again in each branch because the
     * state left by earlier draws persists.
     */
    private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Fill paint for washes, gradients and grain; any shader or alpha set on it is cleared after
     * use so the next fill starts plain.
     */
    private final Paint wash = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Style style;
    private final int fill;
    private final int ink;
    /**
     * Kept in dp and converted only for the final card outline, where it is floored at 1.35 px.
     */
    private final float strokeDp;
    /**
     * Corner radius already in pixels; each branch caps it against the current bounds so corners
     * never exceed the shape.
     */
    private final float radius;
    /**
     * Display density, i.e. pixels per dp; every length in draw is written as a multiple of it.
     */
    private final float unit;
    private final boolean textured;
    /**
     * Number of columns for TAPED_NOTE; n columns give n-1 dashed separators, so 0 and 1 draw
     * none.
     */
    private final int columnDividers;

    SketchSurface(Context context, int fill, int ink, float strokeDp, float cornerDp, boolean textured) {
        this(context, fill, ink, strokeDp, cornerDp, textured, Style.CARD);
    }

    SketchSurface(Context context, int fill, int ink, float strokeDp, float cornerDp, boolean textured, Style style) {
        this(context, fill, ink, strokeDp, cornerDp, textured, style, 0);
    }

    SketchSurface(Context context, int fill, int ink, float strokeDp, float cornerDp, boolean textured, Style style, int columnDividers) {
        unit = context.getResources().getDisplayMetrics().density;
        radius = cornerDp * unit;
        this.strokeDp = strokeDp;
        this.ink = ink;
        this.fill = fill;
        this.textured = textured;
        this.style = style;
        // Negative counts are clamped so the divider loop in draw simply doesn't run.
        this.columnDividers = Math.max(0, columnDividers);
        // The inherited color and radius only keep GradientDrawable's own state consistent with
        // the shape; draw is overridden and never calls super, so that fill is never painted.
        setColor(Color.TRANSPARENT);
        setCornerRadius(radius);
        if (paper == null) {
            try (InputStream input = context.getAssets().open("spiral/paper-grain.webp")) {
                paper = BitmapFactory.decodeStream(input);
            } catch (IOException ignored) {
            }
        }
    }

    static SketchSurface dashed(Context context, int fill, int ink, float cornerDp) {
        return new SketchSurface(context, fill, ink, 1.55f, cornerDp, true, Style.DASHED);
    }

    /**
     * Dark themes take their colors from the theme and skip the grain; light themes use fixed
     * colors with grain.
     */
    static SketchSurface card(Context context, JazveTheme theme, float cornerDp, int height) {
        int fill = theme.dark ? theme.surface : 0xD8FFFDF7;
        int ink = theme.dark ? theme.line : 0xFF192A4C;
        return new SketchSurface(context, fill, ink, 1.55f, cornerDp, !theme.dark, Style.CARD);
    }

    static SketchSurface heroSketch(Context context, JazveTheme theme) {
        int fill = theme.dark ? theme.surface : 0xCEFFFDF7;
        int ink = theme.dark ? theme.line : 0xFF192A4C;
        return new SketchSurface(context, fill, ink, 1.75f, 20f, !theme.dark, Style.HERO_SKETCH);
    }

    static SketchSurface ctaPill(Context context, int accent, int ink, float cornerDp) {
        return new SketchSurface(context, accent, ink, 1.65f, cornerDp, true, Style.CTA_PILL);
    }

    /**
     * The accent chosen here becomes the fill field, but the CTA_PILL branch paints its body with
     * its own fixed gradient.
     */
    static SketchSurface ctaPill(Context context, JazveTheme theme, float cornerDp, int height) {
        int accent = theme.dark ? theme.accent : 0xFFC3491B;
        int ink = theme.dark ? theme.ink : 0xFF192A4C;
        return new SketchSurface(context, accent, ink, 1.65f, cornerDp, true, Style.CTA_PILL);
    }

    static SketchSurface amberActive(Context context, float cornerDp) {
        return new SketchSurface(context, 0xFFFAD896, 0xFFB8451B, 1.65f, cornerDp, true, Style.AMBER_ACTIVE);
    }

    /**
     * Dark themes get a dark fill, which the AMBER_ACTIVE branch detects by luminance to pick its
     * darker gradient.
     */
    static SketchSurface amberActive(Context context, JazveTheme theme, float cornerDp, int height) {
        return new SketchSurface(context,
                theme.dark ? 0xFF3A2D18 : 0xFFFAD896,
                theme.dark ? 0xFFFFAE6B : 0xFFB8451B,
                1.65f, cornerDp, !theme.dark, Style.AMBER_ACTIVE);
    }

    /**
     * Passes a zero stroke and no grain; the WATERCOLOR_BLOB branch uses inkColor only for its
     * translucent offset layer.
     */
    static SketchSurface watercolorBlob(Context context, int inkColor) {
        return new SketchSurface(context, inkColor, inkColor, 0f, 14f, false, Style.WATERCOLOR_BLOB);
    }

    static SketchSurface spiralPage(Context context, boolean dark) {
        return new SketchSurface(context, dark ? 0xFF171D1B : 0xFFFFFCF4, dark ? 0xFF566862 : 0xFF1C2D4F, 1.1f, 14f, !dark, Style.SPIRAL_PAGE);
    }

    static SketchSurface spiralPage(Context context, JazveTheme theme, int height) {
        return spiralPage(context, theme.dark);
    }

    static SketchSurface tapedNote(Context context, boolean dark) {
        return tapedNote(context, dark, 0);
    }

    /**
     * Divider count only matters for TAPED_NOTE with more than one column.
     */
    static SketchSurface tapedNote(Context context, boolean dark, int columnDividers) {
        return new SketchSurface(context, dark ? 0xFF1E2623 : 0xFFF9EEDB, dark ? 0xFF7B8E87 : 0xFF1C2D4F, 1.15f, 8f, !dark, Style.TAPED_NOTE, columnDividers);
    }

    static SketchSurface tapedCard(Context context, boolean dark) {
        return new SketchSurface(context, dark ? 0xFF1E2623 : 0xFFF9EEDB, dark ? 0xFF7B8E87 : 0xFF1C2D4F, 1.15f, 8f, !dark, Style.TAPED_CARD);
    }

    /**
     * Every coordinate is a fraction of the view's current size, so the stroke stretches with
     * whatever size the layout gives it.
     */
    static View markerUnderline(Context context, int color) {
        float density = context.getResources().getDisplayMetrics().density;
        return new View(context) {
            private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Path path = new Path();

            @Override protected void onDraw(Canvas canvas) {
                float w = getWidth(), h = getHeight();
                // Views only a few pixels wide or tall are left blank.
                if (w <= 4 || h <= 2) return;
                p.setStyle(Paint.Style.FILL);
                p.setColor(color);
                // setColor replaces the Paint's alpha with the color's own, so the fixed alpha
                // must be applied after it.
                p.setAlpha(215);
                path.reset();
                // Three cubic segments trace a slanted, tapered band: it rises along the top,
                // turns down the right end and sweeps back low along the bottom before closing.
                path.moveTo(w * 0.04f, h * 0.72f);
                path.cubicTo(w * 0.30f, h * 0.34f, w * 0.68f, h * 0.16f, w * 0.96f, h * 0.28f);
                path.cubicTo(w * 0.99f, h * 0.36f, w * 0.97f, h * 0.70f, w * 0.93f, h * 0.74f);
                path.cubicTo(w * 0.65f, h * 0.64f, w * 0.32f, h * 0.80f, w * 0.06f, h * 0.92f);
                path.close();
                canvas.drawPath(path, p);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(Math.max(1f, density * 1.1f));
                p.setStrokeCap(Paint.Cap.ROUND);
                p.setAlpha(140);
                // A lighter, thinner stroke across the lower band adds a second pen pass.
                canvas.drawLine(w * 0.16f, h * 0.90f, w * 0.76f, h * 0.76f, p);
            }
        };
    }

    static SketchSurface markerBadge(Context context, int color) {
        return new SketchSurface(context, color, 0xFFB8451B, 0f, 12f, false, Style.HIGHLIGHTER_BRUSH);
    }

    static View dashedDivider(Context context, int color) {
        float density = context.getResources().getDisplayMetrics().density;
        return new View(context) {
            private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Width follows the parent's spec, while the preferred height is 2 dp rounded and
            // never below 2 px; at density 2.75 that is round(5.5) = 6 px.
            @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int w = MeasureSpec.getSize(widthMeasureSpec);
                int h = Math.max(2, Math.round(2 * density));
                setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
            }
            @Override protected void onDraw(Canvas canvas) {
                float w = getWidth();
                float mid = getHeight() / 2f;
                if (w <= 4) return;
                p.setStyle(Paint.Style.STROKE);
                p.setColor(color);
                // Alpha is set after the color so the divider stays faint whatever alpha the color
                // carries.
                p.setAlpha(95);
                p.setStrokeWidth(Math.max(1f, 0.9f * density));
                p.setPathEffect(new DashPathEffect(new float[]{4.5f * density, 3.5f * density}, 0f));
                canvas.drawLine(0, mid, w, mid, p);
                // The dash effect is cleared so this Paint carries no dash into any later use.
                p.setPathEffect(null);
            }
        };
    }

    /**
     * Traces a closed rounded rectangle whose edges bow in and out by amounts proportional to
     * wobble (pixels), using a cubic per edge and a quadratic per corner. The path starts and ends
     * at the same point after the top-left corner, so close() adds no visible seam.
     */
    private Path sketchyRoundRect(RectF rect, float baseRadius, float wobble) {
        float left = rect.left, top = rect.top, right = rect.right, bottom = rect.bottom;
        // Caps the corner size at 45% of the shorter side so opposite corner curves can't overlap;
        // a 40x20 px rect with base 16 gets min(16, 9) = 9.
        float effectiveRadius = Math.min(baseRadius, Math.min(rect.width(), rect.height()) * 0.45f);
        Path path = new Path();
        path.moveTo(left + effectiveRadius, top);
        // Control points push the top edge above and then below the straight line, and each later
        // edge alternates its sign the same way, which gives the hand-drawn waver; with wobble 0
        // the edges run straight and only the corners curve.
        path.cubicTo(left + rect.width() * 0.35f, top - wobble,
                     left + rect.width() * 0.68f, top + wobble * 0.8f,
                     right - effectiveRadius, top + wobble * 0.25f);
        path.quadTo(right + wobble * 0.3f, top, right, top + effectiveRadius);
        path.cubicTo(right + wobble * 0.7f, top + rect.height() * 0.38f,
                     right - wobble * 0.5f, top + rect.height() * 0.70f,
                     right - wobble * 0.2f, bottom - effectiveRadius);
        path.quadTo(right, bottom + wobble * 0.35f, right - effectiveRadius, bottom);
        path.cubicTo(left + rect.width() * 0.65f, bottom + wobble * 0.9f,
                     left + rect.width() * 0.32f, bottom - wobble * 0.6f,
                     left + effectiveRadius, bottom - wobble * 0.2f);
        path.quadTo(left - wobble * 0.3f, bottom, left, bottom - effectiveRadius);
        path.cubicTo(left - wobble * 0.65f, top + rect.height() * 0.66f,
                     left + wobble * 0.55f, top + rect.height() * 0.32f,
                     left + wobble * 0.2f, top + effectiveRadius);
        path.quadTo(left, top - wobble * 0.25f, left + effectiveRadius, top);
        path.close();
        return path;
    }

    /**
     * Needs clip to be the shape being filled, so the square tiling over rect shows only inside
     * it.
     */
    private void drawPaperGrain(Canvas canvas, Path clip, RectF rect, int alpha) {
        // Untextured surfaces and a failed bitmap load both skip the grain silently.
        if (!textured || paper == null) return;
        int save = canvas.save();
        canvas.clipPath(clip);
        wash.setShader(new BitmapShader(paper, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        wash.setAlpha(alpha);
        canvas.drawRect(rect, wash);
        // Shader and alpha are reset so callers can keep using wash for plain fills afterwards.
        wash.setShader(null);
        wash.setAlpha(255);
        canvas.restoreToCount(save);
    }

    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Surfaces smaller than 6 dp on either side draw nothing at all.
        if (bounds.width() < unit * 6 || bounds.height() < unit * 6) return;
        pen.setStrokeCap(Paint.Cap.ROUND);
        pen.setStrokeJoin(Paint.Join.ROUND);
        // Brush badge: draws a fixed-color highlighter stroke and ignores fill, ink and the
        // texture flag.
        if (style == Style.HIGHLIGHTER_BRUSH) {
            RectF rect = new RectF(bounds);
            rect.inset(unit * 2f, unit * 2.5f);
            float h = rect.height(), w = rect.width();
            Path brush = new Path();
            brush.moveTo(rect.left + unit * 6f, rect.top + h * 0.14f);
            // Top and bottom edges use small dp offsets instead of fractions of the height, so the
            // ragged edge stays the same size on taller badges.
            brush.cubicTo(rect.left + w * 0.34f, rect.top - unit * 1.2f,
                          rect.left + w * 0.68f, rect.top + unit * 1.8f,
                          rect.right - unit * 3f, rect.top + h * 0.08f);
            brush.quadTo(rect.right + unit * 1.5f, rect.centerY(), rect.right - unit * 5f, rect.bottom - h * 0.08f);
            brush.cubicTo(rect.left + w * 0.65f, rect.bottom + unit * 1.2f,
                          rect.left + w * 0.30f, rect.bottom - unit * 1.5f,
                          rect.left + unit * 2f, rect.bottom - h * 0.10f);
            brush.quadTo(rect.left - unit * 1.5f, rect.centerY(), rect.left + unit * 6f, rect.top + h * 0.14f);
            brush.close();
            wash.setStyle(Paint.Style.FILL);
            wash.setShader(new LinearGradient(rect.left, rect.top, rect.right, rect.bottom, 0xBBF4C25E, 0xE6F9D98C, Shader.TileMode.CLAMP));
            canvas.drawPath(brush, wash);
            wash.setShader(null);
            canvas.save();
            // A second, translucent copy shifted slightly left and down gives the brush a doubled,
            // overlapping edge.
            canvas.translate(-unit * 1.2f, unit * 0.9f);
            wash.setColor(0x55F3B84A);
            canvas.drawPath(brush, wash);
            canvas.restore();
            wash.setAlpha(255);
            return;
        }
        // Blob: a radial wash whose radius is 62% of the larger side, so the outer colors reach
        // the corners, plus an offset layer in the fill color at alpha 90.
        if (style == Style.WATERCOLOR_BLOB) {
            RectF rect = new RectF(bounds);
            rect.inset(unit * 1.2f, unit * 1.2f);
            wash.setStyle(Paint.Style.FILL);
            wash.setShader(new RadialGradient(rect.centerX(), rect.centerY(), Math.max(rect.width(), rect.height()) * 0.62f,
                    new int[] {0xFFF4BD58, 0xFFFAD88E, 0x99FDE5AF}, new float[] {0f, 0.72f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawPath(sketchyRoundRect(rect, unit * 16f, unit * 2.4f), wash);
            wash.setShader(null);
            canvas.save();
            canvas.translate(unit * 1.4f, -unit * 1.0f);
            wash.setColor(fill);
            wash.setAlpha(90);
            canvas.drawPath(sketchyRoundRect(rect, unit * 14f, unit * 3f), wash);
            canvas.restore();
            wash.setAlpha(255);
            return;
        }
        if (style == Style.CTA_PILL) {
            RectF rect = new RectF(bounds);
            rect.inset(unit * 2f, unit * 2f);
            // Cap keeps the ends nearly semicircular: at most 48% of the height, or the configured
            // radius if that is smaller.
            float cap = Math.min(radius, rect.height() * 0.48f);
            pen.setStyle(Paint.Style.STROKE);
            pen.setStrokeWidth(unit * 0.75f);
            pen.setColor(0xFF1C2D4F);
            pen.setAlpha(58);
            // Hatching is drawn first and reaches from just above the pill's bottom edge to below
            // it, so the pill fill hides the tops and only the shadow strokes under the button
            // remain.
            for (float x = rect.left + cap * 0.7f; x < rect.right - cap * 0.5f; x += unit * 5f) {
                canvas.drawLine(x, rect.bottom - unit * 0.4f, x - unit * 3f, rect.bottom + unit * 2.2f, pen);
            }
            Path pill = sketchyRoundRect(rect, cap, unit * 0.9f);
            wash.setStyle(Paint.Style.FILL);
            // The body is a vertical gradient with fixed colors, so fill is not read in this
            // branch.
            wash.setShader(new LinearGradient(rect.left, rect.top, rect.left, rect.bottom,
                    0xFFD05524, 0xFFA63610, Shader.TileMode.CLAMP));
            canvas.drawPath(pill, wash);
            wash.setShader(null);
            drawPaperGrain(canvas, pill, rect, 46);
            RectF keyline = new RectF(rect);
            // An inner dashed keyline sits 3.2 dp inside the edge, with a radius shrunk by the
            // same amount but kept at least 4 dp.
            keyline.inset(unit * 3.2f, unit * 3.2f);
            pen.setStyle(Paint.Style.STROKE);
            pen.setColor(0xD8FFF3DF);
            pen.setStrokeWidth(unit * 0.95f);
            pen.setPathEffect(new DashPathEffect(new float[] {unit * 5f, unit * 3.2f}, 0f));
            canvas.drawPath(sketchyRoundRect(keyline, Math.max(unit * 4f, cap - unit * 3f), unit * 0.5f), pen);
            pen.setPathEffect(null);
            pen.setColor(0xFF2B1810);
            pen.setAlpha(210);
            pen.setStrokeWidth(unit * 1.35f);
            canvas.drawPath(pill, pen);
            pen.setAlpha(255);
            return;
        }
        // Notebook page: fill and grain, then a dot grid and spiral rings drawn under a clip to
        // the page, then the outline drawn after the clip is removed so it isn't cut off.
        if (style == Style.SPIRAL_PAGE) {
            RectF rect = new RectF(bounds);
            rect.inset(unit * 2f, unit * 2f);
            Path page = sketchyRoundRect(rect, unit * 13f, unit * 0.9f);
            wash.setStyle(Paint.Style.FILL);
            wash.setColor(fill);
            canvas.drawPath(page, wash);
            drawPaperGrain(canvas, page, rect, 34);
            int save = canvas.save();
            canvas.clipPath(page);
            wash.setColor(ink);
            wash.setAlpha(38);
            float dot = unit * 14f;
            for (float y = rect.top + unit * 14f; y < rect.bottom - unit * 8f; y += dot) {
                // Dots start 26 dp from the left edge to leave the ring margin clear.
                for (float x = rect.left + unit * 26f; x < rect.right - unit * 10f; x += dot) {
                    canvas.drawCircle(x, y, unit * 0.85f, wash);
                }
            }
            float ringX = rect.left + unit * 12f;
            float spacing = unit * 24f;
            pen.setStyle(Paint.Style.STROKE);
            pen.setStrokeWidth(unit * 1.35f);
            pen.setColor(ink);
            // Each ring is an opaque disc, its outline, and a 260-degree arc reaching past the
            // page's left edge; the clip cuts that arc at the edge so the loop appears to pass
            // through the paper.
            for (float y = rect.top + unit * 18f; y < rect.bottom - unit * 14f; y += spacing) {
                // setColor follows setAlpha and replaces it with the color's own opaque alpha; the
                // dot pass above left wash at alpha 38.
                wash.setAlpha(255); wash.setColor(0xFFE7D9C0);
                canvas.drawCircle(ringX, y, unit * 3.4f, wash);
                pen.setAlpha(185);
                canvas.drawCircle(ringX, y, unit * 3.4f, pen);
                pen.setAlpha(220);
                canvas.drawArc(rect.left - unit * 5f, y - unit * 4.2f, ringX + unit * 2f, y + unit * 4.2f, 130f, 260f, false, pen);
            }
            canvas.restoreToCount(save);
            wash.setAlpha(255);
            pen.setStyle(Paint.Style.STROKE);
            pen.setColor(ink);
            pen.setAlpha(215);
            pen.setStrokeWidth(unit * 1.25f);
            canvas.drawPath(page, pen);
            pen.setAlpha(255);
            return;
        }
        // Taped paper: the 4 dp by 5 dp inset leaves room below for shadow hatching and above for
        // the tape, which starts 2 dp over the top edge.
        if (style == Style.TAPED_NOTE || style == Style.TAPED_CARD) {
            RectF rect = new RectF(bounds);
            rect.inset(unit * 4f, unit * 5f);
            Path torn = sketchyRoundRect(rect, unit * 6f, unit * 1.2f);
            pen.setStyle(Paint.Style.STROKE);
            pen.setStrokeWidth(unit * 0.75f);
            pen.setColor(ink);
            pen.setAlpha(95);
            // Two hatching passes run before the fill, so the paper covers their upper ends and
            // they read as a shadow; the second, fainter pass covers only the left 42%.
            for (float x = rect.left + unit * 3f; x < rect.right - unit * 2f; x += unit * 4.2f) {
                canvas.drawLine(x, rect.bottom - unit * 0.5f, x - unit * 4.5f, rect.bottom + unit * 5.2f, pen);
            }
            pen.setAlpha(55);
            for (float x = rect.left + unit * 6f; x < rect.left + rect.width() * 0.42f; x += unit * 6.5f) {
                canvas.drawLine(x - unit * 3f, rect.bottom + unit * 0.5f, x + unit * 2.5f, rect.bottom + unit * 4.8f, pen);
            }
            wash.setStyle(Paint.Style.FILL);
            wash.setColor(fill);
            canvas.drawPath(torn, wash);
            drawPaperGrain(canvas, torn, rect, 50);
            if (style == Style.TAPED_NOTE && columnDividers > 1) {
                pen.setStyle(Paint.Style.STROKE);
                pen.setColor(ink);
                pen.setAlpha(95);
                pen.setStrokeWidth(unit * 0.9f);
                pen.setPathEffect(new DashPathEffect(new float[] {unit * 3.5f, unit * 3f}, 0f));
                // Columns split the paper width evenly; 3 columns on a 300 px rect give dashes at
                // x = left + 100 and left + 200, kept 10 dp clear of top and bottom.
                float step = rect.width() / columnDividers;
                for (int column = 1; column < columnDividers; column++) {
                    float x = rect.left + column * step;
                    canvas.drawLine(x, rect.top + unit * 10f, x, rect.bottom - unit * 10f, pen);
                }
                pen.setPathEffect(null);
            }
            pen.setAlpha(215);
            pen.setStrokeWidth(unit * 1.25f);
            canvas.drawPath(torn, pen);
            wash.setStyle(Paint.Style.FILL);
            wash.setColor(0xCCE8C37D);
            canvas.save();
            // The tape is rotated 14 degrees around a point near the top-right corner, and
            // save/restore keeps that rotation from affecting later draws.
            canvas.rotate(14f, rect.right - unit * 6f, rect.top + unit * 8f);
            RectF tape = new RectF(rect.right - unit * 14f, rect.top - unit * 2f, rect.right + unit * 2f, rect.top + unit * 26f);
            canvas.drawRect(tape, wash);
            pen.setAlpha(150);
            pen.setStrokeWidth(unit * 0.8f);
            // The pen still holds the ink color from the outline above, now at lower alpha and
            // width for the tape's edge.
            canvas.drawRect(tape, pen);
            canvas.restore();
            pen.setAlpha(255);
            return;
        }
        // Below 30 dp on either side the wobble and hatching would swamp the shape, so a plain
        // inset rounded rect is drawn instead.
        boolean tiny = bounds.width() < unit * 30 || bounds.height() < unit * 30;
        RectF rect = new RectF(bounds);
        if (tiny) {
            rect.inset(unit * 1.1f, unit * 1.1f);
            float r = Math.min(radius, Math.min(rect.width(), rect.height()) * 0.45f);
            wash.setStyle(Paint.Style.FILL);
            wash.setColor(fill);
            canvas.drawRoundRect(rect, r, r, wash);
            pen.setStyle(Paint.Style.STROKE);
            pen.setColor(ink);
            pen.setAlpha(220);
            // The outline is kept at least 1 px wide even on low-density screens.
            pen.setStrokeWidth(Math.max(1f, unit * 1.15f));
            canvas.drawRoundRect(rect, r, r, pen);
            pen.setAlpha(255);
            return;
        }

        // The bottom inset is larger than the others to leave space for the hatched shadow drawn
        // below the shape.
        rect.left += unit * 3.5f;
        rect.top += unit * 3.0f;
        rect.right -= unit * 3.5f;
        rect.bottom -= unit * 6.5f;
        // The radius is capped at 48% of the shorter side, so small cards become pill-shaped
        // instead of overdrawn.
        float r = Math.min(radius, Math.min(rect.width(), rect.height()) * 0.48f);
        Path shape = sketchyRoundRect(rect, r, unit * 1.55f);

        // Shadow hatching is drawn before the fill so the fill covers each line's start; DASHED
        // gets no hatching.
        if (style == Style.CARD || style == Style.AMBER_ACTIVE || style == Style.HERO_SKETCH) {
            pen.setStyle(Paint.Style.STROKE);
            pen.setStrokeWidth(style == Style.HERO_SKETCH ? unit * 1.25f : 1.05f * unit);
            pen.setColor(ink);
            pen.setAlpha(style == Style.HERO_SKETCH ? 165 : 138);
            float hatch = unit * (style == Style.HERO_SKETCH ? 5.8f : 4.6f);
            float hatchSpacing = unit * (style == Style.HERO_SKETCH ? 4.4f : 4.8f);
            for (float start = rect.left + r * 0.25f; start < rect.right - r * 0.20f; start += hatchSpacing) {
                // The integer step index cycles through 0, 1, 2 modulo 3, giving -1, 0 and +1
                // times 0.55 dp, so neighboring strokes differ slightly in length; for example
                // start/hatchSpacing = 8.3 gives 8 % 3 = 2, a 0.55 dp longer stroke.
                float variance = (((int) (start / hatchSpacing) % 3) - 1) * 0.55f * unit;
                canvas.drawLine(start, rect.bottom - unit * 0.4f, start - hatch * 0.85f, rect.bottom + hatch + variance, pen);
            }
            pen.setAlpha(style == Style.HERO_SKETCH ? 115 : 88);
            pen.setStrokeWidth(unit * 0.9f);
            for (float y = rect.top + r * 0.80f; y < rect.bottom - r * 0.30f; y += unit * 6.2f) {
                canvas.drawLine(rect.left + unit * 0.3f, y, rect.left - unit * 2.8f, y + unit * 2.8f, pen);
            }
            // Bottom-left ticks stop at 40% of the width or 88 dp, whichever is shorter.
            for (float x = rect.left + r * 0.35f; x < rect.left + Math.min(rect.width() * 0.4f, unit * 88f); x += unit * 6.8f) {
                canvas.drawLine(x - unit * 2.8f, rect.bottom + unit * 0.6f, x + unit * 2.2f, rect.bottom + hatch * 0.85f, pen);
            }
        }

        wash.setStyle(Paint.Style.FILL);
        if (style == Style.AMBER_ACTIVE) {
            // Weighted RGB luminance of the fill chooses the gradient; the dark-theme fill has red
            // 58, green 45, blue 24, giving about 46, which is below 128 and takes the dark
            // colors.
            boolean dark = 0.299 * Color.red(fill) + 0.587 * Color.green(fill) + 0.114 * Color.blue(fill) < 128;
            wash.setShader(new LinearGradient(rect.left, rect.top, rect.left, rect.bottom,
                    dark ? 0xFF5A4018 : 0xFFFCE7B6, dark ? 0xFF422D0E : 0xFFF2C66D, Shader.TileMode.CLAMP));
        } else {
            wash.setColor(fill);
        }
        canvas.drawPath(shape, wash);
        wash.setShader(null);
        drawPaperGrain(canvas, shape, rect, 28);
        // Corner hatching is clipped to the shape so no line spills outside the paper.
        int clip = canvas.save();
        canvas.clipPath(shape);
        pen.setStyle(Paint.Style.STROKE);
        pen.setStrokeWidth(unit * 0.85f);
        pen.setColor(ink);
        pen.setAlpha(style == Style.AMBER_ACTIVE ? 72 : 64);
        for (int i = 0; i < 8; i++) {
            // Eight strokes cut across the bottom-right corner at offsets 4, 8.4, … 34.8 dp; the
            // five below do the same at the top-left at 5 to 24.2 dp.
            float offset = (4f + i * 4.4f) * unit;
            canvas.drawLine(rect.right - offset, rect.bottom - unit, rect.right - unit, rect.bottom - offset, pen);
        }
        pen.setAlpha(46);
        for (int i = 0; i < 5; i++) {
            float offset = (5f + i * 4.8f) * unit;
            canvas.drawLine(rect.left + unit, rect.top + offset, rect.left + offset, rect.top + unit, pen);
        }
        canvas.restoreToCount(clip);

        pen.setStyle(Paint.Style.STROKE);
        pen.setColor(ink);
        // The outline width comes from strokeDp but is never thinner than 1.35 px.
        pen.setStrokeWidth(Math.max(1.35f, strokeDp * unit));
        if (style == Style.DASHED) {
            pen.setAlpha(215);
            pen.setPathEffect(new DashPathEffect(new float[]{unit * 7.5f, unit * 4.5f}, 0f));
            canvas.drawPath(shape, pen);
            pen.setPathEffect(null);
            RectF shadow = new RectF(rect);
            shadow.offset(unit * 0.9f, unit * 0.9f);
            pen.setAlpha(72);
            pen.setStrokeWidth(unit * 0.85f);
            // The shadow is shifted 0.9 dp and uses a different dash pattern with a 2 dp phase, so
            // its gaps don't line up with the main outline's.
            pen.setPathEffect(new DashPathEffect(new float[]{unit * 6.5f, unit * 5.5f}, unit * 2f));
            canvas.drawPath(sketchyRoundRect(shadow, r, unit * 1.8f), pen);
            pen.setPathEffect(null);
        } else if (style == Style.HERO_SKETCH) {
            pen.setAlpha(232);
            // Dash lengths are scaled to the rect size, so the outline comes out as a few long
            // strokes separated by 24, 18 and 14 dp gaps, like lines drawn in separate passes.
            pen.setPathEffect(new DashPathEffect(new float[] {rect.width() * 0.72f, unit * 24f,
                    rect.height() * 1.4f, unit * 18f, rect.width() * 1.2f, unit * 14f}, 0f));
            canvas.drawPath(shape, pen);
            pen.setPathEffect(null);
            RectF shadow = new RectF(rect);
            shadow.offset(unit * 1.25f, unit * 1.35f);
            pen.setAlpha(125);
            pen.setStrokeWidth(unit * 1.05f);
            canvas.drawPath(sketchyRoundRect(shadow, r, unit * 2.0f), pen);
            pen.setColor(0xFFF3B84A);
            pen.setAlpha(245);
            pen.setStrokeWidth(unit * 2.3f);
            // Three short, thick strokes in a fixed color sit 28 dp in from the right and just
            // above the top edge.
            float spark = rect.right - unit * 28f, sparkY = rect.top + unit * 3f;
            canvas.drawLine(spark, sparkY, spark + unit * 5f, sparkY - unit * 11f, pen);
            canvas.drawLine(spark + unit * 10f, sparkY + unit * 2f, spark + unit * 19f, sparkY - unit * 6f, pen);
            canvas.drawLine(spark - unit * 9f, sparkY + unit * 1f, spark - unit * 13f, sparkY - unit * 9f, pen);
        } else {
            pen.setAlpha(228);
            canvas.drawPath(shape, pen);
            RectF shadow = new RectF(rect);
            shadow.offset(unit * 1.1f, unit * 1.2f);
            pen.setAlpha(115);
            pen.setStrokeWidth(Math.max(0.9f, unit * 0.95f));
            canvas.drawPath(sketchyRoundRect(shadow, r, unit * 1.95f), pen);
        }
        // Alpha is restored because the pen is reused on the next draw.
        pen.setAlpha(255);
    }
}
