/*
 * Line-art sketches for the bundled reference formulas (LessonVisuals.REFERENCES). Each sketch is
 * a set of segments {x1, y1, x2, y2} and text labels with their {x, baseline y}, all in a 300 by
 * 112 logical box; LectureSketchView draws it on a Canvas and LessonVisualsHtml writes it as SVG.
 */
package ir.jalderex.cornellnotes;

enum ReferenceSketch {
    OHMIC_CIRCUIT("مدار اهمی", "Ohmic circuit",
            "باتری جریان I را از مقاومت R می گذراند؛ ولتاژ دو سر آن V است.",
            "A source drives current I through resistor R; the voltage across it is V.",
            new int[][] {{40, 20, 260, 20}, {260, 20, 260, 92}, {260, 92, 40, 92}, {40, 92, 40, 66},
                    {40, 46, 40, 20}, {28, 46, 52, 46}, {34, 66, 46, 66}, {120, 20, 130, 10},
                    {130, 10, 140, 30}, {140, 30, 150, 10}, {150, 10, 160, 30}, {160, 30, 170, 10},
                    {170, 10, 180, 20}, {200, 92, 212, 86}, {200, 92, 212, 98}},
            new String[] {"V", "R", "I"}, new int[][] {{18, 60}, {150, 46}, {220, 108}}),
    LIGHT_PATH("مسیر نور در نمونه", "Light path through a sample",
            "نور با شدت I0 وارد سل به طول l می شود و با شدت I خارج می شود.",
            "Light of intensity I0 enters a cell of path length l and leaves with intensity I.",
            new int[][] {{20, 56, 110, 56}, {190, 56, 280, 56}, {110, 24, 190, 24}, {190, 24, 190, 88},
                    {190, 88, 110, 88}, {110, 88, 110, 24}, {270, 50, 280, 56}, {270, 62, 280, 56},
                    {110, 100, 190, 100}},
            new String[] {"I0", "I", "c", "l"}, new int[][] {{50, 48}, {240, 48}, {150, 60}, {150, 111}}),
    NET_FORCE("نیروی خالص روی جسم", "Net force on a body",
            "نیروی خالص F به جرم m شتاب a در جهت خود می دهد.",
            "The net force F gives the mass m an acceleration a in its own direction.",
            new int[][] {{110, 36, 190, 36}, {190, 36, 190, 86}, {190, 86, 110, 86}, {110, 86, 110, 36},
                    {30, 61, 110, 61}, {98, 54, 110, 61}, {98, 68, 110, 61}, {200, 24, 270, 24},
                    {260, 18, 270, 24}, {260, 30, 270, 24}, {20, 96, 280, 96}},
            new String[] {"F", "m", "a"}, new int[][] {{60, 54}, {150, 66}, {235, 16}}),
    RIGHT_TRIANGLE("مثلث قائم الزاویه", "Right triangle",
            "ضلع های قائم a و b و وتر c مثلث قائم الزاویه.",
            "Legs a and b and hypotenuse c of a right triangle.",
            new int[][] {{80, 96, 220, 96}, {220, 96, 220, 16}, {220, 16, 80, 96}, {208, 96, 208, 84},
                    {208, 84, 220, 84}},
            new String[] {"a", "b", "c"}, new int[][] {{150, 110}, {234, 60}, {140, 48}}),
    GAS_CYLINDER("گاز در سیلندر", "Gas in a cylinder",
            "گاز با n مول در حجم V و دمای T فشار P را به پیستون وارد می کند.",
            "n moles of gas at volume V and temperature T push on the piston with pressure P.",
            new int[][] {{90, 20, 90, 96}, {90, 96, 210, 96}, {210, 96, 210, 20}, {90, 40, 210, 40},
                    {150, 40, 150, 8}, {130, 8, 170, 8}},
            new String[] {"P", "V, T", "n"}, new int[][] {{180, 30}, {150, 72}, {150, 90}}),
    LINEAR_SPRING("فنر خطی", "Linear spring",
            "فنر با ثابت k به اندازه x کشیده شده و نیروی F برمی گرداند.",
            "A spring of constant k stretched by x pulls back with force F.",
            new int[][] {{20, 16, 20, 96}, {20, 56, 50, 56}, {50, 56, 60, 42}, {60, 42, 75, 70},
                    {75, 70, 90, 42}, {90, 42, 105, 70}, {105, 70, 120, 42}, {120, 42, 130, 56},
                    {130, 56, 160, 56}, {160, 36, 200, 36}, {200, 36, 200, 76}, {200, 76, 160, 76},
                    {160, 76, 160, 36}, {160, 96, 240, 96}, {230, 90, 240, 96}, {230, 102, 240, 96},
                    {160, 56, 110, 56}},
            new String[] {"k", "x", "F"}, new int[][] {{90, 32}, {200, 110}, {120, 70}}),
    REFRACTION("شکست نور", "Refraction at a boundary",
            "پرتو با زاویه θ1 از محیط n1 به محیط n2 می رود و با زاویه θ2 می شکند.",
            "A ray meets the boundary at θ1 in medium n1 and refracts at θ2 in medium n2.",
            new int[][] {{20, 56, 280, 56}, {150, 8, 150, 104}, {90, 8, 150, 56}, {150, 56, 185, 104}},
            new String[] {"n1", "n2", "θ1", "θ2"}, new int[][] {{40, 40}, {40, 84}, {132, 30}, {166, 90}}),
    POINT_CHARGES("دو بار نقطه ای", "Two point charges",
            "بارهای q1 و q2 به فاصله r از هم نیروی F به یکدیگر وارد می کنند.",
            "Charges q1 and q2 a distance r apart exert a force F on each other.",
            new int[][] {{80, 46, 100, 66}, {100, 46, 80, 66}, {200, 46, 220, 66}, {220, 46, 200, 66},
                    {90, 90, 210, 90}, {90, 84, 90, 96}, {210, 84, 210, 96}, {220, 56, 270, 56},
                    {260, 50, 270, 56}, {260, 62, 270, 56}},
            new String[] {"q1", "q2", "r", "F"}, new int[][] {{90, 38}, {210, 38}, {150, 84}, {250, 46}});

    final int[][] lines;
    final String[] labels;
    final int[][] labelsAt;
    private final String faTitle, enTitle, faCaption, enCaption;

    ReferenceSketch(String faTitle, String enTitle, String faCaption, String enCaption,
                    int[][] lines, String[] labels, int[][] labelsAt) {
        this.faTitle = faTitle;
        this.enTitle = enTitle;
        this.faCaption = faCaption;
        this.enCaption = enCaption;
        this.lines = lines;
        this.labels = labels;
        this.labelsAt = labelsAt;
    }

    String title(boolean english) {
        return english ? enTitle : faTitle;
    }

    String caption(boolean english) {
        return english ? enCaption : faCaption;
    }

    String accessibilityDescription(boolean fa) {
        return fa ? faTitle + ": " + faCaption : enTitle + ": " + enCaption;
    }
}
