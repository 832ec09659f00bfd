/*
 * Opens a full-window DOCX viewer and editor. A background thread asks OfficeNativeEngine to parse
 * the file into JSON blocks, and the main thread turns them into one mutable list of DocBlockModel
 * that every toolbar action, editor and status readout works on. One render runnable repaints the
 * sheet colors, rebuilds the toolbar from the active block, redraws the body through
 * renderPaperBody and rebuilds the status bar. Nearly every button changes a one-element state
 * array and then calls that runnable. Undo and redo keep whole-document JSON snapshots, saving
 * hands the serialized list to the native engine on another thread, and images decode on a
 * two-thread pool into a byte-bounded cache that is torn down when the dialog is dismissed.
 */
package ir.jalderex.cornellnotes;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DOCX viewer/editor window with a title bar, a formatting toolbar, a find row,
 * a themed paper sheet and a status bar.
 *
 * Parsing and saving run on background threads; images decode on a small thread
 * pool into an LruCache. The toolbar is rebuilt from the active block.
 */
final class DocxViewerDialog {
    /**
     * Every member is static; the private constructor keeps the class from being instantiated.
     */
    private DocxViewerDialog() {
    }

    /**
     * Longest side, in pixels, that a decoded image may keep; the decodeSampled helpers double the
     * sample size until the source fits under it.
     */
    private static final int MAX_IMG_DIM_PX = 1080;
    /**
     * Handler on the main looper; every background result (parse, save, image decode) is posted
     * through it before any view is touched.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Builds and shows the window at once with a spinner on the sheet, then parses on a
     * "docx-parse" thread; all editing wiring is created only after a successful parse.
     * fallbackOpenWithHandler goes to the title bar and, when non-null, is also offered as a
     * button if parsing fails.
     */
    static void show(android.content.Context context, JazveTheme theme, AcademicVault.SourceEntry entry, File file, BiConsumer<String, String> ignoredOpenHandler, Runnable fallbackOpenWithHandler) {
        // One-element array so lambdas can swap the current file. After a successful save it
        // points at the save target, which later saves read from and later image loads key on.
        final File[] activeFile = new File[]{file};
        final JazveViews views = new JazveViews(context, theme);
        final OfficeSuiteChrome.WindowHost host = OfficeSuiteChrome.createWindow(context, theme);
        final LinearLayout frameRoot = host.frameRoot;

        // Created before parsing so the title bar can hold it; its click listener is attached only
        // once the blocks exist.
        FrameLayout saveBtn = OfficeSuiteChrome.makeIconBtn(context, views, theme, JazveIcon.Kind.SAVE_DISK, false, "ذخیره فایل ورد");

        // ---- Title bar ----
        frameRoot.addView(OfficeSuiteChrome.buildTitleBar(host, views, JazveIcon.Kind.NOTES, "DOCX",
                entry.title, saveBtn, () -> activeFile[0], "docx", fallbackOpenWithHandler), new LinearLayout.LayoutParams(-1, -2));
        frameRoot.addView(OfficeSuiteChrome.hairlineH(context, theme));

        // ---- Formatting toolbar (filled below once parsed) ----
        HorizontalScrollView toolbarScroll = new HorizontalScrollView(context);
        toolbarScroll.setHorizontalScrollBarEnabled(false);
        toolbarScroll.setBackgroundColor(theme.dark ? theme.raised : theme.background);
        // Left empty here; refreshToolbar clears and refills this row on every render and on every
        // block-selection change.
        LinearLayout toolbarRow = OfficeSuiteChrome.buildToolbarRow(context, views, theme);
        toolbarScroll.addView(toolbarRow);
        frameRoot.addView(toolbarScroll, new LinearLayout.LayoutParams(-1, -2));
        frameRoot.addView(OfficeSuiteChrome.hairlineH(context, theme));

        // ---- Find row (hidden until the search toolbar button toggles it) ----
        LinearLayout searchRow = views.row();
        // Stays GONE until the find icon flips it. The text typed here is read by every full
        // render and re-filters the body on each change.
        searchRow.setBackgroundColor(theme.surface);
        searchRow.setPadding(views.dp(12), views.dp(5), views.dp(12), views.dp(5));
        searchRow.setVisibility(View.GONE);
        EditText searchField = new EditText(context);
        searchField.setSingleLine(true);
        searchField.setTypeface(views.regular);
        searchField.setTextSize(12.5f);
        searchField.setTextColor(theme.ink);
        searchField.setHintTextColor(theme.muted);
        searchField.setHint("جستجو در متن...");
        searchField.setBackground(SketchSurface.card(context, theme, 8, 680));
        searchField.setPadding(views.dp(10), views.dp(5), views.dp(10), views.dp(5));
        // Zero width with weight 1 lets the field take all the width the row has left.
        searchRow.addView(searchField, new LinearLayout.LayoutParams(0, -2, 1));
        frameRoot.addView(searchRow, new LinearLayout.LayoutParams(-1, -2));

        frameRoot.addView(new OfficeSuiteChrome.DocumentRulerView(context, theme), new LinearLayout.LayoutParams(-1, views.dp(22)));
        frameRoot.addView(OfficeSuiteChrome.hairlineH(context, theme));

        // fillViewport stretches a short document to the viewport height so the read-mode
        // background color covers the whole area.
        ScrollView scrollView = new ScrollView(context);
        scrollView.setFillViewport(true);
        LinearLayout scrollContent = views.column();
        scrollContent.setGravity(Gravity.CENTER_HORIZONTAL);
        scrollContent.setPadding(views.dp(18), views.dp(16), views.dp(18), views.dp(24));

        LinearLayout pageSheet = views.column();
        pageSheet.setPadding(views.dp(24), views.dp(22), views.dp(24), views.dp(28));
        pageSheet.setElevation(views.dp(3));
        // The spinner stays until the parse result arrives; both the error path and
        // renderPaperBody remove it with removeAllViews.
        pageSheet.addView(new ProgressBar(context), new LinearLayout.LayoutParams(-2, -2));
        scrollContent.addView(pageSheet, new LinearLayout.LayoutParams(-1, -2));
        scrollView.addView(scrollContent, new FrameLayout.LayoutParams(-1, -2));
        // Zero height with weight 1 gives the scroll view whatever height the bars above and below
        // leave.
        frameRoot.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1));
        frameRoot.addView(OfficeSuiteChrome.hairlineH(context, theme));

        LinearLayout statusBar = OfficeSuiteChrome.buildStatusBar(context, views, theme);
        frameRoot.addView(statusBar, new LinearLayout.LayoutParams(-1, -2));

        // Two decode workers shared by every image load. They are shut down on dismiss, after
        // which the loaders stop queuing work.
        final java.util.concurrent.ExecutorService imgPool = java.util.concurrent.Executors.newFixedThreadPool(2);
        // Capacity is 16 MiB counted in bytes, because sizeOf returns getByteCount. For example, a
        // 1080x810 ARGB_8888 bitmap takes 1080*810*4 = 3,499,200 bytes, so about four such images
        // fit before the least recently used one is evicted.
        final android.util.LruCache<String, Bitmap> imgCache =
                new android.util.LruCache<String, Bitmap>(16 * 1024 * 1024) {
                    @Override
                    protected int sizeOf(String key, Bitmap value) {
                        return value.getByteCount();
                    }
                };
        // Dismissal interrupts queued or running decodes and drops the cached bitmaps; the async
        // loaders also check isShowing, so late results are ignored.
        host.dialog.setOnDismissListener(d -> {
            imgPool.shutdownNow();
            imgCache.evictAll();
        });

        // Shown before parsing starts, so the spinner appears immediately.
        OfficeSuiteChrome.showWindow(host);
        // View state lives in one-element arrays so the lambdas below can change it: body size in
        // sp, zoom factor, paper mode 0/1/2 matching the three paper labels, edit mode, the index
        // of the active block, and the position in COLORS used by the color button.
        final float[] fontSp = new float[]{14f};
        final float[] zoomScale = new float[]{1f};
        // Dark themes open on paper mode 2, which uses the fixed dark sheet colors in the
        // renderer; light themes open on mode 0.
        final int[] readMode = new int[]{theme.dark ? 2 : 0};
        final boolean[] editMode = new boolean[]{false};
        final int[] activeBlockIdx = new int[]{0};
        // Shared by all blocks, so the next color tap continues the cycle from wherever the last
        // tap on any block left it.
        final int[] extraIdx = new int[]{0};

        // Parsing stays off the main thread. A reply holding "error", a thrown exception or any
        // other Throwable all leave parsed null and carry a message to the UI.
        new Thread(() -> {
            String error = null;
            List<DocBlockModel> parsed = null;
            try {
                String resultJson = OfficeNativeEngine.parseDocxDocument(activeFile[0].getAbsolutePath());
                JSONObject root = new JSONObject(resultJson);
                if (root.has("error")) {
                    error = root.optString("error");
                } else {
                    // listFromJson returns an empty list when "blocks" is missing, so a reply with
                    // neither key still counts as a success.
                    parsed = DocBlockModel.listFromJson(root.optJSONArray("blocks"));
                }
            } catch (Throwable throwable) {
                error = throwable.getMessage();
            }
            final String finalError = error;
            final List<DocBlockModel> finalParsed = parsed;
            // UI work is posted to the main thread, and nothing is built if the dialog was
            // dismissed while parsing.
            MAIN.post(() -> {
                if (!host.dialog.isShowing()) return;
                // On failure the spinner is replaced by the message and, if a fallback exists, a
                // button that runs it; no toolbar or editing is wired up.
                if (finalParsed == null) {
                    pageSheet.removeAllViews();
                    pageSheet.addView(views.text("متن سند قابل نمایش نبود: " + (finalError == null ? "" : finalError), 13f, false));
                    if (fallbackOpenWithHandler != null) {
                        pageSheet.addView(views.button("باز کردن با برنامه ورد گوشی", true, fallbackOpenWithHandler), views.margin(12));
                    }
                    return;
                }
                // Copied into a mutable list that all closures below share and mutate in place.
                // Undo and redo replace its contents rather than the reference, so every closure
                // keeps seeing the same list.
                final List<DocBlockModel> docBlocks = new ArrayList<>(finalParsed);
                // An empty document gets one placeholder paragraph, so the toolbar always has an
                // active block.
                if (docBlocks.isEmpty()) docBlocks.add(DocBlockModel.newParagraph(0, "متن جدید سند..."));
                // Both stacks hold whole-document JSON strings, with the newest at the head
                // because of push.
                final ArrayDeque<String> undoStack = new ArrayDeque<>();
                final ArrayDeque<String> redoStack = new ArrayDeque<>();
                // Holds the full render runnable. Closures created before it is assigned reach it
                // through this array, which is why every call checks for null.
                final Runnable[] renderRef = new Runnable[1];
                renderRef[0] = null;
                // Maps a block index to its editor for the current render only. renderPaperBody
                // clears and refills it, so its indices match the list until the next render.
                final Map<Integer, EditText> paragraphEditors = new HashMap<>();

                // Called before each structural or formatting change. It snapshots the current
                // blocks, keeps at most 25 entries by dropping the oldest from the tail, and
                // clears redo because a new edit makes it stale. Text typed into the editors does
                // not call it.
                final Runnable pushUndo = () -> {
                    undoStack.push(DocBlockModel.toJson(docBlocks).toString());
                    if (undoStack.size() > 25) undoStack.removeLast();
                    redoStack.clear();
                };

                // ---- Save ----
                final Runnable saveDocument = () -> {
                    // Paths and the JSON snapshot are taken on the main thread before the worker
                    // starts, so edits made while the save runs do not change what is written.
                    String inPath = activeFile[0].getAbsolutePath();
                    // saveTargetForFile chooses the output file; the native call reads inPath and
                    // writes outPath with the edited blocks.
                    File target = AcademicVault.saveTargetForFile(activeFile[0], "docx");
                    String outPath = target.getAbsolutePath();
                    String blocksJson = DocBlockModel.toJson(docBlocks).toString();
                    new Thread(() -> {
                        try {
                            String resJson = OfficeNativeEngine.saveDocxDocument(inPath, outPath, blocksJson);
                            JSONObject res = new JSONObject(resJson);
                            // The reply counts as a success only when "ok" is true; a missing key
                            // counts as a failure and shows the "error" text.
                            boolean ok = res.optBoolean("ok", false);
                            MAIN.post(() -> {
                                if (!host.dialog.isShowing()) return;
                                if (ok) {
                                    // From now on, saves and archive image loads use the saved
                                    // file as their source.
                                    activeFile[0] = target;
                                    Toast.makeText(context, "فایل ورد با موفقیت ذخیره شد", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(context, "خطا در ذخیره: " + res.optString("error"), Toast.LENGTH_LONG).show();
                                }
                            });
                        } catch (Throwable throwable) {
                            // Exceptions from the native call or from JSON parsing are also
                            // reported by toast, again only while the dialog is open.
                            MAIN.post(() -> {
                                if (!host.dialog.isShowing()) return;
                                Toast.makeText(context, "خطا در ذخیره: " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                            });
                        }
                    }, "docx-save").start();
                };
                saveBtn.setOnClickListener(v -> {
                    JazveMotion.hapticTap(v);
                    saveDocument.run();
                });

                // ---- Toolbar refresh: rebuild the groups from the active block ----
                final Runnable refreshToolbar = () -> {
                    // Clamps activeBlockIdx first, so the get below stays in range after deletes
                    // or undo.
                    ensureNonEmptyBlocks(docBlocks, activeBlockIdx);
                    DocBlockModel b = docBlocks.get(activeBlockIdx[0]);
                    // Every button is recreated so its label, alpha and pressed look match the
                    // current block and the undo/redo stacks.
                    toolbarRow.removeAllViews();

                    // Group 1: mode + history
                    TextView modeBtn = OfficeSuiteChrome.makeComboChip(context, views, theme,
                            editMode[0] ? "پایان ویرایش" : "ویرایش", editMode[0]);
                    // Toggling edit mode needs a full render, because read mode and edit mode
                    // build entirely different views.
                    modeBtn.setOnClickListener(v -> {
                        editMode[0] = !editMode[0];
                        if (renderRef[0] != null) renderRef[0].run();
                    });
                    toolbarRow.addView(modeBtn);

                    TextView undoBtn = OfficeSuiteChrome.makeComboChip(context, views, theme, "برگشت", false);
                    // The button is dimmed, not disabled, when there is nothing to undo; the click
                    // handler checks the stack again.
                    undoBtn.setAlpha(undoStack.isEmpty() ? 0.45f : 1f);
                    // Undo pushes the current state onto redo, replaces the list contents with the
                    // popped snapshot, then clamps the active index because the restored list may
                    // be shorter.
                    undoBtn.setOnClickListener(v -> {
                        if (!undoStack.isEmpty()) {
                            redoStack.push(DocBlockModel.toJson(docBlocks).toString());
                            try {
                                JSONArray arr = new JSONArray(undoStack.pop());
                                docBlocks.clear();
                                docBlocks.addAll(DocBlockModel.listFromJson(arr));
                                ensureNonEmptyBlocks(docBlocks, activeBlockIdx);
                                if (renderRef[0] != null) renderRef[0].run();
                            } catch (Exception ignored) {}
                        }
                    });
                    toolbarRow.addView(undoBtn, OfficeSuiteChrome.mStart(views, 4));

                    TextView redoBtn = OfficeSuiteChrome.makeComboChip(context, views, theme, "جلو", false);
                    redoBtn.setAlpha(redoStack.isEmpty() ? 0.45f : 1f);
                    // Mirror of undo: the current state goes onto undo, and the popped redo
                    // snapshot replaces the list contents.
                    redoBtn.setOnClickListener(v -> {
                        if (!redoStack.isEmpty()) {
                            undoStack.push(DocBlockModel.toJson(docBlocks).toString());
                            try {
                                JSONArray arr = new JSONArray(redoStack.pop());
                                docBlocks.clear();
                                docBlocks.addAll(DocBlockModel.listFromJson(arr));
                                ensureNonEmptyBlocks(docBlocks, activeBlockIdx);
                                if (renderRef[0] != null) renderRef[0].run();
                            } catch (Exception ignored) {}
                        }
                    });
                    toolbarRow.addView(redoBtn, OfficeSuiteChrome.mStart(views, 4));

                    toolbarRow.addView(OfficeSuiteChrome.groupSep(context, views, theme));

                    // Group 2: paragraph style + font
                    TextView styleBtn = OfficeSuiteChrome.makeComboChip(context, views, theme,
                            b.heading == 0 ? "متن ▾" : "تیتر " + b.heading + " ▾", b.heading > 0);
                    // Captured so each handler acts on the block that was active when this toolbar
                    // was built.
                    final DocBlockModel blkStyle = b;
                    styleBtn.setOnClickListener(v -> {
                        pushUndo.run();
                        editMode[0] = true;
                        // Cycles the heading level 0, 1, 2, 3 and back to 0; a plain paragraph
                        // becomes heading 1 on the first tap. The tap also switches on edit mode.
                        blkStyle.heading = (blkStyle.heading + 1) % 4;
                        if (renderRef[0] != null) renderRef[0].run();
                    });
                    toolbarRow.addView(styleBtn);

                    TextView fontBtn = OfficeSuiteChrome.makeComboChip(context, views, theme, Math.round(fontSp[0]) + " pt", false);
                    fontBtn.setOnClickListener(v -> {
                        // Steps by 2 up to 22, then wraps to 12; from the default 14 the taps give
                        // 16, 18, 20, 22, 12. The size only affects display and is not stored in
                        // the blocks.
                        fontSp[0] = fontSp[0] >= 22f ? 12f : fontSp[0] + 2f;
                        if (renderRef[0] != null) renderRef[0].run();
                    });
                    toolbarRow.addView(fontBtn, OfficeSuiteChrome.mStart(views, 4));

                    // Group 3: B / I / U / color / bullet / alignment
                    final DocBlockModel blkFmt = b;
                    // The pressed state reads only the first run, but setBold writes every run, so
                    // a paragraph with mixed runs becomes uniformly bold or not bold.
                    TextView btnBold = OfficeSuiteChrome.makeToolGlyph(context, views, theme, "B", blkFmt.isBold(), true, false, "ضخیم");
                    btnBold.setOnClickListener(v -> {
                        pushUndo.run(); editMode[0] = true;
                        blkFmt.setBold(!blkFmt.isBold());
                        if (renderRef[0] != null) renderRef[0].run();
                    });
                    toolbarRow.addView(btnBold, OfficeSuiteChrome.mStart(views, 4));

                    TextView btnItalic = OfficeSuiteChrome.makeToolGlyph(context, views, theme, "I", blkFmt.isItalic(), false, true, "کج");
                    btnItalic.setOnClickListener(v -> {
                        pushUndo.run(); editMode[0] = true;
                        blkFmt.setItalic(!blkFmt.isItalic());
                        if (renderRef[0] != null) renderRef[0].run();
                    });
                    toolbarRow.addView(btnItalic, OfficeSuiteChrome.mStart(views, 2));

                    TextView btnUnder = OfficeSuiteChrome.makeToolGlyph(context, views, theme, "U", blkFmt.isUnderline(), true, false, "زیرخط");
                    // Underlines the glyph itself, so the button shows its own effect.
                    btnUnder.setPaintFlags(btnUnder.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
                    btnUnder.setOnClickListener(v -> {
                        pushUndo.run(); editMode[0] = true;
                        blkFmt.setUnderline(!blkFmt.isUnderline());
                        if (renderRef[0] != null) renderRef[0].run();
                    });
                    toolbarRow.addView(btnUnder, OfficeSuiteChrome.mStart(views, 2));

                    TextView colorBtn = OfficeSuiteChrome.makeComboChip(context, views, theme, "رنگ", blkFmt.hasColor());
                    if (blkFmt.hasColor()) {
                        // An unparsable color string leaves the button with its default text
                        // color.
                        try { colorBtn.setTextColor(Color.parseColor(blkFmt.getColor())); } catch (Exception ignored) {}
                    }
                    colorBtn.setOnClickListener(v -> {
                        pushUndo.run(); editMode[0] = true;
                        // The index advances before it is read, so from the initial 0 the first
                        // tap picks COLORS[1], and after the last entry the cycle wraps to
                        // COLORS[0]. The color is written to every run of the block.
                        extraIdx[0] = (extraIdx[0] + 1) % COLORS.length;
                        blkFmt.setColor(COLORS[extraIdx[0]]);
                        if (renderRef[0] != null) renderRef[0].run();
                    });
                    toolbarRow.addView(colorBtn, OfficeSuiteChrome.mStart(views, 3));

                    TextView bulletBtn = OfficeSuiteChrome.makeToolGlyph(context, views, theme, "•≡", blkFmt.bullet, false, false, "بولت");
                    bulletBtn.setOnClickListener(v -> {
                        pushUndo.run(); editMode[0] = true;
                        blkFmt.bullet = !blkFmt.bullet;
                        if (renderRef[0] != null) renderRef[0].run();
                    });
                    toolbarRow.addView(bulletBtn, OfficeSuiteChrome.mStart(views, 3));

                    TextView alignBtn = OfficeSuiteChrome.makeComboChip(context, views, theme,
                            "center".equals(blkFmt.align) ? "وسط" : "left".equals(blkFmt.align) ? "چپ" : "راست", false);
                    alignBtn.setOnClickListener(v -> {
                        pushUndo.run(); editMode[0] = true;
                        // Cycles right, center, left, right; any other value, including null,
                        // becomes right on the next tap.
                        blkFmt.align = "right".equals(blkFmt.align) ? "center"
                                : "center".equals(blkFmt.align) ? "left" : "right";
                        if (renderRef[0] != null) renderRef[0].run();
                    });
                    toolbarRow.addView(alignBtn, OfficeSuiteChrome.mStart(views, 3));

                    toolbarRow.addView(OfficeSuiteChrome.groupSep(context, views, theme));

                    // Group 4: insert / delete
                    TextView addTextBtn = OfficeSuiteChrome.makeComboChip(context, views, theme, "+ متن", false);
                    addTextBtn.setOnClickListener(v -> {
                        pushUndo.run(); editMode[0] = true;
                        // Inserts an empty paragraph just after the active block, capped at the
                        // end of the list, and makes it active. With five blocks and active index
                        // 2, the new block lands at 3 and index 3 becomes active.
                        docBlocks.add(Math.min(docBlocks.size(), activeBlockIdx[0] + 1), DocBlockModel.newParagraph(0, ""));
                        activeBlockIdx[0] = Math.min(docBlocks.size() - 1, activeBlockIdx[0] + 1);
                        if (renderRef[0] != null) renderRef[0].run();
                    });
                    toolbarRow.addView(addTextBtn);

                    TextView imgBtn = OfficeSuiteChrome.makeComboChip(context, views, theme, "+ عکس", false);
                    // The gallery callback may arrive after the dialog has closed, so it checks
                    // isShowing before touching the blocks. The picked image is kept as a local
                    // path in the block until a save sends it to the engine.
                    imgBtn.setOnClickListener(v -> OfficeSuiteChrome.pickGalleryImage(context, picked -> {
                        if (!host.dialog.isShowing()) return;
                        pushUndo.run(); editMode[0] = true;
                        int at = Math.min(docBlocks.size(), activeBlockIdx[0] + 1);
                        docBlocks.add(at, DocBlockModel.newImage(picked.getAbsolutePath()));
                        activeBlockIdx[0] = at;
                        if (renderRef[0] != null) renderRef[0].run();
                        Toast.makeText(context, "عکس اضافه شد؛ برای ثبت نهایی روی ذخیره بزنید", Toast.LENGTH_SHORT).show();
                    }));
                    toolbarRow.addView(imgBtn, OfficeSuiteChrome.mStart(views, 4));

                    TextView tableBtn = OfficeSuiteChrome.makeComboChip(context, views, theme, "+ جدول", false);
                    tableBtn.setOnClickListener(v -> {
                        pushUndo.run(); editMode[0] = true;
                        int at = Math.min(docBlocks.size(), activeBlockIdx[0] + 1);
                        // A new table has two rows and three columns; the first row is prefilled
                        // with numbered header labels.
                        docBlocks.add(at, DocBlockModel.newTable(2, 3));
                        activeBlockIdx[0] = at;
                        if (renderRef[0] != null) renderRef[0].run();
                    });
                    toolbarRow.addView(tableBtn, OfficeSuiteChrome.mStart(views, 4));

                    // The delete chip appears only when more than one block exists, so this button
                    // can never remove the last block.
                    if (docBlocks.size() > 1) {
                        TextView delBtn = OfficeSuiteChrome.makeComboChip(context, views, theme, "حذف", false);
                        delBtn.setOnClickListener(v -> {
                            pushUndo.run();
                            // Removes the active block and selects the one before it. At index 0
                            // the following block slides into index 0 and stays active.
                            if (activeBlockIdx[0] >= 0 && activeBlockIdx[0] < docBlocks.size()) {
                                docBlocks.remove(activeBlockIdx[0]);
                            }
                            activeBlockIdx[0] = Math.max(0, activeBlockIdx[0] - 1);
                            ensureNonEmptyBlocks(docBlocks, activeBlockIdx);
                            if (renderRef[0] != null) renderRef[0].run();
                        });
                        toolbarRow.addView(delBtn, OfficeSuiteChrome.mStart(views, 4));
                    }

                    toolbarRow.addView(OfficeSuiteChrome.groupSep(context, views, theme));

                    // Group 5: copy / find
                    FrameLayout copyBtn = OfficeSuiteChrome.makeIconBtn(context, views, theme, JazveIcon.Kind.COPY_DOC, false, "کپی متن");
                    copyBtn.setOnClickListener(v -> {
                        // Copies only paragraph text, one paragraph per line; tables and images
                        // are skipped. If the clipboard service is null the copy is skipped, but
                        // the toast still shows.
                        String text = extractPlainAll(docBlocks);
                        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText(entry.title, text));
                        Toast.makeText(context, "متن سند کپی شد", Toast.LENGTH_SHORT).show();
                    });
                    toolbarRow.addView(copyBtn);

                    FrameLayout findBtn = OfficeSuiteChrome.makeIconBtn(context, views, theme, JazveIcon.Kind.SEARCH,
                            searchRow.getVisibility() == View.VISIBLE, "جستجو");
                    findBtn.setOnClickListener(v -> {
                        // Hiding the row does not clear the field, so its query still drives
                        // highlighting on the next render.
                        searchRow.setVisibility(searchRow.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                        if (renderRef[0] != null) renderRef[0].run();
                    });
                    toolbarRow.addView(findBtn, OfficeSuiteChrome.iconStart(views, 4));
                };

                // Light targeted update: move only the border between the previously and
                // newly selected editor instead of rebuilding the whole document.
                final BiConsumer<Integer, Integer> onBlockChanged = (oldIdx, newIdx) -> {
                    // Only the two affected editors change background, and the toolbar is rebuilt;
                    // the editors themselves, with their focus and cursor, stay in place. Indices
                    // with no editor in the map, such as tables, are skipped.
                    EditText oldEt = paragraphEditors.get(oldIdx);
                    if (oldEt != null) applyEditBlockHighlight(oldEt, views, theme, false);
                    EditText newEt = paragraphEditors.get(newIdx);
                    if (newEt != null) applyEditBlockHighlight(newEt, views, theme, true);
                    refreshToolbar.run();
                };

                // ---- Full re-render of sheet, toolbar and status bar ----
                renderRef[0] = () -> {
                    // Paper mode 2 uses fixed dark colors, mode 1 fixed warm colors, and mode 0
                    // the theme background with a white sheet. The search listener repeats these
                    // same choices.
                    int bgColor = readMode[0] == 2 ? 0xFF101413 : readMode[0] == 1 ? 0xFFE6DCC5 : theme.background;
                    int sheetFill = readMode[0] == 2 ? 0xFF1A211F : readMode[0] == 1 ? 0xFFFBF3E2 : 0xFFFFFFFF;
                    int bodyText = readMode[0] == 2 ? 0xFFEBF0EE : theme.ink;
                    int lineColor = readMode[0] == 2 ? 0xFF333E3A : theme.line;

                    scrollView.setBackgroundColor(bgColor);
                    GradientDrawable pBg = new GradientDrawable();
                    pBg.setColor(sheetFill);
                    pBg.setCornerRadius(views.dp(4));
                    pBg.setStroke(1, lineColor);
                    pageSheet.setBackground(pBg);

                    // Clamped before refreshToolbar reads the active block.
                    ensureNonEmptyBlocks(docBlocks, activeBlockIdx);
                    refreshToolbar.run();

                    // Below 100% zoom the sheet shrinks to a fraction of the viewport width.
                    float del = Math.min(1f, Math.max(0.5f, zoomScale[0]));
                    // Before the first layout the width is 0, so 600dp is used as the viewport
                    // width; 36dp removes the padding.
                    int vw = scrollContent.getWidth() > 0
                            ? scrollContent.getWidth() - views.dp(36)   // minus scrollContent horizontal padding
                            : views.dp(600);
                    // The viewport width never drops below 320dp. At density 3 with 1000 px of
                    // content width: 1000 − 108 = 892, raised to 960 px, and zoom 0.85 then gives
                    // an 816 px sheet.
                    vw = Math.max(views.dp(320), vw);
                    int sheetW = del < 0.99f ? Math.round(vw * del) : ViewGroup.LayoutParams.MATCH_PARENT;
                    pageSheet.setLayoutParams(new LinearLayout.LayoutParams(sheetW, -2));

                    // Body text size is the font setting times zoom; 14 sp at zoom 1.15 renders at
                    // 16.1 sp.
                    renderPaperBody(context, views, theme, activeFile[0], host.dialog, imgPool, imgCache,
                            pageSheet, docBlocks, fontSp[0] * zoomScale[0], readMode[0], editMode[0],
                            activeBlockIdx, paragraphEditors, onBlockChanged,
                            searchField.getText().toString(), bodyText, sheetFill, lineColor,
                            pushUndo, renderRef);

                    // Word / character counts + read-mode chip + zoom
                    String plain = extractPlainAll(docBlocks);
                    // extractPlainAll trims its text, so splitting on whitespace gives no empty
                    // leading token, and an empty document counts zero words. The character count
                    // includes the newlines between paragraphs.
                    int wordCount = plain.isEmpty() ? 0 : plain.split("\\s+").length;
                    statusBar.removeAllViews();
                    statusBar.addView(OfficeSuiteChrome.makeStatusSegment(context, views, theme,
                            wordCount + " کلمه | " + plain.length() + " کاراکتر"));
                    statusBar.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1));
                    TextView readBtn = OfficeSuiteChrome.makeComboChip(context, views, theme,
                            "کاغذ: " + (new String[]{"روز", "سپیا", "شب"})[readMode[0]], false);
                    readBtn.setOnClickListener(v -> {
                        readMode[0] = (readMode[0] + 1) % 3;
                        if (renderRef[0] != null) renderRef[0].run();
                    });
                    statusBar.addView(readBtn);

                    statusBar.addView(OfficeSuiteChrome.groupSep(context, views, theme));

                    // Zoom out subtracts 0.15 down to a floor of 0.5, reset returns to 1, and zoom
                    // in adds 0.15 up to 2.0. From 1, zooming out gives 0.85, 0.7, 0.55, 0.5. The
                    // label shows the rounded percentage.
                    statusBar.addView(OfficeSuiteChrome.buildZoomGroup(context, views, theme,
                            Math.round(zoomScale[0] * 100f),
                            () -> { zoomScale[0] = Math.max(0.5f, zoomScale[0] - 0.15f); if (renderRef[0] != null) renderRef[0].run(); },
                            () -> { zoomScale[0] = 1f; if (renderRef[0] != null) renderRef[0].run(); },
                            () -> { zoomScale[0] = Math.min(2.0f, zoomScale[0] + 0.15f); if (renderRef[0] != null) renderRef[0].run(); }));
                };

                // Typing in the find field redraws only the body with the new query; the toolbar,
                // sheet colors and status bar stay as last rendered.
                searchField.addTextChangedListener(new TextWatcher() {
                    @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
                    @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
                    @Override public void afterTextChanged(Editable e) {
                        int bodyText = readMode[0] == 2 ? 0xFFEBF0EE : theme.ink;
                        int sheetFill = readMode[0] == 2 ? 0xFF1A211F : readMode[0] == 1 ? 0xFFFBF3E2 : 0xFFFFFFFF;
                        int lineColor = readMode[0] == 2 ? 0xFF333E3A : theme.line;
                        renderPaperBody(context, views, theme, activeFile[0], host.dialog, imgPool, imgCache,
                                pageSheet, docBlocks, fontSp[0] * zoomScale[0], readMode[0], editMode[0],
                                activeBlockIdx, paragraphEditors, onBlockChanged,
                                e.toString(), bodyText, sheetFill, lineColor,
                                pushUndo, renderRef);
                    }
                });

                // First render, run only after renderRef has been assigned.
                renderRef[0].run();
            });
        }, "docx-parse").start();
    }

    /**
     * Guarantees at least one block and an index inside 0..size−1. With three blocks, an index of
     * 5 becomes 2 and −1 becomes 0.
     */
    private static void ensureNonEmptyBlocks(List<DocBlockModel> blocks, int[] idx) {
        if (blocks.isEmpty()) blocks.add(DocBlockModel.newParagraph(0, ""));
        if (idx[0] < 0) idx[0] = 0;
        if (idx[0] >= blocks.size()) idx[0] = blocks.size() - 1;
    }

    // Per-paragraph selection border, swapped in place on focus change.
    private static void applyEditBlockHighlight(EditText et, JazveViews views, JazveTheme theme, boolean selected) {
        // Builds a new drawable on each call, so no two editors share a background. An unselected
        // editor gets no fill and a zero-width stroke; the selected stroke is 1 pixel.
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(selected ? theme.tint : Color.TRANSPARENT);
        bg.setStroke(selected ? 1 : 0, selected ? theme.accent : Color.TRANSPARENT);
        bg.setCornerRadius(views.dp(6));
        et.setBackground(bg);
    }

    // Rebuilds the paper body: read-only views, or editors when in edit mode.
    private static void renderPaperBody(android.content.Context context, JazveViews views, JazveTheme theme,
                                        File file, Dialog dlg, java.util.concurrent.ExecutorService imgPool,
                                        android.util.LruCache<String, Bitmap> imgCache, LinearLayout pageSheet,
                                        List<DocBlockModel> blocks, float renderFontSp, int readMode,
                                        boolean editMode, int[] activeBlockIdx,
                                        Map<Integer, EditText> paragraphEditors,
                                        BiConsumer<Integer, Integer> onBlockChanged, String searchQuery,
                                        int bodyText, int sheetFill, int lineColor, Runnable pushUndo,
                                        Runnable[] renderRef) {
        // The query is trimmed and lowercased once; an empty query turns highlighting off.
        String q = searchQuery == null ? "" : searchQuery.trim().toLowerCase(Locale.ROOT);
        // Every call rebuilds all block views and the editor map from scratch. Editor text is
        // already stored in the blocks, so dropping the old views loses nothing.
        pageSheet.removeAllViews();
        paragraphEditors.clear();

        for (int bi = 0; bi < blocks.size(); bi++) {
            DocBlockModel blk = blocks.get(bi);
            // Images are drawn the same way in both modes; edit mode only adds the delete chip.
            if ("image".equals(blk.type)) {
                FrameLayout frame = new FrameLayout(context);
                ImageView img = new ImageView(context);
                img.setAdjustViewBounds(true);
                img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                frame.addView(img, new FrameLayout.LayoutParams(-1, -2));

                // A locally picked image (localPath) takes priority over an entry inside the
                // document archive; a block with neither shows an empty ImageView.
                if (blk.localPath != null && !blk.localPath.isEmpty()) {
                    loadLocalImageAsync(blk.localPath, img, imgPool, imgCache, dlg);
                } else if (blk.mediaEntry != null && !blk.mediaEntry.isEmpty()) {
                    // Archive images are read from the current file path, which changes after a
                    // save.
                    loadImageAsync(file.getAbsolutePath(), blk.mediaEntry, img, imgPool, imgCache, dlg);
                }

                if (editMode) {
                    // Captures the index at render time. This holds because every change
                    // re-renders and rebuilds these handlers.
                    final int deleteIdx = bi;
                    TextView delImgBtn = OfficeSuiteChrome.makeComboChip(context, views, theme, "حذف عکس", true);
                    delImgBtn.setOnClickListener(v -> {
                        pushUndo.run();
                        if (deleteIdx >= 0 && deleteIdx < blocks.size()) {
                            blocks.remove(deleteIdx);
                        }
                        ensureNonEmptyBlocks(blocks, activeBlockIdx);
                        if (renderRef[0] != null) renderRef[0].run();
                    });
                    FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END);
                    fp.setMargins(0, views.dp(8), views.dp(8), 0);
                    frame.addView(delImgBtn, fp);
                }

                LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(-1, -2);
                ip.topMargin = views.dp(10);
                pageSheet.addView(frame, ip);
                continue;
            }

            // In read mode, each paragraph becomes one selectable TextView with spans, only
            // non-empty tables are drawn, and blocks of other types are not shown.
            if (!editMode) {
                if ("p".equals(blk.type)) {
                    SpannableStringBuilder sb = new SpannableStringBuilder();
                    // The bullet prefix is part of the text, so search match offsets already
                    // include it.
                    if (blk.bullet) sb.append("• ");
                    for (DocRunModel r : blk.runs) {
                        int start = sb.length();
                        sb.append(r.text);
                        int end = sb.length();
                        // Headings are always drawn bold, whatever the run says.
                        boolean isBold = r.bold || blk.heading > 0;
                        if (isBold && r.italic) sb.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        else if (isBold) sb.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        else if (r.italic) sb.setSpan(new StyleSpan(Typeface.ITALIC), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        if (r.underline) sb.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // Run colors are skipped in paper mode 2, which leaves the body color;
                        // unparsable color strings are ignored.
                        if (r.color != null && !r.color.isEmpty() && readMode != 2) {
                            try { sb.setSpan(new ForegroundColorSpan(Color.parseColor(r.color)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); } catch (Exception ignored) {}
                        }
                        // Only non-heading runs above 15 pt grow, scaled relative to 12 pt and
                        // capped at 1.5: 16 pt gives 1.33, 18 pt gives 1.5, and 24 pt is capped at
                        // 1.5.
                        if (r.sizePt > 15.0 && blk.heading == 0) sb.setSpan(new RelativeSizeSpan((float) Math.min(1.5, r.sizePt / 12.0)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    // The search resumes after the end of each match, so matches never overlap;
                    // "aa" in "aaaa" highlights positions 0 and 2.
                    if (!q.isEmpty()) {
                        String rawTxt = sb.toString().toLowerCase(Locale.ROOT);
                        int qIdx = rawTxt.indexOf(q);
                        while (qIdx >= 0) {
                            sb.setSpan(new BackgroundColorSpan(0xFFFAD87A), qIdx, qIdx + q.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            qIdx = rawTxt.indexOf(q, qIdx + q.length());
                        }
                    }

                    TextView word = new TextView(context);
                    word.setText(sb);
                    word.setTypeface(blk.heading > 0 ? views.bold : views.regular);
                    float targetSp = renderFontSp;
                    // Headings add 6, 3.5 or 1.5 sp to the body size; with a body of 14 sp, levels
                    // 1 to 3 render at 20, 17.5 and 15.5 sp.
                    if (blk.heading == 1) targetSp += 6f;
                    else if (blk.heading == 2) targetSp += 3.5f;
                    else if (blk.heading == 3) targetSp += 1.5f;
                    word.setTextSize(targetSp);
                    word.setTextColor(blk.heading == 1 ? theme.accentText : bodyText);
                    word.setTextIsSelectable(true);
                    word.setLineSpacing(views.dp(4), 1.24f);
                    // Direction follows the block's rtl flag, while gravity follows align. "right"
                    // maps to absolute RIGHT, and anything other than center or right maps to
                    // LEFT.
                    word.setTextDirection(blk.rtl ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
                    word.setGravity("center".equals(blk.align) ? Gravity.CENTER_HORIZONTAL
                            : ("right".equals(blk.align) ? Gravity.RIGHT : Gravity.LEFT));

                    LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(-1, -2);
                    pp.topMargin = views.dp(blk.heading > 0 ? 14 : 7);
                    pageSheet.addView(word, pp);
                } else if ("table".equals(blk.type) && !blk.rows.isEmpty()) {
                    LinearLayout grid = views.column();
                    // The first row is the header, with bold text on the tint fill. Cells are a
                    // fixed 145dp wide, and the horizontal scroll lets wide tables scroll instead
                    // of squeezing.
                    for (int r = 0; r < blk.rows.size(); r++) {
                        List<String> row = blk.rows.get(r);
                        LinearLayout rowRow = views.row();
                        for (int c = 0; c < row.size(); c++) {
                            TextView cell = new TextView(context);
                            cell.setText(row.get(c));
                            cell.setTypeface(r == 0 ? views.bold : views.regular);
                            cell.setTextSize(Math.max(10.5f, renderFontSp - 1.5f));
                            cell.setTextColor(bodyText);
                            cell.setPadding(views.dp(9), views.dp(7), views.dp(9), views.dp(7));
                            GradientDrawable cellBg = new GradientDrawable();
                            cellBg.setColor(r == 0 ? theme.tint : sheetFill);
                            cellBg.setStroke(1, lineColor);
                            cell.setBackground(cellBg);
                            // MATCH_PARENT height makes every cell as tall as its row, so the
                            // borders line up.
                            rowRow.addView(cell, new LinearLayout.LayoutParams(views.dp(145), ViewGroup.LayoutParams.MATCH_PARENT));
                        }
                        grid.addView(rowRow);
                    }
                    HorizontalScrollView tableScroll = new HorizontalScrollView(context);
                    tableScroll.addView(grid);
                    LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-1, -2);
                    tp.topMargin = views.dp(10);
                    pageSheet.addView(tableScroll, tp);
                }
            } else {
                // In edit mode, each paragraph becomes an EditText carrying the block's first-run
                // formatting, and each table gets editable cells plus add-row and delete controls.
                boolean isSelected = (bi == activeBlockIdx[0]);
                if ("p".equals(blk.type)) {
                    EditText et = new EditText(context);
                    // Shows the concatenated text of all runs; per-run formatting is not shown in
                    // the editor.
                    et.setText(blk.plainText());
                    et.setTypeface(blk.heading > 0 || blk.isBold() ? views.bold : views.regular, blk.isItalic() ? Typeface.ITALIC : Typeface.NORMAL);
                    if (blk.isUnderline()) et.setPaintFlags(et.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
                    // Edit mode adds 5 and 3 sp for heading levels 1 and 2 and nothing for level
                    // 3, unlike the read-mode steps.
                    et.setTextSize(blk.heading == 1 ? renderFontSp + 5f : blk.heading == 2 ? renderFontSp + 3f : renderFontSp);
                    int textColor = blk.heading == 1 ? theme.accentText : bodyText;
                    if (blk.hasColor() && readMode != 2) {
                        try { textColor = Color.parseColor(blk.getColor()); } catch (Exception ignored) {}
                    }
                    et.setTextColor(textColor);
                    et.setTextDirection(blk.rtl ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
                    et.setGravity("center".equals(blk.align) ? Gravity.CENTER_HORIZONTAL
                            : ("right".equals(blk.align) ? Gravity.RIGHT : Gravity.LEFT));
                    et.setPadding(views.dp(8), views.dp(6), views.dp(8), views.dp(6));
                    applyEditBlockHighlight(et, views, theme, isSelected);

                    // Registered so onBlockChanged can restyle this editor without a full render.
                    paragraphEditors.put(bi, et);
                    final int focusIdx = bi;
                    // Focusing another paragraph only records it as active and runs the light
                    // update. A full render here would recreate the editor and take away its
                    // focus.
                    et.setOnFocusChangeListener((v, hasFocus) -> {
                        if (hasFocus && activeBlockIdx[0] != focusIdx) {
                            int prev = activeBlockIdx[0];
                            activeBlockIdx[0] = focusIdx;
                            if (onBlockChanged != null) onBlockChanged.accept(prev, focusIdx);
                        }
                    });

                    et.addTextChangedListener(new TextWatcher() {
                        @Override public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
                        @Override public void onTextChanged(CharSequence s, int i, int b, int c) {}
                        // Each change collapses the block into one run with the first run's style,
                        // keeping the model in step with the editor without re-rendering. These
                        // edits do not push undo.
                        @Override public void afterTextChanged(Editable s) { blk.setPlainText(s.toString()); }
                    });

                    LinearLayout.LayoutParams epm = new LinearLayout.LayoutParams(-1, -2);
                    epm.topMargin = views.dp(4);
                    pageSheet.addView(et, epm);
                } else if ("table".equals(blk.type)) {
                    LinearLayout grid = views.column();
                    LinearLayout ctrlRow = views.row();
                    TextView rowBtn = OfficeSuiteChrome.makeComboChip(context, views, theme, "+ سطر جدول", false);
                    rowBtn.setOnClickListener(v -> {
                        pushUndo.run();
                        // A new row takes the first row's column count; a table with no rows gets
                        // three columns.
                        int cCnt = blk.rows.isEmpty() ? 3 : blk.rows.get(0).size();
                        List<String> newRow = new ArrayList<>();
                        for (int k = 0; k < cCnt; k++) newRow.add("");
                        blk.rows.add(newRow);
                        if (renderRef[0] != null) renderRef[0].run();
                    });
                    ctrlRow.addView(rowBtn);

                    // Deletes this table by its render-time index, the same way the image delete
                    // works.
                    final int deleteBlkIdx = bi;
                    TextView delBtn = OfficeSuiteChrome.makeComboChip(context, views, theme, "حذف جدول", false);
                    delBtn.setOnClickListener(v -> {
                        pushUndo.run();
                        if (deleteBlkIdx >= 0 && deleteBlkIdx < blocks.size()) {
                            blocks.remove(deleteBlkIdx);
                        }
                        ensureNonEmptyBlocks(blocks, activeBlockIdx);
                        if (renderRef[0] != null) renderRef[0].run();
                    });
                    ctrlRow.addView(delBtn, OfficeSuiteChrome.mStart(views, 6));
                    grid.addView(ctrlRow);

                    HorizontalScrollView tableScroll = new HorizontalScrollView(context);
                    LinearLayout rowsCol = views.column();
                    for (int r = 0; r < blk.rows.size(); r++) {
                        List<String> row = blk.rows.get(r);
                        LinearLayout rowRow = views.row();
                        for (int c = 0; c < row.size(); c++) {
                            // As the user types, each cell writes straight into blk.rows at its
                            // row and column, without undo or re-rendering.
                            EditText cell = new EditText(context);
                            cell.setText(row.get(c));
                            cell.setTypeface(r == 0 ? views.bold : views.regular);
                            cell.setTextSize(12.5f);
                            cell.setTextColor(bodyText);
                            cell.setPadding(views.dp(7), views.dp(5), views.dp(7), views.dp(5));
                            GradientDrawable cellBg = new GradientDrawable();
                            cellBg.setColor(r == 0 ? theme.tint : sheetFill);
                            cellBg.setStroke(1, lineColor);
                            cell.setBackground(cellBg);

                            // Row and column indexes are copied into finals for the watcher; they
                            // point into the same lists drawn here and stay valid until the next
                            // render rebuilds the table.
                            final int ri = r, ci = c;
                            cell.addTextChangedListener(new TextWatcher() {
                                @Override public void beforeTextChanged(CharSequence s, int i, int c2, int a) {}
                                @Override public void onTextChanged(CharSequence s, int i, int b2, int c2) {}
                                @Override public void afterTextChanged(Editable s) { blk.rows.get(ri).set(ci, s.toString()); }
                            });
                            rowRow.addView(cell, new LinearLayout.LayoutParams(views.dp(135), -2));
                        }
                        rowsCol.addView(rowRow);
                    }
                    tableScroll.addView(rowsCol);
                    grid.addView(tableScroll, views.margin(5));

                    LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-1, -2);
                    gp.topMargin = views.dp(8);
                    pageSheet.addView(grid, gp);
                }
            }
        }
    }

    /**
     * Decodes in two passes: the bounds pass reads only the dimensions, then the sample size
     * doubles while the longest side divided by it still exceeds maxDim. A 4000 px side goes 4000
     * > 1080, 2000 > 1080, 1000 fits, so the sample is 4. Zero or unknown bounds keep the sample
     * at 1.
     */
    private static Bitmap decodeSampledFile(String path, int maxDim) {
        BitmapFactory.Options bo = new BitmapFactory.Options();
        bo.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bo);
        int maxSide = Math.max(bo.outWidth, bo.outHeight);
        int sample = 1;
        while (maxSide > 0 && maxSide / sample > maxDim) sample *= 2;
        bo.inJustDecodeBounds = false;
        bo.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, bo);
    }

    /**
     * Same sampling as decodeSampledFile, applied to bytes read from the archive.
     */
    private static Bitmap decodeSampledBytes(byte[] data, int maxDim) {
        BitmapFactory.Options bo = new BitmapFactory.Options();
        bo.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bo);
        int maxSide = Math.max(bo.outWidth, bo.outHeight);
        int sample = 1;
        while (maxSide > 0 && maxSide / sample > maxDim) sample *= 2;
        bo.inJustDecodeBounds = false;
        bo.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(data, 0, data.length, bo);
    }

    /**
     * Tags the view with the cache key and shows a cached bitmap immediately; otherwise it decodes
     * on the pool and posts the result. The tag check means a view since tagged for another image
     * keeps that image. No work is queued once the dialog is closed or the pool is shut down, and
     * a rejection from a pool shut down in between is swallowed.
     */
    private static void loadLocalImageAsync(String path, ImageView view, java.util.concurrent.ExecutorService pool,
                                            android.util.LruCache<String, Bitmap> cache, Dialog dlg) {
        // The "file:" and "zip:" prefixes keep local and archive images apart in the shared cache.
        String key = "file:" + path;
        view.setTag(key);
        Bitmap cached = cache.get(key);
        if (cached != null && !cached.isRecycled()) {
            view.setImageBitmap(cached);
            return;
        }
        if (!dlg.isShowing() || pool.isShutdown()) return;
        try {
            pool.execute(() -> {
                if (!dlg.isShowing()) return;
                try {
                    Bitmap bitmap = decodeSampledFile(path, MAX_IMG_DIM_PX);
                    // If BitmapFactory cannot decode the file, the view stays empty and nothing is
                    // cached.
                    if (bitmap == null) return;
                    cache.put(key, bitmap);
                    MAIN.post(() -> {
                        if (!dlg.isShowing()) return;
                        if (key.equals(view.getTag()) && !bitmap.isRecycled()) view.setImageBitmap(bitmap);
                    });
                } catch (Throwable ignored) {}
            });
        } catch (RejectedExecutionException ignored) {}
    }

    /**
     * Same flow as loadLocalImageAsync, except the bytes come from OfficeNativeEngine.readZipMedia
     * for the named entry in the document archive.
     */
    private static void loadImageAsync(String docxPath, String entryName, ImageView view, java.util.concurrent.ExecutorService pool,
                                       android.util.LruCache<String, Bitmap> cache, Dialog dlg) {
        // The key includes the document path, so after a save the same entry name in the new file
        // is a separate cache entry.
        String key = "zip:" + docxPath + "|" + entryName;
        view.setTag(key);
        Bitmap cached = cache.get(key);
        if (cached != null && !cached.isRecycled()) {
            view.setImageBitmap(cached);
            return;
        }
        if (!dlg.isShowing() || pool.isShutdown()) return;
        try {
            pool.execute(() -> {
                if (!dlg.isShowing()) return;
                try {
                    byte[] data = OfficeNativeEngine.readZipMedia(docxPath, entryName);
                    // Missing or empty media leaves the view empty.
                    if (data == null || data.length == 0) return;
                    Bitmap bitmap = decodeSampledBytes(data, MAX_IMG_DIM_PX);
                    if (bitmap == null) return;
                    cache.put(key, bitmap);
                    MAIN.post(() -> {
                        if (!dlg.isShowing()) return;
                        if (key.equals(view.getTag()) && !bitmap.isRecycled()) view.setImageBitmap(bitmap);
                    });
                } catch (Throwable ignored) {}
            });
        } catch (RejectedExecutionException ignored) {}
    }

    /**
     * Paragraph text only, joined with newlines and trimmed at both ends; it feeds the word counts
     * and the copy button.
     */
    private static String extractPlainAll(List<DocBlockModel> blocks) {
        StringBuilder sb = new StringBuilder();
        for (DocBlockModel blk : blocks) {
            if ("p".equals(blk.type)) {
                sb.append(blk.plainText()).append('\n');
            }
        }
        return sb.toString().trim();
    }

    /**
     * Mutable model of one block as exchanged with the native engine: type "p", "image" or
     * "table", heading level, direction, alignment, bullet flag, image source, and either runs or
     * table rows. Paragraph-level formatting reads from the first run but writes to all runs.
     */
    private static final class DocBlockModel {
        String type;
        int heading;
        boolean rtl;
        String align;
        boolean bullet;
        String mediaEntry;
        String localPath;
        List<DocRunModel> runs = new ArrayList<>();
        List<List<String>> rows = new ArrayList<>();

        /**
         * Concatenates the run texts without separators; an empty run list gives an empty string.
         */
        String plainText() {
            StringBuilder sb = new StringBuilder();
            for (DocRunModel r : runs) sb.append(r.text);
            return sb.toString();
        }

        /**
         * Replaces all runs with one run holding the text and the first run's bold, italic,
         * underline, color and size; with no runs it uses plain style and 12 pt. A bold run
         * followed by an italic run becomes a single bold run after one edit.
         */
        void setPlainText(String text) {
            boolean bold = isBold();
            boolean italic = isItalic();
            boolean underline = isUnderline();
            String color = getColor();
            double size = runs.isEmpty() ? 12.0 : runs.get(0).sizePt;
            runs.clear();
            runs.add(new DocRunModel(text, bold, italic, underline, color, size));
        }

        /**
         * Each getter reports the first run only, and returns false or null when there are no
         * runs.
         */
        boolean isBold() { return !runs.isEmpty() && runs.get(0).bold; }
        boolean isItalic() { return !runs.isEmpty() && runs.get(0).italic; }
        boolean isUnderline() { return !runs.isEmpty() && runs.get(0).underline; }
        boolean hasColor() { return !runs.isEmpty() && runs.get(0).color != null && !runs.get(0).color.isEmpty(); }
        String getColor() { return runs.isEmpty() ? null : runs.get(0).color; }

        /**
         * Each setter changes every run; on a block with no runs it does nothing.
         */
        void setBold(boolean v) { for (DocRunModel r : runs) r.bold = v; }
        void setItalic(boolean v) { for (DocRunModel r : runs) r.italic = v; }
        void setUnderline(boolean v) { for (DocRunModel r : runs) r.underline = v; }
        void setColor(String v) { for (DocRunModel r : runs) r.color = v; }

        /**
         * Paragraphs made here are right-to-left and right-aligned with one 12 pt run; a heading
         * starts bold.
         */
        static DocBlockModel newParagraph(int head, String text) {
            DocBlockModel blk = new DocBlockModel();
            blk.type = "p";
            blk.heading = head;
            blk.rtl = true;
            blk.align = "right";
            blk.runs.add(new DocRunModel(text, head > 0, false, false, null, 12.0));
            return blk;
        }

        /**
         * mediaEntry is set to empty, so the image loads from localPath.
         */
        static DocBlockModel newImage(String path) {
            DocBlockModel blk = new DocBlockModel();
            blk.type = "image";
            blk.localPath = path;
            blk.mediaEntry = "";
            return blk;
        }

        /**
         * Builds rIdx rows by cIdx columns; the first row holds numbered header labels and the
         * rest are empty.
         */
        static DocBlockModel newTable(int rIdx, int cIdx) {
            DocBlockModel blk = new DocBlockModel();
            blk.type = "table";
            for (int i = 0; i < rIdx; i++) {
                List<String> row = new ArrayList<>();
                for (int j = 0; j < cIdx; j++) {
                    row.add(i == 0 ? "ستون " + (j + 1) : "");
                }
                blk.rows.add(row);
            }
            return blk;
        }

        /**
         * A null array gives an empty list, and entries that are not objects are skipped. Missing
         * fields get defaults: type "p", heading 0, rtl true, and runs of 12 pt with an empty
         * color, which hasColor treats as no color.
         */
        static List<DocBlockModel> listFromJson(JSONArray arr) {
            List<DocBlockModel> out = new ArrayList<>();
            if (arr == null) return out;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                DocBlockModel blk = new DocBlockModel();
                blk.type = o.optString("type", "p");
                blk.heading = o.optInt("heading", 0);
                blk.rtl = o.optBoolean("rtl", true);
                // The default alignment follows the rtl value read on the line above, so these two
                // reads must stay in this order.
                blk.align = o.optString("align", blk.rtl ? "right" : "left");
                blk.bullet = o.optBoolean("bullet", false);
                blk.mediaEntry = o.optString("mediaEntry", "");
                blk.localPath = o.optString("localPath", "");

                JSONArray runsArr = o.optJSONArray("runs");
                if (runsArr != null) {
                    for (int j = 0; j < runsArr.length(); j++) {
                        JSONObject ro = runsArr.optJSONObject(j);
                        if (ro == null) continue;
                        blk.runs.add(new DocRunModel(
                                ro.optString("t", ""),
                                ro.optBoolean("b", false),
                                ro.optBoolean("i", false),
                                ro.optBoolean("u", false),
                                ro.optString("color", ""),
                                ro.optDouble("sizePt", 12.0)
                        ));
                    }
                }
                JSONArray tArr = o.optJSONArray("rows");
                if (tArr != null) {
                    for (int r = 0; r < tArr.length(); r++) {
                        JSONArray cArr = tArr.optJSONArray(r);
                        // Entries that are not arrays are skipped, and each cell is read with
                        // optString, defaulting to an empty string.
                        if (cArr == null) continue;
                        List<String> row = new ArrayList<>();
                        for (int c = 0; c < cArr.length(); c++) {
                            row.add(cArr.optString(c, ""));
                        }
                        blk.rows.add(row);
                    }
                }
                out.add(blk);
            }
            return out;
        }

        /**
         * Inverse of listFromJson for the fields that method reads. Empty image sources, empty
         * colors and non-positive sizes are left out, so reading back restores the same defaults,
         * and rows are written only for blocks that have them. A block whose serialization throws
         * is left out of the array.
         */
        static JSONArray toJson(List<DocBlockModel> list) {
            JSONArray arr = new JSONArray();
            for (DocBlockModel blk : list) {
                try {
                    JSONObject o = new JSONObject();
                    o.put("type", blk.type);
                    o.put("heading", blk.heading);
                    o.put("rtl", blk.rtl);
                    // A null alignment is written as "right".
                    o.put("align", blk.align == null ? "right" : blk.align);
                    o.put("bullet", blk.bullet);
                    if (blk.mediaEntry != null && !blk.mediaEntry.isEmpty()) o.put("mediaEntry", blk.mediaEntry);
                    if (blk.localPath != null && !blk.localPath.isEmpty()) o.put("localPath", blk.localPath);

                    JSONArray rArr = new JSONArray();
                    for (DocRunModel r : blk.runs) {
                        JSONObject ro = new JSONObject();
                        ro.put("t", r.text == null ? "" : r.text);
                        ro.put("b", r.bold);
                        ro.put("i", r.italic);
                        ro.put("u", r.underline);
                        if (r.color != null && !r.color.isEmpty()) ro.put("color", r.color);
                        if (r.sizePt > 0) ro.put("sizePt", r.sizePt);
                        rArr.put(ro);
                    }
                    o.put("runs", rArr);

                    if (!blk.rows.isEmpty()) {
                        JSONArray tArr = new JSONArray();
                        for (List<String> row : blk.rows) {
                            JSONArray cArr = new JSONArray();
                            for (String cText : row) cArr.put(cText == null ? "" : cText);
                            tArr.put(cArr);
                        }
                        o.put("rows", tArr);
                    }
                    arr.put(o);
                } catch (Exception ignored) {}
            }
            return arr;
        }
    }

    /**
     * One formatted text span: text, bold, italic and underline flags, the color string as the
     * engine gives it, and the size in points.
     */
    private static final class DocRunModel {
        String text;
        boolean bold;
        boolean italic;
        boolean underline;
        String color;
        double sizePt;
        DocRunModel(String t, boolean b, boolean i, boolean u, String c, double s) {
            this.text = t;
            this.bold = b;
            this.italic = i;
            this.underline = u;
            this.color = c;
            this.sizePt = s;
        }
    }

    /**
     * Cycle used by the color button; extraIdx walks through it modulo its length.
     */
    private static final String[] COLORS = {
            "#192A4C", // navy
            "#C62828", // red
            "#1565C0", // blue
            "#2E7D32", // green
            "#D84315", // orange
            "#6A1B9A"  // purple
    };
}
