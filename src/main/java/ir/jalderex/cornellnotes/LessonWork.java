/*
 * Runs one lesson-processing job at a time as a foreground service, on a worker thread that drives
 * a LessonJobRunner and turns its callbacks into progress, an ETA and notifications. Static
 * volatile state (snapshot, activeEta) lets UI code read progress without binding, while the
 * "lecture-jobs" preferences mirror that state so recovered() can rebuild it after the process
 * dies. Callers go through begin(), which persists the running state before starting the service;
 * onStartCommand then enters the foreground and spawns the worker, whose finish() is posted back
 * to the main thread. Pause requests, platform timeouts and onDestroy interrupt the worker, and
 * finished finalization durations are kept per workload to seed later estimates.
 */
package ir.jalderex.cornellnotes;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LessonWork extends Service {
  /**
   * ACTIVE names the preferences that mirror the current job; ETA_HISTORY stores JSON arrays of
   * finalization durations in milliseconds, keyed by workload string.
   */
  private static final String ACTIVE = "lecture-jobs", PAUSE = "pause", ETA_HISTORY = "lesson-finalization-history";
  private static final String CHANNEL = "lesson-processing";
  private static final int NOTIFICATION = 47;
  /**
   * Replaced as a whole, never mutated, so readers on any thread see a consistent id, message and
   * percent without locking.
   */
  private static volatile Snapshot snapshot;
  private static volatile LessonEta activeEta;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Non-null while a worker thread is alive; onStartCommand uses it to refuse a second job, and
   * finish() clears it only for the matching thread.
   */
  private Thread current;
  private LessonJobRunner activeRunner;
  private String job, etaWorkload = "";
  private boolean foregroundStarted;
  /**
   * Set by onTimeout; once true, finish() and pending notification updates skip foreground
   * teardown and re-notifying.
   */
  private volatile boolean timedOut;
  /**
   * Throttle timestamps in elapsedRealtime milliseconds; starting at zero makes the first progress
   * call both sample and notify.
   */
  private long sampledAt, notifiedAt;
  private JSONObject liveMeasurements;
  static final class Snapshot {
    final String id, message;
    final int percent;
    final boolean running, complete;
    Snapshot(String id, String message, int percent, boolean running, boolean complete) {
      this.id = id;
      this.message = message;
      this.percent = percent;
      this.running = running;
      this.complete = complete;
    }
  }
  static Snapshot status() {
    return snapshot;
  }
  /**
   * Returns the ETA only when the running snapshot belongs to this id and an estimate exists, so
   * another or stale job gets an empty label.
   */
  static String remainingLabel(String id) {
    Snapshot current = snapshot;
    LessonEta eta = activeEta;
    return current != null && current.running && current.id.equals(id) && eta != null
        ? eta.display(SystemClock.elapsedRealtime()) : "";
  }
  private long[] finalizationHistory() {
    JSONArray stored;
    try {
      stored = new JSONArray(getSharedPreferences(ETA_HISTORY, MODE_PRIVATE).getString(etaWorkload, "[]"));
    } catch (JSONException malformed) {
      return new long[0];
    }
    // Looks only at the last 8 stored entries, then drops non-positive values and anything above
    // 30 minutes (1,800,000 ms); with 10 entries, indices 2 to 9 are read, and a zero or
    // non-numeric entry is dropped, so fewer than 8 may be returned.
    return IntStream.range(Math.max(0, stored.length() - 8), stored.length())
        .mapToLong(index -> stored.optLong(index)).filter(value -> value > 0L && value <= 30L * 60_000L).toArray();
  }
  /**
   * Updates memory and preferences together; apply() writes asynchronously, so the in-memory
   * snapshot can lead the stored copy briefly.
   */
  static void queuedProgress(Context context, String id, String message, int percent, boolean running, boolean complete) {
    snapshot = new Snapshot(id, message, percent, running, complete);
    context.getSharedPreferences(ACTIVE, MODE_PRIVATE).edit().putString("id", id)
        .putString("message", message).putInt("percent", percent).putBoolean("running", running)
        .putBoolean("complete", complete).apply();
  }
  /**
   * Returns null when the stored job is a different id; a returned snapshot always has running
   * false, since this process has no worker for it.
   */
  static Snapshot recovered(Context context, String id) {
    SharedPreferences state = context.getSharedPreferences(ACTIVE, MODE_PRIVATE);
    if (!id.equals(state.getString("id", ""))) return null;
    boolean complete = state.getBoolean("complete", false);
    // Clamps a stored percent into 0..100, so 140 reads as 100 and -5 as 0.
    int percent = Math.max(0, Math.min(100, state.getInt("percent", 0)));
    String interrupted = "آخرین پیشرفت ثبت شده: " + JozveshoEngine.persianDigits(percent)
        + "٪؛ می توانی دوباره پردازش را شروع کنی.";
    // Complete jobs show their stored message; a stored running flag means the process died
    // mid-job, so the interrupted text with the last percent is shown; otherwise the stored pause
    // or failure message is kept.
    return new Snapshot(id, complete ? state.getString("message", "جزوه آماده است.")
        : (state.getBoolean("running", true) ? interrupted : state.getString("message", interrupted)), percent, false, complete);
  }
  static String lastJob(Context context) {
    return context.getSharedPreferences(ACTIVE, MODE_PRIVATE).getString("id", "");
  }
  /**
   * Class-level synchronization keeps two concurrent calls from both passing the running check.
   */
  static synchronized void begin(Context context, String id) throws IOException {
    Snapshot current = snapshot;
    if (current != null && current.running) throw new IOException("A lesson is already being processed");
    LessonResumeJob.cancel(context);
    LifetimeAccess.reserve(context, id);
    SharedPreferences state = context.getSharedPreferences(ACTIVE, MODE_PRIVATE);
    // Uses commit() so a failed write aborts before the service starts; removing message keeps
    // recovered() from showing the previous job's text.
    if (!state.edit().putString("id", id).putInt("percent", 0).putBoolean("complete", false)
        .putBoolean("running", true).remove("message").commit())
      throw new IOException("Cannot save the processing job");
    // Cleared so remainingLabel shows nothing until the new worker installs its own estimate.
    activeEta = null;
    snapshot = new Snapshot(id, "در حال آماده سازی پردازش…", 0, true, false);
    Intent intent = new Intent(context, LessonWork.class).putExtra("id", id);
    try {
      // On Android 8+ a foreground-service start obliges the service to call startForeground soon,
      // which onStartCommand does through ensureForeground.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent);
      else context.startService(intent);
    } catch (RuntimeException failed) {
      // If the platform refuses the start, memory and preferences are marked stopped before the
      // exception is rethrown to the caller.
      snapshot = new Snapshot(id, "سرویس پردازش اجرا نشد.", 0, false, false);
      context.getSharedPreferences(ACTIVE, MODE_PRIVATE).edit().putBoolean("running", false)
          .putString("message", snapshot.message).apply();
      throw failed;
    }
  }
  static void pause(Context context) {
    LessonResumeJob.cancel(context);
    // Delivered as a plain start command; onStartCommand interrupts the worker or stops the idle
    // service.
    context.startService(new Intent(context, LessonWork.class).setAction(PAUSE));
  }
  @Override public IBinder onBind(Intent intent) {
    return null;
  }
  /**
   * Idempotent through foregroundStarted; the service type depends on API level: media processing
   * on 35+, data sync on 29 to 34, untyped below.
   */
  private void ensureForeground(String message, int percent) {
    if (foregroundStarted) return;
    createNotificationChannel();
    Notification notification = notification(message, percent, true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
      startForeground(NOTIFICATION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROCESSING);
    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
      startForeground(NOTIFICATION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    else startForeground(NOTIFICATION, notification);
    foregroundStarted = true;
  }
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent still enters the foreground before stopping, so a pending foreground-start
    // obligation is met; every branch returns START_NOT_STICKY so the system never recreates the
    // service on its own.
    if (intent == null) {
      if (!foregroundStarted) try {
        ensureForeground("در حال آماده سازی پردازش…", 0);
      } catch (RuntimeException ignored) {
      }
      stopSelf(startId);
      return START_NOT_STICKY;
    }
    if (PAUSE.equals(intent.getAction())) {
      // Keeps running true with the current percent while the worker stops; finish() writes the
      // final state once the runner returns.
      if (current != null) {
        int pausedPercent = snapshot == null ? 0 : snapshot.percent;
        snapshot = new Snapshot(job, "در حال توقف در نقطه ذخیره…", pausedPercent, true, false);
        stopInference();
      } else stopSelf(startId);
      return START_NOT_STICKY;
    }
    // A start while a worker is alive is ignored rather than replacing the job.
    if (current != null) return START_NOT_STICKY;
    job = intent.getStringExtra("id");
    if (job == null) {
      if (!foregroundStarted) try {
        ensureForeground("در حال آماده سازی پردازش…", 0);
      } catch (RuntimeException ignored) {
      }
      stopSelf(startId);
      return START_NOT_STICKY;
    }
    // Clears a timeout flag left from an earlier job in this same service instance.
    timedOut = false;
    try {
      ensureForeground("در حال آماده سازی پردازش…", 0);
    } catch (RuntimeException notAllowed) {
      snapshot = new Snapshot(job, "سرویس پردازش اجرا نشد.", 0, false, false);
      getSharedPreferences(ACTIVE, MODE_PRIVATE).edit().putBoolean("running", false)
          .putString("message", snapshot.message).apply();
      stopSelf(startId);
      return START_NOT_STICKY;
    }
    // Captured locally so the worker never reads the mutable job field.
    String id = job;
    current = new Thread(() -> process(id), "lesson-worker");
    current.start();
    return START_NOT_STICKY;
  }
  private void process(String id) {
    final Thread worker = Thread.currentThread();
    boolean complete = false;
    // Default failure text, kept when the runner throws before returning a result.
    String message = "ساخت جزوه کامل نشد. بخش های ذخیره شده برای ادامه پردازش در دسترس هستند.";
    try {
      final LessonEta eta = new LessonEta();
      eta.progress(0, SystemClock.elapsedRealtime());
      activeEta = eta;
      // Runner callbacks arrive on this worker: updates feed the estimate and progress(), the
      // workload report sets the history key and loads past durations, and chapter and finalizing
      // events are timestamped.
      activeRunner = new LessonJobRunner(this, id, new JozveshoEngine.Progress() {
        @Override public void update(int percent, String status) {
          eta.progress(percent, SystemClock.elapsedRealtime());
          LessonWork.this.progress(percent, status);
        }
        @Override public void etaWorkload(String workload) {
          etaWorkload = workload;
          eta.history(finalizationHistory());
        }
        @Override public void chapterSettled(int settledChapter, int chapterCount, boolean completeAudio, boolean completeText) {
          eta.chapter(settledChapter, chapterCount, completeAudio, completeText, SystemClock.elapsedRealtime());
        }
        @Override public void finalizing() {
          eta.finalizing(SystemClock.elapsedRealtime());
        }
      });
      LessonJobRunner.Result result = activeRunner.run();
      long finalization = eta.completedFinalization(SystemClock.elapsedRealtime());
      // Records only complete jobs with a known workload and a finalization between 1 ms and 30
      // minutes, the same bounds finalizationHistory applies on read.
      if (result.complete && !etaWorkload.isEmpty() && finalization > 0L && finalization <= 30L * 60_000L) {
        JSONArray stored = new JSONArray();
        long[] samples = finalizationHistory();
        // Copies at most the last 7 samples, so adding the new one leaves 8, matching the read
        // window; with 8 samples, indices 1 to 7 are kept.
        for (int index = Math.max(0, samples.length - 7); index < samples.length; index++) stored.put(samples[index]);
        stored.put(finalization);
        getSharedPreferences(ETA_HISTORY, MODE_PRIVATE).edit()
            .putString(etaWorkload, stored.toString()).apply();
      }
      // Short-circuiting means schedule is called only when the job is incomplete, the runner gave
      // a retry time, and no pause, timeout or destroy interrupted the worker.
      boolean resumeScheduled = !result.complete && result.retryAtMillis > 0L
          && !Thread.currentThread().isInterrupted()
          && LessonResumeJob.schedule(this, id, result.retryAtMillis);
      message = result.message + (resumeScheduled ? " ادامه خودکار در صف اندروید قرار گرفت." : "");
      complete = result.complete;
    } catch (Throwable failed) {
      Log.e("Jozvesho", "Unhandled lesson worker failure: " + failed.getClass().getSimpleName());
    } finally {
      String finalMessage = message;
      boolean finalComplete = complete;
      // Passing the worker identity lets finish() ignore a result from a thread that is no longer
      // current.
      main.post(() -> finish(worker, id, finalMessage, finalComplete));
    }
  }
  private JSONObject systemSample() throws Exception {
    ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
    getSystemService(ActivityManager.class).getMemoryInfo(memory);
    JSONObject usage = new JSONObject()
        .put("availableMemory", memory.availMem).put("availableStorage", getFilesDir().getUsableSpace());
    // A null receiver returns the sticky battery intent without registering anything.
    Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    if (battery != null) {
      int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
      int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
      // Integer percent: level 45 of scale 50 gives 90; a missing or zero scale leaves battery
      // out.
      if (scale > 0 && level >= 0) usage.put("battery", level * 100 / scale);
      int temperature = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);
      // EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 374 becomes 37.4.
      if (temperature != Integer.MIN_VALUE) usage.put("temperature", temperature / 10.0);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
      usage.put("thermalStatus", getSystemService(PowerManager.class).getCurrentThermalStatus());
    return usage;
  }
  private void stopInference() {
    if (current == null) return;
    // Interruption is only a signal; the worker stops when the runner notices it.
    current.interrupt();
  }
  private void progress(int percent, String message) {
    // Runs on the worker; after an interrupt it returns early so the pause or timeout snapshot is
    // not overwritten.
    if (Thread.currentThread().isInterrupted()) return;
    String displayMessage = processingLabel(percent, message);
    if (activeRunner != null) liveMeasurements = activeRunner.liveMeasurements;
    snapshot = new Snapshot(job, displayMessage, percent, true, false);
    long now = SystemClock.elapsedRealtime();
    // Preferences and system sampling happen at most every 5 seconds.
    if (now - sampledAt >= 5_000) {
      sampledAt = now;
      getSharedPreferences(ACTIVE, MODE_PRIVATE).edit().putInt("percent", percent)
          .putString("message", displayMessage).putLong("updatedAt", System.currentTimeMillis()).apply();
      LessonJobRunner runner = activeRunner;
      JSONObject measurements = runner != null ? runner.liveMeasurements : liveMeasurements;
      if (measurements != null)
        try {
          JSONObject system = systemSample();
          // Peaks and minimums are merged under the runner's lock; a missing minimum defaults to
          // Long.MAX_VALUE and a missing temperature to -100, so the first real sample always
          // wins.
          long nativePss = Debug.getPss(), available = system.optLong("availableMemory");
          boolean hasTemperature = system.has("temperature");
          double temperature = hasTemperature ? system.optDouble("temperature") : -100;
          Object lock = runner != null ? runner.measurementsLock : measurements;
          synchronized (lock) {
            measurements.put("peakPssKb", Math.max(measurements.optLong("peakPssKb"), nativePss));
            measurements.put("minimumAvailableMemory", Math.min(measurements.optLong("minimumAvailableMemory", Long.MAX_VALUE), available));
            if (hasTemperature) measurements.put("peakBatteryTemperature", Math.max(measurements.optDouble("peakBatteryTemperature", -100), temperature));
          }
        } catch (Exception unavailable) {
          Log.w("Jozvesho", "Processing sample unavailable", unavailable);
        }
    }
    // Notification updates are limited to one per 900 ms and posted to the main thread, where they
    // are dropped once the worker has finished or timed out.
    if (now - notifiedAt < 900) return;
    notifiedAt = now;
    main.post(() -> {
      if (current == null || timedOut) return;
      getSystemService(NotificationManager.class).notify(NOTIFICATION, notification(displayMessage, percent, true));
    });
  }
  /**
   * Below 20 maps to the preparation label, 20 to 84 to the analysis label and 85 or more to the
   * finalization label; 50 gives analysis.
   */
  static String processingLabel(int percent, String message) {
    // Network, delay, quota and retry messages are shown as they are
    // instead of the normal stage label.
    if (message != null && (message.contains("اینترنت") || message.contains("تاخیر")
        || message.contains("اتصال") || message.contains("سهمیه") || message.contains("تلاش مجدد")))
      return message;
    if (percent < 20) return "در حال آماده سازی فایل";
    if (percent < 85) return "در حال تحلیل صدا و نوشتن جزوه";
    return "در حال بازبینی و نهایی سازی جزوه";
  }
  private void finish(Thread completedWorker, String id, String message, boolean complete) {
    // Runs on the main thread; a result from a stale worker is ignored.
    if (current != completedWorker) return;
    current = null;
    activeRunner = null;
    // An expired foreground-service window is terminal.
    if (timedOut && !complete)
      message = "زمان پردازش پس زمینه تمام شد. در اپ ادامه بده.";
    // Complete jobs report 100; otherwise the last published percent is kept.
    int percent = complete ? 100 : (snapshot == null ? 0 : snapshot.percent);
    snapshot = new Snapshot(id, message, percent, false, complete);
    getSharedPreferences(ACTIVE, MODE_PRIVATE).edit().putInt("percent", percent)
        .putString("message", message).putBoolean("complete", complete)
        .putBoolean("running", false).apply();
    // After a timeout, onTimeout has already left the foreground and stopped the service.
    if (timedOut) return;
    foregroundStarted = false;
    // The ongoing notification is removed, then the same id is reused for a non-ongoing result
    // without a pause action.
    stopForeground(STOP_FOREGROUND_REMOVE);
    getSystemService(NotificationManager.class).notify(NOTIFICATION, notification(message, percent, false));
    stopSelf();
  }
  /**
   * Called by the system when the foreground time allowed for the service type runs out; the
   * snapshot stays running while a worker still exists, and finish() later writes the terminal
   * message.
   */
  @Override public void onTimeout(int startId, int foregroundServiceType) {
    timedOut = true;
    foregroundStarted = false;
    stopInference();
    Snapshot retained = snapshot;
    int percent = retained == null ? 0 : retained.percent;
    snapshot = new Snapshot(job, "در حال توقف پردازش پس زمینه…", percent, current != null, false);
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf();
  }
  @Override public void onDestroy() {
    // Interrupts any worker still running when the service is torn down.
    stopInference();
    super.onDestroy();
  }
  private void createNotificationChannel() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      getSystemService(NotificationManager.class).createNotificationChannel(
          new NotificationChannel(CHANNEL, "پردازش جزوه", NotificationManager.IMPORTANCE_LOW));
  }
  /**
   * The content intent reopens MainActivity with the job id, and FLAG_UPDATE_CURRENT refreshes
   * that extra; the pause action uses request code 1, apart from the content intent's 0.
   */
  private Notification notification(String message, int percent, boolean running) {
    PendingIntent open = PendingIntent.getActivity(this, 0,
        new Intent(this, MainActivity.class).putExtra("openLessonJob", job)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
    builder.setSmallIcon(android.R.drawable.stat_notify_sync).setContentTitle("جزوه شو")
        .setContentText(message).setContentIntent(open).setOnlyAlertOnce(true).setOngoing(running);
    if (running) {
      PendingIntent pause = PendingIntent.getService(this, 1,
          new Intent(this, LessonWork.class).setAction(PAUSE), PendingIntent.FLAG_IMMUTABLE);
      builder.setProgress(100, percent, false).addAction(new Notification.Action.Builder(
          android.R.drawable.ic_media_pause, "توقف", pause).build());
    }
    return builder.build();
  }
}
