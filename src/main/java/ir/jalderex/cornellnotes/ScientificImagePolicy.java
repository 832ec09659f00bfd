/*
 * Decides which Wikimedia image candidate (built by ScientificImageSearch.candidates) may be shown
 * in a handout or a slide. A candidate must be a PNG or JPEG on upload.wikimedia.org over https,
 * carry a free licence (CC0, public domain, CC BY, CC BY-SA), be large enough, and not look like a
 * logo, icon, flag or map. Among those, the one whose title and description share the most words
 * with the query (and the feature hint) wins; with no shared word there is no choice, except for
 * Wikipedia lead images, which are already tied to a matching article.
 */
package ir.jalderex.cornellnotes;

import java.net.URI;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class ScientificImagePolicy {
    private static final int MIN_SIDE = 240;

    private ScientificImagePolicy() {}

    static JSONObject choose(String query, String feature, JSONArray candidates) {
        return pick(query, feature, candidates, false, false);
    }

    static JSONObject chooseForSlide(String query, String feature, JSONArray candidates,
                                     boolean strict, boolean wikipediaStage) {
        return pick(query, feature, candidates, strict, wikipediaStage);
    }

    /** True for an https image URL on upload.wikimedia.org with no user info and no port. */
    static boolean imageUrl(String url) {
        if (url == null) return false;
        try {
            URI uri = new URI(url.trim());
            return "https".equals(uri.getScheme()) && uri.getUserInfo() == null && uri.getPort() == -1
                    && "upload.wikimedia.org".equals(uri.getHost());
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Markup to plain text: tags dropped, common entities decoded, whitespace collapsed. */
    static String plain(String value) {
        if (value == null) return "";
        return value.replaceAll("(?s)<[^>]*>", " ")
                .replace("&nbsp;", " ").replace("&quot;", "\"").replace("&#39;", "'")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")
                .replaceAll("\\s+", " ").trim();
    }

    private static JSONObject pick(String query, String feature, JSONArray candidates,
                                   boolean strict, boolean wikipediaStage) {
        if (candidates == null) return null;
        Set<String> wanted = words(query);
        Set<String> hint = words(feature);
        JSONObject best = null;
        int bestScore = 0;
        for (int i = 0; i < candidates.length(); i++) {
            JSONObject c = candidates.optJSONObject(i);
            if (c == null || !acceptable(c)) continue;
            String text = (c.optString("title") + " " + c.optString("description")).toLowerCase(Locale.ROOT);
            if (text.matches("(?s).*\\b(logo|icon|flag|map|coat of arms|signature|portrait)\\b.*")) continue;
            Set<String> have = words(text);
            int overlap = 0;
            for (String w : wanted) if (have.contains(w)) overlap++;
            int bonus = 0;
            for (String w : hint) if (have.contains(w)) bonus++;
            boolean relevant = wikipediaStage || overlap >= (strict ? Math.min(2, wanted.size()) : 1);
            if (!relevant) continue;
            int score = 10 * overlap + 3 * bonus + 1
                    + (c.optString("mime").equals("image/png") ? 1 : 0)
                    + (c.optInt("width") >= 800 ? 1 : 0);
            if (score > bestScore) {
                bestScore = score;
                best = c;
            }
        }
        return best;
    }

    private static boolean acceptable(JSONObject c) {
        String mime = c.optString("mime");
        if (!mime.equals("image/png") && !mime.equals("image/jpeg")) return false;
        if (!imageUrl(c.optString("imageUrl"))) return false;
        if (Math.min(c.optInt("width"), c.optInt("height")) < MIN_SIDE) return false;
        String license = c.optString("license").toLowerCase(Locale.ROOT);
        return license.contains("cc0") || license.contains("public domain") || license.equals("pd")
                || license.startsWith("cc by") || license.startsWith("cc-by");
    }

    private static Set<String> words(String text) {
        Set<String> out = new LinkedHashSet<>();
        if (text == null) return out;
        for (String w : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (w.length() >= 3) out.add(w);
        }
        return out;
    }
}
