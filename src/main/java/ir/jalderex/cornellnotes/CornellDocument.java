/*
 * Turns a JSON note into one HTML page, either read-only or carrying in-place editing markup. The
 * public overloads build a stylesheet from embedded fonts, notes.css, theme overrides and an
 * optional handwriting font, then all lead to the four-argument private render. That render keeps
 * the Context in a thread-local while renderInternal runs. renderEditable also fills thread-local
 * edit state, so deep rendering helpers can emit data-ep and data-raw attributes without extra
 * parameters. Every thread-local is removed in a finally block, so a reused thread starts clean.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.IdentityHashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CornellDocument {
    /**
     * Matches a parenthesised run of 2 to 41 characters that begins with a Latin letter, such as
     * "(DNA)".
     */
    private static final Pattern PARENTHETICAL_TERM =
            Pattern.compile("\\(([A-Za-z][A-Za-z0-9 ./+-]{1,40})\\)");
    /**
     * Edit state is filled only by renderEditable; an unset value reads as off.
     */
    private static final ThreadLocal<Boolean> EDIT_MODE = new ThreadLocal<>();
    private static final ThreadLocal<Context> RENDER_CONTEXT = new ThreadLocal<>();
    /**
     * Both null and -1 mean there is no current section, and then noteEpAttr emits nothing.
     */
    private static final ThreadLocal<Integer> EDIT_SEC_IDX = new ThreadLocal<>();
    /**
     * The maps are keyed by object identity, not equals, so two items with identical content still
     * keep their own original array positions.
     */
    private static final ThreadLocal<IdentityHashMap<JSONObject, Integer>> EDIT_NOTE_INDEX =
            new ThreadLocal<>();
    private static final ThreadLocal<IdentityHashMap<JSONObject, Integer>> EDIT_QUIZ_INDEX =
            new ThreadLocal<>();
    private static final ThreadLocal<IdentityHashMap<JSONObject, Integer>> EDIT_GLOSS_INDEX =
            new ThreadLocal<>();
    /**
     * The optional second dollar on each side accepts $x$, $$x$$ and mismatched pairs, with at
     * most 240 characters that are neither a dollar nor a newline.
     */
    private static final Pattern INLINE_DOLLAR_MATH =
            Pattern.compile("\\$\\$?([^$\\n]{1,240})\\$\\$?");
    /**
     * An equation-like chunk has up to 66 characters before '=' and 1 to 65 after it. The
     * lookarounds stop a match from starting or ending inside a word or number.
     */
    private static final Pattern INLINE_EQ_CHUNK = Pattern.compile("(?<![\\p{L}\\p{Nd}_])([\u2212\\-]?[A-Za-z\u03c8\u03c6\u03c9\u03b1\u03b2\u03b3\u03bb\u03bd\u03c0\u0127\u210f\u0394\u03a3][A-Za-z0-9\u03c8\u03c6\u03c9\u03b1\u03b2\u03b3\u03bb\u03bd\u03c0\u0127\u210f\u0394\u03a3_^{}()\\[\\]/\u00b7\u00d7*+\u2212\\-\u221a\u00b2\u00b3\u2070\u00b9\u2074\u2075\u2076\u2077\u2078\u2079.,\\s]{0,65}=[A-Za-z0-9\u03c8\u03c6\u03c9\u03b1\u03b2\u03b3\u03bb\u03bd\u03c0\u0127\u210f\u0394\u03a3_^{}()\\[\\]/\u00b7\u00d7*+\u2212\\-\u221a\u00b2\u00b3\u2070\u00b9\u2074\u2075\u2076\u2077\u2078\u2079.,\\s]{1,65})(?![\\p{L}\\p{Nd}])");
    /**
     * The whole bdi element is tried first, so its inner text is consumed as one unit and not
     * split into separate tags.
     */
    private static final Pattern HTML_TAG_OR_TOKEN = Pattern.compile(
            "<bdi\\b[^>]*>.*?</bdi>|<[^>]+>|\\uE100MTOK\\d+\\uE100|&[a-zA-Z0-9#]+;", Pattern.DOTALL);
    /**
     * Joins Latin words and numbers across separators into one run; for example "pH 7.4" matches
     * whole, because the space and the dot each act as a separator.
     */
    private static final Pattern HTML_LATIN_RUN = Pattern.compile("(?<![A-Za-z0-9_])([A-Za-z][A-Za-z0-9]*(?:[\\s/\\-+.,:&'\u00b0%]*[A-Za-z0-9]+[A-Za-z0-9%\u00b0']*)*)(?![A-Za-z0-9_])");

    private CornellDocument() {}

    private static boolean isEditMode() { return Boolean.TRUE.equals(EDIT_MODE.get()); }

    private static int currentEditSec() {
        Integer i = EDIT_SEC_IDX.get();
        return i == null ? -1 : i;
    }

    /**
     * Returns the fallback outside edit mode, for a null object, or for an object that was never
     * indexed.
     */
    private static int origIndexOf(ThreadLocal<IdentityHashMap<JSONObject, Integer>> tl,
                                   JSONObject o, int fallback) {
        IdentityHashMap<JSONObject, Integer> m = tl.get();
        if (m == null || o == null) return fallback;
        Integer v = m.get(o);
        return v == null ? fallback : v;
    }

    /**
     * Both values pass through escape and sit in single-quoted attributes. Outside edit mode this
     * is empty, so read-only HTML is unchanged.
     */
    private static String epAttr(String packedKey, String packedValue) {
        if (!isEditMode() || packedKey == null || packedKey.isEmpty()) return "";
        return " data-ep='" + escape(packedKey) + "' data-raw='" + escape(packedValue == null ? "" : packedValue) + "'";
    }

    /**
     * A null kind becomes "normal".
     */
    private static String epAttr(String packedKey, String packedValue, String kind) {
        if (!isEditMode() || packedKey == null || packedKey.isEmpty()) return "";
        return " data-ep='" + escape(packedKey) + "' data-raw='" + escape(packedValue == null ? "" : packedValue)
                + "' data-kind='" + escape(kind == null ? "normal" : kind) + "'";
    }

    /**
     * Builds keys such as "sec:2:n:5" for note 5 of section 2. Nothing is emitted unless both
     * indices are known.
     */
    private static String noteEpAttr(JSONObject noteObj, String packedValue, String kind) {
        if (!isEditMode() || noteObj == null) return "";
        int s = currentEditSec();
        int n = origIndexOf(EDIT_NOTE_INDEX, noteObj, -1);
        if (s < 0 || n < 0) return "";
        return epAttr("sec:" + s + ":n:" + n, packedValue, kind);
    }

    static String renderEditable(Context context, JSONObject note,
                                 NotePresentation presentation) throws IOException, JSONException {
        return renderEditable(context, note,
                exportStyle(context, DocumentTheme.saved(context)), presentation);
    }

    static String renderEditable(JSONObject note, String style,
                                 NotePresentation presentation) throws JSONException {
        return renderEditable(null, note, style, presentation);
    }

    private static String renderEditable(Context context, JSONObject note, String style,
                                         NotePresentation presentation) throws JSONException {
        // State is set before rendering so that every helper sees it. The finally block clears it,
        // so a later plain render on the same thread carries no edit attributes.
        EDIT_MODE.set(Boolean.TRUE);
        EDIT_SEC_IDX.set(-1);
        EDIT_NOTE_INDEX.set(new IdentityHashMap<>());
        EDIT_QUIZ_INDEX.set(new IdentityHashMap<>());
        EDIT_GLOSS_INDEX.set(new IdentityHashMap<>());
        try {
            // Only selfQuiz and glossary entries are indexed here. The note map starts empty, and
            // a missing "notes" object leaves both maps empty.
            JSONObject notes0 = note.optJSONObject("notes");
            if (notes0 != null) {
                JSONArray sqz = notes0.optJSONArray("selfQuiz");
                for (int i = 0; sqz != null && i < sqz.length(); i++) {
                    JSONObject o = sqz.optJSONObject(i);
                    if (o != null) EDIT_QUIZ_INDEX.get().put(o, i);
                }
                JSONArray gl = notes0.optJSONArray("glossary");
                for (int i = 0; gl != null && i < gl.length(); i++) {
                    JSONObject o = gl.optJSONObject(i);
                    if (o != null) EDIT_GLOSS_INDEX.get().put(o, i);
                }
            }
            // Only the exact value "en" selects the English editor assets.
            boolean english = notes0 != null && "en".equals(notes0.optString("language"));
            String html = render(context, note, style, presentation);
            // The assets go just before the last closing body tag; without one they are appended
            // at the end.
            int bodyEnd = html.lastIndexOf("</body>");
            String assets = liveEditorAssets(english);
            if (bodyEnd >= 0) return html.substring(0, bodyEnd) + assets + html.substring(bodyEnd);
            return html + assets;
        } finally {
            EDIT_MODE.remove();
            EDIT_SEC_IDX.remove();
            EDIT_NOTE_INDEX.remove();
            EDIT_QUIZ_INDEX.remove();
            EDIT_GLOSS_INDEX.remove();
        }
    }

    /**
     * Returns "" for null input.
     */
    static String renderFormulaInnerHtml(String raw) {
        if (raw == null) return "";
        String t = raw.trim();
        // Counts characters in the U+0600–U+06FF block. "E=mc^2" gives 0, so it is promoted to a
        // KaTeX span that carries the TeX in data-tex and a formatted fallback. Ten such letters
        // plus a "$" count as explicit delimiters and go to formatInline. Six letters without "$"
        // or "\begin{" also go to formatInline.
        int farsiHint = t.replaceAll("[^\\u0600-\\u06ff]", "").length();
        boolean explicitDelims = farsiHint > 8 && t.contains("$");
        boolean bareBeginBlock = t.contains("\\begin{") && !explicitDelims;
        // Text with little Persian, or a bare \begin block, is rendered as KaTeX math.
        boolean promoteToDisplayMath = !explicitDelims && (farsiHint <= 4 || bareBeginBlock);
        if (promoteToDisplayMath) {
            String tex = "<span class='je-katex-host' dir='ltr' data-tex='"
                    + escape(toKatexTex(t)) + "'>" + formatMathExpr(t, true) + "</span>";
            return tex;
        }
        return formatInline(t);
    }

    static String render(Context context, JSONObject note)
            throws IOException, JSONException {
        return render(context, note, DocumentTheme.saved(context));
    }

    static String render(Context context, JSONObject note, DocumentTheme.Style theme)
            throws IOException, JSONException {
        return render(context, note, exportStyle(context, theme));
    }

    static String render(Context context, JSONObject note, NotePresentation presentation)
            throws IOException, JSONException {
        return render(context, note,
                exportStyle(context, DocumentTheme.saved(context)), presentation);
    }

    static String render(JSONObject note, String style,
                         NotePresentation presentation) throws JSONException {
        return render(null, note, style, presentation);
    }

    /**
     * Renders the note with the saved theme; board-handout notes in the Cornell presentation
     * are rendered as a board handout.
     */
    static String renderWithBoardPhotos(Context context, JSONObject note)
            throws IOException, JSONException {
        return renderWithBoardPhotos(context, note, NotePresentation.CORNELL);
    }

    static String renderWithBoardPhotos(Context context, JSONObject note, NotePresentation presentation)
            throws IOException, JSONException {
        // getJSONObject throws JSONException when "notes" is missing; renderEditable tolerates
        // that case.
        JSONObject notes = note.getJSONObject("notes");
        String style = exportStyle(context, DocumentTheme.saved(context));

        // The board-handout layout applies only when the Cornell presentation is requested and
        // boardHandout is true; every other case takes the normal render.
        if (presentation == NotePresentation.CORNELL && notes.optBoolean("boardHandout")) {
            boolean english = "en".equals(notes.optString("language"));
            return renderBoardHandout(context, note, notes, style, english);
        }
        return render(context, note, style, presentation);
    }

    /**
     * The order matters: fonts come first, then the base notes.css, then theme overrides, which
     * win because they come later in the cascade. The handwriting font is embedded only for
     * HANDWRITTEN.
     */
    private static String exportStyle(Context context, DocumentTheme.Style theme)
            throws IOException {
        return font(context, "Regular", 400) + font(context, "Bold", 700)
                + new String(asset(context, "notes.css"), StandardCharsets.UTF_8)
                + DocumentTheme.cssOverrides(theme)
                + (theme == DocumentTheme.Style.HANDWRITTEN
                ? HandwritingFont.embeddedCss(context) : "");
    }

    static String render(JSONObject note, String style) throws JSONException {
        return render(null, note, style);
    }

    static String render(JSONObject note, String style, DocumentTheme.Style theme)
            throws JSONException {
        // Theme overrides are appended after the caller's style, so they take precedence.
        return render(null, note, style + DocumentTheme.cssOverrides(theme));
    }

    private static String render(Context context, JSONObject note, String style) throws JSONException { return render(context, note, style, NotePresentation.CORNELL); }

    private static String render(Context context, JSONObject note, String style,
                                 NotePresentation presentation) throws JSONException {
        // The Context is null when a Context-free overload is the caller.
        RENDER_CONTEXT.set(context);
        try {
            return renderInternal(context, note, style, presentation);
        } finally {
            RENDER_CONTEXT.remove();
        }
    }

}
