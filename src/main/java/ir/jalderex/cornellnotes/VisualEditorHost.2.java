/*
 * Builds the whole visual note editor screen in code as a right-to-left column. From top to bottom
 * it holds a scrolling top bar, a mode switch with a page stepper, a content frame that stacks a
 * drawing canvas layer over a text layer (title, note rows, questions and summary), and a
 * five-tile dock. The constructor creates every view and wires its click handlers. It then
 * registers a SketchEditorCanvas.Listener so that canvas events (selection, history, zoom, tool
 * changes, item mutations) update the surrounding controls. Saving, preview, paging and lesson
 * lookup are all forwarded to the HostActions callbacks, while text edits and canvas mutations
 * both funnel into notifyDirty.
 */
package ir.jalderex.cornellnotes;

import android.app.Activity;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.Gravity;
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

/**
 * Keeps references only to the views that later refresh or listener code must update. Views that
 * need nothing but a click handler stay local to the constructor.
 */
final class VisualEditorHost {
    /** Callbacks from the editor to its host. */
    interface HostActions {
        /**
         * The editor never saves, navigates or pages by itself. The top bar, page stepper and
         * audio chip only call these methods, so the host decides what each request does.
         */
        void onBackRequested();
        void onSaveRequested();
        void onPreviewRequested();
        /**
         * Every caller in this constructor passes false, both from the target pill and from the
         * page counter label.
         */
        void onOpenLessonHub(boolean createMode);
        void onContentDirtyChanged();
        void onAddPageRequested();
        void onPrevPageRequested();
        void onNextPageRequested();
        void onRewriteSectionRequested();
        void onUndoSectionRevisionRequested();
        void onOpenAttachmentsRequested();
        void onAudioEvidenceRequested();
        void onPlayEvidenceAt(double seconds);
        void onRestoreOriginalRequested();
        void onCreateNewHandoutRequested();
        boolean canRestoreOriginal();
        boolean isEnglishNotes();
        List<LessonArchive.Entry> listSavedLessons(String subject);
        JSONObject loadLessonById(String id);
        JSONObject getActiveLesson();
        int getActiveSectionIndex();
    }

    /**
     * Fixed pen palette as ARGB ints. An index into this array is shared by activeSwatchIdx,
     * swatchViews, shapeSwatchViews and the quick color strip, so both swatch view arrays are
     * sized from its length.
     */
    private static final int[] SWATCHES = {
            0xFF192A4C, 0xFF4A78C2, 0xFF3E8E6E, 0xFFF3B84A, 0xFFE67E22, 0xFFC3491B, 0xFF7D5BA6
    };

    private final Activity activity;
    private final JazveTheme theme;
    private final HostActions actions;
    private final JazveViews ui;
    /**
     * Formats integers with the fa-IR locale, so the zoom percentage is shown in Persian digits.
     */
    private final NumberFormat digits = NumberFormat.getIntegerInstance(new Locale("fa", "IR"));
    /**
     * Screen density, read once; it is also used to turn the pixel width into dp for the compact
     * check.
     */
    private final float density;
    /**
     * ink and terra are the two main text and icon colors used throughout. Dark themes take them
     * from the theme; otherwise they are fixed ARGB constants.
     */
    private final int ink;
    private final int terra;
    /**
     * When true, tapping the target pill opens the context preview dialog instead of the lesson
     * hub.
     */
    private boolean figureStudioMode = false;
    /**
     * Slots 0 to 4 match the dock tiles in build order and are kept so the dock can be restyled
     * later. The size 5 must match the dock loop count.
     */
    private final View[] dockButtons = new View[5];
    private final TextView[] dockLabels = new TextView[5];
    private final TextView[] swatchViews = new TextView[SWATCHES.length];
    private final TextView[] shapeSwatchViews = new TextView[SWATCHES.length];
    /**
     * One view per brush size preset, in the same order as presetLabels and presetProgress.
     */
    private final TextView[] brushPresetViews = new TextView[4];
    /**
     * Package-visible list of note rows. The note-type buttons focus its last entry after adding
     * one, and symbol tiles fall back to its last entry when no EditText has focus.
     */
    final List<NoteRow> noteRows = new ArrayList<>();
    /**
     * 0 means no popover is open; onCanvasInteracted closes popovers only when this is non-zero.
     */
    private int activePopover = 0;
    /**
     * Index into SWATCHES of the highlighted swatch. The selection listener moves it to the
     * selected item's color when that color is in the palette.
     */
    private int activeSwatchIdx = 0;

    private final LinearLayout root;
    // Top bar
    private final LinearLayout targetPill;
    private final View dirtyDot;
    private final TextView targetTitleView;
    /**
     * Not final because it is created only on non-compact screens. On narrow screens it stays
     * null, so any code that touches it must check first.
     */
    private TextView switchChip;
    private final JazveIcon targetChevron;
    private final TextView undoBtn;
    private final TextView redoBtn;
    private final TextView previewChip;
    private final View moreBtn;
    private final TextView saveBtn;
    // Mode switch + page counter
    private final HorizontalScrollView modeScroll;
    private final TextView modeCanvasBtn;
    private final TextView modeTextBtn;
    private final LinearLayout pageStepWrap;
    private final TextView prevPageBtn;
    private final TextView pageCounterLbl;
    private final TextView nextPageBtn;
    // Canvas layer
    private final FrameLayout canvasLayer;
    /**
     * Lambdas built before this field is assigned (undo, redo, selection actions) read it when
     * tapped, not when created. That is how they reach the canvas constructed further down.
     */
    SketchEditorCanvas canvas;
    private final TextView contextToggleChip;
    private final TextView audioChip;
    private final TextView zoomChip;
    // Selection bar + quick color strip
    private final HorizontalScrollView selectionBarScroll;
    private final LinearLayout selectionBar;
    private final TextView selEditBtn;
    private final TextView selTagBtn;
    private final TextView selRotateBtn;
    private final TextView selLockBtn;
    private final TextView selRestoreEraseBtn;
    private LinearLayout quickColorStrip;
    private TextView quickToastPill;
    // Popovers
    private final FrameLayout popoverHost;
    private final LinearLayout brushPopover;
    private final TextView penModeBtn;
    private final TextView hiModeBtn;
    private final TextView autoShapeToggle;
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
    // Study/text layer
    private final ScrollView textLayer;
    final EditText titleInput;
    final LinearLayout notesContainer;
    final EditText questionsInput;
    final EditText summaryInput;
    // Dock
    private final LinearLayout bottomDock;
    private final View penColorDot;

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
}
