/*
 * Draws science-themed stamp icons on an Android Canvas. Each private routine splits an ASpec's
 * spec string at ':' into a type and an optional modifier, picks a branch by the type and paints
 * shapes from coordinates on a 100-unit grid multiplied by the scale k. Most drawing goes through
 * JozveStampArt helpers and the three Paint objects passed in, which branches recolour and
 * restroke in place, so later steps and the caller see those changes. A type that matches no
 * branch falls through to a default picture.
 */
package ir.jalderex.cornellnotes;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Has no instance state: every routine works only on the Canvas, Paints and palette it is handed.
 */
final class ScienceStampPackAtlas {
    /**
     * The routines below read only spec, written as "TYPE" or "TYPE:modifier"; engine, tint and
     * label are not used here.
     */
    static final class ASpec { final String engine; final String spec; final int tint; final String label; ASpec(String e, String s, int t, String l) { engine = e; spec = s; tint = t; label = l; } }

    /**
     * Returns true on every path, so the result cannot signal an unknown type; that case gets the
     * stacked-arrow chart at the end. With k = 2, the centre 50 * k lands at pixel 100.
     */
    private static boolean drawOpticsPhys(Canvas c, ASpec s, int[] pal, float k, Paint fill, Paint line, Paint txt, int ink) {
        // split drops trailing empty pieces, so "FEYN:" gives one piece and m is ""; "FEYN:e:x"
        // gives m = "e" and ignores the rest. An empty spec yields type "" and reaches the default
        // picture.
        String[] p = s.spec.split(":"); String type = p[0]; String m = p.length > 1 ? p[1] : "";
        if ("FEYN".equals(type)) {
            // Four arrows meet at two vertices on y = 50: two legs end at x = 33 and two start at
            // x = 67. All four use pal[3], so pal needs at least four entries.
            JozveStampArt.drawFilledArrow(c, 12 * k, 20 * k, 33 * k, 50 * k, 4.5f * k, fill, line, pal[3]);
            JozveStampArt.drawFilledArrow(c, 33 * k, 50 * k, 12 * k, 80 * k, 4.5f * k, fill, line, pal[3]);
            JozveStampArt.drawFilledArrow(c, 67 * k, 50 * k, 88 * k, 20 * k, 4.5f * k, fill, line, pal[3]);
            JozveStampArt.drawFilledArrow(c, 88 * k, 80 * k, 67 * k, 50 * k, 4.5f * k, fill, line, pal[3]);
            // The zigzag joins the vertices in eight steps of 4.25 units, ending at 33 + 8 × 4.25
            // = 67. Even steps sit on y = 50, i = 1 and 5 rise 6.5 units and i = 3 and 7 drop 6.5.
            // The colour and width set on fill here stay on it for the later calls.
            fill.setColor(JozveStampArt.PAL_TERRA[2]); fill.setStrokeWidth(2.2f * k); Path pp = new Path(); pp.moveTo(33 * k, 50 * k); for (int i = 1; i <= 8; i++) { float x = 33 * k + 4.25f * i * k; float y = 50 * k + (i % 2 == 0 ? 0 : (float) (i % 4 == 1 ? -6.5f : 6.5f)) * k; pp.lineTo(x, y); } c.drawPath(pp, fill);
            // The nodes are drawn after the zigzag and arrows, so they sit on top of the line ends
            // at both vertices.
            JozveStampArt.drawSparkNode(c, 33 * k, 50 * k, 3.6f * k, k, fill, line);
            JozveStampArt.drawSparkNode(c, 67 * k, 50 * k, 3.6f * k, k, fill, line);
            // With no modifier the badge shows "γ"; "FEYN:g" shows "g".
            JozveStampArt.drawMiniBadge(c, 50 * k, 32 * k, m.isEmpty() ? "γ" : m, JozveStampArt.PAL_TERRA, k, fill, line, txt);
            return true;
        }
        if ("RAY".equals(type)) {
            // The axis uses fill exactly as the caller passed it, since this branch has not set
            // its colour yet.
            c.drawLine(8 * k, 50 * k, 92 * k, 50 * k, fill);
            // Both curves run from (50,14) to (50,86), with controls at x = 65 and x = 35, so the
            // outline bulges both ways into a lens.
            Path lens = new Path(); lens.moveTo(50 * k, 14 * k); lens.quadTo(65 * k, 50 * k, 50 * k, 86 * k); lens.quadTo(35 * k, 50 * k, 50 * k, 14 * k); lens.close();
            JozveStampArt.paintWatercolorShape(c, lens, new RectF(35 * k, 14 * k, 65 * k, 86 * k), JozveStampArt.PAL_SKY, false, k, fill, line, ink);
            // The incoming ray runs level at y = 32 to the lens centre line, and the bent arrow
            // continues to (86,64). A second arrow, in pal[3], runs from the ray's start to the
            // same end point.
            fill.setColor(JozveStampArt.PAL_TERRA[2]); c.drawLine(12 * k, 32 * k, 50 * k, 32 * k, fill); JozveStampArt.drawFilledArrow(c, 50 * k, 32 * k, 86 * k, 64 * k, 4.5f * k, fill, line, JozveStampArt.PAL_TERRA[2]); JozveStampArt.drawFilledArrow(c, 12 * k, 32 * k, 86 * k, 64 * k, 4.5f * k, fill, line, pal[3]);
            // The node marks where the bent ray crosses the axis: from (50,32) it drops 32 units
            // over 36, so it reaches y = 50 near x = 70.
            JozveStampArt.drawSparkNode(c, 70 * k, 50 * k, 3.2f * k, k, fill, line);
            return true;
        }
        if ("FIELD".equals(type)) {
            // The bar spans the gap between the charges: spheres of radius 11 centred at 26 and 74
            // end at 37 and 63.
            fill.setColor(pal[3]); fill.setStrokeWidth(1.6f * k); c.drawLine(36 * k, 50 * k, 64 * k, 50 * k, fill);
            // Canvas arc angles run clockwise from the positive x axis, so 195 + 150 covers the
            // upper half of the circle and 15 + 150 the lower half. Each leaves 15-degree gaps
            // near 0 and 180 degrees, where the charges sit.
            c.drawArc(new RectF(22 * k, 22 * k, 78 * k, 78 * k), 195, 150, false, fill); c.drawArc(new RectF(22 * k, 22 * k, 78 * k, 78 * k), 15, 150, false, fill); c.drawArc(new RectF(16 * k, 10 * k, 84 * k, 90 * k), 210, 120, false, fill);
            JozveStampArt.drawWatercolorSphere(c, 26 * k, 50 * k, 11 * k, JozveStampArt.PAL_TERRA, k, fill, line, ink); JozveStampArt.drawWatercolorSphere(c, 74 * k, 50 * k, 11 * k, JozveStampArt.PAL_COBALT, k, fill, line, ink);
            // A baseline at y = 54 puts each sign slightly below its sphere centre at y = 50;
            // horizontal placement follows txt's alignment, which is not set here.
            txt.setColor(ink); txt.setTextSize(11 * k); c.drawText("+", 26 * k, 54 * k, txt); c.drawText("−", 74 * k, 54 * k, txt);
            return true;
        }
        if ("BAND".equals(type)) {
            // The bands are each 22 units tall, with a 28-unit gap between y = 36 and y = 64; the
            // RectF passed below repeats these bounds.
            Path top = new Path(); RectF top0 = new RectF(16 * k, 14 * k, 84 * k, 36 * k); top.addRoundRect(top0, 5 * k, 5 * k, Path.Direction.CW);
            Path bot = new Path(); RectF bot0 = new RectF(16 * k, 64 * k, 84 * k, 86 * k); bot.addRoundRect(bot0, 5 * k, 5 * k, Path.Direction.CW);
            JozveStampArt.paintWatercolorShape(c, top, new RectF(16 * k, 14 * k, 84 * k, 36 * k), JozveStampArt.PAL_TERRA, true, k, fill, line, ink);
            JozveStampArt.paintWatercolorShape(c, bot, new RectF(16 * k, 64 * k, 84 * k, 86 * k), JozveStampArt.PAL_COBALT, true, k, fill, line, ink);
            // The arrow rises from the lower band's top edge at 64 to 37, one unit under the upper
            // band.
            JozveStampArt.drawFilledArrow(c, 50 * k, 64 * k, 50 * k, 37 * k, 4.5f * k, fill, line, JozveStampArt.PAL_AMBER[3]);
            // Each label's baseline lies inside its band: 28 within 14–36 and 78 within 64–86.
            txt.setColor(ink); txt.setTextSize(9 * k); c.drawText("CB", 50 * k, 28 * k, txt); c.drawText("VB", 50 * k, 78 * k, txt);
            return true;
        }
        if ("THERMO".equals(type)) {
            JozveStampArt.drawChartPlate(c, false, k, fill, line, ink);
            // The region's corners are (26,24), (78,48) and (28,70); the control point at y = 72
            // sets the bottom of the bounds below.
            Path area = new Path(); area.moveTo(26 * k, 24 * k); area.quadTo(56 * k, 26 * k, 78 * k, 48 * k); area.quadTo(66 * k, 72 * k, 28 * k, 70 * k); area.close();
            // Passes PAL_TERRA[3] where the other calls pass ink.
            JozveStampArt.paintWatercolorShape(c, area, new RectF(26 * k, 24 * k, 78 * k, 72 * k), pal, true, k, fill, line, JozveStampArt.PAL_TERRA[3]);
            JozveStampArt.drawSparkNode(c, 26 * k, 24 * k, 3.2f * k, k, fill, line); JozveStampArt.drawSparkNode(c, 78 * k, 48 * k, 3.2f * k, k, fill, line);
            return true;
        }
        JozveStampArt.drawChartPlate(c, false, k, fill, line, ink);
        // Four rules sit 17 units apart, at y = 76, 59, 42 and 25, drawn with fill as
        // drawChartPlate left it.
        for (int i = 0; i < 4; i++) c.drawLine(20 * k, (76 - i * 17) * k, 82 * k, (76 - i * 17) * k, fill);
        // The arrows start on the rules at 25, 42 and 59 and all end at 75, giving lengths of 50,
        // 33 and 16 from left to right.
        JozveStampArt.drawFilledArrow(c, 36 * k, 25 * k, 36 * k, 75 * k, 4.2f * k, fill, line, JozveStampArt.PAL_TERRA[2]); JozveStampArt.drawFilledArrow(c, 54 * k, 42 * k, 54 * k, 75 * k, 4.2f * k, fill, line, JozveStampArt.PAL_COBALT[2]); JozveStampArt.drawFilledArrow(c, 70 * k, 59 * k, 70 * k, 75 * k, 4.2f * k, fill, line, JozveStampArt.PAL_EMERALD[2]);
        return true;
    }

    /**
     * Follows the same contract as drawOpticsPhys: the same spec split, true on every path, and an
     * oval with three spheres for an unmatched type.
     */
    private static boolean drawAnatBio(Canvas c, ASpec s, int[] pal, float k, Paint fill, Paint line, Paint txt, int ink) {
        String[] p = s.spec.split(":"); String type = p[0]; String m = p.length > 1 ? p[1] : "";
        if ("FRACTURE".equals(type)) {
            Path bone = new Path(); bone.addRoundRect(new RectF(35 * k, 12 * k, 65 * k, 88 * k), 12 * k, 12 * k, Path.Direction.CW);
            JozveStampArt.paintWatercolorShape(c, bone, new RectF(35 * k, 12 * k, 65 * k, 88 * k), JozveStampArt.PAL_AMBER, true, k, fill, line, ink);
            // "OBLIQ" draws a diagonal crack, "SPIRAL" a curve, "COMM" a main line plus two
            // splinters, and any other modifier, including none, a straight line at y = 50.
            fill.setColor(JozveStampArt.PAL_TERRA[3]); fill.setStrokeWidth(2.4f * k); if ("OBLIQ".equals(m)) c.drawLine(34 * k, 36 * k, 66 * k, 64 * k, fill); else if ("SPIRAL".equals(m)) { Path pp = new Path(); pp.moveTo(35 * k, 34 * k); pp.quadTo(66 * k, 48 * k, 35 * k, 64 * k); c.drawPath(pp, fill); } else if ("COMM".equals(m)) { c.drawLine(35 * k, 46 * k, 65 * k, 54 * k, fill); c.drawLine(50 * k, 42 * k, 43 * k, 62 * k, fill); c.drawLine(56 * k, 44 * k, 63 * k, 60 * k, fill); } else c.drawLine(34 * k, 50 * k, 66 * k, 50 * k, fill);
            return true;
        }
        // STREP centres run x = 18, 34 … 82, with y alternating 56 and 44. SPIRAL builds eight
        // half-waves ending at x = 23, 32 … 86, with controls swinging to 70 then 30. It strokes
        // the path wide in ink, then narrower in pal[1] on top. VIRUS places eight spikes 45
        // degrees apart at radius 35 (i = 2 gives (50,85)) and paints the body last, layering it
        // over the spike roots.
        if ("MICRO".equals(type)) {
            // With radius 9.5, close neighbours such as (52,34) and (66,48), about 19.8 apart,
            // nearly touch.
            if ("COCCUS".equals(m)) { float[][] pts = {{34,42},{52,34},{66,48},{44,62},{60,66}}; for (float[] q : pts) JozveStampArt.drawWatercolorSphere(c, q[0] * k, q[1] * k, 9.5f * k, pal, k, fill, line, ink); }
            else if ("STREP".equals(m)) { for (int i = 0; i < 5; i++) { float x = 18 + i * 16; JozveStampArt.drawWatercolorSphere(c, x * k, (50 + (i % 2 == 0 ? -6 : 6)) * k, 8.8f * k, pal, k, fill, line, ink); } }
            else if ("SPIRAL".equals(m)) { Path pp = new Path(); pp.moveTo(14 * k, 50 * k); for (int i = 1; i <= 8; i++) { float x = 14 + i * 9; pp.quadTo((x - 4.5f) * k, (i % 2 == 0 ? 30 : 70) * k, x * k, 50 * k); } fill.setColor(ink); fill.setStrokeWidth(4.5f * k); c.drawPath(pp, fill); fill.setColor(pal[1]); fill.setStrokeWidth(2.2f * k); c.drawPath(pp, fill); }
            else if ("VIRUS".equals(m)) { for (int i = 0; i < 8; i++) { double ang = Math.PI * i / 4; float x = 50 + (float) Math.cos(ang) * 35; float y = 50 + (float) Math.sin(ang) * 35; JozveStampArt.drawTubularBond(c, 50 * k, 50 * k, x * k, y * k, 1, k, fill, ink); JozveStampArt.drawWatercolorSphere(c, x * k, y * k, 4.2f * k, JozveStampArt.PAL_TERRA, k, fill, line, ink); } JozveStampArt.paintWatercolorShape(c, poly(50 * k, 50 * k, 24 * k, 6, 0), new RectF(26 * k, 26 * k, 74 * k, 74 * k), pal, true, k, fill, line, ink); }
            else { Path ell = new Path(); RectF oval = new RectF(18 * k, 34 * k, 74 * k, 66 * k); ell.addRoundRect(oval, 16 * k, 16 * k, Path.Direction.CW); JozveStampArt.paintWatercolorShape(c, ell, new RectF(18 * k, 34 * k, 74 * k, 66 * k), pal, true, k, fill, line, ink); Path fl = new Path(); fl.moveTo(74 * k, 50 * k); fl.quadTo(84 * k, 36 * k, 92 * k, 54 * k); c.drawPath(fl, fill); }
            return true;
        }
        if ("BOTANY".equals(type)) {
            // The curves share the endpoints (50,12) and (50,84), with controls at x = 86 and x =
            // 14, so the leaf is symmetric about x = 50.
            Path leaf = new Path(); leaf.moveTo(50 * k, 12 * k); leaf.quadTo(86 * k, 42 * k, 50 * k, 84 * k); leaf.quadTo(14 * k, 42 * k, 50 * k, 12 * k); leaf.close();
            JozveStampArt.paintWatercolorShape(c, leaf, new RectF(14 * k, 12 * k, 86 * k, 84 * k), JozveStampArt.PAL_EMERALD, true, k, fill, line, ink);
            // The midrib runs past the leaf tip at 84 down to 92, leaving a stalk. Each vein pair
            // leaves it at y = 36, 52 and 66 and rises 8 units over 17.
            fill.setColor(ink); c.drawLine(50 * k, 14 * k, 50 * k, 92 * k, fill); for (int y : new int[]{36, 52, 66}) { c.drawLine(50 * k, y * k, 33 * k, (y - 8) * k, fill); c.drawLine(50 * k, y * k, 67 * k, (y - 8) * k, fill); }
            return true;
        }
        if ("ORGAN".equals(type)) {
            // The BRAIN lines use fill as paintWatercolorShape left it. HEART starts at the bottom
            // point (50,84) and meets at the notch (50,36). KIDNEY dips in at (44,50). Any other
            // modifier gets nested spheres.
            if ("BRAIN".equals(m)) { Path brain = new Path(); brain.addOval(new RectF(14 * k, 22 * k, 86 * k, 76 * k), Path.Direction.CW); JozveStampArt.paintWatercolorShape(c, brain, new RectF(14 * k, 22 * k, 86 * k, 76 * k), pal, true, k, fill, line, ink); c.drawLine(50 * k, 22 * k, 50 * k, 76 * k, fill); c.drawArc(new RectF(24 * k, 32 * k, 46 * k, 54 * k), 0, 220, false, fill); c.drawArc(new RectF(54 * k, 32 * k, 76 * k, 54 * k), -40, 220, false, fill); }
            else if ("HEART".equals(m)) { Path heart = new Path(); heart.moveTo(50 * k, 84 * k); heart.cubicTo(12 * k, 58 * k, 16 * k, 20 * k, 38 * k, 22 * k); heart.quadTo(50 * k, 28 * k, 50 * k, 36 * k); heart.quadTo(50 * k, 28 * k, 62 * k, 22 * k); heart.cubicTo(84 * k, 20 * k, 88 * k, 58 * k, 50 * k, 84 * k); JozveStampArt.paintWatercolorShape(c, heart, new RectF(14 * k, 20 * k, 86 * k, 84 * k), JozveStampArt.PAL_TERRA, true, k, fill, line, ink); }
            else if ("KIDNEY".equals(m)) { Path kidney = new Path(); kidney.moveTo(48 * k, 18 * k); kidney.cubicTo(84 * k, 14 * k, 84 * k, 86 * k, 48 * k, 82 * k); kidney.cubicTo(28 * k, 80 * k, 36 * k, 58 * k, 44 * k, 50 * k); kidney.cubicTo(36 * k, 42 * k, 28 * k, 20 * k, 48 * k, 18 * k); JozveStampArt.paintWatercolorShape(c, kidney, new RectF(28 * k, 16 * k, 82 * k, 84 * k), pal, true, k, fill, line, ink); }
            else { JozveStampArt.drawWatercolorSphere(c, 50 * k, 50 * k, 32 * k, pal, k, fill, line, ink);
            // The smaller sphere must follow the radius-32 one, or it would be painted over.
            JozveStampArt.drawWatercolorSphere(c, 50 * k, 50 * k, 14 * k, JozveStampArt.PAL_AMBER, k, fill, line, ink); }
            return true;
        }
        if ("INSTR".equals(type)) {
            Path box = new Path(); box.addRoundRect(new RectF(16 * k, 20 * k, 84 * k, 80 * k), 14 * k, 14 * k, Path.Direction.CW);
            JozveStampArt.paintWatercolorShape(c, box, new RectF(16 * k, 20 * k, 84 * k, 80 * k), pal, true, k, fill, line, ink);
            JozveStampArt.drawWatercolorSphere(c, 50 * k, 50 * k, 19 * k, JozveStampArt.PAL_SLATE, k, fill, line, ink);
            // The cross spans 39–61, inside the radius-19 sphere, which spans 31–69 around
            // (50,50).
            fill.setColor(JozveStampArt.PAL_TERRA[3]); fill.setStrokeWidth(2.6f * k); c.drawLine(39 * k, 50 * k, 61 * k, 50 * k, fill); c.drawLine(50 * k, 39 * k, 50 * k, 61 * k, fill);
            return true;
        }
        // Spheres of radius 14.5, 6 and 5 are layered over the oval in draw order, the later ones
        // on top.
        Path ear = new Path(); ear.addOval(new RectF(12 * k, 22 * k, 88 * k, 78 * k), Path.Direction.CW); JozveStampArt.paintWatercolorShape(c, ear, new RectF(12 * k, 22 * k, 88 * k, 78 * k), pal, false, k, fill, line, ink); JozveStampArt.drawWatercolorSphere(c, 42 * k, 50 * k, 14.5f * k, JozveStampArt.PAL_AMBER, k, fill, line, ink); JozveStampArt.drawWatercolorSphere(c, 68 * k, 42 * k, 6 * k, JozveStampArt.PAL_TERRA, k, fill, line, ink); JozveStampArt.drawWatercolorSphere(c, 66 * k, 60 * k, 5 * k, JozveStampArt.PAL_EMERALD, k, fill, line, ink);
        return true;
    }

}
