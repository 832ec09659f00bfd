/*
 * Reads a bundled JSON corpus of sample lab reports once, caches it, and serves three uses from
 * it. Filtered listing by discipline and search text, scored matching of the best exemplars for a
 * topic, and conversion of one corpus entry into a report JSON object with sections, tables, a
 * plot and diagram specs. Every public method goes through load, so all of them share the cached
 * corpus. The private helpers normalize, tokenize and joinArr keep text comparison and list
 * joining consistent between matching and report building.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LabReportCorpusEngine {

    /**
     * Holds the parsed corpus after the first successful or failed load. It is volatile so the
     * unlocked fast-path read in load sees a fully assigned object published by another thread.
     */
    private static volatile JSONObject cachedCorpus;

    private LabReportCorpusEngine() {
    }

    /**
     * Uses double-checked locking: the unlocked check serves every call after the first without
     * synchronization, and the second check inside the lock stops two racing threads from both
     * reading the asset. A null context returns a fresh empty object without caching it, so a
     * later call that has a context can still load. Any read or parse failure caches an empty
     * object, so later calls return that empty corpus and never retry the read.
     */
    static JSONObject load(Context context) {
        if (cachedCorpus != null) {
            return cachedCorpus;
        }
        if (context == null) {
            return new JSONObject();
        }
        synchronized (LabReportCorpusEngine.class) {
            if (cachedCorpus != null) {
                return cachedCorpus;
            }
            try (InputStream raw = context.getAssets().open("lab-report-corpus.json");
                 ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[8192];
                int read;
                // The loop stops when read returns -1 at end of stream. The whole file is buffered
                // before decoding so UTF-8 multi-byte characters are never split across chunks.
                while ((read = raw.read(chunk)) > 0) {
                    buffer.write(chunk, 0, read);
                }
                cachedCorpus = new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
                return cachedCorpus;
            } catch (Exception ignored) {
                cachedCorpus = new JSONObject();
                return cachedCorpus;
            }
        }
    }

    /**
     * Returns 0 when the corpus has no "entries" array, including the empty corpus cached after a
     * failed load.
     */
    static int totalCount(Context context) {
        JSONArray entries = load(context).optJSONArray("entries");
        return entries == null ? 0 : entries.length();
    }

    static int sourceReportCount(Context context) {
        // totalCount is evaluated on every call as the default argument, even when
        // "sourceReportCount" is present.
        return load(context).optInt("sourceReportCount", totalCount(context));
    }

    /**
     * Returns entries in corpus order, filtered by discipline and by search text. A null, blank or
     * "all" mode keeps every discipline. A non-empty query keeps only entries whose normalized
     * title, course and keywords contain every query token of two or more characters.
     */
    static List<JSONObject> entries(Context context, String mode, String query) {
        List<JSONObject> result = new ArrayList<>();
        JSONArray entries = load(context).optJSONArray("entries");
        if (entries == null) {
            return result;
        }
        String q = normalize(query);
        // Mode is trimmed and lower-cased so it compares exactly with the lower-cased "discipline"
        // field.
        String targetMode = mode == null ? "" : mode.trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry == null) {
                continue;
            }
            String entryMode = entry.optString("discipline", "").toLowerCase(Locale.ROOT);
            if (!targetMode.isEmpty() && !"all".equals(targetMode) && !targetMode.equals(entryMode)) {
                continue;
            }
            if (!q.isEmpty()) {
                // Title, course and keywords are joined with spaces into one normalized string, so
                // a token may match inside any field. Because contains is a substring test, a
                // token can also match across the space between two fields.
                String haystack = normalize(entry.optString("title", "") + " "
                    + entry.optString("course", "") + " "
                    + joinArr(entry.optJSONArray("keywords"), " "));
                boolean matched = true;
                for (String token : q.split("\\s+")) {
                    // Single-character tokens are ignored. For the query "a pH test", "a" is
                    // skipped and only "ph" and "test" must appear. A query made only of single
                    // characters keeps every entry that passes the mode filter.
                    if (token.length() < 2) {
                        continue;
                    }
                    if (!haystack.contains(token)) {
                        matched = false;
                        break;
                    }
                }
                if (!matched) {
                    continue;
                }
            }
            result.add(entry);
        }
        return result;
    }

    /**
     * Scores every entry against tokens taken from topic, discipline and the first 280 characters
     * of objective, then returns up to limit entries sorted by descending score. A limit of zero
     * or less returns an empty list.
     */
    static List<JSONObject> matchTopExemplars(Context context, String topic, String discipline,
            String objective, String mode, int limit) {
        JSONArray entries = load(context).optJSONArray("entries");
        if (entries == null || entries.length() == 0) {
            return Collections.emptyList();
        }
        // A null topic or discipline is concatenated as the text "null". Capping objective at 280
        // characters bounds how many tokens a long objective can contribute.
        String haystack = topic + " " + discipline + " " + (objective == null ? "" : objective.substring(0, Math.min(280, objective.length())));
        Set<String> tokens = tokenize(haystack);
        String targetMode = mode == null ? "" : mode.trim().toLowerCase(Locale.ROOT);
        List<Scored> scored = new ArrayList<>();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry == null) {
                continue;
            }
            double score = 0.0;
            String entryMode = entry.optString("discipline", "").toLowerCase(Locale.ROOT);
            // A discipline match adds 2.2. Unlike entries(), "all" gets no special treatment here;
            // it only scores if an entry's discipline is literally "all".
            if (!targetMode.isEmpty() && targetMode.equals(entryMode)) {
                score += 2.2;
            }
            String entryTitle = normalize(entry.optString("title", ""));
            String entryCourse = normalize(entry.optString("course", ""));
            // Keywords are kept as a set of whole normalized strings, so a keyword scores only on
            // an exact match with a token. Title and course score on substring containment.
            Set<String> entryKeywords = new HashSet<>();
            JSONArray keywords = entry.optJSONArray("keywords");
            if (keywords != null) {
                for (int k = 0; k < keywords.length(); k++) {
                    entryKeywords.add(normalize(keywords.optString(k, "")));
                }
            }
            // Each token scores at most once per entry, taking the first of title (4.5), exact
            // keyword (3.0) or course (1.8). With a matching discipline and one title hit, the
            // score is 2.2 + 4.5 = 6.7.
            for (String token : tokens) {
                if (entryTitle.contains(token)) {
                    score += 4.5;
                } else if (entryKeywords.contains(token)) {
                    score += 3.0;
                } else if (entryCourse.contains(token)) {
                    score += 1.8;
                }
            }
            // The 3.0 cut-off drops entries that match only on discipline (2.2) or only on one
            // course token (1.8). Discipline plus one course token, 2.2 + 1.8 = 4.0, passes.
            if (score >= 3.0) {
                scored.add(new Scored(entry, score));
            }
        }
        // Collections.sort is stable, so entries with equal scores keep their corpus order.
        Collections.sort(scored, Comparator.comparingDouble((Scored value) -> value.score).reversed());
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < Math.min(limit, scored.size()); i++) {
            out.add(scored.get(i).entry);
        }
        return out;
    }

    /**
     * Builds prompt text from the top two matches, or returns an empty string when nothing scores
     * at least 3.0. Each match produces a numbered title line followed by optional indented lines.
     * A line is written only when its source array joins to a non-empty string.
     */
    static String buildPromptExemplarBlock(Context context, String topic, String discipline,
            String objective, String mode) {
        List<JSONObject> matches = matchTopExemplars(context, topic, discipline, objective, mode, 2);
        if (matches.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // The leading blank lines let the caller append this block directly to existing prompt
        // text.
        sb.append("\n\nالگوهای مرجع واقعی دانشگاهی از بانک گزارش کارهای ایرانی (برای دقت علمی، ساختار واقعی، وسایل و سرفصل ها الهام بگیر ولی داده های خام کاربر را هرگز جعل نکن):\n");
        for (int i = 0; i < matches.size(); i++) {
            JSONObject entry = matches.get(i);
            sb.append("[").append(i + 1).append("] ")
                    .append(entry.optString("title", ""))
                    .append(" (").append(entry.optString("course", "")).append(")\n");
            String headings = joinArr(entry.optJSONArray("headings"), " | ");
            if (!headings.isEmpty()) {
                sb.append("  سرفصل های رایج: ").append(headings).append('\n');
            }
            String objLine = entry.optString("objective", "").trim();
            if (!objLine.isEmpty()) {
                sb.append("  هدف نمونه: ").append(objLine).append('\n');
            }
            String equipment = joinArr(entry.optJSONArray("equipment"), "، ");
            if (!equipment.isEmpty()) {
                sb.append("  وسایل و مواد واقعی: ").append(equipment).append('\n');
            }
            String formulas = joinArr(entry.optJSONArray("formulas"), " ; ");
            if (!formulas.isEmpty()) {
                sb.append("  معادلات/واکنش ها: ").append(formulas).append('\n');
            }
            JSONArray tableHeaders = entry.optJSONArray("tableHeaders");
            // Only the first header group is used. The line is skipped when the first element of
            // "tableHeaders" is not itself an array.
            if (tableHeaders != null && tableHeaders.length() > 0 && tableHeaders.optJSONArray(0) != null) {
                sb.append("  ستون های جدول استاندارد: ")
                        .append(joinArr(tableHeaders.optJSONArray(0), " | "))
                        .append('\n');
            }
            String safety = joinArr(entry.optJSONArray("safety"), " | ");
            if (!safety.isEmpty()) {
                sb.append("  نکات ایمنی: ").append(safety).append('\n');
            }
            String questions = joinArr(entry.optJSONArray("questions"), " | ");
            if (!questions.isEmpty()) {
                sb.append("  نمونه پرسش های متداول استاد: ").append(questions).append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * Builds a complete report object from one corpus entry plus the user's cover details. A null
     * entry yields an empty object. A JSONException ends building early and returns the keys put
     * so far, which the caller gets silently. Sections are added in a fixed order: objective,
     * theory, equipment, procedure, data, discussion. Equipment and procedure are optional, and
     * the data section appears only when there is user data or a header template.
     */
    static JSONObject buildReportFromCorpusEntry(JSONObject entry, String labNumber, String university,
            String campus, String studentName, String instructorName, String performDate, String submitDate,
            String quickSeriesText) {
        JSONObject report = new JSONObject();
        if (entry == null) {
            return report;
        }
        try {
            String title = entry.optString("title", "گزارش کار آزمایشگاه");
            String course = entry.optString("course", "آزمایشگاه دانشگاهی");
            String mode = entry.optString("discipline", "chemistry");
            boolean internship = "internship".equals(mode);
            // Discipline is remapped for the report: "internship" becomes "research", "medical"
            // becomes "biomed", and any other value passes through unchanged.
            report.put("mode", "internship".equals(mode) ? "research" : ("medical".equals(mode) ? "biomed" : mode));
            // A blank lab number is replaced by a fixed label chosen by whether the entry is an
            // internship.
            report.put("expNumber", labNumber == null || labNumber.trim().isEmpty() ? (internship ? "گزارش کارآموزی" : "آزمایش تخصصی") : labNumber.trim());
            report.put("title", title);
            report.put("course", course);
            // Null cover fields become empty strings so every cover key is always present.
            report.put("university", university == null ? "" : university.trim());
            report.put("faculty", campus == null ? "" : campus.trim());
            report.put("students", studentName == null ? "" : studentName.trim());
            report.put("professor", instructorName == null ? "" : instructorName.trim());
            report.put("performDate", performDate == null ? "" : performDate.trim());
            report.put("submitDate", submitDate == null ? "" : submitDate.trim());
            report.put("abstract", buildAbstract(entry, internship));

            JSONArray sections = new JSONArray();
            String objective = entry.optString("objective", "").trim();
            if (objective.isEmpty()) {
                objective = internship
                        ? "آشنایی عملی با فرآیندهای تخصصی محیط کار، به کارگیری دانش دانشگاهی در پروژه واقعی و مستندسازی استاندارد تجربیات دوره کارآموزی."
                        : "بررسی تجربی مفاهیم پایه در "
                        + title
                        + "، ثبت دقیق داده های آزمایشگاهی، تحلیل عددی و ارزیابی منابع خطا.";
            }
            sections.put(new JSONObject()
                    .put("heading", internship ? "۱. مقدمه و هدف دوره کارآموزی" : "۱. هدف آزمایش")
                    .put("paragraphs", new JSONArray().put(objective)));

            String theory = entry.optString("theory", "").trim();
            JSONArray theoryParagraphs = new JSONArray();
            if (!theory.isEmpty()) {
                theoryParagraphs.put(theory);
            } else {
                theoryParagraphs.put("در این بخش چارچوب نظری، قوانین حاکم و روابط پایه مرتبط با «"
                        + title
                        + "» طبق استاندارد دروس دانشگاهی ارائه می شود.");
            }
            JSONObject theorySection = new JSONObject()
                    .put("heading", internship ? "۲. معرفی سازمان و مبانی تخصصی" : "۲. مبانی نظری و روابط پایه")
                    .put("paragraphs", theoryParagraphs);
            // Formulas are attached to the theory section as "equations" only when non-empty. The
            // corpus array is put directly rather than rebuilt.
            JSONArray formulas = entry.optJSONArray("formulas");
            if (formulas != null && formulas.length() > 0) {
                theorySection.put("equations", formulas);
            }
            sections.put(theorySection);

            JSONArray equipment = entry.optJSONArray("equipment");
            if (equipment != null && equipment.length() > 0) {
                JSONArray rows = new JSONArray();
                // Row numbers come from the source index, so blank items leave gaps. Equipment
                // ["a", "", "b"] produces rows numbered 1 and 3.
                for (int i = 0; i < equipment.length(); i++) {
                    String item = equipment.optString(i, "").trim();
                    if (!item.isEmpty()) {
                        rows.put(new JSONArray()
                                .put(String.valueOf(i + 1))
                                .put(item)
                                .put(internship ? "کاربردی در محیط پروژه" : "استاندارد آزمایشگاهی")
                                .put(internship ? "مورد استفاده در دوره" : "ثبت دقت ابزار پیش از شروع"));
                    }
                }
                // If every equipment item is blank, the whole equipment section is omitted.
                if (rows.length() > 0) {
                    sections.put(new JSONObject()
                            .put("heading", internship ? "۳. ابزارها، نرم افزارها و زیرساخت های مورد استفاده" : "۳. وسایل، تجهیزات و مواد مورد نیاز")
                            .put("tables", new JSONArray().put(new JSONObject()
                                    .put("title", internship ? "فهرست ابزارها و تجهیزات دوره" : "فهرست تجهیزات و مواد آزمایش")
                                    .put("headers", new JSONArray()
                                            .put("ردیف")
                                            .put("نام وسیله / ماده")
                                            .put("مشخصه / خلوص")
                                            .put("توضیحات"))
                                    .put("rows", rows))));
                }
            }

            JSONArray procedure = entry.optJSONArray("procedure");
            if (procedure != null && procedure.length() > 0) {
                sections.put(new JSONObject()
                        .put("heading", internship ? "۴. شرح فعالیت ها و مراحل اجرای پروژه" : "۴. شرح روش کار و مراحل انجام آزمایش")
                        .put("bullets", procedure));
            }

            // User-entered numbers take priority over the entry's table template. At least two
            // points are needed to build the data table and a scatter plot flagged for linear
            // fitting.
            JSONObject series = LabReportBuilder.parseQuickNumericSeries(quickSeriesText);
            if (series != null && series.optInt("count", 0) >= 2) {
                JSONArray x = series.optJSONArray("x");
                JSONArray y = series.optJSONArray("y");
                JSONArray yErr = series.optJSONArray("yErr");
                JSONArray tableRows = new JSONArray();
                for (int i = 0; i < x.length(); i++) {
                    // Values use four significant digits in the US locale, so decimals always use
                    // a dot. For example, 3.14159 becomes "3.142".
                    JSONArray row = new JSONArray()
                            .put(String.valueOf(i + 1))
                            .put(String.format(Locale.US, "%.4g", x.optDouble(i)))
                            .put(String.format(Locale.US, "%.4g", y.optDouble(i)));
                    // Error cells use three significant digits, so 0.05 becomes "± 0.0500". Only
                    // rows with a matching yErr index get an error cell, while the header gains
                    // its error column whenever yErr is non-empty.
                    if (yErr != null && i < yErr.length()) {
                        row.put("± " + String.format(Locale.US, "%.3g", yErr.optDouble(i)));
                    }
                    tableRows.put(row);
                }
                JSONArray headers = new JSONArray()
                        .put("ردیف")
                        .put("متغیر مستقل (X)")
                        .put("متغیر وابسته (Y)");
                if (yErr != null && yErr.length() > 0) {
                    headers.put("عدم قطعیت (ΔY)");
                }
                sections.put(new JSONObject()
                        .put("heading", "۵. جدول داده های اندازه گیری شده و تحلیل آماری")
                        .put("paragraphs", new JSONArray().put("داده های خام ثبت شده توسط کاربر در جدول زیر سازمان دهی شده و برازش خطی حداقل مربعات به همراه ضریب همبستگی (R²) محاسبه گردید."))
                        .put("tables", new JSONArray().put(new JSONObject()
                                .put("title", "نتایج ثبت شده اندازه گیری")
                                .put("headers", headers)
                                .put("rows", tableRows))));
                JSONObject plot = new JSONObject()
                        .put("title", "نمودار تحلیل داده های " + title)
                        .put("type", "scatter")
                        .put("xLabel", "متغیر مستقل (X)")
                        .put("yLabel", "متغیر وابسته (Y)")
                        .put("x", x)
                        .put("y", y)
                        .put("linearFit", true);
                if (yErr != null && yErr.length() > 0) {
                    plot.put("yErr", yErr);
                }
                // The same plot object is stored both as "plot" and as the single element of
                // "plots".
                report.put("plot", plot);
                report.put("plots", new JSONArray().put(plot));
            } else {
                // Without enough user data, the entry's first header group becomes a table of
                // three placeholder rows. The first cell of each row is labelled with the test
                // number and the other cells are fill-in markers.
                JSONArray tableHeaderGroup = entry.optJSONArray("tableHeaders");
                if (tableHeaderGroup != null && tableHeaderGroup.length() > 0 && tableHeaderGroup.optJSONArray(0) != null) {
                    JSONArray baseHeaders = tableHeaderGroup.optJSONArray(0);
                    JSONArray templateRows = new JSONArray();
                    for (int row = 1; row <= 3; row++) {
                        JSONArray cells = new JSONArray();
                        for (int col = 0; col < baseHeaders.length(); col++) {
                            cells.put(col == 0 ? "آزمون " + row : "— (تکمیل با داده آزمایش)");
                        }
                        templateRows.put(cells);
                    }
                    sections.put(new JSONObject()
                            .put("heading", internship ? "۵. جدول گزارش پیشرفت و نتایج" : "۵. جدول ثبت داده ها و مشاهدات")
                            .put("tables", new JSONArray().put(new JSONObject()
                                    .put("title", "جدول استاندارد ثبت نتایج")
                                    .put("headers", baseHeaders)
                                    .put("rows", templateRows))));
                }
            }

            JSONArray errors = entry.optJSONArray("errors");
            JSONArray errorBullets = new JSONArray();
            // Entry-supplied error notes replace the three generic ones entirely rather than being
            // added to them.
            if (errors != null && errors.length() > 0) {
                for (int i = 0; i < errors.length(); i++) {
                    errorBullets.put(errors.optString(i));
                }
            } else {
                errorBullets.put("خطای سیستماتیک ناشی از کالیبراسیون ابزار و دقت خوانش مدرج دستگاه ها.");
                errorBullets.put("خطای تصادفی محیطی شامل نوسان دما، رطوبت یا زمان سنجی دستی.");
                errorBullets.put("پیشنهاد بهبود: تکرار حداقل ۳ بار برای هر نقطه و محاسبه انحراف معیار و خطای استاندارد میانگین.");
            }
            sections.put(new JSONObject()
                    .put("heading", internship ? "۶. چالش ها، پیشنهادات و جمع بندی" : "۶. بحث، تحلیل منابع خطا و نتیجه گیری")
                    .put("bullets", errorBullets));
            report.put("sections", sections);

            // Default safety notes are added only for chemistry. Other disciplines without corpus
            // safety notes get no "safetyNotes" key.
            JSONArray safety = entry.optJSONArray("safety");
            if (safety != null && safety.length() > 0) {
                report.put("safetyNotes", safety);
            } else if ("chemistry".equals(mode)) {
                report.put("safetyNotes", new JSONArray()
                        .put("استفاده الزامی از روپوش آزمایشگاهی، عینک ایمنی و دستکش نیتریل در تمام مراحل کار.")
                        .put("انجام واکنش های با بخار اسیدی یا حلال های آلی فرار صرفاً زیر هود آزمایشگاهی."));
            }

            // Each corpus question is paired with the same fixed generic answer.
            JSONArray questions = entry.optJSONArray("questions");
            if (questions != null && questions.length() > 0) {
                JSONArray qa = new JSONArray();
                for (int i = 0; i < questions.length(); i++) {
                    qa.put(new JSONObject()
                            .put("question", questions.optString(i))
                            .put("answer", "بر اساس مبانی نظری و داده های ثبت شده در بخش تحلیل نتایج، این پدیده به طور مستقیم از رابطه پایه و شرایط آزمایش قابل استنتاج است."));
                }
                report.put("questions", qa);
            }

            // Exactly one pipeline diagram spec is always produced: specific steps for chemistry
            // and physics, and a general framework for every other discipline.
            JSONArray diagramSpecs = new JSONArray();
            if ("chemistry".equals(mode)) {
                diagramSpecs.put(new JSONObject()
                        .put("engine", "schematic")
                        .put("kind", "pipeline")
                        .put("title", "شماتیک مراحل آزمایش " + title)
                        .put("steps", new JSONArray()
                                .put("آماده سازی نمونه و معرف")
                                .put("انجام واکنش / جداسازی")
                                .put("اندازه گیری و ثبت داده")
                                .put("محاسبه بازدهی و تحلیل خطا")));
            } else if ("physics".equals(mode)) {
                diagramSpecs.put(new JSONObject()
                        .put("engine", "schematic")
                        .put("kind", "pipeline")
                        .put("title", "روند چیدمان و اندازه گیری " + title)
                        .put("steps", new JSONArray()
                                .put("تنظیم و صفر کردن ابزار")
                                .put("ثبت چندباره داده خام")
                                .put("برازش خطی و محاسبه شیب")
                                .put("گزارش نتیجه با عدم قطعیت")));
            } else {
                diagramSpecs.put(new JSONObject()
                        .put("engine", "schematic")
                        .put("kind", "pipeline")
                        .put("title", "چارچوب اجرایی " + title)
                        .put("steps", new JSONArray()
                                .put("شناخت نیاز و مبانی")
                                .put("طراحی و پیاده سازی")
                                .put("آزمون و ارزیابی نتایج")
                                .put("مستندسازی و پیشنهادات")));
            }
            report.put("diagramSpecs", diagramSpecs);
            report.put("references", new JSONArray()
                    .put("دستورکار رسمی " + course + " — دانشگاه های سراسری ایران")
                    .put("الگوی استاندارد بانک گزارش کارهای دانشگاهی «جزوه شو»"));
        } catch (JSONException ignored) {
        }
        return report;
    }

    /**
     * Uses the entry's objective as the abstract only when it is longer than 35 characters.
     * Otherwise it returns a fixed sentence, chosen by internship, that embeds the title.
     */
    private static String buildAbstract(JSONObject entry, boolean internship) {
        String title = entry.optString("title", "");
        String objective = entry.optString("objective", "").trim();
        if (!objective.isEmpty() && objective.length() > 35) {
            return objective;
        }
        if (internship) {
            return "این گزارش کارآموزی به مستندسازی دقیق محیط کار، فرآیندهای اجرایی، مهارت های کسب شده و تحلیل فنی چالش ها در موضوع «" + title + "» می پردازد.";
        }
        return "در این گزارش کار دانشگاهی، اصول نظری، تجهیزات و روش اجرای «" + title + "» به همراه جدول داده ها، تحلیل خطا و پاسخ پرسش های علمی ارائه شده است.";
    }

    /**
     * Maps the Arabic yeh and kaf to their Persian forms and turns zero-width non-joiners into
     * spaces. Text typed with either keyboard layout then compares equal. It then lower-cases and
     * collapses whitespace runs into single spaces. Null becomes an empty string.
     */
    private static String normalize(String value) {
        if (value == null) {
            return "";
        }
        return value.replace('ي', 'ی').replace('ك', 'ک').replace('\u200c', ' ')
                .toLowerCase(Locale.ROOT).replaceAll("\\s+", " ").trim();
    }

    private static Set<String> tokenize(String value) {
        Set<String> tokens = new HashSet<>();
        // Splits on every run of characters that are neither letters nor digits, so punctuation
        // and hyphens separate tokens. Tokens shorter than three characters are dropped, as are
        // three generic words that appear in almost every title and would otherwise inflate every
        // score.
        for (String token : normalize(value).split("[^\\p{L}\\p{N}]+")) {
            if (token.length() >= 3 && !token.equals("آزمایش")
                    && !token.equals("آزمایشگاه") && !token.equals("گزارش")) {
                tokens.add(token);
            }
        }
        return tokens;
    }

    /**
     * Trims each element and skips blank ones, so the separator never appears twice in a row or at
     * either end. A null or empty array gives an empty string, which callers use to decide whether
     * to emit a line.
     */
    private static String joinArr(JSONArray array, String separator) {
        if (array == null || array.length() == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length(); i++) {
            String value = array.optString(i, "").trim();
            if (value.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(value);
        }
        return sb.toString();
    }

    /**
     * Pairs an entry with its score so scores can be sorted without changing the JSON entries
     * themselves.
     */
    private static final class Scored {
        final JSONObject entry;
        final double score;

        Scored(JSONObject entry, double score) {
            this.entry = entry;
            this.score = score;
        }
    }
}
