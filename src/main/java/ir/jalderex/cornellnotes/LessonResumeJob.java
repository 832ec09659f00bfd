/*
 * Keeps one persisted JobScheduler job that resumes lesson processing for a single lesson id.
 * schedule records the id, time, and an enabled flag in preferences before queuing the job.
 * onStartJob runs only if the job's extra id matches the stored id and the flag is still on. It
 * defers when LessonWork reports work already running; otherwise it starts a worker thread that
 * runs LessonJobRunner and posts progress through LessonWork.queuedProgress. The worker then
 * clears the flag or schedules itself again at the runner's retry time. The worker thread and its
 * cancel flag are shared with onStopJob, which cancels them and asks for a reschedule only while
 * the flag is on.
 */
package ir.jalderex.cornellnotes;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class LessonResumeJob extends JobService {
    /**
     * A fixed id means scheduling again replaces any pending job, and cancel removes it.
     */
    private static final int JOB_ID = 92941;
    private static final String PREFS = "lecture-resume";
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Both are set from the main thread and cleared by the worker, so atomics are used.
     */
    private final AtomicReference<Thread> workerRef = new AtomicReference<>();
    private final AtomicReference<AtomicBoolean> cancelRef = new AtomicReference<>();

    /**
     * commit writes synchronously, so the enabled flag is stored before the job can run, and a
     * failed write returns false without scheduling. A time 60 s ahead gives a 60000 ms minimum
     * latency, and a past time gives 0.
     */
    static boolean schedule(Context context, String id, long scheduledAt) {
        if (!context.getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putString("id", id).putLong("at", scheduledAt)
                .putBoolean("enabled", true).commit()) return false;
        PersistableBundle extras = new PersistableBundle();
        extras.putString("id", id);
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, LessonResumeJob.class))
                .setExtras(extras)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(Math.max(0, scheduledAt - System.currentTimeMillis()))
                .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .setPersisted(true).build();
        try {
            boolean pending = context.getSystemService(JobScheduler.class).schedule(job)
                    == JobScheduler.RESULT_SUCCESS;
            // Any result other than success turns the flag off so a stale start is ignored.
            if (!pending) context.getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                    .putBoolean("enabled", false).apply();
            return pending;
        } catch (RuntimeException error) {
            // Scheduling was refused; clear the resume flag.
            context.getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                    .putBoolean("enabled", false).apply();
            return false;
        }
    }

    static void cancel(Context context) {
        context.getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean("enabled", false).apply();
        context.getSystemService(JobScheduler.class).cancel(JOB_ID);
    }

    /**
     * Returning false means no work is in progress. A job whose id no longer matches the stored
     * id, or whose flag is off, ends immediately.
     */
    @Override public boolean onStartJob(JobParameters parameters) {
        String id = parameters.getExtras().getString("id", "");
        if (id.isEmpty() || !getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean("enabled", false)
                || !id.equals(getSharedPreferences(PREFS, MODE_PRIVATE).getString("id", ""))) return false;
        LessonWork.Snapshot active = LessonWork.status();
        if (active != null && active.running) {
            // Work is already running; finish this run and ask to be rescheduled.
            main.post(() -> jobFinished(parameters, true));
            return true;
        }
        // Cancel any earlier worker before starting a new one.
        AtomicBoolean previous = cancelRef.getAndSet(null);
        if (previous != null) previous.set(true);
        Thread previousWorker = workerRef.getAndSet(null);
        if (previousWorker != null) previousWorker.interrupt();
        AtomicBoolean cancelled = new AtomicBoolean();
        cancelRef.set(cancelled);
        // The single-element array lets the worker's own lambda reach its Thread for the
        // compareAndSet in finally.
        final Thread[] handle = new Thread[1];
        Thread worker = new Thread(() -> {
            try {
                LifetimeAccess.reserve(this, id);
                LessonJobRunner.Result result = new LessonJobRunner(this, id, (percent, message) -> {
                    // Progress is dropped once this run has been cancelled.
                    if (!cancelled.get()) LessonWork.queuedProgress(this, id, message, percent, true, false);
                }).run();
                if (cancelled.get()) return;
                LessonWork.Snapshot current = LessonWork.status();
                // Reports 100 when complete, otherwise the last known percent, or 0 if there is no
                // status.
                LessonWork.queuedProgress(this, id, result.message,
                        result.complete ? 100 : current == null ? 0 : current.percent,
                        false, result.complete);
                main.post(() -> {
                    if (cancelled.get()) return;
                    jobFinished(parameters, false);
                    // A complete result or a non-positive retry time ends resuming; otherwise the
                    // job is queued again for retryAtMillis.
                    if (result.complete || result.retryAtMillis <= 0) {
                        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean("enabled", false).apply();
                    } else schedule(this, id, result.retryAtMillis);
                });
            } catch (Exception error) {
                // Any exception reports a failure message, turns resuming off, and finishes
                // without asking for a reschedule.
                if (!cancelled.get()) main.post(() -> {
                    if (cancelled.get()) return;
                    LessonWork.queuedProgress(this, id,
                            "ادامه پردازش کامل نشد؛ فایل های ذخیره شده در اپ در دسترسند.",
                            0, false, false);
                    getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean("enabled", false).apply();
                    jobFinished(parameters, false);
                });
            } finally {
                // compareAndSet clears the references only if they still belong to this worker,
                // leaving a newer worker's references intact.
                workerRef.compareAndSet(handle[0], null);
                cancelRef.compareAndSet(cancelled, null);
            }
        }, "lesson-resume-worker");
        handle[0] = worker;
        workerRef.set(worker);
        // Progress is posted before the thread starts, so the status shows running from the start.
        LessonWork.queuedProgress(this, id,
                "در حال ادامه پردازش از بخش های ذخیره شده…",
                active == null ? 0 : active.percent, true, false);
        worker.start();
        return true;
    }

    /**
     * Whether the job is rescheduled depends only on the enabled flag at the moment it is stopped.
     */
    @Override public boolean onStopJob(JobParameters parameters) {
        AtomicBoolean cancelled = cancelRef.getAndSet(null);
        if (cancelled != null) cancelled.set(true);
        Thread worker = workerRef.getAndSet(null);
        if (worker != null) worker.interrupt();
        String id = parameters.getExtras().getString("id", "");
        LessonWork.Snapshot snapshot = LessonWork.status();
        LessonWork.queuedProgress(this, id,
                "بخش های آماده ذخیره شدند؛ ادامه پردازش در صف اندروید است.",
                snapshot == null ? 0 : snapshot.percent, false, false);
        return getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean("enabled", false);
    }
}
