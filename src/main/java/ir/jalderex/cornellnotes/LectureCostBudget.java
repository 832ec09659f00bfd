/*
 * Keeps one process-wide cost scope for a lecture, held in static fields guarded by LOCK. begin
 * and end nest by a depth counter: only the outermost begin sets the cap and clears the counters,
 * and only the matching end clears them again. Inside a scope, charges add up toward the cap, and
 * the spent share picks a minimum discount floor. minimumDiscountFloorForModel may raise that
 * floor until the worst-case cost of a transcription or writer request fits that stage's share of
 * the 90-minute cap. Amounts are in millionths of a dollar and are converted to toman at
 * TOMAN_PER_USD.
 */
package ir.jalderex.cornellnotes;

/**
 * Per-lecture cost scope. The first begin sets the cap from the lecture duration; charges made
 * while the scope is active are added to the spent total.
 */
final class LectureCostBudget {
    static final long TOMAN_PER_90_MIN = 30_000;
    static final int BASE_FLOOR = 85, ULTRA_CHEAP_TEXT_FLOOR = 80;
    static final int AUDIO_TOKENS_PER_SEC = 32;
    static final int TRANSCRIPT_TOKENS_PER_MIN = 500;
    static final int REASONING_TOKENS_PER_MIN = 170;
    static final double TRANSCRIBE_SHARE = 0.55, CHALLENGING_TRANSCRIBE_SHARE = 0.74;
    static final double WRITER_SHARE = 0.35;
    static final int WRITER_INPUT_TOKENS_90_MIN = 80_000;
    static final int WRITER_OUTPUT_TOKENS_90_MIN = 48_000, WRITER_REASONING_TOKENS_90_MIN = 10_000;
    static final int MAX_RELISTENS_PER_LECTURE = 2, MAX_RELISTENS_CHALLENGING_AUDIO = 4;
    static final long TOMAN_PER_USD = 301_000;
    /**
     * Integer arithmetic: 30,000 × 1,000,000 / 301,000 truncates to 99,667, the cap for a
     * 90-minute lecture.
     */
    static final long MICROS_PER_90_MIN = TOMAN_PER_90_MIN * 1_000_000 / TOMAN_PER_USD;

    private static final Object LOCK = new Object();
    private static int depth;
    private static long capMicros, spentMicros;
    private static int relistenCount;
    private static boolean challengingAudio;

    private LectureCostBudget() {}

    /** Calls nest; only the outermost begin resets the scope. */
    static void begin(double durationMinutes) {
        synchronized (LOCK) {
            if (depth++ > 0) return;
            // Durations under 30 minutes are billed as 30, and non-finite or non-positive
            // durations as 90. For example, 45 minutes gives round(99,667 × 45 / 90) = 49,834, and
            // 10 minutes gives 33,222.
            double minutes = Double.isFinite(durationMinutes) && durationMinutes > 0
                    ? Math.max(30, durationMinutes) : 90;
            capMicros = Math.round(MICROS_PER_90_MIN * minutes / 90);
            spentMicros = 0;
            relistenCount = 0;
            challengingAudio = false;
        }
    }

    static void setChallengingAudio(boolean challenging) {
        synchronized (LOCK) { if (depth > 0) challengingAudio = challenging; }
    }

    static boolean isChallengingAudio() {
        synchronized (LOCK) { return depth > 0 && challengingAudio; }
    }

    static int maxRelistensForSession() {
        synchronized (LOCK) { return challengingAudio
                ? MAX_RELISTENS_CHALLENGING_AUDIO : MAX_RELISTENS_PER_LECTURE; }
    }

    static void end() {
        synchronized (LOCK) {
            if (depth == 0) return;
            // An extra end at depth 0 is ignored, so unmatched ends cannot drive depth negative.
            if (--depth == 0) { capMicros = 0; spentMicros = 0; relistenCount = 0; challengingAudio = false; }
        }
    }

    static boolean active() { synchronized (LOCK) { return depth > 0; } }

    static void charge(long micros) {
        // Non-positive amounts and charges made outside a scope are dropped.
        if (micros <= 0) return;
        synchronized (LOCK) { if (depth > 0) spentMicros += micros; }
    }

    static long spentMicros() { synchronized (LOCK) { return spentMicros; } }
    /**
     * For example, 99,667 micros × 301,000 / 1,000,000 rounds to 30,000 toman.
     */
    static long spentToman() { synchronized (LOCK) { return Math.round(spentMicros * (double) TOMAN_PER_USD / 1_000_000); } }
    static long capMicros() { synchronized (LOCK) { return capMicros; } }
    static int relistenCount() { synchronized (LOCK) { return relistenCount; } }

    static boolean canAfford(long estimatedMicros) {
        synchronized (LOCK) {
            // Outside a scope, every estimate is affordable.
            return depth == 0 || spentMicros + Math.max(0, estimatedMicros) <= capMicros;
        }
    }

    static boolean tryClaimRelisten(long estimatedMicros) {
        synchronized (LOCK) {
            // The count limit applies even outside a scope, but the cost test applies only inside
            // one. Claims made at depth 0 stay counted until the next outermost begin resets them.
            int cap = challengingAudio ? MAX_RELISTENS_CHALLENGING_AUDIO : MAX_RELISTENS_PER_LECTURE;
            if (relistenCount >= cap) return false;
            if (depth > 0 && spentMicros + Math.max(0, estimatedMicros) > capMicros) return false;
            ++relistenCount;
            return true;
        }
    }

    /** Spent share of the cap -> minimum discount percent. 0 outside a scope. */
    static int minimumDiscountFloor() {
        synchronized (LOCK) {
            if (depth == 0) return 0;
            if (capMicros <= 0) return BASE_FLOOR;
            // Under 70% of the cap spent gives 85, from 70% up to below 100% gives 90, and 100% or
            // more gives 95.
            double used = (double) spentMicros / capMicros;
            if (used >= 1.0) return 95;
            if (used >= 0.70) return 90;
            return 85;
        }
    }

    /**
     * Raises the scope floor to the lowest tier whose worst-case cost at the given prices fits
     * this stage's budget. Writer requests may use the ultra-cheap floor when its worst case fits
     * 15% of the 90-minute cap.
     */
    static int minimumDiscountFloorForModel(double inputMicrosPerToken,
            double outputMicrosPerToken, boolean transcription, boolean writeOffline) {
        int base = minimumDiscountFloor();
        if (base <= 0) return 0;
        // Missing, zero or NaN prices leave the spend-based floor unchanged, because no worst case
        // can be priced.
        if (!(inputMicrosPerToken > 0 && outputMicrosPerToken > 0)) return base;
        double usable = transcription ? transcriptionBudgetMicros() : writerBudgetMicros();
        // 14,950.05 is 0.15 × 99,667. The 80% tier is offered only to writer requests while
        // spending is under 70% of the cap.
        if (!transcription && base == BASE_FLOOR
                && worstCaseWriterMicros(inputMicrosPerToken, outputMicrosPerToken,
                        ULTRA_CHEAP_TEXT_FLOOR, writeOffline) <= 14950.05) return ULTRA_CHEAP_TEXT_FLOOR;
        // Tries 85, 90 and 95, skipping tiers below the spend-based floor, and returns the first
        // whose worst case fits the stage budget. If none fits, the result is 95 even though that
        // still exceeds the budget.
        for (int floor : new int[]{BASE_FLOOR, 90, 95}) {
            if (floor < base) continue;
            double worst = transcription
                    ? worstCaseTranscriptionMicros(inputMicrosPerToken, outputMicrosPerToken, floor, writeOffline)
                    : worstCaseWriterMicros(inputMicrosPerToken, outputMicrosPerToken, floor, writeOffline);
            if (worst <= usable) return Math.max(base, floor);
        }
        return 95;
    }

    /** Keeps only the ladder tiers at or above the minimum floor. */
    static int[] clampLadder(int[] ladder, int minimumFloor) {
        // A null ladder, or a floor of 0 or less, returns the same array object. The kept tiers
        // stay in their original order. For example, {80,85,90,95} with floor 90 gives {90,95},
        // and {50,60} with floor 85 gives {85}.
        if (minimumFloor <= 0 || ladder == null) return ladder;
        int allowed = 0;
        for (int value : ladder) if (value >= minimumFloor) allowed++;
        if (allowed == 0) return new int[]{minimumFloor};
        int[] clamped = new int[allowed];
        int index = 0;
        for (int value : ladder) if (value >= minimumFloor) clamped[index++] = value;
        return clamped;
    }

    static double worstCaseTranscriptionMicros(double inputMicrosPerToken,
            double outputMicrosPerToken, int discountPercent, boolean writeOffline) {
        return worstCaseChunkTranscriptionMicros(inputMicrosPerToken, outputMicrosPerToken,
                discountPercent, writeOffline, 90);
    }

    /**
     * Prices are multiplied by token counts and the result by one million, so each price is an
     * amount per token in the unit whose millionths the budget counts. For example, 90 minutes is
     * 172,800 audio tokens and 45,000 output tokens, or 60,300 output tokens when writeOffline
     * adds reasoning. A missing or invalid duration counts as 7 minutes.
     */
    static double worstCaseChunkTranscriptionMicros(double inputMicrosPerToken,
            double outputMicrosPerToken, int discountPercent, boolean writeOffline, double durationMinutes) {
        if (!(inputMicrosPerToken > 0 && outputMicrosPerToken > 0)) return Double.POSITIVE_INFINITY;
        if (!Double.isFinite(durationMinutes) || durationMinutes <= 0) durationMinutes = 7;
        double audioTokens = durationMinutes * 60 * AUDIO_TOKENS_PER_SEC;
        double outputTokens = durationMinutes
                * ((writeOffline ? REASONING_TOKENS_PER_MIN : 0) + TRANSCRIPT_TOKENS_PER_MIN);
        double oneAttempt = audioTokens * inputMicrosPerToken + outputTokens * outputMicrosPerToken;
        // The discount is clamped to 0..100. For example, 85 leaves 15% of one attempt payable.
        double payable = oneAttempt * (1 - Math.max(0, Math.min(100, discountPercent)) / 100.0);
        return payable * 1_000_000;
    }

    static double worstCaseWriterMicros(double inputMicrosPerToken,
            double outputMicrosPerToken, int discountPercent, boolean writeOffline) {
        if (!(inputMicrosPerToken > 0 && outputMicrosPerToken > 0)) return Double.POSITIVE_INFINITY;
        // Fixed 90-minute token counts: 80,000 input tokens, and 48,000 output tokens plus 10,000
        // more when writeOffline is set.
        double oneAttempt = WRITER_INPUT_TOKENS_90_MIN * inputMicrosPerToken
                + (WRITER_OUTPUT_TOKENS_90_MIN + (writeOffline ? WRITER_REASONING_TOKENS_90_MIN : 0))
                * outputMicrosPerToken;
        double payable = oneAttempt * (1 - Math.max(0, Math.min(100, discountPercent)) / 100.0);
        return payable * 1_000_000;
    }

    /** Challenging audio raises transcription from 55% to 74% of the 90-minute cap. */
    static double transcriptionBudgetMicros() {
        // About 54,817 micros normally, or 73,754 for challenging audio. The writer gets 0.35 ×
        // 99,667 ≈ 34,883.
        return MICROS_PER_90_MIN * (isChallengingAudio()
                ? CHALLENGING_TRANSCRIBE_SHARE : TRANSCRIBE_SHARE);
    }

    static double writerBudgetMicros() { return MICROS_PER_90_MIN * WRITER_SHARE; }
}
