/*
 * Shows a PDF file inside an app window as a vertically scrolling list of rendered pages, with
 * pinch and double-tap zoom, three colour modes, rotation, a thumbnail side strip, and per-page
 * bookmarks, notes and freehand highlights. show opens the file with PdfRenderer and builds the
 * window. It wires two list adapters that render page and thumbnail bitmaps on one background
 * thread into byte-bounded LRU caches, posting each result back only if the recycled ImageView
 * still shows that page. Mutable state lives in one-element arrays shared by the lambdas, and
 * refresh rebuilds the toolbar from that state after every change. Bookmarks, notes and highlight
 * strokes persist in one SharedPreferences file under keys built from the source id and page
 * index, and dismissing the window stops rendering and closes the renderer and descriptor.
 */
package ir.jalderex.cornellnotes;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.text.InputType;
import android.util.LruCache;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

// نمایشگر PDF داخلی: مرور صفحه‌به‌صفحه با PdfRenderer، بزرگ‌نمایی دوانگشتی،
// سه حالت نمایش، گشت صفحات، نشان‌گذاری، یادداشت و هایلایت دست‌آزاد روی هر صفحه.
final class ProPdfViewerDialog {
    /**
     * One preferences file holds three kinds of entry per document: "bm_" plus the source id for
     * the bookmark set, and "note_" or "hl_" plus the source id and the zero-based page index for
     * notes and highlight strokes.
     */
    private static final String PREF_PDF = "jozvesho_pdf_bookmarks";
    /**
     * Views may only be touched on the UI thread, so rendered bitmaps are handed from the
     * background executor back through this main-looper handler.
     */
    private static final android.os.Handler MAIN = new android.os.Handler(android.os.Looper.getMainLooper());

    /**
     * Only static members are used; the class is never instantiated.
     */
    private ProPdfViewerDialog() {}

    /**
     * Builds and shows the viewer in one call. If the file cannot be opened or parsed as a PDF, no
     * window is created: a short toast is shown and closeAction runs, so the caller's own close
     * path still happens. On success the descriptor and renderer belong to the window and are
     * released in its dismiss listener.
     */
    static void show(Context ctx, JazveTheme theme, AcademicVault.SourceEntry source, File file, java.util.function.BiConsumer<String, String> printAction, Runnable closeAction) {
        ParcelFileDescriptor fd;
        try {
            // Read-only descriptor. From here on this method owns it: it is closed below if
            // parsing fails, otherwise on dismiss.
            fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (Exception err) {
            Toast.makeText(ctx, "در حال باز کردن PDF با نمایشگر بیرونی...", Toast.LENGTH_SHORT).show();
            if (closeAction != null) closeAction.run();
            return;
        }
        final PdfRenderer renderer;
        try {
            renderer = new PdfRenderer(fd);
        } catch (Exception err) {
            // No renderer took ownership, so the descriptor must be closed here or it would stay
            // open.
            try { fd.close(); } catch (Exception ignored) {}
            Toast.makeText(ctx, "در حال باز کردن PDF با نمایشگر بیرونی...", Toast.LENGTH_SHORT).show();
            if (closeAction != null) closeAction.run();
            return;
        }

        // Clamped to at least one so the adapters and slider always have a row. On an empty
        // document that row's render throws, the error is swallowed, and the card stays blank.
        final int pageCount = Math.max(1, renderer.getPageCount());
        // One-element arrays give the lambdas below shared mutable state, since captured locals
        // must be effectively final. currentIndex is the zero-based page shown in the status bar
        // and targeted by the per-page toolbar chips.
        final int[] currentIndex = {0};
        // Reading modes are 0 for day, 1 for sepia and 2 for night. They match the order of the
        // mode chips and the branches of applyReadingFilter. A dark theme starts in night mode.
        final int[] readingMode = {theme.dark ? 2 : 0};
        // Holds one of 0, 90, 180 or 270. The rotate chip advances it by a quarter turn.
        final int[] rotateDeg = {0};
        final boolean[] markerOn = {false};
        final boolean[] sideOpen = {false};   // گشت صفحات پیش‌فرض بسته
        // Set first on dismiss. Queued render tasks and posted callbacks check it so they never
        // touch the closed renderer or views of a gone window.
        final boolean[] closed = {false};
        final android.content.SharedPreferences pref = ctx.getApplicationContext().getSharedPreferences(PREF_PDF, Context.MODE_PRIVATE);
        // Loaded once, then mutated in place by the bookmark chip and written back whole with
        // saveBookmarks.
        final java.util.Set<Integer> bookmarks = loadBookmarks(pref, source.id);
        // Holds stroke lists per page, filled lazily by getView. The same list objects are bound
        // to the overlays, so drawing mutates these lists directly and the clear chip sees the
        // latest strokes.
        final java.util.Map<Integer, List<List<float[]>>> allStrokes = new java.util.HashMap<>();

        JazveViews ui = new JazveViews(ctx, theme);
        OfficeSuiteChrome.WindowHost host = OfficeSuiteChrome.createWindow(ctx, theme);
        LinearLayout frame = host.frameRoot;

        // نوار عنوان
        frame.addView(OfficeSuiteChrome.buildTitleBar(host, ui, JazveIcon.Kind.PDF, "PDF", source.title, null, file, "pdf", closeAction), new LinearLayout.LayoutParams(-1, -2));
        frame.addView(OfficeSuiteChrome.hairlineH(ctx, theme));

        // ردیف ابزار با اسکرول افقی
        LinearLayout toolbar = OfficeSuiteChrome.buildToolbarRow(ctx, ui, theme);
        // The toolbar can be wider than the screen, so it is wrapped to scroll sideways.
        HorizontalScrollView tbScroll = new HorizontalScrollView(ctx);
        tbScroll.setHorizontalScrollBarEnabled(false);
        tbScroll.setBackgroundColor(theme.dark ? theme.raised : theme.background);
        tbScroll.addView(toolbar);
        frame.addView(tbScroll, new LinearLayout.LayoutParams(-1, -2));
        frame.addView(OfficeSuiteChrome.hairlineH(ctx, theme));

        // گشت صفحات کناری پشت تاگل نوار
        LinearLayout body = new LinearLayout(ctx);
        body.setOrientation(LinearLayout.HORIZONTAL);
        // Forcing left-to-right keeps the thumbnail strip, as the first child, on the left even
        // under a right-to-left locale.
        body.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        LinearLayout strip = ui.column();
        strip.setBackgroundColor(theme.surface);
        // The strip and its divider start hidden to match sideOpen being false. The stack button
        // always toggles both together.
        strip.setVisibility(View.GONE);
        TextView stripTitle = ui.text("صفحات", 11.5f, true);
        stripTitle.setTextColor(theme.muted);
        stripTitle.setPadding(ui.dp(10), ui.dp(7), ui.dp(10), ui.dp(6));
        strip.addView(stripTitle);
        strip.addView(OfficeSuiteChrome.hairlineH(ctx, theme));
        ListView stripList = new ListView(ctx);
        stripList.setDivider(null);
        stripList.setDividerHeight(ui.dp(6));
        stripList.setPadding(ui.dp(6), ui.dp(6), ui.dp(6), ui.dp(10));
        // A height of zero with weight 1 makes the thumbnail list fill whatever height is left
        // under the strip title.
        strip.addView(stripList, new LinearLayout.LayoutParams(-1, 0, 1));
        // The strip has a fixed 118dp width; the zoom host takes the rest of the row.
        body.addView(strip, new LinearLayout.LayoutParams(ui.dp(118), -1));
        View stripLine = new View(ctx);
        stripLine.setBackgroundColor(theme.line);
        stripLine.setVisibility(View.GONE);
        body.addView(stripLine, new LinearLayout.LayoutParams(1, -1));

        // رندر پس‌زمینه و کش (بایت، نه تعداد) — روی اجراکننده تک‌ریسمانه
        final java.util.concurrent.ExecutorService renderer2 = Executors.newSingleThreadExecutor();
        // sizeOf makes the limit a byte budget, not an entry count. For example, a 1000×1414
        // ARGB_8888 page is 5,656,000 bytes, so about five such pages fit in 29,360,128 bytes
        // before the least recently used one is evicted.
        final int PAGE_CACHE_BYTES = 28 * 1024 * 1024;
        // Thumbnails are 180 px wide. A 180×255 bitmap is 183,600 bytes, so roughly 34 of them fit
        // in this 6 MB budget.
        final int THUMB_CACHE_BYTES = 6 * 1024 * 1024;
        final LruCache<Integer, Bitmap> bitmapCache = new LruCache<Integer, Bitmap>(PAGE_CACHE_BYTES) {
            @Override protected int sizeOf(Integer key, Bitmap value) { return value.getByteCount(); }
        };
        final LruCache<Integer, Bitmap> thumbCache = new LruCache<Integer, Bitmap>(THUMB_CACHE_BYTES) {
            @Override protected int sizeOf(Integer key, Bitmap value) { return value.getByteCount(); }
        };

        // ابعاد صفحه برای پیش‌بینی ارتفاع/رندر یکپارچه
        float pageAspect = 1.414f;
        {
            // Only page 0 is probed. Its height-to-width ratio sizes every card, while each render
            // uses that page's own ratio, and FIT_CENTER letterboxes any difference. If the probe
            // fails, the 1.414 default is kept.
            PdfRenderer.Page probe = null;
            try {
                probe = renderer.openPage(0);
                if (probe.getWidth() > 0) pageAspect = (float) probe.getHeight() / probe.getWidth();
            } catch (Throwable ignored) {
            } finally {
                // The page is closed in finally because an open page would make every later
                // openPage call fail.
                if (probe != null) try { probe.close(); } catch (Throwable ignored) {}
            }
        }
        // Clamps the ratio so cards never collapse or grow absurdly tall. For example, a wide
        // slide at 0.3 is raised to 0.55.
        pageAspect = Math.max(0.55f, Math.min(2.2f, pageAspect));
        final float aspect = pageAspect;
        final int screenW = ctx.getResources().getDisplayMetrics().widthPixels;
        // The bitmap width is the screen width minus 48dp, clamped to 720–1800 px. For example, a
        // 1080 px screen at density 3 gives 1080 − 144 = 936, and a 2560 px tablet gives 1800.
        // Zoom never re-renders pages; it only scales these bitmaps.
        final int renderWidth = Math.min(1800, Math.max(720, screenW - ui.dp(48)));

        // فهرست عمودی صفحه‌ها
        final ListView pagesList = new ListView(ctx);
        pagesList.setDivider(null);
        pagesList.setDividerHeight(ui.dp(14));
        pagesList.setClipToPadding(false);
        pagesList.setPadding(ui.dp(18), ui.dp(12), ui.dp(18), ui.dp(18));
        // This layout factor is kept in [0.4, 1]. syncZoom writes it and getView reads it to size
        // every card.
        final float[] pageZoom = {1f};
        final BaseAdapter pagesAdapter = new BaseAdapter() {
            @Override public int getCount() { return pageCount; }
            @Override public Object getItem(int p) { return p; }
            @Override public long getItemId(int p) { return p; }

            // A convertView is reused only if it has exactly the card → inner structure built in
            // the else branch. Its children are then fetched by index (0 image, 1 overlay, 2
            // badge), so that addView order must not change.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                FrameLayout card;
                FrameLayout inner;
                ImageView img;
                HighlightOverlayView overlay;
                TextView badge;
                if (convertView instanceof FrameLayout && ((FrameLayout) convertView).getChildCount() == 1
                        && ((FrameLayout) convertView).getChildAt(0) instanceof FrameLayout) {
                    card = (FrameLayout) convertView;
                    inner = (FrameLayout) card.getChildAt(0);
                    img = (ImageView) inner.getChildAt(0);
                    overlay = (HighlightOverlayView) inner.getChildAt(1);
                    badge = (TextView) inner.getChildAt(2);
                } else {
                    card = new FrameLayout(ctx);
                    inner = new FrameLayout(ctx);
                    // The elevation gives each page card a shadow against the list background.
                    inner.setElevation(ui.dp(3));
                    img = new ImageView(ctx);
                    img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    img.setAdjustViewBounds(true);
                    inner.addView(img, new FrameLayout.LayoutParams(-1, -1));
                    overlay = new HighlightOverlayView(ctx);
                    inner.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
                    badge = ui.text("", 10f, true);
                    badge.setTextColor(theme.muted);
                    badge.setBackground(SketchSurface.card(ctx, theme, 7f, 450));
                    badge.setPadding(ui.dp(8), ui.dp(2), ui.dp(8), ui.dp(2));
                    FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.START);
                    bp.setMargins(ui.dp(10), 0, 0, ui.dp(10));
                    inner.addView(badge, bp);
                    card.addView(inner, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER_HORIZONTAL));
                }
                // عرض موثر صفحه = عرض لیست منهای فاصله‌ها، ضربدر ضریب زوم حرکتی
                int base = Math.max(320, parent.getWidth() - ui.dp(36));
                // Example: with the list 1080 px wide at density 3, base is 1080 − 108 = 972. At
                // pageZoom 0.5, targetW is 486 and targetH is 486 × 1.414 ≈ 687. The width never
                // drops below 160dp.
                float z = Math.min(1f, Math.max(0.4f, pageZoom[0]));
                // At 90 or 270 degrees the card's proportions are swapped, so a 1.414 page is laid
                // out at a ratio of about 0.707.
                float effAspect = (rotateDeg[0] % 180 == 90) ? (1f / aspect) : aspect;
                int targetW = Math.max(ui.dp(160), Math.round(base * z));
                int targetH = Math.round(targetW * effAspect);
                FrameLayout.LayoutParams cp = (FrameLayout.LayoutParams) inner.getLayoutParams();
                // Layout params are replaced only when the size actually changes, so plain rebinds
                // do not force a relayout.
                if (cp == null || cp.width != targetW || cp.height != targetH) {
                    inner.setLayoutParams(new FrameLayout.LayoutParams(targetW, targetH, Gravity.CENTER_HORIZONTAL));
                }
                // The rotation is applied to the ImageView as a view transform; the bitmap itself
                // is always rendered upright.
                img.setRotation(rotateDeg[0]);

                // Strokes are read from preferences at most once per page per window. The same
                // list object goes to the overlay and to the save callback, so a save always
                // writes exactly what was drawn.
                List<List<float[]>> strokes = allStrokes.computeIfAbsent(position, p -> loadPageStrokes(pref, source.id, p));
                // Rows are rebound through notifyDataSetChanged whenever marker mode toggles,
                // which is how each overlay learns the new drawing flag.
                overlay.bind(strokes, markerOn[0], () -> savePageStrokes(pref, source.id, position, strokes));

                // The tag records which page this possibly recycled ImageView now shows.
                // Background results compare against it before setting a bitmap.
                img.setTag(Integer.valueOf(position));
                applyReadingFilter(img, inner, readingMode[0]);
                // This uses the same key the note chip writes, so the badge reflects saved notes
                // after the adapter is notified.
                String note = pref.getString("note_" + source.id + "_" + position, "");
                boolean marked = bookmarks.contains(Integer.valueOf(position));
                // The badge shows the one-based page number, an asterisk when the page is
                // bookmarked, and a note marker when a non-empty note exists.
                badge.setText(LessonText.display("صفحه " + (position + 1) + (marked ? " *" : "") + (note.isEmpty() ? "" : " (یادداشت)")));

                // A cache hit is shown at once. On a miss the image is cleared first, so a
                // recycled row does not briefly show another page's bitmap while this one renders.
                Bitmap cached = bitmapCache.get(position);
                if (cached != null && !cached.isRecycled()) {
                    img.setImageBitmap(cached);
                } else {
                    img.setImageDrawable(null);
                    // No task is queued after dismissal. execute can still race shutdownNow, so a
                    // rejection is caught and the row simply stays blank.
                    if (!closed[0] && !renderer2.isShutdown()) {
                        try {
                            renderer2.execute(() -> {
                                if (closed[0]) return;
                                // The cache is checked again on the worker. Several binds of the
                                // same row can queue tasks before the first one fills the cache,
                                // and the later ones then skip re-rendering.
                                Bitmap hit = bitmapCache.get(position);
                                if (hit == null || hit.isRecycled()) {
                                    // Holding the renderer's monitor serialises with the dismiss
                                    // listener's close. Re-checking closed inside the lock ensures
                                    // a page is never opened on a closed renderer.
                                    synchronized (renderer) {
                                        if (closed[0]) return;
                                        PdfRenderer.Page pg = null;
                                        try {
                                            pg = renderer.openPage(position);
                                            // The height comes from this page's own ratio, with
                                            // Math.max guarding against a zero width. For example,
                                            // renderWidth 936 and a 612×792 page give 936 × 1.294
                                            // ≈ 1211 px; very short results are raised to 240.
                                            int heightPx = Math.max(240, Math.round(renderWidth * ((float) pg.getHeight() / Math.max(1, pg.getWidth()))));
                                            Bitmap bmp = Bitmap.createBitmap(renderWidth, heightPx, Bitmap.Config.ARGB_8888);
                                            // The bitmap is filled white first so page areas the
                                            // PDF leaves unpainted do not show through as
                                            // transparent over the card background.
                                            new Canvas(bmp).drawColor(0xFFFFFFFF);
                                            pg.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                                            bitmapCache.put(position, bmp);
                                            hit = bmp;
                                        } catch (Throwable ignored) {
                                            // On any failure nothing is cached, so the row stays
                                            // blank and is tried again the next time it is bound.
                                            hit = null;
                                        } finally {
                                            if (pg != null) try { pg.close(); } catch (Throwable ignored) {}
                                        }
                                    }
                                }
                                if (hit != null && !closed[0]) {
                                    Bitmap show = hit;
                                    // The bitmap is set on the main thread only if the view's tag
                                    // still names this position; otherwise the view was recycled
                                    // for another page and the result is dropped.
                                    MAIN.post(() -> {
                                        if (closed[0]) return;
                                        Object tag = img.getTag();
                                        // The isRecycled check keeps a bitmap that is no longer
                                        // usable from being shown.
                                        if (tag instanceof Integer && ((Integer) tag).intValue() == position && !show.isRecycled()) {
                                            img.setImageBitmap(show);
                                        }
                                    });
                                }
                            });
                        } catch (java.util.concurrent.RejectedExecutionException ignored) {
                        }
                    }
                }
                return card;
            }
        };
        pagesList.setAdapter(pagesAdapter);

        // Through this holder, listeners created inside refresh can call refresh again, since a
        // lambda cannot refer to the variable it is being assigned to.
        final Runnable[] refreshHolder = new Runnable[1];

        // گشت صفحات: بندانگشتی‌های واقعی PDF (کش جدا پس‌زمینه)
        final BaseAdapter thumbAdapter = new BaseAdapter() {
            // The thumbnail list mirrors the page list, one cell per page, with its own smaller
            // cache.
            @Override public int getCount() { return pageCount; }
            @Override public Object getItem(int p) { return p; }
            @Override public long getItemId(int p) { return p; }

            // Each cell is an 86dp-wide image with a height derived from the page-0 ratio, clamped
            // to 56–116dp. For example, 86 × 1.414 ≈ 121.6dp is cut to 116. Reuse is recognised by
            // a column with exactly two children.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                int thumbW = ui.dp(86);
                int thumbH = Math.max(ui.dp(56), Math.min(ui.dp(116), Math.round(thumbW * aspect)));
                LinearLayout cell;
                ImageView img;
                TextView num;
                if (convertView instanceof LinearLayout && ((LinearLayout) convertView).getChildCount() == 2) {
                    cell = (LinearLayout) convertView;
                    img = (ImageView) cell.getChildAt(0);
                    num = (TextView) cell.getChildAt(1);
                } else {
                    cell = ui.column();
                    cell.setGravity(Gravity.CENTER_HORIZONTAL);
                    cell.setPadding(ui.dp(6), ui.dp(5), ui.dp(6), ui.dp(5));
                    img = new ImageView(ctx);
                    img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    img.setBackgroundColor(0xFFFFFFFF);
                    cell.addView(img, new LinearLayout.LayoutParams(thumbW, thumbH));
                    num = ui.text("", 10.5f, false);
                    cell.addView(num, ui.margin(3));
                }
                boolean current = (position == currentIndex[0]);
                // The current page gets the active background. The last argument varies with
                // position and repeats every 20 cells.
                cell.setBackground(current
                        ? SketchSurface.amberActive(ctx, theme, 8f, 470 + (position % 20))
                        : SketchSurface.card(ctx, theme, 8f, 470 + (position % 20)));
                num.setText(String.valueOf(position + 1));
                num.setTypeface(current ? ui.bold : ui.regular);
                num.setTextColor(current ? theme.accentText : theme.muted);

                img.setTag(Integer.valueOf(position));
                Bitmap cached = thumbCache.get(position);
                if (cached != null && !cached.isRecycled()) {
                    img.setImageBitmap(cached);
                } else {
                    img.setImageDrawable(null);
                    if (!closed[0] && !renderer2.isShutdown()) {
                        try {
                            renderer2.execute(() -> {
                                if (closed[0]) return;
                                Bitmap hit = thumbCache.get(position);
                                if (hit == null || hit.isRecycled()) {
                                    synchronized (renderer) {
                                        if (closed[0]) return;
                                        PdfRenderer.Page pg = null;
                                        try {
                                            pg = renderer.openPage(position);
                                            // Thumbnails always render at 180 px wide whatever the
                                            // density. FIT_CENTER then scales them into the fixed
                                            // cell.
                                            int w = 180;
                                            int h = Math.max(90, Math.round(w * ((float) pg.getHeight() / Math.max(1, pg.getWidth()))));
                                            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                                            new Canvas(bmp).drawColor(0xFFFFFFFF);
                                            pg.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                                            thumbCache.put(position, bmp);
                                            hit = bmp;
                                        } catch (Throwable ignored) {
                                            hit = null;
                                        } finally {
                                            if (pg != null) try { pg.close(); } catch (Throwable ignored) {}
                                        }
                                    }
                                }
                                if (hit != null && !closed[0]) {
                                    Bitmap show = hit;
                                    MAIN.post(() -> {
                                        if (closed[0]) return;
                                        // Same tag check as the page list: Integer.equals compares
                                        // by value, so a recycled cell never receives another
                                        // page's thumbnail.
                                        if (Integer.valueOf(position).equals(img.getTag()) && !show.isRecycled()) img.setImageBitmap(show);
                                    });
                                }
                            });
                        } catch (java.util.concurrent.RejectedExecutionException ignored) {
                        }
                    }
                }
                // A tap makes that page current, scrolls the main list to it, and rebinds the
                // strip so the highlight moves. refresh then rebuilds the toolbar for that page.
                cell.setOnClickListener(v -> {
                    currentIndex[0] = position;
                    pagesList.setSelection(position);
                    notifyDataSetChanged();
                    if (refreshHolder[0] != null) refreshHolder[0].run();
                });
                return cell;
            }
        };
        stripList.setAdapter(thumbAdapter);

        // The whole list is wrapped so zoom and pan scale it as one view instead of scaling each
        // page.
        ZoomableContainer zoomHost = new ZoomableContainer(ctx);
        zoomHost.addView(pagesList, new FrameLayout.LayoutParams(-1, -1));
        // A zero width with weight 1 lets the zoom host take all space beside the strip.
        body.addView(zoomHost, new LinearLayout.LayoutParams(0, -1, 1));
        frame.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        frame.addView(OfficeSuiteChrome.hairlineH(ctx, theme));

        // نوار وضعیت: صفحهٔ X از Y + اسلایدر + زوم
        LinearLayout statusBar = OfficeSuiteChrome.buildStatusBar(ctx, ui, theme);
        // This is the initial label; refresh rewrites it on every page change.
        final TextView pageSeg = OfficeSuiteChrome.makeStatusSegment(ctx, ui, theme, "صفحه 1 از " + pageCount);
        statusBar.addView(pageSeg);
        final SeekBar slider = new SeekBar(ctx);
        // Slider positions 0..pageCount−1 map directly to zero-based page indexes.
        slider.setMax(Math.max(0, pageCount - 1));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, ui.dp(24), 1);
        sp.setMarginStart(ui.dp(10));
        sp.setMarginEnd(ui.dp(10));
        statusBar.addView(slider, sp);
        FrameLayout zoomHolder = new FrameLayout(ctx);
        statusBar.addView(zoomHolder, new LinearLayout.LayoutParams(-2, -2));
        frame.addView(statusBar, new LinearLayout.LayoutParams(-1, -2));

        // زوم: هنگام حرکت فقط مقیاس گرافیکی تغییر می‌کند؛
        // سپس ضریب چیدمان صفحه‌ها (حداکثر ۱) با آن هم‌گام می‌شود.
        final float[] lastLayoutZoom = {1f};
        // This holder lets the zoom lambdas reach the percent group, which is only built after
        // they are defined.
        final LinearLayout[] percentRef = new LinearLayout[1];
        // The percent label shows the raw scale, while the card layout follows only the part of it
        // inside [0.4, 1], and only when that moves by more than 0.005, so tiny pinches do not
        // rebind every row. For example, scale 0.6 shrinks cards to 60% and the container's
        // graphic scale becomes 1; scale 2.0 keeps cards full width and scales them graphically by
        // 2.
        final Runnable syncZoom = () -> {
            float siteRaw = zoomHost.getZoomScale();
            OfficeSuiteChrome.updateZoomGroupPercent(percentRef[0], Math.round(siteRaw * 100f));
            float clamped = Math.min(1f, Math.max(0.4f, siteRaw));
            if (Math.abs(clamped - lastLayoutZoom[0]) > 0.005f) {
                lastLayoutZoom[0] = clamped;
                pageZoom[0] = clamped;
                zoomHost.setLayoutZoom(clamped);
                pagesAdapter.notifyDataSetChanged();
            }
        };
        // Zoom steps are −0.15 out and +0.2 in. stepZoom and resetZoom fire no callbacks, so each
        // button calls syncZoom itself.
        Runnable zoomOut = () -> { zoomHost.stepZoom(-0.15f); syncZoom.run(); };
        Runnable zoomReset = () -> { zoomHost.resetZoom(); syncZoom.run(); };
        Runnable zoomIn = () -> { zoomHost.stepZoom(0.2f); syncZoom.run(); };
        // The zoom group starts at 100 and is built once; refresh only updates its percent.
        percentRef[0] = OfficeSuiteChrome.buildZoomGroup(ctx, ui, theme, 100, zoomOut, zoomReset, zoomIn);
        zoomHolder.addView(percentRef[0]);

        // Syncs the status label, slider and backdrop colour, then rebuilds the whole toolbar from
        // scratch so labels, active states and per-page targets match current state. Any change to
        // that state must run it.
        Runnable refresh = () -> {
            int idx = currentIndex[0];
            pageSeg.setText(LessonText.display("صفحه " + (idx + 1) + " از " + pageCount));
            // The slider is set only when it differs. Its listener ignores non-user changes, so
            // this does not loop back into refresh.
            if (slider.getProgress() != idx) slider.setProgress(idx);
            zoomHost.setBackgroundColor(readingMode[0] == 2 ? 0xFF101315 : (readingMode[0] == 1 ? 0xFFE6DCC4 : theme.background));
            OfficeSuiteChrome.updateZoomGroupPercent(percentRef[0], Math.round(zoomHost.getZoomScale() * 100f));

            // Old chips captured the previous idx in their listeners. Rebuilding them is what
            // keeps the note, bookmark and clear chips aimed at the current page.
            toolbar.removeAllViews();
            // گشت صفحات
            FrameLayout tStack = OfficeSuiteChrome.makeIconBtn(ctx, ui, theme, JazveIcon.Kind.STACK, sideOpen[0], "صفحات");
            tStack.setOnClickListener(v -> {
                sideOpen[0] = !sideOpen[0];
                strip.setVisibility(sideOpen[0] ? View.VISIBLE : View.GONE);
                stripLine.setVisibility(sideOpen[0] ? View.VISIBLE : View.GONE);
                // The strip is rebound when it opens, since it may be stale after scrolling while
                // hidden.
                if (sideOpen[0]) thumbAdapter.notifyDataSetChanged();
                if (refreshHolder[0] != null) refreshHolder[0].run();
            });
            toolbar.addView(tStack);
            // شمارهٔ صفحه؛ کلیک = رفتن به صفحه
            TextView jump = OfficeSuiteChrome.makeComboChip(ctx, ui, theme, "صفحه " + (idx + 1) + " / " + pageCount + " ▾", false);
            // The jump dialog returns a one-based page already clamped to 1..pageCount, which is
            // converted to zero-based here.
            jump.setOnClickListener(v -> promptJumpPage(ctx, theme, currentIndex[0] + 1, pageCount, page -> {
                currentIndex[0] = page - 1;
                pagesList.setSelection(currentIndex[0]);
                if (refreshHolder[0] != null) refreshHolder[0].run();
            }));
            toolbar.addView(jump, OfficeSuiteChrome.mStart(ui, 5));
            // قبلی / بعدی
            TextView prev = OfficeSuiteChrome.makeToolGlyph(ctx, ui, theme, "‹", false, true, false, "قبلی");
            prev.setOnClickListener(v -> {
                // Prev and next stop at the first and last page instead of wrapping.
                if (currentIndex[0] > 0) {
                    currentIndex[0]--;
                    pagesList.setSelection(currentIndex[0]);
                    if (refreshHolder[0] != null) refreshHolder[0].run();
                }
            });
            toolbar.addView(prev, OfficeSuiteChrome.mStart(ui, 3));
            TextView next = OfficeSuiteChrome.makeToolGlyph(ctx, ui, theme, "›", false, true, false, "بعدی");
            next.setOnClickListener(v -> {
                if (currentIndex[0] < pageCount - 1) {
                    currentIndex[0]++;
                    pagesList.setSelection(currentIndex[0]);
                    if (refreshHolder[0] != null) refreshHolder[0].run();
                }
            });
            toolbar.addView(next, OfficeSuiteChrome.mStart(ui, 2));

            toolbar.addView(OfficeSuiteChrome.groupSep(ctx, ui, theme));
            // حالت‌های نمایش
            String[] modes = {"روز", "سپیا", "شب"};
            // The loop index is stored as readingMode, so this label order must stay day, sepia,
            // night to match applyReadingFilter.
            for (int m = 0; m < 3; m++) {
                TextView chip = OfficeSuiteChrome.makeComboChip(ctx, ui, theme, modes[m], readingMode[0] == m);
                final int mode = m;
                chip.setOnClickListener(v -> {
                    readingMode[0] = mode;
                    if (refreshHolder[0] != null) refreshHolder[0].run();
                    // refresh only recolours the zoom host. Rebinding the rows is what reapplies
                    // the colour filter to each page.
                    pagesAdapter.notifyDataSetChanged();
                });
                toolbar.addView(chip, m > 0 ? OfficeSuiteChrome.mStart(ui, 4) : new LinearLayout.LayoutParams(-2, ui.dp(30)));
            }
            // چرخش
            TextView rotate = OfficeSuiteChrome.makeComboChip(ctx, ui, theme, rotateDeg[0] == 0 ? "چرخش" : "چرخش " + rotateDeg[0] + "°", rotateDeg[0] != 0);
            rotate.setOnClickListener(v -> {
                // Cycles 0 → 90 → 180 → 270 → 0. Rebinding recomputes every card size with the
                // swapped ratio.
                rotateDeg[0] = (rotateDeg[0] + 90) % 360;
                pagesAdapter.notifyDataSetChanged();
                if (refreshHolder[0] != null) refreshHolder[0].run();
            });
            toolbar.addView(rotate, OfficeSuiteChrome.mStart(ui, 5));

            toolbar.addView(OfficeSuiteChrome.groupSep(ctx, ui, theme));
            // هایلایت دست‌آزاد
            TextView mark = OfficeSuiteChrome.makeComboChip(ctx, ui, theme,
                    markerOn[0] ? "هایلایت: روشن" : "هایلایت", markerOn[0]);
            mark.setOnClickListener(v -> {
                markerOn[0] = !markerOn[0];
                // In marker mode the container stops using single-finger touches for zoom and pan,
                // so the overlay gets them as strokes. Two-finger pinch still zooms.
                zoomHost.setPassThroughForDraw(markerOn[0]);
                pagesAdapter.notifyDataSetChanged();
                if (refreshHolder[0] != null) refreshHolder[0].run();
            });
            toolbar.addView(mark);
            // The clear chip exists only while marker mode is on.
            if (markerOn[0]) {
                // پاکسازی هایلایت‌های همین صفحه
                TextView clearHl = OfficeSuiteChrome.makeComboChip(ctx, ui, theme, "پاک کردن", false);
                clearHl.setOnClickListener(v -> {
                    // Works on the page's list in allStrokes, the same object its overlay draws,
                    // so clearing empties both. After saving, the stored value is "[]". A page
                    // never bound has no entry, and nothing happens.
                    List<List<float[]>> hs = allStrokes.get(idx);
                    if (hs != null) { hs.clear(); savePageStrokes(pref, source.id, idx, hs); }
                    pagesAdapter.notifyDataSetChanged();
                });
                toolbar.addView(clearHl, OfficeSuiteChrome.mStart(ui, 4));
            }
            // یادداشت صفحه
            String pageNote = pref.getString("note_" + source.id + "_" + idx, "");
            final int pageIndexFinal = idx;
            TextView note = OfficeSuiteChrome.makeComboChip(ctx, ui, theme, "یادداشت", !pageNote.isEmpty());
            // The note is re-read from preferences at click time rather than taken from pageNote,
            // so the dialog always opens with the last saved text.
            note.setOnClickListener(v -> openPageNoteDialog(ctx, theme, pageIndexFinal + 1, pref.getString("note_" + source.id + "_" + pageIndexFinal, ""), text -> {
                // The trimmed text is saved even when empty. An empty note drops the badge marker
                // and the chip's active state.
                pref.edit().putString("note_" + source.id + "_" + pageIndexFinal, text).apply();
                pagesAdapter.notifyDataSetChanged();
                if (refreshHolder[0] != null) refreshHolder[0].run();
            }));
            toolbar.addView(note, OfficeSuiteChrome.mStart(ui, 4));
            // نشان صفحه
            boolean on = bookmarks.contains(Integer.valueOf(pageIndexFinal));
            TextView bookmark = OfficeSuiteChrome.makeComboChip(ctx, ui, theme, on ? "نشان شده" : "نشان کردن", on);
            JazveIcon.setStartIcon(bookmark, JazveIcon.Kind.BOOKMARK, on ? (theme.dark ? 0xFFFFAE6B : 0xFF8C2E0E) : theme.ink, 14, 4);
            bookmark.setOnClickListener(v -> {
                // Toggles the bookmark, saves the whole set, then rebuilds the toolbar and rows so
                // the chip label and badge asterisk update.
                if (bookmarks.contains(Integer.valueOf(pageIndexFinal))) bookmarks.remove(Integer.valueOf(pageIndexFinal));
                else bookmarks.add(Integer.valueOf(pageIndexFinal));
                saveBookmarks(pref, source.id, bookmarks);
                if (refreshHolder[0] != null) refreshHolder[0].run();
                pagesAdapter.notifyDataSetChanged();
            });
            toolbar.addView(bookmark, OfficeSuiteChrome.mStart(ui, 4));
            // لیست نشان‌ها
            TextView list = OfficeSuiteChrome.makeComboChip(ctx, ui, theme, "نشان ها (" + bookmarks.size() + ")", false);
            list.setOnClickListener(v -> showBookmarksDialog(ctx, theme, bookmarks, page -> {
                // Stored indexes are clamped into 0..pageCount−1 before use, so a saved index
                // beyond the document's pages lands on the last page.
                currentIndex[0] = Math.max(0, Math.min(pageCount - 1, page.intValue()));
                pagesList.setSelection(currentIndex[0]);
                if (refreshHolder[0] != null) refreshHolder[0].run();
            }));
            toolbar.addView(list, OfficeSuiteChrome.mStart(ui, 4));
        };
        refreshHolder[0] = refresh;
        // During a pinch only the percent label changes. The card relayout waits for the gesture
        // end, which runs syncZoom, so every pinch step does not rebind all rows.
        zoomHost.setOnZoomChanged(() -> OfficeSuiteChrome.updateZoomGroupPercent(percentRef[0], Math.round(zoomHost.getZoomScale() * 100f)));
        zoomHost.setOnZoomEnded(syncZoom);

        // هم‌گام‌سازی نوار وضعیت/اسلایدر با اسکرول پیوستهٔ صفحه‌ها
        pagesList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int scrollState) {}
            // The first visible row becomes the current page. For example, scrolling until row 4
            // is topmost shows page 5 and retargets the per-page chips.
            @Override public void onScroll(AbsListView view, int first, int visible, int total) {
                if (first >= 0 && first < pageCount && first != currentIndex[0]) {
                    currentIndex[0] = first;
                    refresh.run();
                    if (sideOpen[0]) thumbAdapter.notifyDataSetChanged();
                }
            }
        });
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
                // Only user drags move the list. The setProgress call inside refresh arrives with
                // fromUser false and is ignored.
                if (fromUser) { currentIndex[0] = value; pagesList.setSelection(value); refresh.run(); }
            }
            @Override public void onStartTrackingTouch(SeekBar bar) {}
            @Override public void onStopTrackingTouch(SeekBar bar) {}
        });
        // The order matters here. Setting closed first makes queued tasks and pending posts bail
        // out. shutdownNow then drops waiting tasks, and closing under the renderer lock waits for
        // any render in progress to finish. Evicting the caches last releases the bitmaps.
        host.dialog.setOnDismissListener(d -> {
            closed[0] = true;
            renderer2.shutdownNow();
            synchronized (renderer) {
                try { renderer.close(); } catch (Exception ignored) {}
                try { fd.close(); } catch (Exception ignored) {}
            }
            bitmapCache.evictAll();
            thumbCache.evictAll();
        });
        // The first refresh fills the toolbar and labels before the window appears.
        refresh.run();
        OfficeSuiteChrome.showWindow(host);
    }

    // ===== ذخیره و بازیابی هایلایت‌های هر صفحه (مختصات نسبی به JSON) =====

    private static List<List<float[]>> loadPageStrokes(android.content.SharedPreferences pref, String sourceId, int page) {
        // Reads one page's strokes from a JSON array of flat arrays [x0,y0,x1,y1,…], where each
        // coordinate is a fraction of the overlay size. For example, [[0.1,0.2,0.3,0.2]] gives one
        // two-point stroke. Missing data yields an empty list.
        List<List<float[]>> strokes = new ArrayList<>();
        String raw = pref.getString("hl_" + sourceId + "_" + page, "");
        if (raw.isEmpty()) return strokes;
        try {
            org.json.JSONArray arr = new org.json.JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                org.json.JSONArray s = arr.optJSONArray(i);
                if (s == null) continue;
                List<float[]> stroke = new ArrayList<>();
                // Values are read in pairs; an odd trailing number is ignored and non-numeric
                // values become 0.
                for (int j = 0; j + 1 < s.length(); j += 2) {
                    stroke.add(new float[]{(float) s.optDouble(j, 0), (float) s.optDouble(j + 1, 0)});
                }
                // Strokes with fewer than two points are dropped, matching what onDraw and
                // savePageStrokes skip.
                if (stroke.size() >= 2) strokes.add(stroke);
            }
        } catch (Exception ignored) {}
        // Malformed JSON stops parsing, but strokes read before the error are still returned.
        return strokes;
    }

    /**
     * Overwrites the page's whole entry with every stroke it has, rounded to three decimals to
     * keep the string short. For example, 0.123456 is stored as 0.123. One-point strokes, such as
     * a single tap, are left out.
     */
    private static void savePageStrokes(android.content.SharedPreferences pref, String sourceId, int page, List<List<float[]>> strokes) {
        org.json.JSONArray arr = new org.json.JSONArray();
        for (List<float[]> s : strokes) {
            if (s.size() < 2) continue;
            org.json.JSONArray flat = new org.json.JSONArray();
            for (float[] xy : s) {
                try {
                    flat.put(Math.round(xy[0] * 1000.0) / 1000.0);
                    flat.put(Math.round(xy[1] * 1000.0) / 1000.0);
                } catch (Exception ignored) {}
            }
            arr.put(flat);
        }
        // apply writes asynchronously, so the UI thread does not wait on storage.
        pref.edit().putString("hl_" + sourceId + "_" + page, arr.toString()).apply();
    }

    // ===== پنجرهٔ یادداشت صفحه =====
    private static void openPageNoteDialog(Context ctx, JazveTheme theme, int pageNumber, String current, java.util.function.Consumer<String> saveAction) {
        // Shows a modal editor prefilled with the current note. Save dismisses first, then passes
        // the trimmed text to saveAction, which chooses the key; Cancel discards the edit.
        JazveViews ui = new JazveViews(ctx, theme);
        Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = ui.column();
        root.setBackground(SketchSurface.card(ctx, theme, 14f, 492));
        root.setPadding(ui.dp(18), ui.dp(16), ui.dp(18), ui.dp(16));
        root.addView(ui.text("یادداشت صفحه " + pageNumber, 15f, true));
        EditText input = new EditText(ctx);
        input.setText(current);
        input.setHint("نکته یا خلاصه این صفحه را بنویسید...");
        input.setTextColor(theme.ink);
        input.setHintTextColor(theme.muted);
        input.setTypeface(ui.regular);
        input.setTextSize(13.5f);
        input.setMinLines(4);
        input.setGravity(Gravity.TOP | Gravity.START);
        // Entry is forced right-to-left whatever the locale.
        input.setTextDirection(View.TEXT_DIRECTION_RTL);
        input.setPadding(ui.dp(10), ui.dp(8), ui.dp(10), ui.dp(8));
        input.setBackground(ui.bordered(theme.surface, theme.line, 1.2f, 10f));
        root.addView(input, ui.margin(10));
        LinearLayout btnRow = ui.row();
        btnRow.addView(ui.button("ذخیره", true, () -> {
            dialog.dismiss();
            // A null Editable is treated as an empty note.
            saveAction.accept(input.getText() == null ? "" : input.getText().toString().trim());
        }), new LinearLayout.LayoutParams(0, -2, 1.2f));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
        lp.setMarginStart(ui.dp(8));
        btnRow.addView(ui.button("انصراف", false, dialog::dismiss), lp);
        root.addView(btnRow, ui.margin(12));
        dialog.setContentView(root);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            // The width is 90% of the screen, capped at 460dp. For example, a 1080 px screen gives
            // 972 px, below the 1380 px cap at density 3.
            dialog.getWindow().setLayout(Math.min((int) (ctx.getResources().getDisplayMetrics().widthPixels * 0.9f), ui.dp(460)), -2);
        }
        dialog.show();
    }

    /**
     * Only the page bitmap is filtered, so highlight strokes on the overlay keep their own colour.
     * The card background is set too, so letterbox margins match the mode.
     */
    private static void applyReadingFilter(ImageView img, FrameLayout host, int mode) {
        if (mode == 1) {
            // سپیا
            ColorMatrix m = new ColorMatrix(new float[]{
                    0.96f, 0, 0, 0, 6,
                    0, 0.91f, 0, 0, 2,
                    0, 0, 0.78f, 0, 0,
                    0, 0, 0, 1, 0});
            // Each channel is scaled down and slightly offset. For example, white (255,255,255)
            // becomes about (251,234,199).
            img.setColorFilter(new ColorMatrixColorFilter(m));
            host.setBackgroundColor(0xFFF6EDD9);
        } else if (mode == 2) {
            // شب — وارون روشنایی (نه وارون کامل)
            ColorMatrix m = new ColorMatrix(new float[]{
                    -0.88f, 0, 0, 0, 235,
                    0, -0.88f, 0, 0, 235,
                    0, 0, -0.85f, 0, 232,
                    0, 0, 0, 1, 0});
            // Each channel becomes an offset minus a fraction of itself. For example, white 255
            // becomes 235 − 0.88 × 255 ≈ 11 and black becomes 235, so dark text turns light
            // without reaching pure white; alpha is unchanged.
            img.setColorFilter(new ColorMatrixColorFilter(m));
            host.setBackgroundColor(0xFF161A1D);
        } else {
            img.clearColorFilter();
            host.setBackgroundColor(0xFFFFFFFF);
        }
    }

    /**
     * Bookmarks are stored as a string set of zero-based indexes, and entries that are not numbers
     * are skipped. A fresh HashSet is returned, so later edits never touch the set returned by
     * getStringSet, which SharedPreferences callers must not modify.
     */
    private static Set<Integer> loadBookmarks(android.content.SharedPreferences pref, String sourceId) {
        Set<Integer> set = new HashSet<>();
        Set<String> raw = pref.getStringSet("bm_" + sourceId, Collections.emptySet());
        if (raw == null) return set;
        for (String item : raw) {
            try { set.add(Integer.valueOf(Integer.parseInt(item))); } catch (NumberFormatException ignored) {}
        }
        return set;
    }

    /**
     * A new string set is built on every save instead of editing a stored one, so the preferences
     * see a changed value.
     */
    private static void saveBookmarks(android.content.SharedPreferences pref, String sourceId, Set<Integer> set) {
        Set<String> raw = new HashSet<>();
        for (Integer value : set) raw.add(String.valueOf(value));
        pref.edit().putStringSet("bm_" + sourceId, raw).apply();
    }

    /**
     * Lists bookmarks as buttons labelled with one-based pages in ascending order. A tap dismisses
     * the dialog and passes the zero-based index to jumpAction. An empty set shows only a message
     * and the close button.
     */
    private static void showBookmarksDialog(Context ctx, JazveTheme theme, Set<Integer> set, java.util.function.Consumer<Integer> jumpAction) {
        JazveViews ui = new JazveViews(ctx, theme);
        Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = ui.column();
        root.setBackground(SketchSurface.card(ctx, theme, 14f, 488));
        root.setPadding(ui.dp(18), ui.dp(16), ui.dp(18), ui.dp(16));
        root.addView(ui.text("صفحات نشان شده", 15f, true));
        if (set.isEmpty()) {
            TextView empty = ui.text("هنوز صفحه ای را نشان گذاری نکرده اید.", 13f, false);
            empty.setTextColor(theme.muted);
            root.addView(empty, ui.margin(10));
        } else {
            // A copy is sorted because the HashSet has no stable order.
            List<Integer> ordered = new ArrayList<>(set);
            Collections.sort(ordered);
            for (Integer page : ordered) {
                final int value = page.intValue();
                root.addView(ui.button("رفتن به صفحه " + (value + 1), false, () -> {
                    dialog.dismiss();
                    jumpAction.accept(Integer.valueOf(value));
                }), ui.margin(8));
            }
        }
        root.addView(ui.button("بستن", true, dialog::dismiss), ui.margin(12));
        dialog.setContentView(root);
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
    }

    /**
     * Asks for a one-based page, prefilled with the current one. Values out of range are clamped;
     * for example, 0 becomes 1 and 999 in a 40-page file becomes 40. Empty input, or digits too
     * long for an int, fail to parse and leave the dialog open.
     */
    private static void promptJumpPage(Context ctx, JazveTheme theme, int current, int total, java.util.function.Consumer<Integer> jumpAction) {
        JazveViews ui = new JazveViews(ctx, theme);
        Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = ui.column();
        root.setBackground(SketchSurface.card(ctx, theme, 14f, 405));
        root.setPadding(ui.dp(18), ui.dp(16), ui.dp(18), ui.dp(16));
        root.addView(ui.text("رفتن به صفحه (1 تا " + total + ")", 15f, true));
        EditText input = new EditText(ctx);
        // A numeric keyboard rules out letters, but the text is still parsed defensively below.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setText(String.valueOf(current));
        input.setTextColor(theme.ink);
        input.setPadding(ui.dp(12), ui.dp(10), ui.dp(12), ui.dp(10));
        input.setBackground(ui.bordered(theme.surface, theme.line, 1.2f, 10f));
        root.addView(input, ui.margin(10));
        LinearLayout row = ui.row();
        row.addView(ui.button("برو", true, () -> {
            try {
                int value = Integer.parseInt(input.getText().toString().trim());
                value = Math.max(1, Math.min(total, value));
                dialog.dismiss();
                jumpAction.accept(Integer.valueOf(value));
            } catch (NumberFormatException ignored) {
            }
        }), new LinearLayout.LayoutParams(0, -2, 1f));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
        lp.setMarginStart(ui.dp(8));
        row.addView(ui.button("لغو", false, dialog::dismiss), lp);
        root.addView(row, ui.margin(12));
        dialog.setContentView(root);
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
    }

    // کانتینر زوم دوانگشتی/دوضربه + حالت هایلایت (لمس دست را آزاد می‌گذارد)
    private static final class ZoomableContainer extends FrameLayout {
        /**
         * scale is the user's zoom in 0.4–3.2. layoutZoom is the part of it already realised by
         * shrinking cards. The child is scaled graphically by their ratio, so the two together
         * always show the same overall size.
         */
        private final ScaleGestureDetector scaleDetector;
        private final GestureDetector doubleTapDetector;
        private float scale = 1f;
        private float layoutZoom = 1f;
        /**
         * The pan offset in pixels is re-clamped in applyTransform, so the scaled child never
         * slides past its own edges.
         */
        private float tx = 0f;
        private float ty = 0f;
        private boolean panning = false;
        private float lastX;
        private float lastY;
        /**
         * When true, single-finger touches skip zoom, double-tap and pan so child overlays can
         * draw.
         */
        private boolean drawPassThrough = false;
        /**
         * onZoomChanged fires on each pinch step and onZoomEnded when a gesture finishes; the
         * viewer uses them to update the label and sync the card layout.
         */
        private Runnable onZoomChanged;
        private Runnable onZoomEnded;

        ZoomableContainer(Context context) {
            super(context);
            scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    // The scale factor multiplies into the clamped scale. Near or below 1 the pan
                    // is reset so the content is centred again.
                    scale = Math.max(0.4f, Math.min(3.2f, scale * detector.getScaleFactor()));
                    if (scale <= 1.02f) { tx = 0f; ty = 0f; }
                    applyTransform();
                    if (onZoomChanged != null) onZoomChanged.run();
                    return true;
                }

                @Override
                public void onScaleEnd(ScaleGestureDetector detector) {
                    // The final scale is reported once the pinch finishes.
                    if (onZoomEnded != null) onZoomEnded.run();
                }
            });
            doubleTapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent event) {
                    if (drawPassThrough) return false;
                    // Double tap jumps from about 1 to 1.85, or from any other scale back to 1 and
                    // centred. It is ignored while drawing.
                    if (scale > 1.15f || scale < 0.95f) { scale = 1f; tx = 0f; ty = 0f; }
                    else { scale = 1.85f; }
                    applyTransform();
                    if (onZoomEnded != null) onZoomEnded.run(); else if (onZoomChanged != null) onZoomChanged.run();
                    return true;
                }
            });
        }

        /**
         * The viewer sets this from the marker toggle.
         */
        void setPassThroughForDraw(boolean draw) { this.drawPassThrough = draw; }

        void setOnZoomChanged(Runnable r) { this.onZoomChanged = r; }

        void setOnZoomEnded(Runnable r) { this.onZoomEnded = r; }

        // تغییر ضریب چیدمان صفحه‌ها (بین 0.4 و 1)
        void setLayoutZoom(float z) {
            // Clamped to 0.4–1, then the transform is reapplied so the graphic scale shrinks by
            // the same amount the cards did.
            layoutZoom = Math.max(0.4f, Math.min(1f, z));
            applyTransform();
        }

        float getZoomScale() { return scale; }

        /**
         * Adds delta within 0.4–3.2 without firing callbacks; the caller syncs afterwards.
         */
        void stepZoom(float delta) {
            scale = Math.max(0.4f, Math.min(3.2f, scale + delta));
            if (scale <= 1.02f) { tx = 0f; ty = 0f; }
            applyTransform();
        }

        void resetZoom() {
            scale = 1f; tx = 0f; ty = 0f;
            applyTransform();
        }

        @Override
        protected void onSizeChanged(int w, int h, int ow, int oh) {
            super.onSizeChanged(w, h, ow, oh);
            // The pan bounds depend on this view's size, so they are recomputed on resize.
            applyTransform();
        }

        private void applyTransform() {
            // Only the first child is transformed; it is the page list.
            if (getChildCount() == 0) return;
            View child = getChildAt(0);
            // Example: before sync, a pinch to 0.6 with layoutZoom 1 gives gz 0.6. After sync sets
            // layoutZoom to 0.6, gz becomes 1, and the narrower cards keep the same visual size.
            float gz = Math.max(0.4f, scale / Math.max(0.4f, layoutZoom));
            float cz = Math.max(1f, gz);
            // The scale applies around the view centre, so overflow splits evenly. For example,
            // width 1000 at scale 2 allows a pan of ±500 px; at scale 1 or less, no pan is
            // allowed.
            float maxX = Math.max(0f, getWidth() * (cz - 1f) / 2f);
            float maxY = Math.max(0f, getHeight() * (cz - 1f) / 2f);
            tx = Math.max(-maxX, Math.min(maxX, tx));
            ty = Math.max(-maxY, Math.min(maxY, ty));
            child.setScaleX(gz);
            child.setScaleY(gz);
            child.setTranslationX(tx);
            child.setTranslationY(ty);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Two-finger gestures always reach the detectors, so pinch zoom still works in marker
            // mode.
            if (!drawPassThrough || event.getPointerCount() > 1) {
                scaleDetector.onTouchEvent(event);
                doubleTapDetector.onTouchEvent(event);
            }
            if (event.getPointerCount() > 1) {
                panning = false;
            } else if (!drawPassThrough && scale > 1.05f && event.getPointerCount() == 1) {
                // Drags pan the container only above 1.05× and outside marker mode. Every event is
                // still dispatched to the children afterwards.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        lastX = event.getX(); lastY = event.getY(); panning = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (!scaleDetector.isInProgress() && panning) {
                            tx += event.getX() - lastX; ty += event.getY() - lastY;
                            lastX = event.getX(); lastY = event.getY();
                            applyTransform();
                        } else if (!scaleDetector.isInProgress()) {
                            // A move with no recorded anchor, such as right after a pinch, sets
                            // the anchor instead of panning, so the content does not jump.
                            lastX = event.getX(); lastY = event.getY(); panning = true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        panning = false;
                        break;
                    default:
                        break;
                }
            }
            // Events always continue to the children, so list scrolling and overlay drawing still
            // receive them.
            return super.dispatchTouchEvent(event);
        }
    }

    // لایهٔ ترسیم هایلایت روی صفحهٔ رندرشده (مختصات نسبی به اندازهٔ نما)
    private static final class HighlightOverlayView extends View {
        /**
         * Strokes are drawn in translucent yellow with rounded caps; the width is 16dp scaled by
         * display density.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        /**
         * Points are stored as 0–1 fractions of this view's size, so strokes stay in place when
         * zoom or rotation resizes the card.
         */
        private List<List<float[]>> strokes;
        private List<float[]> activeStroke;
        private boolean drawEnabled = false;
        private Runnable onSaved;

        HighlightOverlayView(Context context) {
            super(context);
            paint.setColor(0x66FFD54F); // زرد نیمه‌شفاف
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(16f * context.getResources().getDisplayMetrics().density);
        }

        /**
         * Called on every row bind. It swaps in the page's shared stroke list, the marker flag and
         * a save callback, then redraws.
         */
        void bind(List<List<float[]>> strokes, boolean drawEnabled, Runnable onSaved) {
            this.strokes = strokes;
            this.drawEnabled = drawEnabled;
            this.onSaved = onSaved;
            invalidate();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Returning false while drawing is off lets touches fall through to the list and zoom
            // container.
            if (!drawEnabled || strokes == null || getWidth() <= 0 || getHeight() <= 0) return false;
            // Coordinates are normalised; for example, x = 243 in a 486 px wide view becomes 0.5.
            float nx = event.getX() / getWidth();
            float ny = event.getY() / getHeight();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // والد نباید لمس را در حین کشیدن برباید
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // Before this, requestDisallowInterceptTouchEvent stops ancestors such as the
                    // list from taking the gesture as a scroll mid-stroke.
                    activeStroke = new ArrayList<>();
                    activeStroke.add(new float[]{nx, ny});
                    // The stroke joins the shared list at once, so it draws live as soon as it has
                    // a second point.
                    strokes.add(activeStroke);
                    invalidate();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (activeStroke != null) {
                        activeStroke.add(new float[]{nx, ny});
                        invalidate();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    activeStroke = null;
                    // Every finished or cancelled stroke triggers a save of all the page's
                    // strokes.
                    if (onSaved != null) onSaved.run();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Nothing is drawn until a list is bound or while it is empty.
            if (strokes == null || strokes.isEmpty()) return;
            float w = getWidth(), h = getHeight();
            for (List<float[]> stroke : strokes) {
                // A stroke with one point, such as a tap, is never drawn; the same rule applies
                // when saving.
                if (stroke.size() < 2) continue;
                path.reset();
                // Fractions are scaled back by the current view size, so highlights follow the
                // card when it is resized.
                path.moveTo(stroke.get(0)[0] * w, stroke.get(0)[1] * h);
                for (int i = 1; i < stroke.size(); i++) {
                    path.lineTo(stroke.get(i)[0] * w, stroke.get(i)[1] * h);
                }
                canvas.drawPath(path, paint);
            }
        }
    }
}
