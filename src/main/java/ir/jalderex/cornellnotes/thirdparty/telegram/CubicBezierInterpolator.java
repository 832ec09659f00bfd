/*
 * A cubic Bezier easing curve from (0,0) to (1,1) with two control points, usable as an
 * animator's interpolator. getInterpolation solves x(t) = input for t with Newton steps and a
 * bisection fallback, then returns y(t).
 */
package ir.jalderex.cornellnotes.thirdparty.telegram;

import android.view.animation.Interpolator;

public class CubicBezierInterpolator implements Interpolator {
    public static final CubicBezierInterpolator EASE_OUT_QUINT =
            new CubicBezierInterpolator(0.23, 1, 0.32, 1);

    private final double x1, y1, x2, y2;

    public CubicBezierInterpolator(double x1, double y1, double x2, double y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    private static double curve(double t, double p1, double p2) {
        double u = 1 - t;
        return 3 * u * u * t * p1 + 3 * u * t * t * p2 + t * t * t;
    }

    private static double slope(double t, double p1, double p2) {
        double u = 1 - t;
        return 3 * u * u * p1 + 6 * u * t * (p2 - p1) + 3 * t * t * (1 - p2);
    }

    @Override
    public float getInterpolation(float input) {
        if (input <= 0f) return 0f;
        if (input >= 1f) return 1f;
        double t = input;
        for (int i = 0; i < 8; i++) {
            double error = curve(t, x1, x2) - input;
            double d = slope(t, x1, x2);
            if (Math.abs(error) < 1e-6) return (float) curve(t, y1, y2);
            if (Math.abs(d) < 1e-6) break;
            t -= error / d;
        }
        double lo = 0, hi = 1;
        t = input;
        for (int i = 0; i < 40; i++) {
            double x = curve(t, x1, x2);
            if (Math.abs(x - input) < 1e-6) break;
            if (x < input) lo = t; else hi = t;
            t = (lo + hi) / 2;
        }
        return (float) curve(t, y1, y2);
    }
}
