/*
 * Draws vector stamp icons for engineering and earth/space science topics onto an Android Canvas,
 * using a 100-by-100 design grid scaled by u. Each draw method splits the ASpec's spec string into
 * a family and a subtype, picks a figure from them, and builds Paths and rectangles in grid units
 * times u. Those shapes go to JozveStampArt's watercolor, sphere, bond, arrow and spark helpers,
 * with the caller's palette and pulse color passed along. The caller's fill and glint Paints are
 * changed in place (color, stroke width, glint shader), so those settings stay on them after each
 * call.
 */
package ir.jalderex.cornellnotes;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

final class ScienceStampPackAtlas {

    /**
     * Value holder for one stamp. The draw methods below read only spec, split on ':' into family
     * and optional subtype. They do not read engine, tint or label.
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

    /**
     * Draws the engineering figure for a spec family and returns true on every path. PID picks a
     * subtype figure. SEC draws a beam cross-section and BEAM a supported beam. AERO draws an
     * airfoil. Any other family, including one with no colon, falls through to the gear at the
     * end.
     */
    private static boolean drawEngPid(Canvas c, ScienceStampPackAtlas.ASpec lit, int[] pal, float u, Paint fill, Paint glint, Paint line, int pulse) {
        String[] parts = lit.spec.split(":");
        String fam = parts[0];
        // Without a colon, split returns a single element, so sub becomes "" and only the defaults
        // below can match it.
        String sub = parts.length > 1 ? parts[1] : "";
        String eng = fam;
        if ("PID".equals(eng)) {
            // Tested first, so a subtype such as "V_PUMP" draws the valve and never reaches the
            // pump test.
            if (sub.startsWith("V_")) {
                // Two triangles meet at their tips in the centre (50,50), forming the bowtie body.
                // Each one's bounds rectangle is exactly its 36-by-40 extent.
                Path l = new Path();
                l.moveTo(14f * u, 30f * u);
                l.lineTo(14f * u, 70f * u);
                l.lineTo(50f * u, 50f * u);
                l.close();
                Path r = new Path();
                r.moveTo(86f * u, 30f * u);
                r.lineTo(86f * u, 70f * u);
                r.lineTo(50f * u, 50f * u);
                r.close();
                RectF lb = new RectF(14f * u, 30f * u, 50f * u, 70f * u);
                RectF rb = new RectF(50f * u, 30f * u, 86f * u, 70f * u);
                JozveStampArt.paintWatercolorShape(c, l, lb, pal, true, u, fill, glint, pulse);
                JozveStampArt.paintWatercolorShape(c, r, rb, pal, true, u, fill, glint, pulse);
                // The vertical bond runs up from the centre to y=20. The horizontal bond at y=20
                // spans 34..66, so its midpoint sits on the stem's top.
                JozveStampArt.drawTubularBond(c, 50f * u, 50f * u, 50f * u, 20f * u, 1, u, fill, pulse);
                JozveStampArt.drawTubularBond(c, 34f * u, 20f * u, 66f * u, 20f * u, 1, u, fill, pulse);
                if (sub.equals("V_BALL") || sub.equals("V_GLOBE")) {
                    JozveStampArt.drawWatercolorSphere(c, 50f * u, 50f * u, 8f * u, JozveStampArt.PAL_TERRA, u, fill, glint, pulse);
                }
                return true;
            }
            // Sphere radius 25 centred at (50,54) spans x 25..75 and y 29..79. The inlet bond
            // ending at x=26 and the outlet starting at y=28 therefore both touch its edge.
            if (sub.startsWith("PUMP") || sub.startsWith("COMP")) {
                JozveStampArt.drawTubularBond(c, 10f * u, 54f * u, 26f * u, 54f * u, 1, u, fill, pulse);
                JozveStampArt.drawTubularBond(c, 50f * u, 28f * u, 88f * u, 28f * u, 1, u, fill, pulse);
                JozveStampArt.drawWatercolorSphere(c, 50f * u, 54f * u, 25f * u, pal, u, fill, glint, pulse);
                // The bounds passed with this poly outline are its centre (50,54) plus or minus
                // the radius argument 12.
                Path imp = poly(50f * u, 54f * u, 12f * u, 3, 0f);
                JozveStampArt.paintWatercolorShape(c, imp, new RectF(38f * u, 42f * u, 62f * u, 66f * u),
                    JozveStampArt.PAL_TERRA, false, u, fill, glint, pulse);
            } else if (sub.startsWith("COL") || sub.startsWith("RX")) {
                Path shell = new Path();
                shell.addRoundRect(new RectF(30f * u, 12f * u, 70f * u, 88f * u), 16f * u, 16f * u, Path.Direction.CW);
                RectF b = new RectF(30f * u, 12f * u, 70f * u, 88f * u);
                JozveStampArt.paintWatercolorShape(c, shell, b, pal, true, u, fill, glint, pulse);
                // The tray lines run x 32..68, two units inside the shell's 30..70 sides, at three
                // evenly spaced heights.
                int[] rows = {32, 50, 68};
                for (int yy : rows) {
                    float py = yy * u;
                    c.drawLine(32f * u, py, 68f * u, py, fill);
                }
            } else {
                // Default PID figure: a sphere of radius 29 spanning 21..79, with a zigzag from
                // x=22 to 78 drawn across it in a stroke width scaled by u.
                JozveStampArt.drawWatercolorSphere(c, 50f * u, 50f * u, 29f * u, pal, u, fill, glint, pulse);
                Path curve = new Path();
                curve.moveTo(22f * u, 50f * u);
                curve.lineTo(38f * u, 34f * u);
                curve.lineTo(62f * u, 66f * u);
                curve.lineTo(78f * u, 50f * u);
                fill.setColor(JozveStampArt.PAL_TERRA[3]);
                fill.setStrokeWidth(2.4f * u);
                c.drawPath(curve, fill);
            }
            return true;
        }
        if ("SEC".equals(eng)) {
            Path p = new Path();
            // Subtypes L, T and C select those profiles. Anything else gets the I-shaped outline:
            // flanges 20..80 wide, 12 units deep, and a web 43..57.
            if ("L".equals(sub)) {
                p.moveTo(24f * u, 16f * u);
                p.lineTo(40f * u, 16f * u);
                p.lineTo(40f * u, 68f * u);
                p.lineTo(78f * u, 68f * u);
                p.lineTo(78f * u, 84f * u);
                p.lineTo(24f * u, 84f * u);
                p.close();
            } else if ("T".equals(sub)) {
                p.moveTo(16f * u, 18f * u);
                p.lineTo(84f * u, 18f * u);
                p.lineTo(84f * u, 34f * u);
                p.lineTo(58f * u, 34f * u);
                p.lineTo(58f * u, 84f * u);
                p.lineTo(42f * u, 84f * u);
                p.lineTo(42f * u, 34f * u);
                p.lineTo(16f * u, 34f * u);
                p.close();
            } else if ("C".equals(sub)) {
                p.moveTo(24f * u, 16f * u);
                p.lineTo(76f * u, 16f * u);
                p.lineTo(76f * u, 30f * u);
                p.lineTo(40f * u, 30f * u);
                p.lineTo(40f * u, 70f * u);
                p.lineTo(76f * u, 70f * u);
                p.lineTo(76f * u, 84f * u);
                p.lineTo(24f * u, 84f * u);
                p.close();
            } else {
                p.moveTo(20f * u, 16f * u);
                p.lineTo(80f * u, 16f * u);
                p.lineTo(80f * u, 28f * u);
                p.lineTo(57f * u, 28f * u);
                p.lineTo(57f * u, 72f * u);
                p.lineTo(80f * u, 72f * u);
                p.lineTo(80f * u, 84f * u);
                p.lineTo(20f * u, 84f * u);
                p.lineTo(20f * u, 72f * u);
                p.lineTo(43f * u, 72f * u);
                p.lineTo(43f * u, 28f * u);
                p.lineTo(20f * u, 28f * u);
                p.close();
            }
            // Every profile shares this 16..84 bounds box, even when its outline is narrower, as
            // with L spanning x 24..78.
            RectF b = new RectF(16f * u, 16f * u, 84f * u, 84f * u);
            JozveStampArt.paintWatercolorShape(c, p, b, pal, true, u, fill, glint, pulse);
            return true;
        }
        if ("BEAM".equals(eng)) {
            Path bar = new Path();
            // The bar spans x 14..86 and y 50..62. The supports below are centred at x=20 and x=80
            // with radius 9, so their bounds run 11..29 and 71..89 and start at the bar's
            // underside, y=62.
            bar.addRoundRect(new RectF(14f * u, 50f * u, 86f * u, 62f * u), 3f * u, 3f * u, Path.Direction.CW);
            RectF bb = new RectF(14f * u, 50f * u, 86f * u, 62f * u);
            JozveStampArt.paintWatercolorShape(c, bar, bb, pal, true, u, fill, glint, pulse);
            JozveStampArt.paintWatercolorShape(c, poly(20f * u, 71f * u, 9f * u, 3, -90f),
                new RectF(11f * u, 62f * u, 29f * u, 80f * u), JozveStampArt.PAL_SLATE, false, u, fill, glint, pulse);
            JozveStampArt.paintWatercolorShape(c, poly(80f * u, 71f * u, 9f * u, 3, -90f),
                new RectF(71f * u, 62f * u, 89f * u, 80f * u), JozveStampArt.PAL_SLATE, false, u, fill, glint, pulse);
            // The loop covers x = 22, 36, 50, 64, 78. These five load arrows point down from y=22
            // to just above the bar at 48. The line drawn afterwards joins their tails.
            for (int x = 22; x <= 78; x += 14) {
                JozveStampArt.drawFilledArrow(c, x * u, 22f * u, x * u, 48f * u, 4f * u, fill, glint, JozveStampArt.PAL_TERRA[2]);
            }
            fill.setColor(JozveStampArt.PAL_TERRA[2]);
            c.drawLine(22f * u, 22f * u, 78f * u, 22f * u, fill);
            return true;
        }
        if ("AERO".equals(eng)) {
            Path wing = new Path();
            wing.moveTo(12f * u, 54f * u);
            // The upper surface is a cubic from the leading edge (12,54) to the trailing edge
            // (88,54). The quad closes the lower surface back with a shallow dip toward y=64,
            // which sets the bounds' bottom. The top of 22 matches the first control point's
            // height.
            wing.cubicTo(24f * u, 22f * u, 62f * u, 28f * u, 88f * u, 54f * u);
            wing.quadTo(52f * u, 64f * u, 12f * u, 54f * u);
            wing.close();
            RectF b = new RectF(12f * u, 22f * u, 88f * u, 64f * u);
            JozveStampArt.paintWatercolorShape(c, wing, b, pal, true, u, fill, glint, pulse);
            // The two flow arrows run left to right above and below the wing. The third arrow
            // points up from y=40 to 12 at x=44.
            JozveStampArt.drawFilledArrow(c, 8f * u, 26f * u, 90f * u, 26f * u, 4.2f * u, fill, glint, JozveStampArt.PAL_SKY[3]);
            JozveStampArt.drawFilledArrow(c, 8f * u, 76f * u, 90f * u, 76f * u, 4.2f * u, fill, glint, JozveStampArt.PAL_SKY[3]);
            JozveStampArt.drawFilledArrow(c, 44f * u, 40f * u, 44f * u, 12f * u, 4.8f * u, fill, glint, JozveStampArt.PAL_TERRA[2]);
            return true;
        }
        // 32-point outline alternating between inner and outer radius (gear teeth)
        Path gear = new Path();
        // The step is 2π/32, or 11.25°. Points with t%4 equal to 1 or 2 use the outer radius 36
        // and the rest use 27, giving 8 teeth of two outer points each. For example, t=5 gives
        // 5%4=1, so that point sits at radius 36u.
        for (int t = 0; t < 32; t++) {
            double ang = t * (6.283185307179586 / 32);
            float r = (t % 4 == 1 || t % 4 == 2) ? 36f * u : 27f * u;
            float px = 50f * u + (float) Math.cos(ang) * r;
            float py = 50f * u + (float) Math.sin(ang) * r;
            if (t == 0) {
                gear.moveTo(px, py);
            } else {
                gear.lineTo(px, py);
            }
        }
        gear.close();
        JozveStampArt.paintWatercolorShape(c, gear, new RectF(14f * u, 14f * u, 86f * u, 86f * u), pal, true, u, fill, glint, pulse);
        // The shader is cleared before the color is set. A shader left on glint by the watercolor
        // call would take precedence over the plain hub color.
        glint.setShader(null);
        glint.setColor(0xFFFFFDF7);
        c.drawCircle(50f * u, 50f * u, 13f * u, glint);
        // The same hub circle is drawn again with fill, in whatever style and color fill currently
        // carries.
        c.drawCircle(50f * u, 50f * u, 13f * u, fill);
        return true;
    }

    /**
     * Draws the earth and space figure and returns true on every path. GEO chooses fault, volcano
     * or the strata default. ASTRO chooses orbit, galaxy, black hole or the ringed-planet default.
     * Any other family draws the globe at the end.
     */
    private static boolean drawEarthSpace(Canvas c, ScienceStampPackAtlas.ASpec lit, int[] pal, float u, Paint fill, Paint glint, Paint line, int pulse) {
        String[] parts = lit.spec.split(":");
        String fam = parts[0];
        String sub = parts.length > 1 ? parts[1] : "";
        String eng = fam;
        if ("GEO".equals(eng)) {
            if ("FAULT".equals(sub)) {
                Path j = new Path();
                // The right block is raised by 12 units (18..68 against 30..80), which shows the
                // offset across the slanted fault line drawn at x 46..54.
                j.addRect(12f * u, 30f * u, 48f * u, 80f * u, Path.Direction.CW);
                Path j2 = new Path();
                j2.addRect(52f * u, 18f * u, 88f * u, 68f * u, Path.Direction.CW);
                JozveStampArt.paintWatercolorShape(c, j, new RectF(12f * u, 30f * u, 48f * u, 80f * u), JozveStampArt.PAL_AMBER, true, u, fill, glint, pulse);
                JozveStampArt.paintWatercolorShape(c, j2, new RectF(52f * u, 18f * u, 88f * u, 68f * u), pal, true, u, fill, glint, pulse);
                fill.setColor(JozveStampArt.PAL_TERRA[3]);
                fill.setStrokeWidth(2.4f * u);
                c.drawLine(46f * u, 12f * u, 54f * u, 88f * u, fill);
                return true;
            }
            if ("VOLC".equals(sub)) {
                // The cone is a trapezoid with a flat top from 41 to 59 at y=30. The vent strip
                // 45..55 sits inside that top, and the spark is placed above it at y=22.
                Path cone = new Path();
                cone.moveTo(12f * u, 84f * u);
                cone.lineTo(41f * u, 30f * u);
                cone.lineTo(59f * u, 30f * u);
                cone.lineTo(88f * u, 84f * u);
                cone.close();
                JozveStampArt.paintWatercolorShape(c, cone, new RectF(12f * u, 30f * u, 88f * u, 84f * u), JozveStampArt.PAL_AMBER, true, u, fill, glint, pulse);
                Path vent = new Path();
                vent.addRoundRect(new RectF(45f * u, 30f * u, 55f * u, 84f * u), 3f * u, 3f * u, Path.Direction.CW);
                JozveStampArt.paintWatercolorShape(c, vent, new RectF(45f * u, 30f * u, 55f * u, 84f * u), JozveStampArt.PAL_TERRA, false, u, fill, glint, JozveStampArt.PAL_TERRA[3]);
                JozveStampArt.drawSparkNode(c, 50f * u, 22f * u, 5f * u, u, fill, glint);
                return true;
            }
            // Three wavy strata have baselines at y 32, 50 and 68, each 18 apart. Each one's first
            // control point is 14 above its baseline and its second 14 below. Only the middle band
            // uses the terra color.
            for (int band = 0; band < 3; band++) {
                Path w = new Path();
                w.moveTo(12f * u, (32 + band * 18) * u);
                w.quadTo(32f * u, (18 + band * 18) * u, 50f * u, (32 + band * 18) * u);
                w.quadTo(68f * u, (46 + band * 18) * u, 88f * u, (32 + band * 18) * u);
                fill.setColor(band == 1 ? JozveStampArt.PAL_TERRA[2] : pal[3]);
                fill.setStrokeWidth(2.2f * u);
                c.drawPath(w, fill);
            }
            return true;
        }
        if ("ASTRO".equals(eng)) {
            if ("ORBIT".equals(sub)) {
                fill.setColor(0x88162642);
                // A translucent orbit oval is drawn first so both bodies paint over it. The small
                // body at (80,42) sits near the oval's right end.
                c.drawOval(new RectF(10f * u, 28f * u, 90f * u, 72f * u), fill);
                JozveStampArt.drawWatercolorSphere(c, 36f * u, 50f * u, 12.5f * u, JozveStampArt.PAL_AMBER, u, fill, glint, pulse);
                JozveStampArt.drawWatercolorSphere(c, 80f * u, 42f * u, 6.5f * u, JozveStampArt.PAL_COBALT, u, fill, glint, pulse);
                return true;
            }
            if ("GALAXY".equals(sub)) {
                Path lane = new Path();
                lane.addOval(new RectF(14f * u, 28f * u, 86f * u, 72f * u), Path.Direction.CW);
                JozveStampArt.paintWatercolorShape(c, lane, new RectF(14f * u, 28f * u, 86f * u, 72f * u),
                    JozveStampArt.PAL_LILAC, false, u, fill, glint, pulse);
                fill.setColor(JozveStampArt.PAL_LILAC[3]);
                fill.setStrokeWidth(2f * u);
                for (int arm = 0; arm < 2; arm++) {
                    Path spiral = new Path();
                    // Each arm has 36 points, with angle i*0.22 radians and radius i*u, and y is
                    // squashed by 0.58 to match the flattened disk. At i=35 the angle is 7.7 rad
                    // and the radius 35u, so the vertical reach is at most about 20.3u. Arm 1 is
                    // offset by π, which makes the two arms point-symmetric about the centre.
                    for (int i = 0; i < 36; i++) {
                        double fr = i * 0.22;
                        float rr = 1f * i * u;
                        float sx = 50f * u + (float) Math.cos(fr + arm * Math.PI) * rr;
                        float sy = 50f * u + (float) Math.sin(fr + arm * Math.PI) * rr * 0.58f;
                        if (i == 0) {
                            spiral.moveTo(sx, sy);
                        } else {
                            spiral.lineTo(sx, sy);
                        }
                    }
                    c.drawPath(spiral, fill);
                }
                JozveStampArt.drawSparkNode(c, 50f * u, 50f * u, 6.5f * u, u, fill, glint);
                return true;
            }
            if ("BH".equals(sub)) {
                Path disk = new Path();
                disk.addOval(new RectF(10f * u, 40f * u, 90f * u, 60f * u), Path.Direction.CW);
                JozveStampArt.paintWatercolorShape(c, disk, new RectF(10f * u, 40f * u, 90f * u, 60f * u),
                    JozveStampArt.PAL_AMBER, false, u, fill, glint, pulse);
                // The jets run up from y=36 to 10 and down from 64 to 90, starting just outside
                // the 14-radius core. The core is drawn last, in the pulse color, so it covers the
                // disk's middle.
                JozveStampArt.drawFilledArrow(c, 50f * u, 36f * u, 50f * u, 10f * u, 4.5f * u, fill, glint, JozveStampArt.PAL_LILAC[3]);
                JozveStampArt.drawFilledArrow(c, 50f * u, 64f * u, 50f * u, 90f * u, 4.5f * u, fill, glint, JozveStampArt.PAL_LILAC[3]);
                glint.setShader(null);
                glint.setColor(pulse);
                c.drawCircle(50f * u, 50f * u, 14f * u, glint);
                return true;
            }
            JozveStampArt.drawWatercolorSphere(c, 50f * u, 50f * u, 24f * u, pal, u, fill, glint, pulse);
            fill.setColor(JozveStampArt.PAL_AMBER[3]);
            fill.setStrokeWidth(2.2f * u);
            // Android measures arc angles clockwise from 3 o'clock. Sweeping 220° from -20°
            // therefore covers the lower half of the ellipse plus 20° past each side. Because it
            // is drawn after the sphere, the ring appears in front of it.
            c.drawArc(new RectF(10f * u, 40f * u, 90f * u, 62f * u), -20f, 220f, false, fill);
            return true;
        }
        // The globe radius 33 spans 17..83. The meridian oval and the equator line use that same
        // span, and the two arrows point in opposite directions at y 34 and y 66.
        JozveStampArt.drawWatercolorSphere(c, 50f * u, 50f * u, 33f * u, pal, u, fill, glint, pulse);
        fill.setColor(0x55162642);
        c.drawOval(new RectF(32f * u, 17f * u, 68f * u, 83f * u), fill);
        c.drawLine(17f * u, 50f * u, 83f * u, 50f * u, fill);
        JozveStampArt.drawFilledArrow(c, 24f * u, 34f * u, 74f * u, 34f * u, 4f * u, fill, glint, JozveStampArt.PAL_TERRA[2]);
        JozveStampArt.drawFilledArrow(c, 74f * u, 66f * u, 24f * u, 66f * u, 4f * u, fill, glint, JozveStampArt.PAL_COBALT[3]);
        return true;
    }

}
