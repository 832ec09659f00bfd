/*
 * Builds a cross-session memory for a course before distillation. buildAndMergeGlossary asks the
 * archive to visit the course's sessions and keeps up to five other sessions whose notes have
 * sections. It then calls mergePriorGlossary, which appends their glossary terms to the caller's
 * JSONArray in place, and buildMemoryPacket, which condenses their topics, formulas and keywords
 * into prompt text. Both helpers re-apply the same self and empty-section filters, so they give
 * the same result when called directly with an unfiltered list.
 */
package ir.jalderex.cornellnotes;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Cross-session memory.
//
// Before a session is distilled we read a compact packet of the course's OWN
// earlier sessions (their section topics, formula notes and keywords) and merge
// their glossary terms into the new session's glossary, so terms and notation
// stay consistent across sessions. An empty packet simply contributes nothing.
final class CourseMemoryBrain {
    /**
     * Enforced twice: while collecting in the visitor and again in buildMemoryPacket, which skips
     * sessions past this count.
     */
    private static final int MAX_PRIOR_SESSIONS = 5;
    /**
     * Hard cap on the returned packet; longer text is cut at this index, possibly mid-line or
     * mid-formula, then re-trimmed.
     */
    private static final int MAX_PACKET_CHARS = 1350;

    private CourseMemoryBrain() {
    }

    // Collect up to MAX_PRIOR_SESSIONS earlier sessions of the course that have sections,
    // append their glossary terms to the new session's glossary JSONArray and return
    // a prompt packet describing those earlier sessions.
    static String buildAndMergeGlossary(LessonArchive archive, JSONObject courseInfo,
                                        JSONArray sessionGlossary, boolean english) {
        if (archive == null || courseInfo == null) {
            return "";
        }
        // An empty id disables the self check, so every visited session can be taken as prior.
        String selfArchive = courseInfo.optString("archiveId", "");
        List<JSONObject> prior = new ArrayList<>();
        try {
            // The visitor keeps returning once five sessions are held; it cannot stop the visit
            // early.
            archive.visitCourse(courseInfo, other -> {
                if (other == null || prior.size() >= MAX_PRIOR_SESSIONS) {
                    return;
                }
                String archiveId = other.optString("archiveId", "");
                if (!selfArchive.isEmpty() && selfArchive.equals(archiveId)) {
                    return;
                }
                JSONObject notes = other.optJSONObject("notes");
                JSONArray notesSections = notes == null ? null : notes.optJSONArray("sections");
                if (notesSections == null || notesSections.length() == 0) {
                    return;
                }
                prior.add(other);
            });
        } catch (Exception ignored) {
            // Memory is best-effort: an archive hiccup must never block distillation.
        }
        // Sessions gathered before an exception in visitCourse are still used here.
        if (prior.isEmpty()) {
            return "";
        }
        // The merge runs first and mutates sessionGlossary; the packet does not depend on it.
        mergePriorGlossary(prior, selfArchive, sessionGlossary);
        return buildMemoryPacket(prior, selfArchive, english);
    }

    // Append prior-session glossary terms (deduped by English term) after the
    // terms already extracted for this session.
    static int mergePriorGlossary(List<JSONObject> prior, String selfArchive, JSONArray sessionGlossary) {
        if (prior == null || sessionGlossary == null) {
            return 0;
        }
        // Seeded with this session's English terms, trimmed and lower-cased, so existing terms
        // always win and later duplicates across prior sessions are also dropped.
        Set<String> seenEnglish = new LinkedHashSet<>();
        for (int i = 0; i < sessionGlossary.length(); i++) {
            JSONObject term = sessionGlossary.optJSONObject(i);
            if (term != null) {
                String en = term.optString("en", "").trim().toLowerCase(Locale.ROOT);
                if (!en.isEmpty()) {
                    seenEnglish.add(en);
                }
            }
        }
        int added = 0;
        for (JSONObject other : prior) {
            if (other == null) {
                continue;
            }
            if (selfArchive != null && !selfArchive.isEmpty() && selfArchive.equals(other.optString("archiveId", ""))) {
                continue;
            }
            JSONObject notes = other.optJSONObject("notes");
            JSONArray terms = notes == null ? null : notes.optJSONArray("glossary");
            if (terms == null) {
                continue;
            }
            // The 40-term cap is checked per term, so a session can be cut off partway through its
            // glossary.
            for (int i = 0; i < terms.length() && added < 40; i++) {
                JSONObject term = terms.optJSONObject(i);
                if (term == null) {
                    continue;
                }
                String fa = LectureBrainEngine.clean(term.optString("fa", ""));
                String en = LectureBrainEngine.clean(term.optString("en", ""));
                // Only the English side is checked; the Persian side may be empty. Set.add
                // returning false is the duplicate test, e.g. "Entropy" is skipped when "entropy"
                // is already seen.
                if (en.length() < 2 || !seenEnglish.add(en.toLowerCase(Locale.ROOT))) {
                    continue;
                }
                try {
                    sessionGlossary.put(new JSONObject().put("fa", fa).put("en", en));
                    added++;
                } catch (JSONException ignored) {
                    // Malformed prior entries never block distillation.
                }
            }
        }
        return added;
    }

    /**
     * Packet lines: a header, one topic line per session with titles, a formula line and a keyword
     * line.
     */
    static String buildMemoryPacket(List<JSONObject> prior, String selfArchive, boolean english) {
        if (prior == null || prior.isEmpty()) {
            return "";
        }
        List<String> topicLines = new ArrayList<>();
        Set<String> equations = new LinkedHashSet<>();
        Set<String> keywords = new LinkedHashSet<>();
        int usedSessions = 0;
        for (JSONObject other : prior) {
            // Uses continue rather than break, so remaining entries are scanned but ignored.
            if (other == null || usedSessions >= MAX_PRIOR_SESSIONS) {
                continue;
            }
            if (selfArchive != null && !selfArchive.isEmpty() && selfArchive.equals(other.optString("archiveId", ""))) {
                continue;
            }
            JSONObject notes = other.optJSONObject("notes");
            JSONArray sections = notes == null ? null : notes.optJSONArray("sections");
            if (sections == null || sections.length() == 0) {
                continue;
            }
            usedSessions++;
            LessonDetails details = LessonDetails.from(other);
            String topic = !details.session.isEmpty() ? details.session : other.optString("session", "");
            if (topic.trim().isEmpty()) {
                // Fallback label numbered by the count of sessions used so far, e.g. the second
                // usable session becomes "Prior session 2".
                topic = english ? "Prior session " + usedSessions : "جلسه قبلی " + usedSessions;
            } else {
                topic = LectureBrainEngine.clean(topic);
            }
            StringBuilder parts = new StringBuilder();
            for (int s = 0; s < sections.length(); s++) {
                JSONObject section = sections.optJSONObject(s);
                if (section == null) {
                    continue;
                }
                String title = LectureBrainEngine.clean(section.optString("title", ""));
                // The limit is by section index, not by titles kept: an untitled or null section
                // among the first four still uses up a slot.
                if (!title.isEmpty() && s < 4) {
                    if (parts.length() > 0) {
                        // The Arabic comma separates titles in both languages.
                        parts.append("، ");
                    }
                    parts.append(title);
                }
                JSONArray sectionNotes = section.optJSONArray("notes");
                if (sectionNotes != null) {
                    // At most 8 distinct formulas in first-seen order across all sessions; e.g.
                    // "x=1" (3 chars) is dropped, "E=mc^2" (6 chars) is kept.
                    for (int n = 0; n < sectionNotes.length() && equations.size() < 8; n++) {
                        JSONObject note = sectionNotes.optJSONObject(n);
                        if (note == null || !"formula".equals(note.optString("kind"))) {
                            continue;
                        }
                        String formula = note.optString("text", "").trim();
                        if (formula.length() >= 4 && formula.length() <= 72) {
                            equations.add(formula);
                        }
                    }
                }
                JSONArray keywordArray = section.optJSONArray("keywords");
                if (keywordArray != null) {
                    // Up to 14 distinct keywords of 2 to 36 characters each after cleaning.
                    for (int k = 0; k < keywordArray.length() && keywords.size() < 14; k++) {
                        String keyword = LectureBrainEngine.clean(keywordArray.optString(k, ""));
                        if (keyword.length() >= 2 && keyword.length() <= 36) {
                            keywords.add(keyword);
                        }
                    }
                }
            }
            // A session without titles gets no topic line but its formulas and keywords still
            // count.
            if (parts.length() > 0) {
                topicLines.add("- " + topic + ": " + parts);
            }
        }
        // Keywords alone never produce a packet; at least one topic line or formula is needed.
        if (topicLines.isEmpty() && equations.isEmpty()) {
            return "";
        }

        StringBuilder out = new StringBuilder();
        if (english) {
            out.append("Prior sessions of this course (continuity & consistent notation only; NEVER repeat old topics unless taught in today's source):\n");
        } else {
            out.append("حافظه طولی جلسات قبلی همین درس (فقط برای یکدستی نمادگذاری و پیوند با جلسه قبل؛ مطالب جلسات قبل را تکرار نکن مگر اینکه امروز تدریس شوند):\n");
        }
        for (String line : topicLines) {
            out.append(line).append('\n');
        }
        if (!equations.isEmpty()) {
            out.append(english ? "Established prior equations/notation: " : "معادلات و نمادهای تثبیت شده جلسات قبل: ");
            boolean first = true;
            for (String formula : equations) {
                if (!first) {
                    out.append(" | ");
                }
                out.append(formula);
                first = false;
            }
            out.append('\n');
        }
        // Last line, so it gets no trailing newline; the trim below removes the formula line's
        // newline when no keywords follow.
        if (!keywords.isEmpty()) {
            out.append(english ? "Prior key terms: " : "کلیدواژه های ثابت جلسات قبل: ");
            boolean first = true;
            for (String keyword : keywords) {
                if (!first) {
                    out.append("، ");
                }
                out.append(keyword);
                first = false;
            }
        }
        String packet = out.toString().trim();
        if (packet.length() > MAX_PACKET_CHARS) {
            packet = packet.substring(0, MAX_PACKET_CHARS).trim();
        }
        return packet;
    }
}
