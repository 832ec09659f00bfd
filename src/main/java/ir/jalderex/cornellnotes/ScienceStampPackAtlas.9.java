/*
 * Renders a family of vector stamps onto an Android Canvas from a colon-separated spec string
 * carried by an ASpec record. The single drawing method splits the spec, dispatches on its first
 * piece and then on its second, and builds each picture from Paths on a grid where every
 * coordinate is a number near 0 to 100 multiplied by unit. Most shapes are handed to JozveStampArt
 * helpers together with a bounding RectF and a colour array. Flat cut-outs, lines and rings are
 * drawn directly with the caller's stroke and fill Paints. Those Paints are shared, and they are
 * left with whatever colour, width and shader the chosen branch last gave them.
 */
package ir.jalderex.cornellnotes;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Holds only static members: the stamp record type and the drawing routine that reads it.
 */
final class ScienceStampPackAtlas {

    /**
     * Plain record of one stamp, with every field final and set once in the constructor. Only spec
     * is read by the drawing method below, which expects it in the ENGINE:KEY[:N] form. That
     * method takes its tint as a separate argument rather than reading it from here.
     */
    static final class ASpec {
        final String engine;
        final String spec;
        final int tint;
        final String label;

        ASpec(String engine, String spec, int tint, String label) {
            this.engine = engine;
            this.spec = spec;
            this.tint = tint;
            this.label = label;
        }
    }

    /** Draws arch, music, pyramid, matrix, cycle and colour-wheel stamps chosen by the "ENGINE:KEY[:N]" spec. */
    private static boolean drawArtMusicHum(Canvas canvas, ASpec item, int[] hum, float unit, Paint stroke,
                                           Paint fill, Paint text, int tint) {
        // The spec is split on every colon, so "ARCH:GIRIH:10" gives p = {ARCH, GIRIH, 10}.
        // String.split drops trailing empty pieces, so "ARCH:" yields p = {ARCH} and key becomes
        // the empty string, which falls through to each engine's last branch. An empty spec gives
        // p = {""} and reaches the colour wheel, while a null spec throws. Every path through the
        // switch returns true, so the result never signals an unrecognised spec.
        String[] p = item.spec.split(":");
        String eng = p[0];
        String key = p.length > 1 ? p[1] : "";
        // Matching is exact and case-sensitive; any engine name not listed, including lower-case
        // variants, draws the colour wheel in default.
        switch (eng) {
            case "ARCH":
                // Dome: two cubics meet at the apex (50,10), each pulled inward by control points
                // at x 42 and 58, over straight walls from y 54 down to 82. The RectF passed with
                // each shape is its extent on the grid, here 16..84 by 10..82.
                if ("DOME".equals(key)) {
                    Path shell = new Path();
                    shell.moveTo(16 * unit, 82 * unit);
                    shell.lineTo(16 * unit, 54 * unit);
                    shell.cubicTo(16 * unit, 26 * unit, 42 * unit, 22 * unit, 50 * unit, 10 * unit);
                    shell.cubicTo(58 * unit, 22 * unit, 84 * unit, 26 * unit, 84 * unit, 54 * unit);
                    shell.lineTo(84 * unit, 82 * unit);
                    shell.close();
                    JozveStampArt.paintWatercolorShape(canvas, shell, new RectF(16 * unit, 10 * unit, 84 * unit, 82 * unit),
                            hum, true, unit, stroke, fill, tint);
                    // A horizontal line at y 60 and a vertical rib from just under the apex down
                    // to it are drawn over the shaded shell in a fixed translucent colour set on
                    // the shared stroke.
                    stroke.setColor(0x66162642);
                    stroke.setStrokeWidth(unit * 1f);
                    canvas.drawLine(16 * unit, 60 * unit, 84 * unit, 60 * unit, stroke);
                    canvas.drawLine(50 * unit, 14 * unit, 50 * unit, 60 * unit, stroke);
                    // The marker at (50,11) sits one unit below the apex point.
                    JozveStampArt.drawSparkNode(canvas, 50 * unit, 11 * unit, 3.2f * unit, unit, stroke, fill);
                } else if ("GIRIH".equals(key)) {
                    // The star's point count comes from the optional third spec piece, clamped to
                    // 6..12; with no third piece it is 8, and pi is also given 8 as its second
                    // argument. For "ARCH:GIRIH:20" the clamp gives 12.
                    int st = p.length > 2 ? Math.max(6, Math.min(12, pi(p[2], 8))) : 8;
                    // Star alternating between outer and inner radius
                    Path star = new Path();
                    // Vertex k lies at angle k·π/st, so st points produce 2·st vertices. For st =
                    // 8 they are 22.5 degrees apart, with even k at radius 37 and odd k at radius
                    // 19. The bounds 13..87 are 50 ± 37.
                    for (int k = 0; k < st * 2; k++) {
                        double ang = Math.PI * k / st;
                        float rad = (k % 2 == 0 ? 37 : 19) * unit;
                        float x = 50 * unit + (float) Math.cos(ang) * rad;
                        float y = 50 * unit + (float) Math.sin(ang) * rad;
                        if (k == 0) {
                            star.moveTo(x, y);
                        } else {
                            star.lineTo(x, y);
                        }
                    }
                    star.close();
                    JozveStampArt.paintWatercolorShape(canvas, star, new RectF(13 * unit, 13 * unit, 87 * unit, 87 * unit),
                            hum, true, unit, stroke, fill, tint);
                    // A smaller st-sided figure of radius 12.5 is layered on the star's centre,
                    // always with the amber array and false for the flag the star passes as true.
                    // Its bounds 37..63 enclose 50 ± 12.5.
                    JozveStampArt.paintWatercolorShape(canvas, poly(50 * unit, 50 * unit, 12.5f * unit, st, 0f),
                            new RectF(37 * unit, 37 * unit, 63 * unit, 63 * unit),
                            JozveStampArt.PAL_AMBER, false, unit, stroke, fill, tint);
                } else if ("OGEE".equals(key)) {
                    // Outer ogee outline: straight sides from y 86 up to 56, then S-shaped cubics
                    // that meet at the apex (50,10).
                    Path ogee = new Path();
                    ogee.moveTo(16 * unit, 86 * unit);
                    ogee.lineTo(16 * unit, 56 * unit);
                    ogee.cubicTo(16 * unit, 30 * unit, 42 * unit, 34 * unit, 50 * unit, 10 * unit);
                    ogee.cubicTo(58 * unit, 34 * unit, 84 * unit, 30 * unit, 84 * unit, 56 * unit);
                    ogee.lineTo(84 * unit, 86 * unit);
                    ogee.close();
                    JozveStampArt.paintWatercolorShape(canvas, ogee, new RectF(16 * unit, 10 * unit, 84 * unit, 86 * unit),
                            hum, true, unit, stroke, fill, tint);
                    // The opening repeats the outline inset to x 29..71 with its apex lowered to y
                    // 25. It is painted as a flat opaque cut-out and then outlined with the stroke
                    // exactly as the outer shape call left it.
                    Path ogeeHole = new Path();
                    ogeeHole.moveTo(29 * unit, 86 * unit);
                    ogeeHole.lineTo(29 * unit, 58 * unit);
                    ogeeHole.cubicTo(29 * unit, 40 * unit, 45 * unit, 43 * unit, 50 * unit, 25 * unit);
                    ogeeHole.cubicTo(55 * unit, 43 * unit, 71 * unit, 40 * unit, 71 * unit, 58 * unit);
                    ogeeHole.lineTo(71 * unit, 86 * unit);
                    ogeeHole.close();
                    // A Paint's shader overrides its colour, so the shader is cleared first;
                    // otherwise whatever shader the shared fill carries would paint the opening
                    // instead of the flat colour. The same reset precedes every flat fill below.
                    fill.setShader(null);
                    fill.setColor(0xFFFFFDF7);
                    canvas.drawPath(ogeeHole, fill);
                    canvas.drawPath(ogeeHole, stroke);
                    JozveStampArt.drawSparkNode(canvas, 50 * unit, 10 * unit, 2.8f * unit, unit, stroke, fill);
                } else if ("GOTH".equals(key)) {
                    // Pointed arch from two quadratic curves meeting at (50,8); the opening below
                    // repeats it inset to x 31..69 with its apex at y 21.
                    Path gothic = new Path();
                    gothic.moveTo(19 * unit, 88 * unit);
                    gothic.lineTo(19 * unit, 50 * unit);
                    gothic.quadTo(20 * unit, 22 * unit, 50 * unit, 8 * unit);
                    gothic.quadTo(80 * unit, 22 * unit, 81 * unit, 50 * unit);
                    gothic.lineTo(81 * unit, 88 * unit);
                    gothic.close();
                    JozveStampArt.paintWatercolorShape(canvas, gothic, new RectF(19 * unit, 8 * unit, 81 * unit, 88 * unit),
                            hum, true, unit, stroke, fill, tint);
                    Path hole = new Path();
                    hole.moveTo(31 * unit, 88 * unit);
                    hole.lineTo(31 * unit, 54 * unit);
                    hole.quadTo(32 * unit, 34 * unit, 50 * unit, 21 * unit);
                    hole.quadTo(68 * unit, 34 * unit, 69 * unit, 54 * unit);
                    hole.lineTo(69 * unit, 88 * unit);
                    hole.close();
                    fill.setShader(null);
                    fill.setColor(0xFFFFFDF7);
                    canvas.drawPath(hole, fill);
                    canvas.drawPath(hole, stroke);
                    // hum[3] is read directly, so the hum array must have at least four entries
                    // for this key. The line stops at y 38, just under the ring of radius 6
                    // centred at y 33, and both share this colour.
                    stroke.setColor(hum[3]);
                    stroke.setStrokeWidth(unit * 1.1f);
                    canvas.drawLine(50 * unit, 38 * unit, 50 * unit, 88 * unit, stroke);
                    canvas.drawCircle(50 * unit, 33 * unit, 6 * unit, stroke);
                    JozveStampArt.drawSparkNode(canvas, 50 * unit, 33 * unit, 2.3f * unit, unit, stroke, fill);
                } else if ("QANAT".equals(key)) {
                    // Cross-section outline: a flat left wall, a top edge sloping from (8,24)
                    // through (44,36) down to (92,72), and a flat floor at y 86.
                    Path qanat = new Path();
                    qanat.moveTo(8 * unit, 86 * unit);
                    qanat.lineTo(8 * unit, 24 * unit);
                    qanat.lineTo(44 * unit, 36 * unit);
                    qanat.lineTo(92 * unit, 72 * unit);
                    qanat.lineTo(92 * unit, 86 * unit);
                    qanat.close();
                    JozveStampArt.paintWatercolorShape(canvas, qanat, new RectF(8 * unit, 24 * unit, 92 * unit, 86 * unit),
                            JozveStampArt.PAL_AMBER, true, unit, stroke, fill, tint);
                    stroke.setColor(tint);
                    stroke.setStrokeWidth(unit * 2f);
                    // Each shaft starts on the sloping top edge. At x 20 the segment from (8,24)
                    // to (44,36) is at y 24 + 12·12/36 = 28, at x 40 it is about 35, and at x 60
                    // the next segment gives 36 + 36·16/48 = 48. All shafts end on the channel
                    // line at y 74.
                    canvas.drawLine(20 * unit, 28 * unit, 20 * unit, 74 * unit, stroke);
                    canvas.drawLine(40 * unit, 35 * unit, 40 * unit, 74 * unit, stroke);
                    canvas.drawLine(60 * unit, 48 * unit, 60 * unit, 74 * unit, stroke);
                    stroke.setColor(JozveStampArt.PAL_SKY[2]);
                    stroke.setStrokeWidth(unit * 3.6f);
                    // The horizontal channel at y 74 runs from x 18 to 88. The arrow then runs
                    // from x 68 to the right wall at 92, and a sphere marks the foot of the first
                    // shaft at (20,74).
                    canvas.drawLine(18 * unit, 74 * unit, 88 * unit, 74 * unit, stroke);
                    JozveStampArt.drawFilledArrow(canvas, 68 * unit, 74 * unit, 92 * unit, 74 * unit, 4.5f * unit,
                            stroke, fill, JozveStampArt.PAL_SKY[2]);
                    JozveStampArt.drawWatercolorSphere(canvas, 20 * unit, 74 * unit, 4.2f * unit,
                            JozveStampArt.PAL_SKY, unit, stroke, fill, tint);
                } else if ("ROMAN".equals(key)) {
                    // The arc rectangle is 70 by 70, centred on (50,48). Starting at 180 degrees
                    // and sweeping 180 traces the upper half from (15,48), where the path already
                    // stands, over the top to (85,48).
                    Path semi = new Path();
                    semi.moveTo(15 * unit, 86 * unit);
                    semi.lineTo(15 * unit, 48 * unit);
                    semi.arcTo(new RectF(15 * unit, 13 * unit, 85 * unit, 83 * unit), 180, 180);
                    semi.lineTo(85 * unit, 86 * unit);
                    semi.close();
                    JozveStampArt.paintWatercolorShape(canvas, semi, new RectF(15 * unit, 13 * unit, 85 * unit, 86 * unit),
                            hum, true, unit, stroke, fill, tint);
                    // The opening uses the same construction with radius 20 about the same centre,
                    // leaving a band 15 units thick between the two arcs.
                    Path inner = new Path();
                    inner.moveTo(30 * unit, 86 * unit);
                    inner.lineTo(30 * unit, 48 * unit);
                    inner.arcTo(new RectF(30 * unit, 28 * unit, 70 * unit, 68 * unit), 180, 180);
                    inner.lineTo(70 * unit, 86 * unit);
                    inner.close();
                    fill.setShader(null);
                    fill.setColor(0xFFFFFDF7);
                    canvas.drawPath(inner, fill);
                    stroke.setColor(tint);
                    stroke.setStrokeWidth(unit * 1.6f);
                    canvas.drawPath(inner, stroke);
                    stroke.setStrokeWidth(unit * 1f);
                    stroke.setColor(0x99162642);
                    // Voussoir joints radiating from the arch centre
                    int[] ang = {-150, -120, -98, -82, -60, -30};
                    for (int i = 0; i < 6; i++) {
                        double r = Math.toRadians(ang[i]);
                        canvas.drawLine(((float) Math.cos(r) * 20 + 50) * unit,
                                ((float) Math.sin(r) * 20 + 48) * unit,
                                ((float) Math.cos(r) * 35 + 50) * unit,
                                ((float) Math.sin(r) * 35 + 48) * unit, stroke);
                    }
                    // These horizontal joints close the band at each springing line, running from
                    // the outer edge to the inner one at y 48.
                    canvas.drawLine(15 * unit, 48 * unit, 30 * unit, 48 * unit, stroke);
                    canvas.drawLine(70 * unit, 48 * unit, 85 * unit, 48 * unit, stroke);
                } else if ("HORSE".equals(key)) {
                    // Horseshoe arch: the arc oval has centre (50,47) and radii 36 and 34. It
                    // starts at 152 degrees and sweeps 236, ending at 388 = 28 degrees, so it
                    // continues past the semicircle and curls back inward on both sides. The path
                    // stands at (22,60) when arcTo is called, so a straight segment joins it to
                    // the arc start near (18,63).
                    Path hs = new Path();
                    hs.moveTo(22 * unit, 86 * unit);
                    hs.lineTo(22 * unit, 60 * unit);
                    hs.arcTo(new RectF(14 * unit, 13 * unit, 86 * unit, 81 * unit), 152, 236);
                    hs.lineTo(78 * unit, 86 * unit);
                    hs.close();
                    JozveStampArt.paintWatercolorShape(canvas, hs, new RectF(14 * unit, 13 * unit, 86 * unit, 86 * unit),
                            hum, true, unit, stroke, fill, tint);
                    // The opening follows the same pattern on an oval centred at (50,48) with
                    // radii 23 and 22, sweeping 248 degrees from 146 to 394 = 34.
                    Path hsIn = new Path();
                    hsIn.moveTo(34 * unit, 86 * unit);
                    hsIn.lineTo(34 * unit, 62 * unit);
                    hsIn.arcTo(new RectF(27 * unit, 26 * unit, 73 * unit, 70 * unit), 146, 248);
                    hsIn.lineTo(66 * unit, 86 * unit);
                    hsIn.close();
                    fill.setShader(null);
                    fill.setColor(0xFFFFFDF7);
                    canvas.drawPath(hsIn, fill);
                    stroke.setColor(tint);
                    stroke.setStrokeWidth(unit * 1.6f);
                    canvas.drawPath(hsIn, stroke);
                    stroke.setStrokeWidth(unit * 1.2f);
                    stroke.setColor(JozveStampArt.PAL_TERRA[2]);
                    // Ray inner ends use radii 23 by 22 about (50,48), matching the opening. Outer
                    // ends use 35 by 34 about (50,47), near the outer arch, so each ray spans the
                    // band between them. The loop follows rays.length.
                    int[] rays = {-175, -135, -90, -45, -5};
                    for (int i = 0; i < rays.length; i++) {
                        double r = Math.toRadians(rays[i]);
                        canvas.drawLine(((float) Math.cos(r) * 23 + 50) * unit,
                                ((float) Math.sin(r) * 22 + 48) * unit,
                                ((float) Math.cos(r) * 35 + 50) * unit,
                                ((float) Math.sin(r) * 34 + 47) * unit, stroke);
                    }
                } else if ("BADGIR".equals(key)) {
                    // The shape is built bottom-up: a base block from y 62 to 88, then a narrower
                    // cab from 14 to 62 on top of it. A solid dark bar at 12..16 follows,
                    // overhanging the cab by four units on each side.
                    Path stem = new Path();
                    stem.addRect(18 * unit, 62 * unit, 82 * unit, 88 * unit, Path.Direction.CW);
                    JozveStampArt.paintWatercolorShape(canvas, stem, new RectF(18 * unit, 62 * unit, 82 * unit, 88 * unit),
                            JozveStampArt.PAL_TERRA, false, unit, stroke, fill, tint);
                    Path cab = new Path();
                    cab.addRect(26 * unit, 14 * unit, 74 * unit, 62 * unit, Path.Direction.CW);
                    JozveStampArt.paintWatercolorShape(canvas, cab, new RectF(26 * unit, 14 * unit, 74 * unit, 62 * unit),
                            hum, true, unit, stroke, fill, tint);
                    fill.setShader(null);
                    fill.setColor(0xFF162642);
                    canvas.drawRect(22 * unit, 12 * unit, 78 * unit, 16 * unit, fill);
                    // Four vent slots 6 wide start at x = 31 + 10.5·i, that is 31, 41.5, 52 and
                    // 62.5, so the last ends at 68.5 inside the cab's 26..74 span. Each slot is
                    // filled translucent and then outlined in tint.
                    for (int i = 0; i < 4; i++) {
                        float x = (i * 10.5f + 31) * unit;
                        fill.setColor(0x55162642);
                        canvas.drawRect(x, 20 * unit, x + 6 * unit, 56 * unit, fill);
                        stroke.setColor(tint);
                        stroke.setStrokeWidth(unit * 1.1f);
                        canvas.drawRect(x, 20 * unit, x + 6 * unit, 56 * unit, stroke);
                    }
                    // One arrow points rightwards at the cab's left face at y 28, and one points
                    // down through the base from y 62 to 82.
                    stroke.setColor(JozveStampArt.PAL_SKY[2]);
                    stroke.setStrokeWidth(unit * 1.8f);
                    JozveStampArt.drawFilledArrow(canvas, 10 * unit, 28 * unit, 25 * unit, 28 * unit, 4 * unit, stroke, fill, JozveStampArt.PAL_SKY[2]);
                    JozveStampArt.drawFilledArrow(canvas, 50 * unit, 62 * unit, 50 * unit, 82 * unit, 4.5f * unit, stroke, fill, JozveStampArt.PAL_SKY[2]);
                } else if ("COLUMN".equals(key)) {
                    // The column is drawn top to bottom. The shaft covers 36..64 by 28..78, with
                    // fluting lines inset inside it. A rounded capital bar at y 16..26 carries a
                    // sphere at each end, and a base block sits at y 78..88.
                    Path sh = new Path();
                    sh.addRect(36 * unit, 28 * unit, 64 * unit, 78 * unit, Path.Direction.CW);
                    JozveStampArt.paintWatercolorShape(canvas, sh, new RectF(36 * unit, 28 * unit, 64 * unit, 78 * unit),
                            hum, false, unit, stroke, fill, tint);
                    stroke.setColor(0x88162642);
                    stroke.setStrokeWidth(unit * 1f);
                    // Fluting on the shaft
                    for (float fx : new float[]{42, 47, 53, 58}) {
                        canvas.drawLine(fx * unit, 30 * unit, fx * unit, 76 * unit, stroke);
                    }
                    Path cap = new Path();
                    cap.addRoundRect(new RectF(22 * unit, 16 * unit, 78 * unit, 26 * unit), 3 * unit, 3 * unit, Path.Direction.CW);
                    JozveStampArt.paintWatercolorShape(canvas, cap, new RectF(22 * unit, 16 * unit, 78 * unit, 26 * unit),
                            JozveStampArt.PAL_TERRA, false, unit, stroke, fill, tint);
                    JozveStampArt.drawWatercolorSphere(canvas, 26 * unit, 28 * unit, 6.5f * unit, hum, unit, stroke, fill, tint);
                    JozveStampArt.drawWatercolorSphere(canvas, 74 * unit, 28 * unit, 6.5f * unit, hum, unit, stroke, fill, tint);
                    Path base = new Path();
                    base.addRect(26 * unit, 78 * unit, 74 * unit, 88 * unit, Path.Direction.CW);
                    JozveStampArt.paintWatercolorShape(canvas, base, new RectF(26 * unit, 78 * unit, 74 * unit, 88 * unit),
                            JozveStampArt.PAL_SLATE, false, unit, stroke, fill, tint);
                } else {
                    // Any other key, including an empty one, draws a pointed arch from quadratics
                    // meeting at (50,14). It has an inset opening whose apex is at y 27 and two
                    // teal spheres at the upper corners.
                    Path nave = new Path();
                    nave.moveTo(16 * unit, 86 * unit);
                    nave.lineTo(16 * unit, 50 * unit);
                    nave.quadTo(18 * unit, 24 * unit, 50 * unit, 14 * unit);
                    nave.quadTo(82 * unit, 24 * unit, 84 * unit, 50 * unit);
                    nave.lineTo(84 * unit, 86 * unit);
                    nave.close();
                    JozveStampArt.paintWatercolorShape(canvas, nave, new RectF(16 * unit, 14 * unit, 84 * unit, 86 * unit),
                            hum, true, unit, stroke, fill, tint);
                    Path hole = new Path();
                    hole.moveTo(29 * unit, 86 * unit);
                    hole.lineTo(29 * unit, 54 * unit);
                    hole.quadTo(30 * unit, 35 * unit, 50 * unit, 27 * unit);
                    hole.quadTo(70 * unit, 35 * unit, 71 * unit, 54 * unit);
                    hole.lineTo(71 * unit, 86 * unit);
                    hole.close();
                    fill.setShader(null);
                    fill.setColor(0xFFFFFDF7);
                    canvas.drawPath(hole, fill);
                    canvas.drawPath(hole, stroke);
                    int[] pulp = JozveStampArt.PAL_TEAL;
                    JozveStampArt.drawWatercolorSphere(canvas, 24 * unit, 24 * unit, 4.5f * unit, pulp, unit, stroke, fill, tint);
                    JozveStampArt.drawWatercolorSphere(canvas, 76 * unit, 24 * unit, 4.5f * unit, JozveStampArt.PAL_TEAL, unit, stroke, fill, tint);
                }
                // Every ARCH key, matched or not, ends here.
                return true;
            case "MUSIC":
                if ("PIANO".equals(key)) {
                    // Seven key rectangles 11 units wide start at x = 12 + 11·i, covering 12..89,
                    // and each is painted separately with its own bounds.
                    for (int i = 0; i < 7; i++) {
                        float x = (i * 11 + 12) * unit;
                        Path white = new Path();
                        white.addRoundRect(new RectF(x, 22 * unit, x + 11 * unit, 78 * unit), 2 * unit, 2 * unit, Path.Direction.CW);
                        JozveStampArt.paintWatercolorShape(canvas, white, new RectF(x, 22 * unit, x + 11 * unit, 78 * unit),
                                JozveStampArt.PAL_SLATE, false, unit, stroke, fill, tint);
                    }
                    fill.setShader(null);
                    fill.setColor(tint);
                    // White-key indices that are followed by a black key
                    int[] blackAfter = {0, 1, 3, 4, 5};
                    // A black key after white key bi spans offset + 19 to offset + 26.5, centred
                    // at 22.75 + 11·bi, just left of the boundary 23 + 11·bi between keys bi and
                    // bi + 1. Skipping indices 2 and 6 leaves the gaps after the third and seventh
                    // keys. The black keys are drawn after all white keys so they overlap them,
                    // and they stop at y 56.
                    for (int bi : blackAfter) {
                        int offset = bi * 11;
                        canvas.drawRoundRect(new RectF((offset + 19) * unit, 22 * unit, (offset + 26.5f) * unit, 56 * unit),
                                2 * unit, 2 * unit, fill);
                    }
                } else if ("C5".equals(key)) {
                    // A disc of radius 35 with an opaque centre of radius 19 drawn over it leaves
                    // a ring. Twelve dividers every π/6 cross the ring from radius 19 to 35. The
                    // inner circle and dividers use the stroke exactly as the shape call left it,
                    // because this branch sets no stroke colour or width.
                    Path cl = new Path();
                    cl.addCircle(50 * unit, 50 * unit, 35 * unit, Path.Direction.CW);
                    JozveStampArt.paintWatercolorShape(canvas, cl, new RectF(15 * unit, 15 * unit, 85 * unit, 85 * unit),
                            hum, false, unit, stroke, fill, tint);
                    fill.setShader(null);
                    fill.setColor(0xFFFFFDF7);
                    canvas.drawCircle(50 * unit, 50 * unit, 19 * unit, fill);
                    canvas.drawCircle(50 * unit, 50 * unit, 19 * unit, stroke);
                    for (int i = 0; i < 12; i++) {
                        double ang = Math.PI * i / 6;
                        canvas.drawLine(((float) Math.cos(ang) * 19 + 50) * unit,
                                ((float) Math.sin(ang) * 19 + 50) * unit,
                                ((float) Math.cos(ang) * 35 + 50) * unit,
                                ((float) Math.sin(ang) * 35 + 50) * unit, stroke);
                    }
                } else {
                    // Five-line staff with two beamed notes
                    for (int s = 0; s < 5; s++) {
                        // Staff lines sit at y 24, 36, 48, 60 and 72, 12 units apart. They are
                        // drawn before the notes so the note heads cover them.
                        float ly = (s * 12 + 24) * unit;
                        canvas.drawLine(10 * unit, ly, 90 * unit, ly, stroke);
                    }
                    JozveStampArt.drawWatercolorSphere(canvas, 34 * unit, 56 * unit, 7.5f * unit, hum, unit, stroke, fill, tint);
                    JozveStampArt.drawWatercolorSphere(canvas, 64 * unit, 44 * unit, 7.5f * unit, JozveStampArt.PAL_TERRA, unit, stroke, fill, tint);
                    // Stems start at each head's right edge (34 + 7 and 64 + 7), and the beam
                    // joins their tops at (41,20) and (71,14).
                    stroke.setColor(tint);
                    stroke.setStrokeWidth(unit * 2.2f);
                    canvas.drawLine(41 * unit, 54 * unit, 41 * unit, 20 * unit, stroke);
                    canvas.drawLine(71 * unit, 42 * unit, 71 * unit, 14 * unit, stroke);
                    canvas.drawLine(41 * unit, 20 * unit, 71 * unit, 14 * unit, stroke);
                }
                return true;
            case "CYCLE":
                // The count comes from the second spec piece, clamped to 3..6, with 4 passed to pi
                // as its second argument. Spheres sit on the circle of radius 28, the first at the
                // top (angle -π/2) and the rest 2π/n apart. For n = 4 they land at (50,22),
                // (78,50), (50,78) and (22,50). Because n is at most 6, the modulo over the six
                // palettes never repeats a colour.
                int n = Math.max(3, Math.min(6, pi(key, 4)));
                stroke.setColor(0x88162642);
                canvas.drawCircle(50 * unit, 50 * unit, 28 * unit, stroke);
                int[][] spokes = {JozveStampArt.PAL_COBALT, JozveStampArt.PAL_EMERALD, JozveStampArt.PAL_AMBER,
                        JozveStampArt.PAL_TERRA, JozveStampArt.PAL_LILAC, JozveStampArt.PAL_TEAL};
                for (int i = 0; i < n; i++) {
                    double ang = -Math.PI / 2 + i * (2 * Math.PI / n);
                    JozveStampArt.drawWatercolorSphere(canvas, ((float) Math.cos(ang) * 28 + 50) * unit,
                            ((float) Math.sin(ang) * 28 + 50) * unit, 9.8f * unit, spokes[i % spokes.length],
                            unit, stroke, fill, tint);
                }
                return true;
            case "MAT":
                // The grid is square, rows by rows, with rows clamped to 2..3. Cells span 16..84,
                // so each is 68/rows units: 34 for 2, about 22.67 for 3. The colour index is
                // (r·rows + c) mod 6, so in a 3 by 3 grid cells 6, 7 and 8 wrap to palettes 0, 1
                // and 2; for r = 2, c = 1 the index 7 becomes 1.
                int rows = Math.max(2, Math.min(3, pi(key, 2)));
                int[][] mat = {JozveStampArt.PAL_COBALT, JozveStampArt.PAL_EMERALD, JozveStampArt.PAL_AMBER,
                        JozveStampArt.PAL_TERRA, JozveStampArt.PAL_LILAC, JozveStampArt.PAL_SKY};
                float cell = 68f / rows;
                for (int r = 0; r < rows; r++) {
                    for (int c = 0; c < rows; c++) {
                        RectF cr = new RectF((16 + c * cell) * unit, (16 + r * cell) * unit,
                                (16 + (c + 1) * cell) * unit, (16 + (r + 1) * cell) * unit);
                        Path sq = new Path();
                        sq.addRoundRect(cr, 3 * unit, 3 * unit, Path.Direction.CW);
                        JozveStampArt.paintWatercolorShape(canvas, sq, cr,
                                mat[(r * rows + c) % mat.length], false, unit, stroke, fill, tint);
                    }
                }
                return true;
            case "PYR":
                // Levels are clamped to 3..6. Tier i spans y 14 + i·70/levels to 14 +
                // (i+1)·70/levels, with half-widths i·36/levels at its top and (i+1)·36/levels at
                // its bottom. Tier 0 is therefore a triangle with apex (50,14), and the last tier
                // ends on the base 14..86 at y 84. With 4 levels, tier 1 runs from y 31.5 to 49
                // with half-widths 9 and 18.
                int levels = Math.max(3, Math.min(6, pi(key, 4)));
                int[][] tiers = {JozveStampArt.PAL_TERRA, JozveStampArt.PAL_AMBER, JozveStampArt.PAL_EMERALD,
                        JozveStampArt.PAL_COBALT, JozveStampArt.PAL_LILAC, JozveStampArt.PAL_TEAL};
                // Stacked trapezoids widening towards the base
                for (int i = 0; i < levels; i++) {
                    float step = 70f / levels;
                    float top = (i * step + 14) * unit;
                    float bottom = (step * (i + 1) + 14) * unit;
                    float halfStep = 36f / levels;
                    float topHalf = i * halfStep * unit;
                    float bottomHalf = (i + 1) * halfStep * unit;
                    Path tier = new Path();
                    tier.moveTo(50 * unit - topHalf, top);
                    tier.lineTo(topHalf + 50 * unit, top);
                    tier.lineTo(50 * unit + bottomHalf, bottom);
                    tier.lineTo(50 * unit - bottomHalf, bottom);
                    tier.close();
                    JozveStampArt.paintWatercolorShape(canvas, tier,
                            new RectF(50 * unit - bottomHalf, top, 50 * unit + bottomHalf, bottom),
                            tiers[i % 6], false, unit, stroke, fill, tint);
                }
                return true;
            // This branch is reached for any unknown engine, including an empty spec. On a y-down
            // canvas, arc angles run clockwise from three o'clock, so wedge i covers i·60 to i·60
            // + 60 degrees. Each wedge path starts at the centre, arcs along the 14..86 circle and
            // closes back, and all six receive the whole wheel as bounds.
            default:
                int[][] slices = {JozveStampArt.PAL_TERRA, JozveStampArt.PAL_AMBER, JozveStampArt.PAL_EMERALD,
                        JozveStampArt.PAL_SKY, JozveStampArt.PAL_COBALT, JozveStampArt.PAL_LILAC};
                RectF wheel = new RectF(14 * unit, 14 * unit, 86 * unit, 86 * unit);
                // Six 60-degree wedges around a central hub
                for (int i = 0; i < 6; i++) {
                    Path slice = new Path();
                    slice.moveTo(50 * unit, 50 * unit);
                    slice.arcTo(wheel, i * 60, 60);
                    slice.close();
                    JozveStampArt.paintWatercolorShape(canvas, slice, wheel, slices[i], false, unit, stroke, fill, tint);
                }
                // The hub sphere of radius 15 is drawn last so it covers the wedge tips at the
                // centre.
                JozveStampArt.drawWatercolorSphere(canvas, 50 * unit, 50 * unit, 15 * unit, JozveStampArt.PAL_SLATE,
                        unit, stroke, fill, tint);
                // This branch breaks instead of returning, so control reaches the common return
                // true below.
                break;
        }
        return true;
    }
}
