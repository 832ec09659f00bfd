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
import java.text.NumberFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import android.util.Base64;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.regex.Matcher;
import java.io.InputStream;
import java.util.ArrayList;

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
    /**
     * Returns the full HTML document for the note in the given presentation style. The css
     * argument is reassigned locally with extra rules for compact handwritten notebooks. Every
     * section must have "questions" and "notes" arrays and a "title", because getJSONArray and
     * getString throw JSONException when a key is missing.
     */
    private static String renderInternal(
            Context appContext,
            JSONObject note,
            String css,
            NotePresentation style) throws JSONException {
        LessonDetails details = LessonDetails.from(note);
        JSONObject content = note.getJSONObject("notes");
        // Only the exact language value "en" selects English; a missing or any other value gives
        // the Persian layout.
        boolean english = "en".equals(content.optString("language"));
        // Cornell notes made from a board photo are rendered as a board handout.
        if (style == NotePresentation.CORNELL && content.optBoolean("boardHandout")) {
            // Returns early, so no cover, contents or section loop below runs for board handouts.
            return renderBoardHandout(null, note, content, css, english);
        }
        LessonVisuals visuals = LessonVisuals.from(note, english);
        LessonMath mathBlocks = LessonMath.from(note);
        List<LessonConversation.Exchange> dialogue = LessonConversation.from(note);
        // The science block exists when there is at least one visual or one math line; it is
        // placed either after a chosen section or at the end.
        boolean hasScienceBlock = !visuals.isEmpty() || !mathBlocks.lines.isEmpty();
        LessonEvidence evidence = new LessonEvidence(note);
        // "Lecture notes" is used only for English notes with no course; in every other case the
        // title comes from details.title().
        String fallbackTitle = details.course.isEmpty() && english
                ? "Lecture notes" : details.title();

        // Short handwritten notebooks get a compact cover that hides its empty lines.
        JSONArray coverSections = content.getJSONArray("sections");
        if (css.contains("/* Theme: Handwritten Notebook") && coverSections.length() <= 4) {
            boolean noAttributions = details.institution.isEmpty()
                    && details.field.isEmpty() && details.level.isEmpty();
            if (noAttributions) {
                css = css + ".hand-compact .cover>.institution{display:none;}";
            }
            if (details.session.isEmpty()) {
                css = css + ".hand-compact .cover .session{display:none;}";
            }
            css = css + ".hand-compact .cover h1{font-weight:400;}";
        }

        int visualSection = note.optInt("visualSection", -1);
        // The science block goes at the end when its section index is out of range.
        boolean renderVisualsAtEnd = hasScienceBlock
                && (visualSection < 0 || visualSection >= coverSections.length());
        JSONArray glossary = exportGlossary(content);
        // Both sets keep first-seen order. sessionQuestions keeps each non-blank trimmed cue
        // question once across all sections; sectionFormats gets every note "kind", including ""
        // when a note has no kind.
        LinkedHashSet<String> sessionQuestions = new LinkedHashSet<String>();
        LinkedHashSet<String> sectionFormats = new LinkedHashSet<String>();
        for (int s = 0; s < coverSections.length(); s++) {
            JSONObject rawSection = coverSections.getJSONObject(s);
            JSONArray questionItems = rawSection.getJSONArray("questions");
            JSONArray noteItems = rawSection.getJSONArray("notes");
            for (int q = 0; q < questionItems.length(); q++) {
                String question = questionItems.optString(q).trim();
                if (!question.isEmpty()) sessionQuestions.add(question);
            }
            for (int i = 0; i < noteItems.length(); i++) {
                sectionFormats.add(noteItems.getJSONObject(i).optString("kind"));
            }
        }
        // Keeps only self-quiz items that have a non-blank answer and a non-empty question key not
        // seen before. selfQuizSeen then holds only the keys of the accepted items, and the
        // CORNELL cue-question filter below uses it.
        JSONArray selfQuizArr = new JSONArray();
        LinkedHashSet<String> selfQuizSeen = new LinkedHashSet<String>();
        JSONArray rawSelfQuiz = content.optJSONArray("selfQuiz");
        for (int sqi = 0; rawSelfQuiz != null && sqi < rawSelfQuiz.length(); sqi++) {
            JSONObject qa = rawSelfQuiz.optJSONObject(sqi);
            if (qa == null || qa.optString("a").trim().isEmpty()) continue;
            String qNorm = questionKey(qa.optString("q"));
            // Two questions that questionKey maps to the same key count as duplicates, so only the
            // first of them is kept.
            if (qNorm.isEmpty() || !selfQuizSeen.add(qNorm)) continue;
            selfQuizArr.put(qa);
        }
        // The Cornell layout already shows cue questions in each section's side column, so it does
        // not repeat them in a session self-test list.
        if (style == NotePresentation.CORNELL) sessionQuestions.clear();
        // For example, title "Optics" with session "Week 3" gives "Optics · Week 3". This string
        // is used for the page title and the running header.
        String contentsTitle = details.session.isEmpty()
                ? fallbackTitle : fallbackTitle + " · " + details.session;

        // Credit line shown in the running page footer.
        String teacherName = details.author.isEmpty()
                ? ""
                : (english ? "Prepared by · " : "تهیه و تنظیم · ") + details.author;

        StringBuilder builder = new StringBuilder(english
                ? "<!doctype html><html lang='en' dir='ltr'>"
                : "<!doctype html><html lang='fa' dir='rtl'>");
        // The revision meta tag carries KnowledgeSnapshot.hash of the whole note JSON, so any
        // change anywhere in the note changes this value.
        builder.append(
                        "<head><meta charset='UTF-8'><meta name='viewport' content='width=device-width, initial-scale=1'>")
                .append("<meta name='jozvesho-source-revision' content='")
                .append(KnowledgeSnapshot.hash(note.toString()))
                .append("'>")
                .append(KnowledgeArtifact.html(note, "notes:" + style.name()))
                .append(katexHeadTags())
                .append("<style>").append(css);
        // English pages get left-to-right running headers and footers and a "Page n of m" footer
        // from the CSS page counters.
        if (english) {
            builder.append("@page{@top-left{direction:ltr}@bottom-right{direction:ltr}")
                    .append("@bottom-center{direction:ltr;content:'Page ' counter(page) ' of ' ")
                    .append("counter(pages)}}");
        }
        // The running title and credit go through cssString because they become CSS custom
        // property values, while the <title> text goes through escape for HTML. The body class is
        // presentation-<style> in lower case, plus the notebook classes when the handwritten theme
        // is active.
        builder.append(":root{--running-title:")
                .append(cssString(contentsTitle))
                .append(";--running-credit:")
                .append(cssString(teacherName))
                .append(";}</style><title>")
                .append(escape(contentsTitle))
                .append("</title></head><body class='presentation-")
                .append(style.name().toLowerCase(Locale.ROOT))
                .append(css.contains("/* Theme: Handwritten Notebook") ? (coverSections.length() <= 4 ? " hand-notebook hand-compact" : " hand-notebook") : "").append("'>");

        // A recording counts as present when there is an audio URI or a non-empty transcript
        // array.
        boolean recordingExists = !note.optString("audioUri", "").isEmpty()
                || (note.optJSONArray("transcript") != null
                && note.optJSONArray("transcript").length() > 0);
        // This is true only without a recording, and then only when there are attachments or the
        // session text contains a fixed Persian marker.
        boolean hasAnnotationDescription = !recordingExists
                && ((note.optJSONArray("attachments") != null
                && note.optJSONArray("attachments").length() > 0)
                || details.session.contains("عکس تخته"));
        cover(builder, details, fallbackTitle, sectionFormats, hasAnnotationDescription,
                recordingExists, english, style);
        // The coverage banners and the session hook come before the contents list, so readers see
        // review warnings first.
        String sessionHook = content.optString("sessionHook", "").trim();
        if (content.optBoolean("documentCoverageIncomplete"))
            builder.append("<p class='coverage'>").append(english
                            ? "Slide coverage needs review."
                            : "پوشش بعضی اسلایدها نیاز به بازبینی دارد.")
                    .append("</p>");
        if (!sessionHook.isEmpty())
            builder.append("<section class='session-hook'><strong>")
                    .append(english ? "Session Key Idea · "
                            : "نکته کلاس · ").append("</strong><span dir='auto'")
                    .append(epAttr("notes:sessionHook", sessionHook))
                    .append(">").append(formatInline(sessionHook)).append("</span></section>");
        String referenceLink = content.optString("prevLink", "").trim();
        if (!referenceLink.isEmpty())
            builder.append("<section class='session-link'><strong>")
                    .append(english ? "Link to Previous Lecture · " : "پیوند با جلسه قبل · ")
                    .append("</strong><span dir='auto'")
                    .append(epAttr("notes:prevLink", referenceLink))
                    .append(">")
                    .append(formatInline(referenceLink)).append("</span></section>");
        if (content.optBoolean("audioCoverageNeedsReview"))
            builder.append("<p class='coverage'>").append(english
                            ? "Coverage of some parts of the recording could not be confirmed. "
                            + "Review the transcript and original audio."
                            : "پوشش بعضی بخش های فایل صوتی تایید نشده است. متن و صدای اصلی "
                            + "را بازبینی کن.")
                    .append("</p>");
        // The omitted-passages banner appears for any positive count, and the count itself is
        // never printed.
        if (content.optInt("omittedPassages") > 0)
            builder.append("<p class='coverage'>").append(english
                            ? "Some passages could not be verified and were omitted."
                            : "بخش هایی از ضبط برای تایید نکته های خوانا کافی نبودند "
                            + "و در جزوه نیامدند.")
                    .append("</p>");
        if (content.optBoolean("boardCoverageIncomplete"))
            builder.append("<p class='coverage'>").append(english
                            ? "Some attached photos could not be covered."
                            : "خواندن بعضی عکس های پیوست کامل نشد.")
                    .append("</p>");
        // Notices are trimmed after zero-width non-joiners become spaces, and blank notices are
        // skipped. The edit key "admin:<ni>" keeps the original array index, so a blank entry at
        // index 1 leaves the next notice keyed admin:2. The whole box is left out when every
        // notice is blank.
        JSONArray adminNotices = content.optJSONArray("adminNotices");
        if (adminNotices != null && adminNotices.length() > 0) {
            StringBuilder noticeItems = new StringBuilder();
            for (int ni = 0; ni < adminNotices.length(); ni++) {
                String noticeText = adminNotices.optString(ni, "").replace("\u200C", " ").trim();
                if (noticeText.isEmpty()) continue;
                noticeItems.append("<li").append(epAttr("admin:"+ni, noticeText)).append(">")
                        .append(formatInline(noticeText)).append("</li>");
            }
            if (noticeItems.length() > 0) {
                builder.append("<section style='background:#FFFBEB;border:1px solid #FDE68A;")
                        .append("border-right:4px solid #D97706;border-radius:10px;padding:10px 14px;")
                        .append("margin:10px 0 14px;page-break-inside:avoid;'>")
                        .append("<p style='margin:0 0 5px;font-weight:800;color:#92400E;'>")
                        .append(english ? "Class Announcements & Deadlines"
                                : "اطلاعیه ها، تکالیف و نکات اجرایی استاد")
                        .append("</p><ul style='margin:0;padding-right:18px;'>")
                        .append(noticeItems).append("</ul></section>");
            }
        }

        JSONObject summaryTableObj = content.optJSONObject("summaryTable");
        // A summary table is rendered only with at least two headers and at least one row. The
        // same flag controls both its contents entry and its body section, so the two stay in
        // step.
        boolean renderSummaryTable = summaryTableObj != null
                && summaryTableObj.optJSONArray("headers") != null
                && summaryTableObj.optJSONArray("headers").length() >= 2
                && summaryTableObj.optJSONArray("rows") != null
                && summaryTableObj.optJSONArray("rows").length() > 0;

        // Only these three styles get a numbered contents list; every other style gets
        // appendPresentationOverview instead.
        boolean listContents = style == NotePresentation.CORNELL
                || style == NotePresentation.EXPLANATORY
                || style == NotePresentation.OUTLINE;
        if (listContents) {
            String contentsLabel = english ? "Contents" : "فهرست مطالب";
            builder.append("<nav class='contents' aria-label='")
                    .append(contentsLabel)
                    .append("'><p class='contents-title'><strong>")
                    .append(contentsLabel)
                    .append("</strong></p><ol>");
            // The contents numbering must follow the body order exactly: sections, end-placed
            // science, dialogue, summary table, self-test, references, glossary. Any reordering
            // here or below makes the contents numbers disagree with the section headings.
            int tocNumber = 1;
            for (int s = 0; s < coverSections.length(); s++, tocNumber++) {
                contentsItem(builder, tocNumber,
                        coverSections.getJSONObject(s).getString("title"));
            }
            if (renderVisualsAtEnd) {
                contentsItem(builder, tocNumber, LessonVisuals.heading(english));
                tocNumber++;
            }
            if (!dialogue.isEmpty()) {
                contentsItem(builder, tocNumber, english ? "Class dialogue"
                        : "گفتگو و پرسش و پاسخ کلاس");
                tocNumber++;
            }
            if (renderSummaryTable) {
                String sumTitle = summaryTableObj.optString("title", "").trim();
                contentsItem(builder, tocNumber, sumTitle.isEmpty() ? (english ? "Master Synthesis & Key Reference Table" : "جمع بندی جامع جلسه")
                                : sumTitle);
                tocNumber++;
            }
            // The self-test entry matches the body: the body shows the self-quiz list when there
            // are quiz items and otherwise the session question list.
            if (selfQuizArr.length() > 0 || !sessionQuestions.isEmpty()) {
                contentsItem(builder, tocNumber,
                        english ? "Self-test" : "خودآزمایی");
                tocNumber++;
            }
            if (content.optJSONArray("references") != null
                    && content.optJSONArray("references").length() > 0) {
                contentsItem(builder, tocNumber,
                        english ? "References" : "منابع تکمیلی");
                tocNumber++;
            }
            if (glossary.length() > 0) {
                contentsItem(builder, tocNumber,
                        english ? "Glossary" : "واژه نامه");
            }
            builder.append("</ol></nav>");
            JSONObject sessionTable = content.optJSONObject("overviewTable");
            boolean hasSessionTable = sessionTable != null
                    && sessionTable.optJSONArray("rows") != null
                    && sessionTable.optJSONArray("rows").length() >= 2;
            if (!hasSessionTable) {
                appendSessionMap(builder, coverSections, english);
            }
        } else {
            appendPresentationOverview(
                    builder, coverSections, glossary, style, english);
        }

        JSONObject overviewTableObj = content.optJSONObject("overviewTable");
        if (overviewTableObj != null) {
            JSONArray ovHeaders = overviewTableObj.optJSONArray("headers");
            JSONArray ovRows = overviewTableObj.optJSONArray("rows");
            // The header count sets the column count. Short rows get empty cells from optString's
            // "" default, and cells past the last header are dropped.
            if (ovHeaders != null && ovHeaders.length() >= 2 && ovRows != null && ovRows.length() > 0) {
                builder.append(isEditMode()
                        ? "<section class='overview-table-wrap' data-nav='tbl:overview'>"
                        : "<section class='overview-table-wrap'>");
                String ovTitle = overviewTableObj.optString("title", "").trim();
                if (!ovTitle.isEmpty()) {
                    builder.append("<h3 dir='auto'").append(epAttr("tbl:overview:title", ovTitle))
                            .append(">").append(formatInline(ovTitle)).append("</h3>");
                }
                builder.append(isEditMode()
                        ? "<table class='overview-table' data-tbl='overview'><thead><tr>"
                        : "<table class='overview-table'><thead><tr>");
                for (int h = 0; h < ovHeaders.length(); h++) {
                    String cellVal = ovHeaders.optString(h);
                    // In edit mode every header and cell carries data-tbl, data-row and data-col
                    // attributes along with an edit key of the form tbl:overview:r:<r>:c:<c>, so
                    // edits can be mapped back to the JSON arrays.
                    builder.append("<th scope='col' dir='auto'").append(isEditMode() ? " data-tbl='overview' data-col='" + h + "'" : "")
                            .append(epAttr("tbl:overview:h:" + h, cellVal)).append(">").append(formatInline(cellVal)).append("</th>");
                }
                builder.append("</tr></thead><tbody>");
                for (int r = 0; r < ovRows.length(); r++) {
                    JSONArray ovRow = ovRows.optJSONArray(r);
                    // Non-array rows are skipped, but r still advances, so data-row and the edit
                    // keys keep the original row index.
                    if (ovRow == null) continue;
                    builder.append("<tr>");
                    for (int c = 0; c < ovHeaders.length(); c++) {
                        String cellVal = ovRow.optString(c);
                        builder.append("<td dir='auto'").append(isEditMode() ? " data-tbl='overview' data-row='" + r + "' data-col='" + c + "'" : "")
                                .append(epAttr("tbl:overview:r:" + r + ":c:" + c, cellVal)).append(">").append(formatInline(cellVal)).append("</td>");
                    }
                    builder.append("</tr>");
                }
                builder.append("</tbody></table>");
                builder.append("</section>");
            }
        }
        builder.append("<main>");

        // sectionNumber starts at 1 and goes on past the lesson sections to number the closing
        // sections, keeping in step with tocNumber above.
        int sectionNumber = 1;
        for (int s = 0; s < coverSections.length(); s++, sectionNumber++) {
            JSONObject section = coverSections.getJSONObject(s);
            // Set before any helper for this section runs, so the value is current while the
            // section renders.
            if (isEditMode()) EDIT_SEC_IDX.set(s);
            // In edit mode "sec:<s>" is the section's nav key and ":title" the title's edit key.
            heading(builder, sectionNumber, section.getString("title"), english,
                    isEditMode() ? "sec:" + s : null,
                    isEditMode() ? "sec:" + s + ":title" : null);
            JSONArray questions = section.getJSONArray("questions");
            JSONArray noteItems = section.getJSONArray("notes");
            // Map each surviving note back to its original section["notes"] index so every
            // editable leaf keeps addressing the model correctly after placeholder filtering.
            JSONArray filteredNotes = new JSONArray();
            // In edit mode the placeholder-filtered notes are registered in the per-thread
            // identity map. An IdentityHashMap keys by object, so two notes with equal content
            // still keep separate original indexes.
            IdentityHashMap<JSONObject, Integer> noteIdx =
                    isEditMode() ? EDIT_NOTE_INDEX.get() : null;
            for (int ni = 0; ni < noteItems.length(); ni++) {
                JSONObject candidateNote = noteItems.optJSONObject(ni);
                if (candidateNote == null) continue;
                String text = candidateNote.optString("text", "").trim();
                // Notes whose whole trimmed text equals one of two fixed Persian placeholder
                // strings are left out of the printed output.
                boolean printablePlaceholder =
                        "نکات و توضیحات خود را اینجا بنویسید...".equals(text)
                                || "نکات این بخش را اینجا بنویسید...".equals(text);
                if (printablePlaceholder) continue;
                if (noteIdx != null) noteIdx.put(candidateNote, ni);
                filteredNotes.put(candidateNote);
            }
            Set<String> sectionTerms =
                    keywords(section, filteredNotes, glossary);
            JSONArray dedupedQuestions = questions;
            int[] origQ = null;
            // For Cornell output, cue questions already in the self-quiz are dropped, and origQ
            // maps each kept question back to its original index. For example, with questions [A,
            // B, C] where B's key is in the quiz, the kept list is [A, C] and origQ starts [0, 2],
            // so the edit keys stay sec:s:q:0 and sec:s:q:2.
            if (style == NotePresentation.CORNELL && !selfQuizSeen.isEmpty()) {
                dedupedQuestions = new JSONArray();
                origQ = new int[questions.length()];
                int qi2 = 0;
                for (int q = 0; q < questions.length(); q++) {
                    String qTxt = questions.optString(q);
                    if (!selfQuizSeen.contains(questionKey(qTxt))) {
                        dedupedQuestions.put(qTxt);
                        origQ[qi2++] = q;
                    }
                }
            }
            // The side column appears only for Cornell output and only when there are cue
            // questions or key terms left to show; otherwise the notes take the full width.
            boolean sideNotes = style == NotePresentation.CORNELL
                    && (dedupedQuestions.length() > 0 || !sectionTerms.isEmpty());

            if (sideNotes) builder.append("<div class='cornell'><aside class='cues'>");

            if (sideNotes && dedupedQuestions.length() > 0) {
                builder.append(english
                        ? "<strong>Questions</strong><ul>"
                        : "<strong>سوال ها</strong><ul>");
                for (int q = 0; q < dedupedQuestions.length(); q++) {
                    // origQ is null when no filtering ran, and then the position is already the
                    // original index.
                    int orig = origQ != null ? origQ[q] : q;
                    String questionText = dedupedQuestions.getString(q);
                    builder.append("<li dir='auto'")
                            .append(epAttr("sec:"+s+":q:"+orig, questionText)).append(">")
                            .append(formatInline(questionText)).append("</li>");
                }
                builder.append("</ul>");
            }
            if (sideNotes && !sectionTerms.isEmpty()) {
                builder.append(english
                        ? "<strong>Key terms</strong><ul>"
                        : "<strong>کلیدواژه ها</strong><ul>");
                for (String term : sectionTerms)
                    builder.append("<li dir='auto'>")
                            .append(formatInline(term)).append("</li>");
                builder.append("</ul>");
            }
            if (sideNotes) builder.append("</aside>");

            builder.append("<div class='notes'>");
            // The handwritten Cornell topic takes a separate renderer. Every other style and theme
            // goes through appendPresentation, with the one-based section number and a flag for
            // the handwritten theme.
            if (css.contains("/* Theme: Handwritten Notebook")
                    && style == NotePresentation.CORNELL) {
                appendHandwrittenTopic(builder, section, filteredNotes, english,
                        evidence);
            } else {
                appendPresentation(builder, section, filteredNotes, dedupedQuestions,
                        sectionTerms, s + 1, style, english, evidence,
                        css.contains("/* Theme: Handwritten Notebook"));
            }
            appendDocumentRefs(builder, section,
                    note.optJSONArray("documentSources"), english);
            if (content.optBoolean("boardHandout"))
                appendBoardCaption(builder, section, english);
            { JSONArray sErr = section.optJSONArray("errata");
                // Blank errata are skipped, but the edit key uses the original errata index ei.
                if (sErr != null) for (int ei = 0; ei < sErr.length(); ei++) {
                    String erTxt = sErr.optString(ei, "").trim();
                    if (!erTxt.isEmpty()) builder.append("<p class='errata-note' dir='auto'>* <span")
                            .append(epAttr("sec:"+s+":err:"+ei, erTxt)).append(">")
                            .append(formatInline(erTxt)).append("</span></p>");
                } }
            builder.append("</div>");
            if (sideNotes) builder.append("</div>");
            String summary = section.optString("summary").trim();
            // The summary label paragraph is opened here and closed by one of the two branches
            // below. Only edit mode wraps the text in a span with its edit key.
            if (!summary.isEmpty())
                builder.append(english
                                ? "<p class='summary'><strong>Section Summary · </strong>"
                                : "<p class='summary'><strong>خلاصه بخش · </strong>");
            if (!summary.isEmpty()) {
                if (isEditMode()) builder.append("<span dir='auto'")
                        .append(epAttr("sec:"+s+":summary", summary)).append(">")
                        .append(formatInline(summary)).append("</span></p>");
                else builder.append(formatInline(summary)).append("</p>");
            }

            appendSectionReview(builder, section, english);
            // The section's sketches are embedded as an inline data: URI image.
            JSONArray sketches = ScienceStampPack.filterUserSketches(
                    section.optJSONArray("sketches"));
            if (sketches != null && sketches.length() > 0 && appContext != null) {
                String sketchUri = ScienceStampPack.renderSketchesToDataUri(
                        appContext, sketches, 720, 640);
                if (!sketchUri.isEmpty()) {
                    builder.append("<figure class='lesson-visual ai-diagram'")
                            .append(isEditMode() ? " data-sketch-sec='" + s + "'" : "")
                            .append("><img class='ai-diagram-img' src='").append(sketchUri)
                            .append("' alt='").append(escape(section.optString("title")))
                            .append("'><figcaption dir='auto'>")
                            .append(english ? "Scientific Sketch & Formula · " : "شکل و فرمول علمی بخش · ")
                            .append(formatInline(section.optString("title")))
                            .append("</figcaption></figure>");
                }
            }
            if (!content.optBoolean("boardHandout"))
                appendBoardCaption(builder, section, english);
            // Adds the attachments tied to section s. The call after the loop passes -1 to add the
            // attachments with no section.
            LessonAttachment.appendHtml(appContext, note, s, english, builder);
            // The science block is placed inside the chosen section, just before that section's
            // closing tag.
            if (hasScienceBlock && visualSection == s)
                appendScience(builder, visuals, mathBlocks, english);
            builder.append("</section>");
        }
        // Resetting to -1 marks that no lesson section is being rendered anymore.
        if (isEditMode()) EDIT_SEC_IDX.set(-1);
        // Attachments that belong to no section.
        LessonAttachment.appendHtml(appContext, note, -1, english, builder);
        // Uses the next section number after the lesson sections, matching the contents entry
        // added when renderVisualsAtEnd is set.
        if (renderVisualsAtEnd) {
            heading(builder, sectionNumber, LessonVisuals.heading(english), english);
            appendScience(builder, visuals, mathBlocks, english);
            builder.append("</section>");
            sectionNumber++;
        }
        if (!dialogue.isEmpty()) {
            heading(builder, sectionNumber, english
                    ? "Class dialogue" : "گفتگو و پرسش و پاسخ کلاس", english);
            // Dialogue text goes through escape instead of formatInline, so inline formatting is
            // not applied here. Each line is labelled a question or an answer by comparing object
            // identity with exchange.question.
            for (LessonConversation.Exchange exchange : dialogue) {
                builder.append("<figure class='lesson-visual'>");
                for (JSONObject line : new JSONObject[]{
                        exchange.question, exchange.answer}) {
                    boolean question = line == exchange.question;
                    String label = question ? english ? "Question" : "پرسش"
                            : english ? "Answer" : "پاسخ";
                    builder.append("<p><strong>").append(escape(label))
                            .append("</strong> <bdi>")
                            .append(escape(line.optString("text")))
                            .append("</bdi></p>");
                }
                builder.append("</figure>");
            }
            builder.append("</section>");
            sectionNumber++;
        }

        // Uses the same default title as the contents entry. In edit mode, the heading's nav key
        // is tbl:summary and its title key is tbl:summary:title.
        if (renderSummaryTable) {
            String sumTitle = summaryTableObj.optString("title", "").trim();
            heading(builder, sectionNumber, sumTitle.isEmpty() ? (english ? "Master Synthesis & Key Reference Table" : "جمع بندی جامع جلسه") : sumTitle, english,
                    isEditMode() ? "tbl:summary" : null,
                    isEditMode() ? "tbl:summary:title" : null);
            builder.append(isEditMode()
                    ? "<div class='master-summary-wrap'><table class='overview-table' data-tbl='summary'><thead><tr>"
                    : "<div class='master-summary-wrap'><table class='overview-table'><thead><tr>");
            JSONArray sumHeaders = summaryTableObj.optJSONArray("headers");
            JSONArray sumRows = summaryTableObj.optJSONArray("rows");
            for (int h = 0; h < sumHeaders.length(); h++) {
                String cellVal = sumHeaders.optString(h);
                builder.append("<th scope='col' dir='auto'")
                        .append(isEditMode() ? " data-tbl='summary' data-col='" + h + "'" : "")
                        .append(epAttr("tbl:summary:h:" + h, cellVal))
                        .append(">").append(formatInline(cellVal)).append("</th>");
            }
            builder.append("</tr></thead><tbody>");
            for (int r = 0; r < sumRows.length(); r++) {
                JSONArray sumRow = sumRows.optJSONArray(r);
                if (sumRow == null) continue;
                builder.append("<tr>");
                for (int c = 0; c < sumHeaders.length(); c++) {
                    String cellVal = sumRow.optString(c);
                    builder.append("<td dir='auto'")
                            .append(isEditMode() ? " data-tbl='summary' data-row='" + r + "' data-col='" + c + "'" : "")
                            .append(epAttr("tbl:summary:r:" + r + ":c:" + c, cellVal))
                            .append(">").append(formatInline(cellVal)).append("</td>");
                }
                builder.append("</tr>");
            }
            builder.append("</tbody></table>");
            builder.append("</div></section>");
            sectionNumber++;
        }

        // The self-quiz takes priority; the plain session-question list is shown only when there
        // are no quiz items, which for Cornell output never happens because that list was cleared.
        if (selfQuizArr.length() > 0) {
            heading(builder, sectionNumber, english
                    ? "Self-Assessment & Model Answers"
                    : "خودآزمایی پایان جلسه با پاسخ تشریحی", english,
                    isEditMode() ? "selfQuiz" : null, null);
            builder.append("<div class='self-quiz-list'>");
            for (int sqi = 0; sqi < selfQuizArr.length(); sqi++) {
                JSONObject qa = selfQuizArr.optJSONObject(sqi);
                if (qa == null) continue;
                String qTxt = qa.optString("q", "").trim();
                String aTxt = qa.optString("a", "").trim();
                if (qTxt.isEmpty() || aTxt.isEmpty()) continue;
                // The original selfQuiz index comes from origIndexOf, which gets the per-thread
                // quiz index map, the item and its rendered position sqi. The edit keys
                // selfQuiz:<idx>:q and selfQuiz:<idx>:a are built from it.
                int sqIdx = origIndexOf(EDIT_QUIZ_INDEX, qa, sqi);
                // Item numbers are formatted with the output locale, so Persian notes show Persian
                // digits and English notes show ASCII digits.
                builder.append("<div class='self-quiz-item'><p class='sq-q' dir='auto'><strong>")
                        .append(NumberFormat.getIntegerInstance(english ? Locale.US : new Locale("fa", "IR")).format(sqi + 1))
                        .append(". ");
                if (isEditMode()) builder.append("<span").append(epAttr("selfQuiz:" + sqIdx + ":q", qTxt)).append(">")
                        .append(formatInline(qTxt)).append("</span>");
                else builder.append(formatInline(qTxt));
                builder.append("</strong></p>")
                        .append("<p class='sq-a' dir='auto'").append(epAttr("selfQuiz:" + sqIdx + ":a", aTxt)).append(">")
                        .append(formatInline(aTxt)).append("</p>")
                        .append("</div>");
            }
            builder.append("</div></section>");
            sectionNumber++;
        } else if (!sessionQuestions.isEmpty()) {
            heading(builder, sectionNumber,
                    english ? "Self-test" : "خودآزمایی", english);
            builder.append("<ol class='quiz'>");
            for (String question : sessionQuestions)
                builder.append("<li dir='auto'>")
                        .append(formatInline(question)).append("</li>");
            builder.append("</ol></section>");
            sectionNumber++;
        }

        JSONArray referencesArr = content.optJSONArray("references");
        if (referencesArr != null && referencesArr.length() > 0) {
            heading(builder, sectionNumber, english
                    ? "References Cited in Lecture" : "منابع تکمیلی اشاره شده در جلسه", english,
                    isEditMode() ? "refs" : null, null);
            builder.append("<ol class='references-list'>");
            // Blank references are skipped but keep their original index in the ref:<r> edit key.
            for (int r = 0; r < referencesArr.length(); r++) {
                String refText = referencesArr.optString(r, "").trim();
                if (refText.isEmpty()) continue;
                builder.append("<li dir='auto'")
                        .append(epAttr("ref:"+r, refText)).append(">")
                        .append(formatInline(refText)).append("</li>");
            }
            builder.append("</ol>");
            builder.append("</section>");
            sectionNumber++;
        }
        // The next-lecture link reuses referenceLink and is printed as an unnumbered block, so it
        // does not move sectionNumber.
        referenceLink = content.optString("nextLink", "").trim();
        if (!referenceLink.isEmpty())
            builder.append("<section class='session-link'><strong>")
                    .append(english ? "Next Lecture Preview · " : "پیوند با جلسه بعد · ")
                    .append("</strong><span dir='auto'")
                    .append(epAttr("notes:nextLink", referenceLink))
                    .append(">")
                    .append(formatInline(referenceLink)).append("</span></section>");
        if (glossary.length() > 0) {
            StringBuilder glossaryBody = new StringBuilder();
            for (int g = 0; g < glossary.length(); g++) {
                JSONObject item = glossary.getJSONObject(g);
                String fa = item.optString("fa").trim();
                String en = item.optString("en").trim();
                String usage = item.optString("usage").trim();
                // When a glossary row has no usage text, usageForTerm builds one from the sections
                // using the Persian and English terms.
                if (usage.isEmpty()) usage = usageForTerm(coverSections, fa, en);
                int gidx = origIndexOf(EDIT_GLOSS_INDEX, item, g);
                // In edit mode each of the three cells carries its table, row and column
                // attributes and a gloss:<idx>:<field> edit key, built from the original glossary
                // index. The English term is always set left to right inside bdi so it stays
                // intact in right-to-left pages.
                if (isEditMode()) glossaryBody.append("<tr><td dir='auto' data-tbl='glossary' data-row='").append(gidx)
                        .append("' data-col='0'").append(epAttr("gloss:" + gidx + ":fa", fa))
                        .append("><strong>").append(formatInline(fa)).append("</strong></td>")
                        .append("<td dir='ltr' data-tbl='glossary' data-row='").append(gidx)
                        .append("' data-col='1'").append(epAttr("gloss:" + gidx + ":en", en))
                        .append("><bdi>").append(formatInline(en)).append("</bdi></td><td dir='auto' data-tbl='glossary' data-row='")
                        .append(gidx).append("' data-col='2'").append(epAttr("gloss:" + gidx + ":usage", usage))
                        .append(">").append(formatInline(usage)).append("</td></tr>");
                else glossaryBody.append("<tr><td dir='auto'><strong>")
                        .append(formatInline(fa)).append("</strong></td>")
                        .append("<td dir='ltr'><bdi>").append(formatInline(en))
                        .append("</bdi></td><td dir='auto'>").append(formatInline(usage))
                        .append("</td></tr>");
            }
            // The heading is written only after the rows are built, so no empty glossary section
            // is printed.
            if (glossaryBody.length() > 0) {
                heading(builder, sectionNumber, english
                        ? "Glossary" : "واژه نامه", english, isEditMode() ? "glossary" : null, null);
                builder.append("<div class='glossary-wrap'><table class='glossary-table'")
                        .append(isEditMode() ? " data-tbl='glossary'" : "")
                        .append("><thead><tr><th scope='col'>")
                        .append(english ? "Persian" : "فارسی")
                        .append("</th><th scope='col'>")
                        .append(english ? "Term" : "اصطلاح")
                        .append("</th><th scope='col'>")
                        .append(english ? "Role in this lesson"
                                : "کاربرد در این درس")
                        .append("</th></tr></thead><tbody>")
                        .append(glossaryBody).append("</tbody></table>");
                builder.append("</div></section>");
            }
        }
        builder.append("</main>").append(katexBootstrapScript())
                .append("</body></html>");
        // These replacements run over the whole output, including attribute values, CSS and the
        // title. Zero-width non-joiners become spaces, em dashes become " - " and en dashes become
        // "-".
        return builder.toString()
                .replace("\u200C", " ")
                .replace("\u2014", " - ")
                .replace("\u2013", "-");
    }
    /** Provenance caption listing a section's source images and any unreadable parts. */
    private static void appendBoardCaption(StringBuilder html, JSONObject section, boolean english) {
        // Either part alone is enough to produce a caption. Only when both the number list and the
        // unreadable text are empty is nothing written.
        JSONArray numbers = section.optJSONArray("imageNumbers");
        String unreadable = section.optString("unreadable").trim();
        if ((numbers == null || numbers.length() == 0) && unreadable.isEmpty()) return;
        html.append("<p class='coverage'>");
        if (numbers != null && numbers.length() > 0) {
            // Image numbers are formatted with locale-specific digits. Example: English with
            // imageNumbers [3, 5] and unreadable text gives "Source images 3, 5. " followed by the
            // inline-formatted text.
            NumberFormat digits = NumberFormat.getIntegerInstance(english ? Locale.US : new Locale("fa", "IR"));
            html.append(english ? "Source images " : "عکس های منبع ");
            for (int index = 0; index < numbers.length(); index++) {
                if (index > 0) html.append(english ? ", " : "، ");
                html.append(digits.format(numbers.optInt(index)));
            }
            if (!unreadable.isEmpty()) html.append(". ");
        }
        if (!unreadable.isEmpty()) html.append(formatInline(unreadable));
        html.append("</p>");
    }
    /**
     * Sections render in their array order, and the article ids topic-1, topic-2, … follow that
     * order for the contents links. A missing "sections" array, a section without "notes", or a
     * non-numeric entry in a section's imageNumbers throws JSONException instead of being skipped.
     */
    private static String renderBoardHandout(Context context, JSONObject source, JSONObject handout, String css, boolean english) throws JSONException {
        String title = handout.optString("handoutTitle").trim();
        if (title.isEmpty()) title = LessonDetails.from(source).title();
        JSONArray sections = handout.getJSONArray("sections");
        StringBuilder html = new StringBuilder((english ? "<!doctype html><html lang='en' dir='ltr'>" : "<!doctype html><html lang='fa' dir='rtl'>"))
                .append("<head><meta charset='UTF-8'><meta name='viewport' content='width=device-width, initial-scale=1'>")
                .append("<meta name='jozvesho-source-revision' content='").append(KnowledgeSnapshot.hash(source.toString())).append("'>")
                .append(KnowledgeArtifact.html(source, "board-notes"))
                .append(katexHeadTags()).append("<style>").append(css)
                .append("</style><title>").append(escape(title)).append("</title></head><body class='board-reference")
                .append(css.contains("/* Theme: Handwritten Notebook") ? " hand-notebook" : "").append("'><main>");
        // This warning comes only from the handout's own flag. It is independent of whether photos
        // later fail to render here.
        if (handout.optBoolean("boardCoverageIncomplete")) html.append("<p class='coverage'>").append(english ? "Some attached photos could not be covered." : "خواندن بعضی عکس های پیوست کامل نشد.").append("</p>");
        LessonEvidence evidence = new LessonEvidence(source);
        NumberFormat digits = NumberFormat.getIntegerInstance(english ? Locale.US : new Locale("fa", "IR"));
        Set<Integer> renderedImages = new LinkedHashSet<>();
        Set<Integer> plannedImages = new LinkedHashSet<>();
        StringBuilder photoAppendix = new StringBuilder();
        // The photo pre-pass runs before any section is written so that renderedImages is complete
        // when the per-section source lines decide which numbers become links. Without a context
        // no photos are collected and nothing is marked unavailable.
        if (context != null) {
            BoardSources sources = new BoardSources(source);
            for (int index = 0; index < sections.length(); index++) {
                JSONArray numbers = sections.getJSONObject(index).optJSONArray("imageNumbers");
                for (int offset = 0; numbers != null && offset < numbers.length(); offset++) {
                    int imageNumber = numbers.optInt(offset);
                    // Non-positive numbers are ignored, and add returning false skips repeats.
                    // Example: sections listing [1, 2] and [2, 3] append photos 1, 2 and 3 once
                    // each, in first-seen order.
                    if (imageNumber <= 0 || !plannedImages.add(imageNumber)) continue;
                    String alt = (english ? "Source image " : "عکس منبع ") + digits.format(imageNumber);
                    // Each referenced photo is appended once; only the ones that rendered get links.
                    if (LessonAttachment.appendPhotoHtml(context, sources.attachment(imageNumber), alt, "board-image-" + imageNumber, photoAppendix)) renderedImages.add(imageNumber);
                }
            }
        }
        html.append("<nav class='contents'><strong>").append(english ? "Contents" : "فهرست مطالب").append("</strong><ol>");
        // getString throws if a section has no title, even though the section heading below
        // tolerates a missing one through optString.
        for (int index = 0; index < sections.length(); index++) contentsItem(html, index + 1, sections.getJSONObject(index).getString("title"));
        html.append("</ol></nav>");
        // A compact session map follows the contents.
        appendSessionMap(html, sections, english);
        for (int index = 0; index < sections.length(); index++) {
            JSONObject section = sections.getJSONObject(index);
            // The index must be stored before the notes, tables and review are rendered, because
            // those steps build edit paths for the current section.
            if (isEditMode()) EDIT_SEC_IDX.set(index);
            JSONArray notes = section.getJSONArray("notes");
            // In edit mode, record each note's index within its section.
            if (isEditMode() && EDIT_NOTE_INDEX.get() != null) {
                for (int ni = 0; ni < notes.length(); ni++) {
                    JSONObject note = notes.optJSONObject(ni);
                    if (note != null) EDIT_NOTE_INDEX.get().put(note, ni);
                }
            }
            html.append("<article class='board-topic' id='topic-").append(index + 1).append("'").append(isEditMode() ? " data-sec='" + index + "' data-nav='sec:" + index + "'" : "").append("><header class='board-header'><small>")
                    .append(english ? "Cornell notes · Classroom images" : "جزوه کرنل | عکس تخته").append("</small>");
            // The main heading appears only inside the first article. Its edit path is
            // details:course when the title came from the lesson details, and notes:handoutTitle
            // otherwise.
            if (index == 0) html.append("<h1").append(epAttr(handout.optString("handoutTitle").trim().isEmpty() ? "details:course" : "notes:handoutTitle", title)).append(">").append(formatInline(title)).append("</h1>");
            String sTitle = section.optString("title");
            html.append("</header><h2>").append(digits.format(index + 1)).append(". ");
            if (isEditMode()) {
                html.append("<span").append(epAttr("sec:" + index + ":title", sTitle)).append(">").append(formatInline(sTitle)).append("</span></h2>");
            } else {
                html.append(formatInline(sTitle)).append("</h2>");
            }
            JSONArray questions = section.optJSONArray("questions");
            boolean hasCues = questions != null && questions.length() > 0;
            // The two-column wrapper is used only when the section has at least one cue; otherwise
            // the content sits in a plain div.
            html.append(hasCues ? "<div class='board-columns'>" : "<div>");
            if (hasCues) {
                html.append("<aside class='board-cues'><strong>").append(english ? "Review cues" : "کلیدهای مرور").append("</strong><ul>");
                for (int qi = 0; qi < questions.length(); qi++) {
                    String q = questions.optString(qi);
                    html.append("<li dir='auto'").append(epAttr("sec:" + index + ":q:" + qi, q)).append(">").append(formatInline(q)).append("</li>");
                }
                html.append("</ul></aside>");
            }
            html.append("<div class='board-content'>");
            appendNotes(html, notes, english, evidence);
            appendDiagrams(html, section.optJSONArray("diagrams"), css.contains("/* Theme: Handwritten Notebook"));
            // In edit mode section tables get the "sec:<index>" prefix; outside edit mode null is
            // passed.
            appendTables(html, section.optJSONArray("tables"), isEditMode() ? "sec:" + index : null, english);
            html.append("</div></div>");
            String summary = section.optString("summary").trim();
            if (!summary.isEmpty()) {
                html.append("<p class='board-summary'><strong>").append(english ? "Takeaway. " : "جمع بندی. ").append("</strong>");
                if (isEditMode()) {
                    html.append("<span").append(epAttr("sec:" + index + ":summary", summary)).append(">").append(formatInline(summary)).append("</span></p>");
                } else {
                    html.append(formatInline(summary)).append("</p>");
                }
            }
            appendSectionReview(html, section, english);
            JSONArray numbers = section.optJSONArray("imageNumbers");
            String unreadable = section.optString("unreadable").trim();
            // Source numbers link to the photo anchors only for images that actually rendered.
            // When a context was given, the others are labelled unavailable. Without a context the
            // numbers are printed plainly, since no photo rendering was attempted.
            if ((numbers != null && numbers.length() > 0) || !unreadable.isEmpty()) {
                html.append("<p class='board-source'>");
                if (numbers != null && numbers.length() > 0) {
                    html.append(english ? "Source images " : "عکس های منبع ");
                    for (int n = 0; n < numbers.length(); n++) {
                        if (n > 0) html.append(english ? ", " : "، ");
                        int imageNumber = numbers.getInt(n);
                        if (renderedImages.contains(imageNumber)) html.append("<a href='#board-image-").append(imageNumber).append("'>");
                        html.append(digits.format(imageNumber));
                        if (renderedImages.contains(imageNumber)) html.append("</a>");
                        else if (context != null) html.append(english ? " (unavailable)" : " (در دسترس نیست)");
                    }
                    if (!unreadable.isEmpty()) html.append(". ");
                }
                if (!unreadable.isEmpty()) html.append(formatInline(unreadable));
                html.append("</p>");
            }
            html.append("</article>");
        }
        // Resetting to -1 keeps the overview table and self-test from being tied to the last
        // section's index.
        if (isEditMode()) EDIT_SEC_IDX.set(-1);
        JSONObject table = handout.optJSONObject("overviewTable");
        if (table != null) {
            html.append("<div class='board-comparison'>");
            // The single overview table is wrapped in a one-element array to reuse the section
            // table renderer under the "overview" edit prefix.
            appendTables(html, new JSONArray().put(table), isEditMode() ? "overview" : null, english);
            html.append("</div>");
        }
        JSONArray selfQuiz = handout.optJSONArray("selfQuiz");
        if (selfQuiz != null && selfQuiz.length() > 0) {
            html.append("<div class='board-quiz'").append(isEditMode() ? " data-nav='selfQuiz'" : "").append("><h3>").append(english ? "Self-test" : "خودآزمایی").append("</h3><ol>");
            for (int index = 0; index < selfQuiz.length(); index++) {
                JSONObject pair = selfQuiz.optJSONObject(index);
                // Pairs missing either the question or the answer are dropped. The edit path keeps
                // the original array index, so paths can skip numbers while the visible list stays
                // consecutive.
                if (pair != null && !pair.optString("q").isEmpty() && !pair.optString("a").isEmpty()) {
                    String q = pair.optString("q");
                    String a = pair.optString("a");
                    if (isEditMode()) html.append("<li><span").append(epAttr("selfQuiz:" + index + ":q", q)).append(">").append(formatInline(q)).append("</span> <strong").append(epAttr("selfQuiz:" + index + ":a", a)).append(">").append(formatInline(a)).append("</strong></li>");
                    else html.append("<li>").append(formatInline(q)).append(" <strong>").append(formatInline(a)).append("</strong></li>");
                }
            }
            html.append("</ol></div>");
        }
        // The appendix heading is written only if at least one photo produced HTML.
        if (photoAppendix.length() > 0) html.append("<section class='board-photo-appendix'><h2>")
                .append(english ? "Source photos" : "عکس های منبع").append("</h2>")
                .append(photoAppendix).append("</section>");
        // These replacements run on the whole finished page, CSS and script included. Zero-width
        // non-joiners become spaces, em dashes become " - " and en dashes become "-".
        return html.append("</main>").append(katexBootstrapScript()).append("</body></html>").toString()
                .replace("\u200C", " ").replace("\u2014", " - ").replace("\u2013", "-");
    }
    /**
     * Builds a comparison key for question text. It lowercases, maps Arabic yeh and kaf to their
     * Persian forms, drops zero-width non-joiners and removes everything except letters and
     * digits. Example: "What is X?" becomes "whatisx".
     */
    private static String questionKey(String value) {
        return value.toLowerCase(Locale.ROOT)
                .replace('ي', 'ی').replace('ك', 'ک').replace("\u200C", "")
                .replaceAll("[^\\p{L}\\p{N}]", "");
    }
    /**
     * Projects each section's first keyword and review question into one compact table,
     * up to eight rows. Skipped when fewer than two sections qualify.
     */
    private static void appendSessionMap(StringBuilder html, JSONArray sections, boolean english) throws JSONException {
        JSONArray rows = new JSONArray();
        // The loop stops once eight rows are collected, so later qualifying sections are never
        // examined.
        for (int index = 0; index < sections.length() && rows.length() < 8; index++) {
            JSONObject section = sections.getJSONObject(index);
            JSONObject review = section.optJSONObject("review");
            JSONArray keywords = section.optJSONArray("keywords");
            // A section qualifies only with a review object, a non-blank first keyword and a
            // non-blank review question. Sections that fail are skipped without using up a row.
            if (review == null || keywords == null || keywords.length() == 0) continue;
            String keyword = keywords.optString(0).trim();
            String signature = review.optString("q").trim();
            if (keyword.isEmpty() || signature.isEmpty()) continue;
            rows.put(new JSONArray().put(section.optString("title")).put(keyword).put(signature));
        }
        // With a single qualifying section the map would repeat that section, so nothing is
        // written. Example: five sections where only one has a review question produce no map.
        if (rows.length() < 2) return;
        JSONObject table = new JSONObject()
                .put("title", english ? "Session map" : "نقشه مطالعه جلسه")
                .put("headers", english ? new JSONArray().put("Section").put("Key concept").put("Guiding question")
                        : new JSONArray().put("بخش").put("مفهوم کلیدی").put("پرسش راهنما"))
                .put("rows", rows);
        // The session map is written through the single-argument table overload, so it carries no
        // edit prefix.
        appendTables(html, new JSONArray().put(table));
    }
    /** Renders the section's review question and answer as a self-quiz item, editable in edit mode. */
    private static void appendSectionReview(StringBuilder html, JSONObject section, boolean english) {
        JSONObject review = section.optJSONObject("review");
        if (review == null) return;
        String question = review.optString("q").trim();
        String answer = review.optString("a").trim();
        // Both question and answer must be non-blank, or the whole review block is omitted.
        if (question.isEmpty() || answer.isEmpty()) return;
        int editSec = currentEditSec();
        html.append("<div class='self-quiz-item'><p class='sq-q' dir='auto'><strong>")
                .append(english ? "Review question · " : "پرسش مرور · ");
        // Edit attributes are written only when a real section index is in effect. A -1 index from
        // outside the section loop falls back to plain output.
        if (isEditMode() && editSec >= 0) {
            html.append("<span").append(epAttr("sec:" + editSec + ":rev:q", question)).append(">").append(formatInline(question)).append("</span></strong></p><p class='sq-a' dir='auto'").append(epAttr("sec:" + editSec + ":rev:a", answer)).append(">").append(formatInline(answer)).append("</p></div>");
        } else {
            html.append(formatInline(question)).append("</strong></p><p class='sq-a' dir='auto'>").append(formatInline(answer)).append("</p></div>");
        }
    }
    /**
     * The stylesheet links are relative, so they resolve against whatever base URL the page is
     * loaded with; the Prism stylesheet travels with the KaTeX one.
     */
    static String katexHeadTags() {
        return "<link rel='stylesheet' href='katex/katex.min.css'>"
                + "<link rel='stylesheet' href='prism/prism.min.css'>";
    }
    /**
     * Every element with a data-tex attribute is rendered in place. Elements with class
     * equation-box use display mode and get a leading \displaystyle unless the source already uses
     * it or a \begin environment. throwOnError is false and each call is wrapped in try, so bad
     * TeX still leaves the element marked katex-rendered. Prism highlighting runs only if the
     * library loaded.
     */
    static String katexBootstrapScript() {
        // fixSvgs finds, for each label, the smallest enclosing rect, circle or ellipse. It
        // shrinks an overflowing label to at least 0.62 scale and 7.2 size, then squeezes it with
        // textLength. Free non-white labels get a white halo. Up to six passes nudge overlapping
        // labels vertically, moving the free one first. The viewBox then grows to cover all
        // content plus 8 units. It runs after fonts load and again 120 ms later.
        return "<script src='katex/katex.min.js'></script>"
                + "<script src='katex/mhchem.min.js'></script>"
            + "<script src='prism/prism-bundle.min.js'></script>"
                + "<script>"
                + "(function(){"
                + "if(typeof katex!=='undefined'){"
                + "var els=document.querySelectorAll('[data-tex]');"
                + "for(var i=0;i<els.length;i++){"
                + "var el=els[i],tex=el.getAttribute('data-tex');"
                + "if(!tex)continue;"
                + "var disp=el.classList.contains('equation-box');"
                // Display equations get \displaystyle unless they already set it or use an environment.
                + "var renderTex=(disp&&tex.indexOf('\\\\displaystyle')<0&&tex.indexOf('\\\\begin{')<0)?('\\\\displaystyle '+tex):tex;"
                + "try{katex.render(renderTex,el,{displayMode:disp,throwOnError:false,strict:false,trust:false});}catch(e){}"
                + "el.classList.add('katex-rendered');"
                + "}"
                + "}"
                // Syntax-highlight code blocks when Prism is loaded.
            + "if(typeof Prism!=='undefined'&&Prism.highlightAll){try{Prism.highlightAll();}catch(e){}}"
            + "function fixSvgs(){try{"
            + "var svgs=document.querySelectorAll('figure svg,.diagram svg,.lesson-visual svg,.mm-wrap svg');"
            + "for(var s=0;s<svgs.length;s++){"
            + "var svg=svgs[s];if(!svg.getBBox)continue;"
            + "var vb=(svg.getAttribute('viewBox')||'').trim().split(/[\\s,]+/).map(Number);"
            + "var vw=vb.length===4&&vb[2]>0?vb[2]:560,vh=vb.length===4&&vb[3]>0?vb[3]:200;"
            + "var shapes=[];var shEls=svg.querySelectorAll('rect,circle,ellipse');"
            + "for(var j=0;j<shEls.length;j++){try{var sb=shEls[j].getBBox();if(sb.width>18&&sb.height>14&&sb.width<vw*0.86)shapes.push({el:shEls[j],b:sb});}catch(e){}}"
            + "var texts=svg.querySelectorAll('text');var tList=[];"
            + "for(var i=0;i<texts.length;i++){var t=texts[i];try{var tb=t.getBBox();"
            + "if(tb.width<=0||tb.height<=0)continue;"
            + "var cx=tb.x+tb.width/2,cy=tb.y+tb.height/2,best=null;"
            + "for(var k=0;k<shapes.length;k++){var r=shapes[k].b;if(cx>=r.x-4&&cx<=r.x+r.width+4&&cy>=r.y-4&&cy<=r.y+r.height+4){if(!best||r.width*r.height<best.b.width*best.b.height)best=shapes[k];}}"
            + "if(best&&tb.width>best.b.width-8){var fs=parseFloat(getComputedStyle(t).fontSize||t.getAttribute('font-size')||'11')||11;var scale=Math.max(0.62,(best.b.width-10)/tb.width);t.setAttribute('font-size',(Math.max(7.2,fs*scale)).toFixed(1));tb=t.getBBox();if(tb.width>best.b.width-6){t.setAttribute('textLength',(best.b.width-8).toFixed(1));t.setAttribute('lengthAdjust','spacingAndGlyphs');tb=t.getBBox();}}"
            + "var fill=(t.getAttribute('fill')||getComputedStyle(t).fill||'').toLowerCase();"
            + "var isWhite=fill==='#fff'||fill==='#ffffff'||fill==='white'||fill==='rgb(255, 255, 255)';"
            + "if(!best&&!isWhite){t.style.paintOrder='stroke';t.style.stroke='rgba(255,255,255,0.92)';t.style.strokeWidth='3px';t.style.strokeLinejoin='round';}"
            + "tList.push({el:t,box:tb,inShape:!!best});}catch(e){}}"
            + "for(var pass=0;pass<6;pass++){var moved=false;"
            + "for(var a=0;a<tList.length;a++){for(var b=a+1;b<tList.length;b++){var A=tList[a],B=tList[b];if(A.inShape&&B.inShape)continue;"
            + "var ba=A.el.getBBox(),bb=B.el.getBBox();if(ba.x<bb.x+bb.width+2&&ba.x+ba.width+2>bb.x&&ba.y<bb.y+bb.height+1.5&&ba.y+ba.height+1.5>bb.y){var target=B.inShape?A.el:B.el;var push=(ba.y<=bb.y?1:-1)*(Math.min(ba.height,bb.height)*0.75+3);var curY=parseFloat(target.getAttribute('y')||'0');if(!isNaN(curY)){target.setAttribute('y',(curY+push).toFixed(1));moved=true;}}}}"
            + "if(!moved)break;}"
            + "try{var all=svg.getBBox();if(all.width>0&&all.height>0&&vb.length===4){var nx=Math.min(vb[0],all.x-8),ny=Math.min(vb[1],all.y-8);var nr=Math.max(vb[0]+vb[2],all.x+all.width+8),nb=Math.max(vb[1]+vb[3],all.y+all.height+8);if(nx<vb[0]||ny<vb[1]||nr>vb[0]+vb[2]||nb>vb[1]+vb[3])svg.setAttribute('viewBox',nx.toFixed(1)+' '+ny.toFixed(1)+' '+(nr-nx).toFixed(1)+' '+(nb-ny).toFixed(1));}}catch(e){}}"
            + "}catch(e){}}"
            + "if(document.fonts&&document.fonts.ready){document.fonts.ready.then(fixSvgs);}else{fixSvgs();}"
            + "setTimeout(fixSvgs,120);"
                + "})();"
                + "</script>";
    }
    /**
     * Returns "" for null input and for input that healFormula reduces to empty. A formula
     * recognised as a standard potential returns early. Any other formula goes through a fixed
     * pipeline: infix and fraction upgrade, then exponent braces, then word-to-command and symbol
     * rewrites, then whitespace cleanup.
     */
    static String toKatexTex(String value) {
        if (value == null) return "";
        String source = ScientificVerifier.healFormula(value);
        if (source.isEmpty()) return "";
        // Only "E° = ..." / "E^ = ..." formulas are checked as standard potentials.
        String potential = "";
        // potential stays empty unless the source contains '=' and starts with "E°" or "E^". Only
        // then is it normalized and tested against STANDARD_POTENTIAL.
        if (source.indexOf('=') >= 0) {
            if (source.startsWith("E\u00b0") || source.startsWith("E^")) {
                potential = MathTypesetter.normalizeScientific(source);
            }
        }
        if (MathTypesetter.STANDARD_POTENTIAL.matcher(potential).matches()) {
            return potential.replace("\u00a0mV", "\\,\\mathrm{mV}")
                    .replace("\u00a0V", "\\,\\mathrm{V}");
        }
        /* Upgrade infix math (a/b, sqrt(x), parenthesised exponents) to LaTeX \frac and
           ^{...} before the symbol replacements below. */
        String math = ScientificVerifier.upgradeSlashedFractionsToFrac(
                FormulaMathView.upgradeInfixToLaTeX(source));
        // Runs after the infix upgrade, so any "^(...)" groups still left are turned into "^{...}"
        // before the replacements below.
        math = convertParenExponentsToTex(math);

        // Examples: "p_hat_x" becomes "\hat{p}_{x}", "<x>" becomes "\langle x \rangle", and
        // "alpha" becomes "\alpha ". The lookbehind (?<![\\A-Za-z]) and the letter lookahead stop
        // these rules from rewriting a command already emitted or part of a longer word, so
        // "alphabet" is left alone. "*" becomes \cdot except right after ^ or {. Runs of
        // U+0600–U+06FF characters are wrapped in \text{...}. The padding spaces added by the
        // rewrites are then collapsed to one space and trimmed.
        math = math.replaceAll("(?<![\\\\A-Za-z])([A-Za-z])_hat_([A-Za-z0-9]+)\\b", "\\\\hat{$1}_{$2}")
                .replaceAll("(?<![\\\\A-Za-z])([A-Za-z])_hat\\b", "\\\\hat{$1}")
                .replaceAll("<\\s*([A-Za-z0-9_\\\\^{}\\-+,\\s]{1,18})\\s*>", "\\\\langle $1 \\\\rangle")
                .replaceAll("(?<![\\\\A-Za-z])integral(?![A-Za-z])", "\\\\int ")
                .replaceAll("(?<![\\\\A-Za-z])dtau(?![A-Za-z])", "d\\\\tau ")
                .replaceAll("(?<![\\\\A-Za-z])hbar(?![A-Za-z])", "\\\\hbar ")
                .replaceAll("(?<![\\\\A-Za-z])(Psi|psi|alpha|beta|gamma|delta|Delta|epsilon|theta|lambda|mu|nu|omega|Omega|pi|Pi|sigma|Sigma|tau|phi|Phi|chi|infty)(?![A-Za-z])", "\\\\$1 ")
                .replaceAll("(?<![\\\\A-Za-z])(sin|cos|tan|ln|log|exp)(?![A-Za-z])", "\\\\$1 ")
                .replaceAll("(?<!\\^)(?<!\\{)\\*", " \\\\cdot ")
                .replace("→", " \\rightarrow ")
                .replace("⇌", " \\rightleftharpoons ")
                .replace("≤", " \\le ")
                .replace("≥", " \\ge ")
                .replace("≠", " \\ne ")
                .replace("≈", " \\approx ")
                .replace("±", " \\pm ")
                .replace("×", " \\times ")
                .replace("·", " \\cdot ")
                .replace("∞", " \\infty ")
                .replace("ℏ", " \\hbar ")
                .replace("∫", " \\int ")
                .replace("∂", " \\partial ")
                .replace("ψ", " \\psi ")
                .replace("Ψ", " \\Psi ")
                .replace("α", " \\alpha ")
                .replace("ν", " \\nu ")
                .replace("ω", " \\omega ")
                .replace("π", " \\pi ")
                .replace("τ", " \\tau ")
                .replace("Δ", " \\Delta ")
                .replace("−", "-")
                .replaceAll("(?<!\\\\text\\{)([\\u0600-\\u06FF][\\u0600-\\u06FF\\s]*[\\u0600-\\u06FF]|[\\u0600-\\u06FF])", "\\\\text{$1}")
                .replaceAll("\\s{2,}", " ")
                .trim();
        return math;
    }
    /** Re-wraps `^(...)` paren groups in braces (nested too) so KaTeX renders them. */
    private static String convertParenExponentsToTex(String math) {
        // The "+ 8" only sizes the buffer; the output may grow past it.
        StringBuilder out = new StringBuilder(math.length() + 8);
        int index = 0;
        int length = math.length();
        while (index < length) {
            char character = math.charAt(index);
            // Depth counting starts at the '(' at index+1, so the first step sets depth to 1 and
            // the scan stops at the matching ')'. For example "e^(2(x+1))" becomes "e^{2(x+1)}".
            // The inner text is converted recursively, so "a^(b^(c))" becomes "a^{b^{c}}".
            if (character == '^' && index + 1 < length && math.charAt(index + 1) == '(') {
                int depth = 0;
                int cursor = index + 1;
                while (cursor < length) {
                    char scan = math.charAt(cursor);
                    if (scan == '(') {
                        depth++;
                    } else if (scan == ')') {
                        depth--;
                        if (depth == 0) break;
                    }
                    cursor++;
                }
                // An unclosed "^(" leaves cursor at length. It then falls through, and the '^' and
                // everything after it are copied unchanged.
                if (cursor < length && depth == 0) {
                    out.append("^{").append(convertParenExponentsToTex(math.substring(index + 2, cursor)))
                            .append('}');
                    index = cursor + 1;
                    continue;
                }
            }
            out.append(character);
            index++;
        }
        return out.toString();
    }
    /**
     * Writes the visuals through LessonVisualsHtml first, then one formula figure per math line.
     * The heading depends on line.calculation() and on the language.
     */
    private static void appendScience(
            StringBuilder html, LessonVisuals visuals, LessonMath math, boolean english) {
        LessonVisualsHtml.append(html, visuals, english);
        for (LessonMath.Line line : math.lines) {
            html.append("<figure class='lesson-visual formula'><h3>")
                    .append(line.calculation()
                            ? (english ? "Calculated from class data"
                                    : "\u0645\u062d\u0627\u0633\u0628\u0647 \u0627\u0632 \u062f\u0627\u062f\u0647 \u0647\u0627\u06cc \u06a9\u0644\u0627\u0633")
                            : (english ? "Equation from speech"
                                    : "\u0631\u0627\u0628\u0637\u0647\u0654 \u06af\u0641\u062a\u0647 \u0634\u062f\u0647"))
                    .append("</h3>");
            // The four parts are written in a fixed order: input, relation, expression, answer.
            // Each is escaped and forced left-to-right, and empty parts are skipped. The parts
            // must be non-null, because isEmpty() is called on each one.
            for (String part : new String[]{line.input, line.relation, line.expression, line.answer}) {
                if (!part.isEmpty()) html.append("<p dir='ltr'>").append(escape(part)).append("</p>");
            }
            html.append("</figure>");
        }
    }
    /**
     * Builds the whole cover header: institution line, title, session, metadata rows, layout name
     * and an optional legend. details fields are read with isEmpty() and must be non-null.
     */
    private static void cover(
            StringBuilder html, LessonDetails details, String title,
            Set<String> visualTypes, boolean whiteboard, boolean recording,
            boolean english, NotePresentation presentation) {
        // Joins institution, level and field with " · ", skipping empty parts and putting a
        // separator only between non-empty ones. For example, empty institution, level "BSc" and
        // field "Physics" give "BSc · Physics". If all three are empty, instLabel is shown
        // instead.
        StringBuilder institution = new StringBuilder(details.institution);
        for (String part : new String[]{details.level, details.field}) {
            if (!part.isEmpty()) {
                if (institution.length() > 0) institution.append(" \u00b7 ");
                institution.append(part);
            }
        }
        String instLabel = english ? "Jozvesho" : "\u062c\u0632\u0648\u0647 \u0634\u0648";
        // Edit mode adds data-nav='cover'. The course edit attribute carries details.course, or
        // the title when course is empty, while the visible heading is always the title.
        boolean e = isEditMode();
        html.append(e
                ? "<header class='cover' data-nav='cover'>"
                : "<header class='cover'>")
                .append("<p class='institution' dir='auto'>")
                .append(escape(institution.length() == 0 ? instLabel : institution.toString()))
                .append("</p>")
                .append("<h1 class='hand-highlight' dir='auto'")
                .append(epAttr("details:course",
                        details.course.isEmpty() ? title : details.course))
                .append(">")
                .append(escape(title))
                .append("</h1>")
                .append("<p class='session' dir='auto'")
                .append(epAttr("details:session", details.session))
                .append(">")
                .append(escape(details.session.isEmpty()
                        ? (english ? "Lecture handout" : "\u062c\u0632\u0648\u0647 \u062c\u0644\u0633\u0647")
                        : details.session))
                .append("</p><div class='metadata'>");
        // Rows with empty values are left out by metadata(). Passing null as the field key means
        // the row gets no edit attribute.
        metadata(html, english ? "Lecturer" : "\u0645\u062f\u0631\u0633", details.lecturer,
                "details:lecturer");
        // whiteboard takes precedence over recording. When neither is set, the value is "" and the
        // Source row is omitted.
        metadata(html, english ? "Source" : "\u0645\u0646\u0628\u0639",
                whiteboard
                        ? (english ? "Whiteboard / handwritten notes"
                                : "\u062a\u0635\u0648\u06cc\u0631 \u062a\u062e\u062a\u0647 / \u062c\u0632\u0648\u0647 \u062f\u0633\u062a \u0646\u0648\u06cc\u0633")
                        : recording ? (english ? "Class recording" : "\u0648\u06cc\u0633 \u06a9\u0644\u0627\u0633") : "",
                null);
        metadata(html, english ? "Prepared by" : "\u062a\u0647\u06cc\u0647 \u0648 \u062a\u0646\u0638\u06cc\u0645",
                details.author, "details:author");
        // The lesson-type row appears only for a style other than AUTO.
        if (details.style != LessonDetails.Style.AUTO) {
            metadata(html, english ? "Lesson type" : "\u0646\u0648\u0639 \u062f\u0631\u0633",
                    english ? details.style.englishLabel : details.style.label, null);
        }
        html.append(english ? "</div><p class='method'>Note layout \u00b7 <strong>"
                        : "</div><p class='method'>\u0646\u0645\u0627\u06cc \u062c\u0632\u0648\u0647 \u00b7 <strong>")
                .append(escape(english ? presentation.english : presentation.persian)).append("</strong></p>");
        // The legend div is opened when the first present tag is found and closed only if it was
        // opened. Spans always follow this fixed tag order, whatever order visualTypes has.
        boolean legend = false;
        for (String tag : new String[]{"definition", "emphasis", "exam", "supplement", "aside"}) {
            if (visualTypes.contains(tag)) {
                if (!legend) html.append("<div class='legend'>");
                legend = true;
                html.append("<span class='").append(tag).append("'>").append(label(tag, english)).append("</span>");
            }
        }
        if (legend) html.append("</div>");
        html.append("</header>");
    }
    private static void metadata(
            StringBuilder html, String labelText, String value, String field) {
        // An empty value writes nothing. labelText is appended without escaping, while value is
        // escaped.
        if (value.isEmpty()) return;
        html.append("<span>").append(labelText).append(" <strong><bdi")
                .append(field == null ? "" : epAttr(field, value)).append(">")
                .append(escape(value)).append("</bdi></strong></span>");
    }
    /**
     * Collects at most six keywords in insertion order, from three sources by priority. First come
     * stored "keywords". Next come glossary entries found in the non-formula block text. Last come
     * parenthesised English terms from that text. A block without "text", or a non-object entry in
     * blocks or glossary, throws JSONException.
     */
    private static Set<String> keywords(
            JSONObject source, JSONArray blocks, JSONArray glossary)
            throws JSONException {
        Set<String> result = new LinkedHashSet<>();
        JSONArray stored = source.optJSONArray("keywords");
        // A term already contained in an accepted entry counts as a duplicate
        // (see hasKeywordIgnoreCase).
        for (int index = 0; stored != null && index < stored.length() && result.size() < 6; index++) {
            String keyword = stored.optString(index).trim();
            if (!keyword.isEmpty() && !hasKeywordIgnoreCase(result, keyword)) result.add(keyword);
        }
        StringBuilder text = new StringBuilder();
        for (int index = 0; index < blocks.length(); index++) {
            JSONObject block = blocks.getJSONObject(index);
            // Formula blocks are excluded. Each block's text is prefixed with a space so words
            // from adjacent blocks do not run together.
            if (!"formula".equals(block.optString("kind"))) text.append(' ').append(block.getString("text"));
        }
        // Glossary "en" is lowercased before it is compared. "fa" is compared unchanged against
        // this lowered text.
        String normalized = text.toString().toLowerCase(Locale.ROOT);
        for (int index = 0; index < glossary.length() && result.size() < 6; index++) {
            JSONObject item = glossary.getJSONObject(index);
            String en = item.optString("en").trim();
            String fa = item.optString("fa").trim();
            // The English form is stored even when only the "fa" text matched.
            if (!en.isEmpty() && !hasKeywordIgnoreCase(result, en)
                    && (normalized.contains(en.toLowerCase(Locale.ROOT))
                    || (!fa.isEmpty() && normalized.contains(fa)))) {
                result.add(en);
            }
        }
        // Remaining slots are filled with English terms written in parentheses in the text.
        Matcher parenthetical = PARENTHETICAL_TERM.matcher(text);
        while (result.size() < 6 && parenthetical.find()) {
            String term = parenthetical.group(1).trim();
            // Rejects terms shorter than 3 characters, terms containing operator characters, terms
            // with fewer than 3 ASCII letters, and duplicates. For example "H2O" has only two
            // letters and is rejected.
            if (term.length() < 3 || term.matches(".*[+=/*^<>\\\\].*")
                    || term.replaceAll("[^A-Za-z]", "").length() < 3
                    || hasKeywordIgnoreCase(result, term)) continue;
            result.add(term);
        }
        return result;
    }
    /**
     * True when an entry of {@code accepted} equals {@code term} or contains it, ignoring
     * case; e.g. "Bayes" is contained in "Bayes' Theorem".
     */
    private static boolean hasKeywordIgnoreCase(Set<String> accepted, String term) {
        // Containment works one way only: an accepted "Bayes" does not block a later "Bayes'
        // Theorem", because only the accepted entry is searched.
        String lowered = term.toLowerCase(Locale.ROOT);
        for (String item : accepted) {
            String existing = item.toLowerCase(Locale.ROOT);
            if (existing.equals(lowered)
                    || existing.contains("(" + lowered + ")")
                    || existing.contains(lowered)) return true;
        }
        return false;
    }
    /**
     * Returns the input array itself when it is null or empty, or when section is null. Otherwise
     * it returns a new array of the same length with non-object entries kept as null. This keeps
     * positions aligned with the indices appendDiagrams writes into data-diag-idx.
     */
    private static JSONArray cleanDiagramsForSection(
            JSONObject section, JSONArray diagrams, boolean requireCoords) {
        if (diagrams == null || diagrams.length() == 0 || section == null) return diagrams;
        JSONArray result = new JSONArray();
        for (int index = 0; index < diagrams.length(); index++) {
            JSONObject diagram = diagrams.optJSONObject(index);
            result.put(diagram == null ? null
                    : AutoDiagramBuilder.repairIfEllipsized(section, diagram, requireCoords));
        }
        return result;
    }
    /**
     * For each diagram, uses the first usable form in this order: embedded raster image,
     * rasterized stamp PNG, SVG. Entries that are null, that come from Wikimedia, or whose caption
     * mentions Wikimedia Commons are skipped. The index written to data-diag-idx still counts
     * skipped entries.
     */
    private static void appendDiagrams(StringBuilder html, JSONArray diagrams, boolean handwritten) {
        if (diagrams == null) return;
        for (int index = 0; index < diagrams.length(); index++) {
            JSONObject diagram = diagrams.optJSONObject(index);
            if (diagram == null) continue;
            String caption = diagram.optString("caption").trim();
            if ("wikimedia".equalsIgnoreCase(diagram.optString("provider"))
                    || caption.contains("Wikimedia Commons")) {
                continue;
            }
            String diagramEditAttr = "";
            // Edit attributes are added only in edit mode with a non-negative current section.
            if (isEditMode() && currentEditSec() >= 0) {
                diagramEditAttr = " data-diag-sec='" + currentEditSec()
                        + "' data-diag-idx='" + index
                        + "' data-diag-cap='" + escape(caption) + "'";
            }
            // Raster images are embedded as data URIs.
            String aiDataUri = resolveDiagramImageDataUri(diagram);
            if (!aiDataUri.isEmpty()) {
                html.append("<figure class='lesson-visual ai-diagram'").append(diagramEditAttr)
                        .append("><img class='ai-diagram-img' src='")
                        .append(escape(aiDataUri)).append("' alt='").append(escape(caption)).append("'>");
                if (!caption.isEmpty()) {
                    html.append("<figcaption dir='auto'>")
                            .append(formatInline(caption)).append("</figcaption>");
                }
                html.append("</figure>");
                continue;
            }
            String svg = SvgDiagramParts.upgradeAndSanitizeSvg(diagram.optString("svg"), caption);
            // An empty result from upgradeAndSanitizeSvg drops the diagram entirely.
            if (svg.isEmpty()) continue;
            // Diagrams with stamp parts are rasterized when a render context is available.
            Context rasterContext = RENDER_CONTEXT.get();
            JSONArray parts = diagram.optJSONArray("parts");
            if (parts != null && ScienceStampPack.hasStampPart(parts) && rasterContext != null) {
                // Width is fixed at 1200, and height is 1200 × viewBox height ÷ width, clamped to
                // the range 360–900. For example, 800×600 gives 900, and 800×200 gives 300, which
                // is raised to 360. Math.max(1, width) avoids dividing by zero.
                double[] geometry = SvgDiagramParts.parseViewBox(svg);
                int imageWidth = 1200;
                int imageHeight = (int) Math.max(360L, Math.min(
                        900L, Math.round(imageWidth * (geometry[3] / Math.max(1d, geometry[2])))));
                String png = ScienceStampPack.renderCleanDiagramToDataUri(
                        rasterContext, parts, imageWidth, imageHeight);
                // An empty PNG falls through to the SVG path below.
                if (!png.isEmpty()) {
                    html.append("<figure class='lesson-visual ai-diagram'")
                            .append(diagramEditAttr)
                            .append("><img class='ai-diagram-img' src='")
                            .append(png).append("' alt='").append(escape(caption)).append("'>");
                    if (!caption.isEmpty()) {
                        html.append("<figcaption dir='auto'>")
                                .append(formatInline(caption)).append("</figcaption>");
                    }
                    html.append("</figure>");
                    continue;
                }
            }
            // Otherwise the SVG is shown, decorated with hand-drawn ink when requested.
            boolean qualitative = diagram.optBoolean("qualitative", false);
            html.append("<figure class='").append(HandwritingInk.classes(svg, qualitative)).append("'")
                    .append(diagramEditAttr)
                    .append(">").append(handwritten ? HandwritingInk.decorate(svg, qualitative) : svg);
            if (!caption.isEmpty()) {
                html.append("<figcaption dir='auto'>")
                        .append(formatInline(caption)).append("</figcaption>");
            }
            html.append("</figure>");
        }
    }
    /**
     * Returns the diagram's image as a PNG or JPEG data URI, taken from an inline data URI
     * or read from a local file; empty when neither is usable.
     */
    private static String resolveDiagramImageDataUri(JSONObject diagram) {
        // An inline value is accepted only with an exact base64 PNG or JPEG data-URI prefix;
        // anything else falls back to imagePath.
        String inline = diagram.optString("imageDataUri", "").trim();
        if (inline.startsWith("data:image/png;base64,") || inline.startsWith("data:image/jpeg;base64,")) {
            return inline;
        }
        String path = diagram.optString("imagePath", "").trim();
        if (path.isEmpty()) return "";
        File file = new File(path);
        // Only files between 512 bytes and 8 MiB are embedded.
        if (!file.isFile() || file.length() < 512L || file.length() > 8_388_608L) return "";
        try (FileInputStream in = new FileInputStream(file);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[8192];
            int read;
            while ((read = in.read(chunk)) != -1) out.write(chunk, 0, read);
            byte[] bytes = out.toByteArray();
            // The type is taken from the four-byte PNG signature. Any other content is labelled
            // image/jpeg.
            String mime = bytes.length >= 4
                    && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G'
                    ? "image/png" : "image/jpeg";
            String encoded;
            // android.util.Base64 is tried first. If it throws, for example outside an Android
            // runtime, java.util.Base64 produces the same unwrapped encoding.
            try {
                encoded = Base64.encodeToString(bytes, Base64.NO_WRAP);
            } catch (Throwable ignored) {
                encoded = java.util.Base64.getEncoder().encodeToString(bytes);
            }
            return "data:" + mime + ";base64," + encoded;
        } catch (Exception ignored) {
            return "";
        }
    }
    private static void appendTables(StringBuilder html, JSONArray tables) {
        // With no section key, tables never get edit attributes.
        appendTables(html, tables, null, false);
    }
    /**
     * In edit mode, a section key gives the table text its edit attributes.
     */
    private static void appendTables(StringBuilder html, JSONArray tables,
            String sectionKey, boolean editable) {
        if (tables == null) return;
        for (int index = 0; index < tables.length(); index++) {
            JSONObject table = tables.optJSONObject(index);
            if (table == null) continue;
            JSONArray headers = table.optJSONArray("headers");
            JSONArray rows = table.optJSONArray("rows");
            // A table needs at least two headers and at least one row, or it is skipped.
            if (headers == null || headers.length() < 2 || rows == null || rows.length() == 0) continue;
            // Edit mode: the overview and summary sections use their own key for the
            // table; other tables use section:tbl:index.
            String tableField = isEditMode() && sectionKey != null
                    ? ("overview".equals(sectionKey) || "summary".equals(sectionKey)
                        ? sectionKey : (sectionKey + ":tbl:" + index))
                    : null;
            String title = table.optString("title").trim();
            // The wrapper div is opened only when tableField is set, and is closed in the same
            // case after the caption.
            if (tableField != null) {
                html.append("<div class='je-table-wrap' data-nav='tbl:").append(escape(tableField)).append("'>");
            }
            if (!title.isEmpty()) {
                html.append("<h3 dir='auto'")
                        .append(tableField == null ? "" : epAttr("tbl:" + tableField + ":title", title))
                        .append(">")
                        .append(formatInline(title)).append("</h3>");
            }
            html.append(tableField == null ? "<table><thead><tr>" : "<table data-tbl='" + escape(tableField) + "'><thead><tr>");
            for (int column = 0; column < headers.length(); column++) {
                String header = headers.optString(column);
                html.append("<th scope='col' dir='auto'")
                        .append(tableField == null ? "" : (" data-tbl='" + escape(tableField)
                                + "' data-col='" + column + "'"
                                + epAttr("tbl:" + tableField + ":h:" + column, header)))
                        .append(">").append(formatInline(header))
                        .append("</th>");
            }
            html.append("</tr></thead><tbody>");
            for (int row = 0; row < rows.length(); row++) {
                JSONArray values = rows.optJSONArray(row);
                if (values == null) continue;
                html.append("<tr>");
                // The column count comes from the headers. Missing cells in a short row become ""
                // through optString, and extra cells are dropped.
                for (int column = 0; column < headers.length(); column++) {
                    String cellValue = values.optString(column);
                    html.append("<td dir='auto'")
                            .append(tableField == null ? "" : (" data-tbl='" + escape(tableField)
                                    + "' data-row='" + row + "' data-col='" + column + "'"
                                    + epAttr("tbl:" + tableField + ":r:" + row + ":c:" + column, cellValue)))
                            .append(">").append(formatInline(cellValue))
                            .append("</td>");
                }
                html.append("</tr>");
            }
            html.append("</tbody></table>");
            // The caption is escaped as plain text, unlike title and cells, which go through
            // formatInline.
            String caption = table.optString("caption").trim();
            if (!caption.isEmpty()) {
                html.append("<p class='coverage' dir='auto'")
                        .append(tableField == null ? "" : epAttr("tbl:" + tableField + ":caption", caption))
                        .append(">")
                        .append(escape(caption)).append("</p>");
            }
            if (tableField != null) html.append("</div>");
        }
    }
    private static void appendHandwrittenTopic(StringBuilder html, JSONObject rawTopic, JSONArray notes, boolean english, LessonEvidence evidence) throws JSONException {
        /* When the first diagram is qualitative and a subheading follows the opening notes,
           the notes from that subheading on are set in a row beside that diagram. */
        JSONArray topicDiagrams = rawTopic.optJSONArray("diagrams");
        // -1 means the notes contain no subheading. It fails the "> 0" test below, so the topic is
        // rendered without a split.
        int firstSubIdx = -1;
        for (int i = 0; i < notes.length(); i++) {
            JSONObject nObj = notes.optJSONObject(i);
            // The break keeps the index of the first subheading only; later subheadings stay in
            // the right-hand group.
            if (nObj != null && "subheading".equals(nObj.optString("kind"))) { firstSubIdx = i; break; }
        }
        // firstSubIdx must be above 0 so that some notes come before the subheading. The
        // optJSONObject null check runs before getJSONObject, which would throw on a non-object
        // entry. Example: kinds [normal, normal, subheading, normal] give firstSubIdx 2, so notes
        // 0 and 1 go left and notes 2 and 3 go right.
        boolean splitRich = firstSubIdx > 0 && topicDiagrams != null && topicDiagrams.length() > 0
                && topicDiagrams.optJSONObject(0) != null && topicDiagrams.getJSONObject(0).optBoolean("qualitative", false);
        if (splitRich) {
            JSONArray leftNotes = new JSONArray();
            JSONArray rightNotes = new JSONArray();
            for (int i = 0; i < notes.length(); i++) {
                if (i < firstSubIdx) leftNotes.put(notes.get(i));
                else                   rightNotes.put(notes.get(i));
            }
            appendNotes(html, leftNotes, english, evidence);
            // The row holds the right-hand notes and the first diagram side by side. Both divs
            // opened here are closed before the remaining diagrams are written.
            html.append("<div class='hand-benefit-row'><div class='hand-benefits'>");
            appendNotes(html, rightNotes, english, evidence);
            html.append("</div>");
            JSONArray oneDiagram = new JSONArray().put(topicDiagrams.getJSONObject(0));
            appendDiagrams(html, oneDiagram, true);
            html.append("</div>");
            // Diagrams from index 1 onward follow the row. The first diagram was already drawn
            // inside it, so it is not repeated.
            // A null placeholder at index 0 keeps data-diag-idx aligned with the original indexes.
            JSONArray rest = new JSONArray().put(JSONObject.NULL);
            for (int i = 1; i < topicDiagrams.length(); i++) rest.put(topicDiagrams.get(i));
            appendDiagrams(html, rest, true);
        } else {
            appendNotes(html, notes, english, evidence);
            appendDiagrams(html, topicDiagrams, true);
        }
        // Tables get a "sec:N" anchor only in edit mode and only when the current edit section is
        // 0 or more; otherwise the anchor is null.
        int editSec = currentEditSec();
        appendTables(html, rawTopic.optJSONArray("tables"), isEditMode() && editSec >= 0 ? "sec:" + editSec : null, english);
    }
    /**
     * Null or empty sections produce nothing. TABLE writes a numbered matrix of titles and
     * takeaways, VISUAL writes a roadmap of steps, and EXAM writes counters. Every other mode
     * appends nothing.
     */
    private static void appendPresentationOverview(StringBuilder html, JSONArray sections, JSONArray exam, NotePresentation presentation, boolean english) throws JSONException {
        if (sections == null || sections.length() == 0) return;
        // One formatter serves the whole overview, so row numbers and counts use the digits of the
        // chosen locale.
        NumberFormat digits = NumberFormat.getIntegerInstance(english ? Locale.ENGLISH : new Locale("fa", "IR"));
        if (presentation == NotePresentation.TABLE) {
            html.append("<section class='session-matrix-wrap'><p class='matrix-banner-title'><strong>")
                    .append(english ? "Session Overview Matrix" : "جدول کلیدی مباحث جلسه")
                    .append("</strong></p><table class='study-matrix session-matrix'><thead><tr><th scope='col' style='width:8%'>#</th><th scope='col' style='width:28%'>")
                    .append(english ? "Topic" : "مبحث")
                    .append("</th><th scope='col'>")
                    .append(english ? "Key Takeaway" : "محور و جمع بندی")
                    .append("</th></tr></thead><tbody>");
            for (int sec = 0; sec < sections.length(); sec++) {
                JSONObject section = sections.getJSONObject(sec);
                String takeaway = section.optString("summary", "").trim();
                // A blank summary falls back to the trimmed text of the first note.
                // getJSONObject(0) throws JSONException when that first entry is not an object.
                if (takeaway.isEmpty()) {
                    JSONArray beforePreview = section.optJSONArray("notes");
                    if (beforePreview != null && beforePreview.length() > 0) {
                        takeaway = beforePreview.getJSONObject(0).optString("text", "").trim();
                    }
                }
                // sec + 1 gives 1-based numbering, so the first section shows 1.
                html.append("<tr><td><strong>").append(digits.format(sec + 1)).append("</strong></td><td dir='auto'><strong>")
                        .append(formatInline(section.optString("title", "")))
                        .append("</strong></td><td dir='auto'>").append(formatInline(takeaway)).append("</td></tr>");
            }
            html.append("</tbody></table></section>");
            return;
        }
        if (presentation == NotePresentation.VISUAL) {
            html.append("<section class='visual-roadmap'><p class='matrix-banner-title'><strong>")
                    .append(english ? "Visual Session Roadmap" : "نقشه مسیر تصویری جلسه")
                    .append("</strong></p><div class='visual-roadmap-grid'>");
            for (int sec = 0; sec < sections.length(); sec++) {
                JSONObject section = sections.getJSONObject(sec);
                String beforePreview = section.optString("summary", "").trim();
                if (beforePreview.isEmpty()) {
                    JSONArray notePreview = section.optJSONArray("notes");
                    if (notePreview != null && notePreview.length() > 0) {
                        beforePreview = notePreview.getJSONObject(0).optString("text", "").trim();
                    }
                }
                // Previews over 110 characters are passed to LessonText.cleanSentence with a limit
                // of 110. A 150-character summary is therefore shortened, while a 100-character
                // one is kept as it is.
                if (beforePreview.length() > 110) beforePreview = LessonText.cleanSentence(beforePreview, 110);
                html.append("<div class='visual-roadmap-step'><span class='vr-num'>").append(digits.format(sec + 1))
                        .append("</span><div class='vr-body'><strong dir='auto'>")
                        .append(formatInline(section.optString("title", ""))).append("</strong>");
                // A section with neither a summary nor a first-note text still gets its numbered
                // step and title, but no paragraph.
                if (!beforePreview.isEmpty()) {
                    html.append("<p dir='auto'>").append(formatInline(beforePreview)).append("</p>");
                }
                html.append("</div></div>");
            }
            html.append("</div></section>");
            return;
        }
        if (presentation == NotePresentation.EXAM) {
            int questions = 0;
            int highlights = 0;
            int definitions = 0;
            int formulas = 0;
            for (int sec = 0; sec < sections.length(); sec++) {
                JSONObject section = sections.getJSONObject(sec);
                JSONArray sectionQuestions = section.optJSONArray("questions");
                // This counts every entry of the array, including blank strings. The table
                // presentation skips blank questions, so the two totals can differ.
                if (sectionQuestions != null) questions += sectionQuestions.length();
                JSONArray noteObjects = section.optJSONArray("notes");
                for (int i = 0; noteObjects != null && i < noteObjects.length(); i++) {
                    JSONObject note = noteObjects.optJSONObject(i);
                    if (note == null) continue;
                    String type = note.optString("kind", "normal");
                    // Each note adds to at most one counter, checked in this order: exam/emphasis,
                    // then definition, then formula. A "definition" note whose text is an equation
                    // therefore counts only as a definition.
                    if ("exam".equals(type) || "emphasis".equals(type)) highlights++;
                    else if ("definition".equals(type)) definitions++;
                    else if ("formula".equals(type) || isStandaloneEquation(note.optString("text"))) formulas++;
                }
            }
            html.append("<section class='exam-banner'><p class='exam-banner-title'><strong>")
                    .append(english ? "High-Yield Exam Checklist" : "بسته مرور سریع و امتحانی جلسه")
                    .append("</strong></p><div class='exam-stats'>")
                    .append("<span>").append(english ? "Exam alerts: " : "نکات پرتکرار: ").append("<strong>").append(digits.format(highlights)).append("</strong></span>")
                    .append("<span>").append(english ? "Definitions: " : "تعاریف کلیدی: ").append("<strong>").append(digits.format(definitions)).append("</strong></span>")
                    .append("<span>").append(english ? "Formulas: " : "فرمول ها: ").append("<strong>").append(digits.format(formulas)).append("</strong></span>")
                    .append("<span>").append(english ? "Questions: " : "پرسش های مرور: ").append("<strong>").append(digits.format(questions)).append("</strong></span>")
                    .append("</div></section>");
        }
    }
    private static void appendPresentation(StringBuilder html, JSONObject section, JSONArray notes, JSONArray questions, Set<String> seenEvidence, int sec, NotePresentation presentation, boolean english, LessonEvidence evidence, boolean diagramAllowance) throws JSONException {
        // seenEvidence and sec are used only by the OUTLINE branch. Each mode returns right after
        // its own sequence, so exactly one layout is written per call.
        JSONArray tables = section.optJSONArray("tables");
        // Diagrams are cleaned once, before the mode is chosen, so every branch receives the same
        // cleaned list.
        JSONArray sdiag = cleanDiagramsForSection(section, section.optJSONArray("diagrams"), english);
        /* In edit mode, tables of this section are tagged with "sec:N". */
        int editSec = currentEditSec();
        String secAnchor = isEditMode() && editSec >= 0 ? "sec:" + editSec : null;
        if (presentation == NotePresentation.TABLE) {
            // TABLE puts the section's tables before the study matrix and draws diagrams last.
            appendTables(html, tables, secAnchor, english);
            appendTablePresentation(html, notes, questions, english, evidence);
            appendDiagrams(html, sdiag, diagramAllowance);
            return;
        }
        if (presentation == NotePresentation.VISUAL) {
            // VISUAL draws the diagrams inside its own presentation, so no separate appendDiagrams
            // call follows.
            appendVisualPresentation(html, section, notes, sdiag, english, evidence, diagramAllowance);
            appendTables(html, tables, secAnchor, english);
            return;
        }
        if (presentation == NotePresentation.OUTLINE) {
            appendOutlinePresentation(html, notes, seenEvidence, sec, english, evidence);
            appendDiagrams(html, sdiag, diagramAllowance);
            appendTables(html, tables, secAnchor, english);
            return;
        }
        if (presentation == NotePresentation.EXPLANATORY) {
            appendExplanatoryPresentation(html, notes, questions, english, evidence);
            appendDiagrams(html, sdiag, diagramAllowance);
            appendTables(html, tables, secAnchor, english);
            return;
        }
        if (presentation == NotePresentation.EXAM) {
            // EXAM writes tables before diagrams, the reverse of the OUTLINE and EXPLANATORY
            // order.
            appendExamPresentation(html, notes, questions, english, evidence);
            appendTables(html, tables, secAnchor, english);
            appendDiagrams(html, sdiag, diagramAllowance);
            return;
        }
        // Reached for any presentation value not tested above, including null, and writes the
        // notes in plain form.
        appendNotes(html, notes, english, evidence);
        appendDiagrams(html, sdiag, diagramAllowance);
        appendTables(html, tables, secAnchor, english);
    }
    private static String shortKindBadge(String kind, boolean english) {
        // Unknown kinds and "normal" both map to the generic "Point" label. Callers pass optString
        // results with a default, so kind is never null here, which the switch needs.
        switch (kind) {
            case "definition": return english ? "Definition" : "تعریف";
            case "emphasis": return english ? "Key Emphasis" : "تاکید استاد";
            case "exam": return english ? "Exam Alert" : "★ امتحانی";
            case "formula": return english ? "Formula" : "فرمول";
            case "comparison": return english ? "Comparison" : "مقایسه";
            case "example": return english ? "Example" : "مثال";
            case "step": return english ? "Step" : "مرحله";
            case "code": return english ? "Code" : "کد";
            case "supplement": return english ? "Extra" : "تکمیلی";
            case "aside": return english ? "Aside" : "حاشیه";
            case "normal":
            default: return english ? "Point" : "نکته";
        }
    }
    /* Splits "Lead: body" text into its lead concept and body; the lead is empty when there is no such prefix. */
    private static String[] splitLeadConcept(String raw) {
        // Null input yields two empty strings, so callers can always read parts[0] and parts[1].
        if (raw == null) return new String[]{"", ""};
        String trimmed = raw.trim();
        int colon = trimmed.indexOf(':');
        // The colon must sit at index 2 through 44 and must not be the last character. Example:
        // "Entropy: measure of disorder" has the colon at 7, giving lead "Entropy" and body
        // "measure of disorder". "x: y" has the colon at 1 and is not split.
        if (colon >= 2 && colon <= 44 && colon + 1 < trimmed.length()) {
            String lead = trimmed.substring(0, colon).trim();
            String body = trimmed.substring(colon + 1).trim();
            if (!lead.contains("http") && !lead.contains("$") && !lead.isEmpty() && !body.isEmpty()) {
                // Bold markers are removed because callers already wrap the lead in strong or use
                // it as a badge.
                lead = lead.replace("**", "");
                return new String[]{lead, body};
            }
        }
        // When no lead is found, the whole trimmed text becomes the body and the lead is empty.
        return new String[]{"", trimmed};
    }
    private static void appendBlockBodyHtml(StringBuilder html, JSONObject note, boolean english, LessonEvidence evidence) throws JSONException {
        String kind = note.optString("kind", "normal");
        String text = note.optString("text", "").trim();
        // Code and formula notes are wrapped in a one-element array and sent to appendNotes, so
        // they render the same way as in plain note lists. Only the inline branch below adds an
        // audio source here.
        if ("code".equals(kind)) {
            appendNotes(html, new JSONArray().put(note), english, evidence);
            return;
        }
        if ("formula".equals(kind) || isStandaloneEquation(text)) {
            appendNotes(html, new JSONArray().put(note), english, evidence);
            return;
        }
        html.append(formatInline(text));
        appendAudioSource(html, note, evidence, english);
    }
    private static void appendTablePresentation(StringBuilder html, JSONArray notes, JSONArray questions, boolean english, LessonEvidence evidence) throws JSONException {
        // No table is written when there are neither notes nor questions. If only questions exist,
        // the table holds just the header and the quiz row.
        if ((notes == null || notes.length() == 0) && (questions == null || questions.length() == 0)) return;
        NumberFormat digits = NumberFormat.getIntegerInstance(english ? Locale.ENGLISH : new Locale("fa", "IR"));
        html.append("<table class='study-matrix'><thead><tr><th scope='col' style='width:27%'>")
                .append(english ? "Concept / Type" : "محور / نوع نکته")
                .append("</th><th scope='col'>")
                .append(english ? "Details & Explanation" : "شرح و جزئیات")
                .append("</th></tr></thead><tbody>");
        
        // The counter advances for every rendered row, not only "normal" ones. Kinds normal,
        // definition, normal therefore label as Point 1, Definition, Point 3.
        int bulletCount = 1;
        for (int i = 0; notes != null && i < notes.length(); i++) {
            JSONObject note = notes.optJSONObject(i);
            if (note == null) continue;
            String kind = note.optString("kind", "normal");
            String text = note.optString("text", "").trim();
            // Notes with blank text and non-object entries are skipped before the counter
            // advances.
            if (text.isEmpty()) continue;

            if ("subheading".equals(kind)) {
                html.append("<tr class='matrix-subhead'><td colspan='2' dir='auto'><strong")
                        .append(noteEpAttr(note, text, kind)).append(">")
                        .append(formatInline(text)).append("</strong></td></tr>");
                continue;
            }

            // Text recognized as a standalone equation is treated as a formula whatever its
            // declared kind. This changes both its badge and its row class.
            boolean isFormula = "formula".equals(kind) || isStandaloneEquation(text);
            String effectiveKind = isFormula ? "formula" : kind;
            String kindBadge = shortKindBadge(effectiveKind, english);

            String[] parts;
            // Formula and code text is never split at a colon, so something like "a: b" inside
            // code stays in the body.
            if (isFormula || "code".equals(kind)) {
                parts = new String[]{"", text};
            } else {
                parts = splitLeadConcept(text);
            }

            html.append("<tr class='matrix-row-").append(escape(effectiveKind)).append("'><td class='matrix-label' dir='auto'>");

            if (!parts[0].isEmpty()) {
                html.append("<strong>").append(formatInline(parts[0])).append("</strong>");
                // The kind badge appears next to a lead only for non-normal kinds. A normal note
                // with a lead shows just the bold lead.
                if (!"normal".equals(effectiveKind)) {
                    html.append("<span class='matrix-kind kind-").append(escape(effectiveKind)).append("'>")
                            .append(escape(kindBadge)).append("</span>");
                }
            } else {
                // Without a lead, normal notes get a numbered "Point N" label and other kinds get
                // their badge text.
                String defaultLabel = "normal".equals(effectiveKind)
                        ? ((english ? "Point " : "نکته ") + digits.format(bulletCount))
                        : kindBadge;
                html.append("<span class='matrix-kind kind-").append(escape(effectiveKind)).append("'>")
                        .append(escape(defaultLabel)).append("</span>");
            }
            bulletCount++;

            // Formula and code cells get no noteEpAttr attribute; every other body cell passes its
            // effective kind to it.
            html.append("</td><td dir='auto'").append((isFormula || "code".equals(kind)) ? "" : noteEpAttr(note, text, effectiveKind)).append(">");
            // With a lead, only the remaining body is formatted. Without one, appendBlockBodyHtml
            // decides between appendNotes and inline text.
            if (!parts[0].isEmpty()) {
                html.append(formatInline(parts[1]));
                appendAudioSource(html, note, evidence, english);
            } else {
                appendBlockBodyHtml(html, note, english, evidence);
            }
            html.append("</td></tr>");
        }

        if (questions != null && questions.length() > 0) {
            html.append("<tr class='matrix-quiz-row'><td class='matrix-label' dir='auto'><strong>")
                    .append(english ? "Review Questions" : "پرسش های مرور")
                    .append("</strong></td><td dir='auto'><ol class='matrix-quiz-list'>");
            // Blank questions are skipped, and the ol element numbers the remaining items itself.
            for (int i = 0; i < questions.length(); i++) {
                String q = questions.optString(i, "").trim();
                if (q.isEmpty()) continue;
                html.append("<li>").append(formatInline(q)).append("</li>");
            }
            html.append("</ol></td></tr>");
        }

        html.append("</tbody></table>");
    }
    private static void appendVisualPresentation(StringBuilder html, JSONObject section, JSONArray notes, JSONArray diagrams, boolean english, LessonEvidence evidence, boolean diagramAllowance) throws JSONException {
        JSONArray visuals = diagrams;
        // A section's own diagrams take precedence. AutoDiagramBuilder is asked only when there
        // are none, and a null result leaves out the stage entirely.
        if (visuals == null || visuals.length() == 0) {
            JSONObject auto = AutoDiagramBuilder.buildVisualForSection(section, english);
            if (auto != null) visuals = new JSONArray().put(auto);
        }
        if (visuals != null && visuals.length() > 0) {
            html.append("<div class='visual-stage'>");
            appendDiagrams(html, visuals, diagramAllowance);
            html.append("</div>");
        }
        // The diagram stage is written even when there are no notes. Only the card grid depends on
        // the notes.
        if (notes == null || notes.length() == 0) return;
        NumberFormat digits = NumberFormat.getIntegerInstance(english ? Locale.ENGLISH : new Locale("fa", "IR"));
        html.append("<div class='visual-cards'>");
        // Card numbers advance only for rendered cards, so skipped or blank notes and subheadings
        // leave no gaps.
        int cardNo = 1;
        for (int i = 0; i < notes.length(); i++) {
            JSONObject note = notes.optJSONObject(i);
            if (note == null) continue;
            String kind = note.optString("kind", "normal");
            String text = note.optString("text", "").trim();
            if (text.isEmpty()) continue;

            if ("subheading".equals(kind)) {
                html.append("<div class='visual-group-title' dir='auto'")
                        .append(noteEpAttr(note, text, kind)).append(">")
                        .append(formatInline(text)).append("</div>");
                continue;
            }

            boolean isFormula = "formula".equals(kind) || isStandaloneEquation(text);
            String effectiveKind = isFormula ? "formula" : kind;
            // Formulas, code and any text longer than 170 characters get the wide card class. A
            // 200-character normal note is wide; a 100-character one is not.
            boolean wideCard = isFormula || "code".equals(kind) || text.length() > 170;

            String[] parts;
            if (isFormula || "code".equals(kind)) {
                parts = new String[]{"", text};
            } else {
                parts = splitLeadConcept(text);
            }
            String kindBadge = shortKindBadge(effectiveKind, english);

            // The header badge shows the lead concept when one exists and falls back to the kind
            // label otherwise. cardNo++ prints the current number, then advances it.
            html.append("<article class='visual-card kind-").append(escape(effectiveKind)).append(wideCard ? " visual-card-wide" : "").append("'>")
                    .append("<header class='visual-card-head'>")
                    .append("<span class='vc-index'>").append(digits.format(cardNo++)).append("</span>")
                    .append("<span class='vc-badge'>").append(escape(parts[0].isEmpty() ? kindBadge : parts[0])).append("</span>");
            // The kind appears as a sub-badge only when the lead has taken the main badge and the
            // kind is not "normal", so it is never shown twice.
            if (!parts[0].isEmpty() && !"normal".equals(effectiveKind)) {
                html.append("<span class='vc-subbadge'>").append(escape(kindBadge)).append("</span>");
            }
            html.append("</header>");

            // As in the table rows, formula and code bodies omit noteEpAttr; the other bodies pass
            // their effective kind.
            html.append("<div class='visual-card-body' dir='auto'").append((isFormula || "code".equals(kind)) ? "" : noteEpAttr(note, text, effectiveKind)).append(">");
            if (!parts[0].isEmpty()) {
                html.append(formatInline(parts[1]));
                appendAudioSource(html, note, evidence, english);
            } else {
                appendBlockBodyHtml(html, note, english, evidence);
            }
            html.append("</div>");

            html.append("</article>");
        }
        html.append("</div>");
    }
    /**
     * Writes an optional key-term line, then an outline tree whose codes are built from
     * noteNumber. For example, with noteNumber 3, a subheading followed by two normal items yields
     * 3.1, 3.1.1 and 3.1.2. Normal items that come before any subheading get 3.1, 3.2 and so on,
     * and they use up subheading numbers, so a later subheading would become 3.3.
     */
    private static void appendOutlinePresentation(
            StringBuilder builder,
            JSONArray notes,
            Set<String> cues,
            int noteNumber,
            boolean english,
            LessonEvidence evidence
    ) throws JSONException {
        // cues is a Set, so the order of the terms follows that set's own iteration order.
        if (cues != null && !cues.isEmpty()) {
            builder.append("<p class='outline-keywords' dir='auto'><strong>")
                    .append(english ? "Key terms: " : "کلیدواژه ها: ")
                    .append("</strong>");
            int index = 0;
            for (String cue : cues) {
                // The post-increment means the first term sees 0, so the separator only goes
                // between terms.
                if (index++ > 0) {
                    builder.append(" · ");
                }
                builder.append("<span>").append(formatInline(cue)).append("</span>");
            }
            builder.append("</p>");
        }
        if (notes == null || notes.length() == 0) {
            return;
        }
        // One formatter is reused for every code segment, so all digits in a code share one
        // locale; non-English output uses the fa-IR locale.
        NumberFormat numberFormat = NumberFormat.getIntegerInstance(
                english ? Locale.ENGLISH : new Locale("fa", "IR")
        );
        String chapterNumber = numberFormat.format(noteNumber);
        int subheadingNumber = 0;
        int itemNumber = 0;
        // Tracks whether an outline-branch div is open; each subheading closes the previous branch
        // before opening its own, and the loop's end closes the last one.
        boolean insideBranch = false;
        builder.append("<div class='outline-tree'>");
        for (int index = 0; index < notes.length(); index++) {
            JSONObject item = notes.optJSONObject(index);
            if (item == null) {
                continue;
            }
            String kind = item.optString("kind", "normal");
            String text = item.optString("text", "").trim();
            if (text.isEmpty()) {
                continue;
            }
            if ("subheading".equals(kind)) {
                if (insideBranch) {
                    builder.append("</div>");
                }
                subheadingNumber++;
                // A new subheading restarts item numbering, so items under 3.2 count from 3.2.1
                // again.
                itemNumber = 0;
                insideBranch = true;
                builder.append("<div class='outline-subhead' dir='auto'><span class='outline-code'>")
                        .append(chapterNumber)
                        .append('.')
                        .append(numberFormat.format(subheadingNumber))
                        .append("</span><strong")
                        .append(noteEpAttr(item, text, kind))
                        .append(">")
                        .append(formatInline(text))
                        .append("</strong></div><div class='outline-branch'>");
                continue;
            }
            String code;
            if (insideBranch) {
                itemNumber++;
                code = chapterNumber + "." + numberFormat.format(subheadingNumber)
                        + "." + numberFormat.format(itemNumber);
            } else {
                // With no subheading yet, an item sits at subheading level and advances that
                // counter rather than itemNumber.
                subheadingNumber++;
                code = chapterNumber + "." + numberFormat.format(subheadingNumber);
            }
            // Text that looks like a standalone equation is treated as a formula even when its
            // kind says otherwise, and the badge and class follow that effective kind.
            boolean equation = "formula".equals(kind) || isStandaloneEquation(text);
            String effectiveKind = equation ? "formula" : kind;
            builder.append("<div class='outline-node kind-").append(escape(effectiveKind))
                    .append("' dir='auto'><span class='outline-code'>")
                    .append(code)
                    .append("</span><div class='outline-content'>");
            if (!"normal".equals(effectiveKind)) {
                builder.append("<span class='outline-tag'>")
                        .append(escape(shortKindBadge(effectiveKind, english)))
                        .append("</span> ");
            }
            // Formulas and code are wrapped in a one-item array so appendNotes gives them
            // equation-box or pre rendering; with a single item, formula pairing cannot happen
            // here.
            if (equation || "code".equals(kind)) {
                appendNotes(builder, new JSONArray().put(item), english, evidence);
            } else {
                // In edit mode the bullet is wrapped in a span so that noteEpAttr can attach its
                // attributes, using the effective kind.
                if (isEditMode()) {
                    builder.append("<span").append(noteEpAttr(item, text, effectiveKind)).append(">")
                            .append(formatBullet(text)).append("</span>");
                } else {
                    builder.append(formatBullet(text));
                }
                appendAudioSource(builder, item, evidence, english);
            }
            builder.append("</div></div>");
        }
        // Closes the branch left open by the last subheading so the div nesting balances.
        if (insideBranch) {
            builder.append("</div>");
        }
        builder.append("</div>");
    }
    /**
     * Writes the cues as an intro line, then joins ordinary notes into paragraphs of at most three
     * sentences. A paragraph also closes once its buffered HTML reaches 360 characters. Items that
     * need their own display break the paragraph and are rendered through appendNotes.
     */
    private static void appendExplanatoryPresentation(
            StringBuilder builder,
            JSONArray notes,
            JSONArray cues,
            boolean english,
            LessonEvidence evidence
    ) throws JSONException {
        if (cues != null && cues.length() > 0) {
            builder.append("<div class='prose-intro' dir='auto'><strong>")
                    .append(english ? "Key Questions Addressed in This Section: " : "پرسش های محوری این بخش: ")
                    .append("</strong>");
            for (int index = 0; index < cues.length(); index++) {
                if (index > 0) {
                    // The non-English separator uses an Arabic comma.
                    builder.append(english ? " · " : " ، ");
                }
                builder.append(formatInline(cues.optString(index, "").trim()));
            }
            builder.append("</div>");
        }
        if (notes == null || notes.length() == 0) {
            return;
        }
        builder.append("<div class='prose-flow'>");
        StringBuilder paragraph = new StringBuilder();
        int sentenceCount = 0;
        for (int index = 0; index < notes.length(); index++) {
            JSONObject item = notes.optJSONObject(index);
            if (item == null) {
                continue;
            }
            String kind = item.optString("kind", "normal");
            String text = item.optString("text", "").trim();
            if (text.isEmpty()) {
                continue;
            }
            // Any kind that label() gives a non-empty label for is also rendered alone, as a
            // callout, instead of being merged into prose.
            boolean displayRequired = "subheading".equals(kind)
                    || "code".equals(kind)
                    || "example".equals(kind)
                    || "formula".equals(kind)
                    || isStandaloneEquation(text)
                    || !label(kind, english).isEmpty();
            if (displayRequired) {
                // The pending paragraph is flushed before the special item, so the output keeps
                // the notes' original order.
                if (paragraph.length() > 0) {
                    builder.append("<p class='prose-para' dir='auto'>")
                            .append(paragraph)
                            .append("</p>");
                    paragraph.setLength(0);
                    sentenceCount = 0;
                }
                appendNotes(builder, new JSONArray().put(item), english, evidence);
                continue;
            }
            if (paragraph.length() > 0) {
                paragraph.append(' ');
            }
            String rendered = formatBullet(text);
            if (isEditMode()) {
                paragraph.append("<span").append(noteEpAttr(item, text, kind)).append(">")
                        .append(rendered).append("</span>");
            } else {
                paragraph.append(rendered);
            }
            // Blank text was already skipped, so charAt has at least one character to read. A
            // period is added unless the text already ends in a Latin or Persian sentence or
            // clause mark.
            char last = text.charAt(text.length() - 1);
            if (last != '.' && last != '؟' && last != '?' && last != '!'
                    && last != '؛' && last != ':') {
                paragraph.append('.');
            }
            // The edited marker appears only outside edit mode, and only for items flagged
            // userEdited.
            if (!isEditMode() && item.optBoolean("userEdited")) {
                paragraph.append(" <span class='audio-source'>")
                        .append(LessonEditor.editedLabel(english)).append("</span>");
            }
            sentenceCount++;
            // The length test counts buffered HTML, including span markup and the edited marker,
            // not just visible text. Three short sentences close a paragraph; a single sentence
            // whose HTML already exceeds 360 characters closes it at once.
            if (sentenceCount >= 3 || paragraph.length() >= 360) {
                builder.append("<p class='prose-para' dir='auto'>")
                        .append(paragraph)
                        .append("</p>");
                paragraph.setLength(0);
                sentenceCount = 0;
            }
        }
        // Emits whatever sentences remain after the loop, so fewer than three trailing sentences
        // are not lost.
        if (paragraph.length() > 0) {
            builder.append("<p class='prose-para' dir='auto'>")
                    .append(paragraph)
                    .append("</p>");
        }
        builder.append("</div>");
    }
    /**
     * Splits the notes into high-yield, core and supplementary buckets, then writes them in a
     * fixed order. High-yield items come first, then the cues as a numbered list of likely
     * questions, then core points as a rapid-review list, and supplementary items last.
     */
    private static void appendExamPresentation(
            StringBuilder builder,
            JSONArray notes,
            JSONArray cues,
            boolean english,
            LessonEvidence evidence
    ) throws JSONException {
        JSONArray coreNotes = new JSONArray();
        JSONArray supplementaryNotes = new JSONArray();
        JSONArray highYieldNotes = new JSONArray();
        // The null check is in the loop condition, so null notes leave every bucket empty and only
        // the cue section can appear.
        for (int index = 0; notes != null && index < notes.length(); index++) {
            JSONObject item = notes.optJSONObject(index);
            if (item == null) {
                continue;
            }
            String kind = item.optString("kind", "normal");
            String text = item.optString("text", "").trim();
            if (text.isEmpty()) {
                continue;
            }
            // This test runs first, so an equation-like text counts as high-yield even if its kind
            // is aside or supplement.
            if ("exam".equals(kind) || "definition".equals(kind) || "emphasis".equals(kind) || "formula".equals(kind) || isStandaloneEquation(text)) {
                highYieldNotes.put(item);
            } else if ("aside".equals(kind) || "supplement".equals(kind)) {
                supplementaryNotes.put(item);
            } else {
                coreNotes.put(item);
            }
        }

        if (highYieldNotes.length() > 0) {
            builder.append("<section class='exam-priority-box'><h3>")
                   .append(english
                           ? "High-Yield Exam Points, Definitions & Formulas"
                           : "★ نکات طلایی، تعاریف و فرمول های امتحانی")
                   .append("</h3>");
            // High-yield items go through appendNotes as one array, so adjacent compact formulas
            // there can be paired.
            appendNotes(builder, highYieldNotes, english, evidence);
            builder.append("</section>");
        }
        if (cues != null && cues.length() > 0) {
            builder.append("<section class='exam-cues'><h3>")
                    .append(english ? "Likely Exam Questions" : "پرسش های احتمالی امتحان")
                    .append("</h3><ol>");
            for (int cueIndex = 0; cueIndex < cues.length(); cueIndex++) {
                String cue = cues.optString(cueIndex, "").trim();
                // Blank cues are dropped so the ordered list has no empty numbered entries.
                if (!cue.isEmpty()) {
                    builder.append("<li dir='auto'>").append(formatInline(cue)).append("</li>");
                }
            }
            builder.append("</ol></section>");
        }

        if (coreNotes.length() > 0) {
            builder.append("<div class='exam-rapid-wrap'>")
                   .append("<p class='exam-sub-label'><strong>")
                   .append(english ? "Rapid-Review Core Points" : "چکیده مرور سریع بخش")
                   .append("</strong></p><ul class='exam-rapid-list'>");
            for (int idx = 0; idx < coreNotes.length(); idx++) {
                // Only JSON objects were put into coreNotes, so getJSONObject here reads what the
                // first loop stored.
                JSONObject item = coreNotes.getJSONObject(idx);
                String kind = item.optString("kind", "normal");
                // Core kinds other than subheading and code, such as example, are shown as plain
                // bullets here rather than through their appendNotes layouts.
                if ("subheading".equals(kind)) {
                    builder.append("<li class='exam-rapid-head' dir='auto'><strong")
                            .append(noteEpAttr(item, item.optString("text"), kind))
                            .append(">")
                            .append(formatInline(item.optString("text")))
                            .append("</strong></li>");
                } else if ("code".equals(kind)) {
                    builder.append("<li>");
                    appendNotes(builder, new JSONArray().put(item), english, evidence);
                    builder.append("</li>");
                } else {
                    builder.append("<li dir='auto'")
                            .append(noteEpAttr(item, item.optString("text"), kind))
                            .append(">")
                            .append(formatBullet(item.optString("text")));
                    appendAudioSource(builder, item, evidence, english);
                    builder.append("</li>");
                }
            }
            builder.append("</ul></div>");
        }

        if (supplementaryNotes.length() > 0) {
            builder.append("<div class='exam-secondary'>")
                   .append("<p class='exam-sub-label'><strong>")
                   .append(english ? "Supplementary / Lower Priority" : "مطالب تکمیلی و حاشیه ای (اولویت دوم)")
                   .append("</strong></p>");
            appendNotes(builder, supplementaryNotes, english, evidence);
            builder.append("</div>");
        }
    }
    /**
     * Each entry in documentRefs is a 1-based position in attachments, so a ref of 2 reads
     * attachments[1]. A missing or non-numeric ref becomes 0 and then -1; an out-of-range position
     * yields no object and that ref is skipped.
     */
    private static void appendDocumentRefs(
            StringBuilder builder,
            JSONObject item,
            org.json.JSONArray attachments,
            boolean english
    ) {
        org.json.JSONArray refs = item.optJSONArray("documentRefs");
        if (refs == null || attachments == null) {
            return;
        }
        for (int refIndex = 0; refIndex < refs.length(); refIndex++) {
            JSONObject attachment = attachments.optJSONObject(refs.optInt(refIndex, 0) - 1);
            if (attachment == null) {
                continue;
            }
            builder.append("<p class='coverage' dir='auto'>")
                    .append(english ? "Source · " : "منبع · ")
                    .append(escape(LessonAttachment.label(attachment, english)))
                    .append("</p>");
        }
    }
    /**
     * Main renderer for a note array. Each item is handled by the first matching case: an
     * enrichment banner, then subheading, prose, worked example, code, formula, labelled callout,
     * and finally runs of same-kind items. getJSONObject and getString are used, so an entry that
     * is not an object, or an item without text, throws JSONException to the caller.
     */
    private static void appendNotes(
            StringBuilder builder,
            JSONArray notes,
            boolean english,
            LessonEvidence evidence
    ) throws JSONException {
        for (int index = 0; index < notes.length(); index++) {
            JSONObject item = notes.getJSONObject(index);
            String kind = item.optString("kind", "normal");
            // The banner is written before the item itself, whatever its kind.
            if ("enrichment".equals(item.optString("origin"))) {
                builder.append("<p class='coverage' dir='auto'>")
                        .append(english
                                ? "Supplemental note · not stated in class"
                                : "تکمیل علمی خارج از گفته کلاس")
                        .append("</p>");
            }
            if ("subheading".equals(kind)) {
                String text = item.getString("text");
                builder.append("<h3 class='hand-highlight' dir='auto'")
                        .append(noteEpAttr(item, text, kind))
                        .append(">")
                        .append(formatInline(text))
                        .append("</h3>");
                continue;
            }
            if ("prose".equals(kind)) {
                String text = item.getString("text");
                builder.append("<p class='textbook-prose' dir='auto'")
                        .append(noteEpAttr(item, text, kind))
                        .append(">")
                        .append(formatInline(text));
                appendAudioSource(builder, item, evidence, english);
                builder.append("</p>");
                continue;
            }
            if ("example".equals(kind)) {
                appendWorkedExampleBox(builder, item, english, evidence);
                continue;
            }
            if ("code".equals(kind)) {
                String raw = item.getString("text");
                // Matches only when the whole text is one fenced block: three backticks, an
                // optional tag of letters, digits, underscore or hyphen, a newline, the body, a
                // newline and a closing fence. For "```java\nint x;\n```", the language is java
                // and the source is "int x;". Unfenced text is kept whole with language none.
                Matcher fence = Pattern
                        .compile("\\A```([A-Za-z0-9_-]*)[ \\t]*\\r?\\n([\\s\\S]*?)\\r?\\n```\\z")
                        .matcher(raw);
                String language = "none";
                String source = raw;
                if (fence.matches()) {
                    if (!fence.group(1).isEmpty()) {
                        language = fence.group(1);
                    }
                    source = fence.group(2);
                }
                builder.append("<pre dir='ltr' style='text-align:left;white-space:pre-wrap'")
                        .append(noteEpAttr(item, raw, kind))
                        .append("><code class='language-")
                        .append(language).append("'>").append(escape(source)).append("</code></pre>");
                appendAudioSource(builder, item, evidence, english);
                continue;
            }
            if ("formula".equals(kind) || isStandaloneEquation(item.optString("text"))) {
                String text = item.getString("text");
                
                // Two adjacent compact formulas are laid out side by side; both must pass
                // isCompactPairableFormula.
                if (isCompactPairableFormula(item, text) && index + 1 < notes.length()) {
                    JSONObject nextItem = notes.getJSONObject(index + 1);
                    String nextKind = nextItem.optString("kind", "normal");
                    String nextText = nextItem.optString("text", "");
                    boolean nextIsFormula = "formula".equals(nextKind) || isStandaloneEquation(nextText);
                    
                    if (nextIsFormula && isCompactPairableFormula(nextItem, nextText)) {
                        builder.append("<div class='formula-pair'>");
                        builder.append("<div class='equation-box' dir='ltr' data-tex='")
                                .append(escape(toKatexTex(text)))
                                .append("'")
                                .append(noteEpAttr(item, text, "formula"))
                                .append(">")
                                .append(formatMathExpr(text, true))
                                .append("</div>");
                        builder.append("<div class='equation-box' dir='ltr' data-tex='")
                                .append(escape(toKatexTex(nextText)))
                                .append("'")
                                .append(noteEpAttr(nextItem, nextText, "formula"))
                                .append(">")
                                .append(formatMathExpr(nextText, true))
                                .append("</div>");
                        builder.append("</div>");
                        // Skips the partner formula, since it has already been written.
                        index += 1;
                        continue;
                    }
                }

                // Counts characters in the Arabic-script block U+0600 to U+06FF. Text counts as
                // mixed when it has more than 8 of them and contains a dollar sign. It is
                // standalone when it is not mixed and has either 4 or fewer of them or contains a
                // \begin environment. With 6 such letters, no dollar sign and no \begin, it is not
                // standalone and is shown inline right-to-left.
                int arabicScore = text.replaceAll("[^\\u0600-\\u06ff]", "").length();
                boolean mixedLatex = arabicScore > 8 && text.contains("$");
                boolean latexEnvironment = text.contains("\\begin{") && !mixedLatex;
                boolean standalone = !mixedLatex && (arabicScore <= 4 || latexEnvironment);
                
                if (standalone) {
                    builder.append("<div class='equation-box' dir='ltr' data-tex='")
                            .append(escape(toKatexTex(text)))
                            .append("'")
                            .append(noteEpAttr(item, text, "formula"))
                            .append(">")
                            .append(formatMathExpr(text, true))
                            .append("</div>");
                } else {
                    builder.append("<div class='equation-box' dir='auto' style='text-align:start;font-size:0.96em;line-height:1.95;direction:rtl;'")
                            .append(noteEpAttr(item, text, "formula"))
                            .append(">")
                            .append(formatInline(text))
                            .append("</div>");
                }
                continue;
            }
            // A non-empty label turns the item into a callout paragraph whose CSS class is the raw
            // kind.
            String label = label(kind, english);
            if (!label.isEmpty()) {
                String text = item.getString("text");
                builder.append("<p class='callout ")
                        .append(kind)
                        .append("'><strong>")
                        .append(label)
                        .append(english ? " · </strong><bdi" : " ◂ </strong><bdi")
                        .append(noteEpAttr(item, text, kind))
                        .append(">")
                        .append(formatInline(text))
                        .append("</bdi>");
                appendAudioSource(builder, item, evidence, english);
                builder.append("</p>");
                continue;
            }
            // Extends runEnd over the following items of the same kind, stopping at any enrichment
            // item. An enrichment item always forms a run of one. For kinds normal, normal, step
            // starting at index, runEnd ends at index + 2.
            int runEnd = index + 1;
            while (runEnd < notes.length()
                    && !"enrichment".equals(item.optString("origin"))
                    && !"enrichment".equals(notes.getJSONObject(runEnd).optString("origin"))
                    && kind.equals(notes.getJSONObject(runEnd).optString("kind", "normal"))) {
                runEnd++;
            }
            int chainLength = runEnd - index;
            
            // A run of 3 to 5 short steps is rendered as a horizontal causal chain.
            boolean chainable = kind.equals("step") && chainLength >= 3 && chainLength <= 5;
            // Even a run of the right size is not chained if any of its texts is longer than 75
            // characters.
            if (chainable) {
                for (int scan = index; scan < runEnd; scan++) {
                    if (notes.getJSONObject(scan).optString("text", "").length() > 75) {
                        chainable = false;
                        break;
                    }
                }
            }
            if (chainable) {
                builder.append("<div class='causal-chain'>");
                for (int scan = index; scan < runEnd; scan++) {
                    JSONObject chainItem = notes.getJSONObject(scan);
                    String itemText = chainItem.getString("text");
                    if (scan > index) {
                        builder.append("<span class='chain-arrow'>")
                                .append(english ? "→" : "←")
                                .append("</span>");
                    }
                    builder.append("<div class='chain-node' dir='auto'")
                            .append(noteEpAttr(chainItem, itemText, kind))
                            .append(">")
                            .append(formatBullet(itemText))
                            .append("</div>");
                }
                builder.append("</div>");
                // The for loop's own increment then moves index to runEnd, the first item after
                // the run.
                index = runEnd - 1;
                continue;
            }
            
            // Comparison runs try the card layout first; if dualCompareCards returns false, the
            // run falls through to the later branches.
            if (kind.equals("comparison") && dualCompareCards(builder, notes, index, runEnd, evidence, english)) {
                index = runEnd - 1;
                continue;
            }

            // A step run becomes separate lead paragraphs when it has one item, or when its first
            // text starts with Step, گام or مرحله followed by a Latin or Persian digit. Runs of 3
            // to 5 short steps were already taken as chains above.
            boolean sequenceStep = "step".equals(kind)
                    && (runEnd - index == 1
                    || Pattern.matches(
                            "^(?:گام|مرحله|Step)\\s*[۰-۹0-9].*",
                            notes.getJSONObject(index).optString("text", "").trim()));
            if (sequenceStep) {
                while (index < runEnd) {
                    JSONObject item2 = notes.getJSONObject(index);
                    String leadText = item2.getString("text");
                    builder.append("<p class='step-lead' dir='auto'")
                            .append(noteEpAttr(item2, leadText, kind))
                            .append(">")
                            .append(formatBullet(leadText));
                    appendAudioSource(builder, item2, evidence, english);
                    builder.append("</p>");
                    index++;
                }
                // The inner loop has left index at runEnd; moving it back one lets the outer
                // increment land on runEnd.
                index = runEnd - 1;
                continue;
            }
            // If the table layout also declines, the comparison run is rendered as a plain list.
            if (kind.equals("comparison") && comparisonTable(builder, notes, index, runEnd, english, evidence)) {
                index = runEnd - 1;
                continue;
            }

            // Step runs become an ordered list and every other kind an unordered list.
            String listTag = "step".equals(kind) ? "ol" : "ul";
            builder.append('<').append(listTag).append(" class='note-list'>");
            while (index < runEnd) {
                JSONObject item2 = notes.getJSONObject(index);
                String text = item2.getString("text");
                builder.append("<li dir='auto'")
                        .append(noteEpAttr(item2, text, kind))
                        .append(">")
                        .append(formatBullet(text));
                appendAudioSource(builder, item2, evidence, english);
                builder.append("</li>");
                index++;
            }
            builder.append("</").append(listTag).append('>');
            index = runEnd - 1;
        }
    }
    /**
     * A formula can be paired only if it is not enrichment and its trimmed text is non-empty, 78
     * characters or fewer, on one line, and free of \begin. It may also hold at most 4
     * Arabic-script characters. For example, "E = mc^2" qualifies, while a line with five Persian
     * letters does not.
     */
    private static boolean isCompactPairableFormula(JSONObject item, String text) {
        if (item == null || text == null || "enrichment".equals(item.optString("origin"))) {
            return false;
        }
        String clean = text.trim();
        if (clean.isEmpty() || clean.length() > 78 || clean.contains("\\begin{") || clean.contains("\n")) {
            return false;
        }
        int persianLetters = clean.replaceAll("[^\\u0600-\\u06ff]", "").length();
        return persianLetters <= 4;
    }
    /**
     * Empty or whitespace-only text writes nothing at all. Multi-line text becomes a head
     * paragraph plus one step paragraph per remaining line. Single-line text is split at a colon
     * when it looks like a title. Only the single-line branches call appendAudioSource, so the
     * multi-line layout never shows the user-edited tag.
     */
    private static void appendWorkedExampleBox(final StringBuilder b, final JSONObject n,
                                               final boolean en, final LessonEvidence evidence) throws JSONException {
        String text = n.optString("text", "").trim();
        if (text.isEmpty()) return;
        // Runs of bare newlines collapse, so "A\n\nB" gives ["A","B"]. "A\r\n\r\nB" gives
        // ["A","","B"], because each \r breaks the run, and the empty entry is dropped by the
        // check on step.
        String[] lines = text.split("\\r?\\n+");
        b.append("<div class='example-box'").append(noteEpAttr(n, text, "example")).append(">");
        if (lines.length > 1) {
            b.append("<p class='example-head' dir='auto'>").append(formatInline(lines[0].trim())).append("</p>");
            for (int i = 1; i < lines.length; i++) {
                String step = lines[i].trim();
                if (!step.isEmpty()) {
                    b.append("<p class='example-step' dir='auto'>").append(formatBullet(step)).append("</p>");
                }
            }
        } else {
            int colon = text.indexOf(':');
            // The colon must sit at index 3 to 64 and have at least one character after it. Text
            // is already trimmed, so the body is never empty. The prefix must hold no "$", so a
            // colon inside inline math is not read as a title split. "Ohm law: V = IR" has its
            // colon at 7 and gives head "Ohm law" and body "V = IR". "x: 5" has its colon at 1 and
            // falls to the generic head.
            if (colon >= 3 && colon <= 64 && colon + 1 < text.length() && !text.substring(0, colon).contains("$")) {
                b.append("<p class='example-head' dir='auto'>").append(formatInline(text.substring(0, colon).trim())).append("</p>");
                b.append("<p class='example-body' dir='auto'>").append(formatInline(text.substring(colon + 1).trim()));
                appendAudioSource(b, n, evidence, en);
                b.append("</p>");
            } else {
                // Fallback when no usable colon title exists: a fixed language-specific heading
                // over the whole text.
                b.append("<p class='example-head' dir='auto'>").append(en ? "Worked Example" : "مثال کاربردی کلاس").append("</p>");
                b.append("<p class='example-body' dir='auto'>").append(formatInline(text));
                appendAudioSource(b, n, evidence, en);
                b.append("</p>");
            }
        }
        b.append("</div>");
    }
    /**
     * Writes inline content into an already open element, so the caller appends the closing tag
     * afterwards. The leading space keeps the tag apart from the preceding text. Edit mode never
     * shows the tag. A missing "userEdited" key reads as false, so no tag is shown. The evidence
     * argument is not read here.
     */
    private static void appendAudioSource(final StringBuilder b, final JSONObject n,
                                          final LessonEvidence evidence, final boolean en) {
        if (isEditMode()) return;
        if (n.optBoolean("userEdited")) {
            b.append(" <span class='audio-source user-edited-tag'>")
             .append(LessonEditor.editedLabel(en))
             .append("</span>");
        }
    }
    /**
     * Applies only when exactly two notes lie in [from, intro). Both notes are checked before
     * anything is appended, so a false return leaves b unchanged and the caller can try another
     * layout. Each colon must be at index 2 to 48, with non-empty trimmed subject and point. "DNA:
     * double strand" has its colon at 3 and passes. "A: x" has its colon at 1 and rejects the
     * pair. A note without "text" makes getString throw JSONException.
     */
    private static boolean dualCompareCards(final StringBuilder b, final JSONArray notes, final int from, final int intro,
                                            final LessonEvidence evidence, final boolean en) throws JSONException {
        if (intro - from != 2) return false;
        String[] subjects = new String[2];
        String[] points = new String[2];
        for (int i = 0; i < 2; i++) {
            JSONObject note = notes.getJSONObject(from + i);
            String text = note.getString("text");
            int colon = text.indexOf(':');
            if (colon <= 1 || colon > 48) return false;
            subjects[i] = text.substring(0, colon).trim();
            points[i] = text.substring(colon + 1).trim();
            if (subjects[i].isEmpty() || points[i].isEmpty()) return false;
        }
        b.append("<div class='compare-cards'>");
        for (int i = 0; i < 2; i++) {
            JSONObject note = notes.getJSONObject(from + i);
            // Edit paths are emitted only in edit mode and only when both the section and the note
            // index are non-negative. With section 3 and note index 5, the subject gets
            // "sec:3:n:5:head" and the point gets "sec:3:n:5:tail".
            final int sec = currentEditSec();
            int noteIdx = origIndexOf(EDIT_NOTE_INDEX, note, -1);
            b.append("<div class='compare-card'><h4 dir='auto'")
                    .append(isEditMode() && sec >= 0 && noteIdx >= 0
                            ? epAttr("sec:" + sec + ":n:" + noteIdx + ":head", subjects[i], "comparison") : "")
                    .append(">").append(formatInline(subjects[i])).append("</h4><p dir='auto'")
                    .append(isEditMode() && sec >= 0 && noteIdx >= 0
                            ? epAttr("sec:" + sec + ":n:" + noteIdx + ":tail", points[i], "comparison") : "")
                    .append(">").append(formatInline(points[i]));
            appendAudioSource(b, note, evidence, en);
            b.append("</p></div>");
        }
        b.append("</div>");
        return true;
    }
    /**
     * Needs at least two notes in [from, intro). Rows are built in a separate builder and joined
     * to b only after every note passes, so a false return leaves b unchanged. The colon may sit
     * at index 1 to 55, which is looser than the card layout's 2. Any note without a colon, with
     * an empty side, or repeating an earlier subject rejects the whole table. Two notes that both
     * start "CPU:" fail because LinkedHashSet.add returns false.
     */
    private static boolean comparisonTable(final StringBuilder b, final JSONArray notes, final int from, final int intro,
                                           final boolean en, final LessonEvidence evidence) throws JSONException {
        if (intro - from < 2) return false;
        Set<String> subjects = new LinkedHashSet<>();
        StringBuilder rows = new StringBuilder();
        for (int i = from; i < intro; i++) {
            JSONObject note = notes.getJSONObject(i);
            String text = note.getString("text");
            int colon = text.indexOf(':');
            if (colon <= 0 || colon > 55) return false;
            String subject = text.substring(0, colon).trim();
            String point = text.substring(colon + 1).trim();
            if (subject.isEmpty() || point.isEmpty() || !subjects.add(subject)) return false;
            // Uses the same head/tail path scheme as the card layout, so an edit maps back to a
            // note the same way whichever layout rendered it.
            final int sec2 = currentEditSec();
            int noteIdx2 = origIndexOf(EDIT_NOTE_INDEX, note, -1);
            rows.append("<tr><td dir='auto'")
                    .append(isEditMode() && sec2 >= 0 && noteIdx2 >= 0
                            ? epAttr("sec:" + sec2 + ":n:" + noteIdx2 + ":head", subject, "comparison") : "")
                    .append(">")
                    .append(formatInline(subject)).append("</td><td dir='auto'")
                    .append(isEditMode() && sec2 >= 0 && noteIdx2 >= 0
                            ? epAttr("sec:" + sec2 + ":n:" + noteIdx2 + ":tail", point, "comparison") : "")
                    .append(">")
                    .append(formatInline(point));
            appendAudioSource(rows, note, evidence, en);
            rows.append("</td></tr>");
        }
        // The header row is language-specific. The body is exactly the rows collected above, in
        // note order.
        b.append("<table class='comparison'><thead><tr><th scope='col'>").append(en ? "Item" : "مورد")
                .append("</th><th scope='col'>").append(en ? "Description" : "توضیح").append("</th></tr></thead><tbody>")
                .append(rows).append("</tbody></table>");
        return true;
    }
    /**
     * The href must match the id that heading writes for the same number. Otherwise the contents
     * link points nowhere.
     */
    private static void contentsItem(final StringBuilder b, final int number, final String title) {
        b.append("<li><a href='#topic-").append(number).append("'>").append(formatInline(title)).append("</a></li>");
    }
    /**
     * Plain heading with no navigation key and no editable title.
     */
    private static void heading(final StringBuilder b, final int number, final String title, final boolean en) {
        heading(b, number, title, en, null, null);
    }
    /**
     * Opens a section.topic element and leaves it open, so the caller must append the closing
     * </section> after the topic's content. The data-nav and data-sec attributes are written only
     * in edit mode.
     */
    private static void heading(final StringBuilder b, final int number, final String title,
                               final boolean en, final String dataNav, final String dataEp) {
        b.append("<section class='topic' id='topic-").append(number).append("'");
        if (isEditMode()) {
            if (dataNav != null) b.append(" data-nav='").append(escape(dataNav)).append("'");
            // data-sec lets the editor script map the scroll position to a section; only section keys
            // ("sec:N") carry one.
            if (dataNav != null && dataNav.startsWith("sec:")) {
                // Strips the "sec:" prefix, so "sec:4" becomes data-sec='4'. The page script
                // parses that value as an integer to find the visible section.
                b.append(" data-sec='").append(escape(dataNav.substring(4))).append("'");
            }
        }
        // The number uses the locale's integer format, which includes grouping: 1200 prints as
        // "1,200" in English, while non-English output follows fa-IR conventions. The title span
        // gets an edit path only when dataEp is given.
        b.append("><h2><span class='topic-number'>")
                .append(NumberFormat.getIntegerInstance(en ? Locale.ENGLISH : Locale.forLanguageTag("fa-IR")).format(number))
                .append("</span><span dir='auto'").append(dataEp != null ? epAttr(dataEp, title) : "").append(">").append(formatInline(title)).append("</span></h2>");
    }
    /**
     * Returns a style block, an empty page-guide layer and a self-invoking script. A click on a
     * [data-ep] element first commits the previous element, then makes the new one contenteditable
     * and reports the selection. Formula, code, example and comparison elements, or those with
     * "$", "**" or rendered math, switch to raw mode: their data-raw text replaces the HTML and is
     * saved in prevHtml. Typing sends a draft after a 220 ms pause. Finishing sends
     * commitAndRender in raw mode, or commitText otherwise, and only when the text changed; an
     * unchanged raw element gets its old HTML back. Figure taps are caught in the capture phase
     * before the edit handling runs.
     */
    private static String liveEditorAssets(final boolean en) {
        // The same word prefixes every page-guide pill, and the quoted label strings are built
        // with JSONObject.quote so they are valid script literals. For Persian, toFa replaces each
        // ASCII digit with the matching entry of FA, so page 12 shows two Persian digits.
        final String pageWord = en ? "Page " : "صفحه ";
        // Page height is the client width times 1.34, with a floor of 520 px and a width floor of
        // 320. At a width of 720 the height is 965 px, and a 3000 px document gives ceil(3000/965)
        // = 4 pages. The current page is floor((scrollY + 241.25)/965) + 1, so scrollY 800 means
        // page 2. Each page is labelled by the first heading or table starting within it;
        // otherwise page 1 gets the cover label and later pages get "continued" plus the last
        // section title. Pages are recomputed 80 ms after each commit, on resize, and twice at
        // load.
        return new StringBuilder()
            .append("<style id='je-live-css'>")
            .append("body{position:relative;padding-bottom:100px !important;}")
            .append("[data-ep]{cursor:text;border-radius:6px;transition:outline-color .14s,background-color .14s;}")
            .append("[data-ep].je-editing,[data-ep]:focus{outline:2px solid #C3491B !important;background:rgba(195,73,27,0.06) !important;padding:2px 4px;}")
            .append("td[data-ep].je-editing,th[data-ep].je-editing{outline:2px solid #C3491B !important;outline-offset:-2px;background:#FFF9EE !important;}")
            .append(".je-raw-mode{font-family:monospace !important;white-space:pre-wrap !important;min-height:1.5em;}")
            .append("[data-sketch-sec],[data-diag-sec]{cursor:pointer;border-radius:10px;transition:outline-color .14s,box-shadow .14s;}")
            .append("[data-sketch-sec]:active,[data-diag-sec]:active{outline:2px solid rgba(195,73,27,0.55);}")
            .append("#je-page-guides{position:absolute;inset:0;pointer-events:none;z-index:5;overflow:hidden;}")
            .append(".je-page-line{position:absolute;left:0;right:0;border-top:1px dashed rgba(25,42,76,0.16);pointer-events:none;}")
            .append(".je-page-pill{position:absolute;top:-10px;left:10px;background:rgba(250,241,226,0.92);")
            .append("color:#6B5B42;border:1px solid rgba(216,197,162,0.85);border-radius:10px;")
            .append("padding:1px 8px;font-size:10px;font-weight:700;font-family:Vazirmatn,sans-serif;}")
            .append("</style>")
            .append("<div id='je-page-guides' data-non-edit='1'></div>")
            .append("<script>(function(){")
            .append("var FA=['۰','۱','۲','۳','۴','۵','۶','۷','۸','۹'];")
            .append("function toFa(n){return ").append(en ? "String(n)" : "String(n).replace(/[0-9]/g,function(d){return FA[+d];})").append(";}")
            // --- state
            .append("var activeEl=null,activeRawMode=false,draftTimer=null,lastPage=1,lastVisSec=0,totalPages=1,pageHeightPx=1050;")
            // --- helpers
            .append("function visibleSection(){")
            .append("  var secs=document.querySelectorAll('section.topic[data-sec]');")
            .append("  var best=0,refY=window.scrollY+Math.round(window.innerHeight*0.28);")
            .append("  for(var i=0;i<secs.length;i++){")
            .append("    var top=secs[i].getBoundingClientRect().top+window.scrollY;")
            .append("    if(top<=refY){var v=parseInt(secs[i].getAttribute('data-sec'),10);if(!isNaN(v))best=v;}")
            .append("  }")
            .append("  return best;")
            .append("}")
            .append("function needsRaw(el){")
            .append("  if(!el)return false;")
            .append("  var k=el.getAttribute('data-kind')||'';")
            .append("  if(k==='formula'||k==='code'||k==='example')return true;")
            .append("  if(el.classList.contains('compare-card')||el.tagName==='TR')return true;")
            .append("  var raw=el.getAttribute('data-raw')||'';")
            .append("  if(raw.indexOf('$')>=0||raw.indexOf('**')>=0)return true;")
            .append("  if(el.querySelector('.katex,.math-inline,.frac,.je-katex-host'))return true;")
            .append("  return false;")
            .append("}")
            .append("function extractText(el){")
            .append("  var t=el.innerText!=null?el.innerText:(el.textContent||'');")
            .append("  return t.replace(/\\u200F/g,'').trim();")
            .append("}")
            .append("function reportSel(el){")
            .append("  if(!window.JazveLiveEdit)return;")
            .append("  if(!el){JazveLiveEdit.onSelectionChanged('','','',-1,-1,-1);return;}")
            .append("  var ep=el.getAttribute('data-ep')||'';")
            .append("  var k=el.getAttribute('data-kind')||'';")
            .append("  var tbl=el.getAttribute('data-tbl')||'';")
            .append("  var row=el.hasAttribute('data-row')?parseInt(el.getAttribute('data-row'),10):-1;")
            .append("  var col=el.hasAttribute('data-col')?parseInt(el.getAttribute('data-col'),10):-1;")
            .append("  var secEl=el.closest('[data-sec]');")
            .append("  var sec=secEl?parseInt(secEl.getAttribute('data-sec'),10):-1;")
            .append("  JazveLiveEdit.onSelectionChanged(ep,k,tbl,isNaN(row)?-1:row,isNaN(col)?-1:col,isNaN(sec)?-1:sec);")
            .append("}")
            .append("function commitEl(el,rerender){")
            .append("  if(!el)return;")
            .append("  var ep=el.getAttribute('data-ep')||'';")
            .append("  if(!ep)return;")
            .append("  var oldRaw=(el.getAttribute('data-raw')||'').trim();")
            .append("  var txt=extractText(el);")
            .append("  el.setAttribute('data-raw',txt);")
            .append("  if(txt!==oldRaw&&window.JazveLiveEdit){")
            .append("    if(rerender){")
            .append("      var fresh=JazveLiveEdit.commitAndRender(ep,txt);")
            .append("      if(fresh!=null&&fresh.length>0){")
            .append("        el.innerHTML=fresh;")
            .append("        if(typeof katex!=='undefined'){")
            .append("          var ks=el.querySelectorAll('[data-tex]');")
            .append("          for(var i=0;i<ks.length;i++){try{katex.render(ks[i].getAttribute('data-tex'),ks[i],{displayMode:el.classList.contains('equation-box'),throwOnError:false,strict:false,trust:false});}catch(e){}}")
            .append("        }")
            .append("      }")
            .append("    }else{JazveLiveEdit.commitText(ep,txt);}")
            .append("    setTimeout(computePages,80);")
            .append("  }else if(rerender&&el.dataset.prevHtml){")
            .append("    el.innerHTML=el.dataset.prevHtml;")
            .append("  }")
            .append("  delete el.dataset.prevHtml;")
            .append("}")
            .append("function finishActive(){")
            .append("  if(!activeEl)return;")
            .append("  clearTimeout(draftTimer);")
            .append("  var el=activeEl,wasRaw=activeRawMode;")
            .append("  activeEl=null;activeRawMode=false;")
            .append("  el.classList.remove('je-editing','je-raw-mode');")
            .append("  el.removeAttribute('contenteditable');")
            .append("  commitEl(el,wasRaw);")
            .append("}")
            .append("function startEdit(el){")
            .append("  if(!el||el===activeEl)return;")
            .append("  finishActive();")
            .append("  activeEl=el;")
            .append("  activeRawMode=needsRaw(el);")
            .append("  if(activeRawMode){")
            .append("    el.dataset.prevHtml=el.innerHTML;")
            .append("    el.textContent=el.getAttribute('data-raw')||'';")
            .append("    var k=el.getAttribute('data-kind')||'';")
            .append("    if(k==='formula'||k==='code')el.classList.add('je-raw-mode');")
            .append("  }")
            .append("  el.setAttribute('contenteditable','true');")
            .append("  el.classList.add('je-editing');")
            .append("  el.focus();")
            .append("  reportSel(el);")
            .append("}")
            // --- click delegation
            .append("document.addEventListener('click',function(e){")
            .append("  var dg=e.target.closest('[data-diag-sec]');")
            .append("  if(dg){")
            .append("    e.preventDefault();e.stopPropagation();")
            .append("    finishActive();reportSel(null);")
            .append("    if(window.JazveLiveEdit)JazveLiveEdit.onFigureTapped('diag',parseInt(dg.getAttribute('data-diag-sec')||'0',10),parseInt(dg.getAttribute('data-diag-idx')||'0',10),dg.getAttribute('data-diag-cap')||'',Math.round(window.scrollY));")
            .append("    return;")
            .append("  }")
            .append("  var sk=e.target.closest('[data-sketch-sec]');")
            .append("  if(sk){")
            .append("    e.preventDefault();e.stopPropagation();")
            .append("    finishActive();reportSel(null);")
            .append("    if(window.JazveLiveEdit)JazveLiveEdit.onFigureTapped('sketch',parseInt(sk.getAttribute('data-sketch-sec')||'0',10),0,'',Math.round(window.scrollY));")
            .append("    return;")
            .append("  }")
            .append("  var ep=e.target.closest('[data-ep]');")
            .append("  if(ep){startEdit(ep);return;}")
            .append("  if(activeEl&&!activeEl.contains(e.target)){finishActive();reportSel(null);}")
            .append("},true);")
            // --- input listener
            .append("document.addEventListener('input',function(e){")
            .append("  if(!activeEl||!activeEl.contains(e.target)&&e.target!==activeEl)return;")
            .append("  clearTimeout(draftTimer);")
            .append("  var el=activeEl;")
            .append("  draftTimer=setTimeout(function(){")
            .append("    if(!el)return;")
            .append("    var ep=el.getAttribute('data-ep')||'';")
            .append("    if(ep&&window.JazveLiveEdit)JazveLiveEdit.onDraftChanged(ep,extractText(el));")
            .append("  },220);")
            .append("});")
            // --- Enter to commit single-line fields
            .append("document.addEventListener('keydown',function(e){")
            .append("  if(e.key==='Enter'&&activeEl&&(activeEl.tagName==='TH'||activeEl.tagName==='TD'||activeEl.tagName==='H1'||activeEl.tagName==='H3'||activeEl.tagName==='SPAN')){")
            .append("    if(!e.shiftKey){e.preventDefault();activeEl.blur();finishActive();reportSel(null);}")
            .append("  }")
            .append("});")
            // --- page computation
            .append("function computePages(){")
            .append("  var w=Math.max(320,document.documentElement.clientWidth||window.innerWidth||720);")
            .append("  pageHeightPx=Math.max(520,Math.round(w*1.34));")
            .append("  var totalH=Math.max(pageHeightPx,document.documentElement.scrollHeight||document.body.scrollHeight||pageHeightPx);")
            .append("  totalPages=Math.max(1,Math.ceil(totalH/pageHeightPx));")
            .append("  var guides=document.getElementById('je-page-guides');")
            .append("  if(guides){")
            .append("    guides.innerHTML='';guides.style.height=totalH+'px';")
            .append("    for(var p=2;p<=totalPages;p++){")
            .append("      var y=(p-1)*pageHeightPx;")
            .append("      var line=document.createElement('div');line.className='je-page-line';line.style.top=y+'px';")
            .append("      var pill=document.createElement('span');pill.className='je-page-pill';pill.textContent=")
            .append(JSONObject.quote(pageWord)).append("+toFa(p);")
            .append("      line.appendChild(pill);guides.appendChild(line);")
            .append("    }")
            .append("  }")
            .append("  var headings=[].slice.call(document.querySelectorAll('header.cover h1,section.topic>h2,section.topic h3,section.overview-table-wrap>h3,table[data-tbl]'));")
            .append("  var pageMap=[],lastSectionLbl='';")
            .append("  for(var p=1;p<=totalPages;p++){")
            .append("    var y0=(p-1)*pageHeightPx,y1=p*pageHeightPx,lbl='';")
            .append("    for(var j=0;j<headings.length;j++){")
            .append("      var elH=headings[j],r=elH.getBoundingClientRect(),top=r.top+window.scrollY;")
            .append("      if(top>=y0-24&&top<y1-20){")
            .append("        var txt='';")
            .append("        if(elH.tagName==='TABLE'){txt=").append(JSONObject.quote(en ? "Table" : "جدول")).append(";}")
            .append("        else if(elH.tagName==='H2'){")
            .append("          var numSp=elH.querySelector('.topic-number'),titSp=elH.querySelector('[dir]');")
            .append("          txt=((numSp?numSp.textContent.trim()+'. ':'')+(titSp?titSp.textContent.trim():elH.textContent.trim())).trim();")
            .append("          lastSectionLbl=txt;")
            .append("        }else{txt=(elH.textContent||'').trim();}")
            .append("        if(txt){lbl=txt.slice(0,52);break;}")
            .append("      }")
            .append("    }")
            .append("    if(!lbl&&p===1)lbl=").append(JSONObject.quote(en ? "Cover & Contents" : "جلد و فهرست مطالب")).append(";")
            .append("    if(!lbl&&lastSectionLbl)lbl=(").append(JSONObject.quote(en ? "Cont. " : "ادامه: ")).append("+lastSectionLbl).slice(0,52);")
            .append("    pageMap.push({page:p,y:y0,label:lbl});")
            .append("  }")
            .append("  lastPage=Math.max(1,Math.min(totalPages,Math.floor((window.scrollY+pageHeightPx*0.25)/pageHeightPx)+1));")
            .append("  lastVisSec=visibleSection();")
            .append("  if(window.JazveLiveEdit)JazveLiveEdit.onPagesComputed(lastPage,totalPages,JSON.stringify(pageMap));")
            .append("  if(window.JazveLiveEdit)JazveLiveEdit.onScrollPage(lastPage,totalPages,lastVisSec);")
            .append("}")
            // --- scroll tracking
            .append("var scrollTick=false;")
            .append("window.addEventListener('scroll',function(){")
            .append("  if(scrollTick)return;scrollTick=true;")
            .append("  requestAnimationFrame(function(){")
            .append("    scrollTick=false;")
            .append("    var cur=Math.max(1,Math.min(totalPages,Math.floor((window.scrollY+pageHeightPx*0.25)/pageHeightPx)+1));")
            .append("    var vis=visibleSection();")
            .append("    if(cur!==lastPage||vis!==lastVisSec){lastPage=cur;lastVisSec=vis;if(window.JazveLiveEdit)JazveLiveEdit.onScrollPage(cur,totalPages,vis);}")
            .append("  });")
            .append("},{passive:true});")
            // --- bridge API for the host app
            .append("window.__jazveLiveEdit={")
            .append("  flushActive:function(){finishActive();return Math.round(window.scrollY);},")
            .append("  scrollToPage:function(p){var y=Math.max(0,(p-1)*pageHeightPx);window.scrollTo({top:y,behavior:'smooth'});},")
            .append("  scrollToNav:function(navId){var el=document.querySelector('[data-nav=\"'+navId+'\"]');if(el)el.scrollIntoView({behavior:'smooth',block:'start'});},")
            .append("  focusPath:function(ep){var el=document.querySelector('[data-ep=\"'+ep+'\"]');if(el){el.scrollIntoView({behavior:'smooth',block:'center'});setTimeout(function(){startEdit(el);},180);}},")
            .append("  restoreScrollY:function(y){window.scrollTo(0,Math.max(0,y||0));},")
            .append("  insertSymbol:function(sym){if(!activeEl)return;activeEl.focus();try{document.execCommand('insertText',false,sym);}catch(e){activeEl.textContent+=sym;}}")
            .append("};")
            .append("setTimeout(computePages,140);")
            .append("setTimeout(computePages,650);")
            .append("window.addEventListener('resize',function(){setTimeout(computePages,120);});")
            .append("})();</script>")
            .toString();
    }
    /**
     * Gives the badge text for a note type, and an empty string for any other non-null type.
     * Passing null throws NullPointerException, because a switch on a null String does.
     */
    private static String label(final String type, final boolean en) {
        switch (type) {
            case "definition": return en ? "Definition" : "تعریف";
            case "exam": return en ? "Exam point" : "★ احتمال امتحانی";
            case "emphasis": return en ? "Emphasis" : "تاکید استاد";
            case "supplement": return en ? "Supplementary (outside class)" : "تکمیلی (خارج از کلاس)";
            case "aside": return en ? "Class aside" : "حاشیه کلاس";
            default: return "";
        }
    }
    private static String formatBullet(String text) {
        if (text != null && text.contains("**")) return CornellDocument.formatInline(text);
        int colon = text.indexOf(':');
        if (colon >= 2 && colon <= 48 && colon + 1 < text.length() && !text.substring(0, colon).contains("http")) {
            return "<strong>" + CornellDocument.escape(text.substring(0, colon + 1)) + "</strong>" + CornellDocument.formatInline(text.substring(colon + 1));
        }
        return CornellDocument.formatInline(text);
    }
    /** Isolates Latin runs outside HTML tags and tokens when the text contains Persian. */
    private static String isolateLatinHtml(String html) {
        if (html == null || html.isEmpty() || !LessonText.hasPersian(html)) return html;
        Matcher m = HTML_TAG_OR_TOKEN.matcher(html);
        StringBuilder out = new StringBuilder(html.length() + 32);
        int cursor = 0;
        while (m.find()) {
            if (m.start() > cursor) {
                appendIsolatedLatinSegment(out, html.substring(cursor, m.start()));
            }
            out.append(m.group());
            cursor = m.end();
        }
        if (cursor < html.length()) {
            appendIsolatedLatinSegment(out, html.substring(cursor));
        }
        return out.toString();
    }
    private static void appendIsolatedLatinSegment(StringBuilder out, String seg) {
        Matcher lm = HTML_LATIN_RUN.matcher(seg);
        int last = 0;
        while (lm.find()) {
            String run = lm.group(1);
            int trim = run.length();
            while (trim > 0) {
                char c = run.charAt(trim - 1);
                if (c == ' ' || c == ',' || c == '.' || c == ':' || c == ';') {
                    trim--;
                } else break;
            }
            if (trim <= 0) continue;
            out.append(seg, last, lm.start());
            out.append("").append(run, 0, trim).append("").append(run, trim, run.length());
            last = lm.end();
        }
        out.append(seg, last, seg.length());
    }
    private static boolean startsWithNonPersianBeforePersian(String s) {
        if (s == null || !LessonText.hasPersian(s)) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c) || c == '*' || c == '(' || c == '[' || c == '«' || c == '$' || c == '-') continue;
            if ((c >= 0x0600 && c <= 0x06FF) || (c >= 0xFB50 && c <= 0xFEFF)) return false;
            return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9');
        }
        return false;
    }
    static String formatInline(String text) {
        if (text == null || text.isEmpty()) return "";
        String input = ScientificVerifier.wrapBareMhchem(MathTypesetter.cleanInlineInput(text))
                .replace("", " ")
                .replace("", " - ")
                .replace("", "-")
                .replace("", "")
                .replace("", "");
        boolean plainLatinFirst = startsWithNonPersianBeforePersian(input);
        // Math pieces are swapped for placeholders and put back after the rest is formatted.
        Matcher dollar = INLINE_DOLLAR_MATH.matcher(input);
        StringBuffer dollarOut = new StringBuffer();
        List<String> tokens = new ArrayList<>();
        int tokenIdx = 0;
        while (dollar.find()) {
            String tex = dollar.group(1).trim();
            if (tex.isEmpty() || tex.matches("")) continue;
            String tok = "" + tokenIdx++ + "";
            String mhtml = formatMathExpr(tex, false);
            tokens.add("<bdi class='math-inline' dir='ltr' data-tex='" + escape(toKatexTex(tex)) + "'>" + mhtml + "");
            dollar.appendReplacement(dollarOut, tok);
        }
        dollar.appendTail(dollarOut);
        input = dollarOut.toString();
        Matcher potentialMatcher = MathTypesetter.STANDARD_POTENTIAL.matcher(input);
        StringBuffer potentialOut = new StringBuffer();
        while (potentialMatcher.find()) {
            String tok = "" + tokenIdx++ + "";
            tokens.add(MathTypesetter.toHtmlInline(potentialMatcher.group()));
            potentialMatcher.appendReplacement(potentialOut, tok);
        }
        potentialMatcher.appendTail(potentialOut);
        input = potentialOut.toString();
        Matcher mathMatcher = INLINE_EQ_CHUNK.matcher(input);
        StringBuffer mathOut = new StringBuffer();
        while (mathMatcher.find()) {
            String chunk = mathMatcher.group(1).trim();
            if (chunk.contains("=") && chunk.replaceAll("", "").isEmpty()) {
                String tok = "" + tokenIdx++ + "";
                String mhtml = formatMathExpr(chunk, true);
                tokens.add("<bdi class='math-inline' dir='ltr' data-tex='" + escape(toKatexTex(chunk)) + "'>" + mhtml + "");
                mathMatcher.appendReplacement(mathOut, tok);
            }
        }
        mathMatcher.appendTail(mathOut);
        input = mathOut.toString();
        input = input
                .replaceAll("", "")
                .replaceAll("", "")
                .replaceAll("", "");
        input = MathTypesetter.toHtmlInline(input);
        String html = input
                .replace("", "<mark style='background:#FEF08A;color:inherit;padding:0 3px;border-radius:3px;'>")
                .replace("", "</mark>")
                .replace("", "<strong>")
                .replace("", "</strong>")
                .replace("", "")
                .replace("", "");
        html = isolateLatinHtml(html);
        for (int i = 0; i < tokens.size(); i++) {
            html = html.replace("" + i + "", tokens.get(i));
        }
        return plainLatinFirst ? "" + html : html;
    }
    static String formatMathExpr(String expr, boolean spaceExpandOps) {
        if (expr == null || expr.trim().isEmpty()) return "";
        String math = expr.replace("", "<").replace("", ">").replace("", "&");
        String mhtml = MathTypesetter.toHtmlDisplayMath(math);
        if (spaceExpandOps) {
            mhtml = mhtml
                    .replaceAll("", "<span class='frac'><span class='num'>$1</span><span class='den'>$2</span></span>")
                    .replaceAll("", "<span class='frac'><span class='num'>$1</span><span class='den'>$2</span></span>")
                    .replaceAll("", "<span class='frac'><span class='num'>$1</span><span class='den'>$2</span></span>")
                    .replaceAll("", "<span class='frac'><span class='num'>$1</span><span class='den'>$2</span></span>");
        }
        return mhtml;
    }
    private static boolean isStandaloneEquation(String text) {
        if (text == null) return false;
        String t = text.trim();
        if (t.length() < 5 || t.length() > 90) return false;
        if (!(t.contains("") || t.contains(""))) return false;
        String stripped = t.replaceAll("", "");
        return stripped.length() <= 3;
    }
    static JSONArray exportGlossary(JSONObject result) {
        JSONArray glossary = result.optJSONArray("glossary");
        JSONArray out = new JSONArray();
        Set<String> seenTerms = new LinkedHashSet<>();
        Set<String> seenPair = new LinkedHashSet<>();
        int withUsage = 0;
        for (int n = 0; glossary != null && n < glossary.length(); n++) {
            JSONObject row = glossary.optJSONObject(n);
            if (row != null && !row.optString("usage", "").trim().isEmpty()) withUsage++;
        }
        int max = withUsage >= 8 ? 12 : 14;
        for (int n = 0; glossary != null && n < glossary.length() && out.length() < max; n++) {
            JSONObject row = glossary.optJSONObject(n);
            if (row == null) continue;
            String fa = row.optString("", "").trim();
            String en = row.optString("", "").trim();
            String usage = row.optString("usage", "").trim();
            if (fa.isEmpty() && en.isEmpty()) continue;
            if (usage.isEmpty() && !LessonSynthesizer.isValidScrapedGlossaryPair(fa, en)) continue;
            if (usage.isEmpty() && withUsage >= 8) continue;
            if (!en.isEmpty() && LessonSynthesizer.glossaryAlreadyCovers(seenTerms, en)) continue;
            String pairKey = fa + "\n" + en.toLowerCase(Locale.ROOT);
            if (!seenPair.add(pairKey)) continue;
            if (!en.isEmpty()) seenTerms.add(LessonSynthesizer.normalizeEnGlossaryKey(en));
            out.put(row);
        }
        return out;
    }
    private static String usageForTerm(JSONArray chapters, String fa, String en) throws JSONException {
        String faTrim = fa == null ? "" : fa.trim();
        String enTrim = en == null ? "" : en.trim();
        Pattern termPattern = enTrim.isEmpty() ? null : Pattern.compile("" + Pattern.quote(enTrim) + "");
        for (int i = 0; chapters != null && i < chapters.length(); i++) {
            JSONObject chapter = chapters.getJSONObject(i);
            JSONArray notes = chapter.optJSONArray("notes");
            for (int n = 0; notes != null && n < notes.length(); n++) {
                JSONObject row = notes.getJSONObject(n);
                String label = row.optString("text", "").trim();
                boolean matchFa = faTrim.length() >= 3 && label.contains(faTrim);
                boolean matchEn = termPattern != null && termPattern.matcher(label).find();
                if (matchFa || matchEn) {
                    if (label.length() <= 85) return label;
                    // Looks for an unbalanced '$' around the cut point; the result is not used further.
                    int dollars = 0;
                    for (int k = 0; k < 78; k++) {
                        if (label.charAt(k) == '$') dollars++;
                    }
                    if (dollars % 2 == 1) {
                        int close = label.indexOf('$', 78);
                        if (close > 78 && close <= 115) {
                            int after = close + 1;
                            if (after < label.length()) {
                                label.charAt(after);
                            }
                        } else {
                            label.lastIndexOf('$', 77);
                        }
                    }
                    return LessonText.cleanSentence(label, 90);
                }
            }
        }
        return "";
    }
    static String escape(String value) {
        if (value == null) return "";
        return value.replace("", " ").replace("", " - ").replace("", "-")
                .replace("&", "").replace("<", "").replace(">", "")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
    private static String cssString(String value) {
        StringBuilder out = new StringBuilder("\"");
        value.codePoints().forEach(cp -> {
            if (cp == '"' || cp == '\\' || cp == '<' || cp == '>' || cp < 0x20 || cp == 0x2028 || cp == 0x2029) {
                out.append('\\').append(Integer.toHexString(cp)).append(' ');
            } else {
                out.appendCodePoint(cp);
            }
        });
        return out.append('"').toString();
    }
    private static String font(Context context, String weightName, int weight) throws IOException {
        return "@font-face{font-family:Vazirmatn;font-weight:" + weight + ";src:url(data:font/woff2;base64," +
                Base64.encodeToString(asset(context, "Vazirmatn-" + weightName + ".woff2"), Base64.NO_WRAP) + ") format('woff2');}";
    }
    private static byte[] asset(Context context, String name) throws IOException {
        try (InputStream in = context.getAssets().open(name); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) >= 0; ) out.write(buffer, 0, count);
            return out.toByteArray();
        }
    }
}
