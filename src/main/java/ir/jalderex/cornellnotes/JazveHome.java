/*
 * Builds the home screen as one column of Android views made in code, and sends every tap to an
 * Actions callback supplied by the host. The constructor builds the fixed part once: launch card,
 * mode tiles, quick-start tray, section header and empty state. documents() then caches the local
 * handouts, and renderHomeCards() rebuilds the course cards, the study-tools card and the recent
 * rows from that cache whenever the data or the course filter changes. A second group of builders
 * renders classroom cards into classrooms and feed cards into feed. Those are classes(),
 * document(), appendDocuments() and updateDocumentIn(). The cached list and the selected course
 * key are the only state that survives between calls.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the root view and the handles needed to rebuild its changing parts. Every method creates
 * or changes Android views, so like any view code it must run on the main thread.
 */
final class JazveHome {
    /**
     * Every user action leaves this class through these callbacks. Only socialEnabled(),
     * quickAction() and deleteDocument() have defaults, so an implementer must supply all the
     * others.
     */
    interface Actions {
        /**
         * The default of false keeps the class shortcut and the filter strip hidden in classes()
         * unless the host overrides it.
         */
        default boolean socialEnabled() {
            return false;
        }

        void create();
        /**
         * Receives the integer codes sent by the mode tiles, the tray buttons and the study-tools
         * card. The default does nothing, so unless the host overrides it those controls have no
         * effect.
         */
        default void quickAction(int type) {}
        void classes();
        void classroom(JSONObject classroom);
        void library();
        void filter(int index);
        void notebook(String course);
        void document(JSONObject document);
        void like(JSONObject document);
        void bookmark(JSONObject document);
        void share(JSONObject document);
        void comments(JSONObject document);
        default void deleteDocument(JSONObject document) {}
        void openStory(JSONObject story);
        /**
         * Receives the preview row after it has been added to the card, so whatever the host puts
         * into it shows up in place.
         */
        void preview(JSONObject document, LinearLayout previewFrame);
        /**
         * The ImageView passed here sits above a placeholder icon in the same frame, so the icon
         * stays visible until the host gives the image content.
         */
        void thumbnail(JSONObject document, ImageView image);
        /**
         * Called with the raw source id for classroom covers, member faces and author avatars. The
         * target is already in the view tree when this runs.
         */
        void loadImage(String sourceId, ImageView target);
    }

    /**
     * Four two-colour gradients drawn from top-left to bottom-right. Classroom covers and story
     * avatars pick one as abs(hash + position) % 4. The same id or name at the same position
     * therefore keeps its colours across rebuilds.
     */
    private static final int[][] COVER_GRADIENTS = {
        {0xFF0A4F5C, 0xFF188088},
        {0xFF332D6B, 0xFF5E4BA8},
        {0xFF1A3A4A, 0xFF2E6B7E},
        {0xFF224238, 0xFF3D7A63},
    };

    /**
     * Root column returned to the host. Every view built by the constructor is added to it in the
     * order it is built, which is also the order on screen.
     */
    final LinearLayout view;
    /**
     * Package-visible so the host can place these views itself. classes() refills classrooms, and
     * appendDocuments() and updateDocument() fill or patch feed. The constructor leaves both
     * hidden.
     */
    final LinearLayout classrooms;
    final LinearLayout feed;
    /**
     * Muted label created empty and hidden; nothing in this class sets its text.
     */
    final TextView state;
    private final JazveViews ui;
    private final SpiralUi stationery;

    private final Actions actions;
    private final TextView[] filterPills = new TextView[4];
    private final LinearLayout heroSlot;
    private final LinearLayout emptyHeroSlot;
    private final LinearLayout sectionBar;
    private final LinearLayout handoutsList;
    /**
     * Local handouts kept by documents(). Both renderHomeCards() and the filter dialog read this
     * list, so changing the filter rebuilds the cards without asking the host for data again.
     */
    private final List<JSONObject> cachedLocalDocs = new ArrayList<>();
    /**
     * Folded key of the active course filter, where empty means all courses. renderHomeCards()
     * resets it to empty when no cached handout folds to it any more.
     */
    private String selectedCourseKey = "";

    private HorizontalScrollView filterScroll;
    private LinearLayout classHeader;
    private View classShortcut;
    final LinearLayout stories;
    private LinearLayout storyHeader;
    private HorizontalScrollView storyScroll;
    private HorizontalScrollView classScroll;

    /**
     * Screen metrics are read only here. The layout choices that depend on them (dock shape, tile
     * grid, tray layout, art size) are fixed when the instance is built.
     */
    JazveHome(Context context, JazveTheme theme, Actions actions) {
        this.ui = new JazveViews(context, theme);
        this.stationery = new SpiralUi(context, theme);
        this.actions = actions;
        JazveScreen screen = JazveScreen.of(context);
        // In short landscape the subtitle is dropped, and paddings, text sizes, the highlight list
        // and the illustration all shrink to save height.
        boolean shortLandscape = screen.isShortLandscape();

        view = ui.column();
        view.setPaddingRelative(ui.dp(screen.pagePadHDp()), ui.dp(screen.pagePadTopDp()),
            ui.dp(screen.pagePadHDp()), ui.dp(screen.pagePadBottomDp(true)));

        // Subtitle above the hero card (hidden on short landscape screens)
        if (!shortLandscape) {
            // Shown only when not in short landscape; on compact portrait screens the text drops
            // from 12sp to 11.4sp.
            TextView heroSub = ui.text("دستیار هوشمند جزوه\u200cنویس و مطالعه دانشجویی",
                screen.isCompactPortrait() ? 11.4f : 12, false);
            heroSub.setTextColor(theme.muted);
            heroSub.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(-1, -2);
            subParams.bottomMargin = ui.dp(8);
            view.addView(heroSub, subParams);
        }

        // Action dock: launch card + four mode tiles + dashed quick-start tray
        LinearLayout heroCard = ui.column();
        // The whole launch card is one tap target that calls create(), the same action as the
        // empty-state card built further down.
        heroCard.setBackground(SketchSurface.heroSketch(context, theme));
        heroCard.setPaddingRelative(ui.dp(shortLandscape ? 12 : 14), ui.dp(shortLandscape ? 9 : 13),
            ui.dp(12), ui.dp(shortLandscape ? 10 : 14));

        LinearLayout heroInner = ui.row();
        heroInner.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout heroTexts = ui.column();
        TextView heroTitle = ui.text("تبدیل کلاس به جزوه هوشمند",
            shortLandscape ? 15 : screen.isCompactPortrait() ? 16 : 17.5f, true);
        // In the dark theme the title uses the theme's ink colour; otherwise it uses a fixed dark
        // blue that the tiles and course cards also use.
        heroTitle.setTextColor(theme.dark ? theme.ink : 0xFF192A4C);
        heroTitle.setGravity(Gravity.RIGHT);
        heroTitle.setLineSpacing(ui.dp(2), 1.05f);
        heroTexts.addView(heroTitle);
        LinearLayout.LayoutParams marker = new LinearLayout.LayoutParams(
            ui.dp(shortLandscape ? 116 : 142), ui.dp(shortLandscape ? 5 : 7));
        marker.gravity = Gravity.RIGHT;
        marker.topMargin = ui.dp(2);
        marker.bottomMargin = ui.dp(shortLandscape ? 4 : 6);
        heroTexts.addView(SketchSurface.markerUnderline(context, 0xFFF3B84A), marker);
        // Short landscape packs the same points into two lines instead of three to save vertical
        // space.
        String[] highlights = shortLandscape ? new String[] {
            "متن، نکته، فرمول و نمودار علمی با ساختار کرنل",
            "ارجاع صوتی دقیق کلاس، قابل ویرایش و چاپ PDF"
        } : new String[] {
            "متن، نکته، فرمول و نمودار علمی",
            "همراه با ارجاع صوتی دقیق کلاس",
            "ساختار کرنل، قابل ویرایش و چاپ PDF"
        };
        // Each highlight row holds a 14dp bordered check box and one line of text. The text takes
        // the remaining width through weight 1 and ends in an ellipsis if it is too long.
        for (String highlight : highlights) {
            LinearLayout item = ui.row();
            item.setGravity(Gravity.CENTER_VERTICAL);
            FrameLayout check = new FrameLayout(context);
            check.setBackground(ui.bordered(theme.dark ? 0x33F3B84A : 0xFFFDEBD0,
                0xFFC3491B, 1, 4));
            check.addView(new JazveIcon(context, JazveIcon.Kind.CHECK, 0xFFC3491B),
                new FrameLayout.LayoutParams(ui.dp(10), ui.dp(10), Gravity.CENTER));
            LinearLayout.LayoutParams check_params = new LinearLayout.LayoutParams(ui.dp(14), ui.dp(14));
            check_params.setMarginEnd(ui.dp(6));
            item.addView(check, check_params);
            TextView line = ui.text(highlight, shortLandscape ? 10.8f : 11.2f, false);
            line.setTextColor(theme.ink);
            line.setGravity(Gravity.RIGHT);
            line.setSingleLine(true);
            line.setEllipsize(TextUtils.TruncateAt.END);
            item.addView(line, new LinearLayout.LayoutParams(0, -2, 1));
            heroTexts.addView(item, ui.margin(shortLandscape ? 2 : 3));
        }
        heroInner.addView(heroTexts, new LinearLayout.LayoutParams(0, -2, 1));

        // Because < binds tighter than ^, the test is (narrower than 420dp) XOR shortLandscape.
        // The block below overrides every short-landscape case. The results are 88x92dp under
        // 420dp wide, 118x122dp otherwise, and 72x74dp in short landscape.
        int illustrationDp = screen.widthDp < 420 ^ shortLandscape ? 88 : 118;
        int illustrationHeightDp = screen.widthDp < 420 ^ shortLandscape ? 92 : 122;
        if (shortLandscape) {
            illustrationDp = 72;
            illustrationHeightDp = 74;
        }
        InkNotebook heroArt = new InkNotebook(ui, InkNotebook.Drawing.NOTEBOOK);
        LinearLayout.LayoutParams artParams = new LinearLayout.LayoutParams(
            ui.dp(illustrationDp), ui.dp(illustrationHeightDp));
        artParams.setMarginStart(ui.dp(8));
        heroInner.addView(heroArt, artParams);
        heroCard.addView(heroInner, new LinearLayout.LayoutParams(-1, -2));

        // Built before the motion effect is attached and reused as the card's only click handler.
        View.OnClickListener createClick = v -> actions.create();
        JazveMotion.attachTactilePress(heroCard, 0.985f, true);
        heroCard.setOnClickListener(createClick);
        view.addView(heroCard, ui.margin(2));

        // Below 540dp wide the four mode tiles form a 2x2 grid; otherwise they sit in one row.
        boolean compact = screen.widthDp < 540;
        String[] tileTitles = {"دفتر جزوه", "فرمول و محاسبه", "نمودار و اکسل", "فلش کارت و آزمون"};
        String[] tileSubs = {"نگارش کرنل و رسم", "۱۱ رشته علمی", "جدول و داده", "مرور و تمرین هوشمند"};
        JazveIcon.Kind[] tileKinds = {JazveIcon.Kind.EDIT, JazveIcon.Kind.FORMULA_FX,
            JazveIcon.Kind.BAR_CHART, JazveIcon.Kind.FLASHCARDS};
        // In the wide layout tileRow and tiles are the same object, so tiles go straight into that
        // single row. In the compact layout tiles is a column that will hold two separate rows.
        LinearLayout tiles = compact ? ui.column() : ui.row();
        LinearLayout tileRow = compact ? ui.row() : tiles;
        for (int index = 0; index < 4; index++) {
            // At index 2 the first compact row, holding tiles 0 and 1, is added to the column and
            // a new row is started. The second row is added after the loop with a 7dp gap.
            if (compact && index == 2) {
                tiles.addView(tileRow, new LinearLayout.LayoutParams(-1, -2));
                tileRow = ui.row();
            }
            LinearLayout tile = ui.column();
            tile.setGravity(Gravity.CENTER);
            tile.setPadding(ui.dp(compact ? 8 : 5), ui.dp(shortLandscape ? 7 : 10), ui.dp(compact ? 8 : 5), ui.dp(shortLandscape ? 7 : 10));
            // The last argument is 210 plus the tile index, so each of the four tiles passes a
            // different value to SketchSurface.card.
            tile.setBackground(SketchSurface.card(context, theme, shortLandscape ? 13 : 15, 210 + index));
            // Tiles 0 and 3 get an orange-red icon. Tiles 1 and 2 use ink in the dark theme and
            // the fixed dark blue otherwise.
            int iconTint = index == 0 || index == 3 ? 0xFFC3491B : theme.dark ? theme.ink : 0xFF192A4C;
            int iconSiz = shortLandscape ? 19 : 23;
            tile.addView(new JazveIcon(context, tileKinds[index], iconTint),
                new LinearLayout.LayoutParams(ui.dp(iconSiz), ui.dp(iconSiz)));
            TextView title = ui.text(tileTitles[index], shortLandscape ? 10.6f : compact ? 11.4f : 10.8f, true);
            title.setTextColor(theme.dark ? theme.ink : 0xFF192A4C);
            title.setGravity(Gravity.CENTER);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            tile.addView(title, ui.margin(shortLandscape ? 3 : 5));
            TextView sub = ui.text(tileSubs[index], shortLandscape ? 9.2f : compact ? 9.8f : 9.4f, false);
            sub.setTextColor(theme.muted);
            sub.setGravity(Gravity.CENTER);
            sub.setSingleLine(true);
            sub.setEllipsize(TextUtils.TruncateAt.END);
            tile.addView(sub, ui.margin(1));
            JazveMotion.attachTactilePress(tile, 0.94f, true);
            // Copies the loop index into an effectively final local so the click lambda can
            // capture it.
            final int i = index;
            tile.setOnClickListener(v -> {
                JazveMotion.hapticTap(v);
                // Maps tile position to a quickAction code: 0 to 14, 1 to 10, 2 to 11, 3 to 9. The
                // host interprets the codes, so reordering the tile arrays without this chain
                // sends the wrong code.
                if (i == 0) actions.quickAction(14);
                else if (i == 1) actions.quickAction(10);
                else if (i == 2) actions.quickAction(11);
                else actions.quickAction(9);
            });
            // Zero width with weight 1 splits each row evenly. Height -1 (match parent) stretches
            // every tile in a row to the tallest tile's height.
            LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(0, -1, 1);
            // A 7dp start gap goes before every tile except the first in its row: tiles 1 and 3 in
            // the compact grid, tiles 1 to 3 in the wide row.
            if (compact ? index % 2 == 1 : index > 0) tileParams.setMarginStart(ui.dp(7));
            tileRow.addView(tile, tileParams);
        }
        if (compact) {
            tiles.addView(tileRow, ui.margin(7));
        }
        view.addView(tiles, ui.margin(shortLandscape ? 7 : 10));

        // "شروع سریع" quick-start tray: record button plus audio / PDF / image actions
        FrameLayout trayFrame = new FrameLayout(context);
        // Turning clipping off on the frame lets its children draw past the frame's bounds instead
        // of being cut off at its edges.
        trayFrame.setClipChildren(false);
        trayFrame.setClipToPadding(false);
        LinearLayout tray = ui.column();
        tray.setBackground(SketchSurface.dashed(context,
            theme.dark ? theme.surface : 0xB8FFFDF7, theme.dark ? theme.line : 0xFF475570, 18));
        tray.setPadding(ui.dp(10), ui.dp(20), ui.dp(10), ui.dp(11));
        // The tray is pushed down 11dp while the label is pinned to the frame's top-right. The
        // label therefore sits across the tray's dashed top edge, and its solid background hides
        // the part of the border behind the text.
        FrameLayout.LayoutParams trayParams = new FrameLayout.LayoutParams(-1, -2);
        trayParams.topMargin = ui.dp(11);
        trayFrame.addView(tray, trayParams);

        LinearLayout trayLabel = ui.column();
        trayLabel.setBackgroundColor(theme.dark ? theme.background : 0xFFFCF5E6);
        trayLabel.setPadding(ui.dp(10), 0, ui.dp(10), ui.dp(2));
        TextView trayText = ui.text("شروع سریع", 14.5f, true);
        trayText.setTextColor(theme.ink);
        trayText.setGravity(Gravity.RIGHT);
        trayLabel.addView(trayText);
        LinearLayout.LayoutParams trayMarker = new LinearLayout.LayoutParams(ui.dp(82), ui.dp(7));
        trayMarker.topMargin = ui.dp(1);
        trayLabel.addView(SketchSurface.markerUnderline(context, 0xFFF3B84A), trayMarker);
        FrameLayout.LayoutParams trayLabelParams =
            new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.RIGHT);
        trayLabelParams.rightMargin = ui.dp(18);
        trayFrame.addView(trayLabel, trayLabelParams);

        // Record-class button; on narrow screens it sits above the other tools
        boolean tight = screen.widthDp < 410;
        // Below 410dp wide (tight) the record button fills its own 54dp row and the three tools
        // sit in a row beneath it. Otherwise the record button and the tools share one 58dp row.
        LinearLayout recordAction = ui.row();
        recordAction.setGravity(Gravity.CENTER);
        recordAction.setMinimumHeight(ui.dp(54));
        recordAction.setPadding(ui.dp(10), ui.dp(8), ui.dp(10), ui.dp(8));
        recordAction.setBackground(SketchSurface.ctaPill(context, 0xFFC3491B, 0xFF2B1810, 16));
        recordAction.addView(new JazveIcon(context, JazveIcon.Kind.MIC, 0xFFFFFAF0),
            new LinearLayout.LayoutParams(ui.dp(22), ui.dp(22)));
        LinearLayout recordText = ui.column();
        recordText.setGravity(Gravity.CENTER);
        TextView recordTitle = ui.text("ضبط کلاس", 13.5f, true);
        recordTitle.setTextColor(0xFFFFFAF0);
        recordTitle.setGravity(Gravity.CENTER);
        recordTitle.setSingleLine(true);
        recordText.addView(recordTitle);
        View recordWave = InkNotebook.waveform(context, 0xDDFFF4E0, 15);
        LinearLayout.LayoutParams waveParams = new LinearLayout.LayoutParams(ui.dp(74), ui.dp(12));
        waveParams.topMargin = ui.dp(2);
        recordText.addView(recordWave, waveParams);
        // In the tight layout the text block wraps its content, so the centred button keeps icon
        // and text together. Otherwise the block fills the width next to the icon through weight
        // 1.
        LinearLayout.LayoutParams recordTextParams = new LinearLayout.LayoutParams(
            tight ? -2 : 0, -2, tight ? 0 : 1);
        recordTextParams.setMarginStart(ui.dp(6));
        recordAction.addView(recordText, recordTextParams);
        JazveMotion.attachTactilePress(recordAction, 0.94f, true);
        // Always sends code 0, whichever layout the tray uses.
        recordAction.setOnClickListener(v -> actions.quickAction(0));

        // Secondary actions: audio file / PDF / image (narrow screens: in a
        // row of their own below the record button)
        String[] toolLabels = {"صوت", "PDF", "عکس تخته"};
        JazveIcon.Kind[] toolKinds = {
            JazveIcon.Kind.WAVE, JazveIcon.Kind.PDF, JazveIcon.Kind.IMAGE};
        // Parallel arrays: index i of toolLabels, toolKinds and toolActions describe the same
        // button. Reordering one array without the others gives a button the wrong label or code.
        int[] toolActions = {1, 4, 3};
        if (tight) {
            tray.addView(recordAction, new LinearLayout.LayoutParams(-1, ui.dp(54)));
            LinearLayout toolGrid = ui.row();
            toolGrid.setGravity(Gravity.CENTER_VERTICAL);
            for (int index = 0; index < 3; index++) {
                final int toolAction = toolActions[index];
                LinearLayout tool = ui.column();
                tool.setGravity(Gravity.CENTER);
                tool.setPadding(ui.dp(4), ui.dp(7), ui.dp(4), ui.dp(6));
                tool.setBackground(ui.borderedRipple(theme.surface, theme.ink, 13));
                tool.addView(new JazveIcon(context, toolKinds[index], theme.ink),
                    new LinearLayout.LayoutParams(ui.dp(20), ui.dp(20)));
                TextView title = ui.text(toolLabels[index], 10.6f, true);
                title.setGravity(Gravity.CENTER);
                title.setSingleLine(true);
                title.setTextColor(theme.ink);
                tool.addView(title, ui.margin(3));
                JazveMotion.attachTactilePress(tool, 0.93f, true);
                tool.setOnClickListener(v -> actions.quickAction(toolAction));
                LinearLayout.LayoutParams toolParams = new LinearLayout.LayoutParams(0, ui.dp(54), 1);
                // Only the second and third tools get a start gap, because in the tight layout
                // this row begins with a tool.
                if (index > 0) toolParams.setMarginStart(ui.dp(6));
                toolGrid.addView(tool, toolParams);
            }
            tray.addView(toolGrid, ui.margin(7));
        } else {
            LinearLayout trayActions = ui.row();
            trayActions.setGravity(Gravity.CENTER_VERTICAL);
            // The record button has weight 1.9 and each tool weight 1, out of a total of 4.9. Of
            // the width left after the margins, the button therefore gets about 39% and each tool
            // about 20%.
            trayActions.addView(recordAction, new LinearLayout.LayoutParams(0, ui.dp(58), 1.9f));
            for (int index = 0; index < 3; index++) {
                final int toolAction = toolActions[index];
                LinearLayout tool = ui.column();
                tool.setGravity(Gravity.CENTER);
                tool.setPadding(ui.dp(3), ui.dp(6), ui.dp(3), ui.dp(5));
                tool.setBackground(ui.borderedRipple(theme.surface, theme.ink, 13));
                tool.addView(new JazveIcon(context, toolKinds[index], theme.ink),
                    new LinearLayout.LayoutParams(ui.dp(21), ui.dp(21)));
                TextView title = ui.text(toolLabels[index], 9.8f, true);
                title.setGravity(Gravity.CENTER);
                title.setSingleLine(true);
                title.setTextColor(theme.ink);
                tool.addView(title, ui.margin(3));
                JazveMotion.attachTactilePress(tool, 0.93f, true);
                tool.setOnClickListener(v -> actions.quickAction(toolAction));
                LinearLayout.LayoutParams toolParams = new LinearLayout.LayoutParams(0, ui.dp(58), 1);
                // Every tool gets the 6dp gap here, the first one included, because the record
                // button comes before it in this row.
                toolParams.setMarginStart(ui.dp(6));
                trayActions.addView(tool, toolParams);
            }
            tray.addView(trayActions, ui.margin(4));
        }
        view.addView(trayFrame, ui.margin(8));

        // The header's link text calls library().
        ui.section(view, JazveIcon.Kind.STACK, "درس\u200cهای من", "هم\u06c0 درس\u200cها ←", actions::library);
        // Starts hidden, and renderHomeCards() clears it and sets it GONE again on every pass.
        heroSlot = ui.column();
        heroSlot.setVisibility(View.GONE);
        view.addView(heroSlot, ui.margin(4));
        sectionBar = ui.row();
        sectionBar.setGravity(Gravity.CENTER_VERTICAL);
        sectionBar.setVisibility(View.GONE);
        view.addView(sectionBar, ui.margin(10));
        // Receives the course cards, the study-tools card, the recent-activity heading and up to
        // three recent rows. renderHomeCards() hides it while the cache is empty.
        handoutsList = ui.column();
        view.addView(handoutsList, ui.margin(6));

        // Empty state, shown until the first handout exists
        emptyHeroSlot = ui.column();
        // renderHomeCards() makes this visible only when no local handout is cached, and hides it
        // again as soon as one exists.
        emptyHeroSlot.setVisibility(View.GONE);
        emptyHeroSlot.setGravity(Gravity.CENTER_HORIZONTAL);
        emptyHeroSlot.setPadding(ui.dp(20), ui.dp(26), ui.dp(20), ui.dp(24));
        emptyHeroSlot.setBackground(SketchSurface.dashed(context,
            theme.dark ? theme.surface : 0xFFFDECD1, 0xFFC3491B, 18));
        TextView emptyTitle = stationery.display("اولین جزوه\u200cات را بساز", 17.5f);
        emptyTitle.setGravity(Gravity.CENTER);
        emptyHeroSlot.addView(emptyTitle, ui.margin(4));
        TextView emptyBody = ui.text("صدای کلاس، عکس تخته یا فایل PDF را بده تا در چند دقیقه یک جزو\u06c0 منظم تحویل بگیری.",
            12.5f, false);
        emptyBody.setTextColor(theme.muted);
        emptyBody.setGravity(Gravity.CENTER);
        emptyHeroSlot.addView(emptyBody, ui.margin(6));
        emptyHeroSlot.setOnClickListener(v -> actions.create());
        view.addView(emptyHeroSlot, ui.margin(10));

        // Social surfaces are built but kept hidden.
        filterScroll = new HorizontalScrollView(context);
        // These views are created here but not added to view. classes() and renderStories() toggle
        // their visibility, so they must exist before either method runs.
        filterScroll.setVisibility(View.GONE);
        storyHeader = ui.row();
        storyHeader.setVisibility(View.GONE);
        storyScroll = new HorizontalScrollView(context);
        stories = ui.row();
        storyScroll.setVisibility(View.GONE);
        classShortcut = ui.row();
        classShortcut.setVisibility(View.GONE);
        classHeader = ui.row();
        classHeader.setVisibility(View.GONE);
        classScroll = new HorizontalScrollView(context);
        classrooms = ui.row();
        classScroll.setVisibility(View.GONE);
        feed = ui.column();
        feed.setVisibility(View.GONE);
        state = ui.text("", 13, false);
        state.setTextColor(theme.muted);
        state.setVisibility(View.GONE);
    }

    /**
     * A selected pill gets bold text in the onAccent colour on a solid accent ripple, plus 2dp
     * elevation in the light theme only. An unselected pill gets regular ink text on a bordered
     * surface ripple with no elevation.
     */
    private void styleFilterPill(TextView pill, boolean selected) {
        pill.setTypeface(selected ? ui.bold : ui.regular);
        pill.setTextColor(selected ? ui.theme.onAccent : ui.theme.ink);
        pill.setBackground(selected ? ui.ripple(ui.theme.accent, 22) :
            ui.borderedRipple(ui.theme.surface, ui.theme.line, 22));
        pill.setElevation(selected && !ui.theme.dark ? ui.dp(2) : 0);
    }

    /**
     * Rebuilds classrooms from scratch on every call. items must not be null, since length() is
     * called on it directly. The visibility of the header, scroll, shortcut and filter strip is
     * set before the early return, so an empty array still hides the class strip.
     */
    void classes(JSONArray items) {
        classrooms.removeAllViews();
        boolean visible = items.length() > 0;
        classHeader.setVisibility(visible ? View.VISIBLE : View.GONE);
        classScroll.setVisibility(visible ? View.VISIBLE : View.GONE);
        // The shortcut shows only when there are no classes and the host has social features
        // turned on; in every other case it is hidden.
        classShortcut.setVisibility(!visible && actions.socialEnabled() ? View.VISIBLE : View.GONE);
        if (filterScroll != null) {
            filterScroll.setVisibility(actions.socialEnabled() ? View.VISIBLE : View.GONE);
        }
        if (!visible) {
            return;
        }
        for (int index = 0; index < items.length(); index++) {
            // Entries that are not objects are skipped. They still move the index forward, and the
            // index feeds the palette hash below.
            JSONObject item = items.optJSONObject(index);
            if (item == null) {
                continue;
            }
            LinearLayout course = ui.card();
            course.setBackground(ui.bordered(ui.theme.surface, ui.theme.line, 1, 18));
            course.setPadding(0, 0, 0, 0);

            // Cover banner: gradient background with the cover image or a class icon on top
            FrameLayout cover = new FrameLayout(ui.context);
            // The colour seed is the id, else the name, else an empty string, plus the position.
            // For example, id "x" at position 2 gives 120 + 2 = 122, and 122 % 4 = 2, which picks
            // the third gradient.
            int[] palette = COVER_GRADIENTS[Math.abs(
                (item.optString("id", item.optString("name", "")).hashCode() + index))
                % COVER_GRADIENTS.length];
            cover.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TL_BR, palette));
            // A missing key reads as an empty string and a JSON null reads back as the text
            // "null". Either one shows a translucent rounded badge with the class icon instead of
            // loading a cover image.
            String coverSource = item.optString("cover_source_id");
            if (coverSource.isEmpty() || coverSource.equals("null")) {
                FrameLayout monogram = new FrameLayout(ui.context);
                monogram.setBackground(ui.shape(0x30FFFFFF, 18));
                monogram.addView(new JazveIcon(ui.context, JazveIcon.Kind.CLASSES, 0xFFFFFFFF),
                    new FrameLayout.LayoutParams(ui.dp(22), ui.dp(22), Gravity.CENTER));
                cover.addView(monogram, new FrameLayout.LayoutParams(ui.dp(38), ui.dp(38), Gravity.CENTER));
            } else {
                ImageView image = new ImageView(ui.context);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                cover.addView(image, new FrameLayout.LayoutParams(-1, -1));
                actions.loadImage(coverSource, image);
            }
            // The cover is a 72dp banner across the full card width; the monogram or cover image
            // sits on top of the gradient.
            course.addView(cover, new LinearLayout.LayoutParams(-1, ui.dp(72)));

            // Body: course name + professor, then the member strip
            LinearLayout body = ui.column();
            body.setPadding(ui.dp(11), ui.dp(10), ui.dp(11), ui.dp(12));
            TextView name = ui.text(item.optString("name"), 14, true);
            name.setMaxLines(2);
            name.setEllipsize(TextUtils.TruncateAt.END);
            body.addView(name);
            String professor = item.optString("professor");
            // The professor line is added only when that field is non-empty, so cards without it
            // are shorter.
            if (!professor.isEmpty()) {
                TextView prof = ui.text(professor, 11, false);
                prof.setTextColor(ui.theme.muted);
                prof.setMaxLines(1);
                prof.setEllipsize(TextUtils.TruncateAt.END);
                body.addView(prof, ui.margin(4));
            }
            // member_count wins over session_count. When neither key is present the body holds
            // only the name and, if given, the professor.
            if (item.has("member_count")) {
                LinearLayout stack = ui.row();
                JSONArray avatars = item.optJSONArray("members_preview");
                if (avatars != null && avatars.length() > 0) {
                    FrameLayout facepile = new FrameLayout(ui.context);
                    // shown is fixed at min(3, length) before null entries are skipped, so a null
                    // among the first three means fewer faces. For example, [null, a, b, c] shows
                    // only a and b.
                    int shown = Math.min(3, avatars.length());
                    int placed = 0;
                    for (int pointer = 0; pointer < shown; pointer++) {
                        JSONObject avatar = avatars.optJSONObject(pointer);
                        if (avatar == null) {
                            continue;
                        }
                        FrameLayout face = new FrameLayout(ui.context);
                        GradientDrawable ring = ui.shape(ui.theme.tint, 16);
                        ring.setStroke(ui.dp(2), ui.theme.surface);
                        face.setBackground(ring);
                        face.setClipToOutline(true);
                        String source = avatar.optString("avatar_source_id");
                        // Falls back to the member's first letter when the avatar id is JSON null
                        // or empty; otherwise the host loads the portrait.
                        if (avatar.isNull("avatar_source_id") || source.isEmpty()) {
                            TextView letter = ui.text(initial(avatar.optString("name")), 10, true);
                            letter.setGravity(Gravity.CENTER);
                            face.addView(letter, new FrameLayout.LayoutParams(-1, -1));
                        } else {
                            ImageView portrait = new ImageView(ui.context);
                            portrait.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            face.addView(portrait, new FrameLayout.LayoutParams(-1, -1));
                            actions.loadImage(source, portrait);
                        }
                        FrameLayout.LayoutParams facepos = new FrameLayout.LayoutParams(
                            ui.dp(24), ui.dp(24), Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        // Each face sits 16dp further from the right edge than the one before. At
                        // 24dp wide, neighbouring faces overlap by 8dp.
                        facepos.rightMargin = ui.dp(placed * 16);
                        facepile.addView(face, facepos);
                        placed++;
                    }
                    if (placed > 0) {
                        // The width works out to placed * 16 + 8 dp, which fits the stack exactly.
                        // With 3 faces the last one starts 32dp from the right and ends at 56dp.
                        stack.addView(facepile, new LinearLayout.LayoutParams(
                            ui.dp(placed * 16 + 24 - 16), ui.dp(26)));
                    }
                }
                // The count is formatted by number() and prefixed with "+". A member_count that
                // cannot be read as an int shows 0.
                TextView members = ui.text("+" + number(item.optInt("member_count")), 11, true);
                members.setTextColor(ui.theme.ink);
                LinearLayout.LayoutParams count = new LinearLayout.LayoutParams(0, -2, 1);
                count.setMarginStart(ui.dp(6));
                stack.addView(members, count);
                body.addView(stack, ui.margin(10));
            } else if (item.has("session_count")) {
                TextView sessions = ui.text(number(item.optInt("session_count")) + " جلسه", 11, false);
                sessions.setTextColor(ui.theme.muted);
                body.addView(sessions, ui.margin(10));
            }
            course.addView(body);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ui.dp(154), -2);
            params.setMarginEnd(ui.dp(10));
            classrooms.addView(course, params);
            JazveMotion.attachTactilePress(course, 0.962f, true);
            // The lambda keeps the same JSONObject that built the card, so classroom() gets the
            // original item.
            course.setOnClickListener(v -> actions.classroom(item));
        }
    }

    /**
     * Rebuilds stories from at most ten usable entries. A null array draws nothing and hides the
     * header and the scroll.
     */
    private void renderStories(JSONArray items) {
        stories.removeAllViews();
        int shown = 0;
        for (int index = 0; items != null && index < items.length() && shown < 10; index++) {
            JSONObject item = items.optJSONObject(index);
            if (item == null) continue;
            // The label falls back from course to title to a fixed literal. The literal is used
            // only when the title key is missing: a present but empty title leaves the label
            // empty, and the entry is skipped.
            String course = item.optString("course", "").trim();
            if (course.isEmpty()) course = item.optString("title", "مرور").trim();
            if (course.isEmpty()) continue;
            LinearLayout story = ui.column();
            story.setGravity(Gravity.CENTER_HORIZONTAL);
            FrameLayout circle = new FrameLayout(ui.context);
            // The avatar fill uses the same hash-plus-position palette rule as the classroom
            // covers, keyed on the label.
            int[] colors = COVER_GRADIENTS[Math.abs(course.hashCode() + index) % COVER_GRADIENTS.length];
            GradientDrawable ring = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] {ui.theme.accent, JazveTheme.mix(ui.theme.accent, 0xFF5EEAD4, 0.45)});
            ring.setCornerRadius(ui.dp(34));
            circle.setBackground(ring);
            circle.setPadding(ui.dp(3), ui.dp(3), ui.dp(3), ui.dp(3));
            FrameLayout core = new FrameLayout(ui.context);
            core.setBackground(ui.shape(ui.theme.background, 31));
            core.setPadding(ui.dp(2), ui.dp(2), ui.dp(2), ui.dp(2));
            FrameLayout avatar = new FrameLayout(ui.context);
            GradientDrawable avatarColor = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
            avatarColor.setCornerRadius(ui.dp(29));
            avatar.setBackground(avatarColor);
            TextView letter = ui.text(initial(course), 20, true);
            letter.setTextColor(0xFFFFFFFF);
            letter.setGravity(Gravity.CENTER);
            avatar.addView(letter, new FrameLayout.LayoutParams(-1, -1));
            core.addView(avatar, new FrameLayout.LayoutParams(-1, -1));
            circle.addView(core, new FrameLayout.LayoutParams(-1, -1));
            story.addView(circle, new LinearLayout.LayoutParams(ui.dp(62), ui.dp(62)));
            String realTitle = item.optString("title", "").trim();
            // The caption is the entry's own title when it has one that differs from the label;
            // otherwise it is the label itself.
            String caption = realTitle.isEmpty() || realTitle.equals(course) ? course : realTitle;
            TextView label = ui.text(caption, 11, true);
            label.setGravity(Gravity.CENTER);
            label.setMaxLines(2);
            label.setMaxWidth(ui.dp(84));
            story.addView(label, ui.margin(5));
            // A second, smaller line shows the course only when the title differs from it and the
            // course is at most 14 characters long. Longer course names are left out.
            if (!realTitle.isEmpty() && !realTitle.equals(course) && course.length() <= 14) {
                // Short course name under a differing title
                TextView subject = ui.text(course, 9.5f, false);
                subject.setTextColor(ui.theme.muted);
                subject.setGravity(Gravity.CENTER);
                subject.setMaxLines(1);
                subject.setMaxWidth(ui.dp(84));
                story.addView(subject, ui.margin(1));
            }
            JazveMotion.attachSpringPress(story);
            story.setOnClickListener(v -> {
                JazveMotion.hapticTap(v);
                actions.openStory(item);
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ui.dp(86), -2);
            params.setMarginEnd(ui.dp(8));
            stories.addView(story, params);
            // Only rendered entries count, so skipped entries do not use up any of the ten slots.
            shown++;
        }
        boolean visible = shown > 0;
        storyHeader.setVisibility(visible ? View.VISIBLE : View.GONE);
        storyScroll.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Keeps only entries that have local_id, leaving out the one local_id value named here, and
     * then rebuilds the home cards. feed is emptied but not refilled here; appendDocuments() fills
     * it. items must not be null.
     */
    void documents(JSONArray items) {
        feed.removeAllViews();
        cachedLocalDocs.clear();
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item != null && item.has("local_id")
                && !"qa-unsaved-layout-fixture".equals(item.optString("local_id"))) {
                cachedLocalDocs.add(item);
            }
        }
        renderStories(items);
        renderHomeCards();
    }

    /**
     * Clears and rebuilds the home containers from cachedLocalDocs and selectedCourseKey, so
     * calling it again with the same state gives the same cards.
     */
    private void renderHomeCards() {
        heroSlot.removeAllViews();
        sectionBar.removeAllViews();
        handoutsList.removeAllViews();
        // With no cached handouts only the empty-state card is visible, and nothing else is built.
        if (cachedLocalDocs.isEmpty()) {
            heroSlot.setVisibility(View.GONE);
            sectionBar.setVisibility(View.GONE);
            handoutsList.setVisibility(View.GONE);
            emptyHeroSlot.setVisibility(View.VISIBLE);
            return;
        }
        emptyHeroSlot.setVisibility(View.GONE);
        handoutsList.setVisibility(View.VISIBLE);
        // Course keys from the whole library, not just the filtered handouts
        LinkedHashMap<String, String> courseLabels = new LinkedHashMap<>();
        // The key is the folded, trimmed course and the value is the first spelling seen. Because
        // the map keeps insertion order, first appearance sets both the card order and the filter
        // list order. Handouts with a blank course add no key.
        for (JSONObject doc : cachedLocalDocs) {
            String raw = doc.optString("course", "").trim();
            if (raw.isEmpty()) continue;
            courseLabels.putIfAbsent(LessonArchive.fold(raw), raw);
        }
        // Happens when the host sends a new list without the filtered course. The count, recent
        // rows and filter label then go back to the whole library.
        if (!selectedCourseKey.isEmpty() && !courseLabels.containsKey(selectedCourseKey)) {
            // The selected course no longer exists: fall back to the complete library.
            selectedCourseKey = "";
        }
        heroSlot.setVisibility(View.GONE);

        // --- Row: section heading + count + course filter --------------------
        List<JSONObject> visible = new ArrayList<>();
        // With no filter every cached handout is kept. With a filter, only handouts whose folded
        // course equals the selected key are kept.
        for (JSONObject doc : cachedLocalDocs) {
            String raw = doc.optString("course", "").trim();
            String key = LessonArchive.fold(raw);
            if (!selectedCourseKey.isEmpty() && !selectedCourseKey.equals(key)) continue;
            visible.add(doc);
        }

        sectionBar.setVisibility(View.GONE);
        TextView heading = stationery.display("درس\u200cهای من", 17.5f);
        sectionBar.addView(heading);
        // Counts only the filtered handouts, while the course cards below always cover the whole
        // library.
        TextView countChip = ui.text(number(visible.size()), 12, true);
        countChip.setTextColor(ui.theme.dark ? ui.theme.ink : 0xFFC3491B);
        countChip.setBackground(ui.shape(ui.theme.dark ? ui.theme.raised : 0xFFE3EDE2, 12));
        countChip.setPadding(ui.dp(9), ui.dp(3), ui.dp(9), ui.dp(3));
        LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(-2, -2);
        chipParams.setMarginStart(ui.dp(8));
        sectionBar.addView(countChip, chipParams);
        // Spacer pushes the filter to the far end of the row
        sectionBar.addView(new View(ui.context), new LinearLayout.LayoutParams(0, 1, 1));
        // The filter button appears only when there are at least two distinct course keys. Its
        // text and colours change depending on whether a filter is active.
        if (courseLabels.size() >= 2) {
            TextView filterButton = ui.text(
                selectedCourseKey.isEmpty() ? "همه درس ها ▾" : "فیلتر فعال ▾", 12.5f, true);
            filterButton.setTextColor(selectedCourseKey.isEmpty() ? (ui.theme.dark ? ui.theme.ink : 0xFFC3491B) : 0xFFFFFFFF);
            filterButton.setBackground(selectedCourseKey.isEmpty()
                ? ui.borderedRipple(ui.theme.dark ? ui.theme.surface : 0xFFFFFFFF, ui.theme.dark ? ui.theme.line : 0xFFD9D1C0, 18)
                : ui.ripple(ui.theme.dark ? ui.theme.accent : 0xFFC3491B, 18));
            filterButton.setPadding(ui.dp(13), ui.dp(7), ui.dp(13), ui.dp(7));
            filterButton.setFocusable(true);
            filterButton.setOnClickListener(v -> showCourseFilterDialog(courseLabels));
            sectionBar.addView(filterButton);
        }

        int cardIndex = 0;
        // One card per course in the whole library, whatever the filter. The filter changes only
        // the count chip, the fallback list and the recent rows.
        for (Map.Entry<String, String> course : courseLabels.entrySet()) {
            String label = course.getValue();
            int stripeCount = 0;
            int ready = 0;
            JSONObject firstDoc = null;
            // Scans every cached handout once per course. stripeCount counts all of the course's
            // handouts, ready counts those whose ready flag is true or missing, and firstDoc is
            // the first one in cache order.
            for (JSONObject doc : cachedLocalDocs) {
                if (!LessonArchive.fold(doc.optString("course")).equals(course.getKey())) continue;
                stripeCount++;
                if (firstDoc == null) firstDoc = doc;
                if (doc.optBoolean("ready", true)) ready++;
            }
            LinearLayout card = ui.row();
            card.setGravity(Gravity.CENTER_VERTICAL);
            card.setMinimumHeight(ui.dp(74));
            card.setPadding(ui.dp(12), ui.dp(10), ui.dp(12), ui.dp(10));
            card.setBackground(SketchSurface.card(ui.context, ui.theme, 16, 320 + cardIndex));
            // Hand-drawn illustration picked from the course title
            card.addView(new InkNotebook(ui, drawingForCourseTitle(label), true),
                new LinearLayout.LayoutParams(ui.dp(50), ui.dp(50)));

            LinearLayout textBlock = ui.column();
            textBlock.setPaddingRelative(ui.dp(11), 0, ui.dp(8), 0);
            TextView title = ui.text(label, 14.2f, true);
            title.setTextColor(ui.theme.dark ? ui.theme.ink : 0xFF192A4C);
            title.setGravity(Gravity.RIGHT);
            title.setMaxLines(1);
            title.setEllipsize(TextUtils.TruncateAt.END);
            textBlock.addView(title);
            // Handout count, ready count and the date of the first handout
            String meta = number(stripeCount) + " جزوه"
                + (ready == stripeCount && stripeCount > 0 ? " · آماده مطالعه" : " · " + number(ready) + " آماده");
            if (firstDoc != null) {
                String when = date(firstDoc.optLong("created_at"));
                if (!when.isEmpty()) meta += " · " + when;
            }
            // Example: 3 handouts with 2 ready gives the count of 3 followed by a "2 ready"
            // segment. With all 3 ready, the fully-ready phrase is used instead. The first
            // handout's date is added only when date() returns one.
            TextView metaView = ui.text(meta, 11, false);
            metaView.setTextColor(ui.theme.muted);
            metaView.setGravity(Gravity.RIGHT);
            metaView.setSingleLine(true);
            metaView.setEllipsize(TextUtils.TruncateAt.END);
            textBlock.addView(metaView, ui.margin(3));
            card.addView(textBlock, new LinearLayout.LayoutParams(0, -2, 1));

            TextView openButton = ui.text("ورود ◂", 11, true);
            openButton.setTextColor(ui.theme.dark ? 0xFFFFE4B5 : 0xFF8C2E0E);
            openButton.setBackground(SketchSurface.amberActive(ui.context, ui.theme, 10, 350 + cardIndex));
            openButton.setPaddingRelative(ui.dp(10), ui.dp(5), ui.dp(10), ui.dp(5));
            card.addView(openButton);

            card.setFocusable(true);
            JazveMotion.attachTactilePress(card, 0.97f, true);
            // notebook() gets the display label, meaning the first spelling seen, not the folded
            // key.
            card.setOnClickListener(v -> {
                JazveMotion.hapticTap(v);
                actions.notebook(label);
            });
            handoutsList.addView(card, ui.margin(8));
            cardIndex++;
        }

        // Without any course names, list the individual handouts instead.
        if (courseLabels.isEmpty()) {
            // Only reached when no handout has a course name. The stale-filter check above has
            // then cleared the filter, so every cached handout gets a plain action row.
            for (JSONObject doc : visible) {
                handoutsList.addView(ui.action(JazveIcon.Kind.NOTES,
                    LessonText.display(doc.optString("title")), "",
                    () -> actions.document(doc)), ui.margin(8));
            }
        }


        // --- Tool cards: exam mode + study tools -----------------------------
        LinearLayout toolCard = ui.row();
        // Always added after the course cards and before the recent list. Tapping it sends
        // quickAction code 13.
        toolCard.setGravity(Gravity.CENTER_VERTICAL);
        toolCard.setPadding(ui.dp(12), ui.dp(11), ui.dp(12), ui.dp(11));
        toolCard.setBackground(SketchSurface.dashed(ui.context,
            ui.theme.dark ? 0x28F3B84A : 0xFFFDEBD1, 0xFFC3491B, 18));
        toolCard.addView(new InkNotebook(ui, InkNotebook.Drawing.CARDS),
            new LinearLayout.LayoutParams(ui.dp(74), ui.dp(58)));
        LinearLayout toolText = ui.column();
        toolText.setPaddingRelative(ui.dp(10), 0, ui.dp(6), 0);
        // Calendar mark before the title
        LinearLayout toolHead = ui.row();
        toolHead.setGravity(Gravity.CENTER_VERTICAL);
        JazveIcon calendarMark = new JazveIcon(ui.context, JazveIcon.Kind.CALENDAR, 0xFFC3491B);
        LinearLayout.LayoutParams calendarMarkParams =
            new LinearLayout.LayoutParams(ui.dp(18), ui.dp(18));
        calendarMarkParams.setMarginEnd(ui.dp(6));
        toolHead.addView(calendarMark, calendarMarkParams);
        TextView toolTitle = ui.text("مرور امتحان و ابزارهای مطالعه", 14.8f, true);
        toolTitle.setTextColor(0xFFC3491B);
        toolHead.addView(toolTitle);
        toolText.addView(toolHead);
        TextView toolBody = ui.text("فلش\u200cکارت، آزمون تمرینی، نقشه مفهومی و خلاصه شب امتحان", 11.2f, false);
        toolBody.setTextColor(ui.theme.ink);
        toolBody.setGravity(Gravity.RIGHT);
        toolText.addView(toolBody, ui.margin(3));
        toolCard.addView(toolText, new LinearLayout.LayoutParams(0, -2, 1));
        // The arrow character is one the bidi algorithm mirrors inside right-to-left text. Forcing
        // left-to-right direction keeps it drawn the way it is written.
        TextView toolArrow = ui.text("‹", 24, true);
        toolArrow.setTextColor(0xFFC3491B);
        toolArrow.setTextDirection(View.TEXT_DIRECTION_LTR);
        toolCard.addView(toolArrow);
        JazveMotion.attachTactilePress(toolCard, 0.97f, true);
        toolCard.setOnClickListener(v -> actions.quickAction(13));
        handoutsList.addView(toolCard, ui.margin(12));

        // A heading with empty link text and an action that does nothing.
        ui.section(handoutsList, JazveIcon.Kind.CLOCK, "آخرین فعالیت\u200cها", "", () -> {});
        // Shows up to three rows, taken from the front of the filtered list in the order the host
        // sent them.
        for (int recentIndex = 0; recentIndex < Math.min(3, visible.size()); recentIndex++) {
            JSONObject doc = visible.get(recentIndex);
            JSONObject lesson = doc.optJSONObject("_lesson");
            // hasAudio is true when the saved lesson's audioUri is non-blank. It chooses the wave
            // icon, a waveform and a play disc; otherwise the row shows the notes icon, a meta
            // line and a study pill.
            boolean hasAudio = lesson != null
                && !lesson.optString("audioUri", "").trim().isEmpty();
            String courseName = LessonText.display(doc.optString("course", ""));
            int pages = sectionCountOf(doc);
            LinearLayout row = ui.row();
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(ui.dp(12), ui.dp(10), ui.dp(12), ui.dp(10));
            row.setBackground(SketchSurface.card(ui.context, ui.theme, 16, 380 + recentIndex));
            FrameLayout tile = new FrameLayout(ui.context);
            tile.setBackground(ui.bordered(
                ui.theme.dark ? ui.theme.raised : hasAudio ? 0xFFFDF0CE : 0xFFEAF0F7,
                ui.theme.dark ? ui.theme.line : 0xFF192A4C, 1, 12));
            tile.addView(new JazveIcon(ui.context, hasAudio ? JazveIcon.Kind.WAVE : JazveIcon.Kind.NOTES,
                    hasAudio ? 0xFFC3491B : ui.theme.dark ? ui.theme.ink : 0xFF192A4C),
                new FrameLayout.LayoutParams(ui.dp(21), ui.dp(21), Gravity.CENTER));
            row.addView(tile, new LinearLayout.LayoutParams(ui.dp(42), ui.dp(42)));
            LinearLayout info = ui.column();
            info.setPaddingRelative(ui.dp(10), 0, ui.dp(6), 0);
            TextView title = ui.text(LessonText.display(doc.optString("title")), 13.4f, true);
            title.setTextColor(ui.theme.dark ? ui.theme.ink : 0xFF192A4C);
            title.setGravity(Gravity.RIGHT);
            title.setMaxLines(1);
            title.setEllipsize(TextUtils.TruncateAt.END);
            info.addView(title);
            if (hasAudio) {
                View wave = InkNotebook.waveform(ui.context, ui.theme.ink, 16);
                LinearLayout.LayoutParams waveParams =
                    new LinearLayout.LayoutParams(ui.dp(112), ui.dp(13));
                waveParams.topMargin = ui.dp(4);
                info.addView(wave, waveParams);
            } else {
                if (pages > 0) {
                    // Parts are joined with separators only between non-empty pieces. For example,
                    // course "Math" with 4 sections saved a day ago reads "Math · 4 … ·
                    // yesterday"; with no course it starts straight at the page count.
                    courseName += (courseName.isEmpty() ? "" : " · ") + number(pages) + " صفحه";
                }
                String savedAt = date(doc.optLong("created_at"));
                if (!savedAt.isEmpty()) {
                    courseName += (courseName.isEmpty() ? "" : " · ") + savedAt;
                }
                TextView meta = ui.text(courseName, 10.8f, false);
                meta.setTextColor(ui.theme.muted);
                meta.setGravity(Gravity.RIGHT);
                meta.setSingleLine(true);
                meta.setEllipsize(TextUtils.TruncateAt.END);
                info.addView(meta, ui.margin(2));
            }
            row.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
            if (hasAudio) {
                FrameLayout play = new FrameLayout(ui.context);
                play.setBackground(ui.shape(0xFFC3491B, 16));
                TextView mark = ui.text("▶", 11, true);
                mark.setTextColor(0xFFFFFAF0);
                mark.setGravity(Gravity.CENTER);
                play.addView(mark, new FrameLayout.LayoutParams(-1, -1));
                row.addView(play, new LinearLayout.LayoutParams(ui.dp(32), ui.dp(32)));
            } else {
                TextView open = ui.text("مطالعه", 11, true);
                open.setTextColor(0xFFFFFAF0);
                open.setBackground(SketchSurface.ctaPill(ui.context, ui.theme, 10, 395 + recentIndex));
                open.setPaddingRelative(ui.dp(12), ui.dp(6), ui.dp(12), ui.dp(6));
                row.addView(open);
            }
            JazveMotion.attachTactilePress(row, 0.97f, true);
            // The whole row opens the document. The play disc has no listener of its own, so
            // tapping it does the same thing.
            row.setOnClickListener(v -> {
                JazveMotion.hapticTap(v);
                actions.document(doc);
            });
            handoutsList.addView(row, ui.margin(7));
        }
    }

    /**
     * Substring tests run on normalized text, and the first group that matches wins. A title
     * containing both "فیزیک" and "مهندسی" therefore gets THERMO, because that group is checked
     * first. A title that matches nothing falls through to FLASK.
     */
    private static InkNotebook.Drawing drawingForCourseTitle(String title) {
        String course = FormulaBank.normalizePersian(title);
        if (course.contains("دستنویس") || course.contains("دست نویس") || course.contains("دستی")) {
            return InkNotebook.Drawing.LIB_HANDWRITTEN;
        }
        if (course.contains("حرارت") || course.contains("ترمو")
            || course.contains("فیزیک") || course.contains("انرژی")) {
            return InkNotebook.Drawing.THERMO;
        }
        if (course.contains("آلی") || course.contains("مولکول")
            || course.contains("نانو") || course.contains("پلیمر")) {
            return InkNotebook.Drawing.MOLECULE;
        }
        if (course.contains("برق") || course.contains("مدار")
            || course.contains("ریاضی") || course.contains("کامپیوتر")) {
            return InkNotebook.Drawing.CIRCUIT;
        }
        if (course.contains("حقوق") || course.contains("قانون")
            || course.contains("مدنی") || course.contains("جزا")) {
            return InkNotebook.Drawing.LIB_LAW;
        }
        if (course.contains("روان") || course.contains("تربیتی")
            || course.contains("مشاوره")) {
            return InkNotebook.Drawing.LIB_PSYCH;
        }
        if (course.contains("مدیریت") || course.contains("حسابداری")
            || course.contains("اقتصاد")) {
            return InkNotebook.Drawing.LIB_MGMT;
        }
        if (course.contains("پزشکی") || course.contains("زیست")
            || course.contains("دارو") || course.contains("دام")) {
            return InkNotebook.Drawing.LIB_MED;
        }
        if (course.contains("مهندسی") || course.contains("عمران")
            || course.contains("مکانیک") || course.contains("صنایع")) {
            return InkNotebook.Drawing.LIB_ENG;
        }
        if (course.contains("ادبیات") || course.contains("تاریخ")
            || course.contains("معارف") || course.contains("عمومی")) {
            return InkNotebook.Drawing.LIB_HUMANITIES;
        }
        return InkNotebook.Drawing.FLASK;
    }

    /**
     * keys and names are parallel lists, with index 0 standing for all courses. The sheet opens
     * with the current key preselected. Choosing an entry stores its key and rebuilds from the
     * cache, using the map captured when the button was made.
     */
    private void showCourseFilterDialog(LinkedHashMap<String, String> courseLabels) {
        List<String> keys = new ArrayList<>();
        List<String> names = new ArrayList<>();
        keys.add("");
        // The all-courses entry shows the total number of cached handouts, not the filtered count.
        names.add("همه درس ها (" + number(cachedLocalDocs.size()) + ")");
        for (Map.Entry<String, String> entry : courseLabels.entrySet()) {
            keys.add(entry.getKey());
            names.add(LessonText.display(entry.getValue()));
        }
        JazveBottomSheet.showChoices(ui.context, ui.theme, "فیلتر درس", null,
            names.toArray(new String[0]), keys.indexOf(selectedCourseKey),
            which -> {
                selectedCourseKey = keys.get(which);
                renderHomeCards();
            });
    }

    /** Number of note sections in the saved lesson; 0 when there are none. */
    private static int sectionCountOf(JSONObject doc) {
        // Each level can be missing. Any missing lesson, notes or sections level makes the method
        // return 0 instead of throwing.
        JSONObject lesson = doc == null ? null : doc.optJSONObject("_lesson");
        JSONObject notes = lesson == null ? null : lesson.optJSONObject("notes");
        JSONArray sections = notes == null ? null : notes.optJSONArray("sections");
        return sections == null ? 0 : sections.length();
    }

    /** One-line excerpt of the notes: the summary, else the first point or section title. */
    private static String excerptOf(JSONObject doc) {
        // Falls back in order: summary, then the first point of the first section, then that
        // section's title. A blank value at one step moves on to the next.
        JSONObject lesson = doc == null ? null : doc.optJSONObject("_lesson");
        JSONObject notes = lesson == null ? null : lesson.optJSONObject("notes");
        if (notes == null) return "";
        String summary = notes.optString("summary", "").trim();
        if (summary.isEmpty()) {
            JSONArray sections = notes.optJSONArray("sections");
            if (sections != null && sections.length() > 0) {
                JSONObject first = sections.optJSONObject(0);
                if (first != null) {
                    JSONArray points = first.optJSONArray("points");
                    if (points != null && points.length() > 0) {
                        summary = points.optString(0, "").trim();
                    }
                    if (summary.isEmpty()) summary = first.optString("title", "").trim();
                }
            }
        }
        if (summary.isEmpty()) return "";
        // Collapses runs of whitespace to one space and removes every "**" and "$" before
        // measuring the length.
        summary = summary.replaceAll("\\s+", " ").replace("**", "").replace("$", "").trim();
        // Text over 118 characters is cut at the last space at or before index 115, if that space
        // lies past index 60; otherwise it is cut hard at 115. For 200 characters with the last
        // such space at 100, 100 characters are kept; with it at 40, 115 are kept.
        if (summary.length() > 118) {
            int stop = summary.lastIndexOf(' ', 115);
            summary = (stop > 60 ? summary.substring(0, stop) : summary.substring(0, 115)).trim();
        }
        return LessonText.display(summary);
    }

    /**
     * Adds cards to feed without clearing it, so successive calls accumulate. A null array does
     * nothing, entries that are not objects are skipped, and each card gets a 12dp margin.
     */
    void appendDocuments(JSONArray items) {
        if (items == null) return;
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item != null) feed.addView(document(item), ui.margin(12));
        }
    }

    /**
     * Items with local_id get the private card. Every other item gets a feed card tagged with its
     * id, which is the tag updateDocumentIn() searches for.
     */
    View document(JSONObject item) {
        if (item.has("local_id")) return privateDocument(item);
        LinearLayout page = ui.card();
        page.setTag(item.optString("id", item.optString("local_id")));
        LinearLayout copy = ui.row();
        copy.setGravity(Gravity.TOP);

        // Document-type badge
        if ("pdf".equals(item.optString("document_type"))) {
            // The red PDF badge appears only when document_type is exactly "pdf"; any other value,
            // or none, gets the notes tab.
            LinearLayout pdfTab = ui.column();
            pdfTab.setGravity(Gravity.CENTER);
            pdfTab.setBackground(ui.bordered(0x18D9383A, 0x66D9383A, 1, 10));
            pdfTab.setPadding(ui.dp(4), ui.dp(5), ui.dp(4), ui.dp(5));
            TextView badge = ui.text("PDF", 10, true);
            badge.setTextColor(0xFFFFFFFF);
            badge.setBackground(ui.shape(0xFFD9383A, 5));
            badge.setPadding(ui.dp(5), ui.dp(2), ui.dp(5), ui.dp(2));
            badge.setGravity(Gravity.CENTER);
            pdfTab.addView(badge);
            copy.addView(pdfTab, new LinearLayout.LayoutParams(ui.dp(38), ui.dp(44)));
        } else {
            FrameLayout noteTab = new FrameLayout(ui.context);
            noteTab.setBackground(ui.bordered(ui.theme.tint, JazveTheme.mix(ui.theme.tint, ui.theme.accent, 0.25), 1, 10));
            noteTab.addView(new JazveIcon(ui.context, JazveIcon.Kind.NOTES, ui.theme.accentText),
                new FrameLayout.LayoutParams(ui.dp(21), ui.dp(21), Gravity.CENTER));
            copy.addView(noteTab, new LinearLayout.LayoutParams(ui.dp(38), ui.dp(44)));
        }
        LinearLayout text = ui.column();
        TextView title = ui.text(item.optString("title"), 15.5f, true);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(title);
        String meta = item.optString("course");
        if (item.optInt("page_count") > 0) {
            meta += " · " + number(item.optInt("page_count")) + " صفحه";
        }
        String publishedAt = date(item.optLong("created_at"));
        if (!publishedAt.isEmpty()) meta += " · " + publishedAt;
        TextView subtitle = ui.text(meta, 12, false);
        subtitle.setTextColor(ui.theme.muted);
        text.addView(subtitle, ui.margin(4));
        LinearLayout.LayoutParams sideText = new LinearLayout.LayoutParams(0, -2, 1);
        sideText.setMarginStart(ui.dp(10));
        copy.addView(text, sideText);
        // The bookmark state comes from is_bookmarked. It sets the icon colour, the background,
        // the selected flag and the spoken label.
        boolean liked = item.optBoolean("is_bookmarked");
        FrameLayout bookmarkButton = new FrameLayout(ui.context);
        bookmarkButton.setContentDescription(liked ? "حذف از ذخیره ها" : "ذخیره جزوه");
        bookmarkButton.setFocusable(true);
        bookmarkButton.setSelected(liked);
        bookmarkButton.setBackground(liked ?
            ui.shape(ui.theme.tint, 10) : ui.ripple(ui.theme.surface, 10));
        bookmarkButton.addView(new JazveIcon(ui.context, JazveIcon.Kind.BOOKMARK,
                liked ? ui.theme.accentText : ui.theme.muted),
            new FrameLayout.LayoutParams(ui.dp(21), ui.dp(21), Gravity.CENTER));
        bookmarkButton.setOnClickListener(v -> {
            JazveMotion.pop(v);
            actions.bookmark(item);
        });
        LinearLayout.LayoutParams bookmarkParams = new LinearLayout.LayoutParams(ui.dp(38), ui.dp(38));
        bookmarkParams.setMarginStart(ui.dp(6));
        copy.addView(bookmarkButton, bookmarkParams);
        page.addView(copy);
        // Both the title row and the preview row open the document. The bookmark button handles
        // its own click, so tapping it only toggles the bookmark through the host.
        copy.setOnClickListener(v -> actions.document(item));

        LinearLayout preview = ui.row();
        preview.setPadding(0, ui.dp(12), 0, ui.dp(10));
        page.addView(preview);
        // The row is added to the card before the host fills it, so the host's content appears in
        // place.
        actions.preview(item, preview);
        preview.setOnClickListener(v -> actions.document(item));

        LinearLayout foot = ui.row();
        foot.setGravity(Gravity.CENTER_VERTICAL);
        JSONObject user = item.optJSONObject("author");
        LinearLayout author = ui.row();
        author.setGravity(Gravity.CENTER_VERTICAL);
        // The author block is built only when a non-empty name exists. An avatar id that is
        // present and non-empty loads an image; otherwise a bordered initial stands in for it.
        if (user != null && !user.optString("name").isEmpty()) {
            if (!user.isNull("avatar_source_id") && !user.optString("avatar_source_id").isEmpty()) {
                ImageView avatar = new ImageView(ui.context);
                avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                avatar.setBackground(ui.shape(ui.theme.tint, 16));
                avatar.setClipToOutline(true);
                author.addView(avatar, new LinearLayout.LayoutParams(ui.dp(30), ui.dp(30)));
                actions.loadImage(user.optString("avatar_source_id"), avatar);
            } else {
                TextView avatar = ui.text(initial(user.optString("name")), 13, true);
                avatar.setGravity(Gravity.CENTER);
                avatar.setTextColor(ui.theme.accentText);
                avatar.setBackground(ui.bordered(
                    ui.theme.tint, JazveTheme.mix(ui.theme.tint, ui.theme.accent, 0.25), 1, 15));
                author.addView(avatar, new LinearLayout.LayoutParams(ui.dp(30), ui.dp(30)));
            }
            TextView name = ui.text(user.optString("name"), 13, true);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams margin = new LinearLayout.LayoutParams(-2, -2);
            margin.setMarginStart(ui.dp(8));
            author.addView(name, margin);
            // The check mark is added only when verified is exactly 1.
            if (user.optInt("verified") == 1) {
                LinearLayout.LayoutParams verifiedIcon = new LinearLayout.LayoutParams(ui.dp(16), ui.dp(16));
                verifiedIcon.setMarginStart(ui.dp(4));
                author.addView(new JazveIcon(ui.context, JazveIcon.Kind.CHECK, ui.theme.accentText), verifiedIcon);
            }
        }
        foot.addView(author, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout social = ui.row();
        social.setGravity(Gravity.CENTER_VERTICAL);
        // The like count and its highlight come from likes_count and is_liked. Comments are never
        // shown as active.
        social.addView(social(JazveIcon.Kind.HEART, item.optInt("likes_count"), item.optBoolean("is_liked"),
            () -> actions.like(item)));
        LinearLayout.LayoutParams margin = new LinearLayout.LayoutParams(-2, -2);
        margin.setMarginStart(ui.dp(10));
        social.addView(social(JazveIcon.Kind.COMMENT, item.optInt("comments_count"), false,
            () -> actions.comments(item)), margin);
        FrameLayout share = new FrameLayout(ui.context);
        share.setContentDescription("اشتراک جزوه");
        share.setFocusable(true);
        share.setBackground(ui.ripple(ui.theme.surface, 18));
        share.addView(new JazveIcon(ui.context, JazveIcon.Kind.SHARE, ui.theme.muted),
            new FrameLayout.LayoutParams(ui.dp(19), ui.dp(19), Gravity.CENTER));
        share.setOnClickListener(v -> actions.share(item));
        LinearLayout.LayoutParams shareParams = new LinearLayout.LayoutParams(ui.dp(36), ui.dp(36));
        shareParams.setMarginStart(ui.dp(6));
        social.addView(share, shareParams);
        foot.addView(social);
        page.addView(foot, ui.margin(4));

        // The comment quote is added only when the preview has a non-empty body. Tapping it opens
        // the comments, like the comment counter.
        JSONObject comment = item.optJSONObject("comment_preview");
        if (comment != null && !comment.optString("body").isEmpty()) {
            LinearLayout quote = ui.column();
            quote.setPadding(ui.dp(12), ui.dp(10), ui.dp(12), ui.dp(10));
            quote.setBackground(ui.bordered(ui.theme.raised, ui.theme.line, 1, 14));
            LinearLayout head = ui.row();
            TextView badge = ui.text(initial(comment.optString("name")), 11, true);
            badge.setGravity(Gravity.CENTER);
            badge.setTextColor(ui.theme.accentText);
            badge.setBackground(ui.shape(ui.theme.tint, 11));
            head.addView(badge, new LinearLayout.LayoutParams(ui.dp(22), ui.dp(22)));
            TextView name = ui.text(comment.optString("name"), 12, true);
            LinearLayout.LayoutParams space = new LinearLayout.LayoutParams(0, -2, 1);
            space.setMarginStart(ui.dp(7));
            head.addView(name, space);
            TextView label = ui.text("نظر جدید", 11, true);
            label.setTextColor(ui.theme.accentText);
            head.addView(label);
            quote.addView(head);
            TextView body = ui.text(comment.optString("body"), 12.5f, false);
            body.setMaxLines(2);
            body.setEllipsize(TextUtils.TruncateAt.END);
            quote.addView(body, ui.margin(6));
            quote.setOnClickListener(v -> actions.comments(item));
            page.addView(quote, ui.margin(10));
        }
        return page;
    }

    /**
     * Tagged with local_id, so updateDocumentIn() finds this card only when the updated id matches
     * that local id.
     */
    private View privateDocument(JSONObject item) {
        LinearLayout card = ui.row();
        card.setTag(item.optString("local_id"));
        card.setPadding(ui.dp(14), ui.dp(13), ui.dp(14), ui.dp(13));
        card.setBackground(ui.borderedRipple(ui.theme.surface, ui.theme.line, 18));
        card.setElevation(ui.dp(ui.theme.dark ? 0 : 2));
        card.setMinimumHeight(ui.dp(116));

        FrameLayout thumb = new FrameLayout(ui.context);
        thumb.setBackground(ui.bordered(ui.theme.raised, ui.theme.line, 1, 10));
        thumb.setClipToOutline(true);
        // The image is added after the icon, so it is drawn on top. The icon shows through until
        // the host's thumbnail gives the image content.
        thumb.addView(new JazveIcon(ui.context, JazveIcon.Kind.NOTES, ui.theme.muted),
            new FrameLayout.LayoutParams(ui.dp(24), ui.dp(24), Gravity.CENTER));
        ImageView image = new ImageView(ui.context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumb.addView(image, new FrameLayout.LayoutParams(-1, -1));
        card.addView(thumb, new LinearLayout.LayoutParams(ui.dp(68), ui.dp(94)));
        actions.thumbnail(item, image);

        LinearLayout copy = ui.column();
        TextView title = ui.text(item.optString("title"), 15.5f, true);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        copy.addView(title);
        String course = item.optString("course");
        if (!course.isEmpty()) {
            TextView courseView = ui.text(course, 12.5f, false);
            courseView.setTextColor(ui.theme.muted);
            courseView.setMaxLines(1);
            courseView.setEllipsize(TextUtils.TruncateAt.END);
            copy.addView(courseView, ui.margin(5));
        }
        LinearLayout badges = ui.row();
        JSONObject saved = item.optJSONObject("_lesson");
        JSONObject notes = saved == null ? null : saved.optJSONObject("notes");
        JSONArray sections = notes == null ? null : notes.optJSONArray("sections");
        // The section badge is shown only for a saved lesson with at least one section.
        if (sections != null && sections.length() > 0) {
            TextView status = ui.text(number(sections.length()) + " بخش", 11, true);
            status.setTextColor(ui.theme.accentText);
            status.setBackground(ui.shape(ui.theme.tint, 8));
            status.setPadding(ui.dp(8), ui.dp(3), ui.dp(8), ui.dp(3));
            LinearLayout.LayoutParams margin = new LinearLayout.LayoutParams(-2, -2);
            margin.setMarginEnd(ui.dp(6));
            badges.addView(status, margin);
        }
        String date = date(item.optLong("created_at"));
        // The date part is left out when created_at is missing or not positive, leaving only the
        // private label.
        TextView meta = ui.text((date.isEmpty() ? "" : date + " · ") + "خصوصی", 11, false);
        meta.setTextColor(ui.theme.muted);
        badges.addView(meta);
        copy.addView(badges, ui.margin(10));
        LinearLayout.LayoutParams converted = new LinearLayout.LayoutParams(0, -2, 1);
        converted.setMarginStart(ui.dp(12));
        card.addView(copy, converted);
        card.addView(new JazveIcon(ui.context, JazveIcon.Kind.ARROW, ui.theme.muted),
            new LinearLayout.LayoutParams(ui.dp(16), ui.dp(16)));
        card.setFocusable(true);
        card.setOnClickListener(v -> actions.document(item));
        return card;
    }

    /**
     * Searches only feed, including nested groups inside it.
     */
    void updateDocument(JSONObject updated) {
        updateDocumentIn(feed, updated);
    }

    /**
     * Depth-first search. At each level, the first child whose tag equals the id is rebuilt at the
     * same index with its old layout params, or a 12dp margin if it had none, and that level
     * returns. A match found in a nested call does not stop the outer scan. A null argument or an
     * empty id does nothing.
     */
    void updateDocumentIn(ViewGroup container, JSONObject updated) {
        if (container == null || updated == null) return;
        String id = updated.optString("id");
        if (id.isEmpty()) return;
        for (int index = 0; index < container.getChildCount(); index++) {
            View child = container.getChildAt(index);
            // Compares with String.equals, so children with no tag or a non-string tag never
            // match.
            if (id.equals(child.getTag())) {
                ViewGroup.LayoutParams oldParams = child.getLayoutParams();
                container.removeViewAt(index);
                container.addView(document(updated), index,
                    oldParams == null ? ui.margin(12) : oldParams);
                return;
            }
            if (child instanceof ViewGroup) {
                updateDocumentIn((ViewGroup) child, updated);
            }
        }
    }

    /**
     * Active counters use the accent colour for icon and text and show the number in bold. Hearts
     * pop when tapped, while other kinds give a haptic tap before running the action.
     */
    private View social(JazveIcon.Kind kind, int count, boolean active, Runnable action) {
        LinearLayout item = ui.row();
        item.setGravity(Gravity.CENTER);
        item.setMinimumHeight(ui.dp(38));
        item.setPadding(ui.dp(6), ui.dp(4), ui.dp(6), ui.dp(4));
        item.setBackground(ui.ripple(ui.theme.surface, 12));
        item.addView(new JazveIcon(ui.context, kind,
                active ? ui.theme.accentText : ui.theme.muted),
            new LinearLayout.LayoutParams(ui.dp(19), ui.dp(19)));
        TextView text = ui.text(number(count), 12, active);
        text.setTextColor(active ? ui.theme.accentText : ui.theme.ink);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.setMarginStart(ui.dp(5));
        item.addView(text, params);
        item.setOnClickListener(v -> {
            if (kind == JazveIcon.Kind.HEART) JazveMotion.pop(v);
            else JazveMotion.hapticTap(v);
            action.run();
        });
        item.setSelected(active);
        // The spoken label uses the raw int, while the visible text goes through number().
        item.setContentDescription(count + " " + (kind == JazveIcon.Kind.HEART ? "پسند" : "نظر"));
        return item;
    }

    /**
     * Creates a new fa-IR integer formatter on every call, so digits and grouping follow that
     * locale rather than the device locale.
     */
    private static String number(long value) {
        return NumberFormat.getIntegerInstance(new Locale("fa", "IR")).format(value);
    }

    /**
     * Relative day label for a timestamp in epoch milliseconds; values below
     * 1e11 are taken as seconds. Calendar days are counted in the Asia/Tehran
     * time zone, whatever the device's time-zone setting.
     */
    private static String date(long millisOrSeconds) {
        // Zero or a negative timestamp means no date, and callers skip the segment when they get
        // the empty string.
        if (millisOrSeconds <= 0L) return "";
        // 1e11 ms is just over three years past the epoch, so smaller values are treated as
        // seconds. For example, 1_700_000_000 becomes 1_700_000_000_000 ms.
        if (millisOrSeconds < 100_000_000_000L) millisOrSeconds *= 1_000L;
        TimeZone tehran = TimeZone.getTimeZone("Asia/Tehran");
        long now = System.currentTimeMillis();
        // Each instant is shifted by the Tehran offset in force at that instant and floor-divided
        // into day numbers. The difference counts calendar days, not 24-hour spans: 23:50 one day
        // and 00:10 the next differ by 1.
        long days = Math.floorDiv(now + tehran.getOffset(now), 86_400_000L)
            - Math.floorDiv(millisOrSeconds + tehran.getOffset(millisOrSeconds), 86_400_000L);
        // A future timestamp also gives a difference of 0 or less, so it is labelled as today.
        if (days <= 0L) return "امروز";
        if (days == 1L) return "دیروز";
        if (days < 7L) return number(days) + " روز پیش";
        // From seven days on, the Tehran day number is handed to AcademicTerm.persian to produce
        // the label.
        return AcademicTerm.persian(
            Math.floorDiv(millisOrSeconds + tehran.getOffset(millisOrSeconds), 86_400_000L));
    }

    /**
     * Takes the first code point rather than the first char, so a character made of a surrogate
     * pair stays whole. An empty string returns an empty string.
     */
    private static String initial(String text) {
        return text.isEmpty() ? "" :
            new String(Character.toChars(text.codePointAt(0)));
    }
}
