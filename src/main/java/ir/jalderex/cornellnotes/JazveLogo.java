/*
 * Draws the word centred in the view on top of two filled brush shapes: a swipe spanning the text
 * plus a margin on each side, and a shorter, fainter one overlapping its lower part. All geometry
 * is rebuilt on every draw from the current size, density and text bounds, so no layout state
 * carries over between frames. Both brush colours come from the theme accent, blended toward a
 * fixed teal and given an alpha that depends on dark or light mode. The text is drawn last in the
 * theme's ink so it sits on top.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;

/**
 * Calligraphic brand mark: the word drawn in a Nastaliq face over two
 * brush-stroke swipes.
 */
final class JazveLogo extends View {
    private static final String WORD = "جزوه شو";
    private final JazveTheme theme;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint brushPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mainSwipe = new Path();
    private final Path subSwipe = new Path();
    private final Rect bounds = new Rect();

    JazveLogo(Context context, JazveTheme theme) {
        super(context);
        this.theme = theme;
        // The typeface is loaded once per instance here rather than on each draw.
        textPaint.setTypeface(Typeface.createFromAsset(
                context.getAssets(), "handwriting/IranNastaliq.ttf"));
        textPaint.setStrokeJoin(Paint.Join.ROUND);
        textPaint.setStrokeCap(Paint.Cap.ROUND);
        brushPaint.setStyle(Paint.Style.FILL);
        setContentDescription("جزوه شو");
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float width = getWidth();
        float height = getHeight();
        if (width <= 0 || height <= 0) return;
        textPaint.setTextSize(31 * density);
        // Resetting to FILL before measuring means every draw measures from the same paint state,
        // since the end of the previous draw left stroking on.
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.getTextBounds(WORD, 0, WORD.length(), bounds);
        float textWidth = textPaint.measureText(WORD);
        float left = (width - textWidth) / 2f;
        // The baseline centres the glyph bounds vertically and then drops 3.5 dp; for example,
        // height 60 with top -40 and bottom 12 gives (60 - 52) / 2 + 40 = 44, plus 3.5 dp.
        float baseline = (height - bounds.height()) / 2f - bounds.top
                + 3.5f * density;
        int accent = theme.dark
                ? JazveTheme.mix(theme.accent, 0xff5eead4, .25)
                : JazveTheme.mix(theme.accent, 0xff9df2e6, .62);
        // Replacing the top byte sets the alpha: in light mode the main swipe gets 0xd8, about 85%
        // opaque, and in dark mode 0x6e, about 43%; the under-swipe uses 0xa8 and 0x4c, about 66%
        // and 30%.
        int mainInk = (accent & 0x00ffffff) | (theme.dark ? 0x6e000000 : 0xd8000000);
        int underInk = (accent & 0x00ffffff) | (theme.dark ? 0x4c000000 : 0xa8000000);
        float margin = 7 * density;
        float swipeLeft = left - margin;
        float swipeRight = left + textWidth + margin;
        float swipeWidth = swipeRight - swipeLeft;
        // The main swipe starts just under the baseline, at 30% of the glyph descent plus 1.5 dp.
        float mainTop = baseline + bounds.bottom * .30f + 1.5f * density;
        mainSwipe.reset();
        // Each swipe is one closed path of four cubics: a top edge rising from left to right, a
        // rounded right cap, a lower edge back to the left, and a rounded left cap that ends where
        // the path began.
        mainSwipe.moveTo(swipeLeft + 2 * density, mainTop + 3.6f * density);
        mainSwipe.cubicTo(swipeLeft + swipeWidth * .28f, mainTop + .6f * density,
                swipeLeft + swipeWidth * .68f, mainTop - 2.4f * density,
                swipeRight - density, mainTop - 2.1f * density);
        mainSwipe.cubicTo(swipeRight + 3.8f * density, mainTop - 1.8f * density,
                swipeRight + 3.4f * density, mainTop + 4.8f * density,
                swipeRight - 2.2f * density, mainTop + 5.3f * density);
        mainSwipe.cubicTo(swipeLeft + swipeWidth * .66f, mainTop + 5.8f * density,
                swipeLeft + swipeWidth * .28f, mainTop + 8.2f * density,
                swipeLeft + 3 * density, mainTop + 10.2f * density);
        mainSwipe.cubicTo(swipeLeft - 3.4f * density, mainTop + 10.6f * density,
                swipeLeft - 3.8f * density, mainTop + 4.0f * density,
                swipeLeft + 2 * density, mainTop + 3.6f * density);
        mainSwipe.close();
        brushPaint.setColor(mainInk);
        canvas.drawPath(mainSwipe, brushPaint);
        // The under-swipe is inset 16% from the left and 10% from the right of the main span, and
        // it starts 9 dp lower so that it overlaps the bottom of the main swipe.
        float underLeft = swipeLeft + swipeWidth * .16f;
        float underRight = swipeRight - swipeWidth * .10f;
        float underWidth = underRight - underLeft;
        float underTop = mainTop + 9 * density;
        subSwipe.reset();
        subSwipe.moveTo(underLeft, underTop + 1.5f * density);
        subSwipe.cubicTo(underLeft + underWidth * .35f, underTop - .4f * density,
                underLeft + underWidth * .72f, underTop - 1.5f * density,
                underRight, underTop - 1.2f * density);
        subSwipe.cubicTo(underRight + 2 * density, underTop - density,
                underRight + 1.8f * density, underTop + 2 * density,
                underRight - .5f * density, underTop + 2.3f * density);
        subSwipe.cubicTo(underLeft + underWidth * .68f, underTop + 2.6f * density,
                underLeft + underWidth * .32f, underTop + 3.6f * density,
                underLeft + .5f * density, underTop + 4.3f * density);
        subSwipe.cubicTo(underLeft - 2 * density, underTop + 4.4f * density,
                underLeft - 1.8f * density, underTop + 1.7f * density,
                underLeft, underTop + 1.5f * density);
        subSwipe.close();
        brushPaint.setColor(underInk);
        canvas.drawPath(subSwipe, brushPaint);
        textPaint.setColor(theme.ink);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // The thin stroke added to the fill slightly thickens the glyphs, but the measurements
        // above were taken without it.
        textPaint.setStrokeWidth(.75f * density);
        canvas.drawText(WORD, left, baseline, textPaint);
    }
}
