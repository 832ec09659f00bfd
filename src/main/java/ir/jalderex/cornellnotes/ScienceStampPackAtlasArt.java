/*
 * Renders small fixed icons onto an Android Canvas from a colon-separated spec such as
 * "ARCH:GIRIH:8" or "CYC:4:Core:A|B|C|D". draw splits the spec, chooses a family renderer by the
 * first field and passes the second field as the variant; some renderers also read later fields.
 * Every coordinate is written on a grid centred at 50 and multiplied by s, so one drawing serves
 * any size. The three Paint arguments are shared and overwritten (color, stroke width, shader,
 * text size) by each branch and by the JozveStampArt helpers, and nothing is restored afterwards.
 * Each family ends in a default drawing, so any recognised family returns true.
 */
package ir.jalderex.cornellnotes;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * Holds only static drawing routines; the private constructor below keeps it from being
 * instantiated.
 */
final class ScienceStampPackAtlasArt {

    private ScienceStampPackAtlasArt() {
    }

    /**
     * Returns false only when the first field names no known family, which lets the caller tell an
     * unknown spec from a drawn one. art must be non-null because split is called on it directly.
     * name reaches only the DIAG family. p is the palette for the main shapes; the renderers read
     * p[2] and p[3], so it needs at least four entries.
     */
    static boolean draw(Canvas c, String art, String name, int[] p, float s,
                        Paint stroke, Paint fill, Paint text, int outline) {
        // String.split drops trailing empty fields, so "ARCH:" yields one element. That is why
        // every later field is read through a length check rather than by index alone.
        String[] a = art.split(":");
        // An empty spec splits to a single empty string, so kind is "" and no branch matches,
        // giving false.
        String kind = a[0];
        // A missing variant becomes "". Each family then falls through to its default drawing
        // instead of failing.
        String p1 = a.length > 1 ? a[1] : "";
        if ("ARCH".equals(kind)) return drawArch(c, a, p1, p, s, stroke, fill, text, outline);
        if ("ART".equals(kind)) return drawArt(c, p1, p, s, stroke, fill, text, outline);
        if ("MUSIC".equals(kind)) return drawMusic(c, a, p1, p, s, stroke, fill, text, outline);
        // Only DIAG receives name. The other families ignore it.
        if ("DIAG".equals(kind)) return drawBespokeDiag(c, p1, name, p, s, stroke, fill, text, outline);
        // MAT2 and MAT3 use only the second field as their label text. Anything after another
        // colon is cut off, so "MAT2:A|B:C" labels only "A" and "B".
        if ("MAT2".equals(kind)) return drawLabeledMat2(c, a.length > 1 ? a[1] : "", p, s, stroke, fill, text, outline);
        if ("MAT3".equals(kind)) return drawLabeledMat3(c, a.length > 1 ? a[1] : "", p, s, stroke, fill, text, outline);
        // CYC and PYR get the whole split array because they read a count and labels from several
        // fields.
        if ("CYC".equals(kind)) return drawLabeledCycle(c, a, p, s, stroke, fill, text, outline);
        if ("PYR".equals(kind)) return drawLabeledPyramid(c, a, p, s, stroke, fill, text, outline);
        return false;
    }

    /**
     * Compares type against each known name in turn and draws a fixed composition for the first
     * match. Any other value, including "", falls through to the arched mask at the end, so this
     * method always returns true. Paint o is the stroke, f the fill, and k is passed but not drawn
     * with here.
     */
    private static boolean drawArch(Canvas c, String[] a, String type, int[] p, float s,
                                    Paint o, Paint f, Paint k, int outline) {
        if ("GIRIH".equals(type)) {
            // The third field sets the petal count, clamped to 6..12. "20" gives 12, "3" gives 6,
            // and an unparsable value or a missing field gives 8.
            int petals = a.length > 2 ? Math.max(6, Math.min(12, pi(a[2], 8))) : 8;
            Path rosette = new Path();
            // Walks 2 × petals vertices spaced PI/petals apart, starting straight up because
            // canvas y grows downward. Even vertices sit at radius 38 and odd ones at 19, which
            // makes a star. With 8 petals that is 16 points 22.5° apart.
            for (int i = 0; i < petals * 2; i++) {
                double angle = Math.PI * i / petals - Math.PI / 2.0;
                float radius = (i % 2 == 0 ? 38f : 19f) * s;
                float x = 50f * s + (float) Math.cos(angle) * radius;
                float y = 50f * s + (float) Math.sin(angle) * radius;
                // The first vertex opens the contour and the rest extend it. close() then joins
                // the last inner vertex back to the top point.
                if (i == 0) rosette.moveTo(x, y); else rosette.lineTo(x, y);
            }
            rosette.close();
            JozveStampArt.paintWatercolorShape(c, rosette, new RectF(12f * s, 12f * s, 88f * s, 88f * s), p, true, s, o, f, outline);
            // A regular polygon with the same number of sides as petals, radius 12.5, also
            // starting at -90°, painted over the star's centre in amber.
            JozveStampArt.paintWatercolorShape(c, poly(50f * s, 50f * s, 12.5f * s, petals, -90f),
                    new RectF(37f * s, 37f * s, 63f * s, 63f * s), JozveStampArt.PAL_AMBER, false, s, o, f, outline);
            return true;
        }
        if ("DOME".equals(type)) {
            Path drum = new Path();
            // The drum is painted first, so the dome painted next covers the seam where both meet
            // at y = 62.
            drum.addRect(24f * s, 62f * s, 76f * s, 84f * s, Path.Direction.CW);
            JozveStampArt.paintWatercolorShape(c, drum, new RectF(24f * s, 62f * s, 76f * s, 84f * s), JozveStampArt.PAL_AMBER, false, s, o, f, outline);
            Path dome = new Path();
            dome.moveTo(22f * s, 62f * s);
            dome.cubicTo(12f * s, 42f * s, 36f * s, 24f * s, 50f * s, 12f * s);
            dome.cubicTo(64f * s, 24f * s, 88f * s, 42f * s, 78f * s, 62f * s);
            dome.close();
            JozveStampArt.paintWatercolorShape(c, dome, new RectF(16f * s, 12f * s, 84f * s, 62f * s), p, true, s, o, f, outline);
            // These two arcs share one oval. The first sweeps the right half from the top and the
            // second the left half from the bottom, which together stroke the full ellipse inside
            // the dome.
            o.setColor(0x66162642); o.setStrokeWidth(1f * s);
            c.drawArc(new RectF(34f * s, 18f * s, 66f * s, 62f * s), -90f, 180f, false, o);
            c.drawArc(new RectF(34f * s, 18f * s, 66f * s, 62f * s), 90f, 180f, false, o);
            JozveStampArt.drawSparkNode(c, 50f * s, 10f * s, 3f * s, s, o, f);
            return true;
        }
        if ("DOME_DOUBLE".equals(type)) {
            // The outer shell is painted with the teal palette. The inner shell is then filled
            // with a plain colour and outlined by hand, so it cuts a hollow into the outer one.
            Path outer = new Path();
            outer.moveTo(14f * s, 84f * s); outer.lineTo(14f * s, 54f * s);
            outer.cubicTo(14f * s, 24f * s, 40f * s, 18f * s, 50f * s, 10f * s);
            outer.cubicTo(60f * s, 18f * s, 86f * s, 24f * s, 86f * s, 54f * s);
            outer.lineTo(86f * s, 84f * s); outer.close();
            JozveStampArt.paintWatercolorShape(c, outer, new RectF(14f * s, 10f * s, 86f * s, 84f * s), JozveStampArt.PAL_TEAL, false, s, o, f, outline);
            Path inner = new Path();
            inner.moveTo(22f * s, 84f * s); inner.lineTo(22f * s, 56f * s);
            inner.cubicTo(22f * s, 33f * s, 42f * s, 28f * s, 50f * s, 20f * s);
            inner.cubicTo(58f * s, 28f * s, 78f * s, 33f * s, 78f * s, 56f * s);
            inner.lineTo(78f * s, 84f * s); inner.close();
            // The shader is cleared before the solid fill, so a gradient left on f by the helper
            // above cannot tint the cut-out.
            f.setShader(null); f.setColor(0xFFFFFDF7); c.drawPath(inner, f);
            o.setColor(outline); o.setStrokeWidth(1.3f * s); c.drawPath(inner, o);
            // struts between the two shells
            o.setColor(JozveStampArt.PAL_TERRA[2]); o.setStrokeWidth(1.4f * s);
            c.drawLine(30f * s, 38f * s, 36f * s, 54f * s, o);
            c.drawLine(70f * s, 38f * s, 64f * s, 54f * s, o);
            c.drawLine(50f * s, 20f * s, 50f * s, 48f * s, o);
            // The ceiling is painted after the struts, so it covers their lower ends. The centre
            // strut stops at y = 48, which is the top of the ceiling's bounds.
            Path ceiling = new Path();
            ceiling.moveTo(22f * s, 84f * s); ceiling.lineTo(22f * s, 66f * s);
            ceiling.quadTo(50f * s, 36f * s, 78f * s, 66f * s);
            ceiling.lineTo(78f * s, 84f * s); ceiling.close();
            JozveStampArt.paintWatercolorShape(c, ceiling, new RectF(22f * s, 48f * s, 78f * s, 84f * s), JozveStampArt.PAL_AMBER, true, s, o, f, outline);
            return true;
        }
        if ("DOME_GEODESIC".equals(type)) {
            Path shell = new Path();
            shell.moveTo(10f * s, 76f * s);
            // The oval spans x 10..90 and y 20..132, centred at (50, 76). Starting at 180° and
            // sweeping 180° traces its upper half from (10,76) over (50,20) to (90,76), which
            // meets the moveTo point exactly.
            shell.arcTo(new RectF(10f * s, 20f * s, 90f * s, 132f * s), 180f, 180f);
            shell.close();
            JozveStampArt.paintWatercolorShape(c, shell, new RectF(10f * s, 20f * s, 90f * s, 76f * s), p, false, s, o, f, outline);
            // Unscaled node coordinates: index 0 is the apex and indices 8..12 lie on the base
            // line y = 76.
            float[][] node = {{50, 22}, {30, 34}, {50, 36}, {70, 34}, {16, 54}, {36, 54}, {64, 54}, {84, 54},
                    {10, 76}, {30, 76}, {50, 76}, {70, 76}, {90, 76}};
            // Each pair holds indices into node, so every entry must stay within 0..12. Pair {0,
            // 1}, for example, joins the apex to (30, 34).
            int[][] edge = {{0, 1}, {0, 2}, {0, 3}, {1, 2}, {2, 3}, {1, 4}, {1, 5}, {2, 5}, {2, 6}, {3, 6},
                    {3, 7}, {4, 5}, {5, 6}, {6, 7}, {4, 8}, {4, 9}, {5, 9}, {5, 10}, {6, 10}, {6, 11}, {7, 11},
                    {7, 12}};
            o.setColor(outline); o.setStrokeWidth(1.35f * s);
            // Edges are stroked before the nodes are drawn, so each spark node covers the line
            // ends that meet at it.
            for (int[] e : edge) c.drawLine(node[e[0]][0] * s, node[e[0]][1] * s, node[e[1]][0] * s, node[e[1]][1] * s, o);
            for (float[] n : node) JozveStampArt.drawSparkNode(c, n[0] * s, n[1] * s, 2f * s, s, o, f);
            return true;
        }
        if ("CHAHARTAQI".equals(type)) {
            Path iwan = new Path();
            iwan.moveTo(24f * s, 42f * s);
            // A single quadratic from (24,42) over control (50,10) to (76,42), closed by the
            // straight base, forms the arch above the block.
            iwan.quadTo(50f * s, 10f * s, 76f * s, 42f * s);
            iwan.close();
            JozveStampArt.paintWatercolorShape(c, iwan, new RectF(24f * s, 16f * s, 76f * s, 42f * s), JozveStampArt.PAL_TERRA, true, s, o, f, outline);
            // The lower block is painted after the arch and shares its edge at y = 42.
            Path side = new Path(); side.addRect(14f * s, 42f * s, 86f * s, 86f * s, Path.Direction.CW);
            JozveStampArt.paintWatercolorShape(c, side, new RectF(14f * s, 42f * s, 86f * s, 86f * s), p, false, s, o, f, outline);
            Path leg = new Path();
            leg.moveTo(32f * s, 86f * s); leg.lineTo(32f * s, 60f * s);
            // The arch oval is centred at (50, 62) with radius 18. arcTo first adds a short line
            // from (32, 60) to the arc start at (32, 62), then sweeps over the top to (68, 62).
            leg.arcTo(new RectF(32f * s, 46f * s, 68f * s, 78f * s), 180f, 180f);
            leg.lineTo(68f * s, 86f * s); leg.close();
            // The opening is filled plainly and outlined with an explicit outline colour and
            // width, so it does not inherit whatever the preceding helper left on o.
            f.setShader(null); f.setColor(0xFFFFFDF7); c.drawPath(leg, f);
            o.setColor(outline); o.setStrokeWidth(1.6f * s); c.drawPath(leg, o);
            JozveStampArt.drawSparkNode(c, 50f * s, 74f * s, 4.2f * s, s, o, f);
            return true;
        }
        if ("PENDENTIVE".equals(type)) {
            Path cube = new Path(); cube.addRect(14f * s, 14f * s, 86f * s, 86f * s, Path.Direction.CW);
            JozveStampArt.paintWatercolorShape(c, cube, new RectF(14f * s, 14f * s, 86f * s, 86f * s), p, true, s, o, f, outline);
            // The dome circle of radius 28 sits inside the 72-unit square. The circle stroked next
            // has radius 36 and touches all four sides of the square.
            Path dome = new Path(); dome.addCircle(50f * s, 50f * s, 28f * s, Path.Direction.CW);
            JozveStampArt.paintWatercolorShape(c, dome, new RectF(22f * s, 22f * s, 78f * s, 78f * s), JozveStampArt.PAL_AMBER, false, s, o, f, outline);
            o.setColor(JozveStampArt.PAL_TERRA[2]); o.setStrokeWidth(1.8f * s);
            c.drawArc(new RectF(14f * s, 14f * s, 86f * s, 86f * s), 0f, 360f, false, o);
            // The four corner spheres sit 7 units in from each corner of the square, in the gaps
            // between the square and the inscribed circle.
            float[][] corner = {{21, 21}, {79, 21}, {21, 79}, {79, 79}};
            for (float[] q : corner) JozveStampArt.drawWatercolorSphere(c, q[0] * s, q[1] * s, 4.2f * s,
                    JozveStampArt.PAL_TERRA, s, o, f, outline);
            return true;
        }
        if ("PARAMETRIC".equals(type)) {
            Path roof = new Path();
            roof.moveTo(10f * s, 76f * s);
            // Two cubics from (10,76) to (92,76) build an uneven roof line. close() seals it along
            // the base.
            roof.cubicTo(18f * s, 24f * s, 48f * s, 16f * s, 68f * s, 42f * s);
            roof.cubicTo(78f * s, 54f * s, 88f * s, 46f * s, 92f * s, 76f * s);
            roof.close();
            JozveStampArt.paintWatercolorShape(c, roof, new RectF(10f * s, 22f * s, 92f * s, 76f * s), p, false, s, o, f, outline);
            o.setColor(outline); o.setStrokeWidth(1.15f * s);
            // Five ribs for t = 1/6..5/6. Both ends stay on y = 76 while the start and end x move
            // right with t. At t = 0.5 a rib runs from x = 24 to x = 77 with controls (31,37) and
            // (56,35).
            for (int i = 1; i <= 5; i++) {
                float t = i / 6f;
                Path rib = new Path();
                rib.moveTo((14f + 20f * t) * s, 76f * s);
                rib.cubicTo((22f + 18f * t) * s, (28f + 18f * t) * s,
                        (48f + 16f * t) * s, (24f + 22f * t) * s, (66f + 22f * t) * s, 76f * s);
                c.drawPath(rib, o);
            }
            return true;
        }
        if ("MUQARNAS".equals(type)) {
            Path block = new Path();
            // The outer block: straight sides from y = 86 up to 42, joined by two quadratics
            // meeting at the peak (50, 12).
            block.moveTo(14f * s, 86f * s);
            block.lineTo(14f * s, 42f * s);
            block.quadTo(16f * s, 16f * s, 50f * s, 12f * s);
            block.quadTo(84f * s, 16f * s, 86f * s, 42f * s);
            block.lineTo(86f * s, 86f * s); block.close();
            JozveStampArt.paintWatercolorShape(c, block, new RectF(14f * s, 12f * s, 86f * s, 86f * s), p, false, s, o, f, outline);
            int[][] tiers = {JozveStampArt.PAL_AMBER, JozveStampArt.PAL_TEAL, JozveStampArt.PAL_COBALT, JozveStampArt.PAL_TERRA};
            // Row r holds r + 1 cells, each row 15 units lower and 16 units wider, and all rows
            // are centred on x = 50. For r = 3 the width is 66, left is 17, each slot is 16.5 wide
            // and the row spans y 65..79.
            for (int r = 0; r < 4; r++) {
                int cells = r + 1; float y0 = (20f + r * 15f) * s, y1 = y0 + 14f * s;
                float width = (18f + r * 16f) * s;
                float left = 50f * s - 0.5f * width;
                float slot = width / cells;
                for (int i = 0; i < cells; i++) {
                    float x0 = left + i * slot, x1 = x0 + slot;
                    Path cell = new Path();
                    // Each cell is inset 1 unit on both sides, so neighbouring cells keep a gap.
                    // Its top is a quadratic whose control sits 2 units above y0, which bulges the
                    // cap upward.
                    cell.moveTo(x0 + 1f * s, y1); cell.lineTo(x0 + 1f * s, y0 + 5f * s);
                    cell.quadTo((x0 + x1) * 0.5f, y0 - 2f * s, x1 - 1f * s, y0 + 5f * s);
                    cell.lineTo(x1 - 1f * s, y1); cell.close();
                    // The palette is picked per row from tiers, so all cells in one row share a
                    // colour.
                    JozveStampArt.paintWatercolorShape(c, cell, new RectF(x0, y0, x1, y1), tiers[r], false, s, o, f, outline);
                }
            }
            return true;
        }
        if ("KARBANDI".equals(type)) {
            // An octagon of radius 39 with its first vertex at -22.5°, which gives a flat top
            // edge.
            JozveStampArt.paintWatercolorShape(c, poly(50f * s, 50f * s, 39f * s, 8, -22.5f),
                    new RectF(11f * s, 11f * s, 89f * s, 89f * s), p, false, s, o, f, outline);
            o.setColor(outline); o.setStrokeWidth(1.35f * s);
            for (int i = 0; i < 8; i++) {
                // Each chord joins vertex i to vertex (i + 3) mod 8 on radius 38, just inside the
                // octagon. The 8 passes yield 8 distinct chords, forming an eight-pointed star.
                double start = Math.toRadians(-22.5 + 45.0 * i), end = Math.toRadians(-22.5 + 45.0 * ((i + 3) % 8));
                c.drawLine((50 + (float) Math.cos(start) * 38f) * s, (50 + (float) Math.sin(start) * 38f) * s,
                        (50 + (float) Math.cos(end) * 38f) * s, (50 + (float) Math.sin(end) * 38f) * s, o);
            }
            // A small octagon of radius 11 with the same rotation is painted over the point where
            // the chords cross.
            JozveStampArt.paintWatercolorShape(c, poly(50f * s, 50f * s, 11f * s, 8, -22.5f),
                    new RectF(39f * s, 39f * s, 61f * s, 61f * s), JozveStampArt.PAL_AMBER, false, s, o, f, outline);
            return true;
        }
        if ("OROSI".equals(type)) {
            Path portal = new Path();
            portal.moveTo(16f * s, 86f * s); portal.lineTo(16f * s, 36f * s);
            portal.quadTo(50f * s, 8f * s, 84f * s, 36f * s); portal.lineTo(84f * s, 86f * s); portal.close();
            JozveStampArt.paintWatercolorShape(c, portal, new RectF(16f * s, 14f * s, 84f * s, 86f * s), JozveStampArt.PAL_AMBER, false, s, o, f, outline);
            int[][] column = {JozveStampArt.PAL_TERRA, JozveStampArt.PAL_COBALT, JozveStampArt.PAL_EMERALD,
                    JozveStampArt.PAL_AMBER, JozveStampArt.PAL_LILAC, JozveStampArt.PAL_TEAL};
            // A 3 × 3 grid of tiles, each 18 wide and 13 tall, stepped 20 across and 15 down.
            // Colours come from six palettes by (row * 3 + col) mod 6. Row 2, column 1 gives 7 mod
            // 6 = 1, which is PAL_COBALT.
            for (int col = 0; col < 3; col++) for (int row = 0; row < 3; row++) {
                RectF r = new RectF((21 + col * 20) * s, (38 + row * 15) * s, (39 + col * 20) * s, (51 + row * 15) * s);
                Path tile = new Path(); tile.addRect(r, Path.Direction.CW);
                JozveStampArt.paintWatercolorShape(c, tile, r, column[(row * 3 + col) % column.length], false, s, o, f, outline);
            }
            JozveStampArt.drawWatercolorSphere(c, 50f * s, 28f * s, 7.5f * s, JozveStampArt.PAL_TERRA, s, o, f, outline);
            return true;
        }
        if ("CHAHARBAGH".equals(type)) {
            // Layers are painted back to front: the enclosure, then four beds, then two cross
            // channels over the gaps between beds, then an octagon over the crossing.
            RectF garden = new RectF(12f * s, 12f * s, 88f * s, 88f * s);
            Path enclosure = new Path(); enclosure.addRoundRect(garden, 4f * s, 4f * s, Path.Direction.CW);
            JozveStampArt.paintWatercolorShape(c, enclosure, garden, JozveStampArt.PAL_AMBER, false, s, o, f, outline);
            // The beds are 28 units square and leave a 12-unit gap from 44 to 56 on each axis. The
            // 8-wide channels drawn below sit inside that gap.
            float[][] plot = {{16, 16, 44, 44}, {56, 16, 84, 44}, {16, 56, 44, 84}, {56, 56, 84, 84}};
            for (float[] pq : plot) {
                RectF r = new RectF(pq[0] * s, pq[1] * s, pq[2] * s, pq[3] * s);
                Path pathBed = new Path(); pathBed.addRoundRect(r, 3f * s, 3f * s, Path.Direction.CW);
                JozveStampArt.paintWatercolorShape(c, pathBed, r, JozveStampArt.PAL_EMERALD, false, s, o, f, outline);
            }
            // The channels use a plain colour, so the shader is cleared first.
            f.setShader(null); f.setColor(JozveStampArt.PAL_SKY[1]);
            c.drawRect(46f * s, 14f * s, 54f * s, 86f * s, f);
            c.drawRect(14f * s, 46f * s, 86f * s, 54f * s, f);
            JozveStampArt.paintWatercolorShape(c, poly(50f * s, 50f * s, 12f * s, 8, -22.5f),
                    new RectF(38f * s, 38f * s, 62f * s, 62f * s), JozveStampArt.PAL_TEAL, false, s, o, f, outline);
            return true;
        }
        if ("SHABESTAN".equals(type)) {
            // The long top band is painted first. The arches come next, and the columns are
            // painted last, over the arch feet.
            Path hall = new Path(); hall.addRect(10f * s, 20f * s, 90f * s, 34f * s, Path.Direction.CW);
            JozveStampArt.paintWatercolorShape(c, hall, new RectF(10f * s, 20f * s, 90f * s, 34f * s), p, true, s, o, f, outline);
            for (int i = 0; i < 3; i++) {
                // Arch i spans x to x + 24 starting at 14. The columns below sit at 14, 38, 62 and
                // 86, so each arch runs between two neighbouring column centres.
                float x = (14f + i * 24f) * s;
                Path arch = new Path();
                arch.moveTo(x, 52f * s); arch.quadTo(x + 12f * s, 26f * s, x + 24f * s, 52f * s);
                o.setColor(outline); o.setStrokeWidth(2.0f * s); c.drawPath(arch, o);
            }
            for (int i = 0; i < 4; i++) {
                float x = (14f + i * 24f) * s;
                Path column = new Path(); column.addRect(x - 3.5f * s, 34f * s, x + 3.5f * s, 84f * s, Path.Direction.CW);
                JozveStampArt.paintWatercolorShape(c, column, new RectF(x - 3.5f * s, 34f * s, x + 3.5f * s, 84f * s),
                        JozveStampArt.PAL_AMBER, false, s, o, f, outline);
            }
            // The ground line is drawn with o as the last column helper call left it, since
            // neither its colour nor its width is set here.
            c.drawLine(8f * s, 84f * s, 92f * s, 84f * s, o);
            return true;
        }
        if ("PASSIVE".equals(type)) {
            Path house = new Path();
            // One polygon gives the walls and a roof whose eaves stick out past the walls at y =
            // 42.
            house.moveTo(16f * s, 84f * s); house.lineTo(16f * s, 42f * s); house.lineTo(10f * s, 42f * s);
            house.lineTo(50f * s, 20f * s); house.lineTo(84f * s, 42f * s); house.lineTo(76f * s, 42f * s);
            house.lineTo(76f * s, 84f * s); house.close();
            JozveStampArt.paintWatercolorShape(c, house, new RectF(10f * s, 20f * s, 84f * s, 84f * s), p, false, s, o, f, outline);
            JozveStampArt.drawSparkNode(c, 86f * s, 20f * s, 5.5f * s, s, o, f);
            // An amber arrow runs from the spark node at the upper right into the house. A
            // sky-coloured arrow crosses the house from left to right.
            JozveStampArt.drawFilledArrow(c, 82f * s, 28f * s, 50f * s, 74f * s, 4f * s, o, f, JozveStampArt.PAL_AMBER[3]);
            JozveStampArt.drawFilledArrow(c, 22f * s, 60f * s, 66f * s, 52f * s, 4f * s, o, f, JozveStampArt.PAL_SKY[2]);
            return true;
        }
        if ("ROMAN".equals(type)) {
            Path bay = new Path();
            bay.moveTo(15f * s, 86f * s); bay.lineTo(15f * s, 48f * s);
            // The bay oval is centred at (50, 48) with radius 35. The opening below uses the same
            // centre with radius 20, so the two arches are concentric.
            bay.arcTo(new RectF(15f * s, 13f * s, 85f * s, 83f * s), 180f, 180f);
            bay.lineTo(85f * s, 86f * s); bay.close();
            JozveStampArt.paintWatercolorShape(c, bay, new RectF(15f * s, 13f * s, 85f * s, 86f * s), p, true, s, o, f, outline);
            Path opening = new Path();
            opening.moveTo(30f * s, 86f * s); opening.lineTo(30f * s, 48f * s);
            opening.arcTo(new RectF(30f * s, 28f * s, 70f * s, 68f * s), 180f, 180f);
            opening.lineTo(70f * s, 86f * s); opening.close();
            f.setShader(null); f.setColor(0xFFFFFDF7); c.drawPath(opening, f);
            o.setColor(outline); o.setStrokeWidth(1.6f * s); c.drawPath(opening, o);
            o.setStrokeWidth(1f * s); o.setColor(0x99162642);
            // Each angle gets a radial line from radius 20 to radius 35 about (50, 48). Every line
            // therefore starts on the edge of the opening and ends on the bay's outline. The
            // angles lie between -150° and -30°, all in the upper half.
            float[] angles = {-150, -120, -98, -82, -60, -30};
            for (float deg : angles) {
                double rad = Math.toRadians(deg);
                c.drawLine((50 + (float) Math.cos(rad) * 20f) * s, (48 + (float) Math.sin(rad) * 20f) * s,
                        (50 + (float) Math.cos(rad) * 35f) * s, (48 + (float) Math.sin(rad) * 35f) * s, o);
            }
            return true;
        }
        if ("VAULT".equals(type)) {
            Path side = new Path();
            // The back shape is painted in slate first. The front shape, offset left and down, is
            // painted over it with the p palette.
            side.moveTo(26f * s, 68f * s); side.lineTo(26f * s, 40f * s);
            side.arcTo(new RectF(26f * s, 16f * s, 84f * s, 64f * s), 180f, 180f);
            side.lineTo(84f * s, 68f * s); side.close();
            JozveStampArt.paintWatercolorShape(c, side, new RectF(26f * s, 16f * s, 84f * s, 68f * s), JozveStampArt.PAL_SLATE, false, s, o, f, outline);
            Path ribbed = new Path();
            ribbed.moveTo(14f * s, 84f * s); ribbed.lineTo(14f * s, 54f * s);
            ribbed.arcTo(new RectF(14f * s, 30f * s, 72f * s, 78f * s), 180f, 180f);
            ribbed.lineTo(72f * s, 84f * s); ribbed.close();
            JozveStampArt.paintWatercolorShape(c, ribbed, new RectF(14f * s, 30f * s, 72f * s, 84f * s), p, true, s, o, f, outline);
            o.setColor(JozveStampArt.PAL_TERRA[3]); o.setStrokeWidth(1.8f * s);
            // Three fixed lines in one terracotta stroke are drawn over both shapes.
            c.drawLine(43f * s, 30f * s, 55f * s, 16f * s, o);
            c.drawLine(14f * s, 54f * s, 84f * s, 40f * s, o);
            c.drawLine(72f * s, 54f * s, 26f * s, 40f * s, o);
            return true;
        }
        if ("CARAVANSERAI".equals(type)) {
            // The square is painted first. Three plain rectangles then cut a cross-shaped court
            // out of it, and only the central square gets an outline.
            RectF box = new RectF(18f * s, 18f * s, 82f * s, 82f * s);
            Path yard = new Path(); yard.addRect(box, Path.Direction.CW);
            JozveStampArt.paintWatercolorShape(c, yard, box, p, true, s, o, f, outline);
            f.setShader(null); f.setColor(0xFFFFFDF7);
            c.drawRect(34f * s, 34f * s, 66f * s, 66f * s, f);
            c.drawRect(44f * s, 24f * s, 56f * s, 76f * s, f);
            c.drawRect(24f * s, 44f * s, 76f * s, 56f * s, f);
            o.setColor(outline); o.setStrokeWidth(1.3f * s); c.drawRect(34f * s, 34f * s, 66f * s, 66f * s, o);
            // Spheres are centred exactly on the square's corners, so each one overlaps the
            // outline.
            float[][] towers = {{18, 18}, {82, 18}, {18, 82}, {82, 82}};
            for (float[] t : towers) JozveStampArt.drawWatercolorSphere(c, t[0] * s, t[1] * s, 6.2f * s,
                    JozveStampArt.PAL_TERRA, s, o, f, outline);
            return true;
        }
        if ("BRUTALISM".equals(type)) {
            // Order is lower supports, then the middle volume, then the top slab. The two dark
            // bars drawn last with a plain fill in the outline colour sit on the slab and the
            // volume.
            Path tower = new Path();
            tower.addRect(26f * s, 64f * s, 36f * s, 86f * s, Path.Direction.CW);
            tower.addRect(64f * s, 64f * s, 74f * s, 86f * s, Path.Direction.CW);
            JozveStampArt.paintWatercolorShape(c, tower, new RectF(26f * s, 64f * s, 74f * s, 86f * s), JozveStampArt.PAL_SLATE, false, s, o, f, outline);
            Path volume = new Path(); volume.addRect(12f * s, 42f * s, 82f * s, 64f * s, Path.Direction.CW);
            JozveStampArt.paintWatercolorShape(c, volume, new RectF(12f * s, 42f * s, 82f * s, 64f * s), p, true, s, o, f, outline);
            Path cap = new Path(); cap.addRect(24f * s, 18f * s, 90f * s, 42f * s, Path.Direction.CW);
            JozveStampArt.paintWatercolorShape(c, cap, new RectF(24f * s, 18f * s, 90f * s, 42f * s), JozveStampArt.PAL_SLATE, true, s, o, f, outline);
            f.setShader(null); f.setColor(outline);
            c.drawRect(30f * s, 26f * s, 84f * s, 33f * s, f);
            c.drawRect(18f * s, 50f * s, 66f * s, 56f * s, f);
            return true;
        }
        if ("GOTH".equals(type)) {
            Path nave = new Path();
            // The outer shape is two quadratics meeting at a point at (50, 8). The inner shape
            // repeats this lower and narrower with its point at (50, 21).
            nave.moveTo(19f * s, 88f * s); nave.lineTo(19f * s, 50f * s);
            nave.quadTo(20f * s, 22f * s, 50f * s, 8f * s);
            nave.quadTo(80f * s, 22f * s, 81f * s, 50f * s); nave.lineTo(81f * s, 88f * s); nave.close();
            JozveStampArt.paintWatercolorShape(c, nave, new RectF(19f * s, 8f * s, 81f * s, 88f * s), p, true, s, o, f, outline);
            Path aisle = new Path();
            aisle.moveTo(31f * s, 88f * s); aisle.lineTo(31f * s, 54f * s);
            aisle.quadTo(32f * s, 34f * s, 50f * s, 21f * s);
            aisle.quadTo(68f * s, 34f * s, 69f * s, 54f * s); aisle.lineTo(69f * s, 88f * s); aisle.close();
            // The inner shape is outlined with o as left by the helper call above, because no
            // colour or width is set before this stroke.
            f.setShader(null); f.setColor(0xFFFFFDF7); c.drawPath(aisle, f); c.drawPath(aisle, o);
            // The vertical line and ring use p[3], so the palette must have at least four entries.
            o.setColor(p[3]); o.setStrokeWidth(1.1f * s);
            c.drawLine(50f * s, 38f * s, 50f * s, 88f * s, o);
            c.drawCircle(50f * s, 33f * s, 6f * s, o);
            JozveStampArt.drawSparkNode(c, 50f * s, 33f * s, 2.3f * s, s, o, f);
            return true;
        }
        if ("BUTTRESS".equals(type)) {
            // The wall on the left and the pier on the right are separate shapes. The curved strut
            // painted next spans from the wall's right edge at x = 42 to the pier at x = 70.
            Path wall = new Path(); wall.addRect(14f * s, 16f * s, 42f * s, 86f * s, Path.Direction.CW);
            JozveStampArt.paintWatercolorShape(c, wall, new RectF(14f * s, 16f * s, 42f * s, 86f * s), p, true, s, o, f, outline);
            Path buttress = new Path();
            buttress.moveTo(70f * s, 86f * s); buttress.lineTo(70f * s, 26f * s);
            buttress.lineTo(78f * s, 14f * s); buttress.lineTo(86f * s, 26f * s);
            buttress.lineTo(86f * s, 86f * s); buttress.close();
            JozveStampArt.paintWatercolorShape(c, buttress, new RectF(70f * s, 14f * s, 86f * s, 86f * s), JozveStampArt.PAL_SLATE, true, s, o, f, outline);
            Path strut = new Path(); // flying buttress
            strut.moveTo(42f * s, 28f * s); strut.quadTo(56f * s, 24f * s, 70f * s, 42f * s);
            strut.lineTo(70f * s, 50f * s); strut.quadTo(56f * s, 34f * s, 42f * s, 37f * s); strut.close();
            JozveStampArt.paintWatercolorShape(c, strut, new RectF(42f * s, 26f * s, 70f * s, 50f * s), JozveStampArt.PAL_AMBER, false, s, o, f, outline);
            // The arrow follows the strut from the wall toward the pier.
            JozveStampArt.drawFilledArrow(c, 45f * s, 32f * s, 67f * s, 46f * s, 4f * s, o, f, JozveStampArt.PAL_TERRA[2]);
            return true;
        }
        if ("HORSE".equals(type)) {
            Path relief = new Path();
            relief.moveTo(22f * s, 86f * s); relief.lineTo(22f * s, 60f * s);
            // The sweep of 236° is more than a half turn, so the arc passes below the oval's
            // centre line on both sides. It starts and ends at y ≈ 63, which makes a horseshoe
            // outline. arcTo adds a straight line from (22, 60) to the arc start.
            relief.arcTo(new RectF(14f * s, 13f * s, 86f * s, 81f * s), 152f, 236f);
            relief.lineTo(78f * s, 86f * s); relief.close();
            JozveStampArt.paintWatercolorShape(c, relief, new RectF(14f * s, 13f * s, 86f * s, 86f * s), p, true, s, o, f, outline);
            Path cut = new Path();
            cut.moveTo(34f * s, 86f * s); cut.lineTo(34f * s, 62f * s);
            // The inner cut uses the same construction with a 248° sweep on a smaller oval and is
            // filled plainly, so it reads as an opening.
            cut.arcTo(new RectF(27f * s, 26f * s, 73f * s, 70f * s), 146f, 248f); cut.lineTo(66f * s, 86f * s); cut.close();
            f.setShader(null); f.setColor(0xFFFFFDF7); c.drawPath(cut, f);
            o.setColor(outline); o.setStrokeWidth(1.6f * s); c.drawPath(cut, o);
            return true;
        }
        if ("OGEE".equals(type)) {
            Path cusp = new Path();
            cusp.moveTo(16f * s, 86f * s); cusp.lineTo(16f * s, 56f * s);
            // Two cubics meet at a cusp at (50, 10). The inner shape below repeats the form lower
            // and narrower with its cusp at (50, 25).
            cusp.cubicTo(16f * s, 30f * s, 42f * s, 34f * s, 50f * s, 10f * s);
            cusp.cubicTo(58f * s, 34f * s, 84f * s, 30f * s, 84f * s, 56f * s);
            cusp.lineTo(84f * s, 86f * s); cusp.close();
            JozveStampArt.paintWatercolorShape(c, cusp, new RectF(16f * s, 10f * s, 84f * s, 86f * s), p, true, s, o, f, outline);
            Path vesica = new Path();
            vesica.moveTo(29f * s, 86f * s); vesica.lineTo(29f * s, 58f * s);
            vesica.cubicTo(29f * s, 40f * s, 45f * s, 43f * s, 50f * s, 25f * s);
            vesica.cubicTo(55f * s, 43f * s, 71f * s, 40f * s, 71f * s, 58f * s);
            vesica.lineTo(71f * s, 86f * s); vesica.close();
            // The inner outline uses o as the helper left it.
            f.setShader(null); f.setColor(0xFFFFFDF7); c.drawPath(vesica, f); c.drawPath(vesica, o);
            JozveStampArt.drawSparkNode(c, 50f * s, 10f * s, 2.8f * s, s, o, f);
            return true;
        }
        if ("BADGIR".equals(type)) {
            Path shaft = new Path(); shaft.addRect(18f * s, 62f * s, 82f * s, 88f * s, Path.Direction.CW);
            JozveStampArt.paintWatercolorShape(c, shaft, new RectF(18f * s, 62f * s, 82f * s, 88f * s), JozveStampArt.PAL_TERRA, false, s, o, f, outline);
            Path tower = new Path(); tower.addRect(26f * s, 14f * s, 74f * s, 62f * s, Path.Direction.CW);
            JozveStampArt.paintWatercolorShape(c, tower, new RectF(26f * s, 14f * s, 74f * s, 62f * s), p, true, s, o, f, outline);
            // A dark cap bar is drawn with a plain fill over the top of the tower.
            f.setShader(null); f.setColor(0xFF162642); c.drawRect(22f * s, 12f * s, 78f * s, 16f * s, f);
            // Four slots, each 6 wide, are stepped 10.5 apart from x = 31. The last one ends at
            // 68.5, inside the tower's right edge at 74. Each slot gets a translucent fill and
            // then an outline.
            for (int i = 0; i < 4; i++) {
                float x = (31f + i * 10.5f) * s;
                f.setColor(0x55162642); c.drawRect(x, 20f * s, x + 6f * s, 56f * s, f);
                o.setColor(outline); o.setStrokeWidth(1.1f * s); c.drawRect(x, 20f * s, x + 6f * s, 56f * s, o);
            }
            // One arrow points into the tower from the left at y = 28. The other runs down the
            // shaft from y = 62 to 82.
            JozveStampArt.drawFilledArrow(c, 10f * s, 28f * s, 25f * s, 28f * s, 4f * s, o, f, JozveStampArt.PAL_SKY[2]);
            JozveStampArt.drawFilledArrow(c, 50f * s, 62f * s, 50f * s, 82f * s, 4.5f * s, o, f, JozveStampArt.PAL_SKY[2]);
            return true;
        }
        if ("QANAT".equals(type)) {
            Path pit = new Path();
            // The surface line runs from (8, 24) to (44, 36) and then to (92, 72).
            pit.moveTo(8f * s, 86f * s); pit.lineTo(8f * s, 24f * s);
            pit.lineTo(44f * s, 36f * s); pit.lineTo(92f * s, 72f * s); pit.lineTo(92f * s, 86f * s); pit.close();
            JozveStampArt.paintWatercolorShape(c, pit, new RectF(8f * s, 24f * s, 92f * s, 86f * s), JozveStampArt.PAL_AMBER, true, s, o, f, outline);
            o.setColor(outline); o.setStrokeWidth(2f * s);
            // Each shaft starts on that surface line. At x = 20 the first segment is at y = 28, at
            // x = 40 it is at about 35, and at x = 60 the second segment, with slope 0.75, is at y
            // = 48. All shafts end at the channel at y = 74.
            c.drawLine(20f * s, 28f * s, 20f * s, 74f * s, o);
            c.drawLine(40f * s, 35f * s, 40f * s, 74f * s, o);
            c.drawLine(60f * s, 48f * s, 60f * s, 74f * s, o);
            // The thick horizontal channel joins the bottoms of all three shafts. An arrow on its
            // right end and a sphere on its left end are drawn over it.
            o.setColor(JozveStampArt.PAL_SKY[2]); o.setStrokeWidth(3.6f * s);
            c.drawLine(18f * s, 74f * s, 88f * s, 74f * s, o);
            JozveStampArt.drawFilledArrow(c, 68f * s, 74f * s, 92f * s, 74f * s, 4.5f * s, o, f, JozveStampArt.PAL_SKY[2]);
            JozveStampArt.drawWatercolorSphere(c, 20f * s, 74f * s, 4.2f * s, JozveStampArt.PAL_SKY, s, o, f, outline);
            return true;
        }
        if ("COLUMN".equals(type)) {
            Path shaft = new Path(); shaft.addRect(36f * s, 28f * s, 64f * s, 78f * s, Path.Direction.CW);
            JozveStampArt.paintWatercolorShape(c, shaft, new RectF(36f * s, 28f * s, 64f * s, 78f * s), p, false, s, o, f, outline);
            o.setColor(0x88162642); o.setStrokeWidth(1f * s);
            // Four thin vertical lines within the shaft's 36..64 width.
            for (float x : new float[]{42f, 47f, 53f, 58f}) c.drawLine(x * s, 30f * s, x * s, 76f * s, o);
            Path abacus = new Path(); abacus.addRoundRect(new RectF(22f * s, 16f * s, 78f * s, 26f * s), 3f * s, 3f * s, Path.Direction.CW);
            JozveStampArt.paintWatercolorShape(c, abacus, new RectF(22f * s, 16f * s, 78f * s, 26f * s), JozveStampArt.PAL_TERRA, false, s, o, f, outline);
            // Two spheres hang under the top block's ends at x = 26 and 74, just below its bottom
            // edge at y = 26.
            JozveStampArt.drawWatercolorSphere(c, 26f * s, 28f * s, 6.5f * s, p, s, o, f, outline);
            JozveStampArt.drawWatercolorSphere(c, 74f * s, 28f * s, 6.5f * s, p, s, o, f, outline);
            Path base = new Path(); base.addRect(26f * s, 78f * s, 74f * s, 88f * s, Path.Direction.CW);
            JozveStampArt.paintWatercolorShape(c, base, new RectF(26f * s, 78f * s, 74f * s, 88f * s), JozveStampArt.PAL_SLATE, false, s, o, f, outline);
            return true;
        }
        if ("IWAN4".equals(type)) {
            // A plain rectangle cuts a central court out of the facade. Four bays sit on the
            // court's four sides: top, bottom, left and right.
            Path facade = new Path(); facade.addRect(14f * s, 12f * s, 86f * s, 80f * s, Path.Direction.CW);
            JozveStampArt.paintWatercolorShape(c, facade, new RectF(14f * s, 12f * s, 86f * s, 80f * s), JozveStampArt.PAL_AMBER, false, s, o, f, outline);
            f.setShader(null); f.setColor(0xFFFFFDF7);
            c.drawRect(30f * s, 28f * s, 70f * s, 64f * s, f);
            o.setColor(outline); o.setStrokeWidth(1.4f * s); c.drawRect(30f * s, 28f * s, 70f * s, 64f * s, o);
            RectF[] bays = {new RectF(42f * s, 14f * s, 58f * s, 28f * s), new RectF(42f * s, 64f * s, 58f * s, 78f * s),
                    new RectF(16f * s, 38f * s, 30f * s, 54f * s), new RectF(70f * s, 38f * s, 84f * s, 54f * s)};
            for (RectF bounds : bays) {
                Path bay = new Path(); bay.addRect(bounds, Path.Direction.CW);
                JozveStampArt.paintWatercolorShape(c, bay, bounds, p, false, s, o, f, outline);
            }
            // A small sky-coloured niche is centred in the court. A large teal sphere at y = 84
            // straddles the facade's bottom edge.
            Path niche = new Path(); niche.addRoundRect(new RectF(42f * s, 41f * s, 58f * s, 51f * s), 2f * s, 2f * s, Path.Direction.CW);
            JozveStampArt.paintWatercolorShape(c, niche, new RectF(42f * s, 41f * s, 58f * s, 51f * s), JozveStampArt.PAL_SKY, false, s, o, f, outline);
            JozveStampArt.drawWatercolorSphere(c, 50f * s, 84f * s, 10f * s, JozveStampArt.PAL_TEAL, s, o, f, outline);
            return true;
        }
        if ("URBAN_GRID".equals(type)) {
            RectF site = new RectF(12f * s, 12f * s, 88f * s, 88f * s);
            Path plan = new Path(); plan.addRoundRect(site, 5f * s, 5f * s, Path.Direction.CW);
            JozveStampArt.paintWatercolorShape(c, plan, site, JozveStampArt.PAL_SLATE, false, s, o, f, outline);
            // A 3 × 3 grid of 18-unit blocks stepped 23 from x and y = 17. Only the centre cell
            // (row 1, column 1) uses PAL_EMERALD; the rest use p.
            for (int row = 0; row < 3; row++) for (int col = 0; col < 3; col++) {
                RectF block = new RectF((17 + col * 23) * s, (17 + row * 23) * s, (35 + col * 23) * s, (35 + row * 23) * s);
                Path blockPath = new Path(); blockPath.addRoundRect(block, 2f * s, 2f * s, Path.Direction.CW);
                JozveStampArt.paintWatercolorShape(c, blockPath, block,
                        (row == 1 && col == 1) ? JozveStampArt.PAL_EMERALD : p, false, s, o, f, outline);
            }
            o.setColor(JozveStampArt.PAL_TERRA[2]); o.setStrokeWidth(2.4f * s);
            // A diagonal line from the bottom-left to the top-right is drawn over the grid.
            c.drawLine(14f * s, 86f * s, 86f * s, 14f * s, o);
            return true;
        }
        if ("URBAN_RADIAL".equals(type)) {
            // Rings are stroked from the outside in. The comparison with 26f is exact because
            // every value comes from the same float literals. Only the middle ring uses p[2] and
            // the wider 2.4 stroke.
            for (float radius : new float[]{38f, 26f, 14f}) {
                o.setColor(radius == 26f ? p[2] : outline); o.setStrokeWidth((radius == 26f ? 2.4f : 1.5f) * s);
                c.drawCircle(50f * s, 50f * s, radius * s, o);
            }
            o.setColor(outline); o.setStrokeWidth(1.5f * s);
            // Eight spokes every 45°, each running from the inner ring (radius 14) to radius 40,
            // just beyond the outer ring.
            for (int i = 0; i < 8; i++) {
                double ang = Math.PI * i / 4.0;
                c.drawLine((50 + (float) Math.cos(ang) * 14f) * s, (50 + (float) Math.sin(ang) * 14f) * s,
                        (50 + (float) Math.cos(ang) * 40f) * s, (50 + (float) Math.sin(ang) * 40f) * s, o);
            }
            JozveStampArt.drawWatercolorSphere(c, 50f * s, 50f * s, 11f * s, JozveStampArt.PAL_EMERALD, s, o, f, outline);
            return true;
        }
        if ("BAUHAUS".equals(type)) {
            // A rectangle, an overlapping triangle and a large sphere are painted in that order,
            // so each one covers the one before.
            Path mast = new Path(); mast.addRect(14f * s, 44f * s, 52f * s, 82f * s, Path.Direction.CW);
            JozveStampArt.paintWatercolorShape(c, mast, new RectF(14f * s, 44f * s, 52f * s, 82f * s), JozveStampArt.PAL_AMBER, false, s, o, f, outline);
            Path sail = new Path(); sail.moveTo(48f * s, 14f * s); sail.lineTo(86f * s, 82f * s); sail.lineTo(24f * s, 82f * s); sail.close();
            JozveStampArt.paintWatercolorShape(c, sail, new RectF(24f * s, 14f * s, 86f * s, 82f * s), JozveStampArt.PAL_TERRA, true, s, o, f, outline);
            JozveStampArt.drawWatercolorSphere(c, 68f * s, 34f * s, 18f * s, JozveStampArt.PAL_COBALT, s, o, f, outline);
            return true;
        }
        // Default for any unlisted ARCH variant: a pointed shape with a plain inner cut-out and
        // two small teal spheres in the upper corners.
        Path mask = new Path();
        mask.moveTo(16f * s, 86f * s); mask.lineTo(16f * s, 50f * s);
        mask.quadTo(18f * s, 24f * s, 50f * s, 14f * s);
        mask.quadTo(82f * s, 24f * s, 84f * s, 50f * s); mask.lineTo(84f * s, 86f * s); mask.close();
        JozveStampArt.paintWatercolorShape(c, mask, new RectF(16f * s, 14f * s, 84f * s, 86f * s), p, true, s, o, f, outline);
        Path sockets = new Path();
        sockets.moveTo(29f * s, 86f * s); sockets.lineTo(29f * s, 54f * s);
        sockets.quadTo(30f * s, 35f * s, 50f * s, 27f * s); sockets.quadTo(70f * s, 35f * s, 71f * s, 54f * s);
        sockets.lineTo(71f * s, 86f * s); sockets.close();
        // The cut-out outline uses o as the previous helper call left it.
        f.setShader(null); f.setColor(0xFFFFFDF7); c.drawPath(sockets, f); c.drawPath(sockets, o);
        JozveStampArt.drawWatercolorSphere(c, 24f * s, 24f * s, 4.5f * s, JozveStampArt.PAL_TEAL, s, o, f, outline);
        JozveStampArt.drawWatercolorSphere(c, 76f * s, 24f * s, 4.5f * s, JozveStampArt.PAL_TEAL, s, o, f, outline);
        return true;
    }

    /**
     * Chooses a composition by type. Any unlisted type, including "", draws the two mirrored
     * profiles at the end, so it always returns true. Paint k is used only for the letter labels.
     */
    private static boolean drawArt(Canvas c, String type, int[] p, float s,
                                   Paint o, Paint f, Paint k, int outline) {
        if ("RULE3".equals(type)) {
            // The frame spans x 10..90 and y 18..82. The guide lines split it into thirds: 10 +
            // 80/3 ≈ 36.7 and 10 + 160/3 ≈ 63.3 across, and 18 + 64/3 ≈ 39.3 and 18 + 128/3 ≈ 60.7
            // down.
            RectF frame = new RectF(10f * s, 18f * s, 90f * s, 82f * s);
            Path board = new Path(); board.addRoundRect(frame, 4f * s, 4f * s, Path.Direction.CW);
            JozveStampArt.paintWatercolorShape(c, board, frame, JozveStampArt.PAL_SLATE, false, s, o, f, outline);
            o.setColor(0xAA162642); o.setStrokeWidth(1.2f * s);
            c.drawLine(36.7f * s, 18f * s, 36.7f * s, 82f * s, o);
            c.drawLine(63.3f * s, 18f * s, 63.3f * s, 82f * s, o);
            c.drawLine(10f * s, 39.3f * s, 90f * s, 39.3f * s, o);
            c.drawLine(10f * s, 60.7f * s, 90f * s, 60.7f * s, o);
            // nodes where the third lines cross
            float[][] crossing = {{36.7f, 39.3f}, {63.3f, 39.3f}, {36.7f, 60.7f}, {63.3f, 60.7f}};
            for (float[] q : crossing) JozveStampArt.drawSparkNode(c, q[0] * s, q[1] * s, 3f * s, s, o, f);
            // The large sphere is placed on the upper-right crossing, over its spark node.
            JozveStampArt.drawWatercolorSphere(c, 63.3f * s, 39.3f * s, 8.5f * s, JozveStampArt.PAL_TERRA, s, o, f, outline);
            return true;
        }
        if ("COLOR_RYB".equals(type)) {
            int[][] wheel = {JozveStampArt.PAL_TERRA, JozveStampArt.PAL_AMBER, JozveStampArt.PAL_EMERALD,
                    JozveStampArt.PAL_SKY, JozveStampArt.PAL_COBALT, JozveStampArt.PAL_LILAC};
            RectF r = new RectF(12f * s, 12f * s, 88f * s, 88f * s);
            // Six 60° wedges, each starting at the centre, run clockwise from the top. arcTo adds
            // a line from the centre to the arc start, and close() returns to the centre. Wedge i
            // takes palette i, so the palette order fixes the colour order around the wheel.
            for (int i = 0; i < 6; i++) {
                Path slice = new Path(); slice.moveTo(50f * s, 50f * s);
                slice.arcTo(r, -90f + i * 60f, 60f); slice.close();
                JozveStampArt.paintWatercolorShape(c, slice, r, wheel[i], false, s, o, f, outline);
            }
            // A triangle of radius 20 with one vertex pointing straight up is filled plainly and
            // outlined over the wheel's centre.
            Path triad = poly(50f * s, 50f * s, 20f * s, 3, -90f);
            f.setShader(null); f.setColor(0xFFFFFDF7); c.drawPath(triad, f);
            o.setColor(outline); o.setStrokeWidth(1.6f * s); c.drawPath(triad, o);
            return true;
        }
        if ("COLOR_RGB".equals(type)) {
            // These circles use plain colours with partial alpha, so the shader is cleared.
            // Overlapping areas are composited on the canvas.
            f.setShader(null);
            f.setColor(0x99E53935); c.drawCircle(50f * s, 36f * s, 22f * s, f);
            f.setColor(0x992E7D32); c.drawCircle(37f * s, 60f * s, 22f * s, f);
            f.setColor(0x991E88E5); c.drawCircle(63f * s, 60f * s, 22f * s, f);
            // An almost opaque disc is placed at the point where all three circles overlap.
            f.setColor(0xF5FFFFFF); c.drawCircle(50f * s, 52f * s, 8.5f * s, f);
            // Outlines are stroked after all the fills, so no fill covers a rim.
            o.setColor(outline); o.setStrokeWidth(1.5f * s);
            c.drawCircle(50f * s, 36f * s, 22f * s, o);
            c.drawCircle(37f * s, 60f * s, 22f * s, o);
            c.drawCircle(63f * s, 60f * s, 22f * s, o);
            // Each letter is drawn 7 units above the centre of its circle (or 7 units off it, for
            // the lower two), on the side away from the overlap.
            k.setColor(outline); k.setTextSize(8.5f * s);
            c.drawText("R", 50f * s, 29f * s, k);
            c.drawText("G", 29f * s, 67f * s, k);
            c.drawText("B", 71f * s, 67f * s, k);
            return true;
        }
        if ("COLOR_CMY".equals(type)) {
            f.setShader(null);
            f.setColor(0x9900ACC1); c.drawCircle(50f * s, 36f * s, 22f * s, f);
            f.setColor(0x99D81B60); c.drawCircle(37f * s, 60f * s, 22f * s, f);
            f.setColor(0xB8FDD835); c.drawCircle(63f * s, 60f * s, 22f * s, f);
            // A dark disc covers the triple overlap, and the next label is drawn on it in white.
            f.setColor(0xEE162642); c.drawCircle(50f * s, 52f * s, 8.5f * s, f);
            o.setColor(outline); o.setStrokeWidth(1.5f * s);
            c.drawCircle(50f * s, 36f * s, 22f * s, o);
            c.drawCircle(37f * s, 60f * s, 22f * s, o);
            c.drawCircle(63f * s, 60f * s, 22f * s, o);
            k.setColor(0xFFFFFFFF); k.setTextSize(8.5f * s);
            c.drawText("K", 50f * s, 55f * s, k);
            // k is switched back to the outline colour after the white letter, so the three outer
            // letters keep the outline colour.
            k.setColor(outline);
            c.drawText("C", 50f * s, 29f * s, k);
            c.drawText("M", 29f * s, 67f * s, k);
            c.drawText("Y", 71f * s, 67f * s, k);
            return true;
        }
        if ("CHIAROSCURO".equals(type)) {
            // The translucent shadow oval is drawn first, so the sphere drawn next covers part of
            // it.
            f.setShader(null); f.setColor(0x48162642);
            c.drawOval(new RectF(34f * s, 70f * s, 88f * s, 84f * s), f);
            // The gradient is centred at (36, 38), up and to the left of the sphere's centre at
            // (48, 54), so the light stops fall on that side. CLAMP holds the last stop beyond
            // radius 36.
            f.setShader(new RadialGradient(36f * s, 38f * s, 36f * s,
                    new int[]{0xFFFFFDF7, 0xFFD9C9B2, 0xFF53698B, 0xFF162642},
                    new float[]{0f, 0.28f, 0.68f, 1f}, Shader.TileMode.CLAMP));
            // The shader is cleared right after the sphere, so the spark node and arrow below,
            // which also receive f, do not get the gradient.
            c.drawCircle(48f * s, 54f * s, 24f * s, f); f.setShader(null);
            o.setColor(outline); o.setStrokeWidth(1.8f * s);
            c.drawCircle(48f * s, 54f * s, 24f * s, o);
            JozveStampArt.drawSparkNode(c, 16f * s, 16f * s, 5f * s, s, o, f);
            JozveStampArt.drawFilledArrow(c, 22f * s, 22f * s, 33f * s, 34f * s, 3.6f * s, o, f, JozveStampArt.PAL_AMBER[3]);
            return true;
        }
        // Default for any unlisted ART type: two closed shapes, the first to the left of x = 50
        // and the second its mirror image to the right.
        Path profile = new Path();
        profile.moveTo(47f * s, 24f * s);
        profile.cubicTo(14f * s, 14f * s, 12f * s, 50f * s, 47f * s, 52f * s);
        profile.cubicTo(18f * s, 58f * s, 20f * s, 84f * s, 47f * s, 74f * s); profile.close();
        Path female = new Path();
        female.moveTo(53f * s, 24f * s);
        female.cubicTo(86f * s, 14f * s, 88f * s, 50f * s, 53f * s, 52f * s);
        female.cubicTo(82f * s, 58f * s, 80f * s, 84f * s, 53f * s, 74f * s); female.close();
        JozveStampArt.paintWatercolorShape(c, profile, new RectF(14f * s, 18f * s, 47f * s, 80f * s), p, true, s, o, f, outline);
        JozveStampArt.paintWatercolorShape(c, female, new RectF(53f * s, 18f * s, 86f * s, 80f * s), JozveStampArt.PAL_TEAL, true, s, o, f, outline);
        o.setColor(JozveStampArt.PAL_TERRA[2]); o.setStrokeWidth(1.8f * s);
        // Dashes 5 units long start every 9 units from y = 10 to y = 82, which gives 9 dashes. The
        // last one runs from 82 to 87.
        for (int y = 10; y <= 84; y += 9) c.drawLine(50f * s, y * s, 50f * s, (y + 5) * s, o);
        return true;
    }

    /**
     * Chooses a composition by type. Any unlisted type, including "", draws the seven-node ring at
     * the end, so it always returns true. The PIANO and DASTGAH variants read a further field from
     * a.
     */
    private static boolean drawMusic(Canvas c, String[] a, String type, int[] p, float s,
                                     Paint o, Paint f, Paint k, int outline) {
        if ("PIANO".equals(type)) {
            // The scale name comes from the third field, so "MUSIC:PIANO:BLUES" selects the blues
            // layout. When the field is missing the default is "OCTAVE". That name matches no
            // branch below, so no key is lit.
            String scale = a.length > 2 ? a[2] : "OCTAVE";
            // whites holds white-key indices (0..6) to highlight. blacks holds positions in
            // sharpAfter (0..4), not white-key indices. blueNote is one such position, or -1 when
            // there is none.
            int[] whites = new int[0];
            int[] blacks = new int[0];
            int blueNote;
            if ("MAJOR".equals(scale)) {
                whites = new int[]{0, 2, 4}; blueNote = -1;
            } else if ("MINOR".equals(scale)) {
                whites = new int[]{0, 4}; blacks = new int[]{1}; blueNote = -1;
            } else if ("MAHOUR".equals(scale)) {
                whites = new int[]{0, 1, 2, 3, 4, 5, 6}; blueNote = -1;
            } else if ("PENTA".equals(scale)) {
                whites = new int[]{0, 1, 2, 4, 5}; blueNote = -1;
            } else if ("BLUES".equals(scale)) {
                whites = new int[]{0, 3, 4}; blacks = new int[]{1, 4}; blueNote = 2;
            } else {
                // Every name not matched above reaches this branch. Only CHROM lights keys,
                // lighting all seven white and all five black keys; any other name leaves both
                // arrays empty.
                if ("CHROM".equals(scale)) {
                    whites = new int[]{0, 1, 2, 3, 4, 5, 6}; blacks = new int[]{0, 1, 2, 3, 4};
                }
                blueNote = -1;
            }
            // Seven white keys, each 11 wide, from x = 12 to 89. A lit key uses p and gets an
            // amber dot near its bottom; an unlit key uses PAL_SLATE.
            for (int i = 0; i < 7; i++) {
                float x = (12 + i * 11) * s;
                boolean lit = contains(whites, i);
                Path key = new Path();
                key.addRoundRect(new RectF(x, 22f * s, x + 11f * s, 78f * s), 2f * s, 2f * s, Path.Direction.CW);
                JozveStampArt.paintWatercolorShape(c, key, new RectF(x, 22f * s, x + 11f * s, 78f * s),
                        lit ? p : JozveStampArt.PAL_SLATE, false, s, o, f, outline);
                if (lit) JozveStampArt.drawWatercolorSphere(c, x + 5.5f * s, 68f * s, 3f * s, JozveStampArt.PAL_AMBER, s, o, f, outline);
            }
            // black keys sit after white keys 0, 1, 3, 4 and 5
            int[] sharpAfter = {0, 1, 3, 4, 5};
            // Black key i is drawn after white key sharpAfter[i], starting at x = 19 + 11 × that
            // index and 7.5 wide. For sharpAfter = 1 it spans 30..37.5, straddling the border
            // between white keys 1 and 2 at x = 34.
            for (int i = 0; i < 5; i++) {
                float x = (19 + sharpAfter[i] * 11) * s;
                // The shader is cleared on every pass because f is handed to drawSparkNode within
                // the loop. That way the next key fill does not depend on what the helper leaves
                // in f.
                f.setShader(null);
                // blueNote is tested first, so it takes the terracotta colour even if the same
                // position is also in blacks. Keys in blacks get p[2], and all others get the
                // outline colour.
                f.setColor(i == blueNote ? JozveStampArt.PAL_TERRA[2] : contains(blacks, i) ? p[2] : outline);
                c.drawRoundRect(new RectF(x, 22f * s, x + 7.5f * s, 54f * s), 2f * s, 2f * s, f);
                if (contains(blacks, i) || i == blueNote) JozveStampArt.drawSparkNode(c, x + 3.75f * s, 47f * s, 2.5f * s, s, o, f);
            }
            return true;
        }
        if ("DASTGAH".equals(type)) {
            // The mode comes from the third field and defaults to "SHUR". Any mode other than SHUR
            // or SEGAH, including HOMAYOUN, uses the last ys set.
            String mode = a.length > 2 ? a[2] : "SHUR";
            JozveStampArt.drawChartPlate(c, false, s, o, f, outline);
            float[] xs = {24f, 42f, 60f, 78f};
            float[] ys;
            if ("SHUR".equals(mode)) {
                ys = new float[]{70f, 56f, 42f, 26f};
            } else if ("SEGAH".equals(mode)) {
                ys = new float[]{72f, 54f, 34f, 24f};
            } else {
                ys = new float[]{72f, 60f, 32f, 22f};
            }
            o.setColor(p[2]); o.setStrokeWidth(2.2f * s);
            // Three segments join four points, which is why the loop stops at 3 and reads xs[i +
            // 1] and ys[i + 1].
            for (int i = 0; i < 3; i++) c.drawLine(xs[i] * s, ys[i] * s, xs[i + 1] * s, ys[i + 1] * s, o);
            for (int i = 0; i < 4; i++) {
                // && binds tighter than ||, so each mode is tested only with its own indices. For
                // SEGAH, points 0 and 2 get PAL_TERRA. A mode outside the three names gets no
                // accent.
                boolean accent = "SHUR".equals(mode) && i == 1 || "SEGAH".equals(mode) && (i == 0 || i == 2)
                        || "HOMAYOUN".equals(mode) && i == 1;
                JozveStampArt.drawWatercolorSphere(c, xs[i] * s, ys[i] * s, 6.2f * s,
                        accent ? JozveStampArt.PAL_TERRA : p, s, o, f, outline);
            }
            // HOMAYOUN adds an arc near the middle points and its own badge. Every other mode,
            // including unknown ones, gets one of the two other badge texts, chosen only by
            // whether the mode is SHUR.
            if ("HOMAYOUN".equals(mode)) {
                o.setColor(JozveStampArt.PAL_TERRA[2]); o.setStrokeWidth(1.8f * s);
                c.drawArc(new RectF(42f * s, 28f * s, 60f * s, 64f * s), -110f, 140f, false, o);
                JozveStampArt.drawMiniBadge(c, 50f * s, 74f * s, "1\u00bd", JozveStampArt.PAL_TERRA, s, o, f, k);
            } else {
                JozveStampArt.drawMiniBadge(c, 50f * s, 74f * s,
                        "SHUR".equals(mode) ? "\u00be-\u00be-1" : "p / #\u00bd", p, s, o, f, k);
            }
            return true;
        }
        if ("TREBLE".equals(type)) {
            // The staff lines sit at 26, 37, 48, 59 and 70. The clef curve is stroked in p[3] over
            // them.
            strokeStaff(c, 26f, 11f, s, o, outline);
            o.setColor(p[3]); o.setStrokeWidth(2.4f * s);
            Path clef = new Path();
            clef.moveTo(30f * s, 76f * s);
            clef.cubicTo(42f * s, 76f * s, 42f * s, 16f * s, 30f * s, 18f * s);
            clef.cubicTo(20f * s, 20f * s, 22f * s, 62f * s, 36f * s, 58f * s);
            clef.cubicTo(44f * s, 56f * s, 40f * s, 44f * s, 31f * s, 48f * s);
            c.drawPath(clef, o);
            JozveStampArt.drawWatercolorSphere(c, 64f * s, 59f * s, 6.5f * s, p, s, o, f, outline);
            JozveStampArt.drawMiniBadge(c, 64f * s, 20f * s, "G", p, s, o, f, k);
            return true;
        }
        if ("BASS".equals(type)) {
            // Same staff as the treble layout. The curve starts at (26, 38), where the first
            // sphere is then placed; the two small spheres to its right sit at y = 32 and 43.
            strokeStaff(c, 26f, 11f, s, o, outline);
            o.setColor(p[3]); o.setStrokeWidth(2.8f * s);
            Path clef = new Path();
            clef.moveTo(26f * s, 38f * s); clef.cubicTo(26f * s, 22f * s, 48f * s, 24f * s, 46f * s, 44f * s);
            clef.quadTo(44f * s, 60f * s, 24f * s, 68f * s);
            c.drawPath(clef, o);
            JozveStampArt.drawWatercolorSphere(c, 26f * s, 38f * s, 3.8f * s, p, s, o, f, outline);
            JozveStampArt.drawWatercolorSphere(c, 54f * s, 32f * s, 2.8f * s, JozveStampArt.PAL_TERRA, s, o, f, outline);
            JozveStampArt.drawWatercolorSphere(c, 54f * s, 43f * s, 2.8f * s, JozveStampArt.PAL_TERRA, s, o, f, outline);
            JozveStampArt.drawMiniBadge(c, 74f * s, 64f * s, "F", p, s, o, f, k);
            return true;
        }
        if ("GRAND".equals(type)) {
            strokeStaff(c, 16f, 6.5f, s, o, outline);
            strokeStaff(c, 58f, 6.5f, s, o, outline);
            o.setColor(outline); o.setStrokeWidth(2f * s);
            float x = 14f * s;
            c.drawLine(x, 16f * s, x, 84f * s, o);
            Path treble = new Path();
            treble.moveTo(12f * s, 16f * s);
            treble.quadTo(4f * s, 34f * s, 10f * s, 50f * s);
            treble.quadTo(4f * s, 66f * s, 12f * s, 84f * s);
            o.setColor(p[3]); c.drawPath(treble, o);
            o.setColor(JozveStampArt.PAL_TERRA[2]);
            // A short terracotta line and sphere are drawn at y = 50, in the gap between the two
            // staves.
            c.drawLine(42f * s, 50f * s, 58f * s, 50f * s, o);
            JozveStampArt.drawWatercolorSphere(c, 50f * s, 50f * s, 4.5f * s, JozveStampArt.PAL_TERRA, s, o, f, outline);
            return true;
        }
        if ("DOM7".equals(type)) {
            // Staff lines fall at 24, 35, 46, 57 and 68. The four noteheads at 68, 57, 46 and 35
            // each sit on one of the lower four lines, and the top one is terracotta.
            strokeStaff(c, 24f, 11f, s, o, outline);
            float[] y = {68f, 57f, 46f, 35f};
            for (int i = 0; i < y.length; i++) {
                JozveStampArt.drawWatercolorSphere(c, 42f * s, y[i] * s, 5.2f * s,
                        i == 3 ? JozveStampArt.PAL_TERRA : p, s, o, f, outline);
            }
            o.setColor(outline); o.setStrokeWidth(2f * s);
            // The stem rises from the lowest notehead at y = 68 to y = 18, above the staff, at x =
            // 47, just right of the noteheads at x = 42.
            c.drawLine(47f * s, 68f * s, 47f * s, 18f * s, o);
            JozveStampArt.drawMiniBadge(c, 72f * s, 46f * s, "V7", JozveStampArt.PAL_TERRA, s, o, f, k);
            return true;
        }
        if ("RHYTHM".equals(type)) {
            // o and f are set once here and reused by every stroke and fill in this layout. The
            // helper calls in between may change them.
            o.setColor(outline); o.setStrokeWidth(2f * s);
            f.setShader(null); f.setColor(0xFFFFFDF7);
            c.drawOval(new RectF(10f * s, 56f * s, 24f * s, 68f * s), f);
            c.drawOval(new RectF(10f * s, 56f * s, 24f * s, 68f * s), o);
            c.drawOval(new RectF(30f * s, 56f * s, 42f * s, 68f * s), f);
            c.drawOval(new RectF(30f * s, 56f * s, 42f * s, 68f * s), o);
            c.drawLine(42f * s, 62f * s, 42f * s, 28f * s, o);
            JozveStampArt.drawWatercolorSphere(c, 55f * s, 62f * s, 5.8f * s, p, s, o, f, outline);
            c.drawLine(60.5f * s, 62f * s, 60.5f * s, 28f * s, o);
            JozveStampArt.drawWatercolorSphere(c, 72f * s, 62f * s, 5f * s, JozveStampArt.PAL_TERRA, s, o, f, outline);
            JozveStampArt.drawWatercolorSphere(c, 86f * s, 62f * s, 5f * s, JozveStampArt.PAL_TERRA, s, o, f, outline);
            c.drawLine(77f * s, 62f * s, 77f * s, 28f * s, o);
            c.drawLine(91f * s, 62f * s, 91f * s, 28f * s, o);
            // The thicker width is set last, so only the beam joining the last two stems at y = 28
            // uses it.
            o.setStrokeWidth(3.5f * s); c.drawLine(77f * s, 28f * s, 91f * s, 28f * s, o);
            return true;
        }
        if ("TIMESIG".equals(type)) {
            // The bar line from 26 to 70 matches the top and bottom lines of the staff drawn just
            // before.
            strokeStaff(c, 26f, 11f, s, o, outline);
            k.setColor(JozveStampArt.PAL_TERRA[3]); k.setTextSize(18f * s);
            c.drawText("4", 24f * s, 46f * s, k);
            c.drawText("4", 24f * s, 68f * s, k);
            o.setColor(outline); o.setStrokeWidth(2f * s); c.drawLine(36f * s, 26f * s, 36f * s, 70f * s, o);
            // Four noteheads stepped 12 apart from x = 45, each with a stem 4 units to its right
            // up to y = 32. Only the first is terracotta.
            for (int i = 0; i < 4; i++) {
                float x = (45f + i * 12f) * s;
                JozveStampArt.drawWatercolorSphere(c, x, 54f * s, 4.4f * s, i == 0 ? JozveStampArt.PAL_TERRA : p, s, o, f, outline);
                c.drawLine(x + 4f * s, 54f * s, x + 4f * s, 32f * s, o);
            }
            return true;
        }
        if ("CADENCE".equals(type)) {
            // With staff lines at 24, 35, 46, 57 and 68, the left chord sits on the lines at 57,
            // 46 and 35. The right chord sits one line lower, on 68, 57 and 46.
            strokeStaff(c, 24f, 11f, s, o, outline);
            float[] left = {57f, 46f, 35f};
            for (float y : left) JozveStampArt.drawWatercolorSphere(c, 28f * s, y * s, 4.8f * s, JozveStampArt.PAL_AMBER, s, o, f, outline);
            float[] right = {68f, 57f, 46f};
            for (float y : right) JozveStampArt.drawWatercolorSphere(c, 72f * s, y * s, 4.8f * s, JozveStampArt.PAL_EMERALD, s, o, f, outline);
            JozveStampArt.drawFilledArrow(c, 37f * s, 48f * s, 63f * s, 54f * s, 4.5f * s, o, f, JozveStampArt.PAL_TERRA[2]);
            JozveStampArt.drawMiniBadge(c, 28f * s, 16f * s, "V", JozveStampArt.PAL_AMBER, s, o, f, k);
            JozveStampArt.drawMiniBadge(c, 72f * s, 16f * s, "I", JozveStampArt.PAL_EMERALD, s, o, f, k);
            return true;
        }
        if ("TRITONE".equals(type)) {
            // With staff lines at 26, 37, 48, 59 and 70, the two left spheres sit at 37 and 64.
            // The right pair sits at 45 and 56, and the arrows run from each left sphere toward
            // one of the right pair.
            strokeStaff(c, 26f, 11f, s, o, outline);
            JozveStampArt.drawWatercolorSphere(c, 28f * s, 37f * s, 5.5f * s, JozveStampArt.PAL_TERRA, s, o, f, outline);
            JozveStampArt.drawWatercolorSphere(c, 28f * s, 64f * s, 5.5f * s, JozveStampArt.PAL_TERRA, s, o, f, outline);
            JozveStampArt.drawWatercolorSphere(c, 72f * s, 45f * s, 5.5f * s, JozveStampArt.PAL_EMERALD, s, o, f, outline);
            JozveStampArt.drawWatercolorSphere(c, 72f * s, 56f * s, 5.5f * s, JozveStampArt.PAL_EMERALD, s, o, f, outline);
            JozveStampArt.drawFilledArrow(c, 35f * s, 38f * s, 64f * s, 44f * s, 4f * s, o, f, JozveStampArt.PAL_TERRA[2]);
            JozveStampArt.drawFilledArrow(c, 35f * s, 63f * s, 64f * s, 57f * s, 4f * s, o, f, JozveStampArt.PAL_TERRA[2]);
            return true;
        }
        if ("COUNTERPOINT".equals(type)) {
            strokeStaff(c, 24f, 12f, s, o, outline);
            Path melody = new Path();
            melody.moveTo(12f * s, 36f * s);
            melody.cubicTo(30f * s, 16f * s, 48f * s, 52f * s, 68f * s, 28f * s);
            melody.quadTo(80f * s, 18f * s, 88f * s, 34f * s);
            Path bass = new Path();
            bass.moveTo(26f * s, 64f * s);
            bass.cubicTo(44f * s, 42f * s, 62f * s, 76f * s, 88f * s, 54f * s);
            o.setColor(JozveStampArt.PAL_COBALT[2]); o.setStrokeWidth(2.8f * s); c.drawPath(melody, o);
            o.setColor(JozveStampArt.PAL_TERRA[2]); o.setStrokeWidth(2.8f * s); c.drawPath(bass, o);
            JozveStampArt.drawSparkNode(c, 12f * s, 36f * s, 3.2f * s, s, o, f);
            JozveStampArt.drawSparkNode(c, 26f * s, 64f * s, 3.2f * s, s, o, f);
            return true;
        }
        if ("SONATA".equals(type)) {
            // Three arches 26 wide at a 28-unit step, spanning x 8..34, 36..62 and 64..90. The
            // middle one has a higher control point (16 against 30), so it rises above the others.
            // A label badge sits under each arch.
            String[] labels = {"Exp", "Dev", "Recap"};
            int[][] palettes = {JozveStampArt.PAL_COBALT, JozveStampArt.PAL_TERRA, JozveStampArt.PAL_EMERALD};
            for (int i = 0; i < 3; i++) {
                float x0 = (8f + i * 28f) * s, x1 = x0 + 26f * s;
                Path arch = new Path();
                arch.moveTo(x0, 74f * s);
                arch.quadTo((x0 + x1) * 0.5f, (i == 1 ? 16f : 30f) * s, x1, 74f * s);
                arch.close();
                JozveStampArt.paintWatercolorShape(c, arch, new RectF(x0, 22f * s, x1, 74f * s),
                        palettes[i], true, s, o, f, outline);
                JozveStampArt.drawMiniBadge(c, (x0 + x1) * 0.5f, 82f * s, labels[i], palettes[i], s, o, f, k);
            }
            return true;
        }
        if ("C5".equals(type)) {
            // The ring is painted, then a plain disc of radius 20 covers its centre. The spokes
            // below run from radius 20 to 37, so they span only the band between.
            Path wheel = new Path();
            wheel.addCircle(50f * s, 50f * s, 37f * s, Path.Direction.CW);
            JozveStampArt.paintWatercolorShape(c, wheel, new RectF(13f * s, 13f * s, 87f * s, 87f * s), p, false, s, o, f, outline);
            f.setShader(null); f.setColor(0xFFFFFDF7); c.drawCircle(50f * s, 50f * s, 20f * s, f);
            c.drawCircle(50f * s, 50f * s, 20f * s, o);
            String[] notes = {"C", "G", "D", "A", "E", "B", "F#", "Db", "Ab", "Eb", "Bb", "F"};
            k.setColor(outline); k.setTextSize(6.5f * s);
            for (int i = 0; i < 12; i++) {
                // Spoke i is at -90° + 30° × i, clockwise from the top, which matches the order of
                // the notes array.
                double ang = -Math.PI / 2.0 + Math.PI * i / 6.0;
                c.drawLine((50 + (float) Math.cos(ang) * 20f) * s, (50 + (float) Math.sin(ang) * 20f) * s,
                        (50 + (float) Math.cos(ang) * 37f) * s, (50 + (float) Math.sin(ang) * 37f) * s, o);
                // The added angle equals π/12, half the π/6 step between spokes, so each label
                // sits midway between two spokes at radius 28.5. The extra 2.5 on y lowers the
                // baseline.
                c.drawText(notes[i], (50 + (float) Math.cos(ang + 0.2617993877991494) * 28.5f) * s,
                        (52.5f + (float) Math.sin(ang + 0.2617993877991494) * 28.5f) * s, k);
            }
            return true;
        }
        if ("INTERVALS".equals(type)) {
            // Five spheres climb a diagonal: x = 16 + 17i and y = 78 - 13i, so i = 4 sits at (84,
            // 26) and is the terracotta one.
            for (int i = 0; i < 5; i++) {
                float x = (16 + i * 17) * s, y = (78 - i * 13) * s;
                JozveStampArt.drawWatercolorSphere(c, x, y, 5.2f * s, i == 4 ? JozveStampArt.PAL_TERRA : p, s, o, f, outline);
            }
            o.setColor(JozveStampArt.PAL_TERRA[2]); o.setStrokeWidth(1.7f * s);
            // Sweeping 90° from 180° on the 16..84 by 24..78 oval draws a quarter arc from its
            // left end, (16, 51), to its top, (50, 24).
            c.drawArc(new RectF(16f * s, 24f * s, 84f * s, 78f * s), 180f, 90f, false, o);
            JozveStampArt.drawMiniBadge(c, 36f * s, 28f * s, "3rd \u00b7 5th \u00b7 8ve", p, s, o, f, k);
            return true;
        }
        if ("MODES".equals(type)) {
            for (int i = 0; i < 7; i++) {
                float y = (16f + i * 10.5f) * s;
                o.setColor(0x55162642); o.setStrokeWidth(1.2f * s); c.drawLine(14f * s, y, 86f * s, y, o);
                JozveStampArt.drawWatercolorSphere(c, (18 + i * 10) * s, y, 3.8f * s, (i % 2 == 0) ? p : JozveStampArt.PAL_TERRA, s, o, f, outline);
            }
            return true;
        }
        // Default for any unlisted MUSIC type: seven spokes from the centre to a radius-32
        // heptagon starting at the top. Each spoke ends in a sphere, and the central amber sphere
        // is painted last over the spokes.
        o.setColor(0x66162642); o.setStrokeWidth(1.2f * s);
        for (int i = 0; i < 7; i++) {
            double ang = -Math.PI / 2.0 + i * (2.0 * Math.PI / 7.0);
            float dx = (50 + (float) Math.cos(ang) * 32f) * s, dy = (50 + (float) Math.sin(ang) * 32f) * s;
            c.drawLine(50f * s, 50f * s, dx, dy, o);
            JozveStampArt.drawWatercolorSphere(c, dx, dy, 7.5f * s, (i % 2 == 0) ? p : JozveStampArt.PAL_TEAL, s, o, f, outline);
        }
        JozveStampArt.drawWatercolorSphere(c, 50f * s, 50f * s, 11f * s, JozveStampArt.PAL_AMBER, s, o, f, outline);
        return true;
    }

    /**
     * Chooses a composition by type. Any unlisted type, including "", draws the ascending steps at
     * the end, so it always returns true. label is received but not drawn here.
     */
    private static boolean drawBespokeDiag(Canvas c, String type, String label, int[] p, float s,
                                           Paint o, Paint f, Paint k, int outline) {
        // BMC and LEAN share one layout. The type changes only the card palette and the badge
        // text.
        if ("BMC".equals(type) || "LEAN".equals(type)) {
            RectF card = new RectF(10f * s, 16f * s, 90f * s, 84f * s);
            Path c0 = new Path(); c0.addRoundRect(card, 4f * s, 4f * s, Path.Direction.CW);
            JozveStampArt.paintWatercolorShape(c, c0, card, "BMC".equals(type) ? p : JozveStampArt.PAL_TEAL, false, s, o, f, outline);
            o.setColor(outline); o.setStrokeWidth(1.3f * s);
            // A horizontal line at y = 68 splits the card into an upper band and a lower strip,
            // and the lower strip is halved at x = 50. Four verticals then divide the upper band
            // into five columns.
            c.drawLine(10f * s, 68f * s, 90f * s, 68f * s, o); c.drawLine(50f * s, 68f * s, 50f * s, 84f * s, o);
            float[] xs = {26f, 42f, 58f, 74f};
            for (float x : xs) c.drawLine(x * s, 16f * s, x * s, 68f * s, o);
            c.drawLine(26f * s, 42f * s, 42f * s, 42f * s, o); c.drawLine(58f * s, 42f * s, 74f * s, 42f * s, o);
            // The middle column is painted amber over the lines, and the badge is centred in it.
            Path core = new Path(); core.addRect(42f * s, 16f * s, 58f * s, 68f * s, Path.Direction.CW);
            JozveStampArt.paintWatercolorShape(c, core, new RectF(42f * s, 16f * s, 58f * s, 68f * s), JozveStampArt.PAL_AMBER, false, s, o, f, outline);
            JozveStampArt.drawMiniBadge(c, 50f * s, 42f * s, "BMC".equals(type) ? "VP" : "UVP", JozveStampArt.PAL_TERRA, s, o, f, k);
            return true;
        }
        if ("AIDA".equals(type)) {
            int[][] palette = {JozveStampArt.PAL_COBALT, JozveStampArt.PAL_TEAL, JozveStampArt.PAL_AMBER, JozveStampArt.PAL_TERRA};
            String[] steps = {"A", "I", "D", "A"};
            // Four bands stacked 17.5 apart, each 15.5 tall, with widths shrinking downward. Band
            // i is 2 × (38 - 8i) wide at its top edge and 2 × (30 - 7i) at its bottom edge, so
            // band 0 runs from 76 to 60 and band 3 from 28 to 18.
            for (int i = 0; i < 4; i++) {
                float y0 = (14f + i * 17.5f) * s, y1 = y0 + 15.5f * s;
                float mid = 50f * s, left = (38 - i * 8) * s, right = left;
                float topLeft = (30 - i * 7) * s, topRight = topLeft;
                Path band = new Path();
                band.moveTo(mid - left, y0); band.lineTo(mid + right, y0);
                band.lineTo(mid + topRight, y1); band.lineTo(mid - topLeft, y1); band.close();
                JozveStampArt.paintWatercolorShape(c, band, new RectF(mid - left, y0, mid + right, y1),
                        palette[i], false, s, o, f, outline);
                k.setColor(outline); k.setTextSize(9f * s);
                // The letter's baseline sits 3 units below the band's mid-height.
                c.drawText(steps[i], 50f * s, (y0 + y1) * 0.5f + 3f * s, k);
            }
            return true;
        }
        if ("EDGEWORTH".equals(type)) {
            RectF box = new RectF(14f * s, 18f * s, 86f * s, 82f * s);
            Path frame = new Path(); frame.addRect(box, Path.Direction.CW);
            JozveStampArt.paintWatercolorShape(c, frame, box, JozveStampArt.PAL_SLATE, false, s, o, f, outline);
            o.setColor(JozveStampArt.PAL_COBALT[2]); o.setStrokeWidth(1.6f * s);
            // Two opposite arcs on slightly offset ovals: the first sweeps 95°..175° (lower left)
            // and the second 275°..355° (upper right). A terracotta curve from the lower-left to
            // the upper-right corner crosses between them.
            c.drawArc(new RectF(20f * s, 22f * s, 80f * s, 74f * s), 95f, 80f, false, o);
            o.setColor(JozveStampArt.PAL_EMERALD[2]);
            c.drawArc(new RectF(20f * s, 26f * s, 80f * s, 78f * s), 275f, 80f, false, o);
            Path c0 = new Path(); c0.moveTo(14f * s, 82f * s); c0.quadTo(48f * s, 50f * s, 86f * s, 18f * s);
            o.setColor(JozveStampArt.PAL_TERRA[2]); o.setStrokeWidth(2.4f * s); c.drawPath(c0, o);
            // The spark node marks the centre of the frame, (50, 50).
            JozveStampArt.drawSparkNode(c, 50f * s, 50f * s, 4f * s, s, o, f);
            return true;
        }
        if ("COURNOT".equals(type)) {
            JozveStampArt.drawChartPlate(c, false, s, o, f, outline);
            o.setColor(JozveStampArt.PAL_COBALT[2]); o.setStrokeWidth(2.2f * s);
            // Two straight lines on the chart plate. Their crossing point is marked by a spark
            // node, and a badge is placed in the upper right.
            c.drawLine(20f * s, 24f * s, 72f * s, 80f * s, o);
            o.setColor(JozveStampArt.PAL_TERRA[2]); o.setStrokeWidth(2.2f * s);
            c.drawLine(20f * s, 46f * s, 84f * s, 76f * s, o);
            JozveStampArt.drawSparkNode(c, 48f * s, 58f * s, 4.5f * s, s, o, f);
            JozveStampArt.drawMiniBadge(c, 68f * s, 30f * s, "q\u2081*,q\u2082*", p, s, o, f, k);
            return true;
        }
        if ("KANO".equals(type)) {
            // This plate is drawn with true as its first flag, unlike the other chart layouts
            // here. Three lines follow over it: one straight and two curved, each in its own
            // colour.
            JozveStampArt.drawChartPlate(c, true, s, o, f, outline);
            o.setColor(JozveStampArt.PAL_COBALT[2]); o.setStrokeWidth(2f * s);
            c.drawLine(20f * s, 76f * s, 80f * s, 22f * s, o);
            Path wow = new Path(); wow.moveTo(20f * s, 48f * s); wow.quadTo(62f * s, 46f * s, 78f * s, 16f * s);
            o.setColor(JozveStampArt.PAL_EMERALD[2]); c.drawPath(wow, o);
            Path basic = new Path(); basic.moveTo(22f * s, 84f * s); basic.quadTo(38f * s, 54f * s, 82f * s, 52f * s);
            o.setColor(JozveStampArt.PAL_TERRA[2]); c.drawPath(basic, o);
            return true;
        }
        if ("BULLWHIP".equals(type)) {
            JozveStampArt.drawChartPlate(c, false, s, o, f, outline);
            Path wave = new Path(); wave.moveTo(18f * s, 50f * s);
            // 48 samples from x = 18 to 86. The amplitude grows linearly from 4 to 32, and sin(t ×
            // 5.5π) gives 2.75 cycles. Subtracting moves positive values upward. At t = 1 the sine
            // is -1, so the last point lands at y = 82.
            for (int i = 1; i <= 48; i++) {
                float t = i / 48f;
                float x = (18f + 68f * t) * s;
                float amp = (4f + 28f * t) * s;
                float y = 50f * s - (float) Math.sin(t * 5.5 * Math.PI) * amp;
                wave.lineTo(x, y);
            }
            o.setColor(JozveStampArt.PAL_TERRA[2]); o.setStrokeWidth(2.4f * s); c.drawPath(wave, o);
            return true;
        }
        if ("CIRCFLOW".equals(type)) {
            // Two rounded boxes at the left and right. Two arcs then join them: the upper arc
            // sweeps 190°..350° and the lower one 10°..170°, each with a spark node at its
            // midpoint.
            Path firms = new Path();
            firms.addRoundRect(new RectF(10f * s, 38f * s, 36f * s, 62f * s), 5f * s, 5f * s, Path.Direction.CW);
            Path households = new Path();
            households.addRoundRect(new RectF(64f * s, 38f * s, 90f * s, 62f * s), 5f * s, 5f * s, Path.Direction.CW);
            JozveStampArt.paintWatercolorShape(c, firms, new RectF(10f * s, 38f * s, 36f * s, 62f * s), JozveStampArt.PAL_COBALT, false, s, o, f, outline);
            JozveStampArt.paintWatercolorShape(c, households, new RectF(64f * s, 38f * s, 90f * s, 62f * s), JozveStampArt.PAL_EMERALD, false, s, o, f, outline);
            o.setColor(JozveStampArt.PAL_TERRA[2]); o.setStrokeWidth(2f * s);
            c.drawArc(new RectF(22f * s, 16f * s, 78f * s, 54f * s), 190f, 160f, false, o);
            o.setColor(JozveStampArt.PAL_AMBER[3]); c.drawArc(new RectF(22f * s, 46f * s, 78f * s, 84f * s), 10f, 160f, false, o);
            JozveStampArt.drawSparkNode(c, 50f * s, 16f * s, 3.2f * s, s, o, f);
            JozveStampArt.drawSparkNode(c, 50f * s, 84f * s, 3.2f * s, s, o, f);
            return true;
        }
        if ("SHANNON".equals(type)) {
            // Source on the left and destination on the right, joined by a horizontal arrow. A
            // second arrow rises from the badge at the bottom into the middle of that path.
            Path source = new Path(); source.addRoundRect(new RectF(8f * s, 36f * s, 30f * s, 62f * s), 5f * s, 5f * s, Path.Direction.CW);
            Path dest = new Path(); dest.addRoundRect(new RectF(70f * s, 36f * s, 92f * s, 62f * s), 5f * s, 5f * s, Path.Direction.CW);
            JozveStampArt.paintWatercolorShape(c, source, new RectF(8f * s, 36f * s, 30f * s, 62f * s), p, false, s, o, f, outline);
            JozveStampArt.paintWatercolorShape(c, dest, new RectF(70f * s, 36f * s, 92f * s, 62f * s), JozveStampArt.PAL_EMERALD, false, s, o, f, outline);
            JozveStampArt.drawFilledArrow(c, 30f * s, 49f * s, 69f * s, 49f * s, 4.5f * s, o, f, outline);
            JozveStampArt.drawFilledArrow(c, 50f * s, 84f * s, 50f * s, 54f * s, 4.2f * s, o, f, JozveStampArt.PAL_TERRA[2]);
            JozveStampArt.drawMiniBadge(c, 50f * s, 86f * s, "Noise", JozveStampArt.PAL_TERRA, s, o, f, k);
            return true;
        }
        if ("XBAR".equals(type)) {
            // Four stroked branches come first. Spheres are then drawn over every endpoint, and
            // the three labels go last, on top of their spheres.
            o.setColor(outline); o.setStrokeWidth(1.8f * s);
            c.drawLine(50f * s, 20f * s, 26f * s, 48f * s, o);
            c.drawLine(50f * s, 20f * s, 68f * s, 48f * s, o);
            c.drawLine(68f * s, 48f * s, 50f * s, 78f * s, o);
            c.drawLine(68f * s, 48f * s, 84f * s, 78f * s, o);
            JozveStampArt.drawWatercolorSphere(c, 50f * s, 20f * s, 8f * s, p, s, o, f, outline);
            JozveStampArt.drawWatercolorSphere(c, 26f * s, 48f * s, 7f * s, JozveStampArt.PAL_AMBER, s, o, f, outline);
            JozveStampArt.drawWatercolorSphere(c, 68f * s, 48f * s, 8f * s, JozveStampArt.PAL_TEAL, s, o, f, outline);
            JozveStampArt.drawWatercolorSphere(c, 50f * s, 78f * s, 7f * s, JozveStampArt.PAL_TERRA, s, o, f, outline);
            JozveStampArt.drawWatercolorSphere(c, 84f * s, 78f * s, 7f * s, JozveStampArt.PAL_EMERALD, s, o, f, outline);
            k.setColor(outline); k.setTextSize(7.5f * s);
            c.drawText("XP", 50f * s, 22.5f * s, k); c.drawText("X'", 68f * s, 50.5f * s, k); c.drawText("X", 50f * s, 80.5f * s, k);
            return true;
        }
        if ("CAVE".equals(type)) {
            // A curved wall shape with a spark node inside. The arrow points from the node back
            // toward the wall's left side, and an amber sphere sits outside at the upper right.
            Path wall = new Path();
            wall.moveTo(10f * s, 84f * s); wall.lineTo(10f * s, 24f * s);
            wall.quadTo(44f * s, 16f * s, 66f * s, 44f * s); wall.lineTo(66f * s, 84f * s); wall.close();
            JozveStampArt.paintWatercolorShape(c, wall, new RectF(10f * s, 20f * s, 66f * s, 84f * s), JozveStampArt.PAL_SLATE, true, s, o, f, outline);
            JozveStampArt.drawSparkNode(c, 42f * s, 62f * s, 5.5f * s, s, o, f);
            JozveStampArt.drawFilledArrow(c, 36f * s, 60f * s, 16f * s, 52f * s, 3.8f * s, o, f, JozveStampArt.PAL_TERRA[2]);
            JozveStampArt.drawWatercolorSphere(c, 82f * s, 24f * s, 10f * s, JozveStampArt.PAL_AMBER, s, o, f, outline);
            return true;
        }
        if ("HERO".equals(type)) {
            // addArc from 180° sweeping 180° gives the upper half of the circle, and from 0° the
            // lower half; close() turns each into a half-disc. The upper half is amber and the
            // lower half cobalt.
            Path desire = new Path(); desire.addArc(new RectF(16f * s, 16f * s, 84f * s, 84f * s), 180f, 180f); desire.close();
            Path reality = new Path(); reality.addArc(new RectF(16f * s, 16f * s, 84f * s, 84f * s), 0f, 180f); reality.close();
            JozveStampArt.paintWatercolorShape(c, desire, new RectF(16f * s, 16f * s, 84f * s, 50f * s), JozveStampArt.PAL_AMBER, false, s, o, f, outline);
            JozveStampArt.paintWatercolorShape(c, reality, new RectF(16f * s, 50f * s, 84f * s, 84f * s), JozveStampArt.PAL_COBALT, true, s, o, f, outline);
            // Twelve spark nodes every 30° at radius 34, the same radius as both half-discs.
            for (int i = 0; i < 12; i++) {
                double ang = Math.PI * i / 6.0;
                JozveStampArt.drawSparkNode(c, (50 + (float) Math.cos(ang) * 34f) * s, (50 + (float) Math.sin(ang) * 34f) * s,
                        2.2f * s, s, o, f);
            }
            return true;
        }
        if ("SCALE".equals(type)) {
            // A vertical post from y = 84 to 22 and a slightly tilted beam from (18, 30) to (82,
            // 38).
            JozveStampArt.drawTubularBond(c, 50f * s, 84f * s, 50f * s, 22f * s, 1, s, o, outline);
            JozveStampArt.drawTubularBond(c, 18f * s, 30f * s, 82f * s, 38f * s, 1, s, o, outline);
            // addArc from 0° sweeping 180° is the lower half of each oval. The right pan's oval
            // sits 8 units lower than the left's, matching the beam's tilt.
            Path left = new Path(); left.addArc(new RectF(10f * s, 48f * s, 34f * s, 66f * s), 0f, 180f); left.close();
            Path right = new Path(); right.addArc(new RectF(66f * s, 56f * s, 90f * s, 74f * s), 0f, 180f); right.close();
            JozveStampArt.paintWatercolorShape(c, left, new RectF(10f * s, 48f * s, 34f * s, 66f * s), JozveStampArt.PAL_AMBER, false, s, o, f, outline);
            JozveStampArt.paintWatercolorShape(c, right, new RectF(66f * s, 56f * s, 90f * s, 74f * s), JozveStampArt.PAL_TERRA, false, s, o, f, outline);
            // The hangers are drawn with o as the pan helpers left it.
            c.drawLine(22f * s, 31f * s, 22f * s, 57f * s, o); c.drawLine(78f * s, 37f * s, 78f * s, 65f * s, o);
            return true;
        }
        if ("ZPD".equals(type) || "BRONF".equals(type)) {
            // ZPD draws 3 rings and BRONF 5. Radii fall from 40 in steps of 32/rings: ZPD gives
            // 40, 29.3 and 18.7, and BRONF gives 40, 33.6, 27.2, 20.8 and 14.4.
            int rings = "ZPD".equals(type) ? 3 : 5;
            int[][] layers = {JozveStampArt.PAL_SLATE, JozveStampArt.PAL_COBALT, JozveStampArt.PAL_TEAL,
                    JozveStampArt.PAL_EMERALD, JozveStampArt.PAL_AMBER};
            // Rings are painted from largest to smallest, so each one covers the centre of the one
            // before. The palette index counts from the innermost ring, so the smallest ring
            // always gets PAL_SLATE.
            for (int i = 0; i < rings; i++) {
                float radius = (40f - i * (32f / rings)) * s;
                Path ring = new Path(); ring.addCircle(50f * s, 50f * s, radius, Path.Direction.CW);
                JozveStampArt.paintWatercolorShape(c, ring, new RectF(50f * s - radius, 50f * s - radius, 50f * s + radius, 50f * s + radius),
                        layers[(rings - 1 - i) % layers.length], false, s, o, f, outline);
            }
            return true;
        }
        if ("COMPASS".equals(type)) {
            // Four 36-unit quadrants meet at (50, 50). Two arrows then cross the whole icon, one
            // vertical pointing up and one horizontal pointing right.
            RectF[] quads = {new RectF(14f * s, 14f * s, 50f * s, 50f * s), new RectF(50f * s, 14f * s, 86f * s, 50f * s),
                    new RectF(14f * s, 50f * s, 50f * s, 86f * s), new RectF(50f * s, 50f * s, 86f * s, 86f * s)};
            int[][] colors = {JozveStampArt.PAL_TERRA, JozveStampArt.PAL_COBALT, JozveStampArt.PAL_EMERALD, JozveStampArt.PAL_LILAC};
            for (int i = 0; i < quads.length; i++) {
                Path q = new Path(); q.addRect(quads[i], Path.Direction.CW);
                JozveStampArt.paintWatercolorShape(c, q, quads[i], colors[i], false, s, o, f, outline);
            }
            JozveStampArt.drawFilledArrow(c, 50f * s, 90f * s, 50f * s, 8f * s, 4.2f * s, o, f, outline);
            JozveStampArt.drawFilledArrow(c, 8f * s, 50f * s, 92f * s, 50f * s, 4.2f * s, o, f, outline);
            return true;
        }
        if ("RISK".equals(type)) {
            // Palettes for a 3 × 3 grid in row-major order, read as cells[row * 3 + col].
            int[][] cells = {
                    JozveStampArt.PAL_AMBER, JozveStampArt.PAL_TERRA, JozveStampArt.PAL_TERRA,
                    JozveStampArt.PAL_EMERALD, JozveStampArt.PAL_AMBER, JozveStampArt.PAL_TERRA,
                    JozveStampArt.PAL_EMERALD, JozveStampArt.PAL_EMERALD, JozveStampArt.PAL_AMBER
            };
            // Cells are 21 wide, stepped 23 from x and y = 16, so a 2-unit gap separates them.
            for (int row = 0; row < 3; row++) for (int col = 0; col < 3; col++) {
                RectF r = new RectF((16 + col * 23) * s, (16 + row * 23) * s, (37 + col * 23) * s, (37 + row * 23) * s);
                Path card = new Path(); card.addRoundRect(r, 3f * s, 3f * s, Path.Direction.CW);
                JozveStampArt.paintWatercolorShape(c, card, r, cells[row * 3 + col], false, s, o, f, outline);
            }
            return true;
        }
        // Default for any unlisted DIAG type: STEPS8 draws 5 steps and any other type draws 4. For
        // 4 steps each block is 74/4 - 1.5 = 17 wide and the tops fall at 72, 59, 46 and 33. Every
        // block reaches down to y = 84.
        int items = "STEPS8".equals(type) ? 5 : 4;
        int[][] palette = {JozveStampArt.PAL_COBALT, JozveStampArt.PAL_TEAL,
                JozveStampArt.PAL_EMERALD, JozveStampArt.PAL_AMBER, JozveStampArt.PAL_TERRA};
        for (int i = 0; i < items; i++) {
            float left = (12f + i * (74f / items)) * s;
            float top = (72f - i * (52f / items)) * s;
            RectF step = new RectF(left, top, left + (74f / items) * s - 1.5f * s, 84f * s);
            Path block = new Path(); block.addRoundRect(step, 2.5f * s, 2.5f * s, Path.Direction.CW);
            JozveStampArt.paintWatercolorShape(c, block, step, palette[i % palette.length], false, s, o, f, outline);
        }
        // The arrow runs from the lower left to the upper right, over the steps.
        JozveStampArt.drawFilledArrow(c, 16f * s, 60f * s, 82f * s, 16f * s, 4.2f * s, o, f, JozveStampArt.PAL_TERRA[2]);
        return true;
    }


    /**
     * Draws a 2 × 2 grid of rounded 35-unit cells, stepped 37, with a fixed palette per cell.
     * Labels are split on "|", which must be escaped because split takes a regex. Label i goes in
     * cell i in row-major order.
     */
    private static boolean drawLabeledMat2(Canvas c, String labels, int[] p, float s,
                                           Paint o, Paint f, Paint k, int outline) {
        String[] names = labels.split("\\|");
        int[][] palettes = {JozveStampArt.PAL_COBALT, JozveStampArt.PAL_EMERALD,
                JozveStampArt.PAL_AMBER, JozveStampArt.PAL_TERRA};
        for (int y = 0; y < 2; y++) for (int x = 0; x < 2; x++) {
            int i = y * 2 + x;
            RectF cell = new RectF((14 + x * 37) * s, (14 + y * 37) * s, (49 + x * 37) * s, (49 + y * 37) * s);
            Path path = new Path(); path.addRoundRect(cell, 5f * s, 5f * s, Path.Direction.CW);
            JozveStampArt.paintWatercolorShape(c, path, cell, palettes[i], false, s, o, f, outline);
            // A cell gets no text when there are fewer labels than cells or when its label is
            // empty, as with "A||C". Labels beyond the fourth are ignored.
            if (i < names.length && !names[i].isEmpty()) {
                // Labels longer than 4 characters use the smaller text size. The baseline sits 3.5
                // units below the cell's centre.
                k.setColor(outline); k.setTextSize((names[i].length() > 4 ? 7.8f : 10.5f) * s);
                c.drawText(names[i], cell.centerX(), cell.centerY() + 3.5f * s, k);
            }
        }
        return true;
    }

    /**
     * Draws a 3 × 3 grid of 22-unit cells stepped 24 from 15. Colours come from six palettes by
     * index mod 6, so the bottom row reuses the first three. center is drawn as a badge in the
     * middle only when it is non-empty.
     */
    private static boolean drawLabeledMat3(Canvas c, String center, int[] p, float s,
                                           Paint o, Paint f, Paint k, int outline) {
        int[][] palettes = {JozveStampArt.PAL_COBALT, JozveStampArt.PAL_EMERALD,
                JozveStampArt.PAL_AMBER, JozveStampArt.PAL_TERRA, JozveStampArt.PAL_LILAC, JozveStampArt.PAL_SKY};
        for (int y = 0; y < 3; y++) for (int x = 0; x < 3; x++) {
            RectF cell = new RectF((15 + x * 24) * s, (15 + y * 24) * s, (37 + x * 24) * s, (37 + y * 24) * s);
            Path path = new Path(); path.addRoundRect(cell, 3f * s, 3f * s, Path.Direction.CW);
            JozveStampArt.paintWatercolorShape(c, path, cell, palettes[(y * 3 + x) % palettes.length],
                    false, s, o, f, outline);
        }
        if (!center.isEmpty()) JozveStampArt.drawMiniBadge(c, 50f * s, 50f * s, center, p, s, o, f, k);
        return true;
    }

    /**
     * The second field sets the node count, clamped to 3..6 with 4 as the fallback. The third
     * field is the centre badge text, and the fourth is a "|" list of node labels.
     */
    private static boolean drawLabeledCycle(Canvas c, String[] a, int[] p, float s,
                                            Paint o, Paint f, Paint k, int outline) {
        int steps = a.length > 1 ? Math.max(3, Math.min(6, pi(a[1], 4))) : 4;
        String center = a.length > 2 ? a[2] : "";
        String[] labels = a.length > 3 ? a[3].split("\\|") : new String[0];
        o.setColor(0x88162642); o.setStrokeWidth(1.6f * s);
        c.drawCircle(50f * s, 50f * s, 29f * s, o);
        int[][] palettes = {JozveStampArt.PAL_COBALT, JozveStampArt.PAL_EMERALD, JozveStampArt.PAL_AMBER,
                JozveStampArt.PAL_TERRA, JozveStampArt.PAL_LILAC, JozveStampArt.PAL_TEAL};
        for (int i = 0; i < steps; i++) {
            // Nodes sit on the radius-29 circle drawn above, starting at the top. With 3 steps the
            // angles are -90°, 30° and 150°, which places nodes at (50, 21), (75.1, 64.5) and
            // (24.9, 64.5).
            double ang = -Math.PI / 2.0 + i * (Math.PI * 2.0 / steps);
            float x = (50 + (float) Math.cos(ang) * 29f) * s;
            float y = (50 + (float) Math.sin(ang) * 29f) * s;
            JozveStampArt.drawWatercolorSphere(c, x, y, 10.5f * s, palettes[i % palettes.length],
                    s, o, f, outline);
            // A node without a label or with an empty one is left blank. Labels over 3 characters
            // use the smaller text size.
            if (i < labels.length && !labels[i].isEmpty()) {
                k.setColor(outline); k.setTextSize((labels[i].length() > 3 ? 6.4f : 8.2f) * s);
                c.drawText(labels[i], x, y + 2.8f * s, k);
            }
        }
        if (!center.isEmpty()) JozveStampArt.drawMiniBadge(c, 50f * s, 50f * s, center, p, s, o, f, k);
        return true;
    }

    /**
     * The second field sets the layer count, clamped to 3..6 with 4 as the fallback. The third
     * field is badge text drawn at (50, 86), below the base, when it is non-empty.
     */
    private static boolean drawLabeledPyramid(Canvas c, String[] a, int[] p, float s,
                                              Paint o, Paint f, Paint k, int outline) {
        int steps = a.length > 1 ? Math.max(3, Math.min(6, pi(a[1], 4))) : 4;
        String apex = a.length > 2 ? a[2] : "";
        int[][] palettes = {JozveStampArt.PAL_TERRA, JozveStampArt.PAL_AMBER, JozveStampArt.PAL_EMERALD,
                JozveStampArt.PAL_COBALT, JozveStampArt.PAL_LILAC, JozveStampArt.PAL_TEAL};
        for (int i = 0; i < steps; i++) {
            // The layers divide the height 12..80 equally, and the half-widths grow by 37/steps
            // per layer. Layer 0 therefore has a top half-width of 0, which makes it a triangle.
            // With 4 layers the bottom layer spans y 63..80 with half-widths 27.75 to 37.
            float top = (12f + i * (68f / steps)) * s;
            float bottom = (12f + (i + 1) * (68f / steps)) * s;
            float topHalf = i * (37f / steps) * s;
            float bottomHalf = (i + 1) * (37f / steps) * s;
            Path layer = new Path();
            layer.moveTo(50f * s - topHalf, top);
            layer.lineTo(50f * s + topHalf, top);
            layer.lineTo(50f * s + bottomHalf, bottom);
            layer.lineTo(50f * s - bottomHalf, bottom);
            layer.close();
            // The bounds handed to the helper use the wider bottom edge, so they enclose the whole
            // trapezoid.
            JozveStampArt.paintWatercolorShape(c, layer, new RectF(50f * s - bottomHalf, top,
                            50f * s + bottomHalf, bottom), palettes[i % palettes.length],
                    false, s, o, f, outline);
        }
        if (!apex.isEmpty()) JozveStampArt.drawMiniBadge(c, 50f * s, 86f * s, apex, p, s, o, f, k);
        return true;
    }

    /**
     * Strokes five horizontal lines from x = 10 to 90, starting at top and spaced gap apart, both
     * in grid units before scaling. For example, top 26 and gap 11 give lines at 26, 37, 48, 59
     * and 70. It overwrites o's colour and width.
     */
    private static void strokeStaff(Canvas c, float top, float gap, float s, Paint o, int outline) {
        o.setColor(0xAA162642); o.setStrokeWidth(1.1f * s);
        for (int i = 0; i < 5; i++) {
            float y = (top + i * gap) * s;
            c.drawLine(10f * s, y, 90f * s, y, o);
        }
    }

    /**
     * A linear scan that returns true at the first match. An empty array always gives false, which
     * is how unlit keys are handled.
     */
    private static boolean contains(int[] values, int wanted) {
        for (int v : values) if (v == wanted) return true;
        return false;
    }

    /**
     * Builds a closed regular polygon. Vertex i sits at start + i × 360/sides degrees, and since
     * canvas y grows downward, -90 puts the first vertex straight above the centre. With 8 sides
     * and start -22.5 the top edge is flat. With sides 0 the loop never runs and only close() is
     * applied.
     */
    private static Path poly(float cx, float cy, float radius, int sides, float start) {
        Path p = new Path();
        for (int i = 0; i < sides; i++) {
            double a = Math.toRadians(start + i * (360.0 / sides));
            float x = cx + (float) Math.cos(a) * radius;
            float y = cy + (float) Math.sin(a) * radius;
            if (i == 0) p.moveTo(x, y); else p.lineTo(x, y);
        }
        p.close();
        return p;
    }

    private static int pi(String raw, int fallback) {
        // Trims the text and parses it as a base-10 int. Any Throwable, including the
        // NullPointerException from a null raw or a NumberFormatException from text like "x" or an
        // out-of-range value, returns fallback instead.
        try { return Integer.parseInt(raw.trim()); } catch (Throwable e) { return fallback; }
    }
}
