/*
 * Stand-in for the app's model gateway (the routed generative-model service behind
 * JozveshoEngine.savedBaseUrl, not app code). An HTTPS server on 127.0.0.1 that answers the
 * request shapes the lecture pipeline sends, in the Gemini candidates shape, with answers
 * computed from each request and never from a stored lecture:
 *  - transcription (an input_audio part): the WAV audio is cut at pauses into speech spans and
 *    each span becomes one "[MM:SS-MM:SS] text" row describing what was measured in it (length,
 *    loudness, pitch); audio it cannot read gives [NO_CLEAR_SPEECH];
 *  - the whole-lecture plan: chapters over the transcript it is sent;
 *  - chapter, board and transcript writers: one section per request whose notes, questions and
 *    summary are built from the transcript or source text in the prompt;
 *  - section audits and language repairs: the submitted content returned unchanged.
 * Routes: POST /v1/ai/generate (Bearer key), GET /v1/knowledge/context, POST /v1/knowledge/ingest.
 * Ingested knowledge items are kept in memory per discipline and course; context answers with
 * that course's items, those sharing most words with the query first.
 * start() also makes this JVM trust the server's self-signed certificate (LocalTls).
 */
package ir.jalderex.cornellnotes.stubs.gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import ir.jalderex.cornellnotes.stubs.community.LocalTls;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each exchange goes through handle, which checks the Bearer key first. The two knowledge routes
 * are then answered from the in-memory map, and only a POST to the generate route waits in
 * awaitRelease, is counted, and is passed to answer. answer reads the parts of the last message
 * and takes the first match in a fixed order. Audio goes to transcribe. Otherwise StudioAnswers
 * and then StudyAnswers may claim the prompt by returning non-null text. After that, the prompt's
 * marker strings pick plan, section, or echoing the audit and repair items, and a null answer
 * becomes a 400. The hold flag, the waiting count and the knowledge map are guarded by the
 * gateway's own monitor. awaitRelease gives up that monitor while it waits, so a hold does not
 * block ingest or context.
 */
public final class ModelGateway implements AutoCloseable {
    private static final Pattern ROW = Pattern.compile("^\\s*\\[(\\d{1,2}):(\\d{2})(?::(\\d{2}))?\\s*[-–]\\s*(\\d{1,2}):(\\d{2})(?::(\\d{2}))?\\]\\s*(.+)$");
    private static final String[] PITCH_WORDS = {"بم و آرام", "گرم و میانه", "روشن و رسا", "زیر و پرانرژی"};
    private static final String[] LOUDNESS_WORDS = {"آهسته", "معمولی", "بلند"};

    private final HttpsServer server;
    private final String key;
    /** Model calls answered, for the launcher's log. */
    public final AtomicInteger calls = new AtomicInteger();
    /** While held, model calls wait (at most 30 s) before they are answered. */
    private boolean held;
    private int waiting;

    private ModelGateway(HttpsServer server, String key) {
        this.server = server;
        this.key = key;
    }

    /** Starts the gateway on a free port of 127.0.0.1; requests must carry "Bearer " + key. */
    public static ModelGateway start(String key) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(LocalTls.serverContext()));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "model-gateway");
            thread.setDaemon(true);
            return thread;
        }));
        ModelGateway gateway = new ModelGateway(server, key);
        server.createContext("/", gateway::handle);
        server.start();
        return gateway;
    }

    /** The base URL the app's JozveshoEngine.savedBaseUrl setting must hold. */
    public String baseUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/v1/ai";
    }

    @Override public void close() { server.stop(0); }

    /** Holds model answers (a slow gateway) until released. */
    public synchronized void hold(boolean hold) {
        held = hold;
        notifyAll();
    }

    /** Model calls now waiting for a release. */
    public synchronized int waiting() { return waiting; }

    private synchronized void awaitRelease() throws InterruptedException {
        long until = System.currentTimeMillis() + 30_000;
        waiting++;
        try {
            while (held && System.currentTimeMillis() < until) wait(500);
        } finally {
            waiting--;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (!("Bearer " + key).equals(auth)) {
                reply(exchange, 401, error(401, "API key not valid", "UNAUTHENTICATED"));
                return;
            }
            if (path.equals("/v1/knowledge/context")) { reply(exchange, 200, context(exchange.getRequestURI().getRawQuery())); return; }
            if (path.equals("/v1/knowledge/ingest")) {
                reply(exchange, 200, ingest(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))));
                return;
            }
            if (!path.equals("/v1/ai/generate") || !"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 404, error(404, "Unknown route " + path, "NOT_FOUND"));
                return;
            }
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            awaitRelease();
            calls.incrementAndGet();
            String answer = answer(request);
            if (answer == null) {
                reply(exchange, 400, error(400, "Unrecognised request", "INVALID_ARGUMENT"));
                return;
            }
            // Gemini can end a candidate with finish reasons other than STOP and reports token
            // counts from its tokenizer. Here every successful answer ends with STOP, and
            // totalTokenCount is a quarter of the request JSON's length plus a quarter of the
            // answer's length. For example, a 4000-character request with a 400-character answer
            // reports 1000 + 100 = 1100.
            reply(exchange, 200, new JSONObject()
                    .put("candidates", new JSONArray().put(new JSONObject().put("finishReason", "STOP")
                            .put("content", new JSONObject().put("parts", new JSONArray()
                                    .put(new JSONObject().put("text", answer))))))
                    .put("usageMetadata", new JSONObject().put("totalTokenCount", request.toString().length() / 4 + answer.length() / 4)
                            .put("buyerCostMicros", answer.length() / 10)));
        } catch (InterruptedException stopped) {
            Thread.currentThread().interrupt();
        } catch (JSONException | RuntimeException broken) {
            reply(exchange, 400, error(400, String.valueOf(broken.getMessage()), "INVALID_ARGUMENT"));
        } finally {
            exchange.close();
        }
    }

    // ─── Shared course knowledge: what /v1/knowledge/ingest was sent, per discipline and course ───

    /** Items by discipline and course ("discipline\ncourse"), each keyed by kind and key. */
    private final Map<String, Map<String, JSONObject>> knowledge = new HashMap<>();

    private synchronized JSONObject ingest(JSONObject body) throws JSONException {
        Map<String, JSONObject> shelf = knowledge.computeIfAbsent(
                body.optString("discipline") + "\n" + body.optString("course"), k -> new LinkedHashMap<>());
        JSONArray items = body.optJSONArray("items");
        int stored = 0;
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.optString("key").isEmpty() || item.optString("value").isEmpty()) continue;
            shelf.put(item.optString("kind") + "\n" + item.optString("key"), item);
            stored++;
        }
        return new JSONObject().put("stored", stored);
    }

    /** The course's items, those sharing most words with q first (at most ten), as prompt lines. */
    private synchronized JSONObject context(String rawQuery) throws JSONException {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        Map<String, JSONObject> shelf = knowledge.getOrDefault(
                query.getOrDefault("discipline", "") + "\n" + query.getOrDefault("course", ""), Map.of());
        Set<String> words = new LinkedHashSet<>();
        for (String word : query.getOrDefault("q", "").toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (word.length() >= 2) words.add(word);
        }
        List<JSONObject> items = new ArrayList<>(shelf.values());
        items.sort(Comparator.comparingInt((JSONObject item) -> -shared(words, item)));
        StringBuilder out = new StringBuilder();
        for (JSONObject item : items.subList(0, Math.min(10, items.size()))) {
            out.append(out.length() == 0 ? "Shared verified knowledge of the course (" + query.get("course") + "):\n" : "")
                    .append("- ").append(item.optString("key")).append(": ").append(item.optString("value")).append('\n');
        }
        return new JSONObject().put("context", out.toString().trim());
    }

    private static int shared(Set<String> words, JSONObject item) {
        String text = (item.optString("key") + " " + item.optString("value")).toLowerCase(Locale.ROOT);
        int count = 0;
        for (String word : words) if (text.contains(word)) count++;
        return count;
    }

    private static JSONObject error(int code, String message, String status) {
        try {
            return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message).put("status", status));
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static void reply(HttpExchange exchange, int code, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    /** The text answer for one request, or null when its shape is unknown. */
    static String answer(JSONObject request) throws JSONException {
        JSONArray messages = request.getJSONArray("messages");
        JSONArray content = messages.getJSONObject(messages.length() - 1).optJSONArray("content");
        StringBuilder text = new StringBuilder();
        JSONObject audio = null;
        int images = 0;
        for (int i = 0; content != null && i < content.length(); i++) {
            JSONObject part = content.getJSONObject(i);
            if ("input_audio".equals(part.optString("type"))) audio = part.getJSONObject("input_audio");
            else if ("image_url".equals(part.optString("type"))) images++;
            else text.append(part.optString("text")).append('\n');
        }
        String prompt = text.toString();
        if (audio != null) return transcribe(audio);
        String studio = ir.jalderex.cornellnotes.stubs.office.StudioAnswers.answer(prompt);
        if (studio != null) return studio;
        String study = ir.jalderex.cornellnotes.stubs.study.StudyAnswers.answer(prompt);
        if (study != null) return study;
        boolean english = prompt.contains("\"language\":\"en\"") && !prompt.contains("\"language\":\"fa\"");
        if (prompt.contains("FULL TIMESTAMPED LECTURE TRANSCRIPT:") || prompt.contains("متن زمان دار کامل جلسه:")) {
            return plan(rows(after(prompt, english ? "FULL TIMESTAMPED LECTURE TRANSCRIPT:" : "متن زمان دار کامل جلسه:")), english);
        }
        if (prompt.contains("<chapter_transcript>")) {
            String title = line(prompt, english ? "ASSIGNED CHAPTER TITLE: " : "عنوان اختصاصی این فصل: ");
            return section(title, lines(between(prompt, "<chapter_transcript>", "</chapter_transcript>")), english, 0);
        }
        if (prompt.contains("<lecture_transcript>")) {
            return section("", lines(between(prompt, "<lecture_transcript>", "</lecture_transcript>")), english, 0);
        }
        if (prompt.contains("<board_sources")) {
            String sources = between(prompt, "<board_sources", "</board_sources>");
            return section("", lines(sources.substring(sources.indexOf('\n') + 1)), english, images);
        }
        if (prompt.contains("<audit_sections>")) {
            JSONArray group = new JSONArray(between(prompt, "<audit_sections>", "</audit_sections>").trim());
            JSONArray sections = new JSONArray();
            for (int i = 0; i < group.length(); i++) {
                JSONObject item = group.getJSONObject(i);
                sections.put(new JSONObject().put("index", item.getInt("index")).put("replace", item.getJSONObject("section")));
            }
            return new JSONObject().put("sections", sections).toString();
        }
        if (prompt.contains("<language_repair>")) {
            JSONArray entries = new JSONArray(between(prompt, "<language_repair>", "</language_repair>").trim());
            JSONArray translations = new JSONArray();
            for (int i = 0; i < entries.length(); i++) translations.put(entries.getJSONObject(i));
            return new JSONObject().put("translations", translations).toString();
        }
        return null;
    }

    // ─── Transcription from the audio itself ───────────────────────────────────

    private static String transcribe(JSONObject audio) {
        String data = audio.optString("data");
        int comma = data.indexOf(";base64,");
        if (data.startsWith("data:") && comma > 0) data = data.substring(comma + 8);
        byte[] bytes;
        try { bytes = Base64.getMimeDecoder().decode(data); } catch (IllegalArgumentException bad) { return "[NO_CLEAR_SPEECH]"; }
        float[] samples = wavMono(bytes);
        int rate = samples == null ? 0 : Math.round(samples[samples.length - 1]);
        if (samples == null || samples.length < 2 || rate <= 0) return "[NO_CLEAR_SPEECH]";
        int count = samples.length - 1, frame = rate / 50;
        int frames = count / frame;
        double[] level = new double[frames];
        double peak = 0;
        for (int f = 0; f < frames; f++) {
            double sum = 0;
            for (int i = 0; i < frame; i++) sum += samples[f * frame + i] * samples[f * frame + i];
            level[f] = Math.sqrt(sum / frame);
            peak = Math.max(peak, level[f]);
        }
        if (peak < 1e-3) return "[NO_CLEAR_SPEECH]";
        double threshold = peak * 0.12;
        // Spans of sound separated by at least 0.3 s of quiet; long spans are cut at 12 s.
        List<int[]> spans = new ArrayList<>();
        int start = -1, quiet = 0;
        for (int f = 0; f <= frames; f++) {
            boolean loud = f < frames && level[f] >= threshold;
            if (loud) { if (start < 0) start = f; quiet = 0; }
            else if (start >= 0 && (++quiet >= 15 || f == frames)) {
                spans.add(new int[]{start, f - quiet + 1});
                start = -1;
                quiet = 0;
            }
            if (start >= 0 && f - start >= 600) { spans.add(new int[]{start, f}); start = f; }
        }
        StringBuilder out = new StringBuilder();
        int number = 0;
        for (int[] span : spans) {
            double from = span[0] / 50.0, to = Math.max(span[1] / 50.0, from + 1);
            if (to - from < 0.25) continue;
            double rms = 0;
            for (int f = span[0]; f < Math.min(frames, span[1]); f++) rms = Math.max(rms, level[f]);
            double pitch = pitch(samples, rate, (int) (from * rate), (int) (to * rate));
            number++;
            out.append('[').append(clock(from)).append('-').append(clock(to)).append("] ")
                    .append("بخش ").append(number).append(" گفتار با صدای ")
                    .append(PITCH_WORDS[Math.min(3, (int) (pitch / 110))]).append(" حدود ").append(Math.round(pitch))
                    .append(" هرتز، ").append(LOUDNESS_WORDS[Math.min(2, (int) (rms / peak * 3))])
                    .append(" و به مدت ").append(String.format(Locale.ROOT, "%.1f", to - from)).append(" ثانیه شنیده شد.\n");
        }
        return number == 0 ? "[NO_CLEAR_SPEECH]" : out.toString();
    }

    private static String clock(double seconds) {
        int s = (int) Math.floor(seconds);
        return String.format(Locale.ROOT, "%02d:%02d", s / 60, s % 60);
    }

    /** Strongest autocorrelation lag between 60 and 400 Hz over the middle of the span. */
    private static double pitch(float[] samples, int rate, int from, int to) {
        int length = Math.min(rate / 5, to - from);
        int begin = from + Math.max(0, (to - from - length) / 2);
        double best = 0;
        int lag = rate / 100;
        for (int l = rate / 400; l <= rate / 60; l++) {
            double sum = 0;
            for (int i = begin; i + l < begin + length && i + l < samples.length - 1; i++) sum += samples[i] * samples[i + l];
            if (sum > best) { best = sum; lag = l; }
        }
        return rate / (double) lag;
    }

    /** Mono samples of a PCM16 WAV with the sample rate appended as the last element, or null. */
    private static float[] wavMono(byte[] data) {
        if (data.length < 44 || !new String(data, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")) return null;
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int pos = 12, channels = 1, rate = 0, bits = 16;
        while (pos + 8 <= data.length) {
            String id = new String(data, pos, 4, StandardCharsets.US_ASCII);
            int size = buffer.getInt(pos + 4);
            if (id.equals("fmt ")) {
                channels = buffer.getShort(pos + 10);
                rate = buffer.getInt(pos + 12);
                bits = buffer.getShort(pos + 22);
            } else if (id.equals("data")) {
                if (bits != 16 || rate <= 0 || channels <= 0) return null;
                int frames = Math.min(size, data.length - pos - 8) / (2 * channels);
                float[] out = new float[frames + 1];
                for (int f = 0; f < frames; f++) {
                    double sum = 0;
                    for (int c = 0; c < channels; c++) sum += buffer.getShort(pos + 8 + (f * channels + c) * 2) / 32768.0;
                    out[f] = (float) (sum / channels);
                }
                out[frames] = rate;
                return out;
            }
            if (size < 0) return null;
            pos += 8 + size + (size & 1);
        }
        return null;
    }

    // ─── Plans and writing from the text they are sent ─────────────────────────

    private static String after(String text, String marker) {
        int at = text.indexOf(marker);
        return at < 0 ? "" : text.substring(at + marker.length());
    }

    private static String between(String text, String open, String close) {
        int a = text.indexOf(open);
        if (a < 0) return "";
        int b = text.indexOf(close, a + open.length());
        return b < 0 ? text.substring(a + open.length()) : text.substring(a + open.length(), b);
    }

    private static String line(String text, String prefix) {
        for (String line : text.split("\n")) if (line.startsWith(prefix)) return line.substring(prefix.length()).trim();
        return "";
    }

    /** Non-empty lines with any "[start-end]" prefix removed. */
    private static List<String> lines(String text) {
        List<String> out = new ArrayList<>();
        for (String line : text.split("\n")) {
            if (line.startsWith("[{")) {
                // A source packet: the text of each page.
                try {
                    JSONArray packet = new JSONArray(line);
                    for (int i = 0; i < packet.length(); i++) out.addAll(lines(packet.getJSONObject(i).optString("text")));
                    continue;
                } catch (JSONException notPacket) {
                    // An ordinary line.
                }
            }
            Matcher m = ROW.matcher(line);
            String value = (m.matches() ? m.group(7) : line).trim();
            if (value.length() >= 3 && !value.startsWith("---")) out.add(value);
        }
        return out;
    }

    /** Rows {start, end, text} of a timestamped transcript. */
    private static List<Object[]> rows(String text) {
        List<Object[]> out = new ArrayList<>();
        for (String line : text.split("\n")) {
            Matcher m = ROW.matcher(line);
            if (!m.matches()) continue;
            out.add(new Object[]{seconds(m.group(1), m.group(2), m.group(3)), seconds(m.group(4), m.group(5), m.group(6)), m.group(7).trim()});
        }
        return out;
    }

    private static double seconds(String a, String b, String c) {
        return c == null ? Integer.parseInt(a) * 60 + Integer.parseInt(b)
                : Integer.parseInt(a) * 3600 + Integer.parseInt(b) * 60 + Integer.parseInt(c);
    }

    /** Two or more chapters of at least 16 s each over the transcript's rows. */
    private static String plan(List<Object[]> rows, boolean english) throws JSONException {
        JSONArray chapters = new JSONArray();
        if (!rows.isEmpty()) {
            double begin = (double) rows.get(0)[0], end = (double) rows.get(rows.size() - 1)[1];
            int parts = (int) Math.max(1, Math.min(6, Math.floor((end - begin) / 40)));
            for (int i = 0; i < parts; i++) {
                double from = begin + (end - begin) * i / parts, to = begin + (end - begin) * (i + 1) / parts;
                String first = "";
                for (Object[] row : rows) if ((double) row[0] >= from - 0.5) { first = words((String) row[2], 4); break; }
                chapters.put(new JSONObject().put("title", (english ? "Part " : "بخش ") + (i + 1) + (english ? ": " : ": ") + first)
                        .put("startSec", Math.floor(from)).put("endSec", Math.ceil(to))
                        .put("focus", first).put("visualHint", "none"));
            }
        }
        String firstRow = rows.isEmpty() ? "" : words((String) rows.get(0)[2], 6);
        return new JSONObject().put("language", english ? "en" : "fa")
                .put("sessionTitle", firstRow).put("sessionHook", firstRow)
                .put("prevLink", "").put("nextLink", "").put("asrCorrections", new JSONArray())
                .put("canonicalGlossary", new JSONArray()).put("chapters", chapters)
                .put("adminNotices", new JSONArray()).toString();
    }

    private static String words(String text, int count) {
        String[] parts = text.trim().split("\\s+");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < parts.length && i < count; i++) out.append(i > 0 ? " " : "").append(parts[i]);
        return out.toString();
    }

    /** One section whose notes quote the given source lines. */
    private static String section(String title, List<String> source, boolean english, int images) throws JSONException {
        Set<String> unique = new LinkedHashSet<>(source);
        JSONArray notes = new JSONArray();
        for (String value : unique) {
            if (notes.length() >= 8) break;
            notes.put(new JSONObject().put("kind", "normal")
                    .put("text", (english ? "Key point: " : "نکته کلاس: ") + value)
                    .put("quote", value.length() > 60 ? value.substring(0, 60) : value));
        }
        if (images > 0) notes.put(new JSONObject().put("kind", "normal").put("text", english
                ? "The notes draw on " + images + " attached board images."
                : "این بخش از " + images + " عکس پیوست شده تخته نوشته شد."));
        String first = unique.isEmpty() ? "" : words(unique.iterator().next(), 5);
        String heading = title.isEmpty() ? (english ? "Lecture notes: " : "جزوه جلسه: ") + first : title;
        JSONObject section = new JSONObject().put("title", heading)
                .put("questions", new JSONArray().put(english ? "What does the session say about " + first + "?"
                        : "درباره «" + first + "» در این جلسه چه گفته شد؟"))
                .put("notes", notes)
                .put("summary", (english ? "This part covers " : "این بخش ") + unique.size()
                        + (english ? " spoken passages." : " قطعه گفتار کلاس را در بر می گیرد."));
        return new JSONObject().put("language", english ? "en" : "fa").put("handoutTitle", heading)
                .put("sections", new JSONArray().put(section)).put("transcript", new JSONArray())
                .put("selfQuiz", new JSONArray()).put("glossary", new JSONArray()).toString();
    }
}
