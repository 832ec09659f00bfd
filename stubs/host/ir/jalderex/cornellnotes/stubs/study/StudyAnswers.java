/*
 * Part of the model gateway stand-in (stubs/gateway/ModelGateway calls it): the answers to the
 * study tools' prompts, computed from the handout text each request carries, never stored.
 * Oral tutor: the opening question asks about the first section heading of the reference; an
 * answer is scored by the share of its words found in the reference, and the follow-up asks about
 * the next heading. Grounded answers: the evidence lines sharing the most words with the question.
 * Podcast script: for each section heading the student asks and the professor answers with the
 * section's first note. Exam bank: per section one question whose right option is that section's
 * first note and whose wrong options are notes of other sections, plus a descriptive question
 * answered by the section summary. Exam rescue: one section per PDF page sent with the prompt
 * (its first line the title, its other lines the notes, its longest words the keywords and the
 * mind-map branch), its lines with "=" in the formula sheet, and questions built as for the exam
 * bank from the pages' lines.
 */
package ir.jalderex.cornellnotes.stubs.study;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StudyAnswers {
    private static final Pattern HEADING = Pattern.compile("^\\[\\d+\\. (.+)]$", Pattern.MULTILINE);
    private static final Pattern EVIDENCE = Pattern.compile("^(\\d+)\\. \\[[^]]*] (.+)$", Pattern.MULTILINE);
    private static final Pattern PDF_PAGE = Pattern.compile("^--- صفحه/اسلاید (\\d+) ---$", Pattern.MULTILINE);

    private StudyAnswers() {
    }

    /** The answer text for a study tool prompt, or null when the prompt is not one of them. */
    public static String answer(String prompt) throws JSONException {
        if (prompt.contains("سوال بعدی هوشمند (followUpQuestion)")) return evaluate(prompt);
        if (prompt.contains("\"question\":\"متن سوال اول")) {
            List<String> headings = headings(prompt);
            return new JSONObject().put("question", ask(headings.isEmpty() ? "مبحث اصلی این جلسه" : headings.get(0)))
                    .put("hint", "از تعریف شروع کن.").toString();
        }
        if (prompt.contains("{\"answers\":[{\"text\"")) return grounded(prompt);
        if (prompt.contains("یک پادکست مرور شب امتحان")) return podcast(prompt);
        if (prompt.contains("بانک آزمون حرفه") || prompt.contains("Active-Recall Bank")) return exam(prompt);
        if (prompt.contains("«بسته نجات شب امتحان»")) return rescue(prompt);
        return null;
    }

    private static String ask(String heading) {
        return "مفهوم «" + heading + "» را با زبان علمی توضیح دهید.";
    }

    private static List<String> headings(String text) {
        List<String> out = new ArrayList<>();
        Matcher m = HEADING.matcher(text);
        while (m.find()) out.add(m.group(1).trim());
        return out;
    }

    private static Set<String> words(String text) {
        Set<String> out = new LinkedHashSet<>();
        for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}=/]+")) {
            if (word.length() > 1) out.add(word);
        }
        return out;
    }

    private static String after(String text, String marker) {
        int at = text.indexOf(marker);
        if (at < 0) return "";
        int end = text.indexOf('\n', at + marker.length());
        return text.substring(at + marker.length(), end < 0 ? text.length() : end).trim();
    }

    private static String evaluate(String prompt) throws JSONException {
        String reference = prompt.substring(prompt.indexOf("محتوای مرجع علمی:"), Math.max(prompt.indexOf("\nسوال فعلی:"), 0));
        String question = after(prompt, "سوال فعلی: ");
        String answer = after(prompt, "پاسخ دانشجو (گفتاری یا تایپی): ");
        Set<String> known = words(reference);
        Set<String> given = words(answer);
        List<String> found = new ArrayList<>();
        for (String word : given) if (known.contains(word)) found.add(word);
        int score = given.isEmpty() ? 0 : Math.round(100f * found.size() / given.size());
        String verdict = score >= 85 ? "عالی" : score >= 68 ? "خوب" : score >= 40 ? "نیازمند تکمیل" : "نادرست";
        List<String> headings = headings(reference);
        String next = headings.isEmpty() ? question : headings.get(headings.size() - 1);
        for (int i = 0; i < headings.size() - 1; i++) {
            if (question.contains(headings.get(i))) next = headings.get(i + 1);
        }
        return new JSONObject().put("score", score).put("verdict", verdict)
                .put("strengths", found.isEmpty() ? "" : "به " + String.join("، ", found) + " اشاره شد.")
                .put("corrections", score >= 85 ? "" : "پاسخ با متن مرجع جلسه کامل تر شود.")
                .put("idealAnswer", notesUnder(reference, question))
                .put("followUpQuestion", ask(next)).toString();
    }

    /** The bullet lines of the reference section whose heading the question names. */
    private static String notesUnder(String reference, String question) {
        StringBuilder out = new StringBuilder();
        boolean inside = false;
        for (String line : reference.split("\n")) {
            Matcher heading = HEADING.matcher(line.trim());
            if (heading.matches()) inside = question.contains(heading.group(1).trim());
            else if (inside && line.startsWith("- ")) out.append(out.length() > 0 ? " " : "").append(line.substring(2).trim());
        }
        return out.toString();
    }

    private static String grounded(String prompt) throws JSONException {
        Set<String> question = words(after(prompt, "Question: "));
        int best = -1;
        int bestScore = 0;
        String bestText = "";
        Matcher m = EVIDENCE.matcher(prompt.substring(prompt.indexOf("Evidence:")));
        while (m.find()) {
            int score = 0;
            for (String word : words(m.group(2))) if (question.contains(word)) score++;
            if (score > bestScore) {
                best = Integer.parseInt(m.group(1));
                bestScore = score;
                bestText = m.group(2).trim();
            }
        }
        JSONArray answers = new JSONArray();
        if (best < 0) {
            answers.put(new JSONObject().put("text", "این پرسش در این جلسه بیان نشده است.")
                    .put("sources", new JSONArray()).put("origin", "source"));
        } else {
            answers.put(new JSONObject().put("text", bestText).put("sources", new JSONArray().put(best))
                    .put("origin", "source"));
        }
        return new JSONObject().put("answers", answers).toString();
    }

    private static String exam(String prompt) throws JSONException {
        List<String> titles = new ArrayList<>();
        List<List<String>> notes = new ArrayList<>();
        List<String> summaries = new ArrayList<>();
        for (String line : prompt.substring(prompt.lastIndexOf("\nCourse: ") + 1).split("\n")) {
            if (line.startsWith("## ")) {
                titles.add(line.substring(3).trim());
                notes.add(new ArrayList<>());
                summaries.add("");
            } else if (!titles.isEmpty() && line.startsWith("[summary] ")) {
                summaries.set(titles.size() - 1, line.substring(10).trim());
            } else if (!titles.isEmpty() && line.startsWith("[") && line.indexOf("] ") > 0) {
                notes.get(titles.size() - 1).add(line.substring(line.indexOf("] ") + 2).trim());
            }
        }
        return bank(titles, notes, summaries).put("flashcards", new JSONArray()).toString();
    }

    /** Per section a question whose right option is its first note, and one answered by its summary. */
    private static JSONObject bank(List<String> titles, List<List<String>> notes, List<String> summaries) throws JSONException {
        JSONArray mcq = new JSONArray();
        JSONArray descriptive = new JSONArray();
        for (int i = 0; i < titles.size(); i++) {
            if (notes.get(i).isEmpty()) continue;
            String right = notes.get(i).get(0);
            Set<String> wrong = new LinkedHashSet<>();
            for (int j = 0; j < titles.size() && wrong.size() < 3; j++) {
                if (j == i) continue;
                for (String note : notes.get(j)) if (wrong.size() < 3 && !note.equals(right)) wrong.add(note);
            }
            if (wrong.size() == 3) {
                List<String> options = new ArrayList<>(wrong);
                int answer = i % 4;
                options.add(answer, right);
                mcq.put(new JSONObject().put("topic", titles.get(i)).put("difficulty", "متوسط")
                        .put("bloom", "درک مفهومی").put("q", "کدام جمله درباره «" + titles.get(i) + "» در جزوه آمده است؟")
                        .put("options", new JSONArray(options)).put("answerIndex", answer)
                        .put("explanation", right).put("examTrap", ""));
            }
            if (!summaries.get(i).isEmpty()) {
                descriptive.put(new JSONObject().put("topic", titles.get(i)).put("points", "۲ نمره")
                        .put("q", "«" + titles.get(i) + "» را شرح دهید.").put("modelAnswer", summaries.get(i))
                        .put("examTrap", ""));
            }
        }
        return new JSONObject().put("mcq", mcq).put("descriptive", descriptive);
    }

    private static String rescue(String prompt) throws JSONException {
        JSONArray sections = new JSONArray();
        JSONArray branches = new JSONArray();
        JSONArray formulas = new JSONArray();
        List<String> titles = new ArrayList<>();
        List<List<String>> notes = new ArrayList<>();
        List<String> summaries = new ArrayList<>();
        Matcher page = PDF_PAGE.matcher(prompt);
        boolean more = page.find();
        while (more) {
            int from = page.end();
            String number = page.group(1);
            more = page.find();
            List<String> lines = new ArrayList<>();
            for (String line : prompt.substring(from, more ? page.start() : prompt.length()).split("\n")) {
                if (!line.trim().isEmpty()) lines.add(line.trim());
            }
            if (lines.isEmpty()) continue;
            String title = lines.get(0);
            List<String> body = lines.size() > 1 ? lines.subList(1, lines.size()) : lines;
            List<String> keywords = new ArrayList<>(words(String.join(" ", body)));
            keywords.removeIf(word -> word.length() < 4);
            keywords.sort((a, b) -> b.length() - a.length());
            keywords = keywords.subList(0, Math.min(4, keywords.size()));
            String summary = String.join(" ", body);
            JSONArray sectionNotes = new JSONArray();
            for (String line : body) {
                boolean formula = line.contains("=");
                sectionNotes.put(new JSONObject().put("kind", formula ? "formula" : "normal").put("text", line));
                if (formula) formulas.put(new JSONObject().put("name", title).put("formula", line).put("tip", "صفحه " + number));
            }
            sections.put(new JSONObject().put("title", title).put("keywords", new JSONArray(keywords))
                    .put("questions", new JSONArray().put("«" + title + "» چیست؟")).put("notes", sectionNotes)
                    .put("summary", summary));
            branches.put(new JSONObject().put("title", title).put("items", new JSONArray(keywords)));
            titles.add(title);
            notes.add(body);
            summaries.add(summary);
        }
        JSONObject exam = bank(titles, notes, summaries);
        String course = after(prompt, "برای درس «");
        String title = course.contains("»") ? course.substring(0, course.indexOf('»'))
                : titles.isEmpty() ? "" : titles.get(0);
        return new JSONObject().put("language", "fa").put("title", title)
                .put("notes", new JSONObject().put("language", "fa").put("sections", sections))
                .put("mindMap", new JSONObject().put("center", title).put("branches", branches))
                .put("formulaSheet", formulas)
                .put("exam", exam)
                .toString();
    }

    private static String podcast(String prompt) {
        StringBuilder script = new StringBuilder();
        String title = null;
        for (String line : prompt.split("\n")) {
            if (line.startsWith("## ")) {
                title = line.substring(3).trim();
                script.append("دانشجو: استاد، «").append(title).append("» یعنی چه؟\n");
            } else if (title != null && line.startsWith("- ")) {
                script.append("استاد: ").append(line.substring(2).trim()).append('\n');
                title = null;
            }
        }
        return script.toString();
    }
}
