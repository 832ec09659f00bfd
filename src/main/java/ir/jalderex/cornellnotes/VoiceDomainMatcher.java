package ir.jalderex.cornellnotes;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Voice-cue diagram auto-attach plus discipline-specific speech repairs.
 */
final class VoiceDomainMatcher {
    /**
     * Matches the Persian word for article, optional whitespace and Persian or ASCII digits,
     * optionally followed by whitespace, the Persian word for law and one or two words of
     * Arabic-script letters; group 1 holds the whole citation. It is run on the unfolded text, so
     * it sees the original letters and digits.
     */
    private static final Pattern LAW_ARTICLE = Pattern.compile("(ماده\\s*[۰-۹0-9]+(?:\\s+قانون\\s+[\\u0600-\\u06FF]+(?:\\s+[\\u0600-\\u06FF]+)?)?)");
    /**
     * Finds an electron count case-insensitively. It matches either a standalone d followed by
     * 0–10 in ASCII digits, captured in group 1, or the Persian spelling of d, not preceded by a
     * letter or digit, followed by ten (tried first) or a Persian or ASCII digit, captured in
     * group 2. For "d10" the single-digit branch fails
     * the word boundary after the 1, so the regex backtracks to 10. Because the groups sit in
     * separate alternatives, exactly one of them is non-null for any match.
     */
    private static final Pattern CFT_DCOUNT = Pattern.compile("(?i)(?:\\bd\\s*([0-9]|10)\\b|(?<![\\p{L}\\p{N}])دی\\s*(۱۰|10|[۰-۹0-9]))");

    /**
     * The class only holds static helpers, and this private constructor is never called, so no
     * instance is created.
     */
    private VoiceDomainMatcher() {
    }

    /**
     * Adds speech-recognition spellings of discipline terms with their corrected
     * forms, keeping any replacement that is already present.
     */
    static void addAllDisciplineTranscriptRepairs(Map<String, String> replacements) {
        // A null map is ignored rather than rejected, so the method simply does nothing in that
        // case.
        if (replacements == null) {
            return;
        }
        // Chemistry repairs are added first, and every insert in the table below uses putIfAbsent.
        // A chemistry entry for the same heard form therefore wins over this table, as does any
        // mapping the caller already put in the map.
        ChemIntelligence.addChemistryTranscriptRepairs(replacements);
        // Each row is {heard form, corrected form}, and rows are applied in order. A row whose two
        // strings are equal still occupies that key, so a later putIfAbsent for the same heard
        // form cannot replace it.
        String[][] repairs = {
                {"آنتا گونیست", "آنتاگونیست"},
                {"آگو نیست", "آگونیست"},
                {"تاکی کاردی", "تاکیکاردی"},
                {"برادی کاردی", "برادیکاردی"},
                {"هیپر تانسیون", "هیپرتانسیون"},
                {"هیپو تانسیون", "هیپوتانسیون"},
                {"همئو ستاز", "همئوستاز"},
                {"هومئو ستاز", "هومئوستاز"},
                {"نکرو ز", "نکروز"},
                {"پاتو ژنز", "پاتوژنز"},
                {"اتیو لوژی", "اتیولوژی"},
                {"اپیدمیو لوژی", "اپیدمیولوژی"},
                {"آنژیو ژنز", "آنژیوژنز"},
                {"میتو کندری", "میتوکندری"},
                {"ریبو زوم", "ریبوزوم"},
                {"کرومو زوم", "کروموزوم"},
                {"گلیکو لیز", "گلیکولیز"},
                {"فوسفر یلاسیون", "فسفریلاسیون"},
                {"فارماکو کینتیک", "فارماکوکینتیک"},
                {"فارماکو دینامیک", "فارماکودینامیک"},
                {"سیتو کروم", "سیتوکروم"},
                {"فراهمی زیستی", "فراهمی زیستی"},
                {"نورو ترنسمیتر", "نوروترنسمیتر"},
                {"کولینر ژیک", "کولینرژیک"},
                {"آدرنر ژیک", "آدرنرژیک"},
                {"دِد لاک", "ددلاک"},
                {"بک پروپا گیشن", "بک پروپاگیشن"},
                {"ترنس فورمر", "ترنسفورمر"},
                {"کامپای لر", "کامپایلر"},
                {"اسمب لر", "اسمبلر"},
                {"الگو ریتمی", "الگوریتمی"},
                {"باز گشتی", "بازگشتی"},
                {"پیچیدگی زمان", "پیچیدگی زمانی"},
                {"هش تیبل", "هش تیبل"},
                {"درخت باینری", "درخت دودویی"},
                {"مالتی ترد", "چندنخی"},
                {"پلی مورفیسم", "چندریختی"},
                {"سما فور", "سمافور"},
                {"موتکس", "میوتکس"},
                {"امپ دانس", "امپدانس"},
                {"لا پلاس", "لاپلاس"},
                {"ترانزیس تور", "ترانزیستور"},
                {"خازن ها", "خازن ها"},
                {"مقاومت مصالح", "مقاومت مصالح"},
                {"تنش برشی", "تنش برشی"},
                {"ویسکو زیته", "ویسکوزیته"},
                {"توربو لنت", "توربولنت"},
                {"لامی نار", "لامینار"},
                {"ترمودینامیکی", "ترمودینامیکی"},
                {"فید بک", "فیدبک"},
                {"میکرو کنترلر", "میکروکنترلر"},
                {"تبدیل فور یه", "تبدیل فوریه"},
                {"فا زور", "فازور"},
                {"کرشهف", "کیرشهف"},
                {"آدمی تانس", "ادمینتانس"},
                {"رزو نانس", "رزونانس"},
                {"فیلتر پایین گذر", "فیلتر پایین گذر"},
                {"ویژه مقداری", "ویژه مقداری"},
                {"فوتو الکتریک", "فوتوالکتریک"},
                {"کوانتوم ی", "کوانتومی"},
                {"انتگرال گیری", "انتگرال گیری"},
                {"دیفرانسیل ی", "دیفرانسیلی"},
                {"ماتریس ها", "ماتریس ها"},
                {"همگرا یی", "همگرایی"},
                {"واگرا یی", "واگرایی"},
                {"انحراف معیار", "انحراف معیار"},
                {"هامینتونی", "هامیلتونی"},
                {"هامیلتونین", "هامیلتونی"},
                {"شرودین گر", "شرودینگر"},
                {"کاموتاتور", "کموتاتور"},
                {"ممان انرسی", "ممان اینرسی"},
                {"لاپلاسین", "لاپلاسین"},
                {"لاگران ژین", "لاگرانژین"},
                {"دیوار ژانس", "دیوارژانس"},
                {"گرا دیان", "گرادیان"},
                {"دترمی نان", "دترمینان"},
                {"استوکیو متری", "استوکیومتری"},
                {"الکترو نگاتیویته", "الکترونگاتیویته"},
                {"تیتر اسیون", "تیتراسیون"},
                {"آنتال پی", "آنتالپی"},
                {"آنترو پی", "آنتروپی"},
                {"الاستی سیته", "الاستیسیته"},
                {"اقتصاد کلان", "اقتصاد کلان"},
                {"اقتصاد خرد", "اقتصاد خرد"},
                {"تراز نامه", "ترازنامه"},
                {"استه لاک", "استهلاک"},
                {"سود ناخالص", "سود ناخالص"},
                {"دادر سی", "دادرسی"},
                {"جرم انگاری", "جرم انگاری"},
                {"سوء نیت", "سوء نیت"},
                {"خیار فسخ", "خیار فسخ"},
                {"عدم نفوذ", "عدم نفوذ"},
                {"بطلان عقد", "بطلان عقد"},
                {"پدیدار شناسی", "پدیدارشناسی"},
                {"هرمنو تیک", "هرمنوتیک"},
        };
        // The loop only adds keys; an existing mapping for a heard form is left untouched, so
        // running it a second time adds nothing new from this table.
        for (String[] repair : repairs) {
            replacements.putIfAbsent(repair[0], repair[1]);
        }
    }

    /**
     * Prompt guidance that asks the model to turn verbally described visuals into
     * diagram specs matching the lesson's discipline.
     */
    static String voiceToVisualPromptGuidance(LessonDetails details, boolean englishOutput) {
        // The sub-profile decides which block of guidance is returned; englishOutput only chooses
        // between the English and the Persian wording of that block.
        DisciplineWriting.SubProfile profile = DisciplineWriting.subProfile(details);
        // Chemistry is tested through a helper before the switch. Whatever sub-profiles that
        // helper accepts therefore never reach the switch cases and always get the chemistry
        // engine's list of spec types.
        if (DisciplineWriting.isChemistrySubProfile(profile)) {
            // The chemistry spec type names are gathered here only for the English text; the
            // Persian text repeats the same names inline with Persian separators, so adding a type
            // means editing both places.
            String chemSpecs = "reaction_scheme, reaction_coordinate, crystal_field, orbital_diagram, energy_ladder, "
                    + "nano_evolution, mechanism_grid, titration_curve, galvanic_cell, catalytic_cycle, "
                    + "tlc_plate, chem_spectrum, or smiles";
            // Every string this method returns ends in a newline, so several guidance blocks can
            // be joined without extra separators.
            return englishOutput
                    ? "Voice-to-Visual Chemistry Trigger: Even from audio alone (without slides), whenever the professor "
                    + "verbally describes a reaction + reagents, an activation barrier/intermediate, d-orbital splitting, "
                    + "rotational/vibrational quantum energy levels (rigid rotor / harmonic oscillator), hollow "
                    + "nanostructure evolution (Kirkendall / Ostwald ripening / sacrificial template), a 3-4 synthesis "
                    + "mechanism comparison, an acid-base titration, a galvanic cell, a catalytic cycle, a TLC plate, "
                    + "or an IR/NMR/UV-Vis/XRD peak, emit the exact matching structured JSON in section.diagramSpecs "
                    + "(" + chemSpecs + ") using ONLY explicitly stated facts.\n"
                    : "تطبیق هوشمند ویس کلاس با موتور رسم شیمی: حتی وقتی فقط صدای کلاس وجود دارد، هرگاه استاد شفاهاً "
                    + "یک واکنش و شرایط آن، سد انرژی/حدواسط، شکافتگی میدان بلور (d^n و اسپین)، نردبان ترازهای انرژی کوانتومی/دورانی "
                    + "(چرخنده صلب یا نوسانگر)، تحول نانوساختارهای توخالی (کرکندال، رسیدن استوالد، قالب قربانی شونده)، مقایسه "
                    + "۳ تا ۴ مکانیسم سنتز، تیتراسیون، سلول گالوانی، چرخه کاتالیزوری، صفحه TLC، طیف IR/NMR/UV-Vis/XRD "
                    + "یا ساختار یک مولکول شناخته شده را توضیح داد، بلافاصله مشخصات دقیق آن را فقط بر پایه داده های گفته شده در "
                    + "section.diagramSpecs (با یکی از انواع reaction_scheme، reaction_coordinate، crystal_field، orbital_diagram، "
                    + "energy_ladder، nano_evolution، mechanism_grid، titration_curve، galvanic_cell، catalytic_cycle، tlc_plate، "
                    + "chem_spectrum یا smiles) ثبت کن تا اپ شکل کتاب درسی آن را با دقت علمی کامل "
                    + "رسم کند.\n";
        }
        // Each case returns directly, so there is no fall-through between groups, and stacked case
        // labels share one block. The inline object sketches, such as
        // {type:'t_account',debits,credits}, name the fields the model should emit for that type;
        // the Persian variants sometimes shorten a field list to '...'.
        switch (profile) {
            case CLINICAL_MEDICINE:
            case PHARMACOLOGY:
            case BIOLOGY_BIOCHEM:
                return englishOutput
                        ? "Voice-to-Visual Medical/Bio Trigger: Whenever the lecturer explains a disease progression, "
                        + "pathophysiology cascade, differential diagnosis tree, or drug mechanism from speech, emit "
                        + "structured diagramSpecs using {type:'clinical_cascade',title,stages:[{label,detail}],redFlag,caption}, "
                        + "{type:'diff_diagnosis',complaint,diagnoses:[{name,clue,test}],caption}, or "
                        + "{type:'drug_mechanism',title,drug,target,action,effect,indication,toxicity,caption} grounded strictly in spoken content.\n"
                        : "تطبیق هوشمند ویس کلاس با موتور رسم پزشکی و زیست: هرگاه استاد شفاهاً آبشار پاتوفیزیولوژی، درخت تشخیص افتراقی یا مکانیسم اثر دارو را شرح داد، حتماً در section.diagramSpecs از قالب {type:'clinical_cascade',title,stages:[{label,detail}],redFlag,caption}، {type:'diff_diagnosis',complaint,diagnoses:[{name,clue,test}],caption} یا {type:'drug_mechanism',title,drug,target,action,effect,indication,toxicity,caption} (فقط با مطالب گفته شده) استفاده کن.\n";
            case CS_ALGORITHMS_SYSTEMS:
                return englishOutput
                        ? "Voice-to-Visual CS Trigger: Whenever the lecturer explains a tree/heap/BST, OS/network/compiler "
                        + "state transitions, or Big-O algorithm comparison from speech, emit structured diagramSpecs using "
                        + "{type:'algo_tree',title,nodes:[{value,highlight}],complexity,caption}, "
                        + "{type:'state_machine',title,states:[{label,accepting}],transitions:[{from,to,label}],caption}, or "
                        + "{type:'complexity_compare',algorithms:[{name,bigO}],caption}.\n"
                        : "تطبیق هوشمند ویس کلاس با موتور رسم کامپیوتر: هرگاه استاد شفاهاً درخت/هیپ/ساختمان داده، ماشین حالت سیستم عامل/شبکه/اتوماتا یا مقایسه پیچیدگی Big-O الگوریتم ها را توضیح داد، در section.diagramSpecs از قالب {type:'algo_tree',title,nodes,complexity,caption}، {type:'state_machine',title,states,transitions,caption} یا {type:'complexity_compare',algorithms:[{name,bigO}],caption} استفاده کن.\n";
            case ELECTRICAL_ELECTRONICS:
                return englishOutput
                        ? "Voice-to-Visual Electrical Engineering Trigger: Whenever the lecturer describes an RLC/RC/diode "
                        + "circuit, a feedback control loop, or a Bode frequency response / cutoff frequency, emit "
                        + "structured diagramSpecs using {type:'circuit_diagram',title,source,ac,components:[{kind:'R|L|C|D',label}],equation,caption}, "
                        + "{type:'bode_plot',filter:'lowpass|highpass',order:1|2,wc,caption}, or "
                        + "{type:'control_block',input,controller,plant,feedback,feedbackSign,output,transferFunction,caption}.\n"
                        : "تطبیق هوشمند ویس کلاس با موتور رسم مهندسی برق: هرگاه استاد شفاهاً مدار RLC/RC/دیود، نمودار بود و فرکانس قطع یا حلقه کنترل فیدبک را شرح داد، در section.diagramSpecs از قالب {type:'circuit_diagram',title,source,ac,components,equation,caption}، {type:'bode_plot',filter,order,wc,caption} یا {type:'control_block',...} استفاده کن.\n";
            case MECHANICAL_CIVIL_MATERIALS:
                return englishOutput
                        ? "Voice-to-Visual Mechanical/Civil Trigger: Whenever the lecturer describes forces acting on a "
                        + "body (FBD), a loaded beam with shear force (SFD) and bending moment (BMD), or a feedback control "
                        + "loop, emit structured diagramSpecs using {type:'free_body',body,forces:[{label,dir}],caption} or "
                        + "{type:'beam_diagram',title,loadType:'point|udl',loadLabel,lengthLabel,vMax,mMax,caption}.\n"
                        : "تطبیق هوشمند ویس کلاس با موتور رسم مکانیک و عمران: هرگاه استاد شفاهاً دیاگرام جسم آزاد (FBD) یا تیر تحت بارگذاری همراه با نمودار برش و لنگر خمشی (SFD/BMD) را شرح داد، در section.diagramSpecs از قالب {type:'free_body',body,forces,caption} یا {type:'beam_diagram',title,loadType:'point|udl',loadLabel,vMax,mMax,caption} استفاده کن.\n";
            case ACCOUNTING_FINANCE:
                return englishOutput
                        ? "Voice-to-Visual Accounting Trigger: Whenever the lecturer records journal entries or explains a "
                        + "T-Account ledger (Debit vs Credit), emit structured diagramSpecs using "
                        + "{type:'t_account',title,debits:[{label,amount}],credits:[{label,amount}],caption} (auto balance audit).\n"
                        : "تطبیق هوشمند ویس کلاس با موتور رسم حسابداری و مالی: هرگاه استاد شفاهاً ثبت سند حسابداری یا دفتر کل (حساب T بدهکار و بستانکار) را توضیح داد، در section.diagramSpecs از قالب {type:'t_account',title,debits:[{label,amount}],credits:[{label,amount}],caption} با ترازسنجی خودکار استفاده کن.\n";
            case ECONOMICS:
            case MANAGEMENT_MARKETING:
                return englishOutput
                        ? "Voice-to-Visual Economics/Management Trigger: Whenever the lecturer explains a "
                        + "Supply-Demand / IS-LM / AD-AS curve shift or a 2x2 strategic matrix (SWOT/BCG/Ansoff), emit "
                        + "structured diagramSpecs using {type:'econ_shift',xLabel,yLabel,demandLabel,supplyLabel,shift:'demand_right|demand_left|supply_right|supply_left',outcome,caption} or "
                        + "{type:'matrix_2x2',title,quadrants:[{title,body}],caption}.\n"
                        : "تطبیق هوشمند ویس کلاس با موتور رسم اقتصاد و مدیریت: هرگاه استاد شفاهاً انتقال منحنی عرضه و تقاضا/IS-LM/AD-AS یا یک ماتریس استراتژیک ۲×۲ (مثل SWOT یا BCG) را توضیح داد، در section.diagramSpecs از قالب {type:'econ_shift',xLabel,yLabel,demandLabel,supplyLabel,shift,outcome,caption} یا {type:'matrix_2x2',title,quadrants:[{title,body}],caption} استفاده کن.\n";
            case LAW_FIQH:
                return englishOutput
                        ? "Voice-to-Visual Law Trigger: Whenever the lecturer analyzes a statute/legal rule with constituent "
                        + "elements, exceptions, and legal effect, emit structured diagramSpecs using "
                        + "{type:'legal_irac',issue,rule,elements,exceptions,effect,caption}.\n"
                        : "تطبیق هوشمند ویس کلاس با موتور رسم حقوق و فقه: هرگاه استاد شفاهاً یک ماده قانونی یا قاعده فقهی را همراه با ارکان، استثنائات و ضمانت اجرا/اثر حقوقی تحلیل کرد، در section.diagramSpecs از قالب {type:'legal_irac',issue,rule,elements,exceptions,effect,caption} استفاده کن.\n";
            case PHYSICS_QUANTUM:
            case MATHEMATICS_STATS:
                // The normal_dist sketch shows z:1.96, the same value enrichSectionFromVoiceCues
                // uses when it builds a normal_dist spec itself.
                return englishOutput
                        ? "Voice-to-Visual Physics/Math/Stats Trigger: Whenever the lecturer teaches probability trees, "
                        + "normal distribution / confidence intervals / hypothesis rejection tails, definite integral area "
                        + "under a curve, or quantum potential wells, emit structured diagramSpecs using "
                        + "{type:'prob_tree',root,branches:[{label,prob,outcome}],caption}, "
                        + "{type:'normal_dist',title,shade:'center|two_tail|right|left',z:1.96,shadeLabel,caption}, "
                        + "{type:'function_plot',mode:'integral',fn:'x^2|sin|exp|sqrt',a,b,fnLabel,caption}, or "
                        + "{type:'quantum_well',title,levels:3,caption}.\n"
                        : "تطبیق هوشمند ویس کلاس با موتور رسم فیزیک، ریاضی و آمار: هرگاه استاد شفاهاً درخت احتمال، توزیع نرمال و ناحیه بحرانی آزمون فرض، مساحت زیر نمودار انتگرال معین یا چاه پتانسیل کوانتومی را تدریس کرد، در section.diagramSpecs از قالب {type:'prob_tree',...}، {type:'normal_dist',title,shade,z,shadeLabel,caption}، {type:'function_plot',mode:'integral',fn,a,b,fnLabel,caption} یا {type:'quantum_well',title,levels:3,caption} استفاده کن.\n";
            case HISTORY_PHILOSOPHY_LIT_ART:
            case PSYCHOLOGY_SOCIAL_EDUCATION:
                return englishOutput
                        ? "Voice-to-Visual Humanities/Psych Trigger: Whenever the lecturer traces chronological historical "
                        + "eras, philosophical/literary/psychological schools, or competing frameworks, emit structured "
                        + "diagramSpecs using {type:'concept_timeline',title,events:[{date,title,detail}],caption} or "
                        + "{type:'matrix_2x2',title,quadrants:[{title,body}],caption}.\n"
                        : "تطبیق هوشمند ویس کلاس با موتور رسم علوم انسانی و روانشناسی: هرگاه استاد شفاهاً سیر تاریخی دوره ها، تحول مکاتب فلسفی/ادبی/روانشناسی یا ماتریس مقایسه دیدگاه ها را توضیح داد، در section.diagramSpecs از قالب {type:'concept_timeline',title,events:[{date,title,detail}],caption} یا {type:'matrix_2x2',...} استفاده کن.\n";
            // Any sub-profile not listed above lands here. The English text points at SVG in
            // section.diagrams or a short list of generic spec types, while the Persian text asks
            // only for a vector diagram and names no spec types.
            default:
                return englishOutput
                        ? "Voice-to-Visual Trigger: Whenever the lecturer verbally explains a multi-step flow, cause-effect "
                        + "cascade, comparison, or decision framework, emit a clean conceptual SVG in section.diagrams "
                        + "or a matching diagramSpec (pipeline, compare_panels, timeline, matrix_2x2, prob_tree) strictly within spoken facts.\n"
                        : "تطبیق هوشمند ویس با شکل آموزشی: هرگاه استاد شفاهاً یک روند چندمرحله ای، مقایسه، خط زمانی یا چارچوب تصمیم گیری را توضیح داد، حتماً دیاگرام برداری متناسب آن را فقط بر پایه مطالب گفته شده بساز.\n";
        }
    }

    /**
     * Adds a cited law article to the section keywords and, when the section has no
     * diagrams yet, auto-attaches one engine diagram if the notes strongly imply a
     * known chemistry, economics, physics, engineering or statistics visual.
     */
    static void enrichSectionFromVoiceCues(JSONObject section, boolean englishOutput) throws JSONException {
        // A null section, or one whose notes are missing or empty, is returned untouched. The
        // law-keyword step below therefore also needs at least one note.
        if (section == null) {
            return;
        }
        JSONArray notes = section.optJSONArray("notes");
        if (notes == null || notes.length() == 0) {
            return;
        }
        // The trimmed title starts the corpus and is also appended verbatim after the separator in
        // every caption, so an empty title leaves captions ending in the separator.
        String title = section.optString("title", "").trim();
        StringBuilder corpus = new StringBuilder(title);
        // Entries of notes that are not objects are skipped. Each note adds its text field, or an
        // empty string if that field is absent, after one space. Example: title "Acids" with notes
        // [{text:"pH"}, "x"] gives the corpus "Acids pH".
        for (int i = 0; i < notes.length(); i++) {
            JSONObject note = notes.optJSONObject(i);
            if (note != null) {
                corpus.append(' ').append(note.optString("text", ""));
            }
        }
        // Zero-width non-joiners become plain spaces, so a note that joins word parts with one
        // still matches cues written with an ordinary space.
        String blob = corpus.toString().replace("\u200C", " ");
        // Every contains check below uses this folded text, while the two regexes use blob. A new
        // cue literal therefore has to be written in the form LessonArchive.fold produces.
        String folded = LessonArchive.fold(blob);

        Matcher law = LAW_ARTICLE.matcher(blob);
        // Only the first citation found is used; later articles in the same section never become
        // keywords.
        if (law.find()) {
            JSONArray keywords = section.optJSONArray("keywords");
            // A missing keywords array is created and attached before the duplicate and size
            // checks, so any section that cites an article ends up with a keywords array.
            if (keywords == null) {
                keywords = new JSONArray();
                section.put("keywords", keywords);
            }
            // The trimmed whole-citation group is the keyword. Two citations that differ only in
            // the optional trailing words are stored as different keywords.
            String cue = law.group(1).trim();
            boolean dup = false;
            // Uses exact string comparison against each existing keyword. The loop keeps scanning
            // after a hit, which does not change the result.
            for (int i = 0; i < keywords.length(); i++) {
                if (cue.equals(keywords.optString(i))) {
                    dup = true;
                }
            }
            // The cue is appended only if it is new and only while the array holds fewer than 7
            // entries. An array that already has 7 keywords stays at 7, and the article is
            // dropped.
            if (!dup && keywords.length() < 7) {
                keywords.put(cue);
            }
        }

        JSONArray existingDiagrams = section.optJSONArray("diagrams");
        // Auto-attach is skipped whenever the section already has at least one diagram, so no
        // existing diagram is ever replaced; the keyword step above has still run. Calling this
        // method twice on a section therefore attaches at most one diagram.
        if (existingDiagrams != null && existingDiagrams.length() > 0) {
            return;
        }

        // The checks from here down form a priority order. The first cue whose render yields a
        // non-empty SVG attaches and returns, and a cue that matches but renders empty falls
        // through to the next check. Crystal field is checked first.
        if (folded.contains("میدان بلور") || folded.contains("شکافتگی") || folded.contains("crystal field")
                || folded.contains("cfse")) {
            // Despite its name, oct accepts any geometry word: the Persian words for octahedral,
            // tetrahedral and square planar, and the English octahedral and tetrahedral. Without
            // one of them, and without a d-count, no crystal-field diagram is tried.
            boolean oct = folded.contains("هشت وجهی") || folded.contains("اکتاهدرال") || folded.contains("چهاروجهی")
                    || folded.contains("مربعی مسطح") || folded.contains("octahedral") || folded.contains("tetrahedral");
            // The d-count is read from blob rather than folded so the regex sees the original
            // digits and letter. The first match decides, and whichever alternative matched
            // supplies the digits.
            Matcher m = CFT_DCOUNT.matcher(blob);
            if (oct && m.find()) {
                String dRaw = m.group(1) != null ? m.group(1) : m.group(2);
                // A failed parse gives -1, which the range check rejects. The pattern already
                // limits the digits to 0–10, so in practice this check only filters the failure
                // value. Example: "d8" gives group 1 "8", dCount 8, and the diagram is accepted.
                int dCount = parsePersianOrAsciiInt(dRaw);
                if (dCount >= 0 && dCount <= 10) {
                    // Geometry defaults to octahedral. Tetrahedral is checked before square
                    // planar, so text that mentions both draws tetrahedral. Notes naming
                    // octahedral and square planar give square_planar, since octahedral is only
                    // the fallback.
                    String geometry = "octahedral";
                    if (folded.contains("چهاروجهی") || folded.contains("tetrahedral")) {
                        geometry = "tetrahedral";
                    } else if (folded.contains("مربعی مسطح") || folded.contains("square planar")) {
                        geometry = "square_planar";
                    }
                    // Spin is high unless a low-spin or strong-field cue appears anywhere in the
                    // section, whatever the d-count.
                    boolean lowSpin = folded.contains("اسپین پایین") || folded.contains("میدان قوی")
                            || folded.contains("low-spin") || folded.contains("low spin");
                    // The spec goes through ChemDiagramEngine and then SvgSanitizer, and only the
                    // sanitized string is attached.
                    String svg = SvgSanitizer.sanitize(ChemDiagramEngine.render(new JSONObject()
                            .put("type", "crystal_field")
                            .put("geometry", geometry)
                            .put("dCount", dCount)
                            .put("spin", lowSpin ? "low" : "high")));
                    // An empty string means nothing usable came back from rendering and
                    // sanitizing. In that case no diagram is attached here and the later cues are
                    // still tried.
                    if (!svg.isEmpty()) {
                        String caption = englishOutput ? "Crystal Field Splitting · " + title
                                : "شکافتگی میدان بلور · " + title;
                        // qualitative is false here and for the rotor ladder, the two diagrams
                        // built from values (a d-count read from the notes, and fixed level
                        // energies); every other auto diagram passes true.
                        attachAutoDiagram(section, caption, svg, false);
                        return;
                    }
                }
            }
        }

        // Requires both a rigid-rotor name and a level, degeneracy, rotational-constant or "2b"
        // cue. A passing mention of a rigid rotor alone draws nothing.
        boolean rigidRotor = (folded.contains("چرخنده صلب") || folded.contains("روتور صلب") || folded.contains("rigid rotor"))
                && (folded.contains("تراز") || folded.contains("تبهگنی") || folded.contains("ثابت دورانی") || folded.contains("2b"));
        if (rigidRotor) {
            // The ladder is fixed rather than read from the notes. Energies follow B·l(l+1) in
            // units of B, so l = 0..3 give 0, 2, 6 and 12, and degeneracy 2l+1 gives 1, 3, 5 and
            // 7. Transitions join neighbouring levels by index with ΔE = 2B(l+1); for example,
            // E(2) − E(1) = 6B − 2B = 4B.
            String svg = SvgSanitizer.sanitize(ChemDiagramEngine.render(new JSONObject()
                    .put("type", "energy_ladder")
                    .put("title", englishOutput
                            ? "Rigid Rotor Rotational Energy Levels (E_l = B·l(l+1))"
                            : "ترازهای انرژی چرخنده صلب (E_l = B·l(l+1))")
                    .put("levels", new JSONArray()
                            .put(new JSONObject().put("label", "l = 0").put("energy", 0)
                                    .put("value", "0").put("degeneracy", "g = 1"))
                            .put(new JSONObject().put("label", "l = 1").put("energy", 2)
                                    .put("value", "2B").put("degeneracy", "g = 3"))
                            .put(new JSONObject().put("label", "l = 2").put("energy", 6)
                                    .put("value", "6B").put("degeneracy", "g = 5"))
                            .put(new JSONObject().put("label", "l = 3").put("energy", 12)
                                    .put("value", "12B").put("degeneracy", "g = 7")))
                    .put("transitions", new JSONArray()
                            .put(new JSONObject().put("from", 0).put("to", 1).put("label", "ΔE = 2B"))
                            .put(new JSONObject().put("from", 1).put("to", 2).put("label", "ΔE = 4B"))
                            .put(new JSONObject().put("from", 2).put("to", 3).put("label", "ΔE = 6B")))));
            if (!svg.isEmpty()) {
                String caption = englishOutput ? "Rotational Energy Ladder & Degeneracy · " + title
                        : "ترازهای انرژی دورانی و تبهگنی · " + title;
                attachAutoDiagram(section, caption, svg, false);
                return;
            }
        }

        // Two Persian spellings and the English name are accepted. This check runs before Ostwald,
        // so a section naming both effects gets only the Kirkendall schematic. The three stages
        // are fixed, and their style and arrows values are keys passed to the nano_evolution
        // renderer.
        if (folded.contains("کرکندال") || folded.contains("کرکدال") || folded.contains("kirkendall")) {
            String svg = SvgSanitizer.sanitize(ChemDiagramEngine.render(new JSONObject()
                    .put("type", "nano_evolution")
                    .put("title", englishOutput
                            ? "Kirkendall Hollow Nanostructure Evolution"
                            : "مکانیسم تشکیل نانوساختار توخالی به روش اثر کرکندال")
                    .put("stages", new JSONArray()
                            .put(new JSONObject().put("title", englishOutput ? "1. Core + Shell" : "۱. هسته فلزی + لایه بیرونی")
                                    .put("subtitle", englishOutput ? "Initial interface" : "مرز اولیه واکنش")
                                    .put("style", "solid").put("arrows", "none"))
                            .put(new JSONObject().put("title", englishOutput ? "2. Asymmetric Diffusion" : "۲. نفوذ نامتقارن")
                                    .put("subtitle", "D(out) > D(in)")
                                    .put("style", "core_shell").put("arrows", "both"))
                            .put(new JSONObject().put("title", englishOutput ? "3. Hollow Void" : "۳. پوسته توخالی")
                                    .put("subtitle", englishOutput ? "Vacancy coalescence" : "تجمع جای خالی در مرکز")
                                    .put("style", "hollow").put("arrows", "none")))));
            if (!svg.isEmpty()) {
                String caption = englishOutput ? "Kirkendall Effect Schematic · " + title
                        : "طرحواره اثر کرکندال · " + title;
                attachAutoDiagram(section, caption, svg, true);
                return;
            }
        }

        // Uses the same three-stage nano_evolution layout as Kirkendall, but starts from an
        // amorphous stage and uses outward arrows in the middle stage.
        if (folded.contains("استوالد") || folded.contains("ostwald ripening") || folded.contains("ostwald")) {
            String svg = SvgSanitizer.sanitize(ChemDiagramEngine.render(new JSONObject()
                    .put("type", "nano_evolution")
                    .put("title", englishOutput
                            ? "Ostwald Ripening Inside-Out Evacuation"
                            : "مکانیسم رسیدن استوالد (تخلیه از درون به بیرون)")
                    .put("stages", new JSONArray()
                            .put(new JSONObject().put("title", englishOutput ? "1. Amorphous Sphere" : "۱. کره آمورف اولیه")
                                    .put("subtitle", englishOutput ? "High core energy" : "هسته ناپایدار")
                                    .put("style", "amorphous").put("arrows", "none"))
                            .put(new JSONObject().put("title", englishOutput ? "2. Shell Crystallization" : "۲. تبلور لایه بیرونی")
                                    .put("subtitle", englishOutput ? "Outward transport" : "انحلال و بازنشینی")
                                    .put("style", "core_shell").put("arrows", "outward"))
                            .put(new JSONObject().put("title", englishOutput ? "3. Hollow Sphere" : "۳. نانوساختار توخالی")
                                    .put("subtitle", englishOutput ? "Crystalline shell" : "پوسته بلوری پایدار")
                                    .put("style", "hollow").put("arrows", "none")))));
            if (!svg.isEmpty()) {
                String caption = englishOutput ? "Ostwald Ripening Schematic · " + title
                        : "طرحواره رسیدن استوالد · " + title;
                attachAutoDiagram(section, caption, svg, true);
                return;
            }
        }

        // Both curves must be named in the same language; an English supply alongside a Persian
        // demand does not count.
        boolean supplyShift = (folded.contains("عرضه") && folded.contains("تقاضا"))
                || (folded.contains("supply") && folded.contains("demand"));
        // econShift stays null unless one of the Persian shift phrases appears. Branches are tried
        // in the order demand right, demand left, supply right, supply left, and the first hit
        // wins. An English-only section that names supply and demand therefore draws nothing here.
        String econShift = null;
        if (supplyShift) {
            if (folded.contains("انتقال منحنی تقاضا به راست") || folded.contains("افزایش تقاضا")) {
                econShift = "demand_right";
            } else if (folded.contains("انتقال منحنی تقاضا به چپ") || folded.contains("کاهش تقاضا")) {
                econShift = "demand_left";
            } else if (folded.contains("انتقال منحنی عرضه به راست") || folded.contains("افزایش عرضه")) {
                econShift = "supply_right";
            } else if (folded.contains("انتقال منحنی عرضه به چپ") || folded.contains("کاهش عرضه")) {
                econShift = "supply_left";
            }
        }
        if (econShift != null) {
            // Only type and shift are set; no axis labels, curve labels or outcome text from the
            // notes are passed to the renderer.
            String svg = SvgSanitizer.sanitize(UniversalDiagramEngine.render(new JSONObject()
                    .put("type", "econ_shift")
                    .put("shift", econShift)));
            if (!svg.isEmpty()) {
                String caption = englishOutput ? "Equilibrium Shift · " + title
                        : "انتقال تعادل عرضه و تقاضا · " + title;
                attachAutoDiagram(section, caption, svg, true);
                return;
            }
        }

        // Covers the infinite well and the particle-in-a-box cue; the well is always requested
        // with 3 levels, whatever the notes say.
        if (folded.contains("چاه پتانسیل بی نهایت") || folded.contains("ذره در جعبه")
                || folded.contains("infinite potential well")) {
            String svg = SvgSanitizer.sanitize(UniversalDiagramEngine.render(new JSONObject()
                    .put("type", "quantum_well")
                    .put("levels", 3)));
            if (!svg.isEmpty()) {
                String caption = englishOutput ? "Quantum Potential Well · " + title
                        : "چاه پتانسیل کوانتومی و توابع موج · " + title;
                attachAutoDiagram(section, caption, svg, true);
                return;
            }
        }

        // The spec carries a title, a source label, ac set to true and the series impedance
        // formula Z = sqrt(R^2 + (wL − 1/(wC))^2), but no components list.
        if (folded.contains("مدار rlc") || folded.contains("مدار سری rlc") || folded.contains("rlc circuit")) {
            String svg = SvgSanitizer.sanitize(UniversalDiagramEngine.render(new JSONObject()
                    .put("type", "circuit_diagram")
                    .put("title", englishOutput ? "Series RLC Circuit Schematic" : "مدار سری RLC و امپدانس")
                    .put("source", "V(t)")
                    .put("ac", true)
                    .put("equation", "Z = sqrt(R^2 + (wL - 1/(wC))^2)")));
            if (!svg.isEmpty()) {
                String caption = englishOutput ? "RLC Circuit · " + title
                        : "طرحواره مدار سری RLC · " + title;
                attachAutoDiagram(section, caption, svg, true);
                return;
            }
        }

        if (folded.contains("نمودار بود") || folded.contains("بده پلات") || folded.contains("bode plot")) {
            // The filter defaults to low-pass, and only a high-pass cue switches it. Order is
            // always 1, and the cutoff is the symbolic ω_c.
            boolean highPass = folded.contains("بالاگذر") || folded.contains("high-pass") || folded.contains("highpass");
            String svg = SvgSanitizer.sanitize(UniversalDiagramEngine.render(new JSONObject()
                    .put("type", "bode_plot")
                    .put("filter", highPass ? "highpass" : "lowpass")
                    .put("order", 1)
                    .put("wc", "ω_c")));
            if (!svg.isEmpty()) {
                String caption = englishOutput ? "Bode Magnitude Plot · " + title
                        : "نمودار پاسخ فرکانسی بود · " + title;
                attachAutoDiagram(section, caption, svg, true);
                return;
            }
        }

        if (folded.contains("تیر دو سر ساده") || folded.contains("نمودار برش و لنگر")
                || folded.contains("shear and bending moment")) {
            // The load type is a point load unless a distributed-load cue appears. No lengths,
            // load labels or peak values are passed.
            boolean udl = folded.contains("بار گسترده") || folded.contains("توزیع شده")
                    || folded.contains("uniformly distributed");
            String svg = SvgSanitizer.sanitize(UniversalDiagramEngine.render(new JSONObject()
                    .put("type", "beam_diagram")
                    .put("loadType", udl ? "udl" : "point")));
            if (!svg.isEmpty()) {
                String caption = englishOutput ? "Shear & Bending Moment Diagram · " + title
                        : "نمودار برش و لنگر خمشی تیر · " + title;
                attachAutoDiagram(section, caption, svg, true);
                return;
            }
        }

        if (folded.contains("توزیع نرمال") || folded.contains("منحنی زنگوله") || folded.contains("normal distribution")) {
            // Shading is two-tailed when a two-tail or critical-region cue appears, and centered
            // otherwise; z is fixed at 1.96.
            boolean twoTail = folded.contains("دو دامنه") || folded.contains("ناحیه بحرانی") || folded.contains("two-tail");
            String svg = SvgSanitizer.sanitize(UniversalDiagramEngine.render(new JSONObject()
                    .put("type", "normal_dist")
                    .put("shade", twoTail ? "two_tail" : "center")
                    .put("z", 1.96)));
            if (!svg.isEmpty()) {
                String caption = englishOutput ? "Normal Distribution · " + title
                        : "منحنی توزیع نرمال استاندارد · " + title;
                // This is the last check, so no return follows. If its SVG is empty, the method
                // ends with the section unchanged apart from any keyword added earlier.
                attachAutoDiagram(section, caption, svg, true);
            }
        }
    }

    private static void attachAutoDiagram(JSONObject section, String caption, String svg, boolean qualitative)
            throws JSONException {
        JSONArray diagrams = new JSONArray();
        diagrams.put(new JSONObject()
                .put("caption", caption)
                .put("svg", svg)
                .put("qualitative", qualitative)
                .put("autoGenerated", true));
        section.put("diagrams", diagrams);
    }

    /**
     * Converts a digit token to an int, returning -1 for null, empty or digit-free input. Persian
     * digits (U+06F0–U+06F9) and Arabic-Indic digits (U+0660–U+0669) are mapped to ASCII by their
     * offset from the block's zero, and all other characters are dropped. For example, "۱۰"
     * becomes "10" and then 10, and "d7" would become "7".
     */
    private static int parsePersianOrAsciiInt(String token) {
        if (token == null || token.isEmpty()) {
            return -1;
        }
        StringBuilder normalized = new StringBuilder();
        for (int i = 0; i < token.length(); i++) {
            char ch = token.charAt(i);
            if (ch >= '۰' && ch <= '۹') {
                normalized.append((char) ('0' + (ch - '۰')));
            } else if (ch >= '٠' && ch <= '٩') {
                normalized.append((char) ('0' + (ch - '٠')));
            } else if (ch >= '0' && ch <= '9') {
                normalized.append(ch);
            }
        }
        // parseInt throws on an empty normalized string or a digit run too long for an int. Both
        // cases are reported as -1, which the caller's range check rejects.
        try {
            return Integer.parseInt(normalized.toString());
        } catch (Exception ignored) {
            return -1;
        }
    }
}
