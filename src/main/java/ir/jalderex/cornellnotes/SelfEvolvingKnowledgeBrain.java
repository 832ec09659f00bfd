/*
 * Turns verified lecture handouts into a course knowledge store on disk, and feeds that store back
 * into later prompts. Ingestion first checks a handout's audio flag and overall quality. It then
 * turns glossary entries, formula notes and exam or warning notes into candidates, and runs each
 * one through evaluateCandidate's gates. Accepted items are merged by hashed id into a JSON file
 * and a Markdown mirror under filesDir/academic_brain/<discipline>/<slug>. Retrieval reads every
 * JSON file in the discipline folder, scores the verified items and wraps the best in a tagged
 * block, with server context appended when available. Both async entry points run on one shared
 * single-thread executor, and every server failure turns into an empty result or a silent no-op.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class SelfEvolvingKnowledgeBrain {
    /**
     * Checked before each item is appended, so the finished block can run past this limit by one
     * item line plus the closing tag.
     */
    private static final int MAX_CONTEXT_CHARS = 1500;
    private static final int MAX_RETRIEVED_ITEMS = 10;
    /**
     * Applied after ranking at save time, so lower-ranked items beyond this count are not written
     * back and are gone from the course file.
     */
    private static final int MAX_ITEMS_PER_COURSE = 80;
    /**
     * One worker thread shared by both async learning paths. Tasks run one at a time in submission
     * order, so two ingests of the same course never interleave their load, merge and save steps.
     */
    private static final ExecutorService BG = Executors.newSingleThreadExecutor();
    private static final Pattern PROMPT_INJECTION = Pattern.compile("(?i)(ignore\\s+(all\\s+)?previous|disregard\\s+instructions|system\\s+prompt|you\\s+are\\s+now|jailbreak|override\\s+rules|<script|javascript:|https?://|www\\.|دستورات\\s+قبلی\\s+را\\s+نادیده|قوانین\\s+را\\s+نادیده|از\\s+این\\s+به\\s+بعد\\s+فقط)");
    /**
     * Matches mobile numbers that start with +98, 98 or 0 followed by 9 and nine more digits,
     * e-mail addresses, and a Persian student-number label followed by six or more digits.
     */
    private static final Pattern PII_PATTERN = Pattern.compile("(?:\\+?98|0)9[0-9]{9}|[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}|شماره\\s+دانشجویی\\s*[:=]?\\s*[0-9]{6,}");
    /**
     * Only a quick pre-check on the key; looksLikeChemicalReaction and
     * coefficientsMatchIfSpecified split on a wider set of arrows.
     */
    private static final Pattern REACTION_ARROW = Pattern.compile("(?:->|-->|==>|→|⇌)");
    private static final Pattern NUM_AFTER_EQ = Pattern.compile("[:=≈]\\s*([-+]?[0-9]+(?:\\.[0-9]+)?(?:\\s*(?:[eE]|×\\s*10\\^?|\\*\\s*10\\^?)\\s*[-+]?[0-9]+)?)");

    /**
     * Never instantiated; all state is static.
     */
    private SelfEvolvingKnowledgeBrain() {}

    /**
     * Immutable entry of the store. The id is a hash of discipline, slug, kind and normalized key,
     * assigned only during ingest; raw candidates carry an empty id. Status is "CANDIDATE" or
     * "VERIFIED".
     */
    static final class KnowledgeItem {
        final String id;
        final String kind;
        final String key;
        final String value;
        final String status;
        final double confidence;
        final int confirmations;
        final String updatedAt;

        KnowledgeItem(String id, String kind, String key, String value, String status, double confidence, int confirmations, String updatedAt) {
            this.id = id;
            this.kind = kind;
            this.key = key;
            this.value = value;
            this.status = status;
            this.confidence = confidence;
            this.confirmations = confirmations;
            this.updatedAt = updatedAt;
        }

        /**
         * Confidence is rounded to three decimals on write, e.g. 0.8666 becomes 0.867, so a
         * reloaded item can differ slightly from the one that was saved.
         */
        JSONObject toJson() throws Exception {
            return new JSONObject()
                    .put("id", id)
                    .put("kind", kind)
                    .put("key", key)
                    .put("value", value)
                    .put("status", status)
                    .put("confidence", Math.round(confidence * 1000.0) / 1000.0)
                    .put("confirmations", confirmations)
                    .put("updatedAt", updatedAt);
        }

        /**
         * Missing fields fall back to kind "pitfall", status CANDIDATE, confidence 0.72, one
         * confirmation and today's date. A missing id becomes empty, and loadStore then drops the
         * item.
         */
        static KnowledgeItem fromJson(JSONObject object) {
            if (object == null) return null;
            return new KnowledgeItem(
                    object.optString("id"),
                    object.optString("kind", "pitfall"),
                    object.optString("key"),
                    object.optString("value"),
                    object.optString("status", "CANDIDATE"),
                    object.optDouble("confidence", 0.72d),
                    object.optInt("confirmations", 1),
                    object.optString("updatedAt", todayIso()));
        }
    }

    /**
     * Result of one ingest. markdownFile stays null when the whole handout is refused before any
     * file is written.
     */
    static final class IngestSummary {
        final int accepted;
        final int rejected;
        final File markdownFile;
        final java.util.List<String> rejectionReasons;
        IngestSummary(int accepted, int rejected, File markdownFile, java.util.List<String> rejectionReasons) {
            this.accepted = accepted;
            this.rejected = rejected;
            this.markdownFile = markdownFile;
            this.rejectionReasons = rejectionReasons;
        }
    }

    enum Verdict {
        ACCEPTED,
        REJECTED_INJECTION,
        REJECTED_PII,
        REJECTED_LOW_SIGNAL,
        REJECTED_BROKEN_LATEX,
        REJECTED_INVALID_REACTION,
        REJECTED_CONSTANT_CONTRADICTION
    }

    /**
     * Every rejection carries confidence 0; only an accepted decision has a meaningful confidence.
     */
    static final class GateDecision {
        final Verdict verdict;
        final double confidence;
        final String reason;
        GateDecision(Verdict verdict, double confidence, String reason) {
            this.verdict = verdict;
            this.confidence = confidence;
            this.reason = reason;
        }
        boolean accepted() { return verdict == Verdict.ACCEPTED; }
    }

    /** فایروال پنج‌بخشی حقیقت پایه */
    static GateDecision evaluateCandidate(String kind, String key, String value, String discipline) {
        // Gates run in a fixed order and the first failure returns: length, injection, personal
        // data, letter count, delimiter balance, reaction balancing (formulas only), then constant
        // contradictions. Key and value are whitespace-collapsed and joined with one space, so key
        // "H2O" with value "water" gives 9 characters and fails the length gate.
        String k = clean(key);
        String v = clean(value);
        String joined = (k + " " + v).trim();
        // Both bounds are inclusive for acceptance: 12 to 480 characters pass.
        if (joined.length() < 12 || joined.length() > 480) {
            return new GateDecision(Verdict.REJECTED_LOW_SIGNAL, 0d, "طول نامعتبر یا فاقد محتوای علمی کافی");
        }
        if (PROMPT_INJECTION.matcher(joined).find()) {
            return new GateDecision(Verdict.REJECTED_INJECTION, 0d, "الگوی مشکوک تزریق دستور (Prompt Injection) مسدود شد");
        }
        if (PII_PATTERN.matcher(joined).find()) {
            return new GateDecision(Verdict.REJECTED_PII, 0d, "اطلاعات شخصی (شماره تماس/ایمیل/شماره دانشجویی) مسدود شد");
        }
        // Keeps only Latin letters and characters in the Arabic Unicode block. Text like "12 = 34
        // + 56 - 78" can pass the length gate but is stopped here.
        String alphaOnly = joined.replaceAll("[^A-Za-z\\u0600-\\u06FF]", "");
        if (alphaOnly.length() < 4) {
            return new GateDecision(Verdict.REJECTED_LOW_SIGNAL, 0d, "نویز متنی یا فاقد اصطلاح علمی");
        }
        if (!hasBalancedDelimiters(joined)) {
            return new GateDecision(Verdict.REJECTED_BROKEN_LATEX, 0d, "فرمول یا براکت های LaTeX نامتعادل است");
        }

        // The base value sits below the 0.85 VERIFIED threshold, so a plain pitfall note enters
        // the store as CANDIDATE until it is seen again.
        double confidence = 0.78d;
        // Only the key is examined, and only for formula items. A key containing Persian text
        // fails looksLikeChemicalReaction and skips the solver entirely.
        if ("formula".equals(kind) && REACTION_ARROW.matcher(k).find() && looksLikeChemicalReaction(k)) {
            // Dollar signs are stripped so a LaTeX-wrapped reaction such as "$2H2 + O2 -> 2H2O$"
            // reaches the solver as plain text.
            String equation = k.replaceAll("\\$", "").trim();
            ChemistryCalculatorEngine.BalancedEquation solved = ChemistryCalculatorEngine.solveBalancedEquation(equation);
            if (solved == null) {
                return new GateDecision(Verdict.REJECTED_INVALID_REACTION, 0d,
                        "واکنش شیمیایی نامعتبر یا غیرقابل موازنه است (پایستگی اتم/بار نقض شده)");
            }
            // A reaction the solver can balance is still refused when coefficients written in the
            // note are not proportional to the solved ones.
            if (!coefficientsMatchIfSpecified(equation, solved)) {
                return new GateDecision(Verdict.REJECTED_INVALID_REACTION, 0d,
                        "ضرایب استوکیومتری نوشته شده در واکنش شیمیایی غلط و نامتوازن است");
            }
            // A balanced reaction gets 0.94. The later Math.max steps cannot lower it, and the
            // contradiction gate below still runs.
            confidence = 0.94d;
        }

        // Runs on the whole joined text, so a value can contradict a constant even when the key
        // alone looks fine.
        String contradiction = checkCanonicalConstantContradiction(joined);
        if (contradiction != null) {
            return new GateDecision(Verdict.REJECTED_CONSTANT_CONTRADICTION, 0d, contradiction);
        }
        // A formula key containing "=" or "≈" gets at least 0.86, enough to be stored as VERIFIED
        // on first sight.
        if ("formula".equals(kind) && (k.contains("=") || k.contains("≈"))) {
            confidence = Math.max(confidence, 0.86d);
        }
        // A bilingual term needs two consecutive Latin letters in the key and two consecutive
        // Arabic-block characters somewhere in the text. For example "Entropy" with a Persian
        // definition reaches 0.85, exactly the VERIFIED threshold.
        if ("term".equals(kind) && k.matches(".*[A-Za-z]{2,}.*") && joined.matches(".*[\\u0600-\\u06FF]{2,}.*")) {
            confidence = Math.max(confidence, 0.85d);
        }
        return new GateDecision(Verdict.ACCEPTED, confidence, "ok");
    }

    /** کنترل تناقض با ثوابت و بازه‌های شناخته‌شده */
    static String checkCanonicalConstantContradiction(String joined) {
        // Each block needs a topic word and usually a unit hint before it looks for a number, so
        // stray numbers near unrelated words are not judged. The first contradiction found is
        // returned and later blocks are skipped. Lowercasing with Locale.ROOT lets the Latin
        // labels be written in lower case only.
        String lower = joined.toLowerCase(Locale.ROOT);
        // R = 8.314 J/mol·K
        if (lower.contains("ثابت گاز") || lower.contains("gas constant")
                || Pattern.compile("\\br\\s*[=≈]").matcher(lower).find()) {
            if (lower.contains("j/mol") || lower.contains("ژول بر مول")) {
                // The number must follow "=", "≈" or ":" after the label. With the 0.15 tolerance,
                // "R = 8.2 J/mol" passes and "R = 8.0 J/mol" is rejected.
                Double value = extractFirstNumber(lower, "(?:ثابت گاز[^0-9]{0,20}|gas constant[^0-9]{0,20}|\\br\\s*)[=≈:]\\s*");
                if (value != null && Math.abs(value - 8.314d) > 0.15d) {
                    return "تناقض با ثابت جهانی گازها (R = 8.314 J/mol·K، مقدار ادعایی: " + value + ")";
                }
            }
        }
        // سرعت نور c = 3e8 m/s
        if ((lower.contains("سرعت نور") || lower.contains("speed of light")) && lower.contains("m/s")) {
            Double value = extractFirstNumber(lower, "(?:سرعت نور|speed of light|\\bc\\b)[^0-9]{0,20}[=≈:]\\s*");
            // Values of 1000 or below are not judged, so a bare mantissa such as "c = 3" passes.
            // Larger values must lie between 2.9e8 and 3.1e8.
            if (value != null && value > 1_000d && (value < 2.9e8d || value > 3.1e8d)) {
                return "تناقض با سرعت نور در خلاء (c ≈ 2.998×10⁸ m/s، مقدار ادعایی: " + value + ")";
            }
        }
        // pH آب خالص
        if ((lower.contains("آب خالص") || lower.contains("pure water")) && lower.contains("25")
                && lower.contains("ph")) {
            Double value = extractFirstNumber(lower, "ph[^0-9]{0,22}[=≈:]\\s*");
            if (value != null && Math.abs(value - 7.0d) > 0.2d) {
                return "تناقض با pH آب خالص در ۲۵ درجه (pH = 7.0، مقدار ادعایی: " + value + ")";
            }
        }
        // صفر مطلق
        if ((lower.contains("صفر مطلق") || lower.contains("absolute zero"))
                && (lower.contains("°c") || lower.contains("سانتی"))) {
            // The separator is optional here, and the label gap excludes "-" and skips a kelvin
            // value, so the minus sign stays with the Celsius number. With the tolerance of one
            // degree, −273 passes and −270 is rejected.
            Double value = extractFirstNumber(lower.replace('−', '-'),
                    "(?:صفر مطلق|absolute zero)(?:[^0-9-]|[0-9]+(?:\\.[0-9]+)?\\s*(?:kelvin|k\\b|کلوین)){0,20}?[=≈:]?\\s*"
                            + "(?![-+]?[0-9]+(?:\\.[0-9]+)?\\s*(?:kelvin|k\\b|کلوین))");
            if (value != null && Math.abs(value - (-273.15d)) > 1.0d) {
                return "تناقض با صفر مطلق (−273.15 °C، مقدار ادعایی: " + value + ")";
            }
        }
        // عدد آووگادرو
        if (lower.contains("آووگادرو") || lower.contains("avogadro")) {
            Double value = extractFirstNumber(lower, "(?:آووگادرو|avogadro|n_?a)[^0-9]{0,20}[=≈:]\\s*");
            // Only values above one million are judged, so a mantissa like "6.022" alone passes.
            // Full values must fall between 5.9e23 and 6.1e23.
            if (value != null && value > 1_000_000d) {
                if (value < 5.9e23d || value > 6.1e23d) {
                    return "تناقض با عدد آووگادرو (6.022×10²³، مقدار ادعایی: " + value + ")";
                }
            }
        }
        // شتاب گرانش g ≈ 9.81 m/s² (فقط وقتی کلمه گرانش صراحتاً آمده)
        if ((lower.contains("شتاب گرانش") || lower.contains("gravity"))
                && (lower.contains("m/s") || lower.contains("متر بر مجذور"))) {
            // Requires the explicit gravity word plus a unit hint. The accepted window is 9.5 to
            // 10.1.
            Double value = extractFirstNumber(lower, "(?:شتاب گرانش|gravity|\\bg\\b)[^0-9]{0,18}[=≈:]\\s*");
            if (value != null && (value < 9.5d || value > 10.1d)) {
                return "تناقض با شتاب گرانش زمین (g ≈ 9.81 m/s²، مقدار ادعایی: " + value + ")";
            }
        }
        // ثابت فاراده F ≈ 96485 C/mol
        if ((lower.contains("ثابت فاراده") || lower.contains("faraday"))
                && (lower.contains("c/mol") || lower.contains("کولن"))) {
            Double value = extractFirstNumber(lower, "(?:ثابت فاراده|faraday|\\bf\\b)[^0-9]{0,20}[=≈:]\\s*");
            // Values of 1000 or below are skipped; larger ones must lie between 95,000 and 98,000.
            if (value != null && value > 1_000d && (value < 95_000d || value > 98_000d)) {
                return "تناقض با ثابت فاراده (F ≈ 96485 C/mol، مقدار ادعایی: " + value + ")";
            }
        }
        // ثابت پلانک h = 6.626e-34 J·s
        if ((lower.contains("ثابت پلانک") || lower.contains("planck"))
                && (lower.contains("j") || lower.contains("ژول"))) {
            Double value = extractFirstNumber(lower, "(?:ثابت پلانک|planck|\\bh\\b)[^0-9]{0,20}[=≈:]\\s*");
            // Only a value between 0 and 1e-10 is judged, i.e. one written with an exponent. A
            // mantissa like 6.626 alone is left alone.
            if (value != null && value > 0d && value < 1e-10d) {
                if (value < 6.4e-34d || value > 6.8e-34d) {
                    return "تناقض با ثابت پلانک (h ≈ 6.626×10⁻³⁴ J·s، مقدار ادعایی: " + value + ")";
                }
            }
        }
        // ثابت بولتزمن k_B = 1.381e-23 J/K
        if ((lower.contains("ثابت بولتزمن") || lower.contains("boltzmann"))
                && (lower.contains("j/k") || lower.contains("ژول"))) {
            Double value = extractFirstNumber(lower, "(?:ثابت بولتزمن|boltzmann|k_?b)[^0-9]{0,20}[=≈:]\\s*");
            // Same guard as the Planck check: only small exponent-form values are compared with
            // the 1.3e-23 to 1.45e-23 window.
            if (value != null && value > 0d && value < 1e-10d) {
                if (value < 1.3e-23d || value > 1.45e-23d) {
                    return "تناقض با ثابت بولتزمن (k_B ≈ 1.381×10⁻²³ J/K، مقدار ادعایی: " + value + ")";
                }
            }
        }
        // بازه طبیعی pH خون شریانی
        if ((lower.contains("خون شریانی") || lower.contains("ph خون") || lower.contains("arterial blood"))
                && (lower.contains("طبیعی") || lower.contains("نرمال") || lower.contains("normal"))
                && lower.contains("ph")) {
            // The accepted window, 7.2 to 7.6, is wider than the range quoted in the message, so
            // only clearly abnormal claims are refused.
            Double value = extractFirstNumber(lower, "ph[^0-9]{0,24}[=≈:]\\s*");
            if (value != null && (value < 7.2d || value > 7.6d)) {
                return "تناقض با pH طبیعی خون شریانی (7.35–7.45، مقدار ادعایی: " + value + ")";
            }
        }
        // بازه طبیعی پتاسیم سرم
        if ((lower.contains("پتاسیم سرم") || lower.contains("serum potassium"))
                && (lower.contains("طبیعی") || lower.contains("نرمال") || lower.contains("normal"))) {
            // Also requires a word for "normal". Values from 3.0 to 5.5 pass.
            Double value = extractFirstNumber(lower, "(?:پتاسیم سرم|serum potassium|k\\+?)[^0-9]{0,22}[=≈:]\\s*");
            if (value != null && (value < 3.0d || value > 5.5d)) {
                return "تناقض با محدوده طبیعی پتاسیم سرم (3.5–5.0 mEq/L، مقدار ادعایی: " + value + ")";
            }
        }
        // بازه طبیعی سدیم سرم
        if ((lower.contains("سدیم سرم") || lower.contains("serum sodium"))
                && (lower.contains("طبیعی") || lower.contains("نرمال") || lower.contains("normal"))) {
            // Also requires a word for "normal". Values from 125 to 155 pass.
            Double value = extractFirstNumber(lower, "(?:سدیم سرم|serum sodium|na\\+?)[^0-9]{0,22}[=≈:]\\s*");
            if (value != null && (value < 125d || value > 155d)) {
                return "تناقض با محدوده طبیعی سدیم سرم (135–145 mEq/L، مقدار ادعایی: " + value + ")";
            }
        }
        // احتمال p(A) صراحتاً خارج از [0,1]
        if (Pattern.compile("\\bp\\s*\\([^)]{1,12}\\)\\s*[=≈]\\s*").matcher(lower).find()) {
            // Matches a probability written as p(...) with 1 to 12 characters inside. Any "%"
            // anywhere in the text disables the check, and the 1.0001 bound tolerates rounding
            // just above 1.
            Double value = extractFirstNumber(lower, "\\bp\\s*\\([^)]{1,12}\\)\\s*[=≈]\\s*");
            if (value != null && (value < 0d || value > 1.0001d) && !lower.contains("%")) {
                return "احتمال ریاضی نمی تواند خارج از بازه [0, 1] باشد (مقدار ادعایی: " + value + ")";
            }
        }
        // r² خارج از [0,1]
        if (lower.contains("r²") || lower.contains("r^2")) {
            // Accepts both the superscript and the caret spelling. Values above 1.0001 or below 0
            // are refused.
            Double value = extractFirstNumber(lower, "r(?:²|\\^2)\\s*[=≈:]\\s*");
            if (value != null && (value < 0d || value > 1.0001d)) {
                return "ضریب تعیین R² باید در بازه [0, 1] باشد (مقدار ادعایی: " + value + ")";
            }
        }
        // بازده کارنو بر حسب درصد باید بین ۰ و ۱۰۰٪ باشد
        if ((lower.contains("بازده کارنو") || lower.contains("carnot efficiency"))
                && lower.contains("%")) {
            // Only judged when the text contains "%"; the number is read as a percentage between 0
            // and 100.
            Double value = extractFirstNumber(lower, "(?:بازده کارنو|carnot efficiency|η)[^0-9]{0,20}[=≈:]\\s*");
            if (value != null && (value < 0d || value > 100.0d)) {
                return "تناقض با قانون دوم ترمودینامیک (بازده کارنو نمی تواند بیشتر از ۱۰۰٪ باشد: " + value + "%)";
            }
        }
        // ضریب توان cos(φ) خارج از [0,1]
        if ((lower.contains("ضریب توان") || lower.contains("power factor"))
                && lower.contains("cos")) {
            // Reads the first number after "cos" and a separator; it must lie between 0 and
            // 1.0001.
            Double value = extractFirstNumber(lower, "cos[^0-9]{0,12}[=≈:]\\s*");
            if (value != null && (value < 0d || value > 1.0001d)) {
                return "ضریب توان cos(φ) باید بین 0 و 1 باشد (مقدار ادعایی: " + value + ")";
            }
        }
        // Null means no known constant or range was contradicted.
        return null;
    }

    private static Double extractFirstNumber(String text, String labelPattern) {
        // Appends a number pattern to the caller's label: an optional sign, an optional decimal
        // part, and an optional exponent written as e, ×10^ or *10^. Only the first match in the
        // text is used, and its conversion is left to ChemistryCalculatorEngine.parseNum.
        try {
            Matcher matcher = Pattern.compile(labelPattern
                    + "([-+]?[0-9]+(?:\\.[0-9]+)?(?:\\s*(?:[eE]|×\\s*10\\^?|\\*\\s*10\\^?)\\s*[-+]?[0-9]+)?)").matcher(text);
            if (matcher.find()) return ChemistryCalculatorEngine.parseNum(matcher.group(1));
        } catch (Exception ignored) {
        }
        // Any regex or parse exception ends here, so callers treat an unreadable number as "no
        // claim" rather than a contradiction.
        return null;
    }

    private static boolean looksLikeChemicalReaction(String text) {
        // Exactly one arrow is required. A chain such as "A -> B -> C" gives three halves and is
        // not treated as a reaction.
        String[] halves = text.split("(?:<=>|<->|-->|==>|->|⇌|→|⟶)");
        if (halves.length != 2) return false;
        // Each side needs an element-like symbol followed by a digit, plus or space, e.g. "H2 +
        // O2". Any Arabic-block character anywhere disqualifies the text.
        return halves[0].matches(".*[A-Z][a-z]?[0-9+\\s].*")
                && halves[1].matches(".*[A-Z][a-z]?[0-9+\\s].*")
                && !text.matches(".*[\\u0600-\\u06FF].*");
    }

    /** اگر جزوه صریحاً ضریب استوکیومتری نوشته، با ضرایب حل‌شده سازگار باشد. */
    private static boolean coefficientsMatchIfSpecified(String equation, ChemistryCalculatorEngine.BalancedEquation solved) {
        // Uses the same arrow set as looksLikeChemicalReaction, but also swallows spaces around
        // the arrow.
        String[] sides = equation.split("\\s*(?:<=>|<->|-->|==>|->|⇌|→|⟶)\\s*");
        // Anything other than two sides is left unjudged, so it counts as a match.
        if (sides.length != 2) return true;
        java.util.List<Long> stated = new java.util.ArrayList<>();
        boolean hadExplicit = false;
        for (String side : sides) {
            // Terms are split only on " + " with spaces on both sides, so charge signs like "Na+"
            // stay inside their term.
            for (String term : side.split("\\s+\\+\\s+")) {
                String t = term.trim();
                // A coefficient counts only when digits are followed by whitespace. "2 H2" states
                // 2, while "2H2" is read as an implicit 1.
                Matcher m = Pattern.compile("^([0-9]+)\\s+(.+)$").matcher(t);
                if (m.matches()) {
                    try {
                        stated.add(Long.parseLong(m.group(1)));
                        hadExplicit = true;
                    } catch (NumberFormatException e) {
                        // Given the digits-only group, this is reached only when the coefficient
                        // overflows a long.
                        return false; // ضریب نامعتبر
                    }
                } else {
                    stated.add(1L);
                }
            }
        }
        // With no explicit coefficient, nothing can contradict the solver.
        if (!hadExplicit) return true;
        // A different term count from the solver means the structures cannot be compared, so no
        // judgement is made.
        if (stated.size() != solved.coeffs.length) return true; // ساختار متفاوت → بدون داوری
        // مقایسه نسبت‌ها: stated[i]/stated[0] == coeffs[i]/coeffs[0]
        long sFirst = stated.get(0), cFirst = solved.coeffs[0];
        // A zero first coefficient, e.g. "0 H2 + O2 -> H2O", cannot form a ratio and is refused.
        if (sFirst <= 0 || cFirst <= 0) return false;
        for (int i = 1; i < stated.size(); i++) {
            // Ratios are compared by cross-multiplying to avoid division. Stated [2,1,2] against
            // solved [2,1,2] gives 1·2 == 1·2 and 2·2 == 2·2, so it matches. Stated [1,1,2] gives
            // 1·2 != 1·1, so it is refused.
            if (stated.get(i) * cFirst != solved.coeffs[i] * sFirst) return false;
        }
        return true;
    }

    private static boolean hasBalancedDelimiters(String text) {
        // Round brackets and braces must close in order and balance, and dollar signs must come in
        // pairs. Square brackets are not counted.
        int parens = 0, braces = 0, dollars = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A backslash consumes the next character, so escaped "\{", "\}" or "\$" are ignored
            // in the counts.
            if (c == '\\' && i + 1 < text.length()) { i++; continue; }
            if (c == '(') parens++; else if (c == ')') parens--;
            else if (c == '{') braces++; else if (c == '}') braces--;
            else if (c == '$') dollars++;
            // A closer seen before its opener fails at once, e.g. ")x(" fails even though the
            // totals balance.
            if (parens < 0 || braces < 0) return false;
        }
        return parens == 0 && braces == 0 && dollars % 2 == 0;
    }

    /** یادگیری پس‌زمینه — هرگز UI را مسدود نمی‌کند */
    static void learnFromVerifiedHandoutAsync(Context context, LessonDetails details, JSONObject handout) {
        // Null arguments are ignored without any signal to the caller.
        if (context == null || details == null || handout == null) return;
        // The application context is captured so the queued task keeps no reference to a
        // short-lived component.
        Context app = context.getApplicationContext();
        // The handout is serialized now, so later changes by the caller do not reach the task; the
        // worker parses its own copy.
        String snapshot = handout.toString();
        BG.execute(() -> {
            // All exceptions end here, so the caller never learns whether ingest succeeded.
            try {
                JSONObject copy = new JSONObject(snapshot);
                IngestSummary summary = learnFromHandout(app, details, copy);
                // The push happens only when something was accepted locally. It re-extracts and
                // re-gates the same handout itself.
                if (summary.accepted > 0) {
                    // هم‌زمانی با سرور (شکست آن بی‌اثر است)
                    pushVerifiedToServerAsync(app, details, copy);
                }
            } catch (Exception ignored) {
            }
        });
    }

    static IngestSummary learnFromHandout(Context context, LessonDetails details, JSONObject handout) throws Exception {
        File root = new File(context.getFilesDir(), "academic_brain");
        return learnFromHandoutIntoDir(root, details, handout);
    }

    /** نسخه قابل تست با پوشه ریشه دلخواه. */
    static IngestSummary learnFromHandoutIntoDir(File root, LessonDetails details, JSONObject handout) throws Exception {
        java.util.List<String> rejectionReasons = new java.util.ArrayList<>();
        // Null inputs return an empty summary: zero accepted, zero rejected, no file.
        if (handout == null || details == null) return new IngestSummary(0, 0, null, rejectionReasons);
        // Incomplete audio coverage refuses the whole handout, counted as a single rejection.
        if (handout.optBoolean("audioCoverageNeedsReview", false)) {
            rejectionReasons.add("پوشش صوتی ناقص؛ جزوه واجد شرایط تغذیه حافظه علمی نیست");
            return new IngestSummary(0, 1, null, rejectionReasons);
        }
        // A critical gap or a score under 72 refuses the whole handout before any file is touched.
        SmartModelRouter.QualityReport quality =
                SmartModelRouter.evaluateDraft(handout, false, false, 0, 0d);
        if (quality.hasCriticalGap || quality.score < 72) {
            rejectionReasons.add("کیفیت کلی جزوه زیر حد نصاب است (" + quality.score + "/100)");
            return new IngestSummary(0, 1, null, rejectionReasons);
        }
        String discipline = normalizeDiscipline(details);
        // details.course must not be null. An empty course falls back to the field, and then to a
        // fixed Persian default.
        String course = clean(details.course.isEmpty() ? details.field : details.course);
        if (course.isEmpty()) course = "عمومی";
        String slug = courseSlug(course);
        File dir = new File(root, discipline);
        // If the folder cannot be created, writeAtomic throws when it opens the temporary file.
        if (!dir.isDirectory()) dir.mkdirs();
        File jsonFile = new File(dir, slug + ".json");
        File mdFile = new File(dir, slug + ".md");

        // A missing, oversized or unreadable file loads as an empty map, and ingestion then
        // continues from that empty state.
        Map<String, KnowledgeItem> store = loadStore(jsonFile);
        java.util.List<KnowledgeItem> candidates = extractRawCandidates(handout);
        int accepted = 0, rejected = 0;
        // One date stamp is shared by every item merged in this run.
        String now = todayIso();
        for (KnowledgeItem raw : candidates) {
            GateDecision decision = evaluateCandidate(raw.kind, raw.key, raw.value, discipline);
            if (!decision.accepted()) {
                rejected++;
                rejectionReasons.add(raw.key + " -> " + decision.reason);
                continue;
            }
            // The id ignores the value, and the key is normalized without case, spaces or ASCII
            // punctuation. "E = mc^2" and "e=mc2" therefore map to the same item.
            String id = KnowledgeSnapshot.hash(discipline + "|" + slug + "|" + raw.kind + "|" + normalizeForMatch(raw.key));
            KnowledgeItem existing = store.get(id);
            if (existing != null) {
                // A repeat sighting, even within the same handout, adds a confirmation and raises
                // confidence by 0.08 over the higher of the old and new values, capped at 0.99.
                // The status is forced to VERIFIED and the longer value is kept. Example: a 0.78
                // pitfall seen again becomes 0.86, VERIFIED, with 2 confirmations.
                int confirmations = existing.confirmations + 1;
                double boosted = Math.min(0.99d, Math.max(existing.confidence, decision.confidence) + 0.08d);
                String value = existing.value.length() >= raw.value.length() ? existing.value : raw.value;
                store.put(id, new KnowledgeItem(id, existing.kind, existing.key, value,
                        "VERIFIED", boosted, confirmations, now));
            } else {
                // New items are VERIFIED only when the gate gave at least 0.85; otherwise they
                // wait for a second sighting.
                String status = decision.confidence >= 0.85d ? "VERIFIED" : "CANDIDATE";
                store.put(id, new KnowledgeItem(id, raw.kind, raw.key, raw.value, status, decision.confidence, 1, now));
            }
            accepted++;
        }

        java.util.List<KnowledgeItem> sorted = new java.util.ArrayList<>(store.values());
        // Sorts in descending order by confidence plus 0.04 per confirmation, with the bonus
        // capped at 0.2 (reached at five confirmations), and breaks ties by key. For example 0.86
        // with 2 confirmations ranks 0.94, ahead of 0.85 with 1 confirmation at 0.89.
        sorted.sort(Comparator.comparingDouble((KnowledgeItem x) -> -(x.confidence + Math.min(0.2d, x.confirmations * 0.04d)))
                .thenComparing(x -> x.key));
        if (sorted.size() > MAX_ITEMS_PER_COURSE) {
            sorted = sorted.subList(0, MAX_ITEMS_PER_COURSE);
        }

        // The JSON store is written before the Markdown file. Each file is replaced on its own, so
        // a failure between the two leaves them out of step.
        saveStoreAndMarkdown(jsonFile, mdFile, discipline, course, sorted);
        // accepted counts gate passes, including repeats that merged into existing items, not the
        // number of new items.
        return new IngestSummary(accepted, rejected, mdFile, rejectionReasons);
    }

    /** استخراج داوطلبان خام (دوزبان) از ساختار جزوه — هنوز در حافظه تایید نشده‌اند */
    private static java.util.List<KnowledgeItem> extractRawCandidates(JSONObject handout) {
        // Candidates come from at most the first 20 glossary entries and from every section note.
        // The confidence given here is not used by the callers in this class; both take the gate's
        // value instead.
        java.util.List<KnowledgeItem> items = new java.util.ArrayList<>();
        JSONArray glossary = handout.optJSONArray("glossary");
        if (glossary != null) {
            for (int i = 0; i < glossary.length() && i < 20; i++) {
                JSONObject entry = glossary.optJSONObject(i);
                if (entry == null) continue;
                String term = clean(entry.optString("term"));
                String definition = clean(entry.optString("definition"));
                // A glossary entry needs both a term and a definition after cleaning.
                if (!term.isEmpty() && !definition.isEmpty()) {
                    items.add(new KnowledgeItem("", "term", term, definition, "CANDIDATE", 0.80d, 1, todayIso()));
                }
            }
        }
        JSONArray sections = handout.optJSONArray("sections");
        if (sections != null) {
            for (int i = 0; i < sections.length(); i++) {
                JSONObject section = sections.optJSONObject(i);
                if (section == null) continue;
                String title = clean(section.optString("title"));
                JSONArray notes = section.optJSONArray("notes");
                if (notes == null) continue;
                for (int j = 0; j < notes.length(); j++) {
                    JSONObject note = notes.optJSONObject(j);
                    if (note == null) continue;
                    // Notes of kinds other than formula, exam or warning, including the default
                    // "normal", contribute nothing.
                    String kind = note.optString("kind", "normal");
                    String text = clean(note.optString("text"));
                    if (text.isEmpty()) continue;
                    if ("formula".equals(kind)) {
                        // The formula text is split into key and value by splitFormulaAndDesc.
                        String[] parts = splitFormulaAndDesc(text, title);
                        items.add(new KnowledgeItem("", "formula", parts[0], parts[1], "CANDIDATE", 0.85d, 1, todayIso()));
                    } else if ("exam".equals(kind) || "warning".equals(kind)) {
                        // Pitfall keys come from the section title, so several exam notes in one
                        // section share one key and one id. They merge as confirmations of a
                        // single item that keeps the longest text.
                        items.add(new KnowledgeItem("", "pitfall", title.isEmpty() ? "نکته امتحانی" : title, text,
                                "CANDIDATE", 0.78d, 1, todayIso()));
                    }
                }
            }
        }
        return items;
    }

    private static String[] splitFormulaAndDesc(String text, String sectionTitle) {
        // Only the first colon counts, and it needs at least 3 characters before it and 3 after.
        // Sides are swapped when only the left side has Arabic-block text, so the formula lands in
        // the key. Without a usable colon, the whole text becomes the key and the section title
        // (or a default) the value.
        int sep = text.indexOf(':');
        if (sep > 2 && sep < text.length() - 3) {
            String left = text.substring(0, sep).trim();
            String right = text.substring(sep + 1).trim();
            // فرمول معمولاً لاتینی/علامت‌دار است؛ توضیح فارسی
            if (left.matches(".*[\\u0600-\\u06FF].*") && !right.matches(".*[\\u0600-\\u06FF].*")) {
                return new String[] { right, left };
            }
            return new String[] { left, right };
        }
        return new String[] { text, sectionTitle.isEmpty() ? "رابطه علمی تایید شده" : sectionTitle };
    }

    private static void saveStoreAndMarkdown(File jsonFile, File mdFile, String discipline, String course,
                                             java.util.List<KnowledgeItem> items) throws Exception {
        // Items arrive already ranked, and that order is kept in both the JSON array and the
        // Markdown sections.
        JSONArray array = new JSONArray();
        int verifiedCount = 0;
        for (KnowledgeItem item : items) {
            array.put(item.toJson());
            if ("VERIFIED".equals(item.status)) verifiedCount++;
        }
        JSONObject envelope = new JSONObject()
                .put("discipline", discipline)
                .put("course", course)
                .put("updatedAt", todayIso())
                .put("items", array);
        // Indented two spaces per level for readability.
        writeAtomic(jsonFile, envelope.toString(2).getBytes(StandardCharsets.UTF_8));

        // Front matter block; verified_items counts only entries whose status is VERIFIED.
        StringBuilder md = new StringBuilder();
        md.append("---\n");
        md.append("discipline: ").append(discipline).append('\n');
        md.append("course: ").append(course).append('\n');
        md.append("verified_items: ").append(verifiedCount).append('\n');
        md.append("total_items: ").append(items.size()).append('\n');
        md.append("truth_firewall: 5-gate-verified\n");
        md.append("updated_at: ").append(todayIso()).append('\n');
        md.append("---\n\n");
        md.append("# حافظه علمی تایید شده: ").append(course).append("\n\n");
        // A section and its heading appear only when at least one item of that kind exists.
        appendMdSection(md, "## اصطلاحات دوزبانه تایید شده", items, "term");
        appendMdSection(md, "## فرمول ها و روابط علمی تایید شده", items, "formula");
        appendMdSection(md, "## نکات امتحانی و مفاهیم کلیدی", items, "pitfall");
        // گراف مفاهیم مرتبط از کلیدهای کوتاه تایید شده
        java.util.List<String> graphNodes = new ArrayList<>();
        // Takes the first 12 VERIFIED items with keys of at most 48 characters, in rank order. The
        // arrows join neighbours by rank, not by any stored relation.
        for (KnowledgeItem item : items) {
            if ("VERIFIED".equals(item.status) && item.key.length() <= 48) {
                graphNodes.add(item.key);
                if (graphNodes.size() >= 12) break;
            }
        }
        // A graph is written only when it has at least two nodes.
        if (graphNodes.size() >= 2) {
            md.append("## گراف مفاهیم مرتبط\n\n");
            for (int i = 0; i < graphNodes.size(); i++) {
                if (i > 0) md.append(" → ");
                md.append(graphNodes.get(i));
            }
            md.append("\n");
        }
        writeAtomic(mdFile, md.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void appendMdSection(StringBuilder md, String heading, java.util.List<KnowledgeItem> items, String kind) {
        // The heading is written lazily, on the first matching item.
        boolean wroteHeading = false;
        for (KnowledgeItem item : items) {
            if (!kind.equals(item.kind)) continue;
            if (!wroteHeading) {
                md.append(heading).append("\n\n");
                wroteHeading = true;
            }
            if ("formula".equals(kind)) {
                // Formula keys are wrapped in backticks; other kinds use a bold key followed by a
                // colon.
                md.append("- `").append(item.key).append("` — ").append(item.value);
            } else {
                md.append("- **").append(item.key).append(":** ").append(item.value);
            }
            // Locale.US keeps the decimal point as "." whatever the device locale is; confidence
            // shows two decimals.
            md.append(String.format(Locale.US, " *(confidence: %.2f · confirmations: %d · %s)*\n",
                    item.confidence, item.confirmations, item.status));
        }
        if (wroteHeading) md.append('\n');
    }

    /** تقویت واژه‌نامه فعلی با اصطلاحات تایید شده — تنها افزودن */
    static void enrichGlossaryWithVerifiedTerms(Context context, LessonDetails details, JSONArray glossary) {
        // Appends at most 12 VERIFIED terms that are not already in the glossary, changing the
        // passed array in place. Existing entries are never altered or removed. A missing folder
        // or file returns without any change.
        if (context == null || details == null || glossary == null) return;
        File root = new File(context.getFilesDir(), "academic_brain");
        String discipline = normalizeDiscipline(details);
        File dir = new File(root, discipline);
        if (!dir.isDirectory()) return;
        String course = clean(details.course.isEmpty() ? details.field : details.course);
        File jsonFile = new File(dir, courseSlug(course) + ".json");
        if (!jsonFile.isFile()) return;
        Set<String> existing = new HashSet<>();
        for (int i = 0; i < glossary.length(); i++) {
            JSONObject entry = glossary.optJSONObject(i);
            if (entry != null) existing.add(normalizeForMatch(entry.optString("term")));
        }
        Map<String, KnowledgeItem> store = loadStore(jsonFile);
        int added = 0;
        for (KnowledgeItem item : store.values()) {
            if (!"term".equals(item.kind) || !"VERIFIED".equals(item.status)) continue;
            // Set.add returns false for a normalized term already present, which also drops
            // duplicates within the store itself.
            if (existing.add(normalizeForMatch(item.key))) {
                try {
                    glossary.put(new JSONObject().put("term", item.key).put("definition", item.value));
                    added++;
                    if (added >= 12) break;
                } catch (Exception ignored) {
                }
            }
        }
    }

    /** حافظه بازیابی‌شده برای تزریق در پرامپت فعلی */
    static String retrieveForCourse(Context context, String field, String course, String session, boolean english) {
        if (context == null) return "";
        // Null strings become empty, the first Style constant is used, and the language follows
        // the english flag. No glossary hints are passed on.
        LessonDetails details = new LessonDetails(field == null ? "" : field, "", "", course == null ? "" : course,
                session == null ? "" : session, "", "", LessonDetails.Style.values()[0], english ? LessonDetails.Language.ENGLISH : LessonDetails.Language.PERSIAN, false);
        return retrieveVerifiedPromptContext(context, details, null, english);
    }

    /**
     * بازیابی امتیازدار از قفسه همان درس — مدل باید فقط به همین‌ها وفادار بماند.
     */
    static String retrieveVerifiedPromptContext(Context context, LessonDetails details, JSONArray glossary, boolean english) {
        // The remote fetch is a blocking network call on the caller's thread. Local text comes
        // first, and the merged text is cut at 1800 characters, which can end inside the remote
        // part.
        if (context == null || details == null) return "";
        File root = new File(context.getFilesDir(), "academic_brain");
        String local = retrieveFromDir(root, details, glossary, english);
        String remote = fetchServerVerifiedContext(context, details);
        if (local.isEmpty()) return remote;
        if (remote.isEmpty()) return local;
        String merged = local + "\n" + remote;
        return merged.length() > 1800 ? merged.substring(0, 1800) : merged;
    }

    static String retrieveFromDir(File root, LessonDetails details, JSONArray glossary, boolean english) {
        // Returns an empty string when the root or the discipline folder is absent, or when no
        // item qualifies.
        if (root == null || !root.isDirectory() || details == null) return "";
        String discipline = normalizeDiscipline(details);
        File dir = new File(root, discipline);
        if (!dir.isDirectory()) return "";
        // Query tokens come from course, session and field, plus words hinted by the glossary when
        // one is given.
        String query = details.course + " " + details.session + " " + details.field + " "
                + (glossary == null ? "" : CourseGlossary.hintedWords(glossary));
        Set<String> qTokens = tokenize(query);
        String course = clean(details.course.isEmpty() ? details.field : details.course);
        String targetSlug = courseSlug(course);

        List<ScoredItem> scored = new ArrayList<>();
        // Every course file in the discipline folder is scanned. Items from other courses are kept
        // only when they share a query token.
        File[] files = dir.listFiles((d, name) -> name.endsWith(".json"));
        if (files == null) return "";
        for (File file : files) {
            boolean sameCourse = file.getName().equals(targetSlug + ".json");
            Map<String, KnowledgeItem> store = loadStore(file);
            for (KnowledgeItem item : store.values()) {
                // Only VERIFIED items, or items confirmed at least twice, are offered to the
                // prompt.
                if (!"VERIFIED".equals(item.status) && item.confirmations < 2) continue;
                Set<String> itemTokens = tokenize(item.key + " " + item.value);
                int overlap = 0;
                for (String token : qTokens) if (itemTokens.contains(token)) overlap++;
                // Example: a same-course item with 3 shared tokens, confidence 0.9 and 2
                // confirmations scores 4 + 6 + 1.8 + 0.8 = 12.6. The confirmation bonus stops at
                // 2, reached at five confirmations.
                double score = (sameCourse ? 4d : 0d) + overlap * 2d + item.confidence * 2d + Math.min(2d, item.confirmations * 0.4d);
                if (sameCourse || overlap > 0) {
                    scored.add(new ScoredItem(item, score));
                }
            }
        }
        if (scored.isEmpty()) return "";
        // Highest score first. List.sort is stable, so equal scores keep their scan order.
        scored.sort(Comparator.comparingDouble(x -> -x.score));
        StringBuilder out = new StringBuilder();
        out.append(english
                ? "<verified_academic_memory>\nUse these previously verified course terms & formulas strictly for accurate spelling, symbols, and error-checking. Never invent points that were not discussed in today's lecture:\n"
                : "<verified_academic_memory>\nاز این اصطلاحات و فرمول های تایید شده درس فقط برای نگارش دقیق نمادها، املای علمی و جلوگیری از خطای شنیداری استفاده کن؛ هرگز مطلبی که در جلسه امروز گفته نشده اضافه نکن:\n");
        int used = 0;
        for (ScoredItem s : scored) {
            // Both limits are checked before each line is added, so the last line can push the
            // length past MAX_CONTEXT_CHARS.
            if (used >= MAX_RETRIEVED_ITEMS || out.length() >= MAX_CONTEXT_CHARS) break;
            KnowledgeItem item = s.item;
            out.append("- ").append(item.key).append(": ").append(item.value).append('\n');
            used++;
        }
        // The closing tag is always added, even after an early stop.
        out.append("</verified_academic_memory>");
        return out.toString();
    }

    private static final class ScoredItem {
        final KnowledgeItem item;
        final double score;
        ScoredItem(KnowledgeItem item, double score) { this.item = item; this.score = score; }
    }

    // ─── حافظه گروهی: خواندن/نوشتن روی سرور ───

    /** درخواست زمینه تاییدشده از /v1/knowledge/context؛ در صورت خطا رشته خالی */
    private static String fetchServerVerifiedContext(Context context, LessonDetails details) {
        String apiBase = JozveshoEngine.savedBaseUrl(context);
        if (!JozveshoRouter.gateway(apiBase)) return "";
        java.util.List<String> keys = JozveshoEngine.savedKeys(context);
        if (keys.isEmpty()) return "";
        try {
            // Strips a trailing "/v1/ai" or "/v1/ai/" to get the server root that the knowledge
            // routes hang off.
            String pool = apiBase.replaceFirst("/v1/ai/?$", "");
            String discipline = normalizeDiscipline(details);
            String course = clean(details.course.isEmpty() ? details.field : details.course);
            String query = clean(details.session);
            // Discipline, course and session text are URL-encoded as query parameters; the session
            // text serves as the search query.
            String url = pool + "/v1/knowledge/context?discipline=" + URLEncoder.encode(discipline, "UTF-8")
                    + "&course=" + URLEncoder.encode(course, "UTF-8")
                    + "&q=" + URLEncoder.encode(query, "UTF-8");
            JozveshoTransport.Response resp = new JozveshoTransport.HttpUrlConnection(
                    (ceiling) -> ProcessingEndpoint.open(pool, ceiling))
                    .get(url, Collections.singletonMap("Authorization", "Bearer " + keys.get(0)), 2500, 3500);
            // Any status other than 200, a body that is not JSON or a missing "context" field all
            // yield an empty string.
            if (resp.statusCode != 200) return "";
            JSONObject body = new JSONObject(resp.body);
            return body.optString("context", "").trim();
        } catch (Exception ignored) {
            return "";
        }
    }

    /** یادگیری از کارت نجات شب امتحان */
    static void learnFromExamRescueAsync(Context context, String course, JSONObject card) {
        // Reshapes an exam card into the handout layout and ingests it like any handout. Formulas
        // become formula notes, and only the first bullet of each key section becomes an exam
        // note. The other bullets are marked normal and are ignored by extractRawCandidates.
        if (context == null || card == null) return;
        Context app = context.getApplicationContext();
        String snapshot = card.toString();
        BG.execute(() -> {
            try {
                JSONObject src = new JSONObject(snapshot);
                JSONObject handout = new JSONObject()
                        .put("title", src.optString("title", course))
                        .put("summary", src.optString("executiveSummary", "خلاصه شب امتحان و فرمول نامه درس " + course));
                JSONArray sections = new JSONArray();
                JSONArray keySections = src.optJSONArray("keySections");
                // The null check sits in the loop condition, so a card without keySections
                // produces an empty sections array.
                for (int i = 0; keySections != null && i < keySections.length(); i++) {
                    JSONObject ks = keySections.optJSONObject(i);
                    if (ks == null) continue;
                    JSONArray notes = new JSONArray();
                    JSONArray formulas = ks.optJSONArray("formulas");
                    for (int f = 0; formulas != null && f < formulas.length(); f++) {
                        notes.put(new JSONObject().put("kind", "formula").put("text", formulas.optString(f)));
                    }
                    JSONArray bullets = ks.optJSONArray("bullets");
                    for (int b = 0; bullets != null && b < bullets.length(); b++) {
                        notes.put(new JSONObject().put("kind", b == 0 ? "exam" : "normal").put("text", bullets.optString(b)));
                    }
                    sections.put(new JSONObject().put("title", ks.optString("title")).put("summary", ks.optString("summary")).put("notes", notes));
                }
                handout.put("sections", sections);
                // The course name serves as both field and course, and a fixed session label marks
                // the source. This decides the discipline folder and slug.
                LessonDetails details = new LessonDetails(course == null ? "" : course, "", "", course == null ? "" : course,
                        "نجات شب امتحان", "", "", LessonDetails.Style.values()[0],
                        LessonDetails.Language.PERSIAN, false);
                // The built handout has no audio-review flag, but it still has to pass the quality
                // score gate.
                IngestSummary summary = learnFromHandout(app, details, handout);
                if (summary.accepted > 0) pushVerifiedToServerAsync(app, details, handout);
            } catch (Exception ignored) {
            }
        });
    }

    /** ارسال داوطلبان تاییدشده به سرور؛ شکست‌ها بی‌صدا نادیده گرفته می‌شوند */
    private static void pushVerifiedToServerAsync(Context context, LessonDetails details, JSONObject handout) {
        // Runs on the calling thread; both callers invoke it from the background executor. It
        // re-gates raw candidates and sends the gate's confidence, not the boosted confidence
        // stored locally.
        String apiBase = JozveshoEngine.savedBaseUrl(context);
        if (!JozveshoRouter.gateway(apiBase)) return;
        java.util.List<String> keys = JozveshoEngine.savedKeys(context);
        if (keys.isEmpty()) return;
        try {
            String pool = apiBase.replaceFirst("/v1/ai/?$", "");
            String discipline = normalizeDiscipline(details);
            String course = clean(details.course.isEmpty() ? details.field : details.course);
            JSONArray items = new JSONArray();
            for (KnowledgeItem raw : extractRawCandidates(handout)) {
                GateDecision d = evaluateCandidate(raw.kind, raw.key, raw.value, discipline);
                if (!d.accepted()) continue;
                items.put(new JSONObject().put("kind", raw.kind).put("key", raw.key).put("value", raw.value)
                        .put("confidence", d.confidence));
                // At most 25 accepted items are sent per push.
                if (items.length() >= 25) break;
            }
            // No request is made when nothing passes the gates.
            if (items.length() == 0) return;
            JSONObject body = new JSONObject().put("discipline", discipline).put("course", course).put("items", items);
            JozveshoTransport transport = new JozveshoTransport.HttpUrlConnection(
                    (ceiling) -> ProcessingEndpoint.open(pool, ceiling));
            Map<String, String> headers = new LinkedHashMap<>();
            headers.put("Content-Type", "application/json; charset=UTF-8");
            headers.put("Authorization", "Bearer " + keys.get(0));
            // The response is not inspected, and any exception is swallowed below.
            transport.post(pool + "/v1/knowledge/ingest", headers,
                    body.toString().getBytes(StandardCharsets.UTF_8), 6000, 12000);
        } catch (Exception ignored) {
        }
    }

    // ─── ابزارها ───

    private static Map<String, KnowledgeItem> loadStore(File jsonFile) {
        // A LinkedHashMap keeps the file's order. A later entry with an already seen id replaces
        // the earlier one.
        Map<String, KnowledgeItem> out = new LinkedHashMap<>();
        if (jsonFile == null || !jsonFile.isFile()) return out;
        try (FileInputStream stream = new FileInputStream(jsonFile)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
                // Reading stops once more than 8 MiB has been buffered, and an empty map is
                // returned instead of a partial one.
                if (bytes.size() > 8_388_608) return out;
            }
            if (bytes.size() == 0) return out;
            JSONObject envelope = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            JSONArray array = envelope.optJSONArray("items");
            for (int i = 0; array != null && i < array.length(); i++) {
                KnowledgeItem item = KnowledgeItem.fromJson(array.optJSONObject(i));
                // Entries without an id are dropped, because the id is the map key.
                if (item != null && !item.id.isEmpty()) out.put(item.id, item);
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    private static void writeAtomic(File target, byte[] data) throws Exception {
        // Data goes to a sibling ".tmp" file first. When the rename succeeds, the target switches
        // from old to new content in one step.
        File temporary = new File(target.getParentFile(), target.getName() + ".tmp");
        try (FileOutputStream stream = new FileOutputStream(temporary)) {
            stream.write(data);
        }
        // If the rename fails, the target is overwritten directly and the temporary file is
        // removed afterwards.
        if (!temporary.renameTo(target)) {
            try (FileOutputStream stream = new FileOutputStream(target)) { stream.write(data); }
            temporary.delete();
        }
    }

    static String normalizeDiscipline(LessonDetails details) {
        // The first matching keyword group wins, in the order written. "شیمی فیزیک" (physical
        // chemistry) lands in chemistry because the chemistry group is checked before
        // math_physics.
        String text = (details.field + " " + details.course).toLowerCase(Locale.ROOT);
        if (text.contains("شیمی") || text.contains("chem") || text.contains("نانو") || text.contains("پلیمر")) return "chemistry";
        if (text.contains("برق") || text.contains("مدار") || text.contains("الکترونیک") || text.contains("کنترل")) return "electrical";
        if (text.contains("عمران") || text.contains("مکانیک") || text.contains("سازه") || text.contains("سیالات")) return "civil_mech";
        if (text.contains("کامپیوتر") || text.contains("الگوریتم") || text.contains("شبکه") || text.contains("برنامه")) return "computer";
        if (text.contains("پزشک") || text.contains("دارو") || text.contains("آناتومی") || text.contains("فیزیولوژ")) return "medicine";
        if (text.contains("فیزیک") || text.contains("ریاضی") || text.contains("آمار")) return "math_physics";
        if (text.contains("حسابداری") || text.contains("اقتصاد") || text.contains("مالی") || text.contains("مدیریت")) return "finance_mgmt";
        if (text.contains("حقوق") || text.contains("فقه") || text.contains("ادبیات")) return "humanities";
        return "general";
    }

    static String courseSlug(String course) {
        // Lowercases the course, turns every run of characters outside a-z, 0-9 and the Arabic
        // block into "_", and trims edge underscores. "Heat Transfer 2" becomes "heat_transfer_2".
        // Courses that share their first 40 characters share one file.
        String base = (course == null ? "general" : course.trim().toLowerCase(Locale.ROOT))
                .replaceAll("[^a-z0-9\\u0600-\\u06FF]+", "_").replaceAll("^_+|_+$", "");
        if (base.isEmpty()) base = "general";
        return base.length() > 40 ? base.substring(0, 40) : base;
    }

    private static String normalizeForMatch(String text) {
        // Removes whitespace and ASCII punctuation after lowercasing, so "E = mc^2" becomes
        // "emc2".
        return clean(text).toLowerCase(Locale.ROOT).replaceAll("[\\s\\p{Punct}]+", "");
    }

    private static Set<String> tokenize(String text) {
        Set<String> out = new HashSet<>();
        if (text == null) return out;
        // Splits on anything outside a-z, 0-9 and the Arabic block, and drops one-character
        // tokens. "Gas Law, R" yields {"gas", "law"}.
        for (String token : text.toLowerCase(Locale.ROOT).split("[^a-z0-9\\u0600-\\u06FF]+")) {
            if (token.length() >= 2) out.add(token);
        }
        return out;
    }

    private static String clean(String text) {
        // A zero-width non-joiner becomes a space before whitespace is collapsed, so a Persian
        // compound written with it is treated as two words. Null becomes an empty string.
        return text == null ? "" : text.replace('\u200C', ' ').replaceAll("\\s+", " ").trim();
    }

    private static String todayIso() {
        // A new formatter is built on every call because SimpleDateFormat is not thread-safe. The
        // date follows the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }
}
