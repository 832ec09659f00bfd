/*
 * Builds a modal spreadsheet editor on the main thread. It lays out the title bar, toolbar, hidden
 * search row, formula bar, grid stage, sheet tabs and status bar, then parses the file on a
 * background thread through OfficeNativeEngine and posts the result back to the main looper. All
 * editing state lives in one-element arrays and lambdas captured by that posted callback. Every
 * structural change calls the rebuild runnable through recRef, which redraws chips, tabs, grid and
 * status bar. Undo, redo and saving all move whole-workbook JSON in the format written by
 * SheetModel.toJson and read by SheetModel.listFromJson.
 */
package ir.jalderex.cornellnotes;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Spreadsheet viewer and editor dialog for XLSX files:
 * - Editable cell grid with a formula bar and SUM/AVERAGE/MIN/MAX helpers
 * - Sheet tabs with add, rename and delete
 * - Live search highlighting, undo/redo, sorting and zoom
 */
final class XlsxViewerDialog {
    /**
     * Row limit handed to parseSpreadsheet. A sheet whose reported total rows exceed it marks the
     * whole workbook truncated, and that turns saving off.
     */
    private static final int MAX_PARSE_ROWS = 300;
    /**
     * Not passed to the engine. It is only compared against reported column counts to decide
     * whether a sheet counts as truncated.
     */
    private static final int MAX_PARSE_COLS = 36;
    /**
     * Every view update that follows background work is posted here. The debounced search runnable
     * is also scheduled on it and removed from it.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Holds only static helpers and nested types, so it is never instantiated.
     */
    private XlsxViewerDialog() {
    }

    /**
     * Must run on the main thread because it creates views and shows the window at once. A spinner
     * fills the grid stage until the background parse posts its result.
     */
    static void show(Context context, JazveTheme theme, AcademicVault.SourceEntry entry, File file, BiConsumer<String, String> copySource, Runnable openNativeFallback) {
        // A one-element array, so the title bar supplier and the save callbacks see the new file
        // after a save switches to a different output target.
        final File[] fileHolder = new File[]{file};
        // A view factory bound to this context and theme, used for every text, row, column, button
        // and dp conversion below.
        JazveViews views = new JazveViews(context, theme);

        // frame receives every section through addView, and the order of those calls is the
        // on-screen order from top to bottom.
        OfficeSuiteChrome.WindowHost host = OfficeSuiteChrome.createWindow(context, theme);
        LinearLayout frame = host.frameRoot;

        // Save button
        FrameLayout saveBtn = OfficeSuiteChrome.makeIconBtn(context, views, theme, JazveIcon.Kind.SAVE_DISK, false, "ذخیره فایل اکسل");

        // 1. Title bar
        LinearLayout titleBar = OfficeSuiteChrome.buildTitleBar(host, views, JazveIcon.Kind.GRID, "XLSX", entry.title, saveBtn, () -> fileHolder[0], "xlsx", openNativeFallback);
        // The title bar spans the full width. Its supplier reads fileHolder lazily rather than
        // capturing the original file.
        frame.addView(titleBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A hairline separator goes between each pair of sections.
        frame.addView(OfficeSuiteChrome.hairlineH(context, theme));

        // 2. Toolbar Scroller Row
        HorizontalScrollView toolScroller = new HorizontalScrollView(context);
        // toolScroller stays mounted for the dialog's lifetime. Only its inner toolRow is emptied
        // and refilled on each rebuild.
        toolScroller.setHorizontalScrollBarEnabled(false);
        toolScroller.setBackgroundColor(theme.dark ? theme.raised : theme.background);
        // toolRow starts empty here. The chips are added by the rebuild runnable, so they can
        // capture the sheet that is active at render time.
        LinearLayout toolRow = OfficeSuiteChrome.buildToolbarRow(context, views, theme);
        toolScroller.addView(toolRow);
        frame.addView(toolScroller, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        frame.addView(OfficeSuiteChrome.hairlineH(context, theme));

        // 3. Search/Filter Row Container (Hidden by default)
        LinearLayout searchRow = views.row();
        // The search row is toggled by the search icon chip. Hiding it does not clear searchInp,
        // so the last query keeps highlighting cells on every rebuild.
        searchRow.setBackgroundColor(theme.surface);
        searchRow.setPadding(views.dp(10), views.dp(4), views.dp(10), views.dp(4));
        searchRow.setVisibility(View.GONE);
        EditText searchInp = new EditText(context);
        searchInp.setSingleLine(true);
        searchInp.setTypeface(views.regular);
        searchInp.setTextSize(12);
        searchInp.setTextColor(theme.ink);
        searchInp.setHintTextColor(theme.muted);
        searchInp.setHint("جستجو در جدول...");
        searchInp.setBackground(SketchSurface.card(context, theme, 8, 690));
        searchInp.setPadding(views.dp(9), views.dp(4), views.dp(9), views.dp(4));
        // Width 0 with weight 1 makes the input take all remaining horizontal space in the row.
        searchRow.addView(searchInp, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        frame.addView(searchRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 4. Formula Control Deck Bar
        LinearLayout formulaDeck = new LinearLayout(context);
        formulaDeck.setOrientation(LinearLayout.HORIZONTAL);
        // Forced left-to-right, so the cell reference, fx label, input and apply button keep
        // spreadsheet order under a right-to-left layout.
        formulaDeck.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        formulaDeck.setBackgroundColor(theme.surface);
        formulaDeck.setPadding(views.dp(8), views.dp(5), views.dp(8), views.dp(5));
        formulaDeck.setGravity(Gravity.CENTER_VERTICAL);

        // Shows column letters plus a 1-based row number. For example, selRow 0 and selCol 2 give
        // "C1".
        TextView cellRefLbl = views.text("A1", 12f, true);
        cellRefLbl.setTextColor(theme.ink);
        cellRefLbl.setGravity(Gravity.CENTER);
        cellRefLbl.setMinWidth(views.dp(56));
        cellRefLbl.setPadding(views.dp(8), views.dp(4), views.dp(8), views.dp(4));
        cellRefLbl.setBackground(SketchSurface.card(context, theme, 7, 691));
        formulaDeck.addView(cellRefLbl);

        TextView fxLbl = views.text(" fx  =", 12f, true);
        fxLbl.setTextColor(theme.muted);
        fxLbl.setPadding(views.dp(6), 0, views.dp(6), 0);
        formulaDeck.addView(fxLbl);

        // Displays the selected cell's formula when it has one, otherwise its value. The apply
        // button writes the trimmed text of this field into the selected cell.
        EditText formulaInp = new EditText(context);
        formulaInp.setSingleLine(true);
        formulaInp.setTypeface(views.regular);
        formulaInp.setTextSize(12.5f);
        formulaInp.setTextColor(theme.ink);
        formulaInp.setHintTextColor(theme.muted);
        formulaInp.setHint("مقدار یا فرمول (مثلا =SUM(B2:B6))");
        formulaInp.setBackground(SketchSurface.card(context, theme, 7, 692));
        formulaInp.setPadding(views.dp(9), views.dp(4), views.dp(9), views.dp(4));
        // Fixed 32dp height with weight 1, so it fills the space between the fx label and the
        // apply button.
        formulaDeck.addView(formulaInp, new LinearLayout.LayoutParams(0, views.dp(32), 1));

        // The click listener is attached only after parsing succeeds. Before that, tapping does
        // nothing.
        FrameLayout applyBtn = OfficeSuiteChrome.makeIconBtn(context, views, theme, JazveIcon.Kind.CHECK, true, "اعمال");
        LinearLayout.LayoutParams applyLp = new LinearLayout.LayoutParams(views.dp(32), views.dp(32));
        applyLp.leftMargin = views.dp(6);
        formulaDeck.addView(applyBtn, applyLp);

        frame.addView(formulaDeck, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        frame.addView(OfficeSuiteChrome.hairlineH(context, theme));

        // 5. Dynamic Grid Stage Content Viewport
        FrameLayout stage = new FrameLayout(context);
        // The stage's children are replaced wholesale: first by the spinner, then by the fallback
        // panel or by a new scroll-wrapped grid on each rebuild.
        stage.setBackgroundColor(theme.surface);
        // Placeholder spinner, removed by removeAllViews once the parse result is posted.
        stage.addView(new ProgressBar(context), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Height 0 with weight 1 gives the stage all vertical space left over by the fixed-height
        // bars.
        frame.addView(stage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        frame.addView(OfficeSuiteChrome.hairlineH(context, theme));

        // 6. Embedded Tab Selection Ribbon
        HorizontalScrollView tabBarScroller = new HorizontalScrollView(context);
        // tabBarRow is cleared and refilled by each rebuild. The scroller itself is created once.
        tabBarScroller.setHorizontalScrollBarEnabled(false);
        tabBarScroller.setBackgroundColor(theme.background);
        LinearLayout tabBarRow = new LinearLayout(context);
        tabBarRow.setOrientation(LinearLayout.HORIZONTAL);
        // Left-to-right, so sheet chips appear in index order after the leading "+" button.
        tabBarRow.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        tabBarRow.setPadding(views.dp(8), views.dp(5), views.dp(8), views.dp(5));
        tabBarRow.setGravity(Gravity.CENTER_VERTICAL);
        tabBarScroller.addView(tabBarRow);
        frame.addView(tabBarScroller, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        frame.addView(OfficeSuiteChrome.hairlineH(context, theme));

        // 7. Statistical Status Bar
        LinearLayout statusBar = OfficeSuiteChrome.buildStatusBar(context, views, theme);
        frame.addView(statusBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Holds the most recently scheduled search rebuild, so a new keystroke or dismissing the
        // dialog can cancel it.
        final Runnable[] pendingSearch = new Runnable[]{null};
        // Cancels any pending debounced rebuild so it does not fire after the window closes. The
        // posted callbacks also check isShowing for work already queued.
        host.dialog.setOnDismissListener(d -> {
            if (pendingSearch[0] != null) MAIN.removeCallbacks(pendingSearch[0]);
        });

        // The window is shown before parsing starts, so the spinner is visible while the engine
        // works.
        OfficeSuiteChrome.showWindow(host);

        // Parsing runs on its own named thread because the native call can take a while. Results
        // cross back to the main thread only through MAIN.post.
        new Thread(() -> {
            List<SheetModel> sheets = null;
            String err = null;
            boolean trunc = false;
            try {
                // The engine answers with JSON text. Either it carries "error", or it carries
                // "sheets" with optional "truncated" and "totalSheets".
                String response = ir.jalderex.cornellnotes.OfficeNativeEngine.parseSpreadsheet(fileHolder[0].getAbsolutePath(), MAX_PARSE_ROWS);
                JSONObject json = new JSONObject(response);
                // An error leaves sheets null, so the main-thread callback shows the fallback
                // panel with this message.
                if (json.has("error")) {
                    err = json.optString("error");
                } else {
                    // A missing "sheets" array yields an empty list from listFromJson, which also
                    // leads to the fallback panel.
                    JSONArray sa = json.optJSONArray("sheets");
                    sheets = SheetModel.listFromJson(sa);
                    
                    // The workbook-level flag starts from the engine's own "truncated" value,
                    // defaulting to false.
                    trunc = json.optBoolean("truncated", false);
                    // If the engine reports more sheets than it returned, some were left out. For
                    // example, totalSheets 3 with 2 parsed sets trunc.
                    int tot = json.optInt("totalSheets", 0);
                    if (tot > sheets.size()) trunc = true;
                    for (SheetModel sm : sheets) {
                        // One sheet that is flagged, has more total rows than the limit or than
                        // its parsed rows, or more than 36 columns is enough to make the whole
                        // workbook read-only for saving.
                        if (sm.truncated || sm.totalRows > MAX_PARSE_ROWS || sm.totalRows > sm.rows.size() || sm.totalCols > MAX_PARSE_COLS) {
                            trunc = true;
                            break;
                        }
                    }
                }
            } catch (Throwable t) {
                // Any failure, including a JSON error or a native error, is reduced to its message
                // for the fallback panel.
                err = t.getMessage();
            }
            // Effectively-final copies so the posted lambda can capture the thread's results.
            final List<SheetModel> finalSheets = sheets;
            final String finalErr = err;
            final boolean finalTrunc = trunc;
            
            // Everything below runs on the main thread, so the grid state needs no
            // synchronization.
            MAIN.post(() -> {
                // The user may have closed the dialog during parsing, so no views are touched
                // then.
                if (!host.dialog.isShowing()) return;
                // Removes the spinner before adding the fallback panel or the grid.
                stage.removeAllViews();
                
                // When there are no usable sheets, a message is shown, empty if there was no error
                // text. A native-app button is added only when a fallback runnable was supplied.
                if (finalSheets == null || finalSheets.isEmpty()) {
                    LinearLayout fallbackBox = views.column();
                    fallbackBox.setPadding(views.dp(18), views.dp(18), views.dp(18), views.dp(18));
                    fallbackBox.addView(views.text("خواندن شیت های اکسل مقدور نبود: " + (finalErr == null ? "" : finalErr), 13f, false));
                    if (openNativeFallback != null) {
                        fallbackBox.addView(views.button("باز کردن با برنامه اکسل گوشی", true, openNativeFallback), views.margin(12));
                    }
                    stage.addView(fallbackBox, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                    return;
                }

                // --- Live State Controller Variables ---
                List<SheetModel> workingSheets = new ArrayList<>(finalSheets);
                // workingSheets is a mutable copy that every edit, undo, redo and save reload
                // mutates in place, so the lambdas holding it stay valid. A truncated workbook
                // gets a dimmed save button.
                if (finalTrunc) {
                    saveBtn.setAlpha(0.45f);
                }
                // Both stacks hold whole-workbook JSON strings. push and pop work on the deque's
                // head, so the newest snapshot is always on top.
                Deque<String> undoStack = new ArrayDeque<>();
                Deque<String> redoStack = new ArrayDeque<>();
                // These one-element arrays are mutable state shared by the listeners below. recRef
                // lets listeners created earlier call the rebuild runnable, which is defined
                // later.
                int[] activeSheetIdx = new int[]{0};
                int[] selRow = new int[]{0};
                int[] selCol = new int[]{0};
                float[] zoom = new float[]{1f};
                boolean[] sortDir = new boolean[]{true};
                Runnable[] recRef = new Runnable[]{null};
                
                GridState gridState = new GridState();
                
                // Theme-dependent colors for grid lines, headers, plain cells, the selected header
                // and search matches.
                int lineCol = theme.dark ? 0xff2d3632 : 0xffd9d2c7;
                int headCol = theme.dark ? 0xff202724 : 0xfff3eee6;
                int uncolCol = theme.dark ? 0xff161c1a : 0xffffffff;
                int selHeadCol = theme.tint;
                int matchCol = theme.dark ? 0xff4d3916 : 0xfffde6a6;
                // The selected cell's border is 2dp in the accent color. Every other cell uses a
                // 1px line.
                int pressStroke = views.dp(2);

                // History state saver
                Runnable commitState = () -> {
                    // Must run before every mutation. It snapshots the current workbook, keeps at
                    // most 25 entries by dropping the oldest from the tail, and clears redo
                    // because a new edit starts a new branch.
                    undoStack.push(SheetModel.toJson(workingSheets).toString());
                    if (undoStack.size() > 25) undoStack.removeLast();
                    redoStack.clear();
                };

                // Saves all sheets through the native engine; refused when the source was truncated
                Runnable saveEngineAction = () -> {
                    // A truncated workbook is never written. Saving only the parsed rows would
                    // drop the rest, so the action just shows a long toast and returns.
                    if (finalTrunc) {
                        Toast.makeText(context, "این فایل بیش از ۳۰۰ سطر دارد و برای جلوگیری از حذف سطرهای بعدی، در ویرایشگر سریع فقط\u200cخواندنی است.", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The output file and the JSON snapshot are taken on the main thread before
                    // the worker starts, so the worker never reads workingSheets while the UI
                    // edits it.
                    File targetOutFile = ir.jalderex.cornellnotes.AcademicVault.saveTargetForFile(fileHolder[0], "xlsx");
                    String targetPath = targetOutFile.getAbsolutePath();
                    String sheetsJsonStr = SheetModel.toJson(workingSheets).toString();
                    
                    new Thread(() -> {
                        try {
                            // On success the engine returns "ok" plus re-read sheets. Formulas
                            // applied from the formula bar reach the grid only this way, because
                            // apply sends them here instead of patching the cell.
                            String respStr = ir.jalderex.cornellnotes.OfficeNativeEngine.saveSpreadsheet(targetPath, sheetsJsonStr);
                            JSONObject jsonObj = new JSONObject(respStr);
                            if (jsonObj.optBoolean("ok", false)) {
                                JSONArray reSheetsArr = jsonObj.optJSONArray("sheets");
                                List<SheetModel> reSheets = SheetModel.listFromJson(reSheetsArr);
                                MAIN.post(() -> {
                                    if (!host.dialog.isShowing()) return;
                                    // Later saves and the title bar's file supplier now use the
                                    // file that was just written.
                                    fileHolder[0] = targetOutFile;
                                    // An empty reload keeps the current sheets instead of wiping
                                    // the workbook.
                                    if (!reSheets.isEmpty()) {
                                        workingSheets.clear();
                                        workingSheets.addAll(reSheets);
                                    }
                                    // Redraws from the reloaded data. The undo stack is left
                                    // alone, so undo after a save restores the snapshot taken
                                    // before the edit.
                                    if (recRef[0] != null) recRef[0].run();
                                    Toast.makeText(context, "تغییرات و فرمول ها ذخیره شدند", Toast.LENGTH_SHORT).show();
                                });
                            } else {
                                // Uses the engine's error text, or a default message when "error"
                                // is absent.
                                String errMsg = jsonObj.optString("error", "خطا در ذخیره");
                                MAIN.post(() -> {
                                    if (!host.dialog.isShowing()) return;
                                    Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show();
                                });
                            }
                        } catch (Throwable tex) {
                            MAIN.post(() -> {
                                if (!host.dialog.isShowing()) return;
                                Toast.makeText(context, "خطا در ذخیره اکسل: " + tex.getMessage(), Toast.LENGTH_LONG).show();
                            });
                        }
                    }, "xlsx-save").start();
                };

                // Attached only after a successful parse, so before that the save button does
                // nothing.
                saveBtn.setOnClickListener(v -> {
                    JazveMotion.hapticTap(v);
                    saveEngineAction.run();
                });

                // Update Statistical Status Indicator
                Runnable calculateStatsRun = () -> {
                    // Returns early until the first rebuild has created the status label. The
                    // sheet index is clamped in case a deletion left it past the end.
                    if (gridState.statusStatTv == null || workingSheets.isEmpty()) return;
                    SheetModel act = workingSheets.get(Math.min(activeSheetIdx[0], workingSheets.size() - 1));
                    int c = selCol[0];
                    String colNm = colName(c);
                    
                    double sum = 0;
                    int nums = 0;
                    // Scans every row of the active sheet, not just the rendered ones, and sums
                    // the values in the selected column that parse as numbers once commas are
                    // stripped. For example, "1,200", "300" and "abc" give sum 1500, count 2 and
                    // average 750.00.
                    for (List<CellModel> r : act.rows) {
                        if (c < r.size()) {
                            String v = r.get(c).val;
                            if (v != null && !v.isEmpty()) {
                                try {
                                    double d = Double.parseDouble(v.replace(",", ""));
                                    sum += d;
                                    nums++;
                                } catch (Exception ignored) {}
                            }
                        }
                    }
                    // Locale.US keeps the decimal separator as a dot regardless of the device
                    // locale. With no numeric cells, a zero sum is shown and no average.
                    String statText = nums > 0 ? String.format(Locale.US, "میانگین %s: %.2f | جمع: %.2f", colNm, sum / nums, sum) : "ستون " + colNm + " | جمع: 0";
                    gridState.statusStatTv.setText(statText);
                };

                // Focus Selection Updater
                Runnable selectCellRun = () -> {
                    // Handles a tap that only changes the selection. It restyles just the old
                    // cell, the new cell and their headers through gridState instead of rebuilding
                    // the grid.
                    if (workingSheets.isEmpty()) return;
                    SheetModel act = workingSheets.get(Math.min(activeSheetIdx[0], workingSheets.size() - 1));
                    int r = selRow[0];
                    int c = selCol[0];
                    
                    cellRefLbl.setText(colName(c) + (r + 1));
                    CellModel selC = act.getCell(r, c);
                    // A formula takes precedence over the stored value, matching what the rebuild
                    // shows in the formula bar.
                    String showVal = selC == null ? "" : (selC.formula != null && !selC.formula.isEmpty() ? selC.formula : selC.val);
                    formulaInp.setText(showVal);
                    formulaInp.setSelection(showVal.length());

                    // Unhighlight old cell styles
                    int oldR = gridState.selRow;
                    // The previous selection may be -1 before any render, or outside the current
                    // grid after a resize, so each restyle is bounds-checked against
                    // gridState.rows and gridState.cols.
                    int oldC = gridState.selCol;
                    if (oldR >= 0 && oldR < gridState.rows && oldC >= 0 && oldC < gridState.cols) {
                        updateCellBoxStyle(gridState.cells[oldR][oldC], false, gridState.matched[oldR][oldC], uncolCol, matchCol, lineCol, theme.accent, pressStroke);
                    }
                    if (oldC >= 0 && oldC < gridState.cols) {
                        updateHeaderBoxStyle(gridState.colHeaders[oldC], false, headCol, selHeadCol, lineCol, theme.muted, theme.accentText);
                    }
                    if (oldR >= 0 && oldR < gridState.rows) {
                        updateHeaderBoxStyle(gridState.rowHeaders[oldR], false, headCol, selHeadCol, lineCol, theme.muted, theme.accentText);
                    }

                    // Highlight new cell styles
                    if (r >= 0 && r < gridState.rows && c >= 0 && c < gridState.cols) {
                        // The new cell gets the thick accent border and a visible corner
                        // indicator. Its match background is kept from gridState.matched.
                        updateCellBoxStyle(gridState.cells[r][c], true, gridState.matched[r][c], uncolCol, matchCol, lineCol, theme.accent, pressStroke);
                    }
                    if (c >= 0 && c < gridState.cols) {
                        updateHeaderBoxStyle(gridState.colHeaders[c], true, headCol, selHeadCol, lineCol, theme.muted, theme.accentText);
                    }
                    if (r >= 0 && r < gridState.rows) {
                        updateHeaderBoxStyle(gridState.rowHeaders[r], true, headCol, selHeadCol, lineCol, theme.muted, theme.accentText);
                    }

                    // Recorded so the next tap knows which cell to unhighlight.
                    gridState.selRow = r;
                    gridState.selCol = c;
                    // The status segment averages the newly selected column.
                    calculateStatsRun.run();
                };

                // The undo and redo chips are recreated on each rebuild. These holders let the
                // apply listener, created once, update the alpha of the current instances.
                TextView[] undoBtnHolder = new TextView[]{null};
                TextView[] redoBtnHolder = new TextView[]{null};

                // The apply button writes the formula bar text into the selected cell of the
                // active sheet.
                applyBtn.setOnClickListener(v -> {
                    JazveMotion.hapticTap(v);
                    // When truncated, apply makes no edit. Calling the save action only shows its
                    // read-only toast.
                    if (finalTrunc) {
                        saveEngineAction.run();
                        return;
                    }
                    // The snapshot is taken before setCell, so undo restores the previous value.
                    commitState.run();
                    SheetModel act = workingSheets.get(activeSheetIdx[0]);
                    String newVal = formulaInp.getText() == null ? "" : formulaInp.getText().toString().trim();
                    // setCell grows the sheet if the selection lies on a rendered row or column
                    // beyond the stored data.
                    act.setCell(selRow[0], selCol[0], newVal);

                    // Formulas are sent to the engine by saving the whole workbook, and the grid
                    // is redrawn from its reply. Plain values are patched into the existing cell
                    // view instead.
                    if (newVal.startsWith("=")) {
                        saveEngineAction.run();
                    } else {
                        int r = selRow[0];
                        int c = selCol[0];
                        // Inside the rendered grid, only this cell's text, alignment and highlight
                        // are updated. Otherwise a full rebuild picks up the grown sheet.
                        if (r < gridState.rows && c < gridState.cols) {
                            CellModel targetUpdated = act.getCell(r, c);
                            FrameLayout targetBox = gridState.cells[r][c];
                            if (targetBox != null && targetBox.getChildCount() > 0 && targetBox.getChildAt(0) instanceof TextView) {
                                TextView valTv = (TextView) targetBox.getChildAt(0);
                                valTv.setText(targetUpdated != null ? targetUpdated.val : "");
                                // Numbers are right-aligned and text is left-aligned, using the
                                // isNum flag that setCell just computed.
                                valTv.setGravity(targetUpdated != null && targetUpdated.isNum ? Gravity.END | Gravity.CENTER_VERTICAL : Gravity.START | Gravity.CENTER_VERTICAL);
                            }

                            // Applies the same case-insensitive substring rule as the rebuild, on
                            // the value or the formula, so the highlight stays consistent without
                            // a redraw.
                            String query = searchInp.getText() == null ? "" : searchInp.getText().toString().trim().toLowerCase(Locale.ROOT);
                            boolean isMatch = !query.isEmpty() && targetUpdated != null && (targetUpdated.val.toLowerCase(Locale.ROOT).contains(query) || (targetUpdated.formula != null && targetUpdated.formula.toLowerCase(Locale.ROOT).contains(query)));
                            gridState.matched[r][c] = isMatch;
                            updateCellBoxStyle(targetBox, true, isMatch, uncolCol, matchCol, lineCol, theme.accent, pressStroke);

                            // commitState changed the stacks, so the chips' enabled look is
                            // refreshed: 0.45 alpha when a stack is empty.
                            if (undoBtnHolder[0] != null) undoBtnHolder[0].setAlpha(undoStack.isEmpty() ? 0.45f : 1.0f);
                            if (redoBtnHolder[0] != null) redoBtnHolder[0].setAlpha(redoStack.isEmpty() ? 0.45f : 1.0f);
                            calculateStatsRun.run();
                        } else {
                            if (recRef[0] != null) recRef[0].run();
                        }
                    }
                });

                // Main engine drawing sequence
                Runnable rebuildSheetTabsAndGridRun = () -> {
                    // Clamps the active sheet after a deletion or undo may have shortened the
                    // list. The list is never empty here, because deleting is offered only with
                    // two or more sheets.
                    if (activeSheetIdx[0] >= workingSheets.size()) activeSheetIdx[0] = Math.max(0, workingSheets.size() - 1);
                    SheetModel act = workingSheets.get(activeSheetIdx[0]);

                    // Renders between 7 and 32 columns, and at least 16 rows but no more than
                    // min(stored rows, 300). For example, 5 stored rows still draw 16 rows, the
                    // extras empty, while 40 columns draw 32.
                    int dispC = Math.max(7, Math.min(32, act.maxCols()));
                    int dispR = Math.max(16, Math.min(act.rows.size(), 300));
                    // Keeps the selection inside the rendered area after the sheet or its size
                    // changed.
                    if (selRow[0] >= dispR) selRow[0] = Math.max(0, dispR - 1);
                    if (selCol[0] >= dispC) selCol[0] = Math.max(0, dispC - 1);

                    // Refresh active cell references fields
                    cellRefLbl.setText(colName(selCol[0]) + (selRow[0] + 1));
                    // Refreshes the formula bar from the model, which also discards any unapplied
                    // text typed into it.
                    CellModel selected = act.getCell(selRow[0], selCol[0]);
                    String selectedShow = selected == null ? "" : (selected.formula != null && !selected.formula.isEmpty() ? selected.formula : selected.val);
                    formulaInp.setText(selectedShow);
                    formulaInp.setSelection(selectedShow.length());

                    // --- 1. Render Toolbar Chips ---
                    toolRow.removeAllViews();
                    
                    // Undo chip
                    TextView undoChip = OfficeSuiteChrome.makeComboChip(context, views, theme, "برگشت", false);
                    // Each chip below captures the local act of this render. Rebuilding replaces
                    // the chips, so stale lambdas are dropped along with their views.
                    undoBtnHolder[0] = undoChip;
                    undoChip.setAlpha(undoStack.isEmpty() ? 0.45f : 1.0f);
                    // Undo saves the current state onto redo, then replaces the working sheets
                    // with the popped snapshot and redraws.
                    undoChip.setOnClickListener(vv -> {
                        if (!undoStack.isEmpty()) {
                            redoStack.push(SheetModel.toJson(workingSheets).toString());
                            try {
                                JSONArray arr = new JSONArray(undoStack.pop());
                                List<SheetModel> parsed = SheetModel.listFromJson(arr);
                                workingSheets.clear();
                                workingSheets.addAll(parsed);
                                if (recRef[0] != null) recRef[0].run();
                            } catch (Exception ignored) {}
                        }
                    });
                    toolRow.addView(undoChip);

                    // Redo chip
                    TextView redoChip = OfficeSuiteChrome.makeComboChip(context, views, theme, "جلو", false);
                    // Mirror of undo: the current state goes onto undo, and the popped redo
                    // snapshot is restored.
                    redoBtnHolder[0] = redoChip;
                    redoChip.setAlpha(redoStack.isEmpty() ? 0.45f : 1.0f);
                    redoChip.setOnClickListener(vv -> {
                        if (!redoStack.isEmpty()) {
                            undoStack.push(SheetModel.toJson(workingSheets).toString());
                            try {
                                JSONArray arr = new JSONArray(redoStack.pop());
                                List<SheetModel> parsed = SheetModel.listFromJson(arr);
                                workingSheets.clear();
                                workingSheets.addAll(parsed);
                                if (recRef[0] != null) recRef[0].run();
                            } catch (Exception ignored) {}
                        }
                    });
                    LinearLayout.LayoutParams redoLp = OfficeSuiteChrome.mStart(views, 4);
                    toolRow.addView(redoChip, redoLp);

                    toolRow.addView(OfficeSuiteChrome.groupSep(context, views, theme));

                    // Add row chip
                    TextView addRowChip = OfficeSuiteChrome.makeComboChip(context, views, theme, "+ سطر", false);
                    // Appends an empty row as wide as maxCols, after a snapshot.
                    addRowChip.setOnClickListener(vv -> {
                        commitState.run();
                        act.addEmptyRow();
                        if (recRef[0] != null) recRef[0].run();
                    });
                    toolRow.addView(addRowChip);

                    // Remove row chip
                    TextView remRowChip = OfficeSuiteChrome.makeComboChip(context, views, theme, "حذف سطر", false);
                    // Needs at least two rows, and the selected row must hold stored data, since
                    // display-only rows beyond the data cannot be removed. The selection then
                    // moves up one row.
                    remRowChip.setOnClickListener(vv -> {
                        if (act.rows.size() > 1 && selRow[0] < act.rows.size()) {
                            commitState.run();
                            act.rows.remove(selRow[0]);
                            selRow[0] = Math.max(0, selRow[0] - 1);
                            if (recRef[0] != null) recRef[0].run();
                        }
                    });
                    toolRow.addView(remRowChip, OfficeSuiteChrome.mStart(views, 4));

                    // Add column chip
                    TextView addColChip = OfficeSuiteChrome.makeComboChip(context, views, theme, "+ ستون", false);
                    // Pads every row to one more than maxCols.
                    addColChip.setOnClickListener(vv -> {
                        commitState.run();
                        act.addEmptyColumn();
                        if (recRef[0] != null) recRef[0].run();
                    });
                    toolRow.addView(addColChip, OfficeSuiteChrome.mStart(views, 4));

                    // Remove column chip
                    TextView remColChip = OfficeSuiteChrome.makeComboChip(context, views, theme, "حذف ستون", false);
                    // Refused when only one column is left. The selection then moves one column
                    // left.
                    remColChip.setOnClickListener(vv -> {
                        if (act.maxCols() > 1) {
                            commitState.run();
                            act.deleteColumn(selCol[0]);
                            selCol[0] = Math.max(0, selCol[0] - 1);
                            if (recRef[0] != null) recRef[0].run();
                        }
                    });
                    toolRow.addView(remColChip, OfficeSuiteChrome.mStart(views, 4));

                    // Clear cell values chip
                    TextView clearCellChip = OfficeSuiteChrome.makeComboChip(context, views, theme, "پاک کردن", false);
                    // Empties the selected cell. Inside the rendered grid it patches the view and
                    // clears its match flag. Outside it falls back to a full rebuild.
                    clearCellChip.setOnClickListener(vv -> {
                        commitState.run();
                        act.setCell(selRow[0], selCol[0], "");
                        int r = selRow[0];
                        int c = selCol[0];
                        if (r < gridState.rows && c < gridState.cols) {
                            FrameLayout targetBox = gridState.cells[r][c];
                            if (targetBox != null && targetBox.getChildCount() > 0 && targetBox.getChildAt(0) instanceof TextView) {
                                TextView valTv = (TextView) targetBox.getChildAt(0);
                                valTv.setText("");
                            }
                            gridState.matched[r][c] = false;
                            updateCellBoxStyle(targetBox, true, false, uncolCol, matchCol, lineCol, theme.accent, pressStroke);
                            // Clears the formula bar to match. The chips' alpha is refreshed
                            // because commitState changed the stacks.
                            formulaInp.setText("");
                            undoChip.setAlpha(undoStack.isEmpty() ? 0.45f : 1.0f);
                            redoChip.setAlpha(redoStack.isEmpty() ? 0.45f : 1.0f);
                            calculateStatsRun.run();
                        } else {
                            if (recRef[0] != null) recRef[0].run();
                        }
                    });
                    toolRow.addView(clearCellChip, OfficeSuiteChrome.mStart(views, 4));

                    toolRow.addView(OfficeSuiteChrome.groupSep(context, views, theme));

                    // Formula chips
                    TextView sumChip = OfficeSuiteChrome.makeComboChip(context, views, theme, "جمع", false);
                    // The aggregate chips only put formula text into the bar and focus it. Nothing
                    // changes until the user taps apply, which then saves through the engine.
                    sumChip.setOnClickListener(vv -> {
                        String endR = autoRangeFor(selRow[0], selCol[0]);
                        formulaInp.setText("=SUM(" + endR + ")");
                        formulaInp.setSelection(formulaInp.getText().length());
                        formulaInp.requestFocus();
                    });
                    toolRow.addView(sumChip);

                    // Same as the sum chip, using AVERAGE over the range from autoRangeFor.
                    TextView avgChip = OfficeSuiteChrome.makeComboChip(context, views, theme, "میانگین", false);
                    avgChip.setOnClickListener(vv -> {
                        String endR = autoRangeFor(selRow[0], selCol[0]);
                        formulaInp.setText("=AVERAGE(" + endR + ")");
                        formulaInp.setSelection(formulaInp.getText().length());
                        formulaInp.requestFocus();
                    });
                    toolRow.addView(avgChip, OfficeSuiteChrome.mStart(views, 4));

                    // Same as the sum chip, using MIN.
                    TextView minChip = OfficeSuiteChrome.makeComboChip(context, views, theme, "کمینه", false);
                    minChip.setOnClickListener(vv -> {
                        String endR = autoRangeFor(selRow[0], selCol[0]);
                        formulaInp.setText("=MIN(" + endR + ")");
                        formulaInp.setSelection(formulaInp.getText().length());
                        formulaInp.requestFocus();
                    });
                    toolRow.addView(minChip, OfficeSuiteChrome.mStart(views, 4));

                    // Same as the sum chip, using MAX.
                    TextView maxChip = OfficeSuiteChrome.makeComboChip(context, views, theme, "بیشینه", false);
                    maxChip.setOnClickListener(vv -> {
                        String endR = autoRangeFor(selRow[0], selCol[0]);
                        formulaInp.setText("=MAX(" + endR + ")");
                        formulaInp.setSelection(formulaInp.getText().length());
                        formulaInp.requestFocus();
                    });
                    toolRow.addView(maxChip, OfficeSuiteChrome.mStart(views, 4));

                    // Sort chip
                    TextView sortChip = OfficeSuiteChrome.makeComboChip(context, views, theme, "مرتب سازی", false);
                    // Sorts the data rows below the header by the selected column. The direction
                    // flips after each sort, starting with ascending.
                    sortChip.setOnClickListener(vv -> {
                        commitState.run();
                        int c = selCol[0];
                        act.sortByColumn(c, sortDir[0]);
                        sortDir[0] = !sortDir[0];
                        if (recRef[0] != null) recRef[0].run();
                        Toast.makeText(context, "ستون " + colName(c) + " مرتب شد", Toast.LENGTH_SHORT).show();
                    });
                    toolRow.addView(sortChip, OfficeSuiteChrome.mStart(views, 4));

                    toolRow.addView(OfficeSuiteChrome.groupSep(context, views, theme));

                    // Copy selection chip
                    FrameLayout copyBtn = OfficeSuiteChrome.makeIconBtn(context, views, theme, JazveIcon.Kind.COPY_DOC, false, "کپی سلول");
                    // Copies whatever text is in the formula bar, which may be unapplied, and only
                    // when it is non-empty. The clip label is the entry title.
                    copyBtn.setOnClickListener(vv -> {
                        String valToCopy = formulaInp.getText() == null ? "" : formulaInp.getText().toString();
                        if (!valToCopy.isEmpty()) {
                            ClipboardManager cmm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                            if (cmm != null) {
                                cmm.setPrimaryClip(ClipData.newPlainText(entry.title, valToCopy));
                            }
                            Toast.makeText(context, "مقدار سلول کپی شد", Toast.LENGTH_SHORT).show();
                        }
                    });
                    toolRow.addView(copyBtn);

                    // Local sheet search chip
                    FrameLayout filterBtn = OfficeSuiteChrome.makeIconBtn(context, views, theme, JazveIcon.Kind.SEARCH, searchRow.getVisibility() == View.VISIBLE, "جستجو");
                    // Shows or hides the search row, then rebuilds so the icon's active state,
                    // read from the row's visibility, matches.
                    filterBtn.setOnClickListener(vv -> {
                        searchRow.setVisibility(searchRow.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                        if (recRef[0] != null) recRef[0].run();
                    });
                    toolRow.addView(filterBtn, OfficeSuiteChrome.iconStart(views, 4));

                    // --- 2. Render Dynamic Sheet Ribbon Tab Strip ---
                    tabBarRow.removeAllViews();

                    // Add sheet button
                    TextView newSheetBtn = OfficeSuiteChrome.makeToolGlyph(context, views, theme, "+", false, true, false, "شیت جدید");
                    // Adds a 14×6 empty sheet named from the count. For example, 3 sheets give
                    // "Sheet4" even if that name already exists. It is still drawn 7 columns wide,
                    // because maxCols never drops below 7.
                    newSheetBtn.setOnClickListener(vv -> {
                        commitState.run();
                        String newName = "Sheet" + (workingSheets.size() + 1);
                        List<List<CellModel>> newR = new ArrayList<>();
                        for (int rr = 0; rr < 14; rr++) {
                            List<CellModel> rowC = new ArrayList<>();
                            for (int cc = 0; cc < 6; cc++) rowC.add(new CellModel("", null, false));
                            newR.add(rowC);
                        }
                        workingSheets.add(new SheetModel(newName, 14, 6, false, newR));
                        activeSheetIdx[0] = workingSheets.size() - 1;
                        selRow[0] = 0;
                        selCol[0] = 0;
                        if (recRef[0] != null) recRef[0].run();
                    });
                    tabBarRow.addView(newSheetBtn);

                    // Render individual sheet chips
                    for (int i = 0; i < workingSheets.size(); i++) {
                        // sheetIdx is a per-iteration copy so each chip's listener keeps its own
                        // index.
                        boolean isSel = i == activeSheetIdx[0];
                        int sheetIdx = i;
                        TextView sheetChip = OfficeSuiteChrome.makeComboChip(context, views, theme, workingSheets.get(i).name, isSel);
                        sheetChip.setOnClickListener(vv -> {
                            // Switching sheets resets the selection to A1 and takes no snapshot,
                            // since no data changes.
                            activeSheetIdx[0] = sheetIdx;
                            selRow[0] = 0;
                            selCol[0] = 0;
                            if (recRef[0] != null) recRef[0].run();
                        });
                        LinearLayout.LayoutParams sheetChipLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, views.dp(28));
                        sheetChipLp.leftMargin = views.dp(5);
                        tabBarRow.addView(sheetChip, sheetChipLp);
                    }

                    // Rename sheet button
                    TextView renSheetBtn = OfficeSuiteChrome.makeComboChip(context, views, theme, "تغییر نام", false);
                    // Renames the sheet captured at render time. The dialog calls back only with a
                    // non-empty trimmed name.
                    renSheetBtn.setOnClickListener(vv -> promptRenameSheet(context, theme, act.name, nName -> {
                        commitState.run();
                        act.name = nName;
                        if (recRef[0] != null) recRef[0].run();
                    }));
                    LinearLayout.LayoutParams renLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, views.dp(28));
                    renLp.leftMargin = views.dp(8);
                    tabBarRow.addView(renSheetBtn, renLp);

                    // Delete active sheet button
                    if (workingSheets.size() > 1) {
                        // Offered only with two or more sheets, so this button can never empty the
                        // workbook.
                        TextView delSheetBtn = OfficeSuiteChrome.makeComboChip(context, views, theme, "حذف شیت", false);
                        delSheetBtn.setOnClickListener(vv -> {
                            commitState.run();
                            workingSheets.remove(activeSheetIdx[0]);
                            // Selects the previous sheet. Deleting index 0 stays at 0, which is
                            // now the next sheet.
                            activeSheetIdx[0] = Math.max(0, activeSheetIdx[0] - 1);
                            if (recRef[0] != null) recRef[0].run();
                        });
                        LinearLayout.LayoutParams delLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, views.dp(28));
                        delLp.leftMargin = views.dp(5);
                        tabBarRow.addView(delSheetBtn, delLp);
                    }

                    // --- 3. Render Grid Dynamic Table Stage Sheet Canvas ---
                    stage.removeAllViews();
                    // The query is read once per render and lower-cased with Locale.ROOT for
                    // case-insensitive matching.
                    String query = searchInp.getText() == null ? "" : searchInp.getText().toString().trim().toLowerCase(Locale.ROOT);
                    
                    // Geometry definitions
                    int cellW = Math.max(views.dp(56), Math.round(views.dp(112) * zoom[0]));
                    // Sizes scale with zoom but have floors. For example, at zoom 0.5 the height
                    // would be 17dp and is raised to 22dp, and the text would be 6sp and is raised
                    // to 8.5sp.
                    int rowHeaderW = Math.max(views.dp(28), Math.round(views.dp(42) * zoom[0]));
                    int cellH = Math.max(views.dp(22), Math.round(views.dp(34) * zoom[0]));
                    float textSz = Math.max(8.5f, 12f * zoom[0]);

                    // Fresh view arrays for this render. selectCellRun and the in-place patches
                    // index them, so they must match dispR × dispC.
                    gridState.rows = dispR;
                    gridState.cols = dispC;
                    gridState.colHeaders = new FrameLayout[dispC];
                    gridState.rowHeaders = new FrameLayout[dispR];
                    gridState.cells = new FrameLayout[dispR][dispC];
                    gridState.matched = new boolean[dispR][dispC];
                    gridState.selRow = selRow[0];
                    gridState.selCol = selCol[0];

                    // Drawing matrix canvas structure
                    LinearLayout gridLayout = new LinearLayout(context);
                    // Vertical stack of one header row followed by dispR data rows.
                    gridLayout.setOrientation(LinearLayout.VERTICAL);
                    gridLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR); // Grid always lays out left to right

                    // Header Row
                    LinearLayout headRowLy = new LinearLayout(context);
                    // Starts with an empty corner box above the row numbers.
                    headRowLy.setOrientation(LinearLayout.HORIZONTAL);
                    
                    // Top leftmost corner
                    headRowLy.addView(makeCellBox(context, views, "", rowHeaderW, cellH, textSz, headCol, lineCol, 1, theme.muted, true, Gravity.CENTER, false, false, theme.accent));

                    // Column identifiers headers
                    for (int c = 0; c < dispC; c++) {
                        // Header letters come from colName. The selected column uses the tint
                        // background and accent text.
                        boolean isSelC = (c == selCol[0]);
                        FrameLayout hBox = makeCellBox(context, views, colName(c), cellW, cellH, textSz, isSelC ? selHeadCol : headCol, lineCol, 1, isSelC ? theme.accentText : theme.muted, true, Gravity.CENTER, false, false, theme.accent);
                        gridState.colHeaders[c] = hBox;
                        headRowLy.addView(hBox);
                    }
                    gridLayout.addView(headRowLy);

                    // Rows sequence
                    for (int r = 0; r < dispR; r++) {
                        // Rows past the stored data render as empty boxes because rowC is null for
                        // them.
                        final int capR = r;
                        List<CellModel> rowC = r < act.rows.size() ? act.rows.get(r) : null;
                        LinearLayout rowLn = new LinearLayout(context);
                        rowLn.setOrientation(LinearLayout.HORIZONTAL);

                        boolean isSelR = (r == selRow[0]);
                        // Row Header row numbers
                        FrameLayout rHBox = makeCellBox(context, views, String.valueOf(r + 1), rowHeaderW, cellH, textSz, isSelR ? selHeadCol : headCol, lineCol, 1, isSelR? theme.accentText : theme.muted, true, Gravity.CENTER, false, false, theme.accent);
                        gridState.rowHeaders[r] = rHBox;
                        rowLn.addView(rHBox);

                        // Inner cell canvas cell boxes
                        for (int c = 0; c < dispC; c++) {
                            // Each box captures its own row and column for the tap listener.
                            final int capC = c;
                            CellModel cel = rowC != null && c < rowC.size() ? rowC.get(c) : null;
                            String showCellVal = cel != null ? cel.val : "";
                            String formulaV = cel != null ? cel.formula : null;
                            boolean isActiveF = (r == selRow[0] && c == selCol[0]);

                            // A match means the query appears, ignoring case, in the value or the
                            // formula. An empty query matches nothing.
                            boolean isMatch = !query.isEmpty() && (showCellVal.toLowerCase(Locale.ROOT).contains(query) || (formulaV != null && formulaV.toLowerCase(Locale.ROOT).contains(query)));
                            gridState.matched[r][c] = isMatch;

                            int bg = isMatch ? matchCol : uncolCol;
                            int stk = isActiveF ? theme.accent : lineCol;
                            int stkW = isActiveF ? pressStroke : 1;
                            int gz = cel != null && cel.isNum ? Gravity.END | Gravity.CENTER_VERTICAL : Gravity.START | Gravity.CENTER_VERTICAL;
                            int txCol = theme.ink;
                            // Row 0 is drawn bold as the header row, which matches sortByColumn
                            // leaving that row in place.
                            boolean isBld = (r == 0);
                            int accCol = theme.accent;

                            // showIndicator true adds the small corner view as the second child,
                            // which updateCellBoxStyle later shows or hides.
                            FrameLayout boxCell = makeCellBox(context, views, showCellVal, cellW, cellH, textSz, bg, stk, stkW, txCol, isBld, gz, true, isActiveF, accCol);
                            gridState.cells[r][c] = boxCell;
                            // A tap on the current cell does nothing. Any other tap restyles in
                            // place without a rebuild.
                            boxCell.setOnClickListener(vClick -> {
                                if (selRow[0] == capR && selCol[0] == capC) return;
                                selRow[0] = capR;
                                selCol[0] = capC;
                                selectCellRun.run();
                            });
                            rowLn.addView(boxCell);
                        }
                        gridLayout.addView(rowLn);
                    }

                    // The horizontal scroller is nested inside the vertical one so the grid
                    // scrolls both ways.
                    HorizontalScrollView honScroll = new HorizontalScrollView(context);
                    honScroll.addView(gridLayout);
                    ScrollView vertScroll = new ScrollView(context);
                    vertScroll.addView(honScroll);
                    stage.addView(vertScroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                    // --- 4. Render statistical footer status bar features ---
                    statusBar.removeAllViews();
                    // Shows the 1-based sheet position and count, with a read-only marker when the
                    // workbook was truncated.
                    statusBar.addView(OfficeSuiteChrome.makeStatusSegment(context, views, theme, "شیت " + (activeSheetIdx[0] + 1) + " از " + workingSheets.size() + (finalTrunc ? " (فقط\u200cخواندنی)" : "")));
                    
                    // Stats calculation segment: Flex spacers in between
                    statusBar.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1));
                    
                    // Stored so calculateStatsRun can refill it on later selection changes without
                    // a rebuild.
                    gridState.statusStatTv = OfficeSuiteChrome.makeStatusSegment(context, views, theme, "");
                    statusBar.addView(gridState.statusStatTv);
                    calculateStatsRun.run(); // Populate statistics

                    statusBar.addView(OfficeSuiteChrome.groupSep(context, views, theme));
                    
                    // Zoom controllers
                    statusBar.addView(OfficeSuiteChrome.buildZoomGroup(context, views, theme, Math.round(zoom[0] * 100), () -> {
                        // Zoom moves in steps of 0.15 between 0.5 and 1.8, and the middle button
                        // resets it to 1. For example, 1 → 0.85 → 0.7 → 0.55 → 0.5.
                        zoom[0] = Math.max(0.5f, zoom[0] - 0.15f);
                        if (recRef[0] != null) recRef[0].run();
                    }, () -> {
                        zoom[0] = 1f;
                        if (recRef[0] != null) recRef[0].run();
                    }, () -> {
                        zoom[0] = Math.min(1.8f, zoom[0] + 0.15f);
                        if (recRef[0] != null) recRef[0].run();
                    }));
                };

                // Set before the first render, so every listener created during rebuilding can
                // reach it.
                recRef[0] = rebuildSheetTabsAndGridRun;

                // Debounced re-render while typing a search query
                searchInp.addTextChangedListener(new TextWatcher() {
                    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                    @Override public void afterTextChanged(Editable s) {
                        // Debounce: each edit cancels the previous pending rebuild and schedules a
                        // new one 240 ms later, so fast typing redraws once.
                        if (pendingSearch[0] != null) MAIN.removeCallbacks(pendingSearch[0]);
                        pendingSearch[0] = () -> {
                            if (!host.dialog.isShowing()) return;
                            rebuildSheetTabsAndGridRun.run();
                        };
                        MAIN.postDelayed(pendingSearch[0], 240);
                    }
                });

                // The first render. Until it runs, the stage is empty, because the spinner was
                // removed above.
                rebuildSheetTabsAndGridRun.run();
            });
        }, "xlsx-parse").start();
    }

    /**
     * Separate small dialog. Confirming with a non-blank trimmed name dismisses it and calls onOk.
     * A blank name keeps it open. Cancel only dismisses.
     */
    private static void promptRenameSheet(Context context, JazveTheme theme, String current, Consumer<String> onOk) {
        JazveViews views = new JazveViews(context, theme);
        Dialog dlg = new Dialog(context);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout box = views.column();
        box.setBackground(SketchSurface.card(context, theme, 14, 699));
        box.setPadding(views.dp(18), views.dp(16), views.dp(18), views.dp(16));
        
        box.addView(views.text("تغییر نام شیت", 15f, true));
        EditText inp = new EditText(context);
        inp.setText(current);
        inp.setTextColor(theme.ink);
        inp.setPadding(views.dp(10), views.dp(8), views.dp(10), views.dp(8));
        inp.setBackground(views.bordered(theme.surface, theme.line, 1.2f, 10f));
        box.addView(inp, views.margin(10));

        LinearLayout row = views.row();
        row.addView(views.button("تایید", true, () -> {
            String val = inp.getText() == null ? "" : inp.getText().toString().trim();
            if (!val.isEmpty()) {
                dlg.dismiss();
                onOk.accept(val);
            }
        }), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams cLa = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        cLa.setMarginStart(views.dp(8));
        row.addView(views.button("انصراف", false, dlg::dismiss), cLa);
        box.addView(row, views.margin(12));

        dlg.setContentView(box);
        // A transparent window background lets the card's own rounded background show.
        if (dlg.getWindow() != null) dlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dlg.show();
    }

    /**
     * Builds a default range for the aggregate chips from a 0-based selection. r=5, c=1 gives
     * "B2:B5", the cells above the selected row under the header. r=1 gives "B1:B1", r=0 with c=2
     * gives "A1:B1", and r=0 with c=0 gives "A2:A10".
     */
    private static String autoRangeFor(int r, int c) {
        String cl = colName(c);
        if (r >= 2) return cl + "2:" + cl + r;
        if (r == 1) return cl + "1:" + cl + "1";
        if (c > 0) return "A1:" + colName(c - 1) + "1";
        return "A2:A10";
    }

    /**
     * Restyles a header box with a new drawable and recolors its first child, the label TextView.
     */
    private static void updateHeaderBoxStyle(FrameLayout box, boolean isSel, int bgCol, int selBgCol, int lineCol, int txCol, int selTxCol) {
        if (box == null) return;
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(isSel ? selBgCol : bgCol);
        gd.setStroke(1, lineCol);
        box.setBackground(gd);
        if (box.getChildCount() > 0 && box.getChildAt(0) instanceof TextView) {
            TextView tv = (TextView) box.getChildAt(0);
            tv.setTextColor(isSel ? selTxCol : txCol);
        }
    }

    /**
     * The background follows the match state and the border follows the selection. The second
     * child, the corner indicator, is shown only for the selected cell.
     */
    private static void updateCellBoxStyle(FrameLayout box, boolean isSel, boolean matched, int uncolCol, int matchCol, int lineCol, int accCol, int selStroke) {
        if (box == null) return;
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(matched ? matchCol : uncolCol);
        gd.setStroke(isSel ? selStroke : 1, isSel ? accCol : lineCol);
        box.setBackground(gd);
        if (box.getChildCount() >= 2) {
            View indicator = box.getChildAt(1);
            indicator.setVisibility(isSel ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Creates a box whose first child is always the label TextView and whose optional second child
     * is the indicator. The update methods and the apply and clear listeners rely on this child
     * order. The LinearLayout params suit the row layouts that hold the box.
     */
    private static FrameLayout makeCellBox(Context context, JazveViews views, String val, int width, int height, float textSz, int bgCol, int lineCol, int strWidth, int txCol, boolean isBold, int gravity, boolean showIndicator, boolean isSel, int selCol) {
        FrameLayout box = new FrameLayout(context);
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(bgCol);
        gd.setStroke(strWidth, lineCol);
        box.setBackground(gd);

        TextView tv = new TextView(context);
        tv.setText(val);
        tv.setTypeface(isBold ? views.bold : views.regular);
        tv.setTextSize(textSz);
        tv.setTextColor(txCol);
        tv.setSingleLine(true);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setGravity(gravity);
        tv.setPadding(views.dp(6), views.dp(2), views.dp(6), views.dp(2));
        box.addView(tv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (showIndicator) {
            View indicator = new View(context);
            indicator.setBackgroundColor(selCol);
            indicator.setVisibility(isSel ? View.VISIBLE : View.GONE);
            box.addView(indicator, new FrameLayout.LayoutParams(views.dp(5), views.dp(5), Gravity.BOTTOM | Gravity.RIGHT));
        }

        box.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        return box;
    }

    /**
     * Spreadsheet column letters in bijective base 26: 0 gives "A", 25 gives "Z", 26 gives "AA".
     * For 27, 27 % 26 = 1 gives "B", then 27 / 26 - 1 = 0 gives "A", so the result is "AB". A
     * negative index gives "".
     */
    private static String colName(int idx) {
        StringBuilder sb = new StringBuilder();
        int val = idx;
        while (val >= 0) {
            sb.insert(0, (char) ('A' + (val % 26)));
            val = val / 26 - 1;
        }
        return sb.toString();
    }

    /**
     * Holds the views of the latest rendered grid so selection changes, apply and clear can
     * restyle single cells without a rebuild. The arrays are reallocated on every rebuild with
     * dimensions rows × cols. matched parallels cells, selRow and selCol of -1 mean no render yet,
     * and statusStatTv is null until the first status bar exists.
     */
    static final class GridState {
        int rows;
        int cols;
        FrameLayout[] colHeaders;
        FrameLayout[] rowHeaders;
        FrameLayout[][] cells;
        int selRow = -1;
        int selCol = -1;
        TextView statusStatTv;
        boolean[][] matched;

        private GridState() {}
    }

    /**
     * val is the text shown in the grid. formula is null unless the text starts with "=", and such
     * cells also keep the formula text in val until the engine reloads them. isNum right-aligns
     * the cell.
     */
    private static final class CellModel {
        String val;
        String formula;
        boolean isNum;
        CellModel(String v, String f, boolean n) {
            val = v;
            formula = f;
            isNum = n;
        }
    }

    /**
     * One sheet as a ragged list of rows: rows can differ in length, and readers treat missing
     * cells as empty. totalRows and totalCols start from engine metadata and are adjusted by
     * edits. truncated is fixed at construction.
     */
    static final class SheetModel {
        String name;
        final boolean truncated;
        int totalRows;
        int totalCols;
        final List<List<CellModel>> rows;

        SheetModel(String n, int tr, int tc, boolean trnc, List<List<CellModel>> r) {
            name = n;
            totalRows = tr;
            totalCols = tc;
            truncated = trnc;
            rows = r;
        }

        /**
         * Widest of 7, totalCols and the longest row. This is why at least 7 columns are always
         * rendered.
         */
        int maxCols() {
            int m = Math.max(7, totalCols);
            for (List<CellModel> r : rows) m = Math.max(m, r.size());
            return m;
        }

        /**
         * Returns null rather than throwing for coordinates outside the stored rows or a short
         * row.
         */
        CellModel getCell(int r, int c) {
            if (r < 0 || r >= rows.size()) return null;
            List<CellModel> rowLy = rows.get(r);
            if (c < 0 || c >= rowLy.size()) return null;
            return rowLy.get(c);
        }

        void setCell(int r, int c, String val) {
            while (rows.size() <= r) addEmptyRow();
            // The row is padded with empty cells up to column c before its cell is replaced.
            List<CellModel> rowLy = rows.get(r);
            while (rowLy.size() <= c) rowLy.add(new CellModel("", null, false));
            
            // A leading "=" marks a formula. Otherwise non-empty text counts as numeric if it
            // parses once commas are removed. For example, "1,200" is numeric, and "=SUM(A1:A3)"
            // is stored both as val and as formula.
            boolean isF = val.startsWith("=");
            boolean isN = false;
            if (!isF && !val.isEmpty()) {
                try {
                    Double.parseDouble(val.replace(",", ""));
                    isN = true;
                } catch (Exception e) {}
            }
            rowLy.set(c, new CellModel(val, isF ? val : null, isN));
            totalRows = rows.size();
            totalCols = Math.max(totalCols, rowLy.size());
        }

        /**
         * New rows are as wide as maxCols, so they are at least 7 cells.
         */
        void addEmptyRow() {
            int mc = maxCols();
            List<CellModel> r = new ArrayList<>();
            for (int i = 0; i < mc; i++) r.add(new CellModel("", null, false));
            rows.add(r);
            totalRows = rows.size();
        }

        /**
         * Pads every row to maxCols + 1. For example, maxCols 7 with rows of 5 cells brings all
         * rows to 8.
         */
        void addEmptyColumn() {
            int next = maxCols() + 1;
            for (List<CellModel> r : rows) {
                while (r.size() < next) r.add(new CellModel("", null, false));
            }
            totalCols = next;
        }

        /**
         * Rows shorter than c are left untouched. totalCols drops by one but never below 1.
         */
        void deleteColumn(int c) {
            for (List<CellModel> r : rows) {
                if (c >= 0 && c < r.size()) r.remove(c);
            }
            totalCols = Math.max(1, totalCols - 1);
        }

        /**
         * Row 0 stays as the header, so fewer than three rows leaves nothing worth sorting. Empty
         * cells go last in either direction. Two numbers compare numerically, a number comes
         * before text, and two texts compare ignoring case.
         */
        void sortByColumn(int c, boolean asc) {
            if (rows.size() <= 2) return;
            List<List<CellModel>> sub = new ArrayList<>(rows.subList(1, rows.size()));
            sub.sort((a, b) -> {
                String va = c < a.size() ? a.get(c).val : "";
                String vb = c < b.size() ? b.get(c).val : "";
                if (va.isEmpty() && vb.isEmpty()) return 0;
                if (va.isEmpty()) return 1;
                if (vb.isEmpty()) return -1;
                Double da = parseNum(va);
                Double db = parseNum(vb);
                int cmp;
                if (da != null && db != null) cmp = Double.compare(da, db);
                else if (da != null) cmp = -1;
                else if (db != null) cmp = 1;
                else cmp = va.compareToIgnoreCase(vb);
                return asc ? cmp : -cmp;
            });
            // The sorted copy is written back into positions 1..n, so the header row and the list
            // identity stay unchanged.
            for (int i = 0; i < sub.size(); i++) rows.set(i + 1, sub.get(i));
        }

        private static Double parseNum(String v) {
            try {
                return Double.parseDouble(v.replace(",", ""));
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Writes name and rows, with each cell as "v", an optional "f" and "num". Totals and the
         * truncated flag are not written, so a snapshot restored through listFromJson falls back
         * to the parsed row count and 7 columns.
         */
        static JSONArray toJson(List<SheetModel> sheets) {
            JSONArray out = new JSONArray();
            for (SheetModel sm : sheets) {
                try {
                    JSONObject jo = new JSONObject();
                    jo.put("name", sm.name);
                    JSONArray ra = new JSONArray();
                    for (List<CellModel> row : sm.rows) {
                        JSONArray rra = new JSONArray();
                        for (CellModel cell : row) {
                            JSONObject co = new JSONObject();
                            co.put("v", cell.val == null ? "" : cell.val);
                            if (cell.formula != null && !cell.formula.isEmpty()) co.put("f", cell.formula);
                            co.put("num", cell.isNum);
                            rra.put(co);
                        }
                        ra.put(rra);
                    }
                    jo.put("rows", ra);
                    out.put(jo);
                } catch (Exception ignored) {}
            }
            return out;
        }

        /**
         * Rebuilds sheets from engine output or from undo and redo snapshots. Entries that are not
         * objects or arrays are skipped, an empty "f" becomes a null formula, and a missing name
         * becomes "Sheet n" with a 1-based n.
         */
        static List<SheetModel> listFromJson(JSONArray arr) {
            List<SheetModel> sheets = new ArrayList<>();
            if (arr == null) return sheets;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject jo = arr.optJSONObject(i);
                if (jo == null) continue;
                List<List<CellModel>> parsedRows = new ArrayList<>();
                JSONArray ra = jo.optJSONArray("rows");
                if (ra != null) {
                    for (int r = 0; r < ra.length(); r++) {
                        JSONArray rra = ra.optJSONArray(r);
                        if (rra == null) continue;
                        List<CellModel> rc = new ArrayList<>();
                        for (int c = 0; c < rra.length(); c++) {
                            JSONObject co = rra.optJSONObject(c);
                            if (co == null) continue;
                            String f = co.optString("f", "");
                            rc.add(new CellModel(co.optString("v", ""), f.isEmpty() ? null : f, co.optBoolean("num", false)));
                        }
                        parsedRows.add(rc);
                    }
                }
                int tr = jo.optInt("totalRows", parsedRows.size());
                int tc = jo.optInt("totalCols", 7);
                // A sheet counts as truncated when the engine says so, or when it reports more
                // rows than were parsed or than the limit, or more than 36 columns. For example,
                // totalRows 1000 with 300 parsed rows sets the flag.
                boolean trn = jo.optBoolean("truncated", false) || tr > parsedRows.size() || tr > MAX_PARSE_ROWS || tc > MAX_PARSE_COLS;
                sheets.add(new SheetModel(jo.optString("name", "Sheet " + (i + 1)), tr, tc, trn, parsedRows));
            }
            return sheets;
        }
    }
}
