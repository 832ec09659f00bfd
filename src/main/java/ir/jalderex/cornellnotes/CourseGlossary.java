/*
 * Manages per-course English–Persian term pairs: user-edited entries stored in private
 * SharedPreferences, merged with term lists from a bundled JSON profile asset whose aliases are
 * matched to the course name. read and save persist the user list, forLesson layers profile terms
 * and AcademicVault enrichment on top, and parse and editorText convert between the stored array
 * and the editable one-pair-per-line text. hintedWords and writerWords flatten a glossary into a
 * length-capped comma-separated string. Course names and terms are compared through key, which
 * folds with LessonArchive.fold and removes spaces.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CourseGlossary {
    private CourseGlossary() {}

    /**
     * Returns only stored entries with both sides non-empty after trimming; a missing key reads as
     * "[]", and a stored value that fails to parse yields an empty array instead of an exception.
     */
    static JSONArray read(Context c, String course) throws JSONException {
        SharedPreferences p = c.getSharedPreferences("course-glossary", Context.MODE_PRIVATE);
        String raw = p.getString(key(course), "[]");
        try {
            JSONArray in = new JSONArray(raw);
            JSONArray out = new JSONArray();
            for (int i = 0; i < in.length(); i++) {
                JSONObject item = in.optJSONObject(i);
                if (item == null) continue;
                String en = item.optString("en").trim();
                String fa = item.optString("fa").trim();
                if (!en.isEmpty() && !fa.isEmpty()) out.put(new JSONObject().put("en", en).put("fa", fa));
            }
            return out;
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * commit writes synchronously and its boolean result is returned, so callers learn whether the
     * write succeeded.
     */
    static boolean save(Context c, String course, JSONArray glossary) {
        SharedPreferences p = c.getSharedPreferences("course-glossary", Context.MODE_PRIVATE);
        return p.edit().putString(key(course), glossary.toString()).commit();
    }

    /**
     * User entries come first and keep priority over profile terms with the same key; a missing
     * asset falls back to the user list alone, but malformed asset JSON throws a JSONException,
     * which the IOException handler does not catch.
     */
    static JSONArray forLesson(Context c, String course) throws JSONException {
        JSONArray local = read(c, course);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                c.getAssets().open("course-profiles.json"), StandardCharsets.UTF_8))) {
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) builder.append(line);
            JSONArray local2 = withProfile(local, course, new JSONArray(builder.toString()));
            AcademicVault.enrichGlossary(c, course, local2);
            return local2;
        } catch (IOException e) {
            Log.w("Jozvesho", "Bundled course profiles unavailable", e);
            AcademicVault.enrichGlossary(c, course, local);
            return local;
        }
    }

    /**
     * Any failure, including a missing asset or bad JSON, yields an empty string, as does a null
     * context or blank course.
     */
    static String canonicalTextbooksFor(Context c, String course) {
        if (c == null || course == null || course.trim().isEmpty()) return "";
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                c.getAssets().open("course-profiles.json"), StandardCharsets.UTF_8))) {
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) builder.append(line);
            return canonicalTextbooksFor(course, new JSONArray(builder.toString()));
        } catch (Exception e) {
            return "";
        }
    }

    static String canonicalTextbooksFor(String course, JSONArray profiles) {
        JSONObject profile = findMatchingProfile(course, profiles);
        // A profile without "textbooks" also returns an empty string.
        return profile == null ? "" : profile.optString("textbooks", "").trim();
    }

    // Exact alias match first; otherwise the profile with the longest alias (4+ chars) overlapping the course name.
    private static JSONObject findMatchingProfile(String course, JSONArray profiles) {
        if (course == null || profiles == null) return null;
        String wanted = key(course);
        if (wanted.isEmpty()) return null;
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject profile = profiles.optJSONObject(i);
            if (profile == null) continue;
            JSONArray names = profile.optJSONArray("names");
            for (int j = 0; names != null && j < names.length(); j++) {
                if (key(names.optString(j)).equals(wanted)) return profile;
            }
        }
        JSONObject best = null;
        int longest = 0;
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject profile = profiles.optJSONObject(i);
            if (profile == null) continue;
            JSONArray names = profile.optJSONArray("names");
            for (int j = 0; names != null && j < names.length(); j++) {
                String alias = key(names.optString(j));
                // Ties keep the earlier profile because the comparison is strict; containment runs
                // both ways, so a short course key such as "ab" can match a four-character alias
                // containing it. For keys "linearalgebra" and aliases "algebra" and "linearalg",
                // the nine-character alias wins.
                if (alias.length() >= 4 && (wanted.contains(alias) || alias.contains(wanted))
                        && alias.length() > longest) {
                    longest = alias.length();
                    best = profile;
                }
            }
        }
        return best;
    }

    /**
     * Adds profile terms to the same array it was given and returns that array; the set stops both
     * existing user terms and repeated profile terms from being added twice.
     */
    static JSONArray withProfile(JSONArray local, String course, JSONArray profiles) throws JSONException {
        Set<String> used = new HashSet<>();
        for (int i = 0; i < local.length(); i++) {
            JSONObject item = local.optJSONObject(i);
            if (item == null) continue;
            String en = item.optString("en").trim();
            if (!en.isEmpty()) used.add(key(en));
        }
        JSONObject profile = findMatchingProfile(course, profiles);
        if (profile == null) return local;
        JSONArray terms = profile.optJSONArray("terms");
        for (int i = 0; terms != null && i < terms.length(); i++) {
            JSONArray pair = terms.optJSONArray(i);
            // Profile terms are two-element arrays of English then Persian; shorter or non-array
            // entries are skipped.
            if (pair == null || pair.length() < 2) continue;
            String en = pair.getString(0);
            if (used.add(key(en))) local.put(new JSONObject().put("en", en).put("fa", pair.getString(1)));
        }
        return local;
    }

    /**
     * One bad line rejects the whole text: each non-blank line needs exactly one "=" with both
     * sides non-empty and at most 80 characters after trimming, e.g. "a=" and "a=b=c" both throw.
     */
    static JSONArray parse(String text) throws JSONException {
        JSONArray out = new JSONArray();
        Set<String> keys = new HashSet<>();
        for (String line : text.split("\\r?\\n")) {
            if (line.trim().isEmpty()) continue;
            String[] part = line.split("=", -1);
            if (part.length != 2 || part[0].trim().isEmpty() || part[1].trim().isEmpty()
                    || part[0].trim().length() > 80 || part[1].trim().length() > 80 || out.length() >= 40) {
                throw new JSONException("Invalid glossary entry");
            }
            String en = part[0].trim();
            String fa = part[1].trim();
            // Deduplication uses fold without key's space removal, so the first of two terms that
            // differ only in spacing does not block the second.
            if (keys.add(LessonArchive.fold(en))) out.put(new JSONObject().put("en", en).put("fa", fa));
        }
        return out;
    }

    /**
     * Writes one "en = fa" line per entry, a form that parse accepts back after trimming.
     */
    static String editorText(JSONArray glossary) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < glossary.length(); i++) {
            JSONObject item = glossary.optJSONObject(i);
            if (item == null) continue;
            if (out.length() > 0) out.append('\n');
            out.append(item.optString("en")).append(" = ").append(item.optString("fa"));
        }
        return out.toString();
    }

    static String hintedWords(JSONArray glossary) {
        return words(glossary, 320);
    }

    static String writerWords(JSONArray glossary) {
        return words(glossary, 1600);
    }

    private static String words(JSONArray glossary, int limit) {
        if (glossary == null) return "";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < glossary.length(); i++) {
            JSONObject item = glossary.optJSONObject(i);
            if (item == null) continue;
            String en = item.optString("en") + ", " + item.optString("fa");
            // Pairs that would push the total past the limit are skipped rather than ending the
            // loop, so later shorter pairs can still fit; the +2 is counted even for the first
            // pair. With limit 320 and 300 characters used, a 19-character pair gives 321 and is
            // dropped.
            if (en.equals(", ") || out.length() + en.length() + 2 > limit) continue;
            if (out.length() > 0) out.append(", ");
            out.append(en);
        }
        return out.toString();
    }

    /**
     * Folded text with every space removed, used for course lookup and term matching.
     */
    private static String key(String value) {
        return LessonArchive.fold(value).replace(" ", "");
    }
}
