/*
 * Holds a lesson's cleaned descriptive fields plus a note style, language and fast flag, and moves
 * them between stored JSON and a writer context. from reads the "details" object, or falls back to
 * the root "title" as the course, and toJson writes the same keys back. resolve turns an AUTO
 * style into a concrete one by keyword scoring, and writerContext(Style) builds the context object
 * for that style. Instances never change; withSession makes a copy with one field replaced.
 */
package ir.jalderex.cornellnotes;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LessonDetails {
    /**
     * Returned by from for a null root; every text field is empty, so title() gives the fixed
     * fallback heading.
     */
    static final LessonDetails EMPTY = new LessonDetails("", "", "", "", "", "", "", Style.AUTO);
    static final int MAX_LENGTH = 160;
    final String course, lecturer, level, field, session, institution, author;
    final Style style;
    final Language language;
    final boolean fast;

    LessonDetails(String course, String lecturer, String level, String field, String session,
                  String institution, String author, Style style) {
        this(course, lecturer, level, field, session, institution, author, style, Language.AUTO, false);
    }

    LessonDetails(String course, String lecturer, String level, String field, String session,
                  String institution, String author, Style style, Language language, boolean fast) {
        // Every text field passes through clean, so values from JSON and from later copies are
        // held in the same single-line, length-capped form.
        this.course = clean(course);
        this.lecturer = clean(lecturer);
        this.level = clean(level);
        this.field = clean(field);
        this.session = clean(session);
        this.institution = clean(institution);
        this.author = clean(author);
        this.style = style;
        this.language = language;
        this.fast = fast;
    }

    static LessonDetails from(JSONObject root) {
        if (root == null) return EMPTY;
        JSONObject d = root.optJSONObject("details");
        // Data without a "details" object keeps only its root "title", used as the course name;
        // everything else takes its default.
        if (d == null) return new LessonDetails(root.optString("title"), "", "", "", "", "", "", Style.AUTO);
        // read gives an empty string for absent or non-string values, and an unknown style or
        // language name becomes AUTO.
        return new LessonDetails(read(d, "course"), read(d, "lecturer"), read(d, "level"), read(d, "field"),
                read(d, "session"), read(d, "institution"), read(d, "author"),
                Style.read(read(d, "style")), Language.read(read(d, "language")), d.optBoolean("fast"));
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("course", course).put("lecturer", lecturer)
                .put("level", level).put("field", field).put("session", session)
                .put("institution", institution).put("author", author).put("style", style.name())
                .put("language", language.name()).put("fast", fast);
    }

    JSONObject writerContext() throws JSONException {
        return writerContext(style);
    }

    JSONObject writerContext(Style effectiveStyle) throws JSONException {
        JSONObject o = new JSONObject();
        // Empty fields are left out, so the context only carries keys that hold a value.
        if (!course.isEmpty()) o.put("نام درس", course);
        if (!field.isEmpty()) o.put("رشته", field);
        if (!level.isEmpty()) o.put("مقطع", level);
        // AUTO has an empty focus, so the no-argument overload adds no style keys while style is
        // AUTO; callers pass the result of resolve to get them.
        if (!effectiveStyle.focus.isEmpty()) {
            o.put("اولویت جزوه", effectiveStyle.focus);
            o.put("lesson_type", effectiveStyle.englishLabel);
            o.put("section_structure", effectiveStyle == Style.PRACTICAL
                    ? "هدف و ابزار؛ روش و ترتیب مراحل؛ داده و مشاهده؛ نتیجه و محدودیت"
                    : effectiveStyle == Style.PROBLEM_SOLVING
                    ? "صورت مسئله؛ داده و فرض؛ رابطه و شرایط کاربرد؛ مراحل حل و جواب با واحد"
                    : "تعریف و مفهوم؛ رابطه و شرط؛ مثال گفته شده؛ جمع بندی");
            o.put("structure_rule", "تنها قسمت هایی را بیاور که در شاهد وجود دارند؛ برای پرکردن ساختار داده یا جواب نساز.");
        }
        return o;
    }

    // Scores the course name and non-review transcript lines to pick a style when set to AUTO.
    Style resolve(JSONArray activeTranscript) {
        // An explicit style always wins; the transcript is only scanned for AUTO.
        if (style != Style.AUTO) return style;
        String course = this.course.toLowerCase(Locale.ROOT);
        // The course name gives a head start: 4 toward practical for a lab or workshop match, or 3
        // toward problem solving for a math match, and either alone reaches the threshold of 3.
        int practical = course.matches("(?s).*(?:آزمایشگاه|laboratory|workshop|کارگاه).*") ? 4 : 0;
        int problem = course.matches("(?s).*(?:ریاضی|math|calculus|حسابان).*") ? 3 : 0;
        for (int i = 0; i < activeTranscript.length(); i++) {
            JSONObject line = activeTranscript.optJSONObject(i);
            // Null entries and lines flagged "review" are skipped; each remaining line adds at
            // most one point per category, however many keywords it holds.
            if (line == null || line.optBoolean("review")) continue;
            String text = line.optString("text").toLowerCase(Locale.ROOT);
            if (text.matches("(?s).*(?:نمونه را|دستگاه را|محلول شاهد|آزمایش|experiment|calibrat|sample preparation).*")) practical++;
            if (text.matches("(?s).*(?:جایگذاری|محاسبه کنید|حل مسئله|calculate|substitut|solve for).*")) problem++;
        }
        // A style needs at least 3 points and a strict lead. For example, a lab course (4) with
        // two calculation lines (2) gives PRACTICAL, while practical 3 against problem 3 is a tie
        // and falls through to CONCEPTUAL.
        if (practical >= 3 && practical > problem) return Style.PRACTICAL;
        if (problem >= 3 && problem > practical) return Style.PROBLEM_SOLVING;
        return Style.CONCEPTUAL;
    }

    String title() {
        return course.isEmpty() ? "جزوهٔ کلاس" : course;
    }

    LessonDetails withSession(String newSession) {
        // The new session goes through the constructor, so clean applies to it as well.
        return new LessonDetails(course, lecturer, level, field, newSession, institution, author, style, language, fast);
    }

    private static String read(JSONObject data, String key) {
        Object value = data.opt(key);
        // Non-string values such as numbers are treated as absent rather than converted.
        return value instanceof String ? (String) value : "";
    }

    private static String clean(String value) {
        return LessonText.singleLine(value, MAX_LENGTH);
    }

    enum Language {
        AUTO("زبان خودکار"), PERSIAN("فارسی"), ENGLISH("English");
        final String label;

        Language(String label) {
            this.label = label;
        }

        static Language read(String value) {
            // Matching is exact and case-sensitive on the constant name; null or unknown values
            // give AUTO.
            for (Language candidate : values()) if (candidate.name().equals(value)) return candidate;
            return AUTO;
        }
    }

    enum Style {
        AUTO("بر اساس نام درس و ویس", "Automatic", ""),
        CONCEPTUAL("نظری و مفهومی", "Theory", "تعریف ها، رابطهٔ مفاهیم و مثال های خود درس"),
        PROBLEM_SOLVING("محاسباتی و حل مسئله", "Problem solving", "فرض ها، فرمول ها، واحدها و گام های حل گفته شده در کلاس"),
        PRACTICAL("عملی و آزمایشگاهی", "Practical and laboratory", "هدف، ابزار، ترتیب اجرای کار و محدودیت های گفته شده در کلاس");
        final String label, englishLabel, focus;

        Style(String label, String englishLabel, String focus) {
            this.label = label;
            this.englishLabel = englishLabel;
            this.focus = focus;
        }

        static Style read(String value) {
            for (Style candidate : values()) if (candidate.name().equals(value)) return candidate;
            return AUTO;
        }
    }
}
