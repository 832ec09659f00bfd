/*
 * Tracks daily study activity in shared preferences. recordActivity counts at most one activity
 * per Tehran calendar day and extends the streak when the previous day was active, while the
 * readers report the streak and total days.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.TimeZone;

final class StudyStreak {
    private static final String PREFS = "jozvesho-streak";
    private static final String KEY_LAST_DAY = "last_day";
    private static final String KEY_STREAK = "streak";
    private static final String KEY_TOTAL = "total_days";
    private static final TimeZone TEHRAN = TimeZone.getTimeZone("Asia/Tehran");

    private StudyStreak() {}

    private static long todayIndex() {
        long now = System.currentTimeMillis();
        // Shifts UTC milliseconds by Tehran's offset at that instant, daylight saving included,
        // before dividing into whole days.
        return Math.floorDiv(now + TEHRAN.getOffset(now), StudySchedule.DAY);
    }

    static synchronized void recordActivity(Context context) {
        if (context == null) return;
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long today = todayIndex();
        long last = preferences.getLong(KEY_LAST_DAY, -1);
        // Repeat activity on the same day changes nothing, and a gap of more than one day restarts
        // the streak at 1.
        if (last == today) return;
        int streak = preferences.getInt(KEY_STREAK, 0);
        int total = preferences.getInt(KEY_TOTAL, 0);
        preferences.edit()
                .putLong(KEY_LAST_DAY, today)
                .putInt(KEY_STREAK, last == today - 1 ? streak + 1 : 1)
                .putInt(KEY_TOTAL, total + 1)
                .apply();
    }

    static int currentStreak(Context context) {
        if (context == null) return 0;
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long today = todayIndex();
        long last = preferences.getLong(KEY_LAST_DAY, -1);
        // A streak whose last day is neither today nor yesterday has already broken, so it reads
        // as 0.
        if (last != today && last != today - 1) return 0;
        return Math.max(0, preferences.getInt(KEY_STREAK, 0));
    }

    static int totalStudyDays(Context context) {
        if (context == null) return 0;
        return Math.max(0, context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getInt(KEY_TOTAL, 0));
    }
}
