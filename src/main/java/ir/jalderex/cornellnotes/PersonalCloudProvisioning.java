/*
 * Provisions, for the signed-in account, a per-user cloud project with the generative language
 * service enabled and an API key restricted to it, then probes and stores that key. connect runs a
 * fixed sequence: confirm the token's subject, derive a deterministic project id, get or create
 * the project, enable three services, get or create a service account and a key, validate the
 * key's restrictions, fetch its string, probe it and save it. Every remote call goes through
 * request, wrapped by optional, optionalWithPropagationRetry or requestWithRetry, and creations
 * that return long-running operations are polled by await. Failures surface as CloudError carrying
 * the HTTP status and a sanitized reason.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class PersonalCloudProvisioning {
    private static final String TAG = "JozveshoEngine";
    private static final String RESOURCE = "https://cloudresourcemanager.googleapis.com";
    private static final String SERVICES = "https://serviceusage.googleapis.com";
    private static final String IAM = "https://iam.googleapis.com";
    private static final String KEYS = "https://apikeys.googleapis.com";
    private static final String SERVICE = "generativelanguage.googleapis.com";
    private static final String SERVICE_ACCOUNT = "jozvesho-processing";
    private static final String KEY_ID = "jozvesho-processing";
    /**
     * OAuth bearer token sent on every request; it is the only instance state.
     */
    private final String accessToken;

    PersonalCloudProvisioning(String accessToken) { this.accessToken = accessToken; }

    void connect(Context context, String expectedSubject) throws Exception {
        // userinfo is fetched with a GET (null body), and its sub claim must equal the caller's
        // expected subject, so a token for a different account never provisions or saves a key.
        JSONObject user = request("userinfo", "https://openidconnect.googleapis.com", "/v1/userinfo", null);
        String subject = user.optString("sub");
        if (subject.isEmpty() || !subject.equals(expectedSubject)) {
            Log.w(TAG, "Step userinfo failed: subject mismatch or empty");
            throw new IOException("حساب تایید شده با حساب ورود مطابقت ندارد.");
        }
        // The project id is derived from the subject, so repeated runs for the same account land
        // on the same project: 9 digest bytes become 18 lowercase hex characters, e.g. bytes 0a ff
        // ... give "jozvesho-0aff...", 27 characters in all.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(subject.getBytes(StandardCharsets.UTF_8));
        StringBuilder suffix = new StringBuilder();
        for (int i = 0; i < 9; i++) suffix.append(String.format(Locale.ROOT, "%02x", digest[i] & 255));
        String projectId = "jozvesho-" + suffix, projectPath = "/v3/projects/" + projectId;
        JSONObject project;
        // A 403 on the lookup is treated the same as a 404 and falls through to creation; any
        // other error aborts.
        try { project = optional("project_get", RESOURCE, projectPath); }
        catch (CloudError e) { if (e.status != 403) throw e; project = null; }
        if (project == null) {
            try { await("project_create", RESOURCE, request("project_create", RESOURCE, "/v3/projects", new JSONObject().put("projectId", projectId).put("displayName", "Jozvesho").put("labels", new JSONObject().put("purpose", "jozvesho-personal")))); }
            catch (CloudError e) {
                // A 409 means the project already exists, so it is ignored and the project is read
                // below. A 403 or 412 whose reason mentions TOS becomes a message asking the user
                // to accept the console terms, and other errors propagate.
                if (e.status != 409) {
                    if ((e.status == 403 || e.status == 412) && e.reason.contains("TOS")) {
                        throw new IOException("برای این حساب لازم است یک بار وارد کنسول Google Cloud شوید و قوانین آن را تایید کنید.");
                    }
                    throw e;
                }
            }
            // requestWithRetry retries 400/403/404/503 up to 4 attempts, which covers a read
            // issued right after creation.
            project = requestWithRetry("project_read", RESOURCE, projectPath, null, 4);
        }
        JSONObject labels = project.optJSONObject("labels");
        String projectName = project.optString("name");
        // The project must carry the purpose label set at creation, a numeric resource name and
        // the derived id, so a project with the same id but without the label is rejected rather
        // than reused.
        if (labels == null || !"jozvesho-personal".equals(labels.optString("purpose")) || !projectName.matches("projects/[0-9]+") || !projectId.equals(project.optString("projectId"))) {
            Log.w(TAG, "Project validation mismatch");
            throw new IOException("پروژه پردازش این حساب تایید نشد.");
        }
        String email = SERVICE_ACCOUNT + "@" + projectId + ".iam.gserviceaccount.com";
        // keyPath uses the numeric projectName, while the service account path below uses the
        // string projectId.
        String keyPath = "/v2/" + projectName + "/locations/global/keys/" + KEY_ID;
        // Each service is read first and enabled only if its state is not ENABLED. The enable call
        // posts an empty JSON object so that request issues a POST, and its operation is awaited
        // before the next service.
        for (String service : new String[]{SERVICE, "apikeys.googleapis.com", "iam.googleapis.com"}) {
            String servicePath = "/v1/" + projectName + "/services/" + service;
            if (!"ENABLED".equals(requestWithRetry("service_get:" + service, SERVICES, servicePath, null, 4).optString("state"))) {
                await("service_enable:" + service, SERVICES, requestWithRetry("service_enable:" + service, SERVICES, servicePath + ":enable", new JSONObject(), 4));
            }
        }
        String saPath = "/v1/projects/" + projectId + "/serviceAccounts";
        // The creation response is discarded and not awaited; a 409 from an earlier or concurrent
        // creation is tolerated.
        if (optionalWithPropagationRetry("sa_get", IAM, saPath + "/" + email) == null) {
            try { requestWithRetry("sa_create", IAM, saPath, new JSONObject().put("accountId", SERVICE_ACCOUNT).put("serviceAccount", new JSONObject().put("displayName", "Jozvesho processing")), 5); }
            catch (CloudError e) { if (e.status != 409) throw e; }
        }
        // The fixed KEY_ID lets a rerun find the existing key instead of creating another; a new
        // key is bound to the service account and restricted to the single API target SERVICE.
        JSONObject key = optionalWithPropagationRetry("key_get", KEYS, keyPath);
        if (key == null) {
            try { await("key_create", KEYS, requestWithRetry("key_create", KEYS, "/v2/" + projectName + "/locations/global/keys?keyId=" + KEY_ID, new JSONObject().put("displayName", "Jozvesho processing").put("serviceAccountEmail", email).put("restrictions", new JSONObject().put("apiTargets", new JSONArray().put(new JSONObject().put("service", SERVICE)))), 6)); }
            catch (CloudError e) { if (e.status != 409) throw e; }
            key = requestWithRetry("key_read", KEYS, keyPath, null, 5);
        }
        JSONObject restrictions = key.optJSONObject("restrictions");
        JSONArray targets = restrictions == null ? null : restrictions.optJSONArray("apiTargets");
        JSONObject target = targets == null ? null : targets.optJSONObject(0);
        // An existing or new key is accepted only with exactly one API target equal to SERVICE and
        // the expected service account; an empty targets array yields a null target and fails
        // here.
        if (target == null || targets.length() != 1 || !SERVICE.equals(target.optString("service")) || !email.equals(key.optString("serviceAccountEmail"))) {
            Log.w(TAG, "Key restrictions/identity validation failed");
            throw new IOException("محدودیت دسترسی اتصال تایید نشد.");
        }
        // The key string comes from a separate keyString endpoint. It must be 1 to 4096 printable
        // ASCII characters without spaces ([!-~]) so that it can be sent as an HTTP header value.
        String personalKey = requestWithRetry("key_string", KEYS, keyPath + "/keyString", null, 4).optString("keyString");
        if (!personalKey.matches("[!-~]{1,4096}")) {
            Log.w(TAG, "Key response missing a usable HTTP header value");
            throw new IOException("گوگل کلید قابل استفاده ای برنگرداند. دوباره ورود با گوگل را امتحان کن.");
        }
        String readinessFailure = null;
        // There are up to 5 probes with 1.5 s pauses between them and none after the last. The
        // loop stops on success or on a non-retryable failure, and the last failure message
        // becomes the thrown error.
        for (int probe = 0; probe < 5; probe++) {
            JozveshoEngine.PersonalConnectionCheck check = JozveshoEngine.checkPersonalConnection(context, personalKey);
            readinessFailure = check.message;
            if (readinessFailure == null || !check.retryable) break;
            if (probe < 4) Thread.sleep(1500);
        }
        if (readinessFailure != null) {
            Log.w(TAG, "Personal key verification failed after retries: " + readinessFailure);
            throw new IOException(readinessFailure);
        }
        // The key is saved only after both the subject check and a successful probe.
        JozveshoEngine.savePersonalKeyForSubject(context, personalKey, subject);
    }

    /**
     * Makes a single attempt; a 404 maps to null and everything else propagates.
     */
    private JSONObject optional(String step, String base, String path) throws Exception {
        try { return request(step, base, path, null); }
        catch (CloudError e) { if (e.status == 404) return null; throw e; }
    }

    /** Reads an optional resource: returns null on 404 and retries 403/503 responses a few times. */
    private JSONObject optionalWithPropagationRetry(String step, String base, String path) throws Exception {
        // With 5 attempts and 4 sleeps of 1.5 s, a persistent 403 or 503 is retried for about 6 s
        // before the fifth error is thrown.
        for (int attempt = 0; attempt < 5; attempt++) {
            try { return request(step, base, path, null); }
            catch (CloudError e) {
                if (e.status == 404) return null;
                // && binds tighter than ||, so this reads as (status is neither 403 nor 503) or
                // (this is the last attempt).
                if (e.status != 403 && e.status != 503 || attempt == 4) throw e;
                Thread.sleep(1500);
            }
        }
        return null;
    }

    /**
     * Retries 400, 403, 404 and 503 with 1.5 s pauses unless the reason marks a permanent account
     * block, re-sending the same body each time. For example, attempts=4 gives at most 4 calls and
     * 3 sleeps. Other statuses, including 409 and 429, throw at once.
     */
    private JSONObject requestWithRetry(String step, String base, String path, JSONObject body, int attempts) throws Exception {
        CloudError last = null;
        for (int attempt = 0; attempt < attempts; attempt++) {
            try { return request(step, base, path, body); }
            catch (CloudError e) {
                last = e;
                boolean retry = (e.status == 403 || e.status == 404 || e.status == 400 || e.status == 503) && attempt + 1 < attempts && !isPermanentAccountBlock(e.reason);
                if (!retry) throw e;
                Thread.sleep(1500);
            }
        }
        throw last;
    }

    /**
     * Matches substrings anywhere in the text built by readSafeErrorReason (status, detail reason
     * and truncated message), so a match inside the message also counts.
     */
    private static boolean isPermanentAccountBlock(String reason) {
        if (reason == null) return false;
        return reason.contains("TOS_NOT_ACCEPTED") || reason.contains("QUOTA_EXCEEDED") || reason.contains("PROJECT_QUOTA")
                || reason.contains("BILLING") || reason.contains("ACCESS_TOKEN_SCOPE_INSUFFICIENT");
    }

    /**
     * Polls a long-running operation every 1.5 s until it is done, for up to 30 polls (about 45
     * s), then gives up with an IOException.
     */
    private void await(String step, String base, JSONObject operation) throws Exception {
        String name = operation.optString("name");
        // The name is checked against a path-segment pattern before it is appended to a URL, so a
        // value with other characters never reaches the poll request.
        if (!name.matches("(?:[A-Za-z0-9_-]+/)*operations/[A-Za-z0-9_.-]+")) {
            Log.w(TAG, "Unexpected operation name format at step=" + step);
            throw new IOException("وضعیت آماده سازی اتصال مشخص نشد.");
        }
        // The poll path prefix follows the API version of the base: v1 for service usage, v3 for
        // the resource manager, and v2 otherwise.
        String prefix = SERVICES.equals(base) ? "/v1/" : RESOURCE.equals(base) ? "/v3/" : "/v2/";
        for (int i = 0; i < 30; i++) {
            if (operation.optBoolean("done")) {
                JSONObject error = operation.optJSONObject("error");
                // An operation error becomes a CloudError with an empty reason: code 6 is reported
                // as 409, so callers that accept 409 continue, and any other code is reported as
                // 403.
                if (error != null) { int code = error.optInt("code"); Log.w(TAG, "Operation error step=" + step + " opCode=" + code); throw new CloudError(step, code == 6 ? 409 : 403, ""); }
                return;
            }
            Thread.sleep(1500);
            operation = request(step + ":poll", base, prefix + name, null);
        }
        throw new IOException("آماده سازی اتصال طول کشید. دوباره ادامه بده.");
    }

    /**
     * Sends a GET when body is null and a POST with the JSON body otherwise. Non-2xx responses
     * throw CloudError, and 2xx bodies are parsed as a JSON object, so an empty or non-object body
     * throws. The connection is always disconnected in finally.
     */
    private JSONObject request(String step, String base, String path, JSONObject body) throws Exception {
        HttpURLConnection c = ProcessingEndpoint.open(base, base + path);
        c.setConnectTimeout(12_000);
        c.setReadTimeout(18_000);
        c.setRequestProperty("Authorization", "Bearer " + accessToken);
        try {
            if (body != null) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            }
            int code = c.getResponseCode();
            if (code < 200 || code >= 300) {
                String reason = readSafeErrorReason(c.getErrorStream());
                Log.w(TAG, "HTTP error step=" + step + " status=" + code + (reason.isEmpty() ? "" : " reason=" + reason));
                throw new CloudError(step, code, reason);
            }
            try (InputStream input = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096]; int read;
                // Reading fails once the body would exceed 4 MiB.
                while ((read = input.read(buffer)) != -1) { if (out.size() + read > 4 * 1024 * 1024) throw new IOException("پاسخ اتصال بزرگ تر از حد انتظار بود."); out.write(buffer, 0, read); }
                return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally { c.disconnect(); }
    }

    /**
     * Builds a short reason of the form "STATUS:detailReason | message" from the error body, using
     * the first detail with a non-empty reason. It masks email-like text, cuts the message to 90
     * characters, and returns an empty string on any parse failure.
     */
    private static String readSafeErrorReason(InputStream errorStream) {
        if (errorStream == null) return "";
        try (InputStream input = errorStream; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024]; int read;
            while (out.size() < 16 * 1024 && (read = input.read(buffer)) != -1) out.write(buffer, 0, read);
            JSONObject error = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8)).optJSONObject("error");
            if (error == null) return "";
            String status = error.optString("status", ""), rpcReason = "";
            JSONArray details = error.optJSONArray("details");
            for (int i = 0; details != null && i < details.length(); i++) {
                JSONObject detail = details.optJSONObject(i);
                if (detail != null && !detail.optString("reason", "").isEmpty()) { rpcReason = detail.optString("reason"); break; }
            }
            String message = error.optString("message", "").replaceAll("[\\w.+-]+@[\\w.-]+\\.[A-Za-z]{2,}", "[email]");
            if (message.length() > 90) message = message.substring(0, 90);
            return (status + (rpcReason.isEmpty() ? "" : ":" + rpcReason) + (message.isEmpty() ? "" : " | " + message)).trim();
        } catch (Exception ignored) { return ""; }
    }

    /**
     * Carries the failing step, HTTP status and reason. The exception message is user-facing text
     * chosen only by status (401/403, 429, or anything else), so the reason never appears in it.
     */
    static final class CloudError extends IOException {
        final String step, reason; final int status;
        CloudError(String step, int status, String reason) {
            super(status == 401 || status == 403 ? "این حساب اجازه ساخت اتصال پردازش را نداد." : status == 429 ? "درخواست های آماده سازی اتصال زیاد است. کمی بعد دوباره امتحان کن." : "آماده سازی اتصال کامل نشد. دوباره امتحان کن.");
            this.step = step; this.status = status; this.reason = reason == null ? "" : reason;
        }
    }
}
