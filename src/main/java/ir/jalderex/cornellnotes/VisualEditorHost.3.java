/*
 * Hosts a visual note editor that switches between a sketch canvas layer and a text layer holding
 * a title, a list of note rows, questions and a summary. Content arrives through
 * loadSectionContent or loadStandaloneContent. Both turn off dirty notifications while they fill
 * the fields, then record a signature baseline. isDirty compares a fresh signature against that
 * baseline, and notifyDirty shows the dirty dot and tells HostActions. Dock taps pick canvas tools
 * or toggle one of three popovers, tracked by activePopover. Figure-studio mode hides the
 * navigation controls and freezes the header title.
 */
package ir.jalderex.cornellnotes;

import android.app.Activity;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class VisualEditorHost {
    /**
     * One editable note line. kind defaults to "note", and audioTime is -1 when the loaders have
     * no evidence timestamp for the note.
     */
    static final class NoteRow {
        EditText input;
        TextView kindPill;
        FrameLayout formulaPreviewHost;
        String kind = "note";
        double audioTime = -1;
    }

    private final Activity activity;
    private final JazveTheme theme;
    private final HostActions actions;
    private final JazveViews ui;
    /**
     * Formats integers with the fa-IR locale, so section and page numbers in the header render in
     * that locale's digits.
     */
    private final NumberFormat digits = NumberFormat.getIntegerInstance(new Locale("fa", "IR"));
    /**
     * Bound to the main looper, so the delayed hideQuickToast runs on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final int ink;
    private final int terra;
    /**
     * While true, updateHeaderTarget refreshes only the audio chip and leaves the title set by
     * setFigureStudioMode untouched.
     */
    private boolean figureStudioMode = false;

    /**
     * These context fields are filled only by loadSectionContent; they drive the context chip's
     * visibility and the placement preview dialog.
     */
    private boolean contextHasText = false;
    private String contextSectionTitle = "";
    private String contextExcerptAbove = "";
    private String contextSummaryBelow = "";

    /**
     * Kept in step with the child views of notesContainer; the loaders clear both together. The
     * row order fixes the order used by computeSignature, getNoteTexts and getNoteKinds.
     */
    final List<NoteRow> noteRows = new ArrayList<>();
    private boolean textMode = false;
    /**
     * 0 means no popover is open; 1, 2 and 3 are the brush, shape and eraser popovers, as
     * togglePopover maps them.
     */
    private int activePopover = 0;
    /**
     * Set while the loaders write text programmatically, so notifyDirty ignores those writes and a
     * fresh load does not count as an edit.
     */
    private boolean suppressTextDirty = false;
    private String baselineSignature = "";

    private final LinearLayout root;
    private final View dirtyDot;
    private final TextView targetTitleView;
    private final JazveIcon targetChevron;
    private TextView switchChip;
    private final TextView previewChip;
    private final View moreBtn;
    private final TextView saveBtn;
    private final HorizontalScrollView modeScroll;
    private final TextView modeCanvasBtn;
    private final TextView modeTextBtn;
    private final LinearLayout pageStepWrap;
    private final TextView prevPageBtn;
    private final TextView pageCounterLbl;
    private final TextView nextPageBtn;
    private final FrameLayout canvasLayer;
    SketchEditorCanvas canvas;
    private final TextView contextToggleChip;
    private final TextView audioChip;
    private TextView quickToastPill;
    private final FrameLayout popoverHost;
    private final LinearLayout brushPopover;
    private final LinearLayout shapePopover;
    private final LinearLayout eraserPopover;
    private final ScrollView textLayer;
    final EditText titleInput;
    final LinearLayout notesContainer;
    final EditText questionsInput;
    final EditText summaryInput;
    private final LinearLayout bottomDock;

    View getRootView() {
        return root;
    }

    /**
     * Popovers are closed first so a canvas popover cannot stay open over the text layer. The dock
     * is hidden in text mode because it only drives canvas tools.
     */
    void setTextMode(boolean textMode) {
        this.textMode = textMode;
        closeAllPopovers();
        canvasLayer.setVisibility(textMode ? View.GONE : View.VISIBLE);
        textLayer.setVisibility(textMode ? View.VISIBLE : View.GONE);
        bottomDock.setVisibility(textMode ? View.GONE : View.VISIBLE);
        refreshModeUi();
    }

    void setBusy(boolean busy) {
        saveBtn.setEnabled(!busy);
        saveBtn.setAlpha(busy ? 0.5f : 1f);
    }

    /**
     * Enabling the mode forces canvas mode and retitles the header. sectionIndex is clamped to at
     * least 1, so 0 or -2 both show as 1. Disabling restores the hidden controls and the save
     * label, but not the title text; that changes only on the next updateHeaderTarget call.
     */
    void setFigureStudioMode(boolean enabled, String sectionTitle, int sectionIndex) {
        figureStudioMode = enabled;
        if (modeScroll != null) modeScroll.setVisibility(enabled ? View.GONE : View.VISIBLE);
        if (previewChip != null) previewChip.setVisibility(enabled ? View.GONE : View.VISIBLE);
        if (moreBtn != null) moreBtn.setVisibility(enabled ? View.GONE : View.VISIBLE);
        if (switchChip != null) switchChip.setVisibility(enabled ? View.GONE : View.VISIBLE);
        if (targetChevron != null) targetChevron.setVisibility(enabled ? View.GONE : View.VISIBLE);
        if (saveBtn != null) saveBtn.setText(enabled ? "ثبت در جزوه ✓" : "ذخیره");
        if (enabled) {
            setTextMode(false);
            String chapter = sectionTitle == null ? "" : sectionTitle.trim();
            targetTitleView.setText("شکل فصل "
                    + digits.format(Math.max(1, sectionIndex))
                    + (chapter.isEmpty() ? "" : " · " + chapter));
            targetTitleView.setTextColor(ink);
        }
        refreshContextAnchorUi();
    }

    void updateHeaderTarget(String title, int pageIndex, int pageCount,
                                    double audioTime, boolean audioAuto) {
        // In figure-studio mode the title and page stepper are skipped entirely, and only the
        // audio chip is updated before returning.
        if (figureStudioMode) {
            if (audioTime >= 0) {
                String audioText = LessonVisuals.source(audioTime, audioAuto);
                audioChip.setText(audioText.isEmpty() ? "ارجاع صوتی" : audioText);
                audioChip.setVisibility(View.VISIBLE);
            } else {
                audioChip.setVisibility(View.GONE);
            }
            return;
        }
        // pageIndex is zero-based and shown one-based. For example, pageIndex 2 with pageCount 5
        // shows 3 of 5 with both step buttons enabled. At pageIndex 4, 4+1<5 is false, so next is
        // disabled and dimmed to 0.35.
        boolean hasTarget = pageIndex >= 0 && pageCount > 0 && title != null && !title.isEmpty();
        if (hasTarget) {
            targetTitleView.setText(title + " · فصل " + digits.format(pageIndex + 1)
                    + " از " + digits.format(pageCount));
            targetTitleView.setTextColor(ink);
            pageStepWrap.setVisibility(View.VISIBLE);
            pageCounterLbl.setText("فصل " + digits.format(pageIndex + 1) + "/" + digits.format(pageCount));
            prevPageBtn.setEnabled(pageIndex > 0);
            prevPageBtn.setAlpha(pageIndex > 0 ? 1f : 0.35f);
            nextPageBtn.setEnabled(pageIndex + 1 < pageCount);
            nextPageBtn.setAlpha(pageIndex + 1 < pageCount ? 1f : 0.35f);
        } else {
            targetTitleView.setText("تخته بصری آزاد");
            targetTitleView.setTextColor(ink);
            pageStepWrap.setVisibility(View.GONE);
        }
        if (audioTime >= 0) {
            // An empty source string falls back to a generic audio-reference label, so the chip
            // never shows blank while visible.
            String audioText = LessonVisuals.source(audioTime, audioAuto);
            audioChip.setText(audioText.isEmpty() ? "ارجاع صوتی" : audioText);
            audioChip.setVisibility(View.VISIBLE);
        } else {
            audioChip.setVisibility(View.GONE);
        }
    }

    private void refreshContextAnchorUi() {
        if (contextToggleChip == null) return;
        contextToggleChip.setVisibility(contextHasText ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds a scrollable dialog: the section title, an optional card with the excerpt above, a
     * dashed marker for where the figure lands, and an optional card with the summary below. It
     * does nothing when there is no context.
     */
    private void openContextPreviewDialog() {
        if (!contextHasText) return;
        LinearLayout wrap = ui.column();
        wrap.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        wrap.setPadding(dp(16), dp(10), dp(16), dp(12));

        TextView sectionHint = ui.text(contextSectionTitle.isEmpty() ? "بخش فعال جزوه" : contextSectionTitle, 13.5f, true);
        sectionHint.setTextColor(ink);
        wrap.addView(sectionHint);

        if (!contextExcerptAbove.isEmpty()) {
            LinearLayout aboveCard = ui.column();
            aboveCard.setBackground(SketchSurface.card(activity, theme, 12, 960));
            aboveCard.setPadding(dp(12), dp(10), dp(12), dp(10));
            TextView aboveLabel = ui.text("متن بالای شکل در جزوه:", 10.8f, true);
            aboveLabel.setTextColor(theme.muted);
            aboveCard.addView(aboveLabel);
            TextView aboveText = ui.text(contextExcerptAbove, 12.2f, false);
            aboveText.setTextColor(ink);
            aboveText.setLineSpacing(dp(3), 1.05f);
            aboveCard.addView(aboveText, ui.margin(5));
            wrap.addView(aboveCard, ui.margin(10));
        }

        TextView frame = ui.text("↓   شکل شما دقیقاً اینجا در خروجی جزوه قرار می‌گیرد   ↓", 11.4f, true);
        frame.setTextColor(terra);
        frame.setGravity(Gravity.CENTER);
        frame.setBackground(SketchSurface.dashed(activity, theme.dark ? 0xFF28221A : 0xFFFFF4E3, terra, 12));
        frame.setPadding(dp(12), dp(11), dp(12), dp(11));
        wrap.addView(frame, ui.margin(10));

        if (!contextSummaryBelow.isEmpty()) {
            LinearLayout belowCard = ui.column();
            belowCard.setBackground(SketchSurface.card(activity, theme, 12, 961));
            belowCard.setPadding(dp(12), dp(9), dp(12), dp(9));
            TextView belowLabel = ui.text("خلاصه همین بخش:", 10.8f, true);
            belowLabel.setTextColor(theme.muted);
            belowCard.addView(belowLabel);
            TextView belowText = ui.text(contextSummaryBelow, 11.8f, false);
            belowText.setTextColor(ink);
            belowText.setLineSpacing(dp(2), 1.05f);
            belowCard.addView(belowText, ui.margin(4));
            wrap.addView(belowCard, ui.margin(10));
        }

        // Wrapped in a ScrollView so long excerpts and summaries stay reachable inside the dialog.
        ScrollView sc = new ScrollView(activity);
        sc.addView(wrap);
        JazveDialogs.builder(activity, theme)
                .setTitle("جایگاه شکل در جزوه")
                .setView(sc)
                .setPositiveButton("بستن", null)
                .show();
    }

    /**
     * Replaces all text rows and the canvas with one section's content, derives the context
     * excerpt, and finishes by taking a clean baseline.
     */
    void loadSectionContent(String title, JSONArray notes, String questions,
                                    String summary, JSONArray sketches, LessonEvidence evidence,
                                    boolean demoPref) {
        suppressTextDirty = true;
        titleInput.setText(title == null ? "" : title);
        notesContainer.removeAllViews();
        noteRows.clear();
        List<String> noteTexts = new ArrayList<>();
        if (notes != null && notes.length() > 0) {
            for (int i = 0; i < notes.length(); i++) {
                JSONObject item = notes.optJSONObject(i);
                // Non-object entries are skipped. Each row's audio time comes from
                // evidence.startOf, or -1 when evidence is null.
                if (item == null) continue;
                String text = LessonText.display(item.optString("text", ""));
                double audioTime = evidence == null ? -1 : evidence.startOf(item);
                addNoteRow(text, item.optString("kind", "note"), audioTime);
                // Blank notes still get a row, but only non-blank trimmed texts feed the context
                // excerpt.
                if (!text.trim().isEmpty()) noteTexts.add(text.trim());
            }
        }
        // Guarantees at least one note row, so the text layer always has an input to type into.
        if (noteRows.isEmpty()) addNoteRow("", "note", -1);
        questionsInput.setText(questions == null ? "" : questions);
        summaryInput.setText(summary == null ? "" : summary);

        // Context excerpt: the last three non-empty notes, stripped of markup and shortened
        contextSectionTitle = title == null ? "" : title.trim();
        StringBuilder ctx = new StringBuilder();
        // Takes the last three notes. With five notes, from is 2 and indices 2 to 4 are used; with
        // two notes, from is 0 and both are used.
        int from = Math.max(0, noteTexts.size() - 3);
        for (int i = from; i < noteTexts.size(); i++) {
            // "$$" is removed before "$", and both go after "**", so math and bold markers leave
            // no stray characters.
            String s = noteTexts.get(i).replace("**", "").replace("$$", "").replace("$", "").trim();
            // A note longer than 220 characters is cut to 218, trimmed, and given an ellipsis. A
            // 300-character note becomes at most 219 characters.
            if (s.length() > 220) s = s.substring(0, 218).trim() + "…";
            if (ctx.length() > 0) ctx.append("\n• ");
            else ctx.append("• ");
            ctx.append(s);
        }
        contextExcerptAbove = ctx.toString();
        contextSummaryBelow = summary == null ? "" : summary.trim();
        // A summary alone does not enable the context chip; it needs a title or an excerpt.
        contextHasText = !contextSectionTitle.isEmpty() || !contextExcerptAbove.isEmpty();
        refreshContextAnchorUi();

        // The demo sample is seeded only when the preference is on and the loaded sketches left
        // the canvas empty.
        canvas.loadJsonArray(sketches);
        if (demoPref && canvas.getItemsCount() == 0) {
            canvas.seedSampleDemoIfEmpty();
        }
        // Suppression is lifted before the baseline is taken, so the baseline includes the loaded
        // rows and canvas exactly as a later isDirty will see them.
        suppressTextDirty = false;
        markCleanBaseline();
    }

    /**
     * Loads free-board content with no section context. The body is split on any line break (\R),
     * and each non-blank trimmed line becomes a plain note. For example, "a\r\n\n b" yields rows
     * "a" and "b"; questions and summary are cleared.
     */
    void loadStandaloneContent(String title, String body, JSONArray sketches, boolean demoPref) {
        suppressTextDirty = true;
        contextHasText = false;
        refreshContextAnchorUi();
        titleInput.setText(title == null ? "" : title);
        notesContainer.removeAllViews();
        noteRows.clear();
        if (body != null && !body.trim().isEmpty()) {
            String[] lines = body.split("\\R");
            for (String line : lines) {
                if (line.trim().isEmpty()) continue;
                addNoteRow(line.trim(), "note", -1);
            }
        }
        if (noteRows.isEmpty()) addNoteRow("", "note", -1);
        questionsInput.setText("");
        summaryInput.setText("");
        canvas.loadJsonArray(sketches);
        if (demoPref && canvas.getItemsCount() == 0) {
            canvas.seedSampleDemoIfEmpty();
        }
        suppressTextDirty = false;
        markCleanBaseline();
    }

    void markCleanBaseline() {
        baselineSignature = computeSignature();
        dirtyDot.setVisibility(View.GONE);
    }

    boolean isDirty() {
        return !computeSignature().equals(baselineSignature);
    }

    /**
     * Concatenates the title, each row's kind and text in order, questions, summary and the canvas
     * JSON, with separators. Changing only a row's kind, reordering rows, or any sketch change all
     * alter the signature. It is rebuilt on every isDirty call.
     */
    String computeSignature() {
        StringBuilder sb = new StringBuilder();
        sb.append(titleInput.getText().toString());
        for (NoteRow row : noteRows) {
            sb.append('|').append(row.kind).append(':').append(row.input.getText().toString());
        }
        sb.append("||Q:").append(questionsInput.getText().toString());
        sb.append("||S:").append(summaryInput.getText().toString());
        sb.append("||K:").append(canvas.toJsonString());
        return sb.toString();
    }

    String getSectionTitle() {
        return titleInput.getText().toString();
    }

    String getQuestionsText() {
        return questionsInput.getText().toString();
    }

    String getSummaryText() {
        return summaryInput.getText().toString();
    }

    JSONArray getSketchesJson() {
        return canvas.toJsonArray();
    }

    /**
     * Returns texts in row order, index-aligned with getNoteKinds.
     */
    List<String> getNoteTexts() {
        List<String> out = new ArrayList<>(noteRows.size());
        for (NoteRow row : noteRows) out.add(row.input.getText().toString());
        return out;
    }

    List<String> getNoteKinds() {
        List<String> out = new ArrayList<>(noteRows.size());
        for (NoteRow row : noteRows) out.add(row.kind);
        return out;
    }

    /**
     * Unlike the loaders, this runs without suppression, so the new row marks the editor dirty and
     * notifies the host.
     */
    void appendNoteFromExternal(String text, String kind) {
        addNoteRow(text, kind, -1);
        notifyDirty();
    }

    /**
     * Cancels any pending hide and any running fade, so a new message restarts at full opacity
     * with a fresh 2500 ms timer. Null or blank text is ignored.
     */
    void showQuickFeedback(String text) {
        if (text == null || text.trim().isEmpty()) return;
        mainHandler.removeCallbacks(hideQuickToast);
        quickToastPill.animate().cancel();
        quickToastPill.setText(text);
        quickToastPill.setAlpha(1f);
        quickToastPill.setVisibility(View.VISIBLE);
        mainHandler.postDelayed(hideQuickToast, 2500);
    }

    private void notifyDirty() {
        if (suppressTextDirty) return;
        dirtyDot.setVisibility(isDirty() ? View.VISIBLE : View.GONE);
        actions.onContentDirtyChanged();
    }

    /**
     * Sets the bar's vertical translation inside the canvas layer. If either view is not yet
     * measured, the work is posted to run after layout.
     */
    private void positionSelectionBar(View bar, RectF bounds) {
        if (bounds == null) return;
        Runnable position = () -> {
            int h = canvasLayer.getHeight();
            int barH = bar.getHeight();
            // The posted runnable runs once; if the layer still has no height, positioning is
            // simply abandoned.
            if (h <= 0) return;
            if (barH <= 0) barH = dp(42);
            // Prefer placing the bar above the selection; fall back to below it
            float topRaw = bounds.top - barH - dp(30);
            if (topRaw < dp(46)) topRaw = bounds.bottom + dp(12);
            // maxTop keeps the bar 10dp above the layer's bottom. The outer max(46dp) still wins
            // on very short layers, so the bar never rises above 46dp.
            float maxTop = Math.max(dp(46), h - barH - dp(10));
            float top = Math.max(dp(46), Math.min(maxTop, topRaw));
            bar.setTranslationY(top);
        };
        if (bar.getHeight() > 0 && canvasLayer.getHeight() > 0) position.run();
        else bar.post(position);
    }

    /**
     * Dock indices: 0 select, 1 pen, 2 shapes, 3 quick insert, 4 eraser. Other values do nothing.
     */
    private void onDockTap(int index) {
        if (index == 0) {
            closeAllPopovers();
            canvas.setTool(SketchEditorCanvas.Tool.SELECT);
            refreshDockUi();
            return;
        }
        if (index == 1) {
            // The first tap switches to the pen and shows a hint. A tap while the pen or
            // highlighter is already active toggles the brush popover instead.
            boolean inkMode = canvas.getTool() == SketchEditorCanvas.Tool.PEN
                    || canvas.getTool() == SketchEditorCanvas.Tool.HIGHLIGHTER;
            if (!inkMode) {
                canvas.setTool(SketchEditorCanvas.Tool.PEN);
                closeAllPopovers();
                refreshDockUi();
                showQuickFeedback("مداد آزاد (برای تبدیل خودکار به شکل، انتهای خط نگه دار)");
            } else {
                togglePopover(1);
            }
            return;
        }
        if (index == 2) {
            togglePopover(2);
            return;
        }
        if (index == 3) {
            closeAllPopovers();
            openUnifiedQuickInsertSheet(0);
            return;
        }
        if (index == 4) {
            // The eraser follows the same two-tap pattern as the pen. The hint text depends on
            // whether the canvas eraser is in partial mode.
            boolean eraserMode = canvas.getTool() == SketchEditorCanvas.Tool.ERASER;
            if (!eraserMode) {
                canvas.setTool(SketchEditorCanvas.Tool.ERASER);
                closeAllPopovers();
                refreshDockUi();
                showQuickFeedback(canvas.isPartialEraser()
                        ? "پاک‌کن جزیی — لمس دوم برای تنظیمات"
                        : "حذف کل شکل — لمس دوم برای تنظیمات");
            } else {
                togglePopover(3);
            }
        }
    }

    /**
     * Tapping the open popover again closes everything; otherwise exactly one of the three panels
     * is shown and refreshed.
     */
    private void togglePopover(int popId) {
        if (activePopover == popId) {
            closeAllPopovers();
            return;
        }
        activePopover = popId;
        popoverHost.setVisibility(View.VISIBLE);
        brushPopover.setVisibility(popId == 1 ? View.VISIBLE : View.GONE);
        shapePopover.setVisibility(popId == 2 ? View.VISIBLE : View.GONE);
        eraserPopover.setVisibility(popId == 3 ? View.VISIBLE : View.GONE);
        if (popId == 1) refreshBrushPopoverUi();
        if (popId == 2) refreshShapePopoverUi();
        if (popId == 3) refreshEraserPopoverUi();
    }

    private void closeAllPopovers() {
        activePopover = 0;
        popoverHost.setVisibility(View.GONE);
        brushPopover.setVisibility(View.GONE);
        shapePopover.setVisibility(View.GONE);
        eraserPopover.setVisibility(View.GONE);
    }

    /**
     * Highlights whichever of the canvas or text mode buttons matches textMode, and clears the
     * background of the other.
     */
    private void refreshModeUi() {
        modeCanvasBtn.setBackground(!textMode
                ? SketchSurface.amberActive(activity, theme, 11, 945) : null);
        modeCanvasBtn.setTextColor(!textMode ? terra : ink);
        modeTextBtn.setBackground(textMode
                ? SketchSurface.amberActive(activity, theme, 11, 946) : null);
        modeTextBtn.setTextColor(textMode ? terra : ink);
    }

    /**
     * Fades out over 220 ms and only then sets the pill to GONE. showQuickFeedback cancels this
     * animation when a new message arrives.
     */
    private final Runnable hideQuickToast = () -> {
        if (quickToastPill != null) {
            quickToastPill.animate().alpha(0f).setDuration(220)
                    .withEndAction(() -> quickToastPill.setVisibility(View.GONE)).start();
        }
    };
}
