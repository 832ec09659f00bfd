/*
 * Shows a PPTX deck in a full-window dialog where it can be played, animated and edited. A
 * two-thread pool runs a native parser that returns JSON, which becomes an immutable deck model,
 * and a custom canvas view draws that model with click-step animations, slide transitions, zoom
 * and pan. The show method builds the window chrome once and keeps its state in one-element
 * arrays, so lambdas can share and change it. Each time the file changes, renderRefresh rebuilds
 * the canvas, toolbar, thumbnails and status bar. Edits go through execPptxMutation, which writes
 * a new file off the main thread, swaps the current file on success and then re-runs the render
 * pipeline.
 */
package ir.jalderex.cornellnotes;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** نمایش، پخش و ویرایش فایل PPTX در پنجرهٔ آفیس. */
final class PptxPlayerDialog {
    /**
     * Handler on the main looper. Every worker result is posted through it, because views may only
     * be touched on the main thread. It also schedules the autoplay tick chain, so removing a tick
     * means calling removeCallbacks on this same handler.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * ARGB int colors. -1 has every bit set, so it is opaque white. COLOR_SHADOW is black at alpha
     * 0x20, drawn offset behind the slide. COLOR_BLACK is the fallback wherever a run or cell
     * color string fails to parse.
     */
    private static final int COLOR_WHITE = -1, COLOR_BLACK = -15066598, COLOR_SHADOW = 0x20000000;

    /**
     * Never instantiated: all entry points are static, and per-window state lives in locals
     * captured by the lambdas inside show.
     */
    private PptxPlayerDialog() {
    }

    /**
     * Builds the whole window, shows it, then starts the first parse-and-render pass. Title bar,
     * toolbar, body and status bar are created once here. Only their contents are rebuilt later,
     * by the refresh runnable that each render installs.
     */
    static void show(Context host, JazveTheme theme, AcademicVault.SourceEntry source, File file,
                     BiConsumer<String, String> requestImage, Runnable fallbackOpenExternally) {
        // One-element holder, so the title bar's file supplier and every edit read the latest
        // file. After a successful mutation, execPptxMutation replaces element 0 with the save
        // target, so later parses, shares and further edits work on the edited copy rather than
        // the file first passed in.
        final File[] fileHolder = { file };
        JazveViews v = new JazveViews(host, theme);
        OfficeSuiteChrome.WindowHost wh = OfficeSuiteChrome.createWindow(host, theme);
        LinearLayout root = wh.frameRoot;

        // --- نوار عنوان ---
        LinearLayout titleBar = OfficeSuiteChrome.buildTitleBar(wh, v, JazveIcon.Kind.SLIDES, "PPTX",
                source.title, null, () -> fileHolder[0],
                source.ext != null ? source.ext : "pptx", fallbackOpenExternally);
        root.addView(titleBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        View titleHairline = OfficeSuiteChrome.hairlineH(host, theme);
        root.addView(titleHairline);

        // --- نوار ابزار ---
        HorizontalScrollView toolbarScroll = new HorizontalScrollView(host);
        toolbarScroll.setHorizontalScrollBarEnabled(false);
        // In a dark theme the toolbar strip uses the raised color so it stands apart from the
        // title bar; in a light theme it blends with the background.
        toolbarScroll.setBackgroundColor(theme.dark ? theme.raised : theme.background);
        LinearLayout toolbarRow = OfficeSuiteChrome.buildToolbarRow(host, v, theme);
        toolbarScroll.addView(toolbarRow);
        root.addView(toolbarScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        View toolbarHairline = OfficeSuiteChrome.hairlineH(host, theme);
        root.addView(toolbarHairline);

        // --- بدنه: فهرست اسلایدها و نمایشگر ---
        LinearLayout body = new LinearLayout(host);
        body.setOrientation(LinearLayout.HORIZONTAL);
        // The body is forced left-to-right so the slide list always sits at the left edge, even
        // when the app layout is RTL. Children are added in order: side panel, 1px separator, then
        // the viewer area, which takes the remaining width.
        body.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        DisplayMetrics dm = host.getResources().getDisplayMetrics();
        // The sidebar starts open in landscape (width >= height) or when the screen is at least
        // 600dp wide. Example: a 1080x2340 portrait screen at density 2.75 has 600dp = 1650px,
        // which is more than 1080, so the sidebar starts hidden.
        final boolean[] sidebarOn = { dm.widthPixels >= dm.heightPixels || dm.widthPixels >= v.dp(600f) };
        LinearLayout sidePanel = v.column();
        sidePanel.setBackgroundColor(theme.surface);
        sidePanel.setVisibility(sidebarOn[0] ? View.VISIBLE : View.GONE);
        TextView sidePanelTitle = v.text("اسلایدها", 11.5f, true);
        sidePanelTitle.setTextColor(theme.muted);
        sidePanelTitle.setPadding(v.dp(10f), v.dp(7f), v.dp(10f), v.dp(6f));
        sidePanel.addView(sidePanelTitle);
        View separator1 = OfficeSuiteChrome.hairlineH(host, theme);
        sidePanel.addView(separator1);
        ScrollView sidePanelScroll = new ScrollView(host);
        // Holds one row per slide thumbnail. It is cleared and refilled by every refresh so the
        // selected highlight follows the current slide.
        LinearLayout captureColumn = v.column();
        captureColumn.setPadding(v.dp(8f), v.dp(8f), v.dp(8f), v.dp(12f));
        sidePanelScroll.addView(captureColumn, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 lets the thumbnail scroller take all the panel height left under
        // the title and hairline.
        sidePanel.addView(sidePanelScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                0, 1));
        // The side panel has a fixed 142dp width. The viewer area gets the rest through weight 1
        // below.
        body.addView(sidePanel, new LinearLayout.LayoutParams(v.dp(142f), ViewGroup.LayoutParams.MATCH_PARENT));
        View sideSeparator = new View(host);
        sideSeparator.setBackgroundColor(theme.line);
        // The separator's visibility always mirrors the side panel; every place that toggles one
        // toggles the other.
        sideSeparator.setVisibility(sidebarOn[0] ? View.VISIBLE : View.GONE);
        body.addView(sideSeparator, new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout viewArea = new FrameLayout(host);
        FrameLayout canvasHolder = new FrameLayout(host);
        canvasHolder.setBackgroundColor(theme.dark ? 0xFF121715 : theme.background);
        canvasHolder.setPadding(v.dp(16f), v.dp(12f), v.dp(16f), v.dp(12f));
        // The spinner is only visible until the first render result arrives. That step calls
        // canvasHolder.removeAllViews() before adding either the canvas or the error panel.
        ProgressBar progressBar = new ProgressBar(host);
        canvasHolder.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        viewArea.addView(canvasHolder, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // HUD شناور پخش خودکار
        LinearLayout playHud = v.row();
        // Floating autoplay controls. They stay GONE until startAuto. Because viewArea is a
        // FrameLayout, the HUD overlays the bottom center of the slide instead of taking layout
        // space.
        playHud.setBackground(SketchSurface.card(host, theme, 14f, 790));
        playHud.setPadding(v.dp(10f), v.dp(6f), v.dp(10f), v.dp(6f));
        playHud.setGravity(Gravity.CENTER_VERTICAL);
        playHud.setVisibility(View.GONE);
        FrameLayout.LayoutParams hudPos = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        hudPos.bottomMargin = v.dp(16f);
        viewArea.addView(playHud, hudPos);
        body.addView(viewArea, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        root.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // --- نوار وضعیت ---
        View statusHairline = OfficeSuiteChrome.hairlineH(host, theme);
        root.addView(statusHairline);
        LinearLayout statusBar = OfficeSuiteChrome.buildStatusBar(host, v, theme);
        root.addView(statusBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // --- state ---
        final ExecutorService ioPool = Executors.newFixedThreadPool(2);
        // Byte-budgeted LRU. The capacity is 20*1024*1024 = 20,971,520, and sizeOf reports
        // getByteCount. Example: a 1600x900 ARGB_8888 bitmap costs 5,760,000 bytes, so three such
        // images fit and a fourth evicts the least recently used one. Keys are zip entry paths
        // only, which is why the cache is cleared whenever the deck is re-rendered.
        LruCache<String, Bitmap> mediaCache = new LruCache<String, Bitmap>(20 * 1024 * 1024) {
            @Override
            protected int sizeOf(String k, Bitmap b) {
                return b.getByteCount();
            }
        };
        // The canvas from the latest render. The dismiss listener and the next render use it to
        // cancel that canvas's animators before it is dropped.
        final PptxSlideCanvasView[] canvasHolderRef = new PptxSlideCanvasView[1];
        canvasHolderRef[0] = null;
        // The following flags live outside the render step, so they survive each reparse.
        // Animation on/off, edit mode, playback state, delay and slide position therefore carry
        // over after an edit rebuilds the canvas.
        final boolean[] animEnabled = new boolean[1];
        animEnabled[0] = true;
        final boolean[] editMode = new boolean[1];
        editMode[0] = false;
        final boolean[] playing = new boolean[1];
        playing[0] = false;
        final boolean[] paused = new boolean[1];
        paused[0] = false;
        // Seconds between autoplay ticks. The HUD cycles it 2 → 3 → 5 → 2; any other value also
        // goes back to 2. A change applies when the next tick is posted.
        final int[] delaySeconds = new int[1];
        delaySeconds[0] = 3;
        // The slide to show after the next render. refresh records the canvas index here, and the
        // add and delete actions overwrite it before mutating so the re-render opens on the right
        // slide.
        final int[] currentSlide = new int[1];
        currentSlide[0] = 0;
        // Snapshots taken by startAuto and restored by stopAuto, so leaving playback returns the
        // sidebar and fullscreen state the user had before.
        final boolean[] sidebarBefore = new boolean[1];
        sidebarBefore[0] = sidebarOn[0];
        final boolean[] fsBefore = new boolean[1];
        fsBefore[0] = false;
        // Holds the tick runnable of the current canvas, so both stopAuto and the dismiss listener
        // can remove it from MAIN.
        final Runnable[] autoTick = new Runnable[1];
        autoTick[0] = null;

        // Teardown order: stop playback and drop any queued tick first, then shut the pool so
        // queued jobs are refused, then cancel animators and free cached bitmaps.
        wh.dialog.setOnDismissListener(d -> {
            playing[0] = false;
            if (autoTick[0] != null)
                MAIN.removeCallbacks(autoTick[0]);
            ioPool.shutdownNow();
            if (canvasHolderRef[0] != null)
                canvasHolderRef[0].cancelAnimations();
            mediaCache.evictAll();
        });
        // The window must be showing before the first render. renderRefresh returns immediately
        // when the dialog is not showing, so calling it before this line would do nothing.
        OfficeSuiteChrome.showWindow(wh);

        // --- render pipeline ---
        final Runnable[] renderRefresh = new Runnable[1];
        renderRefresh[0] = () -> {
            if (!wh.dialog.isShowing() || ioPool.isShutdown())
                return;
            // The path is read on the main thread when the render is requested, so the worker
            // parses whichever file fileHolder pointed to at that moment.
            final String sourcePath = fileHolder[0].getAbsolutePath();
            try {
                ioPool.execute(new PptxRenderRunnable(sourcePath, wh, canvasHolderRef, mediaCache,
                        canvasHolder, v, fallbackOpenExternally, host, theme, ioPool, animEnabled, editMode, playing,
                        paused, autoTick, playHud, titleBar, titleHairline, toolbarScroll, toolbarHairline,
                        statusHairline, statusBar, sidebarOn, sidebarBefore, sidePanel, sideSeparator, fsBefore,
                        delaySeconds, currentSlide, toolbarRow, fileHolder, renderRefresh, captureColumn));
            } catch (RejectedExecutionException ignored) {
            }
        };
        // The first render. Later renders happen only as the follow-up of a successful mutation.
        renderRefresh[0].run();
    }

    /**
     * One render pass on the I/O pool: parses the current file and, back on the main thread,
     * replaces the canvas, toolbar, thumbnails and status bar (run by the
     * PptxRenderRunnable that show queues).
     */
    static void renderDeck(String sourcePath, OfficeSuiteChrome.WindowHost wh, PptxSlideCanvasView[] canvasHolderRef,
            LruCache<String, Bitmap> mediaCache, FrameLayout canvasHolder, JazveViews v, Runnable fallbackOpenExternally,
            Context host, JazveTheme theme, ExecutorService ioPool, boolean[] animEnabled, boolean[] editMode,
            boolean[] playing, boolean[] paused, Runnable[] autoTick, LinearLayout playHud, LinearLayout titleBar,
            View titleHairline, HorizontalScrollView toolbarScroll, View toolbarHairline, View statusHairline,
            LinearLayout statusBar, boolean[] sidebarOn, boolean[] sidebarBefore, LinearLayout sidePanel,
            View sideSeparator, boolean[] fsBefore, int[] delaySeconds, int[] currentSlide, LinearLayout toolbarRow,
            File[] fileHolder, Runnable[] renderRefresh, LinearLayout captureColumn) {
        PptxDeck deck = null;
        String err = null;
        try {
            // The parser replies with JSON text. A null or empty reply, an "error"
            // key, or any exception (its message, or else its class name) each become
            // err and leave deck null, which leads to the error panel below.
            String raw = OfficeNativeEngine.parsePptxDeck(sourcePath);
            if (raw == null || raw.isEmpty())
                err = "خروجی پارسر خالی بود";
            else {
                JSONObject o = new JSONObject(raw);
                if (o.has("error"))
                    err = o.optString("error");
                else
                    deck = PptxDeck.fromJson(o);
            }
        } catch (Throwable t) {
            err = t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
        }
        final String finalErr = err;
        final PptxDeck finalDeck = deck;
        // Back on the main thread. If the dialog closed while parsing, the result is
        // discarded without touching any view.
        MAIN.post(() -> {
            if (!wh.dialog.isShowing())
                return;
            // The old canvas's animators are cancelled before it is detached. The
            // cache is cleared because its keys are entry paths without the file, so a
            // bitmap decoded from the previous file must not be drawn for this one.
            if (canvasHolderRef[0] != null) {
                canvasHolderRef[0].cancelAnimations();
                canvasHolderRef[0] = null;
            }
            mediaCache.evictAll();
            canvasHolder.removeAllViews();

            // A failed parse and a deck with zero slides both show the message panel.
            // The external-open button is added only when a fallback runnable was
            // supplied.
            if (finalDeck == null || finalDeck.slides.isEmpty()) {
                LinearLayout err2 = v.column();
                err2.setPadding(v.dp(18f), v.dp(18f), v.dp(18f), v.dp(18f));
                TextView errMsg = v.text(
                        "باز کردن مستقیم این پاورپوینت ممکن نشد: " + (finalErr == null ? "" : finalErr), 13f, false);
                err2.addView(errMsg);
                if (fallbackOpenExternally != null)
                    err2.addView(v.button(
                            "باز کردن با برنامه بیرونی",
                            true, fallbackOpenExternally), v.margin(12));
                canvasHolder.addView(err2,
                        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                return;
            }

            // The alive check combines dialog visibility with pool state. Image jobs
            // the canvas queues can then stop themselves, and skip their redraw posts,
            // once the window is gone.
            final PptxSlideCanvasView canvas = new PptxSlideCanvasView(host, theme, v.regular, v.bold,
                    sourcePath, finalDeck, mediaCache, ioPool, animEnabled[0],
                    () -> wh.dialog.isShowing() && !ioPool.isShutdown());
            // Edit mode is restored on the new canvas, so an edit made in edit mode
            // returns to edit mode after reparse.
            canvas.setEditMode(editMode[0]);
            canvasHolderRef[0] = canvas;
            canvasHolder.addView(canvas, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // ارجاع‌ها برای استفاده در lambdaهای نوار ابزار
            final Runnable[] refreshRef = { null };
            final LinearLayout[] zoomGroupRef = { null };

            // ---- پخش خودکار ----
            final Runnable stopAuto = () -> {
                playing[0] = false;
                paused[0] = false;
                if (autoTick[0] != null)
                    MAIN.removeCallbacks(autoTick[0]);
                playHud.setVisibility(View.GONE);
                titleBar.setVisibility(View.VISIBLE);
                titleHairline.setVisibility(View.VISIBLE);
                toolbarScroll.setVisibility(View.VISIBLE);
                toolbarHairline.setVisibility(View.VISIBLE);
                statusHairline.setVisibility(View.VISIBLE);
                statusBar.setVisibility(View.VISIBLE);
                sidebarOn[0] = sidebarBefore[0];
                sidePanel.setVisibility(sidebarOn[0] ? View.VISIBLE : View.GONE);
                sideSeparator.setVisibility(sidebarOn[0] ? View.VISIBLE : View.GONE);
                canvasHolder.setBackgroundColor(theme.dark ? 0xFF121715 : theme.background);
                // toggleFullscreen flips the state, so it is called only when the
                // current state differs from the snapshot taken in startAuto.
                if (wh.fullscreen != fsBefore[0])
                    wh.toggleFullscreen();
                if (refreshRef[0] != null)
                    refreshRef[0].run();
            };
            // Rebuilds the HUD chips from scratch. Labels read paused and delaySeconds
            // at build time, so this runs after every tick and, through refresh, after
            // every state change while playing.
            final Runnable updateAutoHud = () -> {
                playHud.removeAllViews();
                TextView btnStop = OfficeSuiteChrome.makeComboChip(host, v, theme,
                        "توقف پخش", true);
                btnStop.setOnClickListener(x -> stopAuto.run());
                playHud.addView(btnStop);
                TextView pauseLabel = OfficeSuiteChrome.makeComboChip(host, v, theme,
                        paused[0] ? "ادامه" : "مکث",
                        false);
                pauseLabel.setOnClickListener(x -> {
                    paused[0] = !paused[0];
                    // Resuming restarts the wait: the pending tick is removed and a
                    // full delay is counted from now. Pausing leaves the tick chain
                    // alone, and each tick then only reposts itself without advancing.
                    if (!paused[0] && autoTick[0] != null) {
                        MAIN.removeCallbacks(autoTick[0]);
                        MAIN.postDelayed(autoTick[0], delaySeconds[0] * 1000L);
                    }
                    if (refreshRef[0] != null)
                        refreshRef[0].run();
                });
                playHud.addView(pauseLabel, OfficeSuiteChrome.mStart(v, 6));
                TextView pauseSpeed = OfficeSuiteChrome.makeComboChip(host, v, theme,
                        "سرعت: " + delaySeconds[0] + " ثانیه", false);
                pauseSpeed.setOnClickListener(x -> {
                    // Example: 2 → 3, 3 → 5, 5 → 2. The already posted tick keeps its
                    // old delay; only later postings use the new value.
                    delaySeconds[0] = delaySeconds[0] == 2 ? 3 : (delaySeconds[0] == 3 ? 5 : 2);
                    if (refreshRef[0] != null)
                        refreshRef[0].run();
                });
                playHud.addView(pauseSpeed, OfficeSuiteChrome.mStart(v, 6));
                TextView autoPrev = OfficeSuiteChrome.makeComboChip(host, v, theme,
                        "قبلی", false);
                autoPrev.setOnClickListener(x -> canvas.stepBackward());
                playHud.addView(autoPrev, OfficeSuiteChrome.mStart(v, 6));
                TextView autoNext = OfficeSuiteChrome.makeComboChip(host, v, theme,
                        "بعدی", false);
                autoNext.setOnClickListener(x -> canvas.stepForward());
                playHud.addView(autoNext, OfficeSuiteChrome.mStart(v, 4));
                TextView countSegment = OfficeSuiteChrome.makeStatusSegment(host, v, theme,
                        (canvas.getSlideIndex() + 1) + " / " + finalDeck.slides.size());
                playHud.addView(countSegment, OfficeSuiteChrome.mStart(v, 8));
            };
            // One autoplay tick. Each tick advances one click step or one slide.
            // stepForward returns false only on the last slide with all its steps
            // played, which ends playback with a toast. A tick that finds playing
            // false or the dialog closed stops the chain by not reposting.
            final Runnable autoTickRun = new Runnable() {
                @Override
                public void run() {
                    if (!playing[0] || !wh.dialog.isShowing())
                        return;
                    if (!paused[0]) {
                        boolean advanced = canvas.stepForward();
                        updateAutoHud.run();
                        if (!advanced) {
                            // پایان آخرین اسلاید در حالت auto
                            Toast.makeText(host, "پخش اسلایدها تمام شد",
                                    Toast.LENGTH_SHORT).show();
                            stopAuto.run();
                            return;
                        }
                    }
                    // Reposted with the delay current at this moment, so speed changes
                    // take effect from the next interval.
                    MAIN.postDelayed(this, delaySeconds[0] * 1000L);
                }
            };
            // Published so that stopAuto, pause/resume and the dismiss listener can
            // remove this exact runnable from MAIN.
            autoTick[0] = autoTickRun;

            // Enters playback. Edit mode is forced off, the sidebar and fullscreen
            // state are saved before everything is hidden, and the current slide
            // restarts from step zero. removeCallbacks before postDelayed keeps a
            // second press from starting a second tick chain.
            final Runnable startAuto = () -> {
                editMode[0] = false;
                canvas.setEditMode(false);
                playing[0] = true;
                paused[0] = false;
                sidebarBefore[0] = sidebarOn[0];
                fsBefore[0] = wh.fullscreen;
                titleBar.setVisibility(View.GONE);
                titleHairline.setVisibility(View.GONE);
                toolbarScroll.setVisibility(View.GONE);
                toolbarHairline.setVisibility(View.GONE);
                statusHairline.setVisibility(View.GONE);
                statusBar.setVisibility(View.GONE);
                sidePanel.setVisibility(View.GONE);
                sideSeparator.setVisibility(View.GONE);
                canvasHolder.setBackgroundColor(0xFF14181A);
                if (!wh.fullscreen)
                    wh.toggleFullscreen();
                playHud.setVisibility(View.VISIBLE);
                // Re-showing the same index resets its click steps, so playback always
                // starts with entrance-animated elements hidden.
                canvas.showSlide(canvas.getSlideIndex(), animEnabled[0], false);
                updateAutoHud.run();
                MAIN.removeCallbacks(autoTickRun);
                MAIN.postDelayed(autoTickRun, delaySeconds[0] * 1000L);
            };

            // Registered as the canvas state listener, so it runs after every
            // showSlide and every played click step. It records the slide index for
            // the next re-render. While playing it only refreshes the HUD, because the
            // toolbar and status bar are hidden.
            final Runnable refresh = () -> {
                if (!wh.dialog.isShowing())
                    return;
                int idx = canvas.getSlideIndex();
                currentSlide[0] = idx;
                // The step total comes from the model, and completed steps from the
                // canvas. Together they drive the "n/total" animation status shown
                // further down.
                int totalSteps = finalDeck.slides.get(idx).clickSteps.size();
                int stepDone = canvas.getCompletedSteps();

                if (playing[0]) {
                    updateAutoHud.run();
                    return;
                }

                // نوار ابزار از نو ساخته می‌شود
                toolbarRow.removeAllViews();

                FrameLayout btnSlides = OfficeSuiteChrome.makeIconBtn(host, v, theme,
                        JazveIcon.Kind.STACK, sidebarOn[0], "اسلایدها");
                // Toggling the sidebar changes visibility immediately, then refreshes
                // so the icon's active state matches.
                btnSlides.setOnClickListener(x -> {
                    sidebarOn[0] = !sidebarOn[0];
                    sidePanel.setVisibility(sidebarOn[0] ? View.VISIBLE : View.GONE);
                    sideSeparator.setVisibility(sidebarOn[0] ? View.VISIBLE : View.GONE);
                    if (refreshRef[0] != null)
                        refreshRef[0].run();
                });
                toolbarRow.addView(btnSlides);
                toolbarRow.addView(OfficeSuiteChrome.groupSep(host, v, theme));
                TextView playBtn = OfficeSuiteChrome.makeComboChip(host, v, theme,
                        "شروع پخش",
                        true);
                playBtn.setOnClickListener(x -> {
                    JazveMotion.hapticTap(x);
                    startAuto.run();
                });
                toolbarRow.addView(playBtn);
                TextView animToggle = OfficeSuiteChrome.makeComboChip(host, v, theme,
                        animEnabled[0] ? "انیمیشن: روشن" : "انیمیشن: خاموش",
                        animEnabled[0]);
                // No explicit refresh here. setAnimationsEnabled calls showSlide,
                // which fires the state listener, so the toolbar is rebuilt with the
                // new label.
                animToggle.setOnClickListener(x -> {
                    animEnabled[0] = !animEnabled[0];
                    canvas.setAnimationsEnabled(animEnabled[0]);
                });
                toolbarRow.addView(animToggle, OfficeSuiteChrome.mStart(v, 5));
                toolbarRow.addView(OfficeSuiteChrome.groupSep(host, v, theme));
                TextView editToggle = OfficeSuiteChrome.makeComboChip(host, v, theme,
                        editMode[0] ? "پایان ویرایش" : "ویرایش",
                        editMode[0]);
                // Entering edit mode re-shows the slide without animation, so every
                // element is visible and tappable. showSlide's state callback rebuilds
                // the toolbar and the status hint.
                editToggle.setOnClickListener(x -> {
                    JazveMotion.hapticTap(x);
                    editMode[0] = !editMode[0];
                    canvas.setEditMode(editMode[0]);
                    canvas.showSlide(canvas.getSlideIndex(), animEnabled[0] && !editMode[0], false);
                });
                toolbarRow.addView(editToggle);
                TextView textBtn = OfficeSuiteChrome.makeComboChip(host, v, theme,
                        "+ متن", false);
                textBtn.setOnClickListener(new PptxAddTextClickListener(host, theme, canvas, wh, ioPool,
                        fileHolder, renderRefresh));
                toolbarRow.addView(textBtn, OfficeSuiteChrome.mStart(v, 4));
                TextView imgBtn = OfficeSuiteChrome.makeComboChip(host, v, theme,
                        "+ عکس", false);
                imgBtn.setOnClickListener(x -> OfficeSuiteChrome.pickGalleryImage(host, chosen -> {
                    if (!wh.dialog.isShowing() || ioPool.isShutdown())
                        return;
                    int slideIndex = canvas.getSlideIndex();
                    execPptxMutation(host, wh.dialog, ioPool, fileHolder,
                            (srcPath, tmpPath) -> OfficeNativeEngine.addPptxImage(srcPath, tmpPath,
                                    slideIndex, chosen.getAbsolutePath()),
                            "عکس به اسلاید اضافه شد", renderRefresh[0]);
                }));
                toolbarRow.addView(imgBtn, OfficeSuiteChrome.mStart(v, 4));
                toolbarRow.addView(OfficeSuiteChrome.groupSep(host, v, theme));
                TextView slideBtn = OfficeSuiteChrome.makeComboChip(host, v, theme,
                        "+ اسلاید", false);
                slideBtn.setOnClickListener(x -> openNewSlideDialog(host, theme, (title, body2) -> {
                    currentSlide[0] = finalDeck.slides.size();
                    execPptxMutation(host, wh.dialog, ioPool, fileHolder,
                            (srcPath, tmpPath) -> OfficeNativeEngine.addPptxSlide(srcPath, tmpPath,
                                    title, body2),
                            "اسلاید جدید اضافه شد", renderRefresh[0]);
                }));
                toolbarRow.addView(slideBtn);
                // Delete is offered only when at least two slides exist, so this
                // button can never remove a deck's last slide.
                if (finalDeck.slides.size() > 1) {
                    TextView delSlide = OfficeSuiteChrome.makeComboChip(host, v, theme,
                            "حذف اسلاید", false);
                    delSlide.setOnClickListener(new PptxDeleteSlideClickListener(host, theme, idx, currentSlide,
                            wh, ioPool, fileHolder, renderRefresh));
                    toolbarRow.addView(delSlide, OfficeSuiteChrome.mStart(v, 4));
                }
                toolbarRow.addView(OfficeSuiteChrome.groupSep(host, v, theme));
                TextView prevBtn = OfficeSuiteChrome.makeComboChip(host, v, theme,
                        "قبلی", false);
                prevBtn.setOnClickListener(x -> {
                    JazveMotion.hapticTap(x);
                    canvas.stepBackward();
                });
                toolbarRow.addView(prevBtn);
                TextView nextBtn = OfficeSuiteChrome.makeComboChip(host, v, theme,
                        "بعدی", false);
                nextBtn.setOnClickListener(x -> {
                    JazveMotion.hapticTap(x);
                    canvas.stepForward();
                });
                toolbarRow.addView(nextBtn, OfficeSuiteChrome.mStart(v, 4));

                // تصاویر کوچک اسلایدها در پنل کناری
                captureColumn.removeAllViews();
                // Thumbnail height follows the deck's aspect ratio within 52 to 78dp.
                // Example at density 1: 960x540 gives ratio 1.778, and 96/1.778 = 54.
                // A 4:3 deck gives 72. A square deck gives 96, clamped to 78.
                float ratio = finalDeck.slideW / Math.max(1f, finalDeck.slideH);
                int thumbW = v.dp(96f);
                int thumbH = Math.max(v.dp(52f), Math.min(v.dp(78f), Math.round(thumbW / ratio)));
                for (int i = 0; i < finalDeck.slides.size(); i++) {
                    boolean selected = i == idx;
                    LinearLayout slideThumbRow = new LinearLayout(host);
                    slideThumbRow.setOrientation(LinearLayout.HORIZONTAL);
                    slideThumbRow.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                    slideThumbRow.setGravity(Gravity.CENTER_VERTICAL);
                    slideThumbRow.setPadding(v.dp(7f), v.dp(6f), v.dp(7f), v.dp(7f));
                    slideThumbRow.setBackground(selected
                            ? SketchSurface.amberActive(host, theme, 9f, 750 + i)
                            : SketchSurface.card(host, theme, 9f, 750 + i));
                    TextView num = v.text(String.valueOf(i + 1), 11f, true);
                    num.setTextColor(selected ? (theme.dark ? 0xFFFFAE6B : 0xFF8C2E0E) : theme.muted);
                    num.setMinWidth(v.dp(18f));
                    num.setGravity(Gravity.CENTER);
                    slideThumbRow.addView(num);
                    FrameLayout thumb = new FrameLayout(host);
                    GradientDrawable frameBg = new GradientDrawable();
                    frameBg.setColor(COLOR_WHITE);
                    frameBg.setStroke(selected ? v.dp(2f) : 1, selected ? theme.accent : theme.line);
                    frameBg.setCornerRadius(v.dp(4f));
                    thumb.setBackground(frameBg);
                    // Clipping to the rounded frame's outline keeps the mini drawing
                    // from spilling past the corners.
                    thumb.setClipToOutline(true);
                    thumb.addView(new MiniSlideThumbView(host, finalDeck, finalDeck.slides.get(i)),
                            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT));
                    LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(thumbW, thumbH);
                    tlp.leftMargin = v.dp(5f);
                    slideThumbRow.addView(thumb, tlp);
                    final int slideGoTo = i;
                    slideThumbRow.setOnClickListener(x -> {
                        JazveMotion.hapticTap(x);
                        // Jumping from a thumbnail never plays a transition. It plays
                        // entrance hiding only when animations are on and edit mode is
                        // off.
                        canvas.showSlide(slideGoTo, animEnabled[0] && !editMode[0], false);
                    });
                    LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    if (i > 0)
                        rp.topMargin = v.dp(5f);
                    captureColumn.addView(slideThumbRow, rp);
                }

                // نوار وضعیت
                statusBar.removeAllViews();
                statusBar.addView(
                        OfficeSuiteChrome.makeStatusSegment(host, v, theme, "اسلاید " + (idx + 1) + " از " + finalDeck.slides.size()));
                // The status bar shows the edit hint in edit mode. Otherwise it shows
                // click-step progress, but only for slides that have steps while
                // animations are on.
                if (editMode[0]) {
                    statusBar.addView(OfficeSuiteChrome.groupSep(host, v, theme));
                    TextView editHint = OfficeSuiteChrome.makeStatusSegment(host, v, theme,
                            "روی هر متن یا عکس بزنید برای ویرایش یا حذف");
                    editHint.setTextColor(theme.accentText);
                    statusBar.addView(editHint);
                } else if (totalSteps > 0 && animEnabled[0]) {
                    statusBar.addView(OfficeSuiteChrome.groupSep(host, v, theme));
                    statusBar.addView(OfficeSuiteChrome.makeStatusSegment(host, v, theme,
                            "انیمیشن " + stepDone + "/" + totalSteps));
                }
                // A zero-width view with weight 1 pushes the zoom group to the far end
                // of the bar.
                statusBar.addView(new View(host),
                        new LinearLayout.LayoutParams(0, 1, 1f));
                // The zoom steps are asymmetric: minus 0.15, plus 0.20. Percent is
                // rounded, so 1.0 - 0.15 = 0.85 shows 85%. Each handler updates the
                // group through zoomGroupRef, because the group does not exist yet
                // while these lambdas are built.
                LinearLayout zoomGroup = OfficeSuiteChrome.buildZoomGroup(host, v, theme,
                        Math.round(canvas.getZoomScale() * 100f),
                        () -> {
                            canvas.stepZoom(-0.15f);
                            OfficeSuiteChrome.updateZoomGroupPercent(zoomGroupRef[0], Math.round(canvas.getZoomScale() * 100f));
                        },
                        () -> {
                            canvas.resetZoom();
                            OfficeSuiteChrome.updateZoomGroupPercent(zoomGroupRef[0], Math.round(canvas.getZoomScale() * 100f));
                        },
                        () -> {
                            canvas.stepZoom(0.20f);
                            OfficeSuiteChrome.updateZoomGroupPercent(zoomGroupRef[0], Math.round(canvas.getZoomScale() * 100f));
                        });
                // Replaced on every rebuild, so both the buttons and the canvas zoom
                // listener update the group currently in the status bar.
                zoomGroupRef[0] = zoomGroup;
                statusBar.addView(zoomGroup);
            };
            refreshRef[0] = refresh;
            // Registered before the initial showSlide at the end of this render, so
            // that first show already builds the toolbar, thumbnails and status bar.
            canvas.setStateListener(refresh);
            canvas.setZoomListener(() -> OfficeSuiteChrome.updateZoomGroupPercent(zoomGroupRef[0], Math.round(canvas.getZoomScale() * 100f)));

            // ویرایش عنصر لمس‌شده در حالت ویرایش
            canvas.setOnEditElementTap(el -> {
                int idx = canvas.getSlideIndex();
                if ("image".equals(el.kind)) {
                    openImageActionDialog(host, theme, () -> {
                        execPptxMutation(host, wh.dialog, ioPool, fileHolder,
                                (srcPath, tmpPath) -> OfficeNativeEngine.deletePptxElement(srcPath,
                                        tmpPath, idx, el.spid),
                                "عکس حذف شد", renderRefresh[0]);
                    }, () -> {
                        OfficeSuiteChrome.pickGalleryImage(host, chosen -> {
                            if (!wh.dialog.isShowing() || ioPool.isShutdown())
                                return;
                            // Replacing an image is two engine calls in one job:
                            // delete into the temp target, then add the new picture
                            // reading and writing that same target. If the delete
                            // reply lacks ok:true, its JSON is returned as is, so the
                            // error toast shows that failure.
                            execPptxMutation(host, wh.dialog, ioPool, fileHolder, (srcPath, tmpPath) -> {
                                String delJson = OfficeNativeEngine.deletePptxElement(srcPath, tmpPath, idx, el.spid);
                                if (!new JSONObject(delJson).optBoolean("ok", false))
                                    return delJson;
                                return OfficeNativeEngine.addPptxImage(tmpPath, tmpPath, idx,
                                        chosen.getAbsolutePath());
                            }, "عکس جایگزین شد", renderRefresh[0]);
                        });
                    });
                } else {
                    openRichShapeEditorDialog(host, theme, idx, el, (text, fillColor, fontSize, bold) -> {
                        execPptxMutation(host, wh.dialog, ioPool, fileHolder,
                                (srcPath, tmpPath) -> OfficeNativeEngine.updatePptxShapeText(srcPath,
                                        tmpPath, idx, el.spid, text, fillColor, fontSize, bold),
                                "تغییرات متن ذخیره شد", renderRefresh[0]);
                    }, () -> {
                        execPptxMutation(host, wh.dialog, ioPool, fileHolder,
                                (srcPath, tmpPath) -> OfficeNativeEngine.deletePptxElement(srcPath,
                                        tmpPath, idx, el.spid),
                                "کادر متن حذف شد", renderRefresh[0]);
                    });
                }
            });

            // Clamped to the new deck: if currentSlide is 7 after the deck shrank to 5
            // slides, slide index 4 is shown. This call also fires refresh for the
            // first time on this canvas.
            canvas.showSlide(Math.min(currentSlide[0], finalDeck.slides.size() - 1),
                    animEnabled[0] && !editMode[0], false);
        });
    }

    /** The "+ متن" toolbar button: asks for the new text box and adds it to the shown slide. */
    static void addTextBox(Context host, JazveTheme theme, PptxSlideCanvasView canvas, OfficeSuiteChrome.WindowHost wh,
            ExecutorService ioPool, File[] fileHolder, Runnable[] renderRefresh, View x) {
        openNewTextBoxDialog(host, theme, (newText, fillColor, fontSize) -> {
            // The slide index is read when the dialog's add button fires, not
            // when the toolbar was built, so the box lands on the slide
            // currently shown.
            int slideIndex = canvas.getSlideIndex();
            execPptxMutation(host, wh.dialog, ioPool, fileHolder,
                    (srcPath, tmpPath) -> OfficeNativeEngine.addPptxTextBox(srcPath, tmpPath,
                            slideIndex, newText, fillColor, fontSize),
                    "متن جدید اضافه شد", renderRefresh[0]);
        });
    }

    /** The "حذف اسلاید" toolbar button: confirms, then deletes slide idx. */
    static void confirmDeleteSlide(Context host, JazveTheme theme, int idx, int[] currentSlide, OfficeSuiteChrome.WindowHost wh,
            ExecutorService ioPool, File[] fileHolder, Runnable[] renderRefresh, View x) {
        confirmAction(host, theme, "حذف اسلاید " + (idx + 1),
                "این اسلاید از فایل پاورپوینت حذف شود؟",
                () -> {
                    // idx is the index when this toolbar was built; the
                    // toolbar is rebuilt on every slide change, so it is
                    // the shown slide. After deletion the previous slide
                    // is shown: deleting index 3 opens index 2, and
                    // deleting index 0 stays at 0.
                    currentSlide[0] = Math.max(0, idx - 1);
                    execPptxMutation(host, wh.dialog, ioPool, fileHolder,
                            (srcPath, tmpPath) -> OfficeNativeEngine.deletePptxSlide(srcPath,
                                    tmpPath, idx),
                            "اسلاید حذف شد", renderRefresh[0]);
                });
    }

    // ----- اجرای عملیات ویرایشی (اضافه/حذف/تغییر) -----
    private static void execPptxMutation(Context host, Dialog dialog, ExecutorService ioPool,
                                         File[] fileHolder, PptxMutationOp op, String successMsg, Runnable then) {
        // Runs one engine edit from the current file into the vault's save target on a worker.
        // Nothing changes on failure. On success the holder points at the target, a toast appears
        // and then runs, which for every caller here is renderRefresh.
        if (dialog == null || !dialog.isShowing() || ioPool.isShutdown())
            return;
        String src = fileHolder[0].getAbsolutePath();
        // The target is computed once, on the main thread, before the job is queued. The job and
        // the success branch therefore agree on which file becomes current.
        File target = AcademicVault.saveTargetForFile(fileHolder[0], "pptx");
        String dst = target.getAbsolutePath();
        try {
            ioPool.execute(() -> {
                String err;
                boolean ok = false;
                try {
                    String raw = op.run(src, dst);
                    JSONObject res = new JSONObject(raw);
                    // Success needs an explicit ok:true in the reply; a reply without "ok" counts
                    // as failure. A thrown exception leaves ok false and uses its message as the
                    // error text.
                    ok = res.optBoolean("ok", false);
                    err = res.optString("error", "");
                } catch (Throwable t) {
                    err = t.getMessage();
                }
                final boolean okFinal = ok;
                final String errFinal = err;
                MAIN.post(() -> {
                    if (!dialog.isShowing())
                        return;
                    if (okFinal) {
                        // The holder is swapped before then runs, so the re-render that follows
                        // parses the edited file.
                        fileHolder[0] = target;
                        Toast.makeText(host, successMsg, Toast.LENGTH_SHORT).show();
                        if (then != null)
                            then.run();
                    } else {
                        Toast.makeText(host, "خطا: " + errFinal, Toast.LENGTH_LONG).show();
                    }
                });
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * One engine operation. It receives the current file path and the path to write, and returns
     * the engine's JSON reply, which execPptxMutation reads for "ok" and "error".
     */
    private interface PptxMutationOp {
        String run(String srcPath, String targetPath) throws Exception;
    }

    // ----- دیالوگ ویرایش متن و قالب‌بندی -----
    private static void openRichShapeEditorDialog(Context host, JazveTheme theme, int slideIndex, SlideEl el,
                                                  ShapeSaveCallback onSave, Runnable onDelete) {
        // Text editor for one shape. Selections start as "", 0 and -1 and are passed to onSave
        // exactly as held when Save is pressed, together with the edited text. The dialog is
        // dismissed before either callback runs.
        JazveViews v = new JazveViews(host, theme);
        Dialog d = new Dialog(host);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout box = v.column();
        box.setBackground(SketchSurface.card(host, theme, 14f, 711));
        box.setPadding(v.dp(18f), v.dp(16f), v.dp(18f), v.dp(16f));
        box.addView(v.text("ویرایش متن در اسلاید " + (slideIndex + 1), 15f, true));

        final String[] colorSel = { "" };
        final int[] sizeSel = { 0 };
        final int[] boldSel = { -1 };
        HorizontalScrollView toolbar = new HorizontalScrollView(host);
        toolbar.setHorizontalScrollBarEnabled(false);
        LinearLayout fmtRow = v.row();
        TextView boldBtn = OfficeSuiteChrome.makeComboChip(host, v, theme,
                "ضخیم B", false);
        boldBtn.setOnClickListener(x -> {
            // The first tap moves -1 to 1. After that it toggles 1 and 0, and never goes back to
            // the untouched -1.
            boldSel[0] = boldSel[0] == 1 ? 0 : 1;
            boldBtn.setBackground(OfficeSuiteChrome.sketchBtnBg(host, theme, boldSel[0] == 1));
        });
        fmtRow.addView(boldBtn);
        TextView sizeBtn = OfficeSuiteChrome.makeComboChip(host, v, theme,
                "اندازه: پیش فرض", false);
        sizeBtn.setOnClickListener(x -> {
            // Size cycles 0 → 18 → 24 → 32 → 0, where 0 is labelled as the default.
            sizeSel[0] = sizeSel[0] == 0 ? 18 : (sizeSel[0] == 18 ? 24 : (sizeSel[0] == 24 ? 32 : 0));
            sizeBtn.setText(sizeSel[0] == 0 ? "اندازه: پیش فرض" : "اندازه: " + sizeSel[0]);
        });
        fmtRow.addView(sizeBtn, OfficeSuiteChrome.mStart(v, 5));
        // Each palette chip is tinted with its own color. A tap only records the hex string and
        // confirms with a toast; the chips show no selected state.
        for (String[] c : COLOR_PALETTE) {
            TextView colorBtn = OfficeSuiteChrome.makeComboChip(host, v, theme, c[0], false);
            colorBtn.setTextColor(Color.parseColor(c[1]));
            colorBtn.setOnClickListener(x -> {
                colorSel[0] = c[1];
                Toast.makeText(host, "رنگ " + c[0] + " انتخاب شد", Toast.LENGTH_SHORT).show();
            });
            fmtRow.addView(colorBtn, OfficeSuiteChrome.mStart(v, 4));
        }
        toolbar.addView(fmtRow);
        box.addView(toolbar, v.margin(8));

        EditText editor = new EditText(host);
        // Prefilled with the element's plain text: paragraphs joined by newlines, run styling
        // dropped, the result trimmed.
        editor.setText(el.extractText());
        editor.setTextColor(theme.ink);
        editor.setTypeface(v.regular);
        editor.setTextSize(14f);
        editor.setMinLines(4);
        editor.setGravity(Gravity.TOP | Gravity.START);
        editor.setTextDirection(View.TEXT_DIRECTION_RTL);
        editor.setPadding(v.dp(12f), v.dp(10f), v.dp(12f), v.dp(10f));
        editor.setBackground(v.bordered(theme.surface, theme.line, 1.2f, 10f));
        box.addView(editor, v.margin(10));

        LinearLayout actions = v.row();
        actions.addView(v.button(
                "ذخیره",
                true, () -> {
                    d.dismiss();
                    onSave.onSave(editor.getText() == null ? "" : editor.getText().toString(), colorSel[0], sizeSel[0], boldSel[0]);
                }),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.2f));
        LinearLayout.LayoutParams delLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        delLp.setMarginStart(v.dp(6f));
        actions.addView(v.button(
                "حذف کادر",
                false, () -> {
                    d.dismiss();
                    onDelete.run();
                }), delLp);
        LinearLayout.LayoutParams closeLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.9f);
        closeLp.setMarginStart(v.dp(6f));
        actions.addView(v.button(
                "بستن",
                false, d::dismiss), closeLp);
        box.addView(actions, v.margin(12));

        d.setContentView(box);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            // The width is 90% of the screen, capped at 480dp. Example: a 1080px screen at density
            // 3 gives min(972, 1440) = 972px.
            d.getWindow().setLayout(Math.min((int) (host.getResources().getDisplayMetrics().widthPixels * 0.90f), v.dp(480f)),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        d.show();
    }

    private interface ShapeSaveCallback {
        void onSave(String text, String hexColor, int fontSize, int bold);
    }

    /**
     * Collects text for a new box. Blank or whitespace-only input is ignored and the dialog stays
     * open. Non-empty trimmed text is passed on with a fixed color string and the number 22.
     */
    private static void openNewTextBoxDialog(Context host, JazveTheme theme, NewBoxCallback onCreate) {
        JazveViews v = new JazveViews(host, theme);
        Dialog d = new Dialog(host);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout box = v.column();
        box.setBackground(SketchSurface.card(host, theme, 14f, 712));
        box.setPadding(v.dp(18f), v.dp(16f), v.dp(18f), v.dp(16f));
        box.addView(v.text("افزودن متن جدید به اسلاید", 15f, true));
        EditText inputBox = new EditText(host);
        inputBox.setHint("متن خود را بنویسید...");
        inputBox.setTextColor(theme.ink);
        inputBox.setHintTextColor(theme.muted);
        inputBox.setTypeface(v.regular);
        inputBox.setTextSize(14f);
        inputBox.setMinLines(3);
        inputBox.setTextDirection(View.TEXT_DIRECTION_RTL);
        inputBox.setPadding(v.dp(12f), v.dp(10f), v.dp(12f), v.dp(10f));
        inputBox.setBackground(v.bordered(theme.surface, theme.line, 1.2f, 10f));
        box.addView(inputBox, v.margin(10));
        LinearLayout actions = v.row();
        actions.addView(v.button(
                "افزودن",
                true, () -> {
                    String val = inputBox.getText() == null ? "" : inputBox.getText().toString().trim();
                    if (!val.isEmpty()) {
                        d.dismiss();
                        onCreate.onCreate(val, "#192A4C", 22);
                    }
                }), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.2f));
        LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        cancelLp.setMarginStart(v.dp(8f));
        actions.addView(v.button(
                "انصراف",
                false, d::dismiss), cancelLp);
        box.addView(actions, v.margin(12));
        d.setContentView(box);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            d.getWindow().setLayout(Math.min((int) (host.getResources().getDisplayMetrics().widthPixels * 0.90f), v.dp(460f)),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        d.show();
    }

    /**
     * Receives the new box's text, a hex color string and the integer the dialog passes as its
     * third argument.
     */
    private interface NewBoxCallback {
        void onCreate(String text, String hexColor, int sizePlaceholder);
    }

    // ----- افزودن اسلاید -----
    private static void openNewSlideDialog(Context host, JazveTheme theme, BiConsumer<String, String> callback) {
        // Collects a title and body for a new slide. An empty title becomes a default title, while
        // an empty body is passed on as an empty string. The dialog always closes before the
        // callback.
        JazveViews v = new JazveViews(host, theme);
        Dialog d = new Dialog(host);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout box = v.column();
        box.setBackground(SketchSurface.card(host, theme, 14f, 713));
        box.setPadding(v.dp(18f), v.dp(16f), v.dp(18f), v.dp(16f));
        box.addView(v.text("افزودن اسلاید جدید", 15f, true));
        EditText headerBox = new EditText(host);
        headerBox.setHint("عنوان اسلاید");
        headerBox.setTextColor(theme.ink);
        headerBox.setHintTextColor(theme.muted);
        headerBox.setTypeface(v.bold);
        headerBox.setTextSize(14f);
        headerBox.setTextDirection(View.TEXT_DIRECTION_RTL);
        headerBox.setPadding(v.dp(10f), v.dp(8f), v.dp(10f), v.dp(8f));
        headerBox.setBackground(v.bordered(theme.surface, theme.line, 1.2f, 10f));
        box.addView(headerBox, v.margin(10));
        EditText contentBox = new EditText(host);
        contentBox.setHint("توضیحات یا نکات اسلاید...");
        contentBox.setTextColor(theme.ink);
        contentBox.setHintTextColor(theme.muted);
        contentBox.setTypeface(v.regular);
        contentBox.setTextSize(13.5f);
        contentBox.setMinLines(3);
        contentBox.setTextDirection(View.TEXT_DIRECTION_RTL);
        contentBox.setPadding(v.dp(10f), v.dp(8f), v.dp(10f), v.dp(8f));
        contentBox.setBackground(v.bordered(theme.surface, theme.line, 1.2f, 10f));
        box.addView(contentBox, v.margin(8));
        LinearLayout actions = v.row();
        actions.addView(v.button(
                "ساخت اسلاید",
                true, () -> {
                    String title2 = headerBox.getText() == null ? "" : headerBox.getText().toString().trim();
                    String body2 = contentBox.getText() == null ? "" : contentBox.getText().toString().trim();
                    if (title2.isEmpty()) {
                        title2 = "اسلاید جدید";
                    }
                    d.dismiss();
                    callback.accept(title2, body2);
                }), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.2f));
        LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        cancelLp.setMarginStart(v.dp(8f));
        actions.addView(v.button(
                "انصراف",
                false, d::dismiss), cancelLp);
        box.addView(actions, v.margin(12));
        d.setContentView(box);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            d.getWindow().setLayout(Math.min((int) (host.getResources().getDisplayMetrics().widthPixels * 0.90f), v.dp(460f)),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        d.show();
    }

    // ----- دیالوگ عملیات روی تصویر -----
    private static void openImageActionDialog(Context host, JazveTheme theme, Runnable onDelete, Runnable onReplace) {
        // Three choices for a tapped image. Each action button dismisses the dialog before running
        // its callback, so follow-up pickers open without this dialog behind them.
        JazveViews v = new JazveViews(host, theme);
        Dialog d = new Dialog(host);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout box = v.column();
        box.setBackground(SketchSurface.card(host, theme, 14f, 714));
        box.setPadding(v.dp(18f), v.dp(16f), v.dp(18f), v.dp(16f));
        box.addView(v.text("ویرایش عکس اسلاید", 15f, true));
        box.addView(v.button(
                "تغییر عکس از گالری",
                true, () -> {
                    d.dismiss();
                    onReplace.run();
                }), v.margin(12));
        box.addView(v.button(
                "حذف این عکس",
                false, () -> {
                    d.dismiss();
                    onDelete.run();
                }), v.margin(8));
        box.addView(v.button(
                "انصراف",
                false, d::dismiss), v.margin(8));
        d.setContentView(box);
        if (d.getWindow() != null)
            d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        d.show();
    }

    // ----- DIALOG تأیید عمل ویرایشی -----
    private static void confirmAction(Context host, JazveTheme theme, String title, String message, Runnable onConfirm) {
        // Generic confirm dialog. The confirm button is labelled as a delete action, dismisses
        // first and then runs onConfirm; cancel only dismisses.
        JazveViews v = new JazveViews(host, theme);
        Dialog d = new Dialog(host);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout box = v.column();
        box.setBackground(SketchSurface.card(host, theme, 14f, 715));
        box.setPadding(v.dp(18f), v.dp(16f), v.dp(18f), v.dp(16f));
        box.addView(v.text(title, 15f, true));
        TextView body = v.text(message, 13f, false);
        body.setTextColor(theme.muted);
        box.addView(body, v.margin(6));
        LinearLayout actions = v.row();
        actions.addView(v.button(
                "حذف",
                true, () -> {
                    d.dismiss();
                    onConfirm.run();
                }), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        LinearLayout.LayoutParams cancel = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        cancel.setMarginStart(v.dp(8f));
        actions.addView(v.button(
                "انصراف",
                false, d::dismiss), cancel);
        box.addView(actions, v.margin(12));
        d.setContentView(box);
        if (d.getWindow() != null)
            d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        d.show();
    }

    /**
     * Returns true as soon as one char falls in 0x0590–0x08FF, the Hebrew-through-Arabic-Extended
     * blocks, or in one of the two Arabic presentation-form ranges. Text and table layout use it
     * to choose a right-to-left direction heuristic. Null or empty input returns false.
     */
    private static boolean containsRtl(CharSequence text) {
        if (text == null)
            return false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 0x0590 && c <= 0x08FF) || (c >= 0xFB50 && c <= 0xFDFF) || (c >= 0xFE70 && c <= 0xFEFF)) {
                return true;
            }
        }
        return false;
    }

    // داده‌های rich text editor
    private static final String[][] COLOR_PALETTE = {
            { "مشکی", "#1A1A1A" }, { "سرمه ای", "#192A4C" }, { "قرمز", "#C62828" },
            { "آبی", "#1565C0" }, { "سبز", "#2E7D32" }, { "نارنجی", "#D84315" }
    };

    /**
     * Color.parseColor throws IllegalArgumentException on formats it does not know. Any exception,
     * or a null or empty value, yields the caller's fallback, so bad model colors never stop a
     * draw.
     */
    private static int parseColorSafe(String value, int fallback) {
        if (value == null || value.isEmpty())
            return fallback;
        try {
            return Color.parseColor(value);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    // ========================================================================
    // صفحهٔ اسلایدها
    // ========================================================================
    static final class PptxSlideCanvasView extends View {
        /**
         * The deck, file path, shared cache and pool are fixed for this canvas's life. A new
         * canvas is built for every parse, so these never need to be swapped.
         */
        private final Typeface regularTf, boldTf;
        private final String filePath;
        private final PptxDeck deck;
        private final LruCache<String, Bitmap> mediaCache;
        private final ExecutorService ioPool;
        private final BooleanSupplier aliveCheck;
        /**
         * Entry paths being decoded and paths that failed to decode. Both are accessed from
         * workers and the main thread, always under the pendingLoads monitor. Failed paths are not
         * retried by this canvas.
         */
        private final Set<String> pendingLoads = new HashSet<>(), failedLoads = new HashSet<>();

        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint editBoxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint bmpPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

        /**
         * completedSteps counts how many click steps of the current slide have played. showSlide
         * resets it to 0.
         */
        private int slideIndex = 0, completedSteps = 0;
        private boolean animEnabled = true, editMode = false;
        /**
         * Per-shape animation state keyed by spid. A shape with no entry is drawn at its model
         * position, fully opaque.
         */
        private final Map<String, ElementAnimState> animStates = new HashMap<>();
        private final List<ValueAnimator> runningAnimators = new ArrayList<>();
        /**
         * Transition progress from 0 to 1. A value of 1 means no transition is affecting the draw.
         */
        private float transitionProgress = 1f;
        private String transitionKind = "fade";
        private ValueAnimator transitionAnimator;

        /**
         * Pan is in view pixels and applied after zoom. Pan is reset to zero whenever zoom falls
         * to about 1.
         */
        private float zoom = 1f, panX = 0f, panY = 0f, lastTouchX, lastTouchY;
        private boolean dragging = false;
        private final ScaleGestureDetector scaleDetector;
        private final GestureDetector gestureDetector;

        /**
         * Slide placement from the last onDraw, used to map taps back into slide fractions. The 1f
         * defaults avoid dividing by zero before the first draw.
         */
        private float lastOx = 0f, lastOy = 0f, lastSw = 1f, lastSh = 1f;
        private Runnable stateListener;
        private Runnable zoomListener;

        private Consumer<SlideEl> onEditElementTap;

        PptxSlideCanvasView(Context ctx, JazveTheme theme, Typeface regular, Typeface bold, String filePath,
                            PptxDeck deck, LruCache<String, Bitmap> mediaCache, ExecutorService ioPool, boolean animEnabled,
                            BooleanSupplier alive) {
            super(ctx);
            this.regularTf = regular;
            this.boldTf = bold;
            this.filePath = filePath;
            this.deck = deck;
            this.mediaCache = mediaCache;
            this.ioPool = ioPool;
            this.animEnabled = animEnabled;
            // Without a supplied check, media jobs behave as if the window were always open.
            this.aliveCheck = alive != null ? alive : () -> true;
            fillPaint.setStyle(Paint.Style.FILL);
            strokePaint.setStyle(Paint.Style.STROKE);
            shadowPaint.setStyle(Paint.Style.FILL);
            shadowPaint.setColor(COLOR_SHADOW);
            editBoxPaint.setStyle(Paint.Style.STROKE);
            editBoxPaint.setColor(theme.accent);
            editBoxPaint.setStrokeWidth(2.6f);
            // Edit-mode outline: 10px dashes with 6px gaps in the accent color.
            editBoxPaint.setPathEffect(new DashPathEffect(new float[] { 10f, 6f }, 0f));

            scaleDetector = new ScaleGestureDetector(ctx, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector d) {
                    // Pinch zoom is clamped to 0.45–3.2. At or below 1.02 pan is cleared, so a
                    // slide zoomed back to fit is centered again.
                    zoom = Math.max(0.45f, Math.min(3.2f, zoom * d.getScaleFactor()));
                    if (zoom <= 1.02f) {
                        panX = 0f;
                        panY = 0f;
                    }
                    if (zoomListener != null)
                        zoomListener.run();
                    invalidate();
                    return true;
                }
            });
            gestureDetector = new GestureDetector(ctx, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    // In edit mode a tap selects the topmost editable element, and a tap on empty
                    // space does nothing. Outside edit mode any confirmed single tap advances like
                    // the Next button.
                    if (editMode) {
                        SlideEl hit = findEditableElementAt(e.getX(), e.getY());
                        if (hit != null && onEditElementTap != null) {
                            JazveMotion.hapticTap(PptxSlideCanvasView.this);
                            onEditElementTap.accept(hit);
                            return true;
                        }
                        return false;
                    }
                    stepForward();
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // If clearly zoomed (above 1.1 or below 0.95), a double tap resets to 1;
                    // otherwise it zooms to 1.85. Example: 1.0 → 1.85, 1.85 → 1.0, 0.6 → 1.0.
                    zoom = (zoom > 1.1f || zoom < 0.95f) ? 1f : 1.85f;
                    if (zoom == 1f) {
                        panX = 0f;
                        panY = 0f;
                    }
                    if (zoomListener != null)
                        zoomListener.run();
                    invalidate();
                    return true;
                }
            });
        }

        void setStateListener(Runnable r) {
            stateListener = r;
        }

        void setZoomListener(Runnable r) {
            zoomListener = r;
        }

        void setOnEditElementTap(Consumer<SlideEl> c) {
            onEditElementTap = c;
        }

        /**
         * Only redraws. Callers follow with showSlide when the visible animation state must
         * change.
         */
        void setEditMode(boolean v) {
            editMode = v;
            invalidate();
        }

        int getSlideIndex() {
            return slideIndex;
        }

        int getCompletedSteps() {
            return completedSteps;
        }

        float getZoomScale() {
            return zoom;
        }

        /**
         * Same clamp and pan reset as pinch. Example: 1.0 + 0.20 = 1.2 keeps pan; 1.15 - 0.15 =
         * 1.0 clears it.
         */
        void stepZoom(float delta) {
            zoom = Math.max(0.45f, Math.min(3.2f, zoom + delta));
            if (zoom <= 1.02f) {
                panX = 0f;
                panY = 0f;
            }
            invalidate();
        }

        void resetZoom() {
            zoom = 1f;
            panX = 0f;
            panY = 0f;
            invalidate();
        }

        /**
         * Re-shows the current slide, so turning animations on hides entrance-animated elements
         * again and turning them off shows everything. This also fires the state listener.
         */
        void setAnimationsEnabled(boolean enable) {
            animEnabled = enable;
            showSlide(slideIndex, enable && !editMode, false);
        }

        /**
         * Stops click-step animators and the slide transition. ElementAnimState values stay as
         * they were when cancelled, which is why showSlide clears them right after calling this.
         */
        void cancelAnimations() {
            for (ValueAnimator va : runningAnimators)
                va.cancel();
            runningAnimators.clear();
            if (transitionAnimator != null) {
                transitionAnimator.cancel();
                transitionAnimator = null;
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            // A removed canvas must not keep animators running that invalidate it.
            cancelAnimations();
            super.onDetachedFromWindow();
        }

        /**
         * Undoes the onDraw transforms to find a tapped element. Example: view 1000 wide, zoom 2,
         * no pan, tap at x 600 gives (600-500)/2+500 = 550; with lastOx 4 and lastSw 992 that is
         * (550-4)/992 ≈ 0.55 of slide width.
         */
        private SlideEl findEditableElementAt(float touchX, float touchY) {
            if (deck == null || deck.slides.isEmpty())
                return null;
            float fw = getWidth(), fh = getHeight();
            float cx = fw / 2f, cy = fh / 2f;
            float inv1 = (touchX - cx - panX) / zoom + cx;
            float inv2 = (touchY - cy - panY) / zoom + cy;
            float slideTapX = (inv1 - lastOx) / Math.max(1f, lastSw);
            float slideTapY = (inv2 - lastOy) / Math.max(1f, lastSh);
            PptxSlide current = deck.slides.get(slideIndex);
            // Walks backwards because elements are drawn in list order, so the last one in the
            // list is on top.
            for (int i = current.elements.size() - 1; i >= 0; i--) {
                SlideEl el = current.elements.get(i);
                // Only images and non-table elements with text can be edited. The hit box grows by
                // 0.015 of the slide on every side, so thin boxes are easier to tap.
                boolean targetable = "image".equals(el.kind)
                        || (!"table".equals(el.kind) && !el.paragraphs.isEmpty());
                if (!targetable)
                    continue;
                if (slideTapX >= el.x - 0.015f && slideTapX <= el.x + el.w + 0.015f && slideTapY >= el.y - 0.015f
                        && slideTapY <= el.y + el.h + 0.015f)
                    return el;
            }
            return null;
        }

        // ----- ناوبری Slide + action -----
        void showSlide(int index, boolean animated, boolean withTransition) {
            // Resets the slide at the clamped index. It cancels animations, zeroes steps, hides
            // entrance targets when animated, starts loading images, starts a transition if asked,
            // then notifies the listener and redraws.
            cancelAnimations();
            slideIndex = Math.max(0, Math.min(deck.slides.size() - 1, index));
            completedSteps = 0;
            animStates.clear();
            PptxSlide current = deck.slides.get(slideIndex);
            if (animated && !editMode && !current.clickSteps.isEmpty()) {
                for (ClickStep step : current.clickSteps) {
                    for (AnimItem anim : step.anims) {
                        // Only the first entrance of each shape hides it. A shape that only has
                        // exit, emphasis or motion steps starts visible.
                        if ("entr".equals(anim.kind) && !animStates.containsKey(anim.spid)) {
                            ElementAnimState hidden = new ElementAnimState();
                            hidden.alpha = 0f;
                            hidden.visible = false;
                            animStates.put(anim.spid, hidden);
                        }
                    }
                }
            }
            preloadSlideMedia(current);
            // "cut" and non-transition calls show the slide at once. Duration is clamped to
            // 180–700 ms: 1000 becomes 700, and the parser's default 280 is kept.
            if (withTransition && !"cut".equals(current.transitionKind)) {
                transitionKind = current.transitionKind;
                transitionProgress = 0f;
                transitionAnimator = ValueAnimator.ofFloat(0f, 1f);
                transitionAnimator.setDuration(Math.max(180, Math.min(700, current.transitionDurMs)));
                transitionAnimator.setInterpolator(new DecelerateInterpolator());
                transitionAnimator
                        .addUpdateListener(a -> {
                            transitionProgress = (float) a.getAnimatedValue();
                            invalidate();
                        });
                transitionAnimator.start();
            } else {
                transitionProgress = 1f;
            }
            if (stateListener != null)
                stateListener.run();
            invalidate();
        }

        /**
         * Plays the next click step if animations allow it, otherwise moves to the next slide with
         * a transition. Returns false only on the last slide with nothing left to play; autoplay
         * uses that as its stop signal.
         */
        boolean stepForward() {
            PptxSlide current = deck.slides.get(slideIndex);
            if (animEnabled && !editMode && completedSteps < current.clickSteps.size()) {
                ClickStep step = current.clickSteps.get(completedSteps);
                completedSteps++;
                playClickStep(step);
                if (stateListener != null)
                    stateListener.run();
                return true;
            }
            if (slideIndex < deck.slides.size() - 1) {
                showSlide(slideIndex + 1, animEnabled && !editMode, true);
                return true;
            }
            return false;
        }

        /**
         * Steps back by rebuilding: the slide is reset, then all steps but the last are applied
         * instantly. Example: with 3 completed steps, steps 0 and 1 are applied and completedSteps
         * becomes 2. With no steps played, it goes to the previous slide with a transition.
         */
        void stepBackward() {
            if (animEnabled && !editMode && completedSteps > 0) {
                int target = completedSteps - 1;
                showSlide(slideIndex, true, false);
                PptxSlide current = deck.slides.get(slideIndex);
                for (int i = 0; i < target; i++)
                    applyStepInstant(current.clickSteps.get(i));
                completedSteps = target;
                if (stateListener != null)
                    stateListener.run();
                invalidate();
                return;
            }
            if (slideIndex > 0)
                showSlide(slideIndex - 1, animEnabled && !editMode, true);
        }

        /**
         * Sets the final state of a step without animating it. Entrances become fully shown and
         * exits hidden. Motion offsets add up across steps, and emphasis leaves nothing behind.
         */
        private void applyStepInstant(ClickStep step) {
            for (AnimItem anim : step.anims) {
                ElementAnimState s = animStates.computeIfAbsent(anim.spid, k -> new ElementAnimState());
                if ("entr".equals(anim.kind)) {
                    s.visible = true;
                    s.alpha = 1f;
                    s.tx = 0f;
                    s.ty = 0f;
                    s.scale = 1f;
                    s.wipe = 1f;
                } else if ("exit".equals(anim.kind)) {
                    s.alpha = 0f;
                    s.visible = false;
                } else if ("motion".equals(anim.kind)) {
                    s.tx += anim.dx;
                    s.ty += anim.dy;
                }
            }
        }

        /**
         * Starts one animator per item. Each "afterPrev" item adds 220 ms to a cascade that also
         * delays every later item in the step. Example: onClick, afterPrev, and afterPrev with a
         * 100 ms delay start at 0, 220 and 540 ms. Durations are clamped to 80–1200 ms.
         */
        private void playClickStep(ClickStep step) {
            long cascadeDelay = 0L;
            for (AnimItem anim : step.anims) {
                if ("afterPrev".equals(anim.trigger))
                    cascadeDelay += 220L;
                final long delay = anim.delayMs + cascadeDelay;
                final long dur = Math.max(80, Math.min(1200, anim.durMs));
                final ElementAnimState s = animStates.computeIfAbsent(anim.spid, k -> new ElementAnimState());
                // Offsets are captured when the step starts, so fly-ins and motion paths are
                // relative to where earlier motion steps left the element.
                final float startTx = s.tx, startTy = s.ty;
                ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
                va.setStartDelay(delay);
                va.setDuration(dur);
                va.setInterpolator(new DecelerateInterpolator());
                va.addUpdateListener(a -> {
                    float t = (float) a.getAnimatedValue();
                    if ("entr".equals(anim.kind)) {
                        s.visible = true;
                        s.alpha = t;
                        s.scale = 1f;
                        s.tx = startTx;
                        s.ty = startTy;
                        s.wipe = 1f;
                        // Fly distances are fractions of slide size, because onDraw multiplies tx
                        // by slide width and ty by slide height: 0.25 of the height vertically,
                        // 0.28 of the width horizontally.
                        if ("fly_bottom".equals(anim.effect))
                            s.ty = startTy + (1f - t) * 0.25f;
                        else if ("fly_top".equals(anim.effect))
                            s.ty = startTy - (1f - t) * 0.25f;
                        else if ("fly_left".equals(anim.effect))
                            s.tx = startTx - (1f - t) * 0.28f;
                        else if ("fly_right".equals(anim.effect))
                            s.tx = startTx + (1f - t) * 0.28f;
                        else if ("zoom".equals(anim.effect))
                            s.scale = 0.35f + 0.65f * t;
                        else if ("wipe".equals(anim.effect) || "split".equals(anim.effect)) {
                            // Wipe and split keep full opacity and reveal the element left to
                            // right through the clip in onDraw.
                            s.alpha = 1f;
                            s.wipe = t;
                        } else if ("appear".equals(anim.effect))
                            s.alpha = 1f;
                    } else if ("exit".equals(anim.kind)) {
                        s.alpha = 1f - t;
                        // The element is marked invisible just before the end, so onDraw stops
                        // drawing it even if alpha rounding leaves a trace.
                        s.visible = t < 0.99f;
                        if ("fly_bottom".equals(anim.effect))
                            s.ty = startTy + t * 0.25f;
                        else if ("zoom".equals(anim.effect))
                            s.scale = 1f - t * 0.65f;
                    } else if ("emph".equals(anim.kind)) {
                        s.visible = true;
                        if ("spin".equals(anim.effect))
                            s.extraRot = 360f * t;
                        else
                            s.scale = 1f + 0.16f * (float) Math.sin(Math.PI * t);
                    } else if ("motion".equals(anim.kind)) {
                        s.visible = true;
                        s.tx = startTx + anim.dx * t;
                        s.ty = startTy + anim.dy * t;
                    }
                    invalidate();
                });
                runningAnimators.add(va);
                va.start();
            }
        }

        /**
         * Starts loading the background and every element image of a slide as soon as it is shown,
         * instead of waiting for the first draw to find them missing.
         */
        private void preloadSlideMedia(PptxSlide slide) {
            if (slide.bgImage != null)
                requestMedia(slide.bgImage);
            for (SlideEl el : slide.elements) {
                if (el.mediaEntry != null)
                    requestMedia(el.mediaEntry);
            }
        }

        /**
         * Checks in order: cached, pool or window gone, already pending or failed. Only then is a
         * decode job queued. The pending and failed check-and-add happens under one lock, so two
         * callers cannot queue the same path.
         */
        private void requestMedia(String entryPath) {
            if (entryPath == null || entryPath.isEmpty())
                return;
            if (mediaCache.get(entryPath) != null)
                return;
            if (ioPool.isShutdown() || !aliveCheck.getAsBoolean())
                return;
            synchronized (pendingLoads) {
                if (pendingLoads.contains(entryPath) || failedLoads.contains(entryPath))
                    return;
                pendingLoads.add(entryPath);
            }
            try {
                ioPool.execute(() -> {
                    if (!aliveCheck.getAsBoolean()) {
                        synchronized (pendingLoads) {
                            pendingLoads.remove(entryPath);
                        }
                        return;
                    }
                    boolean ok = false;
                    try {
                        byte[] bytes = OfficeNativeEngine.readZipMedia(filePath, entryPath);
                        if (bytes != null && bytes.length > 0 && aliveCheck.getAsBoolean()) {
                            BitmapFactory.Options bounds = new BitmapFactory.Options();
                            bounds.inJustDecodeBounds = true;
                            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                            // First reads only the bounds, then doubles the sample size until the
                            // larger side fits 1600px. Example: 4000px needs sample 4 (4000, 2000,
                            // then 1000), giving a 1000px-wide decode.
                            int sample = 1, dim = Math.max(bounds.outWidth, bounds.outHeight);
                            while (dim / sample > 1600)
                                sample *= 2;
                            BitmapFactory.Options real = new BitmapFactory.Options();
                            real.inSampleSize = sample;
                            Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, real);
                            if (bmp != null) {
                                ok = true;
                                // The bitmap is cached before the redraw is posted, so the next
                                // onDraw finds it.
                                mediaCache.put(entryPath, bmp);
                                MAIN.post(() -> {
                                    if (aliveCheck.getAsBoolean())
                                        invalidate();
                                });
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                    synchronized (pendingLoads) {
                        pendingLoads.remove(entryPath);
                        // A failure is recorded only while the window is alive. drawImageEl then
                        // stops drawing the placeholder and stops asking for this path.
                        if (!ok && aliveCheck.getAsBoolean()) {
                            failedLoads.add(entryPath);
                            MAIN.post(() -> {
                                if (aliveCheck.getAsBoolean())
                                    invalidate();
                            });
                        }
                    }
                });
            } catch (RejectedExecutionException e) {
                // The pending mark is cleared when the pool refuses the job, so a later call can
                // try again.
                synchronized (pendingLoads) {
                    pendingLoads.remove(entryPath);
                }
            }
        }

        /**
         * Both detectors see every event. Drag panning works only when zoomed past 1.02. Always
         * returning true keeps the rest of each gesture coming to this view.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            scaleDetector.onTouchEvent(event);
            gestureDetector.onTouchEvent(event);
            if (zoom > 1.02f) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        lastTouchX = event.getX();
                        lastTouchY = event.getY();
                        dragging = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Panning pauses during a pinch, so two-finger movement only zooms.
                        if (dragging && !scaleDetector.isInProgress()) {
                            panX += event.getX() - lastTouchX;
                            panY += event.getY() - lastTouchY;
                            lastTouchX = event.getX();
                            lastTouchY = event.getY();
                            invalidate();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        dragging = false;
                        break;
                }
            }
            return true;
        }

        // ========== Draw ==========
        @Override
        protected void onDraw(Canvas canvas) {
            // Fits the slide inside the view with 4px spare per side for the shadow, then draws
            // background and elements under zoom, pan and transition transforms. Example: 1000x600
            // view, 16:9 deck: sw 992, sh 558 (under 592), ox 4, oy 21.
            super.onDraw(canvas);
            if (deck == null || deck.slides.isEmpty())
                return;
            PptxSlide slide = deck.slides.get(slideIndex);
            float fw = getWidth(), fh = getHeight();
            if (fw <= 10 || fh <= 10)
                return;

            float slideAspect = deck.slideW / Math.max(1f, deck.slideH);
            float sw, sh;
            sw = fw - 8f;
            sh = sw / slideAspect;
            if (sh > fh - 8f) {
                sh = fh - 8f;
                sw = sh * slideAspect;
            }
            float ox = (fw - sw) / 2f, oy = (fh - sh) / 2f;
            // Saved for findEditableElementAt, which must undo exactly this placement.
            lastOx = ox;
            lastOy = oy;
            lastSw = sw;
            lastSh = sh;

            canvas.save();
            float cx = fw / 2f, cy = fh / 2f;
            // Zoom is applied around the view center, then pan is added in screen pixels.
            canvas.translate(cx + panX, cy + panY);
            canvas.scale(zoom, zoom);
            canvas.translate(-cx, -cy);

            // push and cover slide the new slide in from up to 35% of its width to the right. zoom
            // grows it from 88%. fade is handled through alpha below. Other kinds draw with no
            // transform.
            if (transitionProgress < 0.999f) {
                if ("push".equals(transitionKind) || "cover".equals(transitionKind)) {
                    canvas.translate((1f - transitionProgress) * sw * 0.35f, 0f);
                } else if ("zoom".equals(transitionKind)) {
                    float s = 0.88f + 0.12f * transitionProgress;
                    canvas.scale(s, s, cx, cy);
                }
            }

            RectF slideRect = new RectF(ox, oy, ox + sw, oy + sh);
            // The shadow is drawn offset by 4 and 5px before clipping to the slide, so it stays
            // visible outside the slide edge.
            canvas.drawRect(ox + 4f, oy + 5f, ox + sw + 4f, oy + sh + 5f, shadowPaint);
            canvas.clipRect(slideRect);
            // Background alpha follows a running fade transition; otherwise it is fully opaque.
            fillPaint.setColor(parseColorSafe(slide.bgColor, COLOR_WHITE));
            fillPaint.setAlpha(Math
                    .round(255f * ((transitionProgress < 1f && "fade".equals(transitionKind)) ? transitionProgress : 1f)));
            canvas.drawRect(slideRect, fillPaint);
            if (slide.bgImage != null) {
                Bitmap bmp = mediaCache.get(slide.bgImage);
                if (bmp != null && !bmp.isRecycled()) {
                    bmpPaint.setAlpha(255);
                    canvas.drawBitmap(bmp, null, slideRect, bmpPaint);
                } else {
                    requestMedia(slide.bgImage);
                }
            }
            // Scale from slide units to view pixels, with the deck width floored at 300. Example:
            // sw 992 over slideW 960 is about 1.033. Point sizes and stroke widths are multiplied
            // by it.
            float px = sw / Math.max(300f, deck.slideW);
            for (SlideEl el : slide.elements) {
                ElementAnimState s = animStates.get(el.spid);
                // Shapes that are hidden or faded out are skipped before any transform work.
                if (s != null && (!s.visible || s.alpha <= 0.01f))
                    continue;
                float elAlpha = s != null ? s.alpha : 1f;
                if (transitionProgress < 1f && "fade".equals(transitionKind))
                    elAlpha *= transitionProgress;
                float tx = s != null ? s.tx * sw : 0f, ty = s != null ? s.ty * sh : 0f;
                float sc = s != null ? s.scale : 1f, rot = el.rot + (s != null ? s.extraRot : 0f);
                float wipe = s != null ? s.wipe : 1f;

                // Element geometry is stored as fractions of slide size, and animation offsets are
                // added on top.
                RectF r = new RectF(el.x * sw + ox + tx, el.y * sh + oy + ty, (el.x + el.w) * sw + ox + tx,
                        (el.y + el.h) * sh + oy + ty);
                canvas.save();
                // Partial wipe: only the left wipe fraction of the element rectangle is drawn.
                if (wipe < 0.99f)
                    canvas.clipRect(r.left, r.top, r.left + r.width() * wipe, r.bottom);
                // Rotation and scale both pivot on the element center. Model rotation and spin
                // emphasis add together.
                if (rot != 0f || sc != 1f) {
                    canvas.rotate(rot, r.centerX(), r.centerY());
                    canvas.scale(sc, sc, r.centerX(), r.centerY());
                }
                if ("image".equals(el.kind)) {
                    drawImageEl(canvas, el, r, elAlpha);
                    if (editMode)
                        canvas.drawRoundRect(r, 6f, 6f, editBoxPaint);
                } else if ("table".equals(el.kind)) {
                    drawTableEl(canvas, el, r, px, elAlpha);
                } else {
                    drawShapeEl(canvas, el, r, px, elAlpha);
                    if (editMode && !el.paragraphs.isEmpty())
                        canvas.drawRoundRect(r, 6f, 6f, editBoxPaint);
                }
                canvas.restore();
            }
            strokePaint.setColor(0x33000000);
            strokePaint.setStrokeWidth(1.5f);
            canvas.drawRect(slideRect, strokePaint);
            canvas.restore();
        }

        /**
         * Draws a cached bitmap into the element box. If the image and box aspect ratios differ by
         * more than 25%, it is letterboxed. Example: a 1600x900 image (1.778) in a 400x400 box
         * gives ratio 1.778 > 1.25, so it is drawn 400x225 and centered 87.5px down.
         */
        private void drawImageEl(Canvas canvas, SlideEl el, RectF r, float alpha) {
            Bitmap bmp = el.mediaEntry != null ? mediaCache.get(el.mediaEntry) : null;
            if (bmp != null && !bmp.isRecycled()) {
                bmpPaint.setAlpha(Math.round(alpha * 255f));
                float bw = bmp.getWidth(), bh = bmp.getHeight();
                if (bw > 0 && bh > 0 && r.width() > 4 && r.height() > 4) {
                    float ia = bw / bh, ta = r.width() / r.height(), ar = ia / ta;
                    if (ar > 1.25f || ar < 0.8f) {
                        float nw = r.width(), nh = nw / ia;
                        if (nh > r.height()) {
                            nh = r.height();
                            nw = nh * ia;
                        }
                        r = new RectF(r.left + (r.width() - nw) / 2f, r.top + (r.height() - nh) / 2f,
                                r.left + (r.width() - nw) / 2f + nw, r.top + (r.height() - nh) / 2f + nh);
                    }
                }
                if (el.flipH || el.flipV) {
                    canvas.save();
                    canvas.scale(el.flipH ? -1f : 1f, el.flipV ? -1f : 1f, r.centerX(), r.centerY());
                    canvas.drawBitmap(bmp, null, r, bmpPaint);
                    canvas.restore();
                } else
                    canvas.drawBitmap(bmp, null, r, bmpPaint);
            } else if (el.mediaEntry != null) {
                boolean failed;
                synchronized (pendingLoads) {
                    failed = failedLoads.contains(el.mediaEntry);
                }
                if (!failed) {
                    requestMedia(el.mediaEntry);
                    fillPaint.setColor(0x10000000);
                    canvas.drawRect(r, fillPaint);
                }
            }
        }

        /**
         * Fill and stroke are drawn under flip scaling; text is drawn afterwards, unflipped. The
         * fill keeps its own alpha scaled by element alpha: fill alpha 128 at element alpha 0.5 (a
         * = 128) gives 128*128/255 = 64. The stroke alpha is replaced by a.
         */
        private void drawShapeEl(Canvas canvas, SlideEl el, RectF r, float px, float alpha) {
            int a = Math.round(255f * alpha);
            boolean flipped = el.flipH || el.flipV;
            if (el.fillColor != null || (el.strokeColor != null && el.strokePt > 0)) {
                canvas.save();
                if (flipped)
                    canvas.scale(el.flipH ? -1f : 1f, el.flipV ? -1f : 1f, r.centerX(), r.centerY());
                if (el.fillColor != null) {
                    fillPaint.setColor(parseColorSafe(el.fillColor, 0));
                    fillPaint.setAlpha(Color.alpha(fillPaint.getColor()) * a / 255);
                    drawGeom(canvas, el.geom, r, fillPaint, false, false);
                }
                if (el.strokeColor != null && el.strokePt > 0) {
                    strokePaint.setColor(parseColorSafe(el.strokeColor, 0xFF000000));
                    strokePaint.setAlpha(a);
                    // Stroke width follows slide scale but never goes below 1px.
                    strokePaint.setStrokeWidth(Math.max(1f, el.strokePt * px));
                    drawGeom(canvas, el.geom, r, strokePaint, el.headArrow, el.tailArrow);
                }
                canvas.restore();
            }
            if (!el.paragraphs.isEmpty()) {
                drawParagraphs(canvas, el.paragraphs, r, px, a);
            }
        }

        /**
         * Fills a triangle with its tip at (x2,y2) pointing away from (x1,y1). Length is max(6,
         * 3.8 × stroke width) and half-width is 0.48 of that. Example: stroke 2 gives 7.6 by 3.65.
         * Segments under 2px are skipped, and the paint's style is restored afterwards.
         */
        private void drawArrowHead(Canvas canvas, float x1, float y1, float x2, float y2, Paint p) {
    float dx = x2 - x1, dy = y2 - y1;
    float len = (float) Math.hypot(dx, dy);
    if (len < 2f) return;
    float ux = dx / len, uy = dy / len;
    float arrowLen = Math.max(6f, p.getStrokeWidth() * 3.8f);
    float baseX = x2 - ux * arrowLen;
    float baseY = y2 - uy * arrowLen;
    float half = arrowLen * 0.48f;
    float px = -uy * half, py = ux * half;
    Path ah = new Path();
    ah.moveTo(x2, y2);
    ah.lineTo(baseX + px, baseY + py);
    ah.lineTo(baseX - px, baseY - py);
    ah.close();
    Paint.Style prev = p.getStyle();
    p.setStyle(Paint.Style.FILL);
    canvas.drawPath(ah, p);
    p.setStyle(prev);
}


        /**
         * Maps preset geometry names to paths. It runs once with the fill paint and once with the
         * stroke paint; line-like presets return early on the fill pass so they are only stroked.
         * Unknown names draw a plain rectangle.
         */
        private void drawGeom(Canvas canvas, String geom, RectF r, Paint p, boolean head, boolean tail) {
            if ("custGeom".equals(geom)) {
                // Custom geometry is approximated as a filled, slightly rounded rectangle and
                // draws no outline.
                if (p.getStyle() == Paint.Style.STROKE) return;
                canvas.drawRoundRect(r, 4f, 4f, p);
                return;
            }
            if ("ellipse".equals(geom) || "flowChartConnector".equals(geom) || "donut".equals(geom)) {
                canvas.drawOval(r, p);
                return;
            }
            if ("roundRect".equals(geom) || "snip1Rect".equals(geom) || "round2SameRect".equals(geom)
                    || "flowChartAlternateProcess".equals(geom) || "plaque".equals(geom)
                    || "bevel".equals(geom) || "round2DiagRect".equals(geom)
                    || "actionButtonHome".equals(geom) || "cloud".equals(geom)
                    || "cloudCallout".equals(geom) || "wedgeRoundRectCallout".equals(geom)) {
                // All these presets share one rounded rectangle whose corner radius is 16% of the
                // shorter side.
                float rad = Math.min(r.width(), r.height()) * 0.16f;
                canvas.drawRoundRect(r, rad, rad, p);
                return;
            }
            if ("triangle".equals(geom) || "rtTriangle".equals(geom)) {
                Path t = new Path();
                t.moveTo(r.centerX(), r.top);
                t.lineTo(r.right, r.bottom);
                t.lineTo(r.left, r.bottom);
                t.close();
                canvas.drawPath(t, p);
                return;
            }
            if ("diamond".equals(geom)) {
                Path d = new Path();
                d.moveTo(r.centerX(), r.top);
                d.lineTo(r.right, r.centerY());
                d.lineTo(r.centerX(), r.bottom);
                d.lineTo(r.left, r.centerY());
                d.close();
                canvas.drawPath(d, p);
                return;
            }
            if ("hexagon".equals(geom)) {
                // The hexagon's slanted sides start 22% of the width in from each end.
                float w4 = r.width() * 0.22f;
                Path h = new Path();
                h.moveTo(r.left + w4, r.top);
                h.lineTo(r.right - w4, r.top);
                h.lineTo(r.right, r.centerY());
                h.lineTo(r.right - w4, r.bottom);
                h.lineTo(r.left + w4, r.bottom);
                h.lineTo(r.left, r.centerY());
                h.close();
                canvas.drawPath(h, p);
                return;
            }
            if ("plus".equals(geom)) {
                // Each plus arm is cut 34% in from the edges, so the middle bar is 32% of the
                // width or height.
                float t3 = r.width() * 0.34f, t4 = r.height() * 0.34f;
                Path pl = new Path();
                pl.moveTo(r.left + t3, r.top);
                pl.lineTo(r.right - t3, r.top);
                pl.lineTo(r.right - t3, r.top + t4);
                pl.lineTo(r.right, r.top + t4);
                pl.lineTo(r.right, r.bottom - t4);
                pl.lineTo(r.right - t3, r.bottom - t4);
                pl.lineTo(r.right - t3, r.bottom);
                pl.lineTo(r.left + t3, r.bottom);
                pl.lineTo(r.left + t3, r.bottom - t4);
                pl.lineTo(r.left, r.bottom - t4);
                pl.lineTo(r.left, r.top + t4);
                pl.lineTo(r.left + t3, r.top + t4);
                pl.close();
                canvas.drawPath(pl, p);
                return;
            }
            if ("chevron".equals(geom) || "homePlate".equals(geom)) {
                // The point depth is the smaller of 30% width and 50% height. homePlate closes
                // straight back along the left edge, while chevron adds the matching notch.
                float indent = Math.min(r.width() * 0.3f, r.height() * 0.5f);
                Path ch = new Path();
                ch.moveTo(r.left, r.top);
                ch.lineTo(r.right - indent, r.top);
                ch.lineTo(r.right, r.centerY());
                ch.lineTo(r.right - indent, r.bottom);
                ch.lineTo(r.left, r.bottom);
                if ("chevron".equals(geom))
                    ch.lineTo(r.left + indent, r.centerY());
                ch.close();
                canvas.drawPath(ch, p);
                return;
            }
            if ("leftBrace".equals(geom) || "rightBrace".equals(geom)) {
                if (p.getStyle() == Paint.Style.FILL) return;
                // For rightBrace the open ends sit at the left edge and the middle point reaches
                // the right edge; leftBrace is mirrored. Each half curves in over 10% of the
                // height.
                boolean left = "rightBrace".equals(geom);
                float x = left ? r.left : r.right;
                float bx = r.centerX(), dir = left ? r.right : r.left;
                float h4 = r.height() * 0.1f;
                Path b = new Path();
                b.moveTo(x, r.top);
                b.quadTo(bx, r.top, bx, r.top + h4);
                b.lineTo(bx, r.centerY() - h4);
                b.quadTo(bx, r.centerY(), dir, r.centerY());
                b.quadTo(bx, r.centerY(), bx, r.centerY() + h4);
                b.lineTo(bx, r.bottom - h4);
                b.quadTo(bx, r.bottom, x, r.bottom);
                canvas.drawPath(b, p);
                return;
            }
            if ("leftBracket".equals(geom) || "rightBracket".equals(geom)) {
                if (p.getStyle() == Paint.Style.FILL) return;
                // Brackets are three straight strokes; the same name-to-side mapping as braces
                // decides which edge the open side faces.
                boolean left = "rightBracket".equals(geom);
                float x = left ? r.left : r.right, dir = left ? r.right : r.left;
                Path br = new Path();
                br.moveTo(x, r.top);
                br.lineTo(dir, r.top);
                br.lineTo(dir, r.bottom);
                br.lineTo(x, r.bottom);
                canvas.drawPath(br, p);
                return;
            }
            if ("rightArrow".equals(geom) || "leftArrow".equals(geom) || "stripedRightArrow".equals(geom)) {
                boolean left = "leftArrow".equals(geom);
                // The head is the smaller of 42% width and 85% height. The shaft spans the middle
                // 44% of the height, inset 28% from top and bottom.
                float headLen = Math.min(r.width() * 0.42f, r.height() * 0.85f);
                float y1arr = r.top + r.height() * 0.28f, y2arr = r.bottom - r.height() * 0.28f;
                Path ar = new Path();
                if (!left) {
                    ar.moveTo(r.left, y1arr);
                    ar.lineTo(r.right - headLen, y1arr);
                    ar.lineTo(r.right - headLen, r.top);
                    ar.lineTo(r.right, r.centerY());
                    ar.lineTo(r.right - headLen, r.bottom);
                    ar.lineTo(r.right - headLen, y2arr);
                    ar.lineTo(r.left, y2arr);
                } else {
                    ar.moveTo(r.right, y1arr);
                    ar.lineTo(r.left + headLen, y1arr);
                    ar.lineTo(r.left + headLen, r.top);
                    ar.lineTo(r.left, r.centerY());
                    ar.lineTo(r.left + headLen, r.bottom);
                    ar.lineTo(r.left + headLen, y2arr);
                    ar.lineTo(r.right, y2arr);
                }
                ar.close();
                canvas.drawPath(ar, p);
                return;
            }
            if ("upArrow".equals(geom) || "downArrow".equals(geom)) {
                boolean down = "downArrow".equals(geom);
                // Vertical version of the block arrow. The head depth is min(42% height, 85%
                // width) and the shaft is inset 28% from each side.
                float headLen = Math.min(r.height() * 0.42f, r.width() * 0.85f);
                float x1arr = r.left + r.width() * 0.28f, x2arr = r.right - r.width() * 0.28f;
                Path a = new Path();
                if (!down) {
                    a.moveTo(r.centerX(), r.top);
                    a.lineTo(r.right, r.top + headLen);
                    a.lineTo(x2arr, r.top + headLen);
                    a.lineTo(x2arr, r.bottom);
                    a.lineTo(x1arr, r.bottom);
                    a.lineTo(x1arr, r.top + headLen);
                    a.lineTo(r.left, r.top + headLen);
                } else {
                    a.moveTo(x1arr, r.top);
                    a.lineTo(x2arr, r.top);
                    a.lineTo(x2arr, r.bottom - headLen);
                    a.lineTo(r.right, r.bottom - headLen);
                    a.lineTo(r.centerX(), r.bottom);
                    a.lineTo(r.left, r.bottom - headLen);
                    a.lineTo(x1arr, r.bottom - headLen);
                }
                a.close();
                canvas.drawPath(a, p);
                return;
            }
            if ("upDownArrow".equals(geom) || "leftRightArrow".equals(geom)) {
                // Double-headed arrows are drawn as a stroked line through the center with a head
                // at each end, so they have no fill.
                if (p.getStyle() == Paint.Style.FILL) return;
                boolean vertical = "upDownArrow".equals(geom);
                if (vertical) {
                    canvas.drawLine(r.centerX(), r.top, r.centerX(), r.bottom, p);
                    drawArrowHead(canvas, r.centerX(), r.centerY(), r.centerX(), r.top, p);
                    drawArrowHead(canvas, r.centerX(), r.centerY(), r.centerX(), r.bottom, p);
                } else {
                    canvas.drawLine(r.left, r.centerY(), r.right, r.centerY(), p);
                    drawArrowHead(canvas, r.centerX(), r.centerY(), r.left, r.centerY(), p);
                    drawArrowHead(canvas, r.centerX(), r.centerY(), r.right, r.centerY(), p);
                }
                return;
            }
            // L-shaped elbow from top-left to bottom-right. headArrow marks the top-left end and
            // tailArrow the bottom-right end.
            if ("bentConnector2".equals(geom)) {
                if (p.getStyle() == Paint.Style.FILL) return;
                Path bend = new Path();
                bend.moveTo(r.left, r.top);
                bend.lineTo(r.right, r.top);
                bend.lineTo(r.right, r.bottom);
                canvas.drawPath(bend, p);
                if (head) drawArrowHead(canvas, r.right, r.top, r.left, r.top, p);
                if (tail) drawArrowHead(canvas, r.right, r.top, r.right, r.bottom, p);
                return;
            }
            // Z-shaped elbow that turns at the horizontal center.
            if ("bentConnector3".equals(geom)) {
                if (p.getStyle() == Paint.Style.FILL) return;
                Path connector = new Path();
                connector.moveTo(r.left, r.top);
                connector.lineTo(r.centerX(), r.top);
                connector.lineTo(r.centerX(), r.bottom);
                connector.lineTo(r.right, r.bottom);
                canvas.drawPath(connector, p);
                if (head) drawArrowHead(canvas, r.centerX(), r.top, r.left, r.top, p);
                if (tail) drawArrowHead(canvas, r.centerX(), r.bottom, r.right, r.bottom, p);
                return;
            }
            // Any other connector is a straight diagonal of its box. A box thinner than 4px in one
            // direction is drawn as a straight horizontal or vertical line. The head goes at the
            // start point and the tail at the end point.
            if ("line".equals(geom) || (geom != null && geom.contains("Connector"))) {
                if (p.getStyle() == Paint.Style.FILL) return;
                float x1 = r.left, y1 = r.top, x2 = r.right, y2 = r.bottom;
                if (r.height() < 4f) {
                    y1 = y2 = r.centerY();
                } else if (r.width() < 4f) {
                    x1 = x2 = r.centerX();
                }
                canvas.drawLine(x1, y1, x2, y2, p);
                if (head) drawArrowHead(canvas, x2, y2, x1, y1, p);
                if (tail) drawArrowHead(canvas, x1, y1, x2, y2, p);
                return;
            }

            canvas.drawRect(r, p);
        }

        /**
         * Lays out each paragraph as its own StaticLayout, stacked downward from the padded top.
         * Paragraphs stop once y is within 2px of the bottom; one that starts inside the box is
         * drawn at its full height.
         */
        private void drawParagraphs(Canvas canvas, List<PptxPara> paragraphs, RectF r, float px, int alpha) {
            // Padding scales with the slide but is at least 4px; the wrap width is at least 24px,
            // so a tiny box still lays out.
            float pad = Math.max(4f, 6f * px);
            int wrapWidth = Math.max(24, Math.round(r.width() - pad * 2f));
            float y = r.top + pad;
            for (PptxPara pp : paragraphs) {
                if (y >= r.bottom - 2f)
                    break;
                SpannableStringBuilder sb = new SpannableStringBuilder();
                if (pp.bullet)
                    sb.append("• ");
                // The base size comes from the first run with a positive size, 16 if none. Runs
                // more than 1.5pt away get a relative span. Example: base 18 with a 28pt run gives
                // 28/18 ≈ 1.56×, and the paint size is 18 × px × 0.86, at least 8.5.
                float baseSize = 16f;
                for (PptxRun rr : pp.runs) {
                    if (rr.sizePt > 0) {
                        baseSize = rr.sizePt;
                        break;
                    }
                }
                for (PptxRun rr : pp.runs) {
                    int start = sb.length();
                    sb.append(rr.text);
                    int end = sb.length();
                    // Keeps the run's RGB and replaces its alpha with the element alpha, so fades
                    // and entrances affect text too.
                    int color = (parseColorSafe(rr.color, COLOR_BLACK) & 0x00FFFFFF) | (alpha << 24);
                    sb.setSpan(new ForegroundColorSpan(color), start, end,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (rr.bold && rr.italic)
                        sb.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), start, end,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    else if (rr.bold)
                        sb.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    else if (rr.italic)
                        sb.setSpan(new StyleSpan(Typeface.ITALIC), start, end,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (rr.underline)
                        sb.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (rr.sizePt > 0 && Math.abs(rr.sizePt - baseSize) > 1.5f)
                        sb.setSpan(new RelativeSizeSpan(rr.sizePt / baseSize), start, end,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (sb.length() == 0)
                    continue;
                textPaint.setTypeface(regularTf);
                textPaint.setTextSize(Math.max(8.5f, baseSize * px * 0.86f));
                textPaint.setColor((alpha << 24) | 0x1A1A1A);
                // Explicit RTL paragraphs use RTL. Any RTL character selects ANYRTL_LTR; otherwise
                // the first strong character decides, defaulting to RTL.
                boolean rtl = pp.rtl || containsRtl(sb);
                TextDirectionHeuristic dir = pp.rtl ? TextDirectionHeuristics.RTL
                        : (rtl ? TextDirectionHeuristics.ANYRTL_LTR : TextDirectionHeuristics.FIRSTSTRONG_RTL);
                // Model alignment is absolute while Layout alignment is relative to direction. So
                // "right" maps to ALIGN_NORMAL in right-to-left text and to ALIGN_OPPOSITE
                // otherwise; "left" is the reverse.
                Layout.Alignment align = Layout.Alignment.ALIGN_NORMAL;
                if ("center".equals(pp.align))
                    align = Layout.Alignment.ALIGN_CENTER;
                else if ("right".equals(pp.align))
                    align = rtl ? Layout.Alignment.ALIGN_NORMAL : Layout.Alignment.ALIGN_OPPOSITE;
                else if ("left".equals(pp.align))
                    align = rtl ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL;
                StaticLayout sl = StaticLayout.Builder.obtain(sb, 0, sb.length(), textPaint, wrapWidth)
                        .setAlignment(align).setTextDirection(dir)
                        .setLineSpacing(1.5f * px, 1.04f).setIncludePad(false).build();
                canvas.save();
                canvas.translate(r.left + pad, y);
                sl.draw(canvas);
                canvas.restore();
                // The gap between paragraphs scales with the slide, with a minimum of 2px.
                y += sl.getHeight() + Math.max(2f, 3f * px);
            }
        }

        /**
         * Draws a uniform grid: the column count is the longest row, so shorter rows leave empty
         * cells at the end. Example: rows of 2, 3 and 3 cells give 3 columns, each a third of the
         * width. Fills are optional; borders and text are always drawn.
         */
        private void drawTableEl(Canvas canvas, SlideEl el, RectF r, float px, float alpha) {
            int rowCount = el.rows.size();
            if (rowCount == 0)
                return;
            int colCount = 1;
            for (List<TableCell> row : el.rows)
                colCount = Math.max(colCount, row.size());
            float cellWidth = r.width() / colCount, cellHeight = r.height() / rowCount;
            int alpha255 = Math.round(255f * alpha);
            for (int row = 0; row < rowCount; row++) {
                List<TableCell> row2 = el.rows.get(row);
                for (int col = 0; col < row2.size(); col++) {
                    TableCell tc = row2.get(col);
                    RectF cr = new RectF(r.left + col * cellWidth, r.top + row * cellHeight,
                            r.left + (col + 1) * cellWidth, r.top + (row + 1) * cellHeight);
                    if (tc.fillColor != null) {
                        fillPaint.setColor(parseColorSafe(tc.fillColor, COLOR_WHITE));
                        fillPaint.setAlpha(alpha255);
                        canvas.drawRect(cr, fillPaint);
                    }
                    strokePaint.setColor(0x66192A4C);
                    // setAlpha overrides the border color's own alpha with the element alpha.
                    strokePaint.setAlpha(alpha255);
                    strokePaint.setStrokeWidth(Math.max(1f, px));
                    canvas.drawRect(cr, strokePaint);
                    // Cell text is centered in a fixed small size. It is clipped to its cell and
                    // vertically centered, with at least 2px at the top.
                    if (!tc.text.isEmpty()) {
                        textPaint.setTypeface(tc.bold ? boldTf : regularTf);
                        textPaint.setTextSize(Math.max(8f, 11.5f * px));
                        textPaint.setColor((alpha255 << 24) | (parseColorSafe(tc.color, COLOR_BLACK) & 0x00FFFFFF));
                        TextDirectionHeuristic dir = containsRtl(tc.text) ? TextDirectionHeuristics.ANYRTL_LTR
                                : TextDirectionHeuristics.FIRSTSTRONG_RTL;
                        StaticLayout sl = StaticLayout.Builder.obtain(tc.text, 0, tc.text.length(), textPaint,
                                Math.max(16, Math.round(cr.width() - 6f))).setAlignment(Layout.Alignment.ALIGN_CENTER)
                                .setTextDirection(dir).setIncludePad(false).build();
                        canvas.save();
                        canvas.clipRect(cr);
                        canvas.translate(cr.left + 3f, cr.top + Math.max(2f, (cr.height() - sl.getHeight()) / 2f));
                        sl.draw(canvas);
                        canvas.restore();
                    }
                }
            }
        }
    }

    /**
     * Schematic thumbnail drawn straight from the model, with no images loaded. It draws the
     * background, filled boxes, a tint for images and up to three grey bars for text.
     */
    private static final class MiniSlideThumbView extends View {
        private final PptxSlide slide;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MiniSlideThumbView(Context ctx, PptxDeck deck, PptxSlide slide) {
            super(ctx);
            this.slide = slide;
        }

        @Override
        protected void onDraw(Canvas c) {
            float fw = getWidth(), fh = getHeight();
            if (fw <= 2 || fh <= 2)
                return;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(parseColorSafe(slide.bgColor, COLOR_WHITE));
            c.drawRect(0, 0, fw, fh, paint);
            for (SlideEl el : slide.elements) {
                // Element fractions map straight onto the thumbnail size; the thumbnail frame has
                // already been sized to the deck's ratio.
                RectF r = new RectF(el.x * fw, el.y * fh, (el.x + el.w) * fw, (el.y + el.h) * fh);
                if (el.fillColor != null) {
                    paint.setColor(parseColorSafe(el.fillColor, 0xFFCBD5E1));
                    c.drawRect(r, paint);
                } else if ("image".equals(el.kind)) {
                    paint.setColor(0x38C3491B);
                    c.drawRect(r, paint);
                } else if (!el.paragraphs.isEmpty()) {
                    paint.setColor(0x66475569);
                    int lines = Math.min(3, el.paragraphs.size());
                    // Bar height is the box height over twice the line count, clamped to 2–4px.
                    // Example: a 20px box with 3 paragraphs gives 20/6 ≈ 3.3px. Bars are
                    // right-aligned, the first 78% wide and the rest 56%.
                    float lh = Math.max(2f, Math.min(4f, r.height() / Math.max(2, lines * 2)));
                    for (int i = 0; i < lines; i++) {
                        float yy = r.top + 3f + i * (lh + 2.5f);
                        if (yy + lh > r.bottom)
                            break;
                        float w = r.width() * (i == 0 ? 0.78f : 0.56f);
                        c.drawRect(r.right - w, yy, r.right - 2f, yy + lh, paint);
                    }
                }
            }
        }
    }

    // ========================== مدل داده ==========================
    private static final class PptxDeck {
        /**
         * Slide size in the parser's units. Only the ratio and the width (for px scaling) are
         * used; the defaults are 960 by 540.
         */
        final float slideW, slideH;
        final List<PptxSlide> slides;

        PptxDeck(float w, float h, List<PptxSlide> s) {
            this.slideW = w;
            this.slideH = h;
            this.slides = s;
        }

        /**
         * Missing or non-object slide entries are skipped, so the list can be shorter than the
         * JSON array, and even empty.
         */
        static PptxDeck fromJson(JSONObject o) {
            float w = (float) o.optDouble("slideW", 960), h = (float) o.optDouble("slideH", 540);
            JSONArray arr = o.optJSONArray("slides");
            List<PptxSlide> list = new ArrayList<>();
            if (arr != null)
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject s = arr.optJSONObject(i);
                    if (s != null)
                        list.add(PptxSlide.fromJson(s));
                }
            return new PptxDeck(w, h, list);
        }
    }

    /**
     * One slide: background, transition, elements in drawing order, and click steps in playing
     * order.
     */
    private static final class PptxSlide {
        final String bgColor, bgImage, transitionKind;
        final int transitionDurMs;
        final List<SlideEl> elements;
        final List<ClickStep> clickSteps;

        PptxSlide(String bgColor, String bgImage, String trk, int dur, List<SlideEl> elements,
                  List<ClickStep> clicks) {
            this.bgColor = bgColor;
            this.bgImage = bgImage;
            this.transitionKind = trk;
            this.transitionDurMs = dur;
            this.elements = elements;
            this.clickSteps = clicks;
        }

        /**
         * An empty bgImage becomes null, so drawing and preloading skip it. A missing transition
         * defaults to fade over 280 ms. Steps with no valid animations are dropped, so every
         * ClickStep holds at least one item.
         */
        static PptxSlide fromJson(JSONObject o) {
            String bg = o.optString("bgColor", "#FFFFFF");
            String bgImg = o.optString("bgImage", "");
            if (bgImg.isEmpty())
                bgImg = null;
            JSONObject tr = o.optJSONObject("transition");
            String trk = tr != null ? tr.optString("kind", "fade") : "fade";
            int dur = tr != null ? tr.optInt("durMs", 280) : 280;

            List<SlideEl> els = new ArrayList<>();
            JSONArray ea = o.optJSONArray("elements");
            if (ea != null)
                for (int i = 0; i < ea.length(); i++) {
                    JSONObject eo = ea.optJSONObject(i);
                    if (eo != null)
                        els.add(SlideEl.fromJson(eo));
                }

            List<ClickStep> cks = new ArrayList<>();
            JSONArray ca = o.optJSONArray("clickSteps");
            if (ca != null)
                for (int i = 0; i < ca.length(); i++) {
                    JSONObject so = ca.optJSONObject(i);
                    if (so != null) {
                        JSONArray aa = so.optJSONArray("anims");
                        List<AnimItem> anims = new ArrayList<>();
                        if (aa != null)
                            for (int j = 0; j < aa.length(); j++) {
                                JSONObject ao = aa.optJSONObject(j);
                                if (ao != null)
                                    anims.add(AnimItem.fromJson(ao));
                            }
                        if (!anims.isEmpty())
                            cks.add(new ClickStep(anims));
                    }
                }

            return new PptxSlide(bg, bgImg, trk, dur, els, cks);
        }
    }

    /**
     * One click's worth of animations, all started together by playClickStep with their own
     * delays.
     */
    private static final class ClickStep {
        final List<AnimItem> anims;

        ClickStep(List<AnimItem> a) {
            this.anims = a;
        }
    }

    /**
     * One animation targeting the shape whose spid matches. Defaults: an entrance fade triggered
     * on click, 380 ms long with no delay. dx and dy are motion offsets as fractions of slide
     * size.
     */
    private static final class AnimItem {
        final String spid, kind, effect, trigger;
        final int durMs, delayMs;
        final float dx, dy;

        AnimItem(String spid, String kind, String effect, String trig, int dur, int del, float dx, float dy) {
            this.spid = spid;
            this.kind = kind;
            this.effect = effect;
            this.trigger = trig;
            this.durMs = dur;
            this.delayMs = del;
            this.dx = dx;
            this.dy = dy;
        }

        static AnimItem fromJson(JSONObject o) {
            return new AnimItem(o.optString("spid", ""), o.optString("kind", "entr"),
                    o.optString("effect", "fade"), o.optString("trigger", "onClick"),
                    o.optInt("durMs", 380), o.optInt("delayMs", 0), (float) o.optDouble("dx", 0),
                    (float) o.optDouble("dy", 0));
        }
    }

    /**
     * A drawable element with position and size as fractions of the slide, rotation in degrees as
     * passed to canvas.rotate, and stroke width in points scaled by px. Text shapes use paragraphs
     * and tables use rows.
     */
    private static final class SlideEl {
        final String spid, kind, geom, fillColor, strokeColor, mediaEntry;
        final float x, y, w, h, rot, strokePt;
        final boolean flipH, flipV, headArrow, tailArrow;
        final List<PptxPara> paragraphs;
        final List<List<TableCell>> rows;

        SlideEl(String spid, String kind, float x, float y, float w, float h, float rot, boolean fH, boolean fV,
                boolean ha, boolean ta, String geom, String fill, String stroke, float sp, String mediaEntry, List<PptxPara> pp,
                List<List<TableCell>> rows) {
            this.spid = spid;
            this.kind = kind;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.rot = rot;
            this.flipH = fH;
            this.flipV = fV;
            this.headArrow = ha;
            this.tailArrow = ta;
            this.geom = geom;
            this.fillColor = fill;
            this.strokeColor = stroke;
            this.strokePt = sp;
            this.mediaEntry = mediaEntry;
            this.paragraphs = pp;
            this.rows = rows;
        }

        /**
         * Plain text for the editor: runs are concatenated, paragraphs are joined with newlines,
         * and the result is trimmed.
         */
        String extractText() {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < paragraphs.size(); i++) {
                if (i > 0)
                    sb.append('\n');
                for (PptxRun r : paragraphs.get(i).runs)
                    sb.append(r.text);
            }
            return sb.toString().trim();
        }

        /**
         * Empty strings for geometry, fill, stroke and media become null, so drawing code can test
         * for null. A box with no size defaults to 0.2 × 0.1 of the slide. Table cells with no
         * fill get null, and cell text color defaults to "#1A1A1A".
         */
        static SlideEl fromJson(JSONObject o) {
            String spid = o.optString("spid", "0"), kind = o.optString("kind", "shape"), geom = o.optString("geom",
                    "");
            String fill = o.optString("fillColor", ""), stroke = o.optString("strokeColor", "");
            String media = o.optString("mediaEntry", "");

            List<PptxPara> pp = new ArrayList<>();
            JSONArray pa = o.optJSONArray("paragraphs");
            if (pa != null)
                for (int i = 0; i < pa.length(); i++) {
                    JSONObject p = pa.optJSONObject(i);
                    if (p != null)
                        pp.add(PptxPara.fromJson(p));
                }

            List<List<TableCell>> rows = new ArrayList<>();
            JSONArray ra = o.optJSONArray("rows");
            if (ra != null)
                for (int i = 0; i < ra.length(); i++) {
                    JSONArray r = ra.optJSONArray(i);
                    if (r != null) {
                        List<TableCell> row = new ArrayList<>();
                        for (int j = 0; j < r.length(); j++) {
                            JSONObject c = r.optJSONObject(j);
                            if (c != null) {
                                String fc = c.optString("fillColor", "");
                                row.add(new TableCell(c.optString("text", ""), fc.isEmpty() ? null : fc,
                                        c.optString("color", "#1A1A1A"), c.optBoolean("b", false)));
                            }
                        }
                        rows.add(row);
                    }
                }

            return new SlideEl(spid, kind, (float) o.optDouble("x", 0.0), (float) o.optDouble("y", 0.0),
                    (float) o.optDouble("w", 0.2), (float) o.optDouble("h", 0.1), (float) o.optDouble("rot", 0.0),
                    o.optBoolean("flipH"), o.optBoolean("flipV"), o.optBoolean("headArrow"), o.optBoolean("tailArrow"), geom.isEmpty() ? null : geom,
                    fill.isEmpty() ? null : fill, stroke.isEmpty() ? null : stroke, (float) o.optDouble("strokePt", 0.0),
                    media.isEmpty() ? null : media, pp, rows);
        }
    }

    /**
     * One text paragraph: explicit RTL flag, absolute alignment keyword, bullet flag and styled
     * runs.
     */
    private static final class PptxPara {
        final boolean rtl, bullet;
        final String align;
        final List<PptxRun> runs;

        PptxPara(boolean rtl, String align, boolean bullet, List<PptxRun> runs) {
            this.rtl = rtl;
            this.align = align;
            this.bullet = bullet;
            this.runs = runs;
        }

        /**
         * Run keys are t, sizePt (default 16), b, i, u and color. Alignment defaults to "left",
         * which drawParagraphs maps according to text direction.
         */
        static PptxPara fromJson(JSONObject o) {
            List<PptxRun> runs = new ArrayList<>();
            JSONArray ra = o.optJSONArray("runs");
            if (ra != null)
                for (int i = 0; i < ra.length(); i++) {
                    JSONObject r = ra.optJSONObject(i);
                    if (r != null)
                        runs.add(new PptxRun(r.optString("t", ""), (float) r.optDouble("sizePt", 16), r.optBoolean("b"),
                                r.optBoolean("i"), r.optBoolean("u"), r.optString("color", "#1A1A1A")));
                }
            return new PptxPara(o.optBoolean("rtl"), o.optString("align", "left"), o.optBoolean("bullet"),
                    runs);
        }
    }

    /**
     * A styled span of text. sizePt is in points, and color is a string later parsed with
     * parseColorSafe.
     */
    private static final class PptxRun {
        final String text, color;
        final float sizePt;
        final boolean bold, italic, underline;

        PptxRun(String t, float size, boolean b, boolean i, boolean u, String c) {
            this.text = t;
            this.sizePt = size;
            this.bold = b;
            this.italic = i;
            this.underline = u;
            this.color = c;
        }
    }

    /**
     * One table cell. fillColor is null when the cell has no fill, in which case only the border
     * is drawn.
     */
    private static final class TableCell {
        final String text, fillColor, color;
        final boolean bold;

        TableCell(String t, String fc, String c, boolean b) {
            this.text = t;
            this.fillColor = fc;
            this.color = c;
            this.bold = b;
        }
    }

    /**
     * Mutable per-shape animation state. The defaults are the identity: visible, opaque, no
     * offset, normal scale, no extra rotation, fully revealed. tx and ty are fractions of slide
     * size, and wipe is the fraction of width shown.
     */
    private static final class ElementAnimState {
        boolean visible = true;
        float alpha = 1f, tx = 0f, ty = 0f, scale = 1f, extraRot = 0f, wipe = 1f;
    }
}
