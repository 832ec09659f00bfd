/*
 * Draws a notebook cover as a Drawable in dp coordinates: the canvas is scaled by screen density
 * so every constant is in dp. Two paper layers sit behind a rounded cover, followed by a faint
 * inner border, an optional bookmark and a column of binding rings. One Paint is reused for
 * everything, so each step resets its style and colour first.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

// Notebook cover drawn in Canvas: a soft shadow, two paper layers, a thin inner
// border, a bookmark ribbon and binding rings along the right edge.
// compact = narrower inner border and ring spacing, and no bookmark.
final class DeskCoverArt extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF cover = new RectF();
    private final RectF stamp = new RectF();
    private final Path bookmark = new Path();
    /**
     * Pixels per dp, read once at construction; later density changes are not picked up.
     */
    private final float density;
    private final boolean compact;

    DeskCoverArt(Context context) { this(context, false); }

    DeskCoverArt(Context context, boolean compact) {
        density = context.getResources().getDisplayMetrics().density;
        this.compact = compact;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty()) return;
        int save = canvas.save();
        canvas.translate(bounds.left, bounds.top);
        // After this, one unit equals one dp, so width and height below are converted back to dp.
        canvas.scale(density, density);

        float width = bounds.width() / density;
        float height = bounds.height() / density;
        // Leaves 8dp on the right and 6dp at the bottom so the paper layers drawn next can show
        // beyond the cover.
        cover.set(1f, 0f, width - 8f, height - 6f);

        fill(0xFFD7C2A0);
        // Drawn before the cover and shifted down, so only their lower edges remain visible once
        // the cover is painted over them.
        canvas.drawRoundRect(cover.left + 2f, cover.top + 5f, cover.right, height, 15f, 15f, paint);
        fill(0xFFEEE1C5);
        canvas.drawRoundRect(cover.left + 2f, cover.top + 3f, cover.right, height - 2f, 14f, 14f, paint);

        fill(JozveUi.NOTEBOOK);
        canvas.drawRoundRect(cover, 14f, 14f, paint);
        // Alpha 0x24 gives a faint translucent border line.
        paint.setColor(0x24EAD7A8);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0.75f);
        // Inner border; its right edge is also where the binding rings sit.
        float lineRight = compact ? width - 16f : width - 23f;
        // Inset 9dp left, 8dp top and 15dp bottom inside the drawable.
        stamp.set(9f, 8f, lineRight, height - 15f);
        canvas.drawRoundRect(stamp, 8f, 8f, paint);

        if (!compact) {
            bookmark.reset();
            // A 17dp-wide tab hanging from the top edge with a V notch rising to 13dp at its
            // centre.
            bookmark.moveTo(21f, 0f);
            bookmark.lineTo(38f, 0f);
            bookmark.lineTo(38f, 17f);
            bookmark.lineTo(29.5f, 13f);
            bookmark.lineTo(21f, 17f);
            bookmark.close();
            fill(0xFFC47D55);
            canvas.drawPath(bookmark, paint);
        }

        // Binding rings run down the right edge of the inner border.
        float ringX = compact ? lineRight : width - 23f;
        // For a 100dp-tall cover the rings sit at y = 18, 42, 66 (non-compact) or 18, 41, 64
        // (compact); the next step exceeds height - 19 = 81.
        for (float y = 18f; y <= height - 19f; y += compact ? 23f : 24f) {
            // fill() is called on every pass because the previous ring left the paint in STROKE
            // mode.
            fill(JozveUi.NAVY);
            canvas.drawCircle(ringX, y, 4f, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.2f);
            paint.setColor(0xFF97774E);
            // Two stroked bars from the ring to 2dp short of the right edge, a thick dark one
            // under a thin light one, read as a metal loop.
            canvas.drawRoundRect(ringX - 2f, y - 3f, width - 2f, y + 4f, 4f, 4f, paint);
            paint.setColor(0xFFE5C992);
            paint.setStrokeWidth(1f);
            canvas.drawRoundRect(ringX - 2f, y - 3.5f, width - 2f, y + 3.5f, 4f, 4f, paint);
        }
        // Undoes the translate and scale so the caller's canvas state is unchanged.
        canvas.restoreToCount(save);
    }

    private void fill(int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
    }

    /**
     * Alpha and colour filters are ignored; the drawing always uses its fixed colours.
     */
    @Override public void setAlpha(int alpha) { }
    @Override public void setColorFilter(ColorFilter colorFilter) { }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
