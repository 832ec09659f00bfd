/*
 * Classifies a lesson into a broad Profile and a finer SubProfile by running regex terms over its
 * folded course and field text. It then builds a one-paragraph, English or Persian writing brief
 * from those profiles. profile and subProfile both try the course before the field. subProfile
 * falls back to a fixed map from the broad profile when no fine terms match. guidance combines
 * both profiles with the lesson style, an optional math and chemistry block, and the sub-profile's
 * verification rule. Everything is static and keeps no state, and null details give the general
 * profiles.
 */
package ir.jalderex.cornellnotes;

import java.util.regex.Pattern;

final class DisciplineWriting {
    private DisciplineWriting() {}
    /**
     * The course decides unless it yields only GENERAL; only then is the field matched, so a
     * specific course always beats a specific field.
     */
    static Profile profile(LessonDetails details) {
        if (details == null) return Profile.GENERAL;
        Profile byCourse = match(details.course); return byCourse == Profile.GENERAL ? match(details.field) : byCourse;
    }
    /**
     * Uses a three-tier fallback: fine terms in the course, then fine terms in the field, then a
     * map from the broad profile. Reaching the third tier means profile() folds and matches both
     * strings again.
     */
    static SubProfile subProfile(LessonDetails details) {
        if (details == null) return SubProfile.GENERAL_ADAPTIVE;
        SubProfile fine = matchSub(details.course);
        if (fine != SubProfile.GENERAL_ADAPTIVE) return fine;
        fine = matchSub(details.field);
        if (fine != SubProfile.GENERAL_ADAPTIVE) return fine;
        // Profiles not listed here, such as SCIENCE and GENERAL, fall to GENERAL_ADAPTIVE.
        // BUSINESS and SERVICES share MANAGEMENT_MARKETING, and SOCIAL and EDUCATION share one
        // sub-profile.
        switch (profile(details)) {
            case HEALTH: return SubProfile.CLINICAL_MEDICINE;
            case LAW: return SubProfile.LAW_FIQH;
            case COMPUTING: return SubProfile.CS_ALGORITHMS_SYSTEMS;
            case ENGINEERING: return SubProfile.MECHANICAL_CIVIL_MATERIALS;
            case BUSINESS: return SubProfile.MANAGEMENT_MARKETING;
            case SOCIAL: case EDUCATION: return SubProfile.PSYCHOLOGY_SOCIAL_EDUCATION;
            case HUMANITIES: return SubProfile.HISTORY_PHILOSOPHY_LIT_ART;
            case AGRICULTURE: return SubProfile.AGRICULTURE_ENV;
            case SERVICES: return SubProfile.MANAGEMENT_MARKETING;
            default: return SubProfile.GENERAL_ADAPTIVE;
        }
    }
    /**
     * A null value is treated as empty, and text that folds to empty returns GENERAL before any
     * pattern is tried.
     */
    private static Profile match(String value) {
        // Zero-width non-joiners become spaces before folding.
        String folded = LessonArchive.fold((value == null ? "" : value).replace('\u200C', ' '));
        if (folded.isEmpty()) return Profile.GENERAL;
        // ENGINEERING is chosen early only when no COMPUTING term is present. Text matching both
        // falls through to the loop, where the first matching profile in declaration order wins.
        if (Profile.ENGINEERING.terms.matcher(folded).find() && !Profile.COMPUTING.terms.matcher(folded).find()) return Profile.ENGINEERING;
        // Profiles whose terms are null never match, so they are reachable only as the GENERAL
        // default.
        for (Profile profile : Profile.values()) if (profile.terms != null && profile.terms.matcher(folded).find()) return profile;
        return Profile.GENERAL;
    }
    /**
     * Works like match but with no special precedence, so when several patterns fit, SubProfile
     * declaration order alone decides.
     */
    private static SubProfile matchSub(String value) {
        String folded = LessonArchive.fold((value == null ? "" : value).replace('\u200C', ' '));
        if (folded.isEmpty()) return SubProfile.GENERAL_ADAPTIVE;
        for (SubProfile profile : SubProfile.values()) if (profile.terms != null && profile.terms.matcher(folded).find()) return profile;
        return SubProfile.GENERAL_ADAPTIVE;
    }
    /**
     * details may be null: both classifiers handle null, and the style then defaults to AUTO.
     */
    static String guidance(LessonDetails details, boolean english) {
        Profile profile = profile(details);
        SubProfile sub = subProfile(details);
        LessonDetails.Style style = details == null ? LessonDetails.Style.AUTO : details.style;
        String enStyle = "", faStyle = "";
        // AUTO and any unlisted style leave both style strings empty, so the brief simply has no
        // style sentence.
        switch (style) {
            case PRACTICAL:
                enStyle = "Separate the goal, procedure, observations and limits."; faStyle = "هدف، روش، مشاهده و محدودیت را جدا بنویس."; break;
            case PROBLEM_SOLVING:
                enStyle = "Follow the stated problem, inputs, assumptions, steps and result."; faStyle = "صورت مسئله، داده، فرض، مسیر حل و نتیجه را به ترتیب بیاور."; break;
            case CONCEPTUAL:
                enStyle = "Explain definitions, relationships and source-supported examples."; faStyle = "تعریف، ارتباط مفاهیم و نمونه های مستند در درس را توضیح بده."; break;
            default: break;
        }
        String math = "";
        // Widens the chemistry check beyond isChemistrySubProfile's six values to include
        // PHARMACOLOGY and BIOLOGY_BIOCHEM, so pharmacology lessons also get the renderer list.
        boolean chem = isChemistrySubProfile(sub) || sub == SubProfile.PHARMACOLOGY || sub == SubProfile.BIOLOGY_BIOCHEM;
        // The math block is added for SCIENCE or ENGINEERING broad profiles, or for a
        // chemistry-like sub-profile under any broad profile, for example HEALTH with
        // PHARMACOLOGY. The block starts with a space so it joins cleanly after the style
        // sentence.
        if (profile == Profile.SCIENCE || profile == Profile.ENGINEERING || chem) {
            math = english ? " Preserve stated proof steps in order, units and reaction charges. Use LaTeX and mhchem. For source-supported chemistry visuals, diagramSpecs supports 13 exact renderers: (1) {type:'smiles',name,formula,smiles,caption} (2D structure + auto molar mass & IHD); (2) {type:'reaction_scheme',reactants:[],products:[],above,below,arrow:'forward|equilibrium|resonance|retrosynthesis',yield,caption}; (3) {type:'reaction_coordinate',reactants,products,intermediate,steps:1|2,thermo:'exothermic|endothermic',catalyzed:false,ea,deltaG,caption}; (4) {type:'crystal_field',geometry:'octahedral|tetrahedral|square_planar',dCount:0..10,spin:'high|low',caption} (auto CFSE & magnetic moment); (5) {type:'orbital_diagram',levels:[{label,energy,electrons,degenerate,side}],links:[{from,to}],bondOrder,caption}; (6) {type:'titration_curve',vEq,phEq,pKa,analyte:'acid|base',caption}; (7) {type:'galvanic_cell',anode,cathode,anodeReaction,cathodeReaction,saltBridge,eCell,caption}; (8) {type:'catalytic_cycle',catalyst,steps:[{title,subtitle}],caption}; (9) {type:'tlc_plate',eluent,lanes:[{label,spots:[{rf}]}],caption}; (10) {type:'chem_spectrum',mode:'ir|nmr|uvvis|xrd',peaks:[{x,intensity,label,multiplicity}],caption} or {type:'molecule',skeletal,formula,atoms,bonds}; (11) {type:'energy_ladder',title,levels:[{label,energy,value,degeneracy}],transitions:[{from,to,label}],caption} (scaled rotational/vibrational/quantum energy ladder + deltaE transitions + degeneracy); (12) {type:'nano_evolution',title,stages:[{title,subtitle,style:'solid|amorphous|core_shell|hollow|micelle',arrows:'outward|inward|both|none'}],caption} (Kirkendall/Ostwald/hollow nanostructure evolution); (13) {type:'mechanism_grid',title,cards:[{title,subtitle,formula,from,to,accent}],caption} (3-4 numbered side-by-side synthesis/mechanism cards). Never invent unstated atoms, peaks, potentials, or Rf values."
                : " گام های اثبات، واحد و بار واکنش را حفظ کن و از LaTeX و mhchem استفاده کن. برای شکل های تخصصی شیمی و داروسازی (فقط با شاهد در منبع)، در diagramSpecs این ۱۳ ابزار دقیق پشتیبانی می شود: (۱) ساختار ۲بعدی از SMILES با جرم مولی و IHD خودکار: {type:'smiles',name,formula,smiles,caption}؛ (۲) طرحواره واکنش/تعادل/رزونانس/سنتز معکوس: {type:'reaction_scheme',reactants:[],products:[],above,below,arrow,yield,caption}؛ (۳) نمودار انرژی واکنش و حالت گذار: {type:'reaction_coordinate',reactants,products,intermediate,steps,thermo,catalyzed,ea,deltaG,caption}؛ (۴) شکافتگی میدان بلور با محاسبه خودکار CFSE و مغناطیس: {type:'crystal_field',geometry:'octahedral|tetrahedral|square_planar',dCount,spin:'high|low',caption}؛ (۵) دیاگرام اوربیتال مولکولی MO: {type:'orbital_diagram',levels,links,bondOrder,caption}؛ (۶) منحنی تیتراسیون با بافر و pKa: {type:'titration_curve',vEq,phEq,pKa,analyte,caption}؛ (۷) سلول گالوانی/الکتروشیمیایی: {type:'galvanic_cell',anode,cathode,anodeReaction,cathodeReaction,saltBridge,eCell,caption}؛ (۸) چرخه کاتالیزوری: {type:'catalytic_cycle',catalyst,steps:[{title,subtitle}],caption}؛ (۹) صفحه TLC با مقادیر واقعی Rf: {type:'tlc_plate',eluent,lanes,caption}؛ (۱۰) طیف IR/NMR/UV-Vis/XRD یا مولکول برداری: {type:'chem_spectrum',mode,peaks,caption} و {type:'molecule',skeletal,formula,atoms,bonds}؛ (۱۱) نردبان ترازهای انرژی کوانتومی/دورانی با فلش گذار و تبهگنی: {type:'energy_ladder',title,levels,transitions,caption}؛ (۱۲) تحول نانوساختارهای توخالی (کرکندال/استوالد/قالب): {type:'nano_evolution',title,stages,caption}؛ (۱۳) ماتریس ۳ تا ۴ مکانیسم سنتز در کنار هم: {type:'mechanism_grid',title,cards,caption}. هرگز اتم، پیک طیفی، پتانسیل یا عدد Rf ساختگی تولید نکن.";
        }
        // The brief is ordered as profile text, sub-profile text, verification rule, style, math
        // block and closing rule. The english flag picks the language of every piece, including
        // the verification rule, and the result ends with a newline.
        return english
                ? "Subject-specific editorial priorities, subordinate to source evidence: " + profile.english + " " + sub.english + " " + scientificVerificationRule(sub, true) + " " + enStyle + math + " Use only elements this source supports. Never insert missing facts or filler to satisfy a format.\n"
                : "اولویت نگارش متناسب با رشته و در چارچوب شاهد: " + profile.persian + " " + sub.persian + " " + scientificVerificationRule(sub, false) + " " + faStyle + math + " فقط اجزایی را بیاور که در منبع شاهد دارند. برای پر کردن قالب، داده یا مطلب تازه نساز.\n";
    }
    /**
     * Covers exactly these six chemistry sub-profiles; callers that also need pharmacology or
     * biochemistry add those themselves.
     */
    static boolean isChemistrySubProfile(SubProfile sub) {
        return sub == SubProfile.ORGANIC_CHEMISTRY || sub == SubProfile.INORGANIC_COORDINATION || sub == SubProfile.PHYSICAL_QUANTUM_CHEM
                || sub == SubProfile.ANALYTICAL_ELECTROCHEM || sub == SubProfile.POLYMER_CHEMISTRY || sub == SubProfile.CHEMISTRY_NANO;
    }
    /**
     * Convenience overload that classifies the details first; null details resolve to
     * GENERAL_ADAPTIVE and its rule.
     */
    static String scientificVerificationRule(LessonDetails details, boolean english) {
        return scientificVerificationRule(subProfile(details), english);
    }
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
    /**
     * Returns the illustration style instruction that fits the lesson's sub-profile.
     */
    static String visualStyleHint(LessonDetails details) {
        // The switch expression must yield a value on every path, so each case returns one
        // complete sentence that begins with "Style:". Adding a case is enough to give a
        // sub-profile its own hint.
        return switch (subProfile(details)) {
            // The chemistry sub-areas each ask for a white background, so figures for organic,
            // inorganic, physical, analytical and polymer topics share a plain canvas.
            case ORGANIC_CHEMISTRY ->
                    "Style: Clayden / ACS organic chemistry textbook illustration (clean skeletal molecular geometry, 3D orbital overlap, or reaction apparatus on pure white background).";
            case INORGANIC_COORDINATION ->
                    "Style: Miessler-Tarr inorganic chemistry textbook illustration (clean octahedral/tetrahedral coordination polyhedron, crystal lattice, or d-orbital geometry on pure white background).";
            case PHYSICAL_QUANTUM_CHEM ->
                    "Style: Atkins physical & quantum chemistry textbook figure (clean 3D atomic/molecular orbital lobe, potential surface, or thermodynamic apparatus on pure white background).";
            case ANALYTICAL_ELECTROCHEM ->
                    "Style: Skoog analytical & electrochemistry textbook schematic (clean optical spectrometer, HPLC/GC column, or electrochemical cell diagram on pure white background).";
            case POLYMER_CHEMISTRY ->
                    "Style: Odian polymer science textbook schematic (clean macromolecular chain conformations, crystalline-amorphous lamellae, or copolymer block architecture on pure white background).";
            case PHARMACOLOGY ->
                    "Style: modern medical pharmacology textbook diagram (receptor-ligand binding, intracellular cascade, or pharmacokinetic absorption-distribution-metabolism-excretion flow) with crisp flat shading.";
            // This case alone forbids photorealistic gore, which keeps clinical figures at the
            // level of flat schematics.
            case CLINICAL_MEDICINE ->
                    "Style: clean medical textbook anatomical/pathophysiology schematic diagram (flat vector organs, vessels, or causal cascade arrows, strictly clean educational illustration, no photorealistic gore).";
            case BIOLOGY_BIOCHEM ->
                    "Style: Campbell Biology / Lehninger Biochemistry flat vector textbook diagram (cellular organelle cross-section, membrane transport, or metabolic cycle with clean reaction arrows).";
            case CHEMISTRY_NANO ->
                    "Style: ACS/Nature textbook chemistry & nanomaterials diagram (clean nanoparticle core-shell cross-section, laboratory synthesis/instrument schematic, crystal lattice, or reaction mechanism).";
            case PHYSICS_QUANTUM ->
                    "Style: university physics textbook figure (potential energy well, discrete energy level ladder, wave/optics ray schematic, vector coordinate frame, or thermodynamic cycle).";
            case MATHEMATICS_STATS ->
                    "Style: clean mathematical textbook geometric diagram (annotated coordinate axes, curve/region shading, mapping arrows, or probability tree).";
            case ELECTRICAL_ELECTRONICS ->
                    "Style: IEEE electrical engineering textbook schematic (clean circuit components, feedback control block diagram, signal waveform, or pole-zero plot).";
            case MECHANICAL_CIVIL_MATERIALS ->
                    "Style: engineering mechanics textbook technical drawing (free-body diagram with labeled force vectors, control volume, beam shear/moment sketch, or phase/microstructure schematic).";
            case CS_ALGORITHMS_SYSTEMS ->
                    "Style: CLRS / Systems computer science textbook diagram (clean tree/graph nodes and pointers, memory stack-heap layout, OS state machine, or layered network/ML pipeline architecture).";
            case LAW_FIQH ->
                    "Style: clean legal textbook analytical flowchart (statutory element checklist, legal decision tree, or two-column institutional comparison schematic).";
            // The economics hint asks for labelled initial and new equilibria (E1->E2) with shift
            // arrows, so a figure shows the movement and not only the curves.
            case ECONOMICS ->
                    "Style: clean university economics textbook graph (Supply-Demand, IS-LM, or AD-AS shifting curves with clear initial/new equilibrium points E1->E2 and directional shift arrows).";
            case ACCOUNTING_FINANCE ->
                    "Style: clean corporate finance / accounting textbook visual (cash-flow timeline with t0..tn arrows, accounting cycle flow, or risk-return schematic).";
            case MANAGEMENT_MARKETING ->
                    "Style: Harvard Business / strategy textbook visual (clean 2x2 matrix, value-chain chevron flow, or structured process architecture).";
            case PSYCHOLOGY_SOCIAL_EDUCATION ->
                    "Style: clean cognitive/social science textbook schematic (stage progression diagram, research design model, or structured concept comparison map).";
            case HISTORY_PHILOSOPHY_LIT_ART ->
                    "Style: clean academic humanities textbook visual (chronological milestone timeline, dialectical argument map, or comparative school diagram).";
            case LANGUAGE_LEARNING ->
                    "Style: clean linguistics / grammar textbook diagram (verb tense timeline, clause syntax tree, or structured usage contrast diagram).";
            case AGRICULTURE_ENV ->
                    "Style: clean agronomy / environmental science textbook diagram (nutrient/ecological cycle, biological life-cycle stages, or soil-plant-atmosphere schematic).";
            // Any sub-profile without a case of its own, here or added later, gets this
            // subject-neutral schematic instruction and never a null.
            default -> "Style: publication-grade university textbook conceptual vector schematic tailored to the subject's core mechanism or structure.";
        };
    }
    /**
     * Each constant carries a term pattern that detects the discipline, plus an English and a
     * Persian instruction for how notes in that field should be structured.
     */
    enum Profile {
        /**
         * Each terms string is a regex alternation spliced in unescaped. A "?" therefore acts as a
         * quantifier: "arts?" matches "art" or "arts", and "sports?" matches "sport" or "sports".
         */
        EDUCATION(
                "آموزش|تربیت|تدریس|education|pedagogy|teaching|curriculum",
                "Preserve the learning objective, teaching activity, assessment criterion and feedback as separate items.",
                "هدف یادگیری، فعالیت آموزشی، معیار ارزشیابی و بازخورد را جدا ثبت کن."
        ),
        /**
         * Some Persian terms are listed both with and without an inner space, so either spelling
         * of the field name is detected.
         */
        HUMANITIES(
                "ادبیات|تاریخ|فلسفه|الهیات|هنر|زبانشناسی|زبان شناسی|موسیقی|literature|history|philosophy|arts?|linguistics|theology|music|language learning|archaeology|design",
                "Distinguish quotation, interpretation and competing readings. Preserve dates, author attribution and sequence or form as applicable.",
                "نقل قول، تفسیر و خوانش های رقیب را جدا کن و تاریخ، نسبت دادن به نویسنده و توالی یا فرم را حفظ کن."
        ),
        SOCIAL(
                "جامعه شناسی|جامعهشناسی|روان شناسی|روانشناسی|علوم سیاسی|روزنامه نگاری|روزنامهنگاری|کتابداری|اقتصاد|sociology|psychology|journalism|political science|economics|social science|anthropology|archival studies|library science",
                "Track population, evidence, method and limits of interpretation. Keep association distinct from causation and identify whose claim is reported.",
                "جامعه هدف، شواهد، روش و محدودیت تفسیر را ثبت کن. همبستگی را از رابطه علّی جدا کن و گوینده هر ادعا را مشخص کن."
        ),
        LAW(
                "حقوق|فقه|آیین دادرسی|جرم شناسی|law|jurisprudence|legal|torts",
                "Separate the legal issue, rule, conditions, exceptions and application to the stated facts. Preserve jurisdiction and date when given.",
                "مسئله حقوقی، قاعده، شرایط، استثنا و تطبیق با واقعه را جدا کن. حوزه قضایی و تاریخ را فقط در صورت ذکر ثبت کن."
        ),
        BUSINESS(
                "مدیریت|حسابداری|بازاریابی|مالی|business|accounting|marketing|management|finance",
                "Preserve period, currency, scope and assumptions. Separate reported figures, calculations and managerial interpretation.",
                "دوره، ارز، دامنه و فرض ها را حفظ کن. ارقام گزارش شده، محاسبه و تفسیر مدیریتی را جدا بنویس."
        ),
        SCIENCE(
                "فیزیک|ریاضی|شیمی|آمار|حسابان|زیست شناسی|زیستشناسی|زمین شناسی|محیط زیست|فیزیک کوانتوم|physics|chemistry|math|mathematics|calculus|statistics|biology|geology|astronomy|environmental science|ecology",
                "Preserve notation, definitions, hypotheses, units and distinctions between a derivation, an observation and its interpretation.",
                "نمادها، تعریف ها، فرض ها و واحدها را حفظ کن و استنتاج را از مشاهده و تفسیر جدا بنویس."
        ),
        COMPUTING(
                "کامپیوتر|رایانه|نرم افزار|برنامه نویسی|هوش مصنوعی|الگوریتم|computer|computing|software|programming|algorithm|algorithms|informatics|data structures|information technology",
                "Keep code syntax and execution order. Distinguish inputs, outputs, invariants, edge cases and complexity when present.",
                "ساختار کد و ترتیب اجرا را حفظ کن و ورودی، خروجی، ناوردا، حالت مرزی و پیچیدگی ذکرشده را جدا بنویس."
        ),
        ENGINEERING(
                "مهندسی|معماری|ساخت و تولید|مواد و نانو|نانومواد|engineering|architecture|manufacturing|civil engineering|electronics|materials science|nanomaterials",
                "Preserve assumptions, units, constraints and intermediate calculations. Keep labeled connections, directions and quantities in technical drawings.",
                "فرض ها، واحدها، قیود و مراحل محاسبه را حفظ کن و اتصال ها، جهت ها و مقادیر شکل فنی را دقیق ثبت کن."
        ),
        AGRICULTURE(
                "کشاورزی|دامپزشکی|دام پزشکی|جنگلداری|شیلات|agriculture|agronomy|forestry|fisheries|veterinary|horticulture",
                "Preserve species or cultivar, setting, time, conditions and measurements. Separate field observations from recommendations.",
                "گونه یا رقم، محیط، زمان، شرایط و اندازه گیری را حفظ کن. مشاهده میدانی را از توصیه جدا بنویس."
        ),
        /**
         * The English instruction forbids inferring a diagnosis or a treatment, so notes keep only
         * the case facts and stated limits.
         */
        HEALTH(
                "پزشکی|پرستاری|داروسازی|بالینی|بهداشت|مددکاری|درمان|health|medicine|nursing|pharmacy|clinical|welfare|social work",
                "Keep case facts separate from teaching interpretation. Preserve population, exact units and stated limitations; do not infer diagnosis or treatment.",
                "داده های مورد را از تفسیر آموزشی جدا کن. جامعه، واحد دقیق و محدودیت ذکرشده را حفظ کن و تشخیص یا درمان حدس نزن."
        ),
        SERVICES(
                "گردشگری|هتلداری|حمل و نقل|ورزش|خدمات|ایمنی شغلی|ایمنی کار|tourism|hospitality|transport|logistics|sports?|service operations|occupational safety",
                "Keep workflow order, roles, measurable standards and conditions for exceptions or escalation where taught.",
                "ترتیب گردش کار، نقش ها، معیارهای قابل سنجش و شرایط استثنا یا ارجاع را در صورت تدریس حفظ کن."
        ),
        /**
         * The empty terms string leaves this constant with a null pattern. GENERAL can therefore
         * never be detected by matching and acts only as the fallback structure.
         */
        GENERAL(
                "",
                "Infer a suitable structure from the actual material, allowing interdisciplinary topics and avoiding forced categories.",
                "ساختار را از خود محتوا تشخیص بده و برای درس میان رشته ای قالب اجباری نساز."
        );

        /**
         * Null only for GENERAL. Any code that calls matcher on it must check for null first, or
         * that constant raises NullPointerException.
         */
        final Pattern terms;
        /**
         * The English instruction for structuring notes in this discipline.
         */
        final String english;
        /**
         * The Persian-language counterpart of the English instruction, for notes written in
         * Persian.
         */
        final String persian;

        /**
         * Runs once per constant when the enum is initialised, so the regex cost is paid a single
         * time and not on every lookup.
         */
        Profile(String terms, String english, String persian) {
            // Whole-word match: the terms must not touch other letters on either side
            this.terms = terms.isEmpty() ? null : Pattern.compile(
                    "(?<!\\p{L})(?:" + terms + ")(?!\\p{L})");
            // The two instruction strings are stored as given. Only the terms string is
            // transformed.
            this.english = english;
            this.persian = persian;
        }

    }
    /**
     * Academic discipline profiles: each one pairs a pattern of matching subject terms
     * with an English and a Persian writing blueprint. GENERAL_ADAPTIVE has no terms.
     */
    enum SubProfile{
        /**
         * Each term list is raw regex alternation that is spliced verbatim into the constructor's
         * pattern. A metacharacter such as '.' or '(' added here therefore changes the matching,
         * and a syntax error makes enum initialization fail. Matching is case-sensitive because no
         * flags are passed, and every English term is written in lowercase. Terms are not unique
         * to one constant. For example, "clinical toxicology" matches "toxicology" here and
         * "clinical" in CLINICAL_MEDICINE.
         */
        PHARMACOLOGY(
                "داروشناسی|فارماکولوژی|داروسازی|سم شناسی|دارودرمانی|pharmacology|pharmacy|pharmacokinetics|toxicology|pharmacotherapy",
                "Blueprint (Pharmacology): Organize taught drug classes as Drug Class & Prototype -> Mechanism of Action (receptor/enzyme target) -> Clinical Indications -> High-Yield Pharmacokinetics -> Adverse Effects & Toxicity -> Contraindications/Interactions. Tables: [Drug/Class | Mechanism (MoA) | Indications | Key Adverse Effects & Contraindications]. SVGs: receptor/pathway blockade cascades or dose-response schematics (qualitative=true if conceptual). Examples/Exam: clinical prescribing vignettes, drug-of-choice distinctions, and toxicities/antidotes.",
                "الگوی تخصصی داروشناسی: برای هر رده دارویی تدریس شده ساختار «رده و داروی شاخص -> مکانیسم اثر (گیرنده/آنزیم هدف) -> موارد مصرف -> نکات فارماکوکینتیک -> عوارض و مسمومیت -> منع مصرف و تداخلات» را پیاده کن. جدول شاخص: [رده/دارو | مکانیسم اثر | موارد مصرف | عوارض مهم و منع مصرف]. دیاگرام SVG: مسیر مهار گیرنده/آنزیم یا آبشار فارماکودینامیک. مثال و دام امتحانی: سناریوهای تجویز، داروی خط اول و مسمومیت/پادزهرهای کلیدی."
        ),
        
        /**
         * The optional group after the Persian stem lets the pattern accept a suffix attached
         * directly to the stem. Without it, the first suffix letter would fail the trailing
         * (?!\p{L}) check and the stem alone would not match. The group is non-atomic, so
         * alternative order inside it does not affect whether a match is found. In
         * "pathophysiology" the "physiology" alternative is blocked by the preceding 'o', but the
         * "pathophysiology" alternative still matches, so both spellings land here.
         */
        CLINICAL_MEDICINE(
                "(?<!دام )پزشکی|داخلی|جراحی|پاتوفیزیولوژی|فیزیولوژی|آسیب شناسی|پاتولوژی|آناتومی|کالبدشناسی|پرستاری|دندانپزشکی|مامایی|ایمنی شناسی|ایمونولوژی|میکروب شناسی|میکروبیولوژی|بیماری(?:های|ها)?|بالینی|همه گیرشناسی|اپیدمیولوژی|تغذیه|(?<!veterinary )medicine|clinical|pathophysiology|physiology|pathology|anatomy|nursing|dentistry|immunology|microbiology|epidemiology|internal medicine|surgery",
                "Blueprint (Medicine & Clinical Sciences): Follow the Condition Blueprint where taught: Etiology & Risk Factors -> Pathophysiology Cascade (step-by-step causal arrows) -> Clinical Manifestations (Signs vs Symptoms) -> Diagnostic Workup -> Management Principles. Never invent unstated diagnoses or treatments. Tables: Differential Diagnosis [Condition | Mechanism/Etiology | Key Findings | Diagnostic Test] or Anatomy [Structure | Relations/Blood/Nerve | Clinical Significance]. SVGs: pathophysiology cascades, anatomical/physiological schematics, or diagnostic decision trees. Examples/Exam: clinical case vignettes in kind='example' and high-yield red flags/buzzwords in kind='exam'.",
                "الگوی تخصصی علوم پزشکی و بالینی: برای هر اختلال یا مبحث تدریس شده مسیر «اتیولوژی و عوامل خطر -> آبشار پاتوفیزیولوژی -> تظاهرات بالینی (علائم و نشانه ها) -> ارزیابی تشخیصی -> اصول مدیریت» را حفظ کن (هرگز تشخیص یا درمان خارج از منبع نساز). جدول شاخص: تشخیص افتراقی [بیماری/اختلال | علت/مکانیسم | تظاهرات کلیدی | تست تشخیصی] یا آناتومی [ساختار | مجاورت/خونرسانی/عصب دهی | اهمیت بالینی]. دیاگرام SVG: آبشار پاتوفیزیولوژی، شماتیک اندام/بافت یا درخت تصمیم تشخیصی. مثال و دام امتحانی: شرح حال کیس کلاسی در kind='example' و علائم هشدار (Red Flags) و کلیدواژه های افتراقی در kind='exam'."
        ),
        
        /**
         * Trace of the lookbehind: in "microbiology" the "biology" alternative is preceded by the
         * letter 'o', so (?<!\p{L}) rejects it. That text matches only CLINICAL_MEDICINE's
         * "microbiology" and not this constant. "molecular biology" matches both its own
         * alternative and the shorter "biology", because a space is not a letter. Persian terms
         * with an internal space match only that exact spacing, which is why some appear in two
         * spellings.
         */
        BIOLOGY_BIOCHEM(
                "زیست شناسی|زیستشناسی|بیوشیمی|ژنتیک|سلولی و مولکولی|تکامل|بوم شناسی|گیاه شناسی|جانورشناسی|biology|biochemistry|genetics|molecular biology|cell biology|ecology|botany|zoology",
                "Blueprint (Biology & Biochemistry): Pair Structure -> Pathway/Cycle Steps (substrates, enzymes, cofactors, rate-limiting step, energy yield) -> Regulation -> Biological Significance. Tables: [Step/Enzyme | Substrate -> Product | Cofactor/Energy | Activators & Inhibitors]. SVGs: metabolic cycles, signaling cascades, gene-expression flow, or cellular/membrane schematics. Examples/Exam: genetic/metabolic calculations in kind='example' and rate-limiting/compartment traps in kind='exam'.",
                "الگوی تخصصی زیست شناسی و بیوشیمی: مسیر «ساختار -> گام های چرخه یا مسیر (سوبسترا، آنزیم، کوفاکتور، مرحله محدودکننده سرعت، بازده انرژی) -> تنظیم -> اهمیت زیستی» را دقیق بچین. جدول شاخص: [مرحله/آنزیم | سوبسترا و محصول | کوفاکتور/انرژی | تنظیم کننده ها]. دیاگرام SVG: چرخه های متابولیکی، آبشار پیام رسانی، بیان ژن یا برش سلولی/غشایی. مثال و دام امتحانی: مسائل ژنتیک یا بیلان انرژی در kind='example' و آنزیم محدودکننده سرعت و محل سلولی واکنش در kind='exam'."
        ),
        
        /**
         * \\s* in the Java literal becomes \s* in the regex, allowing zero or more whitespace
         * characters before one digit from the class of Persian and ASCII digits 1 to 3. Both "آلی
         * 2" and "آلی۲" match, while a 4 in that position does not. Digits are not \p{L}, so the
         * closing lookahead still passes after the digit. "organic chemistry" also matches
         * CHEMISTRY_NANO's "chemistry". Names such as reaction_scheme, smiles, tlc_plate and
         * chem_spectrum are only text inside the blueprint string.
         */
        ORGANIC_CHEMISTRY(
                "شیمی آلی|آلی\\s*[۱۲۳123]|طیف سنجی آلی|سنتز آلی|استریوشیمی|استریئوشیمی|هتروسیکل|شیمی هتروسیکل|مکانیسم واکنش(?:های|ها)? آلی|organic chemistry|stereochemistry|organic synthesis|heterocyclic",
                "Blueprint (Organic Chemistry, Clayden/McMurry standard): Follow Substrate & Functional Group -> Electronic & Acid-Base Logic (Nucleophile/Electrophile, pKa, Resonance/Inductive) -> Step-by-Step Electron-Pushing Mechanism -> Regioselectivity (Markovnikov/Zaitsev) & Stereoselectivity (Syn/Anti, Inversion/Retention, R/S, E/Z) -> Competing Pathways (SN1/SN2/E1/E2) & Retrosynthesis. Tables: [Reaction/Pathway | Substrate & Reagents | Solvent/Conditions | Regio- & Stereoselectivity | Competing Trap]. Visuals: reaction_scheme (reagents above, conditions below, equilibrium/resonance/retrosynthesis arrows), reaction_coordinate (TS/intermediates/Ea), smiles (2D structure + auto molar mass & IHD), tlc_plate, and chem_spectrum (IR/NMR). Examples/Exam: multi-step synthesis & spectral elucidation problems in kind='example' and stereochemical inversion, carbocation rearrangement, or protic-vs-aprotic solvent traps in kind='exam'.",
                "الگوی تخصصی شیمی آلی (استاندارد کلایدن/مک موری): مسیر «ساختار و گروه عاملی -> منطق الکترونی و اسید و باز (نوکلئوفیل/الکتروفیل، pKa، رزونانس و القا) -> مکانیسم گام به گام جابجایی الکترون -> جهت گزینی (مارکونیکوف/زایتسف) و فضاگزینی (Syn/Anti، وارونگی/حفظ آرایش، R/S، E/Z) -> رقابت مسیرها (SN1/SN2/E1/E2) و سنتز معکوس» را پیاده کن. جدول شاخص: [واکنش/مسیر | سوبسترا و واکنشگر | حلال و شرایط | جهت گزینی و فضاگزینی | دام رقابتی]. شکل های تخصصی: reaction_scheme (واکنشگر روی پیکان و شرایط زیر پیکان)، reaction_coordinate (نمودار انرژی و حالت گذار)، smiles (ساختار ۲بعدی با جرم مولی و IHD)، tlc_plate و chem_spectrum (IR/NMR). مثال و دام امتحانی: سنتز چندمرحله ای و تعیین ساختار طیفی در kind='example' و دام های نوآرایی کربوکاتیون، حلال پروتیک در برابر آپروتیک و وارونگی والدن در kind='exam'."
        ),
        
        /**
         * This constant uses the same digit-suffix and optional-suffix constructs as the organic
         * and clinical lists. Any text matched by "coordination chemistry" or "inorganic
         * chemistry" is also matched by the bare "chemistry" alternative of CHEMISTRY_NANO. The
         * blueprints contain non-ASCII characters such as the Greek delta and Persian script, so
         * the source must be compiled as UTF-8, which javac assumes by default only from Java 18
         * onward. crystal_field, orbital_diagram and catalytic_cycle are plain text here.
         */
        INORGANIC_COORDINATION(
                "شیمی معدنی|معدنی\\s*[۱۲۳123]|آلی فلزی|شیمی کوئوردیناسیون|کوئوردیناسیون|تقارن و نظریه گروه|نظریه گروه|بلورشناسی|کمپلکس(?:های|ها)?|inorganic chemistry|organometallic|coordination chemistry|group theory|crystallography",
                "Blueprint (Inorganic & Coordination Chemistry, Miessler-Tarr standard): Follow Electronic Configuration & Oxidation State (d^n count) -> Point Group Symmetry & Geometry -> CFT/LFT/MO Splitting (Delta_o, Delta_t, High-Spin vs Low-Spin, CFSE, Jahn-Teller) -> 18-Electron Rule & Organometallic Catalytic Cycle Steps (Oxidative Addition -> Migratory Insertion -> Reductive Elimination) -> Spectrochemical Series & Magnetic Properties. Tables: [Complex/Geometry | Oxidation State & d^n | Field/Spin & Unpaired e- | CFSE & Magnetic Moment | Key Reactivity]. Visuals: crystal_field (Oh/Td/D4h splitting with auto CFSE & spin), orbital_diagram (MO/LGO), catalytic_cycle (transition-metal wheel), and reaction_scheme. Examples/Exam: oxidation-state/18e/CFSE calculations in kind='example' and strong-vs-weak field, pi-acceptor vs pi-donor, or Jahn-Teller traps in kind='exam'.",
                "الگوی تخصصی شیمی معدنی و کوئوردیناسیون (استاندارد میسلر-تار): مسیر «آرایش الکترونی و عدد اکسایش (شمارش d^n) -> تقارن گروه نقطه ای و هندسه -> شکافتگی میدان بلور/لیگاند و MO (Δo، Δt، اسپین بالا در برابر پایین، CFSE، یان-تلر) -> قاعده ۱۸ الکترون و چرخه کاتالیزوری آلی-فلزی (افزایش اکسایشی -> درج -> حذف کاهشی) -> سری اسپکتروشیمیایی و خواص مغناطیسی» را پیاده کن. جدول شاخص: [کمپلکس/هندسه | عدد اکسایش و d^n | نوع اسپین و الکترون جفت نشده | CFSE و گشتاور مغناطیسی | واکنش پذیری]. شکل های تخصصی: crystal_field (شکافتگی هشت وجهی/چهاروجهی/مربعی مسطح با محاسبه خودکار CFSE)، orbital_diagram (MO)، catalytic_cycle (چرخه کاتالیزوری) و reaction_scheme. مثال و دام امتحانی: محاسبه عدد اکسایش، قاعده ۱۸ الکترون و CFSE در kind='example' و دام های لیگاند میدان قوی در برابر ضعیف، پذیرنده پای و اعوجاج یان-تلر در kind='exam'."
        ),
        
        /**
         * Overlap example: "quantum chemistry" matches "quantum chemistry" here, "quantum" in
         * PHYSICS_QUANTUM and "chemistry" in CHEMISTRY_NANO, so three constants fit one phrase.
         * Likewise "chemical thermodynamics" also hits PHYSICS_QUANTUM through "thermodynamics".
         * The English and Persian blueprints are separate literals and differ in detail, for
         * instance curve_plot appears only in the English one. An edit to one text is not
         * reflected in the other.
         */
        PHYSICAL_QUANTUM_CHEM(
                "شیمی فیزیک|شیمی نظری|شیمی کوانتومی|شیمی کوانتوم|ترمودینامیک شیمیایی|سینتیک شیمیایی|مکانیک آماری شیمی|physical chemistry|theoretical chemistry|quantum chemistry|chemical kinetics|chemical thermodynamics",
                "Blueprint (Physical, Theoretical & Quantum Chemistry, Atkins/McQuarrie standard): Follow Physical Model & Boundary Assumptions -> Governing Operator or Thermodynamic/Kinetic Law (H*psi=E*psi, dG=VdP-SdT, Arrhenius/Eyring) -> Unabridged Step-by-Step Mathematical Derivation (step + pure LaTeX formula) -> Physical Meaning, Units, Degeneracy & Limiting Cases. Tables: [Model/Law/Regime | Governing Equation | Conditions & Units | Degeneracy / Limiting Behavior]. Visuals: orbital_diagram (energy ladders/MO), reaction_coordinate (activation barrier Ea & catalyzed path), curve_plot (qualitative=true when schematic), and multi-panel classical-vs-quantum SVGs. Examples/Exam: blackboard eigenvalue, thermodynamic cycle, and rate-law derivations in kind='example' and R-constant units, sign conventions (w/q/DeltaG), or operator-commutation traps in kind='exam'.",
                "الگوی تخصصی شیمی فیزیک، شیمی نظری و کوانتومی (استاندارد اتکینز/مک کواری): مسیر «مدل فیزیکی و فرض های مرزی -> عملگر یا قانون حاکم ترمودینامیکی/سینتیکی -> استخراج ریاضی گام به گام بدون حذف مرحله (step + formula خالص LaTeX) -> تفسیر فیزیکی، واحدها، تبهگنی و حالات حدی» را پیاده کن. جدول شاخص: [مدل/قانون | معادله کلیدی | شرایط اعتبار و واحدها | تبهگنی و رفتار حدی]. شکل های تخصصی: orbital_diagram (ترازهای انرژی و MO)، reaction_coordinate (سد انرژی فعال سازی و مسیر کاتالیزشده)، و دیاگرام های دوپانلی کلاسیک در برابر کوانتومی. مثال و دام امتحانی: حل مسائل ویژه مقدار، چرخه ترمودینامیکی و قانون سرعت در kind='example' و دام های واحد ثابت R، قرارداد علامت کار/گرما/ΔG و جابجاپذیری عملگرها در kind='exam'."
        ),
        
        /**
         * The Persian and English terms here include general method words, for example
         * "spectroscopy" and "titration". A subject phrase naming a specific branch, such as "IR
         * spectroscopy", still matches through the space boundary. Uppercase "IR" is irrelevant to
         * the match, but an initial capital on the term itself ("Spectroscopy") is not matched.
         * titration_curve and galvanic_cell appear only as words inside the instruction text.
         */
        ANALYTICAL_ELECTROCHEM(
                "شیمی تجزیه|تجزیه دستگاهی|تجزیه\\s*[۱۲۳123]|الکتروشیمی|کروماتوگرافی|طیف سنجی|اسپکتروسکوپی|تیتراسیون|ولتامتری|پتانسیومتری|کمومتریکس|analytical chemistry|instrumental analysis|electrochemistry|chromatography|spectroscopy|voltammetry|titration",
                "Blueprint (Analytical, Instrumental & Electrochemistry, Skoog/Harris/Bard standard): Follow Equilibrium/Redox/Optical Principle -> Instrumental Architecture (Source -> Selector -> Sample/Column -> Detector) -> Quantitative Law (Beer-Lambert A=ebc, Nernst, Henderson-Hasselbalch, Van Deemter, Randles-Sevcik) -> Figures of Merit (LOD, LOQ, Resolution, Precision/Accuracy) -> Matrix Interferences & Calibration. Tables: [Method/Technique | Signal & Governing Equation | Analytical Range / LOD | Interferences & Remedy]. Visuals: titration_curve (buffer zone, half-eq pKa & equivalence point), galvanic_cell (anode/cathode/salt bridge/e- flow/E°cell), chem_spectrum (IR/NMR/UV-Vis/XRD), and tlc_plate. Examples/Exam: pH/buffer, Nernst potential, Beer-Lambert, and resolution calculations in kind='example' and dilution factors, anode-vs-cathode polarity, or systematic-vs-random error traps in kind='exam'.",
                "الگوی تخصصی شیمی تجزیه، دستگاهی و الکتروشیمی (استاندارد اسکوگ/هریس/بارد): مسیر «اصل تعادلی/اکسایش-کاهش/اپتیکی -> بلوک دیاگرام دستگاه (منبع -> گزینشگر -> نمونه/ستون -> آشکارساز) -> معادله کمی (بیر-لامبرت، نرنست، هندرسون-هاسلبالخ، ون دیمتر) -> ارقام شایستگی (LOD، LOQ، تفکیک، دقت و صحت) -> مزاحمت ها و کالیبراسیون» را پیاده کن. جدول شاخص: [روش/تکنیک | سیگنال و معادله حاکم | محدوده خطی و LOD | مزاحمت و راه حل]. شکل های تخصصی: titration_curve (منحنی تیتراسیون با ناحیه بافر، pKa و نقطه هم ارزی)، galvanic_cell (سلول الکتروشیمیایی با پل نمکی و جهت الکترون)، chem_spectrum (IR/NMR/UV-Vis/XRD) و tlc_plate. مثال و دام امتحانی: محاسبات pH/بافر، پتانسیل نرنست، بیر-لامبرت و تفکیک کروماتوگرافی در kind='example' و دام های ضریب رقت، قطبیت آند/کاتد و خطای سیستماتیک در برابر تصادفی در kind='exam'."
        ),
        
        /**
         * The English alternatives have no optional endings. A text that says only "polymers" or
         * "polymer science" matches none of them, because the trailing letter or the missing word
         * breaks the pattern. The Persian stem, by contrast, accepts attached suffixes through the
         * optional group. A match on "polymerization" is blocked by nothing else, since that word
         * contains no other listed term as a whole word.
         */
        POLYMER_CHEMISTRY(
                "شیمی پلیمر|پلیمر(?:های|ها)?|پلیمریزاسیون|مکانیسم پلیمریزاسیون|رئولوژی پلیمر|کامپوزیت پلیمری|polymer chemistry|polymerization|macromolecules",
                "Blueprint (Polymer Chemistry, Odian standard): Follow Monomer & Chain Architecture (Tacticity, Copolymer Sequence, Crosslinking) -> Polymerization Mechanism (Step-Growth Carothers vs Chain-Growth Radical/Ionic/Coordination) -> Molecular Weight Distributions (Mn, Mw, PDI=Mw/Mn) -> Thermal & Viscoelastic Transitions (Tg, Tm) -> Processing & Applications. Tables: [Polymerization Type/Polymer | Initiator/Catalyst & Mechanism | Kinetics & Mn/PDI Behavior | Thermal (Tg/Tm) & Properties]. Visuals: reaction_scheme, smiles (monomer structure + molar mass), reaction_coordinate, and comparison panels (Step-Growth vs Chain-Growth). Examples/Exam: Carothers degree of polymerization (Xn), Mn/Mw/PDI, and reactivity-ratio problems in kind='example' and step-vs-chain kinetics or Tg-vs-Tm traps in kind='exam'.",
                "الگوی تخصصی شیمی پلیمر (استاندارد اودیان): مسیر «مونومر و معماری زنجیر (تاکتیسیته، کوپلیمر، اتصالات عرضی) -> مکانیسم پلیمریزاسیون (مرحله ای کاروترز در برابر زنجیره ای رادیکالی/یونی/کوئوردیناسیونی) -> توزیع جرم مولکولی (Mn، Mw، PDI) -> گذارهای حرارتی و مکانیکی (Tg، Tm) -> خواص و کاربرد» را پیاده کن. جدول شاخص: [نوع پلیمریزاسیون/پلیمر | آغازگر/کاتالیست و مکانیسم | سینتیک و رفتار Mn/PDI | Tg/Tm و ویژگی کلیدی]. شکل های تخصصی: reaction_scheme، smiles (ساختار مونومر با جرم مولی) و پنل های مقایسه ای مرحله ای در برابر زنجیره ای. مثال و دام امتحانی: محاسبه درجه پلیمریزاسیون کاروترز (Xn)، میانگین های جرم مولکولی و PDI در kind='example' و دام های مقایسه سینتیک مرحله ای/زنجیره ای و تفاوت Tg با Tm در kind='exam'."
        ),
        
        /**
         * This is the broadest chemistry list. Bare "chemistry" and "synthesis" match inside
         * "organic chemistry", "organic synthesis", "polymer chemistry" and similar phrases, so
         * this constant co-matches with most chemistry profiles. The hyphen in "sol-gel" is
         * literal because it sits outside a character class. In the blueprints, "\\ce{...}" in the
         * Java source yields a single backslash in the stored text, the LaTeX form of a chemistry
         * formula command.
         */
        CHEMISTRY_NANO(
                "شیمی|نانوشیمی|نانومواد|نانوساختار(?:های|ها)?|نانو|سنتز|روش(?:های|ها)? سنتز|سونوشیمی|هیدروترمال|سل ژل|مهندسی شیمی|chemistry|nanochemistry|nanomaterials|synthesis|sol-gel|chemical engineering",
                "Blueprint (General Chemistry, Nanomaterials & Synthesis): Pair Core Principle & Size-Confinement -> Synthesis/Reaction Mechanism (precursors, reducing agent, surfactant/capping ligand, catalyst, solvent, pH/temp/time with \\ce{...}) -> Multi-Technique Characterization Signals (XRD, SEM/TEM, FT-IR, UV-Vis, BET, DLS) -> Structure-Property & Applications. Tables: [Method/Species | Precursors & Conditions | Mechanism/Observation | Pros, Limits & Applications]. Visuals: reaction_scheme, smiles (2D structure + molar mass), chem_spectrum (IR/UV-Vis/XRD), multi-step synthesis pipelines, and instrument/nanostructure cross-sections. Examples/Exam: worked stoichiometry/reagent-role/Bragg-Scherrer problems in kind='example' and subtle reagent-role, SEM-vs-TEM, or condition traps in kind='exam'.",
                "الگوی تخصصی شیمی، نانومواد و روش های سنتز: مسیر «اصل علمی و محدودیت کوانتومی -> مکانیسم سنتز یا واکنش (پیش ساز، احیاکننده، سورفکتانت/لیگاند پوششی، کاتالیست، حلال، pH، دما و زمان با فرمول \\ce{...}) -> سیگنال های شناسایی (XRD، SEM/TEM، FT-IR، UV-Vis، BET، DLS) -> ارتباط ساختار با خاصیت و کاربرد» را پیاده کن. جدول شاخص: [روش/ترکیب | پیش ساز و شرایط | سازوکار و مشاهده | مزایا و محدودیت ها]. شکل های تخصصی: reaction_scheme، smiles (ساختار ۲بعدی با جرم مولی)، chem_spectrum (IR/UV-Vis/XRD)، روند چندمرحله ای سنتز و برش نانوساختار/دستگاه شناسایی. مثال و دام امتحانی: تحلیل نقش دقیق هر افزودنی و محاسبات استوکیومتری/شرر در kind='example' و دام های شرط آزمایشگاهی و تفکیک SEM از TEM در kind='exam'."
        ),
        
        /**
         * Boundary trace: "thermodynamics" is listed here, and in "chemical thermodynamics" the
         * space before it satisfies the lookbehind, so that phrase co-matches with
         * PHYSICAL_QUANTUM_CHEM. MECHANICAL_CIVIL_MATERIALS lists "dynamics", but in
         * "thermodynamics" that alternative is preceded by the letter 'o' and is rejected there.
         * This constant also claims "statistical mechanics" and "solid state", which no other list
         * contains.
         */
        PHYSICS_QUANTUM(
                "فیزیک|کوانتوم|کوانتومی|الکترومغناطیس|اپتیک|موج و نور|ترمودینامیک|مکانیک تحلیلی|مکانیک کلاسیک|حالت جامد|هسته ای|اخترشناسی|نسبیت|physics|quantum|electromagnetism|optics|thermodynamics|statistical mechanics|solid state|astrophysics|relativity",
                "Blueprint (Physics & Theoretical Science): Follow Model & Symmetry Assumptions -> Governing Operator/Equation -> Unabridged Step-by-Step Derivation (step + pure LaTeX formula) -> Physical Meaning, Limiting Cases & Experimental Evidence. Tables: [Model/Quantity | Key Equation | Conditions/Degeneracy | Physical Reminder]. SVGs: energy-level ladders, potential wells, coordinate/vector diagrams, wave/ray optics, thermodynamic cycles, or side-by-side classical vs quantum panels. Examples/Exam: worked blackboard eigenvalue/boundary problems in kind='example' and sign/constant/eigenfunction traps in kind='exam'.",
                "الگوی تخصصی فیزیک و علوم نظری: مسیر «مدل فیزیکی و فرض های تقارن -> معادله یا عملگر حاکم -> استخراج گام به گام بدون حذف مرحله (step + formula خالص LaTeX) -> تفسیر فیزیکی، حالات حدی و شاهد تجربی» را پیاده کن. جدول شاخص: [مدل/کمیت | رابطه کلیدی | شرایط/تبهگنی | نکته فیزیکی یادآوری]. دیاگرام SVG: نردبان ترازهای انرژی، چاه پتانسیل، دستگاه مختصات و بردارها، پرتوهای اپتیک، چرخه های ترمودینامیکی یا مقایسه دوپانلی کلاسیک و کوانتومی. مثال و دام امتحانی: مثال های حل شده تخته در kind='example' و خطاهای علامت، ثابت ها و حفظ ویژه تابع در سمت راست در kind='exam'."
        ),
        
        /**
         * Alternative order does not decide whether a term is found. For "mathematics" the regex
         * tries "mathematics" first and succeeds. Had "math" come first, the lookahead would fail
         * on 'e' and backtracking would reach "mathematics". "mathematical" matches neither:
         * "mathematics" diverges at the final letter, and "math" is followed by a letter. A digit
         * does not block the lookahead, so "math2" matches "math".
         */
        MATHEMATICS_STATS(
                "ریاضی|حسابان|جبر|آنالیز|معادلات دیفرانسیل|هندسه|توپولوژی|گسسته|آمار|احتمال|بهینه سازی|mathematics|math|calculus|algebra|differential equations|real analysis|complex analysis|discrete|probability|statistics|optimization|numerical",
                "Blueprint (Mathematics & Statistics): Structure as Formal Definition (definition) -> Exact Hypotheses -> Theorem Statement -> Step-by-Step Proof (step + formula, keeping every case, bound, and convergence check) -> Geometric/Intuitive Meaning & Corollaries. Tables: [Theorem/Test/Distribution | Required Hypotheses | Formula/Result | Counterexample/Edge Case]. SVGs: curve/region/surface sketches, probability/decision trees, domain/convergence diagrams, or linear-map schematics. Examples/Exam: worked exercises with clear justification in kind='example' and necessary-vs-sufficient or boundary-condition traps in kind='exam'.",
                "الگوی تخصصی ریاضی و آمار: ساختار «تعریف رسمی (definition) -> فرض های دقیق قضیه -> صورت قضیه -> اثبات گام به گام (step + formula بدون پرش) -> شهود هندسی/تحلیلی و نتایج فرعی» را رعایت کن. جدول شاخص: [قضیه/آزمون/توزیع | شرط اعمال | رابطه/نتیجه | مثال نقض یا حالت مرزی]. دیاگرام SVG: نمودار توابع/ناحیه انتگرال، درخت احتمال، بازه همگرایی یا نگاشت خطی. مثال و دام امتحانی: تمرین های حل شده با استدلال کامل در kind='example' و دام شرط لازم در برابر کافی و نقاط ناپیوستگی در kind='exam'."
        ),
        
        /**
         * Singular and plural are listed separately ("circuit|circuits") because the lookahead
         * rejects "circuit" when an 's' follows. A term with no listed plural, such as "signals"
         * without "signal", matches only the form given. "VLSI" in uppercase is not matched by
         * "vlsi", since the pattern is compiled without CASE_INSENSITIVE. "digital logic" also
         * matches HISTORY_PHILOSOPHY_LIT_ART through "logic".
         */
        ELECTRICAL_ELECTRONICS(
                "برق|مدار(?:های|ها)?|الکتریکی|الکترونیک|کنترل|مخابرات|سیگنال(?:های|ها)?|سیستم های کنترل|سیگنال و سیستم|دیجیتال|منطقی|قدرت|میکروکنترلر|الکترومغناطیس مهندسی|electrical|circuit|circuits|electronics|control systems|signals|communications|digital logic|power systems|vlsi",
                "Blueprint (Electrical & Electronics Engineering): Follow Circuit/System Topology & Operating Region -> Nodal/Mesh/Laplace/Fourier Governing Equations -> Transfer Function / Frequency Response / Truth Table -> Stability & Design Trade-offs. Tables: [Topology/Block/Mode | Operating Condition | Key Relation (Gain/Impedance/Bandwidth) | Trade-off]. SVGs: circuit schematics, feedback control block diagrams, pole-zero/Bode/waveform sketches, or logic/timing diagrams. Examples/Exam: Given -> Assumptions -> Circuit/System Equations -> Verified Result in kind='example' and region-of-operation or phase/sign traps in kind='exam'.",
                "الگوی تخصصی مهندسی برق و الکترونیک: ساختار «توپولوژی مدار/سیستم و ناحیه کاری -> معادلات گره/مش یا لاپلاس/فوریه -> تابع تبدیل، پاسخ فرکانسی یا جدول درستی -> پایداری و ملاحظات طراحی» را پیاده کن. جدول شاخص: [مدار/بلوک/ناحیه کاری | شرط عملکرد | رابطه کلیدی (بهره/امپدانس/پهنای باند) | مزیت و محدودیت]. دیاگرام SVG: شماتیک مدار، بلوک دیاگرام کنترل فیدبک، مکان قطب-صفر، شکل موج یا دیاگرام زمانی. مثال و دام امتحانی: حل گام به گام با فرض ناحیه کاری و بررسی اعتبار در kind='example' و دام های اشباع/قطع یا علامت فاز در kind='exam'."
        ),
        
        /**
         * Multi-word English terms must appear with exactly one space between words, because the
         * space is a literal character in the pattern. "civil" is skipped here when followed by
         * " law", and "architecture" when preceded by "computer ", so those phrases fall to LAW_FIQH
         * and CS_ALGORITHMS_SYSTEMS. Other phrases can still fit several constants, so any caller
         * that needs a single profile has to choose among several matches.
         */
        MECHANICAL_CIVIL_MATERIALS(
                "مکانیک|سیالات|انتقال حرارت|استاتیک|دینامیک|مقاومت مصالح|ارتعاشات|طراحی اجزا|عمران|سازه(?:های|ها)?|زلزله|ژئوتکنیک|بتن|فولاد|متالورژی|مواد|ساخت و تولید|هوافضا|صنایع|معماری(?! کامپیوتر)|mechanical|fluid mechanics|heat transfer|statics|dynamics|strength of materials|civil(?! law)|structural|geotechnical|metallurgy|materials science|manufacturing|aerospace|industrial|(?<!computer )architecture",
                "Blueprint (Mechanical, Civil, Materials & Industrial Engineering): Follow System & Control-Volume Assumptions (steady, incompressible, elastic) -> First-Principles Balance Laws -> Constitutive Relations & Design Codes/Safety Factors -> Solution with Unit Tracking. Tables: [Regime/Criterion/Material | Governing Relation | SI Units & Valid Range | Design Constraint]. SVGs: Free-Body Diagrams (FBDs), shear/moment diagrams, control-volume flow schematics, thermal resistance networks, or stress-strain/phase diagrams. Examples/Exam: structured Given -> Find -> Assumptions -> Governing Equations -> Unit-Checked Result in kind='example' and sign/boundary/unit traps in kind='exam'.",
                "الگوی تخصصی مهندسی مکانیک، عمران، مواد و صنایع: مسیر «تعریف سامانه/حجم کنترل و فرض ها -> قوانین بقای پایه (جرم، مومنتوم، انرژی، تعادل) -> روابط ساختاری و ضرایب آیین نامه ای -> حل با ردیابی دقیق واحدهای SI» را پیاده کن. جدول شاخص: [رژیم/معیار/ماده | رابطه حاکم | واحد و محدوده اعتبار | قید طراحی]. دیاگرام SVG: دیاگرام جسم آزاد (FBD)، نمودار برش و لنگر، حجم کنترل سیال، شبکه مقاومت حرارتی یا نمودار تنش-کرنش/فازی. مثال و دام امتحانی: قالب «داده ها -> مطلوب -> فرض ها -> معادلات حاکم -> پاسخ با واحد» در kind='example' و دام های قرارداد علامت، شرط مرزی و تبدیل واحد در kind='exam'."
        ),
        
        /**
         * As with circuits, "algorithm|algorithms" lists both forms, since the trailing 's' would
         * otherwise make the lookahead fail. "networks" has no singular entry, so plain "network"
         * matches no English term here. The Persian terms carry optional suffix groups instead.
         * The blueprint asks for a fenced code block and Big-O analysis; those requirements live
         * only in this text.
         */
        CS_ALGORITHMS_SYSTEMS(
                "کامپیوتر|رایانه|برنامه نویسی|ساختمان داده(?:ها)?|الگوریتم(?:های|ها)?|سیستم عامل|پایگاه داده(?:ها)?|شبکه(?:های|ها)?|مهندسی نرم افزار|هوش مصنوعی|یادگیری ماشین|یادگیری عمیق|مدل های زبانی|امنیت سایبری|کامپایلر|معماری کامپیوتر|computer|programming|data structures|algorithm|algorithms|operating systems|database|networks|software engineering|machine learning|deep learning|artificial intelligence|cybersecurity|compiler",
                "Blueprint (Computer Science & Software): Follow Concept-to-Code: Problem Specification & Intuition -> Correctness Invariant / Protocol Mechanics -> Clean Pseudocode or Code (fenced code block) -> Time & Space Complexity (Big-O) -> Step-by-Step Input Trace (kind='example') -> Edge Cases & Failure Modes (kind='exam'). Tables: [Algorithm/Structure/Protocol | Time Complexity (Best/Avg/Worst) | Space Complexity | Trade-offs & Edge Cases]. SVGs: trees/graphs/pointer layouts, memory/stack-heap diagrams, OS state machines, network handshake sequences, or ML pipelines. Examples/Exam: concrete step-by-step dry-run trace in kind='example' and worst-case/concurrency/boundary traps in kind='exam'.",
                "الگوی تخصصی علوم کامپیوتر و نرم افزار: مسیر «تعریف مسئله و شهود اصلی -> ناوردا (Invariant) یا سازوکار پروتکل -> شبه کد یا کد تمیز در بلوک کد -> تحلیل پیچیدگی زمانی و فضایی (Big-O) -> ردگیری گام به گام روی ورودی نمونه (kind='example') -> حالات مرزی و نقاط شکست (kind='exam')» را پیاده کن. جدول شاخص: [الگوریتم/ساختار/پروتکل | پیچیدگی زمانی (بهترین/متوسط/بدترین) | پیچیدگی فضایی | کاربرد و حالت مرزی]. دیاگرام SVG: درخت/گراف و اشاره گرها، ساختار حافظه، ماشین حالت سیستم عامل، توالی بسته های شبکه یا معماری یادگیری ماشین. مثال و دام امتحانی: اجرای دستی گام به گام روی مثال عددی در kind='example' و حالات مرزی (ورودی خالی، بدترین حالت، بن بست/تداخل) در kind='exam'."
        ),
        
        /**
         * "law" is short but safe against fragments such as "flaw", because the lookbehind rejects
         * a preceding letter. "contract" has no English plural form, so "contracts" is not matched
         * by it, while the Persian stem for contract accepts attached suffixes through its
         * optional group. "civil law" and "criminal law" are also caught by the bare "law"
         * alternative.
         */
        LAW_FIQH(
                "حقوق|فقه|اصول فقه|مدنی|کیفری|جزا|تجارت(?! بین الملل)|اساسی|اداری|آیین دادرسی|جرم شناسی|قرارداد(?:های|ها)?|مسئولیت مدنی|law|jurisprudence|legal|civil law|criminal law|constitutional|contract|torts|procedure",
                "Blueprint (Law & Jurisprudence): Follow IRAC + Statutory Precision: Legal Issue -> Governing Statute/Article or Rule (exact article number when cited) -> Constituent Elements & Conditions -> Exceptions & Defenses -> Competing Doctrines / Judicial Precedent -> Fact Application (kind='example'). Tables: [Institution/Rule/Article | Constituent Elements | Exceptions | Legal Effect / Sanction]. SVGs: legal decision trees, litigation/procedural flowcharts, or element-verification diagrams. Examples/Exam: concise IRAC hypothetical case analysis in kind='example' and statutory exceptions, burden of proof, or void-vs-voidable distinctions in kind='exam'.",
                "الگوی تخصصی حقوق و فقه: ساختار دقیق «مسئله حقوقی -> قاعده یا ماده قانونی (با شماره دقیق ماده در صورت ذکر) -> ارکان و شرایط تحقق -> استثنائات و دفاعیات -> اختلاف آرای حقوقدانان یا رویه قضایی -> تطبیق با فرض عملی (IRAC در kind='example')» را پیاده کن. جدول شاخص: [نهاد/عقد/جرم/ماده | ارکان و شرایط | استثنائات | ضمانت اجرا و اثر حقوقی]. دیاگرام SVG: درخت تصمیم حقوقی، گردش کار دادرسی یا مقایسه دوپانلی نهادهای مشابه. مثال و دام امتحانی: تحلیل پرونده فرضی کلاسی در kind='example' و استثنائات قانونی، بار اثبات و تفاوت ظریف نهادها (مثل بطلان در برابر عدم نفوذ) در kind='exam'."
        ),
        
        /**
         * "economics" inside "microeconomics" or "macroeconomics" is rejected by the lookbehind,
         * because the letter 'o' precedes it. Those compound forms are listed explicitly so they
         * still select this constant. "monetary" and "fiscal" are adjectives that match in phrases
         * such as "monetary policy", because the following space ends the word.
         */
        ECONOMICS(
                "اقتصاد|اقتصاد خرد|اقتصاد کلان|اقتصادسنجی|پول و بانکداری|تجارت بین الملل|توسعه اقتصادی|economics|microeconomics|macroeconomics|econometrics|monetary|fiscal",
                "Blueprint (Economics): Use the Tripartite Translation whenever taught: (1) Intuitive Economic Narrative (prose) + (2) Graphical Shift Model (Initial Equilibrium -> Shock/Policy -> Adjustment -> New Equilibrium) + (3) Mathematical Derivation (formula). Tables: [Policy/Shock/Market Structure | Equilibrium Price & Quantity Effect | Short-Run vs Long-Run | Key Assumption]. SVGs: Supply-Demand, IS-LM, AD-AS, or budget/indifference shift curves (qualitative=true unless measured numbers given). Examples/Exam: numerical elasticity/equilibrium exercises in kind='example' and movement-along-curve vs shift-of-curve traps in kind='exam'.",
                "الگوی تخصصی اقتصاد: برای هر مدل تدریس شده «سه گانه شهود کلامی (prose) + تحلیل نموداری (تعادل اولیه -> شوک/سیاست -> تعدیل -> تعادل جدید) + رابطه ریاضی (formula)» را یکپارچه کن. جدول شاخص: [سیاست/شوک/ساختار بازار | اثر بر قیمت و مقدار تعادلی | کوتاه مدت در برابر بلندمدت | فرض کلیدی]. دیاگرام SVG: منحنی های عرضه و تقاضا، IS-LM، AD-AS یا قید بودجه و بی تفاوتی (اگر عدد مشخص نیست qualitative=true). مثال و دام امتحانی: محاسبه کشش و تعادل در kind='example' و تفاوت حرکت روی منحنی با انتقال کل منحنی در kind='exam'."
        ),
        
        /**
         * "finance" does not match "financial", since the lookahead sees the letter 'i'. A subject
         * such as "financial management" therefore falls to MANAGEMENT_MARKETING through
         * "management" rather than here. "corporate finance" is also matched by the shorter
         * "finance" alternative.
         */
        ACCOUNTING_FINANCE(
                "حسابداری|مالی|مدیریت مالی|حسابرسی|بودجه|مالیات|بازار سرمایه|بورس|مهندسی مالی|accounting|finance|auditing|corporate finance|valuation|taxation",
                "Blueprint (Accounting & Finance): Pair Standard/Principle -> Recognition & Valuation Rules (period, currency, scope) -> Journal Entries / Valuation Formulas -> Financial Statement Impact & Analytical Interpretation. Tables: [Account/Ratio/Event | Formula or Debit/Credit Entry | Financial Statement Impact | Interpretation]. SVGs: cash-flow timelines, accounting-cycle flowcharts, or risk-return schematics. Examples/Exam: complete numerical journal entry or NPV/IRR/depreciation walkthrough in kind='example' and accrual-vs-cash or classification traps in kind='exam'.",
                "الگوی تخصصی حسابداری و مالی: مسیر «استاندارد/اصل -> معیار شناخت و اندازه گیری (دوره، ارز، دامنه) -> ثبت روزنامه یا فرمول ارزیابی -> اثر بر صورت های مالی و تفسیر» را پیاده کن. جدول شاخص: [حساب/نسبت مالی/رویداد | فرمول یا ثبت بدهکار/بستانکار | اثر بر ترازنامه و سود و زیان | تفسیر تحلیلی]. دیاگرام SVG: خط زمانی جریان نقدی، چرخه حسابداری یا نمودار ریسک-بازده. مثال و دام امتحانی: مثال عددی ثبت حسابداری یا NPV/استهلاک در kind='example' و دام های تعهدی در برابر نقدی و طبقه بندی حساب ها در kind='exam'."
        ),
        
        /**
         * These generic business words are broad: "operations" matches "operations research", and
         * "strategy" matches any phrase containing that whole word. "mba" is lowercase, so "MBA"
         * as usually written is not matched by the case-sensitive pattern. The blueprint names
         * SWOT/BCG/Ansoff matrices only as drawing suggestions inside the text.
         */
        MANAGEMENT_MARKETING(
                "مدیریت|بازاریابی|استراتژی|رفتار سازمانی|منابع انسانی|کارآفرینی|زنجیره تامین|گردشگری|هتلداری|حمل و نقل|خدمات|ایمنی شغلی|management|marketing|strategy|organizational behavior|human resources|mba|supply chain|tourism|hospitality|logistics|operations",
                "Blueprint (Management, Strategy & Operations): Pair Framework/Model -> Core Dimensions & Decision Criteria -> Implementation Workflow & KPIs -> Practical Case Application & Limitations. Tables: [Strategy/Model/Dimension | Core Criteria & KPIs | Competitive Advantage | Execution Risks & Limits]. SVGs: 2x2 strategic matrices (SWOT/BCG/Ansoff), value-chain/workflow diagrams, or organizational structures. Examples/Exam: company/operational case analysis in kind='example' and distinguishing overlapping models in kind='exam'.",
                "الگوی تخصصی مدیریت، بازاریابی و عملیات: مسیر «چارچوب یا مدل -> ابعاد و معیارهای تصمیم گیری -> مراحل اجرا و شاخص های عملکرد (KPI) -> تحلیل مورد واقعی و محدودیت ها» را پیاده کن. جدول شاخص: [مدل/استراتژی/بعد | شاخص کلیدی | مزیت | ریسک و محدودیت اجرا]. دیاگرام SVG: ماتریس های استراتژیک (SWOT/BCG)، زنجیره ارزش یا گردش کار عملیاتی. مثال و دام امتحانی: تحلیل کیس سازمانی در kind='example' و تفکیک مدل های نزدیک به هم در kind='exam'."
        ),
        
        /**
         * "communication" here and "communications" in ELECTRICAL_ELECTRONICS are disjoint. The
         * trailing 's' blocks the shorter term, and the shorter text lacks the 's', so each
         * spelling selects exactly one of the two constants. The Persian list gives two spellings
         * for some fields, with and without the internal space, because a space is matched
         * literally.
         */
        PSYCHOLOGY_SOCIAL_EDUCATION(
                "روان شناسی|روانشناسی|مشاوره|جامعه شناسی|جامعهشناسی|علوم سیاسی|علوم تربیتی|آموزش|تربیت|تدریس|ارتباطات|روزنامه نگاری|کتابداری|مردم شناسی|psychology|counseling|sociology|political science|education|pedagogy|teaching|curriculum|communication|journalism|anthropology",
                "Blueprint (Psychology, Social Sciences & Education): Pair Theory/Construct & Theorist -> Empirical Method, Population & Evidence (strictly separating correlation from causation!) -> Competing Perspectives -> Applied/Clinical/Classroom Practice & Limits. Tables: [Theory/School/Stage | Key Theorist & Core Claim | Evidence/Method | Critique & Application]. SVGs: developmental/cognitive stage flows, research-design schematics, or competing-school comparison maps. Examples/Exam: applied study/classroom case in kind='example' and correlation-vs-causation or theorist-attribution traps in kind='exam'.",
                "الگوی تخصصی روان شناسی، علوم اجتماعی و تربیتی: مسیر «نظریه/سازه و نظریه پرداز -> روش پژوهش، جامعه نمونه و شواهد (تفکیک اکید همبستگی از علیت) -> دیدگاه های رقیب -> کاربرد عملی/آموزشی و محدودیت ها» را پیاده کن. جدول شاخص: [نظریه/مکتب/مرحله | نظریه پرداز و محور اصلی | روش و شواهد | نقد و کاربرد]. دیاگرام SVG: مراحل رشد/شناختی، طرح پژوهش یا نقشه مقایسه مکاتب. مثال و دام امتحانی: مثال موردی یا طراحی کلاس در kind='example' و دام خلط همبستگی با علیت و جابه جایی نام نظریه پردازان در kind='exam'."
        ),
        
        /**
         * Short terms such as "art" and "logic" are kept from matching inside "particle" or
         * "ideological" only by the letter lookarounds. "design" co-matches with engineering
         * phrases such as "circuit design". This constant and "history" both fire on "art
         * history", but both belong to the same profile.
         */
        HISTORY_PHILOSOPHY_LIT_ART(
                "تاریخ|فلسفه|منطق|اخلاق|الهیات|ادبیات|شعر|تحلیل ادبی|زبان شناسی|زبانشناسی|هنر|باستان شناسی|موسیقی|طراحی|history|philosophy|logic|ethics|theology|literature|poetry|linguistics|art|archaeology|music|design",
                "Blueprint (History, Philosophy, Literature & Arts): Pair Context & Attribution -> Core Thesis, Argument or Aesthetic Form -> Close Analysis (keeping primary quotes strictly distinct from interpretation) -> Competing Schools/Readings -> Significance & Legacy. Tables: [Period/School/Author | Core Thesis or Stylistic Feature | Primary Work/Evidence | Counter-Argument or Contrast]. SVGs: chronological timelines, dialectical argument trees, or stylistic/historical comparison panels. Examples/Exam: primary passage/argument close-reading in kind='example' and chronology, attribution, or school-distinction traps in kind='exam'.",
                "الگوی تخصصی تاریخ، فلسفه، ادبیات و هنر: مسیر «زمینه تاریخی/فکری و انتساب دقیق -> مدعا، استدلال یا فرم اثر -> تحلیل متن (تفکیک نقل قول اصلی از تفسیر) -> قرائت ها و مکاتب رقیب -> اهمیت و پیامد» را پیاده کن. جدول شاخص: [دوره/مکتب/متفکر | مدعا یا ویژگی سبکی | اثر/شاهد شاخص | نقد یا تقابل با جریان رقیب]. دیاگرام SVG: خط زمانی تحولات، درخت استدلال فلسفی یا مقایسه دوپانلی مکاتب. مثال و دام امتحانی: تحلیل قطعه/استدلال نمونه در kind='example' و دام های توالی تاریخی، انتساب اثر و تفکیک مکاتب در kind='exam'."
        ),
        
        /**
         * "writing" and "english" match whole words anywhere in the text, so "academic writing"
         * selects this constant. Unlike most constants, its blueprint has no separate
         * Examples/Exam sentence. The example and exam roles are written into the topic chain
         * itself, and the text ends with the table and SVG guidance.
         */
        LANGUAGE_LEARNING(
                "زبان انگلیسی|آیلتس|تافل|عربی|فرانسه|آلمانی|نگارش فارسی|گرامر|ترجمه|language learning|english|ielts|toefl|grammar|translation|writing",
                "Blueprint (Language & Grammar): Pair Rule/Pattern (definition) -> Structural Formula -> Context & Register (formal vs informal) -> Authentic Examples vs Non-Examples (kind='example') -> Common Interference Errors (kind='exam'). Tables: [Structure/Tense/Term | Exact Usage & Register | Correct Example | Common Mistake]. SVGs: tense timelines, clause/syntax structure diagrams, or register contrast panels.",
                "الگوی تخصصی آموزش زبان و گرامر: مسیر «قاعده/الگو (definition) -> فرمول ساختاری -> کاربرد و لحن (رسمی/محاوره ای) -> مثال های کاربردی صحیح و مقایسه با شکل نادرست (kind='example') -> خطاهای رایج (kind='exam')» را پیاده کن. جدول شاخص: [ساختار/زمان/واژه | کاربرد و لحن | مثال صحیح | خطای رایج]. دیاگرام SVG: خط زمانی افعال، ساختار نحوی جمله یا مقایسه دوپانلی کاربردها."
        ),
        
        /**
         * "environmental" and "soil" are matched only in those exact forms. For example,
         * "environment" lacks the trailing letters and matches nothing here. As in
         * LANGUAGE_LEARNING, the blueprint carries no Examples/Exam sentence and ends with the SVG
         * guidance.
         */
        AGRICULTURE_ENV(
                "کشاورزی|زراعت|باغبانی|خاک شناسی|دامپزشکی|دام پزشکی|جنگلداری|شیلات|محیط زیست|زمین شناسی|agriculture|agronomy|horticulture|soil|veterinary|forestry|fisheries|environmental|geology",
                "Blueprint (Agriculture, Veterinary & Earth/Env Sciences): Pair Species/System Context -> Biological/Environmental Mechanism & Quantitative Parameters -> Field Observations vs Management Protocol -> Constraints & Sustainability. Tables: [Species/Treatment/Factor | Environmental Conditions & Dosage | Field Observation | Recommendation & Limit]. SVGs: nutrient/ecological cycles, life-cycle schematics, or field management decision flows.",
                "الگوی تخصصی کشاورزی، دامپزشکی و علوم زمین/محیط زیست: مسیر «گونه/سامانه و محیط -> سازوکار زیستی/محیطی و پارامترهای کمی -> تفکیک مشاهده میدانی از توصیه مدیریتی -> قیود و پایداری» را پیاده کن. جدول شاخص: [گونه/تیمار/عامل | شرایط محیطی و مقدار | مشاهده میدانی | توصیه و محدودیت]. دیاگرام SVG: چرخه عناصر/اکولوژیک، چرخه زندگی یا فلوچارت تصمیم گیری میدانی."
        ),
        
        /**
         * The empty term string makes the constructor store null instead of compiling a pattern.
         * Compiling it would give "(?<!\p{L})(?:)(?!\p{L})", which matches the empty string at
         * every position not flanked by letters, such as the start of any text beginning with a
         * space or digit. This constant would then look like a hit almost everywhere. Its
         * blueprint tells the reader to infer the field from the source content instead.
         */
        GENERAL_ADAPTIVE(
                "",
                "Adaptive Blueprint: First infer the exact academic discipline from the actual source content (Medicine/Pharmacology -> Condition/Drug Blueprint; Law -> IRAC & Statutes; CS -> Concept-to-Code, Big-O & Traces; Engineering/Physics/Math/Chemistry -> First-Principles, Derivations, Units & Worked Problems; Economics/Finance -> Verbal+Graphical+Mathematical & Entries; Humanities/Social -> Context, Primary Evidence vs Interpretation & Competing Schools) and apply that field's gold-standard textbook tables, conceptual SVGs, worked examples, and exam traps strictly within source evidence.",
                "الگوی هوشمند تطبیقی برای هر رشته: ابتدا رشته واقعی درس را از محتوای منبع تشخیص بده و دقیقاً الگوی کتاب درسی همان رشته را اعمال کن (پزشکی/دارو: اتیولوژی->پاتوفیزیولوژی->تشخیص->درمان و جدول دارو/تشخیص افتراقی؛ حقوق: ماده قانونی->ارکان->استثنائات->تطبیق IRAC؛ کامپیوتر: مفهوم->کد->پیچیدگی Big-O->ردگیری مثال و حالت مرزی؛ علوم پایه و مهندسی: فرض->اثبات گام به گام با LaTeX->مثال حل شده با واحد و دیاگرام فنی؛ اقتصاد/حسابداری: شهود+نمودار+رابطه/ثبت مالی؛ علوم انسانی/روان شناسی: زمینه->شاهد در برابر تفسیر->جدول مکاتب و خط زمانی)، صرفاً بر پایه شواهد واقعی منبع."
        );
        
        /**
         * Null only for GENERAL_ADAPTIVE; every other constant holds a compiled Pattern, so code
         * reading this field must handle null. Pattern objects are immutable and may be shared
         * across threads, while each search needs its own Matcher. Because the boundaries are
         * lookarounds rather than anchors, find() locates a term anywhere inside longer text,
         * whereas matches() would succeed only if the whole input were a single term.
         */
        final java.util.regex.Pattern terms;
        /**
         * Blueprint text in English, always a non-empty literal for the constants shown; it is
         * stored exactly as written, including embedded tokens such as kind='exam'.
         */
        final String english;
        /**
         * Persian counterpart of english, held as a separate literal rather than derived from it,
         * so the two can differ in wording and listed items.
         */
        final String persian;
        /**
         * Runs once per constant during enum class initialization, in declaration order.
         * termPattern must be non-null, since isEmpty() is called on it. A PatternSyntaxException
         * from a malformed list surfaces as ExceptionInInitializerError on first use of the enum.
         * The (?:...) group is required: without it the lookbehind would bind only to the first
         * alternative and the lookahead only to the last. \p{L} excludes the zero-width
         * non-joiner, so a Persian term followed by one still ends a word.
         */
        SubProfile(String termPattern, String english, String persian) {
            // Terms only match as whole words: no letter may directly precede or follow them.
            this.terms = termPattern.isEmpty() ? null : java.util.regex.Pattern.compile(
                    "(?<!\\p{L})(?:" + termPattern + ")(?!\\p{L})");
            // Both texts are stored as given with no trimming or validation; only termPattern is
            // transformed.
            this.english = english;
            this.persian = persian;
        }
    }
}
