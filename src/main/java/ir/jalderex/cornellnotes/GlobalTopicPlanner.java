/*
 * Groups transcript batches (JSON arrays of objects with a "text" field) into fewer processing
 * batches by shared vocabulary. It also turns finished chapter and lecture JSON into short prompt
 * texts. Every path tokenizes with TOKEN, normalizes through normalizeTerm and drops STOPWORDS.
 * Where overlap is scored, each term's batch or section count is taken first, and terms found in
 * more than about two thirds of them are discarded before Jaccard-style scoring. All methods are
 * static and share no mutable state.
 */
package ir.jalderex.cornellnotes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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

/**
 * Whole-lecture planning: collects domain terms across all transcript batches, merges batches that
 * share enough terms (even when they are far apart), and builds a compact outline of the lecture.
 */
final class GlobalTopicPlanner {
    /**
     * Matches runs of three or more characters from the Arabic Unicode block or zero-width
     * non-joiner, or ASCII words of at least two characters starting with a letter. Two-letter
     * English words still fall out later, because normalized terms shorter than three characters
     * are skipped.
     */
    private static final Pattern TOKEN = Pattern.compile(
            "[\\u0600-\\u06ff\\u200c]{3,}|[A-Za-z][A-Za-z0-9_-]{1,}"
    );
    /**
     * Lookups happen after normalizeTerm, so an entry only matches if it is already in lowercase,
     * ZWNJ-free normalized form.
     */
    private static final Set<String> STOPWORDS = new HashSet<>(Arrays.asList(
            // Persian and English function words that are never used as domain terms.
            "است", "هست", "بود", "شود", "می شود", "میشود", "کرد", "کند",
            "می کند", "میکند", "این", "آن", "های", "برای", "باید", "دارد",
            "دارند", "یعنی", "مثل", "مثلا", "مثلاً", "حالا", "ببینید", "دقت",
            "کنید", "بچه", "بچه ها", "خیلی", "مهم", "موضوع", "بخش", "بعدی",
            "قبلی", "همین", "چون", "وقتی", "اگر", "اما", "ولی", "پس", "روی",
            "توی", "داخل", "بین", "همه", "یکی", "دیگه", "دیگر", "شدن", "شده",
            "باشد", "نیست", "هستند", "the", "and", "for", "that", "this", "with",
            "from", "are", "was", "were", "have", "has", "had", "not", "but",
            "can", "will", "into", "when", "then", "also", "very"
    ));
    /** Matches a symbol definition such as "x = ..." or a Greek-letter command followed by "=", "≈", "≡" or ":". */
    private static final Pattern SYMBOL_DEF = Pattern.compile(
            "([A-Za-z][A-Za-z0-9_{}^\\\\]{0,14}|\\\\(?:alpha|beta|gamma|delta|Delta|theta|lambda|mu|sigma|omega|phi|eta|rho|tau|pi|varepsilon|Omega))\\s*[=≈≡:]\\s*([^;،\\n]{2,56})"
    );

    private GlobalTopicPlanner() {}

    /** Processing batches plus a compact outline and the number of batches merged into earlier ones. */
    static final class Plan {
        /**
         * With three or more input batches these are new arrays holding reparsed copies of the
         * input objects. With fewer, the caller's list itself is returned.
         */
        final List<JSONArray> batches;
        final String outlineSummary;
        /**
         * Counts batches appended to an existing group instead of starting one; it is zero when no
         * merging was attempted.
         */
        final int consolidatedReturns;
        Plan(List<JSONArray> batches, String outlineSummary, int consolidatedReturns) {
            this.batches = batches;
            this.outlineSummary = outlineSummary;
            this.consolidatedReturns = consolidatedReturns;
        }
    }

    /**
     * Merges greedily in input order: each batch joins the earlier group with the best qualifying
     * score that still has room, otherwise it starts a new group. Group order therefore follows
     * each group's first batch. Throws JSONException if a batch element is not a JSON object.
     */
    static Plan plan(List<JSONArray> rawBatches, int shortMaxChars) throws JSONException {
        if (rawBatches == null || rawBatches.isEmpty()) return new Plan(new ArrayList<>(), "", 0);
        // One or two batches skip merging entirely and keep the caller's list and objects.
        if (rawBatches.size() < 3) return new Plan(rawBatches, buildOutline(rawBatches), 0);

        List<Set<String>> docTerms = new ArrayList<>(rawBatches.size());
        Map<String, Integer> df = new HashMap<>();
        // Document frequency: a batch adds at most one to a term's count, because terms is a set.
        for (JSONArray batch : rawBatches) {
            Set<String> terms = extractDomainTerms(batch);
            docTerms.add(terms);
            for (String term : terms) df.put(term, df.getOrDefault(term, 0) + 1);
        }
        int corpusDocs = rawBatches.size();
        // A term present in more than two thirds of the batches (with a floor of 2) is too common
        // to link batches. For example, 6 batches give maxDf 4 and 3 batches give 2.
        int maxDf = Math.max(2, corpusDocs * 2 / 3);
        List<JSONArray> merged = new ArrayList<>();
        List<Set<String>> mergedTerms = new ArrayList<>();
        List<Integer> mergedChars = new ArrayList<>();
        int consolidated = 0;
        // A group may grow to 1.45 times shortMaxChars of text; for example, 4000 gives 5800
        // characters.
        int capacity = (int) (shortMaxChars * 1.45);
        for (int i = 0; i < rawBatches.size(); i++) {
            JSONArray batch = rawBatches.get(i);
            int chars = totalChars(batch);
            Set<String> current = filterRare(docTerms.get(i), df, maxDf);
            int bestIndex = -1;
            double bestScore = 0.0;
            // The bound skips the last group in the list, the newest one, so a batch only merges
            // into an older group.
            for (int m = 0; m < merged.size() - 1; m++) {
                if (mergedChars.get(m) + chars > capacity) continue;
                Set<String> old = mergedTerms.get(m);
                int shared = overlapCount(old, current);
                if (shared < 2) continue;
                // Example: a group with 6 terms and a batch with 5 that share 3 score 3/8 = 0.375,
                // above the 0.22 floor.
                double jaccard = shared / (double) Math.max(1, old.size() + current.size() - shared);
                // The strict comparison keeps the earliest group when scores tie.
                if (jaccard < 0.22 || jaccard <= bestScore) continue;
                bestScore = jaccard;
                bestIndex = m;
            }
            if (bestIndex >= 0) {
                JSONArray out = merged.get(bestIndex);
                // Each object is reparsed from its JSON string, so the output holds no references
                // to the input objects.
                for (int j = 0; j < batch.length(); j++) out.put(new JSONObject(batch.getJSONObject(j).toString()));
                // The group's term set grows with every merged batch, so later batches are scored
                // against the union. mergedChars is updated so the capacity check stays current.
                mergedTerms.get(bestIndex).addAll(current);
                mergedChars.set(bestIndex, mergedChars.get(bestIndex) + chars);
                consolidated++;
            } else {
                JSONArray out = new JSONArray();
                for (int j = 0; j < batch.length(); j++) out.put(new JSONObject(batch.getJSONObject(j).toString()));
                merged.add(out);
                mergedTerms.add(new LinkedHashSet<>(current));
                mergedChars.add(chars);
            }
        }
        return new Plan(merged, buildOutline(merged), consolidated);
    }

    /**
     * Collects normalized, non-stopword tokens from every object's "text" in first-seen order; a
     * missing "text" contributes nothing.
     */
    private static Set<String> extractDomainTerms(JSONArray batch) throws JSONException {
        Set<String> out = new LinkedHashSet<>();
        for (int i = 0; i < batch.length(); i++) {
            String text = batch.getJSONObject(i).optString("text", "");
            Matcher m = TOKEN.matcher(text);
            while (m.find()) {
                String normalized = normalizeTerm(m.group());
                if (normalized.length() < 3 || STOPWORDS.contains(normalized)) continue;
                out.add(normalized);
            }
        }
        return out;
    }

    /**
     * Keeps only terms whose frequency is at most maxDf, dropping the widely shared ones. A term
     * absent from df counts as frequency 1 and is kept.
     */
    private static Set<String> filterRare(Set<String> terms, Map<String, Integer> df, int maxDf) {
        Set<String> out = new LinkedHashSet<>();
        for (String t : terms) if (df.getOrDefault(t, 1) <= maxDf) out.add(t);
        return out;
    }

    private static int overlapCount(Set<String> a, Set<String> b) {
        int n = 0;
        for (String x : a) if (b.contains(x)) n++;
        return n;
    }

    private static int totalChars(JSONArray batch) throws JSONException {
        int total = 0;
        for (int i = 0; i < batch.length(); i++) total += batch.getJSONObject(i).optString("text", "").length();
        return total;
    }

    /**
     * Lowercases with the root locale, maps Arabic yeh and kaf to Persian yeh and keheh, and
     * removes zero-width non-joiners, so spelling variants of a word compare equal.
     */
    private static String normalizeTerm(String value) {
        String t = value.toLowerCase(Locale.ROOT);
        t = t.replace('\u064a', '\u06cc').replace('\u0643', '\u06a9').replace("\u200c", "");
        return t;
    }

    /**
     * Takes up to the first three terms, in first-seen order, from each of the first eight
     * batches. Terms are joined with the Arabic comma and batches with " | ", and batches without
     * terms are skipped. These terms are not filtered by frequency.
     */
    private static String buildOutline(List<JSONArray> batches) throws JSONException {
        StringBuilder sb = new StringBuilder();
        int sampled = Math.min(8, batches.size());
        for (int i = 0; i < sampled; i++) {
            Set<String> terms = extractDomainTerms(batches.get(i));
            if (terms.isEmpty()) continue;
            if (sb.length() > 0) sb.append(" | ");
            int j = 0;
            for (String t : terms) {
                // j is incremented in the test, so a separator precedes every term but the first,
                // and the break after the third term ends the batch.
                if (j++ > 0) sb.append('\u060c');
                sb.append(t);
                if (j >= 3) break;
            }
        }
        return sb.toString();
    }

    /** Rolling summary plus up to four formulas from the earlier chapter's notes. */
    static String extractSeedSymbolMemory(LectureBrainEngine.ChapterResult result, boolean english) {
        // Returns the trimmed rolling summary, then " | ", a label in the chosen language and the
        // first four distinct formula notes of 3 to 64 characters, scanned section by section. A
        // null result yields an empty string.
        if (result == null) return "";
        StringBuilder sb = new StringBuilder();
        if (result.rollingSummary != null && !result.rollingSummary.trim().isEmpty()) {
            sb.append(result.rollingSummary.trim());
        }
        Set<String> formulas = new LinkedHashSet<>();
        if (result.sections != null) {
            // Both loops also test formulas.size(), so scanning stops as soon as four are found.
            for (int i = 0; i < result.sections.length() && formulas.size() < 4; i++) {
                JSONObject section = result.sections.optJSONObject(i);
                JSONArray notes = section == null ? null : section.optJSONArray("notes");
                for (int j = 0; notes != null && j < notes.length() && formulas.size() < 4; j++) {
                    JSONObject n = notes.optJSONObject(j);
                    if (n == null || !"formula".equals(n.optString("kind"))) continue;
                    String text = n.optString("text", "").trim();
                    if (text.length() >= 3 && text.length() <= 64) formulas.add(text);
                }
            }
        }
        if (!formulas.isEmpty()) {
            if (sb.length() > 0) sb.append(" | ");
            sb.append(english ? "Symbols/Equations: " : "نمادها و معادلات اولیه: ");
            boolean first = true;
            for (String f : formulas) {
                if (!first) sb.append(" ; ");
                first = false;
                sb.append(f);
            }
        }
        String out = sb.toString().trim();
        // Caps the text at 420 characters, which can cut a formula midway.
        return out.length() > 420 ? out.substring(0, 420).trim() : out;
    }

    /** Section outline, symbol table and cross-section topic returns for a whole lecture. */
    static LectureOutline buildLectureOutlineAndSymbols(JSONObject lecture, boolean english) {
        // Builds numbered titles, up to 12 symbol lines and topic-return links. A null lecture or
        // one without sections gives empty lists, zero returns and an empty packet.
        List<String> titles = new ArrayList<>();
        Set<String> symbols = new LinkedHashSet<>();
        List<String> links = new ArrayList<>();
        if (lecture == null) return new LectureOutline(titles, new ArrayList<>(), links, 0, "");
        JSONArray sections = lecture.optJSONArray("sections");
        if (sections == null || sections.length() == 0) {
            return new LectureOutline(titles, new ArrayList<>(), links, 0, "");
        }
        List<Set<String>> sectionTerms = new ArrayList<>(sections.length());
        Map<String, Integer> df = new HashMap<>();
        for (int i = 0; i < sections.length(); i++) {
            JSONObject section = sections.optJSONObject(i);
            if (section == null) {
                sectionTerms.add(new LinkedHashSet<>());
                continue;
            }
            String title = section.optString("title", "").trim();
            // Numbers come from the section index, so skipped or untitled sections leave gaps in
            // the numbering.
            if (!title.isEmpty()) titles.add((i + 1) + ". " + title);
            Set<String> local = new LinkedHashSet<>();
            collectTermsFromText(title, local);
            collectTermsFromText(section.optString("summary", ""), local);
            JSONArray notes = section.optJSONArray("notes");
            for (int j = 0; notes != null && j < notes.length(); j++) {
                JSONObject n = notes.optJSONObject(j);
                if (n == null) continue;
                String kind = n.optString("kind", "");
                String text = n.optString("text", "").trim();
                collectTermsFromText(text, local);
                // Formula notes of 3 to 96 characters are taken whole. Other notes containing "="
                // or ":", including over-long formulas, are searched for their first SYMBOL_DEF
                // match. The set drops duplicates and stops growing at 12.
                if ("formula".equals(kind) && text.length() >= 3 && text.length() <= 96 && symbols.size() < 12) {
                    symbols.add(text);
                } else if (symbols.size() < 12 && (text.contains("=") || text.contains(":"))) {
                    Matcher m = SYMBOL_DEF.matcher(text);
                    if (m.find()) {
                        // Rewrites any of "=", "≈", "≡" or ":" as " = "; for example, "v:
                        // velocity" becomes "v = velocity".
                        String line = m.group(1).trim() + " = " + m.group(2).trim();
                        if (line.length() <= 72) symbols.add(line);
                    }
                }
            }
            sectionTerms.add(local);
            for (String t : local) df.put(t, df.getOrDefault(t, 0) + 1);
        }
        // The same common-term cut as in plan, counted over sections.
        int maxDf = Math.max(2, sections.length() * 2 / 3);
        int returns = 0;
        // Starts at the third section, and the inner loop stops at i - 2. A return therefore only
        // counts when the matching section is at least two positions earlier, never the adjacent
        // one.
        for (int i = 2; i < sections.length(); i++) {
            Set<String> current = filterRare(sectionTerms.get(i), df, maxDf);
            if (current.size() < 2) continue;
            int bestJ = -1;
            double best = 0.0;
            for (int j = 0; j < i - 1; j++) {
                Set<String> previous = filterRare(sectionTerms.get(j), df, maxDf);
                int shared = overlapCount(previous, current);
                if (shared < 2) continue;
                double jaccard = shared / (double) Math.max(1, previous.size() + current.size() - shared);
                // Shared terms divided by the size of the smaller set, so a short section fully
                // contained in a long one still scores high.
                double minRecall = shared / (double) Math.max(1, Math.min(previous.size(), current.size()));
                // A return needs either broad overlap, or strong overlap relative to the smaller term set.
                boolean reachesBack = jaccard >= 0.20 || (shared >= 3 && minRecall >= 0.24);
                // Example: sets of 20 and 10 terms sharing 3 give a Jaccard of 3/27 ≈ 0.11 and a
                // minRecall of 0.3. They qualify through the second rule with a score of about
                // 0.21.
                double score = jaccard * 0.5 + minRecall * 0.5;
                if (reachesBack && score > best) { best = score; bestJ = j; }
            }
            if (bestJ >= 0) {
                // Every return is counted, but only the first six get link text.
                returns++;
                if (links.size() < 6) {
                    links.add(english
                            ? ("Section " + (i + 1) + " revisits Section " + (bestJ + 1))
                            : ("بخش " + (i + 1) + " به مبحث بخش " + (bestJ + 1) + " برمی گردد"));
                }
            }
        }
        List<String> symbolList = new ArrayList<>(symbols);
        StringBuilder packet = new StringBuilder();
        packet.append(english
                ? "\nGLOBAL LECTURE OUTLINE & CANONICAL SYMBOL TABLE (keep notation consistent and eliminate cross-section duplication):\n"
                : "\nنقشه کل جلسه و جدول نمادهای یکپارچه (نمادگذاری را در کل جلسه یکسان نگه دار و از تکرار مطالب بخش های دیگر پرهیز کن):\n");
        if (!titles.isEmpty()) {
            packet.append(english ? "Sections: " : "سرفصل ها: ");
            // At most 14 titles and 10 of the up to 12 collected symbols are written.
            for (int i = 0; i < Math.min(14, titles.size()); i++) {
                if (i > 0) packet.append(" | ");
                packet.append(titles.get(i));
            }
            packet.append('\n');
        }
        if (!symbolList.isEmpty()) {
            packet.append(english ? "Canonical Symbols & Equations: " : "نمادها و معادلات تثبیت شده: ");
            for (int i = 0; i < Math.min(10, symbolList.size()); i++) {
                if (i > 0) packet.append(" ; ");
                packet.append(symbolList.get(i));
            }
            packet.append('\n');
        }
        if (!links.isEmpty()) {
            packet.append(english ? "Cross-section continuations: " : "پیوندهای بازگشت مبحث: ");
            for (int i = 0; i < links.size(); i++) {
                if (i > 0) packet.append(" · ");
                packet.append(links.get(i));
            }
            packet.append('\n');
        }
        // trim drops the header's leading newline, and the 1600-character cap can cut a line.
        String out = packet.toString().trim();
        if (out.length() > 1600) out = out.substring(0, 1600).trim();
        return new LectureOutline(titles, symbolList, links, returns, out);
    }

    /**
     * Result of buildLectureOutlineAndSymbols: scatteredReturns counts all detected returns, while
     * returnLinks holds at most six.
     */
    static final class LectureOutline {
        final List<String> sectionTitles;
        final List<String> symbols;
        final List<String> returnLinks;
        final int scatteredReturns;
        final String promptPacket;
        LectureOutline(List<String> sectionTitles, List<String> symbols, List<String> returnLinks,
                       int scatteredReturns, String promptPacket) {
            this.sectionTitles = sectionTitles;
            this.symbols = symbols;
            this.returnLinks = returnLinks;
            this.scatteredReturns = scatteredReturns;
            this.promptPacket = promptPacket;
        }
    }

    /**
     * Applies the same token filter as extractDomainTerms to a single string; null or empty text
     * adds nothing.
     */
    private static void collectTermsFromText(String text, Set<String> out) {
        if (text == null || text.isEmpty()) return;
        Matcher m = TOKEN.matcher(text);
        while (m.find()) {
            String t = normalizeTerm(m.group());
            if (t.length() >= 3 && !STOPWORDS.contains(t)) out.add(t);
        }
    }
}
