/*
 * Draws science-themed stamp art onto an Android Canvas inside a 100-unit design square that every
 * coordinate multiplies by s. Each drawing is driven by an ASpec whose semicolon-separated spec
 * string is parsed here. drawBohr renders an atom with electron shells. drawCurve chooses a
 * drawing family from the function name, and for ordinary plots it samples evalCurve across x in
 * [0, 1]. Both share the caller's line, fill and ink paints, overwriting their color, stroke width
 * and shader, and pass shading and badges to JozveStampArt helpers.
 */
package ir.jalderex.cornellnotes;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

final class ScienceStampPackAtlas {

    /**
     * Immutable record of a stamp request; within this class only spec is read, and engine, tint
     * and label are carried for other code.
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
     * Expects spec "Z;name;shells", for example "8;O;2,6", and returns false without drawing when
     * fewer than three fields exist. For n=2 shells, delta is (40-16)s/1 = 24s, so the rings sit
     * at radii 16s and 40s; with 7 shells, delta is 4s.
     */
    private static boolean drawBohr(Canvas c, ASpec t, int[] pal, float s,
                                    Paint line, Paint fill, Paint ink, int green) {
        String[] p = t.spec.split(";");
        if (p.length < 3) return false;
        String z = p[0];
        String name = p[1];
        String[] shells = p[2].split(",");
        // Only the first seven shell entries are drawn, and any extra entries are ignored.
        int n = Math.min(7, shells.length);
        float r0 = 16f * s;
        float r1 = 40f * s;
        // The n<=1 guard avoids dividing by zero, and a lone shell is then drawn at a fixed radius
        // of 30s.
        float delta = n <= 1 ? 0f : (r1 - r0) / (n - 1);
        for (int i = 0; i < n; i++) {
            float r = n == 1 ? 30f * s : r0 + i * delta;
            // The outermost drawn ring is styled as the valence shell, with palette color pal[3],
            // a heavier stroke and terra-colored electrons.
            boolean valence = i == n - 1;
            line.setColor(valence ? pal[3] : 0x66162642);
            line.setStrokeWidth(valence ? Math.max(1.2f * s, line.getStrokeWidth() * 0.9f)
                    : Math.max(0.75f * s, 0.85f * s));
            c.drawCircle(50f * s, 50f * s, r, line);
            // The count is clamped to 0..32, so a negative or fallback value draws no dots.
            int electrons = Math.min(32, Math.max(0, pi(shells[i], 0)));
            // At most 16 electrons are drawn per shell.
            int visualDots = Math.min(electrons, 16);
            // Dots shrink as shells are added: with n=2 the radius is (3.9-0.48)s = 3.42s, while
            // with n=7 it is 2.22s, which the floor raises to 2.3s.
            float dotRadius = Math.max(2.3f * s, (3.9f - n * 0.24f) * s);
            int[] shellPal = valence ? JozveStampArt.PAL_TERRA : JozveStampArt.PAL_TEAL;
            for (int e = 0; e < visualDots; e++) {
                // Electrons start at the top (-π/2) and are spaced evenly around the ring, and
                // each shell index adds 0.38 rad so dots on neighboring rings are staggered.
                double angle = -Math.PI / 2 + e * (Math.PI * 2 / Math.max(1, visualDots)) + i * 0.38;
                float ex = 50f * s + r * (float) Math.cos(angle);
                float ey = 50f * s + r * (float) Math.sin(angle);
                JozveStampArt.drawWatercolorSphere(c, ex, ey, dotRadius, shellPal, s, line, fill, green);
            }
        }
        // The nucleus radius of 11.5s stays inside the smallest ring of 16s, so it never touches
        // the shell lines.
        JozveStampArt.drawWatercolorSphere(c, 50f * s, 50f * s, 11.5f * s, pal, s, line, fill, green);
        ink.setColor(green);
        ink.setTextSize(9f * s);
        c.drawText(name, 50f * s, 53.2f * s, ink);
        // The atomic number is shown as a badge in the upper-left corner.
        JozveStampArt.drawMiniBadge(c, 19f * s, 15f * s, "Z=" + z, pal, s, line, fill, ink);
        return true;
    }

    /**
     * Spec is "FN;a;b;label", where a and b default to 1 when absent and the label defaults to
     * empty. Polar names are traced as parametric loops, PHASE_ names as fixed phase portraits,
     * POISSON/BINOM/HIST as seven bars and HYST as a closed loop. Every other name is plotted from
     * evalCurve. Always returns true.
     */
    private static boolean drawCurve(Canvas c, ASpec t, int[] pal, float s,
                                     Paint line, Paint fill, Paint ink, int green) {
        String[] p = t.spec.split(";");
        String fn = p[0];
        float a = p.length > 1 ? pf(p[1], 1f) : 1f;
        float b = p.length > 2 ? pf(p[2], 1f) : 1f;
        String label = p.length > 3 ? p[3] : "";
        // Any name starting with ROSE or SPIRAL counts as polar, but the loop matches only exact
        // names, so unmatched polar names, BUTTERFLY among them, fall through to the last formula.
        boolean polar = fn.startsWith("ROSE") || fn.startsWith("SPIRAL")
                || fn.equals("CARDIOID") || fn.equals("LIMACON")
                || fn.equals("LEMNI") || fn.equals("ASTROID")
                || fn.equals("LISSAJOUS") || fn.equals("BUTTERFLY");
        // The periodic flag changes the chart plate and, for sampled plots, removes the gradient
        // fill and the peak marker.
        boolean periodic = fn.equals("SIN") || fn.equals("COS") || fn.equals("TAN")
                || fn.equals("SINH") || fn.equals("TANH") || fn.equals("CUBIC")
                || fn.equals("RECIP") || fn.equals("SINC") || fn.equals("AM_MOD")
                || fn.equals("FM_MOD") || fn.equals("DAMPED") || fn.equals("BEATS")
                || fn.equals("HYST") || fn.startsWith("PHASE_");
        if (!polar) JozveStampArt.drawChartPlate(c, periodic, s, line, fill, green);
        Path path = new Path();
        Path fillPath = new Path();
        if (polar) {
            // Spirals run three full turns, and every other polar curve runs one.
            double maxTheta = Math.PI * 2;
            if (fn.startsWith("SPIRAL")) maxTheta = Math.PI * 6;
            float cx = 50f * s;
            float cy = 50f * s;
            float scale = 34f * s;
            // The inclusive bound gives 121 points, so the last point lands exactly on maxTheta.
            int steps = 120;
            for (int step = 0; step <= steps; step++) {
                double theta = maxTheta * step / steps;
                double radius;
                double x;
                double y;
                if (fn.equals("ROSE")) {
                    // The radius cos(aθ) can go negative, which plots the point on the opposite
                    // side; with a=3 this draws three petals.
                    radius = Math.cos(a * theta);
                    x = radius * Math.cos(theta);
                    y = radius * Math.sin(theta);
                } else if (fn.equals("SPIRAL_LOG")) {
                    // Chosen so the spiral ends near unit size: at θ=6π the radius is 0.04·e^3.20
                    // ≈ 0.98, which is about 33s on the canvas.
                    radius = 0.04 * Math.exp(0.17 * theta);
                    x = radius * Math.cos(theta);
                    y = radius * Math.sin(theta);
                } else if (fn.equals("SPIRAL_ARCH")) {
                    // The Archimedean radius grows linearly from 0 to exactly 1 at θ=6π.
                    radius = theta / (6.0 * Math.PI);
                    x = radius * Math.cos(theta);
                    y = radius * Math.sin(theta);
                } else if (fn.equals("CARDIOID")) {
                    radius = 0.55 * (1 + Math.cos(theta));
                    // The cardioid reaches x=1.1 at θ=0, and shifting it by -0.25 pulls that point
                    // to 0.85 so the shape sits nearer the center.
                    x = radius * Math.cos(theta) - 0.25;
                    y = radius * Math.sin(theta);
                } else if (fn.equals("LIMACON")) {
                    radius = 0.35 + 0.6 * Math.cos(theta);
                    x = radius * Math.cos(theta) - 0.15;
                    y = radius * Math.sin(theta);
                } else if (fn.equals("LEMNI")) {
                    // The shared denominator keeps both lobes of the figure-eight within x in [-1,
                    // 1].
                    double denominator = 1 + Math.sin(theta) * Math.sin(theta);
                    x = Math.cos(theta) / denominator;
                    y = Math.sin(theta) * Math.cos(theta) / denominator;
                } else if (fn.equals("ASTROID")) {
                    x = Math.pow(Math.cos(theta), 3);
                    y = Math.pow(Math.sin(theta), 3);
                } else if (fn.equals("LISSAJOUS")) {
                    x = Math.sin(a * theta + 0.6);
                    y = Math.sin(b * theta);
                } else {
                    // This is the fallback formula, with sine and cosine swapped so the curve is
                    // rotated; at θ=0, radial is (e-2)·0.24 ≈ 0.17, so the trace starts directly
                    // above the center.
                    double radial = Math.exp(Math.cos(theta)) - 2 * Math.cos(4 * theta);
                    radial *= 0.24;
                    x = radial * Math.sin(theta);
                    y = radial * Math.cos(theta);
                }
                float px = cx + scale * (float) x;
                // The y value is subtracted because canvas y grows downward, so positive math y
                // plots upward.
                float py = cy - scale * (float) y;
                if (step == 0) path.moveTo(px, py);
                else path.lineTo(px, py);
            }
            // Looping curves are painted as watercolor shapes within the 16..84 box, while spirals
            // are open and are only stroked.
            if (!fn.startsWith("SPIRAL")) {
                JozveStampArt.paintWatercolorShape(c, path,
                        new RectF(16f * s, 16f * s, 84f * s, 84f * s),
                        pal, false, s, line, fill, pal[3]);
            } else {
                line.setColor(pal[3]);
                line.setStrokeWidth(Math.max(line.getStrokeWidth(), 2.1f * s));
                c.drawPath(path, line);
            }
            JozveStampArt.drawSparkNode(c, 50f * s, 50f * s, 3.2f * s, s, line, fill);
        } else if (fn.startsWith("PHASE_")) {
            line.setColor(pal[3]);
            line.setStrokeWidth(Math.max(1.4f * s, line.getStrokeWidth()));
            if ("PHASE_CENTER".equals(fn)) {
                // The three concentric ellipses have vertical radii at 0.72 of their horizontal
                // radii, so 11 becomes 7.92.
                int[] ellipse = {11, 20, 29};
                for (int radius : ellipse) {
                    c.drawOval(new RectF((50 - radius) * s, (50 - radius * 0.72f) * s,
                            (50 + radius) * s, (50 + radius * 0.72f) * s), line);
                }
            } else if ("PHASE_SADDLE".equals(fn)) {
                // For each sign, one vertical and one horizontal quadratic curve run between
                // points 32 units out and bend toward a control point 6 units from the center.
                for (int sign : new int[]{-1, 1}) {
                    path = new Path();
                    path.moveTo((50 + sign * 32) * s, 20f * s);
                    path.quadTo((50 + sign * 6) * s, 50f * s, (50 + sign * 32) * s, 80f * s);
                    c.drawPath(path, line);

                    path = new Path();
                    path.moveTo(20f * s, (50 + sign * 32) * s);
                    path.quadTo(50f * s, (50 + sign * 6) * s, 80f * s, (50 + sign * 32) * s);
                    c.drawPath(path, line);
                }
            } else if ("PHASE_SPIRAL".equals(fn) || "PHASE_LIMIT".equals(fn)) {
                // The limit cycle draws a terra circle of radius 24 first, then restores pal[3] so
                // the spiral is stroked in the palette color.
                if ("PHASE_LIMIT".equals(fn)) {
                    line.setColor(JozveStampArt.PAL_TERRA[2]);
                    c.drawCircle(50f * s, 50f * s, 24f * s, line);
                    line.setColor(pal[3]);
                }
                // Over 52 points the radius shrinks from 31 to 4.48 units while θ reaches 17.85
                // rad, about 2.8 turns; path is still the empty Path created above.
                for (int i = 0; i < 52; i++) {
                    double theta = i * 0.35;
                    float radius = (31f - i * 0.52f) * s;
                    float px = 50f * s + (float) Math.cos(theta) * radius;
                    float py = 50f * s + (float) Math.sin(theta) * radius;
                    if (i == 0) path.moveTo(px, py);
                    else path.lineTo(px, py);
                }
                c.drawPath(path, line);
            } else {
                // Any other PHASE_ name gets eight arrows at 45° steps, each running from radius
                // 32 in to radius 10.
                for (int i = 0; i < 8; i++) {
                    double angle = i * Math.PI / 4;
                    float sx = 50f * s + 32f * s * (float) Math.cos(angle);
                    float sy = 50f * s + 32f * s * (float) Math.sin(angle);
                    float ex = 50f * s + 10f * s * (float) Math.cos(angle);
                    float ey = 50f * s + 10f * s * (float) Math.sin(angle);
                    JozveStampArt.drawFilledArrow(c, sx, sy, ex, ey, 3.6f * s, line, fill, pal[3]);
                }
            }
            JozveStampArt.drawSparkNode(c, 50f * s, 50f * s, 3.5f * s, s, line, fill);
        } else if (fn.equals("POISSON") || fn.equals("BINOM") || fn.equals("HIST")) {
            for (int i = 0; i < 7; i++) {
                // The bar heights follow a Gaussian centered on bar 2 for POISSON and on bar 3
                // otherwise. For the middle bar, position 0 gives height 54, and bar 0 gets
                // 54·e^-1.87 ≈ 8.3. The bars span x from 20 to 82.4.
                double position = (i - (fn.equals("POISSON") ? 2.0 : 3.0)) / 1.55;
                float height = (float) (54 * Math.exp(-0.5 * position * position));
                float left = (20f + i * 9.2f) * s;
                Path bar = new Path();
                bar.addRoundRect(new RectF(left, (82f - height) * s, left + 7.2f * s, 82f * s),
                        2f * s, 2f * s, Path.Direction.CW);
                JozveStampArt.paintWatercolorShape(c, bar,
                        new RectF(left, (82f - height) * s, left + 7.2f * s, 82f * s),
                        pal, false, s, line, fill, green);
            }
        } else if (fn.equals("HYST")) {
            // Two cubic arcs between (18,72) and (82,28), one bulging each way, close into the
            // hysteresis loop.
            path.moveTo(18f * s, 72f * s);
            path.cubicTo(48f * s, 72f * s, 54f * s, 28f * s, 82f * s, 28f * s);
            path.cubicTo(52f * s, 28f * s, 46f * s, 72f * s, 18f * s, 72f * s);
            path.close();
            JozveStampArt.paintWatercolorShape(c, path,
                    new RectF(18f * s, 28f * s, 82f * s, 72f * s),
                    pal, true, s, line, fill, JozveStampArt.PAL_TERRA[3]);
        } else {
            float peakX = 50f * s;
            // peakY starts at 90, below the lowest possible clamped point of 82.32, so the first
            // sample always becomes the initial peak.
            float peakY = 90f * s;
            int steps = 64;
            for (int i = 0; i <= steps; i++) {
                double x = i / (double) steps;
                double normalized = x * 2 - 1;
                double value = evalCurve(fn, x, normalized, a, b);
                // The clamp keeps py within 19.68..82.32, so runaway values such as TAN near its
                // limits stay on the plate.
                value = Math.max(-0.04, Math.min(1.04, value));
                float px = (18f + 66f * (float) x) * s;
                float py = (80f - 58f * (float) value) * s;
                // The strict comparison keeps the leftmost of several equal highest points.
                if (py < peakY) {
                    peakX = px;
                    peakY = py;
                }
                if (i == 0) {
                    path.moveTo(px, py);
                    // The fill outline starts on the baseline at y=82 and rises to the first curve
                    // point, so the region under the curve can be closed later.
                    fillPath.moveTo(px, 82f * s);
                    fillPath.lineTo(px, py);
                } else {
                    path.lineTo(px, py);
                    fillPath.lineTo(px, py);
                }
            }
            if (!periodic) {
                // The closing point x=84 equals the last sample's px (18+66), so the fill drops
                // straight down to the baseline.
                fillPath.lineTo(84f * s, 82f * s);
                fillPath.close();
                // Each palette color keeps its RGB but takes a new alpha, so the fill fades from a
                // mostly opaque pal[1] at the top to a faint pal[0] at the baseline.
                fill.setShader(new LinearGradient(0, 20f * s, 0, 82f * s,
                        (pal[1] & 0x00FFFFFF) | 0x99000000, (pal[0] & 0x00FFFFFF) | 0x18000000,
                        Shader.TileMode.CLAMP));
                c.drawPath(fillPath, fill);
                // The shader is cleared because fill is shared, and any later fill would otherwise
                // paint with this gradient.
                fill.setShader(null);
            }
            line.setColor(pal[3]);
            line.setStrokeWidth(Math.max(line.getStrokeWidth() * 1.15f, 2.2f * s));
            c.drawPath(path, line);
            if (fn.equals("LORENZ") || fn.equals("ROC_CURVE")) {
                line.setColor(0x66162642);
                line.setStrokeWidth(1.1f * s);
                // LORENZ and ROC_CURVE get a diagonal reference line from the lower-left to the
                // upper-right.
                c.drawLine(18f * s, 82f * s, 84f * s, 22f * s, line);
            } else if (!periodic && peakY < 62f * s) {
                JozveStampArt.drawSparkNode(c, peakX, peakY, 3f * s, s, line, fill);
            }
        }
        if (!label.isEmpty()) {
            JozveStampArt.drawMiniBadge(c, 66f * s, 21f * s, label, pal, s, line, fill, ink);
        }
        return true;
    }

    // Value of the named curve at x in [0, 1]; u is x mapped to [-1, 1].
    private static double evalCurve(String fn, double x, double u, float a, float b) {
        switch (fn) {
            case "SIN": return 0.5 + 0.38 * Math.sin(a * Math.PI * u);
            case "COS": return 0.5 + 0.38 * Math.cos(a * Math.PI * u);
            // The argument is capped at ±1.25 rad, where tan is about 3.01, so the result ranges
            // about 0.5±0.66 and the caller's clamp cuts it.
            case "TAN": return 0.5 + 0.22 * Math.tan(Math.max(-1.25, Math.min(1.25, u * 1.28)));
            case "SINH": return 0.5 + 0.35 * Math.sinh(u * 1.4) / Math.sinh(1.4);
            case "COSH":
            // The curve is normalized so u=0 gives 0.15 and u=±1 gives 0.87.
            case "CATENARY": return 0.15 + 0.72 * (Math.cosh(u * 1.6) - 1)
                    / (Math.cosh(1.6) - 1);
            case "TANH": return 0.5 + 0.42 * Math.tanh(u * 2.5);
            case "QUAD": return 0.1 + 0.85 * u * u;
            case "CUBIC": return 0.5 + 0.45 * u * u * u;
            case "QUARTIC": return 0.25 + 0.65 * Math.pow(u, 4) - 0.35 * u * u;
            case "EXP": return Math.exp(3 * (x - 1));
            case "NORMAL": {
                // The parameter a scales the width: with a=1 the standard deviation is 0.16 of the
                // plot width, and x=0.5 returns 1.
                double z = (x - 0.5) / (0.16 * a);
                return Math.exp(-0.5 * z * z);
            }
            // The result is 0 at x=0 and exactly 1 at x=1.
            case "LOG": return Math.log(1 + 18 * x) / Math.log(19);
            case "SQRT": return Math.sqrt(x);
            // The denominator is held at a magnitude of at least 0.16, capping the spikes at
            // 0.5±0.75 before the caller clamps them.
            case "RECIP": return 0.5 + 0.12 / (Math.abs(u) < 0.16 ? (u < 0 ? -0.16 : 0.16) : u);
            case "STEP": return x < 0.5 ? 0.1 : 0.85;
            case "RAMP": return x < 0.35 ? 0.05 : 0.88 * ((x - 0.35) / 0.65);
            case "SQUARE": return Math.sin(2 * a * Math.PI * x) >= 0 ? 0.82 : 0.18;
            // With a cycles across the width, a=3 draws three teeth rising from 0.15 to 0.87.
            case "SAWTOOTH": return 0.15 + 0.72 * ((x * a) % 1);
            case "TRIANGLE": return 0.15 + 0.72 * (1 - Math.abs((x * a * 2) % 2 - 1));
            case "SINC": {
                double arg = 10 * u;
                // Near zero the limit value 1 is used instead of computing 0/0.
                double value = Math.abs(arg) < 0.01 ? 1 : Math.sin(arg) / arg;
                return 0.3 + 0.65 * value;
            }
            case "GELU": return 0.18 + 0.78 * u * 0.5 * (1 + Math.tanh(u * 1.6));
            case "SWISH": return 0.18 + 0.78 * u / (1 + Math.exp(-3 * u));
            case "RELU": return u < 0 ? 0.06 : 0.06 + 0.88 * u;
            case "LEAKY": return 0.22 + (u < 0 ? 0.14 * u : 0.72 * u);
            case "SIGMOID":
            case "CDF":
            // A steepness of 9 makes x=0 give about 0.011 and x=1 give about 0.989.
            case "DOSE_AG": return 1 / (1 + Math.exp(-9 * (x - 0.5)));
            case "FERMI": return 1 / (1 + Math.exp(14 * (x - 0.5)));
            case "EXP_PDF": return Math.exp(-3.5 * x);
            case "AM_MOD": return 0.5 + 0.42 * (0.55 + 0.45 * Math.cos(2 * Math.PI * x))
                    * Math.sin(18 * Math.PI * x);
            case "FM_MOD": return 0.5 + 0.38 * Math.sin(10 * Math.PI * x
                    + 3 * Math.sin(2 * Math.PI * x));
            case "DAMPED": return 0.5 + 0.45 * Math.exp(-3 * x) * Math.sin(4 * a * Math.PI * x);
            case "BEATS": return 0.5 + 0.42 * Math.cos(3 * Math.PI * x)
                    * Math.sin(22 * Math.PI * x);
            case "CHIRP": return 0.5 + 0.38 * Math.sin(24 * Math.PI * x * x);
            case "DECAY":
            case "FORGET": return Math.exp(-3.5 * x);
            case "SKEW_R":
            case "GAMMA":
            case "CHI2":
            case "WEIBULL":
            case "BLACKBODY":
            case "MAXWELL":
            case "PK_ORAL": {
                // The 0.001 floor keeps pow defined at x=0. With a=b=1 the peak falls at x≈0.263,
                // where 4.2x·e^-3.8x ≈ 0.41 and scaling gives ≈ 0.77.
                double value = Math.pow(Math.max(0.001, 4.2 * x), a)
                        * Math.exp(-3.8 * b * x);
                return Math.min(1, 1.9 * value);
            }
            case "SKEW_L": {
                // Mirrors the right-skewed shape by evaluating it at 1-x, using a fixed exponent
                // of 1.6 instead of a and b.
                double shifted = 1 - x;
                double value = Math.pow(Math.max(0.001, 4.2 * shifted), 1.6)
                        * Math.exp(-3.8 * shifted);
                return Math.min(1, 1.9 * value);
            }
            case "BIMODAL": return Math.exp(-Math.pow((x - 0.3) / 0.12, 2))
                    * 0.85 + Math.exp(-Math.pow((x - 0.72) / 0.13, 2)) * 0.92;
            case "BETA": {
                double value = Math.pow(Math.max(0.001, x), a)
                        * Math.pow(Math.max(0.001, 1 - x), b);
                // With a=b=1, x(1-x) peaks at 0.25, so 8·0.25 = 2 is capped to 1 and leaves a flat
                // top.
                return Math.min(1, 8 * value);
            }
            case "CAUCHY":
            case "WITCH": return 1 / (1 + Math.pow((x - 0.5) / 0.14, 2));
            case "PARETO": return Math.pow(1 + 5 * x, -a);
            case "UNIF": return (x > 0.2 && x < 0.8) ? 0.65 : 0.02;
            case "LORENZ": return Math.pow(x, 2.6);
            case "ROC_CURVE": return Math.pow(x, 0.28);
            case "PR_CURVE": return 1 - Math.pow(x, 2.5) * 0.75;
            case "LAFFER":
            case "YERKES": return Math.sin(x * Math.PI) * 0.92;
            case "PHILLIPS": return 0.92 / (1 + 4.5 * x);
            case "BODE_LP": return x < 0.45 ? 0.8 : Math.max(0.06, 0.8 - (x - 0.45) * 1.35);
            case "BODE_HP": return x > 0.55 ? 0.8 : Math.max(0.06, 0.8 - (0.55 - x) * 1.35);
            case "BODE_BP": return Math.exp(-Math.pow((x - 0.5) / 0.22, 2)) * 0.85;
            case "BODE_NOTCH": return 0.82 - Math.exp(-Math.pow((x - 0.5) / 0.11, 2)) * 0.72;
            case "STEP_UNDER": return 0.68 * (1 - Math.exp(-4.5 * x) * Math.cos(14 * x));
            case "STEP_OVER": return 0.78 * (1 - Math.exp(-3.2 * x));
            case "OPT_CALL": return x < 0.48 ? 0.18 : 0.18 + 1.5 * (x - 0.48);
            case "OPT_PUT": return x > 0.52 ? 0.18 : 0.18 + 1.5 * (0.52 - x);
            case "OPT_STRADDLE": return 0.15 + 1.55 * Math.abs(x - 0.5);
            case "OPT_BUTTERFLY": return Math.max(0.15, 0.85 - Math.abs(x - 0.5) * 2.4);
            case "TITR_SA": return 0.12 + 0.78 / (1 + Math.exp(-26 * (x - 0.52)));
            case "TITR_DIPROT": return 0.08 + 0.38 / (1 + Math.exp(-24 * (x - 0.34)))
                    + 0.42 / (1 + Math.exp(-24 * (x - 0.7)));
            // The term x*4 % 1 restarts four times, so each restart adds a jump of up to 0.25 on
            // top of the rising trend.
            case "PK_MULTI": return 0.25 + 0.35 * x + 0.25 * Math.exp(-4 * (x * 4 % 1));
            case "STRESS_DUCT": return x < 0.22 ? 3.4 * x : x < 0.72
                    ? 0.74 + 0.18 * Math.sin((x - 0.22) * 3.1) : 0.92 - 0.75 * (x - 0.72);
            case "STRESS_BRIT": return x < 0.55 ? 1.65 * x : 0;
            case "HYPE_CYCLE": return 0.12 + 0.82 * Math.exp(-Math.pow((x - 0.24) / 0.11, 2))
                    - 0.25 * Math.exp(-Math.pow((x - 0.52) / 0.13, 2)) + 0.46 * x;
            case "KUBLER": return 0.72 - 0.52 * Math.exp(-Math.pow((x - 0.48) / 0.2, 2)) + 0.22 * x;
            // Any unlisted name, including COSH-like variants not named above, draws one full sine
            // period around 0.5.
            default: return 0.5 + 0.35 * Math.sin(2 * Math.PI * x);
        }
    }

}
