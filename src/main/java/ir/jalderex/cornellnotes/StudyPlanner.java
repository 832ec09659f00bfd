/*
 * Turns three numbers per exam (days until it, chapter count and difficulty 1–3) into a day-by-day
 * task list, and stores the whole planner as one JSON object in the app's files directory.
 * loadFromFile always returns an object that holds "exams" and "doneIds" arrays. addExam,
 * removeExam and toggleTaskDone change that object only in memory, so save must be called
 * afterwards to persist it. buildSnapshot recomputes every task from the stored exam fields on
 * each call; only the ids of finished tasks are kept, so task ids must stay stable from one call
 * to the next.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * برنامه‌ساز هوشمند مطالعه.
 *
 * ورودی کاربر فقط این است: «چند روز تا امتحان مانده، چند فصل باید پوشش داده شود و
 * سختی درس چقدر است». از همین سه عدد برنامهٔ واقعی روزانه ساخته می‌شود:
 * - مطالعهٔ اولیه چانک‌بندی می‌شود و روی روزهای باقی‌مانده پخش می‌شود.
 * - مرورهای فعال (بسته به سختی: ۱ و ۳ و ۶، یا ۱ و ۴، یا ۲ روز بعد از مطالعه)
 *   در صف روزها می‌نشینند.
 * - ساعات مطالعه و فاصلهٔ مرورها با سختی درس تنظیم می‌شود.
 *
 * وضعیت در یک فایل JSON اتمی ذخیره می‌شود.
 */
final class StudyPlanner {

    /**
     * All day arithmetic divides epoch milliseconds by this fixed length, so day boundaries fall
     * on UTC midnight, not local midnight.
     */
    static final long DAY_MS = 24L * 60L * 60L * 1000L;

    private StudyPlanner() {}

    // ===================== 1) نگهداری وضعیت =====================

    static File storeFile(Context context) {
        // The single planner file used by both load and save; saveToFile puts its .tmp and .bak
        // files next to it.
        return new File(context.getFilesDir(), "study-planner.json");
    }

    static JSONObject load(Context context) {
        return loadFromFile(storeFile(context));
    }

    /**
     * Returns the parsed file, or a default planner when the file is null, missing, unreadable,
     * over the size cap or not valid JSON; it never throws.
     */
    static JSONObject loadFromFile(File file) {
        try {
            if (file != null && file.isFile()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                try (FileInputStream in = new FileInputStream(file)) {
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                        // The 4 MiB cap is checked after each chunk of up to 8 KiB; going over it
                        // jumps to the catch below, and the default planner is returned.
                        if (out.size() > 4 * 1024 * 1024) throw new IOException("Study planner file too large");
                    }
                }
                JSONObject o = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
                // A valid file that lacks either array gets an empty one, so callers can read both
                // arrays directly; the reminder keys are not added here, and their readers fall
                // back to their own defaults.
                if (o.optJSONArray("exams") == null) o.put("exams", new JSONArray());
                if (o.optJSONArray("doneIds") == null) o.put("doneIds", new JSONArray());
                return o;
            }
        } catch (Exception e) {
            // فایل خرابِ یک‌باره: با وضعیت خالی ادامه بده، کرش نکن.
        }
        // Default state: no exams, nothing done, reminder off at hour 20; StudyReminderReceiver
        // repeats the same defaults in its optBoolean and optInt calls.
        JSONObject o = new JSONObject();
        try {
            o.put("exams", new JSONArray());
            o.put("doneIds", new JSONArray());
            o.put("reminderEnabled", false);
            o.put("reminderHour", 20);
        } catch (JSONException ignored) {
            // امکان فنی ندارد.
        }
        return o;
    }

    static void save(Context context, JSONObject planner) throws IOException {
        saveToFile(storeFile(context), planner);
    }

    /** ذخیرهٔ اتمی: اول یک فایل موقت کنار همان فایل، بعد rename. */
    static void saveToFile(File file, JSONObject planner) throws IOException {
        // A null file or planner makes this a silent no-op rather than an error.
        if (file == null || planner == null) return;
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory()) dir.mkdirs();
        byte[] bytes = planner.toString().getBytes(StandardCharsets.UTF_8);
        // The temp file sits in the same directory, so the rename is a move within one filesystem.
        File temp = new File(dir, file.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(bytes);
            out.flush();
            // sync pushes the bytes to storage before the rename makes them visible; if sync
            // fails, the write still goes ahead.
            try { out.getFD().sync(); } catch (IOException ignored) { /* FD همیشه sync ندارد */ }
        } catch (IOException e) {
            // A partly written temp file is removed; the real file has not been touched at this
            // point.
            temp.delete();
            throw e;
        }
        // renameTo can fail when the target already exists; the fallback moves the old file aside
        // first and then tries again.
        if (!temp.renameTo(file)) {
            // اگر rename مستقیم نشد: فایل قبلی را موقتاً به .bak ببر و دوباره امتحان کن.
            File old = new File(dir, file.getName() + ".bak");
            if (old.exists()) old.delete();
            boolean oldMoved = false;
            if (file.exists() && file.renameTo(old)) oldMoved = true;
            if (!temp.renameTo(file)) {
                // Puts the previous file back so that a failed save leaves the last saved state in
                // place, then reports the failure.
                if (oldMoved) old.renameTo(file);
                temp.delete();
                throw new IOException("Could not atomically replace " + file.getName());
            }
            if (oldMoved) old.delete();
        }
    }

    // ===================== 2) افزودن/حذف امتحان =====================

    static JSONObject addExam(JSONObject planner, String course, int daysUntil, int chapters,
                              int difficulty, String linkedLessonId, long nowMs) throws JSONException {
        if (planner == null) planner = loadFromFile(null);
        JSONArray exams = planner.optJSONArray("exams");
        if (exams == null) {
            exams = new JSONArray();
            planner.put("exams", exams);
        }
        // Clamps the inputs: days to 1..180, chapters to 1..40, difficulty to 1..3; for example,
        // daysUntil 0 becomes 1 and chapters 60 becomes 40.
        int daysClamped = Math.max(1, Math.min(180, daysUntil));
        int chaptersClamped = Math.max(1, Math.min(40, chapters));
        int difficultyClamped = Math.max(1, Math.min(3, difficulty));
        // Both dates are stored as day starts, so the day differences in buildSnapshot come out as
        // whole numbers.
        long todayMs = floorToDay(nowMs);
        // The id joins the creation time with the current array length, so two exams added in the
        // same millisecond still differ; every task id built from this exam starts with it.
        JSONObject exam = new JSONObject()
                .put("id", "ex_" + nowMs + "_" + exams.length())
                .put("course", LectureBrainEngine.clean(course))
                .put("createdDayMs", todayMs)
                .put("examDayMs", todayMs + daysClamped * DAY_MS)
                .put("chapters", chaptersClamped)
                .put("difficulty", difficultyClamped)
                .put("linkedLessonId", linkedLessonId == null ? "" : linkedLessonId.trim());
        // Only the in-memory planner changes; the caller must save it.
        exams.put(exam);
        return exam;
    }

    /**
     * Rebuilds the exams array without any entry whose id matches, and also drops non-object
     * entries; returns whether anything matched. Done marks for the exam's tasks stay in doneIds.
     */
    static boolean removeExam(JSONObject planner, String examId) throws JSONException {
        if (planner == null || examId == null) return false;
        JSONArray exams = planner.optJSONArray("exams");
        if (exams == null) return false;
        JSONArray kept = new JSONArray();
        boolean removed = false;
        for (int i = 0; i < exams.length(); i++) {
            JSONObject e = exams.optJSONObject(i);
            if (e != null && examId.equals(e.optString("id"))) {
                removed = true;
            } else if (e != null) {
                kept.put(e);
            }
        }
        planner.put("exams", kept);
        return removed;
    }

    /**
     * Flips a task id in doneIds and returns the new state, true meaning it is now done. The
     * rebuild also drops empty strings and every copy of the id, so a single call fully clears an
     * id that was stored twice.
     */
    static boolean toggleTaskDone(JSONObject planner, String taskId) throws JSONException {
        if (planner == null || taskId == null || taskId.isEmpty()) return false;
        JSONArray done = planner.optJSONArray("doneIds");
        if (done == null) {
            done = new JSONArray();
            planner.put("doneIds", done);
        }
        JSONArray kept = new JSONArray();
        boolean wasDone = false;
        for (int i = 0; i < done.length(); i++) {
            String id = done.optString(i, "");
            if (taskId.equals(id)) wasDone = true;
            else if (!id.isEmpty()) kept.put(id);
        }
        if (!wasDone) kept.put(taskId);
        planner.put("doneIds", kept);
        return !wasDone;
    }

    // ===================== 3) ساختن برنامهٔ روزانه =====================

    static PlanSnapshot buildSnapshot(JSONObject planner, long nowMs) {
        // Builds three results: today's list, the next five days, and one summary per exam. A null
        // planner gives empty lists and zero minutes.
        List<ExamSummary> summaries = new ArrayList<>();
        List<StudyTask> todayTasks = new ArrayList<>();
        List<StudyTask> upcomingTasks = new ArrayList<>();
        if (planner == null) return new PlanSnapshot(summaries, todayTasks, upcomingTasks, 0);

        Set<String> doneIds = new LinkedHashSet<>();
        JSONArray done = planner.optJSONArray("doneIds");
        for (int i = 0; done != null && i < done.length(); i++) {
            doneIds.add(done.optString(i, ""));
        }

        long todayMs = floorToDay(nowMs);
        JSONArray exams = planner.optJSONArray("exams");
        int totalMinutesToday = 0;

        for (int i = 0; exams != null && i < exams.length(); i++) {
            JSONObject exam = exams.optJSONObject(i);
            if (exam == null) continue;
            String examId = exam.optString("id", "ex_" + i);
            String course = LectureBrainEngine.clean(exam.optString("course", "درس دانشگاهی"));
            String linkedLessonId = exam.optString("linkedLessonId", "");
            long createdMs = exam.optLong("createdDayMs", todayMs);
            long examMs = exam.optLong("examDayMs", todayMs + 7 * DAY_MS);
            int chapters = Math.max(1, exam.optInt("chapters", 6));
            int difficulty = Math.max(1, Math.min(3, exam.optInt("difficulty", 2)));
            // span is the full plan length in days, from creation to the exam; daysLeft counts
            // from today. An exam created 10 days ahead and viewed 3 days later has span 10 and
            // daysLeft 7.
            int span = Math.max(1, (int) Math.round((double) (examMs - createdMs) / DAY_MS));
            int daysLeft = (int) Math.round((double) (examMs - todayMs) / DAY_MS);
            // An exam on today's date has daysLeft 0 and is still shown.
            if (daysLeft < 0) continue; // امتحان گذشته

            List<StudyTask> tasks = scheduleTasksForExam(examId, course, linkedLessonId,
                    createdMs, todayMs, span, chapters, difficulty, doneIds);

            int doneCount = 0;
            for (StudyTask t : tasks) {
                if (t.done) doneCount++;
                // Offsets count from today, and negative means overdue. Unfinished overdue tasks
                // carry into today's list and its minutes, while finished ones are dropped unless
                // they fall on today.
                if (t.dayOffset <= 0) {
                    if (t.done && t.dayOffset != 0) continue; // انجام‌شدهٔ گذشته در صف امروز نمی‌ماند
                    todayTasks.add(t);
                    if (!t.done) totalMinutesToday += t.minutes;
                } else if (t.dayOffset <= 5) {
                    upcomingTasks.add(t);
                }
            }
            // Totals cover every task of the exam, past and future, so readiness measures the
            // whole plan.
            summaries.add(new ExamSummary(examId, course, linkedLessonId, daysLeft,
                    difficulty, chapters, tasks.size(), doneCount));
        }

        // Sorts by ascending daysLeft; StudyReminderReceiver takes index 0 as the nearest exam.
        Collections.sort(summaries, new Comparator<ExamSummary>() {
            @Override public int compare(ExamSummary a, ExamSummary b) {
                return Integer.compare(a.daysLeft, b.daysLeft);
            }
        });
        Collections.sort(todayTasks, new Comparator<StudyTask>() {
            @Override public int compare(StudyTask a, StudyTask b) {
                // Unfinished tasks come first, and among them the most overdue come first, because
                // today's offsets are zero or negative.
                if (a.done != b.done) return a.done ? 1 : -1; // انجام‌شده بروند پایین
                return Integer.compare(a.dayOffset, b.dayOffset);
            }
        });
        Collections.sort(upcomingTasks, new Comparator<StudyTask>() {
            @Override public int compare(StudyTask a, StudyTask b) {
                return Integer.compare(a.dayOffset, b.dayOffset);
            }
        });
        return new PlanSnapshot(summaries, todayTasks, upcomingTasks, totalMinutesToday);
    }

    /**
     * Rebuilds the exam's full task list. Offsets are first worked out in plan days (0 is the
     * creation day) and then shifted by the days already elapsed, so that 0 means today.
     */
    private static List<StudyTask> scheduleTasksForExam(String examId, String course, String linkedLessonId,
                                                        long createdMs, long todayMs, int span, int chapters,
                                                        int difficulty, Set<String> done) {
        List<StudyTask> out = new ArrayList<>();
        // Days elapsed since creation, clamped to 0 in case the creation day lies after today.
        int firstDayInPlan = Math.max(0, (int) Math.round((double) (todayMs - createdMs) / DAY_MS));
        // مطالعهٔ اولیه در ۷۲٪ اول بازه پخش می‌شود.
        int studySpan = Math.max(1, span <= 2 ? span : (int) Math.floor(span * 0.72));
        // Length of one study session by difficulty: 30, 40 or 55 minutes.
        int studyMinutes = difficulty == 3 ? 55 : (difficulty == 2 ? 40 : 30);

        // Example with span 10, 4 chapters and difficulty 2: studySpan is floor(7.2) = 7, and the
        // chapters land on plan days 0, 2, 4 and 6.
        for (int c = 0; c < chapters; c++) {
            // Spreads the chapters evenly from day 0 to studySpan-1, and a single chapter sits on
            // day 0; with more chapters than days, several chapters share a day.
            int planOffset = chapters == 1 ? 0 : (int) Math.floor((double) c * Math.max(1, studySpan - 1) / Math.max(1, chapters - 1));
            int studyOffset = planOffset - firstDayInPlan;
            // The id depends only on the exam id and the position, so a done mark stays tied to
            // the same slot across rebuilds.
            String taskId = examId + "_ch_" + (c + 1);
            out.add(new StudyTask(taskId, examId, course, linkedLessonId,
                    "مطالعه عمیق فصل/جلسه " + (c + 1) + " از " + chapters + " (" + course + ")",
                    "study", studyOffset, studyMinutes, done.contains(taskId)));

            // Review gaps after each study day: 1, 3 and 6 days for difficulty 3, 1 and 4 for
            // difficulty 2, and 2 for difficulty 1.
            int[] reviewGaps = difficulty == 3 ? new int[]{1, 3, 6}
                    : (difficulty == 2 ? new int[]{1, 4} : new int[]{2});
            for (int r = 0; r < reviewGaps.length; r++) {
                int reviewPlanOffset = planOffset + reviewGaps[r];
                // Reviews that would land on or after the exam day are dropped. In the example
                // above, chapter 4 on day 6 keeps its day-7 review and loses its day-10 one,
                // giving 4 study, 7 review and 1 mock task.
                if (reviewPlanOffset >= span) continue;
                int reviewOffset = reviewPlanOffset - firstDayInPlan;
                // The review index r keeps the ids of one chapter's reviews apart.
                String reviewId = examId + "_rev_" + (c + 1) + "_" + r;
                out.add(new StudyTask(reviewId, examId, course, linkedLessonId,
                        "مرور فعال FSRS-5 فصل " + (c + 1) + " · فلش کارت و پرسش کرنل ("
                                + course + ")",
                        "fsrs_review", reviewOffset, 18, done.contains(reviewId)));
            }
        }
        // شب امتحان: جمع‌بندی و یک آزمون شبیه‌ساز.
        int mockDay = Math.max(0, span - 1);
        // The mock runs on plan day span-1 (day 9 in the example), the last day before the exam
        // day.
        String mockId = examId + "_sprint_mock";
        out.add(new StudyTask(mockId, examId, course, linkedLessonId,
                "جمع بندی شب امتحان: مرور فرمول ها + آزمون شبیه ساز و دفاع شفاهی ("
                        + course + ")",
                "mock_exam", mockDay - firstDayInPlan, 60, done.contains(mockId)));
        return out;
    }

    static long floorToDay(long ms) {
        // Integer division cuts the value down to the start of its UTC day.
        return (ms / DAY_MS) * DAY_MS;
    }

    // ===================== 4) مدل‌های خروجی =====================

    static final class PlanSnapshot {
        final List<ExamSummary> exams;
        final List<StudyTask> todayTasks;
        final List<StudyTask> upcomingTasks;
        final int todayMinutes;
        /**
         * Set when today's unfinished minutes exceed 240; for example, five overdue 55-minute
         * study sessions add up to 275 and set it.
         */
        final boolean overloaded;

        PlanSnapshot(List<ExamSummary> exams, List<StudyTask> today, List<StudyTask> upcoming, int minutes) {
            this.exams = exams;
            this.todayTasks = today;
            this.upcomingTasks = upcoming;
            this.todayMinutes = minutes;
            this.overloaded = minutes > 240; // فراتر از ۴ ساعت مطالعهٔ متمرکز در روز
        }
    }

    static final class StudyTask {
        final String taskId;
        final String examId;
        final String course;
        final String linkedLessonId;
        final String title;
        final String type; // study | fsrs_review | mock_exam
        /**
         * Days from today: negative is overdue, 0 is today, positive is in the future.
         */
        final int dayOffset;
        final int minutes;
        /**
         * Read from doneIds when the snapshot was built; a later toggleTaskDone does not change
         * it.
         */
        final boolean done;

        StudyTask(String taskId, String examId, String course, String linkedLessonId,
                  String title, String type, int dayOffset, int minutes, boolean done) {
            this.taskId = taskId;
            this.examId = examId;
            this.course = course;
            this.linkedLessonId = linkedLessonId;
            this.title = title;
            this.type = type;
            this.dayOffset = dayOffset;
            this.minutes = minutes;
            this.done = done;
        }
    }

    static final class ExamSummary {
        final String id;
        final String course;
        final String linkedLessonId;
        final int daysLeft;
        final int difficulty;
        final int chapters;
        final int totalTasks;
        final int doneTasks;
        final int readinessPct;

        ExamSummary(String id, String course, String linkedLessonId, int daysLeft, int difficulty,
                    int chapters, int totalTasks, int doneTasks) {
            this.id = id;
            this.course = course;
            this.linkedLessonId = linkedLessonId;
            this.daysLeft = daysLeft;
            this.difficulty = difficulty;
            this.chapters = chapters;
            this.totalTasks = totalTasks;
            this.doneTasks = doneTasks;
            // Done tasks as a rounded percentage of all tasks: 5 of 12 is 41.67, which rounds to
            // 42; an exam with no tasks gives 0.
            this.readinessPct = totalTasks <= 0 ? 0 : Math.min(100, Math.round(doneTasks * 100f / totalTasks));
        }
    }
}
