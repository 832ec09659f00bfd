/*
 * Maps a discipline profile to a one-sentence self-check instruction that names the mistakes most
 * typical of that field, such as units and signs in the sciences or cited article numbers in law.
 * One switch picks the branch and a boolean picks the language, so each profile carries a matched
 * English and Persian pair returned as a constant literal. Nothing is stored between calls, and
 * the result depends only on the two arguments.
 */
package ir.jalderex.cornellnotes;

/**
 * Holds no fields and only a static helper, so no instance state can affect the returned text.
 */
final class DisciplineWriting {

    // Returns the self-check rule for the given profile, in English or in Persian.
    private static String scientificVerificationRule(SubProfile subProfile, boolean english) {
        // A switch on an enum throws NullPointerException for a null profile before any case is
        // tried. Every non-null constant either matches a case below or reaches default, so the
        // method always returns a non-null string. Each case returns directly, so no break is
        // needed and no case can fall into the next.
        switch (subProfile) {
            case PHYSICS_QUANTUM:
                // The boolean picks the language: true gives the English sentence and false the
                // Persian one. Edit both halves of a case together, or the two languages will ask
                // for different checks.
                return english
                    ? "Self-check: verify dimensional consistency, signs, constants (hbar, k_B, c), operator ordering, normalization/boundary conditions, and physical limiting cases."
                    : "خودبازبینی علمی: سازگاری ابعادی، علامت ها، ثابت ها، ترتیب عملگرها، شرط مرزی/نرمال سازی و حالات حدی فیزیکی را در هر گام بازبینی کن.";
            // This general chemistry case covers stoichiometry and reagent roles. Organic,
            // inorganic, analytical, polymer and physical chemistry each have their own case
            // further down with narrower checks.
            case CHEMISTRY_NANO:
                return english
                    ? "Self-check: verify stoichiometric balance, oxidation states/charges, reagent roles (precursor vs surfactant vs catalyst vs oxidant), and characterization signal attribution."
                    : "خودبازبینی علمی: موازنه، بارها و حالت اکسایش، نقش دقیق هر واکنشگر (پیش ساز، سورفکتانت، کاتالیست، اکسنده) و تفسیر پیک ها/طیف ها را دقیق بازبینی کن.";
            case BIOLOGY_BIOCHEM:
                return english
                    ? "Self-check: verify substrate-to-product arrow direction, cellular compartment, cofactors/ATP balance, and rate-limiting enzyme regulation."
                    : "خودبازبینی علمی: جهت واکنش سوبسترا به محصول، بخش سلولی، کوفاکتور/بیلان انرژی و آنزیم محدودکننده سرعت را دقیق بازبینی کن.";
            // Unlike the physical-science cases, the mathematics rule checks logical structure
            // (hypotheses, quantifiers, direction of implication) rather than units.
            case MATHEMATICS_STATS:
                return english
                    ? "Self-check: verify every theorem hypothesis (continuity, convergence, independence), quantifiers (for all vs exists), boundary cases, and logical implication direction."
                    : "خودبازبینی علمی: تمام فرض های قضیه (پیوستگی، همگرایی، استقلال)، سورها، نقاط مرزی و جهت استلزام منطقی (لازم در برابر کافی) را بازبینی کن.";
            case ELECTRICAL_ELECTRONICS:
                return english
                    ? "Self-check: verify KCL/KVL sign conventions, active/saturation/cutoff operating region assumptions, transfer function poles/zeros, and units (Ohm, Hz, dB, rad/s)."
                    : "خودبازبینی علمی: قرارداد علامت KCL/KVL، فرض ناحیه کاری (فعال/اشباع/قطع)، قطب ها و صفرها و واحدهای مهندسی را بازبینی کن.";
            case MECHANICAL_CIVIL_MATERIALS:
                return english
                    ? "Self-check: verify coordinate/sign conventions on forces and moments, control-volume assumptions (steady/incompressible/elastic), SI unit conversions, and safety constraints."
                    : "خودبازبینی علمی: قرارداد علامت نیروها و لنگرها، فرض های سامانه/حجم کنترل، تبدیل واحدهای SI و قیود طراحی را دقیق بازبینی کن.";
            // The computing rule lists the same boundary inputs a maintainer would test: empty,
            // single-item, duplicate and concurrent.
            case CS_ALGORITHMS_SYSTEMS:
                return english
                    ? "Self-check: verify loop/data-structure invariants, best/average/worst-case Big-O time & space bounds, and boundary inputs (empty, single-item, duplicate, concurrency)."
                    : "خودبازبینی علمی: ناوردای حلقه/ساختمان داده، پیچیدگی زمانی و فضایی در بهترین/متوسط/بدترین حالت و حالات مرزی (ورودی خالی، تکراری، همزمانی) را بازبینی کن.";
            // The law rule targets citation accuracy and the separation of rules from exceptions,
            // not calculation.
            case LAW_FIQH:
                return english
                    ? "Self-check: verify exact cited article/statute numbers, distinguish mandatory elements from exceptions, keep majority vs minority jurist views separate, and check burden of proof."
                    : "خودبازبینی علمی: شماره مواد قانونی ذکرشده، تفکیک ارکان از استثنائات، دیدگاه مشهور در برابر نظریه اقلیت و بار اثبات را دقیق بازبینی کن.";
            case ECONOMICS:
                return english
                    ? "Self-check: verify curve-shift direction vs movement along a curve, short-run vs long-run adjustment, elasticity signs, and ceteris paribus assumptions."
                    : "خودبازبینی علمی: جهت انتقال کل منحنی در برابر حرکت روی منحنی، تفاوت کوتاه مدت و بلندمدت، علامت کشش ها و فرض ثبات سایر شرایط را بازبینی کن.";
            case ACCOUNTING_FINANCE:
                return english
                    ? "Self-check: verify debit equals credit balance, accrual vs cash timing, reporting period/currency, and exact statement classification (asset, liability, equity, revenue, expense)."
                    : "خودبازبینی علمی: توازن بدهکار و بستانکار، تفکیک تعهدی از نقدی، دوره/ارز گزارش و طبقه بندی دقیق حساب ها در صورت های مالی را بازبینی کن.";
            case MANAGEMENT_MARKETING:
                return english
                    ? "Self-check: verify alignment between strategic framework dimensions, measurable KPIs, organizational level, and cited case evidence."
                    : "خودبازبینی علمی: انطباق ابعاد مدل استراتژیک با شاخص های قابل سنجش (KPI) و تفکیک شواهد مورد واقعی از تحلیل را بازبینی کن.";
            case PSYCHOLOGY_SOCIAL_EDUCATION:
                return english
                    ? "Self-check: strictly separate correlation from causation, verify theorist-to-concept attribution, population/sample scope, and competing schools."
                    : "خودبازبینی علمی: تفکیک اکید همبستگی از علیت، انتساب دقیق نظریه پرداز به مفهوم، دامنه جامعه نمونه و نقد مکاتب رقیب را بازبینی کن.";
            case HISTORY_PHILOSOPHY_LIT_ART:
                return english
                    ? "Self-check: verify chronology, author/school attribution, logical premises vs conclusions, and clear separation of primary quotation from critical interpretation."
                    : "خودبازبینی علمی: توالی تاریخی، انتساب دقیق به نویسنده یا مکتب، تفکیک مقدمات از نتیجه و جداسازی نقل قول اصلی از تفسیر را بازبینی کن.";
            case LANGUAGE_LEARNING:
                return english
                    ? "Self-check: verify grammatical form accuracy, formal vs informal register, and exact contrast between correct usage and common learner error."
                    : "خودبازبینی علمی: درستی فرم دستوری، لحن رسمی در برابر محاوره ای و تفکیک دقیق کاربرد صحیح از خطای رایج را بازبینی کن.";
            case AGRICULTURE_ENV:
                return english
                    ? "Self-check: verify species/cultivar names, measured units/dosages, environmental conditions, and separation of field observations from management advice."
                    : "خودبازبینی علمی: نام گونه/رقم، واحدهای اندازه گیری، شرایط محیطی و تفکیک مشاهده میدانی از توصیه مدیریتی را بازبینی کن.";
            // The pharmacology case and the clinical case below are the only ones whose text
            // forbids inventing content (dosages, diagnoses, treatments) rather than only asking
            // for verification.
            case PHARMACOLOGY:
                return english
                    ? "Self-check: verify receptor/enzyme target, agonist vs antagonist direction, drug-of-choice vs contraindication, and never invent dosages."
                    : "خودبازبینی علمی: گیرنده/آنزیم هدف، جهت اثر آگونیست/آنتاگونیست و تداخل/منع مصرف را با منبع تطبیق بده و هرگز دوز ساختگی ننویس.";
            case CLINICAL_MEDICINE:
                return english
                    ? "Self-check: verify cause-to-pathophysiology-to-sign causal arrows, keep symptoms separate from physical signs and tests, and never invent unstated diagnoses or treatments."
                    : "خودبازبینی علمی: زنجیره علّی علت -> پاتوفیزیولوژی -> علامت -> تست تشخیصی را دقیق کنترل کن و هرگز تشخیص یا درمان خارج از منبع اضافه نکن.";
            case ORGANIC_CHEMISTRY:
                // Only the organic rule states a hard structural limit: carbon never has five
                // bonds.
                return english
                    ? "Self-check: verify carbon tetravalency (never 5-bond C), formal charges, nucleophile-to-electrophile arrow direction, regioselectivity, stereochemical outcome (R/S, E/Z, inversion vs racemization), solvent effect, and pKa logic."
                    : "خودبازبینی علمی: چهارظرفیتی بودن کربن، بارهای قراردادی، جهت حرکت الکترون از نوکلئوفیل به الکتروفیل، جهت گزینی و فضاگزینی (وارونگی در برابر راسمیک شدن)، اثر حلال و منطق pKa را دقیق بازبینی کن.";
            case INORGANIC_COORDINATION:
                return english
                    ? "Self-check: verify metal oxidation state, d^n electron count, 18-electron count, weak-vs-strong ligand field, high-spin vs low-spin unpaired electrons, CFSE sign, and Jahn-Teller distortion criteria."
                    : "خودبازبینی علمی: عدد اکسایش فلز مرکزی، شمارش الکترون های d^n، قاعده ۱۸ الکترون، میدان قوی در برابر ضعیف، تعداد الکترون های جفت نشده، علامت CFSE و شرط اعوجاج یان-تلر را بازبینی کن.";
            case ANALYTICAL_ELECTROCHEM:
                return english
                    ? "Self-check: verify significant figures, dilution & stoichiometric factors, Nernst sign & electron count n, anode(oxidation)/cathode(reduction) polarity, Beer-Lambert units, and equivalence-point pH logic."
                    : "خودبازبینی علمی: ارقام با معنی، ضرایب رقت و استوکیومتری، علامت و تعداد الکترون در معادله نرنست، قطبیت آند (اکسایش) و کاتد (کاهش)، واحدهای بیر-لامبرت و منطق pH نقطه هم ارزی را بازبینی کن.";
            case POLYMER_CHEMISTRY:
                // The polymer rule embeds two inequalities as checks. PDI computed as Mw/Mn can
                // never fall below 1, so a value such as Mw 9000 over Mn 10000, giving 0.9,
                // signals an error. The glass transition Tg must lie below the melting point Tm.
                return english
                    ? "Self-check: verify Carothers step-growth vs chain-growth kinetics, PDI = Mw/Mn >= 1, monomer repeat-unit stoichiometry, tacticity stereoregularity, and Tg < Tm thermal ordering."
                    : "خودبازبینی علمی: تفکیک سینتیک کاروترز مرحله ای از زنجیره ای، برقراری PDI >= 1، استوکیومتری واحد تکرارشونده، تاکتیسیته و ترتیب دمایی Tg < Tm را بازبینی کن.";
            case PHYSICAL_QUANTUM_CHEM:
                // Physical chemistry repeats the physics case's limiting cases and operator
                // normalization, and adds sign checks on heat, work and the state functions plus
                // rate-law orders.
                return english
                    ? "Self-check: verify R/kB/hbar constant units, signs of q/w/DeltaH/DeltaS/DeltaG, operator commutation & normalization, rate-law orders, and physical limiting cases."
                    : "خودبازبینی علمی: واحد ثابت های R/kB/hbar، علامت q/w/ΔH/ΔS/ΔG، جابجاپذیری و نرمال سازی عملگرها، مرتبه واکنش در قانون سرعت و حالات حدی فیزیکی را دقیق بازبینی کن.";
            // Reached by any SubProfile constant that has no case of its own, including any
            // constant added to the enum without a matching case here. Such a profile silently
            // gets these generic checks on logic, causality, units and exceptions until a
            // dedicated case is written.
            default:
                return english
                    ? "Self-check: verify internal logical consistency, cause-effect direction, exact units/definitions, and explicit distinction between core claims and exceptions."
                    : "خودبازبینی علمی: انسجام منطقی، جهت روابط علّی، دقت تعریف ها و واحدها و تفکیک اصل قاعده از استثنائات را دقیق بازبینی کن.";
        }
    }
}
