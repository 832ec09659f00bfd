/*
 * Talks to a configured HTTP JSON service for sign-in, account management, public config, podcast
 * speech, file upload and cached download, and keeps session state in one private
 * SharedPreferences file. The endpoint is read once at construction, and every call goes through
 * open, which refuses to run without an endpoint, rejects malformed paths and adds a bearer token
 * from token() for authenticated calls. Sign-in methods end in saveSession, which stores the
 * encrypted token, the endpoint it belongs to, the user JSON and the expiry together. token() and
 * signedIn() honour that state only while the stored endpoint and account identity still match.
 * Logout and deletion clear the same keys and purge the per-user cache directory that download
 * fills.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.List;
import java.util.UUID;
import java.util.function.IntConsumer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance is bound to the endpoint stored when it was built, so a later change to the endpoint
 * preference is seen only by a new instance.
 */
final class JazveSocialClient {
    /**
     * Name of the private preferences file used by every method, holding the keys endpoint,
     * session, token_endpoint, user, expires_at, web_client_origin and web_client_id.
     */
    static final String PREFS = "jazve-social";
    private final Context context;
    private final String base;

    JazveSocialClient(Context context) {
        // Keeps the application context rather than the caller's, so holding the client does not
        // pin an Activity.
        this.context = context.getApplicationContext();
        String raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("endpoint", "").trim();
        while (raw.endsWith("/")) raw = raw.substring(0, raw.length() - 1);
        base = raw;
    }

    /**
     * Returns a hash over endpoint, user id and the stored encrypted session string only while
     * every sign-in condition holds, and otherwise an empty string.
     */
    String cacheScope() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString("session", "");
        String userId = user().optString("id");
        // expires_at is treated as epoch seconds, hence currentTimeMillis divided by 1000; a
        // missing expiry reads as 0 and fails the check.
        return identityMatches()
                && base.equals(prefs.getString("token_endpoint", ""))
                && !token.isEmpty()
                && userId.matches("[0-9a-f]{32}")
                && prefs.getLong("expires_at", 0) > System.currentTimeMillis() / 1000
                ? KnowledgeSnapshot.hash(base + "/" + userId + "/" + token) : "";
    }
    boolean configured() { return !base.isEmpty(); }
    String endpoint() { return base; }
    /**
     * Passes the stored user's subject_hash to JazveAccountState.socialMatches; with no stored
     * user an empty string is passed.
     */
    private boolean identityMatches() {
        return JazveAccountState.socialMatches(context, user().optString("subject_hash"));
    }
    /**
     * Needs the identity match, an unexpired expiry and a non-empty token(). Because token() also
     * checks the stored endpoint, a session saved against another endpoint reads as signed out.
     */
    boolean signedIn() {
        return identityMatches()
                && context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("expires_at", 0)
                        > System.currentTimeMillis() / 1000 && !token().isEmpty();
    }
    /**
     * Parses the stored JSON on every call. A missing key gives {} and corrupt JSON gives an empty
     * object, so callers' optString lookups return empty strings instead of throwing.
     */
    JSONObject user() {
        try { return new JSONObject(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("user", "{}")); }
        catch (JSONException caught) { return new JSONObject(); }
    }
    private String token() {
        // Each guard returns an empty string rather than throwing; open turns that into a
        // sign-in-required error. Expiry is not checked here.
        if (!identityMatches()) return "";
        String endpoint = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("token_endpoint", "");
        if (!base.equals(endpoint)) return "";
        String encrypted = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("session", "");
        if (encrypted.isEmpty()) return "";
        // Any decryption failure maps to empty, so a session that can no longer be decrypted
        // behaves as signed out.
        try { return ProcessingKeyVault.decrypt(encrypted); } catch (Exception ignored) { return ""; }
    }
    /**
     * Adds the expiry check on top of token(), so an expired but otherwise matching session yields
     * an empty string here.
     */
    String activeToken() { return signedIn() ? token() : ""; }
    /**
     * Only a debuggable build pointed at a localhost endpoint gets a factory that trusts just the
     * bundled QA CA. A load failure is logged and, as in every other case, the platform default
     * factory is returned.
     */
    SSLSocketFactory socketFactoryForEndpoint() {
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                && "localhost".equals(Uri.parse(base).getHost())) {
            try (InputStream stream = context.getAssets().open("qa/social-ca.crt")) {
                KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
                // load(null, null) initialises an empty keystore so the single certificate entry
                // can be added.
                trust.load(null, null);
                trust.setCertificateEntry("local-qa", CertificateFactory.getInstance("X.509")
                        .generateCertificate(stream));
                TrustManagerFactory factory = TrustManagerFactory
                        .getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init(trust);
                // This local shadows the context field inside the try block.
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, factory.getTrustManagers(), null);
                return context.getSocketFactory();
            } catch (Exception error) {
                Log.w("JazveSocialClient", "Failed to load local QA CA certificate; falling back to default TLS", error);
            }
        }
        return (SSLSocketFactory) SSLSocketFactory.getDefault();
    }

    void login(String idToken) throws Exception {
        // Sends the Google ID token without a bearer header and with a 5 second timeout.
        // saveSession needs user, access_token and expires_at in the response.
        saveSession(request("POST", "/v1/auth/google", new JSONObject().put("id_token", idToken), false, 5_000));
    }

    String requestPhoneCode(String phone, boolean linkExisting) throws Exception {
        // linkExisting also decides whether the bearer token is sent, so linking needs a current
        // session. The returned challenge id is what confirmPhoneCode expects.
        JSONObject response = request("POST", "/v1/auth/phone/request", new JSONObject().put("phone", phone)
                .put("link_existing", linkExisting), linkExisting, 20_000);
        return response.getString("challenge_id");
    }

    void confirmPhoneCode(String challengeId, String code, boolean linkExisting) throws Exception {
        JSONObject response = request("POST", "/v1/auth/phone/verify", new JSONObject()
                .put("challenge_id", challengeId).put("code", code), linkExisting, 20_000);
        JSONObject user = response.getJSONObject("user");
        // The verified subject hash is selected as the current account before saveSession runs,
        // because saveSession rejects a response whose subject_hash does not match the selected
        // account.
        JazveAccountState.selectVerifiedHash(context, user.getString("subject_hash"), user.optString("name"));
        // Prefers the full phone and falls back to phone_masked; saveSession repeats this same
        // display update.
        String display = user.optString("phone", user.optString("phone_masked", ""));
        if (!display.isEmpty()) JazveAccountState.savePhoneDisplay(context, display);
        saveSession(response);
    }

    /**
     * Rejects a response for an account other than the selected one, records the phone and email
     * displays, then writes token, endpoint, user and expiry in one synchronous commit.
     */
    private void saveSession(JSONObject response) throws Exception {
        JSONObject user = response.getJSONObject("user");
        if (!JazveAccountState.socialMatches(context, user.optString("subject_hash")))
            throw new IOException("حساب سرویس با حساب انتخاب شده یکسان نیست.");
        String display = user.optString("phone", user.optString("phone_masked", ""));
        if (!display.isEmpty()) JazveAccountState.savePhoneDisplay(context, display);
        String email = user.optString("email", "");
        if (!email.isEmpty()) JazveAccountState.saveEmailDisplay(context, email);
        String protectedSession = ProcessingKeyVault.encrypt(response.getString("access_token"));
        boolean saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("session", protectedSession)
                .putString("token_endpoint", base)
                .putString("user", user.toString())
                .putLong("expires_at", response.getLong("expires_at")).commit();
        // commit returns false when the write fails; that becomes an IOException, so a login does
        // not report success without persisted state.
        if (saved) return;
        throw new IOException("نشست حساب ذخیره نشد.");
    }

    void refreshUser() throws Exception {
        JSONObject response = request("GET", "/v1/me", null);
        // Replaces the stored user with the /v1/me body. identityMatches and cacheScope then read
        // subject_hash and id from this new object.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("user", response.toString()).apply();
    }

    void logout() throws Exception {
        // The id is read before anything is cleared because the purge in finally needs it. Local
        // keys and the cache are removed even when the logout call throws, and that exception
        // still propagates.
        String subject = user().optString("id");
        try {
            if (signedIn()) request("POST", "/v1/auth/logout", new JSONObject());
        } finally {
            // Only a 32-character lowercase hex id builds the cache path, so an empty id never
            // resolves to a bare "social-" directory.
            if (subject.matches("[0-9a-f]{32}")) purge(new File(context.getCacheDir(), "social-" + subject));
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .remove("session").remove("token_endpoint").remove("user").remove("expires_at").apply();
        }
    }

    void deleteAccount() throws Exception {
        String subject = user().optString("id");
        // When not signed in, local state is cleared without a server call.
        boolean remoteDeleted = !signedIn();
        if (!remoteDeleted) {
            try {
                request("DELETE", "/v1/me", null);
                remoteDeleted = true;
            } catch (ApiException denied) {
                // A 401 counts as already deleted. Any other ApiException, or another failure,
                // propagates and leaves local state untouched.
                if (denied.statusCode != 401) throw denied;
                // An expired session counts as signed out; local state is still cleared.
                remoteDeleted = true;
            }
        }
        if (!remoteDeleted) return;
        if (subject.matches("[0-9a-f]{32}")) purge(new File(context.getCacheDir(), "social-" + subject));
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .remove("session").remove("token_endpoint").remove("user").remove("expires_at").apply();
    }

    JSONObject request(String method, String path, JSONObject body) throws Exception {
        // Authenticated call with the default 45 second read timeout.
        return request(method, path, body, true);
    }

    /** Google web client id cached for the current endpoint, or empty. */
    String cachedWebClientId() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The id is returned only if it was cached while the current endpoint was in use, so after
        // an endpoint change a stale id reads as empty.
        return base.equals(prefs.getString("web_client_origin", ""))
                ? prefs.getString("web_client_id", "") : "";
    }

    /** Fetches the public service config and caches its Google web client id. */
    JSONObject publicConfig() throws Exception {
        // Anonymous call with 3 second connect and read timeouts. An empty google_web_client_id
        // leaves any earlier cached value in place.
        JSONObject config = request("GET", "/v1/config", null, false, 3_000);
        String clientId = config.optString("google_web_client_id");
        if (!clientId.isEmpty()) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString("web_client_origin", base)
                    .putString("web_client_id", clientId)
                    .apply();
        }
        return config;
    }

    private JSONObject request(String method, String path, JSONObject body, boolean authenticated) throws Exception {
        return request(method, path, body, authenticated, 45_000);
    }

    /**
     * Writes an optional UTF-8 JSON body, reads the success or error stream up to 8 MiB, turns any
     * non-2xx status into an ApiException through error, and returns an empty object for a blank
     * 2xx body. The connect timeout is capped at 15 seconds: 45000 gives 15000 connect and 45000
     * read.
     */
    private JSONObject request(String method, String path, JSONObject body,
                               boolean authenticated, int timeoutMs) throws Exception {
        HttpURLConnection connection = open(path, authenticated);
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(Math.min(timeoutMs, 15_000));
            connection.setReadTimeout(timeoutMs);
            if (body != null) {
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                // Fixed-length streaming sends a Content-Length header instead of buffering the
                // whole body in the connection.
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream out = connection.getOutputStream()) { out.write(data); }
            }
            int status = connection.getResponseCode();
            // getErrorStream may return null; read maps that to an empty string, so error falls
            // back to its status message.
            String response = read(status >= 200 && status < 300 ? connection.getInputStream()
                    : connection.getErrorStream(), 8 * 1024 * 1024);
            if (status < 200 || status >= 300) throw error(status, response);
            return response.trim().isEmpty() ? new JSONObject() : new JSONObject(response);
        } catch (SocketTimeoutException timeout) {
            throw new IOException("پاسخ سرویس به موقع نرسید؛ دوباره امتحان کن.");
        } finally { connection.disconnect(); }
    }

    private HttpURLConnection open(String path, boolean authenticated) throws Exception {
        if (!configured()) throw new IOException("سرویس کلاس ها هنوز به این نسخه متصل نشده است.");
        // A path must start with a slash and contain no CR or LF before it is appended to base.
        if (!path.startsWith("/") || path.contains("\r") || path.contains("\n"))
            throw new IOException("نشانی درخواست معتبر نیست.");
        HttpURLConnection connection = ProcessingEndpoint.open(base, base + path);
        // Redirects are not followed, so a 3xx reaches the caller as a non-2xx status. Responses
        // are not taken from the HTTP cache.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        if (authenticated) {
            String value = token();
            // An empty token, whether the session is missing, mismatched or undecryptable, stops
            // the request before any network traffic.
            if (value.isEmpty()) throw new IOException("برای این بخش ابتدا وارد حساب شو.");
            connection.setRequestProperty("Authorization", "Bearer " + value);
        }
        // Uses the same debug localhost QA trust as socketFactoryForEndpoint, applied directly to
        // HTTPS connections. Only a missing certificate asset falls back to platform trust; any
        // other failure propagates out of open.
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                && "localhost".equals(Uri.parse(base).getHost())
                && connection instanceof HttpsURLConnection) {
            try (InputStream stream = context.getAssets().open("qa/social-ca.crt")) {
                KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
                trust.load(null, null);
                trust.setCertificateEntry("local-qa", CertificateFactory.getInstance("X.509")
                        .generateCertificate(stream));
                TrustManagerFactory factory = TrustManagerFactory
                        .getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init(trust);
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, factory.getTrustManagers(), null);
                ((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());
            } catch (FileNotFoundException ignored) {
                // Without the QA certificate the platform TLS trust is used.
            }
        }
        return connection;
    }

    /** Requests speech for each turn and joins the responses, appending silence after each. */
    byte[] podcastAudio(String script, JozveshoEngine.Progress progress) throws Exception {
        // Each turn starts with a role letter, where P means professor and anything else student,
        // followed by the spoken text. Turns are sent one by one and their bytes are appended to
        // one buffer.
        List<String> turns = ExamPodcastBuilder.podcastTurns(script);
        if (turns.isEmpty()) throw new IOException("متن پادکست نوبت گفتگوی معتبر ندارد.");
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        // Caps the combined audio at 30,000,000 bytes; the check runs before each chunk is
        // appended.
        final int maximumBytes = 30_000_000;
        for (int index = 0; index < turns.size(); index++) {
            // Interruption is checked before each turn and again during each read, so cancelling
            // the thread stops the work between chunks.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            String turn = turns.get(index);
            String role = turn.charAt(0) == 'P' ? "professor" : "student";
            byte[] body = new JSONObject().put("role", role).put("text", turn.substring(1))
                    .toString().getBytes(StandardCharsets.UTF_8);
            HttpURLConnection connection = open("/v1/ai/podcast/speech", true);
            try {
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(90_000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(body); }
                int status = connection.getResponseCode();
                // Only an exact 200 counts as success here. The error body is read with a 64 KiB
                // limit.
                if (status != 200) throw error(status, read(connection.getErrorStream(), 64 * 1024));
                int start = pcm.size();
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[16 * 1024];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                        if (pcm.size() + read > maximumBytes)
                            throw new IOException("صوت پادکست بیش از حد بزرگ است.");
                        pcm.write(buffer, 0, read);
                    }
                }
                int added = pcm.size() - start;
                // Each turn must add a non-zero, even number of bytes, that is whole two-byte
                // samples; 0, 1 or an odd count such as 4801 is rejected.
                if (added < 2 || added % 2 != 0)
                    throw new IOException("پاسخ صوتی ناقص است.");
                // Appends 7,680 zero bytes after every turn, including the last.
                pcm.write(new byte[7_680]);
            } finally { connection.disconnect(); }
            if (progress != null) {
                // Progress runs from 55 toward 95. With 4 turns, the first turn reports 55 +
                // 1*40/4 = 65 and the last reports 95.
                progress.update(55 + ((index + 1) * 40 / turns.size()),
                        "در حال ساخت صوت پادکست…");
            }
        }
        return pcm.toByteArray();
    }

    JSONObject upload(File source, String filename, String mime, IntConsumer progress) throws Exception {
        // The size read here fixes the Content-Length, so at most that many file bytes are sent.
        long payloadBytes = source != null ? source.length() : 0L;
        // Rejects a null, missing or empty file (length 0) and anything over 256 MiB.
        if (payloadBytes <= 0L || payloadBytes > 256L * 1024L * 1024L)
            throw new IOException("فایل خالی یا بزرگ تر از سقف ارسال است.");
        String part = mime == null ? "" : mime.trim();
        int parameters = part.indexOf(';');
        // Keeps only the media type before any ';', so "text/plain; charset=utf-8" becomes
        // "text/plain". The pattern then limits it to letters, digits and . + / -.
        if (parameters >= 0) part = part.substring(0, parameters).trim();
        if (!part.matches("[A-Za-z0-9.+/-]+")) {
            throw new IOException("قالب فایل نامعتبر است.");
        }
        String boundary = "jazve" + UUID.randomUUID().toString().replace("-", "");
        // CR, LF, double quote and backslash become underscores, so the quoted filename stays on
        // one header line; a null or blank name becomes "file".
        String safeName = (filename == null || filename.trim().isEmpty() ? "file" : filename)
                .replaceAll("[\\r\\n\\\"\\\\]", "_");
        byte[] before = ("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"" + safeName + "\"\r\n"
                + "Content-Type: " + part + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] after = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = open("/v1/sources", true);
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(180_000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // Total length is the part header plus the file size plus the closing boundary, all
            // known before any byte is written.
            connection.setFixedLengthStreamingMode(before.length + payloadBytes + after.length);
            try (OutputStream output = connection.getOutputStream();
                 FileInputStream input = new FileInputStream(source)) {
                output.write(before);
                byte[] buffer = new byte[64 * 1024];
                long write = 0L;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                    // Never writes past payloadBytes; if the file grew, the extra bytes are
                    // dropped and the loop stops.
                    int chunk = (int) Math.min(read, payloadBytes - write);
                    if (chunk <= 0) break;
                    output.write(buffer, 0, chunk);
                    write += chunk;
                    // Percent uses long arithmetic, so 65536 of 262144 bytes gives 25.
                    if (progress != null) progress.accept((int) (write * 100 / payloadBytes));
                }
                // A file that shrank leaves write below payloadBytes and aborts before the closing
                // boundary is sent.
                if (write != payloadBytes) throw new IOException("فایل حین ارسال تغییر کرد؛ دوباره امتحان کن.");
                output.write(after);
            }
            int status = connection.getResponseCode();
            String response = read(status >= 200 && status < 300 ? connection.getInputStream()
                    : connection.getErrorStream(), 2 * 1024 * 1024);
            if (status < 200 || status >= 300) throw error(status, response);
            // Unlike request, a blank 2xx body is passed straight to the JSONObject constructor
            // here.
            return new JSONObject(response);
        } finally { connection.disconnect(); }
    }


    /** Returns the cached copy while the server still has the source, otherwise downloads it into the per-user cache. */
    File download(String sourceId, long maximumBytes) throws Exception {
        // The id becomes a file name in the cache, so it must be 32 lowercase hex characters.
        if (sourceId == null || !sourceId.matches("[0-9a-f]{32}"))
            throw new IOException("شناسه فایل نامعتبر است.");
        String subject = user().optString("id");
        if (!subject.matches("[0-9a-f]{32}"))
            throw new IOException("برای دریافت فایل وارد حساب شو.");
        // Cached files live at cacheDir/social-<user id>/<sourceId>, the directory that logout and
        // deleteAccount purge.
        File directory = new File(context.getCacheDir(), "social-" + subject);
        directory.mkdirs();
        File destination = new File(directory, sourceId);
        // A non-empty cached copy is checked with HEAD. A 200 keeps it and updates its modified
        // time; any other status deletes it and throws an ApiException with an empty body.
        if (destination.isFile() && destination.length() > 0) {
            HttpURLConnection head = open("/v1/sources/" + sourceId, true);
            try {
                head.setRequestMethod("HEAD");
                head.setConnectTimeout(15_000);
                head.setReadTimeout(15_000);
                int status = head.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) {
                    // A cached file over the caller's limit stays on disk but is not returned.
                    if (destination.length() > maximumBytes) {
                        throw new IOException("فایل برای این نمایش بزرگ است.");
                    }
                    destination.setLastModified(System.currentTimeMillis());
                    return destination;
                }
                destination.delete();
                throw error(status, "");
            } finally {
                head.disconnect();
            }
        }
        // Data goes to a uniquely named .part file in the same directory and is renamed into place
        // only after a complete transfer. The delete in finally removes leftovers; after a
        // successful rename the temp file no longer exists.
        File part = File.createTempFile("receive-", ".part", directory);
        HttpURLConnection connection = open("/v1/sources/" + sourceId, true);
        try {
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(90_000);
            int status = connection.getResponseCode();
            if (status != 200) throw error(status, read(connection.getErrorStream(), 64 * 1024));
            // Length is -1 when unknown. The limit is checked on the declared length and on the
            // running count, and a declared length must match what arrived.
            long expected = connection.getContentLengthLong();
            if (expected > maximumBytes) throw new IOException("فایل برای این نمایش بزرگ است.");
            long received = 0L;
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(part)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                    received += read;
                    if (received > maximumBytes)
                        throw new IOException("فایل برای این نمایش بزرگ است.");
                    output.write(buffer, 0, read);
                }
            }
            if (expected >= 0 && expected != received)
                throw new IOException("دریافت فایل کامل نشد.");
            if (!part.renameTo(destination))
                throw new IOException("فایل ذخیره نشد.");
            return destination;
        } finally {
            part.delete();
            connection.disconnect();
        }
    }

    /**
     * Deletes children depth-first before the directory itself, because File.delete fails on a
     * non-empty directory. Delete results are ignored.
     */
    private static void purge(File item) {
        if (item.isDirectory()) {
            File[] children = item.listFiles();
            if (children != null) for (File child : children) purge(child);
        }
        item.delete();
    }

    Bitmap thumbnail(String sourceId, int edge) throws Exception {
        // Thumbnails accept source files of at most 12 MiB.
        File file = download(sourceId, 12 * 1024 * 1024);
        return decodeThumbnail(file, edge);
    }

    /**
     * First decodes only the bounds, then picks a power-of-two inSampleSize, then scales the
     * decoded bitmap so its longer side equals edge.
     */
    static Bitmap decodeThumbnail(File file, int edge) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Doubles the sample size while the subsampled longer side is still over twice edge. For
        // 4000 px and edge 256 the sides go 2000, 1000 and 500; 500 is not over 512, so scale is
        // 8.
        int scale = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / scale > edge * 2) scale *= 2;
        options.inSampleSize = scale;
        Bitmap loaded = BitmapFactory.decodeFile(file.getPath(), options);
        if (loaded == null) return null;
        int largest = Math.max(loaded.getWidth(), loaded.getHeight());
        // A bitmap already within edge is returned as decoded. Otherwise a 500x375 bitmap with
        // edge 256 becomes 256x192.
        if (largest <= edge) return loaded;
        float proportion = edge / (float) largest;
        Bitmap resized = Bitmap.createScaledBitmap(loaded,
                Math.max(1, Math.round(loaded.getWidth() * proportion)),
                Math.max(1, Math.round(loaded.getHeight() * proportion)), true);
        // createScaledBitmap may return the same instance, so the source is recycled only when a
        // new bitmap was made.
        if (resized != loaded) loaded.recycle();
        return resized;
    }

    /**
     * Reads the whole stream as UTF-8 and closes it, failing once the total would pass limit. A
     * null stream yields an empty string.
     */
    private static String read(InputStream input, int limit) throws IOException {
        if (input == null) return "";
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int read;
            while ((read = source.read(buffer)) != -1) {
                if (output.size() + read > limit) throw new IOException("پاسخ بیش از حد بزرگ است.");
                output.write(buffer, 0, read);
            }
            return output.toString("UTF-8");
        }
    }
    /**
     * Picks a status-based message for 401, 404, 429 or any other code. A JSON detail string
     * replaces it only if, after zero-width non-joiners become spaces, it is at most 240
     * characters, contains no "http" and has an Arabic-script character. Non-JSON bodies,
     * including empty ones, keep the default.
     */
    private static IOException error(int status, String response) {
        String detail = status == 401 ? "ورود منقضی شده است؛ دوباره وارد حساب شو."
                : status == 404 ? "این محتوا در دسترس نیست."
                : status == 429 ? "تعداد درخواست ها زیاد است؛ کمی بعد دوباره امتحان کن."
                : "ارتباط با سرویس کامل نشد.";
        try {
            Object value = new JSONObject(response).opt("detail");
            if (value instanceof String) {
                String doctrine = ((String) value).replace("\u200C", " ");
                if (doctrine.length() <= 240 && !doctrine.contains("http")
                        && doctrine.matches(".*[\\u0600-\\u06FF].*")) detail = doctrine;
            }
        } catch (JSONException ignored) { }
        return new ApiException(status, detail);
    }

    /**
     * Carries the HTTP status so callers such as deleteAccount can branch on specific codes like
     * 401.
     */
    static final class ApiException extends IOException {
        final int statusCode;
        ApiException(int statusCode, String message) { super(message); this.statusCode = statusCode; }
    }
}
