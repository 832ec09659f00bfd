/*
 * The homework solver studio (حل تمرین و مسئله): its solving modes, the model prompt for one
 * exercise in the chosen mode, the tolerant reading of the model's JSON answer, and the solved
 * exercise as a report that LabReportBuilder.writeDocx writes as a Word file.
 */
package ir.jalderex.cornellnotes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class HomeworkSolverBuilder {
    private HomeworkSolverBuilder() {
    }

    enum Mode {
        STEP_BY_STEP("step_by_step", "حل گام به گام", "هر گام با دلیل، رابطه و محاسبه تا جواب نهایی نوشته می شود."),
        HINTS_ONLY("hints_only", "فقط راهنمایی", "راهنمایی گام به گام بدون لو دادن جواب نهایی، برای تمرین خودتان."),
        CHECK_MY_ANSWER("check_my_answer", "بررسی پاسخ من", "پاسخ شما بررسی و اشکال هر گام مشخص می شود."),
        SIMILAR_PRACTICE("similar_practice", "نمونه سوال مشابه", "حل کامل به همراه دو تمرین مشابه برای امتحان.");

        final String key;
        final String labelFa;
        final String descriptionFa;

        Mode(String key, String labelFa, String descriptionFa) {
            this.key = key;
            this.labelFa = labelFa;
            this.descriptionFa = descriptionFa;
        }
    }

    /** The model prompt for one exercise; the answer must be one JSON object. */
    static String buildPrompt(Mode mode, String course, String problem) {
        Mode m = mode == null ? Mode.STEP_BY_STEP : mode;
        return "شما استاد حل تمرین دانشگاه هستید. درس: " + (course == null || course.trim().isEmpty() ? "عمومی" : course.trim())
                + "\nحالت: " + m.labelFa + " — " + m.descriptionFa
                + "\n<homework_mode>" + m.key + "</homework_mode>"
                + "\nصورت مسئله:\n<homework_problem>\n" + (problem == null ? "" : problem.trim()) + "\n</homework_problem>"
                + "\n\nفقط یک شیء JSON برگردان با کلیدهای: title (رشته)، given (آرایه داده ها)، "
                + "steps (آرایه ای از {title, explanation, equation})، finalAnswer (رشته؛ در حالت فقط راهنمایی خالی)، "
                + "checks (آرایه نکات بررسی)، practice (آرایه تمرین های مشابه). معادله ها را با LaTeX ساده بنویس.";
    }

    /** Reads the model's answer: the first JSON object in the text, code fences allowed. */
    static JSONObject parseResponse(String text) throws JSONException {
        if (text == null) throw new JSONException("پاسخ خالی بود");
        int start = text.indexOf('{'), end = text.lastIndexOf('}');
        if (start < 0 || end <= start) throw new JSONException("پاسخ مدل ساختار JSON نداشت");
        JSONObject o = new JSONObject(text.substring(start, end + 1));
        if (o.optJSONArray("steps") == null) o.put("steps", new JSONArray());
        return o;
    }

    /** The solved exercise as a report for LabReportBuilder.writeDocx. */
    static JSONObject toReport(Mode mode, String problem, JSONObject solution) throws JSONException {
        JSONArray sections = new JSONArray();
        sections.put(new JSONObject().put("heading", "صورت مسئله").put("paragraphs", new JSONArray().put(problem == null ? "" : problem.trim())));
        JSONArray given = solution.optJSONArray("given");
        if (given != null && given.length() > 0) sections.put(new JSONObject().put("heading", "داده ها").put("bullets", given));
        JSONArray steps = solution.optJSONArray("steps");
        for (int i = 0; steps != null && i < steps.length(); i++) {
            JSONObject s = steps.optJSONObject(i);
            if (s == null) continue;
            JSONObject sec = new JSONObject().put("heading", "گام " + (i + 1) + ": " + s.optString("title", ""))
                    .put("paragraphs", new JSONArray().put(s.optString("explanation", "")));
            String eq = s.optString("equation", "").trim();
            if (!eq.isEmpty()) sec.put("equations", new JSONArray().put(eq));
            sections.put(sec);
        }
        String answer = solution.optString("finalAnswer", "").trim();
        if (!answer.isEmpty()) sections.put(new JSONObject().put("heading", "جواب نهایی").put("paragraphs", new JSONArray().put(answer)));
        for (String[] k : new String[][]{{"checks", "بررسی و نکات"}, {"practice", "تمرین های مشابه"}}) {
            JSONArray a = solution.optJSONArray(k[0]);
            if (a != null && a.length() > 0) sections.put(new JSONObject().put("heading", k[1]).put("bullets", a));
        }
        return new JSONObject().put("title", solution.optString("title", "حل تمرین"))
                .put("course", (mode == null ? Mode.STEP_BY_STEP : mode).labelFa).put("sections", sections);
    }
}
