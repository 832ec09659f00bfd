/*
 * Builds three tool panels for a sketch editor: a live formula composer, a switcher between note
 * card, short tag and bar chart inputs, and a searchable gallery of science stamps. Each builder
 * returns a finished view tree whose add buttons read the current input, call a method on canvas
 * and then run the afterAdd callback the caller passed in. Mutable state inside a panel, such as
 * the visible pane, the chosen category or the page size, lives in one-element arrays so the click
 * and text listeners can change it. The canvas field is read only when a button is tapped, so
 * panels may be built before it is set, but it must be non-null by the first tap.
 */
package ir.jalderex.cornellnotes;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import org.json.JSONObject;

final class VisualEditorHost {
    /**
     * Source of the active lesson and section index, used only to rank stamp suggestions when the
     * gallery has no search and no category.
     */
    private final HostActions actions;

    private final Activity activity;
    private final JazveTheme theme;
    private final JazveViews ui;
    /**
     * Formats the counts and row numbers shown in labels using the fa-IR locale, so they appear in
     * the same script as the surrounding Persian text.
     */
    private final NumberFormat digits = NumberFormat.getIntegerInstance(new Locale("fa", "IR"));
    /**
     * Text colour for formula keys and the rendered formula; terra is the accent colour for
     * presets, chips and headings.
     */
    private final int ink;
    private final int terra;

    /**
     * Target of every add button; it is dereferenced at tap time, not while the panels are built.
     */
    SketchEditorCanvas canvas;

    /**
     * The preview is rebuilt from the input text on every edit, keys insert at the cursor, samples
     * replace the whole input, and the add button hands the trimmed text to canvas.addFormulaBox.
     */
    private View buildLiveFormulaPanel(Runnable afterAdd) {
        ScrollView scroll = new ScrollView(activity);
        LinearLayout col = ui.column();
        col.setPadding(dp(4), dp(10), dp(4), dp(8));
        FrameLayout preview = new FrameLayout(activity);
        preview.setBackground(SketchSurface.amberActive(activity, theme, 12, 972));
        preview.setPadding(dp(12), dp(10), dp(12), dp(10));
        preview.setMinimumHeight(dp(56));
        col.addView(preview);
        EditText input = ui.input("مثلا: q = -kA · (dT / dx)");
        // Formulas are Latin and symbol text, so the field is forced left-to-right even inside a
        // right-to-left layout.
        input.setTextDirection(View.TEXT_DIRECTION_LTR);
        input.setText("q = -kA · (dT / dx)");
        input.setSelection(input.getText().length());
        col.addView(input, ui.margin(8));
        // Clears the preview and shows either a centred hint for blank input or a FormulaMathView
        // rendering the trimmed expression at 16f.
        Runnable refresh = () -> {
            preview.removeAllViews();
            String expr = input.getText().toString().trim();
            if (expr.isEmpty()) {
                TextView hint = ui.text("پیش\u200cنمایش زنده ۲بعدی فرمول اینجا دیده می\u200cشود", 11, false);
                hint.setTextColor(theme.muted);
                hint.setGravity(Gravity.CENTER);
                preview.addView(hint, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
            } else {
                preview.addView(new FormulaMathView(activity, expr, ink, 16f, JozveUi.font(activity, false)),
                        new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
            }
        };
        // The initial setText ran before the watcher was attached, so the first preview has to be
        // drawn by hand here.
        refresh.run();
        input.addTextChangedListener(simpleWatcher(refresh));

        HorizontalScrollView keysScroll = new HorizontalScrollView(activity);
        keysScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout keys = ui.row();
        // Keeps the key ribbon in the order listed, left to right, regardless of the app's layout
        // direction.
        keys.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        String[] keyList = {"/", "√()", "∑", "∫", "Δ", "π", "α", "β", "λ", "→", "⇌", "²", "³", "±", "≈", "≤", "≥", "·", "∞"};
        for (String key : keyList) {
            TextView k = ui.text(key, 13.5f, true);
            k.setTextColor(ink);
            k.setBackground(SketchSurface.card(activity, theme, 9, 973));
            k.setPadding(dp(10), dp(6), dp(10), dp(6));
            k.setOnClickListener(v -> {
                // getSelectionStart is -1 when the field has no cursor, so it is clamped to 0 and
                // the symbol goes at the start; with a selection, the symbol is inserted before it
                // and the selected text is kept.
                int at = Math.max(0, input.getSelectionStart());
                input.getText().insert(at, key);
            });
            LinearLayout.LayoutParams kp = new LinearLayout.LayoutParams(-2, -2);
            kp.setMarginEnd(dp(4));
            keys.addView(k, kp);
        }
        keysScroll.addView(keys);
        col.addView(keysScroll, ui.margin(8));
        TextView gHint = ui.text("الگوهای آماده (لمس = جایگذاری):", 10.8f, true);
        gHint.setTextColor(theme.muted);
        col.addView(gHint, ui.margin(8));
        HorizontalScrollView gScroll = new HorizontalScrollView(activity);
        gScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout gRow = ui.row();
        gRow.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        String[] samples = {"PV = nRT", "ΔG = ΔH − TΔS", "x = (−b ± √(b² − 4ac)) / (2a)",
                "D = Kλ / (β cos θ)", "F = m·a", "V = I·R", "pH = −log[H⁺]"};
        for (String s : samples) {
            TextView g = ui.text(s, 10.8f, true);
            g.setTextColor(terra);
            g.setBackground(SketchSurface.card(activity, theme, 9, 974));
            g.setPadding(dp(9), dp(5), dp(9), dp(5));
            g.setOnClickListener(v -> {
                // A sample replaces the whole expression rather than inserting, and the cursor is
                // moved to the end so typing continues after it.
                input.setText(s);
                input.setSelection(s.length());
            });
            LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-2, -2);
            gp.setMarginEnd(dp(5));
            gRow.addView(g, gp);
        }
        gScroll.addView(gRow);
        col.addView(gScroll, ui.margin(5));
        TextView add = ui.text("افزودن فرمول روی تخته", 12.5f, true);
        add.setTextColor(Color.WHITE);
        add.setGravity(Gravity.CENTER);
        add.setBackground(SketchSurface.ctaPill(activity, theme, 16, 975));
        add.setPadding(dp(14), dp(10), dp(14), dp(10));
        add.setOnClickListener(v -> {
            String expr = input.getText().toString().trim();
            // Blank input adds nothing and does not run afterAdd.
            if (!expr.isEmpty()) {
                canvas.addFormulaBox(expr);
                afterAdd.run();
            }
        });
        col.addView(add, ui.margin(12));
        scroll.addView(col);
        return scroll;
    }

    /**
     * Three panes share one scroll column, and exactly one is visible at a time, chosen by the
     * index in shown.
     */
    private View buildNoteTagChartPanel(Runnable afterAdd) {
        ScrollView scroll = new ScrollView(activity);
        LinearLayout col = ui.column();
        col.setPadding(dp(4), dp(8), dp(4), dp(8));
        LinearLayout switches = ui.row();
        String[] names = {"کارت نکته", "برچسب کوتاه", "نمودار میله\u200cای"};
        TextView[] chips = new TextView[3];
        // Single-slot array so the chip listeners can change which pane is current.
        final int[] shown = {0};
        LinearLayout notePane = ui.column();
        EditText noteInput = ui.input("متن چندخطی یادداشت، نتیجه یا نکته امتحانی...");
        noteInput.setSingleLine(false);
        noteInput.setMaxLines(4);
        notePane.addView(noteInput, ui.margin(6));
        LinearLayout NotePresets = ui.row();
        String[] notePre = {"نکته کلیدی: ", "نتیجه: ", "مهم در امتحان: ", "تعریف: "};
        for (String pre : notePre) {
            TextView p = ui.text(pre.replace(": ", ""), 10.5f, true);
            p.setTextColor(terra);
            p.setBackground(SketchSurface.amberActive(activity, theme, 9, 976));
            p.setPadding(dp(7), dp(5), dp(7), dp(5));
            p.setOnClickListener(v -> {
                // Any existing preset prefix is stripped before the new one is added, so presets
                // replace each other instead of stacking; for example, "نتیجه: abc" becomes
                // "تعریف: abc" after tapping the definition preset.
                noteInput.setText(pre + noteInput.getText().toString().replaceFirst(
                        "^(نکته کلیدی|نتیجه|مهم در امتحان|تعریف):\\s*", ""));
                noteInput.setSelection(noteInput.getText().length());
            });
            LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(-2, -2);
            pp.setMarginEnd(dp(4));
            NotePresets.addView(p, pp);
        }
        notePane.addView(NotePresets, ui.margin(6));
        notePane.addView(ctaPillButton("افزودن کارت نکته روی تخته", () -> {
            String n = noteInput.getText().toString().trim();
            if (!n.isEmpty()) {
                canvas.addCalloutNote(n);
                afterAdd.run();
            }
        }), ui.margin(10));
        LinearLayout tagPane = ui.column();
        // Starts hidden so the first render matches shown[0] == 0 without running select.
        tagPane.setVisibility(View.GONE);
        EditText tagInput = ui.input("مثلا: OH یا CH₃ یا V_out");
        tagInput.setSingleLine(true);
        tagInput.setTextDirection(View.TEXT_DIRECTION_LTR);
        tagInput.setText("OH");
        tagPane.addView(tagInput, ui.margin(6));
        HorizontalScrollView quickScroll = new HorizontalScrollView(activity);
        quickScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout quick = ui.row();
        quick.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        String[] quickTags = {"OH", "CH₃", "NH₂", "COOH", "Cl", "Br", "NO₂", "=O", "H", "R", "V_in", "V_out", "I", "F"};
        for (String t : quickTags) {
            TextView chip = ui.text(t, 11.5f, true);
            chip.setTextColor(terra);
            chip.setBackground(SketchSurface.amberActive(activity, theme, 9, 977));
            chip.setPadding(dp(9), dp(5), dp(9), dp(5));
            chip.setOnClickListener(v -> {
                tagInput.setText(t);
                tagInput.setSelection(t.length());
            });
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-2, -2);
            cp.setMarginEnd(dp(4));
            quick.addView(chip, cp);
        }
        quickScroll.addView(quick);
        tagPane.addView(quickScroll, ui.margin(6));
        tagPane.addView(ctaPillButton("افزودن برچسب روی تخته", () -> {
            String tag = tagInput.getText().toString().trim();
            if (!tag.isEmpty()) {
                // The tag is added together with whatever item the canvas currently has selected.
                canvas.addInlineTag(tag, canvas.getSelected());
                afterAdd.run();
            }
        }), ui.margin(10));
        LinearLayout chartPane = ui.column();
        chartPane.setVisibility(View.GONE);
        EditText[] chartName = new EditText[4];
        EditText[] chartVal = new EditText[4];
        // The first three chart rows start with example bars and the fourth is left blank.
        String[] seedN = {"10 nm", "20 nm", "50 nm", ""};
        String[] seedV = {"1.8", "2.6", "3.8", ""};
        for (int i = 0; i < 4; i++) {
            LinearLayout row = ui.row();
            chartName[i] = ui.input("برچسب ستون " + digits.format(i + 1));
            chartName[i].setSingleLine(true);
            chartName[i].setText(seedN[i]);
            chartVal[i] = ui.input("عدد");
            chartVal[i].setSingleLine(true);
            chartVal[i].setText(seedV[i]);
            // The keyboard is limited to decimal numbers, but the value is still passed on as the
            // typed text without parsing.
            chartVal[i].setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                    | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
            LinearLayout.LayoutParams a = new LinearLayout.LayoutParams(0, -2, 1.4f);
            a.setMarginEnd(dp(6));
            row.addView(chartName[i], a);
            row.addView(chartVal[i], new LinearLayout.LayoutParams(0, -2, 0.8f));
            chartPane.addView(row, ui.margin(i == 0 ? 6 : 5));
        }
        chartPane.addView(ctaPillButton("افزودن نمودار روی تخته", () -> {
            StringBuilder spec = new StringBuilder();
            for (int i = 0; i < 4; i++) {
                // The name has its pipe and equals characters removed because the spec uses them
                // as separators, and rows with an empty name are skipped even if they have a
                // value.
                String n = chartName[i].getText().toString().trim().replace("|", "").replace("=", "");
                String v = chartVal[i].getText().toString().trim();
                if (!n.isEmpty()) {
                    if (spec.length() > 0) {
                        spec.append('|');
                    }
                    // A missing value defaults to 1; rows "10 nm"/"1.8", "20 nm"/"" and a blank
                    // fourth row give "10 nm=1.8|20 nm=1".
                    spec.append(n).append('=').append(v.isEmpty() ? "1" : v);
                }
            }
            // When every name is empty the spec stays empty, so no chart is added and afterAdd is
            // not run.
            if (spec.length() > 0) {
                canvas.addChart(spec.toString());
                afterAdd.run();
            }
        }), ui.margin(10));
        LinearLayout[] panes = {notePane, tagPane, chartPane};
        // These refer to the same arrays as chips and shown, so the listeners and select see each
        // other's writes.
        TextView[] chipsRef = chips;
        int[] shownRef = shown;
        // Repaints all three chips and toggles pane visibility from shown[0], keeping chip
        // highlight and visible pane in step.
        Runnable select = () -> {
            for (int i = 0; i < 3; i++) {
                paintToggleChip(chipsRef[i], i == shownRef[0]);
                panes[i].setVisibility(i == shownRef[0] ? View.VISIBLE : View.GONE);
            }
        };
        for (int i = 0; i < 3; i++) {
            int index = i;
            // The first chip starts active to match the initial shown value of 0.
            TextView chip = chips[i] = toggleChip(names[i], i == 0, () -> {
                shownRef[0] = index;
                select.run();
            });
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, -2, 1f);
            // Only the first two chips get an end margin, so the gap sits between chips and not
            // after the last.
            if (i < 2) {
                sp.setMarginEnd(dp(5));
            }
            switches.addView(chip, sp);
        }
        col.addView(switches);
        for (LinearLayout pane : panes) {
            col.addView(pane);
        }
        scroll.addView(col);
        return scroll;
    }

    /**
     * Suggestions for the active section come first, then a count, then the filtered stamps in
     * pages, with a button to load more.
     */
    private View buildScienceStampsPanel(Runnable afterAdd) {
        // Runs before anything below reads ScienceStampPack.ALL, countFor or filter.
        ScienceStampPack.ensureLoaded(activity);
        LinearLayout col = ui.column();
        col.setPadding(dp(2), dp(8), dp(2), dp(4));
        EditText search = ui.input("جستجو در " + digits.format(ScienceStampPack.ALL.size())
                + " شکل علمی (آسپرین، صورت فلکی، بنزن، مقاومت، DNA...)");
        search.setSingleLine(true);
        search.setTextSize(12f);
        col.addView(search);
        HorizontalScrollView catScroll = new HorizontalScrollView(activity);
        catScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout catRow = ui.row();
        ScienceStampPack.Category[] cats = ScienceStampPack.Category.values();
        final ScienceStampPack.Category[] selectedCat = {ScienceStampPack.Category.ALL};
        // Number of matches rendered; it starts at 42, is reset to 42 whenever the search or
        // category changes, and grows by 60 per tap on the more button.
        final int[] shown = {42};
        final TextView[] catChips = new TextView[cats.length];
        LinearLayout grid = ui.column();
        ScrollView gridScroll = new ScrollView(activity);
        gridScroll.addView(grid);
        // Holder array so the more button's listener inside rebuild can call rebuild again.
        final Runnable[] rebuild = new Runnable[1];
        rebuild[0] = () -> {
            grid.removeAllViews();
            String query = search.getText().toString().trim();
            // With no search and no category, the matches for the active lesson
            // section are shown first.
            if (query.isEmpty() && selectedCat[0] == ScienceStampPack.Category.ALL) {
                JSONObject section = null;
                JSONObject lessonSrc = actions.getActiveLesson();
                int idx = actions.getActiveSectionIndex();
                // An index below zero or a missing lesson skips suggestions, and so does any
                // exception while the section is read.
                if (lessonSrc != null && idx >= 0) {
                    try {
                        section = LessonEditor.section(lessonSrc, idx);
                    } catch (Exception ignored) {
                        // section unavailable: skip suggestions
                    }
                }
                if (section != null) {
                    List<ScienceStampPack.Stamp> suggestions =
                            ScienceStampPack.matchForSection(section, 6);
                    if (!suggestions.isEmpty()) {
                        TextView head = ui.text("پیشنهاد هوشمند برای همین درس", 11, true);
                        head.setTextColor(terra);
                        grid.addView(head, ui.margin(2));
                        addStampGridRows(grid, suggestions, suggestions.size(), afterAdd);
                    }
                }
            }
            List<ScienceStampPack.Stamp> matches = ScienceStampPack.filter(selectedCat[0], query);
            // With 150 matches and shown[0] at 42, 42 stamps are drawn and the button reports 108
            // remaining; one tap raises shown[0] to 102.
            int limit = Math.min(matches.size(), shown[0]);
            TextView count = ui.text(digits.format(matches.size()) + " شکل علمی آماده (نمایش "
                    + digits.format(limit) + ")", 10.5f, false);
            count.setTextColor(theme.muted);
            grid.addView(count, ui.margin(6));
            addStampGridRows(grid, matches, limit, afterAdd);
            if (limit < matches.size()) {
                TextView more = ui.text("نمایش ۶۰ شکل بعدی (" + digits.format(matches.size() - limit) + " باقی\u200cمانده)", 11.5f, true);
                more.setTextColor(terra);
                more.setGravity(Gravity.CENTER);
                more.setBackground(SketchSurface.amberActive(activity, theme, 12, 980));
                more.setPadding(dp(10), dp(9), dp(10), dp(9));
                more.setOnClickListener(v -> {
                    shown[0] += 60;
                    rebuild[0].run();
                });
                grid.addView(more, ui.margin(8));
            }
        };
        final ScienceStampPack.Category[] selectedRef = selectedCat;
        final Runnable[] rebuildRef = rebuild;
        final Runnable paintCats = () -> {
            for (int i = 0; i < cats.length; i++) {
                paintToggleChip(catChips[i], cats[i] == selectedRef[0]);
            }
        };
        for (int i = 0; i < cats.length; i++) {
            ScienceStampPack.Category cat = cats[i];
            TextView chip = ui.text(cat.fa + " (" + digits.format(ScienceStampPack.countFor(cat)) + ")", 10.5f, true);
            chip.setPadding(dp(9), dp(5), dp(9), dp(5));
            chip.setSingleLine(true);
            // Changing category resets paging, repaints the chips, rebuilds the grid and scrolls
            // the grid back to the top.
            chip.setOnClickListener(v -> {
                selectedRef[0] = cat;
                shown[0] = 42;
                paintCats.run();
                rebuildRef[0].run();
                gridScroll.scrollTo(0, 0);
            });
            catChips[i] = chip;
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-2, -2);
            cp.setMarginEnd(dp(5));
            catRow.addView(chip, cp);
        }
        paintCats.run();
        catScroll.addView(catRow);

        // Start the category ribbon scrolled to its right end.
        catScroll.post(() -> catScroll.fullScroll(View.FOCUS_RIGHT));
        col.addView(catScroll, ui.margin(6));
        // Zero height with weight 1 makes the grid take the vertical space left after the search
        // field and category ribbon.
        col.addView(gridScroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        // First fill of the grid; the watcher below is attached afterwards, and each edit resets
        // paging to 42 before rebuilding.
        rebuild[0].run();
        search.addTextChangedListener(simpleWatcher(() -> {
            shown[0] = 42;
            rebuild[0].run();
        }));
        return col;
    }

}
