/*
 * Builds the dialogs, the tools menu sheet and the small tappable chip views that surround a
 * sketch canvas, and sends each user choice either to the canvas field or to the HostActions
 * callbacks supplied by the owning screen. The menu sheet is made of menuActionRow views, and each
 * row dismisses the sheet before it acts. Destructive choices first open a confirmation dialog.
 * All views share the activity, the theme, the ink and terra colors and density-based sizing
 * through dp. The canvas field must be assigned before any button that touches it is tapped.
 */
package ir.jalderex.cornellnotes;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import org.json.JSONObject;

/**
 * Host of the visual note editor: dialogs, menus and small chip views around the sketch canvas.
 */
final class VisualEditorHost {
    private final Activity activity;
    /**
     * Used in two ways: the menu reads state from it (active section index, canRestoreOriginal)
     * while the sheet is built, and calls its callbacks when a row is tapped.
     */
    private final HostActions actions;
    private final JazveViews ui;
    private final JazveTheme theme;
    /**
     * Multiplier used by dp; with a density of 2.0, dp(16) gives 32 pixels.
     */
    private final float density;

    /**
     * Integer formatter for the fa-IR locale. formatOneDecimal clones it instead of changing this
     * shared instance.
     */
    private final NumberFormat digits = NumberFormat.getIntegerInstance(new Locale("fa", "IR"));

    /**
     * Default color for text and icons; terra is used for highlighted rows and for the text of an
     * active toggle chip.
     */
    private final int ink;
    private final int terra;

    /**
     * Package-private and not final, so it is assigned from outside. Every canvas call here reads
     * it when a button is tapped, not when the view is built, so it must be set by that time.
     */
    SketchEditorCanvas canvas;

    /**
     * Opens a dialog with a single input prefilled with the item's text. The positive button sends
     * the current text to canvas.updateSelectedText, and the optional neutral button calls
     * canvas.clearSelectedErases. Both work on the canvas's selection rather than on item, so the
     * caller should pass the item the canvas has selected.
     */
    private void openStampEditDialog(SketchEditorCanvas.Item item) {
        LinearLayout layout = ui.column();
        layout.setPadding(dp(16), dp(10), dp(16), dp(4));
        EditText text = ui.input("\u0628\u0631\u0686\u0633\u0628 \u067e\u0627\u06cc\u06cc\u0646 \u0634\u06a9\u0644 (\u062e\u0627\u0644\u06cc = \u062d\u0630\u0641 \u0628\u0631\u0686\u0633\u0628)");
        text.setText(item.text);
        // Puts the cursor after the existing text; for an empty text the length is 0, which is
        // still a valid position.
        text.setSelection(text.getText().length());
        layout.addView(text);
        AlertDialog.Builder builder = JazveDialogs.builder(activity, theme)
                .setTitle("\u0648\u06cc\u0631\u0627\u06cc\u0634 \u0628\u0631\u0686\u0633\u0628 \u0634\u06a9\u0644")
                .setView(layout).setNegativeButton("\u0627\u0646\u0635\u0631\u0627\u0641", null)
                .setPositiveButton("\u0627\u0639\u0645\u0627\u0644",
                        (dialog, which) -> canvas.updateSelectedText(text.getText().toString()));
        // Offer restoring locally erased parts only when the shape has any.
        if (item.hasLocalErases()) {
            builder.setNeutralButton("\u0628\u0627\u0632\u06af\u0631\u062f\u0627\u0646\u062f\u0646 \u0628\u062e\u0634\u200c\u0647\u0627\u06cc \u067e\u0627\u06a9\u200c\u0634\u062f\u0647",
                    (dialog, which) -> canvas.clearSelectedErases());
        }
        // The dialog is not kept; it closes when a button is pressed or it is cancelled.
        builder.show();
    }

    /**
     * Builds the tools sheet with one row per action. Rows that need a section are added only when
     * getActiveSectionIndex is non-negative, and the restore row only when canRestoreOriginal is
     * true. Both checks run once, when the sheet is built, so the sheet does not change if that
     * state changes while it is open.
     */
    private void openMoreMenuSheet() {
        closeAllPopovers();
        LinearLayout layout = ui.column();
        layout.setPadding(dp(12), dp(8), dp(12), dp(10));
        // Holds the sheet once shown, so each row can dismiss it before acting.
        AlertDialog[] sheet = {null};
        // The rows are created before sheet[0] is assigned, so the null check covers a row run
        // before the sheet exists. After show, each tap dismisses the sheet before the row's
        // action runs.
        Runnable dismissSheet = () -> {
            if (sheet[0] != null) {
                sheet[0].dismiss();
            }
        };
        layout.addView(menuActionRow(JazveIcon.Kind.STUDY_BOOK,
                "\u067e\u06cc\u0634\u200c\u0646\u0645\u0627\u06cc\u0634 \u0632\u0646\u062f\u0647 \u062c\u0632\u0648\u0647 (\u0646\u0645\u0627\u06cc \u0646\u0647\u0627\u06cc\u06cc)",
                ink, () -> {
                    dismissSheet.run();
                    actions.onPreviewRequested();
                }));
        layout.addView(menuActionRow(JazveIcon.Kind.FOLDER_OPEN,
                "\u0627\u062a\u0635\u0627\u0644 \u06cc\u0627 \u0627\u0631\u0633\u0627\u0644 \u0628\u0647 \u062c\u0632\u0648\u0647\u200c\u0647\u0627\u06cc \u062f\u06cc\u06af\u0631",
                terra, () -> {
                    dismissSheet.run();
                    actions.onOpenLessonHub(true);
                }), ui.margin(6));
        layout.addView(menuActionRow(JazveIcon.Kind.DOC_PLUS,
                "\u0633\u0627\u062e\u062a \u062c\u0632\u0648\u0647 \u062c\u062f\u06cc\u062f \u0627\u0632 \u0647\u0645\u06cc\u0646 \u062a\u062e\u062a\u0647",
                ink, () -> {
                    dismissSheet.run();
                    actions.onCreateNewHandoutRequested();
                }), ui.margin(6));
        layout.addView(menuActionRow(JazveIcon.Kind.PAPERCLIP,
                "\u067e\u06cc\u0648\u0633\u062a\u200c\u0647\u0627 \u0648 \u0639\u06a9\u0633\u200c\u0647\u0627\u06cc \u062c\u0644\u0633\u0647",
                ink, () -> {
                    dismissSheet.run();
                    actions.onOpenAttachmentsRequested();
                }), ui.margin(6));
        // Section-level actions need an active section.
        if (actions.getActiveSectionIndex() >= 0) {
            layout.addView(menuActionRow(JazveIcon.Kind.SPARK,
                    "\u0628\u0627\u0632\u0646\u0648\u06cc\u0633\u06cc \u0648 \u062a\u06a9\u0645\u06cc\u0644 \u062f\u0648\u0628\u0627\u0631\u0647 \u0647\u0645\u06cc\u0646 \u0628\u062e\u0634",
                    terra, () -> {
                        // The sheet closes first so that the confirmation dialog opens on its own
                        // instead of on top of the sheet. onRewriteSectionRequested runs only if
                        // the positive button is pressed.
                        dismissSheet.run();
                        JazveDialogs.builder(activity, theme)
                                .setTitle("\u0628\u0627\u0632\u0646\u0648\u06cc\u0633\u06cc \u0647\u0648\u0634\u0645\u0646\u062f \u0647\u0645\u06cc\u0646 \u0628\u062e\u0634")
                                .setMessage("\u0627\u06cc\u0646 \u0628\u062e\u0634 \u062f\u0648\u0628\u0627\u0631\u0647 \u0627\u0632 \u0631\u0648\u06cc \u0627\u0631\u062c\u0627\u0639 \u0635\u0648\u062a\u06cc \u06a9\u0644\u0627\u0633 \u0633\u0627\u062e\u062a\u0647 \u0645\u06cc\u200c\u0634\u0648\u062f. \u0645\u062a\u0646 \u0627\u0648\u0644\u06cc\u0647 \u0642\u0627\u0628\u0644 \u0628\u0627\u0632\u06af\u0631\u062f\u0627\u0646\u06cc \u0627\u0633\u062a.")
                                .setNegativeButton("\u0627\u0646\u0635\u0631\u0627\u0641", null)
                                .setPositiveButton("\u0628\u0627\u0632\u0646\u0648\u06cc\u0633\u06cc",
                                        (dialog, which) -> actions.onRewriteSectionRequested()).show();
                    }), ui.margin(6));
            layout.addView(menuActionRow(JazveIcon.Kind.HISTORY_CLOCK,
                    "\u0628\u0631\u06af\u0634\u062a \u0628\u0647 \u0648\u06cc\u0631\u0627\u06cc\u0634 \u0630\u062e\u06cc\u0631\u0647\u200c\u0634\u062f\u0647 \u0642\u0628\u0644\u06cc",
                    ink, () -> {
                        dismissSheet.run();
                        actions.onUndoSectionRevisionRequested();
                    }), ui.margin(6));
            if (actions.canRestoreOriginal()) {
                layout.addView(menuActionRow(JazveIcon.Kind.SWAP_ARROWS,
                        "\u0628\u0627\u0632\u06af\u0631\u062f\u0627\u0646\u06cc \u0645\u062a\u0646 \u0627\u0648\u0644\u06cc\u0647 \u062c\u0632\u0648\u0647",
                        ink, () -> {
                            dismissSheet.run();
                            JazveDialogs.builder(activity, theme)
                                    .setTitle("\u0628\u0627\u0632\u06af\u0631\u062f\u0627\u0646\u06cc \u0645\u062a\u0646 \u0627\u0648\u0644\u06cc\u0647")
                                    .setMessage("\u062a\u063a\u06cc\u06cc\u0631\u0627\u062a \u0627\u06cc\u0646 \u0628\u062e\u0634 \u0628\u0627 \u0645\u062a\u0646 \u0627\u0648\u0644\u06cc\u0647 \u062c\u0627\u06cc\u06af\u0632\u06cc\u0646 \u0634\u0648\u0646\u062f\u061f")
                                    .setNegativeButton("\u0627\u0646\u0635\u0631\u0627\u0641", null)
                                    .setPositiveButton("\u0628\u0627\u0632\u06af\u0631\u062f\u0627\u0646\u06cc",
                                            (dialog, which) -> actions.onRestoreOriginalRequested()).show();
                        }), ui.margin(6));
            }
        }
        layout.addView(menuActionRow(JazveIcon.Kind.DELETE,
                "\u067e\u0627\u06a9\u200c\u0633\u0627\u0632\u06cc \u0647\u0645\u0647 \u0627\u0634\u06a9\u0627\u0644 \u062a\u062e\u062a\u0647",
                terra, () -> {
                    dismissSheet.run();
                    // Nothing is removed here; confirmClearCanvas calls clearAll only after the
                    // user confirms.
                    confirmClearCanvas();
                }), ui.margin(6));
        layout.addView(menuActionRow(JazveIcon.Kind.GRID,
                "\u0628\u0627\u0631\u06af\u0630\u0627\u0631\u06cc \u0627\u0644\u06af\u0648\u06cc \u0646\u0645\u0648\u0646\u0647 (\u0646\u0627\u0646\u0648\u0630\u0631\u0627\u062a)",
                ink, () -> {
                    dismissSheet.run();
                    // clearAll runs first, so the canvas is empty when seedSampleDemoIfEmpty is
                    // called. setTextMode(false) then leaves text mode.
                    canvas.clearAll();
                    canvas.seedSampleDemoIfEmpty();
                    setTextMode(false);
                }), ui.margin(6));
        // show() returns the AlertDialog, and storing it here lets dismissSheet in each row close
        // this sheet.
        sheet[0] = JazveDialogs.builder(activity, theme)
                .setTitle("\u0627\u0628\u0632\u0627\u0631\u0647\u0627 \u0648 \u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u0648\u06cc\u0631\u0627\u06cc\u0634\u06af\u0631")
                .setView(layout).setNegativeButton("\u0628\u0633\u062a\u0646", null).show();
    }

    /**
     * Asks for confirmation and clears the canvas only from the positive button; cancelling leaves
     * the canvas unchanged.
     */
    private void confirmClearCanvas() {
        JazveDialogs.builder(activity, theme)
                .setTitle("\u067e\u0627\u06a9\u200c\u0633\u0627\u0632\u06cc \u062a\u062e\u062a\u0647")
                .setMessage("\u0647\u0645\u0647 \u0627\u0634\u06a9\u0627\u0644\u060c \u0646\u0645\u0648\u062f\u0627\u0631\u0647\u0627 \u0648 \u0641\u0631\u0645\u0648\u0644\u200c\u0647\u0627\u06cc \u0631\u0648\u06cc \u062a\u062e\u062a\u0647 \u067e\u0627\u06a9 \u0634\u0648\u0646\u062f\u061f (\u0628\u0627 \u21b6 \u0642\u0627\u0628\u0644 \u0628\u0631\u06af\u0634\u062a \u0627\u0633\u062a)")
                .setNegativeButton("\u0627\u0646\u0635\u0631\u0627\u0641", null)
                .setPositiveButton("\u067e\u0627\u06a9 \u06a9\u0631\u062f\u0646", (dialog, which) -> canvas.clearAll()).show();
    }

    /**
     * Makes a large centered label with a content description for accessibility, a card background
     * and JazveMotion press feedback. Tapping it runs the action.
     */
    private TextView topActionChip(String label, String description, Runnable action) {
        TextView view = ui.text(label, 15.5F, true);
        view.setTextColor(ink);
        view.setGravity(Gravity.CENTER);
        view.setContentDescription(description);
        view.setBackground(SketchSurface.card(activity, theme, 12.0F, 992));
        JazveMotion.attachTactilePress(view, 0.9F, true);
        view.setOnClickListener(v -> action.run());
        return view;
    }

    /**
     * Same as topActionChip but with smaller text, a smaller corner radius and no press feedback.
     */
    private TextView stepChip(String label, String description, Runnable action) {
        TextView view = ui.text(label, 13.5F, true);
        view.setTextColor(ink);
        view.setGravity(Gravity.CENTER);
        view.setContentDescription(description);
        view.setBackground(SketchSurface.card(activity, theme, 10.0F, 993));
        view.setOnClickListener(v -> action.run());
        return view;
    }

    /**
     * Makes a single-line label in the caller's color, with no background set here. Tapping it
     * runs the action.
     */
    private TextView pillAction(String label, int color, Runnable action) {
        TextView view = ui.text(label, 11.0F, true);
        view.setTextColor(color);
        view.setSingleLine(true);
        view.setPadding(dp(9), dp(6), dp(9), dp(6));
        view.setOnClickListener(v -> action.run());
        return view;
    }

    /**
     * Makes a single-line chip whose text is cut with an ellipsis at the end. Its look comes from
     * paintToggleChip, and the click does not repaint it, so the action must call paintToggleChip
     * again when the state flips.
     */
    private TextView toggleChip(String label, boolean active, Runnable action) {
        TextView view = ui.text(label, 10.8F, true);
        view.setGravity(Gravity.CENTER);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setPadding(dp(7), dp(6), dp(7), dp(6));
        paintToggleChip(view, active);
        view.setOnClickListener(v -> action.run());
        return view;
    }

    /**
     * A null view is ignored. Active gives an amber background with terra text; inactive gives a
     * card background with ink text.
     */
    private void paintToggleChip(TextView view, boolean active) {
        if (view == null) {
            return;
        }
        Activity activity = this.activity;
        JazveTheme theme = this.theme;
        view.setBackground(active ? SketchSurface.amberActive(activity, theme, 10.0F, 994)
                : SketchSurface.card(activity, theme, 10.0F, 995));
        view.setTextColor(active ? terra : ink);
    }

    /**
     * Makes a white label on a call-to-action pill, with press feedback.
     */
    private TextView ctaPillButton(String label, Runnable action) {
        TextView view = ui.text(label, 12.0F, true);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setBackground(SketchSurface.ctaPill(activity, theme, 15.0F, 996));
        view.setPadding(dp(12), dp(10), dp(12), dp(10));
        JazveMotion.attachTactilePress(view, 0.95F, true);
        view.setOnClickListener(v -> action.run());
        return view;
    }

    /**
     * Builds one menu row: an 18dp icon and a label, both in the caller's color. The whole row is
     * clickable, not just the label.
     */
    private View menuActionRow(JazveIcon.Kind kind, String label, int color, Runnable action) {
        LinearLayout layout = ui.row();
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setBackground(SketchSurface.card(activity, theme, 12.0F, 997));
        layout.setPadding(dp(12), dp(10), dp(12), dp(10));
        layout.addView(new JazveIcon(activity, kind, color), new LinearLayout.LayoutParams(dp(18), dp(18)));
        TextView view = ui.text(label, 12.2F, true);
        view.setTextColor(color);
        // Zero width with weight 1.0 makes the label take all the width left after the icon.
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);
        params.setMarginStart(dp(10));
        layout.addView(view, params);
        layout.setOnClickListener(v -> action.run());
        return layout;
    }

    /**
     * Rounds to one decimal before formatting: 2.46 becomes round(24.6) = 25, which gives 2.5. A
     * whole value such as 3.0 prints as 3, because only the maximum number of fraction digits is
     * raised. Negative halves round up: -2.45 becomes -24, which gives -2.4.
     */
    private String formatOneDecimal(float value) {
        // The shared integer formatter drops fractions, so format with one fraction digit here.
        NumberFormat format = (NumberFormat) digits.clone();
        format.setMaximumFractionDigits(1);
        return format.format(Math.round(value * 10.0F) / 10.0F);
    }

    /**
     * Only afterTextChanged runs the Runnable, once for every change, including changes from
     * setText in code.
     */
    private static TextWatcher simpleWatcher(Runnable after) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int afterCount) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable) {
                after.run();
            }
        };
    }

    /**
     * Rounds to the nearest pixel, so dp(1) at a density of 1.5 gives 2.
     */
    private int dp(int value) {
        return Math.round(value * density);
    }

    /**
     * Callbacks from the owning screen: the query methods are read when menus are built, and the
     * on methods are called from button and row clicks.
     */
    interface HostActions {
        boolean canRestoreOriginal();

        JSONObject getActiveLesson();

        int getActiveSectionIndex();

        boolean isEnglishNotes();

        List<LessonArchive.Entry> listSavedLessons(String query);

        JSONObject loadLessonById(String id);

        void onAddPageRequested();

        void onAudioEvidenceRequested();

        void onBackRequested();

        void onContentDirtyChanged();

        void onCreateNewHandoutRequested();

        void onNextPageRequested();

        void onOpenAttachmentsRequested();

        /**
         * The menu here always passes true.
         */
        void onOpenLessonHub(boolean attach);

        void onPlayEvidenceAt(double seconds);

        void onPrevPageRequested();

        void onPreviewRequested();

        void onRestoreOriginalRequested();

        void onRewriteSectionRequested();

        void onSaveRequested();

        void onUndoSectionRevisionRequested();
    }

    /**
     * Holds the views and state of one note row; the fields are filled in by the code that builds
     * each row.
     */
    static final class NoteRow {
        FrameLayout formulaPreviewHost;
        EditText input;
        TextView kindPill;
        String kind = "note";
        /**
         * Starts at -1.0 rather than 0, so a time that was never set can be told apart from a real
         * time of zero.
         */
        double audioTime = -1.0;
    }
}
