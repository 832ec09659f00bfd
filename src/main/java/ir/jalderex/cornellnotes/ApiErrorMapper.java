/*
 * Turns a failed model-service call into an ApiFailure category and then into a Persian
 * user-facing message. classifyApiFailure takes the HTTP code, the raw error body, an optional
 * quota and a provider status string such as the one apiStatus extracts, and tests them in a fixed
 * priority order. The body is first reduced by safeForClassification and lowercased, so
 * containsAny can match fixed lowercase phrases. apiFailureMessage maps the category to text,
 * passing response-level failures to apiResponseMessage and formatting quota reset times with
 * formatLocalTime.
 */
package ir.jalderex.cornellnotes;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ApiErrorMapper {

    static ApiFailure classifyApiFailure(
            int code, String details, ModelRequestPolicy.Quota quota, String providerStatus) {
        // Lowercasing is what lets the lowercase phrases below match, and uppercasing the status
        // makes the comparisons with constants such as "DEADLINE_EXCEEDED" case-insensitive.
        String d = safeForClassification(details).toLowerCase(Locale.ROOT);
        String s = providerStatus == null ? "" : providerStatus.toUpperCase(Locale.ROOT);
        // The order of checks decides the result. A 429 is always a quota failure, even when its
        // body mentions a region. Region text is checked before 401 and 403, so a 403 saying the
        // location is not supported becomes REGION_UNSUPPORTED rather than PERMISSION_DENIED.
        if (code == 402) return ApiFailure.INSUFFICIENT_CREDIT;
        if (code == 429) {
            // QUOTA_DAY needs a quota whose kind is DAY; a null quota or any other kind gives
            // QUOTA_MINUTE.
            return quota != null && quota.kind == ModelRequestPolicy.Quota.Kind.DAY
                    ? ApiFailure.QUOTA_DAY : ApiFailure.QUOTA_MINUTE;
        }
        if (code == 408 || "DEADLINE_EXCEEDED".equals(s)) return ApiFailure.TIMEOUT;
        if (containsAny(d, "user location is not supported", "location is not supported",
                "region is not supported", "unsupported region", "location_not_supported")) {
            return ApiFailure.REGION_UNSUPPORTED;
        }
        if (code == 401
                || containsAny(d, "api_key_invalid", "api key not valid", "invalid api key")) {
            return ApiFailure.KEY_INVALID;
        }
        if (code == 403 || "PERMISSION_DENIED".equals(s)) return ApiFailure.PERMISSION_DENIED;
        if (code == 404 || "NOT_FOUND".equals(s)) return ApiFailure.MODEL_NOT_FOUND;
        if (code == 413 || containsAny(d, "payload too large", "request entity too large")) {
            return ApiFailure.PAYLOAD_TOO_LARGE;
        }
        if (code == 415 || containsAny(d, "unsupported media type", "unsupported mime",
                "unable to process input", "invalid audio")) {
            return ApiFailure.UNSUPPORTED_MEDIA;
        }
        // These phrases count only with code 400, so a 500 that mentions "temperature" still
        // becomes SERVER_BUSY. The needle "thinking" alone already matches thinking_level and
        // thinking_budget.
        if (code == 400 && containsAny(d, "thinking", "thinking_level", "thinking_budget",
                "temperature", "responsemimetype", "response_mime_type", "response mime type",
                "responseschema", "responsejsonschema", "json mode", "controlled generation",
                "safetysettings", "safety_settings", "safety settings", "harm_category",
                "generation config", "unsupported parameter")) {
            return ApiFailure.PARAM_REJECTED;
        }
        // Codes not tested above, such as 409, and a 400 without any listed phrase, end as
        // UNKNOWN.
        if (code == 500 || code == 503 || code == 502 || code == 504) {
            return ApiFailure.SERVER_BUSY;
        }
        return ApiFailure.UNKNOWN;
    }

    /**
     * Returns error.status from a JSON error body, or "" when the body is null, is not JSON, has
     * no error object, or has a status that is not 1 to 64 letters, digits or underscores. For
     * example, {"error":{"status":"NOT_FOUND"}} gives "NOT_FOUND", and a status containing a space
     * gives "".
     */
    static String apiStatus(String detail) {
        try {
            // A null detail becomes "", which JSONObject rejects with a JSONException that the
            // catch turns into "".
            JSONObject e = new JSONObject(detail == null ? "" : detail).optJSONObject("error");
            String status = e == null ? "" : e.optString("status", "").trim();
            return status.matches("[A-Za-z0-9_]{1,64}") ? status : "";
        } catch (JSONException e) {
            return "";
        }
    }

    // Builds the text used for classification from the structured error fields
    // (status, code, message, detail types and violation descriptions), bounded in length.
    static String safeForClassification(String detail) {
        if (detail == null || detail.isEmpty()) return "";
        try {
            JSONObject e = new JSONObject(detail).optJSONObject("error");
            // A JSON body without an error object is classified on its raw text, cut to 4096
            // characters.
            if (e == null) return detail.length() > 4096 ? detail.substring(0, 4096) : detail;
            StringBuilder sb = new StringBuilder()
                    .append(e.optString("status", "")).append(' ')
                    .append(e.optString("code", "")).append(' ')
                    .append(e.optString("message", ""));
            JSONArray details = e.optJSONArray("details");
            if (details != null) {
                // The length check runs before each append, so one item can push the builder past
                // 4096; the substring at the end enforces the cap.
                for (int i = 0; i < details.length() && sb.length() < 4096; i++) {
                    JSONObject item = details.optJSONObject(i);
                    if (item == null) continue;
                    sb.append(' ').append(item.optString("@type", ""));
                    JSONArray violations = item.optJSONArray("violations");
                    for (int j = 0; violations != null && j < violations.length()
                            && sb.length() < 4096; j++) {
                        JSONObject violation = violations.optJSONObject(j);
                        if (violation != null) {
                            sb.append(' ').append(violation.optString("description", ""));
                        }
                    }
                }
            }
            return sb.length() > 4096 ? sb.substring(0, 4096) : sb.toString();
        } catch (JSONException ignored) {
            // Bodies that are not JSON, such as plain text or HTML, are classified raw and
            // truncated the same way.
            return detail.length() > 4096 ? detail.substring(0, 4096) : detail;
        }
    }

    /**
     * Case-sensitive substring match, so callers must lowercase the haystack first. A null
     * haystack matches nothing.
     */
    static boolean containsAny(String haystack, String... needles) {
        if (haystack == null) return false;
        for (String needle : needles) {
            if (haystack.contains(needle)) return true;
        }
        return false;
    }

    /**
     * The code appears only in the UNKNOWN and default message.
     */
    static String apiFailureMessage(ApiFailure failure, int code, ModelRequestPolicy.Quota quota) {
        // A null failure is treated as UNKNOWN.
        switch (failure == null ? ApiFailure.UNKNOWN : failure) {
            case QUOTA_DAY:
                // The reset time is shown only when a quota with a positive resetAtMillis is
                // given; otherwise a generic wait message is returned.
                return quota != null && quota.resetAtMillis > 0L
                        ? "سهمیه روزانه پردازش آنلاین به پایان رسیده است. زمان احتمالی بازنشانی: "
                        + formatLocalTime(quota.resetAtMillis) + "."
                        : "سهمیه روزانه پردازش آنلاین به پایان رسیده است. پس از بازنشانی سهمیه دوباره امتحان کن.";
            case QUOTA_MINUTE:
                return "سقف موقت درخواست پر شده است. کمی بعد دوباره امتحان کن.";
            case INSUFFICIENT_CREDIT:
                return "اعتبار سرویس پردازش کافی نیست. پس از تامین اعتبار، همین جزوه را ادامه بده.";
            case KEY_INVALID:
                return "دسترسی پردازش آنلاین تایید نشد. دوباره وارد حساب شو.";
            case PERMISSION_DENIED:
                return "این اتصال مجوز دسترسی به سرویس را ندارد. وضعیت سرویس و مجوز حساب باید بررسی شود.";
            case MODEL_NOT_FOUND:
                return "مدل پردازش انتخاب شده در دسترس نیست. مدل دیگری را امتحان کن.";
            case PARAM_REJECTED:
                return "سرویس یکی از تنظیمات این درخواست را نپذیرفت.";
            case PAYLOAD_TOO_LARGE:
                return "حجم فایل از سقف ارسال آنلاین بیشتر است.";
            case UNSUPPORTED_MEDIA:
                return "قالب فایل برای پردازش آنلاین پشتیبانی نمی شود.";
            case REGION_UNSUPPORTED:
                return "اینترنت این منطقه به سرویس دسترسی ندارد؛ از اتصال دیگری استفاده کن.";
            case TIMEOUT:
                return "پاسخ سرویس به موقع نرسید. کمی بعد دوباره امتحان کن.";
            case NETWORK:
                return "پردازش آنلاین به دلیل مشکل اتصال انجام نشد. اینترنت را بررسی کن و دوباره امتحان کن.";
            case SERVER_BUSY:
                return "سرور پردازش موقتا شلوغ است؛ لطفا دوباره امتحان کن.";
            case SAFETY_BLOCK:
            case RECITATION_BLOCK:
            case OUTPUT_TRUNCATED:
                // These three categories reuse apiResponseMessage's text, and the empty reason
                // passed here is never read there.
                return apiResponseMessage(failure, "");
            case UNKNOWN:
            default:
                return "سرویس پردازش درخواست را نپذیرفت. دوباره امتحان کن (کد " + code + ").";
        }
    }

    /**
     * Gives messages for failures found in a response body rather than in the HTTP status. The
     * reason argument is unused, and any other failure, including null, gets the generic "no
     * usable response" text.
     */
    static String apiResponseMessage(ApiFailure failure, String reason) {
        if (failure == ApiFailure.OUTPUT_TRUNCATED)
            return "پاسخ مدل به سقف طول رسید و کامل نشد. ورودی کوتاه تر یا پردازش در بخش های کوچک تر لازم است.";
        if (failure == ApiFailure.RECITATION_BLOCK)
            return "سرویس به دلیل شباهت زیاد پاسخ به متن منبع، از ارائه آن خودداری کرد. درخواست را با بیان متفاوت امتحان کن.";
        if (failure == ApiFailure.SAFETY_BLOCK)
            return "سرویس این درخواست را به دلیل محدودیت ایمنی نپذیرفت. درخواست را با جزئیات ضروری و بیان خنثی تر بازنویسی کن.";
        return "سرویس پاسخ قابل استفاده ای برنگرداند. دوباره امتحان کن.";
    }

    /**
     * Shows only hours and minutes in the default time zone, so a reset on a later day shows no
     * date. A new SimpleDateFormat is built on each call because instances are not thread-safe.
     */
    static String formatLocalTime(long epochMillis) {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(epochMillis));
    }
}
