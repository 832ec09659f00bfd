/*
 * Builds a chart preview card from a workbook JSON object. extractData resolves one chart spec,
 * either the one set directly or the one picked by index from
 * ExcelStudioBuilder.resolveEffectiveCharts. It then reads the X column and up to four Y columns
 * of the referenced sheet, preferring evaluated cells from ExcelFormulaEvaluator and falling back
 * to the raw rows, and fills categories, xNums and seriesList. onDraw paints the card frame, the
 * type badge and the title, then hands off to one draw helper chosen by effectiveType; that helper
 * sizes plotRect and maps values through computeYBounds and valueToY. All paints, rects and paths
 * are shared scratch state that each helper reconfigures before use.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * پیش‌نمایش نمودار یک برگه اکسل روی یک کارت: ستونی، میله‌ای افقی، خطی، مساحتی،
 * دایره‌ای، حلقوی و پراکندگی (با ترندلاین و R²).
 */
final class ExcelChartPreviewView extends View {

    // ---------- مرجع داده ----------
    private JSONObject workbook;
    /**
     * Optional source of evaluated cell values; when it is null, extraction reads only the raw
     * "rows" arrays of the sheet.
     */
    private ExcelFormulaEvaluator evaluator;
    /**
     * Position in the resolved chart list. setChartData keeps it at 0 or above, and extractData
     * further clamps it to the last available chart.
     */
    private int chartIndex = 0;
    /** اگر ست شود (نه null)، فقط این spec رندر می‌شود و chartIndex نادیده گرفته می‌شود. */
    private JSONObject chartSpec;
    /**
     * Used until a non-null theme arrives; every setter ignores a null theme and keeps this value.
     */
    private ExcelStudioBuilder.Theme theme = ExcelStudioBuilder.Theme.NAVY_ACADEMIC;
    private boolean darkMode = false;
    /**
     * When non-blank and not "auto" (case-insensitive), this replaces the spec's "type" on every
     * extraction.
     */
    private String chartTypeOverride;

    // ---------- داده استخراج‌شده ----------
    private String chartTitle = "نمودار داده ها";
    private String xLabel = "";
    private String yLabel = "";
    /**
     * Lower-cased type chosen by extractData, with "donut" folded to "doughnut" and
     * "scatter_trend" to "scatter". Any value onDraw does not recognise is drawn as a column
     * chart.
     */
    private String effectiveType = "column";
    private boolean showTrendline = false;
    /**
     * One display label per data row, in row order; its size is the point count that every draw
     * helper iterates over.
     */
    private final List<String> categories = new ArrayList<>();
    /**
     * Numeric X values. The list can be shorter than categories when some labels don't parse,
     * which is why allXNumeric also compares the two sizes.
     */
    private final List<Double> xNums = new ArrayList<>();
    /**
     * True only when every category produced a number and there are at least two points; it gates
     * the linear fit.
     */
    private boolean allXNumeric = false;
    /**
     * At most four series, each holding exactly one value per data row so indices line up with
     * categories.
     */
    private final List<SeriesData> seriesList = new ArrayList<>();
    /**
     * Set only for scatter charts with the trendline enabled and a fit that reports itself valid;
     * otherwise it stays null.
     */
    private LabReportBuilder.LinearFit linearFit = null;

    // ---------- پنت‌ها ----------
    private final Paint cardPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint accentBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint badgeBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint badgeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint trendPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sliceSepPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint holePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * plotRect is set by each chart helper before valueToY runs, since valueToY reads it. tempRect
     * and tempPath are scratch objects reused by onDraw, the legend and drawTopRoundedRect, so
     * their contents are valid only until the next helper call.
     */
    private final RectF cardRect = new RectF();
    private final RectF plotRect = new RectF();
    private final RectF tempRect = new RectF();
    private final Path tempPath = new Path();
    private final Path areaPath = new Path();

    /**
     * Loaded once in init and shared by several paints.
     */
    private Typeface boldFont;
    private Typeface regularFont;

    // =====================================================================
    // Constructors
    // =====================================================================

    ExcelChartPreviewView(Context context) { super(context); init(context); }

    /**
     * Leaves workbook null, so the view shows the no-data message until setChartData or
     * setChartSpec is called.
     */
    ExcelChartPreviewView(Context context, AttributeSet attrs) { super(context, attrs); init(context); }

    /**
     * Convenience constructor that selects a chart by index. init must run first so that paints
     * and fonts exist before setChartData extracts data and requests a redraw.
     */
    ExcelChartPreviewView(Context context, JSONObject workbook, ExcelFormulaEvaluator evaluator,
                          int chartIndex, ExcelStudioBuilder.Theme theme, String chartTypeOverride) {
        super(context);
        init(context);
        setChartData(workbook, evaluator, chartIndex, theme, chartTypeOverride);
    }

    ExcelChartPreviewView(Context context, JSONObject workbook, ExcelFormulaEvaluator evaluator,
                          int chartIndex, ExcelStudioBuilder.Theme theme) {
        // A null override means the spec's own "type" decides the chart kind.
        this(context, workbook, evaluator, chartIndex, theme, null);
    }

    // =====================================================================
    // Initialization
    // =====================================================================

    private void init(Context context) {
        // Fonts come from JozveUi and are applied to the text paints below.
        boldFont = JozveUi.font(context, true);
        regularFont = JozveUi.font(context, false);

        // All stroke widths and text sizes are converted from dp/sp through the display metrics,
        // so the card scales with screen density.
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(dp(1f));

        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(dp(0.8f));
        // Grid lines are dashed, with 3dp dashes separated by 3dp gaps.
        gridPaint.setPathEffect(new DashPathEffect(new float[]{dp(3f), dp(3f)}, 0f));

        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setStrokeWidth(dp(1f));

        titlePaint.setTypeface(boldFont);
        titlePaint.setTextSize(sp(13f));

        labelPaint.setTypeface(regularFont);
        labelPaint.setTextSize(sp(10f));

        valuePaint.setTypeface(boldFont);
        valuePaint.setTextSize(sp(9.5f));

        badgeTextPaint.setTypeface(boldFont);
        badgeTextPaint.setTextSize(sp(9.5f));

        // Round caps and joins keep the curved strokes of line and area charts smooth at the
        // points where Bézier segments meet.
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);

        // The trendline uses a 2dp dashed stroke (6dp on, 4dp off) with a fixed colour that is
        // independent of the theme.
        trendPaint.setStyle(Paint.Style.STROKE);
        trendPaint.setStrokeWidth(dp(2f));
        trendPaint.setColor(0xFFDC2626); // قرمز trendline
        trendPaint.setPathEffect(new DashPathEffect(new float[]{dp(6f), dp(4f)}, 0f));

        // Slice separators are strokes recoloured to the card background at draw time, so adjacent
        // slices look cut apart.
        sliceSepPaint.setStyle(Paint.Style.STROKE);
        sliceSepPaint.setStrokeWidth(dp(2f));

        // Sets a floor for layouts that consult the minimum height; onMeasure applies its own
        // minimums separately.
        setMinimumHeight((int) dp(264f));
    }

    // =====================================================================
    // Public API — دو مسیر ورودی:
    //  1) setChartData(wb, eval, idx, theme, type)  → انتخاب نمودار با chartIndex
    //  2) setChartSpec(wb, eval, spec, theme, type) → رندر یک spec مشخص
    // =====================================================================

    /** انتخاب نمودار با chartIndex از میان resolveEffectiveCharts. */
    void setChartData(JSONObject workbook, ExcelFormulaEvaluator evaluator, int chartIndex,
                      ExcelStudioBuilder.Theme theme, String chartTypeOverride) {
        this.workbook = workbook;
        this.evaluator = evaluator;
        // Negative indices are raised to 0 here; the upper bound is only known during extraction.
        this.chartIndex = Math.max(0, chartIndex);
        // Clearing chartSpec switches back to index mode. Otherwise a spec from an earlier
        // setChartSpec call would keep taking precedence.
        this.chartSpec = null; // حالت chartIndex
        if (theme != null) this.theme = theme;
        this.chartTypeOverride = chartTypeOverride;
        extractData();
        invalidate();
    }

    /** رندر یک spec مشخص. */
    void setChartSpec(JSONObject workbook, ExcelFormulaEvaluator evaluator, JSONObject chartSpec,
                      ExcelStudioBuilder.Theme theme, String chartTypeOverride) {
        this.workbook = workbook;
        this.evaluator = evaluator;
        // Spec mode: chartIndex is left unchanged but is ignored while chartSpec is non-null.
        this.chartSpec = chartSpec;
        if (theme != null) this.theme = theme;
        this.chartTypeOverride = chartTypeOverride;
        extractData();
        invalidate();
    }

    void setChartTypeOverride(String chartTypeOverride) {
        this.chartTypeOverride = chartTypeOverride;
        // The override affects the type, the scatter X substitution and the trendline, so the
        // whole extraction is redone rather than just redrawing.
        extractData();
        invalidate();
    }

    void setTheme(ExcelStudioBuilder.Theme theme) {
        // The theme only changes colours and the palette, so a redraw is enough; a null theme
        // leaves everything unchanged.
        if (theme != null) { this.theme = theme; invalidate(); }
    }

    void setDarkMode(boolean darkMode) {
        this.darkMode = darkMode;
        invalidate();
    }

    String getEffectiveChartType() { return effectiveType; }
    String getChartTitle() { return chartTitle; }
    /**
     * Equals the number of data rows read, or 0 when extraction stopped early.
     */
    int getDataPointCount() { return categories.size(); }

    // =====================================================================
    // Data extraction
    // =====================================================================

    private void extractData() {
        // Everything is reset to defaults first, so each early return below leaves empty lists and
        // onDraw shows the no-data message instead of stale data.
        categories.clear();
        xNums.clear();
        seriesList.clear();
        linearFit = null;
        allXNumeric = false;
        chartTitle = "نمودار داده ها";
        xLabel = "";
        yLabel = "";
        effectiveType = "column";
        showTrendline = false;

        if (workbook == null) return;
        JSONArray sheets = workbook.optJSONArray("sheets");
        // A workbook without sheets yields no chart.
        if (sheets == null || sheets.length() == 0) return;

        JSONObject spec = chartSpec;
        if (spec == null) {
            // In index mode the list comes from resolveEffectiveCharts and the index is clamped to
            // it. For example, index 5 with three charts picks chart 2.
            JSONArray charts = ExcelStudioBuilder.resolveEffectiveCharts(workbook, evaluator, null);
            if (charts.length() == 0) return;
            int safeIndex = Math.max(0, Math.min(chartIndex, charts.length() - 1));
            spec = charts.optJSONObject(safeIndex);
        }
        if (spec == null) return;

        // An out-of-range sheetIndex falls back to the first sheet rather than aborting.
        int sheetIndex = spec.optInt("sheetIndex", 0);
        if (sheetIndex < 0 || sheetIndex >= sheets.length()) sheetIndex = 0;
        JSONObject sheet = sheets.optJSONObject(sheetIndex);
        if (sheet == null) return;

        JSONArray headers = sheet.optJSONArray("headers");
        JSONArray formats = sheet.optJSONArray("formats");
        JSONArray rows = sheet.optJSONArray("rows");
        // Headers and at least one data row are required; a missing "formats" array only disables
        // percent formatting.
        if (headers == null || rows == null || rows.length() == 0) return;

        int cols = headers.length();
        // At least two columns are needed so that the X column and a Y column can differ.
        if (cols < 2) return;

        // The spec's X column is clamped into 0..cols-1, so for example xCol 9 with 4 columns
        // becomes 3.
        int xCol = Math.max(0, Math.min(cols - 1, spec.optInt("xCol", 0)));
        List<Integer> yCols = new ArrayList<>();
        JSONArray yColsArray = spec.optJSONArray("yCols");
        if (yColsArray != null) {
            // Keeps at most four Y columns, dropping out-of-range values, the X column and
            // duplicates. For example, yCols [0,2,2,7] with xCol 0 and 4 columns becomes [2].
            for (int i = 0; i < yColsArray.length() && yCols.size() < 4; i++) {
                int c = yColsArray.optInt(i, -1);
                if (c >= 0 && c < cols && c != xCol && !yCols.contains(c)) yCols.add(c);
            }
        }
        // With no usable Y column, the first column that is not X is used: column 1 when X is 0,
        // otherwise column 0.
        if (yCols.isEmpty()) yCols.add(xCol == 0 ? 1 : 0);

        // Row r of the "rows" array corresponds to sheet row dataRowStart + r in the evaluator's
        // coordinates.
        int dataRowStart = ExcelStudioBuilder.dataStartRow(sheet);
        boolean numericX = true;
        for (int r = 0; r < rows.length(); r++) {
            int actualRow = dataRowStart + r;
            ExcelFormulaEvaluator.CellVal cv = evaluator != null
                    ? evaluator.get(sheetIndex, actualRow, xCol)
                    : ExcelFormulaEvaluator.CellVal.empty();
            // An evaluated numeric cell supplies both the compact label and the numeric X value.
            if (cv.valid && !cv.isString && !cv.isError) {
                categories.add(formatCompact(cv.num, false));
                xNums.add(cv.num);
            } else {
                // Otherwise the label comes from the evaluated string if there is one, else from
                // the cleaned raw cell text, and an empty string when the row is too short.
                JSONArray rowArr = rows.optJSONArray(r);
                Object val = (rowArr != null && xCol < rowArr.length()) ? rowArr.opt(xCol) : "";
                String str = (cv.valid && cv.isString) ? cv.str : ExcelStudioBuilder.clean(String.valueOf(val));
                // نمایش متن با ترنسپایلر علمی (± × …)
                categories.add(MathTypesetter.toUnicodeScientific(str));
                Double numeric = ExcelStudioBuilder.tryParseNumber(str);
                // A single unparseable label marks the whole X axis as non-numeric; parseable
                // labels are still collected into xNums.
                if (numeric == null) numericX = false; else xNums.add(numeric);
            }
        }
        // Example: labels "1", "2", "a" give numericX false; a single numeric row also fails
        // because at least two points are required.
        allXNumeric = numericX && (xNums.size() == categories.size()) && (xNums.size() >= 2);

        // سری‌های Y — ترنسپایلر علمی روی نام سری
        for (int yCol : yCols) {
            String seriesName = MathTypesetter.toUnicodeScientific(
                    ExcelStudioBuilder.clean(headers.optString(yCol, "مقدار")));
            // The Y column is treated as a percentage only when the sheet's formats array marks it
            // "percent"; this changes axis and value labels to percent text.
            boolean isPercent = formats != null && "percent".equalsIgnoreCase(formats.optString(yCol, ""));
            List<Double> values = new ArrayList<>();
            for (int r = 0; r < rows.length(); r++) {
                // Missing, string or unparseable cells count as 0, so every series has exactly
                // rows.length() entries aligned with categories.
                double val = 0d;
                boolean got = false;
                if (evaluator != null) {
                    ExcelFormulaEvaluator.CellVal cv = evaluator.get(sheetIndex, dataRowStart + r, yCol);
                    if (cv.valid && !cv.isString && !cv.isError) { val = cv.num; got = true; }
                }
                if (!got) {
                    JSONArray rowArr = rows.optJSONArray(r);
                    Object raw = (rowArr != null && yCol < rowArr.length()) ? rowArr.opt(yCol) : null;
                    if (raw instanceof Number) val = ((Number) raw).doubleValue();
                    else if (raw != null) {
                        String s = String.valueOf(raw);
                        Double n = ExcelStudioBuilder.tryParseNumber(s);
                        if (n != null) {
                            // When the raw text ends in a Latin or Persian percent sign, the
                            // parsed number is divided by 100.
                            boolean pct = s.trim().endsWith("%") || s.trim().endsWith("٪");
                            val = pct ? n / 100d : n;
                        }
                    }
                }
                // NaN and infinite values are replaced with 0 so that bounds, paths and labels
                // stay finite.
                if (Double.isNaN(val) || Double.isInfinite(val)) val = 0d;
                values.add(val);
            }
            seriesList.add(new SeriesData(seriesName, values, isPercent));
        }

        // عنوان با ترنسپایلر علمی
        chartTitle = MathTypesetter.toUnicodeScientific(
                ExcelStudioBuilder.clean(spec.optString("title",
                        sheet.optString("title", "نمودار داده ها"))));
        xLabel = MathTypesetter.toUnicodeScientific(
                ExcelStudioBuilder.clean(spec.optString("xLabel", headers.optString(xCol, ""))));
        yLabel = MathTypesetter.toUnicodeScientific(
                ExcelStudioBuilder.clean(spec.optString("yLabel", headers.optString(yCols.get(0), ""))));

        // A non-blank override other than "auto" wins over the spec's "type", which itself
        // defaults to "column".
        String typeRaw = (chartTypeOverride != null && !chartTypeOverride.trim().isEmpty()
                && !"auto".equalsIgnoreCase(chartTypeOverride.trim()))
                ? chartTypeOverride.trim().toLowerCase(Locale.ROOT)
                : spec.optString("type", "column").trim().toLowerCase(Locale.ROOT);
        if ("donut".equals(typeRaw)) typeRaw = "doughnut";
        if ("scatter_trend".equals(typeRaw)) typeRaw = "scatter";

        // پراکندگی با محور X غیرعددی: اندیس‌های ۱..n به‌جای X
        if ("scatter".equals(typeRaw) && !allXNumeric) {
            xNums.clear();
            for (int i = 0; i < categories.size(); i++) xNums.add((double) (i + 1));
            allXNumeric = categories.size() >= 2;
        }

        effectiveType = typeRaw;
        // The trendline is shown for scatter when the spec's "trendline" flag is true (true when
        // absent) or the override is literally "scatter".
        showTrendline = "scatter".equals(effectiveType)
                && (spec.optBoolean("trendline", true)
                    || "scatter".equalsIgnoreCase(chartTypeOverride));
        if (showTrendline && allXNumeric && !seriesList.isEmpty()) {
            // The fit uses only the first series against xNums, and an invalid fit is discarded so
            // the badge and drawing skip it.
            linearFit = LabReportBuilder.computeLinearFit(xNums, seriesList.get(0).values);
            if (!linearFit.valid) linearFit = null;
        }
    }

    // =====================================================================
    // Layout / measurement
    // =====================================================================

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        // Pie and doughnut get 286dp instead of 272dp of preferred height to leave room for the
        // legend under the circle.
        boolean compactPie = "pie".equals(effectiveType)
                || "doughnut".equals(effectiveType);
        int h = (int) dp(compactPie ? 286f : 272f);
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        int size = MeasureSpec.getSize(heightMeasureSpec);
        // EXACTLY uses the parent's size, and AT_MOST caps the preference at the parent's size.
        if (mode == MeasureSpec.EXACTLY) h = size;
        else if (mode == MeasureSpec.AT_MOST) h = Math.min(h, size);
        // Whatever the specs say, the result is at least 220dp wide and 200dp tall; an unspecified
        // width of 0 therefore becomes 220dp.
        setMeasuredDimension(Math.max(w, (int) dp(220f)), Math.max(h, (int) dp(200f)));
    }

    // =====================================================================
    // Main draw — کارت با نوار رنگی بالا + بج + عنوان + ناحیه نمودار
    // =====================================================================

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int w = getWidth();
        final int h = getHeight();
        // Nothing is drawn before the view has a size.
        if (w <= 0 || h <= 0) return;

        // Dark mode uses fixed colours, while light mode takes its ink colour from the theme.
        final int cardBg = darkMode ? 0xFF161B22 : Color.WHITE;
        final int cardBorder = darkMode ? 0xFF2D3748 : 0xFFE2E8F0;
        final int inkColor = darkMode ? 0xFFF1F5F9 : theme.inkColorInt();
        final int mutedColor = darkMode ? 0xFF94A3B8 : 0xFF64748B;
        final int gridColor = darkMode ? 0xFF253041 : 0xFFE2E8F0;

        // کارت اصلی
        float pad = dp(2f), radius = dp(14f);
        cardRect.set(pad, pad, w - pad, h - pad);
        cardPaint.setColor(cardBg);
        canvas.drawRoundRect(cardRect, radius, radius, cardPaint);

        // نوار رنگی بالا (headerColor تم)
        canvas.save();
        tempPath.reset();
        tempPath.addRoundRect(cardRect, radius, radius, Path.Direction.CW);
        canvas.clipPath(tempPath);
        accentBarPaint.setColor(theme.headerColorInt());
        canvas.drawRect(cardRect.left, cardRect.top, cardRect.right, cardRect.top + dp(3.5f), accentBarPaint);
        canvas.restore();

        // حاشیه کارت روی نوار
        borderPaint.setColor(cardBorder);
        canvas.drawRoundRect(cardRect, radius, radius, borderPaint);

        // ردیف سر: بج نوع چارت + عنوان
        float headerY = dp(16f);
        String badgeText = buildBadgeText();
        badgeTextPaint.setColor(darkMode ? 0xFFE2E8F0 : theme.headerColorInt());
        float btw = badgeTextPaint.measureText(badgeText);
        float bh = dp(20f);
        float bp = dp(8f);
        // badgeW is the badge's right-edge coordinate, not its width. Because the badge starts at
        // 14dp, the visible width is the text plus 2×8dp padding; for example, 40px of text at
        // density 1 gives a right edge at 70.
        float badgeW = btw + bp * 2 + dp(14f); // لبه راست بج (با فاصله چپ)
        float badgeH = bh;
        float badgeLeft = dp(14f);
        // The title may use the space between the badge (plus a 10dp gap) and the 16dp right
        // margin, but never less than 60dp.
        float titleMaxW = Math.max(dp(60f), w - dp(16f) - (badgeW + dp(10f)));
        // بج
        badgeBgPaint.setColor(darkMode ? withAlpha(theme.accentColorInt(), 55) : theme.zebraColorInt());
        tempRect.set(badgeLeft, headerY - dp(3f), badgeW,
                headerY - dp(3f) + badgeH);
        canvas.drawRoundRect(tempRect, dp(10f), dp(10f), badgeBgPaint);
        // متن بج از چپ، عمودی وسط
        Paint.FontMetrics fm = badgeTextPaint.getFontMetrics();
        // Since ascent is negative, the baseline centerY - (ascent + descent) / 2 centres the text
        // vertically in the badge; the same formula is used throughout.
        canvas.drawText(badgeText, badgeLeft + bp, tempRect.centerY() - (fm.ascent + fm.descent) / 2f, badgeTextPaint);

        // عنوان
        titlePaint.setColor(inkColor);
        // The title is right-aligned at 14dp from the right edge, opposite the badge, and
        // shortened with an ellipsis to fit.
        titlePaint.setTextAlign(Paint.Align.RIGHT);
        String title = ellipsize(chartTitle, titlePaint, titleMaxW);
        Paint.FontMetrics fm2 = titlePaint.getFontMetrics();
        canvas.drawText(title, w - dp(14f), tempRect.centerY() - (fm2.ascent + fm2.descent) / 2f, titlePaint);

        // ناحیه شروع رسم
        if (categories.isEmpty() || seriesList.isEmpty()) {
            labelPaint.setColor(mutedColor);
            labelPaint.setTextAlign(Paint.Align.CENTER);
            labelPaint.setTextSize(sp(12f));
            canvas.drawText("داده عددی کافی برای رسم نمودار وجود ندارد", w / 2f, h / 2f + dp(8f), labelPaint);
            labelPaint.setTextSize(sp(10f));
            return;
        }

        int[] paletteInts = themePaletteInts();
        boolean compactPie = "pie".equals(effectiveType)
                || "doughnut".equals(effectiveType);
        // The plot area starts 10dp below the header row, and the series legend may push it
        // further down.
        float plotTop = headerY + badgeH + dp(10f);

        // legend سری‌ها: فقط برای چندسری و نه pie/doughnut
        if (!compactPie && seriesList.size() > 1) {
            plotTop = drawTopSeriesLegend(canvas, w, plotTop, paletteInts, inkColor);
        }

        gridPaint.setColor(gridColor);
        axisPaint.setColor(darkMode ? 0xFF334155 : 0xFFCBD5E1);

        // Types with no matching branch fall through to the column chart, matching the badge's
        // default text.
        if ("pie".equals(effectiveType)) {
            drawPieOrDoughnut(canvas, w, h, plotTop, paletteInts, false, inkColor, mutedColor, cardBg);
        } else if ("doughnut".equals(effectiveType)) {
            drawPieOrDoughnut(canvas, w, h, plotTop, paletteInts, true, inkColor, mutedColor, cardBg);
        } else if ("bar".equals(effectiveType)) {
            drawHorizontalBarChart(canvas, w, h, plotTop, paletteInts, inkColor, mutedColor);
        } else if ("scatter".equals(effectiveType)) {
            drawScatterChart(canvas, w, h, plotTop, paletteInts, inkColor, mutedColor, cardBg);
        } else if ("line".equals(effectiveType)) {
            drawLineOrAreaChart(canvas, w, h, plotTop, paletteInts, false, inkColor, mutedColor, cardBg);
        } else if ("area".equals(effectiveType)) {
            drawLineOrAreaChart(canvas, w, h, plotTop, paletteInts, true, inkColor, mutedColor, cardBg);
        } else {
            drawColumnChart(canvas, w, h, plotTop, paletteInts, inkColor, mutedColor);
        }
    }

    // =====================================================================
    // Draw helpers
    // =====================================================================

    /** ساختن متن بج نوع چارت به فارسی؛ برای پراکندگی با ترندلاین معتبر، R². */
    private String buildBadgeText() {
        switch (effectiveType) {
            case "column": return "ستونی";
            case "bar": return "میله ای افقی";
            case "line": return "خطی";
            case "area": return "مساحتی";
            case "pie": return "دایره ای";
            case "doughnut": return "حلقوی KPI";
            case "scatter":
                // R² is shown with three decimals in Locale.US so the separator is always a dot;
                // without a valid fit the plain scatter label is shown.
                if (linearFit != null && linearFit.valid) return String.format(Locale.US, "R² = %.3f", linearFit.rSquared);
                return "پراکندگی";
            default: return "ستونی";
        }
    }

    /** رسم legend داخلی (چند سری). بازگشت: y نقطهٔ شروع پلات‌ریکت. */
    private float drawTopSeriesLegend(Canvas canvas, int w, float top, int[] palette, int inkColor) {
        labelPaint.setTextSize(sp(9.5f));
        labelPaint.setTextAlign(Paint.Align.RIGHT);
        float cx = w - dp(14f), cy = top;
        float rowH = dp(18f);
        Paint.FontMetrics fm = labelPaint.getFontMetrics();
        for (int i = 0; i < seriesList.size(); i++) {
            String name = ellipsize(seriesList.get(i).name, labelPaint, dp(120f));
            float tw = labelPaint.measureText(name);
            float bw = tw + dp(22f);
            // The second test stops a pill that is wider than the row from wrapping forever: a
            // wrap happens only after at least one pill sits on the current row.
            if (cx - bw < dp(14f) && cx < w - dp(14f)) { cx = w - dp(14f); cy += rowH + dp(5f); }
            float left = cx - bw;
            badgeBgPaint.setColor(darkMode ? 0xFF1E293B : 0xFFF8FAFC);
            tempRect.set(left, cy, cx, cy + rowH);
            canvas.drawRoundRect(tempRect, dp(9f), dp(9f), badgeBgPaint);
            // نقطه‌ی رنگی
            shapePaint.setStyle(Paint.Style.FILL);
            shapePaint.setColor(palette[i % palette.length]);
            canvas.drawCircle(cx - dp(8f), tempRect.centerY(), dp(3.5f), shapePaint);
            // متن
            labelPaint.setColor(inkColor);
            float ty = tempRect.centerY() - (fm.ascent + fm.descent) / 2f;
            canvas.drawText(name, cx - dp(15f), ty, labelPaint);
            // The next pill ends 6dp to the left of this one.
            cx = left - dp(6f);
        }
        labelPaint.setTextSize(sp(10f));
        // Restores the default label size that init set, because the paint is shared with the axis
        // helpers.
        return cy + rowH + dp(8f);
    }

    // ---------- 1) Column / Bar ----------

    private void drawColumnChart(Canvas canvas, int w, int h, float plotTop,
                                  int[] palette, int inkColor, int mutedColor) {
        // onDraw already guarantees at least one category and one series, so the divisions by cats
        // and series are safe.
        int cats = categories.size();
        int series = seriesList.size();
        // Axis labels follow the first series' percent flag, while each bar's value label uses its
        // own series flag.
        boolean isPercent = seriesList.get(0).isPercent;
        // Column charts always include zero in the Y range so bars grow from a visible baseline.
        double[] bounds = computeYBounds(true);
        double yMin = bounds[0], yMax = bounds[1];

        float plotLeftPad = dp(46f);
        float padRight = dp(14f);
        float padBottom = dp(34f);
        plotRect.set(plotLeftPad, plotTop + dp(4f), w - padRight, h - padBottom);
        // A plot area of 10px or less in either direction is skipped rather than drawn degenerate.
        if (plotRect.width() <= 10f || plotRect.height() <= 10f) return;

        // گریدلاینها + محور عمودی
        drawHorizontalGridAndYAxis(canvas, yMin, yMax, isPercent, mutedColor);
        float zeroY = valueToY(0d, yMin, yMax);
        canvas.drawLine(plotRect.left, zeroY, plotRect.right, zeroY, axisPaint);

        // توزیع عرض ستون‌ها در هر دسته
        float catSpan = plotRect.width() / cats;
        float catPad = Math.max(dp(3f), catSpan * 0.16f);
        float usable = Math.max(dp(4f), catSpan - catPad * 2f);
        float inset = (series > 1) ? dp(2f) : 0f;
        float minBarW = dp(3f);
        float maxBarW = dp(32f);
        float barW = Math.max(minBarW, Math.min(maxBarW,
                (usable - inset * (series - 1)) / (float) series));
        float groupW = barW * series + inset * (series - 1);
        float barRadius = Math.min(dp(4.5f), barW * 0.45f);

        // Value labels appear only when there are at most 10 bars in total, to avoid overlapping
        // text.
        boolean showValues = cats * series <= 10;

        for (int ci = 0; ci < cats; ci++) {
            float catCenter = plotRect.left + catSpan * (ci + 0.5f);
            float groupLeft = catCenter - groupW / 2f;
            for (int si = 0; si < series; si++) {
                double v = ci < seriesList.get(si).values.size() ? seriesList.get(si).values.get(ci) : 0;
                float left = groupLeft + si * (barW + inset);
                float y = valueToY(v, yMin, yMax);
                float top = Math.min(y, zeroY), bottom = Math.max(y, zeroY);
                // Bars at or near zero get a minimum height of 1.5dp so they stay visible.
                if (bottom - top < dp(1.5f)) top = bottom - dp(1.5f);

                int fill = palette[si % palette.length];
                // گرادیان عمودی روی ستون؛ گوشه‌های سمت دور از صفر گرد
                shapePaint.setStyle(Paint.Style.FILL);
                // A new vertical gradient per bar fades from the full series colour to alpha 200;
                // the shader is cleared afterwards so later fills on shapePaint are solid.
                shapePaint.setShader(new LinearGradient(
                        left, top, left, bottom,
                        fill, withAlpha(fill, 200), Shader.TileMode.CLAMP));
                tempRect.set(left, top, left + barW, bottom);
                // Only the end away from the zero line is rounded: the top for positive values,
                // the bottom for negative ones.
                float r = (v >= 0) ? barRadius : 0f;
                float rb = (v < 0) ? barRadius : 0f;
                drawTopRoundedRect(canvas, tempRect, r, rb, shapePaint);
                shapePaint.setShader(null);

                // برچسب مقدار روی ستون — فقط وقتی چگالی کم
                if (showValues) {
                    valuePaint.setColor(inkColor);
                    valuePaint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(formatCompact(v, seriesList.get(si).isPercent),
                            left + barW / 2f,
                            v >= 0 ? top - dp(4f) : bottom + dp(10f),
                            valuePaint);
                }
            }
            // With more than nine categories only even indices and the last one are labelled. For
            // example, 12 categories label 0, 2, 4, 6, 8, 10 and 11.
            if (cats <= 9 || ((cats > 9) && (ci % 2 == 0)) || ci == cats - 1) {
                labelPaint.setColor(mutedColor);
                labelPaint.setTextAlign(Paint.Align.CENTER);
                labelPaint.setTextSize(sp(cats > 7 ? 8.5f : 9.5f));
                // Thinned labels may use 1.7 slot widths because their neighbours are skipped.
                float labelW = (cats > 9) ? catSpan * 1.7f : catSpan * 0.94f;
                String catLabel = ellipsize(categories.get(ci), labelPaint, labelW);
                canvas.drawText(catLabel, catCenter, plotRect.bottom + dp(16f), labelPaint);
            }
        }
        labelPaint.setTextSize(sp(10f));
    }

    private void drawHorizontalBarChart(Canvas canvas, int w, int h, float plotTop,
                                         int[] palette, int inkColor, int mutedColor) {
        // Horizontal bars show at most 10 categories and 2 series; extra rows or series are not
        // drawn.
        int cats = Math.min(categories.size(), 10);
        int series = Math.min(seriesList.size(), 2);
        boolean isPercent = seriesList.get(0).isPercent;
        double[] bounds = computeYBounds(true);
        double xMin = bounds[0], xMax = bounds[1];

        // A right-hand column of at most 106dp or 34% of the width is reserved for the
        // right-to-left category labels.
        float labelW = Math.min(dp(106f), w * 0.34f);
        float padLeft = dp(18f), padRight = labelW + dp(12f);
        float padBottom = dp(26f);
        plotRect.set(padLeft, plotTop + dp(4f), w - padRight, h - padBottom);
        if (plotRect.width() <= 20f || plotRect.height() <= 20f) return;

        // گریدلاین عمودی + خط صفر
        labelPaint.setColor(mutedColor);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(sp(9f));
        // Five vertical grid lines at the quarters of the X range, each labelled below the plot.
        for (int i = 0; i <= 4; i++) {
            double v = xMin + (xMax - xMin) * i / 4;
            float x = (float) (plotRect.left + ((v - xMin) / (xMax - xMin)) * plotRect.width());
            canvas.drawLine(x, plotRect.top, x, plotRect.bottom, gridPaint);
            canvas.drawText(formatCompact(v, isPercent), x, plotRect.bottom + dp(14f), labelPaint);
        }
        // Because the bounds are forced to include zero, the zero line always falls inside the
        // plot.
        float zeroX = (float) (plotRect.left + ((0d - xMin) / (xMax - xMin)) * plotRect.width());
        canvas.drawLine(zeroX, plotRect.top, zeroX, plotRect.bottom, axisPaint);

        // Row heights follow the same pattern as the column chart, but bar thickness is limited to
        // 4–18dp.
        float catH = plotRect.height() / cats;
        float catPad = Math.max(dp(2f), catH * 0.16f);
        float usableH = catH - catPad * 2f;
        float inset = (series > 1) ? dp(1.5f) : 0f;
        float minBarH = dp(4f);
        float maxBarH = dp(18f);
        float barH = Math.max(minBarH, Math.min(maxBarH,
                (usableH - inset * (series - 1)) / (float) series));
        float groupH = barH * series + inset * (series - 1);

        for (int ci = 0; ci < cats; ci++) {
            float catCenter = plotRect.top + catH * (ci + 0.5f);
            float groupTop = catCenter - groupH / 2f;
            for (int si = 0; si < series; si++) {
                double v = ci < seriesList.get(si).values.size() ? seriesList.get(si).values.get(ci) : 0;
                float x = (float) (plotRect.left + ((v - xMin) / (xMax - xMin)) * plotRect.width());
                float left = Math.min(x, zeroX);
                float right = Math.max(x, zeroX);
                // Bars at or near zero get a minimum length of 2dp.
                if (right - left < dp(2f)) right = left + dp(2f);
                float top = groupTop + si * (barH + inset);
                int fill = palette[si % palette.length];
                shapePaint.setStyle(Paint.Style.FILL);
                shapePaint.setColor(fill);
                tempRect.set(left, top, right, top + barH);
                canvas.drawRoundRect(tempRect, dp(4f), dp(4f), shapePaint);

                if (series == 1) {
                    // برچسب مقدار خارج از ستون (راست) یا داخل ستون با متن سفید
                    valuePaint.setColor(inkColor);
                    valuePaint.setTextSize(sp(9f));
                    String vs = formatCompact(v, seriesList.get(si).isPercent);
                    float tw = valuePaint.measureText(vs);
                    Paint.FontMetrics fmv = valuePaint.getFontMetrics();
                    float ty = tempRect.centerY() - (fmv.ascent + fmv.descent) / 2f;
                    // A single series' value goes just right of the bar when it fits within the
                    // plot's right edge plus 4dp; otherwise it is drawn in white inside the bar's
                    // right end.
                    if (tw + right + dp(6f) <= plotRect.right + dp(4f)) {
                        valuePaint.setTextAlign(Paint.Align.LEFT);
                        canvas.drawText(vs, right + dp(4f), ty, valuePaint);
                    } else {
                        valuePaint.setColor(Color.WHITE);
                        valuePaint.setTextAlign(Paint.Align.RIGHT);
                        canvas.drawText(vs, right - dp(5f), ty, valuePaint);
                    }
                }
            }
            // برچسب دسته سمت راست (RTL)
            labelPaint.setColor(inkColor);
            labelPaint.setTextAlign(Paint.Align.RIGHT);
            labelPaint.setTextSize(sp(9.5f));
            Paint.FontMetrics fml = labelPaint.getFontMetrics();
            float ty = catCenter - (fml.ascent + fml.descent) / 2f;
            // Category labels are right-aligned 12dp from the view edge and shortened to the
            // reserved column minus 8dp.
            canvas.drawText(ellipsize(categories.get(ci), labelPaint, labelW - dp(8f)), w - dp(12f), ty, labelPaint);
        }
        // Both shared text paints go back to their init sizes.
        valuePaint.setTextSize(sp(9.5f));
        labelPaint.setTextSize(sp(10f));
    }

    // ---------- 2) Line / Area — خط نرم + نقاط ----------

    private void drawLineOrAreaChart(Canvas canvas, int w, int h, float plotTop,
                                      int[] palette, boolean filled, int inkColor, int mutedColor, int cardBg) {
        int cats = categories.size();
        int series = seriesList.size();
        boolean isPercent = seriesList.get(0).isPercent;
        // Area charts force a zero baseline, while line charts fit the data range tightly.
        double[] bounds = computeYBounds(filled);
        double yMin = bounds[0], yMax = bounds[1];

        float padLeft = dp(46f), padRight = dp(16f), padBottom = dp(34f);
        plotRect.set(padLeft, plotTop + dp(6f), w - padRight, h - padBottom);
        if (plotRect.width() <= 10f || plotRect.height() <= 10f) return;

        drawHorizontalGridAndYAxis(canvas, yMin, yMax, isPercent, mutedColor);
        // The zero value is clamped into the visible range, so when the data doesn't span zero the
        // axis and area base sit on the plot's top or bottom edge.
        float zeroY = valueToY(Math.max(yMin, Math.min(yMax, 0d)), yMin, yMax);
        canvas.drawLine(plotRect.left, zeroY, plotRect.right, zeroY, axisPaint);

        for (int si = 0; si < series; si++) {
            SeriesData sd = seriesList.get(si);
            int col = palette[si % palette.length];
            float[] pxs = new float[cats];
            float[] pys = new float[cats];
            for (int ci = 0; ci < cats; ci++) {
                // Points are spread evenly from the left to the right edge; for example, 4 points
                // across 300px land at 0, 100, 200 and 300 from the left. A single point is
                // centred.
                float px = cats == 1
                        ? plotRect.centerX()
                        : plotRect.left + plotRect.width() * ci / (float) (cats - 1);
                float py = valueToY(ci < sd.values.size() ? sd.values.get(ci) : 0, yMin, yMax);
                pxs[ci] = px;
                pys[ci] = py;
            }
            // مسیر خط — Bezier نرم
            tempPath.reset();
            areaPath.reset();
            // The line path and the area path share the same curve; the area path also starts and
            // ends on the zero line so it can be closed and filled.
            tempPath.moveTo(pxs[0], pys[0]);
            areaPath.moveTo(pxs[0], zeroY);
            areaPath.lineTo(pxs[0], pys[0]);
            for (int i = 1; i < cats; i++) {
                float midX = (pxs[i - 1] + pxs[i]) / 2f;
                // Both control points share the midpoint X, so each segment leaves and enters its
                // points horizontally and never overshoots in X.
                tempPath.cubicTo(midX, pys[i - 1], midX, pys[i], pxs[i], pys[i]);
                areaPath.cubicTo(midX, pys[i - 1], midX, pys[i], pxs[i], pys[i]);
            }
            areaPath.lineTo(pxs[cats - 1], zeroY);
            areaPath.close();

            // Area charts fill every series (top alpha 110), while line charts give only the first
            // series a faint fill (alpha 58) under the curve.
            if (filled || si == 0) {
                int alphaTop = filled ? 110 : 58;
                shapePaint.setStyle(Paint.Style.FILL);
                shapePaint.setShader(new LinearGradient(0, plotRect.top, 0, plotRect.bottom,
                        withAlpha(col, alphaTop), withAlpha(col, 8), Shader.TileMode.CLAMP));
                canvas.drawPath(areaPath, shapePaint);
                shapePaint.setShader(null);
            }
            strokePaint.setColor(col);
            strokePaint.setStrokeWidth(dp(2.4f));
            canvas.drawPath(tempPath, strokePaint);

            // نقاط روی خط با هاله به رنگ کارت
            if (cats <= 18) {
                for (int ci = 0; ci < cats; ci++) {
                    shapePaint.setStyle(Paint.Style.FILL);
                    shapePaint.setColor(cardBg);
                    canvas.drawCircle(pxs[ci], pys[ci], dp(4.8f), shapePaint);
                    shapePaint.setColor(col);
                    canvas.drawCircle(pxs[ci], pys[ci], dp(3.3f), shapePaint);
                }
            }
        }

        // برچسب‌های محور X — حداکثر ۶ برچسب
        int maxLabels = 6;
        // At most about six X labels are drawn. For example, 20 points give step ceil(20/6) = 4,
        // labelling indices 0, 4, 8, 12 and 16.
        int step = Math.max(1, (int) Math.ceil(cats / (double) maxLabels));
        labelPaint.setColor(mutedColor);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(sp(9f));
        for (int ci = 0; ci < cats; ci += step) {
            float px = cats == 1
                    ? plotRect.centerX()
                    : plotRect.left + plotRect.width() * ci / (float) (cats - 1);
            // Each label may be as wide as the plot divided by the number of visible slots, at
            // most six.
            canvas.drawText(ellipsize(categories.get(ci), labelPaint, plotRect.width() / Math.min(cats, 6)),
                    px, plotRect.bottom + dp(16f), labelPaint);
        }
        labelPaint.setTextSize(sp(10f));
    }

    // ---------- 3) Pie / Doughnut — حلقوی KPI با label درصد ----------

    private void drawPieOrDoughnut(Canvas canvas, int w, int h, float plotTop,
                                    int[] palette, boolean doughnut, int inkColor, int mutedColor, int cardBg) {
        // Pie and doughnut use only the first series, and are limited to categories that have a
        // value.
        SeriesData sd = seriesList.get(0);
        int cats = Math.min(categories.size(), sd.values.size());
        double total = 0d;
        double[] values = new double[cats];
        for (int i = 0; i < cats; i++) {
            // Negative values contribute their magnitude, so slice sizes are always non-negative.
            double v = Math.max(0d, Math.abs(sd.values.get(i)));
            values[i] = v;
            total += v;
        }
        // A zero total would make every sweep undefined, so a message is drawn in place of the
        // chart.
        if (total <= 1e-12) {
            labelPaint.setColor(mutedColor);
            labelPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("مجموع مقادیر برای نمودار دایره ای صفر است", w / 2f, (plotTop + h) / 2f, labelPaint);
            return;
        }

        // فضای legend دوستونه زیر نمودار
        int maxLegend = Math.min(cats, 8);
        // The two-column legend shows at most 8 entries. For example, 5 entries need 3 rows: 3 ×
        // 19dp + 10dp = 67dp reserved under the chart.
        float legendBlockH = ((maxLegend + 1) / 2) * dp(19f) + dp(10f);
        // The circle gets the height left above the legend, but never less than 90dp.
        float chartSize = Math.max(dp(90f), (h - dp(10f) - legendBlockH - plotTop));
        // The diameter is the smaller of 92% of that height and 54% of the view width.
        float radius = Math.min(chartSize * 0.92f, w * 0.54f) / 2f;
        float cx = w / 2f;
        float cy = plotTop + chartSize / 2f;
        tempRect.set(cx - radius, cy - radius, cx + radius, cy + radius);

        // Slices start at the top (−90°) and proceed clockwise. For example, values 30 and 10
        // sweep 270° and 90°.
        float start = -90f;
        sliceSepPaint.setColor(cardBg); // جداکننده روی زمینه کارت
        // برشهای اصلی + خطوط جداکننده + label درصد روی برشهای بزرگ
        for (int i = 0; i < cats; i++) {
            float sweep = (float) (values[i] * 360d / total);
            // Slices under 0.2° are not drawn.
            if (sweep < 0.2f) continue;
            shapePaint.setStyle(Paint.Style.FILL);
            shapePaint.setColor(palette[i % palette.length]);
            canvas.drawArc(tempRect, start, sweep, true, shapePaint);
            // The same arc stroked in the card colour draws the gap between neighbouring slices.
            canvas.drawArc(tempRect, start, sweep, true, sliceSepPaint);
            // label درصد روی برشهای بزرگ (>=8%)
            double pct = values[i] / total;
            // Only slices of at least 8% get an in-slice percentage, drawn in white at mid-angle;
            // the 30/10 example shows 75% and 25%.
            if (pct >= 0.08) {
                double mid = start + sweep / 2d;
                double rad = Math.toRadians(mid);
                // In a doughnut the label sits at 78% of the radius, inside the ring that the 56%
                // hole leaves; in a pie it sits at 64%.
                float lr = radius * (doughnut ? 0.78f : 0.64f);
                float lx = cx + lr * (float) Math.cos(rad);
                float ly = cy + lr * (float) Math.sin(rad);
                valuePaint.setColor(Color.WHITE);
                valuePaint.setTextAlign(Paint.Align.CENTER);
                valuePaint.setTextSize(sp(9f));
                Paint.FontMetrics fmv = valuePaint.getFontMetrics();
                canvas.drawText(String.format(Locale.US, "%.0f%%", pct * 100d), lx,
                        ly - (fmv.ascent + fmv.descent) / 2f, valuePaint);
            }
            start += sweep;
        }

        // حلقوی: مرکز سوراخ رنگ پس‌زمینه + مجموع در مرکز
        if (doughnut) {
            // The hole is a card-coloured circle painted over the slices, so it must be drawn
            // after them.
            float innerRadius = radius * 0.56f;
            holePaint.setStyle(Paint.Style.FILL);
            holePaint.setColor(cardBg);
            canvas.drawCircle(cx, cy, innerRadius, holePaint);
            // مجموع در مرکز
            titlePaint.setColor(darkMode ? 0xFFF1F5F9 : theme.headerColorInt());
            titlePaint.setTextAlign(Paint.Align.CENTER);
            titlePaint.setTextSize(sp(13.5f));
            // The centre total uses the first series' percent flag and is shortened to fit inside
            // the hole; titlePaint's size is restored right after.
            String totalStr = ellipsize(formatCompact(total, sd.isPercent), titlePaint, innerRadius * 1.75f);
            canvas.drawText(totalStr, cx, cy + dp(2f), titlePaint);
            titlePaint.setTextSize(sp(13f));
            labelPaint.setColor(mutedColor);
            labelPaint.setTextAlign(Paint.Align.CENTER);
            labelPaint.setTextSize(sp(9f));
            canvas.drawText("مجموع کل", cx, cy + dp(15f), labelPaint);
        }

        // Legend دوستونه
        float legendY = plotTop + chartSize + dp(4f);
        // Each legend column is half of the width minus 32dp of margins.
        float colGap = (w - dp(32f)) / 2f;
        labelPaint.setTextSize(sp(9.2f));
        labelPaint.setTextAlign(Paint.Align.RIGHT);
        Paint.FontMetrics fmLeg = labelPaint.getFontMetrics();
        for (int i = 0; i < maxLegend; i++) {
            int col = i % 2;
            int row = i / 2;
            // Even entries go in the right column and odd entries in the left one, matching the
            // right-to-left reading order.
            float rx = (col == 0) ? w - dp(14f) : w - dp(18f) - colGap;
            float ry = legendY + row * dp(18.5f) + dp(8f);
            shapePaint.setStyle(Paint.Style.FILL);
            shapePaint.setColor(palette[i % palette.length]);
            canvas.drawCircle(rx - dp(4f), ry, dp(3.5f), shapePaint);
            double pct = values[i] / total * 100d;
            // Each entry is the category name, shortened to its column minus room for the share,
            // followed by its share to one decimal.
            String label = ellipsize(categories.get(i), labelPaint, Math.max(dp(40f), colGap - dp(54f)))
                    + String.format(Locale.US, " (%.1f%%)", pct);
            labelPaint.setColor(inkColor);
            float ty = ry - (fmLeg.ascent + fmLeg.descent) / 2f;
            canvas.drawText(label, rx - dp(12f), ty, labelPaint);
        }
        valuePaint.setTextSize(sp(9.5f));
        labelPaint.setTextSize(sp(10f));
    }

    // ---------- 4) Scatter — پراکندگی با ترندلاین و clip روی پلات ----------

    private void drawScatterChart(Canvas canvas, int w, int h, float plotTop,
                                   int[] palette, int inkColor, int mutedColor, int cardBg) {
        // A scatter plot needs at least two X values; with fewer nothing is drawn below the
        // header.
        if (xNums.size() < 2 || seriesList.isEmpty()) return;
        boolean isPercent = seriesList.get(0).isPercent;

        double xMin = Double.MAX_VALUE, xMax = -Double.MAX_VALUE;
        for (double x : xNums) { if (x < xMin) xMin = x; if (x > xMax) xMax = x; }
        double xSpan = xMax - xMin;
        // The X range is widened by 8% on each side so edge points are not clipped. For example, x
        // from 1 to 11 becomes 0.2 to 11.8; a single repeated X widens by ±1 instead.
        if (xSpan < 1e-9) { xMin -= 1d; xMax += 1d; } else { double pad = xSpan * 0.08; xMin -= pad; xMax += pad; }

        // The Y range is not forced to zero, so clustered points fill the plot.
        double[] bounds = computeYBounds(false);
        double yMin = bounds[0], yMax = bounds[1];

        float padLeft = dp(48f), padRight = dp(18f), padBottom = dp(34f);
        plotRect.set(padLeft, plotTop + dp(6f), w - padRight, h - padBottom);
        if (plotRect.width() <= 10f || plotRect.height() <= 10f) return;

        drawHorizontalGridAndYAxis(canvas, yMin, yMax, isPercent, mutedColor);

        // محور X: خطوط عمودی راهنما + برچسب عددی
        labelPaint.setColor(mutedColor);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(sp(9f));
        for (int i = 0; i <= 4; i++) {
            double v = xMin + (xMax - xMin) * i / 4;
            float x = (float) (plotRect.left + ((v - xMin) / (xMax - xMin)) * plotRect.width());
            canvas.drawLine(x, plotRect.top, x, plotRect.bottom, gridPaint);
            canvas.drawText(formatCompact(v, false), x, plotRect.bottom + dp(15f), labelPaint);
        }
        canvas.drawLine(plotRect.left, plotRect.bottom, plotRect.right, plotRect.bottom, axisPaint);

        // ترندلاین: clip + رسم (y = mx + b)
        if (showTrendline && linearFit != null && linearFit.valid) {
            // The trend segment spans the actual smallest to largest X, not the padded range; the
            // clip keeps any part of it outside the Y range inside the plot.
            double xLow = xNums.get(0), xHigh = xNums.get(0);
            for (double x : xNums) { if (x < xLow) xLow = x; if (x > xHigh) xHigh = x; }
            double yLow = linearFit.slope * xLow + linearFit.intercept;
            double yHigh = linearFit.slope * xHigh + linearFit.intercept;
            float x1 = (float) (plotRect.left + ((xLow - xMin) / (xMax - xMin)) * plotRect.width());
            float x2 = (float) (plotRect.left + ((xHigh - xMin) / (xMax - xMin)) * plotRect.width());
            float y1 = valueToY(yLow, yMin, yMax);
            float y2 = valueToY(yHigh, yMin, yMax);
            canvas.save();
            canvas.clipRect(plotRect);
            canvas.drawLine(x1, y1, x2, y2, trendPaint);
            canvas.restore();
        }

        // نقاط: هاله + حلقه رنگ کارت + مرکز رنگی
        for (int si = 0; si < seriesList.size(); si++) {
            List<Double> vals = seriesList.get(si).values;
            int count = Math.min(xNums.size(), vals.size());
            int col = palette[si % palette.length];
            // Each point is drawn as three circles: a translucent halo, a card-coloured ring, and
            // a solid centre in the series colour.
            for (int idx = 0; idx < count; idx++) {
                double x = xNums.get(idx);
                double y = vals.get(idx);
                float px = (float) (plotRect.left + ((x - xMin) / (xMax - xMin)) * plotRect.width());
                float py = valueToY(y, yMin, yMax);
                shapePaint.setStyle(Paint.Style.FILL);
                shapePaint.setColor(withAlpha(col, 55));
                canvas.drawCircle(px, py, dp(7.5f), shapePaint);
                shapePaint.setColor(cardBg);
                canvas.drawCircle(px, py, dp(5.2f), shapePaint);
                shapePaint.setColor(col);
                canvas.drawCircle(px, py, dp(3.8f), shapePaint);
            }
        }

        // برچسب معادله ترندلاین گوشه بالا-چپ
        if (showTrendline && linearFit != null && linearFit.valid) {
            // The sign is printed separately so a negative intercept reads naturally. For example,
            // slope 1.5 and intercept −3.2 give "y = 1.50x - 3.20".
            String mStr = linearFit.intercept >= 0 ? "+" : "-";
            String eq = String.format(Locale.US, "y = %.2fx %s %.2f", linearFit.slope,
                    mStr, Math.abs(linearFit.intercept));
            badgeTextPaint.setColor(0xFF991B1B);
            float tw = badgeTextPaint.measureText(eq);
            float bx = plotRect.left + dp(6f);
            float by = plotRect.top + dp(4f);
            // The equation badge has a fixed tinted background that changes only with dark mode,
            // and is placed at the plot's top-left corner.
            badgeBgPaint.setColor(darkMode ? 0xCC450A0A : 0xE6FEE2E2);
            tempRect.set(bx, by, bx + tw + dp(12f), by + dp(18f));
            canvas.drawRoundRect(tempRect, dp(9f), dp(9f), badgeBgPaint);
            Paint.FontMetrics fm = badgeTextPaint.getFontMetrics();
            canvas.drawText(eq, bx + dp(6f), tempRect.centerY() - (fm.ascent + fm.descent) / 2f, badgeTextPaint);
        }
        labelPaint.setTextSize(sp(10f));
    }

    // =====================================================================
    // Geometry helpers
    // =====================================================================

    /** محدوده محور Y: حاشیه ۱۴٪ بالا و ۱۰٪ پایین + اختیاری شروع از صفر. */
    private double[] computeYBounds(boolean forceZeroBaseline) {
        // Scans every series for the overall minimum and maximum.
        double minV = Double.MAX_VALUE, maxV = -Double.MAX_VALUE;
        for (SeriesData sd : seriesList) {
            for (double v : sd.values) { if (v < minV) minV = v; if (v > maxV) maxV = v; }
        }
        // With no values at all, the range defaults to 0..10.
        if (minV == Double.MAX_VALUE) { minV = 0; maxV = 10; }
        if (forceZeroBaseline) {
            if (minV > 0) minV = 0;
            if (maxV < 0) maxV = 0;
        }
        double range = maxV - minV;
        double viewMax, viewMin;
        // A flat range gets ±20% of the value, but at least ±1; for example, all values 5 without
        // a forced zero give 4..6.
        if (range < 1e-9) {
            double pad = Math.max(1d, Math.abs(maxV) * 0.2);
            viewMin = forceZeroBaseline && minV >= 0 ? 0 : minV - pad;
            viewMax = maxV + pad;
        } else {
            double pad = range * 0.14;
            // Otherwise 14% headroom is added above and 10% below, unless a forced zero baseline
            // keeps the bottom at 0. For example, values 20..80 with a forced zero give 0..91.2.
            viewMin = forceZeroBaseline && minV >= 0 ? 0 : minV - range * 0.1;
            viewMax = maxV + pad;
        }
        return new double[]{viewMin, viewMax};
    }

    /** تبدیل مقدار Y به مختصات صفحه نسبت به plotRect. */
    private float valueToY(double value, double yMin, double yMax) {
        // The range is guarded with a 1e-12 minimum against division by zero. yMin maps to
        // plotRect.bottom and yMax to plotRect.top; for example, 45 in 0..90 lands halfway.
        double ratio = (value - yMin) / Math.max(1e-12, yMax - yMin);
        return (float) (plotRect.bottom - ratio * plotRect.height());
    }

    /** رسم گریدلاین‌های افقی + برچسب‌های محور عمودی. */
    private void drawHorizontalGridAndYAxis(Canvas canvas, double yMin, double yMax, boolean isPercent,
                                             int mutedColor) {
        labelPaint.setColor(mutedColor);
        labelPaint.setTextAlign(Paint.Align.RIGHT);
        labelPaint.setTextSize(sp(9f));
        Paint.FontMetrics fm = labelPaint.getFontMetrics();
        for (int i = 0; i <= 4; i++) {
            // Five ticks at the quarters of the Y range, labelled right-aligned 6dp left of the
            // plot.
            double v = yMin + (yMax - yMin) * i / 4;
            float y = valueToY(v, yMin, yMax);
            canvas.drawLine(plotRect.left, y, plotRect.right, y, gridPaint);
            String text = formatCompact(v, isPercent);
            canvas.drawText(text, plotRect.left - dp(6f), y - (fm.ascent + fm.descent) / 2f, labelPaint);
        }
    }

    /** رسم مستطیل با شعاع جدا برای گوشه‌های بالا و پایین — برای ستونها. */
    private void drawTopRoundedRect(Canvas canvas, RectF r, float topR, float bottomR, Paint p) {
        tempPath.reset();
        // Path.addRoundRect takes four x/y radius pairs in clockwise order from top-left, so the
        // first four values round the top corners and the last four the bottom ones.
        float[] radii = {
                topR, topR, topR, topR,    // top-left, top-right
                bottomR, bottomR, bottomR, bottomR  // bottom-right, bottom-left
        };
        tempPath.addRoundRect(r, radii, Path.Direction.CW);
        canvas.drawPath(tempPath, p);
    }

    // =====================================================================
    // Color & format helpers
    // =====================================================================

    /** تبدیل رنگ‌های hex پالت تم به int رنگ کدر. */
    private int[] themePaletteInts() {
        String[] hexes = (theme != null ? theme : ExcelStudioBuilder.Theme.NAVY_ACADEMIC).chartPalette();
        int[] ints = new int[hexes.length];
        for (int i = 0; i < hexes.length; i++) {
            try {
                // Each palette entry is parsed as base-16 RGB and forced fully opaque.
                ints[i] = Integer.parseInt(hexes[i], 16) | 0xFF000000;
            } catch (Exception ignore) {
                // An entry that fails to parse falls back to a fixed colour, so the palette length
                // never changes.
                ints[i] = 0xFF1B506E;
            }
        }
        return ints;
    }

    /** مدیریت آلفا روی رنگ int. */
    private static int withAlpha(int color, int alpha) {
        // Keeps the RGB bits and replaces the alpha with a value clamped to 0..255.
        return (Math.max(0, Math.min(255, alpha)) << 24) | (color & 0x00FFFFFF);
    }

    /** فرمت کوتاه عدد برای نمایش روی محورها/برچسب‌ها. */
    private static String formatCompact(double value, boolean percent) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return "0";
        if (percent) {
            // مقدار 0.15 → "15%"
            String r = String.format(Locale.US, "%.1f%%", value * 100d);
            // Percent values are stored as fractions. For example, 0.15 formats as "15.0%" and the
            // trailing ".0" is dropped, giving "15%".
            return r.replace(".0%", "%");
        }
        double a = Math.abs(value);
        // Large magnitudes get a suffix with one decimal; for example, 12345 becomes "12.3K" and
        // 2500000 becomes "2.5M".
        if (a >= 1_000_000_000) return String.format(Locale.US, "%.1fB", value / 1_000_000_000d);
        if (a >= 1_000_000) return String.format(Locale.US, "%.1fM", value / 1_000_000d);
        if (a >= 10_000) return String.format(Locale.US, "%.1fK", value / 1_000d);
        // Whole numbers under 10000 are printed with grouping separators and no decimals, such as
        // "1,234".
        if (Math.abs(value - Math.rint(value)) < 1e-6) return String.format(Locale.US, "%,.0f", value);
        // Small non-zero values keep four decimals with trailing zeros stripped; for example,
        // 0.005 becomes "0.005".
        if (a < 0.01 && a > 0) return String.format(Locale.US, "%.4f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
        // Other values use two decimals with trailing zeros and any dangling point removed; for
        // example, 3.50 becomes "3.5".
        return String.format(Locale.US, "%.2f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    /** کوتاه کردن متن به حداکثر عرض با نقطه‌چین. */
    private static String ellipsize(String text, Paint paint, float maxWidth) {
        // Empty text or a width of zero or less yields an empty string.
        if (text == null || text.isEmpty() || maxWidth <= 0) return "";
        if (paint.measureText(text) <= maxWidth) return text;
        final String suffix = "…";
        float suffixW = paint.measureText(suffix);
        int len = text.length();
        // Characters are removed from the end one at a time until the prefix plus "…" fits; at
        // least one character is always kept, even if the result is still too wide.
        while (len > 1 && paint.measureText(text, 0, len) + suffixW > maxWidth) {
            len--;
        }
        return text.substring(0, len) + suffix;
    }

    // =====================================================================
    // Dimension helpers
    // =====================================================================

    private float dp(float value) {
        // Converts dp to pixels using the display density.
        return value * getResources().getDisplayMetrics().density;
    }

    private float sp(float value) {
        // Converts sp to pixels using the scaled density, so text follows the user's font-size
        // setting.
        return value * getResources().getDisplayMetrics().scaledDensity;
    }

    // =====================================================================
    // Inner types
    // =====================================================================

    private static final class SeriesData {
        /**
         * Display name of the series, taken from the Y column header, with "مقدار" as the
         * fallback.
         */
        final String name;
        final List<Double> values;
        final boolean isPercent;
        /**
         * Stores the list as given; extractData builds a fresh list for each series, with one
         * entry per data row.
         */
        SeriesData(String name, List<Double> values, boolean isPercent) {
            this.name = name;
            this.values = values;
            this.isPercent = isPercent;
        }
    }
}
