/*
 * Builds the community-side screens and helpers: an appearance editor that previews and saves a
 * theme, story viewing and sharing for local or published lessons, and small dialogs for text
 * entry, choices and confirmation. Server calls go through client.request inside lambdas passed to
 * runNetwork, and view work is handed back through runUi rather than done inside those lambdas. A
 * shared two-thread pool, the list of open dialogs, a closed flag and two revision counters are
 * instance state. close() tears this state down, and after it the pool's shutdownNow makes it
 * reject any further submissions.
 */
package ir.jalderex.cornellnotes;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import org.json.JSONObject;

final class JazveCommunity {
    /**
     * Set to true only in close() within the code here.
     */
    private boolean closed;
    /**
     * Incremented in close() together with revision, so a value read before close no longer equals
     * the field afterwards.
     */
    private int homeRevision;
    private int revision;
    /**
     * Two worker threads shared by every network task on this object; shutdownNow in close()
     * interrupts running tasks and drops queued ones.
     */
    private final ExecutorService network = Executors.newFixedThreadPool(2);
    /**
     * Dialogs to dismiss on close(); close() skips null or already hidden entries and then empties
     * the list.
     */
    private final List<AlertDialog> activeDialogs = new ArrayList<>();
    private final MainActivity host;
    final JazveSocialClient client;
    private final JazveViews ui;
    private final JazvePreviewEngine previews;
    private final JazveImageLoader images;

    /**
     * Appearance screen: display mode choice, accent swatches, a hex field and a
     * live preview; saving stores the theme, syncs it when signed in and recreates the activity.
     */
    void appearance() {
        // The whole screen is built inside the lambda handed to enter, with root as the container
        // every card is added to.
        enter(() -> {
            LinearLayout root = screen("ظاهر و رنگ برنامه", 4);
            // Dark themes reuse the theme's ink for headings; light themes use one fixed heading
            // color.
            int appearanceTitleInk = ui.theme.dark ? ui.theme.ink : 0xff192a4c;
            LinearLayout appearanceHeader = ui.column();
            appearanceHeader.setGravity(Gravity.CENTER_HORIZONTAL);
            TextView appearanceHeading = ui.text("ظاهر و رنگ برنامه", 19f, true);
            appearanceHeading.setTextColor(appearanceTitleInk);
            appearanceHeading.setGravity(Gravity.CENTER);
            appearanceHeader.addView(appearanceHeading);
            LinearLayout.LayoutParams appearanceUnderlineParams = new LinearLayout.LayoutParams(ui.dp(150), ui.dp(8));
            appearanceUnderlineParams.topMargin = ui.dp(2);
            appearanceHeader.addView(SketchSurface.markerUnderline(host, 0xfff3b84a), appearanceUnderlineParams);
            TextView appearanceIntro = ui.text("تم کاغذی، حالت شب و رنگ اصلی دکمه‌های جزوه شو را شخصی‌سازی کن", 11.6f, false);
            appearanceIntro.setTextColor(ui.theme.muted);
            appearanceIntro.setGravity(Gravity.CENTER);
            appearanceHeader.addView(appearanceIntro, ui.margin(4));
            root.addView(appearanceHeader, ui.margin(2));
            // modes and names are parallel arrays: the label at index i is shown, and modes[i] is
            // what gets saved.
            String[] modes = new String[]{"system", "light", "dark", "amoled"};
            String[] names = new String[]{"خودکار", "روشن", "تیره", "AMOLED"};
            // A one-element array lets the click lambdas and update change the choice; it stays 0
            // ("system") if the current mode matches none of the four.
            int[] selected = new int[]{0};
            // For example, a current mode of "dark" leaves selected[0] at 2.
            for (int i = 0; i < modes.length; i++) if (modes[i].equals(ui.theme.mode)) selected[0] = i;
            LinearLayout modeCard = ui.column();
            modeCard.setBackground(SketchSurface.card(host, ui.theme, 16f, 811));
            modeCard.setPadding(ui.dp(14), ui.dp(13), ui.dp(14), ui.dp(14));
            TextView modeHeading = ui.text("حالت نمایش صفحه", 13.8f, true);
            modeHeading.setTextColor(appearanceTitleInk);
            modeCard.addView(modeHeading);
            LinearLayout modeRow = ui.row();
            TextView[] modeButtons = new TextView[4];
            // Created before update so the lambda can read it; the sample hex is only the hint,
            // and the real text is set further down.
            EditText input = ui.input("#C3491B");
            LinearLayout preview = ui.column();
            preview.setPadding(ui.dp(15), ui.dp(14), ui.dp(15), ui.dp(15));
            TextView previewTitle = ui.text("پیش‌نمایش زنده ظاهر برنامه", 15f, true);
            TextView previewBody = ui.text("رنگ دکمه‌ها، برچسب‌ها و بخش‌های فعال با انتخاب تو هماهنگ می‌شود.", 11.8f, false);
            TextView previewButton = ui.text("دکمه نمونه جزوه شو", 13f, true);
            // Both arrays are filled by the swatch loop below, so update skips any entry that is
            // still null.
            TextView[] accentCheckmarks = new TextView[JazveTheme.ACCENTS.length];
            FrameLayout[] accentSwatches = new FrameLayout[JazveTheme.ACCENTS.length];
            // Recomputes the whole screen from selected[0] and the hex text; mode clicks, every
            // text edit and the initial paint all go through this one runnable.
            Runnable update = () -> {
                for (int i = 0; i < modes.length; i++) {
                    boolean selectedMode = i == selected[0];
                    modeButtons[i].setBackground(selectedMode ? SketchSurface.ctaPill(host, ui.theme, 12f, 820 + i) : SketchSurface.card(host, ui.theme, 12f, 830 + i));
                    modeButtons[i].setTextColor(selectedMode ? 0xfffffaf0 : appearanceTitleInk);
                }
                int previewAccent = ui.theme.accent;
                // If parseHex throws, the preview keeps the current theme accent and the field
                // shows an error instead of the preview failing.
                try { previewAccent = JazveTheme.parseHex(input.getText().toString()); input.setError(null); }
                catch (IllegalArgumentException ignored) { input.setError("کد رنگ را مثل #C3491B بنویس."); }
                for (int i = 0; i < JazveTheme.ACCENTS.length; i++) {
                    // Only the low 24 bits are compared, so alpha is ignored: 0xFFC3491B and
                    // 0x00C3491B count as the same swatch and get the checkmark and thick border.
                    boolean matches = (JazveTheme.ACCENTS[i] & 0xFFFFFF) == (previewAccent & 0xFFFFFF);
                    if (accentCheckmarks[i] != null) accentCheckmarks[i].setVisibility(matches ? View.VISIBLE : View.GONE);
                    if (accentSwatches[i] != null) accentSwatches[i].setBackground(ui.bordered(JazveTheme.ACCENTS[i],
                            matches ? (ui.theme.dark ? 0xfffff4e0 : 0xff192a4c) : 0x33000000,
                            matches ? 2.4f : 1f, 14f));
                }
                JazveTheme previewTheme = new JazveTheme(modes[selected[0]], previewAccent, ui.theme.dark);
                preview.setBackground(SketchSurface.card(host, previewTheme, 16f, 845));
                previewTitle.setTextColor(previewTheme.ink); previewBody.setTextColor(previewTheme.muted);
                previewButton.setBackground(SketchSurface.ctaPill(host, previewTheme.accent, previewTheme.dark ? 0xfff3ece0 : 0xff2b1810, 14f));
                previewButton.setTextColor(0xfffffaf0);
            };
            // One equal-width cell per mode; modeIndex copies i so each click lambda keeps its own
            // index.
            for (int i = 0; i < 4; i++) {
                int modeIndex = i;
                TextView cell = ui.text(names[i], 12f, true);
                cell.setGravity(Gravity.CENTER); cell.setSingleLine(true); cell.setPadding(ui.dp(6), ui.dp(10), ui.dp(6), ui.dp(10));
                JazveMotion.attachTactilePress(cell, 0.95f, true);
                cell.setOnClickListener(v -> {
                    JazveMotion.hapticTap(v);
                    selected[0] = modeIndex;
                    update.run();
                });
                modeButtons[i] = cell;
                // Width 0 with weight 1 splits the row evenly; -2 is WRAP_CONTENT height.
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, -2, 1f);
                // Only the first three cells get an end margin, so there is no gap after the last
                // one.
                if (i < 3) cp.setMarginEnd(ui.dp(7));
                modeRow.addView(cell, cp);
            }
            modeCard.addView(modeRow, ui.margin(10));
            root.addView(modeCard, ui.margin(12));
            // Tapping a swatch writes its hex into `input`; the TextWatcher then repaints the screen.
            LinearLayout accentCard = ui.column();
            accentCard.setBackground(SketchSurface.card(host, ui.theme, 16f, 812));
            accentCard.setPadding(ui.dp(14), ui.dp(13), ui.dp(14), ui.dp(14));
            TextView accentTitle = ui.text("رنگ اصلی برنامه", 13.8f, true);
            accentTitle.setTextColor(appearanceTitleInk);
            accentCard.addView(accentTitle);
            // Swatches are laid out four per row; with ten accents, rows start at 0, 4 and 8, and
            // the last row gets two swatches plus two blank spacers.
            int accentChunk = 4;
            for (int rowStart = 0; rowStart < JazveTheme.ACCENTS.length; rowStart += accentChunk) {
                LinearLayout accentRow = ui.row();
                accentRow.setBaselineAligned(false);
                for (int i = 0; i < accentChunk; i++) {
                    int index = rowStart + i;
                    // Blank weighted views keep the last row's swatches the same width as those in
                    // full rows.
                    if (index >= JazveTheme.ACCENTS.length) {
                        LinearLayout.LayoutParams emptyParams = new LinearLayout.LayoutParams(0, -1, 1f);
                        if (i > 0) emptyParams.setMarginStart(ui.dp(8));
                        accentRow.addView(new View(host), emptyParams);
                        continue;
                    }
                    int accent = JazveTheme.ACCENTS[index];
                    LinearLayout swatch = ui.column();
                    swatch.setGravity(Gravity.CENTER_HORIZONTAL);
                    FrameLayout swatchBox = new FrameLayout(host);
                    swatchBox.setBackground(ui.bordered(accent, 0x33000000, 1f, 14f));
                    TextView checkmark = ui.text("✓", 15f, true);
                    checkmark.setTextColor(0xffffffff);
                    checkmark.setGravity(Gravity.CENTER);
                    checkmark.setVisibility(View.GONE);
                    FrameLayout.LayoutParams checkParams = new FrameLayout.LayoutParams(-1, -1);
                    swatchBox.addView(checkmark, checkParams);
                    accentSwatches[index] = swatchBox;
                    accentCheckmarks[index] = checkmark;
                    swatch.addView(swatchBox, new LinearLayout.LayoutParams(-1, ui.dp(38)));
                    TextView swatchLabel = ui.text(JazveTheme.ACCENT_NAMES[index], 10f, true);
                    swatchLabel.setTextColor(ui.theme.muted);
                    swatchLabel.setGravity(Gravity.CENTER);
                    swatchLabel.setSingleLine(true);
                    swatch.addView(swatchLabel, ui.margin(4));
                    JazveMotion.attachTactilePress(swatch, 0.94f, true);
                    swatch.setOnClickListener(v -> {
                        JazveMotion.hapticTap(v);
                        // Writes the accent as uppercase six-digit hex, e.g. 0xFFC3491B becomes
                        // "#C3491B"; the text change fires the watcher, which reruns update.
                        input.setText(String.format(Locale.ROOT, "#%06X", accent & 0xFFFFFF));
                    });
                    LinearLayout.LayoutParams swatchParams = new LinearLayout.LayoutParams(0, -1, 1f);
                    if (i > 0) swatchParams.setMarginStart(ui.dp(8));
                    accentRow.addView(swatch, swatchParams);
                }
                accentCard.addView(accentRow, ui.margin(rowStart == 0 ? 10 : 8));
            }
            TextView hexLabel = ui.text("کد رنگ دلخواه (HEX)", 11.4f, true);
            hexLabel.setTextColor(ui.theme.muted);
            accentCard.addView(hexLabel, ui.margin(12));
            input.setTextDirection(View.TEXT_DIRECTION_LTR); input.setSingleLine(true);
            // Set before the watcher is attached, so this does not trigger update; the explicit
            // call below does the first paint.
            input.setText(String.format(Locale.ROOT, "#%06X", ui.theme.accent & 0xFFFFFF));
            accentCard.addView(input, ui.margin(5));
            root.addView(accentCard, ui.margin(12));
            preview.addView(previewTitle); preview.addView(previewBody, ui.margin(4));
            previewButton.setGravity(Gravity.CENTER); previewButton.setMinimumHeight(ui.dp(46));
            preview.addView(previewButton, ui.margin(12));
            root.addView(preview, ui.margin(12));
            // Every keystroke reruns update, so the preview and swatch checkmarks follow what is
            // typed.
            input.addTextChangedListener(new TextWatcher() { @Override public void beforeTextChanged(CharSequence s,int a,int b,int c){} @Override public void onTextChanged(CharSequence s,int a,int b,int c){ update.run(); } @Override public void afterTextChanged(Editable s){} });
            update.run();
            Button save = ui.button("ذخیره و اعمال ظاهر", true, () -> {
                try {
                    // The trimmed text is parsed again at save time; a parse failure skips saving
                    // entirely and only marks the field.
                    String hex = input.getText().toString().trim();
                    int accent = JazveTheme.parseHex(hex);
                    String mode = modes[selected[0]];
                    // The theme is stored locally before any network call, so the later sync
                    // cannot undo or delay it.
                    JazveTheme.save(host, mode, accent);
                    // When signed in, mode and the hex text as typed are sent with PUT; any
                    // failure is ignored, and recreate runs in finally, so the activity reloads
                    // whether or not the sync succeeds.
                    if (client.signedIn()) runNetwork(() -> { try { client.request("PUT", "/v1/me/appearance", new JSONObject().put("mode", mode).put("accent", hex)); } catch (Exception ignored) {} finally { runUi(host::recreate); } });
                    else host.recreate();
                } catch (IllegalArgumentException e) { input.setError("رنگ معتبر وارد کن."); }
            });
            save.setBackground(SketchSurface.ctaPill(host, ui.theme, 15f, 860));
            save.setTextColor(0xfffffaf0);
            root.addView(save, ui.margin(16));
            root.addView(ui.space(28));
        });
    }

    /** Shows a local lesson directly, or fetches a published one first, as a story. */
    private void launchStudyStory(JSONObject item) {
        // A null item does nothing; items with local_id use their embedded _lesson and the
        // student's own name as author.
        if (item == null) return;
        if (item.has("local_id")) {
            JSONObject lesson = item.optJSONObject("_lesson");
            showStoryFromLesson(item.optString("title"), item.optString("course"), StudentProfile.name(host), lesson, () -> host.communityOpenLocal(item.optString("local_id")));
            return;
        }
        // Published items need a non-empty id; the publication is fetched off the UI thread, a
        // missing author object gives an empty author name, and errors become a toast.
        String id = item.optString("id"); if (id.isEmpty()) return;
        runNetwork(() -> { try { JSONObject pub = client.request("GET", "/v1/publications/" + id, null); JSONObject author = pub.optJSONObject("author"); String authorName = author == null ? "" : author.optString("name"); runUi(() -> showStoryFromLesson(pub.optString("title"), pub.optString("course"), authorName, pub, () -> openPublication(id))); } catch (Exception e) { runUi(() -> toast(message(e))); } });
    }

    /**
     * Turns a lesson into story slides and shows them; fullReading is what the viewer's full-read
     * action runs.
     */
    private void showStoryFromLesson(String title, String course, String author, JSONObject lesson, Runnable fullReading) {
        List<String> highlights = JazveStoryCardExporter.extractHighlights(lesson);
        List<JazveStoryViewer.Slide> slides = new ArrayList<>();
        // With no highlights there is one placeholder slide, whose title falls back to a fixed
        // label when title is null or empty.
        if (highlights.isEmpty()) {
            slides.add(new JazveStoryViewer.Slide("مرور سریع", title == null || title.isEmpty() ? "جزوه کلاس" : title, "برای دیدن متن کامل و نمودارهای این جزوه، دکمه «خواندن کامل جزوه» را بزن."));
        } else {
            // Otherwise there is one slide per highlight, numbered from 1 in Persian digits, with
            // the course as fallback title; three highlights give three slides numbered 1 to 3.
            for (int i = 0; i < highlights.size(); i++) slides.add(new JazveStoryViewer.Slide("نکته کلیدی " + JozveshoEngine.persianDigits(i + 1), title == null || title.isEmpty() ? course : title, highlights.get(i)));
        }
        // The share action extracts the highlights again from the same lesson rather than reusing
        // this list.
        JazveStoryViewer.show(host, ui.theme, course, author, slides, fullReading, () -> shareStoryCard(title, course, author, lesson));
    }

    /** Renders the lesson's highlights into a story card image and shares it. */
    void shareStoryCard(String title, String course, String author, JSONObject lesson) {
        // Highlight extraction and PNG rendering run on the worker pool; only the share intent
        // goes back to the UI thread, and any exception shows a fixed failure toast.
        runNetwork(() -> { try { List<String> highlights = JazveStoryCardExporter.extractHighlights(lesson); File card = JazveStoryCardExporter.renderPng(host, ui.theme, title, course, author, highlights); runUi(() -> JazveStoryCardExporter.shareFile(host, card, title)); } catch (Exception e) { runUi(() -> toast("ساخت کارت استوری انجام نشد.")); } });
    }

    /**
     * Option 0 shares a rendered story card, option 1 a plain-text link; local items use their
     * stored lesson, while others are fetched first.
     */
    private void sharePublication(JSONObject item) {
        choice("اشتراک گذاری جزوه", new String[]{"اشتراک کارت گرافیکی استوری (۱۰۸۰×۱۹۲۰)", "اشتراک لینک متنی"}, which -> {
            if (which == 0) {
                if (item.has("local_id")) {
                    shareStoryCard(item.optString("title"), item.optString("course"), StudentProfile.name(host), item.optJSONObject("_lesson"));
                } else runNetwork(() -> {
                    try {
                        JSONObject pub = client.request("GET", "/v1/publications/" + item.optString("id"), null);
                        JSONObject author = pub.optJSONObject("author");
                        // shareStoryCard is called from a worker thread here, and it submits its
                        // own rendering task to the pool.
                        shareStoryCard(pub.optString("title"), pub.optString("course"), author == null ? "" : author.optString("name"), pub);
                    } catch (Exception e) {
                        runUi(() -> toast(message(e)));
                    }
                });
            } else shareText(item.optString("title") + "\n" + client.endpoint() + "/publication/" + item.optString("id"));
        });
    }

    /**
     * Wraps an ACTION_SEND text intent in a chooser so the user picks the target app.
     */
    private void shareText(String text) { host.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), "اشتراک گذاری")); }

    /**
     * The value is trimmed, and a blank value never reaches output; the dialog closes either way.
     */
    private void textPrompt(String title, Consumer<String> output) {
        LinearLayout box = ui.column(); box.setPadding(ui.dp(20), ui.dp(12), ui.dp(20), ui.dp(12));
        EditText input = ui.input(title); box.addView(input);
        JazveDialogs.builder(host, ui.theme).setTitle(title).setView(box).setNegativeButton("انصراف", null).setPositiveButton("ثبت", (d,w) -> { String value = input.getText().toString().trim(); if (!value.isEmpty()) output.accept(value); }).show();
    }

    /**
     * Passes the index of the tapped label to output.
     */
    private void choice(String title, String[] labels, IntConsumer output) {
        JazveBottomSheet.showChoices(host, ui.theme, title, labels, output);
    }

    /**
     * action runs only on the positive button; cancel just closes the dialog.
     */
    private void confirm(String message, Runnable action) {
        JazveDialogs.builder(host, ui.theme).setMessage(message).setNegativeButton("انصراف", null).setPositiveButton("تایید", (d,w) -> action.run()).show();
    }
    /**
     * Order matters: the closed flag and counters change first, then dialogs are dismissed, and
     * the worker pool, previews and images are shut down last.
     */
    void close() {
        closed = true;
        closeRealtime();
        revision++;
        homeRevision++;
        for (AlertDialog dialog : activeDialogs) {
            if (dialog != null && dialog.isShowing()) {
                // An IllegalArgumentException from dismiss is ignored so one failing dialog does
                // not stop the rest of the cleanup.
                try { dialog.dismiss(); } catch (IllegalArgumentException ignored) {}
            }
        }
        activeDialogs.clear();
        network.shutdownNow();
        previews.close();
        images.close();
    }

    private interface Work { JSONObject run() throws Exception; }
}
