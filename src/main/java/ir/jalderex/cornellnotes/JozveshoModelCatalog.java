/*
 * Turns ListModels-style JSON pages into an immutable, id-sorted catalog of models that support
 * generateContent, and builds ordered model-id chains from it. Raw text is parsed by StrictJson
 * into ObjectValue and ArrayValue trees, while an already parsed JSONObject is read directly;
 * readPage reads both through small type-dispatching accessors. Each page keeps one entry per
 * normalized id, and mergePages folds many pages together with the same rule. Once built, nothing
 * changes, so find, the id list and buildChain all read one sorted snapshot.
 */
package ir.jalderex.cornellnotes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class JozveshoModelCatalog {
    /**
     * The top-level object counts as depth 1, so up to 64 nested levels of objects or arrays are
     * accepted and the 65th throws.
     */
    private static final int MAX_JSON_DEPTH = 64;
    private static final String MODEL_PREFIX = "models/";
    private static final String GENERATE_CONTENT = "generateContent";

    /**
     * byId, models and modelIds are all taken from one TreeMap, so they share the same ascending
     * id order and are unmodifiable for callers.
     */
    private final Map<String, Model> byId;
    private final List<Model> models;
    private final List<String> modelIds;

    /**
     * The TreeMap copy sorts ids by natural String order, which is case-sensitive: "B-1" sorts
     * before "a-1".
     */
    private JozveshoModelCatalog(Map<String, Model> collected) {
        TreeMap<String, Model> ordered = new TreeMap<>(collected);
        byId = Collections.unmodifiableMap(ordered);
        models = immutableList(new ArrayList<>(ordered.values()));
        modelIds = immutableList(new ArrayList<>(ordered.keySet()));
    }

    /**
     * Returns "" for anything unusable instead of throwing; readPage skips such ids, and find and
     * addObserved then simply find no match.
     */
    static String normalizeModelId(String value) {
        if (value == null) return "";
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Control characters are rejected before trimming, so a trailing newline invalidates
            // the whole value instead of being trimmed away.
            if (c <= 31 || c == 127) return "";
        }
        String id = value.trim();
        // Only one prefix is removed: " models/abc-1.5 " becomes "abc-1.5", while
        // "models/models/x" keeps a '/' and is rejected below.
        if (id.startsWith(MODEL_PREFIX)) id = id.substring(MODEL_PREFIX.length());
        if (id.isEmpty() || !isAsciiAlphanumeric(id.charAt(0))) return "";
        for (int i = 1; i < id.length(); i++) {
            char c = id.charAt(i);
            if (!isAsciiAlphanumeric(c) && c != '-' && c != '_' && c != '.') return "";
        }
        return id;
    }

    /**
     * Text input is parsed strictly, so duplicate keys, trailing characters or too-deep nesting
     * throw JSONException before any field is read.
     */
    static Page parsePage(String body) throws JSONException {
        return readPage(new StrictJson(body).parseObject());
    }

    static Page parsePage(JSONObject object) throws JSONException {
        return readPage(object);
    }

    /**
     * The parameter is either a JSONObject or a StrictJson.ObjectValue; the accessor helpers
     * dispatch on that type, so one reader serves both inputs.
     */
    private static Page readPage(Object immutable) throws JSONException {
        // A response carrying an error field is a failure even if it also lists models.
        if (!isObject(immutable) || hasField(immutable, "error")) {
            throw new JSONException("Invalid ListModels response");
        }
        String token = "";
        if (hasField(immutable, "nextPageToken")) {
            // A JSON null token arrives as JSONObject.NULL, not a String, so it throws like any
            // other non-string token; an absent token leaves "", which ends paging.
            Object value = field(immutable, "nextPageToken");
            if (!(value instanceof String)) throw new JSONException("Invalid ListModels page token");
            token = (String) value;
        }
        TreeMap<String, Model> page = new TreeMap<>();
        // A page without a models field is valid and empty, yet still carries its token.
        if (!hasField(immutable, "models")) return new Page(page, token);
        Object list = field(immutable, "models");
        if (!isArray(list)) throw new JSONException("Invalid ListModels model list");
        int total = arraySize(list);
        for (int index = 0; index < total; index++) {
            Object item = arrayItem(list, index);
            // Bad entries are skipped one at a time rather than failing the page: non-objects,
            // non-string names, ids that normalize to "", and models without generateContent.
            if (!isObject(item)) continue;
            Object rawName = field(item, "name");
            if (!(rawName instanceof String)) continue;
            String id = normalizeModelId((String) rawName);
            if (id.isEmpty()) continue;
            if (!supportsGenerateContent(field(item, "supportedGenerationMethods"))) continue;
            // Going through mergeModel collapses repeated names within one page; for example
            // "models/x" and "x" both land on id x.
            mergeModel(page, new Model(id, positiveInteger(field(item, "outputTokenLimit"))));
        }
        return new Page(page, token);
    }

    static JozveshoModelCatalog mergePages(Iterable<Page> pages) {
        TreeMap<String, Model> merged = new TreeMap<>();
        // A null iterable or null pages give an empty or partial catalog instead of throwing.
        if (pages == null) return new JozveshoModelCatalog(merged);
        for (Page page : pages) {
            if (page == null) continue;
            for (Model model : page.models) mergeModel(merged, model);
        }
        return new JozveshoModelCatalog(merged);
    }

    List<Model> models() { return models; }
    List<String> availableModelIds() { return modelIds; }
    /**
     * The lookup normalizes first, so "models/x" finds x; unknown or invalid ids return null.
     */
    Model find(String requested) { return byId.get(normalizeModelId(requested)); }

    /**
     * Example: catalog {a, b, c}, requested "models/c", fallbacks ["x", "a"] gives [c, a, b]; x is
     * dropped as unknown, and the insertion-ordered set keeps each id at its first position.
     */
    List<String> buildChain(String requested, List<String> requestedFallbacks) {
        LinkedHashSet<String> ordered = new LinkedHashSet<>();
        addObserved(ordered, requested);
        if (requestedFallbacks != null) {
            for (String fallback : requestedFallbacks) addObserved(ordered, fallback);
        }
        // Appending every catalog id makes the chain cover the whole catalog, so it is empty only
        // when the catalog is.
        ordered.addAll(modelIds);
        return immutableList(new ArrayList<>(ordered));
    }

    private void addObserved(Set<String> ordered, String requested) {
        String id = normalizeModelId(requested);
        if (byId.containsKey(id)) ordered.add(id);
    }

    /**
     * Only a real array holding the exact string generateContent qualifies; a missing field or a
     * single comma-separated string gives false.
     */
    private static boolean supportsGenerateContent(Object methods) {
        if (!isArray(methods)) return false;
        int total = arraySize(methods);
        for (int index = 0; index < total; index++) {
            Object method = arrayItem(methods, index);
            if (method instanceof String && GENERATE_CONTENT.equals(method)) return true;
        }
        return false;
    }

    private static boolean isObject(Object value) {
        return value instanceof JSONObject || value instanceof StrictJson.ObjectValue;
    }

    /**
     * Callers check isObject or isArray first, because these helpers cast anything that is not a
     * JSONObject or JSONArray to the strict types.
     */
    private static boolean hasField(Object object, String key) {
        return object instanceof JSONObject
                ? ((JSONObject) object).has(key)
                : ((StrictJson.ObjectValue) object).members.containsKey(key);
    }

    private static Object field(Object object, String key) {
        return object instanceof JSONObject
                ? ((JSONObject) object).opt(key)
                : ((StrictJson.ObjectValue) object).members.get(key);
    }

    private static boolean isArray(Object value) {
        return value instanceof JSONArray || value instanceof StrictJson.ArrayValue;
    }

    private static int arraySize(Object array) {
        return array instanceof JSONArray
                ? ((JSONArray) array).length()
                : ((StrictJson.ArrayValue) array).elements.size();
    }

    private static Object arrayItem(Object array, int index) {
        return array instanceof JSONArray
                ? ((JSONArray) array).opt(index)
                : ((StrictJson.ArrayValue) array).elements.get(index);
    }

    /**
     * Only integral boxed types count, so 8192.0 or StrictJson's OTHER_NUMBER gives 0, and 0 means
     * an unknown limit throughout.
     */
    private static int positiveInteger(Object value) {
        if (!(value instanceof Integer || value instanceof Long
                || value instanceof Short || value instanceof Byte)) return 0;
        long number = ((Number) value).longValue();
        // Out-of-range values also map to 0: -5 and 3000000000 both give 0 rather than overflowing
        // the int cast.
        if (number <= 0 || number > Integer.MAX_VALUE) return 0;
        return (int) number;
    }

    // Keeps one entry per id, preferring the smallest known positive output token limit.
    private static void mergeModel(Map<String, Model> target, Model candidate) {
        Model current = target.get(candidate.id);
        if (current == null) {
            target.put(candidate.id, candidate);
            return;
        }
        int left = current.outputTokenLimit;
        int right = candidate.outputTokenLimit;
        // Example: stored 0 and candidate 8192 gives 8192; stored 4096 and candidate 8192 keeps
        // 4096; a candidate of 0 never replaces anything.
        if (right > 0 && (left == 0 || right < left)) {
            target.put(candidate.id, new Model(candidate.id, right));
        }
    }

    private static boolean isAsciiAlphanumeric(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
    }

    private static <T> List<T> immutableList(List<T> values) {
        return Collections.unmodifiableList(values);
    }

    /**
     * A Page's models are sorted by id and unique within the page; mergePages reads only this
     * list.
     */
    static final class Page {
        final List<Model> models;
        final String nextPageToken;
        private Page(Map<String, Model> source, String token) {
            models = immutableList(new ArrayList<>(source.values()));
            nextPageToken = token;
        }
        /**
         * Paging continues while the token is non-empty; readPage never leaves it null.
         */
        boolean hasNextPage() { return !nextPageToken.isEmpty(); }
    }

    static final class Model {
        final String id;
        final int outputTokenLimit;
        private Model(String id, int outputTokenLimit) {
            this.id = id;
            this.outputTokenLimit = outputTokenLimit;
        }
    }

    // Minimal strict JSON reader: rejects duplicate keys, trailing data and excessive nesting.
    private static final class StrictJson {
        /**
         * A sentinel compared by identity; it is not a Number, so positiveInteger treats it as no
         * value.
         */
        private static final Object OTHER_NUMBER = new Object();
        private final String text;
        private int position;

        StrictJson(String text) { this.text = text; }

        /**
         * Requires the document to be a single object: leading whitespace is skipped, and anything
         * else at the start throws.
         */
        Object parseObject() throws JSONException {
            if (text == null) throw invalid();
            whitespace();
            if (!at('{')) throw invalid();
            Object value = value(0);
            whitespace();
            // Anything after the closing brace other than whitespace, such as a second object, is
            // rejected.
            if (position != text.length()) throw invalid();
            return value;
        }

        private Object value(int depth) throws JSONException {
            whitespace();
            if (position >= text.length()) throw invalid();
            char c = text.charAt(position);
            if (c == '{') return object(depth + 1);
            if (c == '[') return array(depth + 1);
            if (c == '"') return string();
            if (c == 't') { literal("true"); return Boolean.TRUE; }
            if (c == 'f') { literal("false"); return Boolean.FALSE; }
            if (c == 'n') { literal("null"); return JSONObject.NULL; }
            // Every unrecognized leading character falls through to number(), which throws unless
            // it sees '-' or a digit.
            return number();
        }

        private ObjectValue object(int depth) throws JSONException {
            if (depth > MAX_JSON_DEPTH) throw invalid();
            position++;
            whitespace();
            ObjectValue object = new ObjectValue();
            if (take('}')) return object;
            while (true) {
                whitespace();
                // Keys must be quoted, so a trailing comma as in {"a":1,} fails here when string()
                // meets '}'.
                String key = string();
                // Duplicate keys throw rather than one silently replacing the other.
                if (object.members.containsKey(key)) throw invalid();
                whitespace();
                if (!take(':')) throw invalid();
                object.members.put(key, value(depth));
                whitespace();
                if (take('}')) return object;
                if (!take(',')) throw invalid();
            }
        }

        private ArrayValue array(int depth) throws JSONException {
            if (depth > MAX_JSON_DEPTH) throw invalid();
            position++;
            whitespace();
            ArrayValue array = new ArrayValue();
            if (take(']')) return array;
            while (true) {
                // Elements share the array's depth, so only nested containers increase it.
                array.elements.add(value(depth));
                whitespace();
                if (take(']')) return array;
                if (!take(',')) throw invalid();
            }
        }

        private String string() throws JSONException {
            if (!take('"')) throw invalid();
            StringBuilder output = new StringBuilder();
            while (position < text.length()) {
                char c = text.charAt(position++);
                if (c == '"') return output.toString();
                // Raw control characters inside strings are invalid; they must arrive escaped.
                if (c < 0x20) throw invalid();
                if (c != '\\') { output.append(c); continue; }
                if (position >= text.length()) throw invalid();
                c = text.charAt(position++);
                switch (c) {
                    case '"':
                    case '\\':
                    case '/':
                        break;
                    case 'b':
                        c = '\b';
                        break;
                    case 'f':
                        c = '\f';
                        break;
                    case 'n':
                        c = '\n';
                        break;
                    case 'r':
                        c = '\r';
                        break;
                    case 't':
                        c = '\t';
                        break;
                    case 'u':
                        int unit = 0;
                        for (int index = 0; index < 4; index++) {
                            if (position >= text.length()) throw invalid();
                            int digit = text.charAt(position++);
                            int value = -1;
                            if (digit >= '0' && digit <= '9') value = digit - '0';
                            else if (digit >= 'a' && digit <= 'f') value = 10 + digit - 'a';
                            else if (digit >= 'A' && digit <= 'F') value = 10 + digit - 'A';
                            if (value < 0) throw invalid();
                            unit = (unit << 4) | value;
                        }
                        c = (char) unit;
                        break;
                    default:
                        throw invalid();
                }
                output.append(c);
            }
            throw invalid();
        }

        // Integers that fit a long are returned as Long; every other number becomes OTHER_NUMBER.
        private Object number() throws JSONException {
            int start = position;
            boolean wholeNumber = true;
            take('-');
            // A leading 0 is taken alone; in "01" the parser returns 0, and the caller then fails
            // on the stray '1'.
            if (!take('0')) {
                if (position >= text.length() || text.charAt(position) < '1'
                        || text.charAt(position) > '9') throw invalid();
                digits();
            }
            if (take('.')) {
                wholeNumber = false;
                requireDigits();
            }
            if (take('e') || take('E')) {
                wholeNumber = false;
                if (!take('+')) take('-');
                requireDigits();
            }
            if (!wholeNumber) return OTHER_NUMBER;
            try {
                // Example: "-42" gives Long -42; "1.5" and "1e3" give OTHER_NUMBER; and
                // 99999999999999999999 overflows long and also gives OTHER_NUMBER.
                return Long.valueOf(text.substring(start, position));
            } catch (NumberFormatException ignored) {
                return OTHER_NUMBER;
            }
        }

        private void requireDigits() throws JSONException {
            int before = position;
            digits();
            if (position == before) throw invalid();
        }

        private void digits() {
            while (position < text.length() && text.charAt(position) >= '0'
                    && text.charAt(position) <= '9') position++;
        }

        private void literal(String value) throws JSONException {
            if (!text.regionMatches(position, value, 0, value.length())) throw invalid();
            position += value.length();
        }

        private void whitespace() {
            while (position < text.length()) {
                char c = text.charAt(position);
                // Only the four JSON whitespace characters are skipped; other Unicode spaces are
                // left for the caller to reject.
                if (c != ' ' && c != '\t' && c != '\r' && c != '\n') return;
                position++;
            }
        }

        private boolean at(char expected) {
            return position < text.length() && text.charAt(position) == expected;
        }

        private boolean take(char expected) {
            if (!at(expected)) return false;
            position++;
            return true;
        }

        private static JSONException invalid() { return new JSONException("Invalid ListModels JSON"); }

        private static final class ObjectValue {
            final Map<String, Object> members = new HashMap<>();
        }

        private static final class ArrayValue {
            final List<Object> elements = new ArrayList<>();
        }
    }
}
