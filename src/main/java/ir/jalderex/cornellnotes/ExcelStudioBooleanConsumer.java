/*
 * Holds the Excel studio inputs and forwards them with a Boolean result to the activity whenever
 * accept is called. These inputs are the title and subtitle boxes, the major, chart type, theme
 * and font arrays (each paired with an index array) and five flag arrays. Nothing is computed
 * here; the class only binds the captured state to the Consumer interface.
 */
package ir.jalderex.cornellnotes;

import android.widget.EditText;

import java.util.function.Consumer;

// Forwards a boolean result to the Excel studio page callback
final class ExcelStudioBooleanConsumer implements Consumer<Boolean> {
    private final MainActivity activity;
    private final EditText titleText;
    private final EditText subtitleText;
    /**
     * Each option array is paired with the int array that follows it. The pairing is by position
     * in the call, so the two must stay adjacent if the signature changes.
     */
    private final ExcelStudioBuilder.Major[] majors;
    private final int[] majorIndexes;
    private final ExcelStudioBuilder.ChartType[] chartTypes;
    private final int[] chartTypeIndexes;
    private final ExcelStudioBuilder.Theme[] themes;
    private final int[] themeIndexes;
    private final ExcelStudioBuilder.FontChoice[] fontChoices;
    private final int[] fontChoiceIndexes;
    /**
     * summaryFlags through openFlags are separate arrays held by reference and share one type. Their
     * order in the call must match the activity method's parameter order, because a swap would
     * still compile.
     */
    private final boolean[] summaryFlags;
    private final boolean[] kpiFlags;
    private final boolean[] chartFlags;
    private final boolean[] trendlineFlags;
    private final boolean[] openFlags;

    ExcelStudioBooleanConsumer(MainActivity activity, EditText titleText, EditText subtitleText, ExcelStudioBuilder.Major[] majors, int[] majorIndexes, ExcelStudioBuilder.ChartType[] chartTypes, int[] chartTypeIndexes, ExcelStudioBuilder.Theme[] themes, int[] themeIndexes, ExcelStudioBuilder.FontChoice[] fontChoices, int[] fontChoiceIndexes, boolean[] summaryFlags, boolean[] kpiFlags, boolean[] chartFlags, boolean[] trendlineFlags, boolean[] openFlags) {
        this.activity = activity;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.majors = majors;
        this.majorIndexes = majorIndexes;
        this.chartTypes = chartTypes;
        this.chartTypeIndexes = chartTypeIndexes;
        this.themes = themes;
        this.themeIndexes = themeIndexes;
        this.fontChoices = fontChoices;
        this.fontChoiceIndexes = fontChoiceIndexes;
        this.summaryFlags = summaryFlags;
        this.kpiFlags = kpiFlags;
        this.chartFlags = chartFlags;
        this.trendlineFlags = trendlineFlags;
        this.openFlags = openFlags;
    }

    @Override
    public final void accept(Boolean arg) {
        // The Boolean is forwarded as given, including null, and goes after all captured values.
        activity.buildExcelStudioWorkbook(this.titleText, this.subtitleText, this.majors, this.majorIndexes, this.chartTypes, this.chartTypeIndexes, this.themes, this.themeIndexes, this.fontChoices, this.fontChoiceIndexes, this.summaryFlags, this.kpiFlags, this.chartFlags, this.trendlineFlags, this.openFlags, arg);
    }
}
