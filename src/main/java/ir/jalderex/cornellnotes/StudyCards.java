/*
 * Turns one lesson JSON object into a list of study cards by collecting questions from many parts
 * of the lesson: exam data, self-quizzes, section reviews, worked examples, definitions, summary
 * tables, formulas, the glossary, section summaries, and fill-in-the-blank sentences. The `from`
 * method runs these builders in a fixed order, and every builder shares one card list and one
 * `used` set of folded prompt keys. Whichever builder adds a prompt first keeps it, and later
 * duplicates are dropped. The builders also set each card's importance. The cloze builder is a
 * fallback that only runs when the other sources give too few cards.
 */
package ir.jalderex.cornellnotes;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Builds study cards from a lesson's notes, exam data and transcript. */
final class StudyCards {
    /**
     * One study card. All text fields are normalised so they are never null, which means callers
     * can test with isEmpty instead of checking for null.
     */
    static final class Card {
        /**
         * A name-based UUID built from the archive id, question, answer and start time. The same
         * lesson and prompt always produce the same id, and this id also seeds the generated
         * distractors in options().
         */
        final String id;
        final String topic;
        final String question;
        final String answer;
        final String evidence;
        /**
         * Transcript time in seconds. It is -1 when the card has no usable position; the MCQ,
         * table and glossary cards all pass -1.
         */
        final double start;
        final double end;
        final String sourceRevision;
        final JSONArray evidenceIds;
        final boolean reference;
        /**
         * The only field that is not final. Each builder overwrites it after construction (for
         * example 4 for MCQs and 1 for glossary terms), and difficulty() reads it.
         */
        int importance;
        final boolean extended;
        final boolean english;
        final String audioUri;
        final String session;
        /**
         * Holds either exactly four options or none. The constructor discards any other size.
         */
        final List<String> mcqOptions;
        /**
         * Is -1 unless mcqOptions holds four entries and the given index is between 0 and 3.
         */
        final int mcqCorrectIndex;
        final String explanation;
        final String examTrap;
        final String cardType;
        final String bloomLevel;
        final String hint;
        final String difficultyTag;
        /**
         * Stored as given; nothing else in this class reads it.
         */
        final boolean formulaOptions;

        /**
         * Convenience form with no end time; it passes -1 for end.
         */
        Card(JSONObject lesson, String topic, String question, String answer, String evidence, double start,
             boolean reference, boolean extended, boolean english) {
            this(lesson, topic, question, answer, evidence, start, -1, reference, extended, english);
        }

        /**
         * Has no MCQ data. The card type comes from the flags: reference gives "formula", extended
         * gives "concept", and otherwise "recall". Because this always passes a non-empty type,
         * the "mcq" default in the full constructor is never reached from here.
         */
        Card(JSONObject lesson, String topic, String question, String answer, String evidence, double start, double end,
             boolean reference, boolean extended, boolean english) {
            this(lesson, topic, question, answer, evidence, start, end, reference, extended, english,
                    java.util.Collections.<String>emptyList(), -1, "", "", reference ? "formula" : extended ? "concept" : "recall", "", "", "", false);
        }

        /**
         * The full constructor. A null lesson gives empty archive, revision and audio values and
         * an empty evidence list, so cards can be built without a lesson.
         */
        Card(JSONObject lesson, String topic, String question, String answer, String evidence, double start, double end,
             boolean reference, boolean extended, boolean english, List<String> mcqOptions, int mcqCorrectIndex,
             String explanation, String examTrap, String cardType, String bloomLevel, String hint,
             String difficultyTag, boolean formulaOptions) {
            String archive = lesson == null ? "" : lesson.optString("archiveId");
            String questionText = question == null ? "" : question;
            String answerText = answer == null ? "" : answer;
            // End time is not part of the key. Two cards that differ only in end time therefore
            // share an id.
            id = UUID.nameUUIDFromBytes((archive + "\n" + questionText + "\n" + answerText + "\n" + start)
                    .getBytes(StandardCharsets.UTF_8)).toString();
            this.topic = topic == null ? "" : topic;
            this.question = questionText;
            this.answer = answerText;
            this.evidence = evidence == null ? "" : evidence;
            this.start = start;
            this.end = end;
            sourceRevision = lesson == null ? "" : KnowledgeSnapshot.hash(lesson.toString());
            evidenceIds = lesson == null ? new JSONArray() : KnowledgeSnapshot.evidenceIds(lesson, this.evidence, start, null);
            this.reference = reference;
            importance = reference ? 1 : 0;
            this.extended = extended;
            this.english = english;
            audioUri = lesson == null ? "" : lesson.optString("audioUri");
            LessonDetails details = lesson == null ? LessonDetails.from(new JSONObject()) : LessonDetails.from(lesson);
            // The session label falls back to the lesson title when the details hold no session.
            session = details.session.isEmpty() ? details.title() : details.session;
            // The list is copied and wrapped as unmodifiable, so a caller who later edits its own
            // list does not change the card. A list of three or five options becomes empty.
            this.mcqOptions = mcqOptions != null && mcqOptions.size() == 4
                    ? java.util.Collections.unmodifiableList(new ArrayList<>(mcqOptions))
                    : java.util.Collections.<String>emptyList();
            this.mcqCorrectIndex = this.mcqOptions.size() == 4 && mcqCorrectIndex >= 0 && mcqCorrectIndex < 4
                    ? mcqCorrectIndex : -1;
            this.explanation = explanation == null ? "" : explanation;
            this.examTrap = examTrap == null ? "" : examTrap;
            // A blank type is replaced: "formula" for reference cards, "mcq" when a valid answer
            // index survived the check above, and "concept" otherwise.
            this.cardType = cardType != null && !cardType.trim().isEmpty() ? cardType.trim()
                    : reference ? "formula" : this.mcqCorrectIndex >= 0 ? "mcq" : "concept";
            this.bloomLevel = bloomLevel == null ? "" : bloomLevel.trim();
            this.hint = hint == null ? "" : hint.trim();
            this.difficultyTag = difficultyTag == null ? "" : difficultyTag.trim();
            this.formulaOptions = formulaOptions;
        }

        /**
         * Builds a card from a designed MCQ item. It requires item.answerIndex to be a valid index
         * into item.options, because the answer text is read from there before the constructor
         * checks anything.
         */
        static Card fromMcq(JSONObject lesson, ExamQuestionDesigner.McqItem item, boolean english) {
            String answer = item.options.get(item.answerIndex);
            Card card = new Card(lesson, item.topic, item.prompt, answer, "", -1, -1, false, false,
                    english, item.options, item.answerIndex, item.explanation, item.examTrap,
                    item.cardType, item.bloom, "", item.difficulty, item.formulaOptions);
            // MCQ cards get the top importance used in this class, the same level as AI
            // flashcards.
            card.importance = 4;
            return card;
        }

        /**
         * True both for stored four-choice cards and for plain recall cards whose generated
         * options contain the answer, because it goes through examChoices().
         */
        boolean isMcq() { return examChoices().correctIndex >= 0; }

        /**
         * Picks a display label by searching the lower-cased type for English or Persian keywords
         * in a fixed order. The reference flag overrides the type. Example: type "definition" has
         * no "formula", "trap", "compar" or "problem" in it, but does contain "def", so it returns
         * "Definition". Type "concept" on an extended card matches nothing and becomes
         * "Descriptive".
         */
        String cardTypeLabel() {
            String value = cardType.toLowerCase(Locale.ROOT);
            if (value.contains("formula") || value.contains("فرمول") || reference)
                return english ? "Formula" : "فرمول";
            if (value.contains("trap") || value.contains("دام"))
                return english ? "Exam Trap" : "دام امتحانی";
            if (value.contains("compar") || value.contains("مقایسه"))
                return english ? "Comparison" : "مقایسه";
            if (value.contains("problem") || value.contains("example") || value.contains("مثال") || value.contains("مسئله"))
                return english ? "Problem" : "حل مسئله";
            if (value.contains("def") || value.contains("تعریف"))
                return english ? "Definition" : "تعریف";
            if (isMcq())
                return english ? "4-Choice MCQ" : "۴ گزینه‌ای";
            return extended ? (english ? "Descriptive" : "تشریحی") : (english ? "Concept" : "مفهومی");
        }

        /**
         * An explicit difficulty tag wins, with the bloom level appended when present; tag "Hard"
         * with bloom "Apply" gives "Hard · Apply". Otherwise the result comes from the flags and
         * importance, checked in this order.
         */
        String difficulty() {
            if (!difficultyTag.isEmpty())
                return bloomLevel.isEmpty() ? difficultyTag : difficultyTag + " · " + bloomLevel;
            if (extended && importance >= 2) return english ? "Hard · Worked problem" : "دشوار · حل مسئله";
            if (extended) return english ? "Medium · Explain" : "متوسط · تشریحی";
            if (reference) return english ? "Medium · Formula recall" : "متوسط · مرور فرمول";
            if (importance >= 3) return english ? "Medium · Exam focus" : "متوسط · نکتهٔ امتحانی";
            return english ? "Easy · Recall" : "آسان · یادآوری";
        }

        String fullExplanation() {
            // Falls back to the plain answer when no separate explanation was stored.
            return !explanation.isEmpty() ? explanation : answer;
        }

        /**
         * Returns a fresh list on every call. Reference and extended cards without stored choices
         * get no options. Other cards get numeric distractors seeded by the id hash, so the same
         * card passes the same seed each time.
         */
        List<String> options() {
            if (mcqOptions.size() == 4) return new ArrayList<>(mcqOptions);
            if (reference || extended) return new ArrayList<>();
            return ExamQuestionDesigner.generateSmartNumericDistractors(answer, id.hashCode());
        }

        /**
         * When a card has no valid stored choices, the correct index is wherever the answer text
         * sits in the generated list. If the generator does not include the answer, the index is
         * -1 and the card is not treated as an MCQ.
         */
        ChoiceSet examChoices() {
            if (mcqOptions.size() == 4 && mcqCorrectIndex >= 0 && mcqCorrectIndex < 4)
                return new ChoiceSet(mcqOptions, mcqCorrectIndex);
            List<String> generated = options();
            return new ChoiceSet(generated, generated.indexOf(answer));
        }

        /**
         * Pairs an option list with the index of its correct entry. The index is -1 when there is
         * no correct entry.
         */
        static final class ChoiceSet {
            final List<String> options;
            final int correctIndex;

            ChoiceSet(List<String> options, int correctIndex) {
                this.options = options;
                this.correctIndex = correctIndex;
            }
        }
    }

    /**
     * Matches a signed number: an optional plus, minus sign or hyphen, then digits from any
     * script, with an optional fraction after either a dot or the Arabic decimal separator.
     */
    private static final Pattern NUMBER = Pattern.compile(
            "[+−-]?\\p{Nd}+(?:[.٫]\\p{Nd}+)?");
    /**
     * Matches words of at least four letters, with any hyphen-joined letter runs kept as part of
     * the same word.
     */
    private static final java.util.regex.Pattern WORD = java.util.regex.Pattern.compile("\\p{L}{4,}(?:-\\p{L}+)*");
    /**
     * Common English and Persian words that cloze() never picks as the blank. They are matched
     * both in lower case and after folding.
     */
    private static final java.util.Set<String> STOP = new java.util.HashSet<>(java.util.Arrays.asList(
            "with", "without", "inside", "during", "which", "because", "while", "their", "these", "those", "that", "this", "about", "where", "there", "being", "using", "could", "would", "should", "through", "between",
            "همان", "استاد", "کنید", "باشد", "وقتی", "ابتدا", "می شود", "میشود", "میتوان", "میتواند", "میتوانید", "استفاده", "مختلف", "مختلفی", "مربوط", "توضیح", "توضیحات", "بررسی", "معمولا", "بنابراین", "تقریبا", "بسیار", "زیرا", "همچنین", "ملاحظه", "نشان", "باعث", "موجب", "انجام", "قرار", "صورت", "مثال", "قسمت", "مرحله", "مطالعه", "داریم", "هستند", "داشته", "کردیم", "میکند", "میکنند", "ببینید", "میگوییم", "باشند", "میدهد", "میدهند", "نسبت", "عنوان", "موضوع", "تفاوت", "مقدار", "شرایط", "مشخص", "درواقع", "اصولا", "اساسا", "کاملا", "دقیقا", "محدود", "مناسب", "عموما", "نهایت", "نهایتا", "موارد", "مورد", "بخشهای", "روشهای", "تاکید", "ضرورت", "مقالات", "جزییات", "جزئیات", "کلی", "پایان", "شروع", "آغاز", "ادامه", "مقدمه", "نتیجه", "نتیجهگیری", "ثبت", "باید", "نباید", "نمونه", "ساختگی", "چیدمان", "جدول", "صفحه", "جلسه", "داده", "دادهها", "کاربرد", "نکته", "سوال", "پرسش", "پاسخ", "جواب", "مطلب", "گزینه", "تعداد", "مقدار", "حالت", "زمان", "مکان", "بخش", "فصل", "درس", "کتاب", "جزوه", "کلاس", "دانشجو", "همه", "بسیاری", "تعدادی", "چند", "ابتدای", "انتهای", "هنگام", "زمانیکه", "طوریکه", "بنابر", "طبق", "اساس", "مبنای", "جهت"));

    private StudyCards() {}

    static List<Card> from(JSONObject lesson, boolean english) {
        return from(lesson, english, false);
    }

    /**
     * Returns an empty list when the lesson is null, when it is flagged notesStale, or when it has
     * no notes sections. With generateMcq the result is exam-style cards; without it the result is
     * review cards, with cloze cards only when nothing else was produced.
     */
    static List<Card> from(JSONObject lesson, boolean english, boolean generateMcq) {
        List<Card> cards = new ArrayList<>();
        if (lesson == null || lesson.optBoolean("notesStale")) return cards;
        JSONObject notes = lesson.optJSONObject("notes");
        JSONArray sections = notes == null ? null : notes.optJSONArray("sections");
        JSONArray transcript = lesson.optJSONArray("transcript");
        if (sections == null) return cards;
        LessonEvidence evidence = new LessonEvidence(lesson);
        // Holds folded prompt keys across all builders. Because an add that returns false means a
        // duplicate, the order of the builder calls decides which source keeps a shared prompt.
        Set<String> used = new LinkedHashSet<>();

        if (generateMcq) {
            List<ExamQuestionDesigner.McqItem> mcqs =
                    ExamQuestionDesigner.extractAllMcqs(lesson, english);

            // Folded answers of "problem" MCQs, used later so that a worked calculation card is
            // not built for a number already asked as a choice question.
            Set<String> numericAnswers = new HashSet<>();
            for (ExamQuestionDesigner.McqItem item : mcqs) {
                // The MCQ with a given folded prompt is kept the first time it appears; later
                // items with the same prompt are skipped.
                if (used.add(LessonArchive.fold(item.prompt))) {
                    cards.add(Card.fromMcq(lesson, item, english));
                    if ("problem".equals(item.cardType))
                        numericAnswers.add(LessonArchive.fold(item.options.get(item.answerIndex)));
                }
            }

            // Descriptive questions, self-quiz, section reviews and answers to section questions
            // found in the section's own transcript evidence.
            JSONObject aiExam = notes.optJSONObject("aiExam");
            // At this point notes is non-null, because sections was read from it. The notes' own
            // descriptive questions are added before the archived exam's, so a question that
            // appears in both keeps the notes version.
            addDescriptiveArray(lesson, aiExam == null ? null : aiExam.optJSONArray("descriptive"),
                    cards, used, english);
            JSONObject archivedExam = lesson.optJSONObject("exam");
            addDescriptiveArray(lesson, archivedExam == null ? null : archivedExam.optJSONArray("descriptive"),
                    cards, used, english);
            addOpenSelfQuiz(lesson, notes, cards, used, english);
            addSectionReviewsAndExamples(lesson, sections, cards, used, english);
            for (int s = 0; s < sections.length(); s++) {
                JSONObject section = sections.optJSONObject(s);
                JSONArray notesList = section == null ? null : section.optJSONArray("notes");
                if (notesList == null) continue;
                String title = section.optString("title", "").trim();
                JSONArray questions = section.optJSONArray("questions");
                // Only the first three questions of each section are tried. Each is answered from
                // the evidence of that section's own notes, not from the whole transcript.
                for (int q = 0; questions != null && q < Math.min(3, questions.length()); q++) {
                    String question = questions.optString(q, "").trim();
                    if (question.isEmpty()) continue;
                    LessonAnswers local = new LessonAnswers(question);
                    local.add(sectionEvidence(lesson, notesList));
                    for (LessonAnswers.Hit hit : local.results()) {
                        // Hits with an attachment are skipped. The loop stops at the first hit
                        // without one, even when that hit was a duplicate and added nothing.
                        if (hit.attachment != null) continue;
                        if (used.add(LessonArchive.fold(question + "\n" + hit.text)))
                            cards.add(new Card(lesson, title, question, hit.text, "", hit.start,
                                    LessonEvidence.endAt(lesson, hit.start), false, true, english));
                        break;
                    }
                }
            }

            // Cloze cards are added only to lift the exam set toward four cards. They still go
            // through the same duplicate check.
            if (cards.size() < 4)
                addClozeFallbackCards(lesson, sections, transcript, evidence, cards, used, english);

            // Worked calculation cards, skipping answers already asked as MCQs.
            for (LessonMath.Line line : LessonMath.from(lesson).lines) {
                if (!line.calculation()) continue;
                // Skips calculations whose folded answer equals a problem MCQ's answer. Example:
                // an MCQ whose correct option folds to "12" blocks a worked line whose answer also
                // folds to "12".
                if (numericAnswers.contains(LessonArchive.fold(line.answer))) continue;
                String prompt = (english ? "Calculate the result using these values" : "جواب را با این داده ها حساب کن") + "\n" + line.input + "\n" + line.relation;
                if (used.add(LessonArchive.fold(prompt))) {
                    Card card = new Card(lesson, english ? "Worked example" : "مثال حل شده", prompt, line.answer,
                            line.expression, line.start, -1, false, true, english,
                            java.util.Collections.<String>emptyList(), -1,
                            line.expression + " = " + line.answer, "", "problem", english ? "Application" : "کاربرد", "",
                            english ? "Hard · Worked problem" : "دشوار · حل مسئله", false);
                    card.importance = 2;
                    cards.add(card);
                }
            }
            return cards;
        }
        // This is the review path. Builders run in priority order: AI flashcards, model exam
        // traps, self-quiz, reviews and examples, definitions, summary table, formulas, glossary,
        // then section summaries.
        JSONObject aiExam = notes.optJSONObject("aiExam");
        JSONArray aiCards = aiExam == null ? null : aiExam.optJSONArray("flashcards");
        for (int f = 0; aiCards != null && f < aiCards.length(); f++) {
            JSONObject item = aiCards.optJSONObject(f);
            if (item == null) continue;
            // The keys "front" and "back" are preferred, with "q" and "a" as fallbacks. Flashcards
            // are de-duplicated on the front text alone.
            String front = item.optString("front", item.optString("q", "")).trim();
            String back = item.optString("back", item.optString("a", "")).trim();
            if (front.isEmpty() || back.isEmpty() || !used.add(LessonArchive.fold(front))) continue;
            String topic = item.optString("topic", english ? "Active Recall" : "مرور فعال").trim();
            String type = item.optString("cardType", english ? "concept" : "مفهوم").trim();
            String hint = item.optString("hint", "").trim();
            String trap = item.optString("examTrap", "").trim();
            // A type naming a formula, in English or Persian, makes the card a reference card;
            // every other flashcard is marked extended.
            boolean formula = type.toLowerCase(Locale.ROOT).contains("formula") || type.contains("فرمول");
            Card card = new Card(lesson, topic, front, back, "", -1, -1, formula, !formula, english,
                    java.util.Collections.<String>emptyList(), -1, "", trap, type,
                    english ? "Active Recall" : "بازیابی فعال", hint, "", false);
            card.importance = 4;
            cards.add(card);
        }

        JSONArray modelTraps = lesson.optJSONArray("examTraps");
        for (int t = 0; modelTraps != null && t < modelTraps.length(); t++) {
            JSONObject item = modelTraps.optJSONObject(t);
            if (item == null) continue;
            String trap = item.optString("trap", "").trim();
            String rule = item.optString("correctRule", "").trim();
            if (trap.isEmpty() || rule.isEmpty()) continue;
            // The trap text is placed inside the prompt, so two different traps with the same rule
            // still give separate cards.
            String prompt = english
                ? "Common Exam Trap:\n«" + trap + "»\nWhat is the correct scientific rule?"
                : "دام رایج امتحانی:\n«" + trap + "»\nقاعدهٔ علمی درست چیست؟";
            if (!used.add(LessonArchive.fold(prompt)))
                continue;
            Card card = new Card(lesson, english ? "Exam Trap" : "تلهٔ امتحانی", prompt, rule, "", -1, -1, false, true, english,
                    java.util.Collections.<String>emptyList(), -1, "", trap, "trap",
                    english ? "Error Prevention" : "پیشگیری از خطا",
                    english ? "Focus on the exact condition or sign that reverses the misconception." : "به شرط دقیق، علامت یا استثنایی دقت کن که این اشتباه رایج را اصلاح می‌کند.",
                    english ? "Medium · Exam Trap" : "متوسط · دام امتحانی", false);
            card.importance = 3;
            cards.add(card);
        }

        addOpenSelfQuiz(lesson, notes, cards, used, english);

        addSectionReviewsAndExamples(lesson, sections, cards, used, english);

        for (int s = 0; s < sections.length(); s++) {
            JSONObject section = sections.optJSONObject(s);
            if (section == null) continue;
            String title = section.optString("title", "").trim();
            JSONArray notesList = section.optJSONArray("notes");
            for (int n = 0; notesList != null && n < notesList.length(); n++) {
                JSONObject note = notesList.optJSONObject(n);
                // Notes marked userEdited are skipped here and in every other note-based builder
                // in this class.
                if (note == null || note.optBoolean("userEdited")) continue;
                if ("definition".equals(note.optString("kind"))) {
                    String text = note.optString("text", "").trim();
                    // When the split gives a result, element 0 is used as the term and element 1
                    // as its definition. Notes that cannot be split produce no card.
                    String[] parts = ExamQuestionDesigner.splitDefinition(text, true);
                    if (parts != null) {
                        String key = parts[0];
                        String definition = parts[1];
                        String q = english
                            ? "Define «" + key + "» clearly:"
                            : "تعریف علمی «" + key + "» چیست؟";
                        if (used.add(LessonArchive.fold(q))) {
                            // Searches for a transcript range matching the term and definition.
                            // When no range is returned, both start and end stay -1.
                            double[] range = LessonEvidence.bestRangeFor(lesson, key + " " + definition);
                            String evidenceLabel = "";
                            if (!title.isEmpty()) {
                                evidenceLabel = english ? "Section: " + title : "مربوط به بخش: " + title;
                            }
                            Card card = new Card(lesson, title.isEmpty() ? (english ? "Definition" : "تعریف") : title,
                                    q, definition, "",
                                    range != null ? range[0] : -1, range != null ? range[1] : -1, false, true, english,
                                    java.util.Collections.<String>emptyList(), -1, "", "", "definition",
                                    english ? "Conceptual" : "مفهومی", evidenceLabel, "", false);
                            card.importance = 2;
                            cards.add(card);
                        }
                    }
                }
            }
        }

        JSONObject table = notes.optJSONObject("summaryTable");
        JSONArray headers = table == null ? null : table.optJSONArray("headers");
        JSONArray rows = table != null ? table.optJSONArray("rows") : null;
        if (headers != null && headers.length() >= 2 && rows != null) {
            // At most six rows are used. Column 0 names the subject, and the other non-empty cells
            // are joined with their headers. Example: headers [Name, Speed, Cost] and row [Pump,
            // fast, ""] give "Speed: fast", which is 11 characters and passes the 10-character
            // minimum.
            for (int r = 0; r < Math.min(6, rows.length()); r++) {
                JSONArray row = rows.optJSONArray(r);
                if (row == null || row.length() < 2) continue;
                String subject = row.optString(0, "").trim();
                StringBuilder ans = new StringBuilder();
                // Cells beyond the header count are ignored, so a row longer than the headers
                // gives up its extra values.
                for (int c = 1; c < Math.min(headers.length(), row.length()); c++) {
                    String val = row.optString(c, "").trim();
                    if (val.isEmpty()) continue;
                    if (ans.length() > 0) ans.append("\n");
                    String header = headers.optString(c, "").trim();
                    ans.append(header.isEmpty() ? val : header + ": " + val);
                }
                if (subject.length() < 2 || ans.length() < 10) continue;
                String q = english
                    ? "Compare & recall key traits of: " + subject
                    : "ویژگی‌ها و نکات کلیدی «" + subject + "» را نام ببر:";
                if (used.add(LessonArchive.fold(q))) {
                    Card card = new Card(lesson, english ? "Comparison Summary" : "جمع‌بندی و مقایسه", q, ans.toString(),
                            "", -1, -1, false, true, english, java.util.Collections.<String>emptyList(), -1, "",
                            "", "comparison", english ? "Synthesis" : "مقایسه", "", "", false);
                    card.importance = 2;
                    cards.add(card);
                }
            }
        }

        // Shared by both formula passes. An equation already taken from the lesson visuals is not
        // asked again when it also appears as a formula note.
        java.util.Set<String> seenFormula = new java.util.HashSet<>();
        for (LessonVisuals.Formula formula : LessonVisuals.from(lesson, english).formulas) {
            String answer = formula.equation().trim();
            if (answer.isEmpty() || !seenFormula.add(LessonArchive.fold(answer))) continue;
            String title = formula.title(english);
            String q = english ? "Write the exact equation for «" + title + "»:" : "فرمول دقیق «" + title + "» را بنویس:";
            if (used.add(LessonArchive.fold(q))) {
                Card card = new Card(lesson, title, q, answer, formula.details(english), formula.start, -1, true, false,
                        english, java.util.Collections.<String>emptyList(), -1, "", "", "formula",
                        english ? "Formula Recall" : "تسلط بر فرمول",
                        english ? "Recall symbols, powers, and numerator/denominator." : "به نمادها، توان‌ها و صورت/مخرج دقت کن.",
                        english ? "Medium · Formula" : "متوسط · فرمول", false);
                card.importance = 2;
                cards.add(card);
            }
        }
        for (int s = 0; s < sections.length(); s++) {
            JSONObject section = sections.optJSONObject(s);
            if (section == null) continue;
            String title = section.optString("title", "").trim();
            JSONArray notesList = section.optJSONArray("notes");
            for (int n = 0; notesList != null && n < notesList.length(); n++) {
                JSONObject note = notesList.optJSONObject(n);
                // Only formula-kind notes that were not edited by the user are read here.
                if (note == null || note.optBoolean("userEdited") || !"formula".equals(note.optString("kind"))) continue;
                String text = note.optString("text", "").trim();
                // Text shorter than four characters, or text without an equals sign, is not
                // treated as an equation.
                if (text.length() < 4 || !text.contains("=")) continue;
                int separator = text.indexOf(':');
                String formulaTitle = title;
                // A leading "title:" is split off only when the colon sits at positions 3 to 49
                // and an equals sign follows it. Example: "Ohm law: V = I R" has its colon at 7
                // and "=" at 11, giving title "Ohm law" and equation "V = I R".
                if (separator > 2 && separator < 50 && text.indexOf('=', separator) > separator) {
                    formulaTitle = text.substring(0, separator).trim();
                    text = text.substring(separator + 1).trim();
                }
                if (!seenFormula.add(LessonArchive.fold(text))) continue;
                String q = english ? "Write the key formula for «" + formulaTitle + "»:" : "رابطهٔ کلیدی «" + formulaTitle + "» چیست؟";
                if (used.add(LessonArchive.fold(q))) {
                    Card card = new Card(lesson, formulaTitle.isEmpty() ? (english ? "Formula" : "فرمول") : formulaTitle,
                            q, text, "", -1, -1, true, false, english, java.util.Collections.<String>emptyList(), -1, "", "",
                            "formula", english ? "Formula Recall" : "تسلط بر فرمول", "",
                            english ? "Medium · Formula" : "متوسط · فرمول", false);
                    card.importance = 2;
                    cards.add(card);
                }
            }
        }

        JSONArray glossary = notes.optJSONArray("glossary");
        int glossaryCards = 0;
        // At most eight glossary cards are made, and the counter only goes up when a card is
        // actually added. Terms where either the Persian or the English text is shorter than two
        // characters are skipped.
        for (int g = 0; glossary != null && g < glossary.length() && glossaryCards < 8; g++) {
            JSONObject item = glossary.optJSONObject(g);
            if (item == null) continue;
            String fa = item.optString("fa", "").trim();
            String en = item.optString("en", "").trim();
            String usage = item.optString("usage", "").trim();
            if (fa.length() < 2 || en.length() < 2) continue;
            String q = english
                ? "Persian scientific term for «" + en + "»?"
                : "معادل علمی و کاربرد اصطلاح «" + en + "» چیست؟";
            if (used.add(LessonArchive.fold(q))) {
                Card card = new Card(lesson, english ? "Terminology" : "واژگان تخصصی", q, fa, usage,
                        -1, -1, false, true, english, java.util.Collections.<String>emptyList(), -1, "", "", "definition",
                        english ? "Terminology" : "واژگان", "", english ? "Easy · Term" : "پایه · اصطلاح", false);
                card.importance = 1;
                cards.add(card);
                glossaryCards++;
            }
        }

        for (int s = 0; s < sections.length(); s++) {
            JSONObject section = sections.optJSONObject(s);
            if (section == null) continue;
            String title = section.optString("title", "").trim();
            String summary = section.optString("summary", "").trim();
            JSONArray questions = section.optJSONArray("questions");
            // Only each section's first question is used. It is answered with the section summary,
            // which must be at least 32 characters long.
            if (questions == null || questions.length() == 0 || summary.length() < 32) continue;
            String q = questions.optString(0, "").trim();
            // Skips short questions and any question or summary containing the same marker word
            // that cloze() rejects.
            if (q.length() < 12 || q.contains("ساختگی") || summary.contains("ساختگی") || !used.add(LessonArchive.fold(q))) continue;
            Card card = new Card(lesson, title.isEmpty() ? (english ? "Core Concept" : "مفهوم کلیدی") : title,
                    q, summary, "", -1, -1, false, true, english, java.util.Collections.<String>emptyList(), -1, summary, "", "concept",
                    english ? "Understanding" : "درک مفهومی",
                    title.isEmpty() ? "" : (english ? "Focus on section: " + title : "مربوط به مبحث: " + title),
                    "", false);
            card.importance = 2;
            cards.add(card);
        }
        // On the review path, cloze cards appear only when every other builder produced nothing.
        if (!cards.isEmpty()) return cards;
        addClozeFallbackCards(lesson, sections, transcript, evidence, cards, used, english);
        return cards;
    }

    /**
     * Reads exam-style descriptive items, preferring "modelAnswer" over "a". A "points" value
     * replaces the default difficulty; points "5" gives "5 · Descriptive".
     */
    private static void addDescriptiveArray(JSONObject lesson, JSONArray items, List<Card> cards,
            Set<String> used, boolean english) {
        if (items == null) return;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            String q = item.optString("q", "").trim();
            String answer = item.optString("modelAnswer", item.optString("a", "")).trim();
            if (q.isEmpty() || answer.isEmpty() || !used.add(LessonArchive.fold(q))) continue;
            String topic = item.optString("topic", english ? "Descriptive Exam" : "سوال تشریحی").trim();
            String marks = item.optString("points", "").trim();
            String trap = item.optString("examTrap", "").trim();
            String difficulty = marks.isEmpty()
                    ? (english ? "Medium · Descriptive" : "متوسط · تشریحی")
                    : marks + " · " + (english ? "Descriptive" : "تشریحی");
            Card card = new Card(lesson, topic, q, answer, "", -1, -1, false, true, english,
                    java.util.Collections.<String>emptyList(), -1, answer, trap, "descriptive",
                    english ? "Constructed Response" : "پاسخ تشریحی", "", difficulty, false);
            card.importance = 3;
            cards.add(card);
        }
    }

    /**
     * Turns self-quiz items into open cards. For choice items, the correct option text is put in
     * front of the explanation.
     */
    private static void addOpenSelfQuiz(JSONObject lesson, JSONObject notes, List<Card> cards,
            Set<String> used, boolean english) {
        JSONArray quiz = notes.optJSONArray("selfQuiz");
        for (int i = 0; quiz != null && i < quiz.length(); i++) {
            JSONObject item = quiz.optJSONObject(i);
            if (item == null) continue;
            String q = item.optString("q", "").trim();
            String answer = item.optString("a", item.optString("explanation", "")).trim();
            if (item.optJSONArray("options") != null) {
                // When the index is valid and the option text is not already in the answer, the
                // option is prepended. Example: answer "because heat flows" and option "B rises"
                // give "B rises\nbecause heat flows".
                int mcqIndex = AcademicOutputGuard.answerIndex(item);
                if (mcqIndex >= 0) {
                    String optAnswer = item.optJSONArray("options").optString(mcqIndex, "").trim();
                    if (!optAnswer.isEmpty() && !answer.contains(optAnswer)) {
                        answer = optAnswer + (answer.isEmpty() ? "" : "\n" + answer);
                    }
                }
            }
            // The duplicate check runs after the answer is built, so an item without any answer
            // text never takes its question key.
            if (q.isEmpty() || answer.isEmpty() || !used.add(LessonArchive.fold(q))) continue;
            Card card = new Card(lesson,
                    english ? "Exam Self-Test" : "سوال مفهومی امتحانی", q, answer,
                    "", -1, -1, false, true, english, java.util.Collections.<String>emptyList(), -1, answer,
                    item.optString("examTrap", "").trim(),
                    "concept", english ? "Analytical" : "تحلیلی", "",
                    english ? "Medium · Analytical" : "متوسط · تحلیلی", false);
            card.importance = 3;
            cards.add(card);
        }
    }

    /**
     * For each section this adds its review question-and-answer first, and then its example notes,
     * so a review keeps a prompt that an example in the same section might share.
     */
    private static void addSectionReviewsAndExamples(JSONObject lesson, JSONArray sections, List<Card> cards,
            Set<String> used, boolean english) {
        for (int s = 0; s < sections.length(); s++) {
            JSONObject section = sections.optJSONObject(s);
            if (section == null) continue;
            String title = section.optString("title", "").trim();
            JSONObject review = section.optJSONObject("review");
            if (review != null) {
                String rq = review.optString("q", "").trim();
                String ra = review.optString("a", "").trim();
                if (!rq.isEmpty() && !ra.isEmpty() && used.add(LessonArchive.fold(rq))) {
                    Card card = new Card(lesson, title, rq, ra, "", -1, -1, false, true, english,
                            java.util.Collections.<String>emptyList(), -1, ra, "", "concept",
                            english ? "Review" : "مرور مفهومی", "", "", false);
                    card.importance = 3;
                    cards.add(card);
                }
            }

            JSONArray notesList = section.optJSONArray("notes");
            for (int n = 0; notesList != null && n < notesList.length(); n++) {
                JSONObject note = notesList.optJSONObject(n);
                if (note == null || note.optBoolean("userEdited") || !"example".equals(note.optString("kind"))) continue;
                String text = note.optString("text", "").trim();
                int split = text.indexOf('\n');
                // An example note needs a first line longer than four characters and at least 18
                // characters after the line break. Example: "Ex 1: Beam\n" has its break at 10, so
                // a 40-character note passes with 30 remaining.
                if (split <= 4 || text.length() - split <= 18) continue;
                String exTitle = text.substring(0, split).trim();
                String exBody = text.substring(split + 1).trim();
                String prompt = english
                        ? "Solve / analyze: " + exTitle
                        : "تحلیل و حل مثال: " + exTitle;
                if (used.add(LessonArchive.fold(prompt))) {
                    Card card = new Card(lesson, title, prompt, exBody, "", -1, -1, false, true, english,
                            java.util.Collections.<String>emptyList(), -1, exBody, "", "example",
                            english ? "Application" : "کاربرد", "",
                            english ? "Hard · Worked example" : "دشوار · حل مثال", false);
                    card.importance = 2;
                    cards.add(card);
                }
            }
        }
    }

    /**
     * Makes fill-in-the-blank cards from each unedited note. A note uses its spoken transcript
     * line when that line is prose; otherwise only exam and definition notes are used, and their
     * own text is blanked.
     */
    private static void addClozeFallbackCards(JSONObject lesson, JSONArray sections, JSONArray transcript,
            LessonEvidence evidence, List<Card> cards, Set<String> used, boolean english) {
        for (int s = 0; s < sections.length(); s++) {
            JSONObject section = sections.optJSONObject(s);
            JSONArray notesList = section == null ? null : section.optJSONArray("notes");
            if (notesList == null) continue;
            JSONArray keywords = section.optJSONArray("keywords");
            String title = section.optString("title", "").trim();
            for (int n = 0; n < notesList.length(); n++) {
                JSONObject note = notesList.optJSONObject(n);
                if (note == null || note.optBoolean("userEdited")) continue;
                double start = evidence.startOf(note);
                double stop = evidence.endOf(note);
                // A transcript line is looked up only when the note has a valid start time.
                String spoken = transcript == null || !LessonEvidence.validTime(start)
                        ? "" : excerpt(transcript, start);
                boolean prose = !spoken.isEmpty() && OnDevicePipeline.isProse(spoken, english);
                if (!prose && !"exam".equals(note.optString("kind")) && !"definition".equals(note.optString("kind")))
                    continue;
                String text = note.optString("text", "").trim();
                // Timing is kept only when the spoken line was used. A note-text cloze gets -1 for
                // both start and end.
                Card card = cloze(lesson, title, text, prose ? spoken : text, prose ? start : -1,
                        prose && LessonEvidence.validTime(stop) ? stop : -1, keywords, english);
                // De-duplicated on the question and answer together, because different blanks in
                // the same sentence make different cards.
                if (card == null || !used.add(LessonArchive.fold(card.question + "\n" + card.answer))) continue;
                // Exam notes rank 3. Emphasis notes get 2, which is only possible here when their
                // spoken line was prose; everything else gets 0.
                card.importance = "exam".equals(note.optString("kind")) ? 3
                        : "emphasis".equals(note.optString("kind")) ? 2 : 0;
                cards.add(card);
            }
        }
    }

    /**
     * Builds a small lesson-shaped object for answering a section question. It keeps the lesson's
     * identity fields and keeps only the transcript rows whose id appears in the sources of the
     * section's unedited notes.
     */
    private static JSONObject sectionEvidence(JSONObject lesson, JSONArray notes) {
        Set<Integer> ids = new HashSet<>();
        for (int i = 0; i < notes.length(); i++) {
            JSONObject note = notes.optJSONObject(i);
            if (note == null || note.optBoolean("userEdited")) continue;
            JSONArray sources = note.optJSONArray("sources");
            for (int s = 0; sources != null && s < sources.length(); s++) ids.add(sources.optInt(s, -1));
        }
        JSONArray matched = new JSONArray();
        JSONArray transcript = lesson.optJSONArray("transcript");
        for (int i = 0; transcript != null && i < transcript.length(); i++) {
            JSONObject row = transcript.optJSONObject(i);
            if (row != null && ids.contains(row.optInt("id", -1))) matched.put(row);
        }
        try {
            JSONObject evidence = new JSONObject();
            // With the org.json library, putting a null value removes the key, so a lesson without
            // details or vocabulary simply leaves those keys out.
            evidence.put("archiveId", lesson.optString("archiveId")).put("details",
                    lesson.optJSONObject("details")).put("audioUri", lesson.optString("audioUri"))
                    .put("courseVocabulary", lesson.optJSONArray("courseVocabulary"))
                    .put("transcript", matched);
            return evidence;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the first non-review transcript row whose start equals the given time exactly. Any
     * difference in the double value gives an empty string.
     */
    private static String excerpt(JSONArray transcript, double start) {
        for (int i = 0; i < transcript.length(); i++) {
            JSONObject row = transcript.optJSONObject(i);
            if (row != null && !row.optBoolean("review") && row.optDouble("start", -1) == start)
                return row.optString("text").trim();
        }
        return "";
    }

    // Blanks out a section keyword, else a quantity from the note, else the longest non-stop word shared with the note.
    private static Card cloze(JSONObject lesson, String title, String note, String segment,
                              double start, double stop, JSONArray keywords, boolean english) {
        // Rejects a segment shorter than 36 or longer than 280 characters, one with fewer than six
        // words, one containing a Latin or Persian question mark, or one containing the marker
        // word in the segment or the title.
        if (segment.length() < 36 || segment.length() > 280 || segment.trim().split("\\s+").length < 6
                || segment.contains("؟") || segment.contains("?")
                || segment.contains("ساختگی") || (title != null && title.contains("ساختگی")))
            return null;
        int found = -1, found2 = -1;
        String foldedNote = LessonArchive.fold(note);
        for (int k = 0; keywords != null && k < keywords.length(); k++) {
            String word = keywords.optString(k, "").trim();
            if (word.length() < 4 || word.length() > 36) continue;
            // A keyword is used only when it appears exactly once in the segment, ignoring case,
            // and also appears as a whole folded word in the note.
            int at = segment.toLowerCase(Locale.ROOT).indexOf(word.toLowerCase(Locale.ROOT));
            if (at >= 0 && segment.toLowerCase(Locale.ROOT).indexOf(word.toLowerCase(Locale.ROOT), at + word.length()) < 0
                    && (" " + foldedNote + " ").contains(" " + LessonArchive.fold(word) + " ")) {
                found = at; found2 = at + word.length();
                break;
            }
        }
        if (found < 0) {
            Matcher numbers = NUMBER.matcher(segment);
            // The loop does not break, so the last qualifying number in the segment becomes the
            // blank.
            while (numbers.find()) {
                boolean sourceNumber = LessonFacts.keepsQuantities(note, numbers.group(), false)
                        || (" " + foldedNote + " ").contains(" " + LessonArchive.fold(numbers.group()) + " ");
                if (sourceNumber) {
                    found = numbers.start();
                    found2 = numbers.end();
                }
            }
        }
        if (found < 0) {
            Matcher words = WORD.matcher(segment);
            // The minimum length starts at four letters for English and five otherwise. Because
            // the comparison is strict, the first word of the greatest length wins.
            int best = english ? 4 : 5;
            while (words.find()) {
                String word = words.group();
                String foldedWord = LessonArchive.fold(word);
                if (word.length() > best && !STOP.contains(word.toLowerCase(Locale.ROOT))
                        && !STOP.contains(foldedWord) && (" " + foldedNote + " ").contains(" " + foldedWord + " ")) {
                    best = word.length();
                    found = words.start();
                    found2 = words.end();
                }
            }
        }
        if (found < 0) return null;
        String answer = segment.substring(found, found2);
        // The blank must be the only occurrence of its text in the segment; otherwise the answer
        // would still be visible in the question.
        if (segment.toLowerCase(Locale.ROOT).indexOf(answer.toLowerCase(Locale.ROOT)) != found
                || segment.toLowerCase(Locale.ROOT).indexOf(answer.toLowerCase(Locale.ROOT), found2) >= 0)
            return null;
        // Cloze cards use the plain constructor, so they are neither reference nor extended and
        // get type "recall". The full segment is kept as evidence.
        return new Card(lesson, title, segment.substring(0, found) + " […] " + segment.substring(found2),
                answer, segment, start, stop, false, false, english);
    }
}
