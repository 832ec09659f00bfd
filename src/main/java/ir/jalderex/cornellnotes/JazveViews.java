/*
 * Builds the app's themed Android views in code, such as text, buttons, cards, list rows, section
 * headers, inputs and empty-state cards, all laid out right to left. A JazveViews instance holds
 * one Context and one JazveTheme, and every factory reads its colors from that theme and converts
 * sizes with dp(). The bundled regular and bold typefaces are loaded once into static fields and
 * shared by all instances. Composite builders such as listGroup, addListAction and activeNotebook
 * build on the simpler ones, and activeNotebook relies on the exact child order that listAction
 * produces.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Sizes in sp for text and in dp for the minimum touch target; TOUCH_DP feeds both setMinHeight
 * and setMinimumWidth calls below.
 */
final class JazveViews {
    static final int TITLE_SP = 20;
    static final int BODY_SP = 16;
    static final int LABEL_SP = 14;
    static final int TOUCH_DP = 48;

    final Context context;
    final JazveTheme theme;
    final Typeface regular;
    final Typeface bold;
    /**
     * Process-wide caches filled lazily by typeface(); the instance fields above only hold
     * references to these shared objects.
     */
    private static Typeface regularTypeface;
    private static Typeface boldTypeface;

    JazveViews(Context context, JazveTheme theme) {
        this.context = context;
        this.theme = theme;
        regular = typeface(context, false);
        bold = typeface(context, true);
    }

    /**
     * Synchronized so that concurrent first calls load each font asset only once. Once a field is
     * set, later calls ignore the context passed in and return the cached Typeface.
     */
    static synchronized Typeface typeface(Context context, boolean bold) {
        if (bold) {
            if (boldTypeface == null)
                boldTypeface = Typeface.createFromAsset(context.getAssets(), "Vazirmatn-Bold.ttf");
            return boldTypeface;
        }
        if (regularTypeface == null)
            regularTypeface = Typeface.createFromAsset(context.getAssets(), "Vazirmatn-Regular.ttf");
        return regularTypeface;
    }

    /**
     * Rounds to the nearest pixel, so with a density of 2.75, dp(16) = round(44.0) = 44 and dp(3)
     * = round(8.25) = 8.
     */
    int dp(float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    LinearLayout column() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        return layout;
    }

    LinearLayout row() {
        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * Text goes through LessonText.display before it is shown. Start gravity follows the view's
     * layout direction, and font padding is turned off so the 3dp extra line spacing sets the gaps
     * between lines.
     */
    TextView text(String value, float sp, boolean bold) {
        TextView view = new JazveBidi.Text(context);
        view.setText(LessonText.display(value));
        view.setTypeface(bold ? this.bold : regular);
        view.setTextSize(sp);
        view.setTextColor(theme.ink);
        view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        view.setIncludeFontPadding(false);
        view.setLineSpacing(dp(3), 1.0f);
        return view;
    }

    GradientDrawable shape(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * Only dark themes keep the given stroke color; light themes always draw the outline in
     * theme.ink. The width has a floor of 1.45, so a request for 1f, as in input(), is drawn at
     * 1.45.
     */
    GradientDrawable bordered(int color, int stroke, float width, float radius) {
        return new SketchSurface(
            context, color, theme.dark ? stroke : theme.ink, Math.max(1.45f, width),
            radius, !theme.dark
        );
    }

    /**
     * The ripple color is the fill pushed 16% toward the accent, so the press feedback stays close
     * to the surface color. With a null mask the ripple is bounded by the rounded shape.
     */
    RippleDrawable ripple(int color, float radius) {
        return new RippleDrawable(
            ColorStateList.valueOf(JazveTheme.mix(color, theme.accent, 0.16)),
            shape(color, radius), null
        );
    }

    RippleDrawable borderedRipple(int color, int stroke, float radius) {
        return new RippleDrawable(
            ColorStateList.valueOf(JazveTheme.mix(color, theme.accent, 0.14)),
            bordered(color, stroke, 1.55f, radius), null
        );
    }

    /**
     * -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the child spans the full width and only the
     * top margin varies.
     */
    LinearLayout.LayoutParams margin(int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(top);
        return params;
    }

    /**
     * A spacer 1 pixel wide, hidden from accessibility so screen readers skip it.
     */
    View space(int height) {
        View view = new View(context);
        view.setLayoutParams(new LinearLayout.LayoutParams(1, dp(height)));
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    LinearLayout card() {
        LinearLayout layout = column();
        layout.setBackground(bordered(theme.surface, theme.line, 1.55f, 20));
        layout.setPadding(dp(16), dp(15), dp(16), dp(18));
        return layout;
    }

    /**
     * Both min-height setters are needed: setMinHeight applies to the TextView and
     * setMinimumHeight to the base View. Clearing the state list animator and elevation removes
     * the platform's press lift, leaving the spring animation from JazveMotion. A click first
     * plays a haptic tap and then runs the action.
     */
    Button button(String label, boolean primary, Runnable action) {
        Button button = new Button(context);
        button.setText(LessonText.display(label));
        button.setAllCaps(false);
        button.setTypeface(bold);
        button.setTextSize(LABEL_SP);
        button.setTextColor(primary ? theme.onAccent : theme.ink);
        button.setMinHeight(dp(TOUCH_DP));
        button.setMinimumHeight(dp(TOUCH_DP));
        button.setPaddingRelative(dp(16), dp(10), dp(16), dp(10));
        button.setStateListAnimator(null);
        button.setElevation(0f);
        button.setBackground(
            primary ? ripple(theme.accent, 14)
                : borderedRipple(theme.surface, theme.line, 14)
        );
        JazveMotion.attachSpringPress(button);
        button.setOnClickListener(view -> { JazveMotion.hapticTap(view); action.run(); });
        return button;
    }

    /**
     * Has no visible background: the rounded white shape is passed only as the ripple mask, so it
     * limits where the ripple draws but is never painted. The description is the only accessible
     * label, because the icon has no text.
     */
    FrameLayout iconButton(JazveIcon.Kind kind, String description, Runnable action) {
        FrameLayout button = new FrameLayout(context);
        button.setContentDescription(description);
        button.setFocusable(true);
        button.setBackground(new RippleDrawable(
            ColorStateList.valueOf(0x22C3491B), null, shape(0xFFFFFFFF, 24)
        ));
        button.addView(new JazveIcon(context, kind, theme.ink),
            new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
        button.setMinimumHeight(dp(TOUCH_DP));
        button.setMinimumWidth(dp(TOUCH_DP));
        button.setOnClickListener(view -> { JazveMotion.hapticTap(view); action.run(); });
        return button;
    }

    /**
     * The row holds an icon tile 42dp square, a weighted text column and a trailing arrow. Only
     * light themes get a 1dp elevation.
     */
    LinearLayout action(JazveIcon.Kind kind, String title, String subtitle, Runnable action) {
        LinearLayout button = row();
        button.setMinimumHeight(dp(64));
        button.setPadding(dp(13), dp(11), dp(13), dp(11));
        button.setBackground(borderedRipple(theme.surface, theme.line, 16));
        button.setElevation(dp(theme.dark ? 0 : 1));

        FrameLayout icon = new FrameLayout(context);
        icon.setBackground(bordered(theme.tint,
            JazveTheme.mix(theme.tint, theme.accent, 0.22), 1f, 12));
        icon.addView(new JazveIcon(context, kind, theme.accentText),
            new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
        button.addView(icon, new LinearLayout.LayoutParams(dp(42), dp(42)));

        LinearLayout copy = column();
        copy.addView(text(title, 15, true));
        // A null or empty subtitle leaves the column with just the title.
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView detail = text(subtitle, 12, false);
            detail.setTextColor(theme.muted);
            copy.addView(detail, margin(4));
        }
        LinearLayout.LayoutParams copyParams =
            new LinearLayout.LayoutParams(0, -2, 1f);
        copyParams.setMarginStart(dp(12));
        button.addView(copy, copyParams);
        button.addView(new JazveIcon(context, JazveIcon.Kind.ARROW, theme.muted),
            new LinearLayout.LayoutParams(dp(17), dp(17)));

        button.setFocusable(true);
        JazveMotion.attachSpringPress(button);
        button.setOnClickListener(view -> { JazveMotion.hapticTap(view); action.run(); });
        return button;
    }

    /**
     * The small padding keeps the children's ripple backgrounds inside the drawn card outline.
     */
    LinearLayout listGroup() {
        LinearLayout group = column();
        group.setBackground(SketchSurface.card(context, theme, 18, 301));
        group.setPadding(dp(2), dp(2), dp(2), dp(2));
        return group;
    }

    /**
     * A divider is added only when the group already has children, so dividers appear between rows
     * and never above the first. Its height is 1 raw pixel, not 1dp.
     */
    void addListAction(LinearLayout group, JazveIcon.Kind kind, String title, Runnable action) {
        if (group.getChildCount() > 0) {
            View divider = new View(context);
            divider.setBackgroundColor(theme.line);
            group.addView(divider, new LinearLayout.LayoutParams(-1, 1));
        }
        group.addView(listAction(kind, title, action));
    }

    /**
     * A trailing arrow is shown only when a leading icon is given; with a null icon the row is
     * plain text.
     */
    LinearLayout listAction(JazveIcon.Kind icon, String title, Runnable action) {
        return listAction(icon, title, null, icon == null ? null : JazveIcon.Kind.ARROW, action);
    }

    /**
     * Children are added in a fixed order: the icon tile at index 0 when icon is non-null, the
     * text column, then the trailing icon when one is given. activeNotebook casts children by
     * these indices.
     */
    LinearLayout listAction(JazveIcon.Kind icon, String title, String subtitle,
                            JazveIcon.Kind trailingIcon, Runnable action) {
        LinearLayout layout = row();
        layout.setMinimumHeight(dp(52));
        layout.setPaddingRelative(dp(14), dp(12), dp(14), dp(12));
        layout.setBackground(ripple(theme.surface, 0));
        layout.setFocusable(true);

        if (icon != null) {
            FrameLayout iconStyle = new FrameLayout(context);
            // The tile and its icon are hidden from accessibility because the title already labels
            // the row.
            iconStyle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            // Kinds not listed keep the accent color. The tile fill blends the surface toward this
            // color, by 22% in dark themes and 14% in light ones.
            int logoColor = theme.accent;
            if (icon == JazveIcon.Kind.GRID) logoColor = 0xFF35745C;
            else if (icon == JazveIcon.Kind.QUICK_REVIEW) logoColor = 0xFFA05A3D;
            else if (icon == JazveIcon.Kind.PDF) logoColor = 0xFF9B4F4F;
            else if (icon == JazveIcon.Kind.SLIDES) logoColor = 0xFF77559C;
            else if (icon == JazveIcon.Kind.CLOCK || icon == JazveIcon.Kind.CALENDAR) logoColor = 0xFF8C6335;
            else if (icon == JazveIcon.Kind.MINDMAP || icon == JazveIcon.Kind.IMAGE) logoColor = 0xFF346E82;
            else if (icon == JazveIcon.Kind.EMOJI_IDEA) logoColor = 0xFF88658F;
            else if (icon == JazveIcon.Kind.FLASHCARDS) logoColor = 0xFF4D748F;
            int blend = JazveTheme.mix(theme.surface, logoColor, theme.dark ? 0.22D : 0.14D);
            int sketchInk = theme.dark ? theme.ink : 0xFF192A4C;
            int inkLine = theme.dark ? theme.line : 0xFF192A4C;
            iconStyle.setBackground(new SketchSurface(context, blend, inkLine, 1f, 12, !theme.dark));
            int finalTint = logoColor;
            // Only FLASHCARDS, PDF, WAVE and SLIDES draw their glyph in the kind's color; every
            // other kind uses the plain ink color, and the color chosen above then only tints the
            // tile fill.
            if (icon != JazveIcon.Kind.FLASHCARDS
                    && icon != JazveIcon.Kind.PDF
                    && icon != JazveIcon.Kind.WAVE
                    && icon != JazveIcon.Kind.SLIDES) {
                finalTint = sketchInk;
            }
            iconStyle.addView(new JazveIcon(context, icon, finalTint),
                new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
            LinearLayout.LayoutParams iconParams =
                new LinearLayout.LayoutParams(dp(42), dp(42));
            iconParams.setMarginEnd(dp(12));
            layout.addView(iconStyle, iconParams);
        }

        LinearLayout copy = column();
        TextView titleView = text(title, 16, false);
        // Gravity.RIGHT is absolute, so these lines stay right-aligned even where START would
        // resolve differently.
        titleView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        copy.addView(titleView);
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView subtitleView = text(subtitle, 14, false);
            subtitleView.setTextColor(theme.muted);
            subtitleView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            copy.addView(subtitleView, margin(2));
        }
        layout.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
        if (trailingIcon != null) {
            JazveIcon trailing = new JazveIcon(context, trailingIcon, theme.muted);
            trailing.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(dp(17), dp(17));
            params.setMarginStart(dp(12));
            layout.addView(trailing, params);
        }
        layout.setOnClickListener(view -> { JazveMotion.hapticTap(view); action.run(); });
        return layout;
    }

    /**
     * Built as a listAction with an icon and an arrow, so child 0 is the icon FrameLayout, child 1
     * the text column and child 2 the arrow JazveIcon. The casts below depend on this and would
     * fail if listAction changed its order.
     */
    LinearLayout activeNotebook(String title, String subtitle, Runnable action) {
        LinearLayout layout = listAction(
            JazveIcon.Kind.STUDY_BOOK, title, subtitle, JazveIcon.Kind.ARROW, action
        );
        layout.setPaddingRelative(dp(16), dp(14), dp(16), dp(14));
        int ink = theme.dark ? theme.ink : 0xFF192A4C;
        int amber = theme.dark ? theme.accent : 0xFFC3491B;
        // Replaces the plain ripple background from listAction, so this row has no ripple.
        layout.setBackground(SketchSurface.amberActive(context, theme, 16, 309));

        FrameLayout icon = (FrameLayout) layout.getChildAt(0);
        icon.setBackground(new SketchSurface(
            context, theme.dark ? theme.surface : 0xFFFFFAF0, ink, 1.05f, 12, !theme.dark
        ));
        ((JazveIcon) icon.getChildAt(0)).color(amber);

        LinearLayout copy = (LinearLayout) layout.getChildAt(1);
        // The first line is the title and turns bold in the ink color. A subtitle line, if
        // present, keeps the muted color.
        for (int index = 0; index < copy.getChildCount(); index++) {
            TextView line = (TextView) copy.getChildAt(index);
            line.setTextColor(index == 0 ? ink : theme.muted);
            if (index == 0) line.setTypeface(bold);
        }
        ((JazveIcon) layout.getChildAt(2)).color(amber);
        return layout;
    }

    /**
     * The same header without a leading icon.
     */
    void section(LinearLayout parent, String title, String actionLabel, Runnable action) {
        section(parent, null, title, actionLabel, action);
    }

    void section(LinearLayout parent, JazveIcon.Kind sectionIcon, String title,
                 String actionLabel, Runnable action) {
        LinearLayout header = row();
        if (sectionIcon != null) {
            JazveIcon icon = new JazveIcon(context, sectionIcon, theme.ink);
            LinearLayout.LayoutParams iconParams =
                new LinearLayout.LayoutParams(dp(20), dp(20));
            iconParams.setMarginEnd(dp(8));
            header.addView(icon, iconParams);
        }
        TextView label = text(title, 15, true);
        // setAccessibilityHeading exists only from API 28, so older devices get an ordinary label.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            label.setAccessibilityHeading(true);
        }
        header.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
        // The action link is added only for a non-empty label. Unlike the buttons, it runs the
        // action with no haptic tap and no spring press, and it is given the 48dp touch height.
        if (actionLabel != null && !actionLabel.isEmpty()) {
            TextView link = text(actionLabel, 14, true);
            link.setTextColor(theme.accentText);
            link.setMinHeight(dp(TOUCH_DP));
            link.setPadding(dp(8), 0, dp(4), 0);
            link.setOnClickListener(view -> action.run());
            link.setFocusable(true);
            header.addView(link);
        }
        parent.addView(header, margin(18));
    }

    EditText input(String hint) {
        EditText input = new JazveBidi.Input(context);
        input.setTypeface(regular);
        input.setTextSize(BODY_SP);
        // Returning null keeps the typed text unchanged, so only input containing U+200C
        // (zero-width non-joiner) is replaced, with LessonText.display applied to just the
        // inserted span.
        input.setFilters(new InputFilter[]{(source, start, end, destination, destinationStart, destinationEnd) -> {
            if (TextUtils.indexOf(source, '\u200C', start, end) < 0) return null;
            return LessonText.display(source.subSequence(start, end).toString());
        }});
        input.setTextColor(theme.ink);
        input.setHintTextColor(theme.muted);
        input.setHint(LessonText.display(hint));
        // FIRST_STRONG_RTL picks the direction from the first strong character and falls back to
        // right-to-left for neutral or empty text.
        input.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG_RTL);
        input.setMinHeight(dp(50));
        input.setPadding(dp(14), dp(11), dp(14), dp(11));
        input.setBackground(bordered(theme.surface, theme.line, 1f, 14));
        return input;
    }

    /**
     * The action button is added only when actionText is non-null. An empty string still creates a
     * button, and action is run only on click.
     */
    LinearLayout empty(String title, String body, String actionText, Runnable action) {
        LinearLayout layout = card();
        layout.setPadding(dp(18), dp(22), dp(18), dp(22));
        TextView heading = text(title, 16, true);
        heading.setGravity(Gravity.CENTER);
        layout.addView(heading);
        TextView detail = text(body, 13, false);
        detail.setTextColor(theme.muted);
        detail.setGravity(Gravity.CENTER);
        layout.addView(detail, margin(8));
        if (actionText != null)
            layout.addView(button(actionText, true, action), margin(14));
        return layout;
    }
}
