/*
 * Holds the state of a lesson page editor that stacks a sketch canvas layer and a scrolling text
 * layer, together with its toolbar, page stepper, selection bar, popovers and bottom dock.
 * Everything about lessons, saving, page navigation and audio goes through the HostActions
 * callback supplied by the owner. Note lines are tracked as NoteRow entries. A Persian integer
 * formatter and a main-thread Handler are shared across the editor.
 */
package ir.jalderex.cornellnotes;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.json.JSONObject;

final class VisualEditorHost {

    /**
     * Split between queries the editor makes to read the active lesson, section and language, and
     * notifications it sends when the user asks for save, preview, paging, restore, rewrite or
     * audio actions.
     */
    interface HostActions {
        JSONObject getActiveLesson();
        int getActiveSectionIndex();
        boolean isEnglishNotes();
        boolean canRestoreOriginal();
        void onOpenLessonHub(boolean forceManage);

        void onSaveRequested();
        void onPreviewRequested();

        void onBackRequested();

        void onPrevPageRequested();

        void onNextPageRequested();

        void onAddPageRequested();

        void onRestoreOriginalRequested();
        void onUndoSectionRevisionRequested();
        void onRewriteSectionRequested();
        void onContentDirtyChanged();

        /**
         * Searches saved lessons by a query string and returns archive entries; loadLessonById
         * then fetches a single lesson as JSON.
         */
        List<LessonArchive.Entry> listSavedLessons(String query);
        JSONObject loadLessonById(String lessonId);

        void onCreateNewHandoutRequested();

        void onOpenAttachmentsRequested();

        void onAudioEvidenceRequested();

        /**
         * Receives a position in seconds, as a double, so playback can start part-way through a
         * second.
         */
        void onPlayEvidenceAt(double seconds);
    }

    /**
     * Groups the views of one note line with its kind, which defaults to "note", and an audio time
     * that starts at -1 rather than at a real seconds position.
     */
    static final class NoteRow {
        EditText input;
        TextView kindPill;
        FrameLayout formulaPreviewHost;
        String kind = "note";
        double audioTime = -1;
    }

    private final Activity activity;
    private final JazveTheme theme;
    private final HostActions actions;
    private final JazveViews ui;
    private final float density;

    /**
     * Formats integers with the fa-IR locale's digits and grouping, so displayed numbers follow
     * that locale and not the device default.
     */
    private final NumberFormat digits = NumberFormat.getIntegerInstance(new java.util.Locale("fa", "IR"));
    /**
     * Bound to the main looper, so any Runnable posted to it, such as hideQuickToast, runs on the
     * UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean figureStudioMode = false;
    private boolean contextHasText = false;
    private String contextSectionTitle = "";
    private String contextExcerptAbove = "";
    private String contextSummaryBelow = "";
    /**
     * The dock buttons and their labels are parallel arrays of five, matched by index.
     */
    private final View[] dockButtons = new View[5];
    private final TextView[] dockLabels = new TextView[5];
    /**
     * Opaque ARGB palette. swatchViews and shapeSwatchViews are sized from it so that their
     * indices line up with the palette, and activeSwatchIdx, starting at 0, selects the first
     * colour.
     */
    private static final int[] SWATCHES = {
            0xFF192A4C, 0xFF4A78C2, 0xFF3E8E6E, 0xFFF3B84A,
            0xFFE67E22, 0xFFC3491B, 0xFF7D5BA6
    };

    private final int ink;
    private final int terra;

    private final LinearLayout root;
    private final LinearLayout targetPill;
    private final View dirtyDot;
    private final TextView targetTitleView;
    private final JazveIcon targetChevron;
    private TextView switchChip;
    private final TextView undoBtn;
    private final TextView redoBtn;
    private final TextView previewChip;
    private final View moreBtn;
    private final TextView saveBtn;

    private final HorizontalScrollView modeScroll;
    private final TextView modeCanvasBtn;
    private final TextView modeTextBtn;

    private final LinearLayout pageStepWrap;
    private final TextView prevPageBtn;
    private final TextView pageCounterLbl;
    private final TextView nextPageBtn;

    private final FrameLayout canvasLayer;
    /**
     * Unlike the other views, this field is neither final nor private, so other classes in the
     * package can reach or replace the canvas.
     */
    SketchEditorCanvas canvas;

    private final TextView contextToggleChip;
    private final TextView audioChip;
    private final TextView zoomChip;

    private final TextView[] swatchViews = new TextView[SWATCHES.length];
    private final TextView[] shapeSwatchViews = new TextView[SWATCHES.length];

    private final HorizontalScrollView selectionBarScroll;
    private final LinearLayout selectionBar;
    private final TextView selEditBtn;
    private final TextView selTagBtn;
    private final TextView selRotateBtn;
    private final TextView selLockBtn;
    private final TextView selRestoreEraseBtn;
    private LinearLayout quickColorStrip;
    private TextView quickToastPill;

    // Fades out the quick toast pill and hides it once the fade ends.
    private final Runnable hideQuickToast = () -> {
        // Guards against the pill not having been built yet. The view is hidden only after the 220
        // ms fade finishes, and its alpha stays at 0 after that.
        if (quickToastPill != null) {
            quickToastPill.animate().alpha(0.0F).setDuration(220L)
                    .withEndAction(() -> quickToastPill.setVisibility(View.GONE))
                    .start();
        }
    };

    private final FrameLayout popoverHost;

    private final LinearLayout brushPopover;
    private final TextView penModeBtn;
    private final TextView hiModeBtn;
    private final TextView autoShapeToggle;

    /**
     * Holds four brush preset views, shown alongside the brush preview, the size label and the
     * seek bar.
     */
    private final TextView[] brushPresetViews = new TextView[4];
    private final SketchEditorCanvas.BrushPreview brushPreview;
    private final TextView brushValLbl;
    private final SeekBar brushSeekBar;

    private final LinearLayout shapePopover;
    private final TextView keepToolToggle;
    private final LinearLayout eraserPopover;
    private final TextView erPartialBtn;
    private final TextView erWholeBtn;
    private final SketchEditorCanvas.BrushPreview eraserPreview;
    private final SeekBar eraserSeekBar;

    private final ScrollView textLayer;
    /**
     * These inputs, like notesContainer and noteRows, are package-visible, so other classes in the
     * package can read and fill the text layer directly.
     */
    final EditText titleInput;
    final EditText questionsInput;
    final EditText summaryInput;
    final LinearLayout notesContainer;

    private final LinearLayout bottomDock;
    private final View penColorDot;
    private boolean textMode = false;
    private int activePopover = 0;

    private int activeSwatchIdx = 0;
    final List<NoteRow> noteRows = new ArrayList<>();

    private boolean suppressTextDirty = false;

    private String baselineSignature = "";
}
