/*
 * Remembers, per endpoint, which optional request fields a caller reported as rejected, and strips
 * them from later JSON request bodies. reject takes flags for fields to drop and records them. It
 * returns a reduced copy to retry with, or null when the body has none of those fields. apply
 * removes every field recorded for an endpoint before a body is sent. Both methods are
 * synchronized on the instance and share the map.
 */
package ir.jalderex.cornellnotes;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class ModelCapabilities {
    /**
     * This access-ordered map holds at most 128 endpoints and evicts the least recently used one.
     * Values are bitmasks: 1 thinkingConfig, 2 temperature, 4 response format keys, 8
     * safetySettings. An evicted endpoint sends full bodies again.
     */
    private final Map<String, Integer> rejected = new LinkedHashMap<String, Integer>(32, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Integer> eldest) {
            return size() > 128;
        }
    };
    synchronized JSONObject apply(String endpoint, JSONObject body) throws JSONException {
        // An unknown endpoint maps to 0, so the body is returned as the same instance.
        return without(body, rejected.containsKey(endpoint) ? rejected.get(endpoint) : 0);
    }
    synchronized JSONObject reject(String endpoint,
                                   JSONObject body,
                                   boolean thinking,
                                   boolean temperature,
                                   boolean format) throws JSONException {
        return reject(endpoint, body, thinking, temperature, format, false);
    }
    synchronized JSONObject reject(String endpoint,
                                   JSONObject body,
                                   boolean thinking,
                                   boolean temperature,
                                   boolean format,
                                   boolean safetySettings) throws JSONException {
        int flags = (thinking ? 1 : 0) | (temperature ? 2 : 0) | (format ? 4 : 0)
                | (safetySettings ? 8 : 0);
        JSONObject variant = without(body, flags);
        // without returns the same instance when nothing applies, so null tells the caller a retry
        // would change nothing; nothing is recorded in that case.
        if (variant == body) return null;
        // New flags are OR-ed into earlier ones, so removals build up per endpoint.
        rejected.put(endpoint, flags | (rejected.containsKey(endpoint) ? rejected.get(endpoint) : 0));
        return variant;
    }
    private static JSONObject without(JSONObject body, int flags) throws JSONException {
        if (flags == 0) return body;
        JSONObject generation = body.optJSONObject("generationConfig");
        // Flags 1, 2 and 4 refer to keys inside generationConfig, while 8 refers to a top-level
        // key; a copy is made only if a flagged key is present.
        boolean changed = generation != null && ((flags & 1) != 0 && generation.has("thinkingConfig")
                || (flags & 2) != 0 && generation.has("temperature")
                || (flags & 4) != 0 && (generation.has("responseMimeType")
                || generation.has("responseSchema") || generation.has("responseJsonSchema")))
                || (flags & 8) != 0 && body.has("safetySettings");
        if (!changed) return body;
        // The round trip through text gives a deep copy, so the caller's body and its nested
        // generationConfig are left unchanged.
        JSONObject copy = new JSONObject(body.toString());
        if ((flags & 8) != 0) copy.remove("safetySettings");
        generation = copy.optJSONObject("generationConfig");
        if (generation != null) {
            if ((flags & 1) != 0) generation.remove("thinkingConfig");
            if ((flags & 2) != 0) generation.remove("temperature");
            if ((flags & 4) != 0) {
                generation.remove("responseMimeType");
                generation.remove("responseSchema");
                generation.remove("responseJsonSchema");
            }
        }
        return copy;
    }
}
