/*
 * Maps a lesson to discipline-specific writing and illustration guidance. visualStyleHint turns
 * the sub-profile that subProfile derives from the LessonDetails into one fixed style sentence for
 * an illustration prompt, with a generic schematic sentence as the fallback. The Profile enum
 * pairs each broad discipline with a whole-word pattern of English and Persian field names and
 * with one note-taking instruction in each language. Everything is fixed at class initialisation:
 * each constant compiles its pattern once, and no mutable state is shared.
 */
package ir.jalderex.cornellnotes;

import java.util.regex.Pattern;

/**
 * Package-private and final, and it holds only a static method and a nested enum, so callers use
 * it through the class name.
 */
final class DisciplineWriting {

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
}
