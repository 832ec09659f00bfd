/*
 * Builds the right-to-left Android view trees the office studios show: a theme-picker gallery, a
 * starter-template deck, KPI cards and a spreadsheet grid read from a sheet's JSON, and a photo
 * thumbnail strip. Each builder returns a horizontal scroller, or null or a plain message when
 * there is nothing to draw. Taps are reported only through the IntConsumer or BiConsumer passed
 * in, so selection state stays with the caller; the theme picker is the one builder that restyles
 * its own cards. Cell and KPI values go to the formula evaluator first, fall back to the JSON's
 * raw values, and then pass through one shared number formatter. Sizes go through dp, and hex
 * colours go through cleanHex and safeColor, so a malformed string yields a fallback colour
 * instead of an exception.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.IntConsumer;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * RTL-safe view builders shared by the office studios, every piece
 * theme-aware via JazveTheme + JazveViews.
 */
final class ProOfficeStudiosUi {

    /**
     * No instances; every builder and helper is static.
     */
    private ProOfficeStudiosUi() { }

    /** Palette of one theme, drawn as a mini-preview card by the picker. */
    static final class ThemeSwatch {
        /**
         * Shown under the preview tile on a single line, ellipsized at the end.
         */
        final String label;
        /**
         * Each colour is stored as a '#'-prefixed hex string, and the constructor replaces a null
         * or blank input with its default, so these fields are never null or blank.
         */
        final String bgHex;
        final String primaryHex;
        final String accentHex;
        final String cardHex;
        /**
         * When true, the preview tile uses translucent white strokes and text bars instead of
         * translucent dark ones.
         */
        final boolean dark;

        ThemeSwatch(String label, String bgHex, String primaryHex, String accentHex, String cardHex, boolean dark) {
            this.label = label;
            this.bgHex = cleanHex(bgHex, "#FCF5E6");
            this.primaryHex = cleanHex(primaryHex, "#192A4C");
            this.accentHex = cleanHex(accentHex, "#C3491B");
            this.cardHex = cleanHex(cardHex, "#FFFFFF");
            this.dark = dark;
        }
    }

    /**
     * One swatch per presentation template, in enum declaration order, so the index the picker
     * reports is the template's ordinal.
     */
    static ThemeSwatch[] pptSwatches() {
        ThemeSwatch[] out = new ThemeSwatch[PresentationBuilder.Template.values().length];
        for (int i = 0; i < out.length; i++) {
            PresentationBuilder.Template t = PresentationBuilder.Template.values()[i];
            out[i] = new ThemeSwatch(t.shortLabelFa(), t.bgHex, t.primaryHex, t.accentHex, t.cardHex, t.dark);
        }
        return out;
    }

    /**
     * Excel themes supply no background or dark flag, so the tile is drawn on white, with the
     * header colour as its primary bar and the soft colour as its content card; dark is always
     * false.
     */
    static ThemeSwatch[] excelSwatches() {
        ThemeSwatch[] out = new ThemeSwatch[ExcelStudioBuilder.Theme.values().length];
        for (int i = 0; i < out.length; i++) {
            ExcelStudioBuilder.Theme t = ExcelStudioBuilder.Theme.values()[i];
            out[i] = new ThemeSwatch(t.shortLabelFa(), "#FFFFFF", t.headerHex, t.accentHex, t.softHex, false);
        }
        return out;
    }

    /**
     * Lab templates use their tint as the card colour and are never marked dark.
     */
    static ThemeSwatch[] labSwatches() {
        LabReportBuilder.Template[] ts = LabReportBuilder.Template.values();
        ThemeSwatch[] out = new ThemeSwatch[ts.length];
        for (int i = 0; i < out.length; i++) {
            LabReportBuilder.Template t = ts[i];
            out[i] = new ThemeSwatch(t.shortLabelFa(), t.bgHex, t.primaryHex, t.accentHex, t.tintHex, false);
        }
        return out;
    }

    /**
     * Beautiful RTL horizontal gallery of tappable theme mini-preview cards.
     * Selected card glows with the theme accent. {@code onPick} gets the index.
     */
    static HorizontalScrollView themeSwatchPicker(
            Context context,
            JazveViews views,
            JazveTheme theme,
            ThemeSwatch[] swatches,
            int selectedIndex,
            IntConsumer onPick) {
        // The RTL layout direction puts the start of the row at the right edge, and the row
        // scrolls from there.
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        LinearLayout row = views.row();
        row.setPadding(dp(context, 2), dp(context, 4), dp(context, 2), dp(context, 4));

        // These arrays let any card's click handler restyle every card. The loop fills them before
        // any click can happen, so the handler always sees complete arrays.
        final LinearLayout[] cards = new LinearLayout[swatches.length];
        final TextView[] labels = new TextView[swatches.length];
        final TextView[] checks = new TextView[swatches.length];

        for (int i = 0; i < swatches.length; i++) {
            final int index = i;
            final ThemeSwatch swatch = swatches[i];
            // A selectedIndex outside 0..length-1, such as -1, leaves every card unselected until
            // the first tap.
            final boolean selected = (i == selectedIndex);

            LinearLayout card = views.column();
            card.setGravity(Gravity.CENTER_HORIZONTAL);
            card.setPadding(dp(context, 6), dp(context, 6), dp(context, 6), dp(context, 7));
            card.setBackground(swatchCardBg(context, theme, selected));

            // preview tile: header bar + accent bar + surface + content bar
            FrameLayout tile = new FrameLayout(context);
            // The tile fill is the swatch's page colour. The stroke is faint white on dark
            // swatches and faint black on light ones, so the edge shows on either.
            GradientDrawable tileBg = new GradientDrawable();
            tileBg.setColor(safeColor(swatch.bgHex, 0xFFFFFFFF));
            tileBg.setCornerRadius(dp(context, 8));
            tileBg.setStroke(dp(context, 1), swatch.dark ? 0x55FFFFFF : 0x22000000);
            tile.setBackground(tileBg);
            // Clipping to the rounded outline keeps the square header bar inside the 8dp corners.
            tile.setClipToOutline(true);

            LinearLayout tileCol = views.column();
            View bar = new View(context);
            // These fallbacks apply only if parsing throws, because the ThemeSwatch constructor
            // has already replaced any blank hex.
            bar.setBackgroundColor(safeColor(swatch.primaryHex, 0xFF192A4C));
            tileCol.addView(bar, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 13)));
            View accent = new View(context);
            accent.setBackgroundColor(safeColor(swatch.accentHex, 0xFFC3491B));
            tileCol.addView(accent, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 3)));

            LinearLayout body = views.row();
            body.setPadding(dp(context, 6), dp(context, 5), dp(context, 6), dp(context, 5));
            View content = new View(context);
            GradientDrawable contentBg = new GradientDrawable();
            contentBg.setColor(safeColor(swatch.cardHex, 0xFFF3F4F6));
            contentBg.setCornerRadius(dp(context, 4));
            contentBg.setStroke(dp(context, 1), swatch.dark ? 0x33FFFFFF : 0x1A000000);
            content.setBackground(contentBg);
            // The content block and the ruler column split the body width 1.2 : 1, and both are
            // 22dp tall.
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, dp(context, 22), 1.2f);
            cp.setMarginEnd(dp(context, 4));
            body.addView(content, cp);
            LinearLayout ruler = views.column();
            ruler.setGravity(Gravity.CENTER_VERTICAL);
            View rulerPrimary = new View(context);
            rulerPrimary.setBackgroundColor(safeColor(swatch.primaryHex, 0xFF192A4C));
            rulerPrimary.setAlpha(0.75f);
            ruler.addView(rulerPrimary, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 4)));
            View rulerAccent = new View(context);
            rulerAccent.setBackgroundColor(safeColor(swatch.accentHex, 0xFFC3491B));
            rulerAccent.setAlpha(0.75f);
            LinearLayout.LayoutParams rulerAccentParams = new LinearLayout.LayoutParams(dp(context, 24), dp(context, 4));
            rulerAccentParams.topMargin = dp(context, 4);
            ruler.addView(rulerAccent, rulerAccentParams);
            View rulerText = new View(context);
            // This bar's colour depends only on the dark flag, not on the swatch colours.
            rulerText.setBackgroundColor(swatch.dark ? 0x77FFFFFF : 0x44192A4C);
            LinearLayout.LayoutParams rulerTextParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 3));
            rulerTextParams.topMargin = dp(context, 4);
            ruler.addView(rulerText, rulerTextParams);
            body.addView(ruler, new LinearLayout.LayoutParams(0, dp(context, 22), 1f));
            tileCol.addView(body, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            tile.addView(tileCol, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // The check mark uses the app theme's accent, not the swatch's. It is visible only on
            // the selected card and sits in the tile's top end corner.
            TextView check = views.text("\u2713", 10f, true);
            check.setTextColor(0xFFFFFFFF);
            check.setGravity(Gravity.CENTER);
            GradientDrawable checkBg = new GradientDrawable();
            checkBg.setShape(GradientDrawable.OVAL);
            checkBg.setColor(theme.accent);
            check.setBackground(checkBg);
            check.setVisibility(selected ? View.VISIBLE : View.GONE);
            FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(
                    dp(context, 18), dp(context, 18), Gravity.TOP | Gravity.END);
            clp.topMargin = dp(context, 3);
            clp.setMarginEnd(dp(context, 3));
            tile.addView(check, clp);
            // The tile is a fixed 98x52dp, and the label below gets the same 98dp width so the two
            // line up.
            card.addView(tile, new LinearLayout.LayoutParams(dp(context, 98), dp(context, 52)));

            // The bold flag follows the initial selection here. The click handler later switches
            // typefaces through views.bold and views.regular instead.
            TextView label = views.text(swatch.label, 11f, selected);
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setGravity(Gravity.CENTER);
            label.setTextColor(selected ? theme.accentText : theme.ink);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                    dp(context, 98), ViewGroup.LayoutParams.WRAP_CONTENT);
            llp.topMargin = dp(context, 5);
            card.addView(label, llp);

            cards[i] = card;
            labels[i] = label;
            checks[i] = check;

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Only the gaps between cards get the 8dp end margin, so the last card has none.
            if (i < swatches.length - 1) {
                lp.setMarginEnd(dp(context, 8));
            }
            row.addView(card, lp);

            // Every tap restyles all cards from scratch instead of tracking the previous choice.
            // Tapping the card that is already selected therefore just repaints it and calls
            // onPick again with the same index.
            card.setOnClickListener(v -> {
                JazveMotion.hapticTap(v);
                for (int j = 0; j < cards.length; j++) {
                    boolean on = (j == index);
                    cards[j].setBackground(swatchCardBg(context, theme, on));
                    labels[j].setTypeface(on ? views.bold : views.regular);
                    labels[j].setTextColor(on ? theme.accentText : theme.ink);
                    checks[j].setVisibility(on ? View.VISIBLE : View.GONE);
                }
                // onPick may be null, in which case the gallery changes only its look.
                if (onPick != null) {
                    onPick.accept(index);
                }
            });
        }
        scroll.addView(row);
        return scroll;
    }

    /**
     * RTL horizontal starter-template deck: tappable cards with a title,
     * an optional subtitle and an optional badge. {@code onPick(index)}.
     */
    static HorizontalScrollView starterCardsStrip(
            Context context,
            JazveViews views,
            JazveTheme theme,
            String[] titles,
            String[] subtitles,
            String[] badges,
            IntConsumer onPick) {
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        LinearLayout row = views.row();
        row.setPadding(dp(context, 2), dp(context, 3), dp(context, 2), dp(context, 3));

        // titles sets the card count. subtitles and badges may be null or shorter, and a missing,
        // null or empty entry just leaves out that view.
        for (int i = 0; i < titles.length; i++) {
            LinearLayout card = views.column();
            // The card is forced to RTL with START gravity, so its text begins at the right edge
            // whatever direction the surrounding layout has.
            card.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            card.setGravity(Gravity.START);
            card.setPadding(dp(context, 13), dp(context, 11), dp(context, 13), dp(context, 11));
            card.setBackground(views.borderedRipple(theme.surface, theme.line, 14f));

            if (badges != null && i < badges.length && badges[i] != null && !badges[i].isEmpty()) {
                // Every string shown in the card passes through LessonText.bidiSafe before it goes
                // into a view.
                TextView badge = views.text(LessonText.bidiSafe(badges[i]), 10.2f, true);
                badge.setTextDirection(View.TEXT_DIRECTION_RTL);
                badge.setTextColor(theme.accentText);
                badge.setPadding(dp(context, 8), dp(context, 3), dp(context, 8), dp(context, 3));
                badge.setBackground(views.shape(theme.tint, 8f));
                card.addView(badge, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            TextView title = views.text(LessonText.bidiSafe(titles[i]), 12.8f, true);
            title.setTextDirection(View.TEXT_DIRECTION_RTL);
            title.setGravity(Gravity.START);
            title.setLineSpacing(dp(context, 2), 1.0f);
            title.setTextColor(theme.ink);
            card.addView(title, views.margin(6));
            if (subtitles != null && i < subtitles.length && subtitles[i] != null && !subtitles[i].isEmpty()) {
                TextView sub = views.text(LessonText.bidiSafe(subtitles[i]), 11f, false);
                sub.setTextDirection(View.TEXT_DIRECTION_RTL);
                sub.setGravity(Gravity.START);
                sub.setLineSpacing(dp(context, 2), 1.0f);
                sub.setTextColor(theme.muted);
                card.addView(sub, views.margin(4));
            }

            // JazveMotion supplies the press feedback; the click listener adds only a haptic tap
            // and reports the index.
            JazveMotion.attachTactilePress(card, 0.96f, true);
            final int index = i;
            card.setOnClickListener(v -> {
                JazveMotion.hapticTap(v);
                if (onPick != null) {
                    onPick.accept(index);
                }
            });
            // Each card has a fixed 198dp width and takes the row's height.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    dp(context, 198), ViewGroup.LayoutParams.MATCH_PARENT);
            if (i < titles.length - 1) {
                lp.setMarginEnd(dp(context, 9));
            }
            row.addView(card, lp);
        }
        scroll.addView(row);
        return scroll;
    }

    /**
     * Premium KPI cards for a dashboard context sheet. Formula-backed cards are
     * evaluated locally when supported; broken formulas fall back to cached JSON.
     */
    static View buildExcelKpiStrip(
            Context context,
            JazveViews views,
            JazveTheme theme,
            JSONObject contextSheet,
            int sheetIndex,
            ExcelFormulaEvaluator fe,
            ExcelStudioBuilder.Theme excelTheme) {
        // Returns null when the sheet is null or its kpiCards array is missing or empty, so
        // callers must check the result before adding it.
        JSONArray cards = contextSheet == null ? null : contextSheet.optJSONArray("kpiCards");
        if (cards == null || cards.length() == 0) {
            return null;
        }
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        LinearLayout row = views.row();
        row.setPadding(dp(context, 2), dp(context, 4), dp(context, 2), dp(context, 4));
        // Without an Excel theme, both primary and accent fall back to the app accent, and a
        // built-in four-colour palette is used.
        int primary = excelTheme != null ? excelTheme.headerColorInt() : theme.accent;
        int accent = excelTheme != null ? excelTheme.accentColorInt() : theme.accent;
        String[] palette = excelTheme != null ? excelTheme.chartPalette() : new String[]{"1B506E", "0F766E", "D97706", "4F46E5"};

        // Null entries are skipped, but i still advances, so the palette position and the default
        // label number follow the JSON index.
        for (int i = 0; i < cards.length(); i++) {
            JSONObject item = cards.optJSONObject(i);
            if (item == null) {
                continue;
            }
            // A missing label becomes a numbered default, with item 0 getting 1. format defaults
            // to "number", which matches none of formatNumberByKind's named kinds and so takes its
            // plain-number path.
            String label = item.optString("label", "شاخص " + (i + 1));
            String subtitle = item.optString("subtitle", "");
            String format = item.optString("format", "number");
            // A formula starting with '=' wins over the cached value when the evaluator can
            // compute it; see evaluateKpiValue.
            String valueText = evaluateKpiValue(
                    fe, sheetIndex, item.optString("formula", ""),
                    item.opt("value"), format);
            // Palette entries are stored without '#', so one is added, and they cycle. With the
            // default palette, card i=4 takes "#1B506E" again. The parity fallback (even i
            // primary, odd i accent) applies only if that string fails to parse.
            int tone = safeColor("#" + palette[i % palette.length], i % 2 == 0 ? primary : accent);

            LinearLayout card = views.column();
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(theme.surface);
            bg.setCornerRadius(dp(context, 14));
            bg.setStroke(dp(context, 1), theme.line);
            card.setBackground(bg);
            // Clipping keeps the 4dp tone bar inside the card's rounded top corners.
            card.setClipToOutline(true);

            View bar = new View(context);
            bar.setBackgroundColor(tone);
            card.addView(bar, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 4)));

            LinearLayout body = views.column();
            body.setPadding(dp(context, 12), dp(context, 9), dp(context, 12), dp(context, 10));
            TextView labelView = views.text(LessonText.bidiSafe(label), 11f, true);
            labelView.setTextColor(theme.muted);
            labelView.setMaxLines(1);
            labelView.setEllipsize(TextUtils.TruncateAt.END);
            body.addView(labelView);

            // The value takes the card's tone colour on a single line, so a long value is
            // ellipsized instead of widening the 154dp card.
            TextView valueView = views.text(valueText, 18f, true);
            valueView.setTextColor(tone);
            valueView.setSingleLine(true);
            valueView.setEllipsize(TextUtils.TruncateAt.END);
            body.addView(valueView, views.margin(4));

            // A whitespace-only subtitle counts as absent.
            if (!subtitle.trim().isEmpty()) {
                TextView subtitleView = views.text(LessonText.bidiSafe(subtitle), 10.2f, false);
                subtitleView.setTextColor(theme.muted);
                subtitleView.setMaxLines(1);
                subtitleView.setEllipsize(TextUtils.TruncateAt.END);
                body.addView(subtitleView, views.margin(2));
            }
            card.addView(body);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    dp(context, 154), ViewGroup.LayoutParams.WRAP_CONTENT);
            if (i < cards.length() - 1) {
                lp.setMarginEnd(dp(context, 8));
            }
            row.addView(card, lp);
        }
        scroll.addView(row);
        return scroll;
    }

    /**
     * Interactive RTL spreadsheet preview. Header and summary rows are sticky-like
     * visual anchors in the same horizontal scroller; data cells are tappable.
     */
    static View buildInteractiveExcelGrid(
            Context context,
            JazveViews views,
            JazveTheme theme,
            JSONObject contextSheet,
            int sheetIndex,
            ExcelFormulaEvaluator fe,
            ExcelStudioBuilder.Theme excelTheme,
            int selectedRow,
            int selectedCol,
            BiConsumer<Integer, Integer> onCell) {
        // A null sheet, or one without headers, returns a plain message TextView rather than null,
        // unlike the KPI strip.
        if (contextSheet == null) {
            return views.text("این شیت جدولی ندارد.", 12.5f, false);
        }
        JSONArray headers = contextSheet.optJSONArray("headers");
        JSONArray rows = contextSheet.optJSONArray("rows");
        JSONArray summary = contextSheet.optJSONArray("summaryRows");
        JSONArray formats = contextSheet.optJSONArray("formats");
        if (headers == null || headers.length() == 0) {
            return views.text("این شیت در حالت داشبورد / خلاصه بدون جدول خام است.", 12f, false);
        }
        // headers fixes the column count. Row entries beyond it are never shown, and missing
        // entries read as null.
        int cols = headers.length();
        int rowCount = rows != null ? rows.length() : 0;
        // The grid uses dataStart as the spreadsheet row number of the first data row. The header
        // is numbered dataStart-1, data row r is dataStart+r, and summary row s is
        // dataStart+rowCount+s. For example, dataStart 3 with 10 rows numbers the header 2, the
        // data 3 to 12 and the first summary row 13.
        int dataStart = ExcelStudioBuilder.dataStartRow(contextSheet);
        int header = excelTheme != null ? excelTheme.headerColorInt() : theme.accent;
        int soft = excelTheme != null ? excelTheme.softColorInt() : theme.tint;
        int zebra = excelTheme != null ? excelTheme.zebraColorInt() : theme.background;
        int accent = excelTheme != null ? excelTheme.accentColorInt() : theme.accent;
        // Sheets with three or fewer columns get wider 118dp cells. Every row uses the same cellW
        // and numW, so the letter, header, data and summary columns line up.
        int cellW = dp(context, cols <= 3 ? 118 : 102);
        int numW = dp(context, 38);

        HorizontalScrollView hsv = new HorizontalScrollView(context);
        // Unlike the other strips, this scroller shows its scrollbar, since the grid is usually
        // wider than the screen.
        hsv.setHorizontalScrollBarEnabled(true);
        hsv.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        LinearLayout grid = views.column();
        GradientDrawable frame = new GradientDrawable();
        frame.setColor(theme.surface);
        frame.setCornerRadius(dp(context, 12));
        frame.setStroke(dp(context, 1), theme.line);
        grid.setBackground(frame);
        grid.setClipToOutline(true);

        // column letters row (spreadsheet feel)
        LinearLayout letterRow = views.row();
        // The letter row's colours come from the app theme only, never from the Excel theme.
        letterRow.setBackgroundColor(theme.dark ? 0xFF1F2937 : 0xFFF1ECE0);
        letterRow.setPadding(dp(context, 2), dp(context, 4), dp(context, 2), dp(context, 4));
        TextView cornerDot = views.text("#", 10.5f, true);
        cornerDot.setGravity(Gravity.CENTER);
        cornerDot.setTextColor(theme.muted);
        letterRow.addView(cornerDot, new LinearLayout.LayoutParams(numW, ViewGroup.LayoutParams.WRAP_CONTENT));
        for (int c = 0; c < cols; c++) {
            // Letters come from colLetter, so column index 26 shows "AA".
            TextView letter = views.text(colLetter(c), 10.5f, true);
            letter.setGravity(Gravity.CENTER);
            letter.setTextColor(theme.muted);
            letterRow.addView(letter, new LinearLayout.LayoutParams(cellW, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        grid.addView(letterRow);

        LinearLayout headerRow = views.row();
        headerRow.setBackgroundColor(header);
        headerRow.setPadding(dp(context, 2), dp(context, 9), dp(context, 2), dp(context, 9));
        TextView rn = views.text(String.valueOf(dataStart - 1), 10.5f, true);
        rn.setGravity(Gravity.CENTER);
        rn.setTextColor(0xBBFFFFFF);
        headerRow.addView(rn, new LinearLayout.LayoutParams(numW, ViewGroup.LayoutParams.WRAP_CONTENT));
        for (int c = 0; c < cols; c++) {
            TextView cell = views.text(LessonText.display(headers.optString(c, "")), 11.5f, true);
            cell.setTextColor(0xFFFFFFFF);
            cell.setGravity(Gravity.CENTER);
            cell.setMaxLines(2);
            cell.setEllipsize(TextUtils.TruncateAt.END);
            cell.setPadding(dp(context, 4), 0, dp(context, 4), 0);
            headerRow.addView(cell, new LinearLayout.LayoutParams(cellW, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        grid.addView(headerRow);

        // Null rows are skipped, but r keeps counting, so later rows keep the spreadsheet number
        // and zebra parity of their JSON index.
        for (int r = 0; r < rowCount; r++) {
            JSONArray values = rows.optJSONArray(r);
            if (values == null) {
                continue;
            }
            LinearLayout data = views.row();
            // Odd r gets the zebra colour. On dark themes a fixed dark fill replaces it and the
            // Excel zebra colour is ignored.
            data.setBackgroundColor(r % 2 == 1 ? (theme.dark ? 0xFF1A2230 : zebra) : theme.surface);
            data.setPadding(dp(context, 2), dp(context, 6), dp(context, 2), dp(context, 6));
            int displayRow = dataStart + r;
            TextView rowNo = views.text(String.valueOf(displayRow), 10.5f, false);
            rowNo.setGravity(Gravity.CENTER);
            rowNo.setTextColor(theme.muted);
            data.addView(rowNo, new LinearLayout.LayoutParams(numW, ViewGroup.LayoutParams.WRAP_CONTENT));

            for (int c = 0; c < cols; c++) {
                Object raw = values.opt(c);
                // JSON null and a missing value both read as empty text. Formula detection looks
                // at the raw text, not the shown value, so a cell holding "=SUM(B2:B5)" gets the
                // bold flag and formula colour even though it displays the computed number.
                String rawText = raw == null || raw == JSONObject.NULL ? "" : String.valueOf(raw);
                boolean formula = rawText.trim().startsWith("=");
                // Formats are per column. A missing entry is an empty string, which falls through
                // to the plain-number path.
                String fmt = formats != null ? formats.optString(c, "") : "";
                String text = formatExcelCell(fe, sheetIndex, displayRow, c, raw, fmt);
                TextView cell = views.text(text, 11.5f, formula);
                cell.setGravity(Gravity.CENTER);
                cell.setPadding(dp(context, 5), dp(context, 5), dp(context, 5), dp(context, 5));
                cell.setMaxLines(2);
                cell.setEllipsize(TextUtils.TruncateAt.END);

                // selectedRow and selectedCol are JSON array indices, the same (r, c) pair onCell
                // reports, not displayed spreadsheet numbers.
                boolean selected = r == selectedRow && c == selectedCol;
                // Selection styling takes precedence over status colouring, which in turn takes
                // precedence over formula colouring.
                if (selected) {
                    GradientDrawable sel = new GradientDrawable();
                    sel.setColor(theme.dark ? 0x33F3B84A : soft);
                    sel.setCornerRadius(dp(context, 6));
                    sel.setStroke(dp(context, 2), accent);
                    cell.setBackground(sel);
                    cell.setTextColor(theme.ink);
                } else if (isStatusText(text)) {
                    int statusBg = statusBgColor(text);
                    int statusFg = statusFgColor(text);
                    GradientDrawable status = new GradientDrawable();
                    status.setColor(statusBg);
                    status.setCornerRadius(dp(context, 8));
                    cell.setBackground(status);
                    cell.setTextColor(statusFg);
                    cell.setTypeface(views.bold);
                } else {
                    cell.setTextColor(formula ? (theme.dark ? 0xFFF3B84A : header) : theme.ink);
                }
                final int rr = r;
                final int cc = c;
                // Each cell reports its own (r, c) and restyles nothing here. The caller must
                // rebuild the grid with the new selection for the highlight to move.
                cell.setOnClickListener(v -> {
                    JazveMotion.hapticTap(v);
                    if (onCell != null) {
                        onCell.accept(rr, cc);
                    }
                });
                data.addView(cell, new LinearLayout.LayoutParams(cellW, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            grid.addView(data);
        }

        // Summary rows are numbered straight after the data, and the evaluator is asked for values
        // at those row numbers. They show Σ instead of a row number and take no clicks.
        if (summary != null && summary.length() > 0) {
            int summaryRow = dataStart + rowCount;
            for (int s = 0; s < summary.length(); s++) {
                JSONArray values = summary.optJSONArray(s);
                if (values == null) {
                    continue;
                }
                LinearLayout sum = views.row();
                sum.setBackgroundColor(theme.dark ? 0xFF243044 : soft);
                sum.setPadding(dp(context, 2), dp(context, 8), dp(context, 2), dp(context, 8));
                TextView sigma = views.text("Σ", 11f, true);
                sigma.setGravity(Gravity.CENTER);
                sigma.setTextColor(header);
                sum.addView(sigma, new LinearLayout.LayoutParams(numW, ViewGroup.LayoutParams.WRAP_CONTENT));
                for (int c = 0; c < cols; c++) {
                    String fmt = formats != null ? formats.optString(c, "") : "";
                    // Summary cells always get the bold flag and use the same per-column formats
                    // as data cells.
                    TextView cell = views.text(
                            formatExcelCell(fe, sheetIndex, summaryRow + s, c, values.opt(c), fmt),
                            11.5f, true);
                    cell.setTextColor(theme.dark ? 0xFFF8FAFC : header);
                    cell.setGravity(Gravity.CENTER);
                    cell.setPadding(dp(context, 5), 0, dp(context, 5), 0);
                    sum.addView(cell, new LinearLayout.LayoutParams(cellW, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                grid.addView(sum);
            }
        }
        hsv.addView(grid);
        return hsv;
    }

    /** Horizontal thumbnail strip for photo mode (premium, RTL). */
    static View buildPhotoThumbStrip(
            Context context,
            JazveViews views,
            JazveTheme theme,
            List<Uri> uris,
            List<String> captions,
            IntConsumer onRemove,
            IntConsumer onCaption) {
        // Returns null for a null or empty list, so no empty strip is placed.
        if (uris == null || uris.isEmpty()) {
            return null;
        }
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        LinearLayout strip = views.row();
        strip.setPadding(dp(context, 2), dp(context, 4), dp(context, 2), dp(context, 4));

        // uris sets the tile count; captions may be null or shorter.
        for (int i = 0; i < uris.size(); i++) {
            Uri uri = uris.get(i);
            LinearLayout tile = views.column();
            tile.setBackground(views.bordered(theme.surface, theme.line, 1f, 12f));
            tile.setPadding(dp(context, 5), dp(context, 5), dp(context, 5), dp(context, 6));

            FrameLayout imgFrame = new FrameLayout(context);
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Each image is opened and decoded synchronously on the calling thread, and
            // try-with-resources closes the stream. Any failure, including a null stream or
            // undecodable data, leaves that ImageView blank instead of failing the whole strip.
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                if (in != null) {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // inSampleSize 4 decodes at a quarter of the width and height, which is a
                    // sixteenth of the pixels.
                    opts.inSampleSize = 4;
                    Bitmap bitmap = BitmapFactory.decodeStream(in, null, opts);
                    if (bitmap != null) {
                        image.setImageBitmap(bitmap);
                    }
                }
            } catch (Exception ignored) {
            }
            imgFrame.addView(image, new FrameLayout.LayoutParams(dp(context, 84), dp(context, 66)));

            // The × button overlays the image's top end corner and reports the tile index to
            // onRemove.
            TextView close = views.text("×", 13f, true);
            close.setTextColor(0xFFFFFFFF);
            close.setGravity(Gravity.CENTER);
            GradientDrawable closeBg = new GradientDrawable();
            closeBg.setShape(GradientDrawable.OVAL);
            closeBg.setColor(0xD9C3491B);
            close.setBackground(closeBg);
            // Indices are captured when the strip is built. After onRemove changes the list, the
            // caller must rebuild the strip for later tiles to report correct positions.
            final int removeIndex = i;
            close.setOnClickListener(v -> {
                JazveMotion.hapticTap(v);
                if (onRemove != null) {
                    onRemove.accept(removeIndex);
                }
            });
            FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(
                    dp(context, 22), dp(context, 22), Gravity.TOP | Gravity.END);
            clp.topMargin = dp(context, 3);
            clp.setMarginEnd(dp(context, 3));
            imgFrame.addView(close, clp);
            tile.addView(imgFrame);

            // A null, missing or blank caption shows numbered default text, with item 0 showing 1.
            // A real caption is shown trimmed.
            TextView caption = views.text(
                    (captions != null && i < captions.size() && captions.get(i) != null && !captions.get(i).trim().isEmpty())
                            ? captions.get(i).trim()
                            : "تصویر " + (i + 1) + " · زیرنویس",
                    10f, false);
            caption.setTextColor(theme.accentText);
            caption.setMaxLines(1);
            caption.setEllipsize(TextUtils.TruncateAt.END);
            caption.setGravity(Gravity.CENTER);
            final int captionIndex = i;
            // Tapping the caption only reports the index, with no haptic tap, unlike the close
            // button; any editing happens in onCaption.
            caption.setOnClickListener(v -> {
                if (onCaption != null) {
                    onCaption.accept(captionIndex);
                }
            });
            LinearLayout.LayoutParams clp2 = new LinearLayout.LayoutParams(
                    dp(context, 84), ViewGroup.LayoutParams.WRAP_CONTENT);
            clp2.topMargin = dp(context, 4);
            tile.addView(caption, clp2);

            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (i < uris.size() - 1) {
                tlp.setMarginEnd(dp(context, 8));
            }
            strip.addView(tile, tlp);
        }
        scroll.addView(strip);
        return scroll;
    }

    // ── helpers ──
    static String colLetter(int index) {
        // Counts in bijective base 26. n is one-based and is decremented before each digit, so no
        // zero digit exists. For index 27, n goes 28 to 27, and 27%26=1 gives B; then n=1 drops to
        // 0, giving A, for the result "AB". Index 25 gives "Z", index 26 gives "AA", and a
        // negative index gives an empty string.
        StringBuilder sb = new StringBuilder();
        int n = index + 1;
        while (n > 0) {
            n--;
            sb.insert(0, (char) ('A' + (n % 26)));
            n /= 26;
        }
        return sb.toString();
    }

    private static String evaluateKpiValue(
            ExcelFormulaEvaluator fe,
            int sheetIndex,
            String formula,
            Object cachedValue,
            String format) {
        // Only text that starts with '=' after trimming goes to evaluateExpression. An invalid or
        // error result falls through to the cached value instead of showing an error.
        if (fe != null && formula != null && formula.trim().startsWith("=")) {
            ExcelFormulaEvaluator.CellVal value = fe.evaluateExpression(sheetIndex, formula.trim());
            if (value != null && value.valid && !value.isError) {
                if (value.isString) {
                    return LessonText.display(value.str);
                }
                return formatNumberByKind(value.num, format);
            }
        }
        // A numeric cached value is formatted exactly like an evaluated number. Anything else is
        // shown as trimmed text, or as an em dash when it is null or empty.
        if (cachedValue instanceof Number) {
            return formatNumberByKind(((Number) cachedValue).doubleValue(), format);
        }
        String text = cachedValue == null || cachedValue == JSONObject.NULL
                ? ""
                : String.valueOf(cachedValue).trim();
        return text.isEmpty() ? "—" : LessonText.display(text);
    }

    static String formatExcelCell(
            ExcelFormulaEvaluator fe,
            int sheetIndex,
            int row,
            int col,
            Object raw,
            String format) {
        // The evaluator's value at the cell's spreadsheet position wins over raw, so a raw "=..."
        // string shows its result when the evaluator can compute it. Otherwise the raw value is
        // shown, including formula text as written.
        if (fe != null) {
            ExcelFormulaEvaluator.CellVal value = fe.get(sheetIndex, row, col);
            if (value != null && value.valid && !value.isError) {
                if (value.isString) {
                    return LessonText.display(value.str);
                }
                return formatNumberByKind(value.num, format);
            }
        }
        if (raw instanceof Number) {
            return formatNumberByKind(((Number) raw).doubleValue(), format);
        }
        return raw == null || raw == JSONObject.NULL ? "" : LessonText.display(String.valueOf(raw));
    }

    private static String formatNumberByKind(double n, String format) {
        // NaN and infinities become an em dash whatever the format.
        if (Double.isNaN(n) || Double.isInfinite(n)) {
            return "—";
        }
        // Format names match case-insensitively by substring, so "Percent" and "percent_1" both
        // count. The checks run in order: percent, then currency, then sci, then plain.
        String fmt = format == null ? "" : format.trim().toLowerCase(Locale.ROOT);
        if (fmt.contains("percent") || fmt.equals("%")) {
            // Magnitudes up to 2.5 are read as fractions and scaled by 100. For example, 0.256
            // gives "25.6%", and 1 gives "100.0%", which becomes "100%" once ".0%" is stripped; 45
            // stays "45%".
            double pct = Math.abs(n) <= 2.5 ? n * 100.0 : n;
            return String.format(Locale.US, "%.1f%%", pct).replace(".0%", "%");
        }
        // Currency rounds to a whole number with US grouping, so 1234567.6 gives "1,234,568".
        if (fmt.contains("currency") || fmt.contains("money") || fmt.contains("toman")) {
            NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
            nf.setMaximumFractionDigits(0);
            return nf.format(Math.round(n));
        }
        if (fmt.contains("sci")) {
            // Two-decimal scientific notation, so 12345 gives "1.23e+04".
            return String.format(Locale.US, "%.2e", n);
        }
        // Values within 1e-6 of an integer and below 1e12 print without decimals, grouped from
        // 1000 up. For example, 12000 gives "12,000" and 42.0000001 gives "42".
        if (Math.abs(n - Math.rint(n)) < 1e-6 && Math.abs(n) < 1e12) {
            if (Math.abs(n) >= 1000) {
                NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
                nf.setMaximumFractionDigits(0);
                return nf.format(Math.round(n));
            }
            return String.format(Locale.US, "%.0f", n);
        }
        // Other values keep up to three decimals, with trailing zeros and a bare point removed,
        // and are not grouped. So 3.14159 gives "3.142", 2.5 gives "2.5", and 1234.5 gives
        // "1234.5".
        return String.format(Locale.US, "%.3f", n).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    private static boolean isStatusText(String text) {
        // Text over 28 characters is never a status, so a longer sentence that merely contains one
        // of the words keeps plain styling.
        if (text == null || text.length() > 28) {
            return false;
        }
        // Any match turns the cell into a coloured status pill. The three word groups here are the
        // same ones statusBgColor and statusFgColor test, so keep all three lists in step when
        // editing.
        return text.contains("عالی") || text.contains("مطلوب") || text.contains("قبول") || text.contains("تایید") || hasWord(text, "امن")
                || text.contains("هشدار") || text.contains("نیاز به") || text.contains("مرزی")
                || text.contains("بحرانی") || text.contains("خطر") || text.contains("مردود") || text.contains("کسری") || hasWord(text, "رد");
    }

    private static int statusBgColor(String text) {
        // The groups are checked in order, so text with words from both the first and second
        // groups gets the first group's colour. Text matched only by the last group falls to the
        // final colour.
        if (text.contains("عالی") || text.contains("مطلوب") || text.contains("قبول") || text.contains("تایید") || hasWord(text, "امن")) {
            return 0xFFDCFCE7;
        }
        if (text.contains("هشدار") || text.contains("نیاز به") || text.contains("مرزی")) {
            return 0xFFFEF3C7;
        }
        return 0xFFFEE2E2;
    }

    private static int statusFgColor(String text) {
        // Same groups in the same order as statusBgColor, so a cell's text and background colours
        // always come from the same group.
        if (text.contains("عالی") || text.contains("مطلوب") || text.contains("قبول") || text.contains("تایید") || hasWord(text, "امن")) {
            return 0xFF166534;
        }
        if (text.contains("هشدار") || text.contains("نیاز به") || text.contains("مرزی")) {
            return 0xFF92400E;
        }
        return 0xFF991B1B;
    }

    private static boolean hasWord(String text, String word) {
        // True only when word stands alone, not inside a longer word.
        return Pattern.compile("(?<![\\p{L}\\p{M}])" + Pattern.quote(word) + "(?![\\p{L}\\p{M}])")
                .matcher(text).find();
    }

    private static GradientDrawable swatchCardBg(Context context, JazveTheme theme, boolean selected) {
        // Used both at build time and on every tap, so the initial and tapped states look
        // identical. A selected card gets the tint fill and a 2dp accent stroke; the others get
        // the surface fill and a 1dp line stroke.
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(selected ? theme.tint : theme.surface);
        bg.setCornerRadius(dp(context, 13));
        bg.setStroke(dp(context, selected ? 2 : 1), selected ? theme.accent : theme.line);
        return bg;
    }

    private static String cleanHex(String value, String fallback) {
        // Null or blank input returns the fallback. Otherwise the trimmed value gets a '#' if it
        // lacks one, so " C3491B " becomes "#C3491B". The digits themselves are not validated
        // here.
        if (value == null || value.trim().isEmpty()) {
            return fallback;
        }
        String clean = value.trim();
        return clean.startsWith("#") ? clean : "#" + clean;
    }

    private static int safeColor(String hex, int fallback) {
        // A null or blank hex parses as #192A4C whatever fallback is given. The fallback is
        // returned only when Color.parseColor throws, as it does for "#XYZ".
        try {
            return Color.parseColor(cleanHex(hex, "#192A4C"));
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static int dp(Context context, int value) {
        // Converts dp to pixels by multiplying by the screen density and rounding. At density
        // 2.75, 13dp gives 35.75, which rounds to 36px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
