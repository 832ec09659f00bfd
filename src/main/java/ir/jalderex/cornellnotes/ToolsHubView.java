/*
 * Builds the tools hub screen by clearing a caller-supplied vertical panel and refilling it with
 * freshly created views. renderInto drives everything: it reads screen metrics, adds an optional
 * intro line, a hero card for the active handout, a creation section with a visual editor
 * spotlight and four tiles, a study section, and a row of optional assistant tiles gated by State.
 * Every card's click listener plays a haptic tap and then calls exactly one Actions callback, so
 * the caller owns all navigation. The builders share only the JazveViews and JazveTheme instances
 * created in renderInto, and no view is kept between renders.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Static-only holder with a private constructor; every builder returns a new view tree and keeps
 * no reference to it, so calling renderInto again rebuilds the whole hub from State.
 */
final class ToolsHubView {
    private ToolsHubView() {
    }

    /**
     * Plain data read once per renderInto call; changing a field has no effect on views already
     * built until the caller renders again.
     */
    static final class State {
        /**
         * Chooses between the two hero layouts: view, edit and change pills when true, or pick and
         * new-handout pills when false.
         */
        boolean hasActiveHandout;
        /**
         * Trimmed before display; null, empty or whitespace-only titles fall back to a fixed
         * placeholder rather than showing a blank line.
         */
        String activeTitle = "";
        /**
         * Shown as the hero subtitle when non-blank after trimming, otherwise a default hint
         * sentence replaces it.
         */
        String activeSession = "";
        /**
         * Drives the small count badge, which appears only when a handout is active and this is
         * above zero.
         */
        int activePageCount;
        /**
         * The three show flags together decide whether the supplementary assistant section is
         * built at all; if all are false, neither its title nor its row is added.
         */
        boolean showHomework;
        boolean showPaper;
        boolean showPodcast;
    }

    /**
     * Callbacks the hub hands to its click listeners through method references; each tap invokes
     * exactly one of these after the haptic tap, and the hub does no navigation itself.
     */
    interface Actions {
        void openActiveHandout();

        void editActiveHandout();

        void startManualHandout();

        void pickHandout();

        void openVisualEditor();

        void openFormulas();

        void openPowerPoint();

        void openExcel();

        void openLabReport();

        void openHomeworkSolver();

        void openPaperStudio();

        void openPodcast();

        void openExam();

        void openFlashcards();

        void openAskHandout();

        void openMindMap();

        void openQuickReview();

        void openAcademicVault();
    }

    /**
     * Assumes panel is a vertical LinearLayout, since children are added with LinearLayout
     * top-margin params; State and Actions must be non-null because their fields and methods are
     * dereferenced directly.
     */
    static void renderInto(
            Context context,
            JazveTheme theme,
            LinearLayout panel,
            State state,
            Actions actions
    ) {
        // Clearing first makes renderInto safe to call repeatedly with the same panel; without it
        // every render would append a second copy of the hub.
        panel.removeAllViews();
        JazveViews views = new JazveViews(context, theme);
        JazveScreen screen = JazveScreen.of(context);
        // Short landscape screens drop the intro line and shrink several section gaps (for example
        // 12dp instead of 18dp before the section titles) so more cards fit vertically.
        boolean compact = screen.isShortLandscape();

        panel.setPaddingRelative(
                views.dp(screen.pagePadHDp()),
                views.dp(screen.pagePadTopDp()),
                views.dp(screen.pagePadHDp()),
                views.dp(screen.pagePadBottomDp(true))
        );

        // Intro text is centred and muted, unlike the right-aligned section titles below it.
        if (!compact) {
            TextView intro = views.text("میز ابزار ساخت، ویرایش بصری و مرور هوشمند درس ها", 12f, false);
            intro.setTextColor(theme.muted);
            intro.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams introParams =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            introParams.bottomMargin = views.dp(10);
            panel.addView(intro, introParams);
        }

        // The hero card is always added first after the optional intro, with only a 2dp gap.
        panel.addView(buildActiveHeroCard(context, views, theme, state, actions),
                topMargin(views, 2));

        panel.addView(buildSectionTitle(context, views, theme, "ساخت، ویرایش و ارائه", 118),
                topMargin(views, compact ? 12 : 18));

        // The spotlight card sits directly under the creation section title and opens the visual
        // editor, separate from the four tiles that follow.
        panel.addView(buildVisualEditorSpotlight(context, views, theme, actions),
                topMargin(views, compact ? 7 : 10));

        // The four creation tiles are built once before the width check so the same instances can
        // be placed in either the single-row or the two-row layout; the numbers 101 to 104 are
        // passed through as paper seeds to the tile background.
        View formulaTile = buildBentoTile(
                context, views, theme,
                JazveIcon.Kind.FORMULA_FX,
                theme.dark ? 0xFF362D1D : 0xFFFCECC8,
                theme.dark ? 0xFFFAD896 : 0xFF8A4F10,
                "فرمول و محاسبه",
                "بانک فرمول های علمی و ماشین حساب ۱۱ رشته",
                101,
                actions::openFormulas
        );
        View slidesTile = buildBentoTile(
                context, views, theme,
                JazveIcon.Kind.SLIDES,
                theme.dark ? 0xFF3A241E : 0xFFFADFD5,
                theme.dark ? 0xFFFF9B76 : 0xFFC3491B,
                "پاورپوینت ساز",
                "تبدیل جزوه به اسلاید آماده ارائه",
                102,
                actions::openPowerPoint
        );
        View excelTile = buildBentoTile(
                context, views, theme,
                JazveIcon.Kind.GRID,
                theme.dark ? 0xFF1E3329 : 0xFFDFF0E5,
                theme.dark ? 0xFF7FD9A8 : 0xFF236146,
                "اکسل ساز",
                "جدول داده، فرمول و نمودار علمی",
                103,
                actions::openExcel
        );
        View labTile = buildBentoTile(
                context, views, theme,
                JazveIcon.Kind.FLASK,
                theme.dark ? 0xFF1F2D40 : 0xFFDFEBF8,
                theme.dark ? 0xFF89B8F5 : 0xFF235392,
                "گزارش کار آزمایشگاه",
                "هدف، روش کار، محاسبات و نتیجه گیری",
                104,
                actions::openLabReport
        );

        // Despite its name, radius holds the screen width in dp and is used only for the layout
        // threshold below.
        int radius = screen.widthDp;
        // At 680dp or wider all four tiles share one row as quarters; otherwise they form a 2x2
        // grid. For example, a 720dp tablet gets one row of four, while a 411dp phone gets two
        // rows of two.
        if (radius >= 680) {
            LinearLayout row = views.row();
            // Only the first tile in each row omits the start margin, so gaps appear between tiles
            // and never before the first one.
            row.addView(formulaTile, halfWeight(views, false));
            row.addView(slidesTile, halfWeight(views, true));
            row.addView(excelTile, halfWeight(views, true));
            row.addView(labTile, halfWeight(views, true));
            panel.addView(row, topMargin(views, compact ? 7 : 9));
        } else {
            // The narrow layout always uses a 9dp gap, even in compact mode, unlike the wide
            // branch which tightens to 7dp.
            LinearLayout row = views.row();
            row.addView(formulaTile, halfWeight(views, false));
            row.addView(slidesTile, halfWeight(views, true));
            panel.addView(row, topMargin(views, 9));
            LinearLayout secondRow = views.row();
            secondRow.addView(excelTile, halfWeight(views, false));
            secondRow.addView(labTile, halfWeight(views, true));
            panel.addView(secondRow, topMargin(views, 9));
        }

        // The study section is a self-contained framed block; see buildStudyDeskSection for how
        // its floating title overlaps the border.
        panel.addView(buildStudyDeskSection(context, views, theme, state, actions),
                topMargin(views, compact ? 12 : 18));

        // The section title and row are added together, so the title never appears above an empty
        // row.
        if (state.showHomework || state.showPaper || state.showPodcast) {
            panel.addView(buildSectionTitle(context, views, theme, "دستیارهای تکمیلی درس", 122), topMargin(views, 18));
            LinearLayout row = views.row();
            // count tracks how many tiles came before, so each later tile knows whether it needs a
            // leading margin.
            int count = 0;
            if (state.showHomework) {
                count++;
                row.addView(buildBentoTile(
                        context, views, theme,
                        JazveIcon.Kind.EDIT,
                        theme.dark ? 0xFF352C1D : 0xFFF6EFE2,
                        theme.dark ? 0xFFFAD896 : 0xFF6B4C1D,
                        "حل تمرین و مسئله",
                        "حل گام\u200cبه\u200cگام تمرین و نمونه سوال",
                        121,
                        actions::openHomeworkSolver
                ), halfWeight(views, false));
            }
            // count is incremented before the margin check, so with homework shown count becomes 2
            // and the margin applies; with homework hidden it is 1 and the paper tile starts
            // flush.
            if (state.showPaper) {
                count++;
                row.addView(buildBentoTile(
                        context, views, theme,
                        JazveIcon.Kind.OUTLINE,
                        theme.dark ? 0xFF2D243C : 0xFFEFEBF6,
                        theme.dark ? 0xFFC5A8F5 : 0xFF49326E,
                        "سمینار و مقاله علمی",
                        "نقد، خلاصه و اسلاید مقاله PDF",
                        122,
                        actions::openPaperStudio
                ), halfWeight(views, count > 1));
            }
            // The podcast tile does not increment count and takes a margin when any earlier tile
            // exists. With only podcast shown, count is 0 and it fills the row alone; with
            // homework and podcast, count is 1 and a 9dp gap separates them.
            if (state.showPodcast) {
                row.addView(buildBentoTile(
                        context, views, theme,
                        JazveIcon.Kind.WAVE,
                        theme.dark ? 0xFF1F2E3E : 0xFFE9F0F6,
                        theme.dark ? 0xFF8CC4F5 : 0xFF1C4366,
                        "پادکست کلاسی",
                        "تبدیل جزوه به گفتگوی صوتی",
                        123,
                        actions::openPodcast
                ), halfWeight(views, count > 0));
            }
            // Each visible tile has weight 1, so one, two or three tiles split the full row width
            // equally.
            panel.addView(row, topMargin(views, 10));
        }
    }

    /**
     * Builds the top card: a badge row, title and subtitle on the right with a notebook
     * illustration beside them, then a row of action pills whose set and layout depend on
     * hasActiveHandout and screen width.
     */
    private static View buildActiveHeroCard(
            Context context,
            JazveViews views,
            JazveTheme theme,
            State state,
            Actions actions
    ) {
        LinearLayout hero = views.column();
        hero.setBackground(SketchSurface.heroSketch(context, theme));
        hero.setPaddingRelative(views.dp(14), views.dp(13), views.dp(12), views.dp(14));

        LinearLayout top = views.row();
        top.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout textCol = views.column();
        LinearLayout badgeRow = views.row();
        badgeRow.setGravity(Gravity.CENTER_VERTICAL);
        // The badge colours are fixed hex values rather than theme fields, so the badge looks the
        // same in dark and light themes.
        TextView badge = views.text(state.hasActiveHandout ? "جزوه فعال" : "آماده شروع", 10.5f, true);
        badge.setTextColor(0xFF192A4C);
        badge.setBackground(roundedFill(0xFFFAD896, views.dp(8)));
        badge.setPaddingRelative(views.dp(9), views.dp(2), views.dp(9), views.dp(2));
        badgeRow.addView(badge, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The count badge is added after the status badge in the same row, with a 6dp start gap;
        // its number passes through SpiralUi.persianDigits after concatenation, so the whole
        // string, not only the digits, is handed to that method.
        if (state.hasActiveHandout && state.activePageCount > 0) {
            TextView count = views.text(
                    SpiralUi.persianDigits(state.activePageCount + " فصل"),
                    10.2f,
                    true
            );
            count.setTextColor(theme.dark ? theme.muted : 0xFF566276);
            count.setBackground(views.bordered(
                    theme.dark ? theme.raised : 0xFFF7F1E2,
                    theme.dark ? theme.line : 0xFFD9CEB8,
                    1f,
                    8
            ));
            count.setPaddingRelative(views.dp(8), views.dp(2), views.dp(8), views.dp(2));
            LinearLayout.LayoutParams countParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            countParams.setMarginStart(views.dp(6));
            badgeRow.addView(count, countParams);
        }
        textCol.addView(badgeRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Three cases: no active handout shows a fixed message; an active handout with a blank or
        // null title shows a generic placeholder; otherwise the trimmed title is shown, capped at
        // two lines with an end ellipsis.
        TextView title = views.text(
                state.hasActiveHandout
                        ? (state.activeTitle == null || state.activeTitle.trim().isEmpty()
                        ? "جزوه انتخاب\u200cشده"
                        : state.activeTitle.trim())
                        : "جزوه\u200cای انتخاب نشده است",
                16f,
                true
        );
        title.setTextColor(theme.dark ? theme.ink : 0xFF192A4C);
        title.setGravity(Gravity.RIGHT);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setLineSpacing(views.dp(1), 1.08f);
        textCol.addView(title, topMargin(views, 6));

        // Follows the same three-way fallback as the title, using activeSession instead of
        // activeTitle.
        TextView subtitle = views.text(
                state.hasActiveHandout
                        ? (state.activeSession == null || state.activeSession.trim().isEmpty()
                        ? "ابزارهای مرور، آزمون و خروجی روی این جزوه اجرا می\u200cشوند"
                        : state.activeSession.trim())
                        : "یک جزوه ذخیره شده انتخاب کن یا جزوه جدید بساز",
                11.5f,
                false
        );
        subtitle.setTextColor(theme.muted);
        subtitle.setGravity(Gravity.RIGHT);
        subtitle.setMaxLines(2);
        subtitle.setEllipsize(TextUtils.TruncateAt.END);
        textCol.addView(subtitle, topMargin(views, 2));
        // Zero width with weight 1 lets the text column take all space left after the fixed 74dp
        // illustration and its 8dp margin.
        top.addView(textCol, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        InkNotebook notebook = new InkNotebook(views, InkNotebook.Drawing.NOTEBOOK);
        LinearLayout.LayoutParams notebookParams = new LinearLayout.LayoutParams(
                views.dp(74), views.dp(76));
        notebookParams.setMarginStart(views.dp(8));
        top.addView(notebook, notebookParams);
        hero.addView(top, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // This width is computed from DisplayMetrics directly rather than from JazveScreen, and
        // Math.max keeps the divisor at least 1. Example: 1080 px at density 2.75 gives 392.7,
        // rounded to 393dp, which is under 410.
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int screenWidthDp = Math.round(displayMetrics.widthPixels / Math.max(1f, displayMetrics.density));
        // Only the active-handout layout, which has three pills, switches on narrow screens; the
        // two-pill layout without a handout never does.
        boolean compactActions = state.hasActiveHandout && screenWidthDp < 410;

        // In this case the primary view pill takes a full row, and edit and change split a second
        // row with equal weight 1.
        if (compactActions) {
            // CTA پهن بالا؛ «ویرایش / تغییر» پایین — تا تقسیم ۳-ستونی روی گوشی باریک له نشود
            hero.addView(heroPill(context, views, theme,
                            JazveIcon.Kind.STUDY_BOOK, "مشاهده جزوه", true, false, actions::openActiveHandout),
                    topMargin(views, 10));
            LinearLayout actionRow = views.row();
            actionRow.setGravity(Gravity.CENTER_VERTICAL);
            actionRow.addView(heroPill(context, views, theme,
                            JazveIcon.Kind.EDIT, "ویرایش جزوه", false, true, actions::editActiveHandout),
                    pillWeight(views, 1f, false));
            actionRow.addView(heroPill(context, views, theme,
                            JazveIcon.Kind.CHEVRON_DOWN, "تغییر جزوه", false, false, actions::pickHandout),
                    pillWeight(views, 1f, true));
            hero.addView(actionRow, topMargin(views, 7));
        } else {
            // Wide enough screens keep every pill in one row, with unequal weights of 1.12, 1.05
            // and 0.95, so the primary pill gets the largest share.
            LinearLayout actionRow = views.row();
            actionRow.setGravity(Gravity.CENTER_VERTICAL);
            // Without a handout the pills switch to picking a saved handout (primary) or starting
            // a manual one (warm), both weighted 1.
            if (state.hasActiveHandout) {
                actionRow.addView(heroPill(context, views, theme,
                                JazveIcon.Kind.STUDY_BOOK, "مشاهده جزوه", true, false, actions::openActiveHandout),
                        pillWeight(views, 1.12f, false));
                actionRow.addView(heroPill(context, views, theme,
                                JazveIcon.Kind.EDIT, "ویرایش جزوه", false, true, actions::editActiveHandout),
                        pillWeight(views, 1.05f, true));
                actionRow.addView(heroPill(context, views, theme,
                                JazveIcon.Kind.CHEVRON_DOWN, "تغییر جزوه", false, false, actions::pickHandout),
                        pillWeight(views, 0.95f, true));
            } else {
                actionRow.addView(heroPill(context, views, theme,
                                JazveIcon.Kind.FOLDER_OPEN, "انتخاب جزوه", true, false, actions::pickHandout),
                        pillWeight(views, 1f, false));
                actionRow.addView(heroPill(context, views, theme,
                                JazveIcon.Kind.PLUS, "دفتر جزوه جدید", false, true, actions::startManualHandout),
                        pillWeight(views, 1f, true));
            }
            hero.addView(actionRow, topMargin(views, 11));
        }
        return hero;
    }

    /**
     * Builds the single horizontal card that opens the visual editor: badge row, title and
     * two-line subtitle on the right, and a 76dp graph illustration on the left.
     */
    private static View buildVisualEditorSpotlight(
            Context context,
            JazveViews views,
            JazveTheme theme,
            Actions actions
    ) {
        LinearLayout card = views.row();
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setBackground(new SketchSurface(
                context,
                theme.dark ? 0xFF28231A : 0xFFFDF5E2,
                theme.dark ? 0xFFC59B54 : 0xFF192A4C,
                1.55f,
                18,
                !theme.dark,
                SketchSurface.Style.CARD
        ));
        card.setPaddingRelative(views.dp(14), views.dp(13), views.dp(12), views.dp(13));
        // Focusable so the card can be reached by keyboard or D-pad as well as by touch.
        card.setFocusable(true);

        LinearLayout copy = views.column();
        LinearLayout badgeRow = views.row();
        badgeRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView livePill = views.text("دفتر جزوه", 10f, true);
        livePill.setTextColor(Color.WHITE);
        livePill.setBackground(roundedFill(theme.dark ? theme.accent : 0xFFC3491B, views.dp(8)));
        livePill.setPaddingRelative(views.dp(8), views.dp(2), views.dp(8), views.dp(2));
        badgeRow.addView(livePill, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView hint = views.text("نگارش کرنل، فرمول و رسم", 10f, true);
        hint.setTextColor(theme.dark ? 0xFFFAD896 : 0xFF8A4F10);
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hintParams.setMarginStart(views.dp(8));
        badgeRow.addView(hint, hintParams);
        copy.addView(badgeRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView title = views.text("دفتر جزوه\u200cنگار هوشمند", 15f, true);
        title.setTextColor(theme.dark ? theme.ink : 0xFF192A4C);
        title.setGravity(Gravity.RIGHT);
        copy.addView(title, topMargin(views, 6));

        TextView subtitle = views.text(
                "شروع روان روی برگه کرنل تمیز — تایپ، فرمول زنده، جدول و رسم شکل در یک صفحه",
                11.4f,
                false
        );
        subtitle.setTextColor(theme.muted);
        subtitle.setGravity(Gravity.RIGHT);
        subtitle.setMaxLines(2);
        subtitle.setEllipsize(TextUtils.TruncateAt.END);
        subtitle.setLineSpacing(views.dp(1), 1.15f);
        copy.addView(subtitle, topMargin(views, 3));

        card.addView(copy, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        InkNotebook miniBoard = new InkNotebook(views, InkNotebook.Drawing.GRAPH);
        LinearLayout.LayoutParams boardParams = new LinearLayout.LayoutParams(views.dp(76), views.dp(76));
        boardParams.setMarginStart(views.dp(8));
        card.addView(miniBoard, boardParams);

        // Press feedback is attached before the click listener; the tap plays a haptic pulse and
        // then calls openVisualEditor.
        JazveMotion.attachTactilePress(card, 0.97f, true);
        card.setOnClickListener(v -> {
            JazveMotion.hapticTap(v);
            actions.openVisualEditor();
        });
        return card;
    }

    /**
     * Returns a FrameLayout with two children, so the title can float over the panel's top border
     * instead of sitting inside it.
     */
    private static View buildStudyDeskSection(
            Context context,
            JazveViews views,
            JazveTheme theme,
            State state,
            Actions actions
    ) {
        // Clipping is turned off so the overlapping title and its underline are not cut at the
        // frame or padding edges.
        FrameLayout wrap = new FrameLayout(context);
        wrap.setClipChildren(false);
        wrap.setClipToPadding(false);

        LinearLayout panel = views.column();
        panel.setBackground(SketchSurface.dashed(
                context,
                theme.dark ? theme.surface : 0xC6FFFDF7,
                theme.dark ? theme.line : 0xFF475570,
                18
        ));
        // The 24dp top padding leaves room for the floating title that overlaps the panel's top
        // edge, so the first grid row is not covered.
        panel.setPadding(views.dp(11), views.dp(24), views.dp(11), views.dp(13));

        // The 12dp top margin pushes the dashed panel down, while the title stays at the frame's
        // top, so the title straddles the border.
        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        panelParams.topMargin = views.dp(12);
        wrap.addView(panel, panelParams);

        // Added after the panel, so FrameLayout draws it on top; its solid background covers the
        // stretch of dashed border behind the text.
        LinearLayout title = views.column();
        title.setBackgroundColor(theme.dark ? theme.background : 0xFFFCF5E6);
        title.setPadding(views.dp(10), 0, views.dp(10), views.dp(2));
        TextView centerTitle = views.text("مطالعه و شب امتحان", 14.5f, true);
        centerTitle.setTextColor(theme.dark ? theme.ink : 0xFF192A4C);
        centerTitle.setGravity(Gravity.RIGHT);
        centerTitle.setSingleLine(true);
        title.addView(centerTitle, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The marker underline is 122dp wide and right-aligned to sit under the right-aligned
        // title text.
        LinearLayout.LayoutParams markerParams = new LinearLayout.LayoutParams(views.dp(122), views.dp(7));
        markerParams.gravity = Gravity.RIGHT;
        markerParams.topMargin = views.dp(1);
        title.addView(SketchSurface.markerUnderline(context, 0xFFF3B84A), markerParams);
        // Gravity uses absolute RIGHT with a 16dp right margin, so the title stays on the physical
        // right edge regardless of layout direction.
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.RIGHT);
        titleParams.rightMargin = views.dp(16);
        wrap.addView(title, titleParams);

        // The top row uses the larger illustrated cards, while the middle and bottom rows use
        // standard bento tiles; each row has two half-width children.
        LinearLayout topGrid = views.row();
        topGrid.addView(buildIllustratedStudyCard(
                context, views, theme,
                InkNotebook.Drawing.CARDS,
                theme.dark ? 0xFF2D2518 : 0xFFFFF7E2,
                "فلش\u200cکارت هوشمند",
                "مرور فعال نکات و فرمول\u200cها",
                actions::openFlashcards
        ), halfWeight(views, false));
        topGrid.addView(buildIllustratedStudyCard(
                context, views, theme,
                InkNotebook.Drawing.QUIZ_CARDS,
                theme.dark ? 0xFF30211C : 0xFFFDF0E8,
                "آزمون تمرینی",
                "شبیه\u200cساز امتحان تستی و تشریحی",
                actions::openExam
        ), halfWeight(views, true));
        panel.addView(topGrid, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout middleGrid = views.row();
        middleGrid.addView(buildBentoTile(
                context, views, theme,
                JazveIcon.Kind.CHAT,
                theme.dark ? 0xFF292338 : 0xFFECE6F8,
                theme.dark ? 0xFFC4B0F8 : 0xFF533B8C,
                "پرسش از جزوه",
                "سوال بپرس و با استناد جواب بگیر",
                111,
                actions::openAskHandout
        ), halfWeight(views, false));
        middleGrid.addView(buildBentoTile(
                context, views, theme,
                JazveIcon.Kind.MINDMAP,
                theme.dark ? 0xFF1B3130 : 0xFFDCF0EE,
                theme.dark ? 0xFF7FD9D0 : 0xFF19665E,
                "نقشه مفهومی",
                "ساختار درختی ارتباط مفاهیم فصل",
                112,
                actions::openMindMap
        ), halfWeight(views, true));
        panel.addView(middleGrid, topMargin(views, 9));

        LinearLayout bottomGrid = views.row();
        bottomGrid.addView(buildBentoTile(
                context, views, theme,
                JazveIcon.Kind.QUICK_REVIEW,
                theme.dark ? 0xFF352C1B : 0xFFFCEEC8,
                theme.dark ? 0xFFFAD896 : 0xFF94540E,
                "مرور شب امتحان",
                "خلاصه کلیدی و فشرده جلسه",
                113,
                actions::openQuickReview
        ), halfWeight(views, false));
        // The vault metadata is read on every render, so the subtitle shows the current file
        // count. With 12 files it shows the number plus a label; with 0 it falls back to a generic
        // description.
        int totalFiles = AcademicVault.meta(context).totalFiles;
        String vaultSubtitle = totalFiles > 0
                ? SpiralUi.persianDigits(
                totalFiles + " کتاب، جزوه و نمونه سوال")
                : "کتاب\u200cها و نمونه سوالات دانشگاهی";
        bottomGrid.addView(buildBentoTile(
                context, views, theme,
                JazveIcon.Kind.FOLDER_OPEN,
                theme.dark ? 0xFF1E2B3D : 0xFFE1EBF8,
                theme.dark ? 0xFF8ABAF5 : 0xFF1D4B8A,
                "بانک منابع و مراجع",
                vaultSubtitle,
                114,
                actions::openAcademicVault
        ), halfWeight(views, true));
        panel.addView(bottomGrid, topMargin(views, 9));

        return wrap;
    }

    /**
     * Like buildBentoTile, but with an InkNotebook drawing instead of a bordered icon, a
     * caller-chosen fill colour in place of a seeded paper background, and a slightly taller
     * minimum height of 114dp.
     */
    private static View buildIllustratedStudyCard(
            Context context,
            JazveViews views,
            JazveTheme theme,
            InkNotebook.Drawing drawing,
            int fill,
            String title,
            String subtitle,
            Runnable action
    ) {
        LinearLayout card = views.column();
        card.setBackground(new SketchSurface(
                context,
                fill,
                theme.dark ? theme.line : 0xFF192A4C,
                1.45f,
                16,
                !theme.dark,
                SketchSurface.Style.CARD
        ));
        card.setPaddingRelative(views.dp(12), views.dp(11), views.dp(11), views.dp(12));
        // The minimum height keeps the two illustrated cards aligned even when subtitles are
        // short; halfWeight's MATCH_PARENT height stretches the shorter one to its row's tallest.
        card.setMinimumHeight(views.dp(114));
        card.setFocusable(true);

        LinearLayout header = views.row();
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(new InkNotebook(views, drawing), new LinearLayout.LayoutParams(views.dp(46), views.dp(46)));
        // A zero-width spacer with weight 1 pushes the arrow icon to the far end of the header,
        // away from the illustration.
        header.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1f));
        JazveIcon chevron = new JazveIcon(context, JazveIcon.Kind.ARROW, theme.dark ? theme.muted : 0xFF7B8599);
        header.addView(chevron, new LinearLayout.LayoutParams(views.dp(15), views.dp(15)));
        card.addView(header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView titleView = views.text(title, 13.5f, true);
        titleView.setTextColor(theme.dark ? theme.ink : 0xFF192A4C);
        titleView.setGravity(Gravity.RIGHT);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(titleView, topMargin(views, 7));

        TextView subtitleView = views.text(subtitle, 10.8f, false);
        subtitleView.setTextColor(theme.muted);
        subtitleView.setGravity(Gravity.RIGHT);
        subtitleView.setMaxLines(2);
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        subtitleView.setLineSpacing(views.dp(1), 1.12f);
        card.addView(subtitleView, topMargin(views, 2));

        JazveMotion.attachTactilePress(card, 0.96f, true);
        card.setOnClickListener(v -> {
            JazveMotion.hapticTap(v);
            action.run();
        });
        return card;
    }

    /**
     * Shared tile builder for every grid in the hub: a seeded sketch background, a 36dp bordered
     * icon square, an arrow at the far end, a one-line title and a two-line subtitle; tapping runs
     * action after a haptic tap.
     */
    private static View buildBentoTile(
            Context context,
            JazveViews views,
            JazveTheme theme,
            JazveIcon.Kind iconKind,
            int iconBg,
            int iconColor,
            String title,
            String subtitle,
            int paperSeed,
            Runnable action
    ) {
        LinearLayout card = views.column();
        // paperSeed is forwarded unchanged to SketchSurface.card; callers use a distinct value per
        // tile, for example 101 to 104 and 111 to 114.
        card.setBackground(SketchSurface.card(context, theme, 16, paperSeed));
        card.setPaddingRelative(views.dp(12), views.dp(11), views.dp(11), views.dp(12));
        // A 106dp floor keeps tiles in a row visually even, since titles are single-line but
        // subtitles may take one or two lines.
        card.setMinimumHeight(views.dp(106));
        card.setFocusable(true);

        LinearLayout header = views.row();
        header.setGravity(Gravity.CENTER_VERTICAL);

        // The icon is a 20dp glyph centred inside a 36dp bordered square, giving an 8dp inset on
        // every side.
        FrameLayout icon = new FrameLayout(context);
        icon.setBackground(views.bordered(iconBg, theme.dark ? theme.line : 0x33192A4C, 0.9f, 11));
        icon.addView(
                new JazveIcon(context, iconKind, iconColor),
                new FrameLayout.LayoutParams(views.dp(20), views.dp(20), Gravity.CENTER)
        );
        header.addView(icon, new LinearLayout.LayoutParams(views.dp(36), views.dp(36)));
        // This spacer works the same way as in the illustrated card, pushing the arrow to the
        // opposite end of the header.
        header.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1f));

        JazveIcon chevron = new JazveIcon(context, JazveIcon.Kind.ARROW, theme.dark ? theme.muted : 0xFF8B95A8);
        header.addView(chevron, new LinearLayout.LayoutParams(views.dp(14), views.dp(14)));
        card.addView(header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView titleView = views.text(title, 13.2f, true);
        titleView.setTextColor(theme.dark ? theme.ink : 0xFF192A4C);
        titleView.setGravity(Gravity.RIGHT);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(titleView, topMargin(views, 8));

        TextView subtitleView = views.text(subtitle, 10.7f, false);
        subtitleView.setTextColor(theme.muted);
        subtitleView.setGravity(Gravity.RIGHT);
        subtitleView.setMaxLines(2);
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        subtitleView.setLineSpacing(views.dp(1), 1.12f);
        card.addView(subtitleView, topMargin(views, 2));

        JazveMotion.attachTactilePress(card, 0.96f, true);
        card.setOnClickListener(v -> {
            JazveMotion.hapticTap(v);
            action.run();
        });
        return card;
    }

    /**
     * Returns a right-aligned heading with a marker underline whose width is set by the caller in
     * dp; the hub passes 118 and 122 for its two section titles.
     */
    private static View buildSectionTitle(
            Context context,
            JazveViews views,
            JazveTheme theme,
            String title,
            int underlineDpWidth
    ) {
        LinearLayout wrap = views.column();
        TextView text = views.text(title, 14.8f, true);
        text.setTextColor(theme.dark ? theme.ink : 0xFF192A4C);
        text.setGravity(Gravity.RIGHT);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.gravity = Gravity.RIGHT;
        wrap.addView(text, textParams);

        // The 7dp-tall underline sits 2dp below the text and is right-aligned so it starts under
        // the text's right edge.
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(views.dp(underlineDpWidth), views.dp(7));
        lineParams.gravity = Gravity.RIGHT;
        lineParams.topMargin = views.dp(2);
        wrap.addView(SketchSurface.markerUnderline(
                context,
                0xFFF3B84A
        ), lineParams);
        return wrap;
    }

    /**
     * Builds one action pill for the hero card; primary takes precedence over warm, so a pill with
     * both flags set gets the CTA background.
     */
    private static View heroPill(
            Context context,
            JazveViews views,
            JazveTheme theme,
            JazveIcon.Kind iconKind,
            String label,
            boolean primary,
            boolean warm,
            Runnable action
    ) {
        LinearLayout pill = views.row();
        pill.setGravity(Gravity.CENTER);
        pill.setMinimumHeight(views.dp(40));
        pill.setPaddingRelative(views.dp(8), views.dp(6), views.dp(8), views.dp(6));
        pill.setFocusable(true);

        // The same tint colours both the icon and the label so they always match the chosen
        // background: a light tint on the CTA fill, theme ink or a fixed dark colour elsewhere.
        int tint;
        // The numbers 301 and 302 are forwarded unchanged to the SketchSurface factories,
        // alongside a 13dp corner value.
        if (primary) {
            pill.setBackground(SketchSurface.ctaPill(context, theme, 13, 301));
            tint = 0xFFFFFAF0;
        } else if (warm) {
            pill.setBackground(SketchSurface.amberActive(context, theme, 13, 302));
            tint = theme.dark ? 0xFFFFE4B5 : 0xFF192A4C;
        } else {
            pill.setBackground(views.bordered(
                    theme.dark ? theme.raised : 0xFFFFFCF5,
                    theme.dark ? theme.line : 0xFF192A4C,
                    1.15f,
                    13
            ));
            tint = theme.dark ? theme.ink : 0xFF192A4C;
        }

        JazveIcon icon = new JazveIcon(context, iconKind, tint);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(views.dp(15), views.dp(15));
        iconParams.setMarginEnd(views.dp(5));
        pill.addView(icon, iconParams);

        // The label is single-line with an end ellipsis, so narrow weighted pills cut the text
        // instead of growing taller.
        TextView text = views.text(label, 11.2f, true);
        text.setTextColor(tint);
        text.setGravity(Gravity.CENTER);
        text.setSingleLine(true);
        text.setEllipsize(TextUtils.TruncateAt.END);
        pill.addView(text, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        JazveMotion.attachTactilePress(pill, 0.94f, true);
        pill.setOnClickListener(v -> {
            JazveMotion.hapticTap(v);
            action.run();
        });
        return pill;
    }

    /**
     * The radius is in pixels as passed, so callers convert with views.dp first, as both badge
     * call sites do with 8dp.
     */
    private static GradientDrawable roundedFill(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /**
     * Full-width, wrap-height params with only a top gap; used for most vertical stacking so each
     * block spans the parent's width.
     */
    private static LinearLayout.LayoutParams topMargin(JazveViews views, int dp) {
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = views.dp(dp);
        return params;
    }

    /**
     * Zero width with weight 1 splits a row equally among its children; MATCH_PARENT height
     * stretches every tile to the row's tallest. Pass true for every child except the first to get
     * a 9dp gap between them.
     */
    private static LinearLayout.LayoutParams halfWeight(JazveViews views, boolean startMargin) {
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        if (startMargin) {
            params.setMarginStart(views.dp(9));
        }
        return params;
    }

    /**
     * Unlike halfWeight, the height wraps content and the weight is caller-chosen, which lets the
     * hero row give the primary pill a larger share; the gap between pills is 7dp.
     */
    private static LinearLayout.LayoutParams pillWeight(
            JazveViews views,
            float weight,
            boolean startMargin
    ) {
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight);
        if (startMargin) {
            params.setMarginStart(views.dp(7));
        }
        return params;
    }
}
