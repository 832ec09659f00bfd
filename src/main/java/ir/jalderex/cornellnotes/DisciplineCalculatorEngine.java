/*
 * Provides stateless calculators for electrical, structural and mechanical engineering, number
 * bases and IPv4 subnets, parallel speedup, algebra, statistics, clinical indices, finance and
 * physics. Each entry method reads its fields as text through num (or norm for raw text), checks
 * ranges, computes with double or BigInteger arithmetic, and returns a CalcResult holding a
 * success flag, a summary line, multi-line details and a formula caption. Invalid input is
 * reported through CalcResult.error rather than as an exception, and parse failures in the base
 * and subnet tools are caught for the same purpose. All formatting uses Locale.US, so decimals
 * print with a period whatever the device locale. No state is shared between calls, so the methods
 * can run in any order.
 */
package ir.jalderex.cornellnotes;

import ir.jalderex.cornellnotes.ChemistryCalculatorEngine.CalcResult;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * موتورهای محاسبه برای رشته‌های مهندسی (برق، سازه، مکانیک، شبکه)، ریاضی، آمار،
 * پزشکی، مالی و فیزیک.
 */
final class DisciplineCalculatorEngine {

    /**
     * The private constructor stops instantiation; the class holds only static methods.
     */
    private DisciplineCalculatorEngine() {}

    /**
     * Callers treat a null result as a missing or unreadable field, so every solver checks for
     * null before using a value.
     */
    private static Double num(String s) { return ChemistryCalculatorEngine.parseNum(s); }
    /**
     * Applied before any regex splitting or BigInteger parsing, so those steps see the normalized
     * digit text.
     */
    private static String norm(String s) { return ChemistryCalculatorEngine.normalizeDigits(s); }

    // ================= 1. مهندسی برق =================

    // 1a. RLC متوالی
    static CalcResult solveRlcImpedance(String rStr, String lStr, String cStr, String fStr) {
        // Inputs arrive in display units: R in ohms, L in millihenries, C in microfarads and f in
        // hertz.
        Double r = num(rStr), lmh = num(lStr), cuf = num(cStr), f = num(fStr);
        // L and R may be zero, but C and f must be positive because both are divisors in 1/(ωC).
        if (r == null || lmh == null || cuf == null || f == null
            || r < 0 || lmh < 0 || cuf <= 0 || f <= 0) {
            return CalcResult.error("R (Ω)، L (mH)، C (μF > 0) و فرکانس f (Hz > 0) را وارد کنید.");
        }
        // Values are converted to SI before any reactance math. Worked example: R=10, L=100 mH,
        // C=10 μF and f=50 Hz give L=0.1 H, C=1e-5 F and ω≈314.16 rad/s.
        double L = lmh * 1e-3, C = cuf * 1e-6, w = 2 * Math.PI * f;
        // Net reactance is inductive minus capacitive. In the example XL≈31.42 Ω and XC≈318.31 Ω,
        // so X≈−286.9 Ω and the circuit reads as capacitive.
        double xl = w * L, xc = 1 / (w * C), x = xl - xc;
        // hypot avoids overflow when squaring; the example gives |Z|≈287.1 Ω.
        double z = Math.hypot(r, x);
        // atan2 keeps the sign of X, so the phase is positive for inductive and negative for
        // capacitive loads, and stays within ±90° because R is non-negative.
        double phase = Math.toDegrees(Math.atan2(x, r));
        // |Z| is zero only when R=0 and X=0 exactly; the fallback of 1.0 avoids dividing by zero
        // in that case.
        double pf = (z > 0) ? r / z : 1.0;
        String reso = "";
        // Resonance data is skipped when L is zero, because f₀ = 1/(2π√LC) would be infinite; the
        // string then stays empty.
        if (L > 0) {
            double f0 = 1 / (2 * Math.PI * Math.sqrt(L * C));
            if (r > 0) {
                // Q = (1/R)√(L/C). In the example √(0.1/1e-5)=100, so Q=10, and with f₀≈159.15 Hz
                // the bandwidth is about 15.92 Hz.
                double q = (1 / r) * Math.sqrt(L / C);
                double bw = q > 0 ? f0 / q : 0;
                reso = String.format(Locale.US, "\n• فرکانس تشدید f₀: %.2f Hz\n• ضریب کیفیت Q: %.2f\n• پهنای باند BW: %.2f Hz", f0, q, bw);
            } else {
                // With R=0, Q would divide by zero, so only f₀ is printed and Q is shown as
                // infinite.
                reso = String.format(Locale.US, "\n• فرکانس تشدید f₀: %.2f Hz\n• ضریب کیفیت Q: ∞ (بدون تلفات)", f0);
            }
        }
        // The 1e-6 Ω tolerance treats tiny floating-point reactance left at resonance as purely
        // resistive, so the label does not flip between inductive and capacitive.
        String type = Math.abs(x) < 1e-6 ? "مقاومتی خالص (تشدید)" : (x > 0 ? "سلفی (جریان پس فاز)" : "خازنی (جریان پیش فاز)");
        String summary = String.format(Locale.US, "|Z| = %.3f Ω  ∠ %+.2f°", z, phase);
        String detail = String.format(Locale.US,
            "• XL = %.3f Ω  |  XC = %.3f Ω  |  X = %.3f Ω\n• ضریب توان cos(φ): %.4f\n• رفتار مدار: %s%s",
            xl, xc, x, pf, type, reso);
        return new CalcResult(true, summary, detail, "Z = R + j(ωL - 1/ωC)  |  f₀ = 1/(2π√LC)");
    }

    // 1b. آمپلی‌فایر عملیاتی (تقویتکننده معکوس/غیرمعکوسکننده) + فیلتر RC
    static CalcResult solveOpAmpRc(String r1Str, String rfStr, String cStr) {
        // R₁ and Rf are read in kilo-ohms and C in microfarads; C is optional and only feeds the
        // RC filter line.
        Double r1 = num(r1Str), rf = num(rfStr), c = num(cStr);
        // Both resistors must be positive, because Rf/R₁ divides by R₁ and the decibel logs need
        // non-zero gains.
        if (rf == null || r1 == null || rf <= 0 || r1 <= 0) {
            return CalcResult.error("مقاومت های R₁ و Rf (بر حسب kΩ، مثبت) را وارد کنید.");
        }
        // Worked example: R₁=10 and Rf=100 give inverting gain −10 (20 dB), non-inverting gain 11
        // (about 20.83 dB) and a divider ratio of 100/110≈0.9091.
        double av_inv = -(rf / r1);            // بهره معکوس‌کننده
        double av_non = 1 + (rf / r1);          // بهره غیرمعکوس‌کننده
        // The absolute value is taken because the inverting gain is always negative here and log10
        // is undefined for it; the dB figure reflects magnitude only.
        double db_inv = 20 * Math.log10(Math.abs(av_inv));
        double db_non = 20 * Math.log10(av_non);
        double vdiv  = rf / (r1 + rf);           // تقسیم ولتاژ V_out/V_in

        StringBuilder d = new StringBuilder();
        d.append(String.format(Locale.US,
            "• بهره معکوس کننده: A_v = %.3f  (%.2f dB)\n• بهره غیرمعکوس کننده: A_v = %.3f  (%.2f dB)\n• تقسیم ولتاژ V_out/V_in = Rf/(R₁+Rf) = %.4f",
            av_inv, db_inv, av_non, db_non, vdiv));
        // A missing or non-positive C leaves out the filter line instead of failing the whole
        // result.
        if (c != null && c > 0) {
            // kΩ is converted to Ω and μF to F, so R₁=10 kΩ with C=0.1 μF gives τ=1 ms and
            // f_c≈159.15 Hz.
            double tau = (r1 * 1000) * (c * 1e-6);  // ثابت زمانی با R₁ و C
            double fc = 1 / (2 * Math.PI * tau);
            d.append(String.format(Locale.US,
                "\n• فیلتر RC (با R₁ و C): ثابت زمانی τ = %.4f ms  |  فرکانس قطع f_c = %.2f Hz", tau * 1000, fc));
        }
        String summary = String.format(Locale.US, "بهره معکوس: %.2f  |  غیرمعکوس: %.2f", av_inv, av_non);
        return new CalcResult(true, summary, d.toString(),
            "سدرا-اسمیت: Av(inv) = -Rf/R1  |  Av(non) = 1 + Rf/R1  |  fc = 1/(2πRC)");
    }

    // 1c. قدرت سه‌فاز
    static CalcResult solveThreePhasePower(String vlStr, String ilStr, String pfStr) {
        Double vl = num(vlStr), il = num(ilStr), pf = num(pfStr);
        // Line voltage and current must be positive and the power factor must lie in [0, 1], which
        // also keeps acos below within its domain.
        if (vl == null || il == null || pf == null || vl <= 0 || il <= 0 || pf < 0 || pf > 1) {
            return CalcResult.error("ولتاژ خط V_L (V)، جریان خط I_L (A) و ضریب توان cosφ (بین 0 تا 1) را وارد کنید.");
        }
        // Worked example: 400 V, 10 A and pf 0.8 give S≈6928 VA.
        double s = Math.sqrt(3) * vl * il;          // توان ظاهری S
        double p = s * pf;                          // توان اکتیو P
        // sin φ = √(1−pf²), so the example gives Q≈4157 VAR next to P≈5543 W. The max with zero
        // keeps the square root's argument from going negative.
        double q = s * Math.sqrt(Math.max(0, 1 - pf * pf)); // توان راکتیو Q
        // The phase voltage assumes a star connection; a 400 V line gives about 230.94 V.
        double vph = vl / Math.sqrt(3);             // ولتاژ فاز در اتصال ستاره
        // pf 0.8 gives φ≈36.87°, pf 1 gives 0° and pf 0 gives 90°.
        double angleDeg = Math.toDegrees(Math.acos(pf));

        // Power is computed in W, VA and VAR and divided by 1000 only for display.
        String summary = String.format(Locale.US, "توان اکتیو P = %.3f kW  |  ظاهری S = %.3f kVA",
            p / 1000, s / 1000);
        String detail = String.format(Locale.US,
            "• توان راکتیو Q = %.3f kVAR\n• ولتاژ فاز (ستاره Y): V_ph = %.2f V  |  زاویه توان φ = %.2f°",
            q / 1000, vph, angleDeg);
        return new CalcResult(true, summary, detail,
            "قدرت سه فاز متعادل: P = √3·VL·IL·cosφ  |  S² = P² + Q²");
    }

    // ================= 2. مهندسی سازه =================

    // 2a. تیر دو سر ساده یا کنسولی — برش و لنگر بیشینه
    static CalcResult solveBeamSfdBmd(boolean cantilever, boolean distributed,
                                      String loadStr, String lStr) {
        // The load is read as a point load in kN or a distributed load in kN/m, depending on the
        // distributed flag; the span is in metres. Both must be positive.
        Double load = num(loadStr), l = num(lStr);
        if (load == null || l == null || load <= 0 || l <= 0) {
            return CalcResult.error("مقدار بار مثبت (kN یا kN/m) و طول دهانه L (m) را وارد کنید.");
        }
        double vMax, mMax;
        String detail, formulas;
        // The two flags select one of four beam cases. Each later branch relies on the earlier
        // checks having excluded the other flag combinations, so the order of the checks matters.
        if (!cantilever && !distributed) {
            // The δmax expressions are caption text only; no modulus or moment of inertia is read,
            // so no deflection is computed.
            formulas = "Vmax = P/2  |  Mmax = PL/4  |  δmax = PL³/(48EI)";
            // Central point load on simple supports: P=20 and L=4 give reactions of 10 kN each and
            // M=20 kN·m.
            vMax = load / 2; mMax = load * l / 4;
            detail = String.format(Locale.US,
                "• مدل تیر دو سر ساده (متمرکز): P = %.2f kN  ·  L = %.2f m\n• واکنش تکیه گاه ها: R_A = R_B = %.3f kN",
                load, l, vMax);
        } else if (!cantilever) {
            formulas = "Vmax = wL/2  |  Mmax = wL²/8  |  δmax = 5wL⁴/(384EI)";
            // Uniform load on simple supports: w=10 and L=6 give reactions of 30 kN and M=wL²/8=45
            // kN·m.
            vMax = load * l / 2; mMax = load * l * l / 8;
            detail = String.format(Locale.US,
                "• مدل تیر دو سر ساده (گسترده): w = %.2f kN/m  ·  L = %.2f m\n• واکنش تکیه گاه ها: R_A = R_B = %.3f kN",
                load, l, vMax);
        } else if (!distributed) {
            formulas = "Vmax = P  |  Mmax = PL  |  δmax = PL³/(3EI)";
            // For a tip load on a cantilever, the fixed end carries the whole load and a moment of
            // P·L.
            vMax = load; mMax = load * l;
            detail = String.format(Locale.US,
                "• مدل تیر کنسولی (متمرکز): P = %.2f kN  ·  L = %.2f m\n• واکنش و لنگر گیردار: R = %.3f kN  ·  M = %.3f kN·m",
                load, l, vMax, mMax);
        } else {
            formulas = "Vmax = wL  |  Mmax = wL²/2  |  δmax = wL⁴/(8EI)";
            // For a uniform load on a cantilever, w=10 and L=6 give 60 kN and 180 kN·m at the
            // fixed end.
            vMax = load * l; mMax = load * l * l / 2;
            detail = String.format(Locale.US,
                "• مدل تیر کنسولی (گسترده): w = %.2f kN/m  ·  L = %.2f m\n• واکنش و لنگر گیردار: R = %.3f kN  ·  M = %.3f kN·m",
                load, l, vMax, mMax);
        }
        String summary = String.format(Locale.US, "V_max = %.3f kN  |  M_max = %.3f kN·m", vMax, mMax);
        return new CalcResult(true, summary, detail, formulas);
    }

    // 2b. دایره مور (تنش صفحه‌ای)
    static CalcResult solveMohrStress(String sxStr, String syStr, String txyStr) {
        // Any signs are accepted, since normal stresses can be tensile or compressive and shear
        // can act in either direction.
        Double sx = num(sxStr), sy = num(syStr), txy = num(txyStr);
        if (sx == null || sy == null || txy == null) {
            return CalcResult.error("تنش های σ_x، σ_y و تنش برشی τ_xy (MPa) را وارد کنید.");
        }
        // Centre and radius of the circle. Worked example: σx=80, σy=20 and τxy=40 give avg=50 and
        // r=hypot(30, 40)=50.
        double avg = (sx + sy) / 2, r = Math.hypot((sx - sy) / 2, txy);
        // The principal stresses are the centre ± the radius, so the example yields σ₁=100 and
        // σ₂=0 MPa; r is also reported as τ_max.
        double s1 = avg + r, s2 = avg - r;
        // atan2 resolves the quadrant from both signs, and halving puts θ in (−90°, 90°]; here
        // atan2(80, 60)/2≈26.57°.
        double theta = Math.toDegrees(Math.atan2(2 * txy, sx - sy)) / 2; // زاویه صفحات اصلی
        // The plane-stress equivalent stress comes from the two principal values; the example
        // gives √(100²)=100 MPa.
        double vonMises = Math.sqrt(s1 * s1 - s1 * s2 + s2 * s2);
        String summary = String.format(Locale.US,
            "σ₁ = %.2f MPa  |  σ₂ = %.2f MPa  |  τ_max = %.2f MPa", s1, s2, r);
        String detail = String.format(Locale.US,
            "• مرکز دایره مور σ_avg = %.2f MPa  |  شعاع R = %.2f MPa\n• زاویه صفحه اصلی θ_p = %.2f°\n• تنش معادل فون میزس (معیار تسلیم): σ_v = %.2f MPa",
            avg, r, theta, vonMises);
        return new CalcResult(true, summary, detail, "دایره مور: σ₁,₂ = (σx+σy)/2 ± √[((σx-σy)/2)² + τxy²]");
    }

    // ================= 3. مهندسی مکانیک =================

    // 3a. عدد رینولدز (جریان) یا بازده ترمودینامیکی کارنو
    static CalcResult solveReynoldsCarnot(boolean isReynolds, String a, String b, String c, String d) {
        // One method serves two modes. For Reynolds, a, b, c and d are ρ, V, D and μ; the Carnot
        // branch reads only a and b, as hot and cold temperatures.
        if (isReynolds) {
            Double rho = num(a), v = num(b), dd = num(c), mu = num(d);
            if (rho == null || v == null || dd == null || mu == null || rho <= 0 || v <= 0 || dd <= 0 || mu <= 0) {
                return CalcResult.error("چگالی ρ (kg/m³)، سرعت V (m/s)، قطر D (m) و لزجت μ (Pa·s) را مثبت وارد کنید.");
            }
            // Re is dimensionless; water with ρ=1000, V=1, D=0.05 and μ=0.001 gives Re=50000.
            double re = (rho * v * dd) / mu;
            String regime;
            // The bands are: below 2300 laminar, 2300 through 4000 inclusive transitional, and
            // above 4000 turbulent. The example is turbulent.
            if (re < 2300) regime = "آرام (Laminar, Re < 2300)";
            else if (re <= 4000) regime = "ناحیه گذار (Transitional)";
            else regime = "آشفته (Turbulent, Re > 4000)";
            String summary = String.format(Locale.US, "Re = %.1f  (%s)", re, regime);
            // Kinematic viscosity is printed in scientific notation because typical values are
            // tiny, such as 1e-6 m²/s in the example.
            String detail = String.format(Locale.US,
                "• لزجت سینماتیکی ν = μ/ρ = %.3e m²/s", mu / rho);
            return new CalcResult(true, summary, detail, "عدد رینولدز جریان درون لوله: Re = ρVD / μ");
        } else {
            // بازده کارنو از دمای چشمه داغ و سرد (°C)
            Double th = num(a), tc = num(b);
            if (th == null || tc == null) {
                return CalcResult.error("دمای منبع گرم T_H و سرد T_C (°C) را وارد کنید.");
            }
            // Celsius is converted to kelvin before any ratio, because the efficiency formulas
            // need absolute temperatures.
            double tHK = th + 273.15, tCK = tc + 273.15;
            // Rejecting T_C at or below absolute zero, and T_H ≤ T_C, keeps every ratio positive
            // and the T_H−T_C denominators non-zero.
            if (tCK <= 0 || tHK <= tCK) return CalcResult.error("باید T_H > T_C > -273.15°C برقرار باشد.");
            // Worked example: 100 °C and 20 °C become 373.15 K and 293.15 K, giving η≈21.44%,
            // refrigerator COP≈3.66 and heat-pump COP≈4.66. The heat-pump value always exceeds the
            // refrigerator value by exactly one.
            double eta = 1 - (tCK / tHK);
            double cop = tCK / (tHK - tCK);
            double hpCOP = tHK / (tHK - tCK);
            String summary = String.format(Locale.US, "بازده بیشینه کارنو η = %.2f%%", eta * 100);
            String detail = String.format(Locale.US,
                "• T_H = %.2f K  |  T_C = %.2f K\n• ضریب عملکرد یخچال کارنو COP_R = %.2f  |  پمپ حرارتی COP_HP = %.2f",
                tHK, tCK, cop, hpCOP);
            return new CalcResult(true, summary, detail, "چرخه کارنو (سنجل): η = 1 - T_C/T_H (بر حسب کلوین)");
        }
    }

    // ================= 4. برنامه‌نویسی و شبکه =================

    // 4a. تبدیل مبنا بین دودویی/دهدهی/هگز/هشت‌هشتی
    static CalcResult solveBaseConverter(String text, int fromBase) {
        // Digits are normalized, whitespace is removed and letters are upper-cased, so lowercase
        // hex digits and a 0x prefix, or a 0b prefix outside base 16, are recognized.
        String t = norm(text).replaceAll("\\s+", "").toUpperCase(Locale.ROOT);
        int base = fromBase;
        // تشخیص خودکار پایه از پیشوند
        if (t.startsWith("0X")) { base = 16; t = t.substring(2); }
        else if (base != 16 && t.startsWith("0B")) { base = 2; t = t.substring(2); }
        // The 64-character limit applies after the prefix is removed; an empty string is rejected
        // here before it reaches the parser.
        if (t.isEmpty() || t.length() > 64) return CalcResult.error("یک عدد صحیح معتبر (حداکثر ۶۴ رقم) در مبنای انتخابی وارد کنید.");
        try {
            // Digits that are invalid for the base make this throw, and the catch below reports
            // the base that was used.
            BigInteger val = new BigInteger(t, base);
            String bin = val.toString(2);
            String hex = val.toString(16).toUpperCase(Locale.ROOT);
            String oct = val.toString(8);
            String signed8 = "";
            // The 8-bit two's-complement line appears only when the value fits a signed byte, −128
            // to 127.
            if (val.compareTo(BigInteger.valueOf(-128)) >= 0 && val.compareTo(BigInteger.valueOf(127)) <= 0) {
                // Masking the low byte gives the two's-complement pattern: −1 becomes 255
                // (11111111) and 5 becomes 101.
                int low = val.intValue() & 0xFF; // بایت پایین برای نمایش مکمل دو ۸ بیتی
                // %8s pads with spaces on the left to width 8, and the spaces then become zeros,
                // so 101 prints as 00000101.
                signed8 = "\n• مکمل دو (8-bit Signed): " + String.format(Locale.US, "%8s", Integer.toBinaryString(low)).replace(' ', '0');
            }
            String summary = "دهدهی: " + val.toString(10) + "  |  هگز: 0x" + hex;
            String detail = "• دودویی (Bin): " + bin + "\n• هشت هشتی (Oct): " + oct +
                "\n• شانزدهی (Hex): 0x" + hex + signed8;
            return new CalcResult(true, summary, detail, "تبدیل دقیق اعداد صحیح با دقت نامحدود (BigInteger)");
        } catch (Exception e) {
            return CalcResult.error("رقم نامعتبر برای مبنای " + base + " در «" + text + "».");
        }
    }

    // 4b. محاسبه‌گر شبکه IPv4
    static CalcResult solveIpv4Subnet(String cidrStr) {
        // Whitespace is stripped, so spaces around the slash are accepted; the text must then
        // contain exactly one slash.
        String t = norm(cidrStr).replaceAll("\\s+", "");
        String[] parts = t.split("/");
        if (parts.length != 2) return CalcResult.error("آدرس را با قالب CIDR وارد کنید (مثال: 192.168.1.45/26).");
        String[] octets = parts[0].split("\\.");
        if (octets.length != 4) return CalcResult.error("فرمت IPv4 نامعتبر است.");
        try {
            long ip = 0;
            // The octets are folded into a long in big-endian order, each shift making room for
            // the next byte. A non-numeric octet throws and is caught below.
            for (String o : octets) {
                int v = Integer.parseInt(o);
                if (v < 0 || v > 255) return CalcResult.error("هر اکتت باید بین 0 تا 255 باشد.");
                ip = (ip << 8) | v;
            }
            int prefix = Integer.parseInt(parts[1]);
            if (prefix < 0 || prefix > 32) return CalcResult.error("پیشوند CIDR باید بین 0 تا 32 باشد.");
            // A /0 prefix gets an all-zero mask. Otherwise the 32 ones are shifted left by the
            // number of host bits and cut to 32 bits, so /26 gives 255.255.255.192.
            long mask = prefix == 0 ? 0 : (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
            long net = ip & mask;
            long wildcard = (~mask) & 0xFFFFFFFFL;
            long bcast = net | wildcard;
            // Ordinary subnets lose the network and broadcast addresses, so /26 has 2⁶−2=62 hosts.
            // /31 reports 2 usable addresses and /32 reports 1, with none reserved.
            long hosts = prefix >= 31 ? (prefix == 32 ? 1 : 2) : Math.max(0, (1L << (32 - prefix)) - 2);
            long first = net + (prefix >= 31 ? 0 : 1), last = bcast - (prefix >= 31 ? 0 : 1);
            String summary = "شبکه: " + fmtIp(net) + "/" + prefix + "  |  میزبان قابل استفاده: " + hosts;
            String detail = "• Subnet Mask: " + fmtIp(mask) + "\n• Broadcast: " + fmtIp(bcast) +
                "\n• بازه IP میزبان ها: " + (prefix >= 31 ? fmtIp(net) + " - " + fmtIp(bcast) : fmtIp(first) + "  تا  " + fmtIp(last)) +
                "\n• Wildcard Mask: " + fmtIp(wildcard);
            return new CalcResult(true, summary, detail, "محاسبه دقیق زیرشبکه IPv4 CIDR (شبکه کروز-راس)");
        } catch (Exception e) {
            return CalcResult.error("فرمت CIDR نامعتبر است (مثال: 192.168.1.45/26).");
        }
    }

    /**
     * Splits a 32-bit address held in a long into four dotted decimal bytes, most significant
     * first; the masks ignore any bits above 32.
     */
    private static String fmtIp(long ip) {
        return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
    }

    // ================= 5. مدیریت و مهندسی داده =================

    // 5a. شتاب‌دهی آمدال
    static CalcResult solveAmdahl(String pStr, String nStr) {
        // p is the percentage of runtime that runs in parallel and N the core count; N ≥ 1 also
        // prevents division by zero in frac/n.
        Double p = num(pStr), n = num(nStr);
        if (p == null || n == null || p < 0 || p > 100 || n < 1) {
            return CalcResult.error("درصد بخش موازی (0 تا 100) و تعداد هسته N (≥1) را وارد کنید.");
        }
        double frac = p / 100.0;
        // Worked example: p=90 and N=8 give 1/(0.1+0.1125)≈4.706×.
        double speedup = 1.0 / ((1 - frac) + frac / n);
        // With a serial part, the limit is 1/(1−p), here 10×. At p=100% there is no serial part,
        // so the limit is infinite and printed as ∞.
        double maxSpeedup = frac < 1 ? 1.0 / (1 - frac) : Double.POSITIVE_INFINITY;
        // %.0f rounds N for display, so a fractional core count is accepted but printed as a whole
        // number.
        String summary = String.format(Locale.US, "تسریع S(%.0f) = %.3f×", n, speedup);
        String detail = String.format(Locale.US,
            "• کارایی هر هسته: %.1f%%\n• حد بالای تسریع با بی نهایت هسته: %s",
            (speedup / n) * 100, Double.isFinite(maxSpeedup) ? String.format(Locale.US, "%.2f×", maxSpeedup) : "∞");
        return new CalcResult(true, summary, detail, "قانون آمدال (معماری کامپیوتر پترسون-هنسی): S = 1 / ((1 - p) + p/N)");
    }

    // ================= 6. ریاضیات گسسته و خطی =================

    // 6a. حل معادلات درجه دوم + رأس سهمی
    static CalcResult solveQuadratic(String aStr, String bStr, String cStr) {
        Double a = num(aStr), b = num(bStr), c = num(cStr);
        // An a near zero is rejected, because the equation would be linear and 2a is a divisor.
        if (a == null || b == null || c == null || Math.abs(a) < 1e-12) {
            return CalcResult.error("ضرایب a (غیرصفر)، b و c معادله ax² + bx + c = 0 را وارد کنید.");
        }
        double d = b * b - 4 * a * c;
        // The vertex is computed first and reused for the double-root case and for the displayed
        // turning point.
        double vx = -b / (2 * a), vy = a * vx * vx + b * vx + c;
        // Very large coefficients can overflow b² or 4ac to infinity or NaN; these are rejected
        // before branching.
        if (!Double.isFinite(d) || !Double.isFinite(vx) || !Double.isFinite(vy)) {
            return CalcResult.error("ضرایب معادله بیش از حد بزرگ هستند و باعث سرریز محاسباتی می شوند.");
        }
        String res, det;
        // A discriminant within ±1e-12 of zero counts as a double root, to absorb rounding.
        // Example: a=1, b=−3 and c=2 give Δ=1, roots 2 and 1, and vertex (1.5, −0.25).
        if (d > 1e-12) {
            double x1 = (-b + Math.sqrt(d)) / (2 * a), x2 = (-b - Math.sqrt(d)) / (2 * a);
            res = String.format(Locale.US, "x₁ = %.4f  |  x₂ = %.4f", x1, x2);
            det = String.format(Locale.US, "• دلتا Δ = %.4f > 0 (دو ریشه حقیقی متمایز)\n• راس سهمی: (%.3f , %.3f)", d, vx, vy);
        } else if (Math.abs(d) <= 1e-12) {
            res = String.format(Locale.US, "ریشه مضاعف x = %.4f", vx);
            det = String.format(Locale.US, "• دلتا Δ = 0\n• راس سهمی: (%.3f , %.3f)", vx, vy);
        } else {
            // Roots are re ± i·im. For a=1, b=2 and c=5, Δ=−16 gives −1 ± 2i. im is negative when
            // a is negative, so the absolute value is printed.
            double re = -b / (2 * a), im = Math.sqrt(-d) / (2 * a);
            res = String.format(Locale.US, "x = %.4f ± %.4fi", re, Math.abs(im));
            det = String.format(Locale.US, "• دلتا Δ = %.4f < 0 (دو ریشه مختلط مزدوج)\n• راس سهمی: (%.3f , %.3f)", d, vx, vy);
        }
        return new CalcResult(true, res, det, "فرمول درجه دوم: x = (-b ± √(b² - 4ac)) / 2a");
    }

    // 6b. ماتریس 2x2 — وارون، دترمینان، مقادیر ویژه
    static CalcResult solveMatrix2x2(String a, String b, String c, String d) {
        // The entries are read in row order: a, b in the first row and c, d in the second.
        Double fa = num(a), fb = num(b), fc = num(c), fd = num(d);
        if (fa == null || fb == null || fc == null || fd == null) {
            return CalcResult.error("هر ۴ درایه ماتریس 2×2 [a, b; c, d] را وارد کنید.");
        }
        // The determinant and trace define the characteristic polynomial; [2, 1; 1, 2] gives det 3
        // and trace 4.
        double det = fa * fd - fb * fc;
        double tr = fa + fd;
        // معادله مشخصه λ² - tr·λ + det = 0
        double disc = tr * tr - 4 * det;
        String lambdas;
        // A non-negative discriminant gives two real eigenvalues, here (4 ± 2)/2 = 3 and 1. A
        // negative one gives a complex conjugate pair with real part tr/2.
        if (disc >= 0) {
            double l1 = 0.5 * (tr + Math.sqrt(disc)), l2 = 0.5 * (tr - Math.sqrt(disc));
            lambdas = String.format(Locale.US, "λ₁ = %.4f , λ₂ = %.4f", l1, l2);
        } else {
            lambdas = String.format(Locale.US, "λ = %.4f ± %.4fi", tr / 2, Math.sqrt(-disc) / 2);
        }
        // The inverse is the adjugate divided by det and is skipped when |det| < 1e-12; the
        // example inverse is [0.667, −0.333; −0.333, 0.667].
        String inv = Math.abs(det) < 1e-12 ? "ماتریس منفرد است (وارون ندارد، det = 0)" :
            String.format(Locale.US, "[%.3f , %.3f ; %.3f , %.3f]", fd / det, -fb / det, -fc / det, fa / det);
        String summary = String.format(Locale.US, "det(A) = %.4f  |  tr(A) = %.4f", det, tr);
        String detail = "• مقادیر ویژه: " + lambdas + "\n• وارون A⁻¹: " + inv;
        return new CalcResult(true, summary, detail, "جبر خطی استرنگ: λ² - tr(A)λ + det(A) = 0");
    }

    // 6c. ترکیبیات — C(n,r) و P(n,r) با دقت نامحدود
    static CalcResult solveCombinatorics(String nStr, String rStr) {
        Double n = num(nStr), r = num(rStr);
        // n is capped at 100 to bound the factorials. r ≤ n is checked before rounding, and
        // rounding preserves order, so R ≤ N still holds afterwards.
        if (n == null || r == null || n < 0 || r < 0 || r > n || n > 100) {
            return CalcResult.error("اعداد صحیح 0 ≤ r ≤ n ≤ 100 وارد کنید.");
        }
        // Non-integer text is rounded to the nearest integer rather than rejected, so 5.4 becomes
        // 5.
        int N = (int) Math.round(n), R = (int) Math.round(r);
        // BigInteger division is exact because n!/(r!(n−r)!) is always an integer. Example: n=5
        // and r=2 give C=10 and P=20.
        BigInteger cnr = fact(N).divide(fact(R).multiply(fact(N - R)));
        BigInteger pnr = fact(N).divide(fact(N - R));
        String summary = "C(" + N + "," + R + ") = " + cnr + "  |  P(" + N + "," + R + ") = " + pnr;
        String detail = "• فاکتوریل " + N + "! = " + fact(N);
        return new CalcResult(true, summary, detail, "ترکیب C(n,r) = n! / (r!(n-r)!)  |  تبدیل P(n,r) = n! / (n-r)!");
    }

    /**
     * Returns k! by multiplying 2 through k; for 0, 1 or a negative k the loop does not run and
     * one is returned.
     */
    private static BigInteger fact(int k) {
        BigInteger res = BigInteger.ONE;
        for (int i = 2; i <= k; i++) res = res.multiply(BigInteger.valueOf(i));
        return res;
    }

    // ================= 7. آمار و احتمالات =================

    // 7a. آمار توصیفی + بازه اطمینان mu
    static CalcResult solveDescriptiveStats(String dataStr) {
        // Blank input returns early. Tokens split on commas, semicolons, the Arabic comma and
        // whitespace, and tokens that fail to parse are dropped silently.
        if (dataStr == null || dataStr.trim().isEmpty()) {
            return CalcResult.error("اعداد را با کاما یا فاصله وارد کنید (مثال: 12.1, 12.4, 11.9, 12.3, 12.2).");
        }
        String[] tok = norm(dataStr).split("[,;،\\s]+");
        List<Double> xs = new ArrayList<>();
        for (String t : tok) { Double v = num(t); if (v != null) xs.add(v); }
        // At least two values are needed because the sample variance divides by n−1.
        if (xs.size() < 2) return CalcResult.error("حداقل ۲ عدد معتبر وارد کنید.");
        int n = xs.size();
        double sum = 0; for (double v : xs) sum += v;
        double mean = sum / n;
        double ss = 0; for (double v : xs) { double d = v - mean; ss += d * d; }
        // Example 12.1, 12.4, 11.9, 12.3, 12.2: mean 12.18, sum of squared deviations 0.148,
        // s²=0.037, s≈0.1924 and population σ≈0.1720.
        double sNorm = ss / (n - 1);             // واریانس نمونه (n-1)
        double sdSample = Math.sqrt(sNorm);
        double sdPop = Math.sqrt(ss / n);        // انحراف معیار جامعه (n)
        double se = sdSample / Math.sqrt(n);
        // The sort works on a copy so xs keeps its input order; the sorted list also supplies the
        // minimum and maximum for the range.
        List<Double> sorted = new ArrayList<>(xs); Collections.sort(sorted);
        // Odd n takes the middle element and even n averages the two middle ones; the example
        // median is 12.2.
        double median = (n % 2 == 1) ? sorted.get(n / 2) : 0.5 * (sorted.get(n / 2 - 1) + sorted.get(n / 2));
        // The normal z of 1.96 is used for every n. The example gives SE≈0.0860 and an interval of
        // about [12.011, 12.349].
        double ci95Lo = mean - 1.96 * se, ci95Hi = mean + 1.96 * se;

        String summary = String.format(Locale.US,
            "میانگین x̄ = %.4f ± %.4f (s)", mean, sdSample);
        String detail = String.format(Locale.US,
            "• تعداد داده n = %d  |  میانه = %.4f  |  بازه: [%.3f , %.3f]\n" +
            "• انحراف معیار نمونه s = %.4f (s² = %.4f)  |  جامعه σ = %.4f\n" +
            "• خطای استاندارد SE = %.4f  |  بازه اطمینان 95%% ≈ [%.4f , %.4f]",
            n, median, sorted.get(0), sorted.get(n - 1),
            sdSample, sNorm, sdPop,
            se, ci95Lo, ci95Hi);
        return new CalcResult(true, summary, detail, "آمار توصیفی استاندارد آزمایشگاه و پژوهش");
    }

    // 7b. رگرسیون خطی ساده (OLS) + R²
    static CalcResult solveLinearRegression(String xStr, String yStr) {
        // Values are paired by position after unparseable tokens are removed from each list
        // separately.
        List<Double> xs = parseList(xStr), ys = parseList(yStr);
        if (xs.size() < 2 || xs.size() != ys.size()) {
            return CalcResult.error("تعداد مقادیر X و Y باید برابر و حداقل ۲ جفت باشد.");
        }
        int n = xs.size();
        double sumX = 0, sumY = 0, sumXX = 0, sumXY = 0, sumYY = 0;
        for (int i = 0; i < n; i++) {
            double x = xs.get(i), y = ys.get(i);
            sumX += x; sumY += y; sumXX += x * x; sumYY += y * y; sumXY += x * y;
        }
        double dn = n;
        // denom is n·Σx² − (Σx)², which is zero only when all X values are equal, leaving no
        // unique slope.
        double denom = dn * sumXX - sumX * sumX;
        if (Math.abs(denom) < 1e-12) return CalcResult.error("مقادیر X نمی توانند همه یکسان باشند.");
        // Least-squares slope and intercept: X = 1, 2, 3 with Y = 2, 4, 6 give ΣX=6, ΣY=12, ΣX²=14
        // and ΣXY=28, so denom is 6, the slope 2 and the intercept 0.
        double m = (dn * sumXY - sumX * sumY) / denom;
        double bZero = (sumY - m * sumX) / dn;
        // ضریب همبستگی پیرسون r، و R² = r²
        double rNum = dn * sumXY - sumX * sumY;
        // Pearson r shares the slope's numerator, and the max keeps the square root's argument
        // from going negative. For the example rDen=√(6·24)=12, so r=1.
        double rDen = Math.sqrt(Math.max(0, (dn * sumXX - sumX * sumX) * (dn * sumYY - sumY * sumY)));
        // A constant Y makes the Y-variance term zero, so r is reported as 0 instead of dividing
        // by zero.
        double r = rDen > 1e-12 ? rNum / rDen : 0;
        double r2 = r * r;

        String summary = String.format(Locale.US,
            "y = %.4f x %+.4f  |  R² = %.5f", m, bZero, r2);
        String detail = String.format(Locale.US,
            "• شیب خط a = %.5f  |  عرض از مبدا b = %.5f\n" +
            "• ضریب همبستگی پیرسون r = %.5f  (n = %d جفت داده)",
            m, bZero, r, n);
        return new CalcResult(true, summary, detail,
            "رگرسیون خطی کمترین مربعات OLS (منحنی کالیبراسیون آزمایشگاه)");
    }

    /**
     * Returns an empty list for null and splits with the same pattern as solveDescriptiveStats.
     */
    private static List<Double> parseList(String s) {
        List<Double> out = new ArrayList<>();
        if (s == null) return out;
        for (String t : norm(s).split("[,;،\\s]+")) { Double v = num(t); if (v != null) out.add(v); }
        return out;
    }

    // 7c. تبدیل Z استاندارد به احتمال تجمعی (CDF) و p-value
    static CalcResult solveNormalZ(String zStr) {
        Double z = num(zStr);
        if (z == null) return CalcResult.error("مقدار استاندارد z را وارد کنید (مثلاً 1.96).");
        // The standard normal CDF comes from erf as Φ(z) = ½(1+erf(z/√2)); z=1.96 gives Φ≈0.975.
        double cdf = 0.5 * (1 + erf(z / Math.sqrt(2)));     // P(Z ≤ z)
        // The one-tail p is the area beyond z on the side where z lies, so it never exceeds 0.5.
        // The example gives about 0.025, and a two-tail p of about 0.05.
        double oneTail = z >= 0 ? (1 - cdf) : cdf;          // دامنه یک دنباله
        double twoTail = 2 * oneTail;                       // دامنه دو دنباله
        String summary = String.format(Locale.US,
            "Φ(%.2f) = %.5f  |  p (دو دامنه) = %.5f", z, cdf, twoTail);
        String detail = String.format(Locale.US,
            "• احتمال P(Z ≤ z) = %.3f%%\n• احتمال یک دامنه = %.5f  |  بازه مرکزی [-|z|, +|z|] = %.3f%%",
            cdf * 100, oneTail, (1 - twoTail) * 100);
        return new CalcResult(true, summary, detail, "تقریب دقیق تابع خطای گاوس (دقت 1e-7)");
    }

    /** تقریب چندجمله‌ای تابع خطای erf. */
    private static double erf(double x) {
        // erf is an odd function, so the approximation is evaluated on |x| and the sign is
        // restored at the end.
        double sign = x < 0 ? -1.0 : 1.0;
        x = Math.abs(x);
        // The result is a polynomial in t = 1/(1+k·x), times exp(−x²). As x grows, t falls from 1
        // toward 0 and y approaches 1.
        double t = 1 / (1 + 0.3275911 * x);
        double y = 1 - (((((1.061405429 * t - 1.453152027) * t) + 1.421413741) * t
            - 0.284496736) * t + 0.254829592) * t * Math.exp(-x * x);
        return sign * y;
    }

    // ================= 8. علوم پزشکی و بالینی =================

    // 8a. فاصله آنیون و فرمول وینتر (تبادل گازهای خون شریانی)
    static CalcResult solveAnionGapWinter(String naStr, String clStr, String hco3Str, String albStr) {
        // The electrolytes in mEq/L are required; albumin in g/dL is optional.
        Double na = num(naStr), cl = num(clStr), hco3 = num(hco3Str), alb = num(albStr);
        if (na == null || cl == null || hco3 == null) {
            return CalcResult.error("مقادیر Na⁺، Cl⁻ و HCO₃⁻ (mEq/L) را وارد کنید.");
        }
        // Example: Na 140, Cl 104 and HCO₃ 24 give an anion gap of 12.
        double ag = na - (cl + hco3);
        // تصحیح آنیون گپ به ازای آلبومین (g/dL): +2.5 به ازای هر 1 g/dL کاهش از 4
        double agCorrected = ag + 2.5 * (4.0 - (alb != null && alb > 0 ? alb : 4.0));
        // فرمول وینتر: PaCO₂ مورد انتظار = 1.5·[HCO₃⁻] + 8 ± 2
        double paco2Exp = 1.5 * hco3 + 8;
        double paco2Lo = paco2Exp - 2, paco2Hi = paco2Exp + 2;

        // The interpretation uses the corrected gap with a cutoff of 12, so the example with
        // albumin 2 is flagged as high.
        String interpretation = agCorrected > 12 ? "آنیون گپ بالا (HAGMA - بررسی MUDPILES)" : "آنیون گپ نرمال (8 تا 12 mEq/L)";
        String summary = String.format(Locale.US, "AG = %.1f mEq/L  (اصلاح شده: %.1f)", ag, agCorrected);
        String detail = String.format(Locale.US,
            "• تفسیر: %s (آلبومین = %.1f g/dL)\n" +
            "• فرمول وینتر (جبران تنفسی در اسیدوز متابولیک): PaCO₂ مورد انتظار = %.1f ± 2 mmHg (بازه %.1f تا %.1f)",
            interpretation, alb != null && alb > 0 ? alb : 4.0,
            paco2Exp, paco2Lo, paco2Hi);
        return new CalcResult(true, summary, detail,
            "هاریسون: AG = Na - (Cl + HCO₃)  |  Winter: PaCO₂ = 1.5[HCO₃⁻] + 8 ± 2");
    }

    // 8b. شاخص‌های بالینی: BMI، BSA و کلیرانس کراتینین
    static CalcResult solveClinicalVitalsCrCl(boolean isFemale, String ageStr, String weightStr, String heightCmStr, String scrStr) {
        // Only weight is mandatory; each index block runs only when its own extra inputs are
        // present and positive.
        Double age = num(ageStr), w = num(weightStr), hcm = num(heightCmStr), scr = num(scrStr);
        if (w == null || w <= 0) return CalcResult.error("وزن بیمار (kg) را وارد کنید.");
        StringBuilder res = new StringBuilder();
        String header = "";
        // BMI و BSA (Mosteller)
        if (hcm != null && hcm > 0) {
            // Height arrives in cm. BMI needs metres, while the BSA formula takes centimetres
            // directly. Example: 70 kg and 175 cm give BMI≈22.86 and BSA=√(12250/3600)≈1.845 m².
            double hm = hcm / 100;
            double bmi = w / (hm * hm);
            double bsa = Math.sqrt((hcm * w) / 3600.0);
            // The category bands are below 18.5, below 25, below 30, and 30 or more.
            String bmiClass = bmi < 18.5 ? "کمبود وزن" : (bmi < 25 ? "نرمال" : (bmi < 30 ? "اضافه وزن" : "چاقی"));
            header = String.format(Locale.US, "BMI = %.2f (%s)  |  BSA = %.2f m²", bmi, bmiClass, bsa);
            res.append(String.format(Locale.US, "• شاخص توده بدنی BMI = %.2f kg/m²\n• سطح بدن Mosteller BSA = %.3f m²\n", bmi, bsa));
        }
        // کلیرانس کراتینین Cockcroft-Gault
        if (age != null && age > 0 && scr != null && scr > 0) {
            // Example: age 60, 70 kg and creatinine 1.0 give (80·70)/72≈77.8 mL/min, and times
            // 0.85 gives about 66.1 for a female patient.
            double clcr = ((140 - age) * w) / (72 * scr);
            if (isFemale) clcr *= 0.85;
            // The separator is added only when the BMI block has already written to the header.
            if (!header.isEmpty()) header += "  |  ";
            header += String.format(Locale.US, "CrCl = %.1f mL/min", clcr);
            res.append(String.format(Locale.US,
                "• کلیرانس کراتینین Cockcroft-Gault (%s): %.1f mL/min", isFemale ? "زن ×0.85" : "مرد", clcr));
        }
        // An empty header means neither block ran, because the required inputs were missing.
        if (header.isEmpty()) return CalcResult.error("حداقل وزن+قد (برای BMI/BSA) یا وزن+سن+کراتینین (برای CrCl) وارد کنید.");
        // trim removes the trailing newline that is left when only the BMI block ran.
        return new CalcResult(true, header, res.toString().trim(),
            "مرجع بالینی: Mosteller BSA و Cockcroft-Gault CrCl (آموزشی)");
    }

    // 8c. پارامترهای فارماکوکینتیک استاندارد
    static CalcResult solvePharmacokinetics(String vd, String cl, String cp, String f) {
        // Vd in litres and CL in L/h are required; the target concentration Cp and bioavailability
        // F are optional.
        Double dvd = num(vd), dcl = num(cl), dcp = num(cp), df = num(f);
        if (dvd == null || dcl == null || dvd <= 0 || dcl <= 0) {
            return CalcResult.error("حجم توزیع Vd (L) و کلیرانس CL (L/h) را مثبت وارد کنید.");
        }
        // An F that is missing or outside (0, 1] falls back to 1, that is, full bioavailability.
        double bioavail = (df != null && df > 0 && df <= 1) ? df : 1.0;
        // First-order elimination constant: Vd=50 and CL=5 give ke=0.1 h⁻¹, t½≈6.93 h and steady
        // state after about 34.7 h.
        double ke = dcl / dvd;                 // ثابت حذف
        double thalf = Math.log(2) / ke;       // نیمه عمر
        double steady = 5 * thalf;             // زمان رسیدن به حالت پایدار

        StringBuilder d = new StringBuilder();
        d.append(String.format(Locale.US,
            "• ثابت حذف k_e = %.4f h⁻¹  |  زمان رسیدن به Steady State (5×t₁/₂) ≈ %.1f ساعت", ke, steady));
        if (dcp != null && dcp > 0) {
            // With Cp=10 mg/L the example gives a loading dose of 500 mg and maintenance of 50
            // mg/h at F=1; a lower F scales both up.
            double ld = (dcp * dvd) / bioavail;       // دوز بارگیری
            double md = (dcp * dcl) / bioavail;       // نرخ دوز نگهدارنده (mg/h)
            d.append(String.format(Locale.US,
                "\n• دوز بارگیری LD = %.2f mg  |  نرخ دوز نگهدارنده MD = %.2f mg/h (در فراهمی زیستی F = %.2f)", ld, md, bioavail));
        }
        String summary = String.format(Locale.US, "نیمه عمر t₁/₂ = %.2f ساعت", thalf);
        return new CalcResult(true, summary, d.toString(), "فارماکوکینتیک کاتزونگ: t₁/₂ = 0.693·Vd/CL  |  LD = Cp·Vd/F");
    }

    // ================= 9. کارآفرینی و مهندسی سیستم‌ها =================

    // 9a. محاسبه قسط وام (Annuity formula)
    static CalcResult solveLoanEmi(String pStr, String rPctStr, String nStr) {
        Double p = num(pStr), rPct = num(rPctStr), n = num(nStr);
        // The bounds on rate and term limit the exponent range given to pow below.
        if (p == null || rPct == null || n == null || p <= 0 || rPct < 0 || rPct > 500 || n <= 0 || n > 1200) {
            return CalcResult.error("مبلغ وام مثبت، نرخ سود سالانه (0 تا 500%) و تعداد ماه (1 تا 1200) وارد کنید.");
        }
        // The annual percentage becomes a monthly fraction, so 12% becomes 0.01.
        double r = rPct / 100 / 12;          // نرخ بهره ماهانه
        double emi;
        // At a zero rate the annuity formula would be 0/0, so the principal is split evenly
        // instead.
        if (r == 0) emi = p / n;
        else emi = (p * r * Math.pow(1 + r, n)) / (Math.pow(1 + r, n) - 1);
        // Extreme combinations of rate and term can push pow to infinity; those results are
        // rejected.
        if (!Double.isFinite(emi)) return CalcResult.error("مقادیر وارد شده خارج از محدوده محاسبه است.");
        double total = emi * n;
        double totalInterest = total - p;
        // Under Locale.US, %,.0f groups thousands with commas and rounds to whole currency units.
        String summary = String.format(Locale.US, "قسط ماهانه: %,.0f", emi);
        String detail = String.format(Locale.US,
            "• کل بازپرداخت: %,.0f\n• مجموع سود پرداختی: %,.0f (%.1f%% اصل وام)",
            total, totalInterest, (totalInterest / p) * 100);
        return new CalcResult(true, summary, detail, "فرمول اقساط مساوی (Annuity / راس-وسترفیلد)");
    }

    // 9b. تحلیل نقطه سربه سر (BEP) و مدل CAPM
    static CalcResult solveCapmBreakEven(boolean isCapmMode, String mAStr, String mBStr, String mCStr) {
        // A, B and C change meaning with the mode; all three are required in either mode.
        Double A = num(mAStr), B = num(mBStr), C = num(mCStr);
        if (A == null || B == null || C == null) {
            return CalcResult.error("هر ۳ مقدار را وارد کنید.");
        }
        if (isCapmMode) {
            // مدل سرمایه‌گذاری: E(R) = Rf + beta·(E(Rm) - Rf) — A=Rf، B=beta، C=E(Rm)
            double er = A + B * (C - A);
            String summary = String.format(Locale.US, "بازده مورد انتظار E(R) = %.2f%%", er);
            String detail = String.format(Locale.US,
                "• صرف ریسک بازار (Rm - Rf) = %.2f%%  |  بتا β = %.2f",
                C - A, B);
            return new CalcResult(true, summary, detail, "مدل CAPM (راس-وسترفیلد): E(R) = Rf + β(E(Rm) - Rf)");
        } else {
            // A=هزینه ثابت، B=قیمت فروش، C=هزینه متغیر هر واحد
            if (A < 0) return CalcResult.error("هزینه ثابت نمی تواند منفی باشد.");
            // Requiring the price to exceed the variable cost keeps the margin positive, so there
            // is no division by zero and no negative unit count.
            if (B <= C) return CalcResult.error("قیمت فروش واحد باید بزرگ تر از هزینه متغیر واحد باشد.");
            double marginPerUnit = B - C;
            // Example: fixed cost 10000, price 50 and variable cost 30 give a margin of 20, a
            // break-even of 500 units, revenue of 25000 and a 40% margin ratio.
            double bepUnits = A / marginPerUnit;
            double bepRevenue = bepUnits * B;
            String summary = String.format(Locale.US, "نقطه سربه سر = %,.1f واحد", bepUnits);
            String detail = String.format(Locale.US,
                "• حاشیه فروش هر واحد: %,.2f (نسبت %.1f%%)\n• فروش ریالی نقطه سربه سر: %,.0f",
                marginPerUnit, (marginPerUnit / B) * 100, bepRevenue);
            return new CalcResult(true, summary, detail, "حسابداری مدیریت: BEP = هزینه ثابت / (قیمت فروش - هزینه متغیر)");
        }
    }

    // ╔══════════════════════════════════════════════════════════════╗
    // ║  دسته‌بندی فیزیک (Physics) — مکانیک، دما، انرژی، نور، موج     ║
    // ╚══════════════════════════════════════════════════════════════╝

    /** تبدیل واحدهای مهندسی (فشار، انرژی، دما) */
    static CalcResult convertEngineeringUnit(String type, String valStr, String unitName) {
        // type selects pressure or energy; any other value, including null, is handled as
        // temperature.
        Double val = num(valStr);
        if (val == null) return CalcResult.error("یک مقدار عددی معتبر وارد کنید.");
        // Unit names are matched case-insensitively after trimming; a null or unknown name falls
        // back to the base unit.
        String u = unitName == null ? "" : unitName.trim().toLowerCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder();
        StringBuilder det = new StringBuilder();
        if ("pressure".equals(type)) {
            double pa;
            switch (u) {
                // Each case converts to pascals first, so every output comes from one value. 1 atm
                // gives 101325 Pa, about 1.013 bar, 14.696 psi and 760 mmHg.
                case "atm": pa = val * 101325.0; break;
                case "bar": pa = val * 100000.0; break;
                case "mmhg": pa = val * 133.322368; break;
                case "kpa": pa = val * 1000.0; break;
                case "psi": pa = val * 6894.757; break;
                default:    pa = val; break; // Pa
            }
            sb.append(String.format(Locale.US, "%.4f atm  |  %.3f bar  |  %.2f kPa", pa / 101325.0, pa / 100000.0, pa / 1000.0));
            det.append(String.format(Locale.US, "• پاسکال: %.2f Pa\n• PSI: %.3f psi\n• میلی متر جیوه (Torr): %.2f mmHg", pa, pa / 6894.757, pa / 133.322368));
            return new CalcResult(true, sb.toString(), det.toString(), "مبدل دقیق فشار SI و مهندسی");
        } else if ("energy".equals(type)) {
            double j;
            switch (u) {
                // Energy follows the same pattern in joules: 1 kWh becomes 3.6e6 J, which is 3600
                // kJ and about 860.4 kcal.
                case "kcal": j = val * 4184.0; break;
                case "kwh":  j = val * 3600000.0; break;
                case "btu":  j = val * 1055.056; break;
                case "kj":   j = val * 1000.0; break;
                default:     j = val; break; // Joule
            }
            sb.append(String.format(Locale.US, "%.4f kJ  |  %.4f kcal", j / 1000.0, j / 4184.0));
            det.append(String.format(Locale.US, "• ژول: %.2f J\n• کیلووات ساعت: %.6f kWh\n• BTU: %.4f BTU", j, j / 3600000.0, j / 1055.056));
            return new CalcResult(true, sb.toString(), det.toString(), "مبدل دقیق انرژی مهندسی و ترمودینامیک");
        } else { // دما (Celsius, Kelvin, Fahrenheit)
            double c;
            // Temperatures go through Celsius: 100 °F gives 37.78 °C and 310.93 K.
            if ("k".equals(u)) c = val - 273.15;
            else if ("f".equals(u)) c = (val - 32) * 5.0 / 9.0;
            else c = val; // Celsius
            double k = c + 273.15, f = (c * 9.0 / 5.0) + 32.0;
            sb.append(String.format(Locale.US, "%.2f °C  |  %.2f K  |  %.2f °F", c, k, f));
            // Rankine is kelvin times 1.8, about 559.67 °R for the same example.
            det.append(String.format(Locale.US, "• رانکین (Rankine): %.2f °R", k * 1.8));
            return new CalcResult(true, sb.toString(), det.toString(), "تبدیل دقیق دما (SI / Imperial)");
        }
    }

    // حرکت یک‌بعدی با شتاب ثابت $v=v_0+at$ و $\Delta x = v_0t+\frac{1}{2}at^2$
    static CalcResult solveKinematics(String v0Str, String aStr, String tStr) {
        Double v0 = num(v0Str), a = num(aStr), t = num(tStr);
        // Velocity and acceleration may be negative; only time must be non-negative.
        if (v0 == null || a == null || t == null || t < 0) return CalcResult.error("سرعت اولیه v₀ (m/s)، شتاب a (m/s²) و زمان غیرمنفی t (s) را وارد کنید.");
        // Example: v₀=10, a=2 and t=5 give v=20, Δx=75 and an average of 15 m/s.
        double v = v0 + a * t;
        double dx = v0 * t + 0.5 * a * t * t;
        // At t=0 the displacement is zero and dividing would give NaN, so the initial velocity is
        // reported instead.
        double vAvg = t == 0 ? v0 : dx / t;
        String summary = String.format(Locale.US, "Δx = %.3f m  |  v = %.3f m/s", dx, v);
        String detail = String.format(Locale.US, "• سرعت متوسط v_avg: %.3f m/s\n• جابجایی Δx (کیلومتر): %.5f km", vAvg, dx / 1000.0);
        return new CalcResult(true, summary, detail, "حرکت با شتاب ثابت: v = v₀ + a·t  |  Δx = v₀t + ½at²");
    }

    // انرژی جنبشی $K=\frac{1}{2}mv^2$ و هم‌زمان انرژی پتانسیل $U=mgh$ با شتاب گرانش $g=9.80665$
    static CalcResult solveEnergyPower(String mStr, String vStr, String hStr) {
        Double m = num(mStr), v = num(vStr), h = num(hStr);
        // Mass must be non-negative. v and h may take any sign, with h measured from the
        // zero-potential level, so U goes negative below it.
        if (m == null || v == null || h == null || m < 0) return CalcResult.error("جرم m (kg ≥ 0)، سرعت v (m/s) و ارتفاع h (m) را وارد کنید.");
        // Example: m=2, v=3 and h=10 give K=9 J, U≈196.13 J, E≈205.13 J and |p|=6 kg·m/s.
        double k = 0.5 * m * v * v;
        double u = m * 9.80665 * h;
        double e = k + u;
        double p = m * Math.abs(v); // تکانه خطی
        String summary = String.format(Locale.US, "K = %.2f J  |  U = %.2f J  |  E = %.2f J", k, u, e);
        String detail = String.format(Locale.US, "• تکانه خطی |p| = %.3f kg·m/s\n• انرژی کل مکانیکی (kJ): %.4f kJ", p, e / 1000.0);
        return new CalcResult(true, summary, detail, "K = ½mv²  |  U = mgh (g = 9.81 m/s²)");
    }

    // معادله عدسی $\frac{1}{f}=\frac{1}{p}+\frac{1}{q}$ یا معادله بنیادی موج
    static CalcResult solveOpticsWave(boolean isLens, String vStr, String fStr) {
        // v1 and v2 change meaning by mode: focal length and object distance for the lens,
        // propagation speed and frequency for waves.
        Double v1 = num(vStr), v2 = num(fStr);
        if (isLens) {
            // حالت عدسی: f = فاصله کانونی، p = فاصله جسم (هر دو بر حسب cm)
            if (v1 == null || v2 == null || Math.abs(v1) < 1e-9 || Math.abs(v2) < 1e-9) return CalcResult.error("فاصله کانونی f و فاصله جسم p (غیرصفر، cm) را وارد کنید.");
            double fEff = v1;
            double pDist = v2;
            // Thin-lens image distance. Example: f=10 and p=15 give 1/q=1/30, so q=30 cm and m=−2,
            // a real inverted image; p=5 gives q=−10 cm and m=+2, a virtual image.
            double qDist = 1.0 / ((1.0 / fEff) - (1.0 / pDist));
            // When p equals f the reciprocal difference is zero and q is unbounded, so a fixed
            // message is returned instead of a number.
            if (Math.abs((1.0 / fEff) - (1.0 / pDist)) < 1e-9) {
                return new CalcResult(true, "تصویر در بی‌نهایت تشکیل می‌شود (p = f)", "• پرتوهای خروجی کاملاً موازی هستند (m = ∞).", "معادله عدسی نازک: 1/f = 1/p + 1/q");
            }
            double magn = -(qDist / pDist);
            String summary = String.format(Locale.US, "q = %.3f cm  |  m = %+.3f×", qDist, magn);
            String orient = qDist > 0 ? "حقیقی و وارونه (روی پرده)" : "مجازی و مستقیم (هم‌سمت جسم)";
            // Power in dioptres needs f in metres, so with f in cm it is 100/f. A 10 cm lens gives
            // 10 D, and a negative f gives negative power.
            String detail = String.format(Locale.US, "• ماهیت تصویر: %s\n• توان عدسی P = %.2f D (دیوپتر)", orient, 100.0 / fEff);
            return new CalcResult(true, summary, detail, "1/f = 1/p + 1/q  |  m = −q/p");
        } else {
            // حالت موج: v1 = سرعت انتشار موج (m/s)، v2 = بسامد (Hz)
            if (v1 == null || v2 == null || v1 <= 0 || v2 <= 0) return CalcResult.error("سرعت انتشار موج v (m/s > 0) و بسامد f (Hz > 0) را وارد کنید.");
            // Example: v=340 m/s and f=170 Hz give λ=2 m and T≈0.005882 s.
            double lambda = v1 / v2;
            double period = 1.0 / v2;
            // Photon energy E=hf is converted from joules to electronvolts using the SI values of
            // Planck's constant and the elementary charge. It uses the entered frequency whatever
            // the wave type.
            double energyEv = (6.62607015e-34 * v2) / 1.602176634e-19;
            // %.4g switches to scientific notation for very small or very large values, which
            // suits both sound and light wavelengths.
            String summary = String.format(Locale.US, "λ = %.4g m  |  T = %.4g s", lambda, period);
            String detail = String.format(Locale.US, "• طول موج (nm): %.4g nm\n• انرژی فوتون هم‌فرکانس (hf): %.4g eV", lambda * 1e9, energyEv);
            return new CalcResult(true, summary, detail, "معادله بنیادی موج: v = f · λ  |  T = 1/f");
        }
    }
}
