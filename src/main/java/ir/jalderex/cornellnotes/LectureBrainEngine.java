/*
 * Shared text and JSON helpers of the lecture brain: normalising model text (clean, with a small
 * STEM spelling pass), clock labels for transcript prompts, a tolerant parser for model JSON, the
 * content-keeping merge of an audit reply, figure renumbering across a whole handout, and the
 * per-chapter result the writer pass produces.
 */
package ir.jalderex.cornellnotes;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LectureBrainEngine {
    private static final Pattern SPACES = Pattern.compile("[ \\t\\u00A0\\u2009\\u202F]+");
    private static final Pattern PERSIAN = Pattern.compile("[\\u0600-\\u06FF]");
    private static final Pattern LATIN_WORD = Pattern.compile("\\b[A-Za-z]{3,}\\b");
    private static final Pattern FIGURE = Pattern.compile("(شکل|Figure|Fig\\.)\\s*([0-9۰-۹]+)");

    /** Common spelling slips in Persian STEM transcripts, wrong form first. */
    private static final String[][] STEM_TYPOS = {
            {"فرمولها", "فرمول ها"}, {"معادلهی", "معادله"}, {"انتگرال گیری", "انتگرال گیری"},
            {"الکترون ها ی", "الکترون های"}, {"مولکولها", "مولکول ها"}, {"واکنشها", "واکنش ها"},
            {"پتانسیل ی", "پتانسیل"}, {"ماتریکس", "ماتریس"}, {"دیفرانسل", "دیفرانسیل"},
            {"فرکانش", "فرکانس"}, {"شتاپ", "شتاب"}, {"الگوریتمها", "الگوریتم ها"}
    };

    private LectureBrainEngine() { }

    /**
     * Trims, drops ZWNJ and kashida (the prompts forbid both), maps Arabic yeh and kaf to the
     * Persian letters and collapses runs of spaces. Null becomes "".
     */
    static String clean(String value) {
        if (value == null) return "";
        String text = value.replace('\u200C', ' ').replace("\u0640", "")
                .replace('ي', 'ی').replace('ك', 'ک').replace("\uFEFF", "");
        StringBuilder out = new StringBuilder(text.length());
        for (String line : text.split("\\R", -1)) {
            if (out.length() > 0) out.append('\n');
            out.append(SPACES.matcher(line).replaceAll(" ").trim());
        }
        return out.toString().replaceAll("\n{3,}", "\n\n").trim();
    }

    /** Repairs a few frequent Persian STEM spelling slips; applied after clean. */
    static String polishStemTypos(String value) {
        if (value == null || value.isEmpty()) return "";
        String text = value;
        for (String[] pair : STEM_TYPOS) text = text.replace(pair[0], pair[1]);
        return text;
    }

    /** M:SS below an hour, H:MM:SS from one hour on; negative or unknown values give 0:00. */
    static String formatClock(double seconds) {
        long total = Double.isFinite(seconds) && seconds > 0 ? (long) Math.floor(seconds) : 0L;
        long hours = total / 3600, minutes = (total % 3600) / 60, secs = total % 60;
        return hours > 0
                ? String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, secs)
                : String.format(Locale.ROOT, "%d:%02d", minutes, secs);
    }

    /**
     * True when the chapter's prose is in the handout language: for English, no section title,
     * summary or note carries Persian letters; for Persian, every section title and most note
     * texts carry them (formulas and short symbols are exempt).
     */
    static boolean matchesHandoutLanguage(ChapterResult chapter, boolean english) {
        if (chapter == null || chapter.sections == null) return false;
        int prose = 0, matching = 0;
        for (int i = 0; i < chapter.sections.length(); i++) {
            JSONObject section = chapter.sections.optJSONObject(i);
            if (section == null) continue;
            String title = section.optString("title");
            if (!title.isEmpty()) {
                prose++;
                if (inLanguage(title, english)) matching++;
                else if (!english) return false;
            }
            String summary = section.optString("summary");
            if (!summary.isEmpty()) { prose++; if (inLanguage(summary, english)) matching++; }
            JSONArray notes = section.optJSONArray("notes");
            for (int j = 0; notes != null && j < notes.length(); j++) {
                JSONObject note = notes.optJSONObject(j);
                if (note == null || "formula".equals(note.optString("kind"))) continue;
                String text = note.optString("text");
                if (text.trim().length() < 12) continue;
                prose++;
                if (inLanguage(text, english)) matching++;
            }
        }
        if (prose == 0) return false;
        return english ? matching == prose : matching * 10 >= prose * 8;
    }

    private static boolean inLanguage(String text, boolean english) {
        boolean persian = PERSIAN.matcher(text).find();
        return english ? !persian && LATIN_WORD.matcher(text).find() : persian;
    }

    /**
     * Parses a JSON object out of model output: strips code fences and any preamble, takes the
     * outermost braces, and falls back to LectureJsonRecovery for cut or slightly broken text.
     */
    static JSONObject parseFlexibleJsonObject(String raw) throws JSONException {
        if (raw == null) throw new JSONException("Empty model output");
        String text = raw.trim();
        if (text.startsWith("```")) {
            int firstLine = text.indexOf('\n');
            text = firstLine < 0 ? "" : text.substring(firstLine + 1);
            int fence = text.lastIndexOf("```");
            if (fence >= 0) text = text.substring(0, fence);
        }
        int open = text.indexOf('{'), close = text.lastIndexOf('}');
        if (open >= 0 && close > open) {
            try {
                return new JSONObject(text.substring(open, close + 1));
            } catch (JSONException ignored) { /* try recovery below */ }
        }
        LectureJsonRecovery.Result recovered = LectureJsonRecovery.recoverObject(text, "STOP");
        if (recovered.success && recovered.json != null) return new JSONObject(recovered.json);
        throw new JSONException("No JSON object in model output");
    }

    /**
     * Keeps the audited version of each section unless it drops content: fewer notes, tables or
     * diagrams, or under 90% of the original note text (70% when condensing is allowed). A lost
     * section keeps its original; top-level keys of the audit fill in where it gave them.
     */
    static JSONObject mergeAuditWithoutContentLoss(JSONObject original, JSONObject audited,
                                                   boolean allowCondensing) throws JSONException {
        if (original == null) return audited == null ? new JSONObject() : audited;
        if (audited == null) return original;
        JSONArray before = original.optJSONArray("sections");
        JSONArray after = audited.optJSONArray("sections");
        if (before == null || after == null) return after == null ? original : audited;
        JSONObject merged = new JSONObject(original.toString());
        java.util.Iterator<String> keys = audited.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!"sections".equals(key) && !isBlank(audited.opt(key))) merged.put(key, audited.get(key));
        }
        // A reply that dropped whole sections is not trusted at all.
        if (after.length() < before.length()) return original;
        JSONArray sections = new JSONArray();
        double keep = allowCondensing ? 0.7 : 0.9;
        for (int i = 0; i < after.length(); i++) {
            JSONObject replacement = after.optJSONObject(i);
            JSONObject source = i < before.length() ? before.optJSONObject(i) : null;
            if (source == null) { if (replacement != null) sections.put(replacement); continue; }
            boolean lost = replacement == null
                    || count(replacement, "notes") < count(source, "notes")
                    || count(replacement, "tables") < count(source, "tables")
                    || count(replacement, "diagrams") + count(replacement, "diagramSpecs")
                    < count(source, "diagrams") + count(source, "diagramSpecs")
                    || noteChars(replacement) < noteChars(source) * keep;
            sections.put(lost ? source : replacement);
        }
        return merged.put("sections", sections);
    }

    private static boolean isBlank(Object value) {
        return value == null || value == JSONObject.NULL
                || (value instanceof String && ((String) value).trim().isEmpty())
                || (value instanceof JSONArray && ((JSONArray) value).length() == 0);
    }

    private static int count(JSONObject section, String key) {
        JSONArray array = section.optJSONArray(key);
        return array == null ? 0 : array.length();
    }

    private static int noteChars(JSONObject section) {
        JSONArray notes = section.optJSONArray("notes");
        int chars = 0;
        for (int i = 0; notes != null && i < notes.length(); i++) {
            JSONObject note = notes.optJSONObject(i);
            if (note != null) chars += note.optString("text").trim().length();
        }
        return chars;
    }

    /**
     * Numbers the figures of the whole handout 1..n in reading order. Each section's own figure
     * numbers (in diagram captions) are mapped to the global ones, and references in that
     * section's notes and summary follow the same map.
     */
    static void renumberFiguresGlobally(JSONObject notes, boolean english) {
        JSONArray sections = notes == null ? null : notes.optJSONArray("sections");
        if (sections == null) return;
        int next = 1;
        String label = english ? "Figure" : "شکل";
        try {
            for (int i = 0; i < sections.length(); i++) {
                JSONObject section = sections.optJSONObject(i);
                if (section == null) continue;
                Map<String, Integer> map = new LinkedHashMap<>();
                for (String key : new String[]{"diagrams", "diagramSpecs"}) {
                    JSONArray diagrams = section.optJSONArray(key);
                    for (int j = 0; diagrams != null && j < diagrams.length(); j++) {
                        JSONObject diagram = diagrams.optJSONObject(j);
                        if (diagram == null) continue;
                        String caption = diagram.optString("caption", "");
                        Matcher m = FIGURE.matcher(caption);
                        String local = m.find() ? latinDigits(m.group(2)) : "#" + key + j;
                        Integer number = map.get(local);
                        if (number == null) map.put(local, number = next++);
                        String numbered = label + " " + (english ? String.valueOf(number)
                                : JozveshoEngine.persianDigits(number));
                        diagram.put("caption", m.find(0)
                                ? caption.substring(0, m.start()) + numbered + caption.substring(m.end())
                                : caption.isEmpty() ? numbered : numbered + ": " + caption);
                    }
                }
                if (map.isEmpty()) continue;
                JSONArray list = section.optJSONArray("notes");
                for (int j = 0; list != null && j < list.length(); j++) {
                    JSONObject note = list.optJSONObject(j);
                    if (note != null) note.put("text", remap(note.optString("text"), map, label, english));
                }
                if (section.has("summary")) section.put("summary", remap(section.optString("summary"), map, label, english));
            }
        } catch (JSONException ignored) {
            // A section that cannot be written keeps its old numbers.
        }
    }

    private static String remap(String text, Map<String, Integer> map, String label, boolean english) {
        Matcher m = FIGURE.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            Integer number = map.get(latinDigits(m.group(2)));
            String replacement = number == null ? m.group()
                    : label + " " + (english ? String.valueOf(number) : JozveshoEngine.persianDigits(number));
            m.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static String latinDigits(String digits) {
        StringBuilder out = new StringBuilder();
        for (char c : digits.toCharArray()) out.append(c >= '۰' && c <= '۹' ? (char) ('0' + (c - '۰')) : c);
        return out.toString();
    }

    /** One written chapter as the writer pass returns it (ChapterResponseSchema shape). */
    static final class ChapterResult {
        final JSONArray sections;
        final JSONArray transcript;
        final JSONArray dialogue;
        final JSONArray glossary;
        final JSONArray adminNotices;
        final JSONArray references;
        final JSONArray selfQuiz;
        final String sessionHook;
        final String prevLink;
        final String nextLink;
        final JSONObject overviewTable;
        final String rollingSummary;
        final boolean english;
        final String handoutTitle;

        ChapterResult(JSONArray sections, JSONArray transcript, JSONArray dialogue, JSONArray glossary,
                      JSONArray adminNotices, JSONArray references, JSONArray selfQuiz, String sessionHook,
                      String prevLink, String nextLink, JSONObject overviewTable, String rollingSummary,
                      boolean english, String handoutTitle) {
            this.sections = sections == null ? new JSONArray() : sections;
            this.transcript = transcript == null ? new JSONArray() : transcript;
            this.dialogue = dialogue == null ? new JSONArray() : dialogue;
            this.glossary = glossary == null ? new JSONArray() : glossary;
            this.adminNotices = adminNotices == null ? new JSONArray() : adminNotices;
            this.references = references == null ? new JSONArray() : references;
            this.selfQuiz = selfQuiz == null ? new JSONArray() : selfQuiz;
            this.sessionHook = sessionHook == null ? "" : sessionHook;
            this.prevLink = prevLink == null ? "" : prevLink;
            this.nextLink = nextLink == null ? "" : nextLink;
            this.overviewTable = overviewTable;
            this.rollingSummary = rollingSummary == null ? "" : rollingSummary;
            this.english = english;
            this.handoutTitle = handoutTitle == null ? "" : handoutTitle;
        }

        /** Reads a writer reply; the rolling summary is the section summaries joined. */
        static ChapterResult from(JSONObject reply, boolean english) {
            JSONArray sections = reply.optJSONArray("sections");
            StringBuilder rolling = new StringBuilder();
            for (int i = 0; sections != null && i < sections.length(); i++) {
                JSONObject section = sections.optJSONObject(i);
                String summary = section == null ? "" : clean(section.optString("summary"));
                if (!summary.isEmpty()) rolling.append(rolling.length() > 0 ? " " : "").append(summary);
            }
            return new ChapterResult(sections, reply.optJSONArray("transcript"), reply.optJSONArray("dialogue"),
                    reply.optJSONArray("glossary"), reply.optJSONArray("adminNotices"),
                    reply.optJSONArray("references"), reply.optJSONArray("selfQuiz"),
                    reply.optString("sessionHook", ""), reply.optString("prevLink", ""),
                    reply.optString("nextLink", ""), reply.optJSONObject("overviewTable"),
                    rolling.toString(), english, reply.optString("handoutTitle", ""));
        }
    }
}
