/*
 * The handout studio: a full-screen dialog that shows one handout document as borderless editable
 * fields (the handout title and, for each section, its title, note texts and summary) under a row
 * of actions that the Host carries out (print, Word, share, print preview, study tool, gallery
 * photo, transcript, delete). A field shows a card border while it has focus; when it loses focus
 * with changed text, the text is written into the live document and the Host is asked to autosave
 * it. Closing the dialog reports whether any save came back, with the live document.
 */
package ir.jalderex.cornellnotes;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

final class UnifiedHandoutStudio {

    /** What the studio asks of its owner; every call comes on the main thread. */
    interface Host {
        void onAutoSave(JSONObject changed, Runnable onSaved);
        void onPickGalleryImage(JSONObject live, int targetStep);
        void onPrintPdf(JSONObject live);
        void onExportWord(JSONObject live);
        void onShareHandout(JSONObject live);
        void onOpenTranscript();
        void onOpenPrintPreview(JSONObject live);
        void onOpenStudyTool(JSONObject live, int targetStep);
        void onDeleteHandout(String archiveId, String title, Runnable onDeleted);
        void onClosed(boolean saved, JSONObject finalDoc);
    }

    private final Activity activity;
    private final JazveTheme theme;
    private final JazveViews ui;
    /** The document being edited; edits go into it in place and it is handed to the Host. */
    private final JSONObject live;
    private final boolean premiumLocked;
    /** The handout is the user's own archive record: delete is offered. */
    private final boolean ownLesson;
    /** The handout has a class transcript: the transcript action is offered. */
    private final boolean hasTranscript;
    /** Fields are shown but cannot be edited. */
    private final boolean readOnly;
    private final Host host;
    /** The section the user last worked in; gallery photos and study tools target it. */
    private int step;
    private boolean saved;
    private Dialog dialog;
    private TextView status;

    UnifiedHandoutStudio(Activity activity, JazveTheme theme, JSONObject document, boolean premiumLocked,
                         boolean ownLesson, boolean hasTranscript, boolean readOnly, int step, Host host) {
        this.activity = activity;
        this.theme = theme;
        this.ui = new JazveViews(activity, theme);
        this.live = document == null ? new JSONObject() : document;
        this.premiumLocked = premiumLocked;
        this.ownLesson = ownLesson;
        this.hasTranscript = hasTranscript;
        this.readOnly = readOnly;
        this.step = Math.max(0, step);
        this.host = host;
    }

    void show() {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = ui.column();
        LinearLayout bar = ui.row();
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(ui.dp(14), ui.dp(10), ui.dp(14), ui.dp(6));
        TextView heading = ui.text("استودیو جزوه", 17f, true);
        bar.addView(heading, new LinearLayout.LayoutParams(0, -2, 1f));
        status = ui.text("", 11f, false);
        status.setTextColor(theme.muted);
        bar.addView(status);
        bar.addView(ui.button("بستن", false, () -> dialog.dismiss()));
        root.addView(bar);

        HorizontalScrollView actionScroll = new HorizontalScrollView(activity);
        actionScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout actions = ui.row();
        actions.setPadding(ui.dp(10), 0, ui.dp(10), ui.dp(6));
        addAction(actions, "چاپ PDF", () -> host.onPrintPdf(live));
        addAction(actions, "فایل Word", () -> host.onExportWord(live));
        addAction(actions, "اشتراک", () -> host.onShareHandout(live));
        addAction(actions, "پیش نمایش چاپ", () -> host.onOpenPrintPreview(live));
        addAction(actions, "فلش کارت و آزمون", () -> host.onOpenStudyTool(live, step));
        if (!readOnly) addAction(actions, "عکس از گالری", () -> host.onPickGalleryImage(live, step));
        if (hasTranscript) addAction(actions, "متن کلاس", host::onOpenTranscript);
        if (ownLesson) {
            addAction(actions, "حذف", () -> host.onDeleteHandout(live.optString("archiveId", ""),
                    LessonDetails.from(live).title(), () -> { saved = false; dialog.dismiss(); }));
        }
        actionScroll.addView(actions);
        root.addView(actionScroll);

        ScrollView scroll = new ScrollView(activity);
        LinearLayout body = ui.column();
        body.setPadding(ui.dp(16), ui.dp(6), ui.dp(16), ui.dp(32));
        scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        if (premiumLocked) {
            TextView lock = ui.text("برخی ابزارهای این جزوه فقط در نسخه کامل فعال است.", 11.5f, false);
            lock.setTextColor(theme.muted);
            body.addView(lock);
        }

        JSONObject notes = live.optJSONObject("notes");
        String title = live.optString("title", "");
        if (title.isEmpty() && notes != null) title = notes.optString("title", "");
        body.addView(field("lesson", "title", "عنوان جزوه", title, -1, -1, 900, 19f, true));
        JSONArray sections = notes == null ? null : notes.optJSONArray("sections");
        View stepView = null;
        for (int s = 0; sections != null && s < sections.length(); s++) {
            JSONObject section = sections.optJSONObject(s);
            if (section == null) continue;
            LinearLayout card = ui.card();
            card.addView(field("section", "title", "عنوان بخش", section.optString("title", ""),
                    s, -1, 910 + s, 15.5f, true));
            JSONArray items = section.optJSONArray("notes");
            for (int n = 0; items != null && n < items.length(); n++) {
                JSONObject item = items.optJSONObject(n);
                String text = item != null ? item.optString("text", "") : items.optString(n, "");
                card.addView(field("note", "text", "یادداشت", text, s, n, 920 + n, 13.5f, false));
            }
            card.addView(field("section", "summary", "خلاصه بخش", section.optString("summary", ""),
                    s, -1, 990, 12.5f, false));
            body.addView(card, ui.margin(10));
            if (s == step) stepView = card;
        }
        CalculatorUiKit.finalizeDialog(dialog, root, theme);
        dialog.setOnDismissListener(d -> {
            View focused = dialog.getCurrentFocus();
            if (focused != null) focused.clearFocus();
            host.onClosed(saved, live);
        });
        if (stepView != null) {
            View target = stepView;
            scroll.post(() -> scroll.scrollTo(0, target.getTop()));
        }
    }

    private void addAction(LinearLayout row, String label, Runnable action) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.setMarginEnd(ui.dp(6));
        row.addView(ui.button(label, false, action), lp);
    }

    /** One borderless field; kind and key say where its text lives in the document. */
    private EditText field(String kind, String key, String hint, String value, int section, int item,
                           int seed, float sp, boolean bold) {
        EditText edit = ui.input(hint);
        edit.setText(LessonText.display(value));
        edit.setTextSize(sp);
        edit.setTypeface(bold ? JazveViews.typeface(activity, true) : JazveViews.typeface(activity, false));
        edit.setBackground(null);
        edit.setEnabled(!readOnly);
        edit.setOnFocusChangeListener(new BorderlessFocusListener(this, edit, kind, key, hint,
                section, item, seed));
        return edit;
    }

    /**
     * Focus in: the field shows a card border and its section becomes the current step. Focus
     * out: the border goes, and text that differs from the document is written in and autosaved.
     */
    void handleBorderlessFocus(EditText edit, String kind, String key, String hint, int section,
                               int item, int seed, View view, boolean hasFocus) {
        if (hasFocus) {
            edit.setBackground(SketchSurface.card(activity, theme, 10f, seed));
            if (section >= 0) step = section;
            return;
        }
        edit.setBackground(null);
        if (readOnly) return;
        String text = edit.getText() == null ? "" : edit.getText().toString().trim();
        try {
            JSONObject notes = live.optJSONObject("notes");
            if (notes == null) {
                notes = new JSONObject();
                live.put("notes", notes);
            }
            JSONObject target;
            if ("lesson".equals(kind)) {
                if (text.equals(live.optString(key, "").isEmpty() ? notes.optString(key, "") : live.optString(key, ""))) return;
                live.put(key, text);
                target = notes;
            } else {
                JSONArray sections = notes.optJSONArray("sections");
                JSONObject sectionNode = sections == null ? null : sections.optJSONObject(section);
                if (sectionNode == null) return;
                target = sectionNode;
                if ("note".equals(kind)) {
                    JSONArray items = sectionNode.optJSONArray("notes");
                    if (items == null || item < 0 || item >= items.length()) return;
                    target = items.optJSONObject(item);
                    if (target == null) {
                        target = new JSONObject().put("kind", "normal");
                        items.put(item, target);
                    }
                }
            }
            if (text.equals(target.optString(key, "")) && !"lesson".equals(kind)) return;
            target.put(key, text);
            if ("note".equals(kind)) target.put("userEdited", true);
        } catch (Exception ignored) {
            return;
        }
        if (status != null) status.setText(LessonText.display("در حال ذخیره…"));
        host.onAutoSave(live, () -> {
            saved = true;
            if (status != null) status.setText(LessonText.display("ذخیره شد ✓"));
        });
    }
}
