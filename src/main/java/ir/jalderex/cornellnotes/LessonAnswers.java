/*
 * Collects passages from lesson JSON (transcript rows and short runs of adjacent rows, attachment
 * and document text, and handout notes) and keeps the five best matches for one question, using a
 * BM25-style score built from running counts. The constructor folds the question and keeps its
 * non-stop-word terms. add and addHandoutNotes then feed passages through addHit, which scores
 * each one against those terms plus bilingual vocabulary aliases and maintains the ranked list
 * that results copies out. Static helpers turn the ranked hits into a grounded prompt for a
 * language model, check the model's JSON reply, or build an answer from the notes without a model.
 * Document frequencies and average length are running totals, so a passage's score depends on what
 * was added before it.
 */
package ir.jalderex.cornellnotes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Ranks transcript, attachment and note passages against a question. */
final class LessonAnswers {
    /**
     * Maximum number of hits kept in ranked; addHit drops anything that falls below fifth place.
     */
    private static final int LIMIT = 5;
    /**
     * Question words and fillers in English and Persian that the constructor discards, so they
     * never count as search terms.
     */
    private static final Set<String> STOP = new HashSet<>(Arrays.asList(
            "what","which","where","when","why","how","who","does","did","the","is","was","are","with","of","about","from","for","and","can","to","in","a","an",
            "چه","چرا","چگونه","چطور","کدام","کجا","کی","چیست","چیه","چی","چند","در","از","تا","که","به","این","ان","آن","برای","یک","میشود","است","بود","و",
            "را","بگو","توضیح","بده","اند","هستند","هست","میشه","کن","برام","لطفا","درباره","باره","توی"));

    /**
     * The question after LessonArchive.fold; add and addHandoutNotes also use it for whole-phrase
     * vocabulary matching.
     */
    private final String question;
    /**
     * Distinct folded question words longer than one character that are not in STOP, kept in
     * question order; hasOrderedPhrase depends on this order.
     */
    private final List<String> terms = new ArrayList<>();
    /**
     * Best hits so far, sorted by descending score and capped at LIMIT.
     */
    private final List<Hit> ranked = new ArrayList<>();
    /**
     * Maps a question term to translations of vocabulary or glossary phrases that contain it; a
     * passage that contains one of these as a whole phrase counts as one occurrence of the term.
     */
    private final Map<String, List<String>> aliases = new HashMap<>();
    /**
     * Running count of every passage passed to addHit, whether accepted or not; it feeds both the
     * average length and the inverse document frequency.
     */
    private int totalPassagesScanned = 0;
    private int totalPassageWords = 0;
    /**
     * Per stem, how many scanned passages have so far contained the term or one of its aliases.
     */
    private final Map<String, Integer> termDocFreq = new HashMap<>();

    LessonAnswers(String raw) {
        question = LessonArchive.fold(raw);
        for (String term : question.split(" ")) {
            // Single-character tokens are dropped and repeats are kept once, so a folded question
            // "cell cell x wall" yields the terms cell and wall.
            if (term.length() > 1 && !STOP.contains(term) && !terms.contains(term)) terms.add(term);
        }
    }

    /**
     * Builds an OR query of quoted stems for a text index; for example, the terms cells and divide
     * give "cell" OR "divide", and no terms give an empty string.
     */
    String indexQuery() {
        List<String> parts = new ArrayList<>();
        for (String term : terms) {
            String stem = stem(term);
            // One stem containing anything other than letters or digits makes the whole query
            // empty, rather than dropping just that term.
            if (!stem.matches("[\\p{L}\\p{N}]+")) return "";
            parts.add("\"" + stem + "\"");
        }
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < parts.size(); index++) {
            if (index > 0) builder.append(" OR ");
            builder.append(parts.get(index));
        }
        return builder.toString();
    }

    /**
     * add and addHandoutNotes do nothing while this is false.
     */
    boolean hasTerms() { return !terms.isEmpty(); }

    /** Whole-word containment of phrase in haystack. */
    private static boolean containsPhrase(String haystack, String phrase) {
        // Padding both sides with spaces makes "cell" match in "the cell wall" but not in
        // "cellular".
        return (" " + haystack + " ").contains(" " + phrase + " ");
    }

    /**
     * Scans one lesson: rebuilds aliases from its course vocabulary, adds each transcript row and
     * the two- and three-row windows starting at it, then adds attachment and document-source
     * lines.
     */
    void add(JSONObject lesson) {
        if (!hasTerms()) return;
        // Aliases belong to one lesson, so those from the previous lesson are dropped before this
        // lesson's vocabulary is read.
        aliases.clear();
        JSONArray vocabulary = lesson.optJSONArray("courseVocabulary");
        for (int index = 0; vocabulary != null && index < vocabulary.length(); index++) {
            JSONObject term = vocabulary.optJSONObject(index);
            if (term == null) continue;
            String english = LessonArchive.fold(term.optString("en"));
            String farsi = LessonArchive.fold(term.optString("fa"));
            if (english.isEmpty() || farsi.isEmpty()) continue;
            for (String query : terms) {
                String alias = "";
                // An English phrase that appears whole in the question and contains the term maps
                // the term to the Persian phrase, and a Persian phrase maps the other way; for
                // example, the question "define cell membrane" with the entry "cell membrane"
                // gives both cell and membrane the Persian alias.
                if (containsPhrase(question, english) && containsPhrase(english, query)) alias = farsi;
                else if (containsPhrase(question, farsi) && containsPhrase(farsi, query)) alias = english;
                if (!alias.isEmpty()) aliases.computeIfAbsent(query, key -> new ArrayList<>()).add(alias);
            }
        }
        JSONArray transcript = lesson.optJSONArray("transcript");
        for (int row = 0; transcript != null && row < transcript.length(); row++) {
            JSONObject line = transcript.optJSONObject(row);
            // Rows flagged for review and rows without a valid start time are skipped, and a
            // skipped row also starts no window.
            if (line == null || line.optBoolean("review")) continue;
            double start = line.optDouble("start", -1);
            if (!LessonEvidence.validTime(start)) continue;
            addHit(lesson, line.optString("text").trim(), start, null);
            // Windows are tried from every row, so a three-row run produces hits starting at each
            // of its rows.
            addWindows(lesson, transcript, row, line);
        }
        // Attachments and document sources go through the same OCR filter and line splitting.
        addAttachments(lesson, lesson.optJSONArray("attachments"));
        addAttachments(lesson, lesson.optJSONArray("documentSources"));
    }

    /** Adds the handout's glossary aliases, hook, section summaries, notes, review and quiz entries as passages. */
    void addHandoutNotes(JSONObject lesson) {
        // Returns early when there are no terms. Unlike add it does not clear aliases, so glossary
        // aliases are appended to whatever aliases are already present.
        if (lesson == null || !hasTerms()) return;
        JSONObject notes = lesson.optJSONObject("notes");
        if (notes == null) return;
        JSONArray glossary = notes.optJSONArray("glossary");
        for (int index = 0; glossary != null && index < glossary.length(); index++) {
            JSONObject term = glossary.optJSONObject(index);
            if (term == null) continue;
            String en = LessonArchive.fold(term.optString("en"));
            String fa = LessonArchive.fold(term.optString("fa"));
            if (en.isEmpty() || fa.isEmpty()) continue;
            for (String query : terms) {
                String alias = "";
                if (containsPhrase(question, en) && containsPhrase(en, query)) alias = fa;
                else if (containsPhrase(question, fa) && containsPhrase(fa, query)) alias = en;
                if (!alias.isEmpty()) aliases.computeIfAbsent(query, key -> new ArrayList<>()).add(alias);
            }
        }
        String hook = notes.optString("sessionHook", "").trim();
        // Handout passages carry start -1, so they get no timestamp bonus in addHit; the hook
        // needs at least 10 characters.
        if (hook.length() >= 10) addHit(lesson, hook, -1, null);
        JSONArray sections = notes.optJSONArray("sections");
        for (int index = 0; sections != null && index < sections.length(); index++) {
            JSONObject section = sections.optJSONObject(index);
            if (section == null) continue;
            String title = section.optString("title", "").trim();
            String summary = section.optString("summary", "").trim();
            if (!summary.isEmpty()) addHit(lesson,
                    title.isEmpty() ? summary : title + ": " + summary, -1, null);
            JSONArray bullets = section.optJSONArray("notes");
            for (int bullet = 0; bullets != null && bullet < bullets.length(); bullet++) {
                JSONObject note = bullets.optJSONObject(bullet);
                String text = note == null ? "" : note.optString("text", "").trim();
                // Bullets shorter than 8 characters are skipped, and bullets also get their
                // section title as a prefix.
                if (text.length() >= 8) addHit(lesson, title.isEmpty() ? text : title + " · " + text, -1, null);
            }
            JSONObject review = section.optJSONObject("review");
            if (review != null && !review.optString("q", "").trim().isEmpty()
                    && !review.optString("a", "").trim().isEmpty()) {
                // The review question and answer are indexed as one passage, so terms from either
                // one can match.
                addHit(lesson, review.optString("q").trim() + " " + review.optString("a").trim(), -1, null);
            }
        }
        JSONArray quiz = notes.optJSONArray("selfQuiz");
        for (int index = 0; quiz != null && index < quiz.length(); index++) {
            JSONObject card = quiz.optJSONObject(index);
            if (card == null) continue;
            String question = card.optString("q", "").trim();
            String answer = card.optString("a", "").trim();
            if (!question.isEmpty() && !answer.isEmpty()) {
                // Quiz cards with an empty question or answer are skipped; the pair is scored
                // together.
                addHit(lesson, question + " " + answer, -1, null);
            }
        }
    }

    /** Builds a deterministic answer from the session notes (formulas, exam points or overview),
     *  or else from the top ranked hits. */
    static JSONArray offlineFallbackAnswer(String question, JSONObject lesson, List<Hit> hits, boolean english) {
        // Takes the first branch that applies: formula notes, then exam notes, then a section
        // overview, then up to three ranked hits. The formula and exam branches fall through to
        // the next branch when they collect nothing.
        JSONArray answers = new JSONArray();
        if (lesson == null) return answers;
        JSONObject notes = lesson.optJSONObject("notes");
        if (notes == null) return answers;
        // A null question is treated as empty.
        String query = LessonArchive.fold(question == null ? "" : question);
        JSONArray sections = notes.optJSONArray("sections");
        try {
            // These are substring tests, so a keyword inside a longer word also triggers its
            // branch.
            boolean formula = query.contains("فرمول") || query.contains("معادله")
                || query.contains("رابطه") || query.contains("formula") || query.contains("equation");
            boolean exam = query.contains("امتحان") || query.contains("مهم")
                || query.contains("تاکید") || query.contains("exam") || query.contains("important");
            boolean overview = query.contains("موضوع") || query.contains("خلاصه")
                || query.contains("سرفصل") || query.contains("کلی")
                || query.contains("درباره") || query.contains("چیست")
                || query.contains("چیه") || query.contains("summary")
                || query.contains("topic") || query.contains("overview");
            if (formula && sections != null) {
                StringBuilder text = new StringBuilder();
                int count = 0;
                // At most 8 formula lines are collected across all sections.
                for (int index = 0; index < sections.length() && count < 8; index++) {
                    JSONObject section = sections.optJSONObject(index);
                    JSONArray rows = section == null ? null : section.optJSONArray("notes");
                    for (int row = 0; rows != null && row < rows.length() && count < 8; row++) {
                        JSONObject note = rows.optJSONObject(row);
                        if (note == null) continue;
                        String kind = note.optString("kind", "");
                        String body = note.optString("text", "").trim();
                        // A note counts as a formula if its kind says so or its text contains a
                        // dollar sign or an equals sign.
                        if (!"formula".equals(kind) && !body.contains("$") && !body.contains("=")) continue;
                        if (text.length() > 0) text.append("\n");
                        text.append("• ").append(section.optString("title", "")).append(": ")
                            .append(LessonText.display(body));
                        count++;
                    }
                }
                if (count > 0) {
                    answers.put(new JSONObject()
                        .put("text", text.toString())
                        .put("section", english ? "Key Formulas" : "فرمول ها و روابط جلسه")
                        .put("sources", new JSONArray()));
                    return answers;
                }
            }
            if (exam && sections != null) {
                StringBuilder text = new StringBuilder();
                int count = 0;
                for (int index = 0; index < sections.length() && count < 8; index++) {
                    JSONObject section = sections.optJSONObject(index);
                    JSONArray rows = section == null ? null : section.optJSONArray("notes");
                    for (int row = 0; rows != null && row < rows.length() && count < 8; row++) {
                        JSONObject note = rows.optJSONObject(row);
                        if (note == null) continue;
                        String kind = note.optString("kind", "");
                        // Exam, emphasis and definition notes all count as exam points.
                        if (!"exam".equals(kind) && !"emphasis".equals(kind)
                            && !"definition".equals(kind)) continue;
                        if (text.length() > 0) text.append("\n");
                        text.append("• ").append(LessonText.display(
                            note.optString("text", "").trim()));
                        count++;
                    }
                }
                if (count > 0) {
                    answers.put(new JSONObject()
                        .put("text", text.toString())
                        .put("section", english ? "High-Yield Exam Points" : "نکات کلیدی و امتحانی جلسه")
                        .put("sources", new JSONArray()));
                    return answers;
                }
            }
            // Once reached with sections present, this branch always returns, so ranked hits are
            // used only when no earlier branch returned.
            if (overview && sections != null && sections.length() > 0) {
                StringBuilder title = new StringBuilder();
                String hook = notes.optString("sessionHook", "").trim();
                if (!hook.isEmpty()) title.append(LessonText.display(hook)).append("\n\n");
                title.append(english ? "Main topics covered:\n" : "سرفصل های اصلی این جلسه:\n");
                for (int index = 0; index < sections.length(); index++) {
                    JSONObject section = sections.optJSONObject(index);
                    if (section == null) continue;
                    String topic = LessonText.display(section.optString("title", "").trim());
                    String summary = LessonText.display(section.optString("summary", "").trim());
                    // Numbering follows array position, so a null section skipped above leaves a
                    // gap in the numbers.
                    title.append(index + 1).append(". ").append(topic);
                    if (!summary.isEmpty()) title.append(": ").append(summary);
                    if (index + 1 < sections.length()) title.append("\n");
                }
                answers.put(new JSONObject()
                    .put("text", title.toString())
                    .put("section", english ? "Session Overview" : "خلاصه و موضوعات جلسه")
                    .put("sources", new JSONArray()));
                return answers;
            }
            if (hits != null && !hits.isEmpty()) {
                // Source numbers are index+1, matching the 1-based numbering that
                // buildGroundedQaPrompt gives the same hit list.
                for (int index = 0; index < Math.min(3, hits.size()); index++) {
                    answers.put(new JSONObject()
                        .put("text", LessonText.display(hits.get(index).text))
                        .put("sources", new JSONArray().put(index + 1)));
                }
                return answers;
            }
        } catch (Exception ignored) {
            return answers;
        }
        return answers;
    }

    /**
     * Splits each attachment's text into lines and scores every line of at least 10 characters on
     * its own, tagged with that attachment.
     */
    private void addAttachments(JSONObject lesson, JSONArray attachments) {
        for (int index = 0; attachments != null && index < attachments.length(); index++) {
            JSONObject attachment = attachments.optJSONObject(index);
            // OCR text is used only once it is flagged as reviewed; text from other sources is
            // always used.
            if (attachment == null
                    || ("ocr".equals(attachment.optString("textSource")) && !attachment.optBoolean("textReviewed")))
                continue;
            for (String line : attachment.optString("text").split("\\r?\\n")) {
                if (line.length() >= 10) addHit(lesson, line, -1, attachment);
            }
        }
    }

    /**
     * A single passage counts as one spoken segment, so it gets no window bonus.
     */
    private void addHit(JSONObject lesson, String text, double start, JSONObject attachment) {
        addHit(lesson, text, start, attachment, 1);
    }

    /**
     * Scores one passage. It folds and stems the words, sums a BM25-style score over the question
     * terms, and rejects the passage if too few terms match or it duplicates a kept hit. Otherwise
     * it adds bonuses and a length penalty and inserts the hit into ranked.
     */
    private void addHit(JSONObject lesson, String text, double start,
            JSONObject attachment, int spokenSegments) {
        String folded = LessonArchive.fold(text);
        String[] words = folded.split(" ");
        int passageLength = Math.max(1, words.length);
        // These counters change before any rejection, so every scanned passage, including windows
        // and rejected ones, shifts the averages used for later passages.
        totalPassagesScanned++;
        totalPassageWords += passageLength;
        Map<String, Integer> frequencies = new HashMap<>(passageLength * 2);
        for (String word : words) {
            if (!word.isEmpty()) {
                String stem = stem(word);
                frequencies.put(stem, frequencies.getOrDefault(stem, 0) + 1);
            }
        }
        Set<String> uniqueWords = new HashSet<>(Arrays.asList(words));
        // The average length never drops below 12 words, which stops short passages from being
        // normalised against a tiny average.
        double avgLength = Math.max(12.0, (double) totalPassageWords / Math.max(1, totalPassagesScanned));
        int matched = 0;
        double weightedTf = 0.0;
        for (String term : terms) {
            String stem = stem(term);
            int termFreq = frequencies.getOrDefault(stem, 0);
            boolean alias = false;
            if (termFreq == 0) {
                // Aliases are checked only when the stem itself is absent, and any number of alias
                // occurrences counts as frequency 1.
                for (String other : aliases.getOrDefault(term, Collections.<String>emptyList())) {
                    if ((" " + folded + " ").contains(" " + other + " ")) {
                        termFreq = 1;
                        alias = true;
                        break;
                    }
                }
            }
            if (termFreq > 0) {
                matched++;
                // The document frequency is increased here, before the acceptance checks, so it
                // counts matching passages scanned so far rather than kept hits.
                int docFreq = termDocFreq.getOrDefault(stem, 0) + 1;
                termDocFreq.put(stem, docFreq);
                // df is the number of scanned passages without the term. For example, 10 scanned
                // with docFreq 1 gives idf = ln(9.5/1.5 + 1) ≈ 2.0, while a term in all 10 gives
                // ln(0.5/10.5 + 1) ≈ 0.05, which is raised to the 0.25 floor below.
                int df = totalPassagesScanned - docFreq;
                double idf = Math.log((df + 0.5) / (docFreq + 0.5) + 1.0);
                double k1 = 1.2; double b = 0.65;
                // With k1 1.2 and b 0.65, a passage of exactly average length gives lengthNorm
                // 1.2, so one occurrence scores 2.2/2.2 = 1.0 times idf; longer passages score
                // less per occurrence.
                double lengthNorm = k1 * ((1 - b) + b * (passageLength / avgLength));
                double termScore = ((termFreq * (k1 + 1)) / (termFreq + lengthNorm)) * Math.max(0.25, idf);
                // An alias match is worth 90% of a direct match.
                weightedTf += termScore * (alias ? .9 : 1);
            }
        }
        // At least half the terms, rounded up, must match, and at least two once there are three
        // or more terms: 1 or 2 terms need 1 match, 3 or 4 need 2, and 5 need 3.
        if (matched < Math.max(1, (terms.size() + 1) / 2)
                || (terms.size() >= 3 && matched < 2)) return;
        // The key joins archive id, folded text and attachment identity with a unit separator, the
        // same form sourceKey builds from a stored hit, so identical text from the same source is
        // kept once.
        String key = lesson.optString("archiveId") + "\u001f" + folded
                + "\u001f" + attachmentKey(attachment);
        for (Hit existing : ranked) {
            if (sourceKey(existing).equals(key)) return;
        }
        // The base score is the matched fraction plus 0.22 times the mean term score; for example,
        // 2 of 2 terms each scoring 1.0 give 1.0 + 0.22 = 1.22.
        double score = matched / Math.max(1.0, terms.size())
                + (weightedTf / Math.max(1, terms.size())) * .22;
        // Bonuses are 0.14 when the terms appear in question order, 0.025 per extra joined row
        // (0.05 for three rows), and 0.04 for a valid start time.
        if (hasOrderedPhrase(folded)) score += .14;
        score += Math.max(0, spokenSegments - 1) * .025;
        if (LessonEvidence.validTime(start)) score += .04;
        // Each distinct word costs 0.0012, capped at 120 words (0.144), so among similar matches
        // the shorter passage wins.
        score -= Math.min(120, uniqueWords.size()) * .0012;
        Hit hit = new Hit(lesson, text, start, score, attachment);
        // When the list is full, a hit that does not beat the fifth score is dropped; on equal
        // scores the earlier hit stays.
        if (ranked.size() == LIMIT && ranked.get(LIMIT - 1).score >= hit.score) return;
        ranked.add(hit);
        ranked.sort(Comparator.comparingDouble((Hit value) -> value.score).reversed());
        // After the sort the list holds at most six hits, and removing index LIMIT drops the
        // lowest one.
        if (ranked.size() > LIMIT) ranked.remove(LIMIT);
    }

    /**
     * Formats seconds as minutes and seconds, dropping fractions: 125.7 gives "02:05". Minutes are
     * not wrapped into hours, so 3725 gives "62:05", and an invalid time gives an empty string.
     */
    static String formatTimestamp(double seconds) {
        if (!LessonEvidence.validTime(seconds)) return "";
        int whole = (int) Math.floor(seconds);
        return String.format(Locale.US, "%02d:%02d", whole / 60, whole % 60);
    }

    /**
     * Builds a prompt asking a model for JSON answers that cite the numbered hits. citeMarkers
     * selects English rules with inline timestamps; otherwise the rules are in Persian and also
     * forbid the zero-width non-joiner.
     */
    static String buildGroundedQaPrompt(String question, List<Hit> hits, JSONObject lesson, boolean citeMarkers) {
        StringBuilder prompt = new StringBuilder();
        LessonDetails details = lesson == null ? null : LessonDetails.from(lesson);
        if (citeMarkers) {
            prompt.append("Answer the student's question STRICTLY grounded in the numbered class evidence below.\n");
            if (details != null) prompt.append("Course: ").append(details.title())
                    .append(" | Session: ").append(details.session).append("\n");
            prompt.append("RULES:\n")
                  .append("1. Cite exact source numbers in sources[] and include inline timestamps like [04:15] when available.\n")
                  .append("2. If the class evidence does NOT answer the question, state clearly in 'text' that it was not covered in this session, and optionally place general textbook help in a separate item with origin='supplement'.\n")
                  .append("3. Return ONLY JSON: {\"answers\":[{\"text\":\"...\",\"sources\":[1],\"origin\":\"source|supplement\"}]}.\n");
        } else {
            prompt.append("به پرسش دانشجو صرفاً با تکیه بر شواهد شماره گذاری شده کلاس پاسخ بده.\n");
            if (details != null) prompt.append("درس: ").append(details.title())
                    .append(" | جلسه: ").append(details.session).append("\n");
            prompt.append("قوانین:\n")
                  .append("1. در هر بند شماره منبع را در sources[] و زمان دقیق [MM:SS] یا شماره اسلاید را در متن بیاور.\n")
                  .append("2. اگر پاسخ در شواهد کلاس نیست، صریح بگو در این جلسه بیان نشده است و فقط در صورت نیاز توضیح تکمیلی را در بند جداگانه با origin='supplement' بنویس.\n")
                  .append("3. مطلقا نیم فاصله (ZWNJ) ننویس. فقط JSON برگردان: {\"answers\":[{\"text\":\"...\",\"sources\":[1],\"origin\":\"source|supplement\"}]}.\n");
        }
        prompt.append("\nQuestion: ").append(question == null ? "" : question.trim()).append("\n\nEvidence:\n");
        for (int index = 0; hits != null && index < hits.size(); index++) {
            Hit hit = hits.get(index);
            // Each evidence line is labelled with its timestamp when the start is valid, otherwise
            // with a page/slide number when the attachment has a positive page, and otherwise with
            // a generic handout label.
            String label = LessonEvidence.validTime(hit.start)
                ? "[" + formatTimestamp(hit.start) + "]"
                : (hit.attachment != null && hit.attachment.optInt("page", -1) > 0
                    ? "[صفحه/اسلاید " + hit.attachment.optInt("page") + "]" : "[جزوه]");
            // Numbering starts at 1 in list order, which parseGroundedQaResponse and
            // offlineFallbackAnswer rely on when mapping source numbers back to hits.
            prompt.append(index + 1).append(". ").append(label).append(" ")
                    .append(hit.text).append("\n");
        }
        return prompt.toString();
    }

    /**
     * Reads the model's answers array, dropping entries whose cleaned text is empty and source
     * numbers outside 1..hits.size(); any origin other than supplement becomes source.
     */
    static JSONArray parseGroundedQaResponse(String output, List<Hit> hits) {
        JSONArray answers = new JSONArray();
        int sourceCount = hits == null ? 0 : hits.size();
        try {
            JSONArray source = LectureBrainEngine.parseFlexibleJsonObject(output).optJSONArray("answers");
            for (int index = 0; source != null && index < source.length(); index++) {
                JSONObject answer = source.optJSONObject(index);
                if (answer == null) continue;
                String text = LectureBrainEngine.clean(answer.optString("text", ""));
                if (text.isEmpty()) continue;
                JSONArray validSources = new JSONArray();
                JSONArray rawSources = answer.optJSONArray("sources");
                for (int sourceIndex = 0; rawSources != null && sourceIndex < rawSources.length(); sourceIndex++) {
                    int value = rawSources.optInt(sourceIndex, -1);
                    // For example, with 3 hits the sources [0, 2, 5] become [2]; non-numeric
                    // entries read as -1 and are dropped as well.
                    if (value >= 1 && value <= sourceCount) validSources.put(value);
                }
                String origin = "supplement".equals(answer.optString("origin")) ? "supplement" : "source";
                answers.put(new JSONObject().put("text", text)
                        .put("sources", validSources).put("origin", origin));
            }
        } catch (Exception ignored) {
            // Malformed model output yields whatever answers were parsed so far.
        }
        return answers;
    }

    /**
     * A new list, so adding to or reordering it does not affect ranked.
     */
    List<Hit> results() { return new ArrayList<>(ranked); }

    private static boolean matches(Set<String> words, String term) {
        String stem = stem(term);
        for (String word : words) if (stem.equals(stem(word))) return true;
        return false;
    }

    /**
     * Extends the passage at row with the next row and then the next two rows, adding a hit for
     * each size. Extension stops at the first row that is missing or under review, has an invalid
     * time, starts before the previous row ends or more than 2.5 seconds after it, has a different
     * non-empty speaker, is empty, or would push the text past 720 characters.
     */
    private void addWindows(JSONObject lesson, JSONArray transcript, int row, JSONObject first) {
        StringBuilder joined = new StringBuilder(first.optString("text").trim());
        // The window keeps the first row's start time, so its hit points to where the run begins.
        double start = first.optDouble("start", -1);
        double previousEnd = first.optDouble("end", -1);
        String speaker = first.optString("speaker");
        for (int segments = 2; segments <= 3; segments++) {
            int nextRow = row + segments - 1;
            if (nextRow >= transcript.length()) break;
            JSONObject next = transcript.optJSONObject(nextRow);
            if (next == null || next.optBoolean("review")) break;
            double nextStart = next.optDouble("start", -1);
            double nextEnd = next.optDouble("end", -1);
            String nextSpeaker = next.optString("speaker");
            if (!LessonEvidence.validTime(nextStart) || !LessonEvidence.validTime(nextEnd)
                    || nextStart < previousEnd || nextStart - previousEnd > 2.5
                    || (!speaker.isEmpty() && !nextSpeaker.isEmpty() && !speaker.equals(nextSpeaker)))
                break;
            String nextText = next.optString("text").trim();
            if (nextText.isEmpty() || joined.length() + nextText.length() > 720) break;
            joined.append(' ').append(nextText); previousEnd = nextEnd;
            // segments is 2 or 3 here, which earns the window bonus in addHit.
            addHit(lesson, joined.toString(), start, null, segments);
        }
    }

    /**
     * Checks that the terms occur in question order by scanning forward with one cursor; for
     * example, the terms cell and wall match "the cell has a wall" but not "wall of the cell".
     */
    private boolean hasOrderedPhrase(String folded) {
        if (terms.size() < 2) return false;
        String[] words = folded.split(" ");
        int cursor = 0;
        for (String term : terms) {
            boolean found = false;
            while (cursor < words.length) {
                if (stem(words[cursor++]).equals(stem(term))) { found = true; break; }
            }
            if (!found) return false;
        }
        return true;
    }

    /**
     * Must build the same key as addHit does, or duplicate detection fails.
     */
    private static String sourceKey(Hit hit) {
        return hit.sourceId + "\u001f" + LessonArchive.fold(hit.text)
            + "\u001f" + attachmentKey(hit.attachment);
    }

    /**
     * All transcript hits share the key "audio"; attachment hits use file (or name when file is
     * absent) plus page, which is -1 when there is no page.
     */
    private static String attachmentKey(JSONObject attachment) {
        return attachment == null ? "audio" : "page:"
            + attachment.optString("file", attachment.optString("name"))
            + "\u001f" + attachment.optInt("page", -1);
    }

    /**
     * Lower-cases the word, folds four Arabic-script letter variants to one form each, then strips
     * at most one suffix: studies becomes study, stopped becomes stop, boxes becomes box and cats
     * becomes cat, and Persian plural and comparative endings are removed.
     */
    static String stem(String value) {
        String word = value.toLowerCase(Locale.ROOT).replace('\u064a', '\u06cc').replace('\u0643', '\u06a9')
                .replace('\u0629', '\u0647').replace('\u0622', '\u0627');
        if (word.length() > 5 && word.endsWith("ies")) return word.substring(0, word.length() - 3) + "y";
        if (word.length() > 5 && (word.endsWith("ing") || word.endsWith("ed"))) {
            word = word.substring(0, word.length() - (word.endsWith("ing") ? 3 : 2));
            // A doubled final letter left by the cut is reduced, so "running" becomes "run".
            return word.length() > 2 && word.charAt(word.length() - 1) == word.charAt(word.length() - 2)
                    ? word.substring(0, word.length() - 1) : word;
        }
        String[] suffixes = {"های","ترین","شان","مان","تان","ها","تر","ان","ات","اش"};
        // Suffixes are tried in array order, and the stem must keep more than two characters, so
        // the longer endings listed first win over their shorter forms.
        for (String suffix : suffixes)
            if (word.length() > suffix.length() + 2 && word.endsWith(suffix))
                return word.substring(0, word.length() - suffix.length());
        if (word.length() > 4 && word.endsWith("es")) {
            String stem = word.substring(0, word.length() - 2);
            // "es" is removed only after s, x, z, ch, sh or o; otherwise the trailing-s rule below
            // keeps the e, so "notes" becomes "note".
            if (stem.endsWith("s") || stem.endsWith("x") || stem.endsWith("z")
                    || stem.endsWith("ch") || stem.endsWith("sh") || stem.endsWith("o")) return stem;
        }
        if (word.length() > 3 && word.endsWith("s")) return word.substring(0, word.length() - 1);
        return word;
    }

    /**
     * One ranked passage with its source, timing and evidence identifiers; every field is set
     * once, in the constructor.
     */
    static final class Hit {
        final String sourceId;
        final String course;
        final String session;
        final String text;
        final String audioUri;
        final double start;
        final double score;
        final JSONObject attachment;
        final JSONArray evidenceIds;
        final String evidenceId;
        final double end;

        /**
         * Derives course, session, evidence ids and end time from the lesson. evidenceId hashes
         * source, audio, start, text and attachment JSON together, so the same passage from the
         * same source gets the same hash.
         */
        Hit(JSONObject lesson, String text, double start, double score, JSONObject attachment) {
            LessonDetails details = LessonDetails.from(lesson);
            sourceId = lesson.optString("archiveId"); course = details.title();
            session = details.session;   this.text = text; audioUri = lesson.optString("audioUri");
            this.start = start; this.score = score; this.attachment = attachment;
            evidenceIds = KnowledgeSnapshot.evidenceIds(lesson, text,
                    start, attachment);
            evidenceId = KnowledgeSnapshot.hash(sourceId + "|" + audioUri + "|"
                    + start + "|" + text + "|"
                    + (attachment == null ? "" : attachment.toString()));
            end = endOf(lesson, text, start, attachment);
        }

        /**
         * Only transcript hits with a valid start get an end: the latest valid end after start
         * among the rows that KnowledgeSnapshot.passageRows returns, or -1 when none qualifies.
         */
        private static double endOf(JSONObject lesson, String text, double start,
                JSONObject attachment) {
            if (attachment != null || !LessonEvidence.validTime(start)) return -1;
            JSONArray transcript = lesson.optJSONArray("transcript");
            double end = -1;
            for (int row : KnowledgeSnapshot.passageRows(lesson, text, start)) {
                double value = transcript.optJSONObject(row).optDouble("end", -1);
                if (value > start && LessonEvidence.validTime(value))
                    end = Math.max(end, value);
            }
            return end;
        }
    }
}
