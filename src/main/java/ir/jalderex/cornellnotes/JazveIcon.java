/*
 * Draws a fixed set of line icons on a 24 by 24 design grid with the Android Canvas API. The icons
 * can appear in four ways: as a View, as a standalone Drawable, as an inline ImageSpan placeholder
 * in a label, or as the start compound drawable of a TextView. Every path ends in drawKind. It
 * centres the largest square in the target area, scales that square to 24 units and sets up three
 * paints from one colour: a stroked outline, a translucent tint fill and a solid fill. It then
 * switches on Kind to draw the shapes. Each View and each Drawable owns its own three paints, and
 * drawKind resets them on every call. Any change a case makes to a paint therefore lasts only
 * until the next draw.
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
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

/** Jazve's own hand-crafted iconography. */
final class JazveIcon extends View {

    /**
     * Each constant is drawn by its own case in drawKind, although some cases share a label (NOTES
     * with PDF). The switch has no default, so a constant added here without a matching case draws
     * a blank square.
     */
    enum Kind {
        HOME, CLASSES, NOTES, CHAT, PROFILE, SEARCH, BELL, PLUS, ARROW,
        BOOKMARK, HEART, COMMENT, SHARE, MORE, MIC, WAVE, IMAGE, PDF, SLIDES,
        SETTINGS, DELETE, CHECK, GRID, CLOCK, FIRE, SPARK, LOCK, DOWNLOAD,
        EDIT, LOGOUT, INFO, CALENDAR, MENU, CORNELL, OUTLINE, DOC_PLUS,
        /**
         * FLIP and FLASHCARDS are drawn by separate cases with identical shapes, so a change to
         * one of them does not carry over to the other.
         */
        FLIP,
        /** Clipboard with a check mark — distinct from {@link #NOTES} (sheet only) and {@link #FLIP}. */
        CLIPBOARD_CHECK,
        /** Brain map — distinct from {@link #OUTLINE} / {@link #CORNELL}. */
        MINDMAP,
        /** Three stacked layers. */
        STACK,
        /** Downward chevron. */
        CHEVRON_DOWN,
        /** Letter A over a baseline — text formatting (not {@link #INFO}). */
        TEXT_STYLE,
        /**
         * STUDY_BOOK and SPARK are also drawn by separate cases with the same open-book geometry,
         * so edits must be made in both places to keep them alike.
         */
        STUDY_BOOK,
        FLASHCARDS,
        QUICK_REVIEW,
        BAR_CHART,
        FLASK,
        EMOJI_SMILE,
        EMOJI_IDEA,
        EMOJI_COFFEE,
        EMOJI_TROPHY,
        EMOJI_FOCUS,
        EMOJI_BOOK_HEART,
        EMOJI_SEAL,
        EMOJI_NIGHT_STUDY,
        SAVE_DISK,
        FOLDER_OPEN,
        NEW_PAGE,
        HEADPHONES,
        ERASER_TIP,
        COPY_DOC,
        PIN_TACK,
        PAPERCLIP,
        FLAG_REPORT,
        SWAP_ARROWS,
        HISTORY_CLOCK,
        /** خط‌کش با درجه‌ها */
        UNIT_RULER,
        /** مربع گرد + fx */
        FORMULA_FX,
        /** ستاره */
        BOOKMARK_STAR,
        /** مدار الکتریکی — زیگزاگ + دو گره */
        ELEC_CIRCUIT,
        /** چرخ‌دنده */
        MECH_GEAR,
        /** تراشه + پایه‌ها */
        CS_CHIP,
        /** ماتریس — ریاضیات */
        MATH_MATRIX,
        /** منحنی زنگی — آمار */
        STATS_BELL,
        /** دایره + پالس */
        MED_PULSE,
        /** نمودار + فلش صعودی */
        FIN_CHART,
        /** هسته فیزیک */
        PHYS_ATOM,
        /** ترازو */
        BALANCE_SCALE,
        /** حلقه شش‌ضلعی مولکولی — شیمی */
        MOLECULE_HEX,
        /** قطره pH */
        PH_DROP,
        /** دماسنج */
        THERMO_FLAME,
        /** طیف موج */
        SPECTRA_WAVE,
        /** شبکه بلوری */
        CRYSTAL_LATTICE,
        /** شبکه جدول تناوبی */
        PERIODIC_GRID,
        /** لایک — انگشت شست بالا */
        EMOJI_THUMBS_UP,
        /** دست‌زدن */
        EMOJI_CLAP,
        /** تفکر */
        EMOJI_THINK,
        /** خنده */
        EMOJI_LAUGH,
        /** جشن — بوق و کنفتی */
        EMOJI_PARTY,
        /**
         * The constants from PEN_NIB through BOLD_B have cases at the end of the switch, except
         * the EMOJI and file-action kinds, which come after them in code order.
         */
        PEN_NIB,
        HIGHLIGHTER,
        LINE_TOOL,
        ARROW_TOOL,
        RECT_TOOL,
        CIRCLE_TOOL,
        SELECT_CURSOR,
        TEXT_BOX,
        UNDO_CURVE,
        REDO_CURVE,
        MOVE_UP,
        MOVE_DOWN,
        BOLD_B
    }

    /**
     * Fixed for the life of the view; showing a different icon means creating a new view, because
     * only the colour can change later.
     */
    private final Kind kind;
    /**
     * Read by onDraw on every frame and replaced through color(int); it holds a full ARGB int, and
     * drawKind derives all three paint colours from it.
     */
    private int color;
    /**
     * Stroke paint for outlines; drawKind overwrites its colour, style, width, cap and join on
     * every call, so only the anti-alias flag set here persists.
     */
    private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Tint paint; drawKind sets it to FILL with the icon colour at low alpha, and most cases paint
     * it under the pen outline.
     */
    private final Paint wash = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Solid fill paint at the icon colour, used for small filled marks such as bubbles, pupils and
     * centre points.
     */
    private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * onMeasure is not overridden in this class, so the view's size comes from its layout;
     * drawKind fits the icon into the largest centred square of whatever size results.
     */
    JazveIcon(Context context, Kind kind, int color) {
        super(context);
        this.kind = kind;
        this.color = color;
        // Marks the icon as decorative, so accessibility services skip this view when reading the
        // screen.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * The invalidate call is needed because onDraw only reads the field when it runs; without it
     * the old colour would stay on screen until some other event redrew the view.
     */
    void color(int value) { color = value; invalidate(); }

    /** Creates a color-aware drawable of the icon, sized in dp. */
    static Drawable drawable(Context context, Kind kind, int color, int dp) {
        // Converts dp to whole pixels and never drops below one. For example, 20 dp at density
        // 2.75 gives round(55.0) = 55 px, while 0 dp gives 1 px instead of an empty drawable.
        int px = Math.max(1, Math.round(dp * context.getResources().getDisplayMetrics().density));
        // Each drawable gets its own three paints, captured by the anonymous class below. Alpha or
        // filters set on one drawable therefore never touch another drawable or any JazveIcon
        // view.
        Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint wash = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Anonymous Drawable that captures kind, color and the three paints; its colour is fixed
        // at creation, so a new colour needs a new drawable.
        Drawable drawable = new Drawable() {
            private int layerAlpha = 255;
            @Override public void draw(Canvas canvas) {
                Rect b = getBounds();
                int w = Math.max(1, b.width());
                int h = Math.max(1, b.height());
                int saved = layerAlpha < 255
                        ? canvas.saveLayerAlpha(b.left, b.top, b.left + w, b.top + h, layerAlpha)
                        : -1;
                // Uses the current bounds, including their offset, and clamps each side to at
                // least 1 so the size passed to drawKind stays positive for collapsed bounds.
                drawKind(canvas, kind, b.left, b.top, w, h,
                        color, pen, wash, dot);
                if (saved >= 0) canvas.restoreToCount(saved);
            }
            // Keeps alpha for draw, which composites the whole icon at that alpha. It also stores
            // alpha on pen and dot and a sixth of it on wash (255 becomes 42 by integer division),
            // then requests a redraw.
            @Override public void setAlpha(int alpha) {
                layerAlpha = alpha;
                pen.setAlpha(alpha); wash.setAlpha(alpha / 6); dot.setAlpha(alpha); invalidateSelf();
            }
            // The same filter goes on all three paints. drawKind never resets colour filters, so
            // the filter stays on every later draw until it is replaced. The FLIP and FLASHCARDS
            // cases create a separate paper paint inside drawKind, and that paint does not receive
            // it.
            @Override public void setColorFilter(ColorFilter colorFilter) {
                pen.setColorFilter(colorFilter); wash.setColorFilter(colorFilter); dot.setColorFilter(colorFilter);
                invalidateSelf();
            }
            // Reported as translucent because most of the square is left empty and the wash fill
            // is only partly opaque.
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
            // The intrinsic width and height both equal the dp-derived px value. Callers that size
            // by intrinsic bounds, such as setStartIcon, get a square of that many pixels.
            @Override public int getIntrinsicWidth() { return px; }
            @Override public int getIntrinsicHeight() { return px; }
        };
        // Bounds are set once here so the drawable has a usable size even when the host never sets
        // bounds itself; an ImageSpan, for example, sizes its glyph from the drawable's bounds.
        drawable.setBounds(0, 0, px, px);
        return drawable;
    }

    /** Builds an inline text label with a leading JazveIcon placeholder. */
    static CharSequence inlineLabel(Context context, Kind kind, int color, float dp, String text) {
        // A null label is treated as empty, so the result is just the icon followed by one space.
        String label = text == null ? "" : text;
        // The float dp is rounded before sizing, so 16.4 dp becomes 16 dp and 16.6 dp becomes 17
        // dp.
        Drawable icon = drawable(context, kind, color, Math.round(dp));
        // Index 0 holds U+FFFC, the object replacement character that the ImageSpan draws over;
        // the space after it separates the icon from the label.
        SpannableStringBuilder b = new SpannableStringBuilder("\uFFFC " + label);
        // ImageSpan.ALIGN_CENTER exists only from API level 29, so older devices fall back to
        // bottom alignment, which places the icon lower relative to the text.
        int align = Build.VERSION.SDK_INT >= 29 ? ImageSpan.ALIGN_CENTER : ImageSpan.ALIGN_BOTTOM;
        // The span covers only the placeholder character, and exclusive-exclusive flags stop it
        // from spreading onto text inserted at either edge.
        b.setSpan(new ImageSpan(icon, align), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return b;
    }

    /** Sets a Jazve vector icon before a TextView label. */
    static void setStartIcon(TextView view, Kind kind, int color, int dp, int gapDp) {
        // A null view is ignored rather than failing, so callers may pass a view that is not yet
        // bound.
        if (view == null) return;
        float density = view.getResources().getDisplayMetrics().density;
        // The icon goes in the relative start slot: left in left-to-right layouts and right in
        // right-to-left ones. Passing null for the other three slots removes any drawables already
        // set there.
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable(view.getContext(), kind, color, dp), null, null, null);
        // Converts the gap from dp to pixels, for example 6 dp at density 3.0 gives 18 px between
        // icon and text.
        view.setCompoundDrawablePadding(Math.round(gapDp * density));
    }

    /** Draws connected segments through the given x/y points. */
    private static void line(Canvas c, Paint p, float... points) {
        // Reads the points as x,y pairs and draws one segment between each pair of neighbours.
        // Eight floats give three segments, and fewer than four give none. The count must be even,
        // because an odd count reads past the end of the array on the last pair.
        for (int index = 2; index < points.length; index += 2) {
            c.drawLine(points[index - 2], points[index - 1], points[index], points[index + 1], p);
        }
    }

    /**
     * Draws a rounded rectangle with equal corner radii in icon units. Passing the pen draws an
     * outline; passing wash or dot draws a filled shape.
     */
    private static void box(Canvas c, Paint p, float left, float top, float right, float bottom, float radius) {
        c.drawRoundRect(left, top, right, bottom, radius, radius, p);
    }

    /**
     * Has the same body as box. The separate name only marks the call that paints the tint under
     * an outline, and the paint argument decides the result.
     */
    private static void washBox(Canvas c, Paint p, float left, float top, float right, float bottom, float radius) {
        c.drawRoundRect(left, top, right, bottom, radius, radius, p);
    }

    /**
     * Builds one connected path from x,y pairs and strokes it, so corners get the pen's round
     * joins instead of the separate caps that line() produces. The path is left open, so callers
     * that want a closed outline repeat the first point at the end, as BELL and BALANCE_SCALE do.
     * At least one pair is required.
     */
    private static void poly(Canvas c, Paint p, float... points) {
        Path path = new Path();
        path.moveTo(points[0], points[1]);
        for (int index = 2; index < points.length; index += 2) path.lineTo(points[index], points[index + 1]);
        c.drawPath(path, p);
    }

    /**
     * Draws into the view's own coordinates using its current size; a view with zero width or
     * height gets a scale of zero, so nothing visible is drawn.
     */
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawKind(canvas, kind, 0, 0, getWidth(), getHeight(), color, pen, wash, dot);
    }

    /**
     * Shared renderer for views and drawables. x and y are the top-left of the target area, and
     * width and height may differ from each other. kind must not be null, because the switch
     * dereferences it. The method leaves the canvas matrix as it found it but leaves the paints
     * configured for this icon.
     */
    static void drawKind(Canvas canvas, Kind kind, float x, float y, float width, float height,
                         int color, Paint pen, Paint wash, Paint dot) {
        // Matched by the restore after the switch, so the translate and scale below, plus any
        // rotation left by a case, never reach the caller's canvas.
        canvas.save();
        // A non-square area is letterboxed: for a 96 by 48 area, size is 48, the origin moves 24
        // to the right and 0 down, and unit is 2, so the 24-unit grid fills a 48-pixel square.
        float size = Math.min(width, height);
        canvas.translate(x + (width - size) / 2f, y + (height - size) / 2f);
        // After this scale every coordinate in the cases is in grid units from 0 to 24, and stroke
        // widths are scaled too: 1.65 units becomes 3.3 px when unit is 2.
        float unit = size / 24f;
        canvas.scale(unit, unit);
        // Reapplying every pen property on each call undoes per-icon changes, such as the wider
        // stroke BOLD_B sets, before the next icon is drawn.
        pen.setColor(color);
        pen.setStyle(Paint.Style.STROKE);
        pen.setStrokeWidth(1.65f);
        pen.setStrokeCap(Paint.Cap.ROUND);
        pen.setStrokeJoin(Paint.Join.ROUND);
        // Keeps the colour's RGB and forces alpha to 0x22 (34 of 255, about 13 percent); for
        // example 0xFF3366CC becomes 0x223366CC. Any alpha in the input colour is discarded.
        wash.setColor((color & 0x00ffffff) | 0x22000000);
        wash.setStyle(Paint.Style.FILL);
        // The dot colour is the input colour unchanged, including its alpha, so it matches the pen
        // outline.
        dot.setColor(color);
        dot.setStyle(Paint.Style.FILL);

        // An arrow-form switch statement: cases do not fall through, and kinds without a case draw
        // nothing. In the arcs below, Android angles start at three o'clock and run clockwise, so
        // 0 to 180 degrees is the lower half of the oval and 180 to 360 is the upper half.
        switch (kind) {
            case HOME -> {
                // Filled house body + roof and wall outlines
                Path body = new Path();
                body.moveTo(4.5f, 10.5f); body.lineTo(4.5f, 19.5f);
                body.quadTo(4.5f, 21f, 6f, 21f); body.lineTo(18f, 21f);
                body.quadTo(19.5f, 21f, 19.5f, 19.5f); body.lineTo(19.5f, 10.5f);
                body.lineTo(12f, 4.2f); body.close();
                canvas.drawPath(body, wash);
                Path roof = new Path();
                roof.moveTo(3f, 11.2f); roof.lineTo(11.1f, 4.1f);
                roof.quadTo(12f, 3.3f, 12.9f, 4.1f); roof.lineTo(21f, 11.2f);
                canvas.drawPath(roof, pen);
                // This path traces the left wall, the floor with rounded corners and the right
                // wall; it leaves the top open because the roof path covers that edge.
                Path door = new Path();
                door.moveTo(5f, 9.8f); door.lineTo(5f, 19.2f);
                door.quadTo(5f, 20.8f, 6.6f, 20.8f); door.lineTo(17.4f, 20.8f);
                door.quadTo(19f, 20.8f, 19f, 19.2f); door.lineTo(19f, 9.8f);
                canvas.drawPath(door, pen);
                // The doorway rises from the floor, and its cubic control points at y 13.4 bow the
                // top into a rounded arch whose peak falls at about y 13.95.
                Path arch = new Path();
                arch.moveTo(9.5f, 20.8f); arch.lineTo(9.5f, 15.6f);
                arch.cubicTo(9.5f, 13.4f, 14.5f, 13.4f, 14.5f, 15.6f);
                arch.lineTo(14.5f, 20.8f);
                canvas.drawPath(arch, pen);
            }
            case CLASSES -> {
                // Graduation cap + tassel
                Path cap = new Path();
                // The cap top is a diamond with corners at y 4.2 and 13.8; it is drawn tinted and
                // then outlined so the tint stays under the stroke.
                cap.moveTo(2.4f, 9.0f); cap.lineTo(12f, 4.2f); cap.lineTo(21.6f, 9.0f);
                cap.lineTo(12f, 13.8f); cap.close();
                canvas.drawPath(cap, wash);
                canvas.drawPath(cap, pen);
                Path back = new Path();
                back.moveTo(6.2f, 11.2f); back.lineTo(6.2f, 16.2f);
                back.cubicTo(8.5f, 18.6f, 15.5f, 18.6f, 17.8f, 16.2f);
                back.lineTo(17.8f, 11.2f);
                canvas.drawPath(back, pen);
                // Tassel cord down the right side ending in a solid bead just below its end point.
                line(canvas, pen, 20.6f, 9.6f, 20.6f, 16.2f);
                canvas.drawCircle(20.6f, 16.8f, 1.0f, dot);
            }
            // NOTES and PDF share one drawing, so they look identical; giving PDF its own look
            // needs a separate case.
            case NOTES, PDF -> {
                Path page = new Path();
                page.moveTo(6f, 3.2f); page.lineTo(14.6f, 3.2f); page.lineTo(19.2f, 7.8f);
                page.lineTo(19.2f, 20.8f); page.lineTo(6f, 20.8f); page.close();
                canvas.drawPath(page, wash); canvas.drawPath(page, pen);
                // Fold line of the dog-ear, drawn just inside the clipped corner at 14.6/19.2 so
                // its stroke does not double the outline.
                poly(canvas, pen, 14.4f, 3.4f, 14.4f, 8.0f, 19f, 8f);
                line(canvas, pen, 8.8f, 11.8f, 16.2f, 11.8f);
                line(canvas, pen, 8.8f, 15.2f, 16.2f, 15.2f);
                line(canvas, pen, 8.8f, 18.2f, 13.2f, 18.2f);
            }
            case DOC_PLUS -> {
                // صفحه سند با علامت +
                Path sheet = new Path();
                // The outline starts at the bottom edge and stops at (18.6, 11.8). The sheet's
                // lower-right is left unstroked to make room for the plus, while the wash fill
                // still closes the shape.
                sheet.moveTo(12.8f, 20.6f); sheet.lineTo(6.2f, 20.6f);
                sheet.quadTo(5f, 20.6f, 5f, 19.4f); sheet.lineTo(5f, 4.6f);
                sheet.quadTo(5f, 3.4f, 6.2f, 3.4f); sheet.lineTo(13.8f, 3.4f);
                sheet.lineTo(18.6f, 8.2f); sheet.lineTo(18.6f, 11.8f);
                canvas.drawPath(sheet, wash); canvas.drawPath(sheet, pen);
                poly(canvas, pen, 13.6f, 3.6f, 13.6f, 8.2f, 18.4f, 8.2f);
                line(canvas, pen, 8.2f, 11.5f, 13.6f, 11.5f);
                line(canvas, pen, 8.2f, 14.8f, 11.6f, 14.8f);
                // A plus centred at (17.8, 17.7) with arms of about 3.1 units, sitting in the gap
                // left in the sheet outline.
                line(canvas, pen, 17.8f, 14.6f, 17.8f, 20.8f);
                line(canvas, pen, 14.7f, 17.7f, 20.9f, 17.7f);
            }
            case FLIP -> {
                // Flash Cards — دو کارت روی هم
                canvas.save();
                // Back card, rotated 10 degrees about (13.5, 12.5); the save and restore keep this
                // rotation from affecting the front card.
                canvas.rotate(10f, 13.5f, 12.5f);
                washBox(canvas, wash, 8.2f, 4.4f, 18.6f, 19.2f, 2.2f);
                box(canvas, pen, 8.2f, 4.4f, 18.6f, 19.2f, 2.2f);
                canvas.restore();
                canvas.save();
                canvas.rotate(-8f, 10.5f, 12.5f);
                // A new opaque paint is created on every draw. Its fixed colour hides the part of
                // the back card that the front card covers. The icon colour and any colour filter
                // set on a drawable do not change this fill.
                Paint paper = new Paint(Paint.ANTI_ALIAS_FLAG);
                paper.setStyle(Paint.Style.FILL);
                paper.setColor(0xfffffaf0);
                // The paper fill must come before the wash and outline, or it would cover them.
                canvas.drawRoundRect(new RectF(5.2f, 4.6f, 15.8f, 19.4f), 2.2f, 2.2f, paper);
                washBox(canvas, wash, 5.2f, 4.6f, 15.8f, 19.4f, 2.2f);
                box(canvas, pen, 5.2f, 4.6f, 15.8f, 19.4f, 2.2f);
                line(canvas, pen, 7.6f, 9.2f, 13.4f, 9.2f);
                line(canvas, pen, 7.6f, 12.4f, 13.4f, 12.4f);
                line(canvas, pen, 7.6f, 15.6f, 11.6f, 15.6f);
                canvas.restore();
            }
            case CLIPBOARD_CHECK -> {
                // Clipboard + check mark
                washBox(canvas, wash, 5.2f, 4.6f, 18.8f, 20.8f, 2.4f);
                box(canvas, pen, 5.2f, 4.6f, 18.8f, 20.8f, 2.4f);
                // Clip at the top, drawn after the board so its outline crosses over the board's
                // top edge.
                box(canvas, pen, 9f, 2.6f, 15f, 6.2f, 1.4f);
                // The check mark runs from (8.8, 13.4) down to (11.1, 15.8) and up to (15.8,
                // 10.6), all inside the board.
                poly(canvas, pen, 8.8f, 13.4f, 11.1f, 15.8f, 15.8f, 10.6f);
            }
            case STUDY_BOOK -> {
                // Open book with a ribbon bookmark
                Path left = new Path();
                // The left page is closed and tinted. The right page path below is left open and
                // gets no wash, so only the left half of the book is filled.
                left.moveTo(12f, 6.5f); left.cubicTo(9.8f, 4.8f, 6f, 4.6f, 3.2f, 5.4f);
                left.lineTo(3.2f, 18.2f); left.cubicTo(6f, 17.4f, 9.8f, 17.7f, 12f, 19.4f);
                left.close();
                canvas.drawPath(left, wash); canvas.drawPath(left, pen);
                Path right = new Path();
                right.moveTo(12f, 6.5f); right.cubicTo(14.2f, 4.8f, 18f, 4.6f, 20.8f, 5.4f);
                right.lineTo(20.8f, 18.2f); right.cubicTo(18f, 17.4f, 14.2f, 17.7f, 12f, 19.4f);
                canvas.drawPath(right, pen);
                // Ribbon bookmark hanging from the top of the right page with a V notch at (16.7,
                // 9.9).
                poly(canvas, pen, 15.2f, 5.2f, 15.2f, 11.2f, 16.7f, 9.9f, 18.2f, 11.2f, 18.2f, 5.2f);
                line(canvas, pen, 5.8f, 9.5f, 9.2f, 9.8f);
                line(canvas, pen, 5.8f, 12.8f, 8.8f, 13.1f);
            }
            case FLASHCARDS -> {
                // Flash Cards — دو کارت روی هم
                canvas.save();
                // Same drawing as the FLIP case: the back card is rotated 10 degrees, and the
                // front card is rotated minus 8 degrees over an opaque paper fill.
                canvas.rotate(10f, 13.5f, 12.5f);
                washBox(canvas, wash, 8.2f, 4.4f, 18.6f, 19.2f, 2.2f);
                box(canvas, pen, 8.2f, 4.4f, 18.6f, 19.2f, 2.2f);
                canvas.restore();
                canvas.save();
                canvas.rotate(-8f, 10.5f, 12.5f);
                Paint paper = new Paint(Paint.ANTI_ALIAS_FLAG);
                paper.setStyle(Paint.Style.FILL);
                paper.setColor(0xfffffaf0);
                canvas.drawRoundRect(new RectF(5.2f, 4.6f, 15.8f, 19.4f), 2.2f, 2.2f, paper);
                washBox(canvas, wash, 5.2f, 4.6f, 15.8f, 19.4f, 2.2f);
                box(canvas, pen, 5.2f, 4.6f, 15.8f, 19.4f, 2.2f);
                line(canvas, pen, 7.6f, 9.2f, 13.4f, 9.2f);
                line(canvas, pen, 7.6f, 12.4f, 13.4f, 12.4f);
                line(canvas, pen, 7.6f, 15.6f, 11.6f, 15.6f);
                canvas.restore();
            }
            case SPARK -> {
                // Same book, ribbon and text lines as STUDY_BOOK.
                Path leftPage = new Path();
                leftPage.moveTo(12f, 6.5f); leftPage.cubicTo(9.8f, 4.8f, 6f, 4.6f, 3.2f, 5.4f);
                leftPage.lineTo(3.2f, 18.2f); leftPage.cubicTo(6f, 17.4f, 9.8f, 17.7f, 12f, 19.4f);
                leftPage.close();
                canvas.drawPath(leftPage, wash); canvas.drawPath(leftPage, pen);
                Path rightPage = new Path();
                rightPage.moveTo(12f, 6.5f); rightPage.cubicTo(14.2f, 4.8f, 18f, 4.6f, 20.8f, 5.4f);
                rightPage.lineTo(20.8f, 18.2f); rightPage.cubicTo(18f, 17.4f, 14.2f, 17.7f, 12f, 19.4f);
                canvas.drawPath(rightPage, pen);
                poly(canvas, pen, 15.2f, 5.2f, 15.2f, 11.2f, 16.7f, 9.9f, 18.2f, 11.2f, 18.2f, 5.2f);
                line(canvas, pen, 5.8f, 9.5f, 9.2f, 9.8f);
                line(canvas, pen, 5.8f, 12.8f, 8.8f, 13.1f);
            }
            case QUICK_REVIEW -> {
                // Hourglass — quick review
                Path gem = new Path();
                // Only the upper bulb is tinted: from the top edge it narrows through two cubics
                // to the neck at (12, 12).
                gem.moveTo(6.5f, 4f); gem.lineTo(17.5f, 4f);
                gem.cubicTo(17.5f, 9f, 13.5f, 10.6f, 12f, 12f);
                gem.cubicTo(10.5f, 10.6f, 6.5f, 9f, 6.5f, 4f);
                canvas.drawPath(gem, wash);
                // Top and bottom caps + curved glass sides
                line(canvas, pen, 5.2f, 3.8f, 18.8f, 3.8f);
                line(canvas, pen, 5.2f, 20.2f, 18.8f, 20.2f);
                // The glass sides run from the top edge at y 4 to the bottom edge at y 20. They
                // pinch at (12, 12), and their control points keep the bulbs rounded instead of
                // straight-sided.
                Path gemLeft = new Path();
                gemLeft.moveTo(6.8f, 4f);
                gemLeft.cubicTo(6.8f, 9.2f, 11.2f, 11f, 12f, 12f);
                gemLeft.cubicTo(11.2f, 13f, 6.8f, 14.8f, 6.8f, 20f);
                canvas.drawPath(gemLeft, pen);
                Path gemRight = new Path();
                gemRight.moveTo(17.2f, 4f);
                gemRight.cubicTo(17.2f, 9.2f, 12.8f, 11f, 12f, 12f);
                gemRight.cubicTo(12.8f, 13f, 17.2f, 14.8f, 17.2f, 20f);
                canvas.drawPath(gemRight, pen);
                // Sand dot in the lower bulb.
                canvas.drawCircle(12f, 16.5f, 1.1f, dot);
            }
            case BAR_CHART -> {
                // Stats — سه ستون روی خط پایه
                washBox(canvas, wash, 15.2f, 4.5f, 19.6f, 19.5f, 1.4f);
                box(canvas, pen, 4.2f, 13.8f, 8.4f, 19.5f, 1.2f);
                box(canvas, pen, 9.8f, 9.2f, 14f, 19.5f, 1.2f);
                box(canvas, pen, 15.4f, 4.5f, 19.6f, 19.5f, 1.2f);
                // The baseline extends past the outer bars on both sides, from 2.8 to 21.2.
                line(canvas, pen, 2.8f, 19.5f, 21.2f, 19.5f);
            }
            case FLASK -> {
                // Lab / chemistry — flask with filled liquid
                Path flask = new Path();
                // The tinted liquid fills the flask from the line at y 14.8 down to the rounded
                // base; its side slopes sit just inside the outline drawn below.
                flask.moveTo(7.4f, 14.8f); flask.lineTo(16.6f, 14.8f);
                flask.lineTo(18.6f, 18.8f);
                flask.quadTo(19f, 20f, 17.6f, 20f); flask.lineTo(6.4f, 20f);
                flask.quadTo(5f, 20f, 5.4f, 18.8f); flask.close();
                canvas.drawPath(flask, wash);
                line(canvas, pen, 8.8f, 4.2f, 15.2f, 4.2f);
                // The neck and body outline: it runs from the rim down the left side, across the
                // rounded base and back up the right side, leaving the top open under the rim
                // line.
                Path thin = new Path();
                thin.moveTo(10f, 4.2f); thin.lineTo(10f, 9.6f);
                thin.lineTo(5.2f, 18.8f); thin.quadTo(4.6f, 20.2f, 6.2f, 20.2f);
                thin.lineTo(17.8f, 20.2f); thin.quadTo(19.4f, 20.2f, 18.8f, 18.8f);
                thin.lineTo(14f, 9.6f); thin.lineTo(14f, 4.2f);
                canvas.drawPath(thin, pen);
                line(canvas, pen, 7.6f, 14.8f, 16.4f, 14.8f);
                // Bubbles inside flask
                canvas.drawCircle(11f, 17.5f, 0.8f, dot);
                canvas.drawCircle(13.6f, 16.8f, 0.6f, dot);
            }
            case CALENDAR -> {
                // The tint starts at y 9.5, just above the header line at 10.2, so the top band
                // with the rings stays untinted.
                washBox(canvas, wash, 3.5f, 9.5f, 20.5f, 20.8f, 2.5f);
                box(canvas, pen, 3.5f, 5.5f, 20.5f, 20.8f, 2.8f);
                line(canvas, pen, 3.5f, 10.2f, 20.5f, 10.2f);
                line(canvas, pen, 8f, 3.2f, 8f, 7.2f); line(canvas, pen, 16f, 3.2f, 16f, 7.2f);
                // Distinct calendar event: featured center button + small side markers
                canvas.drawCircle(12f, 15.2f, 2.1f, pen);
                canvas.drawCircle(7.5f, 15.2f, 0.85f, dot);
                canvas.drawCircle(16.5f, 15.2f, 0.85f, dot);
            }
            case PROFILE -> {
                // The head is tinted and outlined. The shoulders curve is open, but the wash fill
                // closes it with a straight chord along its base.
                canvas.drawCircle(12f, 7.8f, 3.8f, wash); canvas.drawCircle(12f, 7.8f, 3.8f, pen);
                Path shoulders = new Path();
                shoulders.moveTo(4.6f, 20.4f); shoulders.cubicTo(5.2f, 15.2f, 8.2f, 13.8f, 12f, 13.8f);
                shoulders.cubicTo(15.8f, 13.8f, 18.8f, 15.2f, 19.4f, 20.4f);
                canvas.drawPath(shoulders, wash); canvas.drawPath(shoulders, pen);
            }
            case CHAT -> {
                Path bubble = new Path();
                // Speech bubble with a tail from (5.6, 18.2) down to (4.2, 21.2); the COMMENT case
                // repeats this geometry exactly.
                bubble.moveTo(5.6f, 18.2f); bubble.lineTo(4.2f, 21.2f);
                bubble.lineTo(8.8f, 18.8f); bubble.lineTo(17.5f, 18.8f); bubble.quadTo(21f, 18.8f, 21f, 15.2f);
                bubble.lineTo(21f, 7.6f); bubble.quadTo(21f, 4f, 17.4f, 4f);
                bubble.lineTo(6.6f, 4f); bubble.quadTo(3f, 4f, 3f, 7.6f);
                bubble.lineTo(3f, 15.2f); bubble.quadTo(3f, 17.8f, 5.6f, 18.2f);
                canvas.drawPath(bubble, wash); canvas.drawPath(bubble, pen);
                canvas.drawCircle(8.6f, 11.4f, 1f, dot); canvas.drawCircle(12f, 11.4f, 1f, dot); canvas.drawCircle(15.4f, 11.4f, 1f, dot);
            }
            case BELL -> {
                // The last point repeats the first, closing the bell's rim at y 17.5.
                poly(canvas, pen, 4.5f, 17.5f, 6.2f, 15f, 6.2f, 9.5f, 7.6f, 5.2f, 12f, 3.5f, 16.4f, 5.2f, 17.8f,
                        9.5f, 17.8f, 15f, 19.5f, 17.5f, 4.5f, 17.5f);
                // The clapper is the lower half of a small oval below the rim.
                canvas.drawArc(new RectF(9.2f, 17.5f, 14.8f, 21.5f), 0f, 180f, false, pen);
            }
            case SEARCH -> {
                // The lens has its centre at (10.6, 10.6) and radius 6.6; the handle starts at
                // (15.6, 15.6), which lies just outside the lens edge on the diagonal.
                canvas.drawCircle(10.6f, 10.6f, 6.6f, wash); canvas.drawCircle(10.6f, 10.6f, 6.6f, pen);
                line(canvas, pen, 15.6f, 15.6f, 20.6f, 20.6f);
            }
            case PLUS -> { line(canvas, pen, 12f, 4.5f, 12f, 19.5f); line(canvas, pen, 4.5f, 12f, 19.5f, 12f); }
            // A left-pointing chevron; the apex at x 8.2 sits left of centre.
            case ARROW -> poly(canvas, pen, 14.8f, 5.2f, 8.2f, 12f, 14.8f, 18.8f);
            case CHEVRON_DOWN -> poly(canvas, pen, 6.2f, 9.2f, 12f, 15f, 17.8f, 9.2f);
            case MENU -> { line(canvas, pen, 4f, 6.8f, 20f, 6.8f); line(canvas, pen, 4f, 12f, 20f, 12f); line(canvas, pen, 4f, 17.2f, 20f, 17.2f); }
            case CORNELL -> {
                box(canvas, pen, 3.5f, 3.5f, 20.5f, 20.5f, 2f);
                line(canvas, pen, 14.8f, 3.5f, 14.8f, 16.5f);
                line(canvas, pen, 3.5f, 16.5f, 20.5f, 16.5f);
                line(canvas, pen, 6.5f, 7.5f, 11.8f, 7.5f);
                line(canvas, pen, 6.5f, 11.2f, 10.5f, 11.2f);
            }
            case OUTLINE -> {
                // Top row is a full-width heading; the rest are indented
                int[] rows = { 6, 12, 18 };
                for (int row : rows) {
                    float yy = row;
                    canvas.drawCircle(18.5f, yy, 1.1f, dot);
                    line(canvas, pen, row == 6 ? 4f : 7.5f, yy, 14.8f, yy);
                }
            }
            case BOOKMARK -> { Path mark = new Path(); mark.moveTo(6.2f, 4.2f); mark.quadTo(6.2f, 3.2f, 7.4f, 3.2f); mark.lineTo(16.6f, 3.2f); mark.quadTo(17.8f, 3.2f, 17.8f, 4.2f); mark.lineTo(17.8f, 20.8f); mark.lineTo(12f, 16.8f); mark.lineTo(6.2f, 20.8f); mark.close(); canvas.drawPath(mark, wash); canvas.drawPath(mark, pen); }
            // Each lobe is one cubic; control points outside the 0 to 24 grid (at x minus 3.5 and
            // 27.5) pull the lobes wide, yet the curve itself reaches only about x 2.5 on the left
            // and 21.5 on the right.
            case HEART -> { Path heart = new Path(); heart.moveTo(12f, 20.4f); heart.cubicTo(-3.5f, 11f, 2.5f, 0.5f, 12f, 7.2f); heart.cubicTo(21.5f, 0.5f, 27.5f, 11f, 12f, 20.4f); canvas.drawPath(heart, wash); canvas.drawPath(heart, pen); }
            case COMMENT -> { Path quote = new Path(); quote.moveTo(5.6f, 18.2f); quote.lineTo(4.2f, 21.2f); quote.lineTo(8.8f, 18.8f); quote.lineTo(17.5f, 18.8f); quote.quadTo(21f, 18.8f, 21f, 15.2f); quote.lineTo(21f, 7.6f); quote.quadTo(21f, 4f, 17.4f, 4f); quote.lineTo(6.6f, 4f); quote.quadTo(3f, 4f, 3f, 7.6f); quote.lineTo(3f, 15.2f); quote.quadTo(3f, 17.8f, 5.6f, 18.2f); canvas.drawPath(quote, wash); canvas.drawPath(quote, pen); canvas.drawCircle(8.6f,11.4f,1f,dot); canvas.drawCircle(12f,11.4f,1f,dot); canvas.drawCircle(15.4f,11.4f,1f,dot); }
            // The arrow tip is at (12, 4). The open-topped tray leaves gaps at x 6 and x 18 around
            // the shaft.
            case SHARE -> { poly(canvas, pen, 8.2f, 8.2f, 12f, 4f, 15.8f, 8.2f); line(canvas, pen, 12f, 4f, 12f, 15f); poly(canvas, pen, 6f, 12f, 4.5f, 12f, 4.5f, 20.5f, 19.5f, 20.5f, 19.5f, 12f, 18f, 12f); }
            case MORE -> { canvas.drawCircle(5.5f,12f,1.15f,dot); canvas.drawCircle(12f,12f,1.15f,dot); canvas.drawCircle(18.5f,12f,1.15f,dot); }
            // The mic capsule is a pill with a corner radius of 3.2, so its ends are nearly round;
            // the stand is the lower half of a wider oval with a stem and foot below it.
            case MIC -> { washBox(canvas, wash, 8.8f, 2.8f, 15.2f, 14.2f, 3.2f); box(canvas, pen, 8.8f, 2.8f, 15.2f, 14.2f, 3.2f); canvas.drawArc(new RectF(5.4f, 7.2f, 18.6f, 18.2f), 0f, 180f, false, pen); line(canvas, pen, 12f, 18.2f, 12f, 21.4f); line(canvas, pen, 8.6f, 21.4f, 15.4f, 21.4f); }
            // Six bars placed 3.1 apart starting at x 4.2, each symmetric about y 12. For example,
            // bar 2 sits at x 10.4 with half-height 8.4, spanning y 3.6 to 20.4.
            case WAVE -> { float[] heights = { 2.5f, 5.2f, 8.4f, 4.5f, 7.2f, 3.2f }; for (int i = 0; i < heights.length; i++) { float xx = 4.2f + i * 3.1f; line(canvas, pen, xx, 12f - heights[i], xx, 12f + heights[i]); } }
            // Picture frame containing a sun circle and a mountain polyline that runs from (4,
            // 17.5) to (20.5, 17).
            case IMAGE -> { washBox(canvas, wash, 3f, 4f, 21f, 20f, 3f); box(canvas, pen, 3f, 4f, 21f, 20f, 3f); canvas.drawCircle(8.4f,9f,1.8f,pen); poly(canvas, pen, 4f, 17.5f, 9.8f, 12.2f, 14.2f, 16.2f, 17f, 13.4f, 20.5f, 17f); }
            case SLIDES -> { washBox(canvas, wash, 3f, 4f, 21f, 16.6f, 2.4f); box(canvas, pen, 3f, 4f, 21f, 16.6f, 2.4f); line(canvas, pen, 12f, 16.6f, 12f, 20.8f); line(canvas, pen, 7.6f, 20.8f, 16.4f, 20.8f); }
            // Two slider tracks; each knob is tinted and outlined after its track, so the knob
            // covers the line behind it.
            case SETTINGS -> { line(canvas, pen, 4f, 8f, 20f, 8f); canvas.drawCircle(9.5f, 8f, 2.4f, wash); canvas.drawCircle(9.5f, 8f, 2.4f, pen); line(canvas, pen, 4f, 16f, 20f, 16f); canvas.drawCircle(15f, 16f, 2.4f, wash); canvas.drawCircle(15f, 16f, 2.4f, pen); }
            // A trash can: the lid line, an open-topped body, a handle above and two inner ribs.
            case DELETE -> { line(canvas, pen, 4f, 6.5f, 20f, 6.5f); poly(canvas, pen, 6.5f, 6.5f, 7.5f, 20.5f, 16.5f, 20.5f, 17.5f, 6.5f); line(canvas, pen, 9.5f, 3.5f, 14.5f, 3.5f); line(canvas, pen, 10.2f, 10.5f, 10.2f, 16.8f); line(canvas, pen, 13.8f, 10.5f, 13.8f, 16.8f); }
            case CHECK -> poly(canvas, pen, 4.8f, 12.4f, 9.6f, 17.4f, 19.6f, 6.4f);
            // Only the top-left and bottom-right cells are tinted; the loop then outlines all four
            // 6.5-unit cells at x and y of 4 and 13.5.
            case GRID -> { washBox(canvas, wash, 4f, 4f, 10.5f, 10.5f, 1.8f); washBox(canvas, wash, 13.5f, 13.5f, 20f, 20f, 1.8f); float[] xs = { 4f, 13.5f }, ys = { 4f, 13.5f }; for (float xx : xs) for (float yy : ys) box(canvas, pen, xx, yy, xx + 6.5f, yy + 6.5f, 1.8f); }
            // The hands form one polyline from 12 o'clock, (12, 7), to the centre and out to
            // (15.8, 14), so they share a round joint.
            case CLOCK -> { canvas.drawCircle(12, 12, 8.6f, wash); canvas.drawCircle(12, 12, 8.6f, pen); poly(canvas, pen, 12, 7, 12, 12, 15.8f, 14); }
            // A closed flame path: two outer cubics form the body, and a straight notch to (8.5,
            // 13.8) with a final cubic forms the inner tongue.
            case FIRE -> { Path flame = new Path(); flame.moveTo(12f, 3f); flame.cubicTo(19f, 9.2f, 22f, 16.5f, 16.5f, 20f); flame.cubicTo(5.5f, 25f, 1.8f, 13f, 8.5f, 8.2f); flame.lineTo(8.5f, 13.8f); flame.cubicTo(13f, 11f, 13.8f, 8.2f, 12f, 3f); canvas.drawPath(flame, wash); canvas.drawPath(flame, pen); }
            // The shackle is the upper half of an oval centred at y 9.5, so its ends stop just
            // above the body's top edge at 10.2.
            case LOCK -> { washBox(canvas, wash, 4.5f, 10.2f, 19.5f, 20.8f, 2.8f); box(canvas, pen, 4.5f, 10.2f, 19.5f, 20.8f, 2.8f); canvas.drawArc(new RectF(7.5f, 3.2f, 16.5f, 15.8f), 180f, 180f, false, pen); }
            case DOWNLOAD -> { line(canvas, pen, 12f, 3.5f, 12f, 15.4f); poly(canvas, pen, 7.6f, 11.4f, 12f, 15.8f, 16.4f, 11.4f); poly(canvas, pen, 4f, 16.5f, 4f, 19.6f, 20f, 19.6f, 20f, 16.5f); }
            // The pencil is a closed pentagon tinted under its outline, with a band line across it
            // and a separate ground stroke to the right of the tip.
            case EDIT -> { Path pencil = new Path(); pencil.moveTo(15.6f, 4.2f); pencil.lineTo(19.8f, 8.4f); pencil.lineTo(9.2f, 19f); pencil.lineTo(4.2f, 20f); pencil.lineTo(5.2f, 15f); pencil.close(); canvas.drawPath(pencil, wash); canvas.drawPath(pencil, pen); line(canvas, pen, 13.2f, 6.6f, 17.4f, 10.8f); line(canvas, pen, 13.5f, 20.4f, 20.4f, 20.4f); }
            // A door bracket opening to the right, with an arrow leaving through the gap.
            case LOGOUT -> { poly(canvas, pen, 10f,4f,4.5f,4f,4.5f,20f,10f,20f); line(canvas, pen, 9.5f, 12f, 20.5f, 12f); poly(canvas, pen, 16.5f,8f,20.5f,12f,16.5f,16f); }
            // The stem of the i runs from y 11 to 16.8, with a solid dot above it at 7.6.
            case INFO -> { canvas.drawCircle(12,12,9,wash); canvas.drawCircle(12,12,9,pen); line(canvas, pen, 12,11,12,16.8f); canvas.drawCircle(12,7.6f,0.9f,dot); }
            case STACK -> {
                // The top layer is a closed diamond. The two lower layers are open V shapes drawn
                // 4 units apart below it.
                poly(canvas, pen, 12f, 3.5f, 20.5f, 8.2f, 12f, 12.8f, 3.5f, 8.2f, 12f, 3.5f);
                poly(canvas, pen, 3.5f, 12.4f, 12f, 17f, 20.5f, 12.4f);
                poly(canvas, pen, 3.5f, 16.4f, 12f, 21f, 20.5f, 16.4f);
            }
            case MINDMAP -> {
                // Three tinted nodes. The bottom dot at (12, 18) marks the end of the central stem
                // rather than a fourth circle.
                canvas.drawCircle(12f, 6.2f, 2.6f, wash); canvas.drawCircle(12f, 6.2f, 2.6f, pen);
                canvas.drawCircle(5.2f, 18f, 2.3f, wash); canvas.drawCircle(5.2f, 18f, 2.3f, pen);
                canvas.drawCircle(18.8f, 18f, 2.3f, wash); canvas.drawCircle(18.8f, 18f, 2.3f, pen);
                Path leftBranch = new Path();
                leftBranch.moveTo(10.5f, 8.4f); leftBranch.cubicTo(9.2f, 12.2f, 6.4f, 12.4f, 5.6f, 15.6f); canvas.drawPath(leftBranch, pen);
                Path rightBranch = new Path();
                rightBranch.moveTo(13.5f, 8.4f); rightBranch.cubicTo(14.8f, 12.2f, 17.6f, 12.4f, 18.4f, 15.6f); canvas.drawPath(rightBranch, pen);
                line(canvas, pen, 12f, 8.8f, 12f, 16.2f); canvas.drawCircle(12f, 18f, 1.5f, dot);
            }
            case TEXT_STYLE -> {
                // The letter is an open inverted V with a crossbar at y 12.2; the baseline below
                // is drawn separately.
                poly(canvas, pen, 6.6f, 15.6f, 12f, 4.4f, 17.4f, 15.6f);
                line(canvas, pen, 8.4f, 12.2f, 15.6f, 12.2f);
                line(canvas, pen, 4.8f, 19.6f, 19.2f, 19.6f);
            }
            case FORMULA_FX -> {
                washBox(canvas, wash, 3.2f, 4.2f, 20.8f, 19.8f, 3.5f);
                box(canvas, pen, 3.2f, 4.2f, 20.8f, 19.8f, 3.5f);
                // The f is a hooked stroke: a cubic at the top curves into a slanted stem, and a
                // separate crossbar at y 11.6 crosses it.
                Path f = new Path();
                f.moveTo(11.6f, 7.6f);
                f.cubicTo(10.2f, 6.8f, 9f, 7.8f, 9f, 9.8f);
                f.lineTo(8.4f, 16.8f);
                canvas.drawPath(f, pen);
                line(canvas, pen, 6.8f, 11.6f, 11f, 11.6f);
                // The two diagonals form the x beside the f.
                line(canvas, pen, 13.4f, 11.2f, 17.6f, 16.4f);
                line(canvas, pen, 17.6f, 11.2f, 13.4f, 16.4f);
            }
            case UNIT_RULER -> {
                // A closed tilted strip running from lower left to upper right. The tick marks
                // below cross its upper edge at regular steps.
                Path tri = new Path();
                tri.moveTo(4f, 15.6f);
                tri.lineTo(15.6f, 4f);
                tri.lineTo(20f, 8.4f);
                tri.lineTo(8.4f, 20f);
                tri.close();
                canvas.drawPath(tri, wash); canvas.drawPath(tri, pen);
                line(canvas, pen, 12.8f, 6.8f, 14.5f, 8.5f);
                line(canvas, pen, 10f, 9.6f, 12.2f, 11.8f);
                line(canvas, pen, 7.2f, 12.4f, 9f, 14.2f);
            }
            case BOOKMARK_STAR -> {
                // ستارهٔ پنج‌پر: رأس‌های بیرونی و درونی یک در میان
                Path star = new Path();
                // Places ten vertices alternating between radius 9 and 4.1 around (12, 12.4),
                // starting straight up. Step 0 lands at (12, 3.4); step 1, at minus 54 degrees and
                // radius 4.1, lands at about (14.4, 9.1).
                for (int si = 0; si < 10; si++) {
                    double ang = si * Math.PI / 5 - Math.PI / 2;
                    float r = si % 2 == 0 ? 9f : 4.1f;
                    float sx = (float) (Math.cos(ang) * r) + 12f;
                    float sy = (float) (Math.sin(ang) * r) + 12.4f;
                    if (si == 0) star.moveTo(sx, sy); else star.lineTo(sx, sy);
                }
                star.close();
                canvas.drawPath(star, wash); canvas.drawPath(star, pen);
            }
            case ELEC_CIRCUIT -> {
                // The tint box sits behind the whole circuit; the wire leads run past its sides to
                // x 2.5 and 21.5.
                washBox(canvas, wash, 4.2f, 5.2f, 19.8f, 18.8f, 3f);
                line(canvas, pen, 2.5f, 12f, 6f, 12f);
                Path zig = new Path();
                // Zigzag between the two leads, alternating peaks at y 7.8 and 16.2.
                zig.moveTo(6f, 12f); zig.lineTo(7.5f, 7.8f); zig.lineTo(10f, 16.2f); zig.lineTo(12.5f, 7.8f); zig.lineTo(15f, 16.2f); zig.lineTo(17.2f, 12f);
                canvas.drawPath(zig, pen);
                line(canvas, pen, 17.2f, 12f, 21.5f, 12f);
                // The end nodes sit on the wires near each side of the zigzag, at x 5.6 and 18.4.
                canvas.drawCircle(5.6f, 12f, 1f, dot);
                canvas.drawCircle(18.4f, 12f, 1f, dot);
            }
            case MECH_GEAR -> {
                canvas.drawCircle(12f, 12f, 5.4f, wash); canvas.drawCircle(12f, 12f, 5.4f, pen);
                canvas.drawCircle(12f, 12f, 2.2f, pen);
                // Eight teeth, 45 degrees apart, each running from radius 5.6 to 8.6. They start
                // just outside the body circle of radius 5.4. For example, step 0 draws from
                // (17.6, 12) to (20.6, 12), and step 2 draws from (12, 17.6) to (12, 20.6).
                for (int ti = 0; ti < 8; ti++) {
                    double ang = ti * Math.PI / 4;
                    float x1 = (float) Math.cos(ang) * 5.6f + 12f;
                    float y1 = (float) Math.sin(ang) * 5.6f + 12f;
                    float x2 = (float) Math.cos(ang) * 8.6f + 12f;
                    float y2 = (float) Math.sin(ang) * 8.6f + 12f;
                    line(canvas, pen, x1, y1, x2, y2);
                }
            }
            case CS_CHIP -> {
                washBox(canvas, wash, 6.2f, 6.2f, 17.8f, 17.8f, 2f);
                box(canvas, pen, 6.2f, 6.2f, 17.8f, 17.8f, 2f);
                box(canvas, pen, 9.6f, 9.6f, 14.4f, 14.4f, 0.8f);
                // Three pins on each side at 9, 12 and 15. Each pin is 3 units long and ends
                // exactly at the body edge (6.2 or 17.8).
                for (float pin : new float[]{9f, 12f, 15f}) {
                    line(canvas, pen, pin, 3.2f, pin, 6.2f);
                    line(canvas, pen, pin, 17.8f, pin, 20.8f);
                    line(canvas, pen, 3.2f, pin, 6.2f, pin);
                    line(canvas, pen, 17.8f, pin, 20.8f, pin);
                }
            }
            case MATH_MATRIX -> {
                // The tint sits behind two square brackets; the dots mark a 2 by 2 grid, and one
                // diagonal links two of them.
                washBox(canvas, wash, 5.5f, 4.5f, 18.5f, 19.5f, 2.4f);
                poly(canvas, pen, 7.6f, 4.4f, 4.6f, 4.4f, 4.6f, 19.6f, 7.6f, 19.6f);
                poly(canvas, pen, 16.4f, 4.4f, 19.4f, 4.4f, 19.4f, 19.6f, 16.4f, 19.6f);
                canvas.drawCircle(9.2f, 9f, 1.3f, dot);
                canvas.drawCircle(14.8f, 9f, 1.3f, dot);
                canvas.drawCircle(9.2f, 15f, 1.3f, dot);
                canvas.drawCircle(14.8f, 15f, 1.3f, dot);
                line(canvas, pen, 9.2f, 15f, 14.8f, 9f);
            }
            case STATS_BELL -> {
                // Two paths with the same curve. The first is closed so the wash fills under the
                // bell. The second stays open so the pen does not stroke the base chord, which the
                // baseline then draws.
                Path bell = new Path();
                bell.moveTo(3f, 18.5f);
                bell.cubicTo(7.4f, 18.5f, 8.6f, 5.5f, 12f, 5.5f);
                bell.cubicTo(15.4f, 5.5f, 16.6f, 18.5f, 21f, 18.5f);
                bell.close();
                canvas.drawPath(bell, wash);
                Path bellOutline = new Path();
                bellOutline.moveTo(3f, 18.5f);
                bellOutline.cubicTo(7.4f, 18.5f, 8.6f, 5.5f, 12f, 5.5f);
                bellOutline.cubicTo(15.4f, 5.5f, 16.6f, 18.5f, 21f, 18.5f);
                canvas.drawPath(bellOutline, pen);
                line(canvas, pen, 2.8f, 18.5f, 21.2f, 18.5f);
                // The centre line leaves a gap between y 10.2 and 13.4 instead of running the full
                // height.
                line(canvas, pen, 12f, 5.8f, 12f, 10.2f);
                line(canvas, pen, 12f, 13.4f, 12f, 18.5f);
            }
            case MED_PULSE -> {
                canvas.drawCircle(12f, 12f, 8.8f, wash); canvas.drawCircle(12f, 12f, 8.8f, pen);
                // The pulse polyline starts and ends inside the circle, at x 4.6 and 19.4.
                poly(canvas, pen, 4.6f, 12.2f, 8f, 12.2f, 9.8f, 7.4f, 12.4f, 16.6f, 14.6f, 9.6f, 16.4f, 12.2f, 19.4f, 12.2f);
            }
            case FIN_CHART -> {
                washBox(canvas, wash, 3.6f, 4.2f, 20.4f, 19.8f, 2.5f);
                poly(canvas, pen, 4.2f, 4.6f, 4.2f, 19.4f, 20.2f, 19.4f);
                poly(canvas, pen, 6.2f, 15.8f, 10.2f, 11.4f, 13.6f, 13.6f, 18.8f, 6.8f);
                // An arrowhead whose corner sits at the trend line's last point, (18.8, 6.8).
                poly(canvas, pen, 15.2f, 6.8f, 18.8f, 6.8f, 18.8f, 10.4f);
            }
            case PHYS_ATOM -> {
                // The nucleus is drawn first, so both orbit strokes pass over it.
                canvas.drawCircle(12f, 12f, 2.1f, dot);
                // Each orbit is the same oval rotated about the centre inside its own save and
                // restore. Only the first orbit is tinted, so the overlap is not darkened twice.
                canvas.save(); canvas.rotate(35f, 12f, 12f);
                canvas.drawOval(new RectF(2.6f, 8.2f, 21.4f, 15.8f), wash); canvas.drawOval(new RectF(2.6f, 8.2f, 21.4f, 15.8f), pen); canvas.restore();
                canvas.save(); canvas.rotate(-35f, 12f, 12f);
                canvas.drawOval(new RectF(2.6f, 8.2f, 21.4f, 15.8f), pen); canvas.restore();
            }
            case BALANCE_SCALE -> {
                line(canvas, pen, 12f, 4.2f, 12f, 19.8f);
                line(canvas, pen, 7.6f, 19.8f, 16.4f, 19.8f);
                line(canvas, pen, 5.2f, 7.4f, 18.8f, 7.4f);
                // Each pan is a closed triangle hanging from a beam end; the point is repeated to
                // close it.
                poly(canvas, pen, 5.2f, 7.4f, 3.2f, 13.8f, 7.6f, 13.8f, 5.2f, 7.4f);
                poly(canvas, pen, 18.8f, 7.4f, 16.4f, 13.8f, 20.8f, 13.8f, 18.8f, 7.4f);
                // With the wash in FILL style and no centre point, each half-oval arc fills as a
                // segment closed by its chord, tinting the bowl under each pan.
                canvas.drawArc(new RectF(2.8f, 12.6f, 8f, 16f), 0f, 180f, false, wash);
                canvas.drawArc(new RectF(16f, 12.6f, 21.2f, 16f), 0f, 180f, false, wash);
            }
            case MOLECULE_HEX -> {
                Path hex = new Path();
                // Six vertices at radius 7.2, 60 degrees apart, starting straight up. Vertex 0 is
                // (12, 4.8), the point from which the bond line below rises to y 2.4.
                for (int hi = 0; hi < 6; hi++) {
                    double ang = hi * Math.PI / 3 - Math.PI / 2;
                    float px = (float) Math.cos(ang) * 7.2f + 12f;
                    float py = (float) Math.sin(ang) * 7.2f + 12f;
                    if (hi == 0) hex.moveTo(px, py); else hex.lineTo(px, py);
                }
                hex.close();
                canvas.drawPath(hex, wash); canvas.drawPath(hex, pen);
                canvas.drawCircle(12f, 12f, 3.6f, pen);
                line(canvas, pen, 12f, 4.8f, 12f, 2.4f);
            }
            case PH_DROP -> {
                Path drop = new Path();
                // Four cubics trace a closed drop shape from the tip at (12, 3.6) through the
                // round base at y 20.6.
                drop.moveTo(12f, 3.6f);
                drop.cubicTo(17.5f, 10.6f, 18.8f, 13.2f, 18.8f, 15.2f);
                drop.cubicTo(18.8f, 19.2f, 15.6f, 20.6f, 12f, 20.6f);
                drop.cubicTo(8.4f, 20.6f, 5.2f, 19.2f, 5.2f, 15.2f);
                drop.cubicTo(5.2f, 13.2f, 6.5f, 10.6f, 12f, 3.6f);
                canvas.drawPath(drop, wash); canvas.drawPath(drop, pen);
                // A highlight arc running clockwise from the bottom of a small oval inside the
                // drop, sweeping 80 degrees toward its left side.
                canvas.drawArc(new RectF(8.4f, 13.4f, 12.2f, 17.6f), 90f, 80f, false, pen);
            }
            case THERMO_FLAME -> {
                Path flame = new Path();
                flame.moveTo(10f, 4.8f);
                // The tube top is the upper half of a small oval. arcTo without forceMoveTo adds a
                // line from (10, 4.8) to the arc's start, so the outline stays connected.
                flame.arcTo(new RectF(10f, 3.2f, 14f, 6.8f), 180f, 180f, false);
                flame.lineTo(14f, 13.8f);
                // The bulb arc runs from minus 50 degrees through 230, leaving a 80-degree gap at
                // the top where the tube joins. close() then draws the left tube wall back to the
                // start.
                flame.arcTo(new RectF(8.2f, 13.2f, 15.8f, 20.8f), -50f, 280f, false);
                flame.close();
                canvas.drawPath(flame, wash); canvas.drawPath(flame, pen);
                canvas.drawCircle(12f, 17f, 1.5f, dot);
                // The mercury line runs from the tube down to the solid dot at the bulb's centre.
                line(canvas, pen, 12f, 9f, 12f, 17f);
            }
            case SPECTRA_WAVE -> {
                Path wave = new Path();
                wave.moveTo(2.8f, 12f);
                // Three cubic half-periods whose swing shrinks from left to right, ending on the
                // centre line at x 21.2.
                wave.cubicTo(5.2f, 4.5f, 7.6f, 19.5f, 10f, 12f);
                wave.cubicTo(12f, 6f, 14.5f, 18f, 16.8f, 12f);
                wave.cubicTo(18.4f, 8.2f, 19.8f, 15f, 21.2f, 12f);
                canvas.drawPath(wave, pen);
                line(canvas, pen, 2.8f, 19.2f, 21.2f, 19.2f);
            }
            case CRYSTAL_LATTICE -> {
                Path prism = new Path();
                prism.moveTo(12f, 3.4f);
                prism.lineTo(19.6f, 7.6f);
                prism.lineTo(19.6f, 16.4f);
                prism.lineTo(12f, 20.6f);
                prism.lineTo(4.4f, 16.4f);
                prism.lineTo(4.4f, 7.6f);
                prism.close();
                canvas.drawPath(prism, wash); canvas.drawPath(prism, pen);
                // These inner edges meet at the front vertex (12, 11.8), drawing the top face of
                // the prism; the dot marks that vertex.
                poly(canvas, pen, 4.4f, 7.6f, 12f, 11.8f, 19.6f, 7.6f);
                line(canvas, pen, 12f, 11.8f, 12f, 20.6f);
                canvas.drawCircle(12f, 11.8f, 1.2f, dot);
            }
            case PERIODIC_GRID -> {
                washBox(canvas, wash, 3.5f, 5.5f, 20.5f, 18.5f, 2f);
                // The boxes overlap on their shared edges at x 7.2 and 16.8, so adjoining edges
                // are stroked twice at the same position.
                box(canvas, pen, 3.5f, 5.5f, 7.2f, 18.5f, 0.8f);
                box(canvas, pen, 7.2f, 10.8f, 16.8f, 18.5f, 0.8f);
                box(canvas, pen, 16.8f, 5.5f, 20.5f, 18.5f, 0.8f);
                line(canvas, pen, 3.5f, 10.8f, 20.5f, 10.8f);
                line(canvas, pen, 3.5f, 14.6f, 20.5f, 14.6f);
            }
            case EMOJI_THUMBS_UP -> {
                Path hand = new Path();
                // Closed hand outline from the wrist up the thumb and around the fingers. The cuff
                // box is drawn to its left, sharing the edge at x 8.
                hand.moveTo(8f, 10.8f); hand.lineTo(11.4f, 4.8f);
                hand.cubicTo(12.2f, 3.6f, 14f, 4.2f, 13.8f, 6.2f);
                hand.lineTo(13.2f, 9.6f); hand.lineTo(18.2f, 9.6f);
                hand.quadTo(20f, 9.6f, 19.8f, 11.4f);
                hand.lineTo(18.6f, 18.2f); hand.quadTo(18.2f, 19.8f, 16.4f, 19.8f);
                hand.lineTo(8f, 19.8f); hand.close();
                canvas.drawPath(hand, wash); canvas.drawPath(hand, pen);
                box(canvas, pen, 4f, 10.8f, 8f, 19.8f, 1.2f);
            }
            case EMOJI_CLAP -> {
                // A tinted disc behind two open hand outlines, with two short motion strokes
                // above.
                canvas.drawCircle(12f, 13.2f, 6.8f, wash);
                poly(canvas, pen, 8.2f, 18.6f, 5.8f, 11.6f, 10.2f, 7.4f, 14.8f, 12.2f, 11.6f, 19.6f);
                poly(canvas, pen, 14f, 9.2f, 16.6f, 6.8f, 19.8f, 11.2f, 16.2f, 18.4f);
                line(canvas, pen, 7.5f, 4.2f, 8.8f, 6f);
                line(canvas, pen, 12f, 3.2f, 12f, 5.2f);
            }
            case EMOJI_THINK -> {
                // The eyes are set at different heights (y 9.8 and 10.4). A raised brow over the
                // right eye and a slanted mouth line complete the face.
                canvas.drawCircle(12f, 12f, 8.4f, wash); canvas.drawCircle(12f, 12f, 8.4f, pen);
                canvas.drawCircle(9.2f, 9.8f, 1f, dot);
                canvas.drawCircle(14.8f, 10.4f, 1f, dot);
                line(canvas, pen, 13.4f, 8f, 16.4f, 7.4f);
                line(canvas, pen, 9.4f, 15.2f, 14.6f, 14.4f);
            }
            case EMOJI_LAUGH -> {
                canvas.drawCircle(12f, 12f, 8.4f, wash); canvas.drawCircle(12f, 12f, 8.4f, pen);
                poly(canvas, pen, 7.6f, 10.4f, 9.4f, 9f, 11f, 10.4f);
                poly(canvas, pen, 13f, 10.4f, 14.6f, 9f, 16.4f, 10.4f);
                // With useCenter set to true, the lower half-oval is closed through its centre, so
                // the mouth is stroked as a D shape instead of an open curve.
                canvas.drawArc(new RectF(7.4f, 11.2f, 16.6f, 17.4f), 0f, 180f, true, pen);
            }
            case EMOJI_PARTY -> {
                Path horn = new Path();
                // Closed triangular horn tinted and outlined. Confetti dots and a streamer line
                // sit to its upper right.
                horn.moveTo(4.4f, 19.6f); horn.lineTo(8.6f, 8.8f); horn.lineTo(15.2f, 15.4f); horn.close();
                canvas.drawPath(horn, wash); canvas.drawPath(horn, pen);
                canvas.drawCircle(16.8f, 6.8f, 1.1f, dot);
                canvas.drawCircle(19.6f, 10.8f, 0.9f, dot);
                line(canvas, pen, 12.6f, 7.4f, 15.4f, 4.4f);
            }
            case PEN_NIB -> {
                // Closed nib outline. The slit line runs from the tip to the vent dot, and the
                // cross line marks the shoulder.
                Path pen2 = new Path();
                pen2.moveTo(4.2f, 19.8f); pen2.lineTo(7.4f, 10.6f); pen2.lineTo(13.8f, 4.4f);
                pen2.lineTo(19.6f, 10.2f); pen2.lineTo(13.4f, 16.6f); pen2.close();
                canvas.drawPath(pen2, wash); canvas.drawPath(pen2, pen);
                line(canvas, pen, 4.2f, 19.8f, 11.2f, 12.8f);
                canvas.drawCircle(12.2f, 11.8f, 1.35f, dot);
                line(canvas, pen, 11.8f, 6.4f, 17.6f, 12.2f);
            }
            case HIGHLIGHTER -> {
                // Tinted ink band at the bottom, with a stroke across it at y 19.8.
                washBox(canvas, wash, 3.6f, 17.6f, 20.4f, 20.8f, 1.4f);
                line(canvas, pen, 4.2f, 19.8f, 19.8f, 19.8f);
                Path marker = new Path();
                // Closed marker body angled up to the right, with a band line across it near the
                // cap.
                marker.moveTo(6.4f, 15.4f); marker.lineTo(14.8f, 4.8f); marker.lineTo(19.6f, 8.8f);
                marker.lineTo(11.2f, 16.8f); marker.lineTo(6.8f, 17.2f); marker.close();
                canvas.drawPath(marker, wash); canvas.drawPath(marker, pen);
                line(canvas, pen, 12.6f, 7.4f, 17.2f, 11.2f);
            }
            case LINE_TOOL -> {
                // The segment ends at the edges of the two endpoint handles of radius 2.2. The
                // handles are drawn afterwards, so they sit on top of the line's ends.
                line(canvas, pen, 6.4f, 17.6f, 17.6f, 6.4f);
                canvas.drawCircle(5.4f, 18.6f, 2.2f, wash); canvas.drawCircle(5.4f, 18.6f, 2.2f, pen);
                canvas.drawCircle(18.6f, 5.4f, 2.2f, wash); canvas.drawCircle(18.6f, 5.4f, 2.2f, pen);
            }
            case ARROW_TOOL -> {
                canvas.drawCircle(5.4f, 18.6f, 1.5f, dot);
                line(canvas, pen, 6.2f, 17.8f, 18.6f, 5.4f);
                // The arrowhead's corner sits at (18.6, 5.4), the end of the shaft; the start of
                // the shaft is marked with a solid dot.
                poly(canvas, pen, 11.4f, 5.4f, 18.6f, 5.4f, 18.6f, 12.6f);
            }
            case RECT_TOOL -> {
                washBox(canvas, wash, 4.4f, 5.8f, 19.6f, 18.2f, 2.8f);
                box(canvas, pen, 4.4f, 5.8f, 19.6f, 18.2f, 2.8f);
            }
            case CIRCLE_TOOL -> {
                // A tinted ring with a solid centre point.
                canvas.drawCircle(12f, 12f, 7.6f, wash); canvas.drawCircle(12f, 12f, 7.6f, pen);
                canvas.drawCircle(12f, 12f, 1.15f, dot);
            }
            case SELECT_CURSOR -> {
                Path cursor = new Path();
                // Closed pointer shape with its tip at the top left, plus a tail stroke toward the
                // lower right.
                cursor.moveTo(6.2f, 4.2f); cursor.lineTo(18.8f, 12.2f); cursor.lineTo(12.8f, 13.8f);
                cursor.lineTo(10.6f, 19.8f); cursor.close();
                canvas.drawPath(cursor, wash); canvas.drawPath(cursor, pen);
                line(canvas, pen, 13.6f, 14.6f, 18.4f, 19.4f);
            }
            case TEXT_BOX -> {
                washBox(canvas, wash, 4f, 4.4f, 20f, 19.6f, 3.2f);
                box(canvas, pen, 4f, 4.4f, 20f, 19.6f, 3.2f);
                // A T drawn inside a rounded box: the top bar, the stem and a short foot.
                line(canvas, pen, 8.2f, 8.8f, 15.8f, 8.8f);
                line(canvas, pen, 12f, 8.8f, 12f, 16.2f);
                line(canvas, pen, 10.2f, 16.2f, 13.8f, 16.2f);
            }
            case UNDO_CURVE -> {
                // The arrowhead opens to the left at (5.2, 9.2). The curve starts at 5.6 so its
                // round cap hides under the head's joint.
                poly(canvas, pen, 9.2f, 5.4f, 5.2f, 9.2f, 9.2f, 13f);
                Path curve = new Path();
                curve.moveTo(5.6f, 9.2f); curve.lineTo(14.2f, 9.2f);
                curve.cubicTo(18.6f, 9.2f, 19.2f, 18.2f, 13.6f, 18.2f);
                curve.lineTo(8.8f, 18.2f);
                canvas.drawPath(curve, pen);
            }
            case REDO_CURVE -> {
                // Mirror of UNDO_CURVE about x 12: the arrowhead opens to the right at (18.8,
                // 9.2).
                poly(canvas, pen, 14.8f, 5.4f, 18.8f, 9.2f, 14.8f, 13f);
                Path curve = new Path();
                curve.moveTo(18.4f, 9.2f); curve.lineTo(9.8f, 9.2f);
                curve.cubicTo(5.4f, 9.2f, 4.8f, 18.2f, 10.4f, 18.2f);
                curve.lineTo(15.2f, 18.2f);
                canvas.drawPath(curve, pen);
            }
            // The shaft ends at the arrowhead's apex (12, 5.6), so the two meet at one point.
            case MOVE_UP -> { line(canvas, pen, 12f, 19f, 12f, 5.6f); poly(canvas, pen, 7.2f, 10.4f, 12f, 5.6f, 16.8f, 10.4f); }
            // Mirror of MOVE_UP, with the apex at (12, 18.4).
            case MOVE_DOWN -> { line(canvas, pen, 12f, 5f, 12f, 18.4f); poly(canvas, pen, 7.2f, 13.6f, 12f, 18.4f, 16.8f, 13.6f); }
            case BOLD_B -> {
                // Widens the shared pen for this glyph only; the reset at the top of drawKind
                // restores 1.65 for the next icon.
                pen.setStrokeWidth(2.15f);
                line(canvas, pen, 7.5f, 5.2f, 7.5f, 18.8f);
                Path top = new Path();
                // Two bowls share the stem at x 7.5 and meet at y 11.6. The lower bowl is wider
                // (control x 17.8 against 16.6), so the B looks heavier at the bottom.
                top.moveTo(7.5f, 5.2f); top.lineTo(13.2f, 5.2f); top.cubicTo(16.6f, 5.2f, 16.6f, 11.6f, 13.2f, 11.6f); top.lineTo(7.5f, 11.6f);
                canvas.drawPath(top, pen);
                Path bottom = new Path();
                bottom.moveTo(7.5f, 11.6f); bottom.lineTo(14.2f, 11.6f); bottom.cubicTo(17.8f, 11.6f, 17.8f, 18.8f, 14.2f, 18.8f); bottom.lineTo(7.5f, 18.8f);
                canvas.drawPath(bottom, pen);
            }
            case SAVE_DISK -> {
                Path disk = new Path();
                // Closed disk outline with a clipped top-right corner; the shutter box and label
                // box sit inside it.
                disk.moveTo(4.2f, 5.2f); disk.quadTo(4.2f, 4f, 5.4f, 4f); disk.lineTo(16.2f, 4f);
                disk.lineTo(19.8f, 7.6f); disk.lineTo(19.8f, 18.8f); disk.quadTo(19.8f, 20f, 18.6f, 20f); disk.lineTo(5.4f, 20f);
                disk.quadTo(4.2f, 20f, 4.2f, 18.8f); disk.close();
                canvas.drawPath(disk, wash); canvas.drawPath(disk, pen);
                box(canvas, pen, 7.2f, 4f, 14.5f, 8.8f, 1f);
                box(canvas, pen, 6.8f, 12.6f, 17.2f, 20f, 1.4f);
                line(canvas, pen, 9.2f, 15.6f, 14.8f, 15.6f);
            }
            case FOLDER_OPEN -> {
                Path folder = new Path();
                // Closed folder outline with a tab rising to y 5.2 on the left, plus a line across
                // at y 10.6 marking the pocket.
                folder.moveTo(3.4f, 6.5f); folder.quadTo(3.4f, 5.2f, 4.8f, 5.2f); folder.lineTo(9.8f, 5.2f);
                folder.lineTo(11.6f, 7.4f); folder.lineTo(19.2f, 7.4f); folder.quadTo(20.6f, 7.4f, 20.6f, 8.8f);
                folder.lineTo(20.6f, 18.2f); folder.quadTo(20.6f, 19.6f, 19.2f, 19.6f); folder.lineTo(4.8f, 19.6f);
                folder.quadTo(3.4f, 19.6f, 3.4f, 18.2f); folder.close();
                canvas.drawPath(folder, wash); canvas.drawPath(folder, pen);
                line(canvas, pen, 3.6f, 10.6f, 20.4f, 10.6f);
            }
            case NEW_PAGE -> {
                Path nsheet = new Path();
                // Sheet with a clipped corner and rounded bottom; the plus at (12, 14.2) has arms
                // of 3 units.
                nsheet.moveTo(5.5f, 3.5f); nsheet.lineTo(13.8f, 3.5f); nsheet.lineTo(18.5f, 8.2f);
                nsheet.lineTo(18.5f, 19.5f); nsheet.quadTo(18.5f, 20.5f, 17.3f, 20.5f); nsheet.lineTo(6.7f, 20.5f);
                nsheet.quadTo(5.5f, 20.5f, 5.5f, 19.5f); nsheet.close();
                canvas.drawPath(nsheet, wash); canvas.drawPath(nsheet, pen);
                poly(canvas, pen, 13.6f, 3.7f, 13.6f, 8.4f, 18.3f, 8.4f);
                line(canvas, pen, 12f, 11.2f, 12f, 17.2f);
                line(canvas, pen, 9f, 14.2f, 15f, 14.2f);
            }
            case HEADPHONES -> {
                // The headband is the upper half of a circle of radius 7.6. Its ends at y 12 meet
                // the tops of the ear cups.
                canvas.drawArc(new RectF(4.4f, 4.4f, 19.6f, 19.6f), 180f, 180f, false, pen);
                washBox(canvas, wash, 3.6f, 12.2f, 7.6f, 19f, 1.8f);
                box(canvas, pen, 3.6f, 12.2f, 7.6f, 19f, 1.8f);
                washBox(canvas, wash, 16.4f, 12.2f, 20.4f, 19f, 1.8f);
                box(canvas, pen, 16.4f, 12.2f, 20.4f, 19f, 1.8f);
            }
            case ERASER_TIP -> {
                Path eraser = new Path();
                // Closed eraser outline. The inner line marks the rubber band, and the stroke
                // along the bottom marks the erased trail.
                eraser.moveTo(13.2f, 4.2f); eraser.lineTo(19.8f, 10.8f); eraser.lineTo(10.8f, 19.8f);
                eraser.lineTo(6.2f, 19.8f); eraser.lineTo(3.8f, 17.4f); eraser.lineTo(4.2f, 13.2f); eraser.close();
                canvas.drawPath(eraser, wash); canvas.drawPath(eraser, pen);
                line(canvas, pen, 8.8f, 8.6f, 15.4f, 15.2f);
                line(canvas, pen, 12.2f, 20f, 20.5f, 20f);
            }
            case COPY_DOC -> {
                washBox(canvas, wash, 8.2f, 7.8f, 19.2f, 20.4f, 2.2f);
                box(canvas, pen, 8.2f, 7.8f, 19.2f, 20.4f, 2.2f);
                // The back sheet is an open polyline that stops at the front sheet's edges, so it
                // appears to sit behind.
                poly(canvas, pen, 8f, 15.8f, 5.2f, 15.8f, 5.2f, 4.4f, 15.4f, 4.4f, 15.4f, 7.6f);
                line(canvas, pen, 10.8f, 12.2f, 16.4f, 12.2f);
                line(canvas, pen, 10.8f, 15.6f, 15.2f, 15.6f);
            }
            case PIN_TACK -> {
                canvas.drawCircle(15f, 7.6f, 3.2f, wash);
                // The first stroke is the pin head bar, which touches the tinted disc at the top
                // right.
                poly(canvas, pen, 11.4f, 4.6f, 19.4f, 12.6f);
                // The pin body is an open polyline; the needle line below runs out to the lower
                // left from (9.2, 14.8).
                poly(canvas, pen, 12.6f, 5.8f, 7.8f, 10.6f, 5.4f, 10.8f, 13.2f, 18.6f, 13.4f, 16.2f, 18.2f, 11.4f);
                line(canvas, pen, 9.2f, 14.8f, 4.2f, 19.8f);
            }
            case PAPERCLIP -> {
                Path clip = new Path();
                // A single open spiral path forms the paperclip: outer loop, inner return and a
                // short final leg. There is no wash fill, because a filled shape would cover the
                // inner loops.
                clip.moveTo(18.6f, 9.6f); clip.lineTo(10.6f, 17.6f);
                clip.cubicTo(8.4f, 19.8f, 4.8f, 16.2f, 7f, 14f);
                clip.lineTo(15.2f, 5.8f); clip.cubicTo(16.8f, 4.2f, 19.2f, 6.6f, 17.6f, 8.2f);
                clip.lineTo(10.2f, 15.6f); clip.cubicTo(9.4f, 16.4f, 8.2f, 15.2f, 9f, 14.4f);
                clip.lineTo(15f, 8.4f);
                canvas.drawPath(clip, pen);
            }
            case FLAG_REPORT -> {
                line(canvas, pen, 6f, 3.8f, 6f, 20.5f);
                Path flag = new Path();
                // The flag's top and bottom edges are matching cubics, so the cloth appears to
                // wave. The pole is drawn first and extends below the flag.
                flag.moveTo(6f, 4.6f); flag.cubicTo(10.5f, 3.2f, 14f, 6.6f, 18.8f, 4.8f);
                flag.lineTo(18.8f, 13.2f); flag.cubicTo(14f, 15f, 10.5f, 11.6f, 6f, 13f); flag.close();
                canvas.drawPath(flag, wash); canvas.drawPath(flag, pen);
            }
            case SWAP_ARROWS -> {
                // The top arrow points right and the bottom arrow points left; each arrowhead has
                // its corner on its line's end.
                line(canvas, pen, 4.5f, 8.5f, 19.5f, 8.5f);
                poly(canvas, pen, 15.8f, 5f, 19.5f, 8.5f, 15.8f, 12f);
                line(canvas, pen, 19.5f, 15.5f, 4.5f, 15.5f);
                poly(canvas, pen, 8.2f, 12f, 4.5f, 15.5f, 8.2f, 19f);
            }
            case HISTORY_CLOCK -> {
                canvas.drawCircle(12f, 12f, 7.6f, wash);
                // An open arc from minus 50 degrees sweeping 285 degrees, leaving a 75-degree gap
                // at the upper left where the arrowhead sits.
                canvas.drawArc(new RectF(4.2f, 4.2f, 19.8f, 19.8f), -50f, 285f, false, pen);
                poly(canvas, pen, 4.6f, 5.2f, 4.4f, 9.4f, 8.6f, 9.2f);
                // The hands run from 12 o'clock to the centre and out toward the lower right as
                // one polyline.
                poly(canvas, pen, 12f, 8f, 12f, 12.2f, 15.4f, 14f);
            }
            case EMOJI_SMILE -> {
                canvas.drawCircle(12f, 12f, 8.8f, wash); canvas.drawCircle(12f, 12f, 8.8f, pen);
                canvas.drawCircle(9.1f, 10.2f, 1f, dot); canvas.drawCircle(14.9f, 10.2f, 1f, dot);
                RectF smile = new RectF(8f, 11f, 16f, 16.6f);
                // An arc from 18 to 162 degrees draws only the lower middle of the oval, so the
                // smile's ends stop short of its sides.
                canvas.drawArc(smile, 18f, 144f, false, pen);
            }
            case EMOJI_IDEA -> {
                // Bulb icon: smooth dome, distinct base, and side rays.
                canvas.drawCircle(12f, 10.2f, 5.2f, wash);
                // The bulb arc starts at 130 degrees and sweeps 280, leaving an 80-degree gap
                // centred at the bottom. The base lines at x 9.4 and 14.6 start from that gap.
                canvas.drawArc(new RectF(6.8f, 5f, 17.2f, 15.4f), 130f, 280f, false, pen);
                line(canvas, pen, 9.4f, 15.2f, 9.4f, 18f);
                line(canvas, pen, 14.6f, 15.2f, 14.6f, 18f);
                line(canvas, pen, 9.4f, 18f, 14.6f, 18f);
                line(canvas, pen, 10.4f, 20.5f, 13.6f, 20.5f);
                line(canvas, pen, 12f, 2.2f, 12f, 3.3f);
                line(canvas, pen, 4.2f, 6.2f, 5.2f, 7f);
                line(canvas, pen, 19.8f, 6.2f, 18.8f, 7f);
            }
            case EMOJI_COFFEE -> {
                // Cup icon: compact body, clear handle, and steam wisps.
                washBox(canvas, wash, 4.5f, 9.5f, 16.5f, 19.5f, 3.5f);
                box(canvas, pen, 4.5f, 9.5f, 16.5f, 19.5f, 3.5f);
                // The handle is the right half of a small oval, from minus 90 through 90 degrees,
                // starting inside the cup's right edge.
                canvas.drawArc(new RectF(14.5f, 11f, 20.2f, 16.8f), -90f, 180f, false, pen);
                line(canvas, pen, 8.5f, 4.5f, 8.5f, 7.2f);
                line(canvas, pen, 12.2f, 3.8f, 12.2f, 7.2f);
            }
            case EMOJI_TROPHY -> {
                Path cup = new Path();
                // The bowl is closed across its top edge and tinted. The handles are the outer
                // halves of two small ovals on each side.
                cup.moveTo(7f, 4.2f); cup.lineTo(17f, 4.2f); cup.lineTo(16.2f, 11.4f);
                cup.cubicTo(15.6f, 14.8f, 8.4f, 14.8f, 7.8f, 11.4f); cup.close();
                canvas.drawPath(cup, wash); canvas.drawPath(cup, pen);
                canvas.drawArc(new RectF(3.5f, 5.2f, 8.2f, 10.6f), 90f, 180f, false, pen);
                canvas.drawArc(new RectF(15.8f, 5.2f, 20.5f, 10.6f), -90f, 180f, false, pen);
                line(canvas, pen, 12f, 14.5f, 12f, 19.2f);
                line(canvas, pen, 8.2f, 19.6f, 15.8f, 19.6f);
            }
            case EMOJI_FOCUS -> {
                canvas.drawCircle(12f, 12f, 8.6f, wash); canvas.drawCircle(12f, 12f, 8.6f, pen);
                // Two concentric rings with a solid centre point; only the outer disc gets the
                // tint.
                canvas.drawCircle(12f, 12f, 4.6f, pen);
                canvas.drawCircle(12f, 12f, 1.3f, dot);
            }
            case EMOJI_BOOK_HEART -> {
                washBox(canvas, wash, 5f, 3.5f, 19f, 20.5f, 2.5f);
                box(canvas, pen, 5f, 3.5f, 19f, 20.5f, 2.5f);
                // The spine line at x 8.2 divides the cover. The open heart path, made of two
                // mirrored cubics around x 13.6, sits on the right.
                line(canvas, pen, 8.2f, 3.5f, 8.2f, 20.5f);
                Path heart = new Path();
                heart.moveTo(13.6f, 15.2f);
                heart.cubicTo(9.2f, 12.2f, 10.6f, 8.6f, 13.6f, 10.6f);
                heart.cubicTo(16.6f, 8.6f, 18f, 12.2f, 13.6f, 15.2f);
                canvas.drawPath(heart, pen);
            }
            case EMOJI_SEAL -> {
                canvas.drawCircle(12f, 9.6f, 5.6f, wash); canvas.drawCircle(12f, 9.6f, 5.6f, pen);
                // Ribbon tails hang from the medal's lower edge as one open polyline; the check
                // mark sits inside the medal.
                poly(canvas, pen, 9f, 14.6f, 7.6f, 20.8f, 12f, 18.6f, 16.4f, 20.8f, 15f, 14.6f);
                poly(canvas, pen, 9.8f, 9.6f, 11.4f, 11.2f, 14.6f, 7.8f);
            }
            case EMOJI_NIGHT_STUDY -> {
                Path moon = new Path();
                moon.moveTo(16.8f, 14.8f);
                // Three cubics trace a closed crescent whose inner curve bulges toward the upper
                // left; two stars sit to its upper right.
                moon.cubicTo(11.6f, 16.4f, 7.6f, 12.4f, 9.2f, 7.2f);
                moon.cubicTo(5.2f, 8.4f, 3.6f, 13.6f, 6.4f, 17.6f);
                moon.cubicTo(9.4f, 21.4f, 15.4f, 20.6f, 18.6f, 16.8f);
                moon.close();
                canvas.drawPath(moon, wash); canvas.drawPath(moon, pen);
                canvas.drawCircle(16.2f, 7.2f, 1f, dot);
                canvas.drawCircle(19.2f, 10.2f, 0.75f, dot);
            }
        }
        // Undoes the translate and scale from the top of the method, and any rotation a case left,
        // so the caller's canvas is unchanged.
        canvas.restore();
    }
}
