/*
 * Turns a professor's PDF into an exam-night study package and then renders that package. The
 * first step builds a prompt in English or Persian that asks a model for one JSON document. The
 * model's reply goes to normalizeRescueJson, which repairs and fills in that document. An optional
 * audit round uses buildAuditPrompt, and mergeAuditedRescue combines the reply with the draft. The
 * normalized package then feeds independent renderers: a landscape mind-map page with an inline
 * SVG, a formula and summary handout, a printable practice exam with an answer key, and a
 * self-contained interactive quiz and flashcard page. Every renderer reads the same keys (title,
 * notes.sections, mindMap, formulaSheet, examTraps, workedExamples, rapidChecklist, exam.mcq,
 * exam.descriptive) and skips any that are absent.
 */
package ir.jalderex.cornellnotes;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless utility holder: every method is static and the private constructor prevents instances.
 * The only shared state is the two constant colour palettes.
 */
final class ExamRescueBuilder {
    /**
     * Stroke and pill colours for mind-map branches, picked by branch index modulo the array
     * length. With six entries and at most six branches, each branch gets a distinct colour.
     */
    private static final String[] BRANCH_COLORS = { "#0F766E", "#1D4ED8", "#B45309", "#7C3AED", "#BE123C", "#0369A1" };
    /**
     * Light fills for leaf boxes, indexed the same way as BRANCH_COLORS. Keeping both arrays the
     * same length keeps each tint paired with its matching stroke colour.
     */
    private static final String[] BRANCH_TINTS = { "#F0FDFA", "#EFF6FF", "#FFFBEB", "#F5F3FF", "#FFF1F2", "#F0F9FF" };

    private ExamRescueBuilder() {
    }

    /**
     * Returns the model prompt that asks for the whole package as JSON. The English branch is one
     * concatenated string, and clean(courseTitle) yields an empty title when courseTitle is null.
     * Only the Persian branch also requests the examTraps, workedExamples and rapidChecklist
     * arrays and the points field on descriptive questions. The renderers in this class read those
     * fields and skip them when absent.
     */
    static String buildPdfRescuePrompt(String courseTitle, String focusHint, boolean english) {
        if (english) {
            return "You are a university exam-prep strategist and psychometric question designer. Analyze the attached professor PDF/slides for '"
                    + clean(courseTitle) + "' completely.\n"
                    + "Build a comprehensive Exam-Night Rescue Package JSON containing: structured Cornell handout notes, a 1-page Mind Map, a Formula Sheet, and a Final Practice Exam (8 Bloom-calibrated 4-choice MCQs + 4 descriptive questions).\n"
                    + "MCQ STRICT RULES: Exact 4 distinct plain options (NO 'A)'/'B)' prefixes), FORBIDDEN lazy options ('All/None of the above', 'Both A and B'), balanced option lengths, misconception-based distractors, accurate `answerIndex` (0..3), crisp `explanation`, and `examTrap`.\n"
                    + (focusHint == null || focusHint.trim().isEmpty() ? ""
                            : "Student focus hint: " + clean(focusHint) + "\n")
                    + "Return ONLY valid JSON: "
                    + "{\"language\":\"en\",\"title\":\"...\",\"notes\":{\"language\":\"en\",\"sections\":[{\"title\":\"...\",\"questions\":[\"...?\"],\"keywords\":[\"...\"],\"notes\":[{\"kind\":\"definition|normal|comparison|step|formula|exam|emphasis\",\"text\":\"...\"}],\"tables\":[{\"title\":\"...\",\"headers\":[],\"rows\":[[]]}],\"summary\":\"...\"}],\"glossary\":[{\"fa\":\"...\",\"en\":\"...\",\"usage\":\"...\"}]},"
                    + "\"mindMap\":{\"center\":\"...\",\"branches\":[{\"title\":\"...\",\"items\":[\"...\",\"...\"]}]},"
                    + "\"formulaSheet\":[{\"name\":\"...\",\"formula\":\"...\",\"tip\":\"...\"}],"
                    + "\"exam\":{\"mcq\":[{\"q\":\"...\",\"difficulty\":\"Easy|Medium|Hard\",\"bloom\":\"Conceptual|Application|Analysis\",\"options\":[\"opt1\",\"opt2\",\"opt3\",\"opt4\"],\"answerIndex\":0,\"explanation\":\"...\",\"examTrap\":\"...\"}],\"descriptive\":[{\"q\":\"...\",\"modelAnswer\":\"...\"}]}}.";
        }

        // The Persian prompt is built step by step so that the course-title and focus clauses can
        // be left out when their input is null or blank.
        StringBuilder cue = new StringBuilder();
        cue.append("تو یک متخصص طراحی بسته نجات شب امتحان برای دانشجویان دانشگاه های ایران هستی.\n");
        cue.append("فایل PDF جزوه یا اسلاید استاد پیوست شده");
        if (courseTitle != null && !courseTitle.trim().isEmpty()) {
            cue.append(" برای درس «").append(clean(courseTitle)).append("»");
        }
        cue.append(" را کامل تحلیل کن و همه مطالب پراکنده، مهم و امتحانی آن را تبدیل به یک «بسته نجات شب امتحان» کامل کن.\n");
        // The focus hint is added only when it has non-whitespace content, matching the check in
        // the English branch.
        if (focusHint != null && !focusHint.trim().isEmpty()) {
            cue.append("تمرکز درخواستی دانشجو: ").append(clean(focusHint)).append("\n");
        }
        cue.append("\nقوانین سختگیرانه (کیفیت فوق العاده برای نمره ۱۹ و ۲۰):\n");
        cue.append("1. مطلقاً هیچ نیم فاصله (ZWNJ) و هیچ خط تیره کشیده (— یا –) در متن نگذار.\n");
        cue.append("2. در بخش notes، یک جزوه خلاصه، منظم و کتاب درسی با ۵ تا ۸ بخش کلیدی، نکات امتحانی (kind=\"exam\")، مقایسه ها (kind=\"comparison\")، فرمول های مستقل (kind=\"formula\")، جدول مقایسه و واژه نامه بساز.\n");
        cue.append("3. در بخش mindMap، نقشه ذهنی کل فایل را با ۱ موضوع مرکزی کوتاه و ۵ تا ۶ شاخه اصلی (هر شاخه با ۲ تا ۴ کلیدواژه خیلی کوتاه زیر ۵ کلمه) بساز تا در یک صفحه زیبا جا شود.\n");
        cue.append("4. در بخش formulaSheet، مهم ترین فرمول ها، قوانین یا روابط کلیدی فایل را با نام فارسی، فرمول دقیق (با اندیس و توان مثل E_v = (v + 1/2)hν)، واحدها و شرط کاربرد (tip) بیاور.\n");
        cue.append("5. در بخش examTraps، دقیقاً ۴ تا ۶ «تله نمره سوز امتحانی» (اشتباهات رایج دانشجویان در تست و تشریحی در برابر قاعده درست) بساز.\n");
        cue.append("6. در بخش workedExamples، تعداد ۲ تا ۳ مساله یا پرسش پرتکرار امتحانی را با حل کاملاً گام به گام (مفروضات، مراحل حل، پاسخ نهایی) بنویس.\n");
        cue.append("7. در بخش rapidChecklist، تعداد ۵ نکته طلایی مرور ۶۰ ثانیه ای دقیقاً قبل از ورود به جلسه امتحان بنویس.\n");
        cue.append("8. در بخش exam، یک آزمون شبیه ساز پایان ترم استاندارد (۲۰ نمره ای) در سطح دانشگاهی شامل ۱۰ سوال چهارگزینه ای با برچسب سطح سختی (`پایه` / `متوسط` / `چالشی`) و سطح بلوم (`درک مفهومی` / `کاربرد و محاسبه` / `تحلیل و مقایسه`)، دقیقاً ۴ گزینه هم وزن بدون پیشوند «الف)» یا «۱.»، ممنوعیت کامل گزینه\u200cهای تنبلانه («همه موارد»، «هیچ کدام»، «گزینه الف و ب»)، سه گزینه انحرافی علمی بر اساس اشتباهات واقعی دانشجویان، `answerIndex` دقیق (از 0 تا 3)، `explanation` کامل و `examTrap` کوتاه، به علاوه ۵ سوال تشریحی مهم با `points` (بارم نمره) و پاسخ کامل بساز.\n");
        // The JSON skeleton below fixes the key names that normalizeRescueJson and the renderers
        // look up. Renaming a key here without changing those readers makes that part of the
        // package disappear silently.
        cue.append("9. فقط JSON معتبر (بدون ``` و بدون توضیح اضافه) با ساختار دقیق زیر برگردان:\n");
        cue.append("{\"language\":\"fa\",\"title\":\"عنوان دقیق درس یا فصل\",");
        cue.append("\"notes\":{\"language\":\"fa\",\"sections\":[{\"title\":\"عنوان بخش\",\"questions\":[\"پرسش امتحانی؟\"],\"keywords\":[\"کلیدواژه (Term)\"],\"notes\":[{\"kind\":\"definition|normal|comparison|step|formula|exam|emphasis\",\"text\":\"...\"}],\"tables\":[{\"title\":\"...\",\"headers\":[\"...\"],\"rows\":[[\"...\"]]}],\"summary\":\"خلاصه کوتاه\"}],\"glossary\":[{\"fa\":\"...\",\"en\":\"...\",\"usage\":\"...\"}]},");
        cue.append("\"mindMap\":{\"center\":\"موضوع مرکزی\",\"branches\":[{\"title\":\"عنوان شاخه\",\"items\":[\"نکته کوتاه ۱\",\"نکته کوتاه ۲\"]}]},");
        cue.append("\"formulaSheet\":[{\"name\":\"نام رابطه\",\"formula\":\"فرمول ریاضی یا شیمیایی\",\"tip\":\"واحد و شرط کاربرد\"}],");
        cue.append("\"examTraps\":[{\"trap\":\"اشتباه رایج دانشجو\",\"correctRule\":\"قاعده علمی درست\"}],");
        cue.append("\"workedExamples\":[{\"problem\":\"صورت مساله پرتکرار\",\"given\":\"مفروضات\",\"steps\":[\"گام ۱\",\"گام ۲\"],\"finalAnswer\":\"پاسخ نهایی با واحد\"}],");
        cue.append("\"rapidChecklist\":[\"نکته مرور ۶۰ ثانیه ای ۱\"],");
        cue.append("\"exam\":{\"mcq\":[{\"q\":\"صورت تست؟\",\"difficulty\":\"پایه|متوسط|چالشی\",\"bloom\":\"درک مفهومی|کاربرد و محاسبه|تحلیل و مقایسه\",\"options\":[\"گزینه ۱\",\"گزینه ۲\",\"گزینه ۳\",\"گزینه ۴\"],\"answerIndex\":0,\"explanation\":\"دلیل پاسخ صحیح و رد گزینه انحرافی\",\"examTrap\":\"تله امتحانی کوتاه\"}],\"descriptive\":[{\"q\":\"سوال تشریحی؟\",\"points\":\"۲.۵ نمره\",\"modelAnswer\":\"پاسخ کامل و کلیدی\"}]}}");
        return cue.toString();
    }

    /**
     * Builds the second-pass review prompt, with the instructions first and the serialized draft
     * appended last. draft must be non-null because toString is called on it unconditionally. The
     * reply is expected to go back through normalizeRescueJson before mergeAuditedRescue.
     */
    static String buildAuditPrompt(JSONObject draft, boolean english) {
        if (english) {
            return "You are a strict university exam board reviewer. Audit and upgrade this Exam-Night Rescue Package JSON:\n"
                    + "1. Verify EVERY MCQ answerIndex (0..3) matches the correct option AND matches its explanation with 100% precision.\n"
                    + "2. Verify all workedExamples steps and calculations are mathematically accurate.\n"
                    + "3. Ensure examTraps and rapidChecklist are high-yield and crisp.\n"
                    + "4. Return ONLY the improved valid JSON (no markdown fences):\n" + draft.toString();
        }
        return "تو یک طراح ارشد سوالات پایان ترم دانشگاه هستی. پیش نویس JSON بسته نجات شب امتحان زیر را با دقت کامل ممیزی کن:\n"
                + "1. تمام تست های بخش exam.mcq را تک به تک چک کن تا `answerIndex` (از 0 تا 3) دقیقاً با گزینه درست و توضیح علمی آن ۱۰۰ درصد منطبق باشد و هیچ تست مبهم یا اشتباهی نباشد.\n"
                + "2. مراحل حل در workedExamples و فرمول های formulaSheet را از نظر صحت علمی و واحدها بازبینی کن.\n"
                + "3. مطمئن شو examTraps (تله های نمره سوز) و rapidChecklist کاربردی، دقیق و امتحانی باشند.\n"
                + "4. مطلقاً هیچ نیم فاصله (ZWNJ) و هیچ خط تیره کشیده (— یا –) در خروجی نباشد.\n"
                + "5. فقط JSON اصلاح شده کامل را (بدون ``` و بدون توضیح اضافه) برگردان:\n" + draft.toString();
    }

    /**
     * Parses a raw model reply into a package object and guarantees the structure the renderers
     * rely on. It throws JSONException when the reply is null or blank, when it is not parseable
     * JSON, or when no handout sections can be found. Any other missing part is filled with an
     * empty default or a generated value, so a partial reply still renders.
     */
    static JSONObject normalizeRescueJson(String raw, String fallbackTitle, boolean english) throws JSONException {
        if (raw == null || raw.trim().isEmpty()) throw new JSONException("Empty rescue response");
        String json = raw.trim();
        // Removes a leading markdown fence. Example: "```json\n{...}\n```" becomes "{...}". The
        // optional "json" tag and the closing fence are dropped separately.
        if (json.startsWith("```")) {
            json = json.replaceFirst("^```(?:json)?\\s*", "").replaceFirst("\\s*```$", "").trim();
        }
        // Keeps only the text from the first '{' to the last '}', so prose before or after the
        // object is discarded. If either brace is missing, the string is left unchanged and the
        // parse below fails.
        int start = json.indexOf('{');
        int end = json.lastIndexOf('}');
        if (start >= 0 && end > start) {
            json = json.substring(start, end + 1);
        }

        // Replace ZWNJ and long dashes before parsing
        json = json.replace("\u200C", " ").replace("—", " - ").replace("–", "-");

        // The dash and ZWNJ replacements applied just above use the same substitutions as clean().
        // Because they run before parsing, they also affect key names and every string value.
        JSONObject pkg = new JSONObject(json);
        String lang = english ? "en" : "fa";
        // A missing language is set from the requested output language. A language the model did
        // supply is kept even if it disagrees with that request.
        if (!pkg.has("language")) pkg.put("language", lang);
        // A blank or missing title falls back to clean(fallbackTitle), or to a fixed Persian title
        // when fallbackTitle is also blank. That fixed title is used for English packages too.
        if (pkg.optString("title", "").trim().isEmpty()) {
            pkg.put("title", fallbackTitle == null || fallbackTitle.trim().isEmpty()
                    ? "بسته نجات شب امتحان" : clean(fallbackTitle));
        }

        JSONObject notes = pkg.optJSONObject("notes");
        // Accepts a flatter layout in which sections and glossary sit at the top level. They are
        // wrapped into a notes object so that all later code only has to look under notes.
        if (notes == null && pkg.has("sections")) {
            notes = new JSONObject()
                    .put("language", pkg.optString("language", lang))
                    .put("sections", pkg.getJSONArray("sections"))
                    .put("glossary", pkg.optJSONArray("glossary") != null
                            ? pkg.optJSONArray("glossary") : new JSONArray());
            pkg.put("notes", notes);
        }
        // Sections are the one hard requirement: an absent notes object, a missing array or an
        // empty array all reject the reply.
        if (notes == null || notes.optJSONArray("sections") == null
                || notes.optJSONArray("sections").length() == 0) {
            throw new JSONException("No handout sections in rescue package");
        }

        // getJSONObject throws if any section entry is not an object, so a single malformed
        // section rejects the whole package.
        JSONArray sections = notes.getJSONArray("sections");
        for (int i = 0; i < sections.length(); i++) {
            JSONObject s = sections.getJSONObject(i);
            // Only absent keys are defaulted. A key that is present but holds the wrong type, such
            // as notes being a string, is left as it is.
            if (!s.has("questions")) s.put("questions", new JSONArray());
            if (!s.has("notes")) s.put("notes", new JSONArray());
            if (!s.has("summary")) s.put("summary", "");
        }
        if (!notes.has("glossary")) notes.put("glossary", new JSONArray());

        // A mind map is generated from the sections only when mindMap is missing or is not an
        // object. A model-supplied map is kept even if it has few branches.
        if (pkg.optJSONObject("mindMap") == null) {
            pkg.put("mindMap", mindMapFromNotes(pkg.optString("title"), notes));
        }
        if (!pkg.has("formulaSheet")) pkg.put("formulaSheet", new JSONArray());
        // The placeholder exam has empty mcq and descriptive arrays, so the exam renderers produce
        // their headings and answer key without any questions.
        if (!pkg.has("exam")) {
            pkg.put("exam", new JSONObject().put("mcq", new JSONArray())
                    .put("descriptive", new JSONArray()));
        }
        JSONObject exam = pkg.optJSONObject("exam");
        JSONArray mcq = exam == null ? null : exam.optJSONArray("mcq");
        // Normalizes every MCQ in place. Non-object entries are skipped, and the loop does nothing
        // when exam or mcq is not of the expected type.
        for (int i = 0; mcq != null && i < mcq.length(); i++) {
            JSONObject item = mcq.optJSONObject(i);
            if (item == null) continue;
            JSONArray options = item.optJSONArray("options");
            if (options != null) {
                for (int j = 0; j < options.length(); j++) {
                    String opt = options.optString(j, "");
                    // Each non-empty option string is overwritten in place by
                    // ExamQuestionDesigner.stripOptionPrefix. The order and count of options stay
                    // the same, so answer indices remain aligned.
                    if (!opt.isEmpty()) options.put(j, ExamQuestionDesigner.stripOptionPrefix(opt));
                }
            }
            // The stored answerIndex is replaced with the value from
            // AcademicOutputGuard.answerIndex. A negative value marks the item needs_review, and a
            // non-negative one removes any earlier flag, so re-normalizing an audited package
            // clears flags that no longer apply.
            int idx = AcademicOutputGuard.answerIndex(item);
            item.put("answerIndex", idx);
            if (idx < 0) item.put("answerValidationStatus", "needs_review");
            else item.remove("answerValidationStatus");
        }
        return pkg;
    }

    /**
     * Combines a normalized draft with the normalized audit reply. AcademicOutputGuard.merge
     * produces the base result. The notes are then re-merged with the draft's notes passed first,
     * so the handout content comes from LectureBrainEngine.mergeAuditWithoutContentLoss and not
     * from the plain merge.
     */
    static JSONObject mergeAuditedRescue(JSONObject draft, JSONObject audited) throws JSONException {
        JSONObject merged = AcademicOutputGuard.merge(draft, audited);
        // The notes step is skipped when the merge returned null or the draft has no notes object.
        // In that case the merged notes are whatever AcademicOutputGuard.merge produced.
        if (merged != null && draft != null && draft.optJSONObject("notes") != null) {
            merged.put("notes", LectureBrainEngine.mergeAuditWithoutContentLoss(
                    draft.optJSONObject("notes"), merged.optJSONObject("notes"), false));
        }
        return merged;
    }

    /**
     * Returns a mind map for a stored lesson and always attaches an artifact descriptor from
     * KnowledgeArtifact.describe. A null lesson yields a stub with a default centre and no
     * branches, and without an artifact.
     */
    static JSONObject mindMapFromLesson(JSONObject lesson) throws JSONException {
        if (lesson == null) return new JSONObject().put("center", "نقشه ذهنی")
                .put("branches", new JSONArray());
        // A stored map is reused only when it has at least two branches. With zero or one branch,
        // a fresh map is generated from the notes, because a one-branch map would draw as a single
        // line.
        JSONObject mindMap = lesson.optJSONObject("mindMap");
        if (mindMap != null && mindMap.optJSONArray("branches") != null
                && mindMap.optJSONArray("branches").length() >= 2) {
            // The map is copied through a serialize-and-parse round trip, so putting the artifact
            // key never changes the lesson's own mindMap object.
            return new JSONObject(mindMap.toString()).put(
                    "artifact", KnowledgeArtifact.describe(lesson, "mind-map"));
        }
        JSONObject generated = mindMapFromNotes(LessonDetails.from(lesson).title(),
                lesson.optJSONObject("notes"));
        return generated.put("artifact", KnowledgeArtifact.describe(lesson, "mind-map"));
    }

    /**
     * Derives a compact mind map from handout sections. Each of the first six sections becomes a
     * branch with a title of at most five words and two to four short items. The centre is the
     * cleaned title, or a default when the title is blank. Null notes or missing sections give a
     * map with no branches, which buildMindMapSvg renders as an empty string.
     */
    static JSONObject mindMapFromNotes(String title, JSONObject notes) throws JSONException {
        JSONObject map = new JSONObject();
        map.put("center", clean(title == null || title.trim().isEmpty() ? "مرور کلی جلسه" : title));
        JSONArray branches = new JSONArray();
        JSONArray sections = notes == null ? null : notes.optJSONArray("sections");
        // The cap of six matches buildMindMapSvg, which never draws more than six branches.
        // Sections beyond the sixth are ignored.
        for (int i = 0; sections != null && i < Math.min(6, sections.length()); i++) {
            JSONObject sec = sections.optJSONObject(i);
            if (sec == null) continue;
            // A section without a title gets a numbered fallback label based on its one-based
            // position.
            JSONObject branch = new JSONObject().put("title",
                    trimWords(clean(sec.optString("title", "بخش " + (i + 1))), 5));
            JSONArray items = new JSONArray();
            JSONArray keywords = sec.optJSONArray("keywords");
            // Keywords come first, up to four, each cut to five words. Keywords that are empty
            // after cleaning are skipped and do not count toward the cap.
            for (int j = 0; keywords != null && j < keywords.length() && items.length() < 4; j++) {
                String k = trimWords(clean(keywords.optString(j, "")), 5);
                if (!k.isEmpty()) items.put(k);
            }
            // Notes are used only when fewer than two keyword items were found, and they fill up
            // to three items. Example: one keyword plus notes gives at most three items, one
            // keyword and two note labels.
            if (items.length() < 2) {
                JSONArray noteArr = sec.optJSONArray("notes");
                for (int j = 0; noteArr != null && j < noteArr.length() && items.length() < 3; j++) {
                    JSONObject n = noteArr.optJSONObject(j);
                    // Notes of kind "supplement" are left out of the map.
                    if (n == null || "supplement".equals(n.optString("kind"))) continue;
                    String t = clean(n.optString("text", ""));
                    // A definition-style note is cut to its label when the colon sits at index 3
                    // to 33. Example: "Entropy: measure of disorder" has its colon at index 7, so
                    // the item becomes "Entropy". A colon at index 0 to 2 or at 34 and later keeps
                    // the whole text, which is then cut to five words.
                    int colon = t.indexOf(':');
                    if (colon > 2 && colon < 34) t = t.substring(0, colon);
                    t = trimWords(t, 5);
                    if (!t.isEmpty()) items.put(t);
                }
            }
            branch.put("items", items);
            branches.put(branch);
        }
        map.put("branches", branches);
        return map;
    }

    /**
     * Wraps the SVG from buildMindMapSvg in a standalone right-to-left HTML page sized for one
     * landscape A4 sheet. The heading is the given title, or the map's centre when the title is
     * blank. An artifact block is emitted only when the map carries an "artifact" object, as maps
     * from mindMapFromLesson do.
     */
    static String renderMindMapHtml(JSONObject mindMap, String title, String katexCss) {
        String head = clean(title == null || title.trim().isEmpty()
                ? mindMap.optString("center", "نقشه ذهنی") : title);
        String svg = buildMindMapSvg(mindMap);
        StringBuilder html = new StringBuilder();
        html.append("<!doctype html><html lang='fa' dir='rtl'><head><meta charset='UTF-8'>");
        if (mindMap.optJSONObject("artifact") != null) {
            html.append(KnowledgeArtifact.html(mindMap.optJSONObject("artifact")));
        }
        html.append(CornellDocument.katexHeadTags());
        // A null katexCss is replaced by an empty string, so the page still renders, just without
        // that stylesheet.
        html.append("<style>").append(katexCss == null ? "" : katexCss).append("\n");
        html.append("@page{size:A4 landscape;margin:8mm;}");
        html.append("body{margin:0;padding:8px 12px;background:#FFFFFF;font-family:Vazirmatn,\"B Nazanin\",sans-serif;}");
        html.append(".mm-head{display:flex;justify-content:space-between;align-items:center;border-bottom:2px solid #1B506E;padding-bottom:6px;margin-bottom:6px;}");
        html.append(".mm-head h1{font-size:14.5pt;color:#1B506E;margin:0;}");
        html.append(".mm-tag{background:#EEF4F8;color:#0F766E;padding:3px 12px;border-radius:999px;font-size:9.5pt;font-weight:700;}");
        // The SVG height is capped at 166mm so the map plus the header fit on the landscape page
        // inside its 8mm margins.
        html.append(".mm-wrap{width:100%;text-align:center;}.mm-wrap svg{max-height:166mm;width:auto;max-width:100%;display:block;margin:0 auto;}");
        html.append("</style><title>").append(escHtml(head)).append("</title></head><body>");
        html.append("<div class='mm-head'><h1>نقشه ذهنی مرور سریع: ").append(escHtml(head))
                .append("</h1><span class='mm-tag'>جزوه شو · بسته نجات شب امتحان</span></div>");
        html.append("<div class='mm-wrap'>").append(svg).append("</div>");
        html.append("</body></html>");
        // clean() runs over the whole document, so runs of whitespace anywhere in the markup or
        // CSS collapse to one space and dashes and ZWNJ are normalized everywhere, not just in
        // text.
        return clean(html.toString());
    }

    /* ----- Mind Map SVG ----- */
    static String buildMindMapSvg(JSONObject mindMap) {
        // Draws the map on a fixed 1180 by 740 viewBox with the centre box in the middle and
        // branches split between the right and left sides. Each branch is a coloured pill joined
        // by a cubic curve to the centre, with up to four leaf boxes fanned out beyond it. It
        // returns an empty string when the map is null or has no branches, so callers can embed
        // the result without checks.
        if (mindMap == null) return "";
        // The centre text is cleaned, converted by MathTypesetter.toUnicodeScientific and capped
        // at 34 characters through LessonText.cleanPhrase, before splitTwoLines breaks it for the
        // centre box.
        String center = trimChars(MathTypesetter.toUnicodeScientific(clean(
                mindMap.optString("center", "نقشه ذهنی درس"))), 34);
        JSONArray branches = mindMap.optJSONArray("branches");
        if (branches == null || branches.length() == 0) return "";
        // The right side takes the extra branch when the count is odd. Example: five branches give
        // right = 3 (indices 0 to 2) and left = 2 (indices 3 and 4).
        int count = Math.min(6, branches.length());
        // Split branches left vs right of the center for a balanced, organized map
        int right = (count + 1) / 2;
        int left = count - right;
        // These are layout constants in viewBox units. Branch and leaf x positions are all derived
        // from them, so changing one width moves every box on that side.
        final int W = 1180, H = 740;
        final int cx = W / 2, cy = H / 2;
        final int boxW = 216, boxH = 92;
        final int branchW = 204, branchH = 48;
        final int leafW = 196, leafH = 36;
        StringBuilder s = new StringBuilder();
        s.append("<svg xmlns='http://www.w3.org/2000/svg' viewBox='0 0 ").append(W)
                .append(" ").append(H)
                .append("' width='100%' style='font-family:Vazirmatn,\"B Nazanin\",sans-serif;")
                .append("background:#FAFBFD;border-radius:14px;'>");
        s.append("<defs><filter id='sh' x='-10%' y='-10%' width='120%' height='120%'>")
                .append("<feDropShadow dx='0' dy='2' stdDeviation='3' flood-color='#0F172A' flood-opacity='0.10'/>")
                .append("</filter></defs>");
        s.append("<rect x='0' y='0' width='").append(W).append("' height='").append(H)
                .append("' fill='#FAFBFD'/>");

        // Only the first count branches are drawn. A non-object entry is skipped but keeps its
        // slot, which leaves a gap on its side rather than shifting later branches.
        for (int i = 0; i < count; i++) {
            JSONObject branch = branches.optJSONObject(i);
            if (branch == null) continue;
            boolean isRight = i < right;
            // slot is the row within the branch's side and slots is the number of rows on that
            // side. Example: with right = 3, branch 4 is on the left with slot 1 of 2.
            int slot = isRight ? i : i - right;
            int slots = isRight ? right : left;
            // Colours are chosen by the overall index i, not by the slot, so a branch keeps its
            // colour whichever side it lands on.
            String stroke = BRANCH_COLORS[i % BRANCH_COLORS.length];
            String fill = BRANCH_TINTS[i % BRANCH_TINTS.length];
            String title = trimChars(MathTypesetter.toUnicodeScientific(clean(branch.optString("title", ""))), 24);

            // Each side splits the height minus 48 units of top and bottom padding into equal
            // bands, and a branch sits at the middle of its band. Example: three slots give band =
            // 644 / 3 ≈ 214.7, so slot 0 is centred at by = 48 + 0.5 × 214.7 ≈ 155.3.
            double band = (H - 96.0) / Math.max(1, slots);
            double by = 48 + (slot + 0.5) * band;

            // Right pills start 42 units past the centre box edge: 590 + 108 + 42 = 740. Left
            // pills end 42 units before it: 590 − 108 − 42 − 204 = 236.
            int branchLeft = isRight ? cx + boxW / 2 + 42 : cx - boxW / 2 - 42 - branchW;
            int branchRight = isRight ? branchLeft + branchW : branchLeft + branchW;
            // Connectors attach to the pill edge that faces the centre box and to the centre box
            // edge that faces the pill (698 on the right, 482 on the left).
            int branchAnchorX = isRight ? branchLeft : branchLeft + branchW;
            int centerAnchorX = isRight ? cx + boxW / 2 : cx - boxW / 2;

            // curved connector from the center box to the branch
            s.append("<path d='M ").append(centerAnchorX).append(" ").append(cy)
                    .append(" C ").append(isRight ? centerAnchorX + 52 : centerAnchorX - 52).append(" ").append(cy)
                    .append(", ").append(isRight ? branchAnchorX - 52 : branchAnchorX + 52).append(" ").append(fmt1(by))
                    .append(", ").append(branchAnchorX).append(" ").append(fmt1(by))
                    .append("' fill='none' stroke='").append(stroke).append("' stroke-width='3.2' stroke-linecap='round'/>");

            // leaves
            JSONArray leaves = branch.optJSONArray("items");
            // Up to four leaf items are cleaned, converted by MathTypesetter.toUnicodeScientific
            // and capped at 24 characters. Items that end up empty are dropped before the layout
            // counts them.
            List<String> lines = new ArrayList<>();
            for (int j = 0; leaves != null && j < Math.min(4, leaves.length()); j++) {
                String line = trimChars(MathTypesetter.toUnicodeScientific(
                        clean(leaves.optString(j, ""))), 24);
                if (!line.isEmpty()) lines.add(line);
            }
            // Leaves sit 32 units beyond the outer edge of the pill. Example: a right pill
            // spanning 740 to 944 puts its leaves at x = 976, and a left pill at 236 puts its
            // leaves at x = 8.
            int leafLeft = isRight ? branchRight + 32 : branchLeft - 32 - leafW;
            int leafAnchorX = isRight ? branchRight : branchLeft;
            int slotLeaves = lines.size();
            // The leaf block is 46 units per leaf but never taller than the band minus 18, so
            // neighbouring branches do not overlap. Example: three leaves in a 214.7 band use
            // min(196.7, 138) = 138.
            double leafGap = Math.min(band - 18, slotLeaves * (leafH + 10.0));
            double startY = by - leafGap / 2.0;
            for (int j = 0; j < slotLeaves; j++) {
                // A single leaf sits level with the pill. Otherwise the leaves are centred in
                // equal sub-bands of leafGap. Example: by = 155.3 with three leaves gives startY =
                // 86.3 and leaf centres at 109.3, 155.3 and 201.3.
                double ly = slotLeaves == 1 ? by : startY + (j + 0.5) * leafGap / slotLeaves;
                // Each leaf connector runs from the pill's outer edge to the leaf's inner edge.
                // Both control points sit at the horizontal midpoint, one at the pill's height and
                // one at the leaf's.
                int attachX = isRight ? leafLeft : leafLeft + leafW;
                // leaf connector
                s.append("<path d='M ").append(leafAnchorX).append(" ").append(fmt1(by))
                        .append(" C ").append((leafAnchorX + attachX) / 2).append(" ").append(fmt1(by))
                        .append(", ").append((leafAnchorX + attachX) / 2).append(" ").append(fmt1(ly))
                        .append(", ").append(attachX).append(" ").append(fmt1(ly))
                        .append("' fill='none' stroke='").append(stroke).append("' stroke-width='1.8' stroke-opacity='0.72'/>");
                s.append("<rect x='").append(leafLeft).append("' y='")
                        .append(fmt1(ly - leafH / 2.0)).append("' width='").append(leafW)
                        .append("' height='").append(leafH).append("' rx='9' fill='")
                        .append(fill).append("' stroke='").append(stroke).append("' stroke-width='1.3'/>");
                // The text baseline is 4.5 units below the box centre so that 11-unit text looks
                // vertically centred. Leaf and branch text is HTML-escaped before insertion.
                s.append("<text x='").append(leafLeft + leafW / 2).append("' y='")
                        .append(fmt1(ly + 4.5))
                        .append("' text-anchor='middle' font-size='11' font-weight='600' fill='#172033'>")
                        .append(escHtml(lines.get(j))).append("</text>");
            }

            // branch pill, drawn over its connectors
            s.append("<rect x='").append(branchLeft).append("' y='").append(fmt1(by - branchH / 2.0))
                    .append("' width='").append(branchW).append("' height='").append(branchH)
                    .append("' rx='12' fill='").append(stroke).append("' filter='url(#sh)'/>");
            // The pill and its title are appended after the curves and leaves, so the pill is
            // painted over the connector ends.
            s.append("<text x='").append(branchLeft + branchW / 2).append("' y='").append(fmt1(by + 5))
                    .append("' text-anchor='middle' font-size='12.5' font-weight='700' fill='#FFFFFF'>")
                    .append(escHtml(title)).append("</text>");
        }

        // centre box
        s.append("<rect x='").append(cx - boxW / 2).append("' y='").append(cy - boxH / 2)
                .append("' width='").append(boxW).append("' height='").append(boxH)
                .append("' rx='20' fill='#1B506E' stroke='#C89B3C' stroke-width='3' filter='url(#sh)'/>");
        // The centre box is drawn after all branches so it covers the connector starts.
        // splitTwoLines breaks its text only when it is longer than 18 characters.
        String[] two = splitTwoLines(center, 18);
        // One line sits 6 units below centre. Two lines sit at cy − 6 and cy + 18, with a slightly
        // smaller font so both fit inside the 92-unit box.
        if (two.length == 1) {
            s.append("<text x='").append(cx).append("' y='").append(cy + 6)
                    .append("' text-anchor='middle' font-size='15' font-weight='800' fill='#FFFFFF'>")
                    .append(escHtml(two[0])).append("</text>");
        } else {
            s.append("<text x='").append(cx).append("' y='").append(cy - 6)
                    .append("' text-anchor='middle' font-size='14' font-weight='800' fill='#FFFFFF'>")
                    .append(escHtml(two[0])).append("</text>");
            s.append("<text x='").append(cx).append("' y='").append(cy + 18)
                    .append("' text-anchor='middle' font-size='14' font-weight='800' fill='#FFFFFF'>")
                    .append(escHtml(two[1])).append("</text>");
        }
        s.append("</svg>");
        return s.toString();
    }

    /**
     * Builds the printable revision handout from a normalized package in a fixed order: the
     * 60-second checklist, the formula cards, the exam traps, the worked examples, then every
     * handout section. Each block is emitted only when its array exists and is non-empty, so
     * English packages without traps or examples just omit those parts.
     */
    static String renderFormulaAndSummaryHtml(JSONObject pkg, String katexCss) throws JSONException {
        String title = clean(pkg.optString("title", "خلاصه و فرمول نامه شب امتحان"));
        JSONArray formulas = pkg.optJSONArray("formulaSheet");
        JSONArray traps = pkg.optJSONArray("examTraps");
        JSONArray workedExamples = pkg.optJSONArray("workedExamples");
        JSONArray checklist = pkg.optJSONArray("rapidChecklist");
        JSONObject notes = pkg.optJSONObject("notes");
        JSONArray sections = notes == null ? null : notes.optJSONArray("sections");
        StringBuilder html = new StringBuilder();
        html.append("<!doctype html><html lang='fa' dir='rtl'><head><meta charset='UTF-8'>");
        html.append(CornellDocument.katexHeadTags());
        html.append("<style>").append(katexCss == null ? "" : katexCss)
                .append(DocumentTheme.cssOverrides(DocumentTheme.Style.MODERN));
        html.append("\n.rs-fgrid{display:grid;grid-template-columns:1fr 1fr;gap:10px;margin:10px 0 18px;}");
        html.append(".rs-fcard{border:1px solid #CBD5E1;border-right:4px solid #0F766E;border-radius:10px;padding:9px 12px;background:#F8FAFC;page-break-inside:avoid;}");
        html.append(".rs-fname{font-weight:800;color:#1B506E;font-size:10pt;margin:0 0 4px;}");
        html.append(".rs-ftip{font-size:9pt;color:#4A6075;margin:4px 0 0;}");
        html.append(".rs-trap{border:1px solid #FECACA;border-right:4px solid #DC2626;background:#FEF2F2;border-radius:10px;padding:9px 12px;margin:0 0 9px;page-break-inside:avoid;}");
        html.append(".rs-trap-ok{color:#166534;background:#F0FDF4;border:1px solid #BBF7D0;border-radius:6px;padding:4px 8px;margin-top:5px;font-size:9.3pt;}");
        html.append(".rs-work{border:1px solid #BFDBFE;border-right:4px solid #1D4ED8;background:#F8FAFC;border-radius:10px;padding:10px 13px;margin:0 0 12px;page-break-inside:avoid;}");
        html.append(".rs-work-ans{background:#DCFCE7;color:#166534;font-weight:800;padding:5px 10px;border-radius:6px;margin-top:6px;display:inline-block;}");
        html.append(".rs-chk{background:#FFFBEB;border:1px solid #FDE68A;border-right:4px solid #D97706;border-radius:10px;padding:10px 14px;margin:10px 0 16px;page-break-inside:avoid;}");
        html.append("</style><title>").append(escHtml(title)).append("</title></head><body>");
        html.append("<header class='cover'>");
        html.append("<p class='institution'>جزوه شو · بسته نجات شب امتحان (از روی فایل PDF استاد)</p>");
        html.append("<h1>").append(escHtml(title)).append("</h1></header><main>");

        // Checklist entries that are empty after cleaning are skipped, but the box and its heading
        // still appear if the array itself is non-empty.
        if (checklist != null && checklist.length() > 0) {
            html.append("<section class='rs-chk'><p style='margin:0 0 6px;font-weight:800;color:#92400E;'>چک لیست مرور ۶۰ ثانیه ای قبل از ورود به جلسه امتحان</p><ul style='margin:0;padding-right:18px;'>");
            for (int i = 0; i < checklist.length(); i++) {
                String item = clean(checklist.optString(i, ""));
                if (!item.isEmpty()) html.append("<li style='margin:3px 0;'>").append(CornellDocument.formatInline(item)).append("</li>");
            }
            html.append("</ul></section>");
        }

        if (formulas != null && formulas.length() > 0) {
            html.append("<section class='topic'><h2><span class='topic-number'>★</span><span>فرمول نامه و روابط طلایی امتحان</span></h2><div class='rs-fgrid'>");
            for (int i = 0; i < formulas.length(); i++) {
                JSONObject it = formulas.optJSONObject(i);
                if (it == null) continue;
                String formula = clean(it.optString("formula", ""));
                html.append("<div class='rs-fcard'><p class='rs-fname'>").append(escHtml(it.optString("name", ""))).append("</p>");
                // The formula is written twice: as TeX in a data-tex attribute, via
                // CornellDocument.toKatexTex and then escape, and as visible markup from
                // CornellDocument.formatMathExpr. That gives the page both forms of each formula.
                html.append("<div class='equation-box' dir='ltr' style='margin:4px 0;padding:6px;' data-tex='")
                        .append(CornellDocument.escape(CornellDocument.toKatexTex(formula))).append("'>")
                        .append(CornellDocument.formatMathExpr(formula, true)).append("</div>");
                String tip = clean(it.optString("tip", ""));
                if (!tip.isEmpty()) html.append("<p class='rs-ftip'>").append(CornellDocument.formatInline(tip)).append("</p>");
                html.append("</div>");
            }
            html.append("</div></section>");
        }

        // A trap is skipped only when both the trap text and the rule are empty. A trap with only
        // a rule still prints its label with empty text.
        if (traps != null && traps.length() > 0) {
            html.append("<section class='topic'><h2><span class='topic-number'>!</span><span>تله های نمره سوز امتحانی (اشتباه رایج در برابر قاعده درست)</span></h2>");
            for (int i = 0; i < traps.length(); i++) {
                JSONObject it = traps.optJSONObject(i);
                if (it == null) continue;
                String trap = clean(it.optString("trap", ""));
                String rule = clean(it.optString("correctRule", ""));
                if (trap.isEmpty() && rule.isEmpty()) continue;
                html.append("<div class='rs-trap'><p style='margin:0;color:#991B1B;'><strong>تله رایج: </strong>")
                        .append(CornellDocument.formatInline(trap)).append("</p>");
                if (!rule.isEmpty()) html.append("<div class='rs-trap-ok'><strong>قاعده درست: </strong>").append(CornellDocument.formatInline(rule)).append("</div>");
                html.append("</div>");
            }
            html.append("</section>");
        }

        if (workedExamples != null && workedExamples.length() > 0) {
            html.append("<section class='topic'><h2><span class='topic-number'>✓</span><span>مسائل پرتکرار امتحانی با حل گام به گام</span></h2>");
            for (int i = 0; i < workedExamples.length(); i++) {
                JSONObject ex = workedExamples.optJSONObject(i);
                if (ex == null) continue;
                // Problems are numbered with Persian digits from their array position, so a
                // skipped non-object entry leaves a gap in the numbering.
                html.append("<div class='rs-work'><p style='margin:0 0 6px;font-weight:800;color:#1E3A8A;'>مساله ")
                        .append(toPersianDigits(i + 1)).append(": ").append(CornellDocument.formatInline(clean(ex.optString("problem", "")))).append("</p>");
                String given = clean(ex.optString("given", ""));
                if (!given.isEmpty()) html.append("<p style='margin:0 0 6px;font-size:9.3pt;color:#475569;'><strong>مفروضات: </strong>").append(CornellDocument.formatInline(given)).append("</p>");
                JSONArray steps = ex.optJSONArray("steps");
                if (steps != null && steps.length() > 0) {
                    html.append("<ol style='margin:4px 0 6px;padding-right:20px;'>");
                    for (int j = 0; j < steps.length(); j++) {
                        String step = clean(steps.optString(j, ""));
                        if (!step.isEmpty()) html.append("<li style='margin:3px 0;'>").append(CornellDocument.formatInline(step)).append("</li>");
                    }
                    html.append("</ol>");
                }
                String ans = clean(ex.optString("finalAnswer", ""));
                if (!ans.isEmpty()) html.append("<div class='rs-work-ans'>پاسخ نهایی: ").append(CornellDocument.formatInline(ans)).append("</div>");
                html.append("</div>");
            }
            html.append("</section>");
        }

        // Handout sections are rendered after the rescue blocks. Each section gets its own list,
        // and the list is closed when the section ends.
        for (int i = 0; sections != null && i < sections.length(); i++) {
            JSONObject sec = sections.optJSONObject(i);
            if (sec == null) continue;
            html.append("<section class='topic'><h2><span class='topic-number'>")
                    .append(toPersianDigits(i + 1)).append("</span><span>")
                    .append(escHtml(sec.optString("title", ""))).append("</span></h2><ul>");
            JSONArray ns = sec.optJSONArray("notes");
            for (int j = 0; ns != null && j < ns.length(); j++) {
                JSONObject n = ns.optJSONObject(j);
                if (n == null) continue;
                String kind = n.optString("kind", "normal");
                String text = clean(n.optString("text", ""));
                if (text.isEmpty()) continue;
                // Formula notes close the current list, put an equation box between lists and
                // reopen the list. Block math therefore never sits inside a li, and the reopened
                // list may be left empty.
                if ("formula".equals(kind)) {
                    html.append("</ul><div class='equation-box' dir='ltr'>").append(CornellDocument.formatMathExpr(text, true)).append("</div><ul>");
                } else {
                    // Only the exam, definition and emphasis kinds get a bold tag. Normal,
                    // comparison, step and unknown kinds render as plain bullets.
                    String prefix = "exam".equals(kind) ? "<strong>[نکته امتحانی] </strong>" : "definition".equals(kind) ? "<strong>[تعریف] </strong>" : "emphasis".equals(kind) ? "<strong>[مهم] </strong>" : "";
                    html.append("<li>").append(prefix).append(CornellDocument.formatInline(text)).append("</li>");
                }
            }
            html.append("</ul>");
            String summary = clean(sec.optString("summary", ""));
            if (!summary.isEmpty()) html.append("<div class='summary-box'><strong>جمع بندی سریع: </strong>").append(CornellDocument.formatInline(summary)).append("</div>");
            html.append("</section>");
        }
        // The script from CornellDocument.katexBootstrapScript is placed after the content. The
        // final clean() pass collapses whitespace across the whole page, including the CSS and
        // that script.
        html.append("</main>").append(CornellDocument.katexBootstrapScript()).append("</body></html>");
        return clean(html.toString());
    }

    /**
     * Renders a printable mock exam: the MCQs with up to four lettered options, the descriptive
     * questions with blank answer lines, then an answer key starting on a new page. The header
     * always shows a 20-mark total and a 90-minute time, whatever the number of questions.
     */
    static String renderPracticeExamHtml(JSONObject pkg, String katexCss) {
        String title = clean(pkg.optString("title", "آزمون شبیه ساز پایان ترم"));
        JSONObject exam = pkg.optJSONObject("exam");
        JSONArray mcq = exam == null ? null : exam.optJSONArray("mcq");
        JSONArray descriptive = exam == null ? null : exam.optJSONArray("descriptive");
        StringBuilder html = new StringBuilder();
        html.append("<!doctype html><html lang='fa' dir='rtl'><head><meta charset='UTF-8'>");
        html.append(CornellDocument.katexHeadTags());
        html.append("<style>").append(katexCss == null ? "" : katexCss)
                .append(DocumentTheme.cssOverrides(DocumentTheme.Style.MODERN));
        html.append("\n.ex-q{margin:0 0 12px;padding:10px 12px;border:1px solid #E2E8F0;border-radius:10px;page-break-inside:avoid;}");
        html.append(".ex-opts{list-style:none;padding:0;margin:6px 0 0;display:grid;grid-template-columns:1fr 1fr;gap:6px;}");
        html.append(".ex-opts li{background:#F8FAFC;border:1px solid #CBD5E1;border-radius:6px;padding:5px 8px;font-size:9.8pt;}");
        html.append(".ex-badge{display:inline-block;padding:1px 8px;border-radius:999px;font-size:8.2pt;font-weight:700;margin-right:6px;background:#EEF4F8;color:#1B506E;}");
        html.append(".ex-badge-hard{background:#FEE2E2;color:#991B1B;}");
        html.append(".ex-meta{display:flex;justify-content:space-between;background:#F8FAFC;border:1px solid #CBD5E1;border-radius:8px;padding:7px 12px;margin:8px 0 14px;font-size:9.3pt;font-weight:700;color:#1B506E;}");
        html.append(".ex-key{page-break-before:always;break-before:page;}");
        html.append("</style><title>آزمون شبیه ساز - ").append(escHtml(title)).append("</title></head><body>");
        html.append("<header class='cover'><p class='institution'>جزوه شو · آزمون شبیه ساز پایان ترم دانشگاه</p>");
        html.append("<h1>").append(escHtml(title)).append("</h1></header>");
        html.append("<div class='ex-meta'><span>نام دانشجو: .......................</span><span>زمان پیشنهادی: ۹۰ دقیقه</span><span>نمره کل: ۲۰ نمره</span></div><main>");

        // The MCQ block is skipped when there are no questions, but the answer-key section heading
        // is still printed further down.
        if (mcq != null && mcq.length() > 0) {
            html.append("<section class='topic'><h2><span class='topic-number'>۱</span><span>بخش اول: سوالات چهارگزینه ای استاندارد</span></h2>");
            // Persian option letters for indices 0 to 3. The loop below stops at four options so
            // it never reads past this array.
            String[] letters = { "الف", "ب", "ج", "د" };
            for (int i = 0; i < mcq.length(); i++) {
                JSONObject q = mcq.optJSONObject(i);
                if (q == null) continue;
                String diff = clean(q.optString("difficulty", ""));
                // A difficulty label that contains the stem of the hardest level in the Persian
                // prompt gets the red hard badge. English labels such as "Hard" get the normal
                // badge.
                String badge = diff.isEmpty() ? "" : "<span class='ex-badge" + (diff.contains("چالش") ? " ex-badge-hard" : "") + "'>" + escHtml(diff) + "</span>";
                html.append("<div class='ex-q'><p style='margin:0;font-weight:700;'>")
                        .append(toPersianDigits(i + 1)).append(". ").append(CornellDocument.formatInline(clean(q.optString("q", "")))).append(badge).append("</p><ul class='ex-opts'>");
                JSONArray options = q.optJSONArray("options");
                for (int j = 0; options != null && j < Math.min(4, options.length()); j++) {
                    html.append("<li><strong>").append(letters[j]).append(") </strong>").append(CornellDocument.formatInline(clean(options.optString(j, "")))).append("</li>");
                }
                html.append("</ul></div>");
            }
            html.append("</section>");
        }

        if (descriptive != null && descriptive.length() > 0) {
            html.append("<section class='topic'><h2><span class='topic-number'>۲</span><span>بخش دوم: سوالات تشریحی و تحلیلی</span></h2>");
            for (int i = 0; i < descriptive.length(); i++) {
                JSONObject d = descriptive.optJSONObject(i);
                if (d == null) continue;
                String points = clean(d.optString("points", ""));
                String badge = points.isEmpty() ? "" : "<span class='ex-badge'>" + escHtml(points) + "</span>";
                html.append("<div class='ex-q'><p style='margin:0;font-weight:700;'>").append(toPersianDigits(i + 1)).append(". ").append(CornellDocument.formatInline(clean(d.optString("q", "")))).append(badge).append("</p>");
                html.append("<div style='height:44px;border-bottom:1px dashed #CBD5E1;margin-top:8px;'></div></div>");
            }
            html.append("</section>");
        }

        // The ex-key class forces a page break before the key, so the questions can be printed
        // without the answers.
        html.append("<section class='topic ex-key'><h2><span class='topic-number'>✓</span><span>پاسخ نامه کلیدی و تشریحی</span></h2>");
        if (mcq != null && mcq.length() > 0) {
            String[] letters = { "الف", "ب", "ج", "د" };
            html.append("<table class='quiz-table'><thead><tr><th style='white-space:nowrap;width:54px;'>شماره</th><th style='white-space:nowrap;width:78px;'>گزینه صحیح</th><th>توضیح علمی</th></tr></thead><tbody>");
            for (int i = 0; i < mcq.length(); i++) {
                JSONObject q = mcq.optJSONObject(i);
                if (q == null) continue;
                // The correct letter comes from AcademicOutputGuard.answerIndex, not from the raw
                // field. A negative result prints a needs-review marker instead of a letter.
                int ans = AcademicOutputGuard.answerIndex(q);
                html.append("<tr><td><strong>").append(toPersianDigits(i + 1)).append("</strong></td><td><strong>")
                        .append(ans < 0 ? "نیاز به بازبینی" : letters[ans]).append("</strong></td><td>")
                        .append(CornellDocument.formatInline(clean(q.optString("explanation", "")))).append("</td></tr>");
            }
            html.append("</tbody></table>");
        }
        if (descriptive != null && descriptive.length() > 0) {
            html.append("<h3 style='color:#1B506E;margin-top:14px;'>پاسخ سوالات تشریحی</h3>");
            for (int i = 0; i < descriptive.length(); i++) {
                JSONObject d = descriptive.optJSONObject(i);
                if (d == null) continue;
                html.append("<div class='ex-q'><p style='margin:0 0 4px;font-weight:700;color:#1B506E;'>")
                        .append(toPersianDigits(i + 1)).append(". ").append(escHtml(d.optString("q", ""))).append("</p><p style='margin:0;'>")
                        .append(CornellDocument.formatInline(clean(d.optString("modelAnswer", "")))).append("</p></div>");
            }
        }
        html.append("</section></main></body></html>");
        return clean(html.toString());
    }

    /**
     * Convenience overload that renders the interactive page without an extra stylesheet.
     */
    static String renderInteractiveStudyAppHtml(JSONObject pkg) {
        return renderInteractiveStudyAppHtml(pkg, null);
    }

    /**
     * Builds one self-contained interactive page. The MCQs and the flashcards are serialized as
     * JSON into an inline script that grades answers live and runs a repeat-until-known card
     * queue. A null package or missing parts still produce a working page that shows empty-state
     * messages.
     */
    static String renderInteractiveStudyAppHtml(JSONObject pkg, String katexCss) {
        // With a null package the page uses a fixed Persian title. Every later read also checks
        // for null, so nothing throws.
        String title = clean(pkg != null ? pkg.optString("title", "تمرین تعاملی شب امتحان") : "تمرین تعاملی شب امتحان");
        JSONArray mcqArray = new JSONArray();
        JSONArray fcArray = new JSONArray();
        // A JSONException stops collection at the point of failure. Questions and cards gathered
        // before it are kept and the page is still built from them.
        try {
            JSONObject exam = pkg == null ? null : pkg.optJSONObject("exam");
            if (exam != null && exam.optJSONArray("mcq") != null) {
                JSONArray m = exam.optJSONArray("mcq");
                for (int i = 0; i < m.length(); i++) {
                    JSONObject q = m.optJSONObject(i);
                    if (q == null) continue;
                    // Each question is deep-copied through a serialize-and-parse round trip, so
                    // the text rewriting and the answerIndex update below never change the
                    // caller's package.
                    JSONObject copy = new JSONObject(q.toString());
                    copy.put("q", MathTypesetter.toUnicodeScientific(clean(q.optString("q", ""))));
                    copy.put("explanation", MathTypesetter.toUnicodeScientific(clean(q.optString("explanation", ""))));
                    JSONArray options = q.optJSONArray("options");
                    if (options != null) {
                        JSONArray opts = new JSONArray();
                        for (int j = 0; j < options.length(); j++) opts.put(MathTypesetter.toUnicodeScientific(clean(options.optString(j, ""))));
                        copy.put("options", opts);
                    }
                    // answerIndex is recomputed on the copy after its options were rewritten, and
                    // the script treats anything outside 0 to 3 as ungradable.
                    copy.put("answerIndex", AcademicOutputGuard.answerIndex(copy));
                    mcqArray.put(copy);
                }
            }
            // Flashcards are built in a fixed order: formulas, then traps, then descriptive
            // questions, then glossary terms. The script's queue starts in this order.
            JSONArray formulas = pkg == null ? null : pkg.optJSONArray("formulaSheet");
            for (int i = 0; formulas != null && i < formulas.length(); i++) {
                JSONObject f = formulas.optJSONObject(i);
                if (f == null) continue;
                String fName = MathTypesetter.toUnicodeScientific(clean(f.optString("name", "")));
                String fRule = MathTypesetter.toUnicodeScientific(clean(f.optString("formula", "")));
                String fTip = MathTypesetter.toUnicodeScientific(clean(f.optString("tip", "")));
                // A formula card needs both a name and a formula. The tip is appended to the back
                // on its own line only when present.
                if (!fName.isEmpty() && !fRule.isEmpty()) {
                    fcArray.put(new JSONObject().put("tag", "فرمول").put("front", "فرمول و شرط کاربرد: " + fName)
                            .put("back", fRule + (fTip.isEmpty() ? "" : "\nنکته: " + fTip)));
                }
            }
            JSONArray traps = pkg == null ? null : pkg.optJSONArray("examTraps");
            for (int i = 0; traps != null && i < traps.length(); i++) {
                JSONObject t = traps.optJSONObject(i);
                if (t == null) continue;
                String tTrap = MathTypesetter.toUnicodeScientific(clean(t.optString("trap", "")));
                String tRule = MathTypesetter.toUnicodeScientific(clean(t.optString("correctRule", "")));
                // A trap card is made only when both the mistake and the correct rule are
                // non-empty.
                if (!tTrap.isEmpty() && !tRule.isEmpty()) {
                    fcArray.put(new JSONObject().put("tag", "تله امتحانی").put("front", "چرا این اشتباه رایج است؟\n" + tTrap)
                            .put("back", "قاعده درست:\n" + tRule));
                }
            }
            // exam may be null here when the package has no exam object. The loop condition then
            // skips descriptive cards.
            JSONArray descriptive = exam == null ? null : exam.optJSONArray("descriptive");
            for (int i = 0; descriptive != null && i < descriptive.length(); i++) {
                JSONObject d = descriptive.optJSONObject(i);
                if (d == null) continue;
                String dQ = MathTypesetter.toUnicodeScientific(clean(d.optString("q", "")));
                String dA = MathTypesetter.toUnicodeScientific(clean(d.optString("modelAnswer", "")));
                if (!dQ.isEmpty() && !dA.isEmpty()) {
                    fcArray.put(new JSONObject().put("tag", "تشریحی").put("front", dQ).put("back", dA));
                }
            }
            JSONObject notes = pkg == null ? null : pkg.optJSONObject("notes");
            JSONArray glossary = notes == null ? null : notes.optJSONArray("glossary");
            // At most the first eight glossary entries become cards. The back falls back from
            // usage to the English term to the Persian term. Example: an entry with only fa = "X"
            // gets "X" on both sides.
            for (int i = 0; glossary != null && i < Math.min(8, glossary.length()); i++) {
                JSONObject g = glossary.optJSONObject(i);
                if (g == null) continue;
                String gFa = MathTypesetter.toUnicodeScientific(clean(g.optString("fa", "")));
                String gEn = MathTypesetter.toUnicodeScientific(clean(g.optString("en", "")));
                String gUsage = MathTypesetter.toUnicodeScientific(clean(g.optString("usage", "")));
                if (!gFa.isEmpty()) {
                    fcArray.put(new JSONObject().put("tag", "واژه کلیدی").put("front", gFa + (gEn.isEmpty() ? "" : " (" + gEn + ")"))
                            .put("back", gUsage.isEmpty() ? (gEn.isEmpty() ? gFa : gEn) : gUsage));
                }
            }
        } catch (JSONException ignore) {}

        // Escaping "</" as "<\/" stops a "</script>" inside question text from ending the inline
        // script early. JavaScript reads "<\/" as the same two characters, so the data is
        // unchanged.
        String mcqJson = mcqArray.toString().replace("</", "<\\/");
        String fcJson = fcArray.toString().replace("</", "<\\/");

        StringBuilder html = new StringBuilder();
        html.append("<!doctype html><html lang='fa' dir='rtl'><head><meta charset='UTF-8'>");
        html.append("<meta name='viewport' content='width=device-width,initial-scale=1'>");
        html.append("<title>").append(escHtml(title)).append(" - تمرین تعاملی جزوه شو</title>");
        html.append("<style>");
        // Unlike the other renderers, a null stylesheet is left out entirely rather than appended
        // as an empty string.
        if (katexCss != null) html.append(katexCss).append("\n");
        html.append("body{margin:0;font-family:'Vazirmatn','B Nazanin',sans-serif;background:#F1F5F9;color:#0F172A;line-height:1.7;}");
        html.append(".top{background:linear-gradient(135deg,#1B506E,#0F766E);color:#fff;padding:16px 18px;box-shadow:0 4px 16px rgba(15,23,42,.16);}");
        html.append(".top h1{margin:0;font-size:17px;}.top p{margin:4px 0 0;font-size:12px;opacity:.9;}");
        html.append(".tabs{display:flex;gap:8px;padding:12px 14px 0;max-width:860px;margin:0 auto;}");
        html.append(".tab{flex:1;border:none;border-radius:10px;padding:10px;font-family:inherit;font-size:13px;font-weight:700;cursor:pointer;background:#E2E8F0;color:#334155;}");
        html.append(".tab.active{background:#1B506E;color:#fff;}");
        html.append(".wrap{max-width:860px;margin:12px auto 32px;padding:0 14px;}");
        html.append(".card{background:#fff;border-radius:14px;padding:16px;margin-bottom:12px;border:1px solid #E2E8F0;box-shadow:0 2px 10px rgba(15,23,42,.05);}");
        html.append(".hud{display:flex;justify-content:space-between;align-items:center;flex-wrap:wrap;gap:8px;margin-bottom:12px;background:#EEF4F8;padding:10px 14px;border-radius:10px;font-weight:700;color:#1B506E;font-size:13px;}");
        html.append(".opt{display:block;width:100%;text-align:right;margin:7px 0;padding:10px 12px;border:1.5px solid #CBD5E1;border-radius:10px;background:#F8FAFC;font-family:inherit;font-size:13.5px;cursor:pointer;transition:.15s;}");
        html.append(".opt:hover{border-color:#0F766E;background:#F0FDFA;}");
        html.append(".opt.ok{background:#DCFCE7;border-color:#16A34A;color:#14532D;font-weight:700;}");
        html.append(".opt.bad{background:#FEE2E2;border-color:#DC2626;color:#7F1D1D;}");
        html.append(".exp{margin-top:8px;padding:9px 12px;border-radius:8px;background:#F0FDFA;border-right:4px solid #0F766E;font-size:12.8px;display:none;}");
        html.append(".badge{display:inline-block;padding:2px 9px;border-radius:999px;font-size:11px;font-weight:700;background:#EEF4F8;color:#1B506E;margin-right:6px;}");
        html.append(".fc-box{min-height:220px;display:flex;flex-direction:column;justify-content:center;align-items:center;text-align:center;cursor:pointer;padding:24px;border-radius:16px;background:linear-gradient(145deg,#ffffff,#f8fafc);border:2px solid #0F766E;}");
        html.append(".fc-text{font-size:16px;font-weight:700;white-space:pre-line;}");
        html.append(".fc-hint{margin-top:12px;font-size:11.5px;color:#64748B;}");
        html.append(".fc-btns{display:flex;gap:10px;margin-top:14px;}");
        html.append(".btn{flex:1;border:none;border-radius:10px;padding:11px;font-family:inherit;font-size:13.5px;font-weight:700;cursor:pointer;color:#fff;}");
        html.append(".btn-ok{background:#0F766E;}.btn-again{background:#D97706;}.btn-pri{background:#1B506E;}.hide{display:none;}");
        html.append("</style></head><body>");
        html.append("<div class='top'><h1>").append(escHtml(title))
                .append("</h1><p>آزمون شبیه ساز تعاملی (نمره زنده از ۲۰) + فلش کارت لایتنر شب امتحان · جزوه شو</p></div>");
        html.append("<div class='tabs'><button id='tExam' class='tab active' onclick='showTab(\"exam\")'>آزمون شبیه ساز زنده</button>");
        html.append("<button id='tCards' class='tab' onclick='showTab(\"cards\")'>فلش کارت لایتنر (Active Recall)</button></div>");
        html.append("<div class='wrap'>");
        // The HUD spans start with Persian zeros and are overwritten by the script as soon as the
        // user answers a question or the timer ticks.
        html.append("<div id='pExam'><div class='hud'><span id='scoreHud'>نمره فعلی: ۰ از ۲۰</span><span id='progHud'>پاسخ داده شده: ۰</span><span id='timerHud'>زمان: ۰۰:۰۰</span></div><div id='qList'></div></div>");
        html.append("<div id='pCards' class='hide'><div class='hud'><span id='fcCount'>کارت ها: ۰</span><span id='fcDone'>تسلط کامل: ۰</span></div>");
        html.append("<div class='fc-box' onclick='flipCard()'><span id='fcTag' class='badge'></span><div id='fcText' class='fc-text'></div><div id='fcHint' class='fc-hint'>برای دیدن پاسخ روی کارت ضربه بزن</div></div>");
        html.append("<div class='fc-btns'><button class='btn btn-again' onclick='rateCard(false)'>دوباره بپرس (مرور مجدد)</button><button class='btn btn-ok' onclick='rateCard(true)'>بلدم! (حذف از صف)</button></div></div>");
        html.append("</div><script>");
        html.append("const MCQS=").append(mcqJson).append(";");
        html.append("const CARDS=").append(fcJson).append(";");
        // gradable counts only questions with an integer answerIndex from 0 to 3. It is the score
        // denominator, so questions that need review neither help nor hurt the score.
        html.append("const gradable=MCQS.filter(q=>Number.isInteger(q.answerIndex)&&q.answerIndex>=0&&q.answerIndex<4).length;");
        // The timer counts whole seconds from page load and formats them as two-digit minutes and
        // seconds. It keeps running in both tabs.
        html.append("let answered=0,correct=0,sec=0;setInterval(()=>{sec++;const m=String(Math.floor(sec/60)).padStart(2,'0'),s=String(sec%60).padStart(2,'0');document.getElementById('timerHud').textContent='زمان: '+m+':'+s;},1000);");
        // Switching tabs only toggles the hide and active classes. Exam answers, the timer and the
        // card queue all survive the switch.
        html.append("function showTab(w){document.getElementById('pExam').classList.toggle('hide',w!=='exam');document.getElementById('pCards').classList.toggle('hide',w!=='cards');document.getElementById('tExam').classList.toggle('active',w==='exam');document.getElementById('tCards').classList.toggle('active',w==='cards');}");
        html.append("const labels=['الف','ب','ج','د'];");
        html.append("function renderExam(){const box=document.getElementById('qList');if(!MCQS.length){box.innerHTML='<div class=\"card\">سوال چهارگزینه ای ثبت نشده است.</div>';return;}");
        // The question and the explanation are set with textContent, so any markup in the model's
        // text is shown literally and not parsed as HTML.
        html.append("MCQS.forEach((q,qi)=>{const c=document.createElement('div');c.className='card';const diff=q.difficulty?('<span class=\"badge\">'+q.difficulty+'</span>'):'';const heading=document.createElement('div');heading.style.fontWeight='700';heading.textContent=(qi+1)+'. '+q.q+(q.difficulty?' · '+q.difficulty:'');c.appendChild(heading);");
        // Questions with a negative answerIndex show the review notice immediately, before any
        // click.
        html.append("const exp=document.createElement('div');exp.className='exp';exp.textContent='توضیح علمی: '+(q.explanation||'');if(q.answerIndex<0){exp.textContent='پاسخ این سوال نیاز به بازبینی دارد و در نمره حساب نمی شود.';exp.style.display='block';}");
        html.append("(q.options||[]).slice(0,4).forEach((op,oi)=>{const b=document.createElement('button');b.className='opt';b.textContent=labels[oi]+') '+op;");
        // dataset.done allows only one answer per question. The score is rescaled to 20 after
        // every answer. Example: 7 correct out of 10 gradable gives 7 / 10 × 20 = 14.0. A wrong
        // pick also marks the correct option green.
        html.append("b.onclick=()=>{if(c.dataset.done)return;c.dataset.done='1';const ans=q.answerIndex;if(!Number.isInteger(ans)||ans<0||ans>=4){exp.textContent='پاسخ این سوال نیاز به بازبینی دارد و در نمره حساب نمی شود.';exp.style.display='block';return;}answered++;const btns=c.querySelectorAll('.opt');if(oi===ans){b.classList.add('ok');correct++;}else{b.classList.add('bad');if(btns[ans])btns[ans].classList.add('ok');}exp.style.display='block';const sc=(gradable?(correct/gradable*20):0).toFixed(1);document.getElementById('scoreHud').textContent='نمره فعلی: '+sc+' از ۲۰';document.getElementById('progHud').textContent='پاسخ داده شده: '+answered+' از '+gradable;};c.appendChild(b);});c.appendChild(exp);box.appendChild(c);});}");
        // The queue holds card indices in build order. mastered counts cards removed as known, and
        // flipped records which side is shown.
        html.append("let queue=CARDS.map((_,i)=>i),mastered=0,flipped=false;function renderCard(){document.getElementById('fcCount').textContent='باقی مانده در صف مرور: '+queue.length;document.getElementById('fcDone').textContent='تسلط کامل: '+mastered;");
        // An empty queue shows a completion message instead of a card. If there were no cards at
        // all, this message appears straight away.
        html.append("if(!queue.length){document.getElementById('fcTag').textContent='آفرین!';document.getElementById('fcText').textContent='همه فلش کارت های این درس را با موفقیت مرور کردی!';document.getElementById('fcHint').textContent='';return;}");
        html.append("const item=CARDS[queue[0]];flipped=false;document.getElementById('fcTag').textContent=item.tag||'کارت';document.getElementById('fcText').textContent=item.front;document.getElementById('fcHint').textContent='برای دیدن پاسخ روی کارت ضربه بزن';}");
        html.append("function flipCard(){if(!queue.length)return;const item=CARDS[queue[0]];flipped=!flipped;document.getElementById('fcText').textContent=flipped?item.back:item.front;document.getElementById('fcHint').textContent=flipped?'اگر بلد بودی «بلدم» وگرنه «دوباره بپرس» را بزن':'برای دیدن پاسخ روی کارت ضربه بزن';}");
        // Rating removes the head of the queue. A known card is counted and dropped, and an
        // unknown card is appended to the end. A card therefore returns after every other
        // remaining card, and the session ends only when all are marked known.
        html.append("function rateCard(ok){if(!queue.length)return;const cur=queue.shift();if(ok)mastered++;else queue.push(cur);renderCard();}");
        // The first question list and the first card are rendered once the data and functions are
        // defined, which is why this call comes at the very end of the script.
        html.append("renderExam();renderCard();</script></body></html>");
        return html.toString();
    }

    /* ------------------------------ Helpers ------------------------------ */

    private static String[] splitTwoLines(String text, int maxChars) {
        // Text at or under maxChars stays on one line. Otherwise the space nearest the middle is
        // chosen, and the first such space wins on ties.
        if (text.length() <= maxChars) return new String[] { text };
        int mid = text.length() / 2;
        int split = -1;
        int best = 999;
        // Example: "ab cdefghij klmnopqrstu" has length 23 and mid 11, with spaces at 2 and 11.
        // The split lands at 11, giving "ab cdefghij" and "klmnopqrstu".
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == ' ') {
                int d = Math.abs(i - mid);
                if (d < best) {
                    best = d;
                    split = i;
                }
            }
        }
        // With no space (split = −1), or a split within two characters of either end, the text is
        // kept as one line rather than leaving a tiny fragment.
        if (split <= 2 || split >= text.length() - 2) return new String[] { text };
        return new String[] { text.substring(0, split).trim(), text.substring(split + 1).trim() };
    }

    /**
     * Keeps at most maxWords whitespace-separated words. Example: "a b c d e f" with maxWords = 5
     * gives "a b c d e". Null or empty input gives "".
     */
    private static String trimWords(String text, int maxWords) {
        if (text == null || text.isEmpty()) return "";
        String[] words = text.trim().split("\\s+");
        // When within the limit, the trimmed original is returned with its inner spacing intact.
        // Only a cut text has its words rejoined with single spaces.
        if (words.length <= maxWords) return text.trim();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < maxWords; i++) {
            if (i > 0) b.append(' ');
            b.append(words[i]);
        }
        return b.toString();
    }

    /**
     * Character cap used for all SVG labels. The actual cutting rule belongs to
     * LessonText.cleanPhrase.
     */
    private static String trimChars(String text, int maxChars) {
        return LessonText.cleanPhrase(text, maxChars);
    }

    /**
     * Locale.US keeps the decimal point a dot. A default locale that uses a comma would otherwise
     * produce invalid SVG coordinates. Example: 155.33 becomes "155.3".
     */
    private static String fmt1(double d) {
        return String.format(Locale.US, "%.1f", d);
    }

    /**
     * Maps each ASCII digit to its Persian digit for display. Example: 12 becomes "۱۲". A minus
     * sign would be kept as it is.
     */
    private static String toPersianDigits(int number) {
        return String.valueOf(number)
                .replace('0', '۰')
                .replace('1', '۱')
                .replace('2', '۲')
                .replace('3', '۳')
                .replace('4', '۴')
                .replace('5', '۵')
                .replace('6', '۶')
                .replace('7', '۷')
                .replace('8', '۸')
                .replace('9', '۹');
    }

    static String clean(String value) {
        if (value == null) return "";
        return value.replace("\u200C", " ").replace("—", " - ").replace("–", "-").replaceAll("\\s{2,}", " ").trim();
    }

    private static String escHtml(String value) {
        // The text is cleaned before escaping. The ampersand is replaced first so that the "&lt;"
        // and "&gt;" produced afterwards are not escaped a second time.
        return clean(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
