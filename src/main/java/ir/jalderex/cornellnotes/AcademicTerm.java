/*
 * Converts Persian calendar dates to and from day numbers counted from the Unix epoch at UTC
 * midnight. The week helpers derive weekdays, week numbers and odd or even week rules from those
 * numbers with plain arithmetic, while today and timestamp bridge the day numbers to Tehran local
 * time.
 */
package ir.jalderex.cornellnotes;

import android.icu.util.Calendar;
import android.icu.util.ULocale;

import java.util.Locale;
import java.util.TimeZone;

final class AcademicTerm {
    private static final TimeZone TEHRAN = TimeZone.getTimeZone("Asia/Tehran");
    private static final long DAY = 86_400_000L;
    private static final ULocale PERSIAN = ULocale.forLanguageTag("fa-IR-u-ca-persian");

    private AcademicTerm() {}

    /**
     * Accepts any Unicode decimal digits and mixed /, . or - separators, as in 1403/1-5; with the
     * month made zero-based and leniency off, an impossible date throws when the time is read, and
     * a null value throws on trim.
     */
    static long parsePersian(String value) {
        StringBuilder western = new StringBuilder();
        for (char character : value.trim().toCharArray()) {
            int digit = Character.digit(character, 10);
            western.append(digit >= 0 ? (char) ('0' + digit) : character);
        }
        String date = western.toString();
        if (!date.matches("[0-9]{4}[/.-][0-9]{1,2}[/.-][0-9]{1,2}"))
            throw new IllegalArgumentException("\u062a\u0627\u0631\u06cc\u062e \u0631\u0627 \u0628\u0647 \u0634\u06a9\u0644 \u06f1\u06f4\u06f0\u06f5/\u06f0\u06f7/\u06f0\u06f1 \u0648\u0627\u0631\u062f \u06a9\u0646.");
        String[] parts = date.split("[/.-]");
        Calendar calendar = calendar();
        calendar.clear();
        calendar.setLenient(false);
        calendar.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
        return Math.floorDiv(calendar.getTimeInMillis(), DAY);
    }

    static String persian(long day) {
        Calendar calendar = calendar();
        calendar.setTimeInMillis(day * DAY);
        return String.format(new Locale("fa", "IR"), "%04d/%02d/%02d",
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH));
    }

    private static Calendar calendar() {
        return Calendar.getInstance(android.icu.util.TimeZone.getTimeZone("UTC"), PERSIAN);
    }

    /**
     * Day 0 was a Thursday, giving (0+5)%7 = 5, so Saturday is 0 and weeks start on Saturday.
     */
    static int weekday(long day) { return Math.floorMod(day + 5, 7); }
    static long weekStart(long day) { return day - weekday(day); }
    /**
     * With start 2 and day 9, both Saturdays, (9-2)/7+1 = 2; the start's own week is 1.
     */
    static int week(long start, long day) { return (int) Math.floorDiv(weekStart(day) - weekStart(start), 7) + 1; }
    static boolean meets(String rule, int week) { return week > 0 && ("all".equals(rule) || ((week % 2 == 0) ? "even" : "odd").equals(rule)); }
    static long today() { long now = System.currentTimeMillis(); return Math.floorDiv(now + TEHRAN.getOffset(now), DAY); }
    /**
     * Looks up Tehran's offset at local minus the raw offset because getOffset expects a UTC
     * instant, not a wall-clock time.
     */
    static long timestamp(long day) { long local = day * DAY; return local - TEHRAN.getOffset(local - TEHRAN.getRawOffset()); }
}
