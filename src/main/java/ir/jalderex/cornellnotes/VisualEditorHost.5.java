/*
 * Builds the board's "from lesson" picker and the import dialogs that lead out of it, each shown
 * as tappable cards that put a formula box, callout note or sketch set on the shared canvas.
 * buildFromLessonPanel lists the current page's note rows first, then the formula, important and
 * definition notes from the active lesson's other sections. Its button closes the panel and opens
 * a searchable list of saved lessons. Choosing a lesson loads it and opens a second dialog for its
 * sketches and notes. Every card is made by quickLessonItemCard and runs its action through canvas
 * when tapped.
 */
package ir.jalderex.cornellnotes;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class VisualEditorHost {
    private final JazveTheme theme;
    private final HostActions actions;
    private final JazveViews ui;
    private final Activity activity;
    private final int terra;
    private final int ink;

    /**
     * Card actions read this field when tapped, not when built, so it must be set before any panel
     * or dialog is shown.
     */
    SketchEditorCanvas canvas;

    /**
     * Formats page numbers with Persian digits: section index 2 is shown as page 3 in that
     * locale's numerals.
     */
    private final NumberFormat digits = NumberFormat.getIntegerInstance(new Locale("fa", "IR"));

    /**
     * Live editors of the current page; the panel reads their text at build time, so unsaved edits
     * are offered too.
     */
    final List<NoteRow> noteRows = new ArrayList<>();

    static final class NoteRow {
        EditText input;
        FrameLayout formulaPreviewHost;
        TextView kindPill;
        String kind = "note";
        double audioTime = -1;
    }

    /**
     * Builds a scrollable column of cards; dismiss closes the host panel and runs before the
     * feedback message in each card action.
     */
    private View buildFromLessonPanel(Runnable dismiss) {
        ScrollView scroll = new ScrollView(activity);
        LinearLayout root = ui.column();
        root.setPadding(dp(2), dp(8), dp(2), dp(8));

        TextView intro = ui.text("با یک لمس، فرمول‌ها و نکات جزوه را بدون تایپ دوباره روی تخته بگذار:", 11.2f, false);
        intro.setTextColor(theme.muted);
        root.addView(intro);

        int added = 0;
        for (NoteRow row : noteRows) {
            // Blank rows are skipped and do not count toward the shared card limit below.
            String text = row.input.getText().toString().trim();
            if (text.isEmpty()) continue;
            // Short equations without a question mark are treated as formulas too.
            boolean formula = "formula".equals(row.kind) || (text.contains("=") && text.length() < 60 && !text.contains("؟"));
            String kindLabel = formula ? "فرمول" : noteKindLabel(row.kind);
            // The lambda captures this row's trimmed text and formula flag, so later edits to the
            // row do not change what a built card inserts.
            root.addView(quickLessonItemCard(kindLabel, text, formula, () -> {
                if (formula) canvas.addFormulaBox(text);
                else canvas.addCalloutNote(text);
                dismiss.run();
                showQuickFeedback("از متن صفحه روی تخته گذاشته شد");
            }), ui.margin(6));
            // The current page is not capped, but its cards use up the 18-card budget: a page with
            // 18 filled rows leaves no room for other sections.
            added++;
        }

        JSONObject lesson = actions.getActiveLesson();
        int activeIdx = actions.getActiveSectionIndex();
        // A missing lesson or a missing "notes" object gives null, and the section scan is
        // skipped.
        JSONArray sections = lesson == null ? null : lesson.optJSONObject("notes") == null ? null
                : lesson.optJSONObject("notes").optJSONArray("sections");
        if (sections != null) {
            for (int si = 0; si < sections.length() && added < 18; si++) {
                // The active section is skipped because its notes already came from noteRows
                // above, which hold the newer text.
                if (si == activeIdx) continue;
                JSONObject sec = sections.optJSONObject(si);
                if (sec == null) continue;
                JSONArray notes = sec.optJSONArray("notes");
                if (notes == null) continue;
                for (int ni = 0; ni < notes.length() && added < 18; ni++) {
                    JSONObject note = notes.optJSONObject(ni);
                    if (note == null) continue;
                    String kind = note.optString("kind", "note");
                    String text = LessonText.display(note.optString("text", "")).trim();
                    if (text.isEmpty()) continue;
                    boolean formula = "formula".equals(kind);
                    boolean important = "important".equals(kind) || "definition".equals(kind);
                    // Only formula, important and definition notes from other sections are
                    // offered; plain notes are dropped.
                    if (!formula && !important) continue;
                    String label = "ص " + digits.format(si + 1) + " · " + noteKindLabel(kind);
                    root.addView(quickLessonItemCard(label, text, formula, () -> {
                        if (formula) canvas.addFormulaBox(text);
                        else canvas.addCalloutNote(text);
                        dismiss.run();
                        showQuickFeedback("از بخش دیگر جزوه روی تخته آمد");
                    }), ui.margin(6));
                    added++;
                }
            }
        }

        // When neither the page nor other sections gave a card, a hint is shown above the import
        // button.
        if (added == 0) {
            TextView empty = ui.text("هنوز فرمول یا نکته‌ای در این صفحه نیست. می‌توانی از جزوه‌های دیگر وارد کنی یا در تب «فرمول fx» بنویسی.", 11.5f, false);
            empty.setTextColor(theme.muted);
            root.addView(empty, ui.margin(10));
        }

        TextView importBtn = ui.text("وارد کردن فرمول / شکل از جزوه‌های دیگر ▾", 11.5f, true);
        importBtn.setTextColor(terra);
        importBtn.setGravity(Gravity.CENTER);
        importBtn.setBackground(SketchSurface.amberActive(activity, theme, 12f, 966));
        importBtn.setPadding(dp(10), dp(10), dp(10), dp(10));
        // The panel is closed first, so the import dialog is not stacked over it.
        importBtn.setOnClickListener(v -> {
            dismiss.run();
            openImportFromOtherLessonDialog();
        });
        root.addView(importBtn, ui.margin(12));

        scroll.addView(root);
        return scroll;
    }

    /**
     * One card has a kind pill, an add label and a body. Formulas are drawn with FormulaMathView
     * and other text is cut at three lines. A tap anywhere on the card runs apply.
     */
    private View quickLessonItemCard(String label, String text, boolean formula, Runnable apply) {
        LinearLayout card = ui.column();
        card.setBackground(SketchSurface.card(activity, theme, 12f, 967));
        card.setPadding(dp(10), dp(8), dp(10), dp(8));
        LinearLayout head = ui.row();
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView pill = ui.text(label, 10f, true);
        pill.setTextColor(formula ? terra : ink);
        pill.setBackground(SketchSurface.amberActive(activity, theme, 8f, 968));
        pill.setPadding(dp(7), dp(2), dp(7), dp(2));
        head.addView(pill);
        // A zero-width spacer with weight 1 pushes the add label to the far end of the header row.
        head.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1f));
        TextView add = ui.text("+ روی تخته", 10.5f, true);
        add.setTextColor(0xFF2F6B54);
        head.addView(add);
        card.addView(head);
        if (formula) {
            FormulaMathView mv = new FormulaMathView(activity, text, ink, 13.5f, JozveUi.font(activity, false));
            card.addView(mv, ui.margin(5));
        } else {
            TextView body = ui.text(text, 11.8f, false);
            body.setTextColor(ink);
            body.setMaxLines(3);
            body.setEllipsize(TextUtils.TruncateAt.END);
            card.addView(body, ui.margin(4));
        }
        card.setOnClickListener(v -> apply.run());
        return card;
    }

    /**
     * Lists every saved lesson, queried with an empty filter, under a search field. With no
     * entries it shows a toast and opens no dialog.
     */
    private void openImportFromOtherLessonDialog() {
        List<LessonArchive.Entry> entries = actions.listSavedLessons("");
        if (entries == null || entries.isEmpty()) {
            Toast.makeText(activity, "هنوز جزوه ذخیره‌شده دیگری نداری.", Toast.LENGTH_SHORT).show();
            return;
        }
        LinearLayout box = ui.column();
        box.setPadding(dp(12), dp(8), dp(12), dp(8));
        EditText search = ui.input("جستجو در نام درس یا جلسه...");
        search.setSingleLine(true);
        box.addView(search);

        LinearLayout list = ui.column();
        ScrollView listScroll = new ScrollView(activity);
        listScroll.addView(list);
        box.addView(listScroll, new LinearLayout.LayoutParams(-1, dp(300)));

        // A one-slot array lets the row click handlers reach the dialog, which is created only
        // after the rows are built.
        AlertDialog[] holder = {null};
        Runnable render = () -> {
            list.removeAllViews();
            // The query and titles are both lowercased with Locale.ROOT; an empty query shows
            // every entry.
            String q = search.getText().toString().trim().toLowerCase(Locale.ROOT);
            for (LessonArchive.Entry entry : entries) {
                // Course "Physics" with session "2" gives "Physics — 2"; a null or blank session
                // gives just the course.
                String title = entry.course + (entry.session == null || entry.session.trim().isEmpty()
                        ? "" : " — " + entry.session);
                if (!q.isEmpty() && !title.toLowerCase(Locale.ROOT).contains(q)) continue;
                LinearLayout row = ui.row();
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setBackground(SketchSurface.card(activity, theme, 12f, 970));
                row.setPadding(dp(10), dp(9), dp(10), dp(9));
                TextView name = ui.text(title, 12f, true);
                name.setTextColor(ink);
                row.addView(name, new LinearLayout.LayoutParams(0, -2, 1f));
                TextView go = ui.text("انتخاب ›", 11f, true);
                go.setTextColor(terra);
                row.addView(go);
                // The list dialog closes before loading. If loadLessonById returns null, nothing
                // further opens.
                row.setOnClickListener(v -> {
                    if (holder[0] != null) holder[0].dismiss();
                    JSONObject loaded = actions.loadLessonById(entry.id);
                    if (loaded != null) {
                        openPickItemsFromLoadedLesson(loaded);
                    }
                });
                list.addView(row, ui.margin(6));
            }
        };
        render.run();
        // The list is rebuilt from the full entries on every text change, so a shorter query
        // brings back hidden rows.
        search.addTextChangedListener(simpleWatcher(render));

        holder[0] = JazveDialogs.builder(activity, theme)
                .setTitle("وارد کردن از جزوه‌های دیگر")
                .setView(box)
                .setNegativeButton("بستن", null)
                .show();
    }

    /**
     * Reads the loaded lesson's sections and makes one sketch card per section that has sketches,
     * plus note cards. The dialog title and feedback use the lesson's display title.
     */
    private void openPickItemsFromLoadedLesson(JSONObject other) {
        String title = LessonDetails.from(other).title();
        LinearLayout root = ui.column();
        root.setPadding(dp(12), dp(8), dp(12), dp(8));
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(root);
        AlertDialog[] holder = {null};

        JSONObject notes = other.optJSONObject("notes");
        JSONArray arr = notes == null ? null : notes.optJSONArray("sections");
        int added = 0;
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject sec = arr.optJSONObject(i);
                if (sec == null) continue;
                JSONArray skArr = sec.optJSONArray("sketches");
                // Sketch cards are not held back by the 24 limit, which only the note loop checks,
                // so every section with sketches keeps its card.
                if (skArr != null && skArr.length() > 0) {
                    String secTitle = LessonText.display(sec.optString("title", "صفحه " + digits.format(i + 1)));
                    root.addView(quickLessonItemCard("تخته صفحه " + digits.format(i + 1),
                            "وارد کردن " + digits.format(skArr.length()) + " شکل از «" + secTitle + "»",
                            false, () -> {
                                // Only the sketch path calls notifyDirty here; formula and note
                                // inserts rely on whatever the canvas methods do.
                                canvas.appendJsonArray(skArr);
                                notifyDirty();
                                if (holder[0] != null) holder[0].dismiss();
                                showQuickFeedback("اشکال از «" + title + "» اضافه شدند!");
                            }), ui.margin(6));
                    added++;
                }
                JSONArray otherNotes = sec.optJSONArray("notes");
                if (otherNotes == null) continue;
                // The 24-card cap spans all sections; once it is reached, later sections still
                // offer their sketches but no notes.
                for (int j = 0; j < otherNotes.length() && added < 24; j++) {
                    JSONObject n = otherNotes.optJSONObject(j);
                    if (n == null) continue;
                    String text = LessonText.display(n.optString("text", "")).trim();
                    if (text.isEmpty()) continue;
                    // A note with no kind gets an empty string, so it is labelled and inserted as
                    // a callout, not a formula.
                    boolean formula = "formula".equals(n.optString("kind", ""));
                    root.addView(quickLessonItemCard("ص " + digits.format(i + 1) + (formula ? " · فرمول" : " · نکته"), text, formula,
                            () -> {
                                if (formula) canvas.addFormulaBox(text);
                                else canvas.addCalloutNote(text);
                                if (holder[0] != null) holder[0].dismiss();
                                showQuickFeedback("از «" + title + "» روی تخته آمد");
                            }), ui.margin(6));
                    added++;
                }
            }
        }
        // Shown when the lesson had neither sketches nor non-blank notes.
        if (added == 0) {
            root.addView(ui.text("این جزوه هنوز نکته یا شکلی برای وارد کردن ندارد.", 12f, false));
        }

        // holder is filled only after show returns; card taps can only happen once the dialog is
        // visible, and the null check guards that slot anyway.
        holder[0] = JazveDialogs.builder(activity, theme)
                .setTitle("موارد آماده از «" + title + "»")
                .setView(scroll)
                .setNegativeButton("بستن", null)
                .show();
    }

}
