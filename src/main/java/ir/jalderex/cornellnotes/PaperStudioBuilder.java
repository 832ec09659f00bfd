/*
 * The seminar and paper studio (سمینار و مقاله علمی): its reading modes, the model prompt for a
 * paper's text in the chosen mode, the tolerant reading of the model's JSON answer, and the result
 * as a report that LabReportBuilder.writeDocx writes as a Word file.
 */
package ir.jalderex.cornellnotes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PaperStudioBuilder {
    private PaperStudioBuilder() {
    }

    enum Mode {
        SUMMARY("summary", "خلاصه ساختاریافته", "مسئله، روش، داده ها، نتایج و محدودیت های مقاله در چند بخش کوتاه."),
        CRITIQUE("critique", "نقد علمی", "نقاط قوت و ضعف، اعتبار روش، تهدیدهای اعتبار و پرسش های داوری."),
        SEMINAR("seminar", "متن ارائه سمینار", "طرح ارائه با عنوان هر اسلاید و نکات گفتاری برای سمینار کلاس."),
        GLOSSARY("glossary", "واژه نامه و مفاهیم", "اصطلاحات کلیدی مقاله با معادل فارسی و توضیح کوتاه.");

        final String key;
        final String labelFa;
        final String descriptionFa;

        Mode(String key, String labelFa, String descriptionFa) {
            this.key = key;
            this.labelFa = labelFa;
            this.descriptionFa = descriptionFa;
        }
    }

    /** The model prompt for a paper's text (trimmed to the first 60,000 characters). */
    static String buildPrompt(Mode mode, String title, String paperText) {
        Mode m = mode == null ? Mode.SUMMARY : mode;
        String body = paperText == null ? "" : paperText.trim();
        if (body.length() > 60000) body = body.substring(0, 60000);
        return "شما دستیار پژوهشی دانشجوی تحصیلات تکمیلی هستید. عنوان مقاله: "
                + (title == null || title.trim().isEmpty() ? "نامشخص" : title.trim())
                + "\nحالت: " + m.labelFa + " — " + m.descriptionFa
                + "\n<paper_mode>" + m.key + "</paper_mode>"
                + "\nمتن مقاله:\n<paper_text>\n" + body + "\n</paper_text>"
                + "\n\nفقط یک شیء JSON برگردان با کلیدهای title (رشته) و sections (آرایه ای از {heading, paragraphs:[...], bullets:[...]}) به فارسی.";
    }

    static JSONObject parseResponse(String text) throws JSONException {
        if (text == null) throw new JSONException("پاسخ خالی بود");
        int start = text.indexOf('{'), end = text.lastIndexOf('}');
        if (start < 0 || end <= start) throw new JSONException("پاسخ مدل ساختار JSON نداشت");
        JSONObject o = new JSONObject(text.substring(start, end + 1));
        if (o.optJSONArray("sections") == null) throw new JSONException("پاسخ مدل بخشی نداشت");
        return o;
    }

    /** The model's sections as a report for LabReportBuilder.writeDocx. */
    static JSONObject toReport(Mode mode, String paperTitle, JSONObject answer) throws JSONException {
        return new JSONObject().put("title", answer.optString("title", paperTitle == null ? "مقاله" : paperTitle))
                .put("course", (mode == null ? Mode.SUMMARY : mode).labelFa)
                .put("sections", answer.optJSONArray("sections") == null ? new JSONArray() : answer.getJSONArray("sections"));
    }
}
