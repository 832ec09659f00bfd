/*
 * Keeps an in-memory catalogue of built-in formula entries grouped under nine discipline records,
 * and stores user-added formulas and a favorites set in one private SharedPreferences file.
 * Formulas, favorites and deletions are linked only by the string id each entry carries. Every
 * query reads the stored favorites and custom formulas again, puts custom entries ahead of the
 * built-in ones, and then narrows the list by flags, by discipline and by normalized text search.
 * Writes replace the whole stored value and go through apply(), so later reads from the same
 * preferences see them at once.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared formula bank — built-in formulas across 9 disciplines plus user-defined formulas.
 */
final class FormulaBank {

    /** Discipline metadata. */
    static final class DisciplineMeta {
        /**
         * Key stored in DISC_MAP and compared with FormulaItem.disciplineId; metaFor falls back to
         * the first discipline when no record has a matching id.
         */
        final String id;
        final String titleFa;
        /**
         * Icon kind for the discipline; this class only stores it and never reads it.
         */
        final JazveIcon.Kind icon;
        /**
         * Background and foreground colours as 32-bit ARGB ints; every value in DISCIPLINES has a
         * top byte of 0xFF, so all are fully opaque.
         */
        final int tintBg;
        final int tintFg;
        /**
         * In DISCIPLINES this equals the record's position in the array, 0 for "chem" through 8
         * for "fin".
         */
        final int solverTab;

        DisciplineMeta(String id, String titleFa, JazveIcon.Kind icon, int tintBg, int tintFg, int solverTab) {
            this.id = id;
            this.titleFa = titleFa;
            this.icon = icon;
            this.tintBg = tintBg;
            this.tintFg = tintFg;
            this.solverTab = solverTab;
        }
    }

    /** One formula entry (built-in or user-defined). */
    static final class FormulaItem {
        /**
         * Built-in ids are fixed literals; custom ids start with "user_". Favorites membership and
         * deleteCustomFormula both match on this exact string.
         */
        final String id;
        /**
         * Must be non-null, because countForDiscipline and filter call equals on it directly.
         */
        final String disciplineId;
        final String titleFa;
        final String titleEn;
        final String equation;
        final String variables;
        final String examTip;
        final boolean examHighYield;
        /**
         * Built-ins carry explicit tab/sub pairs, and many use -1, -1. Custom entries always get
         * -1, -1, because these two values are never written to storage.
         */
        final int solverTab;
        final int solverSub;
        /**
         * True only for entries built by loadCustomFormulas or saveCustomFormula, and false for
         * every entry made through add; filter's customOnly switch depends on this.
         */
        final boolean custom;

        /**
         * Only the four optional text fields get empty-string defaults. id, disciplineId and
         * titleFa are stored as passed, so callers must supply non-null values for any that later
         * code compares.
         */
        FormulaItem(String id, String disciplineId, String titleFa, String titleEn, String equation,
                    String variables, String examTip, boolean examHighYield, int solverTab, int solverSub,
                    boolean custom) {
            this.id = id;
            this.disciplineId = disciplineId;
            this.titleFa = titleFa;
            // Nulls become "" so that filter's string concatenation never puts the literal text
            // "null" into the search haystack, where a query of "null" would otherwise match.
            this.titleEn = titleEn == null ? "" : titleEn;
            this.equation = equation == null ? "" : equation;
            this.variables = variables == null ? "" : variables;
            this.examTip = examTip == null ? "" : examTip;
            this.examHighYield = examHighYield;
            this.solverTab = solverTab;
            this.solverSub = solverSub;
            this.custom = custom;
        }
    }

    /**
     * Array order sets the order of DISC_MAP and of any code that iterates disciplines. Indices 0
     * to 8 line up with each record's solverTab.
     */
    static final DisciplineMeta[] DISCIPLINES = {
            new DisciplineMeta("chem", "شیمی و آزمایشگاه", JazveIcon.Kind.FLASK, 0xFFE6F4F4, 0xFF0E6B73, 0),
            new DisciplineMeta("phys", "فیزیک و امواج", JazveIcon.Kind.PHYS_ATOM, 0xFFFCEEE6, 0xFFC3491B, 1),
            new DisciplineMeta("elec", "برق و الکترونیک", JazveIcon.Kind.ELEC_CIRCUIT, 0xFFE8F1FA, 0xFF1D5D9B, 2),
            new DisciplineMeta("mech", "عمران و مکانیک", JazveIcon.Kind.MECH_GEAR, 0xFFFFF3E0, 0xFFB86B00, 3),
            new DisciplineMeta("math", "ریاضی و ماتریس", JazveIcon.Kind.MATH_MATRIX, 0xFFF1ECFA, 0xFF5E3AA8, 4),
            new DisciplineMeta("stats", "آمار و احتمال", JazveIcon.Kind.STATS_BELL, 0xFFEAF7EE, 0xFF1F7A4C, 5),
            new DisciplineMeta("cs", "کامپیوتر و شبکه", JazveIcon.Kind.CS_CHIP, 0xFFE8F4F8, 0xFF17607D, 6),
            new DisciplineMeta("med", "پزشکی و داروسازی", JazveIcon.Kind.MED_PULSE, 0xFFFCEBF0, 0xFFB52B5C, 7),
            new DisciplineMeta("fin", "مالی و اقتصاد", JazveIcon.Kind.FIN_CHART, 0xFFFFF0E6, 0xFFC85A17, 8)
    };

    /**
     * Declared after DISCIPLINES and filled by the static block below. Java runs static
     * initializers in textual order, so the array exists before the loop copies it. LinkedHashMap
     * keeps the array's order when iterated.
     */
    private static final Map<String, DisciplineMeta> DISC_MAP = new LinkedHashMap<>();

    /**
     * Lookup by id with a non-null fallback. A null or unknown id, such as a custom formula saved
     * with disc "xyz", gets DISCIPLINES[0]. filter then searches that entry under the first
     * discipline's title.
     */
    static DisciplineMeta metaFor(String disciplineId) {
        DisciplineMeta m = DISC_MAP.get(disciplineId);
        // Callers never receive null from this method, so they can read m.titleFa without a check.
        return m != null ? m : DISCIPLINES[0];
    }

    static {
        // Later records with a duplicate id would replace earlier ones in the map. The ids in
        // DISCIPLINES are all distinct, so every record is reachable.
        for (DisciplineMeta d : DISCIPLINES) {
            DISC_MAP.put(d.id, d);
        }
    }

    /**
     * Filled once by the second static block in call order, and that order is the order built-ins
     * appear in allFormulas and filter. Only add writes to it, and allFormulas copies it, so
     * callers never hold this list itself.
     */
    private static final List<FormulaItem> BUILTIN = new ArrayList<>();

    /**
     * Short-parameter helper for the static catalogue. It passes the arguments straight through
     * and always sets custom to false.
     */
    private static void add(String id, String disc, String fa, String en, String eq,
                            String vars, String tip, boolean high, int tab, int sub) {
        // Each call appends, so entries within a discipline keep the order they are added below.
        BUILTIN.add(new FormulaItem(id, disc, fa, en, eq, vars, tip, high, tab, sub, false));
    }

    static {
        // ═══════════════════════ شیمی و آزمایشگاه ═══════════════════════
        add("chem_ideal_gas", "chem", "قانون گاز ایده آل", "Ideal Gas Law",
                "PV = nRT",
                "P: فشار (atm) · V: حجم (L) · n: مول · R = 0.0821 L·atm/mol·K · T: کلوین (K)",
                "دما حتماً به کلوین تبدیل شود: T(K) = °C + 273.15", true, 0, 6);
        add("chem_ph_buffer", "chem", "معادله بافر هندرسون - هاسلباخ", "Henderson - Hasselbalch",
                "pH = pKa + log([A⁻] / [HA])",
                "pKa: منفی لگاریتم ثابت اسیدی · [A⁻]: غلظت باز مزدوج · [HA]: غلظت اسید ضعیف",
                "وقتی [A⁻] = [HA] باشد (نیم هم ارزی)، pH دقیقاً برابر pKa است.", true, 0, 4);
        add("chem_dilution", "chem", "قانون رقیق سازی محلول", "Dilution Law",
                "M₁V₁ = M₂V₂",
                "M₁, V₁: مولاریته و حجم محلول مادر · M₂, V₂: مولاریته و حجم نهایی",
                "واحد حجم در دو طرف معادله فقط کافی است یکسان باشد (mL یا L).", true, 0, 3);
        add("chem_gibbs", "chem", "انرژی آزاد گیبس و خودبه خودی بودن", "Gibbs Free Energy",
                "ΔG° = ΔH° − T·ΔS°",
                "ΔH°: آنتالپی (kJ/mol) · ΔS°: آنتروپی (kJ/mol·K) · T: کلوین (K)",
                "ΔG < 0 واکنش خودبه خودی است؛ واحد ΔS را از J به kJ تبدیل کنید (÷1000).", true, 0, 6);
        add("chem_nernst", "chem", "معادله نرنست (الکتروشیمی)", "Nernst Equation",
                "E = E° − (0.0592 / n) · log Q",
                "E°: پتانسیل استاندارد سلول (V) · n: الکترون مبادله شده · Q: خارج قسمت واکنش (در 25°C)",
                "در حالت تعادل E = 0 و log K = n·E° / 0.0592 می شود.", true, 0, 7);
        add("chem_arrhenius", "chem", "معادله آرنیوس (سینتیک و دما)", "Arrhenius Equation",
                "ln(k₂ / k₁) = (Ea / R) · (1/T₁ − 1/T₂)",
                "k: ثابت سرعت · Ea: انرژی فعال سازی (J/mol) · R = 8.314 J/mol·K · T: کلوین",
                "افزایش دما سرعت را از طریق افزایش کسر برخوردهای مؤثر بالا می برد.", true, 0, 5);
        add("chem_beer_lambert", "chem", "قانون بیر - لامبرت (طیف سنجی UV-Vis)", "Beer - Lambert Law",
                "A = ε · b · c",
                "A: جذب بدون واحد · ε: ضریب جذب مولی (L/mol·cm) · b: طول کووت (cm) · c: غلظت (M)",
                "در غلظت های خیلی بالا خطی بودن جذب نسبت به غلظت منحرف می شود.", false, 0, 7);
        add("chem_bragg", "chem", "قانون پراش براگ (XRD)", "Bragg's Law",
                "n·λ = 2d · sin(θ)",
                "λ: طول موج پرتو X (Å) · d: فاصله صفحات بلوری · θ: نیمی از زاویه 2θ در نمودار XRD",
                "در نمودار XRD محور افقی 2θ است؛ حتماً قبل از sin آن را نصف کنید!", true, 0, 8);
        add("chem_ihd", "chem", "درجه غیراشباع مولکول آلی (IHD)", "Index of Hydrogen Deficiency",
                "IHD = (2C + 2 + N − H − X) / 2",
                "C: کربن · N: نیتروژن · H: هیدروژن · X: هالوژن (F, Cl, Br, I) · اکسیژن تأثیری ندارد",
                "هر حلقه یا پیوند دوگانه = ۱ واحد IHD؛ حلقه بنزنی = ۴ واحد.", false, 0, 0);
        add("chem_half_life", "chem", "نیمه عمر واکنش مرتبه اول", "First-Order Half-Life",
                "t₁/₂ = ln(2) / k ≈ 0.693 / k",
                "k: ثابت سرعت (s⁻¹) · [A]t = [A]₀ · e^(−kt)",
                "در مرتبه اول، نیمه عمر کاملاً مستقل از غلظت اولیه [A]₀ است.", true, 0, 5);
        add("chem_osmotic", "chem", "فشار اسمزی (خواص کولیگاتیو)", "Osmotic Pressure",
                "Π = i · M · R · T",
                "i: ضریب وانت هوف · M: مولاریته (mol/L) · R = 0.0821 · T: کلوین (K)",
                "برای الکترولیت قوی NaCl مقدار ایده آل i = 2 و برای CaCl₂ مقدار i = 3 است.", false, 0, 6);
        add("chem_ksp", "chem", "حاصل ضرب انحلال پذیری نمک AB₂", "Solubility Product",
                "Ksp = [A²⁺][B⁻]² = 4s³",
                "s: انحلال پذیری مولی در آب خالص (mol/L) · برای نمک AB مقدار Ksp = s²",
                "حضور یون مشترک، انحلال پذیری s را کاهش می دهد اما مقدار Ksp در دمای ثابت تغییری نمی کند.", false, 0, 9);

        // ═══════════════════════ فیزیک و امواج ═══════════════════════
        add("phys_newton2", "phys", "قانون دوم نیوتن و شتاب", "Newton's Second Law",
                "ΣF = m · a",
                "ΣF: برآیند نیروها (N) · m: جرم (kg) · a: شتاب (m/s²)",
                "شتاب همیشه هم جهت با نیروی خالص وارد بر جسم است.", true, 1, 0);
        // Two equations share one entry, separated by " | ". Search sees the whole string, so a
        // query matching either half finds this entry.
        add("phys_kinematics", "phys", "معادله مکان - زمان با شتاب ثابت", "Kinematics Displacement",
                "Δx = v₀·t + ½·a·t² | v² − v₀² = 2a·Δx",
                "v₀: سرعت اولیه (m/s) · a: شتاب (m/s²) · t: زمان (s) · Δx: جابجایی (m)",
                "در پرتاب قائم در نقطه اوج، سرعت لحظه ای صفر اما شتاب همچنان g− است.", true, 1, 0);
        add("phys_energy", "phys", "انرژی جنبشی و پتانسیل گرانشی", "Mechanical Energy",
                "K = ½·m·v² | U = m·g·h",
                "m: جرم (kg) · v: سرعت (m/s) · g ≈ 9.81 m/s² · h: ارتفاع (m)",
                "در نبود اصطکاک، انرژی مکانیکی کل E = K + U پایسته می ماند.", true, 1, 1);
        // Entries with tab and sub set to -1, like this one, have no solver position; built-ins
        // and custom formulas share this convention.
        add("phys_ohm_power", "phys", "قانون اهم و توان الکتریکی", "Ohm's Law & Power",
                "V = I · R | P = V · I = I²·R",
                "V: اختلاف پتانسیل (V) · I: جریان (A) · R: مقاومت (Ω) · P: توان (W)",
                "برای کاهش تلفات حرارتی خطوط انتقال، ولتاژ را بالا و جریان را کم می کنند.", true, -1, -1);
        add("phys_coulomb", "phys", "قانون کولن (نیروی الکتریکی)", "Coulomb's Law",
                "F = k · |q₁·q₂| / r²",
                "k ≈ 8.99×10⁹ N·m²/C² · q: بار الکتریکی (C) · r: فاصله مرکز دو بار (m)",
                "اگر فاصله دو بار دو برابر شود، نیروی بین آن ها یک چهارم می شود.", false, -1, -1);
        add("phys_wave", "phys", "سرعت انتشار موج و انرژی فوتون", "Wave & Photon",
                "v = λ · f | E = h · f",
                "v: سرعت موج (m/s) · λ: طول موج (m) · f: بسامد (Hz) · h = 6.626×10⁻³⁴ J·s",
                "هنگام عبور نور از محیطی به محیط دیگر، بسامد f ثابت می ماند اما v و λ تغییر می کنند.", true, 1, 2);
        add("phys_lens", "phys", "معادله عدسی نازک و آینه کروی", "Thin Lens Equation",
                "1/f = 1/p + 1/q | m = −q / p",
                "f: فاصله کانونی · p: فاصله جسم · q: فاصله تصویر · m: بزرگنمایی",
                "f برای عدسی همگرا مثبت و برای واگرا منفی است؛ q < 0 یعنی تصویر مجازی.", true, 1, 2);
        add("phys_snell", "phys", "قانون شکست نور اسنل - دکارت", "Snell's Law",
                "n₁ · sin(θ₁) = n₂ · sin(θ₂)",
                "n: ضریب شکست محیط · θ: زاویه نسبت به خط عمود بر سطح",
                "بازتاب کلی فقط هنگام عبور از محیط غلیظ (n₁ > n₂) به رقیق رخ می دهد.", false, -1, -1);
        // This physics entry uses tab 3, the value mech's DisciplineMeta carries, not phys's 1, so
        // solverTab on an item is not always its discipline's solverTab.
        add("phys_carnot", "phys", "بیشینه بازده موتور حرارتی کارنو", "Carnot Efficiency",
                "η_max = 1 − (T_C / T_H)",
                "T_C: دمای منبع سرد (K) · T_H: دمای منبع گرم (K)",
                "دماها حتماً باید بر حسب کلوین باشند، نه سلسیوس!", true, 3, 2);
        add("phys_bernoulli", "phys", "معادله برنولی در سیال ایده آل", "Bernoulli's Equation",
                "P + ½·ρ·v² + ρ·g·h = ثابت",
                "P: فشار استاتیک (Pa) · ρ: چگالی (kg/m³) · v: سرعت سیال (m/s)",
                "هرجا سطح مقطع تنگ تر شود، سرعت بیشتر و فشار استاتیک کمتر می شود.", false, 3, 2);

        // ═══════════════════════ برق و الکترونیک ═══════════════════════
        add("elec_rlc_z", "elec", "امپدانس سری مدار AC RLC", "Series RLC Impedance",
                "Z = √(R² + (XL − XC)²)",
                "R: مقاومت (Ω) · XL = 2πfL · XC = 1/(2πfC) · ∠φ = atan((XL−XC)/R)",
                "در فرکانس تشدید XL = XC است و امپدانس به کمینه مقدار خود (Z = R) می رسد.", true, 2, 0);
        add("elec_reactance", "elec", "راکتانس سلفی و خازنی", "Inductive & Capacitive Reactance",
                "XL = ω·L = 2πfL | XC = 1 / (2πfC)",
                "f: فرکانس (Hz) · L: اندوکتانس (H) · C: ظرفیت خازن (F)",
                "در DC (f = 0)، سلف اتصال کوتاه و خازن مدار باز است.", true, 2, 0);
        add("elec_resonance", "elec", "فرکانس تشدید مدار LC / RLC", "Resonant Frequency",
                "f₀ = 1 / (2π · √(L·C))",
                "L: سلف (H) · C: خازن (F) · Q = (1/R)·√(L/C)",
                "پهنای باند فیلتر تشدید از رابطه BW = f₀ / Q به دست می آید.", true, 2, 0);
        add("elec_opamp", "elec", "بهره تقویت کننده آپ امپ معکوس کننده", "Inverting Op-Amp Gain",
                "Av = V_out / V_in = −Rf / R₁",
                "Rf: مقاومت فیدبک · R₁: مقاومت ورودی (در غیرمعکوس کننده: 1 + Rf/R₁)",
                "در آپ امپ ایده آل ولتاژ دو پایه ورودی برابر (اتصال کوتاه مجازی) است.", true, 2, 1);
        add("elec_rc_cutoff", "elec", "فرکانس قطع فیلتر RC (-3 dB)", "RC Cutoff Frequency",
                "fc = 1 / (2π · R · C)",
                "fc: فرکانس قطع (Hz) · τ = R·C ثابت زمانی مدار (s)",
                "در فرکانس قطع، دامنه خروجی به 0.707 ورودی (−3 dB) کاهش می یابد.", false, 2, 1);
        add("elec_3phase", "elec", "توان حقیقی، راکتیو و ظاهری سه فاز", "3-Phase Power",
                "P = √3 · V_L · I_L · cos(φ)",
                "V_L: ولتاژ خط (V) · I_L: جریان خط (A) · cos(φ): ضریب توان · S = √3·V_L·I_L",
                "در بار متعادل ستاره V_L = √3·V_ph و در مثلث I_L = √3·I_ph است.", true, 2, 2);
        add("elec_kcl_kvl", "elec", "قوانین کیرشهف جریان و ولتاژ", "KCL & KVL",
                "ΣI_node = 0 | ΣV_loop = 0",
                "جمع جبری جریان های یک گره و جمع افت پتانسیل های هر حلقه بسته صفر است.",
                "پایه تحلیل گره (Nodal) و مش (Mesh) در مدار الکتریکی ۱.", false, -1, -1);
        add("elec_db", "elec", "تبدیل بهره ولتاژ و توان به دسی بل", "Decibel Gain",
                "G_dB = 20·log₁₀(V₂/V₁) = 10·log₁₀(P₂/P₁)",
                "نصف شدن توان معادل 3− دسی بل و دو برابر شدن آن معادل 3+ دسی بل است.",
                "برای رسم نمودار بود (Bode Plot) شیب هر قطب معادل 20− dB/dec است.", false, -1, -1);

        // ═══════════════════════ عمران و مکانیک ═══════════════════════
        add("mech_bending", "mech", "تنش خمشی در تیر (فرمول ناویه)", "Flexural Stress",
                "σ = M · y / I",
                "M: لنگر خمشی (N·m) · y: فاصله از محور خنثی · I: ممان اینرسی سطح (m⁴)",
                "بیشترین تنش کششی/فشاری در دورترین تار مقطع نسبت به محور خنثی رخ می دهد.", true, 3, 0);
        add("mech_beam_udl", "mech", "حداکثر لنگر تیر ساده با بار گسترده", "Max Bending Moment",
                "M_max = w·L² / 8 | V_max = w·L / 2",
                "w: بار گسترده یکنواخت (kN/m) · L: طول دهانه تیر (m)",
                "در وسط دهانه تیر ساده، نیروی برشی صفر و لنگر خمشی بیشینه است.", true, 3, 0);
        add("mech_mohr", "mech", "تنش های اصلی در دایره مور", "Mohr's Circle Principal Stresses",
                "σ₁,₂ = (σx + σy)/2 ± √(((σx − σy)/2)² + τxy²)",
                "σx, σy: تنش های نرمال · τxy: تنش برشی · τ_max = شعاع دایره",
                "روی صفحات اصلی، تنش برشی همیشه صفر است.", true, 3, 1);
        add("mech_reynolds", "mech", "عدد بی بعد رینولدز در سیالات", "Reynolds Number",
                "Re = (ρ · V · D) / μ",
                "ρ: چگالی (kg/m³) · V: سرعت (m/s) · D: قطر لوله (m) · μ: لزجت دینامیک (Pa·s)",
                "برای لوله مدور: Re < 2300 جریان آرام (لایه ای) و Re > 4000 جریان متلاطم است.", true, 3, 2);
        add("mech_hooke", "mech", "قانون هوک و تغییر طول محوری", "Hooke's Law",
                "σ = E · ε | δ = (P · L) / (A · E)",
                "E: مدول الاستیسیته یانگ (Pa) · ε = ΔL/L کرنش · A: سطح مقطع",
                "فقط در ناحیه کشسان خطی (زیر تنش تسلیم) معتبر است.", false, -1, -1);
        add("mech_torsion", "mech", "تنش برشی پیچشی در شفت دایره ای", "Torsional Shear Stress",
                "τ = (T · r) / J",
                "T: گشتاور پیچشی (N·m) · r: شعاع · J = πd⁴/32 ممان اینرسی قطبی",
                "در مرکز شفت، تنش برشی صفر و روی سطح بیرونی بیشینه است.", false, -1, -1);
        add("mech_buckling", "mech", "بار بحرانی کمانش ستون اویلر", "Euler Buckling Load",
                "P_cr = π² · E · I / (K · L)²",
                "E·I: سختی خمشی · K: ضریب طول مؤثر (دو سر مفصل K=1، گیردار K=0.5)",
                "ستون همیشه حول محوری کمانش می کند که کمترین ممان اینرسی I را دارد.", false, -1, -1);

        // ═══════════════════════ ریاضی و ماتریس ═══════════════════════
        add("math_quadratic", "math", "ریشه های معادله درجه دوم", "Quadratic Formula",
                "x = (−b ± √(b² − 4ac)) / (2a)",
                "Δ = b² − 4ac: مبین معادله · اگر Δ < 0 باشد ریشه ها مزدوج مختلط هستند",
                "مجموع ریشه ها b/a− و حاصل ضرب ریشه ها c/a است.", true, 4, 0);
        add("math_matrix_2x2", "math", "دترمینان و وارون ماتریس ۲×۲", "2x2 Matrix Inverse",
                "det(A) = a·d − b·c | A⁻¹ = (1/det)·[d, −b; −c, a]",
                "اگر det(A) = 0 باشد ماتریس تکین است و وارون ندارد",
                "دترمینان برابر حاصل ضرب مقادیر ویژه ماتریس نیز هست.", true, 4, 1);
        add("math_comb", "math", "ترکیب و جایگشت (آنالیز ترکیبی)", "Combinations & Permutations",
                "C(n,r) = n! / (r! · (n − r)!) | P(n,r) = n! / (n − r)!",
                "n: کل اشیا · r: تعداد انتخاب · در ترکیب ترتیب مهم نیست، در جایگشت مهم است",
                "همیشه C(n, r) = C(n, n − r) برقرار است.", true, 4, 2);
        add("math_deriv_rules", "math", "قاعده مشتق ضرب، تقسیم و زنجیره ای", "Derivative Rules",
                "(u·v)' = u'v + uv' | (u/v)' = (u'v − uv') / v²",
                "قاعده زنجیره ای: d/dx [f(g(x))] = f'(g(x)) · g'(x)",
                "در قاعده تقسیم، ترتیب تفریق در صورت بسیار حیاتی است!", true, -1, -1);
        add("math_ibp", "math", "روش انتگرال گیری جزبه جز", "Integration by Parts",
                "∫ u · dv = u · v − ∫ v · du",
                "اولویت انتخاب u بر اساس قانون LIATE (لگاریتم، معکوس، جبری، مثلثاتی، نمایی)",
                "توابع ln(x) و arctan(x) معمولاً به عنوان u انتخاب می شوند.", true, -1, -1);
        add("math_taylor", "math", "بسط سری تیلور و مک لورن", "Taylor Series",
                "f(x) = Σ f⁽ⁿ⁾(a) · (x − a)ⁿ / n!",
                "در x₀ = 0 سری مک لورن: eˣ = 1 + x + x²/2! + x³/3! + …",
                "برای تقریب های عددی سریع در حدگیری بسیار پرکاربرد است: sin x ≈ x − x³/6.", false, -1, -1);
        add("math_euler", "math", "فرمول اویلر در اعداد مختلط", "Euler's Formula",
                "e^(iθ) = cos(θ) + i · sin(θ)",
                "حالت خاص θ = π: اتحاد مشهور e^(iπ) + 1 = 0",
                "ضرب اعداد مختلط در شکل قطبی: اندازه ها ضرب و زوایا جمع می شوند.", false, -1, -1);
        add("math_distance", "math", "فاصله اقلیدسی و معادله دایره", "Euclidean Distance",
                "d = √((x₂ − x₁)² + (y₂ − y₁)²)",
                "معادله دایره به مرکز (h, k) و شعاع R: (x − h)² + (y − k)² = R²",
                "میانه پاره خط بین دو نقطه برابر میانگین مختصات است.", false, -1, -1);

        // ═══════════════════════ آمار و احتمال ═══════════════════════
        add("stats_std", "stats", "میانگین و انحراف معیار نمونه", "Sample Standard Deviation",
                "s = √( Σ(xᵢ − x̄)² / (n − 1) )",
                "x̄: میانگین نمونه · n − 1: درجه آزادی بسل · واریانس = s²",
                "برای جامعه کامل مخرج N و برای نمونه آزمایشگاهی مخرج n−1 است.", true, 5, 0);
        add("stats_z", "stats", "نمره استاندارد Z (توزیع نرمال)", "Normal Z-Score",
                "z = (x − μ) / σ",
                "μ: میانگین · σ: انحراف معیار · z=1.96 متناظر با سطح اطمینان 95% دوسویه",
                "در توزیع نرمال، حدود ۶۸٪ داده ها در بازه μ±σ و ۹۵٪ در بازه μ±1.96σ هستند.", true, 5, 2);
        add("stats_bayes", "stats", "قضیه احتمال شرطی بیز", "Bayes' Theorem",
                "P(A|B) = P(B|A) · P(A) / P(B)",
                "P(A): احتمال پیشین · P(A|B): احتمال پسین به شرط مشاهده B",
                "در تست های پزشکی و یادگیری ماشین برای به روزرسانی احتمال استفاده می شود.", true, -1, -1);
        add("stats_pearson", "stats", "ضریب همبستگی خطی پیرسون و R²", "Pearson Correlation",
                "r = Σ(x − x̄)(y − ȳ) / √(Σ(x − x̄)² · Σ(y − ȳ)²)",
                "r بین 1− تا 1+ است · R² (ضریب تعیین) دقت برازش رگرسیون خطی را نشان می دهد",
                "همبستگی بالا به تنهایی به معنای رابطه علت و معلولی نیست!", true, 5, 1);
        add("stats_binom", "stats", "توزیع احتمال دوجمله ای", "Binomial Distribution",
                "P(X = k) = C(n, k) · pᵏ · (1 − p)ⁿ⁻ᵏ",
                "n: تعداد آزمایش مستقل · p: احتمال موفقیت هر آزمایش · E(X) = np",
                "واریانس توزیع دوجمله ای برابر np(1−p) است.", false, -1, -1);
        add("stats_ci", "stats", "فاصله اطمینان میانگین جامعه", "Confidence Interval",
                "CI = x̄ ± z_(α/2) · (σ / √n)",
                "σ/√n: خطای استاندارد میانگین (SEM) · برای اطمینان 99%: z = 2.576",
                "برای نصف کردن عرض بازه اطمینان، باید حجم نمونه n را ۴ برابر کنید!", false, 5, 0);

        // ═══════════════════════ کامپیوتر و شبکه ═══════════════════════
        add("cs_amdahl", "cs", "قانون آمدال (سقف افزایش سرعت موازی)", "Amdahl's Law",
                "S = 1 / ((1 − P) + P / N)",
                "P: کسر قابل موازی سازی (0..1) · N: تعداد هسته ها · اگر P=0.8 سقف S_max=5",
                "بخش سریال برنامه (1−P) همیشه گلوگاه نهایی سرعت است.", true, 6, 2);
        add("cs_subnet", "cs", "ظرفیت آدرس دهی زیرشبکه IPv4", "IPv4 Subnet Hosts",
                "Usable Hosts = 2^(32 − prefix) − 2",
                "یک آدرس برای Network ID و یک آدرس برای Broadcast رزرو می شود",
                "برای /24 تعداد 254 میزبان و برای /26 تعداد 62 میزبان قابل استفاده وجود دارد.", true, 6, 1);
        add("cs_entropy", "cs", "آنتروپی اطلاعات شانون", "Shannon Entropy",
                "H(X) = −Σ p(xᵢ) · log₂ p(xᵢ)",
                "بر حسب بیت (bits) · بیشترین آنتروپی زمانی است که همه رخدادها هم احتمال باشند",
                "پایه الگوریتم های فشرده سازی بی اتلاف مثل هافمن و درخت تصمیم.", false, -1, -1);
        add("cs_shannon_cap", "cs", "قضیه شانون - هارتلی ظرفیت کانال", "Channel Capacity",
                "C = B · log₂(1 + S/N)",
                "C: بیشینه نرخ بیت (bps) · B: پهنای باند (Hz) · S/N: نسبت سیگنال به نویز خطی",
                "اگر SNR به صورت dB داده شود ابتدا با 10^(dB/10) به نسبت خطی تبدیل کنید.", false, -1, -1);
        add("cs_master", "cs", "تحلیل پیچیدگی بازگشتی (قضیه مستر)", "Master Theorem",
                "T(n) = a·T(n/b) + Θ(nᵈ)",
                "مقایسه d با log_b(a): کوچکتر ← O(n^log_b a)، مساوی ← O(nᵈ log n)، بزرگتر ← O(nᵈ)",
                "برای MergeSort: a=2, b=2, d=1 پس پیچیدگی O(n log n) است.", false, -1, -1);

        // ═══════════════════════ پزشکی و داروسازی ═══════════════════════
        add("med_anion_gap", "med", "آنیون گپ سرم و تصحیح آلبومین", "Anion Gap & Winter",
                "AG = Na⁺ − (Cl⁻ + HCO₃⁻) | AG_corr = AG + 2.5·(4 − Alb)",
                "نرمال آنیون گپ: 8 تا 12 mEq/L · فرمول وینتر: PaCO₂ = 1.5·HCO₃⁻ + 8 ± 2",
                "در کاهش آلبومین سرم، آنیون گپ به ظاهر نرمال دیده می شود و باید تصحیح شود.", true, 7, 0);
        add("med_bmi", "med", "شاخص توده بدنی و BSA موستلر", "BMI & Mosteller BSA",
                "BMI = W(kg) / H(m)² | BSA = √(H(cm)·W(kg) / 3600)",
                "بازه نرمال BMI بزرگسالان: 18.5 تا 24.9 kg/m² · BSA در دوز شیمی درمانی",
                "برای قد حتماً به متر (یا سانتی متر در فرمول BSA) دقت کنید.", true, 7, 1);
        add("med_crcl", "med", "کلیرانس کراتینین کوکروفت - گالت", "Cockcroft - Gault CrCl",
                "CrCl = ((140 − Age) · Weight) / (72 · SCr) [×0.85 برای خانم ها]",
                "Age: سن (سال) · Weight: وزن (kg) · SCr: کراتینین سرم (mg/dL)",
                "برای تنظیم دوز داروهای دفع شونده کلیوی (مثل ونکومایسین) حیاتی است.", true, 7, 1);
        add("med_pk_halflife", "med", "نیمه عمر حذفی و دوز بارگیری دارو", "Pharmacokinetics",
                "t₁/₂ = (0.693 · Vd) / CL | LD = (Cp · Vd) / F",
                "Vd: حجم توزیع (L) · CL: کلیرانس (L/h) · F: فراهمی زیستی (وریدی F=1)",
                "پس از ۴ تا ۵ نیمه عمر، غلظت پلاسمایی به حالت پایدار (Steady State) می رسد.", true, 7, 2);
        add("med_map", "med", "فشار شریانی متوسط (MAP)", "Mean Arterial Pressure",
                "MAP = DBP + ⅓·(SBP − DBP) = (SBP + 2·DBP) / 3",
                "DBP: فشار دیاستول · SBP: فشار سیستول · محدوده نرمال برای پرفیوژن کلیه: 70 - 100 mmHg",
                "حداقل MAP = 65 mmHg برای خون رسانی کافی به ارگان های حیاتی لازم است.", false, -1, -1);

        // ═══════════════════════ مالی و اقتصاد ═══════════════════════
        add("fin_emi", "fin", "محاسبه قسط ماهانه وام بانکی (EMI)", "Loan Annuity EMI",
                "EMI = P · r·(1 + r)ⁿ / ((1 + r)ⁿ − 1)",
                "P: اصل وام · r: نرخ بهره ماهانه (سود سالانه ÷ ۱۲ ÷ ۱۰۰) · n: تعداد اقساط ماهانه",
                "در ماه های ابتدایی وام، سهم سود در قسط بیشتر از سهم اصل وام است.", true, 8, 0);
        add("fin_capm", "fin", "مدل قیمت گذاری دارایی سرمایه ای (CAPM)", "CAPM Expected Return",
                "E(R) = Rf + β · (E(Rm) − Rf)",
                "Rf: نرخ بدون ریسک · β: ریسک سیستماتیک سهم · (E(Rm)−Rf): صرف ریسک بازار",
                "سهام با بتای بزرگتر از ۱ نوسان بیشتری نسبت به شاخص کل بازار دارند.", true, 8, 1);
        add("fin_bep", "fin", "تحلیل نقطه سر به سر تولید (BEP)", "Break-Even Point",
                "BEP (واحد) = FC / (P − VC)",
                "FC: هزینه ثابت کل · P: قیمت فروش هر واحد · VC: هزینه متغیر هر واحد",
                "مخرج (P − VC) حاشیه فروش (Contribution Margin) هر واحد نام دارد.", true, 8, 2);
        add("fin_npv", "fin", "ارزش فعلی خالص جریان نقدی (NPV)", "Net Present Value",
                "NPV = Σ [CF_t / (1 + r)ᵗ] − C₀",
                "CF_t: جریان نقدی دوره t · r: نرخ تنزیل · C₀: سرمایه گذاری اولیه",
                "طرح زمانی از نظر اقتصادی توجیه پذیر است که NPV > 0 باشد.", false, -1, -1);
        add("fin_compound", "fin", "بهره مرکب و ارزش آتی سرمایه", "Compound Interest",
                "FV = PV · (1 + r / m)^(m·t)",
                "PV: ارزش فعلی · r: نرخ سالانه · m: دفعات ترکیب در سال · t: سال",
                "با ترکیب پیوسته (m → ∞) فرمول به FV = PV · e^(rt) تبدیل می شود.", false, -1, -1);
    }

    // ── Favorites (SharedPreferences) ──────────────────────────────

    private static final String PREF_NAME = "jazve_formula_bank";
    /**
     * Preference key for the favorites string set. Renaming it leaves earlier favorites stored
     * under the old key, where nothing reads them.
     */
    private static final String KEY_FAVS = "favorites_v1";
    /**
     * Preference key for the JSON array text of custom formulas; renaming it would likewise strand
     * existing user entries.
     */
    private static final String KEY_CUSTOM = "custom_formulas_v1";

    /**
     * All members are static, and the private constructor keeps the class from being instantiated.
     */
    private FormulaBank() {}

    /**
     * Opens the same preferences file for favorites and custom formulas no matter which Context is
     * passed.
     */
    static SharedPreferences prefs(Context context) {
        // Using the application context means passing an Activity or other short-lived context
        // still reaches the single app-wide file, and that context is not retained by the returned
        // object. MODE_PRIVATE limits the file to this app.
        return context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns a mutable copy of the stored favorite ids; an empty set when nothing has been saved
     * yet.
     */
    static Set<String> loadFavorites(Context context) {
        // The empty default covers first run, when the key is absent, so raw is never null here.
        Set<String> raw = prefs(context).getStringSet(KEY_FAVS, Collections.emptySet());
        // Android documents that the set returned by getStringSet must not be modified. The copy
        // lets toggleFavorite and deleteCustomFormula add or remove ids freely.
        return new HashSet<>(raw);
    }

    /** @return true = now favorited */
    static boolean toggleFavorite(Context context, String formulaId) {
        // Read-modify-write on a fresh copy. Two toggles running at once could each start from the
        // same snapshot, and the later apply() wins.
        Set<String> favs = loadFavorites(context);
        boolean nowFav;
        if (favs.contains(formulaId)) {
            favs.remove(formulaId);
            nowFav = false;
        } else {
            favs.add(formulaId);
            nowFav = true;
        }
        // A new HashSet instance is written back rather than the one SharedPreferences returned,
        // which Android needs in order to record the changed contents.
        prefs(context).edit().putStringSet(KEY_FAVS, favs).apply();
        return nowFav;
    }

    // ── User formulas ───────────────────────────────────────────────

    static List<FormulaItem> loadCustomFormulas(Context context) {
        // Parses the stored JSON array into FormulaItems and never throws. Stored order is kept,
        // and saveCustomFormula puts the newest entry first.
        List<FormulaItem> list = new ArrayList<>();
        // "[]" is the default, so before anything is saved the parse yields an empty array and an
        // empty list.
        String json = prefs(context).getString(KEY_CUSTOM, "[]");
        try {
            // Any parse failure is caught below. A malformed stored string gives an empty list
            // instead of an error, and the bad text stays in preferences until the next write
            // replaces it.
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                // Non-object elements are skipped silently. Their indices still advance, so
                // fallback ids like "user_3" can have gaps.
                JSONObject o = arr.optJSONObject(i);
                // Skipping here, rather than adding a placeholder, keeps every returned item
                // backed by a real JSON object.
                if (o == null) continue;
                // Missing fields get defaults: id "user_" plus the array index, discipline "phys",
                // and a generic title. Solver tab and sub are always -1, and custom is always
                // true. For example, {"eq":"E=mc²"} at index 2 loads as id "user_2" under "phys".
                list.add(new FormulaItem(
                        o.optString("id", "user_" + i),
                        o.optString("disc", "phys"),
                        o.optString("title", "فرمول شخصی"),
                        o.optString("en", ""),
                        o.optString("eq", ""),
                        o.optString("vars", ""),
                        o.optString("tip", ""),
                        o.optBoolean("exam", false),
                        -1, -1, true));
            }
        } catch (Exception ignored) {
        }
        // Returns a new, mutable list on every call. saveCustomFormula and deleteCustomFormula
        // change it in place and write it back.
        return list;
    }

    /**
     * Adds one entry and rewrites the whole stored array. The text arguments are trimmed, so
     * titleFa, equation, variables and examTip must be non-null. The English title is always saved
     * as "".
     */
    static void saveCustomFormula(Context context, String disciplineId, String titleFa, String equation,
                                    String variables, String examTip, boolean examHighYield) {
        // Loads the current list first, so earlier entries survive. If the stored text failed to
        // parse, this starts from an empty list and the rewrite replaces the bad text.
        List<FormulaItem> list = loadCustomFormulas(context);
        // The id is "user_" plus the current wall-clock time in milliseconds, giving each new
        // entry its own key for favorites and deletion.
        String id = "user_" + System.currentTimeMillis();
        // Inserted at index 0, so the newest entry comes first: a stored [A, B] becomes [New, A,
        // B], and allFormulas shows it ahead of every built-in.
        list.add(0, new FormulaItem(id, disciplineId, titleFa.trim(), "", equation.trim(),
                variables.trim(), examTip.trim(), examHighYield, -1, -1, true));
        // Solver tab, sub and the custom flag are not written; loadCustomFormulas restores them as
        // -1, -1 and true.
        writeCustomList(context, list);
    }

    /**
     * Removes a custom formula by id and then drops the same id from favorites. The list is
     * rewritten even when nothing matched.
     */
    static void deleteCustomFormula(Context context, String formulaId) {
        List<FormulaItem> list = loadCustomFormulas(context);
        // removeIf drops every entry with this id, including duplicates. A built-in id matches
        // nothing here, because only custom entries are in this list.
        list.removeIf(f -> f.id.equals(formulaId));
        writeCustomList(context, list);
        // Favorites hold ids, not items, so without this step a deleted formula's id would stay in
        // the stored set and inflate nothing but the stored data.
        Set<String> favs = loadFavorites(context);
        // Writes only when the id was actually present, which avoids a needless preferences
        // commit.
        if (favs.remove(formulaId)) {
            prefs(context).edit().putStringSet(KEY_FAVS, favs).apply();
        }
    }

    /**
     * Serializes the list to a JSON array and replaces the stored string entirely. The keys used
     * must stay the same as those read in loadCustomFormulas, or saved fields would come back as
     * defaults.
     */
    private static void writeCustomList(Context context, List<FormulaItem> list) {
        JSONArray arr = new JSONArray();
        for (FormulaItem f : list) {
            // A failure building one object skips just that entry; the others are still written.
            try {
                arr.put(new JSONObject()
                        .put("id", f.id)
                        .put("disc", f.disciplineId)
                        .put("title", f.titleFa)
                        .put("en", f.titleEn)
                        .put("eq", f.equation)
                        .put("vars", f.variables)
                        .put("tip", f.examTip)
                        .put("exam", f.examHighYield));
            } catch (Exception ignored) {
            }
        }
        // The previous stored value is overwritten in full, so the list passed in must already
        // contain every entry to keep.
        prefs(context).edit().putString(KEY_CUSTOM, arr.toString()).apply();
    }

    // ── Query ───────────────────────────────────────────────────────

    /** Combined list: user formulas first, then the built-in ones. */
    static List<FormulaItem> allFormulas(Context context) {
        // Custom entries come first and then the built-ins, in a new list on every call, so
        // callers may change the result without touching BUILTIN. Each call also parses the stored
        // JSON again.
        List<FormulaItem> all = new ArrayList<>(loadCustomFormulas(context));
        // Built-in items are shared instances, but their fields are final, so sharing them across
        // results is harmless.
        all.addAll(BUILTIN);
        return all;
    }

    /** Count formulas per discipline (built-in + user). */
    static int countForDiscipline(Context context, String disciplineId) {
        // Goes through allFormulas, so each call parses the custom JSON again; counting all nine
        // disciplines parses it nine times. Custom entries saved under an unknown discipline id
        // are counted under none.
        int n = 0;
        for (FormulaItem f : allFormulas(context)) {
            if (f.disciplineId.equals(disciplineId)) n++;
        }
        return n;
    }

    /** Normalize Persian text for search (ي/ى→ی، ك→ک, zero-width joiners removed). */
    static String normalizePersian(String s) {
        // Null becomes "" so filter treats a null query the same as an empty one and keeps every
        // entry.
        if (s == null) return "";
        // Trim and lowercase run first, and Locale.ROOT keeps case folding independent of the
        // device locale, so "Ideal Gas" becomes "ideal gas" on any device. The character swaps
        // then fold the listed Arabic-script variants and remove the joiners, so text typed with
        // either keyboard layout compares equal.
        String t = s.trim().toLowerCase(Locale.ROOT)
                .replace('\u064A', '\u06CC')
                .replace('\u0649', '\u06CC')
                .replace('\u0643', '\u06A9')
                .replace("\u200C", "")
                .replace("\u200D", "");
        return t;
    }

    /**
     * Filter formulas by search query, discipline, and toggles.
     *
     * @param disciplineId "all" or a discipline id like "phys"
     */
    static List<FormulaItem> filter(Context context, String query, String disciplineId,
                                      boolean favoritesOnly, boolean examHighOnly, boolean customOnly) {
        // Favorites are loaded only when that filter is on; otherwise an immutable empty set is
        // used and never consulted.
        Set<String> favs = favoritesOnly ? loadFavorites(context) : Collections.emptySet();
        String qn = normalizePersian(query);
        // Query with spaces removed, used as a fallback so spacing differences between query and
        // formula text do not block a match.
        String qc = qn.replace(" ", "");
        // A null, empty or "all" discipline id turns off the discipline check. Any other value
        // must equal an item's disciplineId exactly.
        boolean allDisc = disciplineId == null || disciplineId.isEmpty() || "all".equals(disciplineId);

        List<FormulaItem> out = new ArrayList<>();
        for (FormulaItem f : allFormulas(context)) {
            // The flag checks run before any string work, so excluded entries never have a
            // haystack built for them. The switches combine with AND: all three on keeps only
            // custom favorites marked high-yield.
            if (customOnly && !f.custom) continue;
            if (favoritesOnly && !favs.contains(f.id)) continue;
            if (examHighOnly && !f.examHighYield) continue;
            if (!allDisc && !f.disciplineId.equals(disciplineId)) continue;

            // An empty normalized query, including one that was only spaces before trimming, keeps
            // every entry that passed the checks above.
            if (qn.isEmpty()) {
                out.add(f);
                continue;
            }
            // Adding the discipline title to the haystack means searching a discipline's name
            // returns all of its formulas. metaFor's fallback means an unknown discipline id is
            // searched under the first discipline's title.
            DisciplineMeta dm = metaFor(f.disciplineId);
            // The haystack goes through the same normalization as the query so both sides compare
            // in one form. examTip is not included, so text found only in a tip does not match.
            String haystack = normalizePersian(f.titleFa + " " + f.titleEn + " " + f.equation
                    + " " + f.variables + " " + dm.titleFa);
            // First pass: a plain substring match on the normalized text, spaces included.
            if (haystack.contains(qn)) {
                out.add(f);
                continue;
            }
            // Second pass with spaces removed on both sides. For "pv=nrt" against the ideal gas
            // entry, "pv = nrt" does not contain "pv=nrt", but with spaces removed it does. The
            // isEmpty guard stops an empty qc from matching everything, since every string
            // contains "".
            if (!qc.isEmpty() && haystack.replace(" ", "").contains(qc)) {
                out.add(f);
            }
        }
        // The result keeps allFormulas order, custom entries first, and each item is added at most
        // once because every match path ends with continue or is the last step.
        return out;
    }
}
