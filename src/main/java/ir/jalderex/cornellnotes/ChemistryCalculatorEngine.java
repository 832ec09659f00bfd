/*
 * Holds the fixed reference data a chemistry calculator works from: physical constants, one
 * ElementInfo record per element for Z 1 to 118, and a table of charged polyatomic ions written
 * without a caret. Everything is static and is filled once during class initialization. Static
 * initializers run in textual order, so the element block runs before the ion block. Element
 * records have only final fields, so once built they never change.
 */
package ir.jalderex.cornellnotes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Package-private and final, so only code in this package reads these tables, and no subclass can
 * replace the data.
 */
final class ChemistryCalculatorEngine {

    /**
     * Exact value in particles per mole; multiplying it by E_CHARGE gives 6.02214076E23 ×
     * 1.602176634E-19 ≈ 96485.33212, which matches F_CONST.
     */
    static final double N_AVOGADRO = 6.02214076E23;
    /**
     * Gas constant in J/(mol·K); R_J / R_ATM = 8.314462618 / 0.082057366 ≈ 101.325, the joules in
     * one litre-atmosphere, so both fields are the same constant in different units.
     */
    static final double R_J = 8.314462618;
    /**
     * Gas constant in L·atm/(mol·K), so PV = nRT with litres and atmospheres needs no conversion:
     * 1 mol at 273.15 K in 22.414 L gives P ≈ 0.082057 × 273.15 / 22.414 ≈ 1.000 atm.
     */
    static final double R_ATM = 0.082057366;
    /**
     * Speed of light in m/s; with H_PLANCK a photon of wavelength λ has energy hc/λ, so 500 nm
     * gives 1.9864E-25 / 5E-7 ≈ 3.97E-19 J.
     */
    static final double C_LIGHT = 2.99792458E8;
    static final double H_PLANCK = 6.62607015E-34;
    /**
     * Elementary charge in coulombs; dividing an energy in joules by it gives electronvolts, so
     * 3.97E-19 J ≈ 2.48 eV.
     */
    static final double E_CHARGE = 1.602176634E-19;
    /**
     * Faraday constant in C/mol, the charge carried by one mole of electrons.
     */
    static final double F_CONST = 96485.33212;
    /**
     * Ion product of water valid only at 25 °C; −log10(1e-14) = 14 is the pH + pOH sum at that
     * temperature, and other temperatures need a different value.
     */
    static final double KW_25C = 1e-14;

    // ─── Element data ───────────────────────────────────────────────────────

    static final class ElementInfo {
        /**
         * Receives the first constructor argument; the table passes 1 to 118 in order.
         */
        final int z;
        final String symbol, en, fa;
        /**
         * mass is the standard atomic weight in g/mol; elements without a stable isotope get a
         * whole number such as 98.000 for Tc. eneg is on the Pauling scale, and 0.00 is stored
         * where no value is given (He, Ne, Ar and Z 104 to 118), so a zero is not a measured
         * value.
         */
        final double mass, eneg;
        /**
         * Free text rather than a parsed list: entries are either comma-separated signed values
         * like "+1, -1" or a range like "-4..+4", so code reading it must handle both forms.
         */
        final String oxStates;
        /**
         * Arguments are stored as given with no checks; a null symbol or a duplicate Z is accepted
         * here.
         */
        ElementInfo(int z, String sym, String en, String fa, double m, double x, String ox) {
            this.z = z; this.symbol = sym; this.en = en; this.fa = fa;
            this.mass = m; this.eneg = x; this.oxStates = ox;
        }
    }

    /**
     * LinkedHashMap iterates in insertion order rather than hash order. Keys are case-sensitive
     * strings, so "Co" and "CO" are different keys.
     */
    private static final Map<String, ElementInfo> BY_SYMBOL = new LinkedHashMap<>();
    /**
     * Index order follows insertion order, which is not the same as mass order.
     */
    private static final List<ElementInfo> ALL_ELEMENTS = new ArrayList<>();

    static {
        // Calls run in increasing Z, so a collection that appends in call order ends up ordered by
        // atomic number.
        addEl(1,"H","Hydrogen","هیدروژن",1.008,2.20,"+1, -1");
        addEl(2,"He","Helium","هلیم",4.0026,0.00,"0");
        addEl(3,"Li","Lithium","لیتیوم",6.94,0.98,"+1");
        addEl(4,"Be","Beryllium","بریلیم",9.0122,1.57,"+2");
        addEl(5,"B","Boron","بور",10.81,2.04,"+3");
        addEl(6,"C","Carbon","کربن",12.011,2.55,"-4..+4");
        addEl(7,"N","Nitrogen","نیتروژن",14.007,3.04,"-3..+5");
        addEl(8,"O","Oxygen","اکسیژن",15.999,3.44,"-2, -1");
        addEl(9,"F","Fluorine","فلوئور",18.998,3.98,"-1");
        addEl(10,"Ne","Neon","نئون",20.18,0.00,"0");
        addEl(11,"Na","Sodium","سدیم",22.99,0.93,"+1");
        addEl(12,"Mg","Magnesium","منیزیم",24.305,1.31,"+2");
        addEl(13,"Al","Aluminum","آلومینیوم",26.982,1.61,"+3");
        addEl(14,"Si","Silicon","سیلیسیم",28.085,1.90,"+4, -4");
        addEl(15,"P","Phosphorus","فسفر",30.974,2.19,"-3, +3, +5");
        addEl(16,"S","Sulfur","گوگرد",32.06,2.58,"-2, +4, +6");
        addEl(17,"Cl","Chlorine","کلر",35.45,3.16,"-1, +1, +3, +5, +7");
        addEl(18,"Ar","Argon","آرگون",39.948,0.00,"0");
        addEl(19,"K","Potassium","پتاسیم",39.098,0.82,"+1");
        addEl(20,"Ca","Calcium","کلسیم",40.078,1.00,"+2");
        addEl(21,"Sc","Scandium","اسکاندیم",44.956,1.36,"+3");
        addEl(22,"Ti","Titanium","تیتانیوم",47.867,1.54,"+2, +3, +4");
        addEl(23,"V","Vanadium","وانادیم",50.942,1.63,"+2, +3, +4, +5");
        addEl(24,"Cr","Chromium","کروم",51.996,1.66,"+2, +3, +6");
        addEl(25,"Mn","Manganese","منگنز",54.938,1.55,"+2, +4, +7");
        addEl(26,"Fe","Iron","آهن",55.845,1.83,"+2, +3");
        addEl(27,"Co","Cobalt","کبالت",58.933,1.88,"+2, +3");
        addEl(28,"Ni","Nickel","نیکل",58.693,1.91,"+2, +3");
        addEl(29,"Cu","Copper","مس",63.546,1.90,"+1, +2");
        addEl(30,"Zn","Zinc","روی",65.38,1.65,"+2");
        addEl(31,"Ga","Gallium","گالیم",69.723,1.81,"+3");
        addEl(32,"Ge","Germanium","ژرمانیم",72.630,2.01,"+2, +4");
        addEl(33,"As","Arsenic","آرسنیک",74.922,2.18,"-3, +3, +5");
        addEl(34,"Se","Selenium","سلنیم",78.971,2.55,"-2, +4, +6");
        addEl(35,"Br","Bromine","برم",79.904,2.96,"-1, +1, +5");
        addEl(36,"Kr","Krypton","کریپتون",83.798,3.00,"0, +2");
        addEl(37,"Rb","Rubidium","روبیدیم",85.468,0.82,"+1");
        addEl(38,"Sr","Strontium","استرانسیم",87.620,0.95,"+2");
        addEl(39,"Y","Yttrium","ایتریم",88.906,1.22,"+3");
        addEl(40,"Zr","Zirconium","زیرکونیوم",91.224,1.33,"+4");
        addEl(41,"Nb","Niobium","نیوبیم",92.906,1.60,"+5");
        addEl(42,"Mo","Molybdenum","مولیبدن",95.950,2.16,"+4, +6");
        addEl(43,"Tc","Technetium","تکنسیم",98.000,1.90,"+4, +7");
        addEl(44,"Ru","Ruthenium","روتنیم",101.070,2.20,"+3, +4, +8");
        addEl(45,"Rh","Rhodium","رودیم",102.910,2.28,"+1, +3");
        addEl(46,"Pd","Palladium","پالادیم",106.420,2.20,"0, +2, +4");
        addEl(47,"Ag","Silver","نقره",107.87,1.93,"+1");
        addEl(48,"Cd","Cadmium","کادمیم",112.410,1.69,"+2");
        addEl(49,"In","Indium","ایندیم",114.82,1.78,"+3");
        addEl(50,"Sn","Tin","قلع",118.710,1.96,"+2, +4");
        addEl(51,"Sb","Antimony","آنتیموان",121.760,2.05,"-3, +3, +5");
        addEl(52,"Te","Tellurium","تلوریم",127.600,2.10,"-2, +4, +6");
        // Iodine (Z 53) is lighter than tellurium (Z 52), 126.9 against 127.6, so sorting by mass
        // would not reproduce Z order; the same happens for Th/Pa and U/Np.
        addEl(53,"I","Iodine","ید",126.9,2.66,"-1, +1, +5, +7");
        addEl(54,"Xe","Xenon","زنون",131.29,2.60,"0, +2, +4, +6");
        addEl(55,"Cs","Cesium","سزیم",132.91,0.79,"+1");
        addEl(56,"Ba","Barium","باریم",137.33,0.89,"+2");
        addEl(57,"La","Lanthanum","لانتان",138.91,1.10,"+3");
        addEl(58,"Ce","Cerium","سریم",140.12,1.12,"+3, +4");
        addEl(59,"Pr","Praseodymium","پرازئودیمیم",140.91,1.13,"+3");
        addEl(60,"Nd","Neodymium","نئودیمیم",144.24,1.14,"+3");
        addEl(61,"Pm","Promethium","پرومتیم",145.000,1.13,"+3");
        addEl(62,"Sm","Samarium","ساماریم",150.360,1.17,"+2, +3");
        addEl(63,"Eu","Europium","یوروپیم",151.96,1.20,"+2, +3");
        addEl(64,"Gd","Gadolinium","گادولینیم",157.250,1.20,"+3");
        addEl(65,"Tb","Terbium","تربیم",158.93,1.20,"+3");
        addEl(66,"Dy","Dysprosium","دیسپروزیم",162.500,1.22,"+3");
        addEl(67,"Ho","Holmium","هولمیم",164.930,1.23,"+3");
        addEl(68,"Er","Erbium","اربیم",167.26,1.24,"+3");
        addEl(69,"Tm","Thulium","تولیم",168.93,1.25,"+3");
        addEl(70,"Yb","Ytterbium","ایتربیم",173.05,1.10,"+2, +3");
        addEl(71,"Lu","Lutetium","لوتسیم",174.97,1.27,"+3");
        addEl(72,"Hf","Hafnium","هافنیم",178.490,1.30,"+4");
        addEl(73,"Ta","Tantalum","تانتال",180.95,1.50,"+5");
        addEl(74,"W","Tungsten","تنگستن",183.840,2.36,"+4, +6");
        addEl(75,"Re","Rhenium","رنیم",186.210,1.90,"+4, +7");
        addEl(76,"Os","Osmium","اسمیم",190.230,2.20,"+4, +8");
        addEl(77,"Ir","Iridium","ایریدیم",192.22,2.20,"+3, +4");
        addEl(78,"Pt","Platinum","پلاتین",195.08,2.28,"+2, +4");
        addEl(79,"Au","Gold","طلا",196.97,2.54,"+1, +3");
        addEl(80,"Hg","Mercury","جیوه",200.59,2.00,"+1, +2");
        addEl(81,"Tl","Thallium","تالیم",204.38,1.62,"+1, +3");
        addEl(82,"Pb","Lead","سرب",207.200,2.33,"+2, +4");
        addEl(83,"Bi","Bismuth","بیسموت",208.980,2.02,"+3, +5");
        addEl(84,"Po","Polonium","پولونیم",209.000,2.00,"+2, +4");
        addEl(85,"At","Astatine","استاتین",210.000,2.20,"-1, +1");
        addEl(86,"Rn","Radon","رادون",222.000,2.20,"0");
        addEl(87,"Fr","Francium","فرانسیم",223.000,0.70,"+1");
        addEl(88,"Ra","Radium","رادیم",226.000,0.90,"+2");
        addEl(89,"Ac","Actinium","اکتینیم",227.000,1.10,"+3");
        addEl(90,"Th","Thorium","توریم",232.04,1.30,"+4");
        addEl(91,"Pa","Protactinium","پروتاکتینیم",231.040,1.50,"+5");
        addEl(92,"U","Uranium","اورانیوم",238.03,1.38,"+4, +6");
        addEl(93,"Np","Neptunium","نپتونیوم",237.000,1.36,"+3..+7");
        addEl(94,"Pu","Plutonium","پلوتونیوم",244.000,1.28,"+3..+6");
        addEl(95,"Am","Americium","امریسیم",243.000,1.30,"+3");
        addEl(96,"Cm","Curium","کوریم",247.000,1.30,"+3");
        addEl(97,"Bk","Berkelium","برکلیم",247.000,1.30,"+3, +4");
        addEl(98,"Cf","Californium","کالیفرنیم",251.000,1.30,"+3");
        addEl(99,"Es","Einsteinium","اینشتینیم",252.000,1.30,"+3");
        addEl(100,"Fm","Fermium","فرمیم",257.000,1.30,"+3");
        addEl(101,"Md","Mendelevium","مندلویم",258.000,1.30,"+2, +3");
        addEl(102,"No","Nobelium","نوبلیم",259.000,1.30,"+2, +3");
        addEl(103,"Lr","Lawrencium","لارنسیم",266.000,1.30,"+3");
        addEl(104,"Rf","Rutherfordium","رادرفوردیم",267.000,0.00,"+4");
        addEl(105,"Db","Dubnium","دوبنیم",268.000,0.00,"+5");
        addEl(106,"Sg","Seaborgium","سیبورگیم",269.000,0.00,"+6");
        addEl(107,"Bh","Bohrium","بوریم",270.000,0.00,"+7");
        addEl(108,"Hs","Hassium","هاسیم",277.000,0.00,"+8");
        addEl(109,"Mt","Meitnerium","مایتنریم",278.000,0.00,"+3");
        addEl(110,"Ds","Darmstadtium","دارمشتاتیم",281.000,0.00,"+2");
        addEl(111,"Rg","Roentgenium","رونتگنیم",282.000,0.00,"+3");
        addEl(112,"Cn","Copernicium","کوپرنیسیم",285.000,0.00,"+2");
        addEl(113,"Nh","Nihonium","نیهونیم",286.000,0.00,"+1");
        addEl(114,"Fl","Flerovium","فلروویم",289.000,0.00,"+2");
        addEl(115,"Mc","Moscovium","مسکوویم",290.000,0.00,"+1");
        addEl(116,"Lv","Livermorium","لیورموریم",293.000,0.00,"+2");
        addEl(117,"Ts","Tennessine","تنسین",294.000,0.00,"-1");
        addEl(118,"Og","Oganesson","اوگانسون",294.000,0.00,"0");
    }

    // ─── Polyatomic ions written without a caret: notation → {formula, charge} ──

    private static final Map<String, String[]> POLYATOMIC_NO_CARET = new LinkedHashMap<>();
    static {
        // Each key is the formula followed directly by the charge magnitude and sign. Such a
        // string is ambiguous to parse because a trailing digit could be a subscript, so each ion
        // is listed outright: "SO42-" maps to formula "SO4" with charge "-2". The value puts the
        // sign first, unlike the key.
        POLYATOMIC_NO_CARET.put("SO42-", new String[]{"SO4","-2"});
        POLYATOMIC_NO_CARET.put("SO32-", new String[]{"SO3","-2"});
        POLYATOMIC_NO_CARET.put("S2O32-", new String[]{"S2O3","-2"});
        POLYATOMIC_NO_CARET.put("S4O62-", new String[]{"S4O6","-2"});
        POLYATOMIC_NO_CARET.put("CO32-", new String[]{"CO3","-2"});
        POLYATOMIC_NO_CARET.put("C2O42-", new String[]{"C2O4","-2"});
        POLYATOMIC_NO_CARET.put("CrO42-", new String[]{"CrO4","-2"});
        POLYATOMIC_NO_CARET.put("Cr2O72-", new String[]{"Cr2O7","-2"});
        POLYATOMIC_NO_CARET.put("PO43-", new String[]{"PO4","-3"});
        POLYATOMIC_NO_CARET.put("HPO42-", new String[]{"HPO4","-2"});
        POLYATOMIC_NO_CARET.put("SiO32-", new String[]{"SiO3","-2"});
        // Everything after the formula is the charge, so "O22-" means O2 with charge −2, not O
        // with subscript 22.
        POLYATOMIC_NO_CARET.put("O22-", new String[]{"O2","-2"});
        // The only cation in the table, and the only entry whose stored charge is positive.
        POLYATOMIC_NO_CARET.put("Hg22+", new String[]{"Hg2","+2"});
        POLYATOMIC_NO_CARET.put("BO33-", new String[]{"BO3","-3"});
        // An ion written without a caret that is not listed here has no entry in this map.
        POLYATOMIC_NO_CARET.put("AsO43-", new String[]{"AsO4","-3"});
    }

}
