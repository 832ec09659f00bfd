/*
 * Decides whether paid features are unlocked and manages a single free trial, keeping all state in
 * one private SharedPreferences file. A stored Bazaar receipt is checked again through
 * BazaarLifetimePurchase on every ownership query. Subscriptions must also match the current
 * account's subject hash and be unexpired. Debuggable builds always count as owned. For the trial,
 * reserve records a job before processing, completed marks the trial as used, and trialUsed can
 * also infer use from that job's archived notes. The synchronized methods share the class lock, so
 * trial and payload updates do not interleave.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import java.security.SecureRandom;

import org.json.JSONObject;

final class LifetimeAccess {
    private static final String PREFS = "jozvesho-lifetime", RECEIPT = "purchase_receipt", SIGNATURE = "purchase_signature", RECEIPT_TYPE = "purchase_type", TRIAL_JOB = "trial_job", TRIAL_USED = "trial_used", PAYLOAD = "purchase_payload";

    private LifetimeAccess() {
    }

    /**
     * Returns a stable payload for the current account, generating it lazily. The key gets the
     * subject hash as a suffix, and the value is that hash, a colon, and 48 hex characters from 24
     * random bytes. The lock keeps two callers from storing different values.
     */
    static synchronized String purchasePayload(Context c) {
        SharedPreferences p = prefs(c);
        String subject = JazveAccountState.subjectHash(c);
        String key = subject.isEmpty() ? PAYLOAD : PAYLOAD + "_" + subject;
        String value = p.getString(key, "");
        if (value == null || value.isEmpty()) {
            byte[] random = new byte[24];
            new SecureRandom().nextBytes(random);
            StringBuilder hex = new StringBuilder(random.length * 2);
            // Each byte is split into its high and low nibble. The mask after the unsigned shift
            // drops sign-extension bits, so -1 (0xFF) becomes "ff".
            for (byte b : random) { hex.append(Character.forDigit(b >>> 4 & 15, 16)).append(Character.forDigit(b & 15, 16)); }
            value = (subject.isEmpty() ? "" : subject + ":") + hex;
            p.edit().putString(key, value).apply();
        }
        return value;
    }

    /**
     * A missing receipt type defaults to "inapp". A "subs" receipt is rejected before signature
     * verification if the subject is empty or differs from the one saved with it, or if its expiry
     * is not in the future.
     */
    static boolean owned(Context c) {
        if (isTestBuild(c)) return true;
        SharedPreferences p = prefs(c);
        String type = p.getString(RECEIPT_TYPE, "inapp");
        if ("subs".equals(type)) {
            String subject = JazveAccountState.subjectHash(c);
            if (subject.isEmpty() || !subject.equals(p.getString("receipt_subject_hash", "")) || p.getLong("subscription_expires_at", 0) <= System.currentTimeMillis()) return false;
        }
        return BazaarLifetimePurchase.verifies(c, p.getString(RECEIPT, null), p.getString(SIGNATURE, null), type);
    }

    static boolean isSubscription(Context c) { return !isTestBuild(c) && "subs".equals(prefs(c).getString(RECEIPT_TYPE, "inapp")) && owned(c) && BazaarLifetimePurchase.verifies(c, prefs(c).getString(RECEIPT, null), prefs(c).getString(SIGNATURE, null), "subs"); }
    static boolean isLifetime(Context c) { return owned(c) && !isSubscription(c); }
    /**
     * An expired subscription is rejected before verification. All receipt fields are written in
     * one synchronous commit, so false also means the write failed. The current subject hash is
     * stored for later owned checks, and a null server auto-renew flag is stored as an empty
     * string.
     */
    static boolean saveVerifiedReceipt(Context c, BazaarLifetimePurchase.Receipt r) {
        if (r == null) return false;
        String type = r.isSubscription() ? "subs" : "inapp";
        if (r.isSubscription() && r.expiresAtMillis <= System.currentTimeMillis()) return false;
        return BazaarLifetimePurchase.verifies(c, r.data, r.signature, type) && prefs(c).edit().putString(RECEIPT, r.data).putString(SIGNATURE, r.signature).putString(RECEIPT_TYPE, type).putLong("subscription_expires_at", r.expiresAtMillis).putString("receipt_subject_hash", JazveAccountState.subjectHash(c)).putString("subscription_auto_renewing", r.serverAutoRenewing == null ? "" : r.serverAutoRenewing.toString()).commit();
    }
    /**
     * Removes exactly the keys saveVerifiedReceipt writes. The purchase payload and the trial keys
     * are kept.
     */
    static void clearReceipt(Context c) { prefs(c).edit().remove(RECEIPT).remove(SIGNATURE).remove(RECEIPT_TYPE).remove("subscription_expires_at").remove("receipt_subject_hash").remove("subscription_auto_renewing").commit(); }
    static String orderId(Context c) { return receiptField(c, "orderId"); }
    static String productId(Context c) { return receiptField(c, "productId"); }
    static String purchaseToken(Context c) { return receiptField(c, "purchaseToken"); }
    static String planTitle(Context c) { return BazaarLifetimePurchase.defaultPlanTitle(productId(c), isSubscription(c)); }
    /**
     * For subscriptions this reads the stored server flag. Otherwise it reads the receipt JSON. It
     * returns null when the value is unknown or cannot be parsed.
     */
    static Boolean autoRenewing(Context c) {
        if ("subs".equals(prefs(c).getString(RECEIPT_TYPE, ""))) { String s = prefs(c).getString("subscription_auto_renewing", ""); return s.isEmpty() ? null : Boolean.valueOf(s); }
        String data = prefs(c).getString(RECEIPT, null);
        if (data == null || data.isEmpty()) return null;
        try { JSONObject o = new JSONObject(data); return o.has("autoRenewing") ? o.optBoolean("autoRenewing") : null; } catch (Exception e) { return null; }
    }
    /**
     * Returns an empty string for a missing receipt, invalid JSON or an absent key.
     */
    private static String receiptField(Context c, String key) {
        String data = prefs(c).getString(RECEIPT, null);
        if (data == null || data.isEmpty()) return "";
        try { JSONObject o = new JSONObject(data); return o.optString(key, "").trim(); } catch (Exception e) { return ""; }
    }

    static void syncWithBazaar(Context c, BazaarLifetimePurchase purchase, java.util.function.Consumer<Boolean> restored) {
        syncWithBazaar(c, purchase, restored, null);
    }
    /**
     * Ownership, receipt text and type are captured first so the callback can compare against
     * them. Restore errors leave stored state untouched. Becoming owned reports true. An owned
     * receipt with different text or type triggers changed. No receipt while previously owned
     * clears it and reports false.
     */
    static void syncWithBazaar(Context c, BazaarLifetimePurchase purchase, java.util.function.Consumer<Boolean> restored, Runnable changed) {
        if (isTestBuild(c) || purchase == null || "".isEmpty()) return;
        boolean before = owned(c);
        String oldData = prefs(c).getString(RECEIPT, "");
        String oldType = prefs(c).getString(RECEIPT_TYPE, "inapp");
        purchase.restore((r, err) -> {
            if (err != null) return;
            if (r != null) {
                if (!saveVerifiedReceipt(c, r)) {
                    return;
                }
                if (!before && restored != null) restored.accept(true);
                else if (before && changed != null && (!r.data.equals(oldData) || !r.type.equals(oldType))) changed.run();
            } else if (before) {
                clearReceipt(c);
                if (restored != null) restored.accept(false);
            }
        });
    }
    static String trialJob(Context c) { return prefs(c).getString(TRIAL_JOB, ""); }
    /**
     * Read failures count as not used.
     */
    static synchronized boolean trialUsed(Context c) { try { return readTrialUsed(c); } catch (Exception e) { return false; } }
    /**
     * Without the stored flag, the trial counts as used only once the reserved job's notes exist,
     * are no longer pending (a missing flag counts as pending) and can be exported. The flag is
     * then saved.
     */
    private static boolean readTrialUsed(Context c) throws Exception {
        SharedPreferences p = prefs(c);
        if (p.getBoolean(TRIAL_USED, false)) return true;
        String job = trialJob(c);
        if (job.isEmpty()) return false;
        JSONObject notes = LessonArchive.open(c).load(job);
        if (notes == null || notes.optBoolean("processingPending", true) || !OnDevicePipeline.canExportNotes(notes.optJSONObject("notes"))) return false;
        p.edit().putBoolean(TRIAL_USED, true).commit();
        return true;
    }
    /**
     * Owners skip reservation. Reserving the same job again is allowed. A different earlier job
     * blocks a new one while its notes are missing or still processing; otherwise it is replaced.
     */
    static synchronized void reserve(Context c, String job) throws java.io.IOException {
        if (owned(c)) return;
        String active = trialJob(c);
        boolean used;
        JSONObject activeNotes;
        try {
            used = readTrialUsed(c);
            activeNotes = active.isEmpty() || active.equals(job) ? null : LessonArchive.open(c).load(active);
        } catch (Exception e) { throw new java.io.IOException("وضعیت آزمایش قبلی خوانده نشد. دوباره امتحان کن.", e); }
        if (used) {
            throw new java.io.IOException("آزمایش رایگان انجام شده است.");
        }
        if (!active.isEmpty() && !active.equals(job)) {
            if (activeNotes == null) throw new java.io.IOException("آزمایش رایگان پیش تر ثبت شده است.");
            if (activeNotes.optBoolean("processingPending", false)) throw new java.io.IOException("یک آزمایش رایگان در حال پردازش است؛ ابتدا تا پایان آن صبر کن.");
        }
        if (!prefs(c).edit().putString(TRIAL_JOB, job).commit()) throw new java.io.IOException("ثبت آزمایش رایگان انجام نشد.");
    }
    /**
     * Non-owners are marked used for any job, owners only when the job is the reserved trial job.
     */
    static synchronized void completed(Context c, String job) { if (!isTestBuild(c) && (!owned(c) || job.equals(trialJob(c)))) prefs(c).edit().putBoolean(TRIAL_USED, true).commit(); }
    static boolean isTestBuild(Context c) { return (c.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0; }
    private static SharedPreferences prefs(Context c) { return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }
}
