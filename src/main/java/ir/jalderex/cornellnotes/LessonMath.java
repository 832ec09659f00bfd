/*
 * Scans a lesson's notes JSON for math worth showing: spoken formulas, chemical reaction equations
 * and single-step physics or chemistry word problems, each stored as a Line stamped with the time
 * it came from. from walks transcript blocks and attachment text and hands each piece to
 * collectText. collectText gathers formulas from SpokenMath, reactions found by REACTION in
 * normalized text, and at most one worked calculation from calculate. One seen set spans the whole
 * call, so a repeat of an earlier line is dropped and the first occurrence's time is kept.
 * calculate picks a formula from a request phrase, pulls each operand with named, converts it to
 * base units by prefix and builds the answer with BigDecimal arithmetic.
 */
package ir.jalderex.cornellnotes;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class LessonMath {
    /**
     * One chemical species: an optional coefficient of up to three digits, one to eight element
     * symbols each with an optional count of up to two digits, then an optional charge written as
     * ⁺, ⁻ or a caret form such as ^2+.
     */
    private static final String SPECIES = "(?:[0-9]{1,3}\\s*)?(?:[A-Z][a-z]?[0-9]{0,2}){1,8}(?:[⁺⁻]|\\^[0-9]?[+-])?";
    /**
     * Up to five species joined by + on each side of →, -> or ⟶. Group 1 holds the reactants and
     * group 2 the products, and neither end may touch a letter or digit.
     */
    private static final Pattern REACTION = Pattern.compile(
            "(?<![\\p{L}\\p{N}])(" + SPECIES + "(?:\\s*\\+\\s*" + SPECIES + "){0,4})"
                    + "\\s*(?:→|->|⟶)\\s*(" + SPECIES + "(?:\\s*\\+\\s*" + SPECIES + "){0,4})(?![\\p{L}\\p{N}])");

    /**
     * A signed decimal with one to nine integer digits and at most eight fractional digits,
     * captured in group 1; both the ASCII hyphen and U+2212 count as the sign. The lookbehind
     * forbids a letter, digit or dot before it, so the tail of 1.5 is never read alone, and a
     * number with ten or more integer digits matches nothing.
     */
    private static final String VALUE = "(?<![\\p{L}\\p{N}.])([−-]?[0-9]{1,9}(?:[.][0-9]{1,8})?)\\s*";
    /**
     * Unit symbols are matched case-sensitively, spelled-out English or Persian words in any case;
     * named lowercases the unit and removes its spaces, so the conversion helpers see forms such
     * as kv, mv or کیلوولت.
     */
    private static final Pattern VOLTS = dimension("kV|mV|V|v", "kilovolts?|millivolts?|volts?|کیلو\\s*ولت|میلی\\s*ولت|ولت");
    private static final Pattern CURRENT = dimension("mA|ma|μA|µA|uA|A|a",
            "microamps?|milliamps?|amperes?|amps?|میکرو\\s*آمپر|میلی\\s*آمپر|آمپر");
    private static final Pattern MASS = dimension("kg|mg|g",
            "kilograms?|milligrams?|grams?|کیلو\\s*گرم|میلی\\s*گرم|گرم");
    private static final Pattern VOLUME = dimension("mL|ml|L|l|cm³|cm3",
            "millilit(?:er|re)s?|lit(?:er|re)s?|میلی\\s*لیتر|لیتر|سانتی\\s*متر\\s*مکعب");
    private static final Pattern MOLES = dimension("mmol|mol", "millimoles?|moles?|میلی\\s*مول|مول");

    /**
     * Each REQUEST_ pattern matches an English command such as "calculate the resistance", or the
     * Persian quantity name followed by a Persian asking phrase within 24 characters that hold no
     * sentence-ending mark or newline.
     */
    private static final Pattern REQUEST_R = Pattern.compile(
            "(?iu)(?:find|calculate|determine|what is)\\s+(?:the\\s+)?resistance"
                    + "|مقاومت[^.!?؟\\n]{0,24}(?:حساب کن|محاسبه کن|چقدر|چند اهم|بیاب|به دست بیاور)");
    private static final Pattern REQUEST_DENSITY = Pattern.compile(
            "(?iu)(?:find|calculate|determine|what is)\\s+(?:the\\s+)?density|چگالی[^.!?؟\\n]{0,24}(?:حساب کن|محاسبه کن|چقدر|چند است|بیاب|به دست بیاور)");
    /**
     * MΩ lowercases to mω, which ohms() reads as mega through its leading m.
     */
    private static final Pattern OHMS = dimension("kΩ|MΩ|Ω|ohm|ohms",
            "kiloohms?|megaohms?|ohms?|کیلو\\s*اهم|مگا\\s*اهم|اهم");
    /**
     * Built from VALUE rather than dimension, so after the unit only a following letter or digit
     * is refused.
     */
    private static final Pattern SPEED = Pattern.compile(
            VALUE + "(m/s|km/h|(?iu:meters? per second|متر بر ثانیه|کیلومتر بر ساعت))(?![\\p{L}\\p{N}])");
    private static final Pattern TIME = dimension("min|ms|s|h", "minutes?|milliseconds?|seconds?|hours?|دقیقه|میلی\\s*ثانیه|ثانیه|ساعت");
    private static final Pattern LENGTH = dimension("km|cm|mm|nm|m",
            "kilometers?|centimeters?|millimeters?|nanometers?|meters?|کیلو\\s*متر|سانتی\\s*متر|میلی\\s*متر|نانو\\s*متر|متر");
    private static final Pattern FREQ = dimension("GHz|MHz|kHz|Hz",
            "gigahertz|megahertz|kilohertz|hertz|گیگا\\s*هرتز|مگا\\s*هرتز|کیلو\\s*هرتز|هرتز");
    private static final Pattern ACCEL = Pattern.compile(
            VALUE + "(m/s²|m/s2|m\\s*/\\s*s\\^2|(?iu:meters? per second squared|متر بر مجذور ثانیه|متر بر ثانیه مربع))(?![\\p{L}\\p{N}])");
    private static final Pattern REQUEST_V = Pattern.compile(
            "(?iu)(?:calculate|find|determine|what is)\\s+(?:the\\s+)?(?:voltage|potential difference)"
                    + "|(?:ولتاژ|اختلاف پتانسیل)[^.!?؟\\n]{0,24}(?:حساب کن|محاسبه کن|چقدر|چند ولت|بیاب)");
    private static final Pattern REQUEST_I = Pattern.compile(
            "(?iu)(?:calculate|find|determine|what is)\\s+(?:the\\s+)?(?:electric(?:al)?\\s+)?current"
                    + "|(?:شدت\\s+)?جریان[^.!?؟\\n]{0,24}(?:حساب کن|محاسبه کن|چقدر|چند آمپر|بیاب)");
    private static final Pattern REQUEST_POWER = Pattern.compile(
            "(?iu)(?:calculate|find|determine)\\s+(?:the\\s+)?(?:electrical\\s+)?power"
                    + "|توان[^.!?؟\\n]{0,24}(?:حساب کن|محاسبه کن|چقدر|چند وات|بیاب)");
    private static final Pattern REQUEST_SPEED = Pattern.compile(
            "(?iu)(?:calculate|find|determine|what is)\\s+(?:the\\s+)?(?:average\\s+)?speed"
                    + "|(?:تندی|سرعت متوسط)[^.!?؟\\n]{0,24}(?:حساب کن|محاسبه کن|چقدر|بیاب)");
    private static final Pattern REQUEST_KE = Pattern.compile(
            "(?iu)(?:calculate|find|determine|what is)\\s+(?:the\\s+)?kinetic energy"
                    + "|انرژی جنبشی[^.!?؟\\n]{0,24}(?:حساب کن|محاسبه کن|چقدر|چند ژول|بیاب)");
    private static final Pattern REQUEST_WAVE = Pattern.compile(
            "(?iu)(?:calculate|find|determine|what is)\\s+(?:the\\s+)?wave\\s+speed"
                    + "|سرعت موج[^.!?؟\\n]{0,24}(?:حساب کن|محاسبه کن|چقدر|بیاب)");
    private static final Pattern REQUEST_MOLARITY = Pattern.compile(
            "(?iu)(?:calculate|find|determine|what is)\\s+(?:the\\s+)?(?:molarity|molar concentration)"
                    + "|(?:مولاریته|غلظت مولی)[^.!?؟\\n]{0,24}(?:حساب کن|محاسبه کن|چقدر|چند مولار|بیاب)");
    private static final Pattern REQUEST_FORCE = Pattern.compile(
            "(?iu)(?:calculate|find|determine|what is)\\s+(?:the\\s+)?(?:net\\s+)?force"
                    + "|نیرو(?:ی خالص)?[^.!?؟\\n]{0,24}(?:حساب کن|محاسبه کن|چقدر|چند نیوتن|بیاب)");

    /**
     * Filled in discovery order: transcript blocks, then attachments, and within each text its
     * spoken formulas, then reactions, then any calculation.
     */
    final List<Line> lines = new ArrayList<>();

    private LessonMath() {
    }

    /**
     * A missing array or a non-object element is skipped rather than causing a failure.
     */
    static LessonMath from(JSONObject notes) {
        LessonMath result = new LessonMath();
        JSONArray transcript = notes.optJSONArray("transcript");
        HashSet<String> seen = new HashSet<>();
        if (transcript != null) {
            for (int i = 0; i < transcript.length(); i++) {
                JSONObject block = transcript.optJSONObject(i);
                if (block == null || block.optBoolean("review")) {
                    continue;
                }
                // A block is dropped when its start, -1 if absent, fails LessonEvidence.validTime.
                double start = block.optDouble("start", -1);
                if (!LessonEvidence.validTime(start)) {
                    continue;
                }
                collectText(result, seen, block.optString("text"), start);
            }
        }
        JSONArray attachments = notes.optJSONArray("attachments");
        if (attachments != null) {
            for (int i = 0; i < attachments.length(); i++) {
                JSONObject attachment = attachments.optJSONObject(i);
                // OCR text is used only after it has been marked reviewed; other attachment text
                // is taken as it is.
                if (attachment == null || ("ocr".equals(attachment.optString("textSource"))
                        && !attachment.optBoolean("textReviewed"))) {
                    continue;
                }
                String text = attachment.optString("text").trim();
                if (text.isEmpty()) {
                    continue;
                }
                // Unlike transcript blocks, this time is not checked, so lines from an attachment
                // without audioStart carry -1.
                double start = attachment.optDouble("audioStart", -1);
                // Each non-blank line is handled on its own, so a problem's operands must share
                // one line and each line may yield its own calculation.
                for (String line : text.split("\\r?\\n")) {
                    if (!line.trim().isEmpty()) collectText(result, seen, line, start);
                }
            }
        }
        return result;
    }

    private static void collectText(LessonMath result, Set<String> seen, String text, double start) {
            for (String spoken : SpokenMath.extract(text)) append(result, seen, spoken, start);

            // Normalization turns Persian digits, the Arabic decimal separator and zero-width
            // non-joiners into the ASCII forms the patterns expect.
            String normalized = normalize(text);
            Matcher match = REACTION.matcher(normalized);
            while (match.find()) {
                String equation = chemicalDigits(match.group(1)) + " → " + chemicalDigits(match.group(2));
                append(result, seen, equation, start);
            }

            Line calculation = calculate(normalized, start);
            // A calculation is deduplicated on its expression string as built, not on the
            // space-stripped key append uses; format gives the same text for 10 and 10.0, so a
            // repeated problem adds nothing.
            if (calculation != null && seen.add(calculation.expression)) result.lines.add(calculation);
    }

    private static void append(LessonMath result, Set<String> seen, String text, double start) {
        // The key ignores whitespace and treats *, × and · alike, so "a*b" and "a × b" count as
        // one line. Lines added here have an empty answer, so Line.calculation() is false for
        // them.
        String key = text.replaceAll("\\s+", "").replace('*', '·').replace('×', '·');
        if (!seen.add(key)) return;
        result.lines.add(new Line(text, "", "", "", start));
    }

    // A number with the given unit, rejecting compound units such as "m/s" or "per second".
    private static Pattern dimension(String symbols, String words) {
        // For example "5 m" matches LENGTH, while "5 m/s", "5 m²", "5 m per second" and "5 متر بر
        // ثانیه" are refused by the last lookahead; "5 mg" is not read as metres, because a letter
        // follows the m.
        return Pattern.compile(
                VALUE + "(" + symbols + "|(?iu:" + words + "))(?![\\p{L}\\p{N}])"
                        + "(?!(?:\\s*[/·*²³^]|\\s+(?iu:per\\b|بر\\s)))");
    }

    /**
     * The first request pattern that matches picks the formula. If that branch lacks exactly one
     * usable mention of each operand, the method returns null without trying later formulas.
     */
    private static Line calculate(String text, double start) {
        // Text with ±, "or", "about", "approximately", "between", "not", "never" or their Persian
        // counterparts, including "do not calculate", yields no calculation.
        if (Pattern.compile("(?iu)(?:[±]|\\b(?:or|approximately|about|not|never|between)\\b"
                + "|(?<![\\p{L}])(?:تقریباً|تقریبا|حدود|محاسبه نکن(?:ید)?|بین|یا)(?![\\p{L}]))").matcher(text).find()) return null;
        // Power is computed only when the text also says DC or the Persian for direct current;
        // other power requests fall through to later branches.
        if (REQUEST_POWER.matcher(text).find()
                && Pattern.compile("(?iu)\\bdc\\b|جریان مستقیم").matcher(text).find()) {
            Quantity v = named(VOLTS, text);
            Quantity i = named(CURRENT, text);
            if (v == null || i == null || v.amount.signum() < 0 || i.amount.signum() < 0) return null;
            BigDecimal amps = amperes(i); BigDecimal volts = volts(v);
            String known = format(volts) + " V  ·  " + format(amps) + " A";
            return new Line("P = (" + format(volts) + " V) × (" + format(amps) + " A)",
                    known, "P = V · I (DC)", "P = " + format(volts.multiply(amps)) + " W", start);
        }
        if (REQUEST_R.matcher(text).find()) {
            Quantity v = named(VOLTS, text);
            Quantity i = named(CURRENT, text);
            // Only a zero current is refused, as it is the divisor; a nonzero current stays
            // nonzero after conversion.
            if (v == null || i == null || i.amount.signum() == 0) return null;
            BigDecimal amps = amperes(i);
            BigDecimal volts = volts(v);
            return result("R", "V / I", format(volts) + " V", format(amps) + " A",
                    volts, amps, "Ω", start);
        }
        if (REQUEST_DENSITY.matcher(text).find()) {
            Quantity m = named(MASS, text);
            Quantity v = named(VOLUME, text);
            if (m == null || v == null || m.amount.signum() <= 0 || v.amount.signum() <= 0) return null;
            // Mass goes to grams: kg × 1000, mg ÷ 1000. Example: 2 kg in 0.5 L gives 2000 g / 500
            // cm³ = 4 g/cm³.
            BigDecimal grams = m.unit.startsWith("k") || m.unit.startsWith("کیلو")
                    ? m.amount.movePointRight(3) : m.unit.startsWith("m") || m.unit.startsWith("میلی")
                    ? m.amount.movePointLeft(3) : m.amount;
            // Only litres are multiplied by 1000; mL, cm³ and their spelled-out forms already
            // equal cm³.
            boolean liters = v.unit.equals("l") || v.unit.equals("liter") || v.unit.equals("liters")
                    || v.unit.equals("litre") || v.unit.equals("litres") || v.unit.equals("لیتر");
            BigDecimal cubic = liters ? v.amount.movePointRight(3) : v.amount;
            return result("ρ", "m / V", format(grams) + " g", format(cubic) + " cm³",
                    grams, cubic, "g/cm³", start);
        }
        if (REQUEST_FORCE.matcher(text).find()) {
            Quantity m = named(MASS, text);
            Quantity a = named(ACCEL, text);
            if (m == null || a == null || m.amount.signum() <= 0) return null;
            // Mass goes to kilograms: g ÷ 1000, mg ÷ 1 000 000, and acceleration is used as
            // written. Example: 500 g at 2 m/s² gives 0.5 kg × 2 = 1 N.
            BigDecimal mass = m.unit.startsWith("k") || m.unit.startsWith("کیلو") ? m.amount
                    : m.unit.startsWith("m") || m.unit.startsWith("میلی")
                    ? m.amount.movePointLeft(6) : m.amount.movePointLeft(3);
            String known = format(mass) + " kg  ·  " + format(a.amount) + " m/s²";
            return new Line("F = (" + format(mass) + " kg) × (" + format(a.amount) + " m/s²)",
                    known, "F = m · a", "F = " + format(mass.multiply(a.amount)) + " N", start);
        }
        if (REQUEST_MOLARITY.matcher(text).find()) {
            Quantity n = named(MOLES, text);
            Quantity v = named(VOLUME, text);
            if (n == null || v == null || n.amount.signum() < 0 || v.amount.signum() <= 0) return null;
            // && binds tighter than ||, so mmol and millimole(s), or the Persian milli form, are
            // divided by 1000, while mol and mole(s) stay as they are.
            BigDecimal moles = n.unit.startsWith("m") && !n.unit.equals("mol")
                    && !n.unit.startsWith("mole") || n.unit.startsWith("میلی")
                    ? n.amount.movePointLeft(3) : n.amount;
            boolean liters = v.unit.equals("l") || v.unit.equals("liter") || v.unit.equals("liters")
                    || v.unit.equals("litre") || v.unit.equals("litres") || v.unit.equals("لیتر");
            // Volume goes to litres here. Example: 250 mmol in 500 mL gives 0.25 mol / 0.5 L = 0.5
            // mol/L.
            BigDecimal volume = liters ? v.amount : v.amount.movePointLeft(3);
            return result("C", "n / V", format(moles) + " mol", format(volume) + " L",
                    moles, volume, "mol/L", start);
        }
        if (REQUEST_V.matcher(text).find()) {
            Quantity i = named(CURRENT, text);
            Quantity r = named(OHMS, text);
            if (i == null || r == null || i.amount.signum() < 0 || r.amount.signum() < 0) return null;
            // Example: 200 mA through 1.5 kΩ gives 0.2 A × 1500 Ω = 300 V.
            BigDecimal amps = amperes(i); BigDecimal ohms = ohms(r);
            String known = format(amps) + " A  ·  " + format(ohms) + " Ω";
            return new Line("V = (" + format(amps) + " A) × (" + format(ohms) + " Ω)",
                    known, "V = I · R", "V = " + format(amps.multiply(ohms)) + " V", start);
        }
        if (REQUEST_I.matcher(text).find()) {
            Quantity v = named(VOLTS, text);
            Quantity r = named(OHMS, text);
            if (v == null || r == null || r.amount.signum() <= 0) return null;
            BigDecimal volts = volts(v);
            BigDecimal ohms = ohms(r);
            return result("I", "V / R", format(volts) + " V", format(ohms) + " Ω",
                    volts, ohms, "A", start);
        }
        if (REQUEST_KE.matcher(text).find()) {
            Quantity m = named(MASS, text);
            Quantity v = named(SPEED, text);
            if (m == null || v == null || m.amount.signum() <= 0 || v.amount.signum() < 0) return null;
            BigDecimal mass = kilograms(m); BigDecimal speed = metersPerSecond(v);
            // Example: 2 kg at 72 km/h becomes 2 kg at 20 m/s, so K = 0.5 × 2 × 20 × 20 = 400 J.
            BigDecimal energy = new BigDecimal("0.5").multiply(mass).multiply(speed).multiply(speed);
            return new Line("K = ½ × (" + format(mass) + " kg) × (" + format(speed) + " m/s)²",
                    format(mass) + " kg  ·  " + format(speed) + " m/s", "K = ½ · m · v²",
                    "K = " + format(energy) + " J", start);
        }
        if (REQUEST_WAVE.matcher(text).find()) {
            Quantity f = named(FREQ, text);
            Quantity l = named(LENGTH, text);
            if (f == null || l == null || f.amount.signum() <= 0 || l.amount.signum() <= 0) return null;
            BigDecimal hertz = hertz(f);
            BigDecimal metres = meters(l);
            // Example: 2 kHz and 17 cm give 2000 Hz × 0.17 m = 340 m/s.
            return new Line("v = (" + format(hertz) + " Hz) × (" + format(metres) + " m)",
                    format(hertz) + " Hz  ·  " + format(metres) + " m", "v = f · λ",
                    "v = " + format(hertz.multiply(metres)) + " m/s", start);
        }
        if (REQUEST_SPEED.matcher(text).find()) {
            Quantity d = named(LENGTH, text);
            Quantity t = named(TIME, text);
            if (d == null || t == null || d.amount.signum() < 0 || t.amount.signum() <= 0) return null;
            // Example: 1 km in 2 min becomes 1000 m / 120 s, which does not divide exactly, so the
            // answer reads v ≈ 8.333333333333333 m/s.
            BigDecimal metres = meters(d); BigDecimal seconds = seconds(t);
            return result("v", "d / t", format(metres) + " m", format(seconds) + " s",
                    metres, seconds, "m/s", start);
        }
        return null;
    }

    /**
     * Every caller has already ensured that b is nonzero. The quotient is rounded to 16
     * significant digits, and multiplying it back by b shows whether rounding happened, which
     * picks = or ≈: 12 V / 4 A gives R = 3 Ω, but 10 V / 3 A gives R ≈ 3.333333333333333 Ω.
     */
    private static Line result(String symbol, String formula, String numerator,
                               String denominator, BigDecimal a, BigDecimal b,
                               String unit, double start) {
        BigDecimal value = a.divide(b, MathContext.DECIMAL64);
        boolean exact = value.multiply(b).compareTo(a) == 0;
        String answer = symbol + (exact ? " = " : " ≈ ") + format(value) + " " + unit;
        return new Line(symbol + " = (" + numerator + ") / (" + denominator + ")",
                numerator + "  ·  " + denominator, symbol + " = " + formula, answer, start);
    }

    /**
     * Expects a lowercased unit: mω, megaohms and the Persian mega form are × 10⁶, k or kilo forms
     * × 1000, and ω or ohm stay as they are.
     */
    private static BigDecimal ohms(Quantity value) {
        if (value.unit.startsWith("m") || value.unit.startsWith("مگا")) return value.amount.movePointRight(6);
        if (value.unit.startsWith("k") || value.unit.startsWith("کیلو")) return value.amount.movePointRight(3);
        return value.amount;
    }

    /**
     * Any unit not starting with k or m, such as g, grams or گرم, counts as grams and is divided
     * by 1000.
     */
    private static BigDecimal kilograms(Quantity value) {
        if (value.unit.startsWith("k") || value.unit.startsWith("کیلو")) return value.amount;
        if (value.unit.startsWith("m") || value.unit.startsWith("میلی")) return value.amount.movePointLeft(6);
        return value.amount.movePointLeft(3);
    }

    /**
     * Only km/h or its Persian form is converted, dividing by 3.6, so 72 becomes 20.
     */
    private static BigDecimal metersPerSecond(Quantity value) {
        return value.unit.contains("km") || value.unit.contains("کیلومتر")
                ? value.amount.divide(new BigDecimal("3.6"), MathContext.DECIMAL64) : value.amount;
    }

    /**
     * Here a leading m means mega, because MHz lowercases to mhz.
     */
    private static BigDecimal hertz(Quantity value) {
        if (value.unit.startsWith("g") || value.unit.startsWith("گیگا")) return value.amount.movePointRight(9);
        if (value.unit.startsWith("m") || value.unit.startsWith("مگا")) return value.amount.movePointRight(6);
        if (value.unit.startsWith("k") || value.unit.startsWith("کیلو")) return value.amount.movePointRight(3);
        return value.amount;
    }

    /**
     * Milli needs mm or millim, because m, meter and meters also begin with m and must stay as
     * they are.
     */
    private static BigDecimal meters(Quantity value) {
        if (value.unit.startsWith("k") || value.unit.startsWith("کیلو")) return value.amount.movePointRight(3);
        if (value.unit.startsWith("c") || value.unit.startsWith("سانتی")) return value.amount.movePointLeft(2);
        if (value.unit.startsWith("mm") || value.unit.startsWith("millim")
                || value.unit.startsWith("میلی")) return value.amount.movePointLeft(3);
        if (value.unit.startsWith("n") || value.unit.startsWith("نانو")) return value.amount.movePointLeft(9);
        return value.amount;
    }

    /**
     * min is tested before ms and milli; minutes and milliseconds differ at the third letter, so
     * neither test catches the other.
     */
    private static BigDecimal seconds(Quantity value) {
        if (value.unit.startsWith("h") || value.unit.startsWith("ساعت")) return value.amount.multiply(new BigDecimal("3600"));
        if (value.unit.startsWith("min") || value.unit.startsWith("دقیقه")) return value.amount.multiply(new BigDecimal("60"));
        if (value.unit.startsWith("ms") || value.unit.startsWith("milli")
                || value.unit.startsWith("میلی")) return value.amount.movePointLeft(3);
        return value.amount;
    }

    /**
     * The micro checks come first, because microamps also begins with m and would otherwise be
     * read as milli.
     */
    private static BigDecimal amperes(Quantity value) {
        String unit = value.unit;
        if (unit.startsWith("μ") || unit.startsWith("µ") || unit.startsWith("u")
                || unit.startsWith("micro") || unit.startsWith("میکرو")) return value.amount.movePointLeft(6);
        if (unit.startsWith("m") || unit.startsWith("میلی")) return value.amount.movePointLeft(3);
        return value.amount;
    }

    private static BigDecimal volts(Quantity value) {
        if (value.unit.startsWith("k") || value.unit.startsWith("کیلو")) return value.amount.movePointRight(3);
        if (value.unit.startsWith("m") || value.unit.startsWith("میلی")) return value.amount.movePointLeft(3);
        return value.amount;
    }

    // Only a single, unambiguous mention of the quantity is accepted.
    private static Quantity named(Pattern pattern, String text) {
        // A second match anywhere means null, so two voltages in one problem stop the calculation
        // instead of one being picked.
        Matcher match = pattern.matcher(text);
        if (!match.find()) return null;
        // The U+2212 minus becomes "-" before BigDecimal parses the number, and lowercasing with
        // the root locale keeps unit prefixes independent of the device language.
        Quantity value = new Quantity(new BigDecimal(
                match.group(1).replace('−', '-')), match.group(2).toLowerCase(Locale.ROOT).replaceAll("\\s+", ""));
        return match.find() ? null : value;
    }

    private static String format(BigDecimal value) {
        // stripTrailingZeros alone would give 3E+2 for 300; toPlainString prints 300, and 2.500
        // prints as 2.5.
        return value.stripTrailingZeros().toPlainString();
    }

    private static String normalize(String text) {
        StringBuilder out = new StringBuilder();
        text.codePoints().forEach(c -> {
            // Every Unicode decimal digit, Persian ones included, becomes its ASCII digit; U+066B
            // becomes a dot; the zero-width non-joiner and every space character become a plain
            // space.
            if (Character.isDigit(c)) out.append(Character.digit(c, 10));
            else if (c == 0x066B) out.append('.');
            else if (c == 0x200C || Character.isSpaceChar(c)) out.append(' ');
            else out.appendCodePoint(c);
        });
        // Persian operator phrases then become symbols: "equals" after a Latin or Greek letter
        // becomes =, "times" becomes ·, "divided by" becomes /, "to the power two or three" after
        // a letter becomes ² or ³, "plus" becomes + and "minus" becomes −.
        return out.toString()
                .replaceAll("(?iu)([A-Za-zα-ωΑ-Ω])\\s+(?:مساوی(?: است)? با|برابر(?: است)? با)\\s+", "$1 = ")
                .replaceAll("(?iu)\\s+ضرب در\\s+", " · ")
                .replaceAll("(?iu)\\s+تقسیم بر\\s+", " / ")
                .replaceAll("(?iu)([A-Za-zα-ωΑ-Ω])\\s+(?:به توان دو|به توان 2)(?![\\p{L}\\p{N}])", "$1²")
                .replaceAll("(?iu)([A-Za-zα-ωΑ-Ω])\\s+(?:به توان سه|به توان 3)(?![\\p{L}\\p{N}])", "$1³")
                .replaceAll("(?iu)\\s+(?:به علاوه|جمع با)\\s+", " + ")
                .replaceAll("(?iu)\\s+(?:منهای)\\s+", " − ");
    }

    /**
     * Digits right after an element symbol become subscripts, so Fe2O3 becomes Fe₂O₃, while the
     * coefficient in "2 H2" stays because no element precedes it. A caret charge then becomes
     * superscript, so SO4^2- becomes SO₄²⁻.
     */
    private static String chemicalDigits(String formula) {
        Matcher match = Pattern.compile("([A-Z][a-z]?)([0-9]{1,2})").matcher(formula);
        StringBuffer out = new StringBuffer();
        while (match.find()) {
            StringBuilder replacement = new StringBuilder(match.group(1));
            // Subscript digits are consecutive code points, so the digit's offset from ₀ gives the
            // matching subscript.
            for (char digit : match.group(2).toCharArray()) replacement.append((char) ('₀' + digit - '0'));
            match.appendReplacement(out, replacement.toString());
        }
        match.appendTail(out);
        Matcher charge = Pattern.compile("\\^([0-9]?)([+-])").matcher(out.toString());
        StringBuffer styled = new StringBuffer();
        while (charge.find()) {
            String digits = charge.group(1);
            String superscript = digits.isEmpty() ? ""
                    : "⁰¹²³⁴⁵⁶⁷⁸⁹".substring(digits.charAt(0) - '0', digits.charAt(0) - '0' + 1);
            charge.appendReplacement(styled, superscript + (charge.group(2).equals("+") ? "⁺" : "⁻"));
        }
        charge.appendTail(styled);
        return styled.toString();
    }

    /**
     * One displayed line and the time it was heard. Formulas and reactions fill only expression; a
     * calculation also fills input with the known values, relation with the formula and answer
     * with the result.
     */
    static final class Line {
        final String expression;
        final String input;
        final String relation;
        final String answer;
        final double start;

        Line(String expression, String input, String relation, String answer, double start) {
            this.expression = expression;
            this.input = input;
            this.relation = relation;
            this.answer = answer;
            this.start = start;
        }

        boolean calculation() {
            // True only for lines from calculate, since each of them has a non-empty answer.
            return !answer.isEmpty();
        }
    }

    /**
     * An operand from named: a signed amount and a lowercased unit with no spaces, which the
     * conversion helpers test by prefix.
     */
    private static final class Quantity {
        final BigDecimal amount;
        final String unit;

        Quantity(BigDecimal amount, String unit) {
            this.amount = amount;
            this.unit = unit;
        }
    }
}
