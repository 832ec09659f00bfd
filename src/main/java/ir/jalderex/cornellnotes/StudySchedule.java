/*
 * Computes review intervals with an FSRS-style memory model and a five-box Leitner ladder.
 * interval treats a stored interval as prior stability, runs one reviewFsrs step, and converts the
 * new stability back to whole days through fsrsIntervalMs. The other helpers are independent, and
 * all methods share only the constants.
 */
package ir.jalderex.cornellnotes;

final class StudySchedule {
    static final long DAY = 24L * 60L * 60L * 1000L;

    // FSRS model weights.
    private static final double[] W = {
            0.40255, 1.18385, 3.17300, 15.69105, 7.19490, 0.53450, 1.46040,
            0.00460, 1.54575, 0.11920, 1.01925, 1.93950, 0.11000, 0.29605,
            2.26980, 0.23150, 2.98980, 0.51655, 0.66210
    };
    private static final double DECAY = -0.5;
    private static final double FACTOR = 0.2345679012345679;
    private static final double TARGET_RETENTION = 0.90;
    private static final int[] LEITNER_DAYS = {1, 3, 7, 14, 30};

    /**
     * The constructor keeps every state in range: stability at least 0.1 days, difficulty within
     * 1–10, and counts non-negative.
     */
    static final class MemoryState {
        final double stabilityDays;
        final double difficulty;
        final int reps;
        final int lapses;

        MemoryState(double stability, double difficulty, int reps, int lapses) {
            stabilityDays = Math.max(0.1, stability);
            this.difficulty = clamp(difficulty, 1, 10);
            this.reps = Math.max(0, reps);
            this.lapses = Math.max(0, lapses);
        }
    }

    private StudySchedule() {}

    /**
     * With these constants, elapsed equal to stability gives (1 + 0.2346)^-0.5 ≈ 0.90, and zero or
     * negative elapsed returns 1.
     */
    static double retrievability(double elapsedDays, double stabilityDays) {
        if (elapsedDays <= 0) return 1.0;
        double stability = Math.max(0.1, stabilityDays);
        return Math.pow(1.0 + elapsedDays / stability * FACTOR, DECAY);
    }

    static MemoryState reviewFsrs(MemoryState state, int rating, double elapsedDays) {
        int grade = Math.max(1, Math.min(4, rating));
        // On the first rating, stability comes straight from W by grade (grade 3 gives 3.173
        // days), and a failed first rating counts as one lapse.
        if (state == null || state.reps == 0) {
            double stability = W[grade - 1];
            double difficulty = clamp(W[4] - Math.exp(W[5] * (grade - 1)) + 1, 1, 10);
            return new MemoryState(stability, difficulty, 1, grade == 1 ? 1 : 0);
        }
        // Elapsed 0 gives retrievability 1, which makes the success multiplier zero, so a same-day
        // success leaves stability unchanged.
        double retrievability = retrievability(Math.max(0, elapsedDays), state.stabilityDays);
        double initialDifficulty = clamp(W[4] - Math.exp(W[5] * 2) + 1, 1, 10);
        // Difficulty change is damped as it approaches the maximum.
        double difficulty = state.difficulty - W[6] * (grade - 3.0) * (10.0 - state.difficulty) / 9.0;
        // Pulls difficulty slightly, by weight W[7], toward the difficulty a first grade-3 rating
        // would get.
        difficulty = W[7] * initialDifficulty + (1.0 - W[7]) * difficulty;
        difficulty = clamp(difficulty, 1, 10);
        int lapses = state.lapses;
        double stability;
        if (grade == 1) {
            lapses++;
            stability = W[11]
                    * Math.pow(difficulty, -W[12])
                    * (Math.pow(state.stabilityDays + 1.0, W[13]) - 1.0)
                    * Math.exp(W[14] * (1.0 - retrievability));
            // A lapse never raises stability, and every branch is then capped at 365 days.
            stability = Math.min(state.stabilityDays, Math.max(0.1, stability));
        } else {
            double hard = grade == 2 ? W[15] : 1.0;
            double easy = grade == 4 ? W[16] : 1.0;
            double multiplier = Math.exp(W[8])
                    * (11.0 - difficulty)
                    * Math.pow(state.stabilityDays, -W[9])
                    * (Math.exp(W[10] * (1.0 - retrievability)) - 1.0)
                    * hard
                    * easy;
            stability = state.stabilityDays * (1.0 + multiplier);
        }
        return new MemoryState(
                Math.min(365.0, stability),
                difficulty,
                state.reps + 1,
                lapses);
    }

    static long fsrsIntervalMs(MemoryState state, double targetRetention) {
        if (state == null) return DAY;
        double retention = clamp(targetRetention, 0.70, 0.97);
        // Inverts the forgetting curve for the clamped retention; at 0.90 the bracket equals
        // FACTOR, so days equals stability (10.4 becomes 10 days), kept within 1–180.
        double days = state.stabilityDays / FACTOR
                * (Math.pow(retention, 1.0 / DECAY) - 1.0);
        long rounded = Math.max(1, Math.min(180, Math.round(days)));
        return rounded * DAY;
    }

    // The stored interval serves as the FSRS stability prior.
    static long interval(long lastIntervalMs, int grade) {
        if (grade == 0) return 10 * 60 * 1000L;
        // The review is assumed to happen exactly on time, so retrievability is about 0.9. Grade 1
        // maps to FSRS rating 2 and any higher grade to 3. A non-positive interval takes the
        // first-review path, where grade 2 gives 3.173, which rounds to 3 days.
        double previousStability = Math.max(0.4, Math.min(180.0, lastIntervalMs / (double) DAY));
        MemoryState previous = lastIntervalMs <= 0
                ? null
                : new MemoryState(previousStability, 5.0, 1, 0);
        MemoryState updated = reviewFsrs(previous, grade == 1 ? 2 : 3, previousStability);
        // Grade 1 intervals are held between one and three days.
        if (grade == 1) {
            return Math.max(DAY, Math.min(3 * DAY, fsrsIntervalMs(updated, TARGET_RETENTION)));
        }
        return fsrsIntervalMs(updated, TARGET_RETENTION);
    }

    static int weakness(int previous, int grade) {
        // Grade 0 adds 2, grade 1 adds 1 and any other grade subtracts 1, with the result kept
        // within 0–20, so 20 with grade 0 stays 20.
        return Math.max(0, Math.min(20, previous + (grade == 0 ? 2 : grade == 1 ? 1 : -1)));
    }

    static int nextLeitnerBox(int previousBox, int grade) {
        int current = Math.max(0, Math.min(LEITNER_DAYS.length - 1, previousBox));
        // Grade 0 or below resets to box 0, grade 1 keeps the box, and higher grades advance one
        // box, stopping at the last (30 days).
        if (grade <= 0) return 0;
        if (grade == 1) return current;
        return Math.min(LEITNER_DAYS.length - 1, current + 1);
    }

    static long leitnerIntervalMs(int box) {
        int safe = Math.max(0, Math.min(LEITNER_DAYS.length - 1, box));
        return LEITNER_DAYS[safe] * DAY;
    }

    /**
     * A non-positive due time means never scheduled and counts as due.
     */
    static boolean isDue(long dueAt, long now) { return dueAt <= 0 || now >= dueAt; }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
