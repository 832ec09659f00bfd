/*
 * The lecture brain that turns one lesson's sources into handout notes. generateHandout cuts the
 * recording into chapters (AudioChunker), transcribes them in parallel through
 * JozveshoLecturePipeline, stitches the rows (WholeLecturePlanner), asks one planner call for the
 * whole-lecture plan, writes each planned chapter in parallel (with ChapterCheckpoint caching),
 * repairs chapters written in the wrong language (ChapterLanguageRepair), audits weak sections
 * (SectionAudit) and merges everything into one notes object. A lesson without audio is written
 * in one call from its board photos, PDF pages and page text. Every model call goes to the
 * configured processing endpoint: the routed gateway (base URL ending in /v1/ai, Bearer key) or a
 * personal Gemini key. Progress reaches the caller through Progress.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no fields of its own: connection state lives in the preferences file, and each job's
 * accumulators (timings, usage, the token counter) are created in generateHandout and passed down
 * to every helper and pool task.
 */
final class JozveshoEngine {
    /** Preferences of the processing connection (shared with SmartModelRouter's mode and ledger). */
    static final String PREFS = "jozvesho-cloud-api";
    /**
     * Holds the endpoint that decides the whole route. JozveshoRouter.gateway on this value picks
     * Bearer gateway keys or the sealed personal key in savedKeys, and picks the request shape in
     * post.
     */
    static final String KEY_BASE_URL = "api_base_url";
    /** Gateway keys, one per line, tried in order. */
    static final String KEY_API_KEYS = "api_keys";
    /** A personal Google AI key, sealed with ProcessingKeyVault. */
    static final String KEY_PERSONAL = "personal_key";
    /**
     * Written into KEY_BASE_URL by savePersonalKeyForSubject. checkPersonalConnection probes it
     * directly, and post appends "/models/{model}:generateContent" to it.
     */
    static final String PERSONAL_BASE_URL = "https://generativelanguage.googleapis.com/v1beta";
    /**
     * Sent as the X-App-Version header on gateway calls and passed to every
     * JozveshoLecturePipeline.run call.
     */
    static final String APP_VERSION = "0.13";

    /**
     * Never instantiated; every member is static.
     */
    private JozveshoEngine() { }

    /** Progress of one job. Only update is required; the chapter events are optional. */
    interface Progress {
        /**
         * The percent is overall progress. In the audio path it starts at 2, moves through 5..35
         * during transcription, reaches 20 when planning starts and 86 for the final review. The
         * board path reports 2, 30 and 86.
         */
        void update(int percent, String message);

        /**
         * Called after each transcribed chunk with recordSample true, and after each written
         * chapter with recordSample false. unreliable is true only for transcription, when the
         * chunk durations sum to zero and the minutes were estimated.
         */
        default void chapterSettled(int done, int total, boolean recordSample, boolean unreliable) { }

        /**
         * Called once per job with a key such as "audio-3-" or "board-2-" followed by the mode
         * key.
         */
        default void etaWorkload(String workload) { }

        /**
         * Called once per job, just before language repair, in both the audio and the board path.
         */
        default void finalizing() { }

        /**
         * Audio path only: after each written chapter, with notes merged from every chapter
         * finished so far and the ASR-corrected transcript.
         */
        default void chapterReady(int ready, int total, JSONObject notes, JSONArray transcript) { }
    }

    /** The finished handout of one job. */
    static final class Output {
        final JSONObject notes;
        final JSONArray transcript;
        /**
         * Milliseconds per stage (splitMs, transcribeMs, planMs, writeMs, totalMs), summed by
         * time(). The board path records only totalMs.
         */
        final JSONObject timings;
        /**
         * The audio path uses the writerModel reported in usage, or else the write route's first
         * model. The board path uses the chosen writer.
         */
        final String modelUsed;
        /**
         * Holds totalTokenCount and buyerCostMicros sums plus the last reported transcriberModel
         * and writerModel, filled by addUsage.
         */
        final JSONObject usage;

        Output(JSONObject notes, JSONArray transcript, JSONObject timings, String modelUsed, JSONObject usage) {
            this.notes = notes;
            this.transcript = transcript;
            this.timings = timings;
            this.modelUsed = modelUsed;
            this.usage = usage;
        }
    }

    /** A non-2xx model reply; the message is the user-facing Persian text. */
    static final class ApiHttpException extends IOException {
        /**
         * The HTTP status. planWholeLecture rethrows 401, 402 and 403 instead of falling back to
         * the chunk plan.
         */
        final int code;
        /**
         * The ApiErrorMapper classification that produced the message.
         */
        final ApiFailure failure;

        ApiHttpException(int code, ApiFailure failure, String message) {
            super(message);
            this.code = code;
            this.failure = failure;
        }
    }

    /** The daily quota is used up; the job may retry after resetAtMillis (epoch ms). */
    static final class QuotaExhaustedException extends IOException {
        /**
         * Always positive, because post throws this only when the quota's reset time is above
         * zero.
         */
        final long resetAtMillis;

        QuotaExhaustedException(long resetAtMillis, String message) {
            super(message);
            this.resetAtMillis = resetAtMillis;
        }
    }

    /** Result of probing a personal key: message null means it works. */
    static final class PersonalConnectionCheck {
        /**
         * Null on success; otherwise the user-facing text from ApiErrorMapper.
         */
        final String message;
        /**
         * True for 400, 403, 429, 5xx, a malformed 200 body and network errors. False for 401 and
         * any other 4xx.
         */
        final boolean retryable;

        PersonalConnectionCheck(String message, boolean retryable) {
            this.message = message;
            this.retryable = retryable;
        }
    }

    /**
     * Formats the decimal string of value through SpiralUi.persianDigits. Used in Persian progress
     * messages and fallback chapter titles.
     */
    static String persianDigits(int value) {
        return SpiralUi.persianDigits(Integer.toString(value));
    }

    /** Overall percent at which chapter ready (of total) starts, inside the 20..84 analysis band. */
    static int chapterStartPercent(int ready, int total) {
        // With no chapters the band start is returned, which avoids dividing by zero.
        if (total <= 0) return 20;
        // Clamps ready to 0..total. For example, ready 5 of total 4 counts as 4 and gives 84.
        int clamped = Math.max(0, Math.min(total, ready));
        // Example: ready 1 of 3 gives 20 + round(64 × 1 / 3) = 20 + 21 = 41.
        return 20 + Math.round(64f * clamped / total);
    }

    /**
     * One private preferences file holds base URL, gateway keys and the sealed personal key.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The processing endpoint without a trailing slash; "" when none is configured. */
    static String savedBaseUrl(Context context) {
        String base = prefs(context).getString(KEY_BASE_URL, "");
        // The null guard keeps trim from failing. The loop after it strips every trailing slash,
        // so a value ending in "/v1/ai//" becomes one ending in "/v1/ai" and callers can append
        // "/generate" or "/models".
        base = base == null ? "" : base.trim();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base;
    }

    /** Keys for the saved endpoint: gateway keys, or the unsealed personal key. */
    static List<String> savedKeys(Context context) {
        List<String> keys = new ArrayList<>();
        SharedPreferences p = prefs(context);
        // The gateway test runs on the saved base, so the same preferences can hold both kinds of
        // key while only one kind is returned.
        if (JozveshoRouter.gateway(savedBaseUrl(context))) {
            // Splits on runs of CR, LF or commas, so keys may be stored one per line or comma
            // separated. Empty pieces fail the pattern below and are dropped.
            for (String line : p.getString(KEY_API_KEYS, "").split("[\\r\\n,]+")) {
                // Accepts 1 to 4096 characters in the printable ASCII range 0x21..0x7E after
                // trimming. A piece with an inner space or a non-ASCII character is skipped
                // entirely.
                if (line.trim().matches("[!-~]{1,4096}")) keys.add(line.trim());
            }
        } else {
            String sealed = p.getString(KEY_PERSONAL, "");
            if (!sealed.isEmpty()) {
                try {
                    // On failure the list stays empty, so generateHandout reports that no
                    // processing connection is configured.
                    keys.add(ProcessingKeyVault.decrypt(sealed));
                } catch (Exception unreadable) {
                    // A key sealed on another install cannot be opened; the user connects again.
                }
            }
        }
        // Never null; may be empty. post reads only the first entry, so callers must check for
        // emptiness first, as generateHandout does.
        return keys;
    }

    /** Probes a personal key with ListModels; new keys often answer 400/403/429 for a while. */
    static PersonalConnectionCheck checkPersonalConnection(Context context, String personalKey) {
        try {
            // A GET with timeouts of 10 000 and 20 000 ms. The key goes in the x-goog-api-key
            // header, not in the URL.
            JozveshoTransport.Response response = transport(PERSONAL_BASE_URL).get(
                    PERSONAL_BASE_URL + "/models?pageSize=100",
                    Collections.singletonMap("x-goog-api-key", personalKey), 10_000, 20_000);
            // A 200 counts as working only if the body parses as a model page. A parse failure
            // lands in the JSONException branch.
            if (response.statusCode == 200) {
                JozveshoModelCatalog.parsePage(response.body);
                return new PersonalConnectionCheck(null, false);
            }
            // Quota details are parsed only for 429, from the body and Retry-After. The model name
            // is empty because the probe is not per model.
            ModelRequestPolicy.Quota quota = response.statusCode == 429
                    ? ModelRequestPolicy.quota("", response.body, response.header("Retry-After")) : null;
            ApiFailure failure = ApiErrorMapper.classifyApiFailure(response.statusCode, response.body,
                    quota, ApiErrorMapper.apiStatus(response.body));
            boolean retryable = response.statusCode == 400 || response.statusCode == 403
                    || response.statusCode == 429 || response.statusCode >= 500;
            return new PersonalConnectionCheck(
                    ApiErrorMapper.apiFailureMessage(failure, response.statusCode, quota), retryable);
        } catch (JSONException malformed) {
            // A 200 whose body is not a valid model page maps to UNKNOWN and is reported as
            // retryable.
            return new PersonalConnectionCheck(
                    ApiErrorMapper.apiFailureMessage(ApiFailure.UNKNOWN, 200, null), true);
        } catch (IOException network) {
            // Any transport failure maps to NETWORK with status 0.
            return new PersonalConnectionCheck(
                    ApiErrorMapper.apiFailureMessage(ApiFailure.NETWORK, 0, null), true);
        }
    }

    /** Seals and stores a personal key bound to the signed-in subject, and switches to it. */
    static void savePersonalKeyForSubject(Context context, String key, String subject) throws Exception {
        // Binds the subject first; if binding throws, nothing is stored.
        JazveAccountState.bindProcessing(context, subject);
        String sealed = ProcessingKeyVault.encrypt(key);
        // Key and base URL are written in one synchronous commit, so the endpoint switches to the
        // personal base together with its key. A false result raises an IOException with a Persian
        // message.
        if (!prefs(context).edit().putString(KEY_PERSONAL, sealed)
                .putString(KEY_BASE_URL, PERSONAL_BASE_URL).commit()) {
            throw new IOException("اتصال پردازش ذخیره نشد.");
        }
    }

    // ─── Model calls ───────────────────────────────────────────────────────────

    private static JozveshoTransport transport(String base) {
        // A fresh transport per call; every connection is opened through ProcessingEndpoint.open
        // with the base and the full URL.
        return new JozveshoTransport.HttpUrlConnection(url -> ProcessingEndpoint.open(base, url));
    }

    /** The Generate hook of JozveshoLecturePipeline for this endpoint. */
    private static JozveshoLecturePipeline.Generate generate(Context context, List<String> keys, String base) {
        // Every invocation by the pipeline posts with the same key list and base; cost becomes the
        // X-Min-Discount header on the gateway.
        return (cost, request) -> post(context, keys, base, cost, request);
    }

    /**
     * Posts one chat-shaped request. The gateway takes it as is at {base}/generate with the
     * minimum seller discount in X-Min-Discount; a personal endpoint gets it converted to
     * generateContent. Both answer in the Gemini candidates shape.
     */
    static JSONObject post(Context context, List<String> keys, String base, int cost, JSONObject request)
            throws Exception {
        // Checked before any network work, so a job cancelled by shutdownNow stops without sending
        // another request.
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
        boolean gateway = JozveshoRouter.gateway(base);
        // optString gives "" when absent. The value goes into the personal URL path and into
        // SmartModelRouter's attempt and usage records.
        String model = request.optString("model");
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        String url;
        byte[] body;
        if (gateway) {
            url = base + "/generate";
            // Only the first key of the list is used for this request.
            headers.put("Authorization", "Bearer " + keys.get(0));
            headers.put("X-Min-Discount", Integer.toString(cost));
            headers.put("X-App-Version", APP_VERSION);
            body = request.toString().getBytes(StandardCharsets.UTF_8);
        } else {
            // The model name is part of the path because generateContent is addressed per model.
            url = base + "/models/" + model + ":generateContent";
            headers.put("x-goog-api-key", keys.get(0));
            body = toGemini(request).toString().getBytes(StandardCharsets.UTF_8);
        }
        JozveshoTransport.Response response;
        try {
            // Timeouts of 15 000 and 300 000 ms leave room for long audio and chapter replies.
            response = transport(base).post(url, headers, body, 15_000, 300_000);
        } catch (java.io.InterruptedIOException interrupted) {
            // Becomes InterruptedException only when this thread's flag is set, for example by
            // shutdownNow. A socket timeout, itself an InterruptedIOException, is rethrown
            // unchanged.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            throw interrupted;
        }
        if (response.statusCode >= 200 && response.statusCode < 300) {
            // Parsing comes before recordAttempt, so a 2xx with a non-JSON body throws
            // JSONException and is never recorded as "ok".
            JSONObject reply = new JSONObject(response.body);
            SmartModelRouter.recordAttempt(context, model, "ok");
            SmartModelRouter.recordUsage(context, model, reply.optJSONObject("usageMetadata"));
            return reply;
        }
        // Failed attempts are recorded as "http-" plus the status, for example "http-429".
        SmartModelRouter.recordAttempt(context, model, "http-" + response.statusCode);
        ModelRequestPolicy.Quota quota = response.statusCode == 429
                ? ModelRequestPolicy.quota(model, response.body, response.header("Retry-After")) : null;
        ApiFailure failure = ApiErrorMapper.classifyApiFailure(response.statusCode, response.body, quota,
                ApiErrorMapper.apiStatus(response.body));
        String message = ApiErrorMapper.apiFailureMessage(failure, response.statusCode, quota);
        // Only a daily-quota failure with a known reset time becomes QuotaExhaustedException.
        // Every other failure, including a daily quota without a reset time, becomes
        // ApiHttpException.
        if (failure == ApiFailure.QUOTA_DAY && quota != null && quota.resetAtMillis > 0) {
            throw new QuotaExhaustedException(quota.resetAtMillis, message);
        }
        throw new ApiHttpException(response.statusCode, failure, message);
    }

    /** Chat body to a generateContent body: text, inline audio and inline images. */
    private static JSONObject toGemini(JSONObject request) throws JSONException {
        JSONArray contents = new JSONArray();
        JSONArray messages = request.optJSONArray("messages");
        // Each chat message becomes one Gemini content entry. A null or missing messages array
        // yields empty contents.
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            JSONArray parts = new JSONArray();
            Object content = message.opt("content");
            // String content becomes a single text part. optJSONArray below returns null for it,
            // so only one of the two branches adds parts.
            if (content instanceof String) parts.put(new JSONObject().put("text", content));
            JSONArray items = message.optJSONArray("content");
            for (int j = 0; items != null && j < items.length(); j++) {
                JSONObject item = items.getJSONObject(j);
                String type = item.optString("type");
                if ("text".equals(type)) {
                    parts.put(new JSONObject().put("text", item.optString("text")));
                } else if ("input_audio".equals(type)) {
                    JSONObject audio = item.getJSONObject("input_audio");
                    String data = audio.optString("data");
                    // The offset comma + 8 skips the 8 characters of ";base64,". For example,
                    // "data:audio/mp4;base64,<payload>" leaves "<payload>". Data without that
                    // prefix is sent as is.
                    int comma = data.indexOf(";base64,");
                    if (data.startsWith("data:") && comma > 0) data = data.substring(comma + 8);
                    // Only format "wav" maps to audio/wav; any other format, empty included, is
                    // sent as audio/mp4.
                    parts.put(new JSONObject().put("inlineData", new JSONObject()
                            .put("mimeType", "wav".equals(audio.optString("format")) ? "audio/wav" : "audio/mp4")
                            .put("data", data)));
                } else if ("image_url".equals(type)) {
                    String url = item.getJSONObject("image_url").optString("url");
                    // Only data URLs are converted. The MIME type is the text between the 5
                    // characters of "data:" and ";base64,", so "data:image/jpeg;base64,…" gives
                    // image/jpeg. Any other URL adds no part.
                    int comma = url.indexOf(";base64,");
                    if (url.startsWith("data:") && comma > 0) {
                        parts.put(new JSONObject().put("inlineData", new JSONObject()
                                .put("mimeType", url.substring(5, comma)).put("data", url.substring(comma + 8))));
                    }
                }
            }
            // Every content is sent with role "user", whatever role the chat message had.
            contents.put(new JSONObject().put("role", "user").put("parts", parts));
        }
        // max_tokens maps to maxOutputTokens, defaulting to 8192.
        JSONObject config = new JSONObject().put("maxOutputTokens", request.optInt("max_tokens", 8192));
        if (request.has("temperature")) config.put("temperature", request.optDouble("temperature"));
        // A response_schema switches the model to JSON output constrained by that schema.
        if (request.has("response_schema")) {
            config.put("responseMimeType", "application/json").put("responseSchema", request.get("response_schema"));
        }
        return new JSONObject().put("contents", contents).put("generationConfig", config);
    }

    /** First candidate's text, or "" when the reply has none. */
    private static String text(JSONObject response) {
        // Walks candidates[0].content.parts[0].text. A missing level at any depth yields "", and
        // parts after the first are ignored.
        JSONArray candidates = response.optJSONArray("candidates");
        JSONObject first = candidates == null ? null : candidates.optJSONObject(0);
        JSONObject content = first == null ? null : first.optJSONObject("content");
        JSONArray parts = content == null ? null : content.optJSONArray("parts");
        JSONObject part = parts == null ? null : parts.optJSONObject(0);
        return part == null ? "" : part.optString("text");
    }

    /**
     * Called from pool threads through askJson, so the counter is atomic and the usage object is
     * locked.
     */
    private static void addUsage(JSONObject total, JSONObject part, AtomicLong tokens) {
        if (part == null) return;
        long reported = SmartModelRouter.reportedTokens(part);
        // The token counter is fed even when total is null.
        if (tokens != null) tokens.addAndGet(reported);
        if (total == null) return;
        // Locks on the shared usage object itself, because several chapter writers add to the same
        // object concurrently.
        synchronized (total) {
            try {
                total.put("totalTokenCount", total.optLong("totalTokenCount") + reported);
                // Each reported cost is added to the total and also charged to LectureCostBudget
                // at once, inside the begin/end window opened by generateHandout.
                if (part.has("buyerCostMicros")) {
                    long micros = part.optLong("buyerCostMicros");
                    total.put("buyerCostMicros", total.optLong("buyerCostMicros") + micros);
                    LectureCostBudget.charge(micros);
                }
                // The last reply that reports a transcriber or writer model overwrites the earlier
                // one.
                for (String key : new String[]{"transcriberModel", "writerModel"}) {
                    if (part.has(key)) total.put(key, part.optString(key));
                }
            } catch (JSONException ignored) { }
        }
    }

    /**
     * Adds the elapsed time to any earlier value under the same key, so a key timed twice
     * accumulates. Synchronised because timings is shared.
     */
    private static void time(JSONObject timings, String key, long startedAt) {
        synchronized (timings) {
            try {
                timings.put(key, timings.optLong(key) + SystemClock.elapsedRealtime() - startedAt);
            } catch (JSONException ignored) { }
        }
    }

    /**
     * Builds a chat body with one user message holding one text item, the shape toGemini and the
     * gateway both accept.
     */
    private static JSONObject textRequest(String model, String prompt, int maxTokens) throws JSONException {
        return new JSONObject().put("model", model).put("max_tokens", maxTokens)
                .put("messages", new JSONArray().put(new JSONObject().put("role", "user")
                        .put("content", new JSONArray().put(new JSONObject().put("type", "text").put("text", prompt)))));
    }

    /**
     * Falls back to ECONOMY_MODEL when the route has no model chain.
     */
    private static String firstModel(SmartModelRouter.Route route) {
        return route.modelChain == null || route.modelChain.isEmpty()
                ? SmartModelRouter.ECONOMY_MODEL : route.modelChain.get(0);
    }

    /** Runs a text request through the pipeline and parses the JSON object it returns. */
    private static JSONObject askJson(Context context, List<String> keys, String base,
                                      SmartModelRouter.Mode mode, JSONObject request,
                                      JSONObject usage, AtomicLong tokens) throws Exception {
        // A non-transcription pipeline run with a fresh random request id. The third argument is
        // true in every mode except ECO_SAVER.
        JSONObject response = JozveshoLecturePipeline.run(request, false, mode != SmartModelRouter.Mode.ECO_SAVER,
                mode, APP_VERSION, base, UUID.randomUUID().toString(), generate(context, keys, base), context);
        // Usage is recorded before the finish check, so truncated or blocked replies still count
        // toward tokens and cost.
        addUsage(usage, response.optJSONObject("usageMetadata"), tokens);
        JSONArray candidates = response.optJSONArray("candidates");
        JSONObject first = candidates == null ? null : candidates.optJSONObject(0);
        String finish = first == null ? "" : first.optString("finishReason");
        // An empty reason or "stop" in any case passes. MAX_TOKENS maps to OUTPUT_TRUNCATED,
        // RECITATION to RECITATION_BLOCK, and any other reason to SAFETY_BLOCK.
        if (!finish.isEmpty() && !"stop".equalsIgnoreCase(finish)) {
            ApiFailure failure = "MAX_TOKENS".equalsIgnoreCase(finish) ? ApiFailure.OUTPUT_TRUNCATED
                    : "RECITATION".equalsIgnoreCase(finish) ? ApiFailure.RECITATION_BLOCK : ApiFailure.SAFETY_BLOCK;
            throw new IOException(ApiErrorMapper.apiResponseMessage(failure, finish));
        }
        // Parses the first part's text. An empty or non-JSON text throws from the parser.
        return LectureBrainEngine.parseFlexibleJsonObject(text(response));
    }

    // ─── The job ───────────────────────────────────────────────────────────────

    static Output generateHandout(Context context, Uri audioUri, List<File> boardFiles, LessonDetails details,
                                  String promptContext, String boardHint, JSONArray documentSources,
                                  double[] boardAudioSeconds, Progress progress) throws Exception {
        String base = savedBaseUrl(context);
        List<String> keys = savedKeys(context);
        // Both a base and at least one usable key are required; otherwise the job fails at once
        // with a Persian message.
        if (base.isEmpty() || keys.isEmpty()) {
            throw new IOException("اتصال پردازش آنلاین تنظیم نشده است. از تنظیمات، اتصال پردازش را فعال کن.");
        }
        // A personal endpoint also needs the account state to allow processing. Otherwise the job
        // fails as an invalid key with status 401.
        if (!JozveshoRouter.gateway(base) && !JazveAccountState.processingAllowed(context)) {
            throw new ApiHttpException(401, ApiFailure.KEY_INVALID,
                    ApiErrorMapper.apiFailureMessage(ApiFailure.KEY_INVALID, 401, null));
        }
        SmartModelRouter.Mode mode = SmartModelRouter.savedMode(context);
        // Only the starting language. The audio path replaces it with the plan's language before
        // writing.
        boolean english = details.language == LessonDetails.Language.ENGLISH;
        // A null photo list is treated as empty, so later size checks and loops need no null test.
        List<File> boards = boardFiles == null ? Collections.emptyList() : boardFiles;
        JSONObject timings = new JSONObject();
        JSONObject usage = new JSONObject();
        AtomicLong tokens = new AtomicLong();
        progress.update(2, english ? "Preparing the lesson sources" : "آماده سازی منابع جلسه");
        // Without audio the whole job is the board path, which returns its own Output and skips
        // the pool and the cost budget.
        if (audioUri == null) {
            return boardHandout(context, keys, base, mode, boards, details, english, promptContext, boardHint,
                    documentSources, progress, timings, usage, tokens);
        }
        long started = SystemClock.elapsedRealtime();
        List<AudioChunker.Chapter> chunks = AudioChunker.split(context, audioUri);
        time(timings, "splitMs", started);
        long transcribeStarted = SystemClock.elapsedRealtime();
        double lectureSec = 0;
        for (AudioChunker.Chapter chunk : chunks) lectureSec += chunk.durationSec();
        // Unknown durations are estimated at 7 minutes per chunk; for example, 3 chunks give 21
        // minutes.
        double minutes = lectureSec > 0 ? lectureSec / 60.0 : 7.0 * chunks.size();
        // The workload size is minutes in 15-minute units, at least 1. For example, 50 minutes
        // gives round(3.33) = 3, so "audio-3-" plus the mode key.
        progress.etaWorkload("audio-" + Math.max(1, Math.round(minutes / 15.0)) + "-" + mode.key);
        // Pool size is min(surplus parallelism, max(chunks, 4)), at least 1. With parallelism 6
        // and 2 chunks it is 4. The same pool later runs the plan, the chapter writers and the
        // audits.
        ExecutorService pool = Executors.newFixedThreadPool(
                Math.max(1, Math.min(ModelRequestPolicy.surplusParallelismFor(base), Math.max(chunks.size(), 4))));
        // Paired with LectureCostBudget.end in the finally block, so every addUsage charge in
        // between falls inside this job's budget.
        LectureCostBudget.begin(minutes);
        try {
            // 1. Transcribe every chunk.
            SmartModelRouter.Route listenRoute = SmartModelRouter.routeFor(mode,
                    SmartModelRouter.TaskType.LECTURE_AUDIO_CHAPTER, null, boards.size(), false);
            // Marks the shared route as transcription-only; every chunk task uses this one route
            // object.
            listenRoute.transcribeOnly = true;
            // Synchronised because transcription threads add usage concurrently. It is drained on
            // this thread only after all chunks finish.
            List<JSONObject> captureUsage = Collections.synchronizedList(new ArrayList<>());
            // One id per job. Each chunk sends it with its index appended.
            String requestId = UUID.randomUUID().toString();
            List<Future<Object>> captures = new ArrayList<>();
            // Every chunk is submitted at once; the pool size limits how many run together.
            for (int k = 0; k < chunks.size(); k++) {
                captures.add(pool.submit((Callable<Object>) new TranscribeChunkCallable(
                        context, keys, base, listenRoute, promptContext, chunks.get(k), progress, k, chunks.size(),
                        boardHint, requestId, captureUsage)));
            }
            JSONArray[] segments = new JSONArray[chunks.size()];
            for (int k = 0; k < captures.size(); k++) {
                // Awaited in chunk order. The first chunk failure propagates, and the finally
                // block's shutdownNow interrupts the rest.
                segments[k] = (JSONArray) await(captures.get(k));
                progress.chapterSettled(k + 1, chunks.size(), true, lectureSec <= 0);
                // Integer arithmetic. With 4 chunks the steps are 12, 20, 27 and 35.
                progress.update(5 + 30 * (k + 1) / chunks.size(), english
                        ? "Transcribed part " + (k + 1) + " of " + chunks.size()
                        : "رونویسی بخش " + persianDigits(k + 1) + " از " + persianDigits(chunks.size()));
            }
            for (JSONObject part : captureUsage) addUsage(usage, part, tokens);
            time(timings, "transcribeMs", transcribeStarted);
            JSONArray transcript = WholeLecturePlanner.stitchTranscripts(chunks, segments);
            // A lecture with no stitched rows stops here before any planning or writing.
            if (transcript.length() == 0) throw new JozveshoLecturePipeline.MissingSpeech();
            // When durations were unknown, the end of the last transcript row stands in for the
            // lecture length.
            double lectureEnd = lectureSec > 0 ? lectureSec
                    : transcript.getJSONObject(transcript.length() - 1).optDouble("end", 0);

            // 2. Whole-lecture plan.
            progress.update(chapterStartPercent(0, 1), english ? "Planning the handout" : "طراحی نقشه جزوه");
            long planStarted = SystemClock.elapsedRealtime();
            JSONObject planJob = new JSONObject().put("transcript", transcript).put("glossary", promptContext)
                    .put("hint", boardHint).put("start", 0).put("end", lectureEnd);
            AtomicReference<Object> planRef = new AtomicReference<>();
            // Runs on the pool but is awaited at once, so planning finishes before any chapter is
            // written. The task throws only for interruption and 401/402/403; other failures leave
            // the reference null.
            await(pool.submit((Callable<Object>) new PlanWholeLectureCallable(
                    context, keys, base, mode, planJob, details, english, tokens, usage, planRef)));
            // A null or non-plan result falls back to one chapter per audio chunk.
            WholeLecturePlanner.LecturePlan plan = planRef.get() instanceof WholeLecturePlanner.LecturePlan
                    ? (WholeLecturePlanner.LecturePlan) planRef.get() : fallbackPlan(chunks, transcript, english);
            english = plan.english;
            time(timings, "planMs", planStarted);
            // The planner's ASR corrections are applied once here. Both chapter slices and the
            // final Output use the patched transcript.
            JSONArray patched = WholeLecturePlanner.applyAsrCorrections(transcript, plan.asrCorrections);

            // 3. Write every planned chapter.
            long writeStarted = SystemClock.elapsedRealtime();
            SmartModelRouter.Route writeRoute = SmartModelRouter.routeFor(mode,
                    SmartModelRouter.TaskType.LECTURE_AUDIO_CHAPTER, SmartModelRouter.WRITER_MODEL, boards.size(), false);
            // These flags on the write route apply to every chapter task, which all share this
            // route object.
            writeRoute.structuredChapter = true;
            writeRoute.academicHandout = true;
            // Maps photos to audio times using boardAudioSeconds, so each chapter receives the
            // photos inside its time window.
            BoardTimelineLinker.LinkPlan links = BoardTimelineLinker.link(chunks, boardAudioSeconds);
            List<String> imagePaths = new ArrayList<>();
            for (File board : boards) imagePaths.add(board.getAbsolutePath());
            int total = plan.chapters.size();
            // Built from the URI, chunk count and total seconds. It names the checkpoint
            // directory, so rerunning the same recording can reuse cached chapters.
            String sourceHash = KnowledgeSnapshot.hash(audioUri.toString() + "|" + chunks.size() + "|" + lectureSec);
            // The first chapter is written alone; its summary and symbols seed the continuity
            // memory of the others, which are then written in parallel.
            List<LectureBrainEngine.ChapterResult> chapters = new ArrayList<>();
            List<Future<Object>> writers = new ArrayList<>();
            String seed = "";
            for (WholeLecturePlanner.PlannedChapter chapter : plan.chapters) {
                JSONArray slice = WholeLecturePlanner.sliceTranscriptForChapter(patched, chapter);
                List<String> images = new ArrayList<>(links.imagesInWindow(chapter.startSec, chapter.endSec, imagePaths));
                // Chapter index 0 also takes photos linked to no window, up to 3 photos in total.
                // For example, with 2 already in its window only one is added. Indexes past the
                // path list are skipped.
                if (chapter.index == 0) for (int u : links.unlinkedImages) {
                    if (images.size() < 3 && u < imagePaths.size()) images.add(imagePaths.get(u));
                }
                String prompt = WholeLecturePlanner.buildPlannedChapterPrompt(chapter, total, plan,
                        WholeLecturePlanner.formatSliceText(slice), details, english, !images.isEmpty(), boardHint);
                // The first chapter gets no seed. Later chapters get the continuity memory
                // inserted before each "<chapter_transcript>" tag framed by newlines; a prompt
                // without that exact tag is left unchanged.
                if (!seed.isEmpty()) {
                    prompt = prompt.replace("\n<chapter_transcript>\n", "\n" + (english
                            ? "Context from previous chapters: " + seed
                            : "حافظه پیوستگی از بخش " + persianDigits(1) + "\n" + seed) + "\n\n<chapter_transcript>\n");
                }
                // Besides index and title, the job carries the photo paths and source hash, which
                // writePlannedChapter uses for its cache directory and key.
                JSONObject job = new JSONObject().put("index", chapter.index).put("total", total)
                        .put("title", chapter.title).put("images", new JSONArray(images)).put("source", sourceHash);
                writers.add(pool.submit((Callable<Object>) new WritePlannedChapterCallable(
                        context, keys, base, writeRoute, job, details, english, slice, prompt, tokens, usage, progress)));
                // The index 0 chapter is awaited before later chapters are submitted, so its seed
                // exists for their prompts. This collect uses writers.get(0), the first
                // submission. With a single chapter nothing waits here and the loop below collects
                // it.
                if (chapter.index == 0 && total > 1) {
                    chapters.add((LectureBrainEngine.ChapterResult) await(writers.get(0)));
                    progress.chapterReady(1, total, merge(chapters, plan, english, false), patched);
                    progress.chapterSettled(1, total, false, false);
                    seed = GlobalTopicPlanner.extractSeedSymbolMemory(chapters.get(0), english);
                }
            }
            // Collects the remaining writers in submission order, starting after any chapter
            // already collected. Each result triggers a merged preview.
            for (int i = chapters.size(); i < writers.size(); i++) {
                chapters.add((LectureBrainEngine.ChapterResult) await(writers.get(i)));
                progress.chapterReady(i + 1, total, merge(chapters, plan, english, false), patched);
                progress.chapterSettled(i + 1, total, false, false);
            }
            time(timings, "writeMs", writeStarted);

            // 4. Language repair, audit and the final merge.
            progress.finalizing();
            progress.update(86, english ? "Reviewing the handout" : "بازبینی نهایی جزوه");
            // Failures inside repair keep the chapters as written. Only interruption is passed on,
            // as a restored flag.
            chapters = repairLanguage(context, keys, base, mode, chapters, english, usage, tokens);
            JSONObject notes = merge(chapters, plan, english, false);
            notes = auditSections(context, keys, base, mode, notes, details, english, pool);
            // Important transcript passages that no chapter cited are added where they fit.
            JSONObject filled = NoteGapFiller.refine(notes, patched, null);
            if (filled != null && OnDevicePipeline.canExportNotes(filled)) notes = filled;
            List<String> drift = ScientificVerifier.auditNumericAndSignDrift(notes, null);
            // Numeric or sign drift found by the verifier is attached as warnings; the notes are
            // not changed.
            if (!drift.isEmpty()) notes.put("verificationWarnings", new JSONArray(drift));
            time(timings, "totalMs", started);
            // Takes the larger of the summed usage total and the atomic counter, so the reported
            // count is never below either tally.
            usage.put("totalTokenCount", Math.max(usage.optLong("totalTokenCount"), tokens.get()));
            return new Output(notes, patched, timings, usage.optString("writerModel", firstModel(writeRoute)), usage);
        } finally {
            // Runs on success and on failure alike. It interrupts any task still running, and the
            // cost budget is closed after it.
            pool.shutdownNow();
            LectureCostBudget.end();
        }
    }

    /** Future.get that rethrows the task's own failure and turns interruption into a pause. */
    private static Object await(Future<Object> future) throws Exception {
        // An InterruptedException of the waiting thread passes straight through future.get.
        try {
            return future.get();
        } catch (ExecutionException failure) {
            Throwable cause = failure.getCause();
            // A task's own checked failure is rethrown unwrapped. InterruptedException from a task
            // therefore reaches callers as a pause, and ApiHttpException keeps its code.
            if (cause instanceof Exception) throw (Exception) cause;
            if (cause instanceof Error) throw (Error) cause;
            // Only a cause that is neither Exception nor Error keeps the ExecutionException
            // wrapper.
            throw failure;
        }
    }

    /** One planned chapter per audio chunk, used when the planner reply is unusable. */
    private static WholeLecturePlanner.LecturePlan fallbackPlan(List<AudioChunker.Chapter> chunks,
                                                              JSONArray transcript, boolean english) {
        List<WholeLecturePlanner.PlannedChapter> planned = new ArrayList<>();
        // The caller has already rejected an empty transcript, so the last row exists.
        double end = transcript.optJSONObject(transcript.length() - 1).optDouble("end", 0);
        for (AudioChunker.Chapter chunk : chunks) {
            // A chunk with no positive length ends at the last transcript time or 16 seconds after
            // its start, whichever is later. For example, start 0 with transcript end 40 gives 40;
            // with transcript end 0 it gives 16.
            double chapterEnd = chunk.endSec > chunk.startSec ? chunk.endSec : Math.max(end, chunk.startSec + 16);
            // Indexes follow list position, so chapter 0 gets the same treatment as in the planned
            // path.
            planned.add(new WholeLecturePlanner.PlannedChapter(planned.size(),
                    english ? "Part " + (planned.size() + 1) : "بخش " + persianDigits(planned.size() + 1),
                    chunk.startSec, chapterEnd, "", ""));
        }
        // Empty strings, an empty glossary and a null overview table leave merge to take title and
        // hook from the chapters.
        return new WholeLecturePlanner.LecturePlan(english, "", "", "", "", new ArrayList<>(), new JSONArray(),
                null, planned, new JSONArray());
    }

    /** Joins the written chapters into one notes object in chapter order. */
    private static JSONObject merge(List<LectureBrainEngine.ChapterResult> chapters,
                                    WholeLecturePlanner.LecturePlan plan, boolean english, boolean board)
            throws JSONException {
        // Each array concatenates the matching chapter arrays in list order, so the merged notes
        // follow chapter order.
        JSONArray sections = new JSONArray(), selfQuiz = new JSONArray(), dialogue = new JSONArray(),
                glossary = new JSONArray(), notices = new JSONArray(), references = new JSONArray();
        // The plan's title and hook win. Otherwise the first chapter with a non-empty value
        // supplies them.
        String title = plan == null ? "" : plan.sessionTitle;
        String hook = plan == null ? "" : plan.sessionHook;
        for (LectureBrainEngine.ChapterResult chapter : chapters) {
            for (int i = 0; i < chapter.sections.length(); i++) sections.put(chapter.sections.get(i));
            for (int i = 0; i < chapter.selfQuiz.length(); i++) selfQuiz.put(chapter.selfQuiz.get(i));
            for (int i = 0; i < chapter.dialogue.length(); i++) dialogue.put(chapter.dialogue.get(i));
            for (int i = 0; i < chapter.glossary.length(); i++) glossary.put(chapter.glossary.get(i));
            for (int i = 0; i < chapter.adminNotices.length(); i++) notices.put(chapter.adminNotices.get(i));
            for (int i = 0; i < chapter.references.length(); i++) references.put(chapter.references.get(i));
            if (title.isEmpty()) title = chapter.handoutTitle;
            if (hook.isEmpty()) hook = chapter.sessionHook;
        }
        // The plan's canonical glossary and notices are appended after the chapter entries, not
        // merged with them.
        if (plan != null) {
            for (int i = 0; plan.canonicalGlossary != null && i < plan.canonicalGlossary.length(); i++) {
                glossary.put(plan.canonicalGlossary.get(i));
            }
            for (int i = 0; plan.adminNotices != null && i < plan.adminNotices.length(); i++) {
                notices.put(plan.adminNotices.get(i));
            }
        }
        JSONObject notes = new JSONObject().put("language", english ? "en" : "fa")
                .put("handoutTitle", title).put("sessionHook", hook)
                .put("prevLink", plan == null ? "" : plan.prevLink).put("nextLink", plan == null ? "" : plan.nextLink)
                .put("sections", sections).put("selfQuiz", selfQuiz).put("dialogue", dialogue)
                .put("glossary", glossary).put("adminNotices", notices).put("references", references);
        // The overview table is added only when the plan has one; board handouts never do.
        if (plan != null && plan.overviewTable != null) notes.put("overviewTable", plan.overviewTable);
        if (board) notes.put("boardHandout", true);
        return notes;
    }

    /** Sends the wrong-language prose of failing chapters for translation in one call. */
    private static List<LectureBrainEngine.ChapterResult> repairLanguage(
            Context context, List<String> keys, String base, SmartModelRouter.Mode mode,
            List<LectureBrainEngine.ChapterResult> chapters, boolean english, JSONObject usage, AtomicLong tokens) {
        try {
            ChapterLanguageRepair repair = new ChapterLanguageRepair(chapters, english);
            // When no chapter needs repair, the same list is returned without a model call.
            if (repair.entries.length() == 0) return chapters;
            String prompt = (english
                    ? "Translate every field below into clear academic English. Keep numbers, symbols, formulas and units exactly. "
                    : "همه فیلدهای زیر را به فارسی روان دانشگاهی برگردان. اعداد، نمادها، فرمول ها و یکاها را دقیقا حفظ کن. ")
                    + "Return ONLY {\"translations\":[{\"id\":n,\"text\":\"...\"}]} with every id exactly once.\n<language_repair>\n"
                    + repair.entries + "\n</language_repair>";
            // One economy-model call with 8192 output tokens covers every failing chapter.
            JSONObject reply = askJson(context, keys, base, mode,
                    textRequest(SmartModelRouter.ECONOMY_MODEL, prompt, 8192), usage, tokens);
            return repair.apply(reply, chapters);
        } catch (InterruptedException paused) {
            // Restores the interrupt flag and keeps the chapters, so the next blocking call on
            // this thread sees the pause.
            Thread.currentThread().interrupt();
            return chapters;
        } catch (Exception keepOriginal) {
            // A rejected repair keeps the chapters as written.
            return chapters;
        }
    }

    /** Stage 2: audits weak sections in parallel groups when the draft needs it. */
    private static JSONObject auditSections(Context context, List<String> keys, String base,
                                            SmartModelRouter.Mode mode, JSONObject notes, LessonDetails details,
                                            boolean english, ExecutorService pool) throws Exception {
        JSONArray sections = notes.optJSONArray("sections");
        // The section count is passed twice, so the report sees every section as both planned and
        // produced.
        SmartModelRouter.QualityReport report = SmartModelRouter.evaluateDraft(notes, false, false,
                sections == null ? 0 : sections.length(), sections == null ? 0 : sections.length());
        // The mode decides whether a second pass runs at all; otherwise the draft is returned
        // unchanged.
        if (!report.shouldRunStage2(mode)) return notes;
        List<JSONArray> groups = SectionAudit.groups(notes, false, details);
        if (groups.isEmpty()) return notes;
        SmartModelRouter.Route route = SmartModelRouter.routeFor(mode, SmartModelRouter.TaskType.STAGE2_AUDIT,
                SmartModelRouter.WRITER_MODEL, 0, false);
        String prompt = (english
                ? "Audit these handout sections against university textbook quality. Fix errors and fill gaps only with supported content; never drop notes, tables or diagrams."
                : "این بخش های جزوه را با استاندارد کتاب درسی دانشگاهی بازبینی کن. خطاها را اصلاح کن و فقط با محتوای مستند کامل کن؛ هیچ یادداشت، جدول یا شکلی را حذف نکن.")
                + report.buildTargetedAddon(english)
                + "\nReturn ONLY {\"sections\":[{\"index\":n,\"replace\":{...section...}}]} covering every index exactly once.";
        // The number of groups allowed in flight before the loop waits.
        int parallel = ModelRequestPolicy.auditParallelismFor(base, groups.size());
        List<Future<Object>> replies = new ArrayList<>();
        for (int i = 0; i < groups.size(); i++) {
            replies.add(pool.submit((Callable<Object>) new AuditSectionGroupCallable(
                    context, keys, base, route, prompt, groups, i)));
            // After every parallel-th submission, waits on the most recent group only. With
            // parallel 2 and 5 groups it waits after groups 2 and 4. A value of 0 or less never
            // waits.
            if (parallel > 0 && replies.size() % parallel == 0) {
                try {
                    await(replies.get(replies.size() - 1));
                } catch (InterruptedException paused) {
                    throw paused;
                } catch (Exception rejected) {
                    // A failed audit group keeps its sections as written.
                }
            }
        }
        // Replies are applied one after another in group order, each to the result of the previous
        // one, so a rejected group leaves its sections as they were.
        JSONObject audited = notes;
        for (int i = 0; i < replies.size(); i++) {
            try {
                Object reply = await(replies.get(i));
                // A reply that is not a JSON object is ignored.
                if (reply instanceof JSONObject) audited = SectionAudit.apply(audited, groups.get(i), (JSONObject) reply);
            } catch (InterruptedException paused) {
                throw paused;
            } catch (Exception rejected) {
                // A failed audit group keeps its sections as written.
            }
        }
        return audited;
    }

    /** A lesson without audio: one writer call over board photos, PDF pages and page text. */
    private static Output boardHandout(Context context, List<String> keys, String base, SmartModelRouter.Mode mode,
                                       List<File> boards, LessonDetails details, boolean english,
                                       String promptContext, String boardHint, JSONArray documentSources,
                                       Progress progress, JSONObject timings, JSONObject usage, AtomicLong tokens)
            throws Exception {
        long started = SystemClock.elapsedRealtime();
        // The workload size is at least 1 even when no photos are attached.
        progress.etaWorkload("board-" + Math.max(1, boards.size()) + "-" + mode.key);
        JSONArray content = new JSONArray();
        // At most 12 photos are sent. Each is read whole and labelled image/jpeg whatever its real
        // format.
        for (File board : boards.subList(0, Math.min(boards.size(), 12))) {
            content.put(new JSONObject().put("type", "image_url").put("image_url", new JSONObject()
                    .put("url", "data:image/jpeg;base64," + Base64.encodeToString(Files.readAllBytes(board.toPath()), Base64.NO_WRAP))));
        }
        JSONArray packet = StudySourceFusion.packet(documentSources);
        StringBuilder prompt = new StringBuilder();
        prompt.append(english
                ? "You are a senior university professor writing a publication-grade handout from the attached board photos and course pages.\n"
                : "تو استاد دانشگاه و نویسنده کتاب درسی هستی و از عکس های تخته و صفحه های پیوست یک جزوه درسی دقیق می نویسی.\n");
        // Course and field are passed through LectureBrainEngine.clean before entering the prompt.
        prompt.append(english ? "Course: " : "مشخصات درس: درس=").append(LectureBrainEngine.clean(details.course))
                .append(english ? " | Field: " : " | رشته=").append(LectureBrainEngine.clean(details.field)).append('\n');
        if (promptContext != null && !promptContext.trim().isEmpty()) {
            prompt.append(english ? "Known course terminology: " : "واژگان تخصصی درس: ").append(promptContext.trim()).append('\n');
        }
        prompt.append(DisciplineWriting.guidance(details, english));
        // Study-source guidance is added only when the document packet has entries.
        if (packet.length() > 0) prompt.append(StudySourceFusion.guidance(documentSources, english)).append('\n');
        prompt.append(english
                ? "Write one section per topic with title, notes[{kind,text}], questions[] and summary. Use only what the sources show.\n"
                : "برای هر مبحث یک بخش با title، notes[{kind,text}]، questions[] و summary بنویس و فقط از محتوای منابع استفاده کن.\n");
        // Spells out the JSON shape; ChapterResult.from reads it and merge uses its title.
        prompt.append("Return ONLY {\"language\":\"").append(english ? "en" : "fa")
                .append("\",\"handoutTitle\":\"...\",\"sections\":[{\"title\":\"...\",\"questions\":[\"...?\"],\"notes\":[{\"kind\":\"normal\",\"text\":\"...\"}],\"summary\":\"...\"}],\"selfQuiz\":[],\"glossary\":[]}\n");
        // The image count attribute matches the image parts placed before this text item.
        prompt.append("<board_sources images=\"").append(content.length()).append("\">\n");
        if (boardHint != null && !boardHint.trim().isEmpty()) prompt.append(boardHint.trim()).append('\n');
        if (packet.length() > 0) prompt.append(packet).append('\n');
        prompt.append("</board_sources>");
        // The text item comes after every image item in the same user message.
        content.put(new JSONObject().put("type", "text").put("text", prompt.toString()));
        // Photos select the vision profile with no preferred model; without photos the academic
        // writer profile prefers WRITER_MODEL. The first returned model is used.
        List<String> writers = JozveshoRouter.choose(base, UUID.randomUUID().toString(), false, !boards.isEmpty(),
                false, 16384, mode != SmartModelRouter.Mode.ECO_SAVER, mode,
                boards.isEmpty() ? JozveshoRouter.TaskProfile.ACADEMIC_WRITER : JozveshoRouter.TaskProfile.VISION_MULTIMODAL,
                null, true, boards.isEmpty() ? SmartModelRouter.WRITER_MODEL : "");
        JSONObject request = new JSONObject().put("model", writers.get(0)).put("max_tokens", 16384)
                .put("messages", new JSONArray().put(new JSONObject().put("role", "user").put("content", content)));
        progress.update(30, english ? "Writing the handout from the sources" : "نگارش جزوه از منابع");
        JSONObject reply = askJson(context, keys, base, mode, request, usage, tokens);
        // The reply counts as English when it declares "en" or when the lesson is English.
        LectureBrainEngine.ChapterResult chapter = LectureBrainEngine.ChapterResult.from(reply,
                "en".equalsIgnoreCase(reply.optString("language")) || english);
        List<LectureBrainEngine.ChapterResult> chapters = new ArrayList<>(Collections.singletonList(chapter));
        progress.finalizing();
        progress.update(86, english ? "Reviewing the handout" : "بازبینی نهایی جزوه");
        // Repair targets the chapter's own language flag, not the lesson setting.
        chapters = repairLanguage(context, keys, base, mode, chapters, chapter.english, usage, tokens);
        // Merged without a plan. The boardHandout flag is set only when photos were sent.
        JSONObject notes = merge(chapters, null, chapter.english, !boards.isEmpty());
        // If merge found no title in the chapter, the reply's top-level handoutTitle is used.
        if (notes.optString("handoutTitle").isEmpty()) notes.put("handoutTitle", reply.optString("handoutTitle"));
        time(timings, "totalMs", started);
        // A board handout has no transcript, so an empty array is returned with the writer model.
        return new Output(notes, new JSONArray(), timings, writers.get(0), usage);
    }

    // ─── Parallel task bodies (each called through its Callable class, e.g. TranscribeChunkCallable) ──

    /** Audit call for section group index; returns the parsed reply. */
    static Object auditSectionGroup(Context context, List keys, String base, SmartModelRouter.Route route,
                                          String prompt, List groups, int index) throws Exception {
        // The raw List parameters come from the Callable classes and are cast back to their
        // element types.
        @SuppressWarnings("unchecked") List<String> keyList = (List<String>) keys;
        JSONArray group = (JSONArray) groups.get(index);
        // The section group follows the shared prompt inside audit_sections tags, and the route's
        // maxOutputTokens bounds the reply.
        JSONObject request = textRequest(firstModel(route), prompt + "\n<audit_sections>\n" + group + "\n</audit_sections>",
                route.maxOutputTokens);
        // Mode is read again from preferences. Null usage and counter mean audit calls add nothing
        // to the job's token or cost totals.
        return askJson(context, keyList, base, SmartModelRouter.savedMode(context), request, null, null);
    }

    /** Transcribes one audio chunk; returns its chunk-relative segments. */
    static Object transcribeChunk(Context context, List keys, String base,
                                                          SmartModelRouter.Route route, String promptContext,
                                                          AudioChunker.Chapter chunk, Progress progress,
                                                          int index, int total, String boardHint,
                                                          String requestId, List usageSink) throws Exception {
        @SuppressWarnings("unchecked") List<String> keyList = (List<String>) keys;
        // Staggered starts spread the chunk requests out. An interrupt during the sleep throws
        // InterruptedException and ends the task.
        long stagger = ModelRequestPolicy.waveStaggerMs(index, total > 1);
        if (stagger > 0) Thread.sleep(stagger);
        StringBuilder hint = new StringBuilder();
        if (promptContext != null && !promptContext.trim().isEmpty()) {
            hint.append("Known course terminology: ").append(promptContext.trim()).append('\n');
        }
        if (boardHint != null && !boardHint.trim().isEmpty()) {
            String shortHint = boardHint.trim();
            // The student hint is cut to its first 600 characters for transcription.
            hint.append("Student hint: ").append(shortHint.length() > 600 ? shortHint.substring(0, 600) : shortHint).append('\n');
        }
        // The window runs from 0 to the chunk length, so returned times are relative to the chunk;
        // stitchTranscripts shifts them onto the lecture timeline.
        if (chunk.endSec > chunk.startSec) {
            hint.append("time window ").append(LectureBrainEngine.formatClock(0)).append(" to ")
                    .append(LectureBrainEngine.formatClock(chunk.durationSec())).append('\n');
        }
        JSONObject request = new JSONObject().put("model", firstModel(route)).put("max_tokens", 8192)
                .put("surplusTranscribeOnly", true)
                .put("messages", new JSONArray().put(new JSONObject().put("role", "user").put("content", new JSONArray()
                        .put(new JSONObject().put("type", "input_audio").put("input_audio", new JSONObject()
                                .put("format", chunk.format)
                                .put("data", Base64.encodeToString(chunk.audio, Base64.NO_WRAP))))
                        .put(new JSONObject().put("type", "text").put("text", hint.toString())))));
        // The clip duration is sent only when the chunk has a known positive length.
        if (chunk.endSec > chunk.startSec) request.put("surplusClipDurationSec", chunk.durationSec());
        SmartModelRouter.Mode mode = SmartModelRouter.savedMode(context);
        // A transcription run; the request id carries the chunk index so each chunk has a distinct
        // id.
        JSONObject response = JozveshoLecturePipeline.run(request, true, mode != SmartModelRouter.Mode.ECO_SAVER,
                mode, APP_VERSION, base, requestId + "-" + index, generate(context, keyList, base), context);
        JSONObject used = response.optJSONObject("usageMetadata");
        // Usage goes to the sink instead of addUsage, and generateHandout merges it after every
        // chunk has finished.
        if (used != null && usageSink != null) {
            @SuppressWarnings("unchecked") List<JSONObject> sink = (List<JSONObject>) usageSink;
            sink.add(used);
        }
        JSONObject envelope = LectureBrainEngine.parseFlexibleJsonObject(text(response));
        JSONArray rows = envelope.optJSONArray("transcript");
        // A chunk without rows fails with MissingSpeech, which ends the whole job through await.
        if (rows == null || rows.length() == 0) throw new JozveshoLecturePipeline.MissingSpeech();
        return rows;
    }

    /** Writes one planned chapter (cached per prompt); returns its ChapterResult. */
    static Object writePlannedChapter(Context context, List keys, String base,
                                                          SmartModelRouter.Route route, JSONObject job,
                                                          LessonDetails details, boolean english, JSONArray slice,
                                                          String prompt, AtomicLong tokens, JSONObject usage,
                                                          Progress progress) throws Exception {
        @SuppressWarnings("unchecked") List<String> keyList = (List<String>) keys;
        // One checkpoint directory per source hash under the app's files directory.
        File directory = ChapterCheckpoint.directory(context.getFilesDir(), job.optString("source"));
        // The key covers the full prompt and photo list, so any change to either misses the cache.
        // The "chapter-v1" prefix separates these keys from other formats.
        String key = KnowledgeSnapshot.hash("chapter-v1|" + prompt + "|" + job.optJSONArray("images"));
        JSONObject cached = ChapterCheckpoint.load(directory, key);
        JSONObject reply = null;
        if (cached != null) {
            // A cached text that no longer parses is treated as a miss and regenerated.
            try { reply = LectureBrainEngine.parseFlexibleJsonObject(cached.optString("text")); }
            catch (JSONException stale) { reply = null; }
        }
        String model = firstModel(route);
        if (reply == null) {
            JSONArray content = new JSONArray();
            JSONArray images = job.optJSONArray("images");
            for (int i = 0; images != null && i < images.length(); i++) {
                byte[] jpeg = Files.readAllBytes(new File(images.getString(i)).toPath());
                content.put(new JSONObject().put("type", "image_url").put("image_url", new JSONObject()
                        .put("url", "data:image/jpeg;base64," + Base64.encodeToString(jpeg, Base64.NO_WRAP))));
            }
            content.put(new JSONObject().put("type", "text").put("text", prompt));
            // Output is capped at the route limit or 16384, whichever is lower. The schema
            // constrains the reply to the chapter shape.
            JSONObject request = new JSONObject().put("model", model).put("max_tokens", Math.min(route.maxOutputTokens, 16384))
                    .put("messages", new JSONArray().put(new JSONObject().put("role", "user").put("content", content)))
                    .put("response_schema", ChapterResponseSchema.create());
            // Each request is bracketed by begin and end records. A failure is recorded as
            // "failed" and rethrown.
            ChapterCheckpoint.beginRequest(directory, key);
            try {
                reply = askJson(context, keyList, base, SmartModelRouter.savedMode(context), request, usage, tokens);
            } catch (Exception failure) {
                ChapterCheckpoint.endRequest(directory, key, "failed", model, null);
                throw failure;
            }
            ChapterCheckpoint.endRequest(directory, key, "done", model, null);
            // Only a fresh successful reply is saved, after its "done" record.
            ChapterCheckpoint.save(directory, key, reply.toString(), model);
        }
        // Only the assigned section is kept, titled as planned.
        JSONArray sections = reply.optJSONArray("sections");
        // A reply without sections throws, which fails this chapter and, through await, the job.
        if (sections == null || sections.length() == 0) throw new JSONException("Chapter without sections");
        // Only the first section is kept, as the earlier comment notes; any further sections in
        // the reply are dropped.
        JSONObject section = sections.getJSONObject(0);
        if (section.optString("title").trim().isEmpty()) section.put("title", job.optString("title"));
        // Missing notes or questions arrays become empty, so the merge and audit steps that follow
        // find both arrays present.
        if (section.optJSONArray("notes") == null) section.put("notes", new JSONArray());
        if (section.optJSONArray("questions") == null) section.put("questions", new JSONArray());
        reply.put("sections", new JSONArray().put(section));
        return LectureBrainEngine.ChapterResult.from(reply, english);
    }

    /** The whole-lecture planner pass; stores the parsed LecturePlan (or null) in result. */
    static Object planWholeLecture(Context context, List keys, String base,
                                                          SmartModelRouter.Mode mode, JSONObject job,
                                                          LessonDetails details, boolean english, AtomicLong tokens,
                                                          JSONObject usage, AtomicReference result) throws Exception {
        @SuppressWarnings("unchecked") List<String> keyList = (List<String>) keys;
        @SuppressWarnings("unchecked") AtomicReference<Object> out = (AtomicReference<Object>) result;
        JSONArray transcript = job.getJSONArray("transcript");
        // Built from the formatted transcript, lesson details and language, the glossary text and
        // the hint.
        String prompt = WholeLecturePlanner.buildWholeLecturePlanPrompt(
                WholeLecturePlanner.formatTranscriptForPlanner(transcript), details, details.language,
                job.optString("glossary"), job.optString("hint"));
        // Planning uses the DOCUMENT_EXTRACTION route's first model with 8192 output tokens.
        SmartModelRouter.Route route = SmartModelRouter.routeFor(mode, SmartModelRouter.TaskType.DOCUMENT_EXTRACTION,
                null, 0, false);
        WholeLecturePlanner.LecturePlan plan = null;
        try {
            JSONObject reply = askJson(context, keyList, base, mode, textRequest(firstModel(route), prompt, 8192), usage, tokens);
            // The plan is bounded by the job's start and end seconds; the end is the lecture
            // length computed by the caller.
            plan = WholeLecturePlanner.parsePlan(reply, job.optDouble("start", 0), job.optDouble("end", 0), english);
        } catch (InterruptedException paused) {
            throw paused;
        } catch (ApiHttpException fatal) {
            // Authentication and payment failures end the job. Any other HTTP failure falls back
            // to the chunk plan.
            if (fatal.code == 401 || fatal.code == 402 || fatal.code == 403) throw fatal;
        } catch (Exception unusable) {
            // The chunk plan is used instead.
        }
        // Stores null too, which tells the caller to build the fallback plan.
        out.set(plan);
        return plan;
    }
}
