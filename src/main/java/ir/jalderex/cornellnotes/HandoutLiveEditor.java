/*
 * Runs a full-screen dialog that edits a lesson JSON document through an editable HTML rendering
 * in a WebView. A background Executor renders HTML from a copy of the working lesson. Page scripts
 * report draft text, commits, selection, page counts and figure taps through LiveBridge, which
 * changes the model under docLock. Native controls (context bar, insert sheet, formula and figure
 * dialogs) first ask the page to flush its active edit, then apply a HandoutDocumentMutator
 * operation, push the old JSON onto a bounded undo stack and re-render. Saving and closing go
 * through Host callbacks; show() must run first, because most operations return early while web is
 * null.
 */
package ir.jalderex.cornellnotes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.text.NumberFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native WebView document editor for Cornell handouts.
 *
 * <p>Editing happens inside the real rendered document: WYSIWYG text,
 * tap selection, contextual structure controls, formula composition and table
 * tools. Text is committed to the model as the user types or when the
 * editor loses focus/collapses; every commit captures a complete lesson
 * snapshot so Undo can span keystrokes, insertions, deletions, and
 * reordering.
 */
final class HandoutLiveEditor {
    /**
     * Callbacks to the owner. onSaveLesson receives a copy of the lesson and must run onSaved for
     * the dirty flag to clear. onClosed fires from the dismiss listener with savedAny and whatever
     * lesson is current at that moment, saved or not.
     */
    interface Host {
        void onSaveLesson(JSONObject lesson, Runnable onSaved);
        void onOpenVisualSketch(JSONObject lesson, int sectionIndex);
        void onPickSectionImage(JSONObject lesson, int sectionIndex);
        void onClosed(boolean mutationSaved, JSONObject finalLesson);
    }

    /**
     * A lesson-to-Mutation step that may throw JSONException. applyStructureMutation runs it under
     * docLock against the live working lesson, then adopts the returned lesson and focus path.
     */
    private interface MutatorFn {
        HandoutDocumentMutator.Mutation apply(JSONObject lesson) throws JSONException;
    }

    private final Activity activity;
    private final JazveTheme theme;
    private final JazveViews ui;
    private final Executor renderer;
    private final Host host;
    private final NotePresentation presentation;
    /**
     * Formats integers with the fa-IR locale, so page numbers, counts and section numbers appear
     * in Persian digits throughout the UI.
     */
    private final NumberFormat digits = NumberFormat.getIntegerInstance(new Locale("fa", "IR"));

    /**
     * Protects the mutable model holder because the WebView bridge runs on a
     * background thread while commits and undo/redo happen on the UI thread.
     * A paired lesson + history snapshot is the transaction unit.
     */
    private final Object docLock = new Object();
    /**
     * Current lesson model, reassigned on every accepted edit, undo, redo or external refresh. It
     * is read and written only inside docLock blocks, because bridge threads and the UI thread
     * both reach it.
     */
    private JSONObject workingLesson;
    /**
     * JSON of the lesson as it was before the current burst of draft keystrokes. onDraftChanged
     * sets it on the first real change. The next commit, structure mutation, undo, redo or
     * external refresh consumes and clears it, so a whole typing burst becomes one undo step.
     */
    private String pendingUndoBefore = null;
    /**
     * Full-lesson JSON snapshots, newest at the head, capped at MAX_UNDO by pushUndoLocked. The
     * redo stack is filled only by performUndo and is emptied by any new push through
     * pushUndoLocked.
     */
    private final Deque<String> undoStack = new ArrayDeque<>();
    private final Deque<String> redoStack = new ArrayDeque<>();
    /**
     * True after any accepted change since the last confirmed save. It drives the dirty dot and
     * decides whether requestClose asks before closing.
     */
    private boolean dirty = false;
    /**
     * Set once a save completes or an external lesson is accepted. It is reported to
     * host.onClosed, even if later edits were discarded.
     */
    private boolean savedAny = false;
    /**
     * Set first thing in the dismiss listener. Every bridge method and delayed continuation checks
     * it, so nothing runs against the destroyed WebView.
     */
    private boolean closed = false;

    private Dialog dialog;
    private WebView web;
    private View loader;
    private LinearLayout contextBar;
    private TextView undoBtn;
    private TextView redoBtn;
    private TextView saveBtn;
    private View dirtyDot;
    private TextView pageNavBtn;

    /**
     * Selection state reported by onSelectionChanged. activeEp is an editing path such as
     * "sec:2:n:5", which rebuildContextBar parses by splitting on ':'. A non-empty activeTbl means
     * a table cell is selected. activeRow and activeCol are -1 when no row or column is known.
     */
    private String activeEp = "";
    private String activeKind = "";
    private String activeTbl = "";
    private int activeRow = -1;
    private int activeCol = -1;
    /**
     * Last known section index, fed by selection, scroll position and figure taps. Inserts made
     * with no selection target it, clamped to at least 0.
     */
    private int activeSec = 0;
    /**
     * One-based page counters reported by the page. The bridge clamps both to at least 1 before
     * storing them.
     */
    private int currentPage = 1;
    private int totalPages = 1;
    /**
     * Array of {page, label} objects from onPagesComputed. It keeps its previous value when the
     * reported JSON fails to parse.
     */
    private JSONArray pageMap = new JSONArray();
    private HorizontalScrollView symbolStrip;
    private boolean symbolStripOpen = false;
    /**
     * One-shot scroll offset captured before a re-render. The next onPageFinished applies it and
     * resets it to 0.
     */
    private int pendingScrollY = 0;
    /** Restore the user's reading position when opening the editor full-screen. */
    private float initialScrollRatio = 0f;
    /**
     * One-shot editing path to focus after the next load, taken from a Mutation's focusPath and
     * cleared once used.
     */
    private String pendingFocusPath = "";
    /** One-shot navigation target (e.g. open Q&A / glossary immediately). */
    private String initialNavTarget = "";

    /**
     * API-33 predictive-back registration, held as a plain Object; it is an
     * OnBackInvokedCallback instance while registered, otherwise null.
     */
    private Object backInvokedCallback = null;

    /**
     * Upper bound on undoStack. When a push exceeds it, the oldest snapshot is dropped from the
     * tail.
     */
    private static final int MAX_UNDO = 30;
    /**
     * Characters offered by the bottom symbol strip. Each is sent unchanged to the page cursor by
     * insertSymbolAtCursor.
     */
    private static final String[] SYMBOLS =
            {"∑", "∫", "√", "Δ", "π", "α", "β", "λ", "→", "⇌", "²", "³", "±", "≈", "°", "∞", "$"};
    /**
     * Text and accent colours: taken from the theme in dark mode, fixed colours in light mode.
     */
    private final int ink;
    private final int terra;

    HandoutLiveEditor(Activity activity,
                      JazveTheme theme,
                      JSONObject initialLesson,
                      NotePresentation presentation,
                      float initialScrollRatio,
                      String initialNavTarget,
                      Executor renderer,
                      Host host) throws JSONException {
        this.activity = activity;
        this.theme = theme;
        this.ui = new JazveViews(activity, theme);
        this.presentation = presentation == null ? NotePresentation.CORNELL : presentation;
        // The scroll ratio is clamped into [0,1], so an input of 1.4 becomes 1. A null
        // presentation falls back to CORNELL and a null nav target to "", so later code never
        // checks for null.
        this.initialScrollRatio = Math.max(0f, Math.min(1f, initialScrollRatio));
        this.initialNavTarget = initialNavTarget == null ? "" : initialNavTarget;
        this.renderer = renderer;
        this.host = host;
        // Serialising and re-parsing gives the editor its own object, so edits here never reach
        // the caller's lesson. initialLesson must not be null; a JSONException on re-parse escapes
        // the constructor.
        this.workingLesson = new JSONObject(initialLesson.toString());
        stripLegacyAutoSketches(this.workingLesson);
        this.ink = theme.dark ? theme.ink : 0xFF192A4C;
        this.terra = theme.dark ? theme.accent : 0xFFC3491B;
    }

    /**
     * Removes from every section the sketch lists that ScienceStampPack
     * recognises as legacy auto-generated sketches.
     */
    private static void stripLegacyAutoSketches(JSONObject lesson) {
        // Skips a null lesson, a missing notes object or sections array, and non-object section
        // entries. Only the "sketches" key is removed, so every other part of a section stays. For
        // example, if only section 0's list is recognised as legacy, section 1 keeps its sketches.
        if (lesson == null) return;
        JSONObject notes = lesson.optJSONObject("notes");
        JSONArray sections = notes == null ? null : notes.optJSONArray("sections");
        if (sections == null) return;
        for (int i = 0; i < sections.length(); i++) {
            JSONObject section = sections.optJSONObject(i);
            if (section == null) continue;
            JSONArray sketches = section.optJSONArray("sketches");
            if (sketches != null && ScienceStampPack.isLegacyAutoSketch(sketches)) {
                section.remove("sketches");
            }
        }
    }

    /**
     * Builds the view tree top to bottom: top bar (back, page pill with dirty dot, undo, redo,
     * save), the WebView under a loading pane, the hidden symbol strip, and the context bar. It
     * then wires teardown, shows the dialog and starts the first render. A second call would
     * create a new dialog and WebView and overwrite these fields.
     */
    void show() {
        dialog = new Dialog(activity,
                theme.dark ? android.R.style.Theme_Material_NoActionBar
                        : android.R.style.Theme_Material_Light_NoActionBar) {
            // Sends the back key to requestClose, so unsaved changes prompt for confirmation
            // instead of dismissing straight away.
            @Override
            public void onBackPressed() {
                requestClose();
            }
        };
        LinearLayout root = ui.column();
        // Right-to-left layout, so start-side margins and child order in the bars follow the
        // Persian reading direction.
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setBackgroundColor(theme.dark ? theme.background : 0xFFF7F4EA);

        LinearLayout topBar = ui.row();
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setMinimumHeight(dp(54));
        topBar.setPaddingRelative(dp(10), dp(6), dp(10), dp(6));
        topBar.setBackgroundColor(theme.dark ? theme.surface : 0xFFF7F4EA);

        LinearLayout back = ui.row();
        back.setGravity(Gravity.CENTER_VERTICAL);
        back.setBackground(SketchSurface.amberActive(activity, theme, 12f, 801));
        back.setPaddingRelative(dp(9), dp(6), dp(10), dp(6));
        JazveIcon arrow = new JazveIcon(activity, JazveIcon.Kind.ARROW,
                theme.dark ? 0xFFFFE4B5 : 0xFFC3491B);
        // Mirrors the arrow icon horizontally to suit the right-to-left bar.
        arrow.setScaleX(-1f);
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(dp(14), dp(14));
        ap.setMarginEnd(dp(4));
        back.addView(arrow, ap);
        TextView backTxt = ui.text("بازگشت", 11.5f, true);
        backTxt.setTextColor(theme.dark ? 0xFFFFE4B5 : 0xFF8C2E0E);
        back.addView(backTxt);
        JazveMotion.attachTactilePress(back, 0.94f, true);
        back.setOnClickListener(v -> requestClose());
        topBar.addView(back, new LinearLayout.LayoutParams(-2, dp(36)));

        LinearLayout pageNav = ui.row();
        pageNav.setGravity(Gravity.CENTER);
        pageNav.setBackground(SketchSurface.card(activity, theme, 13f, 802));
        pageNav.setPadding(dp(10), dp(5), dp(10), dp(5));
        // Hidden until refreshUndoRedoUi sees the dirty flag set.
        dirtyDot = new View(activity);
        dirtyDot.setBackground(ui.shape(terra, 4f));
        dirtyDot.setVisibility(View.GONE);
        LinearLayout.LayoutParams dotP = new LinearLayout.LayoutParams(dp(7), dp(7));
        dotP.setMarginEnd(dp(6));
        pageNav.addView(dirtyDot, dotP);
        // Placeholder label until onPagesComputed reports real counts; updatePagePillUi rewrites
        // it afterwards.
        pageNavBtn = ui.text("صفحه ۱ از ۱ ▾", 11.5f, true);
        pageNavBtn.setTextColor(ink);
        pageNavBtn.setSingleLine(true);
        pageNavBtn.setEllipsize(TextUtils.TruncateAt.END);
        pageNav.addView(pageNavBtn, new LinearLayout.LayoutParams(-2, -2));
        JazveMotion.attachTactilePress(pageNav, 0.96f, true);
        pageNav.setOnClickListener(v -> openPageAndOutlineNavigator());
        // Zero width with weight 1, so the page pill takes whatever width the fixed-size chips
        // leave in the top bar.
        LinearLayout.LayoutParams navP = new LinearLayout.LayoutParams(0, dp(36), 1f);
        navP.setMarginStart(dp(6));
        navP.setMarginEnd(dp(6));
        topBar.addView(pageNav, navP);

        undoBtn = topChip("↶", "برگشت", this::performUndo);
        redoBtn = topChip("↷", "جلو", this::performRedo);
        LinearLayout.LayoutParams u1 = new LinearLayout.LayoutParams(dp(34), dp(34));
        u1.setMarginEnd(dp(4));
        topBar.addView(undoBtn, u1);
        LinearLayout.LayoutParams r1 = new LinearLayout.LayoutParams(dp(34), dp(34));
        r1.setMarginEnd(dp(5));
        topBar.addView(redoBtn, r1);

        saveBtn = ui.text("ذخیره", 11.8f, true);
        saveBtn.setTextColor(0xFFFFFFFF);
        saveBtn.setGravity(Gravity.CENTER);
        saveBtn.setSingleLine(true);
        saveBtn.setBackground(SketchSurface.ctaPill(activity, theme, 14f, 803));
        saveBtn.setPadding(dp(12), dp(6), dp(12), dp(6));
        JazveMotion.attachTactilePress(saveBtn, 0.94f, true);
        // Saves but keeps the editor open; only the save-and-exit choice in requestClose passes
        // true.
        saveBtn.setOnClickListener(v -> commitAndSave(false));
        topBar.addView(saveBtn, new LinearLayout.LayoutParams(-2, dp(36)));
        root.addView(topBar, new LinearLayout.LayoutParams(-1, -2));
        View topLine = new View(activity);
        topLine.setBackgroundColor(theme.dark ? theme.line : 0xFFD8C7A6);
        root.addView(topLine, new LinearLayout.LayoutParams(-1, Math.max(1, dp(1))));

        // The loading pane is stacked over the WebView in this FrameLayout and hidden in
        // onPageFinished.
        FrameLayout webHolder = new FrameLayout(activity);
        web = new WebView(activity);
        web.setContentDescription("ویرایشگر مستقیم جزوه");
        web.setFocusable(true);
        web.setFocusableInTouchMode(true);
        // Wide viewport with pinch zoom enabled but no on-screen zoom buttons.
        web.getSettings().setUseWideViewPort(true);
        web.getSettings().setBuiltInZoomControls(true);
        web.getSettings().setDisplayZoomControls(false);
        // The saved reader style also selects the paper colour. In light mode SPIRAL gets a tinted
        // background, matching the reading-paper wrapper applied in reloadDocumentHtml.
        DocumentTheme.Style reader = DocumentTheme.saved(activity);
        web.setBackgroundColor(theme.dark ? theme.background
                : reader == DocumentTheme.Style.SPIRAL ? 0xFFEFE9DC : 0xFFFFFFFF);
        // Exposes LiveBridge to page scripts as window.JazveLiveEdit. Its methods run on a WebView
        // background thread, which is why the model is guarded by docLock. The dismiss listener
        // removes it again.
        web.addJavascriptInterface(new LiveBridge(), "JazveLiveEdit");
        webHolder.addView(web, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout loadingPane = ui.column();
        loadingPane.setGravity(Gravity.CENTER);
        loadingPane.setBackgroundColor(theme.dark ? theme.background : 0xFFF7F4EA);
        ProgressBar spinner = new ProgressBar(activity);
        spinner.setIndeterminate(true);
        loadingPane.addView(spinner, new LinearLayout.LayoutParams(dp(32), dp(32)));
        TextView loadingText = ui.text("در حال آماده‌سازی ویرایشگر جزوه...", 12.5f, true);
        loadingText.setTextColor(theme.muted);
        loadingText.setGravity(Gravity.CENTER);
        loadingPane.addView(loadingText, ui.margin(8));
        loader = loadingPane;
        webHolder.addView(loadingPane, new FrameLayout.LayoutParams(-1, -1));
        // Zero height with weight 1 gives the document all vertical space the bars leave.
        root.addView(webHolder, new LinearLayout.LayoutParams(-1, 0, 1f));

        // Hidden until toggleSymbolStrip opens it. onSelectionChanged also closes it when the
        // selection clears.
        symbolStrip = new HorizontalScrollView(activity);
        symbolStrip.setHorizontalScrollBarEnabled(false);
        symbolStrip.setVisibility(View.GONE);
        symbolStrip.setBackgroundColor(theme.dark ? theme.surface : 0xFFFAF3E6);
        LinearLayout symbolRow = ui.row();
        // Keeps the symbol chips in left-to-right order inside the right-to-left root.
        symbolRow.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        symbolRow.setPadding(dp(8), dp(6), dp(8), dp(6));
        for (String s : SYMBOLS) {
            TextView chip = ui.text(s, 14f, true);
            chip.setTextColor(ink);
            chip.setGravity(Gravity.CENTER);
            chip.setBackground(SketchSurface.card(activity, theme, 9f, 820));
            chip.setPadding(dp(11), dp(5), dp(11), dp(5));
            // Each chip's lambda captures its own loop value s, so every chip inserts its own
            // symbol.
            chip.setOnClickListener(v -> insertSymbolAtCursor(s));
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-2, -2);
            sp.setMarginEnd(dp(5));
            symbolRow.addView(chip, sp);
        }
        symbolStrip.addView(symbolRow);
        root.addView(symbolStrip, new LinearLayout.LayoutParams(-1, -2));
        View bottomLine = new View(activity);
        bottomLine.setBackgroundColor(theme.dark ? theme.line : 0xFFD8C7A6);
        root.addView(bottomLine, new LinearLayout.LayoutParams(-1, Math.max(1, dp(1))));

        // Its contents are rebuilt by rebuildContextBar on every selection change, and it scrolls
        // sideways when the chips overflow.
        HorizontalScrollView contextScroll = new HorizontalScrollView(activity);
        contextScroll.setHorizontalScrollBarEnabled(false);
        contextScroll.setFillViewport(true);
        contextScroll.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        contextScroll.setBackgroundColor(theme.dark ? theme.surface : 0xFFF7F4EA);
        contextBar = ui.row();
        contextBar.setGravity(Gravity.CENTER_VERTICAL);
        contextBar.setPadding(dp(8), dp(7), dp(8), dp(8));
        contextScroll.addView(contextBar, new FrameLayout.LayoutParams(-2, -2));
        root.addView(contextScroll, new LinearLayout.LayoutParams(-1, -2));

        JazveDialogs.applySafeInsets(root, 0, 0, 0, 0, true, true);
        dialog.setContentView(root);
        // Single teardown point, run however the dialog is dismissed. It marks closed first so
        // late callbacks bail out, unregisters predictive back, detaches the bridge and destroys
        // the WebView. Finally it reports to the host with savedAny and the working lesson read
        // under the lock, unsaved edits included.
        dialog.setOnDismissListener(d -> {
            closed = true;
            // The instanceof test is false while registration failed or never ran, because the
            // field then stays null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && backInvokedCallback instanceof OnBackInvokedCallback) {
                try {
                    dialog.getOnBackInvokedDispatcher()
                            .unregisterOnBackInvokedCallback((OnBackInvokedCallback) backInvokedCallback);
                } catch (Throwable ignored) {
                }
                backInvokedCallback = null;
            }
            if (web != null) {
                web.removeJavascriptInterface("JazveLiveEdit");
                web.destroy();
                web = null;
            }
            final JSONObject finalLesson;
            synchronized (docLock) { finalLesson = workingLesson; }
            if (host != null) host.onClosed(savedAny, finalLesson);
        });
        // Window setup is skipped when there is no window. Otherwise the dialog fills the screen,
        // and ADJUST_RESIZE shrinks the content when the keyboard opens, so the bottom bars stay
        // above it.
        if (dialog.getWindow() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On API 30 and later, content draws behind the system bars; applySafeInsets on
                // the root supplies the padding.
                dialog.getWindow().setDecorFitsSystemWindows(false);
            }
            dialog.getWindow().setLayout(-1, -1);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            int barColor = theme.dark ? theme.surface : 0xFFF7F4EA;
            dialog.getWindow().setStatusBarColor(barColor);
            dialog.getWindow().setNavigationBarColor(barColor);
            // Dark theme clears the light-bar flags; light theme sets them so system icons stay
            // visible on the pale bar colour.
            dialog.getWindow().getDecorView().setSystemUiVisibility(
                    theme.dark ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | 0x00000010);
        }

        // The bar and button states are filled in before the dialog appears, so the first frame
        // shows the no-selection chips and disabled undo and redo.
        rebuildContextBar();
        refreshUndoRedoUi();
        dialog.show();
        // Predictive back: register the API-33 system callback so swipe-back
        // routes through requestClose() -> dirty-document confirmation instead
        // of silently exiting. Keep a reference for a symmetric unregister.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                // The method reference adapts requestClose to the callback's single method. The
                // reference is kept so the dismiss listener can unregister the same instance.
                OnBackInvokedCallback cb = this::requestClose;
                dialog.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                        OnBackInvokedDispatcher.PRIORITY_DEFAULT, cb);
                backInvokedCallback = cb;
            } catch (Throwable ignored) { }
        }
        // Re-apply insets once the dialog window is shown.
        root.requestApplyInsets();
        // The first render shows the loader, and once loaded applies the initial navigation target
        // or scroll ratio.
        reloadDocumentHtml(true);
    }

    /**
     * Closes without the unsaved-changes prompt. The dismiss listener still runs teardown and
     * host.onClosed. Exceptions thrown by dismiss are swallowed.
     */
    void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            try { dialog.dismiss(); } catch (Exception ignored) {}
        }
    }

    /**
     * Accept a freshly restored/imported lesson while the long-lived editor is
     * already open. Undo becomes a logical transition from the current working
     * lesson to the external one, then the rendered document is replaced.
     */
    void refreshExternalLesson(JSONObject newLesson) {
        // Ignored after close or for null input. The undo entry is the pre-typing snapshot if a
        // draft burst is pending, otherwise the current lesson. Nothing is pushed when it equals
        // the incoming JSON, so reimporting identical content leaves history unchanged. The new
        // working lesson is a fresh parse, independent of the caller's object. savedAny is set;
        // dirty is left as it was.
        if (closed || newLesson == null) return;
        synchronized (docLock) {
            try {
                String before = pendingUndoBefore != null ? pendingUndoBefore
                        : (workingLesson == null ? null : workingLesson.toString());
                String next = newLesson.toString();
                pendingUndoBefore = null;
                if (before != null && !before.equals(next)) {
                    pushUndoLocked(before);
                }
                workingLesson = new JSONObject(next);
                savedAny = true;
            } catch (JSONException ignored) {}
        }
        refreshUndoRedoUi();
        reloadDocumentHtml(false);
    }

    /**
     * Square icon chip for the top bar. The hint becomes its content description, because the
     * glyph alone gives no spoken label.
     */
    private TextView topChip(String text, String hint, Runnable action) {
        TextView chip = ui.text(text, 14f, true);
        chip.setContentDescription(hint);
        chip.setTextColor(ink);
        chip.setGravity(Gravity.CENTER);
        chip.setBackground(SketchSurface.card(activity, theme, 11f, 804));
        JazveMotion.attachTactilePress(chip, 0.92f, true);
        chip.setOnClickListener(v -> action.run());
        return chip;
    }

    /**
     * Active chips get accent text and the highlighted background. Each selection mode uses an
     * active chip for its main action.
     */
    private TextView barChip(String text, boolean active, Runnable action) {
        TextView chip = ui.text(text, 11.4f, true);
        chip.setTextColor(active ? terra : ink);
        chip.setGravity(Gravity.CENTER);
        chip.setSingleLine(true);
        chip.setBackground(active
                ? SketchSurface.amberActive(activity, theme, 12f, 805)
                : SketchSurface.card(activity, theme, 12f, 806));
        chip.setPadding(dp(11), dp(7), dp(11), dp(7));
        JazveMotion.attachTactilePress(chip, 0.94f, true);
        chip.setOnClickListener(v -> action.run());
        return chip;
    }

    /**
     * Appends a chip to contextBar with an end margin; needs show() to have created contextBar.
     */
    private void addBarChip(String text, boolean active, Runnable action) {
        TextView chip = barChip(text, active, action);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2);
        p.setMarginEnd(dp(6));
        contextBar.addView(chip, p);
    }

    /**
     * Primary CTA chip for the main editor bar (solid pill fill), distinct
     * from the active-selection chips.
     */
    private void addCtaBarChip(String text, Runnable action) {
        TextView chip = ui.text(text, 11.6f, true);
        chip.setTextColor(0xFFFFFFFF);
        chip.setGravity(Gravity.CENTER);
        chip.setSingleLine(true);
        chip.setBackground(SketchSurface.ctaPill(activity, theme, 13f, 807));
        chip.setPadding(dp(13), dp(7), dp(13), dp(7));
        JazveMotion.attachTactilePress(chip, 0.94f, true);
        chip.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2);
        p.setMarginEnd(dp(7));
        contextBar.addView(chip, p);
    }

    /**
     * Chooses one chip set by testing, in order: table selected, note path, question path,
     * self-quiz path, reference path, else the default insert set. Each branch returns, so a table
     * selection wins even when activeEp is also set. The table chips read activeTbl, activeRow and
     * activeCol when tapped, whereas the path branches capture their parsed indices when the bar
     * is built.
     */
    private void rebuildContextBar() {
        if (contextBar == null) return;
        contextBar.removeAllViews();
        if (!activeTbl.isEmpty()) {
            // Glossary tables only grow and shrink by rows; column chips and whole-table deletion
            // are withheld for them.
            final boolean glossary = "glossary".equals(activeTbl);
            addBarChip("+ سطر", true, () -> {
                // activeRow may be -1 when no row is selected; the mutator chooses the position in
                // that case.
                if (glossary) applyStructureMutation(lesson -> HandoutDocumentMutator.addGlossaryRow(lesson, activeRow));
                else applyStructureMutation(lesson -> HandoutDocumentMutator.addTableRow(lesson, activeTbl, activeRow));
            });
            if (!glossary) addBarChip("+ ستون", false,
                    () -> applyStructureMutation(lesson -> HandoutDocumentMutator.addTableColumn(lesson, activeTbl, activeCol)));
            // Row and column deletion chips appear only when a concrete index (>= 0) is selected.
            if (activeRow >= 0) addBarChip("− سطر", false, () -> {
                if (glossary) applyStructureMutation(lesson -> HandoutDocumentMutator.deleteGlossaryRow(lesson, activeRow));
                else applyStructureMutation(lesson -> HandoutDocumentMutator.deleteTableRow(lesson, activeTbl, activeRow));
            });
            if (!glossary && activeCol >= 0) addBarChip("− ستون", false,
                    () -> applyStructureMutation(lesson -> HandoutDocumentMutator.deleteTableColumn(lesson, activeTbl, activeCol)));
            // Only whole-table deletion asks for confirmation; the other table edits apply at once
            // and can be undone.
            if (!glossary) addBarChip("حذف جدول", false, () -> confirmAction("حذف این جدول از جزوه؟",
                    () -> applyStructureMutation(lesson -> HandoutDocumentMutator.deleteTable(lesson, activeTbl))));
            addBarChip("∑", symbolStripOpen, this::toggleSymbolStrip);
            return;
        }
        // Note paths have the form "sec:S:n:N". Splitting "sec:2:n:5" on ':' gives parts[1]="2"
        // and parts[3]="5", so sec=2 and note=5. Missing or non-numeric segments become -1 through
        // parseInt.
        if (activeEp.startsWith("sec:") && activeEp.contains(":n:")) {
            String[] parts = activeEp.split(":");
            final int sec = parseInt(parts.length > 1 ? parts[1] : "-1", -1);
            final int note = parseInt(parts.length > 3 ? parts[3] : "-1", -1);
            addBarChip("نوع: " + kindLabelFa(activeKind) + " ▾", true, () -> openBlockKindPicker(sec, note));
            // The formula composer is offered only for formula notes. note is passed as both
            // position and existingNote, which puts the composer in edit mode, seeded with the
            // note's stored text.
            if ("formula".equals(activeKind)) {
                addBarChip("فرمول‌ساز fx", true,
                        () -> openFormulaComposerDialog(sec, note, note, currentNoteText(sec, note)));
            }
            // Inserts an empty normal note relative to the selected one. The moves below pass -1
            // and +1 and leave boundary handling to the mutator.
            addBarChip("+ زیر این", false,
                    () -> applyStructureMutation(lesson -> HandoutDocumentMutator.insertNote(lesson, sec, note, "normal", "")));
            addBarChip("↑", false, () -> applyStructureMutation(lesson -> HandoutDocumentMutator.moveNote(lesson, sec, note, -1)));
            addBarChip("↓", false, () -> applyStructureMutation(lesson -> HandoutDocumentMutator.moveNote(lesson, sec, note, 1)));
            addBarChip("حذف", false, () -> applyStructureMutation(lesson -> HandoutDocumentMutator.deleteNote(lesson, sec, note)));
            addBarChip("∑", symbolStripOpen, this::toggleSymbolStrip);
            return;
        }
        // Question paths follow the same layout, "sec:S:q:Q", so segments 1 and 3 hold the section
        // and question.
        if (activeEp.startsWith("sec:") && activeEp.contains(":q:")) {
            String[] parts = activeEp.split(":");
            final int sec = parseInt(parts.length > 1 ? parts[1] : "-1", -1);
            final int q = parseInt(parts.length > 3 ? parts[3] : "-1", -1);
            addBarChip("+ سوال", true,
                    () -> applyStructureMutation(lesson -> HandoutDocumentMutator.insertQuestion(lesson, sec, q, "")));
            addBarChip("حذف سوال", false,
                    () -> applyStructureMutation(lesson -> HandoutDocumentMutator.deleteQuestion(lesson, sec, q)));
            addBarChip("∑", symbolStripOpen, this::toggleSymbolStrip);
            return;
        }
        // Self-quiz paths are "selfQuiz:Q", with the question index in segment 1.
        if (activeEp.startsWith("selfQuiz:")) {
            String[] parts = activeEp.split(":");
            final int q = parseInt(parts.length > 1 ? parts[1] : "-1", -1);
            addBarChip("+ سوال", true,
                    () -> applyStructureMutation(lesson -> HandoutDocumentMutator.addSelfQuiz(lesson, q)));
            addBarChip("حذف سوال", false,
                    () -> applyStructureMutation(lesson -> HandoutDocumentMutator.deleteSelfQuiz(lesson, q)));
            addBarChip("∑", symbolStripOpen, this::toggleSymbolStrip);
            return;
        }
        // substring(4) strips the "ref:" prefix, so "ref:3" yields 3. This branch offers no symbol
        // chip.
        if (activeEp.startsWith("ref:")) {
            final int ref = parseInt(activeEp.substring(4), -1);
            addBarChip("+ منبع", true,
                    () -> applyStructureMutation(lesson -> HandoutDocumentMutator.addReference(lesson, ref)));
            addBarChip("حذف منبع", false,
                    () -> applyStructureMutation(lesson -> HandoutDocumentMutator.deleteReference(lesson, ref)));
            return;
        }
        // No selection: the primary "+ افزودن" chip opens the full insert sheet,
        // while the most common inserts stay reachable in one tap.
        addCtaBarChip("+ افزودن", this::openInsertMenuSheet);
        // Default inserts target activeSec clamped to 0. The formula composer opens in insert mode
        // here because existingNote is -1.
        addBarChip("فرمول fx", false, () -> openFormulaComposerDialog(Math.max(0, activeSec), -1, -1, ""));
        addBarChip("شکل و نمودار", false, () -> openFigureInserterDialog(Math.max(0, activeSec)));
        addBarChip("جدول", false, () -> promptInsertTable(Math.max(0, activeSec)));
        addBarChip("شناسنامه", false, this::openCoverMetadataDialog);
        // The symbol chip is shown only when some editing path is active but none of the
        // structural branches above matched it.
        if (!activeEp.isEmpty()) addBarChip("∑", symbolStripOpen, this::toggleSymbolStrip);
    }

    /**
     * Presents every editor insertion operation (added text/block first) in a
     * single scannable sheet with short descriptions.
     */
    private void openInsertMenuSheet() {
        // sectionLabels always returns at least one entry. The fallback label covers a stale
        // activeSec beyond the current section count.
        final int sec = Math.max(0, activeSec);
        // Name the destination section the inserted element will land in.
        final String[] labels = sectionLabels();
        final String secName = sec < labels.length ? labels[sec] : "فصل ۱";
        // One-element holder so card lambdas, created before the dialog exists, can dismiss it
        // once show() fills the slot.
        final AlertDialog[] holder = new AlertDialog[1];
        LinearLayout col = ui.column();
        col.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        col.setPadding(dp(14), dp(8), dp(14), dp(12));
        TextView hint = ui.text("محل درج: " + secName, 11.4f, true);
        hint.setTextColor(terra);
        hint.setSingleLine(true);
        hint.setEllipsize(TextUtils.TruncateAt.END);
        col.addView(hint, ui.margin(2));
        // items and actions are parallel arrays: the card built from items[i] runs actions[i].
        // Reordering one without the other sends taps to the wrong operation.
        final String[][] items = new String[][]{
                {"نکته متنی جدید", "پاراگراف یا بولت در همین فصل"},
                {"فرمول علمی fx", "فرمول‌ساز زنده و بانک ۹ رشته"},
                {"شکل و نمودار علمی", "بیش از ۳٬۷۰۰ شکل علمی آماده"},
                {"رسم روی تخته", "تخته نقاشی تمیز برای همین فصل"},
                {"عکس از گالری", "درج تصویر یا نمودار از گوشی"},
                {"جدول جدید", "جدول مقایسه‌ای قابل ویرایش"},
                {"فصل جدید", "افزودن فصل تازه به جزوه"},
                {"سوال خودآزمایی", "سوال و پاسخ تشریحی پایان جزوه"},
                {"واژه در واژه‌نامه", "اصطلاح فارسی و انگلیسی"},
                {"منبع تکمیلی", "افزودن کتاب یا مرجع جدید"},
        };
        final Runnable[] actions = new Runnable[]{
                () -> applyStructureMutation(l -> HandoutDocumentMutator.insertNote(l, sec, -1, "normal", "")),
                () -> openFormulaComposerDialog(sec, -1, -1, ""),
                () -> openFigureInserterDialog(sec),
                () -> openSketchForCurrentSection(sec),
                () -> pickSectionImage(sec),
                () -> promptInsertTable(sec),
                () -> promptInsertSection(sec),
                () -> applyStructureMutation(l -> HandoutDocumentMutator.addSelfQuiz(l, -1)),
                () -> applyStructureMutation(l -> HandoutDocumentMutator.addGlossaryRow(l, -1)),
                () -> applyStructureMutation(l -> HandoutDocumentMutator.addReference(l, -1)),
        };
        // Two-column card grid: each insert action becomes a tappable card.
        for (int i = 0; i < items.length; i += 2) {
            LinearLayout pairRow = ui.row();
            for (int j = 0; j < 2 && i + j < items.length; j++) {
                final int idx = i + j;
                LinearLayout card = ui.column();
                // Cards 1 and 2 (formula and figure) get the highlighted background and accent
                // title.
                card.setBackground(idx == 1 || idx == 2
                        ? SketchSurface.amberActive(activity, theme, 12f, 812 + idx)
                        : SketchSurface.card(activity, theme, 12f, 812 + idx));
                card.setPadding(dp(11), dp(9), dp(11), dp(9));
                TextView cardTitle = ui.text(items[idx][0], 11.8f, true);
                cardTitle.setTextColor(idx == 1 || idx == 2 ? terra : ink);
                cardTitle.setSingleLine(true);
                cardTitle.setEllipsize(TextUtils.TruncateAt.END);
                card.addView(cardTitle);
                TextView cardHint = ui.text(items[idx][1], 9.8f, false);
                cardHint.setTextColor(theme.muted);
                cardHint.setMaxLines(2);
                cardHint.setEllipsize(TextUtils.TruncateAt.END);
                card.addView(cardHint, ui.margin(2));
                JazveMotion.attachTactilePress(card, 0.95f, true);
                card.setOnClickListener(v -> {
                    // The sheet is dismissed before the action runs, because several actions open
                    // their own dialog.
                    if (holder[0] != null) holder[0].dismiss();
                    actions[idx].run();
                });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1f);
                if (j == 0) lp.setMarginEnd(dp(7));
                pairRow.addView(card, lp);
            }
            col.addView(pairRow, ui.margin(7));
        }
        ScrollView wrap = new ScrollView(activity);
        wrap.addView(col);
        holder[0] = JazveDialogs.builder(activity, theme)
                .setTitle("افزودن به جزوه").setView(wrap)
                .setNegativeButton("بستن", null).show();
    }

    /**
     * Actions for an inline figure (diagram or sketch) tapped inside the live
     * document, offered as a small choice sheet.
     */
    private void openFigureActionsSheet(final String kind, final int sec,
                                        final int note, final String caption) {
        // The section is clamped to 0. If it is past the known labels, the name is built as "فصل"
        // plus the Persian-digit number section + 1.
        final int section = Math.max(0, sec);
        // Name the owning section so the user knows which section's figure is affected.
        final String[] labels = sectionLabels();
        final String secName = section < labels.length ? labels[section]
                : "فصل " + digits.format(section + 1);
        // Sketch figures are edited on the sketch board. Deleting one clears the section's whole
        // sketch list through clearSectionSketches; the note index is not used in this branch.
        if ("sketch".equals(kind)) {
            final String[] items = new String[]{
                    "ویرایش این شکل روی تخته",
                    "افزودن شکل علمی دیگر به این فصل",
                    "حذف این شکل از جزوه"
            };
            JazveBottomSheet.showChoices(activity, theme, "شکل ترسیم‌شده", secName, items, -1, which -> {
                if (which == 0) openSketchForCurrentSection(section);
                else if (which == 1) openFigureInserterDialog(section);
                else if (which == 2) {
                    confirmAction("حذف این شکل از جزوه؟",
                            () -> applyStructureMutation(l ->
                                    HandoutDocumentMutator.clearSectionSketches(l, section)));
                }
            });
            return;
        }
        // A blank caption only changes the sheet title. promptEditDiagramCaption still receives
        // the raw caption, so its field starts empty in that case.
        final String safeTitle = caption != null && !caption.trim().isEmpty()
                ? caption.trim() : "نمودار علمی جزوه";
        final String[] items = new String[]{
                "ویرایش عنوان این شکل",
                "افزودن یا رسم شکل جدید در این فصل",
                "حذف این نمودار از جزوه"
        };
        JazveBottomSheet.showChoices(activity, theme, safeTitle, secName, items, -1, which -> {
            if (which == 0) promptEditDiagramCaption(section, note, caption);
            else if (which == 1) openFigureInserterDialog(section);
            else if (which == 2) {
                confirmAction("حذف این نمودار از جزوه؟",
                        () -> applyStructureMutation(l ->
                                HandoutDocumentMutator.deleteSectionDiagram(l, section, note)));
            }
        });
    }

    /**
     * Up to three lines, with the cursor placed at the end. Applying sends the text untrimmed as a
     * structure mutation, so it is undoable; cancelling changes nothing.
     */
    private void promptEditDiagramCaption(final int sec, final int note, final String caption) {
        LinearLayout col = ui.column();
        col.setPadding(dp(16), dp(10), dp(16), dp(6));
        final EditText input = ui.input("عنوان و توضیح زیر شکل...");
        input.setSingleLine(false);
        input.setMaxLines(3);
        input.setText(caption == null ? "" : caption);
        input.setSelection(input.getText().length());
        col.addView(input);
        JazveDialogs.builder(activity, theme)
                .setTitle("ویرایش عنوان شکل")
                .setView(col)
                .setNegativeButton("انصراف", null)
                .setPositiveButton("اعمال", (d, w) -> {
                    final String next = input.getText() == null ? "" : input.getText().toString();
                    applyStructureMutation(l ->
                            HandoutDocumentMutator.updateSectionDiagramCaption(l, sec, note, next));
                })
                .show();
    }

    /**
     * The context bar is rebuilt so the ∑ chip reflects the new open or closed state.
     */
    private void toggleSymbolStrip() {
        symbolStripOpen = !symbolStripOpen;
        if (symbolStrip != null) {
            symbolStrip.setVisibility(symbolStripOpen ? View.VISIBLE : View.GONE);
        }
        rebuildContextBar();
    }

    /**
     * JSONObject.quote turns the symbol into an escaped JavaScript string literal. The && guard
     * makes the call a no-op when the page script has not defined its hook.
     */
    private void insertSymbolAtCursor(String symbol) {
        if (web == null) return;
        web.evaluateJavascript(
                "window.__jazveLiveEdit&&window.__jazveLiveEdit.insertSymbol(" + JSONObject.quote(symbol) + ")",
                null);
    }

    /**
     * The lesson is copied under docLock and the copy rendered on the renderer executor, so the
     * background thread never reads the live model. Page loading and post-load steps run on the UI
     * thread. If the copy fails to parse, the reload silently does nothing.
     */
    private void reloadDocumentHtml(boolean initial) {
        if (closed || web == null) return;
        final JSONObject snapshot;
        synchronized (docLock) {
            try {
                snapshot = new JSONObject(workingLesson.toString());
            } catch (JSONException ex) {
                return;
            }
        }
        if (initial && loader != null) loader.setVisibility(View.VISIBLE);
        // Renders off the UI thread. In light theme with the SPIRAL style, the HTML is wrapped as
        // reading paper.
        renderer.execute(() -> {
            try {
                String html = CornellDocument.renderEditable(activity.getApplicationContext(), snapshot, presentation);
                final String page = !theme.dark && DocumentTheme.saved(activity) == DocumentTheme.Style.SPIRAL
                        ? SpiralUi.readingPaper(html) : html;
                // closed and web are checked again because the editor can be dismissed while
                // rendering is under way.
                activity.runOnUiThread(() -> {
                    if (closed || web == null) return;
                    // After load, at most one position restore runs: an initial nav target, else
                    // an initial scroll ratio above 0.01, else pendingScrollY. Focus applies
                    // separately. The delays stagger these steps, with focus at 210 ms after
                    // scrolling at 90 or 180 ms.
                    LocalDocumentWebView.load(web, page, true, new WebViewClient() {
                        @Override public void onPageFinished(android.webkit.WebView view, String url) {
                            if (closed || web == null) return;
                            if (loader != null) loader.setVisibility(View.GONE);
                            // Prefer an explicit navigation target (e.g. open
                            // directly into self-exam questions) over the
                            // proportional restore of the plain scroll ratio.
                            if (initial && !initialNavTarget.isEmpty()) {
                                final String navTarget = initialNavTarget;
                                // Cleared before the delayed call so later reloads never repeat
                                // the initial jump.
                                initialNavTarget = "";
                                view.postDelayed(() -> {
                                    if (closed || web == null) return;
                                    web.evaluateJavascript(
                                            "window.__jazveLiveEdit&&window.__jazveLiveEdit.scrollToNav("
                                                    + JSONObject.quote(navTarget) + ")", null);
                                }, 180L);
                            } else if (initial && initialScrollRatio > 0.01f) {
                                final float ratio = initialScrollRatio;
                                initialScrollRatio = 0f;
                                view.postDelayed(() -> {
                                    if (closed || web == null) return;
                                    // The ratio scales the scrollable range. For example,
                                    // scrollHeight 5000, innerHeight 800 and ratio 0.5 scroll to
                                    // round(4200 * 0.5) = 2100.
                                    web.evaluateJavascript(
                                            "window.scrollTo(0,Math.round(Math.max(0,document.documentElement.scrollHeight-window.innerHeight)*"
                                                    + ratio + "))", null);
                                }, 180L);
                            } else if (pendingScrollY > 0) {
                                final int y = pendingScrollY;
                                pendingScrollY = 0;
                                view.postDelayed(() -> {
                                    if (closed || web == null) return;
                                    web.evaluateJavascript("window.__jazveLiveEdit&&window.__jazveLiveEdit.restoreScrollY(" + y + ")", null);
                                }, 90L);
                            }
                            if (!pendingFocusPath.isEmpty()) {
                                final String path = pendingFocusPath;
                                pendingFocusPath = "";
                                view.postDelayed(() -> {
                                    if (closed || web == null) return;
                                    web.evaluateJavascript("window.__jazveLiveEdit&&window.__jazveLiveEdit.focusPath(" + JSONObject.quote(path) + ")", null);
                                }, 210L);
                            }
                        }
                    });
                });
            } catch (Exception error) {
                // A render failure hides the loader and shows a toast; the WebView keeps whatever
                // it showed before.
                activity.runOnUiThread(() -> {
                    if (loader != null) loader.setVisibility(View.GONE);
                    Toast.makeText(activity, "بارگذاری ویرایشگر انجام نشد.", Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * The page first flushes its active edit, so typed text reaches the model before the snapshot.
     * The flush also returns the scroll offset as a JSON-encoded value, so quotes are stripped
     * before parsing, e.g. "1234" becomes 1234, and anything else becomes 0. Then, under the lock,
     * the method pushes undo, applies the operation and marks dirty, and finally clears the
     * selection and re-renders.
     */
    private void applyStructureMutation(MutatorFn operation) {
        if (closed || web == null) return;
        web.evaluateJavascript("window.__jazveLiveEdit?window.__jazveLiveEdit.flushActive():0", raw -> {
            int scroll = parseInt(raw == null ? "0" : raw.replace("\"", "").trim(), 0);
            try {
                final HandoutDocumentMutator.Mutation mutation;
                synchronized (docLock) {
                    // When a typing burst is pending, its start snapshot is pushed, so one undo
                    // reverts both the burst and this mutation.
                    String before = pendingUndoBefore != null ? pendingUndoBefore : workingLesson.toString();
                    // The operation receives the live working lesson, not a copy, and its returned
                    // lesson becomes the model.
                    mutation = operation.apply(workingLesson);
                    pushUndoLocked(before);
                    pendingUndoBefore = null;
                    workingLesson = mutation.lesson;
                    dirty = true;
                }
                // Both values are one-shots consumed by the next onPageFinished, restoring the
                // reading spot and focusing whatever the mutation created.
                pendingScrollY = scroll;
                pendingFocusPath = mutation.focusPath;
                // The selection is reset because indices inside old paths may no longer point to
                // the same elements after a structural change.
                activeEp = "";
                activeTbl = "";
                activeRow = -1;
                activeCol = -1;
                refreshUndoRedoUi();
                rebuildContextBar();
                reloadDocumentHtml(false);
            } catch (Exception error) {
                // A failing mutation shows a toast and skips the selection reset and the
                // re-render.
                Toast.makeText(activity, "اعمال تغییر انجام نشد.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The caller must hold docLock. Pushing the same JSON as the current head does nothing, and in
     * that case redo is also kept. Otherwise redo is cleared because a new edit starts a fresh
     * history branch. When a 31st entry arrives, removeLast drops the oldest to keep 30.
     */
    private void pushUndoLocked(String before) {
        if (!undoStack.isEmpty() && before.equals(undoStack.peek())) return;
        undoStack.push(before);
        while (undoStack.size() > MAX_UNDO) undoStack.removeLast();
        redoStack.clear();
    }

    /**
     * Undo has two cases. If a pending typing burst changed the lesson, it reverts to the burst's
     * start without popping undoStack, because the burst was never pushed. Otherwise it pops the
     * head. Either way the current lesson goes onto redo. With no burst and an empty stack, it
     * returns before any re-render.
     */
    private void performUndo() {
        if (closed || web == null) return;
        web.evaluateJavascript("window.__jazveLiveEdit?window.__jazveLiveEdit.flushActive():0", raw -> {
            int scroll = parseInt(raw == null ? "0" : raw.replace("\"", "").trim(), 0);
            synchronized (docLock) {
                try {
                    if (pendingUndoBefore != null && workingLesson != null &&
                            !pendingUndoBefore.equals(workingLesson.toString())) {
                        redoStack.push(workingLesson.toString());
                        workingLesson = new JSONObject(pendingUndoBefore);
                        pendingUndoBefore = null;
                        dirty = true;
                    } else {
                        // A pending snapshot equal to the current lesson means the drafts made no
                        // net change; it is simply discarded.
                        pendingUndoBefore = null;
                        if (undoStack.isEmpty()) return;
                        redoStack.push(workingLesson.toString());
                        workingLesson = new JSONObject(undoStack.pop());
                        dirty = true;
                    }
                } catch (JSONException ignored) { return; }
            }
            pendingScrollY = scroll;
            pendingFocusPath = "";
            refreshUndoRedoUi();
            reloadDocumentHtml(false);
        });
    }

    /**
     * Moves the redo head into the model and pushes the current lesson directly onto undoStack.
     * Going through pushUndoLocked would clear the remaining redo entries. An empty redo stack
     * returns before any re-render.
     */
    private void performRedo() {
        if (closed || web == null) return;
        web.evaluateJavascript("window.__jazveLiveEdit?window.__jazveLiveEdit.flushActive():0", raw -> {
            int scroll = parseInt(raw == null ? "0" : raw.replace("\"", "").trim(), 0);
            synchronized (docLock) {
                if (redoStack.isEmpty()) return;
                try {
                    undoStack.push(workingLesson.toString());
                    workingLesson = new JSONObject(redoStack.pop());
                    // Any pending draft burst is dropped, so the model is exactly the redo
                    // snapshot.
                    pendingUndoBefore = null;
                    dirty = true;
                } catch (JSONException ignored) { return; }
            }
            pendingScrollY = scroll;
            pendingFocusPath = "";
            refreshUndoRedoUi();
            reloadDocumentHtml(false);
        });
    }

    /**
     * Flags are read under the lock and views updated outside it. Undo is enabled when a pending
     * burst changed something or the stack is non-empty. Disabled buttons are dimmed to 0.38
     * alpha. Each view is null-checked, so the method can run before show().
     */
    private void refreshUndoRedoUi() {
        final boolean canUndo;
        final boolean canRedo;
        final boolean hasDirty;
        synchronized (docLock) {
            canUndo = (pendingUndoBefore != null && workingLesson != null &&
                    !pendingUndoBefore.equals(workingLesson.toString())) || !undoStack.isEmpty();
            canRedo = !redoStack.isEmpty();
            hasDirty = dirty;
        }
        if (undoBtn != null) {
            undoBtn.setEnabled(canUndo);
            undoBtn.setAlpha(canUndo ? 1f : 0.38f);
        }
        if (redoBtn != null) {
            redoBtn.setEnabled(canRedo);
            redoBtn.setAlpha(canRedo ? 1f : 0.38f);
        }
        if (dirtyDot != null) dirtyDot.setVisibility(hasDirty ? View.VISIBLE : View.GONE);
    }

    /**
     * Rewrites the pill with Persian-digit current and total page numbers.
     */
    private void updatePagePillUi() {
        if (pageNavBtn == null) return;
        pageNavBtn.setText("صفحه " + digits.format(currentPage) + " از " + digits.format(totalPages) + " ▾");
    }

    /**
     * Flushes the page edit, copies the lesson under the lock and hands the copy to the host.
     * dirty is cleared only when the host runs onSaved, so a save that never completes leaves the
     * close prompt active. With close true, the dialog is dismissed after that confirmation.
     * Without a host, close dismisses without saving.
     */
    private void commitAndSave(boolean close) {
        if (closed || web == null) return;
        web.evaluateJavascript("window.__jazveLiveEdit?window.__jazveLiveEdit.flushActive():0", raw -> {
            final JSONObject snapshot;
            synchronized (docLock) {
                try { snapshot = new JSONObject(workingLesson.toString()); }
                catch (JSONException ex) { return; }
            }
            if (host != null) {
                host.onSaveLesson(snapshot, () -> {
                    // savedAny set here is what host.onClosed later reports.
                    synchronized (docLock) { dirty = false; savedAny = true; }
                    refreshUndoRedoUi();
                    Toast.makeText(activity, "تغییرات جزوه ذخیره شد ✓", Toast.LENGTH_SHORT).show();
                    if (close && dialog != null && dialog.isShowing()) dialog.dismiss();
                });
            } else if (close && dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        });
    }

    /**
     * A clean document closes at once. A dirty one offers save-and-exit, continue editing (no
     * action) or exit without saving. Exiting without saving only dismisses, so the listener still
     * passes the unsaved working lesson to host.onClosed.
     */
    private void requestClose() {
        final boolean hasDirty;
        synchronized (docLock) { hasDirty = dirty; }
        if (!hasDirty) {
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
            return;
        }
        JazveDialogs.builder(activity, theme)
                .setTitle("ذخیره تغییرات جزوه")
                .setMessage("تغییراتی در جزوه انجام داده‌ای که هنوز ذخیره نشده است.")
                .setPositiveButton("ذخیره و خروج", (d, w) -> commitAndSave(true))
                .setNeutralButton("ادامه ویرایش", null)
                .setNegativeButton("خروج بدون ذخیره", (d, w) -> {
                    if (dialog != null && dialog.isShowing()) dialog.dismiss();
                })
                .show();
    }

    /**
     * Lists page chips from pageMap, then outline chips from HandoutDocumentMutator.outlineItems
     * as [target, title] pairs. Tapping either dismisses the dialog, then asks the page script to
     * scroll there. The chip for currentPage is highlighted and bold.
     */
    private void openPageAndOutlineNavigator() {
        LinearLayout wrap = ui.column();
        wrap.setPadding(dp(14), dp(8), dp(14), dp(14));
        TextView heading = ui.text("صفحات واقعی جزوه (" + digits.format(totalPages) + " صفحه)", 13f, true);
        heading.setTextColor(terra);
        wrap.addView(heading, ui.margin(4));
        final LinearLayout pageColumn = ui.column();
        final Dialog[] holder = new Dialog[1];
        // Math.max ensures at least one chip ("page 1") even before the page has reported its map.
        int pages = Math.max(1, pageMap.length());
        for (int i = 0; i < pages; i++) {
            JSONObject entry = pageMap.optJSONObject(i);
            // An entry's page defaults to its position + 1, and a non-blank label is appended
            // after a separator dot.
            int page = entry != null ? entry.optInt("page", i + 1) : i + 1;
            String label = entry != null ? entry.optString("label", "").trim() : "";
            String title = "صفحه " + digits.format(page) + (label.isEmpty() ? "" : " · " + label);
            final boolean current = page == currentPage;
            TextView chip = ui.text(title, 12.2f, current);
            chip.setTextColor(current ? terra : ink);
            chip.setBackground(current
                    ? SketchSurface.amberActive(activity, theme, 11f, 830 + i)
                    : SketchSurface.card(activity, theme, 11f, 830 + i));
            chip.setPadding(dp(12), dp(9), dp(12), dp(9));
            chip.setSingleLine(true);
            chip.setEllipsize(TextUtils.TruncateAt.END);
            final int targetPage = page;
            chip.setOnClickListener(v -> {
                if (holder[0] != null) holder[0].dismiss();
                if (web != null) web.evaluateJavascript("window.__jazveLiveEdit&&window.__jazveLiveEdit.scrollToPage(" + targetPage + ")", null);
            });
            pageColumn.addView(chip, ui.margin(5));
        }
        wrap.addView(pageColumn, ui.margin(4));
        TextView outlineHeading = ui.text("بخش‌ها، جداول و واژه‌نامه", 13f, true);
        outlineHeading.setTextColor(ink);
        wrap.addView(outlineHeading, ui.margin(14));
        final List<String[]> outline;
        // The outline is read under the lock because bridge threads may be replacing
        // workingLesson.
        synchronized (docLock) { outline = HandoutDocumentMutator.outlineItems(workingLesson); }
        for (int i = 0; i < outline.size(); i++) {
            final String target = outline.get(i)[0];
            final String title = outline.get(i)[1];
            TextView chip = ui.text(title, 12f, false);
            chip.setTextColor(ink);
            chip.setBackground(SketchSurface.card(activity, theme, 10f, 860 + i));
            chip.setPadding(dp(12), dp(8), dp(12), dp(8));
            chip.setSingleLine(true);
            chip.setEllipsize(TextUtils.TruncateAt.END);
            chip.setOnClickListener(v -> {
                if (holder[0] != null) holder[0].dismiss();
                if (web != null) web.evaluateJavascript("window.__jazveLiveEdit&&window.__jazveLiveEdit.scrollToNav(" + JSONObject.quote(target) + ")", null);
            });
            wrap.addView(chip, ui.margin(4));
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(wrap);
        AlertDialog dialog = JazveDialogs.builder(activity, theme)
                .setTitle("رفتن به صفحه یا بخش جزوه")
                .setView(scroll)
                .setNegativeButton("بستن", null)
                .create();
        holder[0] = dialog;
        dialog.show();
    }

    /**
     * values and labels are parallel: tap index which selects values[which] as the new kind,
     * applied as an undoable mutation. kindLabelFa also knows "comparison", which this picker does
     * not offer.
     */
    private void openBlockKindPicker(final int sec, final int note) {
        final String[] values = {"normal", "prose", "subheading", "formula", "definition", "example",
                "exam", "emphasis", "step", "code"};
        final String[] labels = {"نکته عادی (بولت)", "پاراگراف کتابی", "تیتر فرعی", "فرمول ریاضی/شیمی fx",
                "تعریف", "مثال کاربردی", "★ نکته امتحانی", "تاکید استاد", "مرحله / گام", "قطعه کد"};
        JazveDialogs.builder(activity, theme)
                .setTitle("تغییر نوع بلوک")
                .setItems(labels, (d, which) ->
                        applyStructureMutation(lesson ->
                                HandoutDocumentMutator.changeNoteKind(lesson, sec, note, values[which])))
                .setNegativeButton("انصراف", null)
                .show();
    }

    /**
     * The title is trimmed and may be empty. Columns are clamped to 2..8 and rows to 1..15, with 3
     * for blank or non-numeric input. For example, "20" columns becomes 8 and "0" rows becomes 1.
     */
    private void promptInsertTable(final int sec) {
        LinearLayout col = ui.column();
        col.setPadding(dp(16), dp(10), dp(16), dp(6));
        final EditText title = ui.input("عنوان جدول (مثلا: مقایسه روش‌های سنتز)");
        title.setSingleLine(true);
        col.addView(title);
        LinearLayout rowCol = ui.row();
        rowCol.setGravity(Gravity.CENTER_VERTICAL);
        final EditText cols = ui.input("ستون (۳)");
        cols.setInputType(InputType.TYPE_CLASS_NUMBER);
        cols.setText("3");
        final EditText rowsCount = ui.input("سطر (۳)");
        rowsCount.setInputType(InputType.TYPE_CLASS_NUMBER);
        rowsCount.setText("3");
        LinearLayout.LayoutParams ap1 = new LinearLayout.LayoutParams(0, -2, 1f);
        ap1.setMarginEnd(dp(8));
        rowCol.addView(cols, ap1);
        rowCol.addView(rowsCount, new LinearLayout.LayoutParams(0, -2, 1f));
        col.addView(rowCol, ui.margin(10));
        JazveDialogs.builder(activity, theme)
                .setTitle("درج جدول جدید در جزوه")
                .setView(col)
                .setNegativeButton("انصراف", null)
                .setPositiveButton("درج جدول", (d, w) -> {
                    String t = title.getText() == null ? "" : title.getText().toString().trim();
                    int c = Math.max(2, Math.min(8, parseInt(cols.getText().toString().trim(), 3)));
                    int r = Math.max(1, Math.min(15, parseInt(rowsCount.getText().toString().trim(), 3)));
                    applyStructureMutation(lesson -> HandoutDocumentMutator.insertTable(lesson, sec, t, c, r));
                })
                .show();
    }

    /**
     * Adds a section relative to sec with the trimmed title, which may be empty; cancelling does
     * nothing.
     */
    private void promptInsertSection(final int sec) {
        LinearLayout col = ui.column();
        col.setPadding(dp(16), dp(10), dp(16), dp(6));
        final EditText title = ui.input("عنوان فصل جدید (مثلا: روش‌های آنالیز XRD و TEM)");
        title.setSingleLine(true);
        col.addView(title);
        JazveDialogs.builder(activity, theme)
                .setTitle("افزودن فصل جدید به جزوه")
                .setView(col)
                .setNegativeButton("انصراف", null)
                .setPositiveButton("افزودن", (d, w) -> {
                    String t = title.getText() == null ? "" : title.getText().toString().trim();
                    applyStructureMutation(lesson -> HandoutDocumentMutator.insertSection(lesson, sec, t));
                })
                .show();
    }

    /**
     * The fields are prefilled from LessonDetails read under the lock. Applying wraps
     * updateCoverMetadata's result in a Mutation with an empty focus path, so nothing gets focused
     * after reload. Values go untrimmed in the fixed order course, session, lecturer, author,
     * institution, field, level.
     */
    private void openCoverMetadataDialog() {
        final LessonDetails details;
        synchronized (docLock) { details = LessonDetails.from(workingLesson); }
        final ScrollView scroll = new ScrollView(activity);
        LinearLayout col = ui.column();
        col.setPadding(dp(16), dp(10), dp(16), dp(6));
        final EditText course = labeledField(col, "عنوان درس", details.course);
        final EditText session = labeledField(col, "عنوان جلسه", details.session);
        final EditText lecturer = labeledField(col, "نام استاد", details.lecturer);
        final EditText author = labeledField(col, "تهیه و تنظیم", details.author);
        final EditText college = labeledField(col, "دانشگاه / موسسه", details.institution);
        final EditText field = labeledField(col, "رشته", details.field);
        final EditText routeCategory = labeledField(col, "مقطع", details.level);
        scroll.addView(col);
        JazveDialogs.builder(activity, theme)
                .setTitle("ویرایش شناسنامه و جلد جزوه")
                .setView(scroll)
                .setNegativeButton("انصراف", null)
                .setPositiveButton("اعمال", (d, w) ->
                        applyStructureMutation(lesson -> new HandoutDocumentMutator.Mutation(
                                HandoutDocumentMutator.updateCoverMetadata(lesson,
                                        course.getText().toString(), session.getText().toString(),
                                        lecturer.getText().toString(), author.getText().toString(),
                                        college.getText().toString(), field.getText().toString(),
                                        routeCategory.getText().toString()), "")))
                .show();
    }

    /**
     * The label doubles as the input hint; a null value shows as empty text.
     */
    private EditText labeledField(LinearLayout parent, String label, String value) {
        TextView title = ui.text(label, 11.5f, true);
        title.setTextColor(theme.muted);
        parent.addView(title, ui.margin(8));
        EditText input = ui.input(label);
        input.setSingleLine(true);
        input.setText(value == null ? "" : value);
        parent.addView(input, ui.margin(3));
        return input;
    }

    /*
     * -- Asset insertion integration -----------------------------------------
     * Both operations flush pending text first and hand the host a snapshot
     * plus one section index, clamped to the existing sections.
     */

    private void openSketchForCurrentSection(int sectionIndex) {
        // Flushes, copies and clamps the index to an existing section: with 3 sections, index 7
        // becomes 2, and with none it becomes 0. The host receives the copy; this method itself
        // records no undo entry and does not mark dirty.
        if (closed || web == null || host == null) return;
        web.evaluateJavascript("window.__jazveLiveEdit?window.__jazveLiveEdit.flushActive():0", raw -> {
            final JSONObject snapshot;
            final int safeSection;
            synchronized (docLock) {
                try {
                    snapshot = new JSONObject(workingLesson.toString());
                } catch (JSONException ex) {
                    return;
                }
                JSONArray sections = snapshot.optJSONObject("notes") == null
                        ? null : snapshot.optJSONObject("notes").optJSONArray("sections");
                int count = sections == null ? 0 : sections.length();
                safeSection = count <= 0 ? 0 : Math.max(0, Math.min(count - 1, sectionIndex));
            }
            host.onOpenVisualSketch(snapshot, safeSection);
        });
    }

    private void pickSectionImage(int sectionIndex) {
        // Same flush, copy and clamp sequence as the sketch board, ending in the host's image
        // picker for that section.
        if (closed || web == null || host == null) return;
        web.evaluateJavascript("window.__jazveLiveEdit?window.__jazveLiveEdit.flushActive():0", raw -> {
            final JSONObject snapshot;
            final int safeSection;
            synchronized (docLock) {
                try {
                    snapshot = new JSONObject(workingLesson.toString());
                } catch (JSONException ex) {
                    return;
                }
                JSONArray sections = snapshot.optJSONObject("notes") == null
                        ? null : snapshot.optJSONObject("notes").optJSONArray("sections");
                int count = sections == null ? 0 : sections.length();
                safeSection = count <= 0 ? 0 : Math.max(0, Math.min(count - 1, sectionIndex));
            }
            host.onPickSectionImage(snapshot, safeSection);
        });
    }

    /**
     * Returns "" when indices are out of range, the structure is missing or any read throws. Used
     * to seed the formula composer with a note's stored text.
     */
    private String currentNoteText(int sectionIndex, int noteIndex) {
        synchronized (docLock) {
            try {
                JSONArray sections = workingLesson.getJSONObject("notes").getJSONArray("sections");
                if (sectionIndex < 0 || sectionIndex >= sections.length()) return "";
                JSONArray notes = sections.getJSONObject(sectionIndex).optJSONArray("notes");
                if (notes == null || noteIndex < 0 || noteIndex >= notes.length()) return "";
                return notes.getJSONObject(noteIndex).optString("text", "");
            } catch (Exception ignored) {
                return "";
            }
        }
    }

    /**
     * Always returns at least one label. Otherwise there is one label per section, in order, so
     * callers can index it by section number. A blank title is omitted and shows just "فصل N".
     * With no sections, a single fallback label is returned.
     */
    private String[] sectionLabels() {
        synchronized (docLock) {
            JSONArray sections = workingLesson.optJSONObject("notes") == null ? null
                    : workingLesson.optJSONObject("notes").optJSONArray("sections");
            int count = sections == null ? 0 : sections.length();
            String[] labels = new String[Math.max(1, count)];
            for (int i = 0; i < count; i++) {
                JSONObject section = sections.optJSONObject(i);
                String title = LessonText.display(section == null
                        ? "" : section.optString("title", "")).trim();
                labels[i] = "فصل " + digits.format(i + 1) + (title.isEmpty() ? "" : " · " + title);
            }
            if (count == 0) labels[0] = "فصل ۱";
            return labels;
        }
    }

    /**
     * Whether the target section already carries at least one user-drawn
     * sketch, as filtered by ScienceStampPack.filterUserSketches.
     */
    private boolean sectionHasSketches(int sectionIndex) {
        // An index out of range gives false. Only entries kept by filterUserSketches count toward
        // the result.
        synchronized (docLock) {
            JSONArray sections = workingLesson.optJSONObject("notes") == null ? null
                    : workingLesson.optJSONObject("notes").optJSONArray("sections");
            if (sections == null || sectionIndex < 0 || sectionIndex >= sections.length()) {
                return false;
            }
            JSONArray sketches = ScienceStampPack.filterUserSketches(
                    sections.optJSONObject(sectionIndex).optJSONArray("sketches"));
            return sketches != null && sketches.length() > 0;
        }
    }

    /**
     * selectedSection is a one-element array shared with the caller, which reads it at insert
     * time. It is first clamped into the label range: with 4 sections, 9 becomes 3. The chip is
     * tappable only with more than one section; choosing updates the array and label, then runs
     * the callback.
     */
    private LinearLayout buildTargetSectionChip(final int[] selectedSection,
                                                final Runnable onSelectedSectionChanged) {
        final String[] labels = sectionLabels();
        selectedSection[0] = Math.max(0, Math.min(labels.length - 1, selectedSection[0]));
        LinearLayout target = ui.row();
        target.setGravity(Gravity.CENTER_VERTICAL);
        target.setBackground(SketchSurface.card(activity, theme, 11f, 870));
        target.setPadding(dp(10), dp(7), dp(10), dp(7));
        TextView label = ui.text("جایگاه درج: ", 11f, true);
        label.setTextColor(terra);
        target.addView(label);
        TextView value = ui.text(labels[selectedSection[0]] + (labels.length > 1 ? " ▾" : ""), 11.2f, true);
        value.setTextColor(ink);
        value.setSingleLine(true);
        value.setEllipsize(TextUtils.TruncateAt.END);
        target.addView(value, new LinearLayout.LayoutParams(0, -2, 1f));
        if (labels.length > 1) {
            target.setOnClickListener(v -> JazveDialogs.builder(activity, theme)
                    .setTitle("انتخاب فصل مقصد در جزوه")
                    .setItems(labels, (d, which) -> {
                        selectedSection[0] = which;
                        value.setText(labels[which] + " ▾");
                        if (onSelectedSectionChanged != null) onSelectedSectionChanged.run();
                    })
                    .setNegativeButton("انصراف", null)
                    .show());
        }
        return target;
    }

    /**
     * Scientific formula composer. Users can write a formula, tap common
     * science symbols, search the formula bank, and insert directly into any
     * section of the Cornell flow.
     */
    private void openFormulaComposerDialog(final int initialSection, final int note,
                                           final int existingNote, final String seedText) {
        // With existingNote >= 0 the composer edits: no section chip, and confirming applies a
        // text edit at "sec:S:n:E" and focuses it. Otherwise it inserts a new formula note at
        // position note in the chosen section. Both outcomes go through solidInsert.
        final int[] selectedSection = new int[]{Math.max(0, initialSection)};
        final boolean editing = existingNote >= 0;
        LinearLayout col = ui.column();
        col.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        col.setPadding(dp(14), dp(8), dp(14), dp(10));
        if (!editing) col.addView(buildTargetSectionChip(selectedSection, null), ui.margin(4));

        LinearLayout tabs = ui.row();
        tabs.setBackground(SketchSurface.card(activity, theme, 12f, 872));
        tabs.setPadding(dp(3), dp(3), dp(3), dp(3));
        TextView writeTab = ui.text("نوشتن فرمول fx", 11.5f, true);
        writeTab.setGravity(Gravity.CENTER);
        writeTab.setPadding(dp(8), dp(7), dp(8), dp(7));
        TextView bankTab = ui.text("بانک فرمول‌ها (۹ رشته)", 11.5f, true);
        bankTab.setGravity(Gravity.CENTER);
        bankTab.setPadding(dp(8), dp(7), dp(8), dp(7));
        tabs.addView(writeTab, new LinearLayout.LayoutParams(0, -2, 1f));
        tabs.addView(bankTab, new LinearLayout.LayoutParams(0, -2, 1f));
        col.addView(tabs, ui.margin(8));

        LinearLayout writePane = ui.column();
        FrameLayout previewBox = new FrameLayout(activity);
        previewBox.setBackground(ui.bordered(theme.dark ? theme.surface : 0xFFFFFDF7,
                theme.dark ? theme.line : 0xFFD9C7A3, 1.2f, 12f));
        previewBox.setPadding(dp(12), dp(14), dp(12), dp(14));
        previewBox.setMinimumHeight(dp(64));
        // The preview starts with a sample equation when there is no seed. Once typing starts, an
        // emptied input shows a different placeholder set by the watcher.
        final String initialEquation = seedText == null || seedText.trim().isEmpty()
                ? "ΔG = ΔH - T·ΔS" : seedText.trim();
        final FormulaMathView preview = new FormulaMathView(activity, initialEquation, ink, 17f, Typeface.DEFAULT);
        previewBox.addView(preview, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
        writePane.addView(previewBox, ui.margin(8));

        final EditText input = ui.input("مثلا: Delta G* = 16*pi*gamma^3 / (3*Delta G_v^2)");
        input.setSingleLine(false);
        input.setMaxLines(3);
        // Formula input is forced left-to-right with left gravity inside the right-to-left dialog.
        input.setTextDirection(View.TEXT_DIRECTION_LTR);
        input.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        input.setText(seedText == null ? "" : seedText);
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void afterTextChanged(Editable editable) {
                String next = editable == null ? "" : editable.toString().trim();
                preview.setEquation(next.isEmpty() ? "E = h·ν" : next);
            }
        });
        writePane.addView(input, ui.margin(8));

        HorizontalScrollView symbolScroll = new HorizontalScrollView(activity);
        symbolScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout symbols = ui.row();
        symbols.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        // Pairs of chip label and inserted text. For example, tapping "x²" inserts "^2" at the
        // cursor, and "a/b" inserts "(a)/(b)".
        final String[][] quickSymbols = {
                {"a/b", "(a)/(b)"}, {"√x", "√(x)"}, {"x²", "^2"}, {"xₙ", "_n"},
                {"Δ", "Δ"}, {"→", " → "}, {"⇌", " ⇌ "}, {"∑", "∑"},
                {"∫", "∫"}, {"π", "π"}, {"α", "α"}, {"β", "β"},
                {"λ", "λ"}, {"μ", "μ"}, {"±", "±"}, {"≈", "≈"}
        };
        for (String[] item : quickSymbols) {
            final TextView chip = ui.text(item[0], 12f, true);
            chip.setTextColor(ink);
            chip.setBackground(SketchSurface.card(activity, theme, 9f, 875));
            chip.setPadding(dp(10), dp(6), dp(10), dp(6));
            chip.setOnClickListener(v -> {
                // selectionStart can be -1 with no cursor; it is clamped to 0, so the text then
                // goes at the start.
                int cursor = Math.max(0, input.getSelectionStart());
                input.getText().insert(cursor, item[1]);
                input.requestFocus();
            });
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-2, -2);
            sp.setMarginEnd(dp(5));
            symbols.addView(chip, sp);
        }
        symbolScroll.addView(symbols);
        writePane.addView(symbolScroll, ui.margin(8));
        col.addView(writePane);

        LinearLayout bankPane = ui.column();
        bankPane.setVisibility(View.GONE);
        final EditText search = ui.input("جستجوی فرمول (مثلا: براگ، آرنیوس، نرنست، گبس، اُم...)");
        search.setSingleLine(true);
        bankPane.addView(search, ui.margin(6));
        HorizontalScrollView chipsScroll = new HorizontalScrollView(activity);
        chipsScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout chipRow = ui.row();
        // Holder for the chosen discipline filter. values and labels are built in the same order
        // from FormulaBank.DISCIPLINES, after the leading "all" entry.
        final String[] disciplineId = {"all"};
        final List<TextView> disciplineTabs = new ArrayList<>();
        final List<String> disciplineValues = new ArrayList<>();
        disciplineValues.add("all");
        final List<String> disciplineLabels = new ArrayList<>();
        disciplineLabels.add("همه");
        for (FormulaBank.DisciplineMeta meta : FormulaBank.DISCIPLINES) {
            disciplineValues.add(meta.id);
            disciplineLabels.add(meta.titleFa);
        }
        final ScrollView resultScroll = new ScrollView(activity);
        final LinearLayout resultColumn = ui.column();
        resultScroll.addView(resultColumn);
        final AlertDialog[] holder = new AlertDialog[1];

        final Runnable insertEquation = () -> { };
        // A blank equation shows a toast and changes nothing. Otherwise the dialog is dismissed
        // and the edit or insert is applied. Bank cards call this too, so one tap on a result
        // inserts it immediately.
        final Consumer<String> solidInsert = equation -> {
            String clean = equation == null ? "" : equation.trim();
            if (clean.isEmpty()) {
                Toast.makeText(activity, "ابتدا فرمول را وارد کن.", Toast.LENGTH_SHORT).show();
                return;
            }
            if (holder[0] != null) holder[0].dismiss();
            if (editing) {
                applyStructureMutation(lesson -> new HandoutDocumentMutator.Mutation(
                        HandoutDocumentMutator.applyTextEdit(lesson, "sec:" + selectedSection[0] + ":n:" + existingNote, clean),
                        "sec:" + selectedSection[0] + ":n:" + existingNote));
            } else {
                applyStructureMutation(lesson -> HandoutDocumentMutator.insertNote(
                        lesson, selectedSection[0], note, "formula", clean));
            }
        };
        // Refilters on every search change or discipline tap and shows at most 28 results, or an
        // empty-state message when nothing matches.
        final Runnable refreshResults = () -> {
            resultColumn.removeAllViews();
            String query = search.getText() == null ? "" : search.getText().toString();
            List<FormulaBank.FormulaItem> items = FormulaBank.filter(activity, query, disciplineId[0], false, false, false);
            int limit = Math.min(28, items.size());
            if (limit == 0) {
                TextView empty = ui.text("فرمولی با این عبارت پیدا نشد.", 12f, false);
                empty.setTextColor(theme.muted);
                empty.setGravity(Gravity.CENTER);
                empty.setPadding(dp(12), dp(20), dp(12), dp(20));
                resultColumn.addView(empty);
                return;
            }
            for (int i = 0; i < limit; i++) {
                FormulaBank.FormulaItem item = items.get(i);
                LinearLayout card = ui.column();
                card.setBackground(SketchSurface.card(activity, theme, 12f, 880 + i));
                card.setPadding(dp(11), dp(8), dp(11), dp(8));
                TextView title = ui.text(item.titleFa + (item.titleEn.isEmpty() ? "" : " (" + item.titleEn + ")"), 11.8f, true);
                title.setTextColor(ink);
                card.addView(title);
                card.addView(new FormulaMathView(activity, item.equation, terra, 14.5f, Typeface.DEFAULT), ui.margin(4));
                if (!item.variables.isEmpty()) {
                    TextView vars = ui.text(item.variables, 10.2f, false);
                    vars.setTextColor(theme.muted);
                    vars.setMaxLines(2);
                    vars.setEllipsize(TextUtils.TruncateAt.END);
                    card.addView(vars, ui.margin(2));
                }
                card.setOnClickListener(v -> solidInsert.accept(item.equation));
                resultColumn.addView(card, ui.margin(6));
            }
        };
        // disciplineTabs is filled in the same loop order as disciplineValues, so index i refers
        // to the same discipline in both.
        final Runnable refreshTabs = () -> {
            for (int i = 0; i < disciplineValues.size(); i++) {
                boolean active = disciplineValues.get(i).equals(disciplineId[0]);
                disciplineTabs.get(i).setTextColor(active ? terra : ink);
                disciplineTabs.get(i).setBackground(active
                        ? SketchSurface.amberActive(activity, theme, 11f, 876 + i)
                        : SketchSurface.card(activity, theme, 11f, 876 + i));
            }
        };
        for (int i = 0; i < disciplineValues.size(); i++) {
            final String id = disciplineValues.get(i);
            final TextView chip = ui.text(disciplineLabels.get(i), 10.8f, true);
            chip.setPadding(dp(10), dp(5), dp(10), dp(5));
            chip.setSingleLine(true);
            chip.setOnClickListener(v -> {
                disciplineId[0] = id;
                refreshTabs.run();
                refreshResults.run();
            });
            disciplineTabs.add(chip);
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-2, -2);
            sp.setMarginEnd(dp(5));
            chipRow.addView(chip, sp);
        }
        chipsScroll.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        chipsScroll.addView(chipRow);
        // Posted so it runs after layout; it scrolls to the right end, where the first chips sit
        // under right-to-left layout.
        chipsScroll.post(() -> chipsScroll.fullScroll(View.FOCUS_RIGHT));
        bankPane.addView(chipsScroll, ui.margin(6));
        bankPane.addView(resultScroll, new LinearLayout.LayoutParams(-1, dp(260)));
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void afterTextChanged(Editable editable) { refreshResults.run(); }
        });
        // The initial tab styling and result list are built before the dialog shows.
        refreshTabs.run();
        refreshResults.run();
        col.addView(bankPane);

        // Applied once below, so the dialog opens on the write pane with its tab highlighted. The
        // tab listeners do their own switching afterwards.
        final Runnable showWrite = new Runnable() {
            boolean bank = false;
            @Override public void run() {
                writePane.setVisibility(bank ? View.GONE : View.VISIBLE);
                bankPane.setVisibility(bank ? View.VISIBLE : View.GONE);
                writeTab.setBackground(bank ? null : SketchSurface.amberActive(activity, theme, 10f, 873));
                writeTab.setTextColor(bank ? ink : terra);
                bankTab.setBackground(bank ? SketchSurface.amberActive(activity, theme, 10f, 874) : null);
                bankTab.setTextColor(bank ? terra : ink);
            }
        };
        writeTab.setOnClickListener(v -> {
            writePane.setVisibility(View.VISIBLE);
            bankPane.setVisibility(View.GONE);
            writeTab.setBackground(SketchSurface.amberActive(activity, theme, 10f, 873));
            writeTab.setTextColor(terra);
            bankTab.setBackground(null);
            bankTab.setTextColor(ink);
        });
        bankTab.setOnClickListener(v -> {
            writePane.setVisibility(View.GONE);
            bankPane.setVisibility(View.VISIBLE);
            bankTab.setBackground(SketchSurface.amberActive(activity, theme, 10f, 874));
            bankTab.setTextColor(terra);
            writeTab.setBackground(null);
            writeTab.setTextColor(ink);
        });
        showWrite.run();

        // create() then show(), so holder is filled before any card or solidInsert can try to
        // dismiss it.
        holder[0] = JazveDialogs.builder(activity, theme)
                .setTitle(editing ? "ویرایش فرمول در جزوه" : "افزودن فرمول علمی به جزوه")
                .setView(col)
                .setNegativeButton("انصراف", null)
                .setPositiveButton(editing ? "بروزرسانی فرمول" : "درج در جزوه",
                        (d, w) -> solidInsert.accept(input.getText() == null ? "" : input.getText().toString()))
                .create();
        holder[0].show();
    }

    /**
     * Insert/manage inline diagrams. The picker exposes the local
     * scientific-stamp library plus quick shortcuts to the custom sketch board
     * and a user image from the gallery.
     */
    private void openFigureInserterDialog(final int initialSection) {
        // Combines a target-section chip, sketch-board and gallery shortcuts, a clear-sketches
        // button and a searchable stamp grid. Every action dismisses the sheet first, then acts on
        // selectedSection.
        final int[] selectedSection = new int[]{Math.max(0, initialSection)};
        final AlertDialog[] holder = new AlertDialog[1];
        LinearLayout col = ui.column();
        col.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        col.setPadding(dp(14), dp(8), dp(14), dp(10));

        final TextView clearShapes = ui.text("حذف شکل‌های این فصل", 10.8f, true);
        clearShapes.setTextColor(terra);
        clearShapes.setGravity(Gravity.CENTER);
        clearShapes.setBackground(SketchSurface.card(activity, theme, 10f, 891));
        clearShapes.setPadding(dp(10), dp(6), dp(10), dp(6));
        // Held in an array so the same runnable can be passed to the section chip. The clear
        // button is shown only when the chosen section has user sketches, and is re-checked on
        // every section change.
        final Runnable[] updateClearVisibility = new Runnable[1];
        updateClearVisibility[0] = () -> clearShapes.setVisibility(
                sectionHasSketches(selectedSection[0]) ? View.VISIBLE : View.GONE);
        col.addView(buildTargetSectionChip(selectedSection, updateClearVisibility[0]), ui.margin(4));

        LinearLayout actions = ui.row();
        TextView draw = ui.text("رسم آزاد روی تخته", 11.4f, true);
        draw.setTextColor(0xFFFFFFFF);
        draw.setGravity(Gravity.CENTER);
        draw.setBackground(SketchSurface.ctaPill(activity, theme, 12f, 892));
        draw.setPadding(dp(8), dp(10), dp(8), dp(10));
        draw.setOnClickListener(v -> {
            if (holder[0] != null) holder[0].dismiss();
            openSketchForCurrentSection(selectedSection[0]);
        });
        LinearLayout.LayoutParams dp1 = new LinearLayout.LayoutParams(0, -2, 1.1f);
        dp1.setMarginEnd(dp(6));
        actions.addView(draw, dp1);
        TextView photo = ui.text("عکس از گالری", 11.4f, true);
        photo.setTextColor(ink);
        photo.setGravity(Gravity.CENTER);
        photo.setBackground(SketchSurface.amberActive(activity, theme, 12f, 893));
        photo.setPadding(dp(8), dp(10), dp(8), dp(10));
        photo.setOnClickListener(v -> {
            if (holder[0] != null) holder[0].dismiss();
            pickSectionImage(selectedSection[0]);
        });
        actions.addView(photo, new LinearLayout.LayoutParams(0, -2, 1f));
        col.addView(actions, ui.margin(8));

        clearShapes.setOnClickListener(v -> {
            if (holder[0] != null) holder[0].dismiss();
            applyStructureMutation(lesson ->
                    HandoutDocumentMutator.clearSectionSketches(lesson, selectedSection[0]));
        });
        updateClearVisibility[0].run();
        col.addView(clearShapes, ui.margin(6));

        // The stamp pack is loaded before its size is shown and before any filtering.
        ScienceStampPack.ensureLoaded(activity);
        TextView heading = ui.text("کتابخانه جامع اشکال علمی (" + digits.format(ScienceStampPack.ALL.size())
                + " شکل، ۱ لمس برای درج)", 11.5f, true);
        heading.setTextColor(ink);
        col.addView(heading, ui.margin(10));
        EditText search = ui.input("جستجو در " + digits.format(ScienceStampPack.ALL.size())
                + " شکل علمی (آسپرین، صورت فلکی، بنزن، مدار، ECG...)");
        search.setSingleLine(true);
        col.addView(search, ui.margin(5));
        HorizontalScrollView catScroll = new HorizontalScrollView(activity);
        catScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout catRow = ui.row();
        final ScienceStampPack.Category[] category = new ScienceStampPack.Category[]{
                ScienceStampPack.Category.ALL
        };
        final ScienceStampPack.Category[] categories = ScienceStampPack.Category.values();
        final TextView[] catViews = new TextView[categories.length];
        // Page size for browsing without a query. It starts at 48, grows by 60 per "more" tap, and
        // resets to 48 on a category or search change. Searches show up to 96 regardless.
        final int[] stampLimit = new int[]{48};
        ScrollView stampScroll = new ScrollView(activity);
        LinearLayout stampColumn = ui.column();
        stampScroll.addView(stampColumn);
        // The array lets the "more" button inside this lambda call the runnable being defined.
        final Runnable[] refreshStampsRef = new Runnable[1];
        Runnable refreshStamps = refreshStampsRef[0] = () -> {
            stampColumn.removeAllViews();
            String query = search.getText() == null ? "" : search.getText().toString();
            List<ScienceStampPack.Stamp> stamps = ScienceStampPack.filter(category[0], query);
            // Example: a category with 200 stamps and no query shows 48 and offers "more" for 152;
            // one tap shows 108.
            int limit = query.trim().isEmpty() ? stampLimit[0] : 96;
            int shown = Math.min(limit, stamps.size());
            if (shown == 0) {
                TextView empty = ui.text("شکلی با این کلیدواژه پیدا نشد.", 12f, false);
                empty.setTextColor(theme.muted);
                empty.setGravity(Gravity.CENTER);
                empty.setPadding(dp(12), dp(20), dp(12), dp(20));
                stampColumn.addView(empty);
                return;
            }
            // Three cells per row. The last row is padded with empty weighted views so cells keep
            // equal width; 7 stamps give rows of 3, 3, and 1 plus two spacers.
            for (int i = 0; i < shown; i += 3) {
                LinearLayout rowLayout = ui.row();
                for (int j = 0; j < 3; j++) {
                    final int index = i + j;
                    if (index >= shown) {
                        rowLayout.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1f));
                        continue;
                    }
                    final ScienceStampPack.Stamp stamp = stamps.get(index);
                    LinearLayout cell = ui.column();
                    cell.setGravity(Gravity.CENTER_HORIZONTAL);
                    cell.setBackground(SketchSurface.card(activity, theme, 14f, 910 + index));
                    cell.setPadding(dp(5), dp(8), dp(5), dp(7));
                    cell.addView(ScienceStampPack.previewView(activity, stamp.id, ink),
                            new LinearLayout.LayoutParams(dp(68), dp(68)));
                    TextView name = ui.text(stamp.name, 10.2f, true);
                    name.setTextColor(ink);
                    name.setGravity(Gravity.CENTER);
                    name.setMaxLines(2);
                    name.setEllipsize(TextUtils.TruncateAt.END);
                    cell.addView(name, ui.margin(4));
                    // The confirmation toast appears right away, before the asynchronous flush and
                    // mutation have run.
                    cell.setOnClickListener(v -> {
                        if (holder[0] != null) holder[0].dismiss();
                        applyStructureMutation(lesson -> HandoutDocumentMutator.addStampToSection(
                                lesson, selectedSection[0], stamp.id, stamp.name));
                        Toast.makeText(activity, "شکل «" + stamp.name + "» به جزوه اضافه شد ✓",
                                Toast.LENGTH_SHORT).show();
                    });
                    LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, -2, 1f);
                    if (j < 2) cp.setMarginEnd(dp(6));
                    rowLayout.addView(cell, cp);
                }
                stampColumn.addView(rowLayout, ui.margin(6));
            }
            if (stamps.size() > shown) {
                TextView more = ui.text("نمایش بیشتر (" + digits.format(stamps.size() - shown)
                        + " شکل دیگر)", 11.2f, true);
                more.setTextColor(terra);
                more.setGravity(Gravity.CENTER);
                more.setPadding(dp(12), dp(10), dp(12), dp(10));
                more.setBackground(SketchSurface.amberActive(activity, theme, 12f, 950));
                more.setOnClickListener(v -> {
                    stampLimit[0] += 60;
                    refreshStampsRef[0].run();
                });
                stampColumn.addView(more, ui.margin(10));
            }
        };
        final Runnable refreshCategoryUi = () -> {
            for (int i = 0; i < categories.length; i++) {
                boolean active = categories[i] == category[0];
                catViews[i].setTextColor(active ? terra : ink);
                catViews[i].setBackground(active
                        ? SketchSurface.amberActive(activity, theme, 11f, 895 + i)
                        : SketchSurface.card(activity, theme, 11f, 895 + i));
            }
        };
        for (int i = 0; i < categories.length; i++) {
            final ScienceStampPack.Category value = categories[i];
            final TextView chip = ui.text(value.fa + " (" + digits.format(ScienceStampPack.countFor(value)) + ")",
                    10.6f, true);
            chip.setPadding(dp(10), dp(5), dp(10), dp(5));
            chip.setSingleLine(true);
            // Switching category resets the page size, restyles the chips, rebuilds the grid and
            // scrolls back to the top.
            chip.setOnClickListener(v -> {
                category[0] = value;
                stampLimit[0] = 48;
                refreshCategoryUi.run();
                refreshStampsRef[0].run();
                stampScroll.scrollTo(0, 0);
            });
            catViews[i] = chip;
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-2, -2);
            cp.setMarginEnd(dp(5));
            catRow.addView(chip, cp);
        }
        catScroll.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        catScroll.addView(catRow);
        catScroll.post(() -> catScroll.fullScroll(View.FOCUS_RIGHT));
        col.addView(catScroll, ui.margin(6));
        col.addView(stampScroll, new LinearLayout.LayoutParams(-1, dp(290)));
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void afterTextChanged(Editable editable) {
                stampLimit[0] = 48;
                refreshStampsRef[0].run();
            }
        });
        refreshCategoryUi.run();
        refreshStamps.run();
        holder[0] = JazveDialogs.builder(activity, theme)
                .setTitle("افزودن شکل و نمودار به جزوه")
                .setView(col)
                .setNegativeButton("بستن", null)
                .create();
        holder[0].show();
    }

    /**
     * The action runs only from the positive button; cancelling does nothing.
     */
    private void confirmAction(String message, Runnable action) {
        JazveDialogs.builder(activity, theme)
                .setTitle("تایید")
                .setMessage(message)
                .setNegativeButton("انصراف", null)
                .setPositiveButton("بله، حذف شود", (d, w) -> action.run())
                .show();
    }

    /**
     * null or unknown kinds map to the generic note label.
     */
    private static String kindLabelFa(String kind) {
        if (kind == null) return "نکته";
        switch (kind) {
            case "comparison": return "مقایسه";
            case "prose": return "پاراگراف";
            case "subheading": return "تیتر فرعی";
            case "formula": return "فرمول fx";
            case "definition": return "تعریف";
            case "example": return "مثال";
            case "exam": return "★ امتحانی";
            case "emphasis": return "تاکید";
            case "step": return "مرحله";
            case "code": return "کد";
            default: return "نکته";
        }
    }

    /**
     * Any exception, including null input, yields the fallback; no range check is applied.
     */
    private static int parseInt(String raw, int fallback) {
        try { return Integer.parseInt(raw); } catch (Exception ignored) { return fallback; }
    }

    /**
     * Converts density-independent units to pixels, rounded to the nearest pixel.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Called by page scripts on a WebView thread, not the UI thread. Model changes happen under
     * docLock, and view work hops to the UI thread through runOnUiThread. Each method returns
     * early once closed is set.
     */
    private final class LiveBridge {
        /**
         * Records keystroke-level edits without an undo entry. The first draft that changes the
         * JSON stores the before-snapshot in pendingUndoBefore; later drafts only replace the
         * lesson. Drafts producing identical JSON leave everything untouched, and applyTextEdit
         * failures are dropped.
         */
        @JavascriptInterface
        public void onDraftChanged(String path, String text) {
            if (closed || path == null || path.isEmpty()) return;
            synchronized (docLock) {
                try {
                    String before = workingLesson.toString();
                    JSONObject next = HandoutDocumentMutator.applyTextEdit(workingLesson, path, text);
                    if (!next.toString().equals(before)) {
                        if (pendingUndoBefore == null) pendingUndoBefore = before;
                        workingLesson = next;
                        dirty = true;
                    }
                } catch (Exception ignored) { }
            }
            activity.runOnUiThread(HandoutLiveEditor.this::refreshUndoRedoUi);
        }

        /**
         * Ends a typing burst by comparing against its start. Typing "a" then "b" as drafts and
         * committing pushes one entry holding the lesson before "a". pendingUndoBefore is cleared
         * even when the net change is nothing.
         */
        @JavascriptInterface
        public void commitText(String path, String text) {
            if (closed || path == null || path.isEmpty()) return;
            synchronized (docLock) {
                try {
                    String before = pendingUndoBefore != null ? pendingUndoBefore : workingLesson.toString();
                    JSONObject next = HandoutDocumentMutator.applyTextEdit(workingLesson, path, text);
                    pendingUndoBefore = null;
                    if (!next.toString().equals(before)) {
                        pushUndoLocked(before);
                        workingLesson = next;
                        dirty = true;
                    }
                } catch (Exception ignored) { }
            }
            activity.runOnUiThread(HandoutLiveEditor.this::refreshUndoRedoUi);
        }

        /**
         * Commits the edit and returns the inline HTML for the path, rendered
         * from the updated model.
         */
        @JavascriptInterface
        public String commitAndRender(String path, String text) {
            // Same commit as commitText, then returns inline HTML for the path, rendered from the
            // updated model. The string is returned synchronously to the script. It is "" when
            // closed, when the path is empty, or when anything throws.
            if (closed || path == null || path.isEmpty()) return "";
            String html = "";
            synchronized (docLock) {
                try {
                    String before = pendingUndoBefore != null ? pendingUndoBefore : workingLesson.toString();
                    JSONObject next = HandoutDocumentMutator.applyTextEdit(workingLesson, path, text);
                    pendingUndoBefore = null;
                    if (!next.toString().equals(before)) {
                        pushUndoLocked(before);
                        workingLesson = next;
                        dirty = true;
                    }
                    html = HandoutDocumentMutator.renderInlineHtmlForPath(workingLesson, path, text);
                } catch (Exception ignored) { }
            }
            activity.runOnUiThread(HandoutLiveEditor.this::refreshUndoRedoUi);
            return html;
        }

        /**
         * Selection fields change on the UI thread. A negative sec keeps the previous activeSec,
         * and clearing the selection also closes the symbol strip.
         */
        @JavascriptInterface
        public void onSelectionChanged(String ep, String kind, String tbl, int row, int col, int sec) {
            if (closed) return;
            activity.runOnUiThread(() -> {
                if (closed) return;
                activeEp = ep == null ? "" : ep;
                activeKind = kind == null ? "" : kind;
                activeTbl = tbl == null ? "" : tbl;
                activeRow = row;
                activeCol = col;
                if (sec >= 0) activeSec = sec;
                if (activeEp.isEmpty() && symbolStripOpen) {
                    symbolStripOpen = false;
                    if (symbolStrip != null) symbolStrip.setVisibility(View.GONE);
                }
                rebuildContextBar();
            });
        }

        /**
         * Counts are clamped to at least 1. Malformed map JSON keeps the previous pageMap but
         * still updates the counters.
         */
        @JavascriptInterface
        public void onPagesComputed(int current, int total, String jsonMap) {
            if (closed) return;
            activity.runOnUiThread(() -> {
                if (closed) return;
                currentPage = Math.max(1, current);
                totalPages = Math.max(1, total);
                try { pageMap = new JSONArray(jsonMap == null ? "[]" : jsonMap); }
                catch (Exception ignored) { }
                updatePagePillUi();
            });
        }

        /**
         * The visible section updates activeSec only when nothing is selected. Inserts then follow
         * the reading position without overriding a selected element's section.
         */
        @JavascriptInterface
        public void onScrollPage(int current, int total, int visibleSection) {
            if (closed) return;
            activity.runOnUiThread(() -> {
                if (closed) return;
                currentPage = Math.max(1, current);
                totalPages = Math.max(1, total);
                if (visibleSection >= 0 && activeEp.isEmpty()) activeSec = visibleSection;
                updatePagePillUi();
            });
        }

        /** A diagram/sketch inside the handout was tapped: offer replace/remove. */
        @JavascriptInterface
        public void onFigureTapped(String kind, int sec, int note, String caption, int scrollY) {
            // The tap's scroll offset is stored, clamped to 0, so the re-render after any chosen
            // action returns to the same spot.
            if (closed) return;
            activity.runOnUiThread(() -> {
                if (closed) return;
                pendingScrollY = Math.max(0, scrollY);
                if (sec >= 0) activeSec = sec;
                openFigureActionsSheet(kind, sec, note, caption);
            });
        }
    }
}
