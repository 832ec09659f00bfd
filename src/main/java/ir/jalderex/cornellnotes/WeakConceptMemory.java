/*
 * Keeps, per course, a JSON list of concepts the student missed, in one file under the app's files
 * directory. recordAttemptInFile reads the whole file and updates or creates the matching entry.
 * It then prunes retired and stale entries, sorts by misses and recency, keeps the top 24 and
 * writes the file back through a temporary file. activeWeakConceptsFromFile and
 * promptPacketFromFile read that stored order, apply the same pruning at read time and turn the
 * first few concepts into prompt text. The Context wrappers only supply the file path and the
 * current time.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Local per-course store of weak concepts: a missed concept keeps returning until it is
 * answered correctly twice in a row or goes stale.
 */
final class WeakConceptMemory {
    private static final String FILE_NAME = "weak-concepts.json";
    private static final int MAX_ITEMS_PER_COURSE = 24;
    private static final int MAX_PROMPT_ITEMS = 5;
    private static final int MAX_PROMPT_CHARS = 480;
    /**
     * 120 days in milliseconds, 10,368,000,000, computed in long arithmetic.
     */
    private static final long STALE_TTL_MS = 120L * 24L * 60L * 60L * 1000L;

    private WeakConceptMemory() {
    }

    static File storeFile(Context context) {
        return context == null ? null : new File(context.getFilesDir(), FILE_NAME);
    }

    /**
     * Both record methods are static synchronized on the class, so file read-modify-write cycles
     * within this process run one at a time.
     */
    static synchronized void recordAttempt(Context context, String course, String concept, boolean correct, String source) {
        if (context == null) return;
        recordAttemptInFile(storeFile(context), course, concept, correct, source, System.currentTimeMillis());
    }

    static synchronized void recordAttemptInFile(
            File file,
            String course,
            String concept,
            boolean correct,
            String source,
            long nowMs
    ) {
        if (file == null) return;
        String normalizedCourse = normalizeCourse(course);
        String cleanConcept = cleanConcept(concept);
        if (normalizedCourse.isEmpty() || cleanConcept.length() < 3) return;
        // The match key lowercases the text and maps two character pairs onto single forms, so
        // spelling variants share one entry; the stored display text follows the latest spelling.
        String key = cleanConcept.toLowerCase(Locale.ROOT).replace('\u064a', '\u06cc').replace('\u0643', '\u06a9');
        JSONObject root = loadFromFile(file);
        try {
            JSONObject courses = root.optJSONObject("courses");
            if (courses == null) {
                courses = new JSONObject();
                root.put("courses", courses);
            }
            JSONArray items = courses.optJSONArray(normalizedCourse);
            if (items == null) {
                items = new JSONArray();
                courses.put(normalizedCourse, items);
            }
            JSONObject target = null;
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                if (key.equals(item.optString("norm"))) {
                    target = item;
                    break;
                }
            }
            if (target == null) {
                // A correct answer for an untracked concept changes nothing and writes no file.
                if (correct) return;
                target = new JSONObject()
                        .put("norm", key)
                        .put("concept", cleanConcept)
                        .put("misses", 1)
                        .put("streakHits", 0)
                        .put("source", source == null ? "study" : source)
                        .put("updatedAt", nowMs);
                items.put(target);
            } else {
                target.put("concept", cleanConcept);
                target.put("updatedAt", nowMs);
                // A miss resets streakHits to 0, so streakHits counts consecutive correct answers
                // since the last miss. For example, miss, hit, hit leaves misses 1 and streakHits
                // 2, and the pruning below drops the entry.
                if (correct) {
                    target.put("streakHits", target.optInt("streakHits", 0) + 1);
                } else {
                    target.put("misses", target.optInt("misses", 0) + 1);
                    target.put("streakHits", 0);
                    if (source != null && !source.isEmpty()) {
                        target.put("source", source);
                    }
                }
            }
            List<JSONObject> kept = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                // Entries without updatedAt default to now, so they never go stale.
                if (item.optInt("streakHits", 0) >= 2) continue;
                if (nowMs - item.optLong("updatedAt", nowMs) > STALE_TTL_MS) continue;
                kept.add(item);
            }
            // Most misses first, then most recently updated first.
            Collections.sort(kept, Comparator
                    .comparingInt((JSONObject o) -> o.optInt("misses", 1))
                    .reversed()
                    .thenComparing(Comparator
                            .comparingLong((JSONObject o) -> o.optLong("updatedAt", 0L))
                            .reversed()));
            JSONArray trimmed = new JSONArray();
            // The lowest-ranked entries, those with the fewest misses and the oldest among equals,
            // are dropped beyond 24.
            for (int i = 0; i < Math.min(MAX_ITEMS_PER_COURSE, kept.size()); i++) {
                trimmed.put(kept.get(i));
            }
            // The trimmed array replaces the course list, so pruning is saved with every recorded
            // attempt.
            courses.put(normalizedCourse, trimmed);
            saveToFile(file, root);
        } catch (Exception ignored) {
        }
    }

    static List<String> activeWeakConcepts(Context context, String course) {
        return activeWeakConceptsFromFile(storeFile(context), course, System.currentTimeMillis());
    }

    /**
     * Relies on the order sorted at write time and returns at most five concepts. Retired and
     * stale entries are skipped again because time may have passed since the last write. Entries
     * whose cleaned text is empty are dropped.
     */
    static List<String> activeWeakConceptsFromFile(File file, String course, long nowMs) {
        List<String> out = new ArrayList<>();
        if (file == null) return out;
        String normalizedCourse = normalizeCourse(course);
        if (normalizedCourse.isEmpty()) return out;
        JSONObject root = loadFromFile(file);
        JSONObject courses = root.optJSONObject("courses");
        JSONArray items = courses == null ? null : courses.optJSONArray(normalizedCourse);
        if (items == null) return out;
        for (int i = 0; i < items.length() && out.size() < MAX_PROMPT_ITEMS; i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            if (item.optInt("streakHits", 0) >= 2) continue;
            if (nowMs - item.optLong("updatedAt", nowMs) > STALE_TTL_MS) continue;
            String concept = cleanConcept(item.optString("concept", ""));
            if (!concept.isEmpty()) out.add(concept);
        }
        return out;
    }

    /** Short prompt packet listing the active weak concepts, in English or Persian. */
    static String promptPacket(Context context, String course, boolean englishPrompt) {
        return promptPacketFromFile(storeFile(context), course, englishPrompt, System.currentTimeMillis());
    }

    /**
     * Returns an empty string when no concept is active. Otherwise it gives a language-specific
     * prefix followed by the concepts joined with a separator, cut to 480 characters, which can
     * end in the middle of a concept.
     */
    static String promptPacketFromFile(File file, String course, boolean englishPrompt, long nowMs) {
        List<String> concepts = activeWeakConceptsFromFile(file, course, nowMs);
        if (concepts.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        if (englishPrompt) {
            sb.append("Student weak concepts from prior drills/oral exams (ONLY if touched in today's source, clarify them cleanly and include a targeted review question; NEVER fabricate off-source topics): ");
        } else {
            sb.append("\u0646\u0642\u0627\u0637 \u0636\u0639\u0641 \u0642\u0628\u0644\u06cc \u062f\u0627\u0646\u0634\u062c\u0648 \u062f\u0631 \u0647\u0645\u06cc\u0646 \u062f\u0631\u0633 \u0627\u0632 \u0645\u0631\u0648\u0631\u0647\u0627 \u0648 \u0622\u0632\u0645\u0648\u0646 \u0634\u0641\u0627\u0647\u06cc (\u0641\u0642\u0637 \u0627\u06af\u0631 \u062f\u0631 \u0645\u0646\u0628\u0639 \u0627\u0645\u0631\u0648\u0632 \u0628\u0647 \u0622\u0646 \u0647\u0627 \u0627\u0634\u0627\u0631\u0647 \u0634\u062f\u060c \u062a\u0648\u0636\u06cc\u062d \u0634\u0641\u0627\u0641 \u062a\u0631 \u0648 \u06cc\u06a9 \u0646\u06a9\u062a\u0647 \u06cc\u0627 \u067e\u0631\u0633\u0634 \u0647\u062f\u0641\u0645\u0646\u062f \u0628\u0646\u0648\u06cc\u0633\u061b \u0645\u0637\u0644\u0628 \u062e\u0627\u0631\u062c \u0627\u0632 \u0645\u0646\u0628\u0639 \u0646\u0633\u0627\u0632): ");
        }
        for (int i = 0; i < concepts.size(); i++) {
            if (i > 0) sb.append(" \u00b7 ");
            sb.append(concepts.get(i));
        }
        String out = sb.toString().trim();
        if (out.length() > MAX_PROMPT_CHARS) out = out.substring(0, MAX_PROMPT_CHARS).trim();
        return out;
    }

    /**
     * Trims the name, lowercases it with the root locale and applies the same two character
     * mappings as the concept key. It also turns U+200C into a space and collapses whitespace
     * runs, so names differing only in these ways share one list.
     */
    private static String normalizeCourse(String course) {
        if (course == null) return "";
        return course.trim()
                .toLowerCase(Locale.ROOT)
                .replace('\u064a', '\u06cc')
                .replace('\u0643', '\u06a9')
                .replace("\u200C", " ")
                .replaceAll("\\s+", " ");
    }

    /**
     * Turns U+200C into a space, collapses whitespace and caps the text at 96 characters; case is
     * kept.
     */
    private static String cleanConcept(String concept) {
        if (concept == null) return "";
        String s = concept.replace("\u200C", " ").replaceAll("\\s+", " ").trim();
        if (s.length() > 96) s = s.substring(0, 96).trim();
        return s;
    }

    /**
     * Missing, unreadable or unparsable files all give an empty object, so the next save replaces
     * a damaged store with a fresh one. Reading stops once more than 2 MB is buffered, and that
     * truncated text is still passed to the parser.
     */
    private static JSONObject loadFromFile(File file) {
        try {
            if (file == null || !file.isFile()) {
                return new JSONObject();
            }
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            try (FileInputStream in = new FileInputStream(file)) {
                while ((n = in.read(buffer)) != -1) {
                    data.write(buffer, 0, n);
                    if (data.size() > (2 * 1024 * 1024)) break;
                }
            }
            return new JSONObject(new String(data.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * Writes to a .tmp sibling, syncs it to disk where possible, then renames it onto the target.
     * A failed temp write deletes the temp file and rethrows.
     */
    private static void saveToFile(File file, JSONObject json) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }
        byte[] payload = json.toString().getBytes(StandardCharsets.UTF_8);
        File tmp = new File(parent, file.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(payload);
            out.flush();
            try {
                out.getFD().sync();
            } catch (IOException ignored) {
            }
        } catch (IOException e) {
            tmp.delete();
            throw e;
        }
        if (tmp.renameTo(file)) return;
        // Fallback when the direct rename fails: the old file is moved to .bak, the temp file is
        // moved in, and the old file is restored from .bak if that second move also fails.
        File backup = new File(parent, file.getName() + ".bak");
        if (backup.exists()) backup.delete();
        boolean movedOld = file.exists() && file.renameTo(backup);
        boolean movedTmp = tmp.renameTo(file);
        if (!movedTmp) {
            if (movedOld) backup.renameTo(file);
            tmp.delete();
            throw new IOException("Atomic save failed for " + file.getName());
        }
        if (movedOld) backup.delete();
    }
}
