/*
 * Renders the lesson visuals into a caller-supplied StringBuilder, in this order: formulas (each
 * with an optional SVG sketch and source link), SVG plots with data tables, numbered procedure
 * lists, and a timeline. append is the entry point, and the private helpers write SVG primitives.
 * Text taken from the visuals passes through CornellDocument.escape. The english flag selects the
 * heading language and text direction, while SVG drawings and formula text stay left-to-right.
 */
package ir.jalderex.cornellnotes;

import java.math.BigDecimal;
import java.util.Locale;

/** Renders the lesson visuals (formulas, plots, flows and timelines) as HTML. */
final class LessonVisualsHtml {
    private LessonVisualsHtml() {
    }

    /**
     * Each list may be empty and then adds no markup. The timeline is the only kind that wraps its
     * whole list in one figure, so it is guarded by an emptiness check.
     */
    static void append(StringBuilder html, LessonVisuals visuals, boolean english) {
        for (LessonVisuals.Formula formula : visuals.formulas) {
            html.append("<figure class='formula lesson-visual reference-formula'><h3>")
                    .append(english ? "Reference formula · " : "فرمول مرجع · ")
                    .append(CornellDocument.escape(formula.title(english))).append("</h3>")
                    .append("<div class='formula-text' dir='ltr'>")
                    .append(CornellDocument.escape(formula.equation())).append("</div>")
                    .append("<p dir='").append(english ? "ltr" : "rtl").append("'>")
                    .append(CornellDocument.escape(formula.details(english)))
                    .append("</p>");
            // A null sketch means the formula has no diagram.
            if (formula.sketch() != null) sketch(html, formula.sketch(), english);
            var url = formula.sourceUrl();
            // An empty URL omits the source paragraph. The URL must not be null, because isEmpty
            // is called on it.
            if (!url.isEmpty())
                html.append("<p class='audio-source'><a href='").append(CornellDocument.escape(url)).append("'>")
                        .append(CornellDocument.escape(formula.sourceLabel())).append("</a></p>");
            html.append("</figure>");
        }
        for (var plot : visuals.plots) plot(html, plot, english);
        for (LessonVisuals.Flow flow : visuals.flows) {
            html.append("<figure class='lesson-visual'><h3>").append(english ? "Procedure from the lecture" : "شکل مراحل گفته شده در کلاس").append("</h3><ol class='lesson-flow'>");
            for (int i = 0; i < flow.steps.size(); i++)
                html.append("<li><bdi>").append(CornellDocument.escape(flow.steps.get(i))).append("</bdi></li>");
            html.append("</ol>");
            html.append("</figure>");
        }
        if (!visuals.timeline.isEmpty()) {
            html.append("<figure class='lesson-visual timelines'><div class='timeline'>");
            for (LessonVisuals.Event event : visuals.timeline)
                html.append("<div class='timeline-item'><strong class='timeline-label'>").append(CornellDocument.escape(event.year)).append("</strong><span class='timeline-dot'></span><span class='timeline-title'><bdi>").append(CornellDocument.escape(event.description)).append("</bdi></span></div>");
            html.append("</div><figcaption>").append(english ? "Timeline from the lecture" : "خط زمانی گفته شده در کلاس").append("</figcaption></figure>");
        }
    }

    /**
     * Draws in a fixed 520 by 236 viewBox whose plot area spans x 78 to 475 and y 15 to 201.
     * PlotFrame maps data values into that area. The data table is written after the figure closes
     * and lists every point with its exact plain-string values and source.
     */
    private static void plot(StringBuilder s, LessonVisuals.Plot plot, boolean english) {
        var f = new PlotFrame(plot);
        var xName = CornellDocument.escape(plot.xLabel(english));
        var yName = CornellDocument.escape(plot.yLabel(english));
        s.append("<figure class='lesson-visual lesson-chart'><h3>").append(english ? "Plot from lecture data" : "نمودار داده های کلاس").append("</h3>")
                .append("<div class='plot-labels'><span>").append(english ? "Horizontal · " : "محور افقی · ").append(xName).append("</span><span>")
                .append(english ? "Vertical · " : "محور عمودی · ").append(yName).append("</span></div>")
                .append("<svg xmlns='http://www.w3.org/2000/svg' role='img' dir='ltr' viewBox='0 0 ").append(520).append(' ').append(236).append("' aria-label='").append(yName).append(english ? " versus " : " بر حسب ").append(xName).append("'>");
        // Three ticks per axis. Horizontal grid lines and y labels are always drawn. Column plots
        // skip vertical grid lines and x tick labels, because each bar gets its own x label below
        // it.
        for (int i = 0; i < 3; i++) {
            double x = f.x(f.xTick(i)), y = f.y(f.yTick(i));
            if (!plot.columns()) line(s, x, 15.0, x, 201.0, "#dce7ef");
            line(s, 78.0, y, 475.0, y, "#dce7ef");
            if (!plot.columns()) label(s, x, 220.0, "middle", PlotFrame.tick(f.xTick(i)));
            // The y tick text is right-aligned just left of the axis at x 71. It sits 4 units
            // below its grid line.
            label(s, 71.0, y + 4, "end", PlotFrame.tick(f.yTick(i)));
        }
        line(s, 78.0, 15.0, 78.0, 201.0, "#62758a");
        line(s, 78.0, 201.0, 475.0, 201.0, "#62758a");
        for (var p : plot.points) {
            double x = f.x(p.x), y = f.y(p.y);
            if (plot.columns()) {
                // Bars grow from the zero line, and SVG y increases downward. With zero at 150 and
                // y at 90, the rect starts at 90 with height 60. With y at 180, it starts at 150
                // with height 30, so negative values hang below zero.
                double zero = f.y(BigDecimal.ZERO);
                // Subtracting half of barWidth centers the bar on the point's x position.
                s.append("<rect x='").append(coordinate(x - f.barWidth / 2)).append("' y='").append(coordinate(Math.min(zero, y))).append("' width='").append(coordinate(f.barWidth)).append("' height='").append(coordinate(Math.abs(zero - y))).append("' fill='#155d88'/>");
                label(s, x, 220.0, "middle", PlotFrame.tick(p.x));
            } else s.append("<circle cx='").append(coordinate(x)).append("' cy='").append(coordinate(y)).append("' r='4.6' fill='#155d88'/>");
        }
        s.append("</svg>");
        s.append("</figure><table class='plot-data'><thead><tr><th scope='col'>").append(xName).append("</th><th scope='col'>")
                .append(yName).append("</th><th scope='col'>").append(english ? "Source" : "شاهد").append("</th></tr></thead><tbody>");
        for (var p : plot.points) s.append("<tr><td dir='ltr'>").append(p.x.toPlainString()).append("</td><td dir='ltr'>").append(p.y.toPlainString()).append("</td><td><bdi>").append(CornellDocument.escape(p.source)).append("</bdi></td></tr>");
        s.append("</tbody></table>");
    }

    /**
     * Uses a fixed 300 by 112 viewBox. Each lines entry is read as x1, y1, x2, y2. labelsAt[i]
     * gives the x and y of labels[i], so labelsAt needs at least as many entries as labels.
     */
    private static void sketch(StringBuilder s, ReferenceSketch sketch, boolean english) {
        var title = CornellDocument.escape(sketch.title(english));
        s.append("<div class='lesson-sketch'><h4>").append(english ? "Reference diagram · " : "شکل آموزشی · ").append(title)
                .append("</h4><svg xmlns='http://www.w3.org/2000/svg' role='img' viewBox='0 0 ")
                .append(300).append(' ').append(112).append("' aria-label='")
                .append(title).append("'>");
        // Sketch lines use the same blue as plot marks, unlike the grey plot grid.
        for (int[] line : sketch.lines) line(s, line[0], line[1], line[2], line[3], "#155d88");
        for (int i = 0; i < sketch.labels.length; i++)
            label(s, sketch.labelsAt[i][0], sketch.labelsAt[i][1], "middle", sketch.labels[i]);
        s.append("</svg><p>").append(CornellDocument.escape(sketch.caption(english))).append("</p></div>");
    }

    private static void line(StringBuilder s, double x1, double y1, double x2, double y2, String stroke) {
        s.append("<line x1='").append(coordinate(x1)).append("' y1='").append(coordinate(y1))
                .append("' x2='").append(coordinate(x2)).append("' y2='").append(coordinate(y2))
                .append("' stroke='").append(stroke).append("'/>");
    }

    /**
     * The text is appended exactly as given, and its direction is forced to left-to-right so
     * numbers and symbols render in order inside RTL pages.
     */
    private static void label(StringBuilder s, double x, double y, String anchor, String text) {
        s.append("<text x='").append(coordinate(x)).append("' y='").append(coordinate(y))
                .append("' text-anchor='").append(anchor)
                .append("' direction='ltr' fill='#41536b' font-family='sans-serif' font-size='12'>")
                .append(text).append("</text>");
    }

    private static void caption(StringBuilder s, String text) {
        // An empty text writes nothing, so no empty figcaption element appears.
        if (!text.isEmpty()) s.append("<figcaption>").append(CornellDocument.escape(text)).append("</figcaption>");
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the default locale, as SVG numbers
     * require. For example, 78.0 becomes "78.00" and 4.567 becomes "4.57".
     */
    private static String coordinate(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

}
