/*
 * Builds the Android views shared by the calculator screens and the full-screen dialog that hosts
 * them: header, search and solve bar, tool grid, formula cards, input fields, segment and preset
 * rows, history list and result card. Every builder takes the caller's JazveViews and JazveTheme
 * and creates fresh views. It either returns them or appends them to a given parent, and leaves
 * behaviour to the Runnable and Consumer callbacks it wires into click and editor listeners. Text
 * that mixes Persian with Latin math passes through hasPersian and isolateLtrRuns, and the same
 * check picks RTL or LTR direction for each view. ResultCardHolder holds the only lasting state:
 * its sink redraws a hidden card from each CalcResult and pushes successes into a caller-owned
 * history list, which buildHistoryList reads and can clear.
 */
package ir.jalderex.cornellnotes;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared UI primitives for the calculator screens.
 *
 * <p>Persian text is laid out right-to-left; embedded ASCII/math runs are wrapped in
 * Unicode bidi isolates so they don't flip the paragraph order.</p>
 */
final class CalculatorUiKit {

    /**
     * Matches any single char in the Arabic-script Unicode block U+0600 to U+06FF, which holds the
     * Persian letters; one hit anywhere is enough for hasPersian to treat the whole string as
     * Persian.
     */
    private static final Pattern PERSIAN_CHARS = Pattern.compile("[\\u0600-\\u06FF]");

    /**
     * Finds the runs that isolateLtrRuns wraps. The first alternative needs at least two chars: an
     * optional "(", then a letter, digit, listed math symbol, "|" or "[", then operators,
     * sub/superscripts and whitespace, ending on a letter, digit, degree, percent,
     * sub/superscript, ")", "]" or a few listed symbols, so trailing spaces and punctuation stay
     * outside. The second alternative catches a lone identifier such as "x". Example: in Persian
     * text containing "v = 3 m/s", the whole "v = 3 m/s" is one match.
     */
    private static final Pattern LTR_MATH_RUN = Pattern.compile(
            "[(]?[A-Za-z0-9\u0394\u03b4\u03c3\u03c4\u03c1\u03bc\u03c6\u03c9\u03bb\u03a9\u03c0\u2220\u221a\u221e\u00b1\u00d7\u00b7\u2248\u2264\u2265\u2192\u21cc|\\[][A-Za-z0-9_.,^\u00b0%+=\\-\u2212*/()\\[\\]<>|\u00b7\u00d7\u00b1\u2248\u2264\u2265\u2192\u21cc\u0394\u03b4\u03c3\u03c4\u03c1\u03bc\u03c6\u03c9\u03bb\u03a9\u03c0\u2220\u221a\u221e\u2070\u00b9\u00b2\u00b3\u2074\u2075\u2076\u2077\u2078\u2079\u207a\u207b\u2080\u2081\u2082\u2083\u2084\u2085\u2086\u2087\u2088\u2089\\s]*"
                    + "[A-Za-z0-9\u00b0%\u2070\u00b9\u00b2\u00b3\u2074\u2075\u2076\u2077\u2078\u2079\u207a\u207b\u2080\u2081\u2082\u2083\u2084\u2085\u2086\u2087\u2088\u2089)\u221e\u03a9\\]]"
                    + "|[(]?[A-Za-z][A-Za-z0-9\u2080\u2081\u2082\u2083\u2084\u2085\u2086\u2087\u2088\u2089\u207a\u207b]*[)]?");

    /**
     * Private constructor: the class only holds static builders and nested types and is never
     * instantiated.
     */
    private CalculatorUiKit() {}

    /**
     * Null returns false, so callers can pass optional fields without checking them first.
     */
    static boolean hasPersian(String value) {
        return value != null && PERSIAN_CHARS.matcher(value).find();
    }

    /** Wraps Latin-ish math tokens in LRI…PDI so they don't break Persian RTL reading order. */
    static String isolateLtrRuns(String text) {
        // A string with no Persian is returned unchanged, since all-LTR text needs no isolation;
        // null becomes "" so the result can go straight into a TextView.
        if (text == null || text.isEmpty() || !hasPersian(text)) {
            return text == null ? "" : text;
        }
        // Text joined by " · " is handled one segment at a time. Each piece recurses on its own,
        // so a segment without Persian stays unwrapped even when a neighbour has Persian. Example:
        // "<Persian> · F = ma" leaves "F = ma" as is. The -1 limit keeps empty trailing segments,
        // so every separator is put back exactly.
        if (text.contains(" \u00b7 ")) {
            String[] segs = text.split(" \u00b7 ", -1);
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < segs.length; i++) {
                if (i > 0) {
                    out.append(" \u00b7 ");
                }
                out.append(isolateLtrRuns(segs[i]));
            }
            return out.toString();
        }
        Matcher matcher = LTR_MATH_RUN.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            // A match that is only whitespace is written back as it was; quoteReplacement stops a
            // "$" or "\" inside the text from being read as a group reference.
            String run = matcher.group().trim();
            if (run.isEmpty()) {
                matcher.appendReplacement(sb, Matcher.quoteReplacement(matcher.group()));
                continue;
            }
            // The trimmed run is found inside the raw match, so any whitespace around it becomes
            // prefix and suffix and stays outside the LRI (U+2066) and PDI (U+2069) pair.
            String replacement = matcher.group();
            int start = replacement.indexOf(run);
            String prefix = start > 0 ? replacement.substring(0, start) : "";
            String suffix = replacement.substring(start + run.length());
            matcher.appendReplacement(sb, Matcher.quoteReplacement(
                    prefix + '\u2066' + run + '\u2069' + suffix));
        }
        // appendTail copies the text after the last match; without it everything past the final
        // run would be dropped.
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * Rounded rectangle used as the background of chips, pills and boxes across this class. A
     * stroke colour of exactly 0 means no border, which is how dark-theme callers drop the
     * outline. The border width is max(1, v.dp(1)), so it never rounds down to zero pixels.
     */
    static GradientDrawable pillShape(JazveViews v, int fill, int stroke, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(v.dp(radiusDp));
        if (stroke != 0) {
            drawable.setStroke(Math.max(1, v.dp(1)), stroke);
        }
        return drawable;
    }

    /**
     * Builds the header as a column: a row of left action or decorative badge, title, optional
     * right action and close button, then a dashed divider. The light theme uses fixed colours and
     * the dark theme takes them from JazveTheme. The left and right buttons appear only when both
     * their label and their callback are non-null.
     */
    static LinearLayout buildTopBar(
            JazveViews v,
            JazveTheme theme,
            String title,
            String leftLabel,
            Runnable onLeft,
            String rightLabel,
            JazveIcon.Kind rightIcon,
            Runnable onRight,
            Runnable onClose) {
        LinearLayout bar = v.column();
        int titleInk = theme.dark ? theme.ink : 0xFF192A4C;
        int amberInk = theme.dark ? theme.accent : 0xFFC3491B;
        bar.setBackgroundColor(theme.dark ? theme.surface : 0xFFFFFBF2);

        LinearLayout row = v.row();
        row.setPadding(v.dp(14), v.dp(10), v.dp(14), v.dp(10));

        // A left button needs both label and callback. If either is null, a fixed formula-icon
        // badge with the same end margin takes its place, so the title never starts flush against
        // the edge.
        if (leftLabel != null && onLeft != null) {
            TextView left = v.text(leftLabel, 12, true);
            left.setTextColor(amberInk);
            left.setBackground(SketchSurface.amberActive(v.context, theme, 12, 201));
            left.setPadding(v.dp(11), v.dp(6), v.dp(11), v.dp(6));
            left.setOnClickListener(view -> onLeft.run());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMarginEnd(v.dp(10));
            row.addView(left, lp);
        } else {
            FrameLayout badge = new FrameLayout(v.context);
            badge.setBackground(SketchSurface.amberActive(v.context, theme, 11f, 202));
            JazveIcon icon = new JazveIcon(v.context, JazveIcon.Kind.FORMULA_FX, amberInk);
            badge.addView(icon, new FrameLayout.LayoutParams(v.dp(20), v.dp(20), Gravity.CENTER));
            LinearLayout.LayoutParams badgeLp = new LinearLayout.LayoutParams(v.dp(34), v.dp(34));
            badgeLp.setMarginEnd(v.dp(10));
            row.addView(badge, badgeLp);
        }

        // Title size depends on leftLabel alone: 15 when a left label is passed, 16.5 otherwise.
        // Zero width with weight 1 gives the title all the space the buttons leave, and
        // single-line end ellipsizing cuts a long title instead of pushing the close button off
        // the row.
        TextView titleView = v.text(title, leftLabel != null ? 15 : 16.5f, true);
        titleView.setTextColor(titleInk);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTextDirection(View.TEXT_DIRECTION_RTL);
        titleView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        row.addView(titleView, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        if (rightLabel != null && onRight != null) {
            TextView right = v.text(rightLabel, 11.5f, true);
            right.setTextColor(amberInk);
            right.setBackground(SketchSurface.amberActive(v.context, theme, 12, 203));
            if (rightIcon != null) {
                JazveIcon.setStartIcon(right, rightIcon, amberInk, 14, 5);
            }
            right.setPadding(v.dp(10), v.dp(6), v.dp(10), v.dp(6));
            right.setOnClickListener(view -> onRight.run());
            LinearLayout.LayoutParams rightLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rightLp.setMarginStart(v.dp(8));
            rightLp.setMarginEnd(v.dp(8));
            row.addView(right, rightLp);
        }

        // The close button is always added and runs onClose with no null check, so callers must
        // pass a non-null Runnable.
        TextView close = v.text("\u0628\u0633\u062A\u0646", 11.5f, true);
        close.setTextColor(theme.muted);
        close.setGravity(Gravity.CENTER);
        close.setBackground(SketchSurface.card(v.context, theme, 11, 204));
        close.setPadding(v.dp(10), v.dp(6), v.dp(10), v.dp(6));
        close.setOnClickListener(view -> onClose.run());
        row.addView(close, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        bar.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The divider height is at least 2 pixels.
        View divider = SketchSurface.dashedDivider(v.context, theme.line);
        bar.addView(divider, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Math.max(2, v.dp(2))));
        return bar;
    }

    /** Search input with an optional solve action. */
    static LinearLayout buildLiveSearchAndSolveBar(
            JazveViews v,
            JazveTheme theme,
            String hint,
            String actionLabel,
            Consumer<String> onLiveQuery,
            Consumer<String> onSolve) {
        // Row layout: search glyph, weighted input, then the solve button when one is wanted.
        LinearLayout bar = v.row();
        int ink = theme.dark ? theme.ink : 0xFF192A4C;
        bar.setBackground(SketchSurface.card(v.context, theme, 15, 210));
        bar.setPadding(v.dp(8), v.dp(5), v.dp(12), v.dp(5));

        JazveIcon searchGlyph = new JazveIcon(v.context, JazveIcon.Kind.SEARCH, theme.muted);
        LinearLayout.LayoutParams g = new LinearLayout.LayoutParams(v.dp(18), v.dp(18));
        g.setMarginEnd(v.dp(8));
        bar.addView(searchGlyph, g);

        EditText input = new EditText(v.context);
        input.setHint(hint);
        input.setHintTextColor(theme.dark ? 0xFF6B7F89 : 0xFF8C92A0);
        input.setTextColor(ink);
        input.setTextSize(13);
        input.setSingleLine(true);
        input.setBackground(null);
        input.setTextDirection(View.TEXT_DIRECTION_RTL);
        input.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        input.setPadding(v.dp(4), v.dp(7), v.dp(4), v.dp(7));
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // onLiveQuery fires on every text change, including text set from code, and gets "" rather
        // than null. Nothing throttles it, so the callback runs once per keystroke.
        if (onLiveQuery != null) {
            input.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                    onLiveQuery.accept(s == null ? "" : s.toString());
                }
                @Override public void afterTextChanged(Editable s) {}
            });
        }
        // Shared by the keyboard action and the solve button. The text is trimmed and blank input
        // is dropped, so onSolve never sees an empty string, and a null onSolve turns both
        // triggers into no-ops.
        Runnable runQuery = () -> {
            String value = input.getText().toString().trim();
            if (!value.isEmpty() && onSolve != null) {
                onSolve.accept(value);
            }
        };
        // Search or done runs the query and returns true to consume the event; any other action
        // returns false and keeps its default handling.
        input.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                runQuery.run();
                return true;
            }
            return false;
        });
        bar.addView(input, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        // The button needs both a label and onSolve; without it the keyboard action still submits.
        if (onSolve != null && actionLabel != null) {
            TextView solve = v.text(actionLabel, 12, true);
            solve.setTextColor(theme.dark ? theme.onAccent : 0xFFFFFFFF);
            solve.setGravity(Gravity.CENTER);
            solve.setBackground(SketchSurface.ctaPill(v.context, theme, 12, 211));
            solve.setPadding(v.dp(14), v.dp(8), v.dp(14), v.dp(8));
            solve.setOnClickListener(view -> runQuery.run());
            bar.addView(solve, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return bar;
    }

    /** Quick solve bar without live search. */
    static LinearLayout buildQuickSolveBar(JazveViews v, JazveTheme theme, String hint, Consumer<String> onSolve) {
        // Delegates with no live listener and a fixed Persian button label, so only explicit
        // submits reach onSolve.
        return buildLiveSearchAndSolveBar(v, theme, hint, "\u0645\u062D\u0627\u0633\u0628\u0647", null, onSolve);
    }

    /**
     * Immutable description of one hub tile. A null formulaPreview or badgeText is stored as "",
     * so buildTileCard can test isEmpty directly, while title and subtitle are stored as given.
     * tintBg and tintFg are used as is in the light theme; the dark theme derives its own pair
     * from tintFg in buildTileCard.
     */
    static final class ToolTile {
        final JazveIcon.Kind icon; final String title; final String subtitle;
        final String formulaPreview; final String badgeText; final int tintBg; final int tintFg;
        ToolTile(JazveIcon.Kind icon, String title, String subtitle, String formulaPreview,
                 String badgeText, int tintBg, int tintFg) {
            this.icon = icon; this.title = title; this.subtitle = subtitle;
            this.formulaPreview = formulaPreview == null ? "" : formulaPreview;
            this.badgeText = badgeText == null ? "" : badgeText;
            this.tintBg = tintBg; this.tintFg = tintFg;
        }
    }

    /**
     * Lays tiles out two per row, and onClick receives the tile's index in the array. Example: 5
     * tiles give rows (0,1), (2,3) and (4, blank). Every row but the first is passed 10 to
     * v.margin, the first 0.
     */
    static LinearLayout buildToolHubGrid(
            JazveViews v, JazveTheme theme, ToolTile[] tiles, IntConsumer onClick) {
        LinearLayout grid = v.column();
        for (int i = 0; i < tiles.length; i += 2) {
            LinearLayout row = v.row();
            row.setGravity(Gravity.TOP);
            // Cards use MATCH_PARENT height inside a wrap-content horizontal LinearLayout, so the
            // two cards in a row are stretched to the taller one's height.
            row.addView(buildTileCard(v, theme, tiles[i], i, onClick),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            lp.setMarginStart(v.dp(10));
            if (i + 1 < tiles.length) {
                row.addView(buildTileCard(v, theme, tiles[i + 1], i + 1, onClick), lp);
            } else {
                // The blank View has the same weight and margin as a real card, so a lone last
                // card keeps half width instead of filling the row.
                row.addView(new View(v.context), lp); // keep the 2-column rhythm on odd tail
            }
            LinearLayout.LayoutParams rlp = v.margin(i == 0 ? 0 : 10);
            grid.addView(row, rlp);
        }
        return grid;
    }

    /**
     * Builds one tile: a header with the icon badge and an optional formula chip, pushed apart by
     * a weighted spacer; a one-line title and subtitle; and an optional dashed divider with a
     * footer holding the badge text and an arrow. The whole card is one click target that reports
     * idx.
     */
    private static LinearLayout buildTileCard(
            JazveViews v, JazveTheme theme, ToolTile tile, int idx, IntConsumer onClick) {
        LinearLayout card = v.column();
        int ink = theme.dark ? theme.ink : 0xFF192A4C;
        card.setBackground(SketchSurface.card(v.context, theme, 16, idx + 310));
        card.setPadding(v.dp(13), v.dp(12), v.dp(13), v.dp(12));

        // In the dark theme tile.tintBg is ignored. The background mixes theme.surface with tintFg
        // at 0.24, and the ink mixes tintFg with white at 0.35; the light theme uses the tile
        // colours directly.
        int tintBg = theme.dark ? JazveTheme.mix(theme.surface, tile.tintFg, 0.24) : tile.tintBg;
        int tintFg = theme.dark ? JazveTheme.mix(tile.tintFg, 0xFFFFFFFF, 0.35) : tile.tintFg;

        LinearLayout head = v.row();
        head.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout badge = new FrameLayout(v.context);
        // In the light theme the badge outline keeps tintFg's RGB under alpha 0x33 (51 of 255,
        // about 20% opacity); for example 0xFF1E88E5 becomes 0x331E88E5. The dark theme passes 0,
        // which pillShape treats as no stroke.
        badge.setBackground(pillShape(v, tintBg, theme.dark ? 0 : (0x33000000 | (tintFg & 0xFFFFFF)), 12));
        JazveIcon icon = new JazveIcon(v.context, tile.icon, tintFg);
        badge.addView(icon, new FrameLayout.LayoutParams(v.dp(23), v.dp(23), Gravity.CENTER));
        head.addView(badge, new LinearLayout.LayoutParams(v.dp(42), v.dp(42)));

        // A weighted spacer of zero width and height 1 pushes the formula chip to the far end of
        // the header.
        View spacer = new View(v.context);
        head.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1f));

        // formulaPreview is never null because ToolTile stores "" instead, so an empty string
        // alone hides the chip.
        if (!tile.formulaPreview.isEmpty()) {
            FormulaMathView formula = new FormulaMathView(
                    v.context, tile.formulaPreview, tintFg, 11.5f, v.regular, true);
            formula.setBackground(pillShape(v, tintBg, 0, 9));
            formula.setPadding(v.dp(9), v.dp(4), v.dp(9), v.dp(4));
            head.addView(formula, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        card.addView(head);

        TextView title = v.text(tile.title, 13.8f, true);
        title.setTextColor(ink);
        title.setTextDirection(View.TEXT_DIRECTION_RTL);
        title.setGravity(Gravity.RIGHT);
        // Title and subtitle are each forced onto one line with end ellipsis, so a long text never
        // makes one card taller than its neighbour.
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(title, v.margin(9));

        TextView sub = v.text(tile.subtitle, 11f, false);
        sub.setTextColor(theme.muted);
        sub.setTextDirection(View.TEXT_DIRECTION_RTL);
        sub.setGravity(Gravity.RIGHT);
        sub.setSingleLine(true);
        sub.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(sub, v.margin(2));

        // The divider and footer are added only when the tile has badge text.
        if (!tile.badgeText.isEmpty()) {
            View divider = SketchSurface.dashedDivider(v.context, theme.line);
            LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, Math.max(2, v.dp(2)));
            dlp.topMargin = v.dp(8);
            card.addView(divider, dlp);
            LinearLayout foot = v.row();
            foot.setGravity(Gravity.CENTER_VERTICAL);
            TextView badgeText = v.text(tile.badgeText, 10.5f, true);
            badgeText.setTextColor(tintFg);
            foot.addView(badgeText, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            JazveIcon arrow = new JazveIcon(v.context, JazveIcon.Kind.ARROW, theme.muted);
            foot.addView(arrow, new LinearLayout.LayoutParams(v.dp(14), v.dp(14)));
            card.addView(foot, v.margin(6));
        }

        JazveMotion.attachTactilePress(card, 0.96f, true);
        // idx is the tile's position in the array given to buildToolHubGrid, so callers map a
        // click back by index.
        card.setOnClickListener(view -> onClick.accept(idx));
        return card;
    }

    /** Readable chips + lines for VARIABLES (math-safe; avoids one wrapped “·” blob). */
    private static LinearLayout buildVariablesLegend(Context context, JazveViews v, JazveTheme theme,
            String variables, int surfaceAlt, int ink, int accentInk) {
        // Light and dark themes each use fixed fill and stroke colours for the legend box.
        LinearLayout box = v.column();
        int cardFill = theme.dark ? 0xFF1A2229 : 0xFFF8F5EE;
        int cardStroke = theme.dark ? 0xFF313C46 : 0xFFE4DCCB;
        box.setBackground(pillShape(v, cardFill, cardStroke, 11));
        box.setPadding(v.dp(10), v.dp(8), v.dp(10), v.dp(8));
        // Entries split on a middle dot with whitespace on at least one side, on runs of newlines,
        // or on semicolons with optional spaces. A dot with no spaces around it, as in "a·b",
        // stays inside its entry.
        String[] parts = variables.split("\\s*\u00b7\\s+|\\s+\u00b7\\s*|\\n+|\\s*;\\s*");
        List<String> chips = new ArrayList<>();
        List<String> longLines = new ArrayList<>();
        for (String part : parts) {
            String item = part.trim();
            if (item.isEmpty()) {
                continue;
            }
            // An entry becomes a chip if it has a colon, or an "=" with no Persian before it;
            // anything else becomes a bullet line. Example: "m: mass (kg)" and "g = 9.8" are
            // chips, while a Persian sentence with no colon is a line. indexOf('=') cannot return
            // -1 here, because contains("=") is checked first.
            if (item.contains(":") || (item.contains("=")
                    && !hasPersian(item.substring(0, item.indexOf('='))))) {
                chips.add(item);
            } else {
                longLines.add(item);
            }
        }
        if (!chips.isEmpty()) {
            // Chips flow right to left and wrap, with 7 passed for both the horizontal and the
            // vertical gap.
            RtlFlowLayout flow = new RtlFlowLayout(context, v.dp(7), v.dp(7));
            for (String line : chips) {
                flow.addView(buildSingleVarRow(context, v, theme, line, surfaceAlt, ink, accentInk),
                        new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            box.addView(flow, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Each line gets a bullet and isolated LTR runs. The top margin separates it from the
        // chips or from the line above, so only the first item of a box with no chips sits flush.
        for (int i = 0; i < longLines.size(); i++) {
            TextView line = v.text("\u2022 " + isolateLtrRuns(longLines.get(i)), 11.2f, false);
            line.setTextColor(theme.muted);
            line.setTextDirection(View.TEXT_DIRECTION_RTL);
            line.setGravity(Gravity.RIGHT);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (!chips.isEmpty() || i > 0) {
                lp.topMargin = v.dp(6);
            }
            box.addView(line, lp);
        }
        return box;
    }

    /**
     * Splits one legend entry into a symbol pill, an optional definition and an optional unit
     * pill, with symbol and unit passed through MathTypesetter.toUnicodeScientific. With a colon,
     * "m: mass (kg)" gives a symbol built from "m", the definition "mass" and a unit built from
     * "kg". With only "=", "g = 9.8 m/s²" gives a symbol from "g" and a unit from "9.8 m/s²" with
     * no definition. Any other entry keeps a bullet symbol and uses the whole entry as its
     * definition.
     */
    private static LinearLayout buildSingleVarRow(Context context, JazveViews v, JazveTheme theme,
            String entry, int surfaceAlt, int ink, int muted) {
        LinearLayout row = v.row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        // RTL layout direction puts the symbol pill at the right edge, with the definition and
        // unit following to its left.
        row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        int cardFill = theme.dark ? 0xFF212B33 : 0xFFFFFFFF;
        int cardStroke = theme.dark ? 0xFF35424D : 0xFFE6DFD0;
        row.setBackground(pillShape(v, cardFill, cardStroke, 9));
        row.setPadding(v.dp(7), v.dp(5), v.dp(7), v.dp(5));
        String sym = "\u2022";
        String def = entry;
        String unit = "";
        int colon = entry.indexOf(':');
        int eq = entry.indexOf('=');
        // The test is colon > 0, not >= 0, so an entry that starts with ":" has no symbol and
        // falls through to the "=" case or the bullet case.
        if (colon > 0) {
            sym = MathTypesetter.toUnicodeScientific(entry.substring(0, colon).trim());
            def = entry.substring(colon + 1).trim();
            int p0 = def.lastIndexOf('(');
            int p1 = def.lastIndexOf(')');
            // p0 > 0 needs text before the bracket, and p1 must be the last char. So a bare "(kg)"
            // or a bracket in mid-text stays in the definition, and Persian inside the brackets
            // keeps it there too.
            if (p0 > 0 && p1 == def.length() - 1) {
                String maybeUnit = def.substring(p0 + 1, p1).trim();
                if (!maybeUnit.isEmpty() && !hasPersian(maybeUnit)) {
                    unit = MathTypesetter.toUnicodeScientific(maybeUnit);
                    def = def.substring(0, p0).trim();
                }
            }
        } else if (eq > 0) {
            String left = MathTypesetter.toUnicodeScientific(entry.substring(0, eq).trim());
            String right = MathTypesetter.toUnicodeScientific(entry.substring(eq + 1).trim());
            sym = left;
            def = "";
            unit = right;
        }
        TextView symView = v.text(sym, 11.5f, true);
        symView.setTextColor(ink);
        // The symbol and unit pills are forced LTR, so math notation keeps its order inside the
        // RTL row.
        symView.setTextDirection(View.TEXT_DIRECTION_LTR);
        symView.setGravity(Gravity.CENTER);
        symView.setMinWidth(v.dp(28));
        symView.setPadding(v.dp(6), v.dp(2), v.dp(6), v.dp(2));
        symView.setBackground(pillShape(v, surfaceAlt, 0, 6));
        row.addView(symView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (!def.isEmpty()) {
            TextView defView = v.text(isolateLtrRuns(def), 11.5f, false);
            defView.setTextColor(theme.dark ? theme.ink : 0xFF2B3A52);
            defView.setTextDirection(View.TEXT_DIRECTION_RTL);
            LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dlp.setMarginStart(v.dp(6));
            row.addView(defView, dlp);
        }
        if (!unit.isEmpty()) {
            TextView unitView = v.text(unit, 10.5f, true);
            unitView.setTextColor(theme.muted);
            unitView.setTextDirection(View.TEXT_DIRECTION_LTR);
            unitView.setGravity(Gravity.CENTER);
            unitView.setPadding(v.dp(6), v.dp(2), v.dp(6), v.dp(2));
            unitView.setBackground(pillShape(v, theme.dark ? 0xFF2B3740 : 0xFFF2ECE0, 0, 6));
            LinearLayout.LayoutParams ulp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ulp.setMarginStart(v.dp(6));
            row.addView(unitView, ulp);
        }
        return row;
    }

    /** RTL flow: chips fill from the reading-start (right) edge leftward. */
    private static final class RtlFlowLayout extends ViewGroup {
        /**
         * Horizontal gap between chips on a line and vertical gap between lines, in pixels, as
         * given by the caller.
         */
        private final int hGap;
        private final int vGap;

        RtlFlowLayout(Context context, int hGap, int vGap) {
            super(context);
            this.hGap = hGap;
            this.vGap = vGap;
        }

        /**
         * Runs the same line breaking as onLayout. Each child is measured at most contentW wide,
         * and it starts a new line when the current line width plus hGap plus its own width would
         * pass contentW. Example: contentW 300, hGap 7, chips 120, 150 and 60: 120 + 7 + 150 = 277
         * fits, but 277 + 7 + 60 = 344 does not. That gives two lines, and the height is the
         * padding plus both line heights plus one vGap.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int specW = MeasureSpec.getSize(widthMeasureSpec);
            // An UNSPECIFIED or non-positive width falls back to 10000 pixels, so in that case
            // almost everything fits on one line.
            int availW = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED || specW <= 0
                    ? 10000 : specW;
            int contentW = Math.max(1, availW - getPaddingLeft() - getPaddingRight());
            // Child height is UNSPECIFIED, so each chip takes its natural height; the tallest chip
            // sets the height of its line.
            int childWSpec = MeasureSpec.makeMeasureSpec(contentW, MeasureSpec.AT_MOST);
            int childHSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int y = getPaddingTop() + getPaddingBottom();
            int lineH = 0;
            int lineW = 0;
            int maxLineW = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // GONE children take no space and are skipped the same way in onLayout.
                if (child.getVisibility() == GONE) {
                    continue;
                }
                measureChild(child, childWSpec, childHSpec);
                int w = child.getMeasuredWidth();
                int h = child.getMeasuredHeight();
                if (lineW > 0 && lineW + hGap + w > contentW) {
                    y += lineH + vGap;
                    maxLineW = Math.max(maxLineW, lineW);
                    lineW = 0;
                    lineH = 0;
                }
                // The first child on a line never wraps, even when it alone is wider than
                // contentW.
                lineW = lineW == 0 ? w : lineW + hGap + w;
                lineH = Math.max(lineH, h);
            }
            // The last line has not been added to y by the loop, so it is counted here; with no
            // visible children y is just the padding.
            if (lineH > 0) {
                y += lineH;
                maxLineW = Math.max(maxLineW, lineW);
            }
            // EXACTLY keeps the given width. Otherwise the width is the widest line plus padding,
            // capped at the available width.
            int measuredW = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
                    ? availW : Math.min(availW, maxLineW + getPaddingLeft() + getPaddingRight());
            setMeasuredDimension(measuredW,
                    resolveSize(y, heightMeasureSpec));
        }

        /**
         * Places children right to left, starting from the inner right edge and moving x left by
         * each width plus hGap. The wrap test x - w < leftEdge matches the onMeasure test whenever
         * the laid-out width is the measured one, so lines break at the same children. x <
         * rightEdge stops the first child of a line from wrapping, and cl is clamped so no child
         * starts left of the padding.
         */
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int rightEdge = (right - left) - getPaddingRight();
            int leftEdge = getPaddingLeft();
            int x = rightEdge;
            int y = getPaddingTop();
            int lineH = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) {
                    continue;
                }
                int w = child.getMeasuredWidth();
                int h = child.getMeasuredHeight();
                if (x < rightEdge && x - w < leftEdge) {
                    y += lineH + vGap;
                    lineH = 0;
                    x = rightEdge;
                }
                int cl = Math.max(leftEdge, x - w);
                child.layout(cl, y, cl + w, y + h);
                x = cl - hGap;
                lineH = Math.max(lineH, h);
            }
        }
    }

    /**
     * Builds one formula-bank card. It holds a header (discipline badge, Persian title over the
     * discipline name and English title, optional exam tag, bookmark toggle), the equation in a
     * dashed box, the variables legend, an optional tip, and a scrollable action row. Any callback
     * may be null: bookmark and copy check at click time, while add, solve and delete just leave
     * their buttons out.
     */
    static LinearLayout buildFormulaCard(
            Context context,
            JazveViews v,
            JazveTheme theme,
            FormulaBank.FormulaItem formula,
            boolean bookmarked,
            Runnable onBookmark,
            Runnable onCopyFormula,
            Runnable onAddToSheet,
            Runnable onOpenSolver,
            Runnable onDeleteFormula) {
        FormulaBank.DisciplineMeta meta = FormulaBank.metaFor(formula.disciplineId);
        int ink = theme.dark ? theme.ink : 0xFF192A4C;

        LinearLayout card = v.column();
        // The value comes from the formula id's hash, so a given formula gets the same
        // SketchSurface.card argument on every rebuild.
        card.setBackground(SketchSurface.card(context, theme, 16, Math.abs(formula.id.hashCode()) % 900 + 10));
        card.setPadding(v.dp(13), v.dp(12), v.dp(13), v.dp(12));

        LinearLayout head = v.row();
        head.setGravity(Gravity.CENTER_VERTICAL);

        // Discipline colours follow the same dark and light mixing as tool tiles, and tintBg and
        // tintFg are reused below for the legend and the solver chip.
        int tintBg = theme.dark ? JazveTheme.mix(theme.surface, meta.tintFg, 0.24) : meta.tintBg;
        int tintFg = theme.dark ? JazveTheme.mix(meta.tintFg, 0xFFFFFFFF, 0.35) : meta.tintFg;
        FrameLayout so = new FrameLayout(context);
        so.setBackground(pillShape(v, tintBg, 0, 10));
        JazveIcon discIcon = new JazveIcon(context, meta.icon, tintFg);
        so.addView(discIcon, new FrameLayout.LayoutParams(v.dp(18), v.dp(18), Gravity.CENTER));
        LinearLayout.LayoutParams soLp = new LinearLayout.LayoutParams(v.dp(32), v.dp(32));
        soLp.setMarginEnd(v.dp(9));
        head.addView(so, soLp);

        LinearLayout titleCol = v.column();
        TextView title = v.text(formula.titleFa, 13.5f, true);
        title.setTextColor(ink);
        title.setGravity(Gravity.RIGHT);
        titleCol.addView(title);
        // " · " and the English title are added only when titleEn is non-empty.
        TextView subtitle = v.text(meta.titleFa + (formula.titleEn.isEmpty() ? "" : " \u00B7 " + formula.titleEn), 10.3f, false);
        subtitle.setTextColor(theme.muted);
        subtitle.setGravity(Gravity.RIGHT);
        titleCol.addView(subtitle);
        head.addView(titleCol, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        if (formula.examHighYield) {
            TextView examTag = v.text("\u0627\u0645\u062A\u062D\u0627\u0646\u06CC", 10, true);
            examTag.setTextColor(theme.dark ? theme.accent : 0xFFC3491B);
            examTag.setBackground(SketchSurface.amberActive(context, theme, 9, 55));
            examTag.setPadding(v.dp(8), v.dp(3), v.dp(8), v.dp(3));
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-2, -2);
            tlp.setMarginStart(v.dp(6));
            head.addView(examTag, tlp);
        }
        FrameLayout bookmarkBtn = new FrameLayout(context);
        bookmarkBtn.setPadding(v.dp(6), v.dp(6), v.dp(6), v.dp(6));
        // When bookmarked, the star icon is drawn in the accent ink; otherwise the plain icon is
        // drawn in the muted colour. The caller rebuilds the card to reflect a toggle.
        JazveIcon bm = new JazveIcon(context, bookmarked
                ? JazveIcon.Kind.BOOKMARK_STAR : JazveIcon.Kind.BOOKMARK,
                bookmarked ? (theme.dark ? theme.accent : 0xFFC3491B) : theme.muted);
        bookmarkBtn.addView(bm, new FrameLayout.LayoutParams(v.dp(20), v.dp(20), Gravity.CENTER));
        bookmarkBtn.setOnClickListener(view -> { JazveMotion.hapticTap(view); if (onBookmark != null) onBookmark.run(); });
        LinearLayout.LayoutParams bmLp = new LinearLayout.LayoutParams(v.dp(34), v.dp(34));
        bmLp.setMarginStart(v.dp(4));
        head.addView(bookmarkBtn, bmLp);
        card.addView(head);

        LinearLayout eqBox = v.column();
        int sBorder = theme.dark ? 0xFF42544D : 0xFFC59642;
        int sFill = theme.dark ? 0xFF1D2824 : 0xFFFDF0CA;
        eqBox.setBackground(SketchSurface.dashed(context, sFill, sBorder, 12));
        eqBox.setPadding(v.dp(12), v.dp(10), v.dp(12), v.dp(10));
        // Equations longer than 42 chars drop from 19 to 16.5; for example, a 50-char equation
        // gets 16.5.
        float eqSize = formula.equation.length() > 42 ? 16.5f : 19f;
        FormulaMathView eq = new FormulaMathView(context, formula.equation, ink, eqSize, v.regular);
        eq.setPadding(v.dp(4), v.dp(4), v.dp(4), v.dp(4));
        // Tapping the equation copies it (kept separate from the bookmark button).
        eq.setOnClickListener(view -> { if (onCopyFormula != null) { JazveMotion.hapticTap(view); onCopyFormula.run(); } });
        eqBox.addView(eq, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams eqLp = v.margin(9);
        card.addView(eqBox, eqLp);

        // variables is tested with isEmpty, so it must be non-null. The legend's symbol pills take
        // tintBg as fill and tintFg as ink.
        if (!formula.variables.isEmpty()) {
            LinearLayout vars = buildVariablesLegend(
                    context, v, theme, formula.variables, tintBg, tintFg, ink);
            card.addView(vars, v.margin(8));
        }

        // examTip must be non-null for the isEmpty check; an empty tip adds no view.
        if (!formula.examTip.isEmpty()) {
            TextView tip = v.text(isolateLtrRuns(formula.examTip), 11f, true);
            tip.setTextColor(theme.dark ? 0xFFFFD085 : 0xFF7D4B00);
            tip.setTextDirection(View.TEXT_DIRECTION_RTL);
            tip.setGravity(Gravity.RIGHT);
            JazveIcon.setStartIcon(tip, JazveIcon.Kind.EMOJI_IDEA,
                    theme.dark ? 0xFFFFD085 : 0xFFB86B00, 14, 5);
            tip.setBackground(pillShape(v, theme.dark ? 0xFF282319 : 0xFFFFF5DF, 0, 10));
            tip.setPadding(v.dp(9), v.dp(7), v.dp(9), v.dp(7));
            card.addView(tip, v.margin(7));
        }

        // The actions sit in a HorizontalScrollView, so up to four chips stay on one line and
        // scroll instead of wrapping.
        android.widget.HorizontalScrollView chipScroll = new android.widget.HorizontalScrollView(context);
        chipScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout actions = v.row();
        actions.setGravity(Gravity.CENTER_VERTICAL);
        if (onAddToSheet != null) {
            TextView addBtn = v.text("\u0627\u0641\u0632\u0648\u062F\u0646 \u0628\u0647 \u062A\u062E\u062A\u0647/\u062C\u0632\u0648\u0647", 11.2f, true);
            addBtn.setTextColor(theme.dark ? theme.accent : 0xFFC3491B);
            JazveIcon.setStartIcon(addBtn, JazveIcon.Kind.DOC_PLUS,
                    theme.dark ? theme.accent : 0xFFC3491B, 14, 5);
            addBtn.setBackground(SketchSurface.amberActive(context, theme, 10, 61));
            addBtn.setPadding(v.dp(10), v.dp(6), v.dp(10), v.dp(6));
            addBtn.setOnClickListener(view -> onAddToSheet.run());
            LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(-2, -2);
            alp.setMarginEnd(v.dp(6));
            actions.addView(addBtn, alp);
        }
        // A negative solverTab hides the solver chip even when onOpenSolver is given.
        if (formula.solverTab >= 0 && onOpenSolver != null) {
            TextView solveBtn = v.text("\u0645\u062D\u0627\u0633\u0628\u0647 \u0639\u062F\u062F\u06CC", 11.2f, true);
            solveBtn.setTextColor(tintFg);
            JazveIcon.setStartIcon(solveBtn, JazveIcon.Kind.FORMULA_FX, tintFg, 14, 5);
            solveBtn.setBackground(pillShape(v, tintBg, 0, 10));
            solveBtn.setPadding(v.dp(10), v.dp(6), v.dp(10), v.dp(6));
            solveBtn.setOnClickListener(view -> onOpenSolver.run());
            LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-2, -2);
            slp.setMarginEnd(v.dp(6));
            actions.addView(solveBtn, slp);
        }
        // The copy chip is always shown; with a null onCopyFormula a tap does nothing.
        TextView actionBtn = v.text("\u06A9\u067E\u06CC \u0641\u0631\u0645\u0648\u0644", 11.2f, true);
        actionBtn.setTextColor(ink);
        JazveIcon.setStartIcon(actionBtn, JazveIcon.Kind.COPY_DOC, ink, 14, 5);
        actionBtn.setBackground(SketchSurface.card(context, theme, 10, 62));
        actionBtn.setPadding(v.dp(10), v.dp(6), v.dp(10), v.dp(6));
        actionBtn.setOnClickListener(view -> { if (onCopyFormula != null) onCopyFormula.run(); });
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-2, -2);
        clp.setMarginEnd(v.dp(6));
        actions.addView(actionBtn, clp);
        // Only formulas marked custom can show a delete chip.
        if (formula.custom && onDeleteFormula != null) {
            TextView delBtn = v.text("\u062D\u0630\u0641", 11f, true);
            delBtn.setTextColor(theme.danger);
            JazveIcon.setStartIcon(delBtn, JazveIcon.Kind.DELETE, theme.danger, 13, 4);
            delBtn.setBackground(pillShape(v, theme.dark ? 0xFF2B1C1C : 0xFFFDEEEE, 0, 10));
            delBtn.setPadding(v.dp(9), v.dp(6), v.dp(9), v.dp(6));
            delBtn.setOnClickListener(view -> onDeleteFormula.run());
            actions.addView(delBtn);
        }
        chipScroll.addView(actions);
        card.addView(chipScroll, v.margin(9));
        return card;
    }

    /**
     * Single-line input whose layout, text direction and gravity are all LTR, so digits and units
     * keep their typed order inside the RTL dialog. When numeric is set, the input type is text
     * with the visible-password variation rather than a number class, so letters, units and signs
     * can still be typed. A null onDone leaves the default IME action and adds no editor listener;
     * otherwise done or go runs it.
     */
    static EditText createFieldInput(
            JazveViews v,
            JazveTheme theme,
            String hint,
            boolean numeric,
            Runnable onDone) {
        EditText input = new EditText(v.context);
        input.setHint(hint);
        input.setHintTextColor(theme.dark ? 0xFF6B7F89 : 0xFF98A8B2);
        input.setTextColor(theme.ink);
        input.setTextSize(14.5f);
        input.setSingleLine(true);
        input.setMinHeight(v.dp(46));
        input.setPadding(v.dp(13), v.dp(10), v.dp(13), v.dp(10));
        int fillF = theme.dark ? 0xFF1A2328 : 0xFFFFFBF2;
        int strokeF = theme.dark ? 0xFF28363E : 0xFFD9CDB8;
        input.setBackground(pillShape(v, fillF, strokeF, 12));
        input.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        input.setTextDirection(View.TEXT_DIRECTION_LTR);
        input.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        if (numeric) {
            input.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }
        if (onDone != null) {
            input.setImeOptions(EditorInfo.IME_ACTION_DONE);
            input.setOnEditorActionListener((view, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                    onDone.run();
                    return true;
                }
                return false;
            });
        }
        return input;
    }

    /**
     * Plain padded card that ResultCardHolder and buildHistoryList use as their container.
     */
    static LinearLayout buildCleanCard(JazveViews v, JazveTheme theme) {
        LinearLayout box = v.column();
        box.setBackground(SketchSurface.card(v.context, theme, 16, 420));
        box.setPadding(v.dp(15), v.dp(15), v.dp(15), v.dp(15));
        return box;
    }

    /**
     * Appends a label and its input to parent and returns the input. decimal is passed on as
     * createFieldInput's numeric flag, and onDone is wired to this input.
     */
    static EditText addSingleField(
            JazveViews v, JazveTheme theme, LinearLayout parent,
            String label, String hint, boolean decimal, int topMargin, Runnable onDone) {
        TextView title = v.text(isolateLtrRuns(label), 12.2f, true);
        title.setTextColor(theme.muted);
        title.setTextDirection(View.TEXT_DIRECTION_RTL);
        title.setGravity(Gravity.RIGHT);
        parent.addView(title, v.margin(topMargin));
        EditText input = createFieldInput(v, theme, hint, decimal, onDone);
        parent.addView(input, v.margin(5));
        return input;
    }

    /**
     * Appends two labelled inputs side by side and returns them in {left, right} order. Only the
     * right input gets onDone, so the left input has no editor listener.
     */
    static EditText[] addFieldPair(
            JazveViews v, JazveTheme theme, LinearLayout parent,
            String left, String leftHint, String right, String rightHint,
            boolean decimal, int topMargin, Runnable onDone) {
        LinearLayout row = v.row();
        LinearLayout leftCol = v.column();
        TextView leftTitle = v.text(isolateLtrRuns(left), 12f, true);
        leftTitle.setTextColor(theme.muted);
        leftTitle.setTextDirection(View.TEXT_DIRECTION_RTL);
        leftTitle.setGravity(Gravity.RIGHT);
        EditText leftInput = createFieldInput(v, theme, leftHint, decimal, null);
        leftCol.addView(leftTitle);
        leftCol.addView(leftInput, v.margin(5));

        LinearLayout rightCol = v.column();
        TextView rightTitle = v.text(isolateLtrRuns(right), 12f, true);
        rightTitle.setTextColor(theme.muted);
        rightTitle.setTextDirection(View.TEXT_DIRECTION_RTL);
        rightTitle.setGravity(Gravity.RIGHT);
        EditText rightInput = createFieldInput(v, theme, rightHint, decimal, onDone);
        rightCol.addView(rightTitle);
        rightCol.addView(rightInput, v.margin(5));

        // In an RTL parent the first column sits at the reading start (right).
        LinearLayout.LayoutParams heavy = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        // Both columns have weight 1 and split the row evenly; only the second has a 10 start
        // margin, which forms the gap.
        LinearLayout.LayoutParams light = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        light.setMarginStart(v.dp(10));
        row.addView(leftCol, heavy);
        row.addView(rightCol, light);
        parent.addView(row, v.margin(topMargin));
        return new EditText[] { leftInput, rightInput };
    }

    /**
     * Draws segmented tabs with the active index highlighted. A tap calls onChange with its index
     * but restyles nothing here, so the caller must rebuild the bar with the new active index.
     * With 4 or more labels the text shrinks from 12 to 10.8. An active value outside 0 to
     * labels.length - 1 leaves every segment unselected.
     */
    static void addSegmentBar(
            JazveViews v, JazveTheme theme, LinearLayout parent,
            String[] labels, int active, IntConsumer onChange) {
        LinearLayout bar = v.row();
        int segFill = theme.dark ? 0xFF182126 : 0xFFF2EAD9;
        int segStroke = theme.dark ? 0xFF27343C : 0xFFD9CDB8;
        bar.setBackground(pillShape(v, segFill, segStroke, 13));
        bar.setPadding(v.dp(3), v.dp(3), v.dp(3), v.dp(3));
        int activeInk = theme.dark ? theme.accent : 0xFFC3491B;
        for (int i = 0; i < labels.length; i++) {
            boolean selected = i == active;
            TextView chip = v.text(labels[i], labels.length >= 4 ? 10.8f : 12f, selected);
            chip.setGravity(Gravity.CENTER);
            chip.setPadding(v.dp(6), v.dp(9), v.dp(6), v.dp(9));
            if (selected) {
                chip.setBackground(SketchSurface.amberActive(v.context, theme, 10, i + 440));
                chip.setTextColor(activeInk);
            } else {
                chip.setBackground(null);
                chip.setTextColor(theme.muted);
            }
            final int index = i;
            chip.setOnClickListener(view -> onChange.accept(index));
            bar.addView(chip, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        parent.addView(bar, v.margin(2));
    }

    /**
     * labels and actions are paired by index, so actions needs at least labels.length entries or
     * building throws ArrayIndexOutOfBoundsException.
     */
    static void addPresets(
            JazveViews v, JazveTheme theme, LinearLayout parent,
            String[] labels, Runnable[] actions) {
        android.widget.HorizontalScrollView scroll = new android.widget.HorizontalScrollView(v.context);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = v.row();
        TextView hint = v.text("\u0645\u062B\u0627\u0644:", 11.2f, true);
        hint.setTextColor(theme.muted);
        LinearLayout.LayoutParams hintLp = new LinearLayout.LayoutParams(-2, -2);
        hintLp.setMarginEnd(v.dp(6));
        row.addView(hint, hintLp);
        for (int i = 0; i < labels.length; i++) {
            // Copied to a final local, so each chip's lambda captures its own action.
            final Runnable action = actions[i];
            TextView chip = v.text(isolateLtrRuns(labels[i]), 11.5f, true);
            chip.setTextColor(theme.accentText);
            chip.setBackground(pillShape(v, theme.tint, 0, 14));
            chip.setPadding(v.dp(11), v.dp(6), v.dp(11), v.dp(6));
            chip.setOnClickListener(view -> action.run());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.setMarginEnd(v.dp(6));
            row.addView(chip, lp);
        }
        scroll.addView(row);
        parent.addView(scroll, v.margin(12));
    }

    /**
     * A wide primary button that runs solve, followed by an optional reset. Reset empties each
     * watched input and does not call solve itself.
     */
    static void addActionRow(
            JazveViews v, JazveTheme theme, LinearLayout parent,
            String label, Runnable solve, EditText... watched) {
        LinearLayout row = v.row();
        TextView primary = v.text(label, 14.5f, true);
        primary.setTextColor(theme.onAccent);
        primary.setGravity(Gravity.CENTER);
        primary.setMinHeight(v.dp(48));
        primary.setBackground(pillShape(v, theme.accent, 0, 13));
        primary.setPadding(v.dp(16), v.dp(12), v.dp(16), v.dp(12));
        primary.setOnClickListener(view -> solve.run());
        row.addView(primary, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        // The null check covers an explicit null passed for the varargs array; with no inputs the
        // reset button is left out.
        if (watched != null && watched.length > 0) {
            TextView reset = v.text("\u067E\u0627\u06A9 \u06A9\u0631\u062F\u0646", 12.5f, true);
            reset.setTextColor(theme.muted);
            reset.setGravity(Gravity.CENTER);
            reset.setPadding(v.dp(14), v.dp(12), v.dp(14), v.dp(12));
            reset.setOnClickListener(view -> {
                for (EditText input : watched) {
                    if (input != null) {
                        input.setText("");
                    }
                }
            });
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rlp.setMarginStart(v.dp(6));
            row.addView(reset, rlp);
        }
        parent.addView(row, v.margin(14));
    }

    /** Lists recent results; tapping one hands it to the sink, the clear action empties the list. */
    static void buildHistoryList(
            JazveViews v, JazveTheme theme, LinearLayout parent,
            List<ChemistryCalculatorEngine.CalcResult> history, ResultSink onPick, Runnable onCleared) {
        // An empty list shows a placeholder with a no-op action and returns, so onPick and
        // onCleared go unused.
        if (history.isEmpty()) {
            parent.addView(v.empty("\u062a\u0627\u0631\u06cc\u062e\u0686\u0647 \u0645\u062d\u0627\u0633\u0628\u0627\u062a \u062e\u0627\u0644\u06cc \u0627\u0633\u062a",
                    "\u0646\u062a\u0627\u06cc\u062c \u0645\u062d\u0627\u0633\u0628\u0627\u062a \u0634\u0645\u0627 \u0628\u0647 \u0635\u0648\u0631\u062a \u062e\u0648\u062f\u06a9\u0627\u0631 \u0627\u06cc\u0646\u062c\u0627 \u062b\u0628\u062a \u0645\u06cc \u0634\u0648\u062f.",
                    null, () -> {}));
            return;
        }
        LinearLayout box = buildCleanCard(v, theme);
        LinearLayout head = v.row();
        // The heading shows the current entry count in brackets.
        TextView title = v.text("\u0645\u062d\u0627\u0633\u0628\u0627\u062a \u0627\u062e\u06cc\u0631 (" + history.size()
                + ")", 12.8f, true);
        title.setTextColor(theme.muted);
        title.setTextDirection(View.TEXT_DIRECTION_RTL);
        title.setGravity(Gravity.RIGHT);
        head.addView(title, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView clearAll = v.text("\u067e\u0627\u06a9 \u06a9\u0631\u062f\u0646 \u0647\u0645\u0647", 11.8f, true);
        clearAll.setTextColor(theme.danger);
        clearAll.setPadding(v.dp(8), v.dp(4), v.dp(8), v.dp(4));
        // Clears the caller's list in place (the same list a ResultCardHolder adds to), then
        // onCleared lets the caller rebuild. This method does not remove the rows it has already
        // drawn.
        clearAll.setOnClickListener(view -> {
            history.clear();
            onCleared.run();
        });
        head.addView(clearAll);
        box.addView(head);
        // Rows follow list order; since ResultCardHolder inserts at index 0, the newest result
        // comes first.
        for (ChemistryCalculatorEngine.CalcResult result : history) {
            LinearLayout item = v.column();
            item.setPadding(v.dp(12), v.dp(10), v.dp(12), v.dp(10));
            item.setBackground(pillShape(v, theme.dark ? 0xFF1A2328 : 0xFFF4F7F9, 0, 12));
            // Headlines without Persian are shown LTR and left-aligned as is; Persian ones get
            // isolated runs, RTL direction and right alignment.
            boolean ltr = !hasPersian(result.headline);
            String headline = result.headline;
            if (!ltr) {
                headline = isolateLtrRuns(headline);
            }
            TextView headView = v.text(headline, 13.5f, true);
            headView.setTextColor(theme.accentText);
            headView.setTextDirection(ltr ? View.TEXT_DIRECTION_LTR : View.TEXT_DIRECTION_RTL);
            headView.setGravity(ltr ? Gravity.LEFT : Gravity.RIGHT);
            item.addView(headView);
            if (!result.formulaNote.isEmpty()) {
                TextView note = v.text(isolateLtrRuns(result.formulaNote), 11f, false);
                note.setTextColor(theme.muted);
                // The note's direction and alignment follow hasPersian on the raw note, while the
                // shown text has its LTR runs isolated.
                note.setTextDirection(hasPersian(result.formulaNote)
                        ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
                note.setGravity(hasPersian(result.formulaNote) ? Gravity.RIGHT : Gravity.LEFT);
                item.addView(note, v.margin(3));
            }
            // The picked result goes to onPick unchanged; passing a ResultCardHolder's sink
            // redraws it in the result card.
            item.setOnClickListener(view -> onPick.accept(result));
            box.addView(item, v.margin(8));
        }
        parent.addView(box);
    }

    /**
     * Receives a CalcResult. ResultCardHolder.sink implements it to draw results, and
     * buildHistoryList calls one when a row is tapped.
     */
    interface ResultSink {
        void accept(ChemistryCalculatorEngine.CalcResult result);
    }

    /**
     * Owns a result card that starts GONE and the sink that fills it. The header, hero area,
     * details list and note view are built once, and each sink call clears the hero and details
     * and redraws them from the result. Successful results are also pushed to the front of history
     * when a list is given.
     */
    static final class ResultCardHolder {
        final LinearLayout card;
        final ResultSink sink;
        ResultCardHolder(Context context, JazveViews v, JazveTheme theme, ScrollView scroll,
                         List<ChemistryCalculatorEngine.CalcResult> history, String copyTitle) {
            // Variant without the add-to-sheet action, so that button stays GONE.
            this(context, v, theme, scroll, history, copyTitle, null);
        }

        ResultCardHolder(Context context, JazveViews v, JazveTheme theme, ScrollView scroll,
                         List<ChemistryCalculatorEngine.CalcResult> history, String copyTitle,
                         Consumer<String> onAddToSheet) {
            card = buildCleanCard(v, theme);
            card.setVisibility(View.GONE);

            int amberInk = theme.dark ? theme.accent : 0xFFC3491B;
            LinearLayout head = v.row();
            TextView title = v.text("\u0646\u062A\u06CC\u062C\u0647 \u0645\u062D\u0627\u0633\u0628\u0647", 12.5f, true);
            title.setTextColor(theme.accentText);
            JazveIcon.setStartIcon(title, JazveIcon.Kind.CHECK, theme.accentText, 14, 4);
            title.setTextDirection(View.TEXT_DIRECTION_RTL);
            title.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            head.addView(title, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            // One-element array, so the click lambda sees the note the sink writes. It stays ""
            // until a successful result, and the click ignores an empty note.
            String[] noteText = {""};
            TextView addBtn = v.text("\u062F\u0631\u062C \u062F\u0631 \u062C\u0632\u0648\u0647", 11.2f, true);
            addBtn.setTextColor(amberInk);
            JazveIcon.setStartIcon(addBtn, JazveIcon.Kind.DOC_PLUS, amberInk, 13, 4);
            addBtn.setBackground(SketchSurface.amberActive(context, theme, 10, 460));
            addBtn.setPadding(v.dp(10), v.dp(5), v.dp(10), v.dp(5));
            addBtn.setVisibility(onAddToSheet != null ? View.VISIBLE : View.GONE);
            addBtn.setOnClickListener(view -> {
                if (onAddToSheet != null && !noteText[0].isEmpty()) {
                    onAddToSheet.accept(noteText[0]);
                }
            });
            LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(-2, -2);
            alp.setMarginEnd(v.dp(6));
            head.addView(addBtn, alp);

            // Same pattern for the clipboard text: a tap before any successful result, or after a
            // failure, returns early and copies nothing.
            String[] copyPayload = {""};
            TextView copy = v.text("\u06A9\u067E\u06CC", 11.5f, true);
            copy.setTextColor(theme.accentText);
            JazveIcon.setStartIcon(copy, JazveIcon.Kind.COPY_DOC, theme.accentText, 13, 4);
            copy.setBackground(pillShape(v, theme.tint, 0, 11));
            copy.setPadding(v.dp(10), v.dp(5), v.dp(10), v.dp(5));
            copy.setOnClickListener(view -> {
                if (copyPayload[0].isEmpty()) {
                    return;
                }
                ClipboardManager clipboard = (ClipboardManager)
                        context.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    // copyTitle is used as the clip's label; the toast is shown whether or not a
                    // clipboard service was returned.
                    clipboard.setPrimaryClip(ClipData.newPlainText(copyTitle, copyPayload[0]));
                }
                Toast.makeText(context, "\u0646\u062A\u06CC\u062C\u0647 \u062F\u0631 \u06A9\u0644\u06CC\u067E\u200C\u0628\u0648\u0631\u062F \u06A9\u067E\u06CC \u0634\u062F.", Toast.LENGTH_SHORT).show();
            });
            head.addView(copy, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            LinearLayout resultBox = v.column();
            LinearLayout details = v.column();
            TextView meta = v.text("", 11.3f, false);
            meta.setTextColor(theme.muted);
            meta.setPadding(v.dp(11), v.dp(8), v.dp(11), v.dp(8));
            meta.setBackground(pillShape(v, theme.dark ? 0xFF182126 : 0xFFFFF5DF, 0, 10));

            card.addView(head);
            card.addView(resultBox, v.margin(10));
            card.addView(details, v.margin(10));
            card.addView(meta, v.margin(12));

            // Each call shows the card and empties the hero and details before redrawing, so old
            // rows never pile up.
            sink = result -> {
                card.setVisibility(View.VISIBLE);
                resultBox.removeAllViews();
                details.removeAllViews();
                if (result.ok) {
                    card.setBackground(SketchSurface.card(context, theme, 16, 461));
                    title.setTextColor(theme.accentText);
                    copy.setVisibility(View.VISIBLE);
                    addBtn.setVisibility(onAddToSheet != null ? View.VISIBLE : View.GONE);
                    // fullCopyText is what the copy button puts on the clipboard for this result.
                    copyPayload[0] = result.fullCopyText();
                    // The sheet note is the trimmed formulaNote, an arrow and the headline, or
                    // just the headline when the note is null or blank. Note "n = m / M" with
                    // headline "n = 0.5 mol" gives "n = m / M → n = 0.5 mol".
                    noteText[0] = result.formulaNote == null || result.formulaNote.trim().isEmpty()
                            ? result.headline
                            : result.formulaNote.trim() + " \u2192 " + result.headline;
                    // renderHero always sets the title text, which undoes the error title left by
                    // an earlier failure.
                    renderHero(v, theme, resultBox, title, result.headline);
                    renderDetailsTable(v, theme, details, result.details);
                    // A Persian note is right-aligned RTL with isolated runs; a Latin-only note is
                    // centred LTR as is.
                    if (result.formulaNote != null && !result.formulaNote.trim().isEmpty()) {
                        meta.setVisibility(View.VISIBLE);
                        String note = result.formulaNote.trim();
                        if (hasPersian(note)) {
                            meta.setTextDirection(View.TEXT_DIRECTION_RTL);
                            meta.setGravity(Gravity.RIGHT);
                            meta.setText(isolateLtrRuns(note));
                        } else {
                            meta.setTextDirection(View.TEXT_DIRECTION_LTR);
                            meta.setGravity(Gravity.CENTER);
                            meta.setText(note);
                        }
                    } else {
                        meta.setVisibility(View.GONE);
                    }
                    // A result is added only when the list is empty or its headline differs from
                    // entry 0, so repeating the same calculation adds nothing. At most 20 are
                    // kept: with 20 entries a new headline makes 21, and the oldest at index 20 is
                    // dropped.
                    if (history != null) {
                        if (history.isEmpty() || !history.get(0).headline.equals(result.headline)) {
                            history.add(0, result);
                            if (history.size() > 20) {
                                history.remove(history.size() - 1);
                            }
                        }
                    }
                } else {
                    // Error path: a dashed danger border, an error title, no copy or add actions
                    // and empty payloads, so the buttons cannot act on the last good result.
                    card.setBackground(SketchSurface.dashed(
                            context, theme.surface, theme.danger, 16));
                    title.setText("\u0628\u0631\u0631\u0633\u06CC \u0648\u0631\u0648\u062F\u06CC");
                    title.setTextColor(theme.danger);
                    copy.setVisibility(View.GONE);
                    addBtn.setVisibility(View.GONE);
                    copyPayload[0] = "";
                    noteText[0] = "";
                    LinearLayout errBox = v.column();
                    errBox.setBackground(pillShape(v,
                            JazveTheme.mix(theme.surface, theme.danger, 0.09), 0, 12));
                    errBox.setPadding(v.dp(12), v.dp(11), v.dp(12), v.dp(11));
                    TextView msg = v.text(isolateLtrRuns(result.headline), 13.5f, true);
                    msg.setTextColor(theme.danger);
                    msg.setTextDirection(View.TEXT_DIRECTION_RTL);
                    msg.setGravity(Gravity.RIGHT);
                    errBox.addView(msg);
                    resultBox.addView(errBox);
                    // Details are hidden here; renderDetailsTable makes them visible again on the
                    // next success that has details.
                    details.setVisibility(View.GONE);
                    meta.setVisibility(View.GONE);
                }
                // Posted so the scroll runs after layout has placed the card. It targets v.dp(12)
                // above the card's top, clamped at 0.
                if (scroll != null) {
                    scroll.post(() -> scroll.smoothScrollTo(0,
                            Math.max(0, card.getTop() - v.dp(12))));
                }
            };
        }

        /** Renders "Name = value | Name = value | Name = value" as tidy aligned cells, otherwise one hero value. */
        private static void renderHero(JazveViews v, JazveTheme theme, LinearLayout box,
                                       TextView title, String headline) {
            String text = headline == null ? "" : headline.trim();
            // Cells split on "|" with whitespace on both sides, so "a|b" stays one cell. Two or
            // three cells give the grid, while one or four and more fall through to the single
            // hero.
            String[] cells = text.split("\\s+\\|\\s+");
            int heroBg = theme.dark ? 0xFF15292E : 0xFFFDF0CA;
            if (cells.length >= 2 && cells.length <= 3) {
                title.setText("\u0646\u062A\u06CC\u062C\u0647 \u0645\u062D\u0627\u0633\u0628\u0647");
                LinearLayout gridRow = v.row();
                // The grid is forced LTR, so cells read left to right in headline order even
                // inside the RTL dialog.
                gridRow.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                for (int i = 0; i < cells.length; i++) {
                    LinearLayout cell = v.column();
                    cell.setBackground(pillShape(v, heroBg, 0, 13));
                    cell.setPadding(v.dp(10), v.dp(11), v.dp(10), v.dp(11));
                    cell.setGravity(Gravity.CENTER);
                    String raw = cells[i].trim();
                    int eqIdx = raw.indexOf('=');
                    // A cell splits into label and value only when "=" is neither the first nor
                    // the last char. "c = 0.5 M" gives label "c" and value "0.5 M", while "= 5" or
                    // "x =" is shown whole.
                    if (eqIdx > 0 && eqIdx < raw.length() - 1) {
                        String label = raw.substring(0, eqIdx).trim();
                        String value = raw.substring(eqIdx + 1).trim();
                        TextView labelView = v.text(isolateLtrRuns(label), 11.2f, true);
                        labelView.setTextColor(theme.muted);
                        labelView.setGravity(Gravity.CENTER);
                        // Values use 13.5 with three cells and 15.5 with two; they are selectable
                        // so users can copy a single number.
                        TextView valueView = v.text(value, cells.length == 3 ? 13.5f : 15.5f, true);
                        valueView.setTextColor(theme.accentText);
                        valueView.setTextDirection(hasPersian(value)
                                ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
                        valueView.setGravity(Gravity.CENTER);
                        valueView.setTextIsSelectable(true);
                        cell.addView(labelView);
                        cell.addView(valueView, v.margin(3));
                    } else {
                        TextView valueView = v.text(isolateLtrRuns(raw), 14f, true);
                        valueView.setTextColor(theme.accentText);
                        valueView.setGravity(Gravity.CENTER);
                        valueView.setTextIsSelectable(true);
                        cell.addView(valueView);
                    }
                    LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                            0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
                    if (i > 0) {
                        clp.setMarginStart(v.dp(8));
                    }
                    gridRow.addView(cell, clp);
                }
                box.addView(gridRow);
                return;
            }
            // For Persian text, a leading run of Persian letters and spaces, followed by colons or
            // spaces and then a Latin letter, digit, "|" or listed Greek letter, is moved into the
            // card title. The remainder is shown only when it has no Persian; otherwise the title
            // falls back to the default text and the full text is kept.
            if (hasPersian(text)) {
                Matcher titleMatch = Pattern.compile(
                        "^([\\u0600-\\u06FF\\s]+?)(?:[:\\s]+)(?=[A-Za-z0-9|\u0394\u03c3\u03bb])").matcher(text);
                if (titleMatch.find()) {
                    String extractedTitle = titleMatch.group(1).trim();
                    String rest = text.substring(titleMatch.end()).trim();
                    if (!extractedTitle.isEmpty() && !rest.isEmpty() && !hasPersian(rest)) {
                        title.setText(extractedTitle);
                        text = rest;
                    } else {
                        title.setText("\u0646\u062A\u06CC\u062C\u0647 \u0645\u062D\u0627\u0633\u0628\u0647");
                    }
                } else {
                    title.setText("\u0646\u062A\u06CC\u062C\u0647 \u0645\u062D\u0627\u0633\u0628\u0647");
                }
            } else {
                title.setText("\u0646\u062A\u06CC\u062C\u0647 \u0645\u062D\u0627\u0633\u0628\u0647");
            }
            LinearLayout hero = v.column();
            hero.setBackground(pillShape(v, heroBg, 0, 14));
            hero.setPadding(v.dp(14), v.dp(14), v.dp(14), v.dp(14));
            // Answers longer than 38 chars use 15 instead of 17.5. Persian text gets isolated runs
            // and RTL direction, and Latin-only text is shown as is, LTR.
            TextView answer = v.text(
                    hasPersian(text) ? isolateLtrRuns(text) : text,
                    text.length() > 38 ? 15f : 17.5f, true);
            answer.setTextColor(theme.accentText);
            answer.setTextDirection(hasPersian(text) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
            answer.setGravity(Gravity.CENTER);
            answer.setTextIsSelectable(true);
            hero.addView(answer);
            box.addView(hero);
        }

        /** Turns compact solver steps into scannable rows instead of one dense paragraph. */
        private static void renderDetailsTable(JazveViews v, JazveTheme theme, LinearLayout details,
                                               String detailsText) {
            // Null or blank details hide the section entirely; otherwise it is made visible again
            // after an earlier error hid it.
            if (detailsText == null || detailsText.trim().isEmpty()) {
                details.setVisibility(View.GONE);
                return;
            }
            details.setVisibility(View.VISIBLE);
            String[] lines = detailsText.split("\\n");
            int rendered = 0;
            for (String rawLine : lines) {
                String line = rawLine.trim();
                if (line.isEmpty()) {
                    continue;
                }
                // A leading bullet is stripped, and a line that held only a bullet is skipped by
                // the second empty check.
                if (line.startsWith("\u2022")) {
                    line = line.substring(1).trim();
                }
                if (line.isEmpty()) {
                    continue;
                }
                // A Latin-only line containing "|" becomes a row of equal-width LTR cells; "V | n
                // | c" gives three. The first rendered row gets margin 2 and later ones 8, and
                // grid rows never get a divider.
                if (!hasPersian(line) && line.contains("|")) {
                    String[] cells = line.split("\\s*\\|\\s*");
                    LinearLayout gridRow = v.row();
                    gridRow.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                    int cellBg = theme.dark ? 0xFF1A2328 : 0xFFF4F7F9;
                    for (int i = 0; i < cells.length; i++) {
                        TextView cell = v.text(cells[i].trim(), 11.5f, true);
                        cell.setTextColor(theme.ink);
                        cell.setTextDirection(View.TEXT_DIRECTION_LTR);
                        cell.setGravity(Gravity.CENTER);
                        cell.setBackground(pillShape(v, cellBg, 0, 9));
                        cell.setPadding(v.dp(6), v.dp(7), v.dp(6), v.dp(7));
                        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                        if (i > 0) {
                            clp.setMarginStart(v.dp(6));
                        }
                        gridRow.addView(cell, clp);
                    }
                    details.addView(gridRow, v.margin(rendered == 0 ? 2 : 8));
                    rendered++;
                    continue;
                }
                // Dividers go between rows only, so there is never one above the first row.
                if (rendered > 0) {
                    View divider = new View(v.context);
                    divider.setBackgroundColor(theme.dark ? 0xFF222E34 : 0xFFEEF2F5);
                    details.addView(divider, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, v.dp(1))));
                }
                int colon = line.indexOf(':');
                // A label-value row needs a colon that is not first, not last and at an index
                // below 46. "Moles: 0.25 mol" gives label "Moles" and value "0.25 mol", while a
                // colon at index 50 leaves the line as a plain paragraph.
                if (colon > 0 && colon < line.length() - 1 && colon < 46) {
                    String label = line.substring(0, colon).trim();
                    String value = line.substring(colon + 1).trim();
                    LinearLayout row = v.row();
                    row.setPadding(v.dp(2), v.dp(9), v.dp(2), v.dp(9));
                    TextView labelView = v.text(isolateLtrRuns(label), 12.2f, false);
                    labelView.setTextColor(theme.muted);
                    labelView.setTextDirection(View.TEXT_DIRECTION_RTL);
                    labelView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

                    // A Latin-only value is shown as is in LTR; a Persian value gets isolated runs
                    // and RTL, but both stay left-aligned.
                    boolean valueLtr = !hasPersian(value);
                    String renderedValue = valueLtr ? value : isolateLtrRuns(value);
                    TextView valueView = v.text(renderedValue, 12.8f, true);
                    valueView.setTextColor(theme.ink);
                    valueView.setTextDirection(valueLtr
                            ? View.TEXT_DIRECTION_LTR : View.TEXT_DIRECTION_RTL);
                    valueView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    valueView.setTextIsSelectable(true);

                    // Weights of 0.95 and 1.05 give the value column slightly more width than the
                    // label.
                    LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(
                            0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.95f);
                    labelLp.setMarginEnd(v.dp(8));
                    LinearLayout.LayoutParams valueLp = new LinearLayout.LayoutParams(
                            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.05f);
                    row.addView(labelView, labelLp);
                    row.addView(valueView, valueLp);
                    details.addView(row);
                    rendered++;
                    continue;
                }

                // Any other line becomes one selectable paragraph, LTR and left-aligned unless it
                // has Persian.
                boolean ltr = !hasPersian(line);
                String rendered2 = ltr ? line : isolateLtrRuns(line);
                TextView row = v.text(rendered2, 12.8f, false);
                row.setTextColor(theme.ink);
                row.setTextDirection(ltr ? View.TEXT_DIRECTION_LTR : View.TEXT_DIRECTION_RTL);
                row.setGravity(ltr ? Gravity.LEFT : Gravity.RIGHT);
                row.setLineSpacing(v.dp(3), 1.05f);
                row.setPadding(v.dp(2), v.dp(8), v.dp(2), v.dp(8));
                row.setTextIsSelectable(true);
                details.addView(row);
                rendered++;
            }
        }
    }

    /**
     * Installs a filled root as the dialog's full-screen content, sets RTL layout and the page
     * colour, configures the window and shows the dialog. The page colour is theme.background in
     * the dark theme and a fixed colour in the light one, and is reused for the window background
     * and both system bars.
     */
    static void finalizeDialog(Dialog dialog, LinearLayout root, JazveTheme theme) {
        int pageBg = theme.dark ? theme.background : 0xFFFFF8EE;
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setBackgroundColor(pageBg);
        // Content is drawn edge-to-edge, so the root pads itself for status/nav insets.
        JazveDialogs.applySafeInsets(root, 0, 0, 0, 0, true, true);
        dialog.setContentView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Window window = dialog.getWindow();
        if (window != null) {
            // setDecorFitsSystemWindows exists only from API 30 (R); older versions skip this
            // call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.setDecorFitsSystemWindows(false);
            }
            // ADJUST_RESIZE shrinks the window when the keyboard opens, so the inputs near the
            // bottom can still be scrolled into view.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawable(new ColorDrawable(pageBg));
            window.setStatusBarColor(pageBg);
            window.setNavigationBarColor(pageBg);
            // The light theme sets the light status and navigation bar flags, which ask for dark
            // icons on the light page colour; the dark theme clears all flags with 0.
            window.getDecorView().setSystemUiVisibility(theme.dark ? 0
                    : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
        dialog.show();
        // Insets are requested again after show, when the root is attached to the dialog's window
        // and can receive them.
        root.requestApplyInsets();
    }
}
