/*
 * Parses formula text (LaTeX commands, Unicode superscripts and subscripts, infix slashes) into a
 * tree of boxes and draws it in one of three places: as a View, inside a Canvas rectangle, or as
 * an inline span in styled text. It can also print the same tree back as LaTeX. Every entry point
 * builds an Engine and calls setEquation, which splits the input into lines and parses each line
 * with a Parser; the resulting MathNode trees are then measured and drawn. Each node stores its
 * size in a BoxMetrics that measure fills and draw reads, so a measure at a given text size must
 * come right before the draw at that size. All nodes share the Engine's two Paint objects, so each
 * node sets size, typeface or stroke width before using them.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.style.ReplacementSpan;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lays out and draws formulas written as scientific text or LaTeX, and converts infix text to LaTeX.
 */
final class FormulaMathView extends View {

    /**
     * Holds the parsed lines and the paints; one Engine lives as long as the view and is reused by
     * every setEquation call.
     */
    private final Engine engine;
    /**
     * When true and the width spec is not EXACTLY, onMeasure shrinks the view to the formula's own
     * width instead of taking the whole offered width.
     */
    private final boolean wrapWidth;

    /**
     * Delegates with wrapWidth false, so this view always reports the width it is offered.
     */
    FormulaMathView(Context context, String equation, int textColor, float textSizeSp, Typeface uiFont) {
        this(context, equation, textColor, textSizeSp, uiFont, false);
    }

    FormulaMathView(Context context, String equation, int textColor, float textSizeSp,
                    Typeface uiFont, boolean wrapWidth) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        // scaledDensity also applies the user's font scale: 16 sp at density 2 with font scale
        // 1.15 becomes 36.8 px.
        float textSizePx = textSizeSp * context.getResources().getDisplayMetrics().scaledDensity;
        this.wrapWidth = wrapWidth;
        this.engine = new Engine(textSizePx, density, textColor, uiFont);
        // Parses at once, so the first onMeasure already has lines to measure.
        this.engine.setEquation(equation);
    }

    /**
     * Replaces the parsed lines. requestLayout is needed because the new formula can have a
     * different size, and invalidate redraws it.
     */
    void setEquation(String equation) {
        engine.setEquation(equation);
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int specSize = MeasureSpec.getSize(widthMeasureSpec);
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        // With no usable width (UNSPECIFIED or zero), the formula is laid out against a 4000 px
        // limit, which leaves it unscaled in practice. Otherwise padding is removed and at least
        // 40 px is kept: EXACTLY 300 with 10 px padding on each side gives 280.
        int available = mode == MeasureSpec.UNSPECIFIED || specSize <= 0
                ? 4000
                : Math.max(40, specSize - getPaddingLeft() - getPaddingRight());

        // measureAll applies the same downscale that onDraw later derives for this width, so the
        // measured and drawn sizes agree.
        float[] dims = engine.measureAll(available);
        // Adds the padding back plus 2 px of slack, so rounding in Math.ceil and anti-aliased
        // edges are not clipped.
        int contentWidth = (int) Math.ceil(dims[0] + getPaddingLeft() + getPaddingRight() + 2);
        int contentHeight = (int) Math.ceil(dims[1] + getPaddingTop() + getPaddingBottom() + 2);

        // Without wrapWidth, or under an EXACTLY spec, the view takes the offered width and onDraw
        // centers the formula inside it.
        int measuredWidth = specSize;
        if (wrapWidth && mode != MeasureSpec.EXACTLY) {
            // In AT_MOST mode the spec size is the cap; when the spec size is 0 the 4000 px limit
            // is used instead.
            int cap = specSize > 0 ? specSize : 4000;
            measuredWidth = Math.min(cap, contentWidth);
        }
        // Height follows the content, adjusted by resolveSize to the height spec.
        setMeasuredDimension(measuredWidth, resolveSize(contentHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Uses the laid-out width, not the measured one; the 20 px floor keeps computeScale away
        // from zero or negative widths.
        int available = Math.max(20, getWidth() - getPaddingLeft() - getPaddingRight());
        // drawCentered measures every line again at the scale for this width before drawing it, so
        // it relies on no state left by onMeasure.
        engine.drawCentered(canvas, getPaddingLeft(), getPaddingTop(), available);
    }

    /**
     * Draws the formula centered in a rectangle, scaled down to fit.
     */
    static void drawOnCanvas(Canvas canvas, RectF bounds, String formula, int textColor,
                             float density, Typeface uiFont) {
        if (canvas == null || bounds == null || formula == null || formula.trim().isEmpty()) {
            return;
        }
        // Leaves 8 dp on each side horizontally and, below, 5 dp on each side vertically.
        float padding = 8f * density * 2f;
        float availableW = Math.max(24f, bounds.width() - padding);
        float availableH = Math.max(18f, bounds.height() - 5f * density * 2f);
        // Text size follows 44% of the available height, clamped to 12–20 dp. At density 2 with a
        // 200×60 rect, availableW is 168 and availableH is 40; 0.44 × 40 = 17.6 is then raised to
        // the 24 px minimum.
        float textSizePx = Math.max(12f * density, Math.min(20f * density, availableH * 0.44f));
        // A fresh Engine is built on every call, so nothing is cached between repeated drawings of
        // the same formula.
        Engine engine = new Engine(textSizePx, density, textColor, uiFont);
        engine.setEquation(formula);
        // drawFittedInRect may shrink the text further, down to 55%, when the formula still
        // exceeds the rect.
        engine.drawFittedInRect(canvas, bounds, availableW, availableH);
    }

    /**
     * Creates a span that draws the first formula line inline with the surrounding text.
     */
    static ReplacementSpan createInlineSpan(Context context, String formula, int textColor,
                                            float textSizeSp, Typeface uiFont, float maxPx) {
        if (context == null || formula == null || formula.trim().isEmpty()) {
            return null;
        }
        float density = context.getResources().getDisplayMetrics().density;
        float textSizePx = textSizeSp * context.getResources().getDisplayMetrics().scaledDensity;
        // Slightly smaller than the surrounding text, but never below 10 dp.
        float baseSize = Math.max(10f * density, textSizePx * 0.98f);
        // Inline formulas pass through ScientificVerifier.healFormula first; the view and canvas
        // paths do not.
        String normalized = ScientificVerifier.healFormula(formula.trim());
        Engine engine = new Engine(baseSize, density, textColor, uiFont);
        engine.setEquation(normalized);
        // Returns null when nothing was parsed, so callers get no span to insert.
        if (engine.lines.isEmpty()) {
            return null;
        }
        // Only the first line is used; anything after a " | " separator is left out of the inline
        // span.
        Engine.MathNode root = engine.lines.get(0);
        root.measure(baseSize);
        float fitScale = 1f;
        float effectiveSize = baseSize;
        // Shrinks only when a limit above 40 px is given and exceeded, and never below 72%. With
        // maxPx 200, a 250 px formula is scaled by 0.8; a 400 px formula gets 0.72 and still
        // overflows at 288 px.
        if (maxPx > 40f && root.m.w > maxPx) {
            fitScale = Math.max(0.72f, maxPx / root.m.w);
            effectiveSize = baseSize * fitScale;
            // Remeasures at the reduced size, so root.m and every child's metrics match what draw
            // will use.
            root.measure(effectiveSize);
        }
        final float drawSize = effectiveSize;
        float horizontalPad = 3.5f * density;
        // Node baselines sit on an axis 0.28 em above the text baseline, because TextNode draws at
        // baselineY + 0.28 × size. Shifting by the same amount puts the formula's text on the
        // surrounding line's baseline.
        float superAxisShift = effectiveSize * 0.28f;
        final int spanWidth = Math.max(1, (int) Math.ceil(root.m.w + horizontalPad * 2f));
        final float indexShift = superAxisShift;
        final float indentPad = horizontalPad;
        // Room needed above the text baseline: the ascent above the axis, plus the axis lift, plus
        // 2 dp.
        final int verticalPadTop = Math.max(1, (int) Math.ceil(root.m.ascent + indexShift + 2f * density));
        // Below the text baseline, only the part of the descent that reaches past the lift counts;
        // the max with 0 keeps short descents from going negative.
        final int verticalPadBottom = Math.max(1, (int) Math.ceil(Math.max(0f, root.m.descent - indexShift) + 2f * density));
        return new ReplacementSpan() {
            @Override
            public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
                // Only widens the line: ascent and top become more negative and descent and bottom
                // larger, never the reverse, so ordinary text lines are not shrunk.
                if (fm != null) {
                    if (-verticalPadTop < fm.ascent) {
                        fm.ascent = -verticalPadTop;
                    }
                    if (-verticalPadTop < fm.top) {
                        fm.top = -verticalPadTop;
                    }
                    if (verticalPadBottom > fm.descent) {
                        fm.descent = verticalPadBottom;
                    }
                    if (verticalPadBottom > fm.bottom) {
                        fm.bottom = verticalPadBottom;
                    }
                }
                // The width is fixed when the span is created; the paint and the covered text are
                // ignored.
                return spanWidth;
            }

            @Override
            public void draw(Canvas canvas, CharSequence text, int start, int end,
                             float x, int top, int y, int bottom, Paint paint) {
                // Draws at the captured size. It relies on the child metrics left by the last
                // measure in createInlineSpan, because nothing measures again here.
                root.draw(canvas, x + indentPad, y - indexShift, drawSize);
            }
        };
    }

    /**
     * Converts infix math text to LaTeX when it looks like a formula; other text is returned trimmed.
     */
    static String upgradeInfixToLaTeX(String text) {
        // Null yields the empty string, never null.
        if (text == null) {
            return "";
        }
        String trimmed = text.trim();
        // Text with chemistry or environment markup, or containing "http", is returned as is.
        if (trimmed.isEmpty() || trimmed.contains("\\ce{") || trimmed.contains("\\begin{")
                || trimmed.contains("http")) {
            return trimmed;
        }
        // Text containing four digits followed by two slash-separated groups of one or two digits
        // is left alone, so those slashes are not turned into fractions.
        if (trimmed.matches(".*\\d{4}/\\d{1,2}/\\d{1,2}.*")) {
            return trimmed;
        }
        // Text already using these LaTeX commands is kept; only its plain slash fractions, if any,
        // are converted.
        if (trimmed.contains("\\frac") || trimmed.contains("\\int") || trimmed.contains("\\sum")
                || trimmed.contains("\\partial") || trimmed.contains("\\hbar")) {
            if (trimmed.contains("/")) {
                return ScientificVerifier.upgradeSlashedFractionsToFrac(trimmed);
            }
            return trimmed;
        }
        // Without a slash, a radical sign or one of these vulgar fraction characters, the text is
        // not treated as math.
        boolean hasMathSignals = trimmed.contains("/") || trimmed.contains("√")
                || trimmed.contains("½") || trimmed.contains("⅓") || trimmed.contains("¼")
                || trimmed.contains("¾");
        if (!hasMathSignals) {
            return trimmed;
        }
        // Counts characters in the 0x0600–0x06FF range; more than 18 means the text is mostly
        // prose, and it is returned unchanged.
        int persianCount = 0;
        for (int i = 0; i < trimmed.length(); i++) {
            char ch = trimmed.charAt(i);
            if (ch >= 0x0600 && ch <= 0x06FF) {
                persianCount++;
            }
        }
        if (persianCount > 18) {
            return trimmed;
        }
        // Text with a slash but no relation, arrow, radical or opening parenthesis only has its
        // slash fractions converted, without full parsing.
        boolean looksLikeEquation = trimmed.contains("=") || trimmed.contains("≈")
                || trimmed.contains("→") || trimmed.contains("⇌") || trimmed.contains("√")
                || trimmed.contains("(");
        if (!looksLikeEquation) {
            return ScientificVerifier.upgradeSlashedFractionsToFrac(trimmed);
        }
        try {
            // Size, density and color matter only for drawing; here the Engine is used only to
            // parse and print LaTeX.
            Engine engine = new Engine(18f, 1f, 0, null);
            engine.setEquation(trimmed);
            String latex = engine.toLaTeX();
            // An empty LaTeX result, or any exception thrown during parsing, falls back to
            // converting slash fractions.
            return latex.isEmpty() ? ScientificVerifier.upgradeSlashedFractionsToFrac(trimmed) : latex;
        } catch (Exception ignored) {
            return ScientificVerifier.upgradeSlashedFractionsToFrac(trimmed);
        }
    }

    private static final class Engine {

        /**
         * Each superscript or subscript character maps by index to the character at the same index
         * in the matching _NORM string, so each pair of strings must keep the same length and
         * order.
         */
        private static final String SUP_CHARS = "⁰¹²³⁴⁵⁶⁷⁸⁹⁺⁻⁼⁽⁾ⁿᵏᵈᵗ";
        private static final String SUP_NORM = "0123456789+-=()nkdt";
        private static final String SUB_CHARS = "₀₁₂₃₄₅₆₇₈₉₊₋₌₍₎ₐₑₒₓᵢⱼₖₘₙₚₜ";
        private static final String SUB_NORM = "0123456789+-=()aeoxijkmnpt";

        /**
         * Top-level text size. Nested fractions and scripts are floored at fixed shares of it, so
         * deep nesting never goes below those floors.
         */
        private final float baseTextSizePx;
        /**
         * Pixels per dp, floored at 1.
         */
        private final float dp;
        /**
         * Shared by every TextNode and by ParenNode glyphs; each user sets size and typeface right
         * before measuring or drawing.
         */
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Shared by fraction bars, radicals and tall delimiters; each user sets the stroke width
         * first.
         */
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Typeface mathSerif = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
        private final Typeface mathSerifItalic = Typeface.create(Typeface.SERIF, Typeface.ITALIC);
        private final Typeface mathSerifBold = Typeface.create(Typeface.SERIF, Typeface.BOLD);
        private final Typeface uiFont;
        /**
         * One parsed tree per " | "-separated segment, in input order; cleared on every
         * setEquation.
         */
        private final List<MathNode> lines = new ArrayList<>();

        Engine(float baseTextSizePx, float density, int color, Typeface uiFont) {
            this.dp = Math.max(1f, density);
            // The base text size never drops below 9 px.
            this.baseTextSizePx = Math.max(9f, baseTextSizePx);
            // uiFont is used only for Persian runs; null falls back to the default typeface.
            this.uiFont = uiFont != null ? uiFont : Typeface.DEFAULT;
            textPaint.setColor(color);
            textPaint.setSubpixelText(true);
            strokePaint.setColor(color);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            strokePaint.setStrokeJoin(Paint.Join.ROUND);
        }

        void setEquation(String equation) {
            lines.clear();
            if (equation == null || equation.trim().isEmpty()) {
                return;
            }
            // Splits only at a bar with whitespace on both sides: "a = b | c = d" gives two lines,
            // while "|x| = 1" stays one line with an absolute value.
            String[] parts = equation.split("\\s+\\|\\s+");
            for (String part : parts) {
                String trimmed = part.trim();
                // Empty segments are skipped, so lines never holds the parse of an empty string.
                if (!trimmed.isEmpty()) {
                    lines.add(parseExpression(trimmed));
                }
            }
        }

        /**
         * Also called from inside Parser for brace groups and |…| bodies; each gets a fresh Parser
         * with its own position and the same normalization.
         */
        MathNode parseExpression(String expr) {
            return new Parser(expr).parseRoot();
        }

        String toLaTeX() {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < lines.size(); i++) {
                if (i > 0) {
                    // Lines are joined by a literal bar with quad spacing on both sides.
                    sb.append(" \\quad | \\quad ");
                }
                sb.append(lines.get(i).toTex());
            }
            // Node printers pad operators with spaces on both sides, so runs of spaces are
            // collapsed to one.
            return sb.toString().replaceAll("\\s{2,}", " ").trim();
        }

        /**
         * Measures every line at the base size and returns the factor that fits the widest line,
         * floored at 0.68. A widest line of 500 px in 400 px gives 0.8; in 300 px it gives 0.68,
         * and the line then overflows. Lines are left measured at the base size.
         */
        float computeScale(float availableWidth) {
            if (lines.isEmpty() || availableWidth <= 0) {
                return 1f;
            }
            float maxW = 0f;
            for (MathNode line : lines) {
                line.measure(baseTextSizePx);
                maxW = Math.max(maxW, line.m.w);
            }
            if (maxW <= availableWidth) {
                return 1f;
            }
            return Math.max(0.68f, availableWidth / maxW);
        }

        float[] measureAll(float availableWidth) {
            if (lines.isEmpty()) {
                // Empty input still reserves a 24×22 dp box.
                return new float[]{24f * dp, 22f * dp};
            }
            float scale = computeScale(availableWidth);
            float textSize = baseTextSizePx * scale;
            // 10 dp between lines, not scaled with the text.
            float lineGap = 10f * dp;
            float totalWidth = 0f;
            float totalHeight = 0f;
            for (int i = 0; i < lines.size(); i++) {
                MathNode line = lines.get(i);
                // Remeasures at the scaled size, because computeScale left every line measured at
                // the base size.
                line.measure(textSize);
                totalWidth = Math.max(totalWidth, line.m.w);
                totalHeight += line.m.height();
                if (i > 0) {
                    totalHeight += lineGap;
                }
            }
            return new float[]{totalWidth, totalHeight};
        }

        /**
         * Stacks lines downward from top and centers each one within availableWidth; a line wider
         * than that starts at left and runs past the right edge.
         */
        void drawCentered(Canvas canvas, float left, float top, float availableWidth) {
            if (lines.isEmpty()) {
                return;
            }
            float scale = computeScale(availableWidth);
            float textSize = baseTextSizePx * scale;
            float lineGap = 10f * dp;
            float y = top;
            for (int i = 0; i < lines.size(); i++) {
                MathNode line = lines.get(i);
                line.measure(textSize);
                float x = left + Math.max(0f, (availableWidth - line.m.w) * 0.5f);
                // Node baselines are the math axis, so each line's axis sits its ascent below the
                // current top.
                line.draw(canvas, x, y + line.m.ascent, textSize);
                // height() is ascent plus descent, so the next line starts just below this line's
                // box plus the gap.
                y += line.m.height() + lineGap;
            }
        }

        /**
         * The first pass measures at the base size to find the natural block size. The scale fits
         * both width and height, never enlarges and is floored at 0.55: a natural 300×80 in 240×60
         * gives min(0.8, 0.75) = 0.75.
         */
        void drawFittedInRect(Canvas canvas, RectF bounds, float availableW, float availableH) {
            if (lines.isEmpty()) {
                return;
            }
            float lineGap = 6f * dp;
            float naturalW = 0f;
            float naturalH = 0f;
            for (int i = 0; i < lines.size(); i++) {
                MathNode line = lines.get(i);
                line.measure(baseTextSizePx);
                naturalW = Math.max(naturalW, line.m.w);
                naturalH += line.m.height();
                if (i > 0) {
                    naturalH += lineGap;
                }
            }
            float scale = 1f;
            if (naturalW > availableW) {
                scale = Math.min(scale, availableW / naturalW);
            }
            if (naturalH > availableH) {
                scale = Math.min(scale, availableH / naturalH);
            }
            scale = Math.max(0.55f, scale);
            float textSize = baseTextSizePx * scale;
            // The gap shrinks with the text here, unlike in drawCentered.
            lineGap *= scale;

            // The second pass remeasures at the final size; these metrics are the ones the drawing
            // loop reads.
            float blockH = 0f;
            for (int i = 0; i < lines.size(); i++) {
                MathNode line = lines.get(i);
                line.measure(textSize);
                blockH += line.m.height() + (i > 0 ? lineGap : 0f);
            }
            // Centers the whole block vertically and each line horizontally on the rect's center,
            // so any overflow spills equally on both sides.
            float y = bounds.centerY() - blockH * 0.5f;
            for (MathNode line : lines) {
                float x = bounds.centerX() - line.m.w * 0.5f;
                line.draw(canvas, x, y + line.m.ascent, textSize);
                y += line.m.height() + lineGap;
            }
        }

        /**
         * Size of a box relative to its baseline: ascent above, descent below, both positive.
         */
        private static final class BoxMetrics {
            float w;
            float ascent;
            float descent;

            float height() {
                return ascent + descent;
            }
        }

        /**
         * Base of the layout tree. measure fills m for one text size and must run before draw at
         * that size, since draw positions children using the metrics from that measure.
         */
        private abstract class MathNode {
            final BoxMetrics m = new BoxMetrics();

            abstract void measure(float textSizePx);

            abstract void draw(Canvas canvas, float x, float baselineY, float textSizePx);

            abstract String toTex();

            /**
             * Tells ParenNode.toTex whether to emit \left and \right; true when a fraction lies
             * inside.
             */
            boolean isTallForTex() {
                return false;
            }
        }

        /**
         * Horizontal sequence: the children share one baseline and follow each other with no extra
         * gap.
         */
        private final class RowNode extends MathNode {
            final List<MathNode> children = new ArrayList<>();

            @Override
            void measure(float textSizePx) {
                float w = 0f;
                // Even an empty row gets 0.42 em ascent and 0.30 em descent, so empty groups still
                // take up height.
                float ascent = 0.42f * textSizePx;
                float descent = 0.30f * textSizePx;
                for (MathNode child : children) {
                    child.measure(textSizePx);
                    w += child.m.w;
                    ascent = Math.max(ascent, child.m.ascent);
                    descent = Math.max(descent, child.m.descent);
                }
                m.w = w;
                m.ascent = ascent;
                m.descent = descent;
            }

            @Override
            void draw(Canvas canvas, float x, float baselineY, float textSizePx) {
                float cx = x;
                for (MathNode child : children) {
                    child.draw(canvas, cx, baselineY, textSizePx);
                    cx += child.m.w;
                }
            }

            @Override
            String toTex() {
                StringBuilder sb = new StringBuilder();
                for (MathNode child : children) {
                    sb.append(child.toTex());
                }
                return sb.toString();
            }

            @Override
            boolean isTallForTex() {
                for (MathNode child : children) {
                    if (child.isTallForTex()) {
                        return true;
                    }
                }
                return false;
            }
        }

        private final class TextNode extends MathNode {
            final String text;
            final boolean italic;
            final boolean bold;
            final boolean persian;
            /**
             * Horizontal padding per side as a share of the text size; 0.22 at 20 px adds 4.4 px
             * on each side.
             */
            final float padH;

            TextNode(String text, boolean italic, boolean bold, boolean persian, float padH) {
                this.text = text;
                this.italic = italic;
                this.bold = bold;
                this.persian = persian;
                this.padH = padH;
            }

            private void applyFont(float textSizePx) {
                // Persian runs use the UI font at 86% of the size. Other text uses the serif
                // family, and italic wins over bold.
                textPaint.setTextSize(persian ? textSizePx * 0.86f : textSizePx);
                if (persian) {
                    textPaint.setTypeface(uiFont);
                } else if (italic) {
                    textPaint.setTypeface(mathSerifItalic);
                } else if (bold) {
                    textPaint.setTypeface(mathSerifBold);
                } else {
                    textPaint.setTypeface(mathSerif);
                }
            }

            @Override
            void measure(float textSizePx) {
                applyFont(textSizePx);
                float textW = textPaint.measureText(text);
                float pad = padH * textSizePx;
                m.w = textW + pad * 2f;
                Paint.FontMetrics fm = textPaint.getFontMetrics();
                // Text is drawn 0.28 em below the node baseline, so the font ascent is reduced and
                // the descent increased by that lift. Floors of 0.35 and 0.22 em keep small glyphs
                // such as "·" from giving a flat box.
                float lift = 0.28f * textSizePx;
                m.ascent = Math.max(0.35f * textSizePx, -fm.ascent - lift);
                m.descent = Math.max(0.22f * textSizePx, fm.descent + lift);
            }

            @Override
            void draw(Canvas canvas, float x, float baselineY, float textSizePx) {
                applyFont(textSizePx);
                // Offsets by the left padding and by the same 0.28 em lift used in measure.
                canvas.drawText(text, x + padH * textSizePx, baselineY + textSizePx * 0.28f, textPaint);
            }

            @Override
            String toTex() {
                // Persian text is wrapped in \text with spaces around it. Symbols map to LaTeX
                // commands padded with spaces, which toLaTeX later collapses.
                if (persian) {
                    return " \\text{" + text + "} ";
                }
                if (text.equals("·")) {
                    return " \\cdot ";
                }
                if (text.equals("×")) {
                    return " \\times ";
                }
                if (text.equals("±")) {
                    return " \\pm ";
                }
                if (text.equals("≈")) {
                    return " \\approx ";
                }
                if (text.equals("≠")) {
                    return " \\neq ";
                }
                if (text.equals("≤")) {
                    return " \\le ";
                }
                if (text.equals("≥")) {
                    return " \\ge ";
                }
                if (text.equals("→")) {
                    return " \\rightarrow ";
                }
                if (text.equals("⇌")) {
                    return " \\rightleftharpoons ";
                }
                // The Unicode minus that the parser puts in place of '-' is printed back as an
                // ASCII hyphen.
                if (text.equals("−")) {
                    return " - ";
                }
                if (text.equals("=") || text.equals("+")) {
                    return " " + text + " ";
                }
                if (text.equals("Σ")) {
                    return "\\sum ";
                }
                if (text.equals("∫")) {
                    return "\\int ";
                }
                if (text.equals("Π")) {
                    return "\\Pi ";
                }
                // Only these function names become commands; other names such as "cot" or "max"
                // are printed as plain letters.
                if (text.equals("ln") || text.equals("log") || text.equals("sin") || text.equals("cos")
                        || text.equals("tan") || text.equals("exp") || text.equals("det")) {
                    return "\\" + text + " ";
                }
                // Letters, digits and unmapped symbols are printed unchanged.
                return text;
            }
        }

        private final class FracNode extends MathNode {
            final MathNode num;
            final MathNode den;

            FracNode(MathNode num, MathNode den) {
                this.num = num;
                this.den = den;
            }

            @Override
            void measure(float textSizePx) {
                // Numerator and denominator use 84% of the size, floored at 64% of the base size.
                // With a 20 px base, nested fractions go 20 → 16.8 → 14.1 → 12.8, and stay at 12.8
                // from there.
                float sub = Math.max(baseTextSizePx * 0.64f, textSizePx * 0.84f);
                num.measure(sub);
                den.measure(sub);
                float barHalf = 0.14f * textSizePx;
                float lineH = Math.max(dp * 1.25f, textSizePx * 0.062f);
                // Width is the wider part, plus 0.22 em on each side, plus barHalf.
                m.w = Math.max(num.m.w, den.m.w) + 0.22f * textSizePx * 2f + barHalf;
                // The bar is centered on the baseline. The numerator sits barHalf plus half the
                // bar thickness above it, and the denominator the same distance below.
                m.ascent = num.m.height() + barHalf + lineH * 0.5f;
                m.descent = barHalf + lineH * 0.5f + den.m.height();
            }

            @Override
            void draw(Canvas canvas, float x, float baselineY, float textSizePx) {
                // Must compute the same sub size as measure, because the num and den metrics were
                // taken at that size.
                float subSize = Math.max(baseTextSizePx * 0.64f, textSizePx * 0.84f);
                float pad = 0.07f * textSizePx;
                float barHalf = 0.14f * textSizePx;
                float lineH = Math.max(dp * 1.25f, textSizePx * 0.062f);
                float left = x + pad;
                // The bar is inset 0.07 em from each side of the box.
                float right = x + m.w - pad;
                float midW = right - left;
                strokePaint.setStrokeWidth(lineH);
                canvas.drawLine(left, baselineY, right, baselineY, strokePaint);

                float numX = left + (midW - num.m.w) * 0.5f;
                // Puts the numerator's lowest point barHalf above the bar's top edge.
                float numBaseline = baselineY - lineH * 0.5f - barHalf - num.m.descent;
                num.draw(canvas, numX, numBaseline, subSize);

                float denX = left + (midW - den.m.w) * 0.5f;
                // Puts the denominator's highest point barHalf below the bar's bottom edge.
                float denBaseline = baselineY + lineH * 0.5f + barHalf + den.m.ascent;
                den.draw(canvas, denX, denBaseline, subSize);
            }

            @Override
            String toTex() {
                // Each part is trimmed, so padding spaces do not end up inside the braces.
                return "\\frac{" + num.toTex().trim() + "}{" + den.toTex().trim() + "}";
            }

            @Override
            boolean isTallForTex() {
                return true;
            }
        }

        private final class SqrtNode extends MathNode {
            final MathNode body;

            SqrtNode(MathNode body) {
                this.body = body;
            }

            @Override
            void measure(float textSizePx) {
                body.measure(textSizePx);
                // The radical sign takes 0.58 em on the left, and 0.12 em is added after the body.
                float radicalW = 0.58f * textSizePx;
                float pad = 0.12f * textSizePx;
                m.w = radicalW + body.m.w + pad;
                // An extra 0.16 em above the body leaves room for the overbar.
                m.ascent = body.m.ascent + 0.16f * textSizePx;
                m.descent = body.m.descent + 0.04f * textSizePx;
            }

            @Override
            void draw(Canvas canvas, float x, float baselineY, float textSizePx) {
                float radicalW = 0.58f * textSizePx;
                float top = baselineY - m.ascent;
                float barY = top + 0.04f * textSizePx;
                // The radical's lowest point sits just above the bottom of the body.
                float bottomY = baselineY + body.m.descent - 0.02f * textSizePx;
                // the radical's hook starts a quarter of the way from the baseline to its bottom
                float hookY = baselineY + (bottomY - baselineY) * 0.25f;
                strokePaint.setStrokeWidth(Math.max(dp * 1.3f, textSizePx * 0.065f));
                Path path = new Path();
                // Path: a short rising tick from hookY, then down to the bottom point, up to bar
                // height, and across the body to 0.04 em short of the right edge.
                path.moveTo(x + 0.04f * textSizePx, hookY);
                path.lineTo(x + radicalW * 0.34f, hookY - 0.04f * textSizePx);
                path.lineTo(x + radicalW * 0.58f, bottomY);
                path.lineTo(x + radicalW * 0.96f, barY);
                path.lineTo(x + m.w - 0.04f * textSizePx, barY);
                canvas.drawPath(path, strokePaint);
                // The body starts right after the radical, on the same baseline and at the same
                // size.
                body.draw(canvas, x + radicalW, baselineY, textSizePx);
            }

            @Override
            String toTex() {
                // Any index written as \sqrt[...] was already skipped during parsing, so only the
                // square-root form is printed.
                return "\\sqrt{" + body.toTex().trim() + "}";
            }

            @Override
            boolean isTallForTex() {
                return body.isTallForTex();
            }
        }

        private final class ParenNode extends MathNode {
            final MathNode inner;
            final char openChar;
            final char closeChar;

            ParenNode(MathNode inner, char openChar, char closeChar) {
                this.inner = inner;
                this.openChar = openChar;
                this.closeChar = closeChar;
            }

            /**
             * Switches from font glyphs to drawn strokes when the inner box is taller than 1.38
             * em, as with a fraction inside. It reads inner.m, so inner must already be measured
             * at this size.
             */
            private boolean isTall(float textSizePx) {
                return inner.m.height() > textSizePx * 1.38f;
            }

            @Override
            void measure(float textSizePx) {
                inner.measure(textSizePx);
                if (isTall(textSizePx)) {
                    // Tall form: each side gets a 0.36 em stroke area and 0.08 em padding, and the
                    // box extends 0.08 em beyond the inner box above and below.
                    float brace = 0.36f * textSizePx;
                    float pad = 0.08f * textSizePx;
                    m.w = brace * 2f + inner.m.w + pad * 2f;
                    m.ascent = inner.m.ascent + pad;
                    m.descent = inner.m.descent + pad;
                } else {
                    // Short form measures the real glyph widths and keeps at least 0.52 em of
                    // ascent and 0.30 em of descent.
                    textPaint.setTextSize(textSizePx);
                    textPaint.setTypeface(mathSerif);
                    float leftW = textPaint.measureText(String.valueOf(openChar));
                    float rightW = textPaint.measureText(String.valueOf(closeChar));
                    m.w = leftW + rightW + inner.m.w;
                    m.ascent = Math.max(inner.m.ascent, 0.52f * textSizePx);
                    m.descent = Math.max(inner.m.descent, 0.30f * textSizePx);
                }
            }

            @Override
            void draw(Canvas canvas, float x, float baselineY, float textSizePx) {
                // Picks the same form as measure, because both call isTall on inner metrics taken
                // at this size.
                if (!isTall(textSizePx)) {
                    textPaint.setTextSize(textSizePx);
                    textPaint.setTypeface(mathSerif);
                    String open = String.valueOf(openChar);
                    String close = String.valueOf(closeChar);
                    float openW = textPaint.measureText(open);
                    float innerX = x + openW;
                    float rightX = innerX + inner.m.w;
                    // Glyphs are drawn with the same 0.28 em lift as TextNode, so they sit on the
                    // text baseline.
                    canvas.drawText(open, x, baselineY + textSizePx * 0.28f, textPaint);
                    inner.draw(canvas, innerX, baselineY, textSizePx);
                    canvas.drawText(close, rightX, baselineY + textSizePx * 0.28f, textPaint);
                } else {
                    float brace = 0.36f * textSizePx;
                    float pad = 0.08f * textSizePx;
                    float top = baselineY - m.ascent;
                    float bottom = baselineY + m.descent - textSizePx * 0.04f;
                    strokePaint.setStrokeWidth(Math.max(dp * 1.25f, textSizePx * 0.062f));
                    float leftX = x + pad * 0.5f;
                    // Both strokes run from 0.04 em below the box top to 0.04 em above its bottom.
                    drawTallDelimiter(canvas, openChar, leftX, brace, top + textSizePx * 0.04f, bottom);
                    float innerX = x + brace + pad;
                    inner.draw(canvas, innerX, baselineY, textSizePx);
                    float rightEdge = x + m.w - pad * 0.5f;
                    drawTallDelimiter(canvas, closeChar, rightEdge - brace, brace, top + textSizePx * 0.04f, bottom);
                }
            }

            /**
             * Draws one delimiter inside a box of the given width. Round parentheses are a
             * quadratic curve bowing away from the content, brackets are three straight strokes,
             * and any other character, such as '|', is a centered vertical line.
             */
            private void drawTallDelimiter(Canvas canvas, char delim, float x, float width, float top, float bottom) {
                Path path = new Path();
                float mid = (top + bottom) * 0.5f;
                if (delim == '(') {
                    path.moveTo(x + width * 0.85f, top);
                    path.quadTo(x + width * 0.08f, mid, x + width * 0.85f, bottom);
                } else if (delim == ')') {
                    path.moveTo(x + width * 0.15f, top);
                    path.quadTo(x + width * 0.92f, mid, x + width * 0.15f, bottom);
                } else if (delim == '[') {
                    path.moveTo(x + width * 0.82f, top);
                    path.lineTo(x + width * 0.24f, top);
                    path.lineTo(x + width * 0.24f, bottom);
                    path.lineTo(x + width * 0.82f, bottom);
                } else if (delim == ']') {
                    path.moveTo(x + width * 0.18f, top);
                    path.lineTo(x + width * 0.76f, top);
                    path.lineTo(x + width * 0.76f, bottom);
                    path.lineTo(x + width * 0.18f, bottom);
                } else {
                    path.moveTo(x + width * 0.5f, top);
                    path.lineTo(x + width * 0.5f, bottom);
                }
                canvas.drawPath(path, strokePaint);
            }

            @Override
            String toTex() {
                // \left and \right are added only when a fraction lies inside.
                // Set braces are printed escaped, as \{ and \}.
                String open = openChar == '{' ? "\\{" : String.valueOf(openChar);
                String close = closeChar == '}' ? "\\}" : String.valueOf(closeChar);
                if (inner.isTallForTex()) {
                    return "\\left" + open + inner.toTex().trim() + "\\right" + close;
                }
                return open + inner.toTex().trim() + close;
            }

            @Override
            boolean isTallForTex() {
                return inner.isTallForTex();
            }
        }

        /**
         * A base with an optional subscript and superscript stacked in one column after it.
         */
        private final class ScriptNode extends MathNode {
            final MathNode base;
            final MathNode sub;
            final MathNode sup;

            ScriptNode(MathNode base, MathNode sub, MathNode sup) {
                this.base = base;
                this.sub = sub;
                this.sup = sup;
            }

            @Override
            void measure(float textSizePx) {
                base.measure(textSizePx);
                // Scripts use 66% of the size, floored at 56% of the base size; with a 20 px base
                // and a 20 px size, that is 13.2 px.
                float scriptSize = Math.max(baseTextSizePx * 0.56f, textSizePx * 0.66f);
                float subW = 0f;
                float supW = 0f;
                float ascent = base.m.ascent;
                float descent = base.m.descent;
                if (sub != null) {
                    sub.measure(scriptSize);
                    subW = sub.m.w;
                    // The subscript drops at least 0.28 em, or 65% of the base's descent when that
                    // is deeper.
                    float shift = Math.max(0.28f * textSizePx, base.m.descent * 0.65f);
                    descent = Math.max(descent, shift + sub.m.descent);
                }
                if (sup != null) {
                    sup.measure(scriptSize);
                    supW = sup.m.w;
                    // The superscript rises at least 0.40 em, or 72% of the base's ascent, so a
                    // tall base such as a fraction pushes it higher.
                    float shift = Math.max(0.40f * textSizePx, base.m.ascent * 0.72f);
                    ascent = Math.max(ascent, shift + sup.m.ascent);
                }
                // Both scripts share one column, so only the wider one adds width, plus 0.04 em.
                m.w = base.m.w + Math.max(subW, supW) + textSizePx * 0.04f;
                m.ascent = ascent;
                m.descent = descent;
            }

            @Override
            void draw(Canvas canvas, float x, float baselineY, float textSizePx) {
                base.draw(canvas, x, baselineY, textSizePx);
                float scriptSize = Math.max(baseTextSizePx * 0.56f, textSizePx * 0.66f);
                // The script column starts 0.02 em after the base, inside the 0.04 em that measure
                // reserved.
                float scriptX = x + base.m.w + textSizePx * 0.02f;
                if (sub != null) {
                    float shift = Math.max(0.28f * textSizePx, base.m.descent * 0.65f);
                    sub.draw(canvas, scriptX, baselineY + shift, scriptSize);
                }
                if (sup != null) {
                    float shift = Math.max(0.40f * textSizePx, base.m.ascent * 0.72f);
                    sup.draw(canvas, scriptX, baselineY - shift, scriptSize);
                }
            }

            @Override
            String toTex() {
                StringBuilder sb = new StringBuilder(base.toTex());
                if (sub != null) {
                    sb.append("_{").append(sub.toTex().trim()).append("}");
                }
                if (sup != null) {
                    String supTex = sup.toTex().trim();
                    // A lone degree sign is printed as ^{\circ}, which the parser's normalization
                    // turns back into °.
                    if (supTex.equals("°")) {
                        sb.append("^{\\circ}");
                    } else {
                        sb.append("^{").append(supTex).append("}");
                    }
                }
                return sb.toString();
            }

            @Override
            boolean isTallForTex() {
                return base.isTallForTex();
            }
        }

        /**
         * Recursive-descent parser. Relations and additive signs are read at the top level, then
         * slash fractions, then implicit and explicit products, then atoms with scripts, then
         * primaries. Each level stops at the characters a higher level handles.
         */
        private final class Parser {
            private final String s;
            private int pos = 0;

            /**
             * Rewrites LaTeX commands into Unicode symbols or simpler forms before parsing. These
             * are plain substring replacements applied in order. Commands such as "\\le " and
             * "\\to " carry a trailing space so they do not match inside longer commands like
             * "\\left".
             */
            Parser(String expr) {
                String normalized = expr.trim()
                        .replace("½", "(1/2)")
                        .replace("⅓", "(1/3)")
                        .replace("¼", "(1/4)")
                        .replace("¾", "(3/4)")
                        .replace("t₁/₂", "t_{1/2}")
                        .replace("t1/2", "t_{1/2}")
                        .replace("\\displaystyle", "")
                        .replace("\\textstyle", "")
                        .replace("\\dfrac{", "\\frac{")
                        .replace("\\tfrac{", "\\frac{")
                        .replace("\\left(", "(")
                        .replace("\\right)", ")")
                        .replace("\\left[", "[")
                        .replace("\\right]", "]")
                        .replace("\\left|", "|")
                        .replace("\\right|", "|")
                        .replace("\\left\\{", "\\{")
                        .replace("\\right\\}", "\\}")
                        .replace("\\left.", "")
                        .replace("\\right.", "")
                        .replace("\\qquad", "  ")
                        .replace("\\quad", " ")
                        .replace("\\,", " ")
                        .replace("\\;", " ")
                        .replace("\\:", " ")
                        .replace("\\!", "")
                        .replace("\\cdot", " · ")
                        .replace("\\times", " × ")
                        .replace("\\pm", " ± ")
                        .replace("\\mp", " ∓ ")
                        .replace("\\approx", " ≈ ")
                        .replace("\\neq", " ≠ ")
                        .replace("\\ne ", " ≠ ")
                        .replace("\\leq", " ≤ ")
                        .replace("\\le ", " ≤ ")
                        .replace("\\geq", " ≥ ")
                        .replace("\\ge ", " ≥ ")
                        .replace("\\longrightarrow", " → ")
                        .replace("\\rightarrow", " → ")
                        .replace("\\to ", " → ")
                        .replace("\\Rightarrow", " ⇒ ")
                        .replace("\\implies", " ⇒ ")
                        .replace("\\rightleftharpoons", " ⇌ ")
                        .replace("\\leftrightarrow", " ⇌ ")
                        .replace("\\equiv", " ≡ ")
                        .replace("\\propto", " ∝ ")
                        .replace("\\langle", "⟨")
                        .replace("\\rangle", "⟩")
                        .replace("\\partial", "∂")
                        .replace("\\hbar", "ℏ")
                        .replace("\\nabla", "∇")
                        .replace("\\infty", "∞")
                        .replace("\\circ", "°")
                        .replace("\\int", "∫")
                        .replace("\\sum", "Σ")
                        .replace("\\prod", "Π")
                        .replace("\\alpha", "α")
                        .replace("\\beta", "β")
                        .replace("\\gamma", "γ")
                        .replace("\\delta", "δ")
                        .replace("\\varepsilon", "ε")
                        .replace("\\epsilon", "ε")
                        .replace("\\zeta", "ζ")
                        .replace("\\eta", "η")
                        .replace("\\vartheta", "θ")
                        .replace("\\theta", "θ")
                        .replace("\\kappa", "κ")
                        .replace("\\lambda", "λ")
                        .replace("\\mu", "μ")
                        .replace("\\nu", "ν")
                        .replace("\\pi", "π")
                        .replace("\\rho", "ρ")
                        .replace("\\sigma", "σ")
                        .replace("\\tau", "τ")
                        .replace("\\varphi", "φ")
                        .replace("\\phi", "φ")
                        .replace("\\chi", "χ")
                        .replace("\\psi", "ψ")
                        .replace("\\omega", "ω")
                        .replace("\\ell", "ℓ")
                        .replace("\\Gamma", "Γ")
                        .replace("\\Delta", "Δ")
                        .replace("\\Theta", "Θ")
                        .replace("\\Lambda", "Λ")
                        .replace("\\Pi", "Π")
                        .replace("\\Sigma", "Σ")
                        .replace("\\Phi", "Φ")
                        .replace("\\Psi", "Ψ")
                        .replace("\\Omega", "Ω")
                        .replace("\\sin", "sin")
                        .replace("\\cos", "cos")
                        .replace("\\tan", "tan")
                        .replace("\\cot", "cot")
                        .replace("\\ln", "ln")
                        .replace("\\log", "log")
                        .replace("\\exp", "exp")
                        .replace("\\lim", "lim")
                        .replace("\\det", "det")
                        .replace("\\max", "max")
                        .replace("\\min", "min");
                // The normalized text; pos indexes into it and only moves forward.
                this.s = normalized;
            }

            private void skipSpaces() {
                while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                    pos++;
                }
            }

            /**
             * Parsing stops at the first unmatched closing bracket, so any text after it is
             * ignored.
             */
            MathNode parseRoot() {
                return parseAddOrRelation();
            }

            /**
             * Reads terms separated by relations, plus or minus signs and commas or semicolons.
             * When the row has only one child, that child is returned instead of the row.
             */
            private MathNode parseAddOrRelation() {
                RowNode row = new RowNode();
                while (pos < s.length()) {
                    skipSpaces();
                    if (pos >= s.length()) {
                        break;
                    }
                    char c = s.charAt(pos);
                    // Closers end the row without being consumed, so the caller that opened the
                    // group can consume its own closer.
                    if (c == ')' || c == ']' || c == '}') {
                        break;
                    }
                    if (c == '=' || c == '≈' || c == '≠' || c == '≤' || c == '≥' || c == '<' || c == '>'
                            || c == '→' || c == '⇒' || c == '∝' || c == '⇌') {
                        pos++;
                        String relation = String.valueOf(c);
                        // Signs get 0.22 em padding, or 0.06 em when they open the row, so a
                        // leading sign hugs its operand: "−x" versus "a − x".
                        row.children.add(new TextNode(relation, false, false, false, row.children.isEmpty() ? 0.06f : 0.22f));
                        continue;
                    }
                    if (c == '+' || c == '-' || c == '−' || c == '±') {
                        pos++;
                        // An ASCII hyphen is displayed as the Unicode minus sign.
                        String op = c == '-' ? "−" : String.valueOf(c);
                        row.children.add(new TextNode(op, false, false, false, row.children.isEmpty() ? 0.06f : 0.22f));
                        continue;
                    }
                    if (c == ',' || c == ';') {
                        pos++;
                        row.children.add(new TextNode(String.valueOf(c), false, false, false, 0.1f));
                        continue;
                    }
                    // When parseDivTerm returns null, nothing is added. The loop still advances,
                    // because every character that makes it return null is either consumed by a
                    // branch above or ends the row.
                    MathNode term = parseDivTerm();
                    if (term != null) {
                        row.children.add(term);
                    }
                }
                return row.children.size() == 1 ? row.children.get(0) : row;
            }

            /**
             * Left-associative: "a/b/c" becomes (a/b)/c. A missing denominator, as in a trailing
             * "a/", is drawn as "?".
             */
            private MathNode parseDivTerm() {
                MathNode left = parseMulFactors();
                while (true) {
                    skipSpaces();
                    if (pos < s.length() && s.charAt(pos) == '/') {
                        pos++;
                        if (left == null) {
                            left = new TextNode("?", false, false, false, 0f);
                        }
                        MathNode right = parseMulFactors();
                        if (right == null) {
                            right = new TextNode("?", false, false, false, 0f);
                        }
                        // Outer round parentheses are dropped on both sides, so "(a+b)/(c−d)"
                        // draws without them.
                        left = new FracNode(unwrapRedundantParens(left), unwrapRedundantParens(right));
                    } else {
                        break;
                    }
                }
                return left;
            }

            /**
             * Collects adjacent atoms as implicit multiplication until a sign, relation, slash,
             * separator or closer.
             */
            private MathNode parseMulFactors() {
                RowNode row = new RowNode();
                while (pos < s.length()) {
                    skipSpaces();
                    if (pos >= s.length()) {
                        break;
                    }
                    char c = s.charAt(pos);
                    if (c == ')' || c == ']' || c == '}' || c == '/' || c == ',' || c == ';'
                            || c == '=' || c == '≈' || c == '≠' || c == '≤' || c == '≥' || c == '<' || c == '>'
                            || c == '→' || c == '⇌' || c == '+' || c == '-' || c == '−' || c == '±') {
                        break;
                    } else if (c == '·' || c == '×' || c == '*') {
                        pos++;
                        // '*' is shown as a centered dot.
                        String op = c == '*' ? "·" : String.valueOf(c);
                        // When a parenthesized fraction is followed by an explicit product sign,
                        // the parentheses are dropped: "(a/b)·c" draws as a bare fraction times c.
                        if (row.children.size() == 1 && row.children.get(0) instanceof ParenNode) {
                            ParenNode prev = (ParenNode) row.children.get(0);
                            if (prev.openChar == '(' && prev.inner instanceof FracNode) {
                                row.children.set(0, prev.inner);
                            }
                        }
                        row.children.add(new TextNode(op, false, false, false, 0.16f));
                        continue;
                    }
                    MathNode atom = parseScriptAtom();
                    if (atom == null) {
                        break;
                    }
                    row.children.add(atom);
                }
                // Returns null for an empty product; callers treat that as nothing parsed.
                if (row.children.isEmpty()) {
                    return null;
                }
                return row.children.size() == 1 ? row.children.get(0) : row;
            }

            /**
             * Only round pairs are removed; brackets and bars stay.
             */
            private MathNode unwrapRedundantParens(MathNode node) {
                if (node instanceof ParenNode) {
                    ParenNode paren = (ParenNode) node;
                    if (paren.openChar == '(' && paren.closeChar == ')') {
                        return paren.inner;
                    }
                }
                return node;
            }

            /**
             * Scripts are read only right after the base, without skipping spaces, so "x ^2"
             * attaches nothing to x. Several markers may follow, and a later one replaces an
             * earlier one of the same kind: "x_1^2" keeps both, while "x^2^3" keeps only 3.
             */
            private MathNode parseScriptAtom() {
                MathNode base = parsePrimary();
                if (base == null) {
                    return null;
                }
                MathNode sub = null;
                MathNode sup = null;
                while (pos < s.length()) {
                    char c = s.charAt(pos);
                    if (c == '_') {
                        pos++;
                        sub = parseScriptGroup();
                    } else if (c == '^') {
                        pos++;
                        sup = parseScriptGroup();
                    } else if (SUB_CHARS.indexOf(c) >= 0) {
                        // Runs of Unicode subscript characters are mapped back to ASCII: "₁₂"
                        // becomes "12".
                        StringBuilder subRaw = new StringBuilder();
                        while (pos < s.length() && SUB_CHARS.indexOf(s.charAt(pos)) >= 0) {
                            subRaw.append(SUB_NORM.charAt(SUB_CHARS.indexOf(s.charAt(pos))));
                            pos++;
                        }
                        sub = new TextNode(subRaw.toString(), false, false, false, 0f);
                    } else if (SUP_CHARS.indexOf(c) >= 0) {
                        StringBuilder supRaw = new StringBuilder();
                        while (pos < s.length() && SUP_CHARS.indexOf(s.charAt(pos)) >= 0) {
                            supRaw.append(SUP_NORM.charAt(SUP_CHARS.indexOf(s.charAt(pos))));
                            pos++;
                        }
                        sup = new TextNode(supRaw.toString(), false, false, false, 0f);
                    } else if (c == '°') {
                        pos++;
                        sup = new TextNode("°", false, false, false, 0f);
                    } else if (c == '\'') {
                        pos++;
                        sup = new TextNode("′", false, false, false, 0f);
                    } else {
                        break;
                    }
                }
                if (sub != null || sup != null) {
                    return new ScriptNode(base, sub, sup);
                }
                return base;
            }

            /**
             * Reads the argument of _ or ^. It may be a brace group, a parenthesized group whose
             * parentheses are dropped, or a run of letters, digits, α, β, θ and minus signs such
             * as "-1" or "2n". Failing those, it is the single next character.
             */
            private MathNode parseScriptGroup() {
                if (pos >= s.length()) {
                    // At the end of input, the script is empty.
                    return new TextNode("", false, false, false, 0f);
                }
                char c = s.charAt(pos);
                if (c == '{') {
                    pos++;
                    return parseBraceGroup();
                }
                if (c == '(') {
                    pos++;
                    MathNode inner = parseAddOrRelation();
                    if (pos < s.length() && s.charAt(pos) == ')') {
                        pos++;
                    }
                    return inner;
                }
                int start = pos;
                while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos))
                        || s.charAt(pos) == 'α' || s.charAt(pos) == 'β' || s.charAt(pos) == 'θ'
                        || s.charAt(pos) == '−' || s.charAt(pos) == '-')) {
                    pos++;
                }
                String token = s.substring(start, pos);
                if (token.isEmpty()) {
                    token = String.valueOf(s.charAt(pos++));
                }
                // Only a single letter is italic; "2n" or "max" in a script is upright.
                return new TextNode(token, token.length() == 1 && Character.isLetter(token.charAt(0)), false, false, 0f);
            }

            /**
             * Reads one operand. The specific LaTeX command forms are tested before the generic
             * backslash case, so they take priority.
             */
            private MathNode parsePrimary() {
                skipSpaces();
                if (pos >= s.length()) {
                    return null;
                }
                char c = s.charAt(pos);

                // \frac reads two brace groups; a missing second group gives a denominator of 1.
                if (s.startsWith("\\frac{", pos)) {
                    pos += 6;
                    MathNode num = parseBraceGroup();
                    skipSpaces();
                    MathNode den;
                    if (pos < s.length() && s.charAt(pos) == '{') {
                        pos++;
                        den = parseBraceGroup();
                    } else {
                        den = new TextNode("1", false, false, false, 0f);
                    }
                    return new FracNode(num, den);
                }
                if (s.startsWith("\\sqrt[", pos)) {
                    pos += 6;
                    // The index of \sqrt[...] is skipped up to the first ']' and not drawn.
                    int close = s.indexOf(']', pos);
                    if (close > pos) {
                        pos = close + 1;
                    }
                    skipSpaces();
                    if (pos < s.length() && s.charAt(pos) == '{') {
                        pos++;
                        return new SqrtNode(parseBraceGroup());
                    }
                    return new SqrtNode(new TextNode("", false, false, false, 0f));
                }
                if (s.startsWith("\\sqrt{", pos)) {
                    pos += 6;
                    return new SqrtNode(parseBraceGroup());
                }
                if (s.startsWith("\\hat{", pos) || s.startsWith("\\vec{", pos) || s.startsWith("\\bar{", pos)
                        || s.startsWith("\\tilde{", pos)) {
                    String accent = s.startsWith("\\hat{", pos) ? "\u0302" : s.startsWith("\\vec{", pos) ? "\u20d7"
                            : s.startsWith("\\bar{", pos) ? "\u0304" : "\u0303";
                    // Accent commands keep their argument as raw text and append a combining
                    // accent character; the result is drawn bold.
                    pos = s.indexOf('{', pos) + 1;
                    String name = readRawBraceGroup();
                    return new TextNode(name + accent, false, true, false, 0.04f);
                }
                if (s.startsWith("\\ce{", pos)) {
                    pos += 4;
                    // \ce content is passed through MathTypesetter.toUnicodeScientific and drawn
                    // as one text run.
                    String chem = MathTypesetter.toUnicodeScientific(readRawBraceGroup());
                    return new TextNode(chem, false, false, false, 0.04f);
                }
                if (s.startsWith("\\text{", pos) || s.startsWith("\\mathrm{", pos)
                        || s.startsWith("\\mathbf{", pos) || s.startsWith("\\mathcal{", pos)
                        || s.startsWith("\\operatorname{", pos)) {
                    boolean bold = s.startsWith("\\mathbf{", pos);
                    pos = s.indexOf('{', pos) + 1;
                    String raw = readRawBraceGroup().trim();
                    // Text containing any character in the 0x0600–0x06FF range is drawn with the
                    // UI font.
                    boolean persian = raw.matches(".*[\\u0600-\\u06FF].*");
                    return new TextNode(raw, false, bold, persian, 0.06f);
                }
                // Set braces written as \{ ... \} keep their delimiters; the content up to the
                // next \} is parsed separately.
                if (s.startsWith("\\{", pos)) {
                    int close = s.indexOf("\\}", pos + 2);
                    if (close >= 0) {
                        String inner = s.substring(pos + 2, close);
                        pos = close + 2;
                        return new ParenNode(parseExpression(inner), '{', '}');
                    }
                }
                // Any other command is drawn as its bare name; a backslash followed by a
                // non-letter gives a single space.
                if (c == '\\') {
                    pos++;
                    int start = pos;
                    while (pos < s.length() && Character.isLetter(s.charAt(pos))) {
                        pos++;
                    }
                    String cmd = s.substring(start, pos);
                    if (cmd.isEmpty()) {
                        return new TextNode(" ", false, false, false, 0f);
                    }
                    return new TextNode(cmd, false, false, false, 0.04f);
                }

                // A radical sign takes a parenthesized group as its body, dropping the
                // parentheses, or else the next atom with its scripts, so "√x²" puts x² under the
                // root.
                if (c == '√') {
                    pos++;
                    skipSpaces();
                    if (pos < s.length() && s.charAt(pos) == '(') {
                        pos++;
                        MathNode body = parseAddOrRelation();
                        if (pos < s.length() && s.charAt(pos) == ')') {
                            pos++;
                        }
                        return new SqrtNode(body);
                    }
                    MathNode body = parseScriptAtom();
                    return new SqrtNode(body != null ? body : new TextNode("", false, false, false, 0f));
                }
                // Parentheses and brackets keep their delimiters. A missing closer is tolerated:
                // the group runs to the next closer or to the end of input.
                if (c == '(' || c == '[') {
                    char close = c == '(' ? ')' : ']';
                    pos++;
                    MathNode inner = parseAddOrRelation();
                    if (pos < s.length() && s.charAt(pos) == close) {
                        pos++;
                    }
                    return new ParenNode(inner != null ? inner : new TextNode("", false, false, false, 0f), c, close);
                }
                // A bar opens an absolute value when a second bar follows with something between
                // them and no '=' inside; that content is parsed separately. Otherwise the bar is
                // drawn as a plain symbol.
                if (c == '|') {
                    int next = s.indexOf('|', pos + 1);
                    if (next > pos + 1 && !s.substring(pos + 1, next).contains("=")) {
                        String inner = s.substring(pos + 1, next);
                        pos = next + 1;
                        return new ParenNode(parseExpression(inner), '|', '|');
                    }
                    pos++;
                    return new TextNode("|", false, false, false, 0.08f);
                }
                // Big operators are drawn bold with 0.10 em padding; whatever follows is parsed as
                // ordinary atoms.
                if (c == 'Σ' || c == '∫' || c == 'Π') {
                    pos++;
                    return new TextNode(String.valueOf(c), false, true, false, 0.10f);
                }
                // A Persian run, including the spaces between its words, becomes one text node in
                // the UI font.
                if (c >= 0x0600 && c <= 0x06FF) {
                    int start = pos;
                    while (pos < s.length() && ((s.charAt(pos) >= 0x0600 && s.charAt(pos) <= 0x06FF) || s.charAt(pos) == ' ')) {
                        pos++;
                    }
                    return new TextNode(s.substring(start, pos).trim(), false, false, true, 0.14f);
                }
                if (Character.isDigit(c)) {
                    int start = pos;
                    // Digits and dots form one number, such as "3.14".
                    while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) {
                        pos++;
                    }
                    return new TextNode(s.substring(start, pos), false, false, false, 0.02f);
                }
                if (Character.isLetter(c) && SUB_CHARS.indexOf(c) < 0 && SUP_CHARS.indexOf(c) < 0) {
                    int start = pos;
                    // Letter runs also take '!' and the combining mark that \bar appends, so "n!"
                    // stays one token. Unicode script letters end the run.
                    while (pos < s.length() && ((Character.isLetter(s.charAt(pos))
                            && SUB_CHARS.indexOf(s.charAt(pos)) < 0 && SUP_CHARS.indexOf(s.charAt(pos)) < 0)
                            || s.charAt(pos) == '\u0304'
                            || s.charAt(pos) == '!')) {
                        pos++;
                    }
                    String name = s.substring(start, pos);
                    // Names of three or more letters, listed words and some capital Greek letters
                    // are upright; other one- or two-letter names, such as "x" or "ab", are
                    // italic.
                    boolean upright = UPRIGHT_WORDS.contains(name) || name.length() >= 3
                            || name.equals("Δ") || name.equals("Σ") || name.equals("Π") || name.equals("Ω")
                            || name.equals("Θ");
                    // These function names get wider padding, which separates them from their
                    // arguments.
                    boolean fn = name.equals("sin") || name.equals("cos") || name.equals("tan")
                            || name.equals("ln") || name.equals("log") || name.equals("det");
                    return new TextNode(name, !upright, false, false, fn ? 0.08f : 0.02f);
                }
                // Any other character is consumed and drawn as is, which guarantees the parser
                // always advances.
                pos++;
                return new TextNode(String.valueOf(c), false, false, false, 0.04f);
            }

            /**
             * Expects pos just past '{' and parses the contents with a fresh parser.
             */
            private MathNode parseBraceGroup() {
                return parseExpression(readRawBraceGroup());
            }

            /**
             * Returns the text up to the '}' that balances the already consumed '{' and leaves pos
             * after it. Nested braces are counted: for "a{b}c}d" it returns "a{b}c" and leaves pos
             * at 'd'.
             */
            private String readRawBraceGroup() {
                int start = pos;
                int depth = 1;
                while (pos < s.length() && depth > 0) {
                    char ch = s.charAt(pos++);
                    if (ch == '{') {
                        depth++;
                    } else if (ch == '}') {
                        depth--;
                    }
                }
                return s.substring(start, Math.max(start, pos - 1));
            }
        }

        /**
         * Names drawn upright even when shorter than three letters, such as units and
         * abbreviations; longer entries are upright anyway under the length rule.
         */
        private static final Set<String> UPRIGHT_WORDS = new HashSet<>(Arrays.asList(
                "sin", "cos", "tan", "cot", "sec", "csc", "ln", "log", "exp", "det", "mod", "max", "min", "avg",
                "net", "tot", "total", "cm", "orb", "esc", "rod", "rot", "ext", "eq", "ideal", "phys", "simple",
                "spring", "incline", "const", "top", "bottom", "after", "sphere", "cyl", "hoop", "end", "rad",
                "km", "Pa", "GJ", "pH", "pOH", "pKa", "pKb", "Ksp", "IHD", "BMI", "BSA", "MAP", "DBP", "SBP",
                "EMI", "BEP", "NPV", "PV", "FV", "FC", "VC", "CI", "AG", "CrCl", "Age", "Weight", "SCr", "Vd",
                "CL", "LD", "Cp", "Alb", "Na", "Cl", "HCO", "Usable", "Hosts", "prefix", "corr", "out", "in",
                "node", "loop", "dB", "cr", "kg", "m"
        ));
    }
}
