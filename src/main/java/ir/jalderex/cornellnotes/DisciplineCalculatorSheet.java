/*
 * Builds a full-screen calculator dialog with eleven tabs (chemistry, physics, electrical,
 * civil/mechanical, math, statistics, computing, medicine, finance, unit conversion and
 * calculation history) and a hub that lists them next to a formula bank. showInternal keeps all
 * navigation state in one-element arrays and a single refresh Runnable that clears and rebuilds
 * the header and body from that state. Tiles, back buttons, formula "solve" actions and saved
 * personal formulas only change that state and then call refresh. The hub (buildUnifiedHub) adds a
 * live formula search, filtered formula lists and an entry to AcademicVaultSheet, and every list
 * is drawn by renderFormulaList. Tab 0 embeds ChemistryCalculatorSheet forms, while buildTab sends
 * tabs 1 to 10 to per-discipline builders that keep their segment state in their own closures. All
 * forms write results into one shared result card, which works on the static in-memory
 * SESSION_HISTORY list that outlives any single dialog.
 */
package ir.jalderex.cornellnotes;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * پنجرهٔ محاسبه‌گرهای رشته‌ای به‌همراه بانک فرمول، تبدیل واحدها و تاریخچهٔ محاسبات.
 * تب شیمی از ابزارهای {@link ChemistryCalculatorSheet} استفاده می‌کند.
 */
final class DisciplineCalculatorSheet {

    /**
     * Tab titles are indexed by tab number 0 to 10. This order must match TAB_DISC_IDS, TILES and
     * the case labels in buildTab, because the same int selects the entry in each of them.
     * solveFormulaTab and refresh check this array's length to decide whether a tab index is
     * valid. Index 0 is built by buildEmbeddedChemistry, not by buildTab.
     */
    private static final String[] TAB_TITLES = {
            "شیمی و آزمایشگاه",      // 0 (مرجع ChemistryCalculatorSheet)
            "فیزیک و امواج",       // 1
            "برق و الکترونیک",      // 2
            "عمران و مکانیک",       // 3
            "ریاضی و ماتریس",       // 4
            "آمار و احتمال",       // 5
            "کامپیوتر و شبکه",       // 6
            "پزشکی و داروسازی",      // 7
            "مالی و اقتصاد",       // 8
            "تبدیل واحدها",         // 9
            "تاریخچه محاسبات",      // 10
    };

    /** شناسهٔ رشته در FormulaBank برای هر تب؛ رشتهٔ خالی یعنی تب فرمول‌نامه ندارد. */
    private static final String[] TAB_DISC_IDS = {
        "chem", "phys", "elec", "mech", "math", "stats", "cs", "med", "fin", "", ""
    };

    /**
     * Hub tiles, one per tab in TAB_TITLES order. The int that buildToolHubGrid hands back is
     * stored directly as the tab index, so adding or reordering a tile without the same change in
     * TAB_TITLES and TAB_DISC_IDS opens the wrong tab. The counts in the fourth string are fixed
     * display text and are not computed from the forms below.
     */
    private static final CalculatorUiKit.ToolTile[] TILES = {
            new CalculatorUiKit.ToolTile(JazveIcon.Kind.FLASK, "شیمی و آزمایشگاه",
                    "موازنه، pH، گاز، نرنست و جدول تناوبی", "PV = nRT",
                    "۱۱ ابزار · ۱۲ فرمول", 0xFFE6F4F4, 0xFF0E6B73),
            new CalculatorUiKit.ToolTile(JazveIcon.Kind.PHYS_ATOM, "فیزیک و امواج",
                    "حرکت، انرژی، عدسی نازک و شکست نور", "F = m·a",
                    "۳ ابزار · ۱۰ فرمول", 0xFFFCEEE6, 0xFFC3491B),
            new CalculatorUiKit.ToolTile(JazveIcon.Kind.ELEC_CIRCUIT, "برق و الکترونیک",
                    "مدار RLC، آپ امپ و توان سه فاز", "Z = √(R²+X²)",
                    "۳ ابزار · ۸ فرمول", 0xFFE8F1FA, 0xFF1D5D9B),
            new CalculatorUiKit.ToolTile(JazveIcon.Kind.MECH_GEAR, "عمران و مکانیک",
                    "تیر، دایره مور، رینولدز و کارنو", "M = wL²/8",
                    "۳ ابزار · ۷ فرمول", 0xFFFFF3E0, 0xFFB86B00),
            new CalculatorUiKit.ToolTile(JazveIcon.Kind.MATH_MATRIX, "ریاضی و ماتریس",
                    "معادله درجه ۲، ماتریس ۲×۲ و ترکیبیات", "det(A) = ad−bc",
                    "۳ ابزار · ۸ فرمول", 0xFFF1ECFA, 0xFF5E3AA8),
            new CalculatorUiKit.ToolTile(JazveIcon.Kind.STATS_BELL, "آمار و احتمال",
                    "رگرسیون خطی، واریانس و توزیع Z", "z = (x−μ)/σ",
                    "۳ ابزار · ۶ فرمول", 0xFFEAF7EE, 0xFF1F7A4C),
            new CalculatorUiKit.ToolTile(JazveIcon.Kind.CS_CHIP, "کامپیوتر و شبکه",
                    "تبدیل مبنا، زیرشبکه IPv4 و آمدال", "IPv4 / CIDR",
                    "۳ ابزار · ۵ فرمول", 0xFFE8F4F8, 0xFF17607D),
            new CalculatorUiKit.ToolTile(JazveIcon.Kind.MED_PULSE, "پزشکی و دارو",
                    "آنیون گپ، BMI/BSA و فارماکوکینتیک", "BMI / CrCl",
                    "۳ ابزار · ۵ فرمول", 0xFFFCEBF0, 0xFFB52B5C),
            new CalculatorUiKit.ToolTile(JazveIcon.Kind.FIN_CHART, "مالی و اقتصاد",
                    "قسط وام EMI، مدل CAPM و سر\u200cبه\u200cسر", "CAPM / EMI",
                    "۳ ابزار · ۵ فرمول", 0xFFFFF0E6, 0xFFC85A17),
            new CalculatorUiKit.ToolTile(JazveIcon.Kind.UNIT_RULER, "تبدیل واحدها",
                    "فشار، انرژی و دمای مهندسی", "atm ⇄ bar",
                    "مبدل دقیق SI", 0xFFE6F3F8, 0xFF126782),
            new CalculatorUiKit.ToolTile(JazveIcon.Kind.HISTORY_CLOCK, "تاریخچه",
                    "مرور و کپی نتایج محاسبات اخیر", "اخیر",
                    "ذخیره نشست", 0xFFF1F4F6, 0xFF4B5E68),
    };

    /** تاریخچهٔ محاسبات همین نشست (فقط در حافظه). */
    static final List<ChemistryCalculatorEngine.CalcResult> SESSION_HISTORY = new ArrayList<>();

    /**
     * The class holds only static builders and shared state, and the private constructor keeps it
     * from being instantiated.
     */
    private DisciplineCalculatorSheet() {}

    /**
     * Opens on the hub. -1 falls outside the 0 to 10 range, and refresh treats any out-of-range
     * index as "no tab selected".
     */
    static void show(Context context, JazveTheme theme) {
        show(context, theme, -1);
    }

    /**
     * Opens tab 0 to 10 directly, or the hub for any other value. No insert callback is given, so
     * the result card and the formula cards get null in place of an insert action.
     */
    static void show(Context context, JazveTheme theme, int tab) {
        show(context, theme, tab, null);
    }

    /**
     * onInsert: اگر null نباشد، فرمول یا نتیجهٔ انتخاب‌شده پس از بستن پنجره به آن داده می‌شود.
     */
    static void show(Context context, JazveTheme theme, int tab, Consumer<String> onInsert) {
        // openChemSub of -1 means that no chemistry tool is preselected, even when tab is 0.
        showInternal(context, theme, tab, -1, onInsert);
    }

    /**
     * باز کردن مستقیم تب شیمی؛ {@code calculatorTab} ابزار شیمی آغازین را انتخاب می‌کند
     * (مقدار خارج از بازه یعنی شبکهٔ ابزارهای شیمی).
     */
    static void showUnifiedChemistry(Context context, JazveTheme theme,
                                     int calculatorTab, Consumer<String> onInsert) {
        // Always opens tab 0. calculatorTab becomes openChemSub, which picks the chemistry tool
        // that is shown first.
        showInternal(context, theme, 0, calculatorTab, onInsert);
    }

    /**
     * هستهٔ مشترک نمایش: {@code tab} تب آغازین است (خارج از بازه یعنی هاب)،
     * {@code openChemSub} ابزار آغازین شیمی برای تب ۰.
     */
    private static void showInternal(Context context, JazveTheme theme, int tab,
                                     int openChemSub, Consumer<String> onInsert) {
        // Creates the dialog and the mutable navigation state that the lambdas below share.
        // tabIndex is the current tab, or -1 for the hub. openChemTab and openDiscipline hold the
        // starting chemistry tool or segment. formulaMode chooses between calculator and formula
        // list inside a tab, and unifiedMode picks the hub sub-view. formulaSearch and
        // bankDisciplineFilter hold the hub search and the bank filter. Each is a one-element
        // array so that lambdas can change it; refresh reads them all and rebuilds the views.
        JazveViews ui = new JazveViews(context, theme);

        // A single Dialog instance is shared by every dismiss action in this class, including the
        // insert paths, the close button and the jump to AcademicVaultSheet.
        Dialog dialog = new Dialog(context);
        // The title bar is removed before finalizeDialog receives root, because Android only
        // accepts window feature requests before content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Root column layout: the header stays pinned at the top, and the scroll view below it
        // takes all remaining height through weight 1 with height 0.
        LinearLayout root = ui.column();
        LinearLayout header = ui.column();
        root.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        ScrollView scroll = new ScrollView(context);
        FrameLayout centerHost = new FrameLayout(context);
        // The anonymous LinearLayout caps its own width. onMeasure replaces the incoming width
        // with min(available, 860dp) as EXACTLY and leaves the height spec unchanged. On a
        // 1200dp-wide screen the content is 860dp wide and the FrameLayout's CENTER_HORIZONTAL
        // gravity centres it; on a 400dp phone it takes the full 400dp.
        LinearLayout content = new LinearLayout(context) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                int size = MeasureSpec.getSize(widthSpec);
                super.onMeasure(MeasureSpec.makeMeasureSpec(
                        Math.min(size, ui.dp(860f)), MeasureSpec.EXACTLY), heightSpec);
            }
        };
        content.setOrientation(LinearLayout.VERTICAL);
        // Right-to-left direction makes rows of fields and chips start from the right, which
        // matches the Persian labels.
        content.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        content.setPadding(ui.dp(15), ui.dp(14), ui.dp(15), ui.dp(28));
        centerHost.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        // ScrollView accepts a single child, so the width-capped column is wrapped in centerHost
        // and that frame becomes the scroll child.
        scroll.addView(centerHost, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                0, 1f));
        // tabHost holds everything that belongs to the current tab or to the hub, and every
        // refresh clears it. The result card added after it is kept across refreshes and is only
        // hidden.
        LinearLayout tabHost = ui.column();
        content.addView(tabHost, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // One result card serves the whole dialog, and every form's sink writes into it. When
        // onInsert is set, the card's insert action dismisses this dialog first and then passes
        // the text on, so the caller receives it after the dialog is gone. With a null onInsert
        // the card gets null in place of that callback.
        CalculatorUiKit.ResultCardHolder result = new CalculatorUiKit.ResultCardHolder(context, ui, theme, scroll, SESSION_HISTORY, "jazve-calc",
                onInsert == null ? null : formula -> { dialog.dismiss(); onInsert.accept(formula); });
        content.addView(result.card, ui.margin(14));

        // Current tab. A value outside 0 to 10, such as the hub's -1, makes refresh draw the hub.
        int[] tabIndex = {tab};
        // Starting segment for tabs 1 to 8, taken from openChemSub and never below -1. The tab
        // branch of refresh reads it once and then resets it.
        int[] openDiscipline = {Math.max(-1, openChemSub)};
        // Chemistry tool shown in tab 0. It is taken from openChemSub only when the dialog opens
        // on tab 0; otherwise -1 shows the chemistry tool grid.
        int[] openChemTab = {tab == 0 ? openChemSub : -1};
        // Used only inside a discipline tab: 0 shows the calculators and 1 shows that discipline's
        // formula list.
        int[] formulaMode = {0};

        // Hub sub-view, matching the chip index in buildUnifiedHub: 0 is the discipline grid, 1
        // the formula bank with a discipline filter, and 2 to 4 filtered lists. Chip 5 never
        // writes this value. The value lives here rather than in the hub, so returning from a tab
        // restores the last sub-view.
        int[] unifiedMode = {0};

        // Hub search text. A non-empty value makes the hub show search results in place of its
        // sub-view.
        String[] formulaSearch = {""};

        // Discipline filter for the formula bank, either "all" or a FormulaBank discipline id. It
        // is kept across refreshes and across visits to the hub.
        String[] bankDisciplineFilter = {"all"};
        // The holder lets lambdas created before refresh is assigned still call it. Those lambdas
        // fire only from user taps after the first refresh, so refresh[0] is already set when they
        // run.
        Runnable[] refresh = new Runnable[1];

        // Jumps from a formula card to the calculator that solves it; a solverTab outside 0 to 10
        // does nothing. Otherwise the tab opens in calculator mode. For chemistry, solverSub picks
        // the tool and a negative value shows the grid. For other tabs solverSub becomes the
        // one-shot starting segment, raised to at least 0. Example: solverTab 2 with solverSub 1
        // opens the electrical tab on its second segment, the op-amp form.
        Consumer<FormulaBank.FormulaItem> solveFormulaTab = item -> {
            if (item.solverTab >= 0 && item.solverTab < TAB_TITLES.length) {
                tabIndex[0] = item.solverTab;
                formulaMode[0] = 0;

                if (item.solverTab == 0) {
                    openChemTab[0] = item.solverSub >= 0 ? item.solverSub : -1;
                } else {
                    openDiscipline[0] = Math.max(0, item.solverSub);
                }
                // Running refresh rebuilds the whole dialog, because the change may leave the hub
                // or switch to another tab.
                refresh[0].run();
                return;
            }
        };

        // Opens the personal-formula dialog with the current tab's discipline id preselected. On
        // the hub (tab -1), and on tabs 9 and 10 whose ids are empty, it falls back to "phys".
        // After a save the view moves to where the new formula is listed: the hub's
        // personal-formulas view (mode 4), or this tab's formula list.
        Runnable openCustomFormula = () -> {
            String disc = tabIndex[0] >= 0 && tabIndex[0] < TAB_DISC_IDS.length && !TAB_DISC_IDS[tabIndex[0]].isEmpty() ? TAB_DISC_IDS[tabIndex[0]] : "phys";
            showCustomFormulaDialog(context, ui, theme, disc, () -> {
                if (tabIndex[0] < 0) unifiedMode[0] = 4;
                else formulaMode[0] = 1;
                refresh[0].run();
            });
        };
        // Rebuilds the whole dialog from the shared state and runs on every navigation step.
        // Header and tabHost are cleared first so that views do not stack up. The result card is
        // hidden and the scroll position reset, so a newly shown tab starts at the top with no
        // leftover result.
        refresh[0] = () -> {
            header.removeAllViews();
            tabHost.removeAllViews();
            result.card.setVisibility(View.GONE);

            scroll.scrollTo(0, 0);
            if (tabIndex[0] >= 0 && tabIndex[0] < TAB_TITLES.length) {
                // Top bar shown inside a tab. Its back action returns to the hub and clears the
                // search. "My formula" runs openCustomFormula, and the close action dismisses the
                // dialog.
                header.addView(CalculatorUiKit.buildTopBar(ui, theme, TAB_TITLES[tabIndex[0]], "‹ "
                                + "همه رشته\u200cها", () -> {
                    // Only tabIndex and the query are reset. unifiedMode and bankDisciplineFilter
                    // are kept, so the hub reopens on the same sub-view and filter.
                    tabIndex[0] = -1;
                    formulaSearch[0] = "";

                    refresh[0].run();
                }, "فرمول من", JazveIcon.Kind.PLUS, openCustomFormula, dialog::dismiss),
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));
                // The discipline id is looked up by the already range-checked tab index and
                // chooses whether a formula list exists for this tab.
                String disc = TAB_DISC_IDS[tabIndex[0]];

                // An empty id (units, history) means the tab has no formula list. No segment bar
                // is drawn, and formulaMode is forced back to 0 so that a value of 1 left over
                // from another tab cannot select the list branch.
                if (!disc.isEmpty()) {
                    // Switching this segment changes only formulaMode, then rebuilds the whole
                    // dialog because the kind of body changes.
                    CalculatorUiKit.addSegmentBar(ui, theme, tabHost,
                            new String[]{"محاسبه\u200cگر تخصصی", "فرمول\u200cنامه این رشته"},
                            formulaMode[0], mode -> {
                        formulaMode[0] = mode;

                        refresh[0].run();
                    });
                } else formulaMode[0] = 0;
                LinearLayout body = ui.column();
                tabHost.addView(body, ui.margin(10));

                // Formula list for this discipline only, with no query and no flags. The refresh
                // passed as onRefresh redraws the whole dialog after a bookmark toggle or a
                // delete.
                if (formulaMode[0] == 1 && !disc.isEmpty()) {
                    renderFormulaList(context, ui, theme, dialog, body, FormulaBank.filter(context, "", disc, false, false, false), solveFormulaTab, onInsert, openCustomFormula, refresh[0]);
                } else if (tabIndex[0] == 0) {

                    // openChemTab is passed as the array itself, so picking a tool or going back
                    // inside the chemistry view changes the state that later refreshes read.
                    buildEmbeddedChemistry(context, ui, theme, body, openChemTab, result.sink, refresh[0]);
                } else {

                    // openDiscipline is used once: it is read here and then reset to -1. Example:
                    // a solve action with solverSub 2 opens segment 2, and any later refresh of
                    // the same tab opens at max(0, -1) = 0.
                    int sub = Math.max(0, openDiscipline[0]);
                    openDiscipline[0] = -1;
                    buildTab(ui, theme, body, tabIndex[0], sub, result.sink, refresh[0]);
                }
            } else {
                // The hub's top bar has no back action (null title and callback), but it keeps the
                // personal-formula and close actions.
                header.addView(CalculatorUiKit.buildTopBar(ui, theme, "فرمول\u200cها و محاسبات علمی", null, null, "فرمول من", JazveIcon.Kind.PLUS, openCustomFormula, dialog::dismiss),
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));

                // Hub branch. Opening a tile sets the tab and forces calculator mode, the
                // chemistry grid and the first segment, so state left over from an earlier visit
                // does not leak in. The tile index is used as the tab index.
                buildUnifiedHub(context, ui, theme, dialog, tabHost, result.sink, unifiedMode, formulaSearch, bankDisciplineFilter, openedTab -> {
                    tabIndex[0] = openedTab;
                    formulaMode[0] = 0;

                    openChemTab[0] = -1;
                    openDiscipline[0] = 0;
                    refresh[0].run();
                }, solveFormulaTab, onInsert, openCustomFormula, refresh[0]);
            }
        };
        // The first render builds every view before finalizeDialog receives root.
        refresh[0].run();
        CalculatorUiKit.finalizeDialog(dialog, root, theme);
    }

    /**
     * Builds the search bar into tabHost and, below it, a content column holding a row of sub-view
     * chips followed by either search results or the selected sub-view. renderHub clears and
     * refills only that column. Chip taps, filter changes and bookmark toggles therefore redraw
     * the content without rebuilding the search bar. Leaving the hub goes through onOpenTab or
     * onSolveTab, which use the dialog-wide refresh.
     */
    private static void buildUnifiedHub(Context context, JazveViews ui, JazveTheme theme,
                                        Dialog dialog, LinearLayout tabHost,
                                        CalculatorUiKit.ResultSink sink, int[] unifiedMode,
                                        String[] formulaSearch, String[] bankDisciplineFilter,
                                        IntConsumer onOpenTab, Consumer<FormulaBank.FormulaItem> onSolveTab, Consumer<String> onInsert, Runnable onAddCustom, Runnable onRefresh) {

        // In the dark theme the colours come from the theme; in the light theme they are fixed
        // constants. amberHi holds the same value as terra.
        int terra = theme.dark ? theme.accent : 0xFFC3491B;
        int amberHi = terra;
        int ink = theme.dark ? theme.ink : 0xFF192A4C;

        // Every hub build creates a new search bar, and the stored query is reset here so the two
        // agree.
        formulaSearch[0] = "";
        // Holds the search bar's EditText, found after the bar is built. It stays null if the bar
        // has no direct EditText child.
        EditText[] searchRef = {null};
        LinearLayout content = ui.column();

        // An anonymous class is used rather than a lambda because the handlers inside call run()
        // and pass this as onRefresh, which both need the Runnable itself.
        Runnable renderHub = new Runnable() {
            @Override
            public void run() {
                content.removeAllViews();
                // A null query is treated as empty, and the query is trimmed, so text made of
                // spaces only shows the sub-view instead of search results.
                String query = formulaSearch[0] == null ? "" : formulaSearch[0].trim();

                HorizontalScrollView tabsScroll = new HorizontalScrollView(context);
                tabsScroll.setHorizontalScrollBarEnabled(false);
                LinearLayout tabsRow = ui.row();
                String[] labels = {"رشته\u200cها (۱۱)", "بانک فرمول\u200cها", "امتحانی\u200cها", "نشان\u200cشده\u200cها", "فرمول\u200cهای من", "منابع علمی"};
                JazveIcon.Kind[] tabIcons = {
                        JazveIcon.Kind.GRID, JazveIcon.Kind.FORMULA_FX,
                        JazveIcon.Kind.BOOKMARK_STAR, JazveIcon.Kind.BOOKMARK,
                        JazveIcon.Kind.EDIT, JazveIcon.Kind.FOLDER_OPEN
                };

                // Six chips with label and icon taken from the same index. The chip whose index
                // equals unifiedMode is drawn as active.
                for (int i = 0; i < 6; i++) {
                    boolean active = unifiedMode[0] == i;
                    TextView tabChip = ui.text(labels[i], 11.5f, true);
                    tabChip.setTextColor(active ? amberHi : ink);
                    JazveIcon.setStartIcon(tabChip, tabIcons[i], active ? amberHi : theme.muted, 14, 5);
                    tabChip.setBackground(active ? SketchSurface.amberActive(context, theme, 12f, 810 + i) : SketchSurface.card(context, theme, 12f, 810 + i));
                    tabChip.setPadding(ui.dp(11), ui.dp(7), ui.dp(11), ui.dp(7));
                    final int mode = i;
                    tabChip.setOnClickListener(v -> {
                        // Chip 5 is not a sub-view. It closes this dialog and opens
                        // AcademicVaultSheet, leaving unifiedMode unchanged. A picked entry is
                        // inserted as its title alone, or as title, newline and detail when the
                        // detail is non-empty. Without onInsert the pick is dropped.
                        if (mode == 5) {
                            dialog.dismiss();
                            AcademicVaultSheet.show(context, theme, (title, detail) -> {
                                if (onInsert != null)
                                    onInsert.accept(title + (detail.isEmpty() ? "" : "\n" + detail));
                            });
                        } else {
                            unifiedMode[0] = mode;
                            // Switching chips clears any active search, because search results
                            // would otherwise hide the chosen view. If the field still holds text,
                            // only setText("") is done here and run() is not called directly; in
                            // every other case run() redraws at once.
                            if (formulaSearch[0] != null && !formulaSearch[0].isEmpty()) {
                                formulaSearch[0] = "";
                                if (searchRef[0] != null && searchRef[0].getText().length() > 0)
                                    searchRef[0].setText("");
                                else run();
                            } else run();
                        }
                    });
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Every chip except the last (index 5) gets an end margin.
                    if (i < 5) lp.setMarginEnd(ui.dp(7));
                    tabsRow.addView(tabChip, lp);
                }
                tabsScroll.addView(tabsRow);
                content.addView(tabsScroll);

                // Search takes priority over the sub-view: it covers all disciplines with no
                // flags, and the method returns before any sub-view is drawn. With no match, a
                // hint card points to the chemical "calculate" button instead of
                // renderFormulaList's generic empty card.
                if (!query.isEmpty()) {
                    List<FormulaBank.FormulaItem> matches = FormulaBank.filter(context, query, "all", false, false, false);
                    TextView resultsTitle = ui.text("نتایج جستجو (" + matches.size() + " فرمول)", 12.5f, true);
                    resultsTitle.setTextColor(amberHi);
                    content.addView(resultsTitle, ui.margin(12));

                    if (matches.isEmpty()) {
                        LinearLayout emptyCard = CalculatorUiKit.buildCleanCard(ui, theme);
                        TextView emptyLabel = ui.text("فرمولی با عبارت «" + query + "» پیدا نشد. اگر فرمول شیمیایی است (مثل H2SO4 یا FeCl3) دکمه «محاسبه» را بزن.", 12f, false);
                        emptyLabel.setTextColor(theme.muted);
                        emptyCard.addView(emptyLabel);
                        content.addView(emptyCard, ui.margin(8));
                    } else {
                        LinearLayout searchBody = ui.column();
                        content.addView(searchBody, ui.margin(8));
                        renderFormulaList(context, ui, theme, dialog, searchBody, matches, onSolveTab, onInsert, onAddCustom, this);
                    }
                    return;
                }

                // Sub-view 0 shows the discipline tile grid followed by a short preview list.
                if (unifiedMode[0] == 0) {

                    // A tile tap leaves the hub through onOpenTab, and the tile index is passed on
                    // as the tab index.
                    content.addView(CalculatorUiKit.buildToolHubGrid(ui, theme, TILES, discIdx -> onOpenTab.accept(discIdx)), ui.margin(12));

                    LinearLayout pinnedHeaderRow = ui.row();
                    pinnedHeaderRow.setGravity(Gravity.CENTER_VERTICAL);
                    TextView pinnedTitle = ui.text("فرمول\u200cهای پرتکرار امتحانی", 13.5f, true);
                    pinnedTitle.setTextColor(ink);
                    JazveIcon.setStartIcon(pinnedTitle, JazveIcon.Kind.BOOKMARK_STAR, amberHi, 16, 6);
                    pinnedHeaderRow.addView(pinnedTitle, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

                    TextView seeMoreButton = ui.text("مشاهده همه ◂", 11.5f, true);
                    seeMoreButton.setTextColor(amberHi);
                    seeMoreButton.setOnClickListener(v -> {
                        unifiedMode[0] = 2;
                        run();
                    });
                    pinnedHeaderRow.addView(seeMoreButton);
                    content.addView(pinnedHeaderRow, ui.margin(18));

                    // Preview of exactly the list that chip 2 shows, using the same flags, cut to
                    // its first min(4, size) items. 7 matches show 4, 2 show 2, and none shows the
                    // empty card. "See all" switches to chip 2 to list everything.
                    List<FormulaBank.FormulaItem> pinned = FormulaBank.filter(context, "", "all", false, true, false);
                    int max = Math.min(4, pinned.size());
                    LinearLayout pinnedBody = ui.column();
                    content.addView(pinnedBody, ui.margin(8));
                    // Passing this as onRefresh makes a bookmark toggle or a delete redraw only
                    // the hub content.
                    renderFormulaList(context, ui, theme, dialog, pinnedBody, pinned.subList(0, max), onSolveTab, onInsert, onAddCustom, this);

                } else {
                    if (unifiedMode[0] == 1) {

                        // Sub-view 1: the formula bank with a scrollable row of discipline filter
                        // chips.
                        HorizontalScrollView discScroll = new HorizontalScrollView(context);
                        discScroll.setHorizontalScrollBarEnabled(false);
                        LinearLayout discRow = ui.row();
                        // The loop starts at i = -1 to add the "all" chip before one chip per
                        // FormulaBank discipline. The chip whose code equals bankDisciplineFilter
                        // is active.
                        for (int i = -1; i < FormulaBank.DISCIPLINES.length; i++) {
                            String code = i < 0 ? "all" : FormulaBank.DISCIPLINES[i].id;
                            String name = i < 0 ? "همه رشته\u200cها" : FormulaBank.DISCIPLINES[i].titleFa;
                            JazveIcon.Kind discIcon = i < 0 ? JazveIcon.Kind.GRID : FormulaBank.DISCIPLINES[i].icon;
                            boolean active = code.equals(bankDisciplineFilter[0]);
                            TextView chip = ui.text(name, 11f, active);
                            chip.setTextColor(active ? amberHi : ink);
                            JazveIcon.setStartIcon(chip, discIcon, active ? amberHi : theme.muted, 13, 4);
                            chip.setBackground(active ? SketchSurface.amberActive(context, theme, 10f, 830 + i) : SketchSurface.card(context, theme, 10f, 830 + i));
                            chip.setPadding(ui.dp(9), ui.dp(6), ui.dp(9), ui.dp(6));
                            final String codeValue = code;
                            // A filter change redraws only the hub content. The filter lives in
                            // showInternal, so it survives leaving and returning to the hub.
                            chip.setOnClickListener(v -> {
                                bankDisciplineFilter[0] = codeValue;
                                run();
                            });
                            LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            chipParams.setMarginEnd(ui.dp(6));
                            discRow.addView(chip, chipParams);
                        }
                        discScroll.addView(discRow);
                        content.addView(discScroll, ui.margin(10));

                        // The bank list uses only the discipline filter, with an empty query and
                        // all three flags off.
                        List<FormulaBank.FormulaItem> bankList = FormulaBank.filter(context, "", bankDisciplineFilter[0], false, false, false);
                        LinearLayout listBody = ui.column();
                        content.addView(listBody, ui.margin(10));
                        renderFormulaList(context, ui, theme, dialog, listBody, bankList, onSolveTab, onInsert, onAddCustom, this);

                    } else {
                        // Chips 2, 3 and 4 each turn on exactly one of the three flags given to
                        // FormulaBank.filter, always across all disciplines.
                        boolean showHistoryOnly = unifiedMode[0] == 2;
                        boolean showSavedOnly = unifiedMode[0] == 3;
                        boolean showCustomOnly = unifiedMode[0] == 4;
                        // Only the personal-formulas view gets a create button. It runs
                        // onAddCustom, which after a save comes back to this same view.
                        if (showCustomOnly) {

                            TextView addButton = ui.text("ساخت فرمول شخصی جدید", 13f, true);
                            addButton.setTextColor(theme.dark ? theme.onAccent : 0xFFFFFFFF);
                            addButton.setGravity(Gravity.CENTER);
                            JazveIcon.setStartIcon(addButton, JazveIcon.Kind.PLUS, theme.dark ? theme.onAccent : 0xFFFFFFFF, 16, 6);
                            addButton.setBackground(SketchSurface.ctaPill(context, theme, 14f, 850));
                            addButton.setPadding(ui.dp(14), ui.dp(11), ui.dp(14), ui.dp(11));
                            addButton.setOnClickListener(v -> onAddCustom.run());
                            content.addView(addButton, ui.margin(10));
                        }
                        List<FormulaBank.FormulaItem> modeList = FormulaBank.filter(context, "", "all", showSavedOnly, showHistoryOnly, showCustomOnly);
                        LinearLayout modeBody = ui.column();
                        content.addView(modeBody, ui.margin(10));
                        renderFormulaList(context, ui, theme, dialog, modeBody, modeList, onSolveTab, onInsert, onAddCustom, this);
                    }
                }
            }
        };

        // The live callback stores the typed text and redraws the hub content. The solve callback
        // sends the result of ChemistryCalculatorEngine.omniSolve to the shared result card.
        LinearLayout searchBar = CalculatorUiKit.buildLiveSearchAndSolveBar(ui, theme,
                "جستجوی فرمول، رشته یا ترکیب شیمیایی (مثلاً پتانسیل، H2SO4، نیوتن)",
                "محاسبه", query -> {
                    formulaSearch[0] = query;
                    renderHub.run();
                }, query -> {
                    sink.accept(ChemistryCalculatorEngine.omniSolve(query));
                });

        // Only direct children of the bar are scanned, and the first EditText found is kept. The
        // chip handler uses it to empty the field.
        for (int i = 0; i < searchBar.getChildCount(); i++) {
            if (searchBar.getChildAt(i) instanceof EditText) {
                searchRef[0] = (EditText) searchBar.getChildAt(i);
                break;
            }
        }
        // Search bar first, then the content column, so chip rows and results always appear below
        // the search field.
        tabHost.addView(searchBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        tabHost.addView(content, ui.margin(10));

        // The first render runs after both views are attached and searchRef is set, so chip taps
        // can already reach the field.
        renderHub.run();
    }

    /**
     * فهرست فرمول‌ها، مشترک میان تب هر رشته و هاب (نشان‌کردن، کپی، درج در ویرایشگر،
     * باز کردن حسابگر مربوط و حذف فرمول شخصی).
     */
    private static void renderFormulaList(Context context, JazveViews ui, JazveTheme theme,
                                          Dialog dialog, LinearLayout body,
                                          List<FormulaBank.FormulaItem> formulas,
                                          Consumer<FormulaBank.FormulaItem> onSolveTab,
                                          Consumer<String> onInsert, Runnable onAddCustom, Runnable onRefresh) {
        // An empty list adds a single message card to body and no formula cards.
        if (formulas.isEmpty()) {
            LinearLayout empty = CalculatorUiKit.buildCleanCard(ui, theme);
            TextView message = ui.text("هنوز فرمولی در این بخش ثبت نشده است.", 12.5f, false);
            message.setTextColor(theme.muted);
            message.setGravity(Gravity.CENTER);
            empty.addView(message);
            body.addView(empty);
            return;
        }
        // Favorites are read once before the loop, so each star reflects storage at render time. A
        // toggle calls onRefresh to redraw it.
        Set<String> favorites = FormulaBank.loadFavorites(context);
        for (int i = 0; i < formulas.size(); i++) {
            FormulaBank.FormulaItem formula = formulas.get(i);
            // Optional actions are passed as null when they do not apply: insert when onInsert is
            // null, solve when solverTab is negative, and delete unless the formula is custom. The
            // first card has no top margin and later ones have 10.
            body.addView(CalculatorUiKit.buildFormulaCard(context, ui, theme, formula,
                    favorites.contains(formula.id),
                    () -> {
                        // toggleFavorite returns the new state, and that state chooses the toast
                        // text. onRefresh then redraws the list.
                        boolean nowFavorite = FormulaBank.toggleFavorite(context, formula.id);
                        Toast.makeText(context, nowFavorite
                                ? "به نشان\u200cشده\u200cها اضافه شد."
                                : "از نشان\u200cشده\u200cها برداشته شد.",
                                Toast.LENGTH_SHORT).show();
                        onRefresh.run();
                    },
                    () -> {
                        // The copied text is the title, a newline, then the equation run through
                        // MathTypesetter.toUnicodeScientific. A null system service skips the
                        // copy, but the toast is still shown.
                        ClipboardManager clipboard = (ClipboardManager)
                                context.getSystemService(Context.CLIPBOARD_SERVICE);
                        if (clipboard != null) {
                            clipboard.setPrimaryClip(ClipData.newPlainText("formula",
                                    formula.titleFa + "\n"
                                            + MathTypesetter.toUnicodeScientific(formula.equation)));
                        }
                        Toast.makeText(context, "فرمول کپی شد.", Toast.LENGTH_SHORT).show();
                    },
                    onInsert == null ? null : () -> {
                        // The dialog is dismissed first and the text inserted afterwards, the same
                        // order the result card uses. The inserted text has the form "title:
                        // equation".
                        dialog.dismiss();
                        onInsert.accept(formula.titleFa + ": "
                                + MathTypesetter.toUnicodeScientific(formula.equation));
                    },
                    formula.solverTab >= 0 ? () -> onSolveTab.accept(formula) : null,
                    formula.custom ? () -> {
                        // Delete exists only for custom formulas. After deleting, onRefresh
                        // redraws the list without that item.
                        FormulaBank.deleteCustomFormula(context, formula.id);
                        Toast.makeText(context, "فرمول شخصی حذف شد.", Toast.LENGTH_SHORT).show();
                        onRefresh.run();
                    } : null), ui.margin(i == 0 ? 0 : 10));
        }
    }

    /**
     * تب شیمی: نوار حل سریع در بالا و سپس یا ابزار شیمی انتخاب‌شده (با دکمهٔ بازگشت)
     * یا شبکهٔ ابزارهای شیمی.
     */
    private static void buildEmbeddedChemistry(Context context, JazveViews ui, JazveTheme theme,
                                               LinearLayout container, int[] chemTab,
                                               CalculatorUiKit.ResultSink sink, Runnable refresh) {

        // The quick solve bar is always at the top of the chemistry tab, both on the grid and
        // inside a tool, and its omniSolve result goes to the shared sink.
        container.addView(CalculatorUiKit.buildQuickSolveBar(ui, theme,
                        "حل سریع شیمیایی (مثلاً H2SO4، KMnO4 یا طلا)",
                        query -> sink.accept(ChemistryCalculatorEngine.omniSolve(query))),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

        // A tool index within ChemistryCalculatorSheet.TAB_TITLES shows that tool, and any other
        // value, including -1, shows the tool grid.
        if (chemTab[0] >= 0 && chemTab[0] < ChemistryCalculatorSheet.TAB_TITLES.length) {
            int accent = theme.dark ? theme.accent : 0xFFC3491B;

            LinearLayout chemHeader = ui.row();
            chemHeader.setGravity(Gravity.CENTER_VERTICAL);
            // The back chip names the open tool, and tapping it sets the index to -1 and refreshes
            // the whole dialog, which then shows the grid.
            TextView backToHub = ui.text("‹ ابزارهای شیمی ("
                            + ChemistryCalculatorSheet.TAB_TITLES[chemTab[0]] + ")",
                    12f, true);
            backToHub.setTextColor(accent);
            backToHub.setBackground(SketchSurface.amberActive(context, theme, 11f, 880));
            backToHub.setPadding(ui.dp(11), ui.dp(6), ui.dp(11), ui.dp(6));
            backToHub.setOnClickListener(v -> {
                chemTab[0] = -1;
                refresh.run();
            });
            chemHeader.addView(backToHub);
            container.addView(chemHeader, ui.margin(10));

            LinearLayout tabBody = ui.column();
            container.addView(tabBody, ui.margin(10));
            // refresh is passed on so the chemistry form can trigger the same dialog-wide rebuild.
            ChemistryCalculatorSheet.buildTabForm(ui, theme, tabBody, chemTab[0], sink, refresh);
        } else {

            // The grid index is stored directly as the tool index, so
            // ChemistryCalculatorSheet.TILES and its TAB_TITLES must share one order.
            container.addView(CalculatorUiKit.buildToolHubGrid(ui, theme,
                    ChemistryCalculatorSheet.TILES, idx -> {
                        chemTab[0] = idx;
                        refresh.run();
                    }), ui.margin(12));
        }
    }

    /**
     * The chip repaint of the custom formula dialog, as CustomFormulaRunnable captures it: the
     * chip of the selected discipline takes the accent, the others the ink colour.
     */
    static void customFormulaDialogAction(String[] selectedDisc, TextView[] chips, int accent, int ink, Context context, JazveTheme theme) {
        for (int i = 0; i < FormulaBank.DISCIPLINES.length; i++) {
            boolean active = FormulaBank.DISCIPLINES[i].id.equals(selectedDisc[0]);
            chips[i].setTextColor(active ? accent : ink);
            chips[i].setBackground(active ? SketchSurface.amberActive(context, theme, 10f, 910 + i)
                    : SketchSurface.card(context, theme, 10f, 910 + i));
        }
    }

    /**
     * دیالوگ افزودن فرمول شخصی: انتخاب رشته، نام، رابطه با نوار نمادهای علمی،
     * و متغیرها و نکتهٔ اختیاری.
     */
    private static void showCustomFormulaDialog(Context context, JazveViews ui, JazveTheme theme,
                                                String defaultDiscipline, Runnable onSaved) {
        // Builds the form content first and places it in a JazveDialogs dialog at the end. This
        // dialog opens on top of the calculator dialog, which stays open underneath.
        LinearLayout form = ui.column();
        form.setPadding(ui.dp(16), ui.dp(10), ui.dp(16), ui.dp(6));
        int ink = theme.dark ? theme.ink : 0xFF192A4C;
        int accent = theme.dark ? theme.accent : 0xFFC3491B;

        // The selected discipline id starts as defaultDiscipline. If that id matches no
        // FormulaBank discipline, no chip is highlighted and a save without a tap uses the id as
        // given.
        String[] selectedDisc = {defaultDiscipline};
        form.addView(ui.text("رشته مرتبط:", 12f, true));
        HorizontalScrollView discScroll = new HorizontalScrollView(context);
        discScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout discRow = ui.row();
        TextView[] chips = new TextView[FormulaBank.DISCIPLINES.length];
        // Repaints every chip from selectedDisc. It reads chips[] by index, so it may only run
        // after the loop below has filled every slot.
        Runnable refreshChips = new CustomFormulaRunnable(selectedDisc, chips, accent, ink, context, theme);
        // One chip per FormulaBank discipline. A tap only stores the id and repaints all chips.
        for (int i = 0; i < FormulaBank.DISCIPLINES.length; i++) {
            FormulaBank.DisciplineMeta meta = FormulaBank.DISCIPLINES[i];
            TextView chip = ui.text(meta.titleFa, 11f, true);
            chip.setPadding(ui.dp(9), ui.dp(5), ui.dp(9), ui.dp(5));
            chip.setOnClickListener(v -> {
                selectedDisc[0] = meta.id;
                refreshChips.run();
            });
            chips[i] = chip;
            LinearLayout.LayoutParams chipLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            chipLp.setMarginEnd(ui.dp(6));
            discRow.addView(chip, chipLp);
        }
        // The first paint runs after all chips exist.
        refreshChips.run();
        discScroll.addView(discRow);
        form.addView(discScroll, ui.margin(5));

        EditText titleInput = ui.input("نام فرمول (مثلاً: قانون پاشندگی رایل)");
        EditText formulaInput = ui.input("رابطه ریاضی یا شیمیایی (مثلاً: E = h·c / λ)");
        // Equations are typed left to right even though the surrounding form is laid out right to
        // left.
        formulaInput.setTextDirection(View.TEXT_DIRECTION_LTR);
        HorizontalScrollView symbolScroll = new HorizontalScrollView(context);
        symbolScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout symbolRow = ui.row();
        // Symbol keys that insert directly into the equation field, for characters that are hard
        // to type on a phone keyboard.
        String[] symbols = {"=", "+", "−", "×", "÷", "√", "π", "Δ", "α", "β", "θ", "λ", "σ",
                "μ", "Ω", "°", "²", "³", "₁", "₂", "⇌", "→"};
        for (String symbol : symbols) {
            TextView key = ui.text(symbol, 13f, true);
            key.setTextColor(ink);
            key.setGravity(Gravity.CENTER);
            key.setBackground(SketchSurface.card(context, theme, 8f, 920));
            key.setPadding(ui.dp(8), ui.dp(4), ui.dp(8), ui.dp(4));
            // Inserts at the selection start. getSelectionStart returns -1 when there is no
            // cursor, so the value is clamped to 0 and the symbol goes to the front. A selected
            // range is not replaced; the symbol is placed before it.
            key.setOnClickListener(v -> {
                int start = Math.max(0, formulaInput.getSelectionStart());
                formulaInput.getText().insert(start, symbol);
            });
            LinearLayout.LayoutParams keyLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            keyLp.setMarginEnd(ui.dp(4));
            symbolRow.addView(key, keyLp);
        }
        symbolScroll.addView(symbolRow);
        EditText variablesInput = ui.input("متغیرها و واحدها (اختیاری)");
        EditText noteInput = ui.input("نکته امتحانی (اختیاری)");
        form.addView(titleInput, ui.margin(10));
        form.addView(formulaInput, ui.margin(8));
        form.addView(symbolScroll, ui.margin(6));
        form.addView(variablesInput, ui.margin(8));
        form.addView(noteInput, ui.margin(8));

        // Cancel has no listener. Save validates and stores the formula, and then runs onSaved.
        JazveDialogs.builder(context, theme)
                .setTitle("افزودن فرمول شخصی جدید")
                .setView(form)
                .setNegativeButton("انصراف", null)
                .setPositiveButton("ذخیره فرمول", (dialog, which) -> {
                    // Title and equation are trimmed, and both are required. If either is empty a
                    // toast is shown and nothing is saved. Variables and note are optional and
                    // passed untrimmed.
                    String title = titleInput.getText().toString().trim();
                    String equation = formulaInput.getText().toString().trim();
                    if (title.isEmpty() || equation.isEmpty()) {
                        Toast.makeText(context, "نام فرمول و رابطه آن را وارد کن.",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    FormulaBank.saveCustomFormula(context, selectedDisc[0], title, equation,
                            variablesInput.getText().toString(), noteInput.getText().toString(), true);
                    Toast.makeText(context, "فرمول شخصی ذخیره شد.", Toast.LENGTH_SHORT).show();
                    // onSaved runs only after a successful save, and a null value is allowed.
                    if (onSaved != null) onSaved.run();
                })
                .show();
    }

    private static void buildTab(JazveViews ui, JazveTheme theme, LinearLayout body, int tab,
                                 int startSegment, CalculatorUiKit.ResultSink sink, Runnable refresh) {
        // Tab 0 is not handled here because buildEmbeddedChemistry builds it, and values outside 1
        // to 10 add nothing. startSegment goes only to the three-segment tabs.
        switch (tab) {
            case 1: buildPhysicsTab(ui, theme, body, startSegment, sink); break;
            case 2: buildElectricalTab(ui, theme, body, startSegment, sink); break;
            case 3: buildCivilMechTab(ui, theme, body, startSegment, sink); break;
            case 4: buildMathMatrixTab(ui, theme, body, startSegment, sink); break;
            case 5: buildStatsTab(ui, theme, body, startSegment, sink); break;
            case 6: buildCsNetworkTab(ui, theme, body, startSegment, sink); break;
            case 7: buildMedicineTab(ui, theme, body, startSegment, sink); break;
            case 8: buildFinanceTab(ui, theme, body, startSegment, sink); break;
            // The units tab has no segments that a formula could target, so it gets no
            // startSegment.
            case 9: buildUnitsTab(ui, theme, body, sink); break;
            // History receives SESSION_HISTORY and refresh, so actions in the list can rebuild the
            // dialog.
            case 10: CalculatorUiKit.buildHistoryList(ui, theme, body, SESSION_HISTORY, sink, refresh); break;
            default: break;
        }
    }

    // ==================== فیزیک و امواج ====================

    private static void buildPhysicsTab(JazveViews ui, JazveTheme theme, LinearLayout body,
                                        int startSegment, CalculatorUiKit.ResultSink sink) {
        // Physics tab. Every discipline builder here follows the same pattern: mode is
        // startSegment clamped to 0 to 2 (5 becomes 2, -1 becomes 0), and the render closure
        // clears holder and refills it with a segment bar and a new card. Switching segment
        // re-runs only render, not the dialog refresh, so values typed in the old segment are
        // dropped and the result card is left as it was.
        int[] mode = {Math.min(2, Math.max(0, startSegment))};
        LinearLayout holder = ui.column();
        // The holder array lets the segment callback created inside render call render again.
        Runnable[] render = new Runnable[1];
        render[0] = () -> {
            holder.removeAllViews();
            CalculatorUiKit.addSegmentBar(ui, theme, holder,
                    new String[]{"حرکت\u200cشناسی", "انرژی و تکانه", "عدسی و امواج"}, mode[0], m -> {
                        mode[0] = m;
                        render[0].run();
                    });
            LinearLayout card = CalculatorUiKit.buildCleanCard(ui, theme);
            if (mode[0] == 0) {
                EditText[] input = new EditText[3];
                // calc reads the field text when it runs, so it always uses the current values.
                // The array is filled after calc is created but before any tap can call it.
                Runnable calc = () -> sink.accept(DisciplineCalculatorEngine.solveKinematics(
                        input[0].getText().toString(), input[1].getText().toString(),
                        input[2].getText().toString()));
                // The pair fields receive null, and only the final field receives calc, which is
                // the same split used in every form below.
                EditText[] pair = CalculatorUiKit.addFieldPair(ui, theme, card,
                        "سرعت اولیه v₀ (m/s)", "5", "شتاب ثابت a (m/s²)", "2",
                        true, 0, null);
                input[0] = pair[0]; input[1] = pair[1];
                input[2] = CalculatorUiKit.addSingleField(ui, theme, card, "مدت زمان t (s)",
                        "4", true, 10, calc);
                // Each preset writes its values and then calls calc at once, so a tap shows a
                // result without pressing the action button. The second preset uses v₀ 0, a 9.81
                // and t 3.
                CalculatorUiKit.addPresets(ui, theme, card,
                        new String[]{"v₀=5, a=2, t=4s", "سقوط آزاد 3s"},
                        new Runnable[]{
                                () -> { input[0].setText("5"); input[1].setText("2"); input[2].setText("4"); calc.run(); },
                                () -> { input[0].setText("0"); input[1].setText("9.81"); input[2].setText("3"); calc.run(); },
                        });
                // The action row gets the same input array that calc reads.
                CalculatorUiKit.addActionRow(ui, theme, card, "محاسبه", calc, input);
            } else if (mode[0] == 1) {
                EditText[] input = new EditText[3];
                Runnable calc = () -> sink.accept(DisciplineCalculatorEngine.solveEnergyPower(
                        input[0].getText().toString(), input[1].getText().toString(),
                        input[2].getText().toString()));
                EditText[] pair = CalculatorUiKit.addFieldPair(ui, theme, card,
                        "جرم جسم m (kg)", "10", "سرعت v (m/s)", "6", true, 0, null);
                input[0] = pair[0]; input[1] = pair[1];
                input[2] = CalculatorUiKit.addSingleField(ui, theme, card, "ارتفاع h (m)",
                        "4", true, 10, calc);
                CalculatorUiKit.addPresets(ui, theme, card, new String[]{"جرم 10kg در h=4m"},
                        new Runnable[]{() -> {
                            input[0].setText("10"); input[1].setText("6"); input[2].setText("4");
                            calc.run();
                        }});
                CalculatorUiKit.addActionRow(ui, theme, card, "محاسبه", calc, input);
            } else {
                // optics is declared inside render, so the view goes back to the lens form
                // whenever the physics segment is redrawn. renderOptics redraws only opticsHolder.
                boolean[] optics = {true};
                LinearLayout opticsHolder = ui.column();
                Runnable[] renderOptics = new Runnable[1];
                renderOptics[0] = () -> {
                    opticsHolder.removeAllViews();
                    CalculatorUiKit.addSegmentBar(ui, theme, opticsHolder,
                            new String[]{"عدسی نازک (1/f)", "موج و طول موج"}, optics[0] ? 0 : 1, m -> {
                                optics[0] = m == 0;
                                renderOptics[0].run();
                            });
                    EditText[] input = new EditText[2];
                    Runnable calc = () -> sink.accept(DisciplineCalculatorEngine.solveOpticsWave(
                            optics[0], input[0].getText().toString(),
                            input[1].getText().toString()));
                    // Labels, hints and preset values depend on optics: lens f 15 and p 25, or
                    // wave speed 3e8 and frequency 5e14. calc reads the flag again when it runs,
                    // so solveOpticsWave always matches the form currently shown.
                    EditText[] pair = CalculatorUiKit.addFieldPair(ui, theme, opticsHolder,
                            optics[0] ? "فاصله کانونی f (cm)" : "سرعت موج v (m/s)",
                            optics[0] ? "15" : "3e8",
                            optics[0] ? "فاصله جسم p (cm)" : "بسامد f (Hz)",
                            optics[0] ? "25" : "5e14", true, 10, calc);
                    input[0] = pair[0]; input[1] = pair[1];
                    CalculatorUiKit.addPresets(ui, theme, opticsHolder,
                            optics[0] ? new String[]{"عدسی همگرا f=15, p=25"} : new String[]{"نور 500THz در خلأ"},
                            new Runnable[]{() -> {
                                input[0].setText(optics[0] ? "15" : "3e8");
                                input[1].setText(optics[0] ? "25" : "5e14");
                                calc.run();
                            }});
                    CalculatorUiKit.addActionRow(ui, theme, opticsHolder, "محاسبه", calc, input);
                };
                // The first optics render fills opticsHolder, and that column is placed into the
                // card only once.
                renderOptics[0].run();
                card.addView(opticsHolder);
            }
            holder.addView(card, ui.margin(10));
        };
        // The first render runs before holder is attached to body, so the tab shows up already
        // filled.
        render[0].run();
        body.addView(holder);
    }

    // ==================== برق و الکترونیک ====================

    private static void buildElectricalTab(JazveViews ui, JazveTheme theme, LinearLayout body,
                                           int startSegment, CalculatorUiKit.ResultSink sink) {
        // Electrical tab, using the same segment pattern as physics: an RLC form with four inputs
        // in two pairs, an op-amp form and a three-phase form with three inputs each.
        int[] mode = {Math.min(2, Math.max(0, startSegment))};
        LinearLayout holder = ui.column();
        Runnable[] render = new Runnable[1];
        render[0] = () -> {
            holder.removeAllViews();
            CalculatorUiKit.addSegmentBar(ui, theme, holder,
                    new String[]{"مدار AC RLC", "آپ امپ و RC", "توان ۳ فاز"}, mode[0], m -> {
                        mode[0] = m;
                        render[0].run();
                    });
            LinearLayout card = CalculatorUiKit.buildCleanCard(ui, theme);
            if (mode[0] == 0) {
                // solveRlcImpedance receives R, L, C and f in that order, matching pairA followed
                // by pairB.
                EditText[] input = new EditText[4];
                Runnable calc = () -> sink.accept(DisciplineCalculatorEngine.solveRlcImpedance(
                        input[0].getText().toString(), input[1].getText().toString(),
                        input[2].getText().toString(), input[3].getText().toString()));
                EditText[] pairA = CalculatorUiKit.addFieldPair(ui, theme, card,
                        "مقاومت R (Ω)", "100", "سلف L (mH)", "50", true, 0, null);
                EditText[] pairB = CalculatorUiKit.addFieldPair(ui, theme, card,
                        "خازن C (μF)", "10", "فرکانس f (Hz)", "50", true, 10, calc);
                input[0] = pairA[0]; input[1] = pairA[1];
                input[2] = pairB[0]; input[3] = pairB[1];
                CalculatorUiKit.addPresets(ui, theme, card, new String[]{"RLC 50Hz نمونه"},
                        new Runnable[]{() -> {
                            input[0].setText("100"); input[1].setText("50");
                            input[2].setText("10"); input[3].setText("50");
                            calc.run();
                        }});
                CalculatorUiKit.addActionRow(ui, theme, card, "محاسبه", calc, input);
            } else if (mode[0] == 1) {
                // solveOpAmpRc receives R₁, Rf and then the capacitor, whose field is labelled
                // optional.
                EditText[] input = new EditText[3];
                Runnable calc = () -> sink.accept(DisciplineCalculatorEngine.solveOpAmpRc(
                        input[0].getText().toString(), input[1].getText().toString(),
                        input[2].getText().toString()));
                EditText[] pair = CalculatorUiKit.addFieldPair(ui, theme, card,
                        "ورودی R₁ (kΩ)", "10", "فیدبک Rf (kΩ)", "100", true, 0, null);
                input[0] = pair[0]; input[1] = pair[1];
                input[2] = CalculatorUiKit.addSingleField(ui, theme, card,
                        "خازن فیلتر RC (اختیاری، μF)", "0.1", true, 10, calc);
                CalculatorUiKit.addPresets(ui, theme, card, new String[]{"Av=-10 + فیلتر RC"},
                        new Runnable[]{() -> {
                            input[0].setText("10"); input[1].setText("100");
                            input[2].setText("0.1"); calc.run();
                        }});
                CalculatorUiKit.addActionRow(ui, theme, card, "محاسبه", calc, input);
            } else {
                // solveThreePhasePower receives line voltage, line current and power factor, in
                // that order.
                EditText[] input = new EditText[3];
                Runnable calc = () -> sink.accept(DisciplineCalculatorEngine.solveThreePhasePower(
                        input[0].getText().toString(), input[1].getText().toString(),
                        input[2].getText().toString()));
                EditText[] pair = CalculatorUiKit.addFieldPair(ui, theme, card,
                        "ولتاژ خط V_L (V)", "380", "جریان خط I_L (A)", "20", true, 0, null);
                input[0] = pair[0]; input[1] = pair[1];
                input[2] = CalculatorUiKit.addSingleField(ui, theme, card,
                        "ضریب توان cosφ (0 تا 1)", "0.85", true, 10, calc);
                CalculatorUiKit.addPresets(ui, theme, card,
                        new String[]{"موتور ۳ فاز 380V/20A"}, new Runnable[]{() -> {
                            input[0].setText("380"); input[1].setText("20");
                            input[2].setText("0.85"); calc.run();
                        }});
                CalculatorUiKit.addActionRow(ui, theme, card, "محاسبه", calc, input);
            }
            holder.addView(card, ui.margin(10));
        };
        render[0].run();
        body.addView(holder);
    }

    // ==================== عمران و مکانیک ====================

    private static void buildCivilMechTab(JazveViews ui, JazveTheme theme, LinearLayout body,
                                          int startSegment, CalculatorUiKit.ResultSink sink) {
        // Civil and mechanical tab. fixedFixed and udl live outside render, so the beam support
        // and load choices survive switching to another segment and back.
        int[] mode = {Math.min(2, Math.max(0, startSegment))};
        boolean[] fixedFixed = {false};
        boolean[] udl = {true};
        LinearLayout holder = ui.column();
        Runnable[] render = new Runnable[1];
        render[0] = () -> {
            holder.removeAllViews();
            CalculatorUiKit.addSegmentBar(ui, theme, holder,
                    new String[]{"تیر برش و لنگر", "دایره مور تنش", "رینولدز و کارنو"}, mode[0], m -> {
                        mode[0] = m;
                        render[0].run();
                    });
            LinearLayout card = CalculatorUiKit.buildCleanCard(ui, theme);
            if (mode[0] == 0) {
                // configSelector holds two separate segment bars that are redrawn together. Index
                // 1 of the first bar sets fixedFixed, and index 0 of the second sets udl.
                // Redrawing only this column keeps the typed load and span.
                LinearLayout configSelector = ui.column();
                Runnable[] renderBeamOpt = new Runnable[1];
                renderBeamOpt[0] = () -> {
                    configSelector.removeAllViews();
                    CalculatorUiKit.addSegmentBar(ui, theme, configSelector,
                            new String[]{"دو سر ساده", "کنسولی (گیردار)"},
                            fixedFixed[0] ? 1 : 0, m -> {
                                fixedFixed[0] = m == 1;
                                renderBeamOpt[0].run();
                            });
                    CalculatorUiKit.addSegmentBar(ui, theme, configSelector,
                            new String[]{"بار گسترده w", "بار متمرکز P"}, udl[0] ? 0 : 1, m -> {
                                udl[0] = m == 0;
                                renderBeamOpt[0].run();
                            });
                };
                renderBeamOpt[0].run();
                card.addView(configSelector);
                EditText[] input = new EditText[2];
                // calc reads both flags when it runs, so it uses the choices currently selected
                // rather than those in place when it was created.
                Runnable calc = () -> sink.accept(DisciplineCalculatorEngine.solveBeamSfdBmd(
                        fixedFixed[0], udl[0], input[0].getText().toString(),
                        input[1].getText().toString()));
                EditText[] pair = CalculatorUiKit.addFieldPair(ui, theme, card,
                        "بار (kN یا kN/m)", "12", "طول دهانه L (m)", "6", true, 10, calc);
                input[0] = pair[0]; input[1] = pair[1];
                // Each preset sets the flags, redraws the selectors to match, then fills load and
                // span and computes. The two presets are a simple beam with distributed load 12
                // over 6, and the other support type with point load 20 over 4.
                CalculatorUiKit.addPresets(ui, theme, card,
                        new String[]{"ساده UDL (12, 6m)", "کنسول متمرکز (20, 4m)"},
                        new Runnable[]{() -> {
                            fixedFixed[0] = false; udl[0] = true; renderBeamOpt[0].run();
                            input[0].setText("12"); input[1].setText("6"); calc.run();
                        }, () -> {
                            fixedFixed[0] = true; udl[0] = false; renderBeamOpt[0].run();
                            input[0].setText("20"); input[1].setText("4"); calc.run();
                        }});
                CalculatorUiKit.addActionRow(ui, theme, card, "محاسبه", calc, input);
            } else if (mode[0] == 1) {
                EditText[] input = new EditText[3];
                // solveMohrStress receives σx, σy and τxy in that order.
                Runnable calc = () -> sink.accept(DisciplineCalculatorEngine.solveMohrStress(
                        input[0].getText().toString(), input[1].getText().toString(),
                        input[2].getText().toString()));
                EditText[] pair = CalculatorUiKit.addFieldPair(ui, theme, card,
                        "تنش σ_x (MPa)", "80", "تنش σ_y (MPa)", "-20", true, 0, null);
                input[0] = pair[0]; input[1] = pair[1];
                input[2] = CalculatorUiKit.addSingleField(ui, theme, card,
                        "تنش برشی τ_xy (MPa)", "40", true, 10, calc);
                CalculatorUiKit.addPresets(ui, theme, card, new String[]{"نمونه دایره مور"},
                        new Runnable[]{() -> {
                            input[0].setText("80"); input[1].setText("-20");
                            input[2].setText("40"); calc.run();
                        }});
                CalculatorUiKit.addActionRow(ui, theme, card, "محاسبه", calc, input);
            } else {
                // Like optics, reynoldsMode is reset to true whenever the segment is redrawn. Both
                // views call solveReynoldsCarnot with the flag first. The Carnot view passes only
                // the two temperatures and empty strings in place of the other two inputs.
                boolean[] reynoldsMode = {true};
                LinearLayout fluidHolder = ui.column();
                Runnable[] renderFluid = new Runnable[1];
                renderFluid[0] = () -> {
                    fluidHolder.removeAllViews();
                    CalculatorUiKit.addSegmentBar(ui, theme, fluidHolder,
                            new String[]{"عدد رینولدز سیالات", "بازده کارنو"}, reynoldsMode[0] ? 0 : 1,
                            m -> {
                                reynoldsMode[0] = m == 0;
                                renderFluid[0].run();
                            });
                    if (reynoldsMode[0]) {
                        EditText[] input = new EditText[4];
                        // Reynolds inputs are passed as density, velocity, diameter and viscosity.
                        Runnable calc = () -> sink.accept(DisciplineCalculatorEngine.solveReynoldsCarnot(
                                true, input[0].getText().toString(), input[1].getText().toString(),
                                input[2].getText().toString(), input[3].getText().toString()));
                        EditText[] pairA = CalculatorUiKit.addFieldPair(ui, theme, fluidHolder,
                                "چگالی ρ (kg/m³)", "1000", "سرعت V (m/s)", "1.5", true, 10, null);
                        EditText[] pairB = CalculatorUiKit.addFieldPair(ui, theme, fluidHolder,
                                "قطر لوله D (m)", "0.05", "لزجت μ (Pa·s)", "0.001", true, 10, calc);
                        input[0] = pairA[0]; input[1] = pairA[1];
                        input[2] = pairB[0]; input[3] = pairB[1];
                        CalculatorUiKit.addPresets(ui, theme, fluidHolder,
                                new String[]{"آب در لوله 5cm"}, new Runnable[]{() -> {
                                    input[0].setText("1000"); input[1].setText("1.5");
                                    input[2].setText("0.05"); input[3].setText("0.001");
                                    calc.run();
                                }});
                        CalculatorUiKit.addActionRow(ui, theme, fluidHolder, "محاسبه", calc, input);
                    } else {
                        EditText[] input = new EditText[2];
                        Runnable calc = () -> sink.accept(DisciplineCalculatorEngine.solveReynoldsCarnot(
                                false, input[0].getText().toString(), input[1].getText().toString(),
                                "", ""));
                        EditText[] pair = CalculatorUiKit.addFieldPair(ui, theme, fluidHolder,
                                "منبع گرم T_H (°C)", "500", "منبع سرد T_C (°C)", "25", true, 10, calc);
                        input[0] = pair[0]; input[1] = pair[1];
                        CalculatorUiKit.addPresets(ui, theme, fluidHolder,
                                new String[]{"نیروگاه 500°C/25°C"}, new Runnable[]{() -> {
                                    input[0].setText("500"); input[1].setText("25"); calc.run();
                                }});
                        CalculatorUiKit.addActionRow(ui, theme, fluidHolder, "محاسبه", calc, input);
                    }
                };
                renderFluid[0].run();
                card.addView(fluidHolder);
            }
            holder.addView(card, ui.margin(10));
        };
        render[0].run();
        body.addView(holder);
    }

    // ==================== کامپیوتر و شبکه ====================

    private static void buildCsNetworkTab(JazveViews ui, JazveTheme theme, LinearLayout body,
                                          int startSegment, CalculatorUiKit.ResultSink sink) {
        // Computing tab. radix lives outside render, so the chosen base survives segment switches.
        int[] mode = {Math.min(2, Math.max(0, startSegment))};
        int[] radix = {10};
        LinearLayout holder = ui.column();
        Runnable[] render = new Runnable[1];
        render[0] = () -> {
            holder.removeAllViews();
            CalculatorUiKit.addSegmentBar(ui, theme, holder,
                    new String[]{"تبدیل مبنا", "زیرشبکه IPv4", "قانون آمدال"}, mode[0], m -> {
                        mode[0] = m;
                        render[0].run();
                    });
            LinearLayout card = CalculatorUiKit.buildCleanCard(ui, theme);
            if (mode[0] == 0) {
                LinearLayout radixSelector = ui.column();
                Runnable[] renderRadix = new Runnable[1];
                renderRadix[0] = () -> {
                    radixSelector.removeAllViews();
                    // Segment index and radix map both ways: segment 0 is base 2, segment 1 is
                    // base 10 and segment 2 is base 16. Any radix other than 2 or 16 is shown as
                    // segment 1.
                    int current = radix[0] == 16 ? 2 : radix[0] == 2 ? 0 : 1;
                    CalculatorUiKit.addSegmentBar(ui, theme, radixSelector,
                            new String[]{"مبنای ۲ (Bin)", "مبنای ۱۰ (Dec)", "مبنای ۱۶ (Hex)"},
                            current, m -> {
                                radix[0] = m == 2 ? 16 : m == 0 ? 2 : 10;
                                renderRadix[0].run();
                            });
                };
                renderRadix[0].run();
                card.addView(radixSelector);
                EditText[] input = new EditText[1];
                // calc sends the raw text together with the radix held when it runs, so changing
                // the base and pressing convert needs no rebuild.
                Runnable calc = () -> sink.accept(DisciplineCalculatorEngine.solveBaseConverter(
                        input[0].getText().toString(), radix[0]));
                input[0] = CalculatorUiKit.addSingleField(ui, theme, card,
                        "عدد ورودی (در مبنای انتخابی)", "255  |  0xCAFE  |  101101",
                        false, 10, calc);
                // Each preset sets the radix and redraws the selector before writing the value:
                // 255 and -42 in base 10, and 0xCAFE in base 16.
                CalculatorUiKit.addPresets(ui, theme, card,
                        new String[]{"255 (Dec)", "0xCAFE (Hex)", "-42 (مکمل دو)"},
                        new Runnable[]{() -> { radix[0] = 10; renderRadix[0].run();
                                input[0].setText("255"); calc.run(); },
                                () -> { radix[0] = 16; renderRadix[0].run();
                                    input[0].setText("0xCAFE"); calc.run(); },
                                () -> { radix[0] = 10; renderRadix[0].run();
                                    input[0].setText("-42"); calc.run(); }});
                CalculatorUiKit.addActionRow(ui, theme, card, "تبدیل", calc, input);
            } else if (mode[0] == 1) {
                // A single CIDR text field, which also receives calc.
                EditText[] input = new EditText[1];
                Runnable calc = () -> sink.accept(DisciplineCalculatorEngine.solveIpv4Subnet(
                        input[0].getText().toString()));
                input[0] = CalculatorUiKit.addSingleField(ui, theme, card,
                        "آدرس شبکه IPv4 CIDR", "192.168.1.45/26", false, 0, calc);
                CalculatorUiKit.addPresets(ui, theme, card,
                        new String[]{"192.168.1.45/26", "10.0.12.7/22"},
                        new Runnable[]{() -> { input[0].setText("192.168.1.45/26"); calc.run(); },
                                () -> { input[0].setText("10.0.12.7/22"); calc.run(); }});
                CalculatorUiKit.addActionRow(ui, theme, card, "محاسبه", calc,
                        new EditText[]{input[0]});
            } else {
                // Amdahl form with parallel percentage and core count. With only a pair of fields,
                // the pair itself receives calc.
                EditText[] input = new EditText[2];
                Runnable calc = () -> sink.accept(DisciplineCalculatorEngine.solveAmdahl(
                        input[0].getText().toString(), input[1].getText().toString()));
                EditText[] pair = CalculatorUiKit.addFieldPair(ui, theme, card,
                        "بخش موازی (%)", "80", "تعداد هسته N", "8", true, 0, calc);
                input[0] = pair[0]; input[1] = pair[1];
                CalculatorUiKit.addPresets(ui, theme, card, new String[]{"80% روی 8 هسته"},
                        new Runnable[]{() -> { input[0].setText("80"); input[1].setText("8"); calc.run(); }});
                CalculatorUiKit.addActionRow(ui, theme, card, "محاسبه", calc, input);
            }
            holder.addView(card, ui.margin(10));
        };
        render[0].run();
        body.addView(holder);
    }

    // ==================== ریاضی و ماتریس ====================

    private static void buildMathMatrixTab(JazveViews ui, JazveTheme theme, LinearLayout body,
                                           int startSegment, CalculatorUiKit.ResultSink sink) {
        // Math tab, using the same segment pattern: quadratic, 2×2 matrix and combinatorics.
        int[] mode = {Math.min(2, Math.max(0, startSegment))};
        LinearLayout holder = ui.column();
        Runnable[] render = new Runnable[1];
        render[0] = () -> {
            holder.removeAllViews();
            CalculatorUiKit.addSegmentBar(ui, theme, holder,
                    new String[]{"معادله درجه ۲", "ماتریس ۲×۲", "ترکیب و تبدیل"}, mode[0], m -> {
                        mode[0] = m;
                        render[0].run();
                    });
            LinearLayout card = CalculatorUiKit.buildCleanCard(ui, theme);
            if (mode[0] == 0) {
                // Coefficients are a, b and c. The presets are 1, -5, 6 and 1, 2, 5.
                EditText[] input = new EditText[3];
                Runnable calc = () -> sink.accept(DisciplineCalculatorEngine.solveQuadratic(
                        input[0].getText().toString(), input[1].getText().toString(),
                        input[2].getText().toString()));
                EditText[] pair = CalculatorUiKit.addFieldPair(ui, theme, card,
                        "ضریب a (x²)", "1", "ضریب b (x)", "-5", true, 0, null);
                input[0] = pair[0]; input[1] = pair[1];
                input[2] = CalculatorUiKit.addSingleField(ui, theme, card, "ضریب ثابت c",
                        "6", true, 10, calc);
                CalculatorUiKit.addPresets(ui, theme, card,
                        new String[]{"x²-5x+6=0", "مختلط x²+2x+5=0"},
                        new Runnable[]{() -> { input[0].setText("1"); input[1].setText("-5");
                                input[2].setText("6"); calc.run(); },
                                () -> { input[0].setText("1"); input[1].setText("2");
                                    input[2].setText("5"); calc.run(); }});
                CalculatorUiKit.addActionRow(ui, theme, card, "محاسبه", calc, input);
            } else if (mode[0] == 1) {
                // Matrix entries are read row by row: a and b from pairA, c and d from pairB.
                EditText[] input = new EditText[4];
                Runnable calc = () -> sink.accept(DisciplineCalculatorEngine.solveMatrix2x2(
                        input[0].getText().toString(), input[1].getText().toString(),
                        input[2].getText().toString(), input[3].getText().toString()));
                EditText[] pairA = CalculatorUiKit.addFieldPair(ui, theme, card,
                        "a (سطر ۱، ستون ۱)", "4", "b (سطر ۱، ستون ۲)", "1", true, 0, null);
                EditText[] pairB = CalculatorUiKit.addFieldPair(ui, theme, card,
                        "c (سطر ۲، ستون ۱)", "2", "d (سطر ۲، ستون ۲)", "3", true, 10, calc);
                input[0] = pairA[0]; input[1] = pairA[1];
                input[2] = pairB[0]; input[3] = pairB[1];
                CalculatorUiKit.addPresets(ui, theme, card, new String[]{"[4, 1; 2, 3]"},
                        new Runnable[]{() -> { input[0].setText("4"); input[1].setText("1");
                                input[2].setText("2"); input[3].setText("3"); calc.run(); }});
                CalculatorUiKit.addActionRow(ui, theme, card, "محاسبه", calc, input);
            } else {
                // solveCombinatorics receives n and then r, both as raw text.
                EditText[] input = new EditText[2];
                Runnable calc = () -> sink.accept(DisciplineCalculatorEngine.solveCombinatorics(
                        input[0].getText().toString(), input[1].getText().toString()));
                EditText[] pair = CalculatorUiKit.addFieldPair(ui, theme, card,
                        "n (کل عناصر)", "10", "r (انتخاب)", "3", true, 0, calc);
                input[0] = pair[0]; input[1] = pair[1];
                CalculatorUiKit.addPresets(ui, theme, card, new String[]{"C(10,3) و P(10,3)"},
                        new Runnable[]{() -> { input[0].setText("10"); input[1].setText("3"); calc.run(); }});
                CalculatorUiKit.addActionRow(ui, theme, card, "محاسبه", calc, input);
            }
            holder.addView(card, ui.margin(10));
        };
        render[0].run();
        body.addView(holder);
    }

    // ==================== آمار و احتمال ====================

    private static void buildStatsTab(JazveViews ui, JazveTheme theme, LinearLayout body,
                                      int startSegment, CalculatorUiKit.ResultSink sink) {
        // Statistics tab. Data sets are entered as a single text field and passed to the engine as
        // raw text.
        int[] mode = {Math.min(2, Math.max(0, startSegment))};
        LinearLayout holder = ui.column();
        Runnable[] render = new Runnable[1];
        render[0] = () -> {
            holder.removeAllViews();
            CalculatorUiKit.addSegmentBar(ui, theme, holder,
                    new String[]{"آمار توصیفی", "رگرسیون خطی R²", "توزیع نرمال Z"}, mode[0], m -> {
                        mode[0] = m;
                        render[0].run();
                    });
            LinearLayout card = CalculatorUiKit.buildCleanCard(ui, theme);
            if (mode[0] == 0) {
                EditText[] input = new EditText[1];
                Runnable calc = () -> sink.accept(DisciplineCalculatorEngine.solveDescriptiveStats(
                        input[0].getText().toString()));
                input[0] = CalculatorUiKit.addSingleField(ui, theme, card,
                        "مجموعه داده ها (با کاما یا فاصله)", "12.1, 12.4, 11.9, 12.3, 12.2",
                        false, 0, calc);
                CalculatorUiKit.addPresets(ui, theme, card,
                        new String[]{"داده آزمایشگاهی"}, new Runnable[]{() -> {
                            input[0].setText("12.1, 12.4, 11.9, 12.3, 12.2");
                            calc.run();
                        }});
                CalculatorUiKit.addActionRow(ui, theme, card, "محاسبه", calc, input);
            } else if (mode[0] == 1) {
                // X and Y lists come from two single fields, and only the Y field receives calc.
                EditText[] input = new EditText[2];
                Runnable calc = () -> sink.accept(DisciplineCalculatorEngine.solveLinearRegression(
                        input[0].getText().toString(), input[1].getText().toString()));
                input[0] = CalculatorUiKit.addSingleField(ui, theme, card,
                        "مقادیر X (با کاما)", "1, 2, 3, 4, 5", false, 0, null);
                input[1] = CalculatorUiKit.addSingleField(ui, theme, card,
                        "مقادیر Y (با کاما)", "0.12, 0.25, 0.36, 0.49, 0.61", false, 10, calc);
                CalculatorUiKit.addPresets(ui, theme, card,
                        new String[]{"کالیبراسیون بیر-لامبرت"}, new Runnable[]{() -> {
                            input[0].setText("1, 2, 3, 4, 5");
                            input[1].setText("0.12, 0.25, 0.36, 0.49, 0.61");
                            calc.run();
                        }});
                CalculatorUiKit.addActionRow(ui, theme, card, "محاسبه", calc, input);
            } else {
                // A single z value, with presets 1.96 and 2.58.
                EditText[] input = new EditText[1];
                Runnable calc = () -> sink.accept(DisciplineCalculatorEngine.solveNormalZ(
                        input[0].getText().toString()));
                input[0] = CalculatorUiKit.addSingleField(ui, theme, card,
                        "مقدار استاندارد z", "1.96", true, 0, calc);
                CalculatorUiKit.addPresets(ui, theme, card, new String[]{"z=1.96 (95%)", "z=2.58 (99%)"},
                        new Runnable[]{() -> { input[0].setText("1.96"); calc.run(); },
                                () -> { input[0].setText("2.58"); calc.run(); }});
                CalculatorUiKit.addActionRow(ui, theme, card, "محاسبه", calc,
                        new EditText[]{input[0]});
            }
            holder.addView(card, ui.margin(10));
        };
        render[0].run();
        body.addView(holder);
    }

    // ==================== پزشکی و داروسازی ====================

    private static void buildMedicineTab(JazveViews ui, JazveTheme theme, LinearLayout body,
                                         int startSegment, CalculatorUiKit.ResultSink sink) {
        // Medicine tab. female lives outside render, so the sex choice survives segment switches.
        int[] mode = {Math.min(2, Math.max(0, startSegment))};
        boolean[] female = {false};
        LinearLayout holder = ui.column();
        Runnable[] render = new Runnable[1];
        render[0] = () -> {
            holder.removeAllViews();
            CalculatorUiKit.addSegmentBar(ui, theme, holder,
                    new String[]{"آنیون گپ و وینتر", "BMI/BSA و CrCl", "فارماکوکینتیک"},
                    mode[0], m -> {
                        mode[0] = m;
                        render[0].run();
                    });
            LinearLayout card = CalculatorUiKit.buildCleanCard(ui, theme);
            if (mode[0] == 0) {
                // solveAnionGapWinter receives Na⁺, Cl⁻, HCO₃⁻ and albumin in that order.
                EditText[] input = new EditText[4];
                Runnable calc = () -> sink.accept(DisciplineCalculatorEngine.solveAnionGapWinter(
                        input[0].getText().toString(), input[1].getText().toString(),
                        input[2].getText().toString(), input[3].getText().toString()));
                EditText[] pairA = CalculatorUiKit.addFieldPair(ui, theme, card,
                        "Na⁺ (mEq/L)", "140", "Cl⁻ (mEq/L)", "102", true, 0, null);
                EditText[] pairB = CalculatorUiKit.addFieldPair(ui, theme, card,
                        "HCO₃⁻ (mEq/L)", "14", "آلبومین (g/dL)", "3.2", true, 10, calc);
                input[0] = pairA[0]; input[1] = pairA[1];
                input[2] = pairB[0]; input[3] = pairB[1];
                CalculatorUiKit.addPresets(ui, theme, card,
                        new String[]{"اسیدوز DKA نمونه"}, new Runnable[]{() -> {
                            input[0].setText("140"); input[1].setText("102");
                            input[2].setText("14"); input[3].setText("3.2"); calc.run();
                        }});
                CalculatorUiKit.addActionRow(ui, theme, card, "محاسبه", calc, input);
            } else if (mode[0] == 1) {
                // The sex selector redraws only itself. Index 1 sets female, which calc reads when
                // it runs and passes first to solveClinicalVitalsCrCl.
                LinearLayout sexSelector = ui.column();
                Runnable[] renderSex = new Runnable[1];
                renderSex[0] = () -> {
                    sexSelector.removeAllViews();
                    CalculatorUiKit.addSegmentBar(ui, theme, sexSelector,
                            new String[]{"مرد", "زن (×0.85)"}, female[0] ? 1 : 0, m -> {
                                female[0] = m == 1;
                                renderSex[0].run();
                            });
                };
                renderSex[0].run();
                card.addView(sexSelector);
                EditText[] input = new EditText[4];
                // The remaining inputs follow in the order age, weight, height and serum
                // creatinine.
                Runnable calc = () -> sink.accept(DisciplineCalculatorEngine.solveClinicalVitalsCrCl(
                        female[0], input[0].getText().toString(), input[1].getText().toString(),
                        input[2].getText().toString(), input[3].getText().toString()));
                EditText[] pairA = CalculatorUiKit.addFieldPair(ui, theme, card,
                        "سن (سال)", "55", "وزن (kg)", "75", true, 10, null);
                EditText[] pairB = CalculatorUiKit.addFieldPair(ui, theme, card,
                        "قد (cm)", "175", "کراتینین SCr", "1.2", true, 10, calc);
                input[0] = pairA[0]; input[1] = pairA[1];
                input[2] = pairB[0]; input[3] = pairB[1];
                CalculatorUiKit.addPresets(ui, theme, card, new String[]{"بیمار ۵۵ ساله"},
                        new Runnable[]{() -> {
                            input[0].setText("55"); input[1].setText("75");
                            input[2].setText("175"); input[3].setText("1.2"); calc.run();
                        }});
                CalculatorUiKit.addActionRow(ui, theme, card, "محاسبه", calc, input);
            } else {
                // solvePharmacokinetics receives Vd, CL, target Cp and F in that order.
                EditText[] input = new EditText[4];
                Runnable calc = () -> sink.accept(DisciplineCalculatorEngine.solvePharmacokinetics(
                        input[0].getText().toString(), input[1].getText().toString(),
                        input[2].getText().toString(), input[3].getText().toString()));
                EditText[] pairA = CalculatorUiKit.addFieldPair(ui, theme, card,
                        "حجم توزیع Vd (L)", "40", "کلیرانس CL (L/h)", "3.5", true, 0, null);
                EditText[] pairB = CalculatorUiKit.addFieldPair(ui, theme, card,
                        "غلظت هدف Cp", "10", "فراهمی زیستی F", "1.0", true, 10, calc);
                input[0] = pairA[0]; input[1] = pairA[1];
                input[2] = pairB[0]; input[3] = pairB[1];
                CalculatorUiKit.addPresets(ui, theme, card, new String[]{"داروی وریدی نمونه"},
                        new Runnable[]{() -> {
                            input[0].setText("40"); input[1].setText("3.5");
                            input[2].setText("10"); input[3].setText("1.0"); calc.run();
                        }});
                CalculatorUiKit.addActionRow(ui, theme, card, "محاسبه", calc, input);
            }
            holder.addView(card, ui.margin(10));
        };
        render[0].run();
        body.addView(holder);
    }

    // ==================== مالی و اقتصاد ====================

    private static void buildFinanceTab(JazveViews ui, JazveTheme theme, LinearLayout body,
                                        int startSegment, CalculatorUiKit.ResultSink sink) {
        // Finance tab, using the same segment pattern: loan instalment, CAPM and break-even.
        int[] mode = {Math.min(2, Math.max(0, startSegment))};
        LinearLayout holder = ui.column();
        Runnable[] render = new Runnable[1];
        render[0] = () -> {
            holder.removeAllViews();
            CalculatorUiKit.addSegmentBar(ui, theme, holder,
                    new String[]{"قسط وام (EMI)", "مدل CAPM", "نقطه سربه سر"}, mode[0], m -> {
                        mode[0] = m;
                        render[0].run();
                    });
            LinearLayout card = CalculatorUiKit.buildCleanCard(ui, theme);
            if (mode[0] == 0) {
                EditText[] input = new EditText[3];
                Runnable calc = () -> sink.accept(DisciplineCalculatorEngine.solveLoanEmi(
                        input[0].getText().toString(), input[1].getText().toString(),
                        input[2].getText().toString()));
                // The principal comes from a single field at index 0, and the rate and month count
                // from the pair at indexes 1 and 2. The preset values are 100000000, 23 and 36.
                input[0] = CalculatorUiKit.addSingleField(ui, theme, card,
                        "مبلغ اصل وام", "100000000", true, 0, null);
                EditText[] pair = CalculatorUiKit.addFieldPair(ui, theme, card,
                        "سود سالانه (%)", "23", "تعداد ماه", "36", true, 10, calc);
                input[1] = pair[0]; input[2] = pair[1];
                CalculatorUiKit.addPresets(ui, theme, card, new String[]{"100M · 23% · 36 ماه"},
                        new Runnable[]{() -> { input[0].setText("100000000"); input[1].setText("23");
                                input[2].setText("36"); calc.run(); }});
                CalculatorUiKit.addActionRow(ui, theme, card, "محاسبه", calc, input);
            } else if (mode[0] == 1) {
                EditText[] input = new EditText[3];
                // CAPM and break-even share solveCapmBreakEven, and true as the leading flag
                // selects CAPM with Rf, beta and Rm.
                Runnable calc = () -> sink.accept(DisciplineCalculatorEngine.solveCapmBreakEven(
                        true, input[0].getText().toString(), input[1].getText().toString(),
                        input[2].getText().toString()));
                EditText[] pair = CalculatorUiKit.addFieldPair(ui, theme, card,
                        "نرخ بدون ریسک Rf %", "20", "بتا β", "1.3", true, 0, null);
                input[0] = pair[0]; input[1] = pair[1];
                input[2] = CalculatorUiKit.addSingleField(ui, theme, card,
                        "بازده مورد انتظار بازار Rm %", "35", true, 10, calc);
                CalculatorUiKit.addPresets(ui, theme, card, new String[]{"CAPM (β=1.3)"},
                        new Runnable[]{() -> { input[0].setText("20"); input[1].setText("1.3");
                                input[2].setText("35"); calc.run(); }});
                CalculatorUiKit.addActionRow(ui, theme, card, "محاسبه", calc, input);
            } else {
                EditText[] input = new EditText[3];
                // The same solver with false takes fixed cost, unit price and unit variable cost.
                // The single field fills index 0, then the pair fills 1 and 2.
                Runnable calc = () -> sink.accept(DisciplineCalculatorEngine.solveCapmBreakEven(
                        false, input[0].getText().toString(), input[1].getText().toString(),
                        input[2].getText().toString()));
                input[0] = CalculatorUiKit.addSingleField(ui, theme, card,
                        "هزینه ثابت کل", "50000000", true, 0, null);
                EditText[] pair = CalculatorUiKit.addFieldPair(ui, theme, card,
                        "قیمت فروش واحد", "250000", "هزینه متغیر واحد", "150000", true, 10, calc);
                input[1] = pair[0]; input[2] = pair[1];
                CalculatorUiKit.addPresets(ui, theme, card, new String[]{"نمونه سربه سر"},
                        new Runnable[]{() -> { input[0].setText("50000000"); input[1].setText("250000");
                                input[2].setText("150000"); calc.run(); }});
                CalculatorUiKit.addActionRow(ui, theme, card, "محاسبه", calc, input);
            }
            holder.addView(card, ui.margin(10));
        };
        render[0].run();
        body.addView(holder);
    }

    // ==================== تبدیل واحدها ====================

    private static void buildUnitsTab(JazveViews ui, JazveTheme theme, LinearLayout body,
                                      CalculatorUiKit.ResultSink sink) {
        // Units tab. unitType picks the quantity (0 pressure, 1 energy, 2 temperature), and
        // unitFrom picks the source unit within it. Both live outside render.
        int[] unitType = {0};
        int[] unitFrom = {0};
        LinearLayout holder = ui.column();
        Runnable[] render = new Runnable[1];
        render[0] = () -> {
            holder.removeAllViews();
            CalculatorUiKit.addSegmentBar(ui, theme, holder,
                    new String[]{"فشار", "انرژی", "دما"}, unitType[0], m -> {
                        unitType[0] = m;
                        // Changing the quantity resets the source unit to the first one, because
                        // an index from a longer list may not exist in a shorter one.
                        unitFrom[0] = 0;
                        render[0].run();
                    });
            LinearLayout card = CalculatorUiKit.buildCleanCard(ui, theme);
            // The kind string and the units array are both derived from unitType.
            // convertEngineeringUnit receives the kind, the raw value and the source unit name.
            String kind = unitType[0] == 0 ? "pressure" : unitType[0] == 1 ? "energy" : "temp";
            String[] units = unitType[0] == 0 ? new String[]{"atm", "bar", "kPa", "psi", "mmHg"}
                    : unitType[0] == 1 ? new String[]{"kJ", "kcal", "kWh", "BTU", "J"}
                    : new String[]{"C", "K", "F"};
            // This extra guard keeps the index inside units. For example, index 4 (mmHg) against
            // the three temperature units falls back to 0 (C).
            if (unitFrom[0] >= units.length) unitFrom[0] = 0;
            EditText[] input = new EditText[1];
            // calc looks up units[unitFrom[0]] when it runs, so a unit chosen after the card was
            // built is still used.
            Runnable calc = () -> sink.accept(DisciplineCalculatorEngine.convertEngineeringUnit(
                    kind, input[0].getText().toString(), units[unitFrom[0]]));
            // The default value depends on the quantity: 1 for pressure, 100 for energy and 25 for
            // temperature.
            input[0] = CalculatorUiKit.addSingleField(ui, theme, card, "مقدار عددی",
                    unitType[0] == 0 ? "1" : unitType[0] == 1 ? "100" : "25", true, 0, calc);
            LinearLayout unitSelector = ui.column();
            Runnable[] renderUnit = new Runnable[1];
            // Choosing a source unit redraws only the unit selector, so the typed value stays.
            renderUnit[0] = () -> {
                unitSelector.removeAllViews();
                CalculatorUiKit.addSegmentBar(ui, theme, unitSelector, units, unitFrom[0], m -> {
                    unitFrom[0] = m;
                    renderUnit[0].run();
                });
            };
            renderUnit[0].run();
            card.addView(unitSelector, ui.margin(8));
            CalculatorUiKit.addActionRow(ui, theme, card, "تبدیل", calc, input);
            holder.addView(card, ui.margin(10));
        };
        // A quantity change re-runs render, which builds a new card, field and calc for the new
        // units array.
        render[0].run();
        body.addView(holder);
    }
}
