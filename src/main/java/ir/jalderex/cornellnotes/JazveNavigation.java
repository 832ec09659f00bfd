/*
 * Builds a bottom navigation bar laid out right to left: a rounded tab strip holding four
 * selectable destinations plus a separate library entry, followed by a round create button. Tab
 * taps report their index through the IntConsumer given to the constructor, while the library and
 * create entries run Runnables that can be replaced later through the setters. select() owns the
 * highlighted state of the four tabs, and the constructor calls it once at the end so tab 0 starts
 * active. Sizes and paddings switch between three layouts driven by JazveScreen's narrow-phone and
 * short-landscape flags.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.IntConsumer;

final class JazveNavigation extends FrameLayout {
    static final String[] LABELS = {"خانه", "جزوه\u200cها", "ابزارها", "پروفایل"};
    /**
     * Plain reference assignment, so both names point to one array and a write through either is
     * visible through the other.
     */
    static final String[] LOCAL_LABELS = JazveNavigation.LABELS;

    private final JazveViews ui;
    /**
     * These four arrays run in parallel by tab index 0..3; the library entry is kept out of them,
     * so select() never restyles it.
     */
    private final JazveIcon[] icons = new JazveIcon[4];
    private final LinearLayout[] items = new LinearLayout[4];
    private final TextView[] labels = new TextView[4];
    private final View[] activeDots = new View[4];
    /**
     * Starts at -1 so the first select(0) is not skipped by the same-index check.
     */
    private int currentActive = -1;
    /**
     * Both actions are read when a click happens, not when the bar is built, so a setter call
     * after construction still takes effect.
     */
    private Runnable onCreateAction;
    private Runnable onVaultAction;

    /**
     * The shorter constructors pass the full one false for navShared and null for missing actions;
     * navShared is not read by the full constructor.
     */
    JazveNavigation(Context context, JazveTheme theme, IntConsumer onSelect) {
        this(context, theme, false, onSelect, null, null);
    }

    JazveNavigation(Context context, JazveTheme theme, boolean navShared, IntConsumer onSelect) {
        this(context, theme, navShared, onSelect, null, null);
    }

    JazveNavigation(Context context, JazveTheme theme, boolean navShared, IntConsumer onSelect, Runnable onCreate) {
        this(context, theme, navShared, onSelect, onCreate, null);
    }

    JazveNavigation(Context context, JazveTheme theme, boolean navShared, IntConsumer onSelect,
                    Runnable onCreate, Runnable onVault) {
        super(context);
        onCreateAction = onCreate;
        onVaultAction = onVault;
        ui = new JazveViews(context, theme);
        JazveScreen screen = JazveScreen.of(context);
        boolean narrowPhone = screen.isNarrowPhone();
        boolean shortLandscape = screen.isShortLandscape();
        setLayoutDirection(LAYOUT_DIRECTION_RTL);
        setBackgroundColor(Color.TRANSPARENT);
        setClipChildren(false);
        setClipToPadding(false);
        setPadding(
                ui.dp(narrowPhone ? 8 : 12),
                ui.dp(shortLandscape ? 2 : 6),
                ui.dp(narrowPhone ? 8 : 12),
                ui.dp(shortLandscape ? 4 : 10)
        );
        // The inner row caps its width at 600 dp in short landscape and 650 dp otherwise, and
        // measures itself EXACTLY at that width: a 1080 px parent at density 3 (360 dp) keeps 360
        // dp, while a 1000 dp tablet width is cut to 650 dp, so the weighted tab strip fills a
        // bounded width.
        LinearLayout row = new LinearLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int maxWidth = shortLandscape ? 600 : 650;
                int width = Math.min(MeasureSpec.getSize(widthMeasureSpec), ui.dp(maxWidth));
                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
            }
        };
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setLayoutDirection(LAYOUT_DIRECTION_RTL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setClipChildren(false);
        row.setClipToPadding(false);

        LinearLayout tabs = ui.row();
        tabs.setGravity(Gravity.CENTER_VERTICAL);
        // The tab strip is the only weighted child of the row (width 0, weight 1), so it takes
        // whatever width the create button leaves.
        tabs.setBackground(SketchSurface.card(context, theme,
                shortLandscape ? 20 : 26,
                901));
        tabs.setElevation(ui.dp(theme.dark ? 4f : 6f));
        tabs.setPadding(ui.dp(narrowPhone ? 3 : 6), ui.dp(shortLandscape ? 3 : 5),
                ui.dp(narrowPhone ? 3 : 6), ui.dp(shortLandscape ? 3 : 6));
        tabs.setClipChildren(false);
        tabs.setClipToPadding(false);
        // خانه | جزوه‌ها | [منابع] | ابزارها | پروفایل
        JazveIcon.Kind[] kinds = {
                JazveIcon.Kind.HOME,
                JazveIcon.Kind.STUDY_BOOK,
                JazveIcon.Kind.GRID,
                JazveIcon.Kind.PROFILE
        };
        // The icon side is 16 dp in short landscape, 19 dp on narrow phones and 21 dp otherwise,
        // matching the library entry.
        int iconSide = shortLandscape ? 16 : (narrowPhone ? 19 : 21);
        float labelSp = shortLandscape ? 10.2f : (narrowPhone ? 9.4f : 10.2f);
        for (int i = 0; i < 4; i++) {
            // The library entry is inserted just before tab 2, so the strip shows five slots while
            // tab indices stay 0..3; onSelect never reports the library slot.
            if (i == 2) tabs.addView(buildVaultDestination(context, theme, narrowPhone, shortLandscape),
                    tabSlotLp(narrowPhone));
            // Short landscape lays the icon beside its label (hence the 5 dp end margin) and drops
            // the dot; other layouts stack icon, label and dot vertically.
            LinearLayout item = shortLandscape ? ui.row() : ui.column();
            item.setGravity(Gravity.CENTER);
            item.setMinimumHeight(ui.dp(shortLandscape ? 34 : (narrowPhone ? 46 : 50)));
            item.setPadding(
                    ui.dp(shortLandscape ? 4 : (narrowPhone ? 2 : 3)),
                    ui.dp(shortLandscape ? 3 : 5),
                    ui.dp(shortLandscape ? 4 : (narrowPhone ? 2 : 3)),
                    ui.dp(shortLandscape ? 3 : 4)
            );
            item.setContentDescription(LABELS[i]);
            item.setFocusable(true);
            icons[i] = new JazveIcon(context, kinds[i], theme.ink);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                    ui.dp(iconSide), ui.dp(iconSide));
            if (shortLandscape) {
                iconParams.setMarginEnd(ui.dp(5));
            }
            item.addView(icons[i], iconParams);
            labels[i] = ui.text(LABELS[i], labelSp, false);
            labels[i].setGravity(Gravity.CENTER);
            labels[i].setSingleLine(true);
            labels[i].setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (!shortLandscape) {
                labelParams.topMargin = ui.dp(2f);
            }
            item.addView(labels[i], labelParams);
            if (!shortLandscape) {
                View dot = new View(context);
                GradientDrawable dotBg = new GradientDrawable();
                dotBg.setShape(GradientDrawable.OVAL);
                dotBg.setColor(theme.dark ? 0xFFFFAE6B : 0xFFC3491B);
                dot.setBackground(dotBg);
                // INVISIBLE rather than GONE keeps the 4 dp dot's space reserved, so the item's
                // height doesn't jump when select() shows it.
                dot.setVisibility(View.INVISIBLE);
                LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(ui.dp(4), ui.dp(4));
                dotParams.topMargin = ui.dp(2f);
                item.addView(dot, dotParams);
                activeDots[i] = dot;
            } else {
                // A null dot marks the short-landscape layout; select() checks for it before
                // toggling visibility.
                activeDots[i] = null;
            }
            // A 0.92 press gives a tick on touch down and a 1.035 overshoot on release; the click
            // itself adds a separate tap haptic.
            JazveMotion.attachTactilePress(item, 0.92f, true);
            // The loop variable is copied into a final local so each lambda keeps its own index.
            final int index = i;
            item.setOnClickListener(v -> {
                JazveMotion.hapticTap(v);
                onSelect.accept(index);
            });
            items[i] = item;
            tabs.addView(item, tabSlotLp(narrowPhone));
        }
        row.addView(tabs, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        int fabSide = shortLandscape ? 40 : (narrowPhone ? 48 : 56);
        FrameLayout plusWrap = new FrameLayout(context);
        // A corner radius of half the side turns the square button into a circle, for example 28
        // for the 56 dp default.
        plusWrap.setBackground(SketchSurface.ctaPill(context, theme, fabSide / 2f,
                905));
        plusWrap.setElevation(ui.dp(theme.dark ? 4f : 7f));
        plusWrap.setContentDescription("ایجاد جزوه جدید");
        plusWrap.setFocusable(true);
        plusWrap.addView(new JazveIcon(context, JazveIcon.Kind.PLUS, 0xFFFFFAF0),
                new LayoutParams(ui.dp(shortLandscape ? 18 : (narrowPhone ? 21 : 24)),
                        ui.dp(shortLandscape ? 18 : (narrowPhone ? 21 : 24)), Gravity.CENTER));
        // The create button presses to 0.90, so it too overshoots to 1.035, and its click uses the
        // stronger confirm haptic.
        JazveMotion.attachTactilePress(plusWrap, 0.90f, true);
        plusWrap.setOnClickListener(v -> {
            JazveMotion.hapticConfirm(v);
            if (onCreateAction != null) onCreateAction.run();
        });
        LinearLayout.LayoutParams plusParams = new LinearLayout.LayoutParams(ui.dp(fabSide), ui.dp(fabSide));
        plusParams.setMarginStart(ui.dp(narrowPhone || shortLandscape ? 6 : 10));
        row.addView(plusWrap, plusParams);
        addView(row, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        // Runs after the loop because select() reads every slot of the four arrays.
        select(0);
    }

    /**
     * Mirrors a tab's sizes and padding but uses fixed theme-dependent colors, a bold label and a
     * small accent bar that is always visible, since select() never touches this entry.
     */
    private LinearLayout buildVaultDestination(Context context, JazveTheme theme, boolean narrowPhone,
                                                 boolean shortLandscape) {
        LinearLayout vaultItem = shortLandscape ? ui.row() : ui.column();
        vaultItem.setGravity(Gravity.CENTER);
        vaultItem.setMinimumHeight(ui.dp(shortLandscape ? 34 : (narrowPhone ? 46 : 50)));
        vaultItem.setPadding(
                ui.dp(shortLandscape ? 4 : (narrowPhone ? 2 : 3)),
                ui.dp(shortLandscape ? 3 : 5),
                ui.dp(shortLandscape ? 4 : (narrowPhone ? 2 : 3)),
                ui.dp(shortLandscape ? 3 : 4)
        );
        vaultItem.setContentDescription("منابع و کتابخانه");
        vaultItem.setFocusable(true);

        int muted = theme.dark ? 0xFFFAD896 : 0xFF8C2E0E;
        int ink = theme.dark ? 0xFFFAD896 : 0xFF192A4C;
        int iconSide = shortLandscape ? 16 : (narrowPhone ? 19 : 21);
        JazveIcon vaultIcon = new JazveIcon(context, JazveIcon.Kind.FOLDER_OPEN, muted);
        LinearLayout.LayoutParams vaultIconParams = new LinearLayout.LayoutParams(
                ui.dp(iconSide), ui.dp(iconSide));
        if (shortLandscape) {
            vaultIconParams.setMarginEnd(ui.dp(5));
        }
        vaultItem.addView(vaultIcon, vaultIconParams);

        TextView label = ui.text("منابع", shortLandscape ? 10.2f : (narrowPhone ? 9.4f : 10.4f), true);
        label.setTextColor(ink);
        label.setGravity(Gravity.CENTER);
        label.setSingleLine(true);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (!shortLandscape) {
            labelParams.topMargin = ui.dp(2f);
        }
        vaultItem.addView(label, labelParams);

        if (!shortLandscape) {
            View accent = new View(context);
            GradientDrawable accentBg = new GradientDrawable();
            accentBg.setCornerRadius(ui.dp(2));
            accentBg.setColor(theme.dark ? 0x88F3B84A : 0x99F3B84A);
            accent.setBackground(accentBg);
            LinearLayout.LayoutParams accentParams = new LinearLayout.LayoutParams(ui.dp(14), ui.dp(3));
            accentParams.topMargin = ui.dp(2f);
            vaultItem.addView(accent, accentParams);
        }

        JazveMotion.attachTactilePress(vaultItem, 0.91f, true);
        vaultItem.setOnClickListener(v -> {
            JazveMotion.hapticTap(v);
            if (onVaultAction != null) onVaultAction.run();
        });
        return vaultItem;
    }

    /**
     * Each call builds fresh parameters; every slot gets weight 1 with zero width, so all five
     * slots share the strip's width equally, with 1 dp (narrow) or 2 dp side margins.
     */
    private LinearLayout.LayoutParams tabSlotLp(boolean narrowPhone) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        int m = ui.dp(narrowPhone ? 1 : 2);
        p.setMarginStart(m);
        p.setMarginEnd(m);
        return p;
    }

    void setOnCreate(Runnable onCreate) { onCreateAction = onCreate; }

    void setOnVault(Runnable onVault) { onVaultAction = onVault; }

    /**
     * An index outside 0..3 leaves every tab dimmed and unhighlighted but is still stored, so a
     * later select of a real index is not skipped.
     */
    void select(int index) {
        if (index == currentActive) return;
        int activeInk = ui.theme.dark ? 0xFFFFE4B5 : 0xFF8C2E0E;
        int activePen = ui.theme.dark ? 0xFFFFAE6B : 0xFFC3491B;
        // The dark theme reuses its muted color for inactive tabs, while the light theme uses a
        // fixed translucent color.
        int inactive  = ui.theme.dark ? ui.theme.muted : 0xB8192A4C;
        currentActive = index;
        for (int i = 0; i < 4; i++) {
            boolean active = i == index;
            items[i].setBackground(active ? SketchSurface.amberActive(ui.context, ui.theme, 18,
                    i + 910) : null);
            icons[i].color(active ? activePen : inactive);
            // The active icon grows to 1.07 and the others return to 1.0 over 150 ms; this scale
            // lives on the icon, separate from the press scale on its parent item.
            icons[i].animate()
                    .scaleX(active ? 1.07f : 1.0f)
                    .scaleY(active ? 1.07f : 1.0f)
                    .setDuration(150)
                    .start();
            labels[i].setTextColor(active ? activeInk : inactive);
            labels[i].setTypeface(active ? ui.bold : ui.regular);
            if (activeDots[i] != null) {
                activeDots[i].setVisibility(active ? View.VISIBLE : View.INVISIBLE);
            }
            // setSelected keeps the item's selected state in step with the visual highlight.
            items[i].setSelected(active);
        }
    }
}
