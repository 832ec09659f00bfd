/*
 * Turns a lesson's JSON notes into four-option multiple-choice questions and handles the prompt
 * and parse round trip with an AI exam model, in English or Persian. extractAllMcqs first reads
 * questions already stored in the lesson, then generates more from comparison tables, formulas,
 * definitions, glossary rows, worked calculations and, as a fallback, section summaries. All
 * sources share one set of folded prompts, so each stem appears once and earlier sources win.
 * Every generator shuffles options with a Random seeded from the question's own text, so a lesson
 * always yields the same option order and answer index. On the AI side, a build*Prompt method
 * feeds parseAndNormalizeAiExam, and its result can go to buildAuditPrompt or be combined with
 * another bank through mergeExamBanks.
 */
package ir.jalderex.cornellnotes;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static members; the private constructor below means no instance is ever created.
 */
final class ExamQuestionDesigner {
  private ExamQuestionDesigner() {}

  /**
   * Matches one leading option label: an optional opening bracket, then A-D (either case), 1-4, a
   * Persian digit 1-4 or one of four Persian letter labels. After that comes a closing bracket,
   * period, colon or dash, or whitespace followed by a dash. "(B) text" and "2. text" match.
   * "Bread" does not, because no delimiter follows the letter.
   */
  private static final Pattern OPT_PREFIX = Pattern.compile(
      "^\\s*(?:[\\(\\[])?(?:[A-Da-d1-4۱-۴]|الف|ب|ج|د)(?:[\\)\\].:\\-–—]|\\s+[-–—])\\s*");

  /**
   * Accepts a whole string that is a signed decimal in any Unicode digit script, using '+', '-' or
   * the Unicode minus, with '.' or the Arabic decimal separator. Exponents, digit grouping and
   * units are rejected, so "−۳٫۵" matches and "1,000" or "12 N" do not.
   */
  private static final Pattern NUMBER_ONLY = Pattern.compile(
      "^[+\u2212-]?\\p{Nd}+(?:[.٫]\\p{Nd}+)?$");

  /**
   * Filler phrases that strict validation rejects as options; each entry is folded before
   * comparison in isBannedFillerOption, so the spelling variants listed here only need to differ
   * after folding.
   */
  private static final List<String> BANNED_FILLERS = Arrays.asList(
      "همه موارد", "همهٔ موارد", "تمامی موارد", "هیچکدام", "هیچ کدام",
      "هیچ‌کدام", "هر دو مورد", "گزینه الف و ب", "گزینه ۱ و ۲",
      "موارد الف و ب", "الف و ب", "ب و ج", "all of the above", "none of the above",
      "both a and b", "a and b", "all answers are correct");

  /**
   * One question ready for display: answerIndex points into options, and every constructor caller
   * has already located the correct option there.
   */
  final static class McqItem {
    final String topic, prompt, explanation, examTrap, difficulty, bloom, cardType;
    final List<String> options;
    final int answerIndex;
    final boolean formulaOptions;

    McqItem(String topic, String prompt, List<String> options, int answerIndex, String explanation, String examTrap, String difficulty, String bloom, String cardType, boolean formulaOptions) {
      // Text fields are trimmed and null becomes an empty string, so readers never null-check
      // them.
      this.topic = topic == null ? "" : topic.trim();
      this.prompt = prompt == null ? "" : prompt.trim();
      // The options list is stored by reference, not copied, so a caller that later modifies its
      // list changes this item.
      this.options = options;
      this.answerIndex = answerIndex;
      this.explanation = explanation == null ? "" : explanation.trim();
      this.examTrap = examTrap == null ? "" : examTrap.trim();
      this.difficulty = difficulty == null ? "" : difficulty.trim();
      this.bloom = bloom == null ? "" : bloom.trim();
      // cardType is the one field that falls back to "mcq" instead of an empty string, and it is
      // not trimmed.
      this.cardType = cardType == null ? "mcq" : cardType;
      this.formulaOptions = formulaOptions;
    }
  }

  /**
   * Removes a single label such as "(C)" or "2." from the front of an option. Given "  (C)  Ohm's
   * law", it collapses the whitespace and returns "Ohm's law". A null argument gives an empty
   * string. An option that is only a label, such as "A.", is returned whole, because stripping it
   * would leave nothing.
   */
  static String stripOptionPrefix(String raw) {
    if (raw == null) return "";
    // Zero-width non-joiners become plain spaces before whitespace is collapsed, so the returned
    // text never keeps them, even inside words.
    String s = raw.replace('\u200C', ' ').replaceAll("\\s+", " ").trim();
    Matcher m = OPT_PREFIX.matcher(s);
    // find() with the anchored pattern tests only the start of the string, so a label-like
    // fragment later in the option stays in place.
    if (m.find()) {
      String clean = s.substring(m.end()).trim();
      if (!clean.isEmpty()) return clean;
    }
    return s;
  }

  /**
   * Treats null, and any option that is empty after its punctuation is blanked, as filler.
   * Otherwise the folded key is compared with each folded filler phrase. It is filler when equal
   * to one, or when it contains one and is at most 8 characters longer. If a folded option read "a
   * and b only" (12 chars), it contains the 7-char phrase and is within 15, so it is rejected; a
   * full sentence mentioning the phrase passes.
   */
  static boolean isBannedFillerOption(String option) {
    if (option == null) return true;
    String key = LessonArchive.fold(option)
        .replaceAll("[.،,:!؟?()\\[\\]«»]", " ")
        .replaceAll("\\s+", " ")
        .trim();
    // An option made only of punctuation collapses to an empty key here and counts as filler.
    if (key.isEmpty()) return true;
    for (String banned : BANNED_FILLERS) {
      String b = LessonArchive.fold(banned);
      if (key.equals(b) || (key.length() <= b.length() + 8 && key.contains(b))) return true;
    }
    return false;
  }

  /**
   * Validates one raw MCQ object and returns null on any failure. The stem comes from "q", else
   * "prompt", and needs at least 8 characters. The answer index must be non-negative, and there
   * must be exactly four options that are non-empty after label stripping, distinct by folded key
   * and, in strict mode, not filler. The options are then shuffled deterministically and the
   * answer is located again in the new order.
   */
  static McqItem normalizeMcqObject(JSONObject item, String defaultTopic, boolean english, boolean strictOptions) {
    if (item == null) return null;
    String q = cleanText(item.optString("q", item.optString("prompt", "")));
    if (q.length() < 8) return null;
    // The index comes from an external helper, and only a negative value is rejected here;
    // raw.get(answer) below depends on it never exceeding 3.
    int answer = AcademicOutputGuard.answerIndex(item);
    if (answer < 0) return null;
    JSONArray arr = item.optJSONArray("options");
    // Three or five options reject the whole item rather than being padded or trimmed.
    if (arr == null || arr.length() != 4) return null;
    List<String> raw = new ArrayList<>(4);
    Set<String> seen = new LinkedHashSet<>();
    for (int i = 0; i < 4; i++) {
      String opt = stripOptionPrefix(arr.optString(i, ""));
      if (opt.isEmpty()) return null;
      if (strictOptions && isBannedFillerOption(opt)) return null;
      String key = LessonArchive.fold(opt);
      // A duplicate option rejects the whole item instead of being dropped, because three options
      // could not fill the four-option layout.
      if (!seen.add(key)) return null;
      raw.add(opt);
    }
    String correct = raw.get(answer);
    // Evaluates as (q.hashCode() * 31) XOR correct.hashCode(). String.hashCode is fixed by the
    // Java language spec, so the same stem and correct option give the same shuffle on every run
    // and device.
    long seed = (long) q.hashCode() * 31L ^ correct.hashCode();
    List<String> shuffled = new ArrayList<>(raw);
    Collections.shuffle(shuffled, new Random(seed));
    // The options are distinct, so indexOf can land only on the correct option's new slot.
    int correctIndex = shuffled.indexOf(correct);
    if (correctIndex < 0) return null;
    String topic = cleanText(item.optString("topic", defaultTopic));
    // The default topic applies only when both the item's own topic and the caller's default are
    // blank.
    if (topic.isEmpty()) topic = english ? "Exam Question" : "سوال امتحانی";
    String explanation = cleanText(item.optString("explanation", item.optString("a", "")));
    // When no explanation or "a" text is present, the explanation falls back to a label naming the
    // correct option, so it is never empty.
    if (explanation.isEmpty()) explanation = (english ? "Correct option: " : "گزینهٔ صحیح: ") + correct;
    String trap = cleanText(item.optString("examTrap", item.optString("trap", "")));
    String difficulty = normalizeDifficulty(item.optString("difficulty", ""), english);
    String bloom = normalizeBloom(item.optString("bloom", item.optString("bloomLevel", "")), english);
    boolean formulaOptions = item.optBoolean("formulaOptions", false);
    return new McqItem(topic, q, shuffled, correctIndex, explanation, trap, difficulty, bloom, "mcq", formulaOptions);
  }

  /**
   * Gathers every MCQ available for a lesson. A lesson flagged notesStale yields an empty list.
   * Stored questions are read in a fixed order: notes.aiExam.mcq, exam.mcq, notes.mcq, then
   * selfQuiz rows that have options. The generators follow. The single seen set of folded prompts
   * means a stem from an earlier source suppresses later copies. Stored questions are read without
   * the filler check.
   */
  static List<McqItem> extractAllMcqs(JSONObject lesson, boolean english) {
    List<McqItem> out = new ArrayList<>();
    if (lesson == null || lesson.optBoolean("notesStale")) return out;
    JSONObject notes = lesson.optJSONObject("notes");
    Set<String> seen = new LinkedHashSet<>();

    // The nested conditional passes null when notes or notes.aiExam is missing; collectJsonMcqs
    // returns at once on null.
    collectJsonMcqs(notes == null ? null : notes.optJSONObject("aiExam") == null ? null : notes.optJSONObject("aiExam").optJSONArray("mcq"), out, seen, english ? "Practice Exam" : "سوال استاندارد امتحانی", english, false);
    JSONObject exam = lesson.optJSONObject("exam");
    collectJsonMcqs(exam == null ? null : exam.optJSONArray("mcq"), out, seen, english ? "Final Exam" : "آزمون پایان ترم", english, false);
    if (notes != null) {
      collectJsonMcqs(notes.optJSONArray("mcq"), out, seen, english ? "Concept Check" : "تست مفهومی", english, false);
      JSONArray selfQuiz = notes.optJSONArray("selfQuiz");
      if (selfQuiz != null) {
        for (int i = 0; i < selfQuiz.length(); i++) {
          JSONObject row = selfQuiz.optJSONObject(i);
          // Self-quiz rows without an options array are open questions and are skipped. The rest
          // must still pass the four-option rules in normalizeMcqObject.
          if (row == null || row.optJSONArray("options") == null) continue;
          McqItem item = normalizeMcqObject(row, english ? "Self-Test" : "خودآزمایی مفهومی", english, false);
          // seen.add both tests and records the folded prompt, so a later duplicate from any
          // source is dropped.
          if (item != null && seen.add(LessonArchive.fold(item.prompt))) out.add(item);
        }
      }
    }

    JSONArray sections = notes == null ? null : notes.optJSONArray("sections");
    // The table, formula, definition and glossary generators need notes and at least one section.
    // They run in this order, so on a prompt clash the earlier kind is kept.
    if (notes != null && sections != null && sections.length() > 0) {
      addTableComparisonMcqs(notes, sections, out, seen, english);
      addFormulaMcqs(lesson, sections, out, seen, english);
      addDefinitionMcqs(notes, sections, out, seen, english);
      addGlossaryMcqs(notes, out, seen, english);
    }
    // Worked calculations are read from the lesson itself through LessonMath, so they run even
    // when notes or sections are missing.
    addWorkedMathMcqs(lesson, out, seen, english);
    // Section-summary questions are a last resort. They run only when every earlier source
    // together produced fewer than four questions and there are at least four sections to draw
    // titles from.
    if (out.size() < 4 && sections != null && sections.length() >= 4) addSectionSummaryMcqs(sections, out, seen, english);
    return out;
  }

  /**
   * Normalizes each object in the array with the given default topic and strictness. Nulls,
   * invalid entries and stems already in seen are skipped without error.
   */
  private static void collectJsonMcqs(JSONArray arr, List<McqItem> out, Set<String> seen, String defaultTopic, boolean english, boolean strict) {
    if (arr == null) return;
    for (int i = 0; i < arr.length(); i++) {
      McqItem item = normalizeMcqObject(arr.optJSONObject(i), defaultTopic, english, strict);
      if (item != null && seen.add(LessonArchive.fold(item.prompt))) out.add(item);
    }
  }

  /**
   * Builds "which value does row X have in column Y" questions. The summary table comes first,
   * then every section table, each paired with a topic title. Only tables with at least two
   * headers and four rows are used. Columns 1 to 3 are read, since column 0 holds the row names. A
   * column needs four rows with distinct values to qualify. At most six questions come from all
   * tables together.
   */
  private static void addTableComparisonMcqs(JSONObject notes, JSONArray sections, List<McqItem> out, Set<String> seen, boolean english) {
    List<JSONObject> tables = new ArrayList<>();
    List<String> titles = new ArrayList<>();
    JSONObject st = notes.optJSONObject("summaryTable");
    if (st != null) { tables.add(st); titles.add(english ? "Session Synthesis" : "جمع‌بندی و مقایسه"); }
    for (int i = 0; i < sections.length(); i++) {
      JSONObject section = sections.optJSONObject(i);
      if (section == null) continue;
      String secTitle = cleanText(section.optString("title", ""));
      JSONArray secTabs = section.optJSONArray("tables");
      if (secTabs == null) continue;
      for (int j = 0; j < secTabs.length(); j++) {
        JSONObject t = secTabs.optJSONObject(j);
        if (t != null) { tables.add(t); titles.add(secTitle.isEmpty() ? (english ? "Comparison" : "مقایسه مفاهیم") : secTitle); }
      }
    }
    int count = 0;
    // The count < 6 test is repeated in all three nested loops, so generation stops at six no
    // matter which loop reaches it.
    for (int ti = 0; ti < tables.size() && count < 6; ti++) {
      JSONObject table = tables.get(ti);
      String topic = titles.get(ti);
      JSONArray headers = table.optJSONArray("headers");
      JSONArray rows = table.optJSONArray("rows");
      if (headers == null || rows == null || headers.length() < 2 || rows.length() < 4) continue;
      // min(headers, 4) limits the loop to columns 1, 2 and 3, even for wider tables.
      for (int col = 1; col < Math.min(headers.length(), 4) && count < 6; col++) {
        String header = cleanText(headers.optString(col, ""));
        if (header.length() < 2) continue;
        List<String[]> pairs = new ArrayList<>();
        Set<String> distinctValues = new LinkedHashSet<>();
        for (int r = 0; r < rows.length(); r++) {
          JSONArray row = rows.optJSONArray(r);
          if (row == null || row.length() <= col) continue;
          String rowName = cleanText(row.optString(0, ""));
          String value = cleanText(row.optString(col, ""));
          // A row needs a name of 2 to 75 characters and a value of 3 to 140 characters.
          // distinctValues drops any row whose folded value already appeared, because two rows
          // sharing a value would give two equal options.
          if (rowName.length() >= 2 && rowName.length() <= 75 && value.length() >= 3 && value.length() <= 140 && distinctValues.add(LessonArchive.fold(value))) {
            pairs.add(new String[]{rowName, value});
          }
        }
        if (pairs.size() < 4) continue;
        // Only the first two qualifying rows of each column become questions. Their distractors
        // are the other rows' values in table order. With five pairs, pi=0 takes values 1, 2 and 3
        // as distractors, and pi=1 takes values 0, 2 and 3.
        for (int pi = 0; pi < Math.min(2, pairs.size()) && count < 6; pi++) {
          String[] correct = pairs.get(pi);
          List<String> options = new ArrayList<>(4);
          options.add(correct[1]);
          for (int oi = 0; oi < pairs.size() && options.size() < 4; oi++) {
            if (oi == pi) continue;
            options.add(pairs.get(oi)[1]);
          }
          if (options.size() < 4) continue;
          String prompt = english
              ? "Regarding \"" + correct[0] + "\", which statement accurately describes its \"" + header + "\"?"
              : "دربارهٔ «" + correct[0] + "»، کدام گزینه «" + header + "» را به‌درستی بیان می‌کند؟";
          // The prompt is recorded before shuffling; a repeated row-and-header pair, for example
          // from a duplicated table, is skipped here.
          if (!seen.add(LessonArchive.fold(prompt))) continue;
          // The int hash is widened to long by the 31L factor, so the seed is (prompt hash × 31)
          // XOR the correct value's hash.
          long seed = prompt.hashCode() * 31L ^ correct[1].hashCode();
          Collections.shuffle(options, new Random(seed));
          int ai = options.indexOf(correct[1]);
          String explanation = english
              ? "According to the comparison matrix, " + header + " of " + correct[0] + " is: " + correct[1]
              : "بر اساس جدول مقایسهٔ درس، «" + header + "» برای «" + correct[0] + "» برابر است با: " + correct[1];
          String trap = english
              ? "Avoid mixing properties of closely related concepts in the same comparison table."
              : "مراقب جابه‌جا گرفتن ویژگی‌های مفاهیم مشابه در جدول مقایسه باش.";
          out.add(new McqItem(topic, prompt, options, ai, explanation, trap, english ? "Medium" : "متوسط", english ? "Analysis & Comparison" : "تحلیل و مقایسه", "comparison", false));
          count++;
        }
      }
    }
  }

  /**
   * Builds "which equation represents X" questions. Candidate formulas come from LessonVisuals and
   * from section notes of kind "formula" that the user has not edited. Both sources share one
   * dedupe by folded equation. The equations of all candidates also form the pool from which other
   * lessons' formulas can serve as distractors. At most six questions are made, and a formula that
   * cannot get three distractors is skipped.
   */
  private static void addFormulaMcqs(JSONObject lesson, JSONArray sections, List<McqItem> out, Set<String> seen, boolean english) {
    List<String[]> formulas = new ArrayList<>();
    Set<String> seenF = new LinkedHashSet<>();
    LessonVisuals visuals = LessonVisuals.from(lesson, english);
    for (LessonVisuals.Formula formula : visuals.formulas) {
      String equation = cleanText(formula.equation());
      String title = cleanText(formula.title(english));
      // Visual formulas must be 4 to 110 characters long; their details text becomes the
      // explanation body.
      if (equation.length() >= 4 && equation.length() <= 110 && seenF.add(LessonArchive.fold(equation))) {
        formulas.add(new String[]{title, equation, cleanText(formula.details(english))});
      }
    }
    for (int i = 0; i < sections.length(); i++) {
      JSONObject section = sections.optJSONObject(i);
      if (section == null) continue;
      String st = cleanText(section.optString("title", ""));
      JSONArray notesArr = section.optJSONArray("notes");
      if (notesArr == null) continue;
      for (int j = 0; j < notesArr.length(); j++) {
        JSONObject n = notesArr.optJSONObject(j);
        // Notes marked userEdited are left out here, as in the definition generator.
        if (n == null || n.optBoolean("userEdited")) continue;
        if (!"formula".equals(n.optString("kind"))) continue;
        String raw = cleanText(n.optString("text", ""));
        // A note needs an '=' and must be 4 to 120 characters long, which rules out prose notes
        // wrongly marked as formulas.
        if (raw.length() < 4 || raw.length() > 120 || !raw.contains("=")) continue;
        String title = st;
        String equation = raw;
        int colon = equation.indexOf(':');
        // Splits "Title: equation" only when the colon sits at index 3 to 49 and an '=' follows
        // it. "Ohm's law: V = I R" gives title "Ohm's law" and equation "V = I R". "x:y=2" keeps
        // its full text as the equation and uses the section title, because its colon is at index
        // 1.
        if (colon > 2 && colon < 50 && equation.indexOf('=', colon) > colon) {
          title = equation.substring(0, colon).trim();
          equation = equation.substring(colon + 1).trim();
        }
        // Dedupe happens after the split, so a note that repeats a visual formula under a
        // different title is still dropped.
        if (equation.length() < 4 || !seenF.add(LessonArchive.fold(equation))) continue;
        if (title.isEmpty()) title = english ? "Key Law" : "رابطه کلیدی";
        formulas.add(new String[]{title, equation, ""});
      }
    }
    List<String> pool = new ArrayList<>();
    // The pool contains every formula, including the current one; synthesizeFormulaDistractors
    // excludes the correct equation by its formulaKey.
    for (String[] f : formulas) pool.add(f[1]);
    int count = 0;
    for (String[] f : formulas) {
      if (count >= 6) break;
      String title = f[0], correct = f[1], details = f[2];
      // One seed drives both the distractor choice and the option shuffle, so a formula always
      // produces identical options.
      long seed = title.hashCode() * 37L ^ correct.hashCode();
      List<String> distractors = synthesizeFormulaDistractors(correct, pool, seed);
      if (distractors.size() < 3) continue;
      List<String> options = new ArrayList<>(4);
      options.add(correct);
      options.addAll(distractors.subList(0, 3));
      Collections.shuffle(options, new Random(seed));
      String prompt = english
          ? "Which mathematical/scientific equation correctly represents \"" + title + "\"?"
          : "کدام رابطهٔ علمی به‌درستی «" + title + "» را بیان می‌کند؟";
      // The prompt depends only on the title. When two formulas share a title, only the first
      // becomes a question.
      if (!seen.add(LessonArchive.fold(prompt))) continue;
      int ai = options.indexOf(correct);
      // Without details, the explanation is a label plus the equation; with details, it is the
      // equation followed by the details on a new line.
      String explanation = details.isEmpty() ? (english ? "Exact relation for " + title + ": " : "رابطهٔ دقیق «" + title + "»: ") + correct : correct + "\n" + details;
      String trap;
      if (english) trap = "Double-check signs (+/−), exponents, and numerator/denominator positions in the formula.";
      else trap = "در تست‌های فرمولی حتماً علامت (+ و −)، توان‌ها و جای صورت و مخرج را دقیق چک کن.";
      out.add(new McqItem(title, prompt, options, ai, explanation, trap, english ? "Medium" : "متوسط", english ? "Formula Mastery" : "تسلط بر فرمول", "formula", true));
      count++;
    }
  }

  /**
   * Comparison key under which formulas differing only in case, spacing, multiplication sign or
   * minus glyph count as equal. For example, "F = m*a" and "f=m·a" both become "f=m·a".
   */
  private static String formulaKey(String equation) {
    if (equation == null) return "";
    return equation.toLowerCase(Locale.ROOT)
        .replace('\u22C5', '\u00B7').replace('\u00D7', '\u00B7').replace('*', '\u00B7')
        .replace('\u2212', '-').replaceAll("\\s+", "");
  }

  /**
   * Returns up to three distractors, none of which shares a formulaKey with the equation or with
   * another distractor. The right-hand side is mutated into a "smart" list while the left side up
   * to '=' stays fixed. One real formula from the shuffled pool goes first when available, then
   * smart mutations in order, then further pool entries. The result can hold fewer than three, and
   * the caller skips the formula in that case.
   */
  static List<String> synthesizeFormulaDistractors(String equation, List<String> pool, long seed) {
    List<String> out = new ArrayList<>();
    Set<String> keys = new LinkedHashSet<>();
    String correctKey = formulaKey(equation);
    keys.add(correctKey);

    List<String> smart = new ArrayList<>();
    int eq = equation.indexOf('=');
    // Mutations need an '=' that is not the first character and has something after it. Without
    // one, only pool formulas can serve as distractors.
    if (eq > 0 && eq + 1 < equation.length()) {
      String lhs = equation.substring(0, eq + 1);
      String rhs = equation.substring(eq + 1);

      // Flips the first plus sign; a spaced " + " takes priority over a bare '+', so in "a+b + c"
      // the spaced one changes.
      if (rhs.contains(" + ")) smart.add(lhs + rhs.replaceFirst(" \\+ ", " - "));
      else if (rhs.contains("+")) smart.add(lhs + rhs.replaceFirst("\\+", "-"));

      // Flips the first minus. The Unicode minus is tried only when there is no ASCII '-'.
      if (rhs.contains(" - ")) smart.add(lhs + rhs.replaceFirst(" - ", " + "));
      else if (rhs.contains("-")) smart.add(lhs + rhs.replaceFirst("-", "+"));
      else if (rhs.contains("\u2212")) smart.add(lhs + rhs.replaceFirst("\u2212", "+"));

      // For division, the first '/' becomes a middle dot. When the right side is exactly "a / b",
      // the inverted "b / a" is also added. "v = d / t" yields "v = d · t" and "v = t / d", with
      // extra spaces removed later by cleanText.
      if (rhs.contains("/")) {
        smart.add(lhs + rhs.replaceFirst("/", " \u00B7 "));
        Matcher wrapped = Pattern.compile("^\\s*([A-Za-z0-9_\u0394\u03B1-\u03C9\u0391-\u03A9]+)\\s*/\\s*([A-Za-z0-9_\u0394\u03B1-\u03C9\u0391-\u03A9]+)\\s*$").matcher(rhs);
        if (wrapped.matches()) smart.add(lhs + " " + wrapped.group(2) + " / " + wrapped.group(1));
      } else if (rhs.contains("\u00B7") || rhs.contains("\u22C5") || rhs.contains("*") || rhs.contains("\u00D7")) {
        Matcher product = Pattern.compile("^\\s*([A-Za-z0-9_\u0394\u03B1-\u03C9\u0391-\u03A9]+)\\s*[\u00B7\u22C5*\u00D7]\\s*([A-Za-z0-9_\u0394\u03B1-\u03C9\u0391-\u03A9]+)\\s*$").matcher(rhs);
        if (product.matches()) {
          smart.add(lhs + " " + product.group(1) + " / " + product.group(2));
          smart.add(lhs + " " + product.group(2) + " / " + product.group(1));
        } else {
          smart.add(lhs + rhs.replaceFirst("[\u00B7\u22C5*\u00D7]", " / "));
        }
      } else {
        // With no operator, two identifiers separated by a space are read as a product: "V = I R"
        // gives "V = I / R" and "V = R / I".
        Matcher division = Pattern.compile("^\\s*([A-Za-z\u0394\u03B1-\u03C9\u0391-\u03A9][A-Za-z0-9_]*)\\s+([A-Za-z\u0394\u03B1-\u03C9\u0391-\u03A9][A-Za-z0-9_]*)\\s*$").matcher(rhs);
        if (division.matches()) {
          smart.add(lhs + " " + division.group(1) + " / " + division.group(2));
          smart.add(lhs + " " + division.group(2) + " / " + division.group(1));
        }
      }

      // Changes the first exponent: a square becomes a cube, or a cube becomes a square.
      // Superscript forms are tried before caret forms.
      if (rhs.contains("\u00B2")) smart.add(lhs + rhs.replaceFirst("\u00B2", "\u00B3"));
      else if (rhs.contains("^2")) smart.add(lhs + rhs.replaceFirst("\\^2", "^3"));
      else if (rhs.contains("\u00B3")) smart.add(lhs + rhs.replaceFirst("\u00B3", "\u00B2"));
      else if (rhs.contains("^3")) smart.add(lhs + rhs.replaceFirst("\\^3", "^2"));

      // Turns "1/2" into "2", or else turns a standalone 2 (at the start or after whitespace or
      // '(', not followed by a digit) into "1/2". "K = 1/2 m v²" gives "K = 2 m v²", while "x2"
      // and "25" stay as they are.
      if (rhs.contains("1/2")) smart.add(lhs + rhs.replaceFirst("1/2", "2"));
      else if (Pattern.compile("(?<![^\\s(])2(?![0-9])").matcher(rhs).find()) smart.add(lhs + rhs.replaceFirst("(?<![^\\s(])2(?![0-9])", "1/2"));

      // These generic wrappers apply to any right side of two or more characters, so the smart
      // list nearly always has enough entries to reach three.
      String compact = rhs.trim();
      if (compact.length() >= 2) {
        smart.add(lhs + " 2(" + compact + ")");
        smart.add(lhs + " (" + compact + ")/2");
        if (!compact.startsWith("-") && !compact.startsWith("\u2212")) smart.add(lhs + " -(" + compact + ")");
        smart.add(lhs + " 1/(" + compact + ")");
      }
    }

    // Pool entries are cleaned and kept at 4 to 110 characters. They are shuffled with the seed
    // XORed with a constant, so their order does not follow the option shuffle that uses the same
    // seed.
    List<String> realPool = new ArrayList<>();
    if (pool != null) {
      for (String value : pool) {
        if (value == null) continue;
        String clean = cleanText(value);
        if (clean.length() >= 4 && clean.length() <= 110) realPool.add(clean);
      }
      Collections.shuffle(realPool, new Random(seed ^ 0x517CC1B7L));
    }
    // At most one real formula is taken first, so when the lesson has another formula, one
    // distractor is genuine and the rest come from mutations. The correct key is already in keys,
    // so the equation itself is never picked.
    int realTaken = 0;
    for (String value : realPool) {
      if (realTaken >= 1) break;
      if (keys.add(formulaKey(value))) {
        out.add(value);
        realTaken++;
      }
    }
    // Mutations are cleaned and must be at least 4 characters long and new by key; they fill the
    // list up to three.
    for (String value : smart) {
      if (out.size() >= 3) break;
      String clean = cleanText(value);
      if (clean.length() >= 4 && keys.add(formulaKey(clean))) out.add(clean);
    }
    // Extra pool formulas are used only when mutations could not reach three.
    for (String value : realPool) {
      if (out.size() >= 3) break;
      if (keys.add(formulaKey(value))) out.add(value);
    }
    return out;
  }

  /**
   * Builds "which concept matches this definition" questions. Term and definition pairs come from
   * non-user-edited notes through splitDefinition. The distractor vocabulary gathers section
   * keywords, the defined terms themselves, glossary terms in the current language and the first
   * column of the summary table. Every source except defined terms is limited to 2 to 45
   * characters. At least one definition and four vocabulary words are required, and at most six
   * questions are produced.
   */
  private static void addDefinitionMcqs(JSONObject notes, JSONArray sections, List<McqItem> out, Set<String> seen, boolean english) {
    List<String[]> terms = new ArrayList<>();
    Set<String> vocab = new LinkedHashSet<>();
    for (int i = 0; i < sections.length(); i++) {
      JSONObject section = sections.optJSONObject(i);
      if (section == null) continue;
      String st = cleanText(section.optString("title", ""));
      JSONArray kw = section.optJSONArray("keywords");
      if (kw != null) for (int k = 0; k < kw.length(); k++) {
        String term = cleanText(kw.optString(k, ""));
        if (term.length() >= 2 && term.length() <= 45) vocab.add(term);
      }
      JSONArray notesArr = section.optJSONArray("notes");
      if (notesArr == null) continue;
      for (int j = 0; j < notesArr.length(); j++) {
        JSONObject n = notesArr.optJSONObject(j);
        if (n == null || n.optBoolean("userEdited")) continue;
        String t = cleanText(n.optString("text", ""));
        // Only notes of kind "definition" enable the Persian marker phrases; any note can still
        // split on a colon.
        String[] pair = splitDefinition(t, "definition".equals(n.optString("kind", "normal")));
        if (pair != null) { terms.add(new String[]{pair[0], pair[1], st}); vocab.add(pair[0]); }
      }
    }
    JSONArray glossary = notes.optJSONArray("glossary");
    if (glossary != null) for (int i = 0; i < glossary.length(); i++) {
      JSONObject row = glossary.optJSONObject(i);
      if (row == null) continue;
      String term = cleanText(row.optString(english ? "en" : "fa", ""));
      if (term.length() >= 2 && term.length() <= 45) vocab.add(term);
    }
    JSONObject st = notes.optJSONObject("summaryTable");
    JSONArray rows = st == null ? null : st.optJSONArray("rows");
    if (rows != null) for (int i = 0; i < rows.length(); i++) {
      JSONArray row = rows.optJSONArray(i);
      if (row == null || row.length() == 0) continue;
      String term = cleanText(row.optString(0, ""));
      if (term.length() >= 2 && term.length() <= 45) vocab.add(term);
    }
    if (terms.isEmpty() || vocab.size() < 4) return;
    List<String> distinctTerms = new ArrayList<>(vocab);
    int count = 0;
    for (String[] pair : terms) {
      if (count >= 6) break;
      String term = pair[0], definition = pair[1], sectionTitle = pair[2];
      // The term is masked inside its own definition so the stem does not give away the answer.
      // Stems shorter than 16 characters after masking are skipped.
      String stem = maskTermInStem(definition, term);
      if (stem.length() < 16) continue;
      List<String> options = new ArrayList<>(4);
      options.add(term);
      String key = LessonArchive.fold(term);
      List<String> distractors = new ArrayList<>(distinctTerms);
      // The seed is (term hash × 31) XOR the definition's hash. It picks which vocabulary words
      // become distractors, and a derived seed then orders the options.
      long seedForPair = (term.hashCode() * 31L) ^ definition.hashCode();
      Collections.shuffle(distractors, new Random(seedForPair));
      for (String candidate : distractors) {
        if (options.size() >= 4) break;
        String dk = LessonArchive.fold(candidate);
        // Any candidate that equals the term, contains it or is contained in it after folding is
        // excluded; for example, "kinetic energy" cannot be a distractor for "energy".
        if (dk.equals(key) || dk.contains(key) || key.contains(dk)) continue;
        // A candidate that appears in the stem is also excluded, since the stem would point toward
        // it.
        if (LessonArchive.fold(stem).contains(dk)) continue;
        boolean duplicate = false;
        for (String o : options) if (LessonArchive.fold(o).equals(dk)) { duplicate = true; break; }
        if (!duplicate) options.add(candidate);
      }
      // Skipped when filtering leaves fewer than three distractors; this can happen even with four
      // vocabulary words, because the term itself is among them.
      if (options.size() != 4) continue;
      String prompt = english ? "Which scientific concept matches the following definition?\n«" + stem + "»" : "کدام مفهوم علمی با تعریف زیر مطابقت دارد؟\n«" + stem + "»";
      if (!seen.add(LessonArchive.fold(prompt))) continue;
      // Finalizes the order with a second shuffle seeded from the first seed XORed with a
      // constant, so the answer position does not follow the distractor-selection order.
      long seedFinal = seedForPair ^ 0x9E3779B9L;
      Collections.shuffle(options, new Random(seedFinal));
      int ai = options.indexOf(term);
      String explanation = term + ": " + definition;
      out.add(new McqItem(sectionTitle.isEmpty() ? (english ? "Core Concept" : "مفهوم کلیدی") : sectionTitle, prompt, options, ai, explanation, "", english ? "Easy" : "پایه", english ? "Conceptual Recall" : "درک مفهومی", "definition", false));
      count++;
    }
  }

  /**
   * Builds "what is the Persian equivalent of this English term" questions from glossary rows,
   * using the same wording in both UI languages. The glossary needs at least four rows, and at
   * least four unambiguous entries must remain. The answer is the row's Persian text, and the
   * distractors are other entries' Persian texts. At most five questions are made, in glossary
   * order.
   */
  private static void addGlossaryMcqs(JSONObject notes, List<McqItem> out, Set<String> seen, boolean english) {
    JSONArray glossary = notes.optJSONArray("glossary");
    if (glossary == null || glossary.length() < 4) return;
    Map<String, String[]> byEn = new LinkedHashMap<>();
    Set<String> ambiguous = new LinkedHashSet<>();
    for (int i = 0; i < glossary.length(); i++) {
      JSONObject row = glossary.optJSONObject(i);
      if (row == null) continue;
      String fa = cleanText(row.optString("fa", ""));
      String en = cleanText(row.optString("en", ""));
      String usage = cleanText(row.optString("usage", ""));
      if (fa.length() < 2 || en.length() < 2) continue;
      // putIfAbsent keeps the first row for each English term. A later row with the same folded
      // Persian is silently merged, while one with a different Persian text marks the term as
      // ambiguous.
      String[] previous = byEn.putIfAbsent(en, new String[]{fa, usage});
      if (previous != null && !LessonArchive.fold(previous[0]).equals(LessonArchive.fold(fa))) ambiguous.add(en);
    }
    // Ambiguous terms are removed completely, because no single Persian option could be marked
    // correct.
    for (String en : ambiguous) byEn.remove(en);
    if (byEn.size() < 4) return;
    List<Map.Entry<String, String[]>> entries = new ArrayList<>(byEn.entrySet());
    int count = 0;
    for (Map.Entry<String, String[]> entry : entries) {
      if (count >= 5) break;
      String en = entry.getKey(), fa = entry.getValue()[0], usage = entry.getValue()[1];
      long seed = en.hashCode() * 31L ^ fa.hashCode();
      List<String> options = new ArrayList<>(4);
      options.add(fa);
      // The copy still contains the current entry; the folded comparison with fa below stops it
      // from becoming its own distractor.
      List<Map.Entry<String, String[]>> others = new ArrayList<>(entries);
      Collections.shuffle(others, new Random(seed));
      for (Map.Entry<String, String[]> candidate : others) {
        if (options.size() >= 4) break;
        String value = candidate.getValue()[0];
        if (LessonArchive.fold(value).equals(LessonArchive.fold(fa)) || options.contains(value)) continue;
        options.add(value);
      }
      if (options.size() != 4) continue;
      String prompt = english
          ? "What is the accurate Persian scientific equivalent of \"" + en + "\"?"
          : "معادل علمی دقیق اصطلاح «" + en + "» کدام است؟";
      if (!seen.add(LessonArchive.fold(prompt))) continue;
      // The final order uses the seed XORed with a constant, distinct from the seed that chose the
      // distractors.
      Collections.shuffle(options, new Random(seed ^ 0x45D9F3BL));
      int ai = options.indexOf(fa);
      // The usage line carries a Persian label in both languages.
      String explanation = en + " = " + fa + (usage.isEmpty() ? "" : "\nکاربرد: " + usage);
      out.add(new McqItem(english ? "Terminology" : "واژگان تخصصی", prompt, options, ai, explanation, "", english ? "Easy" : "پایه", english ? "Terminology" : "یادآوری تخصصی", "definition", false));
      count++;
    }
  }

  /**
   * Builds numeric questions from LessonMath lines that are calculations and have an answer. The
   * answer must read as an optional short label ending in '=', then a number, then any suffix. The
   * four options keep the label and suffix and vary only the number, using
   * generateSmartNumericDistractors. At most four questions are produced, all tagged Hard.
   */
  private static void addWorkedMathMcqs(JSONObject lesson, List<McqItem> out, Set<String> seen, boolean english) {
    LessonMath math = LessonMath.from(lesson);
    int count = 0;
    for (LessonMath.Line line : math.lines) {
      if (count >= 4) break;
      if (!line.calculation()) continue;
      String answer = cleanText(line.answer);
      if (answer.isEmpty()) continue;
      // The first group may hold up to 18 characters with no digits or signs before '='. For "F =
      // 12.5 N" the groups are "F = ", "12.5" and " N", so the number is always the first numeric
      // token.
      Matcher numeric = Pattern.compile("^([^0-9۰-۹+\u2212-]{0,18}=\\s*)?([+\u2212-]?\\p{Nd}+(?:[.٫]\\p{Nd}+)?)(\\s*.*)$").matcher(answer);
      if (!numeric.matches()) continue;
      String trailingPrefix = numeric.group(1) == null ? "" : numeric.group(1);
      String numericToken = numeric.group(2);
      String unitSuffix = numeric.group(3) == null ? "" : numeric.group(3);
      long seed = line.expression.hashCode() * 31L ^ answer.hashCode();
      List<String> numericOptions = generateSmartNumericDistractors(numericToken, seed);
      if (numericOptions.size() != 4) continue;
      List<String> options = new ArrayList<>(4);
      // The correct number is returned as the original token, so rebuilding label + token + suffix
      // gives back the answer string exactly, and indexOf can find it.
      for (String numericOption : numericOptions) options.add(trailingPrefix + numericOption + unitSuffix);
      int correctIndex = options.indexOf(answer);
      if (correctIndex < 0) continue;
      // The prompt shows the line's input and relation. Two lines with the same input and relation
      // produce one question.
      String prompt = (english ? "Calculate the exact numerical result from the given values:" : "مقدار دقیق خروجی را بر اساس داده‌های زیر محاسبه کنید:") + "\n" + line.input + "\n" + line.relation;
      if (!seen.add(LessonArchive.fold(prompt))) continue;
      String explanation = line.expression + " = " + answer;
      String trap;
      if (english) trap = "Watch unit conversions and factor-of-2 / decimal-place errors.";
      else trap = "در حل مسائل عددی به تبدیل واحد، اعشار و ضریب ۲ دقت کن.";
      out.add(new McqItem(english ? "Worked Calculation" : "مسئلهٔ محاسباتی", prompt, options, correctIndex, explanation, trap, english ? "Hard" : "دشوار", english ? "Application & Calculation" : "کاربرد و محاسبه", "problem", false));
      count++;
    }
  }

  /**
   * Fallback that asks which section a statement belongs to. Each candidate section needs a title
   * of 3 to 60 characters without the fixed marker word. It also needs text of 32 to 210
   * characters and at least six words, either its summary or the first suitable note. Titles must
   * be unique after folding. At least four candidates are required, and at most four questions are
   * produced.
   */
  private static void addSectionSummaryMcqs(JSONArray sections, List<McqItem> out, Set<String> seen, boolean english) {
    List<String[]> candidates = new ArrayList<>();
    Set<String> titles = new LinkedHashSet<>();
    for (int i = 0; i < sections.length(); i++) {
      JSONObject section = sections.optJSONObject(i);
      if (section == null) continue;
      String title = cleanText(section.optString("title", ""));
      if (title.length() < 3 || title.length() > 60 || title.contains("ساختگی")) continue;
      String summary = cleanText(section.optString("summary", ""));
      // Note text replaces a summary only when the summary is too short or contains the marker. A
      // summary over 210 characters is not replaced, so that section fails the check below and is
      // dropped.
      if (summary.length() < 32 || summary.contains("ساختگی")) {
        summary = "";
        JSONArray notes = section.optJSONArray("notes");
        if (notes != null) for (int j = 0; j < notes.length(); j++) {
          JSONObject n = notes.optJSONObject(j);
          if (n == null) continue;
          String kind = n.optString("kind", "");
          String text = cleanText(n.optString("text", ""));
          // Only notes of kind exam, emphasis or normal qualify, with 34 to 190 characters and at
          // least six words; the first match ends the search.
          if (("exam".equals(kind) || "emphasis".equals(kind) || "normal".equals(kind)) && text.length() >= 34 && text.length() <= 190 && text.split("\\s+").length >= 6 && !text.contains("ساختگی")) {
            summary = text; break;
          }
        }
      }
      if (summary.length() >= 32 && summary.length() <= 210 && summary.split("\\s+").length >= 6 && titles.add(LessonArchive.fold(title))) {
        candidates.add(new String[]{title, summary});
      }
    }
    if (candidates.size() < 4) return;
    int count = 0;
    for (int i = 0; i < candidates.size() && count < 4; i++) {
      String title = candidates.get(i)[0], summary = candidates.get(i)[1];
      String stem = maskTermInStem(summary, title);
      // Stems under 18 characters after the title is masked are skipped.
      if (stem.length() < 18) continue;
      List<String> options = new ArrayList<>(4);
      options.add(title);
      for (int j = 0; j < candidates.size() && options.size() < 4; j++) {
        if (j == i) continue;
        String value = candidates.get(j)[0];
        // Other titles appearing in the stem are skipped as distractors; the rest are taken in
        // section order.
        if (LessonArchive.fold(stem).contains(LessonArchive.fold(value))) continue;
        options.add(value);
      }
      if (options.size() != 4) continue;
      String prompt = english
          ? "Which topic in this lecture corresponds directly to the following scientific principle?\n«" + stem + "»"
          : "گزارهٔ علمی زیر مستقیماً به کدام مبحث از این درس مربوط می‌شود؟\n«" + stem + "»";
      if (!seen.add(LessonArchive.fold(prompt))) continue;
      long seed = prompt.hashCode() * 31L ^ title.hashCode();
      Collections.shuffle(options, new Random(seed));
      int ai = options.indexOf(title);
      String explanation = title + ": " + summary;
      out.add(new McqItem(title, prompt, options, ai, explanation, "", english ? "Medium" : "متوسط", english ? "Topic Synthesis" : "تحلیل مبحث", "concept", false));
      count++;
    }
  }

  /**
   * Returns exactly four strings, the original token plus three plausible wrong numbers, in seeded
   * order, or an empty list if that fails. Take "12": unit 1; half 6; double 24; tenth 1; step 1
   * since |12| < 20. Below gets 6, 1, 11, 11, 10; above gets 24, 13, 13, 14. The set takes 6 from
   * below and 24 from above; an even seed adds 1 from below, giving {12, 6, 24, 1} before
   * shuffling.
   */
  static List<String> generateSmartNumericDistractors(String token, long seed) {
    List<String> out = new ArrayList<>();
    // Tokens that do not match NUMBER_ONLY, null included, give the empty list that callers treat
    // as failure.
    if (token == null || !NUMBER_ONLY.matcher(token).matches()) return out;
    StringBuilder ascii = new StringBuilder();
    // Digits in any script become ASCII through Character.digit. The Arabic decimal separator
    // becomes '.' and the Unicode minus becomes '-', so BigDecimal can parse the result.
    token.codePoints().forEach(c -> {
      if (Character.isDigit(c)) ascii.append(Character.digit(c, 10));
      else {
        if (c == 0x066B) c = '.';
        else if (c == 0x2212) c = '-';
        ascii.appendCodePoint(c);
      }
    });
    BigDecimal value;
    try {
      value = new BigDecimal(ascii.toString());
    } catch (NumberFormatException ignored) {
      return out;
    }
    // The scale is the number of decimal places in the token, and unit is one step in the last
    // place: "3.25" has scale 2 and unit 0.01. Every candidate keeps this precision.
    int scale = Math.max(0, value.scale());
    BigDecimal unit = new BigDecimal(BigInteger.ONE, scale);
    List<BigDecimal> low = new ArrayList<>();
    List<BigDecimal> high = new ArrayList<>();
    if (value.signum() != 0) {
      // Half, double and tenth are rounded HALF_UP to the token's scale. For "3.25", half is 1.63;
      // for "0.1", half rounds back to 0.1 and is dropped by the comparison below.
      BigDecimal half = value.divide(BigDecimal.valueOf(2), scale, RoundingMode.HALF_UP);
      BigDecimal doubleValue = value.multiply(BigDecimal.valueOf(2)).setScale(scale, RoundingMode.HALF_UP);
      BigDecimal decimalShift = value.divide(BigDecimal.TEN, scale, RoundingMode.HALF_UP);
      // Values of magnitude 20 or more use a step of a quarter of the magnitude, rounded and at
      // least 2; 200 steps by 50 and 20 by 5. Smaller values step by one unit.
      BigDecimal step = value.abs().compareTo(BigDecimal.valueOf(20)) >= 0
          ? BigDecimal.valueOf(Math.max(2L, Math.round(value.abs().doubleValue() * 0.25))).setScale(scale, RoundingMode.HALF_UP)
          : unit;
      List<BigDecimal> candidates = List.of(
          half,
          doubleValue,
          decimalShift,
          value.subtract(step),
          value.add(step),
          value.subtract(unit),
          value.add(unit),
          value.subtract(unit.multiply(BigDecimal.valueOf(2))),
          value.add(unit.multiply(BigDecimal.valueOf(2))));
      // Sorting by compareTo also works for negatives: half of −12 is −6, which goes on the high
      // side. Candidates equal to the value are discarded.
      for (BigDecimal candidate : candidates) {
        int cmp = candidate.compareTo(value);
        if (cmp < 0) low.add(candidate);
        else if (cmp > 0) high.add(candidate);
      }
    } else {
      // Zero is handled on its own because its half, double and tenth are all zero; ±1 and ±2
      // units are used instead.
      low.add(unit.negate());
      low.add(unit.multiply(BigDecimal.valueOf(-2)));
      high.add(unit);
      high.add(unit.multiply(BigDecimal.valueOf(2)));
    }
    // Keeps insertion order. Membership is checked with compareTo in containsNumerically, because
    // BigDecimal.equals also compares scale and would count 1.0 and 1.00 as different.
    Set<BigDecimal> seen = new LinkedHashSet<>();
    seen.add(value);
    for (BigDecimal candidate : low) {
      // Stops at two entries, so this loop adds exactly one value below the answer when one
      // exists.
      if (seen.size() >= 2) break;
      if (!containsNumerically(seen, candidate)) seen.add(candidate);
    }
    for (BigDecimal candidate : high) {
      if (seen.size() >= 3) break;
      if (!containsNumerically(seen, candidate)) seen.add(candidate);
    }
    // The seed's lowest bit decides whether the fourth option comes from below or above, so
    // answers are not always the middle value.
    boolean lowFirst = (seed & 1L) == 0L;
    for (BigDecimal candidate : lowFirst ? low : high) {
      if (seen.size() >= 4) break;
      if (!containsNumerically(seen, candidate)) seen.add(candidate);
    }
    for (BigDecimal candidate : lowFirst ? high : low) {
      if (seen.size() >= 4) break;
      if (!containsNumerically(seen, candidate)) seen.add(candidate);
    }
    // Falls back to ±1 up to ±6 units when the candidate lists ran out, for example for tiny
    // values where halves and tenths round back onto the answer.
    for (int multiplier = 1; seen.size() < 4 && multiplier <= 6; multiplier++) {
      BigDecimal candidate = value.add(unit.multiply(BigDecimal.valueOf(multiplier)));
      if (!containsNumerically(seen, candidate)) seen.add(candidate);
      if (seen.size() >= 4) break;
      candidate = value.subtract(unit.multiply(BigDecimal.valueOf(multiplier)));
      if (!containsNumerically(seen, candidate)) seen.add(candidate);
    }
    for (BigDecimal candidate : seen) {
      if (candidate.compareTo(value) == 0) {
        // The correct slot reuses the original token, keeping its exact spelling, digit script and
        // sign.
        out.add(token);
        continue;
      }
      out.add(formatLikeTemplate(candidate, token));
    }
    // Anything other than four is reported as failure with a fresh empty list, never a partial
    // one.
    if (out.size() != 4) return new ArrayList<>();
    Collections.shuffle(out, new Random(seed));
    return out;
  }

  private static boolean containsNumerically(Set<BigDecimal> values, BigDecimal candidate) {
    for (BigDecimal value : values) if (value.compareTo(candidate) == 0) return true;
    return false;
  }

  /**
   * Renders a BigDecimal in the style of the template token. toPlainString avoids exponent
   * notation. Digits take the script of the template's first digit, found by subtracting that
   * digit's value from its code point. The Arabic decimal separator, Unicode minus and a leading
   * '+' are copied when the template uses them. Value 2.5 with template "۳٫۵" becomes "۲٫۵".
   */
  private static String formatLikeTemplate(BigDecimal value, String template) {
    String ascii = value.toPlainString();
    int zero = '0';
    for (int i = 0; i < template.length(); i++) {
      if (Character.isDigit(template.charAt(i))) {
        zero = template.charAt(i) - Character.digit(template.charAt(i), 10);
        break;
      }
    }
    StringBuilder out = new StringBuilder();
    // The plus sign is added only for non-negative values; negatives keep their own minus.
    if (template.startsWith("+") && value.signum() >= 0) out.append('+');
    for (int i = 0; i < ascii.length(); i++) {
      char c = ascii.charAt(i);
      if (c >= '0' && c <= '9') out.append((char) (zero + (c - '0')));
      else if (c == '.' && template.indexOf(0x066B) >= 0) out.append('\u066B');
      else if (c == '-' && template.indexOf(0x2212) >= 0) out.append('\u2212');
      else out.append(c);
    }
    return out.toString();
  }

  /**
   * Splits a note into {term, definition}, or returns null, for texts of at least 18 characters. A
   * colon at index 3 to 51 with more than 14 characters after it splits first, provided the term
   * has at least 2 characters and no Latin or Persian question mark. "Entropy: a measure of
   * disorder in a system" gives "Entropy". When alreadyDefinition is set, the Persian marker
   * phrases are then tried in the listed order.
   */
  static String[] splitDefinition(String sentence, boolean alreadyDefinition) {
    String text = sentence == null ? "" : sentence;
    if (text.length() < 18) return null;
    int colon = text.indexOf(':');
    if (colon > 2 && colon < 52 && text.length() - colon > 14) {
      String term = text.substring(0, colon).trim();
      String definition = text.substring(colon + 1).trim();
      if (term.length() >= 2 && !term.contains("؟") && !term.contains("?")) return new String[]{term, definition};
    }
    if (alreadyDefinition) {
      String[] markers = {" عبارت است از ", " به معنی ", " یعنی ", "؛ "};
      for (String marker : markers) {
        int i = text.indexOf(marker);
        // A marker must start at index 3 to 51 and be followed by more than 12 characters. The
        // term check here rejects only the Persian question mark.
        if (i > 2 && i < 52 && text.length() - i - marker.length() > 12) {
          String term = text.substring(0, i).trim();
          String definition = text.substring(i + marker.length()).trim();
          if (term.length() >= 2 && !term.contains("؟")) return new String[]{term, definition};
        }
      }
    }
    return null;
  }

  /**
   * Replaces every case-insensitive, literal occurrence of the term with an ellipsis and collapses
   * whitespace. Terms shorter than 3 characters, or null, are not masked and the text is returned
   * as given; null text gives an empty string.
   */
  private static String maskTermInStem(String text, String term) {
    if (text == null || term == null || term.length() < 3) return text == null ? "" : text;
    String stem = text.replaceAll("(?i)" + Pattern.quote(term), "…");
    return stem.replaceAll("\\s+", " ").trim();
  }

  /**
   * Builds the full generation prompt in the chosen language around a lesson digest capped at
   * 5,500 characters. It asks for 10 MCQs, 4 descriptive questions and 10 flashcards. The JSON
   * keys it requests (q, options, answerIndex, explanation, examTrap, modelAnswer, points, front,
   * back, hint, cardType) are the ones parseAndNormalizeAiExam reads, so a renamed key must change
   * in both places.
   */
  static String buildAiExamPrompt(JSONObject lesson, boolean english) {
    LessonDetails details = LessonDetails.from(lesson);
    String digest = buildLessonDigest(lesson, 5500);
    String title = cleanText(details.title());
    if (english) {
      return "You are a senior university professor and psychometric exam designer. Using ONLY the grounded academic handout below for '" + title + "', design a rigorous, publication-grade Assessment & Active-Recall Bank.\n\n"
          + "STRICT PSYCHOMETRIC RULES:\n"
          + "1. Design 10 four-option MCQs across Bloom's taxonomy: ~3 Conceptual Understanding, ~4 Application/Calculation, ~3 Analysis/Comparison & Exam Traps.\n"
          + "2. EVERY MCQ MUST have EXACTLY 4 distinct options (`options` array of 4 plain strings — NO 'A)'/'B)' prefixes).\n"
          + "3. FORBIDDEN lazy options: NEVER write 'All of the above', 'None of the above', or 'Both A and B'.\n"
          + "4. All 4 options must be balanced in length and grammar. Wrong distractors MUST represent real student misconceptions (sign/unit/mechanism swaps).\n"
          + "5. Verify `answerIndex` (0..3) matches the exact correct option AND provide a crisp `explanation` (why right + why main distractor is wrong) and `examTrap`.\n"
          + "6. Design 4 rubric-graded descriptive/problem questions (`q`, `topic`, `points`, `modelAnswer`, `examTrap`).\n"
          + "7. Design 10 atomic Active-Recall flashcards (`front`, `back`, `hint`, `topic`, `cardType`: 'concept|formula|comparison|trap|example', `examTrap`).\n"
          + "8. Wrap formulas/chemistry cleanly in $...$ / \\\\ce{...}.\n"
          + "9. Return ONLY valid JSON (no markdown fences):\n"
          + "{\"mcq\":[{\"topic\":\"...\",\"difficulty\":\"Easy|Medium|Hard\",\"bloom\":\"Conceptual|Application|Analysis\",\"q\":\"...\",\"options\":[\"...\",\"...\",\"...\",\"...\"],\"answerIndex\":0,\"explanation\":\"...\",\"examTrap\":\"...\"}],"
          + "\"descriptive\":[{\"topic\":\"...\",\"points\":\"2.5\",\"q\":\"...\",\"modelAnswer\":\"...\",\"examTrap\":\"...\"}],"
          + "\"flashcards\":[{\"topic\":\"...\",\"cardType\":\"concept|formula|comparison|trap|example\",\"front\":\"...\",\"back\":\"...\",\"hint\":\"...\",\"examTrap\":\"...\"}]}\n\n"
          + "HANDOUT SOURCE:\n" + digest;
    }
    // Of the Persian difficulty labels requested here, the first and last contain substrings that
    // normalizeDifficulty recognizes, and the middle one falls through to its default.
    return "تو یک استاد برجسته دانشگاه و طراح ارشد آزمون‌های استاندارد دانشگاهی (در سطح پایان‌ترم و کنکور ارشد) هستی.\n"
        + "فقط و فقط بر اساس محتوای علمی جزوه زیر برای درس «" + title + "»، یک «بانک آزمون حرفه‌ای و فلش‌کارت مرور فعال» طراحی کن.\n\n"
        + "قوانین سخت‌گیرانهٔ طراحی سوال حرفه‌ای:\n"
        + "1. دقیقاً ۱۰ تست چهارگزینه‌ای استاندارد در سطوح طبقه‌بندی بلوم طراحی کن: ۳ سوال «درک مفهومی»، ۴ سوال «کاربرد و محاسبه»، و ۳ سوال «تحلیل، مقایسه و دام امتحانی».\n"
        + "2. هر تست باید دقیقاً ۴ گزینهٔ متمایز، هم‌وزن از نظر طول و ساختار دستوری داشته باشد (در متن گزینه‌ها اصلاً حروف «الف)»، «ب)» یا عدد نگذار).\n"
        + "3. استفاده از گزینه‌های تنبلانه مثل «همه موارد»، «هیچ‌کدام»، «گزینه الف و ب» یا گزینه‌های بدیهی غلط مطلقاً ممنوع است!\n"
        + "4. سه گزینهٔ غلط (انحرافی) باید بر پایهٔ اشتباهات واقعی دانشجویان طراحی شوند (مثل جابه‌جایی علامت، خطای تبدیل واحد، اشتباه گرفتن دو مکانیسم مشابه یا شرط مرزی).\n"
        + "5. `answerIndex` (عدد صحیح از 0 تا 3) باید ۱۰۰٪ دقیق با گزینهٔ صحیح و `explanation` (توضیح دلیل درستی + دلیل غلط بودن گزینهٔ وسوسه‌کننده) منطبق باشد.\n"
        + "6. تعداد ۴ سوال تشریحی یا حل مسئلهٔ امتحانی مهم با `points` (بارم)، `modelAnswer` کامل و `examTrap` طراحی کن.\n"
        + "7. تعداد ۱۰ فلش‌کارت حرفه‌ای Active Recall (اتمی، کوتاه، دقیق و بدون جای‌خالی شکسته `[...]`) شامل `front` (پرسش دقیق)، `back` (پاسخ دقیق)، `hint` (سرنخ کوتاه)، `cardType` (`مفهوم` | `فرمول` | `مقایسه` | `دام امتحانی` | `مثال`) و `examTrap` بساز.\n"
        + "8. فرمول‌های ریاضی و شیمی را تمیز داخل `$...$` و `\\ce{...}` بنویس.\n"
        + "9. فقط JSON معتبر (بدون ``` و بدون توضیح اضافه) با ساختار زیر برگردان:\n"
        + "{\"mcq\":[{\"topic\":\"عنوان مبحث\",\"difficulty\":\"پایه|متوسط|چالشی\",\"bloom\":\"درک مفهومی|کاربرد و محاسبه|تحلیل و مقایسه|دام امتحانی\",\"q\":\"صورت سوال دقیق و استاندارد؟\",\"options\":[\"گزینه اول\",\"گزینه دوم\",\"گزینه سوم\",\"گزینه چهارم\"],\"answerIndex\":0,\"explanation\":\"توضیح علمی دقیق پاسخ صحیح و رد گزینه انحرافی\",\"examTrap\":\"نکته و دام امتحانی کوتاه\"}],"
        + "\"descriptive\":[{\"topic\":\"عنوان مبحث\",\"points\":\"۲.۵ نمره\",\"q\":\"صورت سوال تشریحی یا مسئله؟\",\"modelAnswer\":\"پاسخ تشریحی گام‌به‌گام و کامل\",\"examTrap\":\"دام نمره‌سوز\"}],"
        + "\"flashcards\":[{\"topic\":\"عنوان مبحث\",\"cardType\":\"مفهوم|فرمول|مقایسه|دام امتحانی|مثال\",\"front\":\"پرسش دقیق و شفاف روی کارت؟\",\"back\":\"پاسخ علمی موجز و کامل پشت کارت\",\"hint\":\"سرنخ کوتاه برای یادآوری\",\"examTrap\":\"تله امتحانی در صورت وجود\"}]}\n\n"
        + "متن جزوه منبع:\n" + digest;
  }

  /** Shorter prompt that asks only for flashcards. */
  static String buildFastFlashcardsPrompt(JSONObject lesson, boolean english, int cardCount) {
    LessonDetails details = LessonDetails.from(lesson);
    String digest = buildLessonDigest(lesson, 4800);
    String title = cleanText(details.title());
    // The card count is clamped to 4 to 10, so a request for 2 asks for 4 and one for 15 asks for
    // 10. The digest cap here is 4,800 characters.
    int count = Math.max(4, Math.min(10, cardCount));
    if (english) {
      return "Create " + count + " crisp, atomic Active-Recall flashcards strictly from this handout (" + title + ").\n"
          + "Keep each back concise (1-2 sentences). Return ONLY valid JSON (no markdown):\n"
          + "{\"flashcards\":[{\"topic\":\"...\",\"cardType\":\"concept|formula|comparison|trap\",\"front\":\"...\",\"back\":\"...\",\"hint\":\"...\",\"examTrap\":\"\"}]}\n\n"
          + "HANDOUT:\n" + digest;
    }
    return "بر اساس جزوه «" + title + "»، سریع و دقیق " + count + " فلش کارت مرور فعال بساز.\n"
        + "هر کارت کوتاه، علمی، دقیق و خوانا باشد (پاسخ حداکثر ۲ جمله). فقط JSON خالص بدون ``` برگردان:\n"
        + "{\"flashcards\":[{\"topic\":\"مبحث\",\"cardType\":\"مفهوم|فرمول|مقایسه|دام امتحانی\",\"front\":\"پرسش دقیق؟\",\"back\":\"پاسخ کوتاه و دقیق\",\"hint\":\"سرنخ کوتاه\",\"examTrap\":\"\"}]}\n\n"
        + "خلاصه جزوه:\n" + digest;
  }

  /** Shorter exam prompt with fewer MCQs and two descriptive questions. */
  static String buildFastExamPrompt(JSONObject lesson, boolean english, int mcqCount) {
    LessonDetails details = LessonDetails.from(lesson);
    String digest = buildLessonDigest(lesson, 5400);
    String title = cleanText(details.title());
    // The MCQ count is clamped to 4 to 8, and the digest is capped at 5,400 characters; the reply
    // schema has no flashcards key.
    int n = Math.max(4, Math.min(8, mcqCount));
    if (english) {
      return "Design " + n + " calibrated 4-option MCQs + 2 short descriptive questions strictly from this handout (" + title + ").\n"
          + "Each MCQ must have 4 distinct options (no A/B prefixes, no All/None of the above) and accurate answerIndex (0..3).\n"
          + "Return ONLY valid JSON (no markdown):\n"
          + "{\"mcq\":[{\"topic\":\"...\",\"difficulty\":\"Easy|Medium|Hard\",\"bloom\":\"Conceptual|Application|Analysis\",\"q\":\"...\",\"options\":[\"...\",\"...\",\"...\",\"...\"],\"answerIndex\":0,\"explanation\":\"...\",\"examTrap\":\"...\"}],"
          + "\"descriptive\":[{\"topic\":\"...\",\"points\":\"2.5\",\"q\":\"...\",\"modelAnswer\":\"...\",\"examTrap\":\"\"}]}\n\n"
          + "HANDOUT:\n" + digest;
    }
    return "بر اساس جزوه «" + title + "»، دقیقاً " + n + " تست ۴ گزینه ای استاندارد دانشگاهی و ۲ سوال تشریحی کوتاه طراحی کن.\n"
        + "قوانین: هر تست ۴ گزینه متمایز (بدون الف/ب و بدون همه موارد/هیچکدام)، `answerIndex` دقیق (0 تا 3) و توضیح مختصر `explanation`.\n"
        + "فقط JSON خالص بدون ``` برگردان:\n"
        + "{\"mcq\":[{\"topic\":\"مبحث\",\"difficulty\":\"پایه|متوسط|چالشی\",\"bloom\":\"درک مفهومی|کاربرد|تحلیل\",\"q\":\"صورت سوال؟\",\"options\":[\"گزینه ۱\",\"گزینه ۲\",\"گزینه ۳\",\"گزینه ۴\"],\"answerIndex\":0,\"explanation\":\"توضیح کوتاه پاسخ صحیح\",\"examTrap\":\"نکته امتحانی\"}],"
        + "\"descriptive\":[{\"topic\":\"مبحث\",\"points\":\"۲ نمره\",\"q\":\"سوال تشریحی؟\",\"modelAnswer\":\"پاسخ دقیق\",\"examTrap\":\"\"}]}\n\n"
        + "خلاصه جزوه:\n" + digest;
  }

  /**
   * Combines two exam banks. If one side is null, the other is returned unchanged as the same
   * object, without a new timestamp. Otherwise a new object gets a fresh generatedAt and the three
   * arrays merged by folded stem (mcq, descriptive) or front (flashcards). Keys other than these
   * three are not copied.
   */
  static JSONObject mergeExamBanks(JSONObject primary, JSONObject patch) throws JSONException {
    if (primary == null) return patch;
    if (patch == null) return primary;
    JSONObject out = new JSONObject();
    out.put("generatedAt", System.currentTimeMillis());
    JSONArray mcq = mergeArrayByKey(primary.optJSONArray("mcq"), patch.optJSONArray("mcq"), "q");
    JSONArray desc = mergeArrayByKey(primary.optJSONArray("descriptive"), patch.optJSONArray("descriptive"), "q");
    JSONArray cards = mergeArrayByKey(primary.optJSONArray("flashcards"), patch.optJSONArray("flashcards"), "front");
    out.put("mcq", mcq);
    out.put("descriptive", desc);
    out.put("flashcards", cards);
    return out;
  }

  private static JSONArray mergeArrayByKey(JSONArray primary, JSONArray patch, String key) {
    JSONArray out = new JSONArray();
    Set<String> seen = new LinkedHashSet<>();
    // The patch is read first, so on a duplicate key its entry replaces the primary's, and new
    // items come before old ones.
    JSONArray[] sources = {patch, primary};
    for (JSONArray source : sources) {
      if (source == null) continue;
      for (int i = 0; i < source.length(); i++) {
        JSONObject item = source.optJSONObject(i);
        if (item == null) continue;
        String k = LessonArchive.fold(item.optString(key, ""));
        // Items whose key field is missing or blank are dropped entirely, not kept as unkeyed
        // entries.
        if (k.isEmpty() || !seen.add(k)) continue;
        out.put(item);
      }
    }
    return out;
  }

  /** Prompt asking the model to audit and correct an exam JSON. */
  static String buildAuditPrompt(JSONObject normalizedExam, boolean english) {
    // The whole exam JSON is embedded verbatim; normalizedExam must not be null, since toString is
    // called on it directly.
    String json = normalizedExam.toString();
    if (english) {
      return "You are a strict university exam board auditor. Verify EVERY MCQ in this JSON:\n"
          + "1. Confirm `answerIndex` (0..3) matches the exact correct option AND matches `explanation` 100%.\n"
          + "2. Replace any 'All/None of the above' filler option with a genuine scientific distractor.\n"
          + "3. Verify all equations, signs, and numerical calculations.\n"
          + "4. Return ONLY the corrected valid JSON (no markdown fences):\n" + json;
    }
    return "تو ممیز ارشد کمیته آزمون دانشگاه هستی. کلید و کیفیت علمی این JSON آزمون را خط‌به‌خط بررسی و اصلاح کن:\n"
        + "1. مطمئن شو در هر تست `mcq`، عدد `answerIndex` (0 تا 3) دقیقاً روی گزینهٔ درست باشد و ۱۰۰٪ با `explanation` هم\u200cخوانی داشته باشد.\n"
        + "2. هر گزینهٔ تنبلانه («همه موارد»، «هیچ‌کدام») یا تکراری را با گزینهٔ انحرافی علمی جایگزین کن.\n"
        + "3. صحت همهٔ فرمول‌ها، علامت‌ها و محاسبات عددی را تایید یا اصلاح کن.\n"
        + "4. فقط JSON اصلاح‌شدهٔ کامل را (بدون ``` و توضیح اضافه) برگردان:\n" + json;
  }

  /**
   * Turns raw model text into a clean exam bank. It strips a surrounding code fence, cuts to the
   * outermost braces and parses the result. Each MCQ goes through normalizeMcqObject, so its
   * options are shuffled and answerIndex remapped. Descriptive items need a stem of 8 characters
   * and a model answer of 10. Flashcards need a front of 6 characters and a back of 2, unique by
   * folded front. It throws JSONException for empty input, unparseable text, or a result with
   * nothing valid.
   */
  static JSONObject parseAndNormalizeAiExam(String responseText, boolean english) throws JSONException {
    if (responseText == null || responseText.trim().isEmpty()) {
      throw new JSONException("Empty AI exam response");
    }
    String text = responseText.trim();
    if (text.startsWith("```")) {
      // Removes an opening ``` or ```json and a closing ```, so fenced replies parse even though
      // the prompt asks for none.
      text = text.replaceFirst("^```(?:json)?\\s*", "").replaceFirst("\\s*```$", "").trim();
    }
    int start = text.indexOf('{');
    int end = text.lastIndexOf('}');
    // Text around the first '{' and last '}' is discarded. With no braces, the text is parsed as
    // it stands and the JSONObject constructor throws.
    if (start >= 0 && end > start) text = text.substring(start, end + 1);

    JSONObject root = new JSONObject(text);
    JSONArray mcq = new JSONArray();
    JSONArray descriptive = new JSONArray();
    JSONArray flashcards = new JSONArray();

    JSONArray rawMcq = root.optJSONArray("mcq");
    Set<String> seenStems = new LinkedHashSet<>();
    for (int i = 0; rawMcq != null && i < rawMcq.length(); i++) {
      JSONObject item = rawMcq.optJSONObject(i);
      McqItem parsed = normalizeMcqObject(item, english ? "Exam" : "سوال امتحانی", english, true);
      // An item that fails the strict checks is tried again without the filler-option check.
      if (parsed == null) parsed = normalizeMcqObject(item, english ? "Exam" : "سوال امتحانی", english, false);
      // Stems repeated within one reply keep only their first occurrence.
      if (parsed == null || !seenStems.add(LessonArchive.fold(parsed.prompt))) continue;
      JSONArray options = new JSONArray();
      for (String option : parsed.options) options.put(option);
      mcq.put(new JSONObject()
          .put("topic", parsed.topic)
          .put("difficulty", parsed.difficulty)
          .put("bloom", parsed.bloom)
          .put("q", parsed.prompt)
          .put("options", options)
          .put("answerIndex", parsed.answerIndex)
          .put("explanation", parsed.explanation)
          .put("examTrap", parsed.examTrap));
    }
    JSONArray rawDesc = root.optJSONArray("descriptive");
    for (int i = 0; rawDesc != null && i < rawDesc.length(); i++) {
      JSONObject item = rawDesc.optJSONObject(i);
      if (item == null) continue;
      String q = cleanText(item.optString("q", ""));
      String ma = cleanText(item.optString("modelAnswer", item.optString("a", "")));
      if (q.length() < 8 || ma.length() < 10) continue;
      descriptive.put(new JSONObject()
          .put("topic", cleanText(item.optString("topic", english ? "Descriptive" : "سوال تشریحی")))
          .put("points", cleanText(item.optString("points", english ? "2.5 pts" : "۲.۵ نمره")))
          .put("q", q)
          .put("modelAnswer", ma)
          .put("examTrap", cleanText(item.optString("examTrap", ""))));
    }
    JSONArray rawCards = root.optJSONArray("flashcards");
    Set<String> seenCards = new LinkedHashSet<>();
    for (int i = 0; rawCards != null && i < rawCards.length(); i++) {
      JSONObject item = rawCards.optJSONObject(i);
      if (item == null) continue;
      String front = cleanText(item.optString("front", item.optString("q", "")));
      String back = cleanText(item.optString("back", item.optString("a", "")));
      if (front.length() < 6 || back.length() < 2 || !seenCards.add(LessonArchive.fold(front))) continue;
      flashcards.put(new JSONObject()
          .put("topic", cleanText(item.optString("topic", english ? "Flashcard" : "مرور فعال")))
          .put("cardType", cleanText(item.optString("cardType", english ? "concept" : "مفهوم")))
          .put("front", front)
          .put("back", back)
          .put("hint", cleanText(item.optString("hint", "")))
          .put("examTrap", cleanText(item.optString("examTrap", ""))));
    }
    // An empty bank is an error rather than a valid result, so callers never store an exam with
    // nothing in it.
    if (mcq.length() == 0 && descriptive.length() == 0 && flashcards.length() == 0) {
      throw new JSONException("AI exam produced no valid questions or flashcards");
    }
    return new JSONObject()
        .put("generatedAt", System.currentTimeMillis())
        .put("mcq", mcq)
        .put("descriptive", descriptive)
        .put("flashcards", flashcards);
  }

  /**
   * Bounded lesson text digest sent to the AI exam model.
   */
  static String buildLessonDigest(JSONObject lesson, int maxChars) {
    // Renders the lesson as tagged plain text: course and field lines, then for each section a
    // heading, "[kind] text" notes, tables as raw JSON and the summary, then the glossary. A null
    // lesson or missing notes gives an empty string. The length limit is checked only before each
    // item is added, so the builder can overshoot; the final substring cuts to exactly maxChars,
    // possibly mid-line.
    StringBuilder sb = new StringBuilder();
    if (lesson == null) return "";
    JSONObject notes = lesson.optJSONObject("notes");
    if (notes == null) return "";
    LessonDetails details = LessonDetails.from(lesson);
    sb.append("Course: ").append(details.title()).append("\n");
    if (!details.field.isEmpty()) sb.append("Field: ").append(details.field).append("\n");
    JSONArray sections = notes.optJSONArray("sections");
    for (int i = 0; sections != null && i < sections.length() && sb.length() < maxChars; i++) {
      JSONObject section = sections.optJSONObject(i);
      if (section == null) continue;
      // Sections without a title are labelled by their 1-based position, such as "Section 3".
      sb.append("\n## ").append(cleanText(section.optString("title", "Section " + (i + 1)))).append("\n");
      JSONArray notesArr = section.optJSONArray("notes");
      for (int j = 0; notesArr != null && j < notesArr.length() && sb.length() < maxChars; j++) {
        JSONObject note = notesArr.optJSONObject(j);
        if (note == null) continue;
        String kind = note.optString("kind", "normal");
        String text = cleanText(note.optString("text", ""));
        if (text.isEmpty()) continue;
        sb.append("[").append(kind).append("] ").append(text).append("\n");
      }
      JSONArray tables = section.optJSONArray("tables");
      for (int j = 0; tables != null && j < tables.length() && sb.length() < maxChars; j++) {
        JSONObject table = tables.optJSONObject(j);
        if (table == null) continue;
        sb.append("[table] ").append(table.toString()).append("\n");
      }
      String summary = cleanText(section.optString("summary", ""));
      // The summary line is appended without checking the limit; the final cut still enforces it.
      if (!summary.isEmpty()) sb.append("[summary] ").append(summary).append("\n");
    }
    JSONArray glossary = notes.optJSONArray("glossary");
    if (glossary != null && glossary.length() > 0 && sb.length() < maxChars) {
      sb.append("\n## Glossary\n");
      for (int i = 0; i < glossary.length() && sb.length() < maxChars; i++) {
        JSONObject row = glossary.optJSONObject(i);
        if (row == null) continue;
        sb.append("- ").append(row.optString("en")).append(": ").append(row.optString("fa"));
        if (!row.optString("usage", "").isEmpty()) sb.append(" (").append(row.optString("usage")).append(")");
        sb.append("\n");
      }
    }
    return sb.length() > maxChars ? sb.substring(0, maxChars) : sb.toString();
  }

  /**
   * Maps free-text difficulty onto three labels in the output language by substring, checking hard
   * words before easy ones. "Very Hard" becomes Hard, and empty or unrecognized text becomes
   * Medium. Only the English words depend on the lowercasing.
   */
  private static String normalizeDifficulty(String raw, boolean english) {
    String t = cleanText(raw).toLowerCase(Locale.ROOT);
    if (t.contains("چالش") || t.contains("سخت") || t.contains("دشوار") || t.contains("hard")) return english ? "Hard" : "چالشی";
    if (t.contains("پایه") || t.contains("آسان") || t.contains("ساده") || t.contains("easy")) return english ? "Easy" : "پایه";
    return english ? "Medium" : "متوسط";
  }

  /**
   * Any non-empty Bloom text is kept as given, with whitespace collapsed; only blank input gets
   * the default label.
   */
  private static String normalizeBloom(String raw, boolean english) {
    String t = cleanText(raw);
    if (!t.isEmpty()) return t;
    return english ? "Conceptual Analysis" : "درک و تحلیل";
  }

  /**
   * Converts null to an empty string, turns every whitespace run, line breaks included, into one
   * space, and trims; every text field in this class passes through it.
   */
  private static String cleanText(String value) {
    return value == null ? "" : value.replaceAll("\\s+", " ").trim();
  }
}
