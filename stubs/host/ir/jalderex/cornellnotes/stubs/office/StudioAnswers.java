/*
 * Part of the model gateway stand-in (stubs/gateway/ModelGateway calls it): the answers to the
 * homework solver and paper studio prompts, computed from the exercise or paper text in each
 * request, never stored. Homework: the numbers in the problem become the given data, each
 * sentence a step, and an arithmetic expression in the problem is evaluated as the final answer
 * (left empty in the hints-only mode). Paper: each paragraph becomes a section headed by its first
 * words, with its first sentence as the paragraph and the rest as bullets.
 */
package ir.jalderex.cornellnotes.stubs.office;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks for the homework tag before the paper tag, so a prompt carrying both is answered as
 * homework, and between() takes the text from the first opening tag to the first closing tag after
 * it, or "" when either is missing. Homework first turns Extended Arabic-Indic digits and the
 * Arabic decimal separator into Latin ones. It then keeps at most 8 numbers, one step for each of
 * at most 6 sentences, and one extra step for the first expression. The nested Calc evaluates that
 * expression by recursive descent, with ^ binding tighter than * and / and grouping to the right.
 * format prints whole values without decimals and others to four significant digits.
 */
public final class StudioAnswers {
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(?:\\.\\d+)?\\s*[A-Za-z/%]*");
    private static final Pattern EXPRESSION = Pattern.compile("[-+]?\\d+(?:\\.\\d+)?(?:\\s*[-+*/×÷^]\\s*\\(?\\s*\\d+(?:\\.\\d+)?\\s*\\)?)+");

    private StudioAnswers() {
    }

    /** The answer text for a studio prompt, or null when the prompt is not a studio's. */
    public static String answer(String prompt) throws JSONException {
        if (prompt.contains("<homework_problem>")) {
            return homework(between(prompt, "<homework_problem>", "</homework_problem>"),
                    between(prompt, "<homework_mode>", "</homework_mode>"));
        }
        if (prompt.contains("<paper_text>")) return paper(between(prompt, "<paper_text>", "</paper_text>"));
        return null;
    }

    private static String between(String text, String open, String close) {
        int a = text.indexOf(open), b = text.indexOf(close, Math.max(a, 0));
        return a < 0 || b < 0 ? "" : text.substring(a + open.length(), b).trim();
    }

    private static String latin(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c >= '۰' && c <= '۹') b.append((char) ('0' + c - '۰'));
            else if (c == '٫') b.append('.');
            else b.append(c);
        }
        return b.toString();
    }

    private static List<String> sentences(String text) {
        List<String> out = new ArrayList<>();
        for (String s : text.split("(?<=[.!?؟])\\s+|\\n+")) if (!s.trim().isEmpty()) out.add(s.trim());
        return out;
    }

    private static String homework(String problem, String mode) throws JSONException {
        String text = latin(problem);
        JSONArray given = new JSONArray();
        Matcher m = NUMBER.matcher(text);
        while (m.find() && given.length() < 8) given.put(m.group().trim());
        JSONArray steps = new JSONArray();
        List<String> parts = sentences(problem);
        for (int i = 0; i < parts.size() && i < 6; i++) {
            steps.put(new JSONObject().put("title", "بررسی جمله " + (i + 1)).put("explanation", parts.get(i)).put("equation", ""));
        }
        String result = "";
        Matcher e = EXPRESSION.matcher(text);
        if (e.find()) {
            String expr = e.group();
            double value = new Calc(expr.replace('×', '*').replace('÷', '/')).parse();
            steps.put(new JSONObject().put("title", "محاسبه").put("explanation", "عبارت مسئله را حساب می کنیم.")
                    .put("equation", expr + " = " + format(value)));
            result = format(value);
        }
        if ("hints_only".equals(mode)) result = "";
        String title = parts.isEmpty() ? "حل تمرین" : parts.get(0);
        if (title.length() > 60) title = title.substring(0, 60);
        return new JSONObject().put("title", "حل: " + title).put("given", given).put("steps", steps)
                .put("finalAnswer", result).put("checks", new JSONArray().put("تعداد داده های خوانده شده: " + given.length()))
                .put("practice", new JSONArray()).toString();
    }

    private static String format(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format(Locale.US, "%.4g", v);
    }

    private static String paper(String text) throws JSONException {
        JSONArray sections = new JSONArray();
        String title = "";
        for (String paragraph : text.split("\\n\\s*\\n|\\n")) {
            List<String> parts = sentences(paragraph);
            if (parts.isEmpty()) continue;
            if (title.isEmpty()) title = parts.get(0).length() > 80 ? parts.get(0).substring(0, 80) : parts.get(0);
            String[] words = parts.get(0).split("\\s+");
            StringBuilder heading = new StringBuilder();
            for (int i = 0; i < words.length && i < 5; i++) heading.append(i > 0 ? " " : "").append(words[i]);
            JSONArray bullets = new JSONArray();
            for (int i = 1; i < parts.size(); i++) bullets.put(parts.get(i));
            sections.put(new JSONObject().put("heading", heading.toString())
                    .put("paragraphs", new JSONArray().put(parts.get(0))).put("bullets", bullets));
        }
        return new JSONObject().put("title", title.isEmpty() ? "مقاله" : title).put("sections", sections).toString();
    }

    /** A small calculator for + - * / ^ and parentheses. */
    private static final class Calc {
        private final String s;
        private int pos;

        Calc(String s) {
            this.s = s.replace(" ", "");
        }

        double parse() {
            return sum();
        }

        private double sum() {
            double v = product();
            while (pos < s.length() && (s.charAt(pos) == '+' || s.charAt(pos) == '-')) {
                v = s.charAt(pos++) == '+' ? v + product() : v - product();
            }
            return v;
        }

        private double product() {
            double v = power();
            while (pos < s.length() && (s.charAt(pos) == '*' || s.charAt(pos) == '/')) {
                v = s.charAt(pos++) == '*' ? v * power() : v / power();
            }
            return v;
        }

        private double power() {
            double v = atom();
            if (pos < s.length() && s.charAt(pos) == '^') {
                pos++;
                v = Math.pow(v, power());
            }
            return v;
        }

        private double atom() {
            if (pos < s.length() && s.charAt(pos) == '(') {
                pos++;
                double v = sum();
                if (pos < s.length() && s.charAt(pos) == ')') pos++;
                return v;
            }
            int start = pos;
            if (pos < s.length() && (s.charAt(pos) == '-' || s.charAt(pos) == '+')) pos++;
            while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) pos++;
            return Double.parseDouble(s.substring(start, pos));
        }
    }
}
