/*
 * Builds and shows a right-to-left dialog with three parts: the active lesson's pages with move,
 * delete and switch controls; a row of creation actions; and a searchable list of every archived
 * lesson. The dialog never changes lesson data itself. Each control closes the sheet and hands the
 * request to a Callbacks method supplied by the caller. All click lambdas share a one-element
 * AlertDialog array, which is filled only after show() returns, so handlers can close the sheet
 * later. Opening a multi-page lesson or sending to any lesson leads to a second picker dialog,
 * which adds a new page, opens a chosen page or merges into one.
 */
package ir.jalderex.cornellnotes;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lesson hub dialog (send/save this scratchpad destination, audio start,
 * page list with move/delete/open, all lessons).
 */
final class EditorLessonHub {

    /**
     * Host-side hooks that supply lesson data and carry out every change. Section indexes are
     * zero-based positions in the lesson's notes.sections array.
     */
    interface Callbacks {
        /**
         * May return null. The page list is then skipped and the active lesson id falls back to
         * the empty default.
         */
        JSONObject getActiveLesson();

        /**
         * A negative value means no lesson page is active. It hides the page list and shows the
         * standalone scratchpad chip instead.
         */
        int getActiveSectionIndex();

        void onCreateNewHandoutFromBoard();

        void onCreateFromAudioRequested();

        void onSaveStandaloneScratchpad();

        /**
         * The hub's own add chip passes false. The page picker passes its appendMode, which is
         * true only when it was reached through the send button.
         */
        void onAppendPageToLesson(JSONObject lesson, boolean fromGeneratedBoard);

        /**
         * The arrow buttons always pass adjacent indexes. For example, pressing up on the third
         * row calls (2, 1).
         */
        void onReorderActivePage(int from, int to);

        /**
         * Called only after the user confirms, and only when the lesson has more than one section.
         */
        void onDeleteActivePage(int pageIndex);

        void onSwitchToActivePage(int pageIndex);

        List<LessonArchive.Entry> listAllLessons();

        /**
         * May return null. The list buttons then show a toast and leave the hub open.
         */
        JSONObject loadLesson(String archiveId);

        /**
         * startPage is 0 when the loaded lesson has at most one section. Otherwise it is the index
         * picked in the page picker.
         */
        void onOpenOtherLesson(JSONObject lesson, int startPage);

        /**
         * sectionIndex refers to a section of the loaded lesson passed in, not the active one.
         */
        void onMergeCurrentBoardInto(JSONObject lesson, int sectionIndex);
    }

    /**
     * Not instantiable; only the static entry point is used.
     */
    private EditorLessonHub() {
    }

    /**
     * Builds the whole view tree first and creates the dialog last. sendMode changes only the
     * intro text and the dialog title; the lists and actions stay the same.
     */
    static void show(Activity act, JazveTheme t, boolean sendMode, Callbacks cb) {
        JazveViews ui = new JazveViews(act, t);
        // Converts dp sizes to pixels. For example, 12f * 2.0 density rounds to 24 px of padding.
        float density = act.getResources().getDisplayMetrics().density;
        // An integer-only formatter for the fa-IR locale, used for every page number and count
        // shown.
        NumberFormat persianNumberFormat = NumberFormat.getIntegerInstance(new Locale("fa", "IR"));
        // Dark themes take the theme's own colours; light themes use fixed constants.
        final int inkColour = t.dark ? t.ink : 0xFF192A4C;
        final int amberColour = t.dark ? t.accent : 0xFFC3491B;

        LinearLayout root = ui.column();
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setPadding(Math.round(12f * density), Math.round(6f * density), Math.round(12f * density),
                Math.round(10f * density));

        ScrollView scroll = new ScrollView(act);
        LinearLayout body = ui.column();
        scroll.addView(body);
        // A fixed 440 dp scroll height keeps the sheet from growing with long lists. At density 3
        // this is 1320 px.
        int sheetHeightPx = Math.round(440f * density);
        root.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, sheetHeightPx));

        // Filled once the dialog is shown, so click handlers can close it.
        final AlertDialog[] holder = {null};
        // Does nothing if it runs before holder[0] is set. Every action calls it before its
        // callback, so the sheet is gone before the host reacts.
        Runnable dismissSheet = () -> {
            if (holder[0] != null) {
                holder[0].dismiss();
            }
        };

        final JSONObject activeLesson = cb.getActiveLesson();
        final int activeIndex = cb.getActiveSectionIndex();
        // Falls back to the optString default when there is no active lesson or it has no
        // archiveId.
        final String activeLessonId = activeLesson == null ? "" : activeLesson.optString("archiveId", "");

        // A lesson whose notes or sections are missing gives count 0. Only the header, the add
        // chip and the divider then appear.
        if (activeLesson != null && activeIndex >= 0) {
            LessonDetails lessonDet = LessonDetails.from(activeLesson);
            JSONObject notes = activeLesson.optJSONObject("notes");
            JSONArray sections = notes == null ? null : notes.optJSONArray("sections");
            int count = sections == null ? 0 : sections.length();

            LinearLayout hubTitleRow = ui.row();
            hubTitleRow.setGravity(Gravity.CENTER_VERTICAL);
            // The header carries the lesson title from LessonDetails, kept to one ellipsized line
            // with weight 1 so the add chip stays visible.
            TextView hubTitle = ui.text("\u0641\u0635\u0644\u200c\u0647\u0627\u06cc \u00ab" + lessonDet.title() + "\u00bb (\u062c\u0627\u06cc\u06af\u0627\u0647 \u0634\u06a9\u0644\u200c\u0647\u0627)", 12.5f, true);
            hubTitle.setTextColor(inkColour);
            hubTitle.setSingleLine(true);
            hubTitle.setEllipsize(TextUtils.TruncateAt.END);
            hubTitleRow.addView(hubTitle, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            TextView addChip = ui.text("+ \u0641\u0635\u0644 \u062c\u062f\u06cc\u062f", 11f, true);
            addChip.setTextColor(0xFFFFFFFF);
            addChip.setBackground(SketchSurface.ctaPill(act, t, 12f, 860));
            addChip.setPadding(Math.round(10f * density), Math.round(5f * density),
                    Math.round(10f * density), Math.round(5f * density));
            // Appends a page to the active lesson with fromGeneratedBoard set to false.
            addChip.setOnClickListener(v -> {
                dismissSheet.run();
                cb.onAppendPageToLesson(activeLesson, false);
            });
            hubTitleRow.addView(addChip);
            body.addView(hubTitleRow);

            // One row per section. Index i is zero-based and shown as i + 1.
            for (int i = 0; i < count; i++) {
                JSONObject section = sections.optJSONObject(i);
                // A non-object element is treated as an empty title. An empty title after
                // LessonText.display falls back to a numbered label, so index 0 shows the number
                // 1.
                String title = LessonText.display(section == null ? "" : section.optString("title", ""));
                if (title.isEmpty()) {
                    title = "\u0635\u0641\u062d\u0647 " + persianNumberFormat.format(i + 1);
                }
                String sectionTitleDisplay = title;
                JSONArray notesArray = section == null ? null : section.optJSONArray("notes");
                // The sketch count covers only what filterUserSketches returns. A null section or
                // a null result counts as 0, and the sketch part of the info line is omitted.
                JSONArray userSketchArray = section == null ? null
                        : ScienceStampPack.filterUserSketches(section.optJSONArray("sketches"));
                int notesCount = notesArray == null ? 0 : notesArray.length();
                int userSketchCount = userSketchArray == null ? 0 : userSketchArray.length();
                // The active row gets the amber background, a bold amber title and a suffix.
                boolean isActivePage = i == activeIndex;

                LinearLayout pageRow = ui.row();
                pageRow.setGravity(Gravity.CENTER_VERTICAL);
                pageRow.setBackground(isActivePage
                        ? SketchSurface.amberActive(act, t, 12f, 861 + i)
                        : SketchSurface.card(act, t, 12f, 861 + i));
                pageRow.setPadding(Math.round(10f * density), Math.round(8f * density),
                        Math.round(8f * density), Math.round(8f * density));

                LinearLayout textCol = ui.column();
                TextView titleView = ui.text(persianNumberFormat.format(i + 1) + ". " + sectionTitleDisplay
                        + (isActivePage ? " (\u0641\u0639\u0627\u0644)" : ""), 11.8f, isActivePage);
                titleView.setTextColor(isActivePage ? amberColour : inkColour);
                titleView.setSingleLine(true);
                titleView.setEllipsize(TextUtils.TruncateAt.END);
                textCol.addView(titleView);
                TextView infoView = ui.text(persianNumberFormat.format(notesCount) + " \u0646\u06a9\u062a\u0647"
                        + (userSketchCount > 0 ? " \u00b7 " + persianNumberFormat.format(userSketchCount) + " \u0634\u06a9\u0644 \u0631\u0648\u06cc \u062a\u062e\u062a\u0647" : ""),
                        10.2f, false);
                infoView.setTextColor(t.muted);
                textCol.addView(infoView);
                pageRow.addView(textCol, new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

                // There is no up arrow on the first row and no down arrow on the last, so a single
                // page gets neither.
                if (i > 0) {
                    final int fromIndex = i;
                    pageRow.addView(miniIconBtn(ui, "\u2191", inkColour, density, () -> {
                        dismissSheet.run();
                        cb.onReorderActivePage(fromIndex, fromIndex - 1);
                    }));
                }
                if (i < count - 1) {
                    final int fromIndex = i;
                    pageRow.addView(miniIconBtn(ui, "\u2193", inkColour, density, () -> {
                        dismissSheet.run();
                        cb.onReorderActivePage(fromIndex, fromIndex + 1);
                    }));
                }
                // Delete is offered only when there is more than one page, so this hub can never
                // remove a lesson's last page.
                if (count > 1) {
                    final int deleteIndex = i;
                    final NumberFormat numberFormat = persianNumberFormat;
                    // Opens a confirmation dialog on top of the hub. Cancel closes only the
                    // confirmation; the hub is dismissed only on the positive button.
                    pageRow.addView(miniIconBtn(ui, "\u2715", amberColour, density, () -> {
                        JazveDialogs.builder(act, t)
                                .setTitle("\u062d\u0630\u0641 \u0635\u0641\u062d\u0647 " + numberFormat.format(deleteIndex + 1))
                                .setMessage("\u0635\u0641\u062d\u0647 \u00ab" + sectionTitleDisplay + "\u00bb \u062d\u0630\u0641 \u0634\u0648\u062f\u061f")
                                .setNegativeButton("\u0627\u0646\u0635\u0631\u0627\u0641", null)
                                .setPositiveButton("\u062d\u0630\u0641", (d, w) -> {
                                    dismissSheet.run();
                                    cb.onDeleteActivePage(deleteIndex);
                                })
                                .show();
                    }));
                }
                // Copied into finals because the lambda cannot capture the changing loop variable.
                final int pageIndex = i;
                final boolean isActive = isActivePage;
                // Tapping the already active row only closes the sheet. Any other row switches to
                // that page.
                pageRow.setOnClickListener(v -> {
                    dismissSheet.run();
                    if (!isActive) {
                        cb.onSwitchToActivePage(pageIndex);
                    }
                });
                body.addView(pageRow, ui.margin(5));
            }

            // Drawn only inside the active-lesson block, to separate the page list from the
            // actions below it.
            View pageDivider = SketchSurface.dashedDivider(act, inkColour);
            body.addView(pageDivider, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, Math.round(14f * density)));
        }

        // The action row is always shown, whether or not a lesson is active.
        LinearLayout actionRow = ui.row();
        TextView newHandoutChip = ui.text("+ \u062c\u0632\u0648\u0647 \u062c\u062f\u06cc\u062f \u0627\u0632 \u062a\u062e\u062a\u0647", 11.2f, true);
        newHandoutChip.setTextColor(0xFFFFFFFF);
        newHandoutChip.setGravity(Gravity.CENTER);
        newHandoutChip.setBackground(SketchSurface.ctaPill(act, t, 13f, 870));
        newHandoutChip.setPadding(Math.round(8f * density), Math.round(9f * density),
                Math.round(8f * density), Math.round(9f * density));
        newHandoutChip.setOnClickListener(v -> {
            dismissSheet.run();
            cb.onCreateNewHandoutFromBoard();
        });
        // Weights 1.1 and 1.15 split the row width, making the audio chip slightly wider.
        actionRow.addView(newHandoutChip, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.1f));

        TextView audioChip = ui.text("\u0633\u0627\u062e\u062a \u0627\u0632 \u0648\u06cc\u0633 / \u0635\u0648\u062a", 11.2f, true);
        audioChip.setTextColor(amberColour);
        audioChip.setGravity(Gravity.CENTER);
        audioChip.setBackground(SketchSurface.amberActive(act, t, 13f, 872));
        audioChip.setPadding(Math.round(8f * density), Math.round(9f * density),
                Math.round(8f * density), Math.round(9f * density));
        JazveIcon.setStartIcon(audioChip, JazveIcon.Kind.MIC, amberColour, 14, 4);
        audioChip.setOnClickListener(v -> {
            dismissSheet.run();
            cb.onCreateFromAudioRequested();
        });
        LinearLayout.LayoutParams audioChipLp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.15f);
        audioChipLp.setMarginStart(Math.round(6f * density));
        actionRow.addView(audioChip, audioChipLp);
        body.addView(actionRow, ui.margin(2));

        // Depends only on activeIndex, so the chip also shows when a lesson object exists but no
        // page is active.
        if (activeIndex < 0) {
            TextView scratchChip = ui.text("\u0630\u062e\u06cc\u0631\u0647 \u0645\u0648\u0642\u062a \u0641\u0642\u0637 \u062f\u0631 \u062a\u062e\u062a\u0647 \u062a\u0645\u0631\u06cc\u0646", 11f, true);
            scratchChip.setTextColor(inkColour);
            scratchChip.setGravity(Gravity.CENTER);
            scratchChip.setBackground(SketchSurface.card(act, t, 12f, 871));
            scratchChip.setPadding(Math.round(8f * density), Math.round(8f * density),
                    Math.round(8f * density), Math.round(8f * density));
            scratchChip.setOnClickListener(v -> {
                dismissSheet.run();
                cb.onSaveStandaloneScratchpad();
            });
            body.addView(scratchChip, ui.margin(6));
        }

        TextView introText = ui.text(
                sendMode ? "\u0630\u062e\u06cc\u0631\u0647 \u06cc\u0627 \u0627\u0631\u0633\u0627\u0644 \u0627\u06cc\u0646 \u062a\u062e\u062a\u0647 \u0628\u0647 \u062c\u0632\u0648\u0647\u200c\u0647\u0627\u06cc \u062f\u06cc\u06af\u0631"
                        : "\u0627\u0646\u062a\u062e\u0627\u0628 \u0647\u0631 \u062c\u0632\u0648\u0647 \u0628\u0631\u0627\u06cc \u0648\u06cc\u0631\u0627\u06cc\u0634 (\u0635\u0648\u062a\u06cc \u06cc\u0627 \u062f\u0633\u062a\u06cc)",
                12.2f, true);
        introText.setTextColor(inkColour);
        body.addView(introText, ui.margin(12));

        EditText searchBox = ui.input("\u062c\u0633\u062a\u062c\u0648 \u062f\u0631 \u0646\u0627\u0645 \u062f\u0631\u0633 \u06cc\u0627 \u062c\u0644\u0633\u0647...");
        searchBox.setSingleLine(true);
        searchBox.setTextSize(12f);
        body.addView(searchBox, ui.margin(6));

        LinearLayout list = ui.column();
        body.addView(list, ui.margin(4));
        // The lesson list is fetched once per show. Searching filters this snapshot and never asks
        // the callbacks again.
        final List<LessonArchive.Entry> allLessons = cb.listAllLessons();
        final String activeLessonIdFinal = activeLessonId;
        // Rebuilds the lesson list, filtered by the current search text.
        final Runnable renderList = () -> {
            list.removeAllViews();
            // Trims and lowercases with Locale.ROOT, then matches as a substring of the lowercased
            // title. For example, " Math " matches "Mathematics — 2", and an empty query matches
            // everything.
            String query = searchBox.getText().toString().trim().toLowerCase(Locale.ROOT);
            int shown = 0;
            for (LessonArchive.Entry entry : allLessons) {
                // The session is appended after an em dash only when it is non-null and not blank.
                String entryTitle = entry.course
                        + (entry.session == null || entry.session.trim().isEmpty() ? "" : " — " + entry.session);
                if (!query.isEmpty() && !entryTitle.toLowerCase(Locale.ROOT).contains(query)) {
                    continue;
                }
                // Marks the entry whose archive id equals the active lesson's id.
                boolean isActiveLesson = entry.id.equals(activeLessonIdFinal);

                LinearLayout itemCol = ui.column();
                // Uses the visible-row counter, not the entry's position in allLessons.
                itemCol.setBackground(SketchSurface.card(act, t, 13f, 875 + shown));
                itemCol.setPadding(Math.round(10f * density), Math.round(9f * density),
                        Math.round(10f * density), Math.round(9f * density));

                LinearLayout itemTop = ui.row();
                itemTop.setGravity(Gravity.CENTER_VERTICAL);
                TextView itemTitle = ui.text(entryTitle + (isActiveLesson ? " (\u0641\u0639\u0627\u0644)" : ""), 12f, true);
                itemTitle.setTextColor(isActiveLesson ? amberColour : inkColour);
                itemTitle.setMaxLines(2);
                itemTitle.setEllipsize(TextUtils.TruncateAt.END);
                itemTop.addView(itemTitle, new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                // The badge text, colour and background all follow entry.ready.
                TextView readyBadge = ui.text(entry.ready ? "\u0622\u0645\u0627\u062f\u0647 \u0648\u06cc\u0631\u0627\u06cc\u0634" : "\u067e\u06cc\u0634\u200c\u0646\u0648\u06cc\u0633 \u0635\u0648\u062a\u06cc",
                        9.8f, true);
                readyBadge.setTextColor(entry.ready ? 0xFF2F6B54 : amberColour);
                readyBadge.setBackground(entry.ready
                        ? SketchSurface.card(act, t, 8f, 878)
                        : SketchSurface.amberActive(act, t, 8f, 879));
                readyBadge.setPadding(Math.round(7f * density), Math.round(2f * density),
                        Math.round(7f * density), Math.round(2f * density));
                itemTop.addView(readyBadge);
                itemCol.addView(itemTop);

                LinearLayout itemActions = ui.row();
                itemActions.setGravity(Gravity.CENTER_VERTICAL);
                // Only the label depends on ready and on whether this is the active lesson. The
                // click behaviour is the same in every case.
                TextView editButton = ui.text(entry.ready
                                ? (isActiveLesson ? "\u0627\u0646\u062a\u062e\u0627\u0628 \u0635\u0641\u062d\u0647" : "\u0648\u06cc\u0631\u0627\u06cc\u0634 \u0627\u06cc\u0646 \u062c\u0632\u0648\u0647")
                                : "\u062a\u0628\u062f\u06cc\u0644 \u0628\u0647 \u062c\u0632\u0648\u0647",
                        10.8f, true);
                editButton.setTextColor(amberColour);
                editButton.setGravity(Gravity.CENTER);
                editButton.setBackground(SketchSurface.amberActive(act, t, 10f, 881));
                editButton.setPadding(Math.round(8f * density), Math.round(7f * density),
                        Math.round(8f * density), Math.round(7f * density));
                editButton.setOnClickListener(v -> {
                    // Loads the lesson when clicked, not while rendering. On a null result it
                    // shows a toast and leaves the hub open.
                    JSONObject loadedLesson = cb.loadLesson(entry.id);
                    if (loadedLesson == null) {
                        Toast.makeText(act, "\u0627\u06cc\u0646 \u062c\u0632\u0648\u0647 \u062f\u0631 \u062f\u0633\u062a\u0631\u0633 \u0646\u06cc\u0633\u062a.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Closes the hub only after a successful load.
                    dismissSheet.run();
                    JSONObject loadedNotes = loadedLesson.optJSONObject("notes");
                    JSONArray loadedSections = loadedNotes == null ? null : loadedNotes.optJSONArray("sections");
                    // With more than one section, the picker opens in open mode. Otherwise the
                    // lesson opens at page 0, including when it has no sections.
                    if (loadedSections != null && loadedSections.length() > 1) {
                        showSingleStepPagePicker(act, t, loadedLesson, false, cb);
                    } else {
                        cb.onOpenOtherLesson(loadedLesson, 0);
                    }
                });
                TextView sendHandoutButton = ui.text("\u0627\u0631\u0633\u0627\u0644 \u062a\u062e\u062a\u0647 \u2197", 10.8f, true);
                sendHandoutButton.setTextColor(inkColour);
                sendHandoutButton.setGravity(Gravity.CENTER);
                sendHandoutButton.setBackground(SketchSurface.card(act, t, 10f, 880));
                sendHandoutButton.setPadding(Math.round(8f * density), Math.round(7f * density),
                        Math.round(8f * density), Math.round(7f * density));
                // Sending always goes through the picker in append mode, even for a one-page
                // lesson, so the user can choose between a new page and a merge.
                sendHandoutButton.setOnClickListener(v -> {
                    JSONObject loadedLesson = cb.loadLesson(entry.id);
                    if (loadedLesson == null) {
                        Toast.makeText(act, "\u0627\u06cc\u0646 \u062c\u0632\u0648\u0647 \u062f\u0631 \u062f\u0633\u062a\u0631\u0633 \u0646\u06cc\u0633\u062a.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    dismissSheet.run();
                    showSingleStepPagePicker(act, t, loadedLesson, true, cb);
                });
                LinearLayout.LayoutParams editLp = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.15f);
                editLp.setMarginEnd(Math.round(6f * density));
                itemActions.addView(editButton, editLp);
                // The send button is built for every entry but added only for ready ones.
                if (entry.ready) {
                    itemActions.addView(sendHandoutButton, new LinearLayout.LayoutParams(
                            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                }
                itemCol.addView(itemActions, ui.margin(7));

                list.addView(itemCol, ui.margin(6));
                shown++;
            }
            // The empty message differs between having no saved lessons at all and having lessons
            // that don't match the search.
            if (shown == 0) {
                TextView emptyText = ui.text(allLessons.isEmpty()
                        ? "\u0647\u0646\u0648\u0632 \u062c\u0632\u0648\u0647\u200c\u0627\u06cc \u0630\u062e\u06cc\u0631\u0647 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a. \u0627\u0632 \u062f\u06a9\u0645\u0647\u0654 \u0628\u0627\u0644\u0627 \u0627\u0648\u0644\u06cc\u0646 \u062c\u0632\u0648\u0647 \u0631\u0627 \u0628\u0633\u0627\u0632!"
                        : "\u062c\u0632\u0648\u0647\u200c\u0627\u06cc \u0628\u0627 \u0627\u06cc\u0646 \u062c\u0633\u062a\u062c\u0648 \u067e\u06cc\u062f\u0627 \u0646\u0634\u062f.", 11.5f, false);
                emptyText.setTextColor(t.muted);
                list.addView(emptyText, ui.margin(8));
            }
        };
        // Renders once before the watcher is attached. After that, every edit rebuilds the whole
        // list.
        renderList.run();
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                renderList.run();
            }
        });

        // Filling holder here turns the dismiss runnables into real closes. The negative button
        // just closes the dialog without any callback.
        holder[0] = JazveDialogs.builder(act, t)
                .setTitle(sendMode ? "\u06a9\u062c\u0627 \u0630\u062e\u06cc\u0631\u0647 \u06cc\u0627 \u0627\u0631\u0633\u0627\u0644 \u0634\u0648\u062f\u061f" : "\u0645\u0631\u06a9\u0632 \u062c\u0632\u0648\u0647\u200c\u0647\u0627 \u0648 \u0635\u0641\u062d\u0647\u200c\u0647\u0627")
                .setView(root)
                .setNegativeButton("\u0628\u0633\u062a\u0646", null)
                .show();
    }

    /**
     * A second dialog for an already loaded lesson. The add button always appends a new page. When
     * appendMode is true, page rows merge the current board into that page; when false, they open
     * the lesson at that page.
     */
    private static void showSingleStepPagePicker(Activity act, JazveTheme t, JSONObject lesson,
            boolean appendMode, Callbacks cb) {
        JazveViews ui = new JazveViews(act, t);
        float density = act.getResources().getDisplayMetrics().density;
        NumberFormat persianNumberFormat = NumberFormat.getIntegerInstance(new Locale("fa", "IR"));
        final int inkColour = t.dark ? t.ink : 0xFF192A4C;
        final int amberColour = t.dark ? t.accent : 0xFFC3491B;
        String lessonTitle = LessonDetails.from(lesson).title();
        JSONObject notes = lesson.optJSONObject("notes");
        JSONArray sections = notes == null ? null : notes.optJSONArray("sections");
        // A lesson without notes or sections gives count 0, leaving only the add button and the
        // hint.
        int count = sections == null ? 0 : sections.length();

        LinearLayout column = ui.column();
        column.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        column.setPadding(Math.round(14f * density), Math.round(8f * density), Math.round(14f * density),
                Math.round(10f * density));

        ScrollView scroll = new ScrollView(act);
        scroll.addView(column);

        // The same deferred-dismiss pattern as the hub, with its own holder, because the hub is
        // already closed when this opens.
        final android.app.AlertDialog[] holder = {null};
        Runnable dismiss = () -> {
            if (holder[0] != null) {
                holder[0].dismiss();
            }
        };

        // Shows the number the new page would get, count + 1. For example, three sections show 4.
        TextView addButton = ui.text("+ \u0627\u0641\u0632\u0648\u062f\u0646 \u0628\u0647 \u0639\u0646\u0648\u0627\u0646 \u0635\u0641\u062d\u0647 \u062c\u062f\u06cc\u062f (\u0635\u0641\u062d\u0647 "
                + persianNumberFormat.format(count + 1) + ')', 12f, true);
        addButton.setTextColor(0xFFFFFFFF);
        addButton.setGravity(Gravity.CENTER);
        addButton.setBackground(SketchSurface.ctaPill(act, t, 13f, 885));
        addButton.setPadding(Math.round(12f * density), Math.round(10f * density),
                Math.round(12f * density), Math.round(10f * density));
        addButton.setOnClickListener(v -> {
            dismiss.run();
            // appendMode is passed on as fromGeneratedBoard.
            cb.onAppendPageToLesson(lesson, appendMode);
        });
        column.addView(addButton);

        TextView hint = ui.text(appendMode
                ? "\u06cc\u0627 \u062a\u0631\u06a9\u06cc\u0628 \u062f\u0631 \u06cc\u06a9\u06cc \u0627\u0632 \u0635\u0641\u062d\u0647\u200c\u0647\u0627\u06cc \u0645\u0648\u062c\u0648\u062f:"
                : "\u06cc\u0627 \u0627\u0646\u062a\u062e\u0627\u0628 \u0635\u0641\u062d\u0647 \u0628\u0631\u0627\u06cc \u0648\u06cc\u0631\u0627\u06cc\u0634:", 11.2f, false);
        hint.setTextColor(t.muted);
        column.addView(hint, ui.margin(10));

        // Untitled sections get the same numbered fallback label as in the hub.
        for (int i = 0; i < count; i++) {
            JSONObject section = sections.optJSONObject(i);
            String title = LessonText.display(section == null ? "" : section.optString("title", ""));
            if (title.isEmpty()) {
                title = "\u0635\u0641\u062d\u0647 " + persianNumberFormat.format(i + 1);
            }
            TextView pageChoice = ui.text("\u0635\u0641\u062d\u0647 " + persianNumberFormat.format(i + 1) + ": " + title, 12f, true);
            pageChoice.setTextColor(inkColour);
            pageChoice.setBackground(SketchSurface.card(act, t, 12f, 886 + i));
            pageChoice.setPadding(Math.round(12f * density), Math.round(10f * density),
                    Math.round(12f * density), Math.round(10f * density));
            final int pageIndex = i;
            // Closes the picker, then merges or opens depending on appendMode, using the
            // zero-based index captured in pageIndex.
            pageChoice.setOnClickListener(v -> {
                dismiss.run();
                if (appendMode) {
                    cb.onMergeCurrentBoardInto(lesson, pageIndex);
                } else {
                    cb.onOpenOtherLesson(lesson, pageIndex);
                }
            });
            column.addView(pageChoice, ui.margin(6));
        }

        // The title prefix follows appendMode. Unlike the hub, the scroll view here has no fixed
        // height.
        holder[0] = JazveDialogs.builder(act, t)
                .setTitle((appendMode ? "\u0627\u0631\u0633\u0627\u0644 \u062a\u062e\u062a\u0647 \u0628\u0647 \u00ab" : "\u0627\u0646\u062a\u062e\u0627\u0628 \u0635\u0641\u062d\u0647 \u062f\u0631 \u00ab") + lessonTitle + "\u00bb")
                .setView(scroll)
                .setNegativeButton("\u0627\u0646\u0635\u0631\u0627\u0641", null)
                .show();
    }

    /**
     * A compact bold text button with no background that runs the given action on each click. The
     * caller adds it to the row.
     */
    private static TextView miniIconBtn(JazveViews ui, String symbol, int colour, float density, Runnable action) {
        TextView button = ui.text(symbol, 12.5f, true);
        button.setTextColor(colour);
        button.setPadding(Math.round(7f * density), Math.round(4f * density),
                Math.round(7f * density), Math.round(4f * density));
        button.setOnClickListener(v -> action.run());
        return button;
    }
}
