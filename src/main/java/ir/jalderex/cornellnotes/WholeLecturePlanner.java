/*
 * Builds one lecture-wide transcript from per-chapter transcription results, then supplies the
 * pieces around two rounds of text generation: a planning prompt over the whole transcript,
 * parsing of the returned JSON plan, and one writing prompt per planned chapter. Data moves from
 * stitchTranscripts through formatTranscriptForPlanner into buildWholeLecturePlanPrompt. The reply
 * goes through parsePlan into a LecturePlan, whose corrections applyAsrCorrections applies to the
 * stitched segments. Each PlannedChapter then gets its own slice from sliceTranscriptForChapter
 * and formatSliceText, and buildPlannedChapterPrompt joins that slice with the plan's roadmap and
 * glossary. Every method is static and passes state only through its arguments, and the methods
 * that return segments build new JSON objects instead of editing their inputs.
 */
package ir.jalderex.cornellnotes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Whole-lecture "book editor" brain: a two-pass pipeline that first reads the
 * whole transcript and builds a complete plan (chapter structure, consistent
 * terminology and ASR corrections based on full-lecture context), then writes
 * each chapter separately with that plan as fixed context.
 *
 * <p>This class holds the stateless prompt-building / response-parsing /
 * transcript-formatting logic for that pipeline.
 */
final class WholeLecturePlanner {
    /** Character budget for the transcript sent to the planner pass. */
    private static final int MAX_PLANNER_TRANSCRIPT_CHARS = 54_000;

    /**
     * The class holds only static helpers, so it is never instantiated.
     */
    private WholeLecturePlanner() {}

    /**
     * Stitches per-chapter transcription results (each a JSONArray with its
     * own chunk-local timestamps) into a single whole-lecture transcript.
     *
     * <p>Segment timestamps are offset by the chapter's real {@code startSec}
     * and clamped to that chapter's duration; timestamps that already look
     * lecture-absolute are kept as they are. Only when a segment lacks usable
     * timestamps is it placed proportionally inside the chapter.
     *
     * <p>A segment is dropped when the previous chapter already produced the
     * same text over a largely overlapping time span.
     */
    static JSONArray stitchTranscripts(List<AudioChunker.Chapter> chapters, JSONArray[] perChapterSegments) throws JSONException {
        // Output ids are numbered from 1 across the whole lecture in output order, so any ids in
        // the per-chapter input are not carried over.
        JSONArray stitched = new JSONArray();
        // Null inputs give an empty array instead of an exception.
        if (chapters == null || perChapterSegments == null) return stitched;
        int idCounter = 1;
        // Chapters and result arrays are paired by index, and extra entries on the longer side are
        // ignored.
        int total = Math.min(chapters.size(), perChapterSegments.length);
        // Holds only the segments kept from the preceding processed chapter, keyed by cleaned
        // text. Duplicates are checked against that chapter alone, not against the whole lecture
        // or against earlier segments of the same chapter.
        Map<String, List<JSONObject>> previousSegmentsByText = new LinkedHashMap<>();
        for (int i = 0; i < total; i++) {
            AudioChunker.Chapter chapter = chapters.get(i);
            JSONArray segments = perChapterSegments[i];
            // A missing chapter or result skips this index without replacing
            // previousSegmentsByText, so the next chapter is compared with the last chapter that
            // was processed.
            if (chapter == null || segments == null) continue;
            // A negative chapter start is clamped to zero before any offsetting.
            double chapterStart = Math.max(0.0, chapter.startSec);
            // When endSec does not exceed the start, both duration and end become infinite. Every
            // valid timestamp then passes the chunk-local test below and is offset with no clamp.
            double chapterDuration = chapter.endSec > chapterStart ? chapter.endSec - chapterStart : Double.POSITIVE_INFINITY;
            double chapterEnd = chapter.endSec > chapterStart ? chapter.endSec : Double.POSITIVE_INFINITY;
            Map<String, List<JSONObject>> currentSegmentsByText = new LinkedHashMap<>();
            for (int j = 0; j < segments.length(); j++) {
                JSONObject src = segments.optJSONObject(j);
                if (src == null) continue;
                // Text is cleaned and stem-polished before the length test, so both the dedupe key
                // and the stored text are the polished form.
                String text = LectureBrainEngine.polishStemTypos(LectureBrainEngine.clean(src.optString("text", "")));
                // Fragments shorter than three characters after cleaning are discarded.
                if (text.length() < 3) continue;
                double start = -1;
                double end = -1;
                double rawStart = src.optDouble("start", -1);
                double rawEnd = src.optDouble("end", -1);
                // Reported times are used only when both pass LessonEvidence.validTime and form a
                // positive span. Anything else falls through to the proportional placement below.
                if (LessonEvidence.validTime(rawStart) && LessonEvidence.validTime(rawEnd) && rawEnd > rawStart) {
                    // Chunk-local case: the start lies inside the chapter and the end overruns by
                    // at most 8 s. For chapter 600–900 (duration 300), raw 12.0–15.5 becomes
                    // 612.0–615.5, and raw 290–305 becomes 890–900 after the clamp.
                    if (rawStart < chapterDuration && rawEnd <= chapterDuration + 8) {
                        start = chapterStart + rawStart;
                        end = chapterStart + Math.min(rawEnd, chapterDuration);
                    } else if (chapterStart > 0 && rawStart >= chapterStart - 8 && rawStart < chapterEnd) {
                        // Lecture-absolute case, tried only when the local test fails and the
                        // chapter does not start at zero. For chapter 600–900, raw 650–655 starts
                        // within 8 s before 600 and before 900, so it stays 650–655, with the end
                        // clamped to 900.
                        start = rawStart;
                        end = Math.min(rawEnd, chapterEnd);
                    }
                }
                // Proportional fallback, also reached when a clamp above leaves end at or before
                // start. Segment j of n takes the j/n to (j+1)/n share of the chapter, lasting at
                // least 1 s. With n=10, j=3, start 600 and duration 300, this gives 690 to
                // 600+max(120, 91)=720.
                if (start < 0 || end <= start) {
                    double fraction = segments.length() > 0 ? (double) j / segments.length() : 0;
                    double fractionEnd = segments.length() > 0 ? (double) (j + 1) / segments.length() : 1.0;
                    // A chapter with no finite duration is spread over a fixed 420 s instead.
                    double durationForFallback = Double.isFinite(chapterDuration) && chapterDuration > 0
                            ? chapterDuration : 420.0;
                    start = chapterStart + fraction * durationForFallback;
                    end = chapterStart + Math.max(fractionEnd * durationForFallback, fraction * durationForFallback + 1.0);
                }
                // A same-text segment that overlaps enough with one from the previous chapter is
                // skipped and consumes no id.
                if (isDuplicateOverlap(previousSegmentsByText.get(text), start, end)) continue;
                JSONObject out = new JSONObject()
                        .put("id", idCounter++)
                        .put("start", Math.round(start * 10.0) / 10.0)
                        .put("end", Math.round(end * 10.0) / 10.0)
                        .put("text", text);
                stitched.put(out);
                // The kept segment is indexed under its text so the next chapter can be checked
                // against it.
                currentSegmentsByText.computeIfAbsent(text, ignored -> new ArrayList<>()).add(out);
            }
            // The next chapter sees only this chapter's kept segments, so a repeat two chapters
            // apart is not caught.
            previousSegmentsByText = currentSegmentsByText;
        }
        return stitched;
    }
    /** True when the span overlaps an earlier same-text segment by at least 45% of the shorter span. */
    private static boolean isDuplicateOverlap(List<JSONObject> previous, double start, double end) {
        // A text with no entry from the previous chapter has no candidates and is never a
        // duplicate.
        if (previous == null) return false;
        for (JSONObject candidate : previous) {
            double candidateStart = candidate.optDouble("start", -1);
            double candidateEnd = candidate.optDouble("end", -1);
            // Worked example: a previous span of 100–110 and a new span of 104–112 give an
            // intersection of 6 and a shorter span of 8, and 6 ≥ 3.6 marks a duplicate. A new span
            // of 108–120 gives an intersection of 2 and a shorter span of 10, and 2 < 4.5 keeps
            // it.
            double intersection = Math.min(end, candidateEnd) - Math.max(start, candidateStart);
            // A candidate lacking times reads as −1..−1, so its shorter span is 0 and it never
            // matches. Spans that only touch give an intersection of 0 and never match either.
            double shorter = Math.min(end - start, candidateEnd - candidateStart);
            if (intersection > 0 && shorter > 0 && intersection >= shorter * 0.45) {
                return true;
            }
        }
        return false;
    }

    /** Formats the FULL transcript (every segment, timestamped) for the planner pass, capped to budget. */
    static String formatTranscriptForPlanner(JSONArray segments) {
        // A null or empty transcript gives an empty string.
        if (segments == null || segments.length() == 0) return "";
        StringBuilder builder = new StringBuilder();
        int textChars = 0;
        int flooredChars = 0;
        int lineCount = 0;
        for (int i = 0; i < segments.length(); i++) {
            JSONObject item = segments.optJSONObject(i);
            if (item == null) continue;
            String text = LectureBrainEngine.clean(item.optString("text", ""));
            // Blank lines are skipped in both passes, so they never use up budget.
            if (text.isEmpty()) continue;
            textChars += text.length();
            flooredChars += Math.min(48, text.length());
            lineCount++;
            double start = item.optDouble("start", -1);
            double end = item.optDouble("end", -1);
            // The [start-end] prefix, built with LectureBrainEngine.formatClock, appears only for
            // a valid positive span. Other lines are written bare.
            if (start >= 0 && end > start) {
                builder.append('[').append(LectureBrainEngine.formatClock(start)).append('-')
                        .append(LectureBrainEngine.formatClock(end)).append("] ");
            }
            builder.append(text).append('\n');
        }
        String source = builder.toString();
        // Under the cap, the full untrimmed text is returned.
        if (source.length() <= MAX_PLANNER_TRANSCRIPT_CHARS) return source;
        // Uniform proportional shrink of every line's own text keeps the
        // whole lecture represented chronologically instead of chopping the
        // end.
        double budget = 52_000.0 - (source.length() - textChars) - 3.0 * lineCount;
        int minKeep = budget > flooredChars ? 48 : 0;
        double ratio = Math.max(0.0, budget - (minKeep > 0 ? flooredChars : 0)) / textChars;
        // The second pass rebuilds from the segments instead of cutting the first string. The
        // text budget is 52,000 rather than the 54,000 cap, less the timestamp prefixes, the
        // newlines and room for an ellipsis on every line.
        StringBuilder trimmed = new StringBuilder(MAX_PLANNER_TRANSCRIPT_CHARS);
        for (int i = 0; i < segments.length(); i++) {
            JSONObject item = segments.optJSONObject(i);
            if (item == null) continue;
            String text = LectureBrainEngine.clean(item.optString("text", ""));
            if (text.isEmpty()) continue;
            // Each line keeps at least 48 characters of text when that floor still fits the budget,
            // and otherwise lines are shrunk by the ratio alone. Timestamp prefixes are never
            // shortened.
            int keep = Math.max(minKeep, (int) (text.length() * ratio));
            if (text.length() > keep) text = text.substring(0, keep).trim() + "...";
            double start = item.optDouble("start", -1);
            double end = item.optDouble("end", -1);
            if (start >= 0 && end > start) {
                trimmed.append('[').append(LectureBrainEngine.formatClock(start)).append('-')
                        .append(LectureBrainEngine.formatClock(end)).append("] ");
            }
            trimmed.append(text).append('\n');
            // The length is checked after appending, so the result can pass the cap by the last
            // line written, and all later lines are dropped.
            if (trimmed.length() >= MAX_PLANNER_TRANSCRIPT_CHARS) break;
        }
        return trimmed.toString();
    }

    // ───────────────────────── PLANNER PASS PROMPT ─────────────────────────

    static String buildWholeLecturePlanPrompt(String transcript, LessonDetails details, LessonDetails.Language language, String courseGlossary, String userHint) {
        // Missing details make every field an empty string, and each present value goes through
        // LectureBrainEngine.clean.
        String course = details == null ? "" : LectureBrainEngine.clean(details.course);
        String field = details == null ? "" : LectureBrainEngine.clean(details.field);
        String level = details == null ? "" : LectureBrainEngine.clean(details.level);
        String lecturer = details == null ? "" : LectureBrainEngine.clean(details.lecturer);
        String session = details == null ? "" : LectureBrainEngine.clean(details.session);
        // Only ENGLISH selects the English prompt, and any other value, null included, gets the
        // Persian one.
        boolean english = language == LessonDetails.Language.ENGLISH;
        StringBuilder builder = new StringBuilder();
        if (english) {
            // The English header prints all five fields and separators even when they are empty.
            builder.append("You are a chief university textbook editor planning a publication-grade handout from a COMPLETE lecture transcript across ANY academic discipline.\n");
            builder.append("Course: ").append(course).append(" | Field: ").append(field).append(" | Level: ")
                    .append(level).append(" | Lecturer: ").append(lecturer).append(" | Session: ").append(session).append("\n");
            // The course glossary and the student hint are included only when they are not blank.
            if (courseGlossary != null && !courseGlossary.trim().isEmpty()) builder.append("Known course glossary: ").append(LectureBrainEngine.clean(courseGlossary)).append("\n");
            // The discipline guidance from DisciplineWriting is inserted as returned, with the
            // flag choosing its English form.
            builder.append(DisciplineWriting.guidance(details, true));
            builder.append("\nRead the ENTIRE transcript from start to end and produce ONE compact JSON plan:\n");
            // The four numbered requests name the exact keys parsePlan reads. Limits stated here,
            // such as 20 corrections or 8–12 terms, are requests only, while parsePlan enforces
            // its own caps of 24 corrections, 12 terms and 8 chapters.
            builder.append("1. ASR SELF-CONSISTENCY CORRECTIONS (asrCorrections): Scan the whole lecture holistically for speech-to-text errors on technical terms, acronyms, chemical/mathematical formulas, drug/anatomical names, legal rules, algorithm names, units, or scientist names exposed by surrounding definitions or domain logic. Include ONLY high-confidence, evidence-backed pairs {\"wrong\":\"...\",\"right\":\"...\"} (max 20).\n");
            builder.append("2. TRUE TOPIC-ALIGNED CHAPTERS (chapters): Divide ALL genuine academic teaching into 6 to 8 cohesive, non-overlapping 1-page textbook chapters for a full lecture (4-6 for shorter talks) in strict chronological order using exact startSec and endSec (in seconds) covering 100% of the teaching timeline from the first taught topic all the way through the FINAL closing example (NEVER drop the last 10-15 minutes!). EXCLUDE roll-call, scheduling logistics, jokes, and off-topic banter. Each chapter needs a distinct topic-specific title, a 1-2 sentence focus note, and a concise visualHint (table/diagram/derivation or 'none' for pure humanities).\n");
            builder.append("3. CANONICAL GLOSSARY (canonicalGlossary): 8 to 12 truly essential domain terms/symbols actually taught here ({\"fa\":\"\",\"en\":\"Term\",\"usage\":\"<=12-word role in this lecture\"}). No duplicates or fragments.\n");
            builder.append("4. GLOBAL FRAMING: sessionTitle, sessionHook (2-3 crisp sentences spanning the whole lecture with $...$ math), prevLink and nextLink (ONLY if explicitly mentioned, else \"\"), overviewTable (3-column Page-1 Session Roadmap covering all major chapters, 3-6 rows), and adminNotices (ONLY real deadlines/homework).\n");
            builder.append("Return ONLY one valid JSON Object:\n");
            // The template fixes language as "en", which parsePlan turns into LecturePlan.english.
            builder.append("{\"language\":\"en\",\"sessionTitle\":\"...\",\"sessionHook\":\"...\",\"prevLink\":\"\",\"nextLink\":\"\",");
            builder.append("\"asrCorrections\":[{\"wrong\":\"...\",\"right\":\"...\"}],");
            builder.append("\"canonicalGlossary\":[{\"fa\":\"\",\"en\":\"...\",\"usage\":\"...\"}],");
            builder.append("\"overviewTable\":{\"title\":\"Session Roadmap\",\"headers\":[\"Main Topic\",\"Key Tool / Mechanism / Principle\",\"Study Question\"],\"rows\":[[\"...\",\"...\",\"...\"]]},");
            // Chapters are asked for in seconds, and parseTimeSeconds also accepts clocks and
            // numeric strings if the reply uses them.
            builder.append("\"chapters\":[{\"title\":\"...\",\"startSec\":0,\"endSec\":600,\"focus\":\"...\",\"visualHint\":\"...\"}],");
            builder.append("\"adminNotices\":[]}\n");
            if (userHint != null && !userHint.trim().isEmpty()) builder.append("Student hint: ").append(LectureBrainEngine.clean(userHint)).append("\n");
            // The transcript always comes last, after the instructions and the hint.
            builder.append("\nFULL TIMESTAMPED LECTURE TRANSCRIPT:\n").append(transcript);
        } else {
            // The Persian branch requests the same keys and JSON shape. Unlike the English branch,
            // it prints field, level, lecturer and session only when they are non-empty.
            builder.append("تو ویراستار ارشد کتاب درسی دانشگاهی در همه رشته ها (علوم پایه، مهندسی، پزشکی و داروسازی، کامپیوتر، حقوق، اقتصاد، مدیریت و علوم انسانی) هستی.\n");
            builder.append("متن پیاده سازی شده کامل یک جلسه درس دانشگاهی از ابتدا تا انتها در اختیار توست. پیش از نگارش فصل ها، باید نقشه یکپارچه و استاندارد چاپی کل این جلسه را طراحی کنی.\n");
            builder.append("مشخصات درس: درس=").append(course);
            if (!field.isEmpty()) builder.append(" | رشته=").append(field);
            if (!level.isEmpty()) builder.append(" | مقطع=").append(level);
            if (!lecturer.isEmpty()) builder.append(" | استاد=").append(lecturer);
            if (!session.isEmpty()) builder.append(" | جلسه=").append(session);
            builder.append("\n");
            if (courseGlossary != null && !courseGlossary.trim().isEmpty()) builder.append("واژگان تخصصی شناخته شده درس: ").append(LectureBrainEngine.clean(courseGlossary)).append("\n");
            builder.append(DisciplineWriting.guidance(details, false));
            builder.append("\nکل متن جلسه را یکپارچه بخوان و این ۴ خروجی دقیق را در یک JSON Object بساز:\n");
            builder.append("1. اصلاح خطاهای شنیداری کل جلسه (asrCorrections): کل متن را با دانش تخصصی همین رشته (که خودت از متن تشخیص می دهی) بررسی کن و هر اشتباه شنیداری روی اصطلاحات تخصصی، مخفف های انگلیسی، فرمول ها و اعداد اکسایش، نام داروها/بیماری ها/آناتومی، اصطلاحات حقوقی، الگوریتم ها، واحدها یا نام دانشمندان (از جمله تبدیل آوایی یک نام علمی انگلیسی به کلمه روزمره بی ربط فارسی) را که با بافت کل جلسه یا منطق قطعی علمی ثابت می شود به صورت {\"wrong\":\"متن غلط موجود در گفتار\",\"right\":\"شکل علمی صحیح\"} ثبت کن (حداکثر ۲۰ مورد مطمئن و مستند).\n");
            builder.append("2. فصل بندی طبیعی کتاب درسی (chapters): کل محتوای علمی تدریس شده را برای یک جلسه کامل به ۶ تا ۸ فصل (برای جلسات کوتاه ۴ تا ۶ فصل) مستقل، منسجم و تک صفحه ای به ترتیب زمانی دقیق با startSec و endSec (بر حسب ثانیه از تایم استمپ ها) تقسیم کن طوری که ۱۰۰ درصد بازه تدریس از اولین مبحث تا آخرین مثال پایانی جلسه را کامل پوشش دهد (هرگز ۱۰ تا ۱۵ دقیقه پایانی جلسه حذف نشود!) و خروجی نهایی در ۷ تا ۱۰ صفحه A4 چاپ شود. زمان های حضور و غیاب، هماهنگی ارائه و حواشی غیرعلمی را کنار بگذار. برای هر فصل یک عنوان علمی دقیق و اختصاصی، ۱ تا ۲ جمله نقشه محتوا (focus) و پیشنهاد جدول/شکل علمی متناسب با رشته (visualHint؛ برای علوم انسانی none) بده.\n");
            builder.append("3. واژه نامه یکپارچه جلسه (canonicalGlossary): فقط ۸ تا ۱۲ اصطلاح کلیدی و اصلی کل جلسه را با معادل فارسی، انگلیسی/نماد دقیق و توضیح بسیار کوتاه (حداکثر ۱۲ کلمه در usage) ثبت کن (بدون تکرار و بدون تکه کلمه های ناقص) تا همه فصل ها از نمادگذاری و املای واحد استفاده کنند.\n");
            builder.append("4. قاب بندی صفحه اول: sessionTitle، چکیده ۲ تا ۳ جمله ای کل مسیر جلسه (sessionHook با فرمول های $...$)، prevLink و nextLink (فقط اگر در متن صریحا گفته شده، وگرنه \"\")، جدول ۳ ستونه نقشه کل جلسه (overviewTable با ۳ تا ۶ سطر پوشش دهنده کل فصل ها و ستون های متناسب با ماهیت همین رشته) و adminNotices (فقط ددلاین یا تکلیف واقعی درس).\n");
            // This line lets the reply set language to en for a lecture taught fully in English,
            // which parsePlan maps to LecturePlan.english.
            builder.append("نگاشت تمیز فارسی: مطلقا هیچ نیم فاصله (ZWNJ) و خط تیره کشیده ننویس. اگر زبان تدریس کاملا انگلیسی بود language را en وگرنه fa بگذار.\n");
            builder.append("فقط یک JSON Object معتبر با این ساختار دقیق برگردان:\n");
            // The Persian template defaults language to "fa".
            builder.append("{\"language\":\"fa\",\"sessionTitle\":\"...\",\"sessionHook\":\"...\",\"prevLink\":\"\",\"nextLink\":\"\",");
            builder.append("\"asrCorrections\":[{\"wrong\":\"...\",\"right\":\"...\"}],");
            builder.append("\"canonicalGlossary\":[{\"fa\":\"...\",\"en\":\"...\",\"usage\":\"...\"}],");
            builder.append("\"overviewTable\":{\"title\":\"نقشه جلسه\",\"headers\":[\"بخش / مسیر اصلی\",\"ابزار / سازوکار / قاعده کلیدی\",\"پرسش هنگام مطالعه\"],\"rows\":[[\"...\",\"...\",\"...\"]]},");
            builder.append("\"chapters\":[{\"title\":\"عنوان دقیق مبحث\",\"startSec\":0,\"endSec\":600,\"focus\":\"نکات، روابط و مقایسه های محوری این فصل\",\"visualHint\":\"نوع جدول یا شکل پیشنهادی یا none\"}],");
            builder.append("\"adminNotices\":[]}\n");
            if (userHint != null && !userHint.trim().isEmpty()) builder.append("راهنمای تکمیلی دانشجو: ").append(LectureBrainEngine.clean(userHint)).append("\n");
            // As in the English branch, the transcript is appended last.
            builder.append("\nمتن زمان دار کامل جلسه:\n").append(transcript);
        }
        return builder.toString();
    }

    /** One ASR correction as returned by the planner pass. */
    static final class AsrCorrection {
        /**
         * Text as it appears in the transcript. applyAsrCorrections matches it as a whole
         * case-insensitive token when it is plain ASCII, and otherwise as an exact substring.
         */
        final String wrong;
        /**
         * Replacement text, inserted literally even if it contains regex replacement characters.
         */
        final String right;
        AsrCorrection(String wrong, String right) { this.wrong = wrong; this.right = right; }
    }

    /**
     * One chapter in the approved whole-lecture roadmap. {@link #parsePlan}
     * only keeps chapters whose {@code endSec} lies more than 15 seconds after
     * {@code startSec}.
     */
    static final class PlannedChapter {
        /**
         * Position in the start-ordered list returned by parsePlan. buildPlannedChapterPrompt
         * marks the roadmap row whose position equals this value.
         */
        final int index;
        final String title;
        /**
         * Lecture-absolute seconds. sliceTranscriptForChapter widens both ends by 8 s when
         * gathering segments.
         */
        final double startSec;
        /**
         * For the last chapter, this may have been moved out to the lecture end by parsePlan.
         */
        final double endSec;
        /**
         * Cleaned and possibly empty. The chapter prompt omits an empty focus, and it omits a
         * visualHint that is empty or "none" in any letter case.
         */
        final String focus;
        final String visualHint;

        PlannedChapter(int index, String title, double startSec, double endSec, String focus, String visualHint) {
            this.index = index;
            this.title = title;
            this.startSec = startSec;
            this.endSec = endSec;
            this.focus = focus;
            this.visualHint = visualHint;
        }
    }

    /**
     * Everything derived from the planner pass that the whole-lecture chapter pass
     * needs.
     */
    static final class LecturePlan {
        /**
         * True when the planner reported "en", or reported nothing while deviceVoiceEnglish was
         * set.
         */
        final boolean english;
        final String sessionTitle;
        final String sessionHook;
        final String prevLink;
        final String nextLink;
        /**
         * At most 24 entries, unique by wrong text ignoring case, sorted longest wrong text first.
         */
        final List<AsrCorrection> asrCorrections;
        /**
         * Up to 12 objects, each with fa, en and usage strings.
         */
        final JSONArray canonicalGlossary;
        /**
         * Null when absent, or when it has fewer than two headers or fewer than two rows.
         */
        final JSONObject overviewTable;
        /**
         * Between 2 and 8 chapters, sorted by start and indexed 0..n−1.
         */
        final List<PlannedChapter> chapters;
        /**
         * Cleaned, non-blank strings only.
         */
        final JSONArray adminNotices;

        LecturePlan(boolean english, String sessionTitle, String sessionHook, String prevLink, String nextLink,
                    List<AsrCorrection> asrCorrections, JSONArray canonicalGlossary, JSONObject overviewTable,
                    List<PlannedChapter> chapters, JSONArray adminNotices) {
            this.english = english;
            this.sessionTitle = sessionTitle;
            this.sessionHook = sessionHook;
            this.prevLink = prevLink;
            this.nextLink = nextLink;
            this.asrCorrections = asrCorrections;
            this.canonicalGlossary = canonicalGlossary;
            this.overviewTable = overviewTable;
            this.chapters = chapters;
            this.adminNotices = adminNotices;
        }
    }

    /**
     * Parses and validates the planner response. Returns {@code null} if the
     * chapter list is unusable: fewer than two valid chapters, or (for audio
     * of at least five minutes) chapters covering less than 45% of it.
     *
     * <p>Drops chapters without a title, with a negative start or spanning
     * 15 seconds or less, and extends a final {@code endSec} that ends more
     * than 25 seconds before {@code lectureEndSec} up to {@code lectureEndSec}
     * so the final topic is covered.
     */
    static LecturePlan parsePlan(JSONObject root, double lectureStartSec, double lectureEndSec, boolean deviceVoiceEnglish) {
        // A null root gives null, just like a rejected chapter list.
        if (root == null) return null;
        String languageText = root.optString("language", "").trim().toLowerCase(java.util.Locale.ROOT);
        // The value is trimmed and lower-cased, so "EN " counts as English. Any other non-empty
        // value selects Persian even when the device voice is English.
        boolean english = "en".equals(languageText) || (languageText.isEmpty() && deviceVoiceEnglish);
        List<AsrCorrection> corrections = new ArrayList<>();
        JSONArray correctionArray = root.optJSONArray("asrCorrections");
        Set<String> seenWrong = new LinkedHashSet<>();
        // Collection stops once 24 corrections are kept.
        for (int i = 0; correctionArray != null && i < correctionArray.length() && corrections.size() < 24; i++) {
            JSONObject item = correctionArray.optJSONObject(i);
            if (item == null) continue;
            String wrong = LectureBrainEngine.clean(item.optString("wrong", ""));
            String right = LectureBrainEngine.clean(item.optString("right", ""));
            // Lengths are measured after cleaning: wrong must be 3–90 characters and right 2–120.
            // A pair that differs only in letter case is dropped as a no-op.
            if (wrong.length() < 3 || right.length() < 2 || wrong.equalsIgnoreCase(right) || wrong.length() > 90 || right.length() > 120) continue;
            String key = wrong.toLowerCase(java.util.Locale.ROOT);
            // The first pair wins for each wrong text, ignoring case. Later pairs with the same
            // wrong text are skipped even when their right text differs.
            if (!seenWrong.add(key)) continue;
            corrections.add(new AsrCorrection(wrong, right));
        }
        // Apply longer patterns first so "x + abc" is repaired before "abc".
        corrections.sort((left, right) -> Integer.compare(right.wrong.length(), left.wrong.length()));
        JSONArray glossary = new JSONArray();
        JSONArray glossaryArray = root.optJSONArray("canonicalGlossary");
        Set<String> normalizedTerms = new LinkedHashSet<>();
        // Collection stops once 12 terms are kept.
        for (int i = 0; glossaryArray != null && i < glossaryArray.length() && glossary.length() < 12; i++) {
            JSONObject item = glossaryArray.optJSONObject(i);
            if (item == null) continue;
            String fa = LectureBrainEngine.polishStemTypos(LectureBrainEngine.clean(item.optString("fa", "")));
            String en = LectureBrainEngine.clean(item.optString("en", ""));
            String usage = LectureBrainEngine.polishStemTypos(LectureBrainEngine.clean(item.optString("usage", "")));
            // An entry needs at least fa or en, while usage may be empty.
            if (fa.isEmpty() && en.isEmpty()) continue;
            // An English term that LessonSynthesizer.glossaryAlreadyCovers reports as covered by
            // earlier keys is skipped. Entries with only fa are never checked here.
            if (!en.isEmpty() && LessonSynthesizer.glossaryAlreadyCovers(normalizedTerms, en)) continue;
            // A failed put drops only that one term.
            try {
                if (!en.isEmpty()) normalizedTerms.add(LessonSynthesizer.normalizeEnGlossaryKey(en));
                glossary.put(new JSONObject().put("fa", fa).put("en", en).put("usage", usage));
            } catch (JSONException ignored) {}
        }
        List<PlannedChapter> chapters = new ArrayList<>();
        JSONArray chapterArray = root.optJSONArray("chapters");
        for (int i = 0; chapterArray != null && i < chapterArray.length(); i++) {
            // The cap of 8 applies in response order before sorting, so a ninth valid chapter is
            // ignored even if it starts earliest.
            if (chapters.size() >= 8) break;
            JSONObject item = chapterArray.optJSONObject(i);
            if (item == null) continue;
            String title = LectureBrainEngine.polishStemTypos(LectureBrainEngine.clean(item.optString("title", "")));
            // Missing or unparsable times become −1, and a chapter with no usable start is
            // dropped.
            double start = parseTimeSeconds(item.opt("startSec"), -1);
            double end = parseTimeSeconds(item.opt("endSec"), -1);
            if (title.isEmpty() || start < 0) continue;
            // A span of 15 s or less is dropped: 600–615 is dropped and 600–616 is kept. A missing
            // end of −1 always fails this test.
            if (end <= start + 15) continue;
            String focus = LectureBrainEngine.clean(item.optString("focus", ""));
            String visualHint = LectureBrainEngine.clean(item.optString("visualHint", ""));
            // This index is provisional and is reassigned after sorting.
            chapters.add(new PlannedChapter(chapters.size(), title, start, end, focus, visualHint));
        }
        // Chapters are sorted by start, and equal starts keep their response order.
        chapters.sort((a, b) -> Double.compare(a.startSec, b.startSec));
        // Renumber chapters in start order and count only forward,
        // non-overlapping coverage of the timeline.
        List<PlannedChapter> ordered = new ArrayList<>(chapters.size());
        double covered = 0;
        double coverageEnd = -1;
        for (int i = 0; i < chapters.size(); i++) {
            PlannedChapter chapter = chapters.get(i);
            // Coverage example: chapters 0–600, 500–900 and 1000–1500 add 600 + 300 + 500 = 1400
            // s. The 100 s overlap counts once and the 900–1000 gap counts nothing. A chapter
            // wholly inside an earlier one adds nothing and leaves coverageEnd unchanged.
            double effectiveStart = coverageEnd > chapter.startSec ? coverageEnd : chapter.startSec;
            if (chapter.endSec > effectiveStart) {
                covered += chapter.endSec - effectiveStart;
                coverageEnd = chapter.endSec;
            }
            // Every sorted chapter is kept, overlapping ones included. Only the coverage total
            // discounts the overlap.
            ordered.add(new PlannedChapter(i, chapter.title, chapter.startSec, chapter.endSec, chapter.focus, chapter.visualHint));
        }
        // Audio length is 0 when either bound is not finite or the end is not after the start, and
        // a length of 0 disables the coverage test.
        double audioLength = Double.isFinite(lectureEndSec) && Double.isFinite(lectureStartSec) && lectureEndSec > lectureStartSec
                ? lectureEndSec - lectureStartSec : 0.0;
        // Reject plans with too few chapters or too little coverage of the audio.
        if (ordered.size() < 2) return null;
        // Example: 3000 s of audio needs at least 1350 s covered. Audio shorter than 300 s only
        // needs two chapters.
        if (audioLength >= 300 && covered < audioLength * 0.45) return null;
        if (Double.isFinite(lectureEndSec) && !ordered.isEmpty()) {
            int last = ordered.size() - 1;
            PlannedChapter tail = ordered.get(last);
            // Example with a lecture end of 3000: a tail ending at 2960 (before 2975) becomes
            // 3000, while one ending at 2980 is left alone. A tail ending past the lecture end is
            // never shortened. This runs after the coverage test, so the extension never helps a
            // plan pass it.
            if (tail.endSec < lectureEndSec - 25.0) {
                ordered.set(last, new PlannedChapter(tail.index, tail.title, tail.startSec, lectureEndSec, tail.focus, tail.visualHint));
            }
        }
        // Framing strings are cleaned and stem-polished, and each defaults to empty.
        String sessionTitle = LectureBrainEngine.polishStemTypos(LectureBrainEngine.clean(root.optString("sessionTitle", "")));
        String sessionHook = LectureBrainEngine.polishStemTypos(LectureBrainEngine.clean(root.optString("sessionHook", "")));
        String prevLink = LectureBrainEngine.polishStemTypos(LectureBrainEngine.clean(root.optString("prevLink", "")));
        String nextLink = LectureBrainEngine.polishStemTypos(LectureBrainEngine.clean(root.optString("nextLink", "")));
        JSONObject overviewTable = root.optJSONObject("overviewTable");
        // A table that passes this size check is kept as returned, with no cleaning or checks on
        // its cells.
        if (overviewTable != null && (overviewTable.optJSONArray("headers") == null || overviewTable.optJSONArray("headers").length() < 2 || overviewTable.optJSONArray("rows") == null || overviewTable.optJSONArray("rows").length() < 2)) {
            overviewTable = null;
        }
        JSONArray notices = new JSONArray();
        JSONArray noticeArray = root.optJSONArray("adminNotices");
        for (int i = 0; noticeArray != null && i < noticeArray.length(); i++) {
            // optString renders non-string entries as text, and blank entries are dropped.
            String notice = LectureBrainEngine.clean(noticeArray.optString(i, ""));
            if (!notice.isEmpty()) notices.put(notice);
        }
        return new LecturePlan(english, sessionTitle, sessionHook, prevLink, nextLink, corrections, glossary, overviewTable, ordered, notices);
    }

    /**
     * Accepts the planner's timestamp shapes: raw numbers, numeric strings,
     * and clocks ({@code h:mm:ss} / {@code m:ss}). Returns {@code fallback}
     * for anything that cannot be parsed.
     */
    private static double parseTimeSeconds(Object raw, double fallback) {
        // A missing value and JSON null both give the fallback.
        if (raw == null || raw == JSONObject.NULL) return fallback;
        if (raw instanceof Number) {
            // Numbers pass through unchanged except NaN and infinities. Negative values are
            // returned as they are, and parsePlan rejects a negative start itself.
            double numeric = ((Number) raw).doubleValue();
            return Double.isFinite(numeric) ? numeric : fallback;
        }
        String text = String.valueOf(raw).trim();
        if (text.isEmpty()) return fallback;
        // Clock forms: "10:30" gives 630 and "1:02:03.5" gives 3723.5. Hours and minutes must be
        // integers, and only the last part may carry a fraction.
        if (text.contains(":")) {
            String[] parts = text.split(":");
            try {
                // A malformed part, such as "1:xx", returns the fallback at once.
                if (parts.length == 2) return Integer.parseInt(parts[0].trim()) * 60.0 + Double.parseDouble(parts[1].trim());
                if (parts.length == 3) return Integer.parseInt(parts[0].trim()) * 3600.0 + Integer.parseInt(parts[1].trim()) * 60.0 + Double.parseDouble(parts[2].trim());
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }
        // A colon string with some other number of parts reaches this plain parse, which fails and
        // returns the fallback. A string like "612.5" gives 612.5, while "NaN" and "Infinity"
        // parse but are replaced by the fallback.
        try {
            double value = Double.parseDouble(text);
            return Double.isFinite(value) ? value : fallback;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Returns copies of the given segments with the planner's ASR corrections
     * applied to their text.
     */
    static JSONArray applyAsrCorrections(JSONArray raw, List<AsrCorrection> corrections) throws JSONException {
        // A null input gives an empty array.
        JSONArray output = new JSONArray();
        if (raw == null) return output;
        for (int i = 0; i < raw.length(); i++) {
            JSONObject item = raw.optJSONObject(i);
            if (item == null) continue;
            // Each segment is copied by re-parsing its JSON text, so the caller's array keeps the
            // uncorrected text.
            JSONObject copy = new JSONObject(item.toString());
            String text = copy.optString("text", "");
            if (corrections != null && !corrections.isEmpty() && !text.isEmpty()) {
                String corrected = text;
                // Corrections apply in list order to the running result, so a later correction
                // sees the output of earlier ones. parsePlan's ordering puts the longest wrong
                // text first.
                for (AsrCorrection correction : corrections) {
                    if (correction.wrong.isEmpty()) continue;
                    // ASCII corrections are replaced as whole tokens so a short
                    // acronym never rewrites its way through unrelated words.
                    if (correction.wrong.matches("[A-Za-z0-9_+\\-./() ]+")) {
                        String pattern = "(?i)(?<![A-Za-z0-9])" + Pattern.quote(correction.wrong)
                                + "(?![A-Za-z0-9])";
                        corrected = Pattern.compile(pattern).matcher(corrected)
                                .replaceAll(Matcher.quoteReplacement(correction.right));
                    } else if (corrected.contains(correction.wrong)) {
                        // A wrong text with any character outside that ASCII set, such as Persian
                        // text, is replaced as an exact, case-sensitive substring with no boundary
                        // check.
                        corrected = corrected.replace(correction.wrong, correction.right);
                    }
                }
                // The copy's text is rewritten only when it changed, and all other fields are
                // kept.
                if (!corrected.equals(text)) copy.put("text", corrected);
            }
            output.put(copy);
        }
        return output;
    }

    /**
     * Gathers every segment whose midpoint (or start, without a valid end)
     * falls inside one planned chapter's time range, with a few seconds of
     * slack at each boundary.
     */
    static JSONArray sliceTranscriptForChapter(JSONArray patchedTranscript, PlannedChapter chapter) throws JSONException {
        JSONArray slice = new JSONArray();
        // A null transcript or chapter gives an empty slice.
        if (patchedTranscript == null || chapter == null) return slice;
        // With 8 s of slack, chapter 600–900 takes midpoints from 592 to 908. Neighbouring windows
        // therefore overlap by 16 s, and a boundary segment can land in both slices.
        double tolerance = 8.0;
        double start = chapter.startSec - tolerance;
        double end = chapter.endSec + tolerance;
        for (int i = 0; i < patchedTranscript.length(); i++) {
            JSONObject segment = patchedTranscript.optJSONObject(i);
            if (segment == null) continue;
            double segmentStart = segment.optDouble("start", -1);
            double segmentEnd = segment.optDouble("end", -1);
            // Midpoint example for chapter 600–900: segment 900–912 has midpoint 906 and is
            // included, while 905–915 has midpoint 910 and is excluded. Without a valid end, the
            // start is used. A segment whose start is −1 fits only a window reaching below zero,
            // which happens for a chapter starting at or before 7 s.
            double mid = segmentStart >= 0 && segmentEnd > segmentStart ? (segmentStart + segmentEnd) * 0.5 : segmentStart;
            // Matches are copied and keep their transcript order.
            if (mid >= start && mid <= end) slice.put(new JSONObject(segment.toString()));
        }
        return slice;
    }

    /** Formats one chapter's slice as timestamped text lines. */
    static String formatSliceText(JSONArray slice) {
        // Unlike the planner formatter, there is no cap or trimming, and a null slice gives an
        // empty string.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; slice != null && i < slice.length(); i++) {
            JSONObject item = slice.optJSONObject(i);
            if (item == null) continue;
            String text = LectureBrainEngine.clean(item.optString("text", ""));
            if (text.isEmpty()) continue;
            double start = item.optDouble("start", -1);
            double end = item.optDouble("end", -1);
            // The same prefix rule as the planner text applies: only valid positive spans get a
            // timestamp.
            if (start >= 0 && end > start) {
                builder.append('[').append(LectureBrainEngine.formatClock(start)).append('-')
                        .append(LectureBrainEngine.formatClock(end)).append("] ");
            }
            // Every line ends in a newline, so the closing tag in the chapter prompt starts on its
            // own line.
            builder.append(text).append('\n');
        }
        return builder.toString();
    }

    // ── Pass two: one prompt per chapter ──

    /**
     * Builds the prompt for writing exactly ONE chapter, with the whole
     * roadmap (every chapter's title, the current one marked) and the
     * canonical terminology injected as fixed context, followed by this
     * chapter's own transcript slice.
     */
    static String buildPlannedChapterPrompt(PlannedChapter chapter, int totalChapters, LecturePlan plan,
                                            String chapterSliceText, LessonDetails details, boolean english,
                                            boolean hasImages, String userHint) {
        // Missing details give empty strings, and the session is not used in this prompt.
        String course = details == null ? "" : LectureBrainEngine.clean(details.course);
        String field = details == null ? "" : LectureBrainEngine.clean(details.field);
        String level = details == null ? "" : LectureBrainEngine.clean(details.level);
        String lecturer = details == null ? "" : LectureBrainEngine.clean(details.lecturer);
        // SectionAudit.expectsVisuals chooses between the diagram instruction and the no-diagram
        // one, and decides whether voice-to-visual guidance is added.
        boolean visuals = SectionAudit.expectsVisuals(details);
        StringBuilder roadmap = new StringBuilder();
        // The roadmap is numbered from 1 over plan.chapters. The marker goes only on the row whose
        // position equals chapter.index, so an index outside the list marks no row.
        for (int i = 0; i < plan.chapters.size(); i++) {
            PlannedChapter item = plan.chapters.get(i);
            roadmap.append("[").append(i + 1).append("] ").append(item.title);
            if (i == chapter.index) roadmap.append(english ? "  <-- WRITE ONLY THIS CHAPTER" : "  <-- فقط این فصل را بنویس");
            roadmap.append('\n');
        }
        StringBuilder terminology = new StringBuilder();
        // Each term is shown as "fa (en)", or as whichever one is present, joined with " | ". Two
        // entries therefore give "A (B) | C", and an empty glossary leaves out the terminology
        // line.
        for (int i = 0; plan.canonicalGlossary != null && i < plan.canonicalGlossary.length(); i++) {
            JSONObject term = plan.canonicalGlossary.optJSONObject(i);
            if (term == null) continue;
            String fa = term.optString("fa", "").trim();
            String en = term.optString("en", "").trim();
            if (fa.isEmpty() && en.isEmpty()) continue;
            if (terminology.length() > 0) terminology.append(" | ");
            terminology.append(fa.isEmpty() ? en : (en.isEmpty() ? fa : fa + " (" + en + ")"));
        }
        // The english parameter, not plan.english, chooses the prompt language.
        if (english) {
            StringBuilder builder = new StringBuilder();
            // The chapter number is index + 1, and totalChapters appears only in this header.
            builder.append("You are a senior university professor writing Chapter ").append(chapter.index + 1)
                    .append(" of ").append(totalChapters).append(" of a publication-grade, 1-page-per-topic textbook handout.\n");
            builder.append("Course: ").append(course).append(" | Field: ").append(field).append(" | Level: ").append(level)
                    .append(" | Lecturer: ").append(lecturer).append("\n");
            builder.append("SESSION ROADMAP (do NOT repeat content belonging to other chapters):\n").append(roadmap);
            if (terminology.length() > 0) builder.append("CANONICAL TERMINOLOGY & SYMBOLS (use exact spelling consistently): ")
                    .append(terminology).append('\n');
            builder.append(DisciplineWriting.guidance(details, true));
            if (visuals) builder.append(VoiceDomainMatcher.voiceToVisualPromptGuidance(details, true));
            builder.append("\nASSIGNED CHAPTER TITLE: ").append(chapter.title).append('\n');
            if (!chapter.focus.isEmpty()) builder.append("CHAPTER FOCUS: ").append(chapter.focus).append('\n');
            // A visualHint of "none" in any letter case is left out, just like an empty one.
            if (!chapter.visualHint.isEmpty() && !"none".equalsIgnoreCase(chapter.visualHint)) builder.append("SUGGESTED VISUAL/TABLE: ").append(chapter.visualHint).append('\n');
            builder.append("\nTEXTBOOK QUALITY CONTRACT (1 crisp, high-density page):\n");
            // The word and block targets are instructions only, and nothing here checks the reply
            // against them.
            builder.append("1. Write direct, authoritative textbook prose (NEVER say 'The professor says/explains'). Target ~200-320 words across 5 to 8 concise structured blocks (notes[]) — NEVER bloat a chapter beyond 1 printed A4 page and NEVER repeat the same fact across prose, emphasis, exam, and summary.\n");
            builder.append("2. Return EXACTLY ONE cohesive section with title=\"").append(chapter.title).append("\". Use kind='subheading' for internal subsections; keep questions to 2-3 and keywords to 4-6.\n");
            builder.append("3. Consolidate 2+ examples, methods, cases, drugs, laws, or parameters into AT MOST ONE compact structured table using EXACT keys {\"title\":\"...\",\"headers\":[\"Col1\",\"Col2\"],\"rows\":[[\"...\",\"...\"]]} (NEVER use 'columns' instead of 'headers'!).\n");
            builder.append("   STRICT PUBLICATION-GRADE MATH & STEM RULE: Put every standalone equation in kind='formula' using PURE LaTeX/\\ce{...} with STACKED fractions \\frac{num}{den} ALWAYS (NEVER write raw ASCII slash '/' for divisions, derivatives, or ratios like a/b, d^2psi/dx^2, -hbar^2/(2m), Z^2/n^2 — ALWAYS write \\frac{a}{b}, \\frac{\\partial^2 \\psi}{\\partial x^2}, -\\frac{\\hbar^2}{2m}, \\frac{Z^2}{n^2}, \\int_{a}^{b}, \\sum_{i=1}^{n}, \\lim_{x\\to 0}, \\sqrt{...}, \\hat{H}, \\vec{F}, \\ce{...}!). Wrap all inline symbols/formulas/units in $...$, define key variables/units concisely, and repair garbled spoken STEM jargon from noisy ASR strictly from context without inventing untaught theorems.\n");
            builder.append("4. Include AT MOST ONE high-yield callout (kind='exam' or kind='example' or kind='emphasis') when genuinely supported, plus a 1-2 sentence summary (<=30 words) and ONE sharp review pair (review.q, review.a).\n");
            // The visuals branch prefers structured diagramSpecs and allows raw SVG only as a
            // fallback. The other branch asks for empty diagram arrays.
            if (visuals) {
                builder.append("5. VISUAL DIAGRAMS (STRICT NON-OVERLAP & EDITABLE PARTS): PREFER emitting AT MOST ONE structured JSON object in section.diagramSpecs[] (using the discipline types above OR universal types: pipeline, compare_panels, layer_stack, curve_plot, energy_band, scale_bar, timeline, matrix_2x2) so the app's precision vector engine draws a publication-grade, zero-overlap, part-by-part editable diagram! Only emit a custom raw SVG in section.diagrams[] if NO diagramSpec type fits — and if you do, use viewBox='0 0 680 260', palette #174E5E/#2F6B54/#B83B28/#C58A2C/#1D2433, font-family='Vazirmatn,sans-serif', direct SVG attributes only (no style=/class=), keep >=16px margin around every text label, and NEVER place any text on top of an arrow, line, or border!\n");
            } else {
                builder.append("5. Humanities/text-focused course: leave diagrams=[] and diagramSpecs=[] unless the source explicitly presents a structural hierarchy, IRAC legal rule, or chronological timeline.\n");
            }
            // The reply is told to leave transcript empty and to quote excerpts of at least 12
            // characters from the slice below.
            builder.append("6. For every audio-grounded note, put an exact short excerpt (>=12 chars) from the cleaned transcript below in quote. Return transcript=[] because the app attaches the verified transcript.\n");
            builder.append("7. Return ONLY one valid JSON Object:\n");
            // The assigned title is written into the template's section title as well as the
            // instruction above it.
            builder.append("{\"language\":\"en\",\"sections\":[{\"title\":\"").append(chapter.title).append("\",\"questions\":[\"Q1?\",\"Q2?\"],\"keywords\":[\"Term 1\",\"Term 2\"],\"review\":{\"q\":\"...?\",\"a\":\"...\"},");
            builder.append("\"notes\":[{\"kind\":\"prose|subheading|definition|example|normal|comparison|step|formula|exam|emphasis\",\"text\":\"...\",\"quote\":\"...\"}],");
            builder.append("\"tables\":[{\"title\":\"...\",\"headers\":[\"Col 1\",\"Col 2\"],\"rows\":[[\"...\",\"...\"]]}],\"diagrams\":[],\"diagramSpecs\":[],\"summary\":\"...\"}],\"transcript\":[],\"selfQuiz\":[{\"q\":\"...?\",\"a\":\"...\"}],\"references\":[],\"glossary\":[]}\n");
            // When images are attached, the reply is asked to use them and record their 1-based
            // imageNumbers.
            if (hasImages) builder.append("Integrate legible content from attached board photos and record their 1-based imageNumbers.\n");
            if (userHint != null && !userHint.trim().isEmpty()) builder.append("Student hint: ").append(LectureBrainEngine.clean(userHint)).append('\n');
            // The slice text goes last, inside chapter_transcript tags.
            builder.append("\n<chapter_transcript>\n").append(chapterSliceText).append("</chapter_transcript>");
            return builder.toString();
        } else {
            StringBuilder builder = new StringBuilder();
            // The Persian branch builds the same parts but skips empty detail fields. It also asks
            // for a single selfQuiz question and an empty glossary.
            builder.append("تو استاد تمام دانشگاه و نویسنده ارشد کتاب درسی مرجع هستی و الان فصل ").append(chapter.index + 1).append(" از ").append(totalChapters).append(" یک جزوه تک صفحه ای و تراز اول چاپی را می نویسی.\n");
            builder.append("مشخصات درس: درس=").append(course);
            if (!field.isEmpty()) builder.append(" | رشته=").append(field);
            if (!level.isEmpty()) builder.append(" | مقطع=").append(level);
            if (!lecturer.isEmpty()) builder.append(" | استاد=").append(lecturer);
            builder.append("\nنقشه کل فصل های این جلسه (مطالب فصل های دیگر را تکرار نکن):\n").append(roadmap);
            if (terminology.length() > 0) builder.append("واژگان و نمادگذاری واحد کل جلسه (دقیقا همین املا و نمادها را رعایت کن): ").append(terminology).append('\n');
            builder.append(DisciplineWriting.guidance(details, false));
            if (visuals) builder.append(VoiceDomainMatcher.voiceToVisualPromptGuidance(details, false));
            builder.append("\nعنوان اختصاصی این فصل: ").append(chapter.title).append('\n');
            if (!chapter.focus.isEmpty()) builder.append("محور محتوایی فصل: ").append(chapter.focus).append('\n');
            if (!chapter.visualHint.isEmpty() && !"none".equalsIgnoreCase(chapter.visualHint)) builder.append("پیشنهاد جدول یا شکل علمی: ").append(chapter.visualHint).append('\n');
            builder.append("\nاستاندارد چاپی جزوه ۱ صفحه ای (برای همه رشته های دانشگاهی):\n");
            builder.append("1. نثر مستقیم و فشرده کتاب درسی (هرگز ننویس «استاد می گوید/اشاره می کند»). چگالی علمی بالا و کنترل طول سختگیرانه: دقیقا ۵ تا ۸ بلوک منظم و حدود ۲۰۰ تا ۳۲۰ کلمه نثر مفید تا این فصل در ۱ صفحه A4 جا شود (هرگز یک نکته را در prose و emphasis و exam و summary تکرار نکن!).\n");
            builder.append("2. دقیقا یک بخش منسجم با عنوان «").append(chapter.title).append("» بساز، زیربخش ها را با kind=\"subheading\" جدا کن، questions را ۲ تا ۳ پرسش و keywords را ۴ تا ۶ اصطلاح نگه دار.\n");
            builder.append("3. هرگاه ۲ یا چند مثال، روش، دارو، قانون، پارامتر یا مورد مشابه تدریس شده، همه را در حداکثر ۱ جدول مقایسه ای تمیز در tables با کلیدهای دقیق {\"title\":\"...\",\"headers\":[\"ستون ۱\",\"ستون ۲\"],\"rows\":[[\"...\",\"...\"]]} بیاور (هرگز به جای headers از کلید columns استفاده نکن!).\n");
            builder.append("   قانون سختگیرانه فرمول و نماد علمی (مخصوص دروس سنگین و پر فرمول): تمام معادلات مستقل را در kind=\"formula\" با LaTeX/\\ce{...} خالص و کسرهای واقعی \\frac{صورت}{مخرج} بنویس (هرگز در فرمول از خط مورب ساده / مثل a/b، d^2psi/dx^2، -hbar^2/(2m) یا Z^2/n^2 استفاده نکن؛ همیشه \\frac{...}{...}، \\frac{\\partial^2 \\psi}{\\partial x^2}، \\int_{a}^{b}، \\sum_{i=1}^{n}، \\lim_{x\\to 0}، \\sqrt{...}، \\hat{H}، \\vec{F} و \\ce{...} بنویس!). همه نمادها و فرمول های داخل متن فارسی را در $...$ بگذار، متغیرها و یکاهای کلیدی را کوتاه تعریف کن، و لغزش های آوایی گفتار شلوغ را بدون افزودن قضیه نگفته به املای دقیق علمی رشته اصلاح کن.\n");
            builder.append("4. حداکثر یک کادر تاکیدی/امتحانی (exam یا emphasis یا example) بساز فقط اگر واقعا نکته جدیدی دارد، یک خلاصه بسیار کوتاه ۱ تا ۲ جمله ای (حداکثر ۳۰ کلمه) در summary و یک پرسش مرور دقیق (review با کلیدهای q و a) در پایان فصل قرار بده.\n");
            if (visuals) {
                builder.append("5. شکل علمی دقیق بدون همپوشانی و قابل ویرایش جز به جز: اولویت مطلق با ثبت حداکثر ۱ مشخصات ساخت یافته در section.diagramSpecs[] (از قالب های تخصصی رشته در بالا یا قالب های عمومی pipeline، compare_panels، layer_stack، curve_plot، energy_band، scale_bar، timeline، matrix_2x2) است تا موتور بردارنگار اپ شکل کتاب درسی، دقیق، بدون برخورد متن با خط و قابل تفکیک در ویرایشگر رسم کند! فقط اگر هیچ قالب diagramSpecs متناسب نبود، حداکثر یک SVG بردارنگار تمیز در section.diagrams[] با viewBox='0 0 680 260' و پالت #174E5E/#2F6B54/#B83B28/#C58A2C/#1D2433 و فونت Vazirmatn,sans-serif (فقط ویژگی های مستقیم SVG بدون style= یا class=) بساز و مطلقا هیچ متنی را روی خطی، فلش یا لبه شکل قرار نده (حداقل ۱۶ پیکسل فاصله ایمن).\n");
            } else {
                builder.append("5. این درس ماهیت متنی/علوم انسانی دارد؛ diagrams را خالی [] بگذار (و diagramSpecs را نیز خالی نگه دار) مگر آنکه منبع صریحا یک سلسله مراتب، قاعده حقوقی IRAC یا خط زمانی مشخص داشته باشد.\n");
            }
            builder.append("6. برای هر نکته مبتنی بر گفتار، یک عبارت عینی کوتاه (حداقل ۱۲ کاراکتر) از متن فصل زیر را در فیلد quote بگذار. آرایه transcript را خالی [] برگردان چون اپ متن تاییدشده را متصل می کند. در selfQuiz فقط ۱ پرسش امتحانی ناب از همین فصل بگذار و glossary را خالی [] بگذار (واژه نامه واحد کل جلسه قبلا ثبت شده است). مطلقا هیچ نیم فاصله (ZWNJ) و خط تیره کشیده ننویس.\n");
            builder.append("7. فقط یک JSON Object معتبر (بدون ```) با این ساختار برگردان:\n");
            builder.append("{\"language\":\"fa\",\"sections\":[{\"title\":\"").append(chapter.title).append("\",\"questions\":[\"پرسش کلیدی ۱؟\",\"پرسش کلیدی ۲؟\"],\"keywords\":[\"اصطلاح ۱\",\"اصطلاح ۲\"],\"review\":{\"q\":\"پرسش مرور؟\",\"a\":\"پاسخ کوتاه و دقیق\"},");
            builder.append("\"notes\":[{\"kind\":\"prose|subheading|definition|example|normal|comparison|step|formula|exam|emphasis\",\"text\":\"...\",\"quote\":\"...\"}],");
            builder.append("\"tables\":[{\"title\":\"عنوان جدول\",\"headers\":[\"ستون ۱\",\"ستون ۲\"],\"rows\":[[\"...\",\"...\"]]}],\"diagrams\":[],\"diagramSpecs\":[],\"summary\":\"خلاصه کوتاه ۱ تا ۲ جمله ای\"}],\"transcript\":[],\"selfQuiz\":[{\"q\":\"پرسش امتحانی؟\",\"a\":\"پاسخ تشریحی کوتاه\"}],\"references\":[],\"glossary\":[]}\n");
            if (hasImages) builder.append("محتوای خوانای عکس های تخته پیوست را هم یکپارچه کن و شماره ۱-مبنای آن ها را در imageNumbers بگذار.\n");
            if (userHint != null && !userHint.trim().isEmpty()) builder.append("راهنمای دانشجو: ").append(LectureBrainEngine.clean(userHint)).append('\n');
            // As in the English branch, the slice closes the prompt inside the same tags.
            builder.append("\n<chapter_transcript>\n").append(chapterSliceText).append("</chapter_transcript>");
            return builder.toString();
        }
    }
}
