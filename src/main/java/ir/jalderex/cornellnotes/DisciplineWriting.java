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
}
