/*
 * Renders a note to HTML on a background thread, then turns it into up to three PNG page
 * thumbnails by loading the HTML into an off-screen WebView on the main thread, caching the images
 * in a directory keyed by the HTML. Jobs run one at a time: render queues a capture, next starts
 * it when none is active, and done tears down the WebView, reports the files and starts the
 * following job. The current field ties every callback and timeout to its WebView, so late
 * callbacks from a finished or closed capture return early. After close no further results are
 * delivered.
 */
package ir.jalderex.cornellnotes;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONObject;

final class JazvePreviewEngine {
    private final Activity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Runs note rendering, cache lookup and PNG writing in order on one thread, keeping disk and
     * HTML work off the main thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Pending capture jobs; they are added and started only from main-thread posts, as are the
     * changes to active and current.
     */
    private final ArrayDeque<Runnable> queue = new ArrayDeque<>();
    private boolean active;
    private boolean closed;
    private WebView current;

    JazvePreviewEngine(Activity activity) {
        this.activity = activity;
    }

    void render(JSONObject note, Consumer<List<File>> consumer) {
        if (closed) return;
        worker.execute(() -> {
            try {
                // A null note gives an empty id, which selects the Cornell presentation without
                // reading preferences or calling the note.
                String id = note == null ? "" : note.optString("archiveId");
                // A stored per-note choice under "presentation:" plus the id wins, falling back to
                // the note's own preferredPresentation value.
                NotePresentation presentation = id.isEmpty()
                        ? NotePresentation.CORNELL
                        : NotePresentation.read(activity.getSharedPreferences("notebook-workspace", Activity.MODE_PRIVATE)
                        .getString("presentation:" + id,
                                note.optString("preferredPresentation")));
                String html = CornellDocument.render(activity.getApplicationContext(), note, presentation);
                String key = KnowledgeSnapshot.hash(html);
                // Previews are cached per rendered document content
                File directory = new File(activity.getCacheDir(), "document-previews/v2-" + key);
                directory.mkdirs();
                List<File> cached = existing(directory);
                // The "complete" marker is written only after the last page, so a directory
                // holding only some pages is captured again.
                if (!cached.isEmpty() && new File(directory, "complete").isFile()) {
                    main.post(() -> {
                        if (!closed) consumer.accept(cached);
                    });
                    return;
                }
                // Queueing is posted to the main thread because the WebView and the queue are used
                // there.
                main.post(() -> {
                    queue.add(() -> capture(html, directory, consumer));
                    next();
                });
            } catch (Exception ignored) {
                // Any failure while rendering or checking the cache reports an empty list instead
                // of leaving the consumer waiting.
                main.post(() -> {
                    if (!closed) consumer.accept(Collections.emptyList());
                });
            }
        });
    }

    /**
     * Collects page-0 to page-2 files that exist and are non-empty, matching the three-page limit
     * used when capturing.
     */
    private List<File> existing(File directory) {
        List<File> files = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            File file = new File(directory, "page-" + i + ".png");
            if (file.isFile() && file.length() > 0) files.add(file);
        }
        return files;
    }

    private void next() {
        // The active flag keeps this at one capture at a time; done clears it and calls back here.
        if (active || queue.isEmpty() || closed || activity.isFinishing()) return;
        active = true;
        queue.remove().run();
    }

    private void capture(String html, File directory, Consumer<List<File>> consumer) {
        if (closed) {
            done(consumer, Collections.emptyList());
            return;
        }
        WebView web = new WebView(activity);
        current = web;
        web.setImportantForAccessibility(WebView.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        web.setFocusable(false);
        web.getSettings().setOffscreenPreRaster(true);
        web.setInitialScale(100);
        // Laid out off screen so it can render without being visible
        web.setTranslationX(-10_000);
        activity.addContentView(web, new ViewGroup.LayoutParams(794, 1123));
        // Twenty-second timeout: if this WebView is still current the job ends with no pages, and
        // if done already ran, current differs and nothing happens.
        main.postDelayed(() -> {
            if (current == web) done(consumer, Collections.emptyList());
        }, 20_000);
        LocalDocumentWebView.load(web, html, true, new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Font polling starts at attempt 0 only once the page has loaded.
                waitFonts(web, directory, consumer, 0);
            }
        });
    }

    private void waitFonts(WebView web, File directory, Consumer<List<File>> consumer, int attempt) {
        if (current != web || closed) return;
        web.evaluateJavascript("document.readyState==='complete'&&(!document.fonts||document.fonts.status==='loaded')",
                result -> {
                    if (current != web) return;
                    // Polls every 100 ms; after 50 failed checks (about 5 seconds) capture goes
                    // ahead anyway.
                    if (!"true".equals(result) && attempt < 50) {
                        main.postDelayed(() -> waitFonts(web, directory, consumer, attempt + 1), 100);
                        return;
                    }
                    // Waits until the loaded state has been drawn before measuring the view.
                    web.postVisualStateCallback(1, new WebView.VisualStateCallback() {
                        @Override
                        public void onComplete(long requestId) {
                            if (current != web) return;
                            int width = web.getWidth();
                            int height = web.getHeight();
                            if (width <= 0 || height <= 0) {
                                done(consumer, Collections.emptyList());
                                return;
                            }
                            // Scaled content height is never below the view height, so short
                            // content gives one page. With height 1123 and content 2500,
                            // ceil(2.23) gives 3; content of 5000 would give 5, capped at 3.
                            int contentHeight = Math.max(height,
                                    Math.round(web.getContentHeight() * web.getScale()));
                            int pages = Math.min(3,
                                    Math.max(1, (int) Math.ceil((double) contentHeight / height)));
                            capturePage(web, directory, consumer, 0, pages, new ArrayList<>());
                        }
                    });
                });
    }

    private void capturePage(WebView web, File directory, Consumer<List<File>> consumer,
                             int page, int pages, List<File> files) {
        if (current != web || closed) return;
        int width = web.getWidth();
        int height = web.getHeight();
        if (width <= 0 || height <= 0) {
            done(consumer, files);
            return;
        }
        // Each page is one view height further down; page 2 with height 1123 scrolls to 2246.
        web.scrollTo(0, height * page);
        // The id page plus 2 keeps these requests apart from id 1 used before the first page.
        web.postVisualStateCallback(page + 2, new WebView.VisualStateCallback() {
            @Override
            public void onComplete(long requestId) {
                if (current != web) return;
                int drawWidth = web.getWidth();
                int drawHeight = web.getHeight();
                if (drawWidth <= 0 || drawHeight <= 0) {
                    done(consumer, files);
                    return;
                }
                Bitmap bitmap = Bitmap.createBitmap(420, 594, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(Color.WHITE);
                // Fits the whole view into a 420 by 594 bitmap, and the translate offsets the
                // scroll so the visible page region lands at the origin.
                canvas.scale(420.0F / drawWidth, 594.0F / drawHeight);
                canvas.translate(-web.getScrollX(), -web.getScrollY());
                web.draw(canvas);
                worker.execute(() -> {
                    File output = new File(directory, "page-" + page + ".png");
                    boolean saved;
                    try (FileOutputStream stream = new FileOutputStream(output)) {
                        saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    } catch (Exception error) {
                        saved = false;
                    } finally {
                        // The bitmap is recycled whether or not compression or the file write
                        // succeeded.
                        bitmap.recycle();
                    }
                    // A partially written page must not be picked up from the cache
                    if (!saved) output.delete();
                    boolean stored = saved;
                    main.post(() -> {
                        if (current != web) return;
                        // A page that failed to save is left out, but the remaining pages are
                        // still captured.
                        if (stored) files.add(output);
                        int next = page + 1;
                        if (next < pages) {
                            capturePage(web, directory, consumer, next, pages, files);
                        } else {
                            try {
                                // A failure to create the marker is ignored; the pages are still
                                // delivered, only the next request will capture them again.
                                if (files.size() == pages) new File(directory, "complete").createNewFile();
                            } catch (Exception ignored) {
                            }
                            done(consumer, files);
                        }
                    });
                });
            }
        });
    }

    /**
     * Clears current before destroying the WebView so any pending callback or timeout for it
     * returns early, then frees the queue for the next job.
     */
    private void done(Consumer<List<File>> consumer, List<File> files) {
        WebView web = current;
        current = null;
        if (web != null) {
            if (web.getParent() instanceof ViewGroup) ((ViewGroup) web.getParent()).removeView(web);
            web.destroy();
        }
        active = false;
        // After close the consumer is not called, though the WebView is still torn down.
        if (!closed) consumer.accept(files);
        next();
    }

    void close() {
        // Setting closed stops render, capture, waitFonts and next from starting further work;
        // shutdownNow also interrupts the worker.
        closed = true;
        queue.clear();
        WebView web = current;
        current = null;
        if (web != null) {
            if (web.getParent() instanceof ViewGroup) ((ViewGroup) web.getParent()).removeView(web);
            web.destroy();
        }
        worker.shutdownNow();
    }
}
