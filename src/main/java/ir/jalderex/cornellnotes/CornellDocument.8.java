package ir.jalderex.cornellnotes;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CornellDocument {
    private static final Pattern INLINE_DOLLAR_MATH = Pattern.compile("");
    private static final Pattern HTML_TAG_OR_TOKEN = Pattern.compile(
            "",
            Pattern.DOTALL
    );
    private static final Pattern HTML_LATIN_RUN = Pattern.compile(
            ""
    );

    private static String formatBullet(String text) {
        if (text != null && text.contains("**")) return CornellDocument.formatInline(text);
        int colon = text.indexOf(':');
        if (colon >= 2 && colon <= 48 && colon + 1 < text.length() && !text.substring(0, colon).contains("http")) {
            return "<strong>" + CornellDocument.escape(text.substring(0, colon + 1)) + "</strong>" + CornellDocument.formatInline(text.substring(colon + 1));
        }
        return CornellDocument.formatInline(text);
    }

    /** Isolates Latin runs outside HTML tags and tokens when the text contains Persian. */
    private static String isolateLatinHtml(String html) {
        if (html == null || html.isEmpty() || !LessonText.hasPersian(html)) return html;
        Matcher m = HTML_TAG_OR_TOKEN.matcher(html);
        StringBuilder out = new StringBuilder(html.length() + 32);
        int cursor = 0;
        while (m.find()) {
            if (m.start() > cursor) {
                appendIsolatedLatinSegment(out, html.substring(cursor, m.start()));
            }
            out.append(m.group());
            cursor = m.end();
        }
        if (cursor < html.length()) {
            appendIsolatedLatinSegment(out, html.substring(cursor));
        }
        return out.toString();
    }

    private static void appendIsolatedLatinSegment(StringBuilder out, String seg) {
        Matcher lm = HTML_LATIN_RUN.matcher(seg);
        int last = 0;
        while (lm.find()) {
            String run = lm.group(1);
            int trim = run.length();
            while (trim > 0) {
                char c = run.charAt(trim - 1);
                if (c == ' ' || c == ',' || c == '.' || c == ':' || c == ';') {
                    trim--;
                } else break;
            }
            if (trim <= 0) continue;
            out.append(seg, last, lm.start());
            out.append("").append(run, 0, trim).append("").append(run, trim, run.length());
            last = lm.end();
        }
        out.append(seg, last, seg.length());
    }

    private static boolean startsWithNonPersianBeforePersian(String s) {
        if (s == null || !LessonText.hasPersian(s)) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c) || c == '*' || c == '(' || c == '[' || c == '«' || c == '$' || c == '-') continue;
            if ((c >= 0x0600 && c <= 0x06FF) || (c >= 0xFB50 && c <= 0xFEFF)) return false;
            return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9');
        }
        return false;
    }

    static String formatInline(String text) {
        if (text == null || text.isEmpty()) return "";
        String input = ScientificVerifier.wrapBareMhchem(MathTypesetter.cleanInlineInput(text))
                .replace("", " ")
                .replace("", " - ")
                .replace("", "-")
                .replace("", "")
                .replace("", "");
        boolean plainLatinFirst = startsWithNonPersianBeforePersian(input);
        // Math pieces are swapped for placeholders and put back after the rest is formatted.
        Matcher dollar = INLINE_DOLLAR_MATH.matcher(input);
        StringBuffer dollarOut = new StringBuffer();
        List<String> tokens = new ArrayList<>();
        int tokenIdx = 0;
        while (dollar.find()) {
            String tex = dollar.group(1).trim();
            if (tex.isEmpty() || tex.matches("")) continue;
            String tok = "" + tokenIdx++ + "";
            String mhtml = formatMathExpr(tex, false);
            tokens.add("<bdi class='math-inline' dir='ltr' data-tex='" + escape(toKatexTex(tex)) + "'>" + mhtml + "");
            dollar.appendReplacement(dollarOut, tok);
        }
        dollar.appendTail(dollarOut);
        input = dollarOut.toString();
        Matcher potentialMatcher = MathTypesetter.STANDARD_POTENTIAL.matcher(input);
        StringBuffer potentialOut = new StringBuffer();
        while (potentialMatcher.find()) {
            String tok = "" + tokenIdx++ + "";
            tokens.add(MathTypesetter.toHtmlInline(potentialMatcher.group()));
            potentialMatcher.appendReplacement(potentialOut, tok);
        }
        potentialMatcher.appendTail(potentialOut);
        input = potentialOut.toString();
        Matcher mathMatcher = INLINE_EQ_CHUNK.matcher(input);
        StringBuffer mathOut = new StringBuffer();
        while (mathMatcher.find()) {
            String chunk = mathMatcher.group(1).trim();
            if (chunk.contains("=") && chunk.replaceAll("", "").isEmpty()) {
                String tok = "" + tokenIdx++ + "";
                String mhtml = formatMathExpr(chunk, true);
                tokens.add("<bdi class='math-inline' dir='ltr' data-tex='" + escape(toKatexTex(chunk)) + "'>" + mhtml + "");
                mathMatcher.appendReplacement(mathOut, tok);
            }
        }
        mathMatcher.appendTail(mathOut);
        input = mathOut.toString();
        input = input
                .replaceAll("", "")
                .replaceAll("", "")
                .replaceAll("", "");
        input = MathTypesetter.toHtmlInline(input);
        String html = input
                .replace("", "<mark style='background:#FEF08A;color:inherit;padding:0 3px;border-radius:3px;'>")
                .replace("", "</mark>")
                .replace("", "<strong>")
                .replace("", "</strong>")
                .replace("", "")
                .replace("", "");
        html = isolateLatinHtml(html);
        for (int i = 0; i < tokens.size(); i++) {
            html = html.replace("" + i + "", tokens.get(i));
        }
        return plainLatinFirst ? "" + html : html;
    }

    static String formatMathExpr(String expr, boolean spaceExpandOps) {
        if (expr == null || expr.trim().isEmpty()) return "";
        String math = expr.replace("", "<").replace("", ">").replace("", "&");
        String mhtml = MathTypesetter.toHtmlDisplayMath(math);
        if (spaceExpandOps) {
            mhtml = mhtml
                    .replaceAll("", "<span class='frac'><span class='num'>$1</span><span class='den'>$2</span></span>")
                    .replaceAll("", "<span class='frac'><span class='num'>$1</span><span class='den'>$2</span></span>")
                    .replaceAll("", "<span class='frac'><span class='num'>$1</span><span class='den'>$2</span></span>")
                    .replaceAll("", "<span class='frac'><span class='num'>$1</span><span class='den'>$2</span></span>");
        }
        return mhtml;
    }

    private static boolean isStandaloneEquation(String text) {
        if (text == null) return false;
        String t = text.trim();
        if (t.length() < 5 || t.length() > 90) return false;
        if (!(t.contains("") || t.contains(""))) return false;
        String stripped = t.replaceAll("", "");
        return stripped.length() <= 3;
    }

    static JSONArray exportGlossary(JSONObject result) {
        JSONArray glossary = result.optJSONArray("glossary");
        JSONArray out = new JSONArray();
        Set<String> seenTerms = new LinkedHashSet<>();
        Set<String> seenPair = new LinkedHashSet<>();
        int withUsage = 0;
        for (int n = 0; glossary != null && n < glossary.length(); n++) {
            JSONObject row = glossary.optJSONObject(n);
            if (row != null && !row.optString("usage", "").trim().isEmpty()) withUsage++;
        }
        int max = withUsage >= 8 ? 12 : 14;
        for (int n = 0; glossary != null && n < glossary.length() && out.length() < max; n++) {
            JSONObject row = glossary.optJSONObject(n);
            if (row == null) continue;
            String fa = row.optString("", "").trim();
            String en = row.optString("", "").trim();
            String usage = row.optString("usage", "").trim();
            if (fa.isEmpty() && en.isEmpty()) continue;
            if (usage.isEmpty() && !LessonSynthesizer.isValidScrapedGlossaryPair(fa, en)) continue;
            if (usage.isEmpty() && withUsage >= 8) continue;
            if (!en.isEmpty() && LessonSynthesizer.glossaryAlreadyCovers(seenTerms, en)) continue;
            String pairKey = fa + "\n" + en.toLowerCase(Locale.ROOT);
            if (!seenPair.add(pairKey)) continue;
            if (!en.isEmpty()) seenTerms.add(LessonSynthesizer.normalizeEnGlossaryKey(en));
            out.put(row);
        }
        return out;
    }

    private static String usageForTerm(JSONArray chapters, String fa, String en) throws JSONException {
        String faTrim = fa == null ? "" : fa.trim();
        String enTrim = en == null ? "" : en.trim();
        Pattern termPattern = enTrim.isEmpty() ? null : Pattern.compile("" + Pattern.quote(enTrim) + "");
        for (int i = 0; chapters != null && i < chapters.length(); i++) {
            JSONObject chapter = chapters.getJSONObject(i);
            JSONArray notes = chapter.optJSONArray("notes");
            for (int n = 0; notes != null && n < notes.length(); n++) {
                JSONObject row = notes.getJSONObject(n);
                String label = row.optString("text", "").trim();
                boolean matchFa = faTrim.length() >= 3 && label.contains(faTrim);
                boolean matchEn = termPattern != null && termPattern.matcher(label).find();
                if (matchFa || matchEn) {
                    if (label.length() <= 85) return label;
                    // Looks for an unbalanced '$' around the cut point; the result is not used further.
                    int dollars = 0;
                    for (int k = 0; k < 78; k++) {
                        if (label.charAt(k) == '$') dollars++;
                    }
                    if (dollars % 2 == 1) {
                        int close = label.indexOf('$', 78);
                        if (close > 78 && close <= 115) {
                            int after = close + 1;
                            if (after < label.length()) {
                                label.charAt(after);
                            }
                        } else {
                            label.lastIndexOf('$', 77);
                        }
                    }
                    return LessonText.cleanSentence(label, 90);
                }
            }
        }
        return "";
    }

    static String escape(String value) {
        if (value == null) return "";
        return value.replace("", " ").replace("", " - ").replace("", "-")
                .replace("&", "").replace("<", "").replace(">", "")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static String cssString(String value) {
        StringBuilder out = new StringBuilder("\"");
        value.codePoints().forEach(cp -> {
            if (cp == '"' || cp == '\\' || cp == '<' || cp == '>' || cp < 0x20 || cp == 0x2028 || cp == 0x2029) {
                out.append('\\').append(Integer.toHexString(cp)).append(' ');
            } else {
                out.appendCodePoint(cp);
            }
        });
        return out.append('"').toString();
    }

    private static String font(Context context, String weightName, int weight) throws IOException {
        return "@font-face{font-family:Vazirmatn;font-weight:" + weight + ";src:url(data:font/woff2;base64," +
                Base64.encodeToString(asset(context, "Vazirmatn-" + weightName + ".woff2"), Base64.NO_WRAP) + ") format('woff2');}";
    }

    private static byte[] asset(Context context, String name) throws IOException {
        try (InputStream in = context.getAssets().open(name); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) >= 0; ) out.write(buffer, 0, count);
            return out.toByteArray();
        }
    }

}
