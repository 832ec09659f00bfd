/*
 * Builds one printable HTML handout for a whole course from a list of per-session lesson JSON
 * objects, choosing English or right-to-left Persian-locale labels from the first session alone.
 * The markup is appended in a fixed order: head with metadata, KaTeX tags and inline CSS, then a
 * cover, a table of contents, each session's Cornell-style sections, a deduplicated
 * review-question bank and a merged glossary. The question set and glossary map are filled while
 * the session bodies are written and are only emitted after the last session. CornellDocument
 * supplies KaTeX support and inline formatting, DocumentTheme the style overrides, and
 * KnowledgeArtifact the head metadata.
 */
package ir.jalderex.cornellnotes;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only holder; the private constructor prevents instances.
 */
final class CourseBundleDocument {
    private CourseBundleDocument() {}

    /**
     * Returns the full HTML string; docs must be non-null, and a JSONException can escape when a
     * "sections" or "notes" array holds a non-object element, since those are read with
     * getJSONObject.
     */
    static String render(String courseName, List<JSONObject> docs, DocumentTheme.Style requestedStyle) throws JSONException {
        // Only docs.get(0) decides the language: an empty list, a first doc without a "notes"
        // object, or any language other than "en" all select the right-to-left labels.
        boolean en = !docs.isEmpty()
                && "en".equals(docs.get(0).optJSONObject("notes") != null
                ? docs.get(0).optJSONObject("notes").optString("language") : "");
        // A null or blank course name falls back to a generic localized title; otherwise the
        // trimmed name is used for both the page title and the cover.
        String course = courseName == null || courseName.trim().isEmpty()
                ? (en ? "Complete Course Handout" : "\u062c\u0632\u0648\u0647\u0654 \u062c\u0627\u0645\u0639 \u062a\u0631\u0645")
                : courseName.trim();
        // Keyed by the lower-cased English term, so insertion order and first-wins behaviour carry
        // into the glossary section.
        Map<String, String> glossary = new LinkedHashMap<>();
        // Linked set keeps the first-seen order and drops questions whose trimmed text repeats
        // exactly, even across sessions.
        Set<String> questions = new LinkedHashSet<>();
        StringBuilder html = new StringBuilder();
        // The lang and dir attributes follow the same en flag as every label below, so the page
        // direction always matches its text.
        html.append(en ? "<!doctype html><html lang='en' dir='ltr'>"
                : "<!doctype html><html lang='fa' dir='rtl'>");
        // The handwritten style is swapped for the modern one before its overrides are appended,
        // so this handout never uses handwritten CSS; the overrides come after the base rules so
        // they win on equal specificity.
        html.append("<head><meta charset='UTF-8'>")
                .append(KnowledgeArtifact.html(KnowledgeArtifact.describe(
                        docs,
                        "term-notes"
                )))
                .append(CornellDocument.katexHeadTags())
                .append("<title>").append(esc(course)).append("</title><style>")
                .append("@font-face{font-family:Vazirmatn;font-weight:400;src:url('Vazirmatn-Regular.woff2') format('woff2');}")
                .append("@font-face{font-family:Vazirmatn;font-weight:700;src:url('Vazirmatn-Bold.woff2') format('woff2');}")
                .append("@page{size:A4;margin:14mm 13mm;}*{box-sizing:border-box;}")
                .append("body{font-family:Vazirmatn,sans-serif;font-size:10.5pt;line-height:1.78;color:#1d2433;margin:0;print-color-adjust:exact;-webkit-print-color-adjust:exact;overflow-wrap:break-word;}")
                .append(".cover{padding:18px 20px;border-radius:10px;margin-bottom:14px;break-inside:avoid;}")
                .append(".cover h1{font-size:18pt;margin:0 0 6px 0;}.cover .meta{font-size:10pt;opacity:0.9;margin:0;}")
                .append(".toc{border:1px solid #cbd9e2;border-radius:8px;padding:12px 16px;margin-bottom:16px;background:#f8fafc;}")
                .append(".toc h2{margin:0 0 6px 0;font-size:12pt;color:#174e5e;}")
                .append(".session-divider{margin:16px 0 10px 0;padding:8px 12px;background:#eef5f7;border-inline-start:4px solid #174e5e;border-radius:6px;break-after:avoid;}")
                .append(".session-divider h2{margin:0;font-size:13pt;color:#174e5e;}")
                .append(".session-break{page-break-before:always;}")
                .append(".cornell{display:grid;grid-template-columns:27% minmax(0,1fr);gap:11px;margin:8px 0;}")
                .append(".cues{font-size:9pt;min-width:0;overflow-wrap:break-word;}.notes{min-width:0;overflow-wrap:break-word;}.notes ul{margin:0;padding-inline-start:18px;}.notes li{margin-bottom:4px;}")
                .append("table{width:100%;max-width:100%;border-collapse:collapse;margin:8px 0;font-size:9.5pt;}th,td{border:1px solid #cbd9e2;padding:5px 7px;text-align:start;overflow-wrap:break-word;}")
                .append(".summary{background:#edf4f7;border-inline-start:3px solid #174e5e;padding:6px 10px;border-radius:4px;font-size:9.8pt;break-inside:avoid;}")
                .append(".katex,.math-inline{direction:ltr;unicode-bidi:isolate;display:inline-block;max-width:100%;}")
                .append(DocumentTheme.cssOverrides(requestedStyle == DocumentTheme.Style.HANDWRITTEN
                        ? DocumentTheme.Style.MODERN : requestedStyle))
                .append("@page{size:A4;margin:14mm 13mm;}")
                .append("</style></head><body>");

        // The cover counts every doc in the list, including ones later skipped for having no
        // "notes"; the Persian branch shows the count through faNum.
        html.append("<section class='cover'><h1>")
                .append(esc((en ? "Master Term Handout \u00b7 " : "\u062c\u0632\u0648\u0647\u0654 \u062c\u0627\u0645\u0639 \u062a\u0631\u0645 \u00b7 ") + course))
                .append("</h1><p class='meta'>")
                .append(en ? "Sessions included: " + docs.size()
                        : "\u062a\u0639\u062f\u0627\u062f \u062c\u0644\u0633\u0627\u062a \u062a\u062c\u0645\u06cc\u0639 \u0634\u062f\u0647: " + faNum(docs.size()))
                .append("</p></section>");

        // The table of contents is written from all docs before any body, so it can list sessions
        // that produce no body below.
        html.append("<nav class='toc'><h2>")
                .append(en ? "Master Table of Contents" : "\u0641\u0647\u0631\u0633\u062a \u062c\u0627\u0645\u0639 \u062c\u0644\u0633\u0627\u062a \u0648 \u0645\u0628\u0627\u062d\u062b")
                .append("</h2><ol>");
        for (int i = 0; i < docs.size(); i++) {
            JSONObject item = docs.get(i);
            LessonDetails details = LessonDetails.from(item);
            // An empty session field from LessonDetails falls back to a 1-based position label,
            // e.g. the third doc becomes "Session 3" in English.
            String label = details.session.isEmpty()
                    ? (en ? "Session " + (i + 1) : "\u062c\u0644\u0633\u0647\u0654 " + faNum(i + 1))
                    : details.session;
            html.append("<li><strong>").append(esc(label)).append("</strong>");
            JSONObject notes = item.optJSONObject("notes");
            JSONArray sections = notes == null ? null : notes.optJSONArray("sections");
            // A nested list of section titles is emitted only when the session has at least one
            // section; otherwise the item shows just the label.
            if (sections != null && sections.length() > 0) {
                html.append("<ul>");
                for (int s = 0; s < sections.length(); s++) {
                    html.append("<li>").append(esc(sections.getJSONObject(s).optString("title"))).append("</li>");
                }
                html.append("</ul>");
            }
            html.append("</li>");
        }
        html.append("</ol></nav><main>");

        // Second pass writes the bodies; it recomputes the same label so the heading matches the
        // table of contents entry.
        for (int i = 0; i < docs.size(); i++) {
            JSONObject item = docs.get(i);
            LessonDetails d = LessonDetails.from(item);
            JSONObject notes = item.optJSONObject("notes");
            // Docs without a "notes" object produce neither a body nor glossary entries.
            if (notes == null) continue;
            String label = d.session.isEmpty()
                    ? (en ? "Session " + (i + 1) : "\u062c\u0644\u0633\u0647\u0654 " + faNum(i + 1)) : d.session;
            // Every divider except the one for index 0 forces a page break, so each later session
            // starts on a new printed page; if doc 0 has no notes, the first printed session still
            // gets the break.
            html.append("<div class='session-divider").append(i > 0 ? " session-break" : "").append("'><h2>")
                    .append(esc(label));
            if (!d.lecturer.isEmpty()) html.append(" \u00b7 ").append(esc(d.lecturer));
            html.append("</h2></div>");
            JSONArray sections = notes.optJSONArray("sections");
            // A missing "sections" array yields a session heading with no sections beneath it.
            for (int s = 0; sections != null && s < sections.length(); s++) {
                JSONObject section = sections.getJSONObject(s);
                html.append("<section><h3>").append(esc(section.optString("title")))
                        .append("</h3><div class='cornell'>");
                html.append("<aside class='cues'>");
                // The cue column holds questions and then keywords, each block written only when
                // its array is non-empty.
                JSONArray secQuestions = section.optJSONArray("questions");
                if (secQuestions != null && secQuestions.length() > 0) {
                    html.append("<strong>").append(en ? "Questions" : "\u0633\u0624\u0627\u0644 \u0647\u0627").append("</strong><ul>");
                    for (int q = 0; q < secQuestions.length(); q++) {
                        // Blank questions are skipped both in the cue list and in the term-wide
                        // question bank.
                        String question = secQuestions.optString(q).trim();
                        if (!question.isEmpty()) {
                            html.append("<li>").append(CornellDocument.formatInline(question)).append("</li>");
                            questions.add(question);
                        }
                    }
                    html.append("</ul>");
                }
                // Keywords are escaped as plain text, unlike questions and notes, which go through
                // formatInline.
                JSONArray ks = section.optJSONArray("keywords");
                if (ks != null && ks.length() > 0) {
                    html.append("<strong>").append(en ? "Keywords" : "\u06a9\u0644\u06cc\u062f\u0648\u0627\u0698\u0647 \u0647\u0627").append("</strong><ul>");
                    for (int k = 0; k < ks.length(); k++) html.append("<li>").append(esc(ks.optString(k))).append("</li>");
                    html.append("</ul>");
                }
                html.append("</aside><div class='notes'><ul>");
                JSONArray nn = section.optJSONArray("notes");
                for (int n = 0; nn != null && n < nn.length(); n++) {
                    JSONObject note = nn.getJSONObject(n);
                    // A note without "kind" gets "normal"; the value is escaped and placed into
                    // the class attribute next to "note", where the theme CSS can style it.
                    String kind = note.optString("kind", "normal");
                    html.append("<li class='note ").append(esc(kind)).append("'>")
                            .append(CornellDocument.formatInline(note.optString("text")))
                            .append("</li>");
                }
                html.append("</ul></div></div>");
                // The summary paragraph is written only when the trimmed summary is non-empty.
                String summary = section.optString("summary", "").trim();
                if (!summary.isEmpty()) {
                        html.append("<p class='summary'><strong>")
                                .append(en ? "Summary \u00b7 " : "\u062e\u0644\u0627\u0635\u0647\u0654 \u0628\u062e\u0634: ")
                                .append("</strong>")
                                .append(CornellDocument.formatInline(summary))
                                .append("</p>");
                }
                html.append("</section>");
            }
            // First translation seen for a term (case-insensitive) wins across sessions.
            JSONArray gl = notes.optJSONArray("glossary");
            // Entries that are not objects or lack either side after trimming are ignored.
            for (int g = 0; gl != null && g < gl.length(); g++) {
                JSONObject entry = gl.optJSONObject(g);
                if (entry == null) continue;
                String en2 = entry.optString("en", "").trim();
                String fa = entry.optString("fa", "").trim();
                if (en2.isEmpty() || fa.isEmpty()) continue;
                // The displayed value is always "fa (en)", e.g. en "Matrix", fa "M" becomes key
                // "matrix" and value "M (Matrix)"; a later "matrix" from another session is
                // dropped.
                glossary.putIfAbsent(en2.toLowerCase(Locale.ROOT), fa + " (" + en2 + ")");
            }
        }

        // The question bank starts on its own page and lists each unique question once, in
        // first-seen order.
        if (!questions.isEmpty()) {
            html.append("<section class='session-divider session-break'><h2>")
                    .append(en ? "Master Term Review Questions" : "\u0628\u0627\u0646\u06a9 \u0633\u0624\u0627\u0644\u0627\u062a \u0645\u0631\u0648\u0631\u06cc \u06a9\u0644 \u062a\u0631\u0645")
                    .append("</h2><ol>");
            for (String question : questions) {
                html.append("<li>").append(CornellDocument.formatInline(question)).append("</li>");
            }
            html.append("</ol></section>");
        }

        // The glossary section carries no page-break class, so it follows the question bank
        // directly.
        if (!glossary.isEmpty()) {
            html.append("<section class='session-divider'><h2>")
                    .append(en ? "Unified Term Glossary" : "\u0648\u0627\u0698\u0647 \u0646\u0627\u0645\u0647\u0654 \u06cc\u06a9\u067e\u0627\u0631\u0686\u0647\u0654 \u06a9\u0644 \u062a\u0631\u0645")
                    .append("</h2><ul>");
            // Values are escaped here because they come straight from lesson JSON and were never
            // passed through esc or formatInline.
            for (String item : glossary.values()) {
                html.append("<li>").append(esc(item)).append("</li>");
            }
            html.append("</ul></section>");
        }
        // The KaTeX bootstrap script goes after all content so it runs once the math-bearing
        // markup exists.
        html.append("</main>")
                .append(CornellDocument.katexBootstrapScript())
                .append("</body></html>");
        // These replacements run over the whole document, including formatInline output and the
        // CSS, which esc never touched; in a Persian handout an em dash left there becomes an
        // Arabic comma plus a space, while an English handout keeps it.
        return html.toString()
                .replace("\u200c", " ")
                .replace("\u2014", en ? "\u2014" : "\u060c ")
                .replace("\u2013", "-");
    }

    /**
     * Swaps each ASCII digit for the code point U+06F0 plus its value, e.g. 12 becomes U+06F1
     * U+06F2.
     */
    private static String faNum(int n) {
        return String.valueOf(n)
                .replace('0', '\u06f0').replace('1', '\u06f1').replace('2', '\u06f2')
                .replace('3', '\u06f3').replace('4', '\u06f4').replace('5', '\u06f5')
                .replace('6', '\u06f6').replace('7', '\u06f7').replace('8', '\u06f8')
                .replace('9', '\u06f9');
    }

    /**
     * Null becomes an empty string; the dash and zero-width-non-joiner rewrites run first, then
     * ampersand is escaped before the other entities so they are not double-escaped.
     */
    private static String esc(String s) {
        if (s == null) return "";
        return s.replace("\u200c", " ").replace("\u2014", " - ").replace("\u2013", "-")
                .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
