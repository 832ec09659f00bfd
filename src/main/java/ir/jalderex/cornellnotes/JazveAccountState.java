/*
 * Tracks which account is active on the device through the "jazve-account" preferences. select or
 * selectVerifiedHash stores a 64-hex-character subject hash, bindProcessing then marks that same
 * hash as allowed for processing, and logout or deleteLocalIdentity remove both. Each identity
 * also has its own "student-identity-<hash>" preferences file, which logout fills with a snapshot
 * of the StudentProfile and display fields and which selectVerifiedHash reads back when a
 * returning user signs in. Phone and email display strings are stored in the shared file and,
 * while a hash is active, also in the identity file. A "signed_out" flag tells a first run apart
 * from an explicit sign-out when no hash is present.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

final class JazveAccountState {
    static final String PREFS = "jazve-account";
    /**
     * Mode 0 is Context.MODE_PRIVATE; every accessor reads this one file, so a change made through
     * any method is seen by all the others.
     */
    private static SharedPreferences prefs(Context c) { return c.getSharedPreferences(PREFS, 0); }
    static String subjectHash(Context c) { return prefs(c).getString("subject_hash", ""); }
    /**
     * An empty string is the stored marker for no active account, so this is false both on first
     * run and after logout.
     */
    static boolean known(Context c) { return !subjectHash(c).isEmpty(); }
    static String phoneDisplay(Context c) { return c == null ? "" : prefs(c).getString("phone_display", ""); }
    static String authMethod(Context c) { return c == null ? "" : prefs(c).getString("auth_method", ""); }

    static String formatPhoneDisplay(String phone) {
        if (phone == null) return "";
        // Keeps only ASCII digits, Extended Arabic-Indic digits (U+06F0–U+06F9) and Arabic-Indic
        // digits (U+0660–U+0669); spaces, plus signs and dashes are dropped, and input with no
        // digits at all yields an empty string.
        String d = phone.replaceAll("[^0-9\\u06F0-\\u06F9\\u0660-\\u0669]", "");
        if (d.isEmpty()) return "";
        StringBuilder latin = new StringBuilder(d.length());
        // Folds both non-ASCII digit sets to ASCII so the prefix and length checks below work on a
        // single form.
        for (int i = 0; i < d.length(); i++) {
            char ch = d.charAt(i);
            if (ch >= '\u06F0' && ch <= '\u06F9') ch = (char) ('0' + (ch - '\u06F0'));
            else if (ch >= '\u0660' && ch <= '\u0669') ch = (char) ('0' + (ch - '\u0660'));
            latin.append(ch);
        }
        String normalized = latin.toString();
        // Example: "+98 912 123 4567" becomes "989121234567" (12 digits, leading 98), then
        // "09121234567"; a "0098" prefix needs at least 14 digits, and a bare 10-digit number
        // starting with 9 just gets a leading zero.
        if (normalized.startsWith("0098") && normalized.length() >= 14) normalized = "0" + normalized.substring(4);
        else if (normalized.startsWith("98") && normalized.length() == 12) normalized = "0" + normalized.substring(2);
        else if (normalized.length() == 10 && normalized.startsWith("9")) normalized = "0" + normalized;
        // Only an 11-digit number starting with 09 is grouped 4-3-4, e.g. "0912 123 4567"; any
        // other length is left as plain digits.
        if (normalized.length() == 11 && normalized.startsWith("09"))
            normalized = normalized.substring(0, 4) + " " + normalized.substring(4, 7) + " " + normalized.substring(7);
        StringBuilder safeRtl = new StringBuilder(normalized.length());
        // Turns every ASCII digit into its Extended Arabic-Indic form, so the result never
        // contains ASCII digits; the spaces added by grouping are kept.
        for (int i = 0; i < normalized.length(); i++) {
            char ch = normalized.charAt(i);
            if (ch >= '0' && ch <= '9') ch = (char) ('\u06F0' + (ch - '0'));
            safeRtl.append(ch);
        }
        return safeRtl.toString();
    }

    /**
     * Does nothing for a null context or a value with no digits, so a bad input never erases an
     * existing phone display; storing a phone also records "phone" as the sign-in method.
     */
    static void savePhoneDisplay(Context c, String phone) {
        if (c == null) return;
        String clean = formatPhoneDisplay(phone);
        if (clean.isEmpty()) return;
        prefs(c).edit()
            .putString("phone_display", clean)
            .putString("auth_method", "phone")
            .apply();
        // Mirrors the values into the active identity's file so that the per-identity copy stays
        // current between logouts.
        String h = subjectHash(c);
        if (!h.isEmpty()) {
            c.getSharedPreferences("student-identity-" + h, 0).edit()
                .putString("phone_display", clean)
                .putString("auth_method", "phone")
                .apply();
        }
    }

    /** Stores the user's email address locally for display in personal info. */
    static void saveEmailDisplay(Context c, String email) {
        // Blank or whitespace-only addresses are ignored; a saved address marks the sign-in method
        // as "google" and is mirrored into the identity file in the same way as the phone.
        if (c == null || email == null || email.trim().isEmpty()) return;
        String clean = email.trim();
        prefs(c).edit()
                .putString("email_display", clean)
                .putString("auth_method", "google")
                .apply();
        String h = subjectHash(c);
        if (!h.isEmpty())
            c.getSharedPreferences("student-identity-" + h, 0).edit()
                    .putString("email_display", clean)
                    .putString("auth_method", "google")
                    .apply();
    }
    /** Returns the locally stored email display value. */
    static String emailDisplay(Context c) { return c == null ? "" : prefs(c).getString("email_display", ""); }
    /**
     * Hashes the raw subject with KnowledgeSnapshot.hash and compares the result with the stored
     * hash; a null subject never matches, and with no active account the comparison is against an
     * empty string.
     */
    static boolean same(Context c, String subject) {
        return subject != null && KnowledgeSnapshot.hash(subject).equals(subjectHash(c));
    }
    /**
     * With no active hash, processing is allowed unless the user explicitly signed out; with an
     * active hash, it is allowed only after bindProcessing has stored that same value as
     * processing_subject_hash.
     */
    static boolean processingAllowed(Context c) {
        SharedPreferences p = prefs(c);
        String active = p.getString("subject_hash", "");
        return active.isEmpty() ? !p.getBoolean("signed_out", false)
                : active.equals(p.getString("processing_subject_hash", ""));
    }
    /**
     * With no active account, only an empty credential matches, and only if the user has not
     * signed out; otherwise the credential must equal the active hash and processing must already
     * be bound to it.
     */
    static boolean credentialMatches(Context c, String credential) {
        String active = subjectHash(c);
        return active.isEmpty() ? credential.isEmpty() && !prefs(c).getBoolean("signed_out", false)
                : active.equals(credential) && processingAllowed(c);
    }
    /**
     * Works like credentialMatches but without the processing binding: any value is accepted while
     * no account is active and the user has not signed out.
     */
    static boolean socialMatches(Context c, String subjectHash) {
        String active = subjectHash(c);
        return active.isEmpty() ? !prefs(c).getBoolean("signed_out", false) : active.equals(subjectHash);
    }
    /** Never silently retains profile data across different identities. */
    static void select(Context c, String subject, String fallbackName) throws java.io.IOException {
        // Accepts subjects of 1 to 512 characters; the hash, not the raw subject, is what gets
        // stored.
        if (subject == null || subject.isEmpty() || subject.length() > 512)
            throw new java.io.IOException("\u0647\u0648\u06cc\u062a \u062d\u0633\u0627\u0628 \u0645\u0639\u062a\u0628\u0631 \u0646\u06cc\u0633\u062a.");
        String h = KnowledgeSnapshot.hash(subject);
        selectVerifiedHash(c, h, fallbackName);
    }

    static void selectVerifiedHash(Context c, String h, String fallbackName) throws java.io.IOException {
        // Requires exactly 64 lowercase hex characters, so uppercase or truncated hashes are
        // rejected before anything is written.
        if (h == null || !h.matches("[0-9a-f]{64}"))
            throw new java.io.IOException("\u0647\u0648\u06cc\u062a \u062d\u0633\u0627\u0628 \u0645\u0639\u062a\u0628\u0631 \u0646\u06cc\u0633\u062a.");
        String old = subjectHash(c);
        // Switching between two different accounts is refused while one is active; re-selecting
        // the same hash passes and keeps the current profile.
        if (!old.isEmpty() && !old.equals(h))
            throw new java.io.IOException("\u0628\u0631\u0627\u06cc \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0627\u0632 \u062d\u0633\u0627\u0628 \u062f\u06cc\u06af\u0631\u060c \u0627\u0628\u062a\u062f\u0627 \u0627\u0632 \u067e\u0631\u0648\u0641\u0627\u06cc\u0644 \u062e\u0627\u0631\u062c \u0634\u0648.");
        // Uses commit() rather than apply() so that a failed write throws here, before any profile
        // data is touched; a successful write also clears signed_out.
        if (!prefs(c).edit().putString("subject_hash", h).putBoolean("signed_out", false).commit())
            throw new java.io.IOException("\u062d\u0633\u0627\u0628 \u0630\u062e\u06cc\u0631\u0647 \u0646\u0634\u062f.");
        SharedPreferences id = c.getSharedPreferences("student-identity-" + h, 0);
        // Starts from the profile currently held by StudentProfile; these values are kept unless
        // the restore branch below replaces them.
        String name = StudentProfile.name(c);
        String role = StudentProfile.role(c);
        String major = StudentProfile.field(c);
        String institution = StudentProfile.institution(c);
        String faculty = StudentProfile.faculty(c);
        String level = StudentProfile.level(c);
        String studentId = StudentProfile.studentId(c);
        String term = StudentProfile.term(c);
        String bio = StudentProfile.bio(c);
        boolean autoFill = StudentProfile.autoFill(c);
        boolean sameIdentity = !old.isEmpty();
        // Restores only when no hash was active and an earlier logout set has_previous_identity.
        // For a hash that was never saved, the file is empty, so name becomes fallbackName,
        // auto_fill becomes true and every other field is empty.
        if (!sameIdentity && prefs(c).getBoolean("has_previous_identity", false)) {
            name = id.getString("name", fallbackName);
            role = id.getString("role", "");
            major = id.getString("field", "");
            institution = id.getString("institution", "");
            faculty = id.getString("faculty", "");
            level = id.getString("level", "");
            studentId = id.getString("student_id", "");
            term = id.getString("term", "");
            bio = id.getString("bio", "");
            autoFill = id.getBoolean("auto_fill", true);
            String cachedPhone = id.getString("phone_display", "");
            String cachedEmail = id.getString("email_display", "");
            String cachedMethod = id.getString("auth_method", "");
            // Cached display values are written back only when non-empty, so a missing cache entry
            // never blanks the current ones.
            SharedPreferences.Editor restoreLocalDisplay = prefs(c).edit();
            if (!cachedPhone.isEmpty()) restoreLocalDisplay.putString("phone_display", cachedPhone);
            if (!cachedEmail.isEmpty()) restoreLocalDisplay.putString("email_display", cachedEmail);
            if (!cachedMethod.isEmpty()) restoreLocalDisplay.putString("auth_method", cachedMethod);
            restoreLocalDisplay.apply();
        } else if (name.isEmpty()) name = fallbackName == null ? "" : fallbackName;
        // Saves only if at least one of name, role, field, institution, level or student ID is
        // non-blank; faculty, term, bio or auto-fill alone do not create a profile. name can be
        // null here when the restore branch ran with a null fallbackName.
        boolean shouldCreateIdentity = (name != null && !name.trim().isEmpty())
                || !major.isEmpty() || !institution.isEmpty() || !level.isEmpty()
                || !studentId.isEmpty() || !role.isEmpty();
        if (shouldCreateIdentity) {
            StudentProfile.save(c, name, role, major, institution, faculty, level, studentId, term, bio, autoFill);
        }
    }

    /**
     * expected is a raw subject, hashed through same(); on success the active hash is recorded as
     * the processing hash that processingAllowed and credentialMatches check.
     */
    static void bindProcessing(Context c, String expected) throws java.io.IOException {
        if (!same(c, expected))
            throw new java.io.IOException("\u062d\u0633\u0627\u0628 \u067e\u0631\u062f\u0627\u0632\u0634 \u0628\u0627 \u062d\u0633\u0627\u0628 \u0627\u0646\u062a\u062e\u0627\u0628 \u0634\u062f\u0647 \u06cc\u06a9\u0633\u0627\u0646 \u0646\u06cc\u0633\u062a.");
        // Uses commit() so that a failed write surfaces as an exception instead of leaving
        // processing unbound without notice.
        if (!prefs(c).edit().putString("processing_subject_hash", subjectHash(c)).commit())
            throw new java.io.IOException("\u0627\u062a\u0635\u0627\u0644 \u067e\u0631\u062f\u0627\u0632\u0634 \u0630\u062e\u06cc\u0631\u0647 \u0646\u0634\u062f.");
    }

    static void logout(Context c) {
        String h = subjectHash(c);
        // The snapshot must be written before the removals and StudentProfile.clear below, because
        // it reads the live values that those steps erase.
        if (!h.isEmpty()) c.getSharedPreferences("student-identity-" + h, 0).edit()
            .putString("name", StudentProfile.name(c))
            .putString("role", StudentProfile.role(c))
            .putString("field", StudentProfile.field(c))
            .putString("institution", StudentProfile.institution(c))
            .putString("faculty", StudentProfile.faculty(c))
            .putString("level", StudentProfile.level(c))
            .putString("student_id", StudentProfile.studentId(c))
            .putString("term", StudentProfile.term(c))
            .putString("bio", StudentProfile.bio(c))
            .putString("phone_display", phoneDisplay(c))
            .putString("email_display", emailDisplay(c))
            .putString("auth_method", authMethod(c))
            .putBoolean("auto_fill", StudentProfile.autoFill(c)).apply();
        // has_previous_identity tells the next selectVerifiedHash to restore from the identity
        // file; signed_out blocks the no-account path in processingAllowed, credentialMatches and
        // socialMatches.
        prefs(c).edit()
            .remove("subject_hash")
            .remove("processing_subject_hash")
            .remove("phone_display")
            .remove("email_display")
            .remove("auth_method")
            .putBoolean("signed_out", true)
            .putBoolean("has_previous_identity", true).apply();
        StudentProfile.clear(c);
    }

    static void deleteLocalIdentity(Context c) {
        // Unlike logout, the identity file is cleared instead of filled, and has_previous_identity
        // is removed, so a later selection starts from the fallback name rather than restoring
        // anything.
        String h = subjectHash(c);
        if (!h.isEmpty()) c.getSharedPreferences("student-identity-" + h, 0).edit().clear().commit();
        // Writes with commit(), so the removals are on disk when the method returns; the pending
        // processing flag is dropped here as well.
        prefs(c).edit()
            .remove("subject_hash")
            .remove("processing_subject_hash")
            .remove("phone_display")
            .remove("email_display")
            .remove("auth_method")
            .remove("has_previous_identity")
            .remove("pending_processing")
            .putBoolean("signed_out", true)
            .commit();
        StudentProfile.clear(c);
        StudentProfile.deleteAvatar(c);
    }

    /**
     * Set here and read by the overload below; finish() removes the flag.
     */
    static void pendingProcessing(Context c, boolean pending) {
        prefs(c).edit().putBoolean("pending_processing", pending).apply();
    }

    static boolean pendingProcessing(Context c) {
        return prefs(c).getBoolean("pending_processing", false);
    }

    static void finish(Context c) {
        // Removes the key rather than writing false, after which pendingProcessing(c) returns its
        // default of false.
        prefs(c).edit().remove("pending_processing").apply();
    }
}
