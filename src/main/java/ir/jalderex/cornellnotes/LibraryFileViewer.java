/*
 * Opens study-library files inside the app: PDFs, Office documents and text files get in-app
 * viewers, and any other type goes to an outside app through a chooser. Library entries not yet
 * cached are downloaded first, on a background thread, while a cancellable progress dialog is
 * shown. The download tries each library base URL in turn and writes through a temporary file. The
 * result is posted back to the main thread. From there, dispatchOpenFile picks a viewer by the
 * file extension, or it saves the file to the device's Downloads folder. Each method that touches
 * the UI first checks isContextDead, so no dialog is shown on a finishing Activity.
 */
package ir.jalderex.cornellnotes;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

/**
 * Holds only static helpers. Callers pass the Context and theme into every call, and no state is
 * kept between calls apart from the main-thread handler.
 */
final class LibraryFileViewer {
    /**
     * Handler on the main looper. Download and parsing threads use it to post their results back,
     * because views and dialogs may only be touched on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private LibraryFileViewer() {}

    /**
     * اگر context تهی باشد یا اکتیویتی پشت آن در حال بسته شدن/نابود شده باشد true برمی‌گرداند.
     */
    private static boolean isContextDead(Context ctx) {
        // A null context counts as dead, so every public entry point returns at once when given
        // null.
        if (ctx == null) return true;
        Context inner = ctx;
        // Unwraps ContextWrapper layers until an Activity is found. For example, a
        // ContextThemeWrapper around an Activity reports that Activity's finishing or destroyed
        // state.
        while (inner instanceof ContextWrapper) {
            if (inner instanceof Activity) {
                Activity a = (Activity) inner;
                return a.isFinishing() || a.isDestroyed();
            }
            Context base = ((ContextWrapper) inner).getBaseContext();
            // Stops if the chain ends or points to itself, which avoids an endless loop on a
            // wrapper whose base is itself.
            if (base == null || base == inner) break;
            inner = base;
        }
        if (inner instanceof Activity) {
            Activity a = (Activity) inner;
            return a.isFinishing() || a.isDestroyed();
        }
        // A context with no Activity behind it, such as the application context, is never treated
        // as dead.
        return false;
    }

    /**
     * Dismisses a dialog only if it is still showing. It swallows the exceptions Android throws
     * when the dialog's window is already detached, for example after its Activity has gone.
     */
    private static void safeDismiss(Dialog d) {
        if (d == null) return;
        try {
            if (d.isShowing()) d.dismiss();
        } catch (IllegalArgumentException | WindowManager.BadTokenException ignored) {}
    }

    /**
     * Takes the extension from the file name, or else uses the fallback. For "Notes.PDF" it
     * returns "pdf". For ".bashrc" (dot at index 0) or "file." (dot at the end) it uses the
     * fallback, lower-cased, and a null fallback gives "".
     */
    private static String fileExtOrDefault(File file, String fallback) {
        if (file != null) {
            String n = file.getName();
            int d = n.lastIndexOf('.');
            if (d > 0 && d < n.length() - 1) {
                return n.substring(d + 1).toLowerCase(Locale.ROOT);
            }
        }
        return fallback == null ? "" : fallback.toLowerCase(Locale.ROOT);
    }

    /**
     * Wraps a plain file from disk in a SourceEntry so it can use the same viewer path as library
     * entries. The call does nothing if the context is dead or the path is not a regular file.
     */
    static void openLocalFile(Context context, JazveTheme theme, String displayTitle, File file, BiConsumer<String, String> onUseAsSource) {
        if (isContextDead(context) || file == null || !file.isFile()) return;
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // A name with no dot, or a dot only at index 0, is treated as a PDF. A trailing dot gives
        // an empty extension here, but dispatchOpenFile re-derives it through fileExtOrDefault.
        String ext = dot > 0 ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : "pdf";
        // The id is the hex of the absolute path's hashCode, so the same path always gets the same
        // id. That id also becomes the shared file name in openWithExternalApp.
        String id = Integer.toHexString(file.getAbsolutePath().hashCode());
        String title = (displayTitle != null && !displayTitle.isEmpty()) ? displayTitle : name;
        AcademicVault.SourceEntry entry = new AcademicVault.SourceEntry(
                id, title, "local", "فایل محلی", "handout", ext, 1, file.length(), name, "", false, Collections.emptyList());
        dispatchOpenFile(context, theme, entry, file, onUseAsSource);
    }

    /**
     * A cached entry opens at once. Otherwise it is downloaded first, and the viewer opens only if
     * the download succeeds.
     */
    static void openSource(Context context, JazveTheme theme, AcademicVault.SourceEntry entry,
                           BiConsumer<String, String> onUseAsSource,
                           Runnable onNeedNetwork) {
        if (isContextDead(context) || entry == null) return;
        if (AcademicVault.isCached(context, entry)) {
            File file = AcademicVault.resolveOpenFile(context, entry);
            dispatchOpenFile(context, theme, entry, file, onUseAsSource);
            return;
        }
        downloadAndOpen(context, theme, entry, downloaded -> {
            // Runs onNeedNetwork only after a successful download, just before the viewer opens.
            // It never runs for cached entries or for failed downloads.
            if (onNeedNetwork != null) onNeedNetwork.run();
            dispatchOpenFile(context, theme, entry, downloaded, onUseAsSource);
        });
    }

    /** دانلود فایل به کش و ذخیرهٔ عمومی گوشی (پوشهٔ Downloads) */
    static void downloadToDevice(Context context, JazveTheme theme, AcademicVault.SourceEntry entry,
                                 Runnable onNeedNetwork) {
        if (isContextDead(context) || entry == null) return;
        // A cached copy is saved straight to Downloads with no network access. Its extension comes
        // from the cached file name, falling back to entry.ext.
        if (AcademicVault.isCached(context, entry)) {
            File file = AcademicVault.resolveOpenFile(context, entry);
            OfficeSuiteChrome.saveToDeviceDownloads(context, file, entry.title, fileExtOrDefault(file, entry.ext));
            return;
        }
        downloadAndOpen(context, theme, entry, downloaded -> {
            if (onNeedNetwork != null) onNeedNetwork.run();
            // Saves the same target file that downloadAndOpen checked. It is reached only when the
            // file exists and is larger than 64 bytes.
            OfficeSuiteChrome.saveToDeviceDownloads(context, downloaded, entry.title,
                    fileExtOrDefault(downloaded, entry.ext));
        });
    }

    /**
     * Shows a progress dialog and fetches the entry into its cache file on a worker thread.
     * onReady is called on the main thread only on success. On failure an error dialog with a
     * retry option is shown, and the retry calls this method again with the same onReady.
     */
    private static void downloadAndOpen(Context context, JazveTheme theme, AcademicVault.SourceEntry entry, Consumer<File> onReady) {
        if (isContextDead(context)) return;
        JazveViews views = new JazveViews(context, theme);
        android.app.Dialog dialog = new android.app.Dialog(context);
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        LinearLayout box = views.column();
        box.setBackground(SketchSurface.card(context, theme, 18f, 811));
        box.setPadding(views.dp(20), views.dp(18), views.dp(20), views.dp(16));
        TextView title = views.text("دریافت فایل از کتابخانه...", 16, true);
        TextView sub = views.text(entry.title, 13, false);
        sub.setTextColor(theme.muted);
        ProgressBar bar = new ProgressBar(context);
        bar.setIndeterminate(true);
        box.addView(title);
        box.addView(sub, views.margin(6));
        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(-2, -2);
        barLp.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        barLp.topMargin = views.dp(14);
        box.addView(bar, barLp);
        // Shared between the dialog and the worker thread. fetchWithFallback checks it before each
        // base URL and after each buffer read, so cancelling stops the transfer at the next check
        // rather than at once.
        AtomicBoolean cancelled = new AtomicBoolean(false);
        Button cancel = views.button("انصراف", false, () -> {
            // Sets the flag itself, because dismissing the dialog through safeDismiss does not
            // fire the OnCancelListener below.
            cancelled.set(true);
            safeDismiss(dialog);
        });
        LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(-1, -2);
        cancelLp.topMargin = views.dp(14);
        box.addView(cancel, cancelLp);
        dialog.setContentView(box);
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCancelable(true);
        // Covers the back button and outside taps, which cancel the dialog rather than just
        // dismissing it.
        dialog.setOnCancelListener(d -> cancelled.set(true));
        // Checked again because building the dialog may outlast the Activity. If show() fails on a
        // dead window, the download never starts.
        if (isContextDead(context)) return;
        try {
            dialog.show();
        } catch (IllegalArgumentException | WindowManager.BadTokenException e) {
            return;
        }
        // در صورت وجود از applicationContext استفاده می‌شود؛ اگر null بود همان context
        final Context dlCtx = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The cache target is resolved on the calling thread. The worker writes to target plus
        // ".tmp", and target itself is replaced only once a body has been fully received.
        File target = AcademicVault.cachedLocalFile(dlCtx, entry);
        // The same relative path is appended to every base URL that fetchWithFallback tries.
        String path = "/v1/library/file/" + entry.id;
        new Thread(() -> {
            List<String> bases = AcademicVault.libraryBaseUrls(dlCtx);
            String err = fetchWithFallback(dlCtx, bases, path, target, cancelled);
            MAIN.post(() -> {
                safeDismiss(dialog);
                // Once cancelled, or after the Activity is gone, the result is dropped silently.
                // This covers a "cancelled" error string too, so it is never shown to the user.
                if (cancelled.get() || isContextDead(context)) return;
                // Success needs a null error and a file of more than 64 bytes. A file that is
                // present but tiny still goes to the error dialog.
                if (err == null && target.isFile() && target.length() > 64) {
                    onReady.accept(target);
                } else {
                    showDownloadError(context, theme, entry, err, onReady);
                }
            });
        }, "lib-fetch-" + entry.id).start();
    }

    /**
     * Tries each base URL in order and returns null on the first complete download. Otherwise it
     * returns a message for the last failure. With an empty base list it returns the default
     * unreachable-server message. A cancel returns the literal "cancelled".
     */
    private static String fetchWithFallback(Context context, List<String> bases, String path, File target, AtomicBoolean cancelled) {
        if (target.getParentFile() != null && !target.getParentFile().isDirectory()) {
            target.getParentFile().mkdirs();
        }
        // The body first goes to a sibling ".tmp" file, so target never holds a partly written
        // download from this method.
        File tmp = new File(target.getParentFile(), target.getName() + "." + Thread.currentThread().getId() + ".tmp");
        final Context appCtx = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        JazveSocialClient net = new JazveSocialClient(appCtx);
        String primary = net.endpoint();
        String authToken = net.activeToken();
        String lastError = "ارتباط با سرور کتابخانه برقرار نشد";
        for (String base : bases) {
            if (cancelled.get()) return "cancelled";
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(base + path).openConnection();
                // Redirects are not followed, so a 301 or 302 counts as a non-200 failure and the
                // next base URL is tried.
                conn.setInstanceFollowRedirects(false);
                // A 5 s connect timeout lets an unreachable base give way quickly to the next one.
                // The 45 s read timeout allows for large files.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(45000);
                conn.setRequestMethod("GET");
                // توکن و SSL مخصوص فقط برای سرور اصلی
                if (!primary.isEmpty() && base.equals(primary)) {
                    if (conn instanceof HttpsURLConnection) {
                        ((HttpsURLConnection) conn).setSSLSocketFactory(net.socketFactoryForEndpoint());
                    }
                    if (!authToken.isEmpty()) {
                        conn.setRequestProperty("Authorization", "Bearer " + authToken);
                    }
                }
                int code = conn.getResponseCode();
                // Any status but 200 records "HTTP <code>" as the last error and moves on. If
                // every base fails, the last code tried is the one reported.
                if (code != HttpURLConnection.HTTP_OK) {
                    lastError = "پاسخ سرور: HTTP " + code;
                    continue;
                }
                long written = 0;
                try (InputStream in = new BufferedInputStream(conn.getInputStream());
                     FileOutputStream out = new FileOutputStream(tmp)) {
                    byte[] buf = new byte[32 * 1024];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        // A cancel mid-stream deletes the temporary file before returning, so no
                        // partial data is left under the .tmp name.
                        if (cancelled.get()) { tmp.delete(); return "cancelled"; }
                        out.write(buf, 0, n);
                        written += n;
                    }
                    out.flush();
                    // A body of 64 bytes or fewer is rejected and the next base is tried. This
                    // matches the size check in downloadAndOpen.
                    if (written <= 64) { lastError = "فایل دریافتی ناقص بود"; tmp.delete(); continue; }
                }
                // The existing target is deleted first because File.renameTo onto an existing file
                // behaves differently across platforms.
                if (target.exists()) {
                    target.delete();
                }
                // جابجایی بدون کپی؛ اگر موفق نشد، کپی و بررسی اندازه
                if (!tmp.renameTo(target)) {
                    try (InputStream in = new BufferedInputStream(new FileInputStream(tmp))) {
                        try (FileOutputStream out = new FileOutputStream(target)) {
                            byte[] b = new byte[32 * 1024];
                            int n;
                            while ((n = in.read(b)) != -1) {
                                out.write(b, 0, n);
                            }
                            out.flush();
                        }
                    }
                    tmp.delete();
                    if (!target.isFile() || target.length() != written) {
                        lastError = "فایل دریافتی ناقص بود";
                        continue;
                    }
                }
                return null;
            } catch (Exception e) {
                lastError = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                tmp.delete();
            } finally {
                // Runs on every path, including success and cancel, so each connection is released
                // before the next base is tried.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        return lastError;
    }

    /**
     * Error dialog with the failure reason. A null reason shows as unknown. Retry dismisses this
     * dialog and starts a fresh downloadAndOpen with a new cancel flag, and Close just dismisses
     * it.
     */
    private static void showDownloadError(Context context, JazveTheme theme, AcademicVault.SourceEntry entry,
                                          String reason, Consumer<File> onReady) {
        if (isContextDead(context)) return;
        JazveViews views = new JazveViews(context, theme);
        android.app.Dialog dialog = new android.app.Dialog(context);
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        LinearLayout box = views.column();
        box.setBackground(SketchSurface.card(context, theme, 18f, 912));
        box.setPadding(views.dp(18), views.dp(16), views.dp(18), views.dp(16));
        TextView title = views.text("سرور کتابخانه در دسترس نیست", 16, true);
        title.setTextColor(theme.danger);
        box.addView(title);
        TextView body = views.text(
                "برای باز کردن فایل «" + entry.title + "» باید سرور کتابخانه روشن باشد یا فایل قبلاً روی گوشی ذخیره شده باشد.\n\n"
                        + "جزئیات: " + (reason == null ? "نامشخص" : reason), 13, false);
        body.setTextColor(theme.muted);
        box.addView(body, views.margin(8));
        LinearLayout actions = views.row();
        actions.addView(views.button("تلاش مجدد", true, () -> {
            safeDismiss(dialog);
            if (isContextDead(context)) return;
            downloadAndOpen(context, theme, entry, onReady);
        }), new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams closeLp = new LinearLayout.LayoutParams(0, -2, 1);
        closeLp.setMarginStart(views.dp(8));
        actions.addView(views.button("بستن", false, () -> safeDismiss(dialog)), closeLp);
        box.addView(actions, views.margin(14));
        dialog.setContentView(box);
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        if (isContextDead(context)) return;
        try {
            dialog.show();
        } catch (IllegalArgumentException | WindowManager.BadTokenException ignored) {}
    }

    /**
     * Chooses a viewer by extension, taken from the file name or else entry.ext. The outside-app
     * opener is passed to each viewer as a fallback it can offer.
     */
    private static void dispatchOpenFile(Context context, JazveTheme theme, AcademicVault.SourceEntry entry, File file, BiConsumer<String, String> onUseAsSource) {
        if (isContextDead(context)) return;
        String ext = fileExtOrDefault(file, entry.ext);
        Runnable externalOpener = () -> openWithExternalApp(context, entry, file);

        // ⭐ PDF → ویور PDF
        if ("pdf".equals(ext)) {
            ProPdfViewerDialog.show(context, theme, entry, file, onUseAsSource, externalOpener);
            return;
        }
        // ⭐ PPTX/PPSX → پلیر پاورپوینت
        if (("pptx".equals(ext) || "ppsx".equals(ext)) && OfficeNativeEngine.isAvailable()) {
            PptxPlayerDialog.show(context, theme, entry, file, onUseAsSource, externalOpener);
            return;
        }
        // ⭐ XLSX/XLS → ویور اکسل
        if (("xlsx".equals(ext) || "xls".equals(ext)) && OfficeNativeEngine.isAvailable()) {
            XlsxViewerDialog.show(context, theme, entry, file, onUseAsSource, externalOpener);
            return;
        }
        // ⭐ DOCX → ویور ورد
        if ("docx".equals(ext) && OfficeNativeEngine.isAvailable()) {
            DocxViewerDialog.show(context, theme, entry, file, onUseAsSource, externalOpener);
            return;
        }
        // * دیگر فرمت های متنی / متنی سبک (txt, csv و...) -> fallback on classic structured docs
        if (("pptx".equals(ext) || "ppsx".equals(ext) || "xlsx".equals(ext)
                || "docx".equals(ext) || "txt".equals(ext) || "csv".equals(ext))) {
            openStructuredDocDialog(context, theme, entry, file, onUseAsSource);
            return;
        }
        // سایر فرمت‌ها → برنامه بیرونی
        openWithExternalApp(context, entry, file);
    }

    /**
     * Built-in PDF viewer. It renders one page at a time into a bitmap and has zoom chips, page
     * navigation and jump-to-page. If the PDF cannot be opened, it shows a toast and falls back to
     * an outside app.
     */
    private static void openPdfDialog(Context context, JazveTheme theme, AcademicVault.SourceEntry entry, File file, BiConsumer<String, String> onUseAsSource) {
        if (isContextDead(context)) return;
        ParcelFileDescriptor descriptor;
        PdfRenderer renderer;
        try {
            descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(descriptor);
        } catch (Exception error) {
            Toast.makeText(context, "در حال باز کردن PDF با نمایشگر بیرونی...", Toast.LENGTH_SHORT).show();
            openWithExternalApp(context, entry, file);
            return;
        }
        // At least 1, so the clamping and the "page X of N" text stay valid even when the renderer
        // reports zero pages.
        int pageCount = Math.max(1, renderer.getPageCount());
        // Single-element arrays give the lambdas below shared, changeable state for the page
        // index, zoom and shown bitmap.
        int[] currentPage = {0};
        float[] zoom = {1f};
        Bitmap[] currentBitmap = {null};

        JazveViews views = new JazveViews(context, theme);
        android.app.Dialog dialog = new android.app.Dialog(context);
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        LinearLayout box = views.column();

        box.addView(CalculatorUiKit.buildTopBar(views, theme, entry.title,
                "بستن", () -> safeDismiss(dialog),
                "اپ بیرونی", JazveIcon.Kind.FOLDER_OPEN,
                () -> openWithExternalApp(context, entry, file),
                () -> safeDismiss(dialog)),
                new LinearLayout.LayoutParams(-1, -2));

        LinearLayout toolbar = views.row();
        toolbar.setPadding(views.dp(14), views.dp(6), views.dp(14), views.dp(6));
        TextView pageInfo = views.text("", 13, true);
        pageInfo.setPadding(views.dp(10), views.dp(6), views.dp(10), views.dp(6));
        pageInfo.setBackground(SketchSurface.card(context, theme, 10f, 41));

        TextView zoom100 = makeSmallChip(context, views, theme, "۱۰۰٪");
        TextView zoom150 = makeSmallChip(context, views, theme, "۱۵۰٪");
        TextView zoom200 = makeSmallChip(context, views, theme, "۲۰۰٪");
        toolbar.addView(pageInfo, new LinearLayout.LayoutParams(-2, -2));
        toolbar.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1));
        toolbar.addView(zoom100, wrapMarginStart(views, 4));
        toolbar.addView(zoom150, wrapMarginStart(views, 4));
        toolbar.addView(zoom200, wrapMarginStart(views, 4));
        box.addView(toolbar, new LinearLayout.LayoutParams(-1, -2));

        // صحنه نمایش صفحه (داخل یک ImageView + ScrollView)
        ImageView pageView = new ImageView(context);
        pageView.setAdjustViewBounds(true);
        pageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        pageView.setBackgroundColor(Color.WHITE);
        FrameLayout frame = new FrameLayout(context);
        frame.setPadding(views.dp(8), views.dp(8), views.dp(8), views.dp(8));
        frame.setBackground(SketchSurface.card(context, theme, 10f, 55));
        frame.addView(pageView, new FrameLayout.LayoutParams(-2, -2, android.view.Gravity.CENTER));
        HorizontalScrollView hScroll = new HorizontalScrollView(context);
        hScroll.setFillViewport(true);
        hScroll.addView(frame, new FrameLayout.LayoutParams(-1, -2));
        ScrollView vScroll = new ScrollView(context);
        vScroll.setFillViewport(true);
        vScroll.addView(hScroll, new FrameLayout.LayoutParams(-1, -2));
        box.addView(vScroll, new LinearLayout.LayoutParams(-1, 0, 1));

        // نوار پایین: جابه‌جایی صفحه و افزودن به جزوه
        LinearLayout footer = views.row();
        footer.setPadding(views.dp(14), views.dp(8), views.dp(14), views.dp(12));
        // Created with empty actions because renderPage does not exist yet. The real click
        // listeners are attached further down with setOnClickListener.
        View prev = views.button("صفحه قبل", false, () -> {});
        View next = views.button("صفحه بعد", true, () -> {});
        footer.addView(prev, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams nextLp = new LinearLayout.LayoutParams(0, -2, 1);
        nextLp.setMarginStart(views.dp(8));
        footer.addView(next, nextLp);
        if (onUseAsSource != null) {
            Button use = views.button("افزودن به جزوه", false, () -> {
                // The stored reference uses a 1-based page number. For example, index 2 of 10 is
                // recorded as page 3 of 10.
                String reference = LessonText.display("مرجع PDF: «"+entry.title+"» (صفحه "+(currentPage[0] + 1)+" از "+pageCount+")");
                onUseAsSource.accept(entry.title, reference);
                Toast.makeText(context, "مرجع صفحه جاری برای جزوه ثبت شد", Toast.LENGTH_SHORT).show();
            });
            LinearLayout.LayoutParams useLp = new LinearLayout.LayoutParams(-2, -2);
            useLp.setMarginStart(views.dp(8));
            footer.addView(use, useLp);
        }
        box.addView(footer, new LinearLayout.LayoutParams(-1, -2));

        // A chip counts as selected when the zoom is within 0.05 of its value. Only the three
        // preset zooms are ever set, so exactly one chip is highlighted.
        Runnable refreshZoomUi = () -> {
            styleSmallChip(zoom100, theme, Math.abs(zoom[0] - 1f) < 0.05f, context);
            styleSmallChip(zoom150, theme, Math.abs(zoom[0] - 1.5f) < 0.05f, context);
            styleSmallChip(zoom200, theme, Math.abs(zoom[0] - 2f) < 0.05f, context);
        };
        // Clamps the page index into [0, pageCount-1] and updates the label and button states. It
        // then renders that page to a new bitmap sized from the screen width and zoom.
        Runnable renderPage = () -> {
            refreshZoomUi.run();
            int targetIndex = Math.max(0, Math.min(pageCount - 1, currentPage[0]));
            currentPage[0] = targetIndex;
            pageInfo.setText(LessonText.display("صفحه " + (targetIndex + 1) + " از " + pageCount));
            prev.setEnabled(targetIndex > 0);
            prev.setAlpha(targetIndex > 0 ? 1f : 0.45f);
            next.setEnabled(targetIndex < pageCount - 1);
            next.setAlpha(targetIndex < pageCount - 1 ? 1f : 0.45f);
            // The try-with-resources closes the page before another is opened, because PdfRenderer
            // allows only one open page at a time.
            try (PdfRenderer.Page page = renderer.openPage(targetIndex)) {
                int vw = context.getResources().getDisplayMetrics().widthPixels - views.dp(56);
                // Width is the screen width minus 56 dp, times the zoom, kept between 480 and 2400
                // px. At 1000 px usable width and zoom 1.5, that gives 1500.
                int baseWidth = Math.max(480, Math.round(vw * zoom[0]));
                int cap = 2400;
                baseWidth = Math.min(baseWidth, cap);
                // Height follows the page's aspect ratio, with at least 320 px. A 612×792 page at
                // 1500 px wide gives round(1500 × 1.294) = 1941.
                int scaledHeight = Math.max(320, Math.round(baseWidth * ((float) page.getHeight() / Math.max(1, page.getWidth()))));
                Bitmap bmp = Bitmap.createBitmap(baseWidth, scaledHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmp);
                // Fills the bitmap with white first, so transparent page areas show as white.
                canvas.drawColor(Color.WHITE);
                page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                Bitmap old = currentBitmap[0];
                currentBitmap[0] = bmp;
                pageView.setImageBitmap(bmp);
                pageView.setLayoutParams(new FrameLayout.LayoutParams(baseWidth, scaledHeight, android.view.Gravity.CENTER));
                vScroll.scrollTo(0, 0);
                // The old bitmap is recycled only after the ImageView holds the new one, so the
                // view never draws a recycled bitmap.
                if (old != null && !old.isRecycled()) old.recycle();
            } catch (Throwable ignored) {}
        };

        prev.setOnClickListener(v -> {
            JazveMotion.hapticTap(v);
            if (currentPage[0] > 0) { currentPage[0]--; renderPage.run(); }
        });
        next.setOnClickListener(v -> {
            JazveMotion.hapticTap(v);
            if (currentPage[0] < pageCount - 1) { currentPage[0]++; renderPage.run(); }
        });
        zoom100.setOnClickListener(v -> { zoom[0] = 1f; renderPage.run(); });
        zoom150.setOnClickListener(v -> { zoom[0] = 1.5f; renderPage.run(); });
        zoom200.setOnClickListener(v -> { zoom[0] = 2f; renderPage.run(); });
        // Tapping the page label opens the jump prompt with the 1-based page number. The value it
        // returns is converted back to a 0-based index.
        pageInfo.setOnClickListener(v -> promptJumpPage(context, theme, currentPage[0] + 1, pageCount, value -> {
            currentPage[0] = value - 1; renderPage.run();
        }));

        // Releases the bitmap, renderer and file descriptor when the dialog closes. The renderer
        // must be closed before its descriptor.
        dialog.setOnDismissListener(d -> {
            if (currentBitmap[0] != null && !currentBitmap[0].isRecycled()) {
                currentBitmap[0].recycle();
                currentBitmap[0] = null;
            }
            try { renderer.close(); } catch (Exception ignored) {}
            try { descriptor.close(); } catch (Exception ignored) {}
        });

        // Renders the first page before the dialog is shown, so it opens with content.
        renderPage.run();
        // If the dialog can never be shown, its dismiss listener will not fire, so the same
        // cleanup runs here by hand.
        if (isContextDead(context)) {
            if (currentBitmap[0] != null && !currentBitmap[0].isRecycled()) {
                currentBitmap[0].recycle();
                currentBitmap[0] = null;
            }
            try { renderer.close(); } catch (Exception ignored) {}
            try { descriptor.close(); } catch (Exception ignored) {}
            return;
        }
        try {
            CalculatorUiKit.finalizeDialog(dialog, box, theme);
        } catch (IllegalArgumentException | WindowManager.BadTokenException ignored) {
            if (currentBitmap[0] != null && !currentBitmap[0].isRecycled()) {
                currentBitmap[0].recycle();
                currentBitmap[0] = null;
            }
            try { renderer.close(); } catch (Exception ignored2) {}
            try { descriptor.close(); } catch (Exception ignored2) {}
        }
    }

    /**
     * Asks for a 1-based page number. Values are clamped to [1, pageCount], so 0 becomes 1 and 999
     * in a 20-page file becomes 20. Non-numeric input leaves the dialog open and calls nothing.
     */
    private static void promptJumpPage(Context context, JazveTheme theme, int currentPage, int pageCount, Consumer<Integer> consumer) {
        if (isContextDead(context)) return;
        JazveViews views = new JazveViews(context, theme);
        android.app.Dialog dialog = new android.app.Dialog(context);
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        LinearLayout box = views.column();
        box.setBackground(SketchSurface.card(context, theme, 16f, 405));
        box.setPadding(views.dp(18), views.dp(16), views.dp(18), views.dp(16));
        box.addView(views.text("رفتن به صفحه (۱ تا "+pageCount+")", 15, true));
        EditText edit = new EditText(context);
        edit.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        edit.setText(String.valueOf(currentPage));
        edit.setTextColor(theme.ink);
        edit.setPadding(views.dp(12), views.dp(10), views.dp(12), views.dp(10));
        edit.setBackground(views.bordered(theme.surface, theme.line, 1.2f, 12));
        box.addView(edit, views.margin(10));
        LinearLayout row = views.row();
        row.addView(views.button("برو", true, () -> {
            try {
                int value = Integer.parseInt(edit.getText().toString().trim());
                value = Math.max(1, Math.min(pageCount, value));
                safeDismiss(dialog);
                // The dialog is dismissed before the callback, so re-rendering happens with the
                // prompt already closed.
                consumer.accept(value);
            } catch (NumberFormatException ignored) {}
        }), new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(0, -2, 1);
        cancelLp.setMarginStart(views.dp(8));
        row.addView(views.button("لغو", false, () -> safeDismiss(dialog)), cancelLp);
        box.addView(row, views.margin(12));
        dialog.setContentView(box);
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        if (isContextDead(context)) return;
        try {
            dialog.show();
        } catch (IllegalArgumentException | WindowManager.BadTokenException ignored) {}
    }

    /**
     * Shows a dialog at once and extracts text parts on a background thread. It then fills the
     * dialog with one card per part, each with copy and add-to-notes actions.
     */
    private static void openStructuredDocDialog(Context context, JazveTheme theme, AcademicVault.SourceEntry entry, File file, BiConsumer<String, String> onUseAsSource) {
        if (isContextDead(context)) return;
        JazveViews views = new JazveViews(context, theme);
        android.app.Dialog dialog = new android.app.Dialog(context);
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        LinearLayout box = views.column();

        box.addView(CalculatorUiKit.buildTopBar(views, theme, entry.title,
                "بستن", () -> safeDismiss(dialog),
                "اپ بیرونی", JazveIcon.Kind.FOLDER_OPEN,
                () -> openWithExternalApp(context, entry, file),
                () -> safeDismiss(dialog)),
                new LinearLayout.LayoutParams(-1, -2));

        LinearLayout topRow = views.row();
        topRow.setPadding(views.dp(14), views.dp(6), views.dp(14), views.dp(6));
        TextView hint = views.text("در حال باز کردن بخش های فایل...", 12, false);
        hint.setTextColor(theme.muted);
        topRow.addView(hint, new LinearLayout.LayoutParams(0, -2, 1));
        box.addView(topRow, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout contentColumn = views.column();
        contentColumn.setPadding(views.dp(14), views.dp(4), views.dp(14), views.dp(20));
        ScrollView vScroll = new ScrollView(context);
        vScroll.setFillViewport(true);
        vScroll.addView(contentColumn, new FrameLayout.LayoutParams(-1, -2));
        box.addView(vScroll, new LinearLayout.LayoutParams(-1, 0, 1));

        // If the dialog cannot be shown, returns before starting the parse thread, so no work is
        // done for a window that will never appear.
        try { CalculatorUiKit.finalizeDialog(dialog, box, theme); } catch (IllegalArgumentException | WindowManager.BadTokenException ignored) { return; }

        String ext = fileExtOrDefault(file, entry.ext);
        // Label for each part: spreadsheet sheet for xlsx, slide for pptx or ppsx, and a generic
        // section for everything else.
        String noun = "xlsx".equalsIgnoreCase(ext) ? "برگه اکسل" : ("pptx".equalsIgnoreCase(ext) || "ppsx".equalsIgnoreCase(ext) ? "اسلاید" : "بخش");
        final String thName = "doc-parse-" + entry.id;
        new Thread(() -> {
            List<NotebookDocumentText.Part> parts = null;
            // A parse exception leaves parts null. That takes the same path as an empty result and
            // shows the image-only notice.
            try { parts = NotebookDocumentText.readFile(file); } catch (Exception ignored) {}
            final List<NotebookDocumentText.Part> fParts = parts;
            MAIN.post(() -> {
                // Drops the result if the Activity is gone or the user closed the dialog while the
                // file was being parsed.
                if (isContextDead(context) || !dialog.isShowing()) return;
                contentColumn.removeAllViews();
                if (fParts == null || fParts.isEmpty()) {
                    hint.setText(LessonText.display("اسلایدها یا صفحات این فایل تصویری هستند."));
                    LinearLayout imgNotice = views.column();
                    imgNotice.setBackground(SketchSurface.dashed(context, theme.surface, theme.line, 16f));
                    imgNotice.setPadding(views.dp(16), views.dp(18), views.dp(16), views.dp(18));
                    imgNotice.addView(views.text("این فایل شامل اسلایدهای تصویری است؛ برای مشاهده کامل با برنامه آفیس/نمایشگر گوشی باز کنید.", 13, false));
                    imgNotice.addView(views.button("باز کردن با برنامه بیرونی", true, () -> openWithExternalApp(context, entry, file)), views.margin(12));
                    contentColumn.addView(imgNotice, views.margin(10));
                    return;
                }
                hint.setText(LessonText.display(fParts.size() + " " + noun + " • فرمت " + ext.toUpperCase(Locale.ROOT)));
                for (int i = 0; i < fParts.size(); i++) {
                    NotebookDocumentText.Part part = fParts.get(i);
                    LinearLayout pCard = views.column();
                    // Each card gets a different seed (i + 500) for the card drawing.
                    pCard.setBackground(SketchSurface.card(context, theme, 14f, i + 500));
                    pCard.setPadding(views.dp(14), views.dp(12), views.dp(14), views.dp(12));

                    LinearLayout pHead = views.row();
                    TextView pTitle = views.text(noun + " " + part.number, 13, true);
                    pTitle.setTextColor(theme.accentText);
                    pHead.addView(pTitle, new LinearLayout.LayoutParams(0, -2, 1));

                    TextView copy = views.text("کپی", 11, true);
                    copy.setTextColor(theme.muted);
                    copy.setPadding(views.dp(8), views.dp(4), views.dp(8), views.dp(4));
                    copy.setOnClickListener(v -> copyText(context, entry.title, part.text));
                    pHead.addView(copy);

                    if (onUseAsSource != null) {
                        TextView add = views.text("+ جزوه", 11, true);
                        add.setTextColor(theme.accentText);
                        add.setPadding(views.dp(8), views.dp(4), views.dp(8), views.dp(4));
                        add.setOnClickListener(v -> {
                            // The title sent to the notes includes the part label and number, so a
                            // part added from a slide deck is labelled with its slide number.
                            onUseAsSource.accept(entry.title + " (" + noun + " " + part.number + ")", part.text);
                            Toast.makeText(context, "به عنوان منبع جزوه انتخاب شد", Toast.LENGTH_SHORT).show();
                        });
                        pHead.addView(add);
                    }
                    pCard.addView(pHead);

                    TextView pBody = views.text(part.text, 13, false);
                    pBody.setTextIsSelectable(true);
                    pBody.setLineSpacing(views.dp(3), 1.15f);
                    pCard.addView(pBody, views.margin(6));

                    LinearLayout.LayoutParams pLp = new LinearLayout.LayoutParams(-1, -2);
                    pLp.topMargin = views.dp(10);
                    contentColumn.addView(pCard, pLp);
                }
            });
        }, thName).start();
    }

    /**
     * Shares the file through JazveSharedFiles under the name "<entry id>.<ext>" and starts a
     * chooser for ACTION_VIEW. Any failure, including having no matching app, becomes a toast
     * instead of a crash.
     */
    private static void openWithExternalApp(Context context, AcademicVault.SourceEntry entry, File file) {
        try {
            String ext = fileExtOrDefault(file, entry.ext);
            // A file with no usable extension is shared as ".bin". mimeFor gives that
            // text/plain unless the platform knows the extension.
            if (ext.isEmpty()) ext = "bin";
            String safeName = entry.id + "." + ext;
            Uri uri = JazveSharedFiles.expose(context, file, mimeFor(ext), safeName);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeFor(ext));
            // The read grant lets the chosen app open the URI. NEW_TASK allows the start even when
            // the context is not an Activity.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(Intent.createChooser(intent, LessonText.display("باز کردن با برنامه...")));
        } catch (Exception error) {
            Toast.makeText(context, "برنامه مناسبی برای باز کردن مستقیم یافت نشد", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Maps known Office and PDF extensions to their MIME types. Other extensions are looked up in
     * the platform MIME map, and unknown ones are sent as text/plain.
     */
    private static String mimeFor(String ext) {
        if ("pdf".equals(ext)) return "application/pdf";
        if ("pptx".equals(ext)) return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
        if ("ppsx".equals(ext)) return "application/vnd.openxmlformats-officedocument.presentationml.slideshow";
        if ("ppt".equals(ext)) return "application/vnd.ms-powerpoint";
        if ("xlsx".equals(ext)) return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        if ("xls".equals(ext)) return "application/vnd.ms-excel";
        if ("docx".equals(ext)) return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        if ("doc".equals(ext)) return "application/msword";
        String mapped = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return mapped != null ? mapped : "text/plain";
    }

/**
 * Puts the text on the clipboard with the entry title as its label. If the clipboard service is
 * unavailable, nothing happens and no toast is shown.
 */
private static void copyText(Context context, String title, String value) {
    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    if (clipboard != null) {
        clipboard.setPrimaryClip(ClipData.newPlainText(title, value));
        Toast.makeText(context, "کپی شد", Toast.LENGTH_SHORT).show();
    }
}

    /**
     * Creates a zoom chip that starts unselected. The PDF viewer's refreshZoomUi later restyles it
     * to show the chosen zoom.
     */
    private static TextView makeSmallChip(Context context, JazveViews views, JazveTheme theme, String text) {
        TextView chip = views.text(text, 11, true);
        chip.setPadding(views.dp(9), views.dp(5), views.dp(9), views.dp(5));
        styleSmallChip(chip, theme, false, context);
        return chip;
    }

    private static void styleSmallChip(TextView chip, JazveTheme theme, boolean selected, Context context) {
        // Selected chips use a fixed text color that depends on theme.dark, plus the amber
        // background. Unselected chips use the theme's muted color and a plain card.
        chip.setTextColor(selected ? (theme.dark ? 0xFFFFAE6B : 0xFF8C2E0E) : theme.muted);
        chip.setBackground(selected ? SketchSurface.amberActive(context, theme, 10f, 99) : SketchSurface.card(context, theme, 10f, 98));
    }

    /**
     * Wrap-content layout params (-2) with a start margin given in dp, used to space the zoom
     * chips in the toolbar.
     */
    private static LinearLayout.LayoutParams wrapMarginStart(JazveViews views, int dp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.setMarginStart(views.dp(dp));
        return lp;
    }
}
