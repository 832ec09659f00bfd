/*
 * Keeps the student's profile in a private preferences store named "student-profile", and the
 * onboarding flag plus a fallback field value in a second store, "jozvesho-preferences". Reads
 * tolerate a null Context. The save overloads re-read the current values for every argument they
 * don't take, so a partial save keeps the rest, and every save also marks onboarding done. The
 * avatar is a JPEG in the app's files directory, written through a temporary file and read back
 * with power-of-two subsampling. The withDefaults methods fill empty lesson fields from the stored
 * profile when auto-fill is on.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Stores the student's profile, onboarding state and avatar picture. */
final class StudentProfile {
    /**
     * This store holds only the onboarding flag and the field written by completeOnboarding; all
     * KEY_* profile values live in the store opened by profile().
     */
    private static final String PREFS = "jozvesho-preferences";
    private static final String AVATAR_FILE = "student-avatar.jpg";
    private static final String KEY_ONBOARDED = "student_onboarded";
    private static final String KEY_FIELD = "student_field";
    /**
     * Same string as the store name hard-coded in profile(), so the two must change together.
     */
    static final String BACKUP_GROUP = "student-profile";
    static final String KEY_NAME = "name";
    static final String KEY_ROLE = "role";
    static final String KEY_PROFILE_FIELD = "field";
    static final String KEY_INSTITUTION = "institution";
    static final String KEY_FACULTY = "faculty";
    static final String KEY_LEVEL = "level";
    static final String KEY_STUDENT_ID = "student_id";
    static final String KEY_TERM = "term";
    static final String KEY_BIO = "bio";
    /**
     * Stored as the string "1" or "0", not as a boolean.
     */
    static final String KEY_AUTO_FILL = "auto_fill";
    static final String ROLE_UNIVERSITY = "دانشجو";
    static final String ROLE_SCHOOL = "دانش آموز";
    static final String ROLE_RESEARCHER = "پژوهشگر";
    static final String[] ACADEMIC_FIELDS = {
            "مهندسی برق و کامپیوتر",
            "مهندسی مواد و نانو",
            "مهندسی مکانیک و عمران",
            "مهندسی شیمی و شیمی",
            "فیزیک و ریاضی",
            "پزشکی و زیست شناسی",
            "داروسازی و آزمایشگاه",
            "اقتصاد و مدیریت",
            "حقوق و علوم سیاسی",
            "روان شناسی و علوم تربیتی",
            "ادبیات، تاریخ و فلسفه",
            "کشاورزی، جنگلداری، شیلات و دامپزشکی",
            "خدمات، گردشگری، ورزش و حمل و نقل",
            "هنر، طراحی و موسیقی",
            "علوم اجتماعی، روزنامه نگاری و اطلاعات",
            "عمومی / سایر رشته ها"
    };


    private StudentProfile() { }

    static boolean isOnboarded(Context c) {
        // A null Context counts as not onboarded.
        return c != null && prefs(c).getBoolean(KEY_ONBOARDED, false);
    }

    static String field(Context c) {
        if (c == null) return "";
        // The profile's own field wins; when it was never saved, the value from completeOnboarding
        // in the other store is used, then "".
        return profile(c).getString(KEY_PROFILE_FIELD, prefs(c).getString(KEY_FIELD, ""));
    }

    static String name(Context c) {
        return c != null ? profile(c).getString(KEY_NAME, "") : "";
    }

    static String role(Context c) {
        return c != null ? profile(c).getString(KEY_ROLE, "") : "";
    }

    static String institution(Context c) {
        return c != null ? profile(c).getString(KEY_INSTITUTION, "") : "";
    }

    static String faculty(Context c) {
        return c != null ? profile(c).getString(KEY_FACULTY, "") : "";
    }

    static String level(Context c) {
        return c != null ? profile(c).getString(KEY_LEVEL, "") : "";
    }

    static String studentId(Context c) {
        return c != null ? profile(c).getString(KEY_STUDENT_ID, "") : "";
    }

    static String term(Context c) {
        return c != null ? profile(c).getString(KEY_TERM, "") : "";
    }

    static String bio(Context c) {
        return c != null ? profile(c).getString(KEY_BIO, "") : "";
    }

    static boolean autoFill(Context c) {
        // A null Context gives true, matching the stored default "1"; any stored value other than
        // exactly "0" also counts as on.
        if (c == null) return true;
        return !"0".equals(profile(c).getString(KEY_AUTO_FILL, "1"));
    }


    /** Backup/restore allowlist for the profile preferences. */
    static boolean isAllowedBackupKey(String key) {
        // Lists only keys of the profile store; the onboarding flag and the fallback field live in
        // the other store and are never accepted here.
        return KEY_NAME.equals(key) || KEY_ROLE.equals(key) || KEY_PROFILE_FIELD.equals(key)
                || KEY_INSTITUTION.equals(key) || KEY_FACULTY.equals(key) || KEY_LEVEL.equals(key)
                || KEY_STUDENT_ID.equals(key) || KEY_TERM.equals(key) || KEY_BIO.equals(key)
                || KEY_AUTO_FILL.equals(key);
    }

    static void save(Context c, String name, String field) {
        // Fills the missing arguments with the current stored values, so only name and field
        // change; c must be non-null because the full save dereferences it.
        save(c, name, role(c), field, institution(c), faculty(c), level(c), studentId(c), term(c), bio(c), autoFill(c));
    }

    static void save(Context c, String name, String field, String institution, String level, String studentId) {
        save(c, name, role(c), field, institution, faculty(c), level, studentId, term(c), bio(c), autoFill(c));
    }

    static void save(Context c, String name, String role, String field, String institution, String faculty, String level,
                     String studentId, String term, String bio, boolean autoFill) {
        // Every text value is passed through LessonText.singleLine with a limit of 160 before
        // storing; apply() writes in the background.
        profile(c).edit()
                .putString(KEY_NAME, LessonText.singleLine(name, 160))
                .putString(KEY_ROLE, LessonText.singleLine(role, 160))
                .putString(KEY_PROFILE_FIELD, LessonText.singleLine(field, 160))
                .putString(KEY_INSTITUTION, LessonText.singleLine(institution, 160))
                .putString(KEY_FACULTY, LessonText.singleLine(faculty, 160))
                .putString(KEY_LEVEL, LessonText.singleLine(level, 160))
                .putString(KEY_STUDENT_ID, LessonText.singleLine(studentId, 160))
                .putString(KEY_TERM, LessonText.singleLine(term, 160))
                .putString(KEY_BIO, LessonText.singleLine(bio, 160))
                .putString(KEY_AUTO_FILL, autoFill ? "1" : "0")
                .apply();
        // A separate apply on the other store, so the profile and the onboarding flag are not
        // written as one unit.
        prefs(c).edit().putBoolean(KEY_ONBOARDED, true).apply();
    }

    static void clear(Context c) {
        if (c == null) return;
        // Only the profile store is wiped; the onboarding flag and the fallback field survive, so
        // isOnboarded stays true and field() can still return the fallback value.
        profile(c).edit().clear().apply();
    }

    static File avatarFile(Context c) {
        // No null check here, unlike the other accessors; callers must pass a real Context.
        return new File(c.getFilesDir(), AVATAR_FILE);
    }

    static boolean hasAvatar(Context c) {
        if (c == null) return false;
        File f = avatarFile(c);
        // An empty file is treated the same as no avatar.
        return f.isFile() && f.length() > 0L;
    }

    static Bitmap loadAvatar(Context c, int targetPx) {
        if (!hasAvatar(c)) return null;
        try {
            File f = avatarFile(c);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // Bounds-only decoding fills outWidth and outHeight without allocating pixels.
            BitmapFactory.decodeFile(f.getAbsolutePath(), bounds);
            // Halve the decoded size while it stays at least the requested size (64 px minimum).
            int sample = 1;
            // Example: a 2000 px image with targetPx 300 gives 1000 ≥ 300, then 500 ≥ 300, then
            // 250 < 300, so sample is 4 and the bitmap decodes at about 500 px, never below the
            // target.
            while ((Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2)) >= Math.max(64, targetPx)) {
                sample *= 2;
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            return BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
        } catch (Throwable ignored) {
            return null;
        }
    }

    static boolean saveAvatar(Context c, InputStream input) {
        if (c == null || input == null) return false;
        Bitmap original = null;
        Bitmap square = null;
        Bitmap scaled = null;
        try {
            // Read the picked image fully into memory, refusing anything larger than 20 MB.
            ByteArrayOutputStream source = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            int read;
            int total = 0;
            while ((read = input.read(buffer)) != -1) {
                total += read;
                // Checked before writing, so at most 20 MB is buffered; the input stream is never
                // closed here and stays the caller's to close.
                if (total > 20 * 1024 * 1024) return false;
                source.write(buffer, 0, read);
            }
            byte[] sourceBytes = source.toByteArray();
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(sourceBytes, 0, sourceBytes.length, bounds);
            // Data that is not a decodable image leaves the bounds non-positive.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return false;
            int sample = 1;
            int longest = Math.max(bounds.outWidth, bounds.outHeight);
            while ((longest / (sample * 2)) >= 512) sample *= 2;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            original = BitmapFactory.decodeByteArray(sourceBytes, 0, sourceBytes.length, opts);
            if (original == null) return false;
            // Crop to a centered square and cap it at 512 px.
            int side = Math.min(original.getWidth(), original.getHeight());
            // Continuing the example, side is 500 and the crop starts at x 125, y 0.
            square = Bitmap.createBitmap(original, (original.getWidth() - side) / 2, (original.getHeight() - side) / 2, side, side);
            int out = Math.min(side, 512);
            // When the square is 512 px or smaller no scaled copy is made and scaled is the same
            // object as square.
            scaled = side == out ? square : Bitmap.createScaledBitmap(square, out, out, true);
            // createBitmap can return the source itself for a full-size crop, so square is freed
            // only when it is a distinct intermediate.
            if (square != original && square != scaled) square.recycle();
            File target = avatarFile(c);
            // Writing to a temporary file keeps the old avatar intact if compression or writing
            // fails.
            File tmp = new File(c.getFilesDir(), "student-avatar.jpg.tmp");
            try (FileOutputStream out2 = new FileOutputStream(tmp)) {
                if (!scaled.compress(Bitmap.CompressFormat.JPEG, 88, out2)) return false;
            }
            // Between this delete and the rename no avatar file exists; a failed rename leaves
            // none.
            if (target.exists()) target.delete();
            return tmp.renameTo(target);
        } catch (IOException | RuntimeException ignored) {
            return false;
        } finally {
            // The identity check stops the same bitmap from being recycled twice when no crop or
            // scaling made a copy.
            if (scaled != null && scaled != original) scaled.recycle();
            if (original != null) original.recycle();
        }
    }

    static void deleteAvatar(Context c) {
        if (c == null) return;
        File f = avatarFile(c);
        if (f.exists()) f.delete();
    }

    static LessonDetails withDefaults(Context c, LessonDetails d) {
        // With auto-fill off the lesson details are returned unchanged.
        if (!autoFill(c)) return d;
        return withDefaults(d, name(c), field(c), institution(c), level(c));
    }

    static LessonDetails withDefaults(LessonDetails d, String name, String field) {
        // Passing empty institution and level means those fields keep whatever d already holds.
        return withDefaults(d, name, field, "", "");
    }

    static LessonDetails withDefaults(LessonDetails d, String name, String field, String institution, String level) {
        // Only empty level, field, institution and author are replaced; the other values are
        // copied as they are, and the four checked fields of d must be non-null.
        return new LessonDetails(d.course, d.lecturer,
                d.level.isEmpty() ? level : d.level,
                d.field.isEmpty() ? field : d.field,
                d.session,
                d.institution.isEmpty() ? institution : d.institution,
                d.author.isEmpty() ? name : d.author,
                d.style,
                d.language,
                d.fast);
    }

    private static SharedPreferences profile(Context c) {
        return c.getSharedPreferences("student-profile", Context.MODE_PRIVATE);
    }

    /** Marks onboarding as done, stores the field and, when given, the chosen theme. */
    static void completeOnboarding(Context c, String field, DocumentTheme.Style style) {
        if (c == null) return;
        // The field is trimmed and null is stored as "", but unlike save it is not passed through
        // LessonText.singleLine.
        prefs(c).edit()
                .putBoolean(KEY_ONBOARDED, true)
                .putString(KEY_FIELD, field == null ? "" : field.trim())
                .apply();
        // The theme is saved only when one was chosen; a null style leaves the current theme
        // unchanged.
        if (style != null) DocumentTheme.save(c, style);
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

}
