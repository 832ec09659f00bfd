/*
 * Turns a list of note JSON objects into a practice exam JSON, grades chosen answers against that
 * exam, and renders it as a printable HTML page with an optional answer key. build collects
 * candidate items from every non-stale note in one pass. It then tops up the multiple-choice list
 * from glossary terms and definitions, using a Random seeded by the caller, so the same notes and
 * seed give the same exam. gradeMcq and renderHtml read only the keys build writes: "mcq" items
 * with "options" and an answer index, "shortAnswer" with a numbered "shortAnswerKey", and
 * "workedProblems". The language of the first note decides every generated label.
 */
package ir.jalderex.cornellnotes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class OfflineExamBuilder {
  private OfflineExamBuilder() {}

  /**
   * Builds the exam in two phases: a loop over notes that gathers designer MCQs, short questions,
   * glossary pairs, definitions and calculation lines, then a seeded top-up of the MCQ list and a
   * cap on short questions. The notes list itself must not be null.
   */
  static JSONObject build(String title, List<JSONObject> notes, long seed) throws JSONException {
    // Only the first note decides the exam language; an empty list yields Persian labels and the
    // "fa" language code.
    boolean english = !notes.isEmpty()
        && notes.get(0) != null
        && notes.get(0).optJSONObject("notes") != null
        && "en".equals(notes.get(0).optJSONObject("notes").optString("language"));
    // The glossary maps English term to Persian translation, and the first translation seen wins;
    // terms with conflicting translations are collected in ambiguousGlossary and removed after the
    // loop.
    Map<String,String> glossary = new LinkedHashMap<>();
    Set<String> ambiguousGlossary = new LinkedHashSet<>();
    List<String[]> definitions = new ArrayList<>();
    // Insertion-ordered sets collapse duplicate questions coming from different sources while
    // keeping note order, which later decides which ten questions survive.
    Set<String> short_questions = new LinkedHashSet<>();
    Map<String,String> short_answers = new LinkedHashMap<>();
    List<JSONObject> workedProblems = new ArrayList<>();
    JSONArray mcq = new JSONArray();
    // Holds folded prompts of every MCQ already placed, shared by designer items and both
    // generated kinds, so no prompt appears twice after folding.
    Set<String> seenQuestions = new LinkedHashSet<>();
    for (JSONObject note : notes) {
      // A stale note contributes nothing at all, not even MCQs or worked problems.
      if (note == null || note.optBoolean("notesStale")) continue;
      JSONObject structured = note.optJSONObject("notes");
      // Unlike the exam-wide english flag, this flag is worked out for each note and only steers
      // MCQ extraction.
      boolean mathLanguage = structured != null && "en".equals(structured.optString("language"));
      for (ExamQuestionDesigner.McqItem candidate : ExamQuestionDesigner.extractAllMcqs(note, mathLanguage)) {
        // Caps designer MCQs at 18; once reached, later notes break out at once but still feed the
        // other collections.
        if (mcq.length() >= 18) break;
        // Set.add returns false for a folded prompt already seen, so the duplicate candidate is
        // skipped.
        if (!seenQuestions.add(LessonArchive.fold(candidate.prompt))) continue;
        JSONArray options = new JSONArray();
        for (String option : candidate.options) options.put(option);
        mcq.put(new JSONObject()
            .put("prompt", candidate.prompt)
            .put("options", options)
            .put("answerIndex", candidate.answerIndex)
            .put("topic", candidate.topic)
            .put("difficulty", candidate.difficulty)
            .put("bloom", candidate.bloom)
            .put("explanation", candidate.explanation)
            .put("examTrap", candidate.examTrap));
      }
      // A note without a structured "notes" object gives only designer MCQs; the continue also
      // skips its worked problems.
      if (structured == null) continue;
      // The aiExam bank is read before the note's own exam bank, so with putIfAbsent its answer
      // wins when both hold the same question.
      JSONArray[] descriptiveBanks = new JSONArray[] {
          structured.optJSONObject("aiExam") == null ? null : structured.optJSONObject("aiExam").optJSONArray("descriptive"),
          note.optJSONObject("exam") == null ? null : note.optJSONObject("exam").optJSONArray("descriptive")
      };
      for (JSONArray descriptive : descriptiveBanks) for (int i = 0; descriptive != null && i < descriptive.length(); i++) {
        JSONObject item = descriptive.optJSONObject(i);
        if (item == null) continue;
        String question = item.optString("q", "").trim();
        // "modelAnswer" is preferred over "a"; a question with neither is still kept but gets no
        // entry in the answer key.
        String model = item.optString("modelAnswer", item.optString("a", "")).trim();
        if (question.isEmpty()) continue;
        short_questions.add(question);
        if (!model.isEmpty()) short_answers.putIfAbsent(question, model);
      }
      JSONArray selfQuiz = structured.optJSONArray("selfQuiz");
      for (int i = 0; selfQuiz != null && i < selfQuiz.length(); i++) {
        JSONObject item = selfQuiz.optJSONObject(i);
        // Items with options are multiple choice, not short answer.
        if (item == null || item.optJSONArray("options") != null) continue;
        String question = item.optString("q", "").trim();
        String answer = item.optString("a", "").trim();
        if (question.isEmpty()) continue;
        short_questions.add(question);
        if (!answer.isEmpty()) short_answers.putIfAbsent(question, answer);
      }
      JSONArray terms = structured.optJSONArray("glossary");
      for (int i = 0; terms != null && i < terms.length(); i++) {
        JSONObject item = terms.optJSONObject(i);
        if (item == null) continue;
        String fa = item.optString("fa", "").trim();
        String en = item.optString("en", "").trim();
        if (!fa.isEmpty() && !en.isEmpty()) {
          // A term translated differently in different notes is ambiguous and is dropped later.
          String previous = glossary.putIfAbsent(en, fa);
          if (previous != null && !LessonArchive.fold(previous).equals(LessonArchive.fold(fa))) ambiguousGlossary.add(en);
        }
      }
      JSONArray sections = structured.optJSONArray("sections");
      for (int i = 0; sections != null && i < sections.length(); i++) {
        // getJSONObject throws JSONException when a section entry is not an object, which aborts
        // the whole build.
        JSONObject section = sections.getJSONObject(i);
        JSONObject review = section.optJSONObject("review");
        // A review pair is taken only when both question and answer are non-blank.
        if (review != null && !review.optString("q").trim().isEmpty() && !review.optString("a").trim().isEmpty()) {
          String question = review.optString("q").trim();
          short_questions.add(question);
          short_answers.putIfAbsent(question, review.optString("a").trim());
        }
        JSONArray questions = section.optJSONArray("questions");
        for (int j = 0; questions != null && j < questions.length(); j++) {
          // Plain section questions carry no answers, so they never reach the key.
          String q = questions.optString(j).trim();
          if (!q.isEmpty()) short_questions.add(q);
        }
        JSONArray sectionNotes = section.optJSONArray("notes");
        for (int j = 0; sectionNotes != null && j < sectionNotes.length(); j++) {
          JSONObject item = sectionNotes.optJSONObject(j);
          if (item == null) continue;
          String kind = item.optString("kind", "normal"), text = item.optString("text", "").trim();
          if ("definition".equals(kind)) {
            // splitDefinition returns null when the text cannot be split; later code uses index 0
            // as the concept and index 1 as its definition.
            String[] pair = ExamQuestionDesigner.splitDefinition(text, true);
            if (pair != null) definitions.add(pair);
          } else if ("exam".equals(kind) && short_questions.size() < 12) {
            short_questions.add(english ? "Explain this exam point: " + text : "این نکته امتحانی را تحلیل و توضیح دهید: " + text);
          }
        }
      }
      // Only calculation lines become worked problems, with no cap; the prompt joins the relation
      // with its input in brackets.
      for (LessonMath.Line line : LessonMath.from(note).lines) {
        if (!line.calculation()) continue;
        workedProblems.add(new JSONObject()
            .put("prompt", line.relation + " (" + line.input + ")")
            .put("formula", line.expression)
            .put("answer", line.answer));
      }
    }
    // The Random is created only after collection, so every shuffle depends just on the seed and
    // the collected order.
    Random random = new Random(seed);
    // Ambiguous terms are removed before the size check, so they neither count toward the four
    // needed terms nor show up as distractors.
    for (String ambiguous : ambiguousGlossary) glossary.remove(ambiguous);
    // The glossary top-up runs only below 12 MCQs with at least four terms; it tries the first
    // eight shuffled entries and stops at 16 MCQs.
    if (mcq.length() < 12 && glossary.size() >= 4) {
      List<Map.Entry<String,String>> entries = new ArrayList<>(glossary.entrySet());
      Collections.shuffle(entries, random);
      for (int index = 0; index < Math.min(8, entries.size()) && mcq.length() < 16; index++) {
        Map.Entry<String,String> correct = entries.get(index);
        String prompt = english
            ? "What is the Persian equivalent of \"" + correct.getKey() + "\"?"
            : "معادل علمی دقیق اصطلاح «" + correct.getKey() + "» کدام است؟";
        if (!seenQuestions.add(LessonArchive.fold(prompt))) continue;
        List<String> options = new ArrayList<>(); options.add(correct.getValue());
        for (Map.Entry<String,String> other : entries) if (options.size() < 4
            && !LessonArchive.fold(other.getValue()).equals(LessonArchive.fold(correct.getValue())) && !options.contains(other.getValue()))
          options.add(other.getValue());
        if (options.size() != 4) continue;
        Collections.shuffle(options, random);
        // The answer index is looked up after the options are shuffled, so it points at the
        // correct value's final position.
        int answerIndex = options.indexOf(correct.getValue());
        JSONArray jsonOptions = new JSONArray(); for (String option : options) jsonOptions.put(option);
        mcq.put(new JSONObject()
            .put("prompt", prompt)
            .put("options", jsonOptions)
            .put("answerIndex", answerIndex)
            .put("topic", correct.getKey())
            .put("difficulty", english ? "Easy" : "پایه")
            .put("bloom", english ? "Terminology" : "واژگان تخصصی")
            .put("explanation", correct.getKey() + " = " + correct.getValue()));
      }
    }
    // The mcq length here already includes glossary items; for example, 10 designer plus 6
    // glossary questions makes 16, so no definition questions are added.
    if (mcq.length() < 12 && definitions.size() >= 4) {
      Collections.shuffle(definitions, random);
      for (int index = 0; index < Math.min(6, definitions.size()) && mcq.length() < 16; index++) {
        String[] correct = definitions.get(index);
        String definitionKey = LessonArchive.fold(correct[1]);
        // Skip definitions shared by several concepts; they would have more than one right answer.
        boolean hasDuplicateDefinition = false;
        // A definition counts as duplicate only when a different folded concept has the same
        // folded definition; repeating one concept with its own definition does not count.
        for (String[] other : definitions) if (!LessonArchive.fold(other[0]).equals(LessonArchive.fold(correct[0]))
            && LessonArchive.fold(other[1]).equals(definitionKey)) { hasDuplicateDefinition = true; break; }
        if (hasDuplicateDefinition) continue;
        String prompt = english
            ? "Which concept matches this definition? \"" + correct[1] + "\""
            : "کدام مفهوم علمی با این تعریف مطابقت دارد؟ «" + correct[1] + "»";
        if (!seenQuestions.add(LessonArchive.fold(prompt))) continue;
        List<String> options = new ArrayList<>(); options.add(correct[0]);
        // Distractors are distinct concept names other than the answer, taken in shuffled list
        // order.
        for (String[] other : definitions) if (options.size() < 4 && !LessonArchive.fold(other[0]).equals(LessonArchive.fold(correct[0])) && !options.contains(other[0])) options.add(other[0]);
        if (options.size() != 4) continue;
        Collections.shuffle(options, random);
        int answerIndex = options.indexOf(correct[0]);
        JSONArray jsonOptions = new JSONArray(); for (String option : options) jsonOptions.put(option);
        mcq.put(new JSONObject()
            .put("prompt", prompt)
            .put("options", jsonOptions)
            .put("answerIndex", answerIndex)
            .put("topic", correct[0])
            .put("difficulty", english ? "Easy" : "پایه")
            .put("bloom", english ? "Conceptual" : "درک مفهومی")
            .put("explanation", correct[0] + ": " + correct[1]));
      }
    }
    // Only the first ten short questions are kept. Each key entry's number is the question's
    // 1-based position, so unanswered questions leave gaps: answers for questions 1 and 3 give key
    // numbers 1 and 3.
    JSONArray shortQuestions = new JSONArray(), shortKey = new JSONArray();
    for (String question : short_questions) {
      if (shortQuestions.length() >= 10) break;
      shortQuestions.put(question);
      if (short_answers.containsKey(question)) shortKey.put(new JSONObject().put("number", shortQuestions.length()).put("answer", short_answers.get(question)));
    }
    JSONArray workedArray = new JSONArray(); for (JSONObject item : workedProblems) workedArray.put(item);
    // The artifact describes the notes that are there; a null entry is left out, as in the loop.
    List<JSONObject> sources = new ArrayList<>(notes);
    sources.removeIf(note -> note == null);
    return new JSONObject()
        .put("artifact", KnowledgeArtifact.describe(sources, "practice-exam"))
        .put("title", title == null || title.trim().isEmpty() ? (english ? "Offline Practice Exam" : "آزمون تمرینی شب امتحان") : title.trim())
        .put("language", english ? "en" : "fa")
        .put("mcq", mcq)
        .put("shortAnswer", shortQuestions)
        .put("shortAnswerKey", shortKey)
        .put("workedProblems", workedArray);
  }

  /**
   * Scores selected[i] against question i's answer index; a null or short array counts the missing
   * entries as -1, which is wrong. Questions whose index comes back negative are left out of the
   * total, and each wrong question adds its topic, or "#n" with a 1-based n, to weakTopics.
   */
  static JSONObject gradeMcq(JSONObject exam, int[] selected) throws JSONException {
    JSONArray questions = exam.optJSONArray("mcq");
    JSONArray weakTopics = new JSONArray();
    int total = 0, correct = 0;
    for (int i = 0; questions != null && i < questions.length(); i++) {
      JSONObject question = questions.optJSONObject(i);
      int answer = AcademicOutputGuard.answerIndex(question);
      if (answer < 0) continue; total++;
      int given = selected != null && i < selected.length ? selected[i] : -1;
      if (given == answer) correct++; else weakTopics.put(question.optString("topic", "#" + (i+1)));
    }
    // A total of zero gives 0 and avoids dividing by zero; otherwise the score is rounded, so 2 of
    // 3 gives 66.67 and then 67.
    int percent = total == 0 ? 0 : Math.round(100f * correct / total);
    return new JSONObject().put("correct", correct).put("total", total).put("percent", percent).put("weakTopics", weakTopics);
  }

  /**
   * Builds one HTML string in the order title, multiple choice, short answer, problems, then the
   * key section only when answerKey is true. Persian exams get a right-to-left root element.
   */
  static String renderHtml(JSONObject exam, boolean answerKey) throws JSONException {
    boolean english = "en".equals(exam.optString("language"));
    String title = exam.optString("title", english ? "Practice Exam" : "آزمون تمرینی");
    StringBuilder html = new StringBuilder();
    html.append(english ? "<!doctype html><html lang='en' dir='ltr'>" : "<!doctype html><html lang='fa' dir='rtl'>");
    html.append("<head><meta charset='UTF-8'>");
    // The artifact object is fetched again with getJSONObject only after optJSONObject has
    // confirmed it is present.
    if (exam.optJSONObject("artifact") != null) html.append(KnowledgeArtifact.html(exam.getJSONObject("artifact")));
    // The font files are referenced by relative URLs, so they must sit beside the rendered page to
    // load.
    html.append(CornellDocument.katexHeadTags())
        .append("<title>").append(esc(title)).append("</title><style>")
        .append("@font-face{font-family:Vazirmatn;font-weight:400;src:url('Vazirmatn-Regular.woff2') format('woff2');}")
        .append("@font-face{font-family:Vazirmatn;font-weight:700;src:url('Vazirmatn-Bold.woff2') format('woff2');}")
        .append("@page{size:A4;margin:14mm;}*{box-sizing:border-box;}")
        .append("body{font-family:Vazirmatn,sans-serif;font-size:10.5pt;line-height:1.78;color:#1d2433;print-color-adjust:exact;-webkit-print-color-adjust:exact;overflow-wrap:break-word;}")
        .append("h1{font-size:15.5pt;border-bottom:2.5px solid #174e5e;padding-bottom:6px;color:#174e5e;margin-top:0;}")
        .append("h2{font-size:12pt;color:#174e5e;margin-top:16px;break-after:avoid;}")
        .append(".q-item{break-inside:avoid;margin-bottom:10px;}")
        .append(".badge{display:inline-block;font-size:8.5pt;padding:1px 7px;border-radius:10px;background:#eef5f7;color:#174e5e;margin-inline-end:6px;font-weight:700;}")
        .append(".opts{list-style-type:none;padding-inline-start:14px;margin-top:4px;}")
        .append(".key{margin-top:18px;padding:12px 14px;border:1px solid #cbd9e2;border-inline-start:3.5px solid #174e5e;background:#f7fafc;border-radius:8px;}")
        .append(".exp{font-size:9.3pt;color:#334155;margin:4px 0 8px;padding-inline-start:10px;border-inline-start:2px solid #cbd5e1;}")
        .append(".trap{font-size:9pt;color:#9a3412;margin-top:2px;}")
        .append(".katex,.math-inline{direction:ltr;unicode-bidi:isolate;display:inline-block;max-width:100%;}")
        .append("</style></head><body>");
    html.append("<h1>").append(esc(title)).append("</h1>");
    JSONArray mcq = exam.optJSONArray("mcq");
    if (mcq != null && mcq.length() > 0) {
      html.append("<h2>").append(english ? "Part 1: Multiple Choice" : "بخش اول: سؤالات چهارگزینه ای").append("</h2><ol>");
      for (int i = 0; i < mcq.length(); i++) {
        JSONObject q = mcq.getJSONObject(i);
        String difficulty = q.optString("difficulty", "").trim();
        String bloom = q.optString("bloom", "").trim();
        html.append("<li class='q-item'>");
        if (!difficulty.isEmpty()) html.append("<span class='badge'>").append(esc(difficulty)).append("</span>");
        if (!bloom.isEmpty()) html.append("<span class='badge'>").append(esc(bloom)).append("</span>");
        // Prompts and options go through CornellDocument.formatInline rather than esc, unlike the
        // title and badges.
        html.append(CornellDocument.formatInline(q.getString("prompt"))).append("<ul class='opts'>");
        JSONArray options = q.getJSONArray("options");
        String[] labels = english ? new String[] {"A", "B", "C", "D"} : new String[] {"الف", "ب", "ج", "د"};
        for (int j = 0; j < options.length(); j++) {
          // Math.min clamps the label index, so any option past the fourth reuses the last label.
          html.append("<li>").append(labels[Math.min(j, 3)]).append(") ")
              .append(CornellDocument.formatInline(options.getString(j))).append("</li>");
        }
        html.append("</ul></li>");
      }
      html.append("</ol>");
    }
    JSONArray shortAnswer = exam.optJSONArray("shortAnswer");
    if (shortAnswer != null && shortAnswer.length() > 0) {
      html.append("<h2>").append(english ? "Part 2: Short Answer" : "بخش دوم: سؤالات تشریحی").append("</h2><ol>");
      // The ordered list numbers questions from 1, matching the "number" field build wrote into
      // shortAnswerKey.
      for (int i = 0; i < shortAnswer.length(); i++)
        html.append("<li class='q-item'>").append(CornellDocument.formatInline(shortAnswer.getString(i))).append("</li>");
      html.append("</ol>");
    }
    JSONArray workedProblems = exam.optJSONArray("workedProblems");
    if (workedProblems != null && workedProblems.length() > 0) {
      html.append("<h2>").append(english ? "Part 3: Problems" : "بخش سوم: حل مسئله").append("</h2><ol>");
      for (int i = 0; i < workedProblems.length(); i++) {
        JSONObject item = workedProblems.getJSONObject(i);
        // Only the prompt is shown here; formula and answer appear only in the key.
        html.append("<li class='q-item'>").append(CornellDocument.formatInline(item.getString("prompt")))
            .append("</li>");
      }
      html.append("</ol>");
    }
    if (answerKey) {
      html.append("<section class='key'><h2>").append(english ? "Answer Key" : "پاسخ نامه کلیدی").append("</h2>");
      if (mcq != null && mcq.length() > 0) {
        String[] labels = english ? new String[] {"A", "B", "C", "D"} : new String[] {"الف", "ب", "ج", "د"};
        html.append("<p>");
        for (int i = 0; i < mcq.length(); i++) {
          int answerIndex = AcademicOutputGuard.answerIndex(mcq.optJSONObject(i));
          String number = String.valueOf(i + 1);
          // Each ASCII digit is swapped for its Persian digit, so question 12 is labelled ۱۲.
          if (!english) number = number.replace('0', '۰').replace('1', '۱').replace('2', '۲')
              .replace('3', '۳').replace('4', '۴').replace('5', '۵').replace('6', '۶')
              .replace('7', '۷').replace('8', '۸').replace('9', '۹');
          // A negative answer index prints a review-needed note instead of a letter.
          html.append(number).append(": <strong>")
              .append(answerIndex >= 0 ? labels[answerIndex] : (english ? "Review needed" : "نیاز به بازبینی"))
              .append("</strong> &nbsp; ");
        }
        html.append("</p>");
        for (int i = 0; i < mcq.length(); i++) {
          JSONObject q = mcq.optJSONObject(i);
          if (q == null) continue;
          String explanation = q.optString("explanation", "").trim();
          String trap = q.optString("examTrap", "").trim();
          // Questions with neither an explanation nor a trap get no explanation block.
          if (explanation.isEmpty() && trap.isEmpty()) continue;
          String number = String.valueOf(i + 1);
          if (!english) number = number.replace('0', '۰').replace('1', '۱').replace('2', '۲')
              .replace('3', '۳').replace('4', '۴').replace('5', '۵').replace('6', '۶')
              .replace('7', '۷').replace('8', '۸').replace('9', '۹');
          html.append("<div class='exp'><strong>").append(number).append(".</strong> ");
          if (!explanation.isEmpty()) html.append(CornellDocument.formatInline(explanation));
          if (!trap.isEmpty()) html.append("<div class='trap'>⚠ ").append(CornellDocument.formatInline(trap)).append("</div>");
          html.append("</div>");
        }
      }
      JSONArray shortKey = exam.optJSONArray("shortAnswerKey");
      for (int i = 0; shortKey != null && i < shortKey.length(); i++) {
        JSONObject item = shortKey.optJSONObject(i);
        if(item==null)continue;
        // The stored short-answer number is printed as a plain int, with no Persian digit
        // conversion.
        html.append("<p><strong>").append(english?"Short answer ":"پاسخ تشریحی ").append(item.optInt("number")).append("</strong> · ")
            .append(CornellDocument.formatInline(item.optString("answer"))).append("</p>");
      }
      if (workedProblems != null && workedProblems.length() > 0) {
        html.append("<ol>");
        for (int i = 0; i < workedProblems.length(); i++) {
          JSONObject item = workedProblems.getJSONObject(i);
          // The formula is formatted inside a left-to-right span, while the answer is only
          // escaped.
          html.append("<li><span dir='ltr'>").append(CornellDocument.formatInline(item.getString("formula"))).append(" → ")
              .append(esc(item.getString("answer"))).append("</span></li>");
        }
        html.append("</ol>");
      }
      html.append("</section>");
    }
    html.append(CornellDocument.katexBootstrapScript()).append("</body></html>");
    // These replacements run over the whole document, CSS and script included: a zero-width
    // non-joiner becomes a space, an em dash in a Persian exam becomes a Persian comma plus a
    // space, and an en dash becomes a hyphen.
    String page = html.toString().replace("\u200C", " ").replace("–", "-");
    return english ? page : page.replace("—", "، ");
  }

  private static String esc(String s) { if (s == null) return ""; return s.replace("\u200C", " ").replace("—", " - ").replace("–", "-").replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;").replace("'","&#39;"); }
}
