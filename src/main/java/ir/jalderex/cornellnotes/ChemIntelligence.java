/*
 * Static chemistry calculators that return finished values and hold no shared state, so callers
 * may invoke them in any order. computeCrystalField normalises the geometry text and splits the d
 * electrons across that geometry's orbital sets. It then gets the unpaired count through
 * unpairedInSubshell, sums the level energies into a CFSE, and packs everything with a formatted
 * badge into a CrystalFieldResult. computeOrganicIhd turns an element-count map into degrees of
 * unsaturation. addChemistryTranscriptRepairs merges a fixed split-word to joined-word table into
 * a caller's map.
 */
package ir.jalderex.cornellnotes;

import java.util.Locale;
import java.util.Map;

/**
 * ChemIntelligence — static chemistry helpers.
 *
 * <ul>
 *   <li>{@link #computeOrganicIhd} — Index of Hydrogen Deficiency for a molecular
 *       formula (degrees of unsaturation).</li>
 *   <li>{@link #computeCrystalField} — d-orbital splitting, CFSE, spin state and
 *       magnetic moment for a transition-metal d-count + geometry.</li>
 *   <li>{@link #addChemistryTranscriptRepairs} — a table of common chemistry
 *       word-splits and their joined forms for transcript repair.</li>
 * </ul>
 *
 * Pure static helpers — no UI access.
 */
final class ChemIntelligence {
    /**
     * Private so the class is never instantiated; every member is static.
     */
    private ChemIntelligence() {
    }

    // ─── Crystal field theory calculator ──────────────────────────────────────

    /** One computed crystal-field result card. */
    static final class CrystalFieldResult {
        final String geometry;      // "octahedral" | "tetrahedral" | "square_planar"
        final int dCount;
        final boolean lowSpin;
        /**
         * Order depends on geometry: {t2g, eg} for octahedral, {e, t2} for tetrahedral, {eg, a1g,
         * b2g, b1g} for square planar.
         */
        final int[] occupancies;    // electrons per split orbital set, lowest energy first
        final int unpaired;
        /**
         * In units of Δo, or of Δt for tetrahedral results.
         */
        final double cfseDelta;     // multiple of Δo (or Δt)
        final double magneticMomentBm;
        final String magneticLabel;
        final String summaryBadge;  // short string for the tile sub-line

        CrystalFieldResult(String geometry,
                           int dCount,
                           boolean lowSpin,
                           int[] occupancies,
                           int unpaired,
                           double cfseDelta,
                           double magneticMomentBm,
                           String magneticLabel,
                           String summaryBadge) {
            this.geometry = geometry;
            this.dCount = dCount;
            this.lowSpin = lowSpin;
            // The array reference is stored as given, so later writes to the caller's array show
            // through this field.
            this.occupancies = occupancies;
            this.unpaired = unpaired;
            this.cfseDelta = cfseDelta;
            this.magneticMomentBm = magneticMomentBm;
            this.magneticLabel = magneticLabel;
            this.summaryBadge = summaryBadge;
        }
    }

    /**
     * @param geometryInput "octahedral" (O_h, default), "tetrahedral" (T_d) or
     *                      "square planar" (D_4h)
     * @return the result, or null if dCount is outside 0..10
     */
    static CrystalFieldResult computeCrystalField(String geometryInput, int dCount, boolean lowSpin) {
        // Rejecting the count first means every branch below can assume 0..10 electrons.
        if (dCount < 0 || dCount > 10) return null;

        String geometry;
        // A null input becomes octahedral. After trimming and lower-casing, anything that matches
        // neither the tetrahedral nor the square-planar test, including an empty string, also
        // falls through to octahedral.
        String g = geometryInput == null ? "octahedral" : geometryInput.trim().toLowerCase(Locale.ROOT);
        if (g.contains("tetra") || g.equals("td")) geometry = "tetrahedral";
        else if (g.contains("square") || g.equals("d4h")) geometry = "square_planar";
        else geometry = "octahedral";

        int[] occupancy;          // electrons per split orbital set, lowest energy first
        int unpaired = 0;
        double cfseDeltaO;        // CFSE expressed in units of Δo (or Δt for tetra)

        // Only the tetrahedral case labels its CFSE with Δt; square planar reuses Δo because its
        // level energies are given in Δo units.
        String symbol = "tetrahedral".equals(geometry) ? "Δₜ" : "Δₒ";

        if ("octahedral".equals(geometry)) {
            int egCap = 2;   // eg: 2 orbitals
            int t2gCap = 3;  // t2g: 3 orbitals

            int egElectrons;
            int t2gElectrons;
            // Low spin only changes the filling for d4–d7; outside that range both spin choices
            // fill the same way. Example for d6 low spin: t2g = min(6, 6) = 6 and eg = max(0, 0) =
            // 0.
            if (lowSpin && dCount >= 4 && dCount <= 7) {
                // Fill t2g fully before occupying eg.
                t2gElectrons = Math.min(t2gCap * 2, dCount);
                egElectrons = Math.max(0, dCount - t2gCap * 2);
            } else {
                // Hund's rule: fill each t2g and each eg singly before pairing.
                if (dCount <= 3) {
                    // d1–d3 occupy t2g singly. d4–d5 put one electron in each t2g orbital and the
                    // rest singly into eg.
                    t2gElectrons = dCount;
                    egElectrons = 0;
                } else if (dCount <= 5) {
                    t2gElectrons = t2gCap;
                    egElectrons = dCount - t2gCap;
                } else if (dCount <= 8) {
                    // d6–d8: eg holds one electron per orbital (2), and the rest pair up in t2g.
                    // Example for d6: t2g = 4, eg = 2.
                    t2gElectrons = dCount - egCap;
                    egElectrons = egCap;
                } else { // 9, 10
                    t2gElectrons = t2gCap * 2;
                    // This reduces to dCount − 6, giving eg = 3 for d9 and 4 for d10.
                    egElectrons = egCap + (dCount - t2gElectrons - egCap);
                    // t2g is full; the rest go into eg
                }
            }

            occupancy = new int[]{t2gElectrons, egElectrons};
            // Example for high-spin d6: eg 2 of cap 2 gives 2, and t2g 4 of cap 3 gives 6 − 4 = 2,
            // so 4 unpaired. CFSE = −1.6 + 1.2 = −0.4.
            unpaired = unpairedInSubshell(egElectrons, egCap) + unpairedInSubshell(t2gElectrons, t2gCap);

            // CFSE = (#t2g)·(−0.4)·Δo + (#eg)·(+0.6)·Δo
            cfseDeltaO = -0.4 * t2gElectrons + 0.6 * egElectrons;

        } else if ("tetrahedral".equals(geometry)) {
            int eCap = 2;
            int t2Cap = 3;

            int eElectrons;
            int t2Electrons;
            // In low-spin tetrahedral filling, e takes up to 4 electrons before t2 gets any.
            // Unlike the octahedral case, the badge shows no spin label for this.
            if (lowSpin && dCount >= 3 && dCount <= 6) {
                eElectrons = Math.min(eCap * 2, dCount);
                t2Electrons = Math.max(0, dCount - eCap * 2);
            } else {
                if (dCount <= 2) {
                    eElectrons = dCount;
                    t2Electrons = 0;
                } else if (dCount <= 5) {
                    eElectrons = eCap;
                    t2Electrons = dCount - eCap;
                } else if (dCount <= 7) {
                    // d6–d7: t2 keeps one electron per orbital and the surplus pairs in e. Example
                    // for d7: e = 4, t2 = 3, so 3 unpaired and CFSE = −2.4 + 1.2 = −1.2.
                    eElectrons = dCount - t2Cap;
                    t2Electrons = t2Cap;
                } else {
                    eElectrons = eCap * 2;
                    t2Electrons = dCount - eElectrons;
                    // e is full; the rest go into t2
                }
            }

            occupancy = new int[]{eElectrons, t2Electrons};
            unpaired = unpairedInSubshell(eElectrons, eCap) + unpairedInSubshell(t2Electrons, t2Cap);

            // CFSE in units of Δt: electrons in e set stabilise by −0.6·Δt each;
            // electrons in t2 set destabilise by +0.4·Δt each.
            cfseDeltaO = -0.6 * eElectrons + 0.4 * t2Electrons;
        } else { // square_planar
            // Levels low→high: eg (2 orbitals), a₁g, b₂g, b₁g; filled lowest first.
            int egElectrons = Math.min(4, dCount);
            // The lowSpin flag is ignored here, since each level is filled to capacity in energy
            // order. Example for d8: eg 4, a1g 2, b2g 2, b1g 0.
            int afterEg = dCount - egElectrons;
            int a1gElectrons = Math.min(2, afterEg);
            int afterA1g = afterEg - a1gElectrons;
            int b2gElectrons = Math.min(2, afterA1g);
            int b1gElectrons = Math.min(2, afterA1g - b2gElectrons);
            occupancy = new int[]{egElectrons, a1gElectrons, b2gElectrons, b1gElectrons};

            // The a1g, b2g and b1g levels are single orbitals, so their capacity is 1. For d8,
            // every level is full or empty, so unpaired = 0 and CFSE = −2.056 − 0.856 + 0.456 =
            // −2.456.
            unpaired = unpairedInSubshell(egElectrons, 2)
                    + unpairedInSubshell(a1gElectrons, 1)
                    + unpairedInSubshell(b2gElectrons, 1)
                    + unpairedInSubshell(b1gElectrons, 1);
            // Level energies in Δo units: eg −0.514, a₁g −0.428, b₂g +0.228, b₁g +1.228.
            cfseDeltaO = egElectrons * -0.514 - a1gElectrons * 0.428
                    + b2gElectrons * 0.228 + b1gElectrons * 1.228;
        }

        // For tetrahedral, delta Δₜ is implicit in CFSE = (–0.6·e + 0.4·t2)·Δₜ.
        double cfseDelta = cfseDeltaO;

        // Spin-only moment √(n(n+2)). For example, n = 4 gives √24 ≈ 4.90 BM, and n = 0 gives 0.
        double mu = Math.sqrt(unpaired * (unpaired + 2.0));
        String magneticLabel = unpaired == 0 ? "Diamagnetic" : "Paramagnetic";

        String badge;
        // The replace call turns "T_d" into "Td".
        String head1 = "octahedral".equals(geometry) ? "Oₕ" : "tetrahedral".equals(geometry) ? "T_d".replace("_d", "d") : "D₄ₕ";
        String spin;
        // The spin tag appears only where octahedral filling actually depends on the flag.
        if ("octahedral".equals(geometry) && dCount >= 4 && dCount <= 7)
            spin = lowSpin ? " Low-Spin" : " High-Spin";
        else
            spin = "";
        // Locale.US keeps a dot as the decimal separator whatever the device locale.
        badge = String.format(Locale.US, "d%d (%s%s)  |  CFSE = %.2f %s  |  n = %d  |  μ = %.2f BM (%s)",
                dCount, head1, spin, cfseDelta, symbol, unpaired, mu, magneticLabel);

        return new CrystalFieldResult(geometry, dCount, lowSpin, occupancy, unpaired,
                cfseDelta, mu, magneticLabel, badge);
    }

    /**
     * Capacity is the number of orbitals in the set. Up to that many electrons stay unpaired;
     * beyond it, each extra electron pairs one off. Example: 4 electrons in 3 orbitals leave 6 − 4
     * = 2 unpaired.
     */
    private static int unpairedInSubshell(int electrons, int capacity) {
        if (electrons <= 0) return 0;
        if (electrons <= capacity) return electrons;
        // The max clamp keeps the result at zero when electrons exceed twice the capacity.
        return Math.max(0, capacity * 2 - electrons);
    }

    // ─── Organic chemistry assistant ──────────────────────────────────────────

    /**
     * Index of Hydrogen Deficiency (IHD), a.k.a. degrees of unsaturation:
     *   IHD = (2·C + 2 + N − H − X) / 2
     * Oxygen and sulfur don't affect the count. Returns -1 if there is no carbon,
     * an unknown element, or a negative or odd numerator.
     */
    static int computeOrganicIhd(Map<String, Integer> counts) {
        if (counts == null || !counts.containsKey("C")) return -1;
        int c = counts.getOrDefault("C", 0);
        if (c <= 0) return -1;
        int h = counts.getOrDefault("H", 0);
        int n = counts.getOrDefault("N", 0);
        int x = counts.getOrDefault("F", 0) + counts.getOrDefault("Cl", 0)
                + counts.getOrDefault("Br", 0) + counts.getOrDefault("I", 0);
        // Each key must be one of the listed elements. O, S, P and Si are accepted but add nothing
        // to the formula, and any other key rejects the whole map.
        for (String el : counts.keySet()) {
            if (el.equals("C") || el.equals("H") || el.equals("N") || el.equals("O")
                    || el.equals("S") || el.equals("P") || el.equals("F") || el.equals("Cl")
                    || el.equals("Br") || el.equals("I") || el.equals("Si")) continue;
            return -1; // unknown element we don't support
        }
        // Example: C6H6 gives 12 + 2 − 6 = 8, so IHD = 4. C2H5 gives 1, which is odd, so the
        // result is −1.
        int num = 2 * c + 2 + n - h - x;
        if (num < 0 || (num & 1) != 0) return -1;
        return num / 2;
    }

    // ─── Transcript repair dictionary ─────────────────────────────────────────

    /** Add known chemistry word-split corrections (bad→good pairs) without overwriting existing entries. */
    static void addChemistryTranscriptRepairs(Map<String, String> map) {
        // A null map is ignored without error.
        if (map == null) return;
        // Each row is {split form, joined form}, used as key and value respectively.
        String[][] repairs = new String[][]{
                new String[]{"الکترو فیل", "الکتروفیل"},
                new String[]{"نوکلئو فیل", "نوکلئوفیل"},
                new String[]{"کربو کاتیون", "کربوکاتیون"},
                new String[]{"کربو آنیون", "کربوآنیون"},
                new String[]{"استرئو شیمی", "استریوشیمی"},
                new String[]{"استریو شیمی", "استریوشیمی"},
                new String[]{"آرو ماتیک", "آروماتیک"},
                new String[]{"هترو سیکل", "هتروسیکل"},
                new String[]{"رزو نانس", "رزونانس"},
                new String[]{"توتو مر", "توتومر"},
                new String[]{"ایزو مر", "ایزومر"},
                new String[]{"انانتیو مر", "انانتیومر"},
                new String[]{"دیاسترئو مر", "دیاستریومر"},
                new String[]{"هیبریدی زاسیون", "هیبریداسیون"},
                new String[]{"سنتز آلی", "سنتز آلی"},
                new String[]{"استیلا سیون", "استیلاسیون"},
                new String[]{"هیدرو لیز", "هیدرولیز"},
                new String[]{"هالوژنا سیون", "هالوژناسیون"},
                new String[]{"کوئوردی ناسیون", "کوئوردیناسیون"},
                new String[]{"اکتا هدرال", "اکتاهدرال"},
                new String[]{"تترا هدرال", "تتراهدرال"},
                new String[]{"آلی فلزی", "آلی فلزی"},
                new String[]{"پارا مغناطیس", "پارامغناطیس"},
                new String[]{"دیا مغناطیس", "دیامغناطیس"},
                new String[]{"فرو مغناطیس", "فرومغناطیس"},
                new String[]{"اسپکترو شیمیایی", "اسپکتروشیمیایی"},
                new String[]{"بلور شناسی", "بلورشناسی"},
                new String[]{"تیترا سیون", "تیتراسیون"},
                new String[]{"اسپکترو فتومتری", "اسپکتروفتومتری"},
                new String[]{"اسپکترو سکوپی", "اسپکتروسکوپی"},
                new String[]{"فلور سانس", "فلورسانس"},
                new String[]{"الکترو فورز", "الکتروفورز"},
                new String[]{"ولتامتری چرخه ای", "ولتامتری چرخه ای"},
                new String[]{"پتانسیو متری", "پتانسیومتری"},
                new String[]{"کولومتری", "کولومتری"},
                new String[]{"آمپرو متری", "آمپرومتری"},
                new String[]{"کروماتو گرام", "کروماتوگرام"},
                new String[]{"کالیبرا سیون", "کالیبراسیون"},
                new String[]{"فلوئورومتری", "فلورومتری"},
                new String[]{"هامیلتو نی", "هامیلتونی"},
                new String[]{"شرو دینگر", "شرودینگر"},
                new String[]{"آنترو پی", "آنتروپی"},
                new String[]{"آنتال پی", "آنتالپی"},
                new String[]{"بولتز من", "بولتزمن"},
                new String[]{"ارنیوس", "آرنیوس"},
                new String[]{"فوتو شیمی", "فتوشیمی"},
                new String[]{"کاتالیزور ناهمگن", "کاتالیزور ناهمگن"},
                new String[]{"پلی مری زاسیون", "پلیمریزاسیون"},
                new String[]{"پلی مریزاسیون", "پلیمریزاسیون"},
                new String[]{"کو پلیمر", "کوپلیمر"},
                new String[]{"مونو مر", "مونومر"},
                new String[]{"الیگو مر", "الیگومر"},
                new String[]{"الاستو مر", "الاستومر"},
                new String[]{"ترمو پلاستیک", "ترموپلاستیک"},
                new String[]{"ترمو ست", "ترموست"},
                new String[]{"ویسکو الاستیک", "ویسکوالاستیک"},
                new String[]{"تکتیسیته", "تاکتیسیته"},
                new String[]{"پلی دیسپرسیتی", "پلی دیسپرسیتی"},
        };
        // putIfAbsent keeps any entry the caller already has for the same split form, so calling
        // this more than once or after other repairs adds nothing twice and overrides nothing.
        for (String[] pair : repairs) {
            map.putIfAbsent(pair[0], pair[1]);
        }
    }

}
