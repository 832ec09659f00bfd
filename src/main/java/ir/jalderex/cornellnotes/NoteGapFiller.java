/*
 * Adds missing content to a structured lecture-note JSON document. `refine` works on a copy of the
 * input and runs three stages. It first gathers the source ids the existing notes already cite and
 * rewrites Persian notes into a more formal register. It then inserts up to three unused
 * transcript candidates that carry a high-value signal, each into the section whose wording
 * overlaps it most. Finally, for each section it repairs the title and questions, adds lead-in
 * labels, attaches at most one supplementary fact and fills a missing summary, then adds glossary
 * terms and keywords found in each section's text.
 */
package ir.jalderex.cornellnotes;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static helpers; every method reads or mutates the JSONObject and JSONArray structures
 * passed to it.
 */
final class NoteGapFiller {

    /**
     * Marks text as exam-relevant; matching is case-insensitive and has no word boundaries, so a
     * listed term also matches inside a longer word.
     */
    private static final Pattern EXAM_SIGNAL = Pattern.compile(
            "(امتحان|میان ترم|پایان ترم|کنکور|سؤال پرتکرار|خیلی مهم|حواستون باشه|حتماً یادداشت|تاکید می کنم|تأکید می کنم|"
                    + "exam|midterm|final|important to remember)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Marks definitional phrasing in either language; checked after the exam and comparison
     * patterns, so it decides the kind only when neither of those matches.
     */
    private static final Pattern DEF_SIGNAL = Pattern.compile(
            "(عبارت است از|تعریف می شود|به معنای|یعنی |نامیده می شود|is defined as|refers to|means that)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Marks contrastive phrasing; a candidate matching this is labelled "comparison" even if it
     * also reads as a definition.
     */
    private static final Pattern COMP_SIGNAL = Pattern.compile(
            "(برخلاف|در مقابل|تفاوت|مقایسه|در حالی که|برعکس|whereas|in contrast|compared to|unlike)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Requires a run of digits, optional whitespace, then one listed unit. There is no
     * CASE_INSENSITIVE flag, so "5 V" matches but "5 v" does not.
     */
    private static final Pattern QUANT_SIGNAL = Pattern.compile(
            "\\d+\\s*(?:%|درصد|میلی ولت|ولت|آمپر|اهم|هرتز|کیلوهرتز|مگاهرتز|نانومتر|میکرومتر|مولار|کلوین|درجه|ژول|وات|نیوتن|پاسکال|ثانیه|گرم|کیلوگرم|mV|kHz|MHz|nm|mm|kg|Hz|mol|Pa|V|A|W)");
    /**
     * Anchored at the start and repeated with +, so a chain of several listed leading phrases is
     * removed as one prefix by the single replaceFirst in polishPersianAcademic.
     */
    private static final Pattern FILLER_PREFIX = Pattern.compile(
            "^(?:ببینید\\s+بچه ها(?![\\p{L}])[، ,: ]*|خب\\s+بچه ها(?![\\p{L}])[، ,: ]*|بچه ها\\s+دقت\\s+کنید[، ,: ]*|بچه ها\\s+حواستون\\s+باشه[، ,: ]*|راستی\\s+(?:یادم\\s+(?:رفت|نره)\\s+بگم[، ,: ]*)?|"
                    + "حالا\\s+دقت\\s+کنید[، ,: ]*|دقت\\s+کنید[، ,: ]*|خب\\s+|ببینید\\s+|بچه ها\\s+)+");

    /**
     * Blocks instantiation because the class is only a holder of static methods.
     */
    private NoteGapFiller() {}

    /**
     * Convenience overload that never performs the online lookup.
     */
    static JSONObject refine(JSONObject source, JSONArray candidates, JSONArray supplementSources) throws JSONException {
        return refine(source, candidates, supplementSources, false);
    }

    /**
     * Returns null for a null source and otherwise always returns a new object. The caller's
     * source is never modified, because all edits happen on a copy made by reparsing
     * source.toString().
     */
    static JSONObject refine(
            JSONObject source,
            JSONArray candidates,
            JSONArray supplementSources,
            boolean fetchOnline
    ) throws JSONException {
        if (source == null) {
            return null;
        }
        JSONObject result = new JSONObject(source.toString());
        JSONArray sections = result.optJSONArray("sections");
        if (sections == null || sections.length() == 0) {
            return result;
        }
        // Any language value other than exactly "en" is treated as Persian, which turns on all the
        // Persian-only polishing steps.
        boolean english = "en".equals(result.optString("language"));
        Set<Integer> usedSourceIds = new HashSet<>();
        // This first pass must finish before candidates are considered, so that usedSourceIds
        // holds every id already cited anywhere in the document.
        for (int i = 0; i < sections.length(); i++) {
            JSONArray notes = sections.getJSONObject(i).optJSONArray("notes");
            if (notes == null) {
                continue;
            }
            for (int j = 0; j < notes.length(); j++) {
                JSONObject note = notes.getJSONObject(j);
                JSONArray sources = note.optJSONArray("sources");
                for (int k = 0; sources != null && k < sources.length(); k++) {
                    // A source entry that is not an integer is recorded as -1, which only blocks a
                    // candidate whose own id is -1.
                    usedSourceIds.add(sources.optInt(k, -1));
                }
                // Supplement notes are kept verbatim; only the lecture-derived notes are
                // rewritten.
                if (!english && !"supplement".equals(note.optString("kind"))) {
                    note.put("text", polishPersianAcademic(note.optString("text", "")));
                }
            }
        }

        if (candidates != null) {
            int added = 0;
            final int MAX_ADDITIONS = 3;
            // The limit counts only accepted candidates, so rejected ones do not use up the three
            // slots.
            for (int i = 0; i < candidates.length() && added < MAX_ADDITIONS; i++) {
                JSONObject candidate = candidates.optJSONObject(i);
                if (candidate == null || candidate.optBoolean("review")) {
                    continue;
                }
                // Without an explicit id, a candidate's id is its 1-based position; for example,
                // the candidate at index 4 becomes id 5.
                int candidateId = candidate.optInt("id", i + 1);
                if (usedSourceIds.contains(candidateId)) {
                    continue;
                }
                String text = candidate.optString("text", "").trim();
                // Length bounds apply to the raw trimmed text. For example, a 27-character line is
                // dropped, and so is a 261-character one. The colloquial check runs only for
                // Persian.
                if (text.length() < 28 || text.length() > 260 || (!english && looksColloquialOrNoisy(text))) {
                    continue;
                }
                String kind = detectHighValueKind(text);
                if (kind == null) {
                    continue;
                }
                String polishedText = english ? text : polishPersianAcademic(text);
                // A second length floor is needed because polishing strips leading phrases and can
                // shorten a text that passed the 28-character check.
                if (polishedText.length() < 18 || OnDevicePipeline.unfinishedClause(polishedText)
                        || !OnDevicePipeline.isProse(polishedText, english)) {
                    continue;
                }
                // The target section is chosen by word overlap with the polished text. When no
                // section shares any token, the text goes to the last section.
                JSONObject section = sections.getJSONObject(bestSectionIndex(sections, polishedText));
                JSONArray notes = section.optJSONArray("notes");
                if (notes == null) {
                    notes = new JSONArray();
                    section.put("notes", notes);
                }
                // Duplicate checking is limited to the chosen section's notes, so the same idea
                // could still exist in another section.
                if (alreadyCovered(notes, polishedText)) {
                    continue;
                }
                // The quote keeps the unpolished wording, cut to its first 140 characters; a
                // 200-character text keeps characters 0 to 139, then trims.
                String quote = text.length() > 140 ? text.substring(0, 140).trim() : text;
                notes.put(new JSONObject()
                        .put("kind", kind)
                        .put("text", polishedText)
                        .put("quote", quote)
                        .put("sources", new JSONArray().put(candidateId)));
                // Recording the id here stops a later candidate carrying the same id from being
                // inserted again in this run.
                usedSourceIds.add(candidateId);
                added++;
            }
        }

        // Shared across all sections, so a fact text already attached to one section is never
        // attached to another, whether it came from the knowledge base or online.
        Set<String> addedFacts = new HashSet<>();
        int onlineAdded = 0;
        final int MAX_ONLINE = 2;
        // The second pass runs after candidate insertion, so newly inserted notes also receive
        // lead-in labels and count toward summaries.
        for (int i = 0; i < sections.length(); i++) {
            JSONObject section = sections.getJSONObject(i);
            JSONArray notes = section.optJSONArray("notes");
            if (notes == null || notes.length() == 0) {
                continue;
            }
            if (!english) {
                polishTitleAndQuestions(section, notes);
                addBoldLeadIns(notes);
            }
            // The section's title and note texts are joined into one string that serves as the
            // query for the knowledge base. A section that already has a supplement is skipped.
            if (supplementSources != null && supplementSources.length() > 0 && !hasSupplement(notes)) {
                StringBuilder section_text = new StringBuilder(section.optString("title", ""));
                for (int j = 0; j < notes.length(); j++) {
                    section_text.append(' ').append(notes.getJSONObject(j).optString("text"));
                }
                for (JSONObject supp : AcademicKnowledgeBase.supplementsFor(
                        section_text.toString(), supplementSources, english, 1)) {
                    String factText = supp.optString("text", "").trim();
                    if (!factText.isEmpty() && addedFacts.add(factText)) {
                        notes.put(supp);
                    }
                }
            }
            // The online lookup runs only when no supplement is present after the local step, and
            // stops for good after two successful additions across the whole document.
            if (fetchOnline && onlineAdded < MAX_ONLINE && !hasSupplement(notes)) {
                JSONObject onlineFact = OnlineKnowledgeLookup.fetchVerifiedSupplement(
                        section.optString("title", ""),
                        section.optJSONArray("keywords"),
                        english);
                if (onlineFact != null) {
                    String factText = onlineFact.optString("text", "").trim();
                    if (!factText.isEmpty() && addedFacts.add(factText)) {
                        notes.put(onlineFact);
                        onlineAdded++;
                    }
                }
            }
            // An existing non-blank summary is never replaced.
            if (section.optString("summary", "").trim().isEmpty()) {
                String computedSummary = buildExecutiveSummary(section, english);
                if (!computedSummary.isEmpty()) {
                    section.put("summary", computedSummary);
                }
            }
        }
        // Runs last so the glossary scan sees notes that already carry their labels and
        // supplements.
        enrichCoreBilingualGlossary(result, english);
        return result;
    }

    /**
     * Works on Persian sections only. A title is treated as weak if it contains " · " or is
     * shorter than 6 characters, and only then is it replaced. The combined text excludes
     * supplement notes.
     */
    private static void polishTitleAndQuestions(JSONObject section, JSONArray notes) throws JSONException {
        String title = section.optString("title", "").trim();
        StringBuilder combined = new StringBuilder();
        for (int i = 0; i < notes.length(); i++) {
            JSONObject note = notes.getJSONObject(i);
            if (!"supplement".equals(note.optString("kind"))) {
                combined.append(' ').append(note.optString("text"));
            }
        }
        String all = combined.toString();
        boolean weakTitle = title.contains(" · ") || title.length() < 6;
        if (weakTitle) {
            // Fixed titles are chosen by the presence of specific Persian terms, checked in order;
            // the first matching rule wins.
            if (all.contains("شکاف انرژی") && (all.contains("مولکول") || all.contains("اتم"))) {
                title = "رابطهٔ اندازهٔ ذرات (اتم و مولکول) با شکاف انرژی";
            } else if (all.contains("ترازهای انرژی")) {
                title = "ترازهای انرژی و تغییرات شکاف انرژی";
            } else {
                // The fallback uses the first note whatever its kind. If that note has a colon at
                // index 5 to 44, the text before it becomes the title; for example, a colon at
                // index 12 gives a 12-character title.
                String first = notes.getJSONObject(0).optString("text", "").trim();
                int colon = first.indexOf(':');
                if (colon > 4 && colon <= 44) {
                    title = first.substring(0, colon).trim();
                } else {
                    // Otherwise the first six words, with punctuation removed, become the title,
                    // but only if they total at least 6 characters; if not, the old weak title is
                    // written back unchanged.
                    String[] words = first.replaceAll("[.،؛؟!]", "").split("\\s+");
                    StringBuilder candidate = new StringBuilder();
                    for (int i = 0; i < Math.min(6, words.length); i++) {
                        if (i > 0) {
                            candidate.append(' ');
                        }
                        candidate.append(words[i]);
                    }
                    if (candidate.length() >= 6) {
                        title = candidate.toString();
                    }
                }
            }
            section.put("title", title);
        }

        JSONArray questions = section.optJSONArray("questions");
        // Questions are regenerated only when none exist, or when the single existing question
        // starts with the listed prefix or contains " · ". Two or more questions are always kept.
        boolean weakQuestions = questions == null || questions.length() == 0
                || (questions.length() == 1
                && (questions.optString(0, "").startsWith("نکات کلیدی دربارهٔ")
                || questions.optString(0, "").contains(" · ")));
        if (!weakQuestions) {
            return;
        }
        JSONArray generated = new JSONArray();
        if (all.contains("شکاف انرژی") && (all.contains("کوچک") || all.contains("اندازه"))) {
            generated.put("با کوچک شدن اندازهٔ مولکول یا ذره، شکاف انرژی چه تغییری می کند؟");
        }
        if (all.contains("مولکول") && all.contains("اتم")) {
            generated.put("تفاوت اندازه، ساختار و شکاف انرژی در اتم ها و مولکول ها چیست؟");
        }
        // The generic fallback question embeds the possibly repaired title, so it depends on the
        // title step above.
        if (generated.length() == 0) {
            generated.put("مفهوم اصلی و رابطهٔ کلیدی در مبحث «" + title + "» چیست؟");
        }
        section.put("questions", generated);
    }

    // افزودن عبارت پیشرو کوتاه به ابتدای نکته‌ها بر پایهٔ محتوا یا نوع نکته؛ هر برچسب فقط یک بار.
    private static void addBoldLeadIns(JSONArray notes) throws JSONException {
        // The set is local to one call, so each label appears at most once per section, not per
        // document.
        Set<String> seenLabels = new HashSet<>();
        for (int i = 0; i < notes.length(); i++) {
            JSONObject note = notes.getJSONObject(i);
            String kind = note.optString("kind", "normal");
            if ("supplement".equals(kind) || "subheading".equals(kind)) {
                continue;
            }
            String text = note.optString("text", "").trim();
            if (text.isEmpty()) {
                continue;
            }
            int colon = text.indexOf(':');
            // A colon at index 3 to 49 is read as an existing label, so the note is left alone; a
            // colon at index 1, for instance, does not count.
            if (colon > 2 && colon < 50) {
                continue; // برچسب صریح وجود دارد.
            }
            String label = null;
            // Rules based on content are checked before rules based on kind, so a note matching
            // both gets the content label.
            if (text.contains("شبیه") && text.contains("مولکول")) label = "رفتار حدی اتم ها در مقیاس نانو";
            else if (text.contains("کوچک شدن") && text.contains("شکاف انرژی")) label = "اثر کاهش اندازه بر شکاف انرژی";
            else if (text.contains("بزرگ ترند") && text.contains("مولکول")) label = "مقایسهٔ اندازه و ساختار مولکول با اتم";
            else if ("exam".equals(kind)) label = "نکتهٔ مهم امتحانی";
            else if ("definition".equals(kind)) label = "تعریف کلیدی";
            else if ("comparison".equals(kind)) label = "مقایسهٔ مفهومی";
            else if ("step".equals(kind)) label = "گام اجرایی";
            // When a label has already been used in this section, later notes that would get it
            // are left unlabelled rather than given a different label.
            if (label == null || !seenLabels.add(label)) {
                continue;
            }
            note.put("text", label + ": " + text);
        }
    }

    // واژگان پایه دوزبانه: اصطلاح فارسی و معادل انگلیسی آن.
    private static final String[][] CORE_STEM_GLOSSARY = {
            {"شکاف انرژی", "Band Gap"},
            {"ترازهای انرژی", "Energy Levels"},
            {"محدودیت کوانتومی", "Quantum Confinement"},
            {"کوانتوم دات", "Quantum Dot"},
            {"نانوساختار", "Nanostructure"},
            {"نانوذرات", "Nanoparticles"},
            {"مولکول", "Molecule"},
            {"اتم", "Atom"},
            {"الکترون", "Electron"},
            {"ساختار بلوری", "Crystal Structure"},
            {"پراش پرتو ایکس", "XRD"},
            {"قانون براگ", "Bragg's Law"},
            {"آلیاسینگ", "Aliasing"},
            {"نرخ نایکوئیست", "Nyquist Rate"},
            {"انرژی آزاد گیبس", "Gibbs Free Energy"},
            {"عدد رینولدز", "Reynolds Number"},
            {"پتانسیل عمل", "Action Potential"},
            {"فراهمی زیستی", "Bioavailability"}
    };

    /**
     * Both English and Persian terms are searched in the same Persian-form haystack. The glossary
     * is capped at 16 entries document-wide and each section's keywords at 6.
     */
    private static void enrichCoreBilingualGlossary(JSONObject result, boolean english) throws JSONException {
        JSONArray sections = result.optJSONArray("sections");
        if (sections == null) {
            return;
        }
        JSONArray glossary = result.optJSONArray("glossary");
        if (glossary == null) {
            glossary = new JSONArray();
            result.put("glossary", glossary);
        }
        Set<String> existingEn = new HashSet<>();
        // Glossary entries are deduplicated by lower-cased English term, including entries that
        // were already in the input.
        for (int i = 0; i < glossary.length(); i++) {
            JSONObject item = glossary.optJSONObject(i);
            if (item != null) {
                existingEn.add(item.optString("en", "").toLowerCase(Locale.ROOT));
            }
        }
        for (int i = 0; i < sections.length(); i++) {
            JSONObject section = sections.getJSONObject(i);
            StringBuilder haystackBuilder = new StringBuilder(section.optString("title", ""));
            JSONArray notes = section.optJSONArray("notes");
            for (int j = 0; notes != null && j < notes.length(); j++) {
                haystackBuilder.append(' ').append(notes.getJSONObject(j).optString("text"));
            }
            String haystackFa = haystackBuilder.toString();
            // This lower-cased copy is never read; the English pattern relies on the (?i) flag
            // instead.
            String haystackLower = haystackFa.toLowerCase(Locale.ROOT);
            JSONArray keywords = section.optJSONArray("keywords");
            if (keywords == null) {
                keywords = new JSONArray();
            }
            Set<String> existingKeywords = new HashSet<>();
            for (int j = 0; j < keywords.length(); j++) {
                existingKeywords.add(keywords.optString(j));
            }
            for (String[] pair : CORE_STEM_GLOSSARY) {
                // The lookarounds stop a match inside a longer word; for example, a term cannot
                // match when letters touch it on either side.
                boolean appearsFa = Pattern.compile("(?<![\\p{L}])" + Pattern.quote(pair[0]) + "(?![\\p{L}])")
                        .matcher(haystackFa).find();
                boolean appearsEn = Pattern.compile("(?i)(?<![A-Za-z])" + Pattern.quote(pair[1]) + "(?![A-Za-z])")
                        .matcher(haystackFa).find();
                if (!appearsFa && !appearsEn) {
                    continue;
                }
                // When the glossary is full, the && short-circuits before existingEn.add, so the
                // term is not recorded as seen.
                if (glossary.length() < 16 && existingEn.add(pair[1].toLowerCase(Locale.ROOT))) {
                    glossary.put(new JSONObject().put("fa", pair[0]).put("en", pair[1]));
                }
                // Persian documents get keywords of the form "Persian term (English term)", while
                // English documents get only the English term.
                String wanted = english ? pair[1] : pair[0] + " (" + pair[1] + ")";
                if (keywords.length() < 6 && existingKeywords.add(wanted)) {
                    keywords.put(wanted);
                }
            }
            // Writing the array back is needed because a section that had no keywords array
            // received a fresh one that is not yet attached.
            if (keywords.length() > 0) {
                section.put("keywords", keywords);
            }
        }
    }

    /**
     * Returns "" for null. Otherwise it strips one leading prefix chain, then rewrites verb forms
     * that may be joined by a zero-width non-joiner (U+200C) or a space. The negative lookahead on
     * letters stops a rewrite when the ending is followed by more letters.
     */
    static String polishPersianAcademic(String text) {
        if (text == null) {
            return "";
        }
        String polished = text.trim();
        polished = FILLER_PREFIX.matcher(polished).replaceFirst("").trim();
        polished = polished.replaceAll("نمی[\\u200c ]?شه(?![\\p{L}])", "نمی شود");
        polished = polished.replaceAll("(?<![\\p{L}])می[\\u200c ]?شه(?![\\p{L}])", "می شود");
        polished = polished.replaceAll("می[\\u200c ]?کنه(?![\\p{L}])", "می کند");
        polished = polished.replaceAll("می[\\u200c ]?کنن(?![\\p{L}])", "می کنند");
        polished = polished.replaceAll("می[\\u200c ]?ده(?![\\p{L}])", "می دهد");
        polished = polished.replaceAll("می[\\u200c ]?دن(?![\\p{L}])", "می دهند");
        polished = polished.replaceAll("می[\\u200c ]?ره(?![\\p{L}])", "می رود");
        polished = polished.replaceAll("(?<![\\p{L}])بشه(?![\\p{L}])", "بشود");
        polished = polished.replace("هستش", "است").replace("باشه", "باشد");
        polished = polished.replaceAll("(?<![\\p{L}])توی ", "در ");
        polished = polished.replaceAll("(?<![\\p{L}])یه ", "یک ");
        // Runs of two or more whitespace characters collapse to one space, so removed text leaves
        // no double gaps.
        return polished.replaceAll("\\s{2,}", " ").trim();
    }

    /**
     * A candidate is rejected when it contains any two markers, or any one of the three markers
     * checked on their own below.
     */
    private static boolean looksColloquialOrNoisy(String text) {
        String[] noisy = {
                "نمیخواد", "میمونه", "میتونید", "بکنید", "اون ", "خب ", "مثلا حالا", "مثلاً حالا",
                "دستباه", "خودمون", "خودشون", "میدیم", "هستن", "اینهای", "--", "تو آزمایشگاه"
        };
        int hits = 0;
        for (String marker : noisy) {
            if (text.contains(marker)) {
                hits++;
            }
        }
        return hits >= 2 || text.contains("نمیخواد") || text.contains("دستباه") || text.contains("--");
    }

    /**
     * Checks run in a fixed priority order: exam, comparison, definition, then quantity. A null
     * result means the candidate is discarded.
     */
    private static String detectHighValueKind(String text) {
        if (EXAM_SIGNAL.matcher(text).find()) {
            return "exam";
        }
        if (COMP_SIGNAL.matcher(text).find()) {
            return "comparison";
        }
        if (DEF_SIGNAL.matcher(text).find()) {
            return "definition";
        }
        if (QUANT_SIGNAL.matcher(text).find()) {
            return "emphasis";
        }
        return null;
    }

    /**
     * Returns the first section with the strictly highest count of shared tokens; ties keep the
     * earlier section. With zero overlap everywhere, it returns the last index.
     */
    private static int bestSectionIndex(JSONArray sections, String text) throws JSONException {
        if (sections.length() <= 1) {
            return 0;
        }
        Set<String> textTokens = tokensOf(text);
        int bestIndex = sections.length() - 1;
        int bestScore = 0;
        for (int i = 0; i < sections.length(); i++) {
            JSONObject section = sections.getJSONObject(i);
            StringBuilder haystack = new StringBuilder(section.optString("title", ""));
            JSONArray notes = section.optJSONArray("notes");
            for (int j = 0; notes != null && j < notes.length(); j++) {
                haystack.append(' ').append(notes.getJSONObject(j).optString("text"));
            }
            Set<String> sectionTokens = tokensOf(haystack.toString());
            int score = 0;
            for (String token : textTokens) {
                if (sectionTokens.contains(token)) {
                    score++;
                }
            }
            if (score > bestScore) {
                bestScore = score;
                bestIndex = i;
            }
        }
        return bestIndex;
    }

    /**
     * Returns true when the new text shares at least half of its tokens with any one existing
     * note. For 5 tokens, 3 shared gives 6 >= 5 and counts as covered, while 2 shared gives 4 < 5
     * and does not. A single-token text is covered by one match (2 >= max(2,1)). A text with no
     * tokens is always treated as covered, so it is never inserted.
     */
    private static boolean alreadyCovered(JSONArray notes, String text) throws JSONException {
        Set<String> tokens = tokensOf(text);
        if (tokens.isEmpty()) {
            return true;
        }
        for (int i = 0; i < notes.length(); i++) {
            Set<String> existing = tokensOf(notes.getJSONObject(i).optString("text", ""));
            int shared = 0;
            for (String token : tokens) {
                if (existing.contains(token)) {
                    shared++;
                }
            }
            if (shared * 2 >= Math.max(2, tokens.size())) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasSupplement(JSONArray notes) throws JSONException {
        for (int i = 0; i < notes.length(); i++) {
            if ("supplement".equals(notes.getJSONObject(i).optString("kind"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the summary from the first non-supplement note, then appends the first exam note
     * after " · " when it differs. A result over 210 characters is passed to
     * LessonText.cleanSentence with that limit.
     */
    private static String buildExecutiveSummary(JSONObject section, boolean english) throws JSONException {
        JSONArray notes = section.optJSONArray("notes");
        if (notes == null || notes.length() == 0) {
            return "";
        }
        String first = "";
        String examTip = "";
        for (int i = 0; i < notes.length(); i++) {
            JSONObject note = notes.getJSONObject(i);
            String kind = note.optString("kind", "normal");
            String text = note.optString("text", "").trim();
            if (text.isEmpty() || "supplement".equals(kind)) {
                continue;
            }
            if (first.isEmpty()) {
                first = text;
            }
            if ("exam".equals(kind) && examTip.isEmpty()) {
                examTip = text;
            }
        }
        if (first.isEmpty()) {
            return "";
        }
        String summary = first;
        if (!examTip.isEmpty() && !examTip.equals(first)) {
            summary += " · " + examTip;
        }
        return summary.length() > 210 ? LessonText.cleanSentence(summary, 210) : summary;
    }

    /**
     * Lower-cases the text and folds Arabic yeh (U+064A) and Arabic kaf (U+0643) to their Persian
     * forms, so both spellings give equal tokens. Every other non-letter, non-digit character
     * splits the text.
     */
    private static Set<String> tokensOf(String text) {
        Set<String> tokens = new HashSet<>();
        if (text == null) {
            return tokens;
        }
        String normalized = text.toLowerCase(Locale.ROOT)
                .replace('\u064a', '\u06cc')
                .replace('\u0643', '\u06a9')
                .replaceAll("[^\\p{L}\\p{N}]+", " ");
        for (String token : normalized.split("\\s+")) {
            // Tokens shorter than 3 characters are dropped, so very short words never count toward
            // overlap.
            if (token.length() >= 3) {
                tokens.add(token);
            }
        }
        return tokens;
    }
}
