/*
 * Cleans speech-recognition transcripts and enriches a structured lesson JSON with keywords, a
 * glossary, comparison tables and diagrams. repairTranscript builds an English and a Persian
 * replacement map from the glossary and built-in fixes, then rewrites each segment's text and
 * keeps the first raw text. enrich copies the lesson and merges related sections through
 * mergeAdjacentSections. It then harvests "Persian (English)" pairs from notes, transcript terms
 * and the summary table into per-section keywords and one lesson-wide glossary. The glossary cap
 * of 12 and the normalized key set are shared by every section and the summary-table pass, so
 * earlier sections claim terms first.
 */
package ir.jalderex.cornellnotes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LessonSynthesizer {
    /**
     * Group 1 is a run that starts with an Arabic-block letter and may hold up to 32 more such
     * letters, zero-width non-joiners or spaces. Group 2 is a Latin term in parentheses that
     * starts with a letter. Because group 1 is greedy and allows spaces, it can swallow preceding
     * words, which is why callers strip leading connectives and reject captures longer than four
     * words.
     */
    private static final Pattern BILINGUAL_TERM = Pattern
            .compile("([\\u0600-\\u06ff][\\u0600-\\u06ff\\u200c ]{1,32})\\s*\\(([A-Za-z][A-Za-z0-9 ./+-]{1,40})\\)");

    /** Persian tokens rejected as the FA side of a scraped glossary row. */
    private static final Set<String> BAD_SCRAPED_FA_GLOSSARY = new LinkedHashSet<>(Arrays.asList(
            "اول", "دوم", "سوم", "چهارم", "پنجم", "نخست", "بعدی", "قبلی", "کاهش", "افزایش",
            "تغییر", "تفاوت", "نقره", "طلا", "آهن", "مس", "روی", "نانو", "شکل", "روش",
            "حالت", "مثال", "نوع", "سطح", "فاز", "ماده", "بخش", "مورد", "سیستم",
            "تولید", "تشکیل", "اثر", "نکته", "توضیح", "ویژگی", "ساختار", "مقدار",
            "اندازه", "مراحل", "فرایند", "فرآیند", "اصلی", "نهایی"));

    /**
     * Static utility; never instantiated.
     */
    private LessonSynthesizer() {
    }

    /**
     * Returns null for a null transcript; otherwise always returns a new array of copied segments,
     * so the caller's array and objects are never modified. A glossary entry feeds the English map
     * through "en" and the Persian map through "fa".
     */
    static JSONArray repairTranscript(JSONArray transcript, JSONArray glossary) throws JSONException {
        if (transcript == null) {
            return null;
        }
        // Keys are lowercase forms and values are the glossary spelling; insertion order is
        // glossary order, and a repeated key keeps its first position but takes the last spelling.
        Map<String, String> english = new LinkedHashMap<>();
        Map<String, String> persian = new LinkedHashMap<>();
        if (glossary != null) {
            for (int i = 0; i < glossary.length(); i++) {
                JSONObject item = glossary.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                String en = item.optString("en").trim();
                // Terms under three characters are skipped, so very short Latin tokens are never
                // re-cased.
                if (en.length() >= 3) {
                    english.put(en.toLowerCase(Locale.ROOT), en);
                }
                String fa = item.optString("fa").trim();
                // Only FA terms containing a zero-width non-joiner produce an entry. The key is
                // the same term with plain spaces, so a transcript that split the term into two
                // words gets the joined form back. These go in before the built-ins, and the
                // built-ins use putIfAbsent, so a colliding glossary entry wins.
                if (fa.contains("\u200c")) {
                    persian.put(fa.replace("\u200c", " "), fa);
                }
            }
        }
        // Built-in fixes for split or misheard Persian terms
        persian.putIfAbsent("نانو مواد", "نانومواد");
        persian.putIfAbsent("نانو ذرات", "نانوذرات");
        persian.putIfAbsent("نانوافتاد", "نانوذرات");
        persian.putIfAbsent("نانو کامپوزیت", "نانوکامپوزیت");
        persian.putIfAbsent("نانو لوله", "نانولوله");
        persian.putIfAbsent("سونو شیمی", "سونوشیمی");
        persian.putIfAbsent("کروماتو گرافی", "کروماتوگرافی");
        persian.putIfAbsent("الکترو مغناطیس", "الکترومغناطیس");
        persian.putIfAbsent("الکترو شیمی", "الکتروشیمی");
        persian.putIfAbsent("میکرو سکوپ", "میکروسکوپ");
        persian.putIfAbsent("طیف سنجی", "طیف سنجی");
        persian.putIfAbsent("نیمه رسانا", "نیمه رسانا");
        persian.putIfAbsent("بیو شیمی", "بیوشیمی");
        persian.putIfAbsent("ترمو دینامیک", "ترمودینامیک");
        persian.putIfAbsent("الگو ریتم", "الگوریتم");
        persian.putIfAbsent("پاتو فیزیولوژی", "پاتوفیزیولوژی");
        persian.putIfAbsent("فارماکو لوژی", "فارماکولوژی");
        persian.putIfAbsent("فارماکو کینتیک", "فارماکوکینتیک");
        persian.putIfAbsent("فارماکو دینامیک", "فارماکودینامیک");
        persian.putIfAbsent("میکرو بیولوژی", "میکروبیولوژی");
        persian.putIfAbsent("ایمونو لوژی", "ایمونولوژی");
        persian.putIfAbsent("هیدرو دینامیک", "هیدرودینامیک");
        persian.putIfAbsent("آئرو دینامیک", "آئرودینامیک");
        persian.putIfAbsent("اقتصاد سنجی", "اقتصادسنجی");
        persian.putIfAbsent("ژئو تکنیک", "ژئوتکنیک");
        persian.putIfAbsent("آپو پتوز", "آپوپتوز");
        persian.putIfAbsent("متا بولیسم", "متابولیسم");
        // Discipline-specific repairs are added to the same map here, after the prefix fixes and
        // before the misheard-word fixes below; because those later lines use putIfAbsent, a key
        // already present keeps its existing value.
        VoiceDomainMatcher.addAllDisciplineTranscriptRepairs(persian);
        persian.putIfAbsent("اطوم", "اتم");
        persian.putIfAbsent("مرکول", "مولکول");
        persian.putIfAbsent("تراسای انرژی", "ترازهای انرژی");
        persian.putIfAbsent("ترازای انرژی", "ترازهای انرژی");
        persian.putIfAbsent("ترازی انرژی", "ترازهای انرژی");
        persian.putIfAbsent("بزرگ برند", "بزرگ ترند");
        persian.putIfAbsent("اتم ها", "اتم ها");
        persian.putIfAbsent("مولکول ها", "مولکول ها");
        persian.putIfAbsent("الکترون ها", "الکترون ها");
        persian.putIfAbsent("هوباب", "حباب");
        persian.putIfAbsent("غباب", "حباب");
        persian.putIfAbsent("هباب", "حباب");
        persian.putIfAbsent("فاز مایه", "فاز مایع");
        persian.putIfAbsent("فضای مایه", "فضای مایع");
        persian.putIfAbsent("مایه و حباب", "مایع و حباب");
        persian.putIfAbsent("فاز جامع", "فاز جامد");
        persian.putIfAbsent("فاز همگل", "فاز همگن");
        persian.putIfAbsent("فاز همگه", "فاز همگن");
        persian.putIfAbsent("فاز ناهمگل", "فاز ناهمگن");
        persian.putIfAbsent("فاز ناهمگه", "فاز ناهمگن");
        persian.putIfAbsent("واکنش های ناهمگل", "واکنش های ناهمگن");
        persian.putIfAbsent("فراسپز", "فراصوت");
        persian.putIfAbsent("فراساد", "فراصوت");
        persian.putIfAbsent("فراکوند", "فراصوت");
        persian.putIfAbsent("فراسط", "فراصوت");
        persian.putIfAbsent("سونوشینی", "سونوشیمی");
        persian.putIfAbsent("سونوشین", "سونوشیمی");
        persian.putIfAbsent("تونشیمی", "سونوشیمی");
        persian.putIfAbsent("آتمایشگاه", "آزمایشگاه");
        // Order matters: the full phrase is inserted before its bare-prefix key on the next line,
        // so it is replaced first, and the shorter key then no longer matches that spot.
        persian.putIfAbsent("فائد مایع", "فاز مایع");
        // The trailing space makes this key match only when another word follows.
        persian.putIfAbsent("فائد ", "فاز ");
        persian.putIfAbsent("تروکن", "سونوشیمی");
        persian.putIfAbsent("هواق ها", "حباب ها");
        persian.putIfAbsent("بازه فرنایت", "بازده فرآیند");
        persian.putIfAbsent("فنتون یا لایک", "فنتون لایک");
        persian.putIfAbsent("روش های شیبی", "روش های شیمی");
        persian.putIfAbsent("از لر انرژی", "از انرژی");
        if (english.isEmpty() && persian.isEmpty()) {
            return transcript;
        }
        JSONArray fixed = new JSONArray();
        for (int i = 0; i < transcript.length(); i++) {
            // Round-tripping through toString makes an independent copy; a non-object element
            // makes getJSONObject throw JSONException.
            JSONObject segment = new JSONObject(transcript.getJSONObject(i).toString());
            String original = segment.optString("text");
            String text = original;
            // Case-insensitive, whole-word replacement: the lookarounds reject a neighbouring
            // letter or digit, the key is quoted so regex characters are literal, and
            // quoteReplacement keeps any $ or \ in the spelling literal. Example: with glossary en
            // "Fenton", "fenton reaction" becomes "Fenton reaction", but "fentonx" is untouched.
            // Each entry runs on the output of the previous one.
            for (Map.Entry<String, String> item : english.entrySet()) {
                text = text.replaceAll(
                        "(?i)(?<![A-Za-z0-9])" + Pattern.quote(item.getKey()) + "(?![A-Za-z0-9])",
                        Matcher.quoteReplacement(item.getValue()));
            }
            // Persian replacements are plain substring replacements with no word boundaries,
            // applied in map order on the already-changed text, so an earlier entry can create or
            // remove a match for a later one.
            for (Map.Entry<String, String> item : persian.entrySet()) {
                if (text.contains(item.getKey())) {
                    text = text.replace(item.getKey(), item.getValue());
                }
            }
            // originalText is written only on the first change, so repeated repair passes keep the
            // very first raw text, not an intermediate one.
            if (!text.equals(original)) {
                if (!segment.has("originalText")) {
                    segment.put("originalText", original);
                }
                segment.put("text", text);
            }
            fixed.put(segment);
        }
        return fixed;
    }

    /**
     * Returns null for a null lesson; otherwise it works on a copy. A lesson with no sections is
     * returned as that copy with no glossary, verification or figure pass. Any language other than
     * "en" gets Persian labels.
     */
    static JSONObject enrich(JSONObject lesson, JSONArray transcript) throws JSONException {
        if (lesson == null) {
            return null;
        }
        JSONObject result = new JSONObject(lesson.toString());
        boolean english = "en".equals(result.optString("language"));
        JSONArray sectionsIn = result.optJSONArray("sections");
        if (sectionsIn == null || sectionsIn.length() == 0) {
            return result;
        }
        // Merging happens first so keyword and table harvesting sees the combined notes of each
        // merged section.
        JSONArray sections = mergeAdjacentSections(sectionsIn);
        result.put("sections", sections);
        JSONArray glossary = result.optJSONArray("glossary");
        if (glossary == null) {
            glossary = new JSONArray();
        }
        // Normalized keys of glossary entries with a non-blank "en"; this set is updated on every
        // addition so duplicates are caught across sections and the summary table.
        Set<String> glossaryKeys = new LinkedHashSet<>();
        for (int i = 0; i < glossary.length(); i++) {
            JSONObject g = glossary.optJSONObject(i);
            if (g != null && !g.optString("en").trim().isEmpty()) {
                glossaryKeys.add(normalizeEnGlossaryKey(g.optString("en")));
            }
        }

        for (int s = 0; s < sections.length(); s++) {
            JSONObject section = sections.getJSONObject(s);
            JSONArray notes = section.optJSONArray("notes");
            if (notes == null) {
                continue;
            }
            // Existing keywords come first in their order; new ones are added only while the set
            // holds fewer than 6, and existing keywords beyond 6 are kept.
            Set<String> keywords = new LinkedHashSet<>();
            JSONArray existingKeywords = section.optJSONArray("keywords");
            for (int i = 0; existingKeywords != null && i < existingKeywords.length(); i++) {
                String value = existingKeywords.optString(i).trim();
                if (!value.isEmpty()) {
                    keywords.add(value);
                }
            }
            // All note texts joined with leading spaces; used below to decide which transcript
            // terms belong to this section.
            StringBuilder noteText = new StringBuilder();
            JSONArray comparisonRows = new JSONArray();
            for (int i = 0; i < notes.length(); i++) {
                JSONObject note = notes.getJSONObject(i);
                String text = note.optString("text");
                noteText.append(' ').append(text);
                Matcher matcher = BILINGUAL_TERM.matcher(text);
                while (matcher.find()) {
                    // Strips leading punctuation, then up to two leading connective or category
                    // words in two passes, then punctuation again. Example: a capture of
                    // connective + category word + term loses both leading words and leaves only
                    // the term.
                    String fa = matcher.group(1).trim()
                            .replaceFirst("^[،؛:.,\\-\\s]+", "")
                            .replaceFirst("^(و|یا|که|در|از|به|با|برای|برخلاف|شامل|روش|تکنیک|پدیده|عملیات|مانند|از جمله|مبحث)\\s+",
                                    "")
                            .replaceFirst("^(و|یا|که|در|از|به|با|برای|برخلاف|شامل|روش|تکنیک|پدیده|مبحث)\\s+",
                                    "")
                            .replaceFirst("^[،؛:.,\\-\\s]+", "")
                            .trim();
                    String en = matcher.group(2).trim();
                    // Rejects FA shorter than two characters or longer than four words, and EN
                    // shorter than two characters; such matches add neither keywords nor glossary
                    // rows.
                    if (fa.length() < 2 || fa.split("\\s+").length > 4 || en.length() < 2) {
                        continue;
                    }
                    // The containment check is substring-based: "phase" is skipped when "Liquid
                    // phase" is already a keyword.
                    if (keywords.size() < 6 && !containsIgnoreCaseTerm(keywords, en)) {
                        keywords.add(en);
                    }
                    // Lesson-wide cap of 12 entries; the pair must also pass the FA stop-list and
                    // EN shape checks and not overlap an existing normalized key.
                    if (glossary.length() < 12 && isValidScrapedGlossaryPair(fa, en)
                            && !glossaryAlreadyCovers(glossaryKeys, en)) {
                        glossaryKeys.add(normalizeEnGlossaryKey(en));
                        glossary.put(new JSONObject().put("fa", fa).put("en", en));
                    }
                }
                // A comparison note splits at its first colon if that colon sits at index 1 to 55.
                // Example: "Homogeneous: single phase" gives the row ["Homogeneous", "single
                // phase"]. A colon at index 0 or after 55, or an empty side, yields no row.
                if ("comparison".equals(note.optString("kind"))) {
                    int split = text.indexOf(':');
                    if (split > 0 && split <= 55) {
                        String left = text.substring(0, split).trim();
                        String right = text.substring(split + 1).trim();
                        if (!left.isEmpty() && !right.isEmpty()) {
                            comparisonRows.put(new JSONArray().put(left).put(right));
                        }
                    }
                }
            }

            // Each transcript item here is an en/fa term pair. It counts for this section when the
            // folded note text contains either folded side. Keywords from this path dedupe only on
            // exact text, not case-insensitively as above.
            if (transcript != null) {
                String combined = LessonArchive.fold(noteText.toString());
                for (int i = 0; i < transcript.length(); i++) {
                    JSONObject item = transcript.optJSONObject(i);
                    if (item == null) {
                        continue;
                    }
                    String en = item.optString("en").trim();
                    String fa = item.optString("fa").trim();
                    if (en.isEmpty() || fa.isEmpty()) {
                        continue;
                    }
                    if (!combined.contains(LessonArchive.fold(en))
                            && !combined.contains(LessonArchive.fold(fa))) {
                        continue;
                    }
                    if (keywords.size() < 6) {
                        keywords.add(en);
                    }
                    if (glossary.length() < 12 && isValidScrapedGlossaryPair(fa, en)
                            && !glossaryAlreadyCovers(glossaryKeys, en)) {
                        glossaryKeys.add(normalizeEnGlossaryKey(en));
                        glossary.put(new JSONObject().put("fa", fa).put("en", en));
                    }
                }
            }
            // Keywords are written only when at least one exists, so a section with none keeps
            // whatever it had.
            if (!keywords.isEmpty()) {
                JSONArray values = new JSONArray();
                for (String keyword : keywords) {
                    values.put(keyword);
                }
                section.put("keywords", values);
            }
            // A table is built only from three or more comparison rows and only when the section
            // has no tables, so authored tables are never replaced.
            if (comparisonRows.length() >= 3
                    && (section.optJSONArray("tables") == null || section.optJSONArray("tables").length() == 0)) {
                section.put("tables", new JSONArray().put(new JSONObject()
                        .put("title", english ? "Comparison summary" : "جدول مقایسه بخش")
                        .put("headers", new JSONArray()
                                .put(english ? "Item" : "مورد")
                                .put(english ? "Explanation" : "توضیح"))
                        .put("rows", comparisonRows)));
            }
            // Order of diagram sources: spec synthesis, then voice cues, and the auto builder only
            // as a fallback when the section still has no diagrams.
            SchematicDiagramEngine.synthesizeFromSpecs(section);
            VoiceDomainMatcher.enrichSectionFromVoiceCues(section, english);
            JSONArray diagrams = section.optJSONArray("diagrams");
            if (diagrams == null || diagrams.length() == 0) {
                JSONObject autoDiagram = AutoDiagramBuilder.buildForSection(section, english);
                if (autoDiagram != null) {
                    section.put("diagrams", new JSONArray().put(autoDiagram));
                }
            }
        }

        // Runs after all sections and stops as soon as the glossary reaches 12. Only leading
        // punctuation is stripped here; connective words are not. The same length and word limits
        // and the same validity and overlap checks apply.
        JSONObject table = result.optJSONObject("summaryTable");
        if (table != null && glossary.length() < 12) {
            JSONArray rows = table.optJSONArray("rows");
            for (int i = 0; rows != null && i < rows.length() && glossary.length() < 12; i++) {
                JSONArray row = rows.optJSONArray(i);
                for (int cell = 0; row != null && cell < row.length() && glossary.length() < 12; cell++) {
                    Matcher matcher = BILINGUAL_TERM.matcher(row.optString(cell, ""));
                    while (matcher.find() && glossary.length() < 12) {
                        String fa = matcher.group(1).trim().replaceFirst("^[،؛:.,\\-\\s]+", "").trim();
                        String en = matcher.group(2).trim();
                        if (fa.length() >= 2 && fa.split("\\s+").length <= 4 && en.length() >= 2
                                && isValidScrapedGlossaryPair(fa, en) && !glossaryAlreadyCovers(glossaryKeys, en)) {
                            glossaryKeys.add(normalizeEnGlossaryKey(en));
                            glossary.put(new JSONObject().put("fa", fa).put("en", en));
                        }
                    }
                }
            }
        }
        // The glossary is stored even if it was created here. Verification and figure renumbering
        // then see the full result, with renumbering last.
        result.put("glossary", glossary);
        ScientificVerifier.verifyAndHealNotes(result);
        LectureBrainEngine.renumberFiguresGlobally(result, english);
        return result;
    }

    static boolean isValidScrapedGlossaryPair(String fa, String en) {
        if (fa == null || en == null) {
            return false;
        }
        String persian = LectureBrainEngine.clean(fa);
        String latin = en.trim();
        if (persian.length() < 3 || latin.length() < 2) {
            return false;
        }
        if (latin.endsWith("-") || latin.startsWith("-") || latin.matches("(?i)(I|II|III|IV|V|VI|VII|VIII|IX|X)")) {
            return false;
        }
        return !BAD_SCRAPED_FA_GLOSSARY.contains(persian);
    }

    /**
     * Lowercases, turns each run of non-alphanumerics into one space, and drops a trailing "s"
     * when the key is longer than four characters and does not end in "ss", "is" or "us".
     * Examples: "Nano-Particles" gives "nano particle"; "Analysis" and "gas" stay as they are.
     * Null gives "".
     */
    static String normalizeEnGlossaryKey(String value) {
        if (value == null) {
            return "";
        }
        String key = value.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim();
        if (key.endsWith("s") && key.length() > 4
                && !key.endsWith("ss") && !key.endsWith("is") && !key.endsWith("us")) {
            key = key.substring(0, key.length() - 1);
        }
        return key;
    }

    /**
     * An empty key counts as covered, so a symbol-only English term is never added. Beyond exact
     * matches, a short key of 2 to 6 characters counts as covered when it appears as a whole word
     * inside an existing key, or when an existing short key appears as a word inside it. Example:
     * existing "sem" covers "SEM image", but "ultrasound" does not cover "ultrasound bath", since
     * neither is six characters or fewer.
     */
    static boolean glossaryAlreadyCovers(Set<String> glossaryKeys, String en) {
        String key = normalizeEnGlossaryKey(en);
        if (key.isEmpty() || glossaryKeys.contains(key)) {
            return true;
        }
        for (String existing : glossaryKeys) {
            if (existing.equals(key)) {
                return true;
            }
            if (key.length() >= 2 && key.length() <= 6 && (' ' + existing + ' ').contains(' ' + key + ' ')) {
                return true;
            }
            if (existing.length() >= 2 && existing.length() <= 6 && (' ' + key + ' ').contains(' ' + existing + ' ')) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any existing value contains the candidate as a case-insensitive substring, not
     * only as a whole word.
     */
    private static boolean containsIgnoreCaseTerm(Set<String> values, String candidate) {
        String key = candidate.toLowerCase(Locale.ROOT);
        for (String value : values) {
            if (value.toLowerCase(Locale.ROOT).contains(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each incoming section is copied. It joins the nearest earlier merged section that allows
     * merging and shares its topic. Otherwise, a single-main-note section may join the immediately
     * previous section if that one has at most five main notes and shares a title word; anything
     * else is appended. Every section's notes are reordered at the end.
     */
    static JSONArray mergeAdjacentSections(JSONArray sectionsIn) throws JSONException {
        JSONArray merged = new JSONArray();
        for (int i = 0; i < sectionsIn.length(); i++) {
            JSONObject incoming = new JSONObject(sectionsIn.getJSONObject(i).toString());
            int targetIndex = -1;
            for (int j = merged.length() - 1; j >= 0; j--) {
                JSONObject candidate = merged.getJSONObject(j);
                if (!canMergeSources(candidate, incoming)) {
                    continue;
                }
                if (sameTopic(candidate, incoming)) {
                    targetIndex = j;
                    break;
                }
            }

            if (targetIndex < 0 && merged.length() > 0 && countMainNotes(incoming) == 1) {
                JSONObject candidate = merged.getJSONObject(merged.length() - 1);
                if (canMergeSources(candidate, incoming) && candidate.optJSONArray("notes") != null
                        && countMainNotes(candidate) <= 5
                        && sharesTitleWord(candidate.optString("title"), incoming.optString("title"))) {
                    targetIndex = merged.length() - 1;
                }
            }
            if (targetIndex < 0) {
                merged.put(incoming);
                continue;
            }
            JSONObject target = merged.getJSONObject(targetIndex);
            // The target's review wins; the incoming review is used only when the target has none.
            if (target.optJSONObject("review") == null && incoming.optJSONObject("review") != null) {
                target.put("review", incoming.getJSONObject("review"));
            }
            // Merged sections must carry "notes" and "questions" arrays; getJSONArray throws
            // JSONException if either is missing.
            JSONArray targetNotes = target.getJSONArray("notes");
            JSONArray incomingNotes = incoming.getJSONArray("notes");
            Set<String> noteSeen = new LinkedHashSet<>();
            for (int j = 0; j < targetNotes.length(); j++) {
                noteSeen.add(LessonArchive.fold(targetNotes.getJSONObject(j).optString("text")));
            }
            for (int j = 0; j < incomingNotes.length(); j++) {
                JSONObject note = incomingNotes.getJSONObject(j);
                // Notes are deduplicated by folded text; the first occurrence wins and keeps its
                // position.
                if (noteSeen.add(LessonArchive.fold(note.optString("text")))) {
                    targetNotes.put(note);
                }
            }
            JSONArray targetQuestions = target.getJSONArray("questions");
            JSONArray incomingQuestions = incoming.getJSONArray("questions");
            Set<String> questionSeen = new LinkedHashSet<>();
            for (int j = 0; j < targetQuestions.length(); j++) {
                questionSeen.add(LessonArchive.fold(targetQuestions.optString(j)));
            }
            for (int j = 0; j < incomingQuestions.length(); j++) {
                String question = incomingQuestions.optString(j);
                // Blank questions are skipped, and once the target holds four questions, further
                // incoming ones are dropped.
                if (!question.trim().isEmpty() && targetQuestions.length() < 4
                        && questionSeen.add(LessonArchive.fold(question))) {
                    targetQuestions.put(question);
                }
            }
            // These arrays are appended without deduplication.
            mergeArray(target, incoming, "tables");
            mergeArray(target, incoming, "diagrams");
            mergeArray(target, incoming, "diagramSpecs");
            mergeArray(target, incoming, "errata");
            mergeArray(target, incoming, "keywords");
            // An empty target summary is replaced outright. Otherwise the incoming summary is
            // appended only if the folded target does not already contain it and the two together
            // are at most 280 characters. Example: 200 + 90 = 290, so the incoming summary is
            // dropped.
            String targetSummary = target.optString("summary").trim();
            String incomingSummary = incoming.optString("summary").trim();
            if (targetSummary.isEmpty()) {
                target.put("summary", incomingSummary);
            } else if (!incomingSummary.isEmpty()
                    && !LessonArchive.fold(targetSummary).contains(LessonArchive.fold(incomingSummary))
                    && targetSummary.length() + incomingSummary.length() <= 280) {
                target.put("summary", targetSummary + " " + incomingSummary);
            }
        }
        for (int i = 0; i < merged.length(); i++) {
            JSONObject section = merged.getJSONObject(i);
            JSONArray sectionNotes = section.optJSONArray("notes");
            if (sectionNotes != null) {
                section.put("notes", orderPedagogically(sectionNotes));
            }
        }
        return merged;
    }

    /**
     * Sections from the board or with any image numbers never merge, in either role.
     */
    private static boolean canMergeSources(JSONObject first, JSONObject second) {
        return !first.optBoolean("fromBoard")
                && !second.optBoolean("fromBoard")
                && (first.optJSONArray("imageNumbers") == null
                || first.optJSONArray("imageNumbers").length() == 0)
                && (second.optJSONArray("imageNumbers") == null
                || second.optJSONArray("imageNumbers").length() == 0);
    }

    /**
     * Order is kept as-is when there is at most one note or any note is a step, subheading,
     * formula or comparison. Otherwise notes are sorted by rank; List.sort is stable, so notes of
     * equal rank keep their original order. A missing kind counts as "normal".
     */
    private static JSONArray orderPedagogically(JSONArray notes) throws JSONException {
        if (notes == null || notes.length() <= 1) {
            return notes;
        }
        for (int i = 0; i < notes.length(); i++) {
            String kind = notes.getJSONObject(i).optString("kind", "normal");
            if ("step".equals(kind) || "subheading".equals(kind)
                    || "formula".equals(kind) || "comparison".equals(kind)) {
                return notes;
            }
        }
        List<JSONObject> ordered = new ArrayList<>(notes.length());
        for (int i = 0; i < notes.length(); i++) {
            ordered.add(notes.getJSONObject(i));
        }
        ordered.sort(Comparator.comparingInt(note -> pedagogicalRank(note.optString("kind", "normal"))));
        JSONArray result = new JSONArray();
        for (JSONObject note : ordered) {
            result.put(note);
        }
        return result;
    }

    /**
     * Lower ranks come first; unknown kinds rank with "normal".
     */
    private static int pedagogicalRank(String kind) {
        switch (kind) {
            case "definition":
                return 0;
            case "normal":
                return 1;
            case "comparison":
                return 2;
            case "example":
                return 3;
            case "emphasis":
                return 4;
            case "exam":
                return 5;
            case "supplement":
                return 6;
            case "aside":
                return 7;
            default:
                return 1;
        }
    }

    /**
     * Missing or empty source does nothing; otherwise the destination is created if absent and
     * elements are appended as-is.
     */
    private static void mergeArray(JSONObject target, JSONObject incoming, String key) throws JSONException {
        JSONArray source = incoming.optJSONArray(key);
        if (source == null || source.length() == 0) {
            return;
        }
        JSONArray destination = target.optJSONArray(key);
        if (destination == null) {
            destination = new JSONArray();
            target.put(key, destination);
        }
        for (int i = 0; i < source.length(); i++) {
            destination.put(source.get(i));
        }
    }

    /**
     * Both sections need notes, and together at most 8. Title-token overlap must be at least half
     * the smaller token set, rounded up, and at least 1. Example: titles with 3 and 5 tokens need
     * 2 shared tokens. retainAll changes only the fresh set from titleTokens.
     */
    private static boolean sameTopic(JSONObject first, JSONObject second) {
        if (first.optJSONArray("notes") == null || second.optJSONArray("notes") == null) {
            return false;
        }
        if (first.optJSONArray("notes").length() + second.optJSONArray("notes").length() > 8) {
            return false;
        }
        Set<String> firstTokens = titleTokens(first.optString("title"));
        Set<String> secondTokens = titleTokens(second.optString("title"));
        if (firstTokens.isEmpty() || secondTokens.isEmpty()) {
            return false;
        }
        int min = Math.min(firstTokens.size(), secondTokens.size());
        firstTokens.retainAll(secondTokens);
        return firstTokens.size() >= Math.max(1, (min + 1) / 2)
                && firstTokens.size() * 2 >= min;
    }

    /**
     * Counts notes other than null entries, supplements and subheadings.
     */
    private static int countMainNotes(JSONObject section) {
        JSONArray notes = section.optJSONArray("notes");
        if (notes == null) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < notes.length(); i++) {
            JSONObject note = notes.optJSONObject(i);
            if (note == null || "supplement".equals(note.optString("kind"))
                    || "subheading".equals(note.optString("kind"))) {
                continue;
            }
            count++;
        }
        return count;
    }

    /**
     * True when the titles share at least one token.
     */
    private static boolean sharesTitleWord(String first, String second) {
        Set<String> a = titleTokens(first);
        a.retainAll(titleTokens(second));
        return !a.isEmpty();
    }

    /**
     * Folds the text, splits on single spaces and keeps tokens of at least three characters except
     * "the" and "and"; order is kept and duplicates collapse.
     */
    private static Set<String> titleTokens(String text) {
        Set<String> values = new LinkedHashSet<>();
        for (String token : LessonArchive.fold(text).split(" ")) {
            if (token.length() >= 3 && !token.equals("و") && !token.equals("در")
                    && !token.equals("به") && !token.equals("از")
                    && !token.equals("the") && !token.equals("and")) {
                values.add(token);
            }
        }
        return values;
    }
}
