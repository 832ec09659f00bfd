/*
 * Maps plot points with BigDecimal coordinates onto a fixed 520×236 canvas whose plotting area
 * spans x 78–475 and y 15–201, and formats tick labels. The constructor derives the data range
 * once; for column plots it pads the x range by half the smallest gap and includes zero in the y
 * range. x and y then convert values to canvas coordinates, with y flipped so that larger values
 * sit higher.
 */
package ir.jalderex.cornellnotes;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Locale;

final class PlotFrame {
    static final int LEFT = 78, TOP = 15, RIGHT = 475, BOTTOM = 201;
    static final int WIDTH = 520, HEIGHT = 236;
    static final int GRID = 0xffdce7ef, AXIS = 0xff62758a, POINT = 0xff155d88;
    private static final BigDecimal TWO = BigDecimal.valueOf(2);
    final BigDecimal minX, maxX, minY, maxY;
    final double barWidth;

    PlotFrame(LessonVisuals.Plot plot) {
        // Assumes the points are non-empty and ordered by x: minGap starts at the full span and
        // shrinks to the smallest adjacent difference. For example, x = 1, 2, 4 gives minGap 1, so
        // columns span 0.5 to 4.5.
        BigDecimal firstX = plot.points.get(0).x, lastX = plot.points.get(plot.points.size() - 1).x;
        BigDecimal minGap = lastX.subtract(firstX);
        for (int i = 1; i < plot.points.size(); i++) minGap = minGap.min(plot.points.get(i).x.subtract(plot.points.get(i - 1).x));
        minX = plot.columns() ? firstX.subtract(minGap.divide(TWO)) : firstX;
        maxX = plot.columns() ? lastX.add(minGap.divide(TWO)) : lastX;
        // barWidth is the smallest gap as a fraction of the padded range, times 238.2; a fraction
        // of 1/4 gives 59.55.
        barWidth = plot.columns()
                ? minGap.divide(maxX.subtract(minX), MathContext.DECIMAL64).doubleValue() * 238.2 : 0;
        BigDecimal valueMin = plot.points.get(0).y, valueMax = valueMin;
        for (LessonVisuals.Point point : plot.points) {
            valueMin = valueMin.min(point.y);
            valueMax = valueMax.max(point.y);
        }
        if (plot.columns()) {
            valueMin = valueMin.min(BigDecimal.ZERO);
            valueMax = valueMax.max(BigDecimal.ZERO);
        }
        // A flat range is widened by a tenth of its magnitude, at least 1: all y = 50 gives 45..55
        // and all y = 0 gives -1..1, so y() never divides by zero.
        if (valueMin.compareTo(valueMax) == 0) {
            BigDecimal padding = valueMin.abs().movePointLeft(1).max(BigDecimal.ONE);
            valueMin = valueMin.subtract(padding);
            valueMax = valueMax.add(padding);
        }
        minY = valueMin;
        maxY = valueMax;
    }

    /**
     * Index 0 gives the minimum, index 2 the maximum, and any other index the midpoint.
     */
    BigDecimal xTick(int index) { return index == 0 ? minX : index == 2 ? maxX : minX.add(maxX).divide(TWO); }
    BigDecimal yTick(int index) { return index == 0 ? minY : index == 2 ? maxY : minY.add(maxY).divide(TWO); }
    double x(BigDecimal value) { return LEFT + value.subtract(minX).doubleValue() * (RIGHT - LEFT) / maxX.subtract(minX).doubleValue(); }
    double y(BigDecimal value) { return BOTTOM - value.subtract(minY).doubleValue() * (BOTTOM - TOP) / maxY.subtract(minY).doubleValue(); }
    /**
     * Labels longer than 9 characters switch to two-decimal scientific notation, e.g. 1234567890
     * becomes 1.23e+09.
     */
    static String tick(BigDecimal value) {
        String label = exact(value);
        if (label.length() <= 9) return label;
        return String.format(Locale.ROOT, "%.2e", value.doubleValue());
    }
    static String exact(BigDecimal value) { return value.stripTrailingZeros().toPlainString(); }
}
