/*
 * Turns lesson sections held as JSON into HTML for a study document, always appending to a
 * StringBuilder the caller owns. A presentation mode (TABLE, VISUAL, OUTLINE, EXPLANATORY, EXAM,
 * or any other value as plain notes) decides both the layout of a section's notes and the order in
 * which its notes, diagrams and tables are written. Each note object carries a "kind" and a
 * "text". Subheadings become group rows or titles, formulas and code are kept whole, and other
 * notes are split into a lead concept and a body. The english flag picks English or Persian labels
 * and the locale used to format numbers.
 */
package ir.jalderex.cornellnotes;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method is static and returns nothing. Each method closes the markup it opens before
 * returning, so callers can chain them in any order.
 */
final class CornellDocument {

    /* Append a handwritten topic section: its notes, diagrams and tables. */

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
            JSONArray rest = new JSONArray();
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

    /* Append one document section according to the selected presentation mode. */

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

}
