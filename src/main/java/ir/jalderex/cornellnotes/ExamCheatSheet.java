/*
 * Turns a lesson artifact JSON into one self-contained HTML page meant to be printed as an A4 exam
 * cheat sheet. render walks the note sections once to collect capped lists of exam points,
 * definitions, questions and summaries. If no points were flagged it backfills them, then pulls
 * formulas and math lines from LessonVisuals and LessonMath and emits one card per non-empty list.
 * Text goes through rich when it looks like math or bold markup and through esc otherwise, and a
 * last pass over the whole page rewrites a few dash and joiner characters. The notes language
 * field picks English left-to-right output or the fa right-to-left layout.
 */
package ir.jalderex.cornellnotes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a dense one-page "exam-night cheat sheet" from the model JSON:
 * golden exam points, definitions, formulas/numbers, likely questions,
 * section summaries, and a bilingual glossary, laid out for A4 printing.
 */
final class ExamCheatSheet {
    /**
     * Private constructor; the class only offers the static render.
     */
    private ExamCheatSheet() {
    }

    /**
     * Requires a "notes" object in the artifact, otherwise getJSONObject throws JSONException;
     * sections, glossary and per-note fields are optional and default to empty. Any language value
     * other than "en" yields the right-to-left fa layout.
     */
    static String render(JSONObject artifact, DocumentTheme.Style style) throws JSONException {
        LessonDetails lesson = LessonDetails.from(artifact);
        JSONObject notes = artifact.getJSONObject("notes");
        boolean english = "en".equals(notes.optString("language"));
        // The generic English title is used only when the course is empty and the language is
        // English; in every other case the lesson title is shown, even with an empty course.
        String title = lesson.course.isEmpty() && english ? "Exam-Night Cheat Sheet" : lesson.title();

        JSONArray sections = notes.optJSONArray("sections");
        JSONArray glossary = notes.optJSONArray("glossary");

        List<String> goldenPoints = new ArrayList<>();
        List<String> definitions = new ArrayList<>();
        // A LinkedHashSet drops repeated question text while keeping first-seen order, so a
        // question repeated in two sections is listed once.
        Set<String> questions = new LinkedHashSet<>();
        List<String> sectionSummaries = new ArrayList<>();

        for (int i = 0; sections != null && i < sections.length(); i++) {
            JSONObject section = sections.getJSONObject(i);
            String sectionTitle = section.optString("title", "").trim();
            String summary = section.optString("summary", "").trim();
            if (!summary.isEmpty()) {
                // The title prefix is omitted when the section has no title, so an untitled
                // section contributes just its summary; a section with an empty summary
                // contributes nothing even if it has a title.
                sectionSummaries.add((sectionTitle.isEmpty() ? "" : sectionTitle + ": ") + summary);
            }
            JSONArray sectionQuestions = section.optJSONArray("questions");
            // The cap of 8 is checked before each add, and duplicates don't grow the set, so
            // scanning continues past them until 8 distinct questions are held or the sections run
            // out.
            for (int q = 0; sectionQuestions != null && q < sectionQuestions.length()
                    && questions.size() < 8; q++) {
                String question = sectionQuestions.optString(q).trim();
                if (!question.isEmpty()) {
                    questions.add(question);
                }
            }
            JSONArray sectionNotes = section.optJSONArray("notes");
            for (int n = 0; sectionNotes != null && n < sectionNotes.length(); n++) {
                // Entries that are not JSON objects are skipped here rather than throwing.
                JSONObject note = sectionNotes.optJSONObject(n);
                if (note == null) {
                    continue;
                }
                // A missing kind counts as "normal", which lands in neither list and only matters
                // for the backfill below.
                String kind = note.optString("kind", "normal");
                String text = note.optString("text", "").trim();
                if (text.isEmpty()) {
                    continue;
                }
                // Exam and emphasis notes share a cap of 10 and definitions have a cap of 8; a
                // note past its cap is dropped rather than moved to the other list, because the
                // else branch still demands kind "definition".
                if (("exam".equals(kind) || "emphasis".equals(kind)) && goldenPoints.size() < 10) {
                    goldenPoints.add(text);
                } else if ("definition".equals(kind) && definitions.size() < 8) {
                    definitions.add(text);
                }
            }
        }
        // When no note is flagged as exam/emphasis, backfill the golden list
        // from the first plain notes that are not already definitions.
        if (goldenPoints.isEmpty() && sections != null) {
            // Backfill ignores kind and takes up to 6 texts in document order. Only the kept
            // definitions are excluded, so a definition dropped by the cap of 8 can appear here.
            // Example: notes "A" (normal), "B" (definition), "C" (normal) give golden points A and
            // C.
            for (int i = 0; i < sections.length() && goldenPoints.size() < 6; i++) {
                JSONArray sectionNotes = sections.getJSONObject(i).optJSONArray("notes");
                for (int n = 0; sectionNotes != null && n < sectionNotes.length()
                        && goldenPoints.size() < 6; n++) {
                    JSONObject note = sectionNotes.optJSONObject(n);
                    String text = note == null ? "" : note.optString("text", "").trim();
                    if (!text.isEmpty() && !definitions.contains(text)) {
                        goldenPoints.add(text);
                    }
                }
            }
        }

        LessonVisuals visuals = LessonVisuals.from(artifact, english);
        LessonMath math = LessonMath.from(artifact);

        // Keyed by the English term, so a repeated English term keeps its first position but takes
        // the later fa text. The cap of 14 counts distinct English terms, and entries missing
        // either side are skipped.
        Map<String, String> glossaryMap = new LinkedHashMap<>();
        for (int i = 0; glossary != null && i < glossary.length() && glossaryMap.size() < 14; i++) {
            JSONObject item = glossary.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String fa = item.optString("fa", "").trim();
            String en = item.optString("en", "").trim();
            if (!fa.isEmpty() && !en.isEmpty()) {
                glossaryMap.put(en, fa);
            }
        }

        StringBuilder html = new StringBuilder();
        html.append(english ? "<!doctype html><html lang='en' dir='ltr'>"
                : "<!doctype html><html lang='fa' dir='rtl'>");
        // HANDWRITTEN is swapped for MODERN when requesting theme overrides. @page is appended
        // again after those overrides so that, coming later in the stylesheet, the A4 size and
        // 11mm margin take precedence over any page rule the overrides emit.
        html.append("<head><meta charset='UTF-8'>")
                .append(KnowledgeArtifact.html(artifact, "quick-review"))
                .append(CornellDocument.katexHeadTags())
                .append("<title>")
                .append(esc(english ? "Cheat Sheet \u00b7 " + title
                        : "\u062e\u0644\u0627\u0635\u0647\u0654 \u0634\u0628 \u0627\u0645\u062a\u062d\u0627\u0646 \u00b7 " + title))
                .append("</title><style>")
                .append("@font-face{font-family:Vazirmatn;font-weight:400;src:url('Vazirmatn-Regular.woff2') format('woff2');}")
                .append("@font-face{font-family:Vazirmatn;font-weight:700;src:url('Vazirmatn-Bold.woff2') format('woff2');}")
                .append("@page{size:A4;margin:11mm;}*{box-sizing:border-box;}")
                .append("body{font-family:Vazirmatn,sans-serif;font-size:10pt;line-height:1.68;"
                        + "margin:0;color:#1d2433;print-color-adjust:exact;-webkit-print-color-adjust:exact;"
                        + "overflow-wrap:break-word;}")
                .append(".sheet-head{display:flex;justify-content:space-between;align-items:baseline;"
                        + "gap:10px;border-bottom:2.5px solid #174e5e;padding-bottom:6px;margin-bottom:10px;}")
                .append(".sheet-head h1{font-size:14.5pt;margin:0;color:#174e5e;}"
                        + ".sheet-meta{font-size:9.5pt;color:#475569;}")
                .append(".grid{display:block;}")
                .append(".card{border:1px solid #cbd9e2;border-radius:8px;padding:8px 11px;margin-bottom:8px;"
                        + "background:#ffffff;break-inside:avoid;}")
                .append(".card.exam{border-color:#d98a7c;border-inline-start:3.5px solid #b83b28;background:#fff8f7;}")
                .append(".card h2{font-size:11pt;margin:0 0 5px 0;color:#174e5e;border-bottom:1px solid #e2e8f0;padding-bottom:3px;}")
                .append(".card.exam h2{color:#b83b28;}")
                .append("ul,ol{margin:0;padding-inline-start:18px;}li{margin-bottom:3.5px;}")
                .append(".glossary{display:grid;grid-template-columns:1fr 1fr;gap:4px 12px;font-size:9.3pt;}")
                .append(".katex,.math-inline{direction:ltr;unicode-bidi:isolate;display:inline-block;max-width:100%;}")
                .append(DocumentTheme.cssOverrides(style == DocumentTheme.Style.HANDWRITTEN
                        ? DocumentTheme.Style.MODERN : style))
                .append("@page{size:A4;margin:11mm;}")
                .append("</style></head><body>");

        // The meta line shows the session, falling back to the lecturer when the session is empty;
        // both are escaped.
        html.append("<header class='sheet-head'><h1>")
                .append(esc(english ? "Exam-Night Sheet \u00b7 " + title
                        : "\u0628\u0631\u06af\u0647\u0654 \u062e\u0644\u0627\u0635\u0647\u0654 \u0634\u0628 \u0627\u0645\u062a\u062d\u0627\u0646 \u00b7 " + title))
                .append("</h1><span class='sheet-meta'>")
                .append(esc(lesson.session.isEmpty() ? lesson.lecturer : lesson.session))
                .append("</span></header>");

        html.append("<div class='grid'>");
        // Each card is emitted only when its list is non-empty, so an artifact with no usable
        // content yields just the header and an empty grid.
        if (!goldenPoints.isEmpty()) {
            html.append("<section class='card exam'><h2>")
                    .append(english ? "Golden Exam Points"
                            : "\u0646\u06a9\u0627\u062a \u0637\u0644\u0627\u06cc\u06cc \u0648 \u0627\u0645\u062a\u062d\u0627\u0646\u06cc")
                    .append("</h2><ul>");
            for (String point : goldenPoints) {
                html.append("<li>").append(rich(point)).append("</li>");
            }
            html.append("</ul></section>");
        }
        if (!definitions.isEmpty()) {
            html.append("<section class='card'><h2>")
                    .append(english ? "Key Definitions" : "\u062a\u0639\u0627\u0631\u06cc\u0641 \u06a9\u0644\u06cc\u062f\u06cc")
                    .append("</h2><ul>");
            for (String definition : definitions) {
                html.append("<li>").append(rich(definition)).append("</li>");
            }
            html.append("</ul></section>");
        }
        if (!visuals.formulas.isEmpty() || !math.lines.isEmpty()) {
            html.append("<section class='card'><h2>")
                    .append(english ? "Formulas & Calculations"
                            : "\u0641\u0631\u0645\u0648\u0644 \u0647\u0627 \u0648 \u0645\u062d\u0627\u0633\u0628\u0627\u062a")
                    .append("</h2><ul>");
            // Equations sit in a left-to-right span so they read correctly inside the rtl page.
            // The title is escaped, while the equation goes through rich so it can be typeset.
            for (LessonVisuals.Formula formula : visuals.formulas) {
                html.append("<li><strong>").append(esc(formula.title(english))).append(":</strong> <span dir='ltr'>")
                        .append(rich(formula.equation())).append("</span></li>");
            }
            // The relation goes through rich while the answer is only escaped, so any markup in
            // the answer is shown literally.
            for (LessonMath.Line line : math.lines) {
                html.append("<li>").append(rich(line.relation)).append(" \u00b7 <span dir='ltr'>")
                        .append(esc(line.answer)).append("</span></li>");
            }
            html.append("</ul></section>");
        }
        if (!questions.isEmpty()) {
            html.append("<section class='card'><h2>")
                    .append(english ? "Likely Exam Questions"
                            : "\u0633\u0624\u0627\u0644\u0627\u062a \u0627\u062d\u062a\u0645\u0627\u0644\u06cc \u0627\u0645\u062a\u062d\u0627\u0646")
                    .append("</h2><ol>");
            for (String question : questions) {
                html.append("<li>").append(rich(question)).append("</li>");
            }
            html.append("</ol></section>");
        }
        if (!sectionSummaries.isEmpty()) {
            html.append("<section class='card'><h2>")
                    .append(english ? "Rapid Section Summaries"
                            : "\u062c\u0645\u0639 \u0628\u0646\u062f\u06cc \u0633\u0631\u06cc\u0639 \u0628\u062e\u0634 \u0647\u0627")
                    .append("</h2><ul>");
            for (String summary : sectionSummaries) {
                html.append("<li>").append(rich(summary)).append("</li>");
            }
            html.append("</ul></section>");
        }
        if (!glossaryMap.isEmpty()) {
            html.append("<section class='card'><h2>")
                    .append(english ? "Must-Know Bilingual Glossary"
                            : "\u0648\u0627\u0698\u0647 \u0646\u0627\u0645\u0647\u0654 \u0641\u0634\u0631\u062f\u0647\u0654 \u0627\u0645\u062a\u062d\u0627\u0646")
                    .append("</h2><div class='glossary'>");
            // The fa term is printed first in bold and the English key follows in a left-to-right
            // span; the glossary class lays the entries out in two columns.
            for (Map.Entry<String, String> entry : glossaryMap.entrySet()) {
                html.append("<div><strong>").append(esc(entry.getValue()))
                        .append("</strong> \u00b7 <span dir='ltr'>").append(esc(entry.getKey())).append("</span></div>");
            }
            html.append("</div></section>");
        }
        // The KaTeX bootstrap script is appended after all content, so the markup it targets is
        // already parsed when it runs.
        html.append("</div>").append(CornellDocument.katexBootstrapScript()).append("</body></html>");
        // These replacements run over the whole page, including markup from formatInline and the
        // head helpers, which esc never touches. A zero-width non-joiner becomes a space, an em
        // dash becomes U+060C plus a space in Persian output and stays in English output, and an
        // en dash becomes a hyphen.
        return html.toString().replace("\u200C", " ").replace("\u2014", english ? "\u2014" : "\u060c ").replace("\u2013", "-");
    }

    /**
     * Chooses between inline formatting and plain escaping: any of $, **, =, ^, _ or backslash
     * sends the text to CornellDocument.formatInline, otherwise esc is used. Example: "E = mc^2"
     * is formatted, "Newton's law" is only escaped. Null or empty input returns "".
     */
    private static String rich(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        if (value.indexOf('$') >= 0 || value.contains("**") || value.indexOf('=') >= 0
                || value.indexOf('^') >= 0 || value.indexOf('_') >= 0 || value.indexOf('\\') >= 0) {
            return CornellDocument.formatInline(value);
        }
        return esc(value);
    }

    /**
     * The ampersand is replaced before the other entities so the ampersands they introduce are not
     * escaped again: "a<b" becomes "a&lt;b", not "a&amp;lt;b". An em dash turns into " - " here,
     * before the page-wide pass sees it. Null yields "".
     */
    private static String esc(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\u200C", " ").replace("\u2014", " - ").replace("\u2013", "-")
                .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
