/*
 * Draws small science-themed diagrams onto an Android Canvas, with every coordinate laid out on a
 * 100-by-100 unit grid and multiplied by the scale S. drawGraph splits an ASpec's spec into a
 * family and an argument and runs exactly one branch for that family. Plain lines are drawn
 * directly with the stroke paint, while fills, spheres, tubes and arrows go through JozveStampArt
 * helpers with int[] palettes. The caller's paints st, fl and tp are changed in place (color,
 * width, shader), and those changes stay after the call. drawFractalTree draws the recursive
 * branches for FRAC specs that are neither KOCH nor CARPET.
 */
package ir.jalderex.cornellnotes;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

final class ScienceStampPackAtlas {

    /**
     * Holder whose spec field is read by drawGraph as "FAMILY:ARG"; all fields are final and set
     * once in the constructor.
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
     * Draws a graph-theory sketch described by a "FAMILY:ARG" spec
     * (COMPLETE / CYCLE / WHEEL / STAR / NN / QCIRC / FRAC / TREE / VENN / NET; any other
     * family draws four boxes joined by arrows). Always returns true.
     */
    private static boolean drawGraph(Canvas cv, ASpec a, int[] P, float S,
                              Paint st, Paint fl, Paint tp, int ink) {
        // Only the first two colon-separated parts are used; with no colon the argument becomes
        // the empty string.
        String[] p = a.spec.split(":");
        String fam = p[0];
        String arg = p.length > 1 ? p[1] : "";
        if ("COMPLETE".equals(fam) || "CYCLE".equals(fam) || "WHEEL".equals(fam)
                || "STAR".equals(fam)) {
            // The vertex count is clamped to 3..9, so an argument of 1 gives 3 and 20 gives 9.
            int n = Math.max(3, Math.min(9, pi(arg, 5)));
            float cx = 50f * S, cy = 50f * S;
            float[] x = new float[n], y = new float[n];
            for (int i = 0; i < n; i++) {
                // Starting at -90 degrees puts vertex 0 at the top; for n=4 the vertices land at
                // (50,16), (84,50), (50,84) and (16,50) before scaling.
                double ang = Math.toRadians(i * (360.0 / n) + -90.0);
                x[i] = ((float) Math.cos(ang) * 34f + 50f) * S;
                y[i] = ((float) Math.sin(ang) * 34f + 50f) * S;
            }
            st.setColor(P[3]);
            // Thins the caller's stroke to 90% but not below 1.1*S; the new width stays on st
            // after return.
            st.setStrokeWidth(Math.max(1.1f * S, st.getStrokeWidth() * 0.9f));
            if ("COMPLETE".equals(fam)) {
                for (int i = 0; i < n; i++)
                    for (int j = i + 1; j < n; j++)
                        cv.drawLine(x[i], y[i], x[j], y[j], st);
            } else if ("CYCLE".equals(fam) || "WHEEL".equals(fam)) {
                for (int i = 0; i < n; i++)
                    cv.drawLine(x[i], y[i], x[(i + 1) % n], y[(i + 1) % n], st);
            }
            if ("WHEEL".equals(fam) || "STAR".equals(fam)) {
                for (int i = 0; i < n; i++) {
                    cv.drawLine(cx, cy, x[i], y[i], st);
                }
                // The hub sphere is drawn after the spokes so it covers their inner ends.
                JozveStampArt.drawWatercolorSphere(cv, cx, cy, 6.2f * S, JozveStampArt.PAL_TERRA,
                        S, st, fl, ink);
            }
            // Vertices are painted last so each sphere hides the line ends meeting it.
            for (int i = 0; i < n; i++)
                JozveStampArt.drawWatercolorSphere(cv, x[i], y[i], 5.6f * S, P,
                        S, st, fl, ink);
            return true;
        }
        if ("QCIRC".equals(fam)) {
            String[] gates = arg.isEmpty() ? "H,X,M".split(",") : arg.split(",");
            // Three or more gates give three wires, fewer give two; the wires sit at y 26, 50 and
            // 74.
            int wires = Math.min(3, Math.max(2, gates.length >= 3 ? 3 : 2));
            for (int w = 0; w < wires; w++) {
                float y = (26 + w * 24) * S;
                JozveStampArt.drawTubularBond(cv, 8f * S, y, 92f * S, y, 1, S, st, ink);
            }
            // Only the first three gates are drawn, at x 24, 50 and 76, and gate i sits on wire i
            // % wires.
            for (int i = 0; i < Math.min(3, gates.length); i++) {
                float x = (24 + i * 26) * S, y = (26 + (i % wires) * 24) * S;
                // A CNOT draws a control dot on wire 0 at y 26, a vertical line down to 58, and a
                // target sphere with a crossbar on wire 1 at y 50.
                if ("CNOT".equals(gates[i])) {
                    JozveStampArt.drawSparkNode(cv, x, 26f * S, 4f * S, S, st, fl);
                    cv.drawLine(x, 26f * S, x, 58f * S, st);
                    JozveStampArt.drawWatercolorSphere(cv, x, 50f * S, 8.5f * S, JozveStampArt.PAL_COBALT,
                            S, st, fl, ink);
                    float r = 6f * S;
                    cv.drawLine(x - r, 50f * S, x + r, 50f * S, st);
                } else {
                    Path b = new Path();
                    b.addRoundRect(new RectF(x - 10f * S, y - 10f * S,
                            x + 10f * S, y + 10f * S), 4f * S, 4f * S, Path.Direction.CW);
                    JozveStampArt.paintWatercolorShape(cv, b, new RectF(x - 10f * S, y - 10f * S,
                            x + 10f * S, y + 10f * S), i % 2 == 0 ? P : JozveStampArt.PAL_AMBER, true, S, st, fl,
                            ink);
                    tp.setColor(ink);
                    tp.setTextSize(9.5f * S);
                    cv.drawText(gates[i], x, y + 3.5f * S, tp);
                }
            }
            return true;
        }
        if ("FRAC".equals(fam)) {
            if ("KOCH".equals(arg)) {
                float s = 50f * S, size = 34f * S;
                // Two three-sided poly paths, rotated -90 and 90 degrees around the same centre,
                // overlap into a six-pointed outline.
                Path k1 = poly(s, s, size, 3, -90f), k2 = poly(s, s, size, 3, 90f);
                JozveStampArt.paintWatercolorShape(cv, k1, new RectF(16f * S, 16f * S, 84f * S, 84f * S), P, false,
                        S, st, fl, ink);
                JozveStampArt.paintWatercolorShape(cv, k2, new RectF(16f * S, 16f * S, 84f * S, 84f * S),
                        JozveStampArt.PAL_SKY, false, S, st, fl, ink);
            } else if ("CARPET".equals(arg)) {
                Path c = new Path();
                c.addRect(14f * S, 14f * S, 86f * S, 86f * S, Path.Direction.CW);
                JozveStampArt.paintWatercolorShape(cv, c, new RectF(14f * S, 14f * S, 86f * S, 86f * S), P, true,
                        S, st, fl, ink);
                // Clears the shader so the solid color fills the holes instead of the gradient.
                fl.setShader(null);
                fl.setColor(0xfffffdf7);
                cv.drawRect(38f * S, 38f * S, 62f * S, 62f * S, fl);
                cv.drawRect(38f * S, 38f * S, 62f * S, 62f * S, st);
                // The eight small 8-unit holes start at 21, 46 and 71 on each axis, and the centre
                // cell is skipped because the large 38..62 hole already covers it.
                for (int r2 = 0; r2 < 3; r2++) {
                    int rr = 21 + (r2 * 25);
                    for (int c2 = 0; c2 < 3; c2++) {
                        int cc = 21 + (c2 * 25);
                        if (r2 == 1 && c2 == 1) continue;
                        cv.drawRect(rr * S, cc * S, (rr + 8) * S, (cc + 8) * S, fl);
                        cv.drawRect(rr * S, cc * S, (rr + 8) * S, (cc + 8) * S, st);
                    }
                }
            } else { // fractal tree
                st.setColor(P[3]);
                // Depth 4 draws 1+2+4+8 = 15 segments, and the trunk of 24 units shrinks to about
                // 17.3, 12.4 and 9.0.
                drawFractalTree(cv, st, 50f * S, 86f * S, -90, 24f * S, 4, S);
            }
            return true;
        }
        if ("TREE".equals(fam)) {
            // Seven nodes form a complete binary tree, so the children of node k are 2k+1 and
            // 2k+2, which matches the edge list.
            float[][] nodes = {{50, 18}, {27, 46}, {73, 46}, {15, 76},
                    {39, 76}, {61, 76}, {85, 76}};
            int[][] edges = {{0, 1}, {0, 2}, {1, 3}, {1, 4}, {2, 5}, {2, 6}};
            for (int[] e : edges)
                JozveStampArt.drawTubularBond(cv, nodes[e[0]][0] * S, nodes[e[0]][1] * S,
                        nodes[e[1]][0] * S, nodes[e[1]][1] * S, 1, S, st, ink);
            for (int i = 0; i < nodes.length; i++) {
                // With "RB", colors alternate by index (odd nodes terra, even nodes slate), not by
                // depth; otherwise the root is amber and the rest use P.
                int[] palette = "RB".equals(arg)
                        ? (i % 2 == 1 ? JozveStampArt.PAL_TERRA : JozveStampArt.PAL_SLATE)
                        : (i == 0 ? JozveStampArt.PAL_AMBER : P);
                JozveStampArt.drawWatercolorSphere(cv, nodes[i][0] * S, nodes[i][1] * S,
                        7.6f * S, palette, S, st, fl, ink);
            }
            return true;
        }
        if ("VENN".equals(fam)) {
            // The set count is clamped to 2..4, which keeps i inside the four-entry venn array.
            int sets = Math.max(2, Math.min(4, pi(arg, 3)));
            int[][] venn = {JozveStampArt.PAL_COBALT, JozveStampArt.PAL_TERRA, JozveStampArt.PAL_EMERALD,
                    JozveStampArt.PAL_AMBER};
            for (int i = 0; i < sets; i++) {
                double ang = -Math.PI / 2 + i * (2 * Math.PI / sets);
                float cx = (50f + 14f * (float) Math.cos(ang)) * S;
                float cy = (50f + 14f * (float) Math.sin(ang)) * S;
                // The gradient runs from palette entry 0 to entry 2, with their alpha replaced by
                // 0x88 and 0x66 so overlapping circles stay see-through.
                fl.setShader(new RadialGradient(cx - 8f * S, cy - 8f * S, 30f * S,
                        new int[]{(venn[i][0] & 0x00ffffff) | 0x88000000,
                                (venn[i][2] & 0x00ffffff) | 0x66000000}, null, Shader.TileMode.CLAMP));
                cv.drawCircle(cx, cy, 24f * S, fl);
                fl.setShader(null);
                st.setColor(ink);
                cv.drawCircle(cx, cy, 24f * S, st);
            }
            return true;
        }
        if ("NET".equals(fam)) {
            if ("CLOUD".equals(arg)) {
                Path cloud = new Path();
                cloud.addRoundRect(new RectF(16f * S, 42f * S, 84f * S, 70f * S), 14f * S, 14f * S,
                        Path.Direction.CW);
                cloud.addCircle(36f * S, 42f * S, 16f * S, Path.Direction.CW);
                cloud.addCircle(58f * S, 36f * S, 18f * S, Path.Direction.CW);
                // The bounds start at y 18 because the top circle (centre 36, radius 18) reaches
                // that high.
                JozveStampArt.paintWatercolorShape(cv, cloud, new RectF(16f * S, 18f * S, 84f * S, 70f * S), P, true,
                        S, st, fl, ink);
                JozveStampArt.drawSparkNode(cv, 50f * S, 52f * S, 4f * S, S, st, fl);
            } else {
                // Four 13-unit bars stacked at y 16, 34, 52 and 70, alternating between P and
                // amber.
                for (int i = 0; i < 4; i++) {
                    float y = (16 + i * 18) * S;
                    Path b = new Path();
                    b.addRoundRect(new RectF(14f * S, y, 86f * S, y + 13f * S), 5f * S, 5f * S,
                            Path.Direction.CW);
                    JozveStampArt.paintWatercolorShape(cv, b, new RectF(14f * S, y, 86f * S, y + 13f * S),
                            i % 2 == 0 ? P : JozveStampArt.PAL_AMBER, false, S, st, fl, ink);
                }
            }
            return true;
        }
        if ("NN".equals(fam)) {
            String[] layers = arg.isEmpty() ? "3,4,2".split(",") : arg.split(",");
            // At most five layers are used, and each layer holds 1..5 nodes.
            int layerCount = Math.min(5, layers.length);
            float left = 14f * S, top = 20f, span = 60f;
            // Math.max keeps a one-layer net from dividing by zero; three layers give a spacing of
            // 36*S, so the columns sit at x 14, 50 and 86.
            float rr = 5.6f * S, spacing = 72f * S / Math.max(1, layerCount - 1);
            float[][] prev = null;
            for (int i = 0; i < layerCount; i++) {
                int nn = Math.max(1, Math.min(5, pi(layers[i], 3)));
                float[][] pos = new float[nn][2];
                float lx = left + i * (spacing);
                for (int j = 0; j < nn; j++) {
                    pos[j][0] = lx;
                    // Nodes spread evenly over y 20..80, and a single node is centred at 50, which
                    // also avoids dividing by nn-1 = 0.
                    pos[j][1] = (nn == 1 ? 50f : top + j * (span / (nn - 1))) * S;
                    if (prev != null) {
                        st.setColor(0x55162642);
                        st.setStrokeWidth(Math.max(0.8f * S, 0.95f * S));
                        // Each node connects to every node of the previous layer; all edges are
                        // drawn in this first pass so the spheres from the second pass cover the
                        // line ends.
                        for (float[] o : prev)
                            cv.drawLine(o[0], o[1], pos[j][0], pos[j][1], st);
                    }
                }
                prev = pos;
            }
            // Repeats the first pass's node positions; the input layer is cobalt, the output layer
            // terra and the hidden layers use P.
            for (int i = 0; i < layerCount; i++) {
                int nn = Math.max(1, Math.min(5, pi(layers[i], 3)));
                float lx = left + i * (spacing);
                int[] pal = i == 0 ? JozveStampArt.PAL_COBALT : (i == layerCount - 1 ? JozveStampArt.PAL_TERRA : P);
                for (int j = 0; j < nn; j++)
                    JozveStampArt.drawWatercolorSphere(cv, lx, (nn == 1 ? 50f : top + j * (span / (nn - 1))) * S,
                            rr, pal, S, st, fl, ink);
            }
            return true;
        }
        // any other family: four boxes joined by arrows
        float[][] boxes = {{12f, 16f}, {60f, 16f}, {12f, 62f}, {60f, 62f}};
        float head = 4.2f * S;
        JozveStampArt.drawFilledArrow(cv, 40f * S, 27f * S, 59f * S, 27f * S, head, st, fl,
                JozveStampArt.PAL_TERRA[2]);
        JozveStampArt.drawFilledArrow(cv, 26f * S, 38f * S, 26f * S, 61f * S, head, st, fl, P[3]);
        JozveStampArt.drawFilledArrow(cv, 74f * S, 38f * S, 74f * S, 61f * S, head, st, fl, P[3]);
        JozveStampArt.drawFilledArrow(cv, 40f * S, 73f * S, 59f * S, 73f * S, head, st, fl,
                JozveStampArt.PAL_EMERALD[2]);
        for (int i = 0; i < 4; i++) {
            RectF box = new RectF(boxes[i][0] * S, boxes[i][1] * S, (boxes[i][0] + 28f) * S,
                    (boxes[i][1] + 22f) * S);
            Path b = new Path();
            b.addRoundRect(box, 6f * S, 6f * S, Path.Direction.CW);
            JozveStampArt.paintWatercolorShape(cv, b, box,
                    i == 0 ? JozveStampArt.PAL_COBALT : i == 3 ? JozveStampArt.PAL_EMERALD : P, true, S,
                    st, fl, ink);
        }
        return true;
    }

    /**
     * Each call draws one segment from (x,y) at angle ang and then recurses twice from its end at
     * plus and minus 27 degrees with 72% of the length, stopping when depth reaches 0.
     */
    private static void drawFractalTree(Canvas cv, Paint st, float x, float y,
                                         double ang, float len, int depth, float S) {
        if (depth <= 0) return;
        // The stroke width scales with depth (2.88*S at depth 4) but never drops below 0.8*S, so
        // depth 1 is drawn at 0.8*S rather than 0.72*S.
        st.setStrokeWidth(Math.max(0.8f * S, (depth) * 0.72f * S));
        float x2 = x + (float) Math.cos(Math.toRadians(ang)) * len;
        float y2 = y + (float) Math.sin(Math.toRadians(ang)) * len;
        cv.drawLine(x, y, x2, y2, st);
        drawFractalTree(cv, st, x2, y2, ang - 27, len * 0.72f, depth - 1, S);
        drawFractalTree(cv, st, x2, y2, ang + 27, len * 0.72f, depth - 1, S);
    }
}
