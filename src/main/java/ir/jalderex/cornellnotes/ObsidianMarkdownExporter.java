/*
 * Turns a generated lesson result into one Obsidian-flavoured Markdown string. The output has YAML
 * front matter, a title and an optional session line, callouts and an overview table, then each
 * numbered section, then the quiz, references and glossary. exportMarkdown walks the JSON once and
 * appends to a single StringBuilder. It hands that builder to the private helpers, which append in
 * place. Text passes through clean before output, and labels switch between English and Persian on
 * the notes' language field. Missing keys and non-object entries are skipped rather than raising
 * errors.
 */
package ir.jalderex.cornellnotes;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class ObsidianMarkdownExporter {
    private ObsidianMarkdownExporter() { }

    /**
     * Returns an empty string when result is null or has no notes object; any other missing field
     * only drops its own block. Blocks appear in the fixed order of the appends below, not in the
     * key order of the JSON.
     */
    static String exportMarkdown(JSONObject result) {
        if (result == null) return "";
        LessonDetails details = LessonDetails.from(result);
        JSONObject notes = result.optJSONObject("notes");
        if (notes == null) return "";
        // Any language value other than exactly "en", including a missing one, selects the Persian
        // labels.
        boolean isEn = "en".equals(notes.optString("language"));
        String title = clean(details.title());
        // Locale.US keeps the digits Latin whatever the device locale. A missing createdAt falls
        // back to the moment of export, and the day is taken in the default time zone.
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .format(new Date(result.optLong("createdAt", System.currentTimeMillis())));

        StringBuilder out = new StringBuilder();
        // Front matter values are double-quoted and passed through escapeYaml so quotes or
        // backslashes in the text keep the YAML parsable; each optional key is written only when
        // its cleaned value is non-empty.
        out.append("---\n")
           .append("title: \"").append(escapeYaml(title)).append("\"\n");
        if (!clean(details.course).isEmpty()) {
            out.append("course: \"").append(escapeYaml(clean(details.course))).append("\"\n");
        }
        if (!clean(details.lecturer).isEmpty()) {
            out.append("lecturer: \"").append(escapeYaml(clean(details.lecturer))).append("\"\n");
        }
        if (!clean(details.session).isEmpty()) {
            out.append("session: \"").append(escapeYaml(clean(details.session))).append("\"\n");
        }
        if (!clean(details.field).isEmpty()) {
            out.append("field: \"").append(escapeYaml(clean(details.field))).append("\"\n");
        }
        out.append("created: ").append(date).append("\n")
           .append("tags:\n  - jozvesho\n  - cornell-notes\n")
           .append("---\n\n");

        // Body
        out.append("# ").append(title).append("\n\n");
        // Written when either session or lecturer is present; the localized lecturer part is added
        // only when a lecturer exists.
        if (!clean(details.session).isEmpty() || !clean(details.lecturer).isEmpty()) {
            if (!clean(details.session).isEmpty()) {
                out.append("**").append(clean(details.session)).append("**");
            }
            if (!clean(details.lecturer).isEmpty()) {
                if (!clean(details.session).isEmpty()) out.append(" | ");
                out.append(isEn ? "Lecturer: " : "مدرس: ").append(clean(details.lecturer));
            }
            out.append("\n\n");
        }

        String sessionHook = clean(notes.optString("sessionHook", ""));
        if (!sessionHook.isEmpty()) {
            out.append("> [!tip] ").append(isEn ? "Session Key Idea" : "نکته محوری کلاس").append("\n");
            out.append("> ").append(sessionHook).append("\n\n");
        }

        String prevLink = clean(notes.optString("prevLink", ""));
        if (!prevLink.isEmpty()) {
            out.append("> [!abstract] ").append(isEn ? "Previous Session Link" : "پیوند با جلسه قبل").append("\n");
            out.append("> ").append(prevLink).append("\n\n");
        }

        JSONObject overviewTable = notes.optJSONObject("overviewTable");
        // The overview table comes before all sections, and appendMarkdownTable silently ignores a
        // null or incomplete table.
        appendMarkdownTable(out, overviewTable);

        // Sections
        JSONArray sections = notes.optJSONArray("sections");
        for (int i = 0; sections != null && i < sections.length(); i++) {
            JSONObject sec = sections.optJSONObject(i);
            if (sec == null) continue;
            
            String secTitle = clean(sec.optString("title", ""));
            // Section numbers come from the array index, so a skipped non-object entry leaves a
            // gap in the numbering.
            out.append("## ").append(i + 1).append(". ").append(secTitle).append("\n\n");

            // Questions
            JSONArray questions = sec.optJSONArray("questions");
            if (questions != null && questions.length() > 0) {
                out.append("> [!question] ").append(isEn ? "Cornell Cue Questions" : "پرسش های کلیدی کرنل").append("\n");
                for (int j = 0; j < questions.length(); j++) {
                    String q = clean(questions.optString(j, ""));
                    if (!q.isEmpty()) out.append("> - ").append(q).append("\n");
                }
                out.append("\n");
            }

            appendMermaidFromSpecs(out, sec.optJSONArray("diagramSpecs"));

            // Notes
            JSONArray notesArr = sec.optJSONArray("notes");
            // Collects consecutive step notes so a run can be drawn as one diagram. It is flushed
            // when any other kind of note arrives, which keeps the steps in their place among the
            // surrounding notes. Notes with empty text are skipped before this point, so they do
            // not break a run.
            List<String> stepBuffer = new ArrayList<>();
            for (int j = 0; notesArr != null && j < notesArr.length(); j++) {
                JSONObject note = notesArr.optJSONObject(j);
                if (note == null) continue;
                
                // Unknown or missing kinds fall through to the plain bullet branch.
                String kind = note.optString("kind", "normal");
                String text = clean(note.optString("text", ""));
                if (text.isEmpty()) continue;

                if ("step".equals(kind)) {
                    stepBuffer.add(text);
                } else {
                    if (!stepBuffer.isEmpty()) {
                        flushStepsAsMermaid(out, stepBuffer);
                    }
                    if ("subheading".equals(kind)) {
                        out.append("### ").append(text).append("\n\n");
                    } else if ("formula".equals(kind)) {
                        out.append("$$\n").append(CornellDocument.toKatexTex(text)).append("\n$$\n\n");
                    } else if ("exam".equals(kind)) {
                        out.append("> [!warning] ").append(isEn ? "Exam Alert" : "نکته امتحانی").append("\n");
                        out.append("> ").append(text).append("\n\n");
                    } else if ("definition".equals(kind)) {
                        out.append("> [!info] ").append(isEn ? "Definition" : "تعریف").append("\n");
                        out.append("> ").append(text).append("\n\n");
                    } else if ("emphasis".equals(kind)) {
                        out.append("> [!quote] ").append(isEn ? "Professor Emphasis" : "تاکید استاد").append("\n");
                        out.append("> ").append(text).append("\n\n");
                    } else {
                        out.append("- ").append(text).append("\n");
                    }
                }
            }
            // The buffer is created fresh for each section, so a run of steps that ends the
            // section must be flushed here or it would be lost.
            if (!stepBuffer.isEmpty()) {
                flushStepsAsMermaid(out, stepBuffer);
            }
            out.append("\n");

            // Tables
            JSONArray tables = sec.optJSONArray("tables");
            for (int j = 0; tables != null && j < tables.length(); j++) {
                JSONObject table = tables.optJSONObject(j);
                appendMarkdownTable(out, table);
            }

            // Errata
            JSONArray errata = sec.optJSONArray("errata");
            for (int j = 0; errata != null && j < errata.length(); j++) {
                String err = clean(errata.optString(j, ""));
                if (!err.isEmpty()) out.append("*یادداشت اصلاحی: ").append(err).append("*\n\n");
            }

            // Recap
            String recap = clean(sec.optString("summary", ""));
            if (!recap.isEmpty()) {
                out.append("> [!summary] ").append(isEn ? "Section Summary" : "جمع بندی بخش").append("\n");
                out.append("> ").append(recap).append("\n\n");
            }
        }

        // Self Quiz
        JSONArray quiz = notes.optJSONArray("selfQuiz");
        if (quiz != null && quiz.length() > 0) {
            out.append("## ").append(isEn ? "Self-Assessment Quiz" : "خودآزمایی پایان جلسه").append("\n\n");
            for (int i = 0; i < quiz.length(); i++) {
                JSONObject q = quiz.optJSONObject(i);
                if (q == null) continue;
                String question = clean(q.optString("q", ""));
                String answer = clean(q.optString("a", ""));
                // Entries missing either the question or the answer are dropped, but the visible
                // number still comes from the array index.
                if (question.isEmpty() || answer.isEmpty()) continue;
                // The answer sits in a collapsible HTML details block, hidden until the summary
                // line is opened.
                out.append("<details>\n");
                out.append("<summary><strong>").append(i + 1).append(". ").append(question).append("</strong></summary>\n\n");
                out.append(answer).append("\n");
                out.append("</details>\n\n");
            }
        }

        // References
        JSONArray refs = notes.optJSONArray("references");
        if (refs != null && refs.length() > 0) {
            out.append("## ").append(isEn ? "References" : "منابع تکمیلی").append("\n\n");
            for (int i = 0; i < refs.length(); i++) {
                String ref = clean(refs.optString(i, ""));
                if (!ref.isEmpty()) {
                    // Reference numbers follow array positions, so an empty reference leaves a gap
                    // rather than renumbering the rest.
                    out.append(i + 1).append(". ").append(ref).append("\n");
                }
            }
            out.append("\n");
        }

        // Glossary
        JSONArray glossary = notes.optJSONArray("glossary");
        if (glossary != null && glossary.length() > 0) {
            out.append("## ").append(isEn ? "Glossary" : "واژه نامه تخصصی").append("\n\n");
            out.append(isEn ? "| Persian | Term | Usage |\n|---|---|---|\n" : "| فارسی | اصطلاح انگلیسی | کاربرد |\n|---|---|---|\n");
            for (int i = 0; i < glossary.length(); i++) {
                JSONObject item = glossary.optJSONObject(i);
                if (item == null) continue;
                // Pipes become slashes because a literal | would split the Markdown table cell.
                String fa = clean(item.optString("fa", "")).replace("|", "/");
                String en = clean(item.optString("en", "")).replace("|", "/");
                String usage = clean(item.optString("usage", "")).replace("|", "/");
                // A row is kept when it has either a Persian or an English term; a usage text
                // alone is not enough.
                if (fa.isEmpty() && en.isEmpty()) continue;
                out.append("| **").append(fa).append("** | `").append(en).append("` | ").append(usage).append(" |\n");
            }
            out.append("\n");
        }

        return out.toString();
    }

    /**
     * Appends one left-to-right Mermaid flowchart per spec whose type is pipeline,
     * case-insensitively; all other types are ignored. Nodes come from steps, or from nodes when
     * steps is absent, and fewer than two nodes produce nothing. Each entry may be an object,
     * using its title and then its label, or a plain string. Three entries give S0, S1, S2 with
     * edges S0-->S1 and S1-->S2.
     */
    private static void appendMermaidFromSpecs(StringBuilder out, JSONArray specs) {
        if (specs == null) return;
        for (int i = 0; i < specs.length(); i++) {
            JSONObject spec = specs.optJSONObject(i);
            if (spec == null) continue;
            String type = spec.optString("type", "");
            if ("pipeline".equalsIgnoreCase(type)) {
                JSONArray nodes = spec.optJSONArray("steps");
                if (nodes == null) nodes = spec.optJSONArray("nodes");
                if (nodes != null && nodes.length() >= 2) {
                    out.append("```mermaid\nflowchart LR\n");
                    for (int j = 0; j < nodes.length(); j++) {
                        JSONObject node = nodes.optJSONObject(j);
                        String label = clean(node != null ? node.optString("title", node.optString("label", "")) : nodes.optString(j, ""));
                        // A double quote would end the quoted Mermaid label, so it becomes an
                        // apostrophe.
                        label = label.replace("\"", "'");
                        out.append("  S").append(j).append("[\"").append(label).append("\"]\n");
                        if (j > 0) {
                            out.append("  S").append(j - 1).append(" --> S").append(j).append("\n");
                        }
                    }
                    out.append("```\n\n");
                }
            }
        }
    }

    /**
     * Runs of three to six steps become a flowchart with ids P0, P1 and so on, with labels passed
     * through LessonText.cleanPhrase. Shorter or longer runs become a numbered list, so two steps
     * print as "1." and "2." lines. The list is cleared at the end so the caller's buffer can
     * collect the next run.
     */
    private static void flushStepsAsMermaid(StringBuilder out, List<String> steps) {
        if (steps.size() >= 3 && steps.size() <= 6) {
            // The leading newline separates the diagram fence from a bullet line that may come
            // right before it.
            out.append("\n```mermaid\nflowchart LR\n");
            for (int j = 0; j < steps.size(); j++) {
                String label = LessonText.cleanPhrase(steps.get(j).replace("\"", "'"), 52);
                out.append("  P").append(j).append("[\"").append(label).append("\"]\n");
                if (j > 0) {
                    out.append("  P").append(j - 1).append(" --> P").append(j).append("\n");
                }
            }
            out.append("```\n\n");
        } else {
            for (int j = 0; j < steps.size(); j++) {
                out.append(j + 1).append(". ").append(steps.get(j)).append("\n");
            }
            out.append("\n");
        }
        steps.clear();
    }

    /**
     * Writes a pipe table with an optional ### title. Tables with missing arrays, fewer than two
     * headers or no rows are skipped entirely.
     */
    private static void appendMarkdownTable(StringBuilder out, JSONObject table) {
        if (table == null) return;
        JSONArray headers = table.optJSONArray("headers");
        JSONArray rows = table.optJSONArray("rows");
        if (headers == null || headers.length() < 2 || rows == null || rows.length() == 0) return;

        String title = clean(table.optString("title", ""));
        if (!title.isEmpty()) {
            out.append("### ").append(title).append("\n\n");
        }

        // Header
        out.append("|");
        for (int h = 0; h < headers.length(); h++) {
            out.append(' ').append(clean(headers.optString(h)).replace("|", "/")).append(" |");
        }
        out.append("\n|");
        for (int h = 0; h < headers.length(); h++) {
            out.append("---|");
        }
        out.append("\n");

        // Rows
        for (int r = 0; r < rows.length(); r++) {
            JSONArray row = rows.optJSONArray(r);
            // Rows that are not arrays are skipped without leaving an empty line.
            if (row == null) continue;
            out.append("|");
            // Every row is fitted to the header count. Missing cells print empty through
            // optString's empty default, and extra cells are dropped, so row [a] under headers [x,
            // y] becomes | a |  |.
            for (int c = 0; c < headers.length(); c++) {
                out.append(' ').append(clean(row.optString(c)).replace("|", "/")).append(" |");
            }
            out.append("\n");
        }
        out.append("\n");
    }

    /**
     * Backslashes are doubled before quotes are escaped, because the reverse order would double
     * the backslash just added. With this order a"b becomes a\"b rather than a\\"b.
     */
    private static String escapeYaml(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Every text value in the export goes through this one delegate to LectureBrainEngine.clean.
     */
    private static String clean(String s) {
        return LectureBrainEngine.clean(s);
    }
}
