/*
 * Throttles and spaces requests to model endpoints. Process-wide fair semaphores cap concurrent
 * calls per request class, and static helpers compute per-endpoint parallelism, a start stagger
 * and a transient-retry backoff. Each instance keeps a map of cooldown deadlines keyed either by
 * base URL (the whole connection) or by baseUrl + "/" + model. block writes a deadline from an
 * HTTP status, using for a 429 the Quota that quota() builds from the error body and Retry-After
 * header. coolingDown, connectionCoolingDown and releaseSoonestCoolingModel read and prune that
 * map, all synchronized on the instance.
 */
package ir.jalderex.cornellnotes;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ModelRequestPolicy {
    static final int MAX_ATTEMPTS = 6;
    // Process-wide cap on surplus requests.
    static final int SURPLUS_PARALLELISM = 14;
    /**
     * Fair semaphores hand out permits in arrival order, so a long-waiting thread is not
     * overtaken; REQUEST_SLOTS shares BATCH_SLOTS' four permits rather than adding more.
     */
    static final Semaphore SURPLUS_SLOTS = new Semaphore(SURPLUS_PARALLELISM, true);
    static final Semaphore BATCH_SLOTS = new Semaphore(4, true);
    static final Semaphore INTERACTIVE_SLOTS = new Semaphore(1, true);
    // Alias of BATCH_SLOTS.
    static final Semaphore REQUEST_SLOTS = BATCH_SLOTS;

    private static final int MAX_COOLDOWNS = 96;
    // Upper bound (25 hours) for provider-directed waits.
    private static final long MAX_RETRY_AFTER_SECONDS = 24L * 60 * 60 + 3_600;
    private static final long MAX_QUOTA_WAIT_MILLIS = MAX_RETRY_AFTER_SECONDS * 1_000L;

    // Audit parallelism cap for routed gateways; other endpoints are capped at 12.
    static final int GATEWAY_AUDIT_PARALLELISM = 4;
    // Surplus parallelism for routed gateways.
    static final int GATEWAY_SURPLUS_PARALLELISM = 5;

    static int surplusParallelismFor(String baseUrl) {
        return JozveshoRouter.gateway(baseUrl) ? GATEWAY_SURPLUS_PARALLELISM : SURPLUS_PARALLELISM;
    }

    /**
     * The segment count is clamped into [1, cap]: 20 segments on a non-gateway endpoint give 12, 3
     * segments on a gateway give 3, and 0 segments still give 1.
     */
    static int auditParallelismFor(String baseUrl, int segmentCount) {
        int cap = JozveshoRouter.gateway(baseUrl) ? GATEWAY_AUDIT_PARALLELISM : 12;
        return Math.max(1, Math.min(segmentCount, cap));
    }

    // Staggers concurrent calls by wave index, plus jitter, so they don't all
    // start in the same millisecond. Returns 0 when not multi-segment.
    static long waveStaggerMs(int index, boolean multiSegment) {
        // The wave index is clamped to 0..4 and multiplied by 180 ms, plus jitter (upper bound
        // exclusive): index 0 waits 0..199 ms, index 2 waits 360 + 80..419 = 440..779 ms, and any
        // index of 4 or more waits 720 + 80..419 ms.
        if (!multiSegment) return 0L;
        long jitter = index <= 0
                ? ThreadLocalRandom.current().nextLong(0L, 200L)
                : ThreadLocalRandom.current().nextLong(80L, 420L);
        return Math.min(4, Math.max(0, index)) * 180L + jitter;
    }

    // Transient (5xx/timeout) retry spacing with jitter so concurrent callers
    // don't retry at identical exponential steps. A provider-suggested wait is
    // clamped to 0.5-8 s.
    static long jitteredTransientBackoffMs(int attempt, long retryAfterMillis) {
        // For example, a provider wait of 20,000 ms is clamped to 8,000 ms, then 250..1,249 ms of
        // jitter is added.
        if (retryAfterMillis > 0L) {
            return Math.max(500L, Math.min(8_000L, retryAfterMillis))
                    + ThreadLocalRandom.current().nextLong(250L, 1_250L);
        }
        // Without a provider wait, the base doubles from 400 ms and stops at attempt 3: attempts
        // 0, 1 and 2 give 400, 800 and 1,600 ms, any later attempt gives 3,200 ms, each plus
        // 150..849 ms of jitter.
        long base = 400L << Math.min(3, Math.max(0, attempt));
        return base + ThreadLocalRandom.current().nextLong(150L, 850L);
    }

    /**
     * Absolute expiry times in epoch milliseconds; insertion order lets block evict the oldest
     * key, and re-putting an existing key does not move it.
     */
    private final Map<String, Long> deadlines = new LinkedHashMap<>();

    /**
     * Expired entries are pruned first, so any key still present means a live deadline; either a
     * connection-wide or a model-specific cooldown blocks the model.
     */
    synchronized boolean coolingDown(String baseUrl, String model, long now) {
        deadlines.values().removeIf(deadline -> deadline <= now);
        return deadlines.containsKey(baseUrl)
                || deadlines.containsKey(baseUrl + "/" + model);
    }

    /**
     * Looks only at the connection-wide key, ignoring per-model cooldowns.
     */
    synchronized boolean connectionCoolingDown(String baseUrl, long now) {
        deadlines.values().removeIf(deadline -> deadline <= now);
        return deadlines.getOrDefault(baseUrl, 0L) > now;
    }

    // Releases the model whose cooldown ends soonest, unless the whole
    // connection is cooling down.
    synchronized String releaseSoonestCoolingModel(String baseUrl,
                                                   List<String> models,
                                                   long now) {
        // Picks the listed model with the smallest future deadline and removes its cooldown so
        // that model can be tried early. Ties go to the earlier model in the list because the
        // comparison is strict. Returns null when the list is null or empty, when none of the
        // listed models is cooling down, or when the whole connection is blocked.
        if (connectionCoolingDown(baseUrl, now)
                || models == null || models.isEmpty()) {
            return null;
        }
        String best = null;
        long soonest = Long.MAX_VALUE;
        for (String model : models) {
            long deadline = deadlines.getOrDefault(baseUrl + "/" + model, 0L);
            if (deadline > now && deadline < soonest) {
                soonest = deadline;
                best = model;
            }
        }
        if (best != null) {
            deadlines.remove(baseUrl + "/" + best);
        }
        return best;
    }

    /**
     * 404 blocks for 10 minutes, 429 for the quota's wait (quota must be non-null then), and 408
     * or 500/502/503/504 for 45 seconds; any other status records nothing.
     */
    synchronized void block(String baseUrl, String model, int status, Quota quota, long now) {
        long wait;
        if (status == 404) wait = 10 * 60_000L;
        else if (status == 429) wait = quota.waitMillis;
        else if (status == 500 || status == 502 || status == 503
                || status == 504 || status == 408) wait = 45_000L;
        else return;
        // A 429 that is not model-specific blocks the whole connection; every other blocking
        // status blocks only baseUrl + "/" + model.
        String key = status == 429 && !quota.modelSpecific ? baseUrl : baseUrl + "/" + model;
        // Math.max keeps the later deadline, so a 45-second block cannot shorten an existing block
        // that has 60 seconds left.
        deadlines.put(key, Math.max(deadlines.getOrDefault(key, 0L), now + wait));
        // At most one entry is added per call, so removing the first-inserted key once keeps the
        // map at 96 entries.
        if (deadlines.size() > MAX_COOLDOWNS) {
            deadlines.remove(deadlines.keySet().iterator().next());
        }
    }

    /**
     * Lowercases, drops a leading "models/" and strips a trailing prerelease tag:
     * "models/Foo-2-Preview-02-05" becomes "foo-2" and "foo-exp" becomes "foo", while null becomes
     * "".
     */
    static String baseModelName(String model) {
        if (model == null) return "";
        String id = model.trim().toLowerCase(java.util.Locale.ROOT);
        if (id.startsWith("models/")) id = id.substring("models/".length());
        // Strip a trailing prerelease token and its optional date suffix.
        return id.replaceFirst("-(?:preview|exp|latest|experimental)"
                + "(?:-[0-9-]+)?$", "");
    }

    /**
     * Result of parsing a rate-limit response: the wait is clamped to 0..MAX_QUOTA_WAIT_MILLIS, a
     * null kind becomes MINUTE, and the shorter constructors default to MINUTE with no reset time
     * and no zero limit.
     */
    static final class Quota {
        enum Kind { MINUTE, DAY }

        final boolean modelSpecific;
        final long waitMillis;
        final Kind kind;
        final long resetAtMillis;
        // Set when the provider reports a "limit: 0" quota.
        final boolean zeroLimit;

        Quota(boolean modelSpecific, long waitMillis) {
            this(modelSpecific, waitMillis, Kind.MINUTE, 0L, false);
        }

        Quota(boolean modelSpecific, long waitMillis, Kind kind, long resetAtMillis) {
            this(modelSpecific, waitMillis, kind, resetAtMillis, false);
        }

        Quota(boolean modelSpecific, long waitMillis, Kind kind, long resetAtMillis,
              boolean zeroLimit) {
            this.modelSpecific = modelSpecific;
            this.zeroLimit = zeroLimit;
            this.waitMillis = Math.max(0L, Math.min(waitMillis, MAX_QUOTA_WAIT_MILLIS));
            this.kind = kind != null ? kind : Kind.MINUTE;
            this.resetAtMillis = resetAtMillis;
        }
    }

    static Quota quota(String model, String errorBody, String retryAfter) {
        return quota(model, errorBody, retryAfter, System.currentTimeMillis());
    }

    /**
     * The Retry-After header is read first, then the JSON "error" object. If parsing throws
     * JSONException, the flags found before the failure are kept and the wait rules below still
     * apply.
     */
    static Quota quota(String model, String errorBody, String retryAfter, long now) {
        long transientWait = 0L;
        boolean hasTransientWait = false;
        boolean modelSpecific = false;
        boolean zeroLimit = false;
        boolean perDay = false;
        try {
            long explicit = parseRetryAfterMillis(retryAfter, now);
            if (explicit >= 0) {
                transientWait = Math.max(0L, explicit);
                hasTransientWait = true;
            }

            JSONObject error = new JSONObject(errorBody).getJSONObject("error");
            // A "limit: 0" in the message also marks a zero limit.
            String raw = error.optString("message", "").toLowerCase(java.util.Locale.ROOT);
            zeroLimit = raw.contains("limit: 0") || raw.contains("limit:0");
            JSONArray details = error.optJSONArray("details");
            String expected = baseModelName(model);
            boolean named = false;
            // Starts true only when details exist: complete requires every violation to match the
            // model, and named requires at least one match. Details that hold no violations
            // therefore leave named false, so the quota is not model-specific.
            boolean complete = details != null;
            if (details != null) for (int i = 0; i < details.length(); i++) {
                JSONObject detail = details.optJSONObject(i);
                if (detail == null) continue;
                JSONArray violations = detail.optJSONArray("violations");
                if (violations != null) for (int j = 0; j < violations.length(); j++) {
                    JSONObject violation = violations.optJSONObject(j);
                    JSONObject dimensions = violation == null
                            ? null : violation.optJSONObject("quotaDimensions");
                    String violationModel = dimensions == null
                            ? "" : dimensions.optString("model");
                    String quotaId = violation == null ? "" : violation.optString("quotaId");
                    String quotaValue = violation == null ? "" : violation.optString("quotaValue", "").trim();
                    if ("0".equals(quotaValue)) zeroLimit = true;
                    String violationBase = baseModelName(violationModel);
                    // Base names match when equal or when one is the other plus a hyphen suffix:
                    // "abc-1" matches "abc-1-mini" but not "abc-12"; an empty name on either side
                    // never matches.
                    boolean match = !expected.isEmpty() && !violationBase.isEmpty()
                            && (expected.equals(violationBase)
                            || expected.startsWith(violationBase + "-")
                            || violationBase.startsWith(expected + "-"));
                    // Every violation must name this model for the quota to be
                    // model-specific.
                    named |= match;
                    complete &= !expected.isEmpty()
                            && !violationBase.isEmpty()
                            && match;
                    // Quota ids come in snake_case and camelCase; compare the
                    // letters only.
                    String normalizedQuota = quotaId.toLowerCase(java.util.Locale.ROOT)
                            .replaceAll("[^a-z]", "");
                    if (normalizedQuota.contains("perday")) perDay = true;
                }
                // Across all details the longest parseable retryDelay wins, and it can only raise
                // the Retry-After value.
                String retryDelay = detail.optString("retryDelay");
                long parsedDetailDelay = parseProviderRetryDelay(retryDelay);
                if (parsedDetailDelay >= 0) {
                    transientWait = Math.max(transientWait, parsedDetailDelay);
                    hasTransientWait = true;
                }
            }
            modelSpecific = named && complete;
            if (!modelSpecific && zeroLimit && !expected.isEmpty()
                    && raw.contains(expected)) {
                // A zero-limit message that names this model counts as
                // model-specific even without structured violations.
                modelSpecific = true;
            }
        } catch (JSONException ignored) {
        }

        // Order of precedence: a model-specific zero limit waits at least 30 minutes, otherwise a
        // per-day quota waits at least until the next midnight, otherwise a response with no wait
        // at all gets a random 15,000..20,000 ms.
        if (zeroLimit && modelSpecific) {
            // A zero limit is not a per-minute limit; wait at least 30 minutes.
            transientWait = Math.max(transientWait, 30L * 60 * 1_000);
        } else if (perDay) {
            // A daily quota resets at the next Pacific midnight.
            transientWait = Math.max(transientWait, millisToProviderMidnight(now));
        } else if (!hasTransientWait) {
            transientWait = ThreadLocalRandom.current().nextLong(15_000L, 20_001L);
        }

        // Only a daily quota carries a reset time, set to now plus the clamped wait; minute quotas
        // report 0.
        long wait = Math.min(transientWait, MAX_QUOTA_WAIT_MILLIS);
        Quota.Kind kind = perDay ? Quota.Kind.DAY : Quota.Kind.MINUTE;
        long resetAt = kind == Quota.Kind.DAY ? now + wait : 0L;
        return new Quota(modelSpecific, wait, kind, resetAt, zeroLimit);
    }

    /**
     * Returns -1 for null, blank or unparseable input and otherwise a wait of 0 or more ms. An
     * all-digit value is seconds, so "120" gives 120,000. The overflow guard returns the cap once
     * the next digit would exceed 90,000 seconds, so "100000" stops at "10000" followed by 0,
     * because 10,000 > 9,000. A past HTTP date gives 0.
     */
    static long parseRetryAfterMillis(String value, long now) {
        if (value == null) return -1L;
        String trimmed = value.trim();
        if (trimmed.isEmpty()) return -1L;

        boolean numericSeconds = true;
        long seconds = 0L;
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (c < '0' || c > '9') {
                numericSeconds = false;
                break;
            }
            int digit = c - '0';
            if (seconds > (MAX_RETRY_AFTER_SECONDS - digit) / 10L) {
                return MAX_QUOTA_WAIT_MILLIS;
            }
            seconds = seconds * 10L + digit;
        }
        if (numericSeconds) return seconds * 1_000L;

        Date parsedDate = parseHttpDate(trimmed, now);
        if (parsedDate == null) return -1L;
        long wait = parsedDate.getTime() - now;
        return Math.max(0L, Math.min(wait, MAX_QUOTA_WAIT_MILLIS));
	    }

	    /**
	     * Tries the three HTTP date forms in GMT with US month and day names and strict parsing,
	     * and a result counts only if the whole string is consumed. For the two-digit-year form,
	     * years are placed in the 100 years starting 50 years before now.
	     */
	    private static Date parseHttpDate(String value, long now) {
	        String[] patterns = {
	                "EEE, dd MMM yyyy HH:mm:ss zzz", // IMF-fixdate.
	                "EEEE, dd-MMM-yy HH:mm:ss zzz", // RFC 850.
	                "EEE MMM d HH:mm:ss yyyy" // ANSI C asctime().
	        };
	        for (String pattern : patterns) {
	            SimpleDateFormat parser = new SimpleDateFormat(pattern, java.util.Locale.US);
	            parser.setLenient(false);
	            parser.setTimeZone(TimeZone.getTimeZone("GMT"));
	            if (pattern.contains("yy") && !pattern.contains("yyyy")) {
	                Calendar base = Calendar.getInstance(TimeZone.getTimeZone("GMT"), java.util.Locale.US);
	                base.setTimeInMillis(now);
	                base.add(Calendar.YEAR, -50);
	                parser.set2DigitYearStart(base.getTime());
	            }
	            ParsePosition position = new ParsePosition(0);
	            Date parsed = parser.parse(value, position);
	            if (parsed != null && position.getIndex() == value.length()) return parsed;
	        }
	        return null;
	    }

	    /**
	     * Accepts values such as "12.5s" with up to nine fractional digits and returns -1 for
	     * anything else. Values at or above 90,000 seconds return the cap, and fractions round up,
	     * so "1.5s" gives 1,500 and "0.0001s" gives 1.
	     */
	    static long parseProviderRetryDelay(String value) {
	        if (value == null || !value.matches("[0-9]+(\\.[0-9]{1,9})?s")) return -1L;
	        try {
	            java.math.BigDecimal seconds = new java.math.BigDecimal(
	                    value.substring(0, value.length() - 1));
	            java.math.BigDecimal maxSeconds =
	                    java.math.BigDecimal.valueOf(MAX_RETRY_AFTER_SECONDS);
	            if (seconds.compareTo(maxSeconds) >= 0) return MAX_QUOTA_WAIT_MILLIS;
	            // Round up to whole milliseconds so sub-millisecond values are kept.
	            java.math.BigDecimal milliseconds = seconds
	                    .multiply(java.math.BigDecimal.valueOf(1_000L))
	                    .setScale(0, java.math.RoundingMode.CEILING);
	            return milliseconds.min(
	                    java.math.BigDecimal.valueOf(MAX_QUOTA_WAIT_MILLIS)).longValueExact();
	        } catch (ArithmeticException | NumberFormatException ignored) {
	            return -1L;
	        }
	    }

	    // Milliseconds until the next midnight in America/Los_Angeles.
	    static long millisToProviderMidnight(long now) {
	        TimeZone pacific = TimeZone.getTimeZone("America/Los_Angeles");
	        Calendar calendar = Calendar.getInstance(pacific);
	        calendar.setTimeInMillis(now);
	        calendar.add(Calendar.DAY_OF_YEAR, 1);
	        calendar.set(Calendar.HOUR_OF_DAY, 0);
	        calendar.set(Calendar.MINUTE, 0);
	        calendar.set(Calendar.SECOND, 0);
	        calendar.set(Calendar.MILLISECOND, 0);
	        return calendar.getTimeInMillis() - now;
	    }
	}
