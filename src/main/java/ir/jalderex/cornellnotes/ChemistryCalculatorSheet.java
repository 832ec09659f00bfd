/*
 * Builds the input forms for the twelve chemistry calculator tabs and sends every computation to
 * ChemistryCalculatorEngine. The engine's result goes unchanged to the ResultSink the caller
 * supplies. The show overloads open the shared chemistry sheet through DisciplineCalculatorSheet,
 * and buildTabForm maps a tab index to exactly one form builder. TAB_TITLES, TILES and that switch
 * describe the same tabs in the same order. Most builders keep the selected sub-mode in a
 * one-element array and use a self-calling Runnable that clears and redraws its column when a
 * segment is tapped. Within a mode, a go Runnable reads the live field text, and each preset fills
 * those fields and then calls go.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Chemistry calculator tabs; results are computed by {@link ChemistryCalculatorEngine}.
 */
final class ChemistryCalculatorSheet {
    /**
     * Every member is static; the private constructor keeps the class from being instantiated.
     */
    private ChemistryCalculatorSheet() {
    }

    /**
     * Entry i is the tab that case i of buildTabForm builds, and the last entry, index 11, is the
     * session history list. Inserting or reordering a title without also moving the matching
     * switch case and tile would put the wrong label on a form.
     */
    static final String[] TAB_TITLES = new String[]{
            "جرم مولی و تجربی",
            "موازنه واکنش",
            "محدودکننده و بازده",
            "محلول و رقیق سازی",
            "اسید، باز و بافر",
            "سینتیک و آرنیوس",
            "گاز و ترمودینامیک",
            "نرنست و طیف سنجی",
            "XRD و پلیمر",
            "اکسایش و Ksp",
            "میدان بلور و تناوبی",
            "تاریخچه محاسبات"
    };

    /**
     * One tile per tab, in the same order as TAB_TITLES and the buildTabForm switch, so tile 0
     * opens the molar-mass form and tile 11 opens the history. Each tile is built from an icon
     * kind, four display strings and two int values consumed by CalculatorUiKit.ToolTile.
     */
    static final CalculatorUiKit.ToolTile[] TILES = new CalculatorUiKit.ToolTile[]{
            new CalculatorUiKit.ToolTile(JazveIcon.Kind.MOLECULE_HEX, "جرم مولی", "درصد عناصر، تجربی و IHD", "MW / IHD", "شیمی عمومی", -1641228, -15832205),
            new CalculatorUiKit.ToolTile(JazveIcon.Kind.SWAP_ARROWS, "موازنه واکنش", "مولکولی و اکسایش یونی", "A + B ⇌ C", "استوکیومتری", -1510918, -14852709),
            new CalculatorUiKit.ToolTile(JazveIcon.Kind.BALANCE_SCALE, "محدودکننده", "واکنش دهنده اضافی و بازده", "%Yield", "واکنش شیمیایی", -3104, -4691200),
            new CalculatorUiKit.ToolTile(JazveIcon.Kind.FLASK, "محلول سازی", "مولاریته، رقیق سازی و اسید", "M₁V₁=M₂V₂", "محلول\u200cها", -1378322, -14714292),
            new CalculatorUiKit.ToolTile(JazveIcon.Kind.PH_DROP, "اسید و باز", "pH دقیق، بافر و تیتراسیون", "pH / pKa", "تعادل یونی", -201744, -4904100),
            new CalculatorUiKit.ToolTile(JazveIcon.Kind.CLOCK, "سینتیک", "نیمه عمر، رتبه و آرنیوس", "ln(k₂/k₁)", "سرعت واکنش", -922374, -10601816),
            new CalculatorUiKit.ToolTile(JazveIcon.Kind.THERMO_FLAME, "گاز و ترمو", "گاز ایده آل، واندروالس و گیبس", "PV = nRT", "ترمودینامیک", -1641480, -15571070),
            new CalculatorUiKit.ToolTile(JazveIcon.Kind.SPECTRA_WAVE, "الکترو و طیف", "نرنست، بیر-لامبرت، IR/NMR", "A = εbc", "دستگاهی", -3866, -3646953),
            new CalculatorUiKit.ToolTile(JazveIcon.Kind.CRYSTAL_LATTICE, "XRD و پلیمر", "براگ، نانو شرر و Tg", "nλ=2d sinθ", "مواد و نانو", -1313296, -14455214),
            new CalculatorUiKit.ToolTile(JazveIcon.Kind.ELEC_CIRCUIT, "اکسایش و Ksp", "عدد اکسایش و یون مشترک", "Ksp = 4s³", "تجزیه", -659720, -8700000),
            new CalculatorUiKit.ToolTile(JazveIcon.Kind.PERIODIC_GRID, "جدول تناوبی", "۱۱۸ عنصر و میدان بلور", "۱ تا ۱۱۸", "معدنی", -1510152, -15245187),
            new CalculatorUiKit.ToolTile(JazveIcon.Kind.HISTORY_CLOCK, "تاریخچه", "مرور و کپی نتایج اخیر", "اخیر", "ذخیره نشست", -920330, -11837848)
    };

    /**
     * Opens the sheet without choosing a tab. The value -1 lies outside the 0..11 indexes that
     * buildTabForm handles, and DisciplineCalculatorSheet.showUnifiedChemistry decides what it
     * means.
     */
    static void show(Context context, JazveTheme theme) {
        show(context, theme, -1);
    }

    /**
     * Forwards the tab index unchanged and passes null as the final argument. A value from 0 to 11
     * selects the entry at that position in TAB_TITLES.
     */
    static void show(Context context, JazveTheme theme, int tabIndex) {
        DisciplineCalculatorSheet.showUnifiedChemistry(context, theme, tabIndex, null);
    }

    /**
     * Fills root with the form for tabIndex and connects every calculate action to sink. Only the
     * history tab uses refreshHistory; the calculator tabs ignore it. Any index outside 0..11,
     * including -1, reaches the default branch and adds nothing to root.
     */
    static void buildTabForm(
            JazveViews app,
            JazveTheme theme,
            LinearLayout root,
            int tabIndex,
            CalculatorUiKit.ResultSink sink,
            Runnable refreshHistory
    ) {
        switch (tabIndex) {
            case 0:
                buildMolarMassAndEmpiricalTab(app, theme, root, sink);
                break;
            case 1:
                buildBalancerTab(app, theme, root, sink);
                break;
            case 2:
                buildLimitingTab(app, theme, root, sink);
                break;
            case 3:
                buildSolutionTab(app, theme, root, sink);
                break;
            case 4:
                buildAcidBaseTitrationTab(app, theme, root, sink);
                break;
            case 5:
                buildKineticsTab(app, theme, root, sink);
                break;
            case 6:
                buildGasColligativeThermoTab(app, theme, root, sink);
                break;
            case 7:
                buildElectroSpecTab(app, theme, root, sink);
                break;
            case 8:
                buildXrdPolymerTab(app, theme, root, sink);
                break;
            case 9:
                buildOxidationKspTab(app, theme, root, sink);
                break;
            case 10:
                buildCftPeriodicTab(app, theme, root, sink);
                break;
            case 11:
                // Tab 11 is a list, not a calculator: it shows what
                // DisciplineCalculatorSheet.SESSION_HISTORY holds, and this is the only branch
                // that passes refreshHistory on.
                CalculatorUiKit.buildHistoryList(app, theme, root, DisciplineCalculatorSheet.SESSION_HISTORY, sink, refreshHistory);
                break;
            // Out-of-range indexes fall through silently instead of throwing, so a bad index
            // produces an empty tab body.
            default:
                break;
        }
    }

    /**
     * Has two modes. The first analyzes a single formula string; the second finds an empirical
     * formula from element percentages plus an optional total molar mass. The chosen mode lives in
     * a local captured by the closures, so it lasts only as long as this tab's views.
     */
    private static void buildMolarMassAndEmpiricalTab(
            JazveViews app, JazveTheme theme, LinearLayout root, CalculatorUiKit.ResultSink sink
    ) {
        // This is a one-element array rather than a plain int because lambdas and the anonymous
        // Runnable can capture only effectively final locals. The array reference stays final
        // while its slot changes whenever the segment selection changes.
        final int[] mode = {0};
        final LinearLayout modeStack = app.column();
        // This is an anonymous class rather than a lambda so that the bare run() call inside the
        // segment callback refers to this same Runnable. Selecting a segment stores the index and
        // redraws the whole mode stack, which is how a mode switch replaces the card.
        final Runnable rebuild = new Runnable() {
            @Override
            public void run() {
                // Clearing first keeps each redraw from stacking a second segment bar and card
                // under the old ones. The fields are created anew on every redraw, so text typed
                // in one mode is dropped when the mode changes.
                modeStack.removeAllViews();
                CalculatorUiKit.addSegmentBar(app, theme, modeStack,
                        new String[]{"جرم مولی و IHD", "فرمول تجربی از %"}, mode[0], sel -> {
                            mode[0] = sel;
                            run();
                        });
                LinearLayout card = CalculatorUiKit.buildCleanCard(app, theme);
                if (mode[0] == 0) {
                    // The field is held in an array so that go can exist before the field does. go
                    // must be passed to addSingleField, and it reads form[0] only when it runs
                    // later, after the assignment below.
                    final EditText[] form = new EditText[1];
                    // Reads the text at the moment it runs and hands it unparsed to
                    // analyzeFormula. Validation and error messages are the engine's job, and
                    // whatever it returns goes straight to sink.
                    final Runnable go = () -> sink.accept(
                            ChemistryCalculatorEngine.analyzeFormula(form[0].getText().toString()));
                    form[0] = CalculatorUiKit.addSingleField(app, theme, card,
                            "فرمول شیمیایی (هیدرات، پرانتز، کروشه و یون)", "Fe2(SO4)3  |  CuSO4·5H2O",
                            false, 0, go);
                    // Preset labels and actions are matched by index, so the five strings and the
                    // five Runnables must keep the same length and order. Each action overwrites
                    // the field and calculates immediately.
                    CalculatorUiKit.addPresets(app, theme, card,
                            new String[]{"C9H8O4", "CuSO4·5H2O", "Fe2(SO4)3", "NO3-", "K4[Fe(CN)6]"},
                            new Runnable[]{
                                    () -> {
                                        form[0].setText("C9H8O4");
                                        go.run();
                                    },
                                    () -> {
                                        form[0].setText("CuSO4·5H2O");
                                        go.run();
                                    },
                                    () -> {
                                        form[0].setText("Fe2(SO4)3");
                                        go.run();
                                    },
                                    () -> {
                                        form[0].setText("NO3-");
                                        go.run();
                                    },
                                    () -> {
                                        form[0].setText("K4[Fe(CN)6]");
                                        go.run();
                                    },
                            });
                    // The button in the action row runs the same go that the presets use, so
                    // typing a formula and pressing it gives the same result as a preset with that
                    // text.
                    CalculatorUiKit.addActionRow(app, theme, card, "محاسبه", go, form[0]);
                } else {
                    // Slot 0 holds the comma-separated element=percent list and slot 1 the
                    // optional total molar mass. solveEmpiricalFromPercent receives both as raw
                    // strings in that order.
                    final EditText[] pct = new EditText[2];
                    final Runnable go = () -> sink.accept(
                            ChemistryCalculatorEngine.solveEmpiricalFromPercent(
                                    pct[0].getText().toString(), pct[1].getText().toString()));
                    // The percentage field gets null and only the last field of the form gets go.
                    // Every form in this file follows this pattern: only the final field receives
                    // the calculate callback.
                    pct[0] = CalculatorUiKit.addSingleField(app, theme, card,
                            "درصد جرمی عناصر (با کاما جدا کنید)", "C=40.0, H=6.7, O=53.3",
                            false, 0, null);
                    pct[1] = CalculatorUiKit.addSingleField(app, theme, card,
                            "جرم مولی کل (اختیاری، g/mol)", "180.16",
                            true, 10, go);
                    // Both presets use 180.16 for the total molar mass and differ only in their
                    // percentage lists. Each list adds up to 100: 40.0 + 6.7 + 53.3 for the first,
                    // and 60.0 + 4.48 + 35.52 for the second.
                    CalculatorUiKit.addPresets(app, theme, card,
                            new String[]{"گلوکز (MW=180.16)", "آسپرین (MW=180.16)"},
                            new Runnable[]{
                                    () -> {
                                        pct[0].setText("C=40.0, H=6.7, O=53.3");
                                        pct[1].setText("180.16");
                                        go.run();
                                    },
                                    () -> {
                                        pct[0].setText("C=60.0, H=4.48, O=35.52");
                                        pct[1].setText("180.16");
                                        go.run();
                                    },
                            });
                    CalculatorUiKit.addActionRow(app, theme, card, "محاسبه", go, pct[0], pct[1]);
                }
                // Every redraw appends the new card below the segment bar inside modeStack, using
                // the layout params from app.margin(10).
                modeStack.addView(card, app.margin(10));
            }
        };
        // The first rebuild runs before modeStack is attached, so root receives a column that
        // already holds the bar and the default mode's card. Later rebuilds only replace
        // modeStack's children.
        rebuild.run();
        root.addView(modeStack);
    }

    /**
     * A single-mode tab with one equation field, whose text goes unparsed to balanceEquation.
     * There is no segment bar, so the card is built once and added directly to root.
     */
    private static void buildBalancerTab(
            JazveViews app, JazveTheme theme, LinearLayout root, CalculatorUiKit.ResultSink sink
    ) {
        final LinearLayout card = CalculatorUiKit.buildCleanCard(app, theme);
        final EditText[] eq = new EditText[1];
        final Runnable go = () -> sink.accept(
                ChemistryCalculatorEngine.balanceEquation(eq[0].getText().toString()));
        eq[0] = CalculatorUiKit.addSingleField(app, theme, card,
                "واکنش مولکولی یا اکسایش-کاهش یونی (با -> یا =)",
                "Cr2O72- + Fe2+ + H+ -> Cr3+ + Fe3+ + H2O", false, 0, go);
        // The field is made multi-line after creation, with a two-line minimum, so long ionic
        // equations wrap. These calls take effect after any line setting addSingleField applied.
        eq[0].setSingleLine(false);
        eq[0].setMinLines(2);
        // The first three labels show only the reactant side, but their actions write complete
        // equations with both sides. The fourth writes state markers such as (s) and (aq). Both
        // arrays must stay at four entries in matching order.
        CalculatorUiKit.addPresets(app, theme, card,
                new String[]{
                        "KMnO4 + HCl",
                        "Cr2O72- + Fe2+",
                        "MnO4- + NO2-",
                        "گالوانیک Ag+AuCl4-",
                },
                new Runnable[]{
                        () -> {
                            eq[0].setText("KMnO4 + HCl -> KCl + MnCl2 + H2O + Cl2");
                            go.run();
                        },
                        () -> {
                            eq[0].setText("Cr2O72- + Fe2+ + H+ -> Cr3+ + Fe3+ + H2O");
                            go.run();
                        },
                        () -> {
                            eq[0].setText("MnO4- + NO2- + H+ -> Mn2+ + NO3- + H2O");
                            go.run();
                        },
                        () -> {
                            eq[0].setText("Ag(s) + AuCl4-(aq) -> Au(s) + AgCl(s) + Cl-(aq)");
                            go.run();
                        },
                });
        CalculatorUiKit.addActionRow(app, theme, card, "موازنه واکنش", go, eq[0]);
        root.addView(card);
    }

    /**
     * Array slots map to solveLimitingReagent arguments: slot 0 is the reaction, slots 1 and 2 are
     * the two reactant masses in grams, and slot 3 is the optional actual yield of the first
     * product. As the field label states, the reaction is entered without balancing it.
     */
    private static void buildLimitingTab(
            JazveViews app, JazveTheme theme, LinearLayout root, CalculatorUiKit.ResultSink sink
    ) {
        final LinearLayout card = CalculatorUiKit.buildCleanCard(app, theme);
        final EditText[] eq = new EditText[4];
        final Runnable go = () -> sink.accept(
                ChemistryCalculatorEngine.solveLimitingReagent(
                        eq[0].getText().toString(),
                        eq[1].getText().toString(),
                        eq[2].getText().toString(),
                        eq[3].getText().toString()));
        eq[0] = CalculatorUiKit.addSingleField(app, theme, card,
                "واکنش شیمیایی (خودکار موازنه می شود)", "Fe2O3 + CO -> Fe + CO2", false, 0, null);
        // The pair's two fields become slots 1 and 2, so one four-slot array covers every field
        // and can be passed whole to addActionRow.
        final EditText[] pair = CalculatorUiKit.addFieldPair(app, theme, card,
                "جرم واکنش دهنده ۱ (g)", "100",
                "جرم واکنش دهنده ۲ (g)", "50", true, 10, null);
        eq[1] = pair[0];
        eq[2] = pair[1];
        // This is the last field in the card, so it alone receives go.
        eq[3] = CalculatorUiKit.addSingleField(app, theme, card,
                "بازده عملی محصول اول (اختیاری، g)", "58.5", true, 10, go);
        CalculatorUiKit.addPresets(app, theme, card,
                new String[]{"Fe2O3 + CO", "سنتز NH3"},
                new Runnable[]{
                        () -> {
                            eq[0].setText("Fe2O3 + CO -> Fe + CO2");
                            eq[1].setText("100");
                            eq[2].setText("50");
                            eq[3].setText("58.5");
                            go.run();
                        },
                        () -> {
                            // The ammonia preset enters 28 g and 10 g for the two reactants and 30
                            // g as the actual yield. Which reactant is limiting is left to the
                            // engine after it balances N2 + H2 -> NH3.
                            eq[0].setText("N2 + H2 -> NH3");
                            eq[1].setText("28");
                            eq[2].setText("10");
                            eq[3].setText("30");
                            go.run();
                        },
                });
        // The whole four-element array is passed, so the action row is given every field in this
        // card.
        CalculatorUiKit.addActionRow(app, theme, card, "محاسبه", go, eq);
        root.addView(card);
    }

    /**
     * Has three modes: preparing a solution from a solid, diluting a stock by M₁V₁ = M₂V₂, and
     * finding the molarity of a concentrated acid from weight percent and density. Each mode
     * builds its own form array and go, so a mode switch discards the old fields and callbacks.
     */
    private static void buildSolutionTab(
            JazveViews app, JazveTheme theme, LinearLayout root, CalculatorUiKit.ResultSink sink
    ) {
        final int[] mode = {0};
        final LinearLayout modeStack = app.column();
        final Runnable rebuild = new Runnable() {
            @Override
            public void run() {
                modeStack.removeAllViews();
                CalculatorUiKit.addSegmentBar(app, theme, modeStack,
                        new String[]{"ساخت از جامد", "رقیق سازی M₁V₁", "اسید غلیظ %w"},
                        mode[0], sel -> {
                            mode[0] = sel;
                            run();
                        });
                LinearLayout card = CalculatorUiKit.buildCleanCard(app, theme);
                if (mode[0] == 0) {
                    // Slots follow the layout order formula, molarity, final volume in mL and
                    // purity in percent, which is also the argument order of solveSolutionPrep.
                    final EditText[] form = new EditText[4];
                    final Runnable go = () -> sink.accept(
                            ChemistryCalculatorEngine.solveSolutionPrep(
                                    form[0].getText().toString(), form[1].getText().toString(),
                                    form[2].getText().toString(), form[3].getText().toString()));
                    EditText[] a = CalculatorUiKit.addFieldPair(app, theme, card,
                            "فرمول جامد", "NaOH", "مولاریته (M)", "0.5", false, 0, null);
                    EditText[] b = CalculatorUiKit.addFieldPair(app, theme, card,
                            "حجم نهایی (mL)", "250", "خلوص (%)", "98", true, 10, go);
                    form[0] = a[0];
                    form[1] = a[1];
                    form[2] = b[0];
                    form[3] = b[1];
                    // The NaOH preset describes 0.5 M × 0.250 L = 0.125 mol of solute at 98%
                    // purity. The hydrate preset describes 0.1 M × 0.100 L = 0.01 mol at 100%
                    // purity.
                    CalculatorUiKit.addPresets(app, theme, card,
                            new String[]{"NaOH 0.5M (250mL)", "CuSO4·5H2O 0.1M"},
                            new Runnable[]{
                                    () -> {
                                        form[0].setText("NaOH");
                                        form[1].setText("0.5");
                                        form[2].setText("250");
                                        form[3].setText("98");
                                        go.run();
                                    },
                                    () -> {
                                        form[0].setText("CuSO4·5H2O");
                                        form[1].setText("0.1");
                                        form[2].setText("100");
                                        form[3].setText("100");
                                        go.run();
                                    },
                            });
                    CalculatorUiKit.addActionRow(app, theme, card, "محاسبه", go, form);
                } else if (mode[0] == 1) {
                    // Dilution slots are M₁, V₁, M₂ and V₂, in the same order as the arguments of
                    // solveDilution. The V₁ hint marks a blank field as the unknown.
                    final EditText[] form = new EditText[4];
                    final Runnable go = () -> sink.accept(
                            ChemistryCalculatorEngine.solveDilution(
                                    form[0].getText().toString(), form[1].getText().toString(),
                                    form[2].getText().toString(), form[3].getText().toString()));
                    EditText[] a = CalculatorUiKit.addFieldPair(app, theme, card,
                            "M₁ مادر (M)", "12", "V₁ مادر (mL)", "خالی = مجهول",
                            true, 0, null);
                    EditText[] b = CalculatorUiKit.addFieldPair(app, theme, card,
                            "M₂ هدف (M)", "0.5", "V₂ نهایی (mL)", "500",
                            true, 10, go);
                    form[0] = a[0];
                    form[1] = a[1];
                    form[2] = b[0];
                    form[3] = b[1];
                    // The preset clears V₁ explicitly so an earlier entry cannot linger. Diluting
                    // 12 M to 0.5 M in 500 mL needs 0.5 × 500 / 12 ≈ 20.8 mL of stock.
                    CalculatorUiKit.addPresets(app, theme, card,
                            new String[]{"HCl 12M → 0.5M (500mL)"},
                            new Runnable[]{
                                    () -> {
                                        form[0].setText("12");
                                        form[1].setText("");
                                        form[2].setText("0.5");
                                        form[3].setText("500");
                                        go.run();
                                    },
                            });
                    CalculatorUiKit.addActionRow(app, theme, card, "محاسبه", go, form);
                } else {
                    // Slots are formula, weight percent and density, passed in that order to
                    // solveConcentratedAcidMolarity.
                    final EditText[] form = new EditText[3];
                    final Runnable go = () -> sink.accept(
                            ChemistryCalculatorEngine.solveConcentratedAcidMolarity(
                                    form[0].getText().toString(), form[1].getText().toString(),
                                    form[2].getText().toString()));
                    form[0] = CalculatorUiKit.addSingleField(app, theme, card,
                            "فرمول اسید یا باز غلیظ", "HCl", false, 0, null);
                    EditText[] b = CalculatorUiKit.addFieldPair(app, theme, card,
                            "درصد وزنی (% w/w)", "37",
                            "چگالی (g/mL)", "1.19", true, 10, go);
                    form[1] = b[0];
                    form[2] = b[1];
                    // For the HCl preset, 1.19 g/mL × 1000 mL × 0.37 ≈ 440 g of HCl per litre.
                    // Dividing by about 36.46 g/mol gives the roughly 12.1 M these inputs
                    // describe.
                    CalculatorUiKit.addPresets(app, theme, card,
                            new String[]{"HCl 37%", "H2SO4 98%", "HNO3 65%"},
                            new Runnable[]{
                                    () -> {
                                        form[0].setText("HCl");
                                        form[1].setText("37");
                                        form[2].setText("1.19");
                                        go.run();
                                    },
                                    () -> {
                                        form[0].setText("H2SO4");
                                        form[1].setText("98");
                                        form[2].setText("1.84");
                                        go.run();
                                    },
                                    () -> {
                                        form[0].setText("HNO3");
                                        form[1].setText("65");
                                        form[2].setText("1.40");
                                        go.run();
                                    },
                            });
                    CalculatorUiKit.addActionRow(app, theme, card, "محاسبه", go, form);
                }
                modeStack.addView(card, app.margin(10));
            }
        };
        rebuild.run();
        root.addView(modeStack);
    }

    /**
     * Four modes share one card slot: weak acid, weak base, buffer and titration. The first two
     * reuse a single form layout and change only the acid flag, labels, hints and preset values.
     */
    private static void buildAcidBaseTitrationTab(
            JazveViews app, JazveTheme theme, LinearLayout root, CalculatorUiKit.ResultSink sink
    ) {
        final int[] mode = {0};
        final LinearLayout modeStack = app.column();
        final Runnable rebuild = new Runnable() {
            @Override
            public void run() {
                modeStack.removeAllViews();
                CalculatorUiKit.addSegmentBar(app, theme, modeStack,
                        new String[]{"اسید", "باز", "بافر", "تیتراسیون"}, mode[0], sel -> {
                            mode[0] = sel;
                            run();
                        });
                LinearLayout card = CalculatorUiKit.buildCleanCard(app, theme);
                if (mode[0] == 0 || mode[0] == 1) {
                    // The flag is fixed for this redraw. Any mode change rebuilds the card, so the
                    // acid flag captured by go and by the presets always matches the segment on
                    // screen.
                    final boolean acid = mode[0] == 0;
                    final EditText[] form = new EditText[2];
                    // Passes the acid flag first, then the concentration and pK text. The pK label
                    // says a blank field means a strong acid or base.
                    final Runnable go = () -> sink.accept(
                            ChemistryCalculatorEngine.solveWeakAcidOrBase(acid,
                                    form[0].getText().toString(), form[1].getText().toString()));
                    EditText[] pair = CalculatorUiKit.addFieldPair(app, theme, card,
                            acid ? "غلظت اسید (M)" : "غلظت باز (M)",
                            "0.1",
                            acid ? "pKa (قوی = خالی)" : "pKb (قوی = خالی)",
                            acid ? "4.76" : "4.75",
                            true, 0, go);
                    form[0] = pair[0];
                    form[1] = pair[1];
                    // The second preset clears the pK field and uses a concentration of 1e-7 M, so
                    // it runs the strong-acid or strong-base path at a very low concentration. The
                    // text is parsed by the engine, not here.
                    CalculatorUiKit.addPresets(app, theme, card,
                            acid ? new String[]{"استیک 0.1M", "HCl رقیق 1e-7M"}
                                    : new String[]{"آمونیاک 0.1M", "NaOH 1e-7M"},
                            new Runnable[]{
                                    () -> {
                                        form[0].setText("0.1");
                                        form[1].setText(acid ? "4.76" : "4.75");
                                        go.run();
                                    },
                                    () -> {
                                        form[0].setText("1e-7");
                                        form[1].setText("");
                                        go.run();
                                    },
                            });
                    CalculatorUiKit.addActionRow(app, theme, card, "محاسبه", go, form);
                } else if (mode[0] == 2) {
                    // Buffer slots are pKa, conjugate base [A⁻] and acid [HA], in the argument
                    // order of solveBuffer. The base field comes before the acid field in both the
                    // layout and the call.
                    final EditText[] form = new EditText[3];
                    final Runnable go = () -> sink.accept(
                            ChemistryCalculatorEngine.solveBuffer(form[0].getText().toString(),
                                    form[1].getText().toString(), form[2].getText().toString()));
                    form[0] = CalculatorUiKit.addSingleField(app, theme, card,
                            "pKa اسید ضعیف", "4.76", true, 0, null);
                    EditText[] pair = CalculatorUiKit.addFieldPair(app, theme, card,
                            "باز مزدوج [A⁻] (M)", "0.20",
                            "اسید [HA] (M)", "0.15", true, 10, go);
                    form[1] = pair[0];
                    form[2] = pair[1];
                    // For the acetate preset, Henderson–Hasselbalch gives pH = 4.76 + log10(0.20 /
                    // 0.15) ≈ 4.76 + 0.125 ≈ 4.88.
                    CalculatorUiKit.addPresets(app, theme, card,
                            new String[]{"بافر استات", "بافر فسفات"},
                            new Runnable[]{
                                    () -> {
                                        form[0].setText("4.76");
                                        form[1].setText("0.20");
                                        form[2].setText("0.15");
                                        go.run();
                                    },
                                    () -> {
                                        form[0].setText("7.20");
                                        form[1].setText("0.12");
                                        form[2].setText("0.10");
                                        go.run();
                                    },
                            });
                    CalculatorUiKit.addActionRow(app, theme, card, "محاسبه", go, form);
                } else {
                    // Titration slots follow the layout order Ca, Va, pKa, Cb, Vb, which is also
                    // the argument order of solveTitration. pKa sits in the second row beside Cb
                    // rather than with the other acid inputs.
                    final EditText[] form = new EditText[5];
                    final Runnable go = () -> sink.accept(
                            ChemistryCalculatorEngine.solveTitration(
                                    form[0].getText().toString(), form[1].getText().toString(),
                                    form[2].getText().toString(), form[3].getText().toString(),
                                    form[4].getText().toString()));
                    EditText[] r1 = CalculatorUiKit.addFieldPair(app, theme, card,
                            "غلظت اسید Ca (M)", "0.1",
                            "حجم اسید Va (mL)", "25",
                            true, 0, null);
                    EditText[] r2 = CalculatorUiKit.addFieldPair(app, theme, card,
                            "pKa (قوی = خالی)", "4.76",
                            "غلظت باز Cb (M)", "0.1", true, 10, null);
                    form[0] = r1[0];
                    form[1] = r1[1];
                    form[2] = r2[0];
                    form[3] = r2[1];
                    // Vb is the last field and gets go. Its label says a blank value means the
                    // equivalence point.
                    form[4] = CalculatorUiKit.addSingleField(app, theme, card,
                            "حجم باز افزوده Vb (خالی = نقطه هم ارزی، mL)", "25",
                            true, 10, go);
                    // With Ca = 0.1 M, Va = 25 mL and Cb = 0.1 M, the equivalence volume is 0.1 ×
                    // 25 / 0.1 = 25 mL. The first preset therefore sits exactly at equivalence,
                    // and the second, at 12.5 mL, sits at half-equivalence, where pH equals the
                    // pKa of 4.76.
                    CalculatorUiKit.addPresets(app, theme, card,
                            new String[]{"هم ارزی استیک", "نیم هم ارزی (12.5mL)"},
                            new Runnable[]{
                                    () -> {
                                        form[0].setText("0.1");
                                        form[1].setText("25");
                                        form[2].setText("4.76");
                                        form[3].setText("0.1");
                                        form[4].setText("25");
                                        go.run();
                                    },
                                    () -> {
                                        form[0].setText("0.1");
                                        form[1].setText("25");
                                        form[2].setText("4.76");
                                        form[3].setText("0.1");
                                        form[4].setText("12.5");
                                        go.run();
                                    },
                            });
                    CalculatorUiKit.addActionRow(app, theme, card, "محاسبه", go, form);
                }
                modeStack.addView(card, app.margin(10));
            }
        };
        rebuild.run();
        root.addView(modeStack);
    }

    /**
     * Has two modes: the integrated rate law for a chosen reaction order, and Arrhenius across two
     * temperatures. The order bar sits inside the first mode's card and redraws only itself, so
     * changing the order keeps the values already typed.
     */
    private static void buildKineticsTab(
            JazveViews app, JazveTheme theme, LinearLayout root, CalculatorUiKit.ResultSink sink
    ) {
        final int[] mode = {0};
        // Declared outside rebuild, unlike the per-mode state in the other tabs. The chosen order,
        // starting at 1, therefore survives a switch to Arrhenius and back.
        final int[] order = {1};
        final LinearLayout modeStack = app.column();
        final Runnable rebuild = new Runnable() {
            @Override
            public void run() {
                modeStack.removeAllViews();
                CalculatorUiKit.addSegmentBar(app, theme, modeStack,
                        new String[]{"قانون سرعت و نیمه عمر", "آرنیوس (Ea)"}, mode[0], sel -> {
                            mode[0] = sel;
                            run();
                        });
                LinearLayout card = CalculatorUiKit.buildCleanCard(app, theme);
                if (mode[0] == 0) {
                    LinearLayout orderStack = app.column();
                    // A second self-redrawing Runnable that works only on orderStack. Selecting a
                    // segment updates order[0] and re-runs just this bar, leaving the fields below
                    // untouched.
                    final Runnable orderRow = new Runnable() {
                        @Override
                        public void run() {
                            orderStack.removeAllViews();
                            CalculatorUiKit.addSegmentBar(app, theme, orderStack,
                                    new String[]{"مرتبه ۰", "مرتبه ۱", "مرتبه ۲"}, order[0], sel -> {
                                        order[0] = sel;
                                        run();
                                    });
                        }
                    };
                    // Runs once to draw the bar before orderStack is placed on the card; the
                    // presets call it again after they change order[0].
                    orderRow.run();
                    card.addView(orderStack);
                    final EditText[] form = new EditText[3];
                    // order[0] is read when go runs, not when go is created, so the current bar
                    // selection is always the one sent. The segment index 0, 1 or 2 is passed
                    // directly as the reaction order.
                    final Runnable go = () -> sink.accept(
                            ChemistryCalculatorEngine.solveKineticsOrder(order[0],
                                    form[0].getText().toString(), form[1].getText().toString(),
                                    form[2].getText().toString()));
                    EditText[] pair = CalculatorUiKit.addFieldPair(app, theme, card,
                            "غلظت اولیه [A]₀ (M)", "1.0",
                            "ثابت سرعت k", "0.05", true, 10, null);
                    form[0] = pair[0];
                    form[1] = pair[1];
                    form[2] = CalculatorUiKit.addSingleField(app, theme, card,
                            "زمان سپری شده t", "20", true, 10, go);
                    // Each preset sets order[0] and redraws the bar before filling the fields, so
                    // the highlighted segment matches the order go uses. The first-order preset
                    // describes [A] = 1.0 × e^(−0.05 × 20) ≈ 0.368 M and a half-life of ln 2 /
                    // 0.05 ≈ 13.9.
                    CalculatorUiKit.addPresets(app, theme, card,
                            new String[]{"مرتبه ۱ نمونه", "مرتبه ۲ نمونه"},
                            new Runnable[]{
                                    () -> {
                                        order[0] = 1;
                                        orderRow.run();
                                        form[0].setText("1.0");
                                        form[1].setText("0.05");
                                        form[2].setText("20");
                                        go.run();
                                    },
                                    () -> {
                                        // The second-order preset describes 1/[A] = 1/0.5 + 0.1 ×
                                        // 30 = 5, so [A] = 0.2 M.
                                        order[0] = 2;
                                        orderRow.run();
                                        form[0].setText("0.5");
                                        form[1].setText("0.1");
                                        form[2].setText("30");
                                        go.run();
                                    },
                            });
                    CalculatorUiKit.addActionRow(app, theme, card, "محاسبه", go, form);
                } else {
                    // Arrhenius slots are T₁, k₁, T₂ and k₂, in the argument order of
                    // solveArrhenius. As the labels say, temperatures are entered in °C.
                    final EditText[] form = new EditText[4];
                    final Runnable go = () -> sink.accept(
                            ChemistryCalculatorEngine.solveArrhenius(
                                    form[0].getText().toString(), form[1].getText().toString(),
                                    form[2].getText().toString(), form[3].getText().toString()));
                    EditText[] a = CalculatorUiKit.addFieldPair(app, theme, card,
                            "دمای اول T₁ (°C)", "25", "ثابت سرعت k₁", "0.012",
                            true, 0, null);
                    EditText[] b = CalculatorUiKit.addFieldPair(app, theme, card,
                            "دمای دوم T₂ (°C)", "45", "ثابت سرعت k₂", "0.068",
                            true, 10, go);
                    form[0] = a[0];
                    form[1] = a[1];
                    form[2] = b[0];
                    form[3] = b[1];
                    // The preset's values describe ln(0.068 / 0.012) ≈ 1.73 between 298.15 K and
                    // 318.15 K. That gives Ea = 8.314 × 1.73 / (1/298.15 − 1/318.15) ≈ 68 kJ/mol.
                    CalculatorUiKit.addPresets(app, theme, card,
                            new String[]{"25°C → 45°C"},
                            new Runnable[]{
                                    () -> {
                                        form[0].setText("25");
                                        form[1].setText("0.012");
                                        form[2].setText("45");
                                        form[3].setText("0.068");
                                        go.run();
                                    },
                            });
                    CalculatorUiKit.addActionRow(app, theme, card, "محاسبه", go, form);
                }
                modeStack.addView(card, app.margin(10));
            }
        };
        rebuild.run();
        root.addView(modeStack);
    }

    /**
     * Has four modes: ideal gas, van der Waals for a fixed list of gases, colligative properties
     * for a fixed list of solvents, and Gibbs free energy. The gas and solvent choices are
     * declared inside rebuild, so they return to the first entry every time the mode changes.
     */
    private static void buildGasColligativeThermoTab(
            JazveViews app, JazveTheme theme, LinearLayout root, CalculatorUiKit.ResultSink sink
    ) {
        final int[] mode = {0};
        final LinearLayout modeStack = app.column();
        final Runnable rebuild = new Runnable() {
            @Override
            public void run() {
                modeStack.removeAllViews();
                CalculatorUiKit.addSegmentBar(app, theme, modeStack,
                        new String[]{"گاز ایده آل", "واندروالس", "کولیگاتیو", "گیبس ΔG°"},
                        mode[0], sel -> {
                            mode[0] = sel;
                            run();
                        });
                LinearLayout card = CalculatorUiKit.buildCleanCard(app, theme);
                if (mode[0] == 0) {
                    // Ideal-gas slots are P, V, n and T, in the argument order of solveIdealGas.
                    // The V hint marks a blank field as the unknown.
                    final EditText[] form = new EditText[4];
                    final Runnable go = () -> sink.accept(
                            ChemistryCalculatorEngine.solveIdealGas(
                                    form[0].getText().toString(), form[1].getText().toString(),
                                    form[2].getText().toString(), form[3].getText().toString()));
                    EditText[] r1 = CalculatorUiKit.addFieldPair(app, theme, card,
                            "فشار P (atm)", "1", "حجم V (L)", "خالی = مجهول",
                            true, 0, null);
                    EditText[] r2 = CalculatorUiKit.addFieldPair(app, theme, card,
                            "مول n (mol)", "1", "دما T (°C)", "25", true, 10, go);
                    form[0] = r1[0];
                    form[1] = r1[1];
                    form[2] = r2[0];
                    form[3] = r2[1];
                    // The preset clears V. For 1 mol at 1 atm and 298.15 K, V = nRT/P ≈ 0.08206 ×
                    // 298.15 ≈ 24.5 L.
                    CalculatorUiKit.addPresets(app, theme, card,
                            new String[]{"۱ مول در 25°C"},
                            new Runnable[]{
                                    () -> {
                                        form[0].setText("1");
                                        form[1].setText("");
                                        form[2].setText("1");
                                        form[3].setText("25");
                                        go.run();
                                    },
                            });
                    CalculatorUiKit.addActionRow(app, theme, card, "محاسبه", go, form);
                } else if (mode[0] == 1) {
                    // These strings are both the segment labels and the identifiers passed to
                    // solveRealGasVanDerWaals, chosen by gas[0].
                    final String[] gases = {"CO2", "H2O", "NH3", "CH4", "N2"};
                    final int[] gas = {0};
                    LinearLayout gasStack = app.column();
                    // Redraws only the gas bar when a gas is selected, so the fields below keep
                    // their text.
                    final Runnable gasRow = new Runnable() {
                        @Override
                        public void run() {
                            gasStack.removeAllViews();
                            CalculatorUiKit.addSegmentBar(app, theme, gasStack, gases, gas[0], sel -> {
                                gas[0] = sel;
                                run();
                            });
                        }
                    };
                    gasRow.run();
                    card.addView(gasStack);
                    final EditText[] form = new EditText[3];
                    final Runnable go = () -> sink.accept(
                            ChemistryCalculatorEngine.solveRealGasVanDerWaals(
                                    gases[gas[0]], form[0].getText().toString(),
                                    form[1].getText().toString(), form[2].getText().toString()));
                    EditText[] pair = CalculatorUiKit.addFieldPair(app, theme, card,
                            "تعداد مول n", "2", "حجم V (L)", "1.5", true, 10, null);
                    form[0] = pair[0];
                    form[1] = pair[1];
                    form[2] = CalculatorUiKit.addSingleField(app, theme, card,
                            "دما T (°C)", "25", true, 10, go);
                    // Presets choose gases by their index in gases: 0 for CO2 and 2 for NH3.
                    // Reordering that array changes which gas each preset loads.
                    CalculatorUiKit.addPresets(app, theme, card,
                            new String[]{"CO2 فشرده", "NH3 فشرده"},
                            new Runnable[]{
                                    () -> {
                                        gas[0] = 0;
                                        gasRow.run();
                                        form[0].setText("2");
                                        form[1].setText("1.5");
                                        form[2].setText("25");
                                        go.run();
                                    },
                                    () -> {
                                        gas[0] = 2;
                                        gasRow.run();
                                        form[0].setText("2");
                                        form[1].setText("1.5");
                                        form[2].setText("25");
                                        go.run();
                                    },
                            });
                    CalculatorUiKit.addActionRow(app, theme, card, "محاسبه", go, form);
                } else if (mode[0] == 2) {
                    // Two parallel arrays: labels appear on the bar, and solvents supplies the key
                    // sent to solveColligative for the same index. Both must keep four entries in
                    // matching order.
                    final String[] solvents = {"water", "benzene", "ethanol", "acetic"};
                    final String[] labels = {"آب", "بنزن", "اتانول", "استیک"};
                    final int[] solvent = {0};
                    LinearLayout solventStack = app.column();
                    final Runnable solventRow = new Runnable() {
                        @Override
                        public void run() {
                            solventStack.removeAllViews();
                            CalculatorUiKit.addSegmentBar(app, theme, solventStack, labels, solvent[0], sel -> {
                                solvent[0] = sel;
                                run();
                            });
                        }
                    };
                    solventRow.run();
                    card.addView(solventStack);
                    final EditText[] form = new EditText[3];
                    final Runnable go = () -> sink.accept(
                            ChemistryCalculatorEngine.solveColligative(
                                    solvents[solvent[0]], form[0].getText().toString(),
                                    form[1].getText().toString(), form[2].getText().toString()));
                    // Slots are molality, the van 't Hoff factor i, and the temperature used for
                    // osmotic pressure.
                    EditText[] pair = CalculatorUiKit.addFieldPair(app, theme, card,
                            "مولالیته m", "1.5",
                            "ضریب وانت هوف i", "2", true, 10, null);
                    form[0] = pair[0];
                    form[1] = pair[1];
                    form[2] = CalculatorUiKit.addSingleField(app, theme, card,
                            "دما برای فشار اسمزی (°C)", "25", true, 10, go);
                    // With the textbook Kf of 1.86 K·kg/mol for water, these inputs describe a
                    // freezing-point drop of 2 × 1.86 × 1.5 ≈ 5.58 °C.
                    CalculatorUiKit.addPresets(app, theme, card,
                            new String[]{"NaCl 1.5m در آب"},
                            new Runnable[]{
                                    () -> {
                                        solvent[0] = 0;
                                        solventRow.run();
                                        form[0].setText("1.5");
                                        form[1].setText("2");
                                        form[2].setText("25");
                                        go.run();
                                    },
                            });
                    CalculatorUiKit.addActionRow(app, theme, card, "محاسبه", go, form);
                } else {
                    // ΔH° is entered in kJ/mol, ΔS° in J/mol·K and the temperature in °C, and all
                    // three are sent as typed. This code does no unit conversion; that is left to
                    // solveGibbsThermo.
                    final EditText[] form = new EditText[3];
                    final Runnable go = () -> sink.accept(
                            ChemistryCalculatorEngine.solveGibbsThermo(
                                    form[0].getText().toString(), form[1].getText().toString(),
                                    form[2].getText().toString()));
                    EditText[] pair = CalculatorUiKit.addFieldPair(app, theme, card,
                            "ΔH° (kJ/mol)", "-92.2", "ΔS° (J/mol·K)", "-198.7",
                            true, 0, null);
                    form[0] = pair[0];
                    form[1] = pair[1];
                    form[2] = CalculatorUiKit.addSingleField(app, theme, card,
                            "دما (°C)", "25", true, 10, go);
                    // The Haber preset describes ΔG° = −92.2 − 298.15 × (−0.1987) ≈ −92.2 + 59.2 ≈
                    // −33.0 kJ/mol.
                    CalculatorUiKit.addPresets(app, theme, card,
                            new String[]{"فرایند هابر NH3"},
                            new Runnable[]{
                                    () -> {
                                        form[0].setText("-92.2");
                                        form[1].setText("-198.7");
                                        form[2].setText("25");
                                        go.run();
                                    },
                            });
                    CalculatorUiKit.addActionRow(app, theme, card, "محاسبه", go, form);
                }
                modeStack.addView(card, app.margin(10));
            }
        };
        rebuild.run();
        root.addView(modeStack);
    }

    /**
     * Has four modes: Nernst potential, Beer–Lambert, conversion between spectroscopic energy
     * units, and lookup of an IR or ¹H NMR peak.
     */
    private static void buildElectroSpecTab(
            JazveViews app, JazveTheme theme, LinearLayout root, CalculatorUiKit.ResultSink sink
    ) {
        final int[] mode = {0};
        final LinearLayout modeStack = app.column();
        final Runnable rebuild = new Runnable() {
            @Override
            public void run() {
                modeStack.removeAllViews();
                CalculatorUiKit.addSegmentBar(app, theme, modeStack,
                        new String[]{"نرنست", "بیر-لامبرت", "مبدل انرژی", "IR / NMR"},
                        mode[0], sel -> {
                            mode[0] = sel;
                            run();
                        });
                LinearLayout card = CalculatorUiKit.buildCleanCard(app, theme);
                if (mode[0] == 0) {
                    // Nernst slots are E°, the electron count n, the reaction quotient Q and the
                    // temperature in °C.
                    final EditText[] form = new EditText[4];
                    final Runnable go = () -> sink.accept(
                            ChemistryCalculatorEngine.solveNernst(
                                    form[0].getText().toString(), form[1].getText().toString(),
                                    form[2].getText().toString(), form[3].getText().toString()));
                    EditText[] r1 = CalculatorUiKit.addFieldPair(app, theme, card,
                            "E° استاندارد (V)", "1.10", "تعداد الکترون n", "2",
                            true, 0, null);
                    EditText[] r2 = CalculatorUiKit.addFieldPair(app, theme, card,
                            "خارج قسمت Q", "0.01", "دما (°C)", "25", true, 10, go);
                    form[0] = r1[0];
                    form[1] = r1[1];
                    form[2] = r2[0];
                    form[3] = r2[1];
                    // The Daniell preset at 25 °C describes E = 1.10 − (0.05916 / 2) × log10(0.01)
                    // = 1.10 + 0.059 ≈ 1.16 V.
                    CalculatorUiKit.addPresets(app, theme, card,
                            new String[]{"سلول دانیل Zn/Cu"},
                            new Runnable[]{
                                    () -> {
                                        form[0].setText("1.10");
                                        form[1].setText("2");
                                        form[2].setText("0.01");
                                        form[3].setText("25");
                                        go.run();
                                    },
                            });
                    CalculatorUiKit.addActionRow(app, theme, card, "محاسبه", go, form);
                } else if (mode[0] == 1) {
                    // Beer–Lambert slots are A, ε, b and c. The c hint marks a blank field as the
                    // unknown.
                    final EditText[] form = new EditText[4];
                    final Runnable go = () -> sink.accept(
                            ChemistryCalculatorEngine.solveBeerLambert(
                                    form[0].getText().toString(), form[1].getText().toString(),
                                    form[2].getText().toString(), form[3].getText().toString()));
                    EditText[] r1 = CalculatorUiKit.addFieldPair(app, theme, card,
                            "جذب A", "0.45", "ضریب جذب ε", "15000",
                            true, 0, null);
                    EditText[] r2 = CalculatorUiKit.addFieldPair(app, theme, card,
                            "طول مسیر b (cm)", "1", "غلظت c (M)", "خالی = مجهول",
                            true, 10, go);
                    form[0] = r1[0];
                    form[1] = r1[1];
                    form[2] = r2[0];
                    form[3] = r2[1];
                    // The preset clears c. With A = 0.45, ε = 15000 and b = 1 cm, c = 0.45 / 15000
                    // = 3.0 × 10⁻⁵ M.
                    CalculatorUiKit.addPresets(app, theme, card,
                            new String[]{"UV-Vis (A=0.45)"},
                            new Runnable[]{
                                    () -> {
                                        form[0].setText("0.45");
                                        form[1].setText("15000");
                                        form[2].setText("1");
                                        form[3].setText("");
                                        go.run();
                                    },
                            });
                    CalculatorUiKit.addActionRow(app, theme, card, "محاسبه", go, form);
                } else if (mode[0] == 2) {
                    // Each unit string is both a segment label and the unit argument to
                    // convertSpectroscopyEnergy, chosen by unit[0].
                    final String[] units = {"nm", "cm-1", "eV", "kJ/mol", "THz"};
                    final int[] unit = {0};
                    final EditText[] form = new EditText[1];
                    final Runnable go = () -> sink.accept(
                            ChemistryCalculatorEngine.convertSpectroscopyEnergy(
                                    form[0].getText().toString(), units[unit[0]]));
                    // In this mode the value field is created before the unit bar, so the field
                    // comes first in the card and the bar follows it with a margin of 8.
                    form[0] = CalculatorUiKit.addSingleField(app, theme, card,
                            "مقدار عددی انرژی یا طول موج", "500", true,
                            0, go);
                    LinearLayout unitStack = app.column();
                    final Runnable unitRow = new Runnable() {
                        @Override
                        public void run() {
                            unitStack.removeAllViews();
                            CalculatorUiKit.addSegmentBar(app, theme, unitStack, units, unit[0], sel -> {
                                unit[0] = sel;
                                run();
                            });
                        }
                    };
                    unitRow.run();
                    card.addView(unitStack, app.margin(8));
                    // Presets write the value and set unit[0] before calling go. The order of
                    // those two steps does not matter, because go reads both only when it runs.
                    // For the first preset, 500 nm corresponds to about 1239.84 / 500 ≈ 2.48 eV.
                    CalculatorUiKit.addPresets(app, theme, card,
                            new String[]{"500 nm", "1715 cm⁻¹", "3.2 eV (TiO2)"},
                            new Runnable[]{
                                    () -> {
                                        form[0].setText("500");
                                        unit[0] = 0;
                                        unitRow.run();
                                        go.run();
                                    },
                                    () -> {
                                        form[0].setText("1715");
                                        unit[0] = 1;
                                        unitRow.run();
                                        go.run();
                                    },
                                    () -> {
                                        form[0].setText("3.2");
                                        unit[0] = 2;
                                        unitRow.run();
                                        go.run();
                                    },
                            });
                    CalculatorUiKit.addActionRow(app, theme, card, "تبدیل", go, form[0]);
                } else {
                    // spec[0] selects the spectrum type: 0 means IR and 1 means NMR. go turns it
                    // into the string ir or nmr for identifySpectralPeak.
                    final int[] spec = {0};
                    LinearLayout specStack = app.column();
                    final Runnable specRow = new Runnable() {
                        @Override
                        public void run() {
                            specStack.removeAllViews();
                            CalculatorUiKit.addSegmentBar(app, theme, specStack,
                                    new String[]{"طیف IR (cm⁻¹)", "طیف ¹H NMR (ppm)"}, spec[0], sel -> {
                                        spec[0] = sel;
                                        run();
                                    });
                        }
                    };
                    specRow.run();
                    card.addView(specStack);
                    final EditText[] value = new EditText[1];
                    final Runnable go = () -> sink.accept(
                            ChemistryCalculatorEngine.identifySpectralPeak(
                                    spec[0] == 0 ? "ir" : "nmr", value[0].getText().toString()));
                    // The field itself has no unit. The active segment decides whether the number
                    // is looked up as cm⁻¹ or as ppm.
                    value[0] = CalculatorUiKit.addSingleField(app, theme, card,
                            "موقعیت پیک (cm⁻¹ یا ppm)", "1715", true,
                            10, go);
                    // Two presets per spectrum type. Each sets spec[0] and redraws the bar before
                    // writing the peak position, so the highlighted segment matches the lookup.
                    CalculatorUiKit.addPresets(app, theme, card,
                            new String[]{"IR 1715", "IR 3350", "NMR 7.3", "NMR 9.8"},
                            new Runnable[]{
                                    () -> {
                                        spec[0] = 0;
                                        specRow.run();
                                        value[0].setText("1715");
                                        go.run();
                                    },
                                    () -> {
                                        spec[0] = 0;
                                        specRow.run();
                                        value[0].setText("3350");
                                        go.run();
                                    },
                                    () -> {
                                        spec[0] = 1;
                                        specRow.run();
                                        value[0].setText("7.3");
                                        go.run();
                                    },
                                    () -> {
                                        spec[0] = 1;
                                        specRow.run();
                                        value[0].setText("9.8");
                                        go.run();
                                    },
                            });
                    CalculatorUiKit.addActionRow(app, theme, card, "جستجو", go, value[0]);
                }
                modeStack.addView(card, app.margin(10));
            }
        };
        rebuild.run();
        root.addView(modeStack);
    }

    /**
     * Has three modes: Bragg spacing with an optional Scherrer crystallite size, the Carothers
     * degree of polymerization, and the Fox glass-transition temperature of a copolymer.
     */
    private static void buildXrdPolymerTab(
            JazveViews app, JazveTheme theme, LinearLayout root, CalculatorUiKit.ResultSink sink
    ) {
        final int[] mode = {0};
        final LinearLayout modeStack = app.column();
        final Runnable rebuild = new Runnable() {
            @Override
            public void run() {
                modeStack.removeAllViews();
                CalculatorUiKit.addSegmentBar(app, theme, modeStack,
                        new String[]{"XRD براگ/شرر", "پلیمر کاروترز", "کوپلیمر Fox Tg"},
                        mode[0], sel -> {
                            mode[0] = sel;
                            run();
                        });
                LinearLayout card = CalculatorUiKit.buildCleanCard(app, theme);
                if (mode[0] == 0) {
                    // XRD slots are 2θ in degrees, the optional FWHM in degrees, and the X-ray
                    // wavelength in Å.
                    final EditText[] form = new EditText[3];
                    final Runnable go = () -> sink.accept(
                            ChemistryCalculatorEngine.solveXrdBraggScherrer(
                                    form[0].getText().toString(), form[1].getText().toString(),
                                    form[2].getText().toString()));
                    EditText[] pair = CalculatorUiKit.addFieldPair(app, theme, card,
                            "زاویه 2θ (°)", "25.3",
                            "FWHM (°، اختیاری)", "0.42", true, 0, null);
                    form[0] = pair[0];
                    form[1] = pair[1];
                    form[2] = CalculatorUiKit.addSingleField(app, theme, card,
                            "طول موج پرتو X (Å، Cu-Kα = 1.5406)", "1.5406",
                            true, 10, go);
                    // For the 25.3° preset, θ = 12.65°, so the first-order spacing is d = 1.5406 /
                    // (2 sin 12.65°) ≈ 3.52 Å.
                    CalculatorUiKit.addPresets(app, theme, card,
                            new String[]{"TiO2 آناتاز (25.3°)", "Au نانو (38.2°)"},
                            new Runnable[]{
                                    () -> {
                                        form[0].setText("25.3");
                                        form[1].setText("0.42");
                                        form[2].setText("1.5406");
                                        go.run();
                                    },
                                    () -> {
                                        form[0].setText("38.2");
                                        form[1].setText("0.55");
                                        form[2].setText("1.5406");
                                        go.run();
                                    },
                            });
                    CalculatorUiKit.addActionRow(app, theme, card, "محاسبه", go, form);
                } else if (mode[0] == 1) {
                    // Carothers slots are the conversion p between 0 and 1, the stoichiometric
                    // ratio r, and the optional repeat-unit mass M₀.
                    final EditText[] form = new EditText[3];
                    final Runnable go = () -> sink.accept(
                            ChemistryCalculatorEngine.solvePolymerCarothers(
                                    form[0].getText().toString(), form[1].getText().toString(),
                                    form[2].getText().toString()));
                    EditText[] pair = CalculatorUiKit.addFieldPair(app, theme, card,
                            "درجه تبدیل p (0..1)", "0.99",
                            "نسبت استوکیومتری r", "1.0",
                            true, 0, null);
                    form[0] = pair[0];
                    form[1] = pair[1];
                    form[2] = CalculatorUiKit.addSingleField(app, theme, card,
                            "جرم واحد تکرارشونده M₀ (اختیاری)", "113", true,
                            10, go);
                    // With p = 0.99 and r = 1.0, Xn = 1 / (1 − 0.99) = 100, and 100 repeat units
                    // of 113 g/mol amount to 11300 g/mol.
                    CalculatorUiKit.addPresets(app, theme, card,
                            new String[]{"نایلون 6,6 (p=0.99)"},
                            new Runnable[]{
                                    () -> {
                                        form[0].setText("0.99");
                                        form[1].setText("1.0");
                                        form[2].setText("113");
                                        go.run();
                                    },
                            });
                    CalculatorUiKit.addActionRow(app, theme, card, "محاسبه", go, form);
                } else {
                    // Fox slots are the weight fraction w₁, then Tg₁ and Tg₂ in °C. There is no
                    // field for w₂, since only w₁ is entered.
                    final EditText[] form = new EditText[3];
                    final Runnable go = () -> sink.accept(
                            ChemistryCalculatorEngine.solvePolymerFoxTg(
                                    form[0].getText().toString(), form[1].getText().toString(),
                                    form[2].getText().toString()));
                    form[0] = CalculatorUiKit.addSingleField(app, theme, card,
                            "کسر وزنی مونومر اول w₁ (0..1)", "0.6", true,
                            0, null);
                    EditText[] pair = CalculatorUiKit.addFieldPair(app, theme, card,
                            "Tg₁ (°C)", "100", "Tg₂ (°C)", "-85", true, 10, go);
                    form[1] = pair[0];
                    form[2] = pair[1];
                    // In kelvin, 1/Tg = 0.6/373.15 + 0.4/188.15 ≈ 0.001608 + 0.002126 = 0.003734,
                    // so Tg ≈ 267.8 K, about −5 °C.
                    CalculatorUiKit.addPresets(app, theme, card,
                            new String[]{"استایرن/بوتادین (60/40)"},
                            new Runnable[]{
                                    () -> {
                                        form[0].setText("0.6");
                                        form[1].setText("100");
                                        form[2].setText("-85");
                                        go.run();
                                    },
                            });
                    CalculatorUiKit.addActionRow(app, theme, card, "محاسبه", go, form);
                }
                modeStack.addView(card, app.margin(10));
            }
        };
        rebuild.run();
        root.addView(modeStack);
    }

    /**
     * Has two modes: oxidation states of a compound or ion, and solubility from Ksp with an
     * optional common-ion concentration.
     */
    private static void buildOxidationKspTab(
            JazveViews app, JazveTheme theme, LinearLayout root, CalculatorUiKit.ResultSink sink
    ) {
        final int[] mode = {0};
        final LinearLayout modeStack = app.column();
        final Runnable rebuild = new Runnable() {
            @Override
            public void run() {
                modeStack.removeAllViews();
                CalculatorUiKit.addSegmentBar(app, theme, modeStack,
                        new String[]{"عدد اکسایش (IUPAC)", "انحلال پذیری Ksp"}, mode[0], sel -> {
                            mode[0] = sel;
                            run();
                        });
                LinearLayout card = CalculatorUiKit.buildCleanCard(app, theme);
                if (mode[0] == 0) {
                    // The formula text, including a trailing charge such as the one in NH4+, is
                    // passed unparsed to solveOxidationState.
                    final EditText[] form = new EditText[1];
                    final Runnable go = () -> sink.accept(
                            ChemistryCalculatorEngine.solveOxidationState(form[0].getText().toString()));
                    form[0] = CalculatorUiKit.addSingleField(app, theme, card,
                            "فرمول ترکیب یا یون", "KMnO4  |  Cr2O72-  |  H2SO4", false, 0, go);
                    // For the KMnO4 preset, K is +1 and four O contribute −8, so Mn must be +7 for
                    // the neutral formula to sum to zero.
                    CalculatorUiKit.addPresets(app, theme, card,
                            new String[]{"KMnO4", "Cr2O72-", "H2SO4", "NaClO4", "NH4+"},
                            new Runnable[]{
                                    () -> {
                                        form[0].setText("KMnO4");
                                        go.run();
                                    },
                                    () -> {
                                        form[0].setText("Cr2O72-");
                                        go.run();
                                    },
                                    () -> {
                                        form[0].setText("H2SO4");
                                        go.run();
                                    },
                                    () -> {
                                        form[0].setText("NaClO4");
                                        go.run();
                                    },
                                    () -> {
                                        form[0].setText("NH4+");
                                        go.run();
                                    },
                            });
                    CalculatorUiKit.addActionRow(app, theme, card, "محاسبه", go, form[0]);
                } else {
                    // salt[0] picks both a row of saltCounts and the matching saltLabels entry.
                    // Each row holds the subscripts of A and B in that label, so AB₂ is {1, 2} and
                    // A₂B₃ is {2, 3}. The two arrays must stay the same length and order.
                    final int[] salt = {0};
                    final int[][] saltCounts = {{1, 1}, {1, 2}, {2, 1}, {1, 3}, {2, 3}};
                    final String[] saltLabels = {"AB", "AB₂", "A₂B", "AB₃", "A₂B₃"};
                    LinearLayout saltStack = app.column();
                    final Runnable saltRow = new Runnable() {
                        @Override
                        public void run() {
                            saltStack.removeAllViews();
                            CalculatorUiKit.addSegmentBar(app, theme, saltStack, saltLabels, salt[0], sel -> {
                                salt[0] = sel;
                                run();
                            });
                        }
                    };
                    saltRow.run();
                    card.addView(saltStack);
                    final EditText[] form = new EditText[2];
                    // Both subscripts are read from saltCounts when go runs, and they are passed
                    // ahead of the Ksp text and the optional common-ion text.
                    final Runnable go = () -> sink.accept(
                            ChemistryCalculatorEngine.solveKsp(
                                    saltCounts[salt[0]][0], saltCounts[salt[0]][1],
                                    form[0].getText().toString(), form[1].getText().toString()));
                    // Both fields are in one pair, and that pair is the last row of the form, so
                    // it receives go.
                    EditText[] pair = CalculatorUiKit.addFieldPair(app, theme, card,
                            "مقدار Ksp", "1.8e-10", "یون مشترک [B] (اختیاری)", "0.1",
                            true, 10, go);
                    form[0] = pair[0];
                    form[1] = pair[1];
                    // With no common ion, AB₂ gives Ksp = 4s³, so the CaF2 preset describes s =
                    // (3.9e-11 / 4)^(1/3) ≈ 2.1 × 10⁻⁴ M. The AgCl preset adds 0.1 M chloride,
                    // giving s ≈ 1.8e-10 / 0.1 = 1.8 × 10⁻⁹ M.
                    CalculatorUiKit.addPresets(app, theme, card,
                            new String[]{"AgCl + NaCl 0.1M", "CaF2 (AB₂)"},
                            new Runnable[]{
                                    () -> {
                                        salt[0] = 0;
                                        saltRow.run();
                                        form[0].setText("1.8e-10");
                                        form[1].setText("0.1");
                                        go.run();
                                    },
                                    () -> {
                                        salt[0] = 1;
                                        saltRow.run();
                                        form[0].setText("3.9e-11");
                                        form[1].setText("");
                                        go.run();
                                    },
                            });
                    CalculatorUiKit.addActionRow(app, theme, card, "محاسبه", go, form);
                }
                modeStack.addView(card, app.margin(10));
            }
        };
        rebuild.run();
        root.addView(modeStack);
    }

    /**
     * Has two modes: crystal field stabilization for a d-electron count, geometry and spin choice,
     * and a periodic-table lookup by symbol, atomic number or name.
     */
    private static void buildCftPeriodicTab(
            JazveViews app, JazveTheme theme, LinearLayout root, CalculatorUiKit.ResultSink sink
    ) {
        final int[] mode = {0};
        final LinearLayout modeStack = app.column();
        final Runnable rebuild = new Runnable() {
            @Override
            public void run() {
                modeStack.removeAllViews();
                CalculatorUiKit.addSegmentBar(app, theme, modeStack,
                        new String[]{"میدان بلور (CFSE)", "جدول تناوبی (۱۱۸ عنصر)"},
                        mode[0], sel -> {
                            mode[0] = sel;
                            run();
                        });
                LinearLayout card = CalculatorUiKit.buildCleanCard(app, theme);
                if (mode[0] == 0) {
                    // Geometry identifiers passed to solveCrystalField, chosen by geo[0] in the
                    // same order as the bar labels drawn in geoRow.
                    final String[] geometries = {"octahedral", "tetrahedral", "square_planar"};
                    final int[] geo = {0};
                    // Spin is stored as a boolean and shown on its bar as index 1 for low spin and
                    // 0 for high spin.
                    final boolean[] lowSpin = {false};
                    final EditText[] d = new EditText[1];
                    // Unlike the other forms, this one parses the number here. A null from
                    // parseNum becomes -1, which is outside the 0..10 range the label asks for.
                    // Any parsed value is rounded to the nearest integer, so 6.4 becomes 6 and 6.5
                    // becomes 7.
                    final Runnable go = () -> {
                        Double dCount = ChemistryCalculatorEngine.parseNum(d[0].getText().toString());
                        sink.accept(ChemistryCalculatorEngine.solveCrystalField(
                                geometries[geo[0]],
                                dCount == null ? -1 : (int) Math.round(dCount),
                                lowSpin[0]));
                    };
                    d[0] = CalculatorUiKit.addSingleField(app, theme, card,
                            "تعداد الکترون d (عدد 0 تا 10)", "6", true, 0, go);
                    LinearLayout geoStack = app.column();
                    // One redraw covers both bars, geometry and spin. Either selection updates its
                    // own state and redraws both bars, while the d-count field above is left
                    // alone.
                    final Runnable geoRow = new Runnable() {
                        @Override
                        public void run() {
                            geoStack.removeAllViews();
                            CalculatorUiKit.addSegmentBar(app, theme, geoStack,
                                    new String[]{"هشت وجهی Oh", "چهاروجهی Td", "مربعی مسطح"},
                                    geo[0], sel -> {
                                        geo[0] = sel;
                                        run();
                                    });
                            CalculatorUiKit.addSegmentBar(app, theme, geoStack,
                                    new String[]{"اسپین بالا", "اسپین پایین"},
                                    lowSpin[0] ? 1 : 0, sel -> {
                                        lowSpin[0] = sel == 1;
                                        run();
                                    });
                        }
                    };
                    geoRow.run();
                    card.addView(geoStack, app.margin(8));
                    // Each preset sets geo[0] and lowSpin[0] together, redraws both bars, then
                    // calculates. The d9 preset uses octahedral, index 0, with high spin.
                    CalculatorUiKit.addPresets(app, theme, card,
                            new String[]{"Fe2+ (d6 LS)", "Co2+ (d7 Td)", "Cu2+ (d9 یان تلر)"},
                            new Runnable[]{
                                    () -> {
                                        d[0].setText("6");
                                        geo[0] = 0;
                                        lowSpin[0] = true;
                                        geoRow.run();
                                        go.run();
                                    },
                                    () -> {
                                        d[0].setText("7");
                                        geo[0] = 1;
                                        lowSpin[0] = false;
                                        geoRow.run();
                                        go.run();
                                    },
                                    () -> {
                                        d[0].setText("9");
                                        geo[0] = 0;
                                        lowSpin[0] = false;
                                        geoRow.run();
                                        go.run();
                                    },
                            });
                    CalculatorUiKit.addActionRow(app, theme, card, "محاسبه", go, d[0]);
                } else {
                    // This field is built by hand from a muted label and app.input instead of
                    // addSingleField, so no calculate callback is attached to the field itself.
                    // Only the action row and the presets run go.
                    final EditText[] sym = new EditText[1];
                    final Runnable go = () -> sink.accept(
                            ChemistryCalculatorEngine.lookupElement(sym[0].getText().toString()));
                    TextView label = app.text("نماد (Cr / Fe)، عدد اتمی (79) یا نام فارسی/انگلیسی",
                            12f, true);
                    label.setTextColor(theme.muted);
                    card.addView(label);
                    sym[0] = app.input("مثال: Cr یا 79 یا طلا");
                    sym[0].setSingleLine(true);
                    card.addView(sym[0], app.margin(4));
                    CalculatorUiKit.addPresets(app, theme, card,
                            new String[]{"Cr", "Cu", "Fe", "طلا (Au)", "Pt"},
                            new Runnable[]{
                                    () -> {
                                        sym[0].setText("Cr");
                                        go.run();
                                    },
                                    () -> {
                                        sym[0].setText("Cu");
                                        go.run();
                                    },
                                    () -> {
                                        sym[0].setText("Fe");
                                        go.run();
                                    },
                                    () -> {
                                        // This preset writes an element name in Persian script, so
                                        // lookupElement receives names as well as symbols and
                                        // atomic numbers.
                                        sym[0].setText("طلا");
                                        go.run();
                                    },
                                    () -> {
                                        sym[0].setText("Pt");
                                        go.run();
                                    },
                            });
                    CalculatorUiKit.addActionRow(app, theme, card, "جستجو", go, sym[0]);
                }
                modeStack.addView(card, app.margin(10));
            }
        };
        rebuild.run();
        root.addView(modeStack);
    }
}
