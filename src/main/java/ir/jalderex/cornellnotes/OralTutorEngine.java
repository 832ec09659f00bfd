/*
 * Turns a lesson's notes into Persian prompts for a language model that runs an oral exam, reads
 * the model's JSON replies, renders an HTML report of the session, and records weak or strong
 * concepts. The lesson context from buildContextFromLesson goes into a Session. That context feeds
 * the opening-question prompt and, after each answer, the evaluation prompt. Replies are read by
 * parseOpeningQuestion and parseEvaluation. The Turn objects held in the session's list feed later
 * prompts as questions not to repeat, and also the average score, the readiness label and the
 * report.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
final class OralTutorEngine {

    private OralTutorEngine() {
    }

    /**
     * Writes a title line, adding the session after a separator when it is non-empty, then the
     * optional hook, then each section's numbered header and bullet lines. A null lesson gives an
     * empty string. A lesson without notes, or notes without sections, returns only what has been
     * written so far. Headers use the raw index plus one, so a null section at index 1 leaves the
     * next header numbered 3.
     */
    static String buildContextFromLesson(JSONObject lesson) {
        if (lesson == null) return "";
        StringBuilder sb = new StringBuilder();
        LessonDetails details = LessonDetails.from(lesson);
        sb.append("درس: ").append(clean(details.title()));
        if (!clean(details.session).isEmpty()) sb.append(" | ").append(clean(details.session));
        sb.append("\n");
        
        JSONObject notes = lesson.optJSONObject("notes");
        if (notes == null) return sb.toString();
        
        String hook = clean(notes.optString("sessionHook", ""));
        if (!hook.isEmpty()) sb.append("پیام محوری: ").append(hook).append("\n");
        
        JSONArray sections = notes.optJSONArray("sections");
        if (sections == null) return sb.toString();
        
        for (int i = 0; i < sections.length(); i++) {
            // The 9000-character check runs before appending, so the limit is soft: a header or
            // bullet added at length 8999 still goes in whole.
            if (sb.length() >= 9000) break;
            JSONObject section = sections.optJSONObject(i);
            if (section == null) continue;
            sb.append("\n[").append(i + 1).append(". ").append(clean(section.optString("title"))).append("]\n");
            JSONArray blocks = section.optJSONArray("notes");
            if (blocks == null) continue;
            for (int j = 0; j < blocks.length(); j++) {
                if (sb.length() >= 9000) break;
                JSONObject block = blocks.optJSONObject(j);
                if (block == null) continue;
                sb.append("- ").append(clean(block.optString("text"))).append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * The session must be non-null because its persona, title and context are read directly. The
     * context is cut to its first 8000 characters. The reply is asked for as a JSON object with
     * question and hint keys.
     */
    static String buildOpeningQuestionPrompt(Session session) {
        StringBuilder sb = new StringBuilder();
        sb.append("تو در نقش «").append(session.persona.labelFa).append("» هستی و یک جلسه پرسش و پاسخ شفاهی دانشگاهی برگزار می کنی.\n");
        sb.append("موضوع جلسه: ").append(session.title).append("\n");
        sb.append("متن و محتوای مرجع:\n").append(truncate(session.contextBrief, 8000)).append("\n\n");
        sb.append("یک سوال مفهومی، چالشی و دقیق برای شروع جلسه طراحی کن که درک عمیق دانشجو را بسنجد (نه سوال حفظی سطحی).\n");
        sb.append("مطلقا نیم فاصله (ZWNJ) ننویس.\n");
        sb.append("فقط یک JSON Object با ساختار زیر برگردان:\n");
        sb.append("{\"question\":\"متن سوال اول به فارسی روان و رسمی\",\"hint\":\"یک راهنمایی کوتاه یک جمله ای در صورت نیاز\"}\n");
        return sb.toString();
    }

    /**
     * The context is cut shorter here, to 6500 characters, to leave room for the question history
     * and the rubric. The current question and answer are cleaned, but earlier turn questions are
     * appended as stored.
     */
    static String buildEvaluateTurnPrompt(Session session, String question, String studentAnswer) {
        StringBuilder sb = new StringBuilder();
        sb.append("تو در نقش «").append(session.persona.labelFa).append("» هستی.\n");
        sb.append("موضوع جلسه: ").append(session.title).append("\n");
        sb.append("محتوای مرجع علمی:\n").append(truncate(session.contextBrief, 6500)).append("\n");
        
        // Earlier questions are listed only when turns exist, so the model is told which ones not
        // to ask again.
        if (!session.turns.isEmpty()) {
            sb.append("سوالات پرسیده شده قبلی (تکرار نکن):\n");
            for (Turn t : session.turns) {
                sb.append("- ").append(t.question).append("\n");
            }
        }
        
        sb.append("\nسوال فعلی: ").append(clean(question)).append("\n");
        sb.append("پاسخ دانشجو (گفتاری یا تایپی): ").append(clean(studentAnswer)).append("\n\n");
        
        sb.append("ماموریت ارزیابی:\n");
        sb.append("1. پاسخ دانشجو را منصفانه ولی دقیق علمی از ۰ تا ۱۰۰ نمره بده.\n");
        sb.append("2. نقاط قوت پاسخ (strengths)، خطاها یا جاافتادگی های علمی دقیق (corrections) و پاسخ کامل ایده آل برای جلسه دفاع/امتحان (idealAnswer) را بنویس.\n");
        sb.append("3. یک سوال بعدی هوشمند (followUpQuestion) متناسب با سطح پاسخ دانشجو طراحی کن (اگر خوب جواب داد کمی عمیق تر بپرس، اگر ضعف داشت روی بخش بعدی یا رفع همان ابهام تمرکز کن).\n");
        sb.append("4. مطلقا نیم فاصله (ZWNJ) و خط تیره کشیده ننویس.\n");
        sb.append("5. فقط یک JSON Object معتبر برگردان:\n");
        sb.append("{\"score\":80,\"verdict\":\"عالی|خوب|نیازمند تکمیل|نادرست\",\"strengths\":\"نقاط قوت پاسخ\",\"corrections\":\"خطاها یا نکات جاافتاده\",\"idealAnswer\":\"پاسخ کامل و علمی استاندارد\",\"followUpQuestion\":\"سوال بعدی جلسه\"}\n");
        return sb.toString();
    }

    /**
     * Prefers the question key and falls back to followUpQuestion, then to a fixed Persian prompt,
     * so a reply with neither still yields a usable question.
     */
    static String parseOpeningQuestion(String rawJson) throws JSONException {
        JSONObject object = LectureBrainEngine.parseFlexibleJsonObject(rawJson);
        return clean(object.optString("question",
                object.optString("followUpQuestion", "لطفا مهم ترین مفهوم محوری این مبحث را به زبان علمی توضیح دهید.")));
    }

    /**
     * Builds a fresh object that always has all six keys, whatever the reply held. A missing score
     * becomes 60, and out-of-range scores are clamped: 140 gives 100 and -5 gives 0. Missing text
     * fields become empty strings.
     */
    static JSONObject parseEvaluation(String rawJson) throws JSONException {
        JSONObject raw = LectureBrainEngine.parseFlexibleJsonObject(rawJson);
        JSONObject evaluation = new JSONObject();
        evaluation.put("score", Math.max(0, Math.min(100, raw.optInt("score", 60))));
        evaluation.put("verdict", clean(raw.optString("verdict", "ارزیابی شد")));
        evaluation.put("strengths", clean(raw.optString("strengths", "")));
        evaluation.put("corrections", clean(raw.optString("corrections", "")));
        evaluation.put("idealAnswer", clean(raw.optString("idealAnswer", "")));
        evaluation.put("followUpQuestion", clean(raw.optString("followUpQuestion", "")));
        return evaluation;
    }

    /**
     * A null session yields an empty page. The header shows the rounded average and the readiness
     * label. Title, persona and verdict go through escape, while question, answer and feedback
     * text go through formatInline.
     */
    static String renderReportHtml(Session session, String workspaceCss) {
        if (session == null) return "<html><body></body></html>";
        int avg = session.averageScore();
        StringBuilder html = new StringBuilder();
        html.append("<!doctype html><html lang='fa' dir='rtl'><head><meta charset='utf-8'>")
                .append("<meta name='viewport' content='width=device-width,initial-scale=1'>")
                .append(CornellDocument.katexHeadTags())
                .append("<style>").append(workspaceCss == null ? "" : workspaceCss).append("\n");
        html.append(".tutor-hero{background:#174E5E;color:#fff;padding:16px 20px;border-radius:14px;border-bottom:4px solid #C58A2C;margin-bottom:14px;}")
            .append(".tutor-hero h1{margin:0 0 6px;font-size:15pt;color:#fff;}")
            .append(".score-pill{display:inline-block;background:#C58A2C;color:#fff;padding:4px 12px;border-radius:999px;font-weight:700;font-size:10.5pt;margin-top:6px;}")
            .append(".turn-card{border:1px solid #CBD9E2;border-radius:12px;padding:12px 14px;margin:12px 0;background:#fff;}")
            .append(".turn-q{font-weight:700;color:#174E5E;margin-bottom:6px;}")
            .append(".turn-a{background:#F5F8FA;padding:8px 10px;border-radius:8px;margin:6px 0;}")
            .append(".turn-ok{background:#EEF6F2;border-right:4px solid #2F6B54;padding:8px 10px;border-radius:8px;margin:6px 0;}")
            .append(".turn-err{background:#FBECE9;border-right:4px solid #B83B28;padding:8px 10px;border-radius:8px;margin:6px 0;}")
            .append(".turn-ideal{background:#FDF6EA;border-right:4px solid #C58A2C;padding:8px 10px;border-radius:8px;margin:6px 0;}")
            .append("</style></head><body><main class='document'>");
            
        html.append("<header class='tutor-hero'><h1>کارنامه شبیه ساز دفاع و امتحان شفاهی</h1>")
            .append("<div>موضوع: <strong>").append(CornellDocument.escape(session.title)).append("</strong> · نقش: ")
            .append(CornellDocument.escape(session.persona.labelFa)).append("</div>")
            .append("<span class='score-pill'>میانگین نمره: ").append(avg).append(" از ۱۰۰ · ")
            .append(CornellDocument.escape(session.readinessLabel())).append("</span></header>");

        for (Turn t : session.turns) {
            html.append("<section class='turn-card'>")
                .append("<div class='turn-q'>سوال ").append(t.index).append(" (نمره: ").append(t.score).append("/100 · ").append(CornellDocument.escape(t.verdict)).append("): ")
                .append(CornellDocument.formatInline(t.question)).append("</div>")
                .append("<div class='turn-a'><strong>پاسخ دانشجو: </strong>").append(CornellDocument.formatInline(t.studentAnswer)).append("</div>");
            // The strengths, corrections and ideal-answer boxes appear only for non-empty text.
            // This calls isEmpty, so these Turn fields must be non-null.
            if (!t.strengths.isEmpty()) {
                html.append("<div class='turn-ok'><strong>نقاط قوت: </strong>").append(CornellDocument.formatInline(t.strengths)).append("</div>");
            }
            if (!t.corrections.isEmpty()) {
                html.append("<div class='turn-err'><strong>اصلاح علمی و نکات جاافتاده: </strong>").append(CornellDocument.formatInline(t.corrections)).append("</div>");
            }
            if (!t.idealAnswer.isEmpty()) {
                html.append("<div class='turn-ideal'><strong>پاسخ ایده آل جلسه دفاع: </strong>").append(CornellDocument.formatInline(t.idealAnswer)).append("</div>");
            }
            html.append("</section>");
        }
        
        html.append("</main>").append(CornellDocument.katexBootstrapScript()).append("</body></html>");
        // The replacements run over the whole page, including the workspace CSS and KaTeX tags.
        // They turn ZWNJ into a space, the em dash into a spaced hyphen and the en dash into a
        // plain hyphen.
        return html.toString().replace("\u200c", " ").replace("\u2014", " - ").replace("\u2013", "-");
    }

    /**
     * Skipped when the context, the turn or a non-blank topic title is missing.
     */
    static void recordTurnOutcome(android.content.Context context, String topicTitle, Turn turn) {
        if (context == null || turn == null || topicTitle == null || topicTitle.trim().isEmpty()) return;

        // The corrections text stands in for the concept only when the score is below 70 and
        // corrections exist; otherwise the question is used.
        String conceptStr = (turn.corrections.isEmpty() || turn.score >= 70) ? turn.question : turn.corrections;
        // Concepts shorter than four characters after trimming are dropped.
        if (conceptStr == null || conceptStr.trim().length() < 4) return;

        // Scores from 70 to 84 record nothing. For example, a score of 55 with corrections records
        // those corrections as a failed attempt, and a score of 90 records the question as a
        // success.
        if (turn.score < 70) {
            WeakConceptMemory.recordAttempt(context, topicTitle, conceptStr, false, "oral_tutor");
        } else if (turn.score >= 85) {
            WeakConceptMemory.recordAttempt(context, topicTitle, turn.question, true, "oral_tutor");
        }
    }

    /**
     * Cuts by UTF-16 char count and maps null to an empty string, so the prompt builders never
     * append "null".
     */
    private static String truncate(String text, int max) {
        if (text == null) return "";
        return text.length() > max ? text.substring(0, max) : text;
    }

    private static String clean(String text) {
        return LectureBrainEngine.clean(text);
    }

    // =============================================================== Data Classes

    enum Persona {
        DEFENSE_PANEL("داور جلسه دفاع و سمینار", "Strict Thesis & Seminar Defense Panelist"),
        ORAL_EXAMINER("استاد ممتحن امتحان شفاهی", "University Oral Course Examiner"),
        SOCRATIC_TUTOR("استاد خصوصی گام به گام", "Supportive Socratic Private Tutor");

        /**
         * labelFa is inserted into prompts and the report; labelEn is not read in this class.
         */
        final String labelFa;
        final String labelEn;
        Persona(String fa, String en) { labelFa = fa; labelEn = en; }
    }

    /**
     * The title and context are cleaned once at construction, and a null persona falls back to
     * ORAL_EXAMINER. currentQuestion is mutable and not read in this class.
     */
    static final class Session {
        final String title;
        final Persona persona;
        final String contextBrief;
        final List<Turn> turns = new ArrayList<>();
        String currentQuestion = "";

        Session(String title, Persona persona, String contextBrief) {
            this.title = clean(title);
            this.persona = persona == null ? Persona.ORAL_EXAMINER : persona;
            this.contextBrief = clean(contextBrief);
        }

        /**
         * Divides as a float and rounds half up, so no turns gives 0. For example, scores 80, 85
         * and 90 give 85, and scores 70 and 75 give 72.5, which rounds to 73.
         */
        int averageScore() {
            if (turns.isEmpty()) return 0;
            int sum = 0;
            for (Turn t : turns) sum += t.score;
            return Math.round(sum / (float) turns.size());
        }

        /**
         * Uses thresholds of 85 and 68 on the rounded average. The empty check after averaging
         * makes a session with no answers read as not yet answered rather than as needing
         * practice.
         */
        String readinessLabel() {
            int avg = averageScore();
            if (turns.isEmpty()) return "هنوز پاسخی ثبت نشده";
            if (avg >= 85) return "عالی · کاملاً آماده امتحان و دفاع";
            if (avg >= 68) return "خوب · نیازمند مرور جزئی چند نکته";
            return "نیازمند تمرین و مرور عمیق تر";
        }
    }

    /**
     * Keeps one answered question with its evaluation. Values are stored exactly as passed,
     * without cleaning or clamping.
     */
    static final class Turn {
        final int index;
        final String question;
        final String studentAnswer;
        final int score;
        final String verdict;
        final String strengths;
        final String corrections;
        final String idealAnswer;

        Turn(int index, String question, String studentAnswer, int score, String verdict,
             String strengths, String corrections, String idealAnswer) {
            this.index = index;
            this.question = question;
            this.studentAnswer = studentAnswer;
            this.score = score;
            this.verdict = verdict;
            this.strengths = strengths;
            this.corrections = corrections;
            this.idealAnswer = idealAnswer;
        }
    }
}
