/*
 * Runs once a day from an inexact repeating alarm, rebuilds today's plan from the stored planner
 * and posts one notification that sums up pending tasks and the nearest exam. scheduleDaily
 * registers or cancels that alarm through a PendingIntent aimed at this receiver, and
 * rescheduleIfEnabled registers it again from the saved reminder settings. Both paths read only
 * persisted state, so settings must be saved through StudyPlanner before scheduling.
 */
package ir.jalderex.cornellnotes;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * یادآوری هوشمند روزانه: هر روز در ساعت انتخابی (پیش‌فرض ۲۰)، اگر کار باز
 * مطالعه / مرور FSRS-5 / آزمون شبیه‌ساز برای امروز مانده باشد یا امتحانی در پیش
 * باشد، یک اعلان کوتاه و به‌زبان‌آدمی می‌دهد. اگر یادآوری خاموش باشد یا نه کاری
 * مانده و نه امتحانی، چیزی نمایش داده نمی‌شود.
 */
public final class StudyReminderReceiver extends BroadcastReceiver {

    private static final String CHANNEL_ID = "jozvesho_study_planner";
    /**
     * A fixed notification id, so each day's notification replaces the previous one instead of
     * stacking.
     */
    private static final int NOTIF_ID = 4608;
    /**
     * Request code for the alarm; the tap intent uses ALARM_REQ + 1, so the two PendingIntents
     * never match each other.
     */
    private static final int ALARM_REQ = 4609;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null) return;
        try {
            JSONObject planner = StudyPlanner.load(context);
            // Checked when the alarm fires, so a reminder turned off in the stored planner stays
            // silent even while the alarm is still registered.
            if (!planner.optBoolean("reminderEnabled", false)) return;
            long now = System.currentTimeMillis();
            StudyPlanner.PlanSnapshot snapshot = StudyPlanner.buildSnapshot(planner, now);
            // todayTasks also holds tasks finished today, so only the unfinished ones are counted.
            int pendingToday = 0;
            for (StudyPlanner.StudyTask t : snapshot.todayTasks) {
                if (!t.done) pendingToday++;
            }
            // Nothing is posted when today's tasks are all done and no exam lies ahead.
            if (pendingToday == 0 && snapshot.exams.isEmpty()) return;

            String body;
            if (pendingToday > 0 && !snapshot.exams.isEmpty()) {
                // Index 0 is the nearest exam, because buildSnapshot sorts summaries by daysLeft.
                StudyPlanner.ExamSummary soonest = snapshot.exams.get(0);
                body = pendingToday + " تسک امروز باقی مانده (" + snapshot.todayMinutes
                        + " دقیقه) · نزدیک ترین امتحان: " + soonest.course + " ("
                        + soonest.daysLeft + " روز دیگر)";
            } else if (pendingToday > 0) {
                body = pendingToday + " برنامه مطالعه و مرور FSRS-5 برای امروز آماده است.";
            } else {
                StudyPlanner.ExamSummary soonest = snapshot.exams.get(0);
                body = "آفرین! تسک های امروز کامل شد · " + soonest.daysLeft + " روز تا امتحان "
                        + soonest.course;
            }

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // Notification channels exist only from API 26 onward, and the channel is created
            // again with the same id on every run.
            if (Build.VERSION.SDK_INT >= 26) {
                nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        "برنامه ریز مطالعه و یادآور امتحان",
                        NotificationManager.IMPORTANCE_DEFAULT));
            }
            PendingIntent open = PendingIntent.getActivity(context, ALARM_REQ + 1,
                    new Intent(context, MainActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(context, CHANNEL_ID)
                    : new Notification.Builder(context);
            builder.setSmallIcon(android.R.drawable.ic_popup_reminder)
                    .setContentTitle("یادآور هوشمند مطالعه جزوه شو")
                    .setContentText(body)
                    .setStyle(new Notification.BigTextStyle().bigText(body))
                    .setContentIntent(open)
                    .setAutoCancel(true);
            nm.notify(NOTIF_ID, builder.build());
        } catch (Throwable t) {
            // Every failure only logs the exception class, so a broken file or a system error
            // never crashes the broadcast.
            Log.w("JozveshoReminder", "Reminder failed: " + t.getClass().getSimpleName());
        }
    }

    /** اگر یادآوری روشن است، آلارم روزانه را مطابق ذخیرهٔ برنامه‌ریز دوباره تنظیم کن. */
    static void rescheduleIfEnabled(Context context) {
        if (context == null) return;
        try {
            JSONObject planner = StudyPlanner.load(context);
            if (planner.optBoolean("reminderEnabled", false)) {
                scheduleDaily(context, true, planner.optInt("reminderHour", 20));
            }
        } catch (Throwable t) {
            Log.w("JozveshoReminder", "Reschedule failed: " + t.getClass().getSimpleName());
        }
    }

    static void scheduleDaily(Context context, boolean enabled, int hour) {
        if (context == null) return;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // Same request code and same intent each time, so this returns a PendingIntent matching
        // any earlier one, which lets cancel remove it.
        PendingIntent pi = PendingIntent.getBroadcast(context, ALARM_REQ,
                new Intent(context, StudyReminderReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Cancelling first makes repeated calls replace the alarm instead of adding another; a
        // disabled reminder stops here.
        am.cancel(pi);
        if (!enabled) return;
        Calendar cal = Calendar.getInstance();
        // The hour is clamped to 6..23, so a stored 3 fires at 06:00.
        cal.set(Calendar.HOUR_OF_DAY, Math.max(6, Math.min(23, hour)));
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // If that time has already passed today, the first trigger moves to tomorrow instead of
        // firing at once.
        if (cal.getTimeInMillis() <= System.currentTimeMillis()) {
            cal.add(Calendar.DAY_OF_YEAR, 1);
        }
        // تکرار غیردقیق روزانه برای این یادآوری کافی است.
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, pi);
    }
}
