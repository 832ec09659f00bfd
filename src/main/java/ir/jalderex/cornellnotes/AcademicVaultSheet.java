/*
 * Builds a full-screen library browser dialog and redraws all of it from scratch each time the
 * user does something. show() creates the parts that last: the search field, a fixed top area and
 * a scrolling content column whose width is capped. Every filter value lives in a one-element
 * array that the lambdas share. Every tap changes those arrays and runs the render Runnable kept
 * in renderRef. That Runnable is fillResults. It empties the header, chip bar and content and
 * fills them in one of three modes: an overview of faculties and course shelves, a list of
 * official handouts, or a filtered list of sources.
 */
package ir.jalderex.cornellnotes;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Holds only static methods. Nothing is kept between calls to show(); all state for one dialog
 * lives in the arrays that show() creates and passes down.
 */
final class AcademicVaultSheet {
    /**
     * Sets how many result cards each "show more" press adds, and the value every filter change
     * resets the visible limit to. After two presses the limit is 48 + 48 + 48 = 144. A series
     * group counts as one card here, however many parts it has.
     */
    private static final int PAGE_STEP = 48;

    /**
     * The private constructor stops anyone from creating an instance, since every member is
     * static.
     */
    private AcademicVaultSheet() {}

    /**
     * Builds the dialog, wires up search and state, runs one render and then passes the root to
     * CalculatorUiKit.finalizeDialog. Nothing is returned, so the caller keeps no handle on the
     * dialog or its state. onOpen is never called here. It is passed down unchanged to
     * LibraryFileViewer.openSource for every source card and link chip.
     */
    static void show(Context context, JazveTheme t, BiConsumer<String, String> onOpen) {
        JazveViews v = new JazveViews(context, t);
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The screen helper decides two things used below: wide picks more grid columns and
        // side-by-side file cards, and compact tightens the search bar's padding, text and icon
        // sizes.
        JazveScreen screen = JazveScreen.of(context);
        boolean wide = screen.isWide();
        boolean compact = screen.isShortLandscape();
        // cw is the content width: the screen width or v.dp(1000), whichever is smaller. The
        // search area, header, chip rows and results are all centred at this width, so on very
        // wide screens they line up in one column instead of stretching across.
        int cw = Math.min(dm.widthPixels, v.dp(1000));

        // root stacks three parts top to bottom: topStack, which holds the header and is rebuilt
        // on every render; searchBar, which holds the search field and the chip bar; and the
        // scroll view, which takes all the height that is left.
        LinearLayout root = v.column();

        LinearLayout topStack = v.column();
        root.addView(topStack, new LinearLayout.LayoutParams(-1, -2));

        // searchBar contains the search field, which is built once and kept, and chipBarWrapper,
        // which fillResults empties and fills again on every render.
        LinearLayout searchBar = v.column();
        FrameLayout searchHost = new FrameLayout(context);
        LinearLayout searchArea = v.row();
        searchArea.setPadding(v.dp(screen.pagePadHDp()), v.dp(compact ? 2 : 4), v.dp(screen.pagePadHDp()), v.dp(compact ? 3 : 6));
        LinearLayout searchFrame = v.row();
        searchFrame.setGravity(Gravity.CENTER_VERTICAL);
        searchFrame.setBackground(SketchSurface.card(context, t, compact ? 12f : 15f, 120));
        searchFrame.setPaddingRelative(v.dp(10), v.dp(compact ? 2 : 4), v.dp(8), v.dp(compact ? 2 : 5));

        JazveIcon searchIcon = new JazveIcon(context, JazveIcon.Kind.SEARCH, t.dark ? t.muted : 0xFF192A4C);
        searchFrame.addView(searchIcon, new LinearLayout.LayoutParams(v.dp(compact ? 16 : 18), v.dp(compact ? 16 : 18)));

        // The EditText is created only once and is never removed, so the cursor and the soft
        // keyboard stay put while everything around it is rebuilt. fillResults reads its text on
        // each pass.
        EditText searchInput = new EditText(context);
        searchInput.setBackground(null);
        searchInput.setSingleLine(true);
        searchInput.setTypeface(v.regular);
        searchInput.setTextSize(compact ? 12.6f : 13.6f);
        searchInput.setTextColor(t.ink);
        searchInput.setHintTextColor(t.muted);
        searchInput.setHint(LessonText.display("جستجو در عنوان کتاب، جزوه، استاد، زیرشاخه یا رشته..."));
        // The text direction is forced to right-to-left, which fits the right-aligned Persian
        // labels used throughout the dialog.
        searchInput.setTextDirection(View.TEXT_DIRECTION_RTL);
        searchInput.setPaddingRelative(v.dp(8), v.dp(compact ? 4 : 7), v.dp(8), v.dp(compact ? 4 : 7));
        searchFrame.addView(searchInput, new LinearLayout.LayoutParams(0, -2, 1f));

        TextView clearBtn = v.text("✕", 13f, true);
        clearBtn.setTextColor(t.dark ? 0xFFFFAE6B : 0xFFC3491B);
        clearBtn.setGravity(Gravity.CENTER);
        clearBtn.setBackground(SketchSurface.amberActive(context, t, 12f, 125));
        // The clear button starts hidden. fillResults shows it only when the trimmed query is not
        // empty.
        clearBtn.setVisibility(View.GONE);
        LinearLayout.LayoutParams clearParams = new LinearLayout.LayoutParams(v.dp(28), v.dp(28));
        clearParams.setMarginStart(v.dp(4));
        searchFrame.addView(clearBtn, clearParams);

        searchArea.addView(searchFrame, new LinearLayout.LayoutParams(-1, -2));
        searchHost.addView(searchArea, new FrameLayout.LayoutParams(cw, -2, Gravity.CENTER_HORIZONTAL));
        searchBar.addView(searchHost, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout chipBarWrapper = v.column();
        searchBar.addView(chipBarWrapper, new LinearLayout.LayoutParams(-1, -2));
        root.addView(searchBar, new LinearLayout.LayoutParams(-1, -2));

        ScrollView scroll = new ScrollView(context);
        // fillViewport is false, so a short list stays at its natural height instead of being
        // stretched to fill the viewport.
        scroll.setFillViewport(false);
        FrameLayout host = new FrameLayout(context);
        LinearLayout content = v.column();
        content.setPadding(v.dp(14), v.dp(8), v.dp(14), v.dp(34));
        // host centres the content column at width cw inside a scroll view that spans the full
        // width.
        host.addView(content, new FrameLayout.LayoutParams(cw, -2, Gravity.CENTER_HORIZONTAL));
        scroll.addView(host, new FrameLayout.LayoutParams(-1, -2));
        // A height of 0 with weight 1 gives the scroll view every pixel left under the fixed
        // search bar.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        // These are state cells, one-element arrays so the lambdas can change them. "all" and
        // "default" mean no filter. A null activeShelf together with an empty query selects the
        // overview. activeMajor only narrows the overview. visibleLimit sets how many result cards
        // are drawn.
        String[] activeMajor = {"all"};
        AcademicVault.CourseShelf[] activeShelf = {null};
        String[] activeSubCourse = {"all"};
        String[] activeStyle = {"all"};
        String[] activeLang = {"all"};
        String[] activeSort = {"default"};
        boolean[] listViewMode = {false};
        int[] visibleLimit = {PAGE_STEP};

        // renderRef holds the render Runnable so that callbacks created inside a render can start
        // the next one. A lambda cannot refer to itself while it is being initialised, so it goes
        // through this cell.
        Runnable[] renderRef = new Runnable[1];
        // The handler is bound to the main looper, so the delayed search render always runs on the
        // UI thread that owns these views.
        Handler debounceHandler = new Handler(Looper.getMainLooper());
        Runnable[] debounceRef = new Runnable[1];
        // suppress is true only while clearSearch sets the text itself, so afterTextChanged can
        // tell that change apart from typing.
        final boolean[] suppress = new boolean[1];
        // Clears the query without letting the text watcher schedule another render.
        Runnable clearSearch = () -> {
            // Cancels any search render that is still pending, so an old query cannot redraw the
            // screen after the field has been cleared.
            if (debounceRef[0] != null) {
                debounceHandler.removeCallbacks(debounceRef[0]);
                debounceRef[0] = null;
            }
            Editable ed = searchInput.getText();
            // An empty field needs no change, so setText, and the watcher call it would cause, is
            // skipped.
            if (ed == null || ed.length() == 0) return;
            suppress[0] = true;
            // The finally block always resets suppress. If setText threw and the flag stayed true,
            // the watcher would ignore typing for the rest of the dialog.
            try { searchInput.setText(""); } finally { suppress[0] = false; }
        };

        // render captures every state cell and the persistent views. Its onResetFilters resets
        // sub-course, style, language, sort and limit, but keeps the shelf, the major and the
        // query, so a reset stays inside the current shelf.
        Runnable render = new VaultRenderRunnable(searchInput, clearBtn, chipBarWrapper, topStack, content, activeShelf, context, v, t, cw, dialog, wide,
                activeMajor, renderRef, activeSubCourse, activeStyle, activeLang, activeSort, visibleLimit, scroll, clearSearch, listViewMode, onOpen);
        // This must be set before the first render at the end of show() and before any callback
        // can fire. Every later rerender reaches render only through this cell.
        renderRef[0] = render;

        // clearSearch clears the text without letting the watcher schedule anything, so this
        // handler resets the limit and renders straight away instead of waiting for a debounced
        // render.
        clearBtn.setOnClickListener(view -> {
            JazveMotion.hapticTap(view);
            clearSearch.run();
            visibleLimit[0] = PAGE_STEP;
            render.run();
        });

        // Debounced search: re-render 130 ms after the last edit.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Text changes made by clearSearch are ignored here. The code that called
                // clearSearch renders on its own.
                if (suppress[0]) return;
                // Each edit cancels the callback still pending, so only the last edit in a burst
                // renders. Three letters typed 50 ms apart give one render, 130 ms after the third
                // letter.
                if (debounceRef[0] != null) {
                    debounceHandler.removeCallbacks(debounceRef[0]);
                }
                debounceRef[0] = () -> {
                    // The cell is cleared first, so it points to a callback only while that
                    // callback is still waiting to run.
                    debounceRef[0] = null;
                    // If the dialog was dismissed before the delay ran out, the render is dropped.
                    if (!dialog.isShowing()) return;
                    // A new query always starts at the first page of results.
                    visibleLimit[0] = PAGE_STEP;
                    render.run();
                };
                debounceHandler.postDelayed(debounceRef[0], 130L);
            }
        });
        // On dismiss, every pending callback on this handler is removed, so no delayed render can
        // reach views of a closed dialog.
        dialog.setOnDismissListener(d -> {
            debounceHandler.removeCallbacksAndMessages(null);
            debounceRef[0] = null;
        });
        // The first render happens before the dialog is finalised, so the dialog already has
        // content when it appears.
        render.run();

        CalculatorUiKit.finalizeDialog(dialog, root, t);
        root.setBackground(SpiralUi.paper(t, false));
    }

    /**
     * Resets the chip filters, the sort and the page limit, then renders. activeShelf, activeMajor
     * and the query are left alone, so the user stays on the same shelf with the same search.
     */
    private static void resetFilters(String[] activeSubCourse, String[] activeStyle, String[] activeLang, String[] activeSort, int[] visibleLimit, Runnable[] renderRef) {
        activeSubCourse[0] = "all";
        activeStyle[0] = "all";
        activeLang[0] = "all";
        activeSort[0] = "default";
        visibleLimit[0] = PAGE_STEP;
        if (renderRef[0] != null) renderRef[0].run();
    }

    /** The reset-filters step, as VaultResetFiltersRunnable captures it. */
    static void resetVaultFilters(String[] activeSubCourse, String[] activeStyle, String[] activeLang, String[] activeSort, int[] visibleLimit, Runnable[] renderRef) {
        resetFilters(activeSubCourse, activeStyle, activeLang, activeSort, visibleLimit, renderRef);
    }

    /**
     * The render step, as VaultRenderRunnable captures it: fillResults
     * with a reset-filters callback over the same state cells.
     */
    static void renderResults(EditText searchInput, TextView clearBtn, LinearLayout chipBarWrapper, LinearLayout topStack, LinearLayout content, AcademicVault.CourseShelf[] activeShelf, Context context, JazveViews v, JazveTheme t, int cw, Dialog dialog, boolean wide, String[] activeMajor, Runnable[] renderRef, String[] activeSubCourse, String[] activeStyle, String[] activeLang, String[] activeSort, int[] visibleLimit, ScrollView scroll, Runnable clearSearch, boolean[] listViewMode, BiConsumer<String, String> onOpen) {
        fillResults(searchInput, clearBtn, chipBarWrapper, topStack, content, activeShelf, context, v, t, cw, dialog, wide,
                activeMajor, renderRef, activeSubCourse, activeStyle, activeLang, activeSort, visibleLimit, scroll,
                new VaultResetFiltersRunnable(activeSubCourse, activeStyle, activeLang, activeSort, visibleLimit, renderRef),
                clearSearch, listViewMode, onOpen);
    }

    /**
     * Runs on every render. It reads the query, empties all three dynamic containers and fills
     * them in one of three modes: the overview (no shelf and no query), official handouts (a shelf
     * whose id starts with "official_"), or the filtered source list used for everything else.
     */
    private static void fillResults(EditText searchInput, TextView clearBtn, LinearLayout chipBarWrapper, LinearLayout topStack, LinearLayout content, AcademicVault.CourseShelf[] activeShelf, Context context, JazveViews v, JazveTheme t, int cw, Dialog dialog, boolean wide, String[] activeMajor, Runnable[] renderRef, String[] activeSubCourse, String[] activeStyle, String[] activeLang, String[] activeSort, int[] visibleLimit, ScrollView scroll, Runnable onResetFilters, Runnable clearSearch, boolean[] listViewMode, BiConsumer<String, String> onOpen) {
        // The query is trimmed, so a query of only spaces counts as empty and keeps the overview.
        String searchQ = searchInput.getText() == null ? "" : searchInput.getText().toString().trim();
        clearBtn.setVisibility(searchQ.isEmpty() ? View.GONE : View.VISIBLE);
        // All three containers are cleared first. Old views and their listeners are discarded, and
        // each mode adds fresh ones.
        topStack.removeAllViews();
        chipBarWrapper.removeAllViews();
        content.removeAllViews();
        // Typing anything while in the overview leaves it, because a non-empty query with no shelf
        // moves on to global search results in the last branch.
        boolean globalLib = activeShelf[0] == null && searchQ.isEmpty();
        AcademicVault.CourseShelf shelfForBar = activeShelf[0];
        if (globalLib) {
            // In the overview the header has no back button, since backLabel and onBack are null,
            // and no view toggle. The close pill dismisses the dialog.
            View libHeader = buildLibraryTopBar(context, v, t, cw, "کتابخانه هوشمند و منابع درسی",
                    SpiralUi.persianDigits(AcademicVault.meta(context).totalFiles + " منبع"),
                    InkNotebook.Drawing.LIB_HERO, null, null, false, false, null, dialog::dismiss);
            topStack.addView(libHeader, new LinearLayout.LayoutParams(-1, -2));
            // Picking a major only changes activeMajor and redraws the overview. Picking a shelf
            // enters it with all filters reset. styleHint, when given, becomes the starting style,
            // so the "exam" pill opens the shelf already filtered to exams. The scroll jumps to
            // the top after the new content is built.
            renderOverview(context, v, t, content, wide, activeMajor[0],
                    major -> {
                        activeMajor[0] = major;
                        if (renderRef[0] != null) renderRef[0].run();
                    },
                    (shelf, styleHint) -> {
                        activeShelf[0] = shelf;
                        activeSubCourse[0] = "all";
                        activeStyle[0] = styleHint == null ? "all" : styleHint;
                        activeLang[0] = "all";
                        activeSort[0] = "default";
                        visibleLimit[0] = PAGE_STEP;
                        if (renderRef[0] != null) renderRef[0].run();
                        scroll.scrollTo(0, 0);
                    });
            // The overview leaves the chip bar empty and never builds a source list.
            return;
        }
        // Official mode is entered only through the synthetic shelves this class builds, with the
        // id "official_all" or "official_major:<id>". Any other shelf, including a null one, goes
        // on to the normal source list.
        boolean officialLibrary = "official_all".equals(shelfForBar != null ? shelfForBar.id : null)
                || (shelfForBar != null && shelfForBar.id.startsWith("official_major:"));
        if (officialLibrary) {
            // Takes the major out of the shelf id. "official_major:law" gives "law", and
            // "official_all" gives "all".
            String majorFilter = shelfForBar.id.startsWith("official_major:")
                    ? shelfForBar.id.substring("official_major:".length()) : "all";
            // The search query narrows official entries too, so the count in the header is the
            // number of matches, not the total number of handouts.
            List<OfficialHandouts.Entry> officialEntries = OfficialHandouts.matching(context, majorFilter, null, searchQ);
            View officialHeader = buildLibraryTopBar(context, v, t, cw, "جزوه های اختصاصی جزوه شو",
                    SpiralUi.persianDigits(officialEntries.size() + " جزوه اختصاصی"),
                    InkNotebook.Drawing.LIB_HERO, "رشته ها و دروس", () -> {
                        activeShelf[0] = null;
                        activeSubCourse[0] = "all";
                        activeStyle[0] = "all";
                        activeLang[0] = "all";
                        activeSort[0] = "default";
                        visibleLimit[0] = PAGE_STEP;
                        clearSearch.run();
                        if (renderRef[0] != null) renderRef[0].run();
                        scroll.scrollTo(0, 0);
                    }, false, false, null, dialog::dismiss);
            topStack.addView(officialHeader, new LinearLayout.LayoutParams(-1, -2));
            FrameLayout officialChipHost = new FrameLayout(context);
            HorizontalScrollView majorScroll = new HorizontalScrollView(context);
            majorScroll.setHorizontalScrollBarEnabled(false);
            LinearLayout row = v.row();
            row.setPadding(v.dp(14), v.dp(4), v.dp(14), v.dp(6));
            // The tab list is "all" followed by every major, in the order AcademicVault.majors
            // returns them.
            List<AcademicVault.MajorShelf> majors = AcademicVault.majors(context);
            List<String[]> entries = new ArrayList<>();
            entries.add(new String[]{"all", "همه دانشکده ها"});
            for (AcademicVault.MajorShelf m : majors) entries.add(new String[]{m.id, m.title});
            for (int i = 0; i < entries.size(); i++) {
                String id = entries.get(i)[0];
                String title = entries.get(i)[1];
                // Each tab counts its matches under the current query. That is one
                // OfficialHandouts.matching call per major on every render.
                int count = OfficialHandouts.matching(context, id, null, searchQ).size();
                // Majors with no match are hidden. The "all" tab is always kept, even with zero
                // matches, so there is always a tab that clears the major filter.
                if (count == 0 && !"all".equals(id)) continue;
                // The highlighted tab is the one whose id equals the major filter from the current
                // shelf id.
                boolean active = id.equals(majorFilter);
                TextView tab = v.text(title + " (" + SpiralUi.persianDigits(String.valueOf(count)) + ")", 11.2f, true);
                tab.setTextColor(active ? 0xFFFFFFFF : (t.dark ? t.ink : 0xFF192A4C));
                tab.setBackground(active ? SketchSurface.ctaPill(context, t, 11f, 740 + i)
                        : SketchSurface.card(context, t, 11f, 740 + i));
                tab.setPadding(v.dp(11), v.dp(6), v.dp(11), v.dp(6));
                tab.setSingleLine(true);
                JazveMotion.attachTactilePress(tab, 0.94f, true);
                tab.setOnClickListener(view -> {
                    // A tap builds a new synthetic shelf with the official id for that tab, so the
                    // next render takes this branch again with the new major. The count shown is
                    // the one taken from this render.
                    AcademicVault.CourseShelf shelf = new AcademicVault.CourseShelf(
                            "all".equals(id) ? "official_all" : "official_major:" + id,
                            "جزوه های اختصاصی جزوه شو",
                            "", "LIB_HERO", count, id, title);
                    activeShelf[0] = shelf;
                    if (renderRef[0] != null) renderRef[0].run();
                    scroll.scrollTo(0, 0);
                });
                LinearLayout.LayoutParams tabLp = new LinearLayout.LayoutParams(-2, -2);
                // Only tabs after the first get a start margin, so the first tab sits exactly at
                // the row's padding.
                if (i > 0) tabLp.setMarginStart(v.dp(6));
                row.addView(tab, tabLp);
            }
            majorScroll.addView(row);
            officialChipHost.addView(majorScroll, new FrameLayout.LayoutParams(cw, -2, Gravity.CENTER_HORIZONTAL));
            chipBarWrapper.addView(officialChipHost, new LinearLayout.LayoutParams(-1, -2));
            // When nothing matches, a message appears, but the major tabs above stay, so another
            // faculty can still be picked.
            if (officialEntries.isEmpty()) {
                TextView empty = v.text("جزوه اختصاصی با این جستجو پیدا نشد.", 13f, false);
                empty.setTextColor(t.muted);
                empty.setGravity(Gravity.CENTER);
                empty.setPadding(v.dp(16), v.dp(36), v.dp(16), v.dp(36));
                content.addView(empty);
            } else {
                content.addView(OfficialHandouts.buildOfficialShelf(context, v, t, officialEntries, wide, false),
                        topMargin(v, 4));
            }
            return;
        }
        // Normal source mode. A null course id means a global search across the whole library. A
        // "major:<id>" id means all sources of one faculty.
        String currentCourseId = shelfForBar != null ? shelfForBar.id : null;
        // The style counts are worked out from sub-course, language and query but not from the
        // active style, so each style chip shows how many results it would give. The same map also
        // holds the "en" count that the language chip reads.
        Map<String, Integer> styleCounts = AcademicVault.styleCountsFor(context, currentCourseId, activeSubCourse[0], activeLang[0], searchQ);
        List<AcademicVault.SourceEntry> sources = AcademicVault.sourcesFor(context,
                currentCourseId,
                activeSubCourse[0],
                activeStyle[0],
                activeLang[0],
                activeSort[0],
                searchQ);
        // The header shows the shelf title and drawing, or a generic search title when there is no
        // shelf. Its badge counts every matching source, not only the cards drawn under the page
        // limit.
        View topBar = buildLibraryTopBar(context, v, t, cw,
                shelfForBar != null ? shelfForBar.title : "نتایج جستجو در کتابخانه",
                SpiralUi.persianDigits(sources.size() + " منبع"),
                shelfForBar != null ? drawingForCourse(shelfForBar.id, shelfForBar.majorId, shelfForBar.iconName) : InkNotebook.Drawing.LIB_HERO,
                "رشته ها و دروس", () -> {
                    activeShelf[0] = null;
                    activeSubCourse[0] = "all";
                    activeStyle[0] = "all";
                    activeLang[0] = "all";
                    activeSort[0] = "default";
                    visibleLimit[0] = PAGE_STEP;
                    clearSearch.run();
                    if (renderRef[0] != null) renderRef[0].run();
                    scroll.scrollTo(0, 0);
                }, true, listViewMode[0], () -> {
                    listViewMode[0] = !listViewMode[0];
                    if (renderRef[0] != null) renderRef[0].run();
                }, dialog::dismiss);
        topStack.addView(topBar, new LinearLayout.LayoutParams(-1, -2));
        FrameLayout chipHost = new FrameLayout(context);
        LinearLayout chipRow = v.column();
        // The sub-course strip appears only for one real course. It is left out for global search,
        // for the "all" scope and for "major:" scopes, which span many courses.
        if (currentCourseId != null && !"all".equals(currentCourseId) && !currentCourseId.startsWith("major:")) {
            Map<String, Integer> subMap = AcademicVault.subCoursesFor(context, currentCourseId);
            // With fewer than two sub-courses there is nothing to choose between, so the strip is
            // not built.
            if (subMap.size() >= 2) {
                renderSubCourseStrip(context, v, t, chipRow, subMap, activeSubCourse[0],
                        subKey -> {
                            // Changing the sub-course also resets the style. The style counts
                            // depend on the sub-course, so the old style could have no results in
                            // the new one.
                            activeSubCourse[0] = subKey;
                            activeStyle[0] = "all";
                            visibleLimit[0] = PAGE_STEP;
                            if (renderRef[0] != null) renderRef[0].run();
                        });
            }
        }
        // The style strip is always built in this mode. It also holds the language chip, and the
        // chip bar sits outside the scroll view, so it stays visible.
        renderDynamicStyleStrip(context, v, t, chipRow, styleCounts, activeStyle[0], activeLang[0],
                styleKey -> {
                    activeStyle[0] = styleKey;
                    visibleLimit[0] = PAGE_STEP;
                    if (renderRef[0] != null) renderRef[0].run();
                },
                langKey -> {
                    activeLang[0] = langKey;
                    visibleLimit[0] = PAGE_STEP;
                    if (renderRef[0] != null) renderRef[0].run();
                });
        chipHost.addView(chipRow, new FrameLayout.LayoutParams(cw, -2, Gravity.CENTER_HORIZONTAL));
        chipBarWrapper.addView(chipHost, new LinearLayout.LayoutParams(-1, -2));
        // Course shortcuts appear only during a global search. Picking one enters that course and
        // clears the query, so the shelf opens unfiltered. Unlike the back action, the sort is
        // left as it was.
        if (shelfForBar == null && !searchQ.isEmpty()) {
            List<AcademicVault.CourseShelf> matchedCourses = AcademicVault.matchingCourses(context, searchQ);
            if (!matchedCourses.isEmpty()) {
                renderMatchedCourseShortcuts(context, v, t, content, matchedCourses, pick -> {
                    activeShelf[0] = pick;
                    activeSubCourse[0] = "all";
                    activeStyle[0] = "all";
                    activeLang[0] = "all";
                    visibleLimit[0] = PAGE_STEP;
                    clearSearch.run();
                    if (renderRef[0] != null) renderRef[0].run();
                    scroll.scrollTo(0, 0);
                });
            }
        }
        // Passing a null major and the shelf id, or null for global search, gets official handouts
        // that belong to this course and match the query. They are placed above the regular
        // sources.
        List<OfficialHandouts.Entry> courseOfficial = OfficialHandouts.matching(context, null,
                shelfForBar != null ? shelfForBar.id : null, searchQ);
        if (!courseOfficial.isEmpty()) {
            content.addView(OfficialHandouts.buildOfficialShelf(context, v, t,
                            courseOfficial, wide, true),
                    topMargin(v, 6));
        }
        // Only chip filters and the sort count as active filters. The shelf and the query do not,
        // so the reset controls never leave the shelf or clear the search.
        boolean filterActive = !"all".equals(activeSubCourse[0])
                || !"all".equals(activeStyle[0])
                || !"all".equals(activeLang[0])
                || !"default".equals(activeSort[0]);
        renderSourceList(context, v, t, content, wide, listViewMode[0], shelfForBar,
                sources,
                searchQ,
                activeSort[0],
                filterActive,
                visibleLimit[0],
                sortId -> {
                    activeSort[0] = sortId;
                    visibleLimit[0] = PAGE_STEP;
                    if (renderRef[0] != null) renderRef[0].run();
                },
                onResetFilters,
                () -> {
                    visibleLimit[0] += PAGE_STEP;
                    if (renderRef[0] != null) renderRef[0].run();
                },
                onOpen,
                () -> {
                    if (renderRef[0] != null) renderRef[0].run();
                });
    }

    /**
     * Builds the header row. The back pill appears only when both backLabel and onBack are
     * non-null. The view toggle appears only when showViewToggle is true and onToggleView is
     * non-null. onClose is always wired, so it must never be null. The title is smaller when a
     * back pill takes up room.
     */
    private static View buildLibraryTopBar(Context context, JazveViews v, JazveTheme t, int cw, String title, String subtitle, InkNotebook.Drawing drawing, String backLabel, Runnable onBack, boolean showViewToggle, boolean gridMode, Runnable onToggleView, Runnable onClose) {
        LinearLayout wrap = v.column();
        int ink = t.dark ? t.ink : 0xFF192A4C;
        int amber = t.dark ? t.accent : 0xFFC3491B;
        JazveScreen scr = JazveScreen.of(context);
        boolean compact = scr.isShortLandscape();
        FrameLayout host = new FrameLayout(context);
        LinearLayout frame = v.row();
        frame.setGravity(Gravity.CENTER_VERTICAL);
        frame.setPadding(v.dp(scr.pagePadHDp()), v.dp(compact ? 4 : 10), v.dp(scr.pagePadHDp()), v.dp(compact ? 2 : 4));
        if (backLabel != null && onBack != null) {
            LinearLayout back = v.row();
            back.setGravity(Gravity.CENTER_VERTICAL);
            back.setBackground(SketchSurface.amberActive(context, t, 12f, 201));
            back.setPaddingRelative(v.dp(10), v.dp(6), v.dp(11), v.dp(6));
            JazveIcon ar = new JazveIcon(context, JazveIcon.Kind.ARROW, amber);
            // The arrow icon is mirrored horizontally so it points the other way for the back
            // action.
            ar.setScaleX(-1f);
            LinearLayout.LayoutParams arLp = new LinearLayout.LayoutParams(v.dp(14), v.dp(14));
            arLp.setMarginEnd(v.dp(5));
            back.addView(ar, arLp);
            TextView bt = v.text(backLabel, 12f, true);
            bt.setTextColor(t.dark ? 0xFFFFE4B5 : 0xFF8C2E0E);
            back.addView(bt, new LinearLayout.LayoutParams(-2, -2));
            JazveMotion.attachTactilePress(back, 0.94f, true);
            back.setOnClickListener(view -> {
                JazveMotion.hapticTap(view);
                onBack.run();
            });
            LinearLayout.LayoutParams backLp = new LinearLayout.LayoutParams(-2, -2);
            backLp.setMarginEnd(v.dp(10));
            frame.addView(back, backLp);
        }
        InkNotebook icon = new InkNotebook(v, drawing, false);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(v.dp(34), v.dp(34));
        iconLp.setMarginEnd(v.dp(8));
        frame.addView(icon, iconLp);
        // The title has weight 1 and is cut to one line with an ellipsis, so it absorbs any width
        // shortage and the pills keep their natural size.
        TextView tt = v.text(title, backLabel != null ? 15.2f : 16.8f, true);
        tt.setTextColor(ink);
        tt.setSingleLine(true);
        tt.setEllipsize(TextUtils.TruncateAt.END);
        tt.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        frame.addView(tt, new LinearLayout.LayoutParams(0, -2, 1f));
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView note = v.text(subtitle, 11f, true);
            note.setTextColor(t.dark ? 0xFFFAD896 : 0xFF8A4F10);
            note.setBackground(SketchSurface.amberActive(context, t, 10f, 206));
            note.setPaddingRelative(v.dp(9), v.dp(4), v.dp(9), v.dp(4));
            LinearLayout.LayoutParams nl = new LinearLayout.LayoutParams(-2, -2);
            nl.setMarginStart(v.dp(7));
            frame.addView(note, nl);
        }
        if (showViewToggle && onToggleView != null) {
            LinearLayout toggle = v.row();
            toggle.setGravity(Gravity.CENTER_VERTICAL);
            toggle.setBackground(SketchSurface.card(context, t, 12f, 207));
            toggle.setPaddingRelative(v.dp(9), v.dp(5), v.dp(10), v.dp(5));
            // The toggle's icon and label both come from gridMode, so they show the current state
            // of the flag the caller passed in.
            JazveIcon icn = new JazveIcon(context, gridMode ? JazveIcon.Kind.GRID : JazveIcon.Kind.OUTLINE, ink);
            LinearLayout.LayoutParams icnLp = new LinearLayout.LayoutParams(v.dp(14), v.dp(14));
            icnLp.setMarginEnd(v.dp(4));
            toggle.addView(icn, icnLp);
            TextView tg = v.text(gridMode ? "کارتی" : "لیستی", 11.4f, true);
            tg.setTextColor(ink);
            toggle.addView(tg);
            JazveMotion.attachTactilePress(toggle, 0.94f, true);
            toggle.setOnClickListener(view -> { JazveMotion.hapticTap(view); onToggleView.run(); });
            LinearLayout.LayoutParams togLp = new LinearLayout.LayoutParams(-2, -2);
            togLp.setMarginStart(v.dp(7));
            frame.addView(toggle, togLp);
        }
        TextView close = v.text("بستن", 12f, true);
        close.setTextColor(ink);
        close.setGravity(Gravity.CENTER);
        close.setBackground(SketchSurface.card(context, t, 12f, 208));
        close.setPaddingRelative(v.dp(12), v.dp(6), v.dp(12), v.dp(6));
        JazveMotion.attachTactilePress(close, 0.94f, true);
        close.setOnClickListener(view -> { JazveMotion.hapticTap(view); onClose.run(); });
        LinearLayout.LayoutParams closeLp = new LinearLayout.LayoutParams(-2, -2);
        closeLp.setMarginStart(v.dp(7));
        frame.addView(close, closeLp);
        host.addView(frame, new FrameLayout.LayoutParams(cw, -2, Gravity.CENTER_HORIZONTAL));
        wrap.addView(host, new LinearLayout.LayoutParams(-1, -2));
        return wrap;
    }

    /**
     * Builds the overview. selectedMajor is matched against the list of majors. "all", or any id
     * not in the list, leaves currentMajor null and shows the whole library. The two callbacks are
     * used for every tap: one redraws for a major, the other enters a shelf with a style hint.
     */
    private static void renderOverview(Context context, JazveViews v, JazveTheme t, LinearLayout content, boolean wide, String selectedMajor, Consumer<String> onMajorSelected, BiConsumer<AcademicVault.CourseShelf, String> onShelfSelected) {
        AcademicVault.VaultMeta meta = AcademicVault.meta(context);
        List<AcademicVault.MajorShelf> allMajors = AcademicVault.majors(context);
        AcademicVault.MajorShelf match = null;
        for (AcademicVault.MajorShelf m : allMajors) {
            if (m.id.equals(selectedMajor)) {
                match = m;
                break;
            }
        }
        AcademicVault.MajorShelf currentMajor = match;
        // The quick-action pills use this id for their shelves. "major:<id>" or "all" both lead
        // fillResults to the normal source list, which skips the sub-course strip for these
        // scopes.
        String majorScopeId = currentMajor != null ? "major:" + currentMajor.id : "all";
        // The scope statistics are requested with the raw selectedMajor, not the matched major, so
        // they follow whatever id was selected.
        AcademicVault.ScopeStats scope = AcademicVault.scopeStats(context, selectedMajor);

        int ink = t.dark ? t.ink : 0xFF192A4C;

        LinearLayout hero = v.column();
        hero.setBackground(SketchSurface.heroSketch(context, t));
        hero.setPaddingRelative(v.dp(14), v.dp(12), v.dp(13), v.dp(13));
        LinearLayout heroHead = v.row();
        heroHead.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout textCol = v.column();
        TextView heroTitle = v.text(currentMajor != null ? "قفسه دانشکده " + currentMajor.title
                : "قفسه هوشمند منابع دانشگاهی",
                16f, true);
        heroTitle.setTextColor(ink);
        heroTitle.setGravity(Gravity.RIGHT);
        textCol.addView(heroTitle);
        LinearLayout.LayoutParams heroUnderlineLp = new LinearLayout.LayoutParams(v.dp(156), v.dp(6));
        heroUnderlineLp.gravity = Gravity.RIGHT;
        heroUnderlineLp.topMargin = v.dp(2);
        textCol.addView(SketchSurface.markerUnderline(context, 0xFFF3B84A), heroUnderlineLp);
        TextView sub = v.text(currentMajor != null ? currentMajor.subtitle
                        : "کتاب های مرجع، جزوه های دست نویس، پاورپوینت ها و نمونه سوالات طبقه بندی شده در ۷ دانشکده",
                11.4f, false);
        sub.setTextColor(t.muted);
        sub.setGravity(Gravity.RIGHT);
        sub.setLineSpacing(v.dp(1), 1.12f);
        textCol.addView(sub, topMargin(v, 4));
        LinearLayout statBar = v.row();
        statBar.setGravity(Gravity.CENTER);
        statBar.setBackground(SketchSurface.tapedNote(context, t.dark));
        statBar.setPaddingRelative(v.dp(8), v.dp(6), v.dp(8), v.dp(6));
        statBar.addView(statColumn(v, t, SpiralUi.persianDigits(String.valueOf(scope.total)), "منبع"),
                new LinearLayout.LayoutParams(0, -2, 1f));
        // The second figure is the major's own course count when a faculty is selected, and the
        // library-wide course count otherwise.
        if (currentMajor != null) {
            statBar.addView(statColumn(v, t, SpiralUi.persianDigits(String.valueOf(currentMajor.courseCount)), "درس"),
                    new LinearLayout.LayoutParams(0, -2, 1f));
        } else {
            statBar.addView(statColumn(v, t, SpiralUi.persianDigits(String.valueOf(meta.coursesCount)), "قفسه درس"),
                    new LinearLayout.LayoutParams(0, -2, 1f));
        }
        statBar.addView(statColumn(v, t, SpiralUi.persianDigits(String.valueOf(scope.seriesCount)), "مجموعه"),
                new LinearLayout.LayoutParams(0, -2, 1f));
        statBar.addView(statColumn(v, t, SpiralUi.persianDigits(String.valueOf(scope.slides)), "پاورپوینت"),
                new LinearLayout.LayoutParams(0, -2, 1f));
        textCol.addView(statBar, topMargin(v, 9));
        heroHead.addView(textCol, new LinearLayout.LayoutParams(0, -2, 1f));
        InkNotebook.Drawing heroIconDrawing = currentMajor != null
                ? drawingForMajor(currentMajor.id) : InkNotebook.Drawing.LIB_HERO;
        InkNotebook hi = new InkNotebook(v, heroIconDrawing, false);
        LinearLayout.LayoutParams hiLp = new LinearLayout.LayoutParams(v.dp(wide ? 114 : 80), v.dp(wide ? 96 : 72));
        hiLp.setMarginStart(v.dp(10));
        heroHead.addView(hi, hiLp);
        hero.addView(heroHead, new LinearLayout.LayoutParams(-1, -2));
        HorizontalScrollView actionScroll = new HorizontalScrollView(context);
        actionScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout actionRow = v.row();
        actionRow.setGravity(Gravity.CENTER_VERTICAL);
        actionRow.setPadding(v.dp(1), v.dp(2), v.dp(1), v.dp(2));
        String paramSuffix = currentMajor != null ? " " + currentMajor.title : "";
        // The official count for the pill uses no course and no query, so it does not depend on
        // the search text.
        List<OfficialHandouts.Entry> oeAll = OfficialHandouts.matching(context, selectedMajor, null, null);
        if (!oeAll.isEmpty()) {
            String oeLabel = "★ جزوه های اختصاصی ("
                    + SpiralUi.persianDigits(String.valueOf(oeAll.size())) + ")";
            // This id has the exact form fillResults checks for official mode, so the pill opens
            // the official list for this faculty or for all of them.
            String oeParam = currentMajor != null ? "official_major:" + currentMajor.id : "official_all";
            // The official pill is drawn as primary. The folder pill that follows is primary only
            // when no official pill exists, so exactly one pill is highlighted.
            actionRow.addView(buildQuickExplorePill(context, v, t, JazveIcon.Kind.BOOKMARK_STAR, oeLabel, true, false, 239, () -> {
                AcademicVault.CourseShelf shelf = new AcademicVault.CourseShelf(
                        oeParam,
                        "جزوه های اختصاصی جزوه شو", "", "LIB_HERO",
                        oeAll.size(),
                        currentMajor != null ? currentMajor.id : "all",
                        currentMajor != null ? currentMajor.title : "");
                onShelfSelected.accept(shelf, "all");
            }));
        }
        String folderLabel = (currentMajor != null ? "همه منابع " + currentMajor.title + " ("
                        : "همه منابع (")
                + SpiralUi.persianDigits(String.valueOf(scope.total)) + ")";
        // The folder pill gets a start gap only when the official pill comes before it, because
        // the first pill in the row has no margin.
        actionRow.addView(buildQuickExplorePill(context, v, t, JazveIcon.Kind.FOLDER_OPEN, folderLabel, oeAll.isEmpty(), false, 240, () -> {
            AcademicVault.CourseShelf shelf = new AcademicVault.CourseShelf(
                    majorScopeId,
                    "همه منابع" + paramSuffix, "", "FOLDER_OPEN",
                    scope.total,
                    currentMajor != null ? currentMajor.id : "all",
                    currentMajor != null ? currentMajor.title : "");
            onShelfSelected.accept(shelf, "all");
        }), oeAll.isEmpty() ? new LinearLayout.LayoutParams(-2, -2) : startGap(v, 7));
        // Each category pill is added only when its count is above zero. The style key it passes,
        // such as "series_only" or "exam", matches a chip id in renderDynamicStyleStrip, so that
        // chip shows as active when the shelf opens.
        if (scope.seriesCount > 0) {
            String serLabel = "مجموعه های یکپارچه ("
                    + SpiralUi.persianDigits(String.valueOf(scope.seriesCount)) + ")";
            // The series pill alone uses the accent tint, which sets it apart from the plain
            // category pills.
            actionRow.addView(buildQuickExplorePill(context, v, t, JazveIcon.Kind.STACK, serLabel, false, true, 241, () -> {
                AcademicVault.CourseShelf shelf = new AcademicVault.CourseShelf(
                        majorScopeId,
                        "مجموعه های یکپارچه" + paramSuffix, "", "STACK",
                        scope.seriesCount,
                        currentMajor != null ? currentMajor.id : "all",
                        currentMajor != null ? currentMajor.title : "");
                onShelfSelected.accept(shelf, "series_only");
            }), startGap(v, 7));
        }
        if (scope.handwritten > 0) {
            String handLabel = "دست نویس ("
                    + SpiralUi.persianDigits(String.valueOf(scope.handwritten)) + ")";
            actionRow.addView(buildQuickExplorePill(context, v, t, JazveIcon.Kind.EDIT, handLabel, false, false, 242, () -> {
                AcademicVault.CourseShelf shelf = new AcademicVault.CourseShelf(
                        majorScopeId,
                        "جزوه های دست نویس" + paramSuffix, "", "EDIT",
                        scope.handwritten,
                        currentMajor != null ? currentMajor.id : "all",
                        currentMajor != null ? currentMajor.title : "");
                onShelfSelected.accept(shelf, "handwritten");
            }), startGap(v, 7));
        }
        if (scope.slides > 0) {
            String slideLabel = "پاورپوینت ("
                    + SpiralUi.persianDigits(String.valueOf(scope.slides)) + ")";
            actionRow.addView(buildQuickExplorePill(context, v, t, JazveIcon.Kind.SLIDES, slideLabel, false, false, 243, () -> {
                AcademicVault.CourseShelf shelf = new AcademicVault.CourseShelf(
                        majorScopeId,
                        "پاورپوینت و اسلاید" + paramSuffix, "", "SLIDES",
                        scope.slides,
                        currentMajor != null ? currentMajor.id : "all",
                        currentMajor != null ? currentMajor.title : "");
                onShelfSelected.accept(shelf, "animated_slides");
            }), startGap(v, 7));
        }
        if (scope.textbooks > 0) {
            String bookLabel = "کتاب مرجع ("
                    + SpiralUi.persianDigits(String.valueOf(scope.textbooks)) + ")";
            actionRow.addView(buildQuickExplorePill(context, v, t, JazveIcon.Kind.STUDY_BOOK, bookLabel, false, false, 244, () -> {
                AcademicVault.CourseShelf shelf = new AcademicVault.CourseShelf(
                        majorScopeId,
                        "کتاب های مرجع" + paramSuffix, "", "STUDY_BOOK",
                        scope.textbooks,
                        currentMajor != null ? currentMajor.id : "all",
                        currentMajor != null ? currentMajor.title : "");
                onShelfSelected.accept(shelf, "textbook");
            }), startGap(v, 7));
        }
        if (scope.exams > 0) {
            String examLabel = "نمونه سوال ("
                    + SpiralUi.persianDigits(String.valueOf(scope.exams)) + ")";
            actionRow.addView(buildQuickExplorePill(context, v, t, JazveIcon.Kind.CLIPBOARD_CHECK, examLabel, false, false, 245, () -> {
                AcademicVault.CourseShelf shelf = new AcademicVault.CourseShelf(
                        majorScopeId,
                        "نمونه سوالات" + paramSuffix, "", "CLIPBOARD_CHECK",
                        scope.exams,
                        currentMajor != null ? currentMajor.id : "all",
                        currentMajor != null ? currentMajor.title : "");
                onShelfSelected.accept(shelf, "exam");
            }), startGap(v, 7));
        }
        if (scope.solutions > 0) {
            String solLabel = "پاسخنامه و حل المسائل ("
                    + SpiralUi.persianDigits(String.valueOf(scope.solutions)) + ")";
            actionRow.addView(buildQuickExplorePill(context, v, t, JazveIcon.Kind.FLASHCARDS, solLabel, false, false, 246, () -> {
                AcademicVault.CourseShelf shelf = new AcademicVault.CourseShelf(
                        majorScopeId,
                        "پاسخنامه و حل المسائل" + paramSuffix, "", "FLASHCARDS",
                        scope.solutions,
                        currentMajor != null ? currentMajor.id : "all",
                        currentMajor != null ? currentMajor.title : "");
                onShelfSelected.accept(shelf, "answer_sol");
            }), startGap(v, 7));
        }
        if (scope.labs > 0) {
            String labLabel = "آزمایشگاه ("
                    + SpiralUi.persianDigits(String.valueOf(scope.labs)) + ")";
            actionRow.addView(buildQuickExplorePill(context, v, t, JazveIcon.Kind.FLASK, labLabel, false, false, 247, () -> {
                AcademicVault.CourseShelf shelf = new AcademicVault.CourseShelf(
                        majorScopeId,
                        "آزمایشگاه و گزارش کار" + paramSuffix, "", "FLASK",
                        scope.labs,
                        currentMajor != null ? currentMajor.id : "all",
                        currentMajor != null ? currentMajor.title : "");
                onShelfSelected.accept(shelf, "lab");
            }), startGap(v, 7));
        }
        if (scope.summaries > 0) {
            String sumLabel = "خلاصه و فلش کارت ("
                    + SpiralUi.persianDigits(String.valueOf(scope.summaries)) + ")";
            actionRow.addView(buildQuickExplorePill(context, v, t, JazveIcon.Kind.QUICK_REVIEW, sumLabel, false, false, 248, () -> {
                AcademicVault.CourseShelf shelf = new AcademicVault.CourseShelf(
                        majorScopeId,
                        "خلاصه و فلش کارت" + paramSuffix, "", "QUICK_REVIEW",
                        scope.summaries,
                        currentMajor != null ? currentMajor.id : "all",
                        currentMajor != null ? currentMajor.title : "");
                onShelfSelected.accept(shelf, "summary");
            }), startGap(v, 7));
        }
        actionScroll.addView(actionRow);
        hero.addView(actionScroll, topMargin(v, 10));
        content.addView(hero, new LinearLayout.LayoutParams(-1, -2));
        // Before the grid a synthetic "all" faculty with the library totals is added. Tapping it
        // sets activeMajor to "all" and brings back the whole-library overview.
        if (!allMajors.isEmpty()) {
            TextView countLbl = v.text(SpiralUi.persianDigits(allMajors.size() + " دانشکده فعال"), 10.8f, true);
            countLbl.setTextColor(t.muted);
            LinearLayout collegeHead = v.row();
            collegeHead.setGravity(Gravity.CENTER_VERTICAL);
            collegeHead.addView(buildSectionHeading(context, v, t, "دانشکده ها و رشته های دانشگاهی", 158), new LinearLayout.LayoutParams(0, -2, 1f));
            collegeHead.addView(countLbl);
            content.addView(collegeHead, topMargin(v, 15));
            List<AcademicVault.MajorShelf> carousel = new ArrayList<>();
            carousel.add(new AcademicVault.MajorShelf("all", "همه دانشکده ها", "",
                    "LIB_HERO", meta.totalFiles, meta.coursesCount));
            carousel.addAll(allMajors);
            // The grid uses 4 columns on wide screens and 2 otherwise. A short last row is filled
            // with blank views so the cards keep the same width. With six majors plus "all" in 2
            // columns, the last row is one card and one blank.
            int cols = wide ? 4 : 2;
            for (int start = 0; start < carousel.size(); start += cols) {
                LinearLayout r = v.row();
                r.setBaselineAligned(false);
                for (int c = 0; c < cols; c++) {
                    int idx = start + c;
                    if (idx < carousel.size()) {
                        AcademicVault.MajorShelf major = carousel.get(idx);
                        boolean selected = major.id.equals(selectedMajor);
                        // A height of -1 with baseline alignment off lets the cards in a row
                        // stretch to the tallest one.
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1f);
                        if (c > 0) lp.setMarginStart(v.dp(8));
                        r.addView(buildFacultyCard(context, v, t, major, selected,
                                        610 + idx,
                                        () -> onMajorSelected.accept(major.id)),
                                lp);
                    } else {
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1f);
                        if (c > 0) lp.setMarginStart(v.dp(8));
                        r.addView(new View(context), lp);
                    }
                }
                content.addView(r, topMargin(v, 8));
            }
        }
        // With a major selected, only that faculty's shelf frame is shown, without the "all
        // sources" link, because the folder pill above already does that. Otherwise every faculty
        // that has courses gets a frame with the link. Faculties without courses are skipped.
        int shelfCols = wide ? 3 : 2;
        if (currentMajor != null) {
            List<AcademicVault.CourseShelf> majorCourses = AcademicVault.coursesForMajor(context, currentMajor.id);
            content.addView(buildFacultyShelfFrame(context, v, t, currentMajor, majorCourses, shelfCols, false, onShelfSelected), topMargin(v, 14));
        } else {
            for (int i = 0; i < allMajors.size(); i++) {
                AcademicVault.MajorShelf major = allMajors.get(i);
                List<AcademicVault.CourseShelf> majorCourses = AcademicVault.coursesForMajor(context, major.id);
                if (majorCourses.isEmpty()) continue;
                // The larger first gap is used only when i is 0, so if the first faculty is
                // skipped, every frame gets the 16 dp gap.
                content.addView(buildFacultyShelfFrame(context, v, t, major, majorCourses, shelfCols, true, onShelfSelected), topMargin(v, i == 0 ? 14 : 16));
            }
        }
        LinearLayout legalStrip = v.row();
        legalStrip.setGravity(Gravity.CENTER_VERTICAL);
        legalStrip.setBackground(SketchSurface.card(context, t, 13f, 912));
        legalStrip.setPaddingRelative(v.dp(12), v.dp(9), v.dp(12), v.dp(9));
        JazveIcon li = new JazveIcon(context, JazveIcon.Kind.INFO, t.muted);
        LinearLayout.LayoutParams liLp = new LinearLayout.LayoutParams(v.dp(15), v.dp(15));
        liLp.setMarginEnd(v.dp(7));
        legalStrip.addView(li, liLp);
        TextView lt = v.text("پرداخت\u200cها صرفاً بابت خدمات نرم\u200cافزاری است · قوانین مالکیت فکری و درخواست حذف منبع",
                10.6f, false);
        lt.setTextColor(t.muted);
        lt.setGravity(Gravity.RIGHT);
        legalStrip.addView(lt, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView lbBtn = v.text("مشاهده ◂", 10.6f, true);
        lbBtn.setTextColor(t.dark ? 0xFFFFAE6B : 0xFFC3491B);
        legalStrip.addView(lbBtn, startGap(v, 8));
        JazveMotion.attachTactilePress(legalStrip, 0.97f, true);
        legalStrip.setOnClickListener(view -> {
            JazveMotion.hapticTap(view);
            JazveLegal.showCopyrightPolicy(context, t);
        });
        content.addView(legalStrip, topMargin(v, 18));
    }

    /**
     * A card for one faculty. The active card gets the amber background and warm text; the others
     * get a plain card with seed + 25, so their backgrounds differ from the active one.
     */
    private static View buildFacultyCard(Context context, JazveViews v, JazveTheme t, AcademicVault.MajorShelf major, boolean active, int seed, Runnable onTap) {
        LinearLayout card = v.row();
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPaddingRelative(v.dp(9), v.dp(8), v.dp(9), v.dp(8));
        card.setBackground(active ? SketchSurface.amberActive(context, t, 13f, seed)
                : SketchSurface.card(context, t, 13f, seed + 25));
        card.setFocusable(true);
        JazveMotion.attachTactilePress(card, 0.95f, true);
        // The synthetic "all" entry always uses the hero drawing. Every other id goes through
        // drawingForMajor.
        InkNotebook.Drawing drawing = "all".equals(major.id) ? InkNotebook.Drawing.LIB_HERO : drawingForMajor(major.id);
        InkNotebook icon = new InkNotebook(v, drawing, false);
        LinearLayout.LayoutParams iLp = new LinearLayout.LayoutParams(v.dp(30), v.dp(30));
        iLp.setMarginEnd(v.dp(7));
        card.addView(icon, iLp);
        LinearLayout txt = v.column();
        TextView t1 = v.text(major.title, 11.4f, true);
        t1.setTextColor(active ? (t.dark ? 0xFFFFE4B5 : 0xFF8C2E0E)
                : (t.dark ? t.ink : 0xFF192A4C));
        t1.setGravity(Gravity.RIGHT);
        t1.setMaxLines(2);
        t1.setEllipsize(TextUtils.TruncateAt.END);
        t1.setLineSpacing(0f, 1.05f);
        txt.addView(t1);
        TextView t2 = v.text(SpiralUi.persianDigits(major.courseCount + " درس · " + major.count + " منبع"), 9.6f, active);
        t2.setTextColor(active ? (t.dark ? 0xFFFAD896 : 0xFFA53B16) : t.muted);
        t2.setGravity(Gravity.RIGHT);
        t2.setSingleLine(true);
        txt.addView(t2, topMargin(v, 2));
        card.addView(txt, new LinearLayout.LayoutParams(0, -2, 1f));
        card.setOnClickListener(view -> {
            JazveMotion.hapticTap(view);
            onTap.run();
        });
        return card;
    }

    /**
     * Builds one faculty's course shelf. A FrameLayout lays a header tab over a dashed card. The
     * card starts 14 dp down while the header sits at the top, so the tab overlaps the card's top
     * edge. Clipping is turned off so nothing of that overlap is cut.
     */
    private static View buildFacultyShelfFrame(Context context, JazveViews v, JazveTheme t, AcademicVault.MajorShelf major, List<AcademicVault.CourseShelf> courses, int cols, boolean compactDestination, BiConsumer<AcademicVault.CourseShelf, String> onShelfSelected) {
        FrameLayout host = new FrameLayout(context);
        host.setClipChildren(false);
        host.setClipToPadding(false);
        DisplayMetrics targetDm = context.getResources().getDisplayMetrics();
        // verySmall means a width under 480 dp. Math.max(1, density) keeps the division from using
        // a density under one. A screen 1080 px wide at density 2.75 is about 393 dp, so it counts
        // as very small.
        boolean verySmall = targetDm.widthPixels / Math.max(1f, targetDm.density) < 480f;
        LinearLayout shelfCard = v.column();
        shelfCard.setBackground(SketchSurface.dashed(context,
                t.dark ? t.surface : 0xBAFFFDF7,
                t.dark ? t.line : 0xFF475570,
                18f));
        shelfCard.setPadding(v.dp(11), v.dp(verySmall ? 24 : 28), v.dp(11), v.dp(13));
        FrameLayout.LayoutParams scLp = new FrameLayout.LayoutParams(-1, -2);
        scLp.topMargin = v.dp(14);
        host.addView(shelfCard, scLp);
        LinearLayout header = v.row();
        header.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout tabWrap = new FrameLayout(context);
        // The tab wrapper is forced right-to-left so the tab sits on the right.
        tabWrap.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        LinearLayout tabRow = v.row();
        tabRow.setGravity(Gravity.CENTER_VERTICAL);
        // The tab row gets a solid background, so the dashed border it overlaps does not show
        // through behind the title.
        tabRow.setBackgroundColor(t.dark ? t.background : 0xFFFCF5E6);
        tabRow.setPaddingRelative(v.dp(6), v.dp(1), v.dp(8), v.dp(2));
        InkNotebook elIcon = new InkNotebook(v, drawingForMajor(major.id), false);
        LinearLayout.LayoutParams elLp = new LinearLayout.LayoutParams(v.dp(24), v.dp(24));
        elLp.setMarginEnd(v.dp(6));
        tabRow.addView(elIcon, elLp);
        LinearLayout tTxt = v.column();
        TextView elTitle = v.text(major.title, verySmall ? 13.2f : 14f, true);
        elTitle.setTextColor(t.dark ? t.ink : 0xFF192A4C);
        elTitle.setGravity(Gravity.RIGHT);
        elTitle.setSingleLine(true);
        elTitle.setEllipsize(TextUtils.TruncateAt.END);
        tTxt.addView(elTitle, new LinearLayout.LayoutParams(-2, -2));
        LinearLayout.LayoutParams underlineLp = new LinearLayout.LayoutParams(v.dp(verySmall ? 88 : 108), v.dp(6));
        underlineLp.gravity = Gravity.RIGHT;
        underlineLp.topMargin = v.dp(1);
        tTxt.addView(SketchSurface.markerUnderline(context, 0xFFF3B84A), underlineLp);
        tabRow.addView(tTxt, new LinearLayout.LayoutParams(-2, -2, 1f));
        TextView tag = v.text(SpiralUi.persianDigits(major.courseCount + " درس · " + major.count + " منبع"), 10f, true);
        tag.setTextColor(t.dark ? 0xFFFAD896 : 0xFF8A4F10);
        tag.setBackground(SketchSurface.amberActive(context, t, 9f, major.count + 320));
        tag.setPaddingRelative(v.dp(8), v.dp(2), v.dp(8), v.dp(2));
        tag.setSingleLine(true);
        tag.setEllipsize(TextUtils.TruncateAt.END);
        // The counts tag has only one parent. On normal screens it goes inside the tab. On very
        // small screens it is added to the top of the card body instead, below the header.
        if (!verySmall) tabRow.addView(tag, startGap(v, 8));
        FrameLayout.LayoutParams tabLp = new FrameLayout.LayoutParams(-2, -2, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        tabWrap.addView(tabRow, tabLp);
        header.addView(tabWrap, new LinearLayout.LayoutParams(0, -2, 1f));
        // Only in the compact layout does the header get a link that opens all of the faculty's
        // sources as a "major:<id>" shelf.
        if (compactDestination) {
            TextView more = v.text("همه منابع ↗", 10.6f, true);
            more.setTextColor(t.dark ? 0xFFFFAE6B : 0xFFC3491B);
            more.setBackground(SketchSurface.card(context, t, 10f, major.count + 340));
            more.setPaddingRelative(v.dp(9), v.dp(3), v.dp(9), v.dp(3));
            more.setSingleLine(true);
            JazveMotion.attachTactilePress(more, 0.94f, true);
            more.setOnClickListener(view -> {
                JazveMotion.hapticTap(view);
                AcademicVault.CourseShelf all = new AcademicVault.CourseShelf("major:" + major.id, "همه منابع " + major.title, major.subtitle, major.iconName, major.count, major.id, major.title);
                onShelfSelected.accept(all, "all");
            });
            header.addView(more, startGap(v, 6));
        }
        FrameLayout.LayoutParams hLp = new FrameLayout.LayoutParams(-1, -2, Gravity.TOP);
        hLp.leftMargin = v.dp(12);
        hLp.rightMargin = v.dp(12);
        host.addView(header, hLp);
        if (verySmall) {
            LinearLayout.LayoutParams smallTagLp = new LinearLayout.LayoutParams(-2, -2);
            smallTagLp.gravity = Gravity.RIGHT;
            smallTagLp.bottomMargin = v.dp(8);
            shelfCard.addView(tag, smallTagLp);
        }
        // The column count is clamped between 1 and the number of courses. Two courses under a
        // 3-column setting fill the width as 2 columns. An empty list gives 1, which keeps the
        // loop step positive, and the loop does not run at all.
        int visibleCols = Math.max(1, Math.min(cols, courses.size()));
        for (int start = 0; start < courses.size(); start += visibleCols) {
            LinearLayout row = v.row();
            row.setBaselineAligned(false);
            for (int c = 0; c < visibleCols; c++) {
                int idx = start + c;
                if (idx < courses.size()) {
                    AcademicVault.CourseShelf course = courses.get(idx);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1f);
                    if (c > 0) lp.setMarginStart(v.dp(10));
                    row.addView(buildCourseTile(context, v, t, course, idx,
                            picked -> onShelfSelected.accept(picked, "all")),
                            lp);
                } else {
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1f);
                    if (c > 0) lp.setMarginStart(v.dp(10));
                    row.addView(new View(context), lp);
                }
            }
            // The first row has no top margin because the card's padding already gives that space.
            LinearLayout.LayoutParams rowLp = start == 0
                    ? new LinearLayout.LayoutParams(-1, -2)
                    : topMargin(v, 10);
            shelfCard.addView(row, rowLp);
        }
        return host;
    }

    /**
     * Builds a course tile with a minimum height. The flexible spacer near the end pushes the
     * "enter shelf" row to the bottom, so tiles that stretch to the tallest one in their row keep
     * their footers level.
     */
    private static View buildCourseTile(Context context, JazveViews v, JazveTheme t, AcademicVault.CourseShelf course, int seed, Consumer<AcademicVault.CourseShelf> onClick) {
        InkNotebook.Drawing drawing = drawingForCourse(course.id, course.majorId, course.iconName);
        int ink = t.dark ? t.ink : 0xFF192A4C;
        LinearLayout tile = v.column();
        tile.setBackground(SketchSurface.card(context, t, 16f, seed + 310));
        tile.setPaddingRelative(v.dp(11), v.dp(11), v.dp(11), v.dp(14));
        tile.setMinimumHeight(v.dp(146));
        tile.setFocusable(true);
        JazveMotion.attachTactilePress(tile, 0.96f, true);
        LinearLayout topRow = v.row();
        topRow.setGravity(Gravity.CENTER_VERTICAL);
        InkNotebook logo = new InkNotebook(v, drawing, true);
        topRow.addView(logo, new LinearLayout.LayoutParams(v.dp(48), v.dp(48)));
        topRow.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1f));
        TextView badge = v.text(SpiralUi.persianDigits(course.count + " منبع"), 10.4f, true);
        badge.setTextColor(t.dark ? 0xFFFFE4B5 : 0xFF8C2E0E);
        badge.setBackground(SketchSurface.amberActive(context, t, 10f, seed + 360));
        badge.setPaddingRelative(v.dp(8), v.dp(3), v.dp(8), v.dp(3));
        topRow.addView(badge);
        tile.addView(topRow, new LinearLayout.LayoutParams(-1, -2));
        TextView title = v.text(course.title, 13.4f, true);
        title.setTextColor(ink);
        title.setGravity(Gravity.RIGHT);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setLineSpacing(v.dp(1), 1.06f);
        tile.addView(title, topMargin(v, 8));
        // The subtitle falls back to the trimmed major title, and to an empty string when both are
        // missing.
        TextView stat = v.text(course.subtitle == null || course.subtitle.trim().isEmpty()
                ? (course.majorTitle == null ? "" : course.majorTitle.trim())
                : course.subtitle.trim(), 10.4f, false);
        stat.setTextColor(t.muted);
        stat.setGravity(Gravity.RIGHT);
        stat.setMaxLines(2);
        stat.setEllipsize(TextUtils.TruncateAt.END);
        stat.setLineSpacing(v.dp(1), 1.08f);
        tile.addView(stat, topMargin(v, 3));
        LinearLayout tagRow = v.row();
        tagRow.setGravity(Gravity.CENTER_VERTICAL);
        int tagCount = 0;
        // The tag row holds a sub-course tag when there are two or more sub-courses, then at most
        // one gold tag chosen in this order: series, then 5 or more exams, then 4 or more slides,
        // then 2 or more textbooks. With no series, 3 exams and 6 slides, the gold tag shows the
        // slides.
        if (course.subCourseCount >= 2) {
            String subLabel = SpiralUi.persianDigits(course.subCourseCount + " زیرشاخه");
            tagRow.addView(makeMicroTag(v, t, subLabel, false));
            tagCount++;
        }
        if (course.seriesCount >= 1) {
            String serLabel = SpiralUi.persianDigits(course.seriesCount + " مجموعه");
            TextView t1 = makeMicroTag(v, t, serLabel, true);
            if (tagCount > 0) tagRow.addView(t1, startGap(v, 5)); else tagRow.addView(t1);
            tagCount++;
        } else if (course.examCount >= 5) {
            String exLabel = SpiralUi.persianDigits(course.examCount + " نمونه سوال");
            TextView t1 = makeMicroTag(v, t, exLabel, true);
            if (tagCount > 0) tagRow.addView(t1, startGap(v, 5)); else tagRow.addView(t1);
            tagCount++;
        } else if (course.slidesCount >= 4) {
            String slLabel = SpiralUi.persianDigits(course.slidesCount + " اسلاید");
            TextView t1 = makeMicroTag(v, t, slLabel, true);
            if (tagCount > 0) tagRow.addView(t1, startGap(v, 5)); else tagRow.addView(t1);
            tagCount++;
        } else if (course.textbookCount >= 2) {
            String bkLabel = SpiralUi.persianDigits(course.textbookCount + " کتاب");
            TextView t1 = makeMicroTag(v, t, bkLabel, true);
            if (tagCount > 0) tagRow.addView(t1, startGap(v, 5)); else tagRow.addView(t1);
            tagCount++;
        }
        // The tag row is added only when it has tags, so tiles without tags get no empty gap.
        if (tagCount > 0) tile.addView(tagRow, topMargin(v, 7));
        tile.addView(new View(context), new LinearLayout.LayoutParams(1, 0, 1f));
        LinearLayout open = v.row();
        open.setGravity(Gravity.CENTER_VERTICAL);
        TextView openTxt = v.text("ورود به قفسه", 9.8f, true);
        openTxt.setTextColor(t.dark ? 0xFFFAD896 : 0xFF6B778D);
        open.addView(openTxt, new LinearLayout.LayoutParams(0, -2, 1f));
        open.addView(new JazveIcon(context, JazveIcon.Kind.ARROW, t.dark ? t.muted : 0xFF192A4C),
                new LinearLayout.LayoutParams(v.dp(12), v.dp(12)));
        tile.addView(open, topMargin(v, 6));
        tile.setOnClickListener(view -> {
            JazveMotion.hapticTap(view);
            onClick.accept(course);
        });
        return tile;
    }

    /**
     * Builds a small single-line tag. gold picks amber colours; otherwise it is green. Each has
     * its own colours for the dark theme.
     */
    private static TextView makeMicroTag(JazveViews v, JazveTheme t, String label, boolean gold) {
        TextView tag = v.text(label, 9.4f, true);
        tag.setPaddingRelative(v.dp(7), v.dp(2), v.dp(7), v.dp(2));
        if (gold) {
            tag.setTextColor(t.dark ? 0xFFFAD896 : 0xFF8A4F10);
            tag.setBackground(pillBox(t.dark ? 0xFF2F261A : 0xFFFBF1DA, t.dark ? 0xFF6B532A : 0xFFE6CFA0, v.dp(1), v.dp(7)));
        } else {
            tag.setTextColor(t.dark ? 0xFF9ED4B2 : 0xFF235C41);
            tag.setBackground(pillBox(t.dark ? 0xFF192B22 : 0xFFE8F4EC, t.dark ? 0xFF336249 : 0xFFB6DAC3, v.dp(1), v.dp(7)));
        }
        tag.setSingleLine(true);
        return tag;
    }

    /**
     * Builds a chip for "all" and then one per map entry, in the map's iteration order. Each map
     * key serves as both the chip label and the filter value passed to onSubSelect.
     */
    private static void renderSubCourseStrip(Context context, JazveViews v, JazveTheme t, LinearLayout content, Map<String, Integer> subCounts, String activeSub, Consumer<String> onSubSelect) {
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout rail = v.row();
        rail.setPadding(v.dp(14), v.dp(2), v.dp(14), v.dp(4));
        rail.addView(makeSketchChip(context, v, t, "همه زیرشاخه ها", "all".equals(activeSub), 440, () -> onSubSelect.accept("all")));
        int idx = 1;
        for (Map.Entry<String, Integer> entry : subCounts.entrySet()) {
            String key = entry.getKey();
            String label = key + " (" + SpiralUi.persianDigits(String.valueOf(entry.getValue())) + ")";
            TextView chip = makeSketchChip(context, v, t, label, key.equals(activeSub), 440 + idx, () -> onSubSelect.accept(key));
            rail.addView(chip, startGap(v, 7));
            idx++;
        }
        scroll.addView(rail);
        content.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Builds the style chips in a fixed order, followed by the language chip. Each chip's count
     * comes from counts, and the "all" chip reads the "all" key, defaulting to zero.
     */
    private static void renderDynamicStyleStrip(Context context, JazveViews v, JazveTheme t, LinearLayout content, Map<String, Integer> counts, String activeStyle, String activeLang, Consumer<String> onStyleSelect, Consumer<String> onLangSelect) {
        String[][] chips = {
                {"all", "همه"}, {"series_only", "مجموعه ها"}, {"handwritten", "دست نویس"},
                {"animated_slides", "پاورپوینت"}, {"textbook", "کتاب مرجع"}, {"answer_sol", "پاسخنامه و حل المسائل"},
                {"lab", "آزمایشگاه"}, {"exam", "نمونه سوال"}, {"summary", "خلاصه و فلش کارت"},
        };
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout rail = v.row();
        rail.setPadding(v.dp(14), v.dp(2), v.dp(14), v.dp(6));
        int added = 0;
        for (int i = 0; i < chips.length; i++) {
            String styleId = chips[i][0];
            int count = counts.getOrDefault(styleId, 0);
            // A chip is shown when it is "all", when its count is above zero, or when it is the
            // active style. The last case keeps a style that now has zero results visible, so it
            // can still be switched off.
            if (!"all".equals(styleId) && count <= 0 && !styleId.equals(activeStyle)) continue;
            TextView chip = makeSketchChip(context, v, t,
                    chips[i][1] + " (" + SpiralUi.persianDigits(String.valueOf(count)) + ")",
                    styleId.equals(activeStyle), 480 + i,
                    () -> onStyleSelect.accept(styleId));
            if (added > 0) rail.addView(chip, startGap(v, 7));
            else rail.addView(chip);
            added++;
        }
        // The language chip appears only when the counts include English sources. Its label shows
        // the English count, except in Persian-only mode, where it shows no number.
        int enCount = counts.getOrDefault("en", 0);
        if (enCount > 0) {
            boolean engOnly = "en".equals(activeLang);
            boolean faOnly = "fa".equals(activeLang);
            String langLabel;
            if (engOnly) {
                langLabel = "فقط انگلیسی (" + SpiralUi.persianDigits(String.valueOf(enCount)) + ")";
            } else if (faOnly) {
                langLabel = "فقط فارسی";
            } else {
                langLabel = "زبان: همه (" + SpiralUi.persianDigits(String.valueOf(enCount)) + " EN)";
            }
            // Cycles all -> en -> fa -> all.
            TextView langChip = makeSketchChip(context, v, t, langLabel, engOnly || faOnly, 515, () -> {
                if ("all".equals(activeLang)) onLangSelect.accept("en");
                else if ("en".equals(activeLang)) onLangSelect.accept("fa");
                else onLangSelect.accept("all");
            });
            rail.addView(langChip, startGap(v, 7));
        }
        scroll.addView(rail);
        content.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Builds a note of chips, one per course that matches the search. Each chip shows the course's
     * drawing, title and source count, and hands the course to onCourseSelected when tapped.
     */
    private static void renderMatchedCourseShortcuts(Context context, JazveViews v, JazveTheme t, LinearLayout content, List<AcademicVault.CourseShelf> courses, Consumer<AcademicVault.CourseShelf> onCourseSelected) {
        LinearLayout paper = v.column();
        paper.setBackground(SketchSurface.tapedNote(context, t.dark));
        paper.setPaddingRelative(v.dp(11), v.dp(8), v.dp(11), v.dp(9));
        TextView title = v.text("قفسه های مرتبط با جستجوی شما:", 11.4f, true);
        title.setTextColor(t.dark ? 0xFFFAD896 : 0xFF8A4F10);
        title.setGravity(Gravity.RIGHT);
        paper.addView(title);
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = v.row();
        row.setPadding(0, v.dp(6), 0, v.dp(1));
        for (int i = 0; i < courses.size(); i++) {
            AcademicVault.CourseShelf course = courses.get(i);
            LinearLayout chip = v.row();
            chip.setGravity(Gravity.CENTER_VERTICAL);
            chip.setBackground(SketchSurface.card(context, t, 11f, 560 + i));
            chip.setPaddingRelative(v.dp(9), v.dp(5), v.dp(10), v.dp(5));
            InkNotebook mini = new InkNotebook(v, drawingForCourse(course.id, course.majorId, course.iconName), false);
            LinearLayout.LayoutParams mLp = new LinearLayout.LayoutParams(v.dp(20), v.dp(20));
            mLp.setMarginEnd(v.dp(5));
            chip.addView(mini, mLp);
            TextView label = v.text(course.title + " (" + SpiralUi.persianDigits(String.valueOf(course.count)) + ")", 11.4f, true);
            label.setTextColor(t.dark ? t.ink : 0xFF192A4C);
            chip.addView(label);
            JazveMotion.attachTactilePress(chip, 0.94f, true);
            chip.setOnClickListener(view -> { JazveMotion.hapticTap(view); onCourseSelected.accept(course); });
            if (i > 0) row.addView(chip, startGap(v, 7));
            else row.addView(chip);
        }
        scroll.addView(row);
        paper.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
        content.addView(paper, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Builds a filter chip. Active chips get the amber background with the given seed, inactive
     * ones a plain card with seed + 25. Every tap gives a haptic tap before running onClick.
     */
    private static TextView makeSketchChip(Context context, JazveViews v, JazveTheme t, String label, boolean active, int seed, Runnable onClick) {
        TextView tab = v.text(label, 11.6f, true);
        tab.setPaddingRelative(v.dp(11), v.dp(5), v.dp(11), v.dp(5));
        tab.setTextColor(active ? (t.dark ? 0xFFFFE4B5 : 0xFF8C2E0E)
                : (t.dark ? t.muted : 0xFF3E4C63));
        tab.setBackground(active ? SketchSurface.amberActive(context, t, 12f, seed)
                : SketchSurface.card(context, t, 12f, seed + 25));
        JazveMotion.attachTactilePress(tab, 0.94f, true);
        tab.setOnClickListener(view -> { JazveMotion.hapticTap(view); onClick.run(); });
        return tab;
    }

    /**
     * Groups series when allowed, builds the count and sort header, then either an empty-state
     * card or the paged results. The result list always has group cards first and single items
     * after.
     */
    private static void renderSourceList(Context context, JazveViews v, JazveTheme t, LinearLayout content, boolean wide, boolean gridMode, AcademicVault.CourseShelf shelf, List<AcademicVault.SourceEntry> allSources, String searchQ, String activeSort, boolean filterActive, int visibleLimit, Consumer<String> onSortChange, Runnable onClearFilters, Runnable onShowMore, BiConsumer<String, String> onOpen, Runnable onPhotoChanged) {
        int ink = t.dark ? t.ink : 0xFF192A4C;
        // Series with two or more parts are grouped only in the default order without a query.
        boolean groupSeries = "default".equals(activeSort) && searchQ.isEmpty();
        Map<String, List<AcademicVault.SourceEntry>> seriesMap = new LinkedHashMap<>();
        List<List<AcademicVault.SourceEntry>> seriesGroups = new ArrayList<>();
        List<AcademicVault.SourceEntry> individualItems = new ArrayList<>();
        Set<String> processedSeries = new HashSet<>();
        // The first pass collects entries under each series name, keeping the order each name
        // first appears. The second pass emits a series that has two or more entries once, where
        // its first member appears. Entries of a one-entry series stay single. [A1, X, A2, B1]
        // gives the group [A1, A2] and the singles [X, B1].
        if (groupSeries) {
            for (AcademicVault.SourceEntry e : allSources) {
                String sName = (e.series == null || e.series.isEmpty()) ? "" : e.series;
                if (!sName.isEmpty()) seriesMap.computeIfAbsent(sName, key -> new ArrayList<>()).add(e);
            }
            for (AcademicVault.SourceEntry e : allSources) {
                String sName = (e.series == null || e.series.isEmpty()) ? "" : e.series;
                if (!sName.isEmpty() && seriesMap.get(sName).size() >= 2) {
                    if (processedSeries.add(sName)) seriesGroups.add(seriesMap.get(sName));
                } else {
                    individualItems.add(e);
                }
            }
        } else {
            individualItems.addAll(allSources);
        }
        LinearLayout header = v.row();
        header.setGravity(Gravity.CENTER_VERTICAL);
        // The course name is added only for a named shelf. The "all" shelf and global search leave
        // it out.
        String courseSuffix = shelf != null && !"all".equals(shelf.id) ? " در «" + shelf.title + "»" : "";
        String searchSuffix = !searchQ.isEmpty() ? " برای «" + searchQ + "»" : "";
        // The group count is added only when grouping produced at least one group, which never
        // happens with a query or a non-default sort.
        String groupSuffix = !seriesGroups.isEmpty() ? SpiralUi.persianDigits(" (" + seriesGroups.size() + " مجموعه)") : "";
        // The headline counts every matching source, including parts hidden inside groups and
        // items beyond the page limit.
        TextView countLabel = v.text(SpiralUi.persianDigits(allSources.size() + " منبع")
                + courseSuffix + searchSuffix + groupSuffix, 12.2f, true);
        countLabel.setTextColor(ink);
        countLabel.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        countLabel.setMaxLines(2);
        header.addView(countLabel, new LinearLayout.LayoutParams(0, -2, 1f));
        if (filterActive) {
            TextView reset = v.text("حذف فیلتر ✕", 10.6f, true);
            reset.setTextColor(t.dark ? 0xFFFFAE6B : 0xFFC3491B);
            reset.setBackground(SketchSurface.amberActive(context, t, 10f, 495));
            reset.setPaddingRelative(v.dp(9), v.dp(4), v.dp(9), v.dp(4));
            JazveMotion.attachTactilePress(reset, 0.94f, true);
            reset.setOnClickListener(view -> { JazveMotion.hapticTap(view); onClearFilters.run(); });
            LinearLayout.LayoutParams rLp = startGap(v, 6);
            header.addView(reset, rLp);
        }
        LinearLayout sortBox = v.row();
        sortBox.setGravity(Gravity.CENTER_VERTICAL);
        sortBox.setBackground(SketchSurface.card(context, t, 10f, 498));
        sortBox.setPaddingRelative(v.dp(9), v.dp(4), v.dp(9), v.dp(4));
        JazveIcon sortIcon = new JazveIcon(context, JazveIcon.Kind.SWAP_ARROWS, ink);
        LinearLayout.LayoutParams sortIconLp = new LinearLayout.LayoutParams(v.dp(13), v.dp(13));
        sortIconLp.setMarginEnd(v.dp(4));
        sortBox.addView(sortIcon, sortIconLp);
        TextView sortVal = v.text(sortLabel(activeSort) + " ▾", 10.8f, true);
        sortVal.setTextColor(ink);
        sortBox.addView(sortVal);
        JazveMotion.attachTactilePress(sortBox, 0.94f, true);
        // The sort sheet marks the current order as checked. An unknown sort id leaves index 0
        // checked. The bounds check discards a choice outside the four ids, such as a cancel.
        sortBox.setOnClickListener(view -> {
            JazveMotion.hapticTap(view);
            String[] ids = {"default", "pages_desc", "title_asc", "size_asc"};
            String[] titles = {
                    "پیشنهادی (مجموعه ها در ابتدا)",
                    "پربارترین (بیشترین صفحه)",
                    "مرتب سازی الفبایی (الف تا ی)",
                    "سبک ترین حجم فایل"
            };
            int checked = 0;
            for (int i = 0; i < ids.length; i++) if (ids[i].equals(activeSort)) checked = i;
            JazveBottomSheet.showChoices(context, t, "مرتب سازی منابع", null, titles, checked, which -> {
                if (which >= 0 && which < ids.length) onSortChange.accept(ids[which]);
            });
        });
        LinearLayout.LayoutParams sortLp = startGap(v, 6);
        header.addView(sortBox, sortLp);
        content.addView(header, topMargin(v, 6));
        // With no sources at all, an empty card replaces the list. The reset button appears on it
        // only when a chip filter or sort is active, because clearing them is the only way out
        // that this card offers.
        if (allSources.isEmpty()) {
            LinearLayout emptyCard = v.column();
            emptyCard.setGravity(Gravity.CENTER);
            emptyCard.setBackground(SketchSurface.dashed(context,
                    t.dark ? t.surface : 0xCCFFFDF7, t.dark ? t.line : 0xFF475570, 18f));
            emptyCard.setPadding(v.dp(20), v.dp(24), v.dp(20), v.dp(24));
            emptyCard.addView(new InkNotebook(v, InkNotebook.Drawing.LIB_HANDWRITTEN, false),
                    new LinearLayout.LayoutParams(v.dp(84), v.dp(84)));
            TextView lblTitle = v.text("موردی با این فیلتر یا عبارت پیدا نشد", 14.2f, true);
            lblTitle.setTextColor(ink);
            lblTitle.setGravity(Gravity.CENTER);
            emptyCard.addView(lblTitle, topMargin(v, 10));
            TextView hintText = v.text("فیلترها را پاک کنید یا عبارت کوتاه تری جستجو کنید.", 11.6f, false);
            hintText.setTextColor(t.muted);
            hintText.setGravity(Gravity.CENTER);
            emptyCard.addView(hintText, topMargin(v, 4));
            if (filterActive) {
                TextView resetBtn = v.text("نمایش همه منابع این بخش", 12f, true);
                resetBtn.setTextColor(0xFFFFFAF0);
                resetBtn.setBackground(SketchSurface.ctaPill(context, t, 12f, 505));
                resetBtn.setPaddingRelative(v.dp(16), v.dp(8), v.dp(16), v.dp(8));
                resetBtn.setOnClickListener(view -> { JazveMotion.hapticTap(view); onClearFilters.run(); });
                LinearLayout.LayoutParams rbLp = new LinearLayout.LayoutParams(-2, -2);
                rbLp.topMargin = v.dp(12);
                emptyCard.addView(resetBtn, rbLp);
            }
            content.addView(emptyCard, topMargin(v, 12));
            return;
        }
        // The visible limit is spent on series groups first, then on single items.
        int totalGroups = seriesGroups.size();
        int totalSingles = individualItems.size();
        int totalCount = totalGroups + totalSingles;
        // With a limit of 48, 5 groups and 60 singles: total is 65, 5 groups are shown, 43 places
        // remain, so 43 singles are shown and 17 stay hidden. Each group takes one place, however
        // many parts it holds.
        int remainingLimit = Math.min(visibleLimit, totalCount);
        int shownGroups = Math.min(totalGroups, remainingLimit);
        if (shownGroups > 0) {
            // The "series" heading is shown only when single items exist too. With groups alone it
            // would add nothing.
            if (!individualItems.isEmpty()) {
                content.addView(
                        buildInlineGroupHeader(context, v, t, "مجموعه های یکپارچه",
                                SpiralUi.persianDigits(totalGroups + " مجموعه"), 126),
                        topMargin(v, 12));
            }
            for (int i = 0; i < shownGroups; i++) {
                content.addView(buildCollapsibleWorkCard(context, v, t, wide, gridMode, shelf,
                                seriesGroups.get(i), i, onOpen, onPhotoChanged),
                        topMargin(v, 9));
            }
            remainingLimit -= shownGroups;
        }
        int shownSingles = Math.min(totalSingles, Math.max(0, remainingLimit));
        if (shownSingles > 0) {
            if (shownGroups > 0) {
                content.addView(
                        buildInlineGroupHeader(context, v, t, "منابع و جزوه های تکی",
                                SpiralUi.persianDigits(totalSingles + " فایل"), 134),
                        topMargin(v, 16));
            }
            // A copy is needed because flushSingleItems clears its buffer. Clearing a subList view
            // would remove those entries from individualItems itself.
            List<AcademicVault.SourceEntry> chunkToFlush = new ArrayList<>(
                    individualItems.subList(0, shownSingles));
            flushSingleItems(context, v, t, content, wide, gridMode, shelf, chunkToFlush, 100, onOpen, onPhotoChanged);
        }
        // hiddenRemain counts groups and singles that did not fit. The load-more button is drawn
        // only while something is still hidden.
        int hiddenRemain = totalCount - (shownGroups + shownSingles);
        if (hiddenRemain > 0) {
            // The button promises exactly what the next press will show. One press adds PAGE_STEP
            // to the limit, or reveals only what is left if fewer remain.
            int batch = Math.min(PAGE_STEP, hiddenRemain);
            LinearLayout loadMore = v.row();
            loadMore.setGravity(Gravity.CENTER);
            loadMore.setMinimumHeight(v.dp(44));
            loadMore.setPaddingRelative(v.dp(20), v.dp(9), v.dp(20), v.dp(10));
            loadMore.setBackground(SketchSurface.ctaPill(context, t, 14f, 790));
            TextView lmTxt = v.text(SpiralUi.persianDigits("نمایش " + batch + " مورد بعدی (باقیمانده: " + hiddenRemain + ")"), 12.6f, true);
            lmTxt.setTextColor(0xFFFFFAF0);
            loadMore.addView(lmTxt);
            JazveMotion.attachTactilePress(loadMore, 0.96f, true);
            loadMore.setOnClickListener(view -> { JazveMotion.hapticTap(view); onShowMore.run(); });
            LinearLayout.LayoutParams lmLp = new LinearLayout.LayoutParams(-2, -2);
            lmLp.gravity = Gravity.CENTER_HORIZONTAL;
            lmLp.topMargin = v.dp(16);
            content.addView(loadMore, lmLp);
        }
    }

    /**
     * Builds a section heading with a counter pill. line serves as both the marker-underline width
     * in dp and the seed for the counter's background.
     */
    private static View buildInlineGroupHeader(Context context, JazveViews v, JazveTheme t, String title, String counter, int line) {
        LinearLayout row = v.row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(buildSectionHeading(context, v, t, title, line), new LinearLayout.LayoutParams(0, -2, 1f));
        TextView cnt = v.text(counter, 10.4f, true);
        cnt.setTextColor(t.dark ? 0xFFFAD896 : 0xFF8A4F10);
        cnt.setBackground(SketchSurface.amberActive(context, t, 9f, line + 510));
        cnt.setPaddingRelative(v.dp(8), v.dp(3), v.dp(8), v.dp(3));
        row.addView(cnt);
        return row;
    }

    /**
     * Lays out single items in one of three ways: compact rows when gridMode is set, full-width
     * cards on narrow screens, or side-by-side pairs of cards on wide screens. It clears buffer at
     * the end, so callers pass a copy they don't need to keep.
     */
    private static void flushSingleItems(Context context, JazveViews v, JazveTheme t, LinearLayout content, boolean wide, boolean gridMode, AcademicVault.CourseShelf shelf, List<AcademicVault.SourceEntry> buffer, int seed, BiConsumer<String, String> onOpen, Runnable onPhotoChanged) {
        if (buffer.isEmpty()) return;
        if (gridMode) {
            for (int i = 0; i < buffer.size(); i++) {
                content.addView(buildCompactListRow(context, v, t, shelf, buffer.get(i), seed + i, onOpen, onPhotoChanged),
                        topMargin(v, 8));
            }
        } else if (!wide) {
            for (int i = 0; i < buffer.size(); i++) {
                content.addView(buildFileCard(context, v, t, shelf, buffer.get(i), seed + i, onOpen, onPhotoChanged),
                        topMargin(v, 10));
            }
        } else {
            // Pairs are built two at a time, and an odd last item is matched with a blank view so
            // it keeps half the width. Five items on a wide screen give the rows (0, 1), (2, 3)
            // and (4, blank).
            for (int p = 0; p < buffer.size(); p += 2) {
                LinearLayout pair = v.row();
                pair.setBaselineAligned(false);
                int base = seed + p;
                pair.addView(buildFileCard(context, v, t, shelf, buffer.get(p), base, onOpen, onPhotoChanged),
                        new LinearLayout.LayoutParams(0, -1, 1f));
                if (p + 1 < buffer.size()) {
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1f);
                    lp.setMarginStart(v.dp(10));
                    pair.addView(buildFileCard(context, v, t, shelf, buffer.get(p + 1), base + 1,
                            onOpen, onPhotoChanged), lp);
                } else {
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1f);
                    lp.setMarginStart(v.dp(10));
                    pair.addView(new View(context), lp);
                }
                content.addView(pair, topMargin(v, 10));
            }
        }
        buffer.clear();
    }

    /**
     * Builds one card for a series group. The first part supplies the thumbnail, the sub-course
     * badge and the series title. The page total adds each part's pages, with negatives counted as
     * zero, and the badge leaves the page figure out when the total is 0.
     */
    private static LinearLayout buildCollapsibleWorkCard(Context context, JazveViews v, JazveTheme t, boolean wide, boolean gridMode, AcademicVault.CourseShelf shelf, List<AcademicVault.SourceEntry> subparts, int seed, BiConsumer<String, String> onOpen, Runnable onPhotoChanged) {
        AcademicVault.SourceEntry mainEntry = subparts.get(0);
        int totalPages = 0;
        for (AcademicVault.SourceEntry part : subparts) totalPages += Math.max(0, part.pages);
        LinearLayout card = v.column();
        card.setBackground(SketchSurface.tapedCard(context, t.dark));
        card.setPaddingRelative(v.dp(13), v.dp(11), v.dp(13), v.dp(12));
        LinearLayout header = v.row();
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setFocusable(true);
        // The thumbnail drawing uses the first part's course id, falls back to the shelf id and
        // then to an empty string, and uses the shelf's major when a shelf exists.
        FrameLayout thumb = buildCoverThumbnail(context, v, t, mainEntry,
                drawingForCourse(mainEntry.courseId != null ? mainEntry.courseId : (shelf != null ? shelf.id : ""),
                        shelf != null ? shelf.majorId : "", ""));
        header.addView(thumb, new LinearLayout.LayoutParams(v.dp(52), v.dp(68)));
        LinearLayout info = v.column();
        LinearLayout.LayoutParams infoLp = new LinearLayout.LayoutParams(0, -2, 1f);
        infoLp.setMarginStart(v.dp(12));
        LinearLayout badges = v.row();
        badges.setGravity(Gravity.CENTER_VERTICAL);
        TextView sLabel = v.text("مجموعه یکپارچه", 10f, true);
        sLabel.setTextColor(0xFFFFFAF0);
        sLabel.setBackground(SketchSurface.ctaPill(context, t, 9f, seed + 520));
        sLabel.setPaddingRelative(v.dp(9), v.dp(3), v.dp(9), v.dp(3));
        badges.addView(sLabel);
        TextView meta = v.text(SpiralUi.persianDigits(subparts.size() + " بخش" +
                (totalPages > 0 ? " · " + totalPages + " صفحه" : "")),
                10.2f, true);
        meta.setTextColor(t.dark ? 0xFFFFE4B5 : 0xFF8C2E0E);
        meta.setBackground(SketchSurface.amberActive(context, t, 9f, seed + 530));
        meta.setPaddingRelative(v.dp(8), v.dp(3), v.dp(8), v.dp(3));
        badges.addView(meta, startGap(v, 6));
        if (mainEntry.subCourse != null && !mainEntry.subCourse.isEmpty()) {
            TextView sub = v.text(mainEntry.subCourse, 9.8f, false);
            sub.setTextColor(t.muted);
            sub.setSingleLine(true);
            sub.setEllipsize(TextUtils.TruncateAt.END);
            badges.addView(sub, startGap(v, 7));
        }
        info.addView(badges);
        TextView seriesTitle = v.text(mainEntry.series, 14.2f, true);
        seriesTitle.setTextColor(t.dark ? t.ink : 0xFF192A4C);
        seriesTitle.setGravity(Gravity.RIGHT);
        seriesTitle.setMaxLines(2);
        seriesTitle.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(seriesTitle, topMargin(v, 5));
        header.addView(info, infoLp);
        TextView toggleBtn = v.text(SpiralUi.persianDigits("مشاهده " + subparts.size() + " بخش ⌄"), 11f, true);
        toggleBtn.setTextColor(t.dark ? 0xFFFFE4B5 : 0xFFC3491B);
        toggleBtn.setBackground(SketchSurface.card(context, t, 11f, seed + 540));
        toggleBtn.setPaddingRelative(v.dp(10), v.dp(6), v.dp(10), v.dp(6));
        LinearLayout.LayoutParams toggleLp = new LinearLayout.LayoutParams(-2, -2);
        toggleLp.setMarginStart(v.dp(8));
        header.addView(toggleBtn, toggleLp);
        card.addView(header);
        LinearLayout inner = v.column();
        inner.setVisibility(View.GONE);
        LinearLayout.LayoutParams innerLp = topMargin(v, 8);
        card.addView(inner, innerLp);
        // The expanded state lives inside this card only. Every render builds new cards, so any
        // rerender, a filter change for example, collapses all groups again.
        final boolean[] isExpanded = {false};
        final boolean[] hasLoadedInner = {false};
        // Parts are built lazily on the first expand.
        header.setOnClickListener(new VaultWorkCardClickListener(isExpanded, hasLoadedInner, subparts, context, v, t, inner, wide, gridMode, shelf, seed, onOpen, onPhotoChanged, toggleBtn));
        return card;
    }

    /** The header tap of a series card, as VaultWorkCardClickListener captures it. */
    static void toggleWorkCard(boolean[] isExpanded, boolean[] hasLoadedInner, List<AcademicVault.SourceEntry> subparts, Context context, JazveViews v, JazveTheme t, LinearLayout inner, boolean wide, boolean gridMode, AcademicVault.CourseShelf shelf, int seed, BiConsumer<String, String> onOpen, Runnable onPhotoChanged, TextView toggleBtn, View view) {
        JazveMotion.hapticTap(view);
        isExpanded[0] = !isExpanded[0];
        if (isExpanded[0] && !hasLoadedInner[0]) {
            hasLoadedInner[0] = true;
            // A copy is passed because flushSingleItems clears its buffer, and subparts is the
            // live group list whose size the toggle label reads. The seed base 1000 + seed ×
            // 100 keeps the parts' seeds away from the single items, which start at 100.
            flushSingleItems(context, v, t, inner, wide, gridMode, shelf, new ArrayList<>(subparts),
                    1000 + seed * 100, onOpen, onPhotoChanged);
        }
        // Visibility and the button text are updated on every tap, but the parts were built
        // only once, so expanding and collapsing again reuses the same views.
        inner.setVisibility(isExpanded[0] ? View.VISIBLE : View.GONE);
        toggleBtn.setText(LessonText.display(isExpanded[0] ? "بستن بخش ها ⌃" : SpiralUi.persianDigits("مشاهده " + subparts.size() + " بخش ⌄")));
    }

    /** A row tap, as VaultListRowClickListener captures it: open the source. */
    static void openListRowSource(Context context, JazveTheme t, AcademicVault.SourceEntry entry, BiConsumer<String, String> onOpen, Runnable onPhotoChanged, View view) {
        JazveMotion.hapticTap(view);
        LibraryFileViewer.openSource(context, t, entry, onOpen, onPhotoChanged);
    }

    /** A card tap, as VaultFileCardClickListener captures it: open the source. */
    static void openFileCardSource(Context context, JazveTheme t, AcademicVault.SourceEntry entry, BiConsumer<String, String> onOpen, Runnable onPhotoChanged, View view) {
        JazveMotion.hapticTap(view);
        LibraryFileViewer.openSource(context, t, entry, onOpen, onPhotoChanged);
    }

    /** The open button, as VaultOpenButtonClickListener captures it: open the source. */
    static void openFileCardButtonSource(Context context, JazveTheme t, AcademicVault.SourceEntry entry, BiConsumer<String, String> onOpen, Runnable onPhotoChanged, View view) {
        JazveMotion.hapticTap(view);
        LibraryFileViewer.openSource(context, t, entry, onOpen, onPhotoChanged);
    }

    /**
     * Builds a compact one-line row. Tapping the row or its open button opens the source through
     * LibraryFileViewer. The separate icon button downloads it instead. Slide decks get a
     * different open label.
     */
    private static LinearLayout buildCompactListRow(Context context, JazveViews v, JazveTheme t, AcademicVault.CourseShelf shelf, AcademicVault.SourceEntry entry, int seed, BiConsumer<String, String> onOpen, Runnable onPhotoChanged) {
        boolean deck = "animated_slides".equals(entry.style);
        int ink = t.dark ? t.ink : 0xFF192A4C;
        LinearLayout row = v.row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackground(SketchSurface.card(context, t, 14f, seed + 700));
        row.setPaddingRelative(v.dp(10), v.dp(9), v.dp(10), v.dp(9));
        row.setFocusable(true);
        JazveMotion.attachTactilePress(row, 0.98f, true);
        row.setOnClickListener(new VaultListRowClickListener(context, t, entry, onOpen, onPhotoChanged));
        // Handwritten sources always use the handwritten drawing. Other sources take a drawing
        // from their course id, or from the shelf when they have no course id.
        FrameLayout thumb = buildCoverThumbnail(context, v, t, entry,
                "handwritten".equals(entry.style) ? InkNotebook.Drawing.LIB_HANDWRITTEN
                        : drawingForCourse(entry.courseId != null ? entry.courseId
                        : (shelf != null ? shelf.id : ""), shelf != null ? shelf.majorId : "", ""));
        row.addView(thumb, new LinearLayout.LayoutParams(v.dp(44), v.dp(58)));
        LinearLayout info = v.column();
        LinearLayout.LayoutParams infoLp = new LinearLayout.LayoutParams(0, -2, 1f);
        infoLp.setMarginStart(v.dp(10));
        TextView title = v.text(entry.title, 13.2f, true);
        title.setTextColor(ink);
        title.setGravity(Gravity.RIGHT);
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(title);
        StringBuilder metaTxt = new StringBuilder();
        // The meta line joins the style label, the sub-course or else the course title, the page
        // count when above zero, the formatted size, and an EN mark for English sources, separated
        // by dots.
        metaTxt.append(styleLabel(entry.style, entry.cat));
        if (entry.subCourse != null && !entry.subCourse.isEmpty()) {
            metaTxt.append(" · ").append(entry.subCourse);
        } else if (entry.courseTitle != null && !entry.courseTitle.isEmpty()) {
            metaTxt.append(" · ").append(entry.courseTitle);
        }
        if (entry.pages > 0) metaTxt.append(" · ").append(SpiralUi.persianDigits(entry.pages + " صفحه"));
        metaTxt.append(" · ").append(formatSize(entry.sizeBytes));
        if ("en".equals(entry.lang)) metaTxt.append(" · EN");
        TextView meta = v.text(metaTxt.toString(), 10.6f, false);
        meta.setTextColor(t.muted);
        meta.setGravity(Gravity.RIGHT);
        meta.setSingleLine(true);
        meta.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(meta, topMargin(v, 3));
        row.addView(info, infoLp);
        TextView openBtn = v.text(deck ? "اسلاید" : "باز کردن", 11f, true);
        openBtn.setTextColor(0xFFFFFAF0);
        openBtn.setBackground(SketchSurface.ctaPill(context, t, 10f, seed + 740));
        openBtn.setPaddingRelative(v.dp(11), v.dp(6), v.dp(11), v.dp(6));
        openBtn.setOnClickListener(view -> {
            JazveMotion.hapticTap(view);
            LibraryFileViewer.openSource(context, t, entry, onOpen, onPhotoChanged);
        });
        row.addView(openBtn, startGap(v, 8));
        LinearLayout dlBtn = v.row();
        dlBtn.setGravity(Gravity.CENTER);
        dlBtn.setBackground(SketchSurface.card(context, t, 10f, seed + 750));
        dlBtn.setPadding(v.dp(8), v.dp(7), v.dp(8), v.dp(7));
        dlBtn.addView(new JazveIcon(context, JazveIcon.Kind.DOWNLOAD, ink), new LinearLayout.LayoutParams(v.dp(15), v.dp(15)));
        dlBtn.setOnClickListener(view -> {
            JazveMotion.hapticTap(view);
            LibraryFileViewer.downloadToDevice(context, t, entry, onPhotoChanged);
        });
        row.addView(dlBtn, startGap(v, 6));
        return row;
    }

    /**
     * Builds the full file card: a thumbnail, a coloured type label, the title, a location line,
     * size figures, optional merge and warning notes, up to three related-source chips, and a
     * footer with open and download actions.
     */
    private static LinearLayout buildFileCard(Context context, JazveViews v, JazveTheme t, AcademicVault.CourseShelf shelf, AcademicVault.SourceEntry entry, int seed, BiConsumer<String, String> onOpen, Runnable onPhotoChanged) {
        boolean deck = "animated_slides".equals(entry.style);
        int ink = t.dark ? t.ink : 0xFF192A4C;
        LinearLayout card = v.column();
        card.setBackground(SketchSurface.card(context, t, 16f, seed + 600));
        card.setPaddingRelative(v.dp(12), v.dp(12), v.dp(12), v.dp(12));
        card.setFocusable(true);
        JazveMotion.attachTactilePress(card, 0.98f, true);
        card.setOnClickListener(new VaultFileCardClickListener(context, t, entry, onOpen, onPhotoChanged));
        LinearLayout topRow = v.row();
        topRow.setGravity(Gravity.TOP);
        FrameLayout thumbWrap = buildCoverThumbnail(context, v, t, entry,
                "handwritten".equals(entry.style) ? InkNotebook.Drawing.LIB_HANDWRITTEN
                        : drawingForCourse(entry.courseId != null ? entry.courseId
                        : (shelf != null ? shelf.id : ""), shelf != null ? shelf.majorId : "", ""));
        topRow.addView(thumbWrap, new LinearLayout.LayoutParams(v.dp(64), v.dp(86)));
        LinearLayout info = v.column();
        LinearLayout.LayoutParams infoLp = new LinearLayout.LayoutParams(0, -2, 1f);
        infoLp.setMarginStart(v.dp(12));
        LinearLayout labels = v.row();
        labels.setGravity(Gravity.CENTER_VERTICAL);
        TextView main = v.text(styleLabel(entry.style, entry.cat), 10f, true);
        main.setPaddingRelative(v.dp(8), v.dp(2), v.dp(8), v.dp(2));
        // The label colour uses its own order of checks: handwritten style, then slides, answer or
        // solution, exam, textbook, then a neutral default. The label text comes from styleLabel,
        // which checks in a different order.
        if ("handwritten".equals(entry.style)) {
            main.setTextColor(t.dark ? 0xFFFFE4B5 : 0xFF8C2E0E);
            main.setBackground(SketchSurface.amberActive(context, t, 8f, seed + 620));
        } else if (deck || "slides".equals(entry.cat)) {
            main.setTextColor(t.dark ? 0xFF93C5FD : 0xFF1D4ED8);
            main.setBackground(pillBox(t.dark ? 0xFF1A2942 : 0xFFE3EEFF,
                    t.dark ? 0xFF3B6AB8 : 0xFF93B8EA, v.dp(1), v.dp(8)));
        } else if ("answer".equals(entry.cat) || "solution".equals(entry.cat)) {
            main.setTextColor(t.dark ? 0xFFC4B0F8 : 0xFF533B8C);
            main.setBackground(pillBox(t.dark ? 0xFF292338 : 0xFFECE6F8,
                    t.dark ? 0xFF6B53A8 : 0xFFC5B4EA, v.dp(1), v.dp(8)));
        } else if ("exam".equals(entry.cat)) {
            main.setTextColor(t.dark ? 0xFFFCA5A5 : 0xFF991B1B);
            main.setBackground(pillBox(t.dark ? 0xFF351B1B : 0xFFFEECEC,
                    t.dark ? 0xFF8C3636 : 0xFFF2B6B6, v.dp(1), v.dp(8)));
        } else if ("textbook".equals(entry.cat) || "textbook".equals(entry.style)) {
            main.setTextColor(t.dark ? 0xFF86EFAC : 0xFF166534);
            main.setBackground(pillBox(t.dark ? 0xFF143122 : 0xFFE6F6EC,
                    t.dark ? 0xFF2F7D50 : 0xFFA5D8B9, v.dp(1), v.dp(8)));
        } else {
            main.setTextColor(t.dark ? t.muted : 0xFF475570);
            main.setBackground(pillBox(t.dark ? t.raised : 0xFFF5EFE2,
                    t.dark ? t.line : 0xFFD8CCB4, v.dp(1), v.dp(8)));
        }
        labels.addView(main);
        if ("en".equals(entry.lang)) {
            TextView flag = v.text("EN", 9.6f, true);
            flag.setTextColor(t.dark ? 0xFF86EFAC : 0xFF166534);
            flag.setPaddingRelative(v.dp(6), v.dp(2), v.dp(6), v.dp(2));
            flag.setBackground(pillBox(t.dark ? 0xFF143122 : 0xFFE4F4EA,
                    t.dark ? 0xFF2F7D50 : 0xFF9ED4B2, v.dp(1), v.dp(8)));
            labels.addView(flag, startGap(v, 5));
        }
        info.addView(labels);
        TextView title = v.text(entry.title, 13.6f, true);
        title.setTextColor(ink);
        title.setGravity(Gravity.RIGHT);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setLineSpacing(v.dp(1), 1.08f);
        info.addView(title, topMargin(v, 5));
        StringBuilder location = new StringBuilder();
        // In broad scopes (no shelf, "all", or a "major:" scope) the course title is shown,
        // followed by the sub-course when it differs from the title. Inside one course only the
        // sub-course is shown, or the course title when there is no sub-course. The author is
        // added in every case.
        if (shelf == null || "all".equals(shelf.id) || shelf.id.startsWith("major:")) {
            if (entry.courseTitle != null && !entry.courseTitle.isEmpty()) {
                location.append(entry.courseTitle);
            }
            if (entry.subCourse != null && !entry.subCourse.isEmpty()
                    && !entry.subCourse.equals(entry.courseTitle)) {
                if (location.length() > 0) location.append(" · ");
                location.append(entry.subCourse);
            }
        } else if (entry.subCourse != null && !entry.subCourse.isEmpty()) {
            location.append(entry.subCourse);
        } else if (entry.courseTitle != null) {
            location.append(entry.courseTitle);
        }
        if (entry.author != null && !entry.author.isEmpty()) {
            location.append(" · ").append(entry.author);
        }
        TextView courseTxt = v.text(location.toString(), 10.8f, false);
        courseTxt.setTextColor(t.muted);
        courseTxt.setGravity(Gravity.RIGHT);
        courseTxt.setSingleLine(true);
        courseTxt.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(courseTxt, topMargin(v, 3));
        StringBuilder metaSmall = new StringBuilder();
        if (entry.pages > 0) {
            metaSmall.append(SpiralUi.persianDigits(entry.pages + " صفحه")).append(" · ");
        }
        metaSmall.append(formatSize(entry.sizeBytes));
        TextView metaTxt = v.text(metaSmall.toString(), 10.4f, false);
        metaTxt.setTextColor(t.dark ? t.muted : 0xFF6B778D);
        metaTxt.setGravity(Gravity.RIGHT);
        info.addView(metaTxt, topMargin(v, 3));
        topRow.addView(info, infoLp);
        card.addView(topRow);
        // The merge note appears only when the entry was joined from two or more parts.
        if (entry.mergedFromCount >= 2) {
            TextView mergeInfo = v.text(SpiralUi.persianDigits(
                    "کتاب یکپارچه (" + entry.mergedFromCount + " فصل ادغام شده با فهرست)"), 10.6f, true);
            mergeInfo.setTextColor(t.dark ? 0xFF86EFAC : 0xFF166534);
            mergeInfo.setGravity(Gravity.RIGHT);
            mergeInfo.setPaddingRelative(v.dp(9), v.dp(4), v.dp(9), v.dp(4));
            mergeInfo.setBackground(pillBox(t.dark ? 0xFF143122 : 0xFFE6F6EC,
                    t.dark ? 0xFF2F7D50 : 0xFFA5D8B9, v.dp(1), v.dp(9)));
            card.addView(mergeInfo, topMargin(v, 7));
        }
        if (entry.orphanWarning != null && !entry.orphanWarning.isEmpty()) {
            TextView archWarn = v.text(entry.orphanWarning, 10.6f, true);
            archWarn.setTextColor(t.dark ? 0xFFFFCA7A : 0xFF9A3412);
            archWarn.setGravity(Gravity.RIGHT);
            archWarn.setPaddingRelative(v.dp(9), v.dp(4), v.dp(9), v.dp(4));
            archWarn.setBackground(pillBox(t.dark ? 0xFF3A2414 : 0xFFFFF3E0,
                    t.dark ? 0xFF9E5A18 : 0xFFF2C686, v.dp(1), v.dp(9)));
            card.addView(archWarn, topMargin(v, 7));
        }
        if (entry.links != null && !entry.links.isEmpty()) {
            HorizontalScrollView linkScroll = new HorizontalScrollView(context);
            linkScroll.setHorizontalScrollBarEnabled(false);
            LinearLayout linkRow = v.row();
            int idx = 0;
            // At most three related-source chips; alternate editions are skipped.
            for (AcademicVault.ResourceLink link : entry.links) {
                if ("alt_edition_of".equals(link.rel)) continue;
                // Links whose target cannot be found are skipped without a chip, so they do not
                // count toward the limit of three.
                AcademicVault.SourceEntry linked = AcademicVault.findSourceById(context, link.to);
                if (linked == null) continue;
                TextView chip = v.text("↗ " + link.shortChipText(), 10.6f, true);
                chip.setTextColor(t.dark ? 0xFFFFE4B5 : 0xFF8C2E0E);
                chip.setPaddingRelative(v.dp(10), v.dp(4), v.dp(10), v.dp(4));
                chip.setBackground(SketchSurface.amberActive(context, t, 9f, seed + 710 + idx));
                chip.setOnClickListener(view -> {
                    JazveMotion.hapticTap(view);
                    LibraryFileViewer.openSource(context, t, linked, onOpen, onPhotoChanged);
                });
                if (idx > 0) linkRow.addView(chip, startGap(v, 6));
                else linkRow.addView(chip);
                idx++;
                if (idx >= 3) break;
            }
            // The link scroller is added only when at least one chip was made.
            if (idx > 0) {
                linkScroll.addView(linkRow);
                card.addView(linkScroll, topMargin(v, 8));
            }
        }
        // The flexible spacer pushes the rule and the actions to the bottom, so cards in a paired
        // row, stretched to the same height, keep their footers level.
        card.addView(new View(context), new LinearLayout.LayoutParams(1, 0, 1f));
        View rule = new View(context);
        rule.setBackgroundColor(t.dark ? t.line : 0xFFE5DAC4);
        LinearLayout.LayoutParams ruleLp = new LinearLayout.LayoutParams(-1, Math.max(1, v.dp(1)));
        ruleLp.topMargin = v.dp(9);
        ruleLp.bottomMargin = v.dp(8);
        card.addView(rule, ruleLp);
        LinearLayout actionsRow = v.row();
        actionsRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout openBtn = v.row();
        openBtn.setGravity(Gravity.CENTER);
        openBtn.setMinimumHeight(v.dp(37));
        openBtn.setPaddingRelative(v.dp(14), v.dp(6), v.dp(14), v.dp(7));
        openBtn.setBackground(SketchSurface.ctaPill(context, t, 12f, seed + 650));
        JazveIcon actIcon = new JazveIcon(context,
                deck ? JazveIcon.Kind.SLIDES : JazveIcon.Kind.STUDY_BOOK, 0xFFFFFAF0);
        LinearLayout.LayoutParams actIconLp = new LinearLayout.LayoutParams(v.dp(15), v.dp(15));
        actIconLp.setMarginEnd(v.dp(6));
        openBtn.addView(actIcon, actIconLp);
        TextView openLabel = v.text(deck ? "نمایش اسلاید" : "باز کردن فایل", 11.6f, true);
        openLabel.setTextColor(0xFFFFFAF0);
        openBtn.addView(openLabel);
        JazveMotion.attachTactilePress(openBtn, 0.94f, true);
        openBtn.setOnClickListener(new VaultOpenButtonClickListener(context, t, entry, onOpen, onPhotoChanged));
        actionsRow.addView(openBtn, new LinearLayout.LayoutParams(-2, -2));
        actionsRow.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1f));
        LinearLayout dlBtn = v.row();
        dlBtn.setGravity(Gravity.CENTER);
        dlBtn.setMinimumHeight(v.dp(37));
        dlBtn.setPaddingRelative(v.dp(12), v.dp(6), v.dp(12), v.dp(7));
        dlBtn.setBackground(SketchSurface.card(context, t, 12f, seed + 670));
        JazveIcon dlIcon = new JazveIcon(context, JazveIcon.Kind.DOWNLOAD, ink);
        LinearLayout.LayoutParams dlIconLp = new LinearLayout.LayoutParams(v.dp(14), v.dp(14));
        dlIconLp.setMarginEnd(v.dp(5));
        dlBtn.addView(dlIcon, dlIconLp);
        TextView dlLabel = v.text("دانلود", 11.2f, true);
        dlLabel.setTextColor(ink);
        dlBtn.addView(dlLabel);
        JazveMotion.attachTactilePress(dlBtn, 0.94f, true);
        dlBtn.setOnClickListener(view -> {
            JazveMotion.hapticTap(view);
            LibraryFileViewer.downloadToDevice(context, t, entry, onPhotoChanged);
        });
        actionsRow.addView(dlBtn, new LinearLayout.LayoutParams(-2, -2));
        card.addView(actionsRow);
        return card;
    }

    /**
     * Builds a cover thumbnail. A fallback drawing sits underneath, a full-size image is laid over
     * it, and a file-type badge sits in the bottom-start corner. A missing extension shows as
     * "FILE". The badge colour is chosen from the upper-cased extension.
     */
    private static FrameLayout buildCoverThumbnail(Context context, JazveViews v, JazveTheme t, AcademicVault.SourceEntry entry, InkNotebook.Drawing notebookDrawing) {
        String baseExt = entry.ext == null ? "FILE" : entry.ext.toUpperCase(Locale.ROOT);
        int extBg = 0xFF192A4C;
        if ("PDF".equals(baseExt)) extBg = 0xFFC3491B;
        else if ("PPTX".equals(baseExt) || "PPSX".equals(baseExt) || "PPT".equals(baseExt)) extBg = 0xFF2B5B9E;
        else if ("XLSX".equals(baseExt) || "XLS".equals(baseExt)) extBg = 0xFF236146;
        FrameLayout frame = new FrameLayout(context);
        frame.setBackground(pillBox(t.dark ? t.raised : 0xFFFBF3E2,
                t.dark ? t.line : 0xFF192A4C, Math.max(1, v.dp(1.1f)), v.dp(10)));
        // Clipping to the outline keeps the cropped cover image inside the rounded background.
        frame.setClipToOutline(true);
        InkNotebook fallbackIcon = new InkNotebook(v, notebookDrawing, false);
        FrameLayout.LayoutParams fallbackLp = new FrameLayout.LayoutParams(v.dp(36), v.dp(36), Gravity.CENTER);
        fallbackLp.bottomMargin = v.dp(5);
        frame.addView(fallbackIcon, fallbackLp);
        ImageView pic = new ImageView(context);
        pic.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The image view is tagged with the entry id so the async callback can check that it still
        // belongs to this entry.
        pic.setTag(entry.id);
        frame.addView(pic, new FrameLayout.LayoutParams(-1, -1));
        TextView extBadge = v.text(baseExt, 8.2f, true);
        extBadge.setTextColor(0xFFFFFFFF);
        extBadge.setBackground(pillBox(extBg, 0, 0, v.dp(5)));
        extBadge.setPaddingRelative(v.dp(4), v.dp(1), v.dp(4), v.dp(1));
        FrameLayout.LayoutParams extLp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.START);
        extLp.setMargins(v.dp(3), v.dp(3), v.dp(3), v.dp(3));
        frame.addView(extBadge, extLp);
        if (entry.hasThumb) {
            // The tag check drops bitmaps that arrive after the view was reused for another entry.
            AcademicVault.loadThumbnailAsync(context, entry, bmp -> {
                if (!entry.id.equals(pic.getTag())) return;
                // Only a usable bitmap replaces the fallback. A null or recycled result leaves the
                // drawing showing.
                if (bmp != null && !bmp.isRecycled()) {
                    pic.setImageBitmap(bmp);
                    fallbackIcon.setVisibility(View.GONE);
                }
            });
        }
        return frame;
    }

    /**
     * Maps a major id to a drawing. Null and unknown ids fall back to the hero drawing.
     */
    private static InkNotebook.Drawing drawingForMajor(String majorId) {
        if (majorId == null) return InkNotebook.Drawing.LIB_HERO;
        switch (majorId) {
            case "chem":
                return InkNotebook.Drawing.MOLECULE;
            case "eng":
                return InkNotebook.Drawing.LIB_ENG;
            case "med_bio":
                return InkNotebook.Drawing.LIB_MED;
            case "law":
                return InkNotebook.Drawing.LIB_LAW;
            case "hum_gen":
                return InkNotebook.Drawing.LIB_HUMANITIES;
            case "mgmt":
                return InkNotebook.Drawing.LIB_MGMT;
            case "psych":
                return InkNotebook.Drawing.LIB_PSYCH;
            default:
                return InkNotebook.Drawing.LIB_HERO;
        }
    }

    /**
     * Maps a course id to a drawing. The id is lowercased before matching. An id starting with
     * "major:" goes to drawingForMajor with that prefix removed (substring from 6, the length of
     * "major:"). Unknown ids try iconName, then a real major id, then the hero drawing.
     */
    private static InkNotebook.Drawing drawingForCourse(String courseId, String majorId, String iconName) {
        String cid = courseId == null ? "" : courseId.toLowerCase(Locale.ROOT);
        if (cid.startsWith("major:")) {
            return drawingForMajor(cid.substring(6));
        }
        switch (cid) {
            case "org":
                return InkNotebook.Drawing.MOLECULE;
            case "anal":
                return InkNotebook.Drawing.FLASK;
            case "gen":
                return InkNotebook.Drawing.NOTEBOOK;
            case "econ":
                return InkNotebook.Drawing.GRAPH;
            case "acct":
                return InkNotebook.Drawing.PDF_DOC;
            case "mgmt":
                return InkNotebook.Drawing.LIB_MGMT;
            case "edu":
                return InkNotebook.Drawing.NOTEBOOK;
            case "psych":
                return InkNotebook.Drawing.LIB_PSYCH;
            case "eng_civil":
                return InkNotebook.Drawing.CAMPUS;
            case "eng_elec":
                return InkNotebook.Drawing.CIRCUIT;
            case "ind":
                return InkNotebook.Drawing.LIB_ENG;
            case "soft":
                return InkNotebook.Drawing.PDF_DOC;
            case "poly":
                return InkNotebook.Drawing.MOLECULE;
            case "med":
                return InkNotebook.Drawing.LIB_MED;
            case "med_nurse":
                return InkNotebook.Drawing.LIB_MED;
            case "pchem":
                return InkNotebook.Drawing.THERMO;
            case "mathphys":
                return InkNotebook.Drawing.CIRCUIT;
            case "inorg":
                return InkNotebook.Drawing.FULLERENE;
            case "spec":
                return InkNotebook.Drawing.GRAPH;
            case "eng_gen":
                return InkNotebook.Drawing.GRAPH;
            case "eng_ind":
                return InkNotebook.Drawing.LIB_ENG;
            case "eng_chem":
                return InkNotebook.Drawing.THERMO;
            case "eng_comp":
                return InkNotebook.Drawing.PDF_DOC;
            case "law_notes":
                return InkNotebook.Drawing.LIB_LAW;
            case "law_exam":
                return InkNotebook.Drawing.QUIZ_CARDS;
            case "vet":
                return InkNotebook.Drawing.MOLECULE;
            case "bio_lab":
                return InkNotebook.Drawing.FLASK;
            case "agri":
                return InkNotebook.Drawing.CAMPUS;
            case "hum":
                return InkNotebook.Drawing.LIB_HUMANITIES;
            case "lit_soc":
                return InkNotebook.Drawing.LIB_HANDWRITTEN;
            case "sport":
                return InkNotebook.Drawing.CARDS;
            default:
                if ("EDIT".equals(iconName)) return InkNotebook.Drawing.LIB_HANDWRITTEN;
                if ("SLIDES".equals(iconName)) return InkNotebook.Drawing.GRAPH;
                if ("STACK".equals(iconName)) return InkNotebook.Drawing.LIB_HERO;
                // The major is used only when it is non-empty and not "all". Otherwise the hero
                // drawing is returned.
                if (majorId != null && !majorId.isEmpty() && !"all".equals(majorId)) {
                    return drawingForMajor(majorId);
                }
                return InkNotebook.Drawing.LIB_HERO;
        }
    }

    /**
     * Builds one statistic: a bold centred number above a small muted caption. The stat bar gives
     * each column equal weight.
     */
    private static LinearLayout statColumn(JazveViews v, JazveTheme t, String num, String label) {
        LinearLayout holder = v.column();
        holder.setGravity(Gravity.CENTER);
        TextView value = v.text(num, 13.6f, true);
        value.setTextColor(t.dark ? 0xFFFAD896 : 0xFF192A4C);
        value.setGravity(Gravity.CENTER);
        holder.addView(value);
        TextView sub = v.text(label, 9.8f, false);
        sub.setTextColor(t.muted);
        sub.setGravity(Gravity.CENTER);
        holder.addView(sub);
        return holder;
    }

    /**
     * Builds a quick-action pill. primary wins over accentTint, and the chosen style sets both the
     * background and the colour of the icon and label.
     */
    private static View buildQuickExplorePill(Context context, JazveViews v, JazveTheme t, JazveIcon.Kind icon, String label, boolean primary, boolean accentTint, int seed, Runnable action) {
        LinearLayout pill = v.row();
        pill.setGravity(Gravity.CENTER);
        pill.setMinimumHeight(v.dp(38));
        pill.setPaddingRelative(v.dp(11), v.dp(6), v.dp(12), v.dp(6));
        pill.setFocusable(true);
        int tint;
        if (primary) {
            pill.setBackground(SketchSurface.ctaPill(context, t, 12f, seed));
            tint = 0xFFFFFAF0;
        } else if (accentTint) {
            pill.setBackground(SketchSurface.amberActive(context, t, 12f, seed));
            tint = t.dark ? 0xFFFFE4B5 : 0xFF8C2E0E;
        } else {
            pill.setBackground(SketchSurface.card(context, t, 12f, seed));
            tint = t.dark ? t.ink : 0xFF192A4C;
        }
        JazveIcon i = new JazveIcon(context, icon, tint);
        LinearLayout.LayoutParams iLp = new LinearLayout.LayoutParams(v.dp(14), v.dp(14));
        iLp.setMarginEnd(v.dp(5));
        pill.addView(i, iLp);
        TextView t1 = v.text(label, 11.4f, true);
        t1.setTextColor(tint);
        t1.setGravity(Gravity.CENTER);
        t1.setSingleLine(true);
        pill.addView(t1, new LinearLayout.LayoutParams(-2, -2));
        JazveMotion.attachTactilePress(pill, 0.95f, true);
        pill.setOnClickListener(view -> { JazveMotion.hapticTap(view); action.run(); });
        return pill;
    }

    /**
     * Builds a right-aligned heading with a marker underline. w is the underline's width in dp.
     */
    private static View buildSectionHeading(Context context, JazveViews v, JazveTheme t, String title, int w) {
        LinearLayout holder = v.column();
        TextView heading = v.text(title, 14.2f, true);
        heading.setTextColor(t.dark ? t.ink : 0xFF192A4C);
        heading.setGravity(Gravity.RIGHT);
        heading.setSingleLine(true);
        LinearLayout.LayoutParams headLp = new LinearLayout.LayoutParams(-2, -2);
        headLp.gravity = Gravity.RIGHT;
        holder.addView(heading, headLp);
        LinearLayout.LayoutParams markerLp = new LinearLayout.LayoutParams(v.dp(w), v.dp(6));
        markerLp.gravity = Gravity.RIGHT;
        markerLp.topMargin = v.dp(2);
        holder.addView(SketchSurface.markerUnderline(context, 0xFFF3B84A), markerLp);
        return holder;
    }

    /**
     * Builds a rounded rectangle. The outline is drawn only when both the stroke colour and the
     * width are non-zero, so the file badge, which passes 0 and 0, gets a plain fill.
     */
    private static GradientDrawable pillBox(int fill, int stroke, int strokeW, int radius) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(fill);
        gd.setCornerRadius(radius);
        if (stroke != 0 && strokeW > 0) gd.setStroke(strokeW, stroke);
        return gd;
    }

    /**
     * Builds layout params that fill the width, wrap the height and add a top margin. They suit
     * stacking blocks in a vertical column.
     */
    private static LinearLayout.LayoutParams topMargin(JazveViews v, int dp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = v.dp(dp);
        return lp;
    }

    /**
     * Builds layout params that wrap the content and add a start margin, for spacing pills and
     * chips along a row.
     */
    private static LinearLayout.LayoutParams startGap(JazveViews v, int dp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.setMarginStart(v.dp(dp));
        return lp;
    }

    /**
     * Gives the short label for a sort id. Any unknown id, including "default", gets the label for
     * the suggested order.
     */
    private static String sortLabel(String id) {
        if ("pages_desc".equals(id)) return "بیشترین صفحه";
        if ("title_asc".equals(id)) return "الفبایی";
        if ("size_asc".equals(id)) return "سبک ترین";
        return "پیشنهادی";
    }

    /**
     * Gives the display label for a source. The order of checks decides conflicts: the answer and
     * solution categories win over any style, and style handwritten or animated_slides wins over
     * the lab, exam and summary categories. Anything unmatched gets the typed-notes label.
     */
    private static String styleLabel(String styleId, String cat) {
        if ("answer".equals(cat)) return "پاسخنامه";
        if ("solution".equals(cat)) return "حل المسائل";
        if ("handwritten".equals(styleId)) return "دست نویس";
        if ("animated_slides".equals(styleId)) return "پاورپوینت";
        if ("lab".equals(cat)) return "آزمایشگاه";
        if ("exam".equals(cat)) return "نمونه سوال";
        if ("summary".equals(cat)) return "خلاصه و نکته";
        if ("textbook".equals(styleId) || "textbook".equals(cat)) return "کتاب مرجع";
        if ("slides".equals(styleId) || "slides".equals(cat)) return "پاورپوینت";
        if ("software".equals(cat)) return "نرم افزار";
        return "جزوه تایپی";
    }

    /**
     * Formats a byte count. Zero or less gives an empty string. One MiB or more gives one decimal
     * place, so 1572864 gives "1.5 MB". Smaller sizes round down to whole KB with a minimum of 1,
     * so 500 gives "1 KB". Locale.US keeps a dot as the decimal separator.
     */
    private static String formatSize(long bytes) {
        if (bytes <= 0) return "";
        if (bytes >= 1024L * 1024L) {
            return String.format(Locale.US, "%.1f MB", bytes / 1048576.0);
        }
        return String.format(Locale.US, "%d KB", Math.max(1L, bytes / 1024L));
    }
}
