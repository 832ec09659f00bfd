/*
 * Picks short reference snippets for a lesson by matching its text against trigger keywords in a
 * JSON array read once from the app's assets. promptReferenceAnchor joins topic, prompt and answer
 * into one query and takes up to four hits from supplementsFor, which scans the array that load
 * supplies. It formats those hits and any textbook names into a bulleted header block, or returns
 * an empty string when there is nothing to add.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AcademicKnowledgeBase {
    /**
     * Set only after a successful parse; a failed or context-less load leaves it null, so the next
     * call tries again.
     */
    private static volatile JSONArray cached;
    private AcademicKnowledgeBase() {}
    /**
     * Reads the asset in 8 KB chunks until read returns -1, decodes it as UTF-8 and parses it; any
     * failure returns a new empty array instead of throwing, so a missing file and an empty one
     * look the same.
     */
    static JSONArray load(Context context) { if (cached != null) return cached; if (context == null) return new JSONArray(); try (InputStream in = context.getAssets().open("academic-kb.json"); ByteArrayOutputStream out = new ByteArrayOutputStream()) { byte[] b = new byte[8192]; int n; while ((n = in.read(b)) >= 0) out.write(b, 0, n); cached = new JSONArray(out.toString(StandardCharsets.UTF_8.name())); return cached; } catch (Exception ignored) { return new JSONArray(); } }
    /**
     * Entries are scanned in order until limit results exist, so a limit of zero or less returns
     * nothing. Triggers under two characters are ignored. Those of two to four characters must
     * stand alone between non-letter, non-digit characters or the ends, while longer ones match as
     * substrings: "ph" hits "the ph value" but not "graph". Pattern.quote keeps regex symbols
     * literal, and identical texts are added once.
     */
    static List<JSONObject> supplementsFor(String query, JSONArray kb, boolean english, int limit) throws JSONException { List<JSONObject> out = new ArrayList<>(); if (kb == null || kb.length() == 0 || query == null || query.trim().isEmpty()) return out; String q = normalize(query); Set<String> seen = new LinkedHashSet<>(); for (int i = 0; i < kb.length() && out.size() < limit; i++) { JSONObject item = kb.optJSONObject(i); if (item == null) continue; JSONArray triggers = item.optJSONArray("triggers"); if (triggers == null) continue; boolean hit = false; for (int t = 0; t < triggers.length(); t++) { String keyword = normalize(triggers.optString(t)); if (keyword.length() < 2) continue; if (keyword.length() <= 4 ? q.matches("(?s).*(?:^|[^\\p{L}\\p{N}])" + Pattern.quote(keyword) + "(?:$|[^\\p{L}\\p{N}]).*") : q.contains(keyword)) { hit = true; break; } } if (!hit) continue; String text = item.optString(english ? "en" : "fa", "").trim(); if (!text.isEmpty() && seen.add(text)) out.add(new JSONObject().put("kind", "supplement").put("text", text).put("quote", "").put("sources", new JSONArray())); } return out; }
    /**
     * Supplement errors are swallowed, so a textbook list alone still produces the block; with
     * neither, the result is an empty string, and the final trim drops the last newline.
     */
    static String promptReferenceAnchor(String topic, String abstractPrompt, String abstractAnswer, String textbooks, JSONArray kb, boolean english) { StringBuilder query = new StringBuilder(); if (topic != null) query.append(topic).append(' '); if (abstractPrompt != null) query.append(abstractPrompt).append(' '); if (abstractAnswer != null) query.append(abstractAnswer); List<String> supplements = new ArrayList<>(); try { for (JSONObject item : supplementsFor(query.toString().trim(), kb, english, 4)) { String text = item.optString("text", "").trim(); if (!text.isEmpty()) supplements.add(text); } } catch (Exception ignored) { } boolean hasTextbook = textbooks != null && !textbooks.trim().isEmpty(); if (!hasTextbook && supplements.isEmpty()) return ""; StringBuilder out = new StringBuilder(); out.append(english ? "Authoritative University Reference Anchor (use ONLY to verify exact notation, constants, and scientific accuracy; NEVER add untaught topics):\n" : "\u0645\u0631\u062c\u0639 \u0639\u0644\u0645\u06cc \u0645\u0639\u062a\u0628\u0631 \u062f\u0627\u0646\u0634\u06af\u0627\u0647\u06cc (\u0641\u0642\u0637 \u0628\u0631\u0627\u06cc \u0631\u0627\u0633\u062a\u06cc \u0622\u0632\u0645\u0627\u06cc\u06cc \u062f\u0642\u062a \u0646\u0645\u0627\u062f\u0647\u0627\u060c \u062b\u0627\u0628\u062a \u0647\u0627 \u0648 \u0641\u0631\u0645\u0648\u0644 \u0647\u0627 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u06a9\u0646 \u0648 \u0647\u0631\u06af\u0632 \u0645\u0637\u0644\u0628\u06cc \u06a9\u0647 \u0627\u0633\u062a\u0627\u062f \u0646\u06af\u0641\u062a\u0647 \u0646\u0633\u0627\u0632):\n"); if (hasTextbook) out.append(english ? "- Canonical Textbooks: " : "- \u0645\u0646\u0627\u0628\u0639 \u06a9\u0644\u0627\u0633\u06cc\u06a9 \u0645\u0631\u062c\u0639 \u062f\u0631\u0633: ").append(textbooks.trim()).append('\n'); for (String supplement : supplements) out.append("- ").append(supplement).append('\n'); return out.toString().trim(); }
    private static String normalize(String value) { return value == null ? "" : value.toLowerCase(Locale.ROOT).replace('\u064a', '\u06cc').replace('\u0643', '\u06a9').replace("\u200c", " ").replaceAll("\\s+", " ").trim(); }
}
