/*
 * Queries Wikipedia and OpenAlex over plain HTTP GET to add Persian–English glossary pairs, short
 * summary supplements, repaired Persian glosses and topic images to lecture-note JSON. Every
 * request goes through httpGet, which shares one process-wide LRU cache keyed by the full URL, so
 * identical queries from different methods within the TTL cost nothing and recently failed URLs
 * return at once. The public methods build query URLs, read the JSON only through opt* accessors
 * inside catch-all blocks, and return an empty collection, null or zero on any failure.
 * enrichCourseGlossary chains topic extraction, bilingual search and then OpenAlex concepts
 * resolved through inter-language links, all under one wall-clock budget.
 */
package ir.jalderex.cornellnotes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Free, no-API-key lookups (Wikipedia, OpenAlex) used to enrich notes beyond
 * raw OCR. Every request has a tight timeout, a capped read size and a bounded
 * cache; failures are cached only briefly, and all JSON access is
 * optional/defensive so an API that changed its payload cannot throw into the
 * pipeline. Covers: bilingual glossary enrichment (Wikipedia), OpenAlex
 * concept enumeration, supplemental (clearly attributed) topic notes,
 * verifying model-corrected terminology and topic images.
 */
final class OnlineKnowledgeLookup {
    /**
     * Timeouts are per connection and per blocking read, so one uncached httpGet can run well past
     * 1.5 s; the glossary budget is checked only between requests and can be overshot by one
     * request.
     */
    private static final int CONNECT_TIMEOUT_MS = 1200;
    private static final int READ_TIMEOUT_MS = 1500;
    private static final String USER_AGENT = "Jozvesho/0.13 (University Lecture Assistant; offline-first)";
    /**
     * Successful bodies stay cached 30 minutes; failures and non-200 responses only 30 seconds.
     */
    private static final long POSITIVE_TTL_MS = 30L * 60L * 1000L;
    private static final long NEGATIVE_TTL_MS = 30L * 1000L;
    /** Hard cap on one response body. */
    private static final int MAX_HTTP_BYTES = 512 * 1024;
    /** Total wall-clock budget for glossary enrichment. */
    private static final long GLOSSARY_BUDGET_MS = 2200;
    /**
     * The third constructor argument (true) makes the map access-ordered: every get moves the
     * entry to the tail, and removeEldestEntry evicts the least recently used entry once a put
     * pushes the size past 128. Because get mutates the order, even reads must go through the
     * synchronized wrapper.
     */
    private static final Map<String, CacheEntry> BOUNDED_CACHE =
            Collections.synchronizedMap(new LinkedHashMap<String, CacheEntry>(64, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, CacheEntry> eldest) {
                    return size() > 128;
                }
            });

    private OnlineKnowledgeLookup() {
    }

    /** Optional online enrichment: bilingual Wikipedia terms + OpenAlex concepts. */
    static int enrichCourseGlossary(JSONArray glossary, String lectureTitle, String header, String fullText) {
        // Mutates the passed glossary in place and returns only the number of entries appended.
        // English terms are deduplicated case-insensitively; Persian terms are compared after
        // cleanText only.
        if (glossary == null) return 0;
        // One deadline covers both the Wikipedia and the OpenAlex phases.
        long deadline = System.currentTimeMillis() + GLOSSARY_BUDGET_MS;
        Set<String> englishTerms = new LinkedHashSet<>();
        Set<String> persianTerms = new LinkedHashSet<>();
        // Seeds the dedupe sets from existing entries so nothing already present is appended
        // again.
        for (int i = 0; i < glossary.length(); i++) {
            JSONObject item = glossary.optJSONObject(i);
            if (item == null) continue;
            String en = item.optString("en", "").trim().toLowerCase(Locale.ROOT);
            String fa = cleanText(item.optString("fa", ""));
            if (!en.isEmpty()) englishTerms.add(en);
            if (!fa.isEmpty()) persianTerms.add(fa);
        }
        int added = 0;
        // Topics arrive header first, then title, then full-text segments; the 14-entry cap, the
        // deadline and thread interruption are checked before each search, not during it.
        for (String topic : extractTopicQueries(lectureTitle, header, fullText)) {
            if (added >= 14 || System.currentTimeMillis() >= deadline
                    || Thread.currentThread().isInterrupted()) break;
            for (Map.Entry<String, String> entry : searchWikipediaBilingual(topic, 5).entrySet()) {
                if (added >= 14) break;
                String fa = cleanText(entry.getKey());
                String en = cleanText(entry.getValue());
                // Pairs where either side is shorter than 2 characters after cleaning are ignored.
                if (fa.length() < 2 || en.length() < 2) continue;
                // Rejects a pair if either side already exists, so one Persian word is never
                // paired with two English terms.
                if (englishTerms.contains(en.toLowerCase(Locale.ROOT)) || persianTerms.contains(fa)) continue;
                try {
                    glossary.put(new JSONObject()
                            .put("fa", fa)
                            .put("en", en)
                            .put("source", "wikipedia"));
                    englishTerms.add(en.toLowerCase(Locale.ROOT));
                    persianTerms.add(fa);
                    added++;
                } catch (JSONException ignored) {
                }
            }
        }
        // Fall back to OpenAlex concepts when Wikipedia yielded few terms and time remains.
        if (added >= 10 || System.currentTimeMillis() >= deadline - 500L
                || Thread.currentThread().isInterrupted()) return added;
        // The fallback runs only when fewer than 10 terms were added and at least 500 ms of budget
        // remain. The header is not used here: the query is the trimmed title, or otherwise the
        // whole full text.
        String oaQuery = lectureTitle != null && !lectureTitle.trim().isEmpty()
                ? lectureTitle.trim()
                : (fullText != null ? fullText.trim() : "");
        if (oaQuery.isEmpty()) return added;
        // Each concept costs one more lookupLangLink request, hence the recheck of cap and
        // deadline; concepts with no Persian inter-language link are dropped.
        for (String concept : searchOpenAlexConcepts(oaQuery, 4)) {
            if (added >= 14 || System.currentTimeMillis() >= deadline
                    || Thread.currentThread().isInterrupted()) break;
            String en = cleanText(concept);
            if (en.length() < 3 || englishTerms.contains(en.toLowerCase(Locale.ROOT))) continue;
            String fa = lookupLangLink("en", "fa", en);
            if (fa == null || fa.trim().length() < 2) continue;
            fa = cleanText(fa);
            if (persianTerms.contains(fa)) continue;
            try {
                glossary.put(new JSONObject()
                        .put("fa", fa)
                        .put("en", en)
                        .put("source", "openalex"));
                englishTerms.add(en.toLowerCase(Locale.ROOT));
                persianTerms.add(fa);
                added++;
            } catch (JSONException ignored) {
            }
        }
        return added;
    }

    static List<String> searchOpenAlexConcepts(String query, int limit) {
        List<String> found = new ArrayList<>();
        // Null or queries shorter than 2 characters return an empty list without any request.
        if (query == null || query.trim().length() < 2) return found;
        try {
            // per-page is clamped into 1..8: a limit of 20 requests 8, a limit of 0 requests 1.
            String configuredUrl = "https://api.openalex.org/concepts?search="
                    + URLEncoder.encode(query.trim(), "UTF-8")
                    + "&per-page=" + Math.max(1, Math.min(8, limit));
            String configuredBody = httpGet(configuredUrl);
            if (configuredBody == null) return found;
            // A parse error lands in the catch and returns whatever names were collected before
            // it.
            JSONArray results = new JSONObject(configuredBody).optJSONArray("results");
            for (int i = 0; results != null && i < results.length(); i++) {
                JSONObject concept = results.optJSONObject(i);
                if (concept == null) continue;
                String name = concept.optString("display_name", "").trim();
                // Names outside 3..48 characters are dropped, so the list may be shorter than the
                // requested limit.
                if (name.length() >= 3 && name.length() <= 48) {
                    found.add(name);
                }
            }
        } catch (Exception ignored) {
            // network/API variance: concepts are an optional enrichment signal
        }
        return found;
    }

    /**
     * Build a clearly-marked Wikipedia supplement only from listed figures or the explicit
     * session topic, never from an uncontrolled OCR token.
     */
    static JSONObject fetchVerifiedSupplement(String topic, JSONArray figures, boolean englishOriginal) {
        // Figures come first, then the topic; only strings of at least 4 characters and at most
        // three whitespace-separated words qualify, and the LinkedHashSet keeps that order while
        // dropping duplicates.
        Set<String> candidates = new LinkedHashSet<>();
        if (figures != null) {
            for (int i = 0; i < figures.length(); i++) {
                String value = cleanText(figures.optString(i, ""));
                if (value.length() >= 4 && value.split("\\s+").length <= 3) candidates.add(value);
            }
        }
        String topicCandidate = cleanText(topic);
        if (topicCandidate.length() >= 4 && topicCandidate.split("\\s+").length <= 3) {
            candidates.add(topicCandidate);
        }
        // The first candidate whose summary reaches 40 characters wins; each rejected candidate
        // can cost up to three requests (search, optional langlink, summary).
        for (String target : candidates) {
            String summary = fetchWikipediaSummary(target, englishOriginal);
            if (summary == null || summary.length() < 40) continue;
            try {
                // The prefix language follows englishOriginal, the same flag that picks the
                // Wikipedia edition in fetchWikipediaSummary.
                String prefix = englishOriginal
                        ? "Supplemental (Wikipedia · " + target + "): "
                        : "تکمیلی (ویکی پدیا · " + target + "): ";
                return new JSONObject()
                        .put("kind", "supplement")
                        .put("text", cleanText(prefix + summary))
                        .put("quote", "")
                        .put("sources", new JSONArray());
            } catch (JSONException ignored) {
            }
        }
        // Null when there are no candidates or none yields a usable summary.
        return null;
    }

    /**
     * Second-source terminology check for model-suggested glosses: confirm against
     * Wikipedia. Returns how many entries were corrected.
     */
    static int verifyGlossary(JSONObject cornellJson) {
        // Returns the count of entries actually rewritten; missing or empty glossaries return 0
        // with no request.
        if (cornellJson == null) return 0;
        JSONArray glossary = cornellJson.optJSONArray("glossary");
        if (glossary == null || glossary.length() == 0) return 0;
        int touched = 0;
        // Only the first 10 entries are checked, each costing one lookupLangLink request.
        int limit = Math.min(glossary.length(), 10);
        for (int i = 0; i < limit; i++) {
            JSONObject entry = glossary.optJSONObject(i);
            if (entry == null) continue;
            String en = entry.optString("en", "").trim();
            String fa = cleanText(entry.optString("fa", ""));
            // English terms shorter than 3 characters are skipped.
            if (en.length() < 3) continue;
            String verified = lookupLangLink("en", "fa", en);
            if (verified == null || verified.isEmpty()) continue;
            verified = cleanText(verified);
            // The Wikipedia link is applied only when the current Persian gloss is empty, longer
            // than 36 characters, starts with or contains one of the fixed Persian strings; a
            // plausible existing gloss is kept even if it differs from the link.
            boolean needsFix = fa.isEmpty()
                    || fa.length() > 36
                    || fa.startsWith("آن ها ")
                    || fa.contains("لایک");
            if (needsFix) {
                try {
                    entry.put("fa", verified);
                    touched++;
                } catch (JSONException ignored) {
                }
            }
        }
        return touched;
    }

    /** Search Wikipedia in the source language and return Persian title → English title. */
    static Map<String, String> searchWikipediaBilingual(String query, int limit) {
        // Returns an empty map for null or too-short queries; keys are always Persian titles and
        // values always English titles.
        Map<String, String> pairs = new LinkedHashMap<>();
        if (query == null || query.trim().length() < 2) return pairs;
        // Direction is chosen by script: an all-ASCII query such as "Fourier transform" searches
        // en.wikipedia and asks for fa links, anything else searches fa.wikipedia and asks for en
        // links.
        boolean ascii = query.trim().matches("[\\x00-\\x7F]+");
        String wikiLang = ascii ? "en" : "fa";
        String linkLang = ascii ? "fa" : "en";
        try {
            String url = "https://" + wikiLang + ".wikipedia.org/w/api.php?action=query"
                    + "&generator=search"
                    + "&gsrsearch=" + URLEncoder.encode(query.trim(), "UTF-8")
                    + "&gsrlimit=" + Math.max(1, Math.min(10, limit))
                    + "&prop=langlinks"
                    + "&lllang=" + linkLang
                    + "&lllimit=10"
                    + "&format=json&utf8=1";
            String body = httpGet(url);
            if (body == null) return pairs;
            JSONObject root = new JSONObject(body).optJSONObject("query");
            if (root == null) return pairs;
            JSONObject pagesObject = root.optJSONObject("pages");
            if (pagesObject == null) return pairs;
            // Pages come back as an object keyed by page id, so iteration follows JSONObject key
            // order and is not guaranteed to match search rank.
            JSONArray ids = pagesObject.names();
            if (ids == null) return pairs;
            for (int i = 0; i < ids.length(); i++) {
                JSONObject page = pagesObject.optJSONObject(ids.optString(i));
                if (page == null) continue;
                String sourceTitle = cleanText(page.optString("title", ""));
                JSONArray langlinks = page.optJSONArray("langlinks");
                if (langlinks == null || langlinks.length() == 0) continue;
                // Only the first link is used; getJSONObject throws on a non-object element, which
                // ends the loop via the outer catch and returns the pairs gathered so far.
                String linked = cleanText(langlinks.getJSONObject(0).optString("*", ""));
                if (sourceTitle.isEmpty() || linked.isEmpty()) continue;
                // Disambiguation pages are skipped on either side, using the Persian marker or the
                // English one.
                if (sourceTitle.contains("(ابهام") || linked.contains("(ابهام")
                        || sourceTitle.contains("(disambiguation)") || linked.contains("(disambiguation)")) continue;
                String fa = ascii ? linked : sourceTitle;
                String en = ascii ? sourceTitle : linked;
                // A later page with the same Persian title overwrites the earlier English value.
                pairs.put(fa, en);
            }
        } catch (Exception ignored) {
            // Search API variance must not break note processing
        }
        return pairs;
    }

    /** First two sentences of a Wikipedia lead summary. */
    static String fetchWikipediaSummary(String topic, boolean englishOriginal) {
        if (topic == null || topic.trim().length() < 2) return null;
        String lang = englishOriginal ? "en" : "fa";
        try {
            // Takes the top search hit only if resolveTopWikipediaTitle judges it relevant to the
            // topic.
            String title = resolveTopWikipediaTitle(topic.trim(), lang);
            // For the Persian edition, an ASCII topic that found no Persian hit is mapped through
            // the English article's fa inter-language link.
            if (title == null && !englishOriginal && topic.trim().matches("[\\x00-\\x7F]+")) {
                title = lookupLangLink("en", "fa", topic.trim());
            }
            if (title == null || title.isEmpty()) return null;
            String url = "https://" + lang + ".wikipedia.org/api/rest_v1/page/summary/"
                    + URLEncoder.encode(title.replace(' ', '_'), "UTF-8").replace("+", "%20");
            String body = httpGet(url);
            if (body == null) return null;
            JSONObject root = new JSONObject(body);
            // Disambiguation pages and extracts under 40 characters yield null rather than a
            // misleading summary.
            if ("disambiguation".equals(root.optString("type"))) return null;
            String extract = cleanText(root.optString("extract", ""));
            if (extract.length() < 40) return null;
            // Trims to at most two sentences of about 260 characters.
            return firstTwoSentences(extract, 260);
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Finds an image for the topic via {@link ScientificImageSearch}. */
    static File fetchWikimediaImage(String topic, File cacheDir) {
        // The topic is passed as both arguments; a null result maps to a null file.
        ScientificImageSearch.Result result =
                ScientificImageSearch.find(topic, topic, cacheDir);
        return result == null ? null : result.file;
    }

    /** Resolve inter-language links (gloss repair, topic fallback). */
    static String lookupLangLink(String fromLang, String toLang, String title) {
        // redirects=1 lets a redirect title resolve to its target page's links. A nonexistent
        // title still returns a page without langlinks, so the result is null.
        if (title == null || title.trim().length() < 2) return null;
        try {
            String url = "https://" + fromLang + ".wikipedia.org/w/api.php?action=query"
                    + "&titles=" + URLEncoder.encode(title.trim(), "UTF-8")
                    + "&redirects=1&prop=langlinks&lllang=" + toLang + "&format=json&utf8=1";
            String body = httpGet(url);
            if (body == null) return null;
            JSONObject root = new JSONObject(body).optJSONObject("query");
            if (root == null) return null;
            JSONObject pages = root.optJSONObject("pages");
            if (pages == null) return null;
            JSONArray ids = pages.names();
            if (ids == null) return null;
            // Returns the first link of the first page that has any.
            for (int i = 0; i < ids.length(); i++) {
                JSONObject page = pages.optJSONObject(ids.optString(i));
                if (page == null) continue;
                JSONArray links = page.optJSONArray("langlinks");
                if (links != null && links.length() > 0) {
                    return cleanText(links.getJSONObject(0).optString("*", ""));
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Accepts the top hit only if, after cleaning and lowercasing, one string contains the other
     * or the title contains a topic word of 4+ characters. For topic "thermodynamics laws" and
     * title "Laws of thermodynamics" neither contains the other, but "thermodynamics" appears in
     * the title, so the title is returned.
     */
    private static String resolveTopWikipediaTitle(String topic, String lang) {
        try {
            String url = "https://" + lang + ".wikipedia.org/w/api.php?action=query"
                    + "&list=search&srsearch=" + URLEncoder.encode(topic, "UTF-8")
                    + "&srlimit=1&format=json&utf8=1";
            String body = httpGet(url);
            if (body == null) return null;
            JSONObject root = new JSONObject(body).optJSONObject("query");
            if (root == null) return null;
            JSONArray search = root.optJSONArray("search");
            if (search == null || search.length() == 0) return null;
            String title = search.getJSONObject(0).optString("title", "").trim();
            if (title.isEmpty()) return null;
            String wantedFolded = cleanText(topic).toLowerCase(Locale.ROOT);
            String foundFolded = cleanText(title).toLowerCase(Locale.ROOT);
            if (foundFolded.contains(wantedFolded) || wantedFolded.contains(foundFolded)) return title;
            for (String word : wantedFolded.split("\\s+")) {
                if (word.length() >= 4 && foundFolded.contains(word)) return title;
            }
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Produces candidate search phrases in header, title, full-text order; the LinkedHashSet drops
     * repeats, e.g. a header phrase that reappears in the title.
     */
    private static Set<String> extractTopicQueries(String lectureTitle, String header, String fullText) {
        Set<String> topics = new LinkedHashSet<>();
        for (String source : new String[]{header, lectureTitle, fullText}) {
            if (source == null) continue;
            // Removes two fixed Persian phrase patterns and parentheses before splitting.
            String cleaned = cleanText(source)
                    .replaceAll("جلسه\\s+[\\p{L}\\p{Nd}]+", "")
                    .replaceAll("برش\\s+\\p{Nd}+\\s+دقیقه\\s+ای", "")
                    .replaceAll("[()]", " ")
                    .trim();
            // Splits on middle dot, Arabic comma, comma, semicolon, slash, pipe and hyphen; em
            // dashes also split because cleanText turned them into " - ". So "Navier-Stokes"
            // yields "Navier" and "Stokes", and segments under 4 characters are dropped.
            for (String part : cleaned.split("[·،,;/|\\-]+")) {
                String term = part.trim();
                if (term.length() < 4) continue;
                topics.add(term);
            }
        }
        return topics;
    }

    /**
     * Terminators before index 25 are ignored. If the cut point falls within maxChars + 40 it is
     * used. A 300-character text with periods at 120 and 280 returns 281 characters; if the first
     * period is at 350, it falls back to the word cut.
     */
    private static String firstTwoSentences(String text, int maxChars) {
        String normalized = text.replaceAll("\\s+", " ").trim();
        int sentenceEnd = -1;
        int sentences = 0;
        for (int i = 0; i < normalized.length(); i++) {
            char c = normalized.charAt(i);
            if ((c == '.' || c == '؟' || c == '!') && i >= 25) {
                sentences++;
                sentenceEnd = i + 1;
                // Stops early once a sentence end reaches maxChars, so a single long first
                // sentence is returned alone.
                if (sentences >= 2 || sentenceEnd >= maxChars) break;
            }
        }
        if (sentenceEnd > 0 && sentenceEnd <= maxChars + 40) {
            return normalized.substring(0, sentenceEnd).trim();
        }
        if (normalized.length() <= maxChars) return normalized;
        int cut = normalized.lastIndexOf(' ', maxChars);
        // Cuts at the last space before maxChars and appends "..."; if that space is at index 40
        // or earlier, a hard cut at maxChars is used instead.
        if (cut > 40) return normalized.substring(0, cut).trim() + "...";
        return normalized.substring(0, maxChars).trim() + "...";
    }

    /**
     * Null becomes "". Zero-width non-joiners become spaces and dashes are normalized. Runs of two
     * or more whitespace characters collapse, but a single tab or newline is kept.
     */
    static String cleanText(String text) {
        if (text == null) return "";
        return text.replace("\u200c", " ")
                .replace("—", " - ")
                .replace("–", "-")
                .replaceAll("\\s{2,}", " ")
                .trim();
    }

    private static String httpGet(String urlString) {
        long now = System.currentTimeMillis();
        CacheEntry cached = BOUNDED_CACHE.get(urlString);
        // An empty cached body marks a failure, so a real 200 response with an empty body is also
        // reported as null.
        if (cached != null && cached.expiresAtMs > now) {
            return cached.body.isEmpty() ? null : cached.body;
        }
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // Redirects are not followed, so any 3xx status is treated as a failure and cached
            // negatively.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setRequestProperty("Accept", "application/json");
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                BOUNDED_CACHE.put(urlString, new CacheEntry("", now + NEGATIVE_TTL_MS));
                return null;
            }
            String body;
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream bout = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked before writing, so the buffer never exceeds MAX_HTTP_BYTES; an
                    // oversized response returns null without being cached and is fetched again on
                    // the next call.
                    if (bout.size() + read > MAX_HTTP_BYTES) {
                        return null;   // refuse pathological payloads entirely
                    }
                    bout.write(buffer, 0, read);
                }
                // Decodes as UTF-8 regardless of any charset the server declares.
                body = new String(bout.toByteArray(), StandardCharsets.UTF_8);
            }
            BOUNDED_CACHE.put(urlString, new CacheEntry(body, now + POSITIVE_TTL_MS));
            return body;
        } catch (Exception ignored) {
            // Failures are cached only briefly, so a temporary network blip
            // is retried soon while repeated misses stay fast.
            BOUNDED_CACHE.put(urlString, new CacheEntry("", now + NEGATIVE_TTL_MS));
            return null;
        } finally {
            // Runs on every path, including the early returns for errors and oversized bodies.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Immutable cache value whose empty body marks a cached failure; expiresAtMs is compared with
     * the wall clock in httpGet.
     */
    private static final class CacheEntry {
        final String body;
        final long expiresAtMs;

        CacheEntry(String body, long expiresAtMs) {
            this.body = body;
            this.expiresAtMs = expiresAtMs;
        }
    }
}
