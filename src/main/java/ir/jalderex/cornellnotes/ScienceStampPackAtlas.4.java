/*
 * Draws science-themed stamp motifs onto an Android Canvas in a 100-by-100 design grid, where
 * every coordinate is multiplied by the scale u. drawPoly3D splits an ASpec's spec into KIND and
 * variant, and that choice selects one of several motifs: a polygon, a star polygon, a prism,
 * pyramid or frustum, a lattice cell, a knot, torus or globe, or a default nested polygon. It
 * builds Paths from fixed grid numbers and hands fills, spheres and bonds to the JozveStampArt
 * helpers, along with the palette p and the tint. The shared Paint objects paint and wm are
 * changed along the way (colour, stroke width, shader), so callers see them in their last state.
 */
package ir.jalderex.cornellnotes;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

final class ScienceStampPackAtlas {

    /* one icon family: generator id, its spec, base colour, label */
    static final class ASpec {
        /**
         * spec holds the "KIND:variant" text that drawPoly3D splits on ':' and then, for stars, on
         * '/'.
         */
        final String engine, spec; final int tint; final String label;
        ASpec(String engine, String spec, int tint, String label) {
            this.engine = engine; this.spec = spec; this.tint = tint; this.label = label;
        }
    }

    /**
     * Draws a three-dimensional geometry motif chosen by its "KIND:variant" spec.
     * Always returns true.
     */
    private static boolean drawPoly3D(Canvas cv, ASpec a, int[] p, float u, Paint paint,
            Paint wm, Paint lab, int tint) {
        // Without a colon the array has one element and v becomes empty. With extra colons, as in
        // "A:B:C", only "B" is used as the variant.
        String[] t = a.spec.split(":");
        String kind = t[0];
        String v = t.length > 1 ? t[1] : "";
        if ("NGON".equals(kind)) {
            // Whatever pi returns for v, the clamp keeps n within 3..20. For example, 40 becomes
            // 20.
            int n = Math.max(3, Math.min(20, pi(v, 12)));
            float cx = 50f * u, cy = cx;
            Path pg = poly(cx, cy, 36f * u, n, -90f);
            // The bounds 14..86 enclose the radius-36 shape centred at (50,50).
            RectF b = new RectF(14f * u, 14f * u, 86f * u, 86f * u);
            JozveStampArt.paintWatercolorShape(cv, pg, b, p, true, u, paint, wm, tint);
            JozveStampArt.drawMiniBadge(cv, cx, cy, "n=" + n, p, u, paint, wm, lab);
        } else if ("STAR".equals(kind)) {
            // A variant such as "7/3" gives n 7 and s 3. n is clamped to 5..16, and s is at least
            // 2.
            String[] pq = v.split("/");
            int n = Math.max(5, Math.min(16, pi(pq[0], 5)));
            int s = pq.length > 1 ? Math.max(2, pi(pq[1], 2)) : 2;
            Path st = new Path();
            // step walks the vertices s at a time, modulo n. For 5/2 the visit order is 0, 2, 4,
            // 1, 3, and then step wraps to 0 at i 4, which closes the contour.
            for (int i = 0, step = 0; i <= n; i++) {
                // The -90 degree offset puts the first vertex at the top, because Canvas y grows
                // downward.
                double ang = Math.toRadians(step * (360d / n) + -90d);
                float x = ((float) Math.cos(ang) * 35f + 50f) * u;
                float y = ((float) Math.sin(ang) * 35f + 50f) * u;
                if (i == 0) st.moveTo(x, y); else st.lineTo(x, y);
                step = (step + s) % n;
                if (step == 0 && i < n) { st.close(); step = i + 1; }
            }
            RectF b = new RectF(15f * u, 15f * u, 85f * u, 85f * u);
            JozveStampArt.paintWatercolorShape(cv, st, b, p, false, u, paint, wm, tint);
            JozveStampArt.drawSparkNode(cv, 50f * u, 50f * u, 3.5f * u, u, paint, wm);
        } else if ("PRISM".equals(kind) || "PYRAMID".equals(kind) || "FRUSTUM".equals(kind)) {
            // The side count is clamped to 3..10, and 6 is passed to pi as its second argument.
            int sides = Math.max(3, Math.min(10, pi(v, 6)));
            // Despite its name, topRy is the y (72) of the lower base ellipse, which has radii 30
            // by 11.
            float cx = 50f * u, topRy = 72f * u, baseRx = 30f * u, baseRy = 11f * u;
            /* the base face, receding behind the rim */
            Path baseFace = polySquash(cx, topRy, baseRx, baseRy, sides);
            // The base is painted first so that the lateral faces drawn next cover its upper part.
            JozveStampArt.paintWatercolorShape(cv, baseFace, new RectF(20f * u, 60f * u,
                    80f * u, 84f * u), p, true, u, paint, wm, tint);
            if ("PYRAMID".equals(kind)) {
                float apex = 16f * u;
                Path lat = new Path();
                lat.moveTo(cx, apex);
                lat.lineTo(80f * u, topRy);
                lat.lineTo(20f * u, topRy);
                lat.close();
                JozveStampArt.paintWatercolorShape(cv, lat, new RectF(20f * u, apex, 80f * u, topRy),
                        p, true, u, paint, wm, tint);
                // Each edge runs from the apex at y 16 to a point on the 30-by-11 ellipse about
                // (50,72), which matches baseRx and baseRy.
                for (int i = 0; i < sides; i++) { /* apex line */
                    double g = i * (2d * Math.PI / sides);
                    cv.drawLine(cx, apex, ((float) Math.cos(g) * 30f + 50f) * u,
                            ((float) Math.sin(g) * 11f + 72f) * u, paint);
                }
            } else { /* prism or frustum: side wall, then its top face */
                // topFace is already scaled by u. A prism uses the base radius 30, giving vertical
                // walls, while a frustum narrows to 18.
                float topFace = "FRUSTUM".equals(kind) ? 18f * u : baseRx;
                // baseY (28) is the y of the upper face, not the base.
                float baseY = 28f * u;
                Path side = new Path();
                side.moveTo(cx - topFace, baseY);
                side.lineTo(cx + topFace, baseY);
                side.lineTo(80f * u, topRy);
                side.lineTo(20f * u, topRy);
                side.close();
                JozveStampArt.paintWatercolorShape(cv, side, new RectF(20f * u, baseY, 80f * u, topRy),
                        p, true, u, paint, wm, tint);
                // The 0.36 squash gives a prism top about 30×0.36 = 10.8 tall, close to the base's
                // 11. A frustum top comes out at 6.48.
                Path tf = polySquash(cx, baseY, topFace, 0.36f * topFace, sides);
                JozveStampArt.paintWatercolorShape(cv, tf, new RectF(cx - topFace, 18f * u,
                        cx + topFace, 38f * u), JozveStampArt.PAL_SLATE, false, u, paint, wm, tint);
                for (int i = 0; i < sides; i++) { /* side edges */
                    double g = i * (2d * Math.PI / sides);
                    // The top ends use topFace, which is already in pixels. The bottom ends are
                    // grid units multiplied by u.
                    cv.drawLine(cx + (float) Math.cos(g) * topFace, baseY + (float) Math.sin(g) * topFace * 0.36f,
                            ((float) Math.cos(g) * 30f + 50f) * u, ((float) Math.sin(g) * 11f + 72f) * u, paint);
                }
            }
        } else if ("BRAVAIS".equals(kind) || "CRYSTAL".equals(kind)) {
            /* the lattice cell: receding back edges, atoms inside at 3D shade */
            float skew = v.equals("MONO") || v.equals("BMONO") || v.equals("TRIC")
                    || v.equals("RHOMB") ? 10f : 0f;
            // Most cells use height 38. With TET or BTET the cell is 46 tall.
            float h = v.equals("TET") || v.equals("BTET") ? 46f : 38f; // c != a on tetragonal cells
            /* corners: front face at y 34..34+h; the back face is that face
               sheared by 'skew' and stepped back in depth to y 18..18+h */
            float[][] f = { {20f, 34f}, {60f, 34f}, {60f - .4f * skew, 34f + h},
                    {20f - .4f * skew, 34f + h} };
            // The back face shifts right by skew at its top and by 0.6×skew at its bottom. With
            // skew 10, its top-left corner sits at x 46.
            float[][] bk = { {36f + skew, 18f}, {76f + skew, 18f},
                    {76f + .6f * skew, 18f + h}, {36f + .6f * skew, 18f + h} };
            Path cell = new Path();
            cell.moveTo(f[0][0] * u, f[0][1] * u);
            for (int i = 1; i < 4; i++) cell.lineTo(f[i][0] * u, f[i][1] * u);
            cell.close();
            JozveStampArt.paintWatercolorShape(cv, cell, new RectF(18f * u, 34f * u, 62f * u, (34f + h) * u),
                    p, true, u, paint, wm, tint);
            /* the four back edges receding, then the front-to-back bridges */
            for (int i = 0; i < 4; i++) {
                // j wraps, so corner 3 links back to corner 0 and closes the back rectangle.
                int j = (i + 1) % 4;
                JozveStampArt.drawTubularBond(cv, bk[i][0] * u, bk[i][1] * u, bk[j][0] * u, bk[j][1] * u, 1, u, paint, tint);
                JozveStampArt.drawTubularBond(cv, f[i][0] * u, f[i][1] * u, bk[i][0] * u, bk[i][1] * u, 1, u, paint, tint);
            }
            // The back atoms are drawn before the front ones and smaller (4.4 against 5.2), so the
            // front atoms overlap them.
            for (float[] c : bk) JozveStampArt.drawWatercolorSphere(cv, c[0] * u, c[1] * u, 4.4f * u, JozveStampArt.PAL_TEAL, u, paint, wm, tint); // receding
            for (float[] c : f) JozveStampArt.drawWatercolorSphere(cv, c[0] * u, c[1] * u, 5.2f * u, p, u, paint, wm, tint);
            /* the centring motif named after its lane */
            if (v.contains("BCC") || v.contains("BTET") || v.contains("BORTH") || v.equals("CSCL"))
                JozveStampArt.drawWatercolorSphere(cv, 48f * u, (h * .5f + 26f) * u, 7.2f * u, JozveStampArt.PAL_TERRA, u, paint, wm, tint);
            else if (v.contains("FCC") || v.contains("FORTH") || v.equals("NACL") || v.equals("DIAM")) {
                // These six face atoms use fixed coordinates and do not follow h or skew.
                float[][] fc = { {40f, 53f}, {56f, 37f}, {48f, 26f},
                        {48f, 64f}, {28f, 45f}, {68f, 45f} };
                for (float[] c : fc) JozveStampArt.drawWatercolorSphere(cv, c[0] * u, c[1] * u, 4.6f * u, JozveStampArt.PAL_TERRA, u, paint, wm, tint);
            } else if (v.contains("CORTH") || v.contains("BMONO"))
                for (float s = 0; s <= 1.001f; s += 1f) JozveStampArt.drawWatercolorSphere(cv, 48f * u, (h * s + 26f) * u,
                        5.2f * u, JozveStampArt.PAL_AMBER, u, paint, wm, tint); // the one-axis deck
        } else if ("KNOT".equals(kind) || "TORUS".equals(kind) || "SURFACE".equals(kind)) {
            if ("KNOT".equals(kind)) {
                /* a sampled closed curve in projected calculus parameterisation */
                Path kn = new Path();
                // Because i runs through seg inclusive, the last sample equals the first and the
                // curve meets itself without close().
                int seg = 100;
                for (int i = 0; i <= seg; i++) {
                    double ang = i * (Math.PI * 2d / seg), x, y;
                    // FIG8 reaches a radius of up to 3×10 = 30. The other curve's terms add to at
                    // most 3×11 = 33, so both stay within 50±33.
                    if ("FIG8".equals(v)) { x = (2.0 + Math.cos(2 * ang)) * Math.cos(3 * ang);
                        y = (2.0 + Math.cos(2 * ang)) * Math.sin(3 * ang); x *= 10; y *= 10; }
                    else { x = Math.sin(ang) + 2 * Math.sin(2 * ang); y = Math.cos(ang) - 2 * Math.cos(2 * ang); x *= 11; y *= 11; }
                    float sx = ((float) x + 50f) * u, sy = ((float) y + 50f) * u;
                    if (i == 0) kn.moveTo(sx, sy); else kn.lineTo(sx, sy);
                }
                /* a wide band in the tint, then the palette strand over it */
                paint.setColor(tint); paint.setStrokeWidth(4.8f * u); cv.drawPath(kn, paint);
                // p must hold at least two colours, and the thinner stroke sits centred on the
                // wider tint band.
                paint.setColor(p[1]); paint.setStrokeWidth(2.4f * u); cv.drawPath(kn, paint);
            } else if ("TORUS".equals(kind)) {
                Path to = new Path();
                to.addOval(new RectF(10f * u, 24f * u, 90f * u, 76f * u), Path.Direction.CW);
                JozveStampArt.paintWatercolorShape(cv, to, new RectF(10f * u, 24f * u, 90f * u, 76f * u), p, true, u, paint, wm, tint);
                // Clearing the shader makes the hole a flat fill over the watercolour body. It is
                // then outlined with paint.
                wm.setShader(null); wm.setColor(0xFFFFFDF7); /* the through-hole: warm paper */
                cv.drawOval(new RectF(34f * u, 40f * u, 66f * u, 60f * u), wm);
                cv.drawOval(new RectF(34f * u, 40f * u, 66f * u, 60f * u), paint);
                // The 0x55 alpha keeps the middle ring faint over the fill.
                paint.setColor(0x55162642); /* the tube's middle ring */
                cv.drawOval(new RectF(22f * u, 32f * u, 78f * u, 68f * u), paint);
            } else { /* SURFACE: a 3D-shaded globe with its grid */
                JozveStampArt.drawWatercolorSphere(cv, 50f * u, 50f * u, 34f * u, p, u, paint, wm, tint);
                paint.setColor(0x66162642);
                // Three ellipses, each 64 wide and 14 tall, are centred on rows 36, 50 and 64.
                for (int row : new int[] { 36, 50, 64 })
                    cv.drawOval(new RectF(18f * u, (row - 7) * u, 82f * u, (row + 7) * u), paint);
            }
        } else { /* other kinds: a polyhedron outline whose side count follows the
             variant (DODECA, ICOSA, OCTA, else eight), with an inner face bonded to its rim */
            int n = "DODECA".equals(v) ? 10 : ("ICOSA".equals(v) ? 6 : ("OCTA".equals(v) ? 4 : 8));
            float cx = 50f * u, cy = 50f * u, rr = 35f * u;
            Path pg = poly(cx, cy, rr, n, -90f);
            RectF b = new RectF(15f * u, 15f * u, 85f * u, 85f * u);
            JozveStampArt.paintWatercolorShape(cv, pg, b, p, true, u, paint, wm, tint);
            // rin is in grid units and is multiplied by u wherever it is used, unlike rr.
            float rin = 17f;
            // The inner count is half the outer, but at least 3. DODECA gives 5, ICOSA and OCTA
            // give 3, and the default gives 4.
            int ni = Math.max(3, n / 2);
            JozveStampArt.paintWatercolorShape(cv, poly(cx, cy, rin * u, ni, -90f),
                    new RectF(33f * u, 33f * u, 67f * u, 67f * u), JozveStampArt.PAL_AMBER, false, u, paint, wm, tint);
            for (int i = 0; i < ni; i++) {
                double ang0 = Math.toRadians(i * (360d / ni) + -90d);
                // ang1 advances two outer vertices per inner one, so inner vertex i bonds to outer
                // vertex 2i. With n 10, that means outer vertices 0, 2, 4, 6 and 8.
                double ang1 = Math.toRadians(i * 2 * (360d / n) + -90d);
                JozveStampArt.drawTubularBond(cv, ((float) Math.cos(ang0) * rin + 50f) * u, ((float) Math.sin(ang0) * rin + 50f) * u,
                        ((float) Math.cos(ang1) * 35f + 50f) * u, ((float) Math.sin(ang1) * 35f + 50f) * u, 1, u, paint, tint);
            }
        }
        // Every kind, including unknown ones handled by the default branch, returns true.
        return true;
    }

}
