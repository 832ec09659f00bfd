/*
 * Runs a dialog flow, one dialog per photo, for framing a whiteboard and scanning it. The user
 * drags four corners over the photo, sees a background preview that is straightened and filtered,
 * and then either keeps the original or writes a scanned JPEG at higher resolution. cropPhotos
 * starts at index 0, and showStep calls itself once per URI, adding one URI to a shared result
 * list for each image it finishes (the scanned file or the original); after the last index it
 * passes the list to the callback. The preview work and the final save run on one shared
 * background thread, and their results come back to the UI through a main-looper Handler.
 * QuadCanvasView owns the preview bitmap and the normalized corner quad, which both the preview
 * scan and the final save read. Bitmaps are recycled by hand when they are replaced, discarded or
 * when the dialog closes.
 */
package ir.jalderex.cornellnotes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * ویرایشگر «اسکن هوشمند تخته».
 *
 * مراحل:
 *   1) تنظیم چهار گوشه‌ی قابل جابه‌جایی روی عکس
 *   2) پیش نمایش سفیدشده با فیلتر انتخابی
 *   3) ذخیره‌ی نسخه‌ی اسکن‌شده، یا ادامه بدون تغییر؛
 *      تولید خروجی نهایی در thread پس‌زمینه با کیفیت بالاتر انجام می شود.
 */
final class BoardCropEditor {

    /**
     * All members are static, so the class is never instantiated.
     */
    private BoardCropEditor() {}

    /** بیشترین طول ضلع خروجی نهایی. */
    private static final int MAX_OUTPUT_EDGE = 2048;
    /** کمترین اندازهٔ نرمال ضلع کراپ. */
    private static final float MIN_NORM_SIZE = 0.14F;

    /**
     * Receives one URI per finished source image, in source order; a scanned image is a file URI
     * in the cache directory and any other image keeps its source URI.
     */
    interface Callback { void onReady(List<Uri> resultUris); }

    /** Executor پس‌زمینه برای پیش‌نمایش اسکن و ذخیره‌ی خروجی. */
    private static volatile ExecutorService scanExec;
    /**
     * Created lazily by postMain; every instance posts to the main looper, so which one wins the
     * assignment does not matter.
     */
    private static volatile Handler mainHandler;

    /**
     * Double-checked lazy creation: the volatile read skips the lock once the executor exists, and
     * the check inside the lock makes sure only one executor is ever built. The executor is
     * single-threaded, so preview scans and final saves run one at a time in the order they are
     * submitted. Its thread is a daemon, so it never keeps the process alive.
     */
    private static ExecutorService scanExecutor() {
        ExecutorService e = scanExec;
        if (e == null) {
            synchronized (BoardCropEditor.class) {
                if (scanExec == null) {
                    scanExec = Executors.newSingleThreadExecutor(r -> {
                        Thread t = new Thread(r, "jozvesho-board-scan");
                        t.setDaemon(true);
                        return t;
                    });
                }
                e = scanExec;
            }
        }
        return e;
    }

    /**
     * Every result from the scan thread goes through here, because views, toasts and the dialog
     * flow must only be touched on the main thread.
     */
    private static void postMain(Runnable r) {
        Handler h = mainHandler;
        if (h == null) {
            h = new Handler(Looper.getMainLooper());
            mainHandler = h;
        }
        h.post(r);
    }

    /**
     * محدود کردن مستطیل نرمال به بازه‌ی ۰ تا ۱ با کمترین اندازه‌ی MIN_NORM_SIZE.
     */
    static float[] clampNormalizedRect(float left, float top, float right, float bottom) {
        // The left/top edges are first limited to [0, 1 - MIN_NORM_SIZE], and then right/bottom
        // are pushed to at least that edge plus MIN_NORM_SIZE. Example: left 0.95, right 0.9 gives
        // l = 0.86 and r = max(1.0, 0.9) = 1.0, so the width stays at exactly 0.14.
        float l = Math.max(0f, Math.min(1f - MIN_NORM_SIZE, left));
        float t = Math.max(0f, Math.min(1f - MIN_NORM_SIZE, top));
        float r = Math.max(l + MIN_NORM_SIZE, Math.min(1f, right));
        float b = Math.max(t + MIN_NORM_SIZE, Math.min(1f, bottom));
        return new float[]{l, t, r, b};
    }

    /** x,y,w,h پیکسلی با گرد کردن گوشه‌ها. */
    static int[] computePixelCropRect(int w, int h, float left, float top, float right, float bottom) {
        // A zero or negative image size yields an empty rectangle instead of dividing into
        // nothing.
        if (w <= 0 || h <= 0) return new int[]{0, 0, 0, 0};
        float[] n = clampNormalizedRect(left, top, right, bottom);
        // The origin is clamped to a real pixel, and the far edge is kept at least one pixel
        // beyond it, so width and height are always at least 1. Example: w=1000, h=800, rect (0.1,
        // 0.2, 0.5, 0.6) gives x=100, y=160, right=500, bottom=480, returned as {100, 160, 400,
        // 320}.
        int x = Math.max(0, Math.min(w - 1, Math.round(n[0] * w)));
        int y = Math.max(0, Math.min(h - 1, Math.round(n[1] * h)));
        int right2 = Math.max(x + 1, Math.min(w, Math.round(n[2] * w)));
        int bottom2 = Math.max(y + 1, Math.min(h, Math.round(n[3] * h)));
        return new int[]{x, y, right2 - x, bottom2 - y};
    }

    /** شروع جریان (برای یک یا چند عکس). پس از اتمام، callback با URIهای نهایی صدا زده می‌شود. */
    static void cropPhotos(Activity activity, List<Uri> source,
                           Typeface titleFace, Typeface bodyFace, Callback callback) {
        // With nothing to process, the callback gets the source list back (or a new empty list for
        // null), so callers always receive a non-null list.
        if (activity == null || source == null || source.isEmpty()) {
            if (callback != null) callback.onReady(source == null ? new ArrayList<>() : source);
            return;
        }
        // The result list is created here and shared by every step; each later step appends to it.
        showStep(activity, source, 0, new ArrayList<>(), titleFace, bodyFace, callback);
    }

    /**
     * Handles one image: it builds a dialog whose buttons either move to index + 1 (keep original,
     * or scan) or stop. Steps are chained through button callbacks and posted tasks, so this call
     * returns at once and never blocks while the user edits.
     */
    private static void showStep(Activity activity, List<Uri> source, int index,
                                 List<Uri> result, Typeface titleFace, Typeface bodyFace,
                                 Callback callback) {
        // End of the recursion: every source index has been handled, so the collected URIs go to
        // the callback.
        if (index >= source.size()) {
            if (callback != null) callback.onReady(result);
            return;
        }
        Uri uri = source.get(index);
        // پیش‌نمایش با طول ضلع حداکثر ۱۲۸۰
        Bitmap preview = decodePreviewBitmap(activity, uri, 1280);
        // A preview that cannot be decoded skips the dialog; the next step runs in the same call,
        // so several bad images in a row recurse directly.
        if (preview == null) {
            // عکس قابل بارگذاری نشد؛ همان URI اصلی نگه داشته می‌شود
            result.add(uri);
            showStep(activity, source, index + 1, result, titleFace, bodyFace, callback);
            return;
        }

        // The theme and the density-scaled paddings (8, 6, 12 and 14 dp) are computed once here
        // and reused by every view in this dialog.
        JazveTheme theme = new JazveTheme(activity);
        float density = activity.getResources().getDisplayMetrics().density;
        int cx8 = Math.round(density * 8), cx6 = Math.round(density * 6);
        int cx12 = Math.round(density * 12), cx14 = Math.round(density * 14);

        // تشخیص اولیه‌ی چهارضلعی تخته و فیلتر پیش‌فرض
        float[] initialQuad = WhiteboardScanner.detectBoardQuad(preview);
        // The state below lives in one-element arrays so the many lambdas in this method can share
        // and change it; Java lambdas may only capture effectively final locals. modeRef holds the
        // selected filter, scannedRef tells whether the preview tab is showing, rotationRef holds
        // the extra quarter-turns the user applied, and the two bitmap refs hold the current
        // after/before preview images.
        WhiteboardScanner.FilterMode[] modeRef = {
                WhiteboardScanner.detectDefaultFilter(preview, initialQuad)};
        boolean[] scannedRef = {false};
        int[] rotationRef = {0};
        Bitmap[] filteredPreviewRef = {null};
        Bitmap[] beforePreviewRef = {null};
        // Every preview request increments this counter; a finished result is shown only if its
        // number still matches, so older in-flight scans are dropped.
        int[] requestSeqRef = {0};

        // === محتوای مشترک داخل دیالوگ ===
        LinearLayout content = new LinearLayout(activity);
        // RTL direction is set on every row container so the tabs, tool buttons and filter pills
        // run right to left.
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(cx12, cx8, cx12, cx8);
        content.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        // --- تب‌های «تنظیم گوشه / پیش‌نمایش سفیدشده» ---
        LinearLayout tabBar = new LinearLayout(activity);
        tabBar.setOrientation(LinearLayout.HORIZONTAL);
        tabBar.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        GradientDrawable tabBg = new GradientDrawable();
        tabBg.setColor(theme.raised);
        tabBg.setCornerRadius(density * 14);
        tabBg.setStroke(Math.round(density * 1), theme.line);
        tabBar.setBackground(tabBg);
        int tabPad = Math.round(density * 3);
        tabBar.setPadding(tabPad, tabPad, tabPad, tabPad);

        TextView tabAdjust = new TextView(activity);
        tabAdjust.setText("۱. تنظیم ۴ گوشه تخته");
        TextView tabScan = new TextView(activity);
        tabScan.setText("۲. پیش نمایش سفیدشده");
        for (TextView tab : new TextView[]{tabAdjust, tabScan}) {
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(12);
            tab.setPadding(cx8, Math.round(density * 7), cx8,
                    Math.round(density * 7));
            if (titleFace != null) tab.setTypeface(titleFace);
        }
        LinearLayout.LayoutParams tabLp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        tabBar.addView(tabAdjust, tabLp);
        tabBar.addView(tabScan, tabLp);
        LinearLayout.LayoutParams tabBarLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tabBarLp.bottomMargin = cx8;
        content.addView(tabBar, tabBarLp);

        // --- متن راهنما ---
        TextView hint = new TextView(activity);
        hint.setText(initialQuad != null
                ? "زاویه تخته به صورت خودکار تشخیص داده شد؛ در صورت نیاز ۴ گوشه را دقیق تر بکشید."
                : "۴ گوشه کادر را دقیقاً روی گوشه های تخته قرار دهید تا زاویه به صورت خودکار صاف شود.");
        hint.setTextSize(11.2F);
        hint.setLineSpacing(0, 1.3F);
        hint.setTextColor(theme.accentText);
        if (bodyFace != null) hint.setTypeface(bodyFace);
        GradientDrawable hintBg = new GradientDrawable();
        hintBg.setColor(theme.tint);
        hintBg.setStroke(Math.round(density * 1), theme.line);
        hintBg.setCornerRadius(density * 10);
        hint.setBackground(hintBg);
        hint.setPadding(cx12, cx6, cx12, cx6);
        LinearLayout.LayoutParams hintLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hintLp.bottomMargin = cx8;
        content.addView(hint, hintLp);

        // --- بوم کار با ارتفاع محدود ---
        int canvasHeight = Math.min(Math.round(density * 350),
                (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.43F));
        // The canvas height is the smaller of 350 dp and 43% of the screen height. Example:
        // density 3 on a 2400 px tall screen gives min(1050, 1032) = 1032 px.
        FrameLayout canvasFrame = new FrameLayout(activity);
        canvasFrame.setBackgroundColor(Color.parseColor("#111923"));
        LinearLayout.LayoutParams frameLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, canvasHeight);
        frameLp.bottomMargin = cx8;

        // The canvas starts with the detected quad, or WhiteboardScanner.DEFAULT_QUAD when
        // detection returned null; it takes ownership of the preview bitmap and recycles it in
        // recyclePreview.
        QuadCanvasView canvas = new QuadCanvasView(activity, preview,
                initialQuad == null ? WhiteboardScanner.DEFAULT_QUAD : initialQuad);
        canvasFrame.addView(canvas, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // نمای پیش نمایش سفیدشده؛ فقط در تب دوم دیده می‌شود.
        ImageView resultImage = new ImageView(activity);
        // resultImage is stacked over the canvas in the same FrameLayout; refreshTabStyles shows
        // one and hides the other.
        resultImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        resultImage.setVisibility(View.GONE);
        resultImage.setPadding(cx6, cx6, cx6, cx6);
        canvasFrame.addView(resultImage, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Overlay label that describes the press-to-compare gesture; it is shown only on the
        // preview tab when a separate before image exists.
        TextView compareHint = new TextView(activity);
        compareHint.setText("نگه دار برای مقایسه با اصل");
        compareHint.setTextSize(10.5F);
        compareHint.setTextColor(Color.WHITE);
        if (bodyFace != null) compareHint.setTypeface(bodyFace);
        GradientDrawable compareBg = new GradientDrawable();
        compareBg.setColor(Color.parseColor("#AA0E161E"));
        compareBg.setCornerRadius(density * 12);
        compareHint.setBackground(compareBg);
        compareHint.setPadding(Math.round(density * 10), Math.round(density * 4),
                Math.round(density * 10), Math.round(density * 4));
        compareHint.setVisibility(View.GONE);
        FrameLayout.LayoutParams compareLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        compareLp.bottomMargin = cx8;
        canvasFrame.addView(compareHint, compareLp);

        // The spinner is shown when a preview scan starts and hidden when the current result
        // arrives; stale results leave it as it is.
        ProgressBar spinner = new ProgressBar(activity);
        spinner.setVisibility(View.GONE);
        canvasFrame.addView(spinner, new FrameLayout.LayoutParams(
                Math.round(density * 36), Math.round(density * 36), Gravity.CENTER));

        content.addView(canvasFrame, frameLp);

        // Press-and-hold comparison: while the finger is down the unfiltered warped image is
        // shown, and release or cancel restores the filtered one.
        resultImage.setOnTouchListener((v, event) -> {
            // Returning false when there is nothing to compare lets the touch pass through. This
            // covers the ORIGINAL mode, where no before image is kept, and a scan still in
            // progress.
            if (!scannedRef[0] || filteredPreviewRef[0] == null || beforePreviewRef[0] == null) {
                return false;
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    resultImage.setImageBitmap(beforePreviewRef[0]);
                    compareHint.setText("تصویر اصلی (بدون سفیدسازی)");
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    resultImage.setImageBitmap(filteredPreviewRef[0]);
                    compareHint.setText("نگه دار برای مقایسه با اصل");
                    return true;
            }
            return false;
        });

        // --- ابزارهای گوشه: تشخیص دوباره، چرخش و تمام کادر ---
        LinearLayout toolsRow = new LinearLayout(activity);
        toolsRow.setOrientation(LinearLayout.HORIZONTAL);
        toolsRow.setGravity(Gravity.CENTER);
        toolsRow.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        Button autoBtn = toolPill(activity, "تشخیص خودکار",
                bodyFace, theme, false, density);
        Button rotateBtn = toolPill(activity, "چرخش ۹۰°",
                bodyFace, theme, false, density);
        Button fullBtn = toolPill(activity, "تمام کادر",
                bodyFace, theme, false, density);
        LinearLayout.LayoutParams toolLp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        toolLp.setMargins(Math.round(density * 3), 0,
                Math.round(density * 3), 0);
        toolsRow.addView(autoBtn, toolLp);
        toolsRow.addView(rotateBtn, toolLp);
        toolsRow.addView(fullBtn, toolLp);
        content.addView(toolsRow);

        // --- ردیف فیلترهای پیش نمایش؛ انتخاب هر فیلتر به تب دوم می‌رود ---
        HorizontalScrollView filterScroll = new HorizontalScrollView(activity);
        filterScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout filterRow = new LinearLayout(activity);
        filterRow.setOrientation(LinearLayout.HORIZONTAL);
        filterRow.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        filterRow.setGravity(Gravity.CENTER_VERTICAL);
        // The filter modes come from the enum order, and modeButtons matches that order index for
        // index, so restylePills can pair button i with modes[i].
        final WhiteboardScanner.FilterMode[] modes = WhiteboardScanner.FilterMode.values();
        final Button[] modeButtons = new Button[modes.length];
        // These runnables are held in arrays so that listeners created earlier can call them even
        // though they are assigned later in the method.
        final Runnable[] runPreviewScan = new Runnable[1];
        final Runnable[] refreshTabStyles = new Runnable[1];
        final Runnable[] restylePills = new Runnable[1];

        // This is the only place that switches between the two tabs, and it reads only scannedRef
        // and modeRef. Anything that changes those must run it afterwards, or the views and the
        // state will disagree.
        refreshTabStyles[0] = () -> {
            GradientDrawable activeTab = new GradientDrawable();
            activeTab.setColor(theme.accent);
            activeTab.setCornerRadius(density * 11);
            tabAdjust.setBackground(scannedRef[0] ? null : activeTab);
            tabAdjust.setTextColor(scannedRef[0] ? theme.muted : theme.onAccent);
            tabScan.setBackground(scannedRef[0] ? activeTab : null);
            tabScan.setTextColor(scannedRef[0] ? theme.onAccent : theme.muted);
            canvas.setVisibility(scannedRef[0] ? View.GONE : View.VISIBLE);
            toolsRow.setVisibility(scannedRef[0] ? View.GONE : View.VISIBLE);
            resultImage.setVisibility(scannedRef[0] ? View.VISIBLE : View.GONE);
            // The compare hint is hidden in ORIGINAL mode because that mode keeps no separate
            // before image.
            compareHint.setVisibility(scannedRef[0] && modeRef[0]
                    != WhiteboardScanner.FilterMode.ORIGINAL ? View.VISIBLE : View.GONE);
            if (scannedRef[0]) {
                hint.setText("فیلتر «" + modeRef[0].labelFa
                        + "» اعمال شد؛ آماده تبدیل دقیق به متن و فرمول.");
            }
        };
        // Restyles every filter pill so that only the one matching modeRef[0] uses the accent
        // style.
        restylePills[0] = () -> {
            for (int i = 0; i < modes.length; i++) {
                stylePill(modeButtons[i], theme, modes[i] == modeRef[0], density);
            }
        };

        // سفیدسازی پیش‌نمایش در executor پس‌زمینه اجرا می شود؛ نتیجه‌های کهنه دور ریخته می‌شوند.
        runPreviewScan[0] = () -> {
            // The request number, the bitmap copy, the quad and the mode are all captured on the
            // main thread. The worker then uses only these values and never reads the view's live
            // state.
            int request = ++requestSeqRef[0];
            // The worker needs a copy because the canvas bitmap may be recycled on the main thread
            // while the scan runs, by rotatePreview90 or by recycleAll. A null copy means the
            // preview is already gone, so nothing is scheduled.
            Bitmap snapshot = canvas.copyCurrentBitmap();
            if (snapshot == null) return;
            float[] quad = canvas.getNormalizedQuad();
            WhiteboardScanner.FilterMode mode = modeRef[0];
            spinner.setVisibility(View.VISIBLE);
            // The warp uses a long edge of 960 to keep the preview fast; the full-quality output
            // is produced only in saveScannedHighRes.
            scanExecutor().execute(() -> {
                Bitmap beforePreview = null;
                Bitmap afterPreview = null;
                Bitmap warped = null;
                try {
                    // In ORIGINAL mode the warped image itself is the result and there is no
                    // before image. In any other mode the warped image becomes the before image
                    // and a filtered copy from filterWarpedBitmap becomes the after image.
                    warped = WhiteboardScanner.warpPerspective(snapshot, quad, 960);
                    if (mode == WhiteboardScanner.FilterMode.ORIGINAL) {
                        // در حالت ORIGINAL نسخه‌ی مقایسه‌ای جداگانه‌ای نگه داشته نمی‌شود
                        afterPreview = warped;
                    } else {
                        beforePreview = warped;
                        afterPreview = warped == null ? null
                                : WhiteboardScanner.filterWarpedBitmap(warped, mode);
                    }
                } catch (Throwable t) {
                    // If warping or filtering throws, the warped image (possibly null) is kept as
                    // the before image and no after image is produced, so the ImageView keeps
                    // whatever it showed last.
                    beforePreview = warped;
                    afterPreview = null;
                } finally {
                    // The copy belongs only to this task, so it is always recycled here, whether
                    // the scan succeeded or threw.
                    if (!snapshot.isRecycled()) snapshot.recycle();
                }
                Bitmap finalAfter = afterPreview;
                Bitmap finalBefore = beforePreview;
                postMain(() -> {
                    // A result is stale if a newer request began or recycleAll ran (both raise the
                    // counter), or if the activity is finishing. Stale bitmaps are recycled right
                    // away, since nothing else will ever reference them.
                    if (request != requestSeqRef[0] || activity.isFinishing()) {
                        if (finalAfter != null && !finalAfter.isRecycled()) finalAfter.recycle();
                        if (finalBefore != null && !finalBefore.isRecycled()) finalBefore.recycle();
                        return;
                    }
                    spinner.setVisibility(View.GONE);
                    // The new images are installed first, and only then are the previous ones
                    // recycled. The identity checks keep a bitmap that is reused as both old and
                    // new from being recycled while it is still shown.
                    Bitmap oldAfter = filteredPreviewRef[0];
                    Bitmap oldBefore = beforePreviewRef[0];
                    filteredPreviewRef[0] = finalAfter != null ? finalAfter : oldAfter;
                    beforePreviewRef[0] = finalBefore;
                    if (finalAfter != null) resultImage.setImageBitmap(finalAfter);
                    compareHint.setVisibility(scannedRef[0] && finalBefore != null
                            ? View.VISIBLE : View.GONE);
                    // oldAfter is recycled only after resultImage has been given finalAfter, so
                    // the view never draws a recycled bitmap. When finalAfter is null the
                    // ImageView still shows oldAfter, so it stays referenced and is not recycled.
                    if (oldAfter != null && oldAfter != filteredPreviewRef[0] && !oldAfter.isRecycled()) {
                        oldAfter.recycle();
                    }
                    if (oldBefore != null && oldBefore != finalBefore && !oldBefore.isRecycled()) {
                        oldBefore.recycle();
                    }
                });
            });
        };

        // Creates one pill per filter mode; the mode chosen by detectDefaultFilter starts
        // highlighted.
        for (int i = 0; i < modes.length; i++) {
            final WhiteboardScanner.FilterMode mode = modes[i];
            Button pill = toolPill(activity, mode.labelFa,
                    bodyFace, theme, mode == modeRef[0], density);
            modeButtons[i] = pill;
            pill.setOnClickListener(v -> {
                JazveMotion.hapticTap(v);
                // Selecting a filter updates the mode and the pill styles, switches to the preview
                // tab if it is not showing yet (otherwise it only updates the hint text), and then
                // starts a new scan.
                modeRef[0] = mode;
                restylePills[0].run();
                if (!scannedRef[0]) {
                    scannedRef[0] = true;
                    refreshTabStyles[0].run();
                } else {
                    hint.setText("فیلتر «" + mode.labelFa + "» اعمال شد؛ آماده تبدیل دقیق به متن و فرمول.");
                }
                // Every selection starts a scan, even for the mode already selected; the request
                // counter makes sure only the newest result is shown.
                runPreviewScan[0].run();
            });
            LinearLayout.LayoutParams pillLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            pillLp.setMargins(Math.round(density * 3), 0, Math.round(density * 3), 0);
            filterRow.addView(pill, pillLp);
        }
        filterScroll.addView(filterRow);
        LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        scrollLp.topMargin = cx8;
        content.addView(filterScroll, scrollLp);

        // Going back to the corner tab only changes what is visible. Any preview bitmaps stay in
        // place until a new scan replaces them or the dialog is closed.
        tabAdjust.setOnClickListener(v -> {
            JazveMotion.hapticTap(v);
            scannedRef[0] = false;
            refreshTabStyles[0].run();
        });
        // Showing the preview tab always rescans, so the preview reflects the current corners and
        // rotation after any edits on the first tab.
        tabScan.setOnClickListener(v -> {
            JazveMotion.hapticTap(v);
            scannedRef[0] = true;
            refreshTabStyles[0].run();
            runPreviewScan[0].run();
        });
        autoBtn.setOnClickListener(v -> {
            JazveMotion.hapticTap(v);
            // Detection runs on the main thread on the canvas's current bitmap, which already
            // includes any user rotation. If it fails, the corners reset to DEFAULT_QUAD instead
            // of staying where they were.
            float[] detected = WhiteboardScanner.detectBoardQuad(canvas.getBitmapRef());
            if (detected != null) {
                canvas.setNormalizedQuad(detected);
                hint.setText("۴ گوشه تخته دوباره با موفقیت تشخیص داده شد.");
            } else {
                canvas.setNormalizedQuad(WhiteboardScanner.DEFAULT_QUAD);
                hint.setText("کادر استاندارد تخته قرار گرفت؛ گوشه ها را روی لبه تخته بکشید.");
            }
        });
        rotateBtn.setOnClickListener(v -> {
            JazveMotion.hapticTap(v);
            // rotationRef counts the quarter-turns modulo 360, for example 270 + 90 gives 0.
            // saveScannedHighRes repeats this same rotation on the full-size image, so that the
            // quad drawn on the rotated preview matches it.
            rotationRef[0] = (rotationRef[0] + 90) % 360;
            canvas.rotatePreview90();
        });
        fullBtn.setOnClickListener(v -> {
            JazveMotion.hapticTap(v);
            canvas.setNormalizedQuad(WhiteboardScanner.FULL_QUAD);
        });
        // The first call styles the tabs for the corner step, since scannedRef starts false.
        refreshTabStyles[0].run();

        // === آزادسازی تمام بیت‌مپ‌های موقت ===
        final Runnable recycleAll = () -> {
            // Raising the counter invalidates any preview scan still running, so its bitmaps are
            // recycled when it posts back. The ImageView is cleared before the bitmaps are
            // recycled so it never tries to draw a recycled bitmap. The null checks and the
            // nulling make this runnable safe to call more than once, which happens because the
            // dismiss listener runs it after every button handler.
            requestSeqRef[0]++;
            resultImage.setImageDrawable(null);
            canvas.recyclePreview();
            if (filteredPreviewRef[0] != null && !filteredPreviewRef[0].isRecycled()) {
                filteredPreviewRef[0].recycle();
            }
            if (beforePreviewRef[0] != null && !beforePreviewRef[0].isRecycled()) {
                beforePreviewRef[0].recycle();
            }
            filteredPreviewRef[0] = null;
            beforePreviewRef[0] = null;
        };

        // On the last image the positive button gets a different label; the behaviour is the same.
        boolean last = index == source.size() - 1;
        String title = "اسکن هوشمند تخته (" + JozveshoEngine.persianDigits(index + 1)
                + " از " + JozveshoEngine.persianDigits(source.size()) + ")";
        String positiveLabel = last ? "اعمال اسکن و ادامه" : "اسکن و تصویر بعدی";

        // هدر دیالوگ: عنوان و توضیح
        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        header.setPadding(cx14, cx12, cx14, cx8);
        header.setBackgroundColor(theme.surface);
        TextView headerTitle = new TextView(activity);
        headerTitle.setText(title);
        headerTitle.setTextSize(15.5F);
        headerTitle.setTextColor(theme.ink);
        if (titleFace != null) headerTitle.setTypeface(titleFace);
        header.addView(headerTitle);
        TextView headerSub = new TextView(activity);
        headerSub.setText("صاف کردن خودکار زاویه + سفیدکردن پس زمینه برای خواندن دقیق فرمول ها");
        headerSub.setTextSize(11.5F);
        headerSub.setTextColor(theme.muted);
        if (bodyFace != null) headerSub.setTypeface(bodyFace);
        header.addView(headerSub);

        ScrollView scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The dialog cannot be cancelled, so it closes only through its three buttons. The
        // negative button only frees bitmaps and does not call showStep, so no later step runs and
        // the callback is not called from that path.
        AlertDialog dialog = JazveDialogs.builder(activity, theme)
                .setCustomTitle(header)
                .setView(scroll)
                .setCancelable(false)
                .setNegativeButton("لغو", (d, w) -> recycleAll.run())
                .setNeutralButton("بدون تغییر", (d, w) -> {
                    // Keeping the image unchanged adds the source URI and moves on to the next
                    // image without any background work.
                    recycleAll.run();
                    result.add(uri);
                    showStep(activity, source, index + 1, result, titleFace, bodyFace, callback);
                })
                .setPositiveButton(positiveLabel, (d, w) -> {
                    // The quad, rotation and mode are read before recycleAll frees the canvas
                    // bitmap; after that, the save works only from these values and the source
                    // URI.
                    float[] quad = canvas.getNormalizedQuad();
                    int rotation = rotationRef[0];
                    WhiteboardScanner.FilterMode selectedMode = modeRef[0];
                    recycleAll.run();
                    Toast.makeText(activity, "در حال صاف کردن و سفیدسازی با کیفیت بالا…", Toast.LENGTH_SHORT).show();
                    // The full-resolution save runs on the same single scan thread, so it starts
                    // only after any preview scan queued earlier has finished.
                    scanExecutor().execute(() -> {
                        Uri written = saveScannedHighRes(activity, uri, quad, rotation, selectedMode, index);
                        postMain(() -> {
                            // If the activity is going away, the chain stops here: no URI is added
                            // and no further step or callback runs.
                            if (activity.isFinishing() || activity.isDestroyed()) return;
                            // A null result from the save falls back to the source URI, so a
                            // failed scan still gives one URI for this image.
                            result.add(written == null ? uri : written);
                            showStep(activity, source, index + 1, result, titleFace, bodyFace, callback);
                        });
                    });
                })
                .create();
        // Runs after every button as well as on any other dismissal, so the preview bitmaps are
        // freed even when a button handler did not free them first.
        dialog.setOnDismissListener(d -> recycleAll.run());
        dialog.show();
    }

    /** قرص کوچک کنترل (ابزارهای گوشه و فیلترها). */
    private static Button toolPill(Context context, String text, Typeface face,
                                   JazveTheme theme, boolean active, float density) {
        // Builds a compact pill button with a single text line and a 38 dp minimum height, styled
        // active or inactive by stylePill.
        Button b = new Button(context);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextSize(12);
        b.setSingleLine(true);
        if (face != null) b.setTypeface(face);
        int px12 = Math.round(density * 12), px6 = Math.round(density * 6);
        b.setPadding(px12, px6, px12, px6);
        // Both minimum setters are called because TextView and View each keep their own minimum;
        // setting them and the minimum widths to 0 removes the default button minimums so the
        // pills can be compact.
        int minH = Math.round(density * 38);
        b.setMinHeight(minH);
        b.setMinimumHeight(minH);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        stylePill(b, theme, active, density);
        return b;
    }

    /** رنگ قرص کنترل؛ حالت فعال با رنگ accent مشخص می‌شود. */
    private static void stylePill(Button button, JazveTheme theme, boolean active, float density) {
        // A new GradientDrawable is made on every call, so restyling never changes a drawable
        // shared with another button.
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(active ? theme.accent : theme.raised);
        bg.setStroke(Math.round(density * 1), active ? theme.accent : theme.line);
        bg.setCornerRadius(density * 12);
        button.setBackground(bg);
        button.setTextColor(active ? theme.onAccent : theme.ink);
    }

    /** بارگذاری پیش‌نمایش با subsample و اعمال چرخش EXIF. */
    private static Bitmap decodePreviewBitmap(Context context, Uri uri, int maxEdge) {
        // Decodes the image in two passes: the first reads only the dimensions, the second decodes
        // with a power-of-two sample size. The result is then rotated upright using the EXIF
        // angle. Any exception, including running out of memory, returns null.
        try {
            // The EXIF orientation is read from its own stream before the two decode passes, which
            // each open the URI again.
            int orientation = readExifRotation(context, uri);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                if (in == null) return null;
                BitmapFactory.decodeStream(in, null, bounds);
            }
            // A size of zero or less means the stream could not be decoded as an image.
            int longEdge = Math.max(bounds.outWidth, bounds.outHeight);
            if (longEdge <= 0) return null;
            // The sample size doubles until the long edge fits, using integer division. Example: a
            // 4000 px edge with maxEdge 1280 gives 4000 > 1280, 2000 > 1280, then 1000, so sample
            // = 4; with maxEdge 2048, 2000 fits at sample = 2.
            int sample = 1;
            while (longEdge / sample > maxEdge) sample *= 2;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            Bitmap bitmap;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                if (in == null) return null;
                bitmap = BitmapFactory.decodeStream(in, null, opts);
            }
            if (bitmap == null) return null;
            // The EXIF rotation is applied to the pixels, so all later quad coordinates refer to
            // the image as displayed.
            if (orientation != 0) {
                Matrix m = new Matrix();
                m.postRotate(orientation);
                Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), m, true);
                // createBitmap may return the same object, so the source is recycled only when it
                // is a different bitmap.
                if (rotated != bitmap) bitmap.recycle();
                return rotated;
            }
            return bitmap;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * ساخت خروجی نهایی: تصویر تا ۲۰۴۸ پیکسل decode، چرخانده و warpPerspective می‌شود
     * و فیلتر روی همین بیت‌مپ اعمال و در cacheDir ذخیره می شود. در صورت خطا
     * پیامی نشان داده و null برگردانده می‌شود تا تصویر اصلی به کار رود.
     */
    private static Uri saveScannedHighRes(Context context, Uri source, float[] quad,
                                          int rotation, WhiteboardScanner.FilterMode mode,
                                          int index) {
        // stage and cropped are declared outside the try so the finally block can recycle
        // whichever of them is still alive after success, failure or an exception.
        Bitmap stage = null;
        Bitmap cropped = null;
        try {
            // The full image goes through the same EXIF-rotating decode as the preview, but capped
            // at MAX_OUTPUT_EDGE. The sample stays a power of two, so a 4000 px photo decodes at
            // about 2000 px.
            stage = decodePreviewBitmap(context, source, MAX_OUTPUT_EDGE);
            if (stage == null) return null;
            // The user's quarter-turns are applied after the EXIF rotation, in the same order the
            // preview received them, so the normalized quad lines up with this image.
            if (rotation != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                Bitmap rotatedSource = Bitmap.createBitmap(stage, 0, 0,
                        stage.getWidth(), stage.getHeight(), matrix, true);
                if (rotatedSource != stage) stage.recycle();
                stage = rotatedSource;
            }
            // The quad is normalized, so it applies to this larger image without rescaling.
            cropped = WhiteboardScanner.warpPerspective(stage, quad, MAX_OUTPUT_EDGE);
            // stage is nulled right after recycling so the finally block does not touch it again;
            // if the warp returned the same object, stage is kept and cropped is not recycled
            // twice.
            if (cropped != stage && !stage.isRecycled()) {
                stage.recycle();
                stage = null;
            }
            // A missing output, or one smaller than 32 px on either side, counts as a failed scan;
            // null sends the caller back to the original URI with no toast.
            if (cropped == null || cropped.getWidth() < 32 || cropped.getHeight() < 32) {
                return null;
            }

            // Filtering changes cropped in place, so no second full-size bitmap is allocated;
            // ORIGINAL and null skip filtering entirely.
            if (mode != null && mode != WhiteboardScanner.FilterMode.ORIGINAL) {
                WhiteboardScanner.applyFilterInPlace(cropped, mode);
            }

            // The output goes to a subdirectory of the app cache; a failed mkdirs shows up later
            // as a write exception and is handled by the catch block.
            File dir = new File(context.getCacheDir(), "jozvesho_cropped");
            if (!dir.isDirectory()) dir.mkdirs();
            // پاکسازی نرم: فایل‌های کشِ بیش از ۲۴ ساعت پاک شوند
            File[] old = dir.listFiles();
            if (old != null) {
                // The cutoff is 24 × 3,600,000 = 86,400,000 ms before now. Only older files are
                // deleted, so outputs from earlier steps of the current batch are kept.
                long cutoff = System.currentTimeMillis() - 24L * 3_600_000L;
                for (File f : old) if (f.lastModified() < cutoff) f.delete();
            }
            // The file name combines the current time in milliseconds with the image index, so two
            // images saved in the same millisecond still get different names.
            File out = new File(dir, "board_scan_" + System.currentTimeMillis()
                    + "_" + index + ".jpg");
            boolean written;
            try (FileOutputStream os = new FileOutputStream(out)) {
                written = cropped.compress(Bitmap.CompressFormat.JPEG, 93, os);
            }
            // A compress call that reports failure, or an empty file, is deleted and treated as a
            // failed scan.
            if (!written || !out.isFile() || out.length() == 0) {
                //noinspection ResultOfMethodCallIgnored
                out.delete();
                return null;
            }
            return Uri.fromFile(out);
        } catch (Throwable t) {
            // Only exceptions show the fallback toast, posted to the main thread because this runs
            // on the scan thread. The null results above fall back silently.
            postMain(() -> Toast.makeText(context,
                    "اسکن با تصویر اصلی جایگزین شد.", Toast.LENGTH_SHORT).show());
            return null;
        } finally {
            // The identity check keeps a bitmap that is both stage and cropped from being recycled
            // twice.
            if (cropped != null && cropped != stage && !cropped.isRecycled()) {
                cropped.recycle();
            }
            if (stage != null && !stage.isRecycled()) {
                stage.recycle();
            }
        }
    }

    /** چرخش اولیهٔ EXIF (۰/۹۰/۱۸۰/۲۷۰) برای نمایش درست تصویر. */
    private static int readExifRotation(Context context, Uri uri) {
        // Only the three pure rotation tags become angles. Every other orientation value, a
        // missing tag, a null stream or a read error gives 0.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) return 0;
            int orientation = new ExifInterface(in)
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) return 90;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) return 180;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) return 270;
        } catch (Throwable ignored) {
            // بدون EXIF نمایش بر پایه‌ی چرخش صفر است
        }
        return 0;
    }

    /**
     * Custom view that draws the preview bitmap fitted and centred, darkens everything outside the
     * quad, and lets the user drag corners, edge midpoints or the whole quad. Corners are stored
     * as normalized image coordinates, so they do not depend on the view size.
     */
    static final class QuadCanvasView extends View {
        /**
         * dragMode holds 0–3 while a corner is dragged, 4–7 for the edge starting at that corner,
         * MODE_MOVE for the whole quad, and MODE_NONE otherwise.
         */
        private static final int MODE_NONE = -1;
        private static final int MODE_MOVE = 10;

        private final float density;
        /**
         * The hit radius for corners is 30 dp; edge midpoints use 90% of it.
         */
        private final float touchRadius;
        private final Paint scrimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint handleFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint handleRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint edgeHandlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint loupeBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint crossPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path scrimPath = new Path();
        private final Path quadPath = new Path();
        private final Path loupeClip = new Path();

        private Bitmap bitmap;
        private final RectF imgRect = new RectF();
        /**
         * Eight floats holding x,y pairs for four corners, each in 0..1 of the bitmap's width and
         * height, in the order WhiteboardScanner.orderQuadCorners produces.
         */
        private final float[] corners = new float[8];
        /**
         * dragMode is also read in onDraw to enlarge the active corner handle and to show the
         * magnifier.
         */
        private int dragMode = MODE_NONE;
        private float lastX;
        private float lastY;

        /**
         * The view takes ownership of the passed bitmap: rotatePreview90 and recyclePreview
         * recycle it.
         */
        QuadCanvasView(Context context, Bitmap bitmap, float[] initialNormalizedQuad) {
            super(context);
            this.bitmap = bitmap;
            density = context.getResources().getDisplayMetrics().density;
            touchRadius = 30f * density;
            // The quad is set before any paint is configured; this is harmless, since
            // setNormalizedQuad only copies numbers and requests a redraw.
            setNormalizedQuad(initialNormalizedQuad);
            setBackgroundColor(Color.parseColor("#111923"));
            scrimPaint.setColor(Color.parseColor("#99000000"));
            scrimPaint.setStyle(Paint.Style.FILL);
            borderPaint.setColor(Color.parseColor("#2FD3B8"));
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(2.4F * density);
            borderPaint.setStrokeJoin(Paint.Join.ROUND);
            gridPaint.setColor(Color.parseColor("#77FFFFFF"));
            gridPaint.setStyle(Paint.Style.STROKE);
            gridPaint.setStrokeWidth(1F * density);
            handleFillPaint.setColor(Color.parseColor("#007D79"));
            handleFillPaint.setStyle(Paint.Style.FILL);
            handleRingPaint.setColor(Color.parseColor("#F5C469"));
            handleRingPaint.setStyle(Paint.Style.STROKE);
            handleRingPaint.setStrokeWidth(3.2F * density);
            edgeHandlePaint.setColor(Color.parseColor("#DDFFFFFF"));
            edgeHandlePaint.setStyle(Paint.Style.FILL);
            loupeBorderPaint.setColor(Color.parseColor("#F5C469"));
            loupeBorderPaint.setStyle(Paint.Style.STROKE);
            loupeBorderPaint.setStrokeWidth(3F * density);
            crossPaint.setColor(Color.parseColor("#FF2FD3B8"));
            crossPaint.setStyle(Paint.Style.STROKE);
            crossPaint.setStrokeWidth(1.6F * density);
        }

        void setNormalizedQuad(float[] value) {
            // Incoming corners are always reordered before being copied in, so the drawing and
            // edge math below can rely on a consistent corner order.
            System.arraycopy(WhiteboardScanner.orderQuadCorners(value), 0, corners, 0, 8);
            invalidate();
        }

        float[] getNormalizedQuad() {
            // Returns a reordered copy, so callers can never change the view's corners through the
            // returned array.
            return WhiteboardScanner.orderQuadCorners(corners.clone());
        }

        Bitmap getBitmapRef() { return bitmap; }

        /**
         * Returns an independent ARGB_8888 copy, which a worker thread may use and recycle without
         * touching the displayed bitmap.
         */
        Bitmap copyCurrentBitmap() {
            if (bitmap == null || bitmap.isRecycled()) return null;
            return bitmap.copy(Bitmap.Config.ARGB_8888, false);
        }

        /**
         * Rotates the preview by 90 degrees and replaces the old bitmap. The previous quad no
         * longer fits the rotated image, so the corners are detected again or fall back to
         * DEFAULT_QUAD.
         */
        void rotatePreview90() {
            if (bitmap == null || bitmap.isRecycled()) return;
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (rotated != bitmap) bitmap.recycle();
            bitmap = rotated;
            // Detection runs synchronously here on the main thread.
            float[] detected = WhiteboardScanner.detectBoardQuad(bitmap);
            setNormalizedQuad(detected == null ? WhiteboardScanner.DEFAULT_QUAD : detected);
        }

        /**
         * After this call the view draws nothing and copyCurrentBitmap returns null.
         */
        void recyclePreview() {
            if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
            bitmap = null;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // A recycled or missing bitmap, or a view that has not been laid out yet, draws
            // nothing; imgRect then keeps its last value, or stays empty before the first draw.
            if (bitmap == null || bitmap.isRecycled()) return;
            int width = getWidth();
            int height = getHeight();
            if (width <= 0 || height <= 0) return;

            // Fits the bitmap inside 14 dp padding and centres it. Example: a 1080×1032 view at
            // density 3 leaves 996×948; a 1280×960 bitmap gets scale min(0.778, 0.9875) = 0.778
            // and is drawn at 996×747.
            float padding = 14f * density;
            float availableWidth = Math.max(1f, width - padding * 2f);
            float availableHeight = Math.max(1f, height - padding * 2f);
            // imgRect is the link between normalized and screen coordinates, and onTouchEvent,
            // hitTest and drawLoupe all reuse the value set here.
            float scale = Math.min(availableWidth / bitmap.getWidth(),
                    availableHeight / bitmap.getHeight());
            float drawWidth = bitmap.getWidth() * scale;
            float drawHeight = bitmap.getHeight() * scale;
            float left = (width - drawWidth) / 2f;
            float top = (height - drawHeight) / 2f;
            imgRect.set(left, top, left + drawWidth, top + drawHeight);
            canvas.drawBitmap(bitmap, null, imgRect, null);

            // Each corner is converted from normalized to screen coordinates: x = imgRect.left +
            // nx × drawWidth, and y likewise.
            float[] screenX = new float[4];
            float[] screenY = new float[4];
            for (int i = 0; i < 4; i++) {
                screenX[i] = imgRect.left + corners[i * 2] * drawWidth;
                screenY[i] = imgRect.top + corners[i * 2 + 1] * drawHeight;
            }

            // With the EVEN_ODD fill rule, the image rectangle plus the quad outline fill only the
            // area between them, so everything outside the quad is darkened and the inside stays
            // clear.
            scrimPath.reset();
            scrimPath.setFillType(Path.FillType.EVEN_ODD);
            scrimPath.addRect(imgRect, Path.Direction.CW);
            scrimPath.moveTo(screenX[0], screenY[0]);
            scrimPath.lineTo(screenX[1], screenY[1]);
            scrimPath.lineTo(screenX[2], screenY[2]);
            scrimPath.lineTo(screenX[3], screenY[3]);
            scrimPath.close();
            canvas.drawPath(scrimPath, scrimPaint);

            // Draws two lines each way, at t = 1/3 and 2/3, joining matching points on opposite
            // edges; this divides the quad into a 3×3 grid that follows the perspective.
            for (int i = 1; i <= 2; i++) {
                float t = i / 3f;
                canvas.drawLine(screenX[0] + (screenX[1] - screenX[0]) * t,
                        screenY[0] + (screenY[1] - screenY[0]) * t,
                        screenX[3] + (screenX[2] - screenX[3]) * t,
                        screenY[3] + (screenY[2] - screenY[3]) * t, gridPaint);
                canvas.drawLine(screenX[0] + (screenX[3] - screenX[0]) * t,
                        screenY[0] + (screenY[3] - screenY[0]) * t,
                        screenX[1] + (screenX[2] - screenX[1]) * t,
                        screenY[1] + (screenY[2] - screenY[1]) * t, gridPaint);
            }

            quadPath.reset();
            quadPath.moveTo(screenX[0], screenY[0]);
            quadPath.lineTo(screenX[1], screenY[1]);
            quadPath.lineTo(screenX[2], screenY[2]);
            quadPath.lineTo(screenX[3], screenY[3]);
            quadPath.close();
            canvas.drawPath(quadPath, borderPaint);

            // Small dots at the midpoints of the edges show where an edge can be grabbed; they sit
            // at the same points hitTest checks.
            float edgeRadius = 5.5f * density;
            for (int i = 0; i < 4; i++) {
                canvas.drawCircle((screenX[i] + screenX[(i + 1) % 4]) * 0.5f,
                        (screenY[i] + screenY[(i + 1) % 4]) * 0.5f, edgeRadius, edgeHandlePaint);
            }

            // The dragged corner is drawn 25% larger, 11.5 dp becoming about 14.4 dp, as feedback
            // while dragging.
            float handleRadius = 11.5f * density;
            for (int i = 0; i < 4; i++) {
                float radius = dragMode == i ? handleRadius * 1.25f : handleRadius;
                canvas.drawCircle(screenX[i], screenY[i], radius, handleFillPaint);
                canvas.drawCircle(screenX[i], screenY[i], radius, handleRingPaint);
            }

            // The magnifier appears only while a corner is dragged, not an edge or the whole quad.
            if (dragMode >= 0 && dragMode < 4) {
                drawLoupe(canvas, screenX[dragMode], screenY[dragMode],
                        corners[dragMode * 2], corners[dragMode * 2 + 1], width);
            }
        }

        /**
         * Draws a circular magnifier with the dragged corner's image pixel at its centre, under a
         * crosshair. The bitmap is drawn 2.2 times larger than on the canvas, clipped to a 44 dp
         * circle near the top of the view.
         */
        private void drawLoupe(Canvas canvas, float fingerX, float fingerY,
                               float cornerX, float cornerY, int viewWidth) {
            float radius = 44f * density;
            float margin = 12f * density;
            // The magnifier is placed on the side away from the finger: a finger in the left half
            // puts it at the right edge, otherwise at the left, so the finger never covers it.
            float centerX = fingerX < viewWidth * 0.5f
                    ? viewWidth - radius - margin : radius + margin;
            float centerY = margin + radius;
            canvas.save();
            loupeClip.reset();
            loupeClip.addCircle(centerX, centerY, radius, Path.Direction.CW);
            canvas.clipPath(loupeClip);
            canvas.drawColor(Color.parseColor("#111923"));
            float imageWidth = bitmap.getWidth();
            float imageHeight = bitmap.getHeight();
            // The zoom is the on-screen scale times 2.2; for a 1280 px bitmap drawn 996 px wide,
            // that is 0.778 × 2.2 ≈ 1.71.
            float zoom = imgRect.width() / imageWidth * 2.2f;
            Matrix matrix = new Matrix();
            // The matrix moves the corner's pixel to the origin, scales it, and then moves it to
            // the magnifier centre, so the corner lands exactly under the crosshair.
            matrix.postTranslate(-(cornerX * imageWidth), -(cornerY * imageHeight));
            matrix.postScale(zoom, zoom);
            matrix.postTranslate(centerX, centerY);
            canvas.drawBitmap(bitmap, matrix, null);
            float crossSize = 12f * density;
            canvas.drawLine(centerX - crossSize, centerY, centerX + crossSize, centerY, crossPaint);
            canvas.drawLine(centerX, centerY - crossSize, centerX, centerY + crossSize, crossPaint);
            canvas.restore();
            canvas.drawCircle(centerX, centerY, radius, loupeBorderPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Before the first real draw imgRect has no usable size, and the divisions below would
            // be meaningless, so touches are ignored.
            if (imgRect.width() <= 1f || imgRect.height() <= 1f) return false;
            float x = event.getX();
            float y = event.getY();
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                // Stops parents such as the dialog's ScrollView from intercepting the gesture that
                // follows; the request is released on up or cancel.
                getParent().requestDisallowInterceptTouchEvent(true);
                dragMode = hitTest(x, y);
                lastX = x;
                lastY = y;
                if (dragMode != MODE_NONE) {
                    JazveMotion.hapticTap(this);
                    invalidate();
                    return true;
                }
                // A touch that hits no handle and falls outside the quad is refused, so a touch on
                // the margins is left to the parent views, such as scrolling.
                return false;
            }
            if (action == MotionEvent.ACTION_MOVE) {
                if (dragMode == MODE_NONE) return false;
                // Finger movement is converted into normalized units using the drawn image size,
                // so a drag moves a corner by the same amount on the image at any zoom.
                float dx = (x - lastX) / imgRect.width();
                float dy = (y - lastY) / imgRect.height();
                lastX = x;
                lastY = y;
                applyDrag(dx, dy);
                invalidate();
                return true;
            }
            // Lifting or cancelling ends the drag, lets the parent intercept touches again, and
            // redraws so the enlarged handle and the magnifier disappear.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                dragMode = MODE_NONE;
                getParent().requestDisallowInterceptTouchEvent(false);
                invalidate();
                return true;
            }
            return false;
        }

        /**
         * Resolves a touch by priority: the nearest corner within touchRadius, then the first edge
         * midpoint within 90% of it, then the inside of the quad for a whole-quad move. Corners
         * win even when an edge midpoint is also close.
         */
        private int hitTest(float touchX, float touchY) {
            float width = imgRect.width();
            float height = imgRect.height();
            // The search starts at touchRadius, so only corners strictly inside the radius count,
            // and the closest one wins.
            float bestDistance = touchRadius;
            int best = MODE_NONE;
            for (int i = 0; i < 4; i++) {
                float cornerX = imgRect.left + corners[i * 2] * width;
                float cornerY = imgRect.top + corners[i * 2 + 1] * height;
                float distance = (float) Math.hypot(touchX - cornerX, touchY - cornerY);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = i;
                }
            }
            if (best != MODE_NONE) return best;

            // Edge i runs from corner i to corner (i + 1) % 4, and a hit returns 4 + i; applyDrag
            // reverses this with dragMode - 4.
            for (int i = 0; i < 4; i++) {
                int next = (i + 1) % 4;
                float midX = imgRect.left + (corners[i * 2] + corners[next * 2]) * 0.5f * width;
                float midY = imgRect.top + (corners[i * 2 + 1] + corners[next * 2 + 1])
                        * 0.5f * height;
                if (Math.hypot(touchX - midX, touchY - midY) <= touchRadius * 0.9f) {
                    return 4 + i;
                }
            }

            // The touch is converted to normalized coordinates, so the quad test can compare it
            // with corners directly.
            float normalizedX = (touchX - imgRect.left) / width;
            float normalizedY = (touchY - imgRect.top) / height;
            if (pointInQuad(normalizedX, normalizedY)) return MODE_MOVE;
            return MODE_NONE;
        }

        /**
         * Corner and edge drags build a candidate quad and commit it only if
         * WhiteboardScanner.isConvexQuad accepts it; otherwise that step is dropped and the
         * corners stay put. Whole-quad moves need no check because a translation keeps the shape.
         */
        private void applyDrag(float dx, float dy) {
            float[] next = corners.clone();
            if (dragMode >= 0 && dragMode < 4) {
                next[dragMode * 2] = clamp01(next[dragMode * 2] + dx);
                next[dragMode * 2 + 1] = clamp01(next[dragMode * 2 + 1] + dy);
                // Each coordinate is clamped to 0..1 before the convexity check, so a corner
                // dragged past the image edge sticks at the edge.
                if (WhiteboardScanner.isConvexQuad(next)) System.arraycopy(next, 0, corners, 0, 8);
                return;
            }
            // Both ends of the edge move by the same delta; with clamping, one end can stop at the
            // image edge while the other keeps moving.
            if (dragMode >= 4 && dragMode < 8) {
                int edge = dragMode - 4;
                int a = edge;
                int b = (edge + 1) % 4;
                next[a * 2] = clamp01(next[a * 2] + dx);
                next[a * 2 + 1] = clamp01(next[a * 2 + 1] + dy);
                next[b * 2] = clamp01(next[b * 2] + dx);
                next[b * 2 + 1] = clamp01(next[b * 2 + 1] + dy);
                if (WhiteboardScanner.isConvexQuad(next)) System.arraycopy(next, 0, corners, 0, 8);
                return;
            }
            // The move is limited so the quad's bounding box stays inside the image. Example: minX
            // = 0.05 and dx = -0.1 give safeDx = max(-0.05, -0.1) = -0.05, stopping exactly at the
            // left edge.
            if (dragMode == MODE_MOVE) {
                float minX = 1f, maxX = 0f, minY = 1f, maxY = 0f;
                for (int i = 0; i < 4; i++) {
                    minX = Math.min(minX, corners[i * 2]);
                    maxX = Math.max(maxX, corners[i * 2]);
                    minY = Math.min(minY, corners[i * 2 + 1]);
                    maxY = Math.max(maxY, corners[i * 2 + 1]);
                }
                float safeDx = Math.max(-minX, Math.min(1f - maxX, dx));
                float safeDy = Math.max(-minY, Math.min(1f - maxY, dy));
                for (int i = 0; i < 4; i++) {
                    corners[i * 2] += safeDx;
                    corners[i * 2 + 1] += safeDy;
                }
            }
        }

        /**
         * Even-odd ray test: counts how many quad edges a horizontal ray from the point crosses,
         * and an odd count means the point is inside.
         */
        private boolean pointInQuad(float x, float y) {
            boolean inside = false;
            for (int i = 0, j = 3; i < 4; j = i, i++) {
                float xi = corners[i * 2], yi = corners[i * 2 + 1];
                float xj = corners[j * 2], yj = corners[j * 2 + 1];
                // An edge counts only if it straddles the point's y, so horizontal edges are never
                // counted; the 1e-6 is added to the denominator of the intersection x.
                boolean crosses = ((yi > y) != (yj > y))
                        && (x < (xj - xi) * (y - yi) / (yj - yi + 1e-6f) + xi);
                if (crosses) inside = !inside;
            }
            return inside;
        }

        /**
         * Used for every corner coordinate during corner and edge drags, so every stored corner
         * stays within the image.
         */
        private static float clamp01(float value) {
            return Math.max(0f, Math.min(1f, value));
        }
    }
}
