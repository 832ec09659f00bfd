/*
 * Serves the read-only handouts bundled under the app's assets. A catalog JSON is parsed once into
 * cached Entry objects, which are filtered by major, course and search words and then drawn as a
 * shelf of cards. Opening a card loads that entry's document off the main thread and shows it in
 * UnifiedHandoutStudio, whose host callbacks send every save to a personal record in LessonArchive
 * instead of the asset. All disk, archive and rendering work runs on one shared single-thread
 * executor, and results come back to the UI through a main-looper Handler, so background jobs from
 * this class run one at a time in the order they were submitted.
 */
package ir.jalderex.cornellnotes;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * مخزن جزوه‌های رسمی جزوه شو.
 *
 * جزوه‌های رسمی از پوشه assets/official_handouts/ خوانده می‌شوند: فهرست آن‌ها
 * در catalog.json است و هر سند با ساختار استاندارد جزوه‌شو در فایل جداگانه‌ای
 * قرار دارد.
 *
 * فایل‌های رسمی فقط‌خواندنی هستند؛ هر تغییر فقط در نسخه شخصی کاربر در
 * LessonArchive ذخیره می‌شود (با archiveId نو و برچسب officialSourceId).
 */
final class OfficialHandouts {

    /**
     * One worker thread for asset reads, archive saves, HTML rendering and docx writing, so these
     * jobs are serialized: an autosave queued after a copy can never overtake it.
     */
    private static final ExecutorService IO_EXEC = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper; every Toast, dialog, WebView and activity start that follows
     * background work is posted through it, because those must run on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final String ASSET_DIR = "official_handouts";
    /**
     * Off-screen print WebViews kept reachable until their print job finishes; touched only on
     * the main thread.
     */
    private static final Set<WebView> PRINT_VIEWS = new LinkedHashSet<>();

    /**
     * Filled by the first listAll call that has a context, and never cleared afterwards. It is
     * also set when reading fails, so a missing or broken catalog yields an empty list for the
     * rest of the process.
     */
    private static List<Entry> cachedCatalog;

    /**
     * Private so the class is only used through its static members.
     */
    private OfficialHandouts() {
    }

    /** یک ورودی فهرست جزوه‌های رسمی. */
    static final class Entry {
        /**
         * Trimmed and possibly empty, because listAll only insists on "file". It is embedded in
         * the copy and session archive ids and stored as officialSourceId.
         */
        final String id;
        /**
         * Path relative to the official_handouts asset folder; listAll drops nodes whose value is
         * blank, so every cached entry has a non-empty file.
         */
        final String file;
        /**
         * Membership sets that matching tests with exact, case-sensitive contains; blank ids never
         * appear in them.
         */
        final Set<String> courseIds;
        final Set<String> majorIds;
        final String title;
        final String subtitle;
        final String badge;
        final String faculty;
        final String level;
        /**
         * Counts fall back to 0 when the key is missing or not numeric, and the card prints them
         * as they are; quizCount and glossaryCount are read but not shown on the card.
         */
        final int chaptersCount;
        final int diagramsCount;
        final int formulasCount;
        final int examplesCount;
        final int quizCount;
        final int glossaryCount;
        /**
         * Built once per entry, so a search only needs substring checks against one lower-cased
         * string rather than four fields.
         */
        final String searchBlob;

        /**
         * Every field is read through opt* with a fallback, so a node with missing keys still
         * yields an Entry instead of throwing; only badge has a non-empty default.
         */
        Entry(JSONObject node) {
            id = node.optString("id", "").trim();
            file = node.optString("file", "").trim();
            courseIds = readStringSet(node.optJSONArray("courseIds"));
            majorIds = readStringSet(node.optJSONArray("majorIds"));
            title = node.optString("title", "").trim();
            subtitle = node.optString("subtitle", "").trim();
            badge = node.optString("badge", "نسخه اختصاصی جزوه شو").trim();
            faculty = node.optString("faculty", "").trim();
            level = node.optString("level", "").trim();
            chaptersCount = node.optInt("chaptersCount", 0);
            diagramsCount = node.optInt("diagramsCount", 0);
            formulasCount = node.optInt("formulasCount", 0);
            examplesCount = node.optInt("examplesCount", 0);
            quizCount = node.optInt("quizCount", 0);
            glossaryCount = node.optInt("glossaryCount", 0);
            // Keywords are added untrimmed, and Locale.ROOT keeps the lower-casing independent of
            // the device language. Example: title "Calc", empty subtitle, faculty "Math", keywords
            // "Limits" gives "calc  math limits", with two spaces where the subtitle was.
            searchBlob = (title + " " + subtitle + " " + faculty + " "
                    + node.optString("keywords", "")).toLowerCase(Locale.ROOT);
        }

        /**
         * Returns a read-only set that keeps catalog order. A null array gives an empty set, blank
         * or whitespace-only items are skipped, and repeated ids collapse into one.
         */
        private static Set<String> readStringSet(JSONArray array) {
            Set<String> out = new LinkedHashSet<>();
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    String value = array.optString(i, "").trim();
                    if (!value.isEmpty()) out.add(value);
                }
            }
            return Collections.unmodifiableSet(out);
        }
    }

    /** کل فهرست رسمی (همگام، ولی فقط دفعه نخست می‌خواند و کش می‌کند). */
    static synchronized List<Entry> listAll(Context context) {
        // The class lock makes concurrent first calls parse only once; later calls return the same
        // unmodifiable list without touching assets.
        if (cachedCatalog != null) return cachedCatalog;
        List<Entry> out = new ArrayList<>();
        // A null context returns a fresh empty list without caching it, so a later call that does
        // have a context can still load the catalog.
        if (context == null) return out;
        try {
            // readAssetText turns a missing or unreadable file into "", which skips parsing and
            // caches an empty catalog.
            String json = readAssetText(context, ASSET_DIR + "/catalog.json");
            if (!json.isEmpty()) {
                JSONArray handouts = new JSONObject(json).optJSONArray("handouts");
                if (handouts != null) {
                    for (int i = 0; i < handouts.length(); i++) {
                        JSONObject node = handouts.optJSONObject(i);
                        if (node == null) continue;
                        // Blank file checked on the raw node before constructing an Entry, so
                        // loadDocument never sees an entry without a path from this list.
                        if (node.optString("file", "").trim().isEmpty()) continue;
                        out.add(new Entry(node));
                    }
                }
            }
        } catch (Throwable ignored) {
            // خطای خواندن فهرست نباید برنامه را متوقف کند.
        }
        // Whatever was collected before any exception is frozen and cached; a malformed catalog
        // throws while parsing, before the loop, leaving it empty.
        cachedCatalog = Collections.unmodifiableList(out);
        return cachedCatalog;
    }

    /**
     * جزوه‌های مطابق فیلترها: «major:NAME» در فیلتر درس به فیلتر رشته تبدیل
     * می‌شود؛ هر مقدار دیگری غیر از "all" فیلتر دقیق درس است. query بر عنوان،
     * زیرعنوان، دانشکده و کلمات کلیدی جستجو می‌شود.
     */
    static List<Entry> matching(Context context, String majorFilter,
                                String courseFilter, String query) {
        // The result is a new list, except when the catalog is empty, where the shared cached list
        // is returned as it is.
        List<Entry> all = listAll(context);
        if (all.isEmpty()) return all;
        // Null or whitespace-only query becomes "", which disables text search entirely.
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        // Empty or "all" means no filter for either argument; null already means the same.
        if (majorFilter != null && (majorFilter.isEmpty() || "all".equals(majorFilter))) {
            majorFilter = null;
        }
        if (courseFilter != null && (courseFilter.isEmpty() || "all".equals(courseFilter))) {
            courseFilter = null;
        }
        // major:NAME در فیلتر درس فقط فیلتر رشته است.
        if (courseFilter != null && courseFilter.startsWith("major:")) {
            majorFilter = courseFilter.substring("major:".length());
            courseFilter = null;
        }
        List<Entry> out = new ArrayList<>();
        for (Entry entry : all) {
            // Major, course and query tests are combined with AND; any failing test skips the
            // entry.
            if (majorFilter != null && !entry.majorIds.contains(majorFilter)) continue;
            if (courseFilter != null && !entry.courseIds.contains(courseFilter)) continue;
            if (!needle.isEmpty()) {
                boolean match = true;
                // Each whitespace-separated word must occur somewhere in searchBlob, and
                // one-character words are ignored. Example: "calc 2" splits into "calc" and "2";
                // "2" is skipped, so every entry containing "calc" passes. A query made only of
                // single characters lets every entry through.
                for (String part : needle.split("\\s+")) {
                    if (part.length() < 2) continue;
                    if (!entry.searchBlob.contains(part)) {
                        match = false;
                        break;
                    }
                }
                if (!match) continue;
            }
            out.add(entry);
        }
        return out;
    }

    /** سند استاندارد جزوه را از assets می‌خواند (نال در صورت خرابی). */
    static JSONObject loadDocument(Context context, Entry entry) {
        // Returns null for null inputs, a missing or empty asset, or JSON that fails to parse.
        // Each call parses afresh, so callers may modify the returned object without affecting
        // later loads.
        if (context == null || entry == null || entry.file.isEmpty()) return null;
        try {
            String json = readAssetText(context, ASSET_DIR + "/" + entry.file);
            if (json.isEmpty()) return null;
            return new JSONObject(json);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * «ذخیره در جزوه‌های من»: سند رسمی هرگز تغییر نمی‌کند. نسخه جداگانه
     * با archiveId نو و officialSourceId ساخته و در LessonArchive شخصی
     * ذخیره می‌شود.
     */
    static void copyToMyArchive(Context context, Entry entry, Runnable onDone) {
        // With a null context or entry nothing happens, and onDone is not run.
        if (context == null || entry == null) return;
        IO_EXEC.execute(() -> {
            try {
                JSONObject doc = loadDocument(context, entry);
                // If the document cannot be loaded, the job ends silently: no toast and no onDone.
                if (doc == null) return;
                // The id takes the last five digits of the current millisecond clock. Example:
                // entry "phys1" at 1700000123456 ms gives 123456 % 100000 = 23456, so
                // "copy_phys1_23456"; the id changes with each press.
                doc.put("archiveId", "copy_" + entry.id + "_"
                        + (System.currentTimeMillis() % 100000L));
                doc.put("savedAt", System.currentTimeMillis());
                doc.put("officialSourceId", entry.id);
                LessonArchive.open(context).save(doc);
                // The success toast and onDone run on the main thread only after the save has
                // returned.
                MAIN.post(() -> {
                    Toast.makeText(context,
                            "«" + entry.title + "» در جزوه های من ذخیره شد ✓",
                            Toast.LENGTH_SHORT).show();
                    if (onDone != null) onDone.run();
                });
            } catch (Throwable ignored) {
                // Any failure, including inside the archive save, shows this toast instead, and
                // onDone is never run.
                MAIN.post(() -> Toast.makeText(context,
                        "ذخیره نسخه شخصی انجام نشد.", Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * استودیوی تعاملی جزوه شو برای این ورودی رسمی. ذخیره خودکار در یک نسخه
     * شخصی با شناسه official_edit_… در LessonArchive انجام می‌شود و فایل
     * رسمی دست‌نخورده می‌ماند.
     */
    static void openInStudio(Context context, JazveTheme theme, Entry entry,
                             boolean premiumLocked) {
        // An Activity is needed to build the studio and to check isFinishing later; any other
        // context, or a null entry, makes this a no-op.
        if (!(context instanceof Activity) || entry == null) return;
        Activity activity = (Activity) context;
        IO_EXEC.execute(() -> {
            JSONObject doc = loadDocument(activity, entry);
            if (doc == null) {
                MAIN.post(() -> Toast.makeText(activity,
                        "باز کردن جزوه اختصاصی انجام نشد.", Toast.LENGTH_SHORT).show());
                return;
            }
            // Computed once per opening, so every autosave in this session writes to the same
            // personal record. The id itself begins with "official_", so the check in onAutoSave
            // keeps re-assigning the same value.
            String sessionPersonalId = "official_edit_" + entry.id + "_"
                    + (System.currentTimeMillis() % 100000L);
            // Final copy of doc for capture by the main-thread lambda.
            final JSONObject document = doc;
            MAIN.post(() -> {
                // The activity may have started finishing while the asset loaded on the worker;
                // showing a studio then is skipped.
                if (activity.isFinishing()) return;
                try {
                    UnifiedHandoutStudio studio = new UnifiedHandoutStudio(activity,
                            theme, document, premiumLocked, false, false, false, 0,
                            new UnifiedHandoutStudio.Host() {
                        @Override
                        public void onAutoSave(JSONObject changed, Runnable onSaved) {
                            // Called with the studio's live document; the copy and save happen on
                            // the worker so editing stays responsive.
                            IO_EXEC.execute(() -> {
                                try {
                                    // A string round-trip gives an independent copy, so the puts
                                    // below never change the object the studio is still editing.
                                    JSONObject personal = new JSONObject(changed.toString());
                                    String id = personal.optString("archiveId", "");
                                    // An id that is missing or starts with "official_" is replaced
                                    // by the session id; any other id is kept. Example: a document
                                    // already carrying "copy_phys1_23456" keeps saving under that
                                    // id.
                                    if (id.isEmpty() || id.startsWith("official_")) {
                                        personal.put("archiveId", sessionPersonalId);
                                    }
                                    personal.put("savedAt", System.currentTimeMillis());
                                    personal.put("officialSourceId", entry.id);
                                    LessonArchive.open(activity).save(personal);
                                    // onSaved runs only after a successful save; on failure the
                                    // exception is swallowed and onSaved is never called.
                                    MAIN.post(() -> {
                                        if (onSaved != null) onSaved.run();
                                    });
                                } catch (Throwable ignored) {
                                }
                            });
                        }

                        @Override
                        public void onPickGalleryImage(JSONObject live, int targetStep) {
                            // برای جزوه رسمی ابتدا باید «کپی در جزوه های من» زده شود.
                            Toast.makeText(activity,
                                    "برای افزودن عکس شخصی، ابتدا «کپی در جزوه های من» را بزنید و از بخش جزوه ها باز کنید.",
                                    Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onPrintPdf(JSONObject live) {
                            // Prints from the live document, so unsaved studio edits appear in the
                            // PDF.
                            printHandoutPdf(activity, live);
                        }

                        @Override
                        public void onExportWord(JSONObject live) {
                            // Export and share both go through the same docx builder and share
                            // sheet.
                            shareWordDocx(activity, live);
                        }

                        @Override
                        public void onShareHandout(JSONObject live) {
                            shareWordDocx(activity, live);
                        }

                        @Override
                        public void onOpenTranscript() {
                            // برای جزوه رسمی کاری انجام نمی‌شود.
                        }

                        @Override
                        public void onOpenPrintPreview(JSONObject live) {
                            // Previews the live document rather than the asset, so it reflects
                            // current edits.
                            openA4PrintPreview(activity, theme, live);
                        }

                        // copyToMyArchive reloads the original asset for this entry, so this copy
                        // does not include edits made in the studio. Its own success toast
                        // appears, then this one through onDone; if loading fails, neither toast
                        // is shown.
                        @Override
                        public void onOpenStudyTool(JSONObject live, int targetStep) {
                            // فلش‌کارت/آزمون فقط در نسخه شخصی اجرا می‌شود.
                            copyToMyArchive(activity, entry, () -> Toast.makeText(activity,
                                    "در «جزوه های من» ذخیره شد؛ از آنجا فلش کارت و آزمون اختصاصی را اجرا کنید.",
                                    Toast.LENGTH_LONG).show());
                        }

                        // Deletion is refused and onDeleted is never called.
                        @Override
                        public void onDeleteHandout(String archiveId, String title,
                                                    Runnable onDeleted) {
                            // جزوه رسمی از کتابخانه حذف نمی‌شود.
                            Toast.makeText(activity,
                                    "نسخه رسمی در کتابخانه منابع همیشه حفظ می شود.",
                                    Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onClosed(boolean saved, JSONObject finalDoc) {
                        }
                    });
                    // Already on the main thread, so a failure in constructing or showing the
                    // studio is handled by the toast below without posting.
                    studio.show();
                } catch (Throwable ignored) {
                    Toast.makeText(activity,
                            "خطا در نمایش جزوه اختصاصی.", Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    /** چاپ/ذخیره PDF با قالب واحد جزوه. */
    private static void printHandoutPdf(Activity activity, JSONObject doc) {
        // Rendering to HTML happens on the worker; the WebView and print job must be created on
        // the main thread.
        if (activity == null || doc == null) return;
        IO_EXEC.execute(() -> {
            try {
                String html = CornellDocument.render(activity, doc);
                String title = LessonDetails.from(doc).title();
                // Falls back to a fixed job name when the title is null or blank.
                final String jobName = (title == null || title.trim().isEmpty())
                        ? "Jozvesho_Handout" : title;
                MAIN.post(() -> {
                    try {
                        // The WebView is never attached to the screen; it only exists to lay out
                        // the HTML for the print adapter.
                        WebView webView = new WebView(activity);
                        PRINT_VIEWS.add(webView);
                        webView.getSettings().setJavaScriptEnabled(true);
                        webView.setWebViewClient(new WebViewClient() {
                            @Override
                            public void onPageFinished(WebView view, String url) {
                                PrintManager manager = (PrintManager)
                                        activity.getSystemService(Context.PRINT_SERVICE);
                                if (manager != null) {
                                    // The job defaults to ISO A4 paper.
                                    final PrintDocumentAdapter inner = view.createPrintDocumentAdapter(jobName);
                                    PrintDocumentAdapter adapter = new PrintDocumentAdapter() {
                                        @Override
                                        public void onStart() {
                                            inner.onStart();
                                        }

                                        @Override
                                        public void onLayout(PrintAttributes oldAttributes,
                                                             PrintAttributes newAttributes,
                                                             CancellationSignal cancellationSignal,
                                                             PrintDocumentAdapter.LayoutResultCallback callback,
                                                             Bundle extras) {
                                            inner.onLayout(oldAttributes, newAttributes,
                                                    cancellationSignal, callback, extras);
                                        }

                                        @Override
                                        public void onWrite(PageRange[] pages,
                                                            ParcelFileDescriptor destination,
                                                            CancellationSignal cancellationSignal,
                                                            PrintDocumentAdapter.WriteResultCallback callback) {
                                            inner.onWrite(pages, destination, cancellationSignal,
                                                    callback);
                                        }

                                        @Override
                                        public void onFinish() {
                                            inner.onFinish();
                                            releasePrintView(view);
                                        }
                                    };
                                    manager.print(jobName, adapter,
                                            new PrintAttributes.Builder()
                                                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                                                    .build());
                                } else {
                                    releasePrintView(view);
                                }
                            }
                        });
                        // The asset base URL lets relative references in the rendered HTML resolve
                        // against the app's bundled assets.
                        webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html",
                                "UTF-8", null);
                    } catch (Throwable ignored) {
                        Toast.makeText(activity,
                                "آماده سازی چاپ PDF انجام نشد.", Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Throwable ignored) {
                // Reached when rendering or title lookup throws on the worker, before any WebView
                // exists.
                MAIN.post(() -> Toast.makeText(activity,
                        "تولید فایل PDF انجام نشد.", Toast.LENGTH_SHORT).show());
            }
        });
    }

    private static void releasePrintView(WebView view) {
        PRINT_VIEWS.remove(view);
        try {
            view.destroy();
        } catch (Throwable ignored) {
        }
    }

    /** پیش‌نمایش چاپی A4 داخل خود برنامه. */
    private static void openA4PrintPreview(Activity activity, JazveTheme theme, JSONObject doc) {
        // Same pattern as printing: render on the worker, then build the full-screen dialog on the
        // main thread.
        if (activity == null || doc == null) return;
        IO_EXEC.execute(() -> {
            try {
                String html = CornellDocument.render(activity, doc);
                MAIN.post(() -> {
                    // Skip the dialog if the activity began finishing while rendering.
                    if (activity.isFinishing()) return;
                    // The platform Material dialog theme follows the app's dark flag.
                    Dialog dialog = new Dialog(activity, theme.dark
                            ? android.R.style.Theme_Material_NoActionBar
                            : android.R.style.Theme_Material_Light_NoActionBar);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    JazveViews views = new JazveViews(activity, theme);
                    LinearLayout root = views.column();
                    // Right-to-left so the back button sits at the start edge for the Persian
                    // labels.
                    root.setLayoutDirection(android.util.LayoutDirection.RTL);
                    root.setBackgroundColor(theme.dark ? theme.background : 0xFFF7F4EA);
                    LinearLayout toolbar = views.row();
                    toolbar.setGravity(Gravity.CENTER_VERTICAL);
                    toolbar.setPadding(views.dp(12), views.dp(8), views.dp(12), views.dp(8));
                    TextView back = views.text("بازگشت", 12, true);
                    back.setTextColor(0xFFC3491B);
                    back.setBackground(SketchSurface.amberActive(activity, theme, 11, 701));
                    back.setPadding(views.dp(12), views.dp(7), views.dp(12), views.dp(7));
                    back.setOnClickListener(v -> dialog.dismiss());
                    toolbar.addView(back);
                    TextView title = views.text("پیش نمایش چاپی A4", 13, true);
                    title.setGravity(Gravity.CENTER);
                    title.setTextColor(theme.dark ? theme.ink : 0xFF192A4C);
                    // Width 0 with weight 1 lets the title take all space left between the back
                    // and save buttons.
                    toolbar.addView(title, new LinearLayout.LayoutParams(0,
                            LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                    TextView save = views.text("ذخیره و چاپ PDF", 11.8f, true);
                    save.setTextColor(0xffffffff);
                    save.setBackground(SketchSurface.ctaPill(activity, theme, 12, 702));
                    save.setPadding(views.dp(12), views.dp(7), views.dp(12), views.dp(7));
                    // Saving re-renders the same document through printHandoutPdf rather than
                    // reusing this WebView.
                    save.setOnClickListener(v -> printHandoutPdf(activity, doc));
                    toolbar.addView(save);
                    root.addView(toolbar, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    WebView webView = new WebView(activity);
                    webView.getSettings().setJavaScriptEnabled(true);
                    // Pinch zoom is enabled without on-screen zoom buttons.
                    webView.getSettings().setBuiltInZoomControls(true);
                    webView.getSettings().setDisplayZoomControls(false);
                    webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
                    root.addView(webView, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
                    JazveDialogs.applySafeInsets(root, 0, 0, 0, 0, true, true);
                    dialog.setContentView(root);
                    // The WebView is released when the dialog closes by any route; errors during
                    // destroy are ignored.
                    dialog.setOnDismissListener(d -> {
                        try {
                            webView.destroy();
                        } catch (Throwable ignored) {
                        }
                    });
                    if (dialog.getWindow() != null) {
                        // setDecorFitsSystemWindows exists only from API level R, so older devices
                        // skip it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            dialog.getWindow().setDecorFitsSystemWindows(false);
                        }
                        // The dialog window is stretched to the full screen instead of the default
                        // dialog size.
                        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.MATCH_PARENT);
                    }
                    dialog.show();
                });
            } catch (Throwable ignored) {
                MAIN.post(() -> Toast.makeText(activity,
                        "باز کردن پیش نمایش چاپی انجام نشد.", Toast.LENGTH_SHORT).show());
            }
        });
    }

    /** اشتراک جزوه با فرمت .docx استاندارد جزوه شو. */
    private static void shareWordDocx(Activity activity, JSONObject doc) {
        // Returns quietly on null input; otherwise writing and sharing happen on the worker.
        if (activity == null || doc == null) return;
        IO_EXEC.execute(() -> {
            try {
                File file = LessonShare.createWord(activity);
                // try-with-resources closes the file before the Uri is made, so the receiving app
                // sees the complete document.
                try (OutputStream out = new FileOutputStream(file)) {
                    LessonWord.write(activity, doc, out);
                }
                String title = LessonDetails.from(doc).title();
                // An empty title falls back to "jozve" as the shared name.
                Uri uri = LessonShare.uri(activity, file,
                        title.isEmpty() ? "jozve" : title);
                MAIN.post(() -> {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    // Standard MIME type for .docx files.
                    intent.setType("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    // The receiving app gets temporary read access to the Uri without needing
                    // storage permission.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(Intent.createChooser(intent,
                            "اشتراک گذاری یا ذخیره فایل Word"));
                });
            } catch (Throwable ignored) {
                MAIN.post(() -> Toast.makeText(activity,
                        "ساخت فایل Word انجام نشد.", Toast.LENGTH_SHORT).show());
            }
        });
    }

    /** قفسه جزوه‌های اختصاصی جزوه شو. */
    static View buildOfficialShelf(Context context, JazveViews views, JazveTheme theme,
                                   List<Entry> entries, boolean wideLayout,
                                   boolean compactTone) {
        LinearLayout shelf = views.column();
        shelf.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // No entries gives an empty column, not even the header.
        if (entries == null || entries.isEmpty()) return shelf;
        // Colors depend only on the theme's dark flag and are passed to every card so all cards
        // match.
        int inkColor = theme.dark ? theme.ink : 0xFF192A4C;
        int accentColor = theme.dark ? 0xFFFFAE6B : 0xFFC3491B;
        int levelColor = theme.dark ? 0xFF7FC4D8 : 0xFF174E5E;
        int statusColor = theme.dark ? 0xFF81C7A8 : 0xFF2F6B54;
        LinearLayout header = views.row();
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = views.text(compactTone
                ? "جزوه اختصاصی جزوه شو برای این درس"
                : "جزوه های اختصاصی جزوه شو (تالیف کامل ترمی)", 13.8f, true);
        title.setTextColor(inkColor);
        header.addView(title, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        // The count text is converted to Persian digits before display.
        TextView count = views.text(SpiralUi.persianDigits(entries.size() + " جزوه رسمی"),
                10.4f, true);
        count.setTextColor(accentColor);
        count.setBackground(SketchSurface.amberActive(context, theme, 9, 770));
        count.setPadding(views.dp(8), views.dp(3), views.dp(8), views.dp(3));
        header.addView(count);
        shelf.addView(header, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Two columns only in wide layouts with at least two entries. Example: three entries in
        // wide mode give rows [0, 1] and [2, spacer].
        int columns = wideLayout && entries.size() >= 2 ? 2 : 1;
        for (int index = 0; index < entries.size(); index += columns) {
            LinearLayout row = views.row();
            // Baseline alignment is off so cards with different text are not shifted vertically to
            // line up their first lines.
            row.setBaselineAligned(false);
            for (int c = 0; c < columns; c++) {
                int entryIndex = index + c;
                // Width 0 and weight 1 give equal widths; MATCH_PARENT height makes the
                // LinearLayout stretch the cards in a row to the same height.
                LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.MATCH_PARENT, 1f);
                // A gap is added before every cell except the first.
                if (c > 0) cellParams.setMarginStart(views.dp(10));
                if (entryIndex < entries.size()) {
                    row.addView(buildOfficialCard(context, views, theme, entries.get(entryIndex),
                            inkColor, accentColor, levelColor, statusColor, wideLayout), cellParams);
                } else {
                    // An empty spacer keeps a lone last card at half width instead of stretching
                    // across the row.
                    row.addView(new View(context), cellParams);
                }
            }
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rowParams.topMargin = views.dp(8);
            shelf.addView(row, rowParams);
        }
        return shelf;
    }

    private static View buildOfficialCard(Context context, JazveViews views, JazveTheme theme,
                                          Entry entry, int inkColor, int accentColor,
                                          int levelColor, int statusColor, boolean wideLayout) {
        LinearLayout card = views.column();
        card.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(theme.dark ? 0xFF23201B : 0xfffffbf0);
        // Stroke width is at least 2 px, so on low-density screens the border stays visible.
        background.setStroke(Math.max(2, views.dp(1.4f)), theme.dark ? 0xFF7D5529 : 0xFFD99A4E);
        background.setCornerRadius(views.dp(15));
        card.setBackground(background);
        card.setPadding(views.dp(14), views.dp(12), views.dp(14), views.dp(12));
        // ردیف بالا: نشان + سطح + وضعیت
        LinearLayout top = views.row();
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView badge = views.text("★ " + entry.badge, 10.4f, true);
        badge.setTextColor(0xffffffff);
        GradientDrawable badgeBg = new GradientDrawable();
        badgeBg.setColor(0xFFC3491B);
        badgeBg.setCornerRadius(views.dp(8));
        badge.setBackground(badgeBg);
        badge.setPadding(views.dp(8), views.dp(3), views.dp(8), views.dp(3));
        top.addView(badge);
        // The level chip is added only when the catalog gives a level.
        if (!entry.level.isEmpty()) {
            TextView levelChip = views.text(entry.level, 10.2f, true);
            levelChip.setTextColor(levelColor);
            GradientDrawable levelBg = new GradientDrawable();
            levelBg.setColor(theme.dark ? 0xFF1D2D33 : 0xFFEAF3F6);
            levelBg.setCornerRadius(views.dp(8));
            levelChip.setBackground(levelBg);
            levelChip.setPadding(views.dp(8), views.dp(3), views.dp(8), views.dp(3));
            LinearLayout.LayoutParams levelParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            levelParams.setMarginStart(views.dp(6));
            top.addView(levelChip, levelParams);
        }
        // A weighted empty view pushes the status chip to the far end of the row.
        top.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1f));
        TextView statusChip = views.text("آماده · قابل ویرایش", 10f, true);
        statusChip.setTextColor(statusColor);
        top.addView(statusChip);
        card.addView(top);
        // Larger title text in wide layouts.
        TextView name = views.text(entry.title, wideLayout ? 16.5f : 15.2f, true);
        name.setTextColor(inkColor);
        name.setGravity(Gravity.RIGHT);
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        nameParams.topMargin = views.dp(8);
        card.addView(name, nameParams);
        // The subtitle is optional and limited to two lines, ending in an ellipsis.
        if (!entry.subtitle.isEmpty()) {
            TextView sub = views.text(entry.subtitle, 11.6f, false);
            sub.setTextColor(theme.muted);
            sub.setGravity(Gravity.RIGHT);
            sub.setMaxLines(2);
            sub.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            subParams.topMargin = views.dp(3);
            card.addView(sub, subParams);
        }
        // ردیف آمار: فصل‌ها / نمودارها / فرمول‌ها / مسئله‌ها
        LinearLayout stats = views.row();
        stats.setGravity(Gravity.CENTER_VERTICAL);
        // Only four of the six counts are shown, each converted to Persian digits.
        String[] statLabels = {
                SpiralUi.persianDigits(entry.chaptersCount + " فصل کامل"),
                SpiralUi.persianDigits(entry.diagramsCount + " نمودار وکتور"),
                SpiralUi.persianDigits(entry.formulasCount + " فرمول ۲بعدی"),
                SpiralUi.persianDigits(entry.examplesCount + " مسئله حل شده")};
        for (int s = 0; s < statLabels.length; s++) {
            TextView chip = views.text(statLabels[s], 10.2f, true);
            chip.setTextColor(inkColor);
            GradientDrawable chipBg = new GradientDrawable();
            chipBg.setColor(theme.dark ? 0xFF2D2922 : 0xFFF5ECDC);
            chipBg.setCornerRadius(views.dp(7));
            chip.setBackground(chipBg);
            chip.setPadding(views.dp(7), views.dp(3), views.dp(7), views.dp(3));
            // Single line so a chip never wraps; a row of long chips can extend past the card edge
            // instead.
            chip.setSingleLine(true);
            LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            if (s > 0) chipParams.setMarginStart(views.dp(5));
            stats.addView(chip, chipParams);
        }
        LinearLayout.LayoutParams statsParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        statsParams.topMargin = views.dp(9);
        card.addView(stats, statsParams);
        // دکمه‌های دوگانه: مطالعه در استودیو (اصل رسمی) / کپی در جزوه‌های من
        LinearLayout actions = views.row();
        actions.setGravity(Gravity.CENTER_VERTICAL);
        TextView readButton = views.text("مطالعه در استودیو جزوه شو", 12f, true);
        readButton.setTextColor(0xffffffff);
        readButton.setGravity(Gravity.CENTER);
        readButton.setBackground(SketchSurface.ctaPill(context, theme, 12, 775));
        readButton.setPadding(views.dp(14), views.dp(9), views.dp(14), views.dp(9));
        JazveMotion.attachTactilePress(readButton, 0.95f, true);
        // Opens the studio with premiumLocked false, in the same way as a tap on the card.
        readButton.setOnClickListener(v -> openInStudio(context, theme, entry, false));
        // Weights 1.25 and 1 give the read button about 56% of the row (1.25 / 2.25).
        actions.addView(readButton, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1.25f));
        TextView saveButton = views.text("افزودن به جزوه های من", 11.4f, true);
        saveButton.setTextColor(accentColor);
        saveButton.setGravity(Gravity.CENTER);
        saveButton.setBackground(SketchSurface.amberActive(context, theme, 12, 776));
        saveButton.setPadding(views.dp(10), views.dp(9), views.dp(10), views.dp(9));
        JazveMotion.attachTactilePress(saveButton, 0.95f, true);
        // Copies with no callback; only copyToMyArchive's own toast reports the result.
        saveButton.setOnClickListener(v -> copyToMyArchive(context, entry, null));
        LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        saveParams.setMarginStart(views.dp(8));
        actions.addView(saveButton, saveParams);
        LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        actionsParams.topMargin = views.dp(11);
        card.addView(actions, actionsParams);
        // The whole card is pressable; taps on its buttons are handled by the buttons, and taps
        // anywhere else open the studio.
        JazveMotion.attachTactilePress(card, 0.985f, false);
        card.setOnClickListener(v -> openInStudio(context, theme, entry, false));
        return card;
    }

    /**
     * Reads the entire asset into memory and decodes it as UTF-8; any failure, including a missing
     * file, returns "" instead of throwing.
     */
    private static String readAssetText(Context context, String relativePath) {
        try (InputStream input = context.getAssets().open(relativePath)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) > 0) out.write(buffer, 0, read);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Throwable ignored) {
            return "";
        }
    }
}
