/*
 * Estimates the remaining time of a lesson job from timestamps of completed chapters and, once
 * finalization begins, from sorted past finalization durations. Callers feed progress, chapter and
 * finalizing events with their own clock values and read a label through display or label. All
 * methods are synchronized because they share the sample buffer and stage state. Any static
 * chapter permanently hides the estimate, and every unusable case yields an empty string.
 */
package ir.jalderex.cornellnotes;

import java.util.Arrays;

/** Lesson-scoped ETA built from chapter completion times and past finalization durations. */
final class LessonEta {
    private static final long SECOND = 1000L;
    /**
     * Ring of up to 8 chapter completion times, oldest first; the first sampleCount entries are
     * valid.
     */
    private final long[] completions = new long[8];
    private int sampleCount;
    private int remaining = -1;
    private boolean unreliable;
    private long lastProgressAt;
    private long finalizingSince = -1;
    private long[] finalization = new long[0];
    private long startedAt = -1;
    private int highestPercent = -1;

    /**
     * The first call marks the job as started, which display requires before it returns anything.
     */
    synchronized void progress(int percent, long now) {
        if (startedAt < 0) startedAt = now;
        if (percent > highestPercent) { highestPercent = percent; lastProgressAt = now; }
    }

    synchronized String display(long now) { return startedAt < 0 ? "" : label(now); }

    /**
     * Out-of-range reports are ignored. When the buffer is full, all samples shift left by one, so
     * the 9th sample evicts the 1st.
     */
    synchronized void chapter(int completed, int total, boolean recordSample, boolean isStatic, long now) {
        if (total <= 0 || completed < 1 || completed > total) return;
        remaining = total - completed;
        lastProgressAt = now;
        unreliable |= isStatic;
        if (!recordSample) return;
        if (sampleCount == completions.length) {
            System.arraycopy(completions, 1, completions, 0, completions.length - 1);
            sampleCount--;
        }
        completions[sampleCount++] = now;
    }

    synchronized void finalizing(long now) { finalizingSince = now; lastProgressAt = now; }

    /**
     * Stores a sorted copy, so index 0 is the shortest and the last index the longest past
     * finalization.
     */
    synchronized void history(long[] observed) {
        finalization = observed.clone();
        Arrays.sort(finalization);
    }

    /**
     * Returns how long finalization has been running, or -1 when it never started or the estimate
     * is unreliable.
     */
    synchronized long completedFinalization(long now) {
        return unreliable || finalizingSince < 0 ? -1 : now - finalizingSince;
    }

    synchronized String label(long now) {
        if (unreliable) return "";
        boolean stage = finalization.length >= 3;
        // With at least 3 past durations the stage padding is 3/4 of the shortest and 5/4 of the
        // longest; otherwise both are zero.
        long shortGap = stage ? finalization[0] * 3 / 4 : 0;
        long longGap = stage ? finalization[finalization.length - 1] * 5 / 4 : 0;
        if (finalizingSince >= 0) {
            long elapsed = now - finalizingSince;
            // During finalization the label disappears once elapsed time passes the padded longest
            // duration.
            return !stage || elapsed >= longGap ? ""
                    : range(shortGap - elapsed, longGap - elapsed, false);
        }
        if (sampleCount < 3 || remaining <= 0) return "";
        long span = completions[sampleCount - 1] - completions[0];
        if (span < 5 * SECOND) return "";
        // Example: samples at 0 s, 10 s and 20 s give an average of 10 s; with 3 chapters left the
        // basis is 30 s.
        long average = span / (sampleCount - 1);
        long silent = Math.max(0, now - completions[sampleCount - 1]);
        long serviceBasis = remaining * average;
        // The estimate is hidden when silence since the last chapter reaches twice the basis or
        // the larger of 15 s and three averages. With 5 s of silence it shows 10 s to 55 s when
        // there is no stage history.
        if (silent >= serviceBasis * 2 || silent >= Math.max(15 * SECOND, average * 3)) return "";
        return range((serviceBasis / 2) - silent + shortGap,
                (serviceBasis * 2) - silent + longGap, !stage);
    }

    /**
     * Converts to 15-second buckets: the low end is floored to at least 1 and the high end is
     * rounded up. 10 s to 55 s therefore becomes 1 to 4 buckets, that is 15 seconds to one minute.
     * The flag picks the prefix used when no finalization history exists.
     */
    private static String range(long lowMs, long highMs, boolean includeService) {
        int low = Math.max(1, (int) (lowMs / (15 * SECOND)));
        int high = Math.max(low, (int) ((highMs + 15 * SECOND - 1) / (15 * SECOND)));
        String bucket = high == low ? LessonEta.duration(high)
                : LessonEta.duration(low) + " تا " + LessonEta.duration(high);
        return (includeService ? "زمان تقریبی این مرحله · " : "زمان تقریبی تحویل · ") + bucket;
    }

    /**
     * Omits the minutes part below one minute and the seconds part when it is zero. For example, 5
     * buckets give one minute and 15 seconds.
     */
    private static String duration(int buckets) {
        int seconds = buckets * 15, minutes = seconds / 60, rest = seconds % 60;
        String restText = JozveshoEngine.persianDigits(rest) + " ثانیه";
        if (minutes == 0) return restText;
        String minuteText = JozveshoEngine.persianDigits(minutes) + " دقیقه";
        return rest == 0 ? minuteText : minuteText + " و " + restText;
    }
}
