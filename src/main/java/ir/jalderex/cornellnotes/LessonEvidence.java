/*
 * Links lesson topics and free-text queries to time ranges in a lesson's JSON "transcript" array.
 * An instance indexes the start and end seconds of each non-review segment by id, so startOf and
 * endOf can reduce a topic's "sources" id list to its earliest start and latest end. The static
 * helpers read the transcript directly: textAt and endAt find the segment covering a playback
 * position, bestRangeFor scores segments against a query by rarity-weighted token overlap, and
 * clock formats seconds for display. Every time passes through validTime, and -1, "" or null mean
 * nothing was found.
 */
package ir.jalderex.cornellnotes;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class LessonEvidence {
    /**
     * Tokens ignored for matching, checked both before and after suffix stripping; the repeated
     * entry collapses in the set.
     */
    private static final Set<String> MATCH_STOP = new HashSet<>(Arrays.asList(
            "است","هست","بود","شود","دارد","دارند","می","های","برای","این","آن","که","از","به","در","با",
            "را","یا","هم","اما","ولی","چون","زیرا","پس","اگر","نیز","باید","شده","شده","کند","کنند",
            "کرد","کرده","می\u200cشود","می\u200cکند","چرا","چگونه","چیست","کدام","چه","روش","بخش","نکته","جلسه",
            "استاد","سوال","پاسخ","مورد","صورت","استفاده","مختلف","the","and","for","with","that",
            "this","from","what","why","how","which","are"));
    /**
     * Segment id to start seconds; only ids above zero with a valid start are kept.
     */
    private final Map<Integer, Double> starts = new HashMap<>();
    /**
     * Filled only for ids already in starts, and only when the end is valid and later than the
     * start.
     */
    private final Map<Integer, Double> ends = new HashMap<>();

    /**
     * Segments marked review, or lacking a positive id or valid start, are skipped; a later
     * segment with the same id overwrites an earlier one.
     */
    LessonEvidence(JSONObject lesson) {
        JSONArray transcript = lesson.optJSONArray("transcript");
        if (transcript == null) return;
        for (int i = 0; i < transcript.length(); i++) {
            JSONObject segment = transcript.optJSONObject(i);
            if (segment == null || segment.optBoolean("review")) continue;
            int id = segment.optInt("id", -1);
            double tick = segment.optDouble("start", -1);
            if (id > 0 && validTime(tick)) {
                starts.put(id, tick);
                double end = segment.optDouble("end", -1);
                if (validTime(end) && end > tick) ends.put(id, end);
            }
        }
    }

    /**
     * Returns -1 when the topic is null, has no sources, or none of its source ids has a recorded
     * start; non-integer entries become -1 and never match.
     */
    double startOf(JSONObject topic) {
        if (topic == null) return -1;
        JSONArray sources = topic.optJSONArray("sources");
        if (sources == null) return -1;
        double earliest = -1;
        for (int i = 0; i < sources.length(); i++) {
            Double tick = starts.get(sources.optInt(i, -1));
            if (tick != null && (earliest < 0 || tick < earliest)) earliest = tick;
        }
        return earliest;
    }

    double endOf(JSONObject topic) {
        JSONArray sources = topic == null ? null : topic.optJSONArray("sources");
        double latest = -1;
        for (int i = 0; sources != null && i < sources.length(); i++) {
            Double tick = ends.get(sources.optInt(i, -1));
            // latest starts at -1 and stored ends are nonnegative, so the result is the largest
            // end or -1 when no source has one.
            if (tick != null) latest = Math.max(latest, tick);
        }
        return latest;
    }

    /**
     * Returns the trimmed text of the first non-review segment whose start lies within 0.05 s of
     * seconds or whose [start, end) range contains it; 12.03 matches a segment starting at 12.0
     * even with no end.
     */
    static String textAt(JSONObject lesson, double seconds) {
        if (lesson == null || !validTime(seconds)) return "";
        JSONArray transcript = lesson.optJSONArray("transcript");
        for (int i = 0; transcript != null && i < transcript.length(); i++) {
            JSONObject item = transcript.optJSONObject(i);
            if (item == null || item.optBoolean("review")) continue;
            double start = item.optDouble("start", -1);
            double end = item.optDouble("end", -1);
            if (validTime(start) && (Math.abs(seconds - start) < 0.05 || seconds >= start && validTime(end) && seconds < end)) {
                return item.optString("text").trim();
            }
        }
        return "";
    }

    static double endAt(JSONObject lesson, double seconds) {
        if (lesson == null || !validTime(seconds)) return -1;
        JSONArray transcript = lesson.optJSONArray("transcript");
        for (int i = 0; transcript != null && i < transcript.length(); i++) {
            JSONObject item = transcript.optJSONObject(i);
            if (item == null || item.optBoolean("review")) continue;
            double start = item.optDouble("start", -1);
            double end = item.optDouble("end", -1);
            // Same lookup as textAt with a wider 0.5 s tolerance; with seconds 10.2 and a segment
            // at 10.0 to 10.1 the end is not beyond seconds, so 45.2 is returned.
            if (validTime(start) && (Math.abs(seconds - start) < .5 || seconds >= start && validTime(end) && seconds < end)) {
                return validTime(end) && end > seconds ? end : seconds + 35;
            }
        }
        return seconds + 35;
    }

    /**
     * Returns {start, end} of the best-matching segment, or null when nothing matches strongly
     * enough or the winner has no usable time.
     */
    static double[] bestRangeFor(JSONObject lesson, String query) {
        if (lesson == null || query == null || query.trim().isEmpty()) return null;
        JSONArray transcript = lesson.optJSONArray("transcript");
        if (transcript == null || transcript.length() == 0) return null;
        int count = transcript.length();
        double[] starts = new double[count];
        double[] ends = new double[count];
        boolean[] timed = new boolean[count];
        // Parallel arrays indexed by transcript position; review or null segments stay untimed
        // with null terms.
        Set<String>[] segmentTerms = new Set[count];
        // Counts how many segments contain each term, once per segment since terms is a set.
        Map<String, Integer> frequency = new HashMap<>();
        int indexed = 0;
        for (int i = 0; i < count; i++) {
            JSONObject segment = transcript.optJSONObject(i);
            if (segment == null || segment.optBoolean("review")) { starts[i] = -1; ends[i] = -1; continue; }
            double start = segment.optDouble("start", -1);
            double end = segment.optDouble("end", -1);
            starts[i] = validTime(start) ? start : -1;
            ends[i] = validTime(end) && end > start ? end : -1;
            timed[i] = validTime(starts[i]);
            String text = segment.optString("text", "");
            // Segments without text keep their timing for interpolation but can never match.
            if (text.isEmpty()) continue;
            Set<String> terms = contentTokens(text);
            segmentTerms[i] = terms;
            if (terms.isEmpty()) continue;
            indexed++;
            for (String term : terms) frequency.put(term, frequency.containsKey(term) ? frequency.get(term) + 1 : 1);
        }
        if (indexed == 0) return null;
        // Estimate timings for untimed segments lying between two timed neighbours,
        // at most three segments apart and no more than 240 seconds apart.
        for (int i = 0; i < count; i++) {
            if (timed[i]) continue;
            int previous = i - 1;
            while (previous >= 0 && !validTime(starts[previous])) previous--;
            int next = i + 1;
            while (next < count && !validTime(starts[next])) next++;
            // Neighbours are found through starts, so a segment interpolated earlier in this loop
            // serves as the previous neighbour for the next one. Example: segment 0 ends at 10,
            // segment 4 starts at 40; segment 1 gets 10 + 30 * 1/4 = 17.5 to 32.5, then segment 2
            // uses segment 1's end, giving 32.5 + 7.5 * 1/3 = 35.
            if (previous < 0 || next >= count || next - previous - 1 > 3) continue;
            double lower = validTime(ends[previous]) ? ends[previous] : starts[previous];
            double upper = starts[next];
            double span = upper - lower;
            if (upper <= lower || span > 240) continue;
            int steps = next - previous;
            starts[i] = lower + span * ((i - previous) / (double) steps);
            // Estimated duration is clamped between 15 and 45 seconds.
            ends[i] = starts[i] + Math.max(15, Math.min(45, span / steps));
            timed[i] = true;
        }
        Set<String> queryTerms = contentTokens(query);
        if (queryTerms.isEmpty()) return null;
        int best = -1;
        int bestHits = 0;
        double bestScore = 0;
        for (int i = 0; i < count; i++) {
            Set<String> terms = segmentTerms[i];
            if (terms == null || terms.isEmpty()) continue;
            int hits = 0;
            double score = 0;
            for (String term : queryTerms) {
                if (!terms.contains(term)) continue;
                int frequencyValue = frequency.containsKey(term) ? frequency.get(term) : 1;
                // With 10 indexed segments, a term found in one gives ln(11 / 1.5) ≈ 1.99 and one
                // found in all ten gives ln(11 / 10.5) ≈ 0.05; each hit also adds 0.25.
                double rarity = Math.log((indexed + 1.0) / (frequencyValue + .5));
                score += rarity + .25;
                hits++;
            }
            if (hits == 0) continue;
            // Damps long segments: a single 2.24 hit in a segment of 6 terms scores 2.24 / 3 ≈
            // 0.75.
            score /= Math.sqrt(terms.size() + 3.0);
            // Strict comparison keeps the earliest segment on a tie.
            if (score > bestScore) {
                bestScore = score;
                bestHits = hits;
                best = i;
            }
        }
        if (best < 0 || !timed[best]) return null;
        // A one-term match needs at least 1.35; any match needs at least 0.85, so the 0.75 example
        // above is rejected.
        if (bestHits < 2 && bestScore < 1.35) return null;
        if (bestScore < .85) return null;
        double start = starts[best];
        double end = validTime(ends[best]) && ends[best] > start ? ends[best] : start + 35;
        return new double[]{start, end};
    }

    /**
     * Folds text with LessonArchive.fold, splits on whitespace, and keeps tokens of at least three
     * characters that are not stop words, adding a suffix-stripped variant beside each.
     */
    private static Set<String> contentTokens(String text) {
        Set<String> result = new HashSet<>();
        String[] tokens = LessonArchive.fold(text).split("\\s+");
        for (String raw : tokens) {
            if (raw.length() < 3 || MATCH_STOP.contains(raw)) continue;
            result.add(raw);
            String folded = stripPersianSuffix(raw);
            if (folded.length() >= 3 && !MATCH_STOP.contains(folded)) result.add(folded);
        }
        return result;
    }

    /**
     * Removes at most one ending, trying three-, then two-, then one-character endings; the length
     * checks leave at least three characters.
     */
    private static String stripPersianSuffix(String value) {
        if (value.length() > 5 && (value.endsWith("های") || value.endsWith("تان") || value.endsWith("شان")
                || value.endsWith("مان")))
            return value.substring(0, value.length() - 3);
        if (value.length() > 4 && (value.endsWith("ها") || value.endsWith("ات") || value.endsWith("ان") || value.endsWith("اش")))
            return value.substring(0, value.length() - 2);
        if (value.length() > 4 && (value.endsWith("ش") || value.endsWith("ی") || value.endsWith("م")))
            return value.substring(0, value.length() - 1);
        return value;
    }

    /**
     * Rejects NaN, infinities and negatives, so the -1 sentinel is never a valid time.
     */
    static boolean validTime(double seconds) { return Double.isFinite(seconds) && seconds >= 0; }

    /**
     * Truncates fractions; 125.9 gives "2:05" and 3725 gives "1:02:05", with digits formatted in
     * the fa-IR locale unless latin is set.
     */
    static String clock(double seconds, boolean latin) {
        if (!validTime(seconds)) return "";
        long total = (long) seconds;
        Locale locale = latin ? Locale.ROOT : new Locale("fa", "IR");
        return total >= 3600
                ? String.format(locale, "%d:%02d:%02d", total / 3600, (total / 60) % 60, total % 60)
                : String.format(locale, "%d:%02d", total / 60, total % 60);
    }
}
