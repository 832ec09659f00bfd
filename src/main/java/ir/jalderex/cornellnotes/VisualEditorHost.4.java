/*
 * Keeps the visual editor's controls in step with a SketchEditorCanvas and manages a list of
 * editable note cards. The refresh methods read the canvas's tool, color, stroke width and flags
 * and repaint the dock, popover chips, sliders and previews from them; they do not change canvas
 * state. Swatch taps write the color to the canvas first and then repaint. Each note row lives in
 * both noteRows and notesContainer, and add, remove and move keep the two in the same order. A
 * tabbed quick-insert dialog shows one of four panels at a time, and each panel can dismiss the
 * dialog.
 */
package ir.jalderex.cornellnotes;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.List;

// Hosts the visual editor's canvas, tool popovers and note rows.
final class VisualEditorHost {
    // Pen/shape color palette (7 colors).
    private static final int[] SWATCHES = {
        0xFF192A4C, 0xFF4A78C2, 0xFF3E8E6E, 0xFFF3B84A, 0xFFE67E22,
        0xFFC3491B, 0xFF7D5BA6
    };

    private final Activity activity;
    private final JazveTheme theme;
    private final JazveViews ui;
    private final int ink;
    private final int terra;

    // Callbacks supplied by the host activity.
    private final HostActions actions;

    // Cached dock and swatch views.
    private final View[] dockButtons = new View[5];
    private final TextView[] dockLabels = new TextView[5];
    private final TextView[] swatchViews = new TextView[SWATCHES.length];
    private final TextView[] shapeSwatchViews = new TextView[SWATCHES.length];
    private final TextView[] brushPresetViews = new TextView[4];

    /**
     * Package-visible and not final, unlike the views around it; every refresh and swatch method
     * dereferences it, so it must be assigned before any of them runs.
     */
    SketchEditorCanvas canvas;

    private final TextView penModeBtn;
    private final TextView hiModeBtn;
    private final TextView autoShapeToggle;
    private final SketchEditorCanvas.BrushPreview brushPreview;
    private final TextView brushValLbl;
    private final SeekBar brushSeekBar;
    private final TextView keepToolToggle;
    private final TextView erPartialBtn;
    private final TextView erWholeBtn;
    private final SketchEditorCanvas.BrushPreview eraserPreview;
    private final SeekBar eraserSeekBar;
    private final View penColorDot;

    /**
     * Per-card state for one note. kind holds one of the strings handled by noteKindLabel and
     * nextNoteKind, and a negative audioTime means the note has no audio source.
     */
    static final class NoteRow {
        String kind = "note";
        double audioTime = -1;
        EditText input;
        TextView kindPill;
        FrameLayout formulaPreviewHost;
    }

    /**
     * Holds rows in on-screen order: index i here matches child i of notesContainer, and
     * moveNoteRow depends on that match.
     */
    final List<NoteRow> noteRows = new ArrayList<>();
    /**
     * Index into SWATCHES that paintSwatches marks as selected; only selectSwatch changes it.
     */
    private int activeSwatchIdx = 0;

    final LinearLayout notesContainer;

    private void refreshDockUi() {
        SketchEditorCanvas.Tool t = canvas.getTool();
        // Dock slot chosen from the tool: pen and highlighter give 1, the four shape tools give 2,
        // eraser gives 4, and any other tool leaves slot 0 highlighted.
        int active = 0;
        if (t == SketchEditorCanvas.Tool.PEN || t == SketchEditorCanvas.Tool.HIGHLIGHTER) active = 1;
        else if (t == SketchEditorCanvas.Tool.LINE || t == SketchEditorCanvas.Tool.ARROW
                || t == SketchEditorCanvas.Tool.RECT || t == SketchEditorCanvas.Tool.CIRCLE) active = 2;
        else if (t == SketchEditorCanvas.Tool.ERASER) active = 4;
        for (int i = 0; i < 5; i++) {
            boolean isActive = (i == active);
            // Slot 3 is never marked active by tool; it always gets the filled pill with a white
            // label, whatever tool is chosen.
            if (i == 3) {
                dockButtons[i].setBackground(SketchSurface.ctaPill(activity, theme, 14f, 948));
                dockLabels[i].setTextColor(0xFFFFFFFF);
            } else {
                dockButtons[i].setBackground(isActive
                        ? SketchSurface.amberActive(activity, theme, 13f, 941 + i) : null);
                dockLabels[i].setTextColor(isActive ? terra : ink);
            }
        }
        penColorDot.setBackground(ui.bordered(canvas.getColor(), 0xFFFFFFFF, 1.4f, 5f));
    }

    private void refreshBrushPopoverUi() {
        // Any tool other than HIGHLIGHTER counts as pen mode here, so exactly one of the two mode
        // chips is lit.
        boolean pen = canvas.getTool() != SketchEditorCanvas.Tool.HIGHLIGHTER;
        paintToggleChip(penModeBtn, pen);
        paintToggleChip(hiModeBtn, !pen);

        autoShapeToggle.setText(canvas.isAutoShapeEnabled()
                ? "اصلاح خودکار شکل ✓" : "اصلاح خودکار خاموش");
        paintToggleChip(autoShapeToggle, canvas.isAutoShapeEnabled());

        float dp = canvas.getStrokeDp();
        // Maps stroke width to a seek position in 0..20 using steps of 0.8 from 1.2; e.g. dp 2.0
        // gives (0.8/0.8)=1, dp 4.0 gives 3.5 which rounds to 4, and dp 30 clamps to 20.
        int prog = Math.max(0, Math.min(20, Math.round((dp - 1.2f) / 0.8f)));
        // Writes the progress only when it differs, so a repaint does not re-set a slider that is
        // already in place.
        if (brushSeekBar.getProgress() != prog) brushSeekBar.setProgress(prog);
        brushValLbl.setText(formatOneDecimal(dp));

        brushPreview.update(canvas.getColor(), dp, false);
        // Must follow the seek bar update above, because paintSizePresets reads the bar's progress
        // rather than the canvas width.
        paintSizePresets();
        paintSwatches();
    }

    private void refreshShapePopoverUi() {
        keepToolToggle.setText(canvas.isKeepToolAfterDraw()
                ? "قفل ابزار فعال ✓ (رسم پشت\u200cسرهم)"
                : "قفل ابزار خاموش (انتخاب خودکار بعد رسم)");
        paintToggleChip(keepToolToggle, canvas.isKeepToolAfterDraw());
        paintSwatches();
    }

    private void refreshEraserPopoverUi() {
        boolean partial = canvas.isPartialEraser();
        paintToggleChip(erPartialBtn, partial);
        paintToggleChip(erWholeBtn, !partial);

        float dp = canvas.getStrokeDp();
        // Same width-to-progress mapping as the brush popover, so both sliders sit at the same
        // position for a given stroke width.
        int prog = Math.max(0, Math.min(20, Math.round((dp - 1.2f) / 0.8f)));
        if (eraserSeekBar.getProgress() != prog) eraserSeekBar.setProgress(prog);

        // The eraser preview always uses terra instead of the canvas color, with the eraser flag
        // set.
        eraserPreview.update(terra, dp, true);
    }

    /**
     * Fills dest with one tappable swatch per SWATCHES entry; the brush and shape popovers each
     * pass their own array, so both rows share activeSwatchIdx.
     */
    private LinearLayout buildSwatchRow(TextView[] dest) {
        LinearLayout row = ui.row();
        row.setGravity(Gravity.CENTER);
        for (int i = 0; i < SWATCHES.length; i++) {
            TextView sw = ui.text("", 12f, true);
            sw.setTextColor(0xFFFFFFFF);
            sw.setGravity(Gravity.CENTER);
            final int idx = i;
            sw.setOnClickListener(v -> selectSwatch(idx));
            dest[i] = sw;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(30), dp(30));
            // Gives every swatch except the last an end margin, so the row carries no trailing
            // gap.
            if (i < SWATCHES.length - 1) lp.setMarginEnd(dp(8));
            row.addView(sw, lp);
        }
        return row;
    }

    /**
     * Updates the pen-color dot directly instead of calling refreshDockUi, so the dock's tool
     * highlight stays as it is.
     */
    private void selectSwatch(int idx) {
        activeSwatchIdx = idx;
        canvas.setColor(SWATCHES[idx]);
        paintSwatches();
        // Brush preview reflects the new color
        brushPreview.update(SWATCHES[idx], canvas.getStrokeDp(), false);
        // Dock main pen-color dot
        penColorDot.setBackground(ui.bordered(SWATCHES[idx], 0xFFFFFFFF, 1.4f, 5f));
    }

    /**
     * Null checks let this run before either swatch row has been built, or when only one of them
     * has been.
     */
    private void paintSwatches() {
        for (int i = 0; i < SWATCHES.length; i++) {
            boolean active = (i == activeSwatchIdx);
            if (swatchViews[i] != null) {
                swatchViews[i].setText(active ? "✓" : "");
                swatchViews[i].setBackground(ui.bordered(SWATCHES[i],
                        active ? ink : 0x44192A4C,
                        active ? 2f : 1f, 15f));
            }
            if (shapeSwatchViews[i] != null) {
                shapeSwatchViews[i].setText(active ? "✓" : "");
                shapeSwatchViews[i].setBackground(ui.bordered(SWATCHES[i],
                        active ? ink : 0x44192A4C,
                        active ? 2f : 1f, 15f));
            }
        }
    }

    private void paintSizePresets() {
        // Seek positions of the four size presets; with the mapping in refreshBrushPopoverUi they
        // stand for widths 1.2, 3.6, 6.8 and 12.4 dp.
        int[] markers = {0, 3, 7, 14};
        int prog = brushSeekBar.getProgress();
        int nearest = 0;
        for (int i = 1; i < 4; i++) {
            // Strict less-than keeps the earlier preset on a tie: progress 5 is 2 away from both 3
            // and 7, so preset 1 is chosen.
            if (Math.abs(prog - markers[i]) < Math.abs(prog - markers[nearest])) nearest = i;
        }
        for (int i = 0; i < 4; i++) paintToggleChip(brushPresetViews[i], i == nearest);
    }

    private static String noteKindLabel(String kind) {
        // Note kinds: note | formula | definition | example | important.
        if ("formula".equals(kind)) return "فرمول fx";
        if ("definition".equals(kind)) return "تعریف";
        if ("example".equals(kind)) return "مثال";
        if ("important".equals(kind)) return "مهم ★";
        // Any kind not matched above, including null, gets the plain note label.
        return "نکته";
    }

    /**
     * Steps through the five kinds in a cycle; an unknown or null kind restarts at "note"'s
     * successor chain by returning "note".
     */
    private static String nextNoteKind(String kind) {
        if ("note".equals(kind)) return "formula";
        if ("formula".equals(kind)) return "definition";
        if ("definition".equals(kind)) return "example";
        if ("example".equals(kind)) return "important";
        return "note";
    }

    /**
     * Builds one note card and appends it to noteRows and notesContainer. A null text becomes
     * empty and a null kind becomes "note"; a negative originTime adds no source tag.
     */
    private void addNoteRow(String text, String kind, double originTime) {
        final NoteRow row = new NoteRow();
        row.kind = kind == null ? "note" : kind;
        row.audioTime = originTime;

        final LinearLayout card = ui.column();
        // Passes the current row count as the last argument, so each card gets a different value
        // at the time it is built; later moves do not change it.
        card.setBackground(SketchSurface.card(activity, theme, 13f, 950 + noteRows.size()));
        card.setPadding(dp(10), dp(7), dp(10), dp(8));

        LinearLayout header = ui.row();
        header.setGravity(Gravity.CENTER_VERTICAL);

        TextView kindPill = ui.text(noteKindLabel(row.kind), 10.5f, true);
        kindPill.setTextColor("formula".equals(row.kind) || "important".equals(row.kind) ? terra : ink);
        kindPill.setBackground(SketchSurface.amberActive(activity, theme, 9f, 951));
        kindPill.setPadding(dp(9), dp(3), dp(9), dp(3));
        header.addView(kindPill);

        // A zero-width spacer with weight 1 pushes the send, source, move and remove controls to
        // the end of the header.
        header.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1f));

        // "Send to whiteboard" puts the row on the canvas as a formula box or a callout note,
        // then leaves text mode.
        TextView send = ui.text("روی تخته ↗", 10.2f, true);
        send.setTextColor(0xFF2F6B54);
        send.setBackground(SketchSurface.card(activity, theme, 9f, 952));
        send.setPadding(dp(7), dp(3), dp(7), dp(3));
        send.setOnClickListener(v -> {
            // The trimmed body is what goes to the canvas, and an all-whitespace note is refused
            // with a toast instead of adding an empty box.
            String body = row.input.getText().toString().trim();
            if (body.isEmpty()) {
                Toast.makeText(activity, "ابتدا متن یا فرمول را بنویس.", Toast.LENGTH_SHORT).show();
                return;
            }
            // Reads row.kind when tapped, not when built, so cycling the kind pill changes whether
            // a formula box or a callout note is added.
            if ("formula".equals(row.kind)) {
                canvas.addFormulaBox(body);
            } else {
                canvas.addCalloutNote(body);
            }
            setTextMode(false);
            showQuickFeedback("به تخته بصری اضافه شد!");
        });
        LinearLayout.LayoutParams sendLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        sendLp.setMarginEnd(dp(4));
        header.addView(send, sendLp);

        if (originTime >= 0) {
            TextView srcTag = ui.text(LessonVisuals.source(originTime, actions.isEnglishNotes()), 10f, true);
            srcTag.setTextColor(0xFF4A78C2);
            JazveIcon.setStartIcon(srcTag, JazveIcon.Kind.HEADPHONES, 0xFF4A78C2, 12, 3);
            srcTag.setPadding(dp(6), dp(2), dp(6), dp(2));
            // Plays from originTime, which the lambda captured when the card was built.
            srcTag.setOnClickListener(v -> actions.onPlayEvidenceAt(originTime));
            header.addView(srcTag);
        }

        TextView up = ui.text("↑", 12f, true);
        up.setTextColor(ink);
        up.setPadding(dp(6), dp(2), dp(6), dp(2));
        up.setOnClickListener(v -> moveNoteRow(row, -1));
        header.addView(up);

        TextView down = ui.text("↓", 12f, true);
        down.setTextColor(ink);
        down.setPadding(dp(6), dp(2), dp(6), dp(2));
        down.setOnClickListener(v -> moveNoteRow(row, 1));
        header.addView(down);

        TextView rm = ui.text("✕", 11.5f, true);
        rm.setTextColor(terra);
        rm.setPadding(dp(6), dp(2), dp(4), dp(2));
        // Removes the row from the list and its card from the container together, which keeps the
        // index match that moveNoteRow relies on.
        rm.setOnClickListener(v -> {
            noteRows.remove(row);
            notesContainer.removeView(card);
            notifyDirty();
        });
        header.addView(rm);
        card.addView(header);

        row.input = ui.input("formula".equals(row.kind)
                ? "مثلا: PV = nRT  یا  q = -kA·(dT/dx)" : "متن یادداشت یا تعریف را بنویس...");
        row.input.setSingleLine(false);
        row.input.setMaxLines(6);
        row.input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // Formulas are laid out LTR; prose turns RTL when it holds any RTL text.
        row.input.setTextDirection("formula".equals(row.kind) ? View.TEXT_DIRECTION_LTR : View.TEXT_DIRECTION_ANY_RTL);
        row.input.setText(text == null ? "" : text);
        // Caps a note at 6000 characters; longer typed or pasted text is cut by the filter.
        row.input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6000) });
        card.addView(row.input, ui.margin(4));

        // Live formula preview for formula notes, updated as the text changes.
        FrameLayout formulaHost = new FrameLayout(activity);
        formulaHost.setBackground(SketchSurface.amberActive(activity, theme, 10f, 953));
        formulaHost.setPadding(dp(10), dp(6), dp(10), dp(6));
        // Sets the initial visibility from the constructor arguments; refreshFormula runs right
        // after and sets it again from the input text.
        formulaHost.setVisibility(
                "formula".equals(row.kind) && text != null && !text.trim().isEmpty()
                        ? View.VISIBLE : View.GONE);
        card.addView(formulaHost, ui.margin(5));

        row.kindPill = kindPill;
        row.formulaPreviewHost = formulaHost;

        // Hides the preview for non-formula kinds or blank text; otherwise it throws away the old
        // math view and builds a new one from the trimmed text, so each edit rebuilds the preview.
        Runnable refreshFormula = () -> {
            String tex = row.input.getText().toString().trim();
            if (!"formula".equals(row.kind) || tex.isEmpty()) {
                formulaHost.setVisibility(View.GONE);
                return;
            }
            formulaHost.setVisibility(View.VISIBLE);
            formulaHost.removeAllViews();
            FormulaMathView mathView = new FormulaMathView(activity, tex, ink, 14f,
                    JozveUi.font(activity, false));
            formulaHost.addView(mathView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        };
        refreshFormula.run();
        // Each edit refreshes the preview and then marks the notes as changed.
        row.input.addTextChangedListener(simpleWatcher(() -> {
            refreshFormula.run();
            notifyDirty();
        }));

        // Tap the kind pill to cycle note → formula → definition → example → important.
        kindPill.setOnClickListener(v -> {
            row.kind = nextNoteKind(row.kind);
            kindPill.setText(noteKindLabel(row.kind));
            kindPill.setTextColor("formula".equals(row.kind) || "important".equals(row.kind) ? terra : ink);
            // The text direction follows the kind pill, so a row switched to or from formula
            // changes layout without being rebuilt.
            row.input.setTextDirection(
                    "formula".equals(row.kind) ? View.TEXT_DIRECTION_LTR : View.TEXT_DIRECTION_ANY_RTL);
            refreshFormula.run();
            notifyDirty();
        });

        // Tags the card with its row so code holding only the view can get back to the NoteRow.
        card.setTag(row);
        noteRows.add(row);
        // The first card gets no top margin and each later card gets 7.
        notesContainer.addView(card, ui.margin(notesContainer.getChildCount() == 0 ? 0 : 7));
    }

    /**
     * Moves a row one step up (-1) or down (+1) in both the list and the container. For example,
     * with three rows, moving index 2 by +1 gives 3, which is out of range, so nothing happens; a
     * row not in the list (index -1) is ignored too.
     */
    private void moveNoteRow(NoteRow row, int direction) {
        int index = noteRows.indexOf(row);
        int newIndex = index + direction;
        if (index < 0 || newIndex < 0 || newIndex >= noteRows.size()) return;
        noteRows.remove(index);
        noteRows.add(newIndex, row);
        // Takes the view at the old index before removing it; this assumes container children
        // match noteRows one-for-one.
        View v = notesContainer.getChildAt(index);
        notesContainer.removeViewAt(index);
        notesContainer.addView(v, newIndex);
        notifyDirty();
    }

    // ─── Unified quick-insert sheet ─────────────────

    void openUnifiedQuickInsertSheet(int startTab) {
        LinearLayout root = ui.column();
        root.setPadding(dp(12), dp(8), dp(12), dp(8));
        final String[] tabNames = {"از جزوه", "فرمول fx", "نکته/نمودار", "اشکال علمی"};

        LinearLayout tabs = ui.row();
        tabs.setBackground(SketchSurface.card(activity, theme, 13f, 960));
        tabs.setPadding(dp(3), dp(3), dp(3), dp(3));
        TextView[] tabViews = new TextView[tabNames.length];
        View[] pages = new View[tabNames.length];
        AlertDialog[] dialogRef = new AlertDialog[1];
        // Clamps startTab into 0..3, so -1 opens tab 0 and 9 opens tab 3; the one-element array
        // lets tab click lambdas change the active tab.
        int[] active = new int[]{Math.max(0, Math.min(tabNames.length - 1, startTab))};

        // The dismiss callbacks are made before the dialog exists, so they read dialogRef at call
        // time and do nothing while it is still null.
        pages[0] = buildFromLessonPanel(() -> {
            if (dialogRef[0] != null) dialogRef[0].dismiss();
        });
        pages[1] = buildLiveFormulaPanel(() -> {
            if (dialogRef[0] != null) dialogRef[0].dismiss();
        });
        pages[2] = buildNoteTagChartPanel(() -> {
            if (dialogRef[0] != null) dialogRef[0].dismiss();
        });
        pages[3] = buildScienceStampsPanel(() -> {
            if (dialogRef[0] != null) dialogRef[0].dismiss();
        });

        // Shows only the active page and highlights only its tab. It reads tabViews, so it must
        // not run until the loop below has filled that array.
        Runnable selectTab = () -> {
            for (int i = 0; i < tabNames.length; i++) {
                boolean on = (i == active[0]);
                tabViews[i].setBackground(on ? SketchSurface.amberActive(activity, theme, 10f, 961 + i) : null);
                tabViews[i].setTextColor(on ? terra : ink);
                pages[i].setVisibility(on ? View.VISIBLE : View.GONE);
            }
        };

        for (int i = 0; i < tabNames.length; i++) {
            TextView tab = ui.text(tabNames[i], 10.8f, true);
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine(true);
            tab.setPadding(dp(4), dp(7), dp(4), dp(7));
            final int tabIndex = i;
            tab.setOnClickListener(v -> {
                active[0] = tabIndex;
                selectTab.run();
            });
            tabViews[i] = tab;
            tabs.addView(tab, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        root.addView(tabs);

        FrameLayout pageHost = new FrameLayout(activity);
        // All four pages sit stacked in one FrameLayout, and only visibility decides which one is
        // seen, so each page keeps its state when tabs are switched.
        for (View page : pages) {
            pageHost.addView(page, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // A fixed 370 dp page height keeps the dialog from resizing when a taller or shorter tab
        // is chosen.
        root.addView(pageHost, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(370)));

        // Applies the starting tab before show, so the dialog opens with the right page already
        // visible.
        selectTab.run();
        // Stores the shown dialog in dialogRef, which lets the panel callbacks dismiss it from
        // then on.
        dialogRef[0] = JazveDialogs.builder(activity, theme)
                .setTitle("افزودن سریع روی تخته")
                .setView(root)
                .setNegativeButton("بستن", null)
                .show();
    }
}
