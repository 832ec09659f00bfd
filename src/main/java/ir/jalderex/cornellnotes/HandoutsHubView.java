/*
 * Builds the handout hub page into a LinearLayout that the caller supplies, and refreshes it later
 * from plain data snapshots. buildInto creates the fixed sections once: the header with stats and
 * action pills, the term banner, the search field with its grid/list toggle, the chip host, the
 * shelf frame and two quick cards. It returns a Handles object that keeps every view that later
 * changes. renderShelf must then be called with that same Handles and a ShelfSnapshot after each
 * change; it rewrites counts, the banner, the toggle and the clear button, then rebuilds the chips
 * and refills the shelf. Taps never change data here: they go to the Actions callbacks, and the
 * controller answers with a new snapshot and another renderShelf call.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.jalderex.cornellnotes.JazveIcon.Kind;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * نمایش صفحهٔ «دفتر جزوه‌های من». کنترلر هر stateـی که این ویو را بسازد باید
 * {@link Handles} را از {@link #buildInto} نگه دارد و پس از هر رخداد اصلی با
 * {@link #renderShelf} رندر کند.
 */
final class HandoutsHubView {

    /**
     * Private constructor: every member is static, so the class is never instantiated, and
     * per-screen state lives in Handles instead.
     */
    private HandoutsHubView() {
    }

    /**
     * Adds the static page sections to rootPage in a fixed top-to-bottom order and returns the
     * handles that renderShelf needs. No archive data is read here. Counts start at zero, and the
     * banner, clear button, status text and more button start hidden. The shelf container stays
     * empty until the first renderShelf call. searchWatcher may be null, in which case typing
     * reaches no listener. Nothing is removed from rootPage first, so a second call on the same
     * page appends a second copy of every section.
     */
    static Handles buildInto(Context ctx, JazveTheme theme, LinearLayout rootPage, TextWatcher searchWatcher, Actions actions) {
        JazveViews ui = new JazveViews(ctx, theme);
        Handles h = new Handles();

        // Screen metrics are read once here. sw is the width in dp, and the stacking thresholds
        // below test it: 460 for the stats, 440 for the pills and 380 for the art size.
        JazveScreen screen = JazveScreen.of(ctx);
        int sw = screen.widthDp;
        boolean shortLandscape = screen.isShortLandscape();
        // Stored on the handles because renderShelf recomputes it from display metrics on each
        // render and uses it to choose the two-column grid.
        h.isWide = screen.isWide();
        boolean dark = theme.dark;
        // رنگ‌های پویا بر اساس تم فعال (همگام با حالت شب/روز)
        int ink = dark ? theme.ink : 0xFF192A4C;
        // In light mode fixed colors replace the theme's ink and accent. amberTxt is reused for
        // the term banner and the clear-search button.
        int amberTxt = dark ? theme.accent : 0xFFC3491B;

        // Page padding comes from JazveScreen values in dp and is converted with ui.dp; the bottom
        // value is requested with true.
        rootPage.setPaddingRelative(ui.dp(screen.pagePadHDp()), ui.dp(screen.pagePadTopDp()),
                ui.dp(screen.pagePadHDp()), ui.dp(screen.pagePadBottomDp(true)));

        // ── هدر صفحه ──
        LinearLayout hero = ui.column();
        hero.setBackground(SketchSurface.heroSketch(ctx, theme));
        // Short landscape screens get tighter hero padding (10 to 12 dp instead of 14 to 15).
        // Further down they also get smaller title text and no description line, so the header
        // takes less of the short height.
        hero.setPaddingRelative(ui.dp(shortLandscape ? 12 : 15), ui.dp(shortLandscape ? 10 : 14),
                ui.dp(shortLandscape ? 12 : 14), ui.dp(shortLandscape ? 10 : 15));

        LinearLayout heroTop = ui.row();
        heroTop.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout heroTextCol = ui.column();
        TextView heroTitle = ui.text("دفتر و جزوه های من", shortLandscape ? 15 : 17, true);
        heroTitle.setTextColor(ink);
        heroTitle.setGravity(Gravity.RIGHT);
        heroTextCol.addView(heroTitle);

        // The marker underline is 136x7 dp, or 112x5 in short landscape. It is anchored with
        // gravity RIGHT rather than end, so it sits under the right-aligned title.
        LinearLayout.LayoutParams underParams = new LinearLayout.LayoutParams(
                ui.dp(shortLandscape ? 112 : 136), ui.dp(shortLandscape ? 5 : 7));
        underParams.gravity = Gravity.RIGHT;
        underParams.topMargin = ui.dp(2);
        heroTextCol.addView(SketchSurface.markerUnderline(ctx, 0xFFF3B84A), underParams);

        // In short landscape the description view is never created at all, rather than being
        // created and hidden.
        if (!shortLandscape) {
            TextView heroDesc = ui.text("مطالعه، ویرایش بصری، جستجو و خروجی PDF همه جزوه های ذخیره شده در یک جا", 11.8f, false);
            heroDesc.setTextColor(theme.muted);
            heroDesc.setGravity(Gravity.RIGHT);
            heroDesc.setLineSpacing(ui.dp(1), 1.16f);
            heroTextCol.addView(heroDesc, topMargin(ui, 5));
        }

        // The stats strip is built before its position is known. It is added to exactly one parent
        // below, depending on sw.
        LinearLayout stats = ui.row();
        stats.setGravity(Gravity.CENTER);
        stats.setBackground(SketchSurface.tapedNote(ctx, dark));
        stats.setPaddingRelative(ui.dp(8), ui.dp(shortLandscape ? 5 : 7), ui.dp(8), ui.dp(shortLandscape ? 5 : 7));
        // Only the number TextViews are kept. They start at zero, and renderShelf overwrites them
        // with the snapshot counts on every render.
        h.statTotalTv = addStatCell(ui, theme, stats, "۰", "کل جزوه ها");
        h.statReadyTv = addStatCell(ui, theme, stats, "۰", "آماده مطالعه");
        h.statDraftTv = addStatCell(ui, theme, stats, "۰", "پیش نویس");
        h.statCoursesTv = addStatCell(ui, theme, stats, "۰", "درس ها");
        // Below 460 dp the stats leave the narrow text column and go under the whole hero top row
        // at full width. At sw 420 the strip is added in the if (stackStats) step further down; at
        // sw 500 it goes into heroTextCol here.
        boolean stackStats = sw < 460;
        if (!stackStats) {
            heroTextCol.addView(stats, topMargin(ui, shortLandscape ? 6 : 10));
        }
        // Width 0 with weight 1 lets the text column take all width the art does not use; -2 is
        // WRAP_CONTENT height.
        heroTop.addView(heroTextCol, new LinearLayout.LayoutParams(0, -2, 1));

        InkNotebook art = new InkNotebook(ui, InkNotebook.Drawing.CAMPUS, false);
        // The art size is picked in priority order: short landscape 86x56, then wide 148x96, then
        // below 380 dp 74x54, otherwise 92x66 dp.
        LinearLayout.LayoutParams artParams = new LinearLayout.LayoutParams(
                ui.dp(shortLandscape ? 86 : h.isWide ? 148 : sw < 380 ? 74 : 92), ui.dp(shortLandscape ? 56 : h.isWide ? 96 : sw < 380 ? 54 : 66));
        artParams.setMarginStart(ui.dp(8));
        heroTop.addView(art, artParams);
        // Kept so renderShelf can resize the art after a width change without rebuilding the
        // header.
        h.campusArt = art;
        hero.addView(heroTop, new LinearLayout.LayoutParams(-1, -2));
        if (stackStats) {
            hero.addView(stats, topMargin(ui, 10));
        }

        // Below 440 dp the primary create pill gets its own full-width row, and the other two
        // share the next row at equal weight 1. Otherwise all three sit in one row with weights
        // 1.15, 1.02 and 0.98. Of the 3.15 total, the first pill then gets about 36.5 percent of
        // the free width.
        if (sw < 440) {
            LinearLayout.LayoutParams createParams = topMargin(ui, 11);
            // Both branches wire the same three callbacks with the same values 601 to 603, so the
            // width choice changes only placement, not behavior.
            hero.addView(buildHeroPill(ctx, ui, theme, Kind.PLUS, "ساخت جزوه جدید", true, false,
                    601, actions::createNewHandout), createParams);
            LinearLayout actionRow = ui.row();
            actionRow.setGravity(Gravity.CENTER_VERTICAL);
            actionRow.addView(buildHeroPill(ctx, ui, theme, Kind.EDIT, "دفتر جزوه جدید", false, true,
                    602, actions::startManualHandout), weightedPillLp(ui, 1f, false));
            actionRow.addView(buildHeroPill(ctx, ui, theme, Kind.FOLDER_OPEN, "بانک منابع درسی", false, false,
                    603, actions::openAcademicVault), weightedPillLp(ui, 1f, true));
            hero.addView(actionRow, topMargin(ui, 7));
        } else {
            LinearLayout heroActions = ui.row();
            heroActions.setGravity(Gravity.CENTER_VERTICAL);
            heroActions.addView(buildHeroPill(ctx, ui, theme, Kind.PLUS, "ساخت جزوه جدید", true, false,
                    601, actions::createNewHandout), weightedPillLp(ui, 1.15f, false));
            heroActions.addView(buildHeroPill(ctx, ui, theme, Kind.EDIT, "دفتر جزوه جدید", false, true,
                    602, actions::startManualHandout), weightedPillLp(ui, 1.02f, true));
            heroActions.addView(buildHeroPill(ctx, ui, theme, Kind.FOLDER_OPEN, "بانک منابع درسی", false, false,
                    603, actions::openAcademicVault), weightedPillLp(ui, 0.98f, true));
            hero.addView(heroActions, topMargin(ui, 12));
        }
        rootPage.addView(hero, new LinearLayout.LayoutParams(-1, -2));

        // ── نوار ترم فعال ──
        h.termBanner = ui.text("", 11.8f, true);
        // Starts empty and GONE. renderShelf fills it and shows it only when the snapshot has a
        // non-blank active term label.
        h.termBanner.setTextColor(amberTxt);
        h.termBanner.setGravity(Gravity.RIGHT);
        h.termBanner.setVisibility(View.GONE);
        rootPage.addView(h.termBanner, topMargin(ui, 8));

        // ── جستجو + toggle کارتی/لیستی ──
        LinearLayout searchRow = ui.row();
        searchRow.setGravity(Gravity.CENTER_VERTICAL);

        // The icon, field and clear button share one sketched card background. The EditText's own
        // background is removed below so that only this card is drawn.
        LinearLayout searchWrap = ui.row();
        searchWrap.setGravity(Gravity.CENTER_VERTICAL);
        searchWrap.setBackground(SketchSurface.card(ctx, theme, 15, 610));
        searchWrap.setPaddingRelative(ui.dp(12), ui.dp(3), ui.dp(9), ui.dp(4));

        JazveIcon searchIcon = new JazveIcon(ctx, Kind.SEARCH, ink);
        searchWrap.addView(searchIcon, new LinearLayout.LayoutParams(ui.dp(18), ui.dp(18)));

        EditText searchInput = ui.input("جستجو در نام درس، عنوان جلسه یا متن جزوه...");
        searchInput.setSingleLine(true);
        searchInput.setTextSize(13.2f);
        searchInput.setContentDescription("جستجو در جزوه ها و متن کلاس");
        // The LengthFilter caps the field at 120 characters, for both typed and pasted text.
        searchInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)});
        searchInput.setBackground(null);
        searchInput.setPaddingRelative(ui.dp(10), ui.dp(8), ui.dp(8), ui.dp(8));
        // Attached once and never removed. The clear button's setText("") also passes through this
        // watcher, so clearing reaches the controller the same way typing does.
        if (searchWatcher != null) searchInput.addTextChangedListener(searchWatcher);
        h.searchInput = searchInput;
        searchWrap.addView(searchInput, new LinearLayout.LayoutParams(0, -2, 1));

        // Starts GONE. Only renderShelf changes its visibility, from whether the snapshot's
        // normalized query is non-empty, so it appears only after the controller re-renders with
        // the new query.
        TextView clearBtn = ui.text("✕", 12.5f, true);
        clearBtn.setTextColor(amberTxt);
        clearBtn.setGravity(Gravity.CENTER);
        clearBtn.setBackground(SketchSurface.amberActive(ctx, theme, 11, 611));
        clearBtn.setVisibility(View.GONE);
        // Only the text field is emptied; the ready filter, course and term stay as they are.
        clearBtn.setOnClickListener(v -> {
            JazveMotion.hapticTap(v);
            searchInput.setText("");
        });
        LinearLayout.LayoutParams clearParams = new LinearLayout.LayoutParams(ui.dp(28), ui.dp(28));
        clearParams.setMarginStart(ui.dp(4));
        searchWrap.addView(clearBtn, clearParams);
        h.clearSearchBtn = clearBtn;
        searchRow.addView(searchWrap, new LinearLayout.LayoutParams(0, -2, 1));

        // The label and icon are derived from h.gridMode by syncModeToggle, so the initial label
        // text is replaced right away.
        LinearLayout modeToggle = ui.row();
        modeToggle.setGravity(Gravity.CENTER);
        modeToggle.setMinimumHeight(ui.dp(42));
        modeToggle.setBackground(SketchSurface.card(ctx, theme, 14, 612));
        modeToggle.setPaddingRelative(ui.dp(11), ui.dp(6), ui.dp(11), ui.dp(6));
        modeToggle.setFocusable(true);
        FrameLayout modeIconSlot = new FrameLayout(ctx);
        LinearLayout.LayoutParams modeIconParams = new LinearLayout.LayoutParams(ui.dp(16), ui.dp(16));
        modeIconParams.setMarginEnd(ui.dp(5));
        modeToggle.addView(modeIconSlot, modeIconParams);
        h.modeIconSlot = modeIconSlot;
        TextView modeLbl = ui.text("کارتی", 11.4f, true);
        modeLbl.setTextColor(ink);
        modeToggle.addView(modeLbl);
        h.modeToggleTv = modeLbl;
        // Must run after modeIconSlot and modeToggleTv are stored on the handles, because
        // syncModeToggle reads them from there and skips any that are null.
        syncModeToggle(ctx, h, ink);
        JazveMotion.attachTactilePress(modeToggle, 0.94f, true);
        // A click flips h.gridMode locally, updates the toggle at once, then reports the new
        // value. The next renderShelf copies gridMode from the snapshot over this field. The
        // controller must therefore carry the reported value into its snapshot, or the toggle and
        // layout fall back to the old mode.
        modeToggle.setOnClickListener(v -> {
            JazveMotion.hapticTap(v);
            h.gridMode = !h.gridMode;
            syncModeToggle(ctx, h, ink);
            actions.onGridModeToggled(h.gridMode);
        });
        LinearLayout.LayoutParams modeParams = new LinearLayout.LayoutParams(-2, -2);
        modeParams.setMarginStart(ui.dp(8));
        searchRow.addView(modeToggle, modeParams);
        rootPage.addView(searchRow, topMargin(ui, 12));

        // ── ردیف فیلتر هوشمند (chips) ──
        h.filterChipsHost = ui.column();
        // An empty column here; renderFilterChips clears and refills it on every render.
        rootPage.addView(h.filterChipsHost, topMargin(ui, 8));

        // ── قفسهٔ جزوه‌ها ──
        FrameLayout shelfFrame = new FrameLayout(ctx);
        // With clipping turned off, children of the frame may draw beyond its bounds instead of
        // being cut off.
        shelfFrame.setClipChildren(false);
        shelfFrame.setClipToPadding(false);
        LinearLayout shelf = ui.column();
        // Dark mode uses the theme's surface and line colors; light mode uses fixed colors. The
        // corner value 18 is passed either way.
        shelf.setBackground(SketchSurface.dashed(ctx,
                dark ? theme.surface : 0xC0FFFDF7,
                dark ? theme.line : 0xFF475570,
                18));
        // The 24 dp top padding, together with the 12 dp frame margin, leaves room at the top of
        // the dashed shelf for the header laid over it in the same frame.
        shelf.setPadding(ui.dp(11), ui.dp(24), ui.dp(11), ui.dp(14));
        FrameLayout.LayoutParams shelfFrameParams = new FrameLayout.LayoutParams(-1, -2);
        shelfFrameParams.topMargin = ui.dp(12);
        shelfFrame.addView(shelf, shelfFrameParams);

        LinearLayout shelfHeader = ui.row();
        shelfHeader.setGravity(Gravity.CENTER_VERTICAL);
        // An opaque background in the page color lets the header, drawn after the shelf, cover the
        // dashed border behind its title.
        shelfHeader.setBackgroundColor(dark ? theme.background : 0xFFFCF5E6);
        shelfHeader.setPadding(ui.dp(10), 0, ui.dp(10), ui.dp(2));
        LinearLayout shelfTitleCol = ui.column();
        TextView shelfTitle = ui.text("جزوه\u200cهای ذخیره شده", 14.5f, true);
        shelfTitle.setTextColor(ink);
        shelfTitle.setSingleLine(true);
        shelfTitleCol.addView(shelfTitle, new LinearLayout.LayoutParams(-2, -2));
        LinearLayout.LayoutParams shelfUnderParams = new LinearLayout.LayoutParams(ui.dp(112), ui.dp(7));
        shelfUnderParams.gravity = Gravity.RIGHT;
        shelfUnderParams.topMargin = ui.dp(1);
        shelfTitleCol.addView(SketchSurface.markerUnderline(ctx, 0xFFF3B84A), shelfUnderParams);
        shelfHeader.addView(shelfTitleCol);
        // Starts at zero. renderShelf writes the number of visible entries here, which can be
        // smaller than the total shown in the stats.
        TextView shelfCount = ui.text("۰ جزوه", 10.6f, true);
        shelfCount.setTextColor(dark ? 0xFFFFE4B5 : 0xFF8C2E0E);
        shelfCount.setBackground(SketchSurface.amberActive(ctx, theme, 9, 619));
        shelfCount.setPaddingRelative(ui.dp(8), ui.dp(3), ui.dp(8), ui.dp(3));
        LinearLayout.LayoutParams countParams = new LinearLayout.LayoutParams(-2, -2);
        countParams.setMarginStart(ui.dp(8));
        shelfHeader.addView(shelfCount, countParams);
        h.shelfCountPill = shelfCount;
        // Gravity TOP|RIGHT with a 16 dp right margin pins the header to the frame's top-right
        // corner. It is added after the shelf, so FrameLayout draws it on top.
        FrameLayout.LayoutParams headerParams = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.RIGHT);
        headerParams.rightMargin = ui.dp(16);
        shelfFrame.addView(shelfHeader, headerParams);

        h.shelfContainer = ui.column();
        // All card views go into this inner column. renderShelf can then clear it with
        // removeAllViews without touching the status text and more button that follow it in the
        // shelf.
        shelf.addView(h.shelfContainer, new LinearLayout.LayoutParams(-1, -2));

        h.shelfStatus = ui.text("", 12.2f, false);
        h.shelfStatus.setTextColor(theme.muted);
        h.shelfStatus.setGravity(Gravity.CENTER);
        // A polite live region makes accessibility services announce changes to this text without
        // interrupting speech already in progress.
        h.shelfStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        h.shelfStatus.setVisibility(View.GONE);
        shelf.addView(h.shelfStatus, topMargin(ui, 8));

        // Hidden until renderShelf sees hasMore in the snapshot; a tap calls loadMore.
        LinearLayout moreButton = buildHeroPill(ctx, ui, theme, Kind.CHEVRON_DOWN, "نمایش جزوه\u200cهای بیشتر", false, true,
                625, actions::loadMore);
        moreButton.setVisibility(View.GONE);
        h.moreButton = moreButton;
        shelf.addView(moreButton, topMargin(ui, 10));
        rootPage.addView(shelfFrame, topMargin(ui, 12));

        // ── کارت‌های تکمیلی: دو کارت هم‌ارتفاع در یک ردیف ──
        LinearLayout quickRow = ui.row();
        // Baseline alignment is off, and both cards use height -1 (MATCH_PARENT) with weight 1.
        // Each card takes half the width, and both end up the same height even when one
        // description wraps to two lines.
        quickRow.setBaselineAligned(false);
        // Calls the same createNewHandout callback as the primary hero pill.
        View notebookRow = buildQuickMiniCard(ctx, ui, theme, InkNotebook.Drawing.CHALK_GRAPH,
                "ضبط یا آپلود فایل کلاس", "تبدیل صوت، ویدیو و عکس تخته به جزوه",
                671, actions::createNewHandout);
        quickRow.addView(notebookRow, new LinearLayout.LayoutParams(0, -1, 1));

        View examRow = buildQuickMiniCard(ctx, ui, theme, InkNotebook.Drawing.QUIZ_CARDS,
                "فلش\u200cکارت، آزمون و ابزارها", "مرور فعال، پاورپوینت\u200cساز و گزارش آزمایشگاه",
                672, actions::openToolsTab);
        LinearLayout.LayoutParams examParams = new LinearLayout.LayoutParams(0, -1, 1);
        examParams.setMarginStart(ui.dp(10));
        quickRow.addView(examRow, examParams);
        rootPage.addView(quickRow, topMargin(ui, 14));

        // These handles are the only way to reach the changing views later; renderShelf must
        // receive this exact object.
        return h;
    }

    /** نرمال‌سازی جستجوی فارسی/عربی برای مقایسهٔ ساده با نام درس و عنوان جلسه. */
    static String normalizeQuery(String value) {
        // Used for the clear-button visibility, the empty-state and clear-chip checks, and the
        // cover keyword match, so all of them see text in the same normalized form.
        return FormulaBank.normalizePersian(value);
    }

    /**
     * Brings the toggle's label and icon in line with h.gridMode. The slot is emptied before the
     * new icon goes in, so repeated calls leave exactly one icon. A null h or null field is
     * skipped rather than causing a failure.
     */
    private static void syncModeToggle(Context ctx, Handles h, int ink) {
        if (h == null) return;
        if (h.modeToggleTv != null) h.modeToggleTv.setText(LessonText.display(h.gridMode ? "کارتی" : "لیستی"));
        if (h.modeIconSlot != null) {
            h.modeIconSlot.removeAllViews();
            h.modeIconSlot.addView(new JazveIcon(ctx, h.gridMode ? Kind.GRID : Kind.OUTLINE, ink),
                    new FrameLayout.LayoutParams(-1, -1));
        }
    }

    /**
     * Redraws every data-dependent part of the page from the snapshot. It returns at once if h or
     * its shelf container is null. Otherwise h must come from buildInto, because the stat views,
     * count pill, status line and more button are used without null checks. Each call replaces all
     * chips and shelf children, so it can follow any change without tracking what differed.
     */
    static void renderShelf(Context ctx,
                            JazveTheme theme,
                            Handles h,
                            ShelfSnapshot s,
                            DateFormat dateFmt,
                            Actions actions) {
        if (h == null || h.shelfContainer == null) return;
        JazveViews ui = new JazveViews(ctx, theme);
        boolean dark = theme.dark;
        int ink = dark ? theme.ink : 0xFF192A4C;

        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        // Width in dp from raw display metrics. The divisor is never below 1, so a density of zero
        // cannot divide by zero. For example, 1080 px at density 2.75 gives 392.7, rounded to 393
        // dp, which is not wide.
        int sw = Math.round(dm.widthPixels / Math.max(1f, dm.density));
        // 640 dp or more counts as wide and enables the two-column grid further down.
        h.isWide = sw >= 640;
        if (h.campusArt != null && h.campusArt.getLayoutParams() != null) {
            ViewGroup.LayoutParams artParams = h.campusArt.getLayoutParams();
            boolean shortLandscape = JazveScreen.of(ctx).isShortLandscape();
            int newW = ui.dp(shortLandscape ? 86 : h.isWide ? 148 : sw < 380 ? 74 : 92);
            int newH = ui.dp(shortLandscape ? 56 : h.isWide ? 96 : sw < 380 ? 54 : 66);
            // The params are written back only on a real size change, because setLayoutParams
            // requests a new layout pass even when the values are equal.
            if (artParams.width != newW || artParams.height != newH) {
                artParams.width = newW;
                artParams.height = newH;
                h.campusArt.setLayoutParams(artParams);
            }
        }

        // The stats always show counts for the whole archive from the snapshot, independent of the
        // current filter.
        h.statTotalTv.setText(SpiralUi.persianDigits(String.valueOf(s.totalAllCount)));
        h.statReadyTv.setText(SpiralUi.persianDigits(String.valueOf(s.readyAllCount)));
        h.statDraftTv.setText(SpiralUi.persianDigits(String.valueOf(s.draftAllCount)));
        h.statCoursesTv.setText(SpiralUi.persianDigits(String.valueOf(s.courseCount)));

        // The query is active only if something remains after normalization. The same flag later
        // helps decide the empty-state wording.
        boolean searchActive = !normalizeQuery(s.query).isEmpty();
        if (h.clearSearchBtn != null) h.clearSearchBtn.setVisibility(searchActive ? View.VISIBLE : View.GONE);

        // The snapshot decides the display mode; any value the toggle click left on the handles is
        // overwritten here.
        h.gridMode = s.gridMode;
        syncModeToggle(ctx, h, ink);

        if (h.termBanner != null) {
            // A label of only whitespace counts as no term, so the banner stays hidden and empty.
            boolean hasTerm = s.activeTermLabel != null && !s.activeTermLabel.trim().isEmpty();
            h.termBanner.setText(hasTerm ? LessonText.display("ترم فعال: " + s.activeTermLabel) : "");
            h.termBanner.setVisibility(hasTerm ? View.VISIBLE : View.GONE);
        }

        int visibleCount = s.visibleEntries.size();
        // Shows the size of this snapshot's visible list, for example 12 when the filters leave 12
        // of 40 handouts.
        h.shelfCountPill.setText(SpiralUi.persianDigits(visibleCount + " جزوه"));

        // Chips are rebuilt before the shelf, so their active states and counts come from the same
        // snapshot.
        renderFilterChips(ctx, ui, theme, h.filterChipsHost, s, actions);

        // Old cards are dropped before new ones are added. The status line is reset to hidden, and
        // the more button follows hasMore on every path, including the empty one.
        h.shelfContainer.removeAllViews();
        h.shelfStatus.setVisibility(View.GONE);
        h.moreButton.setVisibility(s.hasMore ? View.VISIBLE : View.GONE);

        // With no visible entries the shelf shows a single empty card. The list counts as filtered
        // when the ready filter is not 0, a course or term name is set, or the query is active.
        // That choice switches the message, and switches the button between clearing filters and
        // creating a handout.
        if (s.visibleEntries.isEmpty()) {
            boolean filtered = s.readyFilter != 0
                    || (s.activeCourseName != null && !s.activeCourseName.isEmpty())
                    || (s.activeTermLabel != null && !s.activeTermLabel.isEmpty())
                    || searchActive;
            h.shelfContainer.addView(buildEmptyCard(ctx, ui, theme, filtered, actions),
                    new LinearLayout.LayoutParams(-1, -2));
            return;
        }

        // The two-column grid is used only when grid mode is on and the screen is wide. Otherwise
        // grid mode falls back to one full card per row.
        if (s.gridMode && h.isWide) {
            // The loop steps by two and pairs index with index+1 in one row. With 5 entries, rows
            // start at 0, 2 and 4. The last row has one card, and an empty weighted view fills the
            // other half so that card keeps half the width instead of stretching.
            for (int index = 0; index < s.visibleEntries.size(); index += 2) {
                LinearLayout gridRow = ui.row();
                gridRow.setBaselineAligned(false);
                View cellA = buildHandoutCard(ctx, ui, theme, s.visibleEntries.get(index), index, dateFmt, actions);
                // Height -1 makes both cells fill the row height, so the shorter card stretches to
                // its neighbor's height.
                gridRow.addView(cellA, new LinearLayout.LayoutParams(0, -1, 1));
                if (index + 1 < s.visibleEntries.size()) {
                    View cellB = buildHandoutCard(ctx, ui, theme, s.visibleEntries.get(index + 1), index + 1, dateFmt, actions);
                    LinearLayout.LayoutParams cellBParams = new LinearLayout.LayoutParams(0, -1, 1);
                    cellBParams.setMarginStart(ui.dp(10));
                    gridRow.addView(cellB, cellBParams);
                } else {
                    View emptyPad = new View(ctx);
                    LinearLayout.LayoutParams emptyParams = new LinearLayout.LayoutParams(0, -1, 1);
                    emptyParams.setMarginStart(ui.dp(10));
                    gridRow.addView(emptyPad, emptyParams);
                }
                // The first row has no top margin; each later row gets 10 dp.
                h.shelfContainer.addView(gridRow, index == 0
                        ? new LinearLayout.LayoutParams(-1, -2) : topMargin(ui, 10));
                // The stagger step is the row number capped at 6. With 20 entries, rows 0 to 5 get
                // steps 0 to 5, and rows 6 to 9 all get 6.
                JazveMotion.staggerIn(gridRow, Math.min(index / 2, 6));
            }
            return;
        }

        // In narrow grid mode, full cards are stacked with 10 dp gaps; list mode uses compact rows
        // with 8 dp gaps. Neither path calls staggerIn.
        if (s.gridMode) {
            for (int index = 0; index < s.visibleEntries.size(); index++) {
                View card = buildHandoutCard(ctx, ui, theme, s.visibleEntries.get(index), index, dateFmt, actions);
                h.shelfContainer.addView(card, index == 0
                        ? new LinearLayout.LayoutParams(-1, -2) : topMargin(ui, 10));
            }
        } else {
            for (int index = 0; index < s.visibleEntries.size(); index++) {
                View listCard = buildCompactListCard(ctx, ui, theme, s.visibleEntries.get(index), index, dateFmt, actions);
                h.shelfContainer.addView(listCard, index == 0
                        ? new LinearLayout.LayoutParams(-1, -2) : topMargin(ui, 8));
            }
        }
    }

    /**
     * Replaces the chip row with a new horizontally scrolling one. The three status chips send
     * readyFilter values 0 (all), 1 (ready) and 2 (draft). Exactly the chip whose value equals
     * s.readyFilter is drawn active, and tapping a chip sends its value even when it is already
     * selected.
     */
    private static void renderFilterChips(Context ctx,
                                          JazveViews ui,
                                          JazveTheme theme,
                                          LinearLayout host,
                                          ShelfSnapshot s,
                                          Actions actions) {
        host.removeAllViews();
        HorizontalScrollView scroll = new HorizontalScrollView(ctx);
        // The scroll bar is hidden, so chips wider than the host scroll sideways without a visible
        // indicator.
        scroll.setHorizontalScrollBarEnabled(false);

        LinearLayout row = ui.row();
        row.setPadding(ui.dp(2), ui.dp(2), ui.dp(2), ui.dp(4));

        // Each status chip shows the whole-archive count for its group, not the number currently
        // visible.
        String allLabel = "همه (" + SpiralUi.persianDigits(String.valueOf(s.totalAllCount)) + ")";
        TextView chipAll = makeChip(ctx, ui, theme, allLabel, s.readyFilter == 0,
                631,
                () -> actions.onReadyFilterChanged(0));
        row.addView(chipAll);

        String readyLabel = "آماده مطالعه (" + SpiralUi.persianDigits(String.valueOf(s.readyAllCount)) + ")";
        TextView chipReady = makeChip(ctx, ui, theme, readyLabel, s.readyFilter == 1,
                632,
                () -> actions.onReadyFilterChanged(1));
        row.addView(chipReady, startGap(ui, 7));

        String draftLabel = "پیش\u200cنویس\u200cها (" + SpiralUi.persianDigits(String.valueOf(s.draftAllCount)) + ")";
        TextView chipDraft = makeChip(ctx, ui, theme, draftLabel, s.readyFilter == 2,
                633,
                () -> actions.onReadyFilterChanged(2));
        row.addView(chipDraft, startGap(ui, 7));

        // The course and term chips are active when their names are non-blank after trimming, and
        // then they show the chosen name. Both only open a picker through Actions; they never
        // change filters here.
        boolean courseActive = s.activeCourseName != null && !s.activeCourseName.trim().isEmpty();
        TextView chipCourse = makeChip(ctx, ui, theme,
                courseActive ? ("درس: " + s.activeCourseName + " ▾") : "انتخاب درس ▾",
                courseActive, 634, actions::openCoursePicker);
        row.addView(chipCourse, startGap(ui, 7));

        boolean termActive = s.activeTermLabel != null && !s.activeTermLabel.trim().isEmpty();
        TextView chipTerm = makeChip(ctx, ui, theme,
                termActive ? ("ترم: " + s.activeTermLabel + " ▾") : "ترم دانشگاه ▾",
                termActive, 635, actions::openTermsPicker);
        row.addView(chipTerm, startGap(ui, 7));

        // The clear chip appears only when something is filtered: a non-zero ready filter, an
        // active course or term, or a non-empty normalized query.
        boolean anyFilter = s.readyFilter != 0 || courseActive || termActive
                || !normalizeQuery(s.query).isEmpty();
        if (anyFilter) {
            TextView chipClear = makeChip(ctx, ui, theme, "حذف فیلتر ✕", false,
                    636, actions::clearAllFilters);
            // Set after makeChip returns, so this color replaces the inactive text color that
            // makeChip applied.
            chipClear.setTextColor(theme.dark ? 0xFFFFAE6B : 0xFFC3491B);
            row.addView(chipClear, startGap(ui, 7));
        }

        // The row goes inside the scroll view, and the scroll view fills the host width.
        scroll.addView(row);
        host.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Builds the full card used in grid mode. Tapping the card body opens the handout for reading.
     * The study, edit and more buttons are clickable children that take their own taps. index sets
     * the values passed to SketchSurface and picks the cover when no keyword matches.
     */
    private static View buildHandoutCard(Context ctx,
                                         JazveViews ui,
                                         JazveTheme theme,
                                         LessonArchive.Entry entry,
                                         int index,
                                         DateFormat dateFmt,
                                         Actions actions) {
        boolean dark = theme.dark;
        int ink = dark ? theme.ink : 0xFF192A4C;

        LinearLayout card = ui.column();
        // Each card passes 650 + index, so neighboring cards pass different values. Its other
        // backgrounds follow the same pattern with 660, 680, 690 and 700.
        card.setBackground(SketchSurface.card(ctx, theme, 16, 650 + index));
        card.setPaddingRelative(ui.dp(13), ui.dp(12), ui.dp(13), ui.dp(12));
        card.setFocusable(true);
        JazveMotion.attachTactilePress(card, 0.98f, true);
        card.setOnClickListener(v -> {
            JazveMotion.hapticTap(v);
            actions.openHandoutRead(entry);
        });

        LinearLayout cardTop = ui.row();
        cardTop.setGravity(Gravity.TOP);
        // The cover comes from keywords in course and session; index matters only when no keyword
        // matches.
        InkNotebook.Drawing cover = drawingForHandout(entry.course, entry.session, index);
        InkNotebook thumb = new InkNotebook(ui, cover, true);
        LinearLayout.LayoutParams thumbParams = new LinearLayout.LayoutParams(ui.dp(58), ui.dp(58));
        cardTop.addView(thumb, thumbParams);

        LinearLayout textCol = ui.column();
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1);
        textParams.setMarginStart(ui.dp(12));

        LinearLayout statusLine = ui.row();
        statusLine.setGravity(Gravity.CENTER_VERTICAL);
        TextView statusPill = ui.text(entry.ready ? "آماده مطالعه" : "پیش\u200cنویس", 10.2f, true);
        statusPill.setPaddingRelative(ui.dp(8), ui.dp(2), ui.dp(8), ui.dp(2));
        // Ready entries get a green pill from pillBox with a 1 dp border and 8 dp radius; drafts
        // use the amber SketchSurface background instead.
        if (entry.ready) {
            statusPill.setTextColor(dark ? 0xFF86EFAC : 0xFF166534);
            statusPill.setBackground(pillBox(
                    dark ? 0xFF143122 : 0xFFE6F6EC,
                    dark ? 0xFF2F7D50 : 0xFFA5D8B9,
                    ui.dp(1),
                    ui.dp(8)));
        } else {
            statusPill.setTextColor(dark ? 0xFFFFE4B5 : 0xFF8C2E0E);
            statusPill.setBackground(SketchSurface.amberActive(ctx, theme, 8, 660 + index));
        }
        statusLine.addView(statusPill);

        // createdAt goes to Date as milliseconds since the epoch. The caller's DateFormat formats
        // it, and the result passes through SpiralUi.persianDigits.
        String dateLabel = SpiralUi.persianDigits(dateFmt.format(new Date(entry.createdAt)));
        TextView dateText = ui.text(dateLabel, 10.4f, false);
        dateText.setTextColor(theme.muted);
        dateText.setSingleLine(true);
        dateText.setEllipsize(TextUtils.TruncateAt.END);
        statusLine.addView(dateText, startGap(ui, 8));
        textCol.addView(statusLine);

        // A null or blank course falls back to a fixed untitled label. Otherwise the trimmed name
        // is shown on up to two lines.
        String courseTitle = entry.course != null && !entry.course.trim().isEmpty()
                ? entry.course.trim() : "جزوه بدون عنوان";
        TextView cTitle = ui.text(courseTitle, 14.5f, true);
        cTitle.setTextColor(ink);
        cTitle.setGravity(Gravity.RIGHT);
        cTitle.setMaxLines(2);
        cTitle.setEllipsize(TextUtils.TruncateAt.END);
        cTitle.setLineSpacing(ui.dp(1), 1.08f);
        textCol.addView(cTitle, topMargin(ui, 5));

        // Without a session title, the subtitle is a fixed hint that differs for ready and draft
        // entries.
        String sessionSub = entry.session != null && !entry.session.trim().isEmpty()
                ? entry.session.trim()
                : (entry.ready ? "قابل مطالعه و ویرایش بصری" : "ناتمام · آماده ادامه ویرایش");
        TextView cSub = ui.text(sessionSub, 11.4f, false);
        cSub.setTextColor(theme.muted);
        cSub.setGravity(Gravity.RIGHT);
        cSub.setSingleLine(true);
        cSub.setEllipsize(TextUtils.TruncateAt.END);
        textCol.addView(cSub, topMargin(ui, 3));

        cardTop.addView(textCol, textParams);
        card.addView(cardTop);

        // ── فاصلهٔ پویا تا ردیف دکمه‌ها چسبیده به انتهای کارت بماند ──
        View dynamicSpacer = new View(ctx);
        // Height 0 with weight 1 gives this spacer all spare height in the card column. It grows
        // only when the card is taller than its content, as in a grid row stretched to its
        // neighbor's height. There it pushes the divider and buttons to the bottom.
        LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(1, 0, 1);
        card.addView(dynamicSpacer, spacerParams);

        View divider = new View(ctx);
        divider.setBackgroundColor(dark ? theme.line : 0xFFE5DAC4);
        // The divider is never thinner than one pixel, even if dp(1) rounds to 0.
        LinearLayout.LayoutParams divParams = new LinearLayout.LayoutParams(-1, Math.max(1, ui.dp(1)));
        divParams.topMargin = ui.dp(10);
        divParams.bottomMargin = ui.dp(9);
        card.addView(divider, divParams);

        LinearLayout actionRow = ui.row();
        actionRow.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout startBtn = ui.row();
        startBtn.setGravity(Gravity.CENTER);
        startBtn.setMinimumHeight(ui.dp(36));
        startBtn.setPaddingRelative(ui.dp(13), ui.dp(5), ui.dp(13), ui.dp(6));
        startBtn.setBackground(SketchSurface.ctaPill(ctx, theme, 11, 680 + index));
        JazveIcon sIcon = new JazveIcon(ctx, Kind.STUDY_BOOK, 0xFFFFFAF0);
        LinearLayout.LayoutParams sIconParams = new LinearLayout.LayoutParams(ui.dp(14), ui.dp(14));
        sIconParams.setMarginEnd(ui.dp(5));
        startBtn.addView(sIcon, sIconParams);
        TextView sLbl = ui.text("مطالعه", 11.6f, true);
        sLbl.setTextColor(0xFFFFFAF0);
        startBtn.addView(sLbl);
        JazveMotion.attachTactilePress(startBtn, 0.94f, true);
        // Performs the same read action as tapping the card body.
        startBtn.setOnClickListener(v -> {
            JazveMotion.hapticTap(v);
            actions.openHandoutRead(entry);
        });
        actionRow.addView(startBtn);

        LinearLayout editBtn = ui.row();
        editBtn.setGravity(Gravity.CENTER);
        editBtn.setMinimumHeight(ui.dp(36));
        editBtn.setPaddingRelative(ui.dp(11), ui.dp(5), ui.dp(11), ui.dp(6));
        editBtn.setBackground(SketchSurface.card(ctx, theme, 11, 690 + index));
        JazveIcon eIcon = new JazveIcon(ctx, Kind.EDIT, ink);
        LinearLayout.LayoutParams eIconParams = new LinearLayout.LayoutParams(ui.dp(14), ui.dp(14));
        eIconParams.setMarginEnd(ui.dp(5));
        editBtn.addView(eIcon, eIconParams);
        TextView eLbl = ui.text("ویرایش", 11.4f, true);
        eLbl.setTextColor(ink);
        editBtn.addView(eLbl);
        JazveMotion.attachTactilePress(editBtn, 0.94f, true);
        editBtn.setOnClickListener(v -> {
            JazveMotion.hapticTap(v);
            actions.openHandoutEdit(entry);
        });
        actionRow.addView(editBtn, startGap(ui, 7));

        // A zero-width weighted spacer takes the free width and pushes the more button to the far
        // end of the row.
        View flexSpacer = new View(ctx);
        flexSpacer.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1));
        actionRow.addView(flexSpacer);

        FrameLayout moreBtn = new FrameLayout(ctx);
        moreBtn.setBackground(SketchSurface.card(ctx, theme, 11, 700 + index));
        moreBtn.setFocusable(true);
        moreBtn.setContentDescription("گزینه\u200cهای بیشتر جزوه");
        JazveIcon moreIcon = new JazveIcon(ctx, Kind.MORE, ink);
        moreBtn.addView(moreIcon, new FrameLayout.LayoutParams(ui.dp(17), ui.dp(17), Gravity.CENTER));
        JazveMotion.attachTactilePress(moreBtn, 0.92f, true);
        moreBtn.setOnClickListener(v -> {
            JazveMotion.hapticTap(v);
            actions.openHandoutMore(entry);
        });
        // The more button is a fixed 36x36 dp touch target.
        actionRow.addView(moreBtn, new LinearLayout.LayoutParams(ui.dp(36), ui.dp(36)));
        card.addView(actionRow);
        return card;
    }

    /**
     * ردیف فشرده برای نمای لیستی.
     */
    private static View buildCompactListCard(Context ctx,
                                             JazveViews ui,
                                             JazveTheme theme,
                                             LessonArchive.Entry e,
                                             int index,
                                             DateFormat dateFmt,
                                             Actions actions) {
        // Builds one compact row for list mode: thumbnail, title and subtitle, then the edit and
        // more controls at the end. Tapping the row opens the handout for reading, while the edit
        // label and more button take their own taps. Backgrounds pass 720, 730 and 740 plus index.
        boolean dark = theme.dark;
        int ink = dark ? theme.ink : 0xFF192A4C;

        LinearLayout row = ui.row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackground(SketchSurface.card(ctx, theme, 15, 720 + index));
        row.setPaddingRelative(ui.dp(11), ui.dp(9), ui.dp(11), ui.dp(9));
        row.setFocusable(true);
        JazveMotion.attachTactilePress(row, 0.98f, true);
        row.setOnClickListener(v -> {
            JazveMotion.hapticTap(v);
            actions.openHandoutRead(e);
        });

        InkNotebook.Drawing cover = drawingForHandout(e.course, e.session, index);
        InkNotebook thumb = new InkNotebook(ui, cover, true);
        // The cover is chosen the same way as for full cards, but drawn at 46 dp instead of 58.
        row.addView(thumb, new LinearLayout.LayoutParams(ui.dp(46), ui.dp(46)));

        LinearLayout textCol = ui.column();
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1);
        // Margins on both sides keep the text clear of the thumbnail and the edit label, and
        // weight 1 gives it all remaining width.
        textParams.setMarginStart(ui.dp(10));
        textParams.setMarginEnd(ui.dp(8));

        TextView title = ui.text(e.course, 13.8f, true);
        title.setTextColor(ink);
        title.setGravity(Gravity.RIGHT);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        textCol.addView(title);

        // The subtitle joins the session title with a middle dot and the formatted date. When the
        // session is empty, the ready or draft label takes its place. For example, a draft with no
        // session shows the draft label, a dot, then the date.
        String sub = (e.session.isEmpty() ? (e.ready ? "آماده مطالعه" : "پیش\u200cنویس") : e.session)
                + " · " + SpiralUi.persianDigits(dateFmt.format(new Date(e.createdAt)));
        TextView subView = ui.text(sub, 11.0f, false);
        subView.setTextColor(theme.muted);
        subView.setGravity(Gravity.RIGHT);
        subView.setSingleLine(true);
        subView.setEllipsize(TextUtils.TruncateAt.END);
        textCol.addView(subView, topMargin(ui, 2));

        row.addView(textCol, textParams);

        // A plain TextView with a click listener and no press animation, unlike the full card's
        // edit button.
        TextView editBtn = ui.text("ویرایش", 11.0f, true);
        editBtn.setTextColor(ink);
        editBtn.setBackground(SketchSurface.amberActive(ctx, theme, 9, 730 + index));
        editBtn.setPaddingRelative(ui.dp(10), ui.dp(5), ui.dp(10), ui.dp(5));
        editBtn.setOnClickListener(v -> {
            JazveMotion.hapticTap(v);
            actions.openHandoutEdit(e);
        });
        row.addView(editBtn);

        FrameLayout moreBtn = new FrameLayout(ctx);
        moreBtn.setBackground(SketchSurface.card(ctx, theme, 9, 740 + index));
        JazveIcon moreIcon = new JazveIcon(ctx, Kind.MORE, ink);
        moreBtn.addView(moreIcon, new FrameLayout.LayoutParams(ui.dp(16), ui.dp(16), Gravity.CENTER));
        moreBtn.setOnClickListener(v -> {
            JazveMotion.hapticTap(v);
            actions.openHandoutMore(e);
        });
        LinearLayout.LayoutParams moreParams = new LinearLayout.LayoutParams(ui.dp(34), ui.dp(34));
        moreParams.setMarginStart(ui.dp(6));
        row.addView(moreBtn, moreParams);
        return row;
    }

    /**
     * Builds the single card shown when the visible list is empty. filtered switches the heading,
     * body text, icon and button action. With filters the button clears them all; without filters
     * it creates a new handout.
     */
    private static View buildEmptyCard(Context ctx,
                                       JazveViews ui,
                                       JazveTheme theme,
                                       boolean filtered,
                                       Actions actions) {
        LinearLayout wrap = ui.column();
        wrap.setGravity(Gravity.CENTER);
        wrap.setPadding(ui.dp(18), ui.dp(22), ui.dp(18), ui.dp(22));

        InkNotebook drawing = new InkNotebook(ui, InkNotebook.Drawing.LIB_HANDWRITTEN, false);
        wrap.addView(drawing, new LinearLayout.LayoutParams(ui.dp(86), ui.dp(86)));

        String heading = filtered ? "جزوه\u200cای با این فیلتر پیدا نشد" : "هنوز جزوه\u200cای ذخیره نکرده\u200cای";
        TextView title = ui.text(heading, 14.5f, true);
        title.setTextColor(theme.dark ? theme.ink : 0xFF192A4C);
        title.setGravity(Gravity.CENTER);
        wrap.addView(title, topMargin(ui, 8));

        String body = filtered
                ? "فیلتر را پاک کن یا عبارت کوتاه\u200cتری جستجو کن."
                : "از صدای کلاس، عکس تخته یا دفتر دستی اولین جزوه\u0654 خودت را بساز.";
        TextView desc = ui.text(body, 11.8f, false);
        desc.setTextColor(theme.muted);
        desc.setGravity(Gravity.CENTER);
        wrap.addView(desc, topMargin(ui, 4));

        // The button uses the primary pill style and the value 699 in both cases.
        LinearLayout cta = buildHeroPill(ctx, ui, theme, filtered ? Kind.GRID : Kind.PLUS,
                filtered ? "نمایش همه جزوه\u200cها" : "ساخت اولین جزوه", true, false,
                699,
                filtered ? actions::clearAllFilters : actions::createNewHandout);
        LinearLayout.LayoutParams ctaParams = new LinearLayout.LayoutParams(-2, -2);
        ctaParams.topMargin = ui.dp(12);
        wrap.addView(cta, ctaParams);
        return wrap;
    }

    /**
     * Builds one of the two bottom shortcut cards: a drawing, a one-line title and a description
     * of up to two lines. seed goes to the card background, and onTap runs after the haptic tap.
     */
    private static View buildQuickMiniCard(Context ctx,
                                           JazveViews ui,
                                           JazveTheme theme,
                                           InkNotebook.Drawing drawing,
                                           String title,
                                           String desc,
                                           int seed,
                                           Runnable onTap) {
        LinearLayout card = ui.row();
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setBackground(SketchSurface.card(ctx, theme, 16, seed));
        card.setPaddingRelative(ui.dp(12), ui.dp(11), ui.dp(12), ui.dp(11));
        card.setFocusable(true);
        JazveMotion.attachTactilePress(card, 0.97f, true);
        card.setOnClickListener(v -> {
            JazveMotion.hapticTap(v);
            onTap.run();
        });

        InkNotebook icon = new InkNotebook(ui, drawing, false);
        card.addView(icon, new LinearLayout.LayoutParams(ui.dp(54), ui.dp(46)));

        LinearLayout textCol = ui.column();
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1);
        textParams.setMarginStart(ui.dp(10));
        TextView cardTitle = ui.text(title, 13.0f, true);
        cardTitle.setTextColor(theme.dark ? theme.ink : 0xFF192A4C);
        cardTitle.setGravity(Gravity.RIGHT);
        cardTitle.setMaxLines(1);
        cardTitle.setEllipsize(TextUtils.TruncateAt.END);
        textCol.addView(cardTitle);

        TextView cardDesc = ui.text(desc, 10.8f, false);
        cardDesc.setTextColor(theme.muted);
        cardDesc.setGravity(Gravity.RIGHT);
        cardDesc.setMaxLines(2);
        cardDesc.setEllipsize(TextUtils.TruncateAt.END);
        textCol.addView(cardDesc, topMargin(ui, 2));
        card.addView(textCol, textParams);
        return card;
    }

    /** تصویر کاور هر جزوه بر اساس کلیدواژهٔ درس/مبحث. */
    private static InkNotebook.Drawing drawingForHandout(String course, String session, int salt) {
        // Tests the normalized "course session" text against keyword groups in a fixed order, and
        // the first group with any match wins. Text containing both "nano" and "thermo" gets
        // THERMO, because the thermal group is tested first. A null course or session counts as
        // empty. When nothing matches, salt picks one of six fallbacks by remainder: salt 7 gives
        // 7 % 6 = 1, which is THERMO.
        String n = normalizeQuery((course == null ? "" : course) + " " + (session == null ? "" : session));
        // Matching uses contains, so a keyword also matches any longer word that includes it.
        if (n.contains("حرارت") || n.contains("ترمو") || n.contains("دما") || n.contains("انرژی") || n.contains("thermo")) return InkNotebook.Drawing.THERMO;
        if (n.contains("نانو") || n.contains("فولرن") || n.contains("بلور") || n.contains("معدنی") || n.contains("پلیمر") || n.contains("nano")) return InkNotebook.Drawing.FULLERENE;
        if (n.contains("آلی") || n.contains("مولکول") || n.contains("سنتز") || n.contains("organic")) return InkNotebook.Drawing.MOLECULE;
        if (n.contains("دست") || n.contains("دستی") || n.contains("نوشته")) return InkNotebook.Drawing.LIB_HANDWRITTEN;
        if (n.contains("تجزیه") || n.contains("آزمایش") || n.contains("محلول") || n.contains("شیمی")) return InkNotebook.Drawing.FLASK;
        if (n.contains("مدار") || n.contains("برق") || n.contains("فیزیک") || n.contains("الکترو")) return InkNotebook.Drawing.CIRCUIT;
        if (n.contains("ریاضی") || n.contains("نمودار") || n.contains("آمار") || n.contains("معادلات")) return InkNotebook.Drawing.GRAPH;
        if (n.contains("حقوق") || n.contains("قانون")) return InkNotebook.Drawing.LIB_LAW;
        if (n.contains("روان") || n.contains("تربیتی")) return InkNotebook.Drawing.LIB_PSYCH;
        if (n.contains("حساب") || n.contains("مدیریت") || n.contains("اقتصاد")) return InkNotebook.Drawing.LIB_MGMT;
        if (n.contains("پزشک") || n.contains("دارو") || n.contains("زیست")) return InkNotebook.Drawing.LIB_MED;
        if (n.contains("ادبیات") || n.contains("تاریخ") || n.contains("اندیشه")) return InkNotebook.Drawing.LIB_HUMANITIES;
        InkNotebook.Drawing[] fallback = {
                InkNotebook.Drawing.LIB_HANDWRITTEN, InkNotebook.Drawing.THERMO, InkNotebook.Drawing.MOLECULE,
                InkNotebook.Drawing.FLASK, InkNotebook.Drawing.FULLERENE, InkNotebook.Drawing.GRAPH};
        // The callers shown pass the list index, so unmatched handouts next to each other get
        // different covers, cycling every six.
        return fallback[Math.abs(salt) % fallback.length];
    }

    /**
     * Adds one stat column with a number over a label and returns only the number view, which
     * renderShelf updates; the label never changes. Zero width with weight 1 makes the four cells
     * share the strip equally.
     */
    private static TextView addStatCell(JazveViews ui, JazveTheme theme, LinearLayout row, String num, String label) {
        LinearLayout col = ui.column();
        col.setGravity(Gravity.CENTER);
        TextView n = ui.text(num, 14f, true);
        n.setTextColor(theme.dark ? 0xFFFAD896 : 0xFF192A4C);
        n.setGravity(Gravity.CENTER);
        col.addView(n);
        TextView l = ui.text(label, 9.8f, false);
        l.setTextColor(theme.muted);
        l.setGravity(Gravity.CENTER);
        col.addView(l);
        row.addView(col, new LinearLayout.LayoutParams(0, -2, 1));
        return n;
    }

    /**
     * دکمهٔ قرصی هدر؛ عرض از محتوا.
     */
    private static LinearLayout buildHeroPill(Context ctx,
                                              JazveViews ui,
                                              JazveTheme theme,
                                              Kind icon,
                                              String text,
                                              boolean primary,
                                              boolean accentAmber,
                                              int seed,
                                              Runnable onTap) {
        LinearLayout pill = ui.row();
        pill.setGravity(Gravity.CENTER);
        pill.setMinimumHeight(ui.dp(40));
        pill.setPaddingRelative(ui.dp(11), ui.dp(7), ui.dp(11), ui.dp(7));

        // Style priority: primary wins over accentAmber when both are true. The chosen color goes
        // to both the icon and the label, so they always match.
        int color;
        if (primary) {
            pill.setBackground(SketchSurface.ctaPill(ctx, theme, 12, seed));
            color = 0xFFFFFAF0;
        } else if (accentAmber) {
            pill.setBackground(SketchSurface.amberActive(ctx, theme, 12, seed));
            color = theme.dark ? 0xFFFFE4B5 : 0xFF8C2E0E;
        } else {
            pill.setBackground(SketchSurface.card(ctx, theme, 12, seed));
            color = theme.dark ? theme.ink : 0xFF192A4C;
        }

        JazveIcon iconView = new JazveIcon(ctx, icon, color);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(ui.dp(15), ui.dp(15));
        iconParams.setMarginEnd(ui.dp(5));
        pill.addView(iconView, iconParams);

        TextView lbl = ui.text(text, 11.4f, true);
        lbl.setTextColor(color);
        // Single line with an end ellipsis, so a narrow weighted pill truncates its label instead
        // of growing taller.
        lbl.setSingleLine(true);
        lbl.setEllipsize(TextUtils.TruncateAt.END);
        pill.addView(lbl);

        JazveMotion.attachTactilePress(pill, 0.94f, true);
        pill.setOnClickListener(v -> {
            JazveMotion.hapticTap(v);
            onTap.run();
        });
        return pill;
    }

    /**
     * Builds one filter chip. Active chips use the amber background with seed as given; inactive
     * chips use the card background with seed + 25. For example, the all chip passes 631 when
     * active and 656 when not. The text color follows the same active flag.
     */
    private static TextView makeChip(Context ctx,
                                     JazveViews ui,
                                     JazveTheme theme,
                                     String label,
                                     boolean active,
                                     int seed,
                                     Runnable onTap) {
        TextView chip = ui.text(label, 11.8f, true);
        chip.setPaddingRelative(ui.dp(12), ui.dp(6), ui.dp(12), ui.dp(6));
        chip.setTextColor(active
                ? (theme.dark ? 0xFFFFE4B5 : 0xFF8C2E0E)
                : (theme.dark ? theme.muted : 0xFF3E4C63));
        chip.setBackground(active
                ? SketchSurface.amberActive(ctx, theme, 12, seed)
                : SketchSurface.card(ctx, theme, 12, seed + 25));
        JazveMotion.attachTactilePress(chip, 0.94f, true);
        chip.setOnClickListener(v -> {
            JazveMotion.hapticTap(v);
            onTap.run();
        });
        return chip;
    }

    /**
     * Builds a rounded rectangle, used here for the ready status pill. The border is drawn only
     * when its color is not 0 and its width is positive. Width and radius are in pixels, so
     * callers convert with ui.dp first.
     */
    private static GradientDrawable pillBox(int fill, int border, int strokeWidth, int radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        if (border != 0 && strokeWidth > 0) shape.setStroke(strokeWidth, border);
        shape.setCornerRadius(radius);
        return shape;
    }

    /**
     * Params for stacking in a vertical column: full width (-1, MATCH_PARENT), content height (-2,
     * WRAP_CONTENT) and a top margin converted from dp.
     */
    private static LinearLayout.LayoutParams topMargin(JazveViews ui, int dp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = ui.dp(dp);
        return params;
    }

    /**
     * Params for the next item in a row: wrap-content size with a start margin. The margin follows
     * the layout direction, so it lands on the right side in right-to-left layouts.
     */
    private static LinearLayout.LayoutParams startGap(JazveViews ui, int dp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.setMarginStart(ui.dp(dp));
        return params;
    }

    /**
     * Zero width plus weight makes the pill's width come from its share of the row rather than
     * from its content. The start margin is left off for the first pill in a row.
     */
    private static LinearLayout.LayoutParams weightedPillLp(JazveViews ui, float weight, boolean addStartMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, weight);
        if (addStartMargin) params.setMarginStart(ui.dp(8));
        return params;
    }

    /** اسنپ‌شات کاری که کنترلر برای یک رندر تحویل می‌دهد. */
    static final class ShelfSnapshot {
        /**
         * The list the shelf draws, in order. The three all-count fields describe the whole
         * archive and feed the stats and chip labels instead.
         */
        List<LessonArchive.Entry> visibleEntries = new ArrayList<>();
        int totalAllCount;
        int readyAllCount;
        int draftAllCount;
        /**
         * 0 means all, 1 ready only and 2 drafts only, matching the three status chips.
         */
        int readyFilter;
        String activeCourseName = "";
        String activeTermLabel = "";
        String query = "";
        /**
         * Defaults to true, so a snapshot that never sets it renders in grid mode.
         */
        boolean gridMode = true;
        /**
         * True shows the load-more button under the shelf.
         */
        boolean hasMore;
        int courseCount;
    }

    /** هندل‌های ویوهای استاتیک صفحه. */
    static final class Handles {
        /**
         * Filled by buildInto. renderShelf reads most of these fields without null checks, so
         * every one of them must be set.
         */
        LinearLayout shelfContainer;
        TextView statTotalTv;
        TextView statReadyTv;
        TextView statDraftTv;
        TextView statCoursesTv;
        TextView clearSearchBtn;
        TextView termBanner;
        TextView shelfCountPill;
        FrameLayout modeIconSlot;
        TextView modeToggleTv;
        EditText searchInput;
        LinearLayout filterChipsHost;
        TextView shelfStatus;
        View moreButton;
        /**
         * Mirrors the display mode: the toggle click flips it, and every render overwrites it from
         * the snapshot.
         */
        boolean gridMode = true;
        View campusArt;
        /**
         * Written by buildInto from JazveScreen, and again by renderShelf from display metrics
         * with the 640 dp threshold.
         */
        boolean isWide = false;
    }

    /** کال‌بک‌های رویدادهای صفحه. */
    interface Actions {
        /**
         * Wired to the primary hero pill, the first quick card and the empty-state button when
         * nothing is filtered.
         */
        void createNewHandout();

        void startManualHandout();

        void openAcademicVault();

        /**
         * Receives 0, 1 or 2 from the status chips.
         */
        void onReadyFilterChanged(int filter);

        void openHandoutRead(LessonArchive.Entry entry);

        void openHandoutEdit(LessonArchive.Entry entry);

        void openHandoutMore(LessonArchive.Entry entry);

        /**
         * Called from the more button under the shelf.
         */
        void loadMore();

        /**
         * Called from the clear chip, and from the empty-state button when filters are active.
         */
        void clearAllFilters();

        /**
         * Receives the value after the flip; the controller must carry it into the next snapshot.
         */
        void onGridModeToggled(boolean gridMode);

        void openCoursePicker();

        void openTermsPicker();

        void openToolsTab();
    }
}
