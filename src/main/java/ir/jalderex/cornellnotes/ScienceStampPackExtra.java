/*
 * Registers a fixed set of extra science stamps with ScienceStampPack and draws each one as simple
 * vector art on an Android Canvas. registerAll hands every stamp's id, category, title, search
 * keywords and short label to ScienceStampPack.register. drawExtra takes one of those ids and
 * draws the matching picture on a 100 by 100 design grid, multiplying every coordinate by the
 * scale s. Shape helpers build polygon rings, inner double-bond strokes and open arrowheads for
 * it. The three Paint objects are shared with the caller, and many cases change their colour,
 * alpha or text size without putting them back.
 */
package ir.jalderex.cornellnotes;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Extra science stamps registered into {@link ScienceStampPack}, together with their vector drawings.
 */
final class ScienceStampPackExtra {

    /**
     * Private and empty, so the class is never instantiated and is used only through its static
     * methods.
     */
    private ScienceStampPackExtra() {
    }

    /**
     * Makes one registration call per stamp in a fixed order. Every id passed here has a case with
     * the same string in drawExtra's switch, which is how a registered stamp later finds its
     * drawing.
     */
    static void registerAll() {
        // Each call passes five values in this order: the id that drawExtra switches on, the
        // category, a Persian display title, a keyword string that mixes English and Persian
        // words, and a short label such as a symbol or formula.
        add("ELEC_MOSFET_P", ScienceStampPack.Category.ELEC, "ماسفت کانال P", "pmos mosfet transistor ماسفت پی", "PMOS");
        add("ELEC_IGBT", ScienceStampPack.Category.ELEC, "ترانزیستور IGBT", "igbt power electronics ای جی بی تی قدرت", "IGBT");
        add("ELEC_THYRISTOR", ScienceStampPack.Category.ELEC, "تریستور (SCR)", "thyristor scr rectifier تریستور یکسوساز کنترل شده", "SCR");
        add("ELEC_TRIAC", ScienceStampPack.Category.ELEC, "تریاک (TRIAC)", "triac ac switch تریاک کلید متناوب", "TRIAC");
        add("ELEC_SCHOTTKY", ScienceStampPack.Category.ELEC, "دیود شاتکی", "schottky fast diode دیود شاتکی سریع", "Schottky");
        add("ELEC_VARACTOR", ScienceStampPack.Category.ELEC, "دیود واراکتور", "varactor varicap diode دیود خازنی واراکتور", "Varactor");
        add("ELEC_ANTENNA", ScienceStampPack.Category.ELEC, "آنتن مخابراتی", "antenna rf wireless telecom آنتن مخابرات رادیویی", "RF Ant");
        add("ELEC_CRYSTAL", ScienceStampPack.Category.ELEC, "کریستال کوارتز", "quartz crystal oscillator کریستال نوسان ساز کلاک", "XTAL");
        add("ELEC_FUSE", ScienceStampPack.Category.ELEC, "فیوز حفاظتی", "fuse protection circuit breaker فیوز حفاظتی", "Fuse");
        add("ELEC_RELAY", ScienceStampPack.Category.ELEC, "رله الکترومغناطیسی", "relay coil switch رله بوبین کلید", "Relay");
        add("ELEC_MOTOR", ScienceStampPack.Category.ELEC, "موتور الکتریکی (M)", "electric motor machine موتور الکتریکی ماشین", "M");
        add("ELEC_GENERATOR", ScienceStampPack.Category.ELEC, "ژنراتور (G)", "generator alternator power ژنراتور مولد برق", "G");
        add("ELEC_THREE_PHASE", ScienceStampPack.Category.ELEC, "اتصال سه‌فاز Y-Δ", "three phase star delta wye سه فاز ستاره مثلث", "Y — Δ");
        add("ELEC_BODE", ScienceStampPack.Category.ELEC, "نمودار بود (Bode)", "bode plot frequency response db نمودار بود پاسخ فرکانسی", "|H(jω)| dB");

        add("CHEM_CHAIR", ScienceStampPack.Category.CHEM, "صندلی سیکلوهگزان", "cyclohexane chair conformation axial equatorial صندلی محوری استوایی", "Chair");
        add("CHEM_CARBOXYL", ScienceStampPack.Category.CHEM, "گروه کربوکسیل", "carboxylic acid cooh functional group کربوکسیل اسید آلی", "−COOH");
        add("CHEM_ESTER", ScienceStampPack.Category.CHEM, "گروه استر", "ester coor functional group استر آلی", "R−COOR'");
        add("CHEM_AMINO", ScienceStampPack.Category.CHEM, "اسید آمینه", "amino acid nh2 cooh biochemistry اسید آمینه پروتئین", "H₂N−CHR−COOH");
        add("CHEM_PHENOL", ScienceStampPack.Category.CHEM, "فنول (C₆H₅OH)", "phenol aromatic oh فنول الکل آروماتیک", "Phenol");
        add("CHEM_PYRROLE", ScienceStampPack.Category.CHEM, "پیرول (هتروسیکل)", "pyrrole five ring nh پیرول هتروسیکل", "C₄H₅N");
        add("CHEM_CELL_GALVANIC", ScienceStampPack.Category.CHEM, "سلول گالوانی", "galvanic electrochemical cell salt bridge پیل گالوانی الکتروشیمی پل نمکی", "Anode | Cathode");
        add("CHEM_PH_SCALE", ScienceStampPack.Category.CHEM, "مقیاس pH (۰ تا ۱۴)", "ph scale acid base neutral مقیاس اسید باز خنثی", "pH 0 — 14");
        add("CHEM_TITRATION_CURVE", ScienceStampPack.Category.CHEM, "منحنی تیتراسیون", "titration curve equivalence point منحنی تیتراسیون هم ارزی", "pH vs V");
        add("CHEM_PHASE_DIAG", ScienceStampPack.Category.CHEM, "نمودار فاز (P-T)", "phase diagram triple critical point نمودار فاز نقطه سه گانه بحرانی", "P — T");
        add("CHEM_IR_SPEC", ScienceStampPack.Category.CHEM, "طیف مادون‌قرمز IR", "ir spectroscopy transmittance wavenumber طیف سنجی مادون قرمز", "IR (cm⁻¹)");
        add("CHEM_CHROMATOGRAPHY", ScienceStampPack.Category.CHEM, "کروماتوگرافی TLC", "chromatography tlc rf separation کروماتوگرافی جداسازی", "Rf");
        add("CHEM_CRYSTAL_FCC", ScienceStampPack.Category.CHEM, "شبکه بلوری FCC", "crystal lattice fcc unit cell solid state شبکه بلوری کریستال", "FCC");
        add("CHEM_MICELLE", ScienceStampPack.Category.CHEM, "مایسل / نانوحامل", "micelle liposome surfactant nano مایسل لیپوزوم نانوحامل", "Micelle");

        add("PHYS_SOLENOID", ScienceStampPack.Category.PHYS, "سیم‌لوله و میدان B", "solenoid magnetic field flux سیم لوله میدان مغناطیسی", "B = μ₀nI");
        add("PHYS_CAP_FIELD", ScienceStampPack.Category.PHYS, "میدان یکنواخت E", "uniform electric field parallel plates میدان الکتریکی یکنواخت", "E = V/d");
        add("PHYS_DIPOLE", ScienceStampPack.Category.PHYS, "دوقطبی الکتریکی", "electric dipole field lines دوقطبی الکتریکی بار", "+q  −q");
        add("PHYS_DOPPLER", ScienceStampPack.Category.PHYS, "اثر دوپلر امواج", "doppler effect redshift blueshift اثر دوپلر موج", "Doppler");
        add("PHYS_INTERFERENCE", ScienceStampPack.Category.PHYS, "دو شکاف یانگ", "young double slit interference diffraction تداخل دو شکاف یانگ", "d sinθ = mλ");
        add("PHYS_BREWSTER", ScienceStampPack.Category.PHYS, "قانون شکست اسنل", "snell law refraction reflection n1 n2 شکست نور اسنل", "n₁sinθ₁ = n₂sinθ₂");
        add("PHYS_BLACKBODY", ScienceStampPack.Category.PHYS, "تابش جسم سیاه", "blackbody radiation planck wien تابش جسم سیاه پلانک", "Planck");
        add("PHYS_CARNOT", ScienceStampPack.Category.PHYS, "ماشین حرارتی کارنو", "carnot heat engine reservoir efficiency ماشین کارنو بازده", "η = 1 − Tc/Th");
        add("PHYS_ORBIT_KEPLER", ScienceStampPack.Category.PHYS, "مدار بیضوی کپلر", "kepler elliptical orbit planet sun مدار کپلر نجوم سیاره", "Kepler");
        add("PHYS_FREE_BODY", ScienceStampPack.Category.PHYS, "نمودار جسم آزاد", "free body diagram fbd forces نمودار جسم آزاد نیروها", "ΣF = ma");

        add("BIO_RNA", ScienceStampPack.Category.BIO, "رشته mRNA و کدون", "mrna single strand codon translation آر ان ای کدون", "5'→3' mRNA");
        add("BIO_RIBOSOME", ScienceStampPack.Category.BIO, "ریبوزوم (سنتز پروتئین)", "ribosome trna polypeptide translation ریبوزوم ترجمه پروتئین", "Ribosome");
        add("BIO_CHLOROPLAST", ScienceStampPack.Category.BIO, "کلروپلاست", "chloroplast thylakoid photosynthesis کلروپلاست فتوسنتز", "Chloroplast");
        add("BIO_BRAIN", ScienceStampPack.Category.BIO, "مغز و لب‌های قشری", "brain cortex lobes neurology مغز اعصاب قشر", "Brain");
        add("BIO_KIDNEY", ScienceStampPack.Category.BIO, "کلیه شماتیک", "kidney renal anatomy nephron کلیه آناتومی پزشکی", "Kidney");
        add("BIO_EYE", ScienceStampPack.Category.BIO, "چشم و شبکیه", "human eye lens retina optics چشم شبکیه عدسی", "Eye");
        add("BIO_BLOOD_CELL", ScienceStampPack.Category.BIO, "گلبول قرمز (RBC)", "red blood cell erythrocyte hematology گلبول قرمز خون", "RBC");
        add("BIO_ACTION_POT", ScienceStampPack.Category.BIO, "پتانسیل عمل عصبی", "action potential depolarization mv پتانسیل عمل فیزیولوژی عصب", "+30 / -70 mV");
        add("BIO_DOSE_RESP", ScienceStampPack.Category.BIO, "منحنی دوز-پاسخ", "dose response pharmacology ec50 drug دوز پاسخ داروشناسی", "EC₅₀");
        add("BIO_MITOSIS", ScienceStampPack.Category.BIO, "چرخه سلولی (میتوز)", "cell cycle mitosis g1 s g2 m چرخه سلولی تقسیم میتوز", "G₁-S-G₂-M");

        add("CS_SERVER", ScienceStampPack.Category.CS, "سرور / رک داده", "server rack backend hardware سرور مرکز داده", "Server");
        add("CS_CLOUD", ScienceStampPack.Category.CS, "رایانش ابری (Cloud)", "cloud computing aws internet ابر اینترنت شبکه", "Cloud");
        add("CS_ROUTER", ScienceStampPack.Category.CS, "روتر شبکه", "network router packet ip روتر مسیریاب شبکه", "Router");
        add("CS_FIREWALL", ScienceStampPack.Category.CS, "فایروال امنیتی", "firewall security wall network فایروال امنیت شبکه", "Firewall");
        add("CS_CLIENT_SERVER", ScienceStampPack.Category.CS, "کلاینت-سرور (API)", "client server http rest api درخواست پاسخ وب", "Req / Res");
        add("CS_FSM", ScienceStampPack.Category.CS, "ماشین حالت (FSM)", "finite state machine automata dfa ماشین حالت اتوماتا", "FSM");
        add("CS_ARRAY", ScienceStampPack.Category.CS, "آرایه حافظه [0..n]", "array memory index contiguous آرایه اندیس حافظه", "A[0..n]");
        add("CS_HASH_TABLE", ScienceStampPack.Category.CS, "جدول هش (Hash)", "hash table bucket key value جدول درهم سازی هش", "h(k)");
        add("CS_UML_CLASS", ScienceStampPack.Category.CS, "کلاس UML", "uml class diagram oop software کلاس مهندسی نرم افزار", "Class");
        add("CS_CNN", ScienceStampPack.Category.CS, "شبکه کانولوشنی CNN", "cnn convolutional feature map ai شبکه کانولوشنی بینایی", "Conv2D");

        add("ENG_AIRFOIL", ScienceStampPack.Category.ENG, "ایرفویل (بال هواپیما)", "airfoil wing lift drag aerospace ایرفویل بال آیرودینامیک", "L / D");
        add("ENG_BEARING", ScienceStampPack.Category.ENG, "بلبرینگ ساچمه‌ای", "ball bearing mechanical shaft بلبرینگ یاتاقان مکانیک", "Bearing");
        add("ENG_CAM", ScienceStampPack.Category.ENG, "بادامک و پیرو", "cam follower mechanism kinematics بادامک پیرو مکانیزم", "Cam");
        add("ENG_SPRING_MASS_DAMP", ScienceStampPack.Category.ENG, "سیستم جرم-فنر-دمپر", "mass spring damper vibration ode جرم فنر دمپر ارتعاشات", "mẍ+cẋ+kx=F");
        add("ENG_SHEAR_MOMENT", ScienceStampPack.Category.ENG, "نمودار برش و لنگر", "shear force bending moment diagram برش لنگر خمشی سازه", "V(x) / M(x)");
        add("ENG_FRAME", ScienceStampPack.Category.ENG, "قاب خمشی سازه", "portal frame structural civil قاب خمشی ستون تیر عمران", "Frame");
        add("ENG_FOUNDATION", ScienceStampPack.Category.ENG, "فونداسیون و خاک", "footing foundation geotechnical soil فونداسیون پی خاک عمران", "q_soil");
        add("ENG_HEAT_EXCH_SHELL", ScienceStampPack.Category.ENG, "مبدل پوسته و لوله", "shell tube heat exchanger chemical مبدل حرارتی پوسته لوله", "HX");
        add("ENG_NOZZLE", ScienceStampPack.Category.ENG, "نازل همگرا-واگرا", "converging diverging laval nozzle mach نازل مافوق صوت سیالات", "M = 1");
        add("ENG_PIPE_ELBOW", ScienceStampPack.Category.ENG, "پروفیل جریان در لوله", "laminar parabolic flow profile pipe جریان لایه ای لوله سیالات", "v(r)");

        add("MATH_HYPERBOLA", ScienceStampPack.Category.MATH, "هذلولی (Hyperbola)", "hyperbola conic asymptote هذلولی مقاطع مخروطی", "x²/a²−y²/b²=1");
        add("MATH_ELLIPSE", ScienceStampPack.Category.MATH, "بیضی با دو کانون", "ellipse foci major minor axis بیضی کانون هندسه", "F₁, F₂");
        add("MATH_SINE_COS", ScienceStampPack.Category.MATH, "نمودار sin و cos", "sine cosine wave phase shift سینوس کسینوس مثلثات", "sin / cos");
        add("MATH_TANGENT_DERIV", ScienceStampPack.Category.MATH, "مماس و مشتق f'(x)", "tangent line derivative slope calculus خط مماس مشتق شیب", "f'(x₀)");
        add("MATH_VECTOR_ADD", ScienceStampPack.Category.MATH, "جمع بردارها (A+B)", "vector addition parallelogram resultant جمع بردار برآیند", "A + B");
        add("MATH_BOX_PLOT", ScienceStampPack.Category.MATH, "نمودار جعبه‌ای آمار", "box whisker plot median quartile نمودار جعبه ای چارک آمار", "Q₁-Med-Q₃");
        add("MATH_HISTOGRAM", ScienceStampPack.Category.MATH, "هیستوگرام فراوانی", "histogram frequency statistics bars هیستوگرام آمار فراوانی", "Hist");
        add("MATH_TORUS", ScienceStampPack.Category.MATH, "چنبره / تورس 3D", "torus donut 3d topology چنبره تورس هندسه", "Torus");
    }

    /**
     * Thin wrapper that keeps the registration lines short; it adds no checks or defaults of its
     * own.
     */
    private static void add(String id, ScienceStampPack.Category category, String title, String keywords, String label) {
        // All five arguments are forwarded unchanged, so what happens with duplicate ids or empty
        // strings is decided by ScienceStampPack.register, not here.
        ScienceStampPack.register(id, category, title, keywords, label);
    }

    /**
     * Draws the stamp with the given id on a 100-unit grid scaled by {@code s}.
     * Returns false when the id is not one of the extra stamps.
     */
    static boolean drawExtra(Canvas c, String key, float s, float cx, Paint stroke, Paint fill, Paint label, int textColor) {
        // Every case draws on the 100-unit grid, multiplying each constant by s, and returns true.
        // Unknown keys reach default and return false, and a null key throws NullPointerException
        // because the switch is on a String. Many cases change the colour, alpha or text size of
        // stroke, fill or label and leave those changes in place when they return, so a second
        // draw with the same paints starts from whatever the last case set.
        switch (key) {
            case "ELEC_MOSFET_P": {
                // The envelope circle is centred at (54, 50) with radius 28, so it spans x 26 to
                // 82. The gate lead at x 12 to 32 lies outside it on the left.
                c.drawCircle(54 * s, 50 * s, 28 * s, stroke);
                c.drawLine(12 * s, 64 * s, 32 * s, 64 * s, stroke);
                // A small circle centred at x 34 with radius 2.8 covers x 31.2 to 36.8. It sits at
                // the end of the gate lead, just before the gate plate at x 37.
                c.drawCircle(34 * s, 64 * s, 2.8f * s, stroke);
                c.drawLine(37 * s, 32 * s, 37 * s, 68 * s, stroke);
                // Three short vertical pieces at x 45 (30–40, 45–55, 60–70) leave gaps between
                // them, so the channel is broken into three parts.
                c.drawLine(45 * s, 30 * s, 45 * s, 40 * s, stroke);
                c.drawLine(45 * s, 45 * s, 45 * s, 55 * s, stroke);
                c.drawLine(45 * s, 60 * s, 45 * s, 70 * s, stroke);
                c.drawLine(45 * s, 35 * s, 68 * s, 35 * s, stroke);
                c.drawLine(68 * s, 14 * s, 68 * s, 50 * s, stroke);
                c.drawLine(45 * s, 65 * s, 68 * s, 65 * s, stroke);
                c.drawLine(68 * s, 65 * s, 68 * s, 86 * s, stroke);
                // The body arrow runs along y 50 from the middle channel piece to the source leg
                // at x 68.
                arrow(c, stroke, 45 * s, 50 * s, 68 * s, 50 * s, 6 * s);
                // Text size is set in every case that draws text because the label paint is
                // shared, and the last case's size would otherwise remain.
                label.setTextSize(9 * s);
                c.drawText("G", 16 * s, 58 * s, label);
                c.drawText("S", 77 * s, 22 * s, label);
                c.drawText("D", 77 * s, 84 * s, label);
                return true;
            }
            case "ELEC_IGBT": {
                // Uses the same envelope as the P-channel MOSFET. A single continuous channel line
                // at x 43 replaces the broken one.
                c.drawCircle(54 * s, 50 * s, 28 * s, stroke);
                c.drawLine(12 * s, 60 * s, 35 * s, 60 * s, stroke);
                c.drawLine(35 * s, 32 * s, 35 * s, 68 * s, stroke);
                c.drawLine(43 * s, 30 * s, 43 * s, 70 * s, stroke);
                // The collector leg leaves the channel at y 40 and slopes up to (68, 24), then
                // runs straight up to the top lead at y 12.
                c.drawLine(43 * s, 40 * s, 68 * s, 24 * s, stroke);
                c.drawLine(68 * s, 24 * s, 68 * s, 12 * s, stroke);
                c.drawLine(68 * s, 76 * s, 68 * s, 88 * s, stroke);
                // The emitter leg is drawn as an arrow from the channel at y 60 down to (68, 76).
                // The separate line below it continues the lead to y 88.
                arrow(c, stroke, 43 * s, 60 * s, 68 * s, 76 * s, 6 * s);
                label.setTextSize(9 * s);
                c.drawText("G", 16 * s, 54 * s, label);
                c.drawText("C", 77 * s, 20 * s, label);
                c.drawText("E", 77 * s, 84 * s, label);
                return true;
            }
            case "ELEC_THYRISTOR": {
                // Anode lead, filled triangle and cathode bar. The triangle's apex at (64, 50)
                // touches the bar at x 64, which spans y 30 to 70.
                c.drawLine(10 * s, 50 * s, 36 * s, 50 * s, stroke);
                c.drawLine(64 * s, 50 * s, 90 * s, 50 * s, stroke);
                Path p = new Path();
                p.moveTo(36 * s, 30 * s);
                p.lineTo(36 * s, 70 * s);
                p.lineTo(64 * s, 50 * s);
                p.close();
                // Each filled shape is painted with the fill paint first and outlined with stroke
                // after, so the outline stays on top. This ordering is used throughout the switch.
                fill.setColor(0x454A78C2);
                c.drawPath(p, fill);
                c.drawPath(p, stroke);
                c.drawLine(64 * s, 30 * s, 64 * s, 70 * s, stroke);
                // The gate lead from the cathode bar and everything after it use the accent stroke
                // colour, and the stroke paint keeps that colour after the call.
                stroke.setColor(0xFFC3491B);
                c.drawLine(64 * s, 62 * s, 78 * s, 78 * s, stroke);
                c.drawLine(78 * s, 78 * s, 88 * s, 78 * s, stroke);
                label.setTextSize(9 * s);
                // The G label keeps whatever colour the label paint already had; only its size is
                // set here.
                c.drawText("G", 84 * s, 73 * s, label);
                return true;
            }
            case "ELEC_TRIAC": {
                // Leads stop at x 34 and 66, which are the two terminal bars.
                c.drawLine(10 * s, 50 * s, 34 * s, 50 * s, stroke);
                c.drawLine(66 * s, 50 * s, 90 * s, 50 * s, stroke);
                Path t1 = new Path();
                t1.moveTo(34 * s, 28 * s);
                t1.lineTo(34 * s, 56 * s);
                // t1's apex sits at the right bar (66, 42) and t2's apex at the left bar (34, 58).
                // The two triangles point in opposite directions and overlap in the band y 44 to
                // 56.
                t1.lineTo(66 * s, 42 * s);
                t1.close();
                Path t2 = new Path();
                t2.moveTo(66 * s, 44 * s);
                t2.lineTo(66 * s, 72 * s);
                t2.lineTo(34 * s, 58 * s);
                t2.close();
                fill.setColor(0x58F3B84A);
                c.drawPath(t1, fill);
                c.drawPath(t2, fill);
                c.drawPath(t1, stroke);
                c.drawPath(t2, stroke);
                // The terminal bars run from y 26 to 74, two units beyond the triangles' outer
                // corners at 28 and 72.
                c.drawLine(34 * s, 26 * s, 34 * s, 74 * s, stroke);
                c.drawLine(66 * s, 26 * s, 66 * s, 74 * s, stroke);
                // The gate line leaves the right bar at y 66 and goes diagonally down-right to
                // (82, 82) in the accent colour.
                stroke.setColor(0xFFC3491B);
                c.drawLine(66 * s, 66 * s, 82 * s, 82 * s, stroke);
                return true;
            }
            case "ELEC_SCHOTTKY": {
                // The lead layout and triangle are the same as the thyristor's. Only the fill
                // colour and the cathode bar differ.
                c.drawLine(10 * s, 50 * s, 36 * s, 50 * s, stroke);
                c.drawLine(64 * s, 50 * s, 90 * s, 50 * s, stroke);
                Path p = new Path();
                p.moveTo(36 * s, 30 * s);
                p.lineTo(36 * s, 70 * s);
                p.lineTo(64 * s, 50 * s);
                p.close();
                fill.setColor(0x483E8E6E);
                c.drawPath(p, fill);
                c.drawPath(p, stroke);
                // Cathode bar with the hooked Schottky ends
                Path lab = new Path();
                // The polyline starts at (72, 36), goes up to y 30, across to the bar top at (64,
                // 30), down to (64, 70), across to x 56 and up to y 64, making hooks that point
                // opposite ways at the two ends. It is never closed, so it stays open.
                lab.moveTo(72 * s, 36 * s);
                lab.lineTo(72 * s, 30 * s);
                lab.lineTo(64 * s, 30 * s);
                lab.lineTo(64 * s, 70 * s);
                lab.lineTo(56 * s, 70 * s);
                lab.lineTo(56 * s, 64 * s);
                c.drawPath(lab, stroke);
                return true;
            }
            case "ELEC_VARACTOR": {
                // The right lead starts at x 70, not at the triangle's apex, so the gap between
                // the bars at x 60 and x 70 is left empty.
                c.drawLine(10 * s, 50 * s, 34 * s, 50 * s, stroke);
                c.drawLine(70 * s, 50 * s, 90 * s, 50 * s, stroke);
                Path p = new Path();
                p.moveTo(34 * s, 32 * s);
                p.lineTo(34 * s, 68 * s);
                p.lineTo(60 * s, 50 * s);
                p.close();
                fill.setColor(0x454A78C2);
                c.drawPath(p, fill);
                c.drawPath(p, stroke);
                c.drawLine(60 * s, 30 * s, 60 * s, 70 * s, stroke);
                c.drawLine(70 * s, 30 * s, 70 * s, 70 * s, stroke);
                return true;
            }
            case "ELEC_ANTENNA": {
                // A vertical mast from y 86 up to 22, with two lines that meet it at (50, 48) to
                // form a V at the top.
                c.drawLine(50 * s, 86 * s, 50 * s, 22 * s, stroke);
                c.drawLine(24 * s, 22 * s, 50 * s, 48 * s, stroke);
                c.drawLine(76 * s, 22 * s, 50 * s, 48 * s, stroke);
                stroke.setColor(0xFFC3491B);
                // Canvas arc angles are measured clockwise from the +x axis with y pointing down.
                // So start -145 with sweep 110 covers -145° to -35°, the upper part of the oval,
                // above the V.
                c.drawArc(new RectF(28 * s, 8 * s, 72 * s, 44 * s), -145, 110, false, stroke);
                c.drawArc(new RectF(16 * s, 2 * s, 84 * s, 54 * s), -140, 100, false, stroke);
                return true;
            }
            case "ELEC_CRYSTAL": {
                // Leads end at the plate lines x 32 and x 68. The crystal body between them (x 40
                // to 60) is filled, then outlined.
                c.drawLine(10 * s, 50 * s, 32 * s, 50 * s, stroke);
                c.drawLine(68 * s, 50 * s, 90 * s, 50 * s, stroke);
                c.drawLine(32 * s, 28 * s, 32 * s, 72 * s, stroke);
                c.drawLine(68 * s, 28 * s, 68 * s, 72 * s, stroke);
                fill.setColor(0x58F3B84A);
                c.drawRect(40 * s, 24 * s, 60 * s, 76 * s, fill);
                c.drawRect(40 * s, 24 * s, 60 * s, 76 * s, stroke);
                return true;
            }
            case "ELEC_FUSE": {
                // One lead line crosses the full width first. The body fill drawn over it has an
                // alpha below FF, so the lead can still show through the body.
                c.drawLine(8 * s, 50 * s, 92 * s, 50 * s, stroke);
                fill.setColor(0x58F3B84A);
                c.drawRect(24 * s, 36 * s, 76 * s, 64 * s, fill);
                c.drawRect(24 * s, 36 * s, 76 * s, 64 * s, stroke);
                return true;
            }
            case "ELEC_RELAY": {
                // Outer case, then a coil box crossed by a diagonal, then two fixed contact stubs
                // at x 66 with a gap from y 40 to 62.
                c.drawRect(14 * s, 18 * s, 86 * s, 82 * s, stroke);
                fill.setColor(0x454A78C2);
                c.drawRect(22 * s, 36 * s, 42 * s, 66 * s, fill);
                c.drawRect(22 * s, 36 * s, 42 * s, 66 * s, stroke);
                c.drawLine(22 * s, 66 * s, 42 * s, 36 * s, stroke);
                c.drawLine(66 * s, 26 * s, 66 * s, 40 * s, stroke);
                c.drawLine(66 * s, 62 * s, 66 * s, 76 * s, stroke);
                stroke.setColor(0xFFC3491B);
                // The moving blade goes from the lower contact at (66, 62) to (78, 40) in the
                // accent colour, which leaves the contact gap open.
                c.drawLine(66 * s, 62 * s, 78 * s, 40 * s, stroke);
                return true;
            }
            // Motor and generator share one drawing. The key only picks the fill colour and the
            // centre letter.
            case "ELEC_MOTOR":
            case "ELEC_GENERATOR": {
                // String equality on the key chooses between the two shared cases. Any key that
                // reaches here and is not ELEC_MOTOR gets the generator's fill.
                fill.setColor("ELEC_MOTOR".equals(key) ? 0x454A78C2 : 0x483E8E6E);
                c.drawCircle(50 * s, 50 * s, 26 * s, fill);
                c.drawCircle(50 * s, 50 * s, 26 * s, stroke);
                c.drawLine(8 * s, 50 * s, 24 * s, 50 * s, stroke);
                c.drawLine(76 * s, 50 * s, 92 * s, 50 * s, stroke);
                // The letter uses size 22, much larger than the 9 to 10 used for pin labels, so it
                // fills most of the circle of radius 26.
                label.setTextSize(22 * s);
                c.drawText("ELEC_MOTOR".equals(key) ? "M" : "G", 50 * s, 58 * s, label);
                return true;
            }
            case "ELEC_THREE_PHASE": {
                // Star on the left: three lines from the neutral point (28, 50) go up to y 24 and
                // down-left and down-right to y 70.
                c.drawLine(28 * s, 50 * s, 28 * s, 24 * s, stroke);
                c.drawLine(28 * s, 50 * s, 12 * s, 70 * s, stroke);
                c.drawLine(28 * s, 50 * s, 44 * s, 70 * s, stroke);
                // Delta on the right: a closed triangle with its apex at (72, 24) and base from x
                // 56 to 88 at y 70.
                Path tri = new Path();
                tri.moveTo(72 * s, 24 * s);
                tri.lineTo(56 * s, 70 * s);
                tri.lineTo(88 * s, 70 * s);
                tri.close();
                fill.setColor(0x58F3B84A);
                c.drawPath(tri, fill);
                c.drawPath(tri, stroke);
                return true;
            }
            case "ELEC_BODE": {
                // Both axes start at the origin (14, 84) and end in arrowheads, the vertical one
                // up to y 14 and the horizontal one right to x 88.
                arrow(c, stroke, 14 * s, 84 * s, 14 * s, 14 * s, 5 * s);
                arrow(c, stroke, 14 * s, 84 * s, 88 * s, 84 * s, 5 * s);
                stroke.setColor(0xFFC3491B);
                Path bode = new Path();
                // Magnitude trace: flat at y 30 until the corner x 48, then falling in a straight
                // line to (84, 76).
                bode.moveTo(16 * s, 30 * s);
                bode.lineTo(48 * s, 30 * s);
                bode.lineTo(84 * s, 76 * s);
                c.drawPath(bode, stroke);
                // The stroke colour changes again, so the vertical marker from the corner down to
                // the axis is drawn in a second colour, and that colour is what the stroke paint
                // keeps afterwards.
                stroke.setColor(0xFF4A78C2);
                c.drawLine(48 * s, 30 * s, 48 * s, 84 * s, stroke);
                label.setTextSize(9 * s);
                c.drawText("-20 dB/dec", 70 * s, 42 * s, label);
                return true;
            }
            case "CHEM_CHAIR": {
                // A closed six-vertex outline in zig-zag order that approximates a chair ring.
                Path p = new Path();
                p.moveTo(18 * s, 58 * s);
                p.lineTo(38 * s, 44 * s);
                p.lineTo(64 * s, 50 * s);
                p.lineTo(82 * s, 42 * s);
                p.lineTo(62 * s, 56 * s);
                p.lineTo(36 * s, 50 * s);
                p.close();
                fill.setColor(0x454A78C2);
                c.drawPath(p, fill);
                c.drawPath(p, stroke);
                // Six bond lines of about 20 to 22 units are drawn from the ring vertices in the
                // accent colour. Three point up from (38, 44), (82, 42) and (36, 50), and three
                // point down from (18, 58), (64, 50) and (62, 56).
                stroke.setColor(0xFFC3491B);
                c.drawLine(38 * s, 44 * s, 38 * s, 22 * s, stroke);
                c.drawLine(82 * s, 42 * s, 82 * s, 20 * s, stroke);
                c.drawLine(36 * s, 50 * s, 36 * s, 28 * s, stroke);
                c.drawLine(18 * s, 58 * s, 18 * s, 78 * s, stroke);
                c.drawLine(64 * s, 50 * s, 64 * s, 72 * s, stroke);
                c.drawLine(62 * s, 56 * s, 62 * s, 78 * s, stroke);
                return true;
            }
            case "CHEM_CARBOXYL": {
                // The skeleton is drawn first. The two parallel lines at x 41 and 47 form the C=O
                // double bond around the carbon at (44, 54).
                c.drawLine(16 * s, 66 * s, 44 * s, 54 * s, stroke);
                c.drawLine(41 * s, 54 * s, 41 * s, 24 * s, stroke);
                c.drawLine(47 * s, 54 * s, 47 * s, 24 * s, stroke);
                c.drawLine(44 * s, 54 * s, 72 * s, 66 * s, stroke);
                // Discs in the opaque fill colour 0xFFFFFDF7 are drawn over the carbon and oxygen
                // positions to hide the line ends there. This has to come after the bonds and
                // before the letters, or the letters would be crossed by bond lines.
                fill.setColor(0xFFFFFDF7);
                c.drawCircle(44 * s, 54 * s, 8.5f * s, fill);
                c.drawCircle(44 * s, 20 * s, 7.5f * s, fill);
                label.setTextSize(13 * s);
                // The label paint is set to textColor for R and C, then to the accent colour for O
                // and OH, and it keeps the accent colour after the call.
                label.setColor(textColor);
                c.drawText("R", 10 * s, 70 * s, label);
                c.drawText("C", 44 * s, 59 * s, label);
                label.setColor(0xFFC3491B);
                c.drawText("O", 44 * s, 24 * s, label);
                c.drawText("OH", 81 * s, 72 * s, label);
                return true;
            }
            case "CHEM_ESTER": {
                // Same layout as the carboxyl group, plus a bond from the single-bonded oxygen at
                // (64, 66) out to R' at (84, 54).
                c.drawLine(14 * s, 64 * s, 38 * s, 52 * s, stroke);
                c.drawLine(35 * s, 52 * s, 35 * s, 24 * s, stroke);
                c.drawLine(41 * s, 52 * s, 41 * s, 24 * s, stroke);
                c.drawLine(38 * s, 52 * s, 64 * s, 66 * s, stroke);
                c.drawLine(64 * s, 66 * s, 84 * s, 54 * s, stroke);
                // Three masking discs cover the carbon, the carbonyl oxygen and the ether oxygen
                // before their letters are drawn.
                fill.setColor(0xFFFFFDF7);
                c.drawCircle(38 * s, 52 * s, 8 * s, fill);
                c.drawCircle(38 * s, 20 * s, 7 * s, fill);
                c.drawCircle(64 * s, 66 * s, 8 * s, fill);
                label.setTextSize(12 * s);
                label.setColor(textColor);
                c.drawText("R", 9 * s, 68 * s, label);
                c.drawText("C", 38 * s, 56 * s, label);
                c.drawText("R'", 90 * s, 54 * s, label);
                label.setColor(0xFFC3491B);
                c.drawText("O", 38 * s, 24 * s, label);
                c.drawText("O", 64 * s, 70 * s, label);
                return true;
            }
            case "CHEM_AMINO": {
                // Four bond stubs point out from the alpha carbon at (50, 52), leaving an 8-unit
                // gap on each side where the masking disc and the letter C sit.
                c.drawLine(25 * s, 52 * s, 44 * s, 52 * s, stroke);
                c.drawLine(56 * s, 52 * s, 71 * s, 52 * s, stroke);
                c.drawLine(50 * s, 44 * s, 50 * s, 24 * s, stroke);
                c.drawLine(50 * s, 60 * s, 50 * s, 78 * s, stroke);
                fill.setColor(0xFFFFFDF7);
                c.drawCircle(50 * s, 52 * s, 8 * s, fill);
                label.setTextSize(10 * s);
                label.setColor(textColor);
                // H₂N, COOH and H use textColor. The side chain R below is switched to the accent
                // colour, and that colour stays on the label paint.
                c.drawText("H₂N", 15 * s, 56 * s, label);
                c.drawText("C", 50 * s, 56 * s, label);
                c.drawText("COOH", 83 * s, 56 * s, label);
                c.drawText("H", 50 * s, 20 * s, label);
                label.setColor(0xFFC3491B);
                c.drawText("R", 50 * s, 88 * s, label);
                return true;
            }
            case "CHEM_PHENOL": {
                // The ring centre is (44, 54), radius 28, first vertex at -30°. Vertex 0 works out
                // to (44 + 28·cos(-30°), 54 + 28·sin(-30°)) = (68.25, 40).
                Path p = ring6(44 * s, 54 * s, 28 * s, -30);
                // Edges 0, 2 and 4 get inner double-bond strokes, which gives the alternating
                // single and double bonds of a six-ring.
                int[] dbl = {0, 2, 4};
                c.drawPath(p, stroke);
                for (int i : dbl) insetDoubleBond(c, stroke, 44 * s, 54 * s, 28 * s, 6, -30, i);
                // The O–H bond starts exactly at vertex 0, (68.25, 40), as worked out above, and
                // points up-right toward the OH text.
                c.drawLine(68.25f * s, 40 * s, 79 * s, 33.8f * s, stroke);
                label.setColor(0xFFC3491B);
                label.setTextSize(12.5f * s);
                c.drawText("OH", 87 * s, 33 * s, label);
                return true;
            }
            case "CHEM_PYRROLE": {
                // With a start angle of 90° and y pointing down, vertex 0 is at (50, 50 + 32) =
                // (50, 82), the bottom of the five-ring. That is where the NH disc and text are
                // placed.
                Path p = ring5(50 * s, 50 * s, 32 * s, 90);
                c.drawPath(p, stroke);
                // Edges 1 and 3 are the two ring edges that get double bonds. Edges 0 and 4, which
                // touch the N vertex, stay single.
                insetDoubleBond(c, stroke, 50 * s, 50 * s, 32 * s, 5, 90, 1);
                insetDoubleBond(c, stroke, 50 * s, 50 * s, 32 * s, 5, 90, 3);
                fill.setColor(0xFFFFFDF7);
                // The masking disc of radius 10.5 at the N vertex hides the ring corner so the NH
                // text is readable.
                c.drawCircle(50 * s, 82 * s, 10.5f * s, fill);
                label.setColor(0xFFC3491B);
                label.setTextSize(11 * s);
                c.drawText("NH", 50 * s, 86 * s, label);
                return true;
            }
            case "CHEM_CELL_GALVANIC": {
                fill.setColor(0x454A78C2);
                // Electrolyte fills cover only y 54 to 84. The beaker outlines drawn after them
                // start higher, at y 40, so the top of each beaker looks empty.
                c.drawRect(12 * s, 54 * s, 42 * s, 84 * s, fill);
                fill.setColor(0x58F3B84A);
                c.drawRect(58 * s, 54 * s, 88 * s, 84 * s, fill);
                c.drawRect(12 * s, 40 * s, 42 * s, 84 * s, stroke);
                c.drawRect(58 * s, 40 * s, 88 * s, 84 * s, stroke);
                // Electrodes are thin rectangles 6 units wide that reach from inside the liquid up
                // to y 32, where the external wire attaches.
                c.drawRect(20 * s, 32 * s, 26 * s, 74 * s, stroke);
                c.drawRect(74 * s, 32 * s, 80 * s, 74 * s, stroke);
                // Start 180° with sweep 180° gives the upper half of the oval, an arch from x 32
                // to 68 that rises to y 36 and serves as the salt bridge between the beakers.
                c.drawArc(new RectF(32 * s, 36 * s, 68 * s, 76 * s), 180, 180, false, stroke);
                // The external circuit goes up from each electrode to y 16 and across the top.
                c.drawLine(23 * s, 32 * s, 23 * s, 16 * s, stroke);
                c.drawLine(23 * s, 16 * s, 77 * s, 16 * s, stroke);
                c.drawLine(77 * s, 16 * s, 77 * s, 32 * s, stroke);
                fill.setColor(0xFFFFFDF7);
                // The meter disc is filled opaque first so the wire under it is hidden, then
                // outlined, then marked V.
                c.drawCircle(50 * s, 16 * s, 8 * s, fill);
                c.drawCircle(50 * s, 16 * s, 8 * s, stroke);
                label.setTextSize(10 * s);
                c.drawText("V", 50 * s, 20 * s, label);
                return true;
            }
            case "CHEM_PH_SCALE": {
                // Seven band colours are painted from left to right.
                int[] colors = {0xFFE74C3C, 0xFFE67E22, 0xFFF1C40F, 0xFF2ECC71, 0xFF3498DB, 0xFF5B4BB7, 0xFF8E44AD};
                for (int i = 0; i < 7; i++) {
                    fill.setColor(colors[i]);
                    // setColor also replaces the alpha with the colour's own FF, so alpha 185 has
                    // to be set after each setColor, not once before the loop.
                    fill.setAlpha(185);
                    // Bands are 11.4 units wide starting at x 10. Band 6 starts at 78.4 and ends
                    // at 89.8, just inside the x 90 outline.
                    float x = (10 + i * 11.4f) * s;
                    c.drawRect(x, 38 * s, x + 11.4f * s, 62 * s, fill);
                }
                // Puts the fill alpha back to fully opaque after the loop.
                fill.setAlpha(255);
                c.drawRect(10 * s, 38 * s, 90 * s, 62 * s, stroke);
                label.setTextSize(10 * s);
                // The labels 0, 7 and 14 go at the left end, centre and right end of the bar.
                c.drawText("0", 12 * s, 76 * s, label);
                c.drawText("7", 50 * s, 76 * s, label);
                c.drawText("14", 88 * s, 76 * s, label);
                return true;
            }
            case "CHEM_TITRATION_CURVE": {
                arrow(c, stroke, 16 * s, 84 * s, 16 * s, 14 * s, 5 * s);
                arrow(c, stroke, 16 * s, 84 * s, 88 * s, 84 * s, 5 * s);
                Path curve = new Path();
                curve.moveTo(18 * s, 74 * s);
                // Cubic from (18, 74) to (82, 22). At t = 0.5 it passes (47.75, 48.75), so the
                // equivalence dot at (50, 48) sits beside the curve's midpoint.
                curve.cubicTo(48 * s, 72 * s, 46 * s, 26 * s, 82 * s, 22 * s);
                stroke.setColor(0xFFC3491B);
                c.drawPath(curve, stroke);
                fill.setColor(0xFF4A78C2);
                c.drawCircle(50 * s, 48 * s, 4 * s, fill);
                return true;
            }
            case "CHEM_PHASE_DIAG": {
                arrow(c, stroke, 14 * s, 84 * s, 14 * s, 14 * s, 5 * s);
                arrow(c, stroke, 14 * s, 84 * s, 88 * s, 84 * s, 5 * s);
                // Three boundary lines meet at the triple point (48, 54): the sublimation line
                // from the origin, the steep melting line up to (42, 18), and the vaporisation
                // line up to (82, 28).
                c.drawLine(14 * s, 84 * s, 48 * s, 54 * s, stroke);
                c.drawLine(48 * s, 54 * s, 42 * s, 18 * s, stroke);
                c.drawLine(48 * s, 54 * s, 82 * s, 28 * s, stroke);
                // Triple point and critical point
                fill.setColor(0xFFC3491B);
                // The triple point and the critical point are filled in different colours. The
                // critical point is the end of the vaporisation line.
                c.drawCircle(48 * s, 54 * s, 4 * s, fill);
                fill.setColor(0xFF4A78C2);
                c.drawCircle(82 * s, 28 * s, 3.8f * s, fill);
                // Axis letters use size 9.5 and region letters S, L and G use size 10, so the size
                // is set twice in this case.
                label.setTextSize(9.5f * s);
                c.drawText("P", 22 * s, 20 * s, label);
                c.drawText("T", 84 * s, 79 * s, label);
                label.setTextSize(10 * s);
                c.drawText("S", 28 * s, 42 * s, label);
                c.drawText("L", 58 * s, 34 * s, label);
                c.drawText("G", 66 * s, 70 * s, label);
                return true;
            }
            case "CHEM_IR_SPEC": {
                // The frame is drawn first, and the transmittance trace is drawn inside it along a
                // baseline at y 26.
                c.drawRect(12 * s, 18 * s, 88 * s, 82 * s, stroke);
                Path ir = new Path();
                ir.moveTo(14 * s, 26 * s);
                ir.lineTo(24 * s, 26 * s);
                // The quadratic control point at y 68 pulls the broad dip only halfway down: at t
                // = 0.5 it reaches y 47. The sharp straight-line dips reach y 76 and y 60.
                ir.quadTo(30 * s, 68 * s, 36 * s, 26 * s);
                ir.lineTo(52 * s, 26 * s);
                ir.lineTo(56 * s, 76 * s);
                ir.lineTo(60 * s, 26 * s);
                ir.lineTo(72 * s, 26 * s);
                ir.lineTo(76 * s, 60 * s);
                ir.lineTo(80 * s, 26 * s);
                ir.lineTo(86 * s, 26 * s);
                // The trace uses its own stroke colour, which the stroke paint keeps after the
                // call.
                stroke.setColor(0xFF4A78C2);
                c.drawPath(ir, stroke);
                return true;
            }
            case "CHEM_CHROMATOGRAPHY": {
                fill.setColor(0xFFFFFDF7);
                // The plate is filled opaque and outlined. The line at y 72 is the spotting
                // baseline.
                c.drawRect(26 * s, 14 * s, 74 * s, 86 * s, fill);
                c.drawRect(26 * s, 14 * s, 74 * s, 86 * s, stroke);
                c.drawLine(26 * s, 72 * s, 74 * s, 72 * s, stroke);
                // The solvent front at y 24 is drawn with stroke alpha 110, and the alpha is set
                // back to 255 right after.
                stroke.setAlpha(110);
                c.drawLine(26 * s, 24 * s, 74 * s, 24 * s, stroke);
                stroke.setAlpha(255);
                fill.setColor(0xFF4A78C2);
                // Three spots at different heights: (40, 36), (58, 52) and (40, 62).
                c.drawCircle(40 * s, 36 * s, 5 * s, fill);
                fill.setColor(0xFFC3491B);
                c.drawCircle(58 * s, 52 * s, 5 * s, fill);
                fill.setColor(0xFF3E8E6E);
                c.drawCircle(40 * s, 62 * s, 4 * s, fill);
                return true;
            }
            // The cube is a front square (22–64 by 34–76) and a back square moved by (+18, −16).
            // Its three hidden edges all meet at the back corner (40, 60).
            case "CHEM_CRYSTAL_FCC": {
                // Hidden back edges drawn faint
                stroke.setAlpha(95);
                c.drawLine(40 * s, 18 * s, 40 * s, 60 * s, stroke);
                c.drawLine(22 * s, 76 * s, 40 * s, 60 * s, stroke);
                c.drawLine(40 * s, 60 * s, 82 * s, 60 * s, stroke);
                stroke.setAlpha(255);
                // From here on the front face and the visible connecting edges are drawn at full
                // alpha.
                c.drawRect(22 * s, 34 * s, 64 * s, 76 * s, stroke);
                c.drawLine(22 * s, 34 * s, 40 * s, 18 * s, stroke);
                c.drawLine(64 * s, 34 * s, 82 * s, 18 * s, stroke);
                c.drawLine(64 * s, 76 * s, 82 * s, 60 * s, stroke);
                c.drawLine(40 * s, 18 * s, 82 * s, 18 * s, stroke);
                c.drawLine(82 * s, 18 * s, 82 * s, 60 * s, stroke);
                fill.setColor(0xFF4A78C2);
                fill.setAlpha(120);
                // The hidden back-corner atom is drawn at alpha 120 before the seven visible
                // corners are drawn fully opaque.
                c.drawCircle(40 * s, 60 * s, 4 * s, fill);
                fill.setAlpha(255);
                float[][] pts = {{22, 34}, {64, 34}, {22, 76}, {64, 76}, {40, 18}, {82, 18}, {82, 60}};
                for (float[] pt : pts) c.drawCircle(pt[0] * s, pt[1] * s, 4.3f * s, fill);
                fill.setColor(0xFFC3491B);
                fill.setAlpha(135);
                // Faint atoms sit at the centres of the three hidden faces. For example, the back
                // face spans (40, 18) to (82, 60), so its centre is (61, 39). The left face gives
                // (31, 47) and the bottom face gives (52, 68).
                float[][] centers = {{61, 39}, {31, 47}, {52, 68}};
                for (float[] ck : centers) c.drawCircle(ck[0] * s, ck[1] * s, 4 * s, fill);
                fill.setAlpha(255);
                // Visible face centres: the front face gives ((22 + 64) / 2, (34 + 76) / 2) = (43,
                // 55), the top face gives (52, 26) and the right face gives (73, 47). They are
                // drawn opaque in the accent colour, which the fill paint keeps.
                float[][] faceCenters = {{43, 55}, {52, 26}, {73, 47}};
                for (float[] fc : faceCenters) c.drawCircle(fc[0] * s, fc[1] * s, 4.5f * s, fill);
                return true;
            }
            case "CHEM_MICELLE": {
                fill.setColor(0x58F3B84A);
                // The core disc has radius 18, so the tails, which stop at radius 14, end inside
                // it.
                c.drawCircle(50 * s, 50 * s, 18 * s, fill);
                for (int i = 0; i < 12; i++) {
                    // Twelve molecules at 30° steps (π/6). Each head is at radius 32 and each tail
                    // runs inward to radius 14.
                    double a = i * Math.PI / 6;
                    float px = 50 * s + (float) Math.cos(a) * 32 * s;
                    float py = 50 * s + (float) Math.sin(a) * 32 * s;
                    c.drawLine(px, py, 50 * s + (float) Math.cos(a) * 14 * s,
                            50 * s + (float) Math.sin(a) * 14 * s, stroke);
                    // The fill colour is set inside the loop because the core used a different
                    // fill before the loop.
                    fill.setColor(0x454A78C2);
                    c.drawCircle(px, py, 5 * s, fill);
                    c.drawCircle(px, py, 5 * s, stroke);
                }
                return true;
            }
            case "PHYS_SOLENOID": {
                for (int i = 0; i < 5; i++) {
                    // Five loops with left edges at x 20, 33, 46, 59 and 72. Each is 12 wide, so
                    // there is a 1-unit gap between loops and the coil ends at x 84.
                    float lx = (20 + i * 13) * s;
                    c.drawOval(new RectF(lx, 30 * s, lx + 12 * s, 70 * s), stroke);
                }
                stroke.setColor(0xFFC3491B);
                // The field arrow runs along the axis from x 8 to 92, past both ends of the coil.
                arrow(c, stroke, 8 * s, 50 * s, 92 * s, 50 * s, 7 * s);
                return true;
            }
            case "PHYS_CAP_FIELD": {
                c.drawLine(18 * s, 22 * s, 82 * s, 22 * s, stroke);
                c.drawLine(18 * s, 78 * s, 82 * s, 78 * s, stroke);
                stroke.setColor(0xFF4A78C2);
                // i takes the values 26, 42, 58 and 74, giving four downward field arrows between
                // the plates at y 22 and 78.
                for (int i = 26; i <= 74; i += 16) {
                    arrow(c, stroke, i * s, 26 * s, i * s, 74 * s, 5 * s);
                }
                label.setTextSize(10 * s);
                // The sign rows go above the top plate (y 17) and below the bottom plate (y 90).
                c.drawText("+  +  +  +", 50 * s, 17 * s, label);
                c.drawText("−  −  −  −", 50 * s, 90 * s, label);
                return true;
            }
            case "PHYS_DIPOLE": {
                // The upper half-arc and the lower half-arc both span x 26 to 74, so each field
                // line starts and ends at the two charge centres. The straight line joins them
                // directly.
                c.drawArc(new RectF(26 * s, 14 * s, 74 * s, 58 * s), 180, 180, false, stroke);
                c.drawArc(new RectF(26 * s, 42 * s, 74 * s, 86 * s), 0, 180, false, stroke);
                c.drawLine(26 * s, 50 * s, 74 * s, 50 * s, stroke);
                fill.setColor(0x45C3491B);
                // Each charge disc is filled with a partly transparent colour and then outlined,
                // so the field lines under the discs stay faintly visible.
                c.drawCircle(26 * s, 50 * s, 11 * s, fill);
                c.drawCircle(26 * s, 50 * s, 11 * s, stroke);
                fill.setColor(0x454A78C2);
                c.drawCircle(74 * s, 50 * s, 11 * s, fill);
                c.drawCircle(74 * s, 50 * s, 11 * s, stroke);
                label.setTextSize(14 * s);
                c.drawText("+", 26 * s, 55 * s, label);
                c.drawText("−", 74 * s, 55 * s, label);
                return true;
            }
            case "PHYS_DOPPLER": {
                for (int i = 1; i <= 4; i++) {
                    // For i = 1..4 the centres are x 68, 60, 52, 44 and the radii 9, 18, 27, 36.
                    // The right edges land at 77, 78, 79, 80, bunched 1 unit apart. The left edges
                    // land at 59, 42, 25, 8, spread 17 apart.
                    c.drawCircle((76 - i * 8) * s, 50 * s, (9 * i) * s, stroke);
                }
                fill.setColor(0xFFC3491B);
                // The source dot at x 74 sits just left of the bunched wavefronts. The arrow
                // beyond them shows it moving right.
                c.drawCircle(74 * s, 50 * s, 4.5f * s, fill);
                stroke.setColor(0xFFC3491B);
                arrow(c, stroke, 78 * s, 50 * s, 92 * s, 50 * s, 4 * s);
                return true;
            }
            case "PHYS_INTERFERENCE": {
                // The barrier at x 26 is drawn in three pieces, leaving slits from y 36 to 44 and
                // from y 56 to 64, centred at y 40 and y 60.
                c.drawLine(26 * s, 14 * s, 26 * s, 36 * s, stroke);
                c.drawLine(26 * s, 44 * s, 26 * s, 56 * s, stroke);
                c.drawLine(26 * s, 64 * s, 26 * s, 86 * s, stroke);
                c.drawLine(82 * s, 14 * s, 82 * s, 86 * s, stroke);
                stroke.setColor(0xFF4A78C2);
                // r takes the values 12, 26 and 40. Each arc is centred on a slit and sweeps from
                // −60° to +60°, so the wavefronts spread to the right toward the screen at x 82.
                for (int r = 12; r <= 44; r += 14) {
                    c.drawArc(new RectF((26 - r) * s, (40 - r) * s, (26 + r) * s, (40 + r) * s), -60, 120, false, stroke);
                    c.drawArc(new RectF((26 - r) * s, (60 - r) * s, (26 + r) * s, (60 + r) * s), -60, 120, false, stroke);
                }
                return true;
            }
            case "PHYS_BREWSTER": {
                fill.setColor(0x454A78C2);
                // The lower medium is a filled band below the interface line at y 50.
                c.drawRect(10 * s, 50 * s, 90 * s, 86 * s, fill);
                c.drawLine(10 * s, 50 * s, 90 * s, 50 * s, stroke);
                // The normal line at x 50 is drawn at alpha 100 and the alpha is restored right
                // after.
                stroke.setAlpha(100);
                c.drawLine(50 * s, 12 * s, 50 * s, 88 * s, stroke);
                stroke.setAlpha(255);
                stroke.setColor(0xFFC3491B);
                // The incident ray goes from (18, 18) to (50, 50), a 45° direction. The refracted
                // ray goes on to (68, 86), a step of (18, 36), which is closer to the normal.
                arrow(c, stroke, 18 * s, 18 * s, 50 * s, 50 * s, 6 * s);
                arrow(c, stroke, 50 * s, 50 * s, 68 * s, 86 * s, 6 * s);
                // The reflected ray (50, 50) to (82, 18) mirrors the incident direction (32, 32)
                // as (32, −32). It is drawn at alpha 140, then the alpha is set back to 255.
                stroke.setAlpha(140);
                arrow(c, stroke, 50 * s, 50 * s, 82 * s, 18 * s, 5 * s);
                stroke.setAlpha(255);
                return true;
            }
            case "PHYS_BLACKBODY": {
                arrow(c, stroke, 14 * s, 84 * s, 14 * s, 14 * s, 5 * s);
                arrow(c, stroke, 14 * s, 84 * s, 88 * s, 84 * s, 5 * s);
                Path p = new Path();
                p.moveTo(16 * s, 84 * s);
                // Both curves start at the origin (16, 84). The first has its control points
                // higher and further left, so it peaks higher and earlier than the second curve,
                // which is drawn in a different colour.
                p.cubicTo(28 * s, 10 * s, 42 * s, 20 * s, 84 * s, 76 * s);
                stroke.setColor(0xFFC3491B);
                c.drawPath(p, stroke);
                Path q = new Path();
                q.moveTo(16 * s, 84 * s);
                q.cubicTo(34 * s, 42 * s, 50 * s, 52 * s, 84 * s, 80 * s);
                stroke.setColor(0xFF4A78C2);
                c.drawPath(q, stroke);
                return true;
            }
            case "PHYS_CARNOT": {
                fill.setColor(0x45C3491B);
                // The top box (y 10–26) and bottom box (y 74–90) sit on either side of an engine
                // circle centred at (50, 50) with radius 13.
                c.drawRect(26 * s, 10 * s, 74 * s, 26 * s, fill);
                c.drawRect(26 * s, 10 * s, 74 * s, 26 * s, stroke);
                fill.setColor(0x58F3B84A);
                c.drawCircle(50 * s, 50 * s, 13 * s, fill);
                c.drawCircle(50 * s, 50 * s, 13 * s, stroke);
                fill.setColor(0x454A78C2);
                c.drawRect(26 * s, 74 * s, 74 * s, 90 * s, fill);
                c.drawRect(26 * s, 74 * s, 74 * s, 90 * s, stroke);
                // The arrows end and start on the circle's edge: the top edge is at 50 − 13 = 37,
                // the bottom edge at 63, and the work arrow leaves from the right edge at x 63.
                arrow(c, stroke, 50 * s, 26 * s, 50 * s, 37 * s, 4 * s);
                arrow(c, stroke, 50 * s, 63 * s, 50 * s, 74 * s, 4 * s);
                arrow(c, stroke, 63 * s, 50 * s, 88 * s, 50 * s, 5 * s);
                label.setTextSize(10 * s);
                c.drawText("T_H", 50 * s, 22 * s, label);
                c.drawText("T_C", 50 * s, 86 * s, label);
                c.drawText("W", 84 * s, 44 * s, label);
                return true;
            }
            case "PHYS_ORBIT_KEPLER": {
                // The orbit oval has semi-axes 38 and 24 about the centre (50, 50).
                c.drawOval(new RectF(12 * s, 26 * s, 88 * s, 74 * s), stroke);
                fill.setColor(0xFFF3B84A);
                c.drawCircle(30 * s, 50 * s, 9.5f * s, fill);
                c.drawCircle(30 * s, 50 * s, 9.5f * s, stroke);
                fill.setColor(0xFF4A78C2);
                // The planet at (80, 35.3) is on the oval: (30/38)² + (14.7/24)² ≈ 0.623 + 0.375 ≈
                // 1.
                c.drawCircle(80 * s, 35.3f * s, 5 * s, fill);
                return true;
            }
            case "PHYS_FREE_BODY": {
                fill.setColor(0x58F3B84A);
                c.drawRect(36 * s, 36 * s, 64 * s, 64 * s, fill);
                c.drawRect(36 * s, 36 * s, 64 * s, 64 * s, stroke);
                stroke.setColor(0xFFC3491B);
                // Four force arrows of 24 units start from the midpoints of the box faces and
                // point straight out: up, down, right and left.
                arrow(c, stroke, 50 * s, 36 * s, 50 * s, 12 * s, 6 * s);
                arrow(c, stroke, 50 * s, 64 * s, 50 * s, 88 * s, 6 * s);
                arrow(c, stroke, 64 * s, 50 * s, 88 * s, 50 * s, 6 * s);
                arrow(c, stroke, 36 * s, 50 * s, 12 * s, 50 * s, 6 * s);
                return true;
            }
            case "BIO_RNA": {
                Path p = new Path();
                // 25 samples with x from 12 to 88.8 in steps of 3.2, and y = 46 + 14·sin(0.5·i).
                for (int i = 0; i <= 24; i++) {
                    float x = (12 + i * 3.2f) * s;
                    float y = (46 + 14 * (float) Math.sin(i * 0.5)) * s;
                    if (i == 0) p.moveTo(x, y);
                    else p.lineTo(x, y);
                    // A 14-unit tick hangs below every third sample (i = 1, 4, …, 22, eight ticks)
                    // in the stroke colour in use at the start of this case.
                    if (i % 3 == 1) c.drawLine(x, y, x, y + 14 * s, stroke);
                }
                // The backbone is drawn after the ticks and in the accent colour, so it lies over
                // the tops of the ticks.
                stroke.setColor(0xFFC3491B);
                c.drawPath(p, stroke);
                return true;
            }
            case "BIO_RIBOSOME": {
                fill.setColor(0x454A78C2);
                // The large oval (y 16–56) and the small oval (y 54–82) overlap by two units.
                c.drawOval(new RectF(22 * s, 16 * s, 78 * s, 56 * s), fill);
                c.drawOval(new RectF(22 * s, 16 * s, 78 * s, 56 * s), stroke);
                fill.setColor(0x483E8E6E);
                c.drawOval(new RectF(28 * s, 54 * s, 72 * s, 82 * s), fill);
                c.drawOval(new RectF(28 * s, 54 * s, 72 * s, 82 * s), stroke);
                stroke.setColor(0xFFC3491B);
                // The mRNA line at y 56 is drawn last, so it crosses over both subunit outlines.
                c.drawLine(10 * s, 56 * s, 90 * s, 56 * s, stroke);
                return true;
            }
            case "BIO_CHLOROPLAST": {
                fill.setColor(0x483E8E6E);
                // The outer oval is filled and outlined before the stacks, so the stack outlines
                // are drawn on top of the fill.
                c.drawOval(new RectF(12 * s, 24 * s, 88 * s, 76 * s), fill);
                c.drawOval(new RectF(12 * s, 24 * s, 88 * s, 76 * s), stroke);
                int[] xs = {32, 52, 70};
                for (int i = 0; i < 3; i++) {
                    int tx = xs[i];
                    // ty takes the values 38, 46 and 54 (62 is past 58), so each of the three
                    // columns at x 32, 52 and 70 gets three 14×6 ovals.
                    for (int ty = 38; ty <= 58; ty += 8) {
                        c.drawOval(new RectF((tx - 7) * s, ty * s, (tx + 7) * s, (ty + 6) * s), stroke);
                    }
                }
                return true;
            }
            case "BIO_BRAIN": {
                fill.setColor(0x58F3B84A);
                c.drawOval(new RectF(16 * s, 20 * s, 84 * s, 72 * s), fill);
                c.drawOval(new RectF(16 * s, 20 * s, 84 * s, 72 * s), stroke);
                // One upper half-arc and one lower half-arc inside the outline draw the folds. The
                // line below the oval, from y 72 to 88, is the stem.
                c.drawArc(new RectF(24 * s, 30 * s, 54 * s, 56 * s), 180, 180, false, stroke);
                c.drawArc(new RectF(46 * s, 32 * s, 74 * s, 60 * s), 0, 180, false, stroke);
                c.drawLine(50 * s, 72 * s, 50 * s, 88 * s, stroke);
                return true;
            }
            case "BIO_KIDNEY": {
                fill.setColor(0x45C3491B);
                Path k = new Path();
                // The closed outline is made of three cubics: the convex outer side, the lower
                // part of the inner side ending at the notch (42, 50), and the upper part back to
                // the start point.
                k.moveTo(48 * s, 16 * s);
                k.cubicTo(84 * s, 14 * s, 84 * s, 86 * s, 48 * s, 84 * s);
                k.cubicTo(24 * s, 84 * s, 24 * s, 62 * s, 42 * s, 50 * s);
                k.cubicTo(24 * s, 38 * s, 24 * s, 16 * s, 48 * s, 16 * s);
                k.close();
                c.drawPath(k, fill);
                c.drawPath(k, stroke);
                // A short line leaves the notch side at y 50 and goes left to x 16.
                c.drawLine(34 * s, 50 * s, 16 * s, 50 * s, stroke);
                return true;
            }
            case "BIO_EYE": {
                // Two 140° arcs of the same oval, one across the top (200°–340°) and one across
                // the bottom (20°–160°), leave pointed corners at the left and right ends.
                c.drawArc(new RectF(10 * s, 20 * s, 90 * s, 80 * s), 200, 140, false, stroke);
                c.drawArc(new RectF(10 * s, 20 * s, 90 * s, 80 * s), 20, 140, false, stroke);
                fill.setColor(0x454A78C2);
                c.drawCircle(50 * s, 50 * s, 16 * s, fill);
                c.drawCircle(50 * s, 50 * s, 16 * s, stroke);
                // The pupil is filled with textColor, and the fill paint keeps that colour after
                // the call.
                fill.setColor(textColor);
                c.drawCircle(50 * s, 50 * s, 7 * s, fill);
                return true;
            }
            case "BIO_BLOOD_CELL": {
                fill.setColor(0x45C3491B);
                c.drawCircle(50 * s, 50 * s, 32 * s, fill);
                c.drawCircle(50 * s, 50 * s, 32 * s, stroke);
                // The inner disc uses the same colour with a lower alpha, 0x30 instead of 0x45, so
                // the centre looks paler.
                fill.setColor(0x30C3491B);
                c.drawCircle(50 * s, 50 * s, 16 * s, fill);
                c.drawCircle(50 * s, 50 * s, 16 * s, stroke);
                return true;
            }
            case "BIO_ACTION_POT": {
                // The vertical axis runs from y 84, but the time axis sits at y 70, so the trace
                // can dip below it.
                arrow(c, stroke, 14 * s, 84 * s, 14 * s, 14 * s, 5 * s);
                arrow(c, stroke, 14 * s, 70 * s, 88 * s, 70 * s, 5 * s);
                Path ap = new Path();
                // Flat at y 68, then a rise to the peak at y 18, a fall to y 80 below the time
                // axis, and a curve back to y 68.
                ap.moveTo(16 * s, 68 * s);
                ap.lineTo(30 * s, 68 * s);
                ap.lineTo(42 * s, 18 * s);
                ap.lineTo(54 * s, 80 * s);
                ap.quadTo(66 * s, 68 * s, 84 * s, 68 * s);
                stroke.setColor(0xFFC3491B);
                c.drawPath(ap, stroke);
                return true;
            }
            case "BIO_DOSE_RESP": {
                arrow(c, stroke, 14 * s, 84 * s, 14 * s, 14 * s, 5 * s);
                arrow(c, stroke, 14 * s, 84 * s, 88 * s, 84 * s, 5 * s);
                Path d = new Path();
                d.moveTo(18 * s, 80 * s);
                // At t = 0.5 the curve passes (48.75, 50.75), close to where the two guide lines
                // meet at (50, 50).
                d.cubicTo(46 * s, 80 * s, 50 * s, 22 * s, 84 * s, 20 * s);
                stroke.setColor(0xFF3E8E6E);
                c.drawPath(d, stroke);
                // The guide lines are drawn in the same colour as the curve and run from the
                // vertical axis across, then down to the horizontal axis.
                c.drawLine(14 * s, 50 * s, 50 * s, 50 * s, stroke);
                c.drawLine(50 * s, 50 * s, 50 * s, 84 * s, stroke);
                return true;
            }
            case "BIO_MITOSIS": {
                // A circle of radius 32 with four radii that split it into unequal sectors; each
                // phase name sits inside one sector.
                c.drawCircle(50 * s, 50 * s, 32 * s, stroke);
                c.drawLine(50 * s, 18 * s, 50 * s, 50 * s, stroke);
                c.drawLine(50 * s, 50 * s, 82 * s, 50 * s, stroke);
                c.drawLine(50 * s, 50 * s, 26 * s, 72 * s, stroke);
                c.drawLine(50 * s, 50 * s, 36 * s, 21 * s, stroke);
                label.setTextSize(10 * s);
                c.drawText("G₁", 66 * s, 38 * s, label);
                c.drawText("S", 62 * s, 68 * s, label);
                c.drawText("G₂", 30 * s, 52 * s, label);
                c.drawText("M", 44 * s, 30 * s, label);
                return true;
            }
            case "CS_SERVER": {
                // Three units at y 18, 42 and 66. Each is 18 tall, so there is a 6-unit gap
                // between units.
                for (int y : new int[]{18, 42, 66}) {
                    fill.setColor(0x454A78C2);
                    c.drawRoundRect(new RectF(20 * s, y * s, 80 * s, (y + 18) * s), 4 * s, 4 * s, fill);
                    c.drawRoundRect(new RectF(20 * s, y * s, 80 * s, (y + 18) * s), 4 * s, 4 * s, stroke);
                    // The status light changes the fill colour, so the unit fill is set again at
                    // the start of each iteration.
                    fill.setColor(0xFFC3491B);
                    c.drawCircle(30 * s, (y + 9) * s, 2.8f * s, fill);
                }
                return true;
            }
            case "CS_CLOUD": {
                fill.setColor(0x454A78C2);
                // Three overlapping discs form the puffs. The rectangle from x 34 to 70 fills in
                // the flat base between them.
                c.drawCircle(34 * s, 54 * s, 16 * s, fill);
                c.drawCircle(52 * s, 44 * s, 20 * s, fill);
                c.drawCircle(70 * s, 56 * s, 14 * s, fill);
                c.drawRect(34 * s, 52 * s, 70 * s, 70 * s, fill);
                // The outline is built from three partial arcs plus the base line, so the outline
                // is not drawn around the overlaps between the puffs.
                c.drawArc(new RectF(18 * s, 38 * s, 50 * s, 70 * s), 90, 175, false, stroke);
                c.drawArc(new RectF(32 * s, 24 * s, 72 * s, 64 * s), 195, 160, false, stroke);
                c.drawArc(new RectF(56 * s, 42 * s, 84 * s, 70 * s), -60, 150, false, stroke);
                c.drawLine(34 * s, 70 * s, 70 * s, 70 * s, stroke);
                return true;
            }
            case "CS_ROUTER": {
                fill.setColor(0x483E8E6E);
                c.drawCircle(50 * s, 50 * s, 28 * s, fill);
                c.drawCircle(50 * s, 50 * s, 28 * s, stroke);
                // Two opposite arrows inside the disc, one going right at y 40 and one going left
                // at y 60.
                arrow(c, stroke, 30 * s, 40 * s, 70 * s, 40 * s, 5 * s);
                arrow(c, stroke, 70 * s, 60 * s, 30 * s, 60 * s, 5 * s);
                return true;
            }
            case "CS_FIREWALL": {
                fill.setColor(0x45C3491B);
                c.drawRect(16 * s, 22 * s, 84 * s, 78 * s, fill);
                c.drawRect(16 * s, 22 * s, 84 * s, 78 * s, stroke);
                // Mortar lines at y 40 and 58 divide the wall into three courses.
                for (int y : new int[]{40, 58}) c.drawLine(16 * s, y * s, 84 * s, y * s, stroke);
                // The vertical joints are staggered course by course: x 40 and 64 on top, x 50 in
                // the middle, x 34 and 66 at the bottom.
                c.drawLine(40 * s, 22 * s, 40 * s, 40 * s, stroke);
                c.drawLine(64 * s, 22 * s, 64 * s, 40 * s, stroke);
                c.drawLine(50 * s, 40 * s, 50 * s, 58 * s, stroke);
                c.drawLine(34 * s, 58 * s, 34 * s, 78 * s, stroke);
                c.drawLine(66 * s, 58 * s, 66 * s, 78 * s, stroke);
                return true;
            }
            case "CS_CLIENT_SERVER": {
                fill.setColor(0x454A78C2);
                // The client box on the left is smaller than the server box on the right.
                c.drawRect(10 * s, 32 * s, 34 * s, 64 * s, fill);
                c.drawRect(10 * s, 32 * s, 34 * s, 64 * s, stroke);
                fill.setColor(0x58F3B84A);
                c.drawRect(66 * s, 26 * s, 90 * s, 72 * s, fill);
                c.drawRect(66 * s, 26 * s, 90 * s, 72 * s, stroke);
                // The request arrow goes right at y 42 and the response arrow goes left at y 56,
                // both in the gap between the boxes.
                arrow(c, stroke, 36 * s, 42 * s, 64 * s, 42 * s, 5 * s);
                arrow(c, stroke, 64 * s, 56 * s, 36 * s, 56 * s, 5 * s);
                return true;
            }
            case "CS_FSM": {
                fill.setColor(0x454A78C2);
                c.drawCircle(28 * s, 50 * s, 14 * s, fill);
                c.drawCircle(28 * s, 50 * s, 14 * s, stroke);
                fill.setColor(0x483E8E6E);
                c.drawCircle(72 * s, 50 * s, 14 * s, fill);
                c.drawCircle(72 * s, 50 * s, 14 * s, stroke);
                // An extra inner ring of radius 10 makes the right-hand state a double circle.
                c.drawCircle(72 * s, 50 * s, 10 * s, stroke);
                // Upper and lower 140° arcs between the state centres stand for transitions in the
                // two directions.
                c.drawArc(new RectF(28 * s, 22 * s, 72 * s, 56 * s), 200, 140, false, stroke);
                c.drawArc(new RectF(28 * s, 44 * s, 72 * s, 78 * s), 20, 140, false, stroke);
                return true;
            }
            case "CS_ARRAY": {
                for (int i = 0; i < 4; i++) {
                    // Four adjacent 20-unit cells starting at x 10, 30, 50 and 70, ending at x 90.
                    float bx = (10 + i * 20) * s;
                    // Even and odd cells use alternating fill colours.
                    fill.setColor(i % 2 == 0 ? 0x454A78C2 : 0x58F3B84A);
                    c.drawRect(bx, 34 * s, bx + 20 * s, 60 * s, fill);
                    c.drawRect(bx, 34 * s, bx + 20 * s, 60 * s, stroke);
                    label.setTextSize(10 * s);
                    // The index text goes at each cell's x plus 10, the cell's horizontal
                    // midpoint, below the cells.
                    c.drawText(String.valueOf(i), bx + 10 * s, 74 * s, label);
                }
                return true;
            }
            case "CS_HASH_TABLE": {
                for (int i = 0; i < 3; i++) {
                    // Rows start at y 20, 42 and 64 and are 18 tall. In each row an arrow links
                    // the key cell (x 14–36) to the value cell (x 56–86).
                    float by = (20 + i * 22) * s;
                    fill.setColor(0x58F3B84A);
                    c.drawRect(14 * s, by, 36 * s, by + 18 * s, fill);
                    c.drawRect(14 * s, by, 36 * s, by + 18 * s, stroke);
                    arrow(c, stroke, 36 * s, by + 9 * s, 56 * s, by + 9 * s, 4 * s);
                    fill.setColor(0x454A78C2);
                    c.drawRect(56 * s, by, 86 * s, by + 18 * s, fill);
                    c.drawRect(56 * s, by, 86 * s, by + 18 * s, stroke);
                }
                return true;
            }
            case "CS_UML_CLASS": {
                // The whole box is filled opaque first, then the header band is filled, then the
                // outer outline is drawn, so the header colour doesn't cover the border.
                fill.setColor(0xFFFFFDF7);
                c.drawRect(18 * s, 14 * s, 82 * s, 86 * s, fill);
                fill.setColor(0x58F3B84A);
                c.drawRect(18 * s, 14 * s, 82 * s, 34 * s, fill);
                c.drawRect(18 * s, 14 * s, 82 * s, 86 * s, stroke);
                // Dividers at y 34 and y 60 split the box into three compartments.
                c.drawLine(18 * s, 34 * s, 82 * s, 34 * s, stroke);
                c.drawLine(18 * s, 60 * s, 82 * s, 60 * s, stroke);
                label.setTextSize(11 * s);
                c.drawText("Class", 50 * s, 28 * s, label);
                return true;
            }
            case "CS_CNN": {
                for (int i = 0; i < 4; i++) {
                    // For i = 0..3 the layers start at x 12, 32, 52 and 72 with heights 36, 31, 26
                    // and 21. Each is centred on y 50, so its top is at 50 − height / 2.
                    float bx = (12 + i * 20) * s;
                    float bh = (36 - i * 5) * s;
                    float top = 50 * s - bh / 2f;
                    fill.setColor(i % 2 == 0 ? 0x454A78C2 : 0x483E8E6E);
                    c.drawRect(bx, top, bx + 14 * s, top + bh, fill);
                    c.drawRect(bx, top, bx + 14 * s, top + bh, stroke);
                }
                return true;
            }
            case "ENG_AIRFOIL": {
                Path p = new Path();
                // Two cubics share both ends, (14, 54) and (88, 52). The upper one bulges toward y
                // 30 and the lower one stays close to the chord, which gives a cambered section.
                p.moveTo(14 * s, 54 * s);
                p.cubicTo(18 * s, 26 * s, 54 * s, 32 * s, 88 * s, 52 * s);
                p.cubicTo(56 * s, 60 * s, 20 * s, 64 * s, 14 * s, 54 * s);
                p.close();
                fill.setColor(0x454A78C2);
                c.drawPath(p, fill);
                c.drawPath(p, stroke);
                stroke.setColor(0xFFC3491B);
                // The lift arrow points up from the upper surface at x 44 to y 14.
                arrow(c, stroke, 44 * s, 38 * s, 44 * s, 14 * s, 6 * s);
                return true;
            }
            case "ENG_BEARING": {
                // The outer race has radius 34 and the inner race radius 18. Balls of radius 6 on
                // the radius-26 circle span 20 to 32, so they fit between the races without
                // touching them.
                c.drawCircle(50 * s, 50 * s, 34 * s, stroke);
                c.drawCircle(50 * s, 50 * s, 18 * s, stroke);
                for (int i = 0; i < 8; i++) {
                    // Eight balls at 45° steps (π/4).
                    double a = i * Math.PI / 4;
                    fill.setColor(0x58F3B84A);
                    c.drawCircle(50 * s + (float) Math.cos(a) * 26 * s, 50 * s + (float) Math.sin(a) * 26 * s, 6 * s, fill);
                    c.drawCircle(50 * s + (float) Math.cos(a) * 26 * s, 50 * s + (float) Math.sin(a) * 26 * s, 6 * s, stroke);
                }
                return true;
            }
            case "ENG_CAM": {
                fill.setColor(0x58F3B84A);
                c.drawOval(new RectF(22 * s, 34 * s, 78 * s, 84 * s), fill);
                c.drawOval(new RectF(22 * s, 34 * s, 78 * s, 84 * s), stroke);
                // The shaft circle at (50, 66) sits below the centre of the cam oval.
                c.drawCircle(50 * s, 66 * s, 6 * s, stroke);
                c.drawLine(50 * s, 10 * s, 50 * s, 34 * s, stroke);
                // The roller circle at (50, 30) with radius 4 reaches y 34, the top of the cam
                // oval, so the follower rod rests on the cam.
                c.drawCircle(50 * s, 30 * s, 4 * s, stroke);
                return true;
            }
            case "ENG_SPRING_MASS_DAMP": {
                // The ceiling line at y 14 is the shared support for the spring on the left and
                // the damper on the right.
                c.drawLine(20 * s, 14 * s, 80 * s, 14 * s, stroke);
                // Spring zigzag
                c.drawLine(34 * s, 14 * s, 34 * s, 22 * s, stroke);
                c.drawLine(34 * s, 22 * s, 26 * s, 30 * s, stroke);
                c.drawLine(26 * s, 30 * s, 42 * s, 38 * s, stroke);
                c.drawLine(42 * s, 38 * s, 34 * s, 46 * s, stroke);
                c.drawLine(34 * s, 46 * s, 34 * s, 56 * s, stroke);
                // Damper piston and cylinder
                c.drawLine(66 * s, 14 * s, 66 * s, 36 * s, stroke);
                // Piston head at y 36 inside an open-topped cylinder (x 57–75, bottom at y 46),
                // with a rod from the cylinder bottom down to the mass at y 56.
                c.drawLine(59 * s, 36 * s, 73 * s, 36 * s, stroke);
                c.drawLine(57 * s, 30 * s, 57 * s, 46 * s, stroke);
                c.drawLine(57 * s, 46 * s, 75 * s, 46 * s, stroke);
                c.drawLine(75 * s, 46 * s, 75 * s, 30 * s, stroke);
                c.drawLine(66 * s, 46 * s, 66 * s, 56 * s, stroke);
                fill.setColor(0x454A78C2);
                // The mass block spans y 56 to 82, where both the spring and the damper rod end.
                c.drawRect(22 * s, 56 * s, 78 * s, 82 * s, fill);
                c.drawRect(22 * s, 56 * s, 78 * s, 82 * s, stroke);
                label.setTextSize(13 * s);
                c.drawText("m", 50 * s, 73 * s, label);
                return true;
            }
            case "ENG_SHEAR_MOMENT": {
                // The shear axis is at y 34. One block sits above it on the left half and the
                // other below it on the right half.
                c.drawLine(14 * s, 34 * s, 86 * s, 34 * s, stroke);
                fill.setColor(0x454A78C2);
                c.drawRect(14 * s, 18 * s, 50 * s, 34 * s, fill);
                c.drawRect(50 * s, 34 * s, 86 * s, 48 * s, fill);
                c.drawRect(14 * s, 18 * s, 50 * s, 34 * s, stroke);
                c.drawRect(50 * s, 34 * s, 86 * s, 48 * s, stroke);
                // The moment axis is at y 82, with a triangle rising to its peak at (50, 56).
                c.drawLine(14 * s, 82 * s, 86 * s, 82 * s, stroke);
                Path shear = new Path();
                shear.moveTo(14 * s, 82 * s);
                shear.lineTo(50 * s, 56 * s);
                shear.lineTo(86 * s, 82 * s);
                shear.close();
                fill.setColor(0x58F3B84A);
                c.drawPath(shear, fill);
                c.drawPath(shear, stroke);
                return true;
            }
            case "ENG_FRAME": {
                // Two columns with a roof beam at y 24 and a second beam at y 52. The short base
                // lines at y 82 mark the column supports.
                c.drawLine(20 * s, 82 * s, 20 * s, 24 * s, stroke);
                c.drawLine(80 * s, 24 * s, 80 * s, 82 * s, stroke);
                c.drawLine(20 * s, 24 * s, 80 * s, 24 * s, stroke);
                c.drawLine(20 * s, 52 * s, 80 * s, 52 * s, stroke);
                c.drawLine(10 * s, 82 * s, 30 * s, 82 * s, stroke);
                c.drawLine(70 * s, 82 * s, 90 * s, 82 * s, stroke);
                return true;
            }
            case "ENG_FOUNDATION": {
                fill.setColor(0x454A78C2);
                // The column (x 40–60) stands on the wider footing (x 16–84), which spans y 52 to
                // 68.
                c.drawRect(40 * s, 18 * s, 60 * s, 52 * s, fill);
                c.drawRect(40 * s, 18 * s, 60 * s, 52 * s, stroke);
                fill.setColor(0x58F3B84A);
                c.drawRect(16 * s, 52 * s, 84 * s, 68 * s, fill);
                c.drawRect(16 * s, 52 * s, 84 * s, 68 * s, stroke);
                stroke.setColor(0xFFC3491B);
                // x takes the values 22, 36, 50, 64 and 78. The five accent-coloured soil arrows
                // point up from y 86 to y 70, just under the footing.
                for (int x = 22; x <= 78; x += 14) {
                    arrow(c, stroke, x * s, 86 * s, x * s, 70 * s, 4 * s);
                }
                return true;
            }
            case "ENG_HEAT_EXCH_SHELL": {
                fill.setColor(0x454A78C2);
                c.drawRoundRect(new RectF(14 * s, 30 * s, 86 * s, 70 * s), 14 * s, 14 * s, fill);
                c.drawRoundRect(new RectF(14 * s, 30 * s, 86 * s, 70 * s), 14 * s, 14 * s, stroke);
                // Baffles alternate: from the top at x 34 and 70 down to y 58, and from the bottom
                // at x 54 up to y 42.
                c.drawLine(34 * s, 30 * s, 34 * s, 58 * s, stroke);
                c.drawLine(54 * s, 42 * s, 54 * s, 70 * s, stroke);
                c.drawLine(70 * s, 30 * s, 70 * s, 58 * s, stroke);
                // Inlet and outlet nozzles sit at opposite corners: the top one at x 28 and the
                // bottom one at x 72.
                c.drawLine(28 * s, 16 * s, 28 * s, 30 * s, stroke);
                c.drawLine(72 * s, 70 * s, 72 * s, 84 * s, stroke);
                return true;
            }
            case "ENG_NOZZLE": {
                Path nozzle = new Path();
                nozzle.moveTo(12 * s, 20 * s);
                // The two walls curve toward each other. At t = 0.5 both are at x 47, with the top
                // wall at y 30 and the bottom wall at y 70, so the throat there is 40 units wide,
                // against 60 at the inlet and 68 at the outlet.
                nozzle.quadTo(44 * s, 42 * s, 88 * s, 16 * s);
                Path bot = new Path();
                bot.moveTo(12 * s, 80 * s);
                bot.quadTo(44 * s, 58 * s, 88 * s, 84 * s);
                c.drawPath(nozzle, stroke);
                c.drawPath(bot, stroke);
                stroke.setColor(0xFFC3491B);
                arrow(c, stroke, 22 * s, 50 * s, 78 * s, 50 * s, 6 * s);
                return true;
            }
            case "ENG_PIPE_ELBOW": {
                // The pipe walls are at y 26 and 74, and the centreline is at y 50.
                c.drawLine(12 * s, 26 * s, 88 * s, 26 * s, stroke);
                c.drawLine(12 * s, 74 * s, 88 * s, 74 * s, stroke);
                Path flow = new Path();
                flow.moveTo(30 * s, 26 * s);
                // The profile runs from wall to wall. Its control point is at the mid-height, so y
                // moves evenly with t and the tip at t = 0.5 reaches x 56, the same x as the
                // centre arrow's head.
                flow.quadTo(82 * s, 50 * s, 30 * s, 74 * s);
                stroke.setColor(0xFF4A78C2);
                c.drawPath(flow, stroke);
                arrow(c, stroke, 30 * s, 50 * s, 56 * s, 50 * s, 5 * s);
                // The side arrows are only 16 long against the centre arrow's 26, showing slower
                // flow near the walls.
                arrow(c, stroke, 30 * s, 38 * s, 46 * s, 38 * s, 4 * s);
                arrow(c, stroke, 30 * s, 62 * s, 46 * s, 62 * s, 4 * s);
                return true;
            }
            case "MATH_HYPERBOLA": {
                // Both axes cross at the centre (50, 50).
                c.drawLine(10 * s, 50 * s, 90 * s, 50 * s, stroke);
                c.drawLine(50 * s, 10 * s, 50 * s, 90 * s, stroke);
                stroke.setColor(0xFFC3491B);
                Path h1 = new Path();
                h1.moveTo(16 * s, 20 * s);
                // Each branch is a quadratic curve. At t = 0.5 the left branch reaches x 29 and
                // the right branch x 71, so both vertices lie on the x axis and the branches open
                // away from the centre.
                h1.quadTo(42 * s, 50 * s, 16 * s, 80 * s);
                c.drawPath(h1, stroke);
                Path h2 = new Path();
                h2.moveTo(84 * s, 20 * s);
                h2.quadTo(58 * s, 50 * s, 84 * s, 80 * s);
                c.drawPath(h2, stroke);
                return true;
            }
            case "MATH_ELLIPSE": {
                fill.setColor(0x454A78C2);
                // The oval has semi-axes 38 and 24, so the focal distance is √(38² − 24²) ≈ 29.46.
                c.drawOval(new RectF(12 * s, 26 * s, 88 * s, 74 * s), fill);
                c.drawOval(new RectF(12 * s, 26 * s, 88 * s, 74 * s), stroke);
                c.drawLine(12 * s, 50 * s, 88 * s, 50 * s, stroke);
                c.drawLine(50 * s, 26 * s, 50 * s, 74 * s, stroke);
                fill.setColor(0xFFC3491B);
                // The foci at x 20.5 and 79.5 are 50 ∓ 29.5, placed from that focal distance.
                c.drawCircle(20.5f * s, 50 * s, 3.5f * s, fill);
                c.drawCircle(79.5f * s, 50 * s, 3.5f * s, fill);
                return true;
            }
            case "MATH_SINE_COS": {
                c.drawLine(10 * s, 50 * s, 90 * s, 50 * s, stroke);
                Path sin = new Path();
                Path cos = new Path();
                for (int i = 0; i <= 40; i++) {
                    // 41 samples with x from 10 to 90 in steps of 2. t goes from 0 to 4π, so each
                    // curve shows two full periods.
                    float x = (10 + i * 2) * s;
                    double t = i * Math.PI / 10;
                    // Subtracting from 50 turns positive values upward, because Canvas y grows
                    // downward. The amplitude is 24 grid units.
                    float ys = 50 - 24 * (float) Math.sin(t);
                    float yc = 50 - 24 * (float) Math.cos(t);
                    if (i == 0) {
                        sin.moveTo(x, ys * s);
                        cos.moveTo(x, yc * s);
                    } else {
                        sin.lineTo(x, ys * s);
                        cos.lineTo(x, yc * s);
                    }
                }
                stroke.setColor(0xFFC3491B);
                // sin and cos are each given their own stroke colour just before they are drawn.
                // The stroke paint keeps the second one afterwards.
                c.drawPath(sin, stroke);
                stroke.setColor(0xFF4A78C2);
                c.drawPath(cos, stroke);
                return true;
            }
            case "MATH_TANGENT_DERIV": {
                arrow(c, stroke, 14 * s, 84 * s, 14 * s, 14 * s, 5 * s);
                arrow(c, stroke, 14 * s, 84 * s, 88 * s, 84 * s, 5 * s);
                Path curve = new Path();
                curve.moveTo(18 * s, 78 * s);
                // Quadratic from (18, 78) to (82, 18). At t = 0.5 it passes exactly (54, 61), and
                // its slope there is (18 − 78) / (82 − 18) = −60 / 64.
                curve.quadTo(58 * s, 74 * s, 82 * s, 18 * s);
                c.drawPath(curve, stroke);
                stroke.setColor(0xFFC3491B);
                // The tangent segment has slope −45 / 48 = −0.9375 and passes the marked point: at
                // x 54, y = 81.6 − 22·0.9375 ≈ 61.
                c.drawLine(32 * s, 81.6f * s, 80 * s, 36.6f * s, stroke);
                fill.setColor(0xFFC3491B);
                c.drawCircle(54 * s, 61 * s, 4 * s, fill);
                return true;
            }
            case "MATH_VECTOR_ADD": {
                // A = (52, 0) and B = (18, −48) both start at (16, 76).
                arrow(c, stroke, 16 * s, 76 * s, 68 * s, 76 * s, 6 * s);
                arrow(c, stroke, 16 * s, 76 * s, 34 * s, 28 * s, 6 * s);
                // The two faint lines copy B onto the tip of A and A onto the tip of B, closing
                // the parallelogram. Alpha is restored afterwards.
                stroke.setAlpha(95);
                c.drawLine(68 * s, 76 * s, 86 * s, 28 * s, stroke);
                c.drawLine(34 * s, 28 * s, 86 * s, 28 * s, stroke);
                stroke.setAlpha(255);
                stroke.setColor(0xFFC3491B);
                // The resultant ends at (16 + 52 + 18, 76 + 0 − 48) = (86, 28), the far corner of
                // the parallelogram.
                arrow(c, stroke, 16 * s, 76 * s, 86 * s, 28 * s, 7 * s);
                return true;
            }
            case "MATH_BOX_PLOT": {
                // Whiskers run from the box edges at x 32 and 70 out to end caps at x 14 and 88.
                c.drawLine(14 * s, 50 * s, 32 * s, 50 * s, stroke);
                c.drawLine(70 * s, 50 * s, 88 * s, 50 * s, stroke);
                c.drawLine(14 * s, 38 * s, 14 * s, 62 * s, stroke);
                c.drawLine(88 * s, 38 * s, 88 * s, 62 * s, stroke);
                fill.setColor(0x58F3B84A);
                c.drawRect(32 * s, 32 * s, 70 * s, 68 * s, fill);
                c.drawRect(32 * s, 32 * s, 70 * s, 68 * s, stroke);
                stroke.setColor(0xFFC3491B);
                // The median line at x 48 is drawn in the accent colour, off-centre within the box
                // from x 32 to 70.
                c.drawLine(48 * s, 32 * s, 48 * s, 68 * s, stroke);
                return true;
            }
            case "MATH_HISTOGRAM": {
                // Bar heights in grid units. Each bar is drawn from y 84 up to 84 minus its
                // height.
                float[] hs = {24, 48, 62, 42, 28};
                arrow(c, stroke, 14 * s, 84 * s, 14 * s, 14 * s, 5 * s);
                arrow(c, stroke, 14 * s, 84 * s, 88 * s, 84 * s, 5 * s);
                for (int i = 0; i < 5; i++) {
                    // Five 13-unit bars start at x 18, 31, 44, 57 and 70, with no gaps between
                    // them, ending at x 83.
                    float bx = (18 + i * 13) * s;
                    // Only the middle, tallest bar (i = 2) gets the other fill colour.
                    fill.setColor(i == 2 ? 0x58F3B84A : 0x454A78C2);
                    c.drawRect(bx, (84 - hs[i]) * s, bx + 13 * s, 84 * s, fill);
                    c.drawRect(bx, (84 - hs[i]) * s, bx + 13 * s, 84 * s, stroke);
                }
                return true;
            }
            case "MATH_TORUS": {
                fill.setColor(0x454A78C2);
                // The outer oval is filled and outlined first.
                c.drawOval(new RectF(12 * s, 26 * s, 88 * s, 74 * s), fill);
                c.drawOval(new RectF(12 * s, 26 * s, 88 * s, 74 * s), stroke);
                fill.setColor(0xFFFFFDF7);
                // The hole is an opaque oval painted over the body fill, so the hole looks empty.
                c.drawOval(new RectF(34 * s, 42 * s, 66 * s, 58 * s), fill);
                // Two partial arcs draw the inner edges of the ring around the hole, one lower and
                // one upper.
                c.drawArc(new RectF(32 * s, 38 * s, 68 * s, 60 * s), 15, 150, false, stroke);
                c.drawArc(new RectF(36 * s, 44 * s, 64 * s, 60 * s), 200, 140, false, stroke);
                return true;
            }
            default:
                // Any key without a case reaches here, nothing is drawn, and the caller is told so
                // by the false result.
                return false;
        }
    }

    /**
     * cx, cy and r are already-scaled values. The edge runs from vertex edge to vertex edge + 1 of
     * a regular polygon that starts at startDeg. Example: centre (44, 54), r 28, start −30°, edge
     * 0 gives vertices (68.25, 40) and (68.25, 68). After moving 20% toward the centre they become
     * (63.4, 42.8) and (63.4, 65.2). Trimming 14% of the 22.4 length from each end gives a line
     * from y ≈ 45.9 to ≈ 62.1.
     */
    private static void insetDoubleBond(Canvas c, Paint p, float cx, float cy, float r, int sides, float startDeg, int edge) {
        double step = 360.0 / sides;
        double a0 = Math.toRadians(startDeg + edge * step);
        double a1 = Math.toRadians(startDeg + (edge + 1) * step);
        float x0 = cx + (float) Math.cos(a0) * r;
        float y0 = cy + (float) Math.sin(a0) * r;
        float x1 = cx + (float) Math.cos(a1) * r;
        float y1 = cy + (float) Math.sin(a1) * r;
        // Each endpoint moves 20% of the way toward the ring centre, so the second stroke lies
        // inside the ring parallel to its edge.
        float insetRatio = 0.2f;
        float sx0 = x0 + (cx - x0) * insetRatio;
        float sy0 = y0 + (cy - y0) * insetRatio;
        float sx1 = x1 + (cx - x1) * insetRatio;
        float sy1 = y1 + (cy - y1) * insetRatio;
        // Each end of the inset segment is cut back by 14% of its length, so the stroke stays
        // clear of the neighbouring ring edges.
        float shorten = 0.14f;
        float ax = sx0 + (sx1 - sx0) * shorten;
        float ay = sy0 + (sy1 - sy0) * shorten;
        float bx = sx1 + (sx0 - sx1) * shorten;
        float by = sy1 + (sy0 - sy1) * shorten;
        c.drawLine(ax, ay, bx, by, p);
    }

    /**
     * Returns a closed hexagon with vertices at startDeg + i·60°. Because y points down on Canvas,
     * increasing angles go clockwise on screen.
     */
    private static Path ring6(float cx, float cy, float r, float startDeg) {
        Path p = new Path();
        for (int i = 0; i < 6; i++) {
            double a = Math.toRadians(startDeg + i * 60.0);
            float x = cx + (float) Math.cos(a) * r;
            float y = cy + (float) Math.sin(a) * r;
            if (i == 0) p.moveTo(x, y);
            else p.lineTo(x, y);
        }
        p.close();
        return p;
    }

    /**
     * Returns a closed pentagon with vertices at startDeg + i·72°. With startDeg 90 the first
     * vertex is straight below the centre.
     */
    private static Path ring5(float cx, float cy, float r, float startDeg) {
        Path p = new Path();
        for (int i = 0; i < 5; i++) {
            double a = Math.toRadians(startDeg + i * 72.0);
            float x = cx + (float) Math.cos(a) * r;
            float y = cy + (float) Math.sin(a) * r;
            if (i == 0) p.moveTo(x, y);
            else p.lineTo(x, y);
        }
        p.close();
        return p;
    }

    /**
     * Draws the shaft, then two head strokes of length head that leave the tip at ±0.52 rad (about
     * 30°) from the reverse direction. Example: (14, 84) to (88, 84) with head 5 gives heads
     * ending at about (83.66, 86.48) and (83.66, 81.52).
     */
    private static void arrow(Canvas c, Paint p, float x1, float y1, float x2, float y2, float head) {
        c.drawLine(x1, y1, x2, y2, p);
        // atan2 gives the shaft direction in screen coordinates. If the start and end points
        // coincide it returns 0, and the head is drawn as if the arrow pointed right.
        double ang = Math.atan2(y2 - y1, x2 - x1);
        float hx1 = x2 - (float) (Math.cos(ang - 0.52) * head);
        float hy1 = y2 - (float) (Math.sin(ang - 0.52) * head);
        c.drawLine(x2, y2, hx1, hy1, p);
        float hx2 = x2 - (float) (Math.cos(ang + 0.52) * head);
        float hy2 = y2 - (float) (Math.sin(ang + 0.52) * head);
        c.drawLine(x2, y2, hx2, hy2, p);
    }
}
