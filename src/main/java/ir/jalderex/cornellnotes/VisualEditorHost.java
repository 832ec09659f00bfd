/*
 * Holds the state of a lesson page editor that stacks a sketch canvas layer and a scrolling text
 * layer, together with its toolbar, page stepper, selection bar, popovers and bottom dock.
 * Everything about lessons, saving, page navigation and audio goes through the HostActions
 * callback supplied by the owner. Note lines are tracked as NoteRow entries. A Persian integer
 * formatter and a main-thread Handler are shared across the editor.
 */
package ir.jalderex.cornellnotes;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.json.JSONObject;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.Gravity;
import org.json.JSONArray;
import android.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.Toast;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;

final class VisualEditorHost {

    /**
     * Split between queries the editor makes to read the active lesson, section and language, and
     * notifications it sends when the user asks for save, preview, paging, restore, rewrite or
     * audio actions.
     */
    interface HostActions {
        JSONObject getActiveLesson();
        int getActiveSectionIndex();
        boolean isEnglishNotes();
        boolean canRestoreOriginal();
        void onOpenLessonHub(boolean forceManage);

        void onSaveRequested();
        void onPreviewRequested();

        void onBackRequested();

        void onPrevPageRequested();

        void onNextPageRequested();

        void onAddPageRequested();

        void onRestoreOriginalRequested();
        void onUndoSectionRevisionRequested();
        void onRewriteSectionRequested();
        void onContentDirtyChanged();

        /**
         * Searches saved lessons by a query string and returns archive entries; loadLessonById
         * then fetches a single lesson as JSON.
         */
        List<LessonArchive.Entry> listSavedLessons(String query);
        JSONObject loadLessonById(String lessonId);

        void onCreateNewHandoutRequested();

        void onOpenAttachmentsRequested();

        void onAudioEvidenceRequested();

        /**
         * Receives a position in seconds, as a double, so playback can start part-way through a
         * second.
         */
        void onPlayEvidenceAt(double seconds);
    }
    /**
     * Groups the views of one note line with its kind, which defaults to "note", and an audio time
     * that starts at -1 rather than at a real seconds position.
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
    private final float density;
    /**
     * Formats integers with the fa-IR locale's digits and grouping, so displayed numbers follow
     * that locale and not the device default.
     */
    private final NumberFormat digits = NumberFormat.getIntegerInstance(new java.util.Locale("fa", "IR"));
    /**
     * Bound to the main looper, so any Runnable posted to it, such as hideQuickToast, runs on the
     * UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean figureStudioMode = false;
    private boolean contextHasText = false;
    private String contextSectionTitle = "";
    private String contextExcerptAbove = "";
    private String contextSummaryBelow = "";
    /**
     * The dock buttons and their labels are parallel arrays of five, matched by index.
     */
    private final View[] dockButtons = new View[5];
    private final TextView[] dockLabels = new TextView[5];
    /**
     * Opaque ARGB palette. swatchViews and shapeSwatchViews are sized from it so that their
     * indices line up with the palette, and activeSwatchIdx, starting at 0, selects the first
     * colour.
     */
    private static final int[] SWATCHES = {
            0xFF192A4C, 0xFF4A78C2, 0xFF3E8E6E, 0xFFF3B84A,
            0xFFE67E22, 0xFFC3491B, 0xFF7D5BA6
    };
    private final int ink;
    private final int terra;
    private final LinearLayout root;
    private final LinearLayout targetPill;
    private final View dirtyDot;
    private final TextView targetTitleView;
    private final JazveIcon targetChevron;
    private TextView switchChip;
    private final TextView undoBtn;
    private final TextView redoBtn;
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
    /**
     * Unlike the other views, this field is neither final nor private, so other classes in the
     * package can reach or replace the canvas.
     */
    SketchEditorCanvas canvas;
    private final TextView contextToggleChip;
    private final TextView audioChip;
    private final TextView zoomChip;
    private final TextView[] swatchViews = new TextView[SWATCHES.length];
    private final TextView[] shapeSwatchViews = new TextView[SWATCHES.length];
    private final HorizontalScrollView selectionBarScroll;
    private final LinearLayout selectionBar;
    private final TextView selEditBtn;
    private final TextView selTagBtn;
    private final TextView selRotateBtn;
    private final TextView selLockBtn;
    private final TextView selRestoreEraseBtn;
    private LinearLayout quickColorStrip;
    private TextView quickToastPill;
    // Fades out the quick toast pill and hides it once the fade ends.
    private final Runnable hideQuickToast = () -> {
        // Guards against the pill not having been built yet. The view is hidden only after the 220
        // ms fade finishes, and its alpha stays at 0 after that.
        if (quickToastPill != null) {
            quickToastPill.animate().alpha(0.0F).setDuration(220L)
                    .withEndAction(() -> quickToastPill.setVisibility(View.GONE))
                    .start();
        }
    };
    private final FrameLayout popoverHost;
    private final LinearLayout brushPopover;
    private final TextView penModeBtn;
    private final TextView hiModeBtn;
    private final TextView autoShapeToggle;
    /**
     * Holds four brush preset views, shown alongside the brush preview, the size label and the
     * seek bar.
     */
    private final TextView[] brushPresetViews = new TextView[4];
    private final SketchEditorCanvas.BrushPreview brushPreview;
    private final TextView brushValLbl;
    private final SeekBar brushSeekBar;
    private final LinearLayout shapePopover;
    private final TextView keepToolToggle;
    private final LinearLayout eraserPopover;
    private final TextView erPartialBtn;
    private final TextView erWholeBtn;
    private final SketchEditorCanvas.BrushPreview eraserPreview;
    private final SeekBar eraserSeekBar;
    private final ScrollView textLayer;
    /**
     * These inputs, like notesContainer and noteRows, are package-visible, so other classes in the
     * package can read and fill the text layer directly.
     */
    final EditText titleInput;
    final EditText questionsInput;
    final EditText summaryInput;
    final LinearLayout notesContainer;
    private final LinearLayout bottomDock;
    private final View penColorDot;
    private boolean textMode = false;
    private int activePopover = 0;
    private int activeSwatchIdx = 0;
    final List<NoteRow> noteRows = new ArrayList<>();
    private boolean suppressTextDirty = false;
    private String baselineSignature = "";
    VisualEditorHost(Activity host, JazveTheme tm, HostActions hostActions) {
        activity = host;
        theme = tm;
        actions = hostActions;
        ui = new JazveViews(host, tm);
        density = host.getResources().getDisplayMetrics().density;
        // Screen width in dp decides the compact layout. For example, 1080 px at density 2.75
        // gives 392.7, which rounds to 393; that is under 420, so the layout is compact. The max
        // with 1 keeps a density below 1, or zero, from inflating the result or dividing by zero.
        int screenDp = Math.round(host.getResources().getDisplayMetrics().widthPixels / Math.max(1f, density));
        boolean compact = screenDp < 420;
        ink = tm.dark ? tm.ink : 0xFF192A4C;
        terra = tm.dark ? tm.accent : 0xFFC3491B;

        root = ui.column();
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setBackgroundColor(tm.dark ? tm.background : 0xFFF7F4EA);

        // Chip, icon and gap sizes shrink on compact screens so the top bar fits more often before
        // it needs to scroll.
        int chip = dp(compact ? 32 : 36);
        int icon = dp(compact ? 36 : 42);
        int gap = dp(compact ? 2 : 4);

        // ── Top bar ────────────────────────────────────────────────────
        HorizontalScrollView topBarScroll = new HorizontalScrollView(host);
        topBarScroll.setHorizontalScrollBarEnabled(false);
        topBarScroll.setFillViewport(true);
        topBarScroll.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        topBarScroll.setBackgroundColor(tm.dark ? tm.surface : 0xFFF7F4EA);

        LinearLayout topBar = ui.row();
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setPadding(dp(compact ? 6 : 8), dp(5), dp(compact ? 6 : 8), dp(5));
        topBar.setBackgroundColor(tm.dark ? tm.surface : 0xFFF7F4EA);
        View backBtn = ui.iconButton(JazveIcon.Kind.ARROW, "بازگشت", actions::onBackRequested);
        // Flips the arrow icon horizontally so it points toward the back direction in this
        // right-to-left bar.
        backBtn.setScaleX(-1f);
        JazveMotion.attachTactilePress(backBtn, 0.9f, true);
        topBar.addView(backBtn, new LinearLayout.LayoutParams(icon, icon));

        // Target pill: dirty dot, title, optional switch chip and chevron.
        targetPill = ui.row();
        targetPill.setGravity(Gravity.CENTER_VERTICAL);
        targetPill.setBackground(SketchSurface.card(host, tm, 14, 901));
        targetPill.setPadding(dp(compact ? 7 : 10), dp(6), dp(compact ? 7 : 10), dp(6));
        targetPill.setMinimumWidth(dp(compact ? 96 : 140));
        dirtyDot = new View(host);
        dirtyDot.setBackground(ui.shape(terra, 4));
        // Starts hidden; nothing in the constructor shows it.
        dirtyDot.setVisibility(View.GONE);
        LinearLayout.LayoutParams dotLp = new LinearLayout.LayoutParams(dp(7), dp(7));
        dotLp.setMarginEnd(dp(5));
        targetPill.addView(dirtyDot, dotLp);
        targetTitleView = ui.text("تخته بصری آزاد", compact ? 11f : 11.5f, true);
        targetTitleView.setTextColor(ink);
        targetTitleView.setSingleLine(true);
        targetTitleView.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 lets the title take all leftover pill width and ellipsize at
        // its end, rather than pushing the optional chip and the chevron out of the pill.
        targetPill.addView(targetTitleView, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        // The switch chip is only shown on wider screens.
        if (!compact) {
            switchChip = ui.text("اتصال به جزوه", 9.8f, true);
            switchChip.setTextColor(terra);
            switchChip.setBackground(SketchSurface.amberActive(host, tm, 9, 908));
            switchChip.setPadding(dp(7), dp(2), dp(7), dp(2));
            switchChip.setSingleLine(true);
            LinearLayout.LayoutParams switchLp = new LinearLayout.LayoutParams(-2, -2);
            switchLp.setMarginStart(dp(6));
            targetPill.addView(switchChip, switchLp);
        }
        targetChevron = new JazveIcon(host, JazveIcon.Kind.CHEVRON_DOWN, terra);
        LinearLayout.LayoutParams chevLp = new LinearLayout.LayoutParams(dp(14), dp(14));
        chevLp.setMarginStart(dp(3));
        targetPill.addView(targetChevron, chevLp);
        JazveMotion.attachTactilePress(targetPill, 0.97f, true);
        // Closes any open popover first, so it does not stay floating over the dialog or the hub
        // that opens next.
        targetPill.setOnClickListener(v -> {
            closeAllPopovers();
            if (figureStudioMode) {
                openContextPreviewDialog();
            } else {
                actions.onOpenLessonHub(false);
            }
        });
        // The pill takes the remaining top-bar width (weight 1) at a fixed 36dp height, between
        // the back button and the action chips.
        LinearLayout.LayoutParams pillLp = new LinearLayout.LayoutParams(0, dp(36), 1f);
        pillLp.setMarginStart(dp(compact ? 3 : 4));
        pillLp.setMarginEnd(dp(compact ? 4 : 6));
        topBar.addView(targetPill, pillLp);

        // Undo and redo read the canvas field at tap time. They start dimmed; onHistoryChanged
        // later sets both their alpha and their enabled state from the canvas history.
        undoBtn = topActionChip("↶", "برگشت", () -> canvas.undo());
        redoBtn = topActionChip("↷", "جلو", () -> canvas.redo());
        undoBtn.setAlpha(0.38f);
        redoBtn.setAlpha(0.38f);
        LinearLayout.LayoutParams undoLp = new LinearLayout.LayoutParams(chip, chip);
        undoLp.setMarginEnd(gap);
        topBar.addView(undoBtn, undoLp);
        LinearLayout.LayoutParams redoLp = new LinearLayout.LayoutParams(chip, chip);
        redoLp.setMarginEnd(gap);
        topBar.addView(redoBtn, redoLp);

        previewChip = ui.text("مشاهده", compact ? 10.5f : 11f, true);
        previewChip.setTextColor(ink);
        previewChip.setGravity(Gravity.CENTER);
        previewChip.setSingleLine(true);
        previewChip.setBackground(SketchSurface.card(host, tm, 13, 909));
        previewChip.setPadding(dp(compact ? 7 : 9), dp(5), dp(compact ? 7 : 9), dp(5));
        JazveMotion.attachTactilePress(previewChip, 0.94f, true);
        // Preview, and save below, close any open popover before handing control to the host.
        previewChip.setOnClickListener(v -> {
            closeAllPopovers();
            actions.onPreviewRequested();
        });
        LinearLayout.LayoutParams previewLp = new LinearLayout.LayoutParams(-2, chip);
        previewLp.setMarginEnd(gap);
        topBar.addView(previewChip, previewLp);

        // The overflow button opens the more-options sheet directly, without closing popovers
        // first.
        moreBtn = ui.iconButton(JazveIcon.Kind.MORE, "گزینه‌های بیشتر", this::openMoreMenuSheet);
        LinearLayout.LayoutParams moreLp = new LinearLayout.LayoutParams(chip, chip);
        moreLp.setMarginEnd(gap);
        topBar.addView(moreBtn, moreLp);

        saveBtn = ui.text("ذخیره", compact ? 11.2f : 12f, true);
        saveBtn.setTextColor(0xFFFFFFFF);
        saveBtn.setGravity(Gravity.CENTER);
        saveBtn.setSingleLine(true);
        saveBtn.setBackground(SketchSurface.ctaPill(host, tm, 16, 902));
        saveBtn.setPadding(dp(compact ? 9 : 12), dp(6), dp(compact ? 9 : 12), dp(6));
        JazveMotion.attachTactilePress(saveBtn, 0.94f, true);
        saveBtn.setOnClickListener(v -> {
            closeAllPopovers();
            actions.onSaveRequested();
        });
        topBar.addView(saveBtn, new LinearLayout.LayoutParams(-2, dp(36)));
        topBarScroll.addView(topBar, new FrameLayout.LayoutParams(-1, -2));
        // Runs after layout, when widths are known. If the bar is wider than its scroller, it
        // jumps to the right edge, which in this right-to-left row holds the first-added back
        // button and title pill.
        topBarScroll.post(() -> {
            if (topBar.getWidth() > topBarScroll.getWidth())
                topBarScroll.fullScroll(View.FOCUS_RIGHT);
        });
        root.addView(topBarScroll, new LinearLayout.LayoutParams(-1, -2));

        // ── Mode segmented control + page step ─────────────────────────
        modeScroll = new HorizontalScrollView(host);
        modeScroll.setHorizontalScrollBarEnabled(false);
        modeScroll.setFillViewport(true);
        modeScroll.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        LinearLayout modeRow = ui.row();
        modeRow.setGravity(Gravity.CENTER_VERTICAL);
        modeRow.setPadding(dp(compact ? 8 : 10), dp(2), dp(compact ? 8 : 10), dp(6));

        LinearLayout modeSwitch = ui.row();
        modeSwitch.setBackground(SketchSurface.card(host, tm, 14, 903));
        modeSwitch.setPadding(dp(3), dp(3), dp(3), dp(3));
        modeCanvasBtn = ui.text("تخته و اشکال", compact ? 11f : 11.5f, true);
        modeCanvasBtn.setGravity(Gravity.CENTER);
        modeCanvasBtn.setSingleLine(true);
        modeCanvasBtn.setPadding(dp(compact ? 9 : 12), dp(5), dp(compact ? 9 : 12), dp(5));
        JazveIcon.setStartIcon(modeCanvasBtn, JazveIcon.Kind.EDIT, terra, 14, 4);
        // Each segment calls setTextMode with the layer it selects: false for the canvas layer,
        // true for the text layer.
        modeCanvasBtn.setOnClickListener(v -> setTextMode(false));
        modeTextBtn = ui.text("متن و فرمول", compact ? 11f : 11.5f, true);
        modeTextBtn.setGravity(Gravity.CENTER);
        modeTextBtn.setSingleLine(true);
        modeTextBtn.setPadding(dp(compact ? 9 : 12), dp(5), dp(compact ? 9 : 12), dp(5));
        JazveIcon.setStartIcon(modeTextBtn, JazveIcon.Kind.STUDY_BOOK, ink, 14, 4);
        modeTextBtn.setOnClickListener(v -> setTextMode(true));
        modeSwitch.addView(modeCanvasBtn, new LinearLayout.LayoutParams(-2, -2));
        modeSwitch.addView(modeTextBtn, new LinearLayout.LayoutParams(-2, -2));
        modeRow.addView(modeSwitch, new LinearLayout.LayoutParams(-2, -2));
        // A weighted empty spacer pushes the page stepper to the far end of the mode row.
        modeRow.addView(new View(host), new LinearLayout.LayoutParams(0, 1, 1f));

        pageStepWrap = ui.row();
        pageStepWrap.setGravity(Gravity.CENTER_VERTICAL);
        // The page stepper starts hidden. Its counter label doubles as a button that opens the
        // lesson hub.
        pageStepWrap.setVisibility(View.GONE);
        prevPageBtn = stepChip("‹", "صفحه قبلی", actions::onPrevPageRequested);
        pageCounterLbl = ui.text("۱/۱", 11f, true);
        pageCounterLbl.setTextColor(ink);
        pageCounterLbl.setSingleLine(true);
        pageCounterLbl.setPadding(dp(7), dp(4), dp(7), dp(4));
        pageCounterLbl.setOnClickListener(v -> actions.onOpenLessonHub(false));
        nextPageBtn = stepChip("›", "صفحه بعدی", actions::onNextPageRequested);
        TextView addPageBtn = stepChip("+", "صفحه جدید", actions::onAddPageRequested);
        // The add-page chip is tinted with the accent color to set it apart from the previous and
        // next arrows.
        addPageBtn.setTextColor(terra);
        pageStepWrap.addView(prevPageBtn, new LinearLayout.LayoutParams(dp(30), dp(30)));
        pageStepWrap.addView(pageCounterLbl);
        pageStepWrap.addView(nextPageBtn, new LinearLayout.LayoutParams(dp(30), dp(30)));
        LinearLayout.LayoutParams addPageLp = new LinearLayout.LayoutParams(dp(30), dp(30));
        addPageLp.setMarginStart(dp(4));
        pageStepWrap.addView(addPageBtn, addPageLp);
        modeRow.addView(pageStepWrap);
        modeScroll.addView(modeRow, new FrameLayout.LayoutParams(-1, -2));
        root.addView(modeScroll, new LinearLayout.LayoutParams(-1, -2));

        // ── Content frame: canvas layer and text layer stack here. ─────
        FrameLayout contentFrame = new FrameLayout(host);

        // Canvas layer
        canvasLayer = new FrameLayout(host);
        // The canvas fills its layer. Everything added to canvasLayer after it (chips, zoom chip,
        // selection bar, toast, popovers) is drawn on top of it, in the order added.
        canvas = new SketchEditorCanvas(host);
        canvas.setDarkTheme(tm.dark);
        canvasLayer.addView(canvas, new FrameLayout.LayoutParams(-1, -1));

        // Floating chips over canvas (top start)
        LinearLayout chipRow = ui.row();
        chipRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView layersChip = ui.text("لایه‌ها و کاغذ", 10.8f, true);
        layersChip.setTextColor(ink);
        layersChip.setBackground(SketchSurface.card(host, tm, 13, 904));
        layersChip.setPadding(dp(10), dp(6), dp(10), dp(6));
        JazveIcon.setStartIcon(layersChip, JazveIcon.Kind.STACK, ink, 14, 4);
        layersChip.setOnClickListener(v -> {
            closeAllPopovers();
            openLayersAndPaperSheet();
        });
        chipRow.addView(layersChip);
        contextToggleChip = ui.text("جایگاه در جزوه", 10.8f, true);
        contextToggleChip.setTextColor(terra);
        contextToggleChip.setBackground(SketchSurface.amberActive(host, tm, 13, 908));
        contextToggleChip.setPadding(dp(10), dp(6), dp(10), dp(6));
        JazveIcon.setStartIcon(contextToggleChip, JazveIcon.Kind.STUDY_BOOK, terra, 13, 4);
        // The context and audio chips start hidden. The context chip opens the same preview dialog
        // that the target pill opens in figure studio mode.
        contextToggleChip.setVisibility(View.GONE);
        contextToggleChip.setOnClickListener(v -> {
            closeAllPopovers();
            openContextPreviewDialog();
        });
        LinearLayout.LayoutParams contextLp = new LinearLayout.LayoutParams(-2, -2);
        contextLp.setMarginStart(dp(6));
        chipRow.addView(contextToggleChip, contextLp);
        audioChip = ui.text("▶ ارجاع صوتی", 10.8f, true);
        audioChip.setTextColor(terra);
        audioChip.setBackground(SketchSurface.amberActive(host, tm, 13, 905));
        audioChip.setPadding(dp(10), dp(6), dp(10), dp(6));
        JazveIcon.setStartIcon(audioChip, JazveIcon.Kind.HEADPHONES, terra, 13, 4);
        audioChip.setVisibility(View.GONE);
        audioChip.setOnClickListener(v -> actions.onAudioEvidenceRequested());
        LinearLayout.LayoutParams audioLp = new LinearLayout.LayoutParams(-2, -2);
        audioLp.setMarginStart(dp(6));
        chipRow.addView(audioChip, audioLp);
        // Anchored to the top start corner, which in this right-to-left layout resolves to the top
        // right; the zoom chip takes the opposite corner.
        FrameLayout.LayoutParams chipLp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START);
        chipLp.topMargin = dp(8);
        chipLp.setMarginStart(dp(10));
        canvasLayer.addView(chipRow, chipLp);

        zoomChip = ui.text("۱۰۰٪ ✕", 10.8f, true);
        zoomChip.setTextColor(0xFFFFFFFF);
        zoomChip.setBackground(ui.shape(0xDD192A4C, 13));
        zoomChip.setPadding(dp(10), dp(5), dp(10), dp(5));
        zoomChip.setVisibility(View.GONE);
        // Stays hidden at 100%. onViewportChanged shows it with the current percentage, and
        // tapping it resets the zoom.
        zoomChip.setOnClickListener(v -> canvas.resetZoom());
        FrameLayout.LayoutParams zoomLp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END);
        zoomLp.topMargin = dp(8);
        zoomLp.setMarginEnd(dp(10));
        canvasLayer.addView(zoomChip, zoomLp);

        // Selection bar + quick color strip (tags are handled in the bar itself).
        LinearLayout selectionWrap = ui.column();
        selectionWrap.setGravity(Gravity.CENTER_HORIZONTAL);
        selectionBarScroll = new HorizontalScrollView(host);
        selectionBarScroll.setHorizontalScrollBarEnabled(false);
        selectionBarScroll.setBackground(SketchSurface.card(host, tm, 16, 906));
        selectionBarScroll.setElevation(dp(4));
        selectionBar = ui.row();
        selectionBar.setGravity(Gravity.CENTER_VERTICAL);
        selectionBar.setPadding(dp(6), dp(4), dp(6), dp(4));
        // Selection actions act on whatever the canvas has selected at tap time. Which of them are
        // visible is decided per item in onSelectionChanged.
        selEditBtn = pillAction("ویرایش", ink, () -> openEditForItem(canvas.getSelected()));
        // The color button only toggles the quick strip. quickColorStrip is assigned a few lines
        // below, which works because the lambda reads the field when tapped.
        TextView selColorBtn = pillAction("رنگ", ink, () -> quickColorStrip.setVisibility(
                quickColorStrip.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        selTagBtn = pillAction("برچسب +", 0xFF3E8E6E, () -> openTagDialog(null, canvas.getSelected()));
        TextView selForwardBtn = pillAction("⬆ جلو", ink, () -> canvas.bringSelectedForward());
        TextView selBackwardBtn = pillAction("⬇ عقب", ink, () -> canvas.sendSelectedBackward());
        selRotateBtn = pillAction("↻ ۹۰°", ink, () -> canvas.rotateSelectedBy(90));
        TextView selDuplicateBtn = pillAction("تکثیر", ink, () -> canvas.duplicateSelected());
        // Lock toggles on the canvas; the label flips between lock and unlock each time the
        // selection is reported again.
        selLockBtn = pillAction("قفل", ink, () -> canvas.toggleSelectedLock());
        selRestoreEraseBtn = pillAction("بازگردانی پاک‌شده", 0xFF4A78C2, () -> canvas.clearSelectedErases());
        TextView selDeleteBtn = pillAction("حذف", terra, () -> canvas.deleteSelected());
        selectionBar.addView(selEditBtn);
        selectionBar.addView(selColorBtn);
        selectionBar.addView(selTagBtn);
        selectionBar.addView(selForwardBtn);
        selectionBar.addView(selBackwardBtn);
        selectionBar.addView(selRotateBtn);
        selectionBar.addView(selDuplicateBtn);
        selectionBar.addView(selLockBtn);
        selectionBar.addView(selRestoreEraseBtn);
        selectionBar.addView(selDeleteBtn);
        selectionBarScroll.addView(selectionBar);
        selectionWrap.addView(selectionBarScroll);

        quickColorStrip = ui.row();
        quickColorStrip.setGravity(Gravity.CENTER);
        quickColorStrip.setBackground(SketchSurface.card(host, tm, 14, 907));
        quickColorStrip.setPadding(dp(8), dp(6), dp(8), dp(6));
        quickColorStrip.setElevation(dp(4));
        quickColorStrip.setVisibility(View.GONE);
        // One dot per palette entry; tapping a dot applies that swatch and closes the strip. The
        // last dot gets no end margin, so the strip's padding stays even.
        for (int i = 0; i < SWATCHES.length; i++) {
            View dot = new View(host);
            dot.setBackground(ui.bordered(SWATCHES[i], 0x55192A4C, 1.4f, 14));
            int idx = i;
            dot.setOnClickListener(v -> {
                selectSwatch(idx);
                quickColorStrip.setVisibility(View.GONE);
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(26), dp(26));
            if (i < SWATCHES.length - 1) lp.setMarginEnd(dp(7));
            quickColorStrip.addView(dot, lp);
        }
        selectionWrap.addView(quickColorStrip, ui.margin(5));
        // The whole wrap, bar plus strip, starts hidden and is shown only when the canvas reports
        // a non-null selection.
        selectionWrap.setVisibility(View.GONE);
        FrameLayout.LayoutParams selLp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        selLp.topMargin = 0;
        canvasLayer.addView(selectionWrap, selLp);

        // Contextual feedback toast
        quickToastPill = ui.text("", 11f, true);
        // Starts empty and hidden at the bottom center of the canvas; showQuickFeedback fills it
        // with hint and feedback messages.
        quickToastPill.setTextColor(0xFFFFFFFF);
        quickToastPill.setBackground(ui.shape(0xDD192A4C, 14));
        quickToastPill.setPadding(dp(12), dp(6), dp(12), dp(6));
        quickToastPill.setVisibility(View.GONE);
        FrameLayout.LayoutParams toastLp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        toastLp.bottomMargin = dp(10);
        canvasLayer.addView(quickToastPill, toastLp);

        // Popover host (brush / shape / eraser) — shown above the dock.
        popoverHost = new FrameLayout(host);
        // The popover host sits at the bottom of the canvas layer. The three popovers are all
        // added to it with bottom gravity, so they share the same slot just above the dock.
        popoverHost.setPadding(dp(10), 0, dp(10), dp(8));
        popoverHost.setVisibility(View.GONE);

        brushPopover = ui.column();
        brushPopover.setBackground(SketchSurface.card(host, tm, 18, 910));
        brushPopover.setPadding(dp(12), dp(10), dp(12), dp(10));
        brushPopover.setElevation(dp(6));
        LinearLayout brushModeRow = ui.row();
        brushModeRow.setGravity(Gravity.CENTER_VERTICAL);
        // Pen and highlighter switch the canvas tool, then refresh both the popover toggles and
        // the dock, since the dock tile reflects the current tool.
        penModeBtn = toggleChip("مداد آزاد", true, () -> {
            canvas.setTool(SketchEditorCanvas.Tool.PEN);
            refreshBrushPopoverUi();
            refreshDockUi();
        });
        hiModeBtn = toggleChip("هایلایتر", false, () -> {
            canvas.setTool(SketchEditorCanvas.Tool.HIGHLIGHTER);
            refreshBrushPopoverUi();
            refreshDockUi();
        });
        autoShapeToggle = toggleChip("اصلاح خودکار شکل ✓", true, () -> {
            // Flips the canvas flag from its current value instead of tracking state here, so the
            // canvas stays the single source of truth.
            canvas.setAutoShapeEnabled(!canvas.isAutoShapeEnabled());
            refreshBrushPopoverUi();
        });
        LinearLayout.LayoutParams penLp = new LinearLayout.LayoutParams(0, -2, 1f);
        penLp.setMarginEnd(dp(5));
        LinearLayout.LayoutParams hiLp = new LinearLayout.LayoutParams(0, -2, 1f);
        hiLp.setMarginEnd(dp(5));
        brushModeRow.addView(penModeBtn, penLp);
        brushModeRow.addView(hiModeBtn, hiLp);
        brushModeRow.addView(autoShapeToggle, new LinearLayout.LayoutParams(0, -2, 1.35f));
        brushPopover.addView(brushModeRow);

        LinearLayout brushSizeRow = ui.row();
        brushSizeRow.setGravity(Gravity.CENTER_VERTICAL);
        brushPreview = new SketchEditorCanvas.BrushPreview(host);
        brushPreview.setBackground(SketchSurface.card(host, tm, 10, 911));
        LinearLayout.LayoutParams prevLp = new LinearLayout.LayoutParams(dp(74), dp(32));
        prevLp.setMarginEnd(dp(8));
        brushSizeRow.addView(brushPreview, prevLp);
        brushValLbl = ui.text("۳.۲", 11f, true);
        brushValLbl.setTextColor(ink);
        brushValLbl.setMinWidth(dp(28));
        brushValLbl.setGravity(Gravity.CENTER);
        brushSizeRow.addView(brushValLbl);
        brushSeekBar = new SeekBar(host);
        // Size maps linearly from progress as 1.2 + 0.8 × progress dp, so the range 0 to 20 covers
        // 1.2 to 17.2 dp. Progress is set before the listener is attached, so this initial value
        // fires no callback.
        brushSeekBar.setMax(20);
        brushSeekBar.setProgress(3);
        brushSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                float sizeDp = 1.2f + progress * 0.8f;
                // Only user drags push the size to the canvas. Programmatic changes such as a
                // preset tap still refresh the label, preview and preset highlight here. For
                // example, progress 10 gives 1.2 + 8.0 = 9.2 dp.
                if (fromUser) canvas.setStrokeDp(sizeDp, false);
                brushValLbl.setText(formatOneDecimal(sizeDp));
                brushPreview.update(canvas.getColor(), sizeDp, false);
                paintSizePresets();
            }
            // Brackets each drag with beginStrokeEdit and endStrokeEdit, around the many
            // setStrokeDp calls in between.
            @Override public void onStartTrackingTouch(SeekBar bar) { canvas.beginStrokeEdit(); }
            @Override public void onStopTrackingTouch(SeekBar bar) { canvas.endStrokeEdit(); }
        });
        brushSizeRow.addView(brushSeekBar, new LinearLayout.LayoutParams(0, -2, 1f));
        brushPopover.addView(brushSizeRow, ui.margin(8));

        LinearLayout brushPresetRow = ui.row();
        String[] presetLabels = {"نازک", "عادی", "ضخیم", "پهن"};
        // Through the same formula as the seek bar, these progress values give 1.2, 3.6, 6.8 and
        // 12.4 dp.
        int[] presetProgress = {0, 3, 7, 14};
        for (int i = 0; i < 4; i++) {
            TextView preset = ui.text(presetLabels[i], 10.5f, true);
            preset.setGravity(Gravity.CENTER);
            preset.setPadding(dp(6), dp(5), dp(6), dp(5));
            int pIdx = i;
            preset.setOnClickListener(v -> {
                // setProgress fires onProgressChanged only when the value changes, and then with
                // fromUser false. Repeating the label, preview and highlight updates here covers a
                // preset that matches the current progress. Here the canvas receives the size with
                // true, unlike during drags.
                brushSeekBar.setProgress(presetProgress[pIdx]);
                float sizeDp = 1.2f + presetProgress[pIdx] * 0.8f;
                canvas.setStrokeDp(sizeDp, true);
                brushValLbl.setText(formatOneDecimal(sizeDp));
                brushPreview.update(canvas.getColor(), sizeDp, false);
                paintSizePresets();
            });
            brushPresetViews[i] = preset;
            LinearLayout.LayoutParams pLp = new LinearLayout.LayoutParams(0, -2, 1f);
            if (i < 3) pLp.setMarginEnd(dp(5));
            brushPresetRow.addView(preset, pLp);
        }
        brushPopover.addView(brushPresetRow, ui.margin(7));
        brushPopover.addView(buildSwatchRow(swatchViews), ui.margin(8));

        shapePopover = ui.column();
        shapePopover.setBackground(SketchSurface.card(host, tm, 18, 912));
        shapePopover.setPadding(dp(12), dp(10), dp(12), dp(10));
        shapePopover.setElevation(dp(6));
        LinearLayout shapeToolRow = ui.row();
        // shapeTools and shapeLabels are parallel arrays indexed together, and both must keep four
        // entries to match the loop.
        SketchEditorCanvas.Tool[] shapeTools = {
                SketchEditorCanvas.Tool.LINE, SketchEditorCanvas.Tool.ARROW,
                SketchEditorCanvas.Tool.RECT, SketchEditorCanvas.Tool.CIRCLE
        };
        String[] shapeLabels = {"─ خط / پیوند", "↗ فلش", "□ مستطیل", "○ دایره"};
        for (int i = 0; i < 4; i++) {
            SketchEditorCanvas.Tool shapeTool = shapeTools[i];
            TextView tile = ui.text(shapeLabels[i], 11f, true);
            tile.setTextColor(ink);
            tile.setGravity(Gravity.CENTER);
            tile.setBackground(SketchSurface.card(host, tm, 12, 913 + i));
            tile.setPadding(dp(4), dp(9), dp(4), dp(9));
            // Picking a shape closes the popover at once, so the next touch draws, refreshes the
            // dock, and shows the canvas hint for that tool.
            tile.setOnClickListener(v -> {
                canvas.setTool(shapeTool);
                closeAllPopovers();
                refreshDockUi();
                showQuickFeedback(SketchEditorCanvas.hintFor(shapeTool));
            });
            LinearLayout.LayoutParams tLp = new LinearLayout.LayoutParams(0, -2, 1f);
            if (i < 3) tLp.setMarginEnd(dp(5));
            shapeToolRow.addView(tile, tLp);
        }
        shapePopover.addView(shapeToolRow);
        // Flips the canvas keep-tool flag; the shape popover refresh then restyles this toggle to
        // match.
        keepToolToggle = toggleChip("قفل ابزار (رسم چند شکل پشت‌سرهم)", false, () -> {
            canvas.setKeepToolAfterDraw(!canvas.isKeepToolAfterDraw());
            refreshShapePopoverUi();
        });
        shapePopover.addView(keepToolToggle, ui.margin(8));
        shapePopover.addView(buildSwatchRow(shapeSwatchViews), ui.margin(8));

        eraserPopover = ui.column();
        eraserPopover.setBackground(SketchSurface.card(host, tm, 18, 918));
        eraserPopover.setPadding(dp(12), dp(10), dp(12), dp(10));
        eraserPopover.setElevation(dp(6));
        LinearLayout eraserModeRow = ui.row();
        // The two eraser buttons set the mode explicitly rather than toggling it, so tapping the
        // active one again leaves the canvas mode as it is.
        erPartialBtn = toggleChip("پاک‌کن جزیی (بخش‌بخش)", true, () -> {
            canvas.setPartialEraser(true);
            refreshEraserPopoverUi();
        });
        erWholeBtn = toggleChip("حذف کل شکل", false, () -> {
            canvas.setPartialEraser(false);
            refreshEraserPopoverUi();
        });
        LinearLayout.LayoutParams erPLp = new LinearLayout.LayoutParams(0, -2, 1.2f);
        erPLp.setMarginEnd(dp(6));
        eraserModeRow.addView(erPartialBtn, erPLp);
        eraserModeRow.addView(erWholeBtn, new LinearLayout.LayoutParams(0, -2, 1f));
        eraserPopover.addView(eraserModeRow);
        LinearLayout eraserSizeRow = ui.row();
        eraserSizeRow.setGravity(Gravity.CENTER_VERTICAL);
        eraserPreview = new SketchEditorCanvas.BrushPreview(host);
        eraserPreview.setBackground(SketchSurface.card(host, tm, 10, 919));
        LinearLayout.LayoutParams eprevLp = new LinearLayout.LayoutParams(dp(56), dp(32));
        eprevLp.setMarginEnd(dp(8));
        eraserSizeRow.addView(eraserPreview, eprevLp);
        eraserSeekBar = new SeekBar(host);
        eraserSeekBar.setMax(20);
        // Starts at progress 5, which the shared formula turns into 5.2 dp. As with the brush bar,
        // the value is set before the listener, so nothing fires.
        eraserSeekBar.setProgress(5);
        eraserSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                float sizeDp = 1.2f + progress * 0.8f;
                // Uses the same size formula, fromUser guard and setStrokeDp call as the brush
                // bar. The preview is drawn in the accent color with its eraser flag set.
                if (fromUser) canvas.setStrokeDp(sizeDp, false);
                eraserPreview.update(terra, sizeDp, true);
            }
            @Override public void onStartTrackingTouch(SeekBar bar) {}
            @Override public void onStopTrackingTouch(SeekBar bar) {}
        });
        eraserSizeRow.addView(eraserSeekBar, new LinearLayout.LayoutParams(0, -2, 1f));
        eraserPopover.addView(eraserSizeRow, ui.margin(8));
        TextView clearBoardBtn = ui.text("پاک‌کردن کل اشکال تخته", 11.5f, true);
        clearBoardBtn.setTextColor(terra);
        clearBoardBtn.setGravity(Gravity.CENTER);
        clearBoardBtn.setBackground(SketchSurface.card(host, tm, 12, 920));
        clearBoardBtn.setPadding(dp(10), dp(8), dp(10), dp(8));
        // Popovers close before the confirmation appears; confirmClearCanvas decides whether
        // anything is actually cleared.
        clearBoardBtn.setOnClickListener(v -> {
            closeAllPopovers();
            confirmClearCanvas();
        });
        eraserPopover.addView(clearBoardBtn, ui.margin(8));

        popoverHost.addView(brushPopover, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        popoverHost.addView(shapePopover, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        popoverHost.addView(eraserPopover, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        canvasLayer.addView(popoverHost, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

        // ── Study / text layer ─────────────────────────────────────────
        textLayer = new ScrollView(host);
        // The text layer starts hidden, so the canvas shows first; both layers fill the same
        // content frame.
        textLayer.setFillViewport(true);
        textLayer.setVisibility(View.GONE);
        LinearLayout textColumn = ui.column();
        textColumn.setPadding(dp(12), dp(8), dp(12), dp(24));

        LinearLayout paperColumn = ui.column();
        paperColumn.setBackground(SketchSurface.spiralPage(host, tm, 921));
        paperColumn.setPadding(dp(26), dp(14), dp(14), dp(16));
        TextView paperHeader = ui.text("عنوان و نکات این صفحه", 14.5f, true);
        paperHeader.setTextColor(ink);
        JazveIcon.setStartIcon(paperHeader, JazveIcon.Kind.STUDY_BOOK, terra, 17, 6);
        paperColumn.addView(paperHeader);
        TextView paperHint = ui.text("روی دکمهٔ «روی تخته ↗» کنار هر نکته یا فرمول بزن تا مستقیم روی تخته بصری بیاید.", 11f, false);
        paperHint.setTextColor(theme.muted);
        paperColumn.addView(paperHint, ui.margin(2));

        titleInput = ui.input("عنوان این بخش یا صفحه");
        titleInput.setSingleLine(true);
        // Every text field reports changes through notifyDirty, the same path that canvas item
        // mutations use.
        titleInput.addTextChangedListener(simpleWatcher(VisualEditorHost.this::notifyDirty));
        paperColumn.addView(titleInput, ui.margin(8));

        notesContainer = ui.column();
        paperColumn.addView(notesContainer, ui.margin(8));

        LinearLayout noteTypeRow = ui.row();
        String[] typeLabels = {"+ نکته", "+ فرمول fx", "+ تعریف", "+ مثال", "+ مهم ★"};
        // typeLabels and typeKinds are parallel: button i adds a row of kind typeKinds[i], so
        // reordering one without the other mislabels rows. Indices 1 and 4 use the accent color,
        // and index 1 also gets the highlighted background and extra width.
        String[] typeKinds = {"note", "formula", "definition", "example", "important"};
        for (int i = 0; i < typeLabels.length; i++) {
            TextView typeBtn = ui.text(typeLabels[i], 10.5f, true);
            typeBtn.setTextColor(i == 1 || i == 4 ? terra : ink);
            typeBtn.setGravity(Gravity.CENTER);
            typeBtn.setSingleLine(true);
            typeBtn.setBackground(i == 1
                    ? SketchSurface.amberActive(host, tm, 10, 922 + i)
                    : SketchSurface.card(host, tm, 10, 922 + i));
            typeBtn.setPadding(dp(4), dp(8), dp(4), dp(8));
            int k = i;
            typeBtn.setOnClickListener(v -> {
                // Adds an empty row of this kind with -1 as its index argument, focuses the last
                // row (guarded in case the list is empty), and marks the content dirty.
                addNoteRow("", typeKinds[k], -1);
                if (!noteRows.isEmpty()) noteRows.get(noteRows.size() - 1).input.requestFocus();
                notifyDirty();
            });
            LinearLayout.LayoutParams tLp = new LinearLayout.LayoutParams(0, -2, i == 1 ? 1.2f : 1f);
            if (i < typeLabels.length - 1) tLp.setMarginEnd(dp(4));
            noteTypeRow.addView(typeBtn, tLp);
        }
        paperColumn.addView(noteTypeRow, ui.margin(10));

        HorizontalScrollView symbolScroll = new HorizontalScrollView(host);
        symbolScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout symbolRow = ui.row();
        // Symbols are laid out left to right even though the rest of the screen is right-to-left.
        symbolRow.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        String[] symbols = {"∑", "∫", "√", "Δ", "π", "α", "β", "λ", "→", "⇌", "²", "³", "±", "≈", "°", "∞"};
        for (int i = 0; i < symbols.length; i++) {
            String symbol = symbols[i];
            TextView symbolTile = ui.text(symbol, 13.5f, true);
            symbolTile.setTextColor(ink);
            symbolTile.setBackground(SketchSurface.card(host, tm, 8, 930));
            symbolTile.setPadding(dp(10), dp(6), dp(10), dp(6));
            // Insert at the caret of the focused field, or append to the last note row.
            symbolTile.setOnClickListener(v -> {
                // getSelectionStart returns -1 when the field has no selection, so the caret is
                // clamped to 0. For example, with the caret at 3 in "a+b", the symbol lands at
                // index 3. The symbol is inserted without replacing any selected text, and when no
                // EditText is focused and there are no note rows, the tap does nothing.
                View focused = activity.getCurrentFocus();
                if (focused instanceof EditText) {
                    EditText input = (EditText) focused;
                    int caret = Math.max(0, input.getSelectionStart());
                    input.getText().insert(caret, symbol);
                } else if (!noteRows.isEmpty()) {
                    EditText input = noteRows.get(noteRows.size() - 1).input;
                    input.requestFocus();
                    input.getText().append(symbol);
                }
            });
            LinearLayout.LayoutParams sLp = new LinearLayout.LayoutParams(-2, -2);
            sLp.setMarginEnd(dp(5));
            symbolRow.addView(symbolTile, sLp);
        }
        symbolScroll.addView(symbolRow);
        paperColumn.addView(symbolScroll, ui.margin(8));

        TextView questionsLabel = ui.text("پرسش‌های کلیدی (ستون کرنل — هر خط یک پرسش)", 11.5f, true);
        questionsLabel.setTextColor(ink);
        paperColumn.addView(questionsLabel, ui.margin(12));
        questionsInput = ui.input("مثلا: رابطه سرعت رفت و برگشت در تعادل چیست؟");
        questionsInput.setSingleLine(false);
        // Multi-line, but the field grows to at most five visible lines.
        questionsInput.setMaxLines(5);
        questionsInput.addTextChangedListener(simpleWatcher(VisualEditorHost.this::notifyDirty));
        paperColumn.addView(questionsInput, ui.margin(4));

        TextView summaryLabel = ui.text("خلاصه این صفحه", 11.5f, true);
        summaryLabel.setTextColor(ink);
        paperColumn.addView(summaryLabel, ui.margin(10));
        summaryInput = ui.input("جمع‌بندی کوتاه این بخش...");
        summaryInput.setSingleLine(false);
        summaryInput.setMaxLines(4);
        summaryInput.addTextChangedListener(simpleWatcher(VisualEditorHost.this::notifyDirty));
        paperColumn.addView(summaryInput, ui.margin(4));

        textColumn.addView(paperColumn, new LinearLayout.LayoutParams(-1, -2));
        textLayer.addView(textColumn, new FrameLayout.LayoutParams(-1, -2));

        contentFrame.addView(canvasLayer, new FrameLayout.LayoutParams(-1, -1));
        contentFrame.addView(textLayer, new FrameLayout.LayoutParams(-1, -1));
        // Zero height with weight 1 makes the content frame take all the height left between the
        // mode row and the dock.
        root.addView(contentFrame, new LinearLayout.LayoutParams(-1, 0, 1));

        // ── Bottom dock ────────────────────────────────────────────────
        bottomDock = ui.row();
        bottomDock.setGravity(Gravity.CENTER_VERTICAL);
        bottomDock.setBackground(SketchSurface.card(host, tm, 18, 940));
        bottomDock.setPadding(dp(6), dp(5), dp(6), dp(5));
        penColorDot = new View(host);
        // Shows the first palette color at start; it is overlaid on the pen tile's icon in the
        // dock below.
        penColorDot.setBackground(ui.bordered(SWATCHES[0], 0xFFFFFFFF, 1.5f, 5));

        String[] dockTitles = {"انتخاب", "قلم", "اشکال", "افزودن +", "پاک‌کن"};
        JazveIcon.Kind[] dockKinds = {
                JazveIcon.Kind.SWAP_ARROWS, JazveIcon.Kind.EDIT, JazveIcon.Kind.GRID,
                JazveIcon.Kind.PLUS, JazveIcon.Kind.ERASER_TIP
        };
        // Five dock tiles, indexed in step with dockTitles, dockKinds, dockButtons and dockLabels.
        // Tile 3 gets a white icon and label and extra width, and tile 1 carries the pen color dot
        // in its bottom end corner. Each tap goes to onDockTap with the tile index.
        for (int i = 0; i < 5; i++) {
            LinearLayout tile = ui.column();
            tile.setGravity(Gravity.CENTER);
            tile.setMinimumHeight(dp(48));
            tile.setPadding(dp(4), dp(5), dp(4), dp(5));
            FrameLayout iconWrap = new FrameLayout(host);
            iconWrap.addView(new JazveIcon(host, dockKinds[i], i == 3 ? 0xFFFFFFFF : ink),
                    new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER));
            if (i == 1) iconWrap.addView(penColorDot, new FrameLayout.LayoutParams(dp(9), dp(9), Gravity.BOTTOM | Gravity.END));
            tile.addView(iconWrap, new LinearLayout.LayoutParams(dp(26), dp(22)));
            TextView label = ui.text(dockTitles[i], 10.5f, true);
            label.setTextColor(i == 3 ? 0xFFFFFFFF : ink);
            label.setGravity(Gravity.CENTER);
            label.setSingleLine(true);
            LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(-2, -2);
            labelLp.topMargin = dp(2);
            tile.addView(label, labelLp);
            JazveMotion.attachTactilePress(tile, 0.93f, true);
            int dockIdx = i;
            tile.setOnClickListener(v -> onDockTap(dockIdx));
            dockButtons[i] = tile;
            dockLabels[i] = label;
            LinearLayout.LayoutParams tileLp = new LinearLayout.LayoutParams(0, -2, i == 3 ? 1.2f : 1f);
            if (i < 4) tileLp.setMarginEnd(dp(4));
            bottomDock.addView(tile, tileLp);
        }
        LinearLayout.LayoutParams dockLp = new LinearLayout.LayoutParams(-1, -2);
        dockLp.setMargins(dp(8), dp(4), dp(8), dp(6));
        root.addView(bottomDock, dockLp);

        // ── Wire the canvas → chrome reactions ─────────────────────────
        canvas.setListener(new SketchEditorCanvas.Listener() {
            // Hides the quick strip first, so it never stays open across a selection change. It
            // then hides the bar when nothing is selected, or shows only the actions that fit the
            // item's kind and lock state and positions the bar at the item.
            @Override
            public void onSelectionChanged(SketchEditorCanvas.Item item) {
                quickColorStrip.setVisibility(View.GONE);
                if (item == null) {
                    selectionWrap.setVisibility(View.GONE);
                    return;
                }
                selectionWrap.setVisibility(View.VISIBLE);
                // Edit appears only for these kinds, with a specific label for formula and chart
                // items.
                boolean editable = item.kind == SketchEditorCanvas.Tool.FORMULA
                        || item.kind == SketchEditorCanvas.Tool.NOTE
                        || item.kind == SketchEditorCanvas.Tool.TAG
                        || item.kind == SketchEditorCanvas.Tool.CHART
                        || item.kind == SketchEditorCanvas.Tool.STAMP
                        || item.kind == SketchEditorCanvas.Tool.NANO;
                selEditBtn.setVisibility(editable ? View.VISIBLE : View.GONE);
                if (editable) {
                    selEditBtn.setText(item.kind == SketchEditorCanvas.Tool.FORMULA ? "ویرایش فرمول"
                            : item.kind == SketchEditorCanvas.Tool.CHART ? "ویرایش نمودار" : "ویرایش");
                }
                // Tag is offered for stamps, rectangles and circles, rotation only for rotatable
                // unlocked items, and restore-erase only when the item has local erases.
                selTagBtn.setVisibility(item.kind == SketchEditorCanvas.Tool.STAMP
                        || item.kind == SketchEditorCanvas.Tool.RECT
                        || item.kind == SketchEditorCanvas.Tool.CIRCLE ? View.VISIBLE : View.GONE);
                selRotateBtn.setVisibility(item.isBoxRotatable() && !item.locked ? View.VISIBLE : View.GONE);
                selLockBtn.setText(item.locked ? "بازکردن قفل" : "قفل");
                selRestoreEraseBtn.setVisibility(item.hasLocalErases() ? View.VISIBLE : View.GONE);
                positionSelectionBar(selectionWrap, canvas.getSelectedScreenRect());
                // Highlights the item's color when it is one of the palette entries. A color
                // outside SWATCHES leaves activeSwatchIdx and the swatch highlight unchanged.
                for (int i = 0; i < SWATCHES.length; i++) {
                    if (SWATCHES[i] == item.color) {
                        activeSwatchIdx = i;
                        paintSwatches();
                        break;
                    }
                }
            }

            // Alpha and enabled state are set together here, so dimmed buttons also ignore taps;
            // the constructor only sets their alpha.
            @Override
            public void onHistoryChanged(boolean canUndo, boolean canRedo) {
                undoBtn.setAlpha(canUndo ? 1f : 0.35f);
                redoBtn.setAlpha(canRedo ? 1f : 0.35f);
                undoBtn.setEnabled(canUndo);
                redoBtn.setEnabled(canRedo);
            }

            @Override
            public void onEditRequested(SketchEditorCanvas.Item item) { openEditForItem(item); }

            // A scale within 0.04 of 1 counts as unzoomed and hides the chip. For example, 1.03
            // hides it, while 1.25 rounds to 125 and shows that figure with a percent sign in
            // Persian digits.
            @Override
            public void onViewportChanged(float scale, RectF visibleRect) {
                boolean zoomed = Math.abs(scale - 1f) > 0.04f;
                zoomChip.setVisibility(zoomed ? View.VISIBLE : View.GONE);
                if (zoomed) {
                    zoomChip.setText(digits.format(Math.round(scale * 100)) + "٪ ✕");
                }
                // Keep an open selection bar pinned to the item while panning/zooming.
                if (visibleRect != null && selectionWrap.getVisibility() == View.VISIBLE) {
                    positionSelectionBar(selectionWrap, visibleRect);
                }
            }

            // Refreshes the dock when the canvas changes tool by itself, so the highlighted tile
            // follows the tool.
            @Override
            public void onToolAutoChanged(SketchEditorCanvas.Tool resolved) {
                refreshDockUi();
            }

            @Override
            public void onQuickFeedback(String message) { showQuickFeedback(message); }

            // Any touch on the canvas dismisses an open popover and the quick color strip.
            @Override
            public void onCanvasInteracted() {
                if (activePopover != 0) closeAllPopovers();
                if (quickColorStrip.getVisibility() == View.VISIBLE) quickColorStrip.setVisibility(View.GONE);
            }

            // Canvas item changes reach notifyDirty, just like text edits.
            @Override
            public void onItemsMutated() { notifyDirty(); }
        });

        // Syncs every control with the canvas's initial state. This must run last, because the
        // refresh methods touch the views and listener built above.
        selectSwatch(0);
        paintSizePresets();
        refreshModeUi();
        refreshDockUi();
        refreshBrushPopoverUi();
        refreshShapePopoverUi();
        refreshEraserPopoverUi();
    }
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
    /**
     * Builds a scrollable column of cards; dismiss closes the host panel and runs before the
     * feedback message in each card action.
     */
    private View buildFromLessonPanel(Runnable dismiss) {
        ScrollView scroll = new ScrollView(activity);
        LinearLayout root = ui.column();
        root.setPadding(dp(2), dp(8), dp(2), dp(8));

        TextView intro = ui.text("با یک لمس، فرمول‌ها و نکات جزوه را بدون تایپ دوباره روی تخته بگذار:", 11.2f, false);
        intro.setTextColor(theme.muted);
        root.addView(intro);

        int added = 0;
        for (NoteRow row : noteRows) {
            // Blank rows are skipped and do not count toward the shared card limit below.
            String text = row.input.getText().toString().trim();
            if (text.isEmpty()) continue;
            // Short equations without a question mark are treated as formulas too.
            boolean formula = "formula".equals(row.kind) || (text.contains("=") && text.length() < 60 && !text.contains("؟"));
            String kindLabel = formula ? "فرمول" : noteKindLabel(row.kind);
            // The lambda captures this row's trimmed text and formula flag, so later edits to the
            // row do not change what a built card inserts.
            root.addView(quickLessonItemCard(kindLabel, text, formula, () -> {
                if (formula) canvas.addFormulaBox(text);
                else canvas.addCalloutNote(text);
                dismiss.run();
                showQuickFeedback("از متن صفحه روی تخته گذاشته شد");
            }), ui.margin(6));
            // The current page is not capped, but its cards use up the 18-card budget: a page with
            // 18 filled rows leaves no room for other sections.
            added++;
        }

        JSONObject lesson = actions.getActiveLesson();
        int activeIdx = actions.getActiveSectionIndex();
        // A missing lesson or a missing "notes" object gives null, and the section scan is
        // skipped.
        JSONArray sections = lesson == null ? null : lesson.optJSONObject("notes") == null ? null
                : lesson.optJSONObject("notes").optJSONArray("sections");
        if (sections != null) {
            for (int si = 0; si < sections.length() && added < 18; si++) {
                // The active section is skipped because its notes already came from noteRows
                // above, which hold the newer text.
                if (si == activeIdx) continue;
                JSONObject sec = sections.optJSONObject(si);
                if (sec == null) continue;
                JSONArray notes = sec.optJSONArray("notes");
                if (notes == null) continue;
                for (int ni = 0; ni < notes.length() && added < 18; ni++) {
                    JSONObject note = notes.optJSONObject(ni);
                    if (note == null) continue;
                    String kind = note.optString("kind", "note");
                    String text = LessonText.display(note.optString("text", "")).trim();
                    if (text.isEmpty()) continue;
                    boolean formula = "formula".equals(kind);
                    boolean important = "important".equals(kind) || "definition".equals(kind);
                    // Only formula, important and definition notes from other sections are
                    // offered; plain notes are dropped.
                    if (!formula && !important) continue;
                    String label = "ص " + digits.format(si + 1) + " · " + noteKindLabel(kind);
                    root.addView(quickLessonItemCard(label, text, formula, () -> {
                        if (formula) canvas.addFormulaBox(text);
                        else canvas.addCalloutNote(text);
                        dismiss.run();
                        showQuickFeedback("از بخش دیگر جزوه روی تخته آمد");
                    }), ui.margin(6));
                    added++;
                }
            }
        }

        // When neither the page nor other sections gave a card, a hint is shown above the import
        // button.
        if (added == 0) {
            TextView empty = ui.text("هنوز فرمول یا نکته‌ای در این صفحه نیست. می‌توانی از جزوه‌های دیگر وارد کنی یا در تب «فرمول fx» بنویسی.", 11.5f, false);
            empty.setTextColor(theme.muted);
            root.addView(empty, ui.margin(10));
        }

        TextView importBtn = ui.text("وارد کردن فرمول / شکل از جزوه‌های دیگر ▾", 11.5f, true);
        importBtn.setTextColor(terra);
        importBtn.setGravity(Gravity.CENTER);
        importBtn.setBackground(SketchSurface.amberActive(activity, theme, 12f, 966));
        importBtn.setPadding(dp(10), dp(10), dp(10), dp(10));
        // The panel is closed first, so the import dialog is not stacked over it.
        importBtn.setOnClickListener(v -> {
            dismiss.run();
            openImportFromOtherLessonDialog();
        });
        root.addView(importBtn, ui.margin(12));

        scroll.addView(root);
        return scroll;
    }
    /**
     * One card has a kind pill, an add label and a body. Formulas are drawn with FormulaMathView
     * and other text is cut at three lines. A tap anywhere on the card runs apply.
     */
    private View quickLessonItemCard(String label, String text, boolean formula, Runnable apply) {
        LinearLayout card = ui.column();
        card.setBackground(SketchSurface.card(activity, theme, 12f, 967));
        card.setPadding(dp(10), dp(8), dp(10), dp(8));
        LinearLayout head = ui.row();
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView pill = ui.text(label, 10f, true);
        pill.setTextColor(formula ? terra : ink);
        pill.setBackground(SketchSurface.amberActive(activity, theme, 8f, 968));
        pill.setPadding(dp(7), dp(2), dp(7), dp(2));
        head.addView(pill);
        // A zero-width spacer with weight 1 pushes the add label to the far end of the header row.
        head.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1f));
        TextView add = ui.text("+ روی تخته", 10.5f, true);
        add.setTextColor(0xFF2F6B54);
        head.addView(add);
        card.addView(head);
        if (formula) {
            FormulaMathView mv = new FormulaMathView(activity, text, ink, 13.5f, JozveUi.font(activity, false));
            card.addView(mv, ui.margin(5));
        } else {
            TextView body = ui.text(text, 11.8f, false);
            body.setTextColor(ink);
            body.setMaxLines(3);
            body.setEllipsize(TextUtils.TruncateAt.END);
            card.addView(body, ui.margin(4));
        }
        card.setOnClickListener(v -> apply.run());
        return card;
    }
    /**
     * Lists every saved lesson, queried with an empty filter, under a search field. With no
     * entries it shows a toast and opens no dialog.
     */
    private void openImportFromOtherLessonDialog() {
        List<LessonArchive.Entry> entries = actions.listSavedLessons("");
        if (entries == null || entries.isEmpty()) {
            Toast.makeText(activity, "هنوز جزوه ذخیره‌شده دیگری نداری.", Toast.LENGTH_SHORT).show();
            return;
        }
        LinearLayout box = ui.column();
        box.setPadding(dp(12), dp(8), dp(12), dp(8));
        EditText search = ui.input("جستجو در نام درس یا جلسه...");
        search.setSingleLine(true);
        box.addView(search);

        LinearLayout list = ui.column();
        ScrollView listScroll = new ScrollView(activity);
        listScroll.addView(list);
        box.addView(listScroll, new LinearLayout.LayoutParams(-1, dp(300)));

        // A one-slot array lets the row click handlers reach the dialog, which is created only
        // after the rows are built.
        AlertDialog[] holder = {null};
        Runnable render = () -> {
            list.removeAllViews();
            // The query and titles are both lowercased with Locale.ROOT; an empty query shows
            // every entry.
            String q = search.getText().toString().trim().toLowerCase(Locale.ROOT);
            for (LessonArchive.Entry entry : entries) {
                // Course "Physics" with session "2" gives "Physics — 2"; a null or blank session
                // gives just the course.
                String title = entry.course + (entry.session == null || entry.session.trim().isEmpty()
                        ? "" : " — " + entry.session);
                if (!q.isEmpty() && !title.toLowerCase(Locale.ROOT).contains(q)) continue;
                LinearLayout row = ui.row();
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setBackground(SketchSurface.card(activity, theme, 12f, 970));
                row.setPadding(dp(10), dp(9), dp(10), dp(9));
                TextView name = ui.text(title, 12f, true);
                name.setTextColor(ink);
                row.addView(name, new LinearLayout.LayoutParams(0, -2, 1f));
                TextView go = ui.text("انتخاب ›", 11f, true);
                go.setTextColor(terra);
                row.addView(go);
                // The list dialog closes before loading. If loadLessonById returns null, nothing
                // further opens.
                row.setOnClickListener(v -> {
                    if (holder[0] != null) holder[0].dismiss();
                    JSONObject loaded = actions.loadLessonById(entry.id);
                    if (loaded != null) {
                        openPickItemsFromLoadedLesson(loaded);
                    }
                });
                list.addView(row, ui.margin(6));
            }
        };
        render.run();
        // The list is rebuilt from the full entries on every text change, so a shorter query
        // brings back hidden rows.
        search.addTextChangedListener(simpleWatcher(render));

        holder[0] = JazveDialogs.builder(activity, theme)
                .setTitle("وارد کردن از جزوه‌های دیگر")
                .setView(box)
                .setNegativeButton("بستن", null)
                .show();
    }
    /**
     * Reads the loaded lesson's sections and makes one sketch card per section that has sketches,
     * plus note cards. The dialog title and feedback use the lesson's display title.
     */
    private void openPickItemsFromLoadedLesson(JSONObject other) {
        String title = LessonDetails.from(other).title();
        LinearLayout root = ui.column();
        root.setPadding(dp(12), dp(8), dp(12), dp(8));
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(root);
        AlertDialog[] holder = {null};

        JSONObject notes = other.optJSONObject("notes");
        JSONArray arr = notes == null ? null : notes.optJSONArray("sections");
        int added = 0;
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject sec = arr.optJSONObject(i);
                if (sec == null) continue;
                JSONArray skArr = sec.optJSONArray("sketches");
                // Sketch cards are not held back by the 24 limit, which only the note loop checks,
                // so every section with sketches keeps its card.
                if (skArr != null && skArr.length() > 0) {
                    String secTitle = LessonText.display(sec.optString("title", "صفحه " + digits.format(i + 1)));
                    root.addView(quickLessonItemCard("تخته صفحه " + digits.format(i + 1),
                            "وارد کردن " + digits.format(skArr.length()) + " شکل از «" + secTitle + "»",
                            false, () -> {
                                // Only the sketch path calls notifyDirty here; formula and note
                                // inserts rely on whatever the canvas methods do.
                                canvas.appendJsonArray(skArr);
                                notifyDirty();
                                if (holder[0] != null) holder[0].dismiss();
                                showQuickFeedback("اشکال از «" + title + "» اضافه شدند!");
                            }), ui.margin(6));
                    added++;
                }
                JSONArray otherNotes = sec.optJSONArray("notes");
                if (otherNotes == null) continue;
                // The 24-card cap spans all sections; once it is reached, later sections still
                // offer their sketches but no notes.
                for (int j = 0; j < otherNotes.length() && added < 24; j++) {
                    JSONObject n = otherNotes.optJSONObject(j);
                    if (n == null) continue;
                    String text = LessonText.display(n.optString("text", "")).trim();
                    if (text.isEmpty()) continue;
                    // A note with no kind gets an empty string, so it is labelled and inserted as
                    // a callout, not a formula.
                    boolean formula = "formula".equals(n.optString("kind", ""));
                    root.addView(quickLessonItemCard("ص " + digits.format(i + 1) + (formula ? " · فرمول" : " · نکته"), text, formula,
                            new PickedLessonNoteRunnable(this, formula, text, holder, title)), ui.margin(6));
                    added++;
                }
            }
        }
        // Shown when the lesson had neither sketches nor non-blank notes.
        if (added == 0) {
            root.addView(ui.text("این جزوه هنوز نکته یا شکلی برای وارد کردن ندارد.", 12f, false));
        }

        // holder is filled only after show returns; card taps can only happen once the dialog is
        // visible, and the null check guards that slot anyway.
        holder[0] = JazveDialogs.builder(activity, theme)
                .setTitle("موارد آماده از «" + title + "»")
                .setView(scroll)
                .setNegativeButton("بستن", null)
                .show();
    }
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
            chip.setOnClickListener(new StampCategoryClickListener(cats, selectedRef, i, shown,
                    gridScroll, paintCats, rebuildRef));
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
    /**
     * Opens a dialog with a single input prefilled with the item's text. The positive button sends
     * the current text to canvas.updateSelectedText, and the optional neutral button calls
     * canvas.clearSelectedErases. Both work on the canvas's selection rather than on item, so the
     * caller should pass the item the canvas has selected.
     */
    private void openStampEditDialog(SketchEditorCanvas.Item item) {
        LinearLayout layout = ui.column();
        layout.setPadding(dp(16), dp(10), dp(16), dp(4));
        EditText text = ui.input("\u0628\u0631\u0686\u0633\u0628 \u067e\u0627\u06cc\u06cc\u0646 \u0634\u06a9\u0644 (\u062e\u0627\u0644\u06cc = \u062d\u0630\u0641 \u0628\u0631\u0686\u0633\u0628)");
        text.setText(item.text);
        // Puts the cursor after the existing text; for an empty text the length is 0, which is
        // still a valid position.
        text.setSelection(text.getText().length());
        layout.addView(text);
        AlertDialog.Builder builder = JazveDialogs.builder(activity, theme)
                .setTitle("\u0648\u06cc\u0631\u0627\u06cc\u0634 \u0628\u0631\u0686\u0633\u0628 \u0634\u06a9\u0644")
                .setView(layout).setNegativeButton("\u0627\u0646\u0635\u0631\u0627\u0641", null)
                .setPositiveButton("\u0627\u0639\u0645\u0627\u0644",
                        (dialog, which) -> canvas.updateSelectedText(text.getText().toString()));
        // Offer restoring locally erased parts only when the shape has any.
        if (item.hasLocalErases()) {
            builder.setNeutralButton("\u0628\u0627\u0632\u06af\u0631\u062f\u0627\u0646\u062f\u0646 \u0628\u062e\u0634\u200c\u0647\u0627\u06cc \u067e\u0627\u06a9\u200c\u0634\u062f\u0647",
                    (dialog, which) -> canvas.clearSelectedErases());
        }
        // The dialog is not kept; it closes when a button is pressed or it is cancelled.
        builder.show();
    }
    /**
     * Builds the tools sheet with one row per action. Rows that need a section are added only when
     * getActiveSectionIndex is non-negative, and the restore row only when canRestoreOriginal is
     * true. Both checks run once, when the sheet is built, so the sheet does not change if that
     * state changes while it is open.
     */
    private void openMoreMenuSheet() {
        closeAllPopovers();
        LinearLayout layout = ui.column();
        layout.setPadding(dp(12), dp(8), dp(12), dp(10));
        // Holds the sheet once shown, so each row can dismiss it before acting.
        AlertDialog[] sheet = {null};
        // The rows are created before sheet[0] is assigned, so the null check covers a row run
        // before the sheet exists. After show, each tap dismisses the sheet before the row's
        // action runs.
        Runnable dismissSheet = () -> {
            if (sheet[0] != null) {
                sheet[0].dismiss();
            }
        };
        layout.addView(menuActionRow(JazveIcon.Kind.STUDY_BOOK,
                "\u067e\u06cc\u0634\u200c\u0646\u0645\u0627\u06cc\u0634 \u0632\u0646\u062f\u0647 \u062c\u0632\u0648\u0647 (\u0646\u0645\u0627\u06cc \u0646\u0647\u0627\u06cc\u06cc)",
                ink, () -> {
                    dismissSheet.run();
                    actions.onPreviewRequested();
                }));
        layout.addView(menuActionRow(JazveIcon.Kind.FOLDER_OPEN,
                "\u0627\u062a\u0635\u0627\u0644 \u06cc\u0627 \u0627\u0631\u0633\u0627\u0644 \u0628\u0647 \u062c\u0632\u0648\u0647\u200c\u0647\u0627\u06cc \u062f\u06cc\u06af\u0631",
                terra, () -> {
                    dismissSheet.run();
                    actions.onOpenLessonHub(true);
                }), ui.margin(6));
        layout.addView(menuActionRow(JazveIcon.Kind.DOC_PLUS,
                "\u0633\u0627\u062e\u062a \u062c\u0632\u0648\u0647 \u062c\u062f\u06cc\u062f \u0627\u0632 \u0647\u0645\u06cc\u0646 \u062a\u062e\u062a\u0647",
                ink, () -> {
                    dismissSheet.run();
                    actions.onCreateNewHandoutRequested();
                }), ui.margin(6));
        layout.addView(menuActionRow(JazveIcon.Kind.PAPERCLIP,
                "\u067e\u06cc\u0648\u0633\u062a\u200c\u0647\u0627 \u0648 \u0639\u06a9\u0633\u200c\u0647\u0627\u06cc \u062c\u0644\u0633\u0647",
                ink, () -> {
                    dismissSheet.run();
                    actions.onOpenAttachmentsRequested();
                }), ui.margin(6));
        // Section-level actions need an active section.
        if (actions.getActiveSectionIndex() >= 0) {
            layout.addView(menuActionRow(JazveIcon.Kind.SPARK,
                    "\u0628\u0627\u0632\u0646\u0648\u06cc\u0633\u06cc \u0648 \u062a\u06a9\u0645\u06cc\u0644 \u062f\u0648\u0628\u0627\u0631\u0647 \u0647\u0645\u06cc\u0646 \u0628\u062e\u0634",
                    terra, () -> {
                        // The sheet closes first so that the confirmation dialog opens on its own
                        // instead of on top of the sheet. onRewriteSectionRequested runs only if
                        // the positive button is pressed.
                        dismissSheet.run();
                        JazveDialogs.builder(activity, theme)
                                .setTitle("\u0628\u0627\u0632\u0646\u0648\u06cc\u0633\u06cc \u0647\u0648\u0634\u0645\u0646\u062f \u0647\u0645\u06cc\u0646 \u0628\u062e\u0634")
                                .setMessage("\u0627\u06cc\u0646 \u0628\u062e\u0634 \u062f\u0648\u0628\u0627\u0631\u0647 \u0627\u0632 \u0631\u0648\u06cc \u0627\u0631\u062c\u0627\u0639 \u0635\u0648\u062a\u06cc \u06a9\u0644\u0627\u0633 \u0633\u0627\u062e\u062a\u0647 \u0645\u06cc\u200c\u0634\u0648\u062f. \u0645\u062a\u0646 \u0627\u0648\u0644\u06cc\u0647 \u0642\u0627\u0628\u0644 \u0628\u0627\u0632\u06af\u0631\u062f\u0627\u0646\u06cc \u0627\u0633\u062a.")
                                .setNegativeButton("\u0627\u0646\u0635\u0631\u0627\u0641", null)
                                .setPositiveButton("\u0628\u0627\u0632\u0646\u0648\u06cc\u0633\u06cc",
                                        (dialog, which) -> actions.onRewriteSectionRequested()).show();
                    }), ui.margin(6));
            layout.addView(menuActionRow(JazveIcon.Kind.HISTORY_CLOCK,
                    "\u0628\u0631\u06af\u0634\u062a \u0628\u0647 \u0648\u06cc\u0631\u0627\u06cc\u0634 \u0630\u062e\u06cc\u0631\u0647\u200c\u0634\u062f\u0647 \u0642\u0628\u0644\u06cc",
                    ink, () -> {
                        dismissSheet.run();
                        actions.onUndoSectionRevisionRequested();
                    }), ui.margin(6));
            if (actions.canRestoreOriginal()) {
                layout.addView(menuActionRow(JazveIcon.Kind.SWAP_ARROWS,
                        "\u0628\u0627\u0632\u06af\u0631\u062f\u0627\u0646\u06cc \u0645\u062a\u0646 \u0627\u0648\u0644\u06cc\u0647 \u062c\u0632\u0648\u0647",
                        ink, () -> {
                            dismissSheet.run();
                            JazveDialogs.builder(activity, theme)
                                    .setTitle("\u0628\u0627\u0632\u06af\u0631\u062f\u0627\u0646\u06cc \u0645\u062a\u0646 \u0627\u0648\u0644\u06cc\u0647")
                                    .setMessage("\u062a\u063a\u06cc\u06cc\u0631\u0627\u062a \u0627\u06cc\u0646 \u0628\u062e\u0634 \u0628\u0627 \u0645\u062a\u0646 \u0627\u0648\u0644\u06cc\u0647 \u062c\u0627\u06cc\u06af\u0632\u06cc\u0646 \u0634\u0648\u0646\u062f\u061f")
                                    .setNegativeButton("\u0627\u0646\u0635\u0631\u0627\u0641", null)
                                    .setPositiveButton("\u0628\u0627\u0632\u06af\u0631\u062f\u0627\u0646\u06cc",
                                            (dialog, which) -> actions.onRestoreOriginalRequested()).show();
                        }), ui.margin(6));
            }
        }
        layout.addView(menuActionRow(JazveIcon.Kind.DELETE,
                "\u067e\u0627\u06a9\u200c\u0633\u0627\u0632\u06cc \u0647\u0645\u0647 \u0627\u0634\u06a9\u0627\u0644 \u062a\u062e\u062a\u0647",
                terra, () -> {
                    dismissSheet.run();
                    // Nothing is removed here; confirmClearCanvas calls clearAll only after the
                    // user confirms.
                    confirmClearCanvas();
                }), ui.margin(6));
        layout.addView(menuActionRow(JazveIcon.Kind.GRID,
                "\u0628\u0627\u0631\u06af\u0630\u0627\u0631\u06cc \u0627\u0644\u06af\u0648\u06cc \u0646\u0645\u0648\u0646\u0647 (\u0646\u0627\u0646\u0648\u0630\u0631\u0627\u062a)",
                ink, () -> {
                    dismissSheet.run();
                    // clearAll runs first, so the canvas is empty when seedSampleDemoIfEmpty is
                    // called. setTextMode(false) then leaves text mode.
                    canvas.clearAll();
                    canvas.seedSampleDemoIfEmpty();
                    setTextMode(false);
                }), ui.margin(6));
        // show() returns the AlertDialog, and storing it here lets dismissSheet in each row close
        // this sheet.
        sheet[0] = JazveDialogs.builder(activity, theme)
                .setTitle("\u0627\u0628\u0632\u0627\u0631\u0647\u0627 \u0648 \u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u0648\u06cc\u0631\u0627\u06cc\u0634\u06af\u0631")
                .setView(layout).setNegativeButton("\u0628\u0633\u062a\u0646", null).show();
    }
    /**
     * Asks for confirmation and clears the canvas only from the positive button; cancelling leaves
     * the canvas unchanged.
     */
    private void confirmClearCanvas() {
        JazveDialogs.builder(activity, theme)
                .setTitle("\u067e\u0627\u06a9\u200c\u0633\u0627\u0632\u06cc \u062a\u062e\u062a\u0647")
                .setMessage("\u0647\u0645\u0647 \u0627\u0634\u06a9\u0627\u0644\u060c \u0646\u0645\u0648\u062f\u0627\u0631\u0647\u0627 \u0648 \u0641\u0631\u0645\u0648\u0644\u200c\u0647\u0627\u06cc \u0631\u0648\u06cc \u062a\u062e\u062a\u0647 \u067e\u0627\u06a9 \u0634\u0648\u0646\u062f\u061f (\u0628\u0627 \u21b6 \u0642\u0627\u0628\u0644 \u0628\u0631\u06af\u0634\u062a \u0627\u0633\u062a)")
                .setNegativeButton("\u0627\u0646\u0635\u0631\u0627\u0641", null)
                .setPositiveButton("\u067e\u0627\u06a9 \u06a9\u0631\u062f\u0646", (dialog, which) -> canvas.clearAll()).show();
    }
    /**
     * Makes a large centered label with a content description for accessibility, a card background
     * and JazveMotion press feedback. Tapping it runs the action.
     */
    private TextView topActionChip(String label, String description, Runnable action) {
        TextView view = ui.text(label, 15.5F, true);
        view.setTextColor(ink);
        view.setGravity(Gravity.CENTER);
        view.setContentDescription(description);
        view.setBackground(SketchSurface.card(activity, theme, 12.0F, 992));
        JazveMotion.attachTactilePress(view, 0.9F, true);
        view.setOnClickListener(v -> action.run());
        return view;
    }
    /**
     * Same as topActionChip but with smaller text, a smaller corner radius and no press feedback.
     */
    private TextView stepChip(String label, String description, Runnable action) {
        TextView view = ui.text(label, 13.5F, true);
        view.setTextColor(ink);
        view.setGravity(Gravity.CENTER);
        view.setContentDescription(description);
        view.setBackground(SketchSurface.card(activity, theme, 10.0F, 993));
        view.setOnClickListener(v -> action.run());
        return view;
    }
    /**
     * Makes a single-line label in the caller's color, with no background set here. Tapping it
     * runs the action.
     */
    private TextView pillAction(String label, int color, Runnable action) {
        TextView view = ui.text(label, 11.0F, true);
        view.setTextColor(color);
        view.setSingleLine(true);
        view.setPadding(dp(9), dp(6), dp(9), dp(6));
        view.setOnClickListener(v -> action.run());
        return view;
    }
    /**
     * Makes a single-line chip whose text is cut with an ellipsis at the end. Its look comes from
     * paintToggleChip, and the click does not repaint it, so the action must call paintToggleChip
     * again when the state flips.
     */
    private TextView toggleChip(String label, boolean active, Runnable action) {
        TextView view = ui.text(label, 10.8F, true);
        view.setGravity(Gravity.CENTER);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setPadding(dp(7), dp(6), dp(7), dp(6));
        paintToggleChip(view, active);
        view.setOnClickListener(v -> action.run());
        return view;
    }
    /**
     * A null view is ignored. Active gives an amber background with terra text; inactive gives a
     * card background with ink text.
     */
    private void paintToggleChip(TextView view, boolean active) {
        if (view == null) {
            return;
        }
        Activity activity = this.activity;
        JazveTheme theme = this.theme;
        view.setBackground(active ? SketchSurface.amberActive(activity, theme, 10.0F, 994)
                : SketchSurface.card(activity, theme, 10.0F, 995));
        view.setTextColor(active ? terra : ink);
    }
    /**
     * Makes a white label on a call-to-action pill, with press feedback.
     */
    private TextView ctaPillButton(String label, Runnable action) {
        TextView view = ui.text(label, 12.0F, true);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setBackground(SketchSurface.ctaPill(activity, theme, 15.0F, 996));
        view.setPadding(dp(12), dp(10), dp(12), dp(10));
        JazveMotion.attachTactilePress(view, 0.95F, true);
        view.setOnClickListener(v -> action.run());
        return view;
    }
    /**
     * Builds one menu row: an 18dp icon and a label, both in the caller's color. The whole row is
     * clickable, not just the label.
     */
    private View menuActionRow(JazveIcon.Kind kind, String label, int color, Runnable action) {
        LinearLayout layout = ui.row();
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setBackground(SketchSurface.card(activity, theme, 12.0F, 997));
        layout.setPadding(dp(12), dp(10), dp(12), dp(10));
        layout.addView(new JazveIcon(activity, kind, color), new LinearLayout.LayoutParams(dp(18), dp(18)));
        TextView view = ui.text(label, 12.2F, true);
        view.setTextColor(color);
        // Zero width with weight 1.0 makes the label take all the width left after the icon.
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);
        params.setMarginStart(dp(10));
        layout.addView(view, params);
        layout.setOnClickListener(v -> action.run());
        return layout;
    }
    /**
     * Rounds to one decimal before formatting: 2.46 becomes round(24.6) = 25, which gives 2.5. A
     * whole value such as 3.0 prints as 3, because only the maximum number of fraction digits is
     * raised. Negative halves round up: -2.45 becomes -24, which gives -2.4.
     */
    private String formatOneDecimal(float value) {
        // The shared integer formatter drops fractions, so format with one fraction digit here.
        NumberFormat format = (NumberFormat) digits.clone();
        format.setMaximumFractionDigits(1);
        return format.format(Math.round(value * 10.0F) / 10.0F);
    }
    /**
     * Only afterTextChanged runs the Runnable, once for every change, including changes from
     * setText in code.
     */
    private static TextWatcher simpleWatcher(Runnable after) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int afterCount) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable) {
                after.run();
            }
        };
    }
    /**
     * Rounds to the nearest pixel, so dp(1) at a density of 1.5 gives 2.
     */
    private int dp(int value) {
        return Math.round(value * density);
    }

    /**
     * Body of the note-card action in openPickItemsFromLoadedLesson as
     * PickedLessonNoteRunnable calls it.
     */
    void addPickedLessonNote(
            boolean formula, String text, AlertDialog[] holder, String title) {
        if (formula) canvas.addFormulaBox(text);
        else canvas.addCalloutNote(text);
        if (holder[0] != null) holder[0].dismiss();
        showQuickFeedback("از «" + title + "» روی تخته آمد");
    }
    /**
     * Body of the category-chip click in buildScienceStampsPanel as
     * StampCategoryClickListener calls it. Changing category resets paging,
     * repaints the chips, rebuilds the grid and scrolls the grid back to the top.
     */
    static void selectStampCategory(ScienceStampPack.Category[] cats,
            ScienceStampPack.Category[] selectedRef, int index, int[] shown, ScrollView gridScroll,
            Runnable paintCats, Runnable[] rebuildRef, View v) {
        selectedRef[0] = cats[index];
        shown[0] = 42;
        paintCats.run();
        rebuildRef[0].run();
        gridScroll.scrollTo(0, 0);
    }
}
