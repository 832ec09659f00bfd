/*
 * Draws decorative illustrations as a custom View, and offers static factories for a waveform, a
 * progress bar and a title banner. onDraw first calls loadArt, which maps the drawing to an asset
 * path through assetFor and keeps the decoded bitmap, or null, in a shared static map. When a
 * usable bitmap comes back, it is scaled to fit, optionally on a tinted rounded card, and drawing
 * stops there. Otherwise the canvas is scaled from a fixed design space, and a per-drawing vector
 * sketch is drawn with the shared pen and wash paints, which each step sets before use. banner
 * builds a text column and places an InkNotebook beside it.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;

/**
 * Decorative illustrations. Bundled WebP art from {@code assets/spiral/art/} is drawn when it is
 * available; otherwise a vector sketch is drawn with the theme's ink and accent colours.
 */
final class InkNotebook extends View {

    /** Every drawing except BELL has a bundled bitmap; the vector sketches are the fallback. */
    enum Drawing {
        NOTEBOOK,
        CAMPUS,
        GRAPH,
        CARDS,
        BELL,
        AVATAR_HALO,
        FLASK,
        THERMO,
        MOLECULE,
        FULLERENE,
        CHALK_GRAPH,
        QUIZ_CARDS,
        PDF_DOC,
        CIRCUIT,
        LIB_HERO, LIB_LAW, LIB_PSYCH, LIB_MGMT, LIB_MED, LIB_ENG, LIB_HUMANITIES, LIB_HANDWRITTEN
    }

    /** Decoded assets cache — onDraw() runs per frame, so decode at most once per drawing. */
    private static final EnumMap<Drawing, Bitmap> ART_CACHE =
            new EnumMap<>(Drawing.class);

    /**
     * Maps each drawing to its path under the app's assets folder. BELL falls to the default and
     * gets null, which loadArt caches as having no art, so onDraw goes straight to the vector
     * sketch.
     */
    private static String assetFor(Drawing drawing) {
        switch (drawing) {
            case NOTEBOOK: return "spiral/art/hero_notebook.webp";
            case CAMPUS: return "spiral/art/campus_banner.webp";
            case GRAPH: return "spiral/art/course_hero.webp";
            case CARDS: return "spiral/art/exam_cards.webp";
            case AVATAR_HALO: return "spiral/art/student_avatar.webp";
            case FLASK: return "spiral/art/sci_flask.webp";
            case THERMO: return "spiral/art/sci_thermo.webp";
            case MOLECULE: return "spiral/art/sci_molecule.webp";
            case FULLERENE: return "spiral/art/sci_fullerene.webp";
            case CHALK_GRAPH: return "spiral/art/act_graph.webp";
            case QUIZ_CARDS: return "spiral/art/act_quiz_cards.webp";
            case PDF_DOC: return "spiral/art/act_pdf_doc.webp";
            case CIRCUIT: return "spiral/art/sci_circuit.webp";
            case LIB_HERO: return "spiral/art/lib_hero_shelf.webp";
            case LIB_LAW: return "spiral/art/lib_law.webp";
            case LIB_PSYCH: return "spiral/art/lib_psych.webp";
            case LIB_MGMT: return "spiral/art/lib_mgmt.webp";
            case LIB_MED: return "spiral/art/lib_med.webp";
            case LIB_ENG: return "spiral/art/lib_eng.webp";
            case LIB_HUMANITIES: return "spiral/art/lib_humanities.webp";
            case LIB_HANDWRITTEN: return "spiral/art/lib_handwritten.webp";
            default: return null;  // vector fallback
        }
    }

    /** Decodes and caches the bundled art; null when there is none or it fails to load. */
    private static Bitmap loadArt(Context context, Drawing drawing) {
        // Tests the key rather than the value because a null entry is stored for drawings with no
        // asset or a failed decode; checking the key keeps those from being reopened on every
        // frame.
        if (ART_CACHE.containsKey(drawing)) return ART_CACHE.get(drawing);
        Bitmap bitmap = null;
        String path = assetFor(drawing);
        if (path != null) {
            // The asset stream is closed once decoding ends. An IOException from opening or
            // reading leaves bitmap null, and so does data that BitmapFactory cannot decode.
            try (InputStream in = context.getAssets().open(path)) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException ignored) { /* vector fallback below */ }
        }
        // The result is stored even when null, so the first outcome is final for the life of the
        // process: a failed asset is never retried, and every view of the same drawing shares one
        // Bitmap instance.
        ART_CACHE.put(drawing, bitmap);
        return bitmap;
    }

    private final Drawing drawing;
    private final int ink;
    /**
     * Accent colours picked from theme.dark in the constructor; sparks use amber, while the play
     * button, formula card, ribbon outline and bell use rust.
     */
    private final int rust;
    private final int amber;
    private final int paper;
    private final boolean framedTile;          // draws a framed card behind the art
    /**
     * Stroke paint shared by every drawing step. Its colour, width, alpha and style persist across
     * calls and frames, so each step sets what it needs before drawing.
     */
    private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Fill paint shared the same way; each filled shape sets its colour first.
     */
    private final Paint wash = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Bitmap filtering smooths the art when it is scaled up or down in onDraw.
     */
    private final Paint bmpPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /**
     * The colours are read once here, so a later theme change needs a new view; ink and surface
     * come from the theme, and the two accents depend on theme.dark.
     */
    InkNotebook(Context context, JazveTheme theme, Drawing drawing, boolean framedTile) {
        super(context);
        this.drawing = drawing;
        this.framedTile = framedTile;
        this.ink = theme.ink;
        this.rust = theme.dark ? 0xFFFFAE6B : 0xFFC3491B;
        this.amber = theme.dark ? 0xFFD99E40 : 0xFFF3B84A;
        this.paper = theme.surface;
        // Purely decorative, so accessibility services skip it.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /** Framed by default. */
    InkNotebook(JazveViews views, Drawing drawing) {
        this(views.context, views.theme, drawing, true);
    }

    /** Lets the caller choose whether the art is drawn inside a framed card. */
    InkNotebook(JazveViews views, Drawing drawing, boolean framedTile) {
        this(views.context, views.theme, drawing, framedTile);
    }

    /**
     * Same as the JazveViews form but takes the context and theme directly, with the card on.
     */
    InkNotebook(Context context, JazveTheme theme, Drawing drawing) {
        this(context, theme, drawing, true);
    }

    /**
     * Strokes an open polyline through x,y pairs with the current pen; the argument count must be
     * even and at least two. Repeating the first point at the end closes the shape, as the CAMPUS
     * pediment does.
     */
    private void poly(Canvas canvas, float... xy) {
        Path path = new Path();
        path.moveTo(xy[0], xy[1]);
        for (int index = 2; index < xy.length; index += 2) {
            path.lineTo(xy[index], xy[index + 1]);
        }
        canvas.drawPath(path, pen);
    }

    /** Amber lines radiating from (x, y), starting at 45% of the radius. */
    private void sparks(Canvas canvas, float x, float y, float radius, int count, float start, float spread) {
        pen.setColor(amber);
        pen.setStrokeWidth(2.1f);
        for (int i = 0; i < count; i++) {
            double angle = Math.toRadians(start + i * spread);
            canvas.drawLine(x + (float) Math.cos(angle) * (0.45f * radius),
                    y + (float) Math.sin(angle) * (0.45f * radius),
                    x + (float) Math.cos(angle) * radius,
                    y + (float) Math.sin(angle) * radius, pen);
        }
    }

    /**
     * Runs every frame and chooses between bundled art and the vector sketch; after the first
     * frame loadArt only reads the cache.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        // Views of 4 px or less in either direction draw nothing, which also keeps the inset and
        // scale arithmetic away from zero or negative sizes.
        if (width <= 4 || height <= 4) {
            return;
        }

        // Bundled art: scaled to fit and centred, optionally inside a framed card.
        Bitmap art = loadArt(getContext(), drawing);
        // A recycled bitmap cannot be drawn, so a cached one that was recycled drops through to
        // the vector sketch.
        if (art != null && !art.isRecycled()) {
            float inset = 0;
            // Only the listed drawings get a card. AVATAR_HALO is never framed, so its art fills
            // the view even when framedTile is true.
            boolean framed = framedTile && (drawing == Drawing.FLASK || drawing == Drawing.THERMO
                    || drawing == Drawing.MOLECULE || drawing == Drawing.FULLERENE
                    || drawing == Drawing.CIRCUIT
                    || drawing == Drawing.LIB_LAW || drawing == Drawing.LIB_PSYCH
                    || drawing == Drawing.LIB_MGMT || drawing == Drawing.LIB_MED
                    || drawing == Drawing.LIB_ENG || drawing == Drawing.LIB_HUMANITIES
                    || drawing == Drawing.LIB_HANDWRITTEN || drawing == Drawing.CHALK_GRAPH
                    || drawing == Drawing.QUIZ_CARDS || drawing == Drawing.PDF_DOC
                    || drawing == Drawing.GRAPH || drawing == Drawing.NOTEBOOK
                    || drawing == Drawing.CAMPUS || drawing == Drawing.CARDS
                    || drawing == Drawing.LIB_HERO);
            if (framed) {
                // Framed card: tinted fill chosen per drawing plus a translucent ink edge.
                float density = getResources().getDisplayMetrics().density;
                int washColor;
                // FULLERENE is framed but has no case here, so it takes the default tint.
                switch (drawing) {
                    case NOTEBOOK: case LIB_HERO: case LIB_MGMT: case LIB_HANDWRITTEN:
                        washColor = 0xFFFDF0CE; break;
                    case CAMPUS: case THERMO: case LIB_LAW: washColor = 0xFFFCE7D2; break;
                    case GRAPH: case FLASK: case CIRCUIT: washColor = 0xFFDCE8F8; break;
                    case CARDS: case LIB_HUMANITIES: washColor = 0xFFF7E9DA; break;
                    case MOLECULE: case QUIZ_CARDS: case LIB_PSYCH: washColor = 0xFFEBE2F6; break;
                    case CHALK_GRAPH: case LIB_MED: washColor = 0xFFDFF0E6; break;
                    case PDF_DOC: case LIB_ENG: washColor = 0xFFE1EAF5; break;
                    default: washColor = 0xFFE2E9F2; break;
                }
                // The 1.5 dp inset keeps the 1.1 dp edge stroke, which is centred on the
                // rectangle, from being clipped at the view bounds.
                float inset2 = 1.5f * density;
                RectF frame = new RectF(inset2, inset2, width - inset2, height - inset2);
                wash.setStyle(Paint.Style.FILL);
                wash.setColor(washColor);
                canvas.drawRoundRect(frame, 12 * density, 12 * density, wash);
                pen.setStyle(Paint.Style.STROKE);
                pen.setColor(ink);
                // Alpha is set after setColor because setColor replaces the alpha with the
                // colour's own.
                pen.setAlpha(155);
                pen.setStrokeWidth(1.1f * density);
                canvas.drawRoundRect(frame, 12 * density, 12 * density, pen);
                // Returns the shared pen to opaque so the translucency does not carry into later
                // drawing.
                pen.setAlpha(255);
                inset = 4.5f * density;   // art sits inside the card's ink edge
            }
            // Fit-inside scaling: the smaller ratio keeps the whole bitmap visible at its own
            // aspect ratio, and the spare space is split evenly. For a 300x200 view at density 2
            // with a card, inset is 9, leaving 282x182; a 400x300 bitmap scales by min(0.705,
            // 0.607) = 0.607 to about 243x182, placed at left 28.7 and top 9. The floor of 4 keeps
            // the ratios positive.
            float availW = Math.max(4, width - 2 * inset);
            float availH = Math.max(4, height - 2 * inset);
            float scale = Math.min(availW / art.getWidth(), availH / art.getHeight());
            float destW = art.getWidth() * scale;
            float destH = art.getHeight() * scale;
            float left = (width - destW) / 2f;
            float top = (height - destH) / 2f;
            canvas.drawBitmap(art, null, new RectF(left, top, left + destW, top + destH), bmpPaint);
            // Returning here skips the vector sketch, and with it the save and restore pair below.
            return;
        }

        // Sketches are drawn in a fixed design space: 260x115 units for the wide GRAPH and CAMPUS
        // scenes, 150x112 for the rest.
        float base = (drawing == Drawing.GRAPH || drawing == Drawing.CAMPUS) ? 260 : 150;
        float artHeight = (drawing == Drawing.GRAPH || drawing == Drawing.CAMPUS) ? 115 : 112;
        // Uniform scale to fit the design box, then centred. A 300x112 view gets min(2, 1) = 1 for
        // a 150x112 sketch and is shifted 75 px right.
        float scale = Math.min(width / base, height / artHeight);
        // Paired with the restore at the end of the method; cases that save again restore their
        // own state before break, so the two stay balanced.
        canvas.save();
        canvas.translate((width - base * scale) / 2f, (height - artHeight * scale) / 2f);
        canvas.scale(scale, scale);

        // Resets the shared pen to the base sketch stroke, since the card or an earlier frame may
        // have left other settings; each case then changes colour and width as it goes.
        pen.setStrokeCap(Paint.Cap.ROUND);
        pen.setStrokeJoin(Paint.Join.ROUND);
        pen.setStyle(Paint.Style.STROKE);
        pen.setStrokeWidth(1.65f);
        pen.setColor(ink);
        wash.setStyle(Paint.Style.FILL);

        switch (drawing) {
            case NOTEBOOK:
                // Open spiral notebook: stacked pages, rings, a small chart, text lines, a pen
                // nib and a play button with a short waveform.
                sparks(canvas, 134, 34, 15, 4, -55, 28);

                canvas.save();
                // Tilts the whole notebook by -7 degrees about (72, 58); everything up to the
                // restore before break is drawn in this rotated space.
                canvas.rotate(-7f, 72f, 58f);
                wash.setColor(0x38D9A24E);
                canvas.drawRoundRect(24, 17, 128, 96, 6, 6, wash);
                // Pages are drawn back to front, page 2 down to 0, so the front page lands on top.
                // Each back page shifts 2.5 units right and down, and only the front page gets the
                // heavier 1.7 outline.
                for (int page = 2; page >= 0; page--) {
                    wash.setColor(page == 0 ? 0xFFFFFDF7 : 0xFFF4EAD6);
                    float inset = page * 2.5f;
                    canvas.drawRoundRect(20 + inset, 12 + inset, 122 + inset, 90 + inset,
                            5, 5, wash);
                    pen.setColor(ink);
                    pen.setStrokeWidth(page == 0 ? 1.7f : 1.1f);
                    canvas.drawRoundRect(20 + inset, 12 + inset, 122 + inset, 90 + inset,
                            5, 5, pen);
                }

                // Spiral rings.
                pen.setColor(ink);
                pen.setStrokeWidth(1.6f);
                // Rings at y = 20, 30.5, 41, 51.5, 62 and 72.5, six in all. Each is a filled dot
                // plus a 260-degree arc from 130 degrees, which leaves a 100-degree gap.
                for (float ringY = 20; ringY <= 82; ringY += 10.5f) {
                    wash.setColor(0xFFD8CBB5);
                    canvas.drawCircle(25, ringY, 2.3f, wash);
                    canvas.drawArc(12, ringY - 3.2f, 26, ringY + 3.2f, 130, 260, false, pen);
                }

                // Left sketch: a graph growing on the first lined page.
                wash.setColor(0x286B9AC4);
                // The filled triangle is drawn first, and the poly calls below outline it and add
                // the axes on top.
                Path chart = new Path();
                chart.moveTo(35, 52);
                chart.lineTo(74, 24);
                chart.lineTo(74, 52);
                chart.close();
                canvas.drawPath(chart, wash);
                pen.setColor(ink);
                pen.setStrokeWidth(1.3f);
                poly(canvas, 35, 22, 35, 52, 78, 52);
                poly(canvas, 35, 52, 74, 24, 74, 52);
                // Four text lines at y = 25, 31.5, 38 and 44.5.
                for (float lineY = 25; lineY <= 46; lineY += 6.5f) {
                    canvas.drawLine(86, lineY, 114, lineY, pen);
                }

                // Pen tip drawing the next line.
                wash.setColor(0x326B9AC4);
                Path nib = new Path();
                nib.moveTo(92, 72);
                nib.lineTo(114, 55);
                nib.lineTo(116, 72);
                nib.close();
                canvas.drawPath(nib, wash);
                canvas.drawPath(nib, pen);

                // Play button with a short waveform beside it.
                wash.setColor(rust);
                canvas.drawCircle(42, 73, 7.5f, wash);
                wash.setColor(0xFFFFFAF0);
                Path play = new Path();
                play.moveTo(40, 69.5f);
                play.lineTo(46, 73);
                play.lineTo(40, 76.5f);
                play.close();
                canvas.drawPath(play, wash);
                pen.setColor(ink);
                pen.setStrokeWidth(1.4f);
                // Bar heights for the waveform beside the play button. Each bar is centred on y =
                // 73 and spaced 3.3 units apart from x = 55, so the ten bars span 55 to 84.7.
                float[] pulse = {3, 7, 5, 11, 6, 9, 4, 8, 5, 3};
                for (int i = 0; i < pulse.length; i++) {
                    float barX = 55 + i * 3.3f;
                    canvas.drawLine(barX, 73 - pulse[i] / 2, barX, 73 + pulse[i] / 2, pen);
                }
                canvas.restore();
                break;

            case CAMPUS:
                // Campus: a domed, columned building between two trees.
                sparks(canvas, 130, 30, 26, 5, -145, 22);

                // tree foliage
                wash.setColor(0x90F2BD5C);
                // Foliage discs go down before the building fill, so the facade covers the inner
                // edges of the trees.
                canvas.drawCircle(42, 74, 22, wash);
                canvas.drawCircle(24, 82, 16, wash);
                wash.setColor(0x706B8FB5);
                canvas.drawCircle(64, 80, 14, wash);
                wash.setColor(0x90F2BD5C);
                canvas.drawCircle(222, 78, 17, wash);
                wash.setColor(0x666B8FB5);
                canvas.drawCircle(202, 74, 18, wash);

                // building fill
                wash.setColor(0xFFFFFAF0);
                canvas.drawRect(78, 52, 182, 100, wash);
                // dome
                wash.setColor(0x366B9AC4);
                // The dome is filled as a closed wedge with useCenter true, then stroked as an
                // open arc so no radius lines show.
                canvas.drawArc(104, 22, 156, 68, 180, 180, true, wash);
                pen.setColor(ink);
                pen.setStrokeWidth(1.5f);
                canvas.drawArc(104, 22, 156, 68, 180, 180, false, pen);
                canvas.drawLine(130, 14, 130, 22, pen);
                // pediment, facade and columns
                poly(canvas, 74, 54, 130, 34, 186, 54, 74, 54);
                canvas.drawRect(82, 54, 178, 100, pen);
                // Columns at x = 92, 107, 122, 137, 152 and 167, each 5 units wide; the next step,
                // 182, passes the 168 limit.
                for (float columnX = 92; columnX <= 168; columnX += 15) {
                    canvas.drawRect(columnX, 58, columnX + 5, 96, pen);
                }
                // ground lines
                pen.setColor(0xFF4B84A8);
                pen.setStrokeWidth(1.4f);
                canvas.drawLine(18, 102, 244, 102, pen);
                canvas.drawLine(76, 106, 184, 106, pen);
                // tree trunks and crown outlines
                pen.setColor(ink);
                pen.setStrokeWidth(1.2f);
                canvas.drawLine(42, 78, 42, 102, pen);
                canvas.drawLine(222, 82, 222, 102, pen);
                canvas.drawArc(22, 52, 62, 92, 180, 200, false, pen);
                canvas.drawArc(204, 60, 240, 96, 190, 190, false, pen);
                break;

            case GRAPH:
                // Graph page: a paper clip, axes with a shaded bell curve traced by contour
                // lines, a formula note and small stacked cards.

                // paper clip
                pen.setColor(0xFF6B5B4A);
                pen.setStrokeWidth(1.8f);
                canvas.save();
                // Turns the paper clip 30 degrees about (232, 22); the restore keeps the rotation
                // off the axes and cards.
                canvas.rotate(30f, 232, 22);
                canvas.drawRoundRect(226, 8, 238, 34, 6, 6, pen);
                canvas.drawRoundRect(229, 13, 235, 30, 3, 3, pen);
                canvas.restore();
                // axes
                pen.setColor(ink);
                pen.setStrokeWidth(1.35f);
                poly(canvas, 58, 18, 58, 86, 126, 86);
                // A third axis runs down and left from the origin at (58, 86).
                poly(canvas, 58, 86, 30, 102);
                // shaded bell curve
                wash.setColor(0x366E94C4);
                Path ridge = new Path();
                ridge.moveTo(32, 86);
                // Two cubics meet at the peak (84, 28), and close() returns along the baseline so
                // the fill covers the area under the curve.
                ridge.cubicTo(52, 84, 66, 28, 84, 28);
                ridge.cubicTo(102, 28, 112, 82, 132, 86);
                ridge.close();
                canvas.drawPath(ridge, wash);
                pen.setColor(ink);
                pen.setStrokeWidth(1.1f);
                // contour lines over the curve
                for (int stratum = 0; stratum < 6; stratum++) {
                    float offset = (stratum - 2.5f) * 7f;
                    float half = offset * 0.5f;
                    float peak = 30 + Math.abs(offset) * 0.8f;
                    Path line = new Path();
                    line.moveTo(36 + stratum * 5f, 88 - stratum * 1.5f);
                    line.cubicTo(58 + offset * 0.4f, 84, 68 + half, peak, 84 + half, peak);
                    line.cubicTo(100 + half, peak, 110, 82, 128 - stratum * 2f, 86);
                    canvas.drawPath(line, pen);
                }

                // formula note
                wash.setColor(0xFFFFFAF0);
                canvas.drawRoundRect(114, 14, 218, 40, 5, 5, wash);
                pen.setColor(rust);
                pen.setStrokeWidth(1.15f);
                canvas.drawRoundRect(114, 14, 218, 40, 5, 5, pen);
                // A fresh Paint each frame for the formula text; the 12-unit size is in design
                // units, so the text scales with the canvas.
                Paint handwriting = new Paint(Paint.ANTI_ALIAS_FLAG);
                handwriting.setColor(ink);
                handwriting.setTextSize(12f);
                handwriting.setTypeface(Typeface.SERIF);
                handwriting.setTextAlign(Paint.Align.CENTER);
                canvas.drawText("Ψ(x,y,z) = A·e^(-r²/σ²)", 166, 31, handwriting);
                // lower card
                wash.setColor(0x456B9AC4);
                canvas.drawRoundRect(148, 72, 232, 98, 4, 4, wash);
                pen.setColor(ink);
                pen.setStrokeWidth(1.5f);
                canvas.drawRoundRect(148, 72, 232, 98, 4, 4, pen);

                // upper card with a ribbon marker and an orbit sketch
                wash.setColor(0xFFFFF8EC);
                canvas.drawRoundRect(156, 52, 238, 74, 4, 4, wash);
                canvas.drawRoundRect(156, 52, 238, 74, 4, 4, pen);
                wash.setColor(amber);
                // Amber ribbon on the upper card, outlined in rust with a thinner stroke.
                canvas.drawRect(204, 52, 213, 71, wash);
                pen.setColor(rust);
                pen.setStrokeWidth(1.0f);
                canvas.drawRect(204, 52, 213, 71, pen);
                pen.setColor(ink);
                pen.setStrokeWidth(1.0f);
                // Two crossed ovals make the orbit sketch on the lower card.
                canvas.drawOval(162, 80, 178, 90, pen);
                canvas.drawOval(166, 77, 174, 93, pen);
                break;
            case CARDS:
                // Two fanned cards; the front one carries a graduation cap with a rust tassel.
                canvas.save();
                // Back card turned -10 degrees and the front card +5 degrees, each inside its own
                // save and restore so the rotations do not add up.
                canvas.rotate(-10f, 75, 58);
                wash.setColor(0xFFFFEAB8);
                canvas.drawRoundRect(24, 22, 114, 88, 7, 7, wash);
                pen.setColor(ink);
                canvas.drawRoundRect(24, 22, 114, 88, 7, 7, pen);
                canvas.restore();
                canvas.save();
                canvas.rotate(5f, 78, 56);
                wash.setColor(0xFFFFFCF3);
                canvas.drawRoundRect(34, 16, 126, 84, 7, 7, wash);
                pen.setColor(ink);
                pen.setStrokeWidth(1.65f);
                canvas.drawRoundRect(34, 16, 126, 84, 7, 7, pen);
                wash.setColor(0x406B9AC4);
                // This diamond is the cap's board; the poly below draws its band, and the rust
                // line with the circle is the tassel.
                Path star = new Path();
                star.moveTo(52, 48);
                star.lineTo(80, 34);
                star.lineTo(108, 48);
                star.lineTo(80, 62);
                star.close();
                canvas.drawPath(star, wash);
                canvas.drawPath(star, pen);
                poly(canvas, 62, 54, 62, 66, 80, 73, 98, 66, 98, 54);
                pen.setColor(rust);
                poly(canvas, 104, 50, 106, 67);
                canvas.drawCircle(106, 69, 2.5f, pen);
                canvas.restore();
                break;

            case AVATAR_HALO:
                // Vector fallback when the bundled art is missing.
                wash.setColor(0x65F5C36A);
                canvas.drawCircle(75, 58, 44, wash);
                pen.setColor(amber);
                pen.setStrokeWidth(1.2f);
                // Eleven slanted rays from x offset -36 to 34 in steps of 7, each running from y =
                // 92 up to y = 28. The disc drawn next covers their middle, so only a ring of rays
                // shows between radius 36 and the glow.
                for (float rayX = -36; rayX <= 36; rayX += 7) {
                    canvas.drawLine(75 + rayX - 16, 92, 75 + rayX + 20, 28, pen);
                }
                wash.setColor(0xFFFFF8EC);
                canvas.drawCircle(75, 58, 36, wash);
                pen.setColor(ink);
                pen.setStrokeWidth(1.8f);
                canvas.drawCircle(75, 58, 36, pen);
                pen.setStrokeWidth(1.0f);
                canvas.drawCircle(75, 58, 42, pen);
                // A head circle and a shoulder arc form the figure inside the disc.
                canvas.drawCircle(75, 47, 12, pen);
                canvas.drawArc(50, 62, 100, 102, 195, 150, false, pen);
                sparks(canvas, 118, 24, 14, 3, -55, 32);
                break;

            case FLASK:
                // Vector fallback when the bundled art is missing.
                wash.setColor(0xFF7FA6D6);
                // FLASK, THERMO and MOLECULE share this rounded backdrop from (18, 10) to (132,
                // 102) and differ only in fill colour and contents.
                canvas.drawRoundRect(18, 10, 132, 102, 18, 18, wash);
                pen.setColor(ink);
                pen.setStrokeWidth(1.8f);
                canvas.drawRoundRect(18, 10, 132, 102, 18, 18, pen);
                wash.setColor(0xFFFFFAF0);
                Path flask = new Path();
                flask.moveTo(64, 28);
                flask.lineTo(86, 28);
                flask.lineTo(86, 46);
                flask.lineTo(106, 82);
                flask.lineTo(44, 82);
                flask.lineTo(64, 46);
                flask.close();
                canvas.drawPath(flask, wash);
                canvas.drawPath(flask, pen);
                // Liquid filling the lower flask.
                wash.setColor(0xAA4D7BB5);
                Path liquid = new Path();
                liquid.moveTo(54, 65);
                liquid.lineTo(96, 65);
                liquid.lineTo(104, 80);
                liquid.lineTo(46, 80);
                liquid.close();
                canvas.drawPath(liquid, wash);
                canvas.drawLine(58, 28, 92, 28, pen); // neck rim
                break;

            case THERMO:
                // Vector fallback when the bundled art is missing.
                wash.setColor(0xFFF3B79B);
                canvas.drawRoundRect(18, 10, 132, 102, 18, 18, wash);
                pen.setColor(ink);
                pen.setStrokeWidth(1.8f);
                canvas.drawRoundRect(18, 10, 132, 102, 18, 18, pen);
                wash.setColor(0xFFFFFAF0);
                // Fills come before strokes so the outlines stay on top of the tube and bulb.
                canvas.drawRoundRect(78, 26, 94, 72, 8, 8, wash);
                canvas.drawCircle(86, 78, 12, wash);
                canvas.drawRoundRect(78, 26, 94, 72, 8, 8, pen);
                canvas.drawCircle(86, 78, 12, pen);
                wash.setColor(rust);
                canvas.drawCircle(86, 78, 6.5f, wash);
                pen.setColor(rust);
                canvas.drawLine(86, 46, 86, 74, pen); // mercury rises
                pen.setColor(ink);
                canvas.drawCircle(54, 56, 13, pen); // dial
                canvas.drawCircle(54, 56, 5, pen);
                break;

            case MOLECULE:
                // Vector fallback when the bundled art is missing.
                wash.setColor(0xFFD5C8EB);
                canvas.drawRoundRect(18, 10, 132, 102, 18, 18, wash);
                pen.setColor(ink);
                pen.setStrokeWidth(1.8f);
                canvas.drawRoundRect(18, 10, 132, 102, 18, 18, pen);
                // Central atom bonded to four neighbours.
                canvas.drawLine(75, 56, 52, 36, pen);
                canvas.drawLine(75, 56, 102, 40, pen);
                canvas.drawLine(75, 56, 50, 76, pen);
                canvas.drawLine(75, 56, 100, 78, pen);
                // Each row is x, y and radius. Atoms are drawn after the bonds so their opaque
                // discs hide the bond ends at the centres.
                float[][] atoms = {
                        {75, 56, 10}, {52, 36, 7}, {102, 40, 7}, {50, 76, 7}, {100, 78, 7}
                };
                for (float[] atom : atoms) {
                    wash.setColor(0xFFFFFAF0);
                    canvas.drawCircle(atom[0], atom[1], atom[2], wash);
                    canvas.drawCircle(atom[0], atom[1], atom[2], pen);
                }
                break;

            case FULLERENE:
                // Vector fallback when the bundled art is missing.
                pen.setColor(ink);
                pen.setStrokeWidth(1.55f);
                wash.setColor(0x326B9AC4);
                canvas.drawCircle(75, 56, 36, wash);
                canvas.drawCircle(75, 56, 36, pen);
                Path polar = new Path();
                // Five vertices at 72-degree steps from -90 degrees, straight up, on radius 16
                // build the pentagon; each vertex also gets a spoke out to radius 34, just inside
                // the outer circle of 36.
                for (int polarIndex = 0; polarIndex < 5; polarIndex++) {
                    double angle = Math.toRadians(-90 + polarIndex * 72);
                    float x = 75 + (float) Math.cos(angle) * 16;
                    float y = 56 + (float) Math.sin(angle) * 16;
                    if (polarIndex == 0) polar.moveTo(x, y); else polar.lineTo(x, y);
                    canvas.drawLine(x, y, 75 + (float) Math.cos(angle) * 34,
                            56 + (float) Math.sin(angle) * 34, pen);
                }
                polar.close();
                canvas.drawPath(polar, pen);
                // Inner ring
                canvas.drawCircle(75, 56, 26, pen);
                break;

            case BELL:
                // A bell surrounded by sparks.
                wash.setColor(0x38F3B84A); // amber glow
                canvas.drawCircle(75, 56, 36, wash);
                // Two spark groups, three lines up and right and two up and left.
                sparks(canvas, 108, 30, 16, 3, -55, 32);
                sparks(canvas, 42, 32, 14, 2, 150, 32);
                wash.setColor(0x32C3491B); // rust-tinted body
                Path bell = new Path();
                bell.moveTo(50, 52);
                // A cubic dome from (50, 52) to (100, 52), then straight flared sides to a base at
                // y = 76.
                bell.cubicTo(50, 26, 100, 26, 100, 52);
                bell.lineTo(109, 76);
                bell.lineTo(41, 76);
                bell.close();
                canvas.drawPath(bell, wash);
                pen.setColor(rust);
                pen.setStrokeWidth(2.2f);
                canvas.drawPath(bell, pen);
                // A half-circle below the base forms the clapper, and a small circle above the
                // dome forms the loop.
                canvas.drawArc(66, 74, 84, 88, 0, 180, false, pen);
                canvas.drawCircle(75, 25, 3.5f, pen);
                break;
        }
        // Undoes the translate and scale from the start of the sketch.
        canvas.restore();
    }

    /** Static waveform of rounded bars (at least 8) following a fixed amplitude pattern. */
    static View waveform(Context context, int graphite, int strokes) {
        // The colour and bar count are captured when the view is made and have no setters, so new
        // values need a new view.
        return new View(context) {
            private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final float[] pattern = { .25f, .55f, .35f, .92f, .6f, .8f, .4f, 1f, .55f, .72f, .3f, .85f, .45f, .65f, .25f };

            @Override protected void onDraw(Canvas canvas) {
                float width = getWidth();
                float height = getHeight();
                if (width <= 4 || height <= 4) return;
                p.setColor(graphite);
                p.setStrokeCap(Paint.Cap.ROUND);
                // At least 8 bars, placed at gap * (i + 1) with gap = width / (n + 1), so one gap
                // is left at each end. For width 90 and 5 strokes: n = 8, gap 10, bars at x = 10
                // to 80, stroke width max(1.5, 4.4) = 4.4.
                int n = Math.max(8, strokes);
                float gap = width / (n + 1f);
                p.setStrokeWidth(Math.max(1.5f, gap * 0.44f));
                float mid = height / 2f;
                for (int i = 0; i < n; i++) {
                    // The half-height is 42% of the view height times the pattern value, which
                    // repeats after 15 bars, with a floor of 2 px so small bars stay visible.
                    float amp = Math.max(2f, height * 0.42f * pattern[i % pattern.length]);
                    float x = gap * (i + 1);
                    canvas.drawLine(x, mid - amp, x, mid + amp, p);
                }
            }
        };
    }

    /** Rounded progress track whose fill is anchored to the right edge; the percentage is
     *  clamped to 8..100 and outlined in a translucent ink stroke. */
    static View progressBar(Context context, int done, int fillColor, int inkColor) {
        // Density and the clamped percentage are read once here; the view never changes its
        // progress afterwards.
        float density = context.getResources().getDisplayMetrics().density;
        // A done of 3 draws as 8, and 150 draws as 100.
        int progress = Math.max(8, Math.min(100, done));
        return new View(context) {
            private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override protected void onDraw(Canvas canvas) {
                float width = getWidth();
                float height = getHeight();
                if (width <= 4 || height <= 2) return;
                float radius = height / 2f;
                p.setStyle(Paint.Style.FILL);
                p.setColor(0xFFEFE5D2); // empty track
                canvas.drawRoundRect(0, 0, width, height, radius, radius, p);
                // The fill is the percentage of the width but never less than 1.4 times the
                // height, so its rounded ends still read as a pill. For width 200 and height 10,
                // 8% gives max(14, 16) = 16 px, drawn from x = 184 to 200.
                float filled = Math.max(height * 1.4f, width * (progress / 100f));
                p.setColor(fillColor);
                canvas.drawRoundRect(width - filled, 0, width, height, radius, radius, p);
                p.setStyle(Paint.Style.STROKE);
                p.setColor(inkColor);
                // Alpha is set after setColor, which would replace it.
                p.setAlpha(115);
                p.setStrokeWidth(0.8f * density);
                // The outline is inset by half of its 0.8 dp stroke, so the whole stroke stays
                // inside the view.
                canvas.drawRoundRect(0.4f * density, 0.4f * density, width - 0.4f * density,
                        height - 0.4f * density, radius, radius, p);
                p.setAlpha(255);
            }
        };
    }

    /** Title/subtitle banner with an illustration beside it. */
    static LinearLayout banner(JazveViews views, Drawing drawing, String title, String subtitle) {
        // Builds a horizontal row: the text column takes the spare width and the fixed-size
        // illustration follows it. subtitle must not be null, since isEmpty is called on it.
        LinearLayout row = views.row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        // The campus banner is a borderless, wider scene strip.
        boolean stripScene = drawing == Drawing.CAMPUS;
        if (stripScene) {
            row.setPaddingRelative(views.dp(4), views.dp(2), views.dp(2), views.dp(4));
        } else {
            row.setBackground(views.bordered(views.theme.surface, views.theme.ink, 1.15f, 16));
            row.setPaddingRelative(views.dp(14), views.dp(10), views.dp(10), views.dp(12));
        }

        LinearLayout copy = views.column();
        TextView heading = views.text(title, stripScene ? 21 : 18.5f, true);
        heading.setGravity(Gravity.RIGHT);
        copy.addView(heading);
        // A 118x8 dp amber marker underline sits 2 dp below the heading.
        LinearLayout.LayoutParams underline = new LinearLayout.LayoutParams(
                views.dp(118), views.dp(8));
        underline.topMargin = views.dp(2);
        copy.addView(SketchSurface.markerUnderline(views.context, 0xFFF3B84A), underline);
        if (!subtitle.isEmpty()) {
            TextView body = views.text(subtitle, stripScene ? 13 : 12.5f, false);
            body.setTextColor(views.theme.muted);
            body.setGravity(Gravity.RIGHT);
            copy.addView(body, views.margin(5));
        }
        // Zero width with weight 1 lets the column fill whatever the fixed-size art leaves.
        row.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // Art size in dp: 196x114 for the campus strip and 118x94 for the others.
        int artW = stripScene ? 196 : 118;
        int artH = stripScene ? 114 : 94;
        InkNotebook art = new InkNotebook(views, drawing);
        row.addView(art, new LinearLayout.LayoutParams(views.dp(artW), views.dp(artH)));
        return row;
    }
}
