/*
 * Builds the Android dialogs and picker widgets that let the user inspect and edit items on a
 * sketch canvas. Every sheet is assembled in code from the shared row, column, text and input
 * helpers, shown through the app's dialog builder, and applied to the canvas only when a button or
 * tile is tapped. The canvas field is the single piece of shared state; each handler reads from it
 * or writes to it and then refreshes the views built from it. The editors for formulas, notes,
 * tags and charts write back through the canvas's update of the selected item's text, so they rely
 * on that item still being selected when the apply button is pressed.
 */
package ir.jalderex.cornellnotes;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;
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

final class VisualEditorHost {
    private final Activity activity;
    private final JazveViews ui;
    private final JazveTheme theme;
    /**
     * Formats counts and column numbers with the Persian-Iran locale, so numbers shown in the
     * labels use that locale's digits.
     */
    private final NumberFormat digits = NumberFormat.getIntegerInstance(new Locale("fa", "IR"));
    /**
     * Default text color for labels, chips and arrows; terra below is the accent used for selected
     * rows, delete marks and tag suggestions.
     */
    private final int ink;
    private final int terra;
    /**
     * Package-private and not final, so it is assigned from outside. Every dialog method uses it
     * without a null check, so it must be set before any of them runs.
     */
    SketchEditorCanvas canvas;

    /**
     * Lays out the first size stamps as rows of three equal-width tiles. With size 7, rows start
     * at offsets 0, 3 and 6, and the last row holds stamp 6 plus two fillers. Tapping a tile adds
     * that stamp to the canvas and then runs onBack, which the caller uses to leave the picker.
     */
    private void addStampGridRows(LinearLayout categoriesColumn, List<ScienceStampPack.Stamp> stamps, int size, Runnable onBack) {
        for (int offset = 0; offset < size; offset += 3) {
            LinearLayout row = this.ui.row();
            for (int j = 0; j < 3; j++) {
                // Width 0 with weight 1 splits each row into three equal shares. Only the first
                // two cells get an end margin, so no gap is left after the last cell.
                LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
                if (j < 2) {
                    tileParams.setMarginEnd(dp(6));
                }
                int index = offset + j;
                if (index < size) {
                    ScienceStampPack.Stamp stamp = stamps.get(index);
                    LinearLayout tile = this.ui.column();
                    tile.setGravity(1);
                    // The last argument depends on the tile index, so each tile gets its own value
                    // from the card helper.
                    tile.setBackground(SketchSurface.card(this.activity, this.theme, 12.0f, index + 982));
                    tile.setPadding(dp(4), dp(7), dp(4), dp(7));
                    tile.addView(ScienceStampPack.previewView(this.activity, stamp.id, this.ink), new LinearLayout.LayoutParams(dp(68), dp(68)));
                    TextView stampName = this.ui.text(stamp.name, 10.0f, true);
                    stampName.setGravity(17);
                    stampName.setMaxLines(2);
                    stampName.setEllipsize(TextUtils.TruncateAt.END);
                    tile.addView(stampName, this.ui.margin(2));
                    // The lambda captures stamp, which is declared inside this loop body, so each
                    // tile adds its own stamp and not the last one in the loop.
                    tile.setOnClickListener(v -> {
                        this.canvas.addScienceStamp(stamp);
                        onBack.run();
                    });
                    row.addView(tile, tileParams);
                } else {
                    // Filler keeps the last row's tiles the same width.
                    row.addView(new View(this.activity), tileParams);
                }
            }
            categoriesColumn.addView(row, this.ui.margin(6));
        }
    }

    /**
     * Builds a single sheet with three sections: an exclusive paper-style picker, three
     * independent layer-visibility toggles, and a reorderable list of canvas items. Each change is
     * written to the canvas as soon as it is tapped, and the close button has no handler because
     * there is nothing left to apply.
     */
    private void openLayersAndPaperSheet() {
        LinearLayout root = this.ui.column();
        root.setPadding(dp(14), dp(8), dp(14), dp(10));

        TextView paperLabel = this.ui.text("نوع کاغذ دفتر", 12.0f, true);
        paperLabel.setTextColor(this.ink);
        root.addView(paperLabel);
        LinearLayout paperRow = this.ui.row();
        SketchEditorCanvas.PaperStyle[] paperStyles = SketchEditorCanvas.PaperStyle.values();
        String[] paperLabels = {"نقطه‌چین", "خط‌دار", "شطرنجی", "سفید"};
        TextView[] paperChips = new TextView[4];
        // The paper style is exclusive, so after any tap all four chips are repainted from the
        // canvas's current style instead of flipping only the tapped one.
        Runnable refreshPaper = () -> {
            for (int k = 0; k < 4; k++) {
                paintToggleChip(paperChips[k], this.canvas.getPaperStyle() == paperStyles[k]);
            }
        };
        for (int j = 0; j < 4; j++) {
            int idx = j;
            paperChips[j] = toggleChip(paperLabels[j], this.canvas.getPaperStyle() == paperStyles[j], () -> {
                this.canvas.setPaperStyle(paperStyles[idx]);
                refreshPaper.run();
            });
            LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
            if (j < 3) {
                chipParams.setMarginEnd(dp(5));
            }
            paperRow.addView(paperChips[j], chipParams);
        }
        root.addView(paperRow, this.ui.margin(6));

        TextView layersLabel = this.ui.text("نمایش لایه‌ها", 12.0f, true);
        layersLabel.setTextColor(this.ink);
        root.addView(layersLabel, this.ui.margin(12));
        LinearLayout layerRow = this.ui.row();
        // A local copy of the three visibility flags, seeded from the canvas. Every toggle flips
        // one entry and then passes all three to setLayerVisibility, so the canvas always receives
        // a full, consistent set.
        boolean[] on = {this.canvas.isShowFormulas(), this.canvas.isShowShapes(), this.canvas.isShowNotes()};
        String[] layerNames = {"فرمول‌ها", "اشکال و قلم", "برچسب‌ها"};
        TextView[] layerChips = new TextView[3];
        for (int k = 0; k < 3; k++) {
            int idx = k;
            layerChips[k] = toggleChip(layerNames[k] + (on[k] ? " ✓" : ""), on[k], () -> {
                on[idx] = !on[idx];
                // Updates both the check mark in the text and the chip's painted state, so the
                // label and the highlight stay in step.
                layerChips[idx].setText(layerNames[idx] + (on[idx] ? " ✓" : ""));
                paintToggleChip(layerChips[idx], on[idx]);
                this.canvas.setLayerVisibility(on[0], on[1], on[2]);
            });
            LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
            if (k < 2) {
                chipParams.setMarginEnd(dp(5));
            }
            layerRow.addView(layerChips[k], chipParams);
        }
        root.addView(layerRow, this.ui.margin(6));

        // This first label contains a touch hint. The list fill replaces it right away with the
        // count alone, so the hint is never visible once the sheet opens.
        TextView objectsLabel = this.ui.text("اشیای روی تخته (" + this.digits.format(this.canvas.getItemsCount()) + " مورد — لمس برای انتخاب)", 12.0f, true);
        objectsLabel.setTextColor(this.ink);
        root.addView(objectsLabel, this.ui.margin(12));
        LinearLayout list = this.ui.column();
        ScrollView listScroll = new ScrollView(this.activity);
        listScroll.addView(list);
        // The item list scrolls inside a fixed 220dp area, so a long list cannot push the dialog
        // past the screen.
        root.addView(listScroll, new LinearLayout.LayoutParams(-1, dp(220)));

        // The dialog does not exist until show() returns, so this holder starts as null. A row
        // click can only happen after the dialog is shown, by which point the holder has been
        // filled.
        AlertDialog[] dialogHolder = {null};
        // The list filler has to rebuild itself after a reorder or delete. A lambda cannot refer
        // to itself by name, so it is stored in this one-element array and called through it.
        Runnable[] fillListHolder = new Runnable[1];
        fillListHolder[0] = () -> {
            // The list is always rebuilt from scratch from the canvas. This keeps every captured
            // index valid after a reorder or delete has shifted the item positions.
            list.removeAllViews();
            int size = this.canvas.getItemsCount();
            objectsLabel.setText("اشیای روی تخته (" + this.digits.format(size) + " مورد)");
            if (size == 0) {
                TextView empty = this.ui.text("تخته خالی است. از دکمه «افزودن +» یا «قلم» شروع کن.", 11.5f, false);
                empty.setTextColor(this.theme.muted);
                list.addView(empty, this.ui.margin(6));
                return;
            }
            // Topmost item first.
            for (int r = size - 1; r >= 0; r--) {
                int index = r;
                SketchEditorCanvas.Item item = this.canvas.getItemAt(index);
                boolean selected = index == this.canvas.getSelectedIndex();
                LinearLayout row = this.ui.row();
                row.setGravity(16);
                // The selected item is drawn with the amber background and the terra bold label;
                // all other items use the plain card.
                row.setBackground(selected ? SketchSurface.amberActive(this.activity, this.theme, 11.0f, index + 985) : SketchSurface.card(this.activity, this.theme, 11.0f, index + 985));
                row.setPadding(dp(10), dp(7), dp(8), dp(7));
                TextView label = this.ui.text(SketchEditorCanvas.displayLabelFor(item) + (item.locked ? " (قفل)" : ""), 11.5f, selected);
                label.setTextColor(selected ? this.terra : this.ink);
                label.setSingleLine(true);
                label.setEllipsize(TextUtils.TruncateAt.END);
                row.addView(label, new LinearLayout.LayoutParams(0, -2, 1.0f));
                // Higher indices are drawn on top, so the up arrow moves an item one step toward
                // the top. It is left out for the topmost item, and the down arrow is left out for
                // index 0, so moveItemOrder is never asked to go out of range.
                if (index < size - 1) {
                    TextView up = this.ui.text("↑", 12.0f, true);
                    up.setTextColor(this.ink);
                    up.setPadding(dp(6), dp(2), dp(6), dp(2));
                    up.setOnClickListener(v -> {
                        this.canvas.moveItemOrder(index, index + 1);
                        fillListHolder[0].run();
                    });
                    row.addView(up);
                }
                if (index > 0) {
                    TextView down = this.ui.text("↓", 12.0f, true);
                    down.setTextColor(this.ink);
                    down.setPadding(dp(6), dp(2), dp(6), dp(2));
                    down.setOnClickListener(v -> {
                        this.canvas.moveItemOrder(index, index - 1);
                        fillListHolder[0].run();
                    });
                    row.addView(down);
                }
                TextView del = this.ui.text("✕", 11.5f, true);
                del.setTextColor(this.terra);
                del.setPadding(dp(6), dp(2), dp(4), dp(2));
                del.setOnClickListener(v -> {
                    this.canvas.deleteIndex(index);
                    fillListHolder[0].run();
                });
                row.addView(del);
                // Tapping the row body selects that item on the canvas and closes the sheet. The
                // arrows and the delete mark only change the list and leave the sheet open.
                row.setOnClickListener(v -> {
                    this.canvas.selectIndex(index);
                    if (dialogHolder[0] != null) dialogHolder[0].dismiss();
                });
                list.addView(row, this.ui.margin(5));
            }
        };
        // Fills the list once before the dialog is built, so the sheet opens already populated.
        fillListHolder[0].run();

        dialogHolder[0] = JazveDialogs.builder(this.activity, this.theme)
                .setTitle("لایه‌ها و ظاهر صفحه")
                .setView(root)
                .setNegativeButton("بستن", null)
                .show();
    }

    /**
     * Chooses the editor based on the item's kind. Null input and kinds without an editor, such as
     * shapes, do nothing. Tags go to the tag dialog in edit mode, with no shape passed.
     */
    private void openEditForItem(SketchEditorCanvas.Item item) {
        if (item == null) {
            return;
        }
        if (item.kind == SketchEditorCanvas.Tool.FORMULA) {
            openFormulaEditDialog(item);
        } else if (item.kind == SketchEditorCanvas.Tool.TAG) {
            openTagDialog(item, null);
        } else if (item.kind == SketchEditorCanvas.Tool.NOTE || item.kind == SketchEditorCanvas.Tool.NANO) {
            openNoteEditDialog(item);
        } else if (item.kind == SketchEditorCanvas.Tool.CHART) {
            openChartEditDialog(item);
        } else if (item.kind == SketchEditorCanvas.Tool.STAMP) {
            openStampEditDialog(item);
        }
    }

    /**
     * Shows a live formula preview above the input. The preview view is rebuilt on every text
     * change, and when the trimmed text is empty the preview area is left empty.
     */
    private void openFormulaEditDialog(SketchEditorCanvas.Item item) {
        LinearLayout root = this.ui.column();
        root.setPadding(dp(16), dp(10), dp(16), dp(4));
        FrameLayout preview = new FrameLayout(this.activity);
        preview.setBackground(SketchSurface.amberActive(this.activity, this.theme, 10.0f, 990));
        preview.setPadding(dp(10), dp(8), dp(10), dp(8));
        root.addView(preview);
        EditText input = this.ui.input("فرمول علمی");
        input.setTextDirection(3);
        input.setText(item.text);
        // Places the cursor at the end of the existing text so the user can keep typing.
        input.setSelection(input.getText().length());
        root.addView(input, this.ui.margin(8));
        Runnable refreshPreview = () -> {
            preview.removeAllViews();
            String value = input.getText().toString().trim();
            if (!value.isEmpty()) {
                preview.addView(new FormulaMathView(this.activity, value, this.ink, 15.0f, JozveUi.font(this.activity, false)));
            }
        };
        refreshPreview.run();
        input.addTextChangedListener(simpleWatcher(refreshPreview));
        JazveDialogs.builder(this.activity, this.theme)
                .setTitle("ویرایش فرمول")
                .setView(root)
                .setNegativeButton("انصراف", null)
                .setPositiveButton("اعمال", (dialog, which) -> {
                    String value = input.getText().toString().trim();
                    // Blank input is ignored, so applying an empty field never erases the formula.
                    if (!value.isEmpty()) this.canvas.updateSelectedText(value);
                }).show();
    }

    /**
     * Multi-line editor that shows up to five lines at a time. As with formulas, a blank result
     * leaves the text unchanged.
     */
    private void openNoteEditDialog(SketchEditorCanvas.Item item) {
        LinearLayout root = this.ui.column();
        root.setPadding(dp(16), dp(10), dp(16), dp(4));
        EditText input = this.ui.input("متن یادداشت...");
        input.setSingleLine(false);
        input.setMaxLines(5);
        input.setText(item.text);
        input.setSelection(input.getText().length());
        root.addView(input);
        JazveDialogs.builder(this.activity, this.theme)
                .setTitle("ویرایش یادداشت روی تخته")
                .setView(root)
                .setNegativeButton("انصراف", null)
                .setPositiveButton("اعمال", (dialog, which) -> {
                    String value = input.getText().toString().trim();
                    if (!value.isEmpty()) this.canvas.updateSelectedText(value);
                }).show();
    }

    /**
     * Used for both cases. When item is null it adds a new tag attached to shapeItem; otherwise it
     * edits the text of the selected tag. The title and the positive button change to match the
     * mode, and a new tag starts with a preset default text.
     */
    private void openTagDialog(SketchEditorCanvas.Item item, SketchEditorCanvas.Item shapeItem) {
        LinearLayout root = this.ui.column();
        root.setPadding(dp(16), dp(10), dp(16), dp(4));
        EditText input = this.ui.input("مثلا: OH یا CH₃ یا V_out");
        input.setSingleLine(true);
        input.setTextDirection(3);
        input.setText(item != null ? item.text : "OH");
        input.setSelection(input.getText().length());
        root.addView(input);
        HorizontalScrollView suggestionScroll = new HorizontalScrollView(this.activity);
        suggestionScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout suggestionRow = this.ui.row();
        suggestionRow.setLayoutDirection(0);
        for (String suggestion : new String[]{"OH", "CH₃", "NH₂", "COOH", "Cl", "Br", "NO₂", "=O", "H", "R", "V_in", "V_out"}) {
            TextView chip = this.ui.text(suggestion, 11.5f, true);
            chip.setTextColor(this.terra);
            chip.setBackground(SketchSurface.amberActive(this.activity, this.theme, 9.0f, 991));
            chip.setPadding(dp(9), dp(5), dp(9), dp(5));
            // A suggestion replaces the whole input rather than inserting at the cursor, and the
            // cursor is moved to the end of it.
            chip.setOnClickListener(v -> {
                input.setText(suggestion);
                input.setSelection(suggestion.length());
            });
            LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(-2, -2);
            chipParams.setMarginEnd(dp(4));
            suggestionRow.addView(chip, chipParams);
        }
        suggestionScroll.addView(suggestionRow);
        root.addView(suggestionScroll, this.ui.margin(8));
        JazveDialogs.builder(this.activity, this.theme)
                .setTitle(item == null ? "افزودن برچسب روی شکل" : "ویرایش برچسب")
                .setView(root)
                .setNegativeButton("انصراف", null)
                .setPositiveButton(item == null ? "افزودن" : "اعمال", (dialog, which) -> {
                    String value = input.getText().toString().trim();
                    if (!value.isEmpty()) {
                        if (item == null) this.canvas.addInlineTag(value, shapeItem);
                        else this.canvas.updateSelectedText(value);
                    }
                }).show();
    }

    /**
     * Edits up to four label/value pairs that are stored in the item's text. The text is parsed
     * into the fields, the user edits them, and the fields are encoded back into the same format
     * on apply.
     */
    private void openChartEditDialog(SketchEditorCanvas.Item item) {
        LinearLayout root = this.ui.column();
        root.setPadding(dp(16), dp(10), dp(16), dp(4));
        String[] lbl = {"", "", "", ""};
        String[] val = {"", "", "", ""};
        // Chart data is stored as "label=value|label=value|...".
        String raw = item.text != null ? item.text : "";
        // An empty or missing text still splits into one empty part. That gives an empty first
        // label with the value 1, while the other rows stay blank. Parts beyond the fourth are
        // dropped.
        String[] parts = raw.split("\\|");
        for (int index = 0; index < Math.min(4, parts.length); index++) {
            String[] pair = parts[index].split("=");
            lbl[index] = pair[0].trim();
            // A pair without '=' gets the value 1, the same default the encoder uses for an empty
            // amount.
            val[index] = pair.length >= 2 ? pair[1].trim() : "1";
        }
        EditText[] labels = new EditText[4];
        EditText[] values = new EditText[4];
        for (int sc = 0; sc < 4; sc++) {
            LinearLayout r = this.ui.row();
            EditText l = this.ui.input("برچسب ستون " + this.digits.format(sc + 1));
            l.setSingleLine(true);
            l.setText(lbl[sc]);
            EditText v = this.ui.input("عدد");
            v.setSingleLine(true);
            v.setText(val[sc]);
            v.setInputType(8194);
            labels[sc] = l;
            values[sc] = v;
            LinearLayout.LayoutParams q = new LinearLayout.LayoutParams(0, -2, 1.4f);
            q.setMarginEnd(dp(6));
            r.addView(l, q);
            r.addView(v, new LinearLayout.LayoutParams(0, -2, 0.8f));
            root.addView(r, this.ui.margin(sc == 0 ? 0 : 6));
        }
        JazveDialogs.builder(this.activity, this.theme)
                .setTitle("ویرایش داده‌های نمودار")
                .setView(root)
                .setNegativeButton("انصراف", null)
                .setPositiveButton("اعمال", (dialog, which) -> {
                    // Rows with an empty label are skipped, and an empty amount becomes 1. For
                    // example, labels A, blank, B with values 3, 5, blank give "A=3|B=1".
                    StringBuilder built = new StringBuilder();
                    for (int k = 0; k < 4; k++) {
                        // Removes the separator characters from labels so a label cannot break the
                        // pair format when it is parsed again.
                        String n = labels[k].getText().toString().trim().replace("|", "").replace("=", "");
                        String amount = values[k].getText().toString().trim();
                        if (!n.isEmpty()) {
                            if (built.length() > 0) {
                                built.append('|');
                            }
                            built.append(n).append('=').append(amount.isEmpty() ? "1" : amount);
                        }
                    }
                    // If every label is blank the chart text is left as it was instead of being
                    // cleared.
                    if (built.length() > 0) {
                        this.canvas.updateSelectedText(built.toString());
                    }
                }).show();
    }

}
