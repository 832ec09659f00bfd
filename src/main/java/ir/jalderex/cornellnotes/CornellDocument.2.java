/*
 * Builds one lecture note as a single HTML page from a JSON note object, choosing English
 * left-to-right or Persian right-to-left output from the note's language. renderInternal reads the
 * note's "notes" content and adds, in order, the cover, the coverage and notice banners, a
 * contents list or presentation overview, the numbered sections, and then closing sections for
 * science, dialogue, the summary table, the self-test, references and the glossary. The closing
 * sections are numbered after the last lesson section in the same order the contents list uses, so
 * their numbers match their contents entries. In edit mode, elements get nav and edit keys built
 * from the original JSON indexes. Per-thread state in the ThreadLocal fields records which section
 * is being rendered and which original index each rendered note, quiz item or glossary row came
 * from.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import java.text.NumberFormat;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CornellDocument {
    /**
     * Holds the index of the section being rendered, set only in edit mode; it is set to -1 once
     * the section loop ends. Being ThreadLocal, renders on different threads never see each
     * other's value.
     */
    private static final ThreadLocal<Integer> EDIT_SEC_IDX = new ThreadLocal<Integer>();
    /** Original section["notes"] index of each rendered note, filled in edit mode. */
    private static final ThreadLocal<IdentityHashMap<JSONObject, Integer>> EDIT_NOTE_INDEX =
            new ThreadLocal<IdentityHashMap<JSONObject, Integer>>();
    /** Original selfQuiz index of each rendered quiz item. */
    private static final ThreadLocal<IdentityHashMap<JSONObject, Integer>> EDIT_QUIZ_INDEX =
            new ThreadLocal<IdentityHashMap<JSONObject, Integer>>();
    /** Original glossary index of each rendered glossary row. */
    private static final ThreadLocal<IdentityHashMap<JSONObject, Integer>> EDIT_GLOSS_INDEX =
            new ThreadLocal<IdentityHashMap<JSONObject, Integer>>();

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

}
